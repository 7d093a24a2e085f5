package com.talrero.ccs.util;

import com.talrero.optimize.util.SealedObjectUtility;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordAdministrator;
import com.talrero.sc.security.passman.PasswordManagerFactory;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.SealedObject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

/**
 * A command line utility for the webMethods Password Manager.
 * 
 * <h2>Examples</h2>
 * 
 * <pre>
 * Create an empty repository use:
 * 	WmPasswordAdmin -c myAlias
 * 
 * List the contents of a repository:
 * 	WmPasswordAdmin -l myAlias
 * 
 * Add a password to a repository:
 * 	WmPasswordAdmin -a myAlias -h myHandle -p myPassword 
 * 
 * Update a password in a repository:
 * 	WmPasswordAdmin -u myAlias -h myHandle -p myPassword 
 * 
 * Remove a password from a repository:
 * 	WmPasswordAdmin -r myAlias -h myHandle
 * 
 * Transfer passwords from one repository to another:
 * 	WmPasswordAdmin -t sourceAlias destinationAlias 
 * 
 * Change the master password of a repository:
 * 	WmPasswordAdmin -m myAlias
 * 
 * Delete a repository (contained in a file):
 * 	WmPasswordAdmin -d myAlias
 * </pre>
 * 
 * 
 * 
 */
public class WmPasswordAdmin {
	
	private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.util.WmPasswordAdminResources");
	
	private String[] args;
	
	/**
	 * Initialize the utility and save the users command line arguments.
	 */
	public WmPasswordAdmin(String[] args) {
		this.args = args;
	}

	/**
	 * Process the user arguments which are in the form <i>-operation repositoryAlias parameters</i>. Only one
	 * operation can be performed in each command.
	 */
	public void execute() {
		// Only error-level logging is enabled, so the password manager's log output does not mix
		// with the console prompts.
		Configurator.initialize(new DefaultConfiguration());
		
		Logger root = LogManager.getRootLogger();
		Configurator.setLevel(root.getName(), Level.ERROR);
		
		System.out.println(resource.getString("M0001"));
		System.out.println(resource.getString("M0002"));
		System.out.println(resource.getString("M0003"));
		System.out.println();

		// Exit status 2 is used both for "no arguments" and for a parse error.
		if (args.length == 0) {
			System.out.println(resource.getString("M0004"));
			System.exit(2);
		}
		
		int option = 0;
		int operation = 0;
		String repository = null;
		String source = null;
		String target = null;
		String handle = null;
		SealedObject password = null;

		// The spec must begin with the separator character. Options can repeat and the last
		// operation letter wins, so "-l a -c b" creates b. A '?' result exits with status 2 before
		// any operation runs.
		CommandLine commands = new CommandLine("-c:d:l:a:h:p:u:r:t::m:", args);
		while ((option = commands.getopt()) != -1) {
			switch (option) {
			case 'c':
			case 'd':
			case 'l':
			case 'a':
			case 'u':
			case 'r':
			case 'm':
				operation = option;
				repository = commands.getOptArg();
				break;

			case 't':
				operation = option;
				source = commands.getOptArg(1);
				target = commands.getOptArg(2);
				break;

			case 'h':
				handle = commands.getOptArg();
				break;

			case 'p':
				// The password is sealed as soon as it is parsed and unsealed only when it is
				// stored.
				password = SealedObjectUtility.seal(commands.getOptArg());
				break;

			case '?':
				System.out.println(commands.getOptError());
				System.exit(2);
				break;
			}
		}

		// When no operation letter was given (for example only -h), operation stays 0, no case
		// matches and the program ends without doing anything.
		switch (operation) {
		case 'c':
			createRepository(repository);
			break;

		case 'd':
			deleteRepository(repository);
			break;

		case 'l':
			listRepositoryEntries(repository);
			break;

		case 'a':
			addRepositoryEntry(repository, handle, password);
			break;

		case 'u':
			updateRepositoryEntry(repository, handle, password);
			break;

		case 'r':
			removeRepositoryEntry(repository, handle);
			break;

		case 't':
			transferRepositoryEntries(source, target);
			break;

		case 'm':
			changeMasterPassword(repository);
			break;

		}
	}

	/**
	 * Command line argument addition to create a password repository. Note: repository must be a valid file/path name
	 * and can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to create
	 */
	private void createRepository(String repository) {
		
		if (repository == null) {
			System.out.println(resource.getString("E0003"));
			return;
		}
		
		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");
		Properties properties = getPropertiesForRepository(dsFile, mpwFile);

		// Creating the administrator on the new file pair initializes the repository; it is then
		// released straight away.
		PasswordAdministrator pa = PasswordManagerFactory.createPasswordAdministrator("admin", properties);
		PasswordManagerFactory.removePasswordAdministrator(pa);
		
		String format = resource.getString("M0005");
		System.out.println(MessageFormat.format(format, repository));
		
	}

	/**
	 * Command line argument addition to delete a password repository. Note: repository must be a valid file/path name
	 * and can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to delete
	 */
	private void deleteRepository(String repository) {
		
		if (repository == null) {
			System.out.println(resource.getString("E0003"));
			return;
		}
		
		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");

		// A repository with neither file is reported missing. Both files are deleted independently,
		// and the success message prints only when neither is left.
		if (!dsFile.exists() && !mpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}

		if (dsFile.exists()) {
			dsFile.delete();
		}

		if (mpwFile.exists()) {
			mpwFile.delete();
		}

		if (dsFile.exists() || mpwFile.exists()) {
			String format = resource.getString("E0012");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}
		
		String format = resource.getString("M0006");
		System.out.println(MessageFormat.format(format, repository));
		
	}

	/**
	 * Command line argument addition to list repository entries. Note: repository must be a valid file/path name and
	 * can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to list entries from
	 */
	private void listRepositoryEntries(String repository) {
		
		if (repository == null) {
			System.out.println(resource.getString("E0003"));
			return;
		}
		
		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");

		if (!dsFile.exists() || !mpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}

		Properties properties = getPropertiesForRepository(dsFile, mpwFile);
		PasswordAdministrator pa = PasswordManagerFactory.createPasswordAdministrator("admin", properties);
		String[] handles = pa.listHandles();
		
		// Each handle is printed with a fixed mask and the stored password is never read.
		for (String handle : handles) {
			String format = resource.getString("M0009");
			System.out.println(MessageFormat.format(format, handle, "********"));
		}
		
		PasswordManagerFactory.removePasswordAdministrator(pa);
	}

	/**
	 * Command line argument addition to add a new password to the repository. Note: repository must be a valid
	 * file/path name and can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to add a password
	 * @param handle
	 *            the unique handle for the new password
	 * @param password
	 *            the password to store in the repository
	 */
	private void addRepositoryEntry(String repository, String handle, SealedObject password) {
		
		// Every missing argument is reported at once before returning, not just the first.
		if ((repository == null) || (handle == null) || (password == null)) {
			if (repository == null) {
				System.out.println(resource.getString("E0003"));
			}

			if (handle == null) {
				System.out.println(resource.getString("E0004"));
			}

			if (password == null) {
				System.out.println(resource.getString("E0005"));
			}

			return;
		}

		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");

		if (!dsFile.exists() || !mpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}
		
		Properties properties = getPropertiesForRepository(dsFile, mpwFile);
		PasswordAdministrator pa = PasswordManagerFactory.createPasswordAdministrator("admin", properties);
		WmSecureString secure = new WmSecureString(SealedObjectUtility.unsealString(password));
		
		pa.storePassword(handle, secure);

		PasswordManagerFactory.removePasswordAdministrator(pa);
		
		String format = resource.getString("M0008");
		System.out.println(MessageFormat.format(format, handle));
		
	}

	/**
	 * Command line argument addition to update a password to in the repository. Note: repository must be a valid
	 * file/path name and can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to update a password
	 * @param handle
	 *            the unique handle for an existing password
	 * @param password
	 *            the new password to store in the repository
	 */
	private void updateRepositoryEntry(String repository, String handle, SealedObject password) {
		
		if ((repository == null) || (handle == null) || (password == null)) {
			if (repository == null) {
				System.out.println(resource.getString("E0003"));
			}

			if (handle == null) {
				System.out.println(resource.getString("E0004"));
			}

			if (password == null) {
				System.out.println(resource.getString("E0005"));
			}

			return;
		}

		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");

		if (!dsFile.exists() || !mpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}
		
		Properties properties = getPropertiesForRepository(dsFile, mpwFile);
		PasswordAdministrator pa = PasswordManagerFactory.createPasswordAdministrator("admin", properties);
		// The add and update paths both call storePassword; they differ only in the message
		// printed.
		WmSecureString secure = new WmSecureString(SealedObjectUtility.unsealString(password));
		
		pa.storePassword(handle, secure);

		PasswordManagerFactory.removePasswordAdministrator(pa);
		
		String  format = resource.getString("M0011");
		System.out.println(MessageFormat.format(format, handle));
	}

	/**
	 * Command line argument addition to remove a password from the repository. Note: repository must be a valid
	 * file/path name and can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to remove a password
	 * @param handle
	 *            the unique handle for the password to remove
	 */
	private void removeRepositoryEntry(String repository, String handle) {
		
		if ((repository == null) || (handle == null)) {
			if (repository == null) {
				System.out.println(resource.getString("E0003"));
			}

			if (handle == null) {
				System.out.println(resource.getString("E0004"));
			}

			return;
		}

		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");

		if (!dsFile.exists() || !mpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}
		
		Properties properties = getPropertiesForRepository(dsFile, mpwFile);
		PasswordAdministrator pa = PasswordManagerFactory.createPasswordAdministrator("admin", properties);
		
		pa.removePassword(handle);

		PasswordManagerFactory.removePasswordAdministrator(pa);
		
		String format = resource.getString("M0010");
		System.out.println(MessageFormat.format(format, handle));
	}

	/**
	 * Command line argument addition to transfer all passwords from one repository to another. Note: source and target
	 * must be a valid file/path names and can also specify a fully qualified path to another directory.
	 * 
	 * @param source
	 *            the path/name of the source repository
	 * @param target
	 *            the path/name of the target repository
	 */
	private void transferRepositoryEntries(String source, String target) {
		
		if ((source == null) || (target == null)) {
			System.out.println(resource.getString("E0006"));
			return;
		}

		File sourceDsFile = new File(source + ".ds");
		File sourceMpwFile = new File(source + ".mpw");

		if (!sourceDsFile.exists() || !sourceMpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, source));
			return;
		}

		File targetDsFile = new File(target + ".ds");
		File targetMpwFile = new File(target + ".mpw");

		if (!targetDsFile.exists() || !targetMpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, target));
			return;
		}

		Properties properties = getPropertiesForRepository(sourceDsFile, sourceMpwFile);
		// The two administrators get different names, "source" and "target", so both can be open
		// at the same time.
		PasswordAdministrator spa = PasswordManagerFactory.createPasswordAdministrator("source", properties);

		properties = getPropertiesForRepository(targetDsFile, targetMpwFile);

		PasswordAdministrator tpa = PasswordManagerFactory.createPasswordAdministrator("target", properties);

		int transfered = 0;
		String[] handles = spa.listHandles();

		// Handles that already exist in the target are overwritten by storePassword. The count
		// includes every handle, so it equals the number of source handles.
		for (String handle : handles) {
			WmSecureString secure = spa.retrievePassword(handle);
			tpa.storePassword(handle, secure);
			transfered++;
		}

		PasswordManagerFactory.removePasswordAdministrator(spa);
		PasswordManagerFactory.removePasswordAdministrator(tpa);

		String format = resource.getString("M0012");
		System.out.println(MessageFormat.format(format, transfered));
		
	}

	/**
	 * Command line argument addition to change the existing master password. Note: repository must be a valid file/path
	 * name and can also specify a fully qualified path to another directory.
	 * 
	 * @param repository
	 *            the path/name of the repository to update a password
	 */
	private void changeMasterPassword(String repository) {
		
		if (repository == null) {
			System.out.println(resource.getString("E0003"));
			return;
		}
		
		File dsFile = new File(repository + ".ds");
		File mpwFile = new File(repository + ".mpw");

		if (!dsFile.exists() || !mpwFile.exists()) {
			String format = resource.getString("M0007");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}
		
		Properties properties = getPropertiesForRepository(dsFile, mpwFile);
		PasswordAdministrator pa = PasswordManagerFactory.createPasswordAdministrator("admin", properties);
		String oldOne;
		String newOne;
		try {
			// Empty input is re-prompted at each stage, and reaching end of input (null) ends the
			// command with E0011. A confirmation that does not match exits without changing anything.
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				System.out.print(resource.getString("M0013"));
				oldOne = in.readLine();
				if (oldOne == null) throw new EOFException();
				if (oldOne.length() <= 0) {
					System.out.println();
					System.out.print(resource.getString("E0007"));
					System.out.println();
					continue;
				}
				
				while (true) {
					System.out.print(resource.getString("M0014"));
					newOne = in.readLine();
					if (newOne == null) throw new EOFException();
					if (newOne.length() <= 0) {
						System.out.println();
						System.out.print(resource.getString("E0008"));
						System.out.println();
						continue;
					}
					
					while (true) {
						System.out.print(resource.getString("M0015"));
						String confirmed = in.readLine();
						if (confirmed == null) throw new EOFException();
						if (confirmed.length() <= 0) {
							System.out.println();
							System.out.print(resource.getString("E0009"));
							System.out.println();
							continue;
						}
						
						if (confirmed.equals(newOne)) break;
						
						System.out.println();
						System.out.println(resource.getString("E0010"));
						System.out.println();
						return;
					}
					break;
				}
				break;
			}
		} catch (Exception e) {
			String format = resource.getString("E0011");
			System.out.println(MessageFormat.format(format, repository));
			return;
		}
		
		// The administrator created for this repository is never released on any path through this
		// method.
		WmSecureString oldPassword = new WmSecureString(oldOne);
		WmSecureString newPassword = new WmSecureString(newOne);
		
		try {
			// A rejected old master password surfaces as the exception message and the method
			// returns.
			pa.updateMasterPassword(oldPassword, newPassword);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return;
		}
		
		System.out.println();
		System.out.print(resource.getString("M0016"));
	}

	/**
	 * Build the raw properties expected by the Password Manager.
	 * 
	 * @param dsFile
	 *            the file used by the data store
	 * @param mpwFile
	 *            the file used by the master password
	 * 
	 * @return the properties used to customize/initalize the password repository
	 */
	private Properties getPropertiesForRepository(File dsFile, File mpwFile) {

		// The data store and master-password files come from the .ds/.mpw pair. The three
		// encryptor classes are registered as enc.1 to enc.3, and the default and sanity codes are
		// both set to "EntrustPbePlus".
		Properties properties = new Properties();

		properties.setProperty("com.talrero.sc.security.passman.config.name", "");

		properties.setProperty("com.talrero.sc.security.passman.ds.className",
				"com.talrero.sc.security.passman.impl.datastore.DefaultDataStore");
		properties.setProperty("com.talrero.sc.security.passman.ds.field.fileName", dsFile.getPath());

		properties.setProperty("com.talrero.sc.security.passman.mpw.className",
				"com.talrero.sc.security.passman.impl.masterpw.DefaultMasterPassword");
		properties.setProperty("com.talrero.sc.security.passman.mpw.field.fileName", mpwFile.getPath());
		properties.setProperty("com.talrero.sc.security.passman.mpw.field.repeatLimit", "3");

		properties.setProperty("com.talrero.sc.security.passman.enc.defaultCode", "EntrustPbePlus");
		properties.setProperty("com.talrero.sc.security.passman.enc.sanityCode", "EntrustPbePlus");

		properties.setProperty("com.talrero.sc.security.passman.enc.1.className",
				"com.talrero.sc.security.passman.impl.encryption.DefaultEncryptor");
		properties.setProperty("com.talrero.sc.security.passman.enc.2.className",
				"com.talrero.sc.security.passman.impl.encryption.EncryptorImpl");
		properties.setProperty("com.talrero.sc.security.passman.enc.3.className",
				"com.talrero.sc.security.passman.impl.encryption.entrust.EntrustEncryptor");

		return properties;
	}

	/**
	 * Minimal getopt-style parser over the program arguments; it walks the array once, keeping its
	 * position in optIndex.
	 */
	private class CommandLine {
		String[] args;

		String separator;

		String optionSpec;

		String optError;

		int optIndex = 0;

		ArrayList<String> optArgs;

		public CommandLine(String optionSpec, String[] args) {
			this.optionSpec = optionSpec;
			this.args = args;
		}

		public int getopt() {
			// The list is rebuilt on every call, so getOptArg only ever returns values belonging
			// to the option just returned.
			optArgs = new ArrayList<String>();
			// The first character of the option spec is used as the argument separator, so the
			// spec "-c:d:..." makes "-" the prefix every option must start with.
			if (separator == null)
				separator = String.valueOf(optionSpec.charAt(0));

			if (optIndex >= args.length)
				return -1;

			String arg = args[optIndex];

			// Make sure the current argument starts with the arg separator and names an option
			if (!arg.startsWith(separator) || arg.length() < 2) {
				String format = resource.getString("E0001");
				optError = MessageFormat.format(format, arg);
				return '?';
			}

			// Validate the requested argument
			char op = arg.charAt(1);
			// A bare "-" was rejected above, and ':' is found in the spec at index 2, so "-:"
			// is not rejected here; the ':' check only rejects arguments that do not start with
			// the separator.
			int pos = optionSpec.indexOf(op);
			if (pos < 0) {
				String format = resource.getString("E0001");
				optError = MessageFormat.format(format, separator + op);
				return '?';
			}

			// Each ':' after the option letter in the spec consumes one more argument, so "t::"
			// makes -t take two values (source and target) and the other letters one. An option is
			// rejected with E0002 if its value is missing or starts with the separator, so "-a -h
			// x" fails instead of treating "-h" as the alias.
			for (int i = pos + 1; i < optionSpec.length() && optionSpec.charAt(i) == ':'; i++) {
				// Check if we are at the last argument
				if (!(optIndex + 1 < args.length)) {
					String format = resource.getString("E0002");
					optError = MessageFormat.format(format, separator + op);
					return '?';
				}

				// Check that the argument isn't another operator
				arg = args[++optIndex];
				if (arg.startsWith(separator)) {
					String format = resource.getString("E0002");
					optError = MessageFormat.format(format, separator + op);
					return '?';
				}
				optArgs.add(arg);
			}

			// optIndex already points at the last value consumed, so one more step moves to the
			// next option.
			optIndex++;
			return op;
		}

		public String getOptArg() {
			return optArgs.get(0);
		}

		/**
		 * Indexes are 1-based: getOptArg(1) is the first value, getOptArg(2) the second.
		 */
		public String getOptArg(int index) {
			return optArgs.get(index - 1);
		}

		public String getOptError() {
			return optError;
		}
	}

	/**
	 * Pass off the users command line arguments to the program driver.
	 * 
	 * @param args
	 *            the command line arguments passed in by the user
	 */
	public static void main(String[] args) {
		WmPasswordAdmin admin = new WmPasswordAdmin(args);
		admin.execute();
	}
}
