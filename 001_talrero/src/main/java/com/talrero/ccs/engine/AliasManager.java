package com.talrero.ccs.engine;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.sc.database.jdbcpools.alias.AliasConfigException;
import com.talrero.sc.database.jdbcpools.ws.IJDBCFunctionalAliasConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCFunctionalAliasConfigBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * An instance of the {@link IJDBCFunctionalAliasConfigurator} interface that's
 * responsible to managing JDBC functional aliases.
 */
public class AliasManager implements IJDBCFunctionalAliasConfigurator {
    private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.EngineResources");

    private IModelRepository repository;

    /**
     * Creates a new instance of the {@link AliasManager}.
     * 
     * @param repository
     *            an {@link IModelRepository} instance for storing/retrieving
     *            data.
     */
    public AliasManager(IModelRepository repository) {
        this.repository = repository;
    }

    /**
     * Creates a blank {@link JDBCFunctionalAliasConfigBean}.
     * 
     * @return a <code>JDBCFunctionalAliasConfigBean</code>
     * @exception AliasConfigException
     *                if errors occur attempting to create an instance of a
     *                <code>JDBCFunctionalAliasConfigBean</code>.
     */
    public JDBCFunctionalAliasConfigBean createAliasConfig() throws AliasConfigException {

        return new JDBCFunctionalAliasConfigBean();

    }

    /**
     * Deletes an <code>AliasConfiguration</code> from the Configuration
     * Repository based on a filename.
     * 
     * @param filename
     *            the filename to delete.
     * @exception AliasConfigException
     *                if an error occurs attempting to delete the
     *                <code>aliasConfiguration</code>.
     */
    public void deleteAliasConfig(String filename) throws AliasConfigException {
        LoggingUtil.log(getClass(), Level.DEBUG, "deleting JDBC alias configuration for: " + filename);
        // The repository lookup by filename has to resolve to a stored entry, because deletion
        // works on its ID rather than on the filename.
        AliasConfiguration config = getStoredAlias(filename);
        repository.deleteAliasConfiguration(config.getID());
    }

    /**
     * Deletes an <code>JDBCFunctionalAliasConfigBean</code> from the
     * Configuration Repository.
     * 
     * @param bean
     * @exception AliasConfigException
     *                if an error occurs attempting to delete the
     *                <code>bean</code>.
     */
    public void deleteAliasConfig(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException {
        // The bean's filename is its only key here; no other field of the bean takes part in
        // finding the entry to delete.
        String filename = bean.getFileName();
        LoggingUtil.log(getClass(), Level.DEBUG, "deleting JDBC alias configuration for: " + filename);
        AliasConfiguration config = getStoredAlias(filename);
        repository.deleteAliasConfiguration(config.getID());
    }

    /**
     * @return an array of <code>JDBCFunctionalAliasConfigBean</code>.
     */
    public JDBCFunctionalAliasConfigBean[] getAliasConfigs() throws AliasConfigException {

        LoggingUtil.log(getClass(), Level.DEBUG, "retrieving all JDBC alias configurations");

        // Each repository entry becomes a fresh bean, so changing a returned bean never touches
        // the stored configuration until it is passed back to saveAliasConfig.
        List<AliasConfiguration> list = repository.getAliasConfigurations();
        ArrayList<JDBCFunctionalAliasConfigBean> beans = new ArrayList<JDBCFunctionalAliasConfigBean>();

        Iterator<AliasConfiguration> iter = list.iterator();
        while (iter.hasNext()) {
            AliasConfiguration configuration = iter.next();
            beans.add(configuration2bean(configuration));
        }

        // With no stored configurations this is an empty array, not null.
        return beans.toArray(new JDBCFunctionalAliasConfigBean[beans.size()]);
    }

    /**
     * Retrieves an array of <code>JDBCFunctionalAliasConfigBean</code>, based
     * upon the filter specified.
     * 
     * @param filter
     *            the filter to use to find the
     *            <code>JDBCFunctionalAliasConfigBean</code>.
     * @return array of <code>JDBCFunctionalAliasConfigBean</code>.
     */
    public JDBCFunctionalAliasConfigBean[] getFilteredAliasConfigs(Object filter) throws AliasConfigException {

        LoggingUtil.log(getClass(), Level.DEBUG, "retrieving JDBC alias configurations for filter: " + filter);

        // The filter has to be a String holding a decimal environment ID, for example "42" selects
        // environment 42; any other type fails the cast and text that is not a number fails the
        // parse, both before the repository is queried.
        long id = Long.parseLong((String) filter);
        List<AliasConfiguration> list = repository.getAliasConfigurationsForEnvironment(id);
        ArrayList<JDBCFunctionalAliasConfigBean> beans = new ArrayList<JDBCFunctionalAliasConfigBean>();

        Iterator<AliasConfiguration> iter = list.iterator();
        while (iter.hasNext()) {
            AliasConfiguration configuration = iter.next();
            beans.add(configuration2bean(configuration));
        }

        return beans.toArray(new JDBCFunctionalAliasConfigBean[beans.size()]);

    }

    /**
     * Retrieves a <code>JDBCFunctionalAliasConfigBean</code> based upon the
     * filename.
     * 
     * @param filename
     *            the filename used to distinctly identify the alias.
     * @return a <code>JDBCFunctionalAliasConfigBean</code>.
     */
    public JDBCFunctionalAliasConfigBean loadAliasConfig(String filename) throws AliasConfigException {

        LoggingUtil.log(getClass(), Level.DEBUG, "retriving JDBC alias configuration for: " + filename);

        AliasConfiguration configuration = getStoredAlias(filename);
        return configuration2bean(configuration);
    }

    /**
     * @return the stored alias of the given filename
     * @exception AliasConfigException
     *                if no stored alias has that filename.
     */
    private AliasConfiguration getStoredAlias(String filename) throws AliasConfigException {
        AliasConfiguration configuration = repository.getAliasConfigurationByFilename(filename);
        if (configuration == null) {
            throw new AliasConfigException(MessageFormat.format(resource.getString("AM-E0004"), filename));
        }
        return configuration;
    }

    /**
     * Saves a <code>JDBCFunctionalAliasConfigBean</code> to the Configuration
     * Repository.
     * 
     * @param bean
     *            the <code>JDBCFunctionalAliasConfigBean</code> you wish to save
     *            to the repository.
     * @exception AliasConfigException
     *                if an error occurs attempting to save the
     *                <code>bean</code>.
     */
    public void saveAliasConfig(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException {

        String filename = bean.getFileName();
        LoggingUtil.log(getClass(), Level.DEBUG, "retriving JDBC alias configuration for: " + filename);

        // The filename decides between insert and update: no entry with this filename adds a new
        // one, an existing entry is changed in place so it keeps its ID.
        AliasConfiguration configuration = repository.getAliasConfigurationByFilename(filename);

        if (configuration == null) {
            LoggingUtil.log(getClass(), Level.DEBUG, "adding JDBC alias configuration: " + bean.getName());
            repository.addAliasConfiguration(bean2configuration(bean));
        } else {
            LoggingUtil.log(getClass(), Level.DEBUG, "updating JDBC alias configuration: " + bean.getName());
            // Copying onto the loaded instance, rather than building a new one with
            // bean2configuration, keeps the repository's identity of that entry for
            // updateAliasConfiguration.
            updateConfigurationFromBean(configuration, bean);
            repository.updateAliasConfiguration(configuration);
        }

    }

    /**
     * validate the values of the specified
     * <code>JDBCFunctionalAliasConfigBean</code>
     * 
     * @param bean
     *            bean to test
     * @exception AliasConfigException
     *                naming the first rule broken: the alias name and its pool name are
     *                required, and the pool must be one the repository holds.
     */
    public void validate(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException {
        if (bean.getName() == null || bean.getName().length() < 1) {
            throw new AliasConfigException(resource.getString("AM-E0001"));
        }
        if (bean.getPoolName() == null || bean.getPoolName().length() < 1) {
            throw new AliasConfigException(resource.getString("AM-E0002"));
        }
        if (repository.getPoolConfiguration(bean.getPoolName()) == null) {
            throw new AliasConfigException(MessageFormat.format(resource.getString("AM-E0003"), bean.getPoolName()));
        }
    }

    /**
     * Field-by-field copy; a field added to both types has to be added here, in bean2configuration
     * and in updateConfigurationFromBean, or it is silently dropped in that direction.
     */
    private JDBCFunctionalAliasConfigBean configuration2bean(AliasConfiguration configuration) {
        JDBCFunctionalAliasConfigBean bean = new JDBCFunctionalAliasConfigBean();
        bean.setName(configuration.getName());
        bean.setFileName(configuration.getFileName());
        bean.setPoolName(configuration.getPoolName());
        bean.setDescription(configuration.getDescription());
        bean.setVersion(configuration.getVersion());
        bean.setCatalogName(configuration.getCatalogName());
        bean.setIsAutoCommit(configuration.isAutoCommit());
        bean.setIsReadOnly(configuration.isReadOnly());
        bean.setTxnIsolationLevel(configuration.getTxnIsolationLevel());
        return bean;
    }

    private AliasConfiguration bean2configuration(JDBCFunctionalAliasConfigBean bean) {
        AliasConfiguration configuration = new AliasConfiguration();
        configuration.setName(bean.getName());
        configuration.setFileName(bean.getFileName());
        configuration.setPoolName(bean.getPoolName());
        configuration.setDescription(bean.getDescription());
        configuration.setVersion(bean.getVersion());
        configuration.setCatalogName(bean.getCatalogName());
        configuration.setAutoCommit(bean.getIsAutoCommit());
        configuration.setReadOnly(bean.getIsReadOnly());
        configuration.setTxnIsolationLevel(bean.getTxnIsolationLevel());
        return configuration;
    }

    /**
     * Reads the bean's fields directly where bean2configuration uses its getters, so the two
     * copies only agree as long as those getters return the plain fields.
     */
    private void updateConfigurationFromBean(AliasConfiguration configuration, JDBCFunctionalAliasConfigBean bean) {
        configuration.setName(bean.name);
        configuration.setFileName(bean.fileName);
        configuration.setPoolName(bean.poolName);
        configuration.setDescription(bean.description);
        configuration.setVersion(bean.version);
        configuration.setCatalogName(bean.catalogName);
        configuration.setAutoCommit(bean.isAutoCommit);
        configuration.setReadOnly(bean.isReadOnly);
        configuration.setTxnIsolationLevel(bean.txnIsolationLevel);
    }

}
