package com.talrero.ccs.common.definition;

/**
 * Represents the <endpoint-definition> element of a logical
 * server definition: an endpoint on which the server listens.
 */
public class EndpointDefinition {
    /**
     * All attributes are kept as the raw strings read from the
     * definition file; port and unique are read by their getters.
     */
    private String name;
    private String type;
    /**
     * Kept as a string so an absent port (null) stays distinct from any number.
     */
    private String port;
    private String protocol;
    private String path;
    private String container;
    /**
     * Absent means unique; any text other than "true" in some letter case, such as "yes", means
     * the port may be shared.
     */
    private String unique;
    private EndpointCredentials credentials;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the port.
     * @return The port, or -1 if the attribute is absent.
     */
    public long getPort() {
        // A value that is not a number throws NumberFormatException.
        return (port == null) ? -1 : Long.parseLong(port);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    public String getContainer() {
        return container;
    }

    /**
     * Returns the credentials element.
     * @return The credentials, or null if there are none.
     */
    public EndpointCredentials getCredentials() {
        return credentials;
    }

    /**
     * Determines if the port of the endpoint may not be shared.
     * @return true if the unique attribute is absent or set to
     * true, otherwise false.
     */
    public boolean isUnique() {
        // The check ignores case, so "TRUE" and "True" both count; null short-circuits before
        // equalsIgnoreCase is called.
        return (unique == null) || unique.equalsIgnoreCase("true");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The value is stored unchecked, so a non-numeric port only fails when getPort parses it.
     */
    public void setPort(String port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    public void setCredentials(EndpointCredentials credentials) {
        this.credentials = credentials;
    }
}
