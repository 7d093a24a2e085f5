/*
 * Feeds small hand-written XML documents to the migrators and checks the edited DOM or the
 * produced properties. parse reads the test documents without schema validation through XMLHelper,
 * which keeps the whitespace text nodes the migrators copy as indentation. The mail and event
 * publication tests pass defaults as an InputSource and a stored version; the logging test
 * converts a log4j 1 journal configuration to log4j2 properties against supplied defaults and
 * checks that GeneralLogMigrator yields the same bytes.
 */
package com.talrero.ccs.util.migrators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.ccs.util.migrators.logging.GeneralLogMigrator;
import com.talrero.ccs.util.xml.XMLHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class MigratorsTest {

	private static Document parse(String xml) throws Exception {
		return XMLHelper.getNonValidatedDocument(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void mailSettingsBefore97GainSocketTimeoutFromTheDefaults() throws Exception {
		// The defaults carry SocketTimeout 60000, which both settings documents lack.
		InputSource defaults = new InputSource(new ByteArrayInputStream(("<properties>\n"
				+ "  <entry key=\"Host\"><value>localhost</value></entry>\n"
				+ "  <entry key=\"SocketTimeout\"><value>60000</value></entry>\n</properties>").getBytes(StandardCharsets.UTF_8)));
		Document current = parse("<properties>\n  <entry key=\"Host\"><value>mail</value></entry>\n</properties>");
		Document recent = parse("<properties>\n  <entry key=\"Host\"><value>mail</value></entry>\n</properties>");

		assertTrue(MailSettingsMigrator.convertMailSettingsTo9700(defaults, current, "9.6.0.0", null));
		assertTrue(MailSettingsMigrator.convertMailSettingsTo9700(defaults, recent, "9.7.0.0", null));

		NodeList entries = current.getElementsByTagName("entry");
		// Yields null when no entry has that key, which would fail the next assertion.
		Element timeout = XMLHelper.getElementByAttribute("key", "SocketTimeout", entries);
		assertEquals("60000", timeout.getTextContent());
		// The new entry is preceded by the same newline and two spaces that indent its siblings.
		assertEquals("\n  ", timeout.getPreviousSibling().getNodeValue());
		assertEquals(1, recent.getElementsByTagName("entry").getLength());
	}

	@Test
	void eventPublicationSettingsBefore96GainProcessTrackingEntries() throws Exception {
		InputSource defaults = new InputSource(new ByteArrayInputStream(("<properties>\n"
				+ "  <entry key=\"RuleViolationEventsEnabled\"><value>false</value></entry>\n"
				+ "  <entry key=\"RuleViolationEventFilterOption\"><value>all</value></entry>\n"
				+ "  <entry key=\"RuleViolationEventFilterList\"><value></value></entry>\n"
				+ "  <entry key=\"ProcessTrackingEventsEnabled\"><value>false</value></entry>\n"
				+ "  <entry key=\"ProcessTrackingEventFilterOption\"><value>all</value></entry>\n"
				+ "  <entry key=\"ProcessTrackingEventFilterList\"><value></value></entry>\n"
				+ "  <entry key=\"KPIEventFilterList\"><value></value></entry>\n</properties>").getBytes(StandardCharsets.UTF_8)));
		// The settings hold only two of the seven default keys, none of them for process tracking.
		Document settings = parse("<properties>\n  <entry key=\"RuleViolationEventsEnabled\"><value>true</value></entry>\n"
				+ "  <entry key=\"KPIEventFilterList\"><value></value></entry>\n</properties>");

		assertTrue(EventPublicationPropertiesMigrator.convertEventPublicationProperties(defaults, settings, "9.5.1.0"));

		assertNotNull(XMLHelper.getElementByAttribute("key", "ProcessTrackingEventFilterList", settings.getElementsByTagName("entry")));
	}

	@Test
	void journalLoggingBecomesLog4j2Properties() throws Exception {
		// FILE is a rolling file appender, DB has a class the migrator does not know, and STDOUT
		// is a console appender writing to System.err.
		Document journal = parse("<configuration>\n"
				+ "  <appender name=\"FILE\" class=\"org.apache.log4j.RollingFileAppender\">\n"
				+ "    <param name=\"file\" value=\"engine.log\"/>\n"
				+ "    <param name=\"MaxFileSize\" value=\"10MB\"/>\n"
				+ "    <layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%d %m%n\"/></layout>\n"
				+ "  </appender>\n"
				+ "  <appender name=\"DB\" class=\"org.example.JdbcAppender\"/>\n"
				+ "  <appender name=\"STDOUT\" class=\"org.apache.log4j.ConsoleAppender\"><param name=\"target\" value=\"System.err\"/><layout/></appender>\n"
				+ "  <logger name=\"com.talrero\" additivity=\"false\"><level value=\"debug\"/><appender-ref ref=\"FILE\"/></logger>\n"
				+ "  <root><priority value=\"info\"/><appender-ref ref=\"FILE\"/></root>\n</configuration>");
		// The defaults already define a console appender named STDOUT and a root logger at warn.
		String defaults = "status = error\n"
				+ "appender.console.type = Console\n"
				+ "appender.console.name = STDOUT\n"
				+ "appender.console.layout.type = PatternLayout\n"
				+ "rootLogger.level = warn\n"
				+ "rootLogger.appenderRef.stdout.ref = STDOUT\n"
				+ "# end of the defaults\n";

		byte[] migrated = LoggingMigrator.migrateDataFromJournalToLog4j(journal,
				Map.of("Log4j2 Logging", new ByteArrayInputStream(defaults.getBytes(StandardCharsets.UTF_8))));
		Properties log4j2 = new Properties();
		log4j2.load(new ByteArrayInputStream(migrated));

		// The journal's root priority info replaces the default warn.
		assertEquals("info", log4j2.getProperty("rootLogger.level"));
		assertEquals("STDOUT", log4j2.getProperty("appender.console.name"));
		// The default console appender keeps its key and name and takes log4j2's SYSTEM_ERR for
		// the System.err target.
		assertEquals("SYSTEM_ERR", log4j2.getProperty("appender.console.target"));
		assertEquals("STDOUT", log4j2.getProperty("rootLogger.appenderRef.stdout.ref"));
		// Migrated appenders get generated keys numbered from 1, while their name stays the
		// journal's FILE.
		assertEquals("FILE", log4j2.getProperty("appender.appender-migrated1.name"));
		assertEquals("RollingFile", log4j2.getProperty("appender.appender-migrated1.type"));
		// No threshold filter is expected for an appender whose journal entry sets no threshold.
		assertNull(log4j2.getProperty("appender.appender-migrated1.filter.threshold.type"));
		// The file engine.log is placed under ${sys:logRoot}, and the roll pattern appends an
		// index and a date.
		assertEquals("${sys:logRoot}/engine.log", log4j2.getProperty("appender.appender-migrated1.fileName"));
		assertEquals("${sys:logRoot}/engine.log.%i.%d{yyyy-MM-dd}", log4j2.getProperty("appender.appender-migrated1.filePattern"));
		// MaxFileSize 10MB becomes the size-based rolling policy.
		assertEquals("10MB", log4j2.getProperty("appender.appender-migrated1.policies.size.size"));
		assertEquals("%d %m%n", log4j2.getProperty("appender.appender-migrated1.layout.pattern"));
		// The root logger refers to FILE through the appender's generated key.
		assertEquals("FILE", log4j2.getProperty("rootLogger.appenderRef.appender-migrated1.ref"));
		// The com.talrero logger gets a generated key, its level from the level element and
		// additivity false.
		assertEquals("com.talrero", log4j2.getProperty("logger.logger-migrated1.name"));
		assertEquals("debug", log4j2.getProperty("logger.logger-migrated1.level"));
		assertEquals("false", log4j2.getProperty("logger.logger-migrated1.additivity"));
		assertEquals("FILE", log4j2.getProperty("logger.logger-migrated1.appenderRef.appender-migrated1.ref"));
		// No value anywhere equals DB, so the appender with the unknown class is dropped along
		// with its name.
		assertTrue(log4j2.stringPropertyNames().stream().noneMatch(key -> log4j2.getProperty(key).equals("DB")));
		// The status line of the defaults survives the merge.
		assertNotNull(log4j2.getProperty("status"));
		// A fresh defaults stream is built because the one in the map has been read; given the
		// same journal, GeneralLogMigrator must produce identical bytes.
		assertArrayEquals(migrated, new GeneralLogMigrator(null).executeMigration(
				new BufferedInputStream(new ByteArrayInputStream(defaults.getBytes(StandardCharsets.UTF_8))), journal));
	}
}
