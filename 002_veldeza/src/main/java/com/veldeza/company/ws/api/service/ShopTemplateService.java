package com.veldeza.company.ws.api.service;

import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.webcommon.SrApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Shop templates offered to other installations: the shop catalogs of a channel with their rule
 * counts, and the rules of one shop catalog, read from the calling company's database.
 */
@Service
public class ShopTemplateService {

	@Autowired
	private Shop_catalogDAO shop_catalogDAO;

	/**
	 * The DAO result goes back as the body with status OK, so an empty result still answers 200.
	 */
	public SroApiResult apiGetShopTemplate(Long channel, SrApi srApi) {
		return SroApiResult.success(shop_catalogDAO.loadShopTemplateByChannel(channel));
	}

	/**
	 * Same shape as apiGetShopTemplate: the rules of one shop catalog, status OK even when there
	 * are none.
	 */
	public SroApiResult apiGetShopTemplateRules(Long shop_catalog, SrApi srApi) {
		return SroApiResult.success(shop_catalogDAO.loadShopTemplateRuleByShopCatalog(shop_catalog));
	}
}
