package com.talrero.ccs.engine.ws;

/**
 * Implementations are created reflectively by RemoteAgentFactory, so each needs a public
 * no-argument constructor.
 */
public interface RemoteAgent {

  /**
   * Invokes the update method on the remote agent. The context can be null and should
   * be used for authentication and other purpose.
   *
   * @param uri
   * @param updates
   * @param context
   * @throws RemoteAgentException
   */
  public void update(String uri, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException;

  /**
   * Reads a configuration item from a remote location.
   * @param uri
   * @param resource
   * @param context
   * @return
   * @throws RemoteAgentException
   */
  public byte[] read(String uri, String resource, RemoteContext context) throws RemoteAgentException;

}
