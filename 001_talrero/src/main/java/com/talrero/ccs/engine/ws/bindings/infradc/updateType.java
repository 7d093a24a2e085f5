package com.talrero.ccs.engine.ws.bindings.infradc;

/**
 * The type of the update to be applied to the remote repository: the same values as the fs
 * binding's type, with a public constructor.
 */
public class updateType extends com.talrero.ccs.engine.ws.bindings.fs.updateType {

  private static final long serialVersionUID = 50L;

  /**
   * Only passes the value on to the fs binding's constructor. It adds no values of its own.
   */
  public updateType(String value) {
    super(value);
  }

}
