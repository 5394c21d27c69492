/*
 * Turns console lines into calls on ConfigurationFunctions and reads the RFP records that
 * NewNetworkThread keeps. Each command runs while holding the thread's lock, the same lock that
 * handleAnswer and addRfpOperation take, so an answer never changes a record halfway through a
 * command. set only changes the local record; the other RFP commands hand their work to
 * ConfigurationFunctions, and the thread prints the answers later.
 */
package com.ralvinix.omcfg;

import com.ralvinix.omcfg.rfpcfg.ConfigReader;
import com.ralvinix.omcfg.rfpcfg.ConfigurationFunctions;
import com.ralvinix.omcfg.rfpcfg.NewNetworkThread;
import com.ralvinix.omcfg.rfpcfg.ParameterDb;
import com.ralvinix.omcfg.rfpcfg.ParamsEnum;
import com.ralvinix.omcfg.rfpcfg.RfpRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The start: joins ConfigurationFunctions to the network thread and reads typed commands from
 * standard input, one a line, until "quit" or the end of input. Argument: the proxy host.
 */
public class Main {

  /**
   * Attribute config
   */
  final ConfigurationFunctions config = new ConfigurationFunctions();

  /**
   * Attribute network
   */
  final NewNetworkThread network;

  /**
   * Constructor
   * @param proxy host that every packet is sent to, null for the broadcast address
   */
  public Main(String proxy) throws IOException {
    network = new NewNetworkThread(config);
    config.setNetworkThreadObject(network);
    config.proxy = proxy;
    // The thread is started last, after the two-way link and the proxy are in place, because
    // answers read config's scan settings and proxy.
    network.start();
  }

  /**
   * Method main
   */
  public static void main(String[] args) throws IOException {
    // With no argument the proxy is null and packets go to the address in omcfg.broadcast.
    Main main = new Main(args.length > 0 ? args[0] : null);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      main.command(line);
    }
  }

  /**
   * Method command
   * Runs one typed command.
   */
  public void command(String line) {
    // A blank line splits into one empty word, which reaches the last branch and is ignored.
    String[] words = line.trim().split("\\s+");
    synchronized (network) {
      if (words[0].equals("scan")) {
        // Trace: "scan admin secret" gives Scan(true, "admin", "secret", false, proxy); a bare
        // "scan" gives Scan(false, "", "", false, proxy).
        config.Scan(words.length > 2, arg(words, 1), arg(words, 2), arg(words, 3).equals("accessed"), config.proxy);
      } else if (words[0].equals("rfps")) {
        for (RfpRecord rfp : network.getRfps().values()) {
          showRfp(rfp);
        }
      } else if (words[0].matches("set|send|reset|cookie|factory")) {
        if (!ConfigurationFunctions.testMacAddress(arg(words, 1))) {
          GuiInfoConsole.showError("error: invalid MAC address \"" + arg(words, 1) + "\"");
          return;
        }
        // Normalised to the key form getMacString writes, e.g. "00-1A-2B-3C-4D-5E" becomes
        // "00:1a:2b:3c:4d:5e"; any other form would miss the map.
        String mac = words[1].toLowerCase().replace('-', ':');
        RfpRecord rfp = network.getRfps().get(mac);
        // reset, cookie and factory need only the MAC, so they go on for an RFP no scan found; set
        // and send need its record.
        if (rfp == null && words[0].matches("set|send")) {
          GuiInfoConsole.showError("error: no RFP " + mac + " found by a scan");
        } else if (words[0].equals("set")) {
          set(rfp, line.trim().split("\\s+", 3));
        } else if (words[0].equals("send")) {
          config.ParamSend(rfp, arg(words, 2), arg(words, 3));
        } else if (words[0].equals("reset")) {
          config.ResetReqSend(mac, arg(words, 2), arg(words, 3));
        } else if (words[0].equals("cookie")) {
          config.CookieRequestSend(mac);
        } else {
          config.FactoryDefaultsSend(mac, arg(words, 2));
        }
      } else if (!words[0].isEmpty()) {
        GuiInfoConsole.showError("error: unknown command \"" + words[0] + "\"");
      }
    }
  }

  /**
   * Missing words become "", so later equals calls never see null.
   */
  private static String arg(String[] words, int i) {
    return i < words.length ? words[i] : "";
  }

  /**
   * Checks name=value and, when accepted, stores it in the record
   */
  private void set(RfpRecord rfp, String[] words) {
    // words came from a split with limit 3, so words[2] keeps inner spaces, e.g. "location=Hall
    // 2"; eq is -1 without '=' and 0 for an empty name, and both are refused.
    int eq = arg(words, 2).indexOf('=');
    if (eq <= 0) {
      GuiInfoConsole.showError("error: usage: set MAC name=value");
      return;
    }
    String name = words[2].substring(0, eq);
    String value = words[2].substring(eq + 1);
    ParamsEnum param = NewNetworkThread.findParam(name);
    // A ParamsEnum constant with a nonzero dbIdx is a record field, checked under its keyword;
    // anything else is an extra parameter, checked and stored under its display name.
    boolean isField = param != null && param.dbIdx != 0;
    String displayName = ConfigReader.getDisplayNameFromName(name);
    if (!ConfigurationFunctions.checkParam(isField ? name : displayName, value, false, !isField)) {
      // The error string comes from the checkParam call just made, e.g. "error: IP address wrong".
      GuiInfoConsole.showError("error: " + displayName + ConfigurationFunctions.getParamErrorString());
      return;
    }
    if (isField) {
      rfp.setField(param.dbIdx, value);
    } else {
      rfp.addExtraParameter(displayName, value);
    }
    // Marked CHANGED after any accepted value, even one equal to the value already held.
    rfp.setField(RfpRecord.IDX_CHANGED, RfpRecord.ConfigChangedEnum.CHANGED);
    // A name the table lacks is accepted with any value, so this note is the only sign it went
    // unchecked.
    if (!ConfigurationFunctions.getParamKnown()) {
      GuiInfoConsole.showInfo(name + " is not in the configuration table: stored unchecked");
    }
  }

  /**
   * Shows an RFP: id, MAC, state, then the fields and extra parameters that hold a value
   */
  private static void showRfp(RfpRecord rfp) {
    StringBuilder text = new StringBuilder(rfp.getField(RfpRecord.IDX_RFP_ID) + " "
        + rfp.getField(RfpRecord.IDX_ETH_ADDR) + " " + rfp.getField(RfpRecord.IDX_CHANGED));
    for (int i = RfpRecord.IDX_LOCAL_CONFIG; i < RfpRecord.numberOfFields; i++) {
      if (rfp.getField(i) != null) {
        text.append("\n  ").append(RfpRecord.getFieldNames()[i]).append(" = ").append(rfp.getField(i))
            .append(rfp.getFieldChanged(i) ? " (changed)" : "");
      }
    }
    // paramCount is shared by all RFPs, so names added by other RFPs are visited here too; they
    // are skipped because this RFP's value is null.
    for (int i = 0; i < ParameterDb.paramCount; i++) {
      if (rfp.paramDb.paramValues[i] != null && !rfp.paramDb.paramDeleted[i]) {
        text.append("\n  ").append(ParameterDb.paramNames[i]).append(" = ").append(rfp.paramDb.paramValues[i]);
      }
    }
    GuiInfoConsole.showInfo(text.toString());
  }
}
