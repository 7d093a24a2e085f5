package com.talrero.ccs.common.definition;

/**
 * Represents the <repository> element of a requirement:
 * a repository definition by type and version.
 */
public class RepositoryReference {
    private String type;
    private String version;

    public String getType() {
        return type;
    }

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
