/*
 * Builds definition objects from small XML strings by reflection and checks how their getters read
 * the raw attribute strings. load parses the text with the JDK DOM parser and hands the root
 * element to build, which picks the class by element name from CLASSES, calls its no-argument
 * constructor, passes each attribute to a matching String setter and recurses into each child
 * element, handing the built child to a setter that takes the child's class. setter turns a
 * hyphenated XML name into that setter's name.
 */
package com.talrero.ccs.common.definition;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Definitions are built from their XML the way the engine's definition store builds them: each
 * attribute through set&lt;Name&gt;(String), each child element through set&lt;Child&gt;(its class).
 */
class DefinitionAttributesTest {

	/**
	 * Element names map to the classes built for them; a name missing here makes CLASSES.get
	 * return null and build fail. configuration and configuration-definition, like logical-server
	 * and logical-server-definition, map to different classes, so the tag alone decides which one
	 * is built.
	 */
	private static final Map<String, Class<?>> CLASSES = Map.ofEntries(
		entry("requires", DefinitionRequirement.class),
		entry("configuration-definition", ConfigurationDefinition.class),
		entry("configuration", ConfigurationReference.class),
		entry("configuration-editor", ConfigurationEditor.class),
		entry("configuration-file", ConfigurationFile.class),
		entry("endpoint-definition", EndpointDefinition.class),
		entry("endpoint-reference", EndpointReference.class),
		entry("credentials", EndpointCredentials.class),
		entry("logical-server-definition", LogicalServerDefinition.class),
		entry("logical-server", LogicalServerReference.class),
		entry("repository-definition", RepositoryDefinition.class),
		entry("repository", RepositoryReference.class),
		entry("database-component", DatabaseComponent.class));

	private static Object load(String xml) throws Exception {
		return build(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
	}

	private static Object build(Element element) throws Exception {
		// Each mapped class needs a public no-argument constructor.
		Object instance = CLASSES.get(element.getNodeName()).getConstructor().newInstance();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			// Each attribute needs a public setter taking a String, or getMethod throws
			// NoSuchMethodException; values go in unparsed, so port='5555' is stored as text and
			// parsed only when read.
			instance.getClass().getMethod(setter(attribute.getNodeName()), String.class).invoke(instance, attribute.getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Whitespace text and any other non-element children are skipped.
			if (child instanceof Element) {
				Object value = build((Element) child);
				// getMethod matches the child's exact runtime class; repeated children, such as
				// two logical-server elements, call the same setter twice, and the assertions
				// expect both to be kept in order.
				instance.getClass().getMethod(setter(child.getNodeName()), value.getClass()).invoke(instance, value);
			}
		}
		return instance;
	}

	private static String setter(String name) {
		StringBuilder result = new StringBuilder("set");
		// Capitalises the first letter of each hyphen-separated token, so password-handle becomes
		// setPasswordHandle and connection-pool becomes setConnectionPool.
		for (String token : name.split("-"))
			result.append(Character.toUpperCase(token.charAt(0))).append(token.substring(1));
		return result.toString();
	}

	@Test
	void logicalServerDefinitionAnswersForItsEndpoints() throws Exception {
		// Both endpoint definitions are named admin and differ only by type, so each lookup must
		// match name and type together.
		LogicalServerDefinition definition = (LogicalServerDefinition) load(
			"<logical-server-definition type='IS' version='1.0' configured='TRUE'>"
			+ "<endpoint-definition name='admin' type='http' port='5555' unique='false' protocol='https'>"
			+ "<credentials user='Administrator' password-handle='is.admin'/></endpoint-definition>"
			+ "<endpoint-definition name='admin' type='jms'/></logical-server-definition>");
		// The assertion expects the upper-case TRUE to count as true.
		assertTrue(definition.isConfigured());
		EndpointDefinition http = definition.getEndpointDefinition("admin", "http");
		assertEquals(5555L, http.getPort());
		assertFalse(http.isUnique());
		assertEquals("is.admin", http.getCredentials().getPasswordHandle());
		EndpointDefinition jms = definition.getEndpointDefinition("admin", "jms");
		// The jms endpoint sets none of port, unique or credentials, so it yields -1, true and
		// null.
		assertEquals(-1L, jms.getPort());
		assertTrue(jms.isUnique());
		assertNull(jms.getCredentials());
		// No endpoint has type ftp, so the lookup answers null rather than throwing.
		assertNull(definition.getEndpointDefinition("admin", "ftp"));
	}

	@Test
	void requirementAnswersForItsAttributesAndReferences() throws Exception {
		DefinitionRequirement requirement = (DefinitionRequirement) load(
			"<requires min-cardinality='0' max-cardinality='unbounded' exclusive='True'>"
			+ "<logical-server type='Broker Server' version='1.0'/><logical-server type='JMS Server' version='1.0'/>"
			+ "<endpoint-reference name='broker' type='broker'/><repository type='db' version='2.0'/>"
			+ "<configuration type='Mail Settings' version='1.0' override='false'/></requires>");
		// Cardinalities stay strings, so unbounded needs no numeric form.
		assertEquals("0", requirement.getMinCardinality());
		assertEquals("unbounded", requirement.getMaxCardinality());
		assertTrue(requirement.isExclusive());
		assertEquals("JMS Server", requirement.getLogicalServerReferences()[1].getType());
		assertEquals("broker", requirement.getEndpointReferences()[0].getName());
		assertEquals("2.0", requirement.getRepositoryReferences()[0].getVersion());
		// override stays the raw attribute text, not a boolean.
		assertEquals("false", requirement.getConfigurationReferences()[0].getOverride());
	}

	@Test
	void configurationAndRepositoryDefinitionsCarryTheirChildren() throws Exception {
		ConfigurationDefinition configuration = (ConfigurationDefinition) load(
			"<configuration-definition type='Mail Settings' version='1.0' hidden='True'>"
			+ "<configuration-editor resource='mail.editor'/></configuration-definition>");
		// Mixed-case True is expected to count as hidden.
		assertTrue(configuration.isHidden());
		assertEquals("mail.editor", configuration.getConfigurationEditor().getResource());
		// Repository definitions are sorted as IDefinitionType.
		IDefinitionType repository = (IDefinitionType) load(
			"<repository-definition type='db' version='2.0'><database-component name='core' connection-pool='p'/>"
			+ "<configuration-file path='./alias.xml'/></repository-definition>");
		// The connection-pool attribute reached setConnectionPool through the setter name built
		// from it.
		assertEquals("p", ((RepositoryDefinition) repository).getDatabaseComponent().getConnectionPool());
		assertEquals("./alias.xml", ((RepositoryDefinition) repository).getConfigurationFile().getPath());
	}
}
