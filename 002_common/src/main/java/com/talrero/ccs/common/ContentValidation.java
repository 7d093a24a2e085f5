/*
 * Declares a single contract for checking XML bytes, yielding a validation result or throwing.
 */
package com.talrero.ccs.common;

public interface ContentValidation {

	public ContentValidationResult validate (byte[] xmlBytes) throws ContentValidationException;
	
}
