package com.talrero.ccs.common.definition;

/**
 * Represents the <repository> element of a requirement:
 * a repository definition by type and version.
 */
public class RepositoryReference extends DefinitionType {
}
