package com.ralvinix.omcfg.rfpcfg;

import com.ralvinix.omilib.DataRecord;
import com.ralvinix.util.UtilSpy;

/**
 * One RFP with 19 fixed fields plus a database of extra parameters.
 */
public class RfpRecord extends DataRecord {

  /**
   * Enumerator LocalConfigEnum
   */
  public enum LocalConfigEnum {
    /**
     * Also used for the event manager field; ParamSend sends UNKNOWN as 0.
     */
    UNKNOWN,            // May happen for data base record where parameter exists but value not set
    CONFIG_YES,         // parameter = 1
    CONFIG_NO           // parameter = 0
  }

  /**
   * Enumerator ConfigChangedEnum
   */
  public enum ConfigChangedEnum {
    UNCHANGED,          // Parameter correspond to values found by last scan
    CHANGED,            // Parameter is changed but not verified
    CONFIG_SEND,        // Parameter was sent to RFP, but confirmation is missing
    CONFIG_ERROR        // Parameter was sent to RFP, RFP reported an error
  }  
  
  public final static int INVALID_RFP   = -1; // to distinguish record not found from RFPid 0  
  public final static int IDX_RFP_ID    =  0;
  public final static int IDX_CHANGED   =  1;
  public final static int IDX_ETH_ADDR  =  2;
  public final static int IDX_LOCAL_CONFIG = 3;
  public final static int IDX_IP_ADDR   =  4;
  public final static int IDX_IP_MASK   =  5;
  public final static int IDX_GATEWAY   =  6;
  public final static int IDX_OMM1_IP   =  7;
  public final static int IDX_OMM2_IP   =  8;
  public final static int IDX_TFTP_SRV  =  9;
  public final static int IDX_TFTP_FILE = 10;
  public final static int IDX_SYSLOG_SRV= 11;
  public final static int IDX_SYSLOG_PORT=12;
  public final static int IDX_DNS       =13;
  public final static int IDX_CONFIG_SRV=14;
  public final static int IDX_IPV6_ADDR =15;
  public final static int IDX_IPV6_PREFIXLEN      =16;
  public final static int IDX_IPV6_GATEWAY        =17;
  public final static int IDX_EVENT_MGR_START     =18;
  /**
   * Must equal the length of fieldNames and stay one above the highest IDX_ value.
   */
  public final static int numberOfFields = 19;
  
  /**
   * Data members
   */
  private DataElem[] members;

  /**
   * Database for extra parameters and there values
   */
  public ParameterDb paramDb;
  
  /**
   * Field names
   */
  private static String[] fieldNames = {"id", "", "MAC address", "local config", "IP address",
                           "Net mask", "Router", "OMM address", "2nd OMM address", "TFTP server", "TFTP file name",
                           "Syslog server address", "Syslog server port",
                           "DNS addresses", "Config file server", "IPv6 address", "IPv6 prefix len", "IPv6 gateway",
                           "Start Event Manager"};
  /**
   * Constructor
   */
  public RfpRecord(int id) {
    members = new DataElem[RfpRecord.numberOfFields];
    paramDb = new ParameterDb();
    setField(RfpRecord.IDX_RFP_ID, id);
    // initialize runs after the id is set and gives local config, event manager and changed state
    // their defaults.
    initialize();
  }

  /**
   * Constructor
   */
  public RfpRecord() {
    members = new DataElem[RfpRecord.numberOfFields];
    paramDb = new ParameterDb();
    initialize();
  }

  /**
   * Add extra parameter to parameter database
   */
  public void addExtraParameter(String pName, String pVal) {
    paramDb.addParameter(pName, pVal);
  }
  
  /**
   * Initialize RFP with default values
   */
  private void initialize() {
          
    setField(IDX_LOCAL_CONFIG, LocalConfigEnum.UNKNOWN);
    setField(IDX_EVENT_MGR_START, LocalConfigEnum.UNKNOWN);
    // Default: these are not changed values
    setField(IDX_CHANGED, ConfigChangedEnum.UNCHANGED);
  }

  /**
   * Method getFieldNameArray
   * @return a String[] containing all field names
   */
  @Override
  public String[] getFieldNameArray() {
    return fieldNames;
  }

  /**
   * Method getField
   * @param idx field index
   * @return value of the field at idx
   */
  @Override
  public Object getField(int idx) {
    Object result = null;
    // Returns null for an index out of range or a field never set; the range error is also logged.
    if ((idx >= 0) && (idx < numberOfFields)) {
      if (members[idx] != null) {
        result = members[idx].getValue();
      }
    } else {
      UtilSpy.spyError(UtilSpy.SpyIdEnum.OMI_DB, this, "RFP:getField: idx=" + idx + " out of range");
    }
    return result;
  }

  /**
   * Method getFieldChanged
   * @param idx field index
   * @return changed flag of fieldValue at idx
   */
  @Override
  public boolean getFieldChanged(int idx) {
    boolean result = false;
    if ((idx >= 0) && (idx < numberOfFields)) {
      if (members[idx] != null) {
        result = members[idx].getChanged();
      }
    } else {
      UtilSpy.spyError(UtilSpy.SpyIdEnum.OMI_DB, this, "RFP:getFieldChanged: idx=" + idx + " out of range");
    }
    return result;
  }
  
  /***
   * Method getRecordChanged
   * @return true if at least one field of this Record is changed
   */
  public boolean getRecordChanged() {
    boolean result = false;
    for (int idx = 0; idx < numberOfFields; idx++) {
      if (members[idx] != null) {
        if (members[idx].getChanged()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Method setField
   * @param idx field index
   * @param value new value of field must correspond to accepted classes !
   */
  @Override
  public void setField(int idx, Object value) {
    if (value != null) {
      if ((idx >= 0) && (idx < numberOfFields)) {
        // translate Enum cases for LocalConfig and Event manager starting for easy display (checkboxes)
        if (idx == IDX_LOCAL_CONFIG || idx == IDX_EVENT_MGR_START) {
          if (value.getClass() == String.class) {
            String str = (String)value;
            if (str.equals("1")) {
              value = LocalConfigEnum.CONFIG_YES;
            } else if (str.equals("0")) {
              value = LocalConfigEnum.CONFIG_NO;
            } else {
              value = LocalConfigEnum.UNKNOWN;
            }
          // translate Enum cases for checkboxes to LocalConfigEnum
          } else if (value.getClass() == Boolean.class) {
            if ((Boolean)value) {
              value = LocalConfigEnum.CONFIG_YES;
            } else {
              value = LocalConfigEnum.CONFIG_NO;
            }
          }
        } else if (idx == IDX_ETH_ADDR) {
          if (value.getClass() == String.class) {
            // MACs are stored lowercase with ':' separators, so "00-1A-2B-3C-4D-5E" becomes
            // "00:1a:2b:3c:4d:5e".
            String str = ((String)value).toLowerCase();
            value = str.replace("-", ":");
          }
        }
        // Create data elem if first value and replace value
        // No check of the value type
        if (members[idx] == null) {
          // The element takes the class of the first value it stores. Later values are not checked
          // against it.
          members[idx] = new DataElem(value.getClass());
        }
        members[idx].changeValue(value);
      } else {
        UtilSpy.spyError(UtilSpy.SpyIdEnum.OMI_DB, this, "RFP:setField: idx=" + idx + " out of range");
      }
    } else {
      // A null value never clears a field; it is only logged.
      UtilSpy.spyError(UtilSpy.SpyIdEnum.OMI_DB, this, "RFP:setField: idx=" + idx + " value==null");
    }
  }

  /**
   * Method commitChanges. 
   * Commits the changes of all fields.
   */
  public void commitChanges() {
    for (int idx = 0; idx < numberOfFields; idx++) {
      if (members[idx] != null) {
        members[idx].commitChange();
      }
    }
  }

  /**
   * Method getFieldNames.
   * @return fieldNames 
   */
  public static String[] getFieldNames() {
    return fieldNames;
  }

  /**
   * Method to clone a full RFP record
   * @return a copy of this DataRecord (the parameter database is shared)
   */
  @Override  
  public DataRecord clone() {
    // The id field must hold an Integer. If it is unset, unboxing the null throws.
    RfpRecord clonedRecord = new RfpRecord((Integer)this.getField(IDX_RFP_ID));
    for (int i = 0; i < members.length ; i++) {
      if (members[i] != null) {
        clonedRecord.members[i] = members[i].clone();
      }
    }
    // Set after the copy, replacing the new empty database built by the constructor.
    clonedRecord.paramDb = this.paramDb;
    
    return clonedRecord;
  }

  /**
   * Method clear.
   * Used to clear the content of a RFP record, except the RFP ID and the MAC address.
   */
  public void clear() {
    for (int i = 0; i < members.length ; i++) {
      if (i != IDX_RFP_ID && i != IDX_ETH_ADDR) {
        // Id and MAC are kept so the record can still be found. initialize then restores the enum
        // defaults.
        members[i] = null;
      }
    }
    initialize();

    // Clear values in config parameter array
    for (int i = 0; i < ParameterDb.paramCount; i++) {
      // Only the values are cleared. Names and deleted flags stay as they are.
      paramDb.paramValues[i] = null; // values
    }
  }
  
}
