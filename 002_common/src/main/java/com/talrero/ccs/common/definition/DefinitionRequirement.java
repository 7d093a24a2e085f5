package com.talrero.ccs.common.definition;

import java.util.ArrayList;

/**
 * Represents a set of requirements for other definitions.
 */
public class DefinitionRequirement {
    /**
     * The cardinalities are stored as raw strings. Nothing here checks that they are numeric or
     * that the minimum does not exceed the maximum.
     */
    private String minCardinality;
    private String maxCardinality;
    /**
     * This flag defaults to false when setExclusive is never called.
     */
    private boolean exclusive;

    private ArrayList<LogicalServerReference> servers = new ArrayList<LogicalServerReference>();
    private ArrayList<ConfigurationReference> configurations = new ArrayList<ConfigurationReference>();
    private ArrayList<EndpointReference> endpoints = new ArrayList<EndpointReference>();
    private ArrayList<RepositoryReference> repositories = new ArrayList<RepositoryReference>();

    /**
     * Determines if the requirement is exclusive.  If it
     * is exclusive then only one server of the defined
     * type may have the requirement.
     * @return Returns true if the requirement is exclusive
     * otherwise returns false.
     */
    public boolean isExclusive () {
        return exclusive;
    }

    /**
     * Returns the maximum allowed requirements.
     * @return The maximum allowed requirements.
     */
    public String getMaxCardinality() {
        return maxCardinality;
    }

    /**
     * Returns the minimum allowed requirements.
     * @return The minimum allowed requirements.
     */
    public String getMinCardinality() {
        return minCardinality;
    }

    /**
     * Sets the exclusive flag.
     * @param exclusive Sets the exclusive flag.
     * If the variable is set to true, then only one
     * of the defined types should see it in the configuration.
     */
    public void setExclusive (String exclusive) {
        // Boolean.parseBoolean gives true only for a case-insensitive "true". Null, "yes" and "1"
        // all give false, so unrecognised values never fail.
        this.exclusive = Boolean.parseBoolean(exclusive);
    }

    /**
     * Sets the maximum allowed requirements.
     * @param max The maximum allowed.
     */
    public void setMaxCardinality(String max) {
        maxCardinality = max;
    }

    /**
     * Sets the minimum allowed requirements.
     * @param min The minimum allowed.
     */
    public void setMinCardinality(String min) {
        minCardinality = min;
    }

    /**
     * Sets a repository requirement.
     * @param reference The repository
     * requirement.
     */
    public void setRepository(RepositoryReference reference) {
        // Despite the set prefix, each call appends. Calling it twice with the same reference
        // keeps both entries, and nulls are kept too.
        repositories.add(reference);
    }

    /**
     * Sets a configuration requirement.
     * @param reference The configuration requirement.
     */
    public void setConfiguration(ConfigurationReference reference) {
        configurations.add(reference);
    }

    /**
     * Sets a Logical Server requirement.
     * @param reference The Logical Server requirement.
     */
    public void setLogicalServer(LogicalServerReference reference) {
        servers.add(reference);
    }

    /**
     * Sets an endpoint requirement.
     * @param reference The endpoint requirement.
     */
    public void setEndpointReference(EndpointReference reference) {
        endpoints.add(reference);
    }

    /**
     * Returns the repository requirements.
     * @return The repository requirements.
     */
    public RepositoryReference[] getRepositoryReferences() {
        // Each call returns a new array in insertion order. Changing the array does not change
        // this requirement, but the elements are shared.
        return repositories.toArray(new RepositoryReference[repositories.size()]);
    }

    /**
     * Returns the configuration requirements.
     * @return The configuration requirements.
     */
    public ConfigurationReference[] getConfigurationReferences() {
        return configurations.toArray(new ConfigurationReference[configurations.size()]);
    }

    /**
     * Returns the Logical Server requirements.
     * @return The Logical Server requirements.
     */
    public LogicalServerReference[] getLogicalServerReferences() {
        return servers.toArray(new LogicalServerReference[servers.size()]);
    }

    /**
     * Returns the endpoint requirements.
     * @return The endpoint requirements.
     */
    public EndpointReference[] getEndpointReferences() {
        return endpoints.toArray(new EndpointReference[endpoints.size()]);
    }
}
