package com.talrero.ccs.engine.definition;

import com.talrero.ccs.common.definition.ConfigurationDefinition;
import com.talrero.ccs.common.definition.ConfigurationEditor;
import com.talrero.ccs.common.definition.ConfigurationFile;
import com.talrero.ccs.common.definition.ConfigurationReference;
import com.talrero.ccs.common.definition.ConfigurationValidation;
import com.talrero.ccs.common.definition.DatabaseComponent;
import com.talrero.ccs.common.definition.DefinitionRequirement;
import com.talrero.ccs.common.definition.EndpointCredentials;
import com.talrero.ccs.common.definition.EndpointDefinition;
import com.talrero.ccs.common.definition.EndpointReference;
import com.talrero.ccs.common.definition.LogicalServerDefinition;
import com.talrero.ccs.common.definition.LogicalServerReference;
import com.talrero.ccs.common.definition.RepositoryDefinition;
import com.talrero.ccs.common.definition.RepositoryReference;
import com.talrero.ccs.common.definition.TemplateDefinition;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The DefinitionStore reads definition files and caches the resulting
 * definitions. The set of definition files processed is taken from the given
 * source directory.
 */
public class DefinitionStore {

  private static ResourceBundle resource =
      ResourceBundle.getBundle("com.talrero.ccs.engine.definition.DefinitionManagerResources");

  static final String JAXP_SCHEMA_LANGUAGE =
      "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  private static final String DEFINITION_REQUIREMENT = "requires";
  private static final String CONFIGURATION_DEFINITION = "configuration-definition";
  private static final String CONFIGURATION_EDITOR = "configuration-editor";
  private static final String CONFIGURATION_FILE = "configuration-file";
  private static final String CONFIGURATION_VALIDATION = "configuration-validation";
  private static final String ENDPOINT_DEFINITION = "endpoint-definition";
  private static final String ENDPOINT_REFERENCE = "endpoint-reference";
  private static final String ENDPOINT_CREDENTIALS = "credentials";
  private static final String LOGICAL_SERVER_DEFINITION = "logical-server-definition";
  private static final String TEMPLATE_DEFINITION = "template-definition";
  private static final String CONFIGURATION_REFERENCE = "configuration";
  private static final String LOGICAL_SERVER_REFERENCE = "logical-server";
  private static final String REPOSITORY_DEFINITION = "repository-definition";
  private static final String REPOSITORY_REFERENCE = "repository";
  private static final String DATABASE_COMPONENT = "database-component";

  private static DefinitionStore instance;

  private String basedir;

  private Map<String, Class<?>> classes;
  private Map<String, List<Object>> lists;

  /**
   * Private constructor. A DefinitionStore object cannot be created directly.
   * Instead the instance method is used to obtain a shared instance of the
   * class.
   *
   * @param basedir
   *          the source directory from which definition files are to be
   *          processed
   */
  private DefinitionStore(String basedir) {
    this.basedir = basedir;

    // Maps each element name to the class built for it. A new definition element needs an entry
    // here, and if it is top-level, a list as well.
    classes = Collections.synchronizedMap(new HashMap<String, Class<?>>());
    classes.put(DEFINITION_REQUIREMENT, DefinitionRequirement.class);
    classes.put(CONFIGURATION_DEFINITION, ConfigurationDefinition.class);
    classes.put(CONFIGURATION_REFERENCE, ConfigurationReference.class);
    classes.put(CONFIGURATION_EDITOR, ConfigurationEditor.class);
    classes.put(CONFIGURATION_FILE, ConfigurationFile.class);
    classes.put(CONFIGURATION_VALIDATION, ConfigurationValidation.class);
    classes.put(ENDPOINT_DEFINITION, EndpointDefinition.class);
    classes.put(ENDPOINT_REFERENCE, EndpointReference.class);
    classes.put(ENDPOINT_CREDENTIALS, EndpointCredentials.class);
    classes.put(LOGICAL_SERVER_DEFINITION, LogicalServerDefinition.class);
    classes.put(LOGICAL_SERVER_REFERENCE, LogicalServerReference.class);
    classes.put(TEMPLATE_DEFINITION, TemplateDefinition.class);
    classes.put(REPOSITORY_DEFINITION, RepositoryDefinition.class);
    classes.put(REPOSITORY_REFERENCE, RepositoryReference.class);
    classes.put(DATABASE_COMPONENT, DatabaseComponent.class);

    // Holds the parsed top-level definitions, keyed by root element name. These lists are never
    // replaced, and after initialization they are only read.
    lists = new HashMap<String, List<Object>>();
    lists.put(CONFIGURATION_DEFINITION, new ArrayList<Object>());
    lists.put(LOGICAL_SERVER_DEFINITION, new ArrayList<Object>());
    lists.put(TEMPLATE_DEFINITION, new ArrayList<Object>());
    lists.put(REPOSITORY_DEFINITION, new ArrayList<Object>());
  }

  /**
   * Returns an instance of the DefinitionStore class. The source directory
   * specifies where the DefinitionStore is to search for definition files to
   * process. If the DefinitionStore instance has already been created the
   * source directory is ignored.
   *
   * @param basedir
   *          the source directory
   *
   * @return a DefinitionStore instance
   */
  synchronized public static DefinitionStore instance(String basedir) {
    // The DefinitionStore class employs the singleton pattern, meaning that a
    // single instance of the DefinitionStore class is shared among all users.
    // The instance method will create the single instance if it does not
    // already exist (i.e. we are the first to use it) or simply return it if it
    // does exist (i.e. someone has used it before).

    if (DefinitionStore.instance != null) {
      return DefinitionStore.instance;
    }

    // The store is fully initialized before it is published in the static field. Because the
    // method is synchronized, concurrent first callers cannot build two stores. The basedir passed
    // by later callers is ignored.
    DefinitionStore instance = new DefinitionStore(basedir);
    // Initialization loads every file once; nothing reloads later, so files added afterwards are
    // not seen until the process restarts.
    instance.initialize();
    DefinitionStore.instance = instance;
    return instance;
  }

  /**
   * Initializes a DefinitionStore instance. Initialization includes finding the
   * files in the source directory and its subdirectories, parsing each of the
   * definition files with schema validation, and converting each document into
   * a definition object.
   */
  private void initialize() {
    try {
      // Create and configure a factory for XML parsers.

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setValidating(true);
      // Validate against the XML Schema named by each document rather than a DTD. This requires
      // the namespace awareness set just above.
      dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);

      // Create an XML parser and associate a resolver and a handler with it.

      DocumentBuilder parser = dbf.newDocumentBuilder();
      parser.setEntityResolver(new Resolver());
      parser.setErrorHandler(new Handler());

      // Scan the base directory looking for XML files that will be used to
      // build various definition objects. If we run into additional
      // directories, process them as well.

      LoggingUtil.log(this.getClass(), Level.DEBUG, "processing definition files");
      File file = new File(basedir);
      // listFiles returns null when basedir is missing or not a directory; the loop guard then
      // leaves the store empty rather than failing.
      File[] filelist = file.listFiles();

      // Files in basedir and in every subdirectory are all treated as definition files, whatever
      // their extension.
      for (int i = 0; ((filelist != null) && (i < filelist.length)); i++) {
        if (filelist[i].isDirectory()) {
          LoggingUtil.log(this.getClass(), Level.DEBUG, "processing definition directory " + filelist[i]);
          loadDirectory(filelist[i], parser);
          continue;
        }

        // Each file is isolated: any parse or conversion failure is logged with the file name and
        // message, and the remaining files are still processed.
        try (FileInputStream stream = new FileInputStream(filelist[i])) {
          // The current entry is a file. Create a Java object to represent it.
          LoggingUtil.log(this.getClass(), Level.DEBUG, "processing definition file " + filelist[i]);
          InputSource source = new InputSource(stream);
          Document document = parser.parse(source);
          Element element = document.getDocumentElement();
          Object reference = unmarshal(element);
          // Only the four top-level definition kinds have lists. A file whose root is any other
          // mapped element, such as endpoint-definition, is still parsed and converted, but the
          // null list throws here, so the file is logged as failed and dropped.
          List<Object> list = lists.get(element.getNodeName());
          list.add(reference);
        } catch (Exception e) {
          String format = resource.getString("DEFINITION-E0002");
          String message = MessageFormat.format(format, new Object[] { filelist[i], e.getMessage() });
          LoggingUtil.log(this.getClass(), Level.ERROR, message);
        }
      }
    } catch (Exception e) {
      String message = resource.getString("DEFINITION-E0001");
      throw new RuntimeExceptionAdapter(new DefinitionStoreException(message, e));
    }
  }

  /**
   * Utility method that recurses through the directory structure and builds a
   * collection of objects that represent the contents of the directory.
   *
   * @param directory
   *          the directory to be processed
   * @param parser
   *          the XML parser to use to load XML files
   * @throws Exception
   *           if any problems encountered
   */
  private void loadDirectory(File directory, DocumentBuilder parser) throws Exception {
    File[] filelist = directory.listFiles();

    // This repeats the per-entry handling of initialize so nested directories follow the same
    // rules; a change to one loop should be mirrored in the other.
    for (int i = 0; ((filelist != null) && (i < filelist.length)); i++) {
      if (filelist[i].isDirectory()) {
        LoggingUtil.log(this.getClass(), Level.DEBUG, "processing definition directory " + filelist[i]);
        loadDirectory(filelist[i], parser);
        continue;
      }

      try (FileInputStream stream = new FileInputStream(filelist[i])) {
        LoggingUtil.log(this.getClass(), Level.DEBUG, "processing definition file " + filelist[i]);
        InputSource source = new InputSource(stream);
        Document document = parser.parse(source);
        Element element = document.getDocumentElement();
        Object reference = unmarshal(element);
        List<Object> list = lists.get(element.getNodeName());
        list.add(reference);
      } catch (Exception e) {
        String format = resource.getString("DEFINITION-E0002");
        String message = MessageFormat.format(format, new Object[] { filelist[i], e.getMessage() });
        LoggingUtil.log(this.getClass(), Level.ERROR, message);
      }
    }
  }

  /**
   * Utility method that converts a definition represented in an XML document
   * into a Java object.
   *
   * @param current
   *          the element to convert
   *
   * @return the Java object representing the definition
   *
   * @throws Exception
   *           if any problems encountered
   */
  private Object unmarshal(Element current) throws Exception {
    // We are given an element of an XML tree representing a definition, say an
    // endpoint definition. The element is converted to the appropriate Java
    // object, and each child element is converted recursively and assigned to
    // the object through its setter.

    // XML elements have attributes and children. Our model objects have
    // properties. We will convert attributes into properties and child elements
    // into additional properties. We use the element name to determine the
    // object (model) class associated with the element.

    // We know the element name. We find the class we need to instantiate, and
    // do so.

    String name = current.getNodeName();
    Class<?> clazz = classes.get(name);
    // Every element name reaching here must be a key in classes; an unmapped name yields a null
    // class and a NullPointerException, which makes the whole file be logged as failed. Each
    // mapped class needs a public no-argument constructor.
    Object instance = clazz.newInstance();

    // XML elements will typically have one or more attributes that correspond
    // to properties of the object represented by the element. We must find
    // these attributes and bind them to values in the object. We do this by
    // constructing the name of a setter method and invoking it using reflection
    // and passing it the value.

    NamedNodeMap attributes = current.getAttributes();

    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attr = (Attr) attributes.item(i);
      String attrName = attr.getNodeName();

      // Schema reference attributes are skipped.

      if ((attrName.startsWith("xsi:")) || (attrName.startsWith("xmlns:xsi"))) {
        continue;
      }

      // We construct the name of a setter for the object property that
      // corresponds to the attribute.

      String value = attr.getNodeValue();
      Class<?>[] parameters = { String.class };
      String methodName = toMethodName(attrName);
      // Attribute setters must take exactly one String parameter. A missing setter throws
      // NoSuchMethodException, so an attribute without a matching property fails the whole file,
      // not just that attribute.
      Method method = clazz.getMethod(methodName, parameters);

      Object[] arguments = { value };
      method.invoke(instance, arguments);
    }

    // Now recurse through each of the child elements. Each child element is
    // converted into an object, the name of the setter to hook up the object is
    // constructed from the element name, and the setter is invoked, passing in
    // the child object.

    NodeList children = current.getChildNodes();

    // Non-element children such as text and comments are skipped. Every child element, in document
    // order, is converted and passed to the setter named after it.
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);

      if (child instanceof Element) {
        Element element = (Element) child;
        Object reference = unmarshal(element);

        // The lookup uses the child's exact runtime class, so the parent's setter must declare
        // that class, not a supertype or interface; getMethod does not match wider parameter
        // types.
        Class<?>[] parameters = { reference.getClass() };
        String methodName = toMethodName(element.getNodeName());
        Method method = clazz.getMethod(methodName, parameters);

        Object[] arguments = { reference };
        method.invoke(instance, arguments);
      }
    }

    return instance;
  }

  /**
   * Utility method that constructs a setter method name based on an element or
   * attribute name.
   *
   * @param elementName
   *          the element or attribute name
   *
   * @return the setter name
   */
  private String toMethodName(String elementName) {
    String name = "set";

    // Hyphenated names become camel case: "logical-server-definition" gives
    // "setLogicalServerDefinition", and "credentials" gives "setCredentials". An empty token, from
    // a leading, trailing or doubled hyphen, throws StringIndexOutOfBoundsException at charAt(0).
    String[] tokens = elementName.split("\\-");

    for (int i = 0; i < tokens.length; i++) {
      name = name + Character.toUpperCase(tokens[i].charAt(0)) + tokens[i].substring(1);
    }

    return name;
  }

  /**
   * Returns all the template definitions currently registered in the store.
   *
   * @return a list of definitions
   */
  protected List<TemplateDefinition> getTemplateDefinitions() {
    // Each getter returns a new list, so callers can change it without affecting the store; the
    // definition objects themselves are shared.
    ArrayList<TemplateDefinition> list = new ArrayList<TemplateDefinition>();

    Iterator<?> i = lists.get(TEMPLATE_DEFINITION).iterator();

    while (i.hasNext()) {
      list.add((TemplateDefinition) i.next());
    }

    return list;
  }

  /**
   * Returns all the template definitions of a given type currently registered
   * in the store.
   *
   * @param type
   *          the template type
   *
   * @return a list of definitions of the given type
   */
  protected List<TemplateDefinition> getTemplateDefinitions(String type) {
    ArrayList<TemplateDefinition> list = new ArrayList<TemplateDefinition>();

    Iterator<Object> i = lists.get(TEMPLATE_DEFINITION).iterator();

    while (i.hasNext()) {
      TemplateDefinition definition = (TemplateDefinition) i.next();

      // A definition whose type is null throws a NullPointerException here.
      if (definition.getType().equals(type)) {
        list.add(definition);
      }
    }

    return list;
  }

  /**
   * Returns all the logical server definitions currently registered in the
   * store.
   *
   * @return a list of logical server definitions
   */
  protected List<LogicalServerDefinition> getLogicalServerDefinitions() {
    ArrayList<LogicalServerDefinition> list = new ArrayList<LogicalServerDefinition>();

    Iterator<?> i = lists.get(LOGICAL_SERVER_DEFINITION).iterator();

    while (i.hasNext()) {
      list.add((LogicalServerDefinition) i.next());
    }

    return list;
  }

  /**
   * Returns all the configuration definitions currently registered in the store.
   *
   * @return a list of configuration definitions
   */
  protected List<ConfigurationDefinition> getConfigurationDefinitions() {
    ArrayList<ConfigurationDefinition> list = new ArrayList<ConfigurationDefinition>();

    Iterator<?> i = lists.get(CONFIGURATION_DEFINITION).iterator();

    while (i.hasNext()) {
      list.add((ConfigurationDefinition) i.next());
    }

    return list;
  }

  /**
   * Returns all the repository definitions currently registered in the store.
   *
   * @return a list of repository definitions
   */
  protected List<RepositoryDefinition> getRepositoryDefinitions() {
    ArrayList<RepositoryDefinition> list = new ArrayList<RepositoryDefinition>();

    Iterator<?> i = lists.get(REPOSITORY_DEFINITION).iterator();

    while (i.hasNext()) {
      list.add((RepositoryDefinition) i.next());
    }

    return list;
  }

  /**
   * A class that handles entity resolution.
   */
  public class Resolver implements EntityResolver {

    /**
     * Resolves entities to streams. The system id is first tried as a file
     * path; otherwise its file name is looked up as a schema resource on the
     * class path.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
      InputSource source = null;

      File file = new File(systemId);

      if (file.exists()) {
        try {
          source = new InputSource(new FileInputStream(systemId));
          return source;
        } catch (Exception e) {
          return null;
        }
      }

      int index = systemId.lastIndexOf('/');

      String resource = "com/talrero/ccs/engine/definition/schema/";
      resource = resource + ((index < 0) ? systemId : systemId.substring(index + 1));

      ClassLoader loader = this.getClass().getClassLoader();

      try {
        // When the resource is absent the stream is null, and null is returned so that the
        // parser resolves the system id itself.
        InputStream stream = loader.getResourceAsStream(resource);
        source = stream == null ? null : new InputSource(stream);
        return source;
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * A class that handles errors.
   */
  public class Handler implements ErrorHandler {

    public void warning(SAXParseException e) throws SAXException {
    }

    public void error(SAXParseException e) throws SAXException {
      // Validation errors are rethrown so that parse fails and the file is skipped with an error
      // log entry; warnings are ignored.
      throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
      // Fatal errors are only printed here; the parser still stops on a fatal error, so that file
      // is likewise logged as failed.
      e.printStackTrace();
    }
  }
}
