// Stand-in for outside code: the catalogue of JDBC drivers that connection pools may use.
package com.talrero.sc.database.jdbcpools.pool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The supported JDBC driver classes and the connect URL format of each.
 */
public class JDBCConnectionPoolConfigurator {

	private static final Map<String, String> FORMATS = new LinkedHashMap<>();

	static {
		FORMATS.put("org.mariadb.jdbc.Driver", "jdbc:mariadb://<host>:<port>/<database>");
		FORMATS.put("com.mysql.cj.jdbc.Driver", "jdbc:mysql://<host>:<port>/<database>");
		FORMATS.put("org.postgresql.Driver", "jdbc:postgresql://<host>:<port>/<database>");
		FORMATS.put("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@<host>:<port>:<sid>");
		FORMATS.put("com.microsoft.sqlserver.jdbc.SQLServerDriver",
				"jdbc:sqlserver://<host>:<port>;databaseName=<database>");
		FORMATS.put("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://<host>:<port>/<database>");
		FORMATS.put("org.apache.derby.jdbc.ClientDriver", "jdbc:derby://<host>:<port>/<database>");
		FORMATS.put("org.h2.Driver", "jdbc:h2:tcp://<host>:<port>/<database>");
	}

	public String[] getSupportedDrivers() {
		return FORMATS.keySet().toArray(new String[0]);
	}

	/** The URL format of a driver class, or null for a driver not in the catalogue. */
	public String getConnectUrlFormat(String driverClass) {
		return driverClass == null ? null : FORMATS.get(driverClass);
	}
}
