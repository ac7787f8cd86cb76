/*
 * Replaces and reads the mapping between a catalog template's three-level categories and the
 * categories of one channel, for admin users only. The POST handler checks that the template
 * exists and deletes every stored mapping for the template and channel pair. It then inserts one
 * row per submitted item, all inside a single transaction. The GET handler loads the stored rows
 * for the same pair and returns them nested by the three catalog category levels. Both handlers
 * check login, then admin rights, then the template, and report a missing template as
 * CATALOG_TEMPLATE_NOT_FOUND.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Catalog_template;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_map;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Catalog_templateDAO;
import com.veldeza.master.ws.dao.Channel_categoryDAO;
import com.veldeza.master.ws.dao.Channel_category_mapDAO;
import com.veldeza.master.ws.view.Channel_category_mapView;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/channel_category_map")
public class Channel_category_mapController {

	private static final Logger logger = LoggerFactory.getLogger(Channel_category_mapController.class.getName());
	@Autowired
	private SessionManager session;
	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private Channel_category_mapDAO channel_category_mapDAO;
	@Autowired
	private Catalog_templateDAO catalog_templateDAO;
	@Autowired
	private Channel_categoryDAO channel_categoryDAO;

	/**
	 * rollbackFor Exception makes any failure, checked or not, roll back the delete together with
	 * the rows inserted before it. A failed call therefore leaves the old mapping in place.
	 */
	@Transactional(value = "transactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping
	public Object updateChannelCategoryMap(
			@RequestParam(value = "catalog_template", required = true) Long catalog_template_id,
			@RequestParam(value = "channel", required = true) Long channel,
			@RequestBody List<Shop_category_map> categories
	) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.isAdmin(true)) {
				try {
					Catalog_template catalog_template = catalog_templateDAO.getCatalog_template(catalog_template_id);
					if (catalog_template == null) {
						throw new BaseException("CATALOG_TEMPLATE_NOT_FOUND", "sr_company_ws.error.catalog");
					}

					// Deleting first makes the POST a full replacement: an empty body clears every
					// mapping for the pair.
					channel_category_mapDAO.deleteByCatalogTemplateAndChannel(catalog_template_id, channel);

					for (Shop_category_map category : categories) {
						Channel_category channel_category = null;
						Channel_category_map c = new Channel_category_map();
						c.setCatalog_category1(category.getCatalog_category1());
						c.setCatalog_category2(category.getCatalog_category2());
						c.setCatalog_category3(category.getCatalog_category3());
						c.setCatalog_template(catalog_template_id);
						// A null or empty channel category still inserts a row, only without a
						// channel category set.
						if (category.getChannel_category() != null &&
								!"".equalsIgnoreCase(category.getChannel_category())) {
							// The lookup is scoped to the given channel. An id belonging to
							// another channel is not found, and the row then keeps no channel
							// category.
							channel_category = channel_categoryDAO
									.getChannel_categoryByCategoryId(category.getChannel_category(), channel);
							if (channel_category != null) {
								// Stores the category_id of the row found, not the submitted
								// string.
								c.setChannel_category(channel_category.getCategory_id());
							} else {
								// Logs 1 for a channel category id that did not resolve, and 2
								// below for one that was not supplied.
								logger.warn("1");
							}
						} else {
							logger.warn("2");
						}
						c.setChannel(channel);
						c.setCreated(new Date());
						c.setModified(new Date());

						// Each row carries the template and channel from the request parameters,
						// whatever the body item held for them.
						channel_category_mapDAO.insert(c);
					}

					res.setSuccess(true);
				} catch (BaseException e) {
					// A BaseException keeps its own code, such as CATALOG_TEMPLATE_NOT_FOUND; any
					// other failure becomes CHANNEL_CATEGORY_MAP_UPDATE_ERROR.
					throw new WebBaseException(HttpStatus.OK, e);
				} catch (Exception e) {
					throw new WebBaseException(HttpStatus.OK, "CHANNEL_CATEGORY_MAP_UPDATE_ERROR",
							"sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
				}

				return new ResponseEntity(res, HttpStatus.OK);
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
						"sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED",
					"sr_company_ws.error.generic");
		}
	}

	/**
	 * Read-only and run without a transaction. On failure it reports the same error code as the
	 * update handler.
	 */
	@GetMapping
	public Object downloadChannelCategoryMap(
			@RequestParam(value = "catalog_template", required = true) Long catalog_template_id,
			@RequestParam(value = "channel", required = true) Long channel
	) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.isAdmin(true)) {
				try {
					Catalog_template catalog_template = catalog_templateDAO.getCatalog_template(catalog_template_id);
					if (catalog_template == null) {
						throw new BaseException("CATALOG_TEMPLATE_NOT_FOUND", "sr_company_ws.error.catalog");
					}

					List<Channel_category_mapView> map = channel_category_mapDAO.getByCatalogTemplateAndChannel(catalog_template_id, channel);

					// nested as category1 -> category2 -> category3 -> mapping
					Map<String, Map<String, Map<String, Channel_category_mapView>>> root = new HashMap<>();
					// Rows (A,B,C) and (A,B,D) become {A:{B:{C:first, D:second}}}. A later row
					// with the same three categories replaces the earlier one. Null category
					// values become null keys, which HashMap accepts.
					for (Channel_category_mapView channel_category_map : map) {
						Map<String, Map<String, Channel_category_mapView>> cat1 = root
								.get(channel_category_map.getCatalog_category1());
						if (cat1 == null) {
							cat1 = new HashMap<>();
							root.put(channel_category_map.getCatalog_category1(), cat1);
						}
						Map<String, Channel_category_mapView> cat2 = cat1.get(channel_category_map.getCatalog_category2());
						if (cat2 == null) {
							cat2 = new HashMap<>();
							cat1.put(channel_category_map.getCatalog_category2(), cat2);
						}
						cat2.put(channel_category_map.getCatalog_category3(), channel_category_map);
					}

					// The root is the nested map only; rows are not returned as a flat list.
					res.setRoot(root);

					res.setSuccess(true);
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);
				} catch (Exception e) {
					throw new WebBaseException(HttpStatus.OK, "CHANNEL_CATEGORY_MAP_UPDATE_ERROR",
							"sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
				}
				return new ResponseEntity(res, HttpStatus.OK);
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
						"sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED",
					"sr_company_ws.error.generic");
		}
	}
}
