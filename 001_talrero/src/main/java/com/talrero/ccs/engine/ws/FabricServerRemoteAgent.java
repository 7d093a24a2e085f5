/*
 * Pushes configuration updates to a remote endpoint, and reads configuration back from it, through
 * a web service proxy bound with the Glue registry. update first converts each RemoteUpdate into a
 * generated ConfigurationUpdate binding. It then builds a ProxyContext whose map path lies under
 * the server home, adds basic authentication when the context asks for SIMPLE mode, binds the
 * IRemoteConfiguration interface to the endpoint and calls it. read follows the same binding steps
 * without a map path and returns the bytes the remote side sends back.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.ccs.engine.ws.bindings.fs.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.PasswordEntry;
import com.talrero.ccs.engine.ws.bindings.fs.updateType;
import com.talrero.sc.WmSecureString;

import electric.glue.context.ProxyContext;
import electric.registry.Registry;

import java.util.Map;
import java.util.Set;

public class FabricServerRemoteAgent implements RemoteAgent
{
	protected FabricServerRemoteAgent()
	{
	}

	public void update(String endpoint, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException
	{
		IRemoteConfiguration rc;
		// Conversion runs before the try block, so a null updates array or a null password map
		// escapes as an unchecked exception instead of a RemoteAgentException.
		ConfigurationUpdate[] configurations = convert(updates);

		try
		{
			String base = System.getProperty("server.home");
			// Without the server.home system property the maps directory resolves against the
			// working directory, giving ./data/engine/maps.
			if (base == null) { base = "."; }

			String maps = base + "/data/engine/maps"; 
			
			ProxyContext pc = new ProxyContext();
			pc.setMapPath(maps);
			
			
			// A null context is treated as NONE, and any mode other than SIMPLE leaves the proxy
			// without credentials.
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
			
			rc = (IRemoteConfiguration) Registry.bind(endpoint, IRemoteConfiguration.class, pc);
			rc.update(configurations);
		}
		catch(Exception e)
		{
			// Failures from binding through the remote call are wrapped with the original
			// exception kept as the cause.
			throw new RemoteAgentException(e);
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
					pc.setBasicAuthMethod();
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
			throw new RemoteAgentException(e);
		}
	}

	/**
	 * Builds a parallel array of bindings. URI and bytes are passed straight across, and the type
	 * goes through String.valueOf into updateType.fromString. Each password map entry becomes a
	 * PasswordEntry with the key as handle and the secure string's text as value, and an empty map
	 * yields an empty array.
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
				// index advances only after the value is set, so handle and value land on the same
				// entry; entry order follows the map's iteration order.
				entries[index++].setValue(entry.getValue().toString());
			}
			
			target[i].setPasswords(entries);
		}
		
		return target;
	}
}
