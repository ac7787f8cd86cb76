/*
 * Spring configuration that wires the application's data access. It copies the properties loaded
 * from config.properties and application.properties into JVM system properties. It builds a
 * per-company datasource whose target follows the company server held in ThreadLocalStorage, and
 * puts a transaction manager and a request-scoped DAO on top of it. It also defines the master and
 * session transaction managers, the company-data repositories with their FTP and HTTP endpoints,
 * and the JSON message converter. Spring orders creation through the lookups: companyDataSource
 * must exist before companyTransactionManager, which must exist before sr_company_baseDao.
 */
package com.veldeza.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Strings;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.company.datasource.CompanyDatasource;
import com.veldeza.common.company.datasource.CompanyDatasourceFactory;
import com.veldeza.common.company.datasource.CompanyServer;
import com.veldeza.common.company.datasource.PropertiesSupplier;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.SessionBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.session.SessionDatasourceFactory;
import com.veldeza.common.session.SessionService;
import com.veldeza.common.session.SessionServiceDaoImpl;
import com.veldeza.company.data.repository.CompanyDataFtpInfo;
import com.veldeza.company.data.repository.CompanyDataHttpInfo;
import com.veldeza.company.data.repository.CompanyDataRepositoryLocalImpl;
import com.veldeza.company.data.repository.CompanyDataRepositoryRemoteImpl;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.PaymentSpringConfig;
import com.veldeza.webcommon.SRClientImpl;
import com.veldeza.ws.core.WebCommonCore;
import com.zaxxer.hikari.HikariDataSource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

@Configuration
@PropertySource(name = "appPropertySource", value = { "classpath:config.properties",
		"classpath:application.properties" }, ignoreResourceNotFound = true)
@ComponentScan(basePackageClasses = Config.class)
@Import({ PaymentSpringConfig.class, WebConfig.class })
public class Config {
	private static final Logger logger = LoggerFactory.getLogger(Config.class.getName());
	@Autowired
	@Qualifier("sr_master_datasource_rw")
	private HikariDataSource sr_master_datasource_rw;

	// Before returning the placeholder configurer, copies the entries of the property source named
	// appPropertySource into JVM system properties, so code reading System.getProperty sees the
	// same values. Ignoring unresolvable placeholders leaves unknown ${...} expressions as literal
	// text instead of failing startup.
	@Bean
	public PropertySourcesPlaceholderConfigurer PropertySourcesPlaceholderConfigurer(
			@Autowired StandardEnvironment environment) {
		Properties p = System.getProperties();

		// get() throws NoSuchElementException, aborting context startup, if no property source
		// with that name is registered.
		org.springframework.core.env.PropertySource<?> appPropertySource = environment.getPropertySources().stream()//
				.filter(ps -> ps.getName().equals("appPropertySource")).findFirst().get();

		// Entries are copied only when the source is a CompositePropertySource; with any other
		// type, system properties are left untouched.
		if (appPropertySource instanceof CompositePropertySource properties) {
			for (String key : properties.getPropertyNames()) {
				// Values are stored as strings and overwrite any system property already set under
				// the same key.
				p.setProperty(key, properties.getProperty(key).toString());
			}
		}

		PropertySourcesPlaceholderConfigurer res = new PropertySourcesPlaceholderConfigurer();
		res.setEnvironment(environment);
		res.setIgnoreUnresolvablePlaceholders(true); // Make it explicit
		return res;
	}

	// Transaction manager for the per-company datasource: begin, commit, rollback and cleanup are
	// skipped when no company server is bound to the current thread, so calls outside a company
	// context do not open a connection.
	public static class CompanyDataSourceTransactionManager extends org.springframework.jdbc.datasource.DataSourceTransactionManager {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doBegin(Object transaction, TransactionDefinition definition) {
			// Skipping begin leaves the transaction object without a connection holder, which is
			// why commit, rollback and cleanup must be skipped under the same condition.
			if (ThreadLocalStorage.getCompanyServer() == null) {
				return;
			}
			super.doBegin(transaction, definition);
		}
		
		@Override
		protected void doCleanupAfterCompletion(Object transaction) {
			if (ThreadLocalStorage.getCompanyServer() == null) {
				return;
			}
			super.doCleanupAfterCompletion(transaction);
		}
		
		@Override
		protected void doRollback(DefaultTransactionStatus status) {
			if (ThreadLocalStorage.getCompanyServer() == null) {
				return;
			}
			super.doRollback(status);
		}
		
		@Override
		protected void doCommit(DefaultTransactionStatus status) {
			if (ThreadLocalStorage.getCompanyServer() == null) {
				return;
			}
			super.doCommit(status);
		}
	}
	
	// Wraps companyDataSource in the thread-aware manager above. If the lookup yields null, it
	// logs and returns null, and sr_company_baseDao, which looks this manager up, then takes its
	// own null branch.
	@Bean(name = "companyTransactionManager")
	public DataSourceTransactionManager companyTransactionManager(ApplicationContext springContext) {
		DataSource dataSource = (DataSource) springContext.getBean("companyDataSource");
		if (dataSource != null) {
			DataSourceTransactionManager companyTransactionManager = new CompanyDataSourceTransactionManager();
			companyTransactionManager.setDataSource((DataSource) springContext.getBean("companyDataSource"));
			return companyTransactionManager;
		} else {
			logger.error("Unable to define companyTransactionManager: dataSource is null");
			return null;
		}
	}

	// Request-scoped with a class-based proxy, so singletons can hold the proxy while each HTTP
	// request gets its own CompanyBaseDao. The JDBC template uses the datasource taken from
	// companyTransactionManager, so DAO statements and that manager's transactions use the same
	// connection source.
	@Bean(name = "sr_company_baseDao")
	@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
	public CompanyBaseDao companyBaseDao(ApplicationContext springContext) {
		DataSourceTransactionManager transactionManager = (DataSourceTransactionManager) springContext
				.getBean("companyTransactionManager");
		if (transactionManager != null) {
			NamedParameterJdbcTemplate companyNamedJdbcTemplate = new NamedParameterJdbcTemplate(
					transactionManager.getDataSource());
			CompanyBaseDao companyBaseDao = new CompanyBaseDao(companyNamedJdbcTemplate);
			return companyBaseDao;
		} else {
			logger.error("Unable to define companyBaseDAO_new: dataSource is null");
			return null;
		}
	}

	// Request-scoped like the DAO above, so each request gets a CommonUtils built around the
	// TranslationDao bean. The lookup by type throws if there is no such bean or more than one.
	@Bean(name = "commonUtils")
	@Scope(scopeName = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
	public CommonUtils commonUtils(ApplicationContext springContext) {

		TranslationDao dao = springContext.getBean(TranslationDao.class);

		CommonUtils commonUtils = new CommonUtils(dao);
		return commonUtils;
	}

	// The anonymous subclass supplies the company server from ThreadLocalStorage. Which company
	// database a connection reaches therefore depends on the thread that asks for it, not on this
	// bean. CompanyDatasource receives the read-only master DAO and the connection factory.
	@Bean(name = "companyDataSource")
	public DataSource companyDataSource(@Autowired @Qualifier("sr_master_baseDao_ro") MasterBaseDao masterBaseDao_ro,
			@Autowired CompanyDatasourceFactory companyDatasourceFactory) {
		CompanyDatasource companyDatasource = new CompanyDatasource(masterBaseDao_ro, companyDatasourceFactory) {
			@Override
			protected CompanyServer getCurrentCompanyServer() {
				return ThreadLocalStorage.getCompanyServer();
			}
		};
		return companyDatasource;
	}
	
	@Bean
	public PropertiesSupplier propertiesSupplier(@Autowired ConfigurableListableBeanFactory beanFactory) {
		PropertiesSupplier propertiesSupplier = new PropertiesSupplier(beanFactory);
		return propertiesSupplier;
	}
	
	// Builds the connection factory and passes it two connection attributes: the local host name
	// with the internal domain suffix stripped, and the fixed program name ws. If the host name
	// cannot be resolved, startup continues with N/A.
	@Bean(name = "companyDatasourceFactory")
	public CompanyDatasourceFactory companyDatasourceFactory() throws BaseException{
		String host = "N/A";
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			host = hostName.replace(".corp.example", "");
		} catch (UnknownHostException e) {
			logger.error("Error during InetAddress.getLocalHost().getHostName()", e);
			// trudge on
			host = "N/A";
		}
		String program_name = "ws";
		
		CompanyDatasourceFactory res = new CompanyDatasourceFactory();
		res.addConnectionAttributes(host, program_name);
		
		return res;
	}
	
	@Bean(name = "transactionManager")
	public DataSourceTransactionManager transactionManager(
			@Autowired @Qualifier("sr_master_datasource_rw") DataSource dataSource_rw,
			@Autowired @Qualifier("sr_master_datasource_ro") DataSource dataSource_ro) {
		
		Function<DataSource, Integer> getJdbcPort = (dataSource) -> {
			if (dataSource instanceof HikariDataSource) {
				HikariDataSource hds = (HikariDataSource) dataSource;
				String jdbcUrl = hds.getJdbcUrl();
				if (Strings.isNullOrEmpty(jdbcUrl)) {
					jdbcUrl = hds.getDataSourceProperties().getProperty("jdbcUrl");
				}
				try {
					String withPort = jdbcUrl.split(":")[3];
					String port = withPort.split("/")[0];
					Long.valueOf(port);
					return Integer.valueOf(port);
				} catch (Exception e1) {
					try {
						String withPort = jdbcUrl.split(":")[3];
						String port = withPort.split(",")[0];
						Long.valueOf(port);
						return Integer.valueOf(port);
					} catch (Exception e2) {
						logger.error("unable to set galera db port from {}", jdbcUrl, e1);
						logger.error("unable to set galera db port from {}", jdbcUrl, e2);
						return null;
					}
				}
			}
			return null;
		};
		
		Integer port_rw = getJdbcPort.apply(dataSource_rw);
		Integer port_ro = getJdbcPort.apply(dataSource_ro);
		// A port reaches TransactionsUtils only when the read-write port parsed and differs from
		// the read-only one, which may itself be null. A null read-write port, or equal ports,
		// pass an empty string instead. For example, rw 3306 and ro 3307 pass "3306".
		if (port_rw == null) {
			TransactionsUtils.setCheckCurrentTransactionReadOnlyOn("");
		} else if (port_rw.equals(port_ro)) {
			TransactionsUtils.setCheckCurrentTransactionReadOnlyOn("");
		} else {
			TransactionsUtils.setCheckCurrentTransactionReadOnlyOn(Integer.toString(port_rw.intValue()));
		}
		
		// The returned manager covers only the read-write master datasource; the read-only one is
		// used just for the port comparison.
		return new DataSourceTransactionManager(dataSource_rw);
	}
	
	@Bean
	public SRClientImpl srClient() {
		return new SRClientImpl();
	}
	
	@Bean
	public WebCommonCore webCommonCore() {
		return new WebCommonCore();
	}
	
	// Session storage has its own datasource, DAO and transaction manager, joined by the
	// sr_session_datasource qualifier, so session transactions run under a manager separate from
	// the master and company ones.
	@Bean("sr_session_datasource")
	public DataSource sessionDataSource() {
		return new SessionDatasource();
	}
	
	@Bean
	public SessionDatasourceFactory sessionDatasourceFactory() {
		return new SessionDatasourceFactory();
	}
	
	@Bean
	public SessionBaseDao sessionBaseDao(@Autowired @Qualifier("sr_session_datasource") DataSource dataSource) {
		return new SessionBaseDao(dataSource);
	}
	
	@Bean
	public SessionService sessionService() {
		return new SessionServiceDaoImpl();
	}
	
	@Bean("sessionTransactionManager")
	public DataSourceTransactionManager sessionTransactionManager(@Autowired @Qualifier("sr_session_datasource") DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}
	
	@Bean
	public CompanyDataRepositoryLocalImpl localImpl() {
		return new CompanyDataRepositoryLocalImpl();
	}
	
	@Bean
	public CompanyDataRepositoryRemoteImpl remoteImpl( @Autowired CompanyDataFtpInfo companyDataFtpInfo,
			@Autowired CompanyDataHttpInfo companyDataHttpInfo) {
		return new CompanyDataRepositoryRemoteImpl(companyDataFtpInfo, companyDataHttpInfo);
	}
	
	// The storage endpoints fall back to defaults when the gluster.* properties are absent: HTTP
	// port 8090, FTP port 21, user storage and an empty password.
	@Bean
	public CompanyDataHttpInfo companyDataHttpInfo( @Value("${gluster.http.internal.host:storage.corp.example}") String host,
			@Value("${gluster.http.internal.port:8090}") int port) {
		return new CompanyDataHttpInfo(host, port);
	}
	
	@Bean
	public CompanyDataFtpInfo companyDataFtpInfo( @Value("${gluster.ftp.host:storage.corp.example}") String host,
			@Value("${gluster.ftp.port:21}") int port,
			@Value("${gluster.ftp.username:storage}") String username,
			@Value("${gluster.ftp.password:}") String password ) {
		return new CompanyDataFtpInfo(host, port, username, password);
	}
	
	@Bean
	public CompanyDataRepositorySupplier companyDataRepositorySupplier( @Autowired CompanyDataRepositoryLocalImpl localImpl, @Autowired CompanyDataRepositoryRemoteImpl remoteImpl ) {
		return new CompanyDataRepositorySupplier(localImpl, remoteImpl);
	}
	
	// Disabling WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS makes date types that are written as numeric
	// timestamps use milliseconds instead of seconds with a nanosecond fraction. The other
	// settings are the Jackson2ObjectMapperBuilder defaults.
	@Bean("jsonMessageConverter")
	public MappingJackson2HttpMessageConverter jsonMessageConverter() {
		ObjectMapper objectMapper = new Jackson2ObjectMapperBuilder().featuresToDisable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS).build();
		MappingJackson2HttpMessageConverter jsonMessageConverter = new MappingJackson2HttpMessageConverter(objectMapper);
		return jsonMessageConverter;
	}
}
