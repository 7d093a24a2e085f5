package com.talrero.ccs.common.definition;

/**
 * Represents the type of exceptions that are thrown by the
 * Definition Manager.
 */
public class DefinitionManagerException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized forms compatible while the class shape stays the
     * same. Changing the value breaks deserialization of instances written earlier.
     */
    private static final long serialVersionUID = 50L;

    /**
     * Creates a DefinitionManagerException object.
     */
    public DefinitionManagerException() {
        super();
    }

    /**
     * Creates a DefinitionManagerException with a message.
     * @param message The error message.
     */
    public DefinitionManagerException(String message) {
        super(message);
    }

    /**
     * Creates a DefinitionManagerException from a message and throwable object.
     * @param message The error message.
     * @param cause The Throwable instance.
     */
    public DefinitionManagerException(String message, Throwable cause) {
        // The cause is kept so the underlying failure, for example a parse error, stays reachable
        // through getCause.
        super(message, cause);
    }

    /**
     * Creates a DefinitionManagerException Throwable object.
     * @param cause The Throwable instance.
     */
    public DefinitionManagerException(Throwable cause) {
        super(cause);
    }
}
