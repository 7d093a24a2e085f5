package com.talrero.ccs.engine.ws.bindings.fs;

import java.io.Serializable;

/**
 * Serializable pairing of a password handle with its value; handles should be unique within one
 * update.
 */
public class PasswordEntry implements Serializable {

  /**
   * UID
   */
  private static final long serialVersionUID = 50L;

  private String handle;
  /**
   * The value is held as a plain String and is included in serialized form.
   */
  private String value;
  
  /**
   *  Default constructor. Initializes both, handle and value to
   *  be null.
   */
  public PasswordEntry() {

  }

  /**
   * Initializes a <code>PasswordEntry</code> instance with the
   * provided handle and value to be stored.
   * 
   * @param handle
   * @param value
   */
  public PasswordEntry(String handle, String value) {
    this.handle = handle;
    this.value = value;
  }
  
  /**
   * Getter for the handle of the password entry.
   * 
   * @return
   */
  public String getHandle() {
    return handle;
  }

  /**
   * Setter for the handle of the password entry.
   * @param value
   */
  public void setHandle(String value) {
    handle = value;
  }

  /**
   * Getter for the value of the password entry.
   * 
   * @return
   */
  public String getValue() {
    return value;
  }

  /**
   * Setter for the value of the password entry.
   * @param value
   */
  public void setValue(String value) {
    this.value = value;
  }

}
