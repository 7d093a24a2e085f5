/*
 * Turns one pool configuration into an indented XML document and returns its bytes. A DOM tree
 * gets a connection-pool root that holds the name and the numeric sizes and timings as text. A
 * nested connection element follows, holding URL, driver class, user id, password handle and
 * passman-id, and a Transformer then writes out the tree. The plain password is never written,
 * only the handle and the passman ID.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.PoolConfiguration;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PoolSerializer {
	
	/**
	 *  produce bytes representing a pool.
	 * @param configuration the pool to serialize
	 * @return file contents
	 * @throws Exception
	 */
	public static byte[] serialize(PoolConfiguration configuration) throws Exception {
		// Failures from parser configuration and from the transform are not caught; they pass to
		// the caller through the throws Exception clause.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder documentBuilder = null;
	    documentBuilder  = documentBuilderFactory.newDocumentBuilder();
	    Document document = documentBuilder .newDocument();
	    // Set up the root element
	    Element root = document.createElement("connection-pool");
	    
	    document.appendChild(root);
	    
	    Element element;
	    
	    element = document.createElement("name");
	    // Under the DOM standard, setting null text content leaves the element empty instead of
	    // failing, so unset string fields come out as empty tags.
	    element.setTextContent(configuration.getName());
	    root.appendChild(element);
	    
	    element = document.createElement("min-size");
	    // Numbers become text through String.valueOf; for example, a minimum of 8 is written as
	    // "8".
	    element.setTextContent(String.valueOf(configuration.getMinConnections()));
	    root.appendChild(element);
	    
	    element = document.createElement("max-size");
	    element.setTextContent(String.valueOf(configuration.getMaxConnections()));
	    root.appendChild(element);
	    
	    element = document.createElement("idle-timeout");
	    element.setTextContent(String.valueOf(configuration.getIdleSeconds()));
	    root.appendChild(element);
	    
	    element = document.createElement("rampup-delay");
	    element.setTextContent(String.valueOf(configuration.getRampUpMilliseconds()));
	    root.appendChild(element);
	    
	    element = document.createElement("create-attempts");
	    element.setTextContent(String.valueOf(configuration.getCreateAttempts()));
	    root.appendChild(element);
	    
	    element = document.createElement("backoff-delay");
	    element.setTextContent(String.valueOf(configuration.getBackOffMilliseconds()));
	    root.appendChild(element);
	    
	    element = document.createElement("max-cached-statements");
	    element.setTextContent(String.valueOf(configuration.getMaxCachedStatements()));
	    root.appendChild(element);
	    
	    // The connection element gets all its children before it is attached to the root, so it
	    // comes last in the output, after max-cached-statements.
	    element = document.createElement("connection");
	    Element child = document.createElement("url");
	    child.setTextContent(configuration.getUrl());
	    element.appendChild(child);
	    
	    child = document.createElement("driver-class");
	    child.setTextContent(configuration.getDriverClass());
	    element.appendChild(child);
	    
	    child = document.createElement("user-id");
	    child.setTextContent(configuration.getUserId());
	    element.appendChild(child);
	    
	    child = document.createElement("password-handle");
	    child.setTextContent(configuration.getPasswordHandle());
	    element.appendChild(child);
	    	    
	    child = document.createElement("passman-id");
	    child.setTextContent(configuration.getPassmanID());
	    element.appendChild(child);
	    
	    root.appendChild(element);
	    
	    
	    TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;

		transformer = tf.newTransformer();
		
		// Only indentation is set; the output encoding and the XML declaration follow the
		// transformer's defaults.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		Source source = new DOMSource(document);
		
		
		
		// The whole document is buffered in memory and then copied out by toByteArray.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Result output = new StreamResult(bos);
		transformer.transform(source, output);
		
		return bos.toByteArray();
	    
	}
	
	
}
