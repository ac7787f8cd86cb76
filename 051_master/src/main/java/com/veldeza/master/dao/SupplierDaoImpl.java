/*
 * Reads single rows of sr_master.supplier, either by id or by code, through the injected base DAO.
 * Both lookups run in a read-only transaction on sr_master_txManager and bind their one key as a
 * named parameter.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager= "sr_master_txManager")
public class SupplierDaoImpl implements SupplierDao {

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterBaseDao dbDao;
	
	@Override
	public Supplier getById(Long supplierId) {
		MapSqlParameterSource params= new MapSqlParameterSource();
		params.addValue("id", supplierId);
		// The leading and trailing spaces in each fragment keep the words apart once the strings
		// are concatenated.
		return dbDao.getQueryItem(" select * "
										+ " from sr_master.supplier "
										+ " where id = :id ",
										Supplier.class, params);
	}

	/**
	 * @see SupplierDao
	 */
	@Override
	public Supplier getByCode(String code) {
		MapSqlParameterSource params= new MapSqlParameterSource();
		params.addValue("code", code);
		return dbDao.getQueryItem(" select * "
										+ " from sr_master.supplier "
										+ " where code = :code ",
										Supplier.class, params);
	}

}
