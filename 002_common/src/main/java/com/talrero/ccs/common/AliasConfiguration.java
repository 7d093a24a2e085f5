package com.talrero.ccs.common;

/**
 * Holds data that uniquely defines a JDBC pool alias.
 * 
 * The instance has to be identified via the ID.
 * 
 */
public class AliasConfiguration {

	private long id;                     // unique ID as seen in the database
	private long environmentId;          // unique ID of the environment
	private long serverId;               // unique ID of the server
	private String name;                 // alias name = used to retrieve an editor
	private String fileName;             // the file name of the alias
	private String poolName;             // JDBC pool name to be utilized for this alias
	private String catalogName;          // optional catalog name (if supported)
	private String version;              // version of the JDBCPool version
	private String description;          // optional comment to describe the alias
	private String txnIsolationLevel;    // transaction isolation level
	private String CCSType;
	private String CCSVersion;
	private boolean isAutoCommit;        // flag whether to use auto-commit mode
	private boolean isReadOnly;          // flag whether to set database readonly
	private boolean dirty = false;       // flag whether this instance was modified
	private long created;                // Timestamp of creation
	private long updated;                // Timestamp of last update
	
	/**
	 * Constructs a new AliasConfiguration.
	 */
	public AliasConfiguration () {
		// New aliases default to READ_COMMITTED, so a first call to setTxnIsolationLevel with
		// another value already marks the instance dirty, unlike the other string setters.
		txnIsolationLevel = "READ_COMMITTED";
		isAutoCommit      = true;    // autoCommit mode as default
		isReadOnly        = false;   // no readOnly mode as default
	}
	
    /**
     * Returns the ID of this instance.
     * 
     * @return the unique ID in the database
     */
	public long getID () {
		return id;
	}

	/**
	 * Sets the ID of this instance.
	 * 
	 * @param id - the unique ID in the database
	 */
	public void setID (long id) {
		this.id = id;
	}
	
	/**
	 * Returns the catalog name of this instance.
	 * 
	 * @return the name of the database catalog to be used
	 */
	public String getCatalogName () {
		return catalogName;
	}
	
	/**
	 * Sets the catalog name of this instance.
	 * 
	 * @param catalogName - the name of the database catalog to be used
	 */
	public void setCatalogName (String catalogName) {
		// Dirty is raised only when a value was already set and the new one differs. The first
		// assignment from null never marks dirty, so loading from the database leaves the instance
		// clean. Replacing a value with null does mark it dirty.
		if (this.catalogName != null) {
			if (! this.catalogName.equals (catalogName))
				dirty = true;
		}
		this.catalogName = catalogName;
	}

	/**
	 * Returns the description of this instance.
	 * 
	 * @return the description as set by the user
	 */
	public String getDescription () {
		return description;
	}

	/**
	 * Sets the description of this instance.
	 * 
	 * @param description - the description as set by the user
	 */
	public void setDescription (String description) {
		if (this.description != null) {
			if (! this.description.equals (description))
				dirty = true;
		}
		this.description = description;
	}

	/**
	 * Returns the filename of this instance.
	 * 
	 * @return the filename of the IS file used to configure this JDBC alias
	 */
	public String getFileName () {
		return fileName;
	}
	
	/**
	 * Sets the filename of this instance.
	 * 
	 * @param fileName - the filename of the IS file used to configure this JDBC alias
	 */
	public void setFileName (String fileName) {
		if (this.fileName != null) {
			if (! this.fileName.equals (fileName))
				dirty = true;
		}
		this.fileName = fileName;
	}
	
	/**
	 * Returns whether auto-commit mode is requested by the user.
	 * 
	 * @return <code>true</code> if auto-commit mode is requested by the user, 
	 *         <code>false</code> otherwise
	 */
	public boolean isAutoCommit () {
		return isAutoCommit;
	}

	/**
	 * Sets whether auto-commit mode is requested by the user.
	 * 
	 * @param isAutoCommit - <code>true</code> for auto-commit mode, 
	 *                       <code>false</code> for managed transaction per connection
	 */
	public void setAutoCommit (boolean isAutoCommit) {
		// The boolean and ID setters never touch the dirty flag, so callers changing these must
		// call setDirty themselves.
		this.isAutoCommit = isAutoCommit;
	}

	/**
	 * Returns whether read-only mode is requested by the user.
	 * 
	 * @return <code>true</code> if the user requested read-only mode for this alias, 
	 *         <code>false</code> otherwise
	 */
	public boolean isReadOnly () {
		return isReadOnly;
	}
	
	/**
	 * Sets whether read-only mode is requested by the user.
	 * 
	 * @param isReadOnly - <code>true</code> if the user requested read-only mode for this alias, 
	 *                     <code>false</code> for normal read/write mode
	 */
	public void setReadOnly (boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	
	/**
	 * Returns the name of this instance.
	 * 
	 * @return the name of the JDBC adapter type specific alias
	 */
	public String getName () {
		return name;
	}

	/**
	 * Sets the name of this instance.
	 * 
	 * @param name - the name of the JDBC adapter type specific alias
	 */
	public void setName (String name) {
		if (this.name != null) {
			if (! this.name.equals (name))
				dirty = true;
		}
		this.name = name;
	}
	
	/**
	 * Returns the name of the control pool this instance depends on.
	 * 
	 * @return name of the control pool
	 */
	public String getPoolName () {
		return poolName;
	}
	
	/**
	 * Sets the name of the control pool this instance depends on.
	 * 
	 * @param poolName  name of the control pool
	 */
	public void setPoolName (String poolName) {
		if (this.poolName != null) {
			if (! this.poolName.equals (poolName))
				dirty = true;
		}
		this.poolName = poolName;
	}
	
	/**
	 * Returns the transaction isolation level required by the user.
	 * 
	 * @return the transaction isolation level required by the user
	 */
	public String getTxnIsolationLevel () {
		return txnIsolationLevel;
	}
	
	/**
	 * Sets the transaction isolation level required by the user.
	 *  
	 * @param txnIsolationLevel - the transaction isolation level
	 */
	public void setTxnIsolationLevel (String txnIsolationLevel) {
		if (this.txnIsolationLevel != null) {
			if (! this.txnIsolationLevel.equals (txnIsolationLevel))
				dirty = true;
		}
		this.txnIsolationLevel = txnIsolationLevel;
	}
	
	/**
	 * Returns the version of this instance.
	 * 
	 * @return the version of the JDBCAlias on the server
	 */
	public String getVersion () {
		return version;
	}
	
	/**
	 * Sets the version of this instance.
	 * 
	 * @param version - the version of the JDBCAlias on the server
	 */
	public void setVersion (String version) {
		if (this.version != null) {
			if (! this.version.equals (version))
				dirty = true;
		}
		this.version = version;
	}
	
	/**
	 * Returns the ID of the environment this instance belongs to.
	 * 
	 * @return the ID of the environment this instance belongs to
	 */
	public long getEnvironmentId () {
		return environmentId;
	}
	
	/**
	 * Sets the ID of the environment this instance belongs to.
	 * 
	 * @param environmentId - the ID of the environment this instance belongs to
	 */
	public void setEnvironmentId (long environmentId) {
		this.environmentId = environmentId;
	}
	
	/**
	 * Returns the ID of the logical server this instance belongs to.
	 * 
	 * @return the ID of the logical server this instance belongs to
	 */
	public long getLogicalServerId () {
		return serverId;
	}

	/**
	 * Sets the ID of the logical server this instance belongs to.
	 * 
	 * @param serverId - the ID of the logical server this instance belongs to
	 */
	public void setLogicalServerId (long serverId) {
		this.serverId = serverId;
	}
	
	
	/**
	 * CCSType and CCSVersion follow the same dirty rule as the other string fields.
	 */
	public String getCCSType() {
		return CCSType;
	}

	public void setCCSType(String CCSType) {
		if (this.CCSType != null) {
			if (! this.CCSType.equals (CCSType))
				dirty = true;
		}
		this.CCSType = CCSType;
	}

	public String getCCSVersion() {
		return CCSVersion;
	}

	public void setCCSVersion(String CCSVersion) {
		if (this.CCSVersion != null) {
			if (! this.CCSVersion.equals (CCSVersion))
				dirty = true;
		}
		this.CCSVersion = CCSVersion;
	}

	/**
	 * Flags this instance as being dirty or not.
	 * Marks this instance as dirty, indicating that the properties have changed
	 * by user interactions, or as being clean indicating that all properties
	 * match the ones in the database.
	 * Clients should set the flag to <code>false</code> after retrieving a new
	 * instance from the database, and set the flag to
	 * <code>true</code> after storing an updated instance to the database.
	 * 
	 * @param value - <code>true</code> to flag this instance as dirty,
	 *                <code>false</code> otherwise
	 */
	public void setDirty (boolean value) {
		// This overrides whatever the setters recorded; isDirty reports only the last explicit
		// value or a change since then.
		dirty = value;
	}
	
	/**
	 * Retrieves the dirty state of this instance.
	 * 
	 * @return <code>true</code> if the dirty state of this instance has been
	 * set to true, <code>false</code> otherwise
	 */
	public boolean isDirty () {
		return dirty;
	}

	/**
	 * Retrieves the creation timestamp for this instance.
	 * 
	 * @return the timestamp when this instance was created in the database
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Sets the creation timestamp for this instance.
	 * 
	 * @param created - the creation timestamp for this instance 
	 */
	public void setCreated (long created) {
		this.created = created;
	}
	
	/**
	 * Retrieves the update timestamp for this instance.
	 * 
	 * @return the last time when this instance was modified in the database
	 */
	public long getUpdated () {
		return updated;
	}
	
	/**
	 * Sets the update timestamp for this instance.
	 * 
	 * @param updated - the timestamp when this instance was last modified in the database
	 */
	public void setUpdated (long updated) {
		this.updated = updated;
	}
	
	/**
	 * Clones this instance, including the IDs but without the dirty flag
	 * and the timestamps.
	 * 
	 * @return a clone of this instance
	 * 
	 */
	@Override
	public Object clone () {
		// The copy starts from the constructor defaults, so dirty is false and created and updated
		// are 0 whatever this instance holds.
		AliasConfiguration clone = new AliasConfiguration ();
		clone.id               = id;
		clone.environmentId    = environmentId;
		clone.serverId         = serverId;
		// Each non-null string gets its own String object; null stays null instead of causing an
		// exception.
		clone.name             = ((name == null)             ? null : new String (name));
		clone.fileName         = ((fileName == null)         ? null : new String (fileName));
		clone.poolName         = ((poolName == null)         ? null : new String (poolName));
		clone.catalogName      = ((catalogName == null)      ? null : new String (catalogName));
		clone.version          = ((version == null)          ? null : new String (version));
		clone.description      = ((description == null)      ? null : new String (description));
		clone.txnIsolationLevel= ((txnIsolationLevel == null)? null : new String (txnIsolationLevel));
		clone.CCSType          = ((CCSType == null)          ? null : new String (CCSType));
		clone.CCSVersion       = ((CCSVersion == null)       ? null : new String (CCSVersion));
		// Both flags are copied explicitly, overriding the constructor defaults of auto-commit on
		// and read-only off.
		clone.isAutoCommit     = isAutoCommit;
		clone.isReadOnly       = isReadOnly;
		return clone;
	}

	
	/**
	 * Clones all but the alias, environment and server ID from this instance.
	 * 
	 * @return a clone of this instance containing all fields but the alias, environment
	 *         and server ID
	 * 
	 */
	public Object cloneForCopy () {
		// Like clone, but the alias, environment and server IDs are 0, so the copy is not tied to
		// any stored row or owner. Dirty and timestamps are left at their defaults.
		AliasConfiguration clone = new AliasConfiguration ();
		clone.id                   = 0;
		clone.environmentId        = 0;
		clone.serverId             = 0;
		// The name is kept unchanged, so a copy stored in the same environment and server carries
		// the same alias name as its source.
		clone.name                 = ((name == null)             ? null : new String (name));
		clone.fileName             = ((fileName == null)         ? null : new String (fileName));
		clone.poolName             = ((poolName == null)         ? null : new String (poolName));
		clone.catalogName          = ((catalogName == null)      ? null : new String (catalogName));
		clone.version              = ((version == null)          ? null : new String (version));
		clone.description          = ((description == null)      ? null : new String (description));
		clone.txnIsolationLevel= ((txnIsolationLevel == null)? null : new String (txnIsolationLevel));
		clone.CCSType          = ((CCSType == null)          ? null : new String (CCSType));
		clone.CCSVersion       = ((CCSVersion == null)       ? null : new String (CCSVersion));
		clone.isAutoCommit         = isAutoCommit;
		clone.isReadOnly           = isReadOnly;
		return clone;
	}
	
}
