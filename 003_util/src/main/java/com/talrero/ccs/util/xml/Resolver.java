package com.talrero.ccs.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver that attempts to resolve an entity reference to
 * the local file location as matched by the last component of the
 * systemId
 */

public class Resolver implements EntityResolver {


/*
 * find the file in the current filesystem if it exists
 * else use the class loader to get the resource as an
 * input stream.
 */

  public InputSource resolveEntity(String publicId, String systemId) {

    InputSource source = null;
    // Class-loader resource names take no leading slash.
    String basePath = "com/talrero/ccs/engine/model/schema/";

    File file = new File(systemId);
    if (file.exists()) {
        try {
            source = new InputSource(new FileInputStream(systemId));
        }
        catch (Exception ex) {
            source = null;
        }

    }
    else {
        int pos = systemId.lastIndexOf('/');
        // Only the last path segment is kept, so "dtd/model.dtd" is looked up as basePath plus
        // "model.dtd".
        String dtdName = (pos < 0 ? systemId : systemId.substring(pos+1));
		dtdName = basePath + dtdName;
        ClassLoader cl = this.getClass().getClassLoader();
        try {
            InputStream stream = cl.getResourceAsStream(dtdName);
            source = stream == null ? null : new InputSource(stream);
        }
        catch (Exception ex) {
            source = null;
        }
    }

    // A null result makes the SAX parser fall back to opening the systemId itself.
    return source;
  }
}
