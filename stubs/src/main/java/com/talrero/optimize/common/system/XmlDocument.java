// Stand-in for outside code: writes the plain XML of the system documents sent to target servers.
package com.talrero.optimize.common.system;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A UTF-8 XML document of nested elements, one text element per field; null fields are left out.
 */
class XmlDocument {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final XMLStreamWriter writer;

	XmlDocument(String root) throws XMLStreamException {
		writer = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement(root);
	}

	void start(String name) throws XMLStreamException {
		writer.writeStartElement(name);
	}

	void end() throws XMLStreamException {
		writer.writeEndElement();
	}

	void field(String name, Object value) throws XMLStreamException {
		if (value == null)
			return;
		writer.writeStartElement(name);
		writer.writeCharacters(String.valueOf(value));
		writer.writeEndElement();
	}

	byte[] finish() throws XMLStreamException {
		writer.writeEndDocument();
		writer.close();
		return bytes.toByteArray();
	}
}
