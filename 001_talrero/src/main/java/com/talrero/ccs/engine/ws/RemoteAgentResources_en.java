/*
 * English locale variant inheriting every message from RemoteAgentResources unchanged.
 */
package com.talrero.ccs.engine.ws;

public class RemoteAgentResources_en extends RemoteAgentResources {

}
