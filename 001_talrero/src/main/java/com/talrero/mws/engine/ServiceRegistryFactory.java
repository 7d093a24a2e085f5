package com.talrero.mws.engine;

import com.talrero.ccs.engine.conf.ServiceRegistryFactoryProperties;
import com.talrero.ccs.engine.ws.ServiceRegistryException;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Factory which gets ServiceRegistry implementations. 
 */
public class ServiceRegistryFactory {

  // the factory's properties
  private static ServiceRegistryFactoryProperties properties = ServiceRegistryFactoryProperties.instance();

  // the resource bundle
  private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.ws.ServiceRegistryResources");
  
  // factory instance object
  private static ServiceRegistryFactory instance;

  // the service registry
  private ServiceRegistry registry;

  /*
   * Hidden constructor to mediate construction by static creational method.
   */
  private ServiceRegistryFactory() {
  }

  /**
   * Gets the singleton object for this class.
   * @return
   *            the ServiceRegistryFactory singleton
   */
  public synchronized static ServiceRegistryFactory instance() { 
    if (instance != null) {
      return instance;
    }
    // The factory has no state beyond the cached registry, so one instance serves all callers.
    instance = new ServiceRegistryFactory();
    return instance;
  }
  
  /**
   * Gets the ServiceRegistry implementation.
   * @return
   *            the ServiceRegistry implementation
   */
  public synchronized ServiceRegistry getRegistry() {
    // The loaded implementation is cached; the property is read only until a load succeeds.
    if (registry != null) {
      return registry;
    }
    String impl = properties.getProperty("service.registry.impl");
    LoggingUtil.log(this.getClass(), Level.DEBUG, "factory is loading " + impl);
    try {
      // The implementation class needs a public no-argument constructor and must implement
      // ServiceRegistry.
      registry = (ServiceRegistry) Class.forName(impl).newInstance();
    } catch (Exception e) {
      String message = resource.getString("REGISTRY-E0001");
      // The class name fills placeholder {0} of the bundled message.
      message = MessageFormat.format(message, impl);
      // Load errors, including a missing property, are wrapped unchecked, and registry stays null.
      throw new RuntimeExceptionAdapter(new ServiceRegistryException(message, e));
    }
    return registry;
  }

}
