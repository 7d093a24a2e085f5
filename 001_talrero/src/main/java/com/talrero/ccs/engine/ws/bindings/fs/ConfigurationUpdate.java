package com.talrero.ccs.engine.ws.bindings.fs;

import java.io.Serializable;

/**
 * Token that represents a configuration item in a remote file system. This
 * class is mainly a wrapper of the actual file system implementation class.
 * For JDBC implementations, the separator characters (/, \) should be avoided
 * on the names of the the connection, driver, pool, or any other configuration
 * item identifier in the remote repository.
 * 
 *
 */
public class ConfigurationUpdate implements Serializable {

  /**
   * UID
   */
  private static final long serialVersionUID = 50L;
  
  /**
   * Serializable field; a DELETE type may come with empty bytes, and nothing here checks it.
   */
  private updateType type;
  /**
   * Identifier of the item. Avoid '/' and '\' in JDBC item names, as the class comment says.
   */
  private String URI;
  private byte[] bytes;
  private PasswordEntry[] configEntries;
  
  /**
   * Builds a new token that represents a configuration item.
   */
  public ConfigurationUpdate() {

  }
  
  /**
   * Builds a new token that represents a configuration item.
   */
  public ConfigurationUpdate(updateType type, String URI, byte[] bytes, PasswordEntry[] entries) {
    // Stores the references as given; the byte array and the entries are not copied.
    this.type = type;
    this.URI = URI;
    this.bytes = bytes;
    this.configEntries = entries;
  }
  
  /**
   * Returns the type of update that the token represents.
   * @return
   */
  public updateType getType() {
    return type;
  }

  /**
   * Sets the type of update that the token represents.
   * @param value
   */
  public void setType(updateType value) {
    type = value;
  }
  
  /**
   * Returns the identifier for the configuration item (application,
   * connection, driver, etc).
   * @return
   */
  public String getURI() {
    return URI;
  }
  
  /**
   * Sets the identifier for the configuration item (application, 
   * connection, driver, etc).
   * @param value
   */
  public void setURI(String value) {
    URI = value;
  }

  /**
   * Returns the actual contents of the configuration item.
   * @return
   */
  public byte[] getBytes() {
    return bytes;
  }

  /**
   * Sets the actual contents of the configuration item.
   * @param value
   */
  public void setBytes(byte[] value) {
    bytes = value;
  }

  /**
   * Returns all the passwords for the configuration item. The names of the
   * handles must be unique.
   * @return
   */
  public PasswordEntry[] getPasswords() {
    // Returns the internal array itself, so changes made by callers affect this token.
    return configEntries;
  }

  /**
   * Sets all the passwords for the configuration item. The names of the
   * handles must be unique.
   * @param value
   */
  public void setPasswords(PasswordEntry[] value) {
    configEntries = value;
  }
}
