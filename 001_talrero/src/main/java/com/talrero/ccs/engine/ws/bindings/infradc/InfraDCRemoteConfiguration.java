/*
 * Remote contract that applies batched configuration updates, reporting success as a boolean, and
 * reads items by URI.
 */
package com.talrero.ccs.engine.ws.bindings.infradc;

public interface InfraDCRemoteConfiguration  {

  public boolean update(
    ConfigurationUpdate[] configurations  
  );

  public byte[] read(
    String URI
  );

}
