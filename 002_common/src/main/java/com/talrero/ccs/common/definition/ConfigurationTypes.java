package com.talrero.ccs.common.definition;

/**
 * Defines available configuration types from webMdaemon
 * definition files.  These constants define the available
 * configuration definition files.
 */
public enum ConfigurationTypes {
    /**
     * Each constant carries the definition name that fromString matches. Two constants must never
     * share a name, or the later one could never be found.
     */
    AMOEBA_BEHAVIOR_SETTINGS ("Amoeba Behavior Settings"),
    AE_SETTINGS ("Analysis Engine Settings"),
    BROKER_RESOURCE_MODULE_SETTINGS ("Broker Resource Module Settings"),
    CACHE_CONFIGURATION ("Cache Configuration"),
    COHERENCE_CACHE_CONFIGURATION ("Coherence Cache Configuration"),
    COLLECTOR_SETTINGS ("Collector Settings"),
    DATA_MAINTENANCE_SETTINGS ("Data Maintenance Settings"),
    DC_SETTINGS ("DataCollector Settings"),
    DB_SETTINGS ("Database Settings"),
    EFORMS_CONFIGURATION ("E-forms Configuration"),
    IS_RESOURCE_MODULE_SETTINGS ("IS Resource Module Settings"),
    INFRAVIO_XREG_ASSET_EXTRACTOR ("Infravio X-Registry Asset Extractor"),
    JMS_EVENT_ACTION_SETTINGS ("JMSEventAction Settings"),
    JNDI_CONFIGURATION ("JNDI Configuration"),
    JOURNAL_LOGGING ("Journal Logging"),
    LOG4J2_LOGGING ("Log4j2 Logging"),
    LOCK_CONFIGURATION ("Lock Configuration"),
    TSA_CONFIGURATION ("Terracotta Server Array Configuration"),
    MDL_JOURNAL_LOGGING ("MDL Journal Logging"),
    MAIL_SETTINGS ("Mail Settings"),
    METADATA_LIBRARY_CONFIGURATION ("Metadata Library Configuration"),
    MONITOR_BEHAVIOR_SETTINGS ("Monitor Behavior Settings"),
    ADMIN_PASSWORD_SETTINGS ("Administrator Password Settings"),
    PREDICTION_SETTINGS ("Prediction Settings"),
    PROCESS_TRACKER_SETTINGS ("Process Tracker Settings"),
    PROCESS_TRACKER_TEST_SETTINGS ("Process Tracker Test Settings"),
    SNMP_ALERT_SETTINGS ("SNMPAlert Settings"),
    SVC_DISCOVERY_SETTINGS ("Service Discovery Settings"),
    STATION_SETTINGS ("Station Settings"),
    /**
     * This constant and COHERENCE_CACHE_CONFIGURATION carry different names, so each resolves to
     * its own definition file.
     */
    TANGOSOL_COHERENCE_SETTINGS ("Tangosol Coherence Configuration"),
    WS_ACTION_SETTINGS ("WSAction Settings"),
    XREG_ASSET_PUBLISHER ("X-Registry Asset Publisher"),

    // Resource Module definitions.
    ADABAS_RESOURCE_MODULE_SETTINGS ("Adabas SOA Gateway Resource Module Settings"),
    COMPLETE_RESOURCE_MODULE_SETTINGS ("Com-plete Resource Module Settings"),
    ENTIREX_RESOURCE_MODULE_SETTINGS ("EntireX Resource Module Settings"),
    ETS_RESOURCE_MODULE_SETTINGS ("ETS Resource Module Settings"),
    MWS_RESOURCE_MODULE_SETTINGS ("MWS Resource Module Settings"),
    UNIVERSAL_MESSAGING_RESOURCE_MODULE_SETTINGS ("UM Resource Module Settings"),
    EVENT_PUBLICATION_SETTINGS ("Event Publication Settings"),
    TERRACOTTA_RESOURCE_MODULE_SETTINGS ("TC Resource Module Settings"),
    PRESTO_RESOURCE_MODULE_SETTINGS ("Presto Resource Module Settings"),
    APAMA_RESOURCE_MODULE_SETTINGS ("Apama Resource Module Settings"),
    MASHZONE_NG_RESOURCE_MODULE_SETTINGS ("MashZone NextGen Resource Module Settings"),
    UMCLUSTER_RESOURCE_MODULE_SETTINGS ("UM Cluster Resource Module Settings"),
    EVENT_ROUTING_RESOURCE_MODULE_SETTINGS ("Event Routing Resource Module Settings"),
    DIGITAL_EVENT_SERVICES_RESOURCE_MODULE_SETTINGS ("Digital Event Services Resource Module Settings"),
    JMX_RESOURCE_MODULE_SETTINGS ("JMX Resource Module Settings");

    private final String name;

    /**
     * Returns the configuration definition name of a ConfigurationTypes constant.
     * @return Returns the configuration definition name of the ConfigurationTypes constant.
     */
    public String toString() {
        // This returns the definition name, not the constant identifier. For example,
        // DB_SETTINGS.toString() gives "Database Settings", while valueOf needs "DB_SETTINGS".
        return name;
    }

    ConfigurationTypes(String name) {
        this.name = name;
    }

    /**
     * Returns the ConfigurationTypes constant from a given configuration definition name.
     * If the configuration name doesn't match a ConfigurationTypes name field, null is
     * returned.
     * @param name The name of the configuration definition.
     * @return A ConfigurationTypes constant or null if no
     *         ConfigurationTypes constant name field matches.
     */
    public static ConfigurationTypes fromString(String name) {
        // Matching is an exact, case-sensitive comparison against the names in declaration order.
        // "database settings" returns null, and a null argument also returns null because
        // equals(null) is false.
        ConfigurationTypes[] types = values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].toString().equals(name)) {
                return types[i];
            }
        }
        return null;
    }
}
