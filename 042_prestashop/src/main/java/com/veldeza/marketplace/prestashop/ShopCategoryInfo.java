/*
 * Holds one shop category id and an ordered list of category names, and copies them onto a
 * Shop_category_map row, filling at most three category slots from the front of the list.
 */
package com.veldeza.marketplace.prestashop;

import com.veldeza.common.model.db.company.Shop_category_map;

import java.util.Iterator;
import java.util.List;

public class ShopCategoryInfo {

    private final String shopCategoryId;

    private final List<String> shopCategoryList;

    public ShopCategoryInfo(String shopCategoryId, List<String> shopCategoryList) {
        this.shopCategoryId = shopCategoryId;
        this.shopCategoryList = shopCategoryList;
    }

    /**
     * Sets the id first, then takes list entries in order: with fewer than three entries the later
     * setters are not called, and entries after the third are ignored.
     */
    public void apply(Shop_category_map shop_category_map) {
        shop_category_map.setShop_category_id(shopCategoryId);
        Iterator<String> it = shopCategoryList.iterator();
        if (it.hasNext()) shop_category_map.setShop_category1(it.next());
        if (it.hasNext()) shop_category_map.setShop_category2(it.next());
        if (it.hasNext()) shop_category_map.setShop_category3(it.next());
    }

	public List<String> getShopCategoryList() {
		return shopCategoryList;
	}

	public String getShopCategoryId() {
		return shopCategoryId;
	}
}
