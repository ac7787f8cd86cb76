package com.veldeza.common.session;

import com.veldeza.common.company.datasource.CompanyDatasourceFactory;
import com.veldeza.common.model.db.master.Server;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Builds the Hikari pool for the server that stores the web sessions, the way the company pools are
 * built but under its own pool name.
 */
public class SessionDatasourceFactory {

	/**
	 * Only the pool prefix changes. Every other pool setting comes from CompanyDatasourceFactory,
	 * so pools named SessionDatasource are the session pools.
	 */
	private final CompanyDatasourceFactory pools = new CompanyDatasourceFactory() {
		@Override
		protected String getPoolPrefix() {
			return "SessionDatasource";
		}
	};

	/**
	 * The pool is built from the server row in the same way as a company database pool.
	 */
	public HikariDataSource createSessionDataSource(Server server) {
		return pools.createCompanyDataSource(server);
	}
}
