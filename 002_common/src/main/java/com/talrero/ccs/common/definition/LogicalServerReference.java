package com.talrero.ccs.common.definition;

/**
 * Represents the <logical-server> element of a requirement:
 * a logical server definition by type and version.
 */
public class LogicalServerReference extends DefinitionType {
}
