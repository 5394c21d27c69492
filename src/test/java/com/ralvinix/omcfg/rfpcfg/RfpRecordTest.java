/*
 * Unit tests for RfpRecord that all start from one committed fixture record with id 7, a MAC, an
 * IP and one extra parameter. They check how setField converts values, how change flags track
 * edits until commitChanges, what a clone owns and what it shares, what clear keeps, and that bad
 * indexes or null values are ignored.
 */
package com.ralvinix.omcfg.rfpcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvinix.omcfg.rfpcfg.RfpRecord.LocalConfigEnum;
import org.junit.jupiter.api.Test;

class RfpRecordTest {

  /**
   * The MAC is written with dashes and upper case to test its conversion, and the final commit
   * makes every test start with no field marked changed.
   */
  private static RfpRecord record() {
    RfpRecord rfp = new RfpRecord(7);
    rfp.setField(RfpRecord.IDX_ETH_ADDR, "00-1A-2B-3C-4D-5E");
    rfp.setField(RfpRecord.IDX_IP_ADDR, "192.0.2.1");
    rfp.addExtraParameter("Location", "Hall");
    rfp.commitChanges();
    return rfp;
  }

  @Test
  void setFieldTranslatesMacAndLocalConfig() {
    RfpRecord rfp = record();
    // Dashes become colons and the hex digits become lower case.
    assertEquals("00:1a:2b:3c:4d:5e", rfp.getField(RfpRecord.IDX_ETH_ADDR));
    rfp.setField(RfpRecord.IDX_LOCAL_CONFIG, "1");
    assertEquals(LocalConfigEnum.CONFIG_YES, rfp.getField(RfpRecord.IDX_LOCAL_CONFIG));
    rfp.setField(RfpRecord.IDX_LOCAL_CONFIG, "0");
    assertEquals(LocalConfigEnum.CONFIG_NO, rfp.getField(RfpRecord.IDX_LOCAL_CONFIG));
    // The event manager field takes a Boolean as well, and true maps to CONFIG_YES.
    rfp.setField(RfpRecord.IDX_EVENT_MGR_START, true);
    assertEquals(LocalConfigEnum.CONFIG_YES, rfp.getField(RfpRecord.IDX_EVENT_MGR_START));
    // Here the string "x" is neither "1" nor "0", so it maps to UNKNOWN.
    rfp.setField(RfpRecord.IDX_EVENT_MGR_START, "x");
    assertEquals(LocalConfigEnum.UNKNOWN, rfp.getField(RfpRecord.IDX_EVENT_MGR_START));
  }

  @Test
  void changeMarksUntilCommit() {
    RfpRecord rfp = record();
    assertFalse(rfp.getRecordChanged());
    // Writing the value the field already holds leaves the record unchanged.
    rfp.setField(RfpRecord.IDX_IP_ADDR, "192.0.2.1");
    assertFalse(rfp.getRecordChanged());
    rfp.setField(RfpRecord.IDX_IP_ADDR, "192.0.2.2");
    assertTrue(rfp.getFieldChanged(RfpRecord.IDX_IP_ADDR));
    assertTrue(rfp.getRecordChanged());
    rfp.commitChanges();
    assertFalse(rfp.getRecordChanged());
  }

  @Test
  void cloneOwnsFieldsAndSharesParameters() {
    RfpRecord rfp = record();
    RfpRecord copy = (RfpRecord) rfp.clone();
    copy.setField(RfpRecord.IDX_IP_ADDR, "192.0.2.9");
    assertEquals("192.0.2.1", rfp.getField(RfpRecord.IDX_IP_ADDR));
    assertEquals(7, copy.getField(RfpRecord.IDX_RFP_ID));
    // The copy has its own field values but refers to the very same ParameterDb object.
    assertSame(rfp.paramDb, copy.paramDb);
  }

  @Test
  void clearKeepsIdAndMac() {
    RfpRecord rfp = record();
    rfp.setField(RfpRecord.IDX_LOCAL_CONFIG, "1");
    rfp.clear();
    assertEquals(7, rfp.getField(RfpRecord.IDX_RFP_ID));
    assertEquals("00:1a:2b:3c:4d:5e", rfp.getField(RfpRecord.IDX_ETH_ADDR));
    assertNull(rfp.getField(RfpRecord.IDX_IP_ADDR));
    assertEquals(LocalConfigEnum.UNKNOWN, rfp.getField(RfpRecord.IDX_LOCAL_CONFIG));
    assertEquals(RfpRecord.ConfigChangedEnum.UNCHANGED, rfp.getField(RfpRecord.IDX_CHANGED));
    // Every parameter value must be null after clear, including the "Location" added by the
    // fixture.
    for (int i = 0; i < ParameterDb.paramCount; i++) {
      assertNull(rfp.paramDb.paramValues[i]);
    }
  }

  @Test
  void badIndexOrNullLeavesRecord() {
    RfpRecord rfp = record();
    // numberOfFields and -1 both lie outside the field range, and like the null value they must
    // neither alter a field nor set a change flag.
    rfp.setField(RfpRecord.numberOfFields, "x");
    rfp.setField(-1, "x");
    rfp.setField(RfpRecord.IDX_IP_ADDR, null);
    assertNull(rfp.getField(RfpRecord.numberOfFields));
    assertEquals("192.0.2.1", rfp.getField(RfpRecord.IDX_IP_ADDR));
    assertFalse(rfp.getRecordChanged());
  }
}
