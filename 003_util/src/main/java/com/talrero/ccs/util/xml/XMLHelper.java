package com.talrero.ccs.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static DOM helpers for the engine's XML documents. Parsing is namespace-aware and keeps
 * whitespace text nodes, because the migrators rely on the formatting of the documents they edit.
 */
public final class XMLHelper {

	/**
	 * JAXP property that selects the schema language; with validation on and no schema given, the
	 * parser uses the location the document itself names.
	 */
	private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/**
	 * Validation errors end the parse instead of being printed and passed over.
	 */
	private static final ErrorHandler STRICT = new ErrorHandler() {
		// Warnings are dropped silently and never stop a parse.
		public void warning(SAXParseException e) {
		}

		public void error(SAXParseException e) throws SAXException {
			// Rethrowing makes builder.parse throw the SAXParseException, so an invalid document
			// yields no Document.
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}
	};

	private XMLHelper() {
	}

	/**
	 * Parses and validates against the XSD that the document names in
	 * xsi:noNamespaceSchemaLocation; the Resolver finds it under the engine's schema resources.
	 */
	public static Document getDocument(byte[] bytes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// This must be paired with the schema-language attribute, because validation on its own
		// checks against a DTD.
		factory.setValidating(true);
		factory.setAttribute(SCHEMA_LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new Resolver());
		builder.setErrorHandler(STRICT);
		return builder.parse(new ByteArrayInputStream(bytes));
	}

	/**
	 * Well-formedness errors still end the parse, but nothing is validated and no Resolver is set.
	 */
	public static Document getNonValidatedDocument(byte[] bytes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(STRICT);
		return builder.parse(new ByteArrayInputStream(bytes));
	}

	/**
	 * Writes the document as UTF-8 without adding indentation; the document keeps its own.
	 */
	public static byte[] serializeDocument(Document document) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A transformer without output properties copies the tree unchanged and by default
			// writes UTF-8 with an XML declaration.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			// Wrapped as unchecked, with the cause kept, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the attribute's value, or null when the node has no such attribute
	 */
	public static String getAttribute(Node node, String name) {
		// Only element nodes have attributes, so other node types return null here.
		if (node.getAttributes() == null)
			return null;
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * Reads the first direct child element of that name: the raw text of its CDATA sections when it
	 * holds any, otherwise its Base64-decoded text (line breaks allowed).
	 * 
	 * @return the bytes, or null when there is no such child
	 */
	public static byte[] getByteElementValue(Node parent, String childName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children are searched; deeper elements of that name are ignored.
			if (child.getNodeType() != Node.ELEMENT_NODE || !childName.equals(child.getNodeName()))
				continue;
			// Text holding "]]>" is written as several adjacent CDATA sections, so all are joined.
			StringBuilder cdata = null;
			for (Node text = child.getFirstChild(); text != null; text = text.getNextSibling()) {
				if (text.getNodeType() == Node.CDATA_SECTION_NODE)
					cdata = (cdata == null ? new StringBuilder() : cdata).append(text.getNodeValue());
			}
			// The exporter builds CDATA text with the platform charset, so it is read back with it.
			if (cdata != null)
				return cdata.toString().getBytes();
			// A child with no CDATA and empty or blank text decodes to an empty array, not null.
			return Base64.getMimeDecoder().decode(child.getTextContent().trim());
		}
		return null;
	}

	/**
	 * Replaces the element's children with one text node holding the bytes in Base64.
	 */
	public static void setBase64EncodedContent(Element element, byte[] bytes) {
		// The basic encoder writes a single line without breaks, which getByteElementValue reads
		// back.
		element.setTextContent(Base64.getEncoder().encodeToString(bytes));
	}

	/**
	 * @return the first element of the list whose attribute has that value, or null
	 */
	public static Element getElementByAttribute(String attrName, String attrValue, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Non-element nodes in the list are skipped; attrValue must not be null, because
			// equals is called on it.
			if (node instanceof Element && attrValue.equals(getAttribute(node, attrName)))
				return (Element) node;
		}
		return null;
	}
}
