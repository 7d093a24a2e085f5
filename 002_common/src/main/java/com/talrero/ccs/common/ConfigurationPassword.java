package com.talrero.ccs.common;

/**
 * A password of a configuration, stored under a handle. The password is held here as plain text;
 * the database keeps it encrypted.
 * Equality is identity: Configuration removes passwords from its lists by instance.
 */
public class ConfigurationPassword implements Cloneable {

	private long id;
	private long configurationID;
	private String handle;
	private String password;
	/**
	 * Both stay 0 until set. Nothing in this class fills them in.
	 */
	private long created, updated;

	public ConfigurationPassword() {
	}

	public long getID() {
		return id;
	}
	/**
	 * 0 means the password is not stored yet, so it is inserted as a new row.
	 */
	public void setID(long id) {
		this.id = id;
	}
	public long getConfigurationID() {
		return configurationID;
	}
	public void setConfigurationID(long configurationID) {
		this.configurationID = configurationID;
	}
	public String getHandle() {
		return handle;
	}
	public void setHandle(String handle) {
		this.handle = handle;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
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

	/**
	 * Copy that keeps the IDs, so it still refers to the same stored row.
	 */
	@Override
	public Object clone() {
		// Builds a new instance instead of calling super.clone(), so CloneNotSupportedException
		// never arises. The strings are shared, which is harmless because they cannot change.
		ConfigurationPassword newObj = new ConfigurationPassword();
		newObj.id = id;
		newObj.configurationID = configurationID;
		newObj.handle = handle;
		newObj.password = password;
		newObj.created = created;
		newObj.updated = updated;
		return newObj;
	}

	/**
	 * Copy intended to become a new row: the ID and the configuration ID are 0.
	 */
	public Object cloneForCopy() {
		// Everything else is kept, including the handle, the password and both timestamps. Only
		// the two IDs are reset, so the copy is stored as a new row.
		ConfigurationPassword newObj = (ConfigurationPassword)clone();
		newObj.id = 0;
		newObj.configurationID = 0;
		return newObj;
	}
}
