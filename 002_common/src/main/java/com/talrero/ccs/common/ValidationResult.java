package com.talrero.ccs.common;

/**
 * The outcome of a validation: status 1 means valid, 2 invalid; the message holds the reasons.
 */
public class ValidationResult {

	/**
	 * This is zero until set, which is neither the valid nor the invalid status.
	 */
	private int status;
	/**
	 * This is null until set, so callers check it before appending.
	 */
	private StringBuffer message;

	public ValidationResult() {
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public StringBuffer getMessage() {
		return message;
	}
	public void setMessage(StringBuffer message) {
		this.message = message;
	}
}
