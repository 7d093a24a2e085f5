// Stand-in for outside code: the failure of a JDBC connection pool configuration.
package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;

public class PoolConfigException extends JDBCPoolsException {

	private static final long serialVersionUID = 50L;

	public PoolConfigException() {
		super();
	}

	public PoolConfigException(String message) {
		super(message);
	}

	public PoolConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public PoolConfigException(Throwable cause) {
		super(cause);
	}
}
