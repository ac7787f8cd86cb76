/*
 * Creates and caches one HikariCP connection pool per Server id, building it on first request and
 * closing every cached pool when the bean is destroyed. getSessionDataSource first checks the
 * concurrent map without a lock, then checks again under a lock on the class object, so only one
 * thread builds the pool for an id. The JDBC URL comes either from the server record or from its
 * IP. Servers whose hostname differs from this machine get pools that release idle connections.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.model.db.master.Server;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SessionDatasourceService
{
	
	private static final Logger logger = LoggerFactory.getLogger( SessionDatasourceService.class.getName() );
	
	/**
	 * When true, the server's stored db_url is used as given; otherwise (the default, false) a
	 * MySQL URL on port 3306 is built from the server's IP.
	 */
	@Value( value="${sr.sessiondao.use_db_url:false}")
	private boolean useDbUrlForCompanyServerDao;

	/**
	 * Counts pool creations per server id; it is read and written only inside the synchronized
	 * block below.
	 */
	public final Map<Long, AtomicInteger> map = new HashMap<>();
	
	public final ConcurrentMap<Long, HikariDataSource> mapDatasource = new ConcurrentHashMap<>();
	
	@PreDestroy
	public void cleanUp()
	{
		mapDatasource.values().forEach( ds -> {
			try {
				// Each pool is closed in its own try block, so one failure is logged and the
				// remaining pools still close.
				ds.close();
			} catch (Exception e) {
				logger.error("Error during datasource closing", e);
			}
		});
	}
	
	public HikariDataSource getSessionDataSource( final Server server )
	{
		// Fast path: once a pool exists, callers return it without taking the lock.
		if( !mapDatasource.containsKey( server.getId() ) )
		{
			synchronized( SessionDatasourceService.class )
			{
				// Checked again under the lock, because another thread may have built the pool
				// between the first check and getting the lock.
				if( !mapDatasource.containsKey( server.getId() ) )
				{
					Assert.notNull( server, "server cannot be null" );
								
					final String dataSourceUrl;
					if(this.useDbUrlForCompanyServerDao)
						dataSourceUrl = server.getDb_url();
					else
						dataSourceUrl = "jdbc:mysql://"+server.getIp()+":"+"3306/information_schema?useUnicode=true&characterEncoding=UTF-8";
		
					// compute starts the count at 1 for a new id and increments it otherwise; the
					// count is used only in the log line.
					int next = map.compute( server.getId(), ( key, count ) -> {
						if( count == null )
							return new AtomicInteger( 1 );
						
						count.getAndIncrement();
						return count;
					} ).get();
					
					boolean local = false;
					try {
						// A server counts as local only when its hostname equals this machine's
						// host name exactly; if the lookup fails, it is treated as not local.
						String hostName = InetAddress.getLocalHost().getHostName();
						if( server.getHostname().equals( hostName ))
							local = true;
					} catch (UnknownHostException e) {
						logger.error("Error during InetAddress.getLocalHost().getHostName()", e);
					}
									
					logger.info("getCompanyServerDAO[{}][{}] creation new [{}] count [{}] datasource with url [{}]", 
							server.getHostname(), 
							server.getIp(), 
							local ? "local" : "not local",
							next,
							dataSourceUrl);
					
					HikariConfig config = new HikariConfig();
					
					config.setJdbcUrl( dataSourceUrl );
					config.setUsername(server.getDb_username());
					config.setPassword(server.getDb_password());
					config.addDataSourceProperty("useServerPrepStmts", "true");
					config.addDataSourceProperty("cachePrepStmts" , "true");
					config.addDataSourceProperty("prepStmtCacheSize" , "250");
					config.addDataSourceProperty("prepStmtCacheSqlLimit" , "2048");
					config.addDataSourceProperty("useLocalSessionState" , "true");
					config.addDataSourceProperty("rewriteBatchedStatements" , "true");
					config.addDataSourceProperty("cacheResultSetMetadata" , "true");
					config.addDataSourceProperty("cacheServerConfiguration" , "true");
					config.addDataSourceProperty("elideSetAutoCommits" , "true");
					config.addDataSourceProperty("maintainTimeStats" , "false");
					if( !local )
					{
						// Remote pools keep no minimum idle connections, and an idle timeout of
						// 1000 * 10 = 10,000 ms closes unused connections after about ten seconds.
						config.setMinimumIdle(0);
						config.setIdleTimeout(1000 * 10);
					}
					// Naming the pool after the hostname tells the pools apart among the
					// registered MBeans.
					config.setPoolName( "SessionDao.datasource." + server.getHostname() );
					config.setRegisterMbeans( true );
		
					
					HikariDataSource ds = new HikariDataSource(config);
					// The pool goes into the map only after it is fully built, so the unlocked
					// check never returns one that is still being built.
					this.mapDatasource.put( server.getId(), ds );
				}
			}
		}
		
		return this.mapDatasource.get( server.getId() );
	}
}
