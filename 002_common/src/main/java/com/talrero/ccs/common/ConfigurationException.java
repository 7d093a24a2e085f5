package com.talrero.ccs.common;

/**
 * Reports the failure of an operation of the configuration manager.
 */
public class ConfigurationException extends Exception {
	/**
	 * Fixed at 50L. Changing it stops the deserialization of instances that were serialized with
	 * the old value.
	 */
	private static final long serialVersionUID = 50L;

	/**
	 * Creates a ConfigurationException.
	 */
	public ConfigurationException() {
		super();
	}

	/**
	 * Creates a ConfigurationException with a message.
	 * @param message The error message.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Creates a ConfigurationException from a message and a cause.
	 * @param message The error message.
	 * @param cause The Throwable instance.
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a ConfigurationException from a cause.
	 * @param cause The Throwable instance.
	 */
	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
