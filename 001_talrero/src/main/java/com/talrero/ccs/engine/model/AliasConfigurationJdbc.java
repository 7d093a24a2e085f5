/*
 * Stores and loads alias configuration rows in the CCS_ALIAS_CONFIGURATION table through plain
 * JDBC, mapping each row to and from an AliasConfiguration object. Every method takes a Connection
 * owned by the caller and closes the statements and result sets it opens. Only the insert changes
 * auto-commit, and only on Oracle. Inserts and updates share one rule: a missing file name is
 * built from URI_PREFIX plus the environment, server, type and name. The environment listing
 * appends the server name to each alias name, and the update strips that suffix again before
 * writing, so a listed object can be passed straight back.
 */
package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds only static methods; none keeps state between calls, so the Connection passed in carries
 * the transaction and lifetime.
 */
public class AliasConfigurationJdbc
{
	/**
	 * Root of every file name built here when the alias carries none, in the form
	 * prefix/environment/E/server/S/jdbc/TYPE#NAME.
	 */
	private static final String URI_PREFIX = "http://talrero.com/configuration";
				
	/**
	 * Inserts the alias and writes the database-assigned key back into the same object, which is
	 * then returned. On Oracle the key comes from the sequence's currval; on any other product it
	 * comes from the driver's generated keys.
	 */
	public static AliasConfiguration addAliasConfiguration(Connection connection, AliasConfiguration alias)
	throws Exception
	{
		DatabaseMetaData md = connection.getMetaData();
		// The match is exact and case-sensitive, so only a product name of exactly "Oracle" takes
		// the sequence path; every other product uses generated keys.
		boolean isOracle = md.getDatabaseProductName().equals("Oracle");
		// Oracle needs the insert and the currval lookup in one transaction
		boolean txnRequired = isOracle && connection.getAutoCommit();
		PreparedStatement statement = null;
		
		try
		{	
			// When the caller already has auto-commit off, txnRequired is false and commit or
			// rollback is left to the caller's own transaction.
			if (txnRequired) connection.setAutoCommit(false);
			
			String name = alias.getName();
            // Example: environment 100, server 7, type "Analytic Repository" and name "my alias"
            // give URI_PREFIX/environment/100/server/7/jdbc/Analytic Repository#my alias.
            String filename = URI_PREFIX;
            filename += "/environment/" + alias.getEnvironmentId() + "/server/" + alias.getLogicalServerId() + "/jdbc/" + alias.getCCSType()+"#"+name;
            // A file name the caller gives (AliasManager keys aliases by it) is stored as given;
            // without one, the URI above is stored with every space removed.
            filename = alias.getFileName() != null ? alias.getFileName() : filename.replaceAll(" ", "");
			
			LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating prepared statement for environment insert");
			
			String SQL = "insert into CCS_ALIAS_CONFIGURATION (NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// Oracle is prepared without RETURN_GENERATED_KEYS because its key is read back from
			// the sequence in a separate query.
			statement = isOracle ? 
					connection.prepareStatement(SQL) : 
					connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
			
			// The parameter order must match the column list in SQL; the updater and all readers
			// use the same column order.
			statement.setString(1, alias.getName());
			statement.setString(2, filename);
			statement.setString(3, alias.getPoolName());
			statement.setString(4, alias.getCatalogName());
			statement.setString(5, alias.getVersion());
			statement.setString(6, alias.getDescription());
			statement.setString(7, alias.getTxnIsolationLevel());
			// Booleans are stored as 1 or 0; the readers turn only the value 1 back into true.
			statement.setInt(8, alias.isAutoCommit() ? 1 : 0);
			statement.setInt(9, alias.isReadOnly() ? 1 : 0);
			statement.setLong(10, alias.getEnvironmentId());
			statement.setLong(11, alias.getLogicalServerId());
			statement.setString(12, alias.getCCSType());
			statement.setString(13, alias.getCCSVersion());
				
			LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "executing JDBC functional alias insert statement");
				
			statement.execute();
	
			if (isOracle)
			{
				LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "retrieving sequence value");
			
				// The insert statement is closed before the variable is reused, so the finally
				// block only has to close the last statement assigned.
				statement.close();
				
				statement = connection.prepareStatement("SELECT CCSLSCNFGRTN_ID_SEQ.currval FROM DUAL");
				statement.executeQuery();
			
				ResultSet result = statement.getResultSet();
				// The result of next() is not checked, so the single value row is assumed present.
				result.next();
				
				// The key is read as an int here, while the readers load ALIAS_ID with getLong.
				alias.setID(result.getInt(1));
			
				result.close();
				statement.close();
			}
			else
			{
				LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "retrieving generated keys");
			
				ResultSet result = statement.getGeneratedKeys();
				result.next();
				
				alias.setID(result.getInt(1));
			
				result.close();
				statement.close();
			}
			
			if (txnRequired) connection.commit();
			
			return alias;
		}
		catch (Exception e)
		{
			// Rollback runs only when this method started the transaction; the original exception
			// is rethrown either way.
			if (txnRequired) connection.rollback();
			
			throw e;			
		}
		finally
		{
			if (statement != null) statement.close();
			// Auto-commit is restored to true, since txnRequired could only be set when it was on
			// at entry.
			if (txnRequired) connection.setAutoCommit(true);
		}				
	}	
	
	/**
	 * Rewrites every column of the row whose ALIAS_ID equals alias.getID(). The passed object is
	 * changed in place (its name may be shortened) and returned.
	 */
	public static AliasConfiguration updateAliasConfiguration(Connection connection, AliasConfiguration alias)
	throws Exception
	{
		// strip the " - <server name>" suffix added by getAliasConfigurationsForEnvironment
		String name = alias.getName();
		// Only the first " - " counts, and index 0 is excluded, so " - x" stays as is. "a - b - c"
		// becomes "a", and whitespace around it is trimmed.
		int index = name.indexOf(" - ");
		// "orders - srv1" gives "orders"; a name that only holds a dash ("ledger-ro") is kept.
		if (index > 0) { alias.setName(name.substring(0, index).trim()); }
		
		// The name is read again so the rebuilt file name uses the stripped form.
		name = alias.getName();
        String filename = URI_PREFIX;
        // As in the insert: the file name held by the object is kept; only without one is it
        // rebuilt from the stripped name, server, environment and type.
        filename += "/environment/" + alias.getEnvironmentId() + "/server/" + alias.getLogicalServerId() + "/jdbc/" + alias.getCCSType()+"#"+name;        
        filename = alias.getFileName() != null ? alias.getFileName() : filename.replaceAll(" ", "");
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating prepared statement");
		
		// No existence check is made; an ID with no row updates zero rows and the object is still
		// returned.
		PreparedStatement statement = connection.prepareStatement("update CCS_ALIAS_CONFIGURATION set NAME = ?, FILE_NAME = ?, POOL_NAME = ?, CATALOG_NAME = ?, VERSION = ?, DESCRIPTION = ?, ISOLATION_LEVEL = ?, AUTO_COMMIT = ?, READ_ONLY = ?, ENVIRONMENT_ID = ?, LOGICAL_SERVER_ID = ?, CCS_TYPE_CD = ?, CCS_VERSION = ? WHERE ALIAS_ID = ?");		
		
		statement.setString(1, alias.getName());
		statement.setString(2, filename);
		statement.setString(3, alias.getPoolName());
		statement.setString(4, alias.getCatalogName());
		statement.setString(5, alias.getVersion());
		statement.setString(6, alias.getDescription());
		statement.setString(7, alias.getTxnIsolationLevel());
		statement.setInt(8, alias.isAutoCommit() ? 1 : 0);
		statement.setInt(9, alias.isReadOnly() ? 1 : 0);
		statement.setLong(10, alias.getEnvironmentId());
		statement.setLong(11, alias.getLogicalServerId());
		statement.setString(12, alias.getCCSType());
		statement.setString(13, alias.getCCSVersion());
		// The key is the fourteenth parameter, after the thirteen SET values.
		statement.setLong(14, alias.getID());
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "executing prepared statement");
		
		// The update count is discarded, so zero or several affected rows look the same to the
		// caller.
		statement.executeUpdate();
		
		statement.close();
		
		return alias;
	}
			
	/**
	 * Removes the row with this ALIAS_ID; an ID with no row deletes nothing and raises no error.
	 */
	public static void deleteAliasConfiguration(Connection connection, long id)
	throws Exception
	{				
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating prepared statement");
		
		PreparedStatement statement = connection.prepareStatement("delete from CCS_ALIAS_CONFIGURATION where ALIAS_ID = ?");		
		
		statement.setLong(1, id);
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "executing prepared statement");
	
		statement.executeUpdate();
	
		statement.close();
	}
	
	/**
	 * Loads one alias by key, or returns null when no row matches. The try/finally closes the
	 * statement on both the null path and the found path.
	 */
	public static AliasConfiguration getAliasConfiguration(Connection connection, long id)
	throws Exception
	{				
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating prepared statement");
		
		PreparedStatement statement = connection.prepareStatement("select ALIAS_ID, NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION where ALIAS_ID = ?");		
		
		try
		{
			statement.setLong(1, id);
		
			LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "executing prepared statement");
	
			statement.executeQuery();
		
			LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		
			ResultSet result = statement.getResultSet();
			if (!result.next())
			{
				result.close();
		
				return null;
			}
		
			AliasConfiguration alias = new AliasConfiguration();
		
			// Column indexes are 1-based and follow the select list, so a change to the column
			// list must shift every index below it.
			alias.setID(result.getLong(1));
				alias.setName(result.getString(2));
				alias.setFileName(result.getString(3));
				alias.setPoolName(result.getString(4));
				alias.setCatalogName(result.getString(5));
				alias.setVersion(result.getString(6));
				alias.setDescription(result.getString(7));
				alias.setTxnIsolationLevel(result.getString(8));
				alias.setAutoCommit(result.getInt(9) == 1);
				alias.setReadOnly(result.getInt(10) == 1);
				alias.setEnvironmentId(result.getLong(11));			
				alias.setLogicalServerId(result.getLong(12));			
				alias.setCCSType(result.getString(13));			
				alias.setCCSVersion(result.getString(14));
			
				// CTRL_INSERT_DT is turned into epoch milliseconds. CTRL_UPDATE_DT is copied only
				// when set, so a never-updated row leaves the object's updated value at its
				// default.
				Timestamp timestamp = result.getTimestamp(15);
				alias.setCreated(timestamp.getTime());		
				timestamp = result.getTimestamp(16);
				if (timestamp != null) alias.setUpdated(timestamp.getTime());		
		
			result.close();
		
			return alias;
		}
		finally
		{
			statement.close();
		}
	}
	
	/**
	 * Looks up by NAME, which is stored without the " - server" suffix. Without an ORDER BY, when
	 * several rows share a name, the first one the database returns is used.
	 */
	public static AliasConfiguration getAliasConfiguration(Connection connection, String name)
	throws Exception
	{				
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating prepared statement");
		
		PreparedStatement statement = connection.prepareStatement("select ALIAS_ID, NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION where name = ?");		
		
		statement.setString(1, name);
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "executing prepared statement");
	
		statement.executeQuery();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		
		ResultSet result = statement.getResultSet();
		// With no match, both the result set and the statement are closed before null is returned.
		if (!result.next())
		{
			result.close();
			statement.close();
		
			return null;
		}
		
		AliasConfiguration alias = new AliasConfiguration();
		
		alias.setID(result.getLong(1));
			alias.setName(result.getString(2));
			alias.setFileName(result.getString(3));
			alias.setPoolName(result.getString(4));
			alias.setCatalogName(result.getString(5));
			alias.setVersion(result.getString(6));
			alias.setDescription(result.getString(7));
			alias.setTxnIsolationLevel(result.getString(8));
			alias.setAutoCommit(result.getInt(9) == 1);
			alias.setReadOnly(result.getInt(10) == 1);
			alias.setEnvironmentId(result.getLong(11));			
			alias.setLogicalServerId(result.getLong(12));			
			alias.setCCSType(result.getString(13));			
			alias.setCCSVersion(result.getString(14));			
			
			Timestamp timestamp = result.getTimestamp(15);
			alias.setCreated(timestamp.getTime());		
			timestamp = result.getTimestamp(16);
			if (timestamp != null) alias.setUpdated(timestamp.getTime());		
		
		result.close();
		statement.close();
		
		return alias;
	}		
	
	/**
	 * Matches the stored FILE_NAME exactly. Returns null on no match.
	 */
	public static AliasConfiguration getAliasConfigurationByFilename(Connection connection, String filename)
	throws Exception
	{				
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating prepared statement");
		PreparedStatement statement = connection.prepareStatement("select ALIAS_ID, NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION where FILE_NAME = ?");
		statement.setString(1, filename);
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "executing prepared statement");
		statement.executeQuery();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		ResultSet result = statement.getResultSet();
		// Both JDBC resources are released before null is returned, matching the found path below.
		if (!result.next()) 
		{
			result.close();
			statement.close();		
			return null;
		}
		
		AliasConfiguration alias = new AliasConfiguration();		
		alias.setID(result.getLong(1));
			alias.setName(result.getString(2));
			alias.setFileName(result.getString(3));
			alias.setPoolName(result.getString(4));
			alias.setCatalogName(result.getString(5));
			alias.setVersion(result.getString(6));
			alias.setDescription(result.getString(7));
			alias.setTxnIsolationLevel(result.getString(8));
			alias.setAutoCommit(result.getInt(9) == 1);
			alias.setReadOnly(result.getInt(10) == 1);
			alias.setEnvironmentId(result.getLong(11));			
			alias.setLogicalServerId(result.getLong(12));			
			alias.setCCSType(result.getString(13));
			alias.setCCSVersion(result.getString(14));
			
			Timestamp timestamp = result.getTimestamp(15);
			alias.setCreated(timestamp.getTime());		
			timestamp = result.getTimestamp(16);
			if (timestamp != null) alias.setUpdated(timestamp.getTime());		
		
		result.close();
		statement.close();		
		return alias;
	}	
	
	/**
	 * Loads every row with no filter. A plain Statement is enough because the query has no
	 * parameters, and an empty table gives an empty list rather than null.
	 */
	public static List<AliasConfiguration> getAliasConfigurations(Connection connection)
	throws Exception
	{		
		ArrayList<AliasConfiguration> aliases = new ArrayList<AliasConfiguration>();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating statement and executing query");
		
		Statement statement = connection.createStatement();
		statement.executeQuery("select ALIAS_ID, NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION");
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		
		ResultSet result = statement.getResultSet();
		while (result.next())
		{
			AliasConfiguration alias = new AliasConfiguration();
			
			alias.setID(result.getLong(1));
				alias.setName(result.getString(2));
				alias.setFileName(result.getString(3));
				alias.setPoolName(result.getString(4));
				alias.setCatalogName(result.getString(5));
				alias.setVersion(result.getString(6));
				alias.setDescription(result.getString(7));
				alias.setTxnIsolationLevel(result.getString(8));
				alias.setAutoCommit(result.getInt(9) == 1);
				alias.setReadOnly(result.getInt(10) == 1);				
				alias.setEnvironmentId(result.getLong(11));			
				alias.setLogicalServerId(result.getLong(12));
				alias.setCCSType(result.getString(13));			
				alias.setCCSVersion(result.getString(14));			
				
				Timestamp timestamp = result.getTimestamp(15);
				alias.setCreated(timestamp.getTime());		
				timestamp = result.getTimestamp(16);
				if (timestamp != null) alias.setUpdated(timestamp.getTime());	
			
			aliases.add(alias);
		}
		
		result.close();
		statement.close();
		
		return aliases;
	}
	
	/**
	 * Lists the aliases of one environment, joined to their logical server. The inner join drops
	 * any alias whose LOGICAL_SERVER_ID has no row in CCS_LOGICAL_SERVER.
	 */
	public static List<AliasConfiguration> getAliasConfigurationsForEnvironment(Connection connection, long environmentID)
	throws Exception
	{		
		ArrayList<AliasConfiguration> aliases = new ArrayList<AliasConfiguration>();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating statement and executing query");
		
		// The server name sits at position 3 in the select list, so each alias column after NAME
		// is read one index later than in the other readers.
		PreparedStatement statement = connection.prepareStatement("select A.ALIAS_ID, A.NAME, L.NAME, A.FILE_NAME, A.POOL_NAME, A.CATALOG_NAME, A.VERSION, A.DESCRIPTION, A.ISOLATION_LEVEL, A.AUTO_COMMIT, A.READ_ONLY, A.ENVIRONMENT_ID, A.LOGICAL_SERVER_ID, A.CCS_TYPE_CD, A.CCS_VERSION, A.CTRL_INSERT_DT, A.CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION A, CCS_LOGICAL_SERVER L where A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID and A.ENVIRONMENT_ID = ?");
		statement.setLong(1, environmentID);
		statement.executeQuery();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		
		ResultSet result = statement.getResultSet();
		while (result.next())
		{
			AliasConfiguration alias = new AliasConfiguration();
			
			alias.setID(result.getLong(1));
				// Example: alias "orders" on server "srv1" becomes "orders - srv1";
				// updateAliasConfiguration cuts this back to "orders" before writing.
				alias.setName(result.getString(2)+" - "+result.getString(3));
				alias.setFileName(result.getString(4));
				alias.setPoolName(result.getString(5));
				alias.setCatalogName(result.getString(6));				
				alias.setVersion(result.getString(7));
				alias.setDescription(result.getString(8));
				alias.setTxnIsolationLevel(result.getString(9));
				alias.setAutoCommit(result.getInt(10) == 1);
				alias.setReadOnly(result.getInt(11) == 1);				
				alias.setEnvironmentId(result.getLong(12));			
				alias.setLogicalServerId(result.getLong(13));
				alias.setCCSType(result.getString(14));			
				alias.setCCSVersion(result.getString(15));			
				
				// Because of the extra column, the two control dates are read from 16 and 17 here
				// instead of 15 and 16.
				Timestamp timestamp = result.getTimestamp(16);
				alias.setCreated(timestamp.getTime());		
				timestamp = result.getTimestamp(17);
				if (timestamp != null) alias.setUpdated(timestamp.getTime());	
			
			aliases.add(alias);
		}
		
		result.close();
		statement.close();
		
		return aliases;
	}
	
	/**
	 * Lists the aliases bound to one logical server with their plain stored names, with no join
	 * and no suffix.
	 */
	public static List<AliasConfiguration> getAliasConfigurationsForLogicalServer(Connection connection, long serverID)
	throws Exception
	{		
		ArrayList<AliasConfiguration> aliases = new ArrayList<AliasConfiguration>();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating statement and executing query");
		
		PreparedStatement statement = connection.prepareStatement("select ALIAS_ID, NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION where LOGICAL_SERVER_ID = ?");
		statement.setLong(1, serverID);
		statement.executeQuery();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		
		ResultSet result = statement.getResultSet();
		while (result.next())
		{
			AliasConfiguration alias = new AliasConfiguration();
			
			alias.setID(result.getLong(1));
				alias.setName(result.getString(2));
				alias.setFileName(result.getString(3));
				alias.setPoolName(result.getString(4));
				alias.setCatalogName(result.getString(5));
				alias.setVersion(result.getString(6));
				alias.setDescription(result.getString(7));
				alias.setTxnIsolationLevel(result.getString(8));
				alias.setAutoCommit(result.getInt(9) == 1);
				alias.setReadOnly(result.getInt(10) == 1);				
				alias.setEnvironmentId(result.getLong(11));			
				alias.setLogicalServerId(result.getLong(12));
				alias.setCCSType(result.getString(13));			
				alias.setCCSVersion(result.getString(14));			
				
				Timestamp timestamp = result.getTimestamp(15);
				alias.setCreated(timestamp.getTime());		
				timestamp = result.getTimestamp(16);
				if (timestamp != null) alias.setUpdated(timestamp.getTime());	
			
			aliases.add(alias);
		}
		
		result.close();
		statement.close();
		
		return aliases;
	}
	
	/**
	 * Lists the aliases whose POOL_NAME equals the given name exactly; no match gives an empty
	 * list.
	 */
	public static List<AliasConfiguration> getAliasConfigurationsForPool(Connection connection, String name)
	throws Exception
	{		
		ArrayList<AliasConfiguration> aliases = new ArrayList<AliasConfiguration>();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "creating statement and executing query");
		
		PreparedStatement statement = connection.prepareStatement("select ALIAS_ID, NAME, FILE_NAME, POOL_NAME, CATALOG_NAME, VERSION, DESCRIPTION, ISOLATION_LEVEL, AUTO_COMMIT, READ_ONLY, ENVIRONMENT_ID, LOGICAL_SERVER_ID, CCS_TYPE_CD, CCS_VERSION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ALIAS_CONFIGURATION where POOL_NAME = ?");
		statement.setString(1, name);
		statement.executeQuery();
		
		LoggingUtil.log(AliasConfiguration.class, Level.DEBUG, "processing query results");
		
		ResultSet result = statement.getResultSet();
		while (result.next())
		{
			AliasConfiguration alias = new AliasConfiguration();
			
			alias.setID(result.getLong(1));
				alias.setName(result.getString(2));
				alias.setFileName(result.getString(3));
				alias.setPoolName(result.getString(4));
				alias.setCatalogName(result.getString(5));
				alias.setVersion(result.getString(6));
				alias.setDescription(result.getString(7));
				alias.setTxnIsolationLevel(result.getString(8));
				alias.setAutoCommit(result.getInt(9) == 1);
				alias.setReadOnly(result.getInt(10) == 1);				
				alias.setEnvironmentId(result.getLong(11));			
				alias.setLogicalServerId(result.getLong(12));
				alias.setCCSType(result.getString(13));			
				alias.setCCSVersion(result.getString(14));			

				Timestamp timestamp = result.getTimestamp(15);
				alias.setCreated(timestamp.getTime());		
				timestamp = result.getTimestamp(16);
				if (timestamp != null) alias.setUpdated(timestamp.getTime());	
			
			aliases.add(alias);
		}
		
		result.close();
		statement.close();
		
		return aliases;
	}
	
	/**
	 * Runs one pass over every operation against a local database: insert, update, read back by
	 * key, name and file name, both listings, then delete.
	 */
	public static void main(String[] args)
	throws Exception
	{
		// Loading the driver class registers it with DriverManager before the connection is
		// requested.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		
		Properties properties = new Properties();
		properties.put("user", "portal");
		properties.put("password", "<password>");
		properties.put("database", "portal");
		
		Connection con = DriverManager.getConnection("jdbc:sqlserver://localhost:1206", properties);

		AliasConfiguration configuration = new AliasConfiguration();
		
		configuration.setName("my alias");
		// A file name is set, so the insert stores it as given instead of building one from
		// URI_PREFIX.
		configuration.setFileName("my file name");
		configuration.setPoolName("my pool");
		configuration.setCatalogName("some catalog");
		configuration.setVersion("1000");
		configuration.setDescription("some description");
		configuration.setTxnIsolationLevel("READ_COMMITTED");
		configuration.setAutoCommit(true);
		configuration.setReadOnly(false);
		configuration.setEnvironmentId(100L);
		configuration.setLogicalServerId(100L);
		configuration.setCCSType("Analytic Repository");
		configuration.setCCSVersion("1.0.0.0");
		
		// After this call the object carries the key the database assigned.
		configuration = addAliasConfiguration(con, configuration);
		
		// The update writes this new file name as given, because the object holds one.
		configuration.setFileName("my file name (2)");
		
		configuration = updateAliasConfiguration(con, configuration);
		
		configuration = getAliasConfiguration(con, configuration.getID());
		
		// "my alias" contains no " - ", so the update left it unchanged and this lookup by name
		// finds the same row.
		configuration = getAliasConfiguration(con, configuration.getName());
		
		configuration = getAliasConfigurationByFilename(con, configuration.getFileName());
		
		List<AliasConfiguration> configurations = getAliasConfigurations(con);
		
		// Environment 100 is the one set above, so the inserted row appears here with its server
		// name appended, provided server 100 exists in CCS_LOGICAL_SERVER.
		configurations = getAliasConfigurationsForEnvironment(con, 100L);
		
		System.out.println(configurations.size());
		
		// Deletes the row created above, using the key carried through the reads.
		deleteAliasConfiguration(con, configuration.getID());
	}
}
