/*
 * English-locale bundle that inherits every base message unchanged.
 */
package com.talrero.ccs.engine.definition;

public class DefinitionManagerResources_en extends DefinitionManagerResources
{
  public DefinitionManagerResources_en() 
  {
    super();
  }
}
