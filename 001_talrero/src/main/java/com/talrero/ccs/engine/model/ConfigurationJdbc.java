package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.optimize.common.Encryptor;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.sc.WmSecureString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*****************************************************************************
 * class ConfigurationJdbc
 * static class providing access to relational data for configuration objects
 */
public class ConfigurationJdbc {
   
   // static definitions
   private static final String URI_PREFIX = "http://talrero.com/configuration/";
   private static final String CONFIGURATION_ID = "CONFIGURATION_ID";
   private static final String NAME = "NAME";
   private static final String DATA_URI = "DATA_URI";
   
   public ConfigurationJdbc() {}
   
   /***********************************************************************
    * Inserts configuration record from the supplied configuration object to
    * the relational database provided by the supplied database connection
    * 
    * @param connection - database connection
    * @param configuration - configuration object providing data
    * @param rename - flag to indicate if the configuration name should be
    *    made unique by appending the generated id
    * 
    * @return supplied configuration object containing id and other details.
    * @throws Exception 
    */
   public static Configuration addConfiguration(
         Connection connection, Configuration configuration, boolean rename)
         throws Exception {
      
      DatabaseMetaData md = connection.getMetaData();
      boolean isOracle = md.getDatabaseProductName().equals("Oracle");
      // If the connection was in auto-commit mode this method owns the transaction: it turns
      // auto-commit off, commits on success, rolls back on any exception and restores auto-commit
      // in finally. If the caller already had auto-commit off, commit and rollback are left to the
      // caller.
      boolean txnRequired = connection.getAutoCommit();
      PreparedStatement statement = null;
      
      try {
         
         if (txnRequired) {
            connection.setAutoCommit(false);
         }      
   
         LoggingUtil.log(
               ConfigurationJdbc.class, Level.TRACE,
               "addConfiguration() - " + configuration.getName()
                     + " - creating prepared statement for environment insert");
         // With rename set, the row is first inserted under a time-and-counter name such as
         // "1700000000000_3", so the insert cannot collide on name before the id is known; the
         // real name is written by the update further down.
         String name = rename ? getUniqueSequence() : configuration.getName();
         String uri = URI_PREFIX + configuration.getType() + "/" + name;
         StringBuffer SQLStmt = new StringBuffer();
         SQLStmt.append("insert into CCS_CONFIGURATION (");
         SQLStmt.append("NAME, DESCRIPTION, TYPE_CD, VERSION, ");
         SQLStmt.append("HIDDEN_FL, DATA_EDITOR, DATA_URI, DATA) ");
         SQLStmt.append("values (?, ?, ?, ?, ?, ?, ?, ?)");
         
         // Oracle is prepared without RETURN_GENERATED_KEYS and reads its id from a sequence
         // afterwards; every other database reads the id from the insert's generated keys. The
         // branch below must match the choice made here.
         statement = isOracle
               ? connection.prepareStatement(SQLStmt.toString())
               : connection.prepareStatement(SQLStmt.toString(),
                     Statement.RETURN_GENERATED_KEYS);
         statement.setString(1, name);
         statement.setString(2, configuration.getDescription());
         statement.setString(3, configuration.getType());
         statement.setString(4, configuration.getVersion());
         statement.setInt(5, configuration.isHidden() ? 1 : 0 );
         statement.setString(6, configuration.getEditor());
         // Spaces are removed from the URI only, not from the stored name, so "My Config" gives a
         // URI ending in "/MyConfig".
         statement.setString(7, uri.replaceAll(" ", ""));
         statement.setBytes(8, configuration.getData());
         
         
         LoggingUtil.log(
               ConfigurationJdbc.class, Level.TRACE,
               "addConfiguration() - " + configuration.getName()
                     + " - executing configuration insert statement");
         statement.execute();
         
         if (isOracle) {
         
            LoggingUtil.log(
                  ConfigurationJdbc.class, Level.TRACE,
                  "addConfiguration() - " + configuration.getName()
                        + " - retrieving sequence value");
            statement.close();
            // On Oracle the id comes from the sequence's currval, which is per session, so this
            // query must run on the same connection and before any other insert that advances the
            // sequence; the insert statement is closed first because it was not prepared to return
            // generated keys.
            statement = connection.prepareStatement(
                  "SELECT CCSCNFGRTN_ID_SEQ.currval FROM DUAL");
            statement.executeQuery();
            ResultSet result = statement.getResultSet();
            result.next();
            configuration.setID(result.getInt(1));
            result.close();
            statement.close();
         } else {
            LoggingUtil.log(
                  ConfigurationJdbc.class, Level.TRACE,
                  "addConfiguration() - " + configuration.getName()
                        + " - retrieving generated keys");
   
            ResultSet result = statement.getGeneratedKeys();
            result.next();
            configuration.setID(result.getInt(1));
            result.close();
            statement.close();
         }
         if (rename) {
            // The final name strips a trailing "(n)" or "(ID:n)" from the caller's name and
            // appends the generated id, e.g. "Orders (ID:7)" inserted again as id 42 becomes
            // "Orders (ID:42)". The temporary unique name written by the insert is replaced here,
            // inside the same transaction.
            name = filterIdString(configuration.getName())
                  + " (ID:" + configuration.getID() + ")";
            SQLStmt.delete(0, SQLStmt.length());
            SQLStmt.append(
                  "update CCS_CONFIGURATION set NAME = ?, DATA_URI = ? ");
            SQLStmt.append("where CONFIGURATION_ID = ?");
            statement = connection.prepareStatement(SQLStmt.toString());
            statement.setString(1, name);
            uri = URI_PREFIX + configuration.getType() + "/" + name;
            statement.setString(2, uri.replaceAll(" ", ""));
            statement.setLong(3, configuration.getID());
            LoggingUtil.log(ConfigurationJdbc.class, Level.TRACE,
                  "addConfiguration() - " + configuration.getName() 
                  + " - executing configuration name update statement");
            statement.execute();
            statement.close();
         }
   
         ConfigurationPassword[] configEntries 
               = configuration.getConfigurationPasswords();
         // Password rows reference the configuration id, so they can only be inserted after the id
         // is read back above.
         if (configEntries.length > 0) {
            addConfigurationPasswords(connection, isOracle, configuration, configEntries);
         }
         // The object's name and URI are set only after all inserts succeed, so a failure leaves
         // the caller's original name on the object, although the id may already have been set.
         configuration.setName(name);
         configuration.setURI(uri.replaceAll(" ", ""));
   
         if (txnRequired) {
            connection.commit();
         }
         return configuration;
         
      } catch (Exception e) {
         if (txnRequired) {
            connection.rollback();
         }
         throw e;
      } finally {
         if (statement != null) {
            statement.close();
         }
         if (txnRequired) {
            connection.setAutoCommit(true);
         }
      }
   }
   
   /*
    * Support for renaming configurations:
    * a temporary unique name is built from the current time and a sequence,
    * and existing suffixes are stripped before the id suffix is appended:
    * name(n) = configuration name with n as a sequence number
    * name (ID:99) = configuration name with its ID
    * name = just configuration name
    */
   private static long sequence = 0;
   /**
    * The MATCHES patterns require at least one character before the parenthesised suffix; a name
    * consisting only of "(5)" is returned unchanged.
    */
   private static final String MATCHES_SEQ_REGEX = ".+\\({1}\\d+\\){1}";
   private static final String REMOVAL_SEQ_REGEX = "\\({1}\\d+\\){1}";
   private static final String MATCHES_ID_REGEX = ".+\\({1}ID:\\d+\\){1}";
   private static final String REMOVAL_ID_REGEX = "\\({1}ID:\\d+\\){1}";
   /**
    * Synchronized so concurrent callers never share a counter value; together with the millisecond
    * time this keeps names unique within this JVM. The counter wraps to 0 at Long.MAX_VALUE
    * instead of overflowing.
    */
   private static synchronized String getUniqueSequence() {
      if (sequence == Long.MAX_VALUE) {
         sequence = 0;
      }
      long now = System.currentTimeMillis();
      return String.valueOf(now) + "_" + String.valueOf(sequence++);
      
   }
   private static String filterIdString(String name) {
      // A "(n)" suffix is checked before "(ID:n)"; the removal pattern removes every matching
      // group, not only the trailing one, e.g. "A (2) B (3)" becomes "A  B".
      if (name.matches(MATCHES_SEQ_REGEX)) {
         return name.replaceAll(REMOVAL_SEQ_REGEX,"").trim();
      } else if (name.matches(MATCHES_ID_REGEX)) {
         return name.replaceAll(REMOVAL_ID_REGEX,"").trim();
      }
      return name;
   }
   
   
   
   /***********************************************************************
    * Updates db row with the data from the supplied configuration object.
    * 
    * @param connection - database connection
    * @param configuration - configuration object providing data
    * 
    * @return updated configuration object
    * @throws Exception 
    */
   public static Configuration updateConfiguration(
         Connection connection, Configuration configuration) throws Exception {
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.TRACE,
            "updateConfiguration() - " + configuration.getName());
      // Returns the first element of the returned list, which is the same list passed in, so the
      // result is the supplied object; the orElse fallback applies only to an empty list.
      return updateConfigurations(
            connection, Arrays.asList(configuration))
            .stream().findFirst().orElse(configuration);
   }
   
   /***********************************************************************
    * Updates db row(s) with the data from the supplied list of configuration
    * object(s).
    * 
    * @param connection - database connection
    * @param configurations - list of configuration object(s) providing data
    * 
    * @return list of updated configuration object(s)
    * @throws Exception 
    */
   public static List<Configuration> updateConfigurations(
         Connection connection, List<Configuration> configurations) throws Exception {
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.TRACE,
            "updateConfigurations() - " + configurations.size()
            + " configurations");
      DatabaseMetaData md = connection.getMetaData();
      boolean isOracle = md.getDatabaseProductName().equals("Oracle");
      // Same transaction ownership rule as addConfiguration: all rows in the list are written in
      // one transaction only when the connection started in auto-commit mode.
      boolean txnRequired = connection.getAutoCommit();
      PreparedStatement statement = null;
      try {         
         if (txnRequired) {
            connection.setAutoCommit(false);
         }
         for (Configuration configuration : configurations) {
            LoggingUtil.log(
                  ConfigurationJdbc.class, Level.TRACE,
                  "updateConfigurations() - " + configuration.getName()
                        + " - creating prepared statement");
            statement = connection.prepareStatement(
                  "update CCS_CONFIGURATION set " +
                        "NAME = ?, DESCRIPTION = ?, TYPE_CD = ?, VERSION = ?, HIDDEN_FL = ?, " +
                        "DATA_EDITOR = ?, DATA_URI = ?, DATA = ? " +
                        "where CONFIGURATION_ID = ?");
            
            statement.setString(1, configuration.getName());
            statement.setString(2, configuration.getDescription());
            statement.setString(3, configuration.getType());
            statement.setString(4, configuration.getVersion());
            statement.setInt(5, configuration.isHidden() ? 1 : 0 );
            statement.setString(6, configuration.getEditor());
            // Unlike insert, the URI is written exactly as held by the object; it is not rebuilt
            // from type and name nor stripped of spaces.
            statement.setString(7, configuration.getURI());
            statement.setBytes(8, configuration.getData());
            statement.setLong(9, configuration.getID());
            
            LoggingUtil.log(
                  ConfigurationJdbc.class, Level.TRACE,
                  "updateConfigurations() - " + configuration.getName()
                        + " - executing prepared statement");
            statement.executeUpdate();
            statement.close();
         
            ConfigurationPassword[] configEntries = 
                  configuration.getConfigurationPasswords();
            
            // A password id of 0 marks an entry not yet stored, so it is inserted; any other id
            // updates the existing row by PASSWORD_ID.
            for (ConfigurationPassword configEntry : configEntries) {
               long pid = configEntry.getID();
               if (pid == 0) {
                  addConfigurationPassword(
                        connection, isOracle, configuration, configEntry);
               } else {
                  updateConfigurationPassword(connection, configEntry);
               }
            }
            
            configEntries = 
                  configuration.getDeletedConfigurationPasswords();
            // Deleted entries are removed by their id; an entry never stored would have id 0 and
            // match no row.
            for (ConfigurationPassword configEntry : configEntries) {
               deleteConfigurationPassword(connection, configEntry);
            }            
         }
         if (txnRequired) {
            connection.commit();
         }
      } catch (Exception e) {
         if (txnRequired) {
            connection.rollback();
         }
         throw e;
      } finally {
         if (statement != null) {
            statement.close();
         }
         if (txnRequired) {
            connection.setAutoCommit(true);
         }
      }
      
      return configurations;
   }
   
   
   /***********************************************************************
    * Deletes the db row with the id matching the supplied id.
    * 
    * @param connection - database connection
    * @param id - configuration id
    * @throws Exception 
    */
   public static void deleteConfiguration(
         Connection connection, long id)
               throws Exception {
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.TRACE,
            "deleteConfiguration() - id=" + id + " - creating prepared statement");
      // Only the configuration row is deleted here; its password rows are not removed by this
      // method.
      PreparedStatement statement = connection.prepareStatement(
            "delete from CCS_CONFIGURATION where CONFIGURATION_ID = ?");
      
      statement.setLong(1, id);
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.TRACE,
            "deleteConfiguration() - id=" + id + " - executing prepared statement");
      statement.executeUpdate();
      
      statement.close();
   }
   
   
   /***********************************************************************
    * Gets the configuration db row with the configuration name 
    * matching the supplied name.
    * 
    * @param connection - database connection
    * @param name - configuration name to search by
    * 
    * @return populated configuration object
    * @throws Exception 
    */
   public static Configuration getConfiguration(
         Connection connection, String name) throws Exception {
      return getConfigurationByTuple(
            connection, new AbstractMap.SimpleEntry<String,Object>(NAME, name), false);
   }
   
   
   /***********************************************************************
    * Gets the configuration db row with the configuration id 
    * matching the supplied id.
    * 
    * @param connection - database connection
    * @param id - configuration id to search by
    * 
    * @return populated configuration object
    * @throws Exception 
    */
   public static Configuration getConfiguration(
         Connection connection, long id) throws Exception {
      return getConfigurationByTuple(
            connection, new AbstractMap.SimpleEntry<String,Object>(
                  CONFIGURATION_ID, id), false);
   }
   
   /***********************************************************************
    * Gets the extended configuration db row with the configuration name 
    * matching the supplied name.
    * 
    * @param connection - database connection
    * @param name - configuration name to search by
    * 
    * @return populated configuration object
    * @throws Exception 
    */
   public static Configuration getConfigurationDetail(
         Connection connection, String name) throws Exception {
      return getConfigurationByTuple(
            connection, new AbstractMap.SimpleEntry<String,Object>(NAME, name), true);
   }
   
   
   /***********************************************************************
    * Gets the extended configuration db row with the configuration id 
    * matching the supplied id.
    * 
    * @param connection - database connection
    * @param id - configuration id to search by
    * 
    * @return populated configuration object
    * @throws Exception 
    */
   public static Configuration getConfigurationDetail(
         Connection connection, long id) throws Exception {
      return getConfigurationByTuple(
            connection, new AbstractMap.SimpleEntry<String,Object>(CONFIGURATION_ID, id), true);
   }
   
   /***********************************************************************
    * Gets the extended configuration db row with the configuration URI 
    * matching the supplied URI.
    * 
    * @param connection - database connection
    * @param uri - configuration URI to search by
    * 
    * @return populated configuration object
    * @throws Exception 
    */
   public static Configuration getConfigurationByURI(
         Connection connection, String uri) throws Exception {
      return getConfigurationByTuple(
            connection, new AbstractMap.SimpleEntry<String,Object>(DATA_URI, uri), true);
   }

   
   /***********************************************************************
    * Gets all configuration db rows.  A list of shallow configuration
    * objects are created and returned encapsulating the configuration
    * data without data.
    * 
    * @param connection - database connection
    * 
    * @return list of shallow configuration objects
    * @throws Exception 
    */
   public static List<Configuration> getConfigurations(
         Connection connection) throws Exception {
      
      // Rows are returned in database order, since the query has no ORDER BY; DATA and passwords
      // are not loaded.
      ArrayList<Configuration> configurations 
            = new ArrayList<Configuration>();
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.DEBUG,
            "creating statement and executing query");
      Statement statement = connection.createStatement();
      statement.executeQuery(
            "select CONFIGURATION_ID, NAME, DESCRIPTION, " +
            "TYPE_CD, VERSION, HIDDEN_FL, DATA_EDITOR, DATA_URI, CTRL_INSERT_DT, CTRL_UPDATE_DT " + 
            "from CCS_CONFIGURATION");
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.DEBUG,
            "processing query results");
      ResultSet result = statement.getResultSet();
      while (result.next()) {
         Configuration configuration = new Configuration();         
         configuration.setID(result.getLong(1));
         configuration.setName(result.getString(2));
         configuration.setDescription(result.getString(3));
         configuration.setType(result.getString(4));
         configuration.setVersion(result.getString(5));
         configuration.setHidden(result.getInt(6) == 1);
         configuration.setEditor(result.getString(7));
         configuration.setURI(result.getString(8));
         Timestamp timestamp =  result.getTimestamp(9);
         // CTRL_INSERT_DT is treated as always set; a null insert date would throw here. The
         // update date may be null and is then left unset.
         configuration.setCreated(timestamp.getTime());
         timestamp = result.getTimestamp(10);
         if (timestamp != null) {
            configuration.setUpdated(timestamp.getTime());
         }
         configuration.setReference(false);
         configurations.add(configuration);
      }
      result.close();
      statement.close();
      return configurations;
   }

   /***********************************************************************
    * Generic method for getting configuration db row by supplied key-value
    * tuple.  The key can be one of the following:
    *    "CONFIGURATION_ID", "NAME", "DATA_URI".
    * A value object must be supplied matching the key and type.
    *    
    * 
    * @param connection - database connection
    * @param tuple - key-value tuple used to search database with
    * @param isDetailed - whether data and passwords are loaded as well
    * 
    * @return populated configuration object, or null if none matches
    * @throws Exception 
    */
   private static Configuration getConfigurationByTuple(
         Connection connection,
         AbstractMap.SimpleEntry<String, Object> tuple,
         boolean isDetailed) throws Exception {
                  
      String simpleQuery =
            "select CONFIGURATION_ID, NAME, DESCRIPTION, " +
            "TYPE_CD, VERSION, HIDDEN_FL, DATA_EDITOR, DATA_URI, " +
            "CTRL_INSERT_DT, CTRL_UPDATE_DT " + 
            "from CCS_CONFIGURATION where %s = ?";
      
      String detailedQuery =
            "select CONFIGURATION_ID, NAME, DESCRIPTION, " +
            "TYPE_CD, VERSION, HIDDEN_FL, DATA_EDITOR, DATA_URI, " +
            "CTRL_INSERT_DT, CTRL_UPDATE_DT, DATA " + 
            "from CCS_CONFIGURATION where %s = ?";
      
      // The column name is formatted into the SQL only from the fixed constants in the switch
      // below, while the value is always bound as a parameter.
      String query = isDetailed ? detailedQuery : simpleQuery;
      
      PreparedStatement statement = null;
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.TRACE, "creating prepared statement");
      // The key must be one of the three constants; any other key leaves the statement null and
      // fails on execute. An id value must be a Long, a name or URI value a String, or the cast
      // fails.
      switch (tuple.getKey()) {
      case CONFIGURATION_ID:
         statement = connection.prepareStatement(String.format(query, CONFIGURATION_ID));
         statement.setLong(1, (Long) tuple.getValue());
         break;
      case NAME:
         statement = connection.prepareStatement(String.format(query, NAME));
         statement.setString(1, (String) tuple.getValue());
         break;
      case DATA_URI:
         statement = connection.prepareStatement(String.format(query, DATA_URI));
         statement.setString(1, (String) tuple.getValue());
         break;
      }
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.DEBUG, "executing prepared statement");
      statement.executeQuery();
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.DEBUG, "processing query results");
      ResultSet result = statement.getResultSet();
      // Only the first matching row is used; if several rows share a name or URI, which one is
      // returned depends on the database.
      if (result.next()) {
         
         Configuration configuration = new Configuration();  
         configuration.setID(result.getLong(1));
         configuration.setName(result.getString(2));
         configuration.setDescription(result.getString(3));
         configuration.setType(result.getString(4));
         configuration.setVersion(result.getString(5));
         configuration.setHidden(result.getInt(6) == 1);
         configuration.setEditor(result.getString(7));
         configuration.setURI(result.getString(8));
         Timestamp timestamp =  result.getTimestamp(9);
         configuration.setCreated(timestamp.getTime());
         timestamp = result.getTimestamp(10);
         if (timestamp != null) {
            configuration.setUpdated(timestamp.getTime());
         }
         if (isDetailed) {
            configuration.setData(result.getBytes(11));
         }
         configuration.setReference(false);
         result.close();
         statement.close();
         // Passwords are fetched after the result set and statement are closed, so only one
         // statement is open at a time on the connection.
         if (isDetailed) {
            List<ConfigurationPassword> configEntries
               = getConfigurationPasswords(connection, configuration.getID());
            for (ConfigurationPassword configEntry : configEntries) {
               configuration.addConfigurationPassword(configEntry);
            }
         }
         return configuration;
      }
      result.close();
      statement.close();
      // Returns null when no row matches, not an exception.
      return null;
   }
   
   /***********************************************************************
    * Adds passwords to the supplied configuration object  using the supplied
    * database connection.
    * 
    * @param connection - database connection
    * @param isOracle - boolean flag indicating the database is Oracle or not
    * @param configuration - configuration object on which to add passwords
    * @param configEntries - the passwords to add
    * 
    * @throws Exception 
    */
   private static void addConfigurationPasswords(
         Connection connection,
         boolean isOracle,
         Configuration configuration,
         ConfigurationPassword[] configEntries)
         throws Exception 
   {
      for (ConfigurationPassword configEntry : configEntries) {
         addConfigurationPassword(connection, isOracle, configuration, configEntry);
      }
   }
   
   /***********************************************************************
    * Adds a password to the supplied configuration object  using the supplied
    * database connection.  Passwords are stored encrypted.
    * 
    * @param connection - database connection
    * @param isOracle - boolean flag indicating the database is Oracle or not
    * @param configuration - configuration object on which to add passwords
    * @param configEntry - the password to add
    * 
    * @throws Exception 
    */
   private static void addConfigurationPassword(
         Connection connection,
         boolean isOracle,
         Configuration configuration,
         ConfigurationPassword configEntry) throws Exception 
   {

      Encryptor encryptor = new Encryptor();
      // The password is encrypted before it is stored; the ciphertext is written as a string and
      // getConfigurationPasswords decrypts it with a new Encryptor.
      WmSecureString secure = encryptor.encrypt(
            new WmSecureString(configEntry.getPassword()) );

      String SQL =
          "insert into CCS_CONFIGURATION_PASSWORD (CONFIGURATION_ID, " +
          "PASSWORD_HANDLE, PASSWORD) values (?, ?, ?)";
      
      PreparedStatement statement = isOracle
            ? connection.prepareStatement(SQL)
                  : connection.prepareStatement(SQL,
                        Statement.RETURN_GENERATED_KEYS);
      
      statement.setLong(1, configuration.getID());
      statement.setString(2, configEntry.getHandle());
      statement.setString(3, secure.toString());
      
      
      statement.execute();

      if (isOracle) {
         LoggingUtil.log(
               ConfigurationJdbc.class, Level.DEBUG,
               "retrieving sequence value");
         statement.close();
         // As for configurations, currval must be read on this connection right after the insert
         // to get this row's id.
         statement = connection.prepareStatement(
               "SELECT CCSCNFGRTNPSS_ID_SEQ.currval FROM DUAL");
         statement.executeQuery();
         ResultSet result = statement.getResultSet();
         result.next();
         configEntry.setID(result.getInt(1));
         result.close();
         statement.close();
      } else {
         LoggingUtil.log(
               ConfigurationJdbc.class, Level.DEBUG,
               "retrieving generated keys");
         ResultSet result = statement.getGeneratedKeys();
         result.next();
         configEntry.setID(result.getInt(1));
         result.close();
         statement.close();
      }
   }

   /***********************************************************************
    * Updates the supplied configuration password on the database
    * 
    * @param connection - database connection
    * @param configEntry - configuration password to update
    * 
    * @throws Exception 
    */
   private static void updateConfigurationPassword(
         Connection connection,
         ConfigurationPassword configEntry) throws Exception 
   {

      Encryptor encryptor = new Encryptor();
      // Both the handle and the password are rewritten; the password is encrypted again on every
      // update, even if unchanged.
      WmSecureString secure = encryptor.encrypt(
            new WmSecureString(configEntry.getPassword()) );
      
      PreparedStatement statement = connection.prepareStatement(
            "update CCS_CONFIGURATION_PASSWORD set PASSWORD_HANDLE = ?, PASSWORD = ? where PASSWORD_ID = ?");
      statement.setString(1, configEntry.getHandle());
      statement.setString(2, secure.toString());
      statement.setLong(3, configEntry.getID());
      statement.execute();
      statement.close();
   }
   
   /***********************************************************************
    * Deletes the supplied configuration password from the database
    * 
    * @param connection - database connection
    * @param configEntry - configuration password to delete
    * 
    * @throws Exception 
    */
   private static void deleteConfigurationPassword(
         Connection connection,
         ConfigurationPassword configEntry) throws Exception 
   {
      PreparedStatement statement = connection.prepareStatement(
            "delete from CCS_CONFIGURATION_PASSWORD where PASSWORD_ID = ?");
      statement.setLong(1, configEntry.getID());
      statement.execute();
      statement.close();
   }
   
   /***********************************************************************
    * Retrieves the configuration object's list of passwords using the
    * supplied database connection.  The stored passwords are encrypted
    * and are decrypted on retrieval.
    * 
    * @param connection - database connection
    * @param configurationID - configuration ID
    * 
    * @return list of configuration passwords
    * @throws Exception 
    */
   public static List<ConfigurationPassword> getConfigurationPasswords(
         Connection connection,
         long configurationID
         ) throws Exception {
      
      // One Encryptor decrypts every row of the result.
      Encryptor encryptor = new Encryptor();
      
      ArrayList<ConfigurationPassword> configEntries 
            = new ArrayList<ConfigurationPassword>();
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.DEBUG,
            "creating statement and executing query");
      
      PreparedStatement statement = connection.prepareStatement(
            "select PASSWORD_ID, CONFIGURATION_ID, PASSWORD_HANDLE, PASSWORD, " +
            "CTRL_INSERT_DT, CTRL_UPDATE_DT " + 
            "from CCS_CONFIGURATION_PASSWORD where CONFIGURATION_ID = ?");
      statement.setLong(1, configurationID);
      statement.execute();
      
      LoggingUtil.log(
            ConfigurationJdbc.class, Level.DEBUG,
            "processing query results");
      ResultSet result = statement.getResultSet();
      while (result.next()) {
         ConfigurationPassword configEntry 
               = new ConfigurationPassword();
         
         configEntry.setID(result.getLong(1));
         configEntry.setConfigurationID(result.getLong(2));
         configEntry.setHandle(result.getString(3));
         WmSecureString secure = new WmSecureString(
               result.getString(4));
         secure = encryptor.decrypt(secure);
         configEntry.setPassword(secure.toString());
         Timestamp timestamp =  result.getTimestamp(5);
         // The insert date must not be null; a missing update date leaves the updated time unset.
         configEntry.setCreated(timestamp.getTime());
         timestamp = result.getTimestamp(6);
         if (timestamp != null) {
            configEntry.setUpdated(timestamp.getTime());
         }
         configEntries.add(configEntry);
      }
      result.close();
      statement.close();
      return configEntries;
   }
   
}
