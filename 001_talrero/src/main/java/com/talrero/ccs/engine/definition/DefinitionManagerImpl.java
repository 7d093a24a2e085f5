/*
 * Serves four kinds of definitions (templates, logical servers, configurations and repositories)
 * from a DefinitionStore that the constructor opens once. The store's directory comes from the
 * server.home system property joined to the definition.directory setting. Each kind gets the same
 * four lookups: the whole list as an array, one entry matched on exact type and version, every
 * type/version pair, and the newest version of each type. The newest-version lookups sort a copy
 * with the inner DefinitionComparator and keep the last entry of each run of one type. If the
 * store could not be opened, the field stays null, and every public method then logs and throws
 * DefinitionManagerException with the E0003 message, so construction itself does not fail.
 */
package com.talrero.ccs.engine.definition;

import com.talrero.ccs.common.definition.ConfigurationDefinition;
import com.talrero.ccs.common.definition.DefinitionManagerException;
import com.talrero.ccs.common.definition.DefinitionType;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.common.definition.IDefinitionType;
import com.talrero.ccs.common.definition.LogicalServerDefinition;
import com.talrero.ccs.common.definition.RepositoryDefinition;
import com.talrero.ccs.common.definition.TemplateDefinition;
import com.talrero.ccs.engine.conf.DefinitionManagerProperties;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class DefinitionManagerImpl implements IDefinitionManager
{
  /**
   * Shared settings singleton; only definition.directory is read from it, and only in the
   * constructor.
   */
  private static DefinitionManagerProperties properties = 
                                      DefinitionManagerProperties.instance();
  /**
   * Loaded once when the class initialises, for the default locale; under an English locale
   * ResourceBundle picks the _en subclass, which carries the same messages.
   */
  private static ResourceBundle resource = 
                   ResourceBundle.getBundle("com.talrero.ccs.engine.definition.DefinitionManagerResources");
  
  /**
   * Null when DefinitionStore.instance threw during construction; it is assigned only in the
   * constructor, so a failed instance stays unusable and a new DefinitionManagerImpl must be built
   * to try again.
   */
  private DefinitionStore store;


  /**
   * Copies the store's current template list into a new array of exactly its size; an empty store
   * gives an empty array, not null.
   */
  public TemplateDefinition[] getTemplateDefinitions()
    throws DefinitionManagerException
  {
    // The same guard opens every public method: a store that failed to open surfaces here as a
    // checked DefinitionManagerException carrying the E0003 text, logged at ERROR before it is
    // thrown.
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all template definitions");
    List<TemplateDefinition> list = store.getTemplateDefinitions();
    return list.toArray(new TemplateDefinition[list.size()]);
  }

  
  /**
   * Linear scan in store order; type and version must both match with String.equals, so "1.0" does
   * not match "1.00", and if the store holds duplicates the first one wins.
   */
  public TemplateDefinition getTemplateDefinition(DefinitionType type) 
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    // The type argument must not be null, because its getters are read for this log message before
    // any search starts.
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG, 
                    "retrieving template definition for " + type.getType() + " " + type.getVersion());
    List<TemplateDefinition> list = store.getTemplateDefinitions();
    for (Iterator<TemplateDefinition> i = list.iterator(); i.hasNext(); )
    {
      TemplateDefinition definition = i.next();
      if (definition.getType().equals(type.getType()) && 
          definition.getVersion().equals(type.getVersion()))
      {
        return definition;
      }
    }
    
    // A missing definition is reported by null rather than by an exception, so callers must check
    // the result.
    return null;
  }

  
  /**
   * Builds one new DefinitionType per stored template, in store order, with duplicates kept.
   */
  public DefinitionType[] getTemplateDefinitionTypes() 
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all template definition types");
    List<TemplateDefinition> list = store.getTemplateDefinitions();
    ArrayList<DefinitionType> types = new ArrayList<DefinitionType>();
    for (Iterator<TemplateDefinition> i = list.iterator(); i.hasNext(); )
    {
      TemplateDefinition definition = i.next();
      DefinitionType type = new DefinitionType(definition.getType(), definition.getVersion());
      types.add(type);
    }
    return types.toArray(new DefinitionType[types.size()]);
  }

  
  /**
   * Returns one entry per distinct template type, holding its highest version under
   * DefinitionComparator ordering.
   */
  public DefinitionType[] getLatestTemplateDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG, 
                    "retrieving the lastest versions of all template definitions");
    List<TemplateDefinition> list = store.getTemplateDefinitions();
    ArrayList<DefinitionType> latest = new ArrayList<DefinitionType>();
    // Sorting the new array leaves the store's list in its own order for the other lookups.
    TemplateDefinition[] definitions = list.toArray(new TemplateDefinition[list.size()]);
    Arrays.sort(definitions, new DefinitionComparator());
    // After sorting, all entries of one type are adjacent and rise by version, so an entry whose
    // successor has another type is its type's newest. Example: A 1.2, A 1.10, B 2 gives a type
    // change at i = 1, so A 1.10 is kept, and B 2 is added below. With zero or one element the
    // body never runs, since length - 1 is at most 0.
    for (int i = 0; i < definitions.length - 1; i++) 
    {
      // If two entries share both type and version, the stable object sort keeps their store
      // order, and the later one is the one reported.
      if (!definitions[i].getType().equals(definitions[i + 1].getType()))
      {
        DefinitionType type = new DefinitionType();
        type.setType(definitions[i].getType());
        type.setVersion(definitions[i].getVersion());
        latest.add(type); 
      }
    }
    // The last element has no successor to differ from, yet it is always the newest of the final
    // type, so it is added here; the length check keeps an empty store from indexing -1.
    if (definitions.length > 0)
    {
      DefinitionType type = new DefinitionType();
      type.setType(definitions[definitions.length - 1].getType());
      type.setVersion(definitions[definitions.length - 1].getVersion());
      latest.add(type); 
    }
    return latest.toArray(new DefinitionType[latest.size()]);
  }

  
  /**
   * Same as the template list, over the store's logical server definitions.
   */
  public LogicalServerDefinition[] getLogicalServerDefinitions()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all logical server definitions");
    List<LogicalServerDefinition> list = store.getLogicalServerDefinitions();
    return list.toArray(new LogicalServerDefinition[list.size()]);
  }

  
  /**
   * Exact type-and-version scan over logical servers, first match in store order; null when
   * nothing matches.
   */
  public LogicalServerDefinition getLogicalServerDefinition(DefinitionType type)
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                Level.DEBUG, 
                "retrieving logical server definition for " + type.getType() + " " + type.getVersion());
    List<LogicalServerDefinition> list = store.getLogicalServerDefinitions();
    for (Iterator<LogicalServerDefinition> i = list.iterator(); i.hasNext(); )
    {
      LogicalServerDefinition definition = i.next();
      if (definition.getType().equals(type.getType()) && 
          definition.getVersion().equals(type.getVersion()))
      {
        return definition;
      }
    }

    return null;
  }

  
  /**
   * Type/version pairs of every logical server definition, in store order, duplicates included.
   */
  public DefinitionType[] getLogicalServerDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all logical server types");
    List<LogicalServerDefinition> list = store.getLogicalServerDefinitions();
    ArrayList<DefinitionType> types = new ArrayList<DefinitionType>();
    for (Iterator<LogicalServerDefinition> i = list.iterator(); i.hasNext(); )
    {
      LogicalServerDefinition definition = i.next();
      DefinitionType type = new DefinitionType(definition.getType(), definition.getVersion());
      types.add(type);
    }
    return types.toArray(new DefinitionType[types.size()]);
  }

  
  /**
   * Newest version per logical server type, chosen by the same sort-and-boundary pass as the
   * template variant.
   */
  public DefinitionType[] getLatestLogicalServerDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG, 
                    "retrieving the lastest versions of all logical server definitions");
    List<LogicalServerDefinition> list = store.getLogicalServerDefinitions();
    ArrayList<DefinitionType> latest = new ArrayList<DefinitionType>();
    LogicalServerDefinition[] definitions = list.toArray(new LogicalServerDefinition[list.size()]);
    Arrays.sort(definitions, new DefinitionComparator());
    // A pair is emitted only where the type changes between neighbours; the final element is
    // handled after the loop.
    for (int i = 0; i < definitions.length - 1; i++) 
    {
      if (!definitions[i].getType().equals(definitions[i + 1].getType()))
      {
        DefinitionType type = new DefinitionType();
        type.setType(definitions[i].getType());
        type.setVersion(definitions[i].getVersion());
        latest.add(type); 
      }
    }
    if (definitions.length > 0)
    {
      DefinitionType type = new DefinitionType();
      type.setType(definitions[definitions.length - 1].getType());
      type.setVersion(definitions[definitions.length - 1].getVersion());
      latest.add(type); 
    }
    return latest.toArray(new DefinitionType[latest.size()]);
  }


  /**
   * Same as the template list, over the store's configuration definitions.
   */
  public ConfigurationDefinition[] getConfigurationDefinitions()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all configuration definitions");
    List<ConfigurationDefinition> list = store.getConfigurationDefinitions();
    return list.toArray(new ConfigurationDefinition[list.size()]);
  }

  
  /**
   * Exact type-and-version scan over configurations; null when none matches.
   */
  public ConfigurationDefinition getConfigurationDefinition(DefinitionType type)
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG,
                    "retrieving configuration definition for " + type.getType() + " " + type.getVersion());
    List<ConfigurationDefinition> list = store.getConfigurationDefinitions();
    for (Iterator<ConfigurationDefinition> i = list.iterator(); i.hasNext(); )
    {
      ConfigurationDefinition definition = i.next();
      if (definition.getType().equals(type.getType()) && 
          definition.getVersion().equals(type.getVersion()))
      {
        return definition;
      }
    }

    return null;
  }

  
  /**
   * Type/version pairs of every configuration definition, in store order.
   */
  public DefinitionType[] getConfigurationDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all configuration definition types");
    List<ConfigurationDefinition> list = store.getConfigurationDefinitions();
    ArrayList<DefinitionType> types = new ArrayList<DefinitionType>();
    for (Iterator<ConfigurationDefinition> i = list.iterator(); i.hasNext(); )
    {
      ConfigurationDefinition definition = i.next();
      DefinitionType type = new DefinitionType(definition.getType(), definition.getVersion());
      types.add(type);
    }
    return types.toArray(new DefinitionType[types.size()]);
  }


  /**
   * Newest version per configuration type, using the same sorted boundary detection as the other
   * latest lookups.
   */
  public DefinitionType[] getLatestConfigurationDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG, 
                    "retrieving the lastest versions of all configuration definitions");
    List<ConfigurationDefinition> list = store.getConfigurationDefinitions();
    ArrayList<DefinitionType> latest = new ArrayList<DefinitionType>();
    ConfigurationDefinition[] definitions = list.toArray(new ConfigurationDefinition[list.size()]);
    Arrays.sort(definitions, new DefinitionComparator());
    for (int i = 0; i < definitions.length - 1; i++) 
    {
      if (!definitions[i].getType().equals(definitions[i + 1].getType()))
      {
        DefinitionType type = new DefinitionType();
        type.setType(definitions[i].getType());
        type.setVersion(definitions[i].getVersion());
        latest.add(type); 
      }
    }
    if (definitions.length > 0)
    {
      DefinitionType type = new DefinitionType();
      type.setType(definitions[definitions.length - 1].getType());
      type.setVersion(definitions[definitions.length - 1].getVersion());
      latest.add(type); 
    }
    return latest.toArray(new DefinitionType[latest.size()]);
  }


  /**
   * Same as the template list, over the store's repository definitions.
   */
  public RepositoryDefinition[] getRepositoryDefinitions()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all repository definitions");
    List<RepositoryDefinition> list = store.getRepositoryDefinitions();
    return list.toArray(new RepositoryDefinition[list.size()]);
  }

  
  /**
   * Exact type-and-version scan over repositories; the first match wins, and null means none was
   * found.
   */
  public RepositoryDefinition getRepositoryDefinition(DefinitionType type)
    throws DefinitionManagerException
  {
    if (store == null)
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG, 
                    "retrieving repository definition for " + type.getType() + " " + type.getVersion());
    List<RepositoryDefinition> list = store.getRepositoryDefinitions();
    for (Iterator<RepositoryDefinition> i = list.iterator(); i.hasNext(); )
    {
      RepositoryDefinition definition = i.next();
      if (definition.getType().equals(type.getType()) && 
          definition.getVersion().equals(type.getVersion()))
      {
        return definition;
      }
    }

    return null;
  }

  
  /**
   * Type/version pairs of every repository definition, in store order.
   */
  public DefinitionType[] getRepositoryDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), Level.DEBUG, "retrieving all repository definition types");
    List<RepositoryDefinition> list = store.getRepositoryDefinitions();
    ArrayList<DefinitionType> types = new ArrayList<DefinitionType>();
    for (Iterator<RepositoryDefinition> i = list.iterator(); i.hasNext(); )
    {
      RepositoryDefinition definition = i.next();
      DefinitionType type = new DefinitionType(definition.getType(), definition.getVersion());
      types.add(type);
    }
    return types.toArray(new DefinitionType[types.size()]);
  }


  /**
   * Newest version per repository type, using the same sorted boundary detection.
   */
  public DefinitionType[] getLatestRepositoryDefinitionTypes()
    throws DefinitionManagerException
  {
    if (store == null) 
    {
      String message = resource.getString("DEFINITION-E0003");
      LoggingUtil.log(this.getClass(), Level.ERROR, message);
      throw new DefinitionManagerException(message);
    }
    LoggingUtil.log(this.getClass(), 
                    Level.DEBUG, 
                    "retrieving the lastest versions of all repository definitions");
    List<RepositoryDefinition> list = store.getRepositoryDefinitions();
    ArrayList<DefinitionType> latest = new ArrayList<DefinitionType>();
    RepositoryDefinition[] definitions = list.toArray(new RepositoryDefinition[list.size()]);
    Arrays.sort(definitions, new DefinitionComparator());
    for (int i = 0; i < definitions.length - 1; i++) 
    {
      if (!definitions[i].getType().equals(definitions[i + 1].getType()))
      {
        DefinitionType type = new DefinitionType();
        type.setType(definitions[i].getType());
        type.setVersion(definitions[i].getVersion());
        latest.add(type); 
      }
    }
    if (definitions.length > 0)
    {
      DefinitionType type = new DefinitionType();
      type.setType(definitions[definitions.length - 1].getType());
      type.setVersion(definitions[definitions.length - 1].getVersion());
      latest.add(type); 
    }
    return latest.toArray(new DefinitionType[latest.size()]);
  }


  /**
   * Orders definitions by type, then by numeric dotted version.
   */
  private class DefinitionComparator implements Comparator<Object>
  {
    /**
     * Both arguments are cast to IDefinitionType, so any element that does not implement it raises
     * ClassCastException during the sort.
     */
    public int compare(Object object1, Object object2)
    {
      String type1 = ((IDefinitionType)object1).getType();
      String type2 = ((IDefinitionType)object2).getType();
      // Types compare with plain String.compareTo, so the ordering is case-sensitive and goes by
      // character code.
      int comparision = type1.compareTo(type2);
      if (comparision != 0) 
      {
        return comparision;
      }
      
      // The dot is escaped because split takes a regular expression; every segment must parse as
      // an int, or Integer.parseInt throws NumberFormatException out of the sort.
      String[] varray1 = ((IDefinitionType)object1).getVersion().split("\\.");
      String[] varray2 = ((IDefinitionType)object2).getVersion().split("\\.");

      // Segments compare numerically, so 1.10 ranks above 1.9, unlike in a string comparison.
      for (int i = 0; i < varray1.length && i < varray2.length; i++) 
      {
        int iv1 = Integer.parseInt(varray1[i]);
        int iv2 = Integer.parseInt(varray2[i]);
        if (iv1 > iv2)
        {
          return 1;
        } else if (iv1 < iv2) 
        { 
          return -1; 
        }
      }
      
      // When the shared prefix is equal, the longer version ranks higher: 1.2 against 1.2.0 gives
      // 2 - 3 = -1.
      return varray1.length - varray2.length;
    }
  }


  /**
   * Constructs a new DefinitionManagerImpl object
   */
  public DefinitionManagerImpl() 
  {
    LoggingUtil.log(this.getClass(), Level.DEBUG, "initializing");

    // Falls back to the working directory when the server.home system property is absent.
    String base = System.getProperty("server.home");
    if (base == null) base = ".";

    String directory = properties.getProperty("definition.directory");

    // The two parts are joined without a separator, so the configured directory needs its own
    // leading one: a base of /srv/app and a directory of /defs give /srv/app/defs.
    String absolutePath = base + directory;
    
    try
    {
      File dir = new File(absolutePath);
      // If the combined path does not exist, the configured directory is used on its own, either
      // as an absolute path or relative to the working directory.
      if (!dir.exists()) 
      {
        absolutePath = directory;      
      }
    }
    catch (Exception e) 
    {
      // Any exception while checking the path, such as a SecurityException from exists, takes the
      // same fallback.
      absolutePath = directory;
    }
    
    try 
    {
      // The store is opened only here; every later call just reads from it.
      store = DefinitionStore.instance(absolutePath);
    }
    catch (RuntimeExceptionAdapter rea) 
    {
      // The failure is absorbed so that construction succeeds; each getter then reports E0003
      // instead.
      store = null;
    }
  }
}
