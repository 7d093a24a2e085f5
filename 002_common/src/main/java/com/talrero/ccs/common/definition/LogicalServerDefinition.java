package com.talrero.ccs.common.definition;

import java.util.ArrayList;

/**
 * Represents a specific logical server definition
 * file.
 */
public class LogicalServerDefinition implements IDefinitionType {
    private String type;
    private String version;
    /**
     * These flags are kept as strings and stay null until set. The is* methods below throw
     * NullPointerException on a null flag.
     */
    private String configured;
    private String clustered;
    private String multiHost;

    /**
     * The lists start empty, so the array getters return zero-length arrays rather than null
     * before anything is added.
     */
    private ArrayList<ConfigurationReference> configurations = new ArrayList<ConfigurationReference>();
    private ArrayList<EndpointDefinition> endpoints = new ArrayList<EndpointDefinition>();
    private ArrayList<DefinitionRequirement> requires = new ArrayList<DefinitionRequirement>();

    /* (non-Javadoc)
     * @see com.talrero.ccs.common.definition.IDefinitionType#getType()
     */
    public String getType() {
        return type;
    }

    /* (non-Javadoc)
     * @see com.talrero.ccs.common.definition.IDefinitionType#getVersion()
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the configured attribute of the definition.
     * @return The configured attribute.
     */
    public String getConfigured() {
        // This returns the raw attribute string. isConfigured gives the boolean reading.
        return configured;
    }

    /**
     * Returns the configurations used in the logical server.
     * @return The configuration definitions.
     */
    public ConfigurationReference[] getConfigurations() {
        return configurations.toArray(new ConfigurationReference[configurations.size()]);
    }
    /**
     * Returns the endpoints used by the logical server.
     * @return The endpoint definitions.
     */
    public EndpointDefinition[] getEndpointDefinitions() {
        return endpoints.toArray(new EndpointDefinition[endpoints.size()]);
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
     * Sets the configured flag.
     * @param configured Sets the flag.
     */
    public void setConfigured (String configured) {
        this.configured = configured;
    }

    /**
     * Sets the flag if the object is clustered.
     * @param clustered Sets the flag.
     */
    public void setClustered (String clustered) {
        this.clustered = clustered;
    }

    /**
     * Sets a configuration.
     * @param config A Configuration definition.
     */
    public void setConfiguration(ConfigurationReference config) {
        // Each call appends; nothing is replaced. Duplicates and nulls are kept in the order they
        // were added.
        this.configurations.add(config);
    }

    /**
     * Sets an endpoint definition.
     * @param endpoint The endpoint definition to set.
     */
    public void setEndpointDefinition(EndpointDefinition endpoint) {
        this.endpoints.add(endpoint);
    }

    /**
     * Sets a requirement.
     * @param requirement A DefinitionRequirement object.
     */
    public void setRequires(DefinitionRequirement requirement) {
        this.requires.add(requirement);
    }

    /**
     * Sets the multi host capability.
     * @param multiHost The multi host capability flag.
     */
    public void setMultiHost (String multiHost) {
        this.multiHost = multiHost;
    }

    /**
     * Establishes if the logical server is configured.
     * @return Returns true is the logical server is configured
     * otherwise it returns false.
     */
    public boolean isConfigured() {
        // Throws NullPointerException if setConfigured was never called. Any casing of "true"
        // counts as true.
        return configured.equalsIgnoreCase("true");
    }

    /**
     * Establishes if the logical server is clustered.
     * @return Returns true is the logical server is clustered
     * otherwise it returns false.
     */
    public boolean isClustered() {
        // Throws NullPointerException if setClustered was never called.
        return clustered.equalsIgnoreCase("true");
    }

    /**
     * Returns the state of the multiHost attribute.
     * @return The state of the multiHost attribute.
     */
    public boolean isMultiHost() {
        // Throws NullPointerException if setMultiHost was never called.
        return multiHost.equalsIgnoreCase("true");
    }

    /**
     * Returns the named endpoint definition.
     * @return An endpoint.
     */
    public EndpointDefinition getEndpointDefinition (String name, String type) {
        // Both the name and the type must match exactly and case-sensitively, and the first match
        // in insertion order wins. An entry with a null name or type throws NullPointerException.
        for (EndpointDefinition definition : endpoints) {
            if (definition.getName().equals(name) && definition.getType().equals(type)) {
                return definition;
            }
        }

        // When no endpoint has that name and type, the result is null, so callers must check
        // it.
        return null;
    }
}
