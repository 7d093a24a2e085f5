/*
 * Reads and writes environment rows in CCS_ENVIRONMENT and their state rows in
 * CCS_ENVIRONMENT_STATE over a JDBC connection the caller supplies, mapping each row to or from
 * Environment and EnvironmentState objects. The two add methods and the state update switch the
 * connection to manual commit only when it was in auto-commit mode. They are therefore atomic when
 * used alone, but join any transaction the caller already holds. On Oracle the generated IDs come
 * from a sequence, and on other databases from JDBC generated keys. A static counter, shared by
 * all threads through a synchronized method, supplies temporary names when a rename is needed to
 * avoid a name clash.
 */
package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and the static rename counter. No method here closes the connection,
 * so it stays owned by the caller.
 */
public class EnvironmentJdbc
{
    /**
     * Adds an environment to the model database. Note that the database generates the ID
     * automatically.
     * 
     * @param connection
     * @param environment
     * @param rename
     * @return resolved environment
     * @throws Exception
     */
    static public Environment addEnvironment(Connection connection, Environment environment, boolean rename)
            throws Exception
    {
        DatabaseMetaData md = connection.getMetaData();
        // The product name must equal "Oracle" exactly. Any other value takes the generated-keys
        // path below.
        boolean isOracle = md.getDatabaseProductName().equals("Oracle");

        // Auto-commit being on means the caller has no open transaction, so this method opens and
        // ends its own. When auto-commit is already off, the caller owns the transaction, and
        // nothing here commits, rolls back or resets auto-commit.
        boolean txnRequired = connection.getAutoCommit();

        try
        {
            if (txnRequired) connection.setAutoCommit(false);

            String name = environment.getName();

            // Check and rename, get environment by name
            // ----------------------------------------------------------------------------------

            boolean nameExists = false;
            // The existence check runs only when renaming is allowed. Otherwise nameExists stays
            // false, the insert is tried with the given name as is, and no rename update follows.
            if (rename)
            {
                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                        "creating prepared statement for environment name check");
                PreparedStatement statement = connection
                        .prepareStatement("select count(1) from CCS_ENVIRONMENT where name = ?");

                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing prepared query statement");
                statement.setString(1, name);
                statement.executeQuery();
                ResultSet result = statement.getResultSet();
                // A count(1) query always returns exactly one row, so next() is not tested. Any
                // count above zero means the name is already taken.
                result.next();
                nameExists = result.getInt(1) > 0;
                result.close();
                statement.close();
            }

            // When the name is taken, a placeholder such as "5000_0" (clock millis, underscore,
            // counter) is inserted instead. The final name needs the generated ID, and that ID
            // only exists after the insert.
            name = (rename && nameExists) ? getUniqueSequence() : environment.getName();

            // Perform the insert, get the ID back
            // ----------------------------------------------------------------------------------

            LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                    "creating prepared statement for environment insert");
            StringBuffer SQLStmt = new StringBuffer();
            SQLStmt.append("insert into CCS_ENVIRONMENT (NAME, DESCRIPTION) values (?, ?)");

            // Oracle gets a plain statement, and the ID is read from the sequence afterwards.
            // Other databases are asked to return the generated key along with the insert.
            PreparedStatement statement = isOracle ? connection.prepareStatement(SQLStmt.toString()) :
                                 connection.prepareStatement(SQLStmt.toString(), 
                                                             Statement.RETURN_GENERATED_KEYS);
            
            statement.setString(1, name);
            statement.setString(2, environment.getDescription());

            LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing environment insert statement");
            statement.execute();

            if (isOracle)
            {
                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "retrieving sequence value");
                
                statement.close();
                // currval returns the value this session last drew from the sequence. It gives the
                // new row's ID only if the insert drew from that sequence, so the query must run
                // on the same connection with no other draw in between.
                statement = connection.prepareStatement("SELECT CCSNVRNMNT_ID_SEQ.currval FROM DUAL");
                statement.executeQuery();
                ResultSet result = statement.getResultSet();
                result.next();
                environment.setID(result.getInt(1));
                result.close();
                statement.close();
            }
            else
            {
                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "retrieving generated keys");

                // Generated keys are read from the insert statement itself, so this must happen
                // before that statement is closed.
                ResultSet result = statement.getGeneratedKeys();
                result.next();
                environment.setID(result.getInt(1));
                result.close();
                statement.close();
            }

            // If renamed, perform name update, otherwise skip
            // ----------------------------------------------------------------------------------

            if (rename && nameExists)
            {
                // environment.getName() still holds the caller's original name at this point.
                // filterIdString drops a trailing "(n)" or "(ID:n)" suffix so renames do not
                // stack. For example, "Prod (ID:4)" with new ID 12 becomes "Prod (ID:12)", and
                // plain "Prod" also becomes "Prod (ID:12)".
                name = filterIdString(environment.getName()) + " (ID:" + environment.getID() + ")";

                // The buffer is emptied and reused for the update SQL.
                SQLStmt.delete(0, SQLStmt.length());
                SQLStmt.append("update CCS_ENVIRONMENT set NAME = ? where ENVIRONMENT_ID = ?");

                statement = connection.prepareStatement(SQLStmt.toString());
                statement.setString(1, name);
                statement.setLong(2, environment.getID());

                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                        "executing environment name update statement");
                statement.execute();
                statement.close();
            }

            // Set the new name and return
            // ----------------------------------------------------------------------------------

            environment.setName(name);

            // Commits only the transaction opened here; a transaction the caller had already
            // opened is left for the caller to commit.
            if (txnRequired) connection.commit();

            // The same object that was passed in is returned, now carrying the generated ID and
            // the final name.
            return environment;
        }
        catch (Exception e)
        {
            // Rolls back only the transaction opened here. The original exception is then
            // rethrown unchanged.
            if (txnRequired) connection.rollback();
            throw e;
        }
        finally
        {
            // Auto-commit is restored to true only when it was true on entry, on both the success
            // and the failure path.
            if (txnRequired) connection.setAutoCommit(true);
        }
    }

    /**
     * Counter appended to placeholder names. It is shared by all threads and is only read or
     * changed inside the synchronized getUniqueSequence.
     */
    static private long sequence = 0;

    /**
     * Whole-name test for a name that ends in a number in parentheses, such as "Prod (3)". Each
     * {1} simply means exactly one parenthesis.
     */
    static private final String MATCHES_SEQ_REGEX = ".+\\({1}\\d+\\){1}";

    /**
     * Removes every number in parentheses found anywhere in the name, not only a trailing one.
     */
    static private final String REMOVAL_SEQ_REGEX = "\\({1}\\d+\\){1}";

    /**
     * Whole-name test for a name that ends in "(ID:n)", which is the suffix addEnvironment writes
     * when it renames.
     */
    static private final String MATCHES_ID_REGEX = ".+\\({1}ID:\\d+\\){1}";

    static private final String REMOVAL_ID_REGEX = "\\({1}ID:\\d+\\){1}";

    /**
     * Joins the current clock in milliseconds and the counter. For example, millis 5000 with
     * counter 7 gives "5000_7" and leaves the counter at 8. Synchronization keeps two threads from
     * taking the same counter value, and the counter resets to 0 at Long.MAX_VALUE so the
     * increment cannot overflow.
     */
    static private synchronized String getUniqueSequence()
    {
        if (sequence == Long.MAX_VALUE)
        {
            sequence = 0;
        }

        long now = System.currentTimeMillis();

        return String.valueOf(now) + "_" + String.valueOf(sequence++);
    }

    /**
     * The plain-number pattern is tried first, then the ID pattern, and a name matching neither is
     * returned as is. Trimming removes the space that stood before the suffix, so "Prod (ID:4)"
     * yields "Prod".
     */
    static private String filterIdString(String name)
    {
        if (name.matches(MATCHES_SEQ_REGEX)) return name.replaceAll(REMOVAL_SEQ_REGEX, "").trim();
        if (name.matches(MATCHES_ID_REGEX)) return name.replaceAll(REMOVAL_ID_REGEX, "").trim();
        return name;
    }

    /**
     * Updates an environment.
     * 
     * @param connection
     * @param environment details
     * @return updated environment
     * @throws Exception
     */
    static public Environment updateEnvironment(Connection connection, Environment environment)
            throws Exception
    {
        // Writes the name and description for the row with the caller's ID, under whatever commit
        // mode the connection is in. The row count is ignored, so an unknown ID updates nothing
        // and the input is still returned unchanged.
        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "creating prepared statement");
        PreparedStatement statement = connection
                .prepareStatement("update CCS_ENVIRONMENT set NAME = ?, DESCRIPTION = ? where ENVIRONMENT_ID = ?");

        statement.setString(1, environment.getName());
        statement.setString(2, environment.getDescription());
        statement.setLong(3, environment.getID());

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing prepared statement");
        statement.executeUpdate();
        statement.close();

        return environment;
    }

    /**
     * Deletes an environment.
     * 
     * @param connection
     * @param id environment ID
     * @throws Exception
     */
    static public void deleteEnvironment(Connection connection, long id) throws Exception
    {
        // No transaction is opened here. An ID with no matching row deletes nothing, since the row
        // count is ignored.
        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "creating prepared statement");
        PreparedStatement statement = connection
                .prepareStatement("delete from CCS_ENVIRONMENT where ENVIRONMENT_ID = ?");

        statement.setLong(1, id);

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing prepared statement");
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Retrieves a environment by name.
     * 
     * @param connection
     * @param name
     * @return environment, null if not found
     * @throws Exception
     */
    static public Environment getEnvironment(Connection connection, String name) throws Exception
    {
        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "creating prepared statement");
        PreparedStatement statement = connection
                .prepareStatement("select ENVIRONMENT_ID, NAME, DESCRIPTION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ENVIRONMENT where NAME = ?");

        statement.setString(1, name);

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing prepared statement");
        statement.executeQuery();

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "processing query results");
        ResultSet result = statement.getResultSet();
        // Only the first matching row is read. A null return means no environment has this name.
        if (result.next() == false)
        {
            result.close();
            statement.close();
            return null;
        }

        Environment environment = new Environment();
        environment.setID(result.getLong(1));
        environment.setName(result.getString(2));
        environment.setDescription(result.getString(3));

        Timestamp timestamp = result.getTimestamp(4);
        environment.setCreated(timestamp.getTime());
        timestamp = result.getTimestamp(5);
        // CTRL_UPDATE_DT may be null. In that case the updated value is left as the new object's
        // default.
        if (timestamp != null) environment.setUpdated(timestamp.getTime());

        result.close();
        statement.close();

        return environment;
    }

    /**
     * Retrieves a environment by ID.
     * 
     * @param connection
     * @param id
     * @return environment, null if not found
     * @throws Exception
     */
    static public Environment getEnvironment(Connection connection, long id) throws Exception
    {
        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "creating prepared statement");
        PreparedStatement statement = connection
                .prepareStatement("select ENVIRONMENT_ID, NAME, DESCRIPTION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ENVIRONMENT where ENVIRONMENT_ID = ?");

        statement.setLong(1, id);

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing prepared statement");
        statement.executeQuery();

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "processing query results");
        ResultSet result = statement.getResultSet();
        // The row is mapped column for column exactly as in the by-name lookup.
        if (result.next() == false)
        {
            result.close();
            statement.close();
            return null;
        }

        Environment environment = new Environment();
        environment.setID(result.getLong(1));
        environment.setName(result.getString(2));
        environment.setDescription(result.getString(3));

        Timestamp timestamp = result.getTimestamp(4);
        environment.setCreated(timestamp.getTime());
        timestamp = result.getTimestamp(5);
        if (timestamp != null) environment.setUpdated(timestamp.getTime());

        result.close();
        statement.close();

        return environment;
    }

    /**
     * Retrieves the list of environments.
     * 
     * @param connection
     * @return environments
     * @throws Exception
     */
    static public List<Environment> getEnvironments(Connection connection) throws Exception
    {
        ArrayList<Environment> environments = new ArrayList<Environment>();

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "creating statement and executing query");
        Statement statement = connection.createStatement();
        // The query has no ORDER BY, so environments come back in whatever order the database
        // returns them.
        statement
                .executeQuery("select ENVIRONMENT_ID, NAME, DESCRIPTION, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ENVIRONMENT");

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "processing query results");
        ResultSet result = statement.getResultSet();
        // An empty table yields an empty list, never null.
        while (result.next())
        {
            Environment environment = new Environment();
            environment.setID(result.getLong(1));
            environment.setName(result.getString(2));
            environment.setDescription(result.getString(3));

            Timestamp timestamp = result.getTimestamp(4);
            environment.setCreated(timestamp.getTime());
            timestamp = result.getTimestamp(5);
            if (timestamp != null) environment.setUpdated(timestamp.getTime());

            environments.add(environment);
        }
        result.close();
        statement.close();

        return environments;
    }

    /**
     * Adds an environment state to the model database. Note that the database generates the ID
     * automatically.
     * 
     * @param connection
     * @param state details
     * @return environment state
     * @throws Exception
     */
    static public EnvironmentState addEnvironmentState(Connection connection, EnvironmentState state)
            throws Exception
    {
        DatabaseMetaData md = connection.getMetaData();
        boolean isOracle = md.getDatabaseProductName().equals("Oracle");

        // The same transaction pattern as addEnvironment. A transaction the caller already had
        // open is left for the caller to commit or roll back.
        boolean txnRequired = connection.getAutoCommit();

        try
        {
            if (txnRequired) connection.setAutoCommit(false);

            LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                    "creating prepared statement for environment state insert");
            // ACTIVE_FL is written as 1 or 0. getEnvironmentStates treats only 1 as active.
            String SQL = "insert into CCS_ENVIRONMENT_STATE (ENVIRONMENT_ID, NAME, ACTIVE_FL) values (?, ?, ?)";

            PreparedStatement statement = isOracle ? connection
                    .prepareStatement(SQL)
                                                   : connection.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
                                    
            statement.setLong(1, state.getEnvironmentID());
            statement.setString(2, state.getName());
            statement.setInt(3, state.isActive() ? 1 : 0);

            LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                    "executing environment state insert statement");
            statement.execute();

            if (isOracle)
            {
                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "retrieving sequence value");
                
                statement.close();                
                // Same currval approach as in addEnvironment, but using the state table's
                // sequence.
                statement = connection.prepareStatement("SELECT CCSNVRNMNTSTT_ID_SEQ.currval FROM DUAL");
                statement.executeQuery();
                ResultSet result = statement.getResultSet();
                result.next();
                state.setID(result.getInt(1));
                result.close();
                statement.close();
            }
            else
            {
                LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "retrieving generated keys");

                ResultSet result = statement.getGeneratedKeys();
                result.next();
                state.setID(result.getInt(1));
                result.close();
                statement.close();
            }

            if (txnRequired) connection.commit();

            return state;
        }
        catch (Exception e)
        {
            if (txnRequired) connection.rollback();
            throw e;
        }
        finally
        {
            if (txnRequired) connection.setAutoCommit(true);
        }
    }

    /**
     * Updates an environment state.
     * 
     * @param connection
     * @param state details
     * @return resolved environment state
     * @throws Exception
     */
    static public EnvironmentState updateEnvironmentState(Connection connection,
                                                          EnvironmentState state) throws Exception
    {
        // Applies the same transaction-ownership rule as addEnvironmentState to a single update.
        // The state ID selects the row, and the environment ID of the state is never changed.
        boolean txnRequired = connection.getAutoCommit();

        try
        {
            if (txnRequired) connection.setAutoCommit(false);

            LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                    "creating prepared statement for environment insert");
            PreparedStatement statement = connection
                    .prepareStatement("update CCS_ENVIRONMENT_STATE set NAME = ?, ACTIVE_FL = ? where STATE_ID = ?");

            statement.setString(1, state.getName());
            statement.setInt(2, state.isActive() ? 1 : 0);
            statement.setLong(3, state.getID());

            LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                    "executing environment state update statement");
            statement.execute();
            statement.close();

            if (txnRequired) connection.commit();

            return state;
        }
        catch (Exception e)
        {
            if (txnRequired) connection.rollback();
            throw e;
        }
        finally
        {
            if (txnRequired) connection.setAutoCommit(true);
        }
    }

    /**
     * Deletes an environment state.
     * 
     * @param connection
     * @param id state ID
     * @throws Exception
     */
    static public void deleteEnvironmentState(Connection connection, long id) throws Exception
    {
        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                "creating prepared statement for environment state deletion");
        // Unlike the update, no transaction is opened here; the delete runs under the connection's
        // current commit mode.
        PreparedStatement statement = connection
                .prepareStatement("delete from CCS_ENVIRONMENT_STATE where STATE_ID = ?");

        statement.setLong(1, id);

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG,
                "executing environment state delete statement");
        statement.execute();
        statement.close();
    }

    /**
     * Retrieves the states of a environment.
     * 
     * @param connection
     * @param id environment ID
     * @return list of states
     * @throws Exception
     */
    static public List<EnvironmentState> getEnvironmentStates(Connection connection,
                                                              long id) throws Exception
    {
        ArrayList<EnvironmentState> states = new ArrayList<EnvironmentState>();

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "creating statement and executing query");
        // Returns every state row for the given environment ID in database order, or an empty list
        // when there are none.
        PreparedStatement statement = connection.
               prepareStatement("select STATE_ID, ENVIRONMENT_ID, NAME, ACTIVE_FL, CTRL_INSERT_DT, CTRL_UPDATE_DT from CCS_ENVIRONMENT_STATE where ENVIRONMENT_ID = ?");

        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "executing statement");
        statement.setLong(1, id);
        statement.execute();
        
        LoggingUtil.log(EnvironmentJdbc.class, Level.DEBUG, "processing query results");
        ResultSet result = statement.getResultSet();
        while (result.next())
        {
            EnvironmentState state = new EnvironmentState();
            state.setID(result.getLong(1));
            state.setEnvironmentID(result.getLong(2));
            state.setName(result.getString(3));
            // Any ACTIVE_FL value other than 1 maps to inactive.
            state.setActive(result.getInt(4) == 1);

            Timestamp timestamp = result.getTimestamp(5);
            state.setCreated(timestamp.getTime());
            timestamp = result.getTimestamp(6);
            if (timestamp != null) state.setUpdated(timestamp.getTime());

            states.add(state);
        }
        result.close();
        statement.close();

        return states;
    }
}
