package com.talrero.ccs.engine.ws;

/**
 * Checked exception raised when a service registry cannot be loaded or a service cannot be registered.
 */
public class ServiceRegistryException extends Exception {

  /**
   * The serial version is fixed, so serialized instances stay readable only while this value is
   * unchanged.
   */
  private static final long serialVersionUID = 50L;

  public ServiceRegistryException() {
    super();
  }

  public ServiceRegistryException(String message) {
    super(message);
  }

  public ServiceRegistryException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServiceRegistryException(Throwable cause) {
    super(cause);
  }

}
