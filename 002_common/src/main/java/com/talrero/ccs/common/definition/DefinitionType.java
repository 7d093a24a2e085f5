/*
 * Holds the type and version strings that name a definition, given through the constructor or the
 * setters; the logical server, repository and configuration reference classes inherit both
 * unchanged.
 */
package com.talrero.ccs.common.definition;

/**
 * Names a definition by its type and version.
 */
public class DefinitionType implements IDefinitionType {
    private String type;
    private String version;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public DefinitionType() {
    }

    public DefinitionType(String type, String version) {
        this.type = type;
        this.version = version;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.ccs.common.definition.IDefinitionType#getType()
     */
    public String getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.ccs.common.definition.IDefinitionType#getVersion()
     */
    public String getVersion() {
        return version;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
