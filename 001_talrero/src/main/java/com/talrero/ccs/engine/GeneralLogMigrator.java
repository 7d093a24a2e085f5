package com.talrero.ccs.engine;

import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.w3c.dom.Document;

/**
 * Migrates a Journal logging configuration onto an existing Log4j2 properties configuration and
 * returns the merged file as bytes. The instance keeps state across calls (firstAddedKey, the
 * identifier maps), so each migration needs a fresh instance.
 */
public class GeneralLogMigrator {
  private static final String LOGGER_MIGRATED_PREFIX = "logger-migrated";
  private static final String FILTER_MIGRATED_PREFIX = "filter-migrated";
  private static final String APPENDER_MIGRATED_PREFIX = "appender-migrated";
  private static final String TEMP_FILE_NAME = "tempMigratedLogging";
  private static final String TEMP_FILE_EXTENTION = ".properties";
  
  // Temp file the migrated properties are saved to before being read back as bytes
  private File targetConfigFile = null;
  private String firstAddedKey = null;
  private Set<String> targetRootLoggerAppenderRefs = new HashSet<>();
  private Map<String, String> appenderNameToIdentifier = new HashMap<>();
  private Map<String, String> loggerNameToIdentifier = new HashMap<>();
  private Map<String, String> filterTypeToIdentifier = new HashMap<>();

  public byte[] executeMigration(InputStream in, Document documentSource) {
    PropertiesConfiguration targetProperties = new PropertiesConfiguration();
    PropertiesConfiguration migratedProperties;

    try {

      // Create temp file to write the migrated properties to
      targetConfigFile = File.createTempFile(TEMP_FILE_NAME, TEMP_FILE_EXTENTION);

      // Load properties configuration from the input stream, marking its start where the stream
      // supports marks
      in.mark(Integer.MAX_VALUE);
      targetProperties.load(in, StandardCharsets.UTF_8.name());
      
      // Collect existing identifiers from the loaded properties
      populateProperties(targetProperties);
      
      // Rewinds the stream after loading for its next reader, where the stream supports it; the
      // migration does not read it again.
      if (in.markSupported()) {
        in.reset();
      }

      // Create instance to fetch data from the source data format
      LogMigratorFromJournalToLog4j2DataSource migrator =
          new LogMigratorFromJournalToLog4j2DataSource(documentSource);

      // The order matters: appenders must be migrated before the root logger and the loggers,
      // because those read appenderNameToIdentifier to resolve appender references.
      migrateStaticProperties(targetProperties, migrator);

      migrateAppenders(targetProperties, migrator);

      migrateRootLogger(targetProperties, migrator);

      migrateLoggers(targetProperties, migrator);

      migrateFilters(targetProperties, migrator);
      
      migrateUnknownProperties(targetProperties, migrator);

      // The assignment never yields null here, so the save branch always runs.
      if ((migratedProperties = targetProperties) != null) {

        try (FileOutputStream out = new FileOutputStream(targetConfigFile)) {
          migratedProperties.save(out);
          // This rewrites the saved file so that keys added to an existing group sit next to that
          // group rather than at the end.
          fixOrder();

          byte[] result = Files.readAllBytes(targetConfigFile.toPath());
          out.close();
          return result;

        } catch (Exception e) {
          LoggingUtil.logException(this.getClass(),
              "Error on write file " + targetConfigFile.toPath(), e);
        }
      }

    } catch (Exception e) {
      LoggingUtil.logException(this.getClass(), e);
    } finally {
      if (targetConfigFile != null) {
        targetConfigFile.delete();
      }
    }

    // An empty array signals any failure. Callers cannot tell this apart from a valid empty
    // result.
    return new byte[0];
  }

  /**
   * Records the identifiers already present in the target so that migrated entries reuse them
   * instead of creating duplicate groups. For example, "appender.console.name=Foo" maps Foo to
   * "console".
   */
  private void populateProperties(PropertiesConfiguration properties) {   
    for (Iterator iterator = properties.getKeys(); iterator.hasNext(); ) {
      String key = iterator.next().toString();
      // getProperty returns a list for a key that repeats; toString then gives the list text
      // rather than a single value.
      String value = properties.getProperty(key).toString();

      if (key.startsWith(LogConfigurationMigratorConstants.ROOT_LOGGER_APP_REF)) {
        // Store existing root logger appender ref
        targetRootLoggerAppenderRefs.add(value);
      } else if (key.startsWith(LogConfigurationMigratorConstants.APPENDER_PREFIX)) {
        // Store existing appenders identifier with name
        String appenderIdentifier = getIdentifier(key, LogConfigurationMigratorConstants.APPENDER_PREFIX);

        // Only the "<prefix><id>.name" key records a mapping. Other attributes of the same group
        // are ignored here.
        String appenderKeyword = getAttribute(key, LogConfigurationMigratorConstants.APPENDER_PREFIX);

        if (appenderKeyword != null && LogConfigurationMigratorConstants.ATTR_NAME.equals(appenderKeyword)) {
          this.appenderNameToIdentifier.put(value, appenderIdentifier);
        }
      } else if (key.startsWith(LogConfigurationMigratorConstants.LOGGGER_PREFIX)) {
        // Store existing loggers identifier with name
        String loggerIdentifier = getIdentifier(key, LogConfigurationMigratorConstants.LOGGGER_PREFIX);

        String loggerKeyword = getAttribute(key, LogConfigurationMigratorConstants.LOGGGER_PREFIX);

        if (loggerKeyword != null && LogConfigurationMigratorConstants.ATTR_NAME.equals(loggerKeyword)) {
          this.loggerNameToIdentifier.put(value, loggerIdentifier);
        }
      } else if (key.startsWith(LogConfigurationMigratorConstants.FILTER_PREFIX)) {
        // Store existing filter identifier with type
        String filterIdentifier = getIdentifier(key, LogConfigurationMigratorConstants.FILTER_PREFIX);

        String filterKeyword = getAttribute(key, LogConfigurationMigratorConstants.FILTER_PREFIX);

        if (filterKeyword != null && LogConfigurationMigratorConstants.ATTR_TYPE.equals(filterKeyword)) {
          this.filterTypeToIdentifier.put(value, filterIdentifier);
        }
      }
    }
  }

  /**
   * Values that are null or empty are skipped, so an existing target value is never blanked out.
   */
  private void migrateStaticProperties(PropertiesConfiguration targetProperties,
      LogMigratorFromJournalToLog4j2DataSource migrator) {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "Start migrating static properties.");

    Map<String, String> staticProperties = migrator.getSourceStaticProperties();
    for ( Map.Entry<String, String> property : staticProperties.entrySet() ) {
      if (property.getValue() != null && !property.getValue().isEmpty()) {
        // Add static property to target properties
        setProperty(targetProperties, property.getKey(), property.getValue());
      }
    }

    LoggingUtil.log(this.getClass(), Level.DEBUG, "End migrating static properties.");
  }

  private void migrateAppenders(PropertiesConfiguration targetProperties,
      LogMigratorFromJournalToLog4j2DataSource migrator) {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "Start migrating appenders.");

    int appenderIdentifierIndex = 1;
    boolean isNewAppender = false;

    // Reuses the identifier from the target file when the name already exists there. Otherwise it
    // prefers the identifier from the source, and only then falls back to the first of
    // appender-migrated1, 2, and so on that no other appender uses.
    for (String appenderName : migrator.getSourceAppenderNames()) {
      String appenderIdentifier = appenderNameToIdentifier.get(appenderName);

      isNewAppender = appenderIdentifier == null;

      // Get existing an identifier from target file or create new one
      if (isNewAppender) {
        appenderIdentifier = migrator.getSourceAppenderIdentifier(appenderName);

        while (appenderIdentifier == null || appenderNameToIdentifier.containsValue(appenderIdentifier)) {
          appenderIdentifier = APPENDER_MIGRATED_PREFIX + appenderIdentifierIndex;
          appenderIdentifierIndex++;
        }

        // The new name is stored so that the root logger and the loggers migrated later can
        // reference this appender.
        appenderNameToIdentifier.put(appenderName, appenderIdentifier);
      }

      appenderIdentifier = LogConfigurationMigratorConstants.APPENDER_PREFIX + appenderIdentifier;

      LoggingUtil.log(this.getClass(), Level.DEBUG, "Migrating appender with name " + appenderName + ".");

      // Get migrated appender to write to target properties
      Map<String, String> migratedAppender = migrator.getMigratedAppender(appenderName, appenderIdentifier);

      // Add migrated appender to target properties
      putAll(targetProperties, migratedAppender, isNewAppender);
    }

    LoggingUtil.log(this.getClass(), Level.DEBUG, "End migrating appenders.");

  }

  private void migrateRootLogger(PropertiesConfiguration targetProperties,
      LogMigratorFromJournalToLog4j2DataSource migrator) {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "Start migrating root logger.");

    // Get migrated root logger to write to target properties
    Map<String, String> migratedRootLogger = migrator.getMigratedRootLogger(appenderNameToIdentifier);

    //Add migrated root logger to target properties
    putAll(targetProperties, migratedRootLogger, false);

    LoggingUtil.log(this.getClass(), Level.DEBUG, "End migrating appenders.");
  }

  /**
   * Identifiers are resolved as for appenders, except that the source identifier is not consulted.
   */
  private void migrateLoggers(PropertiesConfiguration targetProperties,
      LogMigratorFromJournalToLog4j2DataSource migrator) {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "Start migrating loggers.");

    int loggerIdentifierIndex = 1;
    boolean isNewLogger = false;

    for (String loggerName : migrator.getSourceLoggerNames()) {
      String loggerIdentifier = loggerNameToIdentifier.get(loggerName);

      isNewLogger = loggerIdentifier == null;

      // Get identifier from loggers map or create new one;
      if (isNewLogger) {
        // The index skips numbers the target already uses and otherwise only advances when a new
        // logger is actually written. A null result therefore does not consume a number.
        while (loggerNameToIdentifier.containsValue(LOGGER_MIGRATED_PREFIX + loggerIdentifierIndex)) {
          loggerIdentifierIndex++;
        }
        loggerIdentifier = LOGGER_MIGRATED_PREFIX + loggerIdentifierIndex;
      }

      // An identifier is used as prefix for each target keys
      loggerIdentifier = LogConfigurationMigratorConstants.LOGGGER_PREFIX + loggerIdentifier;

      LoggingUtil.log(this.getClass(), Level.DEBUG, "Migrating logger with name " + loggerName + ".");

      // Get migrated logger to write to target properties
      Map<String, String> migratedLogger = migrator.getMigratedLogger(loggerName,
          loggerIdentifier, this.appenderNameToIdentifier);

      // Add migrated logger to target properties
      if (migratedLogger != null) {

        putAll(targetProperties, migratedLogger, isNewLogger);
        if (isNewLogger) {
          loggerIdentifierIndex++;
        }
      }
    }

    LoggingUtil.log(this.getClass(), Level.DEBUG, "End migrating loggers.");

  }
  
  /**
   * Filters are keyed by type rather than by name, and the type is matched against
   * "filter.<id>.type" keys in the target.
   */
  private void migrateFilters(PropertiesConfiguration targetProperties,
      LogMigratorFromJournalToLog4j2DataSource migrator) {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "Start migrating filters.");

    int filterIdentifierIndex = 1;
    boolean isNewFilter = false;

    for (String filterType : migrator.getSourceFilterTypes()) {
      String filterIdentifier = filterTypeToIdentifier.get(filterType);

      isNewFilter = filterIdentifier == null;

      // Get identifier from filters map or create new one;
      if (isNewFilter) {
        filterIdentifier = FILTER_MIGRATED_PREFIX + filterIdentifierIndex;
      }

      // An identifier is used as prefix for each target keys
      filterIdentifier = LogConfigurationMigratorConstants.FILTER_PREFIX + filterIdentifier;

      LoggingUtil.log(this.getClass(), Level.DEBUG, "Migrating global filter with type " + filterType + ".");

      // Get migrated global filter to write to target properties
      Map<String, String> migratedFilter = migrator.getMigratedFilter(filterType, filterIdentifier);

      // Add migrated filter to target properties
      if (migratedFilter != null) {
        putAll(targetProperties, migratedFilter, isNewFilter);
        if (isNewFilter) {
          filterIdentifierIndex++;
        }
      }
    }

    LoggingUtil.log(this.getClass(), Level.DEBUG, "End migrating loggers.");

  }
  
  private void migrateUnknownProperties(PropertiesConfiguration targetProperties,
      LogMigratorFromJournalToLog4j2DataSource migrator) {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "Start migrating unknown properties.");

    Map<String, String> unknownProperties = migrator.getSourceUnknownProperties();
    for ( Map.Entry<String, String> property : unknownProperties.entrySet() ) {
      if (property.getValue() != null && !property.getValue().isEmpty()) {
        // Add unknown property to target properties
        setProperty(targetProperties, property.getKey(), property.getValue());
      }
    }

    LoggingUtil.log(this.getClass(), Level.DEBUG, "End migrating unknown properties.");
  }

  /**
   * Returns the part between the prefix and the next dot, or null when there is no dot. For
   * example, with the prefix "logger." the key "logger.a.level" gives "a".
   */
  private String getIdentifier(String key, String prefix) {
    String value = key.substring(prefix.length());
    int identifierEnd = value.indexOf(".");

    if (identifierEnd == -1) {
      return null;
    } else {
      return value.substring(0, identifierEnd);
    }
  }

  /**
   * Nothing was added when firstAddedKey is null, so the file is left as saved.
   */
  private void fixOrder() throws Exception {
    if (firstAddedKey == null) {
      return;
    }
    ArrayList<String> lines = new ArrayList<>();
    // The file is read and rewritten in ISO-8859-1, the encoding save wrote it in.
    try (BufferedReader br = new BufferedReader(new FileReader(targetConfigFile, StandardCharsets.ISO_8859_1))) {
      String line;
      while ((line = br.readLine()) != null) {
        lines.add(line);
      }
    }
    fixOrder(lines);
    try (BufferedWriter bw = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(targetConfigFile), StandardCharsets.ISO_8859_1))) {
      for (String line : lines) {
        bw.write(line);
        bw.newLine();
      }
    }
  }

  /**
   * Moves the line at orphanIdx to just after the first earlier line of the same group
   * ("prefix.id." or "rootLogger."). The return value is orphanIdx + 1 whether or not a move was
   * made.
   */
  private int insertOrphanIntoGroup(ArrayList<String> lines, int orphanIdx) {
    String line = lines.get(orphanIdx);

    // This expects a "key=value" line; a line without "=" throws here.
    String key = line.substring(0, line.indexOf("="));
    String prefix = line.substring(0, key.indexOf(".") + 1);

    String parentPrefix;
    if (prefix.startsWith(LogConfigurationMigratorConstants.ROOT_LOGGER_PREFIX)) {
      parentPrefix = prefix;
    } else {
      String identifier = getIdentifier(key, prefix);
      parentPrefix = prefix + identifier + ".";
    }

    for (int i = 0; i < orphanIdx; i++) {
      if (lines.get(i).startsWith(parentPrefix)) {
        String orphan = lines.remove(orphanIdx);
        lines.add(i + 1, orphan);
        break;
      }
    }
    return orphanIdx + 1;
  }

  /**
   * Returns the index of the first line that is neither blank nor a "#" comment, or lines.size()
   * when there is none.
   */
  private int skipBlankAndComments(ArrayList<String> lines, int idx) {
    for (; idx < lines.size(); idx++) {
      if (!lines.get(idx).isEmpty() && !lines.get(idx).startsWith("#")) {
        break;
      }
    }

    return idx;
  }

  /**
   * Returns the part after "<prefix><id>.", or null when it is missing or empty. For example, with
   * the prefix "appender." the key "appender.x.layout.type" gives "layout.type".
   */
  private String getAttribute(String key, String prefix) {
    String value = key.substring(prefix.length());
    int identifierEnd = value.indexOf(".");

    if (identifierEnd == -1 || identifierEnd + 1 >= value.length()) {
      return null;
    } else {
      return value.substring(identifierEnd + 1);
    }
  }

  /**
   * A new logger or appender group starts at its ".name" line. That whole contiguous group, and
   * the blank lines, comments and new groups after it, are skipped so they stay in place; any
   * other line is returned unchanged as a candidate orphan.
   */
  private int skipGroup(ArrayList<String> lines, int idx) {
    if (idx >= lines.size()) {
      return idx;
    }
    String line = lines.get(idx);

    String key = line.substring(0, line.indexOf("=")).trim();
    String prefix = line.substring(0, key.indexOf(".") + 1);

    if (!(prefix.equals(LogConfigurationMigratorConstants.LOGGGER_PREFIX)
        || prefix.equals(LogConfigurationMigratorConstants.APPENDER_PREFIX))) {
      return idx;
    }
    String attr = getAttribute(key, prefix);
    // getAttribute can return null for a key such as "logger.x", and that throws here.
    if (!attr.equals(LogConfigurationMigratorConstants.ATTR_NAME)) {
      return idx;
    }

    String groupIdentifier = prefix + getIdentifier(key, prefix) + ".";
    idx++;

    for (; idx < lines.size(); idx++) {
      if (!lines.get(idx).startsWith(groupIdentifier)) {
        return skipGroup(lines, skipBlankAndComments(lines, idx));
      }
    }

    return idx;
  }

  /**
   * Scanning starts at the first line added by the migration, because everything before it is
   * original content that is left untouched.
   */
  private void fixOrder(ArrayList<String> lines) {
    int firstAddedKeyIdx = -1;
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).startsWith(firstAddedKey)) {
        firstAddedKeyIdx = i;
        break;
      }
    }

    for (int i = firstAddedKeyIdx; i < lines.size(); i = insertOrphanIntoGroup(lines, i)) {
      i = skipBlankAndComments(lines, i);
      i = skipGroup(lines, i);
      if (i >= lines.size()) {
        break;
      }
    }
  }


  private void putAll(PropertiesConfiguration propsConfig, Map<String, String> map,
      boolean isNewElement) {

    PropertiesConfigurationLayout layout = propsConfig.getLayout();
    boolean blankAdded = false;
    for (String key : map.keySet()) {
      // One blank line goes before the first key of a new element only, separating it visually.
      // With HashMap order, that first key is arbitrary.
      if (isNewElement && !blankAdded) {
        layout.setBlancLinesBefore(key, 1);
        blankAdded = true;
      }
      setProperty(propsConfig, key, map.get(key));
    }

  }

  /**
   * Remembers the first key that did not already exist in the target and is written (a null value
   * writes nothing). fixOrder uses it to find where the appended lines begin.
   */
  private void setProperty(PropertiesConfiguration props, String key, String value) {
    if (firstAddedKey == null && value != null) {
      if (props.getProperty(key) == null) {
        firstAddedKey = key;
      }
    }
    props.setProperty(key, value);
  }

}
