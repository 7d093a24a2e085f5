/*
 * Sends configuration updates to a service named by the endpoint itself, and triggers reads on it,
 * using the client Context API. update builds one IData record per RemoteUpdate with URI, Type,
 * Bytes and a PasswordEntry list of Handle/Value records, all wrapped under the key RemoteUpdate.
 * It then connects to the endpoint's host and port, invokes the service taken from the endpoint's
 * last path segment and disconnects. read connects the same way and calls a service named read in
 * the folder taken from the endpoint. Credentials are used only in SIMPLE mode, where the password
 * stays sealed until connect.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.optimize.util.SealedObjectUtility;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.client.Context;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.SealedObject;

public class IntegrationServerRemoteAgent implements RemoteAgent
{
	protected IntegrationServerRemoteAgent()
	{
	}

	public void update(String endpoint, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException
	{
		String user = null;
		SealedObject password = null;
		URI uri;
		
		try
		{
			// A malformed endpoint fails here, before any payload is built.
			uri = new URI(endpoint);
		}
		catch(Throwable t)
		{
			throw new RemoteAgentException(t);
		}
		
		IData data = IDataFactory.create();
		IData[] configurations = new IData[updates.length];
		
		for (int i = 0; i < updates.length; i++)
		{
			configurations[i] = IDataFactory.create();
			IDataCursor cursor = configurations[i].getCursor();
				
			cursor.insertAfter("URI", updates[i].getURI());
			cursor.insertAfter("Type", updates[i].getType().toString());
			cursor.insertAfter("Bytes", updates[i].getBytes());
			
			Map<String, WmSecureString> entries = updates[i].getPasswordEntries();
			// An empty password map still yields a PasswordEntry key holding an empty array.
			Set<String> keys = entries.keySet();

			IData[] secrets = new IData[keys.size()];
			Iterator<String> iterator = keys.iterator();
			
			int j = 0;
			while (iterator.hasNext())
			{
				secrets[j] = IDataFactory.create();
				IDataCursor pCursor = secrets[j].getCursor();
				
				String key = iterator.next();
				pCursor.insertAfter("Handle", key);
				// Each value is fetched by its own key, so every handle stays paired with its
				// secret; order follows the key set's iteration.
				pCursor.insertAfter("Value", entries.get(key).toString());
				pCursor.destroy();
				j++;
			}
			
			cursor.insertAfter("PasswordEntry", secrets);
			cursor.destroy();
		}
		
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("RemoteUpdate", configurations);
		cursor.destroy();
		
		// A null context is treated as NONE, so connect receives a null user.
		switch(context == null ? RemoteContext.AuthenticationMode.NONE : context.getAuthenticationMode())
		{
			case SIMPLE:
			{
				user = context.getUser();
				password = SealedObjectUtility.seal(context.getPassword().toString());
				break;
			}
		}
		
		Context sc = new Context();
		try
		{
			// An endpoint without a scheme makes getScheme return null, and the resulting
			// exception is wrapped as a RemoteAgentException.
			if (uri.getScheme().equals("https")) { sc.setSecure(true); } 
				
			/* 
			 * the service folder lies between the last slash and the last dot of the
			 * endpoint, the service name follows the last dot
			 */
			String className = endpoint.substring(endpoint.lastIndexOf('/') + 1, endpoint.lastIndexOf('.'));
			// For an endpoint ending in /pkg.svc.update the folder is pkg.svc and the method is
			// update; an endpoint whose last dot lies before its last slash makes substring throw,
			// and that is wrapped below.
			String methodName = endpoint.substring(endpoint.lastIndexOf('.') + 1);
			
			// Only host and port reach connect; without an explicit port the URI reports -1.
			sc.connect(uri.getHost() + ":" + uri.getPort(), user, SealedObjectUtility.unsealString(password));
			sc.invoke(className, methodName, data);
			sc.disconnect();
		}
		catch(Throwable t)
		{
			throw new RemoteAgentException(t);
		}
	}

	public byte[] read(String endpoint, String resource, RemoteContext context) throws RemoteAgentException
	{
		String user = null;
		SealedObject password = null;
		URI uri;
		
		try
		{
			uri = new URI(endpoint);
		}
		catch(Throwable t)
		{
			throw new RemoteAgentException(t);
		}

		// A null context is handled as NONE here too, so no user is passed to connect.
		switch(context == null ? RemoteContext.AuthenticationMode.NONE : context.getAuthenticationMode())
		{
			case SIMPLE:
			{
				user = context.getUser();
				password = SealedObjectUtility.seal(context.getPassword().toString());
				break;
			}
		}

		Context sc = new Context();
		try
		{
			if (uri.getScheme().equals("https")) { sc.setSecure(true); } 
			
			/* 
			 * the service folder lies between the last slash and the last dot of the endpoint
			 */
			String className = endpoint.substring(endpoint.lastIndexOf('/') + 1, endpoint.lastIndexOf('.'));
			
			sc.connect(uri.getHost() + ":" + uri.getPort(), user, SealedObjectUtility.unsealString(password));
			sc.invoke(className, "read", (Values) null);
			sc.disconnect();
		}
		catch(Throwable t)
		{
			throw new RemoteAgentException(t);
		}
		
		return new byte[0];
	}
}
