/*
 * Implements session storage by passing each call unchanged to the session DAO. The one exception
 * is invalidateAllSessionsForCompany, which first reads the company's account ids from the master
 * schema through a second DAO, then hands the whole list to the session DAO in one call.
 */
package com.veldeza.common.session;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.dao.SessionBaseDao;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Session;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * SessionService over the session table (SessionBaseDao); company accounts are read from the master.
 */
public class SessionServiceDaoImpl implements SessionService {

	@Autowired
	private SessionBaseDao sessionBaseDao;

	/**
	 * Bean chosen by qualifier; this class uses it only to read account ids from
	 * sr_master.account.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao;

	public SessionServiceDaoImpl() {
	}

	/**
	 * Sets both DAOs directly, without the container.
	 */
	public SessionServiceDaoImpl(SessionBaseDao sessionBaseDao, MasterBaseDao masterBaseDao) {
		this.sessionBaseDao = sessionBaseDao;
		this.masterBaseDao = masterBaseDao;
	}

	@Override
	public Session insert(Session session) {
		return sessionBaseDao.insert(session);
	}

	@Override
	public Session update(Session session) throws OptimisticLockingException {
		return sessionBaseDao.update(session);
	}

	@Override
	public void delete(Long sessionId) {
		sessionBaseDao.delete(sessionId);
	}

	@Override
	public void deleteSessionForAccount(Account account) {
		sessionBaseDao.deleteSessionForAccount(account);
	}

	@Override
	public Session getSession(String sessionId) {
		return sessionBaseDao.getSessionBySessionId(sessionId);
	}

	@Override
	public void deleteAllServerSessions() {
		sessionBaseDao.deleteAllSession();
	}

	@Override
	public Session updateSessionDataAttribute(Session session, String field, Object value) throws OptimisticLockingException {
		return sessionBaseDao.updateSessionDataAttribute(session, field, value);
	}

	@Override
	public Session forceUpdateSessionDataAttribute(Session session, String field, Object value) {
		return sessionBaseDao.forceUpdateSessionDataAttribute(session, field, value);
	}

	@Override
	public void invalidateAllSessionsForCompany(Company company) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", company.getId());
		// Selects every account of the company with no further filter. A company with no accounts
		// gives an empty list, which is still passed on to the session DAO.
		List<Long> accountIds = masterBaseDao.getQueryLongItems("select id from sr_master.account where company = :company", args);
		sessionBaseDao.invalidateAllSessionsForAccounts(accountIds);
	}
}
