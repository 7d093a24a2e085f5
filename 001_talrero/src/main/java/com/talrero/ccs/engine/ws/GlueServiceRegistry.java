/*
 * Starts an embedded HTTP server for published services and records where each service can be
 * reached. The constructor reads protocol, port range, path, registry root and document base from
 * GlueServiceRegistryProperties, then picks a bind address and sets client authentication on the
 * ssl socket factory. It then tries each port in the range until HTTP.startup succeeds, leaving
 * that URL in path. register publishes an object under its class's simple name and gives the
 * ServiceLocator path plus that name, so it depends on the constructor having completed.
 */
package com.talrero.ccs.engine.ws;

import com.talrero.ccs.engine.conf.GlueServiceRegistryProperties;
import com.talrero.mws.engine.ServiceLocator;
import com.talrero.mws.engine.ServiceRegistry;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import electric.net.socket.SocketFactories;
import electric.net.socket.ssl.SSLSocketFactory;
import electric.registry.Registry;
import electric.server.http.HTTP;
import electric.util.Context;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class GlueServiceRegistry implements ServiceRegistry
{
	private static GlueServiceRegistryProperties properties = GlueServiceRegistryProperties.instance();
	private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.ws.ServiceRegistryResources");
	/**
	 * Base URL of the started server, set by the constructor's port loop and used by register to
	 * build each service address.
	 */
	private String path;

	public GlueServiceRegistry()
	{
		String base = System.getProperty("server.home", ".");

		String protocol = properties.getProperty("service.protocol");
		String range =  properties.getProperty("service.port.range");
		String servicePath = properties.getProperty("service.path");
		String registryRoot = properties.getProperty("service.registry.root");
		String docBase = properties.getProperty("service.doc.base");
		File directory = new File(base + docBase); 
		// The document base is appended to the server home with no separator, so home /srv and doc
		// base /docs give /srv/docs; the directory is created when absent.
		if (!directory.exists()) { directory.mkdirs(); }
		
		InetAddress address;
		
		try 
		{
			String bindAddress = properties.getProperty("service.address", null);
			// A non-empty service.address is resolved and also sets a system property that affects
			// the whole JVM; otherwise the local host's address is used.
			if (bindAddress != null && bindAddress.length() > 0)
			{
				LoggingUtil.log(getClass(), Level.DEBUG, "setting watt.wm.glue.ignoreLocalHostCheckOnBinding to true");
				System.setProperty("watt.wm.glue.ignoreLocalHostCheckOnBinding", "true");

				address = InetAddress.getByName(bindAddress);
			}
			else
			{
				address = InetAddress.getLocalHost();
			}
		} 
		catch (Exception e) 
		{
			throw new RuntimeExceptionAdapter(e);
		}

		try
		{
			SSLSocketFactory socketFactory = (SSLSocketFactory) SocketFactories.getFactory("ssl");
			socketFactory.setServerSocketNeedsClientAuth(3);
		}
		catch(Exception e)
		{
			throw new RuntimeExceptionAdapter(e);
		}
		
		Context context = new Context();
		context.setProperty("registryRoot", registryRoot);
		context.setProperty("docBase", base + docBase);
		String host = ((address != null)? address.getHostAddress() : "localhost");
		long min;
		long max;
		
		try 
		{
			// The range has the form min-max, split at the first dash, so "8080-8090" gives 8080
			// and 8090; a missing dash or a non-numeric part aborts construction.
			min = Long.parseLong(range.substring(0, range.indexOf('-')));
			max = Long.parseLong(range.substring(range.indexOf('-') + 1));
		} 
		catch (Exception e) 
		{
			throw new RuntimeExceptionAdapter(e);
		}

		
		// try each port of the range until the server starts
		for (int i = 0; i < max - min + 1; i++)
		{
			// With range 8080-8082 the loop tries 8080, 8081 and 8082 and stops at the first
			// successful startup, leaving path holding that URL.
			long port = min + i;
			path =  protocol + "://" + host + ":" + port + servicePath;

			try
			{
				HTTP.startup(path, context);
				break;
			}
			catch (Exception e)
			{
				// Failures on earlier ports are dropped so the next port is tried; only a failure
				// on the last port is rethrown.
				if (port >= max)
				{
					throw new RuntimeExceptionAdapter(e);
				}
			}
		}
	}

	/**
	 * Any Throwable, errors included, is reported with the REGISTRY-E0002 message filled with the
	 * class name and wrapped as an unchecked exception.
	 */
	public void register(Class clazz, Object object)
	{
		try
		{
			String name = clazz.getSimpleName(); 

			LoggingUtil.log(getClass(), Level.DEBUG, "registering " + clazz.getName() + " as " + name);
			Registry.publish(name, object, clazz);
			ServiceLocator locator = ServiceLocator.instance();
			// The locator address is the server URL plus the simple name, so class Foo maps to
			// path/Foo; two classes with the same simple name map to the same address.
			locator.register(name, path + "/" + name);
		}
		catch (Throwable t)
		{
			String format = resource.getString("REGISTRY-E0002");
			String message = MessageFormat.format(format, clazz.getName());
			throw new RuntimeExceptionAdapter(new ServiceRegistryException(message, t));
		}
	}
}
