package com.talrero.ccs.common.definition;

/**
 * Represents the <endpoint-reference> element of a requirement:
 * an outbound endpoint of the given name, connected to an
 * endpoint of the given type.
 */
public class EndpointReference {
    private String name;
    /**
     * This is the type of the endpoint being connected to, not the type of this outbound endpoint.
     */
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
