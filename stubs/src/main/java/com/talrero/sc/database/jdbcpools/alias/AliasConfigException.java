// Stand-in for outside code: the failure of a JDBC functional alias configuration.
package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

public class AliasConfigException extends JDBCPoolsException {

	private static final long serialVersionUID = 50L;

	public AliasConfigException() {
		super();
	}

	public AliasConfigException(String message) {
		super(message);
	}

	public AliasConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public AliasConfigException(Throwable cause) {
		super(cause);
	}
}
