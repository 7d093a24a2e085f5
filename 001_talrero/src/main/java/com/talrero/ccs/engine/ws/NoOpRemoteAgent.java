/*
 * RemoteAgent that contacts nothing: update ignores its arguments, and read always returns an
 * empty byte array.
 */
package com.talrero.ccs.engine.ws;

public class NoOpRemoteAgent implements RemoteAgent
{
	protected NoOpRemoteAgent()
	{
	}

	public void update(String endpoint, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException
	{
		// no-op
	}

	public byte[] read(String endpoint, String URI, RemoteContext context) throws RemoteAgentException
	{
		// no-op
		return new byte[0];
	}
}
