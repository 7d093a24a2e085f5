/*
 * Sends configuration updates to a remote IRemoteConfiguration service, and reads configuration
 * from it, through a proxy bound with the Glue registry. update converts the RemoteUpdate array
 * into ConfigurationUpdate bindings, builds a ProxyContext that carries the user and password in
 * SIMPLE mode, binds to the endpoint and calls update. read binds the same way and returns the
 * remote bytes. No map path and no authentication method are set on the proxy context.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.sc.WmSecureString;
import com.talrero.ccs.engine.ws.bindings.fs.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.PasswordEntry;
import com.talrero.ccs.engine.ws.bindings.fs.updateType;

import electric.glue.context.ProxyContext;
import electric.registry.Registry;

import java.util.Map;
import java.util.Set;

public class GlueRemoteAgent implements RemoteAgent
{
	protected GlueRemoteAgent()
	{
	}

	public void update(String endpoint, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException
	{
		IRemoteConfiguration rc;
		// Runs outside the try block, so failures while converting propagate unwrapped.
		ConfigurationUpdate[] configurations = convert(updates);

		try
		{
			ProxyContext pc = new ProxyContext();

			// A null context counts as NONE and leaves the proxy without credentials.
			switch (context == null ? RemoteContext.AuthenticationMode.NONE : context.getAuthenticationMode())
			{
				case SIMPLE:
				{
					pc.setAuthUser(context.getUser());
					pc.setAuthPassword(context.getPassword().toString());
					break;
				}
			}
			
			rc = (IRemoteConfiguration) Registry.bind(endpoint, IRemoteConfiguration.class, pc);
			rc.update(configurations);
		}
		catch(Exception e)
		{
			// Only the message is carried into the RemoteAgentException, not the exception itself.
			throw new RemoteAgentException(e.getMessage());
		}
	}

	public byte[] read(String endpoint, String URI, RemoteContext context) throws RemoteAgentException
	{
		IRemoteConfiguration rc;
		try
		{
			ProxyContext pc = new ProxyContext();

			switch (context == null ? RemoteContext.AuthenticationMode.NONE : context.getAuthenticationMode())
			{
				case SIMPLE:
				{
					pc.setAuthUser(context.getUser());
					pc.setAuthPassword(context.getPassword().toString());
					break;
				}
			}
			
			rc = (IRemoteConfiguration) Registry.bind(endpoint, IRemoteConfiguration.class, pc);
			return rc.read(URI);
		}
		catch(Exception e)
		{
			throw new RemoteAgentException(e.getMessage());
		}
	}

	/**
	 * Produces one ConfigurationUpdate per input at the same index. Password entries follow the
	 * map's iteration order, with the key as handle and the secure string's text as value.
	 */
	private ConfigurationUpdate[] convert(RemoteUpdate[] source)
	{
		ConfigurationUpdate[] target = new ConfigurationUpdate[source.length];
		
		for (int i = 0; i < target.length; i++)
		{
			target[i] = new ConfigurationUpdate();
			target[i].setURI(source[i].getURI());
			target[i].setBytes(source[i].getBytes());
			target[i].setType(updateType.fromString(String.valueOf(source[i].getType())));
			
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
