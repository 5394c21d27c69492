package com.ralvinix.omcfg.rfpcfg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * One request to an RFP, or one answer from it (an answer has its request's type and the MAC of
 * the RFP that answers). Types: 5 scan, 1 config, 2 list, 6 cookie, 7 factory reset, 9 reset.
 * Bytes: type, ident, the 6 MAC bytes, user, password and parameter (each as writeUTF writes it),
 * then the backdoor response (length and bytes). An entry "error=reason" says the RFP refused.
 */
public class ParamPacket {

  private final byte type;
  private short ident;
  private byte[] mac = new byte[6];
  private String user;
  private String password;
  private String parameter;
  private byte[] backdoorResponse = new byte[0];

  /**
   * Host the packet is sent to; not part of the packet
   */
  private String proxy;

  /**
   * Constructor
   */
  public ParamPacket(byte type) {
    this.type = type;
  }

  /** Method getType */
  public byte getType() {
    return type;
  }

  /** Method setIdent */
  public void setIdent(short ident) {
    this.ident = ident;
  }

  /**
   * Method setDestinationMac
   * @param mac six hex bytes separated by ':' or '-'
   */
  public void setDestinationMac(String mac) {
    String[] bytes = mac.split("[:-]");
    for (int i = 0; i < this.mac.length; i++) {
      this.mac[i] = (byte) Integer.parseInt(bytes[i], 16);
    }
  }

  /** Method setDestinationMac */
  public void setDestinationMac(byte[] mac) {
    this.mac = mac.clone();
  }

  /** Method getDestinationMac */
  public byte[] getDestinationMac() {
    return mac.clone();
  }

  /**
   * Method getMacString
   * @return the MAC as RfpRecord stores it, e.g. "00:1a:2b:3c:4d:5e"
   */
  public String getMacString() {
    StringJoiner str = new StringJoiner(":");
    for (byte b : mac) {
      str.add(String.format("%02x", b));
    }
    return str.toString();
  }

  /** Method setUser; null goes out empty */
  public void setUser(String user) {
    this.user = user;
  }

  /** Method getUser */
  public String getUser() {
    return user;
  }

  /** Method setPassword; null goes out empty */
  public void setPassword(String password) {
    this.password = password;
  }

  /** Method getPassword */
  public String getPassword() {
    return password;
  }

  /**
   * Method setParameter
   * @param parameter entries "name=value", each ended by a NUL character
   */
  public void setParameter(String parameter) {
    this.parameter = parameter;
  }

  /**
   * Method getParameters
   * @return the entries of the parameter string, in their order
   */
  public Map<String, String> getParameters() {
    Map<String, String> result = new LinkedHashMap<>();
    for (String entry : (parameter == null ? "" : parameter).split("\0")) {
      int eq = entry.indexOf('=');
      if (eq > 0) {
        result.put(entry.substring(0, eq), entry.substring(eq + 1));
      }
    }
    return result;
  }

  /** Method setBackdoorResponse */
  public void setBackdoorResponse(byte[] response) {
    backdoorResponse = response.clone();
  }

  /** Method setProxy: host the packet is sent to, null for the broadcast address */
  public void setProxy(String proxy) {
    this.proxy = proxy;
  }

  /** Method getProxy */
  public String getProxy() {
    return proxy;
  }

  /**
   * Method toBytes
   * @return the packet as it goes on the network
   */
  public byte[] toBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeByte(type);
      out.writeShort(ident);
      out.write(mac);
      out.writeUTF(user == null ? "" : user);
      out.writeUTF(password == null ? "" : password);
      out.writeUTF(parameter == null ? "" : parameter);
      out.writeShort(backdoorResponse.length);
      out.write(backdoorResponse);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * Method fromBytes
   * @return the packet held in the first length bytes of data
   * @throws IOException when they hold no whole packet
   */
  public static ParamPacket fromBytes(byte[] data, int length) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
    ParamPacket p = new ParamPacket(in.readByte());
    p.ident = in.readShort();
    in.readFully(p.mac);
    p.user = in.readUTF();
    p.password = in.readUTF();
    p.parameter = in.readUTF();
    p.backdoorResponse = new byte[in.readUnsignedShort()];
    in.readFully(p.backdoorResponse);
    return p;
  }
}
