/*
 * Talks to a remote server through the client Context API. update parses the endpoint as a URI and
 * packs each RemoteUpdate into an IData record with URI, Type, Bytes and a PasswordEntry list of
 * Handle/Value records, all under the key RemoteUpdate. Only after that does it open a session,
 * invoke the remote service and disconnect. read opens a session the same way and invokes a read
 * service with no input. In SIMPLE mode the password is kept sealed until it is handed to connect.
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

/* 
 * Sends updates to wm.infrastructuredc.services.RemoteConfiguration and reads
 * through wm.infrastructuredc.config.RemoteConfiguration on the host and port
 * given by the endpoint.
 */
 
public class InfraDCRemoteAgent implements RemoteAgent
{
	public void update(String endpoint, RemoteUpdate[] updates, RemoteContext context) throws RemoteAgentException
	{
		String user = null;
		SealedObject password = null;
		URI uri;
		
		try
		{
			// A malformed endpoint fails here, before any data is built.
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
			// An empty password map still produces a PasswordEntry key holding an empty array.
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
				pCursor.insertAfter("Value", entries.get(key).toString());
				// Each cursor is destroyed once its record is filled, for the password records and
				// for the update and wrapper records that follow.
				pCursor.destroy();
				j++;
			}
			
			cursor.insertAfter("PasswordEntry", secrets);
			cursor.destroy();
		}
		
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("RemoteUpdate", configurations);
		cursor.destroy();
		
		// A null context means NONE, leaving the user null when connect is called.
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
			// Only the scheme https turns on a secure connection; an endpoint without a scheme
			// makes getScheme return null, and the resulting exception is wrapped below.
			if (uri.getScheme().equals("https")) { sc.setSecure(true); } 
			
			sc.connect(uri.getHost() + ":" + uri.getPort(), user, SealedObjectUtility.unsealString(password));
			sc.invoke("wm.infrastructuredc.services.RemoteConfiguration", "update", data);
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

			sc.connect(uri.getHost() + ":" + uri.getPort(), user, SealedObjectUtility.unsealString(password));
			sc.invoke("wm.infrastructuredc.config.RemoteConfiguration", "read", (Values) null);
			sc.disconnect();
		}
		catch(Throwable t)
		{
			throw new RemoteAgentException(t);
		}
		
		return new byte[0];
	}
}
