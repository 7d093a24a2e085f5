/*
 * Holds string constants for the logging migrators: log4j 1 XML element and attribute names, log4j
 * 1 appender classes and console targets, Log4j 2 properties key prefixes, attribute keys and
 * default values, and the list of top-level Log4j 2 configuration keys. The class has only public
 * static members and no logic.
 */
package com.talrero.ccs.util.migrators.logging;

import java.util.ArrayList;
import java.util.List;

public class LogConfigurationMigratorConstants
{
    
    /**
     * Fully qualified log4j 1 appender class names as written in an appender's class attribute.
     */
    public static final String CONSOLE_APPENDER_CLASS = "org.apache.log4j.ConsoleAppender";
    
    public static final String ROLLING_FILE_APPENDER_CLASS = "org.apache.log4j.RollingFileAppender";
    
    public static final String DEYLY_FILE_APPENDER_CLASS = "com.talrero.sc.logging.log4j.WmDailyFileAppender";
    
    /**
     * Log4j 2 appender type names.
     */
    public static final String CONSOLE_APPENDER_TYPE = "Console";
    
    public static final String ROLLING_FILE_APPENDER_TYPE = "RollingFile";
    
    /**
     * log4j 1 writes console targets as System.Out and System.Err, Log4j 2 as SYSTEM_OUT and
     * SYSTEM_ERR.
     */
    public static final String SYSTEM_ERR_LOG4J1 = "System.Err";
    
    public static final String SYSTEM_OUT_LOG4J1 = "System.Out";
    
    public static final String SYSTEM_ERR_LOG4J2 = "SYSTEM_ERR";
    
    public static final String SYSTEM_OUT_LOG4J2 = "SYSTEM_OUT";
    
    
    /**
     * Has a leading and a trailing slash, so LOGCONFIG_FILE can be appended directly.
     */
    public static final String LOGCONFIG_DIR = "/configuration/logging/";
    
    public static final String LOGCONFIG_FILE = "log_config.xml";
    
    public static final String NODE_ROOT = "root";

    public static final String NODE_LOGGER  = "logger";

    public static final String NODE_CATEGORY = "category";

    public static final String NODE_APPENDER = "appender";

    public static final String NODE_LEVEL = "level";

    public static final String NODE_PRIORITY = "priority";

    public static final String NODE_APPREF = "appender-ref";

    public static final String NODE_LAYOUT = "layout";

    public static final String ATTR_REF = "ref";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_VALUE = "value";

    public static final String ATTR_PARAM = "param";

    public static final String ATTR_CLASS = "class";

    public static final String ATTR_CONVERSION_PATERN = "ConversionPattern";

    public static final String ATTR_FILE = "file";

    public static final String ATTR_MAX_FILE_SIZE = "MaxFileSize";

    public static final String ATTR_MAX_BACKUP_INDEX = "MaxBackupIndex";

    public static final String ATTR_THRESHOLD = "threshold";
    
    public static final String ATTR_TARGET = "target";
    
    public static final String ATTR_ADDITIVITY = "additivity";

    /**
     * GeneralLogMigrator treats every key starting with this text as a root logger appender
     * reference.
     */
    public static final String ROOT_LOGGER_APP_REF = "rootLogger.appenderRef";

    /**
     * Each prefix ends with a dot; an element's identifier is the text between the prefix and the
     * next dot, e.g. console in appender.console.name.
     */
    public static final String APPENDER_PREFIX = "appender.";

    public static final String LOGGGER_PREFIX = "logger.";

    public static final String FILTER_PREFIX = "filter.";

    /**
     * Root logger keys carry no identifier, so this prefix alone marks the root logger group.
     */
    public static final String ROOT_LOGGER_PREFIX = "rootLogger.";
    
    public static final String LOGCONFIG_FILE_LOG4J2 = "log_config.properties";
    
    public static final String ROOT_NODE_LEVEL_LOG4J2 = "rootLogger.level";

    public static final String ATTR_TYPE = "type";

    /**
     * These keys hold dots of their own, so after an identifier getAttribute returns them whole,
     * e.g. policies.size.type from appender.file.policies.size.type.
     */
    public static final String ATTR_POLICIES_TYPE = "policies.type";

    public static final String ATTR_POLICIES_SIZE_TYPE = "policies.size.type";

    public static final String ATTR_STRATEGY_TYPE = "strategy.type";

    public static final String ATTR_FILE_NAME = "fileName";

    public static final String ATTR_FILE_PATTERN = "filePattern";

    public static final String ATTR_POLICIES_SIZE_SIZE = "policies.size.size";

    public static final String ATTR_STRATEGY_MAX = "strategy.max";

    public static final String ATTR_FILTER_THRESHOLD_LEVEL = "filter.threshold.level";

    public static final String ATTR_FILTER_THRESHOLD_TYPE = "filter.threshold.type";

    public static final String ATTR_LAYOUT_PATTERN = "layout.pattern";

    public static final String ATTR_LAYOUT_TYPE = "layout.type";

    public static final String ATTR_APP_REF = "appenderRef";

    public static final String ATTR_STATUS = "status";
    
    public static final String ATTR_ROOT_LOGGER = "rootLogger";

    public static final String ATTR_POLICIES_TYPE_DEFAULT_VAL = "Policies";

    public static final String ATTR_POLICIES_SIZE_TYPE_DEFAULT_VAL = "SizeBasedTriggeringPolicy";

    public static final String ATTR_STRATEGY_TYPE_DEFAULT_VAL = "DefaultRolloverStrategy";

    public static final String ATTR_FILTER_THRESHOLD_TYPE_DEFAULT_VAL = "ThresholdFilter";

    public static final String ATTR_LAYOUT_TYPE_DEFAULT_VAL = "PatternLayout";

    /**
     * Date, level padded to five characters, thread, last segment of the logger name, message and
     * line break.
     */
    public static final String ATTR_LAYOUT_DEFAUT_PATTERN_VAL = "%d %-5p [%t] [%c{1}] - %m%n";

    public static final String ATTR_DATE_PATTERN_NAME_VAL = "datePattern";

    public static final String ATTR_DATE_PATTERN_DEFAULT_VAL = "yyyy-MM-dd";

    /**
     * In a Log4j 2 file pattern, %i is the rollover index and %d the date.
     */
    public static final String FILE_NAME_PATTERN_SUFFIX = ".%i.%d";

    /**
     * Log4j 2 lookup of the system property logRoot.
     */
    public static final String FILE_NAME_DEFAULT_ROOT_VAL = "${sys:logRoot}";
    
    /**
     * Filled in order by the instance initializer of an anonymous ArrayList subclass; the entries
     * are top-level Log4j 2 configuration keys, with ATTR_NAME reused for name.
     */
    public static List<String> LOG4J2_STATIC_CONFIG_PROPERTIES = new ArrayList<String>()
    {
        {
            add(ATTR_STATUS);
            add(ATTR_NAME);
            add("packages");
            add("shutdownHook");
            add("shutdownTimeout");
            add("verbose");
            add("advertiser");
            add("dest");
            add("monitorInterval");
        }
    };
    

}
