/*
 * Reads and writes credential rows in the master database through a shared MasterRWBaseDao, and
 * builds SQL that lists credential views with extra display columns. Listing methods first hand
 * the caller's Pagination to the base DAO, then build the SELECT list, joins and WHERE conditions,
 * and finally append the base DAO's order and limit clauses, so setPagination must run before
 * getQueryOrder and getQueryLimit. Write methods run in their own transactions, while reads join
 * the caller's read-only one. Most read methods log failures and return an empty list or false,
 * whereas single-item lookups and the ownership check rethrow as BaseException with a credential
 * error code.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.view.CredentialView;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@org.springframework.transaction.annotation.Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class CredentialDAO {
	private final static Logger logger = LoggerFactory.getLogger(CredentialDAO.class.getName());

	@Autowired
	private WebCommonUtils commonUtils;
	
	/**
	 * Supplies the current company, which scopes getActiveCredentials and names the company
	 * database used by isDeleteable.
	 */
	@Autowired
	private SessionManager session;
	
	/**
	 * One shared base DAO, which keeps the pagination passed to setPagination until the later
	 * getQueryOrder and getQueryLimit calls read it.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;
	
	/**
	 * REQUIRES_NEW suspends any caller transaction and commits this update on its own, so a later
	 * failure in the caller does not undo it. Both failure types are wrapped in RuntimeException,
	 * which Spring treats as a rollback trigger by default.
	 */
	@org.springframework.transaction.annotation.Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
    public Credential update(Credential credential) {
		// The id is read before the call so it can still be named in the log and message when
		// updateItem fails.
		Long id = credential.getId();
		try {
			return masterBaseDAO.updateItem(credential);
		} catch (DataAccessException e) {
			logger.warn("error updating credential {}", id, e);
			throw new RuntimeException("unable to update credential " + id, e);
		} catch (BaseException e) {
			logger.warn("error updating credential {}", id, e);
			throw new RuntimeException("unable to update credential " + id, e);
		}
	}
	
	/**
	 * Same transaction and error wrapping as the one-argument update; the filters list goes to
	 * updateItem unchanged.
	 */
	@org.springframework.transaction.annotation.Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
	public Credential update(Credential credential, List<String> filters) {
		Long id = credential.getId();
		try {
			return masterBaseDAO.updateItem(credential, filters);
		} catch (DataAccessException e) {
			logger.warn("error updating credential {}", id, e);
			throw new RuntimeException("unable to update credential " + id, e);
		} catch (BaseException e) {
			logger.warn("error updating credential {}", id, e);
			throw new RuntimeException("unable to update credential " + id, e);
		}
	}
	
	@org.springframework.transaction.annotation.Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
	public boolean delete(Long id) throws BaseException{
		try {
			masterBaseDAO.deleteItem(id, Credential.class);
			// Returns true whenever deleteItem completes; a failure always surfaces as an
			// exception, never as false.
			return true;
		} catch(BaseException e){
			// BaseException is caught before Exception because it is the narrower type; its
			// original message and cause are kept under the delete error code, while any other
			// exception gives its localized message and itself as the cause.
			throw new BaseException("CREDENTIAL_DELETE_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
		} catch(Exception e){
			throw new BaseException("CREDENTIAL_DELETE_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Runs in its own transaction like the other writes, and remaps errors to
	 * CREDENTIAL_INSERT_ERROR the same way delete does.
	 */
	@org.springframework.transaction.annotation.Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
	public Credential insert(Credential credential) throws BaseException{
		try {
			return masterBaseDAO.insertItem(credential, Credential.class);
		} catch(BaseException e){
			throw new BaseException("CREDENTIAL_INSERT_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
		}  catch(Exception e){
			throw new BaseException("CREDENTIAL_INSERT_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		} 
	}
	
	/**
	 * Projections go straight to getItem; isOwned calls this overload with null.
	 */
	public Credential getCredential(Long id, List<String> projections) throws BaseException{
		try {
		     return masterBaseDAO.getItem(id, Credential.class, projections);
		} catch(BaseException e){
			throw new BaseException("CREDENTIAL_GET_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
		} catch(Exception e){
			throw new BaseException("CREDENTIAL_GET_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		} 
	}
	
	public Credential getCredential(Long id){
		try {
		     return masterBaseDAO.getItem(id, Credential.class);
		} catch(BaseException e){
			throw new BaseException("CREDENTIAL_GET_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
		} catch(Exception e){
			throw new BaseException("CREDENTIAL_GET_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		} 
	}
	/**
	 * Passing null projections makes the three-argument overload select every credential column
	 * plus all four derived columns.
	 */
	public List<CredentialView> getCredentials(MapSqlParameterSource args, Pagination pagination){
		return getCredentials(args, pagination , null); // all fields
	}

	/**
	 * Joins email, or merchant_id when email is empty, to the channel country with ' - '; e.g.
	 * empty email, merchant_id M1 and country C1 give "M1 - C1". A NULL email also falls back to
	 * merchant_id because the comparison is not true, and CONCAT_WS skips a NULL country.
	 */
	private final static String getCredentialView_credential_column(){
		return " (SELECT CONCAT_WS(' - ', IF(sr_master.credential.email <> '', sr_master.credential.email, sr_master.credential.merchant_id), sr_master.channel.country) "
				+ "FROM sr_master.channel "
				+ "WHERE sr_master.channel.id = sr_master.credential.channel) as credential ";
	}

	/**
	 * This and the other derived columns are correlated scalar subqueries, each yielding one value
	 * per credential row keyed by its marketplace or channel id.
	 */
	private final static String getCredentialView_marketplaceName_column(){
		return " (SELECT sr_master.marketplace.name FROM sr_master.marketplace WHERE sr_master.marketplace.id = sr_master.credential.marketplace) as marketplaceName ";
	}
	
	private final static String getCredentialView_channelName_column(){
		return " (SELECT sr_master.channel.name "
				+ "FROM sr_master.channel "
				+ "WHERE sr_master.channel.id = sr_master.credential.channel) as channelName ";
	}

	/**
	 * Splits on dots, keeping empty parts because of the -1 limit, wraps each part in backticks
	 * with inner backticks doubled, and leaves a bare * unquoted; e.g. "channel.name" becomes
	 * `channel`.`name` and "t.*" becomes `t`.*.
	 */
	private static String quoteIdentifier(String name){
		return Arrays.stream(name.split("\\.", -1))
				.map(part -> "*".equals(part) ? part : "`" + part.replace("`", "``") + "`")
				.collect(Collectors.joining("."));
	}

	private final static String getCredentialView_channelCountry_column(){
		return " (SELECT sr_master.channel.country "
				+ "FROM sr_master.channel "
				+ "WHERE sr_master.channel.id = sr_master.credential.channel) as channelCountry ";
	}

	/**
	 * Each entry of args becomes a condition on the credential column named by its key.
	 * Pagination's query text adds a LIKE search. args is changed in place: filterN and search
	 * entries are added to it.
	 */
	public List<CredentialView> getCredentials(MapSqlParameterSource args, Pagination pagination, List<String> projections){
		List<CredentialView> credentials = null;
		try {
			masterBaseDAO.setPagination(pagination);

			String query = "SELECT ";

			// Null or empty projections fall through to the full column set in the else branch.
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
		
				for(String projection : projections){
					switch(projection){
						case "credential":
							query += separator + getCredentialView_credential_column();
						break;
						case "channelName":
							query += separator + getCredentialView_channelName_column();
						break;
						case "marketplaceName":
							query += separator + getCredentialView_marketplaceName_column();
						break;						
						case "channelCountry":
							query += separator + getCredentialView_channelCountry_column();
						break;						
						default:;
							// A name without a dot is taken as a credential column, e.g. "status"
							// becomes sr_master.credential.`status`; a dotted name is quoted as
							// given.
							if(projection.indexOf(".") == -1){
								query += separator + " sr_master.credential."+quoteIdentifier(projection);
							} else {
								query += separator + quoteIdentifier(projection);
							}
					}
					// The separator is set only after the first item, so commas appear between
					// items and never before the first.
					separator = ", ";
				}
			} else {
				query += " sr_master.credential.* ";
				query += ", " + getCredentialView_credential_column();
				query += ", " + getCredentialView_marketplaceName_column();
				query += ", " + getCredentialView_channelName_column();
				query += ", " + getCredentialView_channelCountry_column();
			}

			query += " FROM sr_master.credential ";
			query += " INNER JOIN sr_master.channel ON sr_master.channel.id = sr_master.credential.channel ";
			query += " INNER JOIN sr_master.marketplace ON sr_master.marketplace.id = sr_master.credential.marketplace "; 

			List<String> params = new ArrayList<String>();

			int filterIndex = 0;
			// Iterates over a copy of the keys because addValue below adds entries to the map that
			// getValues exposes; iterating that map directly while adding risks a
			// ConcurrentModificationException.
			for(String key : new ArrayList<String>(args.getValues().keySet())){
				Object value = args.getValues().get(key);
				if(value == null ){
					// A null value becomes IS NULL because = NULL never matches in SQL; no
					// parameter is bound and filterIndex is not advanced.
					params.add("credential."+quoteIdentifier(key)+" IS NULL");
				} else {
					// Each non-null value is bound again under a fresh name with the SQL type
					// registered for its key; e.g. {status=valid, channel=[1,2]} gives `status` =
					// :filter0 and `channel` in (:filter1).
					String paramName = "filter" + filterIndex++;
					args.addValue(paramName, value, args.getSqlType(key));
					// Spring's named-parameter support expands a List bound to one placeholder
					// into one placeholder per element, so IN receives every value.
					if(value instanceof List){
						params.add("credential.%s in (:%s)".formatted(quoteIdentifier(key), paramName));
					} else {
						params.add("credential."+quoteIdentifier(key)+" = :"+paramName);												
					}
				}
			}

			// WHERE is added here only when there are filter conditions; otherwise the search
			// condition below adds it.
			if(params.size() > 0){
				query += " WHERE " + String.join(" AND ", params);
			}

			// The search applies only when pagination carries a non-null, non-empty query.
			if(pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")){
				// The surrounding % signs make LIKE match anywhere in the text; "abc" becomes
				// "%abc%".
				args.addValue("search", "%" + pagination.getQuery() + "%");
				
				// AND is only added when a filter condition came before the search condition;
				// otherwise WHERE is added.
				if(params.size() > 0){
					query += " AND ";
				} else {
					query += " WHERE ";
				}
				// The three columns are joined with spaces so one term can match any of them;
				// CONCAT_WS skips NULL columns instead of making the whole string NULL.
				query += " CONCAT_WS(' ', merchant_id, username, email) LIKE :search";
			} 

			// getQueryOrder receives credential.id ascending as the default clause; the limit
			// comes last because SQL requires it after ORDER BY.
			query += masterBaseDAO.getQueryOrder(" ORDER BY credential.id ASC ");
			query += masterBaseDAO.getQueryLimit();

			credentials = masterBaseDAO.getQueryItems(query, CredentialView.class, args);
			
		} catch (DataAccessException e) {
			// Any failure is logged with the filters, pagination and projections and yields an
			// empty list, the same result as no match.
			logger.error("error loading credentialsView for {} {} {}", args.getValues() , pagination, projections, e);
			return new ArrayList<CredentialView>();
		} catch (BaseException e) {
			logger.error("error loading credentialsView for {} {} {}", args.getValues() , pagination, projections, e);
			return new ArrayList<CredentialView>();
		}

		return credentials;
	}

	/**
	 * Lists the session company's credentials that have status valid and whose channel is active,
	 * with the same projection handling as getCredentials, plus the shared query filters, ordered
	 * by channel name by default.
	 */
	public List<CredentialView> getActiveCredentials(Pagination pagination, List<String> projections){
		List<CredentialView> channels = null;
		try {
			Company company = session.getCompany();

			masterBaseDAO.setPagination(pagination);

			MapSqlParameterSource args = new MapSqlParameterSource();
			
			String query = "SELECT ";

			if (projections != null && !projections.isEmpty()) {
				String separator = "";
		
				for(String projection : projections){
					switch(projection){
						case "credential":
							query += separator + getCredentialView_credential_column();
						break;
						case "channelName":
							query += separator + getCredentialView_channelName_column();
						break;
						case "marketplaceName":
							query += separator + getCredentialView_marketplaceName_column();
						break;						
						case "channelCountry":
							query += separator + getCredentialView_channelCountry_column();
						break;						
						default:;
							// Unlike getCredentials, plain column names get a bare credential.
							// prefix without the schema name.
							if(projection.indexOf(".") == -1){
								query += separator + "credential."+quoteIdentifier(projection);
							} else {
								query += separator + quoteIdentifier(projection);
							}
					}
					separator = ", ";
				}
			} else {
				query += "credential.*";
				query += ", " + getCredentialView_credential_column();
				query += ", " + getCredentialView_marketplaceName_column();
				query += ", " + getCredentialView_channelName_column();
				query += ", " + getCredentialView_channelCountry_column();
			}

			query += " FROM credential";
			query += " INNER JOIN sr_master.channel ON sr_master.channel.id = sr_master.credential.channel ";
			query += " INNER JOIN sr_master.marketplace ON sr_master.marketplace.id = sr_master.credential.marketplace ";

			List<String> conditions = new ArrayList<String>();

			// Three fixed conditions are always added, so the WHERE below is always emitted.
			args.addValue("company", company.getId());
			conditions.add("credential.company = :company");

			// Only valid credentials
			args.addValue("cr_status", "valid");
			conditions.add("credential.status = :cr_status");

			args.addValue("ch_status", "active");
			conditions.add("channel.status = :ch_status");

			// addQueryFilters receives the pagination, the shared args and the table name channel;
			// its fragment is joined with AND only when it is not empty.
			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<String>() , "channel");
			if (!composed.equals("")){
				conditions.add(composed);
			}
			
			if(conditions.size() > 0){
				query += " WHERE " + String.join(" AND ", conditions);
			}
	 
			query += masterBaseDAO.getQueryOrder(" ORDER BY channel.name ASC");
			query += masterBaseDAO.getQueryLimit();
			
			logger.debug("Product get List QUERY: " + query + " [" + args.getValues() + "]");

			// Unlike getCredentials, the result is returned directly, and the same failures yield
			// an empty list.
			return masterBaseDAO.getQueryItems(query, CredentialView.class, args);
		} catch (DataAccessException e) {
			logger.error("error loading active credentialsView for {} {}", pagination, projections, e);
			return new ArrayList<CredentialView>();
		} catch (BaseException e) {
			logger.error("error loading active credentialsView for {} {}", pagination, projections, e);
			return new ArrayList<CredentialView>();
		}
	}
	
	public Boolean isDuplicated(Long companyId, Long marketplaceId, String merchantId, Long credentialId){
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			
			args.addValue("marketplace", marketplaceId);
			args.addValue("merchant_id", merchantId);
			args.addValue("id", credentialId);

			// id <> :id leaves out the credential being checked, so saving an existing credential
			// does not count itself as a duplicate of its marketplace and merchant_id.
			List<Credential> credentials = masterBaseDAO.getQueryItems("select * from sr_master.credential where marketplace = :marketplace and merchant_id = :merchant_id and id <> :id", Credential.class, args);

			// Any matching row means duplicated; query failures are logged and reported as false.
			boolean duplicated = credentials.size() > 0;

			logger.debug("Credentials exists: " + credentials.size());

			return duplicated;
		} catch (DataAccessException e) {
			logger.error("error isDuplicated for {} {} {} {}", companyId, marketplaceId, merchantId, credentialId, e);
			return false;			
		} catch (BaseException e) {
			logger.error("error isDuplicated for {} {} {} {}", companyId, marketplaceId, merchantId, credentialId, e);
			return false;
		}
	}

	/**
	 * Checks only credentials of companies with demo = 1; getQueryItem yields one credential or
	 * null, and null means no duplicate.
	 */
	public Boolean isDuplicatedOnDemo(Long marketplaceId, String merchantId){
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			
			args.addValue("marketplace", marketplaceId);
			args.addValue("merchant_id", merchantId);

			Credential credential = masterBaseDAO.getQueryItem("select * from sr_master.credential where company in((select id from sr_master.company where demo = 1)) and marketplace = :marketplace and merchant_id = :merchant_id", Credential.class, args);

			boolean duplicated = credential != null;

			return duplicated;
		} catch (DataAccessException e) {
			logger.error("error isDuplicated for {} {}", marketplaceId, merchantId, e);
			return false;			
		} catch (BaseException e) {
			logger.error("error isDuplicated for {} {}", marketplaceId, merchantId, e);
			return false;
		}
	}

	public Boolean isOwned(IAccount account, Long id) throws BaseException{
		Boolean isOwned = false;
		try {	
			
			// Loads the credential with null projections; a missing credential makes the result
			// false rather than an error.
			Credential credential = getCredential(id, null);
			// Company values are compared with equals against the account's company; any failure,
			// including a null company, is rethrown under CREDENTIAL_IS_OWNED_ERROR.
			isOwned = (credential != null && credential.getCompany().equals(account.getCompany()));
			
			return isOwned;
		} catch (BaseException e) {
			throw new BaseException("CREDENTIAL_IS_OWNED_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
		} catch (Exception e){
			throw new BaseException("CREDENTIAL_IS_OWNED_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		}
	}

	public Boolean isDeleteable(Long credentialId) throws WebBaseException{
		try {
			Company company = session.getCompany();

			MapSqlParameterSource args = new MapSqlParameterSource();
			
			args.addValue("credential", credentialId);
			
			// The session company's database name is the schema prefix for its order_head, listing
			// and shop tables.
			String companyDb = company.getDb_sr_company();

			// Counts orders and listings whose shop uses this credential, sums the two counts and
			// compares with zero, giving 1 or 0. UNION drops equal rows, so counts of 3 and 3
			// leave one row of 3, still above zero.
			Map<String, Object> c = masterBaseDAO.getNamedJdbcTemplate().queryForMap("select sum(records) > 0 as hasRecords from (select count(*) as records from " + companyDb + ".order_head where shop in((select id from " + companyDb + ".shop where credential = :credential))"
				+ " union "
				+ "select count(*) as records from " + companyDb + ".listing where shop in((select id from " + companyDb + ".shop where credential = :credential))) tmp", args);
			
			logger.debug("hasRecords: " + c);

			// Returns true when the flag is not "1", that is when no order or listing refers to
			// the credential's shops; toString makes the test independent of the numeric type the
			// driver returns.
			Boolean hasRecords = !(c.get("hasRecords")).toString().equals("1");
			
			return hasRecords;
		} catch (DataAccessException e) {
			logger.error("error isDeleteable for {} ", credentialId,  e);
			// Only DataAccessException is caught here, and it yields false.
			return false;
		}
	}

	/**
	 * Filters credentials by channel and adds status and context filters only when not blank;
	 * isNotBlank treats null, empty and whitespace-only text as absent.
	 */
	public List<Credential> findByParams(Long channelId, String status, String context){
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			String query = "select c.* from sr_master.credential c where c.channel=:ch_id ";
			params.addValue("ch_id", channelId);
			
			if (StringUtils.isNotBlank(status)) {
				params.addValue("cr_status", status);
				query += " and c.status = :cr_status";
			}
			if (StringUtils.isNotBlank(context)) {
				params.addValue("cr_context", context);
				query += " and c.context = :cr_context";
			}

			logger.debug("CredentialDAO query: {} [{}]", query, params.getValues());

			return masterBaseDAO.getQueryItems(query, Credential.class, params);
		} catch (DataAccessException e) {
			logger.error("error findByParams for {} {} {}", channelId, status, context, e);
			return new ArrayList<Credential>();
		} catch (BaseException e) {
			logger.error("error findByParams for {} {} {}", channelId, status, context, e);
			return new ArrayList<Credential>();
		}
	}

}
