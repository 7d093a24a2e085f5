/*
 * Exercises XMLHelper on documents parsed from UTF-8 strings. It covers attribute lookup, finding
 * an element by attribute value, whitespace kept through parsing and serializing, reading element
 * content as bytes, and writing Base64 content back. Only the last test goes through the
 * validating getDocument.
 */
package com.talrero.ccs.util.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

class XMLHelperTest {

	/**
	 * The tests use this helper, except the validation one, so their documents need no schema.
	 */
	private static Document parse(String xml) throws Exception {
		return XMLHelper.getNonValidatedDocument(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void attributesWhitespaceAndLookup() throws Exception {
		String xml = "<properties>\n  <entry key=\"a\"/>\n  <entry hidden=\"true\" key=\"b\"/>\n</properties>";
		Document document = parse(xml);
		NodeList entries = document.getElementsByTagName("entry");

		assertNull(XMLHelper.getAttribute(entries.item(0), "hidden"));
		assertEquals("true", XMLHelper.getAttribute(entries.item(1), "hidden"));
		// The root's first child is the whitespace text before the first entry, so a node that is
		// not an element gives null.
		assertNull(XMLHelper.getAttribute(document.getDocumentElement().getFirstChild(), "key"));
		// The very node in the list comes back, checked by identity; no match gives null.
		assertSame(entries.item(1), XMLHelper.getElementByAttribute("key", "b", entries));
		assertNull(XMLHelper.getElementByAttribute("key", "c", entries));

		// Three whitespace text nodes surround the two entries, so the parser keeps whitespace.
		assertEquals(5, document.getDocumentElement().getChildNodes().getLength());
		assertEquals(Node.TEXT_NODE, document.getDocumentElement().getFirstChild().getNodeType());
		// The output ends with the exact input, indentation and attribute order included.
		assertTrue(new String(XMLHelper.serializeDocument(document), StandardCharsets.UTF_8).endsWith(xml));
	}

	@Test
	void byteElementValues() throws Exception {
		// The first data element is nested in x, the second is a direct child of c.
		Document document = parse("<c>\n <x><data>bm90IGRpcmVjdA==</data></x>\n <data>YWJj\n ZGVm</data>\n"
				+ " <raw> <![CDATA[<p>text</p>]]> </raw>\n <empty/>\n</c>");
		Element c = document.getDocumentElement();

		// The direct child is read, and its two Base64 pieces decode as one value across the line
		// break, giving abcdef.
		assertEquals("abcdef", new String(XMLHelper.getByteElementValue(c, "data"), StandardCharsets.UTF_8));
		// A CDATA child comes back as raw text, not Base64-decoded, without the spaces around it.
		assertEquals("<p>text</p>", new String(XMLHelper.getByteElementValue(c, "raw")));
		// An element with no content gives an empty array, while a missing one gives null.
		assertEquals(0, XMLHelper.getByteElementValue(c, "empty").length);
		assertNull(XMLHelper.getByteElementValue(c, "missing"));

		Element data = (Element) c.getElementsByTagName("data").item(1);
		byte[] bytes = { 0, -1, 60, 10 };
		XMLHelper.setBase64EncodedContent(data, bytes);
		// The bytes 0, -1, 60, 10 encode to AP88Cg==, which replaces the old text and reads back
		// unchanged.
		assertEquals("AP88Cg==", data.getTextContent());
		assertArrayEquals(bytes, XMLHelper.getByteElementValue(c, "data"));
	}

	@Test
	void getDocumentValidatesAgainstTheNamedSchema() throws Exception {
		String head = "<ccs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ccs-test.xsd\">";
		Document document = XMLHelper.getDocument((head + "\n  <item>one</item>\n</ccs>").getBytes(StandardCharsets.UTF_8));
		// The three children are the text before item, item itself and the text after it, so
		// validation keeps whitespace too.
		assertEquals(3, document.getDocumentElement().getChildNodes().getLength());
		// An element the schema does not allow makes getDocument throw instead of returning a
		// document.
		assertThrows(SAXParseException.class,
				() -> XMLHelper.getDocument((head + "<other/></ccs>").getBytes(StandardCharsets.UTF_8)));
	}
}
