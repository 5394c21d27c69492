/*
 * Runs Main's commands against RfpStandIn on loopback; all tests share one Main and the records
 * from the scan done once before them. Answers arrive on the network thread, so tests poll with
 * await instead of reading at once, and check printed text in one captured buffer.
 */
package com.ralvinix.omcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvinix.omcfg.rfpcfg.ParameterDb;
import com.ralvinix.omcfg.rfpcfg.RfpRecord;
import com.ralvinix.omcfg.rfpcfg.RfpRecord.ConfigChangedEnum;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.RfpStandIn;

/** The jobs through Main's commands, against the stand-in RFPs on 127.0.0.1. */
class MainTest {

  /**
   * Keys in the form getMacString writes: lower-case hex joined by ':'.
   */
  private static final String RFP1 = "02:00:00:00:00:01";
  private static final String RFP2 = "02:00:00:00:00:02";
  private static final String RFP3 = "02:00:00:00:00:03";
  private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private static final PrintStream stdout = System.out;
  private static final PrintStream stderr = System.err;
  private static RfpStandIn standIn;
  private static Main main;

  @BeforeAll
  static void scan() throws Exception {
    // Takes a port that is free at this moment; the property must be set before Main is built,
    // because NewNetworkThread reads it in its constructor.
    try (DatagramSocket free = new DatagramSocket()) {
      System.setProperty("omcfg.port", String.valueOf(free.getLocalPort()));
    }
    standIn = new RfpStandIn(3, "admin", "secret");
    standIn.start();
    // Autoflush puts each line in the buffer at once, and stderr shares the stream, so said() also
    // sees errors.
    System.setOut(new PrintStream(output, true));
    System.setErr(System.out);
    main = new Main("127.0.0.1");
    main.command("scan admin secret");
    // Waits for both the count and an extra parameter of the third RFP, so the records are filled
    // and not merely created.
    await(() -> main.network.getRfps().size() == 3 && extra(rfp(RFP3), "Location") != null);
  }

  @AfterAll
  static void restore() {
    System.setOut(stdout);
    System.setErr(stderr);
  }

  /**
   * At most 250 tries of 20 ms, about 5 seconds; the check holds the network lock as getRfps
   * requires, and the sleep is outside it so answers can be handled.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 250; i++) {
      synchronized (main.network) {
        if (condition.getAsBoolean()) {
          return;
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError("not reached; output:\n" + output);
  }

  private static boolean said(String text) {
    // Searches everything printed since the start, so text from an earlier test also matches.
    return output.toString().contains(text);
  }

  private static RfpRecord rfp(String mac) {
    return main.network.getRfps().get(mac);
  }

  private static String extra(RfpRecord rfp, String name) {
    // -1 when no RFP ever reported the name.
    int i = Arrays.asList(ParameterDb.paramNames).indexOf(name);
    return rfp == null || i < 0 ? null : rfp.paramDb.paramValues[i];
  }

  @Test
  void scanReadsEachRfp() {
    assertEquals("192.0.2.1", rfp(RFP1).getField(RfpRecord.IDX_IP_ADDR));
    assertEquals(RfpRecord.LocalConfigEnum.CONFIG_NO, rfp(RFP1).getField(RfpRecord.IDX_LOCAL_CONFIG));
    assertEquals("Room 2", extra(rfp(RFP2), "Location"));
    assertEquals("normal", extra(rfp(RFP3), "led_mode"));
  }

  @Test
  void setAndSendReachTheRfp() throws Exception {
    main.command("set " + RFP1 + " location=Hall 2");
    main.command("set " + RFP1 + " router=192.0.2.253");
    assertEquals(ConfigChangedEnum.CHANGED, rfp(RFP1).getField(RfpRecord.IDX_CHANGED));
    main.command("send " + RFP1 + " admin secret");
    // handleAnswer sets UNCHANGED only for a config answer without an error entry.
    await(() -> rfp(RFP1).getField(RfpRecord.IDX_CHANGED) == ConfigChangedEnum.UNCHANGED);
    assertFalse(rfp(RFP1).getRecordChanged());
    assertEquals("Hall 2", standIn.rfps.get(RFP1).get("location"));
    assertEquals("192.0.2.253", standIn.rfps.get(RFP1).get("router"));
  }

  @Test
  void sendWithWrongPasswordIsRefused() throws Exception {
    main.command("send " + RFP2 + " admin wrong");
    await(() -> rfp(RFP2).getField(RfpRecord.IDX_CHANGED) == ConfigChangedEnum.CONFIG_ERROR);
    assertTrue(said("refused: wrong user or password"));
  }

  @Test
  void localConfigNeedsOmmAddress() {
    main.command("set " + RFP3 + " use_local_cfg=1");
    main.command("send " + RFP3 + " admin secret");
    assertTrue(said("Parameter \"OMM address\" missing"));
    assertEquals("0", standIn.rfps.get(RFP3).get("use_local_cfg"));
  }

  @Test
  void refusedValueLeavesRecord() {
    // set returns before storing, so both the address and the changed state stay.
    Object state = rfp(RFP2).getField(RfpRecord.IDX_CHANGED);
    main.command("set " + RFP2 + " ip=192.0.2.300");
    assertTrue(said("IP address wrong"));
    assertEquals("192.0.2.2", rfp(RFP2).getField(RfpRecord.IDX_IP_ADDR));
    assertEquals(state, rfp(RFP2).getField(RfpRecord.IDX_CHANGED));
  }

  @Test
  void cookieIsShown() throws Exception {
    main.command("cookie " + RFP1);
    // A 32-digit lower-case hex cookie, then a line break; (?s) lets .* cross lines.
    await(() -> output.toString().matches("(?s).*cookie of " + RFP1 + ": [0-9a-f]{32}\\R.*"));
  }

  @Test
  void factoryResetNeedsAKeyAndIsRefused() throws Exception {
    main.command("factory " + RFP3 + " 0123");
    assertTrue(said("factory reset: invalid key"));
    main.command("factory " + RFP3 + " 0123456789abcdef0123456789abcdef");
    await(() -> said("factory reset of " + RFP3 + " refused"));
  }

  @Test
  void resetIsAnswered() throws Exception {
    main.command("reset " + RFP2 + " admin secret");
    await(() -> said("reset of " + RFP2 + " done"));
  }
}
