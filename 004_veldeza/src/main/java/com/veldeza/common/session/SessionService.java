/*
 * Declares the storage operations for web sessions: create, read, update and delete of Session
 * rows, edits of single data attributes, and bulk removal per account, per company or for the
 * whole server.
 */
package com.veldeza.common.session;

import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Session;

/**
 * Storage of web sessions.
 */
public interface SessionService {

	Session insert(Session session);

	Session update(Session session) throws OptimisticLockingException;

	void delete(Long sessionId);

	void deleteSessionForAccount(Account account);

	Session getSession(String sessionId);

	void deleteAllServerSessions();

	Session updateSessionDataAttribute(Session session, String field, Object value) throws OptimisticLockingException;

	/**
	 * Makes the same kind of change as updateSessionDataAttribute but declares no
	 * OptimisticLockingException.
	 */
	Session forceUpdateSessionDataAttribute(Session session, String field, Object value);

	/**
	 * Logs out every account of the company.
	 */
	void invalidateAllSessionsForCompany(Company company);
}
