// Stand-in for outside code: a JDBC functional alias configuration, as the configurator service exchanges it.
package com.talrero.sc.database.jdbcpools.ws;

/**
 * Public fields; each getter and setter reads or writes its field as it is.
 */
public class JDBCFunctionalAliasConfigBean {

	public String name;
	public String fileName;
	public String poolName;
	public String description;
	public String version;
	public String catalogName;
	public String txnIsolationLevel;
	public boolean isAutoCommit;
	public boolean isReadOnly;

	public JDBCFunctionalAliasConfigBean() {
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

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getTxnIsolationLevel() {
		return txnIsolationLevel;
	}

	public void setTxnIsolationLevel(String txnIsolationLevel) {
		this.txnIsolationLevel = txnIsolationLevel;
	}

	public boolean getIsAutoCommit() {
		return isAutoCommit;
	}

	public void setIsAutoCommit(boolean isAutoCommit) {
		this.isAutoCommit = isAutoCommit;
	}

	public boolean getIsReadOnly() {
		return isReadOnly;
	}

	public void setIsReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
}
