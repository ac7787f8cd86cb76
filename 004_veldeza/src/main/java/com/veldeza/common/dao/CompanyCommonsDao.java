/*
 * Ties a BaseDAO, built with the fixed second argument "sr_company_commons", to rows typed as
 * WithIdAndModified, and adds only insertItem and deleteItem to the inherited reads; it carries no
 * component or scope annotation.
 */
package com.veldeza.common.dao;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.WithIdAndModified;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public class CompanyCommonsDao extends BaseDaoGeneric<WithIdAndModified> {
	protected final BaseDAO baseDAO;

	public CompanyCommonsDao(NamedParameterJdbcOperations namedJdbcTemplate) {
		baseDAO = new BaseDAO(namedJdbcTemplate, "sr_company_commons");
	}

	@Override
	protected BaseDAO getBaseDAO() {
		return baseDAO;
	}

	public <T extends WithIdAndModified> T insertItem(T o) throws BaseException {
		return baseDAO.insertItem(o);
	}

	public <T extends WithIdAndModified> boolean deleteItem(Long Id, Class<T> typeKey) throws BaseException {
		return baseDAO.deleteItem(Id, typeKey);
	}

}
