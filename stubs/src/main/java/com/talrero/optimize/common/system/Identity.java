// Stand-in for outside code: the identity document that tells a target server who it is.
package com.talrero.optimize.common.system;

import javax.xml.stream.XMLStreamException;

/**
 * The id, name, type and version of a logical server, as an XML document.
 */
public class Identity {

	private long id;
	private String name;
	private String type;
	private String version;

	public void setID(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** {@code <Identity><ID/><Name/><Type/><Version/></Identity>} in UTF-8. */
	public byte[] toXML() throws XMLStreamException {
		XmlDocument xml = new XmlDocument("Identity");
		xml.field("ID", id);
		xml.field("Name", name);
		xml.field("Type", type);
		xml.field("Version", version);
		return xml.finish();
	}
}
