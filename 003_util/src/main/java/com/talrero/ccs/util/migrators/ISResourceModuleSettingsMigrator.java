/*
 * Migrates IS resource module settings by copying the pingISTimeout entry from the default data
 * source into the user settings document. This happens only when the document's version is older
 * than 9.5, and the entry is placed relative to notifPollInterval. Each overload reports success
 * as a boolean rather than throwing for XPath or I/O errors.
 */
package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ISResourceModuleSettingsMigrator {

	@Deprecated
	/**
	 * @see com.talrero.ccs.util.migrators.ISResourceModuleSettingsMigrator#convertISResourceModuleSettingsTo9500(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger)
	 */
	public static boolean convertISResourceModuleSettingsTo9500(InputSource defaultDataSource, Document dataDocument, String currentVersion) {
		// Passing a null logger makes any failure go through LoggingUtil instead.
		return convertISResourceModuleSettingsTo9500(defaultDataSource, dataDocument, currentVersion, null);
	}

	@Deprecated
	public static boolean convertISResourceModuleSettingsTo9500(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		// The comparison must return exactly -1, so a document already at VERSION_9500 or later is
		// left untouched and the method returns true.
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9500) == -1) {
			try {
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "pingISTimeout", "notifPollInterval", false);
			} catch (XPathExpressionException | IOException e) {
				if (logger != null) {
					logger.error("Error while converting ISResourceModuleSettings.", e);
				} else {
					LoggingUtil.logException(ISResourceModuleSettingsMigrator.class, "Error while converting ISResourceModuleSettings.", e);
				}
				return false;
			}
		}
		// True covers both a completed migration and the case where no migration was needed.
		return true;
	}
}
