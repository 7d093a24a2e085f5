/*
 * Builds an XML export of the repository for the given environment ids: repository rows are read
 * over the JDBC connection into a DOM tree, which is then rendered as indented bytes. All elements
 * hang as flat siblings under one root and point to each other by id attributes. The exceptions
 * are endpoints and aliases, which nest inside their logical server element. For each environment
 * the order is: the environment, its configurations and assignments, its logical servers with
 * their configurations and assignments, then physical servers and server assignments. Pool names
 * seen on aliases are gathered across every environment, and each matching pool is written once
 * after the environment loop. Passwords are never written as text: they go into a temporary
 * password manager whose data store and master password bytes are base64-encoded into passman-ds
 * and passman-mpw children.
 */
package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.PoolConfiguration;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class enables exporting of CCS Repository data to XML.
 */
public class XMLExporter
{
  /**
   * This method serializes the specified environments and their associated
   * components (logical servers, configurations, etc.) to an XML document.
   * @param connection a JDBC database connection.
   * @param identifiers An array of unique environment identifiers.
   * @param removeEncoding if true, removes base64 encoding of configuration
   *        data
   * @return the bytes of the XML representation of the specified
   *         environments and all objects associated to them.
   * @throws Exception if a database or system error occurs
   */
  public static byte[] serialize(Connection connection,
                                  long[] identifiers,
                                  boolean removeEncoding)
    throws Exception
  {
    LoggingUtil.log(XMLExporter.class, Level.DEBUG, "setting up DOM document builder factory and loader");
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder loader = factory.newDocumentBuilder();

    LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating new DOM document and setting schema attributes");
    Document document = loader.newDocument();
    // The root is created before any environment is read, so even an empty identifiers array
    // yields a document holding just this root. The xmlns:xsi declaration is added as a plain
    // attribute, which still serializes as the namespace declaration that the schema-location
    // attribute needs.
    Element root = document.createElement("ccs-repository");
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    root.setAttribute("xsi:noNamespaceSchemaLocation", "ccs-repository.xsd");
    // The version comes from a resource bundle; if the bundle or key is missing, the
    // ResourceBundle exception propagates out of serialize before any data is read.
    root.setAttribute("version", getApplicationVersion());
    document.appendChild(root);

    // Holds the pool names referenced by exported aliases across all environments, so a pool
    // shared by several aliases or environments is written once. The pool elements at the end come
    // out in this set's iteration order, not the order in which the aliases were met.
    HashSet<String> poolExportSet = new HashSet<String>();
    // All pools are loaded once up front and scanned by name only after every environment is done.
    List<PoolConfiguration> pools = PoolConfigurationJdbc.getPoolConfigurations(connection);

    // Each id is handled on its own and nothing removes duplicates, so an id repeated in the array
    // produces its elements twice.
    for (long id : identifiers)
    {
      //
      //  Create a document element for the environment
      //
      LoggingUtil.log(XMLExporter.class, Level.DEBUG, "retrieving environment and creating document element");
      // The fetched environment is passed to getEnvironmentDetails before any of its
      // configurations or logical servers are read from it below.
      Environment environment = EnvironmentJdbc.getEnvironment(connection, id);
      ModelRepositoryJdbcImpl.getEnvironmentDetails(connection, environment);

      Element element = document.createElement("ccs-environment");
      element.setAttribute("id", String.valueOf(environment.getID()));
      element.setAttribute("name", environment.getName());

      Element description = document.createElement("description");
      description.setTextContent(environment.getDescription());
      element.appendChild(description);
      root.appendChild(element);

      // Environment-level configurations are all exported whatever their reference flag; that flag
      // is recorded only on the assignment element. This differs from logical-server
      // configurations, which skip references.
      Configuration[] configurations = environment.getConfigurations();

      for (Configuration configuration : configurations)
      {
        //
        //  Create a document element for the configuration and its
        //  assignment to the environment
        //
        LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for configuration " + configuration.getName() + "  ID:" + configuration.getID());
        element = document.createElement("ccs-configuration");
        element.setAttribute("id", String.valueOf(configuration.getID()));
        element.setAttribute("name", configuration.getName());

        description = document.createElement("description");
        description.setTextContent(configuration.getDescription());
        element.appendChild(description);

        element.setAttribute("type", configuration.getType());
        element.setAttribute("version", configuration.getVersion());
        element.setAttribute("hidden", configuration.isHidden() ? "true" : "false");
        element.setAttribute("editor", configuration.getEditor());
        element.setAttribute("uri", configuration.getURI());

        // With removeEncoding the raw bytes are turned into a String with the platform default
        // charset and wrapped in a CDATA section. Otherwise they are base64 text, e.g. the bytes
        // of "abc" become "YWJj". Null data yields an empty element.
        Element data = document.createElement("data");
        if (configuration.getData() != null)
        {
          if (removeEncoding)
          {
            data.appendChild(document.createCDATASection(new String(configuration.getData())));
          }
          else
          {
            data.setTextContent(new String(Base64.encodeBase64(configuration.getData())));
          }
        }
        else
        {
          data.setTextContent(new String(""));
        }
        element.appendChild(data);
        // Password children are appended after data and only when the configuration has password
        // entries.
        storePasswords(document, element, configuration);
        root.appendChild(element);

        LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for configuration assignment");
        // Links the environment and configuration by id; the element variable is reused, so the
        // configuration element must already be appended to root before this reassignment.
        element = document.createElement("ccs-env-cnf-assignment");
        element.setAttribute("environment-id", String.valueOf(environment.getID()));
        element.setAttribute("configuration-id", String.valueOf(configuration.getID()));
        element.setAttribute("reference", configuration.isReference() ? "true" : "false");
        root.appendChild(element);
      }

      //
      //  Create a document element for each logical server assigned to the
      //  environment, its configurations and the assignment between them.
      //
      LoggingUtil.log(XMLExporter.class, Level.DEBUG, "processing logical servers list");
      // Servers are processed one at a time; the element variable points at the current server
      // element until the assignment at the end of this iteration replaces it.
      LogicalServer[] servers = environment.getLogicalServers();

      for (LogicalServer server : servers)
      {
        // Reference servers get no server element, endpoints or aliases. Their environment
        // assignment and configuration assignments are still written below.
        if (!server.isReference())
        {
          LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for logical server " + server.getID());
          element = document.createElement("ccs-logical-server");
          element.setAttribute("id", String.valueOf(server.getID()));
          element.setAttribute("name", server.getName());
          element.setAttribute("type", server.getType());
          element.setAttribute("template", server.getTemplate());
          element.setAttribute("version", server.getVersion());

          description = document.createElement("description");
          description.setTextContent(server.getDescription());
          element.appendChild(description);
          root.appendChild(element);

          //
          //  Retrieve endpoints and aliases for the server
          //
          LoggingUtil.log(XMLExporter.class, Level.DEBUG, "retrieving endpoints for logical server");
          // Endpoints are fetched per server by its id with a separate query.
          List<LogicalServerEndpoint> endpoints = LogicalServerJdbc.getLogicalServerEndpoints(connection, server.getID());

          for (LogicalServerEndpoint endpoint : endpoints)
          {
            //
            //  Create a document element for each endpoint
            //
            LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for logical server endpoint " + endpoint.getID());
            // Endpoints are appended to element, which still refers to the ccs-logical-server
            // element created above because nothing reassigns it until the assignment step;
            // reassigning element inside these loops would misplace the children.
            Element ep = document.createElement("ccs-logical-server-endpoint");
            ep.setAttribute("id", String.valueOf(endpoint.getID()));
            ep.setAttribute("assignment-id", String.valueOf(endpoint.getAssignmentID()));
            ep.setAttribute("name", endpoint.getName());
            ep.setAttribute("type", endpoint.getType());
            ep.setAttribute("direction", String.valueOf(endpoint.getDirection()));
            ep.setAttribute("port", String.valueOf(endpoint.getPort()));
            ep.setAttribute("protocol", endpoint.getProtocol());
            ep.setAttribute("user", endpoint.getUser());
            ep.setAttribute("path", endpoint.getPath());
            ep.setAttribute("container", endpoint.getContainer());
            ep.setAttribute("endpoint-reference-id", String.valueOf(endpoint.getEndpointReferenceID()));
            // Only non-empty passwords are exported. Each endpoint gets its own temporary manager,
            // so the fixed handle "server-endpoint" cannot clash with another endpoint's password.
            if (endpoint.getPassword() != null && endpoint.getPassword().length() > 0)
            {
              // Declared outside the try so the finally block can destroy it; if creating the
              // manager throws, the finally block runs with null.
              PasswordManager pm = null;
              try
              {
                pm = PasswordManagerUtil.getTemporaryPasswordManager();
                pm.storePassword("server-endpoint", new WmSecureString(endpoint.getPassword()));
                Element data = document.createElement("passman-ds");
                // Both the data store and the master password are read from the same manager
                // before it is destroyed in the finally block, so the two children describe one
                // consistent store.
                data.setTextContent(new String(Base64.encodeBase64(PasswordManagerUtil.getPasswordManagerDS(pm))));
                ep.appendChild(data);
      
                data = document.createElement("passman-mpw");
                data.setTextContent(new String(Base64.encodeBase64(PasswordManagerUtil.getPasswordManagerMPW(pm))));
                ep.appendChild(data);
              }
              finally
              {
                PasswordManagerUtil.destroyPasswordManager(pm);
              }
            }
            element.appendChild(ep);
          }

          //
          //  Create a document element for each alias
          //
          LoggingUtil.log(XMLExporter.class, Level.DEBUG, "retrieving aliases for logical server");
          // Aliases are also fetched per server and nested under the same server element as its
          // endpoints.
          List<AliasConfiguration> aliases = AliasConfigurationJdbc.getAliasConfigurationsForLogicalServer(connection, server.getID());

          for (AliasConfiguration alias : aliases)
          {
            LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for jdbc alias " + alias.getID());
            Element ae = document.createElement("ccs-alias-configuration");
            ae.setAttribute("alias-id", String.valueOf(alias.getID()));
            ae.setAttribute("environment-id", String.valueOf(alias.getEnvironmentId()));
            ae.setAttribute("logical-server-id", String.valueOf(alias.getLogicalServerId()));
            ae.setAttribute("name", alias.getName());
            ae.setAttribute("ccs-type", alias.getCCSType());
            ae.setAttribute("ccs-version", alias.getCCSVersion());
            ae.setAttribute("file-name", alias.getFileName());
            // Null or empty pool names are never added to the export set, so no pool element is
            // produced for them; the attribute is still set from the raw value.
            String poolName = alias.getPoolName();

            if (poolName != null && poolName.length() > 0 && !poolExportSet.contains(poolName))
            {
              poolExportSet.add(poolName);
            }
            ae.setAttribute("pool-name", poolName);
            ae.setAttribute("catalog-name", alias.getCatalogName());
            ae.setAttribute("version", alias.getVersion());
            ae.setAttribute("txn-isolation-level", alias.getTxnIsolationLevel());
            ae.setAttribute("auto-commit", String.valueOf(alias.isAutoCommit()));
            ae.setAttribute("read-only", String.valueOf(alias.isReadOnly()));
            description = document.createElement("description");
            description.setTextContent(alias.getDescription());
            ae.appendChild(description);
            element.appendChild(ae);
          }
        }
        // Written for every server, reference or not, after the server element and its nested
        // children.
        LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for logical server assignment");
        element = document.createElement("ccs-env-ls-assignment");
        element.setAttribute("environment-id", String.valueOf(environment.getID()));
        element.setAttribute("logical-server-id", String.valueOf(server.getID()));
        element.setAttribute("reference", server.isReference() ? "true" : "false");
        root.appendChild(element);

        //
        //  Create document elements for each configuration assigned to the
        //  current logical server.
        //
        LoggingUtil.log(XMLExporter.class, Level.DEBUG, "retrieving configurations for server: " + server.getName());
        // Reuses the configurations variable from the environment loop, which is no longer needed
        // at this point.
        configurations = server.getConfigurations();

        for (Configuration configuration : configurations)
        {
          // Reference configurations get no element of their own, only the assignment below, so
          // their content must come from elsewhere in the export.
          if (!configuration.isReference())
          {
            LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for configuration: " + configuration.getName());
            element = document.createElement("ccs-configuration");
            element.setAttribute("id", String.valueOf(configuration.getID()));
            element.setAttribute("name", configuration.getName());

            description = document.createElement("description");
            description.setTextContent(configuration.getDescription());
            element.appendChild(description);

            element.setAttribute("type", configuration.getType());
            element.setAttribute("version", configuration.getVersion());
            element.setAttribute("hidden", configuration.isHidden() ? "true" : "false");
            element.setAttribute("editor", configuration.getEditor());
            element.setAttribute("uri", configuration.getURI());

            Element data = document.createElement("data");

            if (configuration.getData() != null)
            {
              if (removeEncoding)
              {
                data.appendChild(document.createCDATASection(new String(configuration.getData())));
              }
              else
              {
                data.setTextContent(new String(Base64.encodeBase64(configuration.getData())));
              }
            }
            else
            {
              data.setTextContent(new String(""));
            }

            element.appendChild(data);
            storePasswords(document, element, configuration);
            root.appendChild(element);
          }

          //
          //  Create document element for this assignment and append to the
          //  current root of the document.
          //
          LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element assignment");
          // Written for every configuration of the server, including references. String.valueOf on
          // the flag gives the same "true"/"false" text as the ternaries used elsewhere.
          element = document.createElement("ccs-ls-cnf-assignment");
          element.setAttribute("logical-server-id", String.valueOf(server.getID()));
          element.setAttribute("configuration-id", String.valueOf(configuration.getID()));
          element.setAttribute("reference", String.valueOf(configuration.isReference()));
          root.appendChild(element);
        }
      }

      //
      //  Create a document element for each physical server assigned to the
      //  environment.
      //
      LoggingUtil.log(XMLExporter.class, Level.DEBUG, "retrieving physical servers for environment");
      // Physical servers are looked up by environment id and are not checked for duplicates across
      // environments.
      List<PhysicalServer> physicalServers = PhysicalServerJdbc.getPhysicalServers(connection, environment.getID());

      for (PhysicalServer physicalServer : physicalServers)
      {
        LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for physical server " + physicalServer.getID());
        element = document.createElement("ccs-physical-server");
        element.setAttribute("environment-id", String.valueOf(environment.getID()));
        element.setAttribute("physical-server-id", String.valueOf(physicalServer.getID()));
        element.setAttribute("name", physicalServer.getName());
        element.setAttribute("host", physicalServer.getHost());
        element.setAttribute("address", physicalServer.getAddress());
        root.appendChild(element);
      }

      //
      //  Create document elements for each server assignment.
      //
      LoggingUtil.log(XMLExporter.class, Level.DEBUG, "retrieving physical server assignments for environment");
      // Returns one row per server assignment whose logical server is assigned to this
      // environment, giving assignment, physical server and logical server ids in that column
      // order.
      PreparedStatement statement = connection.prepareStatement(
                                     "select A.ASSIGNMENT_ID, P.PHYSICAL_SERVER_ID, L.LOGICAL_SERVER_ID " +
                                     "from CCS_LOGICAL_SERVER L, CCS_PHYSICAL_SERVER P, CCS_SERVER_ASSIGNMENT A, " +
                                          "CCS_ENV_LS_ASSIGNMENT E " +
                                     "where E.ENVIRONMENT_ID = ? " +
                                       "and E.LOGICAL_SERVER_ID = A.LOGICAL_SERVER_ID " +
                                       "and A.LOGICAL_SERVER_ID = L.LOGICAL_SERVER_ID  " +
                                       "and A.PHYSICAL_SERVER_ID = P.PHYSICAL_SERVER_ID");
      try
      {
        // Binds the requested id from the identifiers array as the environment filter.
        statement.setLong(1, id);
        // The ResultSet returned by executeQuery is ignored; getResultSet is then used to read the
        // current result.
        statement.executeQuery();
        ResultSet result = statement.getResultSet();
        while (result.next())
        {
          LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for physical server assignment " + result.getLong(1));
          element = document.createElement("ccs-server-assignment");
          element.setAttribute("assignment-id", String.valueOf(result.getLong(1)));
          element.setAttribute("physical-server-id", String.valueOf(result.getLong(2)));
          element.setAttribute("logical-server-id", String.valueOf(result.getLong(3)));
          root.appendChild(element);
        }
        // The result set is closed only on the normal path, while the statement is always closed
        // in the finally block.
        result.close();
      }
      finally
      {
        statement.close();
      }
    }

    // Runs once after all environments, so every pool appears at most once no matching how many
    // aliases use it. Each name does a linear scan of all pools, and break stops at the first pool
    // whose name matches. A name with no matching pool writes nothing.
    for (String poolName : poolExportSet)
    {
      for (PoolConfiguration pool : pools)
      {
        if (pool.getName().equals(poolName))
        {
          LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating document element for pool " + poolName);
          Element element = document.createElement("ccs-pool-configuration");
          element.setAttribute("pool-id", String.valueOf(pool.getID()));
          element.setAttribute("name", pool.getName());
          Element description = document.createElement("description");
          description.setTextContent(pool.getDescription());
          element.appendChild(description);
          element.setAttribute("file-name", pool.getFileName());
          element.setAttribute("url", pool.getUrl());
          element.setAttribute("user-id", pool.getUserId());
          // The handle is written as an attribute and is also the key the password is stored
          // under, so a reader of the manager data can find the password by that handle.
          String handle = pool.getPasswordHandle();
          element.setAttribute("password-handle", handle);
          PasswordManager pm = null;
          try
          {
            pm = PasswordManagerUtil.getTemporaryPasswordManager();
            // Unlike endpoints, there is no empty-password check here; the pool password is always
            // stored.
            pm.storePassword(handle, new WmSecureString(pool.getPassword()));
            Element data = document.createElement("passman-ds");
            data.setTextContent(new String(Base64.encodeBase64(PasswordManagerUtil.getPasswordManagerDS(pm))));

            element.appendChild(data);
            data = document.createElement("passman-mpw");
            data.setTextContent(new String(Base64.encodeBase64(PasswordManagerUtil.getPasswordManagerMPW(pm))));
            element.appendChild(data);
          }
          finally
          {
            PasswordManagerUtil.destroyPasswordManager(pm);
          }

          // These attributes are set after the passman children are appended; attribute order and
          // child order are independent in the DOM, so the output is unaffected.
          element.setAttribute("driver-class", pool.getDriverClass());
          element.setAttribute("min-connections", String.valueOf(pool.getMinConnections()));
          element.setAttribute("max-connections", String.valueOf(pool.getMaxConnections()));
          element.setAttribute("idle-seconds", String.valueOf(pool.getIdleSeconds()));
          element.setAttribute("create-attempts", String.valueOf(pool.getCreateAttempts()));
          element.setAttribute("max-cached-statements", String.valueOf(pool.getMaxCachedStatements()));
          element.setAttribute("ramp-up-milliseconds", String.valueOf(pool.getRampUpMilliseconds()));
          element.setAttribute("back-off-milliseconds", String.valueOf(pool.getBackOffMilliseconds()));
          root.appendChild(element);
          break;
        }
      }
    }

    //
    //  Use XML Transformer to render the document to a byte array.
    //
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty("indent", "yes");
    Source source = new DOMSource(document);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Result output = new StreamResult(bos);
    
    transformer.transform(source, output);

    return (bos.toByteArray());
  }

  /**
   * Stores every password entry of the configuration in one temporary manager under its own
   * handle, then appends a single passman-ds and passman-mpw pair to the element. A configuration
   * with no entries gets no children and no manager is created. Entries with the same handle go to
   * the same key of the one manager.
   */
  private static void storePasswords(Document document, Element element, Configuration configuration)
  {
    ConfigurationPassword[] configEntries = configuration.getConfigurationPasswords();
    if (configEntries.length > 0)
    {
      LoggingUtil.log(XMLExporter.class, Level.DEBUG, "creating temporary password manager instance for export");
      PasswordManager pm = null;
      try
      {
        pm = PasswordManagerUtil.getTemporaryPasswordManager();
        for (ConfigurationPassword configEntry : configEntries)
        {
          WmSecureString secure = new WmSecureString(configEntry.getPassword());
          pm.storePassword(configEntry.getHandle(), secure);
        }
        Element data = document.createElement("passman-ds");
        // The store is read only after every entry has been added, so it holds all of the
        // configuration's passwords.
        String encoded = new String(Base64.encodeBase64(PasswordManagerUtil.getPasswordManagerDS(pm)));
        data.setTextContent(encoded);
        element.appendChild(data);
  
        data = document.createElement("passman-mpw");
        encoded = new String(Base64.encodeBase64(PasswordManagerUtil.getPasswordManagerMPW(pm)));
        data.setTextContent(encoded);
        element.appendChild(data);
      }
      finally
      {
        // Runs even if storing or encoding fails, so the temporary manager does not outlive this
        // call.
        PasswordManagerUtil.destroyPasswordManager(pm);
      }
    }
  }

  /**
   * Reads the application version from a resource bundle on each call; serialize calls it once per
   * export.
   */
  private static String getApplicationVersion()
  {
    ResourceBundle appVersionBundle = ResourceBundle.getBundle("com.talrero.ccs.engine.appversion.appversion");
    return appVersionBundle.getString("application.version");
  }
}
