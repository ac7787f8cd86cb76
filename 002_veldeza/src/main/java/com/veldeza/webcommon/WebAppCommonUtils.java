/*
 * Request-scoped web helpers that sit between controllers and the data layer: they read JSON
 * settings for the global, account and company contexts, check permissions and admin roles against
 * the session, translate messages in the session locale, build SQL WHERE fragments from pagination
 * filters, render export profiles to CSV or XML, fill email templates and send admin notification
 * mails. Settings reads all go through readSettings, which asks a per-instance Guava cache whose
 * loader pulls from the settings DAO or the session on first use of each context. addQueryFilters
 * writes named parameters into the caller's MapSqlParameterSource and returns only the joined
 * conditions, so the caller must add WHERE or AND itself. The notification path chains translate,
 * fillEmailTemplate and the mail sender, and reads the request identifier from the logging MDC.
 */
package com.veldeza.webcommon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.Hubspot;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.ProfileDownloadResult;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.company.ws.dao.CustomerDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.Setting_keyDAO;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Request scope with a class-based proxy gives each HTTP request its own instance, so the cached
 * locale and settings never cross requests, while singletons that inject this bean get a proxy
 * that resolves to the current request's instance.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WebAppCommonUtils {
    /**
     * Supplies timezone name mapping and validation for mapTimezone and checkTimezone.
     */
    @Autowired
    private SingletoneCommonUtils singletoneCommonUtils;
    
    /**
     * Used only by updateCredentialExtraInfo to write the credential row.
     */
    @Autowired
    private CompanyBaseDao companyBaseDao;
    
    /**
     * Performs the actual email delivery for notification mails and the status-update error
     * report.
     */
    @Autowired
    private WebCommonUtils webCommonUtils;

	/**
	 * Filled from the session on first getLocale call and reused for the rest of this request's
	 * translations.
	 */
	private Locale locale;

	/**
	 * A null session locale is not cached, so the session is asked again on every call until it
	 * returns a value.
	 */
	private Locale getLocale() {
		if (locale == null) {
			locale = this.session.getLocale();
		}
		return locale;
	}

	/**
	 * Keyed by context name ("global", "account" or "company"); no size or expiry limit is set, so
	 * each context is loaded at most once per instance, which means once per request.
	 */
	private LoadingCache<String, JsonNode> cacheContextToProperty;

	/**
	 * Name of the authentication cookie that getCookieFromRequest picks out of Set-Cookie headers.
	 */
	@Value("${auth.cookie}")
	private String cookieName;

	@Value("${system.baseUrl}")
	private String systemBaseUrl;

	/**
	 * Source of the current account, company, locale, previous admin account, request headers and
	 * session attributes such as "modules" and "timezone".
	 */
	@Autowired
	private SessionManager session;

	/**
	 * Translation backend that every translate overload delegates to.
	 */
	@Autowired
	@Qualifier("commonUtils")
	private CommonUtils utils;

	/**
	 * Reads the active module codes for an account in checkPermission(Account, String).
	 */
	@Autowired
	private AclDAO aclDAO;

	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDAO_ro;

	/**
	 * Read-write master DAO passed to the currency rate lookup.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_rw")
	private MasterRWBaseDao masterBaseDAO_rw;
	
	/**
	 * Reads the global setting row, the default export profile and the meta templates for parsed
	 * email templates.
	 */
	@Autowired
	private SettingDAO settingDAO;

	/**
	 * Stores and lists setting keys; insertAllKeysFromSetting writes to it and setLockedSetting
	 * reads from it.
	 */
	@Autowired
	private Setting_keyDAO setting_keyDAO;

	@Autowired
	private ServerDAO serverDAO;

	/**
	 * With customerDAO, runs the export queries behind getParsedTemplateArray for the "orders" and
	 * "customers" contexts.
	 */
	@Autowired
	private OrderDAO orderDAO;

	@Autowired
	private CustomerDAO customerDAO;

	/**
	 * The loader only reads settingDAO and session when the cache first loads a context, by which
	 * time Spring has injected those fields, so building it in the constructor before injection is
	 * fine.
	 */
	public WebAppCommonUtils() {
		final CacheLoader<String, JsonNode> loader = new CacheLoader<String, JsonNode>() {

			@Override
			public JsonNode load(String context) {
				// Each case returns the settings tree for one context; the global case falls back
				// to an empty object node so later key lookups find nothing instead of failing on
				// null.
				switch (context) {
				case "global":
					Setting setting = settingDAO.getSetting("global_setting", "veldeza");
					if (setting == null) {
						return JsonNodeFactory.instance.objectNode();
					}
					return setting.getSetting();
				case "account":
					// Account and company settings need a logged-in session; when they are
					// missing, the RuntimeException leaves the loader and Guava raises it from get
					// wrapped in an UncheckedExecutionException.
					IAccount me = session.getAccount();
					if (me == null) {
						throw new RuntimeException("Unable to load account from session");
					}
					return me.getSetting();
				case "company":
					Company company = session.getCompany();
					if (company == null) {
						throw new RuntimeException("Unable to load company from session");
					}
					return company.getSetting();
				default:
					return null;
				}
			}
		};
		// Built with no eviction, so a loaded context keeps its first value even if the session's
		// account or company changes later in the same request.
		cacheContextToProperty = com.google.common.cache.CacheBuilder.newBuilder().build(loader);
	}

	/**
	 * Lets code outside Spring supply the session directly; the loader reaches the session through
	 * the outer instance, so assigning it after the loader is built still works because loading
	 * happens later; the other collaborators are set only if injected.
	 */
	public WebAppCommonUtils(SessionManager session) {
		final CacheLoader<String, JsonNode> loader = new CacheLoader<String, JsonNode>() {

			@Override
			public JsonNode load(String context) {
				switch (context) {
				case "global":
					Setting setting = settingDAO.getSetting("global_setting", "veldeza");
					if (setting == null) {
						return JsonNodeFactory.instance.objectNode();
					}
					return setting.getSetting();
				case "account":
					IAccount me = WebAppCommonUtils.this.session.getAccount();
					if (me == null) {
						throw new RuntimeException("Unable to load account from session");
					}
					return me.getSetting();
				case "company":
					Company company = WebAppCommonUtils.this.session.getCompany();
					if (company == null) {
						throw new RuntimeException("Unable to load company from session");
					}
					return company.getSetting();
				default:
					return null;
				}
			}
		};
		cacheContextToProperty = com.google.common.cache.CacheBuilder.newBuilder().build(loader);
		this.session = session;
	}

	@PostConstruct
	public void init() {
	}

	/**
	 * Translates a plain message with the session locale, using the lazy locale lookup.
	 */
	public String translate(String message) {
		return utils.translate(message, getLocale());
	}

	/**
	 * Passes an empty argument array and, through the next overload, a null default message.
	 */
	public String translate(String key, String context) {
		return translate(key, context, new Object[] {});
	}

	public String translate(String key, String context, Object[] args) {
		return translate(key, context, args, null);
	}

	/**
	 * Positional-argument form; a null defaultMessage is handed to the translation backend
	 * unchanged.
	 */
	public String translate(String key, String context, Object[] args, String defaultMessage) {
		return utils.translate(key, context, getLocale(), args, defaultMessage);
	}

	public String translate(String key, String context, Map<String, Object> args) {
		return translate(key, context, args, null);
	}

	/**
	 * Named-argument form used where placeholders are keyed by name, as in the CSV error and
	 * notification date-format lookups.
	 */
	public String translate(String key, String context, Map<String, Object> args, String defaultMessage) {
		return utils.translate(key, context, getLocale(), args, defaultMessage);
	}

	/**
	 * Reads a template string from the given settings context and replaces %name% placeholders
	 * with the content, the current date (yyyy-MM-dd), the current time (hh:mm) and the global
	 * support sender address; for example "<p>%content%</p>" with content "Hi" becomes
	 * "<p>Hi</p>".
	 */
	public String fillEmailTemplate(String context, String label, String content) {
		String template = getPropertyValueAsString(context, label);

		Map<String, String> data = new HashMap<String, String>();
		data.put("content", content);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm");
		Date now = new Date();
		data.put("date", dateFormatter.format(now));
		data.put("time", timeFormatter.format(now));
		// The sender address comes from the global settings, even when the template itself comes
		// from another context.
		data.put("admin_email", getPropertyValueAsString("global", "smtp-support-from"));
		
		// StrSubstitutor uses % as both prefix and suffix, leaves unknown placeholders such as
		// %foo% in place, and returns null when the template is null.
		StrSubstitutor sub = new StrSubstitutor(data, "%", "%");
		template = sub.replace(template);

		return template;

	}

	private static final Logger logger = LoggerFactory.getLogger(WebAppCommonUtils.class);

	/**
	 * Uses the module codes cached in the session under "modules"; with no account it returns
	 * false, but if the attribute is missing the static overload's null check throws.
	 */
	public boolean checkPermission(String code) {
		IAccount account = session.getAccount();
		if (account == null) {
			logger.trace("unable to get Account from session[{}]", session.getSessionId());
			return false;
		}
		List<String> modules = session.getAttribute("modules", List.class);
		return checkPermission(code, account, modules);
	}

	/**
	 * An exact, case-sensitive list lookup: the code is granted only if it appears verbatim in
	 * modules; a null code, account or modules list throws NullPointerException from
	 * Preconditions.
	 */
	public static boolean checkPermission(String code, IAccount account, List<String> modules) {

		Preconditions.checkNotNull(code);

		Preconditions.checkNotNull(account);
		Preconditions.checkNotNull(modules);

		logger.trace("User permissions: [{}]", modules);

		boolean ret = modules.contains(code);

		logger.debug("User [{}] checkPermission for action [{}]: [{}]", account.getId(), code, ret);

		return ret;
	}

	/**
	 * Unlike the session-based overload, this one reads the account's active modules from the
	 * database on every call.
	 */
	public boolean checkPermission(Account account, String code) throws BaseException {
		List<String> modules = aclDAO.userActiveModules(account);
		return modules.contains(code);
	}

	/**
	 * Retrieves a JSON object through it's key(label). The object is searched for
	 * inside the given context.
	 * 
	 * @param context
	 *            In which node context to search
	 * @param label
	 *            Key of the object to find
	 * @return The JSON object to search for
	 */
	public JsonNode getNodeByKey(String context, String label) {
		// Looks the key up in the cached settings tree for the context through the shared node
		// search.
		JsonNode node = readSettings(context);
		return CommonUtils.getNodeByKey(node, label);

	}

	/**
	 * Goes through the cache, so the first call per context hits the DAO or session and later
	 * calls reuse the node; checked ExecutionException is wrapped in a RuntimeException that names
	 * the context.
	 */
	public JsonNode readSettings(String context) {
		JsonNode node;
		try {
			node = cacheContextToProperty.get(context);
		} catch (ExecutionException ee) {

			throw new RuntimeException("Unable to load setting for " + context, ee);
		}
		if (node == null) {
			logger.warn("Found no settings for {}", context);
			return null;
		}

		logger.trace("Found node for context [{}]:[{}]", context, node);
		return node;
	}

	/**
	 * Retrieves the value of a JSON object through it's key(label). The object is
	 * searched for inside the settings of the given context.
	 * 
	 * @param context
	 *            In which settings context to search
	 * @param label
	 *            Key of the object to find
	 * @return The value of the JSON object to search for
	 */
	public JsonNode getPropertyValueByKey(String context, String label) {
		// Resolves the context's settings tree, then finds the key's value node; other typed
		// getters build on this.
		JsonNode node = readSettings(context);
		return getPropertyValueByKey(node, label);
	}

	public JsonNode findPropertyByKey(JsonNode node, String label) {
		return CommonUtils.findPropertyByKey(node, label);
	}

	public JsonNode getPropertyValueByKey(JsonNode node, String label) {
		return CommonUtils.getPropertyValueByKey(node, label);
	}

	/**
	 * Jackson's asText gives the text of a value node and an empty string for object or array
	 * nodes; a missing key yields null.
	 */
	public String getPropertyValueAsString(String context, String label) {
		JsonNode value = getPropertyValueByKey(context, label);
		return value != null ? value.asText() : null;
	}

	/**
	 * Splits on commas with no trimming, so "a, b" gives "a" and " b"; a missing key yields an
	 * empty array rather than null.
	 */
	public String[] getPropertyValueAsStringArray(String context, String label) {
		JsonNode value = getPropertyValueByKey(context, label);
		if (value != null) {
			return value.asText().split(",");
		}
		return ArrayUtils.EMPTY_STRING_ARRAY;
	}

	public Boolean getPropertyValueAsBoolean(String context, String label) {
		return this.getPropertyValueAsBoolean(context, label, null);
	}

	/**
	 * The default applies only when the key is missing; a present value goes through Jackson's
	 * asBoolean, so text such as "yes" becomes false rather than the default.
	 */
	public Boolean getPropertyValueAsBoolean(String context, String label, Boolean defaultValue) {
		JsonNode value = getPropertyValueByKey(context, label);
		if (value == null)
			return defaultValue;
		return value.asBoolean();
	}

	public Double getPropertyValueAsDouble(String context, String label) {
		return getPropertyValueAsDouble(context, label, null);
	}

	/**
	 * As with booleans, the default covers only a missing key; non-numeric text converts through
	 * asDouble to 0.0.
	 */
	public Double getPropertyValueAsDouble(String context, String label, Double defaultValue) {
		JsonNode value = this.getPropertyValueByKey(context, label);
		if (value == null)
			return defaultValue;
		return value.asDouble();
	}

	public Integer getPropertyValueAsInteger(String context, String label) {
		return this.getPropertyValueAsInteger(context, label, null);
	}

	/**
	 * canConvertToInt is true only for numeric nodes within int range, so the text "5" or the
	 * number 3000000000 both return the default.
	 */
	public Integer getPropertyValueAsInteger(String context, String label, Integer defaultValue) {
		JsonNode value = getPropertyValueByKey(context, label);
		if (value == null)
			return defaultValue;
		if (!value.canConvertToInt())
			return defaultValue;
		return value.asInt();
	}

	public Long getPropertyValueAsLong(String context, String label) {
		return getPropertyValueAsLong(context, label, null);
	}

	/**
	 * Same rule as the integer getter but with the long range; a textual number still returns the
	 * default.
	 */
	public Long getPropertyValueAsLong(String context, String label, Long defaultValue) {
		JsonNode value = getPropertyValueByKey(context, label);
		if (value == null)
			return defaultValue;
		if (!value.canConvertToLong())
			return defaultValue;
		return value.asLong();
	}

	/**
	 * Walks a settings array depth first, parent key before its children's keys, keeping
	 * duplicates; entries without a "key" contribute only their children, and a null node gives an
	 * empty list.
	 */
	public List<String> getAllKeysFromSetting(JsonNode node) {
		List<String> keys = new ArrayList<String>();
		if (node == null)
			return keys;
		ObjectMapper mapper = new ObjectMapper();
		// convertValue requires the node to be an array; an object node here makes Jackson throw
		// IllegalArgumentException.
		final ArrayNode children = mapper.convertValue(node, ArrayNode.class);
		logger.trace("Children: " + children);
		for (JsonNode child : children) {
			logger.trace("Child: " + child);
			if (child.get("key") != null) {
				keys.add(child.get("key").asText());
			}
			if (child.has("children")) {
				keys.addAll(getAllKeysFromSetting(child.get("children")));
			}
		}

		return keys;
	}

	/**
	 * Registers every key in the tree plus the label itself, inserting only those not already
	 * stored; the state check throws IllegalStateException inside a read-only transaction, and the
	 * annotation takes effect only when called through the Spring proxy.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void insertAllKeysFromSetting(JsonNode node, String label) {

		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());

		List<String> keys = getAllKeysFromSetting(node);
		keys.add(label);

		for (String key : keys) {
			this.setting_keyDAO.insertKeyIfNotExists(key);
		}
	}

	public JsonNode setLockedSetting(JsonNode node) {
		return setLockedSetting(node, null);
	}

	/**
	 * Returns a new array in which each entry carries locked=true when its key is among the stored
	 * setting keys; when the key list is empty the input is returned as is, without any locked
	 * flags.
	 */
	public JsonNode setLockedSetting(JsonNode node, List<String> usedKeys) {
		if (usedKeys == null)
			usedKeys = setting_keyDAO.getAllSetting_keys();
		if (usedKeys == null || usedKeys.size() == 0)
			return node;

		ObjectMapper mapper = new ObjectMapper();
		final ArrayNode children = mapper.convertValue(node, ArrayNode.class);
		final ArrayNode ochildren = JsonNodeFactory.instance.arrayNode();

		for (JsonNode child : children) {
			final ObjectNode ochild = mapper.convertValue(child, ObjectNode.class);

			// Entries without a key are always marked unlocked.
			ochild.put("locked", child.get("key") != null && usedKeys.contains(child.get("key").asText()));

			if (child.has("children")) {
				ochild.set("children", setLockedSetting(child.get("children"), usedKeys));
			}

			ochildren.add(ochild);
		}

		return ochildren;
	}

	/**
	 * Projects a definition tree to {key, value, children} nodes whose value is each entry's
	 * defaultValue; every entry must have a "key", and a missing defaultValue is stored as a JSON
	 * null.
	 */
	public JsonNode getDefaultSettingValues(JsonNode node) {
		final ArrayNode ochildren = JsonNodeFactory.instance.arrayNode();
		if (node == null)
			return ochildren;
		ObjectMapper mapper = new ObjectMapper();
		final ArrayNode children = mapper.convertValue(node, ArrayNode.class);
		logger.trace("Children: {}", children);
		for (JsonNode child : children) {
			final ObjectNode ochild = JsonNodeFactory.instance.objectNode();
			logger.trace("Child: {}", child);

			ochild.put("key", child.get("key").asText());
			ochild.set("value", child.get("defaultValue"));

			if (child.has("children")) {
				ochild.set("children", getDefaultSettingValues(child.get("children")));
			}

			ochildren.add(ochild);
		}

		return ochildren;
	}

	/**
	 * Like getDefaultSettingValues, but every entry whose key equals the given key, at any depth,
	 * gets the supplied value; all other entries get their defaults, not their current values.
	 */
	public JsonNode setSettingValue(JsonNode node, String key, JsonNode value) {
		final ArrayNode ochildren = JsonNodeFactory.instance.arrayNode();
		if (node == null)
			return ochildren;
		ObjectMapper mapper = new ObjectMapper();
		final ArrayNode children = mapper.convertValue(node, ArrayNode.class);
		logger.trace("Children: {}", children);
		for (JsonNode child : children) {
			final ObjectNode ochild = JsonNodeFactory.instance.objectNode();
			logger.trace("Child: {}", child);

			ochild.put("key", child.get("key").asText());
			// For key "smtp-port" and value 25, an entry {"key":"smtp-port","defaultValue":587}
			// becomes {"key":"smtp-port","value":25}, while siblings keep their defaultValue.
			ochild.set("value", child.get("key").asText().equals(key) ? value : child.get("defaultValue"));

			if (child.has("children")) {
				ochild.set("children", setSettingValue(child.get("children"), key, value));
			}

			ochildren.add(ochild);
		}

		return ochildren;
	}

	/**
	 * Copies each named field by reflection from source to destination; getDeclaredField sees only
	 * fields declared on the runtime class itself, not inherited ones, and the field value
	 * reference is copied as is.
	 */
	public void updateObject(Object source, Object destination, List<String> projections) {

		for (String projection : projections) {
			try {
				Field input = source.getClass().getDeclaredField(projection);
				Field output = destination.getClass().getDeclaredField(projection);
				output.setAccessible(true);
				input.setAccessible(true);
				output.set(destination, input.get(source));

			} catch (NoSuchFieldException e) {
				logger.warn("Unable to update " + projection + " value for " + destination.getClass().getName() + ": "
						+ e.getLocalizedMessage(), e);

			} catch (IllegalArgumentException e) {
				logger.warn("Unable to update " + projection + " value for " + destination.getClass().getName() + ": "
						+ e.getLocalizedMessage(), e);

			} catch (IllegalAccessException e) {
				logger.warn("Unable to update " + projection + " value for " + destination.getClass().getName() + ": "
						+ e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Convenience form with no exclusions and no default table or database.
	 */
	public String addQueryFilters(Pagination pagination, MapSqlParameterSource args) {
		List<String> ls = new ArrayList<String>();
		return addQueryFilters(pagination, args, ls);
	}

	public String addQueryFilters(Pagination pagination, MapSqlParameterSource args, List<String> exclusions) {
		return addQueryFilters(pagination, args, exclusions, null, null);
	}

	/**
	 * Matches a value that is exactly a calendar date once any time part after the first space has
	 * been cut off.
	 */
	final static private Pattern datePattern = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
	/**
	 * The greedy leading ".*:" anchors the capture at the last colon, so "a = :p1 AND b = :p2"
	 * captures "p2" as the parameter name.
	 */
	final static private Pattern customPattern = Pattern.compile(".*:([A-z0-9-]*).*");
	/**
	 * Accepts one or more dot-separated identifiers, each plain word characters or wrapped in
	 * backticks, so "db.order_head.id" and "`order`.id" match but anything with spaces, quotes or
	 * operators does not.
	 */
	final static private Pattern identifierPattern = Pattern.compile("(\\w+|`\\w+`)(\\.(\\w+|`\\w+`))*");

	/**
	 * Turns each pagination filter into one SQL condition with named parameters added to args,
	 * then joins them with AND; filter objects are modified in place when defaults are applied,
	 * and an unknown operator adds nothing.
	 */
	public String addQueryFilters(Pagination pagination, MapSqlParameterSource args, List<String> exclusions,
			String defaultDbName, String defaulTable) {
		List<String> conditions = new ArrayList<String>();

		// Memoized so the session timezone is mapped at most once per call, and only if some date
		// comparison needs the :tz parameter.
		Supplier<String> timezone = Suppliers
				.memoize(() -> mapTimezone(session.getAttribute("timezone", String.class)));

		if (pagination != null) {
			// Iterates the filter list directly, so a pagination with a null filter list throws.
			for (Filter filter : pagination.getFilter()) {
				String name = filter.getProperty();
				// Backticks are removed for use in parameter names, which cannot contain them.
				String fieldName = name.replaceAll("`", "");
				// The default database is applied only together with the default table, and only
				// to filters that had no table.
				if (filter.getTable() == null && defaulTable != null) {
					filter.setTable(defaulTable);
					if (filter.getDb() == null && defaultDbName != null) {
						filter.setDb(defaultDbName);
					}
				}
				// Exclusions are matched against the raw property before it is qualified.
				if (exclusions.contains(name)) {
					continue;
				}

				// Only an unqualified property gets a prefix: property "status" with table
				// "order_head" and db "c1" becomes "c1.order_head.status".
				if (name.indexOf(".") == -1 && filter.getTable() != null && !filter.getTable().equalsIgnoreCase("")) {
					name = filter.getTable() + "." + name;
					if (filter.getDb() != null && !filter.getDb().equalsIgnoreCase("")) {
						name = filter.getDb() + "." + name;
					}
				}
				// the property goes into the SQL as a [db.][table.]column name; only the custom operators
				// take a condition, and only when server code wrote it
				Preconditions.checkArgument(List.of("custom", "customValue").contains(filter.getOperator())
						? filter.isServerCondition() : identifierPattern.matcher(name).matches(), "invalid filter property %s", name);

				// Parameter names come from the property, so two filters with the same property
				// and operator share one parameter name and the later value is bound for both.
				switch (filter.getOperator()) {
				// The value must be a List; Spring's named-parameter template expands a collection
				// parameter into a comma-separated list inside IN (...).
				case "in":
					@SuppressWarnings({ "unchecked", "rawtypes" })
					List<Object> inValues = (List) filter.getValue();
					args.addValue("filter_" + filter.getProperty(), inValues);
					conditions.add(name + " IN (:filter_" + filter.getProperty() + ")");
					break;
				case "notin":
					@SuppressWarnings({ "unchecked", "rawtypes" })
					List<Object> notinValues = (List) filter.getValue();
					args.addValue("filter_" + filter.getProperty(), notinValues);
					conditions.add(name + " NOT IN(:filter_" + filter.getProperty() + ")");
					break;
				case "instr":
					@SuppressWarnings("unchecked")
					List<String> inStrValues = (List<String>) filter.getValue();
					// the joined values are compared as a single string
					args.addValue("filter_" + filter.getProperty(), String.join(",", inStrValues));
					conditions.add(name + " IN (:filter_" + filter.getProperty() + ")");
					break;
				case "notinstr":
					@SuppressWarnings("unchecked")
					List<String> notInStrValues = (List<String>) filter.getValue();
					args.addValue("filter_" + filter.getProperty(), String.join(",", notInStrValues));
					conditions.add(name + " NOT IN(:filter_" + filter.getProperty() + ")");
					break;
				// When the value, cut at its first space, is a date, the column is compared with
				// midnight of that day in the session timezone, converted to UTC; otherwise the
				// raw value is bound.
				case "<":
				case "lt":
					String _value = filter.getValue().toString().replaceAll(" .*$", "");
					if (datePattern.matcher(_value).find()) {
						try {
							Date value = formatter.parse(filter.getValue().toString().replaceAll(" .*$", ""));
							conditions.add(name + " < CONVERT_TZ(:filter_" + fieldName + "_end, :tz, 'UTC')");
							args.addValue("filter_" + fieldName + "_end", formatter.format(value));
							args.addValue("tz", timezone.get());

						}

						catch (Exception e) {
							conditions.add(name + " < :" + fieldName + "_lt");

							args.addValue(fieldName + "_lt", filter.getValue());

							logger.warn("exception on formatting filter lt {} {} {}", new Object[] { filter.getValue(),
									fieldName, timezone.get(), e });

						}
					} else {
						conditions.add(name + " < :" + fieldName + "_lt");
						args.addValue(fieldName + "_lt", filter.getValue());
					}
					break;
				// The day is moved forward by one, so "<= day D" compares against midnight
				// starting day D+1 and covers all of day D in local time.
				case "<=":
				case "lte":

					_value = filter.getValue().toString().replaceAll(" .*$", "");
					if (datePattern.matcher(_value).find()) {

						try {
							Date value = formatter.parse(filter.getValue().toString().replaceAll(" .*$", ""));
							conditions.add(name + " <= CONVERT_TZ(:filter_" + fieldName + "_end, :tz, 'UTC')");
							value = CommonUtils.dateAddDay(value, 1);
							args.addValue("filter_" + fieldName + "_end", formatter.format(value));
							args.addValue("tz", timezone.get());
						} catch (Exception e) {
							conditions.add(name + " <= :" + fieldName + "_lte");

							args.addValue(fieldName + "_lte", filter.getValue());
							logger.warn("exception on formatting filter lte {} {} {}", new Object[] { filter.getValue(),
									fieldName, timezone.get(), e });

						}
					} else {
						conditions.add(name + " <= :" + fieldName + "_lte");
						args.addValue(fieldName + "_lte", filter.getValue());
					}
					break;
				// A date value becomes an inclusive range from local midnight of that day to local
				// midnight of the next day, both converted to UTC.
				case "==":
				case "eq":
					if (filter.getValue() != null) {

						_value = filter.getValue().toString().replaceAll(" .*$", "");
						if (datePattern.matcher(_value).find()) {
							try {
								Date value = formatter.parse(filter.getValue().toString().replaceAll(" .*$", ""));
								conditions.add(
										name + " >= CONVERT_TZ(:filter_" + filter.getProperty() + "_start, :tz, 'UTC')"
												+ " AND " + name + " <= CONVERT_TZ(:filter_" + filter.getProperty()
												+ "_end, :tz, 'UTC')");
								args.addValue("filter_" + filter.getProperty() + "_start", formatter.format(value));
								args.addValue("tz", timezone.get());
								Calendar c = Calendar.getInstance();
								c.setTime(value);
								c.add(Calendar.DATE, 1);
								args.addValue("filter_" + filter.getProperty() + "_end", formatter.format(c.getTime()));

							} catch (Exception e) {
								conditions.add(name + " = :filter_" + filter.getProperty());

								args.addValue("filter_" + filter.getProperty(), filter.getValue());

								logger.warn("exception on formatting filter eq {} {} {}", new Object[] {
										filter.getValue(), fieldName, timezone.get(), e });

							}
						} else {
							conditions.add(name + " = :filter_" + filter.getProperty());
							args.addValue("filter_" + filter.getProperty(), filter.getValue());
						}

					} else {
						conditions.add("COALESCE(" + name + ", '')  = :filter_" + filter.getProperty());
						args.addValue("filter_" + filter.getProperty(), "");
					}
					break;
				// A date compares against local midnight at the start of that day.
				case ">=":
				case "gte":
					_value = filter.getValue().toString().replaceAll(" .*$", "");
					if (datePattern.matcher(_value).find()) {
						try {
							Date value = formatter.parse(filter.getValue().toString().replaceAll(" .*$", ""));
							conditions
									.add(name + " >= CONVERT_TZ(:filter_" + filter.getProperty() + "_start, :tz, 'UTC')");
							args.addValue("filter_" + filter.getProperty() + "_start", formatter.format(value));
							args.addValue("tz", timezone.get());
						} catch (Exception e) {
							conditions.add(name + " >= :" + filter.getProperty() + "_gte");

							args.addValue(filter.getProperty() + "_gte", filter.getValue());
							logger.warn("exception on formatting filter gte {} {} {}", new Object[] { filter.getValue(),
									fieldName, timezone.get(), e });

						}
					} else {
						conditions.add(name + " >= :" + filter.getProperty() + "_gte");
						args.addValue(filter.getProperty() + "_gte", filter.getValue());
					}
					break;
				// Unlike the other comparisons, this branch tries date parsing on any value; on
				// success it compares against midnight of the following day, so "> D" excludes all
				// of day D, and values that fail to parse fall back to a raw comparison.
				case ">":
				case "gt":
					try {
						Date value = formatter.parse(filter.getValue().toString().replaceAll(" .*$", ""));
						conditions.add(name + " > CONVERT_TZ(:filter_" + filter.getProperty() + "_start, :tz, 'UTC')");
						args.addValue("tz", timezone.get());
						Calendar c = Calendar.getInstance();
						c.setTime(value);
						c.add(Calendar.DATE, 1);

						args.addValue("filter_" + filter.getProperty() + "_start", formatter.format(c.getTime()));
					} catch (Exception e) {
						conditions.add(name + " > :" + filter.getProperty() + "_gt");

						args.addValue(filter.getProperty() + "_gt", filter.getValue());
						logger.warn("exception on formatting filter gt {} {} {}", new Object[] { filter.getValue(),
								fieldName, timezone.get(), e });

					}
					break;

				// A date value excludes the same inclusive one-day range that the equality branch
				// selects.
				case "neq":
				case "!=":
					if (filter.getValue() != null) {

						_value = filter.getValue().toString().replaceAll(" .*$", "");

						if (datePattern.matcher(_value).find()) {
							try {
								Date value = formatter.parse(filter.getValue().toString().replaceAll(" .*$", ""));
								conditions.add(
										"(" + name + " < CONVERT_TZ(:filter_" + filter.getProperty() + "_start, :tz, 'UTC')"
												+ " OR " + name + " > CONVERT_TZ(:filter_" + filter.getProperty()
												+ "_end, :tz, 'UTC'))");
								args.addValue("tz", timezone.get());
								args.addValue("filter_" + filter.getProperty() + "_start", formatter.format(value));

								Calendar c = Calendar.getInstance();
								c.setTime(value);
								c.add(Calendar.DATE, 1);
								args.addValue("filter_" + filter.getProperty() + "_end", formatter.format(c.getTime()));

							} catch (Exception e) {
								conditions.add(name + " <> :filter_" + filter.getProperty());

								args.addValue("filter_" + filter.getProperty(), filter.getValue());

								logger.warn("exception on formatting filter neq {} {} {}", new Object[] {
										filter.getValue(), fieldName, timezone.get(), e });

							}
						} else {
							conditions.add(name + " <> :filter_" + filter.getProperty());
							args.addValue("filter_" + filter.getProperty(), filter.getValue());
						}

					} else {
						conditions.add("COALESCE(" + name + ", '')  <> :filter_" + filter.getProperty());
						args.addValue("filter_" + filter.getProperty(), "");
					}
					break;
				// Non-empty values are wrapped as %value% for a substring match; an empty or null
				// value binds "" so LIKE matches only empty strings.
				case "like":
					if (filter.getValue() != null && !filter.getValue().toString().equals("")) {
						args.addValue("filter_" + filter.getProperty(), "%" + filter.getValue() + "%");
					} else {
						args.addValue("filter_" + filter.getProperty(), "");
					}
					conditions.add(name + " " + filter.getOperator() + " :filter_" + filter.getProperty());
					break;
				// Appends only a trailing %, so the condition becomes a prefix match.
				case "like_postfix":
					if (filter.getValue() != null && !filter.getValue().toString().equals("")) {
						args.addValue("filter_" + filter.getProperty(), (filter.getValue() + "%"));
					} else {
						args.addValue("filter_" + filter.getProperty(), "");
					}
					conditions.add(name + " like :filter_" + filter.getProperty());
					break;
				// Binds the pattern unchanged for the database's RLIKE operator.
				case "rlike":
					if (filter.getValue() != null && !filter.getValue().toString().equals("")) {
						args.addValue("filter_" + filter.getProperty(), filter.getValue());
					} else {
						args.addValue("filter_" + filter.getProperty(), "");
					}
					conditions.add(name + " " + filter.getOperator() + " :filter_" + filter.getProperty());
					break;
				// Prefixes ^ so the regular expression must match at the start of the column
				// value.
				case "regexp":
					if (filter.getValue() != null && !filter.getValue().toString().equals("")) {
						args.addValue("filter_" + filter.getProperty(), "^" + filter.getValue());
					} else {
						args.addValue("filter_" + filter.getProperty(), "");
					}
					conditions.add(name + " REGEXP :filter_" + filter.getProperty());
					break;
				// Boolean.parseBoolean is case-insensitive and false for anything but "true", so
				// "TRUE" gives IS NULL and any other value IS NOT NULL; a null value throws from
				// toString.
				case "is null":
					boolean value = Boolean.parseBoolean(filter.getValue().toString());
					if (value) {
						conditions.add(name + " IS NULL");
					} else {
						conditions.add(name + " IS NOT NULL");
					}
					break;
				// Same parsing as "is null" with the result inverted.
				case "is not null":
					boolean value1 = Boolean.parseBoolean(filter.getValue().toString());
					if (value1) {
						conditions.add(name + " IS NOT NULL");
					} else {
						conditions.add(name + " IS NULL");
					}
					break;
				// The property itself is the SQL fragment here; the "sr_company." database prefix
				// in it is replaced by the filter's database name.
				case "custom":
					String customName = filter.getProperty();
					customName = customName.replaceAll("sr_company.", filter.getDb() + ".");
					if (filter.getValue() != null) {
						// A Map value binds each entry under its own key; any other value is bound
						// under the name taken from the last :name in the fragment, and if none is
						// found the condition is dropped.
						if (Map.class.isAssignableFrom(filter.getValue().getClass())) {
							conditions.add(customName);
							Map<String, Object> values = Map.class.cast(filter.getValue());
							for (Map.Entry<String, Object> e : values.entrySet()) {
								args.addValue(e.getKey(), e.getValue());
							}
						} else {
							Matcher matcher = customPattern.matcher(customName);
							if (matcher.matches()) {
								conditions.add(customName);
								args.addValue(matcher.group(1), filter.getValue());
							}
						}

					} else {
						conditions.add(customName);
					}
					break;
				// The value itself is the SQL fragment, with the same database prefix replacement
				// and no parameters.
				case "customValue":
					String customQuery = filter.getValue().toString();
					customQuery = customQuery.replaceAll("sr_company.", filter.getDb() + ".");
					conditions.add(customQuery);
					break;

				default:
					break;
				}

			}

		}

		// An empty string means no conditions, so callers can test for emptiness before adding
		// WHERE or AND.
		String query = "";
		if (conditions.size() > 0) {
			query = String.join(" AND ", conditions);
			logger.debug("Order composed Query: {}", query);
		}

		return query;
	}

	/**
	 * Returns the last filter whose property exactly equals filterName, or null when none matches
	 * or pagination is null.
	 */
	public Filter getQueryFilterByName(Pagination pagination, MapSqlParameterSource args, String filterName) {
		Filter res = null;
		if (pagination != null) {
			for (Filter filter : pagination.getFilter()) {
				String name = filter.getProperty();
				if (!filterName.equals(name)) {
					continue;
				}

				res = filter;

			}

		}
		return res;
	}

	/**
	 * PDFBox reports glyph widths in thousandths of a text-space unit, so a raw width of 5000 at
	 * font size 12 gives 5000 × 12 / 1000 = 60 points.
	 */
	public float getPdfStringWidth(String text, PDFont font, int fontSize) throws IOException {
		return (font.getStringWidth(text) * fontSize) / 1000;
	}

	/**
	 * Any failure is reported by admin email and logged, and the method returns 1.0, so callers
	 * always get a rate and amounts pass through unconverted.
	 */
	public Double getCurrencyRate(String from, String to) {
		Double r = 1D;
		try {
			r = CommonUtils.getCurrencyRate(masterBaseDAO_rw, from, to);

		} catch (Exception ex) {
			String body = "Unable to read Currency Rate for " + from + " -> " + to + ". Error message: "
					+ (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage());
			String text = "Unable to read Currency Rate for " + from + " -> " + to + ". Error message: "
					+ (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage());

			sendAdminNotificationEmail("WARN", body, text, ex);
			logger.error("error getCurrencyRate from {} to {}", new Object[] { from, to, ex });

		}
		return r;
	}

	/**
	 * Sends to the single admin address from the global settings; if that setting is missing, the
	 * recipient array holds one null.
	 */
	public void sendAdminNotificationEmail(String level, String inBody, String inText, Throwable e) {
		String[] recipient = new String[] {
				getPropertyValueAsString("global", "smtp-admin-address")
		};
		sendNotificationEmail(recipient, level, inBody, inText, e);
	}

	/**
	 * Builds subject, HTML and text bodies with the request reference, hostname and server time,
	 * wraps them in the global email templates and sends them; only BaseException is caught, so
	 * other failures reach the caller.
	 */
	public void sendNotificationEmail(String[] recipients, String level, String inBody, String inText,Throwable e) {

		try {

			String subject = "[" + level + "] Admin Notification";
			/* aggiungere l'identifier della richiesta */
			String hash = MDC.get("IDENTIFIER").toString().replaceAll(".*R=", "").replaceAll("\\|.*", "");
			String body = inBody + "<br><br>Rif.: " + hash;
			String text = inText + "\n\nRif.: " + hash;
			String hostname = MDC.get("IDENTIFIER").toString().replaceAll(".*H=", "").replaceAll("\\|.*", "");
			body += "<br>Hostname: " + hostname;
			text += "\nHostname: " + hostname;

			/*
			 * Data e ora del server,
			 */
			String dateFormatString = translate("DATE_FORMAT_STRING", "sr_company_ws.errors",
					(HashMap<String, Object>) null, "yyyy-MM-dd HH:mm:ss.SSS");
			// The date pattern comes from translations, falling back to yyyy-MM-dd HH:mm:ss.SSS
			// when no translation exists.
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
			body += "<br>Data: " + dateFormat.format(new Date());
			text += "\nData: " + dateFormat.format(new Date());

			// The throwable is only logged, with a translated root message for BaseException; it
			// is not added to the email body.
			if (e != null) {
				String code = "GENERIC_ERROR";
				String root = e.getLocalizedMessage();
				if (e instanceof BaseException) {
					BaseException ex = (BaseException) e;
					code = ex.getCode();
					root = translate(ex.getCode(), ex.getLocalizedMessage(), ex.getArgs());
				}

				logger.error("LOGINFO - [{}]  {}", new Object[] { code, root, e });

			}

			// The HTML and text bodies go into the %content% placeholder of their respective
			// global templates.
			body = fillEmailTemplate("global", "email-html-template", body);
			text = fillEmailTemplate("global", "email-text-template", text);

			webCommonUtils.sendEmail(recipients, subject, true, body, text);

		} catch (BaseException e1) {
			logger.error("Unable to send Admin Notification Email", e1);
		}

	}

	/**
	 * Builds the SMTP configuration from the "smtp" node of the global settings tree.
	 */
	public SmtpConfig getGlobalSmtpConfiguration() {

		JsonNode value = this.getNodeByKey("global", "smtp");
		SmtpConfig smtp = new SmtpConfig();
		smtp.initFromGlobalSetting(value);
		return smtp;
	}

	/**
	 * Copies "value" from the matching entry of vchildren onto each definition item, by key, and
	 * recurses into children; every item needs a "children" array, possibly empty, because the
	 * recursion calls size() on it.
	 */
	public ArrayNode fillSettingNodesTraverse(ArrayNode children, ArrayNode vchildren) {
		logger.info("fillSettingNodesTraverse");

		final ArrayNode ochildren = JsonNodeFactory.instance.arrayNode();

		ObjectMapper mapper = new ObjectMapper();

		for (int i = 0; i < children.size(); i++) {
			ObjectNode item = mapper.convertValue(children.get(i), ObjectNode.class);
			logger.debug("search value for: " + item.get("key").asText());
			JsonNode vitem = CommonUtils.searchSettingForEntity(vchildren, item.get("key").asText());
			logger.debug("VItem: " + vitem);
			if (vitem != null) {
				item.set("value", vitem.get("value"));
			}

			ArrayNode sitem = mapper.convertValue(item.get("children"), ArrayNode.class);
			ArrayNode schildren = fillSettingNodesTraverse(sitem, vchildren);
			item.set("children", schildren);

			ochildren.add(item);
		}

		return ochildren;

	}

	/**
	 * "default" builds the profile from the meta template setting; any other key is looked up
	 * among the company's export profiles for the context and type, and an unknown key ends in a
	 * RuntimeException.
	 */
	public ExportProfile getExportProfile(String context, String type, String key) throws BaseException {

		ObjectMapper mapper = new ObjectMapper();

		logger.debug("getExportProfile for type [{}] and key [{}]", type, key);

		if (key.equals("default")) {

			Setting defaultSettings = this.settingDAO.getSetting("export-profile-custom", "meta_template");
			return ExportProfile.buildDefault(defaultSettings, context, type, key);
		}

		Company company = session.getCompany();
		// The entry name joins context and type, so context "orders" and type "csv" look for
		// "orders-csv-export-custom"; that entry must exist, since its children are read directly.
		JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"),
				context + "-" + type + "-export-custom");

		JsonNode profilesNode = profilesNodeEntry.get("children");

		logger.debug("profilesNode: [{}]", profilesNode);

		ArrayNode oprofilesNode = mapper.convertValue(profilesNode, ArrayNode.class);

		for (JsonNode jprofile : oprofilesNode) {
			if (jprofile.get("key").asText().equals(key)) {
				try {
					return ExportProfile.build(jprofile);

				} catch (IOException e) {
					String msg = "error getExportProfile [" + context + "][" + type + "][" + key + "]";

					logger.error(msg, e);

					throw new BaseException("UNRECOGNIZED_CONTENT", "sr_company_ws.error.export", e.getMessage(), e);

				}
			}
		}

		throw new RuntimeException("Unable to found profile for [" + context + "][" + type + "][" + key + "]");
	}

	/**
	 * Combines 16 random alphanumeric characters, Date.toString with spaces and colons removed,
	 * and epoch milliseconds; uniqueness rests mainly on the random part.
	 */
	public String generateUniqueFileName() {
		String filename = "";
		long millis = System.currentTimeMillis();
		String datetime = new Date().toString();
		datetime = datetime.replace(" ", "");
		datetime = datetime.replace(":", "");
		String rndchars = RandomStringUtils.randomAlphanumeric(16);
		filename = rndchars + "_" + datetime + "_" + millis;
		return filename;
	}

	public String getProfileDownload(ExportProfile profile, MetaDataBundle data) throws BaseException {
		return getProfileDownload(profile, data, null);
	}
	
	/**
	 * Lists a table's columns from information_schema, falling back to SHOW COLUMNS and its
	 * "field" values when that query returns no rows.
	 */
	public static List<String> getColumnsName(CompanyBaseDao dbDao, String dbCompanyName, String table) {
		List<String> ret = null;
		
		String sql = "select column_name from information_schema.columns where table_schema = '"
				+ dbCompanyName + "' and table_name='" + table + "'";
		ret = dbDao.getNamedJdbcTemplate().queryForStringList(sql);
		if (ret.size() == 0) {
			// fall back to SHOW COLUMNS when information_schema returns nothing
			List<Map<String, Object>> l = dbDao.getNamedJdbcTemplate()
					.queryForList("SHOW COLUMNS FROM " + dbCompanyName + "." + table);
			for (Map<String, Object> m : l)
				ret.add(m.get("field").toString());
		}
		return ret;
	}
	
	/**
	 * Reads the whole rendered export into a string with the platform default charset; closing the
	 * stream also deletes the result temp file.
	 */
	public String getProfileDownload(ExportProfile profile, MetaDataBundle data, Map<String, Object> extraData) throws BaseException {
		try(InputStream is = getProfileDownloadAsInputStream(profile, data, extraData).getIs()) {
			return CharStreams.toString(new BufferedReader(new InputStreamReader(is)));
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}	
	}
	
	/**
	 * Renders through temporary files: an XML template profile goes through FreeMarker, any other
	 * profile through CSV; the returned stream is opened with DELETE_ON_CLOSE, so the caller must
	 * close it to remove the file, and the caller's data rows and extraData are cleared after
	 * rendering.
	 */
	public ProfileDownloadResult getProfileDownloadAsInputStream(ExportProfile profile, MetaDataBundle data, Map<String, Object> extraData) throws BaseException {
		if (profile.getXmlTemplate() != null && !profile.getXmlTemplate().equalsIgnoreCase("")) {
			try {
				// SAFER_RESOLVER limits which classes the template's ?new built-in may
				// instantiate.
				Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
				cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);

				cfg.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_23));
				Template t = new Template("templateName", new StringReader(profile.getXmlTemplate()), cfg);

				Path tempFile = Files.createTempFile("WebCommonUtils_getProfileDownloadAsInputStream", ".xml");

				try(BufferedWriter writer = Files.newBufferedWriter(tempFile, StandardOpenOption.TRUNCATE_EXISTING)) {
					
					// Rows are exposed to the template as "orders"; extraData is merged
					// afterwards, so an extraData key "orders" replaces the rows.
					HashMap<String, Object> d = new HashMap<String, Object>();
					d.put("orders", data.getData());
					if (extraData != null) {
						d.putAll(extraData);
					}
					t.process(d, writer);
				}
				
				data.getData().clear();
				if (extraData != null) extraData.clear();

				Path resFile = Files.createTempFile("WebCommonUtils_getProfileDownloadAsInputStream_res", ".xml");
				
				try (InputStream is = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE)) {
					String resAsString = CharStreams.toString(new BufferedReader(new InputStreamReader(is)));
					// Trims the output and drops non-word characters directly before the first
					// "<", so output starting "-- <root>" becomes "<root>".
					resAsString = resAsString.trim().replaceFirst("^([\\W]+)<", "<");
					try (BufferedWriter resWriter = Files.newBufferedWriter(resFile, StandardOpenOption.TRUNCATE_EXISTING)) {
						resWriter.write(resAsString);
					}
				}
				// The size is taken before the stream opens so the result can report the length
				// without reading the file.
				long length = Files.size(resFile);
				
				InputStream is = Files.newInputStream(resFile, StandardOpenOption.DELETE_ON_CLOSE);
				
				return new ProfileDownloadResult(is, length);
			} catch (Exception e) {
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("profile", profile.getKey());
				throw new BaseException("XML_TEMPLATE_ERROR", "sr_company_ws.error.export", e.getLocalizedMessage(), args, e);
			}
		} else {
			List<CellProcessor> processors = new ArrayList<CellProcessor>();

			// Delimiter precedence is custom, then profile, then CRLF; escaped sequences written
			// as text are turned into real characters, so the text "\r\n" becomes carriage return
			// plus newline.
			String rowDelimiter = "\r\n";

			if (profile.getCustomRowDelimiter() != null && !profile.getCustomRowDelimiter().equals("")) {
				rowDelimiter = profile.getCustomRowDelimiter();
			} else {
				rowDelimiter = profile.getRowDelimiter();
			}

			if (rowDelimiter != null && !"".equalsIgnoreCase(rowDelimiter)) {
				rowDelimiter = rowDelimiter.replaceAll("\\\\n", "\n");
				rowDelimiter = rowDelimiter.replaceAll("\\\\r", "\r");
				rowDelimiter = rowDelimiter.replaceAll("\\\\t", "\t");
			} else {
				rowDelimiter = "\r\n";
			}

			// Only the first character of a configured qualifier is used; the default is a double
			// quote.
			char textQualifier = '"';
			if (profile.getTextQualifier() != null && !profile.getTextQualifier().equals("")) {
				textQualifier = profile.getTextQualifier().charAt(0);
			}

			// The tab flag wins; "fixed" uses character 0 as delimiter, which is stripped when the
			// file is copied, so the cells run together; otherwise the first character of the
			// custom delimiter is used, with comma as the default.
			int delimiterChar = ',';

			if (profile.getTabulationTextDelimiter()) {
				delimiterChar = '\t';
			} else if (profile.getCustomTextDelimiter() != null
					&& profile.getCustomTextDelimiter().equalsIgnoreCase("fixed")) {
				delimiterChar = 0;
			} else if (profile.getCustomTextDelimiter() != null && !profile.getCustomTextDelimiter().isEmpty()) {
				delimiterChar = profile.getCustomTextDelimiter().charAt(0);
			}

			// Spaces around a value do not force quoting.
			final CsvPreference PREFERENCES = new CsvPreference.Builder(textQualifier, delimiterChar, rowDelimiter)
					.surroundingSpacesNeedQuotes(false).build();

			List<String> headers = new ArrayList<String>();

			// One processor per metadata column, in column order: DATE and DATETIME columns are
			// formatted with the profile's date format or yyyyMMdd, and Optional lets null cells
			// through.
			for (SQLColumn column : data.getMeta()) {

				logger.debug("column {} of type {}", column.getName(), column.getType());
				if (column.getType().equals("DATE") || column.getType().equals("DATETIME")) {
					processors.add(new org.supercsv.cellprocessor.Optional(new org.supercsv.cellprocessor.FmtDate(
							profile.getDateFormat() != null && !profile.getDateFormat().equals("") ? profile.getDateFormat() : "yyyyMMdd")));
				} else {
					processors.add(new org.supercsv.cellprocessor.Optional());
				}
				headers.add(column.getName());
			}
			// Se non ho i metadati, faccio il mapping usando le informazioni fornite dal
			// profilo
			if (headers.size() == 0) {
				profile.getFields().forEach(f -> headers.add(f.getFieldName()));
			}

			List<Map<String, Object>> items = data.getData();

			try {
				Path tempFile = Files.createTempFile("WebCommonUtils_getProfileDownloadAsInputStream", ".xml");
				
				try(ICsvMapWriter mapWriter = new CsvMapWriter(Files.newBufferedWriter(tempFile, StandardOpenOption.TRUNCATE_EXISTING),
						PREFERENCES)) {
	
					String[] aheaders = headers.toArray(new String[headers.size()]);
	
					// The header row is written only when the profile asks for labels on the first
					// row.
					if (profile.getLabelsOnFirstRow())
						mapWriter.writeHeader(aheaders);
	
					CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);
	
					// Each row map is read by header name, so a key missing from a row becomes an
					// empty cell.
					for (Map<String, Object> item : items) {
						mapWriter.write(item, aheaders, aprocessors);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
	
				data.getData().clear();
				if (extraData != null) extraData.clear();

				Path resFile = Files.createTempFile("WebCommonUtils_getProfileDownloadAsInputStream_res", ".xml");
				
				// readLine splits on \n, \r or \r\n, so each record is re-emitted with the
				// configured delimiter exactly once, including after the last record.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE)));
						BufferedWriter resWriter = Files.newBufferedWriter(resFile, StandardOpenOption.APPEND)) {

					// strip NUL characters left by a missing delimiter
					for (String readLine = br.readLine(); readLine != null; readLine = br.readLine()) {
						resWriter.write(readLine.replace("\0", ""));
						resWriter.write(rowDelimiter);
					}
				}
				
				long length = Files.size(resFile);
				
				InputStream is = Files.newInputStream(resFile, StandardOpenOption.DELETE_ON_CLOSE);
				
				return new ProfileDownloadResult(is, length);
				
			} catch (IOException e1) {
				throw new UncheckedIOException(e1);
			}
		}
	}

	/**
	 * Counts an admin who is logged in as another user as admin.
	 */
	public boolean isAdmin() {
		return this.isAdmin(false);
	}

	/**
	 * Login-as is detected only by the presence of the previousAdminEmail session attribute.
	 */
	public boolean isLoginAs() {
		String email = session.getAttribute("previousAdminEmail", String.class);

		if (email == null) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the current account first; unless noLoginAs is set, it then checks the admin account
	 * that started a login-as session.
	 */
	public boolean isAdmin(boolean noLoginAs) {
		IAccount me = this.session.getAccount();
		if (isAdmin(me)) {
			return true;
		} else {
			if (noLoginAs) {
				return false;
			} else {
				IAccount parent = this.session.getPreviousAdminAccount();
				if (parent == null) {
					return false;
				}
				return isAdmin(parent);
			}
		}
	}

	/**
	 * Admin means role exactly "admin" or "maintainer"; a null account is not admin.
	 */
	public static boolean isAdmin(IAccount me) {
		if (me != null && (me.getRole().equals("admin") || me.getRole().equals("maintainer"))) {
			return true;
		}

		return false;
	}

	/**
	 * Strings made only of the listed characters are returned unchanged; others get backslash,
	 * newline, carriage return, tab and double quote escaped and single quotes doubled, so
	 * "O'Brien" becomes "O''Brien".
	 */
	public String mysql_real_escape_string(String str) {
		if (str == null) {
			return null;
		}

		if (str.replaceAll("[a-zA-Z0-9_!@#$%^&*()\\-\\=\\+\\~\\.\\;\\:\\,\\[\\]\\<\\>\\{\\}\\/\\? ]", "").length() < 1) {
			return str;
		}

		String clean_string = str;
		// Backslashes are escaped first so that the backslashes added by the later steps are not
		// doubled again.
		clean_string = clean_string.replaceAll("\\\\", "\\\\\\\\");
		clean_string = clean_string.replaceAll("\\n", "\\\\n");
		clean_string = clean_string.replaceAll("\\r","\\\\r");
		clean_string = clean_string.replaceAll("\\t", "\\\\t");
		clean_string = clean_string.replaceAll("\\00", "\\\\0");
		clean_string = clean_string.replaceAll("'", "''");
		clean_string = clean_string.replaceAll("\\\"", "\\\\\"");
		return clean_string;
	}

	/**
	 * Applies, in order, null to empty, default value, truncation, padding to the field length and
	 * the conditional replacements; for example length 5, left padding with "0" and value "42"
	 * give "00042".
	 */
	public String exportFieldTransform(ExportProfileField field, String value) {
		value = value != null ? value : "";
		if (field.getDefaultValue() != null && !field.getDefaultValue().equals("")) {
			value = value != null && !value.equals("") ? value : field.getDefaultValue();
		}

		// Truncation and padding only happen when the length is positive, so a length of 0 leaves
		// the value as it is.
		if (field.getLength() != null && field.getLength() > 0) {
			if (value.length() > field.getLength()) {
				value = value.substring(0, field.getLength());
			}

		}

		if (field.getLength() != null && field.getLength() > 0) {
			if (field.getPaddingChar() != null && !field.getPaddingChar().equals("")) {
				if (field.getPaddingAlign().equals("right")) { // right
					value = StringUtils.rightPad(value, field.getLength(), field.getPaddingChar());
				} else if (field.getPaddingAlign().equals("left")) { // left
					value = StringUtils.leftPad(value, field.getLength(), field.getPaddingChar());
				}
			}
		}

		if (field.getOperations() != null && field.getOperations().size() > 0) {
			// Operations run in list order on the current value, so a later operation sees the
			// replacement made by an earlier one.
			for (ExportProfileFieldOperation op : field.getOperations()) {

				Boolean isNumber = NumberUtils.isNumber(value);
				Boolean isOperationNumber = NumberUtils.isNumber(op.getCompareValue());
				// When both sides are numeric they are compared as BigDecimal, ignoring scale, so
				// "1.0" equals "1"; otherwise comparison falls back to lexicographic string order.
				if (isNumber && isOperationNumber) {
					BigDecimal nvalue = NumberUtils.createBigDecimal(value);
					BigDecimal cvalue = NumberUtils.createBigDecimal(op.getCompareValue());
					if ((op.getOperation().equals("eq") || op.getOperation().equals("=")) && cvalue.compareTo(nvalue) == 0) {
						value = op.getValue();
					} else if (op.getOperation().equals("lt") && nvalue.compareTo(cvalue) == -1) {
						value = op.getValue();
					} else if (op.getOperation().equals("gt") && nvalue.compareTo(cvalue) == 1) {
						value = op.getValue();
					} else if (op.getOperation().equals("le") && nvalue.compareTo(cvalue) <= 0) {
						value = op.getValue();
					} else if (op.getOperation().equals("ge") && nvalue.compareTo(cvalue) >= 0) {
						value = op.getValue();
					}
				} else if ((op.getOperation().equals("eq") || op.getOperation().equals("=")) && value.equals(op.getCompareValue())) {
					value = op.getValue();
				} else if (op.getOperation().equals("lt") && value.compareTo(op.getCompareValue()) < 0) {
					value = op.getValue();
				} else if (op.getOperation().equals("gt") && value.compareTo(op.getCompareValue()) > 0) {
					value = op.getValue();
				} else if (op.getOperation().equals("le") && value.compareTo(op.getCompareValue()) <= 0) {
					value = op.getValue();
				} else if (op.getOperation().equals("ge") && value.compareTo(op.getCompareValue()) >= 0) {
					value = op.getValue();
				} else if (op.getOperation().equals("contains") && value.contains(op.getCompareValue())) {
					value = op.getValue();
				} else if (op.getOperation().equals("startsWith") && value.startsWith(op.getCompareValue())) {
					value = op.getValue();
				} else if (op.getOperation().equals("beginsWith") && value.startsWith(op.getCompareValue())) {
					value = op.getValue();
				} else if (op.getOperation().equals("regexp") && !value.equals(value.replaceAll(op.getCompareValue(), ""))) {
					value = op.getValue();
				}

			}

		}

		return value;
	}

	/**
	 * Picks a company template by id, builds an export profile from the allowed fields of the meta
	 * template's "-body" entry, queries all matching orders or customers and fills the body's
	 * #Label# placeholders once per record.
	 */
	public List<String> getParsedTemplateArray(String context, String rootKey, String templateKey, String templateId,
			Boolean sanitize, Pagination pagination) throws WebBaseException {
		List<String> res = new ArrayList<String>();

		Company company = session.getCompany();

		logger.debug("template: {}", templateId);

		JsonNode templates = this.getPropertyValueByKey("company", templateKey + "-template");
		JsonNode template = null;

		// The last template with a matching id wins; none matching raises TEMPLATE_NOT_FOUND.
		for (JsonNode t : templates) {
			if (t.get("id") != null && t.get("id").asText().equals(templateId)) {
				template = t;
			}
		}

		if (template == null) {
			throw new WebBaseException(HttpStatus.OK,"TEMPLATE_NOT_FOUND", "sr_company_ws.error.template");

		}

		Setting setting = settingDAO.getSetting(rootKey, "meta_template");
		JsonNode value = setting.getSetting();

		JsonNode orderEmailBodyDefinition = CommonUtils.searchSettingForEntity(value.get("children"),
				templateKey + "-body");

		// A meta template without a body definition yields an empty list, not an error.
		if (orderEmailBodyDefinition == null) {
			return res;
		}

		JsonNode jfields = orderEmailBodyDefinition.get("allowedValues");
		ExportProfile profile = new ExportProfile();
		profile.setKey(templateId.toString());
		profile.setName(template.get("label").asText());
		List<ExportProfileField> fields = new ArrayList<ExportProfileField>();
		// Each allowed value pairs a SQL expression ("value") with a placeholder label ("label").
		for (JsonNode jfield : jfields) {
			ExportProfileField field = new ExportProfileField();
			field.setFieldName((jfield.get("value").asText()));
			field.setHeader(jfield.get("label").asText());
			field.setLength(0);
			field.setField(jfield.get("value").asText());
			List<ExportProfileFieldOperation> operations = new ArrayList<ExportProfileFieldOperation>();

			field.setOperations(operations);

			field.setDefaultValue("");
			field.setId("");
			field.setPaddingAlign("");
			field.setPaddingChar("");
			fields.add(field);
			logger.debug("field: {}", jfield);
		}

		profile.setFields(fields);

		MetaDataBundle data = null;

		List<String> projections = new ArrayList<String>();

		for (ExportProfileField field : profile.getFields()) {
			String header = field.getHeader().replaceAll("\n", "");
			String fieldName = field.getField();

			// The literal "sr_company" in the expression is replaced by the company's database
			// name before use.
			fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
			// Aliasing each column with its label keys the result rows by placeholder name.
			projections.add(fieldName + " as `" + header + "`");
		}

		// Limit and start are set to -1 on the caller's pagination before the query, overwriting
		// its paging settings.
		if (pagination != null) {
			pagination.setLimit(-1);
			pagination.setStart(-1L);
		}

		try {
			switch (context) {
			case "orders":

				// The record id is added as "_id" so rows belonging to the same record can be
				// recognised below.
				projections.add(company.getDb_sr_company() + ".order_head.id as `_id`");
				data = orderDAO.getExportOrdersGrouped(profile, pagination, projections);

				break;

			case "customers":
				projections.add(company.getDb_sr_company() + ".customer.id as `_id`");
				data = customerDAO.getExportCustomers(profile, pagination, projections);
				break;

			default:
				throw new BaseException("UNRECOGNIZED_CONTEXT", "sr_company_ws.error.email");

			}

		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,"UNRECOGNIZED_CONTEXT", "sr_company_ws.error.email",e);
		}

		String body = template.get("value").get(templateKey + "-body").asText();
		logger.debug("body: {}", body);

		if (data == null) {
			throw new WebBaseException(HttpStatus.OK,"TEMPLATE_DB_ERROR", "sr_company_ws.error.template");
		}

		// fill the template placeholders with the values read from the db
		Long lastId = null;
		// Only rows whose _id equals that of the previous emitted row are skipped, and lastId
		// moves only when output is non-empty.
		for (Map<String, Object> object : data.getData()) {
			Long id = null;

			String output = "" + body;
			id = Long.parseLong(object.get("_id").toString());

			if (lastId != null && id.longValue() == lastId.longValue()) {
				continue;
			}

			// Sanitizing turns <br> into newlines, removes all other tags and turns &nbsp; into
			// spaces.
			if (sanitize) {
				output = output.replaceAll("<br>", "\n");
				output = output.replaceAll("<.*?>", "");
				output = output.replaceAll("&nbsp;", " ");
			}

			for (ExportProfileField field : fields) {
				Object value2 = object.get(field.getHeader());
				output = output.replace("#" + field.getHeader() + "#", value2 != null ? value2.toString() : "");
			}
			logger.debug("output: {}", output);
			if (!output.equalsIgnoreCase("")) {
				res.add(output);
				lastId = id;
			}

		}

		return res;
	}

	/**
	 * Only the column-count error of the CSV reader is recognised, by its message prefix, and
	 * translated with the row number; any other message is returned untranslated.
	 */
	public String translateCSVError(Exception e, int row) {
		String out = e.getLocalizedMessage();

		String msg = e.getLocalizedMessage();

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("row", row);
		if (msg.startsWith("The number of columns to be processed")) {
			out = this.translate("CSV_COLUMN_MISMATCH", "sr_company_ws.error.csvprocessing", args);
		}
		return out;
	}

	/**
	 * Maps the session timezone name and returns "UTC" whenever the result fails validation.
	 */
	public String mapTimezone(String timezone) {
		String res = singletoneCommonUtils.mapTimezone(timezone);
		if (!checkTimezone(res)) {
			return "UTC";
		}
		return res;
	}

	/**
	 * A failed check notifies admins once per timezone per session, tracked as a comma-separated
	 * list in the "timezone-notified" attribute; it returns false either way, and runtime errors
	 * in the notification path are only logged.
	 */
	private boolean checkTimezone(String timezone) {
		if(singletoneCommonUtils.checkTimezone(timezone)) {
			return true;
		}
		
		try {
			String timezoneNotified = this.session.getAttribute("timezone-notified", String.class);

			if (timezoneNotified == null || !timezoneNotified.contains(timezone)) {
				String timezoneOffset = "+00:00";
				// The client-supplied offset header is used only in the notification text; it
				// defaults to +00:00.
				if (this.session.getRequest().getHeader("X-Veldeza-Timezone-Offset") != null) {
					timezoneOffset = this.session.getRequest().getHeader("X-Veldeza-Timezone-Offset");
				}
				if (timezoneNotified != null) {
					timezoneNotified = timezoneNotified + "," + timezone;
				} else {
					timezoneNotified = timezone;
				}

				String message = "Timezone non riconosciuto per la conversione delle date UTC" + "<br><br>" + timezone
						+ " (" + timezoneOffset + ")";
				message += "<br><br>Inserire il mapping nella sezione:<br>Impostazioni Globali -> Valori predefiniti -> Timezone Mapping";

				// A concurrent session update can fail with OptimisticLockingException; the email
				// is still sent, so a later request may notify again.
				try {
					this.session.setAttribute("timezone-notified", timezoneNotified);
				} catch (OptimisticLockingException e) {
					logger.warn("Unable to update session {} attribute {} to {} caused by OptimisticLockingException: ",
							new Object[] { session.getSession().get().getSession().getId(), "timezone-notified",
									timezoneNotified, e.getMessage() });
				}

				sendAdminNotificationEmail("WARN", message, message, null);

			}
		} catch (RuntimeException e) {
			logger.error("error during sending admin notification for bad timezone", timezone, e);
		}
		return false;
	}

	/**
	 * True when the local host name exactly equals the host name of the server record assigned to
	 * the company.
	 */
	public boolean isCompanyServer(Company company) {
		String hostName = serverName();
		Server server = this.serverDAO.getServer(company.getServer_sr_company());
		return server.getHostname().equals(hostName);

	}

	/**
	 * Falls back to "Unknown" when the local host name cannot be resolved.
	 */
	public String serverName() {
		String hostname = "Unknown";

		try {
			InetAddress addr;
			addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
		} catch (UnknownHostException ex) {
			logger.error("Hostname can not be resolved", ex);
		}

		return hostname;

	}

	/**
	 * Scans all Set-Cookie headers, and the last cookie named like the auth cookie wins; no match
	 * yields null.
	 */
	public String getCookieFromRequest(HttpURLConnection httpcon) {
		String cookie = null;

		List<String> cookiesHeader = httpcon.getHeaderFields().get("Set-Cookie");

		if (cookiesHeader != null) {
			for (String cookieHeader : cookiesHeader) {
				List<HttpCookie> cookies;

				try {
					cookies = HttpCookie.parse(cookieHeader);
				} catch (NullPointerException e) {
					continue;
				}

				if (cookies != null) {
					if (cookies.size() > 0) {
						for (HttpCookie _cookie : cookies) {
							if (_cookie.getName().equals(cookieName)) {
								cookie = _cookie.getValue();
							}
						}
					}
				}
			}
		}
		return cookie;

	}

	/**
	 * Status update failures never propagate: the error and stack trace are mailed to the super
	 * address from global settings, and a failure to send that mail is only logged.
	 */
	public void hubspotUpdate(String email, String newStatus) {
		try {
			Hubspot.changeStatus(email, newStatus);
		} catch (Exception ex) {
			try {
				String text = "<pre>hubspot error on " + newStatus + " for email  " + email + " : \n"
						+ ex.getMessage() + "\n" + "</pre>" 
						+ "<pre>\n"+Throwables.getStackTraceAsString(ex)+"\n</pre>";
				
				String superEmailAddress = getPropertyValueAsString("global", "smtp-super-address");
				webCommonUtils.sendEmail(superEmailAddress, "Hubspot error", true, text);
				logger.error("error hubspotUpdate for {} to {}", new Object[] { email, newStatus, ex });
			} catch (Exception e) {
				logger.error("error sending email", e);
			}
		}
	}

	/**
	 * Writes back only the extra_info column of the credential, and only when the bundle flags it
	 * as modified.
	 */
	public void updateCredentialExtraInfo(CredentialBundle credentialBundle) {
		if (credentialBundle.getCredentialExtraInfoModified()) {
			this.companyBaseDao.toBaseDAO().retryUpdateItem(credentialBundle.getCredential().getId(), credentialBundle.getCredential(),
					com.veldeza.common.model.db.master.Credential.class, Arrays.asList( new String[] { "extra_info" }));
		}		
	}	
	
	/**
	 * Shared by the date branches of addQueryFilters to parse and reformat yyyy-MM-dd values;
	 * field initializers run before the constructor body, so it is set before any use.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

}
