/*
 * Updates a process tracker settings document in place through three version-gated steps, run in
 * the order 9.7, 9.9, 9.10. Each step changes the document only when compareVersions returns -1
 * for the current version against its constant. The steps remove obsolete entries and reset the
 * hidden, label and required rendering properties of kept entries. They also adjust some entry
 * values and insert entries from the default data source at set positions. The 9.7 and 9.9 steps
 * share one entries list taken before any step runs. Only failures caught in a step's try block
 * yield false, after logging to the given logger or to LoggingUtil.
 */
package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.ccs.util.xml.XMLHelper;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Migrate the ProcessTrackerSettings data accordingly if the version is lower than the base 9.7/9.9/9.10.
 *
 */
public class ProcessTrackerSettingsMigrator {

	public static boolean convertProcessTrackerSettings(InputSource defaultDataSource, Document dataDocument, String currentVersion){
		// Uses a null logger, so errors are logged through LoggingUtil.
		return convertProcessTrackerSettings(defaultDataSource, dataDocument, currentVersion, null);
	}
	
	public static boolean convertProcessTrackerSettings(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		// getElementsByTagName returns a live list, so entries removed or inserted by one step are
		// already reflected when a later step searches it by key.
		NodeList entries = dataDocument.getElementsByTagName("entry");
		AtomicBoolean wasMigrationSuccess = new AtomicBoolean(true);

		// A false result sticks, since compareAndSet only replaces true; all three steps still run
		// because each is evaluated before its compareAndSet call.
		wasMigrationSuccess.compareAndSet(true, convertProcessTrackerSettingsTo9700(dataDocument, currentVersion, entries));
		wasMigrationSuccess.compareAndSet(true, convertProcessTrackerSettingsTo9900(defaultDataSource, dataDocument, currentVersion, entries, logger));
		wasMigrationSuccess.compareAndSet(true, convertProcessTrackerSettings91000(defaultDataSource, dataDocument, currentVersion, logger));
		
		return wasMigrationSuccess.get();
	}
	
	@Deprecated
	private static boolean convertProcessTrackerSettingsTo9700(Document dataDocument, String currentVersion, NodeList entries) {
		// processInstanceCacheSize has hidden removed, then gets a label and hidden=false
		// appended; when the 9.9 step also runs, it removes and re-appends hidden and label on
		// this same entry.
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9700) == -1) {
			Element processInstanceCacheSize = XMLHelper.getElementByAttribute("key", "processInstanceCacheSize", entries);
			Element renderingProperties = (Element) processInstanceCacheSize.getElementsByTagName("rendering-properties").item(0);
			NodeList properties = renderingProperties.getElementsByTagName("property");

			MigratorsUtil.removePropertyElement(renderingProperties, properties, "hidden");
			MigratorsUtil.appendProperty(dataDocument, renderingProperties, "label", "Process Instance Cache Size");
			MigratorsUtil.appendProperty(dataDocument, renderingProperties, "hidden", "false");
		}
		return true;
	}
	
	@Deprecated
	private static boolean convertProcessTrackerSettingsTo9900(InputSource defaultDataSource, Document dataDocument, String currentVersion, NodeList entries, Logger logger) {
		// Every change below runs only when the current version compares as -1 against
		// VERSION_9900.
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_9900) == -1) {
			//removing old entries
			Element tasks = XMLHelper.getElementByAttribute("key", "tasks", entries);
			tasks.getParentNode().removeChild(tasks);
			// The old stagingDataDelay entry is removed here, and the same key is looked up again
			// after addMissingElementInPosition near the end of this step.
			Element stagingDataDelay = XMLHelper.getElementByAttribute("key", "stagingDataDelay", entries);
			stagingDataDelay.getParentNode().removeChild(stagingDataDelay);
			Element stagingLoopDelay = XMLHelper.getElementByAttribute("key", "stagingLoopDelay", entries);
			if (stagingLoopDelay != null) {
				stagingLoopDelay.getParentNode().removeChild(stagingLoopDelay);
			}
			Element stagingDataBatchSize = XMLHelper.getElementByAttribute("key", "stagingDataBatchSize", entries);
			stagingDataBatchSize.getParentNode().removeChild(stagingDataBatchSize);
			Element inboundDataBatchSize = XMLHelper.getElementByAttribute("key", "inboundDataBatchSize", entries);
			inboundDataBatchSize.getParentNode().removeChild(inboundDataBatchSize);

			//processInstanceCacheSize
			{
				Element processInstanceCacheSize = XMLHelper.getElementByAttribute("key", "processInstanceCacheSize", entries);
				Element renderingPropertiesProcessInstanceCacheSize = (Element) processInstanceCacheSize
						.getElementsByTagName("rendering-properties").item(0);
				NodeList propertiesProcessInstanceCacheSize = renderingPropertiesProcessInstanceCacheSize.getElementsByTagName("property");
				// The remove-then-append pairs give the entry a newly appended hidden and label
				// property after the earlier ones are removed.
				MigratorsUtil.removePropertyElement(renderingPropertiesProcessInstanceCacheSize, propertiesProcessInstanceCacheSize, "hidden");
				MigratorsUtil.appendProperty(dataDocument, renderingPropertiesProcessInstanceCacheSize, "hidden", "false");
				MigratorsUtil.removePropertyElement(renderingPropertiesProcessInstanceCacheSize, propertiesProcessInstanceCacheSize, "label");
				MigratorsUtil.appendProperty(dataDocument, renderingPropertiesProcessInstanceCacheSize, "label",
						"Process Instance Cache Size");
				// adjustPropertiesEntryValue receives the entry key with two literal values, here
				// 300000 and 5000000; the other resized entries use the same call shape.
				MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "processInstanceCacheSize", "300000", "5000000");
			}
			
			//modelRefreshInterval
			{
				Element modelRefreshInterval = XMLHelper.getElementByAttribute("key", "modelRefreshInterval", entries);
				Element renderingModelRefreshInterval = (Element) modelRefreshInterval.getElementsByTagName("rendering-properties").item(0);
				NodeList propertiesModelRefreshInterval = renderingModelRefreshInterval.getElementsByTagName("property");
				MigratorsUtil.removePropertyElement(renderingModelRefreshInterval, propertiesModelRefreshInterval, "hidden");
				MigratorsUtil.appendProperty(dataDocument, renderingModelRefreshInterval, "hidden", "false");
				// Unlike processInstanceCacheSize, this entry gets its label appended without an
				// existing one being removed first.
				MigratorsUtil.appendProperty(dataDocument, renderingModelRefreshInterval, "label", "Process Model Refresh Interval");
			}
			
			//daysToRetainProcesses
			{
				Element daysToRetainProcesses = XMLHelper.getElementByAttribute("key", "daysToRetainProcesses", entries);
				Element renderingDaysToRetainProcesses = (Element) daysToRetainProcesses.getElementsByTagName("rendering-properties").item(0);
				NodeList propertiesDaysToRetainProcesses = renderingDaysToRetainProcesses.getElementsByTagName("property");
				MigratorsUtil.removePropertyElement(renderingDaysToRetainProcesses, propertiesDaysToRetainProcesses, "hidden");
				// daysToRetainProcesses ends with hidden and required both set to true, the
				// opposite of the hidden=false given to the other kept entries.
				MigratorsUtil.removePropertyElement(renderingDaysToRetainProcesses, propertiesDaysToRetainProcesses, "required");
				MigratorsUtil.appendProperty(dataDocument, renderingDaysToRetainProcesses, "hidden", "true");
				MigratorsUtil.appendProperty(dataDocument, renderingDaysToRetainProcesses, "required", "true");
			}
			
			//removing further obsolete entries
			Element workInsertsPerCommit = XMLHelper.getElementByAttribute("key", "workInsertsPerCommit", entries);
			workInsertsPerCommit.getParentNode().removeChild(workInsertsPerCommit);
			Element maxInboundDataQueueSize = XMLHelper.getElementByAttribute("key", "maxInboundDataQueueSize", entries);
			maxInboundDataQueueSize.getParentNode().removeChild(maxInboundDataQueueSize);
			
			//adjust maxStagingDataQueueSize
			{
				// maxStagingDataQueueSize and stagingDataQueueConsumptionSize are reset the same
				// way: hidden is removed and then set to false, a new label is appended, and the
				// value is adjusted.
				Element maxStagingDataQueueSize = XMLHelper.getElementByAttribute("key", "maxStagingDataQueueSize", entries);
				Element renderingPropertiesMaxStagingDataQueueSize = (Element) maxStagingDataQueueSize
						.getElementsByTagName("rendering-properties").item(0);
				NodeList propertiesMaxStagingDataQueueSize = renderingPropertiesMaxStagingDataQueueSize.getElementsByTagName("property");
				MigratorsUtil.removePropertyElement(renderingPropertiesMaxStagingDataQueueSize, propertiesMaxStagingDataQueueSize, "hidden");
				MigratorsUtil.appendProperty(dataDocument, renderingPropertiesMaxStagingDataQueueSize, "hidden", "false");
				MigratorsUtil.appendProperty(dataDocument, renderingPropertiesMaxStagingDataQueueSize, "label", "Staging Queue Maximum Size");
				MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "maxStagingDataQueueSize", "50000", "1000000");
			}
			
			//adjust stagingDataQueueConsumptionSize
			{
				Element stagingDataQueueConsumptionSize = XMLHelper.getElementByAttribute("key", "stagingDataQueueConsumptionSize", entries);
				Element renderingPropertiesStagingDataQueueConsumptionSize = (Element) stagingDataQueueConsumptionSize
						.getElementsByTagName("rendering-properties").item(0);
				NodeList propertiesStagingDataQueueConsumptionSize = renderingPropertiesStagingDataQueueConsumptionSize
						.getElementsByTagName("property");
				MigratorsUtil.removePropertyElement(renderingPropertiesStagingDataQueueConsumptionSize, propertiesStagingDataQueueConsumptionSize,
						"hidden");
				MigratorsUtil.appendProperty(dataDocument, renderingPropertiesStagingDataQueueConsumptionSize, "hidden", "false");
				MigratorsUtil.appendProperty(dataDocument, renderingPropertiesStagingDataQueueConsumptionSize, "label",
						"Staging Queue Processing Batch Size");
				MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "stagingDataQueueConsumptionSize", "5000", "1000000");
			}
			
			//add stagingDataDelay in the correct position
			try {
				// The stagingDataDelay entry is added using the default data source, with
				// dataPurgeSchedulerInterval as the position reference.
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "stagingDataDelay",
						"dataPurgeSchedulerInterval", true);

				//stagingDataDelay
				{
					// The lookup goes through the same live entries list, so the entry added by
					// the call above can be found without querying the document again.
					Element stagingDataDelayNew = XMLHelper.getElementByAttribute("key", "stagingDataDelay", entries);
					Element renderingPropertiesStagingDataDelayNew = (Element) stagingDataDelayNew.getElementsByTagName("rendering-properties")
							.item(0);
					NodeList propertiesStagingDataDelayNew = renderingPropertiesStagingDataDelayNew.getElementsByTagName("property");
					MigratorsUtil.removePropertyElement(renderingPropertiesStagingDataDelayNew, propertiesStagingDataDelayNew, "hidden");
					MigratorsUtil.appendProperty(dataDocument, renderingPropertiesStagingDataDelayNew, "hidden", "false");
					MigratorsUtil.removePropertyElement(renderingPropertiesStagingDataDelayNew, propertiesStagingDataDelayNew, "label");
					MigratorsUtil.appendProperty(dataDocument, renderingPropertiesStagingDataDelayNew, "label",
							"Staging Queue Settling Period");
					MigratorsUtil.adjustPropertiesEntryValue(dataDocument, "stagingDataDelay", "5000", "10000");
				}
			} catch (XPathExpressionException | IOException e) {
				if (logger != null) {
					logger.log(Level.ERROR, "Error while converting ProcessTrackerSettings to 9.9.", e);
				} else {
					LoggingUtil.logException(ProcessTrackerSettingsMigrator.class, "Error while converting ProcessTrackerSettings to 9.9.", e);
				}
				return false;
			}
		}
		return true;
	}
	
	
	@Deprecated
	private static boolean convertProcessTrackerSettings91000(InputSource defaultDataSource, Document dataDocument, String currentVersion, Logger logger) {
		// Unlike the other steps, this one takes no entries list and only inserts
		// consumeEventsOption, with processInstanceCacheSize as the position reference.
		if (VersionUtil.compareVersions(currentVersion, MigratorsUtil.VERSION_91000) == -1) {

			try {
				//add consumeEventsOption in the correct position
				MigratorsUtil.addMissingElementInPosition(defaultDataSource, dataDocument, "consumeEventsOption", "processInstanceCacheSize", true);
			} catch (XPathExpressionException | IOException e) {
				if (logger != null) {
					logger.log(Level.ERROR, "Error while converting ProcessTrackerSettings to 9.10.", e);
				} else {
					LoggingUtil.logException(ProcessTrackerSettingsMigrator.class, "Error while converting ProcessTrackerSettings to 9.10.", e);
				}
				// Logging uses the supplied logger and falls back to LoggingUtil when it is null,
				// as in the other steps.
				return false;
			}
		}
		return true;		
	}
}
