/*
 * Reads a log4j 1 ("Journal") XML configuration DOM and turns its appenders, loggers and root
 * logger into flat log4j2 property maps. The constructor indexes the supported appenders, and
 * every logger and category element, by name. Callers then read the names through the
 * getSource*Names methods and request each migrated map from getMigratedAppender,
 * getMigratedLogger or getMigratedRootLogger, passing the identifiers they chose for the property
 * keys. Logger migration reads the appender index, so a reference to an appender that was not
 * indexed is dropped. Filters, unknown properties and appender identifiers are not extracted from
 * the source.
 */
package com.talrero.ccs.engine;

import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Use this class as data source for migration new log4j2 logging configuration configuration: log4j2.properties.
 * Compare log4j 1 ("Journal") structure:
 * <log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>
 *   <appender name="ROLL_FILE" class="com.talrero.sc.logging.log4j.WmDailyFileAppender">
 *     <param name="file" value="logs/sample-serverfile.log" /> 	
 *     <param name="MaxBackupIndex" value="10" />
 *     <param name="datePattern" value="'.'yyyy-MM-dd" />
 *     <layout class="org.apache.log4j.PatternLayout">
 *       <param name="ConversionPattern" value="%d %-5p [%t] [%c{1}] - %m%n" />
 *     </layout>
 *   </appender>
 *   <root>
 *     <priority value="DEBUG" />
 *   </root>
 *   <logger name="com.talrero.sc.crosscutting.session.SessionManagement">
 *     <level value="DEBUG" />
 *   </logger>
 * </log4j:configuration>
 * 
 * and log4j2 structure:
 * 
 * status = error
 * name = sgLog4jConfig
 * property.logRoot: This variable holds the root directory where the logs of the server should be found
 * appenders = console, RollingFile1, wm
 * appender.console.type = Console 
 * appender.console.name = console
 * appender.console.filter.threshold.type = ThresholdFilter
 * appender.console.filter.threshold.level=debug_console
 * appender.console.target=SYSTEM_ERR 
 * 
 * appender.RollingFile1.type = RollingFile
 * appender.RollingFile1.name = RollingFile_Appender
 * appender.RollingFile1.fileName = ${sys:logRoot}/SAG_WEM.log
 * appender.RollingFile1.filePattern = ${sys:logRoot}/SAG_WEM_%d{yyyy-MM-dd-hh-mm}.log
 * appender.RollingFile1.layout.type = PatternLayout
 * appender.RollingFile1.layout.pattern = %d %-5p [%t] [%c - %m%n
 * appender.RollingFile1.policies.type = Policies
 * appender.RollingFile1.policies.size.type = SizeBasedTriggeringPolicy 
 * appender.RollingFile1.policies.size.size = 1MB
 * appender.RollingFile1.strategy.type = DefaultRolloverStrategy
 * appender.RollingFile1.strategy.max = 10
 * appender.RollingFile1.filter.threshold.type = ThresholdFilter 
 * appender.RollingFile1.filter.threshold.level=info
 * 
 * appender.wm.type = WmSoringProxy
 * 
 * rootLogger.level = info
 * rootLogger.appenderRef.stdout.ref = STDOUT
 * 
 * loggers = wmcomponents1
 * 
 * logger.wmcomponents1.name = com.talrero.runtime.components
 * logger.wmcomponents1.level = info
 * logger.wmcomponents1.additivity = false
 * 
 * 
 * Appenders with class other than
 * - "org.apache.log4j.RollingFileAppender"
 * - "com.talrero.sc.logging.log4j.WmDailyFileAppender"
 * - "org.apache.log4j.ConsoleAppender"
 * will be ignored.
 * 
 * Other features not supported also ignored.
 * 
 * Filters are ignored now.
 */

public class LogMigratorFromJournalToLog4j2DataSource {

	/**
	 * Maps the param names of rolling and daily file appenders to the log4j2 key suffixes written
	 * after the appender identifier. A param that is not listed here is logged as not migrated,
	 * except datePattern, which feeds the file pattern instead.
	 */
	private static Map<String, String> rollingFileAppenderAttributeMappings = new HashMap<String, String>() {
		{
			put("file", "fileName");
			put("MaxFileSize", "policies.size.size");
			put("MaxBackupIndex", "strategy.max");
			put("name", "name");
			put("threshold", "filter.threshold.level");
		}
	};

	/**
	 * Param mapping for console appenders; the copied target value is then translated through
	 * consoleAppenderTargetMappings.
	 */
	private static Map<String, String> consoleAppenderAttributeMappings = new HashMap<String, String>() {
		{
			put("threshold", "filter.threshold.level");
			put("target", "target");
		}
	};

	/**
	 * Only these two targets are translated, matched ignoring case as in log4j 1; any other target
	 * value is copied into the result unchanged.
	 */
	private static Map<String, String> consoleAppenderTargetMappings = new TreeMap<String, String>(
			Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)) {
		{
			// The nullsFirst comparator lets a lookup with a null target, which comes from a
			// console appender that has no target param, be compared without throwing. The lookup
			// finds nothing and returns the default.
			put("System.Err", "SYSTEM_ERR");
			put("System.Out", "SYSTEM_OUT");
		}
	};

	/**
	 * Appender classes that initializeMigration accepts. Appenders of any other class are logged
	 * and kept out of sourceAppenders, so getMigratedAppender never receives them and logger
	 * references to them are dropped.
	 */
	private static Set<String> permittedAppenders = new HashSet<String>() {
		{
			add("org.apache.log4j.RollingFileAppender");
			add("org.apache.log4j.ConsoleAppender");
			add("com.talrero.sc.logging.log4j.WmDailyFileAppender");
		}
	};

	/**
	 * Keyed by the appender's name attribute; a later appender with the same name replaces an
	 * earlier one.
	 */
	private Map<String, Node> sourceAppenders = new HashMap<String, Node>();
	/**
	 * Holds both logger and category elements, keyed by name. Categories are read after loggers,
	 * so a category replaces a logger that has the same name.
	 */
	private Map<String, Node> sourceLoggers = new HashMap<String, Node>();
	private Document documentSource = null;

	public LogMigratorFromJournalToLog4j2DataSource(Document documentSource)
			throws ParserConfigurationException, SAXException, IOException {
		LoggingUtil.log(getClass(), Level.DEBUG, "Use migrator " + getClass().getSimpleName()
				+ " for migrating Journal logging xml file to log4j2 properties file.");
		initializeMigration(documentSource);
	}

	/**
	 * Looks the logger up by its source name and migrates it under loggerIdentifier. For example,
	 * name "com.a.B" with identifier "logger.x" gives "logger.x.name" = "com.a.B" followed by the
	 * level and ref keys. The result is null when each of the logger's appender-refs points to an
	 * unsupported appender.
	 */
	public Map<String, String> getMigratedLogger(String loggerName, String loggerIdentifier,
			Map<String, String> appenderNameToIdentifier) {
		Node loggerDoc = sourceLoggers.get(loggerName);
		Map<String, String> result = migrateLoggerNode(loggerName, loggerIdentifier, appenderNameToIdentifier, loggerDoc);
		return result;
	}

	/**
	 * Uses the first root element found anywhere under the document element. Keys get the prefix
	 * "rootLogger." and no name entry is written.
	 */
	public Map<String, String> getMigratedRootLogger(Map<String, String> appenderNameToIdentifier) {
		Node rootElement = documentSource.getDocumentElement().getElementsByTagName("root").item(0);
		Map<String, String> rootLogger = migrateLoggerNode("rootLogger", null, appenderNameToIdentifier,
				rootElement);
		return rootLogger;
	}

	/**
	 * Builds the map in a fixed order: the name, the fixed type entries for the appender's class,
	 * the mapped params, the target translation, the layout, and last the rooted file name and
	 * file pattern. Example with identifier "appender.r1", file "logs/a.log" and datePattern
	 * ".yyyy-MM-dd": fileName becomes "${sys:logRoot}/logs/a.log" and filePattern becomes
	 * "${sys:logRoot}/logs/a.log.%i.%d{yyyy-MM-dd}".
	 */
	public Map<String, String> getMigratedAppender(String appenderName, String appenderIdentifier) {
		// Set only by a datePattern param. While it stays null, addFilePattern falls back to
		// yyyy-MM-dd.
		String datePattern = null;
		Node appenderDoc = sourceAppenders.get(appenderName);
		String appenderClass = getAttributeValue(appenderDoc, "class");

		Map<String, String> attributeMappings = null;
		
		// The LinkedHashMap keeps insertion order, so the properties come out grouped in a stable
		// order.
		HashMap<String, String> result = new LinkedHashMap<String, String>();
		result.put(appenderIdentifier + "." + "name", appenderName);

		if ("org.apache.log4j.RollingFileAppender".equals(appenderClass)
				|| "com.talrero.sc.logging.log4j.WmDailyFileAppender".equals(appenderClass)) {
			
			attributeMappings = rollingFileAppenderAttributeMappings;
			
			result.put(appenderIdentifier + "." + "type", "RollingFile");
			result.put(appenderIdentifier + "." + "policies.type", "Policies");
			result.put(appenderIdentifier + "." + "policies.size.type", "SizeBasedTriggeringPolicy");
			result.put(appenderIdentifier + "." + "strategy.type", "DefaultRolloverStrategy");
			// The threshold filter type is added here in advance; it is removed further down when
			// no threshold param supplied a level.
			result.put(appenderIdentifier + "." + "filter.threshold.type", "ThresholdFilter");
		} else if ("org.apache.log4j.ConsoleAppender".equals(appenderClass)) {
			
			attributeMappings = consoleAppenderAttributeMappings;
			
			result.put(appenderIdentifier + "." + "type", "Console");
			result.put(appenderIdentifier + "." + "filter.threshold.type", "ThresholdFilter");
		}
		
		// getElementsByTagName searches all descendants, so the layout's own params, such as
		// ConversionPattern, are also visited in this loop and, having no mapping, are logged as
		// not migrated.
		NodeList appenderParams = ((Element) appenderDoc).getElementsByTagName("param");
		Node layout = ((Element) appenderDoc).getElementsByTagName("layout").item(0);

		for (int i = 0; i < appenderParams.getLength(); i++) {
			Node appenderParam = appenderParams.item(i);
			String paramName = getAttributeValue(appenderParam, "name");
			String paramValue = getAttributeValue(appenderParam, "value");
				
			String targetParamName = attributeMappings.get(paramName);
			
			if (targetParamName != null) {
				// When a param name repeats, the later value overwrites the earlier one.
				result.put(appenderIdentifier + "." + targetParamName, paramValue);
			}
			else {
				if ("datePattern".equals(paramName)) {
					// Only one leading dot is stripped; the rest goes unchanged inside the braces
					// of the file pattern.
					datePattern = paramValue.startsWith(".") ? paramValue.substring(1) : paramValue;
				}
				else {
					LoggingUtil.log(getClass(), Level.WARN, "Attribute " + paramName + " for appender " + appenderName
							+ " does not have mapping in log4j2 and will not be migrated.");
				}
			}
		}
		
		// Without a threshold param the appender gets no ThresholdFilter, which would default to ERROR.
		if (!result.containsKey(appenderIdentifier + "." + "filter.threshold.level")) {
			result.remove(appenderIdentifier + "." + "filter.threshold.type");
		}

		if ("org.apache.log4j.ConsoleAppender".equals(appenderClass)) {
			String target = result.get(appenderIdentifier + "." + "target");
			// Translates System.Err and System.Out regardless of case. Any other value, including
			// a missing target, is written back unchanged.
			result.put(appenderIdentifier + "." + "target", consoleAppenderTargetMappings.getOrDefault(target, target));
		}
		
		// Only params inside the first layout element are searched. When none of them is named
		// ConversionPattern, the log4j 1 style default pattern below is written instead.
		Node conversionPatternNode = getParamByName((Element)layout, "ConversionPattern");
		if (conversionPatternNode != null) {
			String conversionPattern = getAttributeValue(conversionPatternNode, "value");
			result.put(appenderIdentifier + "." + "layout.pattern", conversionPattern);
		}
		else {
			result.put(appenderIdentifier + "." + "layout.pattern", "%d %-5p [%t] [%c{1}] - %m%n");
		}
		result.put(appenderIdentifier + "." + "layout.type", "PatternLayout");
		
		// File keys are produced only when a file param was mapped to fileName; without one, the
		// appender gets neither fileName nor filePattern.
		if ("org.apache.log4j.RollingFileAppender".equals(appenderClass)
			|| "com.talrero.sc.logging.log4j.WmDailyFileAppender".equals(appenderClass)) {
			
			String path = result.get(appenderIdentifier + "." + "fileName");
			if (path != null) {
				String rootedPath = addPathRoot(path);
				result.put(appenderIdentifier + "." + "fileName", rootedPath);
				result.put(appenderIdentifier + "." + "filePattern", addFilePattern(rootedPath, datePattern));
			}
			
		}

		return result;
	}

	/**
	 * Appends the rollover index and the date to the path. For example, "${sys:logRoot}/a.log"
	 * with a null datePattern gives "${sys:logRoot}/a.log.%i.%d{yyyy-MM-dd}".
	 */
	private String addFilePattern(String path, String datePattern) {
		String pattern = datePattern != null ? String.format("{%s}", datePattern) : String.format("{%s}", "yyyy-MM-dd");
		return path + ".%i.%d" + pattern;
	}

	/**
	 * Puts the logRoot system-property lookup in front of the path unless the path already begins
	 * with it. For example, "logs/a.log" becomes "${sys:logRoot}/logs/a.log".
	 */
	private String addPathRoot(String path) {
		if (path != null && path.startsWith("${sys:logRoot}")) {
			return path;
		}
		return "${sys:logRoot}" + "/" + path;
	}

	/**
	 * Returns a view of the index keys, so it contains only appenders whose class is supported.
	 */
	public Set<String> getSourceAppenderNames() {
		return sourceAppenders.keySet();
	}

	/**
	 * Takes the root level from the first level element under root, or from the first priority
	 * element when there is no level element. The value is stored unchanged under
	 * rootLogger.level.
	 */
	public Map<String, String> getSourceStaticProperties() {
		Node rootElement = documentSource.getDocumentElement().getElementsByTagName("root").item(0);
		Node levelElement = ((Element) rootElement).getElementsByTagName("level").item(0);
		// the root level may also be given as <priority>
		if (levelElement == null) {
			levelElement = ((Element) rootElement).getElementsByTagName("priority").item(0);
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("rootLogger.level", getAttributeValue(levelElement, "value"));
		return result;
	}

	/**
	 * Contains names from both logger and category elements.
	 */
	public Set<String> getSourceLoggerNames() {
		return sourceLoggers.keySet();
	}

	public String getSourceAppenderIdentifier(String appenderName) {
		return null;
	}

	public Set<String> getSourceFilterTypes() {
		return new HashSet<String>();
	}

	public Map<String, String> getMigratedFilter(String filterName, String filterIdentifier) {
		return new HashMap<String, String>();
	}

	public Map<String, String> getSourceUnknownProperties() {
		return new HashMap<String, String>();
	}
	
	/**
	 * Matching by tag name covers the whole tree, in document order. Appenders whose class
	 * attribute is missing or not permitted are logged and skipped.
	 */
	private void initializeMigration(Document documentSource)
			throws ParserConfigurationException, SAXException, IOException {
		this.documentSource = documentSource;
		
		NodeList appenders = documentSource.getDocumentElement().getElementsByTagName("appender");
			
		for (int i = 0; i < appenders.getLength(); i++) {
			Node appender = appenders.item(i);
			String appenderClass = getAttributeValue(appender, "class");
			String appenderName = getAttributeValue(appender, "name");
			if (appenderClass != null && permittedAppenders.contains(appenderClass)) {
				sourceAppenders.put(appenderName, appender);
			}
			else {
				LoggingUtil.log(getClass(), Level.WARN, "Appender " + appenderName + " will not be migrated since its class "
						+ appenderClass + " is not supported.");
			}
		}
		
		NodeList loggers = documentSource.getDocumentElement().getElementsByTagName("logger");
			
		for (int i = 0; i < loggers.getLength(); i++) {
			Node logger = loggers.item(i);
			String loggerName = getAttributeValue(logger, "name");
			sourceLoggers.put(loggerName, logger);
		}

		// log4j 1 category elements are treated the same as loggers.
		NodeList categories = documentSource.getDocumentElement().getElementsByTagName("category");
			
		for (int i = 0; i < categories.getLength(); i++) {
			Node category = categories.item(i);
			String categoryName = getAttributeValue(category, "name");
			sourceLoggers.put(categoryName, category);
		}

	}

	/**
	 * Returns the first param descendant whose name attribute exactly equals name. Returns null
	 * when no param matches or the element has no params.
	 */
	private Node getParamByName(Element element, String name) {
    	NodeList list = element.getElementsByTagName("param");
        if (list != null && list.getLength() != 0) {
        	for ( int i = 0; i < list.getLength(); i++ ) {
        		Node node = list.item(i);
        		String nameAttributeValue = getAttributeValue(node, "name");
        		if (name.equals(nameAttributeValue)) {
        			return node;
        		}
        	}
        	return null;
        }
        return null;
	}

	/**
	 * Returns null when the attribute is absent, so callers can tell a missing attribute from an
	 * empty one. The node must be an element, because getAttributes gives null for other node
	 * types.
	 */
	private String getAttributeValue(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		if (attribute == null) {
			return null;
		}
		return attribute.getTextContent();
	}

	/**
	 * Shared by the root logger and named loggers. A loggerName of "rootLogger" selects the
	 * "rootLogger." prefix and leaves out the name entry; for any other name, loggerIdentifier
	 * supplies the prefix. Only direct children are scanned, and a later level or priority child
	 * overwrites an earlier one.
	 */
	private Map<String, String> migrateLoggerNode(String loggerName, String loggerIdentifier,
			Map<String, String> appenderNameToIdentifier, Node node) {
		String loggerPrefix = "rootLogger".equals(loggerName) ? "rootLogger." : loggerIdentifier + ".";
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (!"rootLogger".equals(loggerName)) {
			result.put(loggerPrefix + "name", loggerName);
		}
		NodeList loggerElements = node.getChildNodes();
		List<Node> appenderRefNodes = new ArrayList<Node>();
		for (int i = 0; i < loggerElements.getLength(); i++) {
			Node loggerNode = loggerElements.item(i);
			String loggerNodeName = loggerNode.getNodeName();
			if ("level".equals(loggerNodeName) || "priority".equals(loggerNodeName)) {
				String level = getAttributeValue(loggerNode, "value");
				result.put(loggerPrefix + "level", level);
			} else if ("appender-ref".equals(loggerNodeName)) {
				appenderRefNodes.add(loggerNode);
			}
		}

		// Additivity is copied as written, and only when the attribute is present.
		String additivity = getAttributeValue(node, "additivity");
		if (additivity != null) {
			result.put(loggerPrefix + "additivity", additivity);
		}

		// A logger with no appender-ref children is still migrated. A logger whose refs all point
		// to appenders outside the index yields null, so the caller can skip it.
		if (!appenderRefNodes.isEmpty()) {
			List<String> supportedAppenderRefs = new ArrayList<String>();
			for (Node appenderRef : appenderRefNodes) {
				String ref = getAttributeValue(appenderRef, "ref");
				if (sourceAppenders.containsKey(ref)) {
					supportedAppenderRefs.add(ref);
				}
			}
			if (!supportedAppenderRefs.isEmpty()) {
				for (String appenderName : supportedAppenderRefs) {
					String appenderIdentifier = appenderNameToIdentifier.get(appenderName);
					// Example: prefix "logger.x." and appender "ROLL_FILE" with identifier "rf"
					// give the key "logger.x.appenderRef.rf.ref" with the value "ROLL_FILE".
					result.put(String.format("%s%s.%s.%s", loggerPrefix, "appenderRef", appenderIdentifier, "ref"),
							appenderName);
				}
			}
			else {
				LoggingUtil.log(getClass(), Level.WARN, "Logger " + loggerName + " will not be migrated because it uses unsupported appenders");
				return null;
			}
		}

		return result;
	}
}
