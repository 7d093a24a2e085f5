package com.talrero.ccs.common;

/**
 * A physical host of an environment, to which logical servers are assigned and deployed.
 */
public class PhysicalServer {

	private long id;
	/**
	 * Ties the server to one environment by ID. Nothing here checks that the environment exists.
	 */
	private long environmentID;
	private String name;
	private String host;
	private String address;
	/**
	 * Both stay 0 until set. The getter below treats an updated value of 0 as "never updated".
	 */
	private long created, updated;

	public PhysicalServer() {
	}

	public long getID() {
		return id;
	}
	public void setID(long id) {
		this.id = id;
	}
	public long getEnvironmentID() {
		return environmentID;
	}
	public void setEnvironmentID(long environmentID) {
		this.environmentID = environmentID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	/**
	 * 0 means the server was never updated after its creation.
	 */
	public long getUpdated() {
		return updated;
	}
	public void setUpdated(long updated) {
		this.updated = updated;
	}
}
