/*
 * Routes each JDBC connection request to a per-server Hikari pool chosen from the current
 * context's CompanyServer, then switches the connection's catalog to the tenant. A subclass
 * supplies getCurrentCompanyServer. determineTargetDataSource looks up that server id in a Guava
 * cache of master Server records, and getDataSourceByServer maps the Server to a pool held in
 * customResolvedDataSources. It replaces the pool when the server's URL or credentials change. The
 * cache and the pool map are shared across threads, and both pool replacement and getStats
 * synchronize on this instance. cleanUp drains and closes every pool when the bean is destroyed.
 */
package com.veldeza.common.company.datasource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Server;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.MetricsTrackerFactory;
import com.zaxxer.hikari.metrics.micrometer.MicrometerMetricsTrackerFactory;

import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.Assert;

public abstract class CompanyDatasource extends AbstractRoutingDataSource {
	private final static Logger _logger = LoggerFactory.getLogger(CompanyDatasource.class);

	private CompanyDatasourceFactory companyDatasourceFactory;

    /**
     * Running totals used only to number the create and close log messages; they are never reset.
     */
    private final AtomicInteger seqDatasourceCreated = new AtomicInteger(0);
    private final AtomicInteger seqDatasourceClosed = new AtomicInteger(0);

    /**
     * Values are wrapped in Optional because a Guava loading cache cannot hold null. An unknown
     * server id is cached as empty and makes determineTargetDataSource throw until the entry is
     * refreshed or expires.
     */
    private final LoadingCache<Long, Optional<Server> > cacheServer;
    private final Optional<PrometheusMeterRegistry> registry;

    public CompanyDatasource(MasterBaseDao masterBaseDao, CompanyDatasourceFactory companyDatasourceFactory) {
        this(masterBaseDao, companyDatasourceFactory, null);
    }

    public CompanyDatasource(MasterBaseDao masterBaseDao, CompanyDatasourceFactory companyDatasourceFactory, PrometheusMeterRegistry registry ) {
        // The base class's afterPropertiesSet rejects a missing targetDataSources map, so an empty
        // one is set to satisfy it.
        this.setTargetDataSources(new HashMap<>()); // we use customResolvedDataSources instead of default resolved datasources.

        this.companyDatasourceFactory = companyDatasourceFactory;

		CacheLoader<Long, Optional<Server> > loader = new  CacheLoader<Long, Optional<Server>>() {
			// Counts consecutive refreshes that fell back to the old value after a connection
			// failure, and a successful reload resets it to zero. It is one counter shared by all
			// server ids.
			private AtomicInteger counter = new AtomicInteger(0);

			@Override
			public Optional<Server> load(Long idServer) {
				try {

					return Optional.ofNullable(masterBaseDao.getItem(idServer, Server.class));

				} catch (DataAccessException e) {
					// When an error occur it is logged and we return an empty one
					_logger.error("Error loading server {}", idServer, e);
					return Optional.empty();
				}
			}

			@Override
			public ListenableFuture<Optional<Server>> reload(Long idServer, Optional<Server> oldValue) {

				Preconditions.checkNotNull(idServer);
				Preconditions.checkNotNull(oldValue);
				Optional<Server> res;
				try {

					res = Optional.ofNullable(masterBaseDao.getItem(idServer, Server.class));
					counter.set(0);

				} catch (BaseException e) {

					// Only a connection failure with an earlier value present keeps the old
					// Server; any other BaseException propagates out of reload. Example: with the
					// master database unreachable, refreshes 1 to 5 log a warning, the sixth and
					// later log an error, and each keeps serving the previous record.
					if ( e.getCause() != null && e.getCause() instanceof CannotGetJdbcConnectionException && oldValue.isPresent() ){
						if ( counter.get() < 5 ) {
							// We log as warn the first 5 time,
							_logger.warn("Error loading server {} cause CannotGetJdbcConnectionException. We return the old value", idServer, e);
						} else {
							// we log as error from the 6th time on
							_logger.error("Error loading server {} cause CannotGetJdbcConnectionException. We return the old value", idServer, e);
						}
						res = oldValue;
						counter.incrementAndGet();

					} else {
						throw e;
					}

				} catch (DataAccessException e) {
					// When an error occur it is logged and we return an empty one
					_logger.error("Error loading server {}", idServer, e);
					// Other data-access failures replace the entry with an empty Optional, so
					// routing to this server fails until a later load or refresh succeeds.
					res = Optional.empty();
				}

				return Futures.immediateFuture(res);
			}
		};
        this.registry = Optional.ofNullable(registry);

        // An entry is refreshed on the first access at least 60 seconds after it was written.
        // After 120 seconds it is dropped, and the next access loads it again synchronously
        // through load.
        this.cacheServer = CacheBuilder.newBuilder()
            .refreshAfterWrite(Duration.ofSeconds(60))
			.expireAfterWrite(Duration.ofSeconds(120))
			.recordStats()
			.build(loader);

		// Cache metrics are exported only when a registry was passed; recordStats is what makes
		// the hit and miss counts available.
		if ( registry != null ) {
			GuavaCacheMetrics.monitor(registry, cacheServer,
				"CompanyDatasource.cacheServer");
		}
	}
    // cache to store the DataSources, the key is the server id
    private final ConcurrentHashMap<Long, HikariDataSource> customResolvedDataSources = new ConcurrentHashMap<>();

    /**
     * Closes every cached datasource, waiting for its active connections to drain first.
     */
    @PreDestroy
    public void cleanUp() {
        _logger.info("START CompanyDatasource.cleanup");
        if ( customResolvedDataSources != null ) {
            // Each pool is handled on its own: a failure is logged and the remaining pools are
            // still closed, and the return statements inside the lambda only move on to the next
            // entry.
            customResolvedDataSources.entrySet().forEach(e -> {
                try {
                    Long idServer = e.getKey();
                    HikariDataSource ds = e.getValue();
                    if (ds.isClosed()) {
                        _logger.info("HikariDataSource {} for server {} is alread closed", ds.getPoolName(), idServer);
                        return;
                    }

                    _logger.info("HikariDataSource {} for server {} check for activeConnections", ds.getPoolName(), idServer);

                    // Polls at most 29 times with a one-second pause, so a busy pool waits about
                    // 29 seconds at most and is then closed whether or not connections are still
                    // active.
                    for (int i = 1; i < 30; i++) {
                        int activeConnections = ds.getHikariPoolMXBean().getActiveConnections();
                        if (activeConnections == 0) {
                            _logger.info("HikariDataSource {} for server {} found zero activeConnections", ds.getPoolName(), idServer);
                            break;
                        }
                        _logger.warn("{} try to closed datasource for server {} pointing at {} but found {} active connections so we wait 1 second", i, idServer, ds.getJdbcUrl(), activeConnections);
                        // An interrupt during the pause is logged and the polling loop carries on.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            logger.warn("interrupted while waiting", ie);
                        }
                    }

                    _logger.info("HikariDataSource {} for server {} closing...", ds.getPoolName(), idServer);
                    ds.close();
                    _logger.info("closed " + seqDatasourceClosed.incrementAndGet() + " datasource for server {} pointing at {} cause cleanup", idServer, ds.getJdbcUrl());
                    return;
                } catch (Exception ex) {
                    _logger.error("Error during datasource closing", ex);
                }
            });
            _logger.info("END CompanyDatasource.cleanup");
        }
    }
    /**
     * determineCurrentLookupKey() method, which should return the key for the currently determined target DataSource
     */
    @Override
    protected CompanyServer determineCurrentLookupKey() {
        CompanyServer companyServer = getCurrentCompanyServer();
        if (companyServer == null) {
            throw new IllegalStateException();
        }
        return companyServer;
    }

    /**
     * Returns the {@link CompanyServer} of the current context
     */
    protected abstract CompanyServer getCurrentCompanyServer();

    /**
     * Overrides the base class lookup that would use the resolved target map;
     * super.getConnection() calls this to pick the pool.
     */
    protected DataSource determineTargetDataSource() {

        Assert.notNull(customResolvedDataSources, "DataSource router not initialized");

        Object lookupKey = determineCurrentLookupKey();
        CompanyServer companyServer = (CompanyServer) lookupKey;
        if (companyServer == null) {
            throw new IllegalStateException();
        }
        // The server id is the cache key, and a null id is rejected here with
        // IllegalStateException before it reaches the cache, which does not accept null keys.
        if (companyServer.getServerId() == null) {
            throw new IllegalStateException();
        }

		Optional<Server> optServer;
		try {

			// May trigger a synchronous load or refresh through the loader defined in the
			// constructor.
			optServer = this.cacheServer.get(companyServer.getServerId());

		} catch (ExecutionException ee) {

			// ExecutionException wraps a checked exception thrown by the loader; it is rethrown
			// unchecked with the server id added for context.
			throw new RuntimeException("Unable to load server from cache for " + companyServer.getServerId(), ee);

		}

		if ( !optServer.isPresent() ){
			throw new IllegalStateException();
		}else {
			Server server = optServer.get();

			return this.getDataSourceByServer(server);
		}
	}

    public HikariDataSource getDataSourceByServer(Server server ) {

        HikariDataSource res;
        // computeIfAbsent builds at most one pool per server id even when several threads ask at
        // once, because other updates to that key wait while the factory runs.
        res = customResolvedDataSources.computeIfAbsent(server.getId(), (serverId)-> {
            HikariDataSource ds = getCompanyDataSource(server);
            _logger.info("created " + seqDatasourceCreated.incrementAndGet() + " new datasource for server {} pointing at {}", server.getId(), ds.getJdbcUrl() );

            return ds;
        });

        // A cached pool is reused only while it runs and its URL, username and password still
        // match what the factory would build from the current Server record. For example, a server
        // whose password changed in the master data gets a new pool on the first lookup after its
        // cache entry refreshes.
        if ( res.isRunning() && isDataSourceCompatibleWithServer(res, server)) {

            _logger.trace("returned datasource for server {} pointing at {}", server.getId(), res.getJdbcUrl() );
            return res;

        } else {

            _logger.info("datasource for server {} is not compatible with the one in cache: we remove and close it", server.getId());

            HikariDataSource ds;
            synchronized (this) {
                HikariDataSource current = customResolvedDataSources.get(server.getId());
                // Another thread may already have swapped in a fresh pool while this one waited
                // for the lock, and reusing that pool avoids closing one that is in use.
                if (current != null && current != res && current.isRunning() && isDataSourceCompatibleWithServer(current, server)) {
                    return current;
                }
                try {
                    // The stale pool is closed without the drain loop that cleanUp uses. A failure
                    // while removing or closing it is logged, and a new pool is still built.
                    HikariDataSource removed = customResolvedDataSources.remove(server.getId());
                    removed.close();
                    _logger.info("closed " + seqDatasourceClosed.incrementAndGet() + " datasource for server {} pointing at {} cause not compatible", server.getId(), removed.getJdbcUrl());
                } catch (Exception e) {
                    logger.error("Error during datasource closing", e);
                }

                ds = getCompanyDataSource(server);
                customResolvedDataSources.put(server.getId(), ds);
				// When a registry was given to the constructor, the replacement pool reports its
				// pool metrics to it through a Micrometer tracker.
				if (registry.isPresent()) {
					MetricsTrackerFactory metricsTrackerFactory = new
						MicrometerMetricsTrackerFactory(
						registry.get());

					ds.setMetricsTrackerFactory(metricsTrackerFactory);
				}
                _logger.info("created " + seqDatasourceCreated.incrementAndGet() + " new datasource for server {} pointing at {}", server.getId(), ds.getJdbcUrl());
            }

            return ds;
        }

    }

    private  boolean isDataSourceCompatibleWithServer(HikariDataSource res, Server server) {

        // A fresh config is built from the current Server record only to compare connection
        // settings; no pool is created here.
        final HikariConfig _newHikariConfig = companyDatasourceFactory.getHikariConfig(server, "");


		// A difference in URL, username or password makes the pool incompatible; pool sizes and
		// timeouts are not compared.
		if (!_newHikariConfig.getJdbcUrl().equals(res.getJdbcUrl())) {
			return false;
		}
		if (!_newHikariConfig.getUsername().equals(res.getUsername())) {
			return false;
		}
		if (!_newHikariConfig.getPassword().equals(res.getPassword())) {
			return false;
		}

        return true;
    }

    private HikariDataSource getCompanyDataSource(final Server server) {

        return companyDatasourceFactory.createCompanyDataSource(server);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The base class routes through determineTargetDataSource to obtain a connection from the
        // server's pool.
        Connection con =  super.getConnection();
        try {
            this.setCatalog(con);
            return con;
        } catch (SQLException e) {
            // If switching the catalog fails, the connection is handed back so the pool does not
            // lose it, and the error is rethrown.
            DataSourceUtils.releaseConnection(con, this);
            throw e;
        }
    }

    private void setCatalog(Connection res) throws SQLException {
        CompanyServer currentCompanyServer = this.getCurrentCompanyServer();

        // A tenant name selects that catalog; without one, the connection is pointed at
        // information_schema rather than left on whichever catalog it had.
        if ( currentCompanyServer.getTenantName().isPresent()){
            String tenantName = currentCompanyServer.getTenantName().get();

			_logger.trace("for connection [{}] at {} catalog is {}", res.toString(), res.getMetaData().getURL(), tenantName);

            // Skipping setCatalog when the catalog already matches avoids an extra call on the
            // connection.
            if ( tenantName.equals(res.getCatalog()) ) {
                // the database is already the default one
                return;
            }

            res.setCatalog(tenantName);
        }else {

			_logger.trace("for connection [{}] at {} catalog is information_schema", res.toString(), res.getMetaData().getURL(), res.getClientInfo());

            if ( "information_schema".equals(res.getCatalog()) ) {
                // the database is already the default one
                return;
            }
            res.setCatalog("information_schema");
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Routes the same way but with explicit credentials, then applies the same catalog rule.
        Connection res = super.getConnection(username, password);
        this.setCatalog(res);

        return res;
    }

	/**
	 * Synchronized on the same monitor as pool replacement in getDataSourceByServer, so the report
	 * is not built halfway through a swap.
	 */
	public synchronized String getStats() {

        StringBuilder sb = new StringBuilder();
        if (this.cacheServer.size() == 0) {
            sb.append("CompanyDatasource cache is empty");
        } else {
            // Writes one line per cached server id. For example, id 7 holding a Server gives
            // "Server 7 has <hostname> linked to <ip> <db_url>", and an empty Optional gives the
            // no-server line.
            sb.append(this.cacheServer.asMap().entrySet().stream().map(e -> {
                Long key = e.getKey();
                Optional<Server> value = e.getValue();

                if (!value.isPresent()) {
                    return "CompanyDatasource: Server " + key.toString() + " has no server in cache";
                } else {
                    Server s = value.get();
                    return "Server " + key.toString() + " has " + s.getHostname() +  " linked to " + s.getIp() + " " +s.getDb_url();
                }
            }).collect(Collectors.joining("\n")));
        }

        sb.append("\n");

		if ( this.customResolvedDataSources.isEmpty()) {

			sb.append("customResolvedDataSources is empty");

		} else {

			// Each pool is rendered by toStringHikariDataSource under its server id, one per line.
			sb.append(this.customResolvedDataSources.entrySet().stream().map(e->{
				HikariDataSource ds = e.getValue();
				return CompanyDatasource.toStringHikariDataSource(e.getKey().toString(), ds);
			}).collect(Collectors.joining("\n")));
		}

		return sb.toString();
	}

	public static String toStringHikariDataSource(String name, HikariDataSource ds) {
		MoreObjects.ToStringHelper res = MoreObjects.toStringHelper("HikariDataSource for server " + name)
				.add("connectionTimeout", ds.getConnectionTimeout())
				.add("idleTimeout", ds.getIdleTimeout())
				.add("heathCheckProperties", ds.getHealthCheckProperties())
				.add("maximumPoolSize", ds.getMaximumPoolSize())
				.add("maxLifetime", ds.getMaxLifetime())
				.add("minimumIdle", ds.getMinimumIdle())
				.add("validationTimeout", ds.getValidationTimeout());

		// Live connection counts are added only when the pool's MXBean is available; Hikari
		// returns null for it before the pool has started.
		if ( ds.getHikariPoolMXBean() != null ) {
			res
							.add("activeConnections", ds.getHikariPoolMXBean().getActiveConnections())
							.add("idleConnections", ds.getHikariPoolMXBean().getIdleConnections())
							.add("threadsAwaitingConnection", ds.getHikariPoolMXBean().getThreadsAwaitingConnection())
							.add("totalConnections", ds.getHikariPoolMXBean().getTotalConnections());
		}
		return res.toString();
	}

	/**
	 * Passes the registry to the factory for pools created later and to existing pools that have
	 * none. Pools that already have a registry are left alone, because Hikari lets a started
	 * pool's registry be set only once.
	 */
	public void setMetricRegistry(Object metricRegistry) {
		 companyDatasourceFactory.setMetricRegistry(metricRegistry);

		 customResolvedDataSources.entrySet().forEach(e->{
			 if( e.getValue().getMetricRegistry() == null ) {
				 e.getValue().setMetricRegistry(metricRegistry);
			 }
         });
	}
}
