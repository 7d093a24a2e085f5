/*
 * Stores and retrieves JDBC connection pool settings through the model repository. It converts
 * between the repository's PoolConfiguration records and the JDBCConnectionPoolConfigBean objects
 * that callers use. Save, load and delete-by-file-name put a fixed directory prefix in front of
 * any file name that lacks it, then query the repository by that full name. Beans must pass
 * validate before they are stored, and testConnection opens and closes one real JDBC connection.
 * Driver lists and URL formats come straight from a JDBCConnectionPoolConfigurator built in the
 * constructor.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.pool.JDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.pool.PoolConfigException;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class PoolManager implements IJDBCConnectionPoolConfigurator {
	/**
	 * Supplies the PM-E000n error texts that validate throws; the bundle is loaded once, at class
	 * initialization, so a missing bundle makes the class fail to load.
	 */
	private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.EngineResources");
	
	private IModelRepository repository;
	/**
	 * Used only for the driver list and URL format queries; pool storage goes through the
	 * repository instead.
	 */
	private JDBCConnectionPoolConfigurator pc;
	
	/**
	 * The check against this prefix is a literal startsWith, so "mydb.xml" becomes
	 * "./JDBC/pools/mydb.xml", while a name already starting with "./JDBC/pools/" is kept as it
	 * is.
	 */
	private static String POOL_CONFIG_PATH = "./JDBC/pools/";
	
	/**
	 * Defaults for createPoolConfig: 8 to 60 connections, 20 idle seconds, 500 ms ramp-up and
	 * back-off, 8 create attempts and a statement cache size of 0.
	 */
	private static final int DEF_MIN_SIZE = 8;
	private static final int DEF_MAX_SIZE = 60;
	private static final int DEF_IDLE_TOUT = 20;
	private static final long DEF_RAMP_UP = 500;
	private static final long DEF_BACK_OFF = 500;
	private static final int DEF_CONN_ATTEMPTS = 8;
	private static final int DEF_CACHE_SIZE = 0;
	/**
	 * Create an instance of the PoolManager.
	 * @param repository The model repository to use.
	 */
	public PoolManager(IModelRepository repository) {
		this.repository = repository;
		pc = new JDBCConnectionPoolConfigurator();
	}

	/**
	 * Returns a new bean holding only the default sizes and timings; name, URL, driver and
	 * credentials stay unset, so validate rejects the bean until they are filled in, and nothing
	 * is stored here.
	 */
	public JDBCConnectionPoolConfigBean createPoolConfig() throws PoolConfigException {
		JDBCConnectionPoolConfigBean bean = new JDBCConnectionPoolConfigBean();

		bean.setMinConnections(DEF_MIN_SIZE);
		bean.setMaxConnections(DEF_MAX_SIZE);
		bean.setIdleSeconds(DEF_IDLE_TOUT);
		
		bean.setRampUpMilliseconds(DEF_RAMP_UP);
		
		bean.setCreateAttempts(DEF_CONN_ATTEMPTS);
		bean.setBackOffMilliseconds(DEF_BACK_OFF);
		bean.setMaxCachedStatements(DEF_CACHE_SIZE);
		
		return bean;

	}

	/**
	 * Adds the directory prefix if it is missing, then deletes the matching record; if no record
	 * has that file name, nothing happens.
	 */
	public void deletePoolConfig(String filename)
			throws PoolConfigException {
		// make sure path is sane
		if (!filename.startsWith(POOL_CONFIG_PATH)) {
			filename = POOL_CONFIG_PATH + filename;
		}
		LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving and deleting pool configuration: " + filename );
		PoolConfiguration config = repository.getPoolConfigurationByFilename(filename);
		if (config != null) {
			repository.deletePoolConfiguration(config.getID());
		}

	}

	/**
	 * Looks up the bean's file name exactly as the bean holds it, without adding the prefix; if no
	 * record matches, nothing happens.
	 */
	public void deletePoolConfig(JDBCConnectionPoolConfigBean bean)
			throws PoolConfigException {
		String filename = bean.getFileName();
		
		LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving and deleting pool configuration: " + filename );
		PoolConfiguration config = repository.getPoolConfigurationByFilename(filename);
		if (config != null) {
			repository.deletePoolConfiguration(config.getID());
		}
		
	}

	public String getConnectUrlFormat(String driver) {
		return pc.getConnectUrlFormat(driver);
	}

	public JDBCConnectionPoolConfigBean getPoolConfig(String poolName)
			throws JDBCPoolsException {
		LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving JDBC pool configuration for: "+poolName );
		// A null return, not an exception, tells the caller that no pool has this name.
		PoolConfiguration configuration =  repository.getPoolConfiguration(poolName);
		if (configuration == null)
			return null;
		return configuration2bean(configuration);
	}

	/**
	 * Converts each stored record into a fresh bean in the repository's list order; an empty
	 * repository gives an empty array.
	 */
	public JDBCConnectionPoolConfigBean[] getPoolConfigs()
			throws PoolConfigException {
		{
			LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving JDBC pool configurations from repository" );
			List<PoolConfiguration> list = repository.getPoolConfigurations();
			List<JDBCConnectionPoolConfigBean> beans = new ArrayList<JDBCConnectionPoolConfigBean>();
			for (PoolConfiguration configuration : list) {
				JDBCConnectionPoolConfigBean bean = configuration2bean(configuration);
				beans.add(bean);
			}
			return beans.toArray(new JDBCConnectionPoolConfigBean[beans.size()]);
		}
	}

	public String[] getSupportedDrivers() {
		return pc.getSupportedDrivers();
	}

	/**
	 * Same as getPoolConfig but keyed by file name, which gets the directory prefix first; returns
	 * null when nothing matches.
	 */
	public JDBCConnectionPoolConfigBean loadPoolConfig(String filename)
			throws PoolConfigException {
		// make sure path is sane
		if (!filename.startsWith(POOL_CONFIG_PATH)) {
			filename = POOL_CONFIG_PATH + filename;
		}
		LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving JDBC pool configuration for: "+filename );
		PoolConfiguration configuration =  repository.getPoolConfigurationByFilename(filename);
		if (configuration == null)
			return null;
		return configuration2bean(configuration);
	}

	public void savePoolConfig(JDBCConnectionPoolConfigBean bean)
			throws PoolConfigException {
		// Validation runs first so an invalid bean never reaches the repository; validate does not
		// check the file name, which must be non-null for the startsWith call below.
		validate(bean);

		String filename = bean.getFileName();
		if (!filename.startsWith(POOL_CONFIG_PATH)) { 
			bean.setFileName(POOL_CONFIG_PATH + filename);
		}
		
		// A new handle is made on every save, for updates as well as additions, so the stored
		// handle is replaced each time.
		String handle = PasswordManagerUtil.makePassmanHandle();
		LoggingUtil.log(this.getClass(), Level.DEBUG, "generated unique handle for new pool configuration: " + handle );
		bean.setPasswordHandle(handle);
		
		LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving JDBC pool configuration from repository: " + bean.getName() );
		// The prefixed file name is the key: with no match a new record is added, and with a match
		// the stored record is overwritten field by field and written back.
		PoolConfiguration configuration = repository.getPoolConfigurationByFilename(bean.getFileName());
		if (configuration == null) {
			LoggingUtil.log(this.getClass(), Level.DEBUG, "adding JDBC pool configuration to repository" );
			repository.addPoolConfiguration(bean2configuration(bean));
		} else {
			LoggingUtil.log(this.getClass(), Level.DEBUG, "updating JDBC pool configuration" );
			updateConfigurationFromBean(configuration,bean);
			repository.updatePoolConfiguration(configuration);
		}
	}


	/**
	 * Loads the driver class, then opens one connection with user and password properties and
	 * closes it at once. Any failure, including a null user id or password that
	 * Properties.setProperty rejects, is rethrown wrapped in RuntimeExceptionAdapter, so the
	 * method either returns true or throws.
	 */
	public boolean testConnection(JDBCConnectionPoolConfigBean bean)
			throws PoolConfigException {
		try {
			Class.forName(bean.getDriverClass());

			Properties properties = new Properties();
			properties.setProperty("user", bean.getUserId());
			properties.setProperty("password", bean.getPassword());
			Connection c = DriverManager.getConnection(bean.getUrl(),properties);
			c.close();
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e.getMessage(),e);
		}

		return true;
	}

	/**
	 * Stops at the first broken rule, each with its own message. Name, URL and driver class must
	 * be non-empty, min connections may not exceed max, and user id and password must both be set
	 * or both be empty. For example, min 10 with max 5 fails with PM-E0004, and a user id with an
	 * empty password fails with PM-E0005.
	 */
	public void validate(JDBCConnectionPoolConfigBean bean)
			throws PoolConfigException {
		String message = null;

		if (bean.getName() == null || bean.getName().length() < 1) {
			throw new RuntimeExceptionAdapter(new Exception(resource.getString("PM-E0001")));
		}
		if (bean.getUrl() == null || bean.getUrl().length() < 1) {
			throw new RuntimeExceptionAdapter(new Exception(resource.getString("PM-E0002")));
		}
		if (bean.getDriverClass() == null || bean.getDriverClass().length() < 1) {
			throw new RuntimeExceptionAdapter(new Exception(resource.getString("PM-E0003")));
		}
		if (bean.getMinConnections() > bean.getMaxConnections()) {
			throw new RuntimeExceptionAdapter(new Exception(resource.getString("PM-E0004")));
		}
		
		if (bean.getUserId() != null && bean.getUserId().length() > 0
				&& (bean.getPassword() == null || bean.getPassword().length() < 1)) {
			throw new RuntimeExceptionAdapter(new Exception(resource.getString("PM-E0005")));
		}
		if (bean.getPassword() != null && bean.getPassword().length() > 0
				&& (bean.getUserId() == null || bean.getUserId().length() < 1)) {
			throw new RuntimeExceptionAdapter(new Exception(resource.getString("PM-E0006")));
		}
		
		
		
	}

	
	/**
	 * True when the repository lists at least one alias for this pool name.
	 */
	public boolean hasAssociatedAlias  (String poolName) throws JDBCPoolsException {
		LoggingUtil.log(this.getClass(), Level.DEBUG, "checking aliases for pool "+poolName );
		List<AliasConfiguration> list = repository.getAliasConfigurationsForPool(poolName);
		return list.size() > 0;
	}	

	
	/**
	 * Fills the bean's public fields directly, copying both the password handle and the stored
	 * password; the record's ID is not copied into the bean.
	 */
	private JDBCConnectionPoolConfigBean configuration2bean(PoolConfiguration configuration) {
		JDBCConnectionPoolConfigBean bean = new JDBCConnectionPoolConfigBean();
		bean.name = configuration.getName();
		bean.fileName = configuration.getFileName();
		bean.description = configuration.getDescription();
		bean.url = configuration.getUrl();
		bean.userId = configuration.getUserId();
		bean.passwordHandle = configuration.getPasswordHandle();
		bean.password = configuration.getPassword();
		bean.driverClass = configuration.getDriverClass();
		bean.minConnections = configuration.getMinConnections();
		bean.maxConnections = configuration.getMaxConnections();
		bean.idleSeconds =configuration.getIdleSeconds();
		bean.createAttempts = configuration.getCreateAttempts();
		bean.maxCachedStatements = configuration.getMaxCachedStatements();
		bean.rampUpMilliseconds = configuration.getRampUpMilliseconds();
		bean.backOffMilliseconds  = configuration.getBackOffMilliseconds();
		return bean;
	}
	
	/**
	 * Builds a new record for insertion from the same fields that configuration2bean reads; no ID
	 * is set here.
	 */
	private PoolConfiguration bean2configuration(JDBCConnectionPoolConfigBean bean) {
		PoolConfiguration configuration = new PoolConfiguration();

		configuration.setName(bean.name);
		configuration.setFileName(bean.fileName);
		configuration.setDescription(bean.description);
		configuration.setUrl(bean.url);
		configuration.setUserId(bean.userId);
		configuration.setPasswordHandle(bean.passwordHandle);
		configuration.setPassword(bean.password);
		configuration.setDriverClass(bean.driverClass);
		configuration.setMinConnections(bean.minConnections);
		configuration.setMaxConnections(bean.maxConnections);
		configuration.setIdleSeconds(bean.idleSeconds);
		configuration.setCreateAttempts(bean.createAttempts);
		configuration.setMaxCachedStatements(bean.maxCachedStatements);
		configuration.setRampUpMilliseconds(bean.rampUpMilliseconds);
		configuration.setBackOffMilliseconds(bean.backOffMilliseconds);
		return configuration;
	}
	/**
	 * Overwrites the fields of a record already loaded from the repository, so the record keeps
	 * its loaded ID when it is passed to updatePoolConfiguration.
	 */
	private void updateConfigurationFromBean(PoolConfiguration configuration, JDBCConnectionPoolConfigBean bean) {
		configuration.setName(bean.name);
		configuration.setFileName(bean.fileName);
		configuration.setDescription(bean.description);
		configuration.setUrl(bean.url);
		configuration.setUserId(bean.userId);
		configuration.setPasswordHandle(bean.passwordHandle);
		configuration.setPassword(bean.password);
		configuration.setDriverClass(bean.driverClass);
		configuration.setMinConnections(bean.minConnections);
		configuration.setMaxConnections(bean.maxConnections);
		configuration.setIdleSeconds(bean.idleSeconds);
		configuration.setCreateAttempts(bean.createAttempts);
		configuration.setMaxCachedStatements(bean.maxCachedStatements);
		configuration.setRampUpMilliseconds(bean.rampUpMilliseconds);
		configuration.setBackOffMilliseconds(bean.backOffMilliseconds);

	}
}
