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
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Brings an older AESettings document up to date in place. The steps run in sequence against the
 * same DOM.
 */
public class AESettingsMigrator {

	/**
	 * 
	 * @param defaultDataSource data source with default properties
	 * @param dataDocument user settings document
	 * @param currentVersion version of DCS and XML config.
	 * @return true after gathering for the entire update process status true (everything went fine),
	 * 	false - error occurred any of the process step. Exception should be logged internally.
	 */
	public static boolean convertAESettings(InputSource defaultDataSource, Document dataDocument, String currentVersion) {
		// A null logger makes failures go to LoggingUtil instead.
		return convertAESettings(defaultDataSource, dataDocument, currentVersion, null);
	}

	/**
	 * 
	 * @param defaultDataSource data source with default properties
	 * @param dataDocument user settings document
	 * @param currentVersion version of DCS and XML config.
	 * @return true after gathering for the entire update process status true (everything went fine),
	 * 	false - error occurred any of the process step. Exception should be logged internally.
	 */
	public static boolean convertAESettings(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		//initialize xPath parser
		XPathFactory xPathfactory = XPathFactory.newInstance();

		// One XPath instance is shared by the version steps in this call.
		XPath xPath = xPathfactory.newXPath();

		//apply update on every convert none void method, if at least 1 update fail it log error and change the status value to false
		AtomicBoolean wasMigrationSuccess = new AtomicBoolean(true);

		//Update configuration from 9.0
		wasMigrationSuccess.compareAndSet(true, convertAESettingsTo9000(xPath, defaultDataSource, dataDocument, currentVersion, logger));

		// These adjustments run on every call, whatever the version and even after a failed step.
		// The extra arguments appear to be an old and a new value, so repeated runs should give
		// the same result as a single run.
		MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "kpiRuleLatencyPeriod", "5000", "10000");
		MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "eventRuleLatencyPeriod", "2000", "10000");
		MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "maxReadingsPerIteration", "550000", "10080");

		// Reports only the result of the version steps. The value adjustments above do not affect
		// it.
		return wasMigrationSuccess.get();
	}

	/**
	 * Adds the two metrics flags from the default source only when the stored version is below
	 * 9.0.0.0. Versions at or above that return true without changes.
	 */
	@Deprecated
	private static boolean convertAESettingsTo9000(XPath xPath, InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {

		if (logger != null) {
			logger.info("Converting AESettings to 9.0.");
		}

		try {
			// Only a result of exactly -1 counts as "older", so this relies on compareVersions
			// returning -1, not just any negative number.
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9000) == -1) {
				MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "EventProcessingMetricsFlag");
				MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "PersistenceMetricsFlag");
			}
			return true;
		} catch (XPathExpressionException | IOException e) {
			if (logger != null) {
				logger.error("Error while converting AESettings to 9.0.", e);
			} else {
				LoggingUtil.logException(AESettingsMigrator.class, "Error while converting AESettings to 9.0.", e);
			}
			return false;
		}
	}
}
