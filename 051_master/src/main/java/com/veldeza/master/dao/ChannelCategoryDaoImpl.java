/*
 * Implements channel category access against sr_master with named-parameter SQL, run by the shared
 * read-write master base DAO. The class is read-only transactional on the sr_master transaction
 * manager. Each insert, update and delete method overrides that with readOnly=false, so its writes
 * run in a writable transaction. Every reader scopes its query by channel. Insert and update
 * return without calling the base DAO when their list is empty, while the deletes always issue
 * their statement.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.master.services.Channel_category_attribute_key;
import com.veldeza.master.services.Channel_category_attribute_value_key;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class ChannelCategoryDaoImpl implements ChannelCategoryDao {

	/**
	 * The same bean name is injected as MasterBaseDao in some DAOs of this package and as
	 * MasterRWBaseDao here, so that bean must be assignable to both types for autowiring to
	 * succeed.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterRWBaseDao dbDao;

	@Override
	public List<Channel_category> findLeafByChannelId(Long idChannel) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("channel", idChannel);

		// is_leaf=1 keeps only leaf categories; findByChannelId returns the same rows without that
		// filter.
		return dbDao.getQueryItems("select * from sr_master.channel_category where channel=:channel and is_leaf=1",
				Channel_category.class, params);
	}
	@Override
	public List<Channel_category> findByChannelId(Long idChannel) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("channel", idChannel);

		return dbDao.getQueryItems("select * from sr_master.channel_category where channel=:channel",
				Channel_category.class, params);
	}
	
	@Override
	public List<Channel_category> findByChannelIdAndCategoryId(Long idChannel, Collection<String> category_Ids) {

		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", idChannel);
		// Spring expands a collection bound as a named parameter into one placeholder per element,
		// so in(:category_id) matches any of the given ids; e.g. three ids become in(?, ?, ?).
		params.addValue("category_id", category_Ids);

		List<Channel_category> _categories = dbDao.getQueryItems("select * "
				+ "from sr_master.channel_category where channel=:channel   "
				+ "and category_id in(:category_id)"
				, Channel_category.class, params);

		return _categories;
	}

	@Override
	public String findFirstCategoryNameByChannelIdAndCategoryId(Long idChannel, String category_id) {

		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", idChannel);
		params.addValue("category_id", category_id);

		// With no order by, the database decides which row limit 1 returns when several rows share
		// the channel and category id.
		String categoryName = dbDao.getQueryStringItem(" select name "
				+ "  from sr_master.channel_category "
				+ " where channel = :channel  "
				+ " and category_id = :category_id "
				+ " limit 1 ", params);

		return categoryName;
	}

	@Override
	public List<Channel_category_attribute> findAttributeByChannelIdAndCategoryId(Long idChannel, Collection<String> category_Ids)
	{
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", idChannel);
		params.addValue("category_id", category_Ids);

		List<Channel_category_attribute> _attributes = dbDao.getQueryItems(
				"select * from sr_master.channel_category_attribute where channel=:channel  "
				+ " and category_id in(:category_id)"
				, Channel_category_attribute.class,
				params);

		return _attributes;
	}
	
	@Override
	public List<Channel_category_attribute_value> findAttributeValueByChannelIdAndAttributeCode(Long idChannel, Collection<String> attribute_codes) {
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", idChannel);
		params.addValue("attribute_code", attribute_codes);

		// There is no category filter, so every value row of the channel whose code is among the
		// given codes is returned.
		List<Channel_category_attribute_value> _values = dbDao.getQueryItems(
				"select * from sr_master.channel_category_attribute_value where attribute_code in(:attribute_code)  "
				+ " and channel=:channel",
				Channel_category_attribute_value.class, params);

		return _values;
	}

	@Override
	public Map<Channel_category_attribute_key, Long> getAttributeKeyMapToIdByIdChannel(Long idChannel) {
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", idChannel);

		// Only id, attribute_code and category_id are loaded, so the key built from each row can
		// draw only on those columns.
		List<Channel_category_attribute> _attributes = dbDao.getQueryItems(
				"select id, attribute_code, category_id from sr_master.channel_category_attribute where channel=:channel",
				Channel_category_attribute.class, params);

		// Collectors.toMap throws IllegalStateException when two rows yield equal keys, so a
		// duplicated key makes this method fail rather than pick one id.
		return _attributes.stream().collect(Collectors.toMap(Channel_category_attribute_key::new,
				Channel_category_attribute::getId));

	}

	@Override
	public Map<Channel_category_attribute_value_key, Long> getAttributeValueKeyMapToIdByIdChannel(Long idChannel) {
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", idChannel);

		// Only id, attribute_code and attribute_value are loaded before each row becomes a key;
		// equal keys likewise make toMap throw IllegalStateException.
		List<Channel_category_attribute_value> _values = dbDao.getQueryItems(
				"select id, attribute_code, attribute_value from sr_master.channel_category_attribute_value where channel=:channel",
				Channel_category_attribute_value.class, params);

		return _values.stream().collect(Collectors.toMap(Channel_category_attribute_value_key::new,
				Channel_category_attribute_value::getId));

	}

	/**
	 * Runs in a writable transaction because the class-level default is read-only; without this
	 * override the write would run under readOnly=true.
	 */
	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void updateAttribute(List<Channel_category_attribute> toUpdateAttributes,
			List<String> updateFieldsAttribute) {

		// An empty list returns without calling the base DAO; a null list throws
		// NullPointerException on size().
		if (toUpdateAttributes.size() > 0) {

			dbDao.retryUpdateItems(toUpdateAttributes, Channel_category_attribute.class, updateFieldsAttribute);

		}

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void updateAttributeValue(List<Channel_category_attribute_value> toUpdateAttributesValues,
			List<String> updateFieldsAttributeValue) {
		if (toUpdateAttributesValues.size() > 0) {
			dbDao.retryUpdateItems(toUpdateAttributesValues, Channel_category_attribute_value.class,
					updateFieldsAttributeValue);
		}
	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void insertAttribute(List<Channel_category_attribute> toInsertAttributes) {
		if (toInsertAttributes.size() > 0) {

			dbDao.retryInsertItems(toInsertAttributes, Channel_category_attribute.class);

		}
	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void insertAttributeValue(List<Channel_category_attribute_value> toInsertAttributesValues) {

		if (toInsertAttributesValues.size() > 0) {
			dbDao.retryInsertItems(toInsertAttributesValues, Channel_category_attribute_value.class);
		}
	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void deleteChannelCategoryAttribute(Collection<Long> values) {
		MapSqlParameterSource params = new MapSqlParameterSource();

		// The ids expand to one placeholder per element in in(:ids); no size check precedes the
		// statement, so it is issued on every call.
		params.addValue("ids", values);

		dbDao.retryUpdateQuery("delete from sr_master.channel_category_attribute where id in(:ids)",
				params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void deleteChannelCategoryAttributeValue(Collection<Long> values) {
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("ids", values);

		// Same pattern as the attribute delete, applied to the attribute value table by row id.
		dbDao.retryUpdateQuery("delete from sr_master.channel_category_attribute_value where id in(:ids)",
				params);

	}

}
