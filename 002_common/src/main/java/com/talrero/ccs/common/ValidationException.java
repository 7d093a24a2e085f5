package com.talrero.ccs.common;

/**
 * Reports a failure while validating an environment.
 */
public class ValidationException extends Exception {
	/**
	 * Exception is Serializable, and a fixed serialVersionUID keeps the serialized form stable for
	 * as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 50L;

	/**
	 * Creates a ValidationException.
	 */
	public ValidationException() {
		super();
	}

	/**
	 * Creates a ValidationException with a message.
	 * @param message The error message.
	 */
	public ValidationException(String message) {
		super(message);
	}

	/**
	 * Creates a ValidationException from a message and a cause.
	 * @param message The error message.
	 * @param cause The Throwable instance.
	 */
	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a ValidationException from a cause.
	 * @param cause The Throwable instance.
	 */
	public ValidationException(Throwable cause) {
		super(cause);
	}
}
