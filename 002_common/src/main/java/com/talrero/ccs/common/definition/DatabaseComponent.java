package com.talrero.ccs.common.definition;

/**
 * Returns information about a database component set
 * in the Database Settings configuration.
 */
public class DatabaseComponent {

    /**
     * The fields have package access, so classes in this package can read and write them without
     * the setters.
     */
    String name;
    String description;
    String pool;
    /**
     * The access field backs both getReadOnly and setReadOnly, so the field name and the accessor
     * names differ.
     */
    String access;
	String isolation;
	String commit;
	String catalog;



    /**
     * @return returns the read only attribute
     */
    public String getReadOnly() {
        // This returns the stored string as it is; it is not turned into a boolean.
        return access;
    }

    /**
     * @param access The value of the read only attribute of the component.
     */
    public void setReadOnly(String access) {
        this.access = access;
    }

    /**
     * @return Returns the default catalog.
     */
    public String getDefaultCatalog() {
        return catalog;
    }

    /**
     * @param catalog The default catalog for the component.
     */
    public void setDefaultCatalog(String catalog) {
        this.catalog = catalog;
    }

    /**
     * @return Returns the auto commit mode.
     */
    public String getAutoCommit() {
        return commit;
    }

    /**
     * @param commit The auto commit mode.  Must be true or false
     */
    public void setAutoCommit(String commit) {
        // The value is stored without checking that it is "true" or "false", so callers must check
        // it themselves.
        this.commit = commit;
    }

    /**
     * @return Returns the description of the component.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description of the component.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * @return Returns the transaction isolation level.
     */
    public String getTxnIsolation() {
        return isolation;
    }


    /**
     * @param isolation The transaction isolation level.
     */
    public void setTxnIsolation(String isolation) {
        this.isolation = isolation;
    }

    /**
     * @return Returns the name of the database component.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Sets the name of the database component.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the connection pool.
     */
    public String getConnectionPool() {
        return pool;
    }

    /**
     * @param pool Sets the connection pool for the component.
     */
    public void setConnectionPool(String pool) {
        this.pool = pool;
    }
}
