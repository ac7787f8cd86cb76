package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.ProfileDownloadResult;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.Channel_category_mapDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = { "/catalog" })
public class CatalogController {

	private static final Logger logger = LoggerFactory.getLogger(CatalogController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private WebCommonCore webCommonCore;

	@Autowired
	private CatalogDAO catalogDAO;

	@Autowired
	private Shop_catalogDAO shop_catalogDAO;

	@Autowired
	private ShopDAO shopDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private MarketplaceDAO marketplaceDAO;

	@Autowired
	private SettingDAO settingDAO;

	@Autowired
	private Shop_category_mapDAO shop_category_mapDAO;

	@Autowired
	private Channel_category_mapDAO channel_category_mapDAO;

	// Caches, per marketplace code, whether product tax codes are supported
	private LoadingCache<String, Boolean> isProductTaxCodeSupported = CacheBuilder.newBuilder().build(CacheLoader.from(code -> {
		return checkProductTaxCodeSupported(code);
	}));

	@Deprecated
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	@GetMapping(value = { "/shop/{id}/categories_map/tax_codes" })
	public Object getCatalogCategoriesMapTaxCodes(@PathVariable Long id) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {

				Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
				if (shop_catalog != null) {
					try {

						Shop shop = shopDAO.getShop(shop_catalog.getShop());
						Channel channel = channelDAO.getChannel(shop.getChannel());
						Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
						res.setSuccess(true);
						Map<String, Object> root = new HashMap<>();
						Map<String, String> taxCodes = MarketplaceDriver.getProductTaxCodes(marketplace.getCode(), channel);
						List<Map<String, Object>> taxCodesList = new ArrayList<>();
						// The tax code key is sent both as id and value, and its map value becomes
						// the label, so the client gets one entry per code.
						for (String k : taxCodes.keySet()) {
							Map<String, Object> entry = new HashMap<>();
							entry.put("id", k);
							entry.put("value", k);
							entry.put("label", taxCodes.get(k));
							taxCodesList.add(entry);
						}
						root.put("taxCodes", taxCodesList);

						// getUnchecked wraps a loader failure in an unchecked exception, which the
						// catch below turns into ERROR_READING_CATEGORIES_MAP.
						root.put("isProductTaxCodeSupported", isProductTaxCodeSupported.getUnchecked(marketplace.getCode()));

						res.setRoot(root);

					} catch (Exception ex) {
						// Every error, including a null shop, channel or marketplace, goes out as
						// HTTP 200 with an error code, not as an HTTP error status.
						throw new WebBaseException(HttpStatus.OK, "ERROR_READING_CATEGORIES_MAP", "sr_company_ws.error.generic", ex);
					}

					return new ResponseEntity<Response>(res, HttpStatus.OK);
				}
				throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.shop_catalog");
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@GetMapping(value = { "/shop/{id}/categories_map" })
	public Object getCatalogCategoriesMap(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {

				Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
				if (shop_catalog != null) {
					try {

						Shop shop = shopDAO.getShop(shop_catalog.getShop());
						Channel channel = channelDAO.getChannel(shop.getChannel());
						Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
						res.setSuccess(true);

						// Highest category id already mapped before the refresh; the second query
						// reads only rows above it, so those rows are the ones the update just
						// added.
						Long maxId = 0l;
						List<Map<String, Object>> map = shop_category_mapDAO.getCatalogCategoriesMap(id, pagination);
						for (Map<String, Object> cat : map) {
							// Goes through a string so the id parses whatever numeric type the DAO
							// returns; a null id fails here with "null" and is reported as
							// ERROR_READING_CATEGORIES_MAP.
							Long catId = Long.parseLong("" + cat.get("id"));
							if (catId > maxId) {
								maxId = catId;
							}
						}

						// The map refresh is best effort: a failure only sends an admin warning
						// and the response still carries the rows read before it.
						try {
							Company company = session.getCompany();
							List<Long> shopIds = new ArrayList<>();
							shopIds.add(shop_catalog.getShop());

							webCommonCore.updateShopCategoryMap(company, shop_catalog.getCatalog(), shopIds);

						} catch (Exception rte) {
							String message = "Unable to update Shop Category Map for Shop Catalog: " + id + ": " + rte.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, rte);
						}

						// Must run after updateShopCategoryMap, otherwise no rows above maxId
						// exist yet and isNew is never set.
						List<Map<String, Object>> newMap = shop_category_mapDAO.getCatalogCategoriesMap(id, pagination, maxId);

						for (Map<String, Object> newCat : newMap) {
							newCat.put("isNew", true);
						}

						map.addAll(newMap);

						Map<String, Object> root = new HashMap<>();
						root.put("map", map);

						root.put("isProductTaxCodeSupported", isProductTaxCodeSupported.getUnchecked(marketplace.getCode()));

						// A failure to read the catalog template only sets
						// exist_channel_category_map to false and does not fail the whole request.
						try {

							List<String> ps = new ArrayList<>();
							ps.add("catalog_template");
							CatalogView catalog = catalogDAO.getCatalog(shop_catalog.getCatalog(), ps);
							root.put("exist_channel_category_map", channel_category_mapDAO.isNotEmpty(catalog.getCatalog_template()));
						} catch (Exception e) {
							root.put("exist_channel_category_map", false);
						}

						res.setRoot(root);

						res.setPagination(pagination);

					} catch (Exception ex) {
						throw new WebBaseException(HttpStatus.OK, "ERROR_READING_CATEGORIES_MAP", "sr_company_ws.error.generic", ex);
					}

					return new ResponseEntity<Response>(res, HttpStatus.OK);
				}
				throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.shop_catalog");
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@PostMapping("/category/report")
	public Object reportWrongCommission(@RequestParam(value = "id", required = true) Long id, @RequestParam(value = "category", required = true) String category, @RequestParam(value = "shop_catalog", required = true) Long shop_catalog_id, @RequestParam(value = "sale_fee_perc", required = true) Double sale_fee_perc, @RequestParam(value = "sale_fee", required = true) Double sale_fee,
			@RequestParam(value = "sale_fee_perc2", required = true) Double sale_fee_perc2, @RequestParam(value = "sale_fee2", required = true) Double sale_fee2, @RequestParam(value = "price_max", required = true) Double price_max, @RequestParam(value = "sale_fee_max", required = true) Double sale_fee_max) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {

				try {
					Company company = session.getCompany();

					String adminTo = commonUtils.getPropertyValueAsString("global", "smtp-admin-address");
					String subject = "Segnalazione errata Commissione su '{channel_name}' da {email}";
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("email", company.getEmail());

					Shop_catalog shop_catalog = (Shop_catalog) companyBaseDAO.getItem(shop_catalog_id, Shop_catalog.class, List.of("id", "shop"));
					if (shop_catalog == null)
						throw new IllegalArgumentException("Unable to load shop_catalog " + shop_catalog_id);

					Shop shop = (Shop) companyBaseDAO.getItem(shop_catalog.getShop(), Shop.class, List.of("id", "channel"));
					if (shop == null)
						throw new IllegalArgumentException("Unable to load shop " + shop_catalog.getShop());

					Channel channel = channelDAO.getChannel(shop.getChannel());
					if (channel == null)
						throw new IllegalArgumentException("Unable to load catalog " + shop.getChannel());
					args.put("channel_name", channel.getName());
					args.put("channel_id", channel.getId());
					args.put("category", category);
					args.put("id", id);

					args.put("sale_fee_perc", sale_fee_perc);
					args.put("sale_fee", sale_fee);
					args.put("sale_fee_max", sale_fee_max);
					args.put("sale_fee_perc2", sale_fee_perc2);
					args.put("sale_fee2", sale_fee2);
					args.put("price_max", price_max);

					// Placeholders use single braces, so "{email}" in the subject becomes the
					// company email; a key not in args is left as literal text.
					StrSubstitutor sub = new StrSubstitutor(args, "{", "}");
					subject = sub.replace(subject);

					String body = "Proposta di cambio Commissione per la categoria:<br>";
					body += commonUtils.translate("Name", "sr_company_client") + ": {category}<br>"; // do not use {categoryId} but {id}
					body += "channel_id: {channel_id}<br>";
					body += "category_id: {id}<br>";
					body += commonUtils.translate("% Sale Fee", "sr_company_client") + ": {sale_fee_perc}<br>";
					body += commonUtils.translate("Sale Fee", "sr_company_client") + ": {sale_fee}<br>";
					body += commonUtils.translate("Price Max", "sr_company_client") + ": {price_max}<br>";
					body += commonUtils.translate("% Sale Fee2", "sr_company_client") + ": {sale_fee_perc2}<br>";
					body += commonUtils.translate("Sale Fee2", "sr_company_client") + ": {sale_fee2}<br>";
					body += commonUtils.translate("Max Sale Fee", "sr_company_client") + ": {sale_fee_max}";

					body = sub.replace(body);
					// The plain text version is the HTML body with each "<br>" turned into a
					// newline, so both parts carry the same content.
					String text = body.replaceAll("<br>", "\n");

					commonUtils.sendEmail(adminTo, subject, true, body, text);

					res.setSuccess(true);

				} catch (BaseException e) {
					String message = "Unable to send Wrong Commission Report: " + e.getLocalizedMessage();
					commonUtils.sendAdminNotificationEmail("WARN", message, message, null);
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_SEND_COMMISSION_REPORT", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
				}

				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@GetMapping(value = { "/shop/{id}/categories/export" })
	public Object exportCategories(@PathVariable Long id) throws WebBaseException {

		if (session.isLogged()) {

			// With "hh" the hour runs 01 to 12 and has no AM/PM marker, so a 1 AM stamp and a 1 PM
			// stamp on the same day look the same.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
			String now = sdf.format(new Date().getTime());
			String fileName = "export_category_map";

			ExportProfile profile = null;
			Company company = session.getCompany();
			try {

				profile = getCategoriesExportProfile();
				logger.trace("fileName: {}", profile.getFileName());
				// A null or empty profile file name falls back to "export_category_map".
				fileName = (profile.getFileName() != null && !profile.getFileName().equals("") ? profile.getFileName() : fileName);

				if (profile.getFileNameAppendSerial()) {
					fileName = fileName + "_" + now;
				}

				// A limit of -1 and a start of -1 ask the DAO for every row rather than one page.
				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1L);
				MetaDataBundle data = getCategoriesProfileData(id, company, profile, pagination);

				ProfileDownloadResult res = commonUtils.getProfileDownloadAsInputStream(profile, data);

				// Set header for direct download
				HttpHeaders responseHeaders = new HttpHeaders();
				responseHeaders.set("Content-Type", "application/csv; charset=" + profile.getCharsetEncoding());
				responseHeaders.set("Content-Disposition", "attachment; filename=" + fileName + ".csv");
				// The length comes from the download result so the client knows the size before
				// the stream is read.
				responseHeaders.setContentLength(res.getLength());

				InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());
				return new ResponseEntity<InputStreamResource>(inputStreamResource, responseHeaders, HttpStatus.OK);

			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@SuppressWarnings("unchecked")
	@PostMapping(value = "/shop/{id}/categories/import", produces = "application/json;charset=UTF-8")
	public Object importCategories(@PathVariable Long id, @RequestParam("file") MultipartFile file) throws WebBaseException {

		File normalized = null;
		if (session.isLogged()) {

			try {

				Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
				if (shop_catalog == null) {
					throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
				}
				ExportProfile profile = getCategoriesExportProfile();
				normalized = normalizeCSVFile(profile, file);
				Map<String, Object> out = readCategoryMapCSV(profile, normalized);

				List<Map<String, Object>> categories = (List<Map<String, Object>>) out.get("data");
				Map<String, Map<String, Object>> channelCategories = new HashMap<>();

				// Walks backwards so categories.remove(i) on a null row does not shift the indexes
				// still to be visited; a forward loop would skip the row after each removal.
				for (int i = categories.size() - 1; i >= 0; i--) {

					Map<String, Object> category = categories.get(i);

					if (category != null) {

						// A channel_category of null or one that prints as empty counts as absent;
						// such rows skip the fill and only get shop_catalog and exist_category.
						if (category.get("channel_category") != null && !"".equalsIgnoreCase("" + category.get("channel_category"))) {
							Map<String, Object> data = null;

							// Only the first row seen for a channel_category pays for
							// fillShopCategoryMap; later rows with the same channel_category reuse
							// its result and only get their own existence check.
							if (channelCategories.containsKey(category.get("channel_category").toString())) {
								category.putAll(channelCategories.get(category.get("channel_category").toString()));
								category.put("shop_catalog", shop_catalog.getId());
								category.put("exist_category", shop_category_mapDAO.checkExistance(shop_catalog, category));
							} else {
								// The filled data is cached by channel_category string, so two
								// rows differing only in other columns share the same filled
								// values.
								data = shop_category_mapDAO.fillShopCategoryMap(shop_catalog, category);
								channelCategories.put(category.get("channel_category").toString(), data);
								category.putAll(data);
							}

						} else {
							category.put("shop_catalog", shop_catalog.getId());
							category.put("exist_category", shop_category_mapDAO.checkExistance(shop_catalog, category));
						}
					} else {
						categories.remove(i);
					}
				}

				Response res = new Response<>();
				res.setRoot(out);
				res.setSuccess(true);
				return new ResponseEntity<Response>(res, HttpStatus.OK);

			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			} finally {

				if (normalized != null && normalized.exists()) {
					normalized.delete();
				}
			}
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

	}

	private MetaDataBundle getCategoriesProfileData(Long shop_catalog, Company company, ExportProfile profile, Pagination pagination) throws BaseException {

		List<String> projections = new ArrayList<>();

		for (ExportProfileField field : profile.getFields()) {
			// Newlines are removed from the header because it becomes a backquoted column alias in
			// the projection.
			String header = field.getHeader().replaceAll("\n", "");
			String fieldName = field.getField();
			// Every occurrence of "sr_company" in the field expression is swapped for this
			// company's database name, so fields can refer to tables in that database.
			fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
			projections.add(fieldName + " as `" + header + "`");
		}

		MetaDataBundle data = shop_category_mapDAO.getCategoriesData(shop_catalog, profile, pagination, projections);

		return data;
	}

	private ExportProfile getCategoriesExportProfile() throws BaseException {

		List<ExportProfileField> fields = new ArrayList<>();

		ExportProfile profile = new ExportProfile();
		profile.setFileName("export_category_map");
		profile.setKey("Categories Export");
		profile.setCharsetEncoding("utf-8");
		profile.setDateFormat("yyyy-MM-dd");
		profile.setDecimalSeparator(".");
		profile.setLabelsOnFirstRow(false);
		profile.setFileNameAppendSerial(false);
		// The delimiter is stored as the escaped text "\r\n", not as real CR and LF characters.
		profile.setRowDelimiter("\\r\\n");
		profile.setTabulationTextDelimiter(false);
		profile.setSubFieldSeparator(">");
		profile.setTextQualifier("\"");
		profile.setCustomTextDelimiter(";");

		List<ExportProfileFieldOperation> operations = new ArrayList<>();

		// Fields come from the "pre-sales-category-export-custom" entry of the
		// export-profile-custom setting; each allowed value's label is the column header and its
		// value is the field expression.
		JsonNode settings = settingDAO.getSetting("export-profile-custom", "meta_template").getSetting().get("children");
		JsonNode definedFields = CommonUtils.searchSettingForEntity(settings, "pre-sales-category-export-custom");

		if (definedFields != null) {
			ArrayNode allowedValues = (ArrayNode) definedFields.get("allowedValues");
			if (allowedValues != null && allowedValues.size() > 0) {
				for (JsonNode f : allowedValues) {
					ExportProfileField field = new ExportProfileField();
					field.setHeader(f.get("label").asText());
					field.setFieldName(f.get("value").asText());
					field.setField(f.get("value").asText());
					field.setLength(0);
					// Every field gets the same empty operations list.
					field.setOperations(operations);
					fields.add(field);
				}

				profile.setFields(fields);
			} else
				throw new BaseException("EXPORT_CATEGORY_MAP_ERROR", "sr_company_ws.error.catalog");
		} else
			throw new BaseException("EXPORT_CATEGORY_MAP_ERROR", "sr_company_ws.error.catalog");

		return profile;
	}
}
