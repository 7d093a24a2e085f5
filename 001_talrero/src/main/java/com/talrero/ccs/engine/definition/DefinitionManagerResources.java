/*
 * Default message bundle keyed by error code; the text for E0002 has {0} and {1} placeholders for
 * the caller to fill.
 */
package com.talrero.ccs.engine.definition;

import java.util.ListResourceBundle;

public class DefinitionManagerResources extends ListResourceBundle
{
  /**
   * ListResourceBundle reads these key/value pairs through getContents to build its lookup.
   */
  private Object[][] contents = new Object[][] 
                                  { 
                                    { "DEFINITION-E0001", "Error initializing the definition store" },
                                    { "DEFINITION-E0002", "Error processing definition file \"{0}\" : {1}" },
                                    { "DEFINITION-E0003", "Definition store is not initialized" }
                                  };

  
  protected Object[][] getContents()
  {
    return contents;
  }

}
