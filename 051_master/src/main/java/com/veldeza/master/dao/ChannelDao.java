/*
 * Declares reads of a channel, its id by channel and marketplace code, and its currency.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Channel;

public interface ChannelDao {

	Channel getById(Long idChannel);

	Long getChannelIdByChannelCodeAndMarketplaceCode(String channelCode, String MarketplaceCode);


	String getCurrencyById(Long channelId);

}
