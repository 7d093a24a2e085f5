/*
 * Resolves XML entities for a SAX parser: a system id that names an existing local file is opened
 * as is, otherwise its last path segment is looked up as a bundled classpath resource. Returning
 * null, on a failed open or a missing resource, lets the parser fall back to its default
 * resolution.
 */
package com.talrero.ccs.engine.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Resolver implements EntityResolver {

    public Resolver() {}

    @Override
    public InputSource resolveEntity(String public_id,
    		                            String system_id) {
    	
        InputSource is = null;
        
        // The system id is taken as a plain file path, so a URI form such as one starting with
        // "file:" is checked literally.
        File f = new File(system_id);
        
        if (f.exists()) {
        	
        	try {
        		is = new InputSource(new FileInputStream(system_id));
        	} 
        	catch (Exception ex) {
        		return null;
        	}
        	
        	return is;
        }
        
        // Not a local file: look up the bare file name among the bundled schema resources
        int slash = system_id.lastIndexOf('/');
        String resource = "com/talrero/ccs/engine/model/schema/"+ (slash < 0 ? system_id : system_id.substring(slash+1));
        ClassLoader classloader = getClass().getClassLoader();
        
        try {     
        	InputStream stream = classloader.getResourceAsStream(resource);
        	is = stream == null ? null : new InputSource(stream);
        } 
        catch (Exception ex) {
        	return null;
        }
            
        return is;
    }
}
