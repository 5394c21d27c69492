package com.ralvinix.util;

/**
 * Trace output of the program's modules.
 */
public class UtilSpy {

  /**
   * Modules that report
   */
  public enum SpyIdEnum {
    OMI_DB
  }

  /**
   * Method spyError
   * Prints one line on System.err with the module id and the source's class name.
   */
  public static void spyError(SpyIdEnum id, Object source, String text) {
    System.err.println(id + " " + source.getClass().getSimpleName() + ": " + text);
  }
}
