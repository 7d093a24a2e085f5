package com.talrero.mws.engine;

import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Maintains name to endpoint associations of services.
 */
public class ServiceLocator {
	// file separator character (platform dependent)
	private char FS = File.separatorChar;

	// locator instance variable
	private static ServiceLocator instance;

	// service registry
	private Properties properties = new Properties();

	// registry file
	private String base = System.getProperty("server.home");
	/**
	 * With no server.home set, the registry path is relative to the working directory, e.g.
	 * ./config/engine/ServiceRegistry.xml.
	 */
	private String registry = (base == null ? "." : base) + FS + "config"
			+ FS + "engine" + FS + "ServiceRegistry.xml";

	/*
	 * Reads the values of the registry property file into an internal
	 * Properties object.
	 */
	private ServiceLocator() {
		File file = new File(registry);
		try {
			// check to see that the registry file exists
			if (!file.exists()) {
				// A missing file leaves the registry empty; it is created by the first register
				// call.
				return;
			}
			FileInputStream fis = new FileInputStream(file);
			properties.loadFromXML(fis);
			fis.close();
		} catch (IOException e) {
			// Load failures surface unchecked, so instance() fails and leaves the singleton unset,
			// letting a later call retry.
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * Gets the singleton object for this class.
	 * 
	 * @return the ServiceLocator singleton
	 */
	public synchronized static ServiceLocator instance() {
		// Creation happens once under the class lock; later calls reuse the same registry
		// contents.
		if (instance != null) {
			return instance;
		}
		instance = new ServiceLocator();
		return instance;
	}

	/**
	 * Returns the endpoint associated with the given service.
	 * 
	 * @param service
	 *            the service name
	 * @return the endpoint for the service
	 */
	public synchronized String locate(String service) throws Exception {
		// Returns null for an unregistered name.
		return properties.getProperty(service);
	}

	/**
	 * Returns the MWS report service endpoint URL.
	 * 
	 * @return the endpoint for the IMwsReportService
	 */
	public synchronized String locateMwsReportServiceUrl() {
		try {
			// An unregistered service yields the string "null.wsdl" rather than an error.
			return instance().locate("IMwsReportService") + ".wsdl";
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * Manages this service's endpoint association.
	 * 
	 * @param service
	 *            the service name
	 * @param endpoint
	 *            the service's endpoint
	 */
	public synchronized void register(String service, String endpoint)
			throws Exception {
		// The in-memory entry is updated before the write, so it stays visible even if writing
		// fails.
		properties.put(service, endpoint);
		File file = new File(registry);
		// Opening the stream truncates the file, and the whole registry is rewritten on every
		// registration.
		FileOutputStream fos = new FileOutputStream(file);
		serialize(properties, fos);
	}

	/*
	 * Writes pairs to the properties XML file.
	 */
	private void serialize(Properties properties, FileOutputStream fos)
			throws Exception {
		String LS = System.getProperty("line.separator");
		StringBuffer contents = new StringBuffer();
		contents.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + LS);
		contents
				.append("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
						+ LS);
		contents.append("<properties>" + LS);
		contents.append("\t<comment>Updated by engine on: "
				+ new Date().toString() + "</comment>" + LS);
		// Entry order follows the Properties enumeration, not insertion order.
		Enumeration<?> names = properties.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			contents.append("\t<entry key=\"" + escape(name) + "\">"
					+ escape(properties.getProperty(name)) + "</entry>" + LS);
		}
		contents.append("</properties>" + LS);
		// Bytes are encoded as UTF-8 to match the declared encoding in the header.
		fos.write(contents.toString().getBytes("UTF-8"));
		fos.flush();
		fos.close();
	}

	/*
	 * Escapes XML markup characters so the file can be read back.
	 */
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first, or the entities added afterwards would be escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception {
		ServiceLocator locator = ServiceLocator.instance();
		// This call rewrites the registry file as a side effect.
		locator.register("IConfigAgent", "http://services.example/glue/x.wsdl");
		System.out.println(locator.locate("IConfigAgent"));
	}

}
