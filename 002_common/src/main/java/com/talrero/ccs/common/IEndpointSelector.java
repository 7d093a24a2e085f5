/*
 * Declares one method that returns an array of SelectorEndpoint.
 */
package com.talrero.ccs.common;

public interface IEndpointSelector {

    public SelectorEndpoint[] getSelectorEndpoints();
    
}
