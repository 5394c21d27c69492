package com.ralvinix.omcfg.rfpcfg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration table (resource rfpconfig.csv), read once.
 */
public class ConfigReader {

  /**
   * The rows of the table
   */
  private static final List<ConfigRow> rows = load();

  private static List<ConfigRow> load() {
    List<ConfigRow> result = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        ConfigReader.class.getResourceAsStream("rfpconfig.csv"), StandardCharsets.UTF_8))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (!line.isBlank() && !line.startsWith("#")) {
          result.add(new ConfigRow(line.split(";")));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return result;
  }

  /**
   * Method getParamFromConfig
   * @param is_unknown false: name is a keyword; true: name is a display name (extra parameters)
   * @return the row, or null when the table lacks it
   */
  public static ConfigRow getParamFromConfig(String name, boolean is_unknown) {
    for (ConfigRow row : rows) {
      if (name.equals(is_unknown ? row.getDisplayName() : row.getName())) {
        return row;
      }
    }
    return null;
  }

  /**
   * Method getDisplayNameFromName
   * @return the display name of a keyword, or the keyword when the table lacks it
   */
  public static String getDisplayNameFromName(String name) {
    ConfigRow row = getParamFromConfig(name, false);
    return row == null ? name : row.getDisplayName();
  }

  /**
   * Method getNameFromDisplayName
   * @return the keyword of a display name, or the display name when the table lacks it
   */
  public static String getNameFromDisplayName(String displayName) {
    ConfigRow row = getParamFromConfig(displayName, true);
    return row == null ? displayName : row.getName();
  }
}
