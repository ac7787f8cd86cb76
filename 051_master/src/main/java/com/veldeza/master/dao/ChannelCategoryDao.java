/*
 * Declares data access for a channel's category tree and for its attributes and attribute values.
 * Readers filter by channel and, where given, by category ids or attribute codes. Two of them
 * return maps from composite key objects to row ids. The batch insert, update and delete methods
 * take the rows or ids to write, and the update methods also take a list of field names.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.master.services.Channel_category_attribute_key;
import com.veldeza.master.services.Channel_category_attribute_value_key;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ChannelCategoryDao {

	List<Channel_category> findByChannelId(Long idChannel);
	
	List<Channel_category> findLeafByChannelId(Long idChannel);
	List<Channel_category> findByChannelIdAndCategoryId(Long idChannel, Collection<String> categoryIds);

	Map<Channel_category_attribute_key, Long> getAttributeKeyMapToIdByIdChannel(Long idChannel);

	Map<Channel_category_attribute_value_key, Long> getAttributeValueKeyMapToIdByIdChannel(Long idChannel);

	/**
	 * updateFieldsAttribute is a list of field names passed through unchanged to the base DAO
	 * together with the rows to update.
	 */
	void updateAttribute(List<Channel_category_attribute> toUpdateAttributes, List<String> updateFieldsAttribute);

	void updateAttributeValue(List<Channel_category_attribute_value> toUpdateAttributesValues,
			List<String> updateFieldsAttributeValue);

	void insertAttribute(List<Channel_category_attribute> toInsertAttributes);

	void insertAttributeValue(List<Channel_category_attribute_value> toInsertAttributesValues);

	void deleteChannelCategoryAttribute(Collection<Long> toDeleteAttributes);

	void deleteChannelCategoryAttributeValue(Collection<Long> toDeleteAttributesValues);

	List<Channel_category_attribute> findAttributeByChannelIdAndCategoryId(Long idChannel,
			Collection<String> categoryIds);

	List<Channel_category_attribute_value> findAttributeValueByChannelIdAndAttributeCode(Long idChannel,
			Collection<String> attributeCodes);

	String findFirstCategoryNameByChannelIdAndCategoryId(Long idChannel, String category_id);

}
