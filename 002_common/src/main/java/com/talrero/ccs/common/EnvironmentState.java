/*
 * Holds one environment state as a plain record: its own ID, the ID of the environment it belongs
 * to, a name, an active flag, and creation and update times. No setter checks its value.
 */
package com.talrero.ccs.common;

/**
 * A named state of an environment, such as "Configured", "Validated" or "Deployed", and whether
 * it is active.
 */
public class EnvironmentState {

	private long id;
	private long environmentID;
	private String name;
	private boolean active;
	private long created, updated;

	public EnvironmentState() {
	}

	/**
	 * Sets only the owning environment, the name and the flag; the ID and both times stay 0 until
	 * set.
	 */
	public EnvironmentState(long environmentID, String name, boolean active) {
		this.environmentID = environmentID;
		this.name = name;
		this.active = active;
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
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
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
