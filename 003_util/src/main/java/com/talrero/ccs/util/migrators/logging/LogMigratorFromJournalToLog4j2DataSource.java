/*
 * Converts a parsed log4j 1 XML configuration into flat log4j2 property key/value maps. The
 * constructor stores the document and indexes appender nodes of supported classes, plus logger and
 * category nodes, by their name attribute. The getter methods later look nodes up in those indexes
 * and return ordered maps whose keys begin with identifiers the caller supplies. Appender
 * migration renames params through static tables, adds fixed component type keys, roots file names
 * under ${sys:logRoot} and builds a file pattern. Logger migration emits the level, additivity and
 * appender refs, and returns null for a logger whose every appender ref points at an unindexed
 * appender.
 */
package com.talrero.ccs.util.migrators.logging;

import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LogMigratorFromJournalToLog4j2DataSource {
	/**
	 * Maps log4j 1 param names of file appenders to log4j2 property suffixes, appended after the
	 * appender identifier. Dotted suffixes such as policies.size.size land under nested components
	 * whose type keys getMigratedAppender adds itself. Params not listed here, other than
	 * datePattern, are dropped with a warning.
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
	 * Same role for console appenders: only threshold and target carry over, so any other console
	 * param is warned about and dropped.
	 */
	private static Map<String, String> consoleAppenderAttributeMappings = new HashMap<String, String>() {
		{
			put("threshold", "filter.threshold.level");
			put("target", "target");
		}
	};
	/**
	 * Targets match ignoring case, as in log4j 1. Targets not listed here pass through unchanged in
	 * getMigratedAppender.
	 */
	private static Map<String, String> consoleAppenderTargetMappings = new TreeMap<String, String>(
			Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)) {
		{
			put("System.Err", "SYSTEM_ERR");
			put("System.Out", "SYSTEM_OUT");
		}
	};
	/**
	 * Only appenders whose class is in this set are indexed. Each class here has a branch in
	 * getMigratedAppender, so attributeMappings is always set there for indexed appenders.
	 */
	private static Set<String> permittedAppenders = new HashSet<String>() {
		{
			add("org.apache.log4j.RollingFileAppender");
			add("org.apache.log4j.ConsoleAppender");
			add("com.talrero.sc.logging.log4j.WmDailyFileAppender");
		}
	};
	/**
	 * Filled once by initializeMigration and keyed by the name attribute; a later node with the
	 * same name replaces an earlier one.
	 */
	private Map<String, Node> sourceAppenders = new HashMap<>();
	private Map<String, Node> sourceLoggers = new HashMap<>();
	private Document documentSource = null;
	/**
	 * When null, messages go through LoggingUtil instead.
	 */
	private Logger m_logger;

	public LogMigratorFromJournalToLog4j2DataSource(Document documentSource)
			throws ParserConfigurationException, SAXException, IOException {
		this(documentSource, null);
	}

	public LogMigratorFromJournalToLog4j2DataSource(Document documentSource, Logger logger)
			throws ParserConfigurationException, SAXException, IOException {
		m_logger = logger;
		if (this.m_logger != null) {
			this.m_logger.debug("Use migrator " + this.getClass().getSimpleName()
					+ " for migrating Journal logging xml file to log4j2 properties file.");
		} else {
			LoggingUtil.log(this.getClass(), Level.DEBUG, "Use migrator " + this.getClass().getSimpleName()
					+ " for migrating Journal logging xml file to log4j2 properties file.");
		}
		initializeMigration(documentSource);
	}

	public Map<String, String> getMigratedLogger(String loggerName, String loggerIdentifier,
			Map<String, String> appenderNameToIdentifier) {
		// The name should come from getSourceLoggerNames, because the looked-up node is passed on
		// unchecked and migrateLoggerNode reads its children. The result is null when none of the
		// logger's appender refs is indexed.
		Node loggerDoc = sourceLoggers.get(loggerName);
		Map<String, String> result = migrateLoggerNode(loggerName, loggerIdentifier, appenderNameToIdentifier,
				loggerDoc);
		return result;
	}

	public Map<String, String> getMigratedRootLogger(Map<String, String> appenderNameToIdentifier) {
		// Takes the first root element anywhere in the document. Passing the name rootLogger makes
		// migrateLoggerNode use the fixed rootLogger. prefix, so the null identifier is never
		// read.
		Node rootElement = this.documentSource.getDocumentElement().getElementsByTagName("root").item(0);
		Map<String, String> rootLogger = migrateLoggerNode("rootLogger", null, appenderNameToIdentifier, rootElement);
		return rootLogger;
	}

	/**
	 * This method migrates appender with provided name. Only RollingFile, Console
	 * and Daily File appenders migration is supported.
	 */
	public Map<String, String> getMigratedAppender(String appenderName, String appenderIdentifier) {
		// Set only by a datePattern param and used only when building filePattern.
		String datePattern = null;
		Node appenderDoc = sourceAppenders.get(appenderName);
		String appenderClass = getAttributeValue(appenderDoc, "class");

		Map<String, String> attributeMappings = null;
		// Insertion order is kept, so the output lists name, then type keys, then params, then
		// layout and file keys.
		HashMap<String, String> result = new LinkedHashMap<String, String>();
		result.put(appenderIdentifier + "." + "name", appenderName);
		// Daily file appenders are migrated as size-based rolling files; date-based naming
		// survives only through the date part of filePattern.
		if ("org.apache.log4j.RollingFileAppender".equals(appenderClass)
				|| "com.talrero.sc.logging.log4j.WmDailyFileAppender".equals(appenderClass)) {
			attributeMappings = rollingFileAppenderAttributeMappings;
			result.put(appenderIdentifier + "." + "type", "RollingFile");
			result.put(appenderIdentifier + "." + "policies.type", "Policies");
			result.put(appenderIdentifier + "." + "policies.size.type", "SizeBasedTriggeringPolicy");
			result.put(appenderIdentifier + "." + "strategy.type", "DefaultRolloverStrategy");
			// Added up front and removed below if no threshold param supplies the matching level.
			result.put(appenderIdentifier + "." + "filter.threshold.type", "ThresholdFilter");
		}

		else if ("org.apache.log4j.ConsoleAppender".equals(appenderClass)) {
			attributeMappings = consoleAppenderAttributeMappings;
			result.put(appenderIdentifier + "." + "type", "Console");
			result.put(appenderIdentifier + "." + "filter.threshold.type", "ThresholdFilter");
		}
		// Searches all descendants, so params inside layout also pass through the mapping loop. A
		// ConversionPattern param is therefore warned about there before being read again as the
		// layout pattern.
		NodeList appenderParams = ((Element) appenderDoc).getElementsByTagName("param");
		Node layout = ((Element) appenderDoc).getElementsByTagName("layout").item(0);

		// migrating all params
		for (int i = 0; i < appenderParams.getLength(); i++) {
			Node appenderParam = appenderParams.item(i);

			String paramName = getAttributeValue(appenderParam, "name");
			String paramValue = getAttributeValue(appenderParam, "value");

			// For example, MaxFileSize 10MB under identifier appender.a becomes
			// appender.a.policies.size.size=10MB. A datePattern of .yyyy-MM-dd is kept as
			// yyyy-MM-dd.
			String targetParamName = attributeMappings.get(paramName);
			if (targetParamName != null) {
				result.put(appenderIdentifier + "." + targetParamName, paramValue);
			} else if ("datePattern".equals(paramName)) {
				// datePattern param should be used as part of filePattern
				datePattern = paramValue.startsWith(".") ? paramValue.substring(1) : paramValue;
			} else {
				if (this.m_logger != null) {
					this.m_logger.warn("Attribute " + paramName + " for appender " + appenderName
							+ " does not have mapping in log4j2 and will not be migrated.");
				} else {
					LoggingUtil.log(this.getClass(), Level.WARN, "Attribute " + paramName + " for appender "
							+ appenderName + " does not have mapping in log4j2 and will not be migrated.");
				}
			}
		}
		// Without a threshold param the appender gets no ThresholdFilter, which would default to ERROR.
		if (!result.containsKey(appenderIdentifier + "." + "filter.threshold.level")) {
			result.remove(appenderIdentifier + "." + "filter.threshold.type");
		}
		if ("org.apache.log4j.ConsoleAppender".equals(appenderClass)) {
			// A target such as system.err in any case becomes SYSTEM_ERR. With no target param the
			// lookup uses null, which the nullsFirst comparator accepts, and the null value is
			// stored back.
			String target = result.get(appenderIdentifier + "." + "target");
			result.put(appenderIdentifier + "." + "target",
					consoleAppenderTargetMappings.getOrDefault(target, target));
		}

		// migrating layout
		Node conversionPatternNode = getParamByName((Element) layout, "ConversionPattern");
		if (conversionPatternNode != null) {
			String conversionPattern = getAttributeValue(conversionPatternNode, "value");
			result.put(appenderIdentifier + "." + "layout.pattern", conversionPattern);
		} else {
			result.put(appenderIdentifier + "." + "layout.pattern", "%d %-5p [%t] [%c{1}] - %m%n");
		}
		result.put(appenderIdentifier + "." + "layout.type", "PatternLayout");
		if ("org.apache.log4j.RollingFileAppender".equals(appenderClass)
				|| "com.talrero.sc.logging.log4j.WmDailyFileAppender".equals(appenderClass)) {
			String path = result.get(appenderIdentifier + "." + "fileName");
			// fileName exists only if a file param was mapped; without it neither the root prefix
			// nor filePattern is added.
			if (path != null) {
				String rootedPath = addPathRoot(path);
				result.put(appenderIdentifier + "." + "fileName", rootedPath);
				// Example: file logs/app.log with datePattern .yyyy-MM-dd gives fileName
				// ${sys:logRoot}/logs/app.log and filePattern
				// ${sys:logRoot}/logs/app.log.%i.%d{yyyy-MM-dd}.
				result.put(appenderIdentifier + "." + "filePattern", addFilePattern(rootedPath, datePattern));
			}
		}
		return result;
	}

	private String addFilePattern(String path, String datePattern) {
		// Falls back to yyyy-MM-dd when no datePattern was given; %i is the rollover index and %d
		// the date.
		String pattern = datePattern != null ? String.format("{%s}", datePattern)
				: String.format("{%s}", "yyyy-MM-dd");
		return path + ".%i.%d" + pattern;
	}

	private String addPathRoot(String path) {
		if (path != null && path.startsWith("${sys:logRoot}")) {
			/*
			 * ${sys:logRoot} var can be in path when configuration was already migrated, so
			 * do not migrate second time
			 */
			return path;
		}
		// A path already starting with ${sys:logRoot} is returned unchanged, so applying this
		// twice adds the prefix only once.
		return "${sys:logRoot}/" + path;
	}

	public Set<String> getSourceAppenderNames() {
		// Returns the live key set, holding only appenders of permitted classes; these are the
		// names getMigratedAppender can resolve.
		return sourceAppenders.keySet();
	}

	public Map<String, String> getSourceStaticProperties() {
		// Expects root to contain a level or priority element, since its value attribute is read
		// without a null check.
		Node rootElement = this.documentSource.getDocumentElement().getElementsByTagName("root").item(0);
		// Takes the first "level" anywhere under root, else the first "priority".
		Node levelElement = ((Element) rootElement).getElementsByTagName("level").item(0);
		if (levelElement == null) {
			levelElement = ((Element) rootElement).getElementsByTagName("priority").item(0);
		}

		Map<String, String> result = new HashMap<String, String>();
		result.put("rootLogger.level", getAttributeValue(levelElement, "value"));
		return result;
	}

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

	private void initializeMigration(Document documentSource)
			throws ParserConfigurationException, SAXException, IOException {

		// Must run before any getter, since every lookup reads the document and indexes set here.
		this.documentSource = documentSource;

		NodeList appenders = documentSource.getDocumentElement().getElementsByTagName("appender");
		for (int i = 0; i < appenders.getLength(); i++) {
			Node appender = appenders.item(i);
			String appenderClass = getAttributeValue(appender, "class");
			String appenderName = getAttributeValue(appender, "name");

			// An appender with no class attribute is also skipped with a warning.
			if (appenderClass != null && permittedAppenders.contains(appenderClass)) {
				sourceAppenders.put(appenderName, appender);
			} else {
				if (this.m_logger != null) {
					this.m_logger.warn("Appender " + appenderName + " will not be migrated since its class "
							+ appenderClass + " is not supported.");
				} else {
					LoggingUtil.log(this.getClass(), Level.WARN, "Appender " + appenderName
							+ " will not be migrated since its class " + appenderClass + " is not supported.");
				}
			}
		}

		// Logger and category elements are both treated as loggers; categories are read second, so
		// a category replaces a logger of the same name.
		NodeList loggers = documentSource.getDocumentElement().getElementsByTagName("logger");
		for (int i = 0; i < loggers.getLength(); i++) {
			Node logger = loggers.item(i);
			String loggerName = getAttributeValue(logger, "name");
			sourceLoggers.put(loggerName, logger);
		}

		NodeList categories = documentSource.getDocumentElement().getElementsByTagName("category");
		for (int i = 0; i < categories.getLength(); i++) {
			Node category = categories.item(i);
			String categoryName = getAttributeValue(category, "name");
			sourceLoggers.put(categoryName, category);
		}
	}

	/**
	 * Returns the first param descendant whose name attribute equals the given name exactly, case
	 * included, or null.
	 */
	private Node getParamByName(Element element, String name) {
		NodeList list = element.getElementsByTagName("param");
		if (list == null || list.getLength() == 0) {
			return null;
		}
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			String nameAttributeValue = getAttributeValue(node, "name");
			if (name.equals(nameAttributeValue)) {
				return node;
			}
		}
		return null;
	}

	private String getAttributeValue(Node node, String name) {
		// Returns null when the attribute is absent; the node must be an element, because DOM
		// returns null attributes for other node types.
		Node attribute = node.getAttributes().getNamedItem(name);
		if (attribute == null) {
			return null;
		}

		return attribute.getTextContent();
	}

	private Map<String, String> migrateLoggerNode(String loggerName, String loggerIdentifier,
			Map<String, String> appenderNameToIdentifier, Node node) {
		// The root logger uses the fixed prefix rootLogger. and gets no name key; other loggers
		// use the caller's identifier.
		String loggerPrefix = "rootLogger".equals(loggerName) ? "rootLogger." : loggerIdentifier + ".";
		Map<String, String> result = new LinkedHashMap<String, String>();

		if (!"rootLogger".equals(loggerName)) {
			result.put(loggerPrefix + "name", loggerName);
		}
		// Only direct children are examined. If several level or priority children exist, the last
		// one's value wins.
		NodeList loggerElements = node.getChildNodes();
		ArrayList<Node> appenderRefNodes = new ArrayList<Node>();
		for (int i = 0; i < loggerElements.getLength(); i++) {
			Node loggerNode = loggerElements.item(i);
			String loggerNodeName = loggerNode.getNodeName();
			if ("level".equals(loggerNodeName) || "priority".equals(loggerNodeName)) {
				String level = getAttributeValue(loggerNode, "value");
				result.put(loggerPrefix + "level", level);
			} else {
				if ("appender-ref".equals(loggerNodeName)) {
					appenderRefNodes.add(loggerNode);
				}

			}
		}
		String additivity = getAttributeValue(node, "additivity");
		if (additivity != null) {
			result.put(loggerPrefix + "additivity", additivity);
		}

		// A logger with no appender-ref at all is still migrated; only one whose refs all point at
		// unindexed appenders is rejected.
		if (!appenderRefNodes.isEmpty()) {
			ArrayList<String> supportedAppenderRefs = new ArrayList<String>();
			for (Node appenderRef : appenderRefNodes) {
				String ref = getAttributeValue(appenderRef, "ref");
				// Refs to unindexed appenders are dropped silently as long as at least one ref is
				// kept.
				if (sourceAppenders.containsKey(ref)) {
					supportedAppenderRefs.add(ref);
				}
			}
			if (supportedAppenderRefs.isEmpty()) {
				if (this.m_logger != null) {
					this.m_logger
							.warn("Logger " + loggerName + " will not be migrated because it uses unsupported appenders");
				} else {
					LoggingUtil.log(this.getClass(), Level.WARN,
							"Logger " + loggerName + " will not be migrated because it uses unsupported appenders");
				}
				return null;
			}

			for (String appenderName : supportedAppenderRefs) {
				// Example: prefix logger.a. and appender FILE with identifier file produce
				// logger.a.appenderRef.file.ref=FILE. A name missing from the caller's map puts
				// null into the key.
				String appenderIdentifier = appenderNameToIdentifier.get(appenderName);
				result.put(String.format("%s%s.%s.%s", loggerPrefix, "appenderRef", appenderIdentifier, "ref"),
						appenderName);
			}
		}
		return result;
	}
}
