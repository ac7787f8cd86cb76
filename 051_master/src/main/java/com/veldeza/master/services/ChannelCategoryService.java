/*
 * Defines the channel category update, which gets its logging and its per-batch category data from
 * a caller-supplied callback.
 */
package com.veldeza.master.services;

import com.veldeza.common.model.db.master.Channel_category;

import java.util.List;

public interface ChannelCategoryService {

	void updateChannelCategory(Long id_channel, UpdateChannelCategorySupplier supplier);
	
	/**
	 * Callback used by the update: it logs progress messages and turns a batch of categories into
	 * DTOs.
	 */
	public interface UpdateChannelCategorySupplier {
		
		public void log(String message);
		public void log(String level, String message);
		public List<ChannelCategoryDto> getChannelCategoryDto(List<Channel_category> categoryList);
	}
	
}
