package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps a catalog template category path (up to three levels) to a channel category.
 */
@Getter
@Setter
public class Channel_category_map implements MasterTable {

	private Long id;
	private Long catalog_template;
	private Long channel;
	private String channel_category;
	/**
	 * One level per column, the first level in catalog_category1.
	 */
	private String catalog_category1;
	private String catalog_category2;
	private String catalog_category3;
	private Date created;
	private Date modified;
}
