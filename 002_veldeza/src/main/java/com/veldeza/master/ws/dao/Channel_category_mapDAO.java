/*
 * Reads and writes sr_master.channel_category_map rows through the injected masterBaseDAO, and
 * rethrows every failure as a BaseException with a CHANNEL_CATEGORY_MAP code and the
 * sr_company_ws.error.catalog key. The two queries run in the class-level read-only transaction,
 * while delete and insert each open their own writable one. The list query sets an unlimited
 * Pagination on masterBaseDAO before asking it for the limit clause, so those calls must keep that
 * order.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel_category_map;
import com.veldeza.master.ws.view.Channel_category_mapView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Channel_category_mapDAO {
	private static final Logger logger = LoggerFactory.getLogger(Channel_category_mapDAO.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	/**
	 * Returns true when the count is above zero, so 3 matching rows give true and 0 give false. A
	 * null catalog_template compares with = NULL, which matches no row in SQL.
	 */
	public boolean isNotEmpty(Long catalog_template) throws Exception {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("catalog_template", catalog_template);

			String query = "SELECT COUNT(*)";
			query += " FROM sr_master.channel_category_map";
			query += " WHERE catalog_template = :catalog_template";

			logger.debug("Channel Category Map count QUERY: " + query + " [" + args.getValues() + "]");

			return masterBaseDAO.getQueryLongItem(query, args) > 0;
		} catch (Exception ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_COUNT_ERROR",
					"sr_company_ws.error.catalog", ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * 
	 * Borra un mapping de categoria
	 * 
	 * @param catalog_template
	 * @param channel
	 * @return
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
	public long deleteByCatalogTemplateAndChannel(Long catalog_template, Long channel) throws BaseException {
		// REQUIRES_NEW suspends any caller transaction, so this delete commits or rolls back on
		// its own. The count returned is whatever deleteItems reports.
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("catalog_template", catalog_template);
			args.addValue("channel", channel);

			return masterBaseDAO.deleteItems(args, Channel_category_map.class);
		} catch (BaseException ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_DELETE_ERROR",
					"sr_company_ws.error.catalog", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_DELETE_ERROR",
					"sr_company_ws.error.catalog", ex.getLocalizedMessage(), ex);
		}
	}

	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	@Deprecated
	public Channel_category_map insert(Channel_category_map channel_category) throws BaseException {
		// Runs in its own REQUIRES_NEW transaction like the delete, and its errors are re-coded in
		// the same two ways.
		try {
			return masterBaseDAO.insertItem(channel_category, Channel_category_map.class);
		} catch (BaseException ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_INSERT_ERROR",
					"sr_company_ws.error.catalog", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_INSERT_ERROR",
					"sr_company_ws.error.catalog", ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * 
	 * Obtiene todas las entradas con los parametros catalog_template y channel
	 * especificados
	 * 
	 * @param catalog_template
	 * @param channel
	 * @return
	 */
	public List<Channel_category_mapView> getByCatalogTemplateAndChannel(Long catalog_template, Long channel)
			throws BaseException {
		try {
			// Sin paginacion: se devuelven todas las entradas
			Pagination pagination = new Pagination();
			// Both -1 values must be on masterBaseDAO before getQueryLimit runs below, because the
			// limit is not passed to that call.
			pagination.setStart(-1L);
			pagination.setLimit(-1);
			masterBaseDAO.setPagination(pagination);

			String query = "SELECT channel_category_map.*";
			query += ", channel_category.name as channel_category_name";
			query += ", channel_category.path_id as channel_category_path_id";
			query += " FROM sr_master.channel_category_map";
			// The LEFT JOIN keeps mappings that have no matching channel_category row, and their
			// channel_category_name and channel_category_path_id then come back null. Matching on
			// channel as well stops a category id from another channel joining in.
			query += " LEFT JOIN sr_master"
					+ ".channel_category ON channel_category.category_id = channel_category_map.channel_category"
					+ " AND channel_category.channel = channel_category_map.channel";
			List<String> conditions = new ArrayList<String>();
			MapSqlParameterSource args = new MapSqlParameterSource();

			// Simple match
			conditions.add("channel_category_map.catalog_template = :catalog_template");
			conditions.add("channel_category_map.channel = :channel");
			args.addValue("catalog_template", catalog_template);
			args.addValue("channel", channel);

			// Both conditions are always added above, so the WHERE clause is always present. For
			// catalog_template 7 and channel 3 it keeps only rows holding both values.
			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}
			query += masterBaseDAO.getQueryOrder(" ORDER BY id ASC ");

			query += masterBaseDAO.getQueryLimit();

			logger.debug("Channel Category Map get List QUERY: " + query + " [" + args.getValues() + "]");

			return masterBaseDAO.getQueryItems(query, Channel_category_mapView.class, args);
		} catch (BaseException ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_INSERT_ERROR",
					"sr_company_ws.error.catalog", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("CHANNEL_CATEGORY_MAP_INSERT_ERROR",
					"sr_company_ws.error.catalog", ex.getLocalizedMessage(), ex);
		}
	}
}
