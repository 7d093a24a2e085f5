package com.talrero.ccs.engine.model;

import com.talrero.ccs.engine.conf.RepositoryFactoryProperties;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

/**
 * This class represents the model repository factory.
 * 
 */
public class ModelRepositoryFactory
{
  /**
   * The ModelRepositoryFactory singleton instance.
   */
  private static ModelRepositoryFactory instance;

  /**
   * The repository singleton.
   */
  private static IModelRepository repository;

  /**
   * Singleton instance of the properties object.
   */
  private static RepositoryFactoryProperties properties = RepositoryFactoryProperties.instance();
  
  private ModelRepositoryFactory()
  {    
    
  }
  
  /**
   * Retrieves the singleton instance of the model repository factory.
   *
   * @return The ready-to-use ModelRepositoryFactory singleton instance.
   */
  public static synchronized ModelRepositoryFactory instance()
  {
    // The method is synchronized, so concurrent first calls cannot create two factories.
    if (instance != null)
    {
      return instance;
    }
    instance = new ModelRepositoryFactory();
    return instance;
  }
  
  /**
   * Retrieves the repository object upon which we're going to perform
   * all of our operations against the repository.
   * 
   * @return A ready-to-use repository operations object.
   */
  public synchronized IModelRepository getRepository()
  {
    // The property is read on every call but only used on the first successful load; later changes
    // to it have no effect once a repository exists.
    String clazz = properties.getProperty("model.repository.impl");
    if (repository != null) 
    { 
      return repository;
    }
    LoggingUtil.log(getClass(), Level.DEBUG, "factory is loading "+clazz);
    try
    {
      // The implementation class needs a public no-argument constructor; a missing class, a failed
      // constructor or a failed cast leaves repository null, so the next call tries again.
      repository = (IModelRepository)Class.forName(clazz).newInstance();
    } 
    catch (Exception e) 
    {
      // Checked reflection errors are wrapped so callers need no throws clause.
      throw new RuntimeExceptionAdapter(e);
    }
    return repository;
  }
  
}
