/*
 * Holds a list of shop category map records behind a public field plus a getter and setter that
 * store and return it without checks.
 */
package com.veldeza.marketplace;

import com.veldeza.common.model.db.company.Shop_category_map;

import java.util.List;

public class Shop_category_mapsBundle {
	public List<Shop_category_map> shop_category_maps;

	public List<Shop_category_map> getShop_category_maps() {
		return shop_category_maps;
	}

	public void setShop_category_maps(List<Shop_category_map> shop_category_maps) {
		this.shop_category_maps = shop_category_maps;
	}
}
