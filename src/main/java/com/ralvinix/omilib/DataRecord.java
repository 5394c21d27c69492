package com.ralvinix.omilib;

import java.util.Objects;

/**
 * A record of numbered fields. Each field value is kept in a DataElem that marks whether it
 * changed since the last commit.
 */
public abstract class DataRecord {

  /**
   * Method getFieldNameArray
   * @return the names of the fields, by index
   */
  public abstract String[] getFieldNameArray();

  /**
   * Method getField
   * @return value of the field at idx
   */
  public abstract Object getField(int idx);

  /**
   * Method getFieldChanged
   * @return changed flag of the field at idx
   */
  public abstract boolean getFieldChanged(int idx);

  /**
   * Method setField
   */
  public abstract void setField(int idx, Object value);

  /**
   * Method clone
   * @return a copy of this record
   */
  @Override
  public abstract DataRecord clone();

  /**
   * One field value with its changed mark.
   */
  public static class DataElem {

    /**
     * Class of the first value stored; later values are not checked against it
     */
    private final Class<?> valueClass;

    /**
     * Attribute value
     */
    private Object value;

    /**
     * Attribute changed
     */
    private boolean changed;

    /**
     * Constructor
     */
    public DataElem(Class<?> valueClass) {
      this.valueClass = valueClass;
    }

    /**
     * Method getValue
     */
    public Object getValue() {
      return value;
    }

    /**
     * Method getChanged
     * @return true when the value changed since the last commitChange
     */
    public boolean getChanged() {
      return changed;
    }

    /**
     * Method changeValue
     * Keeps the new value and marks the element changed when it differs from the value held.
     */
    public void changeValue(Object newValue) {
      if (!Objects.equals(value, newValue)) {
        changed = true;
      }
      value = newValue;
    }

    /**
     * Method commitChange
     * Clears the changed mark.
     */
    public void commitChange() {
      changed = false;
    }

    /**
     * Method clone
     * @return a copy of this element, value and mark included
     */
    @Override
    public DataElem clone() {
      DataElem copy = new DataElem(valueClass);
      copy.value = value;
      copy.changed = changed;
      return copy;
    }
  }
}
