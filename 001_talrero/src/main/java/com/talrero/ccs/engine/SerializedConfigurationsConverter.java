/*
 * Upgrades a serialized XML environment of logical servers and configurations to the latest
 * versions held in caller-supplied maps keyed by type name. ifExistLowerVersionConfigurations only
 * reports whether any top-level server or configuration is older than its latest version.
 * convertConfigurationsToCurrentVersion parses the bytes into one DOM document and changes it in
 * place, in this order: record the analytic engine version on the root, delete obsolete entries,
 * migrate each configuration's data, rewrite endpoints, then upgrade each logical server and add
 * its missing default configurations. It then writes the new analytic engine version on the root
 * and serializes the document. Default data streams in the maps are shared between calls, so each
 * use resets its stream before reading it.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.definition.ConfigurationTypes;
import com.talrero.ccs.common.definition.LogicalServerTypes;
import com.talrero.ccs.util.MigratorsUtil;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.ccs.util.migrators.AESettingsMigrator;
import com.talrero.ccs.util.migrators.AdministratorPasswordMigrator;
import com.talrero.ccs.util.migrators.CollectorSettingsMigrator;
import com.talrero.ccs.util.migrators.EventPublicationPropertiesMigrator;
import com.talrero.ccs.util.migrators.ISResourceModuleSettingsMigrator;
import com.talrero.ccs.util.migrators.JNDIPropertiesMigrator;
import com.talrero.ccs.util.migrators.LoggingMigrator;
import com.talrero.ccs.util.migrators.MailSettingsMigrator;
import com.talrero.ccs.util.migrators.ProcessTrackerSettingsMigrator;
import com.talrero.ccs.util.xml.XMLHelper;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stateless holder of static methods; every call works only on the document and maps passed in.
 */
public class SerializedConfigurationsConverter {
    
    /**
     * Start of the uri given to configurations created here, followed by the type and "/" and the
     * new id; for type T and id 18 the uri ends in "T/18".
     */
    private static final String URI_PREFIX = "http://talrero.com/configuration/";
    
    /**
     * Starting value for the maximum-version search and a sentinel for no match: if the maximum
     * still equals it after the search, findMaxVersionByLogicalServerType throws.
     */
    private static final String MIN_VERSION = "0.0.0.0";
    
    /**
     * Type name that stored "Broker Server" types are mapped to, both when looking up versions and
     * when the type is rewritten.
     */
    private static final String JMS_SERVER = "JMS Server";

    private static final String BROKER_SERVER = "Broker Server";
    


    /**
     * Returns true as soon as one direct child of the root is older than its latest version, and
     * false when none is. The check never changes the document. A logical server type with no
     * matching key in the first map makes findMaxVersionByLogicalServerType throw a
     * RuntimeException out of this method.
     */
    public static boolean ifExistLowerVersionConfigurations(
			byte[] serialized,
			Map<String, String> latestLogicalServerVersionsByType,
			Map<String, String> latestCCSConfigurationVersionsByType

    ) throws Exception{
        LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                "retrieving root document from parser");
        Document document = XMLHelper.getDocument(serialized);
        
        Element root = document.getDocumentElement();
        // Only direct children of the root are checked, so nested elements with the same names are
        // ignored.
        NodeList children = root.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            final Node current = children.item(i);
            if (current instanceof Element) {
                final String version = XMLHelper.getAttribute(current, "version");
                final String type = XMLHelper.getAttribute(current, "type");
                final String nodeName = current.getNodeName();
                if (nodeName.equals("ccs-logical-server")) {
                    // The stored type contains its own version, so the version is stripped before
                    // the prefix lookup in the latest-versions map.
                    String logicalServerType = removeVersionFromTypeName(type);
                    String maxVersion =
                            findMaxVersionByLogicalServerType(logicalServerType, latestLogicalServerVersionsByType);
                    
                    // A DC_SERVICES server is checked against the latest version found for WS_DC,
                    // which replaces the value looked up for its own type just above.
                    if (logicalServerType.equals(LogicalServerTypes.DC_SERVICES
                                    .toString()))
                    {
                        maxVersion = findMaxVersionByLogicalServerType(LogicalServerTypes.WS_DC
                                .toString(), latestLogicalServerVersionsByType);
                                
                    }
                    // The code treats a result of 1 as latest newer than stored; an equal or newer
                    // stored version lets the loop go on to the next element.
                    if(VersionUtil.compareVersions(maxVersion, version)==1) {
                        return true;
                    }
                    LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                            "processing ccs-logical-server element");
                }
                if (nodeName.equals("ccs-configuration")) {
                    // Configurations are looked up by their exact type, with no version stripping
                    // and no prefix match.
                    final String maxVersion = latestCCSConfigurationVersionsByType.get(type);
                    if(VersionUtil.compareVersions(maxVersion, version)==1) {
                        return true;
                    }
                    LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                            "processing ccs-configuration element");
                }
            } // elements
        } // all configuration children
        
        return false;
    }

    private static String findMaxVersionByLogicalServerType(String logicalServerType,
                                                            final Map<String, String> latestLogicalServerVersionsByType)
                                                                                                                        throws RuntimeException
    {
        final Set<String> logicalServerTypes = latestLogicalServerVersionsByType.keySet();
        String maxVersion = MIN_VERSION;
        for (String currentType : logicalServerTypes) {
            if (currentType.startsWith(logicalServerType)) {
                String currentVersion = latestLogicalServerVersionsByType.get(currentType);
                // A result of -1 is taken as maxVersion lower than currentVersion, so the
                // candidate replaces the maximum found so far.
                if (VersionUtil.compareVersions(maxVersion, currentVersion) == -1) {
                    maxVersion = currentVersion;
                }
            }
        }
        if (maxVersion.equals(MIN_VERSION)) {
            throw new RuntimeException("findMaxVersionByLogicalServerType: no version for logical server type - " + logicalServerType + "!");
        }
        return maxVersion;
    }

    /**
     * Returns the converted document as serialized bytes. Failures inside single configuration or
     * server conversions are logged and skipped. A missing latest version for a logical server
     * type, or a DOM error while deleting obsolete entries, ends the whole call with an exception.
     */
    public static byte[] convertConfigurationsToCurrentVersion(byte[] serialized,
            Map<String, String> latestLogicalServerVersionsByType,
            Map<String, String> latestCCSConfigurationVersionsByType,
            Map<String, ByteArrayInputStream> latestCCSConfigurationDataByType,
            Map<String, String> latestCCSConfigurationEditorsByType) throws Exception {
        LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                "retrieving root document from parser");
        Document document = XMLHelper.getDocument(serialized);
        // A second stream over the same bytes; it is handed to each logical server conversion,
        // which resets it first.
        InputSource inSource = new InputSource(new ByteArrayInputStream(serialized));
        Element root = document.getDocumentElement();
        NodeList children = root.getChildNodes();

        // Read before any server is upgraded, so this is the stored analytic engine version, or ""
        // when there is no such server.
        String sourceVersion = getEnvironmentVersion(children);
        root.setAttribute("version", sourceVersion);
        // Obsolete entries are removed first, so they are neither migrated nor used as anchors
        // when new configurations are inserted.
        removeObsoleteConfigurations(document, children);
        // Configurations are migrated before servers gain new ones; configurations added later
        // already carry latest versions and default data, so they skip this step.
        convertLogicalServerRelatedConfigurations(
                latestCCSConfigurationVersionsByType, latestCCSConfigurationDataByType, document,
                sourceVersion);

        convertEndpoints(document);
        convertLogicalServers(latestLogicalServerVersionsByType,
                latestCCSConfigurationVersionsByType, latestCCSConfigurationDataByType,
                latestCCSConfigurationEditorsByType, document, inSource, children,
                sourceVersion);
        
        // Read again after the servers were upgraded, so the root now takes the analytic engine's
        // new version instead of the one set above.
        String targetVersion = getEnvironmentVersion(root.getChildNodes());

        root.setAttribute("version",  targetVersion);

        return XMLHelper.serializeDocument(document);
    }

    /**
     * Each migration catches and logs its own errors, so one failing configuration does not stop
     * the others.
     */
    private static void convertLogicalServerRelatedConfigurations(
			Map<String, String> latestCCSConfigurationVersionsByType,
			Map<String, ByteArrayInputStream> latestCCSConfigurationDataByType,
			Document document, String sourceVersion) {
    	// Searches the whole document, not only children of the root, and works on a fixed copy of
    	// the matches.
    	List<Element> ccsConfigurations = getCCSConfigurations(document);
    	for (Element element : ccsConfigurations) {
    		
    			convertCSSConfigurationElementDataToLatestVersion(element, latestCCSConfigurationDataByType, latestCCSConfigurationVersionsByType);
    	}
	}

	/**
	 * Deletes every top-level prediction engine server with its assignments, and every top-level
	 * configuration whose exact type is in the obsolete set, with its assignments.
	 */
	private static void removeObsoleteConfigurations(Document document,
			NodeList children) {
		TreeSet<String> obsoleteConfigurationTypes = new TreeSet<String>();
		obsoleteConfigurationTypes.add(ConfigurationTypes.CACHE_CONFIGURATION.toString());
		obsoleteConfigurationTypes.add(ConfigurationTypes.COHERENCE_CACHE_CONFIGURATION.toString());
		obsoleteConfigurationTypes.add(ConfigurationTypes.TANGOSOL_COHERENCE_SETTINGS.toString());
		obsoleteConfigurationTypes.add(ConfigurationTypes.PREDICTION_SETTINGS.toString());
		
		// Matches are collected first and deleted afterwards because children is a live list of
		// the root's children; removing while walking it would skip siblings.
		List<Element> serverElements = new ArrayList<Element>();
		List<Element> confElements = new ArrayList<Element>();
		
		for (int i = 0, j = children.getLength(); i < j; i++) {
            final Node current = children.item(i);
            if (current instanceof Element && "ccs-logical-server".equals(current.getNodeName()))
            {
            	String type = XMLHelper.getAttribute(current, "type");
                String logicalServerType = removeVersionFromTypeName(type);
                // Compared after version stripping, so a prediction engine server of any version
                // matches.
                if (logicalServerType.equals(LogicalServerTypes.PREDICTION_ENGINE
                        .toString())) {
                	serverElements.add((Element)current);
                }
            }
            
            if (current instanceof Element && "ccs-configuration".equals(current.getNodeName()))
            {
            	final String type = XMLHelper.getAttribute(current, "type");
                if (obsoleteConfigurationTypes.contains(type)) {
                	confElements.add( (Element)current);
                }
            }
		}
		
		// A DOM error from a deletion here is not caught and ends the whole conversion.
		for (Element element : serverElements) {
			deleteLogicalServerElementData(document, element);
		}
		
		for (Element element : confElements) {
			deleteConfigurationElementData(document, element);
		}
	}

	/**
	 * Upgrades every top-level logical server in document order. findMaxVersionByLogicalServerType
	 * is called outside any try, so a type with no latest version aborts the conversion. Errors
	 * inside the per-server conversion are logged there instead.
	 */
	private static void convertLogicalServers(
			final Map<String, String> latestLogicalServerVersionsByType,
			Map<String, String> latestCCSConfigurationVersionsByType,
			Map<String, ByteArrayInputStream> latestCCSConfigurationDataByType,
			Map<String, String> latestCCSConfigurationEditorsByType,
			Document document, InputSource inSource, NodeList children, String sourceVersion ) {
		// The length is read again on each pass because the live list grows when configurations
		// are inserted; the inserted elements are not logical servers, so they are skipped.
		for (int i = 0; i < children.getLength(); i++) {
            final Node current = children.item(i);
            if (current instanceof Element) {
                final String nodeName = current.getNodeName();
                if (nodeName.equals("ccs-logical-server")) {
                    final String version = XMLHelper.getAttribute(current, "version");
                    final String type = XMLHelper.getAttribute(current, "type");
                    LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                            "processing ccs-logical-server element: " + type + " : " + version);
                    String logicalServerType = removeVersionFromTypeName(type);
                    String maxVersion =
                            findMaxVersionByLogicalServerType(logicalServerType,
                                    latestLogicalServerVersionsByType);
                    LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                            "maxVersion = " + maxVersion);
                    convertLogicalServerElementDataToLatestVersion(inSource, document,
                            (Element) current, logicalServerType, version, maxVersion,
                            latestLogicalServerVersionsByType,
                            latestCCSConfigurationVersionsByType, latestCCSConfigurationDataByType, latestCCSConfigurationEditorsByType);
                }
            }

        } // all configuration children
	}

	/**
	 * Returns the version attribute of the first top-level logical server whose stripped type
	 * starts with the analytic engine type name, or "" when there is none.
	 */
	private static String getEnvironmentVersion(NodeList children) {
		for (int i = 0; i < children.getLength(); i++) {
	        final Node current = children.item(i);
	        if (current instanceof Element) {
	            final String nodeName = current.getNodeName();
	            if (nodeName.equals("ccs-logical-server")) {

		            final String type = XMLHelper.getAttribute(current, "type");
		            
		            String logicalServerType = removeVersionFromTypeName(type);
		            if (logicalServerType.startsWith(LogicalServerTypes.ANALYTIC_ENGINE.toString())) {
		                final String version = XMLHelper.getAttribute(current, "version");
		                return version;
		            }
	            }
	        }
		}
		return "";
	}

	/**
	 * Sets the server's type, name, template, version and description to maxVersion, then adds
	 * default configurations for each threshold that the stored version lies below. The thresholds
	 * use the version parameter, which was read before the attribute is overwritten, so updating
	 * the attributes first does not change which ones are added. Only ANALYTIC_ENGINE and INFRADC
	 * servers get additions.
	 */
	private static void convertLogicalServerElementDataToLatestVersion(
			InputSource inputSource, Document document, Element logicalServerElement,
			String logicalServerType, String version, String maxVersion,
			Map<String, String> latestLogicalServerVersionsByType,
			Map<String, String> latestCCSConfigurationVersionsByType,
			Map<String, ByteArrayInputStream> actualCCSConfigurationDataDefaultDataByType,
			Map<String, String> actualCCSConfigurationEditorsByType) {
		// XPath and runtime failures, such as a bad id, a missing description or default data, or
		// a server with no configuration references, are logged here. Changes made before the
		// failure stay, and the remaining servers are still converted.
		try {
            try {
                // reset the InputStream
                inputSource.getByteStream().reset();
            } catch (IOException e) {
                LoggingUtil
                        .logException(
                                SerializedConfigurationsConverter.class,
                                "Error while converting LogicalServer element data to latest version from 9.x.",
                                e);
            }
            // collect the current max configuration id and the logical server's configuration references
            int nextCCSConfigurationId = getMaxCCSConfigurationId(document);
            String logicalServerId = logicalServerElement.getAttribute("id");
            // Captured once and never updated with the new references, so every add for this
            // server anchors on the same last original reference.
            List<Element> configurationReferences =
                    getLogicalServerConfigurationReferences(document, logicalServerId);
            // update the logical-server information
            updateLogicalServerAttributesToLatestVersion(logicalServerElement, maxVersion);
            switch (LogicalServerTypes.fromString(logicalServerType)) {
                case ANALYTIC_ENGINE: {
                    if (VersionUtil.compareVersions(version, "9.5.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.EVENT_PUBLICATION_SETTINGS, document,
                                logicalServerElement, latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "10.11.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.ADMIN_PASSWORD_SETTINGS, document,
                                logicalServerElement, latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    break;
                }
                case INFRADC: {
                    if (VersionUtil.compareVersions(version, "9.5.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.UNIVERSAL_MESSAGING_RESOURCE_MODULE_SETTINGS,
                                document, logicalServerElement,
                                latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "9.7.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.TERRACOTTA_RESOURCE_MODULE_SETTINGS,
                                document, logicalServerElement,
                                latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "9.8.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.PRESTO_RESOURCE_MODULE_SETTINGS, document,
                                logicalServerElement, latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "9.9.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.APAMA_RESOURCE_MODULE_SETTINGS, document,
                                logicalServerElement, latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "9.10.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.MASHZONE_NG_RESOURCE_MODULE_SETTINGS,
                                document, logicalServerElement,
                                latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                        // The second configuration under the same threshold needs its own
                        // increment so the two new ids differ.
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.UMCLUSTER_RESOURCE_MODULE_SETTINGS,
                                document, logicalServerElement,
                                latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "9.12.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.EVENT_ROUTING_RESOURCE_MODULE_SETTINGS,
                                document, logicalServerElement,
                                latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "10.0.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.DIGITAL_EVENT_SERVICES_RESOURCE_MODULE_SETTINGS,
                                document, logicalServerElement,
                                latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    if (VersionUtil.compareVersions(version, "10.1.0.0") == -1) {
                        nextCCSConfigurationId++;
                        addNewLogicalServerConfigurationSettings(
                                ConfigurationTypes.JMX_RESOURCE_MODULE_SETTINGS, document,
                                logicalServerElement, latestLogicalServerVersionsByType,
                                latestCCSConfigurationVersionsByType,
                                actualCCSConfigurationDataDefaultDataByType,
                                actualCCSConfigurationEditorsByType, configurationReferences,
                                nextCCSConfigurationId, false);
                    }
                    break;
                }
                // Other server types only get their attributes updated.
                default:
                    break;
            }
        } catch (XPathExpressionException | RuntimeException e) {
            LoggingUtil
                    .logException(
                            SerializedConfigurationsConverter.class,
                            "Error while converting LogicalServer element data to latest version from 9.x.",
                            e);
        }
	}
	
	/**
	 * Removes the server, its first environment assignment, its first server assignment and all of
	 * its configuration assignments. Every one must be a direct child of the root, because
	 * root.removeChild raises a DOM error for any other node. The configurations those assignments
	 * point to are left in place.
	 */
	private static void deleteLogicalServerElementData(Document document,
			Element logicalServerElement) {
		
		        List<Element> elements = new ArrayList<Element>();
		        elements.add(logicalServerElement);
		        String id = logicalServerElement.getAttribute("id");
		        Element result = getEnvironmentAssignmentForLogicalServer(document,
		                id);

		        if (result != null) {
		        	elements.add(result);
		        }

		        result = getServerAssignmentForLogicalServer(document, id);

		        if (result != null) {
		        	elements.add(result);
		        }

		        elements.addAll(getLogicalServerConfigurationReferences(document, id));
		        
		        Element root = document.getDocumentElement();
		        for (Element element : elements) {
		        	// Called while the element is still attached, since it works on the element's
		        	// neighbours.
		        	MigratorsUtil.removeTextSibling(element);
		        	root.removeChild(element);
				}
		
	}

	private static void deleteConfigurationElementData(Document document,
			Element element) {
		
		// Assignments are matched on this id, searched across the whole document.
		String configurationId = element.getAttribute("id");
		
		org.w3c.dom.NodeList envAssignments = document.getElementsByTagName("ccs-env-cnf-assignment");
		
		org.w3c.dom.NodeList logicSrvAssignments = document.getElementsByTagName("ccs-ls-cnf-assignment");

		// the node lists are live, so walk them backwards while removing
		for (int i = envAssignments.getLength() - 1; i >= 0; --i)
		{
		    Element envAssignment = (Element) envAssignments.item(i);
		    if (envAssignment.getAttribute("configuration-id").equals(configurationId))
		    {
		        MigratorsUtil.removeTextSibling(envAssignment);
		        envAssignment.getParentNode().removeChild(envAssignment);
		    }
		}
		
		for (int i = logicSrvAssignments.getLength() - 1; i >= 0; --i)
		{
		    Element logicSrvAssignment = (Element) logicSrvAssignments.item(i);
		    if (logicSrvAssignment.getAttribute("configuration-id").equals(configurationId))
		    {
		        MigratorsUtil.removeTextSibling(logicSrvAssignment);
		        logicSrvAssignment.getParentNode().removeChild(logicSrvAssignment);
		    }
		}
		// The configuration itself is removed last, from whichever parent it has.
		MigratorsUtil.removeTextSibling(element);
		element.getParentNode().removeChild(element);
		
	}

    private static void updateLogicalServerAttributesToLatestVersion(Element logicalServerElement,
                                                                     String maxVersion) {
        String latestType =
                XMLHelper.getAttribute(logicalServerElement, "type")
                        .replaceAll("\\d+[.]\\d+[.]\\d+[.]\\d+", maxVersion);
        String latestName =
                XMLHelper.getAttribute(logicalServerElement, "name")
                        .replaceAll("\\d+[.]\\d+[.]\\d+[.]\\d+", maxVersion);
        
        if (latestType.startsWith(BROKER_SERVER)) {
            latestType = JMS_SERVER + " " + "v" + maxVersion;
            latestName = latestType;
        }
        
        String latestTemplate =
                XMLHelper.getAttribute(logicalServerElement, "template");
        // An absent or empty template is left untouched rather than written as an empty attribute.
        if (latestTemplate != null && !latestTemplate.equals("")) {
            latestTemplate = latestTemplate.replaceAll("\\d+[.]\\d+[.]\\d+[.]\\d+", maxVersion);
            logicalServerElement.setAttribute("template", latestTemplate);
        }
        logicalServerElement.setAttribute("type", latestType);
        logicalServerElement.setAttribute("version", maxVersion);
        logicalServerElement.setAttribute("name", latestName);
        // Takes the first description element at any depth; with none, item(0) is null and the
        // next line throws, after type, version and name were already written.
        Element description =
                (Element) logicalServerElement.getElementsByTagName(
                        "description").item(0);
        String latestDescription =
                description.getTextContent().replaceAll("\\d+[.]\\d+[.]\\d+[.]\\d+", maxVersion);
        // A broker description is replaced by the new JMS type text, matching the type and name
        // above.
        if (latestDescription.startsWith(BROKER_SERVER)) {
            latestDescription = latestType;
        }
        description.setTextContent(latestDescription);
    }

    /**
     * Copies the live node list into an ArrayList so callers can change the document while
     * iterating.
     */
    private static List<Element> getCCSConfigurations(Document document) {
        List<Element> ccsConfigurations = new ArrayList<Element>();
        NodeList ccsConfigurationElements =
                document.getElementsByTagName("ccs-configuration");
        for (int i = 0; i < ccsConfigurationElements.getLength(); i++) {
            Element ccsConfiguration = (Element) ccsConfigurationElements.item(i);
            ccsConfigurations.add(ccsConfiguration);
        }
        return ccsConfigurations;
    }

    /**
     * Returns every configuration assignment in the document for the server id, possibly none, in
     * document order.
     */
    private static List<Element> getLogicalServerConfigurationReferences(Document document,
                                                                         String logicalServerId) {
        NodeList references =
                document.getElementsByTagName("ccs-ls-cnf-assignment");
        List<Element> logicalServerConfigurationReferences = new ArrayList<Element>();
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            String currentLogicalServerId =
                    reference.getAttribute("logical-server-id");
            if (currentLogicalServerId.equals(logicalServerId)) {
                logicalServerConfigurationReferences.add(reference);
            }
        }
        return logicalServerConfigurationReferences;
    }

    /**
     * Returns the first server assignment for the id, or null; any later matches are ignored.
     */
    private static Element getServerAssignmentForLogicalServer(Document document,
                                                               String logicalServerId) {
        NodeList references =
        		document.getElementsByTagName("ccs-server-assignment");
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            String currentLogicalServerId =
                    reference.getAttribute("logical-server-id");
            if (currentLogicalServerId.equals(logicalServerId)) {
                return reference;
            }
        }
        return null;
    }

    /**
     * Returns the first environment assignment for the id, or null.
     */
    private static Element getEnvironmentAssignmentForLogicalServer(Document document,
                                                                    String logicalServerId) {
        NodeList references =
                document.getElementsByTagName("ccs-env-ls-assignment");
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            String currentLogicalServerId =
                    reference.getAttribute("logical-server-id");
            if (currentLogicalServerId.equals(logicalServerId)) {
                return reference;
            }
        }
        return null;
    }

    /**
     * Steps past text, comment and other non-element siblings and returns the next element
     * sibling, or null when none follows. The do loop always moves at least once, so the element
     * itself is never returned.
     */
    private static Element findNeighbourElement(Element element) {
        Node next = element;
        do {
            next = next.getNextSibling();
        } while (!(next instanceof Element) && next != null);
        return (Element) next;
    }

    /**
     * Builds a detached configuration assignment; the caller must insert it. The reference
     * attribute is "true" or "false".
     */
    private static Element createConfigurationReference(Document document,
                                                        int ccsConfigurationId,
                                                        int logicalServerId, boolean isRefernce) {
        Element element =
                document.createElement("ccs-ls-cnf-assignment");
        element.setAttribute("logical-server-id",
                String.valueOf(logicalServerId));
        element.setAttribute("configuration-id",
                String.valueOf(ccsConfigurationId));
        element.setAttribute("reference", String.valueOf(isRefernce));
        return element;
    }


    /**
     * Migrates one configuration when its stored version is older than the latest, and always for
     * mail settings and journal logging. The data element's bytes are parsed without validation,
     * passed with the type's default data to a type-specific migrator, and written back. Any
     * exception is logged and the element keeps whatever was changed before the failure.
     */
    private static void convertCSSConfigurationElementDataToLatestVersion(
			Element ccsConfigurationElement,
			Map<String, ByteArrayInputStream> actualCCSConfigurationDefaultDataByType,
			Map<String, String> latestCCSConfigurationVersionsByType) {
		try {
            String type =
                    XMLHelper.getAttribute(ccsConfigurationElement, "type");
            String currentVersion =
                    XMLHelper.getAttribute(ccsConfigurationElement, "version");
            // Looked up by exact type; a type missing from the map gives null here.
            String maxVersion = latestCCSConfigurationVersionsByType.get(type);
            // Mail and journal logging settings are migrated even when already at the latest
            // version.
            if (VersionUtil.compareVersions(currentVersion, maxVersion) < 0 || type.equals(ConfigurationTypes.MAIL_SETTINGS.toString()) || type.equals(ConfigurationTypes.JOURNAL_LOGGING.toString())) {
                byte[] data =
                        XMLHelper.getByteElementValue(ccsConfigurationElement,
                                "data");
                Document dataDocument = XMLHelper.getNonValidatedDocument(data);
                // A type with no default data gives a null stream, and the reset below then
                // throws, so only the log records the failure, even for types with no migrator.
                ByteArrayInputStream inStream =
                        actualCCSConfigurationDefaultDataByType.get(type);
                InputSource defaultDataInSource = new InputSource(inStream);
                // The stream is shared by all configurations of this type and by new-configuration
                // inserts, so it is reset before each migrator reads it.
                defaultDataInSource.getByteStream().reset();
                // get configuration data and description
                final Element ccsConfigurationElementData =
                        (Element) ccsConfigurationElement.getElementsByTagName(
                                "data").item(0);
                final Element ccsConfigurationElementDescription =
                        (Element) ccsConfigurationElement.getElementsByTagName(
                                "description").item(0);
                switch (ConfigurationTypes.fromString(type)) {
                // Unlike the other cases, the migrator works on the element and returns the new
                // bytes itself, and this method does not set the version attribute.
                case JOURNAL_LOGGING: {
                    LoggingMigrator.migrateMetadataFromJournalToLog4j2(ccsConfigurationElement, ccsConfigurationElementDescription);
                    byte[] plainData =
                            LoggingMigrator.migrateDataFromJournalToLog4j(dataDocument,
                                    actualCCSConfigurationDefaultDataByType);
                    XMLHelper.setBase64EncodedContent(ccsConfigurationElementData, plainData);
                    break;
                }
                case AE_SETTINGS: {
                    AESettingsMigrator.convertAESettings(defaultDataInSource, dataDocument, currentVersion);
                    encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion,
                        dataDocument, ccsConfigurationElementData);
                    break;
                }
                case COLLECTOR_SETTINGS: {
                    CollectorSettingsMigrator.convertCollectorSettings(defaultDataInSource, dataDocument, currentVersion);
                    encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion,
                        dataDocument, ccsConfigurationElementData);
                    break;
                }
               
                case IS_RESOURCE_MODULE_SETTINGS: {
                    ISResourceModuleSettingsMigrator.convertISResourceModuleSettingsTo9500(defaultDataInSource, dataDocument,
                        currentVersion);
                    encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion,
                        dataDocument, ccsConfigurationElementData);
                    break;
                }
                
                case EVENT_PUBLICATION_SETTINGS: {
                    EventPublicationPropertiesMigrator.convertEventPublicationProperties(defaultDataInSource, dataDocument, currentVersion);
                    encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion, dataDocument, ccsConfigurationElementData);
                    break;
                }
                
                case JNDI_CONFIGURATION: {
                	JNDIPropertiesMigrator.convertJNDIProperties(defaultDataInSource, dataDocument, currentVersion);
                    encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion, dataDocument, ccsConfigurationElementData);
                    break;
                }
                // No data migrator is called; only metadata is migrated, then the parsed data is
                // serialized back and the version is set to latest.
                case ADMIN_PASSWORD_SETTINGS: {
                	AdministratorPasswordMigrator.migrateMetadataForAdminPasswd(ccsConfigurationElement, ccsConfigurationElementDescription);
                	encodeMigratedDataToBase64(ccsConfigurationElement,
                			maxVersion, dataDocument, ccsConfigurationElementData);
                	break;
                }
                
                case MAIL_SETTINGS: {
               	 	MailSettingsMigrator.convertMailSettingsTo9700(defaultDataInSource, dataDocument,
                            currentVersion);
                    encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion,
                        dataDocument, ccsConfigurationElementData);
               	 	break;
                }
                
                case PROCESS_TRACKER_SETTINGS: {
               	 	ProcessTrackerSettingsMigrator.convertProcessTrackerSettings(defaultDataInSource, dataDocument,
                            currentVersion);
                   encodeMigratedDataToBase64(ccsConfigurationElement, maxVersion,
                       dataDocument, ccsConfigurationElementData);
               	 	break;
               }
                // Types without a migrator are left unchanged, including their version attribute.
                default:
                    LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                            "No CCS migration for " + type);
                }
            }
        } catch (Exception e) {
            LoggingUtil
                    .logException(
                            SerializedConfigurationsConverter.class,
                            "Error while converting CSSConfiguration element data to latest version.",
                            e);
        }
	}

    /**
     * Sets the configuration's version to latest, then replaces the data element's content with
     * the base64 form of the serialized migrated document.
     */
    private static void encodeMigratedDataToBase64(Element ccsConfigurationElement,
                                                   String maxVersion, Document dataDocument,
                                                   Element ccsConfigurationElementData) {

        ccsConfigurationElement.setAttribute("version", maxVersion);
        byte[] plainData = XMLHelper.serializeDocument(dataDocument);
        XMLHelper.setBase64EncodedContent(ccsConfigurationElementData, plainData);
    }
    private static String removeVersionFromTypeName(String typeName) {
        String ret = typeName.replaceAll("[vV]\\d+[.]\\d+[.]\\d+[.]\\d+", "").trim();
        if (ret.equals(BROKER_SERVER)) {
            ret = JMS_SERVER;
        }
        return ret;
    }

    /**
     * Builds a detached configuration whose name, type and description all equal the type, with
     * the given id, version, editor and hidden flag, and the data stored base64-encoded in a data
     * child.
     */
    private static Element createCCSConfigurationElement(Document document,
                                                         int newCCSConfigurationId, String type,
                                                         String version, String editor,
                                                         boolean hidden, byte[] data) {
        Element newConfiguration = document.createElement("ccs-configuration");
        String uri = URI_PREFIX + type + "/" + newCCSConfigurationId;
        newConfiguration.setAttribute("editor", editor);
        newConfiguration.setAttribute("hidden", Boolean.toString(hidden));
        newConfiguration.setAttribute("id",
                String.valueOf(newCCSConfigurationId));
        newConfiguration.setAttribute("name", type);
        newConfiguration.setAttribute("type", type);
        newConfiguration.setAttribute("uri", uri);
        newConfiguration.setAttribute("version", version);

        Element description = document.createElement("description");
        description.setTextContent(type);
        newConfiguration.appendChild(description);
        Element dataElement = document.createElement("data");
        XMLHelper.setBase64EncodedContent(dataElement, data);
        newConfiguration.appendChild(dataElement);
        return newConfiguration;
    }



    /**
     * Returns the highest numeric id among all configurations in the document, or 0 when there are
     * none. A non-numeric id throws NumberFormatException, which the server conversion catches.
     */
    private static int getMaxCCSConfigurationId(Document document)
            throws XPathExpressionException {
        NodeList configurations =
                document.getElementsByTagName("ccs-configuration");
        int maxId = 0;
        for (int i = 0; i < configurations.getLength(); i++) {
            Element configuration = (Element) configurations.item(i);
            int currentId =
                    Integer.parseInt(XMLHelper.getAttribute(configuration,
                            "id"));
            if (currentId > maxId) {
                maxId = currentId;
            }
        }
        return maxId;
    }

    /**
     * Changes every endpoint in the document from "https" to "http", and gives an empty path to
     * endpoints for which XMLHelper returns null.
     */
    private static void convertEndpoints(final Document document) {
        NodeList endPointElements =
                document.getElementsByTagName("ccs-logical-server-endpoint");
        for (int i = 0; i < endPointElements.getLength(); i++) {
            Element endPoint = (Element) endPointElements.item(i);
            String protocol = XMLHelper.getAttribute(endPoint, "protocol");
            if (protocol != null && protocol.equals("https")) {
                endPoint.setAttribute("protocol", "http");
            }
            String path = XMLHelper.getAttribute(endPoint, "path");
            if (path == null) {
                endPoint.setAttribute("path", "");
            }
        }
    }

    /**
     * Creates one configuration of configType from default data, plus an assignment linking it to
     * the server, and inserts both after the server's last original configuration reference. An
     * empty reference list or a type missing from the maps throws a runtime exception, which goes
     * to the caller after strict checking is restored.
     */
    private static void addNewLogicalServerConfigurationSettings(
                                                                 ConfigurationTypes configType,
                                                                 Document document,
                                                                 Element logicalServerElement,
                                                                 Map<String, String> latestLogicalServerVersionsByType,
                                                                 Map<String, String> latestCCSConfigurationVersionsByType,
                                                                 Map<String, ByteArrayInputStream> actualCCSConfigurationDataDefaultDataByType,
                                                                 Map<String, String> actualCCSConfigurationEditorsByType,
                                                                 List<Element> configurationReferences,
                                                                 int nextCCSConfigurationId,
                                                                 boolean hidden) {
        // All three values are looked up by the type's string form in the caller's maps.
        final String version = latestCCSConfigurationVersionsByType.get(configType.toString());
        ByteArrayInputStream inStream =
                actualCCSConfigurationDataDefaultDataByType.get(configType.toString());
        final String editor = actualCCSConfigurationEditorsByType.get(configType.toString());
        try {
            // Rewinds the shared stream so the whole default data is read even if an earlier
            // migration or insert consumed it. For a ByteArrayInputStream, available() then gives
            // the remaining length.
            inStream.reset();
            byte[] buffer = new byte[inStream.available()];
            @SuppressWarnings("unused")
            final int result = inStream.read(buffer);
            final Element newConfigurationElement =
                    createCCSConfigurationElement(document, nextCCSConfigurationId,
                            configType.toString(), version, editor, hidden, buffer);
            // Strict checking is off only for the two inserts and is turned back on in finally,
            // whatever is thrown.
            document.setStrictErrorChecking(false);
            Element lastConfigurationReference =
                    configurationReferences.get(configurationReferences.size() - 1);
            // Recomputed on each call. After an earlier insert, the element following the last
            // original reference is that inserted configuration, so later additions land ahead of
            // earlier ones: last reference, C2, R2, C1, R1.
            Node nextNode = findNeighbourElement(lastConfigurationReference);
            // Both inserts use the same anchor, so the configuration ends up before its reference.
            // A null anchor, meaning there is no later element, makes insertBefore append to the
            // end of the root.
            document.getDocumentElement().insertBefore(newConfigurationElement, nextNode);
            String logicalServerId =
                    logicalServerElement.getAttribute("id");
            Element logicalServerConfigurationReference =
                    createConfigurationReference(document, nextCCSConfigurationId,
                            Integer.parseInt(logicalServerId), false);
            document.getDocumentElement().insertBefore(logicalServerConfigurationReference, nextNode);
        } catch (IOException e) {
            LoggingUtil
                    .logException(SerializedConfigurationsConverter.class,
                            "Error while adding a new LogicalServer configuration settings.", e);
        } finally {
            document.setStrictErrorChecking(true);
        }
    }

    /**
     * Logs a node's name, its trimmed descendant text and its attributes, then recurses into every
     * child. The counter is a copy in each call, so numbers repeat across levels. For a root at 0
     * with children a and b, a gets 1, a's first child gets 2, and b also gets 2. Any exception is
     * logged, not rethrown.
     */
    public static void debugNode(final Node node, int idx) {
        try {
            final String name = node.getNodeName();
            final String text = node.getTextContent();
            LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                              "debugNode (" + idx + ")  Node: "+name + "  Text:" + (text!=null?text.trim():null));

            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                for (int j = 0; j< attrs.getLength(); ++j) {
                    final Node attr = attrs.item(j);
                    final String attrName = attr.getNodeName();
                    final String attrValue = attr.getNodeValue();
                    LoggingUtil.log(SerializedConfigurationsConverter.class, Level.DEBUG,
                                      "debugNode (" + idx + ")  Node: "+name + "  Attr: "+attrName + "=" + attrValue);
                }
            }
            final NodeList children = node.getChildNodes();
            if (children != null) {
                for (int i = 0; i< children.getLength(); ++i) {
                    final Node child = children.item(i);
                    if (child != null) {
                        ++idx;
                        debugNode(child, idx);
                    }
                }
            }

        } catch (Exception e) {
            LoggingUtil.logException(SerializedConfigurationsConverter.class,
                    "Error while debuging Node.", e);

        }
    }
}
