/*
 * Pairs one LogicalServer with one PhysicalServer under an ID, with created, updated and deployed
 * times kept as plain longs and set only by the caller.
 */
package com.talrero.ccs.common;

public class ServerAssignment {

	private long id;
	private LogicalServer logicalServer;
	private PhysicalServer physicalServer;
	private long created, updated, deployed;

	public ServerAssignment() {
	}
	
	public ServerAssignment(LogicalServer server, PhysicalServer physicalServer) {
		this.logicalServer = server;
		this.physicalServer = physicalServer;
	}
	
	public long getID() {
		return id;
	}
	public void setID(long id) {
		// The ID can be set only once, while it is still 0. setID(5) then setID(9) keeps 5, but
		// setID(0) first leaves the field still settable.
		if (this.id == 0)
			this.id = id;
	}
	public LogicalServer getLogicalServer() {
		return logicalServer;
	}
	public void setLogicalServer(LogicalServer logicalServer) {
		this.logicalServer = logicalServer;
	}
	public PhysicalServer getPhysicalServer() {
		return physicalServer;
	}
	public void setPhysicalServer(PhysicalServer physicalServer) {
		this.physicalServer = physicalServer;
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
	public long getDeployed() {
		return deployed;
	}
	public void setDeployed(long deployed) {
		this.deployed = deployed;
	}
}
