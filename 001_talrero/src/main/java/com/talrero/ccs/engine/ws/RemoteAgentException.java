/*
 * Checked exception declared by RemoteAgent's update and read; RemoteAgentFactory builds one, with
 * the load failure as cause, when an agent class fails to load.
 */
package com.talrero.ccs.engine.ws;

public class RemoteAgentException extends Exception {

  private static final long serialVersionUID = 50L;

  public RemoteAgentException() {
    super();
  }

  public RemoteAgentException(String message) {
    super(message);
  }

  public RemoteAgentException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemoteAgentException(Throwable cause) {
    super(cause);
  }

}
