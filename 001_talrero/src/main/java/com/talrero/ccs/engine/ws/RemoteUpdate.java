package com.talrero.ccs.engine.ws;

import com.talrero.sc.WmSecureString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file sent to a target server by a remote agent: its type, its URI relative to the target's
 * configuration folder, its bytes and the passwords that go with it, by handle.
 */
public class RemoteUpdate {

  /**
   * The kind of change the target applies to the file at the URI.
   */
  public static enum Type {
    CREATE, UPDATE, DELETE
  };

  private Type type;
  private String URI;
  private byte[] bytes;
  /**
   * Insertion order of handles is kept. Adding a handle twice replaces its earlier password.
   */
  private Map<String, WmSecureString> passwordEntries = new LinkedHashMap<String, WmSecureString>();

  public RemoteUpdate() {
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getURI() {
    return URI;
  }

  public void setURI(String URI) {
    this.URI = URI;
  }

  /**
   * Returns the stored array itself, not a copy, so a caller's changes reach this update.
   */
  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  public void addPasswordEntry(String handle, WmSecureString password) {
    passwordEntries.put(handle, password);
  }

  /**
   * Never null: an update without passwords gives an empty map.
   */
  public Map<String, WmSecureString> getPasswordEntries() {
    return passwordEntries;
  }

}
