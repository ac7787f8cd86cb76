/*
 * Reads catalog templates by id from sr_master.catalog_template in read-only transactions, either
 * as a whole mapped row or as just its supplier column.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Catalog_template;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class CatalogTemplateDaoImpl implements CatalogTemplateDao {

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterBaseDao dbDao;

	@Override
	public Catalog_template getById(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);

		return dbDao.getQueryItem(
				"select * from sr_master.catalog_template where id=:id", Catalog_template.class, params);
	}

	@Override
	public Long getSupplierById(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);

		// Selecting only the supplier column avoids mapping the whole row when nothing but the
		// supplier id is wanted; both methods bind the same :id parameter.
		Long supplier = dbDao.getQueryLongItem("select supplier from sr_master.catalog_template where id=:id", params);

		return supplier;
	}

}
