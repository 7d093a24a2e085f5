package com.talrero.ccs.engine;

/**
 * Checked exception raised when the engine cannot be configured or started.
 */
public class EngineException extends Exception {

  /**
   * The serial version is fixed, so serialized instances stay readable only while this value is
   * unchanged.
   */
  private static final long serialVersionUID = 50L;

  public EngineException() {
    super();
  }

  public EngineException(String message) {
    super(message);
  }

  public EngineException(String message, Throwable cause) {
    super(message, cause);
  }

  public EngineException(Throwable cause) {
    super(cause);
  }

}
