/*
 * Unit tests of the static checks checkParam and testMacAddress, with no network; most cases sit
 * just inside and just outside a rule.
 */
package com.ralvinix.omcfg.rfpcfg;

import static com.ralvinix.omcfg.rfpcfg.ConfigurationFunctions.checkParam;
import static com.ralvinix.omcfg.rfpcfg.ConfigurationFunctions.testMacAddress;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigurationFunctionsTest {

  /**
   * Looks up by keyword and allows no empty value.
   */
  private static boolean check(String name, String value) {
    return checkParam(name, value, false, false);
  }

  @Test
  void eachTypeAcceptsAndRejects() {
    // Pairs at each limit: 255/256, 65535/65536, a trailing space, an address with one part too
    // few.
    assertTrue(check("use_local_cfg", "1"));
    assertFalse(check("use_local_cfg", "2"));
    assertTrue(checkParam("Location", "Hall 2", false, true));
    assertFalse(checkParam("Location", "Hall 2 ", false, true));
    assertTrue(check("ommip1", "2001:db8::1"));
    assertTrue(check("ommip1", "192.0.2.1"));
    assertFalse(check("ommip1", "1.2.3"));
    assertTrue(check("ipv6prefix_len", "255"));
    assertFalse(check("ipv6prefix_len", "256"));
    assertTrue(check("syslgport", "65535"));
    assertFalse(check("syslgport", "65536"));
    assertFalse(check("syslgport", "x"));
    assertTrue(check("ip", "192.0.2.1"));
    assertFalse(check("ip", "192.0.2.256"));
    assertFalse(check("ip", "192.0.2.1."));
    assertTrue(check("ipv6", "2001:db8::1"));
    assertFalse(check("ipv6", "192.0.2.1"));
    // The error string belongs to the last failing call.
    assertEquals(" wrong", ConfigurationFunctions.getParamErrorString());
    assertTrue(check("dns", "192.0.2.1 192.0.2.2"));
    // Each entry of a list is checked, and one bad entry fails the whole value.
    assertFalse(check("dns", "192.0.2.1 192.0.2.300 192.0.2.3"));
  }

  @Test
  void emptyUnknownAndTooLongValues() {
    // An empty required value fails with " missing"; with the third argument true it passes, and
    // router may be empty.
    assertFalse(check("ip", ""));
    assertEquals(" missing", ConfigurationFunctions.getParamErrorString());
    assertTrue(checkParam("ip", "", true, false));
    assertEquals("", ConfigurationFunctions.getParamErrorString());
    assertTrue(check("router", ""));
    // An unknown name passes any value; the next known call sets getParamKnown back to true.
    assertTrue(checkParam("no_such_param", " any ", false, true));
    assertFalse(ConfigurationFunctions.getParamKnown());
    // 31 characters pass and 32 fail.
    assertTrue(checkParam("Location", "x".repeat(31), false, true));
    assertTrue(ConfigurationFunctions.getParamKnown());
    assertFalse(checkParam("Location", "x".repeat(32), false, true));
  }

  @Test
  void urlsAndFilePaths() {
    // The scheme matches in any case; other schemes, a path without a file, "..", ':' in the path,
    // a user without password and an empty host fail.
    assertTrue(check("tftp", "tftp://192.0.2.1/cfg/rfp.cfg"));
    assertTrue(check("tftp", "FTP://user:pw@host/rfp.cfg"));
    assertFalse(check("tftp", "smb://host/rfp.cfg"));
    assertFalse(check("tftp", "http://host"));
    assertFalse(check("tftp", "http://host/a/../rfp.cfg"));
    assertFalse(check("tftp", "http://host/a:b"));
    assertFalse(check("tftp", "http://user@host/rfp.cfg"));
    assertFalse(check("tftp", "http:///boot.cfg"));
    assertEquals(" wrong", ConfigurationFunctions.getParamErrorString());
    // A path must end in a file name with an extension, with no empty part.
    assertTrue(check("boot_file", "/boot/rfp.bin"));
    assertFalse(check("boot_file", "boot/"));
    assertFalse(check("boot_file", "boot//rfp.bin"));
    assertFalse(check("boot_file", "boot/rfp."));
  }

  @Test
  void macAddresses() {
    // Either separator in either case, but not mixed; hex only, six groups.
    assertTrue(testMacAddress("00-1a-2b-3c-4d-5e"));
    assertTrue(testMacAddress("00:1A:2B:3C:4D:5E"));
    assertFalse(testMacAddress("00:1a-2b:3c:4d:5e"));
    assertFalse(testMacAddress("00:1a:2b:3c:4d:5g"));
    assertFalse(testMacAddress("00:1a:2b:3c:4d"));
  }
}
