/*
 * Reads and writes message rows in the database of the current session's company, and scopes the
 * list, bulk-expiry and unread-count queries to the session account. Most methods first point the
 * shared companyBaseDAO at the company database with setDbName. Read methods also set its
 * pagination before they query. Data-layer failures are logged at debug level and come back as
 * null, false or zero rather than as exceptions. getMyMessagesQueryFilters builds the WHERE clause
 * shared by getMyMessages and updateAllMyMessages.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Message;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactions on the company transaction manager are read-only at class level, and each writing
 * method here overrides that with readOnly=false.
 */
@Repository
@Transactional(readOnly=true, transactionManager="companyTransactionManager")
public class MessageDAO {
	private final static Logger logger = LoggerFactory.getLogger(MessageDAO.class.getName()) ;
	
	@Autowired
    private WebCommonUtils commonUtils;	
	@Autowired
	private SessionManager session;
	/**
	 * Injected base DAO whose target database name and pagination are set inside each method
	 * before it is used.
	 */
	@Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;	

	/**
	 * Updates message id in the company database and returns whatever updateItem returns, or null
	 * if the data layer throws.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public Message update(Long id, Message item) {
		Message res = null;
		try {
			final Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			
			res = companyBaseDAO.updateItem(id, item, Message.class);
		} catch (DataAccessException d) {
			res = null;
			logger.debug(d.getLocalizedMessage());
		} catch (BaseException e) {
			res = null;
			logger.debug(e.getLocalizedMessage());
		}
		return res;		
	}

	/**
	 * Sets expiration_date on the messages the session account can see under the pagination
	 * filters. Because the filters include expiration_date >= now(), messages that have already
	 * expired are left unchanged. Returns true when at least one row changed.
	 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly=false, transactionManager="companyTransactionManager")
	public boolean updateAllMyMessages(Pagination pagination, Date expire_date) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = "update message set expiration_date = :expiration_date" ;
		// args is still empty at this point, so only the account, expiry, pagination and search
		// conditions go into the WHERE clause.
		query = this.getMyMessagesQueryFilters(args, pagination, query);
		// This value is added after the filter builder has run. That builder turns every key
		// already in args into an equality condition, so adding it earlier would put
		// expiration_date = :expiration_date into the WHERE clause.
		args.addValue("expiration_date", expire_date);		
		int affectedRows = companyBaseDAO.retryUpdateQuery(query, args);
		return affectedRows > 0 ;
	}
	
	/**
	 * Deletes by id only, and item is not read. Returns true when deleteItem completes without
	 * throwing.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public boolean delete(Long id, Message item) {
		boolean res = false;
		try {
			final Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			
			companyBaseDAO.deleteItem(id, Message.class);
			res = true;
		} catch (DataAccessException d) {
			logger.debug(d.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return res;		
	}
	
	/**
	 * Removes all messages of one shop with a direct named-parameter statement whose table name is
	 * qualified with the company database, so setDbName is not needed. The true result does not
	 * depend on how many rows matched.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public boolean deleteByShop(Long shop) throws WebBaseException {
		boolean res = false;
		try {
			final Company company = session.getCompany();			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop", shop);		
			companyBaseDAO.getNamedJdbcTemplate().update("delete from " + company.getDb_sr_company() + ".message where shop = :shop", args);
			res = true;
		} catch (DataAccessException d) {
			logger.debug(d.getLocalizedMessage());
		}
		return res;		
	}	
	
	/**
	 * Returns the message from insertItem. On a data-layer exception, the message that was passed
	 * in is returned as given.
	 */
	@Transactional(readOnly=false, transactionManager="companyTransactionManager")
    public Message insert(Message message) {
		try {		
			final Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
	        
	        message = companyBaseDAO.insertItem(message, Message.class);
		} catch (DataAccessException d) {
			logger.debug(d.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
       return message;
    }
	
	/**
	 * Loads one message by id from the company database, or returns null when the lookup throws.
	 */
	public Message getMessage(final Long messageId) {
		Message message = null;
		try {		
    		final Company company = session.getCompany();
    		companyBaseDAO.setDbName(company.getDb_sr_company());
    		
    		message = companyBaseDAO.getItem(messageId, Message.class);
        } catch (DataAccessException d) {
            logger.debug(d.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
		return message;
	}
    
    /**
     * Uses the caller's args as filters for getItems, applies the given pagination, and returns
     * null on failure.
     */
    @SuppressWarnings("unchecked")
	public List<Message> getMessages(MapSqlParameterSource args, Pagination pagination) {
    	List<Message> list = null;
        try {	       
        	final Company company = session.getCompany();
        	companyBaseDAO.setDbName(company.getDb_sr_company());
            
        	companyBaseDAO.setPagination(pagination);          
        	list = companyBaseDAO.getItems(Message.class, args);
        } catch (DataAccessException d) {
        	list = null;
            logger.debug(d.getLocalizedMessage());
        } catch (BaseException e) {
        	list = null;             
            logger.debug(e.getLocalizedMessage());
        }
        return list;
    }
    
    /**
     * Builds a SELECT over the company's message table, limited to rows for the session account.
     * When projections are given, only those columns are returned; otherwise all columns are.
     * Order and limit come from the base DAO, which uses the pagination set just before, with
     * ORDER BY id DESC passed to getQueryOrder. Returns null on failure.
     */
    @SuppressWarnings("unchecked")
	public List<Message> getMyMessages(Pagination pagination, List<String> projections) {
    	List<Message> list = null;
        try {
        	MapSqlParameterSource args = new MapSqlParameterSource();        	
            final Company company = session.getCompany();
            companyBaseDAO.setDbName(company.getDb_sr_company());
            
            companyBaseDAO.setPagination(pagination);             
            String query = "SELECT ";
    		if(projections != null &&  !projections.isEmpty()) {
    			// Each name is quoted with backticks, so [id, subject] becomes `id`,`subject`.
    			query += projections.stream().map(MessageDAO::quoteIdentifier).collect(Collectors.joining(","));
    		} else {
    			query += " * ";
    		}            
            query += " FROM " + company.getDb_sr_company() + ".message";
            query = this.getMyMessagesQueryFilters(args, pagination, query);
            
            query += companyBaseDAO.getQueryOrder(" ORDER BY id DESC ");
            query += companyBaseDAO.getQueryLimit();
            logger.info("QUERY: " + query);            
            
            list = companyBaseDAO.getQueryItems(query, Message.class, args);
        } catch (DataAccessException d) {
            logger.debug(d.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
        return list;
    }
    
    /**
     * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String name) {
    	return "`" + name.replace("`", "``") + "`";
    }
    
    /**
     * Adds to args the parameters that match each condition, then joins the conditions with AND.
     * Keys already in args become key = :key, or key IS NULL when the value is null. After those
     * come the account filter (the session account or account 0), the unexpired check, any
     * pagination filters from commonUtils, and an optional text search.
     */
    private String getMyMessagesQueryFilters(MapSqlParameterSource args, Pagination pagination, String query) {
		IAccount account = session.getAccount();
        List<String> conditions = new ArrayList<>();
        
        for(String key : args.getValues().keySet()) {
        	logger.debug("KEY: " + key);
        	if(args.getValues().get(key) == null) {
        		conditions.add(key + " IS NULL");
        	} else {
        		conditions.add(key + " = :" + key);
        	}
        }
        
        args.addValue("account", account.getId());
        conditions.add("(account = :account or account = 0)");
        conditions.add("expiration_date >= now()");
		List<String> exclusions = new ArrayList<>();
		
		// An empty string means there are no pagination filters, and nothing is added.
		final String sqlFilter = commonUtils.addQueryFilters(pagination, args, exclusions);
		if(!sqlFilter.equals("")) {
			conditions.add(sqlFilter);
		}
		
		if(pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
			// For a query of invoice, this binds %invoice% and matches rows whose subject, sender
			// fields, body or info contain it. CONCAT_WS skips null columns when joining them.
			args.addValue("search", "%"+ pagination.getQuery() + "%");
			conditions.add("CONCAT_WS(' ', subject, from_email, from_name, message, message_info) LIKE :search");
		}
		
        // This is always true here, because the account and expiry conditions are added
        // unconditionally.
        if(conditions.size() > 0) {
        	query += " WHERE " + String.join(" AND ", conditions);
        }
        return query;
	}

	/**
	 * Marks the given ids as read (1) or unread (0) in one update. The named-parameter template
	 * expands the list into one placeholder per id. read is unboxed, so it must not be null.
	 * Returns true when no DataAccessException is raised, whatever the row count.
	 */
	@Transactional(readOnly=false, transactionManager="companyTransactionManager")
	public Boolean setMessagesRead(List<String> ids, Boolean read) {
    	Boolean res = false;
        try {
        	final Company company = session.getCompany();
        	MapSqlParameterSource args = new MapSqlParameterSource();
        	args.addValue("is_read", read ? 1 : 0);
        	args.addValue("ids", ids);
			String query = "UPDATE " + company.getDb_sr_company() 
			+ ".message set is_read = :is_read where id in(:ids)";
        	companyBaseDAO.getNamedJdbcTemplate().update(query, args);
        	res = true;
        } catch (DataAccessException d) {
            logger.debug(d.getLocalizedMessage());
        }        
        return res;
	}
	
	/**
	 * Counts unread, unexpired messages for the session account or account 0. Pagination with
	 * limit -1 and start -1 is set on the base DAO first. Returns 0 when the data layer throws.
	 */
	public Integer getMyUnreaMessagesCount() {
		Integer res = 0;
		try {
			IAccount account = session.getAccount();
			final Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			
			Pagination pagination = new Pagination();
			pagination.setLimit(-1);
			pagination.setStart(-1L);
			companyBaseDAO.setPagination(pagination);
			String query = "SELECT COUNT(*) FROM " + company.getDb_sr_company() 
					+ ".message where is_read = 0 and (account = :account or account = 0) and expiration_date >= now()";
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("account", account.getId());
			
			res = companyBaseDAO.getQueryIntegerItem(query, args);
        } catch (DataAccessException d) {
        	res = 0;
            logger.debug(d.getLocalizedMessage());
        } catch (BaseException e) {
        	res = 0;             
            logger.debug(e.getLocalizedMessage());
        }
		return res;
	}
	
	/**
	 * Lists the id and name of active shops that still have at least one unexpired message, sorted
	 * by name. Returns an empty list on failure.
	 */
	public List<Shop> getMessageShops() {
		List<Shop> res = new ArrayList<Shop>();
		try {
			final Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			
			Pagination pagination = new Pagination();
			pagination.setLimit(-1);
			pagination.setStart(-1L);
			companyBaseDAO.setPagination(pagination);
			String query = "SELECT id, name FROM " + company.getDb_sr_company() + ".shop where status = 'active' and id in("
					+ "(select distinct shop from " + company.getDb_sr_company() + ".message where expiration_date >= now())" 
					+ ") order by name";
			logger.debug("Query: " + query);			
			MapSqlParameterSource args = new MapSqlParameterSource();		
			res = companyBaseDAO.getQueryItems(query, Shop.class, args);
        } catch (DataAccessException d) {
            logger.debug(d.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
		return res;
	}
}
