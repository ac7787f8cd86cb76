package com.veldeza.master.spring;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.master.dao.MasterDao;
import com.veldeza.master.services.ChannelCategoryService;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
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

	// Routing datasource exposed under the shared name; read-only transactions go to the ro
	// target, everything else to rw.
	@Bean(name = "sr_master_datasource")
	@Lazy
	public TransactionRoutingDataSource actualDataSource(@Autowired @Qualifier("sr_master_datasource_ro") DataSource readOnlyDataSource,
			@Autowired @Qualifier("sr_master_datasource_rw") DataSource readWriteDataSource) {

		TransactionRoutingDataSource routingDataSource = new TransactionRoutingDataSource();

		// Keys must match what determineCurrentLookupKey returns, or the lookup finds no target.
		Map<Object, Object> dataSourceMap = new HashMap<Object, Object>();
		dataSourceMap.put(DataSourceType.READ_WRITE, readWriteDataSource);
		dataSourceMap.put(DataSourceType.READ_ONLY, readOnlyDataSource);

		routingDataSource.setTargetDataSources(dataSourceMap);

		return routingDataSource;
	}

	// Manager over the routing datasource, so a transaction's read-only flag chooses which
	// database it uses.
	@Bean(name = "sr_master_txManager")
	@Lazy
	public CustomSroDatasourceTransactionManager sr_master_txManager(@Autowired @Qualifier("sr_master_datasource") DataSource dataSource) {
		CustomSroDatasourceTransactionManager res = new CustomSroDatasourceTransactionManager(dataSource);
		return res;
	}

	// Manager bound straight to the rw datasource, bypassing routing.
	@Bean(name = "sr_master_txManager_rw")
	@Lazy
	public DataSourceTransactionManager sr_master_txManager_rw(@Autowired @Qualifier("sr_master_datasource_rw") DataSource dataSource) {
		DataSourceTransactionManager res = new DataSourceTransactionManager(dataSource);
		return res;
	}

	// Goes through routing, so its target depends on the read-only flag of the enclosing
	// transaction.
	@Bean(name = "sr_master_baseDao")
	@Lazy
	public MasterRWBaseDao sr_master_baseDao(@Autowired @Qualifier("sr_master_datasource") DataSource dataSource) {
		MasterRWBaseDao res = new MasterRWBaseDao(new NamedParameterJdbcTemplate(dataSource));
		return res;
	}

	// Always uses the ro datasource, whatever the transaction's flag.
	@Bean(name = "sr_master_baseDao_ro")
	@Lazy
	public MasterBaseDao sr_master_baseDao_ro(@Autowired @Qualifier("sr_master_datasource_ro") DataSource readOnlyDataSource) {
		MasterBaseDao res = new MasterBaseDao(new NamedParameterJdbcTemplate(readOnlyDataSource));
		return res;
	}
	
	@Bean(name = "sr_master_baseDao_rw")
	@Lazy
	public MasterRWBaseDao sr_master_baseDao_rw(@Autowired @Qualifier("sr_master_datasource_rw") DataSource readWriteDataSource) {
		MasterRWBaseDao res = new MasterRWBaseDao(new NamedParameterJdbcTemplate(readWriteDataSource));
		return res;
	}
 

}
