/*
 * Converts a Journal logging configuration to Log4j2. One method rewrites the configuration
 * element's metadata. The data overloads hand the data document and a default data stream to
 * GeneralLogMigrator and return the bytes it produces.
 */
package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.migrators.logging.GeneralLogMigrator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoggingMigrator {
	
	private static String ID			= "id";
	private static String TYPE			= "type";
	private static String NAME			= "name";
	private static String VERSION		= "version";
	private static String URI			= "uri";
	private static String URI_PREFIX	= "http://talrero.com/configuration/Log4j2Logging/Log4j2Logging";
	
	public static void migrateMetadataFromJournalToLog4j2(Element ccsConfigurationElement, Element ccsConfigurationElementDescription) {
		
		// With id 7, the name becomes "Log4j2 Logging (ID:7)" and the uri is URI_PREFIX followed
		// by "(ID:7)".
		String id = ccsConfigurationElement.getAttribute(ID);
		ccsConfigurationElement.setAttribute(TYPE, "Log4j2 Logging");
		ccsConfigurationElement.setAttribute(NAME, "Log4j2 Logging " + addIDsuffix(id));
		ccsConfigurationElement.setAttribute(URI, URI_PREFIX + addIDsuffix(id));
		ccsConfigurationElement.setAttribute(VERSION, MigratorsUtil.VERSION_10500);
		// Assumes the description element's first child is the node that holds its text.
		ccsConfigurationElementDescription.getFirstChild().setNodeValue("Log4j2 Logging");
	}

	public static byte[] migrateDataFromJournalToLog4j(Document dataDocument, Map<String, ByteArrayInputStream> actualCCSConfigurationDefaultDataByType) throws IOException {
		return migrateDataFromJournalToLog4j(dataDocument, actualCCSConfigurationDefaultDataByType, null);
	}

	public static byte[] migrateDataFromJournalToLog4j(Document dataDocument, Map<String, ByteArrayInputStream> actualCCSConfigurationDefaultDataByType, Logger logger) throws IOException {
		// The default data is looked up under the "Log4j2 Logging" type key; a missing key passes
		// null on as the input.
		ByteArrayInputStream input = actualCCSConfigurationDefaultDataByType.get("Log4j2 Logging");
		return migrateDataFromJournalToLog4j(dataDocument, input, logger);
	}
	
	public static byte[] migrateDataFromJournalToLog4j(Document dataDocument, ByteArrayInputStream input, Logger logger) throws IOException {
		// A new migrator is built on each call with the given logger, which may be null.
		GeneralLogMigrator l4jMigrator = new GeneralLogMigrator(logger);
		return l4jMigrator.executeMigration(input, dataDocument);
	}
	
	private static String addIDsuffix(String id) {
		return "(ID:" + id + ")";
	}

}
