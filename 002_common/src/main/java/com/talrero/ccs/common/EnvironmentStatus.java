/*
 * Carries an environment's ID, name and description with three yes-or-no flags, each a separate
 * field with its own getter and setter. Nothing here ties the flags together, so any combination
 * can be set, such as deployed true with configured false.
 */
package com.talrero.ccs.common;

/**
 * Summary of an environment and of its states: whether it is configured, installed (validated)
 * and deployed.
 */
public class EnvironmentStatus {

	private long id;
	private String name;
	private String description;
	private boolean configured, installed, deployed;

	public EnvironmentStatus() {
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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isConfigured() {
		return configured;
	}
	public void setConfigured(boolean configured) {
		this.configured = configured;
	}
	public boolean isInstalled() {
		return installed;
	}
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}
	public boolean isDeployed() {
		return deployed;
	}
	public void setDeployed(boolean deployed) {
		this.deployed = deployed;
	}
}
