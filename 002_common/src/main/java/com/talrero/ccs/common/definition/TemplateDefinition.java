package com.talrero.ccs.common.definition;

import java.util.ArrayList;

/**
 * Defines a specific template definition file.
 */
public class TemplateDefinition implements IDefinitionType {
    private String type;
    private String version;
    /**
     * The lists start empty, so the getters return zero-length arrays rather than null before
     * anything is added.
     */
    private ArrayList<ConfigurationReference> configurations = new ArrayList<ConfigurationReference>();
    private ArrayList<DefinitionRequirement> requires = new ArrayList<DefinitionRequirement>();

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
     * Returns the configurations used in the template.
     * @return The configuration definitions.
     */
    public ConfigurationReference[] getConfigurations() {
        // Each call builds a new array in insertion order. The reference objects themselves are
        // shared, not copied.
        return configurations.toArray(new ConfigurationReference[configurations.size()]);
    }

    /**
     * Returns the set requirements.
     * @return the set requirements.
     */
    public DefinitionRequirement[] getRequires () {
        return requires.toArray(new DefinitionRequirement[requires.size()]);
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
     * Sets a configuration.
     * @param config A Configuration definition.
     */
    public void setConfiguration(ConfigurationReference config) {
        // Each call appends, so repeated calls add entries rather than replacing the earlier one.
        this.configurations.add(config);
    }

    /**
     * Sets a requirement.
     * @param requirement A DefinitionRequirement object.
     */
    public void setRequires(DefinitionRequirement requirement) {
        // Requirements are kept in the order they were added, and duplicates are allowed.
        this.requires.add(requirement);
    }
}
