package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.PhysicalServer;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods for persisting Model-related objects to a JDBC data source.
 * All methods are stateless.
 */
public class PhysicalServerJdbc {

    /**
     * Creates a physical server configuration item as a child of the specified
     * environment.
     * 
     * @param connection Connection to the repository data source.
     * @param server Physical server to be added.
     * 
     * @return Physical server object with system-assigned identifier.
     * 
     * @throws Exception 
     */
    public static PhysicalServer addPhysicalServer(
        Connection connection, 
        PhysicalServer server
    )
    throws Exception {

        DatabaseMetaData md = connection.getMetaData();
        // The product name must match "Oracle" exactly; any other name, including a differently
        // cased one, takes the generated-keys path. Oracle is handled apart because its ID comes
        // from a sequence read after the insert rather than from the driver's generated keys.
        boolean isOracle = md.getDatabaseProductName().equals("Oracle");
        // A transaction is opened here only when this method must own it: on Oracle with
        // auto-commit on. If the caller already has auto-commit off, the insert and the sequence
        // read join the caller's transaction, and commit, rollback and the reset stay with the
        // caller.
        boolean txnRequired = isOracle && connection.getAutoCommit();  
        PreparedStatement statement = null;
        
        try {
            
            // we must set auto-commit off to mimic automatic ID generation,
            // which we require independent of the automatic commit setting
            if (txnRequired) {
                // With auto-commit on, the insert and the currval read would be separate units of
                // work; keeping them in one transaction ties the ID read to this insert.
                connection.setAutoCommit(false);
            }
            
            LoggingUtil.log(PhysicalServerJdbc.class, Level.DEBUG, 
                "creating prepared statement for environment insert");
            
            // CTRL_INSERT_DT is not supplied here, yet the readers below call getTime on it
            // without a null check, so this column must be filled on the database side for every
            // inserted row.
            String SQL = "insert into CCS_PHYSICAL_SERVER "
                       + "(ENVIRONMENT_ID, NAME, HOST, ADDRESS) "
                       + "values (?, ?, ?, ?)";
            
            if (isOracle) {
                statement = connection.prepareStatement(SQL);
            } else {
                // On databases other than Oracle, the new PHYSICAL_SERVER_ID is read from the
                // driver's generated keys, which requires this flag at prepare time.
                statement = connection.prepareStatement(
                    SQL, Statement.RETURN_GENERATED_KEYS
                ); 
            }

            statement.setLong(1, server.getEnvironmentID());
            statement.setString(2, server.getName());
            statement.setString(3, server.getHost());
            statement.setString(4, server.getAddress());

            LoggingUtil.log(PhysicalServer.class, Level.DEBUG, 
                "executing physical server insert statement");
            
            statement.execute();
            
            // retrieve the system-assigned ID
            ResultSet result;
            if (isOracle) {
                LoggingUtil.log(PhysicalServer.class, Level.DEBUG, 
                    "retrieving sequence value");
                // currval returns the value most recently drawn from the sequence in this session,
                // so it must be read on the same connection after the insert has drawn it; reading
                // it before any nextval in the session raises an error.
                statement.close();
                statement = connection.prepareStatement(
                    "SELECT CCSPHYSCLSRVR_ID_SEQ.currval FROM DUAL"
                );
                statement.executeQuery();
                result = statement.getResultSet();
                result.next();
                // The ID is read with getInt although it is stored and set elsewhere as a long, so
                // identifiers above Integer.MAX_VALUE would not come through whole.
                server.setID(result.getInt(1));
                result.close();
                statement.close();
            } else {
                LoggingUtil.log(PhysicalServer.class, Level.DEBUG, 
                    "retrieving generated keys");
                result = statement.getGeneratedKeys();
                // The insert adds exactly one row, so one call to next reaches its key; a driver
                // that returns no keys would make getInt fail here and the method goes to the
                // rollback path.
                result.next();
                server.setID(result.getInt(1));
                result.close();
                statement.close();
            }
            
            // if necessary, quiesce the transaction
            if (txnRequired) {
                // Reached only when this method opened the transaction; otherwise the caller
                // decides when the insert is committed.
                connection.commit();
            }
            
            return server;
            
        } catch (Exception e) {
            
            // On any failure after the transaction was opened, both the insert and any sequence
            // read are undone before the same exception is thrown again.
            if (txnRequired) {
                connection.rollback();
            }
            
            throw e;
            
        } finally {
            
            if (statement != null) {
                statement.close();
            }
            // Auto-commit was true on entry whenever txnRequired is set, so this restores the
            // caller's original setting after both success and failure.
            if (txnRequired) {
                // reset auto-commit status on the connection
                connection.setAutoCommit(true);
            }
        }
    }
    
    /**
     * Sets all modifiable properties for the specified physical server in the
     * repository. 
     * 
     * @param connection Connection to the repository data source.
     * @param server PhysicalServer to be updated. 
     * 
     * @return Updated PhysicalServer object.
     * 
     * @throws Exception
     */    
    public static PhysicalServer updatePhysicalServer(
        Connection connection, 
        PhysicalServer server
    ) 
    throws Exception {
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "creating prepared statement"
        );
        
        // ENVIRONMENT_ID is left out, so an update never moves a server to another environment.
        // When no row matches the ID, nothing changes and no error is raised; the passed object is
        // returned as it was.
        String SQL = "update CCS_PHYSICAL_SERVER set NAME = ?, HOST = ?, "
                   + "ADDRESS = ? where PHYSICAL_SERVER_ID = ?";
        
        PreparedStatement statement = connection.prepareStatement(SQL);
        
        try {
            statement.setString(1, server.getName());
            statement.setString(2, server.getHost());
            statement.setString(3, server.getAddress());
            statement.setLong(4, server.getID());
        
            LoggingUtil.log(
                PhysicalServer.class, Level.DEBUG, "executing prepared statement"
            );
        
            statement.executeUpdate();
        } finally {
            statement.close();
        }
        
        return server;
    }
    
    /**
     * Deletes a physical server from the repository.
     * 
     * @param connection Connection to the repository data source.
     * @param id Identifier of the physical server to be deleted.
     * 
     * @throws Exception
     */
    public static void deletePhysicalServer(
        Connection connection, 
        long id
    )
    throws Exception {
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "creating prepared statement"
        );
        
        PreparedStatement statement = connection.prepareStatement(
            "delete from CCS_PHYSICAL_SERVER where PHYSICAL_SERVER_ID = ?"
        );

        try {
            statement.setLong(1, id);
        
            LoggingUtil.log(
                PhysicalServer.class, Level.DEBUG, "executing prepared statement"
            );
        
            // Deleting an ID that does not exist changes no rows and raises no error.
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
    
    /**
     * Retrieves a physical server configuration item from the repository for
     * the specified name.
     * 
     * @param connection Connection to the repository data source.
     * @param name Natural name of the configuration item to be retrieved. 
     * 
     * @return PhysicalServer matching the specified name, or null if no such
     * object exists.
     * 
     * @throws Exception
     */
    public static PhysicalServer getPhysicalServer(
        Connection connection, 
        String name
    )
    throws Exception {
    
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "creating prepared statement"
        );
        
        // The column order here is relied on by the getters below, which read by position from 1
        // to 7.
        String SQL = "select " 
                   +     "PHYSICAL_SERVER_ID, "
                   +     "ENVIRONMENT_ID, "
                   +     "NAME, "
                   +     "HOST, "
                   +     "ADDRESS, "
                   +     "CTRL_INSERT_DT, "
                   +     "CTRL_UPDATE_DT " 
                   + "from "
                   +     "CCS_PHYSICAL_SERVER "
                   + "where "
                   +     "NAME = ?";
        
        PreparedStatement statement = connection.prepareStatement(SQL);
        
        statement.setString(1, name);
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "executing prepared statement"
        );
        
        statement.executeQuery();
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "processing query results" 
        );
        
        ResultSet result = statement.getResultSet();
        
        // Only the first matching row is used; if NAME were not unique, which row is returned
        // would depend on the database.
        if (!result.next()) {
            result.close();
            statement.close();
            return null;
        } else {
            PhysicalServer server = new PhysicalServer();
            server.setID(result.getLong(1));
            server.setEnvironmentID(result.getLong(2));
            server.setName(result.getString(3));
            server.setHost(result.getString(4));
            server.setAddress(result.getString(5));
            
            Timestamp timestamp;
            
            timestamp = result.getTimestamp(6);
            // The insert time is taken as always present; a null value here throws a
            // NullPointerException.
            server.setCreated(timestamp.getTime()); 

            timestamp = result.getTimestamp(7);
            // The update time is null for a row never updated, in which case the updated value is
            // left unset.
            if (timestamp != null) {
                server.setUpdated(timestamp.getTime());
            }
            
            result.close();
            statement.close();
            
            return server;
        }
    }
    
    /**
     * Retrieves a physical server configuration item from the repository for
     * the specified identifier.
     * 
     * @param connection Connection to the repository data source.
     * @param id Identifier of the configuration item to be retrieved. 
     * 
     * @return PhysicalServer matching the specified ID, or null if no such
     * object exists.
     * 
     * @throws Exception
     */
    public static PhysicalServer getPhysicalServer(
        Connection connection, 
        long id
    )
    throws Exception {
    
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "creating prepared statement"
        );
        
        String SQL = "select " 
                   +     "PHYSICAL_SERVER_ID, "
                   +     "ENVIRONMENT_ID, "
                   +     "NAME, "
                   +     "HOST, "
                   +     "ADDRESS, "
                   +     "CTRL_INSERT_DT, "
                   +     "CTRL_UPDATE_DT " 
                   + "from "
                   +     "CCS_PHYSICAL_SERVER "
                   + "where "
                   +     "PHYSICAL_SERVER_ID = ?";
        
        PreparedStatement statement = connection.prepareStatement(SQL);
        
        statement.setLong(1, id);
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "executing prepared statement"
        );
        
        statement.executeQuery();
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "processing query results" 
        );
        
        ResultSet result = statement.getResultSet();
        
        // The ID is the key, so at most one row can match.
        if (!result.next()) {
            result.close();
            statement.close();
            return null;
        } else {
            PhysicalServer server = new PhysicalServer();
            server.setID(result.getLong(1));
            server.setEnvironmentID(result.getLong(2));
            server.setName(result.getString(3));
            server.setHost(result.getString(4));
            server.setAddress(result.getString(5));
            
            Timestamp timestamp;
            
            timestamp = result.getTimestamp(6);
            server.setCreated(timestamp.getTime()); 

            timestamp = result.getTimestamp(7);
            if (timestamp != null) {
                server.setUpdated(timestamp.getTime());
            }
            
            result.close();
            statement.close();
            
            return server;
        }
    }

    /**
     * Retrieves all physical server configuration items from the repository.
     * 
     * @param connection Connection to the repository data source. 
     * @return List of PhysicalServer objects.
     * 
     * @throws Exception
     */
    public static List<PhysicalServer> getPhysicalServers(
        Connection connection
    ) 
    throws Exception {
        
        ArrayList<PhysicalServer> servers = new ArrayList<PhysicalServer>();
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, 
            "creating statement and executing query"
        );
        
        // There is no order by clause, so the list order is whatever the database returns. An
        // empty table gives an empty list, never null.
        String SQL = "select " 
                   +     "PHYSICAL_SERVER_ID, "
                   +     "ENVIRONMENT_ID, "
                   +     "NAME, "
                   +     "HOST, "
                   +     "ADDRESS, "
                   +     "CTRL_INSERT_DT, "
                   +     "CTRL_UPDATE_DT " 
                   + "from "
                   +     "CCS_PHYSICAL_SERVER";
        
        Statement statement = connection.createStatement();
        statement.executeQuery(SQL);

        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "processing query results" 
        );
        
        ResultSet result = statement.getResultSet();
        
        while (result.next()) {
            PhysicalServer server = new PhysicalServer();
            server.setID(result.getLong(1));
            server.setEnvironmentID(result.getLong(2));
            server.setName(result.getString(3));
            server.setHost(result.getString(4));
            server.setAddress(result.getString(5));
            
            Timestamp timestamp;
            
            timestamp = result.getTimestamp(6);
            server.setCreated(timestamp.getTime()); 

            timestamp = result.getTimestamp(7);
            if (timestamp != null) {
                server.setUpdated(timestamp.getTime());
            }
            
            servers.add(server);
        }
        
        result.close();
        statement.close();

        return servers;
    }
    
    /**
     * Retrieves all physical server configuration item from the repository
     * for a specified environment identifier.
     * 
     * @param connection Connection to the repository data source.
     * @param id Environment identifier.
     * 
     * @return List of PhysicalServer objects.
     * 
     * @throws Exception 
     */
    public static List<PhysicalServer> getPhysicalServers(
        Connection connection, 
        long id
    )
    throws Exception {

        ArrayList<PhysicalServer> servers = new ArrayList<PhysicalServer>();
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, 
            "creating statement and executing query"
        );
        
        // Results are sorted by NAME; an environment with no servers gives an empty list, never
        // null.
        String SQL = "select " 
                   +     "PHYSICAL_SERVER_ID, "
                   +     "ENVIRONMENT_ID, "
                   +     "NAME, "
                   +     "HOST, "
                   +     "ADDRESS, "
                   +     "CTRL_INSERT_DT, "
                   +     "CTRL_UPDATE_DT " 
                   + "from "
                   +     "CCS_PHYSICAL_SERVER "  
                   + "where "
                   +     "ENVIRONMENT_ID = ? "
                   + "order by "
                   +     "NAME";
                   
        PreparedStatement statement = connection.prepareStatement(SQL);
        statement.setLong(1, id);
        
        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "executing prepared statement"
        );
        
        statement.executeQuery();

        LoggingUtil.log(
            PhysicalServer.class, Level.DEBUG, "processing query results" 
        );
        
        ResultSet result = statement.getResultSet();
        
        while (result.next()) {
            PhysicalServer server = new PhysicalServer();
            server.setID(result.getLong(1));
            server.setEnvironmentID(result.getLong(2));
            server.setName(result.getString(3));
            server.setHost(result.getString(4));
            server.setAddress(result.getString(5));
            
            Timestamp timestamp;
            
            timestamp = result.getTimestamp(6);
            server.setCreated(timestamp.getTime()); 

            timestamp = result.getTimestamp(7);
            if (timestamp != null) {
                server.setUpdated(timestamp.getTime());
            }
            
            servers.add(server);
        }
        
        result.close();
        statement.close();

        return servers;
    }
    
}
