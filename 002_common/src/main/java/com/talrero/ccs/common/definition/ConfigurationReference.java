package com.talrero.ccs.common.definition;

/**
 * Represents the <configuration> element: a reference to a
 * configuration definition by type and version.
 */
public class ConfigurationReference extends DefinitionType {
    /**
     * Kept as the raw attribute string. A value other than "true"
     * hides the configuration; null leaves it to the definition.
     */
    private String override;

    /**
     * Returns the attribute as written, such as "false"; no parsing or case folding happens here.
     */
    public String getOverride() {
        return override;
    }

    public void setOverride(String override) {
        this.override = override;
    }
}
