/*
 * Checks a stored environment's logical servers against their definitions from the definition
 * manager and records the outcome as the environment's Validated state. validate loads the
 * environment, its server assignments, states and connection pools from the repository. It then
 * runs per-server checks for aliases, configurations, required endpoints, outbound endpoint
 * targets and assignments, followed by one cross-server check for inbound ports reused on a
 * physical host. Every check appends localized, line-separated text to one shared StringBuffer,
 * and an empty buffer at the end means valid. A missing or unreadable definition instead throws,
 * ending the whole run before any state is stored.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.ccs.common.ValidationException;
import com.talrero.ccs.common.ValidationResult;
import com.talrero.ccs.common.definition.ConfigurationDefinition;
import com.talrero.ccs.common.definition.ConfigurationReference;
import com.talrero.ccs.common.definition.ConfigurationValidation;
import com.talrero.ccs.common.definition.DefinitionRequirement;
import com.talrero.ccs.common.definition.DefinitionType;
import com.talrero.ccs.common.definition.EndpointDefinition;
import com.talrero.ccs.common.definition.EndpointReference;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.common.definition.LogicalServerDefinition;
import com.talrero.ccs.common.definition.RepositoryReference;
import com.talrero.ccs.engine.model.IModelRepository;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Iterates the configuration model, validating the contents over specific classes.
 */
public class ConfigurationValidator {

    /**
     * Source of environment details, assignments, states and pools, and the place where updated
     * states and configuration data rewritten by a validation class are stored.
     */
    private IModelRepository repository;
    /**
     * Looks up logical server and configuration definitions by type and version; a lookup failure
     * or a null result aborts validation rather than adding a message.
     */
    private IDefinitionManager dm;

    /**
     * Message formats are read from this bundle by code and filled in with MessageFormat.
     */
    private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.EngineResources");
    /**
     * Appended after each message so the combined text holds one message per line.
     */
    private static String LINE_SEPARATOR = System.getProperty("line.separator");

    public ConfigurationValidator(IModelRepository repository, IDefinitionManager dm) {
        this.repository = repository;
        this.dm = dm;
    }

    /**
     * Validates the configurations of the environment with the given identifier.
     */
    public ValidationResult validate(long id) {
        // Shared accumulator passed to every check; only its length decides the status below.
        StringBuffer messages = new StringBuffer();
        Environment environment = repository.getEnvironmentDetail(id);

        Configuration[] common = environment.getConfigurations();
        LogicalServer[] servers = environment.getLogicalServers();
        // Fetched once and reused by both the per-server assignment check and the cross-server
        // inbound port check.
        List<ServerAssignment> assignments = repository.getServerAssignmentsForEnvironment(id);

        // Get the states loaded
        List<EnvironmentState> states = repository.getEnvironmentStates(id);
        List<PoolConfiguration> pools = repository.getPoolConfigurations();
        // Indexes states by name so the Validated state can be found and updated instead of being
        // added again; a later state with a duplicate name overwrites an earlier one in the map.
        HashMap<String, EnvironmentState> stateMap = new HashMap<String, EnvironmentState>();
        for (EnvironmentState state : states) {
            stateMap.put(state.getName(), state);
        }

        // An environment with no logical servers is reported invalid with a single message and
        // skips every other check.
        if (servers.length > 0) {
            // The per-server checks run in this order and all write into the same buffer, so one
            // server's messages stay grouped before the next server's.
            for (LogicalServer server : servers) {
                validateLogicalServer(server, common, pools, messages);
                validateOutboundEndpoints(server, servers, messages);
                validateServerAssignment(server, assignments, messages);
            }
            // Runs once after the loop because it needs every server's endpoints and every
            // assignment to find ports shared on one physical host.
            validateInboundEndpoints(servers, assignments, messages);
            
            // validate the TSA url of the environment
            TSAConfigurationHackUtil.validateTSAUrl(environment, messages);
        } else {
            String format = resource.getString("VALIDATE-M0010");
            String message = MessageFormat.format(format, new Object[] {environment.getName()});
            messages.append(message);
            messages.append(LINE_SEPARATOR);
        }

        // 1 = valid, 2 = invalid
        int status = (messages.length() == 0) ? 1 : 2;

        LoggingUtil.log(getClass(), Level.DEBUG, "updating environment state"); //$NON-NLS-1$

        // Now store the "Validated" state
        try {
            // The Validated state's active flag mirrors the result: true only when no message was
            // produced.
            String validated = "Validated";
            boolean active = (status == 1);
            EnvironmentState state = stateMap.get(validated);
            // An existing state found by name is updated in place; otherwise a new one is added,
            // so repeated runs reuse the same state rather than adding another.
            if (state != null) {
                state.setActive(active);
                repository.updateEnvironmentState(state);
            } else {
                state = new EnvironmentState(id, validated, active);
                repository.addEnvironmentState(state);
            }
        } catch (RuntimeExceptionAdapter e) {
            // A failure to store the state is logged, but the computed result is still returned
            // unchanged.
            String format = resource.getString("VALIDATE-E0002");
            String message = MessageFormat.format(format, new Object[] {environment.getName()});
            LoggingUtil.log(getClass(), Level.ERROR, message, e.getCause());
        }

        ValidationResult result = new ValidationResult();
        result.setStatus(status);
        result.setMessage(messages);

        return result;
    }

    /**
     * Resolves the server's definition by type and version, then checks aliases for the
     * requirements' repository references, checks the server's configurations against the
     * definition's own configuration references and then against each requirement's, and finally
     * checks the endpoints that the requirements name.
     */
    private void validateLogicalServer(
            LogicalServer server,
            Configuration[] common,
            List<PoolConfiguration> pools,
            StringBuffer messages) {

        // Check definition here
        DefinitionType type = new DefinitionType();
        type.setType(server.getType());
        type.setVersion(server.getVersion());

        LogicalServerDefinition definition = null;
        // Any lookup exception is logged and rethrown as a ValidationException wrapped in
        // RuntimeExceptionAdapter, which escapes validate without a state being stored.
        try {
            definition = dm.getLogicalServerDefinition(type);
        } catch (Exception e) {
            String message = resource.getString("CM-E0001");
            LoggingUtil.log(getClass(), Level.ERROR, message, e);
            ValidationException ve = new ValidationException(message);
            throw new RuntimeExceptionAdapter(ve);
        }

        // A null definition means the type and version are unknown; this is treated as fatal, not
        // as a validation message.
        if (definition == null) {
            String format = resource.getString("VALIDATE-E0001");
            String message = MessageFormat.format(format, new Object[] {server.getType(), server.getVersion()});
            LoggingUtil.log(getClass(), Level.ERROR, message);
            ValidationException e = new ValidationException(message);
            throw new RuntimeExceptionAdapter(e);
        }

        // Validate aliases
        AliasConfiguration[] aliases = server.getAliasConfigurations();

        // Check that each required repository reference has an alias of the same
        // type and version, and that the alias names a known connection pool
        DefinitionRequirement[] requirements = definition.getRequires();
        // Requirements without repository references are skipped; each remaining requirement's
        // references are checked against the same alias list.
        for (DefinitionRequirement requirement : requirements) {
            RepositoryReference[] references = requirement.getRepositoryReferences();
            if (references.length == 0) {
                continue;
            }
            validateAliasConfigurations(server, references, aliases, pools, messages);
        }

        Configuration[] configurations = server.getConfigurations();
        ConfigurationReference[] references = definition.getConfigurations();
        // The definition's references are checked first and each requirement's afterwards, so a
        // configuration named in both places is matched, and its validation class run, once per
        // reference.
        validateConfigurations(server, references, configurations, messages);

        for (DefinitionRequirement requirement : requirements) {
            references = requirement.getConfigurationReferences();
            if (references.length == 0) {
                continue;
            }
            validateConfigurations(server, references, configurations, messages);
        }

        // Endpoint names and types come from the requirements only; the definition's own
        // configuration list plays no part here.
        validateEndpoints(server, requirements, messages);
    }

    /**
     * For each repository reference, finds the first alias whose CCS type and version both equal
     * the reference's, and requires that alias to name a pool present in pools; later aliases with
     * the same type and version are not examined.
     */
    private void validateAliasConfigurations(LogicalServer server,
            RepositoryReference[] references,
            AliasConfiguration[] configurations,
            List<PoolConfiguration> pools,
            StringBuffer messages) {
        // Pool names go into a set for quick membership tests; duplicate names collapse into one
        // entry.
        HashSet<String> names = new HashSet<String>();
        for (PoolConfiguration pool : pools) {
            names.add(pool.getName());
        }
        for (RepositoryReference reference : references) {
            boolean matched = false;
            for (AliasConfiguration configuration : configurations) {
                if (!configuration.getCCSType().equals(reference.getType())) {
                    continue;
                } else if (!configuration.getCCSVersion().equals(reference.getVersion())) {
                    continue;
                } else {
                    String poolName = configuration.getPoolName();
                    // A null or empty pool name and an unknown pool name produce different
                    // messages; in either case the reference still counts as matched, so no
                    // missing-alias message is added on top.
                    if ((poolName == null) || (poolName.length() == 0)) {
                        String format = resource.getString("VALIDATE-M0007");
                        messages.append(MessageFormat.format(format, new Object[] {configuration.getName()}));
                        messages.append(LINE_SEPARATOR);
                    } else if (!names.contains(poolName)) {
                        String format = resource.getString("VALIDATE-M0008");
                        messages.append(MessageFormat.format(format, new Object[] {poolName, configuration.getName()}));
                        messages.append(LINE_SEPARATOR);
                    }
                    matched = true;
                    break;
                }
            }
            // Example: a reference of type X version 1 with aliases only for X version 2 leaves
            // matched false and adds one message naming X, 1 and the server.
            if (!matched) {
                String format = resource.getString("VALIDATE-M0009");
                messages.append(
                    MessageFormat.format(
                        format,
                        new Object[] {reference.getType(), reference.getVersion(), server.getName()}));
                messages.append(LINE_SEPARATOR);
            }
        }
    }

    /**
     * Each reference needs a configuration with equal type and version; the first such
     * configuration is used, its definition is fetched, and if that definition carries a
     * validation class the configuration data is run through it.
     */
    private void validateConfigurations(
            LogicalServer server,
            ConfigurationReference[] references,
            Configuration[] configurations,
            StringBuffer messages) {
        for (ConfigurationReference reference : references) {
            boolean matched = false;
            for (Configuration configuration : configurations) {
                if (!configuration.getType().equals(reference.getType())) {
                    continue;
                } else if (!configuration.getVersion().equals(reference.getVersion())) {
                    continue;
                } else {
                    // get the definition so that we can check to see if there is a class to run
                    // on the data
                    DefinitionType type = new DefinitionType();
                    type.setType(configuration.getType());
                    type.setVersion(configuration.getVersion());

                    ConfigurationDefinition definition = null;
                    // A lookup failure here aborts the whole validation, just as the server
                    // definition lookup does.
                    try {
                        definition = dm.getConfigurationDefinition(type);
                    } catch (Exception e) {
                        String message = resource.getString("CM-E0001");
                        LoggingUtil.log(getClass(), Level.ERROR, message, e);
                        ValidationException ve = new ValidationException(message);
                        throw new RuntimeExceptionAdapter(ve);
                    }

                    // An unknown configuration type and version is fatal rather than a validation
                    // message.
                    if (definition == null) {
                        String format = resource.getString("VALIDATE-E0011");
                        String message =
                            MessageFormat.format(format, new Object[] {
                                configuration.getType(), configuration.getVersion()});
                        LoggingUtil.log(getClass(), Level.ERROR, message);
                        ValidationException e = new ValidationException(message);
                        throw new RuntimeExceptionAdapter(e);
                    }

                    // has a validation class that the configuration data must be "run" against
                    if (definition.hasValidation()) {
                        ConfigurationValidation validation = definition.getConfigurationValidation();
                        validateConfigurationContents(
                            configuration,
                            validation.getValidationClass(),
                            messages);
                    }

                    matched = true;
                    break;
                }
            }
            // When no configuration has the referenced type and version, one message naming the
            // reference and the server is added.
            if (!matched) {
                String format = resource.getString("VALIDATE-M0001");
                messages.append(
                    MessageFormat.format(
                        format,
                        new Object[] {reference.getType(), reference.getVersion(), server.getName()}));
                messages.append(LINE_SEPARATOR);
            }
        }
    }

    /**
     * Loads the named class by reflection, creates an instance with its no-argument constructor
     * and calls validate(byte[]) on the configuration data. The returned object is read
     * reflectively through getStatus, getMessage and getContents, so it need not share a type with
     * this code.
     */
    private void validateConfigurationContents(Configuration configuration, String validationClass, StringBuffer messages) {
        // invoke the validation method on the class name 
        try {
            Class clazz = Class.forName(validationClass);
            Method method = clazz.getMethod("validate", new Class[] { byte[].class });
            Object[] parameters = new Object[1];
            parameters[0] = configuration.getData();
            method.setAccessible(true);
            Object result = method.invoke(clazz.newInstance(), parameters);
            
            method = result.getClass().getMethod("getStatus", (Class[]) null);
            // getStatus must return an Integer, which is unboxed for the switch.
            Integer status = (Integer)method.invoke(result, (Object[]) null);
  
            // Status 2 appends the returned message text as it is, without adding LINE_SEPARATOR.
            // Status 3 replaces the configuration data and writes it back through the repository.
            // Any other status adds nothing.
            switch (status) {
                case 2: 
                    method = result.getClass().getMethod("getMessage", (Class[])null);
                    StringBuffer message = (StringBuffer) method.invoke(result, (Object[]) null);
                    messages.append(message.toString());
                    break;
                case 3:
                    // contents may be modified in the database ...
                    method = result.getClass().getMethod("getContents", (Class[])null);
                    byte[] contents = (byte[]) method.invoke(result, (Object[]) null);
                    // The rewritten contents are persisted at once, even if other checks later
                    // make the environment invalid.
                    configuration.setData(contents);
                    // update configuration
                    repository.updateConfiguration(configuration);
                    break;
            }
        }
        catch (Throwable throwable) {
            // Any failure, including a missing class, a missing method or an exception thrown
            // inside validate, is only logged by its message and adds no validation message, so it
            // cannot make the result invalid.
            LoggingUtil.log(getClass(), Level.ERROR, throwable.getMessage());
        }
    }

    /**
     * Each endpoint reference of each requirement must match one of the server's endpoints on both
     * name and type; requirements with no endpoint references are skipped.
     */
    private void validateEndpoints(
            LogicalServer server,
            DefinitionRequirement[] requirements,
            StringBuffer messages) {
        LogicalServerEndpoint[] endpoints = server.getEndpoints();
        for (DefinitionRequirement requirement : requirements) {
            EndpointReference[] erefs = requirement.getEndpointReferences();
            if (erefs.length == 0) {
                continue;
            }
            for (EndpointReference eref : erefs) {
                boolean matched = false;
                for (LogicalServerEndpoint endpoint : endpoints) {
                    if (endpoint.getName().equals(eref.getName())) {
                        if (endpoint.getType().equals(eref.getType())) {
                            matched = true;
                            break;
                        }
                    }
                }
                // Example: a reference named http of type A, with only an endpoint named http of
                // type B present, finds no match and adds one message.
                if (!matched) {
                    String format = resource.getString("VALIDATE-M0002");
                    messages.append(
                        MessageFormat.format(
                            format,
                            new Object[] {eref.getName(), eref.getType(), server.getName()}));
                    messages.append(LINE_SEPARATOR);
                }
            }
        }
    }

    /**
     * Every endpoint that is not inbound must point at a target. A reference ID of 0 is reported
     * as unset; otherwise some endpoint that is not outbound, on any server in the environment
     * including this one, must carry that ID.
     */
    private void validateOutboundEndpoints(
            LogicalServer server,
            LogicalServer[] servers,
            StringBuffer messages) {
        LogicalServerEndpoint[] endpoints = server.getEndpoints();
        for (LogicalServerEndpoint endpoint : endpoints) {
            if (endpoint.isInbound()) {
                continue;
            }
            // 0 is treated as no reference and gets its own message without any search.
            if (endpoint.getEndpointReferenceID() == 0) {
                String format = resource.getString("VALIDATE-M0003");
                messages.append(
                    MessageFormat.format(
                        format,
                        new Object[] {endpoint.getName(), endpoint.getType(), server.getName()}));
                messages.append(LINE_SEPARATOR);
            } else {
                // Need to find the inbound endpoint
                boolean matched = false;
                // The break leaves only the inner loop; the outer loop keeps scanning servers, but
                // matched stays true.
                for (LogicalServer targetServer : servers) {
                    LogicalServerEndpoint[] targetEndpoints = targetServer.getEndpoints();
                    for (LogicalServerEndpoint targetEndpoint : targetEndpoints) {
                        if (!targetEndpoint.isOutbound()) {
                            if (targetEndpoint.getID() == endpoint.getEndpointReferenceID()) {
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                // A reference ID that matches no non-outbound endpoint's ID adds a message naming
                // the endpoint and its server.
                if (!matched) {
                    String format = resource.getString("VALIDATE-M0004");
                    messages.append(
                        MessageFormat.format(
                            format,
                            new Object[] {endpoint.getType(), endpoint.getName(), server.getName()}));
                    messages.append(LINE_SEPARATOR);
                }
            }
        }
    }

    /**
     * Groups inbound endpoints by physical server through the assignments and records the first
     * endpoint seen on each port per host. Each later endpoint on the same port is reported unless
     * that first one matches an exclusion built from endpoints whose definitions are not unique.
     */
    private void validateInboundEndpoints(
            LogicalServer[] servers,
            List<ServerAssignment> assignments,
            StringBuffer messages) {

        // find out which physical servers are used by the server assignments - then for
        // each physical server, find out which endpoints reuse a port
        ArrayList<Long> identifiers = new ArrayList<Long>();
        // Collects each distinct physical server ID once, in first-seen order.
        for (ServerAssignment assignment : assignments) {
            PhysicalServer server = assignment.getPhysicalServer();
            if (identifiers.contains(server.getID())) {
                continue;
            }
            identifiers.add(server.getID());
        }

        // Inbound endpoints that are not defined as unique; a reused port
        // matching one of these is not reported below
        ArrayList<PortEntry> exclusions = new ArrayList<PortEntry>();
        // Every server's definition is fetched again here, with the same fatal handling as in
        // validateLogicalServer.
        for (LogicalServer server : servers) {
            DefinitionType type = new DefinitionType();
            type.setType(server.getType());
            type.setVersion(server.getVersion());

            LogicalServerDefinition definition = null;
            try {
                definition = dm.getLogicalServerDefinition(type);
            } catch (Exception e) {
                String message = resource.getString("CM-E0001");
                LoggingUtil.log(getClass(), Level.ERROR, message, e);
                ValidationException ve = new ValidationException(message);
                throw new RuntimeExceptionAdapter(ve);
            }

            if (definition == null) {
                String format = resource.getString("VALIDATE-E0001");
                String message = MessageFormat.format(format, new Object[] {server.getType(), server.getVersion()});
                LoggingUtil.log(getClass(), Level.ERROR, message);
                ValidationException e = new ValidationException(message);
                throw new RuntimeExceptionAdapter(e);
            }

            LogicalServerEndpoint[] endpoints = server.getEndpoints();
            for (LogicalServerEndpoint endpoint : endpoints) {
                if (!endpoint.isInbound()) {
                    continue;
                }
                // The endpoint definition is found by the endpoint's name and type; non-unique
                // ones become exclusions recording server type, endpoint type, port and path.
                EndpointDefinition epDef =
                    definition.getEndpointDefinition(endpoint.getName(), endpoint.getType());
                if (!epDef.isUnique()) {
                    // Add this endpoint to exclusions
                    PortEntry entry = new PortEntry();
                    entry.setLogicalServerType(server.getType());
                    entry.setEndpointType(endpoint.getType());
                    entry.setPort(endpoint.getPort());
                    entry.setPath(endpoint.getPath());

                    exclusions.add(entry);
                }
            }
        }

        for (long identifier : identifiers) {
            // Ports are tracked per physical host, so the same port used on two different hosts is
            // never reported.
            HashMap<Long, PortEntry> assigned = new HashMap<Long, PortEntry>();
            for (ServerAssignment assignment : assignments) {
                PhysicalServer physical = assignment.getPhysicalServer();
                if (physical.getID() != identifier) {
                    continue;
                }
                // find the corresponding logical server etc.
                for (LogicalServer server : servers) {
                    // Matches the assignment's logical server to the full server object by ID in
                    // order to reach its endpoints.
                    if (server.getID() == assignment.getLogicalServer().getID()) {
                        // process endpoint for this logical server
                        for (LogicalServerEndpoint endpoint : server.getEndpoints()) {
                            // don't consider outbound endpoints
                            if (endpoint.isOutbound()) {
                                continue;
                            }
                            // Skip any endpoints that are not assigned to this assignment
                            if (endpoint.getAssignmentID() != assignment.getID()) {
                                continue;
                            }
                            // See if the port has already been seen..
                            PortEntry entry = assigned.get(endpoint.getPort());
                            if (entry != null) {
                                // check to see if this one is excluded
                                boolean excluded = false;
                                // The stored first entry, not the current endpoint, is compared
                                // with the exclusions, on server type, endpoint type and port; the
                                // recorded path is not compared. Example: two inbound endpoints on
                                // port 8080 for host 5 leave the first stored, and the second is
                                // reported unless an exclusion has the first's server type,
                                // endpoint type and 8080.
                                for (PortEntry exclusion : exclusions) {
                                    if (!entry.getLogicalServerType().equals(exclusion.getLogicalServerType())) {
                                        continue;
                                    }
                                    if (!entry.getEndpointType().equals(exclusion.getEndpointType())) {
                                        continue;
                                    }

                                    if (entry.getPort() != exclusion.getPort()) {
                                        continue;
                                    }
                              
                                    excluded = true;
                                    break;
                                }
                                if (!excluded) {
                                    String format = resource.getString("VALIDATE-M0005");
                                    messages.append(
                                        MessageFormat.format(
                                            format,
                                            new Object[] {String.valueOf(endpoint.getPort()), server.getName(), physical.getHost()}));
                                    messages.append(LINE_SEPARATOR);
                                }
                            } else {
                                // Only the first claimant is stored, so with three endpoints on
                                // one port the second and third each produce a message.
                                entry = new PortEntry();
                                entry.setLogicalServerType(server.getType());
                                entry.setEndpointType(endpoint.getType());
                                entry.setPort(endpoint.getPort());
                                assigned.put(endpoint.getPort(), entry);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A server is reported once if no assignment refers to a logical server with its ID; the
     * search stops at the first match.
     */
    private void validateServerAssignment(
            LogicalServer server,
            List<ServerAssignment> assignments,
            StringBuffer messages) {
        boolean matched = false;
        for (ServerAssignment assignment : assignments) {
            LogicalServer assignedServer = assignment.getLogicalServer();
            if (assignedServer.getID() == server.getID()) {
                matched = true;
                break;
            }
        }
        if (matched) {
            return;
        }
        messages.append(MessageFormat.format(resource.getString("VALIDATE-M0006"), new Object[] {server.getName()}));
        messages.append(LINE_SEPARATOR);
    }

    /**
     * Holds the keys used for port collisions and exclusions; only server type, endpoint type and
     * port take part in comparisons.
     */
    private class PortEntry {
        private String logicalServerType;
        private String endpointType;
        private String name;
        private String path;
        private long port;

        public String getLogicalServerType() {
            return logicalServerType;
        }

        public void setLogicalServerType(String logicalServerType) {
            this.logicalServerType = logicalServerType;
        }

        public String getEndpointType() {
            return endpointType;
        }

        public void setEndpointType(String endpointType) {
            this.endpointType = endpointType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getPort() {
            return port;
        }

        public void setPort(long port) {
            this.port = port;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

    }
}
