package com.ralvinix.omcfg.rfpcfg;

import com.ralvinix.omcfg.guiutil.GuiUtilTextField;

/**
 * Each constant's name() is the keyword sent to the RFP, so renaming one changes the packet.
 * ParamSend walks the constants in this order.
 */
public enum ParamsEnum {
  /**
   * Parameter keywords with their index in the RFP data record (0: no field)
   */
  use_local_cfg                  (3),
  /**
   * Values must match the RfpRecord IDX_ constants. 0 means no field, since index 0 holds the RFP
   * id.
   */
  ip                             (4),
  subnet                         (5),
  siaddr                         (9),
  boot_file                      (10),
  ommip1                         (7),
  ommip2                         (8),
  router                         (6),
  stream                         (0),
  syslgip                        (11),
  syslgport                      (12),
  dns                            (13),
  tftp                           (14),
  ipv6                           (15),
  ipv6prefix_len                 (16),
  ipv6_gateway                   (17),
  eventmgrstart                  (18),
  version_mismatch               (0),

  cookie                         (0),
  ;
  
  /**
   * Attribute dbIdx
   */
  public int dbIdx;
  
  /**
   * Attribute textField 
   */
  public GuiUtilTextField textField = null;
  
  /**
   * Method setTextField
   * Initialize the Enum structure with the Graphic element (testfield)
   * @param field
   */
  public void setTextField(GuiUtilTextField field) {
    textField = field;
  }
  
  /**
   * Enum Constructor
   * @param index
   */
  private ParamsEnum(int index) {
    dbIdx = index;
  }
}
