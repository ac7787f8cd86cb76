/*
 * Wraps the injected SessionService with transactions on "sessionTransactionManager" and adds
 * logging that tags each failure with the session server id from ThreadLocalStorage. The delete
 * operations absorb runtime failures and report them as a boolean result or not at all. Reads turn
 * checked data-access failures into RuntimeException, and attribute updates log and then rethrow.
 * The bean is prototype-scoped, so each injection point gets its own instance, and the class-level
 * annotation puts methods without their own annotation in a read-write transaction.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.boot.ThreadLocalStorage;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Session;
import com.veldeza.common.session.SessionService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(scopeName = "prototype")
@Transactional(value = "sessionTransactionManager", readOnly = false)
public class SessionDAO	{
	
	private static final Logger	logger = LoggerFactory.getLogger(SessionDAO.class.getName());
		
	@Autowired
	private SessionService sessionService;
		
	@Transactional(value = "sessionTransactionManager", readOnly = false)
	public Session insert(Session session)	{
		return sessionService.insert(session);
	}
	
	@Transactional(value = "sessionTransactionManager", readOnly = false)
	public Session update(Session session) throws OptimisticLockingException {
		return sessionService.update(session);
	}
	
	@Transactional(value = "sessionTransactionManager", readOnly = false)
	public boolean delete(Long sessionId)	{
		try	{
			// The server id is fetched only when trace logging is on, so normal runs skip the
			// thread-local lookup.
			if (logger.isTraceEnabled())
			{
				Long serverId = ThreadLocalStorage.getSessionServer();
				logger.trace("Session delete for [{}] on [{}]", sessionId, serverId );
			}

			// A runtime failure from the service is logged and turned into false, so callers must
			// check the result rather than expect an exception.
			sessionService.delete(sessionId);

			return true;
		} catch(RuntimeException e)	{
			Long serverId = ThreadLocalStorage.getSessionServer();			
			logger.error("Unable to delete Session {} on server {}", sessionId, serverId, e);
			return false;
		}
	}
	
	@Transactional(value = "sessionTransactionManager", readOnly = false)
	public boolean deleteAccountSession(Account me)	{
		try	{
			// The account must not be null, because its id is read for logging, on the failure
			// path as well.
			if (logger.isTraceEnabled())
			{
				Long serverId = ThreadLocalStorage.getSessionServer();
				logger.trace("Session delete for account [{}] on [{}]", me.getId(), serverId );
			}
			
			sessionService.deleteSessionForAccount(me);

			return true;
		} catch(RuntimeException e)	{
			Long serverId = ThreadLocalStorage.getSessionServer();			
			logger.error("Unable to delete Session for account on server {} " + me.getId(), serverId, e);
			return false;
		}
	}

	@Transactional(value = "sessionTransactionManager", readOnly = true)
	public Session getSession(String sessionId)	{
		// Passes null projections; the private overload uses them only in log messages.
		return getSession(sessionId, null);
	}
	
	private Session getSession(String sessionId, List<String> projections)	{
		
		try {
			logger.trace("Session server [getSession]: [{}] [{}]", sessionId, projections);
			
			// The service is called with the id alone; the projections reach only the log lines.
			return sessionService.getSession(sessionId);
		} catch (DataAccessException | BaseException e)	{
			Long serverId = ThreadLocalStorage.getSessionServer();
			logger.error("error during load of of Session for sessionId [{}] from server[{}] with projection [{}]", 
					sessionId, serverId, projections, e);
			// The checked failure is wrapped with the session id and server id in the message, so
			// callers only need to handle unchecked exceptions.
			throw new RuntimeException("error loading session " + sessionId + " from " + serverId, e);
		}
	}
	
	@Transactional(value = "sessionTransactionManager", readOnly = false)
	public void deleteAllServerSessions() {
		try	{
			// Failures are logged and swallowed, and the method returns normally either way, so
			// callers cannot tell whether anything was deleted.
			sessionService.deleteAllServerSessions();
			
		} catch(RuntimeException e)	{
			Long serverId = ThreadLocalStorage.getSessionServer();			
			logger.error("Unable to delete Sessions for server : {}", serverId, e);			
		}
	}

	public Session updateSessionDataAttribute(Session session, String field, Object value) throws OptimisticLockingException {
		try	{
			// There is no method-level annotation, so this runs in the class-level read-write
			// transaction; runtime failures are logged with the session id and rethrown as they
			// are.
			return sessionService.updateSessionDataAttribute(session, field, value);
			
		} catch(RuntimeException e)	{
			Long serverId = ThreadLocalStorage.getSessionServer();			
			logger.error("Unable to update Sessions {} for server : {}", session.getId(), serverId, e);			
			throw e;
		}
	}

	public Session forceUpdateSessionDataAttribute(Session session, String field, Object value) {
		try	{
			// Follows the same log-and-rethrow pattern, but the signature declares no
			// optimistic-lock exception.
			return sessionService.forceUpdateSessionDataAttribute(session, field, value);
			
		} catch(RuntimeException e)	{
			Long serverId = ThreadLocalStorage.getSessionServer();			
			logger.error("Unable to delete Sessions for server : {}", serverId, e);			
			throw e;
		}
	}
	
}
