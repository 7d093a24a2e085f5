/*
 * Holds the model repository's error messages as a ListResourceBundle, each keyed by a code from
 * REPOSITORY-E0001 to REPOSITORY-E0101. ResourceBundle lookup asks getContents for the key/message
 * table and builds its own map from it, so a message is found by its code string. Messages take
 * positional arguments written {0} and {1}, for example a logical server name followed by the
 * environment it is assigned to. ModelResources_en adds nothing of its own, so English lookups
 * return these same texts.
 */
package com.talrero.ccs.engine.model;

import java.util.ListResourceBundle;

/**
 * Message resources for the Model component.  
 */
public class ModelResources extends ListResourceBundle {

    /**
     * Each row is a pair of a String key and its message. When ListResourceBundle builds its
     * lookup, it rejects a null key or message with a NullPointerException, and a repeated key
     * would silently replace the earlier row. Keys need not map to distinct texts: E0066 and E0072
     * have the same wording but remain separate codes. The trailing comma after the last row is
     * legal in a Java array initializer, so a new row can go after it. If these patterns are
     * formatted with MessageFormat, an apostrophe in a message must be written as two.
     */
    private Object[][] contents = {
        { "REPOSITORY-E0001","Error initializing the model repository" },
        { "REPOSITORY-E0002","Error adding configuration environment \"{0}\" to the repository" },
        { "REPOSITORY-E0003","Environment \"{0}\" has not been fully initialized" },
        { "REPOSITORY-E0004","Error updating configuration environment \"{0}\"" },
        { "REPOSITORY-E0005","Instance not found for configuration reference \"{0}\"" },
        { "REPOSITORY-E0006","Instance not found for logical server reference \"{0}\"" },
        { "REPOSITORY-E0007","Environment identifier not specified" },
        { "REPOSITORY-E0008","Error deleting configuration environment for identifier \"{0}\"" },
        { "REPOSITORY-E0009","Error retrieving configuration environment for name \"{0}\"" },
        { "REPOSITORY-E0010","Error retrieving configuration environment for identifier \"{0}\"" },
        { "REPOSITORY-E0011","Error retrieving configuration environment details for name \"{0}\"" },
        { "REPOSITORY-E0012","Error retrieving configuration environment details for identifier \"{0}\"" },
        { "REPOSITORY-E0013","Error retrieving configuration environments" },
        { "REPOSITORY-E0014","Error retrieving configuration environment status" },
        { "REPOSITORY-E0015","Error adding configuration environment state \"{0}\"" },
        { "REPOSITORY-E0016","Error updating configuration environment state \"{0}\"" },
        { "REPOSITORY-E0017","Error updating configuration environment state for identifier \"{0}\"" },
        { "REPOSITORY-E0018","Error retrieving configuration environment states for identifier \"{0}\"" },
        { "REPOSITORY-E0019","Error adding logical server \"{0}\"" },
        { "REPOSITORY-E0020","Error adding logical server \"{0}\" to configuration environment \"{1}\"" },
        { "REPOSITORY-E0021","Error updating logical server \"{0}\"" },
        { "REPOSITORY-E0022","Logical server identifier not specified" },
        { "REPOSITORY-E0023","Error deleting logical server for identifier \"{0}\"" },
        { "REPOSITORY-E0024","Error retrieving logical server for name \"{0}\"" },
        { "REPOSITORY-E0025","Error retrieving logical server for identifier \"{0}\"" },
        { "REPOSITORY-E0026","Error retrieving logical server details for name \"{0}\"" },
        { "REPOSITORY-E0027","Error retrieving logical server details for identifier \"{0}\"" },
        { "REPOSITORY-E0028","Error retrieving logical servers" },
        { "REPOSITORY-E0029","Error assigning logical server \"{0}\" to environment \"{1}\"" },
        { "REPOSITORY-E0030","Error unassigning logical server \"{0}\" from environment \"{1}\"" },
        { "REPOSITORY-E0031","Error adding logical server endpoint \"{0}\"" },
        { "REPOSITORY-E0032","Error updating logical server endpoint \"{0}\"" },
        { "REPOSITORY-E0033","Error updating {0} logical server endpoints" },
        { "REPOSITORY-E0034","Error deleting logical server endpoint for identifier \"{0}\"" },
        { "REPOSITORY-E0035","Error retrieving logical server endpoint for identifier \"{0}\"" },
        { "REPOSITORY-E0036","Error retrieving endpoints for logical server identifier \"{0}\"" },
        { "REPOSITORY-E0037","Error adding configuration \"{0}\"" },
        { "REPOSITORY-E0038","Error adding configuration \"{0}\" to environment \"{1}\"" },
        { "REPOSITORY-E0039","Error adding configuration \"{0}\" to logical server \"{1}\"" },
        { "REPOSITORY-E0040","Configuration \"{0}\" has not been fully initialized" },
        { "REPOSITORY-E0041","Error updating configuration \"{0}\"" },
        { "REPOSITORY-E0042","Error updating {0} configurations" },
        { "REPOSITORY-E0043","Configuration identifier not specified" },
        { "REPOSITORY-E0044","Error deleting configuration for identifier \"{0}\"" },
        { "REPOSITORY-E0045","Error retrieving configuration for name \"{0}\"" },
        { "REPOSITORY-E0046","Error retrieving configuration for identifier \"{0}\"" },
        { "REPOSITORY-E0047","Error retrieving configuration details for name \"{0}\"" },
        { "REPOSITORY-E0048","Error retrieving configuration details for identifier \"{0}\"" },
        { "REPOSITORY-E0049","Error retrieving configuration details for URI \"{0}\"" },
        { "REPOSITORY-E0050","Error retrieving configurations" },
        { "REPOSITORY-E0051","Error assigning configuration \"{0}\" to environment \"{1}\"" },
        { "REPOSITORY-E0052","Error assigning configuration \"{0}\" to logical server \"{1}\"" },
        { "REPOSITORY-E0053","Error unassigning configuration \"{0}\" from environment \"{1}\"" },
        { "REPOSITORY-E0054","Error unassigning configuration \"{0}\" from logical server \"{1}\"" },
        { "REPOSITORY-E0055","No configuration reference found in environment for type \"{0}\" and version \"{1}\"" },
        { "REPOSITORY-E0056","Error converting configuration instance to reference" },
        { "REPOSITORY-E0057","Error converting configuration reference to instance" },
        { "REPOSITORY-E0058","Environment identifier not specified for physical server \"{0}\"" },
        { "REPOSITORY-E0059","Error adding physical server \"{0}\"" },
        { "REPOSITORY-E0060","Physical server \"{0}\" has not been fully initialized" },
        { "REPOSITORY-E0061","Error updating physical server \"{0}\"" },
        { "REPOSITORY-E0062","Physical server identifier not specified" },
        { "REPOSITORY-E0063","Error deleting physical server for identifier \"{0}\"" },
        { "REPOSITORY-E0064","Error retrieving physical server for name \"{0}\"" },
        { "REPOSITORY-E0065","Error retrieving physical server for identifier \"{0}\"" },
        { "REPOSITORY-E0066","Error retrieving physical servers" },
        { "REPOSITORY-E0067","Error retrieving physical servers for environment identifier \"{0}\"" },
        { "REPOSITORY-E0068","Error assigning physical server to logical server \"{0}\"" },
        { "REPOSITORY-E0069","Error assigning physical servers to logical server \"{0}\"" },
        { "REPOSITORY-E0070","Error unassigning physical server \"{0}\" from logical server \"{1}\"" },
        { "REPOSITORY-E0071","Error unassigning physical servers from logical server \"{0}\"" },
        { "REPOSITORY-E0072","Error retrieving physical servers" },
        { "REPOSITORY-E0073","Error retrieving server assignments for logical server identifier \"{0}\"" },
        { "REPOSITORY-E0074","Error retrieving server assignments for environment identifier \"{0}\"" },
        { "REPOSITORY-E0075","Error retrieving logical servers and assignments for environment identifier \"{0}\"" },
        { "REPOSITORY-E0076","Error adding JDBC pool configuration \"{0}\"" },
        { "REPOSITORY-E0077","Error updating JDBC pool configuration \"{0}\"" },
        { "REPOSITORY-E0078","Error deleting JDBC pool configuration for identifier \"{0}\"" },
        { "REPOSITORY-E0079","Error retrieving JDBC pool configuration for identifier \"{0}\"" },
        { "REPOSITORY-E0080","Error retrieving JDBC pool configuration for name \"{0}\"" },
        { "REPOSITORY-E0081","Error retrieving JDBC pool configuration for file name \"{0}\"" },
        { "REPOSITORY-E0082","Error retrieving JDBC pool configurations" },
        { "REPOSITORY-E0083","Error adding JDBC alias configuration \"{0}\"" },
        { "REPOSITORY-E0084","Error updating JDBC alias configuration \"{0}\"" },
        { "REPOSITORY-E0085","Error deleting JDBC alias configuration for identifier \"{0}\"" },
        { "REPOSITORY-E0086","Error retrieving JDBC alias configuration for identifier \"{0}\"" },
        { "REPOSITORY-E0087","Error retrieving JDBC alias configuration for name \"{0}\"" },
        { "REPOSITORY-E0088","Error retrieving JDBC alias configuration for file name \"{0}\"" },
        { "REPOSITORY-E0089","Error retrieving JDBC alias configurations" },
        { "REPOSITORY-E0090","Error retrieving JDBC alias configuration for environment identifier \"{0}\"" },
        { "REPOSITORY-E0091","Error exporting configuration environment" },
        { "REPOSITORY-E0092","Error importing configuration environment" },
        { "REPOSITORY-E0093","Error retrieving JDBC alias configurations for pool \"{0}\"" },
        { "REPOSITORY-E0094","Error updating assignment for identifier \"{0}\"" },
        { "REPOSITORY-E0095","An environment already exists with the name \"{0}\"" },
        { "REPOSITORY-E0096","A logical server already exists with the name \"{0}\"" },
        { "REPOSITORY-E0097","A configuration already exits with the name \"{0}\""},
        { "REPOSITORY-E0098","A configuration or assignment exists for \"{0}\" in environment \"{1}\""},
        { "REPOSITORY-E0099","A configuration or assignment exists for \"{0}\" in logical server \"{1}\""},
        { "REPOSITORY-E0100","Error retrieving system endpoint locations" },
        { "REPOSITORY-E0101","Error assigning default physical server for environment \"{0}\"" },
    };
    
    /**
     * ListResourceBundle calls this on the first key lookup and copies the rows into its own map.
     * Changes made to the array after that point therefore do not change what the bundle returns.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the field itself, not a copy. The field is per instance, so each bundle object
        // holds its own array, including a ModelResources_en object, which inherits this method.
        return contents;
    }
    
}
