/*
 * English locale variant inheriting every message from ServiceRegistryResources unchanged.
 */
package com.talrero.ccs.engine.ws;

public class ServiceRegistryResources_en extends ServiceRegistryResources {

}
