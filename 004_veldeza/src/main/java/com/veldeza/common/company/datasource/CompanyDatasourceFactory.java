package com.veldeza.common.company.datasource;

import com.veldeza.common.model.db.master.Server;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the Hikari pool for a company database server; connections carry the configured
 * connection attributes (host, program name) so they can be told apart on the server.
 */
public class CompanyDatasourceFactory {

	/**
	 * Insertion order is kept, so the attribute string always lists host before program_name.
	 */
	private final Map<String, String> connectionAttributes = new LinkedHashMap<>();
	/**
	 * Held as Object because Hikari's setMetricRegistry takes Object.
	 */
	private Object metricRegistry;

	/**
	 * A second call overwrites both values.
	 */
	public void addConnectionAttributes(String host, String programName) {
		connectionAttributes.put("host", host);
		connectionAttributes.put("program_name", programName);
	}

	public void setMetricRegistry(Object metricRegistry) {
		this.metricRegistry = metricRegistry;
	}

	/**
	 * Start of every pool name; subclasses override it to tell their pools apart.
	 */
	protected String getPoolPrefix() {
		return "CompanyDatasource";
	}

	/**
	 * The server's ip on port 3306; the schema is chosen per connection, so the url points at
	 * information_schema.
	 */
	protected String getJdbcUrl(Server server) {
		// The port is always 3306.
		return "jdbc:mariadb://" + server.getIp() + ":3306/information_schema?useUnicode=true&characterEncoding=UTF-8";
	}

	public HikariConfig getHikariConfig(Server server, String poolSuffix) {
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(getJdbcUrl(server));
		config.setUsername(server.getDb_username());
		config.setPassword(server.getDb_password());
		config.addDataSourceProperty("useServerPrepStmts", "true");
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("prepStmtCacheSize", "250");
		config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
		config.addDataSourceProperty("rewriteBatchedStatements", "true");
		if (!connectionAttributes.isEmpty()) {
			// Joined as key:value pairs, e.g. "host:web1,program_name:api".
			config.addDataSourceProperty("connectionAttributes", connectionAttributes.entrySet().stream()
					.map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",")));
		}
		// createCompanyDataSource passes "." plus the server id, giving e.g.
		// "CompanyDatasource.db1.42".
		config.setPoolName(getPoolPrefix() + "." + server.getHostname() + poolSuffix);
		return config;
	}

	public HikariDataSource createCompanyDataSource(Server server) {
		HikariConfig config = getHikariConfig(server, "." + server.getId());
		if (metricRegistry != null) {
			config.setMetricRegistry(metricRegistry);
		}
		// Each call opens a new pool; the caller owns it and closes it.
		return new HikariDataSource(config);
	}
}
