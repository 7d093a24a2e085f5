package com.talrero.ccs.common;

/**
 * Reports a failure while deploying an environment to its servers.
 */
public class DeploymentException extends Exception {
	/**
	 * Fixed at 50L. If it changes, instances serialized with the earlier value can no longer be
	 * deserialized.
	 */
	private static final long serialVersionUID = 50L;

	/**
	 * Creates a DeploymentException.
	 */
	public DeploymentException() {
		super();
	}

	/**
	 * Creates a DeploymentException with a message.
	 * @param message The error message.
	 */
	public DeploymentException(String message) {
		super(message);
	}

	/**
	 * Creates a DeploymentException from a message and a cause.
	 * @param message The error message.
	 * @param cause The Throwable instance.
	 */
	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a DeploymentException from a cause.
	 * @param cause The Throwable instance.
	 */
	public DeploymentException(Throwable cause) {
		super(cause);
	}
}
