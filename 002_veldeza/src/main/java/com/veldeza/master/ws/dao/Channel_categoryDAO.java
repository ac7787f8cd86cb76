/*
 * Reads channel categories and their attributes from sr_master. The single lookup and the simple
 * list lookup turn errors into null. The filtered list builds a SELECT with optional projections
 * and AND-joined conditions. The lookup by category id wraps errors in BaseException. For a shop's
 * channel, the attribute view loads the attributes that apply to products or variations, then runs
 * a second query per attribute to gather mapped values. The value loader and the per-category
 * counter also bind the shop's channel as :channel.
 */
package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.company.ws.view.ChannelCategoryAttributeView;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Channel_categoryDAO {
	private static final Logger logger = LoggerFactory.getLogger(Channel_categoryDAO.class.getName());
	
	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	public Channel_category getChannel_category(Long id) {
		Channel_category channel_category = null;
		try {
			// Errors are logged at debug level and the method returns null.
			channel_category = masterBaseDAO.getItem(id, Channel_category.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return channel_category;
	}
	
	public List<Channel_category> getChannel_categories(MapSqlParameterSource args, Pagination pagination) {
		List<Channel_category> channel_categorys = null;
		try {
			masterBaseDAO.setPagination(pagination);
			// getItems runs after the pagination is stored on the base DAO; any failure gives
			// null.
			channel_categorys = masterBaseDAO.getItems(Channel_category.class, args);
		} catch (DataAccessException e) {
			channel_categorys = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			channel_categorys = null;
			logger.debug(e.getLocalizedMessage());
		}
		return channel_categorys;

	}
	
	/**
	 * The caller's conditions list is appended to, so it must be mutable and holds the added
	 * clauses after the call; args also receives the search bindings.
	 */
	public List<Channel_category> getChannel_categories(MapSqlParameterSource args, List<String> conditions, Pagination pagination, List<String> projections) {
		List<Channel_category> channel_categorys = null;
		try {
			try {
			masterBaseDAO.setPagination(pagination);
			String query = "SELECT ";
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					query += separator + "sr_master.channel_category." + quoteIdentifier(projection);
					separator = ", ";
				}
			} else {
				query += " sr_master.channel_category.*";
			}
			query += " FROM sr_master.channel_category";
			// The search text serves both as a name substring and as an exact category id, so
			// "123" matches names containing 123 or the category whose id is 123.
			if(pagination != null && pagination.getQuery()!=null && !pagination.getQuery().equals("")) {
				args.addValue("search", "%" + pagination.getQuery() + "%");
				args.addValue("category_id", pagination.getQuery());
				String search = " (";
				search+=" sr_master.channel_category.name LIKE :search";
				search+=" OR ";
				search+=" category_id=:category_id";
				search+=")";
				conditions.add(search);
			} 
			
			// A single filter on property "name" gets the same name-or-id clause. It rebinds
			// search and category_id, so if a free-text query is also present both clauses use the
			// filter's value. Any other filters go through addQueryFilters.
			if(pagination != null && pagination.getFilter()!=null && pagination.getFilter().size()==1 && pagination.getFilter().get(0).getProperty().equals("name")) {
				args.addValue("search", "%" + pagination.getFilter().get(0).getValue() + "%");
				args.addValue("category_id", pagination.getFilter().get(0).getValue());
				String search = " (";
				search+=" channel_category.name LIKE :search";
				search+=" OR ";
				search+=" category_id=:category_id";
				search+=")";
				conditions.add(search);
			} else {
				String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "channel_category");
				if(!composed.equals(""))
					conditions.add(composed);
			}
			
			if(conditions.size()>0)
				query+=" WHERE "+String.join(" AND ", conditions);

			query += masterBaseDAO.getQueryOrder(" ORDER BY channel_category.name ASC ");
			query += masterBaseDAO.getQueryLimit();
			logger.debug("Channel Categories get List QUERY: " + query + " [" + args.getValues() + "]");
			channel_categorys = masterBaseDAO.getQueryItems(query, Channel_category.class, args);
			} catch (DataAccessException e) {
				channel_categorys = null;
				logger.debug("Unable to get Channel Categories: " + e.getLocalizedMessage());
			} catch (BaseException e) {
				channel_categorys = null;
				logger.debug("Unable to get Channel Categories: " + e.getOriginalMessage());
			}
		}catch (Exception e) {
			// Failures outside the two inner catches also end here and give null, for example a
			// filter whose property is null.
			channel_categorys = null;
			logger.debug("Unable to get Channel Categories: " + e.getLocalizedMessage());
		}
		return channel_categorys;

	}
	
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
	
	public Channel_category getChannel_categoryByCategoryId(String id, Long channel) throws BaseException {
		try {
			String query = "select * from sr_master.channel_category where category_id = :category_id and channel = :channel";
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("category_id", id);
			args.addValue("channel", channel);
			return masterBaseDAO.getQueryItem(query, Channel_category.class, args);
		} catch (BaseException e) {
			// Both branches wrap the error in a BaseException with an empty code and message key,
			// keeping the original message and cause.
			throw new BaseException("","",e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("","",e.getLocalizedMessage(), e);
		}
		
	}

	
	public List<ChannelCategoryAttributeView> loadChannelCategoryAttributeView(Shop shop, String category_id) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		List<String> conditions = new ArrayList<>();
		conditions.add("channel = :channel");
		conditions.add("category_id = :category_id");
		args.addValue("channel", shop.getChannel());
		args.addValue("category_id", category_id);
		String query = "select * from  sr_master.channel_category_attribute";
		
		// The two fixed conditions mean the WHERE is always added; the parentheses keep the OR on
		// the apply flags from binding with the channel and category tests.
		if(conditions.size()>0)
			query+=" WHERE (apply_variation=1 or apply_product=1) and "+ String.join(" AND ", conditions);
		
		query+=" order by attribute_code";
		List<ChannelCategoryAttributeView> res = masterBaseDAO.getQueryItems(query, ChannelCategoryAttributeView.class, args);
		for(ChannelCategoryAttributeView cca : res) {
			// Empty JSON objects are normalized to "[]", so callers see arrays for the codes and
			// values.
			if(cca.getAttribute_code_sr().toString().equals("{}"))
				cca.setAttribute_code_sr("[]");
			if(cca.getAttribute_values().toString().equals("{}"))
				cca.setAttribute_values("[]");
			List<String> values = new ArrayList<>();
			// Reset to an empty string so that attributes without values end up with "" rather
			// than the stored column content.
			cca.setAttribute_values_sr("");
			if(cca.getAttribute_values().isArray()) {
				for(JsonNode v : cca.getAttribute_values()) {
					values.add(v.asText());
				}
			}
			// The same args object is reused, so attribute_code and attribute_value are
			// overwritten on each pass, while channel and category_id stay bound from the first
			// query.
			args.addValue("attribute_code", cca.getAttribute_code());
			args.addValue("attribute_value", values);
			// Attributes with no values skip the second query, so IN(:attribute_value) is only run
			// with at least one value, for example the list red, blue.
			if(values.isEmpty())
				continue;
			// joins the mapped values of the matching attribute values into a flat comma separated list
			String valuesStr = masterBaseDAO.getQueryStringItem(" select replace(replace(replace(GROUP_CONCAT(JSON_UNQUOTE(JSON_EXTRACT(attribute_values_sr, '$[*]'))), '\"',''), '[',''),']','')  from sr_master.channel_category_attribute_value  where attribute_code=:attribute_code    and attribute_value in(:attribute_value)    and channel=:channel", args);
			cca.setAttribute_values_sr(valuesStr);
		}
		return res;
	}
	
	public List<Channel_category_attribute_value> loadChannelCategoryAttributeValue(Shop shop, String category_id, String attribute_code) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		List<String> conditions = new ArrayList<>();
		conditions.add("channel = :channel");
		args.addValue("channel", shop.getChannel());
		conditions.add("category_id = :category_id");
		args.addValue("category_id", category_id);
		conditions.add("attribute_code = :attribute_code");
		args.addValue("attribute_code", attribute_code);
		// All three conditions are always present, so rows must match channel, category and
		// attribute code together.
		String query = "select * from sr_master.channel_category_attribute_value";
		
		if(conditions.size()>0)
			query+=" WHERE "+ String.join(" AND ", conditions);
		
		query+=" order by attribute_code";
		List<Channel_category_attribute_value> channel_categories_attributes_values = masterBaseDAO.getQueryItems(query, Channel_category_attribute_value.class, args);
		for(Channel_category_attribute_value ccav : channel_categories_attributes_values) {
			// As in the attribute view, an empty JSON object is replaced by "[]" so callers always
			// see an array.
			if(ccav.getAttribute_values_sr().toString().equals("{}"))
				ccav.setAttribute_values_sr("[]");
		}
		return channel_categories_attributes_values;
	}

	/**
	 * Counts, per category, the attributes that apply to products on the shop's channel.
	 * Categories with no such attribute are absent from the map, so a category "A" with three rows
	 * and a category "B" with none yield {"A": 3}.
	 */
	public Map<String, Object> loadChannelCategoryAttributeMapCategoryIdToCount(Shop shop, List<Channel_category> channel_categories) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("channel", shop.getChannel());
		List<String> category_ids = new ArrayList<>();
		// An empty channel_categories list yields an empty map without querying.
		for(Channel_category category : channel_categories) {
			category_ids.add(category.getCategory_id());
		}
		if(category_ids.isEmpty())
			return new HashMap<>();
		args.addValue("category_ids", category_ids);
		List<Map<String, Object>> attributesCount = masterBaseDAO.getNamedJdbcTemplate().queryForList(" select category_id, count(*) as num "
				+ " from sr_master.channel_category_attribute "
				+ " where channel=:channel "
				+ "   and category_id in(:category_ids) "
				+ "   and apply_product=1 "
				+ "group by category_id", args);
		Map<String, Object> idsWithAttributes = new HashMap<>();
		if(null != attributesCount) {
			for(Map<String, Object> m : attributesCount) {
				// Keys are category ids turned into strings; values are the count object exactly
				// as the query returned it.
				idsWithAttributes.put(m.get("category_id").toString(), m.get("num"));
			}
		}
		return idsWithAttributes;
	}

}
