/*
 * Converts one configuration entry from the Journal (log4j 1) logging type to the log4j2 logging
 * type. The metadata step rewrites attributes on the given DOM elements in place. The data step
 * hands the default log4j2 data for that type, together with the source document, to a
 * GeneralLogMigrator and returns the bytes it produces.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.definition.ConfigurationTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoggingMigration {
    
    private static String ID = "id";
    private static String TYPE = "type";
    private static String NAME = "name";
    private static String VERSION = "version";
    private static String URI = "uri";
    private static String URI_PREFIX = "http://configuration.example/configuration/Log4j2Logging/Log4j2Logging";
    private static String VERSION_105 = "10.5.0.0";
    
    /**
     * Keeps the existing id but rewrites the type, name, uri and version. The name and uri get an
     * "(ID:<id>)" suffix; for example, id "7" gives the type name followed by " (ID:7)". The
     * description element needs a first child, whose value is set to the type name.
     */
    public static void migrateMetadataFromJournalToLog4j2(Element ccsConfigurationElement,
    		Element ccsConfigurationElementDescription) {
    	String id = ccsConfigurationElement.getAttribute(ID);
    	ccsConfigurationElement.setAttribute(TYPE, ConfigurationTypes.LOG4J2_LOGGING.toString());
    	ccsConfigurationElement.setAttribute(NAME, ConfigurationTypes.LOG4J2_LOGGING.toString() + " " + addIDsuffix(id));
    	ccsConfigurationElement.setAttribute(URI, URI_PREFIX + addIDsuffix(id));
    	ccsConfigurationElement.setAttribute(VERSION, VERSION_105);
    	ccsConfigurationElementDescription.getFirstChild().setNodeValue(ConfigurationTypes.LOG4J2_LOGGING.toString());
    }

    /**
     * The default log4j2 data is taken from the map under the log4j2 type name and serves as
     * migration input alongside the source document.
     */
    public static byte[] migrateDataFromJournalToLog4j(Document dataDocument, Map<String, ByteArrayInputStream> actualCCSConfigurationDefaultDataByType) throws IOException {
    	ByteArrayInputStream input = actualCCSConfigurationDefaultDataByType.get(ConfigurationTypes.LOG4J2_LOGGING.toString()); 
    	GeneralLogMigrator logMigrator = new GeneralLogMigrator();
    	return logMigrator.executeMigration(input, dataDocument);
    }

    private static String addIDsuffix(String id) {
    	return "(ID:" + id + ")";
    }
}
