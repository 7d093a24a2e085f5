/*
 * Pushes an environment's stored configuration to the physical servers it is assigned to, either
 * live through a remote agent or packed into a zip archive. Both public methods first read from
 * the repository the environment, its server assignments, its states and every pool configuration,
 * and build one cluster membership registry for the whole environment. They then walk the assigned
 * logical servers and build one set of files for each: identity, endpoint registry, cluster and
 * cache files, JDBC aliases and pools, and server configurations. deploy sends only what changed
 * since each assignment's deployed timestamp, unless redeploy is set, and stamps each assignment
 * it sends to. deployToFile writes everything under a target/server/config prefix and adds
 * password manager files. Both end by writing the environment's "Deployed" state, which is active
 * only when status is still 1.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.DeploymentException;
import com.talrero.ccs.common.DeploymentResult;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentContentsGenerator;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.ccs.common.definition.ConfigurationDefinition;
import com.talrero.ccs.common.definition.ConfigurationTypes;
import com.talrero.ccs.common.definition.DefinitionType;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.common.definition.LogicalServerDefinition;
import com.talrero.ccs.common.definition.RepositoryDefinition;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.ccs.engine.ws.RemoteAgent;
import com.talrero.ccs.engine.ws.RemoteAgentFactory;
import com.talrero.ccs.engine.ws.RemoteContext;
import com.talrero.ccs.engine.ws.RemoteUpdate;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.optimize.common.system.EndpointRegistry;
import com.talrero.optimize.common.system.Identity;
import com.talrero.optimize.common.system.MembershipRegistry;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides the deployment functionality to the engine.
 */
public class ConfigurationDeployer
{
  /**
   * Source of environments, assignments, states and pools, and the store that receives new deploy
   * timestamps and environment states.
   */
  private IModelRepository repository;
  /**
   * Resolves logical server, repository and configuration definitions by type and version. Any
   * exception from a lookup is wrapped in RuntimeExceptionAdapter and ends the whole deployment.
   */
  private IDefinitionManager dm;

  /**
   * Message formats keyed by DEPLOY-* codes, plus the name of the agent endpoint used to reach
   * each target.
   */
  private static ResourceBundle resource =
    ResourceBundle.getBundle("com.talrero.ccs.engine.EngineResources");

  /**
   * Ends every line appended to the operations and details buffers.
   */
  private static String LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * Used when the agent endpoint's path is null or empty.
   */
  private static String DEFAULT_PATH = "/services/IRemoteConfiguration.wsdl";
  /**
   * Agent container used only when the endpoint's container is null; an empty string is passed to
   * the factory unchanged.
   */
  private static String DEFAULT_CONTAINER = "glue";

  /**
   * Creates a ConfigurationDeployer with a repository and a definition manager.
   *
   * @param repository Repository
   * @param dm DefinitionManager
   */
  public ConfigurationDeployer(IModelRepository repository, IDefinitionManager dm)
  {
    this.repository = repository;
    this.dm = dm;
  }

  /**
   * Deploys logical servers in an environment to their target physical servers. This method
   * deploys only those servers that have changed or targets that are newly assigned.
   *
   * @param id ID of the environment
   * @param redeploy Whether to redeploy the server assignments
   * @return DeploymentResult
   */
  public DeploymentResult deploy(long id, boolean redeploy)
  {
    // 1 means every target succeeded. Any failed remote update sets 2, and nothing sets it back to
    // 1.
    int status = 1;
    // Gathers one report block per target, then the closing environment line. The buffer is
    // returned as the result's details.
    StringBuffer details = new StringBuffer();

    LoggingUtil.log(getClass(), Level.DEBUG, "generating membership registry for environment");

    // All later lookups of logical servers, configurations and the TSA URL go through this
    // detailed environment object, not through the copies held by assignments.
    Environment environment = this.repository.getEnvironmentDetail(id);

    // Only used to find an existing "Deployed" state, so that updateDeploymentState updates it
    // instead of adding a new one.
    List<EnvironmentState> states = this.repository.getEnvironmentStates(id);
    List<ServerAssignment> assignments = this.repository.getServerAssignmentsForEnvironment(id);
    // Every pool in the repository, not only those of this environment. Pools that no alias of a
    // server needs are sent as deletes further down.
    List<PoolConfiguration> pools = this.repository.getPoolConfigurations();

    // Keyed by state name; if two states share a name, the later one in the list wins.
    HashMap<String, EnvironmentState> stateMap = new HashMap<String, EnvironmentState>();
    for (EnvironmentState state : states)
    {
      stateMap.put(state.getName(), state);
    }

    // Built once and shared by all targets. Null when no assigned logical server has a clustered
    // definition.
    MembershipRegistry membership = generateMembershipRegistry(environment, assignments);

    // These buffers stay null unless cacheRequired is true. They are read only inside the branch
    // that checks cacheRequired.
    byte[] localCacheConfiguration = null;
    byte[] localCacheConfigurationV820 = null;
    byte[] replicatedCacheConfiguration = null;
    byte[] replicatedCacheConfigurationV820 = null;
    byte[] distributedCacheConfiguration = null;
    // Classpath prefix used for the cache templates and for the TSA files loaded further down.
    String utilPath = "com/talrero/configuration/util/";

    // Cache templates are loaded, and the cache updates below sent, only when a clustered member's
    // host changed, a clustered assignment was never deployed, or redeploy is set.
    boolean cacheRequired = membershipRegistryRequired(assignments) || redeploy;
    // A missing or unreadable template throws before any target is contacted, so nothing is sent.
    if (cacheRequired)
    {
      LoggingUtil.log(getClass(), Level.DEBUG, "generating membership registry for environment");
      localCacheConfiguration = loadCacheConfigurationFromDefault(utilPath + "webm-local-cache-config.xml");
      localCacheConfigurationV820 = loadCacheConfigurationFromDefault(utilPath + "webm-local-cache-config-820.xml");
      replicatedCacheConfiguration = loadCacheConfigurationFromDefault(utilPath + "webm-replicated-cache-config.xml");
      replicatedCacheConfigurationV820 = loadCacheConfigurationFromDefault(utilPath + "webm-replicated-cache-config-820.xml");
      distributedCacheConfiguration = loadCacheConfigurationFromDefault(utilPath + "webm-distributed-cache-config.xml");
    }

    // A failed remote update is logged and the loop goes on to the next assignment. A missing
    // definition or a failed definition lookup throws and ends the whole deployment, with no
    // environment state update.
    for (ServerAssignment assignment : assignments)
    {
      // The deploy timestamp of this assignment is the baseline for every change check below. When
      // it is 0, any item with a positive created or updated time counts as changed.
      long timestamp = assignment.getDeployed();

      // Lists the steps taken for this target. It is copied into details after the remote call,
      // whether the call succeeds or fails.
      StringBuffer operations = new StringBuffer();

      PhysicalServer target = assignment.getPhysicalServer();

      // Matches the assignment's logical server ID against the environment's servers. The
      // environment's copy carries the endpoints, aliases and configurations used below.
      LogicalServer server = getServerFromEnvironment( environment, assignment );
      Objects.requireNonNull( server,
          "Cannot get LogicalServer from environment with name=" + environment.getName()
          + " and assignment with id=" + assignment.getID() );

      ArrayList<RemoteUpdate> updates = new ArrayList<RemoteUpdate>();

      LoggingUtil.log(getClass(), Level.DEBUG, "processing assignment: logical=" + server.getName() + " physical=" + target.getName());

      LoggingUtil.log(getClass(), Level.DEBUG, "retrieving logical server definition");
      // Definitions are keyed by the pair of type and version. The same pair is looked up again
      // for each assignment by the membership helpers.
      DefinitionType type = new DefinitionType();
      type.setType(server.getType());
      type.setVersion(server.getVersion());
      LogicalServerDefinition definition = null;
      try
      {
        definition = this.dm.getLogicalServerDefinition(type);
      }
      catch(Exception e)
      {
        throw new RuntimeExceptionAdapter(e);
      }

      // No definition for a type and version that is in use: the message is logged and deployment
      // stops.
      if (definition == null)
      {
        String format = resource.getString("DEPLOY-E0002");
        String message = MessageFormat.format(format, new Object[] {type.getType(), type.getVersion()});
        LoggingUtil.log(getClass(), Level.ERROR, message);

        DeploymentException e = new DeploymentException(message );
        throw new RuntimeExceptionAdapter(e);
      }

      // Servers whose definition is not a deployment target get no updates, no remote call and no
      // timestamp change.
      if (!definition.isConfigured())
      {
        LoggingUtil.log(getClass(), Level.DEBUG, "logical server " + server.getName()
              + " is not a deployment target" );
        continue;
      }

      // Reused for every update built below. Each branch assigns a fresh RemoteUpdate before it
      // adds it to the list.
      RemoteUpdate update = null;

      // The identity file is sent when the logical server itself was created or updated after the
      // last deploy, or when redeploy is set.
      if (updatedAfterDeploy(timestamp, server.getCreated(), server.getUpdated()) || redeploy)
      {
        LoggingUtil.log(getClass(), Level.DEBUG, "generating system identity configuration");

        operations.append(resource.getString("DEPLOY-M0009"));
        operations.append(LINE_SEPARATOR);

        Identity identity = new Identity();

        identity.setID(server.getID());
        identity.setName(server.getName());
        identity.setType(server.getType());
        identity.setVersion(server.getVersion());

        update = new RemoteUpdate();
        update.setType(RemoteUpdate.Type.UPDATE);
        // URIs starting with "./" are relative to the target's configuration root. deployToFile
        // joins the same paths onto its zip prefix.
        update.setURI("./system/Identity.xml");

        try
        {
          update.setBytes(identity.toXML());
        }
        catch(Exception ignore)
        {
        }

        updates.add(update);
      }

      LogicalServerEndpoint[] endpoints = server.getEndpoints();

      // Checks every physical server in the environment, not just this target, because consumed
      // endpoints resolve to other servers' hosts. A change to any host or to one of this server's
      // endpoints rebuilds the registry.
      if (physicalServersUpdated(timestamp, assignments) ||
          serverEndpointsUpdated(timestamp, endpoints) || redeploy)
      {
        LoggingUtil.log(getClass(), Level.DEBUG, "generating system endpoint registry");

        // The registry lists this server's provided endpoints on its own target host and its
        // consumed endpoints on their providers' hosts.
        EndpointRegistry registry = generateEndpointRegistry(assignments, target,
              environment.getLogicalServers(), server);
        operations.append(resource.getString("DEPLOY-M0010"));
        operations.append(LINE_SEPARATOR);

        update = new RemoteUpdate();
        update.setType(RemoteUpdate.Type.UPDATE);
        update.setURI("./system/EndpointRegistry.xml");

        try
        {
          update.setBytes(registry.toXML());
        }
        catch(Exception ignore)
        {
        }

        updates.add(update);
      }

      // When the environment has any clustered member, the cluster file goes to every configured
      // server on every deploy, whether or not that server is clustered and with no timestamp
      // check.
      if (membership != null)
      {
        LoggingUtil.log(getClass(), Level.DEBUG, "generating membership management registry");

        operations.append(resource.getString("DEPLOY-M0004"));
        operations.append(LINE_SEPARATOR);

        update = new RemoteUpdate();
        update.setType(RemoteUpdate.Type.UPDATE);
        update.setURI("./Cluster/ClusterConfig.xml");

        try
        {
          update.setBytes(membership.toXML());
        }
        catch(Exception ignore)
        {
        }

        updates.add(update);
      }

      // Cache files go only to clustered servers, and only when the templates were loaded. Since
      // membership is not null, it holds at least one member.
      if (membership != null && definition.isClustered() && cacheRequired)
      {
        List<MembershipRegistry.Member> members = membership.getMembers();

        // For these two type strings the choice is binary. Example: 1 member gets the local 8.2.0
        // template, while 2 or 5 members get the replicated 8.2.0 template.
        if (definition.getType().equals("Analytic Engine v8.0.3.0") ||
            definition.getType().equals("Analytic Engine v8.2.0.0"))
        {
          byte[] config = members.size() > 1 ? replicatedCacheConfigurationV820 : localCacheConfigurationV820;

          update = new RemoteUpdate();
          update.setType(RemoteUpdate.Type.UPDATE);
          update.setURI("./Caching/webm-cache-config.xml");
          update.setBytes(config);

          updates.add(update);
        }
        else if (definition.getType().equals("Analytic Engine v8.2.1.0"))
        {
          byte[] config;

          // For this type the member count chooses among three templates: 1 gives local, 2 gives
          // replicated, 3 or more gives distributed. A count of 0 cannot reach here, because
          // membership is null when it has no members.
          int size = members.size();

          if (size == 1)
          {
            config = localCacheConfiguration;
          }
          else if (size == 2)
          {
            config = replicatedCacheConfiguration;
          }
          else
          {
            config = distributedCacheConfiguration;
          }

          update = new RemoteUpdate();
          update.setType(RemoteUpdate.Type.UPDATE);
          update.setURI("./Caching/webm-cache-config.xml");
          update.setBytes(config);

          updates.add(update);
        }
      }

      // The set is rebuilt for each assignment. Types in it skip the block below.
      Set<String> olderAEVersions = new HashSet<String>();
      olderAEVersions.add("Analytic Engine v7.1.0.0");
      olderAEVersions.add("Analytic Engine v7.1.2.0");
      olderAEVersions.add("Analytic Engine v8.0.0.0");
      olderAEVersions.add("Analytic Engine v8.0.1.0");
      olderAEVersions.add("Analytic Engine v8.0.3.0");
      olderAEVersions.add("Analytic Engine v8.2.0.0");
      olderAEVersions.add("Analytic Engine v8.2.1.0");

      // Any type not in the set, unknown types included, gets the caching files and the TSA
      // properties on every deploy, with no timestamp check.
      if (!olderAEVersions.contains(definition.getType()))
      {
        // A non-empty TSA URL chooses the clustered file list. A null or empty URL chooses the
        // plain list.
        String tsaUrl = TSAConfigurationHackUtil.getTsaUrlFromDefault(environment);
        String cachingPath = "./Caching/";

        byte[] configContent;

        if(tsaUrl != null && !tsaUrl.isEmpty())
        {
          for (String uri : TSAConfigurationHackUtil.TERRACOTTA_CLUSTERED_CACHE_CONFIG_FILES)
          {
            configContent = TSAConfigurationHackUtil.loadTerracottaCacheConfiguration(getClass(), utilPath + uri, tsaUrl);
            // The ".dynamic.sizing" part is removed from the target name. Example: a source name
            // "a.dynamic.sizing.xml" is deployed as "a.xml".
            TSAConfigurationHackUtil.addConfigToUpdates(cachingPath, uri.replace(".dynamic.sizing", ""), configContent, updates);
          }
        }
        else
        {
          for (String uri : TSAConfigurationHackUtil.TERRACOTTA_CACHE_CONFIG_FILES)
          {
            configContent = TSAConfigurationHackUtil.loadTerracottaCacheConfiguration(getClass(), utilPath + uri, null);
            TSAConfigurationHackUtil.addConfigToUpdates(cachingPath, uri, configContent, updates);
          }
        }

        // The TSA properties
        String clusterPath = "./Cluster/";
        // The properties file is loaded and sent even when tsaUrl is null or empty; how it is
        // filled in that case is left to loadTsaPropFile.
        configContent = TSAConfigurationHackUtil.loadTsaPropFile(getClass(), utilPath + "TSAProperties.xml", tsaUrl);
        TSAConfigurationHackUtil.addConfigToUpdates(clusterPath, "TSAProperties.xml", configContent, updates);
      }

      LoggingUtil.log(getClass(), Level.DEBUG, "processing JDBC alias configurations");

      // Pool names of aliases that are sent in this run. A pool in this list is resent below even
      // if the pool itself has not changed.
      ArrayList<String> remappedPools = new ArrayList<String>();

      AliasConfiguration[] aliases = server.getAliasConfigurations();
      for (AliasConfiguration alias : aliases)
      {
        long created = alias.getCreated();
        long updated = alias.getUpdated();

        // An alias is sent only when it changed after the last deploy or redeploy is set.
        if (!updatedAfterDeploy(timestamp, created, updated) && !redeploy)
          continue;

        // Several changed aliases may name the same pool, so each name is kept once.
        if (!remappedPools.contains(alias.getPoolName())) {
          remappedPools.add(alias.getPoolName());
        }

        DefinitionType lookup = new DefinitionType();
        lookup.setType(alias.getCCSType());
        lookup.setVersion(alias.getCCSVersion());

        RepositoryDefinition adef = null;
        try
        {
          // The repository definition tells where the alias file for this CCS type and version
          // lives on the target.
          adef = this.dm.getRepositoryDefinition(lookup);
        }
        catch(Exception e)
        {
          throw new RuntimeExceptionAdapter(e);
        }

        // An alias whose CCS type and version have no repository definition stops the whole
        // deployment.
        if (adef == null)
        {
          String format = resource.getString("DEPLOY-E0005");
          String message = MessageFormat.format(format, new Object[] {alias.getCCSType(), alias.getCCSVersion()});
          LoggingUtil.log(getClass(), Level.ERROR, message);

          DeploymentException e = new DeploymentException(message );
          throw new RuntimeExceptionAdapter(e);
        }

        String format = resource.getString("DEPLOY-M0005");
        operations.append(MessageFormat.format(format, new Object[] {adef.getType(), adef.getVersion()}));
        operations.append(LINE_SEPARATOR);

        update = new RemoteUpdate();
        update.setType(RemoteUpdate.Type.UPDATE);
        // The target URI is the definition's configuration file path, not something derived from
        // the alias name.
        update.setURI(adef.getConfigurationFile().getPath());
        try
        {
          update.setBytes(AliasSerializer.serialize(alias));
        }
        catch(Exception ignore)
        {
        }

        updates.add(update);
      }

      LoggingUtil.log(getClass(), Level.DEBUG, "processing required JDBC pool configuraions");

      // Built from all of this server's aliases, changed or not, so a pool still in use is never
      // counted among those to delete.
      PoolConfiguration[] required = getRequiredPoolConfigurations(pools, aliases);
      for (PoolConfiguration pc : required)
      {
        long created = pc.getCreated();
        long updated = pc.getUpdated();

        // Example: deployed=100 and the pool was last updated at 80, but a changed alias names it.
        // It is still sent, because remappedPools contains its name.
        if (updatedAfterDeploy(timestamp, created, updated) || redeploy ||
            remappedPools.contains(pc.getName()))
        {
          operations.append(MessageFormat.format(resource.getString("DEPLOY-M0006"), new Object[] {pc.getName()}));
          operations.append(LINE_SEPARATOR);

          update = new RemoteUpdate();
          update.setType(RemoteUpdate.Type.UPDATE);
          update.setURI(pc.getFileName());
          try
          {
            update.setBytes(PoolSerializer.serialize(pc));
          }
          catch(Exception ignore)
          {
          }

          // The password goes along as a separate entry keyed by the pool's password handle, apart
          // from the serialized file bytes.
          update.addPasswordEntry(pc.getPasswordHandle(), new WmSecureString(pc.getPassword()));

          updates.add(update);
        }
      }

      // Each repository pool that no alias of this server needs is sent as a delete. This happens
      // on every deploy, with no timestamp check.
      for (PoolConfiguration targetPool : pools)
      {
        boolean deletePool = true;
        for (PoolConfiguration requiredPool : required)
        {
          // Pools are matched by ID here, while getRequiredPoolConfigurations matches pools to
          // aliases by name.
          if(targetPool.getID() == requiredPool.getID())
          {
            deletePool = false;
          }
        }

        if(deletePool)
        {
          update = new RemoteUpdate();
          update.setType(RemoteUpdate.Type.DELETE);
          update.setURI(targetPool.getFileName());
          // A delete carries only a URI; the empty array gives it a non-null body.
          update.setBytes(new byte[0]);

          updates.add(update);
        }
      }

      LoggingUtil.log(getClass(), Level.DEBUG, "processing logical server configurations");

      // Uses the environment's copy of the server, so its configurations come from the detailed
      // environment read at the start.
      Configuration[] configurations = getConfigurations(server.getID(), environment.getLogicalServers());

      for (Configuration configuration : configurations)
      {
        // For the TSA configuration type, change is judged by the environment's TSA timestamps,
        // and only an operations line is recorded. No update is built, because the TSA files above
        // cover it.
        if (ConfigurationTypes.TSA_CONFIGURATION.toString().equals(configuration.getType()))
        {
          long created = TSAConfigurationHackUtil.getCreatedTimestamp(environment);
          long updated = TSAConfigurationHackUtil.getUpdatedTimestamp(environment);
          if (updatedAfterDeploy(timestamp, created, updated) || redeploy)
          {
            operations.append(MessageFormat.format(resource.getString("DEPLOY-M0001"), new Object[] {configuration.getType(), configuration.getVersion()}));
            operations.append(LINE_SEPARATOR);
          }
        }
        else
        {
          long created = configuration.getCreated();
          long updated = configuration.getUpdated();

          // Other configuration types are sent only when they changed after the last deploy or
          // redeploy is set.
          if (updatedAfterDeploy(timestamp, created, updated) || redeploy)
          {
            operations.append(MessageFormat.format(resource.getString("DEPLOY-M0001"), new Object[] {configuration.getType(), configuration.getVersion()}));
            operations.append(LINE_SEPARATOR);

            LoggingUtil.log(getClass(), Level.DEBUG, "retrieving configuration definition");
            DefinitionType lookup = new DefinitionType();
            lookup.setType(configuration.getType());
            lookup.setVersion(configuration.getVersion());
            ConfigurationDefinition cdef = null;
            try
            {
              cdef = this.dm.getConfigurationDefinition(lookup);
            }
            catch(Exception e)
            {
              throw new RuntimeExceptionAdapter(e);
            }

            // A configuration type and version with no definition stops the whole deployment.
            if (cdef == null)
            {
              String format = resource.getString("DEPLOY-E0003");
              String message = MessageFormat.format(format, new Object[] {configuration.getType(), configuration.getVersion()});
              LoggingUtil.log(getClass(), Level.ERROR, message);

              DeploymentException e = new DeploymentException(message );
              throw new RuntimeExceptionAdapter(e);
            }

            LoggingUtil.log(getClass(), Level.DEBUG, "creating configuration update");
            update = new RemoteUpdate();
            update.setType(RemoteUpdate.Type.UPDATE);
            // The target path comes from the configuration definition. The bytes are the stored
            // configuration data as is.
            update.setURI(cdef.getConfigurationFile().getPath());
            update.setBytes(configuration.getData());

            // Each password of the configuration is attached as a secure entry keyed by its
            // handle.
            ConfigurationPassword[] configEntries = configuration.getConfigurationPasswords();
            for (ConfigurationPassword configEntry : configEntries)
            {
              WmSecureString secure = new WmSecureString(configEntry.getPassword());
              update.addPasswordEntry(configEntry.getHandle(), secure);
            }

            updates.add(update);
          }
        }
      }

      // When nothing changed, no remote call is made and the assignment's deploy timestamp stays
      // as it was.
      if (updates.size() > 0)
      {
        try
        {
          LoggingUtil.log(getClass(), Level.DEBUG, "deploying configuration updates to target: "
            + " Server=" + server.getName() + " : " + server.getVersion() + "  target=" + target.getHost());

          // Updates go through the logical server's inbound agent endpoint, but the host is taken
          // from the physical target.
          LogicalServerEndpoint endpoint = getConfigurationEndpoint(server);
          RemoteContext context = getContextForEndpoint(endpoint);

          String endpointPath = endpoint.getPath();
          if (endpointPath == null || endpointPath.length() == 0)
            endpointPath = DEFAULT_PATH;

          // Only null is replaced with the default container.
          String container = endpoint.getContainer();
          if (container == null)
            container = DEFAULT_CONTAINER;

          String URI = endpoint.getProtocol() + "://" + target.getHost() + ":" + endpoint.getPort()
              + ((endpointPath.charAt(0) == '/') ? endpointPath : ('/' + endpointPath));
          RemoteAgentFactory factory = RemoteAgentFactory.instance();
          RemoteAgent agent = factory.getAgent(container);
          // All updates for this target are sent in one agent call. Any exception from building
          // the endpoint context through to this call lands in the catch below.
          agent.update(URI, updates.toArray(new RemoteUpdate[updates.size()]), context);

          String format = resource.getString("DEPLOY-M0002");
          String message = MessageFormat.format(format, new Object[] {server.getName(), server.getVersion(), target.getHost()});
          details.append(message + LINE_SEPARATOR);
          details.append(operations);
          details.append(LINE_SEPARATOR);

          operations.delete(0, details.length());

          // Stamping the success time means the next deploy sends only items changed after now.
          updateDeploymentTimestamp(assignment, System.currentTimeMillis());
        }
        catch (Exception e)
        {
          String format = resource.getString("DEPLOY-E0001");
          String message = MessageFormat.format(format, new Object[] {server.getName(), server.getVersion(), target.getHost()});
          LoggingUtil.log(getClass(), Level.ERROR, message, e);

          details.append(message + LINE_SEPARATOR);

          format = resource.getString("DEPLOY-M0011");
          message = MessageFormat.format(format, new Object[] {e.getMessage()});

          details.append(message + LINE_SEPARATOR);
          details.append(resource.getString("DEPLOY-M0012") + LINE_SEPARATOR);
          details.append(LINE_SEPARATOR);
          details.append(operations);
          details.append(LINE_SEPARATOR);

          operations.delete(0, operations.length());

          // Marks the environment deployment as failed. The loop still goes on to the remaining
          // assignments.
          status = 2;

          // With redeploy, a failure resets the timestamp to 0, so the next deploy treats every
          // item as new and membershipRegistryRequired returns true for a clustered server.
          // Without redeploy, the old timestamp is kept.
          if (redeploy)
          {
            updateDeploymentTimestamp(assignment, 0);
          }
        }
      }
    }

    // Runs after all assignments, including failed ones. A failure in this step is only logged.
    updateDeploymentState(environment, stateMap, status);

    // DEPLOY-M0003 reports success; any failed target switches the closing line to DEPLOY-E0004.
    String format = status == 1
          ? resource.getString("DEPLOY-M0003") : resource.getString("DEPLOY-E0004");
    String message = MessageFormat.format(format, new Object[] {environment.getName()});

    details.append(message + LINE_SEPARATOR);

    DeploymentResult result = new DeploymentResult();
    result.setStatus(status);
    result.setDetails(details);

    return result;
  }

  /**
   * Deploys logical server configurations in an environment to a zip file. This method
   * deploys all configurations to a zip archive regardless of their timestamps.
   *
   * @param id ID of the environment
   * @return DeploymentResult
   */
  public DeploymentResult deployToFile(long id)
  {
    // Nothing in this method changes status. Every failure throws instead, so a returned result
    // always has status 1.
    int status = 1;
    StringBuffer details = new StringBuffer();

    // Records each configured server and its target as they are processed. It becomes the
    // contents.html entry at the end.
    EnvironmentContentsGenerator zipContents = new EnvironmentContentsGenerator();

    LoggingUtil.log(getClass(), Level.DEBUG, "retrieving environment details, assignments and pools");
    Environment environment = this.repository.getEnvironmentDetail(id);
    zipContents.setEnvironmentName(environment.getName());
    List<ServerAssignment> assignments = this.repository.getServerAssignmentsForEnvironment(id);
    List<EnvironmentState> states = this.repository.getEnvironmentStates(id);
    List<PoolConfiguration> pools = this.repository.getPoolConfigurations();

    HashMap<String, EnvironmentState> stateMap = new HashMap<String, EnvironmentState>();
    for (EnvironmentState state : states)
    {
      stateMap.put(state.getName(), state);
    }

    LoggingUtil.log(getClass(), Level.DEBUG, "generating membership registry for environment");
    MembershipRegistry membership = generateMembershipRegistry(environment, assignments);

    // Unlike deploy, the cache templates are always loaded here, because the archive holds every
    // file whatever its timestamp.
    String utilPath = "com/talrero/configuration/util/";
    byte[] localCacheConfiguration = loadCacheConfigurationFromDefault(utilPath + "webm-local-cache-config.xml");
    byte[] localCacheConfigurationV820 = loadCacheConfigurationFromDefault(utilPath + "webm-local-cache-config-820.xml");
    byte[] replicatedCacheConfiguration = loadCacheConfigurationFromDefault(utilPath + "webm-replicated-cache-config.xml");
    byte[] replicatedCacheConfigurationV820 = loadCacheConfigurationFromDefault(utilPath + "webm-replicated-cache-config-820.xml");
    byte[] distributedCacheConfiguration = loadCacheConfigurationFromDefault(utilPath + "webm-distributed-cache-config.xml");

    LoggingUtil.log(getClass(), Level.DEBUG, "creating deployment archive");
    File archive = null;
    ZipOutputStream zos = null;

    try
    {
      // The archive is built in a temporary file and read back into memory at the end.
      archive = File.createTempFile("deployment-archive-", ".zip");
      zos = new ZipOutputStream(new FileOutputStream(archive));
    }
    catch(Exception e)
    {
      // On failure, any partial file is removed and the stream closed before the deployment
      // exception is thrown.
      cleanUp(archive, zos);

      String message = resource.getString("DEPLOY-E0006");
      LoggingUtil.log(getClass(), Level.ERROR, message, e);

      DeploymentException de = new DeploymentException(message);
      throw new RuntimeExceptionAdapter(de);
    }

    LoggingUtil.log(getClass(), Level.DEBUG, "creating server assignments map");

    // Groups logical servers by physical server ID. HashMap iteration order is unspecified, so the
    // order of targets in the archive and in details is too.
    Map<Long, ArrayList<LogicalServer>> map = getServerAssignmentsMap(assignments);
    Set<Map.Entry<Long, ArrayList<LogicalServer>>> entries = map.entrySet();
    for (Map.Entry<Long, ArrayList<LogicalServer>> entry : entries)
    {
      long pid = entry.getKey().longValue();

      // Any assignment with this physical ID gives the target; the first match is used.
      PhysicalServer target = getServerFromAssignments( pid, assignments );
      Objects.requireNonNull( target, "Cannot get PhysicalServer with pid=" + pid );

      LoggingUtil.log(getClass(), Level.DEBUG, "processing target " + target.getName());

      ArrayList<LogicalServer> servers = entry.getValue();
      Objects.requireNonNull( servers, "Cannot get LogicalServers for PhysicalServer with pid=" + pid );

      for (LogicalServer server : servers)
      {
        LoggingUtil.log(getClass(), Level.DEBUG, "processing server " + server.getName());

        StringBuffer operations = new StringBuffer();
        // Counts passwords stored in the temporary password manager. The .ds and .mpw entries are
        // written only when it is above 0.
        long passwordsTransfered = 0;

        // Swaps the assignment's copy for the environment's copy, which carries the aliases,
        // endpoints and configurations used below.
        server = getServerFromEnvironment(environment, server);

        LoggingUtil.log(getClass(), Level.DEBUG, "retrieving logical server definition");
        DefinitionType type = new DefinitionType();
        type.setType(server.getType());
        type.setVersion(server.getVersion());
        LogicalServerDefinition definition = null;
        try
        {
          definition = this.dm.getLogicalServerDefinition(type);
        }
        catch(Exception e)
        {
          cleanUp(zos, archive);
          throw new RuntimeExceptionAdapter(e);
        }

        // Before throwing, the stream is closed and the partial archive deleted, so no temporary
        // file is left behind.
        if (definition == null)
        {
          cleanUp(zos, archive);

          String format = resource.getString("DEPLOY-E0002");
          String message = MessageFormat.format(format, new Object[] {server.getType(), server.getVersion()});
          LoggingUtil.log(getClass(), Level.ERROR, message);

          DeploymentException e = new DeploymentException(message );
          throw new RuntimeExceptionAdapter(e);
        }

        // Servers whose definition is not a deployment target get no entries and no contents
        // mapping.
        if (!definition.isConfigured())
        {
          LoggingUtil.log(getClass(), Level.DEBUG, "logical server " + server.getName()
                + " is not a deployment target" );
          continue;
        }

        LoggingUtil.log(getClass(), Level.DEBUG, "generating system identity configuration");
        // Example: target ID 7 and server ID 12 give "7/12/config". "./system/Identity.xml" then
        // becomes "7/12/config/system/Identity.xml", because the leading dot is removed.
        String root = target.getID() + "/" + server.getID() + "/config";

        operations.append(resource.getString("DEPLOY-M0009"));
        operations.append(LINE_SEPARATOR);

        // Only configured servers are added to the contents listing.
        zipContents.addMapping(server, target);

        Identity identity = new Identity();

        identity.setID(server.getID());
        identity.setName(server.getName());
        identity.setType(server.getType());
        identity.setVersion(server.getVersion());

        try
        {
          String file = "./system/Identity.xml";
          String path = root + ((file.startsWith(".")) ? file.substring(1) : file);
          ZipEntry ze = new ZipEntry(path);
          zos.putNextEntry(ze);
          zos.write(identity.toXML());
        }
        catch(Exception e)
        {
          cleanUp(zos, archive);

          String message = resource.getString("DEPLOY-E0007");
          LoggingUtil.log(getClass(), Level.ERROR, message, e);

          DeploymentException de = new DeploymentException(message);
          throw new RuntimeExceptionAdapter(de);
        }

        LoggingUtil.log(getClass(), Level.DEBUG, "generating system endpoint registry");
        EndpointRegistry registry = generateEndpointRegistry(assignments, target,
                        environment.getLogicalServers(), server);
        operations.append(resource.getString("DEPLOY-M0010"));
        operations.append(LINE_SEPARATOR);

        try
        {
          String file = "./system/EndpointRegistry.xml";
          String path = root + ((file.startsWith(".")) ? file.substring(1) : file);
          ZipEntry ze = new ZipEntry(path);
          zos.putNextEntry(ze);
          zos.write(registry.toXML());
        }
        catch(Exception e)
        {
          cleanUp(zos, archive);

          String message = resource.getString("DEPLOY-E0007");
          LoggingUtil.log(getClass(), Level.ERROR, message, e);

          DeploymentException de = new DeploymentException(message);
          throw new RuntimeExceptionAdapter(de);
        }

        // Unlike deploy, the cluster file goes only to clustered servers here, and the cache file
        // is written with no change check.
        if (membership != null && definition.isClustered())
        {
          LoggingUtil.log(getClass(), Level.DEBUG, "generating membership management registry");

          try
          {
            operations.append(resource.getString("DEPLOY-M0004"));
            operations.append(LINE_SEPARATOR);

            String file = "./Cluster/ClusterConfig.xml";
            String path = root + ((file.startsWith(".")) ? file.substring(1) : file);
            ZipEntry ze = new ZipEntry(path);
            zos.putNextEntry(ze);
            zos.write(membership.toXML());

            List<MembershipRegistry.Member> members = membership.getMembers();

            if (definition.getType().equals("Analytic Engine v8.0.3.0") ||
              definition.getType().equals("Analytic Engine v8.2.0.0"))
            {
              // Same binary choice as in deploy: more than one member gives the replicated 8.2.0
              // template, otherwise the local one.
              byte[] config = members.size() > 1 ? replicatedCacheConfigurationV820 : localCacheConfigurationV820;

              file = "./Caching/webm-cache-config.xml";
              path = root + ((file.startsWith(".")) ? file.substring(1) : file);
              ze = new ZipEntry(path);
              zos.putNextEntry(ze);
              zos.write(config);
            }
            else if (definition.getType().equals("Analytic Engine v8.2.1.0"))
            {
              byte[] config;

              int size = members.size();

              // Same three-way choice as in deploy: 1 member gives local, 2 give replicated, 3 or
              // more give distributed.
              if (size == 1)
              {
                config = localCacheConfiguration;
              }
              else if (size == 2)
              {
                config = replicatedCacheConfiguration;
              }
              else
              {
                config = distributedCacheConfiguration;
              }

              file = "./Caching/webm-cache-config.xml";
              path = root + ((file.startsWith(".")) ? file.substring(1) : file);
              ze = new ZipEntry(path);
              zos.putNextEntry(ze);
              zos.write(config);
            }
          }
          catch(Exception e)
          {
            cleanUp(zos, archive);

            String message = resource.getString("DEPLOY-E0007");
            LoggingUtil.log(getClass(), Level.ERROR, message, e);

            DeploymentException de = new DeploymentException(message);
            throw new RuntimeExceptionAdapter(de);
          }
        }

        // Here only these two type strings get the caching and TSA files, while deploy sends them
        // to every type outside its exclusion set.
        if (definition.getType().equals("Analytic Engine v9.0.0.0") || definition.getType().equals("Analytic Engine v9.5.0.0"))
        {
          String tsaUrl = TSAConfigurationHackUtil.getTsaUrlFromDefault(environment);
          // The zip prefix replaces the "./" form used for remote URIs.
          String cachingPath = root + "/Caching/";

          byte[] configContent;

          if(tsaUrl != null && !tsaUrl.isEmpty())
          {
            for (String uri : TSAConfigurationHackUtil.TERRACOTTA_CLUSTERED_CACHE_CONFIG_FILES)
            {
              configContent = TSAConfigurationHackUtil.loadTerracottaCacheConfiguration(getClass(), utilPath + uri, tsaUrl);
              // The archive and stream are passed along with the file, so the helper has them at
              // hand when writing the entry.
              TSAConfigurationHackUtil.deployConfigToFile(cachingPath, uri.replace(".dynamic.sizing", ""), configContent, archive, zos);
            }
          }
          else
          {
            for (String uri : TSAConfigurationHackUtil.TERRACOTTA_CACHE_CONFIG_FILES)
            {
              configContent = TSAConfigurationHackUtil.loadTerracottaCacheConfiguration(getClass(), utilPath + uri, null);
              TSAConfigurationHackUtil.deployConfigToFile(cachingPath, uri, configContent, archive, zos);
            }
          }

          // The TSA properties
          String clusterPath = root + "/Cluster/";
          configContent = TSAConfigurationHackUtil.loadTsaPropFile(getClass(), utilPath + "TSAProperties.xml", tsaUrl);
          TSAConfigurationHackUtil.deployConfigToFile(clusterPath, "TSAProperties.xml", configContent, archive, zos);
        }

        LoggingUtil.log(getClass(), Level.DEBUG, "processing JDBC alias configurations");

        AliasConfiguration[] aliases = server.getAliasConfigurations();
        // Every alias is written whatever its timestamps, because the archive is a full snapshot.
        for (AliasConfiguration alias : aliases)
        {
          DefinitionType lookup = new DefinitionType();
          lookup.setType(alias.getCCSType());
          lookup.setVersion(alias.getCCSVersion());

          RepositoryDefinition adef = null;
          try
          {
            adef = this.dm.getRepositoryDefinition(lookup);
          }
          catch(Exception e)
          {
            cleanUp(zos, archive);
            throw new RuntimeExceptionAdapter(e);
          }

          if (adef == null)
          {
            cleanUp(zos, archive);

            String format = resource.getString("DEPLOY-E0005");
            String message = MessageFormat.format(format, new Object[] {alias.getCCSType(), alias.getCCSVersion()});
            LoggingUtil.log(getClass(), Level.ERROR, message);

            DeploymentException e = new DeploymentException(message );
            throw new RuntimeExceptionAdapter(e);
          }

          String format = resource.getString("DEPLOY-M0005");
          operations.append(MessageFormat.format(format, new Object[] {adef.getType(), adef.getVersion()}));
          operations.append(LINE_SEPARATOR);

          try
          {
            String file = adef.getConfigurationFile().getPath();
            // A leading dot is removed so that a path like "./x.xml" joins the root as
            // "root/x.xml".
            String path = root + ((file.startsWith(".")) ? file.substring(1) : file);
            ZipEntry ze = new ZipEntry(path);
            zos.putNextEntry(ze);
            zos.write(AliasSerializer.serialize(alias));
          }
          catch(Exception e)
          {
            cleanUp(zos, archive);

            String message = resource.getString("DEPLOY-E0007");
            LoggingUtil.log(getClass(), Level.ERROR, message, e);

            DeploymentException de = new DeploymentException(message);
            throw new RuntimeExceptionAdapter(de);
          }
        }

        LoggingUtil.log(getClass(), Level.DEBUG, "creating temporary password manager instance");
        PasswordManager pm = null;
        try
        {
          // A fresh password manager for each server. It collects the pool and configuration
          // passwords, and the finally block below destroys it.
          pm = PasswordManagerUtil.getTemporaryPasswordManager();
        }
        catch(RuntimeExceptionAdapter e)
        {
          cleanUp(zos, archive);

          String message = resource.getString("DEPLOY-E0008");
          LoggingUtil.log(getClass(), Level.ERROR, message, e.getCause());

          DeploymentException de = new DeploymentException(message);
          throw new RuntimeExceptionAdapter(de);
        }

        LoggingUtil.log(getClass(), Level.DEBUG, "processing required JDBC pool configurations");

        // Pools named by this server's aliases, each once. Pools no alias names are simply left
        // out; no deletes are written to the archive.
        PoolConfiguration[] required = getRequiredPoolConfigurations(pools, aliases);

        for (PoolConfiguration pc : required)
        {
          operations.append(MessageFormat.format(resource.getString("DEPLOY-M0006"), new Object[] {pc.getName()}));
          operations.append(LINE_SEPARATOR);

          try
          {
            String file = pc.getFileName();
            String path = root + ((file.startsWith(".")) ? file.substring(1) : file);
            ZipEntry ze = new ZipEntry(path);
            zos.putNextEntry(ze);
            zos.write(PoolSerializer.serialize(pc));
          }
          catch(Exception e)
          {
            PasswordManagerUtil.destroyPasswordManager(pm);
            cleanUp(zos, archive);

            String message = resource.getString("DEPLOY-E0007");
            LoggingUtil.log(getClass(), Level.ERROR, message, e);

            DeploymentException de = new DeploymentException(message);
            throw new RuntimeExceptionAdapter(de);
          }

          // Unlike deploy, the password does not travel with the pool file. It goes into the
          // password manager written out after the configurations.
          pm.storePassword(pc.getPasswordHandle(), new WmSecureString(pc.getPassword()));
          passwordsTransfered++;
        }

        LoggingUtil.log(getClass(), Level.DEBUG, "processing logical server configurations");

        Configuration[] serverConfigurations = getConfigurations(server.getID(), environment.getLogicalServers());

        for (Configuration configuration : serverConfigurations)
        {
          // An operations line is added for every configuration, the TSA type included, although
          // the TSA type gets no entry here.
          operations.append(MessageFormat.format(resource.getString("DEPLOY-M0001"), new Object[] {configuration.getType(), configuration.getVersion()}));
          operations.append(LINE_SEPARATOR);

          // The TSA configuration type is skipped, since its files were written in the TSA block
          // above.
          if (!ConfigurationTypes.TSA_CONFIGURATION.toString().equals(configuration.getType()))
          {
            LoggingUtil.log(getClass(), Level.DEBUG, "retrieving configuration definition");
            DefinitionType lookup = new DefinitionType();
            lookup.setType(configuration.getType());
            lookup.setVersion(configuration.getVersion());
            ConfigurationDefinition cdef = null;
            try
            {
              cdef = this.dm.getConfigurationDefinition(lookup);
            }
            catch(Exception e)
            {
              cleanUp(zos, archive);
              throw new RuntimeExceptionAdapter(e);
            }

            if (cdef == null)
            {
              PasswordManagerUtil.destroyPasswordManager(pm);
              cleanUp(zos, archive);

              String format = resource.getString("DEPLOY-E0003");
              String message = MessageFormat.format(format, new Object[] {configuration.getType(), configuration.getVersion()});
              LoggingUtil.log(getClass(), Level.ERROR, message);

              DeploymentException e = new DeploymentException(message );
              throw new RuntimeExceptionAdapter(e);
            }

            try
            {
              String file = cdef.getConfigurationFile().getPath();
              String path = root + ((file.startsWith(".")) ? file.substring(1) : file);
              ZipEntry ze = new ZipEntry(path);
              zos.putNextEntry(ze);
              zos.write(configuration.getData());
            }
            catch(Exception e)
            {
              PasswordManagerUtil.destroyPasswordManager(pm);
              cleanUp(zos, archive);

              String message = resource.getString("DEPLOY-E0007");
              LoggingUtil.log(getClass(), Level.ERROR, message, e);

              DeploymentException de = new DeploymentException(message);
              throw new RuntimeExceptionAdapter(de);
            }

            // Each configuration password is stored in the shared password manager under its
            // handle and counted.
            ConfigurationPassword[] configEntries = configuration.getConfigurationPasswords();
            for (ConfigurationPassword configEntry : configEntries)
            {
              WmSecureString secure = new WmSecureString(configEntry.getPassword());
              pm.storePassword(configEntry.getHandle(), secure);
              passwordsTransfered++;
            }
          }
        }

        try
        {
          // Without stored passwords, no password manager files are added for this server.
          if (passwordsTransfered > 0)
          {
            LoggingUtil.log(getClass(), Level.DEBUG, "deploying password manager instance");
            String instance = "deployed-passman";

            // Example: root "7/12/config" gives "7/12/config/deployed-passman.ds" and
            // "7/12/config/deployed-passman.mpw".
            ZipEntry ze = new ZipEntry(root + "/" + instance + ".ds");
            zos.putNextEntry(ze);
            zos.write(PasswordManagerUtil.getPasswordManagerDS(pm));

            ze = new ZipEntry(root + "/" + instance + ".mpw");
            zos.putNextEntry(ze);
            zos.write(PasswordManagerUtil.getPasswordManagerMPW(pm));
          }
        }
        catch(IOException e)
        {
          cleanUp(zos, archive);

          String message = resource.getString("DEPLOY-E0007");
          LoggingUtil.log(getClass(), Level.ERROR, message, e);

          DeploymentException de = new DeploymentException(message);
          throw new RuntimeExceptionAdapter(de);
        }
        finally
        {
          // Runs both on success and after an IOException, so each server's temporary password
          // manager is destroyed before the next server starts.
          PasswordManagerUtil.destroyPasswordManager(pm);
        }

        String format = resource.getString("DEPLOY-M0007");
        String message = MessageFormat.format(format, new Object[] {server.getName(), server.getVersion(), target.getHost()});
        details.append(message + LINE_SEPARATOR);
        details.append(operations);
        details.append(LINE_SEPARATOR);

        operations.delete(0, details.length());
      }
    }

    try
    {
      // The listing sits at the archive root, outside every target/server prefix.
      ZipEntry ze = new ZipEntry("contents.html");
      zos.putNextEntry(ze);
      zos.write(zipContents.serialize("HTML"));
    }
    catch(Exception e)
    {
      // A failed listing only logs a warning; the archive is still returned without it.
      LoggingUtil.log(getClass(), Level.WARN,
        "An exception occured during the addition of the contents.html file to the deployed zip file.", e);
    }

    LoggingUtil.log(getClass(), Level.DEBUG, "processing deployment archive");

    byte[] buffer = null;

    try
    {
      // Closing first writes the zip's central directory to the file, so the length and the bytes
      // read next form a complete archive.
      zos.close();
      buffer = new byte[(int)archive.length()];
      // The buffer is read until it is full. The int cast limits the archive to 2 GB.
      try (FileInputStream fis = new FileInputStream(archive))
      {
        fis.readNBytes(buffer, 0, buffer.length);
      }
      // The temporary file is no longer needed once its bytes are in memory.
      archive.delete();
    }
    catch(Exception e)
    {
      String message = resource.getString("DEPLOY-E0009");
      LoggingUtil.log(getClass(), Level.ERROR, message, e);

      DeploymentException de = new DeploymentException(message);
      throw new RuntimeExceptionAdapter(de);
    }

    // status is always 1 here, so the "Deployed" state is set active.
    updateDeploymentState(environment, stateMap, status);

    LoggingUtil.log(getClass(), Level.DEBUG, "returning deployment result");
    String format = resource.getString("DEPLOY-M0008");
    String message = MessageFormat.format(format, new Object[] {environment.getName()});

    details.append(message + LINE_SEPARATOR);

    DeploymentResult result = new DeploymentResult();
    result.setStatus(status);
    result.setDetails(details);
    // The caller receives the zip bytes; no copy stays on disk.
    result.setArchive(buffer);

    return result;
  }

  /**
   * Reads a classpath resource into memory. Any failure becomes a RuntimeExceptionAdapter wrapping
   * a DeploymentException.
   */
  private byte[] loadCacheConfigurationFromDefault(String path)
  {
    // getResourceAsStream returns null for a missing resource. try-with-resources skips closing a
    // null resource, and the read then throws a NullPointerException, which the catch turns into a
    // DeploymentException.
    try (InputStream is = getClass().getClassLoader().getResourceAsStream(path))
    {
      ByteArrayOutputStream data = new ByteArrayOutputStream();

      int length;
      // Copies 2048 bytes at a time until read returns -1 at end of stream.
      byte[] buffer = new byte[2048];

      while ((length = is.read(buffer, 0, buffer.length)) != -1)
      {
        data.write(buffer, 0, length);
      }

      return data.toByteArray();
    }
    catch (Throwable throwable)
    {
      String message = resource.getString("DEPLOY-E0014");
      LoggingUtil.log(getClass(), Level.ERROR, message);

      DeploymentException e = new DeploymentException(message);
      throw new RuntimeExceptionAdapter(e);
    }
  }

  /**
   * Finds the environment's copy of the assignment's logical server by ID. Returns null when the
   * environment has none; deploy guards against this with requireNonNull.
   */
  private LogicalServer getServerFromEnvironment( Environment environment, ServerAssignment assignment )
  {
    long id = assignment.getLogicalServer().getID();

    LogicalServer[] servers = environment.getLogicalServers();
    for ( LogicalServer server : servers )
    {
      if ( server.getID() == id )
      {
        return server;
      }
    }

    return null;
  }

  /**
   * Returns the physical server of the first assignment with this physical ID, or null when none
   * matches.
   */
  private PhysicalServer getServerFromAssignments( long id, List<ServerAssignment> assignments )
  {
    for ( ServerAssignment assignment : assignments )
    {
      PhysicalServer server = assignment.getPhysicalServer();
      if( server.getID() == id )
      {
        return server;
      }
    }

    return null;
  }

  /**
   * Same ID lookup as the assignment overload, keyed by a logical server. Package-private rather
   * than private.
   */
  LogicalServer getServerFromEnvironment(Environment environment, LogicalServer server)
  {
    LogicalServer[] servers = environment.getLogicalServers();
    for (LogicalServer source : servers)
    {
      if (server.getID() == source.getID())
      {
        return source;
      }
    }

    return null;
  }

  /**
   * Returns the first endpoint whose name equals the bundle's AGENT_ENDPOINT_NAME and whose
   * direction is inbound. Returns null when none matches.
   */
  private LogicalServerEndpoint getConfigurationEndpoint(LogicalServer server)
  {
    String name = resource.getString("AGENT_ENDPOINT_NAME");
    LogicalServerEndpoint[] endpoints = server.getEndpoints();
    for (LogicalServerEndpoint endpoint : endpoints)
    {
      // direction 1 marks a provided endpoint
      if (endpoint.getName().equals(name) &&
              endpoint.getDirection() == LogicalServerEndpoint.INBOUND)
      {
        return endpoint;
      }
    }

    return null;
  }

  /**
   * A null user leaves the context at its defaults. Any non-null user, even an empty one, switches
   * to SIMPLE authentication with the endpoint's password.
   */
  private RemoteContext getContextForEndpoint(LogicalServerEndpoint endpoint) throws Exception
  {
    RemoteContext context = new RemoteContext();

    String user = endpoint.getUser();
    if (user != null)
    {
      LoggingUtil.log(getClass(), Level.DEBUG, "configuring credentials for endpoint "
              + endpoint.getName());

      context.setAuthenticationMode(RemoteContext.AuthenticationMode.SIMPLE);
      context.setUser(user);
      context.setPassword(new WmSecureString(endpoint.getPassword()));
    }

    return context;
  }

  /**
   * Returns the configurations of the first server whose ID matches, or null when none does.
   */
  private Configuration[] getConfigurations(long id, LogicalServer[] servers)
  {
    for (LogicalServer server : servers)
    {
      if (server.getID() == id)
      {
        return server.getConfigurations();
      }
    }

    return null;
  }

  /**
   * Builds the registry one target receives: each endpoint this server provides on the target's
   * own host, and each endpoint it consumes at the host of the providing server.
   */
  private EndpointRegistry generateEndpointRegistry(List<ServerAssignment> assignments, PhysicalServer target,
                                  LogicalServer[] servers, LogicalServer server)
  {
    EndpointRegistry.Endpoint endpoint = null;

    EndpointRegistry registry = new EndpointRegistry();

    LogicalServerEndpoint[] endpoints = server.getEndpoints();
    for (LogicalServerEndpoint lsep : endpoints)
    {
      // 1 = provided by this server, 2 = consumed from another server
      switch(lsep.getDirection())
      {
        case LogicalServerEndpoint.OUTBOUND:
          // Consumed endpoints are resolved through the other servers' provided endpoints and the
          // assignments.
          endpoint = resolveEndpoint(assignments, servers, lsep);
          registry.addEndpoint(endpoint);
          break;
        case LogicalServerEndpoint.INBOUND:
          // A provided endpoint keeps its own port, protocol and path, with the host set to this
          // server's physical target.
          endpoint = new EndpointRegistry.Endpoint();
          endpoint.setName(lsep.getName());
          endpoint.setHost(target.getHost());
          endpoint.setPort(lsep.getPort());
          endpoint.setProtocol(lsep.getProtocol());
          endpoint.setPath(lsep.getPath());
          registry.addEndpoint(endpoint);
          break;
      }
    }

    return registry;
  }

  /**
   * Finds the provided endpoint a consumed one refers to. Example: consumer endpoint "db" has
   * reference ID 40, and server S2 has inbound endpoint 40 on port 5432. The entry gets name "db",
   * S2's assigned host, and port, protocol and path of endpoint 40.
   */
  private EndpointRegistry.Endpoint resolveEndpoint(List<ServerAssignment> assignments,
      LogicalServer[] servers, LogicalServerEndpoint endpoint)
  {
    for (LogicalServer server : servers)
    {
      // The consuming endpoint's own server is skipped, so a reference always resolves to another
      // server.
      if (server.getID() == endpoint.getLogicalServerID())
      {
        continue;
      }

      LogicalServerEndpoint[] endpoints = server.getEndpoints();

      for (LogicalServerEndpoint target : endpoints)
      {
        // Only provided endpoints can satisfy a reference.
        if (target.getDirection() == LogicalServerEndpoint.OUTBOUND)
        {
          continue;
        }

        if (target.getID() != endpoint.getEndpointReferenceID())
        {
          continue;
        }

        // The provider's host comes from its assignment. An unassigned provider throws with the
        // endpoint in the message.
        PhysicalServer host = getHostForEndpoint(assignments, target);
        Objects.requireNonNull( host, "Cannot get PhysicalServer for endpoint=" + target );

        EndpointRegistry.Endpoint entry = new EndpointRegistry.Endpoint();
        entry.setName(endpoint.getName());
        entry.setHost(host.getHost());
        entry.setPort(target.getPort());
        entry.setProtocol(target.getProtocol());
        entry.setPath(target.getPath());

        return entry;
      }
    }

    // Returns null when no other server provides the referenced endpoint.
    return null;
  }

  /**
   * Returns the physical server of the first assignment whose logical server owns the endpoint, or
   * null when none does.
   */
  private PhysicalServer getHostForEndpoint(List<ServerAssignment> assignments, LogicalServerEndpoint endpoint)
  {
    for (ServerAssignment assignment : assignments)
    {
      LogicalServer server = assignment.getLogicalServer();

      if (server.getID() == endpoint.getLogicalServerID())
      {
        return assignment.getPhysicalServer();
      }
    }

    return null;
  }

  /**
   * Collects every clustered logical server in the assignments as a member with its physical host.
   * One registry serves the whole environment.
   */
  private MembershipRegistry generateMembershipRegistry(Environment environment, List<ServerAssignment> assignments)
  {
    MembershipRegistry registry = new MembershipRegistry();
    // Example: environment ID 5 gives registry ID "environment:5".
    registry.setID("environment:" + environment.getID());
    registry.setName(String.valueOf(environment.getName()));
    // The current time is stamped on every call, so each deploy produces a new registry timestamp.
    registry.setTimestamp(String.valueOf(System.currentTimeMillis()));
    registry.setDescription(environment.getDescription());
    registry.setTsaUrl( TSAConfigurationHackUtil.getTsaUrlFromDefault( environment ) );

    for (ServerAssignment assignment : assignments)
    {
      LogicalServer server = assignment.getLogicalServer();
      PhysicalServer host = assignment.getPhysicalServer();

      DefinitionType type = new DefinitionType();
      type.setType(server.getType());
      type.setVersion(server.getVersion());

      LogicalServerDefinition definition = null;
      try
      {
        definition = this.dm.getLogicalServerDefinition(type);
      }
      catch(Exception e)
      {
        throw new RuntimeExceptionAdapter(e);
      }

      // A missing definition throws here too, with a fixed English message rather than a bundle
      // entry.
      if (definition == null)
      {
        String message = "No definition found for logical server type " + server.getType()
                + " with version " + server.getVersion();
        LoggingUtil.log( getClass(), Level.ERROR, message );

        DeploymentException e = new DeploymentException(message);
        throw new RuntimeExceptionAdapter(e);
      }

      // Only clustered definitions become members; the member description holds the server type.
      if (definition.isClustered())
      {
        MembershipRegistry.Member member = registry.new Member();
        member.setID(String.valueOf(server.getID()));
        member.setName(server.getName());
        member.setDescription(server.getType());
        member.setHost(host.getHost());
        registry.addMember(member);
      }
    }

    // Null rather than an empty registry. Callers check for null to skip the cluster and cache
    // files.
    return (registry.getMembers().size() > 0) ? registry : null;
  }

  /**
   * Returns, in alias order, each pool whose name equals some alias's pool name. Duplicates are
   * dropped, and alias pool names with no matching pool are ignored.
   */
  private PoolConfiguration[] getRequiredPoolConfigurations(List<PoolConfiguration> pools,
                              AliasConfiguration[] aliases)
  {
    ArrayList<PoolConfiguration> required = new ArrayList<PoolConfiguration>();

    for (AliasConfiguration alias : aliases)
    {
      for (PoolConfiguration pool : pools)
      {
        // contains compares with equals, so two aliases naming one pool add it only once.
        if (alias.getPoolName().equals(pool.getName()) && !required.contains(pool))
        {
          required.add(pool);
        }
      }
    }

    return required.toArray(new PoolConfiguration[required.size()]);
  }

  /**
   * Groups logical servers by the ID of their physical server, keeping assignment order within
   * each group.
   */
  private HashMap<Long, ArrayList<LogicalServer>> getServerAssignmentsMap(List<ServerAssignment> assignments)
  {
    HashMap<Long, ArrayList<LogicalServer>> map = new HashMap<Long, ArrayList<LogicalServer>>();

    for (ServerAssignment assignment : assignments)
    {
      PhysicalServer server = assignment.getPhysicalServer();

      ArrayList<LogicalServer> servers = map.get(Long.valueOf(server.getID()));
      if (servers == null)
      {
        servers = new ArrayList<LogicalServer>();
        map.put(Long.valueOf(server.getID()), servers);
      }

      servers.add(assignment.getLogicalServer());
    }

    return map;
  }

  // Only deploy servers to which you have had modifications
  private boolean updatedAfterDeploy(long deployed, long created, long updated)
  {
    // An updated value of 0 means the item was never updated, so its creation time is used.
    // Example: deployed=100, created=50, updated=0 gives 50, which is not newer, so false.
    // updated=150 gives true. Equal times count as not newer.
    long timestamp = updated == 0 ? created : updated;

    if(timestamp > deployed)
    {
      return true;
    }

    return false;
  }

  /**
   * True as soon as any endpoint was created or updated after the deploy time. An empty array
   * gives false.
   */
  private boolean serverEndpointsUpdated(long deployed, LogicalServerEndpoint[] endpoints)
  {
    for(LogicalServerEndpoint endpoint : endpoints)
    {
      long created = endpoint.getCreated();
      long updated = endpoint.getUpdated();

      boolean deploy = updatedAfterDeploy(deployed, created, updated);

      if(deploy)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Cache files are needed when a clustered server's host changed or when some clustered
   * assignment was never deployed (timestamp 0).
   */
  private boolean membershipRegistryRequired(List<ServerAssignment> assignments)
  {
    if(clusterServersUpdated(assignments))
    {
      return true;
    }

    for(ServerAssignment assignment : assignments)
    {
      LogicalServer server = assignment.getLogicalServer();

      DefinitionType type = new DefinitionType();
      type.setType(server.getType());
      type.setVersion(server.getVersion());

      LogicalServerDefinition definition = null;
      try
      {
        definition = this.dm.getLogicalServerDefinition(type);
      }
      catch(Exception e)
      {
        throw new RuntimeExceptionAdapter(e);
      }

      if (definition == null)
      {
        String message = "No definition found for logical server type " + server.getType()
                         + " with version " + server.getVersion();
        LoggingUtil.log( getClass(), Level.ERROR, message );

        DeploymentException e = new DeploymentException(message);
        throw new RuntimeExceptionAdapter(e);
      }

      if (!definition.isClustered())
      {
        continue;
      }

      // A timestamp of 0 is also what a failed redeploy writes back, so such an assignment
      // requires the cache files on the next run.
      long deployed = assignment.getDeployed();

      if(deployed == 0)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks every assignment's physical server against the given deploy time and returns true on
   * the first that is newer.
   */
  private boolean physicalServersUpdated(long deployed, List<ServerAssignment> assignments)
  {
    for (ServerAssignment assignment : assignments)
    {
      PhysicalServer ps = assignment.getPhysicalServer();
      if(updatedAfterDeploy(deployed, ps.getCreated(), ps.getUpdated()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Like physicalServersUpdated, but only for clustered assignments, and each is checked against
   * its own deploy time instead of a shared one.
   */
  private boolean clusterServersUpdated(List<ServerAssignment> assignments)
  {
    for(ServerAssignment assignment : assignments)
    {
      LogicalServer server = assignment.getLogicalServer();

      DefinitionType type = new DefinitionType();
      type.setType(server.getType());
      type.setVersion(server.getVersion());

      LogicalServerDefinition definition = null;
      try
      {
        definition = this.dm.getLogicalServerDefinition(type);
      }
      catch(Exception e)
      {
        throw new RuntimeExceptionAdapter(e);
      }

      if (definition == null)
      {
        String message = "No definition found for logical server type " + server.getType()
                         + " with version " + server.getVersion();
        LoggingUtil.log( getClass(), Level.ERROR, message );

        DeploymentException e = new DeploymentException(message);
        throw new RuntimeExceptionAdapter(e);
      }

      if (!definition.isClustered())
      {
        continue;
      }

      long deployed = assignment.getDeployed();

      PhysicalServer ps = assignment.getPhysicalServer();
      if(updatedAfterDeploy(deployed, ps.getCreated(), ps.getUpdated()))
      {
        return true;
      }
    }

    return false;
  }

  // Store the given deployment time on the server assignment
  private void updateDeploymentTimestamp(ServerAssignment assignment, long timestamp)
  {
    // The in-memory assignment is changed before it is persisted. If persisting fails, only a
    // warning is logged and the deploy goes on.
    assignment.setDeployed(timestamp);

    try
    {
      this.repository.updateServerAssignment(assignment);
    }
    catch(RuntimeExceptionAdapter e)
    {
      String format = resource.getString("DEPLOY-E0012");
      String message = MessageFormat.format(format,
        new Object[] {assignment.getLogicalServer().getName(), assignment.getPhysicalServer().getName()});
      LoggingUtil.log(getClass(), Level.WARN, message, e);
    }
  }

  /**
   * Writes the single "Deployed" state of the environment: it updates the state found in the map
   * or adds a new one. Repository failures are logged, not thrown.
   */
  private void updateDeploymentState(Environment environment, HashMap<String, EnvironmentState> map, int status )
  {
    LoggingUtil.log(getClass(), Level.DEBUG, "updating environment state after deployment");

    // Status 1 makes the state active; any other value, such as 2, makes it inactive.
    boolean active = (status == 1) ? true : false;
    try
    {
      String name = "Deployed";
      EnvironmentState state = map.get(name);
      if (state != null)
      {
        state.setActive(active);
        this.repository.updateEnvironmentState(state);
      }
      else
      {
        // When no "Deployed" state exists yet, one is created for the environment with the
        // computed flag.
        state = new EnvironmentState(environment.getID(), name, active);
        this.repository.addEnvironmentState(state);
      }
    }
    catch(RuntimeExceptionAdapter e)
    {
      String format = resource.getString("DEPLOY-E0011");
      String message = MessageFormat.format(format, new Object[] {environment.getName()});
      LoggingUtil.log(getClass(), Level.ERROR, message, e.getCause());
    }
  }

  /**
   * Deletes files and closes streams in argument order and skips nulls. Each failure is swallowed,
   * so one failing argument does not stop the others.
   */
  private void cleanUp(Object ... params)
  {
    for (Object param : params)
    {
      try
      {
        if (param != null)
        {
          if (param instanceof File)
            ((File)param).delete();
          else if (param instanceof InputStream)
            ((InputStream)param).close();
          else if (param instanceof OutputStream)
            ((OutputStream)param).close();
        }
      }
      catch(Exception e)
      {
      }
    }
  }
}
