package com.talrero.ccs.common.definition;

/**
 * Represents a specific configuration definition file.
 */
public class ConfigurationDefinition implements IDefinitionType {
    /**
     * All attributes are kept as the raw strings read from the definition file; nothing is parsed
     * or checked when it is set.
     */
    private String type;
    private String version;
    /**
     * Holds the text of the hidden attribute. It stays null until setHidden is called.
     */
    private String hidden;
    private ConfigurationEditor editor;
    private ConfigurationFile file;
    private ConfigurationValidation validation;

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
     * Returns the editor element from the definition file.
     * @return The editor element.
     */
    public ConfigurationEditor getConfigurationEditor() {
        return editor;
    }

    /**
     * Returns the config.file element from the definition file
     * @return The config.file element.
     */
    public ConfigurationFile getConfigurationFile() {
        return file;
    }

    /**
     * Returns the validation element from the definition file.
     * @return The validation element.
     */
    public ConfigurationValidation getConfigurationValidation() {
        return validation;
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
     * Sets the editor element.
     * @param editor An editor element.
     */
    public void setConfigurationEditor(ConfigurationEditor editor) {
        this.editor = editor;
    }

    /**
     * Sets the config.file element.
     * @param file A config.file element.
     */
    public void setConfigurationFile(ConfigurationFile file) {
        this.file = file;
    }

    /**
     * Sets the validation element.
     * @param validation A validation element.
     */
    public void setConfigurationValidation(ConfigurationValidation validation) {
        this.validation = validation;
    }

    /**
     * Sets the hidden attribute.
     * @param hidden The hidden attribute.
     */
    public void setHidden (String hidden) {
        this.hidden = hidden;
    }

    /**
     * Determines if the hidden attribute is set to true
     * @return true if hidden attribute is set else false.
     */
    public boolean isHidden() {
        // A missing attribute counts as not hidden. Any casing of "true" counts as hidden, and
        // every other value, including "yes" or "1", counts as not hidden.
        return "true".equalsIgnoreCase(hidden);
    }

    /**
     * Determines if the object has a validation element.
     * @return Returns true if a validation element exists,
     * otherwises it returns false.
     */
    public boolean hasValidation() {
        // Only presence is tested here. The validation class name inside the element may still be
        // null.
        return (validation != null);
    }
}
