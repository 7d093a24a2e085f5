package com.talrero.ccs.engine.ws;

import com.talrero.ccs.engine.conf.RemoteAgentFactoryProperties;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Loads the remote agent implementation classes.
 *
 */
public class RemoteAgentFactory {

  /**
   * Loaded once per class; the "forceNoOp" flag and the ms to class mappings are read from it on
   * every getAgent call.
   */
  private static RemoteAgentFactoryProperties properties = RemoteAgentFactoryProperties.instance();
  private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.ws.RemoteAgentResources");
  private static RemoteAgentFactory instance;

  /**
   * Disable the default constructor.
   */
  private RemoteAgentFactory() {
    
  }
  
  /**
   * Returns an instance of this class.
   * @return
   */
  public static synchronized RemoteAgentFactory instance() {
    
    // Lazy singleton; the synchronized method makes the null check and the assignment atomic
    // across threads.
    if (instance != null) {
      return instance;
    }
    
    instance = new RemoteAgentFactory();
    return instance;
  }
  
  /**
   * Returns an instance of a remote agent implementation class. The ms defines
   * a property in the remoteAgentFactory that maps the ms name to the class
   * that implements the agent for that ms. If the forceNoOp property is set,
   * the method by-passes that mapping and loads the no-op implementation class.
   * 
   * @param ms
   * @return
   */
  public synchronized RemoteAgent getAgent(String ms) {
    
    // determine whether the no-op implementation is forced
    boolean forceNoOp = properties.booleanValue("forceNoOp", false);
    
    // determine which implementation class to load
    String clazz = forceNoOp ? //
      properties.getProperty("noOp"):properties.getProperty(ms);
      
    // Logs the class name before loading, so a null name from an unmapped ms also appears in the
    // log.
    LoggingUtil.log(getClass(), Level.DEBUG, "factory is loading implementation class: " + clazz);
    
    // attempt to instantiate the class
    try {
      // A new agent is created on every call and nothing is cached. An unmapped ms gives a null
      // name, which also ends up in the catch below.
      return (RemoteAgent)Class.forName(clazz).newInstance();
    } catch(Exception e) {
      // Any failure, from a missing class to a cast error, is reported with the class name
      // substituted for {0} in the bundle message.
      String format = resource.getString("AGENT-E0001");
      String message = MessageFormat.format(format, clazz);
      throw new RuntimeExceptionAdapter(new RemoteAgentException(message, e));
    }
    
  }
  
}
