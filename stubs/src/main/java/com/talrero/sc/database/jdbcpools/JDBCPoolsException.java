// Stand-in for outside code: the base failure of the JDBC pool and alias configurators.
package com.talrero.sc.database.jdbcpools;

public class JDBCPoolsException extends Exception {

	private static final long serialVersionUID = 50L;

	public JDBCPoolsException() {
		super();
	}

	public JDBCPoolsException(String message) {
		super(message);
	}

	public JDBCPoolsException(String message, Throwable cause) {
		super(message, cause);
	}

	public JDBCPoolsException(Throwable cause) {
		super(cause);
	}
}
