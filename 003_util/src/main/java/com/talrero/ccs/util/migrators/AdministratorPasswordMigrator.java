/*
 * Turns one configuration element's metadata into the Administrator Password Settings form: it
 * sets fixed type, version and description text, and builds the name and uri from the element's
 * existing id attribute.
 */
package com.talrero.ccs.util.migrators;

import com.talrero.ccs.util.MigratorsUtil;

import org.w3c.dom.Element;

public class AdministratorPasswordMigrator {
	
    private static String ID = "id";
    private static String TYPE = "type";
    private static String NAME = "name";
    private static String VERSION = "version";
    private static String URI = "uri";

    private static String URI_PREFIX = "http://talrero.com/configuration/AdministratorPasswordSettings/AdministratorPasswordSettings";

	public static void migrateMetadataForAdminPasswd(Element ccsConfigurationElement, 
			Element ccsConfigurationElementDescription) {
		// The id is the only value carried over; for an id of "7", the name becomes "Administrator
		// Password Settings (ID:7)" and the uri gets "(ID:7)" appended to URI_PREFIX.
		String id = ccsConfigurationElement.getAttribute(ID);
		ccsConfigurationElement.setAttribute(TYPE, "Administrator Password Settings");
	    ccsConfigurationElement.setAttribute(NAME, "Administrator Password Settings " + addIDsuffix(id));
	    ccsConfigurationElement.setAttribute(URI, URI_PREFIX + addIDsuffix(id));
	    ccsConfigurationElement.setAttribute(VERSION, MigratorsUtil.VERSION_101100);
	    // The description element must already have a child node; if it has none, getFirstChild
	    // returns null and this call throws.
	    ccsConfigurationElementDescription.getFirstChild().setNodeValue("Administrator Password Settings");
	}
	
	private static String addIDsuffix(String id) {
		return "(ID:" + id + ")";
	}
	
}
