/*
 * Supplies the Password Administrator's message texts as a ListResourceBundle keyed by short
 * codes: "M" keys hold informational messages, console prompts and the usage text, while "E" keys
 * hold error messages. Several texts contain positional placeholders such as {0} and {1} that the
 * caller must substitute before display. The English subclass adds nothing, so it serves these
 * same texts.
 */
package com.talrero.ccs.util;

import java.util.ListResourceBundle;

/**
 * Fully localized message resources for the Password Administrator tool.
 * 
 */
public class WmPasswordAdminResources extends ListResourceBundle {

    /**
     * Taken from the line.separator system property, falling back to "\n" when it is unset, so the
     * multi-line usage text uses the platform's line endings.
     */
    private static String LS = System.getProperty("line.separator", "\n");

    /**
     * Each row is a key/value pair. Because LS is concatenated while the instance is built, the
     * separators in M0004 are fixed when the bundle is created.
     */
    private Object[][] contents = {
        { "M0001", "webMethods Password Administrator" },
        { "M0002", "Copyright 2003-2007 webMethods, Inc. All rights reserved." },
        { "M0003", "Version 7.0.0.2" },
        { "M0004", "Usage: " + LS
                 + "-c <repository> create a password repository" + LS
                 + "-d <repository> delete a password repository" + LS
                 + "-m <repository> change the master password" + LS
                 + "-l <repository> list the password entries in the repository" + LS
                 + "-a <repository> -h <handle> -p <password> add a password entry to the repository" + LS
                 + "-u <repository> -h <handle> -p <password> update a password entry in the repository" + LS
                 + "-r <repository> -h <handle> remove a password entry from the repository" + LS
                 + "-t <source repository> <target repository> transfer password entries" + LS },
        { "M0005", "Created password manager repository: \"{0}\"" },
        { "M0006", "Deleted password manager repository: {0}" },
        { "M0007", "The repository \"{0}\" is missing or corrupt" },
        { "M0008", "Password entry \"{0}\" added to the repository" },
        { "M0009", "Entry handle \"{0}\" entry password \"{1}\"" },
        { "M0010", "Password entry for handle \"{0}\" has been removed" },
        { "M0011", "Password entry for handle \"{0}\" has been updated" },
        { "M0012", "Transfered {0} entry(s) to target repository" },
        { "M0013", "Enter old master password: " },
        { "M0014", "Enter new master password: " },
        { "M0015", "Confirm password: " },
        { "M0016", "Master password successfully changed" },
        { "E0001", "Invalid command line option: \"{0}\"" },
        { "E0002", "Argument required for command line option: \"{0}\"" },
        { "E0003", "The password repository argument is required for this option" },
        { "E0004", "The password handle argument is required for this option" },
        { "E0005", "The password argument is required for this option" },
        { "E0006", "The source and target arguments are required for this option" },
        { "E0007", "Old master password is required" },
        { "E0008", "New master password is required" },
        { "E0009", "Confirmation password is required" },
        { "E0010", "The specified passwords don't match, please try again" },
        { "E0011", "Error reading from console" },
        { "E0012", "The repository \"{0}\" could not be deleted" }
    };

    /**
     * ListResourceBundle calls this when loading its lookup table, and it rejects any null key or
     * value with a NullPointerException.
     */
    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
