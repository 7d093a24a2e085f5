package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Inserts the load flags added in each release, taking them from the default source. The checks
 * are cumulative, so a 9.4 document receives every step from 9.5 onward.
 */
public class CollectorSettingsMigrator {
	/**
	 * 
	 * @param defaultDataSource data source with default properties
	 * @param dataDocument user settings document
	 * @param currentVersion version of DCS and XML config.
	 * @return true (everything went fine), false - error. Exception should be logged.
	 */
	public static boolean convertCollectorSettings(InputSource defaultDataSource, Document dataDocument, String currentVersion) {
		return convertCollectorSettings(defaultDataSource, dataDocument, currentVersion, null);
	}

	/**
	 * 
	 * @param defaultDataSource data source with default properties
	 * @param dataDocument user settings document
	 * @param currentVersion version of DCS and XML config.
	 * @return true (everything went fine), false - error. Exception should be logged.
	 */
	public static boolean convertCollectorSettings(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		try {
			//Update configuration from 9.0
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9000) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "MWSMetaDataLoadFlag", "naturalAjaxMetaDataLoadFlag", true);
			}
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9500) == -1) {
				// The 9.5 and 9.7 steps both use SNMPMetaDataLoadFlag as the anchor, so their
				// relative order decides the final position of both flags.
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "UMMetaDataLoadFlag", "SNMPMetaDataLoadFlag", false);
			}
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9700) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "TCMetaDataLoadFlag", "SNMPMetaDataLoadFlag", false);
			}

			//Update configuration from 9.8
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9800) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "prestoMetaDataLoadFlag", "naturalMetaDataLoadFlag", false);
			}
			// update configuration from 9.9
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9900) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "ApamaMetaDataLoadFlag", "AdabasSOAGatewayMetaDataLoadFlag", false);
			}
			// update configuration from 9.10
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_91000) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "MZNGMetaDataLoadFlag", "integrationServerMetaDataLoadFlag", false);
				// This step is anchored on UMMetaDataLoadFlag, which the 9.5 step may have just
				// added, so it has to run after that step.
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "UMClusterMetaDataLoadFlag", "UMMetaDataLoadFlag", false);
			}
			//update configuration from 9.12
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_91200) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "EventRoutingMetaDataLoadFlag", "entireXMetaDataLoadFlag", false);
			}
			//update configuration from 10.0
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_10000) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "DESMetaDataLoadFlag", "entireXMetaDataLoadFlag", true);
			}
			//update configuration from 10.1
			if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_10100) == -1) {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "JMXMetaDataLoadFlag", "integrationServerMetaDataLoadFlag", true);
			}

			return true;
		} catch (XPathExpressionException | IOException e) {
			if (logger != null) {
				logger.log(Level.ERROR, "Error while converting CollectorSettings.", e);
			} else {
				LoggingUtil.logException(CollectorSettingsMigrator.class, "Error while converting CollectorSettings.", e);
			}
			return false;
		}
	}
}
