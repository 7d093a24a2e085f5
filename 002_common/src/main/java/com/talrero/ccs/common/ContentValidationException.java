package com.talrero.ccs.common;

/**
 * Reports a failure of a ContentValidation implementation while checking content.
 */
public class ContentValidationException extends Exception {
	/**
	 * Fixed at 50L. Changing it stops the deserialization of instances that were serialized with
	 * the earlier value.
	 */
	private static final long serialVersionUID = 50L;

	/**
	 * Creates a ContentValidationException.
	 */
	public ContentValidationException() {
		super();
	}

	/**
	 * Creates a ContentValidationException with a message.
	 * @param message The error message.
	 */
	public ContentValidationException(String message) {
		super(message);
	}

	/**
	 * Creates a ContentValidationException from a message and a cause.
	 * @param message The error message.
	 * @param cause The Throwable instance.
	 */
	public ContentValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a ContentValidationException from a cause.
	 * @param cause The Throwable instance.
	 */
	public ContentValidationException(Throwable cause) {
		super(cause);
	}
}
