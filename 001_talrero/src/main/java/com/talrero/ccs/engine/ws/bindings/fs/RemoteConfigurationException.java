package com.talrero.ccs.engine.ws.bindings.fs;

import java.io.Serializable;

/**
 * Signals that the remote operation failed, with an optional message.
 */
public class RemoteConfigurationException extends Exception implements Serializable {

  /**
   * UID
   */
  private static final long serialVersionUID = 50L;

  public RemoteConfigurationException() {
    super();
  }

  public RemoteConfigurationException(String message) {
    super(message);
  }

}
