package com.ralvinix.omcfg.rfpcfg;

import com.ralvinix.omcfg.GuiInfoConsole;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the packets that ConfigurationFunctions builds on one UDP socket, reads the RFPs' answers
 * and keeps the RFPs found. Settings: system properties omcfg.port (the RFPs' UDP port) and
 * omcfg.broadcast (where packets without a proxy go).
 */
public class NewNetworkThread extends Thread {

  /**
   * UDP port of the RFPs when omcfg.port is not set
   */
  public final static int DEFAULT_PORT = 9876;

  /**
   * Milliseconds an operation waits for its answer
   */
  private final static long OPERATION_TIMEOUT = 3000;

  private final ConfigurationFunctions config;
  private final DatagramSocket socket;
  private final int port;
  private final InetAddress broadcast;

  /**
   * MACs that answered the last scan
   */
  private final List<String> scanOnMacList = new ArrayList<>();

  /**
   * The RFPs found, by MAC
   */
  private final Map<String, RfpRecord> rfps = new LinkedHashMap<>();

  /**
   * Pending operation and its deadline, by MAC
   */
  private final Map<String, Integer> pendingOps = new LinkedHashMap<>();
  private final Map<String, Long> deadlines = new LinkedHashMap<>();

  /**
   * Constructor
   * @param config the functions whose scan settings, proxy and list packets the answers use
   */
  public NewNetworkThread(ConfigurationFunctions config) throws SocketException, UnknownHostException {
    super("rfp-network");
    setDaemon(true);
    this.config = config;
    port = Integer.getInteger("omcfg.port", DEFAULT_PORT);
    broadcast = InetAddress.getByName(System.getProperty("omcfg.broadcast", "255.255.255.255"));
    socket = new DatagramSocket();
    socket.setBroadcast(true);
    socket.setSoTimeout(500);
  }

  /**
   * Method getRfps
   * @return the RFPs found, by MAC; read them while holding this thread's lock
   */
  public Map<String, RfpRecord> getRfps() {
    return rfps;
  }

  /**
   * Method findParam
   * @return the ParamsEnum constant of a keyword, or null
   */
  public static ParamsEnum findParam(String name) {
    for (ParamsEnum param : ParamsEnum.values()) {
      if (param.name().equals(name)) {
        return param;
      }
    }
    return null;
  }

  /**
   * Method sendPacket
   * Sends to the packet's proxy when it has one, else to the broadcast address.
   */
  public void sendPacket(ParamPacket packet) {
    try {
      byte[] data = packet.toBytes();
      InetAddress to = packet.getProxy() == null ? broadcast : InetAddress.getByName(packet.getProxy());
      socket.send(new DatagramPacket(data, data.length, to, port));
    } catch (IOException e) {
      GuiInfoConsole.showError("error: sending to " + packet.getMacString() + " failed: " + e.getMessage());
    }
  }

  /**
   * Method resetScanOnMacList
   */
  public synchronized void resetScanOnMacList() {
    scanOnMacList.clear();
  }

  /**
   * Method addRfpOperation
   * @param op 5 config, 7 reset, 9 cookie, 10 factory reset
   * @return false when an operation is pending for the packet's MAC
   */
  public synchronized boolean addRfpOperation(ParamPacket packet, int op) {
    String mac = packet.getMacString();
    if (pendingOps.containsKey(mac)) {
      return false;
    }
    pendingOps.put(mac, op);
    deadlines.put(mac, System.currentTimeMillis() + OPERATION_TIMEOUT);
    if (op == 5 && rfps.containsKey(mac)) {
      rfps.get(mac).setField(RfpRecord.IDX_CHANGED, RfpRecord.ConfigChangedEnum.CONFIG_SEND);
    }
    return true;
  }

  /**
   * Method run
   * Reads the answers until the socket is closed.
   */
  @Override
  public void run() {
    byte[] buffer = new byte[65536];
    while (!socket.isClosed()) {
      DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(datagram);
        handleAnswer(ParamPacket.fromBytes(datagram.getData(), datagram.getLength()));
      } catch (SocketTimeoutException e) {
        // no answer yet
      } catch (IOException e) {
        if (!socket.isClosed()) {
          GuiInfoConsole.showError("error: bad answer: " + e.getMessage());
        }
      }
      expireOperations();
    }
  }

  private synchronized void handleAnswer(ParamPacket answer) {
    String mac = answer.getMacString();
    Map<String, String> params = answer.getParameters();
    String error = params.get("error");
    RfpRecord rfp = rfps.get(mac);
    if (answer.getType() != 5 && answer.getType() != 2) {
      pendingOps.remove(mac);
      deadlines.remove(mac);
    }
    switch (answer.getType()) {
      case 5: // scan
        scanOnMacList.add(mac);
        if (!config.showAccessedRfpOnly) {
          fillRecord(mac, params);
        }
        if (config.requestConfigAfterScan) {
          ParamPacket list = config.buildListPacket(answer.getDestinationMac());
          list.setProxy(config.proxy);
          sendPacket(list);
        }
        break;
      case 2: // list
        if (error == null) {
          fillRecord(mac, params);
        } else {
          GuiInfoConsole.showError("error: reading " + mac + ": " + error);
        }
        break;
      case 1: // config
        if (rfp != null && error == null) {
          rfp.setField(RfpRecord.IDX_CHANGED, RfpRecord.ConfigChangedEnum.UNCHANGED);
          rfp.commitChanges();
          GuiInfoConsole.showInfo("config of " + mac + " accepted");
        } else if (rfp != null) {
          rfp.setField(RfpRecord.IDX_CHANGED, RfpRecord.ConfigChangedEnum.CONFIG_ERROR);
          GuiInfoConsole.showError("error: config of " + mac + " refused: " + error);
        }
        break;
      case 6: // cookie
        if (error == null) {
          GuiInfoConsole.showInfo("cookie of " + mac + ": " + params.get(ParamsEnum.cookie.name()));
        } else {
          GuiInfoConsole.showError("error: cookie of " + mac + " refused: " + error);
        }
        break;
      case 7: // factory reset
      case 9: // reset
        String what = answer.getType() == 7 ? "factory reset of " : "reset of ";
        if (error == null) {
          GuiInfoConsole.showInfo(what + mac + " done");
        } else {
          GuiInfoConsole.showError("error: " + what + mac + " refused: " + error);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Creates the record of a MAC when needed and fills it with the RFP's parameters
   */
  private void fillRecord(String mac, Map<String, String> params) {
    RfpRecord rfp = rfps.get(mac);
    if (rfp == null) {
      rfp = new RfpRecord(rfps.size());
      rfp.setField(RfpRecord.IDX_ETH_ADDR, mac);
      rfps.put(mac, rfp);
    }
    for (Map.Entry<String, String> entry : params.entrySet()) {
      ParamsEnum param = findParam(entry.getKey());
      if (param == null) {
        rfp.addExtraParameter(ConfigReader.getDisplayNameFromName(entry.getKey()), entry.getValue());
      } else if (param.dbIdx != 0) {
        rfp.setField(param.dbIdx, entry.getValue());
      }
    }
    rfp.commitChanges();
  }

  /**
   * Ends the operations whose answer did not come in time and reports them
   */
  private synchronized void expireOperations() {
    Iterator<Map.Entry<String, Long>> it = deadlines.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Long> entry = it.next();
      if (entry.getValue() < System.currentTimeMillis()) {
        it.remove();
        EventQueue.invokeLater(new NetworkEventSynchronizer(entry.getKey(), pendingOps.remove(entry.getKey())));
      }
    }
  }
}
