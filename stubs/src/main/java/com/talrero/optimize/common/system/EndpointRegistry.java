// Stand-in for outside code: the document of the network endpoints a target server provides or uses.
package com.talrero.optimize.common.system;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A list of endpoints (name, host, port, protocol, path) as an XML document.
 */
public class EndpointRegistry {

	private final List<Endpoint> endpoints = new ArrayList<>();

	/** Adds an endpoint; a null one is kept but left out of the document. */
	public void addEndpoint(Endpoint endpoint) {
		endpoints.add(endpoint);
	}

	/**
	 * {@code <EndpointRegistry><Endpoint><Name/><Host/><Port/><Protocol/><Path/></Endpoint>...}
	 * in UTF-8.
	 */
	public byte[] toXML() throws XMLStreamException {
		XmlDocument xml = new XmlDocument("EndpointRegistry");
		for (Endpoint endpoint : endpoints) {
			if (endpoint == null)
				continue;
			xml.start("Endpoint");
			xml.field("Name", endpoint.name);
			xml.field("Host", endpoint.host);
			xml.field("Port", endpoint.port);
			xml.field("Protocol", endpoint.protocol);
			xml.field("Path", endpoint.path);
			xml.end();
		}
		return xml.finish();
	}

	public static class Endpoint {

		private String name;
		private String host;
		private Long port;
		private String protocol;
		private String path;

		public void setName(String name) {
			this.name = name;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public void setPort(Long port) {
			this.port = port;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}
}
