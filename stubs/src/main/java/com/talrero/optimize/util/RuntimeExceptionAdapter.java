// Stand-in for outside code: the unchecked carrier for checked and domain exceptions.
package com.talrero.optimize.util;

/**
 * Wraps an exception as unchecked; the wrapped exception stays available as the cause.
 */
public class RuntimeExceptionAdapter extends RuntimeException {

	private static final long serialVersionUID = 50L;

	public RuntimeExceptionAdapter() {
		super();
	}

	public RuntimeExceptionAdapter(Throwable cause) {
		super(cause);
	}

	public RuntimeExceptionAdapter(String message, Throwable cause) {
		super(message, cause);
	}
}
