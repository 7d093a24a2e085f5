package com.talrero.ccs.engine.definition;

/**
 * An Exception that is used by the DefinitionStore to indicate a failure
 * during initialization.
 */
public class DefinitionStoreException extends Exception {

	/**
	 * Fixed serial version for serialization compatibility.
	 */
	private static final long serialVersionUID = 50L;

	public DefinitionStoreException() {
	}

	public DefinitionStoreException(String message) {
		super(message);
	}

	/**
	 * Carries the underlying failure from initialization as the cause.
	 */
	public DefinitionStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public DefinitionStoreException(Throwable cause) {
		super(cause);
	}
}
