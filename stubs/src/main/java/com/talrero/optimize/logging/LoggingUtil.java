// Stand-in for outside code: the product's logging facade, handing on to log4j2.
package com.talrero.optimize.logging;

import org.apache.logging.log4j.LogManager;

/**
 * Writes diagnostic messages under the caller's class as the logger name.
 */
public class LoggingUtil {

	private LoggingUtil() {
	}

	public static void log(Class<?> caller, Level level, String message) {
		log(caller, level, message, null);
	}

	public static void log(Class<?> caller, Level level, String message, Throwable t) {
		LogManager.getLogger(caller).log(org.apache.logging.log4j.Level.valueOf(level.name()), message, t);
	}

	public static void logException(Class<?> caller, String message, Throwable t) {
		log(caller, Level.ERROR, message, t);
	}

	public static void logException(Class<?> caller, Throwable t) {
		log(caller, Level.ERROR, t == null ? null : t.getMessage(), t);
	}
}
