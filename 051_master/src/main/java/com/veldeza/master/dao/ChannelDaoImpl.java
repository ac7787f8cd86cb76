/*
 * Reads channels from sr_master.channel in read-only transactions. A channel can be loaded by id
 * as a full row or as its currency column alone, and a channel id can be resolved from a channel
 * code together with its marketplace's code.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Channel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class ChannelDaoImpl implements ChannelDao {

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterBaseDao dbDao;

	@Override
	public Channel getById(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);

		return dbDao.getQueryItem("select * from sr_master.channel where id=:id", Channel.class,
				params);
	}

	@Override
	public Long getChannelIdByChannelCodeAndMarketplaceCode(String channelCode, String marketplaceCode) {

		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel_code", channelCode);
		params.addValue("marketplace_code", marketplaceCode);

		// The join to sr_master.marketplace lets a channel be identified by its marketplace's code
		// instead of a numeric id; the channel code is matched only together with that marketplace
		// code.
		Long channelId = dbDao.getQueryLongItem(" select ch.id "
				+ " from sr_master.channel ch "
				+ " inner join sr_master.marketplace mkt on ch.marketplace = mkt.id "
				+ " where ch.channel_code = :channel_code   "
				+ " and mkt.code = :marketplace_code ", params);

		return channelId;
	}

	
	@Override
	public String getCurrencyById(Long channelId) {
		
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", channelId);

		// Returns just the currency column of the row that getById would load.
		return dbDao.getQueryStringItem("select currency from sr_master.channel where id=:id", params);
	}

}
