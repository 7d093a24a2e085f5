package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.EnvironmentStatus;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.ccs.engine.conf.ModelRepositoryProperties;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * JDBC-based implementation of the IModelRepository interface.
 *
 */
public class ModelRepositoryJdbcImpl implements IModelRepository {

	/**The JNDI context parameter for the factory to use when creating initial context objects.*/
	private static final String INITIAL_FACTORY = "java.naming.factory.initial";
	
	/**The JNDI lookup parameters that are used in initial context creation.*/
	private static final String JNDI_PARAMETERS = "jndi.lookup.params";
	
	/**The JNDI name of the data source to be retrieved.*/
	private static final String JNDI_DATASOURCE = "jndi.datasource";
		
	/**The data source used for connecting to the database.*/
	protected DataSource source;
	
	/**Accessor for all engine configuration properties*/
	private static ModelRepositoryProperties properties = ModelRepositoryProperties.instance();

	/**Accessor for all resource bundles*/
	private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.model.ModelResources");
		
	/**
	 * Creates a new instance of the JDBC-based model repository. During
	 * initialization the implementation attempts to retrieve (via JNDI) the
	 * JDBC connection pool that will be used in future requests.
	 */
	public ModelRepositoryJdbcImpl() {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
				"initializing repository instance");
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			String namingFactory = properties.getProperty(INITIAL_FACTORY);
			// A missing or empty factory property leaves the key out of the Hashtable.
			// InitialContext then falls back to its usual sources, such as jndi.properties or
			// system properties.
			if (namingFactory != null && namingFactory.length() > 0) {
				env.put(INITIAL_FACTORY, namingFactory);
			}
			String params = properties.getProperty(JNDI_PARAMETERS);
			if (params != null && params.length() > 0) {
				LoggingUtil.log(this.getClass(), Level.DEBUG,
						"setting up jndi lookup parameters");
				// The parameter string has the form "key=value,key=value". Entries are trimmed,
				// and only the first '=' splits each one. For example, "a=b, c=d=e" puts a→b and
				// c→"d=e".
				String[] entries = params.split(",");
				for (String entry : entries) {
					entry = entry.trim();
					// If an entry has no '=', delim is -1 and substring(0, -1) throws. The
					// constructor then fails through the catch below.
					int delim = entry.indexOf('=');
					String key = entry.substring(0, delim);
					String value = entry.substring(delim + 1);
					LoggingUtil.log(this.getClass(), Level.DEBUG,
							"adding parameter key " + key);
					env.put(key, value);
				}
			}
			String ds = properties.getProperty(JNDI_DATASOURCE);
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"performing jndi lookup for datasource: " + ds);
			// An empty Hashtable is allowed. The context is then configured only by the
			// environment's defaults.
			Context context = new InitialContext(env);
			// If the lookup fails or the object is not a DataSource, construction fails with a
			// RuntimeExceptionAdapter. No instance without a source is ever created.
			source = (DataSource) context.lookup(ds);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0001");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			// The cause is wrapped in RuntimeExceptionAdapter, so callers get an unchecked
			// exception and no half-built repository.
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * Add an environment and all of it's configurations to the repository.
	 * 
	 * @param environment - the new environment
	 * @return the environment as it was saved in the repository
	 * @throws RepositoryException - if the environment cannot be saved
	 */
	public Environment addEnvironment(Environment environment) {
		return addEnvironment(environment, false);
	}

	/**
	 * Add an environment and all of it's configurations to the repository.
	 * 
	 * @param environment - the new environment
	 * @param rename - if an environment exists with the same name rename this environment
	 * @return the environment as it was saved in the repository
	 * @throws RepositoryException - if the environment cannot be saved
	 */
	public Environment addEnvironment(Environment environment, boolean rename) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			// With autocommit off, the environment row, its configurations, its logical servers
			// and all assignment rows are committed together or rolled back together.
			connection.setAutoCommit(false);
			
			// The environment returned here replaces the argument. Later steps need its generated
			// ID to write the assignment rows.
			environment = EnvironmentJdbc.addEnvironment(connection, environment, rename);
			
			// This runs with the same rename flag as the environment insert. With rename set, a
			// clash on a configuration or logical server name is handled by the Jdbc helper
			// instead of failing the whole add.
			processEnvironmentDetails(connection, environment, rename);
			
			connection.commit();
		}
		catch (Exception e) {
			// The rollback discards every insert made since autocommit was switched off. The empty
			// catch also absorbs the NullPointerException thrown when getConnection itself failed
			// and connection is still null.
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					// These are vendor error codes for a unique-key violation: DB2 -803, Oracle 1
					// and SQL Server 2601. They are turned into the "name already exists" message.
					// Any other SQL error code, and any non-SQL exception, gets the generic
					// add-failed message.
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0095");
						// environment.getName() is read from whichever instance the variable holds
						// at the time of failure. That is the argument if the insert itself
						// failed, and the saved copy otherwise.
						message = MessageFormat.format(format, environment.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0002");
						message = MessageFormat.format(format, environment.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}
			
			format = resource.getString("REPOSITORY-E0002");
			message = MessageFormat.format(format, environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				// Autocommit is switched back on before the connection returns to the pool, so the
				// next borrower gets the default mode. The empty catch covers a null connection
				// and a connection that is already broken.
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
		
		return environment;
	}

	/**
	 * Update an environment and all of it's configurations in the repository.
	 * 
	 * @param environment - the existing environment
	 * @return the environment as it was saved in the repository
	 * @throws RepositoryException - if the environment cannot be saved
	 */
	public Environment updateEnvironment(Environment environment) {
		return updateEnvironment(environment, false);
	}

	/**
	 * Update an environment and all of it's configurations in the repository.
	 * 
	 * @param environment - the existing environment
	 * @param rename - rename duplicated configurations
	 * @return the environment as it was saved in the repository
	 * @throws RepositoryException - if the environment cannot be saved
	 */
	public Environment updateEnvironment(Environment environment, boolean rename) {

		// ID 0 marks an environment that was never saved, so it has no row to update. This check
		// runs before any connection is taken.
		if (environment.getID() == 0) {
			String format = resource.getString("REPOSITORY-E0003");
			String message = MessageFormat.format(format, environment.getName());
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}

		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
		
			// The environment row is only rewritten when it is dirty. Configurations and logical
			// servers are processed either way, because their own dirty flags decide what is
			// written.
			if (environment.isDirty()) {
				EnvironmentJdbc.updateEnvironment(connection, environment);					
			}
			
			processEnvironmentDetails(connection, environment, rename);

			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0095");
						message = MessageFormat.format(format, environment.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0004");
						message = MessageFormat.format(format, environment.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}
			
			format = resource.getString("REPOSITORY-E0004");
			message = MessageFormat.format(format, environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
		
		return environment;
	}

	/**
	 * Order matters. Configurations are saved first, then removed ones are handled, then logical
	 * servers, then removed servers. Outbound endpoints are resolved last, because resolution
	 * needs the IDs of inbound endpoints that may only have been inserted in the server step.
	 */
	private void processEnvironmentDetails(Connection connection, Environment environment, boolean rename) throws Exception {

		//Deal with configuration associations
		Configuration[] configurations = environment.getConfigurations();
		for (int i = 0; i < configurations.length; i++) {
			// Only configurations the environment owns (isReference false) are inserted or
			// updated. A reference configuration with ID 0 is skipped here and never assigned by
			// this loop.
			if (configurations[i].getID() == 0 && !configurations[i].isReference()) {
				configurations[i] = ConfigurationJdbc.addConfiguration(connection, configurations[i], rename);
				// A new configuration is assigned straight after its insert. The assignment row
				// needs the ID that addConfiguration returns.
				assign(connection, configurations[i], environment);
			}
			else if (configurations[i].isDirty() && !configurations[i].isReference()) {
				configurations[i] = ConfigurationJdbc.updateConfiguration(connection, configurations[i]);
			}
		}
		
		//Handle deleted configurations
		configurations = environment.getDeletedConfigurations();
		for (int i = 0; i < configurations.length; i++) {
			// For a removed configuration, a reference only loses its assignment row and stays in
			// the repository. An owned configuration is deleted outright.
			if (configurations[i].isReference()) {
				unassign(connection, configurations[i], environment);
			}
			else {
				ConfigurationJdbc.deleteConfiguration(connection, configurations[i].getID());
			}
		}

		//Create/update logical servers in this environment
		LogicalServer[] servers = environment.getLogicalServers();
		for (int i = 0; i < servers.length; i++) {
			// A referenced logical server is not created here. It must already exist under the
			// same name, and only its assignment to this environment is written. Its details are
			// not processed.
			if (servers[i].getID() == 0 && servers[i].isReference()) {
				long id = getLogicalServerIDByName(connection, servers[i].getName());
				
				// -1 is the not-found value of getLogicalServerIDByName. This exception rolls back
				// everything written so far in the transaction.
				if (id == -1) {
					String format = resource.getString("REPOSITORY-E0006");
					String message = MessageFormat.format(format, servers[i].getName());
					LoggingUtil.log(this.getClass(), Level.ERROR, message);
					throw new RepositoryException(message);
				}
				
				servers[i].setID(id);
				assign(connection, servers[i], environment);
			}
			else {
				// An owned server with ID 0 is inserted and then assigned. A dirty one is updated.
				// In both cases, and for an owned server that is unchanged, its endpoints, aliases
				// and configurations are processed next.
				if (servers[i].getID() == 0) {
					servers[i] = LogicalServerJdbc.addLogicalServer(connection, servers[i], rename);
					assign(connection, servers[i], environment);
				}
				else if (servers[i].isDirty()) {
					servers[i] = LogicalServerJdbc.updateLogicalServer(connection, servers[i]);
				}
				processLogicalServerDetails(connection, environment, servers[i], rename);
			}
		}

		//Handle deleted logical servers
		LogicalServer[] deleted = environment.getDeletedLogicalServers();
		for (int i = 0; i < deleted.length; i++) {
			// A removed server owned by the environment is deleted. A removed reference only loses
			// its assignment to this environment.
			if (!deleted[i].isReference()) {
				LogicalServerJdbc.deleteLogicalServer(connection, deleted[i].getID());
			}
			else {
				unassign(connection, deleted[i], environment);
			}
		}
		
		//Resolve outbound endpoint references
		for (int i = 0; i < servers.length; i++) {
			LogicalServerEndpoint[] endpoints = servers[i].getEndpoints();
			for (int j = 0; j < endpoints.length; j++) {
				//direction 2 marks an outbound endpoint
				if (endpoints[j].getDirection() == LogicalServerEndpoint.OUTBOUND &&
					endpoints[j].getEndpointReferenceID() == 0) {
					
					resolveEndpointReference(connection, servers, endpoints[j]);
				}
			}
		}
		
	}
	
	/**
	 * The first inbound endpoint (direction 1) of the same type across all servers wins, and the
	 * array order decides which one that is. The endpoint's own server is not excluded. If nothing
	 * matches, the endpoint is left unresolved and nothing is written.
	 */
	private void resolveEndpointReference(Connection connection, LogicalServer[] servers, LogicalServerEndpoint endpoint) throws Exception {

		//Resolve the outbound endpoint reference by finding an inbound
		//endpoint (direction 1) of the same type in this environment.
		for (int i = 0; i < servers.length; i++) {
			LogicalServerEndpoint[] targets = servers[i].getEndpoints();
			for (int j = 0; j < targets.length; j++) {
				if (targets[j].getDirection() == LogicalServerEndpoint.INBOUND &&
					targets[j].getType().equals(endpoint.getType())) {
					
					//Update the endpoint with the target inbound endpoint, update
					//it in the repository and return.  No sense continuing.
					endpoint.setEndpointReferenceID(targets[j].getID());
					// The reference is written right away on the caller's connection, so it is
					// part of the same transaction.
					LogicalServerJdbc.updateLogicalServerEndpoint(connection, endpoint);
					return;
				}
			}
		}
	}

	/**
	 * Delete the specified environment from the repository.
	 * 
	 * @param id - the environment identifier
	 * @throws RepositoryException - if the environment cannot be removed
	 */
	public void deleteEnvironment(long id) {
		// ID 0 is rejected before a connection is taken, and this error is logged as well.
		if (id == 0) {
			String message = resource.getString("REPOSITORY-E0007");
			LoggingUtil.log(this.getClass(), Level.ERROR, message);
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			EnvironmentJdbc.deleteEnvironment(connection, id);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0008");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
	}

	/**
	 * Retrieve the named environment.
	 * 
	 * @param name - the environment name
	 * @return the environment or null if the environment does not exist
	 * @throws RepositoryException - if the environment cannot be retrieved
	 */
	public Environment getEnvironment(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return EnvironmentJdbc.getEnvironment(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0009");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Retrieve the specified environment.
	 * 
	 * @param id - the environment identifier
	 * @return the environment or null if the environment does not exist
	 * @throws RepositoryException - if the environment cannot be retrieved
	 */
	public Environment getEnvironment(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return EnvironmentJdbc.getEnvironment(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0010");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Given the name of a configuration environment, retrieve the environment
	 * and with it all of the environment details including configurations and
	 * logical servers referenced by this environment.
	 * 
	 * @param name - the name of the environment to retrieve
	 * @return the environment instance or null if there is no such environment
	 * @throws RepositoryException 
	 */
	public Environment getEnvironmentDetail(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"retrieving configuration environment and details");
			Environment environment = EnvironmentJdbc.getEnvironment(
					connection, name);
			// A missing environment returns null. No detail queries are run and no exception is
			// thrown.
			if (environment == null) {
				return null;
			}
			getEnvironmentDetails(connection, environment);
			return environment;
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0011");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Given the identifier of a configuration environment, retrieve the
	 * environment and with it all of the environment details including
	 * configurations and logical servers referenced by this environment.
	 * 
	 * @param id - the identifier of the environment to retrieve
	 * @return the environment instance or null if there is no such environment
	 * @throws RepositoryException
	 */
	public Environment getEnvironmentDetail(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"retrieving configuration environment and details");
			Environment environment = EnvironmentJdbc.getEnvironment(
					connection, id);
			// A missing environment returns null before any detail query runs.
			if (environment == null) {
				return null;
			}
			getEnvironmentDetails(connection, environment);
			return environment;
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0012");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Given a specific environment that has only the environment information
	 * filled in (i.e. no configurations or logical servers) retrieve the
	 * configurations and logical servers and add them to the environment.
	 * 
	 * @param connection - the database connection object
	 * @param environment - the environment instance
	 * @throws Exception will be caught by methods higher up in the call stack to throw an appropriate exception
	 */
	protected static void getEnvironmentDetails(Connection connection, Environment environment) throws Exception {
		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"creating statement executing details query");

		// This joins the environment's assignment rows to the configuration rows. REFERENCE_FL
		// comes from the assignment, so one configuration can be a reference in one environment
		// and owned in another.
		PreparedStatement statement = connection
				.prepareStatement("select A.CONFIGURATION_ID, C.NAME, C.DESCRIPTION, C.TYPE_CD, C.VERSION, C.HIDDEN_FL, C.DATA_EDITOR, C.DATA_URI, C.DATA, C.CTRL_INSERT_DT, C.CTRL_UPDATE_DT, A.REFERENCE_FL from CCS_ENV_CNF_ASSIGNMENT A, CCS_CONFIGURATION C where A.ENVIRONMENT_ID = ? and A.CONFIGURATION_ID = C.CONFIGURATION_ID");
		statement.setLong(1, environment.getID());
		statement.executeQuery();

		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"processing query results");
		ResultSet result = statement.getResultSet();
		while (result.next()) {
			Configuration configuration = new Configuration();
			configuration.setID(result.getLong(1));
			configuration.setName(result.getString(2));
			configuration.setDescription(result.getString(3));
			configuration.setType(result.getString(4));
			configuration.setVersion(result.getString(5));
			// Flag columns are stored as integers. Only the value 1 counts as true; 0 and any
			// other value count as false.
			configuration.setHidden(result.getInt(6) == 1);
			configuration.setEditor(result.getString(7));
			configuration.setURI(result.getString(8));
			configuration.setData(result.getBytes(9));
			Timestamp timestamp = result.getTimestamp(10);
			// The insert timestamp is expected to be present. A NULL in CTRL_INSERT_DT makes
			// getTime throw NullPointerException. The update timestamp may be NULL and is then
			// left unset.
			configuration.setCreated(timestamp.getTime());
			timestamp = result.getTimestamp(11);
			if (timestamp != null) {
				configuration.setUpdated(timestamp.getTime());
			}
			configuration.setReference(result.getInt(12) == 1);
			environment.addConfiguration(configuration);
		}
		// The result set and statement are closed before the next query reuses the variables. An
		// exception before this point leaves them open until the connection is closed.
		result.close();
		statement.close();

		//Get passwords associated with configurations
		List<ConfigurationPassword> passwords = null;
		Configuration[] configurations = environment.getConfigurations();
		for (Configuration c : configurations) {
			// Passwords are fetched with one query per configuration. An environment with N
			// configurations costs N extra round trips.
			passwords = ConfigurationJdbc.getConfigurationPasswords(connection, c.getID());
			for (ConfigurationPassword password : passwords) {
				c.addConfigurationPassword(password);
			}
		}
		
		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"creating environment detail query");

		// ENVIRONMENT_ID is not qualified, so this query only works while that column name exists
		// in just one of the two joined tables.
		statement = connection
				.prepareStatement("select A.LOGICAL_SERVER_ID, L.NAME, L.DESCRIPTION, L.TYPE_CD, L.TEMPLATE_CD, L.VERSION, L.CTRL_INSERT_DT, L.CTRL_UPDATE_DT, A.REFERENCE_FL from CCS_ENV_LS_ASSIGNMENT A, CCS_LOGICAL_SERVER L where ENVIRONMENT_ID = ? and A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID");
		statement.setLong(1, environment.getID());
		statement.executeQuery();
		result = statement.getResultSet();
		while (result.next()) {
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
			if (timestamp != null) {
				server.setUpdated(timestamp.getTime());
			}
			server.setReference(result.getInt(9) == 1);
			environment.addLogicalServer(server);
		}
		result.close();
		statement.close();

		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"adding logical server details to environment");
		// Details are loaded for every server, references included, using the same connection.
		for (LogicalServer server : environment.getLogicalServers()) {
			getLogicalServerDetails(connection, server);
		}
	}

	/**
	 * Retrieve a list of all environments in the repository. The environment
	 * instances retrieved from this method include only top level environment
	 * data. To retrieve the details of an environment use
	 * getEnvironmentDetail().
	 * 
	 * @return a List of Environment instances
	 * @throws RepositoryException
	 */
	public List<Environment> getEnvironments() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"retrieving all configuration environments");
			return EnvironmentJdbc.getEnvironments(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0013");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	public List<EnvironmentStatus> getEnvironmentStatus() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"retrieving the status of all environments");
			return EnvironmentStatusJdbc.getEnvironmentStatus(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0014");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Adds the specified state entry to an environment.
	 * 
	 * @param state - the EnvironmentState for the environment
	 * @return the added state entry
	 */
	public EnvironmentState addEnvironmentState(EnvironmentState state) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return EnvironmentJdbc.addEnvironmentState(connection, state);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0015");
			String message = MessageFormat.format(format, state.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Updates the state entry for an environment.
	 * 
	 * @param state - the EnvironmentState for the environment
	 * @return the updated state entry
	 */
	public EnvironmentState updateEnvironmentState(EnvironmentState state) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return EnvironmentJdbc.updateEnvironmentState(connection, state);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0016");
			String message = MessageFormat.format(format, state.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Deletes the state entry for an environment.
	 * 
	 * @param id - the state identifier
	 */
	public void deleteEnvironmentState(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			EnvironmentJdbc.deleteEnvironmentState(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0017");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Retrieve a complete list of state entries for an environment.
	 * 
	 * @param id - the environment identifier
	 * @return the list of state entries
	 */
	public List<EnvironmentState> getEnvironmentStates(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return EnvironmentJdbc.getEnvironmentStates(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0018");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Add a logical server definition and all of its properties to the
	 * repository.
	 * 
	 * @param server - the logical server to add
	 * @return the logical server as it was saved in the repository
	 * @throws RepositoryException - if the logical server cannot be saved
	 */
	public LogicalServer addLogicalServer(LogicalServer server) {
		return addLogicalServer(server, false);
	}

	/**
	 * Add a logical server definition and all of its properties to the
	 * repository.
	 * 
	 * @param server - the logical server to add
	 * @param rename - rename the server if it already exists
	 * @return the logical server as it was saved in the repository
	 * @throws RepositoryException - if the logical server cannot be saved
	 */
	public LogicalServer addLogicalServer(LogicalServer server, boolean rename) {

		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
		
			connection.setAutoCommit(false);
			
			//Create the logical server 
			server = LogicalServerJdbc.addLogicalServer(connection, server, rename);

			processLogicalServerDetails(connection, null, server, rename);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0096");
						message = MessageFormat.format(format, server.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0019");
						message = MessageFormat.format(format, server.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}

			format = resource.getString("REPOSITORY-E0019");
			message = MessageFormat.format(format, server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
		return server;
	}

	/**
	 * Add a logical server definition and all of its properties to the
	 * repository.
	 * 
	 * @param server - the logical server to add
	 * @param environment - the environment that should be associated with the logical server
	 * @return the logical server as it was saved in the repository
	 * @throws RepositoryException - if the logical server cannot be saved
	 */
	public LogicalServer addLogicalServer(LogicalServer server, Environment environment) {

		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			connection.setAutoCommit(false);
			
			//Create the logical server
			server = LogicalServerJdbc.addLogicalServer(connection, server, false);

			//Make sure that it is assigned to the environment as well
			assign(connection, server, environment);
			// The server is assigned before its details are processed, within the environment.
			processLogicalServerDetails(connection, environment, server, false);

			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			String format = resource.getString("REPOSITORY-E0020");
			String message = MessageFormat.format(format, server.getName(), environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}

		return server;
	}

	/**
	 * Update a specific existing logical server in the repository together
	 * with its endpoints, alias configurations and configurations.
	 * 
	 * @param server - the existing logical server
	 * @return the logical server as it was saved in the repository
	 * @throws RepositoryException - if the logical server cannot be updated
	 */
	public LogicalServer updateLogicalServer(LogicalServer server) {
		return updateLogicalServer(server, false);
	}

	/**
	 * Update a specific existing logical server in the repository together
	 * with its endpoints, alias configurations and configurations.
	 * 
	 * @param server - the existing logical server
	 * @param rename - rename new configurations if a configuration with the specified name already exists.
	 * @return the logical server as it was saved in the repository
	 * @throws RepositoryException - if the logical server cannot be updated
	 */
	public LogicalServer updateLogicalServer(LogicalServer server, boolean rename) {

		// ID 0 marks a server that was never saved; update requires an existing row.
		if (server.getID() == 0) {
			throw new RuntimeExceptionAdapter(new RepositoryException("Logical server is not fully initialized"));
		}

		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
		
			connection.setAutoCommit(false);
			
			// The server row is only rewritten when it is dirty. Endpoints, aliases and
			// configurations are processed either way.
			if (server.isDirty()) {
				server = LogicalServerJdbc.updateLogicalServer(connection, server);
			}

			processLogicalServerDetails(connection, null, server, rename);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0096");
						message = MessageFormat.format(format, server.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0021");
						message = MessageFormat.format(format, server.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}

			format = resource.getString("REPOSITORY-E0021");
			message = MessageFormat.format(format, server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
		
		return server;
	}

	/**
	 * environment may be null; the addLogicalServer and updateLogicalServer callers pass null. A
	 * new alias then keeps the environment ID it carries. A new reference configuration still
	 * needs an environment to be resolved in.
	 */
	private void processLogicalServerDetails(Connection connection, Environment environment, LogicalServer server, boolean rename) throws Exception {

		//Updated endpoints (add new ones and update existing ones)
		LogicalServerEndpoint[] endpoints = server.getEndpoints();
		for (int i = 0; i < endpoints.length; i++) {
			if (endpoints[i].getID() == 0) {
				// An endpoint that already names a logical server keeps it. Only unset ones (0)
				// are tied to this server.
				if (endpoints[i].getLogicalServerID() == 0) {
					// Endpoints that already name a server keep it.
					endpoints[i].setLogicalServerID(server.getID());
				}
				// The saved endpoint replaces the array entry, so later steps, such as outbound
				// resolution, see its generated ID.
				endpoints[i] = LogicalServerJdbc.addLogicalServerEndpoint(connection, endpoints[i]);
			}
			else if (endpoints[i].isDirty()) {
				LogicalServerJdbc.updateLogicalServerEndpoint(connection, endpoints[i]);
			}
		}

		//Remove deleted endpoints
		endpoints = server.getDeletedEndpoints();
		for (int i = 0; i < endpoints.length; i++) {
			LogicalServerJdbc.deleteLogicalServerEndpoint(connection, endpoints[i].getID());
		}
		
		//Create/update any alias configurations associated with the logical server and environment
		AliasConfiguration[] aliases = server.getAliasConfigurations();
		for (int i = 0; i < aliases.length; i++) {
			if (aliases[i].getID() == 0) {
				// New aliases are tied to the environment, if any, and the server before the
				// insert. Existing dirty ones are updated without re-tying.
				if (environment != null) aliases[i].setEnvironmentId(environment.getID());
				aliases[i].setLogicalServerId(server.getID());
				aliases[i] = AliasConfigurationJdbc.addAliasConfiguration(connection, aliases[i]);
			}
			else if (aliases[i].isDirty()) {
				AliasConfigurationJdbc.updateAliasConfiguration(connection, aliases[i]);
			}
		}
		
		//Create/update configurations, resolving referenced ones within the environment
		Configuration[] configurations = server.getConfigurations();
		for (int i = 0; i < configurations.length; i++) {
			// A reference configuration is resolved to the environment's configuration of the same
			// type, and that existing row is assigned to the server. Nothing new is inserted. If
			// several configurations share the type, the first row returned is used.
			if (configurations[i].getID() == 0 && configurations[i].isReference()) {
				long id = getConfigurationIDByType(connection, environment.getID(), configurations[i].getType());
				
				if (id == -1) {
					String format = resource.getString("REPOSITORY-E0005");
					String message = MessageFormat.format(format, configurations[i].getName());
					// A plain Exception is thrown here. The public caller wraps it into a
					// RepositoryException and rolls back.
					throw new Exception(message);
				}
				
				configurations[i].setID(id);
				assign(connection, configurations[i], server);
			}
			else if (configurations[i].getID() == 0 && !configurations[i].isReference()) {
				configurations[i] = ConfigurationJdbc.addConfiguration(connection, configurations[i], rename);
				assign(connection, configurations[i], server);
			}
			else if (configurations[i].isDirty() && !configurations[i].isReference()) {
				configurations[i] = ConfigurationJdbc.updateConfiguration(connection, configurations[i]);
			}
		}
			
		//Handle deleted configurations
		configurations = server.getDeletedConfigurations();
		for (int i = 0; i < configurations.length; i++) {
			// A removed owned configuration is deleted. A removed reference only loses its
			// assignment row to this server.
			if (!configurations[i].isReference()) {
				ConfigurationJdbc.deleteConfiguration(connection, configurations[i].getID());
			}
			else {
				unassign(connection, configurations[i], server);
			}
		}

	}

	/**
	 * Given an environment identifier and configuration type, retrieve the
	 * identifier of the configuration within the environment having the
	 * specified type.
	 * 
	 * @param connection - the datasource connection for communicating with the database
	 * @param environmentID - the environment identifier
	 * @param type - the configuration type
	 * @return the specific configuration identifier that has the requested type in the environment, or -1 if not found
	 * @throws Exception if an error occurs the exception will be caught by a parent method and a correct exception type will be thrown 
	 */
	private long getConfigurationIDByType(Connection connection, long environmentID, String type) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
				"creating statement executing assignments query");

		PreparedStatement statement = connection
				.prepareStatement("select C.CONFIGURATION_ID from CCS_ENV_CNF_ASSIGNMENT A, CCS_CONFIGURATION C where A.ENVIRONMENT_ID = ? and C.TYPE_CD = ? and A.CONFIGURATION_ID = C.CONFIGURATION_ID");
		statement.setLong(1, environmentID);
		statement.setString(2, type);
		statement.executeQuery();

		LoggingUtil.log(this.getClass(), Level.DEBUG,
				"processing query results");
		// -1 is returned when no row matches. Callers test for exactly -1.
		long id = -1;
		ResultSet result = statement.getResultSet();
		// Only the first row is read, so which configuration wins among several of the same type
		// depends on the database's row order.
		if (result.next()) {
			id = result.getLong(1);
		}
		result.close();
		statement.close();
		
		return id;
	}

	/**
	 * Given a logical server name, retrieve the identifier of the logical
	 * server having that name.
	 * 
	 * @param connection - the datasource connection for communicating with the database
	 * @param name - the logical server name
	 * @return the logical server identifier or -1 if not found
	 * @throws Exception
	 */
	private long getLogicalServerIDByName(Connection connection, String name) throws Exception {

		LoggingUtil.log(this.getClass(), Level.DEBUG,
				"creating statement executing assignments query");

		PreparedStatement statement = connection
				.prepareStatement("select LOGICAL_SERVER_ID from CCS_LOGICAL_SERVER where name = ?");
		statement.setString(1, name);
		statement.executeQuery();

		LoggingUtil.log(this.getClass(), Level.DEBUG,
				"processing query results");
		long id = -1;
		ResultSet result = statement.getResultSet();
		if (result.next()) {
			id = result.getLong(1);
		}
		result.close();
		statement.close();
		
		return id;
	}
	
	/**
	 * Delete the specified logical server from the repository.
	 * 
	 * @param id - the logical server identifier
	 * @throws RepositoryException - if the logical server cannot be
	 *             removed
	 */
	public void deleteLogicalServer(long id) {

		// ID 0 is rejected before a connection is taken, because it cannot name a saved row.
		if (id == 0) {
			String message = resource.getString("REPOSITORY-E0022");
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			LogicalServerJdbc.deleteLogicalServer(connection, id);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String message = MessageFormat.format(resource.getString("REPOSITORY-E0023"), id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
	}

	/**
	 * Retrieve the named logical server.
	 * 
	 * @param name - the name of the logical server
	 * @return the LogicalServer object
	 * @throws RepositoryException - if the logical server cannot be
	 *             retrieved
	 */
	public LogicalServer getLogicalServer(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return LogicalServerJdbc.getLogicalServer(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0024");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Retrieve the specified logical server.
	 * 
	 * @param id - the logical server identifier
	 * @return the LogicalServer object
	 * @throws RepositoryException - if the logical server cannot be
	 *             retrieved
	 */
	public LogicalServer getLogicalServer(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LogicalServer server = LogicalServerJdbc.getLogicalServer(
					connection, id);
			// Details are only loaded when the server exists, and null is returned unchanged.
			if (server != null) {
				getLogicalServerDetails(connection, server);
			}
			return server;
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0025");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get a logical server instance and all of the details associated with that
	 * logical server.
	 * 
	 * @param name - the name of the logical server
	 * @return the logical server instance or null if there is no such logical server
	 * @throws RepositoryException 
	 */
	public LogicalServer getLogicalServerDetail(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LogicalServer server = LogicalServerJdbc.getLogicalServer(
					connection, name);
			// A missing server returns null without loading details.
			if (server == null) {
				return null;
			}
			getLogicalServerDetails(connection, server);
			return server;
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0026");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get a logical server instance and all of the details associated with that
	 * logical server.
	 * 
	 * @param id - the logical server identifier
	 * @return the logical server instance or null if there is no such logical server
	 * @throws RepositoryException 
	 */
	public LogicalServer getLogicalServerDetail(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LogicalServer server = LogicalServerJdbc.getLogicalServer(
					connection, id);
			if (server == null) {
				return null;
			}
			getLogicalServerDetails(connection, server);
			return server;
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0027");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Process a generic server definition to add the endpoints, aliases and
	 * configurations belonging to it.
	 * 
	 * @param connection - the database connection object
	 * @param server - the partially filled server definition object
	 * @throws Exception will be caught by methods higher up in the call stack to throw an appropriate exception
	 */
	protected static void getLogicalServerDetails(Connection connection,
			LogicalServer server) throws Exception {
		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"retrieving endpoint declarations for logical server");
		List<LogicalServerEndpoint> endpoints = null;

		endpoints = LogicalServerJdbc.getLogicalServerEndpoints(connection,
				server.getID());
		for (LogicalServerEndpoint endpoint : endpoints) {
			server.addEndpoint(endpoint);
		}

		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"retrieving JDBC functional aliases for server");

		List<AliasConfiguration> aliases = AliasConfigurationJdbc
				.getAliasConfigurationsForLogicalServer(connection, server
						.getID());
		for (AliasConfiguration alias : aliases) {
			server.addAliasConfiguration(alias);
		}

		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"creating statement for logical server configuration query");
		// This uses the same column layout as the environment configuration query, but reads the
		// logical-server assignment table. REFERENCE_FL is per server assignment.
		PreparedStatement statement = connection
				.prepareStatement("select A.CONFIGURATION_ID, C.NAME, C.DESCRIPTION, C.TYPE_CD, C.VERSION, C.HIDDEN_FL, C.DATA_EDITOR, C.DATA_URI, C.DATA, C.CTRL_INSERT_DT, C.CTRL_UPDATE_DT, A.REFERENCE_FL from CCS_LS_CNF_ASSIGNMENT A, CCS_CONFIGURATION C where A.LOGICAL_SERVER_ID = ? and A.CONFIGURATION_ID = C.CONFIGURATION_ID");
		statement.setLong(1, server.getID());
		statement.executeQuery();

		LoggingUtil.log(ModelRepositoryJdbcImpl.class, Level.DEBUG,
				"processing query results");
		ResultSet result = statement.getResultSet();
		while (result.next()) {
			Configuration configuration = new Configuration();
			configuration.setID(result.getLong(1));
			configuration.setName(result.getString(2));
			configuration.setDescription(result.getString(3));
			configuration.setType(result.getString(4));
			configuration.setVersion(result.getString(5));
			configuration.setHidden(result.getInt(6) == 1);
			configuration.setEditor(result.getString(7));
			configuration.setURI(result.getString(8));
			configuration.setData(result.getBytes(9));
			Timestamp timestamp = result.getTimestamp(10);
			// CTRL_INSERT_DT must be non-null; the update timestamp may be NULL.
			configuration.setCreated(timestamp.getTime());
			timestamp = result.getTimestamp(11);
			if (timestamp != null) {
				configuration.setUpdated(timestamp.getTime());
			}
			configuration.setReference(result.getInt(12) == 1);
			server.addConfiguration(configuration);
		}
		result.close();
		statement.close();

		//Get passwords associated with configurations
		List<ConfigurationPassword> passwords = null;
		Configuration[] configurations = server.getConfigurations();
		for (Configuration c : configurations) {
			passwords = ConfigurationJdbc.getConfigurationPasswords(connection, c.getID());
			for (ConfigurationPassword password : passwords) {
				c.addConfigurationPassword(password);
			}
		}
	}

	/**
	 * Build a list of all logical servers defined in the system.
	 * @return a List of LogicalServer objects 
	 * @throws RepositoryException - if the logical servers cannot be
	 *             determined
	 */
	public List<LogicalServer> getLogicalServers() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return LogicalServerJdbc.getLogicalServers(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0028");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Assign a logical server to a specific environment.
	 * 
	 * @param server - the logical server
	 * @param environment - the environment to which the logical server will be assigned
	 * @throws RepositoryException
	 */
	public void assign(LogicalServer server, Environment environment) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");

			// The public assign, unassign and single-call helpers run in autocommit mode. Each
			// statement commits on its own.
			connection = source.getConnection();

			assign(connection, server, environment);

		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0029");
			String message = MessageFormat.format(format, server.getName(), environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * This method forms the actual assignment between a logical server and an
	 * environment.
	 * @param connection the datasource connection of the database
	 * @param server the instance of the logical server that should be assigned
	 * @param environment the environment that the logical server should be assigned to
	 * @throws Exception
	 */
	private void assign(Connection connection, LogicalServer server, Environment environment) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"creating prepared statement for assignment");

		// REFERENCE_FL is stored as 1 or 0 from isReference. A duplicate pair of environment and
		// server fails here on a unique key, if the table has one.
		PreparedStatement statement = 
			connection.prepareStatement("insert into CCS_ENV_LS_ASSIGNMENT (ENVIRONMENT_ID, LOGICAL_SERVER_ID, REFERENCE_FL) values (?, ?, ?)");
	
		statement.setLong(1, environment.getID());
		statement.setLong(2, server.getID());
		// The flag is stored as an integer (1 or 0), matching the reads that treat only 1 as true.
		statement.setInt(3, server.isReference() ? 1 : 0);
		
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"executing prepared statement for assignment");
		
		statement.execute();
		
		statement.close();
	}
	
	/**
	 * Removes an existing assignment between a logical server and an
	 * environment.
	 * 
	 * @param server - the logical server
	 * @param environment - the environment to which the logical server is assigned
	 * @throws RepositoryException
	 */
	public void unassign(LogicalServer server, Environment environment) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			unassign(connection, server, environment);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0030");
			String message = MessageFormat.format(format, server.getName(), environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Removes an existing assignment between a logical server and an
	 * environment.
	 * 
	 * @param connection - the datasource connection to the database
	 * @param server - the logical server
	 * @param environment - the environment to which the logical server is assigned
	 * @throws Exception 
	 */
	private void unassign(Connection connection, LogicalServer server, Environment environment) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"creating prepared statement for unassignment");

		PreparedStatement statement = 
			connection.prepareStatement("delete from CCS_ENV_LS_ASSIGNMENT WHERE ENVIRONMENT_ID = ? and LOGICAL_SERVER_ID = ?");
	
		statement.setLong(1, environment.getID());
		statement.setLong(2, server.getID());

		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"executing prepared statement for unassignment");

		statement.execute();

		statement.close();
	}
	
	/**
	 * Add a logical server endpoint declaration with the specified
	 * characteristics.
	 * 
	 * @param endpoint -LogicalServerEndpoint object to add endpoint
	 * @return the logical server endpoint
	 * @throws RepositoryException
	 */
	public LogicalServerEndpoint addLogicalServerEndpoint(LogicalServerEndpoint endpoint) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return LogicalServerJdbc.addLogicalServerEndpoint(connection, endpoint);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0031");
			String message = MessageFormat.format(format, endpoint.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Update a logical server endpoint declaration with the specified
	 * characteristics.
	 * 
	 * @param endpoint - the LogicalServerEndpoint object to update
	 * @throws RepositoryException
	 */
	public void updateLogicalServerEndpoint(LogicalServerEndpoint endpoint) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LogicalServerJdbc.updateLogicalServerEndpoint(connection, endpoint);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0032");
			String message = MessageFormat.format(format, endpoint.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Update multiple logical server endpoint declarations with a single
	 * database transaction.
	 * 
	 * @param endpoints - a List of LogicalServerEndpoint objects to update
	 * @throws RepositoryException
	 */
	public void updateLogicalServerEndpoints(List<LogicalServerEndpoint> endpoints) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			connection.setAutoCommit(false);
			
			for (LogicalServerEndpoint endpoint : endpoints) {
				LogicalServerJdbc.updateLogicalServerEndpoint(connection, endpoint);
			}

			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			String format = resource.getString("REPOSITORY-E0033");
			// The message reports how many endpoints were submitted, not which one failed. The
			// whole batch is rolled back.
			String message = MessageFormat.format(format, endpoints.size());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Delete the specified endpoint declaration from the logical server.
	 * 
	 * @param id - the endpoint identifier
	 * @throws RepositoryException
	 */
	public void deleteLogicalServerEndpoint(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LogicalServerJdbc.deleteLogicalServerEndpoint(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0034");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Retrieves a specific logical server endpoint
	 * 
	 * @param id - the endpoint identifier
	 * @return the LogicalServerEndpoint object
	 * @throws RepositoryException
	 */
	public LogicalServerEndpoint getLogicalServerEndpoint(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"retrieving logical server endpoint");
			return LogicalServerJdbc.getLogicalServerEndpoint(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0035");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Retrieves the list of endpoints defined for a specified logical server.
	 * 
	 * @param id - the identifier of the logical server whose endpoints will be retrieved.
	 * @return a List of LogicalServerEndpoint objects
	 * @throws RepositoryException
	 */
	public List<LogicalServerEndpoint> getLogicalServerEndpoints(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"getting connection from pool");
			connection = source.getConnection();
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"retrieving endpoints for logical server");
			return LogicalServerJdbc.getLogicalServerEndpoints(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0036");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Add a complete configuration specification to the repository. The
	 * configuration will not be assigned to anything but can be later.
	 * @param configuration - the configuration instance to add
	 * @return the configuration instance with a new ID and creation date
	 * @throws RepositoryException
	 */
	public Configuration addConfiguration(Configuration configuration) {
		return addConfiguration(configuration, false);
	}

	/**
	 * Add a complete configuration specification to the repository. The
	 * configuration will not be assigned to anything but can be later.
	 * @param configuration - the configuration instance to add
	 * @param rename - if the name is already in use rename this instance
	 * @return the configuration instance with a new ID and creation date
	 * @throws RepositoryException
	 */
	public Configuration addConfiguration(Configuration configuration, boolean rename) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			// This runs in autocommit mode, so the configuration row is committed by the helper's
			// own statements.
			return ConfigurationJdbc.addConfiguration(connection, configuration, rename);
		}
		catch (Exception e) {
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0097");
						message = MessageFormat.format(format, configuration.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0037");
						message = MessageFormat.format(format, configuration.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}
			
			format = resource.getString("REPOSITORY-E0037");
			message = MessageFormat.format(format, configuration.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Add a complete configuration specification to the repository and assign
	 * to the specified environment.
	 */
	public Configuration addConfiguration(Configuration configuration, Environment environment) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			configuration = ConfigurationJdbc.addConfiguration(connection, configuration, false);
			
			// The configuration is inserted and then assigned in one transaction, so a failed
			// assign removes the insert too.
			assign(connection, configuration, environment);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0098");
						message = MessageFormat.format(format, configuration.getName(), environment.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0038");
						message = MessageFormat.format(format, configuration.getName(), environment.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}
			
			format = resource.getString("REPOSITORY-E0038");
			message = MessageFormat.format(format, configuration.getName(), environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
		
		return configuration;
	}

	/**
	 * Add a complete configuration specification to the repository and assign
	 * to the specified logical server.
	 */
	public Configuration addConfiguration(Configuration configuration, LogicalServer server) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			connection.setAutoCommit(false);
			
			configuration = ConfigurationJdbc.addConfiguration(connection, configuration, false);
			
			assign(connection, configuration, server);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0099");
						message = MessageFormat.format(format, configuration.getName(), server.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0039");
						message = MessageFormat.format(format, configuration.getName(), server.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}
			
			format = resource.getString("REPOSITORY-E0039");
			message = MessageFormat.format(format, configuration.getName(), server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}

		return configuration;
	}

	/**
	 * Update an existing configuration instance.
	 * @param configuration - the configuration instance to update
	 * @throws RepositoryException
	 */
	public Configuration updateConfiguration(Configuration configuration) {
		
		// ID 0 means the configuration was never saved. The check runs before any connection is
		// taken.
		if (configuration.getID() == 0) {
			String format = resource.getString("REPOSITORY-E0040");
			String message = MessageFormat.format(format, configuration.getName());
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
		
			connection.setAutoCommit(false);
			
			configuration = ConfigurationJdbc.updateConfiguration(connection, configuration);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = null;
			String message = null;
			if (e instanceof java.sql.SQLException) {
				int error = ((java.sql.SQLException)e).getErrorCode();
				switch (error) {
					case -803: //db2: duplicate key
					case 1: //oracle: 1 unique constraint violation
					case 2601: //sqlserver: 2601(Violation of UNIQUE KEY constraint)
						format = resource.getString("REPOSITORY-E0097");
						message = MessageFormat.format(format, configuration.getName());
						break;
					
					default:
						format = resource.getString("REPOSITORY-E0041");
						message = MessageFormat.format(format, configuration.getName());
						break;
				}
				LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
				throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
			}
			
			format = resource.getString("REPOSITORY-E0041");
			message = MessageFormat.format(format, configuration.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
		
		return configuration;
	}

	/**
	 * Update multiple configuration instances in the repository within a
	 * single transaction.
	 * @param configurations - a List of configuration instances to update
	 * @throws RepositoryException
	 */
	public List<Configuration> updateConfigurations(List<Configuration> configurations) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			// If the update throws, configurations still refers to the caller's list, and the
			// message counts that list.
			configurations = ConfigurationJdbc.updateConfigurations(connection, configurations);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0042");
			// The count in the message is the size of the caller's list.
			String message = MessageFormat.format(format, configurations.size());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}

		return configurations;
	}

	/**
	 * Delete the specified configuration from the repository.
	 * @param id - the configuration identifier to delete
	 * @throws RepositoryException
	 */
	public void deleteConfiguration(long id) {
	
		// ID 0 is rejected before a connection is taken.
		if (id == 0) {
			String message = resource.getString("REPOSITORY-E0043");
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			ConfigurationJdbc.deleteConfiguration(connection, id);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0044");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
	}

	/**
	 * Get the named configuration instance.
	 * @param name - the configuration name
	 * @return the requested configuration instance
	 * @throws RepositoryException
	 */
	public Configuration getConfiguration(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return ConfigurationJdbc.getConfiguration(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0045");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get the specific configuration instance.
	 * @param id - the configuration identifier
	 * @return the requested configuration instance
	 * @throws RepositoryException
	 */
	public Configuration getConfiguration(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return ConfigurationJdbc.getConfiguration(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0046");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get the named configuration instance with all of its details.
	 * @param name - the configuration name
	 * @return the requested configuration instance
	 * @throws RepositoryException
	 */
	public Configuration getConfigurationDetail(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return ConfigurationJdbc.getConfigurationDetail(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0047");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get the specific configuration instance with all of its details.
	 * @param id - the configuration identifier
	 * @return the requested configuration instance
	 * @throws RepositoryException
	 */
	public Configuration getConfigurationDetail(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return ConfigurationJdbc.getConfigurationDetail(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0048");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Retrieve the configuration that has been assigned this as an associated
	 * URI.
	 * @param uri - the associated URI */
	public Configuration getConfigurationByURI(String uri) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return ConfigurationJdbc.getConfigurationByURI(connection, uri);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0049");
			String message = MessageFormat.format(format, uri);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Build a list of all configurations defined in the system.
	 * @return a List of all configurations in the repository
	 */
	public List<Configuration> getConfigurations() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return ConfigurationJdbc.getConfigurations(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0050");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Assign a configuration to a specific environment.
	 * @param configuration - the configuration instance
	 * @param environment - the environment to which the configuration will be assigned
	 * @throws RepositoryException
	 */
	public void assign(Configuration configuration, Environment environment) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");

			connection = source.getConnection();

			assign(connection, configuration, environment);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0051");
			String message = MessageFormat.format(format, configuration .getName(), environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Assign a configuration to a specific environment.
	 * @param connection - the database connection to use for assignment
	 * @param configuration - the configuration instance
	 * @param environment - the environment to which the configuration will be assigned
	 * @throws Exception
	 */
	private void assign(Connection connection, Configuration configuration, Environment environment) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"creating prepared statement for assignment");

		PreparedStatement statement = 
			connection.prepareStatement("insert into CCS_ENV_CNF_ASSIGNMENT (ENVIRONMENT_ID, CONFIGURATION_ID, REFERENCE_FL) values (?, ?, ?)");
	
		statement.setLong(1, environment.getID());
		statement.setLong(2, configuration.getID());
		// Same flag encoding: 1 for a reference, 0 for an owned configuration.
		statement.setInt(3, configuration.isReference() ? 1 : 0);
		
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"executing prepared statement for assignment");
		
		statement.execute();
		
		statement.close();
	}

	/**
	 * Assign a configuration to a specific logical server.
	 * @param configuration - the configuration
	 * @param server - the server to which the configuration will be assigned
	 * @throws RepositoryException
	 */
	public void assign(Configuration configuration, LogicalServer server) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"getting connection from pool");
			connection = source.getConnection();

			assign(connection, configuration, server);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0052");
			String message = MessageFormat.format(format, configuration.getName(), server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Assign a configuration to a specific logical server.
	 * @param connection - the database connection to use for assignment
	 * @param configuration - the configuration instance
	 * @param server - the server to which the configuration will be assigned
	 * @throws Exception
	 */
	private void assign(Connection connection, Configuration configuration, LogicalServer server) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"creating prepared statement for assignment");

		PreparedStatement statement = 
			connection.prepareStatement("insert into CCS_LS_CNF_ASSIGNMENT (LOGICAL_SERVER_ID, CONFIGURATION_ID, REFERENCE_FL) values (?, ?, ?)");
	
		statement.setLong(1, server.getID());
		statement.setLong(2, configuration.getID());
		// Same flag encoding for the logical-server configuration assignment.
		statement.setInt(3, configuration.isReference() ? 1 : 0);
		
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"executing prepared statement for assignment");
		
		statement.execute();
		
		statement.close();
	}
	
	/**
	 * Remove an existing configuration assignment from an environment.
	 * @param configuration - the configuration instance
	 * @param environment - the environment to which the configuration is assigned
	 */
	public void unassign(Configuration configuration, Environment environment) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"getting connection from pool");
			connection = source.getConnection();

			unassign(connection, configuration, environment);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0053");
			String message = MessageFormat.format(format, configuration.getName(), environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Remove an existing configuration assignment from an environment.
	 * @param connection - the database connection to use for assignment
	 * @param configuration - the configuration instance
	 * @param environment - the environment to which the configuration is assigned
	 */
	private void unassign(Connection connection, Configuration configuration, Environment environment) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"creating prepared statement for unassignment");

		PreparedStatement statement = 
			connection.prepareStatement("delete from CCS_ENV_CNF_ASSIGNMENT where ENVIRONMENT_ID = ? and CONFIGURATION_ID = ?");
	
		statement.setLong(1, environment.getID());
		statement.setLong(2, configuration.getID());
		
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"executing prepared statement for assignment");
		
		statement.execute();
		
		statement.close();
	}

	/**
	 * Remove an existing configuration assignment from a logical server.
	 * @param configuration - the configuration instance
	 * @param server - the logical server to which configuration is assigned
	 */
	public void unassign(Configuration configuration, LogicalServer server) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"getting connection from pool");
			connection = source.getConnection();
			
			unassign(connection, configuration, server);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0054");
			String message = MessageFormat.format(format, configuration.getName(), server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Remove an existing configuration assignment from a logical server.
	 * @param connection - the database connection to use for assignment
	 * @param configuration - the configuration instance
	 * @param server - the logical server to which configuration is assigned
	 */
	private void unassign(Connection connection, Configuration configuration, LogicalServer server) throws Exception {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"creating prepared statement for unassignment");

		PreparedStatement statement = 
			connection.prepareStatement("delete from CCS_LS_CNF_ASSIGNMENT where LOGICAL_SERVER_ID = ? and CONFIGURATION_ID = ?");
	
		statement.setLong(1, server.getID());
		statement.setLong(2, configuration.getID());
		
		LoggingUtil.log(this.getClass(), Level.DEBUG,
		"executing prepared statement for assignment");
		
		statement.execute();
		
		statement.close();
	}

	/**
	 * Convert an instance configuration being used in an environment into a
	 * reference configuration. The conversion fails if a reference
	 * configuration cannot be located that can be substituted for the instance.
	 * @param environmentID - the environment where the change will occur
	 * @param logicalServerID - the component within the environment where the change will occur
	 * @param configurationID - the identifier of the configuration instance that should be "referenciated"
	 * @return the instance as a reference configuration
	 * @throws RepositoryException
	 */
	public Configuration convertInstanceToReference(long environmentID, long logicalServerID, long configurationID) {

		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			connection.setAutoCommit(false);
			
			// Only configurations assigned to the environment are candidates. The instance being
			// replaced is loaded separately by ID.
			ArrayList<Configuration> configurations = new ArrayList<Configuration>();
			
			LoggingUtil.log(this.getClass(), Level.DEBUG,
			"creating statement executing configuration query");
			
			PreparedStatement statement = 
				connection.prepareStatement("select A.CONFIGURATION_ID, C.NAME, C.DESCRIPTION, C.TYPE_CD, C.VERSION, C.DATA_EDITOR, C.DATA_URI, A.REFERENCE_FL from CCS_ENV_CNF_ASSIGNMENT A, CCS_CONFIGURATION C where A.ENVIRONMENT_ID = ? and A.CONFIGURATION_ID = C.CONFIGURATION_ID");
			// Candidates come only from this environment's configuration assignments, references
			// and owned ones alike.
			statement.setLong(1, environmentID);
			statement.executeQuery();
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"processing query results");
			ResultSet result = statement.getResultSet();
			while(result.next())
			{
				Configuration configuration = new Configuration();
				configuration.setID(result.getLong(1));
				configuration.setName(result.getString(2));
				configuration.setDescription(result.getString(3));
				configuration.setType(result.getString(4));
				configuration.setVersion(result.getString(5));
				configuration.setEditor(result.getString(6));
				configuration.setURI(result.getString(7));
				configuration.setReference(result.getInt(8) == 1);
				configurations.add(configuration);
			}
			result.close();
			statement.close();
			
			Configuration reference = null;
			Configuration instance = ConfigurationJdbc.getConfiguration(connection, configurationID);
			
			for(Configuration configuration : configurations)
			{
				// The candidate must match the instance on both type and version. The first match
				// in query order is used. A null type or version on a candidate throws
				// NullPointerException and rolls back.
				if(!configuration.getType().equals(instance.getType()) || !configuration.getVersion().equals(instance.getVersion()))
					continue;
				LogicalServer server = LogicalServerJdbc.getLogicalServer(connection, logicalServerID);
				// The instance is deleted before the reference is assigned. Both happen inside the
				// transaction, so a failed assign also restores the instance.
				ConfigurationJdbc.deleteConfiguration(connection, configurationID);
				reference = configuration;
				// The flag is set before assign, because assign writes isReference into
				// REFERENCE_FL.
				reference.setReference(true);
				assign(connection, reference, server);
				break;
			}
			
			// With no matching reference nothing has been deleted. The thrown exception still goes
			// through the rollback and surfaces as E0056.
			if(reference == null)
			{
				String format = resource.getString("REPOSITORY-E0055");
				String message = MessageFormat.format(format, instance.getType(), instance.getVersion());
				throw new Exception(message);
			}

			connection.commit();
			return reference;
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String message = resource.getString("REPOSITORY-E0056");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Convert a reference configuration into an instance configuration within a
	 * specific environment. This method makes a copy of the configuration such
	 * that the original reference remains in the database.
	 * @param environmentID - the environment where the change will occur
	 * @param logicalServerID - the component within the environment where the change will occur
	 * @param configurationID - identifier of the reference configuration to instantiate
	 * @return the reference configuration as an instance configuration
	 * @throws RepositoryException
	 */
	public Configuration convertReferenceToInstance(long environmentID, long logicalServerID, long configurationID) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);

			// Get a complete copy of the reference configuration
			Configuration configuration = ConfigurationJdbc.getConfigurationDetail(connection, configurationID);
			
			// Remove the existing reference
			LogicalServer server = LogicalServerJdbc.getLogicalServer(connection, logicalServerID);
			// The reference's assignment to the server is removed first. The reference
			// configuration itself stays in the repository.
			unassign(connection, configuration, server);

			// Create a new configuration instance from the reference
			Configuration copy = (Configuration)configuration.cloneForCopy();
			copy.setReference(false);
			// rename is true so the copy can be saved even though the reference with the same name
			// still exists.
			copy = ConfigurationJdbc.addConfiguration(connection, copy, true);
			
			// Associate the new instance configuration to the correct logical server within the environment
			assign(connection, copy, server);
			connection.commit();
			return copy;
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String message = resource.getString("REPOSITORY-E0057");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Add a new physical server, associating this physical server with a
	 * specific environment.
	 * @param server - the new server instance
	 * @return the server instance as it was saved in the repository
	 * @throws RepositoryException
	 */
	public PhysicalServer addPhysicalServer(PhysicalServer server) {
		Connection connection = null;
		// ID 0 means no environment is set. This check runs before a connection is taken, because
		// a physical server must belong to an environment.
		if (server.getEnvironmentID() == 0) {
			String format = resource.getString("REPOSITORY-E0058");
			String message = MessageFormat.format(format, server.getName());
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return PhysicalServerJdbc.addPhysicalServer(connection, server);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0059");
			String message = MessageFormat.format(format, server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Update an existing physical server instance.
	 * @param server - the server instance to update
	 * @throws RepositoryException
	 */
	public PhysicalServer updatePhysicalServer(PhysicalServer server) {
		if (server.getID() == 0) {
			String format = resource.getString("REPOSITORY-E0060");
			String message = MessageFormat.format(format, server.getName());
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return PhysicalServerJdbc.updatePhysicalServer(connection, server);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0061");
			String message = MessageFormat.format(format, server.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Delete the specified physical server.
	 * @param id - the server identifier
	 * @throws RepositoryException
	 */
	public void deletePhysicalServer(long id) {
		if (id == 0) {
			String message = resource.getString("REPOSITORY-E0062");
			throw new RuntimeExceptionAdapter(new RepositoryException(message));
		}
		
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			PhysicalServerJdbc.deletePhysicalServer(connection, id);
		}
		catch (Exception e) {
			// This method runs in autocommit mode, so the rollback has nothing pending to undo.
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0063");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get the named physical server.
	 * @param name - the server name
	 * @return the requested server instance
	 * @throws RepositoryException
	 */
	public PhysicalServer getPhysicalServer(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return PhysicalServerJdbc.getPhysicalServer(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0064");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get the specified physical server.
	 * @param id - the server identifier
	 * @return the requested server instance
	 * @throws RepositoryException
	 */
	public PhysicalServer getPhysicalServer(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return PhysicalServerJdbc.getPhysicalServer(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0065");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get a complete list of physical servers that have been registered in the
	 * repository.
	 * @return a List of PhysicalServer objects
	 * @throws RepositoryException
	 */
	public List<PhysicalServer> getPhysicalServers() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return PhysicalServerJdbc.getPhysicalServers(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0066");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Get a complete list of physical servers that are part of an environment.
	 * @param id - the environment identifier
	 * @return a List of PhysicalServer objects
	 * @throws RepositoryException
	 */
	public List<PhysicalServer> getPhysicalServers(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			return PhysicalServerJdbc.getPhysicalServers(connection, id); 
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0067");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Create an assignment of a logical server to a physical server.
	 * @param logicalServerID - the logical server identifier
	 * @param physicalServerID - the physical server identifier
	 * @param endpoints A list of Endpoint objects to create for the logical
	 *            server instance based on the combination of logical server and
	 *            physical server identifiers.
	 * @throws RepositoryException
	 */
	public void assignPhysicalServer(long logicalServerID, long physicalServerID, List<LogicalServerEndpoint> endpoints) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			DatabaseMetaData md = connection.getMetaData();
			// The product name must match "Oracle" exactly, including case. Any other name takes
			// the generated-keys path.
			boolean isOracle = md.getDatabaseProductName().equals("Oracle");

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating prepared statement to retrieve environment from assignment");
			PreparedStatement statement = connection.prepareStatement("select ENVIRONMENT_ID from CCS_ENV_LS_ASSIGNMENT where LOGICAL_SERVER_ID = ?");
			statement.setLong(1, logicalServerID);

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for environment query");
			statement.execute();
			
			ResultSet result = statement.getResultSet();
			// The next() result is not checked. A logical server with no environment assignment
			// makes getLong throw SQLException, which surfaces as E0068. With several assignments,
			// the first row returned is used.
			result.next();
			long environmentID = result.getLong(1);

			result.close();
			statement.close();
			
			//Get complete environment
			LoggingUtil.log(this.getClass(), Level.DEBUG,
			"retrieving configuration environment and details");
			Environment environment = EnvironmentJdbc.getEnvironment(connection, environmentID);
			// The whole environment is loaded so that the new endpoints and outbound resolution
			// see every server in it.
			getEnvironmentDetails(connection, environment);
			
			//Find the correct logical server from within the environment
			LogicalServer server = null;
			LogicalServer[] servers = environment.getLogicalServers();
			// server stays null if the ID is not among the environment's servers. The endpoint
			// loop below then throws NullPointerException for any non-empty endpoint list.
			for (LogicalServer current : servers) {
				if (current.getID() == logicalServerID) {
					server = current;
					break;
				}
			}

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating prepared statement for assignment");

			//On Oracle the new key is read from the sequence instead of the generated keys
			String SQL = "insert into CCS_SERVER_ASSIGNMENT (LOGICAL_SERVER_ID, PHYSICAL_SERVER_ID) values (?, ?)";
			// The two kinds of database get different statements. On Oracle the key is read back
			// through the sequence further down. On every other database it comes from
			// getGeneratedKeys, which only works if RETURN_GENERATED_KEYS is requested here.
			statement = isOracle ?  connection.prepareStatement(SQL) : connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
			statement.setLong(1, logicalServerID);
			statement.setLong(2, physicalServerID);

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for assignment creation");
			statement.execute();
			
			long assignmentID = 0;
			if(isOracle) {
				LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving sequence value");
				statement.close();
				// On Oracle the new ASSIGNMENT_ID comes from the sequence's currval rather than
				// from generated keys. currval returns the value this session last drew from that
				// sequence, so this query must run on the same connection right after the insert,
				// with no other insert into this table in between.
				statement = connection.prepareStatement("SELECT CCSSRVRSSGNMNT_ID_SEQ.currval FROM DUAL");
				statement.executeQuery();
				result = statement.getResultSet();
				result.next();
				// getInt narrows the key to an int before it is widened back into the long
				// assignmentID. Keys above Integer.MAX_VALUE (2147483647) would not come back as
				// stored.
				assignmentID = result.getInt(1);
	
				result.close();
				statement.close();
			}
			else {
				LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving generated keys");
				result = statement.getGeneratedKeys();
				result.next();
				assignmentID = result.getInt(1);
				
				result.close();
				statement.close();
			}
			
			//Create all logical server endpoints
			for (LogicalServerEndpoint endpoint : endpoints) {
				// Each template endpoint is cloned and its ID reset to 0 so that a new row is
				// inserted. The new row is tied to this assignment, and the caller's list is left
				// unchanged.
				LogicalServerEndpoint clone = (LogicalServerEndpoint)endpoint.clone();
				clone.setID(0);
				clone.setLogicalServerID(server.getID());
				clone.setAssignmentID(assignmentID);
				clone = LogicalServerJdbc.addLogicalServerEndpoint(connection, clone);
				server.addEndpoint(clone);
			}

			//Resolve all outbound endpoints found within the environment given the current logical
			// server to physical server assignment and the inbound endpoints that are now present
			for (LogicalServer source : servers) {
				LogicalServerEndpoint[] targets = source.getEndpoints();
				for (LogicalServerEndpoint target : targets) {
					// Every outbound endpoint is re-pointed, not only unresolved ones.
					// resolveOutboundEndpoint only changes objects in memory.
					if (target.getDirection() == LogicalServerEndpoint.OUTBOUND) {
						resolveOutboundEndpoint(servers, target);
					}
				}
			}
			
			// This pass writes the in-memory environment back on the same connection. Endpoints
			// resolved just above are only persisted if this pass writes them.
			processEnvironmentDetails(connection, environment, false);
			
			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0068");
			String message = MessageFormat.format(format, logicalServerID);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");

			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
	}

	/**
	 * Assign multiple physical servers to a logical server within the context
	 * of a managed environment. Existing assignments to physical servers that
	 * are not listed are removed and missing assignments are added.
	 * @param logicalServerID - the logical server identifier
	 * @param physicalServerIDs - the physical server identifiers
	 * @param endpoints A list of Endpoint objects to create for the logical
	 *            server instance based on the combination of logical server and
	 *            physical server identifiers
	 * @throws RepositoryException
	 */
	public void assignPhysicalServers(long logicalServerID, List<Long> physicalServerIDs, List<LogicalServerEndpoint> endpoints) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG, "getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);

			DatabaseMetaData md = connection.getMetaData();
			boolean isOracle = md.getDatabaseProductName().equals("Oracle");

			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"creating prepared statement to retrieve environment from assignment");
			PreparedStatement statement = connection.prepareStatement("select ENVIRONMENT_ID from CCS_ENV_LS_ASSIGNMENT where LOGICAL_SERVER_ID = ?");
			statement.setLong(1, logicalServerID);

			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"executing prepared statement for environment query");
			statement.execute();

			ResultSet result = statement.getResultSet();
			result.next();
			long environmentID = result.getLong(1);

			result.close();
			statement.close();

			// Get complete environment
			LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving configuration environment and details");
			Environment environment = EnvironmentJdbc.getEnvironment(connection, environmentID);
			getEnvironmentDetails(connection, environment);
			
			// Find the correct logical server from within the environment
			LogicalServer server = null;
			// The array is taken once. Endpoints added below are attached to these same server
			// objects, so resolution sees them.
			LogicalServer[] servers = environment.getLogicalServers();
			for (LogicalServer current : servers) {
				if (current.getID() == logicalServerID) {
					server = current;
					break;
				}
			}
			
			// Build a Map of each assignment keyed to the physical server identifier
			HashMap<Long, Long> assignments = new HashMap<Long, Long>();
			statement = connection.prepareStatement("select PHYSICAL_SERVER_ID, ASSIGNMENT_ID from CCS_SERVER_ASSIGNMENT where LOGICAL_SERVER_ID = ?");
			statement.setLong(1, logicalServerID);

			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"executing prepared statement for environment query");
			statement.execute();

			result = statement.getResultSet();
			while (result.next()) {
				assignments.put(result.getLong(1), result.getLong(2));
			}
			result.close();
			statement.close();

			// Clear all assignments from the logical server to any physical
			// servers that are not selected
			Set<Map.Entry<Long, Long>> entries = assignments.entrySet();
			for (Map.Entry<Long, Long> entry : entries) {
				boolean found = false;
				long id = entry.getKey();
				// Unboxing each Long throws NullPointerException if the list holds a null, which
				// rolls the whole call back.
				for (long physicalServerID : physicalServerIDs) {
					if (physicalServerID == id) {
						found = true;
						break;
					}
				}
				if (!found) {
					LoggingUtil.log(this.getClass(), Level.DEBUG,
							"creating prepared statement for assignment deletion");
					// Deleting an assignment does not touch endpoint rows here. Anything that
					// depends on the assignment is left to the database's constraints.
					statement = connection.prepareStatement("delete from CCS_SERVER_ASSIGNMENT where ASSIGNMENT_ID = ?");
					statement.setLong(1, entry.getValue());
					LoggingUtil.log(this.getClass(), Level.DEBUG,
							"deleting assignment for missing physical server");
					statement.execute();
					statement.close();
				}
			}

			// Add any physical servers which are selected but are not assigned
			for (long physicalServerID : physicalServerIDs) {
				// Physical servers that are already assigned are skipped. Their assignment and
				// endpoints are kept as they are, and only new ones get endpoint clones.
				if(assignments.get(physicalServerID) != null) 
					continue;

				// Create the assignment
				LoggingUtil.log(this.getClass(), Level.DEBUG, "creating prepared statement for assignment");
				String SQL = "insert into CCS_SERVER_ASSIGNMENT (LOGICAL_SERVER_ID, PHYSICAL_SERVER_ID) values (?, ?)";
				statement = isOracle ?  connection.prepareStatement(SQL) : connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
				statement.setLong(1, logicalServerID);
				statement.setLong(2, physicalServerID);

				LoggingUtil.log(this.getClass(), Level.DEBUG, "executing prepared statement for assignment creation");
				statement.execute();

				long assignmentID = 0;
				if(isOracle) {
					LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving sequence value");
					statement.close();
					statement = connection.prepareStatement("SELECT CCSSRVRSSGNMNT_ID_SEQ.currval FROM DUAL");
					statement.executeQuery();
					result = statement.getResultSet();
					result.next();
					assignmentID = result.getInt(1);

					result.close();
					statement.close();
				}
				else {
					LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving generated keys");
					result = statement.getGeneratedKeys();
					result.next();
					assignmentID = result.getInt(1);
					
					result.close();
					statement.close();
				}

				//Create all logical server endpoints
				for (LogicalServerEndpoint endpoint : endpoints) {
					LogicalServerEndpoint clone = (LogicalServerEndpoint)endpoint.clone();
					clone.setID(0);
					clone.setLogicalServerID(server.getID());
					clone.setAssignmentID(assignmentID);
					clone = LogicalServerJdbc.addLogicalServerEndpoint(connection, clone);
					server.addEndpoint(clone);
				}
			}

			//Resolve all outbound endpoints found within the environment given the current logical
			// server to physical server assignment and the inbound endpoints that are now present
			for (LogicalServer source : servers) {
				LogicalServerEndpoint[] targets = source.getEndpoints();
				for (LogicalServerEndpoint target : targets) {
					if (target.getDirection() == LogicalServerEndpoint.OUTBOUND) {
						resolveOutboundEndpoint(servers, target);
					}
				}
			}
			
			processEnvironmentDetails(connection, environment, false);

			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0069");
			String message = MessageFormat.format(format, logicalServerID);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}			
			close(connection);
		}
	}

	/**
	 * Assign a COMMON physical server to all of the logical servers in an environment
	 * @param environment - the environment
	 * @param physicalServerID - the physical server identifier
	 * @param endpointMap - the endpoints to create, keyed by logical server identifier
	 * @throws RepositoryException
	 */
	public void assignDefaultPhysicalServerForAll(Environment environment, long physicalServerID, Map<Long, List<LogicalServerEndpoint>> endpointMap)
	{
		// All deletes and inserts below share one transaction, so on failure the old assignments
		// and inbound endpoints come back.
		Connection connection = null;
		ResultSet result = null;		
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG, "getting connection from pool");
			
			connection = source.getConnection();
			
			connection.setAutoCommit(false);

			DatabaseMetaData md = connection.getMetaData();
			boolean isOracle = md.getDatabaseProductName().equals("Oracle");
			
			//Remove inbound endpoints first: they are found through their server assignments
			StringBuilder sqlcmd = new StringBuilder(256);
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"Deleting DB inbound logical server endpoints (CCS_LOGICAL_SERVER_ENDPOINT) for Environment: " + environment.getName());
			// The product name is lower-cased with Locale.ROOT so that the "mysql" test does not
			// depend on the default locale. Every non-MySQL database gets the plain subquery form.
			if(!md.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("mysql")) {				
				sqlcmd.append("delete from CCS_LOGICAL_SERVER_ENDPOINT WHERE ENDPOINT_ID in (");			
				sqlcmd.append("select ENDPOINT_ID ");
				sqlcmd.append("from CCS_LOGICAL_SERVER_ENDPOINT LSE, CCS_LOGICAL_SERVER LS, ");
				sqlcmd.append("CCS_SERVER_ASSIGNMENT SA, CCS_PHYSICAL_SERVER PS, CCS_ENVIRONMENT E ");
				sqlcmd.append("where LS.LOGICAL_SERVER_ID = LSE.LOGICAL_SERVER_ID ");
				sqlcmd.append("and\tLSE.ASSIGNMENT_ID = SA.ASSIGNMENT_ID ");
				sqlcmd.append("and SA.PHYSICAL_SERVER_ID = PS.PHYSICAL_SERVER_ID ");
				sqlcmd.append("and E.ENVIRONMENT_ID = PS.ENVIRONMENT_ID ");
				sqlcmd.append("and E.ENVIRONMENT_ID = ? ");
				// Only inbound endpoints (direction 1) are removed. Outbound endpoints are kept
				// and re-resolved at the end.
				sqlcmd.append("and LSE.DIRECTION = 1)");
			}
			else //MySQL: the endpoint table is selected through a derived table
			{
				sqlcmd.append("delete from CCS_LOGICAL_SERVER_ENDPOINT WHERE ENDPOINT_ID in (");			
				sqlcmd.append("select ENDPOINT_ID ");
				// MySQL refuses to delete from a table that the same statement's subquery also
				// reads from. Wrapping CCS_LOGICAL_SERVER_ENDPOINT in a derived table (select *)
				// makes MySQL materialise a copy first, so the delete is allowed. The filter
				// conditions are the same as in the other branch.
				sqlcmd.append("from (select * from CCS_LOGICAL_SERVER_ENDPOINT) as LSE, CCS_LOGICAL_SERVER LS, ");
				sqlcmd.append("CCS_SERVER_ASSIGNMENT SA, CCS_PHYSICAL_SERVER PS, CCS_ENVIRONMENT E ");
				sqlcmd.append("where LS.LOGICAL_SERVER_ID = LSE.LOGICAL_SERVER_ID ");
				sqlcmd.append("and LSE.ASSIGNMENT_ID = SA.ASSIGNMENT_ID ");
				sqlcmd.append("and SA.PHYSICAL_SERVER_ID = PS.PHYSICAL_SERVER_ID ");
				sqlcmd.append("and E.ENVIRONMENT_ID = PS.ENVIRONMENT_ID ");
				sqlcmd.append("and E.ENVIRONMENT_ID = ? ");
				sqlcmd.append("and LSE.DIRECTION = 1)");
			}

			PreparedStatement statement = connection.prepareStatement(sqlcmd.toString());
			statement.setLong(1, environment.getID());
			statement.executeUpdate();
			statement.close();			

			//Delete current server assignments, once their inbound endpoints are gone
			sqlcmd.delete(0, sqlcmd.length());
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"Deleting DB physical server assignments (CCS_SERVER_ASSIGNMENT) for Environment: " + environment.getName());
			// Every physical server assignment of every logical server in the environment is
			// removed. Servers that have no entry in endpointMap lose theirs as well.
			sqlcmd.append("delete from CCS_SERVER_ASSIGNMENT where LOGICAL_SERVER_ID in (");
			sqlcmd.append("select A.LOGICAL_SERVER_ID ");
			sqlcmd.append("from CCS_LOGICAL_SERVER LS, CCS_ENV_LS_ASSIGNMENT A, CCS_ENVIRONMENT E ");
			sqlcmd.append("where LS.LOGICAL_SERVER_ID = A.LOGICAL_SERVER_ID ");
			sqlcmd.append("and A.ENVIRONMENT_ID = E.ENVIRONMENT_ID ");
			sqlcmd.append("and E.ENVIRONMENT_ID = ?)");

			statement = connection.prepareStatement(sqlcmd.toString());
			statement.setLong(1, environment.getID());
			statement.executeUpdate();
			statement.close();
				
			LogicalServer[] logicalServers = environment.getLogicalServers();

			//Remove inbound endpoints from the environment's logical servers
			for(LogicalServer logicalServer : logicalServers)
			{
				LogicalServerEndpoint[] endpoints = logicalServer.getEndpoints();
				for(LogicalServerEndpoint endpoint : endpoints)
				{
					// The in-memory environment is brought into line with the delete, so that
					// stale inbound endpoints are not chosen as resolution targets.
					if(endpoint.isInbound())
						logicalServer.removeEndpoint(endpoint);						
				}					
			}
				
			Set<Map.Entry<Long, List<LogicalServerEndpoint>>> entries = endpointMap.entrySet();
			for(Map.Entry<Long, List<LogicalServerEndpoint>> entry : entries)
			{
				Long logicalServerId = entry.getKey();
				List<LogicalServerEndpoint> logicalServerEndpoints = entry.getValue();
					
				// The key must be a logical server of this environment. Otherwise logicalServer is
				// null and the log call below throws.
				LogicalServer logicalServer = environment.getLogicalServer(logicalServerId);
				// This public getter borrows a second pooled connection. It reads outside this
				// transaction, runs once per map entry, and holds two connections while it runs.
				PhysicalServer physicalServer = getPhysicalServer(physicalServerID);

				//Insert a new server assignment for the current logical server
				LoggingUtil.log(this.getClass(), Level.DEBUG,
					"Inserting DB physical server assignment (CCS_SERVER_ASSIGNMENT) : LS= " + logicalServer.getType() + " : " + logicalServer.getName() + "(" + logicalServer.getID() + ")  PS= " + physicalServer.getName() + "(" + physicalServerID + ")");

				String SQL = "insert into CCS_SERVER_ASSIGNMENT (LOGICAL_SERVER_ID, PHYSICAL_SERVER_ID) values (?, ?)";
				statement = isOracle ?  connection.prepareStatement(SQL) : connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
				statement.setLong(1, logicalServerId);
				statement.setLong(2, physicalServerID);
				statement.execute();
					
				long assignmentID = 0;
				if(isOracle) {
					statement.close();
					statement = connection.prepareStatement("SELECT CCSSRVRSSGNMNT_ID_SEQ.currval FROM DUAL");
					statement.executeQuery();
					result = statement.getResultSet();
					result.next();
					assignmentID = result.getInt(1);
	
					result.close();
					statement.close();
				}
				else {
					result = statement.getGeneratedKeys();
					result.next();
					assignmentID = result.getInt(1);

					result.close();
					statement.close();
				}

				//Create logical server endpoints (inbound only)
				LogicalServer[] servers = environment.getLogicalServers();
				for(LogicalServer ls : servers)
				{
					// The key is unboxed and compared with each server ID. The cloned endpoints
					// are attached to the matching in-memory server so that resolution below can
					// see their new IDs.
					if(ls.getID() == logicalServerId)
					{
						for(LogicalServerEndpoint endpoint : logicalServerEndpoints)
						{
							// Only inbound templates are inserted. Outbound entries in the map are
							// ignored.
							if(endpoint.getDirection() == LogicalServerEndpoint.INBOUND)
							{
								LoggingUtil.log(this.getClass(), Level.DEBUG,
									"Adding inbound logical server endpoint :  LS= " + ls.getName() + "(" + ls.getID() + ") / EP= " + endpoint.toString());
								LogicalServerEndpoint clone = (LogicalServerEndpoint)endpoint.clone();
								clone.setID(0);
								clone.setLogicalServerID(logicalServerId);
								clone.setAssignmentID(assignmentID);
								clone = LogicalServerJdbc.addLogicalServerEndpoint(connection, clone);
								ls.addEndpoint(clone);
							}
						}					
					}
				}
			}
				
			//Resolve all outbound endpoints found within the environment given the current logical
			// server to physical server assignment and the inbound endpoints that are now present
			for (LogicalServer logicalServer : logicalServers) {
				LogicalServerEndpoint[] sourceEndpoints = logicalServer.getEndpoints();
				for (LogicalServerEndpoint endpoint : sourceEndpoints) {
					if (endpoint.getDirection() == LogicalServerEndpoint.OUTBOUND) {
						resolveOutboundEndpoint(logicalServers, endpoint);
						// Every outbound endpoint is written back whether or not a target was
						// found. An unmatched one keeps its previous reference ID.
						LogicalServerJdbc.updateLogicalServerEndpoint(connection, endpoint);
					}
				}
			}
			
			connection.commit();
		}
		catch (Exception e)
		{
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String format = resource.getString("REPOSITORY-E0100");
			String message = MessageFormat.format(format, environment.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");

			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
	}
		
	/**
	 * Resolve an outbound endpoint to a non-outbound endpoint of another
	 * logical server that has the same type.
	 * @param servers - the logical servers of the environment
	 * @param endpoint - the outbound endpoint to resolve
	 */
	private void resolveOutboundEndpoint(LogicalServer[] servers, LogicalServerEndpoint endpoint) {
		LoggingUtil.log(this.getClass(), Level.DEBUG,
			"Resolving outbound logical server endpoint : " + endpoint.toString());

		for (LogicalServer server : servers) {
			// An endpoint never resolves to its own logical server.
			if (server.getID() == endpoint.getLogicalServerID()) {
				continue;
			}
			LogicalServerEndpoint[] targetEndpoints = server.getEndpoints();
			for(LogicalServerEndpoint targetEndpoint : targetEndpoints) {
				// Any endpoint that is not outbound (direction 2) counts as a target, inbound ones
				// included. The first type match in array order wins. If nothing matches, the
				// endpoint is left as it was.
				if(targetEndpoint.getDirection() != LogicalServerEndpoint.OUTBOUND && endpoint.getType().equals(targetEndpoint.getType())) {
					endpoint.setEndpointReferenceID(targetEndpoint.getID());
					return;
				}
			}
		}
	}
	
	/**
	 * Remove an assignment specifying that this logical server is deployed to a
	 * specific physical server.
	 * @param logicalServerID - the logical server identifier
	 * @param physicalServerID - the physical server identifier */
	public void unassignPhysicalServer(long logicalServerID, long physicalServerID) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating prepared statement for unassignment");
			// This runs in autocommit mode. It removes every assignment row for the pair, and
			// removing none is not an error.
			PreparedStatement statement = 
				connection.prepareStatement("delete from CCS_SERVER_ASSIGNMENT where LOGICAL_SERVER_ID = ? and PHYSICAL_SERVER_ID = ?");
			statement.setLong(1, logicalServerID);
			statement.setLong(2, physicalServerID);
			
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for assignment");
			statement.execute();
			
			statement.close();
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0070");
			String message = MessageFormat.format(format, physicalServerID, logicalServerID);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Unassign all physical servers from a logical server component.
	 * @param id - the logical server identifier
	 * @throws RepositoryException
	 */
	public void unassignAllPhysicalServers(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating prepared statement for unassignment");
			// All physical assignments of the logical server are removed in one statement.
			// Endpoint rows are not touched here.
			PreparedStatement statement = 
				connection.prepareStatement("delete from CCS_SERVER_ASSIGNMENT where LOGICAL_SERVER_ID = ?");
			statement.setLong(1, id);
			
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for assignment");
			statement.execute();
			
			statement.close();
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0071");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Update the specific instance of a server assignment.
	 * @param assignment - the ServerAssignment to update
	 */
	public ServerAssignment updateServerAssignment(ServerAssignment assignment) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating prepared statement for assignment update");
			PreparedStatement statement = 
				connection.prepareStatement("update CCS_SERVER_ASSIGNMENT set DEPLOYMENT_DT = ? where ASSIGNMENT_ID = ?");
			long deployed = assignment.getDeployed();
			// A deployed time of 0 or less is stored as NULL, meaning not deployed. Reads map NULL
			// back by leaving the time unset.
			Timestamp timestamp = deployed > 0 ? new Timestamp(deployed) : null;
			statement.setTimestamp(1, timestamp);
			statement.setLong(2, assignment.getID());
			
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for assignment update");
			statement.execute();
			
			statement.close();
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0094");
			String message = MessageFormat.format(format, assignment.getID());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG, 
					"returning connection to pool");
			close(connection);
		}

		return assignment;
	}

	/**
	 * Get a full list of existing logical server to physical server
	 * assignments.
	 * @return a List of ServerAssignment objects
	 * @throws RepositoryException
	 */
	public List<ServerAssignment> getServerAssignments() {
		Connection connection = null;
		ArrayList<ServerAssignment> assignments = new ArrayList<ServerAssignment>();
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
			"creating statement and executing query");
			Statement statement = connection.createStatement();
			// This is a plain Statement because the query has no parameters. All three tables are
			// inner-joined, so assignments whose logical or physical server row is missing are not
			// returned.
			ResultSet result = statement
					.executeQuery(	
						"select A.ASSIGNMENT_ID, A.DEPLOYMENT_DT, A.CTRL_INSERT_DT, A.CTRL_UPDATE_DT, " +
							"L.LOGICAL_SERVER_ID, L.NAME, L.DESCRIPTION, L.TYPE_CD, L.TEMPLATE_CD, L.VERSION, L.CTRL_INSERT_DT, L.CTRL_UPDATE_DT, " +
							"P.PHYSICAL_SERVER_ID, P.NAME, P.HOST, P.ADDRESS,P.CTRL_INSERT_DT, P.CTRL_UPDATE_DT " +
						"from CCS_LOGICAL_SERVER L, CCS_PHYSICAL_SERVER P, CCS_SERVER_ASSIGNMENT A " +
						"where A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID and A.PHYSICAL_SERVER_ID = P.PHYSICAL_SERVER_ID");
			while (result.next()) {
				ServerAssignment assignment = new ServerAssignment();
				assignment.setID(result.getLong(1));
				Timestamp timestamp = result.getTimestamp(2);
				if (timestamp != null) {
					assignment.setDeployed(timestamp.getTime());
				}
				timestamp = result.getTimestamp(3);
				// CTRL_INSERT_DT must be non-null for all three tables; DEPLOYMENT_DT and the
				// update timestamps may be NULL.
				assignment.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(4);
				if (timestamp != null) {
					assignment.setUpdated(timestamp.getTime());
				}

				LogicalServer logical = new LogicalServer();
				logical.setID(result.getLong(5));
				logical.setName(result.getString(6));
				logical.setDescription(result.getString(7));
				logical.setType(result.getString(8));
				logical.setTemplate(result.getString(9));
				logical.setVersion(result.getString(10));
				timestamp = result.getTimestamp(11);
				logical.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(12);
				if (timestamp != null) {
					logical.setUpdated(timestamp.getTime());
				}

				PhysicalServer physical = new PhysicalServer();
				physical.setID(result.getLong(13));
				physical.setName(result.getString(14));
				physical.setHost(result.getString(15));
				physical.setAddress(result.getString(16));
				timestamp = result.getTimestamp(17);
				physical.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(18);
				if (timestamp != null) {
					physical.setUpdated(timestamp.getTime());
				}

				assignment.setLogicalServer(logical);
				assignment.setPhysicalServer(physical);
				assignments.add(assignment);
			}
			result.close();
			statement.close();

			//Look for endpoints
			for (ServerAssignment assignment : assignments) {
				LogicalServer server = assignment.getLogicalServer();
				// Endpoints are loaded per assignment. A logical server assigned to several
				// physical servers is loaded once per assignment, into separate objects.
				List<LogicalServerEndpoint> endpoints = LogicalServerJdbc.getLogicalServerEndpoints(connection, server.getID());
				for (LogicalServerEndpoint endpoint : endpoints) {
					server.addEndpoint(endpoint);
				}
			}
			
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0072");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}

		return assignments;
	}

	/**
	 * Get a full list of servers to which the identified logical server is
	 * assigned
	 * @param id - the logical server identifier
	 * @return A List of ServerAssignments
	 * @throws RepositoryException
	 */
	public List<ServerAssignment> getServerAssignmentsForLogicalServer(long id) {
		Connection connection = null;
		ArrayList<ServerAssignment> assignments = new ArrayList<ServerAssignment>();
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating statement and executing query");
			PreparedStatement statement = 
				connection.prepareStatement(															
					"select A.ASSIGNMENT_ID, A.DEPLOYMENT_DT, A.CTRL_INSERT_DT, A.CTRL_UPDATE_DT, " +
						"L.LOGICAL_SERVER_ID, L.NAME, L.DESCRIPTION, L.TYPE_CD, L.TEMPLATE_CD, L.VERSION, L.CTRL_INSERT_DT, L.CTRL_UPDATE_DT, " +
						"P.PHYSICAL_SERVER_ID, P.NAME, P.HOST, P.ADDRESS,P.CTRL_INSERT_DT, P.CTRL_UPDATE_DT " +
					"from CCS_LOGICAL_SERVER L, CCS_PHYSICAL_SERVER P, CCS_SERVER_ASSIGNMENT A " +
					"where A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID and A.PHYSICAL_SERVER_ID = P.PHYSICAL_SERVER_ID and A.LOGICAL_SERVER_ID = ?");
			statement.setLong(1, id);

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for query");
			statement.executeQuery();
			
			ResultSet result = statement.getResultSet();
			while (result.next()) {
				ServerAssignment assignment = new ServerAssignment();
				assignment.setID(result.getLong(1));
				Timestamp timestamp = result.getTimestamp(2);
				if (timestamp != null) {
					assignment.setDeployed(timestamp.getTime());
				}
				timestamp = result.getTimestamp(3);
				assignment.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(4);
				if (timestamp != null) {
					assignment.setUpdated(timestamp.getTime());
				}

				LogicalServer logical = new LogicalServer();
				logical.setID(result.getLong(5));
				logical.setName(result.getString(6));
				logical.setDescription(result.getString(7));
				logical.setType(result.getString(8));
				logical.setTemplate(result.getString(9));
				logical.setVersion(result.getString(10));
				timestamp = result.getTimestamp(11);
				logical.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(12);
				if (timestamp != null) {
					logical.setUpdated(timestamp.getTime());
				}

				PhysicalServer physical = new PhysicalServer();
				physical.setID(result.getLong(13));
				physical.setName(result.getString(14));
				physical.setHost(result.getString(15));
				physical.setAddress(result.getString(16));
				timestamp = result.getTimestamp(17);
				physical.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(18);
				if (timestamp != null) {
					physical.setUpdated(timestamp.getTime());
				}

				assignment.setLogicalServer(logical);
				assignment.setPhysicalServer(physical);
				assignments.add(assignment);
			}
			result.close();
			statement.close();

			//Look for endpoints
			for (ServerAssignment assignment : assignments) {
				LogicalServer server = assignment.getLogicalServer();
				List<LogicalServerEndpoint> endpoints = LogicalServerJdbc.getLogicalServerEndpoints(connection, server.getID());
				for (LogicalServerEndpoint endpoint : endpoints) {
					server.addEndpoint(endpoint);
				}
			}

		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0073");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		} 
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}

		return assignments;
	}

	/**
	 * Get a full list of servers located within the identified environment.
	 * @param id - the environment identifier
	 * @return a List of ServerAssignment objects
	 * @throws RepositoryException
	 */
	public List<ServerAssignment> getServerAssignmentsForEnvironment(long id) {
		Connection connection = null;
		ArrayList<ServerAssignment> assignments = new ArrayList<ServerAssignment>();
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating statement and executing query");
			PreparedStatement statement = connection
					.prepareStatement(														
							"select A.ASSIGNMENT_ID, A.DEPLOYMENT_DT, A.CTRL_INSERT_DT, A.CTRL_UPDATE_DT, " +
								"L.LOGICAL_SERVER_ID, L.NAME, L.DESCRIPTION, L.TYPE_CD, L.TEMPLATE_CD, L.VERSION, L.CTRL_INSERT_DT, L.CTRL_UPDATE_DT, " +
								"P.PHYSICAL_SERVER_ID, P.NAME, P.HOST, P.ADDRESS,P.CTRL_INSERT_DT, P.CTRL_UPDATE_DT " +
							"from CCS_LOGICAL_SERVER L, CCS_PHYSICAL_SERVER P, CCS_SERVER_ASSIGNMENT A " +
							"where A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID and A.PHYSICAL_SERVER_ID = P.PHYSICAL_SERVER_ID and P.ENVIRONMENT_ID = ?");
			statement.setLong(1, id);

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement for query");
			statement.executeQuery();

			ResultSet result = statement.getResultSet();
			while (result.next()) {
				ServerAssignment assignment = new ServerAssignment();
				assignment.setID(result.getLong(1));
				Timestamp timestamp = result.getTimestamp(2);
				if (timestamp != null) {
					assignment.setDeployed(timestamp.getTime());
				}
				timestamp = result.getTimestamp(3);
				assignment.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(4);
				if (timestamp != null) {
					assignment.setUpdated(timestamp.getTime());
				}

				LogicalServer logical = new LogicalServer();
				logical.setID(result.getLong(5));
				logical.setName(result.getString(6));
				logical.setDescription(result.getString(7));
				logical.setType(result.getString(8));
				logical.setTemplate(result.getString(9));
				logical.setVersion(result.getString(10));
				timestamp = result.getTimestamp(11);
				logical.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(12);
				if (timestamp != null) {
					logical.setUpdated(timestamp.getTime());
				}

				PhysicalServer physical = new PhysicalServer();
				physical.setID(result.getLong(13));
				physical.setName(result.getString(14));
				physical.setHost(result.getString(15));
				physical.setAddress(result.getString(16));
				timestamp = result.getTimestamp(17);
				physical.setCreated(timestamp.getTime());
				timestamp = result.getTimestamp(18);
				if (timestamp != null) {
					physical.setUpdated(timestamp.getTime());
				}

				assignment.setLogicalServer(logical);
				assignment.setPhysicalServer(physical);
				assignments.add(assignment);
			}
			result.close();
			statement.close();

			//Look for endpoints
			for (ServerAssignment assignment : assignments) {
				LogicalServer server = assignment.getLogicalServer();
				List<LogicalServerEndpoint> endpoints = LogicalServerJdbc.getLogicalServerEndpoints(connection, server.getID());
				for (LogicalServerEndpoint endpoint : endpoints) {
					server.addEndpoint(endpoint);
				}
			}

		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0074");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}

		return assignments;
	}

	/**
	 * Get the logical servers of the identified environment together with the
	 * physical servers they are assigned to. This method does not retrieve
	 * endpoints.
	 * @param id - the environment identifier
	 * @return a List of ServerAssignment objects
	 * @throws RepositoryException
	 */
	public List<ServerAssignment> getLogicalServersAndAssignments(long id) {
		Connection connection = null;
		try {
			ArrayList<ServerAssignment> assignments = new ArrayList<ServerAssignment>();
			ArrayList<LogicalServer> servers = new ArrayList<LogicalServer>();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"creating statement and executing query");
			PreparedStatement statement = connection
					.prepareStatement("select L.LOGICAL_SERVER_ID, L.NAME, L.DESCRIPTION, L.TYPE_CD, L.TEMPLATE_CD, L.VERSION from CCS_LOGICAL_SERVER L, CCS_ENV_LS_ASSIGNMENT A where A.ENVIRONMENT_ID = ? and A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID");
			statement.setLong(1, id);

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"executing prepared statement");
			statement.executeQuery();

			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"processing query results");
			ResultSet result = statement.getResultSet();
			while (result.next()) {
				LogicalServer server = new LogicalServer();
				server.setID(result.getLong(1));
				server.setName(result.getString(2));
				server.setDescription(result.getString(3));
				server.setType(result.getString(4));
				server.setTemplate(result.getString(5));
				server.setVersion(result.getString(6));
				servers.add(server);
			}
			result.close();
			statement.close();

			// One query is run per logical server, and each statement is closed in both branches
			// before the next iteration prepares a new one.
			for (LogicalServer server : servers) {
				statement = connection
						.prepareStatement("select P.PHYSICAL_SERVER_ID, P.NAME, P.HOST, P.ADDRESS, A.ASSIGNMENT_ID from CCS_PHYSICAL_SERVER P, CCS_SERVER_ASSIGNMENT A where A.LOGICAL_SERVER_ID = ? and P.PHYSICAL_SERVER_ID = A.PHYSICAL_SERVER_ID");
				statement.setLong(1, server.getID());

				LoggingUtil.log(this.getClass(), Level.DEBUG,
						"executing prepared statement for query");
				statement.executeQuery();
				result = statement.getResultSet();
				// A logical server with no physical assignment still gets one entry, with ID 0 and
				// a null physical server. Callers can therefore list unassigned servers.
				if (!result.next()) {
					result.close();
					statement.close();

					ServerAssignment assignment = new ServerAssignment();
					assignment.setID(0);
					assignment.setLogicalServer(server);
					assignment.setPhysicalServer(null);
					assignments.add(assignment);
				}
				else {
					do {
						PhysicalServer physical = new PhysicalServer();
						physical.setID(result.getLong(1));
						physical.setName(result.getString(2));
						physical.setHost(result.getString(3));
						physical.setAddress(result.getString(4));

						ServerAssignment assignment = new ServerAssignment();
						assignment.setID(result.getLong(5));
						assignment.setLogicalServer(server);
						assignment.setPhysicalServer(physical);
						assignments.add(assignment);
					} while (result.next());

					result.close();
					statement.close();
				}
			}
			return assignments;
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0075");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Add a pool configuration object to the repository.
	 * @param pool - the pool configuration object
	 * @return the pool configuration as it was saved in the repository
	 * @throws RepositoryException
	 */
	public PoolConfiguration addPoolConfiguration(PoolConfiguration pool) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return PoolConfigurationJdbc.addPoolConfiguration(connection, pool);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0076");
			String message = MessageFormat.format(format, pool.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Update an existing pool configuration to the repository.
	 * @param pool - the pool configuration object
	 */
	public PoolConfiguration updatePoolConfiguration(PoolConfiguration pool) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return PoolConfigurationJdbc.updatePoolConfiguration(connection, pool);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0077");
			String message = MessageFormat.format(format, pool.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Remove an existing pool configuration from the repository.
	 * @param id - the pool configuration identifier
	 * @throws RepositoryException
	 */
	public void deletePoolConfiguration(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			PoolConfigurationJdbc.deletePoolConfiguration(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0078");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Get a specific pool configuration from the repository.
	 * @param id - the pool configuration identifier
	 * @return the pool configuration object
	 * @throws RepositoryException
	 */
	public PoolConfiguration getPoolConfiguration(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return PoolConfigurationJdbc.getPoolConfiguration(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0079");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Get a specific pool configuration from the repository.
	 * @param name - the pool configuration name
	 * @return the pool configuration object
	 * @throws RepositoryException
	 */
	public PoolConfiguration getPoolConfiguration(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return PoolConfigurationJdbc.getPoolConfiguration(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0080");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Get a specific pool configuration from the repository using its filename.
	 * @param filename - the pool configuration filename
	 * @return the pool configuration object
	 * @throws RepositoryException
	 */
	public PoolConfiguration getPoolConfigurationByFilename(String filename) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return PoolConfigurationJdbc.getPoolConfigurationByFilename(connection, filename);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0081");
			String message = MessageFormat.format(format, filename);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Get a complete list of pool configurations from the repository.
	 * @return a List of PoolConfiguration objects
	 * @throws RepositoryException
	 */
	public List<PoolConfiguration> getPoolConfigurations() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return PoolConfigurationJdbc.getPoolConfigurations(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0082");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Add an alias configuration object to the repository.
	 * @param alias - the AliasConfiguration instance
	 * @return the updated AliasConfiguration object
	 * @throws RepositoryException
	 */
	public AliasConfiguration addAliasConfiguration(AliasConfiguration alias) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.addAliasConfiguration(connection, alias);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0083");
			String message = MessageFormat.format(format, alias.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Update an existing alias configuration object in the repository.
	 * @param alias - the AliasConfiguration instance
	 * @return the updated AliasConfiguration object
	 * @throws RepositoryException
	 */
	public AliasConfiguration updateAliasConfiguration(AliasConfiguration alias) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.updateAliasConfiguration(connection, alias);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0084");
			String message = MessageFormat.format(format, alias.getName());
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Remove an existing alias configuration object in the repository.
	 * @param id - the AliasConfiguration identifier
	 * @throws RepositoryException
	 */
	public void deleteAliasConfiguration(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			AliasConfigurationJdbc.deleteAliasConfiguration(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0085");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Get a specific alias configuration object in the repository.
	 * @param id - the AliasConfiguration identifier
	 * @return the AliasConfiguration object or null if not found
	 * @throws RepositoryException
	 */
	public AliasConfiguration getAliasConfiguration(long id) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.getAliasConfiguration(connection, id);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0086");
			String message = MessageFormat.format(format, id);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Get a specific alias configuration object in the repository.
	 * @param name - the AliasConfiguration name
	 * @return the AliasConfiguration object or null if not found
	 * @throws RepositoryException
	 */
	public AliasConfiguration getAliasConfiguration(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.getAliasConfiguration(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0087");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Search for the alias configuration object in the repository given a filename
	 * @param filename - the filename of the alias configuration
	 * @return the AliasConfiguration object or null if not found
	 * @throws RepositoryException
	 */
	public AliasConfiguration getAliasConfigurationByFilename(String filename) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.getAliasConfigurationByFilename(connection, filename);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0088");
			String message = MessageFormat.format(format, filename);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Search for the all alias configuration object in the repository
	 * @return the list of AliasConfiguration objects
	 * @throws RepositoryException
	 */
	public List<AliasConfiguration> getAliasConfigurations() {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.getAliasConfigurations(connection);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0089");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Fetch all alias configurations of an environment.
	 * @param environmentID - the environment identifier
	 * @return a List of AliasConfiguration objects
	 */
	public List<AliasConfiguration> getAliasConfigurationsForEnvironment(long environmentID) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.getAliasConfigurationsForEnvironment(connection, environmentID);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0090");
			String message = MessageFormat.format(format, environmentID);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}
	
	/**
	 * Retrieves all aliases utilizing a specific pool configuration.
	 * @param name - the name of the connection pool
	 * @return the List of AliasConfiguration objects using the requested connection pool
	 */
	public List<AliasConfiguration> getAliasConfigurationsForPool(String name) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return AliasConfigurationJdbc.getAliasConfigurationsForPool(connection, name);
		}
		catch (Exception e) {
			String format = resource.getString("REPOSITORY-E0093");
			String message = MessageFormat.format(format, name);
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Serialize the identified repository content.
	 * @param identifiers - an array of environment, logical server, configuration identifiers
	 * @param removeEncoding - passed on to the exporter
	 * @return the serialized content
	 */
	public byte[] serialize(long[] identifiers, boolean removeEncoding) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			return XMLExporter.serialize(connection, identifiers, removeEncoding);
		}
		catch (Exception e) {
			String message = resource.getString("REPOSITORY-E0091");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			close(connection);
		}
	}

	/**
	 * Deserialize serialized repository content and add it to the repository
	 * within a single transaction.
	 */
	public void deserialize(byte[] serialized) {
		Connection connection = null;
		try {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"getting connection from pool");
			connection = source.getConnection();
			
			connection.setAutoCommit(false);
			
			// The import runs with autocommit off, so a failure part-way through leaves nothing
			// behind.
			XMLImporter.deserialize(connection, serialized);

			connection.commit();
		}
		catch (Exception e) {
			try {
				connection.rollback();
			}
			catch (Exception ee) {}
			
			String message = resource.getString("REPOSITORY-E0092");
			LoggingUtil.log(this.getClass(), Level.ERROR, message, e);
			throw new RuntimeExceptionAdapter(new RepositoryException(message, e));
		}
		finally {
			LoggingUtil.log(this.getClass(), Level.DEBUG,
					"returning connection to pool");
			try {
				connection.setAutoCommit(true);
			}
			catch (Exception e) {}
			close(connection);
		}
	}

	/**
	 * Utility method for closing connections that checks for nulls and takes
	 * care of the Exceptions that would normally need to be caught with
	 * individual close() calls.
	 * 
	 * @param connection - the connection to close
	 */
	private void close(Connection connection) {
		// A null connection, left when getConnection failed, is ignored. Close errors are
		// swallowed so that they never hide the exception already being thrown.
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		}
		catch (Exception e) {
		}
	}
}
