/*
 * Manages rows of the session table through a BaseDAO built over a NamedParameterJdbcTemplate
 * created from the given DataSource. Inserts stamp created and modified with the same time. The
 * checked attribute update rewrites one key of the data JSON column only while the row's modified
 * value still equals the one the caller read. Both attribute updates then reread the row and
 * return it. The force variant skips the modified check and leaves modified untouched.
 */
package com.veldeza.common.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Session;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class SessionBaseDao {

    private static final Logger logger = LoggerFactory.getLogger(SessionBaseDao.class.getName());

    protected final BaseDAO baseDAO;


	public SessionBaseDao(DataSource dataSource) {
		NamedParameterJdbcTemplate namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		baseDAO = new BaseDAO(namedJdbcTemplate);
    }

    public void invalidateAllSessionsForAccounts(List<Long> accountIdList) {
        // Returns before any SQL is built, so the IN list is never sent empty.
        if (accountIdList == null || accountIdList.isEmpty()) {
            return;
        }
    
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("accountIdList", accountIdList);
            baseDAO.getNamedJdbcTemplate().update("delete from session where account in(:accountIdList)", params);
        } catch (DataAccessException e) {
            logger.error("unable to delete sessions for account list {} ", accountIdList);
        }

    }

    public Session insert(Session session) {
        Preconditions.checkNotNull(session);
        // Only unsaved sessions, with a null or zero id, are accepted.
        Preconditions.checkArgument(session.getId() == null || session.getId() == 0  );
        // created and modified get the very same instant, so a freshly inserted row has equal
        // timestamps.
        Date now = new Date();
        session.setCreated(now);
        session.setModified(now);
        logger.trace("Try to insert session for {} {}", session.getSession_id(), session.getAccount());
        return baseDAO.insertItem(session, Session.class);
    }

    public Session update(Session session) throws OptimisticLockingException {
        Preconditions.checkNotNull(session);
        Preconditions.checkArgument(session.getId() != null || session.getId() > 0  );  
        logger.trace("Try to update session: {} for {} {}", session.getId(), session.getSession_id(), session.getAccount());
        return baseDAO.updateItemWithOptimisticLocking(session); 
    }

    public void delete(Long sessionId) {
        baseDAO.deleteItem(sessionId, Session.class);
    }

    /**
     * account must be non-null; its id is bound under the key "account" for deleteItems on
     * Session.
     */
    public void deleteSessionForAccount(Account account) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("account", account.getId());
        baseDAO.deleteItems(args, Session.class);
    }

    public void deleteAllSession() {
        MapSqlParameterSource args = new MapSqlParameterSource();
        // No parameters are bound, so this removes every row of the session table.
        baseDAO.getNamedJdbcTemplate().update("delete from session", args);
    }

    private Session getQueryItem(String query, MapSqlParameterSource args) {
    	return baseDAO.getQueryItem(query, Session.class, args);
    }

    public Session updateSessionDataAttribute(Session session, String field, Object value) throws OptimisticLockingException {
    	Date now = new Date();
    	MapSqlParameterSource params = new MapSqlParameterSource();
    	params.addValue("sessionId", session.getId());
    	params.addValue("field", field);
    	// The value is stored as its JSON form, so a list stays a JSON array and null becomes JSON null.
    	params.addValue("value", JSONObject.valueToString(value));
    	params.addValue("now",  now);
    	params.addValue("old_modified", session.getModified());
    	// concat('$.', :field) builds the JSON path, so field "lang" targets $.lang. Because
    	// valueToString turns a String value "en" into the JSON text "en" in quotes, JSON_EXTRACT
    	// parses that text and stores a JSON string, not the quoted text. The where clause on
    	// modified makes the update match nothing if another writer changed the row since the
    	// session was read.
    	String updateQueryAsString =  	" update session  set data = JSON_SET(data, concat('$.', :field), JSON_EXTRACT(:value, '$')) " + 
    			", modified = :now " + 
    			"where id = :sessionId  " + 
    			" and modified = :old_modified ";
    	int res = baseDAO.getNamedJdbcTemplate().update(updateQueryAsString, params);
    	// Zero affected rows means the stored modified no longer equals the caller's, or the id no
    	// longer exists. Both cases raise the same exception with the expected and attempted
    	// times.
    	if (res <= 0) {

        	logger.debug("QUERY: {} [{}]",updateQueryAsString,params.getValues());
    		logger.debug("Unable to update Session with id {} from modified {} to {}", session.getId(), session.getModified(), now);
    		throw new OptimisticLockingException(Session.class, session.getId(), session.getModified(), now); 


    	} else {
    		logger.trace("Updated session field {}: {} for {} {}", field, session.getId(), session.getSession_id(), session.getAccount());
    	}
    	// The reread returns the session with its new modified value, which the next guarded
    	// update needs as its old_modified.
    	return baseDAO.getItem(session.getId(), Session.class);    	
    }

    public Session forceUpdateSessionDataAttribute(Session session, String field, Object value) {
    	MapSqlParameterSource params = new MapSqlParameterSource();
    	params.addValue("sessionId", session.getId());
    	params.addValue("field", field);
    	params.addValue("value", JSONObject.valueToString(value));

    	int res = baseDAO.getNamedJdbcTemplate().update(" update session  set data = JSON_SET(data, concat('$.', :field), JSON_EXTRACT(:value, '$')) " + 
    			" where id = :sessionId", params);
    	// A miss is only logged; the method still rereads by id and returns that result.
    	if (res <= 0) {
    		logger.error("Unable to update session attribute for {}", session.getId());
    	} else {
    		logger.trace("Force updated session field {}: {} for {} {}", field, session.getId(), session.getSession_id(), session.getAccount());
    	}
    	return baseDAO.getItem(session.getId(), Session.class);    	    	
    }
    
    public Session getSessionBySessionId(String sessionId) {

        MapSqlParameterSource args = new MapSqlParameterSource();
        // The lookup is by the session_id column, not by the numeric id that the other methods
        // use.
        args.addValue("session_id", sessionId);
        String query = "SELECT * " + " FROM session "
                + " WHERE session_id = :session_id";
        return getQueryItem(query, args);
    }


}
