/*
 * Extends the Channel_category_map record with two extra string fields, a channel category name
 * and a channel category path id. Each is stored and returned as given, with no checks, next to
 * the inherited fields.
 */
package com.veldeza.master.ws.view;

import com.veldeza.common.model.db.master.Channel_category_map;

public class Channel_category_mapView extends Channel_category_map {

	private String channel_category_name;
	private String channel_category_path_id;

	public String getChannel_category_name() {
		return channel_category_name;
	}

	public void setChannel_category_name(String channel_category_name) {
		this.channel_category_name = channel_category_name;
	}

	public String getChannel_category_path_id() {
		return channel_category_path_id;
	}

	public void setChannel_category_path_id(String channel_category_path_id) {
		this.channel_category_path_id = channel_category_path_id;
	}

}
