/*
 * Stand-in for the RFPs (DECT base stations): devices that can't be had here. It plays a few RFPs
 * on 127.0.0.1 at the port setting (system property omcfg.port) and answers the program's packets
 * from its own state. Start: java -cp target/classes stubs/RfpStandIn.java COUNT USER PASSWORD
 */
package stubs;

import com.ralvinix.omcfg.rfpcfg.NewNetworkThread;
import com.ralvinix.omcfg.rfpcfg.ParamPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays COUNT RFPs with the MACs 02:00:00:00:00:01, ... that accept USER and PASSWORD.
 */
public class RfpStandIn extends Thread {

  /** The parameters of each RFP, by MAC */
  public final Map<String, Map<String, String>> rfps = new LinkedHashMap<>();

  private final DatagramSocket socket;
  private final String user;
  private final String password;

  /** Binds 127.0.0.1 at the port setting and sets up the RFPs. */
  public RfpStandIn(int count, String user, String password) throws IOException {
    super("rfp-stand-in");
    setDaemon(true);
    this.user = user;
    this.password = password;
    socket = new DatagramSocket(Integer.getInteger("omcfg.port", NewNetworkThread.DEFAULT_PORT),
        InetAddress.getLoopbackAddress());
    for (int i = 1; i <= count; i++) {
      Map<String, String> params = new ConcurrentHashMap<>();
      params.put("ip", "192.0.2." + i);
      params.put("subnet", "255.255.255.0");
      params.put("router", "192.0.2.254");
      params.put("use_local_cfg", "0");
      params.put("location", "Room " + i);
      params.put("led_mode", "normal");
      rfps.put(String.format("02:00:00:00:00:%02x", i), params);
    }
  }

  /** Starts the stand-in and prints what it plays. */
  public static void main(String[] args) throws Exception {
    RfpStandIn standIn = new RfpStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("stand-in RFPs " + standIn.rfps.keySet() + " on " + standIn.socket.getLocalSocketAddress());
    standIn.run();
  }

  /** Answers the packets for its MACs until the socket is closed. */
  @Override
  public void run() {
    byte[] buffer = new byte[65536];
    while (!socket.isClosed()) {
      DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(datagram);
        ParamPacket request = ParamPacket.fromBytes(datagram.getData(), datagram.getLength());
        for (String mac : rfps.keySet()) {
          if (request.getType() == 5 || mac.equals(request.getMacString())) {
            answer(request, mac, datagram.getSocketAddress());
          }
        }
      } catch (IOException e) {
        System.err.println("stand-in: " + e.getMessage());
      }
    }
  }

  private void answer(ParamPacket request, String mac, SocketAddress to) throws IOException {
    System.out.println("stand-in " + mac + ": request type " + request.getType());
    Map<String, String> params = rfps.get(mac);
    boolean accessed = user.equals(request.getUser()) && password.equals(request.getPassword());
    String refused = "error=wrong user or password\0";
    String answer;
    switch (request.getType()) {
      case 5: // scan
        answer = "ip=" + params.get("ip") + "\0subnet=" + params.get("subnet") + "\0";
        break;
      case 2: // list
        answer = refused;
        if (accessed) {
          StringBuilder all = new StringBuilder();
          params.forEach((name, value) -> all.append(name).append('=').append(value).append('\0'));
          answer = all.toString();
        }
        break;
      case 1: // config
        answer = refused;
        if (accessed) {
          params.putAll(request.getParameters());
          answer = "";
        }
        break;
      case 9: // reset
        answer = accessed ? "" : refused;
        break;
      case 6: // cookie
        byte[] cookie = new byte[16];
        new SecureRandom().nextBytes(cookie);
        answer = "cookie=" + HexFormat.of().formatHex(cookie) + "\0";
        break;
      case 7: // factory reset: only the maker gives response keys
        answer = "error=response key not accepted\0";
        break;
      default:
        return;
    }
    ParamPacket reply = new ParamPacket(request.getType());
    reply.setDestinationMac(mac);
    reply.setParameter(answer);
    byte[] data = reply.toBytes();
    socket.send(new DatagramPacket(data, data.length, to));
  }
}
