/*
 * Rebuilds a configuration repository in a database from an exported XML document. deserialize
 * parses the bytes and walks the root's direct children in five passes: first environments and
 * pools; then logical servers with their alias configurations, configurations and physical
 * servers; then the assignment rows; then inbound endpoints; and last outbound endpoints. Every
 * exported entity carries its own id, and every insert gets a new database ID, so local maps
 * translate old ids to new ones and later passes resolve their references through them. That is
 * why the pass order matters: a reference to an entity not yet inserted, or absent from the
 * export, finds no entry in its map. Exported passwords arrive as password-manager data stores
 * with their master passwords; each is opened, read and destroyed per element, and the plain
 * passwords go to the JDBC helpers.
 */
package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.ccs.util.xml.XMLHelper;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordAdministrator;
import com.talrero.sc.security.passman.PasswordManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Importer of the CCS Administration Service engine. This class translates a
 * configuration repository from XML to a database format.
 */
public class XMLImporter
{
    /**
     * Fallbacks for a pool's minimum and maximum connections, used whenever the min-connections or
     * max-connections attribute cannot be read or parsed as an int.
     */
    private static final int MIN_CONNECTIONS = 8;
    private static final int MAX_CONNECTIONS = 60;
    
    /* Maps element names to integer values for the switch statements. */
    private static HashMap<String, Integer> map = new HashMap<String, Integer>();
    static {
        // The numbers are the case labels of the switches in deserialize; each pass handles only
        // its own cases and lets the others fall through, so a new element type needs both an
        // entry here and a case in the right pass. A top-level element whose name is absent here
        // makes map.get return null, and unboxing it throws NullPointerException, ending the
        // import.
        map.put("ccs-environment", Integer.valueOf(1));
        map.put("ccs-logical-server", Integer.valueOf(2));
        map.put("ccs-configuration", Integer.valueOf(3));
        map.put("ccs-physical-server", Integer.valueOf(4));
        map.put("ccs-env-cnf-assignment", Integer.valueOf(5));
        map.put("ccs-env-ls-assignment", Integer.valueOf(6));
        map.put("ccs-ls-cnf-assignment", Integer.valueOf(7));
        map.put("ccs-server-assignment", Integer.valueOf(8));
        map.put("ccs-pool-configuration", Integer.valueOf(9));
    }
    
    /**
     * Restore a configuration repository from an XML file to the database.
     *
     * @param connection             An open SQL database connection.
     * @param export                 Binary data containing the configuration repository.
     * @throws Exception             An exception occurred.
     */
    public static void deserialize(Connection connection, byte[] export) throws Exception
    {
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "retrieving root document from parser");
        DatabaseMetaData md         = connection.getMetaData();
        // The database product name decides how new server assignment IDs are read back in the
        // third pass: Oracle through a sequence's currval, any other product through JDBC
        // generated keys. The comparison is exact and case-sensitive.
        boolean          isOracle   = md.getDatabaseProductName().equals("Oracle");
        Document         document   = null;
        Element          root       = null;
        // Each of these maps goes from an id in the export to the ID the database gave the
        // re-created row; for example, environment 5 in the XML inserted as row 12 is stored as 5
        // to 12. assignments holds server assignments, servers holds logical servers, and
        // endpoints holds inbound endpoints only.
        HashMap<Long, Long>
                         assignments   = new HashMap<Long, Long>();
        HashMap<Long, Long>
                         environments  = new HashMap<Long, Long>();
        HashMap<Long, Long>
                         servers       = new HashMap<Long, Long>();
        HashMap<Long, Long>
                         endpoints     = new HashMap<Long, Long>();
        HashMap<Long, Long>
                         configurations= new HashMap<Long, Long>();
        HashMap<Long, Long>
                         physicalServers= new HashMap<Long, Long>();
        HashMap<String, String>
                         pools         = new HashMap<String, String>();
        
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "retrieving root document from parser");
        // XMLHelper.getDocument parses the raw export bytes; the passes below visit only the
        // direct children of the document element, and the helper methods read the nested
        // elements.
        document = XMLHelper.getDocument(export);
        root     = document.getDocumentElement();
        
        // Entities
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing environment and pools ==================================");
        // Holds the exported id of the element being handled; every pass reuses it, so it is
        // meaningful only between its parse and the map put that follows.
        long id = 0;
        NodeList children = root.getChildNodes();
        // First pass: environments and pools only, because physical servers and alias
        // configurations in the next pass look up environment IDs, while these two depend on
        // nothing else. The NodeList also returns text and comment nodes, and the instanceof check
        // passes over them.
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            
            if (current instanceof Element)
            {
                switch ( map.get( current.getNodeName() ).intValue() )
                {
                    case 1:  // ccs-environment
                    {
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-environment element");
                        Environment environment = new Environment();
                        // The ID set here is 0; the ID recorded in environments is read from the
                        // object that addEnvironment returns.
                        environment.setID( 0 );
                        id = Long.parseLong( XMLHelper.getAttribute( current, "id"));
                        environment.setName( XMLHelper.getAttribute( current, "name"));
                        environment.setDescription( getDescriptionElementValue( current ) );
                        environment = EnvironmentJdbc.addEnvironment(connection, environment, true);
                        environments.put(Long.valueOf(id), Long.valueOf( environment.getID() ));
                        break;
                    }
                    
                    case 9:  // ccs-pool-configuration
                    {
                        String poolName = XMLHelper.getAttribute( current, "name");
                        // Pools are matched by name against the target database, not by their
                        // exported id.
                        PoolConfiguration poolConfig = PoolConfigurationJdbc.getPoolConfiguration( connection, poolName);
                        // A pool that already exists under the same name is kept as it is:
                        // continue moves the loop to the next child, so the exported settings and
                        // password of that pool are never applied.
                        if ( poolConfig != null) continue;
                        String description              = getDescriptionElementValue( current );
                        // Any failure to read or parse min-connections, such as a missing
                        // attribute or a value like "ten", is swallowed and leaves the default of
                        // 8; max-connections below follows the same rule with 60.
                        int minConnections              = MIN_CONNECTIONS;
                        try
                        {
                            String minConnections_str   = XMLHelper.getAttribute( current, "min-connections");
                            minConnections              = Integer.parseInt( minConnections_str);
                        }
                        catch (Exception ex)
                        {
                        }
                        int maxConnections              = MAX_CONNECTIONS;
                        try
                        {
                            String maxConnections_str   = XMLHelper.getAttribute( current, "max-connections");
                            maxConnections              = Integer.parseInt( maxConnections_str);
                        }
                        catch (Exception ex)
                        {
                        }

                        poolConfig = new PoolConfiguration();
                        poolConfig.setID( 0);
                        poolConfig.setName( poolName);
                        poolConfig.setDescription( description);
                        poolConfig.setFileName( XMLHelper.getAttribute( current, "file-name"));
                        poolConfig.setUrl( XMLHelper.getAttribute( current, "url"));
                        poolConfig.setUserId( XMLHelper.getAttribute( current, "user-id"));
                        poolConfig.setDriverClass( XMLHelper.getAttribute( current, "driver-class"));
                        poolConfig.setMinConnections( minConnections);
                        poolConfig.setMaxConnections( maxConnections);
                        // Unlike the connection limits, these five numeric attributes are parsed
                        // with no fallback, so a missing or non-numeric value throws and stops the
                        // import at this pool.
                        poolConfig.setIdleSeconds( Integer.parseInt( XMLHelper.getAttribute( current, "idle-seconds")));
                        poolConfig.setCreateAttempts( Integer.parseInt( XMLHelper.getAttribute( current, "create-attempts")));
                        poolConfig.setMaxCachedStatements( Integer.parseInt( XMLHelper.getAttribute( current, "max-cached-statements")));
                        poolConfig.setRampUpMilliseconds( Long.parseLong( XMLHelper.getAttribute( current, "ramp-up-milliseconds")));
                        poolConfig.setBackOffMilliseconds( Long.parseLong( XMLHelper.getAttribute( current, "back-off-milliseconds")));

                        // The exported handle only locates the password inside the exported data
                        // store. The pool gets a freshly made handle for the target side, and the
                        // password itself is copied from the old store into the pool object.
                        String oldpwdhandle = XMLHelper.getAttribute( current, "password-handle");
                        String newpwdhandle = PasswordManagerUtil.makePassmanHandle();
                        poolConfig.setPasswordHandle(newpwdhandle);

                        // retrieve the password
                        PasswordManager passman = null;
                        // The data store and its master password come from the passman-ds and
                        // passman-mpw child elements. The finally block runs even when opening the
                        // store or retrieving the password throws; passman is still null there if
                        // getPasswordManager itself threw.
                        try
                        {
                            byte[] dataStore  = XMLHelper.getByteElementValue( current, "passman-ds");
                            byte[] masterPass = XMLHelper.getByteElementValue( current, "passman-mpw");
                            passman = PasswordManagerUtil.getPasswordManager(dataStore, masterPass);
                            // The secure string returned for the old handle is turned into a plain
                            // String before it is stored on the pool.
                            poolConfig.setPassword(passman.retrievePassword(oldpwdhandle).toString());
                        }
                        finally
                        {                   
                            PasswordManagerUtil.destroyPasswordManager(passman);
                        }
                        
                        PoolConfigurationJdbc.addPoolConfiguration( connection, poolConfig);
                        break;
                    }
                }
            }
        }
        
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing logical servers, configurations, physical servers ==================================");
        // Second pass: logical servers, configurations and physical servers. They need the
        // environment IDs from the first pass, and they must exist before any assignment rows
        // refer to them.
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            
            if (current instanceof Element)
            {
                // Element types handled by other passes, such as environments and assignments,
                // match no case here and are skipped.
                switch ( map.get( current.getNodeName() ).intValue() )
                {
                    case 2:  // ccs-logical-server
                    {
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-logical-server element");
                        LogicalServer server = new LogicalServer();
                        server.setID(0);
                        id = Long.parseLong( XMLHelper.getAttribute( current, "id"));
                        server.setName( XMLHelper.getAttribute( current, "name"));
                        server.setType( XMLHelper.getAttribute( current, "type")); 
                        server.setTemplate( XMLHelper.getAttribute( current, "template"));
                        server.setVersion( XMLHelper.getAttribute( current, "version"));
                        server.setDescription( getDescriptionElementValue( current ) );
                        // The server is inserted before its alias configurations so that each
                        // alias can be stamped with the server's new ID.
                        server = LogicalServerJdbc.addLogicalServer(connection, server, true );
                        addAliasConfigurations( connection, server,current, environments, servers, pools );
                        // The mapping is recorded only after the aliases are added, so if an alias
                        // insert throws, this server never reaches servers.
                        servers.put(Long.valueOf(id), Long.valueOf( server.getID() ));
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processed ccs-logical-server: type="+server.getType()+"  name="+server.getName()+"  ID="+server.getID());
                        break;
                    }
                    
                    case 3:  // ccs-configuration
                    {
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-configuration element");
                        Configuration configuration = new Configuration();
                        configuration.setID( 0);
                        id = Long.parseLong( XMLHelper.getAttribute( current, "id"));
                        configuration.setName( XMLHelper.getAttribute( current, "name"));
                        configuration.setType( XMLHelper.getAttribute( current, "type")); 
                        configuration.setVersion( XMLHelper.getAttribute( current, "version"));
                        // Boolean.parseBoolean yields true only for "true" in any letter case; any
                        // other text, or null, gives false. The reference, auto-commit and
                        // read-only flags follow the same rule.
                        configuration.setHidden( Boolean.parseBoolean( XMLHelper.getAttribute( current, "hidden")));
                        configuration.setEditor( XMLHelper.getAttribute( current, "editor"));
                        configuration.setDescription( getDescriptionElementValue( current ) );
                        configuration.setData( XMLHelper.getByteElementValue( current, "data" ) );
                        byte[] passman_ds = XMLHelper.getByteElementValue( current, "passman-ds");
                        byte[] passman_mpw = XMLHelper.getByteElementValue( current, "passman-mpw");
                        // Passwords are copied only when both the data store and master password
                        // elements are present; a configuration without them is saved with no
                        // ConfigurationPassword entries.
                        if(passman_ds!=null && passman_mpw!=null)
                        {
                            PasswordAdministrator pma = null;
                            try
                            {
                                pma =  PasswordManagerUtil.getPasswordAdministrator(passman_ds, passman_mpw);
                                // Pools and endpoints read one known handle, but here every handle
                                // in the exported store is carried over under its original name,
                                // giving the configuration one password entry per handle.
                                String[] handles = pma.listHandles();
                                for(String handle : handles)
                                {
                                    ConfigurationPassword pwd = new ConfigurationPassword();
                                    pwd.setHandle(handle);
                                    WmSecureString wms = pma.retrievePassword(handle);
                                    pwd.setPassword(wms.toString());
                                    configuration.addConfigurationPassword(pwd);
                                }
                            }
                            finally
                            {
                                // Runs whether or not listing or retrieving handles threw; pma is
                                // null here if getPasswordAdministrator itself failed.
                                PasswordManagerUtil.destroyPasswordAdministrator(pma);
                            }                            
                        }
                        // The configuration is inserted with its passwords attached, and its new
                        // ID is mapped for the assignment pass.
                        configuration = ConfigurationJdbc.addConfiguration( connection, configuration, true );
                        configurations.put(Long.valueOf(id), Long.valueOf( configuration.getID() ));
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processed ccs-configuration: type="+configuration.getType()+"  name="+configuration.getName()+"  ID="+configuration.getID());
                        break;
                    }
                    
                    case 4:  // ccs-physical-server
                    {
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-physical-server element");
                        PhysicalServer ps = new PhysicalServer();
                        ps.setID( 0);
                        // Physical servers are keyed by physical-server-id rather than id. Their
                        // environment-id must name an environment from the first pass; an unknown
                        // one makes environments.get return null, and longValue then throws
                        // NullPointerException.
                        id = Long.parseLong( XMLHelper.getAttribute( current, "physical-server-id"));
                        long eid = Long.parseLong( XMLHelper.getAttribute( current, "environment-id"));
                        ps.setEnvironmentID( environments.get( eid).longValue() );
                        ps.setName( XMLHelper.getAttribute( current, "name"));
                        ps.setHost( XMLHelper.getAttribute( current, "host"));
                        ps.setAddress( XMLHelper.getAttribute( current, "address"));
                        ps = PhysicalServerJdbc.addPhysicalServer( connection, ps );
                        physicalServers.put(Long.valueOf(id), Long.valueOf( ps.getID() ));
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processed ccs-physical-server: name="+ps.getName()+"  ID="+ps.getID());
                        break;
                    }
                }
            }
        }
        
        //  Assignments
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing entity assignments ==================================");
        // Third pass: join rows between the entities created above. They are written with plain
        // SQL rather than through the JDBC helper classes, and every key in them is translated
        // through the maps.
        PreparedStatement statement       = null;
        boolean           reference       = false;
        long              assignmentID    = 0;
        long              environmentID   = 0;
        long              configurationID = 0;
        long              logicalServerID = 0;
        long              physicalServerID= 0;
        // The children are fetched again and walked in the same document order.
        children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            
            if (current instanceof Element)
            {
                switch ( map.get( current.getNodeName() ).intValue() )
                {
                    case 5:  // ccs-env-cnf-assignment
                    {
                        // Each lookup uses the Long boxed from the parsed attribute. An id that
                        // was not imported gives null and the unboxing throws, so an assignment
                        // may only refer to entities that are present in the export.
                        environmentID   = environments.get( Long.parseLong( XMLHelper.getAttribute( current, "environment-id") ) ).longValue();
                        configurationID = configurations.get( Long.parseLong( XMLHelper.getAttribute( current, "configuration-id") ) ).longValue();
                        reference       = Boolean.parseBoolean( XMLHelper.getAttribute( current, "reference") );
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-env-cnf-assignment: environmentID="+environmentID+"  configurationID="+configurationID+"  reference="+reference);
                        statement = connection.prepareStatement("insert into CCS_ENV_CNF_ASSIGNMENT (ENVIRONMENT_ID, CONFIGURATION_ID, REFERENCE_FL) values (?, ?, ?)");
                        try
                        {
                            statement.setLong(1, environmentID);
                            statement.setLong(2, configurationID);
                            // REFERENCE_FL holds the flag as an integer: 1 for true, 0 for false.
                            // The other two assignment tables store it the same way.
                            statement.setInt(3, reference ? 1 : 0);
                            LoggingUtil.log(XMLImporter.class, Level.DEBUG, "executing insert statement");
                            statement.execute();
                        }
                        finally
                        {
                            statement.close();
                        }
                        break;
                    }
                    
                    case 6:  // ccs-env-ls-assignment
                    {
                        environmentID  = environments.get( Long.parseLong( XMLHelper.getAttribute( current, "environment-id") ) ).longValue();
                        logicalServerID= servers.get( Long.parseLong( XMLHelper.getAttribute( current, "logical-server-id") ) ).longValue();
                        reference      = Boolean.parseBoolean( XMLHelper.getAttribute( current, "reference") );
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-env-ls-assignment: environmentID="+environmentID+"  logicalServerID="+logicalServerID+"  reference="+reference);
                        statement = connection.prepareStatement("insert into CCS_ENV_LS_ASSIGNMENT (ENVIRONMENT_ID, LOGICAL_SERVER_ID, REFERENCE_FL) values (?, ?, ?)");
                        try
                        {
                            statement.setLong(1, environmentID);
                            statement.setLong(2, logicalServerID);
                            statement.setInt(3, reference ? 1 : 0);
                            LoggingUtil.log(XMLImporter.class, Level.DEBUG, "executing insert statement");
                            statement.execute();
                        }
                        finally
                        {
                            statement.close();
                        }
                        break;
                    }
                    
                    case 7:  // ccs-ls-cnf-assignment
                    {
                        logicalServerID = servers.get( Long.parseLong( XMLHelper.getAttribute( current, "logical-server-id") ) ).longValue();
                        configurationID = configurations.get( Long.parseLong( XMLHelper.getAttribute( current, "configuration-id") ) ).longValue();
                        reference       = Boolean.parseBoolean( XMLHelper.getAttribute( current, "reference") );
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-ls-cnf-assignment: logicalServerID="+logicalServerID+"  configurationID="+configurationID+"  reference="+reference);
                        statement = connection.prepareStatement("insert into CCS_LS_CNF_ASSIGNMENT (LOGICAL_SERVER_ID, CONFIGURATION_ID, REFERENCE_FL) values (?, ?, ?)");
                        try
                        {
                            statement.setLong(1, logicalServerID);
                            statement.setLong(2, configurationID);
                            statement.setInt(3, reference ? 1 : 0);
                            LoggingUtil.log(XMLImporter.class, Level.DEBUG, "executing insert statement");
                            statement.execute();
                        }
                        finally
                        {
                            statement.close();
                        }
                        break;
                    }
                    
                    case 8:  // ccs-server-assignment
                    {
                        logicalServerID = servers.get( Long.parseLong( XMLHelper.getAttribute( current, "logical-server-id") ) ).longValue();
                        // The exported assignment-id is not inserted. It serves only as the key
                        // under which the database's new assignment ID is recorded for the inbound
                        // endpoints of the fourth pass.
                        assignmentID    = Long.parseLong( XMLHelper.getAttribute( current, "assignment-id") );
                        physicalServerID= physicalServers.get( Long.parseLong( XMLHelper.getAttribute( current, "physical-server-id") ) ).longValue();
                        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing ccs-server-assignment: logicalServerID="+logicalServerID+"  assignmentID="+assignmentID+"  physicalServerID="+physicalServerID);
                        String SQL = "insert into CCS_SERVER_ASSIGNMENT (PHYSICAL_SERVER_ID, LOGICAL_SERVER_ID) values (?, ?)";
                        // On Oracle the statement is prepared plainly and the new key comes from a
                        // sequence afterwards; on other databases the driver is asked to return
                        // generated keys.
                        statement = isOracle ? connection.prepareStatement(SQL) : connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS );
                        try
                        {
                            statement.setLong(1, physicalServerID);
                            statement.setLong(2, logicalServerID);
                            LoggingUtil.log(XMLImporter.class, Level.DEBUG, "executing insert statement");
                            statement.execute();
                            long newAssignmentID = 0;
                            if (isOracle)
                            {
                                LoggingUtil.log(XMLImporter.class, Level.DEBUG, "retrieving sequence value");
                                statement.close();
                                // currval returns the value that CCSSRVRSSGNMNT_ID_SEQ last
                                // produced in this session, so this relies on the insert just
                                // executed having drawn its ID from that sequence.
                                statement = connection.prepareStatement( "SELECT CCSSRVRSSGNMNT_ID_SEQ.currval FROM DUAL" );
                                statement.executeQuery();
                                ResultSet result = statement.getResultSet();
                                result.next();
                                newAssignmentID = result.getLong( 1 );
                                result.close();
                                statement.close();
                            }
                            else
                            {
                                LoggingUtil.log(XMLImporter.class, Level.DEBUG, "retrieving generated keys");
                                // The first column of the first generated-keys row is taken as the
                                // new assignment ID.
                                ResultSet result = statement.getGeneratedKeys();
                                result.next();
                                newAssignmentID = result.getLong( 1 );
                                result.close();
                                statement.close();
                            }
                            // For example, an assignment exported as 7 and inserted as 31 is
                            // stored as 7 to 31, so an inbound endpoint with assignment-id 7 is
                            // later attached to assignment 31.
                            assignments.put(Long.valueOf(assignmentID), Long.valueOf(newAssignmentID));
                        }
                        finally
                        {
                            statement.close();
                        }
                        break;
                    }
                }
            }
        }
        
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing inbound server endpoints ==================================");
        children = root.getChildNodes();
        // Fourth pass: inbound endpoints. It runs after all server assignments exist so that their
        // assignment-id can be translated. Each logical server element is visited again, and its
        // new ID is taken from servers.
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            
            if (current instanceof Element)
            {
                switch ( map.get( current.getNodeName() ).intValue() )
                {
                    case 2:  // parse ccs-logical-server
                    {
                        // This LogicalServer only carries the new ID into the helper, which reads
                        // nothing else from it.
                        LogicalServer server = new LogicalServer();
                        id = Long.parseLong( XMLHelper.getAttribute( current, "id"));
                        server.setID( servers.get( Long.valueOf(id) ).longValue() );
                        addInboundServerEndpoints( connection, server, current, endpoints, assignments );
                        break;
                    }
                }
            }
        }
        
        LoggingUtil.log(XMLImporter.class, Level.DEBUG, "processing outbound server endpoints ==================================");
        children = root.getChildNodes();
        // Fifth and last pass: outbound endpoints. They may point at inbound endpoints of any
        // logical server, so this pass waits until endpoints holds every inbound endpoint in the
        // export.
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            
            if (current instanceof Element)
            {
                switch ( map.get( current.getNodeName() ).intValue() )
                {
                    case 2:  // parse ccs-logical-server
                    {
                        LogicalServer server = new LogicalServer();
                        id = Long.parseLong( XMLHelper.getAttribute( current, "id"));
                        server.setID( servers.get( Long.valueOf(id) ).longValue() );
                        addOutboundServerEndpoints( connection, server, current, endpoints );
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Adds inbound endpoints for a logical server and records the new endpoint IDs.
     */
    private static void addInboundServerEndpoints( Connection      connection,
                                                   LogicalServer   server,
                                                   Node            node, 
                                                   HashMap<Long, Long> endpoints, 
                                                   HashMap<Long, Long> assignments)
    throws Exception
    {
        // Only direct children named ccs-logical-server-endpoint are treated as endpoints; alias
        // configurations, descriptions and text nodes under the same server are skipped.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            LogicalServerEndpoint endpoint;
            
            if (   current instanceof Element
                && current.getNodeName().equals("ccs-logical-server-endpoint"))
            {
                // direction must parse as an int. Any value other than
                // LogicalServerEndpoint.OUTBOUND is handled as inbound here.
                int direction = Integer.parseInt( XMLHelper.getAttribute( current, "direction") );
                // skip outbound endpoints
                if (direction == LogicalServerEndpoint.OUTBOUND )
                {
                    continue;
                }
                endpoint = new LogicalServerEndpoint();
                endpoint.setID( 0);
                endpoint.setLogicalServerID( server.getID() );
                // The assignment-id maps to a server assignment created earlier. An endpoint of no
                // assignment (0), or of one that is not in the export, gets no assignment (0).
                endpoint.setAssignmentID( assignments.getOrDefault(Long.parseLong( XMLHelper.getAttribute( current, "assignment-id") ), 0L ) ); 
                // Inbound endpoints refer to no other endpoint, so their reference ID is 0; only
                // outbound endpoints set a reference, in the next pass.
                endpoint.setEndpointReferenceID( 0 );
                endpoint.setName( XMLHelper.getAttribute( current, "name" ) );
                endpoint.setType( XMLHelper.getAttribute( current, "type" ) );
                endpoint.setDirection( direction );
                endpoint.setPort( Long.parseLong( XMLHelper.getAttribute( current, "port" ) ) );
                endpoint.setProtocol( XMLHelper.getAttribute( current, "protocol" ) );
                // User and container are read only for inbound endpoints; the outbound pass does
                // not set them.
                endpoint.setUser( XMLHelper.getAttribute( current, "user" ) );
                endpoint.setPath( XMLHelper.getAttribute( current, "path" ) );
                endpoint.setContainer( XMLHelper.getAttribute( current, "container" ) );
                
                // retrieve the password
                PasswordManager passman   = null;
                byte[] passman_ds  = XMLHelper.getByteElementValue( current, "passman-ds");
                byte[] passman_mpw = XMLHelper.getByteElementValue( current, "passman-mpw");
                // An endpoint with no exported store gets no password. When a store is present,
                // the password is read under the fixed handle "server-endpoint", so that is the
                // handle the exported store has to use.
                if(passman_ds!=null && passman_mpw!=null)
                {
                    try
                    {
                        passman   = PasswordManagerUtil.getPasswordManager(passman_ds, passman_mpw);
                        WmSecureString wms = passman.retrievePassword("server-endpoint");
                        endpoint.setPassword(wms.toString());
                    }
                    finally
                    {                   
                        // Runs even when opening the store or retrieving the password throws;
                        // passman is null here if getPasswordManager failed.
                        PasswordManagerUtil.destroyPasswordManager(passman);
                    }
                }
                LoggingUtil.log(XMLImporter.class, Level.DEBUG, "adding logical server endpoint: "+
                        "Name:"+endpoint.getName()+"  " +
                        "Type:"+endpoint.getType()+"  " +
                        "Proto:"+endpoint.getProtocol()+"  " +
                        "Port:"+endpoint.getPort()+"  " +
                        "Path:"+endpoint.getPath());
                endpoint = LogicalServerJdbc.addLogicalServerEndpoint( connection, endpoint );
                
                // The exported id is read only after the insert has succeeded. The pair then goes
                // into endpoints so that outbound endpoints can be pointed at the new row.
                long id = Long.parseLong( XMLHelper.getAttribute( current, "id"));
                endpoints.put( Long.valueOf(id), Long.valueOf( endpoint.getID() ));
            }
        }
    }
    
    /**
     * Adds outbound endpoints for a logical server.
     */
    private static void addOutboundServerEndpoints( Connection      connection,
                                                    LogicalServer   server, 
                                                    Node            node, 
                                                    HashMap<Long, Long> endpoints)
    throws Exception
    {
        // Walks the same endpoint children as the inbound pass and handles the ones that pass
        // skipped.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node     current     = children.item(i);
            LogicalServerEndpoint endpoint;
            
            if (   current instanceof Element
                && current.getNodeName().equals("ccs-logical-server-endpoint"))
            {
                // Any direction other than LogicalServerEndpoint.INBOUND is taken as outbound
                // here.
                int direction = Integer.parseInt( XMLHelper.getAttribute( current, "direction") );
                // skip inbound endpoints
                if (direction == LogicalServerEndpoint.INBOUND )
                {
                    continue;
                }
                endpoint = new LogicalServerEndpoint();
                endpoint.setID( 0);
                endpoint.setLogicalServerID( server.getID() );
                // Outbound endpoints are always saved with assignment ID 0, whatever the export
                // holds.
                endpoint.setAssignmentID( 0 ); 
                endpoint.setName( XMLHelper.getAttribute( current, "name" ) );
                endpoint.setType( XMLHelper.getAttribute( current, "type" ) );
                endpoint.setDirection( direction );
                endpoint.setPort( Long.parseLong( XMLHelper.getAttribute( current, "port" ) ) );
                endpoint.setProtocol( XMLHelper.getAttribute( current, "protocol" ) );
                endpoint.setPath( XMLHelper.getAttribute( current, "path" ) );
                // endpoint-reference-id must parse as a long. If it names an inbound endpoint
                // imported in the fourth pass, it is translated to that endpoint's new ID; for
                // example, 4 mapped to 19 gives 19. Otherwise setEndpointReferenceID is not
                // called.
                long referenceID = Long.parseLong( XMLHelper.getAttribute( current, "endpoint-reference-id"));
                if ( endpoints.containsKey( Long.valueOf(referenceID)) )
                {
                    endpoint.setEndpointReferenceID( endpoints.get( Long.valueOf(referenceID)).longValue() );
                }
                LoggingUtil.log(XMLImporter.class, Level.DEBUG, "adding logical server endpoint");
                // The returned endpoint is not recorded, because nothing after this pass refers to
                // outbound endpoints.
                endpoint = LogicalServerJdbc.addLogicalServerEndpoint( connection, endpoint );
            }
        }
    }
    
    /**
     * Adds the alias configurations of a logical server.
     */
    private static void addAliasConfigurations( Connection      connection,
                                                LogicalServer   server, 
                                                Node            node,
                                                HashMap<Long, Long> environments,
                                                HashMap<Long, Long> servers, 
                                                HashMap<String, String> pools)
    throws Exception
    {
        // Called once per logical server right after that server is inserted, so server.getID() is
        // already the new database ID. Only direct children named ccs-alias-configuration are
        // read.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node                current = children.item(i);
            AliasConfiguration  alias;
            
            if (   current instanceof Element
                && current.getNodeName().equals("ccs-alias-configuration"))
            {
                alias = new AliasConfiguration();
                alias.setID( 0 );
                alias.setLogicalServerId( server.getID() );
                // environment-id is translated through the first-pass map. An environment missing
                // from the export makes the lookup return null, and the unboxing throws.
                alias.setEnvironmentId( environments.get( Long.parseLong( XMLHelper.getAttribute( current, "environment-id")) ).longValue() );
                alias.setName( XMLHelper.getAttribute( current, "name" ) );
                alias.setDescription( getDescriptionElementValue( current ) );
                alias.setCCSType( XMLHelper.getAttribute( current, "ccs-type" ) );
                alias.setCCSVersion( XMLHelper.getAttribute( current, "ccs-version" ) );
                alias.setFileName( XMLHelper.getAttribute( current, "file-name" ) );
                // pool-name is stored as given, with no translation, since pools are identified by
                // name; a pool skipped in the first pass because it already existed keeps that
                // name.
                alias.setPoolName( XMLHelper.getAttribute( current, "pool-name" ) );
                alias.setCatalogName( XMLHelper.getAttribute( current, "catalog-name" ) );
                alias.setVersion( XMLHelper.getAttribute( current, "version" ) );
                alias.setTxnIsolationLevel( XMLHelper.getAttribute( current, "txn-isolation-level" ) );
                // auto-commit and read-only are true only for the text "true" in any letter case.
                alias.setAutoCommit( Boolean.parseBoolean(XMLHelper.getAttribute( current, "auto-commit")));
                alias.setReadOnly( Boolean.parseBoolean(XMLHelper.getAttribute( current, "read-only")));
                AliasConfigurationJdbc.addAliasConfiguration(connection, alias);
            }
        }
    }
    
    
    /**
     * Returns the text content of the first direct child element named description, including the
     * text of any elements nested inside it, or null when there is none. Grandchildren are not
     * searched, so the description of a nested alias or endpoint is never taken for its parent's.
     */
    private static String getDescriptionElementValue( Node current )
    {
        NodeList children = current.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item( i );
            if ( child instanceof Element)
            {
                Element element = (Element)child;
                if ( element.getNodeName().equals( "description"))
                {
                    return element.getTextContent();
                }
            }
        }
        return null;
    }
}
