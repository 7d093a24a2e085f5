/*
 * Supplies selector endpoints by reading every assigned logical server endpoint from a database
 * reached through JNDI. The constructor performs the lookup once and keeps the DataSource. Each
 * call to getSelectorEndpoints then borrows a connection, runs one join query, builds a
 * SelectorEndpoint per row with any stored password decrypted, and closes the statement and
 * connection before returning.
 */
package com.talrero.ccs.engine;

import com.talrero.ccs.common.IEndpointSelector;
import com.talrero.ccs.common.SelectorEndpoint;
import com.talrero.optimize.common.Encryptor;
import com.talrero.ccs.engine.conf.ModelRepositoryProperties;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.WmSecureString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * EndpointSelector implementation that reads the endpoints from
 * the data source found through a JNDI lookup.
 */
public class EndpointSelector implements IEndpointSelector
{
    /**
     * Property names read from ModelRepositoryProperties; the value of the first is also placed
     * into the JNDI environment under that same key.
     */
    private static final String INITIAL_FACTORY = "java.naming.factory.initial";
	private static final String JNDI_PARAMETERS = "jndi.lookup.params";
	private static final String JNDI_DATASOURCE = "jndi.datasource";

	/**
	 * Set once by the constructor; a failed lookup makes construction throw rather than leaving
	 * this unset.
	 */
	protected DataSource source;

    public EndpointSelector() {
        initDataSource();
    }

    /**
     * Builds the JNDI environment from optional properties, looks up the data source named by
     * jndi.datasource, and closes the context whether or not the lookup succeeds. Any exception is
     * logged and rethrown wrapped, so a failed lookup makes the constructor throw.
     */
    private void initDataSource() {
        ModelRepositoryProperties properties = ModelRepositoryProperties.instance();
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            String namingFactory = properties.getProperty(INITIAL_FACTORY);
            if (namingFactory != null && namingFactory.length() > 0) {
                env.put(INITIAL_FACTORY, namingFactory );    
            }
            String params = properties.getProperty(JNDI_PARAMETERS);
            if (params != null && params.length() > 0) {
                LoggingUtil.log(this.getClass(), Level.DEBUG, "setting up jndi lookup parameters");
                // The parameter string is a comma-separated list of key=value pairs; each entry is
                // trimmed and split at its first '=', so "a=1, b=x=y" gives key a with value 1 and
                // key b with value x=y. An entry without '=' makes substring throw, which ends
                // initialisation through the catch below.
                String[] entries = params.split(",");
                for (String entry : entries) {
                    entry = entry.trim();
                    int delim = entry.indexOf('=');
                    String key = entry.substring(0, delim);
                    String value = entry.substring(delim+1);
                    LoggingUtil.log(this.getClass(), Level.DEBUG, "adding parameter key " + key);
                    env.put(key, value);
                }
            }
            
            String ds = properties.getProperty(JNDI_DATASOURCE);
            LoggingUtil.log(this.getClass(), Level.DEBUG, "performing jndi lookup for datasource: "+ds);
            Context context = new InitialContext(env);
            try {
                this.source = (DataSource) context.lookup(ds);
            } finally {
                // Closed in finally so the context is released even when the lookup or the cast
                // fails.
                context.close();
            }
            
            return;
        }
        catch (Exception e) {
            LoggingUtil.log(this.getClass(), Level.ERROR, "Cannot initialize data source", e);
            throw new RuntimeExceptionAdapter(e);
        }
    }

    /**
	 * Retrieves the data for all endpoints that are assigned to
	 * a physical server, with stored passwords decrypted.
	 * @return the SelectorEndpoint[] array of selector endpoints
	 */
	public SelectorEndpoint[] getSelectorEndpoints() {
	    Connection connection = null;
	    PreparedStatement statement = null;
	    ArrayList<SelectorEndpoint> selectors = new ArrayList<SelectorEndpoint>();
	    
		try {
		    LoggingUtil.log(this.getClass(), Level.DEBUG, "getting connection from pool");
	       	connection = source.getConnection();

	        LoggingUtil.log(this.getClass(), Level.DEBUG, "creating statement and executing query");

	        // Inner joins across endpoint, logical server, assignment, physical server and
	        // environment return only endpoints that have an assignment whose physical server
	        // belongs to an environment; the twelve selected columns are read back in exactly this
	        // order.
	        statement = connection.prepareStatement(
	                "select " +
	                "E.NAME, " +
	                "LS.NAME, " +
	                "LS.TYPE_CD, " +
	                "LSE.NAME, " +
	                "LSE.TYPE_CD, " +
	                "PS.HOST, " +
	                "LSE.PROTOCOL, " +
	                "LSE.PORT, " +
	                "LSE.PATH, " +
	                "LSE.CONTAINER, " +
	                "LSE.USER_ID, " +
	                "LSE.PASSWORD " +
	                "from " +
	                "CCS_LOGICAL_SERVER_ENDPOINT LSE, " +
	                "CCS_LOGICAL_SERVER LS, " +
	                "CCS_SERVER_ASSIGNMENT SA, " +
	                "CCS_PHYSICAL_SERVER PS, " +
	                "CCS_ENVIRONMENT E " +
	                "where " +
	                "LS.LOGICAL_SERVER_ID = LSE.LOGICAL_SERVER_ID " +
	                "and LSE.ASSIGNMENT_ID = SA.ASSIGNMENT_ID " +
	                "and SA.PHYSICAL_SERVER_ID = PS.PHYSICAL_SERVER_ID " +
	                "and E.ENVIRONMENT_ID = PS.ENVIRONMENT_ID");
			LoggingUtil.log(this.getClass(), Level.DEBUG, "executing prepared statement for query");
			statement.executeQuery();
			// idx walks columns 1 to 12 in select order and is reset after each row, so reordering
			// the select list means reordering the setters too.
			int idx = 0;
			// Get the result set
			ResultSet result = statement.getResultSet();
			// create a selector endpoint for each row
			while (result.next()) {
				SelectorEndpoint selector = new SelectorEndpoint();
				
				idx++;
				selector.setEnvironmentName(result.getString(idx));
				idx++;
				selector.setLogicalServerName(result.getString(idx));
				idx++;
				selector.setLogicalServerType(result.getString(idx));
				idx++;
				selector.setName(result.getString(idx));
				idx++;
				selector.setType(result.getString(idx));
				idx++;
				selector.setHost(result.getString(idx));
				idx++;
				selector.setProtocol(result.getString(idx));
				idx++;
				selector.setPort(result.getLong(idx));
				idx++;
				selector.setPath(result.getString(idx));
				idx++;
				selector.setContainer(result.getString(idx));
				idx++;
				selector.setUserID(result.getString(idx));
				idx++;
				String pw = result.getString(idx);
				// Non-empty passwords are decrypted before being handed out; null or empty values
				// are passed through unchanged.
				if (pw != null && pw.length() > 0) {
					Encryptor encryptor = new Encryptor();
					WmSecureString secure = encryptor.decrypt(new WmSecureString(pw));
					selector.setPassword(secure.toString());
				}
				else {
					selector.setPassword(pw);
				}
				selectors.add(selector);
				idx = 0;
			}
			result.close();
			
			return selectors.toArray(new SelectorEndpoint[selectors.size()]);
		} catch (Exception e) {
	        // Any failure, including one during decryption, is logged and rethrown wrapped, so the
	        // caller never receives a partial array.
	        LoggingUtil.log(this.getClass(), Level.ERROR, "Cannot get endpoints!!!", e);
	        throw new RuntimeExceptionAdapter(e);
		} finally {
	        LoggingUtil.log(this.getClass(), Level.DEBUG, "returning connection to pool");
	        
	        // Statement and connection are closed here on both success and failure; a close
	        // failure is only logged as a warning and neither replaces the returned array nor
	        // hides an exception already thrown.
	        try {
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
    	        LoggingUtil.log(this.getClass(), Level.WARN, "Exception caught during connection close", e);
            }
		}
	}
}
