package com.talrero.ccs.common.definition;

/**
 * Simple interface that both returns the definition
 * type and version.
 */
public interface IDefinitionType {
    /**
     * Returns the type from the definition file.
     * @return The type attribute.
     */
    public String getType();

    /**
     * Returns the version from the definition file.
     * @return The version attribute.
     */
    public String getVersion();
}
