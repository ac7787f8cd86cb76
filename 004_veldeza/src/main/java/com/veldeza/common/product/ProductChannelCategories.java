/*
 * Holds a product's category entries, one per channel, and finds the entry for a shop's channel or
 * for a channel id. It returns empty when the shop, the channel or a match is missing.
 */
package com.veldeza.common.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldeza.common.model.db.company.Shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductChannelCategories {
	
	
	private List<ProductChannelCategory> categories = new ArrayList<>();

	public void addCategory(ProductChannelCategory pcc) {
		this.categories.add(pcc);
	}

	public List<ProductChannelCategory> getCategories() {
		// Guards against a null list so that lookups stream over an empty list instead of failing.
		if (this.categories == null) {
			this.categories = new ArrayList<>();
		}
		return categories;
	}

	public Optional<ProductChannelCategory> getProductChannelCategoryByShop(Shop shop) {
		
		if (shop == null)
			return Optional.empty();
		return getProductChannelCategoryByChannel(shop.getChannel());
	}

	public Optional<ProductChannelCategory> getProductChannelCategoryByChannel(Long channel) {
		if (channel == null)
			return Optional.empty();
		// If several entries share a channel, the first one in list order wins.
		return this.getCategories().stream().filter(pcc -> channel.equals(pcc.getChannel())).findFirst();
	}
}
