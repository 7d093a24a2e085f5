/*
 * Implements the configuration manager contract by passing storage work to an IModelRepository and
 * definition lookups to an IDefinitionManager obtained from DefinitionManagerFactory. Most public
 * methods are thin pass-throughs that turn a RuntimeExceptionAdapter into a ConfigurationException
 * carrying only the cause's message. The composite builders, addLogicalServers and
 * addLogicalServersFromTemplates, first refresh the environment. They then build servers and
 * configurations in memory from definitions and their default data files, wire outbound endpoints
 * to inbound providers, and persist everything with one updateEnvironment call. Physical server
 * assignment creates inbound endpoints from endpoint definitions and fills in passwords through
 * the PasswordManager built in the constructor.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationException;
import com.talrero.ccs.common.DeploymentResult;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.EnvironmentStatus;
import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.ccs.common.ValidationResult;
import com.talrero.ccs.common.definition.ConfigurationDefinition;
import com.talrero.ccs.common.definition.ConfigurationReference;
import com.talrero.ccs.common.definition.ConfigurationTypes;
import com.talrero.ccs.common.definition.DatabaseComponent;
import com.talrero.ccs.common.definition.DefinitionRequirement;
import com.talrero.ccs.common.definition.DefinitionType;
import com.talrero.ccs.common.definition.EndpointCredentials;
import com.talrero.ccs.common.definition.EndpointDefinition;
import com.talrero.ccs.common.definition.EndpointReference;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.common.definition.LogicalServerDefinition;
import com.talrero.ccs.common.definition.LogicalServerReference;
import com.talrero.ccs.common.definition.RepositoryDefinition;
import com.talrero.ccs.common.definition.RepositoryReference;
import com.talrero.ccs.common.definition.TemplateDefinition;
import com.talrero.ccs.engine.conf.ConfigurationManagerProperties;
import com.talrero.ccs.engine.definition.DefinitionManagerFactory;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class implements the instance of <code>IConfigurationManager</code> interface
 * defined in the CCS common module.
 * It provides access methods to the configuration repository.
 */
public class ConfigurationManager implements IConfigurationManager {

  /**
   * Message patterns for the CM-E error keys, loaded once at class initialisation; a missing
   * bundle therefore surfaces when the class is first loaded, not on a single call.
   */
  private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.EngineResources");
  /**
   * Shared settings singleton; the constructor reads its cm.passman.* keys.
   */
  private static ConfigurationManagerProperties properties = ConfigurationManagerProperties.instance();
  /**
   * Persistence back end behind almost every public method; RuntimeExceptionAdapter failures from
   * it are re-thrown as ConfigurationException.
   */
  private IModelRepository repository;
  /**
   * Source of logical server, configuration, repository and template definitions; the same
   * instance is handed to the validator and deployer created per call.
   */
  private IDefinitionManager manager;

  /**
   * Built once per instance and used only where an endpoint definition carries credentials, to
   * turn a password handle into the stored password.
   */
  private PasswordManager pm;

  /**
   * The repository and definition manager are set before the password manager is opened, so a
   * failure while opening the password files leaves no half-built instance reachable by callers.
   */
  public ConfigurationManager(IModelRepository repository) {
    this.repository = repository;

    DefinitionManagerFactory dmf = DefinitionManagerFactory.instance();
    this.manager = dmf.getDefinitionManager();

    String instanceHome;
    // Falls back to the working directory when server.home is unset; addDataFromDefault repeats
    // the same fallback on each call.
    if ((instanceHome = System.getProperty("server.home")) == null) {
      instanceHome = ".";
    }
    LoggingUtil.log(getClass(), Level.DEBUG, "Base for the Config Manager:>>> " + instanceHome);
    // Paths are formed by plain string concatenation with no separator added, so the cm.passman.ds
    // and cm.passman.mpw values must start with one; for example, with server.home unset and a
    // value of /config/ds, the file is ./config/ds.
    File datastore = new File(instanceHome + properties.getProperty("cm.passman.ds"));
    File mpw = new File(instanceHome + properties.getProperty("cm.passman.mpw"));
    String cacheName = properties.getProperty("cm.passman.cache.name");
    // The cache name and the two files are handed to PasswordManagerUtil, which decides how they
    // are opened.
    pm = PasswordManagerUtil.getPasswordManager(cacheName, datastore, mpw);

  }

  /**
   * Returns the argument unchanged, null included; no repository or definition call is made.
   */
  @Override
  public String echo(String input) throws ConfigurationException {
    return input;
  }

  /**
   * Pattern shared by the plain delegating methods: only RuntimeExceptionAdapter is caught, and
   * the new ConfigurationException keeps just the cause's message, not the cause or its stack
   * trace. Any other runtime exception passes through unchanged.
   */
  @Override
  public Environment addEnvironment(Environment environment) throws ConfigurationException {
    try {
      return repository.addEnvironment(environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Environment updateEnvironment(Environment environment) throws ConfigurationException {
    try {
      return repository.updateEnvironment(environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Reads the environment through getEnvironmentDetail rather than getEnvironment, clones it with
   * cloneForCopy and stores the clone through the two-argument addEnvironment with true.
   */
  @Override
  public Environment copyEnvironment(long environmentId) throws ConfigurationException {
    try {
      Environment original = repository.getEnvironmentDetail(environmentId);
      // Direct cloning should not be allowed
      Environment copy = (Environment) original.cloneForCopy();
      return repository.addEnvironment(copy,true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deleteEnvironment(long environmentId) throws ConfigurationException {
    try {
      repository.deleteEnvironment(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Same lookup as getEnvironmentByID but keyed by name; the Detail variants call
   * getEnvironmentDetail instead of getEnvironment.
   */
  @Override
  public Environment getEnvironmentByName(String environmentName) throws ConfigurationException {
    try {
      return repository.getEnvironment(environmentName);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Environment getEnvironmentByID(long environmentId) throws ConfigurationException {
    try {
      return repository.getEnvironment(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Environment getEnvironmentDetailByName(String environmentName) throws ConfigurationException {
    try {
      return repository.getEnvironmentDetail(environmentName);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * The list is converted to an array sized exactly to it, so an empty list gives an empty array.
   */
  @Override
  public Environment[] getEnvironments() throws ConfigurationException  {
    try {
      List<Environment> environments = repository.getEnvironments();
      return environments.toArray(new Environment[environments.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Environment getEnvironmentDetailByID(long environmentId) throws ConfigurationException {
    try {
      return repository.getEnvironmentDetail(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Here the array conversion runs after the try block, so only the repository call is covered by
   * the exception translation.
   */
  @Override
  public EnvironmentStatus[] getEnvironmentStatus() throws ConfigurationException {
    List<EnvironmentStatus> statuses;
    try {
      statuses = repository.getEnvironmentStatus();
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
    return statuses.toArray(new EnvironmentStatus[statuses.size()]);
  }

  @Override
  public EnvironmentState addEnvironmentState(EnvironmentState environmentState)
  throws ConfigurationException {
    try {
      return repository.addEnvironmentState(environmentState);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public EnvironmentState updateEnvironmentState(EnvironmentState environmentState)
  throws ConfigurationException {
    try {
      return repository.updateEnvironmentState(environmentState);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deleteEnvironmentState(long environmentStateId) throws ConfigurationException {
    try {
      repository.deleteEnvironmentState(environmentStateId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * The state methods follow the same delegate pattern; this one converts the repository list for
   * the given environment ID into an array of the same size.
   */
  @Override
  public EnvironmentState[] getEnvironmentStates(long environmentId)
  throws ConfigurationException {
    List<EnvironmentState> states;
    try {
      states = repository.getEnvironmentStates(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
    return states.toArray(new EnvironmentState[states.size()]);
  }

  /**
   * Stores a standalone server with the flag false, whereas copyLogicalServer passes true for a
   * cloned server.
   */
  @Override
  public LogicalServer addLogicalServer(LogicalServer logicalServer)
  throws ConfigurationException {
    try {
      return repository.addLogicalServer(logicalServer, false);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Uses the repository overload that takes the target environment instead of the boolean flag.
   */
  @Override
  public LogicalServer addLogicalServerToEnvironment(LogicalServer logicalServer,
      Environment environment) throws ConfigurationException {
    try {
      return repository.addLogicalServer(logicalServer, environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Builds one new logical server per requested definition type, in array order, inside a freshly
   * read environment, and persists them together at the end. Any failure before the final
   * updateEnvironment throws before this method has written anything. For example, types A and B
   * produce servers named A and B, each with its own configurations, alias configurations and
   * shared-configuration links; outbound endpoints are then attached once for the whole server
   * list.
   */
  @Override
  public LogicalServer[] addLogicalServers(Environment environment, DefinitionType[] definitions)
  throws ConfigurationException {
    try {

      // Refresh the environment from the repository.
      environment = repository.getEnvironmentDetail(environment.getID());

      // The caller's environment supplies only its ID. No check is made against server types
      // already present, so calling twice with the same type adds a second server of that type.
      for(DefinitionType definitionType: definitions) {
        LogicalServerDefinition lsd;
        try {
          // Lookup failures of any kind are logged with their cause and re-thrown as CM-E0001
          // without the original exception attached; a null result is a separate error, CM-E0002,
          // formatted with the requested type and version.
          lsd = manager.getLogicalServerDefinition(definitionType);
        } catch(Exception e) {
          String trace = resource.getString("CM-E0001");
          LoggingUtil.log(getClass(), Level.ERROR, trace, e);
          throw new ConfigurationException(trace);
        }

        if(lsd == null) {
          String trace = resource.getString("CM-E0002");
          String message = MessageFormat.format(trace, definitionType.getType(),
          definitionType.getVersion());
          LoggingUtil.log(getClass(), Level.ERROR, message);
          throw new ConfigurationException(message);
        }

        // ID 0 is what addEndpointsFromRequirements later uses to recognise servers not yet
        // persisted; name, description and type are all set to the definition's type.
        LogicalServer logicalServer = new LogicalServer();
        logicalServer.setID(0);
        logicalServer.setName(lsd.getType());
        logicalServer.setDescription(lsd.getType());
        logicalServer.setType(lsd.getType());
        logicalServer.setVersion(lsd.getVersion());

        // Create the configuration objects and attach them to the server
        ConfigurationReference[] references = lsd.getConfigurations();
        // Each configuration reference of the definition becomes a non-reference configuration
        // owned by this server and filled with the definition's default data file.
        for(ConfigurationReference crf: references) {
          DefinitionType ct = new DefinitionType();
          ct.setType(crf.getType());
          ct.setVersion(crf.getVersion());
          ConfigurationDefinition definition;
          try {
            definition = manager.getConfigurationDefinition(ct);
          } catch(Exception e) {
            String trace = resource.getString("CM-E0001");
            LoggingUtil.log(getClass(), Level.ERROR, trace, e);
            throw new ConfigurationException(trace);
          }

          if(definition == null) {
            String trace = resource.getString("CM-E0003");
            String message = MessageFormat.format(trace, ct.getType(), ct.getVersion());
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new ConfigurationException(message);
          }

          // A configuration type may be attached to the server only once
          if(configurationExists(definition.getType(), logicalServer.getConfigurations())) {
            // CM-E0006 is formatted with the configuration type and the server name. Because the
            // server is new, this only catches the same type listed twice in one definition, and
            // that aborts the whole call.
            String trace = resource.getString("CM-E0006");
            String message = MessageFormat.format(trace, definition.getType(),
            logicalServer.getName());
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new ConfigurationException(message);
          }


          // The default data of the configuration will be added.
          Configuration configuration = new Configuration();
          configuration.setID(0);
          configuration.setName(crf.getType());
          configuration.setDescription(crf.getType());
          configuration.setType(crf.getType());
          configuration.setVersion(crf.getVersion());

          // It is hidden if it is explicitly attached to the logical server as hidden, or
          // the definition of the configuration mandates it
          if(crf.getOverride()!= null && !Boolean.valueOf(crf.getOverride())) {
            // Override is a string and Boolean.valueOf is true only for "true" in any letter case,
            // so "false", "no" or "" force hidden, while null or "TRUE" defer to the definition's
            // isHidden.
            configuration.setHidden(true);
          } else {
            configuration.setHidden(definition.isHidden());
          }

          // The editor resource and default data come from the definition, not the reference.
          // addDataFromDefault reads the file now, so a missing default file aborts the call with
          // a wrapped IOException.
          configuration.setEditor(definition.getConfigurationEditor().getResource());
          configuration.setData( addDataFromDefault (
          definition.getConfigurationFile().getDefault()) );
          configuration.setReference(false);
          logicalServer.addConfiguration(configuration);
        }

        // Add alias configuration
        addAliasConfigurationsFromRequirements(logicalServer, lsd);

        // Add the shared configurations required by the server
        addConfigurationsFromRequirements(environment, logicalServer, lsd);

        // Add the server object to the environment
        environment.addLogicalServer(logicalServer);
      }

      // Connect the servers based on the endpoints requirements.
      addEndpointsFromRequirements(environment.getLogicalServers());

      // Commit the changes and return the list of new servers that are added to the environment
      environment = repository.updateEnvironment(environment, true);
      // Returns every server held by the environment object that updateEnvironment returns, not a
      // list filtered to the servers created above.
      return environment.getLogicalServers();

    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * For each template, adds the template's configurations once at environment level and then the
   * servers its requirements call for. Like addLogicalServers, everything is built in memory on a
   * fresh copy of the environment and persisted with one updateEnvironment at the end.
   */
  @Override
  public LogicalServer[] addLogicalServersFromTemplates(Environment environment,
      DefinitionType[] definitions)
  throws ConfigurationException {
    try {

      // Refresh the environment from the repository.
      environment = repository.getEnvironmentDetail(environment.getID());
      // Maintain the all configuration types to avoid duplication
      Set<String> all = new HashSet<String>();
      // Seeded from the environment's existing configuration types; each type added below is
      // recorded at the end of the loop body, so templates sharing a type yield one environment
      // configuration.
      Configuration[] configurations = environment.getConfigurations();
      for(Configuration c: configurations) {
        all.add(c.getType());
      }

      for(DefinitionType definitionType: definitions) {
        TemplateDefinition td;
        try {
          td = manager.getTemplateDefinition(definitionType);
        } catch(Exception e) {
          String trace = resource.getString("CM-E0001");
          LoggingUtil.log(getClass(), Level.ERROR, trace, e);
          throw new ConfigurationException(trace);
        }

        // A template that cannot be found is reported with CM-E0005, a key separate from the
        // CM-E0002 used for missing server definitions.
        if(td == null) {
          String trace = resource.getString("CM-E0005");
          String message = MessageFormat.format(trace, definitionType.getType(),
          definitionType.getVersion());
          LoggingUtil.log(getClass(), Level.ERROR, message);
          throw new ConfigurationException(message);
        }

        // Add the configurations to the environment
        ConfigurationReference[] refs = td.getConfigurations();
        // Only the type is compared, not the version: if version 1 of a type is already present, a
        // template asking for version 2 of that type adds nothing.
        for(ConfigurationReference ref: refs) {
          String type = ref.getType();
          String version = ref.getVersion();

          // Check if the type exists in the environment
          if(all.contains(type)) continue;

          DefinitionType dt = new DefinitionType();
          dt.setType(type);
          dt.setVersion(version);
          ConfigurationDefinition cd;
          try {
            cd = manager.getConfigurationDefinition(dt);
          } catch(Exception e) {
            String trace = resource.getString("CM-E0001");
            LoggingUtil.log(getClass(), Level.ERROR, trace, e);
            throw new ConfigurationException(trace);
          }

          // We throw exception if we can not find the configuration in the Model Manager.
          if(cd == null) {
            String trace = resource.getString("CM-E0003");
            String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new ConfigurationException(message);
          }

          // Environment-level configurations are instances, never references; servers link to them
          // later through addConfigurationsFromRequirements.
          Configuration configuration = new Configuration();
          configuration.setID(0);
          configuration.setName(type);
          configuration.setType(type);
          configuration.setDescription(type);
          configuration.setVersion(version);

          // It is hidden if it is explicitly attached to the logical server as hidden, or
          // the definition of the configuration mandates it
          if(ref.getOverride()!= null && !Boolean.valueOf(ref.getOverride())) {
            configuration.setHidden(true);
          } else {
            configuration.setHidden(cd.isHidden());
          }

          configuration.setEditor(cd.getConfigurationEditor().getResource());
          configuration.setData( addDataFromDefault( cd.getConfigurationFile().getDefault()) );
          configuration.setReference(false);

          environment.addConfiguration(configuration);
          // Recording the type here stops a later template in the same call from adding it again.
          all.add(configuration.getType());
        }

        //Take care of the servers and endpoints
        DefinitionRequirement[] dreq = td.getRequires();
        // Add servers to the environment
        addServersFromRequirements(environment, dreq, td);

      }

      // The one write for all templates. Servers were added by addServersFromRequirements, which
      // also ran endpoint wiring once per template.
      environment = repository.updateEnvironment(environment, true);
      return environment.getLogicalServers();
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Adds the servers to the environment based on the server reference in the
   * requirements object. It also takes care of the endpoints. The method also
   * adds all the configurations that are required by the server.
   *
   * @param environment The environment object where the servers are to be added. It
   * knows the set of configurations that are already added to the environment.
   * @param requirements The requirements object that may define some server, configuration
   * references
   * @param td The template the servers are created from
   *
   * @throws ConfigurationException
   *
   */
  private void addServersFromRequirements(Environment environment,
      DefinitionRequirement[] requirements, TemplateDefinition td) throws ConfigurationException {

    // Filled once from the servers present on entry, including those added for earlier templates
    // in the same call, and not updated inside the loops. It therefore filters only types that
    // existed before this template was processed.
    Set<String> allServerTypes = new HashSet<String>();
    LogicalServer[] existingServers = environment.getLogicalServers();
    for(LogicalServer ls: existingServers) {
      allServerTypes.add(ls.getType());
    }

    for(DefinitionRequirement dr: requirements) {
      // Min cardinality must be a decimal integer string, otherwise parseInt throws
      // NumberFormatException. A value below 1 skips the requirement, and any value of 1 or more
      // adds exactly one server per reference, so 3 still yields one.
      int cardinality = Integer.parseInt(dr.getMinCardinality());
      if(cardinality < 1) continue;

      // At least single one is to be added
      LogicalServerReference[] lref = dr.getLogicalServerReferences();
      // Each server reference in a qualifying requirement becomes its own server, so a requirement
      // that lists two types adds both.
      for(LogicalServerReference ref: lref) {
        // Check if the server type is already in the environment
        if(allServerTypes.contains(ref.getType())) continue;

        // We need the server definition to carry out the operation
        DefinitionType dt = new DefinitionType();
        dt.setType(ref.getType());
        dt.setVersion(ref.getVersion());
        LogicalServerDefinition lsd;
        try {
          lsd = manager.getLogicalServerDefinition(dt);
        } catch(Exception e) {
          String trace = resource.getString("CM-E0001");
          LoggingUtil.log(getClass(), Level.ERROR, trace, e);
          throw new ConfigurationException(trace);
        } // If we can not find the logical server definition, we throw an exception
        if(lsd == null) {
          String trace = resource.getString("CM-E0002");
          String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
          LoggingUtil.log(getClass(), Level.ERROR, message);
          throw new ConfigurationException(message);
        }

        // Construct the logical server and the configurations
        String type = lsd.getType();
        LogicalServer ls = new LogicalServer();
        ls.setID(0);
        ls.setName(type);
        ls.setDescription(type);
        ls.setType(type);
        // Unlike servers from addLogicalServers, these record the type of the template they came
        // from.
        ls.setTemplate(td.getType());
        ls.setVersion(lsd.getVersion());



        // Create the configuration objects and attach them to the server
        // if there is a configuration that is already in the server
        ConfigurationReference[] crefs = lsd.getConfigurations();
        // Here the duplicate check compares reference types before the definition lookup, whereas
        // addLogicalServers compares the looked-up definition's type after the lookup.
        for(ConfigurationReference cref: crefs) {
          if(configurationExists(cref.getType(), ls.getConfigurations())) {
            String trace = resource.getString("CM-E0006");
            String message = MessageFormat.format(trace, cref.getType(),
            ls.getName());
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new ConfigurationException(message);
          }
          DefinitionType ct = new DefinitionType();
          ct.setType(cref.getType());
          ct.setVersion(cref.getVersion());

          ConfigurationDefinition definition;
          try {
            definition = manager.getConfigurationDefinition(ct);
          } catch(Exception e) {
            String trace = resource.getString("CM-E0001");
            LoggingUtil.log(getClass(), Level.ERROR, trace, e);
            throw new ConfigurationException(trace);
          }

          if(definition == null) {
            String trace = resource.getString("CM-E0003");
            String message = MessageFormat.format(trace, ct.getType(), ct.getVersion());
            LoggingUtil.log(getClass(), Level.ERROR, message);
            throw new ConfigurationException(message);
          }

          // The default data of the configuration will be added.
          Configuration configuration = new Configuration();
          configuration.setID(0);
          configuration.setName(cref.getType());
          configuration.setDescription(cref.getType());
          configuration.setType(cref.getType());
          configuration.setVersion(cref.getVersion());

          // It is hidden if it is explicitly attached to the logical server as hidden, or
          // the definition of the configuration mandates it
          if(cref.getOverride()!= null && !Boolean.valueOf(cref.getOverride())) {
            // Same override rule as in addLogicalServers: any non-null value other than a
            // case-insensitive "true" hides the configuration.
            configuration.setHidden(true);
          } else {
            configuration.setHidden(definition.isHidden());
          }

          configuration.setEditor(definition.getConfigurationEditor().getResource());
          configuration.setData( addDataFromDefault (
          definition.getConfigurationFile().getDefault() ) );
          configuration.setReference(false);

          ls.addConfiguration(configuration);

        }

        // Now the server is complete and can be added to the environment.
        environment.addLogicalServer(ls);
        // Carry out the cascading configuration addition for it aliases and
        // other configuration types, if any
        addAliasConfigurationsFromRequirements(ls, lsd);

        // Take care of the configuration references. These are the ones
        // that must be defined at the environment (shared) level
        addConfigurationsFromRequirements(environment, ls, lsd);
      }
    }

    // Now create endpoint entries in the logical servers for the servers that have some
    // endpoint references.
    addEndpointsFromRequirements(environment.getLogicalServers());
  }

  /**
   * Verifies if a given configuration type already exists in the list of configurations
   * passed in the arguments.
   *
   * @param type The configuration type to be found
   * @param configurations The configurations contained in a server
   *
   * @return True, if the configuration type already exists, false otherwise
   */
  private boolean configurationExists(String type, Configuration[] configurations) {
    // Compares with c.getType().equals(type), so a null type argument never matches and an empty
    // array returns false.
    for(Configuration c: configurations) {
      if(c.getType().equals(type)) return true;
    }
    return false;
  }

  /**
   * Adds all the alias configurations to the given logical server, based on the
   * requested list of repository references defined in the server definition object.
   *
   * @param ls
   * @param entry
   *
   */
  private void addAliasConfigurationsFromRequirements(LogicalServer ls,
      LogicalServerDefinition entry) throws ConfigurationException {

    // Add the database configuration, if any.
    DefinitionRequirement[] dreq = entry.getRequires();
    // Every requirement of the server definition is scanned, and each repository reference becomes
    // one alias configuration. There is no duplicate check, so a reference listed twice yields two
    // aliases.
    for(DefinitionRequirement dr: dreq) {
      RepositoryReference[] repo = dr.getRepositoryReferences();
      for(RepositoryReference ref: repo) {
        String type = ref.getType();
        String version = ref.getVersion();
        DefinitionType dt = new DefinitionType();
        dt.setType(type);
        dt.setVersion(version);
        RepositoryDefinition definition;
        try {
          definition = manager.getRepositoryDefinition(dt);
        } catch(Exception e) {
          String trace = resource.getString("CM-E0001");
          LoggingUtil.log(getClass(), Level.ERROR, trace, e);
          throw new ConfigurationException(trace);
        }

        // If we can not find the model, we throw an exception
        if(definition == null) {
          // Missing repository definitions use CM-E0004, formatted with type and version.
          String trace = resource.getString("CM-E0004");
          String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
          LoggingUtil.log(getClass(), Level.ERROR, message);
          throw new ConfigurationException(message);
        }

        // Now create the database configuration object
        DatabaseComponent component = definition.getDatabaseComponent();
        // All IDs, including the environment and server IDs, start at 0; the object is only
        // attached to ls in memory here.
        AliasConfiguration adw = new AliasConfiguration();
        adw.setID(0);
        adw.setEnvironmentId(0);
        adw.setLogicalServerId(0);
        adw.setName(component.getName());
        adw.setPoolName(component.getConnectionPool());
        adw.setCatalogName(component.getDefaultCatalog());
        adw.setVersion(version);
        adw.setDescription(component.getDescription());
        adw.setTxnIsolationLevel(component.getTxnIsolation());
        // Boolean.parseBoolean treats anything but a case-insensitive "true", null included, as
        // false, so a component with no autoCommit or readOnly value gets false.
        adw.setAutoCommit(Boolean.parseBoolean(component.getAutoCommit()));
        adw.setReadOnly(Boolean.parseBoolean(component.getReadOnly()));

        // The reference's type and version are kept as the CCS type and version, while name, pool,
        // catalog and isolation come from the database component.
        adw.setCCSType(type);
        adw.setCCSVersion(version);

        ls.addAliasConfiguration(adw);
      }
    }
  }

  /**
   * Adds  the shared configurations to the given logical server, based on the
   * requested list of configuration references defined in the server definition object.
   * These configurations may or may not already exist in the environment.
   *
   * We have an assumption on the environment that each configuration type appears only
   * once and has only one object. We also assume that there are no two servers in the
   * same environment that have requirements on the same shared configuration.
   *
   * @param environment
   * @param ls
   * @param entry
   *
   * @throws ConfigurationException
   */
  private void addConfigurationsFromRequirements(Environment environment, LogicalServer ls,
      LogicalServerDefinition entry) throws ConfigurationException {

    // A snapshot of environment configuration types taken on entry; types added during this call
    // are not put into it.
    Set<String> allConfigurations = new HashSet<String>();

    Configuration[] configurations = environment.getConfigurations();
    for(Configuration c: configurations) {
      allConfigurations.add(c.getType());
    }

    DefinitionRequirement[] dreqs = entry.getRequires();
    for(DefinitionRequirement dr: dreqs) {
      ConfigurationReference[] conf = dr.getConfigurationReferences();
      for(ConfigurationReference ref: conf) {
        String type = ref.getType();
        String version = ref.getVersion();

        DefinitionType dt = new DefinitionType();
        dt.setType(type);
        dt.setVersion(version);
        ConfigurationDefinition definition;
        try {
          definition = manager.getConfigurationDefinition(dt);
        } catch(Exception e) {
          String trace = resource.getString("CM-E0001");
          LoggingUtil.log(getClass(), Level.ERROR, trace, e);
          throw new ConfigurationException(trace);
        }

        // If we can not find the configuration definition, we throw an exception
        if(definition == null) {
          String trace = resource.getString("CM-E0003");
          String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
          LoggingUtil.log(getClass(), Level.ERROR, message);
          throw new ConfigurationException(message);
        }

        // Now create the shared configuration object only if it does not exist in the environment
        Configuration configuration;
        // First case, type absent from the environment: a full instance with default data is added
        // to the environment, and a clone is attached to the server.
        if(!allConfigurations.contains(type)) {
          configuration = new Configuration();
          configuration.setID(0);
          configuration.setName(type);
          configuration.setType(type);
          configuration.setVersion(version);
          configuration.setHidden(definition.isHidden());
          configuration.setDescription(type);
          configuration.setReference(false);

          configuration.setEditor(definition.getConfigurationEditor().getResource());
          configuration.setData( addDataFromDefault (definition.getConfigurationFile().getDefault()) );

          environment.addConfiguration(configuration);

          // In the above a weaker assumption is made that one shared configuration is mapped by
          // at most one server in the environment.
          configuration = (Configuration) configuration.clone();
          // The TSA configuration type is the exception: its server copy is hidden and not a
          // reference, while every other type's server copy is marked as a reference.
          if(ConfigurationTypes.TSA_CONFIGURATION.toString().equals(type)) {
            configuration.setReference(false);
            configuration.setHidden(true);
          } else {
            configuration.setReference(true);
          }

          ls.addConfiguration(configuration);
        } else {
          // Second case, type already in the environment: the server gets a configuration with no
          // data set, whose flags decide whether it links to the environment's copy.
          configuration = new Configuration();
          configuration.setID(0);
          configuration.setName(type);
          configuration.setType(type);
          // For example, override "false" gives hidden true and reference false with the requested
          // version; override null or "true" gives reference true with visibility from the
          // definition.
          if(ref.getOverride()!= null && !Boolean.valueOf(ref.getOverride())) {

            configuration.setHidden(true);

            // We override the values here since the configuration may be of the
            // same type with a different version. After the definition has been retrieved
            // based on the version requirement, we will have the complete information to
            // finish the instance of the configuration.
            configuration.setReference(false);
            configuration.setVersion(version);
            configuration.setDescription(type);

          } else {
            configuration.setHidden(definition.isHidden());
            configuration.setReference(true);
          }

          ls.addConfiguration(configuration);
        }

      }
    }
  }

  /**
   * Reads the default data file of a configuration from the engine configurations directory.
   * @param confDefaultPath
   * @return the content of the default data file
   * @throws ConfigurationException
   */
  private byte[] addDataFromDefault(String confDefaultPath) throws ConfigurationException {
	String instanceHome;
	// Read on every call rather than cached, so a change to server.home after construction affects
	// data files but not the password manager paths.
	if ((instanceHome = System.getProperty("server.home")) == null) {
	  instanceHome = ".";
	}
	try {
      String configFilePath ;
      // A leading slash or backslash gets a dot in front so the path stays under the
      // configurations directory: "/a/default.xml" becomes "./a/default.xml" and resolves under
      // home/data/engine/configurations. The path must be non-empty, since charAt(0) is read
      // first.
      String defaultPath=confDefaultPath.charAt(0)=='\\' || confDefaultPath.charAt(0)=='/' ? '.'+ confDefaultPath : confDefaultPath;
      configFilePath = instanceHome + File.separator + "data" + File.separator + "engine" +
                       File.separator + "configurations" + File.separator + defaultPath;
      File file = new File(configFilePath);
      // The buffer is sized from the file length cast to int, and the file is read until it is
      // full. A missing file gives length 0, and then opening it throws an IOException that is
      // wrapped.
      byte[] fileByteArray = new byte[(int)file.length()];
      try (FileInputStream fis = new FileInputStream(file)) {
        fis.readNBytes(fileByteArray, 0, fileByteArray.length);
      }
      return fileByteArray;

	} catch(IOException e){
      // The IOException is wrapped whole, so unlike the repository translations the cause is kept.
      throw new ConfigurationException(e);
    }
  }

  /**
   * This creates the actual connection information for the servers that are
   * newly added to the environment.
   *
   * Servers that already have endpoints, or that are already persisted, are skipped.
   *
   * @param servers
   *
   * @throws ConfigurationException
   */
  private void addEndpointsFromRequirements(LogicalServer[] servers)
  throws ConfigurationException {
    // Fill in the endpoints now
    for(LogicalServer ls: servers) {
      // Only new servers without endpoints are handled
      if(ls.getID() != 0) continue;
      // Servers that already have any endpoint are skipped; this keeps a later pass, such as the
      // one run per template, from adding the same outbound endpoints again.
      LogicalServerEndpoint[] lse = ls.getEndpoints();
      if(lse.length > 0) continue;

      // Get the list of endpoints requested by this server
      DefinitionType dt = new DefinitionType();
      dt.setType(ls.getType());
      dt.setVersion(ls.getVersion());
      LogicalServerDefinition entry;
      try  {
        // The definition is looked up again from the server's stored type and version instead of
        // being passed in.
        entry = manager.getLogicalServerDefinition(dt);
      } catch(Exception e) {
        String trace = resource.getString("CM-E0001");
        LoggingUtil.log(getClass(), Level.ERROR, trace, e);
        throw new ConfigurationException(trace);
      }

      if(entry == null) {
        String trace = resource.getString("CM-E0002");
        String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
        LoggingUtil.log(getClass(), Level.ERROR, message);
        throw new ConfigurationException(message);
      }

      DefinitionRequirement[] dreqs = entry.getRequires();
      for(DefinitionRequirement dr: dreqs) {
        EndpointReference[] reqRefs = dr.getEndpointReferences();
        // One outbound endpoint per endpoint reference across all requirements of the definition;
        // it is added to ls even when no provider exists.
        for(EndpointReference ref: reqRefs) {
          // Create an endpoint for the server to communicate with the server that provides
          // the requested reference
          LogicalServerEndpoint epp = getEndpointForReference(ref, servers);
          // Outbound endpoints added here never pass the INBOUND test in getEndpointForReference,
          // so wiring one server does not create providers for the next.
          ls.addEndpoint(epp);
        }
      }
    }
  }

  /**
   * This method checks if there is a provider of the endpoint inside the environment and
   * connects to it, if possible
   *
   * @param ref
   * @param servers
   * @return the connecting endpoint, referring to the provider if one was found
   *
   * @throws ConfigurationException
   */
  private LogicalServerEndpoint getEndpointForReference(EndpointReference ref,
      LogicalServer[] servers) throws ConfigurationException {

    // Scans the servers in array order, and each server's endpoints in order, returning on the
    // first inbound endpoint whose type equals the reference type; the requesting server itself is
    // included. For example, if S1 and S2 both expose an inbound endpoint of type T with IDs 5 and
    // 9, the new endpoint refers to 5.
    for(LogicalServer ls: servers) {
      LogicalServerEndpoint[] lse = ls.getEndpoints();
      for(LogicalServerEndpoint epp: lse) {
        // Direction 1 is a listening endpoint
        if(epp.getType().equals(ref.getType()) &&
        epp.getDirection() == LogicalServerEndpoint.INBOUND) {

          // Create an endpoint for the server to communicate with the server that provides
          // the requested reference; direction 2 is a connecting endpoint
          LogicalServerEndpoint endpoint = new LogicalServerEndpoint();
          endpoint.setID(0);
          endpoint.setLogicalServerID(0);
          endpoint.setAssignmentID(0);
          endpoint.setName(ref.getName());
          endpoint.setType(ref.getType());
          endpoint.setDirection(LogicalServerEndpoint.OUTBOUND);
          // The link is the provider endpoint's ID, so only a persisted provider gives a non-zero
          // reference.
          endpoint.setEndpointReferenceID(epp.getID());
          return endpoint;
        }
      }
    }

    // No provider found: return a connecting endpoint without a reference.
    LogicalServerEndpoint endpoint = new LogicalServerEndpoint();
    // Fallback with the same name, type and direction but reference ID 0; the server still
    // receives the endpoint, so a missing provider does not fail the call.
    endpoint.setID(0);
    endpoint.setLogicalServerID(0);
    endpoint.setAssignmentID(0);
    endpoint.setName(ref.getName());
    endpoint.setType(ref.getType());
    endpoint.setDirection(LogicalServerEndpoint.OUTBOUND);
    endpoint.setEndpointReferenceID(0); // Null endpoint reference
    return endpoint;
  }

  @Override
  public LogicalServer updateLogicalServer(LogicalServer logicalServer)
  throws ConfigurationException {
    try {
      return repository.updateLogicalServer(logicalServer);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deleteLogicalServer(long logicalServerId)
  throws ConfigurationException {
    try {
      repository.deleteLogicalServer(logicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Clones the detailed server and stores it through addLogicalServer with true, whereas
   * addLogicalServer passes false.
   */
  @Override
  public LogicalServer copyLogicalServer(long logicalServerId)
  throws ConfigurationException {
    try {
      LogicalServer ls = repository.getLogicalServerDetail(logicalServerId);
      LogicalServer cs = (LogicalServer) ls.cloneForCopy();
      return repository.addLogicalServer(cs, true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Adds the clone to a freshly read environment and persists it through updateEnvironment with
   * true; the result is the environment, not the new server.
   */
  @Override
  public Environment copyAndAssignLogicalServer(long logicalServerId, long environmentId)
  throws ConfigurationException {
    try {
      Environment environment = repository.getEnvironmentDetail(environmentId);
      LogicalServer logicalServer = repository.getLogicalServerDetail(logicalServerId);
      LogicalServer ls = (LogicalServer) logicalServer.cloneForCopy();
      environment.addLogicalServer(ls);
      return repository.updateEnvironment(environment, true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServer getLogicalServerByName(String logicalServerName)
  throws ConfigurationException {
    try {
      return repository.getLogicalServer(logicalServerName);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServer getLogicalServerByID(long logicalServerId)
  throws ConfigurationException {
    try {
      return repository.getLogicalServer(logicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServer getLogicalServerDetailByName(String logicalServerName)
  throws ConfigurationException {
    try {
      return repository.getLogicalServerDetail(logicalServerName);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServer getLogicalServerDetailByID(long logicalServerId)
  throws ConfigurationException {
    try {
      return repository.getLogicalServerDetail(logicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServer[] getLogicalServers() throws ConfigurationException  {
    List<LogicalServer> servers;
    try {
      servers = repository.getLogicalServers();
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
    return servers.toArray(new LogicalServer[servers.size()]);
  }

  @Override
  public void assignLogicalServer(LogicalServer logicalServer, Environment environment)
  throws ConfigurationException {
    try {
      repository.assign(logicalServer, environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void unassignLogicalServer(LogicalServer logicalServer, Environment environment)
  throws ConfigurationException {
    try {
      repository.unassign(logicalServer, environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServerEndpoint addLogicalServerEndpoint(LogicalServerEndpoint endpoint)
  throws ConfigurationException {
    try {
      return repository.addLogicalServerEndpoint(endpoint);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void updateLogicalServerEndpoint(LogicalServerEndpoint endpoint)
  throws ConfigurationException {
    try {
      repository.updateLogicalServerEndpoint(endpoint);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * The array is copied into an ArrayList, which, unlike the fixed-size view from Arrays.asList,
   * can grow or shrink.
   */
  @Override
  public void updateLogicalServerEndpoints(LogicalServerEndpoint[] endpoints)
  throws ConfigurationException {
    List<LogicalServerEndpoint> eps = new ArrayList<LogicalServerEndpoint>();
    eps.addAll(Arrays.asList(endpoints));
    try {
      repository.updateLogicalServerEndpoints(eps);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deleteLogicalServerEndpoint(long endpointId)
  throws ConfigurationException {
    try {
      repository.deleteLogicalServerEndpoint(endpointId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServerEndpoint getLogicalServerEndpoint(long endpointId)
  throws ConfigurationException {
    try {
      return repository.getLogicalServerEndpoint(endpointId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public LogicalServerEndpoint[] getLogicalServerEndpoints(long logicalServerId)
  throws ConfigurationException {
    List<LogicalServerEndpoint> endpoints;
    try {
      endpoints = repository.getLogicalServerEndpoints(logicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
    return endpoints.toArray(new LogicalServerEndpoint[endpoints.size()]);
  }

  /**
   * Three repository overloads of addConfiguration are used here and below: plain, with an
   * environment, and with a logical server; copyConfiguration uses a fourth that takes true.
   */
  @Override
  public Configuration addConfiguration(Configuration configuration)
  throws ConfigurationException {
    try {
      return repository.addConfiguration(configuration);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration addConfigurationToEnvironment(Configuration configuration,
      Environment environment) throws ConfigurationException {
    try {
      return repository.addConfiguration(configuration, environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration addConfigurationToLogicalServer(Configuration configuration,
      LogicalServer logicalServer) throws ConfigurationException {
    try {
      return repository.addConfiguration(configuration, logicalServer);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration updateConfiguration(Configuration configuration)
  throws ConfigurationException {
    try {
      return repository.updateConfiguration(configuration);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration copyConfiguration(long configurationId)
  throws ConfigurationException {
    try {
      Configuration oc = repository.getConfigurationDetail(configurationId);
      Configuration configuration = (Configuration) oc.cloneForCopy();
      return repository.addConfiguration(configuration, true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Like copyAndAssignLogicalServer, the clone is attached to a freshly read environment and the
   * whole environment is written back.
   */
  @Override
  public Environment copyConfigurationAndAssignToEnvironment(long configurationId,
      long environmentId) throws ConfigurationException {
    try {
      Environment environment = repository.getEnvironmentDetail(environmentId);
      Configuration oc = repository.getConfigurationDetail(configurationId);
      Configuration configuration = (Configuration) oc.cloneForCopy();
      environment.addConfiguration(configuration);
      return repository.updateEnvironment(environment, true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Server-side counterpart: the clone goes onto the server detail, which is persisted through
   * updateLogicalServer with true.
   */
  @Override
  public LogicalServer copyConfigurationAndAssignToServer(long configurationId,
      long logicalServerId) throws ConfigurationException {
    try {
      LogicalServer server = repository.getLogicalServerDetail(logicalServerId);
      Configuration oc = repository.getConfigurationDetail(configurationId);
      Configuration configuration = (Configuration) oc.cloneForCopy();
      server.addConfiguration(configuration);
      return repository.updateLogicalServer(server, true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deleteConfiguration(long configurationId)
  throws ConfigurationException {
    try {
      repository.deleteConfiguration(configurationId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration getConfigurationByName(String configurationName)
  throws ConfigurationException {
    try {
      return repository.getConfiguration(configurationName);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration getConfigurationByID(long configurationId)
  throws ConfigurationException {
    try {
      return repository.getConfiguration(configurationId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration[] getConfigurations() throws ConfigurationException  {
    try {
      List<Configuration> configurations = repository.getConfigurations();
      return configurations.toArray(new Configuration[configurations.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }


  @Override
  public void assignConfigurationToEnvironment(Configuration configuration,
      Environment environment) throws ConfigurationException {
    try {
      repository.assign(configuration, environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void unassignConfigurationFromEnvironment(Configuration configuration,
      Environment environment) throws ConfigurationException {
    try {
      repository.unassign(configuration, environment);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void assignConfigurationToLogicalServer(Configuration configuration,
      LogicalServer logicalServer) throws ConfigurationException {
    try {
      repository.assign(configuration, logicalServer);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void unassignConfigurationFromLogicalServer(Configuration configuration,
      LogicalServer logicalServer) throws ConfigurationException{
    try {
      repository.unassign(configuration, logicalServer);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Both conversions pass the environment, server and configuration IDs straight through; the work
   * happens in the repository.
   */
  @Override
  public Configuration convertInstanceToReference(long environmentId,
      long logicalServerId, long configurationId) throws ConfigurationException {
    try {
      return repository.convertInstanceToReference(environmentId,
          logicalServerId, configurationId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public Configuration convertReferenceToInstance(long environmentId,
      long logicalServerId, long configurationId) throws ConfigurationException {
    try {
      return repository.convertReferenceToInstance(environmentId,
          logicalServerId, configurationId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public PhysicalServer addPhysicalServer(PhysicalServer physicalServer)
  throws ConfigurationException {
    try {
      return repository.addPhysicalServer(physicalServer);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public PhysicalServer updatePhysicalServer(PhysicalServer physicalServer)
  throws ConfigurationException {
    try {
      return repository.updatePhysicalServer(physicalServer);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deletePhysicalServer(long physicalServerId)
  throws ConfigurationException {
    try {
      repository.deletePhysicalServer(physicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public PhysicalServer getPhysicalServerByName(String physicalServerName)
  throws ConfigurationException {
    try {
      return repository.getPhysicalServer(physicalServerName);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public PhysicalServer getPhysicalServerByID(long physicalServerId)
  throws ConfigurationException {
    try {
      return repository.getPhysicalServer(physicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public PhysicalServer[] getPhysicalServers() throws ConfigurationException  {
    try {
      List<PhysicalServer> servers = repository.getPhysicalServers();
      return servers.toArray(new PhysicalServer[servers.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public PhysicalServer[] getPhysicalServersForEnvironment(long environmentId)
  throws ConfigurationException  {
    try {
      List<PhysicalServer> physicalServer = repository.getPhysicalServers(environmentId);
      return physicalServer.toArray(new PhysicalServer[physicalServer.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Builds one new inbound endpoint per endpoint definition of the server's type and version and
   * hands them to the repository along with both IDs. Unlike assignPhysicalServers, existing
   * endpoints are not reused by name: each call creates fresh endpoints with ID 0.
   */
  @Override
  public void assignPhysicalServer(long logicalServerId, long physicalServerId)
  throws ConfigurationException {
    try {

      // Only the type and version of this object are read.
      LogicalServer ls = repository.getLogicalServer(logicalServerId);

      // Create the endpoints for the server by instantiating the endpoint definitions
      DefinitionType dt = new DefinitionType();
      dt.setType(ls.getType());
      dt.setVersion(ls.getVersion());
      LogicalServerDefinition entry ;
      try {
        entry = manager.getLogicalServerDefinition(dt);
      } catch(Exception e) {
        String trace = resource.getString("CM-E0001");
        LoggingUtil.log(getClass(), Level.ERROR, trace, e);
        throw new ConfigurationException(trace);
      }

      if(entry == null) {
        String trace = resource.getString("CM-E0002");
        String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
        LoggingUtil.log(getClass(), Level.ERROR, message);
        throw new ConfigurationException(message);
      }

      EndpointDefinition[] endpoints = entry.getEndpointDefinitions();

      List<LogicalServerEndpoint> eps = new ArrayList<LogicalServerEndpoint> ();
      // An empty endpoint definition array gives an empty list, and the repository call still
      // runs.
      for(EndpointDefinition ed: endpoints) {

        LogicalServerEndpoint endpoint = new LogicalServerEndpoint();
        endpoint.setID(0);
        endpoint.setLogicalServerID(0);
        endpoint.setEndpointReferenceID(0);
        endpoint.setName(ed.getName());
        endpoint.setType(ed.getType());
        // Listening endpoint
        endpoint.setDirection(LogicalServerEndpoint.INBOUND);
        endpoint.setPort(ed.getPort());
        endpoint.setProtocol(ed.getProtocol());

        EndpointCredentials ec = ed.getCredentials();
        // Credentials are optional, and without them user and password are not set. With them, the
        // password handle is resolved through pm, and a null result gives the empty string.
        if(ec != null) {
          endpoint.setUser(ec.getUser());
          String handle = ec.getPasswordHandle();
          WmSecureString password = pm.retrievePassword(handle);
          endpoint.setPassword(password != null ? password.toString() : "");
        }

        endpoint.setPath(ed.getPath());
        endpoint.setContainer(ed.getContainer());

        eps.add(endpoint);
      }

      repository.assignPhysicalServer(logicalServerId, physicalServerId, eps) ;
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * The endpoints are computed once, and the same list is passed for every physical server ID; the
   * long array is boxed into a List<Long> in the same order.
   */
  @Override
  public void assignPhysicalServers(long logicalServerId, long[] physicalServerIds)
  throws ConfigurationException {
    try {

      LogicalServer logicalServer = repository.getLogicalServer(logicalServerId);
      // Create the endpoints for the server by instantiating the endpoint definitions
      List<LogicalServerEndpoint> es = assignLogicalServerEndpoints(logicalServer);

      List<Long> servers = new ArrayList<Long>();
      for(long id: physicalServerIds) {
        servers.add(id);
      }

      repository.assignPhysicalServers(logicalServerId, servers , es);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /*
   * Assign default physical server for all logical server in the environment.
   */
  @Override
  public void assignDefaultPhysicalServerForAll(long environmentId)
  throws ConfigurationException {

    // The first physical server of the environment is assigned to all logical servers.
    List<PhysicalServer> lps;
    try {
      lps = repository.getPhysicalServers(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }

    // An environment with no physical servers is rejected with CM-E0007 before the environment
    // detail is read.
    if(lps.size() == 0) {
      String trace = resource.getString("CM-E0007");
      LoggingUtil.log(getClass(), Level.ERROR, trace);
      throw new ConfigurationException(trace);
    }

    // The first element in repository order is chosen; with servers listed as IDs 7 then 3, the ID
    // used is 7.
    long phyServerId = lps.get(0).getID();

    Environment environment;
    try {
      environment = repository.getEnvironmentDetail(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }

    // Maps each logical server's ID to the full endpoint list for its definition, with existing
    // endpoints reused by name.
    Map<Long, List<LogicalServerEndpoint>> mapEndpoints = new HashMap<Long, List<LogicalServerEndpoint>>();

    LogicalServer logicalServers[] = environment.getLogicalServers();

    for(LogicalServer logicalServer : logicalServers) {
      // A missing definition for any one server aborts the whole operation before the repository
      // call.
      List<LogicalServerEndpoint> es = assignLogicalServerEndpoints(logicalServer);
      mapEndpoints.put(logicalServer.getID(), es);
    }

    repository.assignDefaultPhysicalServerForAll(environment,phyServerId,mapEndpoints);
  }

  /*
   * Create endpoint for LogicalServer
   */
  private List<LogicalServerEndpoint> assignLogicalServerEndpoints (LogicalServer logicalServer) throws ConfigurationException {
    // Returns one endpoint per endpoint definition, in definition order; existing endpoints whose
    // names match no definition are left out of the list.
    List<LogicalServerEndpoint> es = new ArrayList<LogicalServerEndpoint>();
    DefinitionType dt = new DefinitionType();
    dt.setType(logicalServer.getType());
    dt.setVersion(logicalServer.getVersion());
    LogicalServerDefinition entry;
    try {
      entry = manager.getLogicalServerDefinition(dt);
    } catch(Exception e) {
      String trace = resource.getString("CM-E0001");
      LoggingUtil.log(getClass(), Level.ERROR, trace, e);
      throw new ConfigurationException(trace);
    }

    if(entry == null) {
      String trace = resource.getString("CM-E0002");
      String message = MessageFormat.format(trace, dt.getType(), dt.getVersion());
      LoggingUtil.log(getClass(), Level.ERROR, message);
      throw new ConfigurationException(message);
    }

    EndpointDefinition[] endpoints = entry.getEndpointDefinitions();
    for(EndpointDefinition ed : endpoints) {
      // An existing endpoint with the same name is reused as it is, keeping its ID, port and other
      // settings; only missing ones are built from the definition.
      LogicalServerEndpoint endpoint = logicalServer.getEndpoint(ed.getName());
      if(endpoint == null) {
        endpoint = new LogicalServerEndpoint();
        endpoint.setID(0);
        endpoint.setLogicalServerID(0);
        endpoint.setEndpointReferenceID(0);
        endpoint.setName(ed.getName());
        endpoint.setType(ed.getType());
        // Listening endpoint
        endpoint.setDirection(LogicalServerEndpoint.INBOUND);
        endpoint.setPort(ed.getPort());
        endpoint.setProtocol(ed.getProtocol());

        EndpointCredentials ec = ed.getCredentials();
        if(ec != null) {
          // Same credential handling as assignPhysicalServer: the handle goes to pm, and a null
          // password becomes the empty string.
          String handle = ec.getPasswordHandle();
          endpoint.setUser(ec.getUser());
          WmSecureString password = pm.retrievePassword(handle);
          endpoint.setPassword( password != null? password.toString(): "");
        }
        endpoint.setPath(ed.getPath());
        endpoint.setContainer(ed.getContainer());
      }
      es.add(endpoint);
    }
    return es;
  }

  @Override
  public void unassignPhysicalServer(long logicalServerId, long physicalServerId)
  throws ConfigurationException {
    try {
      repository.unassignPhysicalServer(logicalServerId, physicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void unassignAllPhysicalServers(long logicalServerId)
  throws ConfigurationException {
    try {
      repository.unassignAllPhysicalServers(logicalServerId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * The four assignment queries differ only in the repository method and filter argument; each
   * returns an array sized to the repository's list.
   */
  @Override
  public ServerAssignment[] getServerAssignments() throws ConfigurationException  {
    try {
      List<ServerAssignment> assignments = repository.getServerAssignments();
      return assignments.toArray(new ServerAssignment[assignments.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public ServerAssignment[] getServerAssignmentsForLogicalServer(long logicalServerId)
  throws ConfigurationException  {
    try {
      List<ServerAssignment> assignments = repository.getServerAssignmentsForLogicalServer(logicalServerId);
      return assignments.toArray(new ServerAssignment[assignments.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public ServerAssignment[] getLogicalServersAndAssignments(long environmentId)
  throws ConfigurationException  {
    try {
      List<ServerAssignment> assignments = repository.getLogicalServersAndAssignments(environmentId);
      return assignments.toArray(new ServerAssignment[assignments.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public ServerAssignment[] getServerAssignmentsForEnvironment(
      long environmentId) throws ConfigurationException  {
    try {
      List<ServerAssignment> assignments = repository.getServerAssignmentsForEnvironment(environmentId);
      return assignments.toArray(new ServerAssignment[assignments.size()]);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Passes the IDs and the removeEncoding flag straight to the repository and returns its bytes
   * unchanged.
   */
  @Override
  public byte[] serialize(long[] environmentIDs, boolean removeEncoding) throws ConfigurationException {
    try {
      return repository.serialize(environmentIDs, removeEncoding);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public void deserialize(byte[] data) throws ConfigurationException {
    try {
      repository.deserialize(data);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * A new validator is created per call with the shared repository and definition manager, so no
   * validator state survives between calls.
   */
  @Override
  public ValidationResult validate(long environmentId) throws ConfigurationException {
    ConfigurationValidator validator = new ConfigurationValidator(repository, manager);
    try {
      return validator.validate(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * deploy and redeploy share ConfigurationDeployer.deploy and differ only in the boolean passed:
   * false here, true in redeploy.
   */
  @Override
  public DeploymentResult deploy(long environmentId) throws ConfigurationException {
    ConfigurationDeployer deployer = new ConfigurationDeployer(repository, manager);
    try {
      return deployer.deploy(environmentId, false);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  @Override
  public DeploymentResult redeploy(long environmentId) throws ConfigurationException {
    ConfigurationDeployer deployer = new ConfigurationDeployer(repository, manager);
    try {
      return deployer.deploy(environmentId, true);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * File deployment uses a separate deployer method, which takes no redeploy flag.
   */
  @Override
  public DeploymentResult deployToFile(long environmentId) throws ConfigurationException {
    ConfigurationDeployer deployer = new ConfigurationDeployer(repository, manager);
    try {
      return deployer.deployToFile(environmentId);
    } catch(RuntimeExceptionAdapter ue) {
      String message = ue.getCause().getMessage();
      throw new ConfigurationException(message);
    }
  }

  /**
   * Builds type-to-version maps of the latest server and configuration definitions and lets
   * SerializedConfigurationsConverter compare the serialized data against them. Every exception,
   * checked or unchecked, is wrapped with its cause kept, unlike in the repository delegates.
   */
  @Override
  public boolean ifExistLowerVersionConfigurations(byte[] data)
  throws ConfigurationException {

    try {
      //fetch the latest logical-server and configuration definitions
      DefinitionType[] latestConfigurationDefinitionTypes=    manager.getLatestConfigurationDefinitionTypes();
      DefinitionType[] latestLogicalServerDefinitionTypes=    manager.getLatestLogicalServerDefinitionTypes();

      //Construct the hashmaps of type,value using the latest logical server and configuration definitions
      Map<String, String> latestLogicalServerDefinitionTypesMap = definitionTypeToMap(latestLogicalServerDefinitionTypes);
      Map<String, String> latestConfigurationDefinitionTypesMap = definitionTypeToMap(latestConfigurationDefinitionTypes);

      //pass all these details to the convertor to check if lower version configurations exist are not
      return SerializedConfigurationsConverter.ifExistLowerVersionConfigurations(
          data, latestLogicalServerDefinitionTypesMap, latestConfigurationDefinitionTypesMap);

    }catch(Exception e){
      throw new ConfigurationException(e);
    }

  }

  /**
   * Later entries win on duplicate types: A at version 1 followed by A at version 2 maps A to 2;
   * an empty array gives an empty map.
   */
  private Map<String, String> definitionTypeToMap(
      DefinitionType[] definitionTypes) {

    Map<String, String> definitionTypesMap = new HashMap<String, String>();

    for (int i = 0; i < definitionTypes.length; i++) {
      definitionTypesMap.put(definitionTypes[i].getType() , definitionTypes[i].getVersion());
    }

    return definitionTypesMap;
  }

  /**
   * Besides the version maps, loads every latest configuration definition and reads each one's
   * default data file fully into memory. It then passes the data streams and editor resources,
   * keyed by type, to the converter.
   */
  @Override
  public byte[] convertConfigurationsToCurrentVersion(byte[] data)
  throws ConfigurationException {
    try {

      //fetch the latest logical-server and configuration definitions

      DefinitionType[] latestConfigurationDefinitionTypes=    manager.getLatestConfigurationDefinitionTypes();
      DefinitionType[] latestLogicalServerDefinitionTypes=    manager.getLatestLogicalServerDefinitionTypes();

      //Construct the hashmaps of type,value using the latest logical server and configuration definitions
      Map<String, String> latestLogicalServerDefinitionTypesMap = definitionTypeToMap(latestLogicalServerDefinitionTypes);
      Map<String, String> latestConfigurationDefinitionTypesMap = definitionTypeToMap(latestConfigurationDefinitionTypes);

      //Load the definition data for each configuration definition
      List<ConfigurationDefinition> latestConfigurationDefinitionList = new ArrayList<ConfigurationDefinition>();//fetch the definition objects for each type
      // One definition lookup per latest type, in the same order; any failure here is wrapped by
      // the catch below.
      for(int i=0;i<latestConfigurationDefinitionTypes.length;i++){
        latestConfigurationDefinitionList.add(manager.getConfigurationDefinition(latestConfigurationDefinitionTypes[i]));
      }
      Map<String, ByteArrayInputStream> latestCCSConfigurationDataByType = configurationDefinitionsToMap(latestConfigurationDefinitionList);
      Map<String, String> latestCCSConfigurationEditorsByType = configurationDefinitionEditorsByTypeToMap(latestConfigurationDefinitionList);
      // Call the converter by passing all these details, it actually contains the logic to translate the old xml to new one.
      return SerializedConfigurationsConverter.convertConfigurationsToCurrentVersion(
          data , latestLogicalServerDefinitionTypesMap, latestConfigurationDefinitionTypesMap,
          latestCCSConfigurationDataByType, latestCCSConfigurationEditorsByType);


    }catch(Exception e){
      throw new ConfigurationException(e);
    }
  }

  /**
   * Each stream holds its file fully in memory; on a duplicate type the last loaded stream is
   * kept.
   */
  private HashMap<String, ByteArrayInputStream> configurationDefinitionsToMap(
      List<ConfigurationDefinition> configurationDefinitions) throws IOException {

    HashMap<String, ByteArrayInputStream> definitionsMap = new HashMap<String, ByteArrayInputStream>();

    // Any read failure goes to the caller, which reports it as a ConfigurationException.
    for (ConfigurationDefinition configurationDefinition : configurationDefinitions){
      ByteArrayInputStream inputStream = loadConfigurationDefinitionData(configurationDefinition);
      definitionsMap.put(configurationDefinition.getType(), inputStream);
    }


    return definitionsMap;

  }

  /**
   * Editor resource per type, with the last one winning on duplicates, in the same iteration order
   * as configurationDefinitionsToMap.
   */
  private HashMap<String, String> configurationDefinitionEditorsByTypeToMap(List<ConfigurationDefinition> configurationDefinitions) {

    HashMap<String, String> definitionsMap = new HashMap<String, String>();
    for (ConfigurationDefinition configurationDefinition : configurationDefinitions){
      definitionsMap.put(configurationDefinition.getType(),configurationDefinition.getConfigurationEditor().getResource());


    }

    return definitionsMap;
  }

  private ByteArrayInputStream loadConfigurationDefinitionData(ConfigurationDefinition configurationDefinition) throws IOException {

    // Unlike addDataFromDefault, this takes server.home with no "." fallback, and the directory
    // comes from ccs.configurations.path in a classpath resource rather than the fixed
    // data/engine/configurations layout.
    String base = System.getProperty("server.home");
    ClassLoader aLoader = this.getClass().getClassLoader();
    Properties cmResources = new Properties();
    // The properties resource is reloaded from the classpath on every call, which means once per
    // definition during a conversion.
    try (InputStream is = aLoader.getResourceAsStream("ccs/defaults/resource.properties")) {
      cmResources.load(is);
    }

    String ccsConfigsPath = cmResources.getProperty("ccs.configurations.path");
    String configRelativePath = configurationDefinition.getConfigurationFile().getDefault();

    // Replace "./" within configRelativePath with "/"
    configRelativePath = configRelativePath.replaceAll("[.]/","/");

    // Base, directory and relative path are joined with no separators added, after replaceAll has
    // turned every "./" into "/". For example, base /opt/x, path property /conf and default
    // ./a/d.xml give /opt/x/conf/a/d.xml.
    String combinedPath = base + ccsConfigsPath + configRelativePath;


    File inputFile = new File(combinedPath);
    // Sized by the file length and read until it is full.
    byte[] fileByteArray = new byte[(int)inputFile.length()];
    try (FileInputStream fileInputStream = new FileInputStream(inputFile)) {
      fileInputStream.readNBytes(fileByteArray, 0, fileByteArray.length);
    }
    // The try-with-resources above has already closed the file, and the bytes are returned as an
    // in-memory stream.
    return new ByteArrayInputStream(fileByteArray);

  }
}
