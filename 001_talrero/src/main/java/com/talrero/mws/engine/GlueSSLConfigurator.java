package com.talrero.mws.engine;

import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Sets up the Glue SSL configuration file and, when enabled, the JSSE
 * key and trust store system properties.
 */
public class GlueSSLConfigurator {
  
  // resources for the factory
  private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.ccs.engine.ws.GlueServiceResources");

  /** Definition of the installation directory. */
  private static final String FS = File.separator;
  /**
   * Resolved once at class load. If server.home is unset, paths are relative to the working
   * directory.
   */
  private static final String BASE = System.getProperty("server.home", ".");
  /**
   * Example: with server.home=/opt/s this gives /opt/s/config/glue/ including the trailing
   * separator.
   */
  private static final String INSTALL_DIR = BASE + FS + "config" + FS + "glue" + FS;
  
  /** Definition of the file name. */
  private static final String FILE_NAME = "glueSSLConfiguration.xml";
  private static final String KEY_STORE_FILE_NAME = "glueKeyStore.jks";
  private static final String TRUST_STORE_FILE_NAME = "glueTrustStore.jks";
  private static final String PASSMAN_FILE_NAME = "glue";

  /** Definition of the properties keys. */
  private static final String PASSMAN_REPOSITORY = "passwordManagerRepository";
  private static final String USE_KEY_STORE = "useKeyStore";
  private static final String KEY_STORE = "keyStore";
  private static final String KEY_STORE_TYPE = "keyStoreType";
  private static final String KEY_STORE_HANDLE = "keyStorePasswordHandle";
  private static final String USE_TRUST_STORE = "useTrustStore";
  private static final String TRUST_STORE = "trustStore";
  private static final String TRUST_STORE_TYPE = "trustStoreType";
  private static final String TRUST_STORE_HANDLE = "trustStorePassmanHandle";
  
  /** Default properties file. */
  private static final String RESOURCES = "ccs/defaults/resource.properties";
  private static final String SSL_CONFIGURATIONS = "glue.ssl.configurations";

  /** Current version of the properties file. */
  private static final String CURRENT_VERSION = "8.2.0.0";

  /** Singleton instance. */
  private static GlueSSLConfigurator instance;
  
  /**
   * Singleton constructor.
   */  
  private GlueSSLConfigurator() {
   
  }
  
  /**
   * Returns a unique instance of this class.
   * @return
   */
  public static synchronized GlueSSLConfigurator instance() {
    
    // Lazy singleton; the synchronized method keeps the creation to a single instance.
    if (instance != null) {
      return instance;
    }
    
    instance = new GlueSSLConfigurator();
    return instance;
  }
  
  
  /**
   * Extracts the default configuration items to the installation
   * directory. If the configuration items exist and the version
   * of the configuration file is the same, no extraction happens.
   */
  public void configure() {
    
    InputStream is;
    
    /** Retrieves from the property file to get the configurations. */
    LoggingUtil.log(getClass(), Level.INFO, "checking Glue SSL configuration");
    // Defaults are read from the classpath. A missing resource gives a null stream, so load fails
    // and configure returns early.
    ClassLoader loader = getClass().getClassLoader();
    is = loader.getResourceAsStream(RESOURCES);
    Properties resources = new Properties();
    
    try {
      resources.load(is);
      is.close();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    
    /** Creates install directory if it doesn't exist and Glue SSL Configuration file... */
    File file = new File(INSTALL_DIR);
    if (!file.exists()) {
      // The result is ignored; a failure shows up later when the file is written.
      file.mkdirs();
    }

    file = new File(INSTALL_DIR + FILE_NAME);
    if (!file.exists()) {
      LoggingUtil.log(getClass(), Level.INFO, "creating Glue SSL configuration file");
      // Writes the current-version default, so the version check below passes on first run.
      createConfigurationFile(file);
    }
    
    /** Loads the Glue SSL configuration file and checks its version. */
    LoggingUtil.log(getClass(), Level.INFO, "loading Glue SSL configuration");
    boolean overwrite = false;
    Properties properties = loadConfiguration(file);
    String version = properties.getProperty("version", null);
    // A missing or different version causes a backup to .bak, a rewrite, and the forced
    // re-extraction of all default files.
    if (version == null || !version.equals(CURRENT_VERSION)) {
      // backup current version of the configuration
      try {
        backupFile(file);
        // overwrite the file
        createConfigurationFile(file);
        // reload the properties
        properties = loadConfiguration(file);
      } catch(Exception e) {
        e.printStackTrace();
      }
      // Set even if the backup or rewrite failed, so extracted files are still overwritten.
      overwrite = true;
    }
    
    /** Setup configurations. */
    byte[] buffer = new byte[2048];
    // The names are split on single whitespace characters. An empty property gives one empty
    // entry, which makes the target the directory itself.
    String[] configurations = resources.getProperty(SSL_CONFIGURATIONS, "").split("\\s");
    for(String configuration : configurations) {

      try {

        // determine if file exists
        File target = new File(INSTALL_DIR + configuration.substring(configuration.lastIndexOf('/') + 1));
        
        // backup if necessary
        if (target.exists() && overwrite) {
          // Existing files are backed up and then replaced only when the config version changed;
          // otherwise they are kept.
          backupFile(target);
        } else if (target.exists()) {
          // no need to overwrite
          continue;
        }
        
        // stream to the file
        LoggingUtil.log(getClass(), Level.INFO, "extracting default configuration file: " + target);
        try (InputStream in = loader.getResourceAsStream(configuration);
            FileOutputStream fos = new FileOutputStream(target)) {
        
          // stream to the file
          int length;
          // A missing resource makes in null, and the exception is caught per entry, so the other
          // entries continue.
          while((length = in.read(buffer, 0, buffer.length)) != -1) {
            fos.write(buffer, 0, length);
          }
        
          // cleanup the setup
          fos.flush();
        }
        
      } catch (Exception e) {
        e.printStackTrace();
      }
      
    }
    
    // setup the keystore
    String useKeyStore = properties.getProperty(USE_KEY_STORE);
    // A missing or unparseable flag counts as false, so the JSSE properties are left untouched.
    if (Boolean.parseBoolean(useKeyStore)) {
      setKeyStoreProperties(properties);
    }
    
    // setup the truststore
    String useTrustStore = properties.getProperty(USE_TRUST_STORE);
    if (Boolean.parseBoolean(useTrustStore)) {
      setTrustStoreProperties(properties);
    }
  
  }
  
  /**
   * Writes the default Glue SSL configuration to the given file.
   * 
   * @param file
   */
  private void createConfigurationFile(File file) {
    
    // Uses the platform line separator. getBytes below uses the platform charset although the
    // header declares UTF-8.
    String LS = System.getProperty("line.separator");
    StringBuffer contents = new StringBuffer();

    contents.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(LS);
    contents.append("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">").append(LS);
    contents.append("<properties>").append(LS);
    contents.append("\t<comment>").append(LS);
    contents.append("\t\tCCS Glue SSL Configuration has been deprecated in").append(LS);
    contents.append("\t\tin the 8.2 release. Key and trust stores are now").append(LS);
    contents.append("\t\tbe configured at the MwS server level. Please see").append(LS);
    contents.append("\t\tthe CCS or MwS Administration Guides for more").append(LS);
    contents.append("\t\tinformation.").append(LS);
    contents.append("\t</comment>").append(LS);
    contents.append(LS);

    // add version
    contents.append("\t<entry key=\"version\">8.2.0.0</entry>").append(LS);

    // here goes the configuration to enable the key store
    contents.append("\t<entry key=\"useKeyStore\">false</entry>").append(LS);
    // The default paths are absolute in terms of INSTALL_DIR at the time of writing.
    contents.append("\t<entry key=\"keyStore\">").append(INSTALL_DIR).append(KEY_STORE_FILE_NAME).append("</entry>").append(LS);
    contents.append("\t<entry key=\"keyStoreType\">jks</entry>").append(LS);
    contents.append("\t<entry key=\"keyStorePasswordHandle\">keyStoreHandle</entry>").append(LS);

    // here goes the configuration to enable the trust store
    contents.append("\t<entry key=\"useTrustStore\">false</entry>").append(LS);
    contents.append("\t<entry key=\"trustStore\">").append(INSTALL_DIR).append(TRUST_STORE_FILE_NAME).append("</entry>").append(LS);
    contents.append("\t<entry key=\"trustStoreType\">jks</entry>").append(LS);
    contents.append("\t<entry key=\"trustStorePassmanHandle\">trustStoreHandle</entry>").append(LS);

    contents.append("\t<entry key=\"passwordManagerRepository\">").append(INSTALL_DIR).append(PASSMAN_FILE_NAME).append("</entry>").append(LS);
    contents.append("</properties>").append(LS);
    
    try {
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(String.valueOf(contents).getBytes());
      fos.flush();
      fos.close();
    } catch(Exception e) {
      
      // define the error message
      String format = resource.getString("GLUE-REGISTRY-E0001");
      String message = MessageFormat.format(format, file);
      LoggingUtil.log(getClass(), Level.ERROR, message, e);
      
      // rethrow with the specify message
      throw new RuntimeExceptionAdapter(e);
      
    }
    
  }

  /**
   * Returns a properties object by the file... may raise exception.
   * 
   * @param file
   * @return
   */
  private Properties loadConfiguration(File file) {
    
    Properties properties = new Properties();
  
    try (FileInputStream fis = new FileInputStream(file)) {
      // The file must be in XML properties format; any parse failure becomes a runtime exception.
      properties.loadFromXML(fis);
    } catch(Exception e) {
      
      // define the error message
      String format = resource.getString("GLUE-REGISTRY-E0009");
      String message = MessageFormat.format(format, file);
      LoggingUtil.log(getClass(), Level.ERROR, message, e);
      
      // throw it again
      throw new RuntimeExceptionAdapter(e);
      
    }
  
    return properties;
    
  }
  
  /**
   * Sets the key store system properties in order to be used
   * by the JSSE API. The password is decoded using the provided
   * Password Manager file.
   * 
   * @param properties
   */
  private void setKeyStoreProperties(Properties properties) {
    
    // retrieves the key store location
    String keyStore = properties.getProperty(KEY_STORE, null);
    // Each required entry is checked in turn, and the first missing or empty one aborts with its
    // own message key.
    if (keyStore == null || keyStore.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0002"));
      throw new RuntimeExceptionAdapter();
    }
  
    // retrieves the key store type
    String keyStoreType = properties.getProperty(KEY_STORE_TYPE, null);
    if (keyStoreType == null || keyStoreType.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0003"));
      throw new RuntimeExceptionAdapter();
    }
  
    // retrieves the key store password handle
    String keyStoreHandle = properties.getProperty(KEY_STORE_HANDLE, null);
    if (keyStoreHandle == null || keyStoreHandle.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0004"));
      throw new RuntimeExceptionAdapter();
    }
    
    // retrieves the password manager repository
    String passman = properties.getProperty(PASSMAN_REPOSITORY, null);
    if (passman == null || passman.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0008"));
      throw new RuntimeExceptionAdapter();
    }
    
    // retrieves the password for the key store handle
    PasswordManager pm = null;
    String keyStorePassword = null;
    try {
      
      // build the file descriptors for the key access files
      File dsFile = new File(passman + ".ds");
      File mpwFile = new File(passman + ".mpw");
      
      // select and use the most appropriate password manager
      pm = PasswordManagerUtil.getPasswordManager(PASSMAN_FILE_NAME, dsFile, mpwFile);
      WmSecureString password = pm.retrievePassword(keyStoreHandle);
      keyStorePassword = password.toString();
      
    } catch(Exception e) {
      
      // define the error message
      String format = resource.getString("GLUE-REGISTRY-E0010");
      String message = MessageFormat.format(format, passman);
      LoggingUtil.log(getClass(), Level.ERROR, message, e);
      
      // rethrow the exception
      throw new RuntimeExceptionAdapter(e);
      
    } finally {

      // always clean the password manager
      PasswordManagerUtil.destroyPasswordManager(pm);
      
    }
    
    if (keyStorePassword == null) {
      
      // define the error message
      String format = resource.getString("GLUE-REGISTRY-E0011");
      String message = MessageFormat.format(format, keyStoreHandle);
      LoggingUtil.log(getClass(), Level.ERROR, message);
      throw new RuntimeExceptionAdapter();
      
    }
  
    // build the key store with the retrieved values
    System.setProperty("javax.net.ssl.keyStore", keyStore);
    // Overwrites any JVM-wide key store settings for the whole process.
    System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
    System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
  
  }
  
  /**
   * Sets the trust store system properties in order to be used
   * by the JSSE API. The password is decoded using the provided
   * Password Manager file.
   * 
   * @param properties
   */
  private void setTrustStoreProperties(Properties properties) {
    
    // retrieves the trust store location
    String trustStore = properties.getProperty(TRUST_STORE, null);
    if (trustStore == null || trustStore.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0005"));
      throw new RuntimeExceptionAdapter();
    }
  
    // retrieves the trust store type
    String trustStoreType = properties.getProperty(TRUST_STORE_TYPE, null);
    if (trustStoreType == null || trustStoreType.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0006"));
      throw new RuntimeExceptionAdapter();
    }
  
    // retrieves the trust store password handle
    String trustStoreHandle = properties.getProperty(TRUST_STORE_HANDLE, null);
    if (trustStoreHandle == null || trustStoreHandle.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0007"));
      throw new RuntimeExceptionAdapter();
    }
    
    // retrieves the password manager repository
    String passman = properties.getProperty(PASSMAN_REPOSITORY, null);
    if (passman == null || passman.length() == 0) {
      LoggingUtil.log(getClass(), Level.ERROR, resource.getString("GLUE-REGISTRY-E0008"));
      throw new RuntimeExceptionAdapter();
    }
    
    // retrieves the password for the trust store handle
    String trustStorePassword = null;
    try {
      
      // build the file descriptors for the key access files
      File dsFile = new File(passman + ".ds");
      File mpwFile = new File(passman + ".mpw");
      
      // select and use the most appropriate password manager
      PasswordManager pm = PasswordManagerUtil.getPasswordManager(dsFile, mpwFile);
      WmSecureString password = pm.retrievePassword(trustStoreHandle);
      trustStorePassword = password.toString();
      
    } catch (Exception e) {
      
      // define the error message
      String format = resource.getString("GLUE-REGISTRY-E0010");
      String message = MessageFormat.format(format, passman);
      LoggingUtil.log(getClass(), Level.ERROR, message, e);
      
      // rethrow the exception
      throw new RuntimeExceptionAdapter(e);
      
    }
    
    if (trustStorePassword == null) {
      
      // define the error message
      String format = resource.getString("GLUE-REGISTRY-E0011");
      String message = MessageFormat.format(format, trustStoreHandle);
      LoggingUtil.log(getClass(), Level.ERROR, message);
      throw new RuntimeExceptionAdapter();
      
    }
  
    // build the trust store with the retrieved values
    System.setProperty("javax.net.ssl.trustStore", trustStore);
    // Overwrites any JVM-wide trust store settings for the whole process.
    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    System.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
  
  }
  
  /**
   * Copies the given file to a sibling file with a ".bak" suffix.
   * 
   * @param file
   * @throws Exception
   */
  private void backupFile(File file) throws Exception {
    
    // buffer to read or write bytes
    byte[] buffer = new byte[2048];
    
    // streams to read and write
    try (FileInputStream fis = new FileInputStream(file);
        // Overwrites any existing .bak file, so only the most recent previous copy is kept.
        FileOutputStream fos = new FileOutputStream(new File(file.getPath() + ".bak"))) {
    
      // stream to the file
      int length;
      while((length = fis.read(buffer, 0, buffer.length)) != -1) {
        fos.write(buffer, 0, length);
      }
    }
    
  }
  
}
