/*
 * Serves HTTP GET endpoints that give a web client what it needs around its main work:
 * translations, a client configuration bundle, custom CSS, currency rates, code lists, countries,
 * agreement PDFs, an RSS digest and build version details. Most handlers fill a Response root from
 * a DAO or from "global" properties read through WebCommonUtils, then return it with status 200.
 * Errors that reach the caller are WebBaseException instances that also carry HttpStatus.OK, so
 * clients must read the payload rather than the HTTP status. SessionManager supplies the locale,
 * the login state, the company and the attribute storage used across calls. Login is checked only
 * by getRate, getCodes, testMatch and getCountries, and getRate and getCountries also require a
 * permission.
 */
package com.veldeza.master.ws.utils.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Translation;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.company.ws.dto.ModifyValueDto;
import com.veldeza.company.ws.model.Sticker;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.Company_agreementDAO;
import com.veldeza.master.ws.dao.Loc_countryDAO;
import com.veldeza.master.ws.dao.Loc_rateDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.Sr_moduleDAO;
import com.veldeza.master.ws.dto.SubscriptionProfileView;
import com.veldeza.master.ws.model.Feed;
import com.veldeza.master.ws.model.FeedMessage;
import com.veldeza.master.ws.utils.RSSFeedParser;
import com.veldeza.master.ws.utils.dao.UtilsDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UtilController {

	private static final Logger logger = LoggerFactory.getLogger(UtilController.class.getName());

	@Value("${default.language}")
	private String defaultLanguage;

	@Value("${auth.cookie.lang}")
	private String cookieLangName;

	@Value("${system.baseUrl}")
	private String systemBaseUrl;

	@Value("${system.master.baseUrl}")
	private String systemMasterBaseUrl;

	/**
	 * The empty default applies when the property is absent, and getFeed then returns an empty
	 * list without contacting any feed.
	 */
	@Value("${feed.rss.url:}")
	private String feedRssUrl;

	/**
	 * testMatch switches this DAO's database with setDbName on each call, so the DAO holds
	 * per-call state that the later getItem calls depend on.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	@Autowired
	private Company_agreementDAO company_agreementDAO;

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private UtilsDAO utilsDao;

	@Autowired
	private Sr_moduleDAO srModuleDao;

	@Autowired
	protected Loc_rateDAO loc_rateDAO;

	@Autowired
	protected Loc_countryDAO loc_countryDAO;

	@Autowired
	protected SettingDAO settingDAO;

	@Autowired
	private AccountDAO accountDAO;

	@GetMapping("/utils/translations")
	public Object getTranslations(
			@RequestParam(value = "activationCode", required = false) String activationCode,
			HttpServletResponse response
	) throws WebBaseException {
		// The session locale is the starting language, and a valid activation code below can
		// replace it.
		String lang = session.getLocale().getLanguage();
		// When an activation code is given, use the language of the account being activated
		if (activationCode != null && !activationCode.equals("")) {
			// An unknown activation key returns no account, which leaves the session language
			// unchanged.
			Account account = accountDAO.getAccountByActivationKey(activationCode);
			if (account != null) {
				// The language cookie goes onto both the session's response and the injected
				// response, and the language is also stored as the "lang" session attribute.
				Cookie langCookie = session.createCookie(cookieLangName, account.getLang(), Boolean.TRUE);
				session.getResponse().addCookie(langCookie);
				// A concurrent session update only causes a warning, so the cookie and the
				// returned translations still use the account's language.
				try {
					session.setAttribute("lang", account.getLang());
				} catch (OptimisticLockingException e) {
					logger.warn("Unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "lang", lang, e.getMessage());

				}
				lang = account.getLang();
				response.addCookie(langCookie);
			}
		}
		Map<String, String> map = new HashMap<>();
		try {
			List<Translation> translations = utilsDao.getTranslations();
			// A null language falls back to "en" before the getter is chosen.
			if (lang == null) {
				lang = "en";
			}
			// Reflection picks the Translation getter named after the language, so "it" gives
			// getIt and "en" gives getEn. A language without a matching getter falls back to
			// getEn.
			Method method = null;
			try {
				method = Translation.class.getDeclaredMethod("get" + StringUtils.capitalize(lang));
			} catch (NoSuchMethodException e) {
				logger.warn("Unable to get Locale translations for {}", lang);
				try {
					method = Translation.class.getDeclaredMethod("getEn");
				} catch (NoSuchMethodException ignored) {
				}
			}
			// Keys are lower-cased, so two keys that differ only in case collapse into one entry,
			// and the later row wins. A failure on one row is logged and the loop moves on to the
			// next row.
			for (Translation translation : translations) {
				try {
					map.put(translation.getObject_key().toLowerCase(), (String) method.invoke(translation, (Object[]) null));
				} catch (Exception e) {
					logger.error("Unable to get translation for [{}]", translation.getObject_key(), e);
				}
			}
		} catch (BaseException e) {
			logger.error("Unable to get Translations from DB", e);
		} catch (Exception e) {
			logger.error("Unable to get Locale translations for [" + session.getLocale() + "]", e);
		}
		// Success is set even when the database read failed, and in that case the root is an empty
		// map.
		Response res = new Response();
		res.setSuccess(true);
		res.setRoot(map);
		return res;
	}


	@GetMapping("/utils/config")
	public Object getConfig(@RequestParam(value = "referer", required = false) String referer) throws WebBaseException {
		// The referer arrives as Base64 and is stored in the session as UTF-8 text. Malformed
		// Base64 makes the decoder throw IllegalArgumentException, which happens outside the try
		// and is not caught here.
		if (referer != null && !referer.equals("")) {
			byte[] decoded = Base64.getDecoder().decode(referer);
			try {
				session.setAttribute("referer", new String(decoded, "UTF-8"));
			} catch (OptimisticLockingException e) {
				logger.warn("Unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "referer", "UTF-8", e.getMessage());
			} catch (UnsupportedEncodingException e) {
				throw new WebBaseException(HttpStatus.OK, "CANNOT_DECODE_HTTP_REFERER", "sr_company_ws.error.generic", e);
			}
		}
		Response res = new Response();
		res.setSuccess(true);
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The empty arguments apply no filter, and the projection limits the module columns to the
		// five names below.
		MapSqlParameterSource args = new MapSqlParameterSource();
		List<String> mod_proj = new ArrayList<>();
		mod_proj.add("name");
		mod_proj.add("id");
		mod_proj.add("code");
		mod_proj.add("description");
		mod_proj.add("actions");

		// This pagination object, with limit and start set to -1, is also passed to the currency
		// rate query further down.
		Pagination pagination = new Pagination();
		pagination.setLimit(-1);
		pagination.setStart(-1L);

		data.put("sr_modules", srModuleDao.getSr_modules(args, pagination, mod_proj));
		// The offered languages are fixed to Italian and English, whatever translations exist.
		List<String> languages = List.of("it", "en");
		data.put("languages", languages);

		// The session language falls back to the configured default language.
		String lang = session.getLocale().getLanguage();
		if (lang == null || lang == "")
			lang = defaultLanguage;
		data.put("currentLanguage", lang);

		List<String> rate_proj = new ArrayList<>();
		rate_proj.add("currency_in");
		rate_proj.add("currency_out");
		rate_proj.add("rate");
		rate_proj.add("valid_from");
		rate_proj.add("valid_until");

		data.put("currencyRates", loc_rateDAO.getLoc_rates(pagination, rate_proj));

		ObjectMapper mapper = new ObjectMapper();
		List<Sticker> stickers = new ArrayList<>();
		// Each sticker entry has a "label" and a value whose "sticker-configuration" field holds a
		// JSON string, and that string is parsed into a Sticker. An entry that fails to parse is
		// logged and left out, so the other entries still load.
		ArrayNode config = (ArrayNode) commonUtils.getPropertyValueByKey("global", "sticker-configurations");
		for (JsonNode sticker : config) {
			try {
				Sticker s = mapper.readValue(sticker.get("value").get("sticker-configuration").asText(), Sticker.class);
				s.setLabel(sticker.get("label").asText());
				stickers.add(s);
			} catch (Exception e) {
				logger.error("Unable to read Sticker from configuration: " + sticker.get("label"), e);
			}
		}
		data.put("stickers", stickers);

		// The Dymo XML template is optional, and the key is added only when the setting exists.
		JsonNode dymoXmlDefault = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-dymo-xml-template");
		if (dymoXmlDefault != null) {
			data.put("dymoXmlDefault", dymoXmlDefault.asText());
		}
		data.put("baseUrl", systemBaseUrl);
		data.put("agreementStatus", company_agreementDAO.getAgreementInfo());
		List<String> editable = new ArrayList<>();
		// A missing setting yields an empty list, as with the bulk-edit settings below.
		ArrayNode columns = (ArrayNode) commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-orders-editable-columns-form");
		if (columns != null) {
			// Only the "label" of each configured column is sent to the client.
			for (JsonNode column : columns) {
				editable.add(column.get("label").asText());
			}
		}
		data.put("orderEditableColumn", editable);

		// Entries without a "value" object are skipped. Each remaining entry becomes a
		// ModifyValueDto with the field name and type read from the value, tagged with the target
		// "order_head" and a null fourth argument.
		List<ModifyValueDto> bulkable = new ArrayList<>();
		ArrayNode bulkColumns = (ArrayNode) commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-order-bulk-editable-fields-form");
		if (bulkColumns != null) {
			for (JsonNode column : bulkColumns) {
				if (column.has("value")) {
					JsonNode value = column.get("value");
					bulkable.add(new ModifyValueDto(
							value.get("veldeza-defaults-post-sales-order-bulk-editable-field-name").asText(),
							value.get("veldeza-defaults-post-sales-order-bulk-editable-field-type").asText(),
							"order_head"
							, null
					));
				}
			}
		}
		data.put("orderBulkEditableFields", bulkable);

		// This works the same way as the order bulk fields above, but it reads the row setting
		// keys and tags each field with "order_row".
		List<ModifyValueDto> rowBulkable = new ArrayList<>();
		ArrayNode rowBulkColumns = (ArrayNode) commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-order-row-bulk-editable-fields-form");
		if (rowBulkColumns != null) {
			for (JsonNode column : rowBulkColumns) {
				if (column.has("value")) {
					JsonNode value = column.get("value");
					rowBulkable.add(new ModifyValueDto(
							value.get("veldeza-defaults-post-sales-order-row-bulk-editable-field-name").asText(),
							value.get("veldeza-defaults-post-sales-order-row-bulk-editable-field-type").asText(),
							"order_row"
							, null
					));
				}
			}
		}
		data.put("orderRowBulkEditableFields", rowBulkable);

		res.setRoot(data);
		return res;
	}

	@GetMapping("/utils/css")
	public Object getCss() throws WebBaseException {
		// The stored CSS string is returned as is, with a text/css content type.
		String res = commonUtils.getPropertyValueAsString("global", "veldeza-custom-css");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.set("Content-Type", "text/css");
		return new ResponseEntity(res, responseHeaders, HttpStatus.OK);
	}

	@GetMapping("/utils/rate/{from}/{to}")
	public Object getRate(@PathVariable("from") String from, @PathVariable("to") String to) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		// Success is set before the permission check, but that does not matter because a refused
		// call throws instead of returning the response.
		if (session.isLogged()) {
			res.setSuccess(true);
			// currency rates require the post-sales permission
			if (commonUtils.checkPermission("post_sales")) {
				Loc_rate rate = new Loc_rate();
				rate.setCurrency_in(from);
				rate.setCurrency_out(to);
				// Formatting the current time as yyyyMMdd and parsing it back cuts it to local
				// midnight. A call at 15:30 therefore gives valid_from at 00:00 that day and
				// valid_until 86,400,000 ms (24 hours) later.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				try {
					rate.setValid_from(sdf.parse(sdf.format(new Date())));
					rate.setValid_until(new Date(rate.getValid_from().getTime() + 86400000)); //ONE DAY
				} catch (ParseException e) {
					logger.error("Unable to set Currency Rate validity: " + e.getLocalizedMessage(), e);
				}
				// The rate value comes from WebCommonUtils.getCurrencyRate, while this Loc_rate
				// only wraps it with the currency pair and its validity window.
				rate.setRate(commonUtils.getCurrencyRate(from, to));
				res.setRoot(rate);
				return new ResponseEntity(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

	}

	/**
	 * NO LOGGED SERVICE
	 */
	@GetMapping("/utils/mastercode/{code}")
	public Object getCodesNoLogged(@PathVariable String code) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		//THIS METHOD IS TO BE ACCESSED WITHOUT LOGIN
		if (Arrays.asList("country").contains(code)) {
			res.setSuccess(true);
			res.setRoot(utilsDao.getMasterCodes(code));
			return new ResponseEntity(res, HttpStatus.OK);
		} else {
			throw new WebBaseException(HttpStatus.OK, "METHOD_NOT_ALLOWED", "sr_company_ws.error.generic");
		}
	}

	@GetMapping("/utils/code/{code}")
	public Object getCodes(@PathVariable String code) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			res.setSuccess(true);
			// Once the user is logged in, any code is passed to the DAO without restriction.
			res.setRoot(utilsDao.getCodes(code));
			return new ResponseEntity(res, HttpStatus.OK);
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@GetMapping("/utils/country_calling_code")
	public Object getCountryCallingCodes() throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		res.setSuccess(true);
		res.setRoot(utilsDao.getCountryCallingCodes());
		return new ResponseEntity(res, HttpStatus.OK);
	}


	@GetMapping("/utils/subscription_profile")
	public Object getSubscriptionProfiles() throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		res.setSuccess(true);
		// Only the profile views are returned and their map keys are dropped. A null map leaves
		// the root unset, but success stays true.
		Map<String, SubscriptionProfileView> result = utilsDao.getSubscriptionProfiles();
		if (result != null)
			res.setRoot(result.values());
		return new ResponseEntity(res, HttpStatus.OK);
	}


	/* measures how long matching a shop rule against its catalog takes */
	@GetMapping("/utils/rulematchbenchmark/{id}")
	public Object testMatch(@PathVariable Long id) throws WebBaseException {
		Response<String> res = new Response<>();
		res.setSuccess(false);
		if (session.isLogged()) {
			res.setSuccess(true);
			try {
				// The company database comes from the session, and it must be set on the DAO
				// before either getItem call.
				Company company = session.getCompany();
				String dbName = company.getDb_sr_company();
				companyBaseDAO.setDbName(dbName);
				Shop_rule rule = companyBaseDAO.getItem(id, Shop_rule.class, null);
				// The rule names its catalog by id, and that catalog is loaded in the same company
				// database.
				Shop_catalog shop_catalog = companyBaseDAO.getItem(rule.getShop_catalog(), Shop_catalog.class);
				ShopRule sRule = new ShopRule(rule);

				// Only the match call is timed. For example, 120 ms and 35 ids produce "TIME FOR
				// QUERY: 120 EXTRACTED 35 PRODUCTS".
				long start = System.currentTimeMillis();
				List<Long> ids = sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog);
				long end = System.currentTimeMillis();

				res.setRoot("TIME FOR QUERY: " + (end - start) + " EXTRACTED " + ids.size() + " PRODUCTS");

			} catch (BaseException e) {
				logger.error("error ", e);
			} catch (Exception e) {
				logger.error("error ", e);
			}
			return new ResponseEntity(res, HttpStatus.OK);
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Get all the countries
	 */

	@GetMapping("/utils/countries")
	public Object getCountries() throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			res.setSuccess(true);
			// Either the post-sales or the pre-sales permission is enough.
			if (commonUtils.checkPermission("post_sales") || commonUtils.checkPermission("pre_sales")) {
				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1L);
				// The sort is a JSON string asking for ascending order by name, and the -1 limit
				// and start are passed as they stand.
				pagination.setSort("[{\"property\":\"name\",\"direction\":\"ASC\"}]");

				MapSqlParameterSource args = new MapSqlParameterSource();
				res.setRoot(loc_countryDAO.getLoc_countries(args, pagination));
				return new ResponseEntity(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

	}

	@GetMapping("/agreement/{type}")
	public Object getAgreement(@PathVariable String type, Pagination pagination,
							   @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		// The setting key comes from the path, for example "privacy" gives
		// "veldeza-defaults-last-privacy-agreement".
		String key = "veldeza-defaults-last-" + type + "-agreement";
		// The setting value is a file name that is appended to the master base URL under
		// "/agreements/".
		JsonNode file = commonUtils.getPropertyValueByKey("global", key);
		HttpHeaders responseHeaders = new HttpHeaders();
		if (file == null) {
			throw new WebBaseException(HttpStatus.OK, "MALFORMED_URL_FOR_DEFAULT_" + type.toUpperCase() + "_FILE_IN_GLOBALS_SETTINGS", "sr_company_ws.error.generic");
		}
		try {
			responseHeaders.set("Content-Type", "application/pdf");
			// The opened stream is handed to the response body without being read here.
			URL url = new URL(systemMasterBaseUrl + "/agreements/" + file.asText());
			InputStream inputStream = url.openStream();
			return new ResponseEntity(new InputStreamResource(inputStream), responseHeaders, HttpStatus.OK);
		} catch (IOException e) {
			// Any IOException, including a malformed URL, gets the same error code as a missing
			// setting. For example, type "privacy" gives
			// MALFORMED_URL_FOR_DEFAULT_PRIVACY_FILE_IN_GLOBALS_SETTINGS.
			throw new WebBaseException(HttpStatus.OK, "MALFORMED_URL_FOR_DEFAULT_" + type.toUpperCase() + "_FILE_IN_GLOBALS_SETTINGS", "sr_company_ws.error.generic", e);
		}
	}

	@GetMapping("/feed/reader")
	public Object getFeed() {
		ObjectMapper mapper = new ObjectMapper();
		// An unset or empty feed URL returns a successful empty list without creating a parser.
		if (feedRssUrl == null || feedRssUrl.length() == 0) {
			logger.info("feedRssUrl is empty");
			ArrayNode entries = mapper.createArrayNode();
			Response<ArrayNode> res = new Response<>();
			res.setRoot(entries);
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		}
		ArrayNode entries = mapper.createArrayNode();
		RSSFeedParser parser = new RSSFeedParser(feedRssUrl);
		// A null feed gives an empty list that is still marked successful.
		Feed feed = parser.readFeed();
		if (feed != null) {
			for (FeedMessage message : feed.getMessages()) {
				ObjectNode entry = mapper.createObjectNode();
				entry.put("title", message.getTitle());
				// The publication date is sent as epoch milliseconds.
				entry.put("pubDate", message.getPubDate().getTime());
				entry.put("link", message.getLink());
				entry.put("thumbnail", message.getThumbnail());
				entries.add(entry);
			}
		}
		Response<ArrayNode> res = new Response<>();
		res.setRoot(entries);
		res.setSuccess(true);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	@GetMapping("/version/{type}")
	public Object getVersion(HttpServletRequest request, @PathVariable String type) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ServletContext context = request.getServletContext();
		Response res = new Response();
		res.setSuccess(false);
		// The resource is read from WEB-INF/classes through the servlet context and parsed with
		// Jackson's readTree. Each missing key becomes "N/A".
		try (InputStream is = context.getResourceAsStream("/WEB-INF/classes/git.properties")) {
			JsonNode gitProperties = new ObjectMapper()
					.readTree(is);
			String gitCommit = gitProperties.path("git.commit.id.abbrev").asText("N/A");
			String gitBranch = gitProperties.path("git.branch").asText("N/A");
			String gitBuildTime = gitProperties.path("git.build.time").asText("N/A");

			res.setSuccess(true);
			ObjectNode version = JsonNodeFactory.instance.objectNode();
			// The result has the form "buildTime|branch|commit".
			version.put("version", gitBuildTime + "|" + gitBranch + "|" + gitCommit);

			res.setRoot(version);
		} catch (Exception e) {
			logger.error("error", e);
			res.setException(e.getMessage());
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}


	@GetMapping("/version/last/{type}")
	public Object getLastVersion(HttpServletRequest request, @PathVariable String type) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		Response res = new Response();
		res.setSuccess(false);
		try {

			// The "version" setting under "veldeza" holds one object per type name, and the path's
			// type selects one of these objects.
			Setting lastVersion = settingDAO.getSetting("version", "veldeza");
			JsonNode version = lastVersion.getSetting();
			JsonNode root = version.get(type);
			// An unknown type leaves the root null but still reports success.
			if (root != null) {
				ObjectNode tVersion = mapper.convertValue(root, ObjectNode.class);
				// lastChange holds epoch milliseconds, which are formatted in the server's time
				// zone as yyyyMMdd-HHmmss and then joined to the revision with "-".
				Date lastUpdate = new Date(tVersion.get("lastChange").asLong());
				DateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss");
				tVersion.put("version", f.format(lastUpdate) + "-" + tVersion.get("rev").asText());
				root = tVersion;
			}
			res.setSuccess(true);
			res.setRoot(root);
		} catch (Exception e) {
			logger.error("error", e);
			res.setException(e.getMessage());
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}

}
