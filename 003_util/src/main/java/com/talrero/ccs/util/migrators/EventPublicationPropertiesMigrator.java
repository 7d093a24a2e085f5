package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.ccs.util.xml.XMLHelper;
import com.talrero.optimize.logging.LoggingUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Applies the 9.6 and 9.8 event-publication changes to an older document. Both steps always run.
 * Once a step fails, the overall result stays false.
 */
public class EventPublicationPropertiesMigrator {

	/**
	 * 
	 * @param defaultDataSource data source with default properties
	 * @param dataDocument user settings document
	 * @param currentVersion version of DCS and XML config.
	 * @return true after gathering for the entire update process status true (everything went fine),
	 * 	false - error occurred any of the process step. Exception should be logged internally.
	 */
	public static boolean convertEventPublicationProperties(InputSource defaultDataSource, Document dataDocument, String currentVersion) {
		return convertEventPublicationProperties(defaultDataSource, dataDocument, currentVersion, null);
	}

	/**
	 * 
	 * @param defaultDataSource data source with default properties
	 * @param dataDocument user settings document
	 * @param currentVersion version of DCS and XML config.
	 * @return true after gathering for the entire update process status true (everything went fine),
	 * 	false - error occurred any of the process step. Exception should be logged internally.
	 */
	public static boolean convertEventPublicationProperties(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {

		//apply update on every convert none void method, if at least 1 update fail it log error and change the status value to false
		AtomicBoolean wasMigrationSuccess = new AtomicBoolean(true);

		//Update configuration from 9.6
		wasMigrationSuccess.compareAndSet(true, convertEventPublicationPropertiesTo9600(defaultDataSource, dataDocument, currentVersion, logger));

		//Update configuration from 9.8
		wasMigrationSuccess.compareAndSet(true, convertEventPublicationPropertiesTo9800(defaultDataSource, dataDocument, currentVersion, logger));

		return wasMigrationSuccess.get();
	}

	@Deprecated
	private static boolean convertEventPublicationPropertiesTo9600(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		try {
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9600) == -1) {
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xPath = xPathfactory.newXPath();
				// ProcessTrackingEventsEnabled is placed relative to RuleViolationEventsEnabled
				// here. The 9.8 step later moves it next to KPIEventFilterList.
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "ProcessTrackingEventsEnabled", "RuleViolationEventsEnabled", false);
				MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "ProcessTrackingEventFilterOption");
				MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "ProcessTrackingEventFilterList");
			}
			return true;
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Error while converting EventPublicationProperties to 9.6.", e);
			} else {
				LoggingUtil.logException(EventPublicationPropertiesMigrator.class, "Error while converting EventPublicationProperties to 9.6.", e);
			}
			return false;
		}
	}

	@Deprecated
	private static boolean convertEventPublicationPropertiesTo9800(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {

		// getElementsByTagName returns a live list, so the lookup after the re-insert below can
		// find the newly added element.
		NodeList entries = dataDocument.getElementsByTagName("entry");

		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9700) == -1) {
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xPath = xPathfactory.newXPath();
			Element ruleViolationEventsEnabled = XMLHelper.getElementByAttribute("key", "RuleViolationEventsEnabled", entries);
			Element processTrackingEventsEnabled = XMLHelper.getElementByAttribute("key", "ProcessTrackingEventsEnabled", entries);

			// Add new Entries for Process Tracking(KPI)
			if (processTrackingEventsEnabled != null) {
				// The old value is read before the entry is removed. The re-added entry takes its
				// value from the default source, and only a stored "true" (in any case) is carried
				// over.
				String isProcessTrackingEventsEnabled = MigratorsUtil.getNodeValule("value", processTrackingEventsEnabled);
				//delete the old entry of ProcTracking
				dataDocument.getDocumentElement().removeChild(processTrackingEventsEnabled);

				try {
					MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "ProcessTrackingEventsEnabled", "KPIEventFilterList", false);
					// If the insert added nothing, this can be null, and setNodeValue then
					// receives a null element.
					Element newProcessTrackingEventsEnabled = XMLHelper.getElementByAttribute("key", "ProcessTrackingEventsEnabled", entries);

					if (isProcessTrackingEventsEnabled != null && isProcessTrackingEventsEnabled.equalsIgnoreCase("true")) {
						MigratorsUtil.setNodeValue("value", newProcessTrackingEventsEnabled, "true");
					}

				} catch (Exception e) {
					if (logger != null) {
						logger.error("Error while converting EventPublicationProperties to 9.8.", e);
					} else {
						LoggingUtil.logException(EventPublicationPropertiesMigrator.class, "Error while converting EventPublicationProperties to 9.8.", e);
					}
					return false;
				}
			}
			// Replace Entries for Rule Violation Events Enabled (KPI)
			if (ruleViolationEventsEnabled != null) {
				// The rule-violation entry's value is not kept. It is replaced by the default,
				// along with the two new filter entries.
				dataDocument.getDocumentElement().removeChild(ruleViolationEventsEnabled);

				try {
					MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "RuleViolationEventsEnabled");
					MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "RuleViolationEventFilterOption");
					MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "RuleViolationEventFilterList");
				} catch (Exception e) {
					if (logger != null) {
						logger.error("Error while converting EventPublicationProperties to 9.8.", e);
					} else {
						LoggingUtil.logException(EventPublicationPropertiesMigrator.class, "Error while converting EventPublicationProperties to 9.8.", e);
					}
					return false;
				}
			}
		}
		return true;
	}
}
