/*
 * Holds the editable state of one logical server: an ID, descriptive strings, and lists of
 * configurations, endpoints and alias configurations. Removing a configuration or endpoint moves
 * it into a parallel deleted list, and adding it back takes it out, so callers can read both what
 * is current and what was removed. A dirty flag rises when name or description changes from a
 * non-null value, while type, template and version can only be set once. clone keeps the ID and
 * clones every list element. cloneForCopy zeroes the ID, uses each element's cloneForCopy and
 * leaves out inbound endpoints.
 */
package com.talrero.ccs.common;

import java.util.ArrayList;

public class LogicalServer implements Cloneable {

	private long id;
	private String name;
	private String type;		
	private String template;
	private String description;
	private String version;
	private ArrayList<Configuration> configurations = new ArrayList<Configuration>();
	private ArrayList<LogicalServerEndpoint> endpoints = new ArrayList<LogicalServerEndpoint>();
	private ArrayList<AliasConfiguration> aliases = new ArrayList<AliasConfiguration>();
	
	/**
	 * Neither clone method copies reference, created or updated, so both kinds of clone start with
	 * false and zeros for these.
	 */
	private boolean reference = false;
	private long created, updated;

	/**
	 * Collects configurations passed to removeConfiguration. addConfiguration takes the same
	 * object back out, so re-adding undoes a removal.
	 */
	private ArrayList<Configuration> deleted = new ArrayList<Configuration>();
	private ArrayList<LogicalServerEndpoint> deletedEndpoints = new ArrayList<LogicalServerEndpoint>();
	/**
	 * Package-private, so code in the same package can read or set it without the accessors.
	 */
	boolean dirty = false;
	
	public LogicalServer() {
	}
	
	/**
	 * Sets type directly, so any later setType call is ignored because type is no longer null.
	 */
	public LogicalServer(String name,String description,String type){
		this.name = name;
		this.type = type;
		this.description = description;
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
		// Marks dirty only when a non-null name is replaced by an unequal value. Going from null
		// to "a" stays clean. Going from "a" to null marks dirty because "a".equals(null) is
		// false.
		if (this.name != null && !this.name.equals(name))
			dirty = true;
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		// Same dirty rule as setName, applied to description.
		if(this.description!=null && !this.description.equals(description)){
			dirty = true;
		}
		
		this.description = description;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		// Set-once rule. setType("A") then setType("B") leaves "A". setType(null) while still null
		// keeps the field open for a later value.
		if (this.type == null)
			this.type = type;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		// Same set-once rule as setType; setVersion below follows it too.
		if (this.template == null)
			this.template = template;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		if (this.version == null)
			this.version = version;
	}

	public void addAliasConfiguration(AliasConfiguration alias){
		aliases.add(alias);
	}
	
	public void removeAliasConfiguration(AliasConfiguration alias){
		// Removes by equals and, unlike configurations and endpoints, keeps no deleted list, so
		// removed aliases leave no trace.
		aliases.remove(alias); 
	}
	
	public AliasConfiguration[] getAliasConfigurations(){
		return aliases.toArray(new AliasConfiguration[aliases.size()]);
	}
	
	public void addConfiguration(Configuration configuration) {
		configurations.add(configuration);
		// ArrayList.remove drops only the first equal occurrence from deleted, and configurations
		// itself accepts duplicates.
		deleted.remove(configuration);
	}
	
	public void removeConfiguration(Configuration configuration) {
		configurations.remove(configuration);
		// The argument goes into deleted even when it was not in configurations.
		deleted.add(configuration);
	}

	public Configuration[] getConfigurations() {
		// Returns a new array each call, so changing the array leaves the list intact, though the
		// elements are the same objects.
		return configurations.toArray(new Configuration[configurations.size()]);
	}
	
	public Configuration[] getDeletedConfigurations() {
		return deleted.toArray(new Configuration[deleted.size()]);
	}
	
	public void addEndpoint(LogicalServerEndpoint endpoint) {
		endpoints.add(endpoint);
		deletedEndpoints.remove(endpoint);
	}
	
	public void removeEndpoint(LogicalServerEndpoint endpoint) {
		// Same pairing as removeConfiguration: the endpoint goes into deletedEndpoints even if it
		// was not in endpoints.
		endpoints.remove(endpoint);
		deletedEndpoints.add(endpoint);
	}
	
	public LogicalServerEndpoint[] getEndpoints() {
		return endpoints.toArray(new LogicalServerEndpoint[endpoints.size()]);
	}
	
	public LogicalServerEndpoint[] getDeletedEndpoints() {
		return deletedEndpoints.toArray(new LogicalServerEndpoint[deletedEndpoints.size()]);
	}

	public void setReference(boolean value) {
		reference = value;
	}

	public boolean isReference() {
		return reference;
	}

	public void setDirty(boolean value) {
		dirty = value;
	}

	public boolean isDirty() {
		return dirty;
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
	public Object clone() {
		
		LogicalServer newObj = new LogicalServer();
		
		newObj.id = id; 			// Must copy ID.
		newObj.name = name;
		// The null checks give the same value as a plain assignment. The Strings are shared, not
		// copied, and they are immutable.
		newObj.description = description == null ? null : description;
		newObj.type = type == null ? null : type;
		newObj.template = template == null ? null : template;
		newObj.version = version == null ? null : version;
		newObj.dirty = dirty;
		
		// Clone the various collections for the logical server.
		
		newObj.aliases = new ArrayList<AliasConfiguration>();
		int count = aliases.size();
		for(int i = 0; i < count; i++)
			newObj.aliases.add((AliasConfiguration)aliases.get(i).clone());
		
		newObj.configurations = new ArrayList<Configuration>();
		count = configurations.size();
		for(int i = 0; i < count; i++)
			newObj.configurations.add((Configuration)configurations.get(i).clone());
		
		newObj.deleted = new ArrayList<Configuration>();
		count = deleted.size();
		for(int i = 0; i < count; i++)
			newObj.deleted.add((Configuration)deleted.get(i).clone());
		
		newObj.endpoints = new ArrayList<LogicalServerEndpoint>();
		count = endpoints.size();
		for(int i = 0; i < count; i++)
			newObj.endpoints.add((LogicalServerEndpoint)endpoints.get(i).clone());
		
		newObj.deletedEndpoints = new ArrayList<LogicalServerEndpoint>();
		count = deletedEndpoints.size();
		for(int i = 0; i < count; i++)
			newObj.deletedEndpoints.add((LogicalServerEndpoint)deletedEndpoints.get(i).clone());
		
		return newObj;
	}
		
	public Object cloneForCopy() {
		
		LogicalServer newObj = new LogicalServer();
		
		newObj.id = 0;  // No ID since this is a copy
		newObj.name = name;
		newObj.description = description == null ? null : description;
		newObj.type = type == null ? null : type;
		newObj.template = template == null ? null : template;
		newObj.version = version == null ? null : version;	
		newObj.dirty = dirty;
		
		// Clone the various collections for the logical server.
		
		newObj.aliases = new ArrayList<AliasConfiguration>();
		int count = aliases.size();
		for(int i = 0; i < count; i++)
			newObj.aliases.add((AliasConfiguration)aliases.get(i).cloneForCopy());	
		
		newObj.configurations = new ArrayList<Configuration>();
		count = configurations.size();
		for(int i = 0; i < count; i++)
			newObj.configurations.add((Configuration)configurations.get(i).cloneForCopy());
		
		newObj.deleted = new ArrayList<Configuration>();
		count = deleted.size();
		for(int i = 0; i < count; i++)
			newObj.deleted.add((Configuration)deleted.get(i).cloneForCopy());
		
		// Inbound endpoints are not carried over to the copy.
		newObj.endpoints = new ArrayList<LogicalServerEndpoint>();
		count = endpoints.size();
		for(int i = 0; i < count; i++) {
			LogicalServerEndpoint endPoint = endpoints.get(i);
			// Keeps every endpoint whose direction is not INBOUND. That includes OUTBOUND and
			// direction 0 from the no-argument constructor, so an endpoint with direction 1 is
			// dropped while 0 and 2 are kept.
			if (endPoint.getDirection() != LogicalServerEndpoint.INBOUND)
				newObj.endpoints.add((LogicalServerEndpoint)endPoint.cloneForCopy());
		}
		
		newObj.deletedEndpoints = new ArrayList<LogicalServerEndpoint>();
		count = deletedEndpoints.size();
		for(int i = 0; i < count; i++)
			newObj.deletedEndpoints.add((LogicalServerEndpoint)deletedEndpoints.get(i).cloneForCopy());
		
		return newObj;
	}

	/**
	 * 
	 * @param name - name of the endpoint
	 * @return the endpoint with the given name if found and null otherwise.
	 */
	public LogicalServerEndpoint getEndpoint(String name){
		if(endpoints!=null){
			for(LogicalServerEndpoint endpoint : endpoints){
				// The first endpoint with an equal name wins. A null argument never matches,
				// because a non-null name's equals(null) is false and null names are skipped.
				if(endpoint!=null && endpoint.getName()!=null && endpoint.getName().equals(name)){
					return endpoint;
				}
			}
		}
		
		return null;
	}
	
	public String toString(){
		// Leaves out description, template, the reference flag and all lists.
		return "LogicalServer [id="+id+", name="+name+", type="+type+", version="+version+"]";
	}
}
