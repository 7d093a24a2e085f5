/*
 * Declares the full set of operations a configuration service offers. They cover environments and
 * their states, logical servers and their endpoints, configurations, physical servers and the
 * assignments that map logical servers onto physical ones. It also covers export and import of
 * environments as byte arrays, validation and deployment of one environment, and upgrading older
 * serialized data. Every method declares ConfigurationException, so a caller handles one checked
 * failure type across the whole surface. Objects are reached either by a long ID or by name. The
 * add and update methods for environments, logical servers, configurations and physical servers
 * return an object of the same type rather than void.
 */
package com.talrero.ccs.common;

import com.talrero.ccs.common.definition.DefinitionType;

public interface IConfigurationManager {

    /**
     * Takes a String and returns a String without naming any stored object.
     */
    public String echo(String param) throws ConfigurationException;

    // Environment
    
    public Environment addEnvironment(Environment env) throws ConfigurationException;
    /**
     * Takes only the source environment's ID, so the copy reaches the caller solely through the
     * returned Environment.
     */
    public Environment copyEnvironment(long ID) throws ConfigurationException;
    public Environment updateEnvironment(Environment env) throws ConfigurationException;
    public void deleteEnvironment(long ID) throws ConfigurationException;
    public Environment getEnvironmentByName(String name) throws ConfigurationException;
    public Environment getEnvironmentByID(long ID) throws ConfigurationException;
    /**
     * The Detail lookups have the same parameter and return types as getEnvironmentByName and
     * getEnvironmentByID, so at this level only the method name tells them apart.
     */
    public Environment getEnvironmentDetailByName(String name) throws ConfigurationException;
    public Environment getEnvironmentDetailByID(long ID) throws ConfigurationException;
    public Environment[] getEnvironments() throws ConfigurationException;

    /**
     * Takes no argument and returns an array, unlike the per-ID and per-name lookups around it.
     */
    public EnvironmentStatus[] getEnvironmentStatus() throws ConfigurationException;

    // Environment states
    
    public EnvironmentState addEnvironmentState(EnvironmentState state) throws ConfigurationException;
    public EnvironmentState updateEnvironmentState(EnvironmentState state) throws ConfigurationException;
    public void deleteEnvironmentState(long ID) throws ConfigurationException;
    /**
     * Add and update take the whole state object and delete takes the state's own ID, but the
     * listing is keyed by the owning environment's ID.
     */
    public EnvironmentState[] getEnvironmentStates(long envID) throws ConfigurationException;
    
    
    // Logical Servers
    
    public LogicalServer addLogicalServer(LogicalServer server) throws ConfigurationException;
    /**
     * The plural forms take an environment plus an array of DefinitionType and return an array of
     * LogicalServer, one call for many servers.
     */
    public LogicalServer addLogicalServerToEnvironment(LogicalServer server, Environment environment) throws ConfigurationException;
    public LogicalServer[] addLogicalServers(Environment environment, DefinitionType definitions[]) throws ConfigurationException;
    public LogicalServer[] addLogicalServersFromTemplates(Environment environment, DefinitionType definitions[]) throws ConfigurationException;
    public LogicalServer copyLogicalServer(long ID) throws ConfigurationException;
    /**
     * Returns the Environment that received the copy rather than the copied LogicalServer itself.
     */
    public Environment copyAndAssignLogicalServer(long logicalServerID, long environmentID) throws ConfigurationException;
    public LogicalServer updateLogicalServer(LogicalServer server) throws ConfigurationException;
    public void deleteLogicalServer(long ID) throws ConfigurationException;
    public LogicalServer getLogicalServerByName(String name) throws ConfigurationException;
    public LogicalServer getLogicalServerByID(long ID) throws ConfigurationException;
    public LogicalServer getLogicalServerDetailByName(String name) throws ConfigurationException;
    public LogicalServer getLogicalServerDetailByID(long ID) throws ConfigurationException;
    public LogicalServer[] getLogicalServers() throws ConfigurationException;
    /**
     * Assignment and unassignment take the objects rather than IDs and return nothing.
     */
    public void assignLogicalServer(LogicalServer server, Environment environment) throws ConfigurationException;
    public void unassignLogicalServer(LogicalServer server, Environment environment) throws ConfigurationException;

    
    // Logical Server Endpoints
    
    public LogicalServerEndpoint addLogicalServerEndpoint(LogicalServerEndpoint endpoint) throws ConfigurationException;
    public void updateLogicalServerEndpoint(LogicalServerEndpoint endpoint) throws ConfigurationException;
    /**
     * Both endpoint update forms return void, unlike most other update methods here, and this one
     * accepts an array for batch updates.
     */
    public void updateLogicalServerEndpoints(LogicalServerEndpoint endpoints[]) throws ConfigurationException;
    public void deleteLogicalServerEndpoint(long ID) throws ConfigurationException;
    public LogicalServerEndpoint getLogicalServerEndpoint(long ID) throws ConfigurationException;
    /**
     * Endpoints are listed by the ID of the logical server that owns them.
     */
    public LogicalServerEndpoint[] getLogicalServerEndpoints(long serverID) throws ConfigurationException;

    
    // Configurations
    
    public Configuration addConfiguration(Configuration configuration) throws ConfigurationException;
    public Configuration addConfigurationToEnvironment(Configuration configuration, Environment environment) throws ConfigurationException;
    public Configuration addConfigurationToLogicalServer(Configuration configuration, LogicalServer logicalServer) throws ConfigurationException;
    public Configuration updateConfiguration(Configuration configuration) throws ConfigurationException;
    public Configuration copyConfiguration(long ID) throws ConfigurationException;
    /**
     * The copy-and-assign variants return the container the copy was assigned to, an Environment
     * or a LogicalServer, not the new Configuration.
     */
    public Environment copyConfigurationAndAssignToEnvironment(long configurationID, long environmentID) throws ConfigurationException;
    public LogicalServer copyConfigurationAndAssignToServer(long configurationID, long logicalServerID) throws ConfigurationException;
    public void deleteConfiguration(long ID) throws ConfigurationException;
    public Configuration getConfigurationByName(String name) throws ConfigurationException;
    public Configuration getConfigurationByID(long ID) throws ConfigurationException;
    public Configuration[] getConfigurations() throws ConfigurationException;
    public void assignConfigurationToEnvironment(Configuration configuration, Environment environment) throws ConfigurationException;
    public void unassignConfigurationFromEnvironment(Configuration configuration, Environment environment) throws ConfigurationException;
    public void assignConfigurationToLogicalServer(Configuration configuration, LogicalServer logicalServer) throws ConfigurationException;
    public void unassignConfigurationFromLogicalServer(Configuration configuration, LogicalServer logicalServer) throws ConfigurationException;
    /**
     * Conversion between reference and instance is scoped by the environment and the logical
     * server that hold the configuration.
     */
    public Configuration convertInstanceToReference(long environmentID, long logicalServerID, long configurationID) throws ConfigurationException;
    /**
     * Takes the same three IDs in the same order as convertInstanceToReference, so the two calls
     * are symmetric.
     */
    public Configuration convertReferenceToInstance(long environmentID, long logicalServerID, long configurationID) throws ConfigurationException;

    
    // Physical Servers
    
    public PhysicalServer addPhysicalServer(PhysicalServer server) throws ConfigurationException;
    public PhysicalServer updatePhysicalServer(PhysicalServer server) throws ConfigurationException;
    public void deletePhysicalServer(long serverID) throws ConfigurationException;
    public PhysicalServer getPhysicalServerByName(String name) throws ConfigurationException;
    public PhysicalServer getPhysicalServerByID(long serverID) throws ConfigurationException;
    public PhysicalServer[] getPhysicalServers() throws ConfigurationException;
    /**
     * Physical servers can be listed for all environments or narrowed to one environment ID.
     */
    public PhysicalServer[] getPhysicalServersForEnvironment(long environmentID) throws ConfigurationException;
    

    // Server assignments
    
    public void assignPhysicalServer(long logicalServerID, long physicalServerID) throws ConfigurationException;
    /**
     * Maps one logical server to several physical servers at once by passing an array of physical
     * server IDs.
     */
    public void assignPhysicalServers(long logicalServerID, long physicalServerID[]) throws ConfigurationException;
    /**
     * Takes only an environment ID, so no logical or physical server is named by the caller.
     */
    public void assignDefaultPhysicalServerForAll(long environmentID) throws ConfigurationException;
    /**
     * Unassignment is keyed by the logical server and the physical server it is mapped to.
     */
    public void unassignPhysicalServer(long logicalServerID, long physicalServerID) throws ConfigurationException;
    /**
     * Needs only the logical server's ID, unlike unassignPhysicalServer, which also needs the
     * physical server's ID.
     */
    public void unassignAllPhysicalServers(long logicalServerID) throws ConfigurationException;

    public ServerAssignment[] getServerAssignments() throws ConfigurationException;
    public ServerAssignment[] getServerAssignmentsForLogicalServer(long logicalServerID) throws ConfigurationException;
    public ServerAssignment[] getServerAssignmentsForEnvironment(long environmentID) throws ConfigurationException;
    /**
     * Returns the same ServerAssignment type as the other assignment queries, keyed by environment
     * ID.
     */
    public ServerAssignment[] getLogicalServersAndAssignments(long environmentID) throws ConfigurationException;

    
    // Serialization and deserialization
    
    public byte[] serialize(long environmentID[], boolean physical) throws ConfigurationException;
    /**
     * Accepts a byte array of the kind serialize returns and reports nothing back except through
     * ConfigurationException. serialize takes several environment IDs and a boolean named
     * physical.
     */
    public void deserialize(byte data[]) throws ConfigurationException;

    
    // Deployment
    
    public ValidationResult validate(long environmentID) throws ConfigurationException;
    /**
     * Validate, deploy, redeploy and deployToFile all work on the ID of a single environment.
     */
    public DeploymentResult deploy(long environmentID) throws ConfigurationException;
    /**
     * validate returns a ValidationResult while deploy, redeploy and deployToFile each return a
     * DeploymentResult.
     */
    public DeploymentResult redeploy(long environmentID) throws ConfigurationException;
    public DeploymentResult deployToFile(long environmentID) throws ConfigurationException;

    
    // Conversion
    
    public boolean ifExistLowerVersionConfigurations(byte data[]) throws ConfigurationException;
    /**
     * Takes and returns a byte array. ifExistLowerVersionConfigurations takes the same kind of
     * input and answers with a boolean.
     */
    public byte[] convertConfigurationsToCurrentVersion(byte data[]) throws ConfigurationException;
    
}
