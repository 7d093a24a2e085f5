package com.talrero.ccs.engine.model;

/**
 * Checked exception raised by model repository operations; the repository wraps it in a runtime adapter.
 */
public class RepositoryException extends Exception {

  /**
   * The serial version is fixed, so serialized instances stay readable only while this value is
   * unchanged.
   */
  private static final long serialVersionUID = 50L;

  public RepositoryException() {
    super();
  }

  public RepositoryException(String message) {
    super(message);
  }

  public RepositoryException(String message, Throwable cause) {
    super(message, cause);
  }

  public RepositoryException(Throwable cause) {
    super(cause);
  }

}
