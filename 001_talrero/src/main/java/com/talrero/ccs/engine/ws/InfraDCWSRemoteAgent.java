/*
 * Sends configuration updates to a remote InfraDCRemoteConfiguration web service, and reads
 * configuration from it. update converts RemoteUpdate objects into the infradc ConfigurationUpdate
 * bindings and prepares a ProxyContext with a map path under the server home, plus basic
 * authentication in SIMPLE mode. It then binds the interface to the endpoint with the Glue
 * registry and sends the whole array in one call. read binds without a map path and returns the
 * bytes the remote read yields for the given URI.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.ccs.engine.ws.bindings.infradc.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.infradc.InfraDCRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.infradc.PasswordEntry;
import com.talrero.ccs.engine.ws.bindings.infradc.updateType;
import com.talrero.sc.WmSecureString;

import electric.glue.context.ProxyContext;
import electric.registry.Registry;

import java.util.Map;
import java.util.Set;

public class InfraDCWSRemoteAgent implements RemoteAgent
{
	protected InfraDCWSRemoteAgent()
	{
	}

	public void update(String endpoint, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException
	{
		InfraDCRemoteConfiguration rc;
		// Conversion happens before the try block, so its failures are not wrapped in a
		// RemoteAgentException.
		ConfigurationUpdate[] configurations = convert(updates);

		try
		{
			String base = System.getProperty("server.home");
			// Falls back to the working directory when server.home is unset, giving
			// ./data/engine/maps.
			if (base == null) { base = "."; }

			String maps = base + "/data/engine/maps"; 
			
			ProxyContext pc = new ProxyContext();
			pc.setMapPath(maps);
			
			
			// A null context is handled as NONE, which adds no credentials to the proxy.
			switch (context == null ? RemoteContext.AuthenticationMode.NONE : context.getAuthenticationMode())
			{
				case SIMPLE:
				{
					pc.setBasicAuthMethod();
					pc.setAuthUser(context.getUser());
					pc.setAuthPassword(context.getPassword().toString());
					break;
				}
			}
			
			rc = (InfraDCRemoteConfiguration) Registry.bind(endpoint, InfraDCRemoteConfiguration.class, pc);
			rc.update(configurations);
		}
		catch(Exception e)
		{
			// The original exception is kept as the cause of the RemoteAgentException.
			throw new RemoteAgentException(e);
		}
	}

	public byte[] read(String endpoint, String URI, RemoteContext context) throws RemoteAgentException
	{
		InfraDCRemoteConfiguration rc;
		try
		{
			ProxyContext pc = new ProxyContext();
			
			// The read path sets no map path and only adds basic authentication in SIMPLE mode.
			switch (context == null ? RemoteContext.AuthenticationMode.NONE : context.getAuthenticationMode())
			{
				case SIMPLE:
				{
					pc.setBasicAuthMethod();
					pc.setAuthUser(context.getUser());
					pc.setAuthPassword(context.getPassword().toString());
					break;
				}
			}
			
			rc = (InfraDCRemoteConfiguration) Registry.bind(endpoint, InfraDCRemoteConfiguration.class, pc);
			return rc.read(URI);
		}
		catch(Exception e)
		{
			throw new RemoteAgentException(e);
		}
	}

	/**
	 * Returns one binding per update at the same index. The type is built from its toString form
	 * through the updateType constructor. Passwords become PasswordEntry objects holding the map
	 * key and the secure string's text, in map iteration order.
	 */
	private ConfigurationUpdate[] convert(RemoteUpdate[] source)
	{
		ConfigurationUpdate[] target = new ConfigurationUpdate[source.length];
		
		for (int i = 0; i < target.length; i++)
		{
			target[i] = new ConfigurationUpdate();
			target[i].setURI(source[i].getURI());
			target[i].setBytes(source[i].getBytes());
			target[i].setType(new updateType(source[i].getType().toString()));
			
			int index = 0;
			Map<String, WmSecureString> map = source[i].getPasswordEntries();
			PasswordEntry[] entries = new PasswordEntry[map.size()];
			
			Set<Map.Entry<String, WmSecureString>> set = map.entrySet();
			for (Map.Entry<String, WmSecureString> entry : set)
			{
				entries[index] = new PasswordEntry();
				entries[index].setHandle(entry.getKey());
				entries[index++].setValue(entry.getValue().toString());
			}
			
			target[i].setPasswords(entries);
		}
		
		return target;
	}
}
