/*
 * Default message bundle for service registry errors; each message formats one argument, an
 * implementation class or interface, into {0}.
 */
package com.talrero.ccs.engine.ws;

import java.util.ListResourceBundle;

public class ServiceRegistryResources extends ListResourceBundle {

  private Object[][] contents = {
    {"REGISTRY-E0001", "Error loading service registry implementation: {0}"},
    {"REGISTRY-E0002", "Error registering interface: {0}"}
  };

  @Override
  protected Object[][] getContents() {
    return contents;
  }

}
