package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Setting;

/**
 * Looks up settings by their object key and type.
 */
public interface SettingDao {
	/**
	 * get a Setting by object_key and object_type
	 * @param objectKey
	 * @param objectType
	 * @return Setting
	 */
	Setting getSettingByObjectKeyAndObjectType(String objectKey, String objectType);
}
