package com.ralvinix.omcfg.rfpcfg;

/**
 * One row of the configuration table: a parameter with the rule its values are checked against.
 */
public class ConfigRow {

  private final String name;
  private final String displayName;
  private final int type;
  private final int maxLen;
  private final boolean required;
  private final boolean list;

  /**
   * Constructor
   * @param cols keyword, display name, type, max length (0: none), required (1/0), list (1/0)
   */
  public ConfigRow(String[] cols) {
    name = cols[0];
    displayName = cols[1];
    type = Integer.parseInt(cols[2]);
    maxLen = Integer.parseInt(cols[3]);
    required = cols[4].equals("1");
    list = cols[5].equals("1");
  }

  /** Keyword sent to the RFP */
  public String getName() {
    return name;
  }

  /** Name shown to the user */
  public String getDisplayName() {
    return displayName;
  }

  /** Type of value, as checkParam reads it */
  public int getType() {
    return type;
  }

  /** Maximum length, 0 for none */
  public int getMaxLen() {
    return maxLen;
  }

  /** True when the value must not be empty */
  public boolean isRequired() {
    return required;
  }

  /** True when the value is a list separated by spaces */
  public boolean isList() {
    return list;
  }
}
