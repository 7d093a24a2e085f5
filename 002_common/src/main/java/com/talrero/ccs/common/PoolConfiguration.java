/*
 * Carries the settings of one pool as plain fields with getters and setters: identity and file
 * name, connection URL, user and password, driver class, pool sizes and timings, and creation and
 * update times. No setter checks its value, and the fields do not depend on one another.
 */
package com.talrero.ccs.common;

/**
 * The settings of a JDBC connection pool. The password is held here as plain text; the
 * database keeps it encrypted.
 */
public class PoolConfiguration {

	private long id;
	private String name;
	private String fileName;
	private String description;
	private String url;
	private String userId;
	/**
	 * The handle and the plain password are separate fields; setting one leaves the other as it
	 * was.
	 */
	private String passwordHandle;
	private String password;
	/**
	 * Held as a class name string; nothing here loads or checks it.
	 */
	private String driverClass;
	/**
	 * Both sizes take any int, negatives included, and nothing checks that the minimum stays at or
	 * below the maximum.
	 */
	private int minConnections;
	private int maxConnections;
	/**
	 * By their names, idle time is an int in seconds while ramp-up and back-off below are longs in
	 * milliseconds, so combining them needs a conversion, e.g. 30 idle seconds is 30000 ms.
	 */
	private int idleSeconds;
	private int createAttempts;
	private int maxCachedStatements;
	private long rampUpMilliseconds;
	private long backOffMilliseconds;
	/**
	 * Written to the pool file as passman-id. It is neither stored in the database nor
	 * exported, so it stays null unless a caller sets it.
	 */
	private String passmanID;
	private long created;
	private long updated;

	/**
	 * Leaves every count and time at 0 and every String, passmanID included, at null.
	 */
	public PoolConfiguration() {
	}

	public long getID() {
		return id;
	}
	public void setID(long id) {
		this.id = id;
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
	/**
	 * Returns the plain text as it was set.
	 */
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
	public String getPassmanID() {
		return passmanID;
	}
	public void setPassmanID(String passmanID) {
		this.passmanID = passmanID;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	public long getUpdated() {
		return updated;
	}
	public void setUpdated(long updated) {
		this.updated = updated;
	}
}
