/*
 * Rewrites the entry elements of a JNDI properties data document in place and reports whether the
 * version-gated steps succeeded. The public four-argument method walks every entry once, and each
 * of three helpers acts only on its own key. It then runs the 9.6 and 10.2 steps, which touch the
 * document only when the given version is older. The 10.2 step runs after the per-entry pass, so
 * its titles value replaces the one the naming-factory helper set. Failures are logged to the
 * supplied logger, or through LoggingUtil when it is null.
 */
package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Migrate the JNDIProperties data accordingly, with extra steps if the version is lower than 9.6 or 10.2.
 * 
 *
 */
public class JNDIPropertiesMigrator {

	/**
	 * Passes a null logger, so any failure is logged through LoggingUtil instead.
	 */
	public static boolean convertJNDIProperties(InputSource defaultDataSource, Document dataDocument, String currentVersion) {
		return convertJNDIProperties(defaultDataSource, dataDocument, currentVersion, null);
	}
	
	public static boolean convertJNDIProperties(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger){
		// compareAndSet(true, result) stores a step's result only while the flag is still true, so
		// one false sticks. Both steps still run, because each result is computed before its call:
		// if the 9.6 step returns false and the 10.2 step returns true, the method returns false.
		AtomicBoolean wasMigrationSuccess = new AtomicBoolean(true);
		NodeList entries = dataDocument.getElementsByTagName("entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String key = entry.getAttribute("key");
			// Each entry is expected to hold a rendering-properties child; its property list is
			// fetched once and handed to every helper for this entry.
			Element renderingProperties = (Element) entry.getElementsByTagName("rendering-properties").item(0);
			NodeList properties = renderingProperties.getElementsByTagName("property");
			convertConnectionUriForJNDIProperties(dataDocument, renderingProperties, properties, entry, key);
			adjustHiddenValueForJNDIPropertiesEntry(dataDocument, renderingProperties, properties, key);
			convertNamingFactoryForJNDIProperties(dataDocument, renderingProperties, properties, entry, key);
			// ConnectionFactoryName also passes through the hidden adjustment above before its
			// value text is replaced.
			if (key.equals("ConnectionFactoryName")) {
				Element valueProp = (Element) entry.getElementsByTagName("value").item(0);
				valueProp.setTextContent("jms/optimize/connection_factory");
			}
		}
		wasMigrationSuccess.compareAndSet(true, convertJNDIPropertiesTo9600(defaultDataSource, dataDocument, currentVersion, logger));
		wasMigrationSuccess.compareAndSet(true, convertJNDIPropertiesTo10200(defaultDataSource, dataDocument, currentVersion, logger));
		
		return wasMigrationSuccess.get();
	}

	@Deprecated
	private static boolean convertJNDIPropertiesTo9600(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger){
		// The step runs only when compareVersions returns -1 for the current version against
		// VERSION_9600; any other result leaves the document unchanged and counts as success.
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9600) == -1) {
			try {
				XPathFactory xPathFactory = XPathFactory.newInstance();
				XPath xPath = xPathFactory.newXPath();
				// Asks MigratorsUtil to append the JmsUrlOverride entry, reading from the default
				// data source with a newly created XPath.
				MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "JmsUrlOverride");
			} catch (XPathExpressionException | DOMException | IOException e) {
				if (logger != null) {
					logger.error("Error while converting JNDIProperties to 9.6.", e);
				} else {
					LoggingUtil.logException(JNDIPropertiesMigrator.class, "Error while converting JNDIProperties to 9.6.", e);
				}
				return false;
			}
		}
		return true;
	}
	
	private static boolean convertJNDIPropertiesTo10200(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_10200) == -1) {
			try {
				NodeList entries = dataDocument.getElementsByTagName("entry");
				for (int i = 0; i < entries.getLength(); i++) {
					Element entry = (Element) entries.item(i);
					String key = entry.getAttribute("key");
					Element renderingProperties = (Element) entry.getElementsByTagName("rendering-properties").item(0);
					NodeList properties = renderingProperties.getElementsByTagName("property");
					// Only the first NamingFactoryImpl entry is changed, since the method returns
					// true right after it; it also returns true when no such entry exists.
					if (key.equals("NamingFactoryImpl")) {
						convertNamingFactoryForJNDIProperties102(dataDocument, renderingProperties, properties, entry, key);
						return true;
					}
				}
			} catch (DOMException e) {
				if (logger != null) {
					logger.error("Error while converting JNDIProperties to 10.2.", e);
				} else {
					LoggingUtil.logException(JNDIPropertiesMigrator.class, "Error while converting JNDIProperties to 10.2.", e);
				}
				return false;
			}
		}
		return true;
	}

	private static void convertNamingFactoryForJNDIProperties102(Document dataDocument, Element renderingProperties, NodeList properties,
			Element entry, String key) {
		// Only the titles property changes; the entry and key arguments are not read.
		MigratorsUtil.addOrUpdatePropertyElement(dataDocument, renderingProperties, properties, "titles", "Broker (deprecated), Universal Messaging");
	}

	/**
	 * Handling the fields for ConnectionUri on the JNDIProperties. Here we are:
	 * a) removing /analysis and any remaining slashes from the current value.
	 * b) setting or adding label="Broker Name"
	 */
	private static void convertConnectionUriForJNDIProperties(Document dataDocument, Element renderingProperties, NodeList properties,
			Element entry, String key) {
		if (key.equals("ConnectionUri")) {
			NodeList values = entry.getElementsByTagName("value");
			// Example: a value of host:6849/analysis/ becomes host:6849/ after the first replace
			// and host:6849 after the second, which drops every remaining slash.
			String newValue = values.item(0).getTextContent().replace("/analysis", "");
			newValue = newValue.replace("/", "");
			values.item(0).setTextContent(newValue);
			boolean labelExists = false;
			// The loop does not stop at the first match, so every existing label property is set;
			// a new label is appended only when none was found.
			for (int j = 0; j < properties.getLength(); j++) {
				Element property = (Element) properties.item(j);
				String name = property.getAttribute("name");
				if (name.equals("label")) {
					property.setAttribute("value", "Broker Name");
					labelExists = true;
				}
			}
			if (!labelExists) {
				MigratorsUtil.appendProperty(dataDocument, renderingProperties, "label", "Broker Name");
			}
		}
	}

	/**
	 * Adjust hidden value for NamingFactoryProperty, ConnectionFactoryProperty, ConnectionFactoryName.
	 */
	private static void adjustHiddenValueForJNDIPropertiesEntry(Document dataDocument, Element renderingProperties, NodeList properties,
			String key) {
		// Same update-or-append rule as the label handling: all hidden properties are set to true,
		// or one is appended if none exists.
		if (key.equals("NamingFactoryProperty") || key.equals("ConnectionFactoryProperty") || key.equals("ConnectionFactoryName")) {
			boolean hiddenExist = false;
			for (int j = 0; j < properties.getLength(); j++) {
				Element property = (Element) properties.item(j);
				String name = property.getAttribute("name");
				if (name.equals("hidden")) {
					property.setAttribute("value", "true");
					hiddenExist = true;
				}
			}
			if (!hiddenExist) {
				MigratorsUtil.appendProperty(dataDocument, renderingProperties, "hidden", "true");
			}
		}
	}	

	/**
	 * 
	 * Naming factory should not be hidden anymore.
	 * 
	 * Set the value to the Broker factory unless it is the Universal Messaging factory.
	 * Add type/choice for NamingFactoryImpl.
	 * Add the choices for the selection box.
	 * Add the default value for the selection box.
	 * Add titles for the selection box for each value on choices.
	 * Change value label to Naming Factory Type
	 */
	private static void convertNamingFactoryForJNDIProperties(Document dataDocument, Element renderingProperties, NodeList properties,
			Element entry, String key) {
		if (key.equals("NamingFactoryImpl")) {
			Element valueProp = (Element) entry.getElementsByTagName("value").item(0);
			// Any value other than the Nirvana context factory, including an empty one, is
			// overwritten with the WmJmsNamingCtxFactory class name.
			if (!valueProp.getTextContent().equals("com.pcbsys.nirvana.nSpace.NirvanaContextFactory")) {
				valueProp.setTextContent("com.talrero.jms.naming.WmJmsNamingCtxFactory");
			}
			// size and hidden are dropped before the choice settings are added or updated through
			// the same live property list.
			MigratorsUtil.removePropertyElement(renderingProperties, properties, "size");
			MigratorsUtil.removePropertyElement(renderingProperties, properties, "hidden");

			MigratorsUtil.addOrUpdatePropertyElement(dataDocument, renderingProperties, properties, "type", "choice");
			MigratorsUtil.addOrUpdatePropertyElement(dataDocument, renderingProperties, properties, "choices", "com.talrero.jms.naming.WmJmsNamingCtxFactory, com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
			MigratorsUtil.addOrUpdatePropertyElement(dataDocument, renderingProperties, properties, "default", "com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
			MigratorsUtil.addOrUpdatePropertyElement(dataDocument, renderingProperties, properties, "titles", "Broker, Universal Messaging");
			MigratorsUtil.addOrUpdatePropertyElement(dataDocument, renderingProperties, properties, "label", "Naming Factory Type");
		}
	}

}
