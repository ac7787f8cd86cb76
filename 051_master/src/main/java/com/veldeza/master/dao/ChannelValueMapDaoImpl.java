/*
 * Loads the code pairs of sr_master.channel_value_map for one object type and channel, and groups
 * them into a map from each code to the list of its channel codes.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Channel_value_map;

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
public class ChannelValueMapDaoImpl implements ChannelValueMapDao {

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterBaseDao dbDao;

	@Override
	public Map<String, List<String>> getMapCodeToChannelCodeByObjectTypeAndChannelId(String object_type,
			Long channel_id) {
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("channel", channel_id);
		params.addValue("object_type", object_type);

		// Only code and channel_code are selected, the two fields the grouping reads.
		List<Channel_value_map> valueMap = dbDao.getQueryItems(" select code, channel_code "
				+ " from sr_master.channel_value_map " + " where object_type = :object_type  "
				+ " and  channel=:channel", Channel_value_map.class, params);

		// groupingBy keeps every channel code under its code, so rows (X,a), (X,b), (Y,c) give
		// {X=[a,b], Y=[c]}; a null code makes groupingBy throw NullPointerException.
		return valueMap.stream()
				.collect(Collectors.groupingBy(Channel_value_map::getCode,
						Collectors.mapping(Channel_value_map::getChannel_code, Collectors.toList())));

	}

}
