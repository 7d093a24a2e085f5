package com.talrero.ccs.common.definition;

/**
 * Represents the <configuration-editor> element of a
 * configuration definition file.  The resource names the
 * editor that is launched for the configuration.
 */
public class ConfigurationEditor {
    /**
     * Holds the raw attribute value; it stays null when the element has no resource attribute.
     */
    private String resource;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
