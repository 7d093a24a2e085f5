package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.EnvironmentStatus;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.ccs.common.ServerAssignment;

import java.util.List;
import java.util.Map;

/**
 * Contract for the model store covering environments and their states, logical and physical
 * servers, endpoints, configurations, assignments, and pool and alias configurations. Across the
 * interface, single-item lookups return null when nothing is found, and list lookups return an
 * empty list rather than null. Add and update overloads that take a rename flag resolve a name
 * clash by renaming instead of raising an exception. The overloads without the flag raise an
 * exception on a clash. Several assignment methods treat an ID of zero as a request to create a
 * new item or use a default, and a null endpoint list is either defaulted or ignored as each
 * method states. Methods return a copy or the updated object as each one describes, and
 * deserialize renames conflicting elements before adding them.
 */
public interface IModelRepository
{
    /**
     * Adds an enviroment to the model repository. Exceptions raised if an environment with same name already
     * exists.
     * 
     * @param environment details
     */
    public Environment addEnvironment(Environment environment);

    /**
     * Adds an enviroment to the model repository. May rename the environment as required to resolve any name
     * conflicts.
     * 
     * @param environment details
     * @param rename true if an environment should be renamed if like named already exists
     * @return added environment
     */
    public Environment addEnvironment(Environment environment, boolean rename);

    /**
     * Updates an environment. Exceptions raised if an environment with the same name is updated
     * and a conflict arises.
     * 
     * @param environment details
     */
    public Environment updateEnvironment(Environment environment);

    /**
     * Updates an environment. May rename the environment as required to resolve any name conflicts.
     * 
     * @param environment details
     * @param rename true if should be renamed when like named environment exists
     * @return updated environment
     */
    public Environment updateEnvironment(Environment environment, boolean rename);

    /**
     * Deletes an environment.
     * 
     * @param environment ID
     */
    public void deleteEnvironment(long id);

    /**
     * Retrieves an environment by name. Returns null if environment not found.
     * 
     * @param environment name
     * @return environment or null if not found
     */
    public Environment getEnvironment(String name);

    /**
     * Retrieves an environment by ID. Returns null if environment not found.
     * 
     * @param environment ID
     * @return environment or null if not found
     */
    public Environment getEnvironment(long id);

    /**
     * Retrieves an environment details by name.Returns null if environment not found.
     * 
     * @param environment name
     * @return details of environment or null if not found
     */
    public Environment getEnvironmentDetail(String name);

    /**
     * Retrieves environment details by ID. Returns null if environment not found.
     * 
     * @param environment ID
     * @return details of environment or null if not found
     */
    public Environment getEnvironmentDetail(long id);

    /**
     * Retrieves a list of environments ordered by name.
     * 
     * @return all environments, empty list if none are modeled
     */
    public List<Environment> getEnvironments();

    /**
     * Retrieves a list of environments and their states ordered by name.
     * 
     * @return all environments and their states, empty list if none are modeled
     */
    public List<EnvironmentStatus> getEnvironmentStatus();

    /**
     * Adds a state to an environment.
     * 
     * @param environment state details
     */
    public EnvironmentState addEnvironmentState(EnvironmentState state);

    /**
     * Updates an environment state.
     * 
     * @param environment state details
     */
    public EnvironmentState updateEnvironmentState(EnvironmentState state);

    /**
     * Deletes an state of an environment.
     * 
     * @param environment state ID
     */
    public void deleteEnvironmentState(long id);

    /**
     * Gets the state of an environment.
     * 
     * @param environment ID
     * @return list of environment states
     */
    public List<EnvironmentState> getEnvironmentStates(long environmentID);

    /**
     * Adds a logical server to the model. Exceptions raised if a service with the same name
     * already exists.
     * 
     * @param logical server details
     * @return added logical server
     */
    public LogicalServer addLogicalServer(LogicalServer logicalServer);

    /**
     * Adds a logical server to the model. May rename the server as required to resolve any
     * name conflicts.
     * 
     * @param logical server details
     * @param rename true if should be renamed when like named server exists
     * @return added logical server
     */
    public LogicalServer addLogicalServer(LogicalServer logicalServer, boolean rename);

    /**
     * Adds a logical server to the model and assigns it to an environment. Exceptions raised if service with the
     * same name already exists.
     * 
     * @param logical server, must specify name and type
     * @param name of environment to assign to
     * @return added logical server
     */
    public LogicalServer addLogicalServer(LogicalServer logicalServer, Environment environment);

    /**
     * Updates the details of a logical server. Exceptions raised if conflicts with an
     * existing logical server name.
     * 
     * @param logical server details
     * @return updated logical server
     */
    public LogicalServer updateLogicalServer(LogicalServer logicalServer);

    /**
     * Updates the details of a logical server. May rename the server as required to
     * resolve any conflicts.
     * 
     * @param logical server details
     * @param rename true if should be renamed when like named server exists
     * @return updated logical server
     */
    public LogicalServer updateLogicalServer(LogicalServer logicalServer, boolean rename);

    /**
     * Deletes a logical server.
     * 
     * @param server ID
     */
    public void deleteLogicalServer(long id);

    /**
     * Retrieves a logical server by name.
     * 
     * @param logical server name
     * @return logical server, null if not found
     */
    public LogicalServer getLogicalServer(String name);

    /**
     * Retrieves a logical server by ID.
     * 
     * @param logical server ID
     * @return logical server, null if not found
     */
    public LogicalServer getLogicalServer(long id);

    /**
     * Retrieves a logical server details by name.
     * 
     * @param logical server name
     * @return logical server details, null if not found
     */
    public LogicalServer getLogicalServerDetail(String name);

    /**
     * Retrieves logical server details by ID.
     * 
     * @param logical server ID
     * @return logical server details, null if not found
     */
    public LogicalServer getLogicalServerDetail(long id);

    /**
     * Retrieves a list of logical servers ordered by name.
     * 
     * @return list of logical servers, empty list if none are modeled
     */
    public List<LogicalServer> getLogicalServers();

    /**
     * Assigns a logical server to an environment.
     * 
     * @param logical server
     * @param environment
     */
    public void assign(LogicalServer logicalServer, Environment environment);

    /**
     * Unassigns a logical server from an environment.
     * 
     * @param logical server
     * @param environment
     */
    public void unassign(LogicalServer logicalServer, Environment environment);

    /**
     * Adds a logical server endpoint to the model.
     * 
     * @param logical server endpoint
     * @return added logical server endpoint
     */
    public LogicalServerEndpoint addLogicalServerEndpoint(LogicalServerEndpoint endpoint);

    /**
     * Updates a logical server endpoint.
     * 
     * @param logical server endpoint
     */
    public void updateLogicalServerEndpoint(LogicalServerEndpoint endpoint);

    /**
     * Updates a list of logical server endpoints.
     * 
     * @param logical server endpoints
     */
    public void updateLogicalServerEndpoints(List<LogicalServerEndpoint> endpoints);

    /**
     * Deletes a logical server endpoint from the model.
     * 
     * @param logical server endpoint ID
     */
    public void deleteLogicalServerEndpoint(long id);

    /**
     * Retrieves a logical server endpoint by ID.
     * 
     * @param logical server endpoint ID
     * @return logical server endpoint, null if did not exist
     */
    public LogicalServerEndpoint getLogicalServerEndpoint(long id);

    /**
     * Retrieves list of logical server endpoints for a parent logical server ordered by name.
     * 
     * @param logical server ID
     * @return list of logical server endpoints, empty list if none exist for the logical server
     */
    public List<LogicalServerEndpoint> getLogicalServerEndpoints(long logicalServerID);

    /**
     * Adds a configuration to the model. Exceptions raised if a configuration key and value
     * use an existing configuration key.
     * 
     * @param configuration
     * @return added configuration
     */
    public Configuration addConfiguration(Configuration configuration);

    /**
     * Adds a configuration to the model. May rename the key as required to resolve any conflicts,
     * such as a duplicate configuration.
     * 
     * @param configuration
     * @return added configuration
     */
    public Configuration addConfiguration(Configuration configuration, boolean rename);

    /**
     * Adds a configuration to the model and assigns it to an environment. Configuration must not
     * yet be assigned to a logical server. Exceptions raised if a configuration with the same key
     * already exists. If the configuration already exists then only assignment is made to the
     * environment.
     * 
     * @param configuration
     * @param environment
     * @return added configuration
     */
    public Configuration addConfiguration(Configuration configuration, Environment environment);

    /**
     * Adds a configuration to the model and assigns it to a logical server. Configuration must
     * not be assigned to any other server. Exceptions raised if a configuration with the same key
     * already exists, only configuration references are allowed. If the configuration already exists
     * then only assignment is made to the logical server.
     * 
     * @param configuration
     * @param logical server
     * @return added configuration reference
     */
    public Configuration addConfiguration(Configuration configuration, LogicalServer logicalServer);

    /**
     * Updates a configuration. If the configuration is renamed then exceptions raised if a
     * configuration with the same name exists.
     * 
     * @param configuration
     * @return updated configuration
     */
    public Configuration updateConfiguration(Configuration configuration);
    
    /**
     * Updates a list of configurations.
     * 
     * @param configurations
     * @return updated configurations
     */
    public List<Configuration> updateConfigurations(List<Configuration> configurations);

    /**
     * Deletes a configuration.
     * 
     * @param configuration ID
     */
    public void deleteConfiguration(long id);

    /**
     * Retrieves configuration by key.
     * 
     * @param key
     * @return configuration, null if not found
     */
    public Configuration getConfiguration(String key);

    /**
     * Retrieves configuration by ID.
     * 
     * @param configuration ID
     * @return configuration
     */
    public Configuration getConfiguration(long id);

    /**
     * Retrieves configuration details by key.
     * 
     * @param key
     * @return configuration details, null if not found
     */
    public Configuration getConfigurationDetail(String key);

    /**
     * Retrieves configuration details by ID.
     * 
     * @param configuration ID
     * @return configuration details
     */
    public Configuration getConfigurationDetail(long id);

    /**
     * Retrieves a configuration assigned to a logical server by URI. The method uses
     * the configuration key to perform the lookup.
     * 
     * @param uri
     * @return configuration details, null if not found
     */
    public Configuration getConfigurationByURI(String uri);

    /**
     * Retrieves list of configurations modeled by key order. The list will not include
     * all configuration details, such as assigned environments and logical servers.
     * 
     * @return list of configurations, empty list if none are modeled
     */
    public List<Configuration> getConfigurations();

    /**
     * Assigns a configuration to an environment. The method performs a lookup of the configuration by
     * name.
     * 
     * @param configuration
     * @param environment
     */
    public void assign(Configuration configuration, Environment environment);

    /**
     * Unassigns a configuration from an environment. The method performs a lookup of the configuration
     * by name.
     * 
     * @param configuration
     * @param environment
     */
    public void unassign(Configuration configuration, Environment environment);

    /**
     * Assigns a configuration to a logical server. The method performs a lookup of the configuration
     * by name.
     * 
     * @param configuration
     * @param logical server
     */
    public void assign(Configuration configuration, LogicalServer logicalServer);

    /**
     * Unassigns a configuration from a logical server. The method performs a lookup of the configuration
     * by name.
     * 
     * @param configuration
     * @param logical server
     */
    public void unassign(Configuration configuration, LogicalServer logicalServer);

    /**
     * Converts a configuration instance to a configuration reference. An assignment must not be
     * already created with the logical server. All physical servers are converted automatically.
     * Assignments to environments are retained.
     * 
     * @param environmentID
     * @param logicalServerID
     * @param configurationID
     * @return copy of updated configuration
     */
    public Configuration convertInstanceToReference(long environmentID, long logicalServerID,
                                                    long configurationID);

    /**
     * Converts a configuration reference configuration to a configuration instance. Physical servers
     * currently assigned to the logical server may be added automatically or be assigned manually later.
     * Detached references are resynchronized. Assignments to environments are retained.
     * 
     * @param environmentID
     * @param logicalServerID
     * @param configurationID
     * @return copy of updated configuration
     */
    public Configuration convertReferenceToInstance(long environmentID, long logicalServerID,
                                                    long configurationID);

    /**
     * Adds a physical server to the model.
     * 
     * @param physical server details
     * @return copy of added physical server.
     */
    public PhysicalServer addPhysicalServer(PhysicalServer physicalServer);

    /**
     * Updates an existing physical server.
     * 
     * @param physical server details
     * @return copy of updated physical server.
     */
    public PhysicalServer updatePhysicalServer(PhysicalServer physicalServer);

    /**
     * Removes a physical server from the model. The deletion is cascaded such that
     * the physical server to logical server reference is also removed. Removal of
     * the physical server is cascaded to logical server assignments and configurations
     * including configuration instances plus any other host dependent resources.
     * 
     * @param physical server ID
     */
    public void deletePhysicalServer(long id);

    /**
     * Retrieves a physical server from the model not including any associations.
     * 
     * @param physical server name
     * @return physical server, null if not found
     */
    public PhysicalServer getPhysicalServer(String name);

    /**
     * Retrieves a physical server from the model not including any associations.
     * 
     * @param physical server ID
     * @return physical server, null if not found
     */
    public PhysicalServer getPhysicalServer(long id);

    /**
     * Retrieves a list of physical servers from the model. This list does not contain
     * associations.
     * 
     * @return list of all physical servers, empty list if none exist
     */
    public List<PhysicalServer> getPhysicalServers();

    /**
     * Retrieves a list of physical servers for an environment ordered by name.
     * 
     * @param environment ID
     * @return physical servers, empty list if none exist for the environment
     */
    public List<PhysicalServer> getPhysicalServers(long environmentID);

    /**
     * Assigns a physical server to a logical server. To perform a default assignment, set
     * both IDs to zero. If the physical server ID is zero then a new physical server is
     * created and assigned with the provided endpoint bindings. If the physical server ID
     * is non-zero then the reference is used during the assignment. If the endpoint list is
     * null a default list is created. If a single endpoint is specified then that may be used
     * for all provided endpoint bindings.
     * 
     * @param logical server ID
     * @param physical server ID
     * @param endoint list
     */
    public void assignPhysicalServer(long logicalServerID, long physicalServerID,
                                     List<LogicalServerEndpoint> endpoints);

    /**
     * Assigns a list of physical servers to a logical server. To perform a default
     * assignment, to one physical server, set both IDs to zero. If the physical server
     * ID is zero then a new physical server is created and assigned with the provided endpoint
     * bindings. If the physical server ID is non-zero then the reference is used during the
     * assignment. If the endpoint list is null then the list is ignored.
     * 
     * @param logical server ID
     * @param list of physical server IDs
     * @param endpoint list
     */
    public void assignPhysicalServers(long logicalServerID, List<Long> physicalServerIDs,
                                      List<LogicalServerEndpoint> endpoints);

    /**
     * Unassigns a physical server from a logical server.
     * 
     * @param logical server ID
     * @param physical server ID
     */
    public void unassignPhysicalServer(long logicalServerID, long physicalServerID);

    /**
     * Assigns a physical server to all logical servers that do not have an assignment for
     * a given environment. For each provided logical server, only the minimum number of required
     * endpoints are assigned to the physical server.
     * 
     * @param environment
     * @param physical server ID
     * @param map of endpoints by logical server ID
     */
    public void assignDefaultPhysicalServerForAll(Environment environment, long physicalServerID,
                                                  Map<Long, List<LogicalServerEndpoint>> endpointMap);

    /**
     * Unassigns all physical servers associated with a logical server ordered by name.
     * 
     * @param logical server ID
     */
    public void unassignAllPhysicalServers(long logicalServerID);

    /**
     * Updates a server assignment by renaming the assignment or changing the properties associated
     * with each endpoint.
     * 
     * @param assignment details
     * @return copy of updated server assignment
     */
    public ServerAssignment updateServerAssignment(ServerAssignment assignment);

    /**
     * Retrieves all server assignments ordered by physical server and then logical server.
     * 
     * @return list of server assignments, empty list if none exist
     */
    public List<ServerAssignment> getServerAssignments();

    /**
     * Retrieves server assignments associated with a logical server ordered by assignment
     * name. Only associations related to the provided logical server are included. A
     * logical server is always returned.
     * 
     * @param logical server ID
     * @return logical server and related assignments
     */
    public List<ServerAssignment> getServerAssignmentsForLogicalServer(long logicalServerID);

    /**
     * Retrieves server assignments associated with an environment ordered by assignment
     * name. Only associations related to the provided environment are included.
     * 
     * @param environment ID
     * @return list related assignments, empty list if none exist
     */
    public List<ServerAssignment> getServerAssignmentsForEnvironment(long environmentID);

    /**
     * Retrieves server assignments for all logical servers attached to an environment
     * ordered by logical server name and assignment name. Only associations related to
     * the provided environment are included.
     * 
     * @param environment ID
     * @return list of assigned logical servers, null if assignment does not exist
     */
    public List<ServerAssignment> getLogicalServersAndAssignments(long environmentID);

    /**
     * Adds a pool configuration to the model.
     * 
     * @param pool configuration
     * @return pool configuration
     */
    public PoolConfiguration addPoolConfiguration(PoolConfiguration pc);

    /**
     * Updates an existing pool configuration in the model.
     * 
     * @param pool configuration
     * @return  updated pool configuration 
     */
    public PoolConfiguration updatePoolConfiguration(PoolConfiguration pc);

    /**
     * Deletes a pool configuration from the model.
     * 
     * @param pool configuration identifier
     */
    public void deletePoolConfiguration(long id);

    /**
     * Gets a pool configuration
     * @param pool configuration identifier
     * @return pool configuration instance or null if one doesn't exist.
     */
    public PoolConfiguration getPoolConfiguration(long id);

    /**
     * Gets a pool configuration by name
     * @param name of pool configuration
     * @return pool configuration instance or null if one doesn't exist.
     */
    public PoolConfiguration getPoolConfiguration(String name);

    /**
     * Gets a pool configuration by filename
     * @param filename
     * @return pool configuration instance or null if one doesn't exist.
     */
    public PoolConfiguration getPoolConfigurationByFilename(String fileName);

    /**
     * Gets all pool configurations
     * @return list of pool configurations, empty list if none are modelled
     */
    public List<PoolConfiguration> getPoolConfigurations();

    /**
     * Adds an alias configuration to the model.
     * 
     * @param alias configuration
     * @return added configuration
     */
    public AliasConfiguration addAliasConfiguration(AliasConfiguration aliasConfiguration);

    /**
     * Updates an existing alias configuration in the model.
     * 
     * @param alias configuration
     * @return updated alias configuration
     */
    public AliasConfiguration updateAliasConfiguration(AliasConfiguration aliasConfiguration);

    /**
     * Deletes an alias configuration by identifying it.
     * @param alias configuration identifier
     */
    public void deleteAliasConfiguration(long id);

    /**
     * Gets an alias configuration by identifier.
     * @param alias confiugration identifier
     * @return alias configuration object or null if one doesn't exist.
     */
    public AliasConfiguration getAliasConfiguration(long id);

    /**
     * Gets an alias configuration by name.
     * @param alias configuration name
     * @return alias configuration object or null if one doesn't exist.
     */
    public AliasConfiguration getAliasConfiguration(String name);
    
    /**
     * Gets an alias configuration by filename
     * @param filename of the jar containing the definitions
     * @return alias configuration object or null if one doesn't exist.
     */
    public AliasConfiguration getAliasConfigurationByFilename(String filename);
    
    /**
     * Gets a list of all alias configurations
     * @return list of configurations, returns an empty list if none are modelled.
     */
    public List<AliasConfiguration> getAliasConfigurations();
    
    /**
     * Gets a list of alias configurations for an environment
     * @param environment identifier
     * @return list of configurations, returns an empty list if none are modelled.
     */
    public List<AliasConfiguration> getAliasConfigurationsForEnvironment(long environmentId);

    /**
     * Gets a list of alias configurations for a ConnectionPoolID
     * @param connection pool identifier
     * @return list of configurations, returns an empty list if none are modelled.
     */
    public List<AliasConfiguration> getAliasConfigurationsForPool(String name);
    
    /**
     * Serializes the model pointed to by a list of environment IDs in to a byte array. 
     * 
     * @param IDs of environments 
     * @param removeEncoding true to write configuration data without its base64 encoding
     * @return byte array with serialized data
     */
    public byte[] serialize(long[] environmentIDs, boolean removeEncoding);

    /**
     * Deserializes a byte array to produce the corresponding model. The models are added to 
     * the repository. Conflicting elements are renamed with a name conflict appendix and
     * then added.
     * 
     * @param bytes to deserialize
     */
    public void deserialize(byte[] bytes);
}
