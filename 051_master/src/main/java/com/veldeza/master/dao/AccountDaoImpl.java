/*
 * Reads a single account of a company from sr_master.account through the shared master base DAO,
 * inside a read-only transaction on the sr_master transaction manager.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Account;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class AccountDaoImpl implements AccountDao {

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterBaseDao dbDao;

	@Override

	public Account getFirstAccountByIdCompany(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);

		// Among the company's accounts, sorting by status and then by id and taking one row picks
		// the lowest status, with the lowest id breaking ties.
		return dbDao.getQueryItem(
				"select * from sr_master.account where company=:id order by status, id limit 1", Account.class, params);
	}

}
