package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.enums.RoleEnum;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Acl;
import com.veldeza.common.model.db.master.IAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * ACL rows (sr_master.acl): a row with a null account is the company default for a module, a row
 * with an account overrides it for that account. Any permission other than "disabled" grants the
 * module.
 */
@Repository
@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = true)
public class AclDAO {
	private static final Logger logger = LoggerFactory.getLogger(AclDAO.class.getName());

	public static final String PERMISSION_ENABLED = "enabled";
	public static final String PERMISSION_DISABLED = "disabled";

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao dbDao;

	/**
	 * Rows matching every arg by equality; a null value matches a NULL column.
	 */
	public List<Acl> getAcls(MapSqlParameterSource args, Pagination pagination) {
		// The pagination is set on the shared dbDao, so it applies to the getItems call that
		// follows.
		dbDao.setPagination(pagination);
		return dbDao.getItems(Acl.class, args);
	}

	/**
	 * Codes of the modules the account's role reaches whose account row, or else company row, is
	 * not "disabled". A module with no row at all is not active.
	 */
	public List<String> userActiveModules(IAccount account) {
		// Stays none when the stored role is null or not a RoleEnum name, so such accounts get the
		// privilege level of none.
		RoleEnum role = RoleEnum.none;
		try {
			role = RoleEnum.valueOf(account.getRole());
		} catch (Exception e) {
			// unknown or null role keeps none
		}
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("account", account.getId());
		args.addValue("company", account.getCompany());
		args.addValue("privilege", role.getPrivilegeLevel());
		args.addValue("disabled", PERMISSION_DISABLED);
		// The account row wins over the company default, and a module with neither row falls back
		// to disabled and is dropped. A module whose least_privilege is NULL is open to every
		// role. DISTINCT removes duplicates when several acl rows of one kind match the same
		// module.
		String query = "SELECT DISTINCT m.code FROM sr_master.sr_module m"
				+ " LEFT JOIN sr_master.acl c ON c.sr_module = m.id AND c.company = :company AND c.account IS NULL"
				+ " LEFT JOIN sr_master.acl a ON a.sr_module = m.id AND a.account = :account"
				+ " WHERE (m.least_privilege IS NULL OR m.least_privilege <= :privilege)"
				+ " AND COALESCE(a.permission, c.permission, :disabled) <> :disabled"
				+ " ORDER BY m.code";
		return new ArrayList<>(dbDao.getNamedJdbcTemplate().queryForStringList(query, args));
	}

	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public Acl insertTrxRequired(Acl acl) {
		// Throws IllegalStateException inside a read-only transaction, the class default, so the
		// insert cannot run under it.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		Date now = new Date();
		// created and modified get the same instant on insert.
		acl.setCreated(now);
		acl.setModified(now);
		return dbDao.insertItem(acl);
	}

	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public Acl updateTrxRequired(Long id, Acl acl, List<String> projection) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return dbDao.updateItem(id, acl, Acl.class, projection);
	}

	/**
	 * Grants the modules to the account alone.
	 */
	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public void insertAccountAclTrxRequired(Account account, Collection<ModuleEnum> modules) {
		// The row keeps the account's company as well as its id.
		insertAcls(account.getCompany(), account.getId(), modules);
	}

	/**
	 * Grants the modules to every account of the account's company.
	 */
	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public void insertCompanyAclTrxRequired(Account account, Collection<ModuleEnum> modules) {
		// A null account makes this the company default row for each module.
		insertAcls(account.getCompany(), null, modules);
	}

	private void insertAcls(Long company, Long account, Collection<ModuleEnum> modules) {
		// Checked once for the whole batch. The insertTrxRequired calls below are made from inside
		// this bean, so they run in this caller's transaction.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		for (ModuleEnum module : modules) {
			MapSqlParameterSource args = new MapSqlParameterSource("code", module.getCode());
			// A code with no sr_module row stops the loop at this point, so any earlier inserts
			// stay in the caller's transaction.
			Long moduleId = dbDao.getNamedJdbcTemplate().queryForLong("SELECT id FROM sr_master.sr_module WHERE code = :code", args);
			Acl acl = new Acl();
			acl.setCompany(company);
			acl.setAccount(account);
			acl.setSr_module(moduleId);
			// Always inserted as enabled; duplicates of existing rows are not checked.
			acl.setPermission(PERMISSION_ENABLED);
			insertTrxRequired(acl);
		}
	}

	/**
	 * Removes the account's own rows; false when the delete fails.
	 */
	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public boolean deleteAccountAclTrxRequired(Account account) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			MapSqlParameterSource args = new MapSqlParameterSource("account", account.getId());
			// Company default rows, whose account is NULL, never match account = :account and are
			// kept. A null account id deletes nothing.
			dbDao.getNamedJdbcTemplate().update("DELETE FROM sr_master.acl WHERE account = :account", args);
			return true;
		} catch (RuntimeException e) {
			logger.error("Unable to delete acl of account {}", account.getId(), e);
			return false;
		}
	}
}
