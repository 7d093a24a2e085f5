package com.talrero.ccs.common;

import java.util.ArrayList;

/**
 * Holds the common data of a configuration shared among environments.
 * 
 */
public class Configuration implements Cloneable {

	private long id;                                   // unique ID of the entity
	private String name;                               // the name
	private String description;                        // the optional description as entered by the user
	private String type;                               // the type of the configuration
	private String version;                            // the type specific version of the configuration
	private boolean dirty = false;                     // flag whether this instance was modified
	/**
	 * When set, data holds an SQL statement that must be run to obtain the real content, not the
	 * content itself.
	 */
	private boolean reference = false;                 // flag whether the data is a reference (to SQL)
	private boolean hidden = false;                    // flag whether this instance is visible in the UI
	private long created;                              // Timestamp of creation
	private long updated;                              // Timestamp of last update
	
	/**
	 * Passwords move between this list and deleted so a store can both insert current entries and
	 * remove dropped ones.
	 */
	private ArrayList<ConfigurationPassword> configEntries = new ArrayList<ConfigurationPassword> ();
	                                                   // list of connected passwords
	private ArrayList<ConfigurationPassword> deleted   = new ArrayList<ConfigurationPassword> ();
	                                                   // list of deleted passwords
	
	private byte[] data;                               // the actual data
	private String uri;                                // the optional URI of the configuration
	private String editor;                             // the optional URI of an editor launch (external editors)
	
	/**
	 * Constructs a new Configuration. 
	 */
	public Configuration () {
	}
	
	/**
	 * Constructs a new Configuration. 
	 * 
	 * @param name - name of the Configuration entity
	 * @param description - optional description
	 * @param type - the type of the configuration to be retrieved using getType
	 */
	public Configuration (String name, String description, String type) {
		this.name  = name;
		this.type  = type;
		this.description = description;
	}
	
	/**
	 * Returns the ID of this instance.
	 * 
	 * @return the unique ID of this instance
	 */
	public long getID () {
		return id;
	}
	
	/**
	 * Sets the identifier of this instance.
	 * 
	 * @param id - the identifier for this instance
	 */
	public void setID (long id) {
		this.id = id;
	}
	
	/**
	 * Returns the name of this instance.
	 * 
	 * @return the name of this instance
	 */
	public String getName () {
		return name;
	}

	/**
	 * Sets the name of this instance.
	 * 
	 * @param name - the name of this instance
	 */
	public void setName (String name) {
		// Dirty is raised only when replacing a non-null value with a different one; the first
		// assignment from null leaves the instance clean.
		if (this.name != null) {
			if (! this.name.equals (name))
				dirty = true;
		}
		this.name = name;
	}
	
	/**
	 * Returns the description of this instance.
	 * 
	 * @return the description of this instance
	 */
	public String getDescription () {
		return description;
	}

	/**
	 * Sets the description of this instance.
	 * 
	 * @param description - the description of this instance
	 */
	public void setDescription (String description) {
		if (this.description != null) {
			if (! this.description.equals (description))
				dirty = true;
		}
		this.description = description;
	}

	/**
	 * Returns the type of this instance.
	 * 
	 * @return the type of this instance.
	 */
	public String getType () {
		return type;
	}

	/**
	 * Sets the type of this instance, unless a type is already set.
	 * 
	 * @param type - the type of this instance
	 */
	public void setType (String type) {
		// Type and version are write-once: after a non-null value is set, later calls are ignored,
		// including calls with null. They never change the dirty flag.
		if (this.type == null)
			this.type = type;
	}
	
	/**
	 * Returns the version of this instance.
	 * 
	 * @return the version of this instance.
	 */
	public String getVersion () {
		return version;
	}

	/**
	 * Sets the version of this instance, unless a version is already set.
	 * 
	 * @param version - the version of this instance
	 */
	public void setVersion (String version) {
		if (this.version == null)
			this.version = version;
	}
	
	/**
	 * Returns the URI of the editor of this instance.
	 * 
	 * @return the URI of the editor of this instance.
	 */
	public String getEditor () {
		return editor;
	}

	/**
	 * Sets the editor URI of this instance.
	 * 
	 * @param editor - the editor URI of this instance
	 */
	public void setEditor (String editor) {
		// Editor, URI and data setters never mark the instance dirty.
		this.editor = editor;
	}
	
	/**
	 * Returns the URI of this instance.
	 * 
	 * @return the URI of this instance
	 */
	public String getURI () {
		return this.uri;
	}
	
	/**
	 * Sets the URI of this instance.
	 * 
	 * @param uri - the URI of this instance
	 */
	public void setURI (String uri) {
		this.uri = uri;
	}
	
	/**
	 * Returns the data of this instance.
	 * 
	 * @return the byte array of external data, or <code>null</code>
	 */
	public byte[] getData () {
		return data;
	}

	/**
	 * Sets the data of this instance.
	 * 
	 * @param data - the data of this instance
	 */
	public void setData (byte[] data) {
		this.data = data;
	}
	
	/**
	 * Adds the password to this instance.
	 * 
	 * @param password - associate a password with this Configuration
	 */
	public void addConfigurationPassword (ConfigurationPassword password) {
		// Re-adding a password takes it back off the deleted list so a store does not both keep
		// and delete it. Removal from the list uses equals, so only the first equal entry is
		// removed.
		configEntries.add (password);
		deleted.remove (password);
	}
	
	/**
	 * Removes the password from this instance.
	 * 
	 * @param password - the password to be removed
	 */
	public void removeConfigurationPassword (ConfigurationPassword password) {
		// The password is recorded as deleted even if it was never in configEntries, so
		// getDeletedConfigurationPasswords may list entries that were never attached.
		configEntries.remove (password);
		deleted.add (password);
	}
	
	/**
	 * Gets all connected passwords.
	 * 
	 * @return an array containing all passwords
	 */
	public ConfigurationPassword [] getConfigurationPasswords () {
		// Returns a fresh array; changing it does not change the lists held here.
		return configEntries.toArray (new ConfigurationPassword [configEntries.size ()]);
	}
	
	/**
	 * Gets all deleted passwords.
	 * 
	 * @return an array containing all deleted passwords
	 */
	public ConfigurationPassword [] getDeletedConfigurationPasswords () {
		return deleted.toArray (new ConfigurationPassword [deleted.size ()]);
	}
	
	/**
	 * Returns whether this instance is associated with passwords.
	 * 
	 * @return <code>true</code> if the instance has passwords associated, 
	 *         <code>false</code> otherwise
	 */
	public boolean hasConfigurationPasswords () {
		return (configEntries.size () > 0);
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
	 * Flag the data of this instance as being reference to an SQL statement 
	 * which needs to be executed to get to the data completely.
	 * 
	 * @param value  <code>true</code> if this instance holds references, 
	 *               <code>false</code> otherwise
	 */
	public void setReference (boolean value) {
		reference = value;
	}
	
	/**
	 * Retrieves the reference state of this instance. 
	 * 
	 * @return <code>true</code> if the data is an SQL statement,
	 *         <code>false</code> otherwise
	 */
	public boolean isReference () {
		return reference; 
	}
	
	/**
	 * Flag this instance as being hidden from explicit listing.
	 * 
	 * @param value  <code>true</code> if this instance shall be hidden from listing,
	 *               <code>false</code> otherwise
	 */
	public void setHidden (boolean value) {
		hidden = value;
	}
	
	/**
	 * Returns whether this instance shall be hidden from explicit listing.
	 * 
	 * @return <code>true</code> if this instance shall be hidden from listing,
	 *         <code>false</code> otherwise
	 */
	public boolean isHidden () {
		return hidden; 
	}
	
	/**
	 * Retrieves the creation timestamp for this instance.
	 * 
	 * @return the timestamp when this instance was created in the database
	 */
	public long getCreated () {
		return created;
	}
	
	/**
	 * Sets the creation timestamp for this instance.
	 * 
	 * @param created - the timestamp when this instance was created in the database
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
	 * Clones this instance.
	 * 
	 * @return a clone of this instance
	 */
	@Override
	public Object clone () {
		// Strings are shared rather than copied, since they are immutable. The ternaries give the
		// same result as a plain assignment.
		Configuration clone = new Configuration ();
		clone.id          = this.id;
		clone.name        = this.name;
		clone.description  = (this.description == null)  ? (null) : (this.description);
		clone.type        = (this.type == null)        ? (null) : (this.type);
		clone.version     = (this.version == null)     ? (null) : (this.version);
		clone.editor      = (this.editor == null)      ? (null) : (this.editor);
		clone.uri         = (this.uri == null)         ? (null) : (this.uri);
		
		// The data array is copied so changing the clone's bytes cannot change this instance; a
		// 0-length array yields a new 0-length array.
		if (this.data == null)
			clone.data = null;
		else {
			clone.data = new byte [this.data.length];
			System.arraycopy (this.data, 0, clone.data, 0, this.data.length);
		}
		
		// Each password is cloned, so the clone's lists and entries are independent of this
		// instance. Created and updated are not copied and stay 0.
		clone.configEntries = new ArrayList<ConfigurationPassword> ();
		for (int i = 0, size = this.configEntries.size (); i < size; i++)
			clone.configEntries.add ((ConfigurationPassword) this.configEntries.get (i).clone ());
		
		clone.deleted = new ArrayList<ConfigurationPassword> ();
		for (int i = 0, size = this.deleted.size (); i < size; i++)
			clone.deleted.add ((ConfigurationPassword) this.deleted.get (i).clone ());

		// Unlike AliasConfiguration.clone, the dirty flag is carried over along with reference and
		// hidden.
		clone.dirty     = this.dirty;
		clone.reference = this.reference;
		clone.hidden    = this.hidden;
		return clone;
	}
	
	/**
	 * Clones this instance.
	 * Clones this instance and sets the ID to 0.
	 * 
	 * @return a clone of this instance
	 */
	public Object cloneForCopy () {
		// Same as clone, but the ID is 0 and passwords use cloneForCopy, so the copy can be stored
		// as a new entity. The name stays the same.
		Configuration clone = new Configuration ();
		clone.id          = 0;
		clone.name        = this.name;
		clone.description  = (this.description == null)  ? (null) : (this.description);
		clone.type        = (this.type == null)        ? (null) : (this.type);
		clone.version     = (this.version == null)     ? (null) : (this.version);
		clone.editor      = (this.editor == null)      ? (null) : (this.editor);
		clone.uri         = (this.uri == null)         ? (null) : (this.uri);
		
		if (this.data == null)
			clone.data = null;
		else {
			clone.data = new byte [this.data.length];
			System.arraycopy (this.data, 0, clone.data, 0, this.data.length);
		}
		clone.configEntries = new ArrayList<ConfigurationPassword> ();
		for (int i = 0, size = this.configEntries.size (); i < size; i++)
			clone.configEntries.add ((ConfigurationPassword) this.configEntries.get (i).cloneForCopy ());
		
		clone.deleted = new ArrayList<ConfigurationPassword> ();
		for (int i = 0, size = this.deleted.size (); i < size; i++)
			clone.deleted.add ((ConfigurationPassword) this.deleted.get (i).cloneForCopy ());

		clone.dirty = this.dirty;
		clone.reference = this.reference;
		clone.hidden = this.hidden;
		return clone;
	}
	
}
