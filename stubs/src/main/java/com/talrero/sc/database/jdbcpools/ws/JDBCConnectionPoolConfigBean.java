// Stand-in for outside code: a JDBC connection pool configuration, as the configurator service exchanges it.
package com.talrero.sc.database.jdbcpools.ws;

/**
 * Public fields; each getter and setter reads or writes its field as it is.
 */
public class JDBCConnectionPoolConfigBean {

	public String name;
	public String fileName;
	public String description;
	public String url;
	public String userId;
	public String passwordHandle;
	public String password;
	public String driverClass;
	public int minConnections;
	public int maxConnections;
	public int idleSeconds;
	public int createAttempts;
	public int maxCachedStatements;
	public long rampUpMilliseconds;
	public long backOffMilliseconds;

	public JDBCConnectionPoolConfigBean() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPasswordHandle() {
		return passwordHandle;
	}

	public void setPasswordHandle(String passwordHandle) {
		this.passwordHandle = passwordHandle;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public int getMinConnections() {
		return minConnections;
	}

	public void setMinConnections(int minConnections) {
		this.minConnections = minConnections;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getIdleSeconds() {
		return idleSeconds;
	}

	public void setIdleSeconds(int idleSeconds) {
		this.idleSeconds = idleSeconds;
	}

	public int getCreateAttempts() {
		return createAttempts;
	}

	public void setCreateAttempts(int createAttempts) {
		this.createAttempts = createAttempts;
	}

	public int getMaxCachedStatements() {
		return maxCachedStatements;
	}

	public void setMaxCachedStatements(int maxCachedStatements) {
		this.maxCachedStatements = maxCachedStatements;
	}

	public long getRampUpMilliseconds() {
		return rampUpMilliseconds;
	}

	public void setRampUpMilliseconds(long rampUpMilliseconds) {
		this.rampUpMilliseconds = rampUpMilliseconds;
	}

	public long getBackOffMilliseconds() {
		return backOffMilliseconds;
	}

	public void setBackOffMilliseconds(long backOffMilliseconds) {
		this.backOffMilliseconds = backOffMilliseconds;
	}
}
