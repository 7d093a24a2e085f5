package com.talrero.ccs.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The copies made by the copy jobs are stored as new rows, so they must carry no ID of the
 * original; clones keep the IDs, since they stand for the same rows.
 */
class CopyRulesTest {

	/**
	 * Every ID in the tree is distinct and non-zero, so each cleared or kept ID shows up in the
	 * assertions.
	 */
	private static Environment tree() {
		ConfigurationPassword password = new ConfigurationPassword();
		password.setID(31);
		password.setConfigurationID(21);
		password.setHandle("h1");
		password.setPassword("secret");
		Configuration configuration = new Configuration("c", null, "Mail Settings");
		configuration.setID(21);
		configuration.addConfigurationPassword(password);
		LogicalServer server = new LogicalServer("s", null, "Integration Server");
		server.setID(11);
		server.addConfiguration(configuration);
		Environment environment = new Environment("e", null);
		environment.setID(1);
		environment.addLogicalServer(server);
		// The environment gets a clone of the server's configuration, which gives it a separate
		// instance with the same IDs as a second path to a password.
		environment.addConfiguration((Configuration) configuration.clone());
		return environment;
	}

	@Test
	void cloneForCopyClearsEveryIdOfTheTree() {
		Environment original = tree();
		Environment copy = (Environment) original.cloneForCopy();
		assertEquals(0, copy.getID());
		LogicalServer server = copy.getLogicalServers()[0];
		assertEquals(0, server.getID());
		// Both paths are checked, because clearing must reach configurations under servers as well
		// as configurations directly under the environment.
		for (Configuration configuration : new Configuration[] {server.getConfigurations()[0], copy.getConfigurations()[0]}) {
			assertEquals(0, configuration.getID());
			ConfigurationPassword password = configuration.getConfigurationPasswords()[0];
			assertEquals(0, password.getID());
			// The password's link to its configuration is cleared too, not only its own row ID.
			assertEquals(0, password.getConfigurationID());
			// Handle and password carry over to the copy; only the IDs are dropped.
			assertEquals("h1", password.getHandle());
			assertEquals("secret", password.getPassword());
		}
		// A copy takes the ID that storing it gives, while the original keeps its own.
		copy.setID(5);
		original.setID(5);
		assertEquals(5, copy.getID());
		assertEquals(1, original.getID());
	}

	@Test
	void cloneKeepsEveryIdOfTheTree() {
		Environment original = tree();
		Environment clone = (Environment) original.clone();
		assertEquals(1, clone.getID());
		LogicalServer server = clone.getLogicalServers()[0];
		assertEquals(11, server.getID());
		Configuration configuration = server.getConfigurations()[0];
		assertEquals(21, configuration.getID());
		ConfigurationPassword password = configuration.getConfigurationPasswords()[0];
		assertEquals(31, password.getID());
		assertEquals(21, password.getConfigurationID());
		// The clone keeps every ID but holds a new password instance rather than sharing the
		// original's.
		assertNotSame(original.getLogicalServers()[0].getConfigurations()[0].getConfigurationPasswords()[0], password);
	}

	@Test
	void copiedServerLeavesItsInboundEndpointsBehind() {
		LogicalServer server = new LogicalServer("s", null, "Broker Server");
		LogicalServerEndpoint inbound = new LogicalServerEndpoint("in", "http", LogicalServerEndpoint.INBOUND);
		LogicalServerEndpoint outbound = new LogicalServerEndpoint("out", "http", LogicalServerEndpoint.OUTBOUND);
		outbound.setID(41);
		outbound.setLogicalServerID(11);
		server.addEndpoint(inbound);
		server.addEndpoint(outbound);
		// Only outbound endpoints survive cloneForCopy, and the surviving one loses both its own
		// ID and its server ID.
		LogicalServerEndpoint[] endpoints = ((LogicalServer) server.cloneForCopy()).getEndpoints();
		assertEquals(1, endpoints.length);
		assertEquals("out", endpoints[0].getName());
		assertEquals(0, endpoints[0].getID());
		assertEquals(0, endpoints[0].getLogicalServerID());
	}

	@Test
	void onlyAChangeOfAValueMarksDirty() {
		// Loading from the database sets each value once and must leave the instance clean, so
		// that an update stores only what the user changed.
		Configuration configuration = new Configuration();
		configuration.setName("c");
		configuration.setDescription("d");
		assertFalse(configuration.isDirty());
		configuration.setName("c");
		// Setting a value equal to the current one is not a change.
		assertFalse(configuration.isDirty());
		configuration.setDescription("other");
		assertTrue(configuration.isDirty());
	}
}
