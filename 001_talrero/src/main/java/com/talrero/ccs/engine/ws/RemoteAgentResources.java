/*
 * Default message bundle loaded by RemoteAgentFactory; AGENT-E0001 receives the failing class name
 * as placeholder {0}.
 */
package com.talrero.ccs.engine.ws;

import java.util.ListResourceBundle;

public class RemoteAgentResources extends ListResourceBundle {

  private Object[][] contents = {
    {"AGENT-E0001", "Error loading remote agent implementation: {0}"}
  };

  @Override
  protected Object[][] getContents() {
    return contents;
  }

}
