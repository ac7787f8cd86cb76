/*
 * Data access for companies in the sr_master schema: lookups by id, email and setting tokens,
 * paged and searchable listings, updates and inserts, plus operations on each company's own
 * database (create, drop, move, backup, restore, integrity checks). Queries go through the shared
 * dbDao, and server connection details come from ServerDAO. Per-company databases are always named
 * "sr_company_" plus the company id. The class-level transaction is read-only with REQUIRED
 * propagation, so each writing method overrides it. Methods marked MANDATORY must be called inside
 * an existing writable transaction.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.veldeza.common.Backup;
import com.veldeza.common.CommonCore;
import com.veldeza.common.backup.BackupService;
import com.veldeza.common.backup.BackupServiceLegacyImpl;
import com.veldeza.common.backup.DatabaseInfo;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class CompanyDAO {

	private static final Logger logger = LoggerFactory.getLogger( CompanyDAO.class.getName() );

	/**
	 * Optional injection; when no BackupService bean exists, this stays null until getBackup fills
	 * it.
	 */
	@Autowired(required=false)
	private BackupService backup;
	/**
	 * Returns the injected service, or creates a BackupServiceLegacyImpl on first use and keeps it
	 * in the field for later calls.
	 */
	private BackupService getBackup() {
		if (backup == null) {
			backup = new BackupServiceLegacyImpl();
		}

		return backup;
	}

	/**
	 * Supplies the current session's company, which getMarketplaces uses to filter credentials.
	 */
	@Autowired
	private SessionManager session;

	/**
	 * Shared DAO for sr_master; pagination set on it with setPagination is read by the query that
	 * follows, so the two calls must stay in that order.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterRWBaseDao dbDao;


	@Autowired
	private ServerDAO serverDAO;

	@Autowired
	private WebCommonUtils commonUtils;
	
	/**
	 * Always runs in a new transaction that is separate from any caller's transaction, so its
	 * write commits or rolls back on its own.
	 */
	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public Company update(final Long id, final Company company) {
		return _update(id, company, null);
	}
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Company updateTrxRequired(final Long id, final Company company) {
		// REQUIRED joins the caller's transaction, which may be read-only because of the
		// class-level default; this check fails fast with IllegalStateException instead of
		// attempting a write there.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return _update(id, company, null);
	}

	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public Company update (final Long id, final Company company, final List<String> projections) {
		return _update(id, company, projections);
	}
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Company updateTrxRequired(final Long id, final Company company, final List<String> projections) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return _update(id, company, projections);
	}

	/**
	 * With null projections the whole item goes to retryUpdateItem; otherwise the projection list
	 * is passed along with it. Both DataAccessException and BaseException become an unchecked
	 * RuntimeException that names the id, so a surrounding Spring transaction rolls back.
	 */
	private Company _update (final Long id, final Company company, final List<String> projections) {
		try {
			return dbDao.retryUpdateItem(id, company, Company.class, projections);
		} catch (DataAccessException e) {
			throw new RuntimeException("Unable to update company " + id, e);
		} catch (BaseException e) {
			throw new RuntimeException("Unable to update company " + id, e);
		}
	}
	
	/**
	 * MANDATORY makes Spring throw if no transaction is active, so the caller owns the commit.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public Company insert(final Company company) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			return dbDao.retryInsertItem(company, Company.class);
		} catch (BaseException e) {
			// Rewraps under the COMPANY_INSERT_ERROR code while keeping the original message and
			// cause; any other exception is wrapped the same way below.
			throw new BaseException("COMPANY_INSERT_ERROR", "sr_company_ws.error.company", e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("COMPANY_INSERT_ERROR", "sr_company_ws.error.company", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Matches only rows with status 'active'. Query failures are logged at debug level and give
	 * null.
	 */
	public Company getCompanyByEmail(final String email) {
		Company company = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("email", email);
			company = dbDao.getQueryItem("select * from sr_master.company where status = 'active' and email = :email", Company.class, args);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return company;
	}
	
	public Company getCompanyByEmailConfirmationToken(final String token) {

		Company account = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			logger.debug("Searching company by email confirmation token");
			args.addValue("token", token);
			// The token may be stored in either of the first two slots of the
			// company_changeemail.token array in the setting JSON, so both slots are compared.
			account = dbDao.getQueryItem(
					"select * from sr_master.company where JSON_UNQUOTE(JSON_EXTRACT(setting, '$.sr_company_ws.company_changeemail.token[0]')) = :token OR "
							+ "JSON_UNQUOTE(JSON_EXTRACT(setting, '$.sr_company_ws.company_changeemail.token[1]')) = :token", Company.class, args);
		} catch (DataAccessException e) {
			account = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			account = null;
			logger.debug(e.getLocalizedMessage());
		}

		return account;
	}
	
	public Company getCompanyByPaymentToken(final String token) {

		Company account = null;
		try {
			final MapSqlParameterSource args = new MapSqlParameterSource();
			logger.debug("Searching company by payment token");
			args.addValue("token", token);
			// JSON_UNQUOTE strips the JSON string quotes so the stored payment token compares
			// directly with the plain parameter.
			account = dbDao.getQueryItem(
					"select * from sr_master.company where JSON_UNQUOTE(JSON_EXTRACT(setting, '$.subscription.payment_token')) = :token", Company.class, args);
		} catch (DataAccessException e) {
			account = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			account = null;
			logger.debug(e.getLocalizedMessage());
		}

		return account;
	}

	/**
	 * Returns null after logging at debug level when the lookup throws; move, backup, restore and
	 * checkDatabaseIntegrity call getName or other getters on this result without a null check.
	 */
	public Company getCompany(final Long id) {
		Company company = null;
		try {
			company = dbDao.getItem(id, Company.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return company;
	}

    /**
	 * Retrieve companies
     *
     * @return Company list, null on error
     */
	public List<Company> getCompanies(final MapSqlParameterSource args, final Pagination pagination) {
		// Stays null when either exception is caught, so callers cannot tell a failure from "no
		// list" except by the null.
		List<Company> companys = null;
		try {
			dbDao.setPagination(pagination);
			companys = dbDao.getItems(Company.class, args);
		} catch (DataAccessException e) {
			companys = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			companys = null;
			logger.debug(e.getLocalizedMessage());
		}
    	return companys;
	}

    /**
     * Retrieve companies
     *
     * @return Company list
     */
    public List<Company> getCompanies(final MapSqlParameterSource args, final Pagination pagination, final List<String> projections) throws BaseException {
        // Unlike the overload above, errors from the final query propagate to the caller.
        dbDao.setPagination(pagination);

        String query = "SELECT ";
        if (projections != null && !projections.isEmpty()) {
            // With projections, the credentials aggregate always comes first and each requested
            // column follows after a comma. For example, ["name", "server.ip"] gives "SELECT
            // group_concat(...) as credentials, company.name, server.ip".
            query += "group_concat(concat(credential.merchant_id, ' ', credential.email, ' ', credential.url)) as credentials";
            for (String projection : projections) {
                switch (projection) {
                    default:
                        // A bare column name is qualified with the company table; a name that
                        // already contains a dot is used as written.
                        if (projection.indexOf(".") == -1) {
                            query += ", company." + projection;
                        } else {
                            query += ", " + projection;
                        }
                }
            }
        } else {
            query += " company.* ";
            query += ", group_concat(concat(credential.merchant_id, ' ', credential.email, ' ', credential.url)) as credentials";
        }

        query += " FROM sr_master.company";
        // The LEFT OUTER JOIN keeps companies that have no credential rows; their credentials
        // value is then NULL.
        query += " LEFT OUTER JOIN sr_master.credential ON company.id = credential.company";

        List<String> params = new ArrayList<String>();
        // Every argument key becomes an equality condition using the key itself as the column
        // name. For example, {status: "active", server_sr_company: null} gives "WHERE status =
        // :status AND server_sr_company IS NULL", because "= NULL" would match nothing.
        for (String key : args.getValues().keySet()) {
            if (args.getValues().get(key) == null) {
                params.add(key + " IS NULL");
            } else {
                params.add(key + " = :" + key);
            }
        }
        if (params.size() > 0) {
            query += " WHERE " + String.join(" AND ", params);
        }

        query += " GROUP BY company.id";

        // The search value is added only after the WHERE loop, so it never becomes a column
        // condition. It goes in HAVING because credentials is an aggregate alias that exists only
        // after GROUP BY. A query of "acme" becomes the pattern "%acme%".
        if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
            args.addValue("search", "%" + pagination.getQuery() + "%");
            query += " HAVING CONCAT_WS(' ', company.name, company.email, company.db_sr_company, credentials) LIKE :search";
        }

        // The default ordering is by company id ascending; getQueryOrder and getQueryLimit add
        // ordering and the limit clause from the pagination set above.
        query += dbDao.getQueryOrder(" ORDER BY company.id ASC ");
        query += dbDao.getQueryLimit();
        logger.debug("Company get list QUERY: " + query + " [" + args.getValues() + "]");

        return dbDao.getQueryItems(query, Company.class, args);
    }

	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public String createCompanyDatabase(final Long companyId, final Long serverId) throws Exception {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		// For company 42 the database is sr_company_42.
		String companyDatabase = "sr_company_" + companyId;
		// The SQL dump used to build the new schema is read from the "global" property
		// "sql-default-company-creation".
		final String dump = commonUtils.getPropertyValueAsString("global", "sql-default-company-creation");  
		logger.debug("companyDatabase: {}", companyDatabase);
		final Server dserver = serverDAO.getServer(serverId);
		logger.debug("companyDatabase: {}", companyDatabase);
		// DatabaseInfo combines the target server's connection details with the new database name.
		getBackup().createCompanyDatabaseFromDump(dump, DatabaseInfo.from(dserver, companyDatabase));
		return companyDatabase;
	}

	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public String removeCompanyDatabase(final Long companyId, final Long serverId) throws Exception {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		String companyDatabase = "sr_company_" + companyId;
		logger.debug("companyDatabase: " + companyDatabase);
		final Server dserver = serverDAO.getServer(serverId);
		// Drops the company database using the target server's address and credentials, and
		// returns the name it removed.
		Backup.removeCompanyDatabase(dserver.getIp(), dserver.getDb_username(), dserver.getDb_password(), companyDatabase);
		return companyDatabase;
	}

	public Run_request move(final Long companyId, final Long destinationServerId) throws Exception {
		// check destination server role
		final Server toServer = serverDAO.getServer(destinationServerId);
		// Servers whose role is sr_ws or sr_core are not accepted as destinations; any other role
		// passes.
		if (Arrays.asList("sr_ws", "sr_core").contains(toServer.getRole())) {
			throw new IllegalStateException("Destination server " + destinationServerId + "status does not allow the operation");
		}
		
		String companyDatabase = "sr_company_" + companyId;
		Company company = getCompany(companyId);
		logger.debug("Company: " + company.getName());
		logger.debug("companyDatabase: " + companyDatabase);
		// The source server is the one the company record currently points to, not one supplied by
		// the caller.
		Server fromServer = serverDAO.getServer(company.getServer_sr_company());
		SingleConnectionDataSource fromDataSource = new SingleConnectionDataSource();
		fromDataSource.setDriverClassName("com.mysql.jdbc.Driver");
		fromDataSource.setPassword(fromServer.getDb_password());
		fromDataSource.setUsername(fromServer.getDb_username());
		// The connection goes to information_schema on port 3306 of the source server rather than
		// to the company database.
		fromDataSource.setUrl("jdbc:mysql://" + fromServer.getIp() + ":3306/information_schema?useUnicode=true&characterEncoding=UTF-8");
		Run_request moveRequest = CommonCore.createMoveCompanyRequest(fromDataSource, company, fromServer, toServer);
		// The single connection is closed only after the move request has been built from it; an
		// exception while building skips this close.
		fromDataSource.getConnection().close();
		return moveRequest;
	}
	
	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)	
	public Run_request backup(final Long companyId) throws Exception {
		String companyDatabase = "sr_company_" + companyId;
		Company company = getCompany(companyId);
		logger.debug("Company: " + company.getName());
		logger.debug("companyDatabase: " + companyDatabase);
		Server server = serverDAO.getServer(company.getServer_sr_company());
		SingleConnectionDataSource dataSource = new SingleConnectionDataSource();
		dataSource.setDriverClassName("com.mysql.jdbc.Driver");
		dataSource.setPassword(server.getDb_password());
		dataSource.setUsername(server.getDb_username());
		dataSource.setUrl("jdbc:mysql://" + server.getIp() + ":3306/information_schema?useUnicode=true&characterEncoding=UTF-8");
		Run_request backupRequest = CommonCore.createBackupCompanyRequest(dataSource, company);
		return backupRequest;		
	}

	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)	
	public Run_request restore(final Long companyId, final String fileName) throws Exception {
		String companyDatabase = "sr_company_" + companyId;
		Company company = getCompany(companyId);
		logger.debug("Company: " + company.getName());
		logger.debug("companyDatabase: " + companyDatabase);
		Server server = serverDAO.getServer(company.getServer_sr_company());
		SingleConnectionDataSource dataSource = new SingleConnectionDataSource();
		dataSource.setDriverClassName("com.mysql.jdbc.Driver");
		dataSource.setPassword(server.getDb_password());
		dataSource.setUsername(server.getDb_username());
		dataSource.setUrl("jdbc:mysql://" + server.getIp() + ":3306/information_schema?useUnicode=true&characterEncoding=UTF-8");
		Run_request restoreRequest = CommonCore.createRestoreCompanyRequest(dataSource, company, fileName);
		return restoreRequest;		
	}
	
	public List<Map<String, Object>> getMarketplaces() {
		// Comparator marketplaces are left out by default.
		return getMarketplaces(false);
	}
	
	/**
	 * Returns id, name and code of each distinct marketplace where the session company has a
	 * credential with status "valid", ordered by code. Any failure gives null.
	 */
	public List<Map<String, Object>> getMarketplaces(final Boolean comparatorsToo) {
		List<Map<String, Object>> marketplaces = null;
		try {
			Company company = session.getCompany();
			try {
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("company", company.getId());
				args.addValue("status", "valid");
				List<String> types = new ArrayList<>();
				types.add("multi_seller");
				types.add("single_seller");
				// A null comparatorsToo throws on unboxing here; the outer catch then turns it
				// into a null result.
				if (comparatorsToo) {
					types.add("comparator");				
				}
				// The list is bound to IN (:marketplace_type), and NamedParameterJdbcTemplate
				// expands it into one placeholder per element.
				args.addValue("marketplace_type", types);

				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1l);
				dbDao.setPagination(pagination);

				String query = "SELECT DISTINCT sr_master.marketplace.id, sr_master.marketplace.name, sr_master.marketplace.code";
				query += " FROM sr_master.marketplace";
				query += " INNER JOIN sr_master.credential ON sr_master.credential.marketplace = sr_master.marketplace.id";
				List<String> conditions = new ArrayList<>();
				conditions.add("sr_master.credential.company = :company");
				conditions.add("sr_master.credential.status = :status");
				conditions.add("marketplace.marketplace_type IN (:marketplace_type)");
				query += " WHERE " + String.join(" AND ", conditions);
				query += " ORDER BY sr_master.marketplace.code ASC ";
				logger.debug("Company get MarketPlaces QUERY: " + query + " [" + args.getValues() + "]");

				marketplaces = dbDao.getNamedJdbcTemplate().queryForList(query, args);
			} catch (DataAccessException e) {
				marketplaces = null;
				logger.debug("Unable to get Company " + company.getId() + " MarketPlaces: " + e.getLocalizedMessage());
			}
		} catch(Exception e) {
			marketplaces = null;
			logger.debug("Unable to get Company MarketPlaces: " + e.getLocalizedMessage());
		}
		return marketplaces;
	}


	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
	public Map<String, String> checkDatabaseIntegrity(Long companyId, Boolean apply) {
		Company destinationCompany = getCompany(companyId);
		Company  sourceCompany = this.getCompany(commonUtils.getPropertyValueAsLong("global", "veldeza-default-company-id"));
		Server companyDbserver = serverDAO.getServer(destinationCompany.getServer_sr_company());
		// The source server is the destination company's own server, so the reference schema is
		// read from that same server.
		Server sourceDbServer = companyDbserver;
		logger.debug("Checking database integrity for company {} and server {}({}) using default schema {}", destinationCompany.getDb_sr_company(), companyDbserver.getHostname(),companyDbserver.getId(), sourceCompany.getDb_sr_company());
		// The apply flag is passed through unchanged; the returned map is whatever
		// Backup.checkDatabaseIntegrity reports.
		Map<String, String> res = Backup.checkDatabaseIntegrity(sourceDbServer.getIp(), sourceDbServer.getDb_username(), sourceDbServer.getDb_password(), sourceCompany.getDb_sr_company(),
				companyDbserver.getIp(), companyDbserver.getDb_username(), companyDbserver.getDb_password(), destinationCompany.getDb_sr_company(), apply);
		logger.info("Checked database integrity for company {} and server {}({}) using default schema {}", destinationCompany.getDb_sr_company(), companyDbserver.getHostname(),companyDbserver.getId(), sourceCompany.getDb_sr_company());
		return res;
	}

	/**
	 * Runs the same integrity check as the single-company overload for every company, in parallel.
	 * synchronized allows only one batch at a time per DAO instance. The result map is keyed by
	 * company id.
	 */
	public synchronized Map<Long, Map<String, String>> checkDatabaseIntegrity(List<Company> companies, boolean apply){
		Company  sourceCompany = this.getCompany(commonUtils.getPropertyValueAsLong("global", "veldeza-default-company-id"));
		// Each distinct server id is loaded once, and companies on the same server share that
		// Server object. toMap throws on duplicate keys, which cannot occur here because the ids
		// are already distinct.
		Map<Long, Server> mapServer = companies.stream().map(Company::getServer_sr_company).distinct().map(idServer -> serverDAO.getServer(idServer)).collect(Collectors.toMap(Server::getId, Function.identity()));
		final Map<Long, Map<String, String>> checkDatabaseIntegrityRes2 = new ConcurrentHashMap<>();

		try {
			// Five threads run the listeners that copy finished results into the concurrent map,
			// while twenty threads run the checks themselves.
			final ExecutorService listenerExecutor = Executors.newFixedThreadPool(5);
			try {
				final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(20));
				companies.forEach( destinationCompany -> {
						final ListenableFuture<Map<String, String>> future = executor.submit(()-> {
							Server companyDbserver = mapServer.get(destinationCompany.getServer_sr_company());
							Server sourceDbServer = companyDbserver;
							logger.debug("Applying database integrity for company {} and server {}({}) using default schema {}", destinationCompany.getDb_sr_company(), companyDbserver.getHostname(),companyDbserver.getId(), sourceCompany.getDb_sr_company());
							Map<String, String> res = Backup.checkDatabaseIntegrity(sourceDbServer.getIp(), sourceDbServer.getDb_username(), sourceDbServer.getDb_password(), sourceCompany.getDb_sr_company(),
									companyDbserver.getIp(), companyDbserver.getDb_username(), companyDbserver.getDb_password(), destinationCompany.getDb_sr_company(), apply);
							logger.info("Applied database integrity for company {} and server {}({}) using default schema {}", destinationCompany.getDb_sr_company(), companyDbserver.getHostname(),companyDbserver.getId(), sourceCompany.getDb_sr_company());
							return res;
						});
						// If a check throws, future.get raises ExecutionException, which is
						// rethrown inside the listener thread, so that company gets no entry in
						// the returned map.
						future.addListener(() -> {
							try {
								checkDatabaseIntegrityRes2.put(destinationCompany.getId(), future.get());
							} catch (InterruptedException ee1) {
								throw new RuntimeException(ee1);
							} catch (ExecutionException ee1) {
								throw new RuntimeException(ee1);
							}
						}, listenerExecutor);
					});
				// Lets queued checks finish, then waits up to ten minutes; the result of
				// awaitTermination is ignored, so checks still running after that time are missing
				// from the result.
				executor.shutdown();
				executor.awaitTermination(10, TimeUnit.MINUTES);
			} catch (InterruptedException ee) {
				throw new RuntimeException(ee);
			}
			// The listener pool is shut down only after the check pool has been awaited, so
			// listeners for checks that finished in time have already been handed to it.
			listenerExecutor.shutdown();
			listenerExecutor.awaitTermination(10, TimeUnit.MINUTES);
		} catch (InterruptedException ee) {
			throw new RuntimeException(ee);
		}
		return checkDatabaseIntegrityRes2;
	}
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void insertDefaultCompanyServices(Long defaultCompanyId, Long destinationCompanyId) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("defaultCompanyId", defaultCompanyId);
			args.addValue("destinationCompanyId", destinationCompanyId);
			args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			dbDao.getNamedJdbcTemplate().update("insert into company_sr_service (company, "
					+ "sr_service, discount,activation_date,expiration_date, deactivation_date,request_date, automatic_renew, "
					+ "renew_date, billing_start_date, billing_end_date, created, modified, archived, start_due_date, end_due_date) "
					+ "select :destinationCompanyId, company_sr_service.sr_service, company_sr_service.discount, "
					+ "now() as activation_date, date_add(now(), interval IF(period_demo > 0, period_demo, period) day) as expiration_date, "
					+ "deactivation_date, now(5) as request_date, company_sr_service.automatic_renew, renew_date, now(5), "
					+ "date_add(now(5), interval IF(period_demo > 0, period_demo, period) day), now(5) as created, now(5) as modified, "
					+ ":archived, now(5), date_add(now(5), interval IF(period_demo > 0, period_demo, period) day) "
					+ "from company_sr_service, sr_service where "
					+ "sr_service.id = company_sr_service.sr_service and company = :defaultCompanyId and archived = :archived", args);
		} catch (Exception e) {
			// Any failure, including a data access error, becomes a RuntimeException that names
			// both company ids.
			throw new RuntimeException("Unable to insertDefaultCompanyServices from " + defaultCompanyId + " to " + destinationCompanyId, e);
		}
	}

	public CommonCore.CompanyAccessStatus getCompanyAccessStatus(Company company) {
		return CommonCore.getCompanyAccessStatus(dbDao, company);
	}

	/**
	 * archived is read as a state: 0 means not archived, 1 means archived, and -1 means an
	 * unarchive has been requested and is pending.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public void unarchive(final Long companyId, final String emailNotifyTo) {		
		// check status
		final Company company = dbDao.getItem(companyId, Company.class);
		// A company that is not archived is logged as an error and left unchanged.
		if (company.getArchived() == 0) {
			logger.error("Unable to unarchive company {} with archived statust as NONE (0)", companyId);
			return;
		}
		
		if (company.getArchived() == -1) {
			logger.warn("Unarchive operation already in progress for company {}", companyId);			
			return;
		}
		
		if (company.getArchived() == 1) {
			company.setArchived(-1);
			// Stores an epoch-second timestamp (UTC) 30 days from now as archive_not_before, and
			// the notification address, in the archive object of setting.
			company.getSetting().with("archive").put("archive_not_before", LocalDateTime.now().plus(30, ChronoUnit.DAYS).toEpochSecond(ZoneOffset.UTC));
			company.getSetting().with("archive").put("notify_to", emailNotifyTo);
			// Only the archived and setting columns are written, so other fields of the loaded
			// company are not saved.
			dbDao.updateItem(company, Arrays.asList("archived", "setting"));
			return;
		}
		
		// Any archived value other than 0, -1 or 1 is rejected.
		throw new IllegalStateException("Company " + company.getId() + " has archived status " + company.getArchived());
	}

	 @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	 public void updateFields(MapSqlParameterSource values, Pagination pagination) throws BaseException {
	        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
	        try {
	            MapSqlParameterSource args = new MapSqlParameterSource();
	            List<String> fields = new ArrayList<String>();

	            String update = "UPDATE sr_master.company ";

	            // always update modification time
	            fields.add("modified=now()");

	            // Each key becomes "key=:key" with its value copied into the new argument source.
	            // For example, {status: "inactive"} gives "SET modified=now(), status=:status".
	            values.getValues().keySet().forEach(key -> {
	                fields.add(key + "=:" + key);
	                args.addValue(key, values.getValue(key));
	            });
	            update += " SET " + String.join(", ", fields);

	            List<String> conditionFields = new ArrayList<String>();

	            // addQueryFilters builds the WHERE text from pagination, putting any parameters it
	            // needs into the same args used for the SET values.
	            String conditions = commonUtils.addQueryFilters(pagination, args, conditionFields);
	            update += " WHERE " + conditions;

	            dbDao.retryUpdateQuery(update, args);
	        } catch (Exception e) {
	            // Every failure, including one from retryUpdateQuery, is wrapped under the
	            // COMPANY_UPDATE_FIELDS_ERROR code.
	            throw new BaseException("COMPANY_UPDATE_FIELDS_ERROR", "sr_company_ws.error.company", e.getLocalizedMessage(), e);
	        }
	    }
	 
	 public List<Company> getCompaniesWithB2BHub() {
		 try {
			 final MapSqlParameterSource args = new MapSqlParameterSource();
			 // Binds the codes of the B2B hub services as a list for the IN clause.
			 args.addValue("services", Sr_service.retrieveServicesB2BHub().stream().map(Sr_service.CODE::getCode).collect(Collectors.toList()));
			 // Requires an active company, an active subscription in setting, and a non-archived
			 // (0) service row with one of those codes. Only c.id is selected, so the returned
			 // companies carry just their id.
			 String query = "select distinct c.id from company c join company_sr_service cs on cs.company = c.id  join sr_service s on s.id = cs.sr_service where c.status='active' and JSON_EXTRACT(c.setting, '$.subscription.status') ='active' and cs.archived = 0 and s.code in (:services)";
			 return dbDao.getQueryItems(query, Company.class, args);
		 } catch (Exception e) {
	            throw new BaseException("RETRIEVE_COMPANY_B2BHUB", "sr_company_ws.error.company", e.getLocalizedMessage(), e);			
		 } 
	 }
}
