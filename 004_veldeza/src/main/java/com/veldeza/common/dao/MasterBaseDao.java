/*
 * Pairs a BaseDAO, built with the fixed second argument "sr_master", with a
 * MasterBaseDaoJdbcTemplate over the same named template, for tables typed as MasterTable.
 */
package com.veldeza.common.dao;

import com.veldeza.common.model.db.master.MasterTable;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public class MasterBaseDao extends BaseDaoGeneric<MasterTable> {
	protected final BaseDAO baseDAO;
	private final MasterBaseDaoJdbcTemplate masterBaseDAoJdbcTemplate;

	public MasterBaseDao(NamedParameterJdbcOperations namedJdbcTemplate) {
		this.baseDAO = new BaseDAO(namedJdbcTemplate, "sr_master");
		masterBaseDAoJdbcTemplate = new MasterBaseDaoJdbcTemplate(namedJdbcTemplate);
	}

	@Override
	protected BaseDAO getBaseDAO() {
		return baseDAO;
	}

	/**
	 * Public counterpart of the protected getBaseDAO, returning the same shared instance to any
	 * caller.
	 */
	public BaseDAO _getBaseDAO() {
		return baseDAO;
	}

	public MasterBaseDaoJdbcTemplate getNamedJdbcTemplate() {
		return masterBaseDAoJdbcTemplate;
	}
}
