package com.talrero.ccs.common.definition;

/**
 * Represents the <configuration> element: a reference to a
 * configuration definition by type and version.
 */
public class ConfigurationReference {
    private String type;
    private String version;
    /**
     * Kept as the raw attribute string. A value other than "true"
     * hides the configuration; null leaves it to the definition.
     */
    private String override;

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getOverride() {
        return override;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOverride(String override) {
        this.override = override;
    }
}
