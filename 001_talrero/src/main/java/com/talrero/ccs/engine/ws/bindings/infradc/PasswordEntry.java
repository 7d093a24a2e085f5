package com.talrero.ccs.engine.ws.bindings.infradc;

import java.io.Serializable;

/**
 * Serializable handle and value pair with no serialVersionUID declared.
 */
public class PasswordEntry implements Serializable {

  private String handle;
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
