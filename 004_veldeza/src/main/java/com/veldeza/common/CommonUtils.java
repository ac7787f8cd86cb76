/*
 * Gathers helpers shared across the program: one instance-level translation service and many
 * static utilities. Messages are built as JSON by jsonLocalizedMessage and turned into text later
 * by translate. That path goes through findTranslation, which caches each key per instance, reads
 * or registers it through the TranslationDao, and picks the locale's language or English. Setting
 * trees are arrays of {key, value, children} nodes that the static helpers search, fill and write.
 * Company and account settings are mapped to typed objects through one shared ObjectMapper, and
 * the query helpers build named-parameter SQL run through a MasterBaseDao. The export, org.json,
 * date, mail and HTTP helpers keep no state.
 */
package com.veldeza.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.catalog.CatalogUtils;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_agreement;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.db.master.Translation;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.common.model.json.SettingExtraInfo;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.common.translation.TranslationKey;
import com.veldeza.common.translation.TranslationSource;
import com.veldeza.dao.master.TranslationDao;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Shared helpers: localized messages and translations (instance, built on a TranslationDao),
 * setting trees, company subscription/auth data, payments queries, dates, json, mail and commands.
 */
public class CommonUtils {

	/**
	 * One logger for the whole class; the static helpers and the instance methods all log here.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

	/**
	 * Shared by every static helper; ignoring unknown properties lets stored JSON carry fields the
	 * setting classes do not declare without making the conversion fail.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Compared with the company country after it is trimmed and lower-cased, so only lower-case
	 * spellings are listed.
	 */
	private static final List<String> VAT_COUNTRIES = Arrays.asList("it", "ita", "italia", "italy");

	/**
	 * Read only by findTranslation, to look up a key and to register one that is missing.
	 */
	private final TranslationDao translationDao;

	/**
	 * Per-instance cache of looked-up texts; an empty Optional is cached too, so a key without
	 * text is not read again. Nothing in this class removes entries. Whether two keys are the same
	 * is decided by TranslationKey's equals.
	 */
	private final Map<TranslationKey, Optional<String>> translations = new HashMap<>();

	public CommonUtils(TranslationDao translationDao) {
		this.translationDao = translationDao;
	}

	// ------------------------------------------------------------------ translations

	public TranslationKey buildTranslationKey(String key, String context, Locale locale, String defaultMessage) {
		return new TranslationKey(key, context, locale, defaultMessage);
	}

	/** With no stored text, the default message is the text, with its placeholders filled in. */
	public TranslationSource getTranslationSource(TranslationKey translationKey) {
		// Goes through the cache, so repeated calls with the same key reach the DAO only once.
		Optional<String> text = findTranslation(translationKey);
		// An empty default message counts as none, so the source then gets no text at all.
		return new TranslationSource(translationKey, text.isPresent() ? text : Optional.ofNullable(translationKey.getDefaultMessage()).filter(m -> !m.isEmpty()));
	}

	/**
	 * Translates a message built by jsonLocalizedMessage; an untranslated key is used as the text,
	 * with its arguments filled in. Any other text is returned as it is.
	 */
	public String translate(String jsonMessage, Locale locale) {
		// Text that is not JSON makes readTree throw; the catch below returns it unchanged.
		try {
			JsonNode message = mapper.readTree(jsonMessage);
			// Only an object with an object_key is treated as a localized message; plain strings,
			// arrays and other JSON come back as given.
			if (message == null || !message.isObject() || !message.has("object_key")) {
				return jsonMessage;
			}
			// A missing object_context reads as the empty string through path().asText().
			String key = message.path("object_key").asText();
			// The key is built with no default message, because the JSON form carries none.
			TranslationKey translationKey = buildTranslationKey(key, message.path("object_context").asText(), locale, null);
			Optional<String> text = findTranslation(translationKey);
			// Unlike getTranslationSource, the fallback here is the key itself, so the caller
			// always gets some text back.
			return new TranslationSource(translationKey, text.isPresent() ? text : Optional.of(translationKey.getKey()))
					.translate(message.has("object_data") ? message.get("object_data") : JsonNodeFactory.instance.objectNode());
		} catch (IOException e) {
			// The original text is returned, so a message that cannot be parsed still shows
			// something.
			logger.warn("Unable to translate message {}", jsonMessage, e);
			return jsonMessage;
		}
	}

	public String translate(String key, String context, Locale locale) {
		// No arguments and no default message: an untranslated key yields no stored text.
		return translate(key, context, locale, new Object[] {}, null);
	}

	public String translate(String key, String context, Locale locale, Map<String, Object> args) {
		return translate(key, context, locale, args, null);
	}

	public String translate(String key, String context, Locale locale, Object[] args, String defaultMessage) {
		// The Object[] and Map overloads differ only in how the arguments reach TranslationSource.
		return getTranslationSource(buildTranslationKey(key, context, locale, defaultMessage)).translate(args);
	}

	public String translate(String key, String context, Locale locale, Map<String, Object> args, String defaultMessage) {
		return getTranslationSource(buildTranslationKey(key, context, locale, defaultMessage)).translate(args);
	}

	/**
	 * The stored text for the key's language (English when that language has none). A key met for
	 * the first time is registered so it can be translated.
	 */
	private Optional<String> findTranslation(TranslationKey translationKey) {
		// computeIfAbsent runs the lookup only on a cache miss; the Optional it returns is stored
		// even when empty.
		return translations.computeIfAbsent(translationKey, k -> {
			Translation translation = null;
			try {
				// The lookup uses key and context only; the locale matters only when choosing the
				// language below.
				translation = translationDao.getTranslation(k.getKey(), k.getContext());
				if (translation == null) {
					// A key not yet in the store is inserted, so it can be translated later. Any
					// record that comes back is read like a stored one.
					translation = translationDao.insert(k.getKey(), k.getContext());
				}
			} catch (RuntimeException e) {
				// A failing DAO call is logged and treated as no translation; the empty result is
				// then cached for this key.
				logger.warn("Unable to read translation [{}] [{}]", k.getKey(), k.getContext(), e);
			}
			if (translation == null) {
				return Optional.empty();
			}
			// A null locale, or one with an empty language, reads English; otherwise the language
			// code, such as "it", chooses the column.
			String lang = k.getLocale() != null && StringUtils.isNotBlank(k.getLocale().getLanguage()) ? k.getLocale().getLanguage() : "en";
			String text = translationText(translation, lang);
			// A blank text in the asked language falls back to the English text of the same
			// record.
			if (StringUtils.isBlank(text)) {
				text = translationText(translation, "en");
			}
			return StringUtils.isBlank(text) ? Optional.empty() : Optional.of(text);
		});
	}

	private static String translationText(Translation translation, String lang) {
		try {
			// The language names a getter: "it" calls getIt(), and "EN" is lower-cased first and
			// calls getEn(). A language with no such getter lands in the catch and counts as no
			// text.
			Method method = Translation.class.getMethod("get" + StringUtils.capitalize(lang.toLowerCase()));
			Object value = method.invoke(translation);
			return value != null ? value.toString() : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * A message to translate later: {"object_context", "object_key", "object_data"}, where args are
	 * placeholder/value pairs, e.g. ("_id_", 5).
	 */
	public static String jsonLocalizedMessage(String context, String key, Object... args) {
		// Values are kept as strings, so the message data is always text.
		Map<String, String> data = new HashMap<>();
		if (args != null) {
			// Reads the args two at a time, so an odd last argument, with no value, is ignored.
			for (int i = 0; i + 1 < args.length; i += 2) {
				// A null value becomes "" and any other is stringified: ("_id_", 5) stores "_id_"
				// -> "5". A repeated placeholder keeps its last value.
				data.put(String.valueOf(args[i]), args[i + 1] == null ? "" : String.valueOf(args[i + 1]));
			}
		}
		// For example ("ctx", "k", "_id_", 5) gives
		// {"object_context":"ctx","object_key":"k","object_data":{"_id_":"5"}}.
		return jsonLocalizedMessageAsNode(context, key, data).toString();
	}

	public static ObjectNode jsonLocalizedMessageAsNode(String context, String key, Map<String, String> data) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("object_context", context);
		node.put("object_key", key);
		// object_data is always present, even when empty, so readers can look fields up without a
		// null check.
		ObjectNode objectData = node.putObject("object_data");
		if (data != null) {
			data.forEach(objectData::put);
		}
		return node;
	}

	// ------------------------------------------------------------------ setting trees

	/**
	 * The entry {key, value, children} with the given key, searched in the children too.
	 */
	public static JsonNode searchSettingForEntity(JsonNode node, String key) {
		// Delegates to CatalogUtils, so the search rules are those of that class.
		return CatalogUtils.searchSettingForEntity(node, key);
	}

	/**
	 * The value of the entry with the given key, typed as the default; the default when missing.
	 */
	public static <T> T searchSettingForEntity(JsonNode node, String key, T defaultValue) {
		// A missing entry gives the default without reading any value.
		JsonNode entity = searchSettingForEntity(node, key);
		if (entity == null) {
			return defaultValue;
		}
		// Reads the entry's "value" field with the same typing rules as getJsonValue.
		return getJsonValue("value", entity, defaultValue);
	}

	/**
	 * The first entry, at any depth, whose key ends with the suffix.
	 */
	public static JsonNode searchSettingForFirstEntity(JsonNode node, String suffix) {
		// Anything other than an array, null included, ends the search on this branch.
		if (node == null || !node.isArray()) {
			return null;
		}
		for (JsonNode child : node) {
			// A node is tested before its own children, and its whole subtree before its later
			// siblings, so the first match is depth-first in document order.
			if (child.path("key").asText("").endsWith(suffix)) {
				return child;
			}
			// A missing "children" field is null, which the array check above turns into no
			// result.
			JsonNode res = searchSettingForFirstEntity(child.get("children"), suffix);
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	public static boolean hasSettingKey(String key, JsonNode setting) {
		// A null reference and a JSON null both mean no setting.
		if (setting == null || setting.isNull()) {
			return false;
		}
		// Arrays are setting trees and are searched by entry key; objects are checked only for a
		// direct field with that name.
		if (setting.isArray()) {
			return searchSettingForEntity(setting, key) != null;
		}
		return setting.has(key);
	}

	public static <T> T getSettingValue(String key, JsonNode setting, T defaultValue) {
		// A null result from CatalogUtils is mapped back to the default.
		T value = CatalogUtils.getSettingValue(key, setting, defaultValue);
		return value != null ? value : defaultValue;
	}

	/**
	 * Sets the value of the entry with the given key in the setting given, adding the entry when the tree has none.
	 */
	public static void saveEntityInSetting(JsonNode setting, String key, String value) {
		// The search covers the whole tree, so an existing entry is updated wherever it sits.
		JsonNode entity = findPropertyByKey(setting, key);
		if (entity instanceof ObjectNode) {
			((ObjectNode) entity).put("value", value);
		} else if (setting instanceof ArrayNode) {
			// A missing key is appended at the top level of an array tree with empty children;
			// when the setting is not an array and has no such entry, nothing is written.
			ObjectNode node = ((ArrayNode) setting).addObject();
			node.put("key", key);
			node.put("value", value);
			node.putArray("children");
		}
	}

	/**
	 * Sets a value at a dotted path ("a.b.c"), creating the objects on the way; returns the root.
	 */
	public static JsonNode saveNestedField(JsonNode setting, String path, Object value) {
		// A setting that is not an object is replaced by a new root, so callers must use the
		// returned node.
		ObjectNode root = setting instanceof ObjectNode ? (ObjectNode) setting : JsonNodeFactory.instance.objectNode();
		// The path is split on dots: "a.b.c" gives ["a", "b", "c"], and a path with no dot sets a
		// top-level field.
		String[] parts = path.split("\\.");
		ObjectNode current = root;
		for (int i = 0; i < parts.length - 1; i++) {
			JsonNode next = current.get(parts[i]);
			// A missing step, or one holding a non-object value, is replaced by a new object,
			// which overwrites that value.
			current = next instanceof ObjectNode ? (ObjectNode) next : current.putObject(parts[i]);
		}
		// The value is converted by the shared mapper: saving 1 at "a.b.c" on {} gives
		// {"a":{"b":{"c":1}}}.
		current.set(parts[parts.length - 1], mapper.valueToTree(value));
		return root;
	}

	/**
	 * The value at node[key] read as the default's type (String, Boolean, Integer, Long, Double,
	 * JsonNode); the default when missing or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getJsonValue(String key, JsonNode node, T defaultValue) {
		// A JSON null counts as missing, as does a null node.
		if (node == null || !node.hasNonNull(key)) {
			return defaultValue;
		}
		JsonNode value = node.get(key);
		// With a null default, a present value still comes back as text, and a missing one as
		// null.
		if (defaultValue == null || defaultValue instanceof String) {
			return (T) value.asText();
		} else if (defaultValue instanceof Boolean) {
			// Jackson's asX methods convert loosely and use the default when they cannot: the text
			// "12" with default 0 gives 12, and "abc" gives 0.
			return (T) Boolean.valueOf(value.asBoolean((Boolean) defaultValue));
		} else if (defaultValue instanceof Integer) {
			return (T) Integer.valueOf(value.asInt((Integer) defaultValue));
		} else if (defaultValue instanceof Long) {
			return (T) Long.valueOf(value.asLong((Long) defaultValue));
		} else if (defaultValue instanceof Double) {
			return (T) Double.valueOf(value.asDouble((Double) defaultValue));
		} else if (defaultValue instanceof JsonNode) {
			// A JsonNode default returns the node itself, not a copy.
			return (T) value;
		}
		// Any other type is converted by the shared mapper into the default's own class.
		return (T) mapper.convertValue(value, defaultValue.getClass());
	}

	/**
	 * Walks the labels down the tree: the children of the node matching the last label, empty
	 * when a label is not found.
	 */
	public static ArrayNode findSettingNodes(List<String> labels, int index, JsonNode settingList) {
		// A null or non-array list, or running out of labels, gives an empty array; an empty label
		// list therefore gives one too.
		if (settingList != null && settingList.isArray() && index < labels.size()) {
			for (JsonNode node : settingList) {
				// Only the first node at each level with the label is followed; later nodes with
				// the same key are not tried.
				if (labels.get(index).equals(node.path("key").asText(null))) {
					JsonNode children = node.get("children");
					// For labels ["a", "b"], the search finds "a" at the top, then "b" among its
					// children, and returns the children of "b".
					if (index == labels.size() - 1) {
						// A matched last node whose children are missing or not an array still
						// yields an empty array, never null.
						return children != null && children.isArray() ? (ArrayNode) children : JsonNodeFactory.instance.arrayNode();
					}
					return findSettingNodes(labels, index + 1, children);
				}
			}
		}
		// Returning a new empty array means callers can iterate the result without a null check.
		return JsonNodeFactory.instance.arrayNode();
	}

	/**
	 * Copies the template nodes, taking each node's value from the saved entry with the same key.
	 */
	public static ArrayNode fillSettingNodes(ArrayNode children, ArrayNode vchildren) {
		// A new array is built, so the template passed in is left as it was.
		ArrayNode res = JsonNodeFactory.instance.arrayNode();
		if (children == null) {
			return res;
		}
		for (JsonNode child : children) {
			// Deep copy, so setting values on the item does not change the template node.
			ObjectNode item = child.deepCopy();
			// Saved values are matched by key only, through searchSettingForEntity, so they are
			// found by key wherever that search reaches.
			JsonNode vitem = searchSettingForEntity(vchildren, item.path("key").asText());
			if (vitem != null) {
				// Only "value" is taken from the saved entry; every other field comes from the
				// template.
				item.set("value", vitem.get("value"));
			}
			if (item.get("children") instanceof ArrayNode) {
				// Nested children are filled from the same saved tree, since lookups go by key
				// rather than by position.
				item.set("children", fillSettingNodes((ArrayNode) item.get("children"), vchildren));
			}
			res.add(item);
		}
		return res;
	}

	/**
	 * The entry whose "key" is the label, anywhere in the tree (object fields, arrays, children).
	 */
	public static JsonNode findPropertyByKey(JsonNode node, String label) {
		// Depth-first: a node is checked before its contents, and the first match in iteration
		// order wins.
		if (node == null) {
			return null;
		}
		// Matches on the value of the "key" field, unlike getNodeByKey, which matches a field
		// name.
		if (node.isObject() && label.equals(node.path("key").asText(null))) {
			return node;
		}
		if (node.isContainerNode()) {
			// Iterating an object goes over its field values, so entries nested under any field
			// are reached too.
			for (JsonNode child : node) {
				JsonNode res = findPropertyByKey(child, label);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	public static JsonNode getPropertyValueByKey(JsonNode node, String label) {
		JsonNode property = findPropertyByKey(node, label);
		// A found entry with no "value" field gives null, the same as a missing entry.
		return property != null ? property.get("value") : null;
	}

	/**
	 * The node stored under the field named label, searched depth-first.
	 */
	public static JsonNode getNodeByKey(JsonNode node, String label) {
		if (node == null) {
			return null;
		}
		// A node that has the field returns that field's value before its other fields are
		// searched.
		if (node.isObject() && node.has(label)) {
			return node.get(label);
		}
		// Both arrays and objects are descended into, in iteration order.
		if (node.isContainerNode()) {
			for (JsonNode child : node) {
				JsonNode res = getNodeByKey(child, label);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	/**
	 * Export profiles context of an export type: products, listings, catalogs and categories are
	 * pre-sales, everything else post-sales.
	 */
	public static String getContext(String type) {
		// A null type reads as empty and so falls to post-sales.
		String t = type == null ? "" : type.toLowerCase();
		// Prefix tests on the lower-cased type, so "Categories" and "product_list" are both
		// pre-sales.
		if (t.startsWith("product") || t.startsWith("listing") || t.startsWith("catalog") || t.startsWith("categor")) {
			return "pre-sales";
		}
		return "post-sales";
	}

	// ------------------------------------------------------------------ account / company settings

	public static SettingSubscription getSettingSubscription(JsonNode setting) {
		// Never returns null: a missing setting or subscription gives an empty object, so callers
		// can call its getters directly.
		JsonNode node = setting != null ? setting.get("subscription") : null;
		if (node == null || node.isNull()) {
			return new SettingSubscription();
		}
		// Unknown fields in the stored subscription are ignored because of the mapper's
		// configuration.
		return mapper.convertValue(node, SettingSubscription.class);
	}

	public static void setSettingSubscription(ObjectNode setting, SettingSubscription subscription) {
		setting.set("subscription", mapper.valueToTree(subscription));
	}

	public static SettingAuth getSettingAuth(IAccount account) {
		// path() gives a missing node instead of null when "sr_company_ws" is absent, so the
		// chained get() cannot fail.
		JsonNode node = account.getSetting() != null ? account.getSetting().path("sr_company_ws").get("auth") : null;
		if (node == null || node.isNull()) {
			return new SettingAuth();
		}
		return mapper.convertValue(node, SettingAuth.class);
	}

	public static void setSettingAuth(Account account, SettingAuth auth) {
		// An account with no setting starts from an empty object.
		ObjectNode setting = account.getSetting() != null ? account.getSetting() : JsonNodeFactory.instance.objectNode();
		// with() creates "sr_company_ws" when it is missing; an existing "auth" is replaced whole.
		setting.with("sr_company_ws").set("auth", mapper.valueToTree(auth));
		// The updated tree is written back to the account as JSON text.
		account.setSetting(setting.toString());
	}

	public static SettingExtraInfo getSettingExtraInfo(JsonNode setting) {
		// Same path and fallbacks as getSettingAuth, but reading "extra_info" from any setting
		// node.
		JsonNode node = setting != null ? setting.path("sr_company_ws").get("extra_info") : null;
		if (node == null || node.isNull()) {
			return new SettingExtraInfo();
		}
		return mapper.convertValue(node, SettingExtraInfo.class);
	}

	public static SettingExtraInfo getSettingExtraInfo(Company company) {
		return getSettingExtraInfo(company.getSetting());
	}

	public static void setSettingExtraInfo(Account account, SettingExtraInfo extraInfo) {
		// Same write-back as setSettingAuth, replacing "extra_info" and keeping the other fields
		// of "sr_company_ws".
		ObjectNode setting = account.getSetting() != null ? account.getSetting() : JsonNodeFactory.instance.objectNode();
		setting.with("sr_company_ws").set("extra_info", mapper.valueToTree(extraInfo));
		account.setSetting(setting.toString());
	}

	/**
	 * A subscription without a status counts as active.
	 */
	public static Boolean isSubscriptionActive(Company company) {
		SettingSubscription subscription = getSettingSubscription(company.getSetting());
		// Only the status counts: null or "active" in any case gives true, and every other value
		// false.
		return subscription.getStatus() == null || "active".equalsIgnoreCase(subscription.getStatus());
	}

	/**
	 * The subscription payment type; a credit card with debit funding is "debit_card".
	 */
	public static String getCompanyPaymentMethod(Company company) {
		SettingSubscription subscription = getSettingSubscription(company.getSetting());
		String type = subscription.getPaymentType();
		// Example: payment type "CREDIT_CARD" with funding "debit" gives "debit_card"; with any
		// other funding the stored type comes back as it is, null included.
		if (Payment_transaction.PAYMENT_METHOD.credit_card.toString().equalsIgnoreCase(type)
				&& "debit".equalsIgnoreCase(subscription.getFunding())) {
			return "debit_card";
		}
		return type;
	}

	/**
	 * VAT applies to Italian companies and to companies without a VAT code.
	 */
	public static boolean applyVAT(Company company) {
		// The country is trimmed and lower-cased first, so " Italia " matches.
		String country = StringUtils.trimToEmpty(company.getCountry()).toLowerCase();
		// Either condition is enough: an Italian company with a VAT code still gets VAT.
		return VAT_COUNTRIES.contains(country) || StringUtils.isBlank(company.getVat());
	}

	// ------------------------------------------------------------------ master queries

	/**
	 * Debits (status pending) of a company. Every filter is optional: skipPayment on the company
	 * service, billing types, payment ids, only the ones already due, manual/automatic payment and
	 * company service.
	 */
	public static List<Payment> getPendingPaymentsByParams(MasterBaseDao dao, Long company, Integer skipPayment,
			List<Payment.BILLING_TYPE> billingTypes, List<Long> paymentIds, Boolean onlyExpired, Integer manualPayment,
			Long companyService) {
		// Company and status are always bound; the other parameters are added only with their
		// clauses.
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", company);
		args.addValue("status", Payment.STATUS.pending.toString());
		// The join to company_sr_service is inner, so debits without a company service are never
		// returned.
		StringBuilder query = new StringBuilder("select p.* from sr_master.payment p")
				.append(" join sr_master.company_sr_service cs on cs.id = p.company_sr_service")
				.append(" where p.company = :company and p.status = :status");
		// Each filter adds both its clause and its parameter, so the SQL and the bound names stay
		// in step.
		if (skipPayment != null) {
			query.append(" and cs.skip_payment = :skip_payment");
			args.addValue("skip_payment", skipPayment);
		}
		if (billingTypes != null && !billingTypes.isEmpty()) {
			query.append(" and p.billing_type in (:billing_types)");
			// Billing types are bound as their names, to match the text stored in the column.
			args.addValue("billing_types", billingTypes.stream().map(Enum::toString).collect(Collectors.toList()));
		}
		if (paymentIds != null) {
			// A list given but empty selects no payment, so the query is not run at all; null
			// means no filter.
			if (paymentIds.isEmpty()) {
				return new ArrayList<>();
			}
			query.append(" and p.id in (:ids)");
			args.addValue("ids", paymentIds);
		}
		if (Boolean.TRUE.equals(onlyExpired)) {
			// A debit with no due date counts as already due.
			query.append(" and (p.due_date is null or p.due_date <= now())");
		}
		if (manualPayment != null) {
			query.append(" and p.manual_payment = :manual_payment");
			args.addValue("manual_payment", manualPayment);
		}
		if (companyService != null) {
			query.append(" and p.company_sr_service = :company_sr_service");
			args.addValue("company_sr_service", companyService);
		}
		// Oldest due date first, then id, so the order is stable for equal dates.
		query.append(" order by p.due_date, p.id");
		return dao.getQueryItemsNoCount(query.toString(), Payment.class, args);
	}

	public static List<Payment> getExpiredDuePayments(MasterBaseDao dao, Long company, Integer skipPayment,
			List<Payment.BILLING_TYPE> billingTypes) {
		// Only due debits, with no id, manual-payment or service filter.
		return getPendingPaymentsByParams(dao, company, skipPayment, billingTypes, null, Boolean.TRUE, null, null);
	}

	public static List<Payment> getExpiredDuePayments(MasterBaseDao dao, Long company, Integer skipPayment,
			List<Payment.BILLING_TYPE> billingTypes, List<Long> paymentIds) {
		return getPendingPaymentsByParams(dao, company, skipPayment, billingTypes, paymentIds, Boolean.TRUE, null, null);
	}

	/**
	 * Valid company services with no paid debit yet.
	 */
	public static List<Company_sr_service> getServicesToBill(MasterBaseDao dao, Long companyId) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", companyId);
		args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		// The subquery drops nulls because a null in a NOT IN list would make the test unknown for
		// every row, so nothing would be returned. A service counts as billed once any debit for
		// it has a payment transaction.
		return dao.getQueryItemsNoCount("select * from sr_master.company_sr_service where company = :company and archived = :archived"
				+ " and id not in (select company_sr_service from sr_master.payment where company = :company"
				+ " and company_sr_service is not null and payment_transaction is not null)", Company_sr_service.class, args);
	}

	/**
	 * Valid, active company services with automatic renew whose period has ended.
	 */
	public static List<Company_sr_service> getRenewableServices(MasterBaseDao dao, Long companyId) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", companyId);
		args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		// All three conditions must hold, with the end of the period reached at or before the
		// database's current time.
		return dao.getQueryItemsNoCount("select * from sr_master.company_sr_service where company = :company and archived = :archived"
				+ " and automatic_renew = 1 and deactivation_date is null and expiration_date <= now()", Company_sr_service.class, args);
	}

	/**
	 * The company's latest agreements.
	 */
	public static Company_agreement getCompanyAgreements(MasterBaseDao dao, Company company) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", company.getId());
		// Highest id first with limit 1, so only the most recent agreement row is returned.
		return dao.getQueryItem("select * from sr_master.company_agreement where company = :company order by id desc limit 1",
				Company_agreement.class, args);
	}

	/**
	 * Whether the company has a valid bundle service.
	 */
	public static boolean isBundleSubscription(MasterBaseDao dao, Company company) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", company.getId());
		args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		// The bundle service codes are bound as a list for the IN clause.
		args.addValue("services", Sr_service.retrieveServicesBundle().stream().map(Sr_service.CODE::getCode).collect(Collectors.toList()));
		Long count = dao.getQueryLongItem("select count(*) from sr_master.company_sr_service cs join sr_master.sr_service s on s.id = cs.sr_service"
				+ " where cs.company = :company and cs.archived = :archived and s.code in (:services)", args);
		// A null count is treated as no bundle.
		return count != null && count > 0;
	}

	/**
	 * When the entity (e.g. a supplier code) is reserved to partners, the company must be a customer
	 * of one of them.
	 */
	public static void checkPartnersConditions(MasterBaseDao dao, PartnerTargetEnum target, String entityCode, Company company) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("code", entityCode);
		args.addValue("company", company.getId());
		// The partners of the entity; the same subquery and parameters are reused by both counts
		// below.
		String partners = "select t.partner from sr_master." + target.getTable() + " t join sr_master." + target.getJoinTable()
				+ " e on e.id = t.reference where e.code = :code";
		// The first count decides whether the entity is reserved at all; with no partners, any
		// company passes.
		Long partnerCount = dao.getQueryLongItem("select count(*) from (" + partners + ") p", args);
		if (partnerCount == null || partnerCount == 0) {
			return;
		}
		// The company must be linked to at least one of those partners.
		Long customerCount = dao.getQueryLongItem("select count(*) from sr_master.company_partner where company = :company and partner in ("
				+ partners + ")", args);
		if (customerCount == null || customerCount == 0) {
			Map<String, Object> mapArgs = new HashMap<>();
			mapArgs.put("code", entityCode);
			// The code goes in the argument map as well as in the message.
			throw new BaseException("PARTNER_CONDITIONS_NOT_SATISFIED", "sr_company_ws.error.partner",
					"Company " + company.getId() + " is not a customer of the partners of " + target + " " + entityCode, mapArgs);
		}
	}

	/**
	 * Rate from one currency to another valid now (1 for the same currency); the inverse rate is used
	 * when only that one is stored.
	 */
	public static Double getCurrencyRate(MasterBaseDao dao, String from, String to) {
		// Same currency in any case gives 1 without a query; a null currency goes on to the
		// lookups.
		if (from != null && from.equalsIgnoreCase(to)) {
			return 1D;
		}
		Loc_rate rate = findRate(dao, from, to);
		// A zero rate is treated as missing, which also keeps the inverse below from dividing by
		// zero.
		if (rate != null && rate.getRate() != null && rate.getRate() != 0) {
			return rate.getRate();
		}
		rate = findRate(dao, to, from);
		if (rate != null && rate.getRate() != null && rate.getRate() != 0) {
			// Inverse of the stored opposite rate: with only USD -> EUR at 0.8 stored, EUR -> USD
			// gives 1 / 0.8 = 1.25.
			return 1D / rate.getRate();
		}
		// Reached when neither direction has a usable rate valid now.
		throw new BaseException("CURRENCY_RATE_NOT_FOUND", "sr_company_ws.error.currency", "No currency rate " + from + " -> " + to);
	}

	private static Loc_rate findRate(MasterBaseDao dao, String from, String to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("from", from);
		args.addValue("to", to);
		args.addValue("now", new Date());
		// Both bounds are inclusive; when periods overlap, the one starting latest wins.
		return dao.getQueryItem("select * from sr_master.loc_rate where currency_in = :from and currency_out = :to"
				+ " and valid_from <= :now and valid_until >= :now order by valid_from desc limit 1", Loc_rate.class, args);
	}

	public static SmtpConfig getGlobalSmtpConfiguration(MasterBaseDao dao) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("object_key", "global_setting");
		args.addValue("object_type", "veldeza");
		// The global setting row is looked up by a fixed key and type.
		Setting global = dao.getQueryItem("select * from sr_master.setting where object_key = :object_key and object_type = :object_type",
				Setting.class, args);
		// A missing row still gives an SmtpConfig in its initial state, never null.
		SmtpConfig smtp = new SmtpConfig();
		if (global != null) {
			// The "smtp" node is taken from wherever it first appears in the setting, through a
			// depth-first search.
			smtp.initFromGlobalSetting(getNodeByKey(global.getSetting(), "smtp"));
		}
		return smtp;
	}

	// ------------------------------------------------------------------ export

	public static ExportProfileField convertCustomFieldForNoMasterJoin(ExportProfileField field) {
		if (field.getField() != null) {
			// Removes every "sr_master." prefix from the field expression; the field passed in is
			// changed and returned.
			field.setField(field.getField().replace("sr_master.", ""));
		}
		return field;
	}

	/**
	 * The profile's file name (or the given one) with the extension of its format, plus a timestamp
	 * when the profile asks for a serial.
	 */
	public static String getExportFileName(String fileName, ExportProfile profile) {
		// Only these two profile codes get the ".defxml" extension; other XML profiles get ".xml".
		boolean defXml = "DANEA".equalsIgnoreCase(profile.getCode()) || "LIBERTYCOMMERCE".equalsIgnoreCase(profile.getCode());
		if (!StringUtils.isEmpty(profile.getFileName())) {
			// The profile's name replaces the one given, and gets an extension only when it is a
			// defxml profile with a template.
			fileName = profile.getFileName();
			if (!StringUtils.isEmpty(profile.getXmlTemplate()) && !fileName.toLowerCase().endsWith(".defxml") && defXml) {
				fileName = fileName + ".defxml";
			}
		} else if (!StringUtils.isEmpty(profile.getXmlTemplate()) && !fileName.toLowerCase().endsWith("xml")) {
			// Reached when the profile has no name: the check on "xml" also accepts names already
			// ending in ".defxml".
			fileName = fileName + (defXml ? ".defxml" : ".xml");
		} else if (!fileName.toLowerCase().endsWith("csv")) {
			// Neither a profile name nor a template: the name gets ".csv" unless it already ends
			// in "csv".
			fileName = fileName + ".csv";
		}
		// getFileNameAppendSerial() is unboxed here, so a null value would fail.
		if (profile.getFileNameAppendSerial()) {
			String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String ext = FilenameUtils.getExtension(fileName);
			// The timestamp goes before the extension: "orders.csv" becomes
			// "orders_<yyyyMMddHHmmss>.csv". getBaseName also drops any directory part of the
			// name.
			fileName = FilenameUtils.getBaseName(fileName) + "_" + now + (StringUtils.isEmpty(ext) ? "" : "." + ext);
		}
		return fileName;
	}

	/**
	 * Applies the field's default value, length, padding and value operations to an exported value.
	 */
	public static String exportFieldTransform(ExportProfileField field, String value) {
		// A null value is treated as empty, so a default value can still apply.
		value = value != null ? value : "";
		// The default replaces only an empty value, before the length is applied.
		if (StringUtils.isNotEmpty(field.getDefaultValue()) && value.isEmpty()) {
			value = field.getDefaultValue();
		}
		if (field.getLength() != null && field.getLength() > 0) {
			// With a length, longer values are cut and shorter ones padded: length 5, padding "0",
			// align "left" turns "42" into "00042".
			if (value.length() > field.getLength()) {
				value = value.substring(0, field.getLength());
			}
			// Without a padding char, or with an align other than "left" or "right", a short value
			// stays short.
			if (StringUtils.isNotEmpty(field.getPaddingChar())) {
				if ("right".equals(field.getPaddingAlign())) {
					value = StringUtils.rightPad(value, field.getLength(), field.getPaddingChar());
				} else if ("left".equals(field.getPaddingAlign())) {
					value = StringUtils.leftPad(value, field.getLength(), field.getPaddingChar());
				}
			}
		}
		// Operations run in order, each on the value that earlier matches left, so a later rule
		// can test an earlier replacement.
		if (field.getOperations() != null) {
			for (ExportProfileFieldOperation op : field.getOperations()) {
				String operation = op.getOperation();
				String compare = op.getCompareValue();
				// An operation without a name or compare value is skipped.
				if (operation == null || compare == null) {
					continue;
				}
				int cmp;
				// Two numbers compare by value: "10" is greater than "9.5", while as text "10"
				// would sort first.
				if (NumberUtils.isCreatable(value) && NumberUtils.isCreatable(compare)) {
					cmp = NumberUtils.createBigDecimal(value).compareTo(NumberUtils.createBigDecimal(compare));
				} else {
					// Otherwise the comparison is plain text order, which is case-sensitive.
					cmp = value.compareTo(compare);
				}
				boolean match;
				switch (operation) {
				case "eq":
				// "=" is accepted as a second spelling of "eq", as "beginsWith" is of "startsWith"
				// below.
				case "=":
					match = cmp == 0;
					break;
				case "lt":
					match = cmp < 0;
					break;
				case "gt":
					match = cmp > 0;
					break;
				case "le":
					match = cmp <= 0;
					break;
				case "ge":
					match = cmp >= 0;
					break;
				case "contains":
					match = value.contains(compare);
					break;
				case "startsWith":
					match = value.startsWith(compare);
					break;
				case "beginsWith":
					match = value.startsWith(compare);
					break;
				case "regexp":
					// Matches when removing every match of the pattern changes the text, that is,
					// when the pattern matches some non-empty part of it.
					match = !value.equals(value.replaceAll(compare, ""));
					break;
				default:
					// An unknown operation never matches, so the value is kept.
					match = false;
				}
				if (match) {
					// A match replaces the whole value with the operation's value.
					value = op.getValue();
				}
			}
		}
		return value;
	}

	/**
	 * Replaces each "#key#" (case-insensitive) with the value the key's getter returns on the object.
	 */
	public static String fillTemplate(String template, Object object, Map<String, Method> interpolationMap) {
		// Nothing to fill leaves the template as it is.
		if (template == null || object == null || interpolationMap == null) {
			return template;
		}
		String res = template;
		for (Map.Entry<String, Method> e : interpolationMap.entrySet()) {
			Object value;
			try {
				// Each method is called with no arguments on the object; a failing getter is
				// logged and its placeholder left as it is.
				value = e.getValue().invoke(object);
			} catch (ReflectiveOperationException | IllegalArgumentException ex) {
				logger.warn("Unable to read {} for template", e.getKey(), ex);
				continue;
			}
			// The key is quoted, so characters like "." or "$" in it are taken literally; with key
			// "name", "#NAME#" and "#name#" are both replaced.
			res = Pattern.compile("#" + Pattern.quote(e.getKey()) + "#", Pattern.CASE_INSENSITIVE)
					.matcher(res).replaceAll(Matcher.quoteReplacement(value != null ? value.toString() : ""));
		}
		return res;
	}

	// ------------------------------------------------------------------ json (org.json)

	/**
	 * The value as text; "" when the object or the key is missing (never null).
	 */
	public static String getStringIfSet(JSONObject json, String key) {
		// The two-argument form uses "" as the default.
		return getStringIfSet(json, key, "");
	}

	public static String getStringIfSet(JSONObject json, String key, String defaultValue) {
		// A key whose value is JSON null counts as missing.
		if (json == null || !json.has(key) || json.isNull(key)) {
			return defaultValue;
		}
		// Non-string values come back as their JSON text, such as "5" or "true".
		return json.get(key).toString();
	}

	public static Integer getIntIfSet(JSONObject json, String key) {
		// Null means missing or JSON null; any other value goes through optInt.
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		// optInt gives 0 for a value it cannot read as a number.
		return json.optInt(key);
	}

	public static JSONObject getObjIfSet(JSONObject json, String key) {
		if (json == null || !json.has(key)) {
			return null;
		}
		// A value that is not an object, JSON null included, gives null.
		return json.optJSONObject(key);
	}

	public static JSONArray getArrayIfSet(JSONObject json, String key) {
		if (json == null || !json.has(key)) {
			return null;
		}
		// A value that is not an array gives null.
		return json.optJSONArray(key);
	}

	/**
	 * A single value is wrapped in a one-element array (XML converted to JSON gives either form).
	 */
	public static JSONArray getJSONArray(Object input) {
		if (input instanceof JSONArray) {
			return (JSONArray) input;
		}
		JSONArray ret = new JSONArray();
		// A null input gives an empty array rather than one holding null.
		if (input != null) {
			ret.put(input);
		}
		return ret;
	}

	/**
	 * An empty array when the key is missing.
	 */
	public static JSONArray getJSONArray(JSONObject input, String key) {
		if (input == null || !input.has(key)) {
			return new JSONArray();
		}
		// A JSON null under the key is not null in Java, so it ends up as a one-element array.
		return getJSONArray(input.get(key));
	}

	public static <T> T convert(JsonNode data, Class<T> clazz) {
		// Uses the shared mapper, so unknown properties in the data are ignored.
		return mapper.convertValue(data, clazz);
	}

	public static <T> List<T> emptyIfNull(List<T> list) {
		// The empty list is a new mutable list, not a shared one.
		return list != null ? list : new ArrayList<>();
	}

	public static <T, R> R getOrDefault(T object, Function<T, R> getter, R defaultValue) {
		// The getter is not called on a null object; a null from the getter also gives the
		// default.
		if (object == null) {
			return defaultValue;
		}
		R value = getter.apply(object);
		return value != null ? value : defaultValue;
	}

	// ------------------------------------------------------------------ exceptions

	public static String exceptionMessage(Throwable ex) {
		// Includes the stack trace by default.
		return exceptionMessage(ex, true);
	}

	public static String exceptionMessage(Throwable ex, boolean includeStack) {
		if (ex == null) {
			return "";
		}
		// For a BaseException the original message is used instead of the localized one.
		String message = ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage();
		// Message, platform line separator, then the full stack trace.
		return includeStack ? String.format("%s %n %s", message, com.google.common.base.Throwables.getStackTraceAsString(ex)) : message;
	}

	/**
	 * The messages of the exception and of all its causes, one per line.
	 */
	public static String exceptionNestedMessage(Throwable ex, boolean includeStack) {
		if (ex == null) {
			return "";
		}
		// Guava's causal chain starts with the exception itself and follows getCause to the root,
		// e.g. "IOException: read failed\nSocketException: reset".
		String res = com.google.common.base.Throwables.getCausalChain(ex).stream()
				.map(t -> t.getClass().getSimpleName() + ": " + (t instanceof BaseException ? ((BaseException) t).getOriginalMessage() : t.getLocalizedMessage()))
				.collect(Collectors.joining("\n"));
		// Only the stack of the outer exception is appended; it already prints the causes.
		return includeStack ? res + "\n" + com.google.common.base.Throwables.getStackTraceAsString(ex) : res;
	}

	// ------------------------------------------------------------------ strings

	/**
	 * First name and the rest: "Mario De Rossi" gives ["Mario", "De Rossi"], "Mario" gives ["Mario"].
	 */
	public static String[] splitName(String name) {
		// Blank or null input gives an empty array, not [""].
		if (StringUtils.isBlank(name)) {
			return new String[0];
		}
		// Splits once on the first whitespace run after trimming; whitespace inside the rest is
		// kept as it is.
		return name.trim().split("\\s+", 2);
	}

	public static String getMD5(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			// The input is hashed as UTF-8 bytes, and each byte becomes two lower-case hex digits,
			// 32 characters in all.
			for (byte b : md.digest(value.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isValidEmailAddress(String email) {
		if (StringUtils.isBlank(email)) {
			return false;
		}
		try {
			// Strict parsing rejects many malformed forms at once.
			InternetAddress address = new InternetAddress(email, true);
			address.validate();
			return email.equals(address.getAddress()) && address.getAddress().substring(address.getAddress().indexOf('@') + 1).contains(".");
		} catch (AddressException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ dates

	private static Date add(Date date, int field, int amount) {
		// Calendar uses the default time zone, which matters for day and month steps across
		// daylight-saving changes.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.add clamps the day: the 31st plus one month in a 30-day month gives the 30th.
		c.add(field, amount);
		return c.getTime();
	}

	public static Date dateAddDay(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date dateAddMonth(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date dateAddMinute(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	/**
	 * Whole days from one date to the other (negative when "to" comes first).
	 */
	public static long dateDiffDays(Date from, Date to) {
		// Computed from milliseconds and truncated toward zero: 36 hours gives 1, minus 36 hours
		// gives -1, and a 23-hour span gives 0.
		return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}

	/**
	 * Midnight in the default time zone; the date passed in is not changed.
	 */
	public static Date setStartOfTheDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * The last millisecond of the day in the default time zone, for inclusive end bounds.
	 */
	public static Date setEndOfTheDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}

	/**
	 * A date as ISO-8601 UTC ("yyyy-MM-dd'T'HH:mm:ss'Z'"); other values as their text.
	 */
	public static String date2iso(Object input) {
		if (input instanceof Date) {
			// A new formatter on each call, since SimpleDateFormat is not safe to share between
			// threads.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Formatted in UTC, so the literal 'Z' matches the time shown.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.format((Date) input);
		}
		// A null input gives "" rather than "null".
		return input != null ? input.toString() : "";
	}

	// ------------------------------------------------------------------ external commands

	public static String getMySqlCommand() {
		// A system property overrides the command; without one, the bare command name is used.
		return System.getProperty("sr.command.mysql", "mysql");
	}

	public static String getMySqlDumpCommand() {
		return System.getProperty("sr.command.mysqldump", "mysqldump");
	}

	public static String getMySqlDiffCommand() {
		return System.getProperty("sr.command.mysqldiff", "mysqldiff");
	}

	public static String getSshCommand() {
		return System.getProperty("sr.command.ssh", "ssh");
	}

	// ------------------------------------------------------------------ http

	/**
	 * Opens the connection described by the settings (query parameters url-encoded) and writes the
	 * payload when there is one.
	 */
	public static HttpURLConnection initHTTPConnection(ProtocolSettings settings) throws IOException {
		StringBuilder url = new StringBuilder(settings.getUrl());
		JSONObject params = settings.getQueryParams();
		if (params != null && params.length() > 0) {
			// Keys are sorted so the query is built the same way each time, and keys and values
			// are URL-encoded as UTF-8: {b: 2, a: "x y"} gives "a=x+y&b=2".
			String query = params.keySet().stream().sorted()
					.map(k -> URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params.get(k).toString(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			// Appends with "&" when the URL already has a query.
			url.append(url.indexOf("?") < 0 ? "?" : "&").append(query);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		// Method and timeouts are set before the output stream is opened, because opening it
		// starts the request and they can no longer change after that.
		conn.setRequestMethod(settings.getMethod());
		conn.setConnectTimeout(settings.getConnectTimeout());
		conn.setReadTimeout(settings.getReadTimeout());
		// A payload turns on output even when the settings do not ask for it; setDoOutput must
		// come before getOutputStream.
		boolean output = settings.isDoOutput() || settings.getPayload() != null;
		conn.setDoOutput(output);
		if (settings.getPayload() != null) {
			// The stream is closed after the write; the caller reads the response from the
			// returned connection.
			try (OutputStream os = conn.getOutputStream()) {
				os.write(settings.getPayload());
			}
		}
		return conn;
	}

	// ------------------------------------------------------------------ mail

	public static void sendEmail(String host, String port, boolean ssl, boolean auth, String username, String password,
			String from, String[] to, String subject, boolean html, String body) {
		// No STARTTLS setting, no cc, no plain-text part and no attachments.
		sendEmail(host, port, ssl, null, auth, username, password, from, to, null, subject, html, body, null, null);
	}

	public static void sendEmail(String host, String port, boolean ssl, boolean auth, String username, String password,
			String from, String[] to, String subject, boolean html, String body, String text, List<File> attachments) {
		// Same as the shorter overload but with a plain-text part and attachments.
		sendEmail(host, port, ssl, null, auth, username, password, from, to, null, subject, html, body, text, attachments);
	}

	/**
	 * starttls: "auto" (use it when offered), "true"/"required", anything else off. A failure is a
	 * BaseException holding the MessagingException.
	 */
	public static void sendEmail(String host, String port, boolean ssl, String starttls, boolean auth, String username,
			String password, String from, String to, String cc, String subject, boolean html, String body, String text,
			List<File> attachments) {
		// A single recipient and cc are wrapped in arrays; a null "to" becomes an array holding
		// null, which joinAddresses drops.
		sendEmail(host, port, ssl, starttls, auth, username, password, from, new String[] { to },
				cc != null ? new String[] { cc } : null, subject, html, body, text, attachments);
	}

	private static void sendEmail(String host, String port, boolean ssl, String starttls, boolean auth, String username,
			String password, String from, String[] to, String[] cc, String subject, boolean html, String body, String text,
			List<File> attachments) {
		// Every MessagingException, including a failed attachment, reaches callers as a
		// BaseException that keeps it as the cause.
		try {
			send(host, port, ssl, starttls, auth, username, password, from, to, cc, subject, html, body, text, attachments);
		} catch (MessagingException e) {
			throw new BaseException("EMAIL_SEND_ERROR", "sr_company_ws.error.email", "Unable to send email \"" + subject + "\": " + e.getMessage(), e);
		}
	}

	private static void send(String host, String port, boolean ssl, String starttls, boolean auth, String username,
			String password, String from, String[] to, String[] cc, String subject, boolean html, String body, String text,
			List<File> attachments) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		// A blank port falls back to 465 with SSL and 25 without.
		props.put("mail.smtp.port", StringUtils.defaultIfBlank(port, ssl ? "465" : "25"));
		props.put("mail.smtp.auth", Boolean.toString(auth));
		if (ssl) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		// Enabling STARTTLS alone uses it only when the server offers it; also requiring it makes
		// the send fail otherwise.
		if ("auto".equalsIgnoreCase(starttls)) {
			props.put("mail.smtp.starttls.enable", "true");
		} else if ("true".equalsIgnoreCase(starttls) || "required".equalsIgnoreCase(starttls)) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		// An authenticator is given only when auth is on, and returns the username and password
		// passed in.
		Session session = auth ? Session.getInstance(props, new javax.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		}) : Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// Recipients are joined into one comma list and parsed together, so one malformed address
		// fails the whole send.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(joinAddresses(to)));
		if (cc != null && cc.length > 0) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(joinAddresses(cc)));
		}
		// The subject is encoded as UTF-8 so accented text survives.
		message.setSubject(subject, StandardCharsets.UTF_8.name());
		message.setSentDate(new Date());

		MimeBodyPart content = new MimeBodyPart();
		if (html) {
			// Plain text is added first and HTML last, so clients that can render HTML show that
			// part.
			MimeMultipart alternative = new MimeMultipart("alternative");
			MimeBodyPart plain = new MimeBodyPart();
			// Without a given text, the plain part is the body with tags stripped: "<p>Hi</p>"
			// gives "Hi".
			plain.setText(text != null ? text : body.replaceAll("<[^>]*>", ""), StandardCharsets.UTF_8.name());
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(body, "text/html; charset=UTF-8");
			alternative.addBodyPart(plain);
			alternative.addBodyPart(htmlPart);
			content.setContent(alternative);
		} else {
			// For a non-HTML mail, the given text wins over the body.
			content.setText(text != null ? text : body, StandardCharsets.UTF_8.name());
		}
		// The message is always multipart/mixed: the content first, then one part per attachment.
		Multipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(content);
		if (attachments != null) {
			for (File f : attachments) {
				MimeBodyPart attachment = new MimeBodyPart();
				try {
					attachment.attachFile(f);
				} catch (IOException e) {
					// Wrapped so that the caller's single MessagingException handler also covers
					// unreadable files.
					throw new MessagingException("Unable to attach " + f, e);
				}
				mixed.addBodyPart(attachment);
			}
		}
		message.setContent(mixed);
		// Connects with the session's properties and sends in one step.
		Transport.send(message);
	}

	private static String joinAddresses(String[] addresses) {
		return Arrays.stream(addresses).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
	}
}
