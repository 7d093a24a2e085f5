package com.talrero.ccs.engine.ws.bindings.fs;

/**
 * File system agent that write to or reads from a remote repository.
 *
 */
public interface IRemoteConfiguration  {

  /**
   * Invokes the update method on the remote agent.
   * 
   * @param item
   * @throws RemoteConfigurationException
   */
  public void update(ConfigurationUpdate[] item) throws RemoteConfigurationException;

  /**
   * Reads a configuration item from a remote location.
   * @param URI
   * @return
   * @throws RemoteConfigurationException
   */
  public byte[] read(String URI) throws RemoteConfigurationException;
  
}
