/*
 * Holds the shared key names and default values for turning a log4j 1 XML logging configuration
 * into a log4j2 properties file: XML node and attribute names on the source side, and key
 * prefixes, attribute suffixes and default values on the target side. GeneralLogMigrator reads and
 * sorts target keys by the prefixes; keys are split as prefix, identifier, then attribute after
 * the first dot.
 */
package com.talrero.ccs.engine;

import java.util.ArrayList;
import java.util.List;

public class LogConfigurationMigratorConstants {

  // Appenders
  public static final String CONSOLE_APPENDER_CLASS = "org.apache.log4j.ConsoleAppender";
  public static final String ROLLING_FILE_APPENDER_CLASS = "org.apache.log4j.RollingFileAppender";
  public static final String DEYLY_FILE_APPENDER_CLASS =
      "com.talrero.sc.logging.log4j.WmDailyFileAppender";

  public static final String CONSOLE_APPENDER_TYPE = "Console";
  public static final String ROLLING_FILE_APPENDER_TYPE = "RollingFile";

  public static final String SYSTEM_ERR_LOG4J1 = "System.Err";
  public static final String SYSTEM_OUT_LOG4J1 = "System.Out";
  public static final String SYSTEM_ERR_LOG4J2 = "SYSTEM_ERR";
  public static final String SYSTEM_OUT_LOG4J2 = "SYSTEM_OUT";

  // Common for log4j1 and log4j2
  public static final String LOGCONFIG_DIR = "/configuration/logging/";
  public static final String LOGCONFIG_FILE = "log_config.xml";

  public static final String NODE_ROOT = "root";
  public static final String NODE_LOGGER = "logger";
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


  // ==============================Log4jSpecific===========================================
  // ======================================================================================
  public static final String ROOT_LOGGER_APP_REF = "rootLogger.appenderRef";
  /**
   * The trailing dot matters, because skipGroup compares the key text up to and including its
   * first dot with these prefixes. For example, "appender.console.name" with this prefix gives
   * identifier "console" and attribute "name".
   */
  public static final String APPENDER_PREFIX = "appender.";
  public static final String LOGGGER_PREFIX = "logger.";
  public static final String FILTER_PREFIX = "filter.";
  /**
   * insertOrphanIntoGroup treats a rootLogger line's own prefix as its group, since root-logger
   * keys carry no identifier between the prefix and the attribute.
   */
  public static final String ROOT_LOGGER_PREFIX = "rootLogger.";

  public static final String LOGCONFIG_FILE_LOG4J2 = "log_config.properties";
  public static final String ROOT_NODE_LEVEL_LOG4J2 = "rootLogger.level";

  // Common Attributes
  public static final String ATTR_TYPE = "type";

  // Appender Attributes

  // Common
  public static final String ATTR_POLICIES_TYPE = "policies.type";

  // File Appender
  public static final String ATTR_POLICIES_SIZE_TYPE = "policies.size.type";
  /**
   * Appender attributes can span several dots: in "appender.file.policies.size.size" getAttribute
   * returns "policies.size.size" while getIdentifier returns "file".
   */
  public static final String ATTR_STRATEGY_TYPE = "strategy.type";
  public static final String ATTR_FILE_NAME = "fileName";

  // RollingFile Appender

  public static final String ATTR_FILE_PATTERN = "filePattern";
  public static final String ATTR_POLICIES_SIZE_SIZE = "policies.size.size";
  public static final String ATTR_STRATEGY_MAX = "strategy.max";
  /**
   * Written under an appender, these keys begin with APPENDER_PREFIX, so populateProperties files
   * them with that appender and not as global filters.
   */
  public static final String ATTR_FILTER_THRESHOLD_LEVEL = "filter.threshold.level";
  public static final String ATTR_FILTER_THRESHOLD_TYPE = "filter.threshold.type";

  // Common for Both
  public static final String ATTR_LAYOUT_PATTERN = "layout.pattern";
  public static final String ATTR_LAYOUT_TYPE = "layout.type";

  // LoggerSpecific
  public static final String ATTR_APP_REF = "appenderRef";

  // Const values
  public static final String ATTR_STATUS = "status";
  public static final String ATTR_ROOT_LOGGER = "rootLogger";
  
  /**
   * Nine key names, added by an instance initializer of an anonymous ArrayList subclass; unlike
   * the names above, this list is not final.
   */
  public static List<String> LOG4J2_STATIC_CONFIG_PROPERTIES = new ArrayList<String>(){{
      add(ATTR_STATUS); 
      add(ATTR_NAME); 
      add("packages"); 
      add("shutdownHook"); 
      add("shutdownTimeout"); 
      add("verbose"); 
      add("advertiser"); 
      add("dest"); 
      add("monitorInterval");
  }};

  // Default values
  public static final String ATTR_POLICIES_TYPE_DEFAULT_VAL = "Policies";
  public static final String ATTR_POLICIES_SIZE_TYPE_DEFAULT_VAL = "SizeBasedTriggeringPolicy";
  public static final String ATTR_STRATEGY_TYPE_DEFAULT_VAL = "DefaultRolloverStrategy";
  public static final String ATTR_FILTER_THRESHOLD_TYPE_DEFAULT_VAL = "ThresholdFilter";
  public static final String ATTR_LAYOUT_TYPE_DEFAULT_VAL = "PatternLayout";
  /**
   * In log4j2 pattern syntax: date, level left-aligned and padded to five characters, thread, last
   * segment of the logger name, message, newline.
   */
  public static final String ATTR_LAYOUT_DEFAUT_PATTERN_VAL = "%d %-5p [%t] [%c{1}] - %m%n";
  public static final String ATTR_DATE_PATTERN_NAME_VAL = "datePattern";
  public static final String ATTR_DATE_PATTERN_DEFAULT_VAL = "yyyy-MM-dd";
  public static final String FILE_NAME_PATTERN_SUFFIX = ".%i.%d";
  /**
   * Uses the log4j2 "sys:" lookup, so the value is resolved from the logRoot system property when
   * the configuration is loaded.
   */
  public static final String FILE_NAME_DEFAULT_ROOT_VAL = "${sys:logRoot}";
}
