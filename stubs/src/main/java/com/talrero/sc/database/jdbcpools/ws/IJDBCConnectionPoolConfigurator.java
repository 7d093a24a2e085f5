// Stand-in for outside code: the service that manages JDBC connection pool configurations.
package com.talrero.sc.database.jdbcpools.ws;

import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.pool.PoolConfigException;

public interface IJDBCConnectionPoolConfigurator {

	JDBCConnectionPoolConfigBean createPoolConfig() throws PoolConfigException;

	void deletePoolConfig(String filename) throws PoolConfigException;

	void deletePoolConfig(JDBCConnectionPoolConfigBean bean) throws PoolConfigException;

	String getConnectUrlFormat(String driver);

	JDBCConnectionPoolConfigBean getPoolConfig(String poolName) throws JDBCPoolsException;

	JDBCConnectionPoolConfigBean[] getPoolConfigs() throws PoolConfigException;

	String[] getSupportedDrivers();

	JDBCConnectionPoolConfigBean loadPoolConfig(String filename) throws PoolConfigException;

	void savePoolConfig(JDBCConnectionPoolConfigBean bean) throws PoolConfigException;

	boolean testConnection(JDBCConnectionPoolConfigBean bean) throws PoolConfigException;

	void validate(JDBCConnectionPoolConfigBean bean) throws PoolConfigException;

	boolean hasAssociatedAlias(String poolName) throws JDBCPoolsException;
}
