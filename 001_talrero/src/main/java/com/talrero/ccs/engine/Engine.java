/*
 * Starts the central configuration engine through one shared instance. execute first has
 * EngineConfigurator write the engine's configuration files to disk. It then takes the definition
 * manager and model repository from their factory singletons and builds five service objects, four
 * of them sharing that one repository. Finally it registers all six services, keyed by interface,
 * in the shared service registry. If configure throws EngineException, nothing after it runs and
 * no service is registered.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.IEndpointSelector;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.engine.definition.DefinitionManagerFactory;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.ccs.engine.model.ModelRepositoryFactory;
import com.talrero.mws.engine.ServiceRegistry;
import com.talrero.mws.engine.ServiceRegistryFactory;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.IJDBCFunctionalAliasConfigurator;

/**
 * Master class for the central configuration engine. Configures the environment and registers
 * the engine's services.
 */
public class Engine
{
    /**
     * Created eagerly when the class is initialized, and the private constructor keeps it the only
     * instance; nothing in the class reassigns it.
     */
    private static Engine engine = new Engine();

    /**
     * Cannot be instantiated
     */
    private Engine()
    {
        
    }
    
    /**
     * Returns the singleton of this class
     * 
     * @return The engine singleton
     */
    public static Engine instance()
    {
        // Returns the same object on every call; class initialization in the JVM makes it visible
        // to all threads without locking here.
        return engine;
    }
    
    /**
     * Executes and initializes the engine
     * @throws EngineException If the engine configuration fails
     */
    public void execute() throws EngineException
    {
        LoggingUtil.log(getClass(), Level.INFO, "starting configuration engine");
        EngineConfigurator configurator = new EngineConfigurator();
        // Any extraction failure arrives here as EngineException and leaves execute before the
        // factories or registry are touched.
        configurator.configure();
        LoggingUtil.log(getClass(), Level.INFO, "beginning engine initialization");
        LoggingUtil.log(getClass(), Level.DEBUG, "retrieving definition manager from factory");
        DefinitionManagerFactory factory = DefinitionManagerFactory.instance();
        IDefinitionManager dm = factory.getDefinitionManager();
        LoggingUtil.log(getClass(), Level.DEBUG, "retrieving model repository from factory");
        ModelRepositoryFactory mf = ModelRepositoryFactory.instance();
        // This single repository is passed to four of the services below, so they all work on the
        // same model.
        IModelRepository repository = mf.getRepository();
        LoggingUtil.log(getClass(), Level.DEBUG, "creating service implementations");
        ConfigurationManager cm = new ConfigurationManager(repository);
        EndpointSelector es = new EndpointSelector();
        ConfigurationEditor ce = new ConfigurationEditor(repository);
        PoolManager pm = new PoolManager(repository);
        AliasManager am = new AliasManager(repository); 
        LoggingUtil.log(getClass(), Level.DEBUG, "registering services");
        ServiceRegistryFactory srf = ServiceRegistryFactory.instance();
        ServiceRegistry registry = srf.getRegistry();
        // Each implementation is keyed by its interface class; the definition manager from the
        // factory is registered as is, not wrapped.
        registry.register(IConfigurationManager.class, cm);
        registry.register(IEndpointSelector.class, es);
        registry.register(IDefinitionManager.class, dm);
        registry.register(IRemoteConfiguration.class, ce);
        registry.register(IJDBCConnectionPoolConfigurator.class, pm);
        registry.register(IJDBCFunctionalAliasConfigurator.class, am);
        // Logged only when all six register calls have returned normally.
        LoggingUtil.log(getClass(), Level.INFO, "engine initialization complete");
    }
}
