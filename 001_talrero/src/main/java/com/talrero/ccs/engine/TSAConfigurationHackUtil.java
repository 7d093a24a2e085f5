/*
 * Prepares Terracotta cache configuration for Analytic Engine deployment. It reads facts from an
 * Environment (engine count, the TSA URL in its TSA configuration, timestamps) and rewrites XML
 * cache descriptors loaded from the classpath. loadTerracottaCacheConfiguration parses a
 * descriptor and sets or strips the terracottaConfig URL. It then adjusts the default cache and
 * every cache element, adds partition-table caches when missing, and tunes sizeOfPolicy for a
 * configurable set of cache names before serializing back to bytes. Several steps act only on the
 * document whose root name attribute is sag.opt.clusterable.caches. The resulting bytes can be
 * queued as RemoteUpdate entries or written into a zip archive.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.DeploymentException;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.definition.ConfigurationTypes;
import com.talrero.ccs.engine.ws.RemoteUpdate;
import com.talrero.ccs.util.VersionUtil;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This utility provides methods to configure the Terracotta server configuration on an
 * Analytic Engine.
 */

public class TSAConfigurationHackUtil {
    /**
     * System property that, when "true", enables writing sizeOfPolicy elements; otherwise they are
     * stripped from the selected caches.
     */
    private static final String APPLY_SIZEOFPOLICY_PROPERTY_NAME = "sag.opt.tsaconfiguration.apply.sizeofpolicy";
    /**
     * Pipe-separated cache names removed from the default sizeOfPolicy cache-name set.
     */
    public static final String SIZEOFPOLICY_OVERRIDES_SYSTEM_PROPERTY_NAME = "sag.opt.tsaconfiguration.sizeofpolicy.overrides";
    /**
     * Pipe-separated cache names added to that set after the removals are applied.
     */
    public static final String SIZEOFPolicy_ADDITIONS_SYSTEM_PROPERTY_NAME = "sag.opt.tsaconfiguration.sizeofpolicy.additions";

    private static final String AE_900_TYPE = "Analytic Engine";  // Typically "Analytic Engine", could be "Analytic Engine TEST"
    private static final String AE_900_VERSION = "9.0.0.0";       // Minimum Analytic Engine version that is counted
    /**
     * Message bundle for the DEPLOY-* keys; it is looked up when the class is initialized, so a
     * missing bundle fails class loading rather than a later call.
     */
    private static ResourceBundle resource = ResourceBundle
    .getBundle("com.talrero.ccs.engine.EngineResources");

    /**
     * Cache descriptor resource names; this list and the next differ only in their first entry,
     * where the clustered one carries the DYNAMIC_SIZING suffix.
     */
    public static final String   TERRACOTTA_CACHE_CONFIG_FILES[] = {
    "sag.opt.clusterable.caches.xml",
    "sag.opt.eventhandler.caches.xml",
    "sag.opt.jmscommunication.caches.xml",
    "sag.opt.notification.caches.xml"
    };

    public static final String   TERRACOTTA_CLUSTERED_CACHE_CONFIG_FILES[] = {
    "sag.opt.clusterable.caches.dynamic.sizing.xml",
    "sag.opt.eventhandler.caches.xml",
    "sag.opt.jmscommunication.caches.xml",
    "sag.opt.notification.caches.xml"
    };

    public static final String  TERRACOTTA_CACHE_CONFIG_PROP_FILE = "TSAProperties.xml";
    public static final String  DYNAMIC_SIZING = ".dynamic.sizing";
    /**
     * Return the number of Analytic Engines in an Environment (active or not).
     *
     * @param environment
     * @return number of Analytic Engines in an Environment
     */
    public static int getNumberOfAnalyticEnginesInEnvironment(Environment environment) {

        int number = 0;

        LogicalServer[] los = environment.getLogicalServers();
        for (LogicalServer lo : los) {
            if (lo.getType().startsWith(TSAConfigurationHackUtil.AE_900_TYPE) && VersionUtil.isVersionGreaterThanOrEqualTo(lo.getVersion(), AE_900_VERSION)) {
                number++;
            }
        }

        return number;
    }
    
    /**
     * Return the TSA URL taken from the first value of the environment's TSA configuration.
     * @param environment
     * @return the TSA URL, or null if none is configured
     */
    public static String getTsaUrlFromDefault(Environment environment) {
        // Stays null when no TSA configuration yields a value; when several TSA configurations
        // match, a later one with a value replaces an earlier result.
        String url = null;
        Configuration[] envConfigs = environment.getConfigurations();
        for (Configuration envConfig: envConfigs) {
            if (ConfigurationTypes.TSA_CONFIGURATION.toString().equals(envConfig.getType())) {
                // <property>
                //    <name>activeURL</name>
                //    <value>tsa-host.example:9881</value>
                // </property>
                // <property>
                //    <name>connectionLossHandlerClass</name>
                //    <value>com.talrero.optimize.cluster.tsa.TSAConnectionLossHandler</value>
                // </property>
                String content = new String(envConfig.getData());
                // Only the first <value> and the first </value> in the text are used, which in the
                // layout above is the activeURL value.
                int pos1 = content.indexOf("<value>");
                if (pos1 > 0) {
                    int pos2 = content.indexOf("</value>");
                    // 7 is the length of "<value>", and this check requires at least one character
                    // between the tags. For "...<value>tsa-host.example:9881</value>..." the
                    // substring starts right after the opening tag and yields
                    // "tsa-host.example:9881". Because pos1 must be greater than 0, a tag at the
                    // very start of the text is not accepted.
                    if (pos2 > pos1 + 7) {
                        url = content.substring(pos1 + 7, pos2);
                    }
                }
            }
        }
        return url;
    }
    
    /**
     * Appends a message when more than one Analytic Engine exists but no TSA URL is configured.
     * @param environment
     * @param messages
     */
    public static void validateTSAUrl(Environment environment, StringBuffer messages) {
        // Both lookups run up front, whichever branch is taken below.
        int numberOfAnalyticEnginesInEnvironment = TSAConfigurationHackUtil.getNumberOfAnalyticEnginesInEnvironment(environment);
        String tsaUrl = TSAConfigurationHackUtil.getTsaUrlFromDefault(environment);
        // With one engine or none, nothing visible is added; text is appended only in the final
        // branch.
        if (numberOfAnalyticEnginesInEnvironment <= 1) {
            messages.append("");
        } else if (tsaUrl != null && !tsaUrl.isEmpty()) {
            messages.append("");
        } else {
            // Several engines with a missing or empty URL add the DEPLOY-M0013 message to the
            // caller's buffer.
            String message = resource.getString("DEPLOY-M0013");
            messages.append(message);

        }
    }
    

    // @param tsaUrl <hostname or IP>:<port>. When null, only the missing partition table caches are added.
    public static byte[] loadTerracottaCacheConfiguration(Class<?> caller, String propFile, String tsaUrl)  {

        // Any failure, including a missing resource (getResourceAsStream returns null and parse
        // rejects it) or a malformed document, ends in the catch below.
        try {

            // propFile is resolved through the caller's class loader, so the resource must be
            // visible to that class.
            ClassLoader cl = caller.getClassLoader();
            InputStream config = cl.getResourceAsStream(propFile);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(config);

            config.close();

            // With no URL, only the partition-table caches are added, sized by local heap;
            // terracottaConfig and terracotta elements are left untouched.
            if (tsaUrl == null) {
                addMissingPTCaches(document, tsaUrl);
                return documentToByteArray(document);
            }

            // update url in terracottaConfig, or remove it.
            NodeList terracottaConfig = document
            .getElementsByTagName("terracottaConfig");

            Element tcElement = null;
            // Only the first terracottaConfig element is handled: an empty URL removes it,
            // otherwise its url attribute is set.
            if (terracottaConfig != null && terracottaConfig.getLength() > 0) {
                tcElement = (Element) terracottaConfig.item(0);
                modifyTerracottaConfigElement(tsaUrl, tcElement);
                tcElement.normalize();
            }

            // insert or remove terracotta element
            NodeList defaultCache = document
            .getElementsByTagName("defaultCache");
            // defaultCache goes through the same per-cache rewrite as the named caches.
            if (defaultCache != null && defaultCache.getLength() > 0) {
                Element cacheElement = (Element) defaultCache.item(0);
                modifyCacheElement(tsaUrl, cacheElement);
                cacheElement.normalize();
            }

            // This runs before the cache loop, so the caches it adds are also visited there. It
            // also runs after terracottaConfig was handled: clustered caches are inserted ahead of
            // that element, or appended at the end when it is absent.
            addMissingPTCaches(document, tsaUrl);

            // For each cache, configure the Terracotta element.
            Set<String> sizeOfPolicyOverrideCacheNames = getSizePolicyOverridesCacheNames();
            // getElementsByTagName returns a live list, so caches added above are part of it.
            NodeList caches = document.getElementsByTagName("cache");
            for (int ii = 0; ii < caches.getLength(); ii++) {
                Element cacheElement = (Element) caches.item(ii);
                // The order matters: modifyCacheElement first ensures a terracotta element exists,
                // and modifySizeOfPolicy then uses it as the insertion point for a new
                // sizeOfPolicy.
                modifyCacheElement(tsaUrl, cacheElement);
                modifySizeOfPolicy(tsaUrl, cacheElement, sizeOfPolicyOverrideCacheNames);
                cacheElement.normalize();
            }

            return documentToByteArray(document);

        } catch (Throwable e) {
            // The exception is logged with its stack trace and printed to stderr. Only the message
            // is carried into the DeploymentException, which is thrown wrapped in an unchecked
            // RuntimeExceptionAdapter.
            String message = resource.getString("DEPLOY-E0015");
            LoggingUtil.log(TSAConfigurationHackUtil.class, Level.ERROR, message, e);
            e.printStackTrace(System.err);
            DeploymentException de = new DeploymentException(message);
            throw new RuntimeExceptionAdapter(de);
        }
    }

    /**
     * Decides per cache whether a sizeOfPolicy is kept, completed, created or removed. The early
     * exits are checked in this order: wrong document, feature disabled, no URL.
     */
    private static void modifySizeOfPolicy(String tsaUrl, Element cacheElement, Set<String> sizeOfPolicyOverrideCacheNames) {
        
        // Guard against using this query on the wrong XML
        if (!"sag.opt.clusterable.caches".equals(cacheElement
                        .getOwnerDocument().getDocumentElement().getAttribute("name"))) return;

        // Do not apply SizeOfPolicy for Terracotta to all caches. Only apply to certain caches, like OreEvaluatorIndex_ET2RIIDS, which has both
        //    1. a large number of entries, and
        //    2. the objects stored are shallow, straight-forward containers, eg, not nested containers.
        if (!TSAConfigurationHackUtil.applySizeOfPolicy()) {
            // With the feature disabled, any sizeOfPolicy is stripped from caches named in the
            // set.
            removeSizeOfPolicy(cacheElement, sizeOfPolicyOverrideCacheNames);
            return;
        }

        // Terracotta server is used only in a clustered environment.
        if (tsaUrl == null || "".equals(tsaUrl.trim())) {
            // A null or blank URL leads to the same stripping.
            removeSizeOfPolicy(cacheElement, sizeOfPolicyOverrideCacheNames);
            return;
        }

        // In the enabled case, caches outside the set are left unchanged.
        if (cacheElement != null && sizeOfPolicyOverrideCacheNames.contains(cacheElement.getAttribute("name"))) {

            NodeList sizeOfPolicyElements = cacheElement.getElementsByTagName("sizeOfPolicy");
            // Only the first non-null sizeOfPolicy is completed: a blank maxDepth becomes 100 and
            // a blank maxDepthExceededBehavior becomes abort. Existing values are kept, and the
            // return means no second element is created.
            for (int jj = 0; jj < sizeOfPolicyElements.getLength(); jj++) {
                Element sizeOfPolicyElement = (Element) sizeOfPolicyElements.item(jj);
                if (sizeOfPolicyElement != null) {
                    String maxDepth = sizeOfPolicyElement.getAttribute("maxDepth");
                    if (maxDepth == null || "".equals(maxDepth.trim())) {
                        sizeOfPolicyElement.setAttribute("maxDepth", "100");
                    }
                    String maxDepthExceededBehavior = sizeOfPolicyElement.getAttribute("maxDepthExceededBehavior");
                    if (maxDepthExceededBehavior == null || "".equals(maxDepthExceededBehavior.trim())) {
                        sizeOfPolicyElement.setAttribute("maxDepthExceededBehavior", "abort");
                    }
                    return;
                }
            }
            // No sizeOfPolicy element. Create and insert one.
            Element terracottaElement = (Element) cacheElement.getElementsByTagName("terracotta").item(0);
            Element sizeOfPolicyElement = cacheElement.getOwnerDocument().createElement("sizeOfPolicy");
            sizeOfPolicyElement.setAttribute("maxDepth", "100");
            sizeOfPolicyElement.setAttribute("maxDepthExceededBehavior", "abort");
            sizeOfPolicyElement.normalize();
            cacheElement.insertBefore(sizeOfPolicyElement, terracottaElement);
            // This whitespace text node keeps the serialized output indented.
            cacheElement.insertBefore(cacheElement.getOwnerDocument().createTextNode("\n\t\t"), terracottaElement);
        }
    }
    private static void removeSizeOfPolicy(Element cacheElement, Set<String> sizeOfPolicyOverrideCacheNames) {

        // Only caches named in the set lose their sizeOfPolicy elements; other caches keep theirs.
        if (cacheElement != null && sizeOfPolicyOverrideCacheNames.contains(cacheElement.getAttribute("name"))) {

            NodeList sizeOfPolicyElements = cacheElement.getElementsByTagName("sizeOfPolicy");
            for (int jj = 0; jj < sizeOfPolicyElements.getLength(); jj++) {
                Element sizeOfPolicyElement = (Element) sizeOfPolicyElements.item(jj);
                if (sizeOfPolicyElement != null) {
                    cacheElement.removeChild(sizeOfPolicyElement);
                }
            }
        }

    }
    public static boolean applySizeOfPolicy() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; an unset property or
        // any other value yields false.
        return Boolean.parseBoolean(System.getProperty(APPLY_SIZEOFPOLICY_PROPERTY_NAME, "false"));
    }
    public static Set<String> getSizePolicyOverridesCacheNames() {
        // A fresh sorted set is built on each call: seven built-in names, then removals from the
        // overrides property, then additions. Because additions run last, a name listed in both
        // properties ends up in the set. For example, overrides
        // "kpiInstStateCache|OreEvaluatorCache" leaves five names, and adding "myCache" then gives
        // six.
        Set<String> sizeOfPolicyOverridesCacheNames = new TreeSet<String> ();
        sizeOfPolicyOverridesCacheNames.add("optimizeDimensionOpsIndexByDimNameCache");
        sizeOfPolicyOverridesCacheNames.add("KPIN2IIDS_IndexCache");
        sizeOfPolicyOverridesCacheNames.add("KPIN2MIDS_IndexCache");
        sizeOfPolicyOverridesCacheNames.add("kpiInstStateCache");
        sizeOfPolicyOverridesCacheNames.add("OreEvaluatorCache");
        sizeOfPolicyOverridesCacheNames.add("OreEvaluatorIndex_ET2RIIDS");
        sizeOfPolicyOverridesCacheNames.add("OreStubCache_RDID2RIID");
        applySystemOverrides(sizeOfPolicyOverridesCacheNames);
        applySystemAdditions(sizeOfPolicyOverridesCacheNames);
        return sizeOfPolicyOverridesCacheNames;
    }

    private static void applySystemOverrides(Set<String> sizeOfPolicyOverridesCacheNames) {
        String sizeOfPolicyOverrides = System.getProperty(SIZEOFPOLICY_OVERRIDES_SYSTEM_PROPERTY_NAME);
        // An unset or blank property leaves the set unchanged.
        if (sizeOfPolicyOverrides == null || "".equals(sizeOfPolicyOverrides.trim())) return;

        // The split is on a literal '|' and the parts are not trimmed, so "a | b" yields "a " and
        // " b". Names not in the set are ignored by remove.
        String[] parts =    sizeOfPolicyOverrides.split("\\|");
        for (String element: parts) {
            if (element != null) sizeOfPolicyOverridesCacheNames.remove(element);
        }
    }

    private static void applySystemAdditions(Set<String> sizeOfPolicyOverridesCacheNames) {
        String sizeOfPolicyAdditions = System.getProperty(SIZEOFPolicy_ADDITIONS_SYSTEM_PROPERTY_NAME);
        if (sizeOfPolicyAdditions == null || "".equals(sizeOfPolicyAdditions.trim())) return;

        // Parsed the same way as the overrides; since the set holds each name once, repeated names
        // collapse.
        String[] parts =    sizeOfPolicyAdditions.split("\\|");
        for (String element: parts) {
            if (element != null) sizeOfPolicyOverridesCacheNames.add(element);
        }
    }
    
    private static void addMissingPTCaches(Document document, String tsaUrl) {
        // Guard against using this query on the wrong XML
        if (!"sag.opt.clusterable.caches".equals(document.getDocumentElement().getAttribute("name"))) return;

        //Add the following caches if they are not present
        addMissingCache(document, tsaUrl, "pt_activeInstanceIDsCache",                     true, 0, 5000000);
        // Each call first checks for an existing cache of that name, so an entry already in the
        // descriptor keeps its own settings.
        addMissingCache(document, tsaUrl, "pt_partitionTableCache",                        true, 0, 5);
        addMissingCache(document, tsaUrl, "pt_partition_data_cache_template",              true, 0, 5000);
        addMissingCache(document, tsaUrl, "pt_cluster_member_cache",                       true, 0, 500);
        // The only non-eternal cache here, with a 600-second time to live.
        addMissingCache(document, tsaUrl, "deleteAllKPIsCache",                       false, 600, 10000);
    }

    // Adds a cache element with the given name unless one already exists.
    // whenToPersist is written as timeToLiveSeconds (only when > 0); persistentEntries sizes the cache.
    private static void addMissingCache(Document document, String tsaUrls, String name, boolean eternal, int whenToPersist, int persistentEntries) {
        // See if a nested Element using "name" as an attribute value can be retrieved.
        NodeList caches = document.getElementsByTagName("cache");
        // A cache element with this name anywhere in the document counts as present.
        for (int ii = 0; ii < caches.getLength(); ii++) {
            Element cacheElement = (Element) caches.item(ii);
            if (name.equals(cacheElement.getAttribute("name"))) return;
        }

        // Cache not found, now create and add to document
        Element cache = document.createElement("cache");
            cache.setAttribute("eternal",     Boolean.toString(eternal));
            cache.setAttribute("name",        name);
            // A zero or negative whenToPersist leaves timeToLiveSeconds off; 600 writes "600".
            if (whenToPersist > 0) cache.setAttribute("timeToLiveSeconds", whenToPersist + "");

        // A null or blank URL gives a plain local cache sized by maxEntriesLocalHeap, appended at
        // the end of the root with a tab before it and a newline after it.
        if (tsaUrls == null || "".equals(tsaUrls.trim())) {
            cache.setAttribute("maxEntriesLocalHeap", persistentEntries + "");
            cache.appendChild(document.createTextNode("\n\t"));
            document.getDocumentElement().appendChild(cache);
            document.getDocumentElement().insertBefore(document.createTextNode("\t"), cache);
            document.getDocumentElement().appendChild(document.createTextNode("\n"));
        } else {
            // Clustered sizes of 10000 or more are multiplied by ten: 5000000 becomes 50000000 and
            // 10000 becomes 100000, while 5, 500 and 5000 stay as they are.
            if (persistentEntries >= 10000) persistentEntries *= 10;
            String persistentEntriesStr = "" + persistentEntries;

            cache.setAttribute("maxEntriesInCache", persistentEntriesStr);

            // Gives the new cache a terracotta child with strong consistency and nonstop settings.
            // The root-name guard inside addMissingTerracottaElement is already met, because
            // addMissingPTCaches checks the same name.
            addMissingTerracottaElement(document, cache);
            NodeList terracottaConfig = document.getElementsByTagName("terracottaConfig");
            // The cache is inserted just before the first terracottaConfig; if none exists, the
            // reference is null and the cache is appended at the end of the root.
            document.getDocumentElement().insertBefore(cache, terracottaConfig.item(0));
            document.getDocumentElement().insertBefore(document.createTextNode("\n\t"), terracottaConfig.item(0));

        }
        cache.normalize();
    }

    // You must execute this for each element. Assume cacheElement does not have Terracotta element.
    private static void addMissingTerracottaElement(Document document, Element cacheElement) {
        // Guard against using this query on the wrong XML
        if (!"sag.opt.clusterable.caches".equals(document.getDocumentElement().getAttribute("name"))) return;

        // Builds terracotta > nonstop > timeoutBehavior with the same values that
        // convertToVersion4_1_x writes into existing elements, so new and rewritten caches end up
        // alike.
        Element terracottaElement = document.createElement("terracotta");
        terracottaElement.setAttribute("consistency", "strong");
        addMissingNonstopElement(document, terracottaElement);
        terracottaElement.appendChild(document.createTextNode("\n\t\t"));

        cacheElement.appendChild(terracottaElement);
        // The text nodes around the new element keep the nested indentation when serialized.
        cacheElement.insertBefore(document.createTextNode("\n\t\t"), terracottaElement);
        cacheElement.appendChild(document.createTextNode("\n\t"));
    }

    /* You must be sure to execute this for each element. */
    private static void addMissingNonstopElement(Document document, Element terracottaElement) {
        Element nonstopElement = document.createElement("nonstop");
        nonstopElement.setAttribute("immediateTimeout", "false");
        // 60000 milliseconds is a 60-second timeout.
        nonstopElement.setAttribute("timeoutMillis", "60000");
        terracottaElement.appendChild(nonstopElement);
        terracottaElement.insertBefore(document.createTextNode("\n\t\t\t"), nonstopElement);
        addMissingTimeoutBehaviorElement(document, nonstopElement);
    }

    /* You must be sure to execute this for each element. */
    private static void addMissingTimeoutBehaviorElement(Document document, Element nonstopElement) {
        Element timeoutBehaviorElement = document.createElement("timeoutBehavior");
        timeoutBehaviorElement.setAttribute("type", "exception");
        nonstopElement.appendChild(timeoutBehaviorElement);
        nonstopElement.insertBefore(document.createTextNode("\n\t\t\t\t"), timeoutBehaviorElement);
        nonstopElement.appendChild(document.createTextNode("\n\t\t\t"));
    }

    private static byte[] documentToByteArray(Document document) throws Exception {
        // Only the document's first child node is serialized; any later top-level nodes are not
        // written.
        Source source = new DOMSource(document.getFirstChild());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Result result = new StreamResult(byteArrayOutputStream);

        TransformerFactory factory = TransformerFactory.newInstance();
        // A Transformer created without a stylesheet copies the tree unchanged into the byte
        // stream.
        Transformer transformer = factory.newTransformer();

        transformer.transform(source, result);

        return byteArrayOutputStream.toByteArray();
    }

    private static void modifyCacheElement(String tsaUrl, Element cacheElement) {
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList terracotta = cacheElement.getElementsByTagName("terracotta");
        if (terracotta != null && terracotta.getLength() > 0) {
            modifyTerracottaElement(tsaUrl, cacheElement, terracotta);
        } else {
            // Caches without a terracotta element get one only when a URL is set. For documents
            // other than the clusterable descriptor, the guard in addMissingTerracottaElement
            // makes this a no-op.
            if (tsaUrl == null || "".equals(tsaUrl.trim())) {
                //We don't have terracotta element as expected. Nothing to do
            } else {
                addMissingTerracottaElement(cacheElement.getOwnerDocument(), cacheElement);
            }
        }

        // getAttribute returns an empty string for an absent attribute. Only a non-blank
        // maxElementsOnDisk is therefore moved to maxEntriesInCache, replacing any value already
        // there.
        String maxElementsOnDisk = cacheElement.getAttribute("maxElementsOnDisk");
        if(maxElementsOnDisk != null && !"".equals(maxElementsOnDisk.trim())) {
            cacheElement.removeAttribute("maxElementsOnDisk");
            cacheElement.setAttribute("maxEntriesInCache", maxElementsOnDisk);
        }
    }

    private static void modifyTerracottaElement(String tsaUrl, Element cacheElement, NodeList terracotta) {
        Element tcElement = (Element) terracotta.item(0);
        // An empty URL removes the first terracotta element from the cache; removeChild expects it
        // to be a direct child.
        if (tsaUrl == null || tsaUrl.isEmpty()) {
            cacheElement.removeChild(tcElement);
        } else {
            convertToVersion4_1_x(tcElement, cacheElement, tsaUrl);
        }
    }

    private static void convertToVersion4_1_x(Element tcElement, Element cacheElement, String tsaUrl) {


        if (tcElement == null) {
            if (tsaUrl == null || "".equals(tsaUrl.trim())) {
                //We don't have terracotta element as expected. Nothing to do
            } else {
                addMissingTerracottaElement(cacheElement.getOwnerDocument(), cacheElement);
            }
            return;
        }
        // Existing elements get fixed values: strong consistency, a nonstop child with
        // immediateTimeout false and 60000 ms, and a timeoutBehavior of type exception. Only
        // missing children are created.
        tcElement.setAttribute("consistency", "strong");
        NodeList nonstop = tcElement.getElementsByTagName("nonstop");
        if (nonstop == null || nonstop.getLength() == 0) {
            addMissingNonstopElement(cacheElement.getOwnerDocument(), tcElement);
        } else {
            Element nonstopElement = (Element) nonstop.item(0);
            nonstopElement.setAttribute("immediateTimeout", "false");
            nonstopElement.setAttribute("timeoutMillis", "60000");
            NodeList tbElementList = nonstopElement.getElementsByTagName("timeoutBehavior");
            if (tbElementList == null || tbElementList.getLength() == 0) {
                addMissingTimeoutBehaviorElement(cacheElement.getOwnerDocument(), nonstopElement);
            } else {
                Element tbElement = (Element) tbElementList.item(0);
                tbElement.setAttribute("type", "exception");
            }
        }
    }

    private static void modifyTerracottaConfigElement(String tsaUrl,
            Element terracottaConfigElement) {
        // An empty URL removes the element from its parent instead of setting a url.
        if (tsaUrl == null || tsaUrl.isEmpty()) {
            Element parent = (Element) terracottaConfigElement.getParentNode();
            parent.removeChild(terracottaConfigElement);
        } else {
            // update url in terracottaConfig element
            terracottaConfigElement.setAttribute("url", tsaUrl);
        }
    }

    // Writes tsaUrl into the first value element of the properties file.
    public static byte[] loadTsaPropFile(Class<?> caller, String propFile, String tsaUrl) {
        try {

            ClassLoader cl = caller.getClassLoader();
            InputStream config = cl.getResourceAsStream(propFile);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(config);

            config.close();

            // Only the first value element in the file is replaced. If there is none, item(0) is
            // null and the resulting exception becomes the DEPLOY-E0016 failure below.
            Node node = document.getElementsByTagName("value").item(0);

            // setTextContent removes any existing children and, for a non-empty string, adds one
            // text node; a null tsaUrl leaves the element empty.
            node.setTextContent(tsaUrl);
            node.normalize();

            return documentToByteArray(document);

        } catch (Throwable e) {
            String message = resource.getString("DEPLOY-E0016");
            // Unlike the cache variant, only the message is logged here, not the exception.
            LoggingUtil.log(TSAConfigurationHackUtil.class, Level.ERROR, message);
            DeploymentException de = new DeploymentException(message);
            throw new RuntimeExceptionAdapter(de);
        }
    }

    /**
    * Adds configuration as rest request parameter to update RemoteUpdate list
    * @param updatePath path to updates folder
    * @param config config file name
    * @param configBytes bytes from config file
    * @param updates list of remote updates
    */
    public static void addConfigToUpdates(String updatePath, String config, byte[] configBytes, ArrayList<RemoteUpdate> updates) {
        // Each call appends one UPDATE entry. The URI is plain concatenation, so updatePath must
        // end with a separator, as in "updates/" + "TSAProperties.xml".
        RemoteUpdate r_update = new RemoteUpdate();
        r_update.setType(RemoteUpdate.Type.UPDATE);
        r_update.setURI(updatePath + config);
        r_update.setBytes(configBytes);
        updates.add(r_update);
    }

    /**
    * Deploys a configuration as a file into a zip configuration archive.
    * @param updatePath path to updates folder
    * @param config config file name
    * @param configBytes bytes from config file
    * @param outputFile zip file to be created
    * @param zos output stream to zip file
    */
    public static void deployConfigToFile(String updatePath, String config, byte[] configBytes, File outputFile, ZipOutputStream zos) {
        // The entry name uses the same concatenation. The entry is not closed here; a later
        // putNextEntry or closing zos completes it, and the caller keeps ownership of zos.
        ZipEntry newzip = new ZipEntry(updatePath + config);
        try {

            zos.putNextEntry(newzip);
            zos.write(configBytes);

        } catch (Exception e) {
            // On failure, zos is closed and the partly written archive file is deleted before the
            // error is rethrown, so zos cannot be used afterwards.
            cleanUp(zos, outputFile);
            String message = resource.getString("DEPLOY-E0007");
            LoggingUtil.log(TSAConfigurationHackUtil.class, Level.ERROR, message, e);
            DeploymentException de = new DeploymentException(message);
            throw new RuntimeExceptionAdapter(de);
        }
    }
    // Deletes files and closes streams, ignoring any failure.
    private static void cleanUp(Object... objects) {
        // Nulls and objects of other types are skipped, and each object has its own try, so one
        // failure does not stop the rest.
        for (Object o : objects) {
            try {
                if (o != null) {
                    if (o instanceof File) {
                        ((File) o).delete();
                    } else if (o instanceof InputStream) {
                        ((InputStream)o).close();
                    } else if (o instanceof OutputStream) {
                        ((OutputStream)o).close();
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public static long getCreatedTimestamp(Environment environment) {
        // -1 means no TSA configuration exists; with several, the last one in array order wins.
        long created = -1;
        Configuration[] configs = environment.getConfigurations();
        for (Configuration config: configs) {
            if (ConfigurationTypes.TSA_CONFIGURATION.toString().equals(config.getType())) {
                created = config.getCreated();
            }
        }
        return created;
    }
    public static long getUpdatedTimestamp(Environment environment) {
        // Same rule as the created timestamp: -1 when absent, and the last TSA configuration in
        // array order wins.
        long updated = -1;
        Configuration[] configs = environment.getConfigurations();
        for (Configuration config: configs) {
            if (ConfigurationTypes.TSA_CONFIGURATION.toString().equals(config.getType())) {
                updated = config.getUpdated();
            }
        }
        return updated;
    }
}
