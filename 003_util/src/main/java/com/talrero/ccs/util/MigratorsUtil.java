package com.talrero.ccs.util;

import com.talrero.ccs.util.xml.XMLHelper;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reusable static utility methods for configuration migrators
 */
public final class MigratorsUtil {

	
	/**
	 * Version prefix 10.11.0.0
	 */
	public static final String VERSION_101100 = "10.11.0.0";
	
	/**
	 * Version prefix 10.7.0.0
	 */
	public static final String VERSION_10700 = "10.7.0.0";
	/**
	 * Version prefix 10.5.0.0
	 */
	public static final String VERSION_10500 = "10.5.0.0";
	/**
	 * Version prefix 10.4.0.0
	 */
	public static final String VERSION_10400 = "10.4.0.0";
	/**
	 * Version prefix 10.3.0.0
	 */
	public static final String VERSION_10300 = "10.3.0.0";
	/**
	 * Version prefix 10.2.0.0
	 */
	public static final String VERSION_10200 = "10.2.0.0";
	/**
	 * Version prefix 10.1.0.0
	 */
	public static final String VERSION_10100 = "10.1.0.0";
	/**
	 * Version prefix 10.0.0.0
	 */
	public static final String VERSION_10000 = "10.0.0.0";
	/**
	 * Version prefix 9.12.0.0
	 */
	public static final String VERSION_91200 = "9.12.0.0";
	/**
	 * Version prefix 9.10.0.0
	 */
	public static final String VERSION_91000 = "9.10.0.0";
	/**
	 * Version prefix 9.9.0.0
	 */
	public static final String VERSION_9900 = "9.9.0.0";
	/**
	 * Version prefix 9.8.0.0
	 */
	public static final String VERSION_9800 = "9.8.0.0";
	/**
	 * Version prefix 9.7.0.0
	 */
	public static final String VERSION_9700 = "9.7.0.0";
	/**
	 * Version prefix 9.6.0.0
	 */
	public static final String VERSION_9600 = "9.6.0.0";
	/**
	 * Version prefix 9.5.0.0
	 */
	public static final String VERSION_9500 = "9.5.0.0";
	/**
	 * Version prefix 9.0.0.0
	 */
	public static final String VERSION_9000 = "9.0.0.0";

	/** The Constant LOG4J2_LOGGING_CONF_TYPE. */
	public static final String LOG4J2_LOGGING_CONF_TYPE = "Log4j2 Logging";
	/** The Constant AE_ADMIN_PASSWD_CONF_TYPE. */
	public static final String AE_ADMIN_PASSWD_CONF_TYPE = "Administrator Password Settings";
	
	private MigratorsUtil() { }
	
	/**
	 * Append a new property to the properties node. It also adds text nodes for prettifying XML output.
	 * 
	 * @param dataDocument
	 * @param propertiesElement
	 * @param name
	 * @param value
	 */
	public static void appendProperty(
			final Document dataDocument, final Element propertiesElement, final String name, final String value) {
		
		Element missingProperty = dataDocument.createElement("property");
		missingProperty.setAttribute("name", name);
		missingProperty.setAttribute("value", value);
		
		Node textNode = propertiesElement.getLastChild();
		// This assumes the formatting text-node layout of a pretty-printed file. Two siblings back
		// from the trailing text node is the indentation before the last property, and copying it
		// keeps the new property on its own line at the same indentation. With fewer than three
		// children this throws a NullPointerException.
		Node propertyTextNode = textNode.getPreviousSibling().getPreviousSibling();
		
		propertiesElement.insertBefore(propertyTextNode.cloneNode(false), textNode);
		propertiesElement.insertBefore(missingProperty, textNode);

	}

	/**
	 * @param renderingProperties Element typically containing a set <code>property</code> tags
	 * @param properties NodeList containing a list of <code>property</code> tags 
	 * @param propertyNameAttributeValue <code>name</code> attribute value of the property to remove
	 */
	public static void removePropertyElement(
			final Element renderingProperties, final NodeList properties, final String propertyNameAttributeValue) {
		
		Element propertyElement = XMLHelper.getElementByAttribute("name", propertyNameAttributeValue, properties);
		if (propertyElement != null) {
			removeTextSibling(propertyElement);
			renderingProperties.removeChild(propertyElement);
		}
	}
	
	/**
	 * Removes sibling text elements.
	 * @param element element whose sibling to remove
	 */
	public static void removeTextSibling(final Element element) {
		
		Node prevSibling = element.getPreviousSibling();
		// Only a whitespace text node immediately before the element is removed, so a property's
		// indentation goes with it and no blank line is left behind.
		if ((prevSibling != null) && (prevSibling.getNodeType() == Node.TEXT_NODE)) {
			element.getParentNode().removeChild(prevSibling);
		}
	}

	/**
	 * Adds the named property if it is missing, otherwise updates its value when a non-null value is given.
	 * @param dataDocument Document
	 * @param renderingProperties Element containing the properties
	 * @param properties NodeList containing all the properties
	 * @param nameAttributeValue subject name attribute value.
	 * @param valueToSet value to set for the property
	 */
	public static void addOrUpdatePropertyElement(
			final Document dataDocument, final Element renderingProperties, final NodeList properties,
			final String nameAttributeValue, final String valueToSet) {
		
		Element propertyElement = XMLHelper.getElementByAttribute("name", nameAttributeValue, properties);
		
		if (propertyElement == null) {
			appendProperty(dataDocument, renderingProperties, nameAttributeValue, valueToSet);
		} else if (valueToSet != null) {
			if (!valueToSet.equals(propertyElement.getAttribute("value"))) {
				propertyElement.setAttribute("value", valueToSet);
			}
		} 
	}

	
	/**
	 * Appends an entry from an XML document considered the default to a given properties element 
	 * from the dataDocument
	 * @param xPath XPath to use for locating entries
	 * @param defaultDataSource XML document to pick the entry 
	 * @param dataDocument XML document to append the entry to
	 * @param entryKey key of the entry to append
	 * @throws IOException 
	 * @throws XPathExpressionException 
	 */
	public static void appendPropertiesEntry(
			final XPath xPath, final InputSource defaultDataSource, final Document dataDocument, 
			final String entryKey) throws IOException, XPathExpressionException {
		
		// If the default document has no entry for the key, missingEntry is null and cloneNode
		// throws a NullPointerException.
		Element missingEntry = findPropertiesEntry(xPath, defaultDataSource, entryKey);
		
		Node imported = dataDocument.importNode(missingEntry.cloneNode(true), true);
		Node previousNode = dataDocument.getDocumentElement().getLastChild();
		
		// The loop walks back from the root's last child to its last element. The whitespace node
		// just before that element is then copied so the new entry gets the same indentation. An
		// empty root makes previousNode null before the loop even starts.
		while (previousNode.getNodeType() != Node.ELEMENT_NODE) {
			previousNode = previousNode.getPreviousSibling();
			if (previousNode == null) break;
		}
		
		if (previousNode != null) {
			dataDocument.getDocumentElement().appendChild(previousNode.getPreviousSibling().cloneNode(true));
		}
		
		dataDocument.getDocumentElement().appendChild(imported);
	}
	

	/**
	 * Adds an entry from an XML document considered the default to a given properties element 
	 * in the given position (before or after) from the XML file. 
	 * @param sourceXML XML document to pick the entry 
	 * @param targetDocument XML document to add the entry to
	 * @param sourceEntryName name of the entry to pick in the sourceXML file to add into the position
	 * @param targetEntryName name of the entry to identify the position to insert the entry
	 * @param insertBefore insert the entry before the existing target entry.
	 * @throws IOException 
	 * @throws XPathExpressionException 
	 */
	public static void addMissingElementInPosition(
			final InputSource sourceXML, final Document targetDocument, final String sourceEntryName, 
			final String targetEntryName, final boolean insertBefore) throws IOException, XPathExpressionException {
		
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
        
		Element missingEntry = findPropertiesEntry(xPath, sourceXML, sourceEntryName);

		// The entry is cloned and imported because a node from the source document cannot be
		// inserted directly into targetDocument.
		Node importedEntry = targetDocument.importNode(missingEntry.cloneNode(true), true);
		NodeList entries = targetDocument.getElementsByTagName("entry");
		Element insertPositionEntry = XMLHelper.getElementByAttribute("key", targetEntryName, entries);

		// If no entry has targetEntryName, insertBefore(..., null) appends the new entry at the
		// end, while the after branch throws a NullPointerException. When the target is the last
		// child, getNextSibling() is null, so the entry is appended.
		if (insertBefore) {
			targetDocument.getDocumentElement().insertBefore(importedEntry, insertPositionEntry);
		} else {
			targetDocument.getDocumentElement().insertBefore(importedEntry, insertPositionEntry.getNextSibling());
		}
	}


	/**
	 * Takes an entry from an XML document and adjusts the current value to the value provided
	 * based on the provided expected value
	 * @param dataDocument XML document to adjust
	 * @param entryKey key of the entry to adjust
	 * @param fromValue value to expect before adjusting
	 * @param toValue new value to set for the given entry
	 */
	public static void adjustPropertiesEntryValue(
			final Document dataDocument, final String entryKey, final String fromValue, final String toValue) {
        
		NodeList entries = dataDocument.getElementsByTagName("entry");
		// Every entry with a matching key is checked, not only the first. The value changes only
		// when its trimmed text equals fromValue, and a null fromValue never matches. An entry
		// with no <value> child throws a NullPointerException.
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String key = entry.getAttribute("key");
			
			if (key.equals(entryKey)) {
				Element valueElement = ((Element) entry.getElementsByTagName("value").item(0));
				if (fromValue != null && fromValue.equals(valueElement.getTextContent().trim())) {
					valueElement.setTextContent(toValue);
				}
				
			}
		}
	}


	/**
	 * Get the first element value for the given tag
	 */
	public static String getNodeValule(String tagName, Element element) {
		NodeList list = element.getElementsByTagName(tagName);
		if (list != null && list.getLength() > 0) {
			NodeList subList = list.item(0).getChildNodes();
			
			if (subList != null && subList.getLength() > 0) {
				// Only the first child node is read, so mixed content or a leading comment returns
				// that node's value, which is null for an element child.
				return subList.item(0).getNodeValue();
			}
		}
		
		return null;
	}

	/**
	 * Sets the first element value for the given tag
	 */
	public static void setNodeValue(String tagName, Element element, String nodeValue) {
		NodeList list = element.getElementsByTagName(tagName);
		if (list != null && list.getLength() > 0) {
			NodeList subList = list.item(0).getChildNodes();
			
			if (subList != null && subList.getLength() > 0) {
				subList.item(0).setNodeValue(nodeValue);
			}
		}
	}

	@SuppressWarnings("resource")
	private static Element findPropertiesEntry(
			final XPath xPath, final InputSource defaultDataSource, final String entryKey) 
					throws IOException, XPathExpressionException {
		
		// The byte stream is rewound before every evaluation, so the same InputSource can be
		// searched many times. This requires a stream that supports reset, and a null byte stream
		// (such as a character-stream-only source) throws here.
		defaultDataSource.getByteStream().reset();
		// entryKey is placed inside double quotes, so a key that contains '"' breaks the
		// expression. The result is null when no entry matches.
		return (Element) xPath.evaluate(
				"/properties/entry[@key=\"" + entryKey + "\"]", defaultDataSource, XPathConstants.NODE);
	}
	

}
