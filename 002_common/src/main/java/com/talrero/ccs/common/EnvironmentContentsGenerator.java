package com.talrero.ccs.common;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to generate the Environment contents from the logical server mapping in the source format
 */
public class EnvironmentContentsGenerator {
    // logical server -> physical server
    private HashMap<LogicalServer, PhysicalServer> contentsMap = new HashMap<LogicalServer, PhysicalServer>();
    /**
     * Resolved through the class loader, so the stylesheet must be on the classpath under this
     * path.
     */
    private static final String XSLT_LOCATION="com/talrero/ccs/common/xslt/EnvironmentContents.xslt"; 
    public static final String TYPE_HTML="HTML";

	// Environment name
	private String environmentName;

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}
	
    /**
     * A second mapping for the same logical server replaces the first, as HashMap.put does. The
     * physical server must not be null, because getAsDocument calls getName on it.
     */
    public void addMapping(LogicalServer logicalServer, PhysicalServer physicalServer) {
        contentsMap.put(logicalServer, physicalServer);
    }
    
    /**
     * Make the XML document representation of the Environment contents
     * @return XML document 
     * @throws ParserConfigurationException 
     */
    private Document getAsDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder loader = factory.newDocumentBuilder();

        Document document = loader.newDocument();
        Element root = document.createElement("root");

        Element environmentNameElement = document.createElement("EnvName");
        // With a null name the element is left without text.
        environmentNameElement.setTextContent(environmentName);
        root.appendChild(environmentNameElement);

        Element fileSystem = document.createElement("FileSystem");

        // Entries come out in HashMap order, not in the order added, so the fs_element order in
        // the output can vary.
        Iterator<LogicalServer> keyIterator = contentsMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            LogicalServer logicalServer = keyIterator.next();
            PhysicalServer physicalServer = contentsMap.get(logicalServer);

            String logicalHostname = physicalServer.getName();
            String logicalServerName = logicalServer.getName();
            // The path joins the two IDs, physical first. For physical ID 7 and logical ID 42 it
            // is "7/42".
            String actualPath = physicalServer.getID() + "/" + logicalServer.getID();

            Element mappingElement = document.createElement("fs_element");

            Element logicalHostnameElement = document.createElement("logicalHostname");
            logicalHostnameElement.setTextContent(logicalHostname);

            Element logicalServerNameElement = document.createElement("logicalServer");
            logicalServerNameElement.setTextContent(logicalServerName);

            Element actualPathElement = document.createElement("actualPath");
            actualPathElement.setTextContent(actualPath);

            mappingElement.appendChild(logicalHostnameElement);
            mappingElement.appendChild(logicalServerNameElement);
            mappingElement.appendChild(actualPathElement);

            // Every fs_element holds, in order, logicalHostname, which comes from the physical
            // server's name, then logicalServer and actualPath. The stylesheet reads the document
            // in this shape.
            fileSystem.appendChild(mappingElement);
        }
        // end of file system
        root.appendChild(fileSystem);
        // end of document
        document.appendChild(root);
        return document;
    }
    
    /**
     * Transform the XML document into HTML representation using XSLT
     * @param doc the XML document to transform
     * @return the HTML bytes
     * @throws TransformerException
     */
    private byte[] transformToHTML(Document doc) throws TransformerException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // A new factory and compiled stylesheet are created on every call; nothing is cached
        // between calls.
        TransformerFactory tFactory = TransformerFactory.newInstance();

        // Load the stylesheet from the class path
        Transformer transformer = tFactory.newTransformer(new StreamSource(EnvironmentContentsGenerator.class.getClassLoader().getResource(XSLT_LOCATION).toString()));

        Source source = new DOMSource(doc);
        bos = new ByteArrayOutputStream();
        Result output = new StreamResult(bos);
        transformer.transform(source, output);
        return bos.toByteArray();
    }
    
    /**
     * Returns the Environment contents in the required output format.
     * @param type the output format, only TYPE_HTML is supported
     * @return the serialized contents
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public byte[] serialize(String type) throws ParserConfigurationException, TransformerException {
    	Document contents = this.getAsDocument();
    	// Only "HTML" is accepted, compared case-sensitively. Any other value, including null,
    	// throws IllegalArgumentException after the document has been built.
    	if (TYPE_HTML.equals(type)) {
    		return transformToHTML(contents);
    	} else {
    		throw new IllegalArgumentException("Invalid transformation type: " + type);
    	}
    }
    
}
