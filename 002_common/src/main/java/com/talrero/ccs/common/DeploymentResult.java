package com.talrero.ccs.common;

/**
 * The outcome of a deployment: status 1 means every target succeeded, 2 that at least one
 * failed. The archive holds the deployment zip when deploying to a file.
 */
public class DeploymentResult {

	/**
	 * Starts at 0, which means neither success nor failure, until the deployment sets 1 or 2.
	 */
	private int status;
	private StringBuffer details;
	/**
	 * Stays null unless the deployment goes to a file.
	 */
	private byte[] archive;

	public DeploymentResult() {
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public StringBuffer getDetails() {
		return details;
	}
	public void setDetails(StringBuffer details) {
		this.details = details;
	}
	public byte[] getArchive() {
		return archive;
	}
	public void setArchive(byte[] archive) {
		this.archive = archive;
	}
}
