/*
 * English-locale bundle that inherits every message of GlueServiceResources unchanged.
 */
package com.talrero.ccs.engine.ws;

public class GlueServiceResources_en extends GlueServiceResources
{
}
