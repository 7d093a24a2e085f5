/*
 * Merges a log configuration described by an XML document into an existing Log4j 2 style
 * properties file and returns the merged file as UTF-8 bytes. executeMigration reads the target
 * properties and indexes the identifiers of its named appenders, named loggers and typed filters.
 * It then lets the data-source migrator produce key maps for static properties, appenders, the
 * root logger, loggers, filters and unknown properties, in that order, so the appender
 * name-to-identifier map is complete before the root logger and loggers refer to it. setProperty
 * remembers the first newly added key, and after writing, the file is reordered from that key on
 * so stray keys rejoin their groups. The maps and that key are filled during a call and never
 * cleared.
 */
package com.talrero.ccs.util.migrators.logging;

import static com.talrero.ccs.util.migrators.logging.LogConfigurationMigratorConstants.*;

import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class GeneralLogMigrator
{
    /**
     * Generated identifiers are these prefixes followed by a counter starting at 1, e.g.
     * logger-migrated1; the element prefix such as logger. is added afterwards.
     */
    private static final String LOGGER_MIGRATED_PREFIX      = "logger-migrated";
    private static final String FILTER_MIGRATED_PREFIX      = "filter-migrated";
    private static final String APPENDER_MIGRATED_PREFIX    = "appender-migrated";
    /**
     * createTempFile puts a generated part between this name and the extension.
     */
    private static final String TEMP_FILE_NAME              = "tempMigratedLogging";
    private static final String TEMP_FILE_EXTENTION         = ".properties";

    /**
     * Temporary file that holds the written properties while fixOrder rewrites it;
     * executeMigration deletes it in its finally block.
     */
    private File targetConfigFile;
    /**
     * Key of the first property that was absent from the target and got a value; fixOrder reorders
     * the written lines from this key on. It stays null when nothing new is added, and fixOrder
     * then leaves the file as written.
     */
    private String firstAddedKey;

    /**
     * Values of every target key that starts with rootLogger.appenderRef, collected by
     * populateProperties.
     */
    private Set<String>              targetRootLoggerAppenderRefs;
    /**
     * Appender name to identifier, e.g. STDOUT to console for appender.console.name = STDOUT;
     * seeded from the target and extended with new appenders so the root logger and logger steps
     * can resolve them.
     */
    private Map<String, String>      appenderNameToIdentifier;
    /**
     * Logger name to identifier from logger.X.name keys of the target; new loggers are not added
     * here.
     */
    private Map<String, String>      loggerNameToIdentifier;
    /**
     * Filter type to identifier, from keys of the form filter.X.type.
     */
    private Map<String, String>      filterTypeToIdentifier;

    /**
     * When null, messages go to LoggingUtil instead.
     */
    private Logger                                              m_logger;

    public GeneralLogMigrator(Logger p_logger)
    {
        targetConfigFile          = null;
        firstAddedKey             = null;
        targetRootLoggerAppenderRefs = new HashSet<>();
        appenderNameToIdentifier = new HashMap<>();
        loggerNameToIdentifier   = new HashMap<>();
        filterTypeToIdentifier   = new HashMap<>();
        m_logger = p_logger;
    }

    /**
     * Returns the merged properties as UTF-8 bytes, or an empty array if reading, migrating or
     * writing throws; failures are logged, not rethrown. The stream is read as UTF-8 text in
     * properties format.
     */
    public byte[] executeMigration(InputStream in, Document documentSource)
    {
        PropertiesConfiguration     migratedProperties = null;
        PropertiesConfiguration     targetProperties   = new PropertiesConfiguration();

        try
        {
            // Created before reading, so the finally block can delete it whichever later step
            // fails.
            targetConfigFile = File.createTempFile(TEMP_FILE_NAME, TEMP_FILE_EXTENTION);

            // Marks the start so that the stream can be rewound; a no-op where marks are unsupported.
            in.mark(Integer.MAX_VALUE);
            targetProperties.read(new InputStreamReader(in, StandardCharsets.UTF_8.name()));

            // Must run before any migrate step: the lookups it fills decide whether an element is
            // new and which identifiers are taken.
            populateProperties(targetProperties);

            // Rewinds the caller's stream for its next reader where the stream supports it; the
            // migration itself does not read it again.
            if (in.markSupported())
            {
                in.reset();
            }

            // The XML document is only handed to this migrator, which supplies every migrated key
            // map below.
            LogMigratorFromJournalToLog4j2DataSource migrator = new LogMigratorFromJournalToLog4j2DataSource(documentSource, m_logger);

            migrateStaticProperties(targetProperties, migrator);

            // Appenders go before the root logger and loggers because those steps resolve appender
            // names through appenderNameToIdentifier, which this step extends with new appenders.
            migrateAppenders(targetProperties, migrator);

            migrateRootLogger(targetProperties, migrator);

            migrateLoggers(targetProperties, migrator);

            migrateFilters(targetProperties, migrator);

            migrateUnknownProperties(targetProperties, migrator);

            migratedProperties = targetProperties;



            if (migratedProperties != null)
            {
                try(FileOutputStream out = new FileOutputStream(targetConfigFile))
                {
                    migratedProperties.write(new OutputStreamWriter(out, StandardCharsets.UTF_8.name()));

                    // Reorders the temporary file in place after the library has written it, so
                    // the bytes read next include the reordering.
                    fixOrder();

                    byte[] result = Files.readAllBytes(targetConfigFile.toPath());

                    out.close();

                    return result;
                }
                catch( Exception e )
                {
                    logException(getClass(), "Error on write file " + targetConfigFile.toPath(), e);
                }
            }
        }
        catch( Exception e )
        {
            logException(getClass(), e);
        }
        finally
        {
            if (targetConfigFile != null)
            {
                targetConfigFile.delete();
            }
        }
        // Reached after any logged failure.
        return new byte[0];
    }

    /**
     * Indexes existing target elements. Only keys with a single segment after the identifier
     * count: appender.console.name = STDOUT maps STDOUT to console, while
     * appender.console.layout.type is ignored because its attribute is layout.type. The branches
     * are exclusive by prefix.
     */
    private void populateProperties(PropertiesConfiguration properties)
    {
        Iterator  keys  = properties.getKeys();
        while (keys.hasNext() )
        {
            String  key   = keys.next().toString();
            String  value = properties.getProperty(key).toString();

            // A prefix match, so any key beginning with this text counts, such as
            // rootLogger.appenderRef.stdout.ref.
            if(key.startsWith(ROOT_LOGGER_APP_REF))
            {
                targetRootLoggerAppenderRefs.add(value);
            }
            else
            {
                if(key.startsWith(APPENDER_PREFIX))
                {
                    String appenderIdentifier = getIdentifier(key, APPENDER_PREFIX);
                    String appenderKeyword    = getAttribute(key, APPENDER_PREFIX);

                    if(appenderKeyword != null &&  ATTR_NAME.equals(appenderKeyword))
                    {
                        // A repeated name keeps the identifier of the last key iterated.
                        appenderNameToIdentifier.put(value, appenderIdentifier);
                    }
                }
                else
                {
                    if(key.startsWith(LOGGGER_PREFIX))
                    {
                        String loggerIdentifier = getIdentifier(key, LOGGGER_PREFIX);
                        String loggerKeyword    = getAttribute(key, LOGGGER_PREFIX);

                        if(loggerKeyword != null && ATTR_NAME.equals(loggerKeyword))
                        {
                            loggerNameToIdentifier.put(value, loggerIdentifier);
                        }
                    }
                    else
                    {
                        if(key.startsWith(FILTER_PREFIX))
                        {
                            String filterIdentifier = getIdentifier(key, FILTER_PREFIX);
                            String filterKeyword    = getAttribute(key, FILTER_PREFIX);

                            if(filterKeyword != null && ATTR_TYPE.equals(filterKeyword))
                            {
                                filterTypeToIdentifier.put(value, filterIdentifier);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Skipping null or empty values lets an existing target value survive when the source has
     * none.
     */
    private void migrateStaticProperties(PropertiesConfiguration  targetProperties,
                                         LogMigratorFromJournalToLog4j2DataSource dataSourceMigrator)
    {
        log(getClass(), Level.DEBUG, "Start migrating static properties.");

        Map<String, String> staticProperties = dataSourceMigrator.getSourceStaticProperties();

        for(Map.Entry<String, String> property : staticProperties.entrySet())
        {
            if(property.getValue() == null || property.getValue().isEmpty())
            {
                continue;
            }

            setProperty(targetProperties, property.getKey(), property.getValue());
        }
        log(getClass(), Level.DEBUG, "End migrating static properties.");
    }

    private void migrateAppenders(PropertiesConfiguration  targetProperties,
                                  LogMigratorFromJournalToLog4j2DataSource dataSourceMigrator)
    {
        log(getClass(), Level.DEBUG, "Start migrating appenders.");

        // Shared by all new appenders of this call, so generated numbers are not repeated within
        // it.
        int     appenderIdentifierIndex = 1;
        boolean isNewAppender           = false;

        for (String appenderName : dataSourceMigrator.getSourceAppenderNames())
        {
            String appenderIdentifier = appenderNameToIdentifier.get(appenderName);

            // An appender whose name the target already defines reuses the target identifier, so
            // its keys overwrite that group instead of starting a new one.
            isNewAppender = appenderIdentifier == null;

            if(isNewAppender)
            {
                // A new appender keeps the source's own identifier when there is one that no other
                // appender uses. Otherwise it gets the first free one of appender-migrated1,
                // appender-migrated2 and so on, and the counter advances only when a generated
                // name is tried.
                appenderIdentifier = dataSourceMigrator.getSourceAppenderIdentifier(appenderName);

                // For example, with source identifier console and appender.console already in the
                // target, appender-migrated1 is tried next, then appender-migrated2 if that is
                // taken too.
                while(appenderIdentifier == null || appenderNameToIdentifier.containsValue(appenderIdentifier))
                {
                    appenderIdentifier = APPENDER_MIGRATED_PREFIX + appenderIdentifierIndex;
                    appenderIdentifierIndex++;
                }

                // Registering the identifier marks it as taken for later appenders and lets the
                // root logger and logger steps resolve this name.
                appenderNameToIdentifier.put(appenderName, appenderIdentifier);
            }

            appenderIdentifier = APPENDER_PREFIX + appenderIdentifier;

            log(getClass(), Level.DEBUG, "Migrating appender with name " + appenderName + ".");

            Map<String, String> migratedAppender = dataSourceMigrator.getMigratedAppender(appenderName, appenderIdentifier);

            // Only a new appender gets a blank line before its first key.
            putAll(targetProperties, migratedAppender, isNewAppender);
        }
        log(getClass(), Level.DEBUG, "End migrating appenders.");
    }

    private void migrateRootLogger(PropertiesConfiguration  targetProperties,
                                   LogMigratorFromJournalToLog4j2DataSource dataSourceMigrator)
    {
        log(getClass(), Level.DEBUG, "Start migrating root logger.");

        // Root logger keys are never treated as a new group, so no blank line is added; appender
        // names are resolved through the map built by migrateAppenders.
        Map<String, String> migratedRootLogger = dataSourceMigrator.getMigratedRootLogger(appenderNameToIdentifier);

        putAll(targetProperties, migratedRootLogger, false);


        log(getClass(), Level.DEBUG, "End migrating appenders.");
    }

    private void migrateLoggers(PropertiesConfiguration  targetProperties,
                                LogMigratorFromJournalToLog4j2DataSource dataSourceMigrator)
    {
        log(getClass(), Level.DEBUG, "Start migrating loggers.");

        int     loggerIdentifierIndex = 1;
        boolean isNewLogger           = false;

        for (String loggerName : dataSourceMigrator.getSourceLoggerNames())
        {
            String loggerIdentifier = loggerNameToIdentifier.get(loggerName);

            isNewLogger = loggerIdentifier == null;

            if(isNewLogger)
            {
                // The counter skips numbers the target already uses and otherwise advances only
                // after a non-null migration is stored, so skipped loggers leave no gaps. For
                // example, the first new logger that is kept becomes logger.logger-migrated1.
                while (loggerNameToIdentifier.containsValue(LOGGER_MIGRATED_PREFIX + loggerIdentifierIndex))
                {
                    loggerIdentifierIndex++;
                }
                loggerIdentifier = LOGGER_MIGRATED_PREFIX + loggerIdentifierIndex;
            }

            // An existing logger keeps its target identifier, e.g. logger.app, so its keys replace
            // that group's values.
            loggerIdentifier = LOGGGER_PREFIX + loggerIdentifier;

            log(getClass(), Level.DEBUG, "Migrating logger with name " + loggerName + ".");

            Map<String, String>  migratedLogger = dataSourceMigrator.getMigratedLogger(loggerName, loggerIdentifier, appenderNameToIdentifier);

            if(migratedLogger != null)
            {
                putAll(targetProperties, migratedLogger, isNewLogger);
                if (isNewLogger)
                {
                    loggerIdentifierIndex ++;
                }
            }
        }
        log(getClass(), Level.DEBUG, "End migrating loggers.");
    }

    private void migrateFilters(PropertiesConfiguration targetProperties,
                                LogMigratorFromJournalToLog4j2DataSource dataSourceMigrator)
    {
        log(getClass(), Level.DEBUG, "Start migrating filters.");

        int     filterIdentifierIndex = 1;
        boolean isNewFilter           = false;

        for (String filterType : dataSourceMigrator.getSourceFilterTypes())
        {
            String filterIdentifier = filterTypeToIdentifier.get(filterType);

            isNewFilter = filterIdentifier == null;

            // New filter identifiers run filter-migrated1, filter-migrated2 and so on in the order
            // of non-null results.
            if(isNewFilter)
            {
                filterIdentifier = FILTER_MIGRATED_PREFIX + filterIdentifierIndex;
            }

            filterIdentifier = FILTER_PREFIX + filterIdentifier;

            log(getClass(), Level.DEBUG, "Migrating global filter with type " + filterType + ".");

            // A null result writes nothing, and the counter stays for the next new filter.
            Map<String, String>  migratedFilter = dataSourceMigrator.getMigratedFilter(filterType, filterIdentifier);

            if(migratedFilter != null)
            {
                putAll(targetProperties, migratedFilter, isNewFilter);
                if (isNewFilter)
                {
                    filterIdentifierIndex ++;
                }
            }
        }
        log(getClass(), Level.DEBUG, "End migrating loggers.");
    }

    /**
     * Same copying rule as migrateStaticProperties: entries with null or empty values are skipped.
     */
    private void migrateUnknownProperties(PropertiesConfiguration  targetProperties,
                                          LogMigratorFromJournalToLog4j2DataSource dataSourceMigrator)
    {
        log(getClass(), Level.DEBUG, "Start migrating unknown properties.");

        Map<String, String> unknownProperties = dataSourceMigrator.getSourceUnknownProperties();

        for(Map.Entry<String, String> property : unknownProperties.entrySet())
        {
            if(property.getValue() == null || property.getValue().isEmpty())
            {
                continue;
            }

            setProperty(targetProperties, property.getKey(), property.getValue());
        }

        log(getClass(), Level.DEBUG, "End migrating unknown properties.");
    }

    /**
     * Returns the text between the prefix and the next dot, e.g. console for appender.console.name
     * with prefix appender.; null when no dot follows. Only the prefix length is used, so the key
     * must start with it.
     */
    private String getIdentifier(String key, String prefix)
    {
        String  value = key.substring(prefix.length());
        int     identifierEnd = value.indexOf(".");

        if(identifierEnd == -1)
        {
            return null;
        }

        return value.substring(0, identifierEnd);
    }

    /**
     * Rewrites the temporary file line by line so that keys appended at the end for already
     * existing elements move back next to their groups.
     */
    private void fixOrder() throws Exception
    {
        // Nothing new was added, so the file stays as the library wrote it.
        if (firstAddedKey == null)
        {
            return;
        }

        ArrayList<String> lines = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(targetConfigFile, StandardCharsets.UTF_8)))
        {
            for (String line; (line = br.readLine()) != null;)
            {
                lines.add(line);
            }
        }
        fixOrder(lines);
        // newLine writes the platform line separator after each line.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetConfigFile), StandardCharsets.UTF_8)))
        {
            for (String line : lines)
            {
                bw.write(line);
                bw.newLine();
            }
        }
    }

    /**
     * Moves the line at orphanIdx to just after the first earlier line of its group: for
     * logger.a.level = info the group is lines starting with logger.a., and for rootLogger.level
     * every rootLogger. line. With no earlier match the line stays. Returning orphanIdx + 1
     * reaches the line that followed the orphan in both cases, since removing at orphanIdx and
     * inserting before it leaves later lines where they were.
     */
    private int insertOrphanIntoGroup(ArrayList<String> lines, int orphanIdx)
    {
        String line = lines.get(orphanIdx);
        // The key keeps any spaces written before the equals sign; the identifier is unaffected
        // because it ends at the next dot.
        String key = line.substring(0, line.indexOf("="));

        // Includes the first dot, e.g. logger. from logger.a.level.
        String  prefix          = key.substring(0, key.indexOf(".") + 1);
        String  parentPrefix;

        // Root logger keys have no identifier segment, so the whole rootLogger. prefix forms the
        // group.
        if (prefix.startsWith(ROOT_LOGGER_PREFIX))
        {
            parentPrefix = prefix;
        }
        else
        {
            String identifier = getIdentifier(key, prefix);
            parentPrefix = prefix + identifier + ".";
        }

        for (int i = 0; i < orphanIdx; i++)
        {
            if (lines.get(i).startsWith(parentPrefix))
            {
                String orphan = lines.remove(orphanIdx);
                // i is below orphanIdx, so the removal does not shift the insert position.
                lines.add(i + 1, orphan);
                break;
            }
        }

        return orphanIdx + 1;
    }

    /**
     * Returns the first index from idx on whose line is neither empty nor starts with #, or
     * lines.size() when none is left; a whitespace-only line counts as content.
     */
    private int skipBlankAndComments(ArrayList<String> lines, int idx)
    {
        for (; idx < lines.size(); idx++)
        {
            if (!lines.get(idx).isEmpty() && !lines.get(idx).startsWith("#"))
            {
                return idx;
            }
        }

        return idx;
    }

    /**
     * Returns everything after the identifier, e.g. layout.type for appender.console.layout.type;
     * null when no dot follows the identifier or nothing follows that dot.
     */
    private String getAttribute(String key, String prefix)
    {
        String  value = key.substring(prefix.length());
        int     identifierEnd = value.indexOf(".");

        if(identifierEnd == -1 || identifierEnd + 1 >= value.length())
        {
            return null;
        }

        return value.substring(identifierEnd + 1);
    }

    /**
     * When idx is the name line of an appender or logger group, skips every following line of that
     * group, and the blank lines, comments and new groups after it. Such a group was added as a
     * whole and is already contiguous. For any other line, idx is returned unchanged.
     */
    private int skipGroup(ArrayList<String> lines, int idx)
    {
        if (idx >= lines.size())
        {
            return idx;
        }
        String line = lines.get(idx);
        // Trimmed so that a line written as key = value leaves no trailing space that would stop
        // the attribute matching name.
        String key = line.substring(0, line.indexOf("=")).trim();
        String prefix = key.substring(0, key.indexOf(".") + 1);

        // Only appender and logger groups are skipped; filter and rootLogger lines are left to
        // insertOrphanIntoGroup.
        if (!(prefix.equals(APPENDER_PREFIX) || prefix.equals(LOGGGER_PREFIX)))
        {
            return idx;
        }

        String attr = getAttribute(key, prefix);
        if (!attr.equals(ATTR_NAME))
        {
            return idx;
        }

        // e.g. appender.console. for appender.console.name.
        String groupIdentifier = prefix + getIdentifier(key, prefix) + ".";

        idx++;

        for (; idx < lines.size(); idx++)
        {
            if (!lines.get(idx).startsWith(groupIdentifier))
            {
                // Recursion covers several new groups in a row and stops at the first line that is
                // not a name line.
                return skipGroup(lines, skipBlankAndComments(lines, idx));
            }
        }

        return idx;
    }
    /**
     * Walks from the first added key to the end. Whole new groups, which start with their name
     * line, are skipped; any other content line is taken as a key added to an existing element and
     * moved into its group, and the scan goes on with the next line.
     */
    private void fixOrder(ArrayList<String> lines)
    {
        int firstAddedKeyIdx = -1;
        for (int i = 0; i < lines.size(); i++)
        {
            // Prefix match on the raw line, because each written line starts with its key.
            if (lines.get(i).startsWith(firstAddedKey))
            {
                firstAddedKeyIdx = i;
                break;
            }
        }

        // The update step runs only for lines that are not blank, not comments and not inside a
        // skipped group.
        for (; firstAddedKeyIdx < lines.size(); firstAddedKeyIdx = insertOrphanIntoGroup(lines, firstAddedKeyIdx))
        {
            firstAddedKeyIdx = skipBlankAndComments(lines, firstAddedKeyIdx);
            firstAddedKeyIdx = skipGroup(lines, firstAddedKeyIdx);

            if (firstAddedKeyIdx >= lines.size())
            {
                break;
            }
        }
    }

    /**
     * Writes every entry through setProperty so the first added key is still tracked. The blank
     * line goes before whichever key the map iterates first, so the map's iteration order decides
     * where a new group starts.
     */
    private void putAll(PropertiesConfiguration propsConfig,
                        Map<String, String>     map,
                        boolean                 isNewElement)
    {
        PropertiesConfigurationLayout layout = propsConfig.getLayout();
        boolean blankAdded = false;
        for (String key : map.keySet())
        {
            if (isNewElement && !blankAdded)
            {
                /* Add a blank line before new group */
                layout.setBlancLinesBefore(key, 1);
                blankAdded = true;
            }
            setProperty(propsConfig, key, map.get(key));
        }
    }

    /**
     * Records only the first key that was absent before this call and is written, since a null
     * value writes nothing. Later keys never replace it.
     */
    private void setProperty(PropertiesConfiguration props,
                             String key,
                             String value)
    {
        if (firstAddedKey == null && value != null && props.getProperty(key) == null)
        {
            firstAddedKey = key;
        }
        props.setProperty(key, value);
    }

    /**
     * With a logger supplied, every message goes out at info level and p_level and p_class are not
     * used.
     */
    private void log( Class<? extends GeneralLogMigrator> p_class,
                      Level                               p_level,
                      String p_message)
    {
        if (m_logger != null )
        {
            m_logger.info(p_message);
        }
        else
        {
            LoggingUtil.log(p_class, p_level, p_message);
        }
    }

    /**
     * With a logger supplied, the exception is logged at info level under the message ERROR.
     */
    private void logException( Class<? extends GeneralLogMigrator>  p_class,
                               Exception     p_e )
    {

        if (m_logger != null )
        {
            m_logger.info("ERROR", p_e);
        }
        else
        {
            LoggingUtil.logException(p_class, p_e);
        }
    }

    private void logException(Class<? extends GeneralLogMigrator> p_class, String p_message, Exception p_e)
    {

        if (m_logger != null )
        {
            m_logger.error(p_message, p_e);
        }
        else
        {
            LoggingUtil.logException(p_class, p_message, p_e);
        }
    }
}
