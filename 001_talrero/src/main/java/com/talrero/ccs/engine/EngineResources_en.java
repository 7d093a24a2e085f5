package com.talrero.ccs.engine;

/**
 * English resource bundle for the engine.
 */
public class EngineResources_en extends EngineResources
{
}
