package com.talrero.ccs.common.definition;

/**
 * Defines the method that are required to access definition
 * related information for webMdaemon.
 */
public interface IDefinitionManager {
    /**
     * Returns all Template definitions.
     * @return All Template definitions.
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    TemplateDefinition[] getTemplateDefinitions() throws DefinitionManagerException;

    /**
     * Returns a specific Template definition.
     * @param type The type of definition.
     * @return The definition
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    TemplateDefinition getTemplateDefinition(DefinitionType type)
    throws DefinitionManagerException;

    /**
     * Returns the type/version combination of the Template
     * definitions.
     * @return The type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getTemplateDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns the latest type/version combination of the
     * Template definitions.
     * @return The latest type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getLatestTemplateDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns all Logical Server definitions.
     * @return All Logical Server definitions.
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    LogicalServerDefinition[] getLogicalServerDefinitions()
        throws DefinitionManagerException;

    /**
     * Returns a specific Logical Server definition.
     * @param type The type of definition.
     * @return The definition
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    LogicalServerDefinition getLogicalServerDefinition(DefinitionType type)
        throws DefinitionManagerException;

    /**
     * Returns the type/version combination of the Logical Server
     * definitions.
     * @return The type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getLogicalServerDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns the latest type/version combination of the
     * Logical Server definitions.
     * @return The latest type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getLatestLogicalServerDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns all configuration definitions.
     * @return All configuration definitions.
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    ConfigurationDefinition[] getConfigurationDefinitions()
        throws DefinitionManagerException;

    /**
     * Returns a specific configuration definition.
     * @param type The type of definition.
     * @return The definition
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    ConfigurationDefinition getConfigurationDefinition(DefinitionType type)
        throws DefinitionManagerException;

    /**
     * Returns the type/version combination of the configuration definitions.
     * @return The type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getConfigurationDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns the latest type/version combination of the configuration definitions.
     * @return The latest type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getLatestConfigurationDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns all repository definitions.
     * @return All repository definitions.
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    RepositoryDefinition[] getRepositoryDefinitions()
        throws DefinitionManagerException;

    /**
     * Returns a specific repository definition.
     * @param type The type of definition.
     * @return The definition
     * @throws Throws a DefinitionManagerException if an
     * error occurs.
     */
    RepositoryDefinition getRepositoryDefinition(DefinitionType type)
        throws DefinitionManagerException;

    /**
     * Returns the type/version combination of the repository definitions.
     * @return The type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getRepositoryDefinitionTypes()
        throws DefinitionManagerException;

    /**
     * Returns the latest type/version combination of the repository definitions.
     * @return The latest type/version combinations.
     * @throws DefinitionManagerException Throws a DefinitionManagerException
     * if an error occurs.
     */
    DefinitionType[] getLatestRepositoryDefinitionTypes()
        throws DefinitionManagerException;
}
