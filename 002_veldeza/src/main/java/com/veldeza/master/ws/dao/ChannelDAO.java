/*
 * Reads channel rows from the master database by id, as a paginated list, or by marketplace with
 * an optional area match. Each method logs any RuntimeException at warn level together with its
 * arguments and then rethrows it unchanged. As a result, failures reach the caller instead of
 * turning into null or an empty list.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.master.ws.account.SessionManager;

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
public class ChannelDAO {
	private static final Logger logger = LoggerFactory.getLogger(ChannelDAO.class.getName());
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	
	@Autowired
	private SessionManager session;

	public Channel getChannel(Long id) {
		try {
			return masterBaseDAO.getItem(id, Channel.class);
		} catch(RuntimeException e) {
			logger.warn("exception on getChannel for {}", id, e);
			// The exception is rethrown as is, so the caller sees the original type and stack
			// trace after this log entry.
			throw e;
		}
	}
	
	public List<Channel> getChannels(MapSqlParameterSource args, Pagination pagination, List<String> projections) {
		try {
			// The pagination is stored on the shared base DAO before getItems runs, and args are
			// passed through as given.
			masterBaseDAO.setPagination(pagination);
			return masterBaseDAO.getItems(Channel.class, args);
		} catch(RuntimeException e) {
			logger.warn("exception on getChannels not found for {} and {} and {}", args.getValues(), pagination, projections, e);
			throw e;
		}
	}
	
	public List<Channel> getChannelsByMarketplaceId(Long marketplaceId) {
		try {
			// The joined text reads "select * from channel where marketplace = :marketplace_id",
			// with the table name not schema-qualified.
			return masterBaseDAO.getQueryItems("select * from " + "channel" + " where marketplace" + " = :marketplace_id", Channel.class, new MapSqlParameterSource("marketplace_id", marketplaceId));
		} catch(RuntimeException e) {
			logger.warn("exception on getChannelsByMarketplaceId for {}", marketplaceId, e);
			throw e;
		}
	}

	public List<Channel> getChannelsByMarketplaceIdAndArea(Long marketplaceId, String marketplace_area) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("marketplace_id", marketplaceId);
			args.addValue("marketplace_area", marketplace_area);
			// Both marketplace and area must match. In SQL a null area compares as unknown, so a
			// null argument matches no row.
			List<Channel> res = masterBaseDAO.getQueryItems("select * from " + "channel" + " where marketplace" + " = :marketplace_id and marketplace_area = :marketplace_area ", Channel.class,
					args);
			return res;
		} catch(RuntimeException e) {
			logger.warn("exception on getChannelsByMarketplaceIdAndArea for {} {}", marketplaceId, marketplace_area, e);
			throw e;
		}
	}

}
