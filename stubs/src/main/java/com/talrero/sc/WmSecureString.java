// Stand-in for outside code: the product's holder for secret strings.
package com.talrero.sc;

/**
 * Holds a secret string. toString gives the secret back; a null secret stays null.
 */
public class WmSecureString {

	private final char[] value;

	public WmSecureString(String value) {
		this.value = value == null ? null : value.toCharArray();
	}

	@Override
	public String toString() {
		return value == null ? null : new String(value);
	}
}
