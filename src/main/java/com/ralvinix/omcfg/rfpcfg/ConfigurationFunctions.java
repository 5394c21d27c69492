/*
 * Checks configuration parameter values against the type and length rules of the configuration
 * table, and builds and sends request packets to RFPs through a network thread. The static checks
 * record their last outcome in two static fields, which callers read right after a check through
 * getParamKnown and getParamErrorString. Each send method creates a ParamPacket with its own type
 * byte and stamps it with the next value of a per-instance counter. setNetworkThreadObject must be
 * called before Scan or sendPacket, since both use that thread directly. Scan also stores the
 * credentials and proxy that later packets reuse.
 */
package com.ralvinix.omcfg.rfpcfg;

import com.ralvinix.omcfg.GuiInfoConsole;

import java.awt.EventQueue;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * The packet counter, stored credentials, proxy and network thread belong to each instance, while
 * paramKnown and paramErrorStr are static and shared by every caller of checkParam.
 */
public class ConfigurationFunctions {

  /**
   * Attribute num_rfp_packets 
   */
  private short num_rfp_packets = 0;

  /**
   * Attribute requestConfigAfterScan 
   */
  public boolean requestConfigAfterScan;

  /**
   * Attribute username
   */
  private String username;
  
  /**
   * Attribute password 
   */
  private String password;

  /**
   * Attribute showAccessedRfpOnly 
   */
  public boolean showAccessedRfpOnly;

  /**
   * Attribute proxy 
   */
  public String proxy = null;
  
  /**
   * Attribute networkThread 
   */
  private NewNetworkThread networkThread = null;
    
  /**
   * Attribute paramKnown 
   */
  private static boolean paramKnown;

  /**
   * Attribute paramErrorStr 
   */
  private static String paramErrorStr = "";  

  /**
   * Method getParamKnown
   * indicates if the lastly tested parameter is known (in configuration file)
   * @return a boolean
   */
  public static boolean getParamKnown() {
    // Holds the result of the most recent checkParam call: false when the name was not found in
    // the configuration table, and also false before any check has run.
    return paramKnown;
  }
  
  /**
   * Method getParamErrorString
   * returns the error description code after verification
   * @return a String
   */
  public static String getParamErrorString() {
    // Empty after a success or an unknown name, " missing" or " wrong" after a failure; the
    // leading space lets callers append it directly to a parameter name.
    return paramErrorStr;
  }
  
  /**
   * Method checkIpv4Address
   */
  public static boolean checkIpv4Address(String ip_string) {
    // StringTokenizer drops empty parts, so "1.2.3.4." would still give four tokens; this is why a
    // trailing dot is rejected separately below.
    StringTokenizer st = new StringTokenizer(ip_string, ".");
    if (ip_string.length() > 0 && ip_string.charAt(ip_string.length()-1) == '.') {
      return false;
    }
    if (st.countTokens() == 4){
      while (st.hasMoreTokens()){
        try {
          // A part that is not a number throws and fails the address; numbers outside 0..255, such
          // as "256" or "-1", fail on the range check.
          int value = Integer.valueOf(st.nextToken());
          if (value < 0 || value > 255) return false;
        } 
        catch (NumberFormatException nfe){
          return false;
        }
      }
      return true;
    }
    else {
      return false;
    }
  } 

  /**
   * Method checkIpv6Address
   */
  public static boolean checkIpv6Address(String ipv6_addr) {
    try {
      // A literal is parsed without a lookup, but a host name may be resolved through DNS. Only an
      // IPv6 result counts, so a dotted IPv4 literal gives false.
      InetAddress ip = InetAddress.getByName(ipv6_addr);
      return (ip instanceof Inet6Address);
    } catch (UnknownHostException e) {
      return false;
    }
  }  

  /**
   * Method checkIpAddress
   */
  public static boolean checkIpAddress(String ip_addr) {
    // The IPv6 form is tried first; either form is enough.
    if (checkIpv6Address(ip_addr)) return true;
    if (checkIpv4Address(ip_addr)) return true;
    return false;
  }

  /**
   * Method checkParam
   */
  public static boolean checkParam(String param_name, String param_value, boolean empty_value_ok, boolean is_unknown) {
    boolean value_ok = true;
    String url;
    String host;
    String url_path;
    String user_pwd;
    paramErrorStr = "";
    // Find in configuration table
    ConfigRow cfg_row = ConfigReader.getParamFromConfig(param_name, is_unknown);
    // A null row means the name is not in the configuration table. Such a parameter passes with no
    // further checks, and the error string stays empty.
    if (cfg_row == null) {
      paramKnown = false;
      // Unknown parameter is always accepted
      return true;
    } else {
      paramKnown = true;
    }
    // Empty value ?
    if (param_value.isEmpty()) {
      // empty_value_ok overrides the required flag; without it, only required rows fail on an
      // empty value.
      if (empty_value_ok) {
        return true;
      } else if (cfg_row.isRequired()) {
        paramErrorStr = " missing";
        return false;
      } else {
        return true;
      }
    }
    int tp = cfg_row.getType();
    // A maxLen of zero or less means no length limit.
    int typlen = cfg_row.getMaxLen();
    // Length is checked before type. With maxLen 16, values of 16 or more characters fail, so 15
    // is the longest accepted.
    if (typlen > 0 && param_value.length() > typlen-1) {
      param_value.substring(0, typlen-1);
      value_ok = false;
    } else if (tp == 1) { // boolean 0/1
      if (!param_value.equals("1") && !param_value.equals("0")) {
        value_ok = false;
      }
    } else if (tp == 2) { // string
      // Only a leading or trailing space is rejected; inner spaces are allowed.
      if (param_value.length() > 0 && (param_value.charAt(0) == ' ' || param_value.charAt(param_value.length()-1) == ' ')) {
        value_ok = false;
      }
    } else if (tp == 8) { // IPv4 address
      // In list form, values are separated by spaces (runs of spaces collapse), each token is
      // checked, and the first bad token stops the loop.
      if (cfg_row.isList()) {
        StringTokenizer st = new StringTokenizer(param_value, " ");
        while (st.hasMoreTokens()) {
          if (!checkIpv4Address(st.nextToken())) {
            value_ok = false;
            break;
          }
        }
      } else {
        value_ok = checkIpv4Address(param_value);
      }
    } else if (tp == 9) { // IPv6 address
      if (cfg_row.isList()) {
        StringTokenizer st = new StringTokenizer(param_value, " ");
        while (st.hasMoreTokens()) {
          if (!checkIpv6Address(st.nextToken())) {
            value_ok = false;
            break;
          }
        }
      } else {
        value_ok = checkIpv6Address(param_value);
      }
    } else if (tp == 3) { // IPv4 or IPv6 address
      if (cfg_row.isList()) {
        StringTokenizer st = new StringTokenizer(param_value, " ");
        while (st.hasMoreTokens()) {
          if (!checkIpAddress(st.nextToken())) {
            value_ok = false;
            break;
          }
        }
      } else {
        value_ok = checkIpAddress(param_value);
      }
    } else if (tp == 4) { // 8 bit unsigned value
      int value = -1;
      try {
        // "256", "-1" and "abc" all fail; 0..255 passes.
        value = Integer.valueOf(param_value);
        if (value < 0 || value > 255){ 
          value_ok = false;
        }
      }
      catch (NumberFormatException nfe){
        value_ok = false;
      }
    } else if (tp == 5) { // 16 bit unsigned value
      int value = -1;
      try {
        // Same pattern as the 8-bit case, with the range 0..65535.
        value = Integer.valueOf(param_value);
        if (value < 0 || value > 65535){ 
          value_ok = false;
        }
      }
      catch (NumberFormatException nfe){
        value_ok = false;
      }
    } else if (tp == 6) { // URL
      url = param_value;
      if (url.indexOf("//") > 0) {
        url = url.substring(0, url.indexOf("//")+2);
        url = url.toLowerCase();
        if (url.compareTo("ftp://") != 0  &&
            url.compareTo("ftps://") != 0 &&
            url.compareTo("tftp://") != 0 &&
            url.compareTo("http://") != 0 &&
            url.compareTo("https://") != 0) {
            value_ok = false;
        }
      } else {
        // no double slash
        value_ok = false;
      }
      if (value_ok) {
        // no double slash allowed
        url = param_value.substring(param_value.indexOf("//")+2);
        if (url.length() == 0 || 
            url.indexOf("//") >= 0 || 
            url.indexOf("..") >= 0 ||
            url.indexOf("?") >= 0 ||
            url.indexOf("/") < 0) {
          // need path
          value_ok = false;
        }
      }
      if (value_ok) {
        // The host is the text before the first "/"; it must not be empty, start with a space or
        // end with a dot.
        host = url.substring(0, url.indexOf("/"));
        if (host.isEmpty() || host.charAt(0) == ' ' || (host.length() > 0 && host.charAt(host.length()-1) == '.')) {
          value_ok = false;
        } else if (host.indexOf("@") >= 0) {
          // Username/password
          if (host.indexOf(":") <= host.indexOf("@")) {
            // The part from '@' on must not be '@' alone, must not end in '.' or space, and must
            // not contain a second '@'.
            if (host.indexOf("@") == host.length()-1  || 
                host.substring(host.indexOf("@")).charAt(0) == ' ' || 
                host.substring(host.indexOf("@")).charAt(host.substring(host.indexOf("@")).length()-1) == '.' || 
                host.substring(host.indexOf("@")).charAt(host.substring(host.indexOf("@")).length()-1) == ' ' ||
                host.substring(host.indexOf("@")+1).indexOf("@") >= 0) {
              value_ok = false;
            } else {
              user_pwd = host.substring(0, host.indexOf("@"));
              // The text before '@' must be "user:password": the colon is neither first nor last,
              // there is only one colon, and no space comes before it. For example, "u:p@h/x"
              // passes, but "u@h/x" fails because indexOf returns -1.
              if (user_pwd.indexOf(":") <= 0 || 
                  user_pwd.indexOf(":") == user_pwd.length()-1 ||
                  user_pwd.substring(user_pwd.indexOf(":")+1).indexOf(":") >= 0 ||
                  user_pwd.substring(0, user_pwd.indexOf(":")).charAt(user_pwd.substring(0, user_pwd.indexOf(":")).length()-1) == ' '){
              value_ok = false;
              }
            }
          }
        } else if (host.indexOf(":") >= 0) {
          // host with port is accepted as is
        }
      }
      if (value_ok) {
        url_path = url.substring(url.indexOf("/")+1);
        StringTokenizer st = new StringTokenizer(url_path, "/");
        if (url_path.indexOf(":") >= 0 || url_path.indexOf("@") >= 0) {
          value_ok = false;
        } else if (st.hasMoreTokens()) {
          while (st.hasMoreTokens()) {
            String token_str = st.nextToken();
            if (token_str.charAt(0) == ' ' || (token_str.length() > 0 && (token_str.charAt(token_str.length()-1) == '.' || token_str.charAt(token_str.length()-1) == ' '))) {
              value_ok = false;
              break;
            }
          }
        } else { // no further path element
          if (url_path.length() > 0 && (url_path.charAt(0) == ' ' || url_path.charAt(url_path.length()-1) == '.' || url_path.charAt(url_path.length()-1) == ' ')) {
            value_ok = false;
          }
        }
      }
    // file path
    } else if (tp == 7) {
      // The path must not contain "//", "..", "?" or ":", and must not end in "/". A leading "/"
      // is allowed because the tokenizer skips the empty first part, so "/boot/f.bin" passes and
      // "/" fails.
      StringTokenizer st = new StringTokenizer(param_value, "/");
      if (param_value.length() == 0 || 
          param_value.indexOf("//") >= 0 || 
          param_value.indexOf("..") >= 0 ||
          param_value.indexOf("?") >= 0 ||
          param_value.indexOf(":") >= 0 ||
          (param_value.length() > 0 && param_value.charAt(param_value.length()-1) == '/')) {
        value_ok = false;
      } else if (st.hasMoreTokens()) {
        while (st.hasMoreTokens()) {
          String token_str = st.nextToken();
          if (token_str.charAt(0) == ' ' || token_str.charAt(token_str.length()-1) == '.' || token_str.charAt(token_str.length()-1) == ' ') {
            value_ok = false;
            break;
          }
        }
      } else { // no further path element
        if (param_value.charAt(0) == ' ' || param_value.charAt(param_value.length()-1) == '.' || param_value.charAt(param_value.length()-1) == ' ') {
          value_ok = false;
        }
      }
    }
    // A type code not handled above keeps value_ok true, so only the length check applies to it.
    if (!value_ok) {
      paramErrorStr = " wrong";
    }

    return value_ok;
  }  

  /**
   * Method Scan
   */
  public void Scan(boolean request_config_after_scan, String user, String pwd, boolean show_mode_active_only, String proxy) {
    requestConfigAfterScan = request_config_after_scan;
    username = user;
    password = pwd;
    // Show only accessed RFPs
    showAccessedRfpOnly = show_mode_active_only;
    this.proxy = proxy;
    // A type-5 packet goes to the broadcast MAC with an empty parameter string.
    ParamPacket p = new ParamPacket((byte) 5);
    p.setDestinationMac("FF:FF:FF:FF:FF:FF");
    p.setIdent(num_rfp_packets++);
    p.setParameter("");
    // The network thread's scan-on-MAC list is reset before the broadcast is sent.
    networkThread.resetScanOnMacList();
    p.setProxy(this.proxy);
    networkThread.sendPacket(p);
  }

  public boolean sendPacket(ParamPacket packet, int packetOperation) {
    // The packet goes out only if the network thread accepts the operation code (callers pass 5,
    // 10, 9 or 7); otherwise nothing is sent and false is returned.
    if (networkThread.addRfpOperation(packet, packetOperation)) {
      networkThread.sendPacket(packet);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Method ParamSend
   */
  public void ParamSend(RfpRecord target_rfp, String user, String pwd) {
    // The payload is built as "name=value" entries, each ending in a NUL character.
    ParamPacket p = new ParamPacket((byte) 1);
    String mac = (String)target_rfp.getField(RfpRecord.IDX_ETH_ADDR);
    String parameters = "";
    // Starts true, so missing or empty values pass. Once use_local_cfg, which comes first in
    // ParamsEnum, is CONFIG_YES, every later check enforces required values.
    boolean allow_all_empty = true;
    if (mac == null) {
      return; // need a MAC address
    }
    p.setDestinationMac(mac);
    p.setUser(user);
    p.setPassword(pwd);
    for (ParamsEnum param: ParamsEnum.values()) {
      // Entries with dbIdx 0 (stream, version_mismatch, cookie) have no record field and are
      // skipped; stream is appended at the end.
      if (param.dbIdx != 0) {
        Object field_value = target_rfp.getField(param.dbIdx);
        // A missing field is checked as an empty value; a failure shows an error and aborts, and
        // no packet is sent.
        if (field_value == null) {
          if (!ConfigurationFunctions.checkParam(param.name(), "", allow_all_empty, false)) {
            // parameter must have value
            GuiInfoConsole.showError("Parameter \"" + ConfigReader.getDisplayNameFromName(param.name()) + "\" missing");
            return;
          }
        } else if (field_value.getClass() == RfpRecord.LocalConfigEnum.class) {
          // LocalConfigEnum values are emitted only for these two fields; CONFIG_NO and UNKNOWN
          // are both sent as "=0".
          if (param.dbIdx == RfpRecord.IDX_LOCAL_CONFIG || param.dbIdx == RfpRecord.IDX_EVENT_MGR_START) {
            if (field_value == RfpRecord.LocalConfigEnum.CONFIG_YES) {
              parameters += param.name() + "=1\0";
              allow_all_empty = false;
            } else {
              parameters += param.name() + "=0\0";
            }
          }
        } else if (field_value.getClass() == Boolean.class) {
          if ((Boolean)field_value) {
            parameters += param.name() + "=1\0";
          } else {
            parameters += param.name() + "=0\0";
          }
        } else {
          String s = (String)field_value;
          if (!ConfigurationFunctions.checkParam(param.name(), s, allow_all_empty, false)) {
            GuiInfoConsole.showError("Error on Parameter \"" + ConfigReader.getDisplayNameFromName(param.name()) + "\"");
            return;
          }
          // Empty strings pass the check but are left out of the payload.
          if (!s.isEmpty()) {
            parameters += param.name() + "=" + field_value + "\0";
          }
        }
      }
    }

    // Extra parameters are checked with empty values allowed and is_unknown set. Deleted, null and
    // empty entries are skipped, and display names are converted to parameter names before
    // sending.
    ParameterDb db = target_rfp.paramDb;
    if (db != null) {
      // send extra parameters
      for (int i=0; i < ParameterDb.paramCount; i++){
        // Skip removed parameter
        if (!db.paramDeleted[i]) {
          if (db.paramValues[i] != null) {
            if (!db.paramValues[i].isEmpty()) { // Empty values will not be sent to the RFP
                 // Test values before adding to the paket
              if (!ConfigurationFunctions.checkParam(ParameterDb.paramNames[i], db.paramValues[i], true, true)) {
                GuiInfoConsole.showError("Error on parameter " + ParameterDb.paramNames[i]);
                return;
              }
                 // convert parameter display name to parameter name
              String pName = ConfigReader.getNameFromDisplayName(ParameterDb.paramNames[i]);
              parameters += pName + "=" + db.paramValues[i] + "\0";
            }
          }
        }
      }
    }
    // The stream entry always comes last.
    parameters += "stream=SIP-DECT\0";
    p.setParameter(parameters);
    p.setIdent(num_rfp_packets++);
    p.setProxy(proxy);
    // If the network thread refuses the operation, the MAC and operation code are handed to the
    // AWT event thread so the GUI can react.
    if (sendPacket(p, 5)) {
      System.out.println("sending_config \"" + mac + "\"");
    } else {
      // send event to GUI
      EventQueue.invokeLater(new NetworkEventSynchronizer(mac, 5));
    }
  }

  /**
   * Method buildListPacket
   */
  public ParamPacket buildListPacket(byte[] mac) {
    // Builds a type-2 packet with the credentials stored by the last Scan (null if Scan has not
    // run); the caller is responsible for sending it.
    ParamPacket pkt = new ParamPacket((byte) 2);
    pkt.setIdent(num_rfp_packets++);
    pkt.setDestinationMac(mac);
    pkt.setUser(username);
    pkt.setPassword(password);
    return pkt;
  }

  /**
   * Method FactoryDefaultsSend
   */
  public void FactoryDefaultsSend(String mac, String responseKey) {
    ParamPacket p = new ParamPacket((byte) 7);
    p.setIdent(num_rfp_packets++);
    p.setDestinationMac(mac);
    // The factory reset carries no credentials; it uses the binary response key instead.
    p.setUser(null);
    p.setPassword(null);
    
    // The key needs at least 32 hex characters. Each pair becomes one byte, high nibble first, so
    // "1f" gives 0x1F; with an odd length, the last character is ignored.
    if (responseKey.length() >= 32) {
    	byte [] responsKeyBin = new byte[responseKey.length()/2];
    	
    	for (int i=0; i<responseKey.length()/2; i++) {
    	  byte highNibble = 0;
    	  byte lowNibble = 0;
    	  try {
    	    // Each single hex digit parses to 0..15, which fits in a byte. Any non-hex character
    	    // aborts with an error, and nothing is sent.
    	    highNibble = Byte.parseByte(responseKey.substring(2*i, 2*i+1), 16);
    	    lowNibble = Byte.parseByte(responseKey.substring(2*i+1, 2*i+2), 16);
    	  } catch (Exception e) {
    		// Invalid hex number
    		GuiInfoConsole.showError("factory reset: invalid key");
            return;
    	  }
    	  responsKeyBin[i] = (byte)((highNibble << 4) | lowNibble);
        }
    		
    	p.setBackdoorResponse(responsKeyBin);
    	p.setProxy(this.proxy);
    	if (sendPacket(p, 10)) {
    	  GuiInfoConsole.showInfo("request factory reset for " + mac);
        } else {
    	  GuiInfoConsole.showError("error: sending factory reset " + mac + " failed");
        }
      } else {
        GuiInfoConsole.showError("factory reset: invalid key");
      }
  }

  /**
   * Method CookieRequestSend
   */
  public boolean CookieRequestSend(String mac) {
    // A type-6 packet with no user or password set; the result reports whether the network thread
    // accepted it.
    ParamPacket p = new ParamPacket((byte) 6);
    p.setIdent(num_rfp_packets++);
    p.setDestinationMac(mac);
    p.setProxy(this.proxy);
    if (sendPacket(p, 9)) {
      System.out.println("sending cookie req \"" + mac + "\"");
      return true;
    } else {
      System.out.println("error: sending cookie req failed \"" + mac + "\" failed");
      return false;
    }
  }
  
  /**
   * Method ResetReqSend
   */
  public void ResetReqSend(String mac, String user, String pwd) {
    // A type-9 packet carrying the given credentials and the current proxy; failure is only logged
    // to the console.
    ParamPacket p = new ParamPacket((byte) 9);
    p.setIdent(num_rfp_packets++);
    p.setDestinationMac(mac);
    p.setUser(user);
    p.setPassword(pwd);
    p.setProxy(this.proxy);
    if (sendPacket(p, 7)) {
      System.out.println("sending reset req \"" + mac + "\"");
    } else {
      System.out.println("error: sending reset req  \"" + mac + "\" failed");
    }
  }

  /**
   * Method testMacAddress
   */
  public static boolean testMacAddress(String mac) {
    String hex = "0123456789abcdefABCDEF";
    // Accepts 17 characters with separators at positions 2, 5, 8, 11 and 14, all '-' or all ':'
    // (mixed separators fail), and a hex digit of either case at every other position.
    // "00-1a-2B-33-44-55" passes.
    if (mac.length() == 17) {
      if ((mac.charAt(2) == '-') && 
          (mac.charAt(5) == '-') && 
          (mac.charAt(8) == '-') && 
          (mac.charAt(11) == '-') && 
          (mac.charAt(14) == '-') || 
          ((mac.charAt(2) == ':') && 
           (mac.charAt(5) == ':') && 
           (mac.charAt(8) == ':') && 
           (mac.charAt(11) == ':') && 
           (mac.charAt(14) == ':'))) {
        // MAC seems to be OK
        if (hex.contains(mac.substring(0, 1)) &&
            hex.contains(mac.substring(1, 2)) &&
            hex.contains(mac.substring(3, 4)) &&
            hex.contains(mac.substring(4, 5)) &&
            hex.contains(mac.substring(6, 7)) &&
            hex.contains(mac.substring(7, 8)) &&
            hex.contains(mac.substring(9, 10)) &&
            hex.contains(mac.substring(10, 11)) &&
            hex.contains(mac.substring(12, 13)) &&
            hex.contains(mac.substring(13, 14)) &&
            hex.contains(mac.substring(15, 16)) &&
            hex.contains(mac.substring(16, 17))) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Method setNetworkThreadObject
   */
  public void setNetworkThreadObject(NewNetworkThread objectNetworkThread) {
    // Must be called before Scan or sendPacket, since both use this thread directly.
    networkThread = objectNetworkThread;
  }
}
