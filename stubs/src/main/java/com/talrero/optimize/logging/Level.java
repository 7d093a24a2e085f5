// Stand-in for outside code: the severity levels of the product's logging library.
package com.talrero.optimize.logging;

/**
 * Severity of a log message.
 */
public enum Level {
	TRACE, DEBUG, INFO, WARN, ERROR
}
