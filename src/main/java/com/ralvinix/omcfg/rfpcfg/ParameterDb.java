package com.ralvinix.omcfg.rfpcfg;

/**
 * The extra parameters of one RFP, those without a ParamsEnum field. Names are kept under their
 * display names and shared by all RFPs; values and deleted flags are this RFP's own.
 */
public class ParameterDb {

  /**
   * Room for extra parameters, the same for all RFPs
   */
  public final static int MAX_PARAMS = 64;

  /**
   * Display names of the extra parameters known so far
   */
  public static String[] paramNames = new String[MAX_PARAMS];

  /**
   * Number of entries in paramNames
   */
  public static int paramCount = 0;

  /**
   * Values of this RFP, by name index
   */
  public String[] paramValues = new String[MAX_PARAMS];

  /**
   * Removed parameters of this RFP, by name index
   */
  public boolean[] paramDeleted = new boolean[MAX_PARAMS];

  /**
   * Method addParameter
   * Appends the name when it is new and sets this RFP's value for it.
   */
  public void addParameter(String name, String value) {
    int i = 0;
    while (i < paramCount && !paramNames[i].equals(name)) {
      i++;
    }
    if (i == paramCount) {
      paramNames[paramCount++] = name;
    }
    paramValues[i] = value;
  }
}
