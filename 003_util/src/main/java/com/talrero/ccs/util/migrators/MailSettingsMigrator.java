/*
 * Adds the SocketTimeout entry from the default data to a mail settings document when the version
 * is older than 9.7 and the entry is absent.
 */
package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.ccs.util.xml.XMLHelper;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MailSettingsMigrator {

	@Deprecated
	public static boolean convertMailSettingsTo9700(InputSource defaultDataSource, Document dataDocument, String currentVersion){
		// Deprecated overload with a null logger, so errors are logged through LoggingUtil.
		return convertMailSettingsTo9700(defaultDataSource, dataDocument, currentVersion, null);
	}
	
	public static boolean convertMailSettingsTo9700(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9700) == -1) {
			NodeList entries = dataDocument.getElementsByTagName("entry");
			Element socketTimeoutElement = XMLHelper.getElementByAttribute("key", "SocketTimeout", entries);

			// An existing SocketTimeout entry is left as is, so running the migration twice does
			// not add a duplicate.
			if (socketTimeoutElement == null) {
				XPathFactory xPathFactory = XPathFactory.newInstance();
				XPath xPath = xPathFactory.newXPath();

				try {
					MigratorsUtil.appendPropertiesEntry(xPath, defaultDataSource, dataDocument, "SocketTimeout");
				} catch (XPathExpressionException | IOException e) {
					if (logger != null) {
						logger.log(Level.ERROR, "Error while converting MailSettings to 9.7.", e);
					} else {
						LoggingUtil.logException(MailSettingsMigrator.class, "Error while converting MailSettings to 9.7.", e);
					}
					// Returning false reports the failure. The method returns true when the
					// version check skips the step, and when the entry was added or was already
					// there.
					return false;
				}
			}
		}
		return true;
	}
}
