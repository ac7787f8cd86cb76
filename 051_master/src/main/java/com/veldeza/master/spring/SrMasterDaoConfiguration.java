/*
 * Builds the sr_master database beans: two Hikari pools, one read-write and one read-only, a
 * routing datasource over both, and transaction managers and base DAOs on top. Work done through
 * sr_master_txManager and sr_master_baseDao passes through the routing datasource, so the
 * transaction's read-only flag picks the pool. sr_master_txManager_rw, sr_master_baseDao_ro and
 * sr_master_baseDao_rw are each bound to one pool and bypass the routing. Every bean is lazy, so
 * each is created only when first requested.
 */
package com.veldeza.master.spring;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.master.dao.MasterDao;
import com.veldeza.master.services.ChannelCategoryService;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configures the sr_master database access: a datasource routing between the
 * read-only and read-write databases, the transaction managers and the base DAOs.
 */

@Configuration
@ComponentScan(basePackageClasses = { MasterDao.class,ChannelCategoryService.class,TranslationDao.class }, lazyInit = true)
@EnableTransactionManagement
@Lazy
public class SrMasterDaoConfiguration {

	// Pool on the sr_master database from dbm.mysql.url / dbm.mysql.user / dbm.mysql.pass.
	@Bean(name = "sr_master_datasource_rw", destroyMethod = "close")
	@Lazy
	public HikariDataSource sr_master_datasource_rw(@Value("${dbm.mysql.url}") String url,
			@Value("${dbm.mysql.user}") String username, @Value("${dbm.mysql.pass}") String password) {
		// The false flag leaves connections from this pool writable by default.
		return masterDataSource("sr_master_rw", url, username, password, false);
	}

	// Read-only pool: dbm.mysql.url.ro when set (e.g. a replica), otherwise the rw address.
	@Bean(name = "sr_master_datasource_ro", destroyMethod = "close")
	@Lazy
	public HikariDataSource sr_master_datasource_ro(@Value("${dbm.mysql.url.ro:${dbm.mysql.url}}") String url,
			@Value("${dbm.mysql.user}") String username, @Value("${dbm.mysql.pass}") String password) {
		// The true flag makes Hikari set this pool's connections read-only by default.
		return masterDataSource("sr_master_ro", url, username, password, true);
	}

	// Both pools are given the same user and password properties; they differ only in pool name,
	// URL and default read-only mode.
	private HikariDataSource masterDataSource(String poolName, String url, String username, String password, boolean readOnly) {
		HikariDataSource res = new HikariDataSource();
		res.setPoolName(poolName);
		res.setJdbcUrl(url);
		res.setUsername(username);
		res.setPassword(password);
		res.setReadOnly(readOnly);
		return res;
	}

	@Bean(name = "sr_master_datasource")
	@Lazy
	public TransactionRoutingDataSource actualDataSource(@Autowired @Qualifier("sr_master_datasource_ro") DataSource readOnlyDataSource,
			@Autowired @Qualifier("sr_master_datasource_rw") DataSource readWriteDataSource) {

		TransactionRoutingDataSource routingDataSource = new TransactionRoutingDataSource();

		// The keys must be the DataSourceType values that TransactionRoutingDataSource returns; it
		// returns only READ_ONLY or READ_WRITE and both are put here, so every lookup finds a pool
		// without a default target.
		Map<Object, Object> dataSourceMap = new HashMap<Object, Object>();
		dataSourceMap.put(DataSourceType.READ_WRITE, readWriteDataSource);
		dataSourceMap.put(DataSourceType.READ_ONLY, readOnlyDataSource);

		// As a bean, the routing datasource has afterPropertiesSet called by Spring, which
		// resolves this map; it cannot hand out connections before that.
		routingDataSource.setTargetDataSources(dataSourceMap);

		return routingDataSource;
	}

	@Bean(name = "sr_master_txManager")
	@Lazy
	public CustomSroDatasourceTransactionManager sr_master_txManager(@Autowired @Qualifier("sr_master_datasource") DataSource dataSource) {
		// Given the routing datasource, so its doBegin can steer each transaction's connection by
		// the read-only flag.
		return new CustomSroDatasourceTransactionManager(dataSource);
	}

	@Bean(name = "sr_master_txManager_rw")
	@Lazy
	public DataSourceTransactionManager sr_master_txManager_rw(@Autowired @Qualifier("sr_master_datasource_rw") DataSource dataSource) {
		// A plain manager on the rw pool: transactions under it always take connections from that
		// pool.
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean(name = "sr_master_baseDao")
	@Lazy
	public MasterRWBaseDao sr_master_baseDao(@Autowired @Qualifier("sr_master_datasource") DataSource dataSource) {
		// Routed like sr_master_txManager: inside a read-only transaction its queries go to the ro
		// pool, otherwise to the rw pool.
		return new MasterRWBaseDao(new NamedParameterJdbcTemplate(dataSource));
	}

	@Bean(name = "sr_master_baseDao_ro")
	@Lazy
	public MasterBaseDao sr_master_baseDao_ro(@Autowired @Qualifier("sr_master_datasource_ro") DataSource readOnlyDataSource) {
		// Bypasses routing and always uses the ro pool, whatever transaction is active.
		return new MasterBaseDao(new NamedParameterJdbcTemplate(readOnlyDataSource));
	}
	
	@Bean(name = "sr_master_baseDao_rw")
	@Lazy
	public MasterRWBaseDao sr_master_baseDao_rw(@Autowired @Qualifier("sr_master_datasource_rw") DataSource readWriteDataSource) {
		return new MasterRWBaseDao(new NamedParameterJdbcTemplate(readWriteDataSource));
	}
 

}
