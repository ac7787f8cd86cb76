/*
 * Declares the per-channel map from codes to channel codes for an object type.
 */
package com.veldeza.master.dao;

import java.util.List;
import java.util.Map;

public interface ChannelValueMapDao {

	Map<String, List<String>> getMapCodeToChannelCodeByObjectTypeAndChannelId(String object_type, Long channel_id);

}
