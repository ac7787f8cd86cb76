/*
 * Syncs the stored attributes and attribute values of a channel's leaf categories with fresh data
 * fetched through the caller's supplier. Categories go out in batches of 100. Each returned
 * attribute or value is matched by key against the rows already stored: a match is updated with
 * the existing id, and anything else is inserted. Rows that never matched are deleted only when
 * they are less than half of the original count. Otherwise the method throws, and the whole
 * transaction rolls back.
 */
package com.veldeza.master.services;

import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.master.dao.ChannelCategoryDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChannelCategoryServiceImpl implements ChannelCategoryService {
	
	@Autowired
	private ChannelCategoryDao channelCategoryDao;
	
	@Override
	@Transactional(readOnly=false, transactionManager="sr_master_txManager")
	public void updateChannelCategory(Long idChannel, ChannelCategoryService.UpdateChannelCategorySupplier supplier) {
		//get all category leafs
		List<Channel_category> allCategories = channelCategoryDao.findLeafByChannelId(idChannel);
		// A null or empty leaf list ends the call before anything is read or written.
		if(allCategories == null || allCategories.size() == 0) {
			return;
		}
		// With 250 leaves, batches of 100, 100 and 50 are sent, the last one triggered by reaching
		// the final index.
		int i=0, chunckSize=100;
		List<Channel_category> chunckList = new ArrayList<>();
		// Both maps start with every stored key of the channel mapped to its row id. Each matched
		// key is removed, so whatever remains at the end is stale and is the set to delete.
		Map<Channel_category_attribute_key, Long> toDeleteAttributes = channelCategoryDao.getAttributeKeyMapToIdByIdChannel(idChannel);
		Map<Channel_category_attribute_value_key, Long> toDeleteAttributesValues = channelCategoryDao.getAttributeValueKeyMapToIdByIdChannel(idChannel);
		List<String> updateFieldsAttribute = Arrays.asList(new String[] { "category_id", "attribute_code", "apply_variation", "apply_product", "attribute_values", "extra_info", "modified" });
		List<String> updateFieldsAttributeValue = Arrays.asList(new String[] {
				"attribute_code", "attribute_value", "attribute_label", "modified"});
		int initialAttributesSize = toDeleteAttributes.size();
		int initialAttributesValuesSize = toDeleteAttributesValues.size();
		// Because value keys carry no category, one value can appear under many categories; this
		// list makes sure only its first occurrence is updated or inserted. It is a List, so each
		// contains check is a linear scan.
		List<Channel_category_attribute_value_key> processedAttributesValues = new ArrayList<>();
		StringBuffer toLog = new StringBuffer();
		
		supplier.log("Number of categories to process " + allCategories.size());
		
		for(;i < allCategories.size(); i++) {
			
			chunckList.add(allCategories.get(i));
			toLog.append(allCategories.get(i).getCategory_id() + ",");
			
			if(chunckList.size() == chunckSize || i == allCategories.size()-1) {
				
				supplier.log("Start working batch of channel_category: " + chunckList.size());
				supplier.log("debug", "channel_category.id=[" + System.lineSeparator() + toLog.toString() + "]");
				
				// One supplier call is made per batch, and all DB writes for the batch follow it.
				List<ChannelCategoryDto> result = supplier.getChannelCategoryDto(chunckList);
				
				supplier.log("Downloaded all attributes");
				
				List<Channel_category_attribute> toUpdateAttributes = new ArrayList<>();
				List<Channel_category_attribute_value> toUpdateAttributesValues = new ArrayList<>();
				List<Channel_category_attribute> toInsertAttributes = new ArrayList<>();
				List<Channel_category_attribute_value> toInsertAttributesValues = new ArrayList<>();
				
				for(ChannelCategoryDto cb : result) {
					
					supplier.log("debug", "-- start processing category_id: " + cb.getChannel_category().getCategory_id());
					
					//process attributes
					for(Channel_category_attribute attribute : cb.getAttributes()) {
						Channel_category_attribute_key key = new Channel_category_attribute_key(attribute);
						// A matched attribute takes over the stored id and is removed from the
						// map, so a later repeat of the same key is treated as new and inserted.
						if(toDeleteAttributes.containsKey(key)) {
							attribute.setId(toDeleteAttributes.get(key));
							attribute.setModified(new Date());
							toUpdateAttributes.add(attribute);
							toDeleteAttributes.remove(key);
						} else {
							toInsertAttributes.add(attribute);
							attribute.setCreated(new Date());
							attribute.setModified(new Date());
						}
					}
					//process attribute values
					for(Channel_category_attribute_value attributeValue : cb.getValues().values()) {
						Channel_category_attribute_value_key key = new Channel_category_attribute_value_key(attributeValue);
						if(!processedAttributesValues.contains(key)) {
							if(toDeleteAttributesValues.containsKey(key)) {
								attributeValue.setId(toDeleteAttributesValues.get(key));
								attributeValue.setModified(new Date());
								toUpdateAttributesValues.add(attributeValue);
								toDeleteAttributesValues.remove(key);
							} else {
								toInsertAttributesValues.add(attributeValue);
								attributeValue.setCreated(new Date());
								attributeValue.setModified(new Date());
							}
							processedAttributesValues.add(key);
						}
					}
					
					supplier.log("debug", "-- end processing category_id: " + cb.getChannel_category().getCategory_id());
				}
				
				//UPDATE attributes
				channelCategoryDao.updateAttribute(toUpdateAttributes, updateFieldsAttribute);
				//UPDATE attributes values
				channelCategoryDao.updateAttributeValue(toUpdateAttributesValues, updateFieldsAttributeValue);
				//INSERT attributes
				channelCategoryDao.insertAttribute(toInsertAttributes);				
				//INSERT attributes values
				channelCategoryDao.insertAttributeValue(toInsertAttributesValues);
				
				supplier.log("Updated attributes: " + 
						toUpdateAttributes.size() + ", Updated values: " + 
						toUpdateAttributesValues.size() + ", Inserted attributes: " + 
						toInsertAttributes.size() + ", Inserted values: " + 
						toInsertAttributesValues.size());
				
				// Resets the batch list and its id log so that the next batch starts empty.
				chunckList.clear();
				toLog = new StringBuffer();
				
				supplier.log("End working batch of channel_category");
			}
		}
		String warnings = "";
		// This uses integer division. With 10 stored rows, 4 leftovers are deleted because 4 < 5,
		// while 5 leftovers are not, and they add a warning instead. With 1 stored row, any
		// leftover is skipped, because 1/2 is 0.
		if(toDeleteAttributes.size()>0 && toDeleteAttributes.size() < initialAttributesSize/2) {
			channelCategoryDao.deleteChannelCategoryAttribute(toDeleteAttributes.values());
			supplier.log("Deleted attributes: " + toDeleteAttributes.size());
		} else if (toDeleteAttributes.size()>0) {
			warnings += "Skip channel_category_attribute deletion because it would affect more the 50% of current records" + System.lineSeparator();
		}
		if(toDeleteAttributesValues.size()>0 && toDeleteAttributesValues.size() < initialAttributesValuesSize/2) {
			channelCategoryDao.deleteChannelCategoryAttributeValue(toDeleteAttributesValues.values());			
			supplier.log("Deleted values: " + toDeleteAttributesValues.size());
		} else if (toDeleteAttributesValues.size()>0) {
			warnings += "Skip channel_category_attribute_value deletion because it would affect more the 50% of current records" + System.lineSeparator();
		}
		//Exception will Rollback the update transaction
		if(!warnings.equals("")) {
			// Throwing here undoes every batch update and insert made earlier in this call, not
			// just the skipped delete.
			throw new RuntimeException(warnings);
		}
	}

}
