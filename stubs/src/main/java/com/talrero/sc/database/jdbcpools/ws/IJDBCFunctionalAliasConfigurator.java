// Stand-in for outside code: the service that manages JDBC functional alias configurations.
package com.talrero.sc.database.jdbcpools.ws;

import com.talrero.sc.database.jdbcpools.alias.AliasConfigException;

public interface IJDBCFunctionalAliasConfigurator {

	JDBCFunctionalAliasConfigBean createAliasConfig() throws AliasConfigException;

	void deleteAliasConfig(String filename) throws AliasConfigException;

	void deleteAliasConfig(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException;

	JDBCFunctionalAliasConfigBean[] getAliasConfigs() throws AliasConfigException;

	JDBCFunctionalAliasConfigBean[] getFilteredAliasConfigs(Object filter) throws AliasConfigException;

	JDBCFunctionalAliasConfigBean loadAliasConfig(String filename) throws AliasConfigException;

	void saveAliasConfig(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException;

	void validate(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException;
}
