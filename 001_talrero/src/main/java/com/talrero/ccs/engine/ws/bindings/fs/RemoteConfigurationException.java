package com.talrero.ccs.engine.ws.bindings.fs;

import java.io.Serializable;

/**
 * Carries no message or cause; it only signals that the remote operation failed.
 */
public class RemoteConfigurationException extends Exception implements Serializable {

  /**
   * UID
   */
  private static final long serialVersionUID = 50L;

}
