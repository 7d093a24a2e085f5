/*
 * English message table for the SSL and password setup of the Glue service layer, looked up by key
 * through ListResourceBundle. Entries containing {0} are MessageFormat patterns that take one
 * argument, and the M0001 entry is a title rather than an error.
 */
package com.talrero.ccs.engine.ws;

import java.util.ListResourceBundle;

public class GlueServiceResources extends ListResourceBundle
{
	/**
	 * Callers look keys up exactly as written here, so renaming a key breaks its lookups.
	 */
	private Object[][] contents = {
		{ "GLUE-REGISTRY-E0001", "Error initializing Glue security configuration: {0}" },
		{ "GLUE-REGISTRY-E0002", "Key store file is required for SSL" },
		{ "GLUE-REGISTRY-E0003", "Key store type is required for SSL" },
		{ "GLUE-REGISTRY-E0004", "Key store password handle is required for SSL" },
		{ "GLUE-REGISTRY-E0005", "Trust store file is required for SSL" },
		{ "GLUE-REGISTRY-E0006", "Trust store type is required  for SSL" },
		{ "GLUE-REGISTRY-E0007", "Trust store password handle is required for SSL" },
		{ "GLUE-REGISTRY-E0008", "Password manager repository is required for SSL" },
		{ "GLUE-REGISTRY-E0009", "Error reading Glue security configuration: {0}" },
		{ "GLUE-REGISTRY-E0010", "Error accessing password repository: {0}" },
		{ "GLUE-REGISTRY-E0011", "Password not found for handle {0}" },
		{ "GLUE-REGISTRY-M0001", "CCS Glue SSL Configuration" },
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
