/*
 * Carries one endpoint as offered for selection: the environment and logical server it belongs to,
 * its own name and type, and the protocol, host, port, path, container, user and password used to
 * reach it. All fields are plain get/set pairs with no checks.
 */
package com.talrero.ccs.common;

/**
 * An endpoint of a logical server as offered by the endpoint selector, with the environment,
 * the server and the host it is reached on.
 */
public class SelectorEndpoint {

	/**
	 * The environment and logical server are named here, not referred to by ID as the stored
	 * records in this package are.
	 */
	private String environmentName;
	private String logicalServerName;
	private String logicalServerType;
	private String name;
	private String type;
	private String host;
	private String protocol;
	/**
	 * A long, though a TCP port fits in 0 to 65535; nothing here checks the range.
	 */
	private long port;
	private String path;
	private String container;
	private String userID;
	/**
	 * Plain text, as set.
	 */
	private String password;

	public SelectorEndpoint() {
	}

	public String getEnvironmentName() {
		return environmentName;
	}
	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}
	public String getLogicalServerName() {
		return logicalServerName;
	}
	public void setLogicalServerName(String logicalServerName) {
		this.logicalServerName = logicalServerName;
	}
	public String getLogicalServerType() {
		return logicalServerType;
	}
	public void setLogicalServerType(String logicalServerType) {
		this.logicalServerType = logicalServerType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public long getPort() {
		return port;
	}
	public void setPort(long port) {
		this.port = port;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getContainer() {
		return container;
	}
	public void setContainer(String container) {
		this.container = container;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
