/*
 * Reads and writes rows of the sr_master.account table through a shared base DAO, and keeps
 * per-account JSON in the setting and tokens columns. Most lookups build named-parameter SQL, some
 * matching on JSON paths inside those columns, and wrap data-access failures in RuntimeException,
 * while the login checks raise BaseException codes instead. Writes come in two forms: deprecated
 * methods that open their own transaction, and TrxRequired methods that run inside a writable
 * caller transaction. Both forms end in the private _update, _insert and _deleteAccount helpers.
 * Token handling, timezone saving and registration edit the JSON in memory, then persist only
 * chosen columns through updateTrxRequired.
 */
package com.veldeza.master.ws.account.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.dto.AccountRegistrationDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.model.OrderLayout;
import com.veldeza.master.ws.account.model.ProductLayout;
import com.veldeza.master.ws.utils.RequestUtils;
import com.veldeza.webcommon.WebCommonUtils;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Defaults every method to a read-only transaction on the master transaction manager with no
 * rollback for any Exception. Writing methods declare their own annotation with readOnly false,
 * and that annotation replaces this one for them.
 */
@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", noRollbackFor = java.lang.Exception.class)
public class AccountDAO {
	private static final Logger logger = LoggerFactory.getLogger(AccountDAO.class.getName());
	
	/**
	 * Supplies the current account, the HTTP request and the locale, read by
	 * searchAccountsByEmail, updateAccountTimezone and registerAccount.
	 */
	@Autowired private SessionManager session;
	
	/**
	 * Shared base DAO for the master schema. Pagination is handed to it with setPagination before
	 * getQueryOrder and getQueryLimit are asked for clauses, so that order of calls is kept
	 * wherever paging is used.
	 */
	@Autowired @Qualifier("sr_master_baseDao") private MasterRWBaseDao dbDao;
	/**
	 * Reads global property values such as default column lists and the default company id.
	 */
	@Autowired private WebCommonUtils commonUtils;
		
	/**
	 * Matches an active account whose stored password equals the database's md5 of the given
	 * password. No match raises USERPASS_ERROR. A BaseException is rethrown unchanged so that code
	 * is not rewrapped as AUTH_ERROR.
	 */
	public Account auth(String email, String password) throws BaseException {
		try {
			Account account = null;
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("email", email);
			args.addValue("password", password);
			
			String query = "SELECT * from sr_master.account where email = :email and password = md5(:password) and status = 'active'";
			logger.debug("Templates get QUERY: {} [{}]", query, email);
			account = dbDao.getQueryItem(query, Account.class, args);
			if (account == null) throw new BaseException("USERPASS_ERROR", "sr_company_ws.error.account");
			return account;
		} catch (BaseException e) {
			throw e;			
		} catch (Exception e) {
			throw new BaseException("AUTH_ERROR","sr_company_ws.error.account", e);
		}	
	}
	/**
	 * Finds the account whose tokens JSON holds the given value under values[*].token. The
	 * JSON_VALID guard makes rows with malformed tokens yield null instead of a SQL error. Returns
	 * the query result, logged as not found when null.
	 */
	public Account getByToken(String token, String context) throws BaseException {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("token", token);
			args.addValue("context", context);
			
			String query = " SELECT"
					+ " * "
					+" FROM sr_master.account "
					+" WHERE JSON_SEARCH("
					+ "   CASE "
					+ "     WHEN JSON_VALID(tokens) "
					+ "     THEN JSON_EXTRACT(tokens, '$.values[*].token') "
					+ "     ELSE null END, 'one', :token "
					+ "  ) is not null";
			logger.debug("Templates get QUERY: {}", query);
			Account account = dbDao.getQueryItem(query, Account.class, args);
			logger.debug("Account: {} ", account!=null?account.getId():" not found");
			return account;
		} catch (BaseException e) {
			throw e;			
		} catch (Exception e) {
			throw new BaseException("AUTH_ERROR","sr_company_ws.error.account", e);
		}	
	}
	/**
	 * Only rejects a null account with USER_NOT_FOUND; any other account is returned as the same
	 * instance.
	 */
	public Account auth(Account account) throws BaseException {
		try {			
			if (account == null) throw new BaseException("USER_NOT_FOUND", "sr_company_ws.error.account");
			
			return account;
		} catch (BaseException e) {
			throw e;			
		} catch (Exception e) {
			throw new BaseException("AUTH_ERROR","sr_company_ws.error.account", e);
		}	
	}

	/**
	 * Runs inside an existing caller transaction, since MANDATORY propagation refuses to start
	 * one. checkState throws IllegalStateException when that transaction is read-only. Passes null
	 * filters to the three-argument form.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public Account updateTrxRequired(Long id, Account account) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return updateTrxRequired(id, account, null);
	}
	/**
	 * REQUIRES_NEW suspends any caller transaction, so this write commits or rolls back on its
	 * own.
	 */
	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public Account update(Long id, Account inAccount, List<String> filters) {
		return _update(id, inAccount, filters);
	}
	/**
	 * Joins the caller's transaction or starts one. Callers pass column names such as setting and
	 * modified as filters to limit what is written.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Account updateTrxRequired(Long id, Account inAccount, List<String> filters) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		return _update(id, inAccount, filters);
	}
	/**
	 * Converts both failure types into an unchecked RuntimeException carrying the id.
	 */
	private Account _update(Long id, Account inAccount, List<String> filters) {
		try {
			return this.dbDao.updateItem(id, inAccount, Account.class, filters);

		} catch (DataAccessException e) {
			throw new RuntimeException("unable to update account " + id, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to update account " + id, e);
		}
	}
	/**
	 * Loads one account by primary key through the base DAO.
	 */
	public Account getAccount(Long id) {
		try {
			return this.dbDao.getItem(id, Account.class);

		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get account " + id, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get account " + id, e);
		}
	}	
	/**
	 * Same as the three-argument form with no projections, so all columns are selected.
	 */
	public List<Account> getAccounts(MapSqlParameterSource args, Pagination pagination) {
		return this.getAccounts(args, pagination, null);		
	}
	/**
	 * Takes one of two paths. A non-empty pagination query produces a custom search. Otherwise the
	 * call is delegated to getItems, which filters on args alone.
	 */
	public List<Account> getAccounts(MapSqlParameterSource args, Pagination pagination, List<String> projections) {
		try {
			List<Account> accounts = null;
			// Set before either path, even when pagination is null, so the order and limit clauses
			// below reflect this call.
			dbDao.setPagination(pagination);
			if (pagination !=null && pagination.getQuery()!=null && !pagination.getQuery().equals("")) {
				String query = "SELECT ";
				if (projections!=null && !projections.isEmpty()) {
					query += String.join(",", projections);
				} else {
					query += " * ";
				}
				query += " FROM sr_master.account";
				 
				// Each arg key becomes a condition: a null value gives "key IS NULL", anything
				// else "key = :key". For example, args {company: 5, status: null} give "company =
				// :company AND status IS NULL".
				List<String> params = new ArrayList<>();
				for (String key: args.getValues().keySet()) {
					if (args.getValues().get(key) == null)
						params.add(key + " IS NULL");
					else
						params.add(key + " = :" + key);
				}
				query += " WHERE " + String.join(" AND ", params);
				
				// Added after the loop so search is not turned into a column condition, though it
				// stays in the caller's args afterwards.
				args.addValue("search", "%" + pagination.getQuery() + "%");
				// With no args the WHERE is followed directly by the LIKE, so the AND is only
				// added when earlier conditions exist.
				if (params.size() > 0) query += " AND ";
				
				// Query text "ann" becomes "%ann%" and matches it anywhere in email, name and
				// surname joined by spaces.
				query += " CONCAT_WS(' ', email, name, surname) LIKE :search";
				// Passes ORDER BY id ASC to the DAO as the default order, then appends the paging
				// limit.
				query += dbDao.getQueryOrder(" ORDER BY id ASC ");		
				query += dbDao.getQueryLimit();
				
				accounts = dbDao.getQueryItems(query, Account.class, args);
			} else {
				accounts = dbDao.getItems(Account.class, args, projections);
			}
			return accounts;
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get account for ["+String.valueOf(args.getValues())+"] pagination: "+pagination+" projections:"+projections, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get account for ["+String.valueOf(args.getValues())+"] pagination: "+pagination+" projections:"+projections, e);
		}
	}	
	
	/**
	 * Searches active accounts other than the session's own account. The inner joins drop accounts
	 * lacking a company or server row. Matching covers the company id, the account email and
	 * names, and the company name and email. args is mutated and pagination must be non-null.
	 */
	public List<Map<String, Object>> searchAccountsByEmail(String search, MapSqlParameterSource args, Pagination pagination, List<String> projections) {
		try {
			IAccount me = session.getAccount();
			args.addValue("account", me.getId());
			args.addValue("status", "active");
			args.addValue("search", "%"+search+"%");
			String query = "SELECT ";
			if (projections!=null && !projections.isEmpty()) {
				query += String.join(",", projections);
			} else {
				query += " * ";
			}
			query += " FROM sr_master.account";	
			query += " INNER JOIN sr_master.company ON company.id = account.company";
			query += " INNER JOIN sr_master.server ON server.id = company.server_sr_company";
			query += " WHERE account.status = :status";
			query += " AND account.id <> :account";
						
			
			// Without search text the LIKE filter is skipped, and the bound search value goes
			// unused.
			if (search !=null && !search.equalsIgnoreCase("")) {
				query += " AND CONCAT_WS(' ', account.company, account.email, account.name, account.surname, company.name, company.email) LIKE :search";
			}
			
			// Runs the query unpaged first, only to count rows for pagination total.
			List<Map<String, Object>> accounts = dbDao.getNamedJdbcTemplate().queryForList(query,args);
			pagination.setTotal(accounts.size());
			// Derives the row offset from the one-based page number: page 3 with limit 20 starts
			// at row 40.
			pagination.setStart((pagination.getPage() - 1) * pagination.getLimit());
			dbDao.setPagination(pagination);
			query += dbDao.getQueryOrder(" ORDER BY account.id ASC ");		
			query += dbDao.getQueryLimit();
			// Second run of the same query, now with order and limit appended, returns only the
			// requested page.
			accounts = dbDao.getNamedJdbcTemplate().queryForList(query,args);		
			return accounts;
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to search account by email "+search+ " for ["+String.valueOf(args.getValues())+"] pagination: "+pagination+" projections:"+projections, e);
		} 
	}
	
	/**
	 * Looks up a pending account by the activation key stored under setting.sr_company_ws. If a
	 * stored expiration is in the past, it throws instead of returning the account. An account
	 * with no expiration field is returned regardless of age.
	 */
	public Account getAccountByActivationKey(String activationKey) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();

			logger.debug("getAccountByActivationKey");
			
			args.addValue("activationKey", activationKey);
			
			Account account = (Account) this.dbDao.getQueryItem("select * from sr_master.account  where status = 'pending' and JSON_EXTRACT(setting, '$.sr_company_ws.activationKey') = :activationKey ", Account.class, args);
			// A row matched by the query has the sr_company_ws object, so get on it is non-null
			// here. Only a missing expiration field is checked.
			if (account!=null && account.getSetting().get("sr_company_ws").has("activationKeyExpiration")) {
				// Parses the "yyyy-MM-dd HH:mm:ss" text that registerAccount writes, for example
				// "2030-01-31 10:00:00".
				LocalDateTime expiration = LocalDateTime.parse(account.getSetting().get("sr_company_ws").get("activationKeyExpiration").asText(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				if (expiration.isBefore(LocalDateTime.now())) {
					throw new RuntimeException("unable to getAccountByActivationKey ["+activationKey+"] - key is expired");
				}
			}
			return account;
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to getAccountByActivationKey ["+activationKey+"]", e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to getAccountByActivationKey ["+activationKey+"]", e);
		}
	}
	/**
	 * Matches the token against the first or second entry of account_changeemail.token.
	 * JSON_UNQUOTE makes both entries compare as plain text. No status filter applies.
	 */
	public Account getAccountByEmailConfirmationToken(String token) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();

			logger.debug("getAccountByEmailConfirmationToken");
			
			args.addValue("token", token);
			logger.debug("select * from sr_master.account "
					+ "where JSON_UNQUOTE(JSON_EXTRACT(setting, '$.sr_company_ws.account_changeemail.token[0]')) = :token "
					+ "OR JSON_UNQUOTE(JSON_EXTRACT(setting, '$.sr_company_ws.account_changeemail.token[1]')) = :token");
			Account account = this.dbDao.getQueryItem("select * from sr_master.account "
					+ "where JSON_UNQUOTE(JSON_EXTRACT(setting, '$.sr_company_ws.account_changeemail.token[0]')) = :token "
					+ "OR JSON_UNQUOTE(JSON_EXTRACT(setting, '$.sr_company_ws.account_changeemail.token[1]')) = :token", Account.class, args);
			return account;
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to getAccountByEmailConfirmationToken ["+token+"]", e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to getAccountByEmailConfirmationToken ["+token+"]", e);
		}
	}
	
	/**
	 * Matches only active accounts whose auth.lost_password_key setting equals the given key.
	 */
	public Account getAccountByLostPasswordKey(String lostPasswordKey) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();

			logger.debug("getAccountByLostPasswordKey");
			
			args.addValue("lostPasswordKey", lostPasswordKey);
			
			return this.dbDao.getQueryItem("select * from sr_master.account where status = 'active' and JSON_VALUE(setting, '$.sr_company_ws.auth.lost_password_key') = :lostPasswordKey", Account.class, args);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to getAccountByLostPasswordKey", e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to getAccountByLostPasswordKey", e);
		}
	}
	
	/**
	 * Restricts the lookup to active accounts.
	 */
	public Account getAccountByEmail(String email) {
		return getAccountByEmail(email, "active");
	}	
	/**
	 * Requires an exact match on both email and status.
	 */
	public  Account getAccountByEmail(String email, String status) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("email", email);
			args.addValue("status", status);
			return this.dbDao.getQueryItem("select * from sr_master.account where status = :status and email = :email", Account.class, args);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to getAccountByEmail["+email+"]["+status+"]", e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to getAccountByEmail["+email+"]["+status+"]", e);
		}
	}
	/**
	 * Matches by email alone, so pending or inactive rows are found too. registerAccount uses this
	 * to reuse an existing account.
	 */
	public Account getAccountByEmailRegardlessStatus(String email) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("email", email);
			return this.dbDao.getQueryItem("select * from sr_master.account where email = :email", Account.class, args);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to getAccountByEmailRegardlessStatus"+email+"]", e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to getAccountByEmailRegardlessStatus"+email+"]", e);
		}
	}
	/**
	 * Inserts in its own new transaction, apart from any caller transaction.
	 */
	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public Account insert(Account account) throws BaseException {
		return this._insert(account);
	}
		
	/**
	 * Requires a caller transaction that is writable, checked the same way as the update methods.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public Account insertTrxRequired(Account account) throws BaseException {		
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());	
		return this._insert(account);
	}
	
	/**
	 * A duplicate key, seen as the cause held inside the BaseException, becomes
	 * USER_ALREADY_REGISTERED for callers to report. Any other failure becomes a RuntimeException.
	 */
	private Account _insert(Account account) throws BaseException {
		try {
			return this.dbDao.insertItem(account, Account.class);
		} catch (BaseException e) {
			if (e.getException() != null && e.getException() instanceof DuplicateKeyException) throw new BaseException("USER_ALREADY_REGISTERED", "sr_company_ws.error.account");
			throw new RuntimeException("unable to insert Account", e);
		}
	}		
	
	/**
	 * Deletes in its own new transaction.
	 */
	@Deprecated
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public boolean deleteAccount(Account account) {
		return this._deleteAccount(account);
	}	
	/**
	 * Requires a writable caller transaction.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public boolean deleteAccountTrxRequired(Account account) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return this._deleteAccount(account);
	}
	/**
	 * Returns false and logs when given null. Otherwise it deletes by id and returns the base
	 * DAO's result.
	 */
	private boolean _deleteAccount(Account account) {
		if (account == null) {
			logger.error("unabe to delete account null");
			return false;
		}

		try {

			return this.dbDao.deleteItem(account.getId(), Account.class);
		} catch (DataAccessException e) {
			throw new RuntimeException("Unable to delete account[" + account.getId() + "]", e);
		} catch (BaseException e) {
			throw new RuntimeException("Unable to delete account[" + account.getId() + "]", e);
		}

	}
	
	/**
	 * Returns the saved order layouts from setting.sr_company_ws.order_layouts plus one appended
	 * layout named default. A parse failure is logged and leaves the saved list empty. A null
	 * setting object is not handled.
	 */
	public List<OrderLayout> getOrderLayouts(IAccount account) {
		List<OrderLayout> layouts = new ArrayList<>();
		
		JsonNode jsetting = account.getSetting();
		JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");		
		if (jsr_company_ws_setting != null) {
			ArrayNode orderLayouts = (ArrayNode)jsr_company_ws_setting.get("order_layouts");
			if (orderLayouts!=null && orderLayouts.size() > 0) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					layouts = mapper.convertValue(orderLayouts, new TypeReference<List<OrderLayout>>() {});
				} catch (IllegalArgumentException e) {
					logger.error("Unable to parse OrderLayouts for account [" + account.getId() + "][" + orderLayouts.toString() + "]", e);
				}			
			}
		}
		
		// Records whether any saved layout is already the default.
		boolean defaultSetted = false;
		for (OrderLayout layout : layouts) {
			if (layout.isDefault()) {
				defaultSetted = true;
				break;
			}	
		}
		
		// Builds the appended layout from the global column and row-column label lists. If either
		// property read fails, nothing is appended and only saved layouts are returned.
		try {
			OrderLayout layout = new OrderLayout();
			ArrayNode columns = (ArrayNode)commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-orders-columns-form");
			for (JsonNode column : columns) {				
				layout.getColumns().add(column.get("label").asText());
			}
			ArrayNode rowColumns = (ArrayNode)commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-order-row-columns-form");
			for (JsonNode column : rowColumns) {				
				layout.getRowColumns().add(column.get("label").asText());
			}
			layout.setName("default");
			// Saved [A marked default, B] gives [A, B, default] with the appended layout not
			// default. Saved [A, B] with neither marked makes the appended one the default.
			layout.setDefault(!defaultSetted || layouts.size() == 0);
			layouts.add(layout);
		} catch (Exception e) {
			logger.error("Unable to read post-sales-orders-columns-form for account[" + account.getId() + "]", e);
		}
		
        return layouts;
	}
		
	/**
	 * Follows the same pattern as getOrderLayouts for product_layouts, with only column labels in
	 * the appended default layout.
	 */
	public List<ProductLayout> getProductLayouts(IAccount account) {
		List<ProductLayout> layouts = new ArrayList<>();
		
		JsonNode jsetting = account.getSetting();
		JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");		
		if (jsr_company_ws_setting != null) {
			ArrayNode productLayouts = (ArrayNode)jsr_company_ws_setting.get("product_layouts");
			if (productLayouts!=null && productLayouts.size() > 0) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					layouts = mapper.convertValue(productLayouts, new TypeReference<List<ProductLayout>>() {});
				} catch (IllegalArgumentException e) {
					logger.error("Unable to parse ProductLayouts for account [" + account.getId() + "][" + productLayouts.toString() + "]", e);
				}			
			}
		}
		
		// Marks whether a saved product layout already claims default, which decides the flag on
		// the appended one.
		boolean defaultSetted = false;
		for (ProductLayout layout : layouts) {
			if (layout.isDefault()) {
				defaultSetted = true;
				break;
			}	
		}
		
		// Label lists come from a global property. If reading it fails, only saved layouts are
		// returned.
		try {
			ProductLayout layout = new ProductLayout();
			ArrayNode columns = (ArrayNode)commonUtils.getPropertyValueByKey("global", "veldeza-defaults-pre-sales-products-columns-form");
			for (JsonNode column : columns) {				
				layout.getColumns().add(column.get("label").asText());
			}
			layout.setName("default");
			layout.setDefault(!defaultSetted || layouts.size() == 0);
			layouts.add(layout);
		} catch (Exception e) {
			logger.error("Unable to read pre-sales-products-columns-form for account[" + account.getId() + "]", e);
		}
		
        return layouts;
	}
	
	/**
	 * Returns the single saved marketplace layout unchanged when present and parseable, with no
	 * default layout added. Otherwise it builds one from global labels.
	 */
	public ProductLayout getProductMarketplaceLayout(IAccount account) {
		ProductLayout layout = null;
		JsonNode jsetting = account.getSetting();
		JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");
		if (jsr_company_ws_setting != null) {
			ObjectNode productLayout = (ObjectNode)jsr_company_ws_setting.get("productmarketplace_layout");
			if (productLayout != null) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					layout = mapper.convertValue(productLayout, ProductLayout.class);
				} catch (IllegalArgumentException e) {
					logger.error("Unable to parse ProductLayouts for account [" + account.getId() + "][" + productLayout.toString() + "]", e);
				}
			}
		}
		// The new layout is assigned before the property read. If that read fails, the partly
		// filled layout is returned rather than null.
		if (layout == null) {
			try {
				layout = new ProductLayout();
				ArrayNode columns = (ArrayNode)commonUtils.getPropertyValueByKey("global", "veldeza-defaults-pre-sales-productmarketplace-columns-form");
				for (JsonNode column : columns) {				
					layout.getColumns().add(column.get("label").asText());
				}
				layout.setName("default");
			} catch (Exception e) {
				logger.error("Unable to read pre-sales-productmarketplace-columns-form for account[" + account.getId() + "]", e);
			}
		}
		
        return layout;
	}
	
	/**
	 * Saves the timezone name and offset from two request headers into
	 * setting.sr_company_ws.timezone, creating any missing JSON objects along the way. It then
	 * writes only the setting and modified columns. Any failure is logged and not rethrown, so the
	 * caller carries on.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void updateAccountTimezone(Account account) {		
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {		
			JsonNode jsetting = account.getSetting();
			ObjectMapper mapper = new ObjectMapper();
			
			// A null setting is replaced with a new object node. The casts below assume existing
			// nodes are JSON objects.
			if (jsetting == null) jsetting = mapper.createObjectNode();
			JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");			
			if (jsr_company_ws_setting == null) {
				jsr_company_ws_setting = mapper.createObjectNode();
				((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);				
			}
			JsonNode jaccount_timezone = jsr_company_ws_setting.get("timezone");
			if (jaccount_timezone == null) {
				jaccount_timezone = mapper.createObjectNode();
				((ObjectNode)jsr_company_ws_setting).set("timezone", jaccount_timezone);		
			}
			((ObjectNode)jaccount_timezone).put("name", session.getRequest().getHeader("X-Veldeza-Timezone"));
			((ObjectNode)jaccount_timezone).put("offset", session.getRequest().getHeader("X-Veldeza-Timezone-Offset"));
			
			// The edited tree goes back as JSON text, since setSetting takes a string here.
			account.setSetting(jsetting.toString());
			account.setModified(new Date());	
			List<String> projections = new ArrayList<>();
			projections.add("setting");
			projections.add("modified");	
			this.updateTrxRequired(account.getId(), account, projections);
        } catch (Exception e) {
			logger.error("Unable to update user Timezone for account[" + account.getId()  + "]", e);
        }
	}

	/**
	 * Finds a pending account whose setting.subscription.payment_token equals the token.
	 */
	public Account getAccountByPaymentToken(String token) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();	
			args.addValue("token", token);
			Account account = (Account) this.dbDao.getQueryItem("select * from sr_master.account where status = 'pending' and JSON_EXTRACT(setting, '$.subscription.payment_token') = :token", Account.class, args);
			return account;
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to getAccountByPaymentToken ["+ token +"]", e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to getAccountByPaymentToken ["+ token +"]", e);
		}
	}
	
	
	/**
	 * Appends an entry holding the token, the context and an expired value of null to
	 * tokens.values, creating the object or array when absent. Duplicates are not checked, so two
	 * calls append two entries. For example, empty tokens become
	 * {"values":[{"token":"u1","context":"T","expired":null}]}.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void addToken(Account account, String type, String uuid) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode tokens = (ObjectNode) account.getTokens();
		if (tokens==null) tokens = mapper.createObjectNode();
		
		ArrayNode values = (ArrayNode) tokens.get("values");
		if (values==null) {
			values = mapper.createArrayNode();
			tokens.set("values", values);
		}
		
		ObjectNode token = mapper.createObjectNode();
		token.set("token", mapper.convertValue(uuid, JsonNode.class));
		token.set("context", mapper.convertValue(type, JsonNode.class));
		token.set("expired", token.nullNode());
		
		values.add(token);
		account.setTokens(tokens.toString());
		account.setModified(new Date());
		List<String> projections = new ArrayList<>();
		projections.add("modified");
		projections.add("tokens");
		// Persists just the modified and tokens columns in the caller's transaction.
		this.updateTrxRequired(account.getId(), account, projections);
	}
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void removeToken(String uuid, Account account, String type) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {		
			ObjectNode tokens = (ObjectNode) account.getTokens();
			boolean tokenFound = false;
			if (tokens!=null && tokens.get("values") != null) {
				ArrayNode values = (ArrayNode) tokens.get("values");
				// walk backwards so removals don't shift the entries still to be checked
				for (int i = values.size() - 1; i >= 0; i--) {
					JsonNode token = values.get(i);
					if (token.get("context")!=null && token.get("context").asText().equalsIgnoreCase(type)
							&& token.get("token")!=null && token.get("token").asText().equals(uuid)) {
						values.remove(i);
						tokenFound = true;
					}
				}
				
				// When nothing matched, the row is left untouched and modified is not bumped.
				if (tokenFound) {
					account.setTokens(tokens.toString());
					account.setModified(new Date());			
					List<String> pp = new ArrayList<>();
					pp.add("modified");
					pp.add("tokens");				
					this.updateTrxRequired(account.getId(), account,pp);
				}
			}
        } catch (Exception e) {
			throw new RuntimeException("Unable to remove "+ type +" token form account: [" + account.getId() + "] " + account.getEmail(), e);
        }
	}

	/**
	 * Reuses an account of any status found by email when the reuse flag is set, otherwise starts
	 * a new one. Either way it is reset to a pending web user with an empty password and empty
	 * tokens. The setting JSON is replaced whole, not merged.
	 */
	public Account registerAccount(AccountRegistrationDto registrationDto, String activationKey) {
		Account account = null;
		if (Boolean.TRUE.equals(registrationDto.getReuseAccount())) {
			account = getAccountByEmailRegardlessStatus(registrationDto.getEmail());
		}
		if (account == null) {
			account = new Account();
			account.setEmail(registrationDto.getEmail());
			account.setCreated(new Date());
		}
		account.setRole("user");
		account.setType(Account.TypeEnum.web);
		// The company is always the global default company id, whatever the registration data
		// holds.
		account.setCompany(commonUtils.getPropertyValueAsLong("global", "veldeza-default-company-id"));
		account.setSurname(StringUtils.isNotBlank(registrationDto.getLastName())?registrationDto.getLastName():"");
		account.setName(StringUtils.isNotBlank(registrationDto.getFirstName())?registrationDto.getFirstName():"");		
		account.setStatus("pending");
		// The registration mobile number is stored in phone, and the mobile field is cleared.
		account.setPhone(StringUtils.isNotBlank(registrationDto.getMobile())?registrationDto.getMobile():"");
		account.setMobile("");
		account.setPassword("");
		account.setTokens("{}");
		account.setLast_ip(RequestUtils.getClientIpAddress(session.getRequest()));
		// Falls back to the session locale's language when the registration gives none.
		account.setLang(StringUtils.isNotBlank(registrationDto.getLang())?registrationDto.getLang():session.getLocale().getLanguage());
		account.setModified(new Date());
		
		// The expiration is one month after now, written in the same pattern that
		// getAccountByActivationKey parses. account_operator records the session account that
		// performed the registration.
		ObjectMapper mapper = new ObjectMapper();
		JsonNode jsetting = mapper.createObjectNode();
		JsonNode jsr_company_ws_setting = mapper.createObjectNode();
		((ObjectNode)jsr_company_ws_setting).put("activationKey", activationKey);
		((ObjectNode)jsr_company_ws_setting).put("activationKeyExpiration",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(CommonUtils.dateAddMonth(new Date(), 1)));
		((ObjectNode)jsr_company_ws_setting).put("account_operator",session.getAccountId());
		((ObjectNode)jsr_company_ws_setting).set("registration",mapper.convertValue(registrationDto, ObjectNode.class));
		
		((ObjectNode)jsetting).set("sr_company_ws", jsr_company_ws_setting);
		
		logger.debug("SETTING: {}",jsetting.toString());
		
		account.setSetting(jsetting.toString());
		// A nonzero id means a reused row, which is updated with no column filters. Otherwise a
		// new row is inserted, and a duplicate email surfaces as USER_ALREADY_REGISTERED.
		if (account.getId()!=0) {			
			account = updateTrxRequired(account.getId(), account);
		} else {
			account = insertTrxRequired(account);
		}	
		return account;
	}
	
	
}
