package com.talrero.ccs.util;

/**
 * Fully localized message resources for the Password Administrator tool.
 * 
 */
public class WmPasswordAdminResources_en extends WmPasswordAdminResources {
}
