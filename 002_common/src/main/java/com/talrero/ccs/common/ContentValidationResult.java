package com.talrero.ccs.common;

/**
 * The outcome of a ContentValidation: status 1 means valid, 2 invalid with a message, 3 that
 * the contents were corrected and replace the configuration data.
 */
public class ContentValidationResult extends ValidationResult {

	/**
	 * Read as the corrected configuration data only when the status is 3.
	 */
	private byte[] contents;

	public ContentValidationResult() {
	}

	public byte[] getContents() {
		return contents;
	}
	public void setContents(byte[] contents) {
		this.contents = contents;
	}
}
