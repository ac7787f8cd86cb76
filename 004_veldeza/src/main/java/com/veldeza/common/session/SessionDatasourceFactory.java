package com.veldeza.common.session;

import com.veldeza.common.company.datasource.CompanyDatasourceFactory;
import com.veldeza.common.model.db.master.Server;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Builds the Hikari pool for the server that stores the web sessions.
 */
public class SessionDatasourceFactory extends CompanyDatasourceFactory {

	@Override
	protected String getPoolPrefix() {
		return "SessionDatasource";
	}

	public HikariDataSource createSessionDataSource(Server server) {
		return createCompanyDataSource(server);
	}
}
