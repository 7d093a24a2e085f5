/*
 * Builds an XML description of one alias configuration as an in-memory DOM tree and returns it as
 * bytes. A fresh document builder and transformer are created on each call, so the static method
 * keeps no state between calls. Any parser or transformer failure passes straight out through the
 * declared Exception without being wrapped.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.AliasConfiguration;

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

/**
 * Utility class for serializing an alias to an XML document.
 */
public class AliasSerializer {

    /**
     * Serializes a {@link AliasConfiguration} to a byte array.
     * 
     * @param configuration
     * @return a byte array representing XML document containing the
     *         configuration information for the alias.
     * @exception Exception
     *                if errors occur during serialization.
     */
    public static byte[] serialize(AliasConfiguration configuration) throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;

        // newDocumentBuilder can throw ParserConfigurationException, and that is left to propagate
        // to the caller.
        builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        // Every field becomes a child of this single root, in the order of the appendChild calls
        // below. Reordering those calls changes the element order in the output.
        Element root = document.createElement("database-component");
        document.appendChild(root);

        Element element = document.createElement("name");
        element.setTextContent(configuration.getName());
        root.appendChild(element);

        element = document.createElement("description");
        element.setTextContent(configuration.getDescription());
        root.appendChild(element);

        element = document.createElement("version");
        element.setTextContent(configuration.getVersion());
        root.appendChild(element);

        element = document.createElement("connection-pool");
        element.setTextContent(configuration.getPoolName());
        root.appendChild(element);

        element = document.createElement("read-only");
        // Booleans are written through String.valueOf, so the element text is exactly "true" or
        // "false".
        element.setTextContent(String.valueOf(configuration.isReadOnly()));
        root.appendChild(element);

        element = document.createElement("txn-isolation");
        element.setTextContent(configuration.getTxnIsolationLevel());
        root.appendChild(element);

        element = document.createElement("auto-commit");
        element.setTextContent(String.valueOf(configuration.isAutoCommit()));
        root.appendChild(element);

        element = document.createElement("default-catalog");
        element.setTextContent(configuration.getCatalogName());
        root.appendChild(element);

        // The no-argument transformer is an identity copy, so the DOM is written out unchanged.
        // The INDENT property only adds line breaks and whitespace between elements.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        Source source = new DOMSource(document);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Result output = new StreamResult(bos);

        // write the document to the stream
        transformer.transform(source, output);
        // The array holds the text encoded as the transformer wrote it; turning it back into a
        // string is up to the caller.
        return bos.toByteArray();
    }
}
