package com.talrero.ccs.common.definition;

/**
 * Defines available logical server types from webMdaemon
 * definition files.  These constants define the available
 * logical server definition files.
 */
public enum LogicalServerTypes {
    /**
     * Each constant carries the display name that fromString matches, so names must stay unique
     * across the constants.
     */
    BROKER ("Broker Server"),
    JMS ("JMS Server"),
    MWS ("My webMethods Server"),
    ANALYTIC_ENGINE ("Analytic Engine"),
    PREDICTION_ENGINE ("Prediction Engine"),
    INFRADC ("Infrastructure Data Collector"),
    INTEGRATION_SERVER ("Integration Server"),
    WS_DC ("Web Service Data Collector"),
    DC_SERVICES ("Data Collection Services"),
    EFORMS_SERVER("E-forms Server"),
    METADATA_LIBRARY("Metadata Library");

    private final String name;

    /**
     * Returns the logical server type definition name.
     * @return Returns the logical server type definition
     * name.
     */
    public String toString() {
        return name;
    }

    /**
     * Returns the LogicalServerTypes constant from the
     * given configuration name.  If the configuration
     * name doesn't match a LogicalServerTypes name field,
     * null is returned.
     * @param name The name of the logical server type.
     * @return A LogicalServerTypes constant or null if
     * no LogicalServerTypes constant name field matches.
     */
    public static LogicalServerTypes fromString (String name) {
        // Matching is exact and case-sensitive over the names in declaration order. No match, or a
        // null argument, returns null, never an exception.
        LogicalServerTypes[] types = values();
        for (int i=0; i < types.length; i++) {
            if (types[i].toString().equals(name)) {
                return types[i];
            }
        }

        return null;
    }

    LogicalServerTypes(String name) {
        this.name = name;
    }
}
