package com.talrero.ccs.engine;

import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.ccs.engine.ws.bindings.fs.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.PasswordEntry;
import com.talrero.ccs.engine.ws.bindings.fs.RemoteConfigurationException;
import com.talrero.ccs.engine.ws.bindings.fs.updateType;

import java.util.ArrayList;

/**
 * An instance of the {@link IRemoteConfiguration} interface.
 */
public class ConfigurationEditor implements IRemoteConfiguration {

    private IModelRepository repository;

    /**
     * Creates a new instance of the editor.
     * 
     * @param repository
     *            a {@link IModelRepository} implementation to use for data
     *            storage and retrieval.
     */
    public ConfigurationEditor(IModelRepository repository) {
        this.repository = repository;
    }

    /**
     * Reads a data file to be edited.
     * 
     * @param URI
     *            the unique URI.
     */
    public byte[] read(String URI) throws RemoteConfigurationException {

        LoggingUtil.log(getClass(), Level.DEBUG, "Reading configuration file: " + URI);

        try {

            LoggingUtil.log(getClass(), Level.DEBUG, "Retriving configuration instance from repository");
            Configuration configuration = repository.getConfigurationByURI(URI);

            if (configuration == null) {
                String message = "Configuration file: " + URI + " not found!";
                LoggingUtil.log(getClass(), Level.DEBUG, message);
                throw new RemoteConfigurationException(message);
            }

            LoggingUtil.log(getClass(), Level.DEBUG, "Returning configuration file data");
            return configuration.getData();

        } catch (RuntimeExceptionAdapter e) {
            LoggingUtil.log(getClass(), Level.ERROR, "Unexpected error reading configuration file", e);
            throw new RemoteConfigurationException(e.getMessage());
        }
    }

    /**
     * Performs an update to a configuration file.
     * 
     * @param updates
     *            the updates to perform.
     */
    public void update(ConfigurationUpdate[] updates) throws RemoteConfigurationException {

        LoggingUtil.log(getClass(), Level.DEBUG, "Processing configuration updates");

        try {

            ArrayList<Configuration> instances = new ArrayList<Configuration>();

            // All updates are checked and applied in memory first, and the repository is written
            // once afterward. An unsupported type or an unknown URI anywhere in the array throws
            // before anything is stored.
            for (ConfigurationUpdate update : updates) {

                updateType type = update.getType();
                // Only UPDATE is accepted; a missing type is refused the same way as any other
                // type.
                if (type == null || !type.equals(updateType.UPDATE)) {
                    throw new RemoteConfigurationException("Operation not supported by configuration engine");
                }

                LoggingUtil.log(getClass(), Level.DEBUG, "Processing file: " + update.getURI());
                Configuration instance = repository.getConfigurationByURI(update.getURI());
                if (instance == null) {
                    String message = "Configuration file: " + update.getURI() + " not found!";
                    LoggingUtil.log(getClass(), Level.DEBUG, message);
                    throw new RemoteConfigurationException(message);
                }

                LoggingUtil.log(getClass(), Level.DEBUG, "Processing password updates for configuration");

                PasswordEntry[] entries = update.getPasswords();

                // A null password list counts as empty, so the removal pass below drops every
                // stored password of this configuration.
                if (entries == null) entries = new PasswordEntry[] {};

                ConfigurationPassword[] targets = instance.getConfigurationPasswords();

                // targets is the array as it was before this update, so entries added below are
                // not seen by the removal pass.
                if (targets == null) targets = new ConfigurationPassword[] {};

                // process the new/updated passwords
                for (PasswordEntry entry : entries) {

                    boolean match = false;

                    for (ConfigurationPassword target : targets) {

                        // An empty or null value on a known handle keeps the stored password, so
                        // the caller can keep a handle without resending its secret.
                        String password = entry.getValue();

                        // to do an update the incoming handle must match the
                        // existing password entries handle
                        if (entry.getHandle().equals(target.getHandle())) {

                            // update the password only if a value has been
                            // specified
                            if (password != null && password.length() > 0) {
                                target.setPassword(password);

                            }

                            // the password matched the handle
                            match = true;
                            break;

                        }

                    }

                    // you need to add a new entry for this new handle
                    if (!match) {

                        // create a new entry and assign the password but only
                        // if one was given

                        String password = entry.getValue();

                        // A new handle with no value is not stored; the removal pass then finds
                        // nothing to remove, so the handle simply does not exist afterward.
                        if (password != null && password.length() > 0) {

                            ConfigurationPassword configEntry = new ConfigurationPassword();

                            // assign appropriate values to the new entry and
                            // add
                            // it to the configuration
                            configEntry.setConfigurationID(instance.getID());
                            configEntry.setHandle(entry.getHandle());
                            configEntry.setPassword(entry.getValue());

                            instance.addConfigurationPassword(configEntry);

                        }

                    }
                }

                // now check to see of any handles were removed from the
                // incoming
                // password entries
                for (ConfigurationPassword target : targets) {

                    // Any stored handle missing from the incoming entries is treated as deleted,
                    // so callers must always send the full handle set, not just the changed ones.
                    boolean foundHandle = false;

                    for (PasswordEntry entry : entries) {

                        if (entry.getHandle().equals(target.getHandle())) {
                            foundHandle = true;
                            break;
                        }
                    }

                    // the handle was not found in the incoming password
                    // entries
                    // therefore it was removed, so remove it from the instance
                    if (!foundHandle) {

                        // we didn't get a update so remove it
                        instance.removeConfigurationPassword(target);

                    }
                }

                // The file content is replaced as a whole by the incoming bytes, after the
                // password changes.
                instance.setData(update.getBytes());
                instances.add(instance);

            }

            // A single call for all collected instances, so the writes happen only when every
            // update in the array passed its checks.
            repository.updateConfigurations(instances);

        } catch (RuntimeExceptionAdapter e) {
            String message = "Unexpected error updating configurations";
            LoggingUtil.log(getClass(), Level.ERROR, message, e);
            throw new RemoteConfigurationException(message + ": " + e.getMessage());
        }
    }

}
