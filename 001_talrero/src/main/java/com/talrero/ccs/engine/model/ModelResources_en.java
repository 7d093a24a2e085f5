package com.talrero.ccs.engine.model;

/**
 * English resources for the model component. 
 */
public class ModelResources_en extends ModelResources {

}
