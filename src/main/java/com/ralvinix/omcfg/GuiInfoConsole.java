package com.ralvinix.omcfg;

/**
 * Messages to the user. The program runs in a console, so they are printed.
 */
public class GuiInfoConsole {

  /**
   * Method showInfo
   */
  public static void showInfo(String text) {
    System.out.println(text);
  }

  /**
   * Method showError
   */
  public static void showError(String text) {
    System.err.println(text);
  }
}
