/*
 * Holds the engine's message texts as a ListResourceBundle, looked up by short codes.
 * EngineConfigurator loads it by base name through ResourceBundle.getBundle. The empty
 * EngineResources_en subclass inherits this table, so an English locale resolves to the same
 * texts. Each code is an area prefix, then E or M and a four-digit number, and one plain key ends
 * the list. Entries with {0}, {1} or {2} use MessageFormat placeholders; getString returns them
 * unfilled, so callers must format them with arguments in that order.
 */
package com.talrero.ccs.engine;

import java.util.ListResourceBundle;

/**
 * Default resource bundle for the engine.
 */
public class EngineResources extends ListResourceBundle
{
    /**
     * Each row is a key and its text. On the first lookup, ListResourceBundle copies the rows into
     * its own map, so keys and texts must be non-null, since a null throws NullPointerException.
     * Keys must also stay unique, because a repeated key would let the later row replace the
     * earlier. For example, getString("AM-E0003") gives The database pool "{0}" does not exist,
     * and formatting it with "main" gives The database pool "main" does not exist. None of the
     * texts contains an apostrophe, which MessageFormat would read as a quote. DEPLOY-M0013's
     * three literals are joined at compile time into one entry.
     */
    private Object[][] contents = new Object[][] 
        {
            {"EC-E0001", "Database type not supported by central configuration"},
            {"EC-E0002", "Error determining CCS database configuration"},
            {"EC-E0003", "Error initializing the central configuration system"},
            {"EC-E0004", "In place migration from {0} to {1} is not supported"},
            {"EC-M0001", "Checking current engine configuration"},
            {"EC-M0002", "Checking current database configuration"},
            {"EC-M0003", "Creating central configuration database tables"},
            {"EC-M0004", "Migrating central configuration database tables"},
            {"CM-E0001", "Error retrieving definition from definition manager"},
            {"CM-E0002", "No definition found for logical server type \"{0}\" version \"{1}\""}, 
            {"CM-E0003", "No definition found for configuration type \"{0}\" version \"{1}\""}, 
            {"CM-E0004", "No definition found for repository type \"{0}\" version \"{1}\""}, 
            {"CM-E0005", "No definition found for template type \"{0}\" version \"{1}\""}, 
            {"CM-E0006", "Duplicate configuration type \"{0}\" for server \"{1}\""}, 
            {"CM-E0007", "No physical servers defined in the current environment"}, 
            {"PM-E0001", "Connection pool name cannot be null or empty"},
            {"PM-E0002", "Database URL string cannot be null or empty"},
            {"PM-E0003", "JDBC driver class cannot be null or empty"},
            {"PM-E0004", "Maximum pool size cannot be less than minimum"},
            {"PM-E0005", "Password cannot be null or empty"},
            {"PM-E0006", "Database user ID cannot be null or empty"},            
            {"AM-E0001", "Alias name cannot be null or empty"},
            {"AM-E0002", "Connection pool name cannot be null or empty"},
            {"AM-E0003", "The database pool \"{0}\" does not exist"},
            {"AM-E0004", "No JDBC alias configuration found for file \"{0}\""},
            {"VALIDATE-E0001", "No definition found for logical server type \"{0}\" version \"{1}\""},
            {"VALIDATE-E0002", "Error updating state for environment \"{0}\""},
            {"VALIDATE-M0001", "No configuration of type \"{0}\" and version \"{1}\" found for logical server \"{2}\""},
            {"VALIDATE-M0002", "No endpoint specified with name \"{0}\" and type \"{1}\" for logical server \"{2}\""},
            {"VALIDATE-M0003", "No outbound endpoint specified by \"{0}\" of the type \"{1}\" by the logical server \"{2}\""},
            {"VALIDATE-M0004", "No inbound endpoint found for type \"{0}\" specified by the endpoint named \"{1}\" by the logical server \"{2}\""},
            {"VALIDATE-M0005", "The incoming endpoint port \"{0}\" for logical server \"{1}\" is already in use on host \"{2}\""},
            {"VALIDATE-M0006", "Logical server \"{0}\" has not been mapped to a physical server"},
            {"VALIDATE-M0007", "The repository alias \"{0}\" has not been mapped to a database pool"},
            {"VALIDATE-M0008", "The database pool \"{0}\" declared by repository alias \"{1}\" does not exist"},
            {"VALIDATE-M0009", "No repository of type \"{0}\" and version \"{1}\" found for logical server \"{2}\""},
            {"VALIDATE-M0010", "No logical servers defined for environment \"{0}\""},
            {"VALIDATE-E0011", "No definition found for configuration type \"{0}\" version \"{1}\""},
            {"DEPLOY-E0001", "Error deploying logical server type \"{0}\" version \"{1}\" to host \"{2}\""},
            {"DEPLOY-E0002", "No definition found for logical server type \"{0}\" version \"{1}\""},
            {"DEPLOY-E0003", "No definition found for configuration type \"{0}\" version \"{1}\""}, 
            {"DEPLOY-E0004", "Deployment of environment \"{0}\" FAILED due to errors. Note that one or more logical servers may have been successfully deployed. The most common deployment failure is that the component was not started on the host specified in the logical to physical server mapping or was unreachable during deployment."},
            {"DEPLOY-E0005", "No definition found for repository type \"{0}\" version \"{1}\""}, 
            {"DEPLOY-E0006", "Error creating deployment archive"}, 
            {"DEPLOY-E0007", "Error writing entry to deployment archive"}, 
            {"DEPLOY-E0008", "Error creating password manager instance"}, 
            {"DEPLOY-E0009", "Error creating password manager for database pools"}, 
            {"DEPLOY-E0010", "Error reading deployment archive"}, 
            {"DEPLOY-E0011", "Error updating state for environment \"{0}\""},
            {"DEPLOY-E0012", "Error updating deployment date for assignment \"{0}\" to \"{1}\""},
            {"DEPLOY-E0013", "Error creating password manager for services"},
            {"DEPLOY-E0014", "Error loading default coherence cache configurations"}, 
            {"DEPLOY-E0015", "Error loading template terracotta cache configurations"}, 
            {"DEPLOY-E0016", "Error loading template terracotta server array properties file"}, 
            {"DEPLOY-M0001", "Configuration type \"{0}\" version \"{1}\""},
            {"DEPLOY-M0002", "Deployed logical server \"{0}\" version \"{1}\" to host \"{2}\""},  
            {"DEPLOY-M0003", "Deployment of environment \"{0}\" complete. Note that this only indicates that a components configuration interface was available and that the configuration data was sent successfully. A component may still fail to startup correctly even after successful deployment."},
            {"DEPLOY-M0004", "Membership management"},
            {"DEPLOY-M0005", "JDBC alias configuration type \"{0}\" version \"{1}\""},
            {"DEPLOY-M0006", "JDBC pool configuration \"{0}\""},
            {"DEPLOY-M0007", "Deployed logical server \"{0}\" version \"{1}\" for host \"{2}\" to archive"},
            {"DEPLOY-M0008", "Deployment of environment \"{0}\" to archive complete. Note that the deployment archive must be copied to the appropriate server(s) and that the configuration(s) manually updated. For more information on this process see the Central Configuration and Deployment Guide."},
            {"DEPLOY-M0009", "System Identity"},
            {"DEPLOY-M0010", "System Endpoint Registry"},
            {"DEPLOY-M0011", "Deployment Error: {0}"},
            {"DEPLOY-M0012", "One or more of the following configurations could not be deployed"},
            {"DEPLOY-M0013", "Multiple Analytic Engine v9.x logical servers are detected. "
                + "Please configure the required Terracotta Server Array URL under " 
                + "\"Configure Servers tab --> Default Settings --> Terracotta Server Array Configuration\""},
            {"AGENT_ENDPOINT_NAME", "Configuration Agent"}
        };
    
    /**
     * Returns a list of all available localized strings.
     * @return A object array of strings
     * @see java.util.ListResourceBundle#getContents()
     */
    @Override
    protected Object[][] getContents() 
    {
        // Returns the field itself, not a copy, and the same array on every call.
        // ListResourceBundle calls this while building the lookup map it then keeps, so changes
        // made to the array after the first lookup are never seen by getString. The field belongs
        // to each instance, so each loaded bundle has its own array, including the English
        // subclass. That subclass adds no rows, so a key missing here is missing for English too,
        // and getString throws MissingResourceException for it.
        return contents;
    }
}
