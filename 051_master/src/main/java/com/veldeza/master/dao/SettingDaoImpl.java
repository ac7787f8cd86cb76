/*
 * Looks up one row of sr_master.setting by the pair of object_key and object_type, in a read-only
 * transaction on sr_master_txManager.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Setting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly=true, transactionManager="sr_master_txManager")
public class SettingDaoImpl implements SettingDao {

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterBaseDao dbDao;
	
	/**
	 * @see com.veldeza.master.dao.SettingDao
	 */
	@Override
	public Setting getSettingByObjectKeyAndObjectType(String objectKey, String objectType) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("object_key", objectKey);
		params.addValue("object_type", objectType);
		// Both values are bound as named parameters, and the matching row is mapped onto Setting
		// by the base DAO.
		return dbDao.getQueryItem("select * from sr_master.setting where object_key=:object_key and object_type=:object_type", Setting.class, params);
	}
}
