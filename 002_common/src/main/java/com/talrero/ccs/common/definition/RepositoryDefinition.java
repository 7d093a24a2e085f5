package com.talrero.ccs.common.definition;

/**
 * Represents a specific repository definition file.
 */
public class RepositoryDefinition implements IDefinitionType {
    /**
     * The class implements IDefinitionType directly instead of extending DefinitionType, so it has
     * no two-argument constructor and is filled only through its setters.
     */
    private String type;
    private String version;
    private DatabaseComponent component;
    private ConfigurationFile file;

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

    /**
     * Returns the database-component element from the definition file.
     * @return The database-component element.
     */
    public DatabaseComponent getDatabaseComponent() {
        // Null when no database-component element was set on this definition.
        return component;
    }

    /**
     * Returns the configuration-file element from the definition file.
     * @return The configuration-file element.
     */
    public ConfigurationFile getConfigurationFile() {
        // Null when no configuration-file element was set on this definition.
        return file;
    }

    /**
     * Sets the definition type.
     * @param type The definition type.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the definition version.
     * @param version The definition version.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets the database-component element.
     * @param component A database-component element.
     */
    public void setDatabaseComponent(DatabaseComponent component) {
        this.component = component;
    }

    /**
     * Sets the configuration-file element.
     * @param file A configuration-file element.
     */
    public void setConfigurationFile(ConfigurationFile file) {
        this.file = file;
    }
}
