package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.optimize.common.Encryptor;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.sc.WmSecureString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Logical Server JDBC</h1>
 * <p>
 * This class is provides a set of static methods that operate on a JDBC connection
 * passed into the various methods for the purposes of managing logical servers and
 * logical server endpoints.
 */
public class LogicalServerJdbc
{
	//---------------------------------------------------------------------------
	//
	// Static Methods
	//
	//---------------------------------------------------------------------------

	/**
	 * Adds a <code>LogicalServer</code> object to the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param server the <code>LogicalServer</code> to add
	 * @param generateNewName <code>true</code> to resolve name collisions by generating a new name; <code>false</code> if no resolution is desired.
	 * @return the <code>LogicalServer</code> object added
	 * @throws Exception if any error occurs
	 */
	static public LogicalServer addLogicalServer(Connection connection, LogicalServer server, boolean generateNewName) throws Exception
	{
		// Get the database metadata for the connection
		DatabaseMetaData metadata = connection.getMetaData();
		
		// Determine whether non-standard Oracle functions are necessary
		boolean oracle = (metadata.getDatabaseProductName().equals("Oracle")) ? true : false;

		// See if we need to use a transaction and set up to use it if so
		boolean transaction = connection.getAutoCommit();
		PreparedStatement statement = null;

		// Process the query
		try
		{
			// Get a transaction if necessary
			if (transaction) connection.setAutoCommit(false);

			// Check for an existing logical server with the same name if a
			// name collision strategy is specified
			String name = server.getName();
			// The count query runs only when generateNewName is true; with it false, exists stays
			// false and the caller's name is inserted as given, so any collision is left to the
			// database.
			boolean exists = false;
			if (generateNewName)
			{
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement for logical server name check");
				statement = connection.prepareStatement("select count(1) from CCS_LOGICAL_SERVER where name = ?");
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared query statement");
				statement.setString(1, name);
				statement.executeQuery();
				ResultSet result = statement.getResultSet();
				// A count query always yields exactly one row, so next() is not tested here.
				result.next();
				exists = result.getInt(1) > 0;
				result.close();
				statement.close();
			}
			
			// Determine whether to assign a name or generate a new one
			name = ((generateNewName) && (exists)) ? LogicalServerJdbc.getUniqueSequence() : server.getName();

			// Construct and execute the query
			LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement for environment insert");
			// The insert goes in under a placeholder name when the name collides, because the
			// final name needs the generated ID, which exists only after the row does.
			StringBuffer SQLStmt = new StringBuffer();
			SQLStmt.append("insert into CCS_LOGICAL_SERVER ");
			SQLStmt.append("(NAME, DESCRIPTION, TYPE_CD, TEMPLATE_CD, VERSION) ");
			SQLStmt.append("values (?, ?, ?, ?, ?)");
			// Oracle gets a plain statement and reads the ID from the sequence afterwards; other
			// databases ask the driver to return the generated key.
			statement = oracle ? connection.prepareStatement(SQLStmt.toString()) : connection.prepareStatement(SQLStmt.toString(), Statement.RETURN_GENERATED_KEYS);
			statement.setString(1, name);
			statement.setString(2, server.getDescription());
			statement.setString(3, server.getType());
			statement.setString(4, server.getTemplate());
			statement.setString(5, server.getVersion());
			LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing logical server insert statement");
			statement.execute();

			// Retrieve the generated ID and set it in the object
			if (oracle)
			{
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "retrieving sequence value");
				// The insert statement is closed before the sequence query so only one statement
				// is open at a time on this path.
				statement.close();
				// currval reports the value last drawn in this session, so it must run on the same
				// connection, after the insert and before any other insert that draws from the
				// same sequence.
				statement = connection.prepareStatement("SELECT CCSLGCLSRVR_ID_SEQ.currval FROM DUAL");
				statement.executeQuery();
				ResultSet result = statement.getResultSet();
				result.next();
				// The ID is read with getInt, so an ID above Integer.MAX_VALUE would not come back
				// intact, although setID is later read back as a long.
				server.setID(result.getInt(1));
				result.close();
				statement.close();
			}
			else
			{
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "retrieving generated keys");
				ResultSet result = statement.getGeneratedKeys();
				result.next();
				server.setID(result.getInt(1));
				result.close();
				statement.close();
			}

			// If the name is a duplicate, we need to update the name by appending
			// the logical server ID to the original name.
			if (generateNewName && exists)
			{
				// Construct a new name.
				name = LogicalServerJdbc.filterIdString(server.getName()) + " (ID:" + server.getID() + ")";

				// The same buffer is emptied and reused for the rename statement.
				SQLStmt.delete(0, SQLStmt.length());
				SQLStmt.append("update CCS_LOGICAL_SERVER set NAME = ? where LOGICAL_SERVER_ID = ?");
				// The second update runs inside the same transaction as the insert, so a failure
				// here rolls back the inserted row as well when this method opened the
				// transaction.
				statement = connection.prepareStatement(SQLStmt.toString());
				statement.setString(1, name);
				statement.setLong(2, server.getID());
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing logical server name update statement");
				statement.execute();
				statement.close();
			}

			// The object's name is set only after all statements have succeeded; on failure the
			// caller's object keeps its original name but may already carry the new ID.
			server.setName(name);

			// Commit the transaction if necessary
			if (transaction) connection.commit();

			// The commit above happens before this return, so the caller sees a committed row only
			// when auto-commit was on at entry; otherwise committing is the caller's job.
			return server;
		}
		catch (Exception exception)
		{
			// Roll back the transaction if necessary
			if (transaction) connection.rollback();

			// The exception is rethrown unchanged after rollback, and the finally block still
			// restores auto-commit.
			throw exception;
		}
		finally
		{
			// Clean up
			if (statement != null) statement.close();
			if (transaction) connection.setAutoCommit(true);
		}
	}	// addLogicalServer

	/** a sequence generator */
	private static long sequence = 0;
	/** A regular expression pattern for determining if a name matches the
	 *  unique sequence value pattern (i.e., appended with a sequence value). */
	private static final String MATCHES_SEQ_REGEX = ".+\\({1}\\d+\\){1}";
	/** A regular expression pattern for removing the unique sequence value from
	 *  a name value. */
	private static final String REMOVAL_SEQ_REGEX = "\\({1}\\d+\\){1}";
	/** A regular expression pattern for determining if a name matches the
	 *  unique ID value pattern (i.e., appended with the word "ID" plus a unique
	 *  value). */
	private static final String MATCHES_ID_REGEX = ".+\\({1}ID:\\d+\\){1}";
	/** A regular expression pattern for removing the unique ID value from a name
	 *  value. */
	private static final String REMOVAL_ID_REGEX = "\\({1}ID:\\d+\\){1}";
	
	/**
	  * This mehtod generates a certain kind of unique sequence number that
	  * consists of the current time in milliseconds followed by an underscore
	  * and the next value of a sequence generator.
	  *
	  * @return a unique sequence value.
	 */
	private static synchronized String getUniqueSequence() 
	{
		// Get the current time
		long now;

		// Wrapping at Long.MAX_VALUE keeps sequence++ from overflowing to a negative value; the
		// millisecond prefix keeps the restarted counter from repeating an earlier value.
		if(sequence == Long.MAX_VALUE)
		{
			sequence = 0;
		}
		// Example: time 1700000000000 with sequence 5 gives "1700000000000_5". The method is
		// synchronized, so two calls in the same millisecond still get different suffixes.
		now = System.currentTimeMillis();

		return String.valueOf(now) + '_' + String.valueOf(sequence++);
	}	// getUniqueSequence

	/**
	  * This mehtod filters out sequence string and return the real name string.
	  *
	  * @param name A general name string.
	  *
	  * @return A string filtered out the unique sequence string/ID string from
	  *         the original name.
	  */
	private static String filterIdString(String name)
	{
		// If the input name is a sequence string (name(sequence)), filter out the sequence string directly.
		if(name.matches(MATCHES_SEQ_REGEX))
		{
			// Example: "Server (12)" matches, drops "(12)" and trims to "Server". Every "(digits)"
			// group is removed, not just the trailing one, because replaceAll is used.
			return name.replaceAll(REMOVAL_SEQ_REGEX, "").trim();
		}
		// If the input name is a ID string (name(ID:id)), filter out the ID string directly.
		else if(name.matches(MATCHES_ID_REGEX))
		{
			// Example: "Server (ID:42)" becomes "Server", so renaming a copy twice gives "Server
			// (ID:57)" rather than "Server (ID:42) (ID:57)".
			return name.replaceAll(REMOVAL_ID_REGEX, "").trim();
		}
		else
		{
			// A name with no such suffix is returned unchanged; a null name would throw at
			// matches().
			return name;
		}
	}	// filterIdString

	/**
	 * Updates an existing <code>LogicalServer</code> object in the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param server the <code>LogicalServer</code> to modify
	 * @throws Exception if any error occurs
	 */
	static public LogicalServer updateLogicalServer(Connection connection, LogicalServer server) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement");
		// Only name, description and version change; type and template are fixed once inserted. No
		// uniqueness check is made on the new name.
		PreparedStatement statement = connection.prepareStatement("update CCS_LOGICAL_SERVER set NAME = ?, DESCRIPTION = ?, VERSION = ? where LOGICAL_SERVER_ID = ?");
		statement.setString(1, server.getName());
		statement.setString(2, server.getDescription());
		statement.setString(3, server.getVersion());
		statement.setLong(4, server.getID());
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared statement");
		// The update count is not checked, so an unknown ID updates nothing and no error is
		// raised.
		statement.executeUpdate();
		statement.close();

		return server;
	}	// updateLogicalServer
	
	/**
	 * Removes a <code>LogicalServer</code> object from the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param logicalServerID the logical server ID
	 * @throws Exception if any error occurs
	 */
	static public void deleteLogicalServer(Connection connection, long logicalServerID) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement");
		PreparedStatement statement = connection.prepareStatement("delete from CCS_LOGICAL_SERVER where LOGICAL_SERVER_ID = ?");
		statement.setLong(1, logicalServerID);
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared statement");
		// Deleting an ID that does not exist affects no rows and raises no error.
		statement.executeUpdate();
		statement.close();
	}	// deleteLogicalServer
	
	/**
	 * Retrieves a <code>LogicalServer</code> using its name.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param name the name of the <code>LogicalServer<code>
	 * @return the <code>LogicalServer</code> object or <code>null</code> if not found
	 * @throws Exception if any error occurs
	 */
	static public LogicalServer getLogicalServer(Connection connection, String name) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement");
		PreparedStatement statement = connection.prepareStatement("select LOGICAL_SERVER_ID, NAME, DESCRIPTION, TYPE_CD, TEMPLATE_CD, VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_LOGICAL_SERVER where NAME = ?");
		statement.setString(1, name);
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared statement");
		statement.executeQuery();

		// Process the query results
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "processing query results");
		ResultSet result = statement.getResultSet();
		// When several rows share the name, only the first row the database returns is used.
		boolean exists = result.next();

		// If no logical server found, return null
		if (!exists)
		{
			result.close();
			statement.close();
			return null;
		}

		// Build a logical server from the result set.
		LogicalServer server = new LogicalServer();
		server.setID(result.getLong(1));
		server.setName(result.getString(2));
		server.setDescription(result.getString(3));
		server.setType(result.getString(4));
		server.setTemplate(result.getString(5));
		server.setVersion(result.getString(6));
		Timestamp timestamp = result.getTimestamp(7);
		// CTRL_INSERT_DT is read without a null check, so a row with no insert date throws
		// NullPointerException; the update date is optional.
		server.setCreated(timestamp.getTime());
		timestamp = result.getTimestamp(8);
		if (timestamp != null) server.setUpdated(timestamp.getTime());

		result.close();
		statement.close();

		return server;
	}	// getLogicalServer

	/**
	 * Retrieves a <code>LogicalServer</code> using its ID.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param logicalServerID the logical server ID
	 * @return the <code>LogicalServer</code> object or <code>null</code> if not found
	 * @throws Exception if any error occurs
	 */
	static public LogicalServer getLogicalServer(Connection connection, long logicalServerID) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement");
		PreparedStatement statement = connection.prepareStatement("select LOGICAL_SERVER_ID, NAME, DESCRIPTION, TYPE_CD, TEMPLATE_CD, VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_LOGICAL_SERVER where LOGICAL_SERVER_ID = ?");
		statement.setLong(1, logicalServerID);
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared statement");
		statement.executeQuery();

		// Process the query results
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "processing query results");
		ResultSet result = statement.getResultSet();
		boolean exists = result.next();

		// If no logical server found, return null
		if (!exists)
		{
			result.close();
			statement.close();
			return null;
		}

		// Build a logical server from the result set.
		LogicalServer server = new LogicalServer();
		server.setID(result.getLong(1));
		server.setName(result.getString(2));
		server.setDescription(result.getString(3));
		server.setType(result.getString(4));
		server.setTemplate(result.getString(5));
		server.setVersion(result.getString(6));
		Timestamp timestamp = result.getTimestamp(7);
		server.setCreated(timestamp.getTime());
		timestamp = result.getTimestamp(8);
		if (timestamp != null) server.setUpdated(timestamp.getTime());

		result.close();
		statement.close();

		return server;
	}	// getLogicalServer

	/**
	 * Retrieves all <code>LogicalServer</code> objects.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @return a <code>List</code> of <code>LogicalServer</code> objects, empty if none are defined
	 * @throws Exception if any error occurs
	 */
	static public List<LogicalServer> getLogicalServers(Connection connection) throws Exception
	{
		// An empty table gives an empty list, never null.
		ArrayList<LogicalServer> result = new ArrayList<LogicalServer>();

		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating statement and executing query");
		Statement statement = connection.createStatement();
		// No ORDER BY is given, so list order is whatever the database returns.
		statement.executeQuery("select LOGICAL_SERVER_ID, NAME, DESCRIPTION, TYPE_CD, TEMPLATE_CD, VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_LOGICAL_SERVER");

		// Process the query results
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "processing query results");
		ResultSet queryResult = statement.getResultSet();
		while (queryResult.next())
		{
			LogicalServer server = new LogicalServer();
			server.setID(queryResult.getLong(1));
			server.setName(queryResult.getString(2));
			server.setDescription(queryResult.getString(3));
			server.setType(queryResult.getString(4));
			server.setTemplate(queryResult.getString(5));
			server.setVersion(queryResult.getString(6));
			Timestamp timestamp = queryResult.getTimestamp(7);
			server.setCreated(timestamp.getTime());
			timestamp = queryResult.getTimestamp(8);
			if (timestamp != null) server.setUpdated(timestamp.getTime());
			result.add(server);
		}

		queryResult.close();
		statement.close();

		return result;

	}	// getLogicalServers

	/**
	 * Adds a logical server endpoint to the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param endpoint the <code>LogicalServerEndpoint</code> to add
	 * @return the <code>LogicalServerEndpoint</code>
	 * @throws Exception if any error occurs
	 */
	static public LogicalServerEndpoint addLogicalServerEndpoint(Connection connection, LogicalServerEndpoint endpoint) throws Exception
	{
		// Get the database metadata for the connection
		DatabaseMetaData metadata = connection.getMetaData();
		
		// Determine whether non-standard Oracle functions are necessary
		boolean oracle = (metadata.getDatabaseProductName().equals("Oracle")) ? true : false;

		// See if we need to use a transaction and set up to use it if so
		boolean transaction = connection.getAutoCommit();
		PreparedStatement statement = null;

		// Process the query
		try
		{
			// Get a transaction if necessary
			if (transaction) connection.setAutoCommit(false);

			// Construct and execute the query
			LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement for environment insert");
			String SQL = "insert into CCS_LOGICAL_SERVER_ENDPOINT (LOGICAL_SERVER_ID, ASSIGNMENT_ID, NAME, TYPE_CD, DIRECTION, PORT, PROTOCOL, USER_ID, PASSWORD, PATH, CONTAINER, ENDPOINT_REFERENCE_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			statement = oracle ? connection.prepareStatement(SQL) : connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
			statement.setLong(1, endpoint.getLogicalServerID());
			statement.setLong(2, endpoint.getAssignmentID());
			statement.setString(3, endpoint.getName());
			statement.setString(4, endpoint.getType());
			statement.setInt(5, endpoint.getDirection());
			statement.setLong(6, endpoint.getPort());
			statement.setString(7, endpoint.getProtocol());
			statement.setString(8, endpoint.getUser());
			
			// Set the password, encrypt it if there is one
			String pw = endpoint.getPassword();
			// Only non-empty passwords are encrypted; null and "" are stored as given, so reads
			// can tell an unset password from an encrypted one.
			if ((pw != null) && (pw.length() > 0))
			{
				Encryptor encryptor = new Encryptor();
				WmSecureString secure = encryptor.encrypt(new WmSecureString(pw));
				statement.setString(9, secure.toString());
			}
			else
			{
				statement.setString(9, pw);
			}

			statement.setString(10, endpoint.getPath());
			statement.setString(11, endpoint.getContainer());
			// getEndpointReferenceID is stored with setLong, so the column is never written as SQL
			// NULL from this method.
			statement.setLong(12, endpoint.getEndpointReferenceID());
			LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing logical server insert statement");
			statement.execute();

			// Retrieve the generated ID and set it in the object
			if (oracle)
			{
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "retrieving sequence value");
				statement.close();
				// As with logical servers, currval must be read on this connection right after the
				// insert.
				statement = connection.prepareStatement("SELECT CCSLGCLSRVRNDPNT_ID_SEQ.currval FROM DUAL");
				statement.executeQuery();
				ResultSet result = statement.getResultSet();
				result.next();
				endpoint.setID(result.getInt(1));
				result.close();
				statement.close();
			}
			else
			{
				LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "retrieving generated keys");
				ResultSet result = statement.getGeneratedKeys();
				result.next();
				endpoint.setID(result.getInt(1));
				result.close();
				statement.close();
			}

			// Commit the transaction if necessary
			if (transaction) connection.commit();

			return endpoint;
		}
		catch (Exception exception)
		{
			// Roll back the transaction if necessary
			if (transaction) connection.rollback();

			throw exception;
		}
		finally
		{
			// Clean up
			if (statement != null) statement.close();
			if (transaction) connection.setAutoCommit(true);
		}
	}	// addLogicalServerEndpoint

	/**
	 * Updates an existing logical server endpoint in the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param endpoint the <code>LogicalServerEndpoint</code> to modify
	 * @throws Exception if any error occurs
	 */
	static public void updateLogicalServerEndpoint(Connection connection, LogicalServerEndpoint endpoint) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement for endpoint insert");
		// LOGICAL_SERVER_ID and ASSIGNMENT_ID are not in the update, so an endpoint never moves to
		// another server through this method.
		PreparedStatement statement = connection.prepareStatement("update CCS_LOGICAL_SERVER_ENDPOINT set NAME = ?, TYPE_CD = ?, DIRECTION = ?, PORT = ?, PROTOCOL = ?, USER_ID = ?, PASSWORD = ?, PATH = ?, CONTAINER = ?, ENDPOINT_REFERENCE_ID = ? where ENDPOINT_ID = ?");
		statement.setString(1, endpoint.getName());
		statement.setString(2, endpoint.getType());
		statement.setInt(3, endpoint.getDirection());
		statement.setLong(4, endpoint.getPort());
		statement.setString(5, endpoint.getProtocol());
		statement.setString(6, endpoint.getUser());
		
		// Set the password, encrypt if there is one
		String pw = endpoint.getPassword();
		// The password is re-encrypted on every update, so the endpoint must hold the plain value,
		// as the read methods leave it.
		if ((pw != null) && (pw.length() > 0))
		{
			Encryptor encryptor = new Encryptor();
			WmSecureString secure = encryptor.encrypt(new WmSecureString(pw));
			statement.setString(7, secure.toString());
		}
		else
		{
			statement.setString(7, pw);
		}

		statement.setString(8, endpoint.getPath());
		statement.setString(9, endpoint.getContainer());
		statement.setLong(10, endpoint.getEndpointReferenceID());
		statement.setLong(11, endpoint.getID());
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing statement");
		statement.execute();
		statement.close();

		return;
	}	// updateLogicalServerEndpoint

	/**
	 * Deletes the logical server endpoint from the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param endpointID the logical server endoint ID
	 * @throws Exception if any error occurs
	 */
	static public void deleteLogicalServerEndpoint(Connection connection, long endpointID) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement for endpoint deletion");
		PreparedStatement statement = connection.prepareStatement("delete from CCS_LOGICAL_SERVER_ENDPOINT where ENDPOINT_ID = ?");
		statement.setLong(1, endpointID);
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing statement");
		statement.execute();
		statement.close();
	}	// deleteLogicalServerEndpoint

	/**
	 * Retrieves an <code>LogicalServerEndpoint</code> object from the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param endpointID the logical server endoint ID
	 * @return the <code>LogicalServerEndpoint</code> object or <code>null</code> if not found
	 * @throws Exception if any error occurs
	 */
	static public LogicalServerEndpoint getLogicalServerEndpoint(Connection connection, long endpointID) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement");
		PreparedStatement statement = connection.prepareStatement("select ENDPOINT_ID, LOGICAL_SERVER_ID, ASSIGNMENT_ID, NAME, TYPE_CD, DIRECTION, PORT, PROTOCOL, USER_ID, PASSWORD, PATH, CONTAINER, ENDPOINT_REFERENCE_ID, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_LOGICAL_SERVER_ENDPOINT where ENDPOINT_ID = ?");
		statement.setLong(1, endpointID);
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared statement");
		statement.executeQuery();

		// Process the query results
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "processing query results");
		ResultSet result = statement.getResultSet();
		boolean exists = result.next();

		// If no logical server found, return null
		if (!exists)
		{
			result.close();
			statement.close();
			return null;
		}

		// Build a logical server endpoint from the result set.
		LogicalServerEndpoint endpoint = new LogicalServerEndpoint();
		endpoint.setID(result.getLong(1));
		endpoint.setLogicalServerID(result.getLong(2));
		endpoint.setAssignmentID(result.getLong(3));
		endpoint.setName(result.getString(4));
		endpoint.setType(result.getString(5));
		endpoint.setDirection(result.getInt(6));
		endpoint.setPort(result.getLong(7));
		endpoint.setProtocol(result.getString(8));
		endpoint.setUser(result.getString(9));
		String pw = result.getString(10);
		
		// Set the password, decrypt if there is one
		if ((pw != null) && (pw.length() > 0))
		{
			Encryptor encryptor = new Encryptor();
			WmSecureString secure = encryptor.decrypt(new WmSecureString(pw));
			endpoint.setPassword(secure.toString());
		}
		else
		{
			endpoint.setPassword(pw);
		}

		endpoint.setPath(result.getString(11));
		endpoint.setContainer(result.getString(12));
		endpoint.setEndpointReferenceID(result.getLong(13));
		Timestamp timestamp = result.getTimestamp(14);
		// CTRL_INSERT_DT must be non-null here as well, or getTime throws.
		endpoint.setCreated(timestamp.getTime());
		timestamp = result.getTimestamp(15);
		if (timestamp != null) endpoint.setUpdated(timestamp.getTime());

		result.close();
		statement.close();

		return endpoint;
	}	// getLogicalServerEndpoint

	/**
	 * Retrieves the <code>LogicalServerEndpoint</code> objects for a logical server from the repository.
	 * 
	 * @param connection the JDBC connection to the repository
	 * @param logicalServerID the logical server ID
	 * @return a <code>List</code> of <code>LogicalServerEndpoint</code> objects
	 * @throws Exception if any error occurs
	 */
	static public List<LogicalServerEndpoint> getLogicalServerEndpoints(Connection connection, long logicalServerID) throws Exception
	{
		// Construct and execute the query
		LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "creating prepared statement");
		PreparedStatement statement = connection.prepareStatement("select ENDPOINT_ID, LOGICAL_SERVER_ID, ASSIGNMENT_ID, NAME, TYPE_CD, DIRECTION, PORT, PROTOCOL, USER_ID, PASSWORD, PATH, CONTAINER, ENDPOINT_REFERENCE_ID, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_LOGICAL_SERVER_ENDPOINT where LOGICAL_SERVER_ID = ?");
		try
		{
			statement.setLong(1, logicalServerID);
			LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "executing prepared statement");
			statement.executeQuery();
			LoggingUtil.log(LogicalServerJdbc.class, Level.DEBUG, "processing query results");
			// A server with no endpoints yields an empty list.
			ArrayList<LogicalServerEndpoint> endpoints = new ArrayList<LogicalServerEndpoint>();
			ResultSet result = statement.getResultSet();
			while (result.next())
			{
				LogicalServerEndpoint endpoint = new LogicalServerEndpoint();
				endpoint.setID(result.getLong(1));
				endpoint.setLogicalServerID(result.getLong(2));
				endpoint.setAssignmentID(result.getLong(3));
				endpoint.setName(result.getString(4));
				endpoint.setType(result.getString(5));
				endpoint.setDirection(result.getInt(6));
				endpoint.setPort(result.getLong(7));
				endpoint.setProtocol(result.getString(8));
				endpoint.setUser(result.getString(9));
				String pw = result.getString(10);
			
				// Set the password, decrypt if there is one
				if ((pw != null) && (pw.length() > 0))
				{
					// A new Encryptor is made per row; any decryption failure aborts the whole list.
					Encryptor encryptor = new Encryptor();
					WmSecureString secure = encryptor.decrypt(new WmSecureString(pw));
					endpoint.setPassword(secure.toString());
				}
				else
				{
					endpoint.setPassword(pw);
				}

				endpoint.setPath(result.getString(11));
				endpoint.setContainer(result.getString(12));
				endpoint.setEndpointReferenceID(result.getLong(13));
				Timestamp timestamp = result.getTimestamp(14);
				endpoint.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(15);
				if (timestamp != null) endpoint.setUpdated(timestamp.getTime());
				endpoints.add(endpoint);
			}

			result.close();

			return endpoints;
		}
		finally
		{
			statement.close();
		}
	}	// getLogicalServerEndpoints

}	// LogicalServerJdbc
