/*
 * Hands out connections from a Hikari pool chosen by the session server bound to the calling
 * thread, creating one pool per server id on first use through the session datasource factory. A
 * server must be bound with ThreadLocalStorage.setSessionServer before any getConnection call, and
 * every returned connection is switched to the sr_session catalog. All pools are closed when the
 * bean is destroyed.
 */
package com.veldeza.boot;

import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.session.SessionDatasourceFactory;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * The sr_session_datasource: connections to the sr_session database of the server bound to the
 * current thread (ThreadLocalStorage), one pool per server.
 */
public class SessionDatasource extends AbstractDataSource {

	private static final String SESSION_DATABASE = "sr_session";

	@Autowired
	private SessionDatasourceFactory sessionDatasourceFactory;

	private final ConcurrentHashMap<Long, HikariDataSource> dataSources = new ConcurrentHashMap<>();

	private HikariDataSource currentDataSource() {
		Server server = ThreadLocalStorage.getSessionServerData();
		if (server == null) {
			throw new IllegalStateException("No session server bound to the current thread");
		}
		// Pools are keyed by id only, so a later Server with the same id but different settings
		// reuses the first pool.
		return dataSources.computeIfAbsent(server.getId(), id -> sessionDatasourceFactory.createSessionDataSource(server));
	}

	@Override
	public Connection getConnection() throws SQLException {
		return withSessionDatabase(currentDataSource().getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return withSessionDatabase(currentDataSource().getConnection(username, password));
	}

	// the pool's url may name another database (information_schema)
	private Connection withSessionDatabase(Connection con) throws SQLException {
		try {
			if (!SESSION_DATABASE.equals(con.getCatalog())) {
				con.setCatalog(SESSION_DATABASE);
			}
			return con;
		} catch (SQLException e) {
			// Closing returns the connection to its pool instead of leaving it checked out when
			// the catalog switch fails.
			con.close();
			throw e;
		}
	}

	@PreDestroy
	public void close() {
		dataSources.values().forEach(HikariDataSource::close);
	}
}
