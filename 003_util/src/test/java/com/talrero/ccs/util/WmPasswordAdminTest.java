/*
 * Drives the password administration tool in this JVM through run, which swaps System.out and
 * System.in for buffers, executes one command line and returns the printed text; secret opens a
 * repository's .ds and .mpw files through the password manager to read a stored password back. The
 * first test takes a repository through each option in turn, the second changes the master
 * password from three lines of console input, and the third starts a separate JVM so that the exit
 * status can be read.
 */
package com.talrero.ccs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.sc.security.passman.PasswordManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the password tool as its users do and reads what it prints.
 */
class WmPasswordAdminTest {

	@TempDir
	Path dir;

	/**
	 * Runs the tool in this JVM with the given console input and returns what it printed.
	 */
	private static String run(String input, String... args) {
		// The real streams are saved here and restored in finally, so a failing execute cannot
		// leave later tests printing into this buffer or reading this input.
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// UTF-8 on both sides, so the printed text and the console input decode the same
			// whatever the platform charset.
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
			new WmPasswordAdmin(args).execute();
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	private static String secret(String repository, String handle) {
		// A repository is the pair of files path.ds and path.mpw; the manager is destroyed in
		// finally even when retrieval throws.
		PasswordManager pm = PasswordManagerUtil.getPasswordManager(new File(repository + ".ds"), new File(repository + ".mpw"));
		try {
			return pm.retrievePassword(handle).toString();
		} finally {
			PasswordManagerUtil.destroyPasswordManager(pm);
		}
	}

	@Test
	void createAddListUpdateRemoveTransferDelete() {
		String demo = dir.resolve("demo").toString();
		String copy = dir.resolve("copy").toString();
		assertTrue(run("", "-c", demo).contains("Created password manager repository: \"" + demo + "\""));
		assertTrue(run("", "-a", demo, "-h", "one", "-p", "secret").contains("Password entry \"one\" added to the repository"));
		run("", "-a", demo, "-h", "two", "-p", "other");
		String list = run("", "-l", demo);
		// The listing shows entries one then two with the password masked, and the stored secret
		// never appears.
		assertTrue(list.contains("Entry handle \"one\" entry password \"********\"\nEntry handle \"two\""), list);
		assertFalse(list.contains("secret"));

		assertTrue(run("", "-u", demo, "-h", "one", "-p", "changed").contains("Password entry for handle \"one\" has been updated"));
		assertEquals("changed", secret(demo, "one"));
		assertTrue(run("", "-r", demo, "-h", "one").contains("Password entry for handle \"one\" has been removed"));
		assertFalse(run("", "-l", demo).contains("\"one\""));

		run("", "-c", copy);
		// After one was removed only two remains, so the transfer reports one entry.
		assertTrue(run("", "-t", demo, copy).contains("Transfered 1 entry(s) to target repository"));
		assertEquals("other", secret(copy, "two"));

		assertTrue(run("", "-d", demo).contains("Deleted password manager repository: " + demo));
		assertFalse(new File(demo + ".ds").exists() || new File(demo + ".mpw").exists());
		// Once both files are gone, listing reports the repository missing or corrupt.
		assertTrue(run("", "-l", demo).contains("The repository \"" + demo + "\" is missing or corrupt"));
		// Adding without -p is refused with a message rather than storing an empty password.
		assertTrue(run("", "-a", copy, "-h", "x").contains("The password argument is required for this option"));
	}

	@Test
	void masterPasswordChangeNeedsTheOldOne() {
		String demo = dir.resolve("demo").toString();
		run("", "-c", demo);
		run("", "-a", demo, "-h", "one", "-p", "secret");

		// Each change reads the old password, the new one and its confirmation, one per line.
		String wrong = run("wrong\nnew\nnew\n", "-m", demo);
		assertTrue(wrong.contains("The old master password is not correct"), wrong);
		assertTrue(run("changeit\nnew\nother\n", "-m", demo).contains("The specified passwords don't match"));
		// A new repository accepts changeit as its old master password, and stored entries still
		// read back after the change.
		assertTrue(run("changeit\nnew\nnew\n", "-m", demo).endsWith("Master password successfully changed"));
		assertEquals("secret", secret(demo, "one"));
		// After the change changeit is rejected and only the new master password works.
		assertTrue(run("changeit\nnewer\nnewer\n", "-m", demo).contains("The old master password is not correct"));
		assertTrue(run("new\nnewer\nnewer\n", "-m", demo).endsWith("Master password successfully changed"));
	}

	/**
	 * A wrong command line makes main end the JVM with status 2, so it runs in a JVM of its own.
	 */
	@Test
	void unknownOptionEndsWithStatus2() throws Exception {
		// Runs the same java executable with this JVM's class path; stderr is merged into stdout
		// so the message is caught on either stream.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), WmPasswordAdmin.class.getName(), "-x").redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read to the end before waitFor, so the child cannot stall on a full pipe.
		assertEquals(2, process.waitFor());
		assertTrue(printed.contains("Invalid command line option: \"-x\""), printed);
	}
}
