package com.talrero.ccs.common;

import java.util.ArrayList;

/**
 * Holds the data of an Environment.
 * 
 */
public class Environment implements Cloneable {

	private long id;                                       // unique ID of the entity
	private String name;                                   // the name
	private String description;                            // the optional description as entered by the user
	private ArrayList<LogicalServer> servers   = new ArrayList<LogicalServer> ();      // list of connected servers
	private ArrayList<Configuration> configurations   = new ArrayList<Configuration> ();          // list of connected configurations
	private ArrayList<LogicalServer> deleted   = new ArrayList<LogicalServer> ();      // list of deleted servers
	private ArrayList<Configuration> deletedConfigurations   = new ArrayList<Configuration> ();     // list of deleted configurations
	private boolean dirty = false;                         // flag whether this instance was modified
	private long created;                                  // Timestamp of creation
	private long updated;                                  // Timestamp of last update
	
	/**
	 * Constructs a new Environment. 
	 */
	public Environment () {
	}
	
	/**
	 * Constructs a new Environment. 
	 * 
	 * @param name - name of the Environment entity
	 * @param description - optional description
	 */	
	public Environment (String name, String description) {
		this.name  = name;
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
	 * Sets the identifier of this instance, unless an identifier is already set.
	 * 
	 * @param id - the identifier for this instance
	 */
	public void setID (long id) {
		// The ID is write-once: once it is non-zero, later calls are ignored. Only an instance
		// with ID 0, as produced by cloneForCopy, accepts a new one.
		if (this.id == 0)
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
		// Dirty is raised only when replacing a non-null name with a different one; the first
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
	 * Associate a configuration with this instance of an environment.
	 * 
	 * @param configuration - add a configuration to this environment.
	 */
	
	public void addConfiguration (Configuration configuration) {
		// Unlike Configuration.addConfigurationPassword, this does not remove the entry from
		// deletedConfigurations, and adding the same instance twice lists it twice.
		configurations.add (configuration);
	}
	
	/**
	 * Removes the configuration from this environment.
	 * 
	 * @param configuration - the configuration to be removed
	 */
	public void removeConfiguration (Configuration configuration) {
		// The configuration is recorded as deleted even if it was not attached. Removal uses
		// equals and removes only the first match.
		configurations.remove (configuration);
		deletedConfigurations.add (configuration);
	}
	
	/**
	 * Gets all connected configurations.
	 * 
	 * @return an array containing all configurations
	 */
	public Configuration [] getConfigurations () {
		return configurations.toArray (new Configuration [configurations.size ()]);
	}

	/**
	 * Gets all deleted configurations.
	 * 
	 * @return an array containing all deleted configurations
	 */
	public Configuration [] getDeletedConfigurations () {
		return deletedConfigurations.toArray (new Configuration [deletedConfigurations.size ()]);
	}
	
	/**
	 * Adds the logical server to this environment.
	 * 
	 * @param server - associate a logical server with this environment
	 */
	public void addLogicalServer (LogicalServer server) {
		// Adding a server does not take it off the deleted list, and duplicates are kept.
		servers.add (server);
	}
	
	/**
	 * Removes the logical server from this environment.
	 * 
	 * @param server - the logical server to be removed
	 */
	public void removeLogicalServer (LogicalServer server) {
		servers.remove (server);
		deleted.add (server);
	}
	
	/**
	 * Gets all connected logical servers.
	 * 
	 * @return an array containing all logical servers
	 */
	public LogicalServer [] getLogicalServers () {
		return servers.toArray (new LogicalServer [servers.size ()]);
	}
		
	/**
	 * Returns the server with the given ID
	 * 
	 * @return the server with the given ID, or null
	 */
	public LogicalServer getLogicalServer (long serverID) {
		// Returns the first attached server with a matching ID. Deleted servers are not searched,
		// and with ID 0 any unsaved server may match.
		for (LogicalServer server : servers) {
			if (server.getID () == serverID)
				return server;
		}
		return null;
	}

	/**
	 * Gets all deleted logical servers.
	 * 
	 * @return an array containing all deleted logical servers
	 */
	public LogicalServer [] getDeletedLogicalServers () {
		return deleted.toArray (new LogicalServer [deleted.size ()]);
	}
	
	/**
	 * Flags this instance as being dirty or not.
	 * Marks this instance as dirty, indicating that the properties have changed
	 * by user interactions, or as being clean indicating that all properties
	 * match the ones in the database.
	 * Clients should set the flag to <code>false</code> after retrieving a new
	 * instance from the database, and set the flag to <code>true</code> after
	 * storing an updated instance to the database.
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
		Environment clone = new Environment ();
		// Created and updated are not copied; the clone has them at 0.
		clone.id          = id;
		clone.name        = ((name == null)        ? (null) : (new String (name)));
		clone.description = ((description == null) ? (null) : (new String (description)));
		clone.dirty         = dirty;
		
		// Children are cloned one by one so the lists and their entries are independent of this
		// instance.
		clone.configurations = new ArrayList<Configuration> ();
		for (int i = 0, size = configurations.size (); i < size; i++)           // add clone of each config
			clone.configurations.add ((Configuration) configurations.get (i).clone ());
			
		clone.deletedConfigurations = new ArrayList<Configuration> ();
		for (int i = 0, size = deletedConfigurations.size (); i < size; i++)    // add clone of each config
			clone.deletedConfigurations.add ((Configuration) deletedConfigurations.get (i).clone());

		clone.servers = new ArrayList<LogicalServer> ();
		for (int i = 0, size = servers.size (); i < size; i++)                  // add clone of each server
			clone.servers.add ((LogicalServer) servers.get (i).clone ());

		clone.deleted = new ArrayList<LogicalServer> ();
		for (int i = 0, size = deleted.size (); i < size; i++)
			clone.deleted.add ((LogicalServer) deleted.get (i).clone ());
		return clone;
	}
	
	/**
	 * Clones this instance.
	 * Clones this instance and its children for copying, with the ID set to 0.
	 * 
	 * @return a clone of this instance
	 */
	public Object cloneForCopy () {
		Environment clone = new Environment ();
		// The ID is 0 and every child, including deleted ones, uses cloneForCopy, so the whole
		// tree can be stored as new entities.
		clone.id          = 0;
		clone.name        = ((name == null)        ? (null) : (new String (name)));
		clone.description = ((description == null) ? (null) : (new String (description)));
		clone.dirty         = dirty;
		
		clone.configurations = new ArrayList<Configuration> ();
		for (int i = 0, size = configurations.size (); i < size; i++)           // add clone of each config
			clone.configurations.add ((Configuration) configurations.get (i).cloneForCopy ());

		clone.deletedConfigurations = new ArrayList<Configuration> ();
		for (int i = 0, size = deletedConfigurations.size (); i < size; i++)    // add clone of each config
			clone.deletedConfigurations.add ((Configuration) deletedConfigurations.get (i).cloneForCopy ());

		clone.servers = new ArrayList<LogicalServer> ();
		for (int i = 0, size = servers.size (); i < size; i++)                  // add clone of each server
			clone.servers.add ((LogicalServer) servers.get (i).cloneForCopy ());

		clone.deleted = new ArrayList<LogicalServer> ();
		for (int i = 0, size = deleted.size (); i < size; i++)
			clone.deleted.add ((LogicalServer) deleted.get (i).cloneForCopy ());
		return clone;
	}
	
}
