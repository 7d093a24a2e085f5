/*
 * Carries the user, password and authentication mode that a RemoteAgent call may use, keeping the
 * password sealed while stored and unsealing it into a fresh WmSecureString on each read.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.optimize.util.SealedObjectUtility;
import com.talrero.sc.WmSecureString;

import javax.crypto.SealedObject;

public class RemoteContext {
  
  public static enum AuthenticationMode {
    NONE, SIMPLE
  };
  
  private String user;
  private SealedObject password;
  /**
   * Defaults to NONE, so a new context asks for no authentication until a mode is set.
   */
  private AuthenticationMode mode = AuthenticationMode.NONE;
  
  public RemoteContext() {
    
  }
  
  public void setAuthenticationMode(AuthenticationMode mode) {
    this.mode = mode;
  }
  
  public AuthenticationMode getAuthenticationMode() {
    return mode;
  }

  public WmSecureString getPassword() {
    return new WmSecureString(SealedObjectUtility.unsealString(password));
  }

  /**
   * Seals the string form of the secure string; a null argument throws NullPointerException.
   */
  public void setPassword(WmSecureString password) {
    this.password = SealedObjectUtility.seal(password.toString());
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }
  
}
