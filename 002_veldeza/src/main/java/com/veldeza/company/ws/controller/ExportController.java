/*
 * Spring REST controller for the logged-in company's exports: it stores custom export profiles as
 * JSON inside the company setting, serves field lists from the shared meta_template setting, and
 * turns billing, courier, supplier, fee and generic profiles into downloadable files. Profile
 * builders read a company row's JSON definition into an ExportProfile. Data builders turn the
 * profile's fields into SQL projection strings and run them through orderDAO. Download endpoints
 * pass the resulting MetaDataBundle to commonUtils for rendering, while the matching check
 * endpoints run the same lookups to return counts and warnings before the download. Shipment
 * endpoints queue shipment requests, merge stored PDF manifests and build tracking pages, and most
 * endpoints reject requests without a login with a WebBaseException that still carries HTTP 200.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.veldeza.billing.BillingDriver;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.core.ExportDataRunRequestBuilder;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.ProfileDownloadResult;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.db.master.Billing;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Supplier;
import com.veldeza.common.model.json.BillingOptions;
import com.veldeza.common.model.json.ShippingInfoDriverInfo;
import com.veldeza.company.ws.dao.Company_billingDAO;
import com.veldeza.company.ws.dao.Company_courierDAO;
import com.veldeza.company.ws.dao.Company_supplierDAO;
import com.veldeza.company.ws.dao.CustomerDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.exceptions.ApplicationErrorException;
import com.veldeza.company.ws.service.BillingService;
import com.veldeza.company.ws.service.CourierService;
import com.veldeza.company.ws.service.ExportService;
import com.veldeza.company.ws.service.SupplierService;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.BillingDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.CourierDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.SupplierDAO;
import com.veldeza.master.ws.model.JsonSettingInstance;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ExportController {

	private static final Logger						logger							= LoggerFactory.getLogger(ExportController.class.getName());

	@Value("${default.start}")
	private Long									defaultStart;

	@Value("${default.limit}")
	private Integer									defaultLimit;

	// Request session that supplies login state, the current Company and the account; most
	// endpoints read it before doing anything else, and the company it returns decides which
	// database name replaces the sr_company prefix in SQL.
	@Autowired
	private SessionManager							session;

	@Autowired
	private SettingDAO								settingDAO;

	@Autowired
	private CompanyDAO								companyDAO;

	@Autowired
	private Company_courierDAO						companyCourierDAO;

	@Autowired
	private CourierDAO								courierDAO;

	@Autowired
	private SupplierDAO								supplierDAO;

	@Autowired
	private Company_supplierDAO						companySupplierDAO;

	@Autowired
	private BillingDAO								billingDAO;

	@Autowired
	private Company_billingDAO						companyBillingDAO;

	// Same bean type as webCommonUtils below; this reference is used for translations, admin
	// notification mails, global property lookups, profile lookups and file rendering, while
	// webCommonUtils is used for permission checks and timezone mapping.
	@Autowired
	private WebCommonUtils							commonUtils;

	@Autowired
	private OrderDAO								orderDAO;

	@Autowired
	private CustomerDAO								customerDAO;

	@Autowired
	private ProductDAO								productDAO;

	@Autowired
	private ExportService							exportService;

	@Autowired
	private BillingService							billingService;

	@Autowired
	private CourierService							courierService;

	@Autowired
	private WebCommonCore							webCommonCore;

	@Autowired
	private WebCommonUtils							webCommonUtils;

	@Autowired
	private SupplierService							supplierService;

	// Raw-query DAO whose target database is switched with setDbName to the company's schema just
	// before the shipment and tracking queries that use it.
	@Autowired
	@Qualifier("sr_company_baseDao")
	@Deprecated
	private CompanyBaseDao							companyBaseDAO;

	// Lists the profiles a user can choose for one export type: a fixed first entry, then one {id,
	// name} pair per saved profile, where id is the profile's key and name its label.
	@GetMapping("/export/profiles/{type}")
	public ResponseEntity<Response<ArrayNode>> getProfiles(@PathVariable String type, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		// The first entry always has id "default", the key that the field endpoints treat as
		// "build from the template" rather than "load a saved profile".
		ArrayNode profiles = JsonNodeFactory.instance.arrayNode();
		ObjectNode newProfile = JsonNodeFactory.instance.objectNode();
		String newProfileText = commonUtils.translate("NEW_ORDER_EXPORT_PROFILE", "sr_company_ws.message.export_profiles", new Object[] {},
				"New Export Profile");
		newProfile.put("id", "default");
		newProfile.put("name", newProfileText);
		profiles.add(newProfile);
		Company company = session.getCompany();
		logger.trace("company: [{}]", company.getSetting());
		String context = exportService.getContext(type);
		// The saved profiles of a type live under one export-profiles entry keyed
		// context-type-export-custom, for example c-order-export-custom when getContext returns c
		// for type "order"; when no such entry exists only the default entry is returned.
		JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"), context + "-" + type + "-export-custom");
		logger.trace("profilesNodeEntry: [{}]", profilesNodeEntry);
		if (profilesNodeEntry != null) {
			JsonNode profilesNode = profilesNodeEntry.get("children");
			logger.trace("profilesNode: [{}]", profilesNode);
			if (profilesNode != null) {
				ObjectMapper mapper = new ObjectMapper();
				// Converting to ArrayNode lets the loop read each child's key and label directly;
				// every saved child is expected to carry both.
				ArrayNode oprofilesNode = mapper.convertValue(profilesNode, ArrayNode.class);
				for (JsonNode profile : oprofilesNode) {
					ObjectNode oprofile = JsonNodeFactory.instance.objectNode();
					oprofile.put("id", profile.get("key").asText());
					oprofile.put("name", profile.get("label").asText());
					profiles.add(oprofile);
				}
			}
		}
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(true);
		res.setRoot(profiles);
		res.setPagination(pagination);
		return new ResponseEntity<Response<ArrayNode>>(res, HttpStatus.OK);
	}

	// Same response as the plain fields endpoint; the "choose" path only differs in URL.
	@GetMapping("/export/profile/{type}/{key}/fields/choose")
	public Object getProfileFieldsChoose(@PathVariable String type, @PathVariable String key, Pagination pagination) throws WebBaseException {
		return this.getProfileFields(type, key, pagination);
	}

	// Returns the field rows of one profile plus a separate "setting" object: keys "0" and
	// "default" (case-insensitive) build them from the meta_template setting, any other key loads
	// the matching saved profile of the company.
	@GetMapping("/export/profile/{type}/{key}/fields")
	public Object getProfileFields(@PathVariable String type, @PathVariable String key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		// The Response object is later converted to an ObjectNode so that "setting" can sit next
		// to root and pagination at the top level of the JSON.
		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		String context = exportService.getContext(type);

		// Saved-profile branch; a non-default key requires the company to already hold the
		// context-type-export-custom entry for this type.
		if (!key.equals("0") && !key.equalsIgnoreCase("default")) {
			Company company = session.getCompany();
			JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"), context + "-" + type + "-export-custom");
			JsonNode profilesNode = profilesNodeEntry.get("children");
			logger.trace("profilesNode: {}", profilesNode);
			ArrayNode oprofilesNode = mapper.convertValue(profilesNode, ArrayNode.class);
			for (JsonNode profile : oprofilesNode) {
				if (profile.get("key").asText().equals(key)) {
					// A saved profile's "value" is itself a JSON string: once parsed, its "value"
					// is another JSON string with the settings and its "children" holds the field
					// rows, so settings are decoded twice.
					String snode = profile.get("value").asText();
					try {
						JsonNode node = mapper.readValue(snode, JsonNode.class);
						logger.trace("profile: {}", profile);
						JsonNode _setting = node.get("value");
						if (_setting != null)
							setting = mapper.readValue(_setting.asText(), ObjectNode.class);
						JsonNode fields = node.get("children");
						logger.trace("fields: {}", fields);
						for (JsonNode field : fields)
							oFields.add(field);
					} catch (Exception e) {
						String message = "Unable to get " + type + " profile Fields for key " + key + ": " + e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				}
			}
		} else {
			// Template branch: the global meta_template setting holds, among its children, an
			// entry per context and type whose allowedValues list the selectable fields, and an
			// export-profile-custom-defaults entry with default setting values.
			Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
			JsonNode defaultTypedSettings = null;
			JsonNode fields = null;

			defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), context + "-" + type + "-export-custom");
			JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

			logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);

			fields = defaultTypedSettings.get("allowedValues");
			for (JsonNode field : fields) {
				// Each allowed value becomes an editable field row: value becomes the SQL field,
				// label fills both fieldName and header, formatting is left empty and operations
				// is the JSON text "[]", the same string form used by saved profiles.
				ObjectNode oNode = JsonNodeFactory.instance.objectNode();
				oNode.put("id", field.get("id").asText());
				oNode.put("field", field.get("value").asText());
				oNode.put("fieldName", field.get("label").asText());
				oNode.put("header", field.get("label").asText());
				oNode.put("length", 0);
				oNode.put("defaultValue", "");
				oNode.put("paddingChar", "");
				oNode.put("paddingAlign", "");
				oNode.put("operations", "[]");

				oFields.add(oNode);
			}

			for (JsonNode values : defaultTypedSettingsValues.get("children")) {
				String fieldKey = values.get("key").asText();
				// Default setting keys lose their "-custom-" part, so a key like
				// export-profile-custom-charset becomes export-profile-charset in the returned
				// setting object.
				fieldKey = fieldKey.replaceAll("-custom-", "-");
				setting.set(fieldKey, values.get("defaultValue"));
			}
			logger.trace("defaultTypedSettings: {}", defaultTypedSettings);
		}
		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		// Turning the typed Response into a tree is what allows the extra "setting" property to be
		// attached beside it.
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Like getProfileFields but looks for a default template first and only falls back to the
	// company's saved profile when no template matches; the lookup order is key-derived, then
	// type-derived, then the plain type entry for keys "0" and "default".
	@GetMapping("/export/profile/{type}/{key}/fields/default")
	public Object getProfileFieldsDefault(@PathVariable String type, @PathVariable String key, Pagination pagination) throws WebBaseException {
		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		String context = exportService.getContext(type);
		boolean found = false;
		Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
		JsonNode defaultTypedSettings = null;
		JsonNode fields = null;
		// The part of the key after the first "_" names the template: key abc_order gives
		// c-order-default-export-custom for context c, and a key with no "_" is used whole.
		int split = key.indexOf("_");
		String k = context + "-" + key.substring(split < 0 ? 0 : split + 1) + "-default-export-custom";
		defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), k);
		// Second try uses the type up to its first "-": type courier-x gives
		// c-courier-default-export-custom.
		if (defaultTypedSettings == null) {
			split = type.indexOf("-");
			k = context + "-" + type.substring(0, split < 0 ? type.length() - 1 : split) + "-default-export-custom";
			defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), k);
		}
		// The plain context-type-export-custom entry is used as template only for keys "0" and
		// "default", matching getProfileFields.
		if ((key.equals("0") || key.equalsIgnoreCase("default")) && defaultTypedSettings == null) {
			String settingsKey = context + "-" + type + "-export-custom";
			defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), settingsKey);
		}
		// A template was found: build the rows and default settings exactly as the template branch
		// of getProfileFields does.
		if (defaultTypedSettings != null) {
			JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");
			logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
			fields = defaultTypedSettings.get("allowedValues");
			for (JsonNode field : fields) {
				ObjectNode oNode = JsonNodeFactory.instance.objectNode();
				oNode.put("id", field.get("id").asText());
				oNode.put("field", field.get("value").asText());
				oNode.put("fieldName", field.get("label").asText());
				oNode.put("header", field.get("label").asText());
				oNode.put("length", 0);
				oNode.put("defaultValue", "");
				oNode.put("paddingChar", "");
				oNode.put("paddingAlign", "");
				oNode.put("operations", "[]");
				oFields.add(oNode);
			}
			for (JsonNode values : defaultTypedSettingsValues.get("children")) {
				String fieldKey = values.get("key").asText();
				fieldKey = fieldKey.replaceAll("-custom-", "-");
				setting.set(fieldKey, values.get("defaultValue"));
			}
			logger.trace("defaultTypedSettings: {}", defaultTypedSettings);
			found = true;
		}
		// No template matched, so the key is treated as a saved profile key of the company, with
		// the same double-encoded value parsing as getProfileFields.
		if (!found) {
			Company company = session.getCompany();
			JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"), context + "-" + type + "-export-custom");
			if (profilesNodeEntry != null) {
				JsonNode profilesNode = profilesNodeEntry.get("children");
				logger.trace("profilesNode: {}", profilesNode);
				ArrayNode oprofilesNode = mapper.convertValue(profilesNode, ArrayNode.class);
				for (JsonNode profile : oprofilesNode) {
					if (profile.get("key").asText().equals(key)) {
						String snode = profile.get("value").asText();
						try {
							JsonNode node = mapper.readValue(snode, JsonNode.class);
							logger.trace("profile: {}", profile);
							JsonNode _setting = node.get("value");
							if (_setting != null)
								setting = mapper.readValue(_setting.asText(), ObjectNode.class);
							fields = node.get("children");
							logger.trace("fields: {}", fields);
							for (JsonNode field : fields)
								oFields.add(field);
						} catch (Exception e) {
							String message = "Unable to get " + type + " profile Fields for key " + key + ": " + e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
						}
					}
				}
			}
		}
		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Field rows and settings of a courier profile: key 0 means the default for a courier code,
	// read from the global property export-profile-courier-<code>-defaults, and any other key is a
	// company courier row whose JSON definition holds the profile.
	@GetMapping("/export/profile/courier-{code}/{key}/fields")
	public Object getCourierProfileFields(@PathVariable String code, @PathVariable Long key, Pagination pagination,
			@RequestParam(value = "reset", required = false, defaultValue = "false") Boolean reset) throws WebBaseException {

		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		// Key 0 has no company courier row; reset=true skips the stored global default and
		// rebuilds rows from the meta_template courier template.
		if (key == 0) {
			JsonNode defaultExportProfile = commonUtils.getPropertyValueByKey("global", "export-profile-courier-" + code.toLowerCase() + "-defaults");
			if (reset || defaultExportProfile == null) {
				Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
				JsonNode defaultTypedSettings = null;
				JsonNode fields = null;
				// All couriers share one template entry, post-sales-courier-default-export-custom,
				// whatever the code.
				defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "post-sales-courier-default-export-custom");
				JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

				logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
				fields = defaultTypedSettings.get("allowedValues");
				for (JsonNode field : fields) {
					ObjectNode oNode = JsonNodeFactory.instance.objectNode();
					oNode.put("id", field.get("id").asText());
					oNode.put("field", field.get("value").asText());
					oNode.put("fieldName", field.get("label").asText());
					oNode.put("header", field.get("label").asText());
					oNode.put("length", 0);
					oNode.put("defaultValue", "");
					oNode.put("paddingChar", "");
					oNode.put("paddingAlign", "");
					oNode.put("operations", "[]");
					oFields.add(oNode);
				}
				for (JsonNode values : defaultTypedSettingsValues.get("children")) {
					String fieldKey = values.get("key").asText();
					// Unlike getProfileFields only "-custom" is removed, so a default key ending
					// in -custom loses that suffix and export-profile-custom-charset becomes
					// export-profile-charset.
					fieldKey = fieldKey.replaceAll("-custom", "");
					setting.set(fieldKey, values.get("defaultValue"));
				}
				logger.trace("defaultTypedSettings: {}", defaultTypedSettings);
			} else {
				try {
					// The global default holds two entries per code:
					// courier-setting-<code>-setting with the settings as a JSON string and
					// courier-setting-<code>-fields with the field list as a JSON string.
					JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(defaultExportProfile, "courier-setting-" + code + "-setting");
					logger.trace("jsettingDefinition: {}", jsettingDefinition);
					if (jsettingDefinition != null) {
						try {
							JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
							Iterator<String> it = settingDefinition.fieldNames();
							while (it.hasNext()) {
								String vkey = it.next();
								logger.trace("vkey: {}", vkey);
								// Only setting keys known to ExportProfile.exportMap are copied,
								// and they keep their stored names here, whereas the profile
								// builders rename them to the mapped ExportProfile property.
								if (ExportProfile.exportMap.containsKey(vkey)) {
									logger.trace("key: {} value: {}", vkey, settingDefinition.get(vkey));
									setting.set(vkey, settingDefinition.get(vkey));
								}
							}
						} catch (Exception e) {
							String message = "Unable to get Setting from Global Settings for Default " + code + " Courier: " + e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
						}
					}
					JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(defaultExportProfile, "courier-setting-" + code + "-fields");
					logger.trace("jprofilesNode: {}", jprofilesNode);
					// A missing fields entry throws here; the outer catch mails the error and the
					// response still succeeds, carrying the settings without field rows.
					String sprofilesNode = jprofilesNode.get("value").asText();
					logger.trace("sprofilesNode: {}", sprofilesNode);
					JsonNode fields = mapper.readValue(sprofilesNode, JsonNode.class);
					logger.trace("profilesNode: {}", fields);
					for (JsonNode field : fields)
						oFields.add(field);
				} catch (Exception e) {
					String message = "Unable to get configuration from Global Settings for Default " + code + " Courier: " + e.getLocalizedMessage();
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}
			}

		} else {
			// Company courier branch: same two definition entries as the global default, read from
			// this courier's own definition.
			Company_courier courier = companyCourierDAO.getCourier(key);
			try {
				logger.trace("courierDef: {}", courier.getDefinition());
				JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(courier.getDefinition(), "courier-setting-" + code + "-setting");
				logger.trace("jsettingDefinition: {}", jsettingDefinition);
				if (jsettingDefinition != null) {
					try {
						JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
						Iterator<String> it = settingDefinition.fieldNames();
						while (it.hasNext()) {
							String vkey = it.next();
							logger.trace("vkey: {}", vkey);
							if (ExportProfile.exportMap.containsKey(vkey)) {
								logger.trace("key: {} value: {}", vkey, settingDefinition.get(vkey));
								setting.set(vkey, settingDefinition.get(vkey));
							}
						}
					} catch (Exception e) {
						String message = "Unable to get Order Courier profile Field Settings for key " + key + ": " + e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				}
				// The fields entry is required here as well; when it is missing the catch below
				// mails the error and no rows are returned.
				JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(courier.getDefinition(), "courier-setting-" + code + "-fields");
				logger.trace("jprofilesNode: {}", jprofilesNode);
				String sprofilesNode = jprofilesNode.get("value").asText();
				logger.trace("sprofilesNode: {}", sprofilesNode);
				JsonNode fields = mapper.readValue(sprofilesNode, JsonNode.class);
				logger.trace("profilesNode: {}", fields);
				for (JsonNode field : fields)
					oFields.add(field);
			} catch (Exception e) {
				String message = "Unable to get Order Courier profile Fields for key " + key + ": " + e.getLocalizedMessage();
				commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			}
		}
		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Returns the billing template fields and default settings whatever key and projections are
	// passed, so the client can pick fields for a new billing profile.
	@GetMapping("/export/profile/billing-{code}/{key}/fields/choose")
	public Object getBillingProfileFieldsChoose(@PathVariable String code, @PathVariable Long key, Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
		JsonNode defaultTypedSettings = null;
		JsonNode fields = null;
		// All billing codes share the template entry post-sales-billing-default-export-custom.
		defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "post-sales-billing-default-export-custom");
		JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

		logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
		fields = defaultTypedSettings.get("allowedValues");
		for (JsonNode field : fields) {
			ObjectNode oNode = JsonNodeFactory.instance.objectNode();
			oNode.put("id", field.get("id").asText());
			oNode.put("field", field.get("value").asText());
			oNode.put("fieldName", field.get("label").asText());
			oNode.put("header", field.get("label").asText());
			oNode.put("length", 0);
			oNode.put("defaultValue", "");
			oNode.put("paddingChar", "");
			oNode.put("paddingAlign", "");
			oNode.put("operations", "[]");
			oFields.add(oNode);
		}
		for (JsonNode values : defaultTypedSettingsValues.get("children")) {
			String fieldKey = values.get("key").asText();
			// Default setting keys lose "-billing-<code>": with code abc,
			// export-profile-billing-abc-charset becomes export-profile-charset; the code is used
			// as a regular expression pattern.
			fieldKey = fieldKey.replaceAll("-billing-" + code, "");
			setting.set(fieldKey, values.get("defaultValue"));
		}
		logger.trace("defaultTypedSettings: {}", defaultTypedSettings);

		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Billing counterpart of getCourierProfileFields: key 0 reads the global property
	// export-profile-billing-<code>-defaults (or the template when reset or absent), any other key
	// reads the company billing row's definition.
	@GetMapping("/export/profile/billing-{code}/{key}/fields")
	public Object getBillingProfileFields(@PathVariable String code, @PathVariable Long key, Pagination pagination,
			@RequestParam(value = "reset", required = false, defaultValue = "false") Boolean reset) throws WebBaseException {

		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (key == 0) {
			JsonNode defaultExportProfile = commonUtils.getPropertyValueByKey("global", "export-profile-billing-" + code.toLowerCase() + "-defaults");
			// reset=true or no stored global default falls back to the shared billing template.
			if (reset || defaultExportProfile == null) {
				Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
				JsonNode defaultTypedSettings = null;
				JsonNode fields = null;
				defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "post-sales-billing-default-export-custom");
				JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

				logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
				fields = defaultTypedSettings.get("allowedValues");
				for (JsonNode field : fields) {
					ObjectNode oNode = JsonNodeFactory.instance.objectNode();
					oNode.put("id", field.get("id").asText());
					oNode.put("field", field.get("value").asText());
					oNode.put("fieldName", field.get("label").asText());
					oNode.put("header", field.get("label").asText());
					oNode.put("length", 0);
					oNode.put("defaultValue", "");
					oNode.put("paddingChar", "");
					oNode.put("paddingAlign", "");
					oNode.put("operations", "[]");
					oFields.add(oNode);
				}
				for (JsonNode values : defaultTypedSettingsValues.get("children")) {
					String fieldKey = values.get("key").asText();
					fieldKey = fieldKey.replaceAll("-custom", "");
					setting.set(fieldKey, values.get("defaultValue"));
				}
				logger.trace("defaultTypedSettings: {}", defaultTypedSettings);
			} else {
				try {
					// Same two-entry layout as couriers, with billing-setting-<code>-setting and
					// billing-setting-<code>-fields keys.
					JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(defaultExportProfile, "billing-setting-" + code + "-setting");
					logger.trace("jsettingDefinition: {}", jsettingDefinition);
					if (jsettingDefinition != null) {
						try {
							JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
							Iterator<String> it = settingDefinition.fieldNames();
							while (it.hasNext()) {
								String vkey = it.next();
								logger.trace("vkey: {}", vkey);
								if (ExportProfile.exportMap.containsKey(vkey)) {
									logger.trace("key: {} value: {}", vkey, settingDefinition.get(vkey));
									setting.set(vkey, settingDefinition.get(vkey));
								}
							}
						} catch (Exception e) {
							String message = "Unable to get Setting from Global Settings for Default " + code + " Billing: " + e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
						}
					}
					JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(defaultExportProfile, "billing-setting-" + code + "-fields");
					logger.trace("jprofilesNode: {}", jprofilesNode);
					String sprofilesNode = jprofilesNode.get("value").asText();
					logger.trace("sprofilesNode: {}", sprofilesNode);
					JsonNode fields = mapper.readValue(sprofilesNode, JsonNode.class);
					logger.trace("profilesNode: {}", fields);
					for (JsonNode field : fields)
						oFields.add(field);
				} catch (Exception e) {
					String message = "Unable to get configuration from Global Settings for Default " + code + " Billing: " + e.getLocalizedMessage();
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}
			}

		} else {
			// Company billing branch; any failure while reading the definition, including a
			// missing fields entry, is mailed and leaves the rows empty.
			Company_billing billing = companyBillingDAO.getBilling(key);
			try {
				logger.trace("billingDef: {}", billing.getDefinition());
				JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(billing.getDefinition(), "billing-setting-" + code + "-setting");
				logger.trace("jsettingDefinition: {}", jsettingDefinition);
				if (jsettingDefinition != null) {
					try {
						JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
						Iterator<String> it = settingDefinition.fieldNames();
						while (it.hasNext()) {
							String vkey = it.next();
							logger.trace("vkey: {}", vkey);
							if (ExportProfile.exportMap.containsKey(vkey)) {
								logger.trace("key: {} value: {}", vkey, settingDefinition.get(vkey));
								setting.set(vkey, settingDefinition.get(vkey));
							}
						}
					} catch (Exception e) {
						String message = "Unable to get Order Billing profile Field Settings for key " + key + ": " + e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				}
				JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(billing.getDefinition(), "billing-setting-" + code + "-fields");
				logger.trace("jprofilesNode: {}", jprofilesNode);
				String sprofilesNode = jprofilesNode.get("value").asText();
				logger.trace("sprofilesNode: {}", sprofilesNode);
				JsonNode fields = mapper.readValue(sprofilesNode, JsonNode.class);
				logger.trace("profilesNode: {}", fields);
				for (JsonNode field : fields)
					oFields.add(field);
			} catch (Exception e) {
				String message = "Unable to get configuration from Company Settings for " + code + " Billing key " + key + ": " + e.getLocalizedMessage();
				commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			}

		}
		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Courier counterpart of getBillingProfileFieldsChoose: the template rows of
	// post-sales-courier-default-export-custom with keys stripped of "-courier-<code>",
	// independent of key and projections.
	@GetMapping("/export/profile/courier-{code}/{key}/fields/choose")
	public Object getCourierProfileFieldsChoose(@PathVariable String code, @PathVariable Long key, Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
		JsonNode defaultTypedSettings = null;
		JsonNode fields = null;
		defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "post-sales-courier-default-export-custom");
		JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

		logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
		fields = defaultTypedSettings.get("allowedValues");
		for (JsonNode field : fields) {
			ObjectNode oNode = JsonNodeFactory.instance.objectNode();
			oNode.put("id", field.get("id").asText());
			oNode.put("field", field.get("value").asText());
			oNode.put("fieldName", field.get("label").asText());
			oNode.put("header", field.get("label").asText());
			oNode.put("length", 0);
			oNode.put("defaultValue", "");
			oNode.put("paddingChar", "");
			oNode.put("paddingAlign", "");
			oNode.put("operations", "[]");
			oFields.add(oNode);
		}
		for (JsonNode values : defaultTypedSettingsValues.get("children")) {
			String fieldKey = values.get("key").asText();
			fieldKey = fieldKey.replaceAll("-courier-" + code, "");
			setting.set(fieldKey, values.get("defaultValue"));
		}
		logger.trace("defaultTypedSettings: {}", defaultTypedSettings);

		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Returns the full ExportProfile resolved by commonUtils for context, type and key.
	@GetMapping("/export/profile/{type}/{key}")
	public Object getProfile(@PathVariable String type, @PathVariable String key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		ExportProfile profile;
		try {
			String context = exportService.getContext(type);
			profile = commonUtils.getExportProfile(context, type, key);
		} catch (BaseException be) {
			logger.error("Error getProfile", be);
			// A lookup failure is logged and replaced by an empty ExportProfile, so the client
			// receives success with a blank profile instead of an error.
			profile = new ExportProfile();
		}
		return new ResponseEntity<>(Response.buildSuccess(profile, pagination), HttpStatus.OK);
	}

	// Stores admin-supplied default settings for one code in the global_setting/veldeza row,
	// inside the "export-profile-defaults" array, as an item keyed export-profile-<code>-defaults;
	// runs in the master transaction.
	@PostMapping(value = "/export/profile/{code}/defaults", headers = "Accept=application/json")
	@Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRED)
	public Object updateExportDefaults(@PathVariable String code, @RequestBody List<JsonSettingInstance> setting) throws WebBaseException {

		Response<List<JsonSettingInstance>> res = new Response<List<JsonSettingInstance>>();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		IAccount me = session.getAccount();

		// Only accounts for which isAdmin(true) holds may write; others are logged and get
		// OPERATION_NOT_PERMITTED.
		if (commonUtils.isAdmin(true)) {
			ObjectMapper mapper = new ObjectMapper();
			Setting globalSettings = settingDAO.getSetting("global_setting", "veldeza");
			final String label = "export-profile-defaults";
			// The posted list of setting instances is stored as a JSON tree under the item's
			// value.
			JsonNode newSetting = mapper.convertValue(setting, JsonNode.class);

			// No global setting row yet: a new one is created holding only this item and inserted
			// inside the surrounding transaction.
			if (globalSettings == null) {
				globalSettings = new Setting();
				globalSettings.setModified(new Date());
				globalSettings.setCreated(new Date());
				globalSettings.setObject_key("global_setting");
				globalSettings.setObject_type("veldeza");

				ObjectNode root = JsonNodeFactory.instance.objectNode();
				ArrayNode exportProfileDefaults = JsonNodeFactory.instance.arrayNode();

				JsonSettingInstance item = new JsonSettingInstance();
				item.setKey("export-profile-" + code + "-defaults");
				item.setValue(newSetting);
				item.setChildren(new ArrayList<>());
				JsonNode jitem = mapper.convertValue(item, JsonNode.class);
				exportProfileDefaults.add(jitem);

				root.set(label, exportProfileDefaults);

				globalSettings.setSetting(root.toString());
				if (logger.isTraceEnabled()) {
					logger.trace(root.toString());
					logger.trace(mapper.convertValue(globalSettings, JsonNode.class).toString());
				}
				globalSettings.setCreated(new Date());
				globalSettings.setModified(new Date());
				settingDAO.insertTrxRequired(globalSettings);

			} else {

				// An existing row either lacks the array, which is then created, or has it, in
				// which case the item is replaced or appended.
				ArrayNode exportProfileDefaults = (ArrayNode) globalSettings.getSetting().get(label);

				if (exportProfileDefaults != null) {
					boolean updated = false;
					// The code match is case-insensitive and stops at the first hit, so only the
					// first item with that key is overwritten.
					for (JsonNode profile : exportProfileDefaults) {
						if (profile.get("key").asText().equalsIgnoreCase("export-profile-" + code + "-defaults")) {
							((ObjectNode) profile).set("value", newSetting);
							updated = true;
							break;
						}
					}
					// No item for this code yet, so a new one is appended at the end of the array.
					if (!updated) {
						JsonSettingInstance item = new JsonSettingInstance();
						item.setKey("export-profile-" + code + "-defaults");
						item.setValue(newSetting);
						item.setChildren(new ArrayList<>());
						JsonNode jitem = mapper.convertValue(item, JsonNode.class);
						exportProfileDefaults.add(jitem);
					}
				} else {
					exportProfileDefaults = JsonNodeFactory.instance.arrayNode();
					JsonSettingInstance item = new JsonSettingInstance();
					item.setKey("export-profile-" + code + "-defaults");
					item.setValue(newSetting);
					item.setChildren(new ArrayList<>());
					JsonNode jitem = mapper.convertValue(item, JsonNode.class);
					exportProfileDefaults.add(jitem);
				}
				((ObjectNode) globalSettings.getSetting()).set(label, exportProfileDefaults);
				if (logger.isTraceEnabled()) {
					logger.trace(exportProfileDefaults.toString());
					logger.trace(mapper.convertValue(globalSettings, JsonNode.class).toString());
				}
				// The array is set back on the setting tree above before the row is updated with a
				// fresh modification time.
				globalSettings.setModified(new Date());
				settingDAO.updateTrxRequired(globalSettings.getId(), globalSettings);
			}
			res.setRoot(setting);
			res.setSuccess(true);
		} else {
			// The log names saveSettingById as the method, even though this endpoint is
			// updateExportDefaults.
			logger.warn("User " + me.getId() + " try to access method not allowed: saveSettingById");
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
		}

		return new ResponseEntity<Response<List<JsonSettingInstance>>>(res, HttpStatus.OK);
	}

	// Creates or replaces one saved profile of a type in the company setting and writes the whole
	// company row back; the response root is the stored profile entry.
	@PostMapping(value = "/export/profile/{type}/{key}", headers = "Accept=application/json")
	public Object upsert(@PathVariable String type, @PathVariable String key, @RequestBody JsonNode profileData) throws WebBaseException {

		Response<ObjectNode> res = new Response<ObjectNode>();
		res.setSuccess(false);
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		ObjectMapper mapper = new ObjectMapper();
		ArrayNode profiles = JsonNodeFactory.instance.arrayNode();

		ObjectNode oprofileData = JsonNodeFactory.instance.objectNode();
		// A body key of "new" gets a random UUID key; any other body key stores the profile under
		// the path key instead.
		if (profileData.get("key").asText().equals("new")) {
			String uuid = UUID.randomUUID().toString();
			oprofileData.put("key", uuid);
		} else
			oprofileData.put("key", key);
		oprofileData.put("label", profileData.get("label").asText());
		// The whole posted body is kept as a JSON string in "value", the double-encoded form that
		// getProfileFields parses back.
		oprofileData.put("value", profileData.toString());
		oprofileData.set("children", JsonNodeFactory.instance.arrayNode());
		Company company = session.getCompany();
		String context = exportService.getContext(type);
		// Rebuilds the type's profile list: existing profiles stay in order except one whose key
		// equals the body key, and the new entry goes at the end, so an updated profile moves to
		// the last place.
		JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"), context + "-" + type + "-export-custom");
		if (profilesNodeEntry != null) {
			JsonNode profilesNode = profilesNodeEntry.get("children");
			logger.trace("profilesNode: {}", profilesNode);
			if (profilesNode != null) {
				for (JsonNode profile : profilesNode) {
					logger.trace("checking key: {} against {}", profile, key);
					// Comparison is against the body's key, not the path key; for a body key of
					// "new" nothing matches and every existing profile is kept.
					if (!profile.get("key").asText().equals(profileData.get("key").asText())) {
						logger.trace("inserting profile: {}", profile);
						profiles.add(profile);
					}
				}
				profiles.add(oprofileData);
			}
		} else {
			profiles.add(oprofileData);
		}
		logger.trace("profiles: {}", profiles);
		JsonNode companySetting = company.getSetting();
		// The export-profiles array is rebuilt: every other type's entry is copied and this type's
		// entry is replaced by a freshly built one appended last.
		JsonNode oexportProfiles = companySetting.get("export-profiles");
		ArrayNode exportProfiles = JsonNodeFactory.instance.arrayNode();
		if (oexportProfiles != null) {
			for (JsonNode exportProfile : oexportProfiles) {
				if (!exportProfile.get("key").asText().equals(context + "-" + type + "-export-custom"))
					exportProfiles.add(exportProfile);
			}
		}
		ObjectNode currentProfiles = JsonNodeFactory.instance.objectNode();
		currentProfiles.put("key", context + "-" + type + "-export-custom");
		// Label derived from context and type: context a-b and type order give "A B Order Export
		// Custom".
		currentProfiles.put("label", WordUtils.capitalizeFully(context.replaceAll("-", " ")) + " " + WordUtils.capitalize(type) + " Export Custom");
		currentProfiles.put("value", "");
		currentProfiles.set("children", profiles);
		exportProfiles.add(currentProfiles);
		// The setting tree is copied into an ObjectNode so export-profiles can be replaced before
		// the company row is serialized and updated.
		ObjectNode ocompanySetting = mapper.convertValue(companySetting, ObjectNode.class);
		ocompanySetting.set("export-profiles", exportProfiles);
		logger.trace("data: {}", exportProfiles);
		company.setSetting(ocompanySetting.toString());
		companyDAO.update(company.getId(), company);
		res.setRoot(oprofileData);
		res.setSuccess(true);
		return new ResponseEntity<Response<ObjectNode>>(res, HttpStatus.OK);
	}

	// Removes one saved profile of a type for admins, rebuilding the type entry and the
	// export-profiles array the same way upsert does.
	@DeleteMapping("/export/profile/{type}/{key}")
	public Object deleteExportProfile(@PathVariable String type, @PathVariable String key) throws WebBaseException {
		Response<Object> res = new Response<>();
		res.setSuccess(false);
		if (session.isLogged()) {
			// Uses isAdmin() without the argument passed in updateExportDefaults; non-admins get
			// OPERATION_NOT_PERMITTED with the account error key.
			if (commonUtils.isAdmin()) {
				ObjectMapper mapper = new ObjectMapper();
				ArrayNode profiles = JsonNodeFactory.instance.arrayNode();
				Company company = session.getCompany();
				String context = exportService.getContext(type);
				JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"), context + "-" + type + "-export-custom");
				if (profilesNodeEntry != null) {
					JsonNode profilesNode = profilesNodeEntry.get("children");
					logger.trace("profilesNode: {}", profilesNode);
					if (profilesNode != null) {
						for (JsonNode profile : profilesNode) {
							logger.trace("checking key: {} against {}", profile, key);
							// Every profile with a different key is kept; a key that matches
							// nothing rewrites the list unchanged.
							if (!profile.get("key").asText().equals(key)) {
								logger.trace("inserting profile: {}", profile);
								profiles.add(profile);
							}
						}
					}
				}
				logger.trace("profiles: {}", profiles);
				JsonNode companySetting = company.getSetting();
				JsonNode oexportProfiles = companySetting.get("export-profiles");
				ArrayNode exportProfiles = JsonNodeFactory.instance.arrayNode();

				if (oexportProfiles != null) {
					for (JsonNode exportProfile : oexportProfiles) {
						if (!exportProfile.get("key").asText().equals(context + "-" + type + "-export-custom"))
							exportProfiles.add(exportProfile);
					}
				}
				// The type entry is always written back, so deleting from a company with no entry
				// for this type creates one with an empty children list.
				ObjectNode currentProfiles = JsonNodeFactory.instance.objectNode();
				currentProfiles.put("key", context + "-" + type + "-export-custom");
				// The label here has a fixed "Post Sales" prefix, unlike the context-derived label
				// built by upsert.
				currentProfiles.put("label", "Post Sales " + StringUtils.capitalize(type) + " Export Custom");
				currentProfiles.put("value", "");
				currentProfiles.set("children", profiles);
				exportProfiles.add(currentProfiles);
				ObjectNode ocompanySetting = mapper.convertValue(companySetting, ObjectNode.class);
				ocompanySetting.set("export-profiles", exportProfiles);
				logger.trace("data: {}", exportProfiles);
				company.setSetting(ocompanySetting.toString());
				companyDAO.update(company.getId(), company);
				res.setSuccess(true);
				return new ResponseEntity<Response<Object>>(res, HttpStatus.OK);
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	// Builds a billing ExportProfile from a company billing row: key billing-<id>, name and code,
	// settings renamed through exportMap, the whole definition as extra setting, and fields parsed
	// from the definition.
	private ExportProfile getBillingExportProfile(Long key) {
		ObjectMapper mapper = new ObjectMapper();
		List<ExportProfileField> fields = new ArrayList<>();

		Company_billing billing = companyBillingDAO.getBilling(key);
		Billing baseBilling = billingDAO.getBilling(billing.getBilling());
		// A company billing whose master billing cannot be found yields null; getBillingProfile
		// skips such rows.
		if (baseBilling == null)
			return null;
		ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
		jprofile.put("key", "billing-" + billing.getId());
		jprofile.put("name", billing.getName());
		jprofile.put("code", billing.getCode());
		JsonNode cdefinition = billing.getDefinition();

		// Definition entries are keyed by the master billing code in lower case, e.g.
		// billing-setting-abc-setting for code ABC.
		JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(billing.getDefinition(), "billing-setting-" + baseBilling.getCode().toLowerCase() + "-setting");
		logger.trace("jsettingDefinition: {}", jsettingDefinition);
		if (jsettingDefinition != null) {
			try {
				JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
				Iterator<String> it = settingDefinition.fieldNames();
				while (it.hasNext()) {
					String vkey = it.next();
					logger.trace("vkey: {}", vkey);
					if (ExportProfile.exportMap.containsKey(vkey)) {
						// exportMap turns a stored setting name into the ExportProfile property
						// name, so Jackson's convertValue below fills the matching profile field.
						String tkey = ExportProfile.exportMap.get(vkey);
						jprofile.set(tkey, settingDefinition.get(vkey));
					}
				}
			} catch (Exception e) {
				String message = "Unable to get Order Billing base Profile for key " + key + ": " + e.getLocalizedMessage();
				commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			}
		}
		logger.trace("defaultSettings: {}", cdefinition);
		ExportProfile profile = mapper.convertValue(jprofile, ExportProfile.class);
		// The full definition is kept as extra setting because getFieldNameFromDefinition resolves
		// #name# placeholders against it.
		profile.setExtraSetting(billing.getDefinition());
		logger.trace("getExportProfile for type {} and key {}", billing.getCode(), key);
		try {
			logger.trace("billingDef: {}", billing.getDefinition());
			JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(billing.getDefinition(), "billing-setting-" + baseBilling.getCode().toLowerCase() + "-fields");
			logger.trace("jprofilesNode: {}", jprofilesNode);
			String sprofilesNode = jprofilesNode.get("value").asText();
			logger.trace("sprofilesNode: {}", sprofilesNode);
			JsonNode jfields = mapper.readValue(sprofilesNode, JsonNode.class);
			logger.trace("jfields: {}", jfields);
			for (JsonNode jfield : jfields) {
				// Operations are stored as a JSON string per field; an empty string means no
				// operations and is turned into "[]" before parsing into an array.
				String soperations = jfield.get("operations").asText();
				if (soperations.equals(""))
					soperations = "[]";
				ArrayNode operations = mapper.readValue(soperations, ArrayNode.class);
				ObjectNode oNode = mapper.convertValue(jfield, ObjectNode.class);
				oNode.set("operations", operations);
				logger.trace("field: {}", jfield);
				ExportProfileField field = mapper.convertValue(oNode, ExportProfileField.class);
				fields.add(field);
			}
			profile.setFields(fields);
		} catch (Exception e) {
			String message = "Unable to get Order Billing Profile for key " + key + ": " + e.getLocalizedMessage();
			commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
		}
		return profile;
	}

	private ExportProfile getCourierExportProfile(Long key) {
		ObjectMapper mapper = new ObjectMapper();
		List<ExportProfileField> fields = new ArrayList<>();

		Company_courier courier = companyCourierDAO.getCourier(key);
		Courier baseCourier = courierDAO.getCourier(courier.getCourier());

		ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
		jprofile.put("key", "courier-" + courier.getId());
		jprofile.put("name", courier.getName());
		jprofile.put("description", courier.getDescription());

		JsonNode cdefinition = courier.getDefinition();

		JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(courier.getDefinition(), "courier-setting-" + baseCourier.getCode().toLowerCase() + "-setting");
		logger.trace("jsettingDefinition: {}", jsettingDefinition);
		if (jsettingDefinition != null) {
			try {
				JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
				Iterator<String> it = settingDefinition.fieldNames();
				while (it.hasNext()) {
					String vkey = it.next();
					logger.trace("vkey: {}", vkey);
					if (ExportProfile.exportMap.containsKey(vkey)) {
						String tkey = ExportProfile.exportMap.get(vkey);
						jprofile.set(tkey, settingDefinition.get(vkey));
					}
				}
			} catch (Exception e) {
				String message = "Unable to get Order Courier base Profile for key " + key + ": " + e.getLocalizedMessage();
				commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			}
		}
		logger.trace("defaultSettings: {}", cdefinition);
		ExportProfile profile = mapper.convertValue(jprofile, ExportProfile.class);
		profile.setExtraSetting(courier.getDefinition());
		profile.setCode(baseCourier.getCode().toLowerCase());
		logger.trace("getExportProfile for type {} and key {}", courier.getCode(), key);
		try {
			logger.trace("courierDef: {}", courier.getDefinition());
			JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(courier.getDefinition(), "courier-setting-" + baseCourier.getCode().toLowerCase() + "-fields");
			logger.trace("jprofilesNode: {}", jprofilesNode);
			String sprofilesNode = jprofilesNode.get("value").asText();
			logger.trace("sprofilesNode: {}", sprofilesNode);
			JsonNode jfields = mapper.readValue(sprofilesNode, JsonNode.class);
			logger.trace("jfields: {}", jfields);
			for (JsonNode jfield : jfields) {
				String soperations = jfield.get("operations").asText();
				if (soperations.equals(""))
					soperations = "[]";
				ArrayNode operations = mapper.readValue(soperations, ArrayNode.class);
				ObjectNode oNode = mapper.convertValue(jfield, ObjectNode.class);
				oNode.set("operations", operations);
				logger.trace("field: {}", jfield);
				ExportProfileField field = mapper.convertValue(oNode, ExportProfileField.class);
				fields.add(field);
			}
			profile.setFields(fields);
		} catch (Exception e) {
			String message = "Unable to get Order Courier Profile for key " + key + ": " + e.getLocalizedMessage();
			commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
		}
		return profile;
	}

	// Builds one SQL projection per profile field and queries every matching order through
	// orderDAO.getExportOrders; the extra idForBilled column lets the download mark exported
	// orders as billed.
	private MetaDataBundle getBillingProfileData(Company company, ExportProfile profile, String type, Long key, Pagination pagination) throws BaseException {
		// The pagination is changed in place below, so a null one is rejected at once.
		Preconditions.checkNotNull(pagination);
		List<String> projections = profile.getFields().stream()
				.map(field -> exportService.convertCustomFieldForNoMasterJoin(field))
				.map(field -> {
					// Headers become backquoted aliases: line breaks are dropped, single quotes
					// and backquotes are doubled, so header It's`x gives `It''s``x`.
					String header = field.getHeader().replaceAll("\n", "").replaceAll("'", "''").replaceAll("`", "``");
					String fieldName = field.getField();
					// The pseudo field _value_ exports its default value as a quoted SQL literal:
					// default it's becomes 'it''s', and a null default becomes ''.
					if (fieldName.equals("_value_")) {
						String defaultValue = field.getDefaultValue() != null ? field.getDefaultValue() : "";
						fieldName = "'" + defaultValue.replaceAll("'", "''") + "'";
					} else {
						// A field written as #name# is replaced by the SQL stored under the
						// definition key ending in name; the placeholders below then apply to that
						// SQL too.
						if (fieldName.startsWith("#") && fieldName.endsWith("#")) {
							fieldName = getFieldNameFromDefinition(profile, fieldName);
						}
						// Both spellings of the billing-id placeholder become the company billing
						// key, so a field can refer to the billing being exported.
						fieldName = fieldName.replaceAll("#billingId#", key.toString());
						fieldName = fieldName.replaceAll("#billing-id#", key.toString());
						// The literal sr_company schema prefix is replaced by the company's own
						// database name, e.g. sr_company.order_head.id turns into
						// <db>.order_head.id.
						fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
					}
					return fieldName + " as `" + header + "`";
				}).collect(Collectors.toList());
		// Limit and start of -1 disable paging so every order matching the filters is exported.
		pagination.setLimit(-1);
		pagination.setStart(-1L);
		projections.add("order_head.id AS idForBilled");
		return orderDAO.getExportOrders(profile, pagination, projections);
	}

	// Resolves a #name# placeholder to SQL stored in the profile's extra setting: the hashes are
	// removed and the first definition entry whose key ends with the rest supplies the value.
	private String getFieldNameFromDefinition(ExportProfile profile, String name) {
		// When nothing matches, or the extra setting is not an array, the field becomes the empty
		// SQL literal '' instead of failing the export.
		String fieldName = "''";
		try {
			ArrayNode definitions = ((ArrayNode) profile.getExtraSetting());
			for (JsonNode definition : definitions) {
				if (definition.get("key").asText().endsWith(name.replaceAll("#", ""))) {
					fieldName = definition.get("value").asText();
					break;
				}
			}
		} catch (Exception e) {
			logger.error("error during getFieldNameFromDefinition for profile {} and name {}", profile.getName(), name, e);
		}
		return fieldName;
	}

	// Supplier counterpart of getCourierExportProfile: key supplier-<id>, settings renamed through
	// exportMap, definition kept as extra setting, code and name taken from the master supplier.
	private ExportProfile getSupplierExportProfile(Long key) {
		ObjectMapper mapper = new ObjectMapper();
		List<ExportProfileField> fields = new ArrayList<>();
		Company_supplier supplier = companySupplierDAO.getSupplier(key);
		Supplier baseSupplier = supplierDAO.getSupplier(supplier.getSupplier());

		ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
		jprofile.put("key", "supplier-" + supplier.getId());
		jprofile.put("name", supplier.getName());

		JsonNode cdefinition = supplier.getDefinition();

		JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(supplier.getDefinition(), "supplier-setting-" + baseSupplier.getCode().toLowerCase() + "-setting");
		logger.trace("jsettingDefinition: {}", jsettingDefinition);
		if (jsettingDefinition != null) {
			try {
				JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
				Iterator<String> it = settingDefinition.fieldNames();
				while (it.hasNext()) {
					String vkey = it.next();
					logger.trace("vkey: {}", vkey);
					if (ExportProfile.exportMap.containsKey(vkey)) {
						String tkey = ExportProfile.exportMap.get(vkey);
						jprofile.set(tkey, settingDefinition.get(vkey));
					}
				}
			} catch (Exception e) {
				String message = "Unable to get Order Supplier base Profile for key " + key + ": " + e.getLocalizedMessage();
				commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			}
		}

		logger.trace("defaultSettings: {}", cdefinition);

		ExportProfile profile = mapper.convertValue(jprofile, ExportProfile.class);
		profile.setExtraSetting(supplier.getDefinition());
		profile.setCode(baseSupplier.getCode().toLowerCase());
		// The master supplier's name replaces the company supplier's name set in jprofile, so
		// messages that quote the profile name show the master name.
		profile.setName(baseSupplier.getName());
		logger.trace("getExportProfile for type " + supplier.getCode() + " and key " + key);

		try {
			logger.trace("supplierDef: {}", supplier.getDefinition());
			JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(supplier.getDefinition(), "supplier-setting-" + baseSupplier.getCode().toLowerCase() + "-fields");
			// A supplier without a fields entry keeps the profile without the fields set here;
			// failures are only logged as warnings, not mailed.
			if (jprofilesNode != null) {
				logger.trace("jprofilesNode: {}", jprofilesNode);
				String sprofilesNode = jprofilesNode.get("value").asText();
				logger.trace("sprofilesNode: {}", sprofilesNode);
				JsonNode jfields = mapper.readValue(sprofilesNode, JsonNode.class);
				logger.trace("jfields: {}", jfields);
				for (JsonNode jfield : jfields) {
					String soperations = jfield.get("operations").asText();
					if (soperations.equals(""))
						soperations = "[]";
					ArrayNode operations = mapper.readValue(soperations, ArrayNode.class);
					ObjectNode oNode = mapper.convertValue(jfield, ObjectNode.class);
					oNode.set("operations", operations);
					logger.trace("field: {}", jfield);
					ExportProfileField field = mapper.convertValue(oNode, ExportProfileField.class);
					fields.add(field);
				}
				profile.setFields(fields);
			}
		} catch (Exception e) {
			String message = "Unable to get Order Supplier Profile for key " + key + ": " + e.getLocalizedMessage();
			logger.warn(message);
		}
		return profile;
	}

	// Runs a courier export query and reshapes its rows: builds projections, adds zip filters from
	// the courier definition, queries grouped orders, then fills special columns and splits parcel
	// codes into separate rows.
	private MetaDataBundle getCourierProfileData(Company company, ExportProfile profile, String type, Long key, Pagination pagination) throws BaseException {
		MetaDataBundle ret = null;
		// Holds the header of the field whose SQL mentions segnacolli; empty means no row
		// splitting at the end.
		String keySegnacolli = "";
		List<String> projections = new ArrayList<>();
		for (ExportProfileField field : profile.getFields()) {
			// Headers keep single quotes doubled and line breaks removed here; backquotes are
			// doubled where the alias is written below.
			String header = field.getHeader().replaceAll("\n", "").replaceAll("'", "''");
			String fieldName = field.getField();
			// _value_ fields become quoted literals and #courierId# or #courier-id# become the
			// company courier key, as in the billing projections.
			if (fieldName.equals("_value_")) {
				String defaultValue = field.getDefaultValue() != null ? field.getDefaultValue() : "";
				fieldName = "'" + defaultValue.replaceAll("'", "''") + "'";
			} else {
				fieldName = fieldName.replaceAll("#courierId#", key.toString());
				fieldName = fieldName.replaceAll("#courier-id#", key.toString());
				fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
			}
			projections.add(fieldName + " as `" + header.replaceAll("`", "``") + "`");
			// The check runs on the SQL after substitution; if several fields mention segnacolli
			// the last one's header is kept.
			if (fieldName.contains("segnacolli"))
				keySegnacolli = header;
		}
		// Paging is disabled only when a pagination was passed.
		if (pagination != null) {
			pagination.setLimit(-1);
			pagination.setStart(-1L);
		}

		// Area and branch columns are recognised by field name; when either is present the buyer
		// zip is also selected so the rows can be matched to the permitted zip list afterwards.
		Optional<ExportProfileField> fieldCourierArea = profile.getFields().stream().filter(f -> "Courier Area".equals(f.getFieldName())).findFirst();
		Optional<ExportProfileField> fieldCourierBranch = profile.getFields().stream().filter(f -> "Courier Branch".equals(f.getFieldName())).findFirst();
		// getDeliveryAddressPart is a function of the company database applied to buyer_zip and
		// buyer_zip_dd, selected under the fixed alias buyer_zip_code that the loop below reads.
		if (fieldCourierArea.isPresent() || fieldCourierBranch.isPresent())
			projections.add(
					company.getDb_sr_company() + ".getDeliveryAddressPart("
							+ company.getDb_sr_company() + ".order_head.buyer_zip, "
							+ company.getDb_sr_company() + ".order_head.buyer_zip_dd)"
							+ " as `buyer_zip_code`"
			);


		Company_courier companyCourier = companyCourierDAO.getCourier(key);
		String keyPrefix = "courier-setting-" + companyCourier.getCode().toLowerCase() + "-";
		// Zip lists come from the courier definition as maps from zip code to a list of values;
		// only the keys are used for filtering, while index 1 and 2 of the permitted lists feed
		// the area and branch columns.
		Map<String, List<String>> permittedZipCodes = exportService.getSettingZipCodesMap(companyCourier.getDefinition(), keyPrefix + "permitted-zip-codes");
		Map<String, List<String>> excludedZipCodes = exportService.getSettingZipCodesMap(companyCourier.getDefinition(), keyPrefix + "excluded-zip-codes");
		// A non-empty permitted list restricts the export to orders whose delivery zip is in it.
		if (permittedZipCodes.size() > 0) {
			List<String> includedZips = new ArrayList<>(permittedZipCodes.keySet());
			if (includedZips.size() > 0) {
				Filter filter = new Filter();
				filter.serverCondition().setOperator("custom");
				filter.setTable("order_head");
				filter.setDb(company.getDb_sr_company());
				// The tested zip is buyer_zip_dd when non-empty, otherwise buyer_zip; the
				// sr_company prefix and the named parameter are left in the text and the company
				// database is given through setDb.
				filter.setProperty("if(sr_company.order_head.buyer_zip_dd <> '', sr_company.order_head.buyer_zip_dd, sr_company.order_head.buyer_zip) IN ( :permittedzipcodes )");
				filter.setValue(includedZips);
				pagination.getFilter().add(filter);
			}
		}
		// A non-empty excluded list drops orders whose delivery zip is in it; both filters can
		// apply together.
		if (excludedZipCodes.size() > 0) {
			List<String> excludedZips = new ArrayList<>(excludedZipCodes.keySet());
			if (excludedZips.size() > 0) {
				Filter filter = new Filter();
				filter.serverCondition().setOperator("custom");
				filter.setTable("order_head");
				filter.setDb(company.getDb_sr_company());
				filter.setProperty("if(sr_company.order_head.buyer_zip_dd <> '', sr_company.order_head.buyer_zip_dd, sr_company.order_head.buyer_zip) NOT IN ( :excludedzipcodes )");
				filter.setValue(excludedZips);
				pagination.getFilter().add(filter);
			}
		}

		// The grouped query returns one row per result with values keyed by header, which is why
		// the post-processing below addresses cells by header.
		ret = orderDAO.getExportOrdersGrouped(profile, pagination, projections);

		// For profiles with code MBE the column whose field is the literal 'sottozonaId' is
		// refilled from the delivery zip and country using MbeExportUtils.
		if ("MBE".equalsIgnoreCase(profile.getCode())) {
			Optional<ExportProfileField> fieldSottozonaId = profile.getFields().stream().filter(f -> "'sottozonaId'".equals(f.getField())).findFirst();
			Optional<ExportProfileField> fieldCap = profile.getFields().stream().filter(f -> "Delivery ZIP".equals(f.getFieldName())).findFirst();
			Optional<ExportProfileField> fieldCountryIso2 = profile.getFields().stream().filter(f -> "Delivery Country ISO 2".equals(f.getFieldName())).findFirst();
			if (fieldSottozonaId.isPresent() && fieldCap.isPresent() && fieldCountryIso2.isPresent()) {
				ret.getData().forEach(row -> {
					Object sottozonaValue = row.get(fieldSottozonaId.get().getHeader());
					Object capValue = row.get(fieldCap.get().getHeader());
					Object countryIso2Value = row.get(fieldCountryIso2.get().getHeader());
					// Only rows whose zip and sottozona cells are non-null are rewritten; the
					// country value may be null.
					if (capValue != null && sottozonaValue != null) {
						row.put(fieldSottozonaId.get().getHeader(), MbeExportUtils.mapCapValueToSottozona(countryIso2Value, capValue));
					}
				});
			}
		}

		// Area and branch come from the permitted zip map: a zip mapped to [x, area, branch]
		// writes area into the Courier Area column and branch into the Courier Branch column, and
		// shorter lists leave those cells as queried.
		if (permittedZipCodes != null && (fieldCourierArea.isPresent() || fieldCourierBranch.isPresent())) {
			for (Map<String, Object> row : ret.getData()) {
				// Only string zip values can match the map keys.
				Object capValue = row.get("buyer_zip_code");
				if (capValue != null && capValue instanceof String) {
					if (permittedZipCodes.containsKey(capValue)) {
						List<String> courierInfo = permittedZipCodes.get(capValue);
						if (fieldCourierArea.isPresent() && courierInfo.size() >= 2)
							row.put(fieldCourierArea.get().getHeader(), courierInfo.get(1)); //Area
						if (fieldCourierBranch.isPresent() && courierInfo.size() >= 3)
							row.put(fieldCourierBranch.get().getHeader(), courierInfo.get(2)); //Branch
					}
				}
			}
		}

		// one output row per parcel code in the segnacolli json array
		if (!keySegnacolli.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			List<Map<String, Object>> dataDst = new ArrayList<>();
			List<Map<String, Object>> dataSrc = ret.getData();
			for (Map<String, Object> recordSrc : dataSrc) {
				// Collects the parse error message for this row; empty means the row was handled
				// without error.
				String segnacolloErr = "";
				try {
					// An empty parcel cell keeps the row as it is; a null cell throws and is
					// reported through the error message below.
					if (recordSrc.get(keySegnacolli).toString().equals(""))
						dataDst.add(recordSrc);
					else {
						// A parcel cell holding ["A1","A2"] produces two rows that are copies of
						// the source row with A1 and A2 in that column; an empty array keeps the
						// single row.
						ArrayNode arrSegnacolli = (ArrayNode) mapper.readTree(recordSrc.get(keySegnacolli).toString());
						if (arrSegnacolli.size() == 0)
							dataDst.add(recordSrc);
						else {
							for (JsonNode collo : arrSegnacolli) {
								Map<String, Object> recordDst = new HashMap<>();
								for (String sKey : recordSrc.keySet()) {
									if (sKey.equals(keySegnacolli))
										recordDst.put(sKey, collo.asText());
									else
										recordDst.put(sKey, recordSrc.get(sKey));
								}
								dataDst.add(recordDst);
							}
						}
					}
				} catch (Exception ex) {
					// Text that is not a JSON array, or fails to parse, keeps the row and writes
					// this message into the parcel column so the problem shows in the exported
					// file.
					segnacolloErr = "unable to parse courier_info.segnacolli field: it must be a json array";
				}
				if (!segnacolloErr.equals("")) {
					recordSrc.put(keySegnacolli, segnacolloErr);
					dataDst.add(recordSrc);
				}

			}
			// The expanded list replaces the query result, so the row count can exceed the number
			// of orders.
			ret.setData(dataDst);
		}

		return ret;
	}

	// Renders a billing export, marks the exported orders as billed and streams the file; for two
	// billing codes no file is rendered but the orders are still marked.
	@GetMapping("/export/profile/billing-{type}/{key}/download")
	public Object getBillingProfileDownload(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		try {
			Company company = session.getCompany();
			// getBillingExportProfile can return null when the master billing is missing, which
			// fails here at the first use of the profile.
			ExportProfile profile = this.getBillingExportProfile(key);
			logger.trace("fileName: {}", profile.getFileName());
			String fileName;
			// For these two codes the file name stays empty, which later makes the endpoint return
			// a body-less 200 response instead of a file.
			if (profile.getCode().equalsIgnoreCase("fattureincloud")) {
				fileName = "";
			} else if (profile.getCode().equalsIgnoreCase("MBCFreeshop")) {
				fileName = "";
			} else {
				fileName = exportService.getExportFileName("export_order", profile);
			}
			// The data query uses limit and start -1, so every order matching the request's
			// filters is included.
			MetaDataBundle data = this.getBillingProfileData(company, profile, type, key, pagination);
			if (data == null)
				throw new RuntimeException("Unable to load billing profile data for profile=" + profile + " type=" + type + " key=" + key + " pagination=" + pagination);
			if (data.getData() == null)
				throw new RuntimeException("Billing profile data for profile=" + profile + " type=" + type + " key=" + key + " pagination=" + pagination + " has no Data");
			if (data.getMeta() == null)
				throw new RuntimeException("Billing profile data for profile=" + profile + " type=" + type + " key=" + key + " pagination=" + pagination + " has no Meta");
			Map<String, Object> extra = new HashMap<String, Object>();
			extra.put("company", company);
			List<Long> ids = new ArrayList<>();
			try {
				// Each row's idForBilled value is collected and the column removed from rows and
				// meta, so it never appears in the file; a row without it throws and stops the
				// collection, keeping the ids gathered so far.
				for (Map<String, Object> order : data.getData()) {
					ids.add(Long.parseLong(order.get("idForBilled").toString()));
					order.entrySet().removeIf(field -> "idForBilled".equals(field.getKey()));
				}
				data.getMeta().removeIf(meta -> "idForBilled".equals(meta.getName()));
			} catch (Exception e) {
				logger.warn("Unable to get order id [" + ids.stream().map(id -> id.toString()).collect(Collectors.joining(",")) + "] to billed: " + e.getLocalizedMessage(), e);
			}
			ProfileDownloadResult res;
			// The same two codes skip rendering entirely, so res stays null for them.
			if (profile.getCode().equalsIgnoreCase("fattureincloud")) {
				res = null;
			} else if (profile.getCode().equalsIgnoreCase("MBCFreeshop")) {
				res = null;
			} else {
				res = commonUtils.getProfileDownloadAsInputStream(profile, data, extra);
			}
			try {
				HashMap<String, Object> fields = new HashMap<>();
				// Collected orders get billed = 1 through one upsert; a failure is logged and does
				// not stop the download.
				fields.put("billed", 1);
				orderDAO.upsertOrders(ids, fields);
			} catch (Exception e) {
				logger.error("Unable to update orders [{}] to billed", ids.stream().map(id -> id.toString()).collect(Collectors.joining(",")), e);
			}
			// An empty file name or no rendered result ends with a 200 response whose body is the
			// null result.
			if (fileName.equals("")) {
				return new ResponseEntity(res, HttpStatus.OK);
			} else if (res == null) {
				return new ResponseEntity(res, HttpStatus.OK);
			}
			// Content-Length comes from the rendered result so the stream can be sent with a known
			// size.
			HttpHeaders responseHeaders = this.getExportResponseHeaders(fileName, profile);
			responseHeaders.setContentLength(res.getLength());
			InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());
			return new ResponseEntity<InputStreamResource>(inputStreamResource, responseHeaders, HttpStatus.OK);
		} catch (WebBaseException e) {
			throw e;
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	// Response headers for an export file: a profile with an XML template gives application/xml,
	// other profiles application/csv, both with the profile's charset, and a null profile gives
	// application/octet-stream.
	private HttpHeaders getExportResponseHeaders(String fileName, ExportProfile profile) {
		HttpHeaders responseHeaders = new HttpHeaders();
		String contentType;
		if (profile != null) {
			if (!StringUtils.isEmpty(profile.getXmlTemplate())) {
				contentType = "application/xml; charset=" + profile.getCharsetEncoding();
			} else {
				contentType = "application/csv; charset=" + profile.getCharsetEncoding();
			}
		} else {
			contentType = "application/octet-stream";
		}
		responseHeaders.set("Content-Type", contentType);
		responseHeaders.set("Content-Disposition", "attachment; filename=" + fileName);
		return responseHeaders;
	}

	// Pre-download check for billing: counts the orders that match the request's filters with
	// paging disabled and returns the count plus a translated message.
	@GetMapping("/export/profile/billing-{type}/{key}/download/check")
	public Object getBillingProfileDownloadCheck(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		List<String> messages = new ArrayList<>();
		try {
			// Loading the profile fails early when the company billing or its master billing
			// cannot be found.
			ExportProfile profile = this.getBillingExportProfile(key);
			logger.trace("fileName: {}", profile.getFileName());
			if (pagination != null) {
				pagination.setLimit(-1);
				pagination.setStart(-1L);
			}
			List<OrderView> orders = orderDAO.getOrders(pagination, null);

			Integer counter = orders != null ? orders.size() : 0;
			messages.add(commonUtils.translate("Order count included in export: {0}", "sr_company_ws.message.excluded_orders", new Object[] { counter }));
			Response<Map<String, Object>> res = new Response<>();
			res.setSuccess(true);
			Map<String, Object> root = new HashMap<>();
			root.put("errors", messages);
			root.put("counter", counter);
			res.setRoot(root);
			return new ResponseEntity<Response<Map<String, Object>>>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	// Options for exporting to one billing, delegated to billingService; BaseException keeps HTTP
	// 200, any other failure becomes HTTP 500 with UNABLE_TO_GET_EXPORT_OPTIONS.
	@GetMapping("/export/billing/{id}/options")
	public Object getBillingExportOptions(@PathVariable Long id,
			@RequestParam(value = "operation", required = false) String operation) throws WebBaseException {

		Response<Map<String, Object>> res = new Response<Map<String, Object>>();
		res.setSuccess(false);

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		try {
			res.setRoot(billingService.getBillingExportOptions(id, operation));
			res.setSuccess(true);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_GET_EXPORT_OPTIONS", "sr_company_ws.error.billing", e.getLocalizedMessage(), e);
		}
		return new ResponseEntity<Response<Map<String, Object>>>(res, HttpStatus.OK);

	}

	// Supplier counterpart of getBillingExportOptions, passing code, settings and the reload flag
	// through to supplierService unchanged.
	@GetMapping("/export/supplier/{id}/options")
	public Object getSupplierExportOptions(@PathVariable Long id,
			@RequestParam(value = "code", required = false) String supplierCode,
			@RequestParam(value = "reload", required = false) Boolean reload,
			@RequestParam(value = "settings", required = false) String settings)
			throws WebBaseException {

		Response<Map<String, Object>> res = new Response<Map<String, Object>>();
		res.setSuccess(false);

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		try {
			res.setRoot(supplierService.getSupplierExportOptions(id, supplierCode, settings, reload));
			res.setSuccess(true);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, "UNABLE_TO_GET_EXPORT_OPTIONS", "sr_company_ws.error.supplier", e.getLocalizedMessage(), e);
		}
		return new ResponseEntity<Response<Map<String, Object>>>(res, HttpStatus.OK);
	}

	// Pre-download check for a courier: runs the export query to warn about missing credentials,
	// unmapped sottozona values, tracking code configuration and zip filtering, and returns the
	// order count, excluded order ids and a 0/1 flag for the automatic shipping feature.
	@GetMapping("/export/profile/courier-{type}/{key}/download/check")
	public Object getCourierProfileDownloadCheck(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		// The pagination is both filtered and cloned below, so a missing one is rejected up front.
		if (pagination == null)
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic", "Pagination is null");
		MetaDataBundle excludedData = null;
		Response<Map<String, Object>> res = new Response<>();
		res.setSuccess(false);
		List<String> messages = new ArrayList<>();
		try {
			Company company = session.getCompany();
			ExportProfile profile = this.getCourierExportProfile(key);
			// Fields are converted with convertCustomFieldForNoMasterJoin before any query, as in
			// the download endpoint.
			profile.getFields().forEach(field -> exportService.convertCustomFieldForNoMasterJoin(field));
			logger.trace("fileName: {}", profile.getFileName());
			// the excluded-orders query needs the pagination before the zip filters are added
			Pagination excludedPagination = SerializationUtils.clone(pagination);
			// getCourierProfileData adds the zip filters to this pagination's filter list, so the
			// clone made above stays without them.
			MetaDataBundle data = this.getCourierProfileData(company, profile, type, key, pagination);
			Boolean gspedEnabled = false;
			String gspedClient_id = "";
			String gspedApiKey = "";
			// Credentials for the gsped-prefixed courier keys start from the company's
			// post-sales-qapla setting entries.
			if (company.getSetting() != null && company.getSetting().has("post-sales-qapla")) {
				for (JsonNode entry : company.getSetting().get("post-sales-qapla")) {
					if (entry.has("key")) {
						if (entry.get("key").asText().equalsIgnoreCase("post-sales-qapla-gsped_client_id")) {
							gspedClient_id = entry.get("value").asText();
						} else if (entry.get("key").asText().equalsIgnoreCase("post-sales-qapla-gsped_api_key")) {
							gspedApiKey = entry.get("value").asText();
						}
					}
				}
			}
			String settingKeyPrefix = "courier-setting-" + profile.getCode();
			// The courier definition overrides those credentials when its values are non-empty and
			// alone decides whether the feature is enabled.
			if (profile.getExtraSetting() != null) {
				for (JsonNode entry : profile.getExtraSetting()) {
					if (entry.has("key")) {
						if (entry.get("key").asText().equalsIgnoreCase(settingKeyPrefix + "-gsped-client_id")) {
							gspedClient_id = entry.get("value").asText().equals("") ? gspedClient_id : entry.get("value").asText();
						} else if (entry.get("key").asText().equalsIgnoreCase(settingKeyPrefix + "-gsped-api_key")) {
							gspedApiKey = entry.get("value").asText().equals("") ? gspedApiKey : entry.get("value").asText();
						} else if (entry.get("key").asText().equalsIgnoreCase(settingKeyPrefix + "-gsped-enabled")) {
							gspedEnabled = entry.get("value").asBoolean();
						}
					}
				}
			}
			// Enabled without both credentials sets an exception message on the response; success
			// is set to true again further down while that message stays in the response.
			if (gspedEnabled && (gspedClient_id.equals("") || gspedApiKey.equals(""))) {
				res.setSuccess(false);
				res.setException("client_id and api_key are required to access automatic shipping feature");
			}
			// getCourierProfileData has already mapped sottozona values, so an empty string left
			// in that column means no mapping exists for the row's country and zip; one message is
			// added per such row.
			if ("MBE".equalsIgnoreCase(profile.getCode())) {
				Optional<ExportProfileField> fieldSottozonaId = profile.getFields().stream().filter(f -> "'sottozonaId'".equals(f.getField())).findFirst();
				Optional<ExportProfileField> fieldCap = profile.getFields().stream().filter(f -> "Delivery ZIP".equals(f.getFieldName())).findFirst();
				Optional<ExportProfileField> fieldCountryIso2 = profile.getFields().stream().filter(f -> "Delivery Country ISO 2".equals(f.getFieldName())).findFirst();
				if (fieldSottozonaId.isPresent() && fieldCap.isPresent() && fieldCountryIso2.isPresent()) {
					data.getData().forEach(row -> {
						Object sottozonaValue = row.get(fieldSottozonaId.get().getHeader());
						Object capValue = row.get(fieldCap.get().getHeader());
						Object countryIso2Value = row.get(fieldCountryIso2.get().getHeader());
						if (sottozonaValue != null && String.class.isAssignableFrom(sottozonaValue.getClass()) && Strings.isNullOrEmpty(String.class.cast(sottozonaValue))) {
							messages.add(commonUtils.translate("Some Orders will miss sottozonaId cause missing mapping for {0} {1}",
									"sr_company_ws.message.mbe_sottozoniid", new Object[] { countryIso2Value, capValue }));
						}
					});
				}
			}
			Company_courier companyCourier = companyCourierDAO.getCourier(key);
			String keyPrefix = "courier-setting-" + companyCourier.getCode().toLowerCase() + "-";
			// create-tracking defaults to false when the courier definition lacks it; when true,
			// isTrackingCodeNexiveValid checks the configuration needed to generate tracking
			// codes.
			Boolean createTracking = CommonUtils.searchSettingForEntity(companyCourier.getDefinition(), keyPrefix + "create-tracking", Boolean.FALSE);
			if (Boolean.TRUE.equals(createTracking) && !exportService.isTrackingCodeNexiveValid(companyCourier.getDefinition(), keyPrefix)) {
				messages.add("Some Orders is missing auto generated tracking code. Check the courier configuration (customer-code, document-type fields)");
			}
			res.setSuccess(true);
			// The count comes from a separate order query on the same pagination object that the
			// data query has already used.
			List<OrderView> orders = orderDAO.getOrders(pagination, null);
			Integer counter = orders != null ? orders.size() : 0;
			// A null bundle, rows or meta is reported as everything being removed by the zip
			// filters.
			if (data == null || data.getData() == null || data.getMeta() == null) {
				messages.add(commonUtils.translate("All Orders will be excluded by Zip filters: export will produce an empty set",
						"sr_company_ws.message.excluded_orders", new Object[0]));
			} else {
				Map<String, List<String>> permittedZipCodes = exportService.getSettingZipCodesMap(companyCourier.getDefinition(), keyPrefix + "permitted-zip-codes");
				Map<String, List<String>> excludedZipCodes = exportService.getSettingZipCodesMap(companyCourier.getDefinition(), keyPrefix + "excluded-zip-codes");
				List<String> includedZips = new ArrayList<>(permittedZipCodes.keySet());
				List<String> excludedZips = new ArrayList<>(excludedZipCodes.keySet());
				if (includedZips.size() > 0 || excludedZips.size() > 0) {
					// When the request filters order ids, 5 requested ids against 3 returned rows
					// gives the "some excluded" message; equal counts, or no id filter, give the
					// "only matching orders" message.
					List<Long> requestedIds = this.getOrderHeadFromPagination(pagination);
					if (requestedIds.size() > 0 && data.getData().size() != requestedIds.size()) {
						messages.add(commonUtils.translate("Some Orders will be excluded in export due to Zip filters",
								"sr_company_ws.message.excluded_orders", new Object[0]));
					} else {
						messages.add(commonUtils.translate("Only Orders respecting Zip filters will be exported",
								"sr_company_ws.message.excluded_orders", new Object[0]));
					}
				}
			}
			messages.add(commonUtils.translate("Order count included in export: {0}", "sr_company_ws.message.excluded_orders", new Object[] { counter }));
			res.setSuccess(true);
			Map<String, Object> root = new HashMap<>();
			root.put("errors", messages);
			root.put("counter", counter);
			// The field list is emptied before the excluded-orders query, whose only projection is
			// order_head.id.
			profile.setFields(new ArrayList<ExportProfileField>());
			excludedData = getCourierProfileExcludedData(company, profile, type, key, excludedPagination);
			// Excluded ids are distinct and sorted: rows with ids 7, 3, 7 give [3, 7]; with no zip
			// lists the query is skipped and the list is empty.
			root.put("excluded_ids", excludedData != null && excludedData.getData() != null
					? excludedData.getData().stream().map(d -> Long.valueOf(d.get("id").toString())).distinct().sorted().collect(Collectors.toList())
					: new ArrayList<>());
			root.put("gsped", gspedEnabled ? 1 : 0);
			res.setRoot(root);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
		return new ResponseEntity<Response<Map<String, Object>>>(res, HttpStatus.OK);
	}

	// Renders a courier export file, then sets the courier of every matching order to this company
	// courier key and streams the file.
	@GetMapping("/export/profile/courier-{type}/{key}/download")
	public Object getCourierProfileDownload(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		try {
			Company company = session.getCompany();
			ExportProfile profile = this.getCourierExportProfile(key);
			// Paging is disabled before the order list is read, so every order matching the
			// filters is completed, exported and reassigned.
			if (pagination != null) {
				pagination.setLimit(-1);
				pagination.setStart(-1L);
			}
			List<OrderView> orderViews = orderDAO.getOrders(pagination, null);

			// The service completes the export data for these orders before the profile data is
			// queried.
			exportService.completeCourierExportData(profile, key, orderViews);

			// Field conversion happens after completion and before the file name and data query
			// that use the profile.
			profile.getFields().forEach(field -> exportService.convertCustomFieldForNoMasterJoin(field));
			logger.trace("profile.fileName: {}", profile.getFileName());
			String fileName = exportService.getExportCourierFileName("export_order", profile);
			logger.trace("exportFileName: {}", fileName);
			// The data query runs before the courier assignment below, so it sees each order's
			// previous courier.
			MetaDataBundle data = this.getCourierProfileData(company, profile, type, key, pagination);
			ProfileDownloadResult res = commonUtils.getProfileDownloadAsInputStream(profile, data);
			try {
				List<String> projections = new ArrayList<>();
				projections.add("courier");
				// Only the courier column is written for each order, using the projection list
				// built just above.
				for (Order_head order_head : orderViews) {
					order_head.setCourier(key);
					orderDAO.upsertOrder(order_head, projections);
				}
			} catch (BaseException e) {
				// If an order update fails, the rendered result is closed before the error goes
				// back to the client.
				if (res != null)
					res.close();
				throw new WebBaseException(HttpStatus.OK, e);
			}
			HttpHeaders responseHeaders = this.getExportResponseHeaders(fileName, profile);
			responseHeaders.setContentLength(res.getLength());
			InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());
			return new ResponseEntity<InputStreamResource>(inputStreamResource, responseHeaders, HttpStatus.OK);
		} catch (BaseException e) {
			logger.warn("getCourierProfileDownload [{}] [{}]", type, key, e);
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	// Pre-download check for a supplier: counts matching orders and returns messages that depend
	// on whether the supplier uses automatic management, plus the autoManagement flag when it
	// does.
	@GetMapping("/export/profile/supplier-{type}/{key}/download/check")
	public Object getSupplierProfileDownloadCheck(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		MetaDataBundle data = null;

		Response<Map<String, Object>> res = new Response<>();
		res.setSuccess(false);
		List<String> errors = new ArrayList<>();

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		try {
			Company company = session.getCompany();
			ExportProfile profile = this.getSupplierExportProfile(key);
			logger.trace("fileName: {}", profile.getFileName());
			// The supplier data query receives the pagination before paging is disabled here.
			data = exportService.getSupplierProfileData(company, profile, type, key, pagination);
			if (pagination != null) {
				pagination.setLimit(-1);
				pagination.setStart(-1L);
			}
			List<String> projections = new ArrayList<>();
			projections.add("id");
			// The count query selects only order ids.
			List<OrderView> orders = orderDAO.getOrders(pagination, projections);
			Integer counter = orders != null ? orders.size() : 0;
			// The presence of the general-automatic-management entry in the supplier definition,
			// not its value, switches to the wording for asynchronous processing.
			JsonNode jAutoManagement = CommonUtils.searchSettingForEntity(profile.getExtraSetting(), "supplier-setting-" + profile.getCode() + "-" + "general-automatic-management");
			if (jAutoManagement != null) {
				res.setSuccess(true);
				if (data == null || data.getData() == null || data.getMeta() == null)
					errors.add(commonUtils.translate("There no orders involving  Supplier {0}",
							"sr_company_ws.message.excluded_orders", new Object[] { profile.getName() }));
				else {
					List<Long> requestedIds = this.getOrderHeadFromPagination(pagination);
					// Compares the number of ids requested in the filter with the count of
					// matching orders; 4 requested and 2 found produce the "some orders not
					// involving" message.
					if (requestedIds.size() > 0 && counter != requestedIds.size()) {
						errors.add(commonUtils.translate("Some Orders will not be processed because not involving Supplier {0}",
								"sr_company_ws.message.excluded_orders", new Object[] { profile.getName() }));
					} else {
						errors.add(commonUtils.translate("Only Orders involving Supplier {0} will be processed",
								"sr_company_ws.message.excluded_orders", new Object[] { profile.getName() }));
					}
				}
				if (counter > 0)
					errors.add(commonUtils.translate("Orders that will be processed (operation is done asynchronously and will take some minutes): {0}", "sr_company_ws.message.excluded_orders", new Object[] { counter }));
				res.setSuccess(true);
			} else {
				res.setSuccess(true);
				if (data == null || data.getData() == null || data.getMeta() == null)
					errors.add(commonUtils.translate("There no orders involving  Supplier {0}: export will produce an empty set",
							"sr_company_ws.message.excluded_orders", new Object[] { profile.getName() }));
				else {
					List<Long> requestedIds = this.getOrderHeadFromPagination(pagination);
					if (requestedIds.size() > 0 && counter != requestedIds.size()) {
						errors.add(commonUtils.translate("Some Orders will be excluded in export because not involving Supplier {0}",
								"sr_company_ws.message.excluded_orders", new Object[] { profile.getName() }));
					} else {
						errors.add(commonUtils.translate("Only Orders involving Supplier {0} will be exported",
								"sr_company_ws.message.excluded_orders", new Object[] { profile.getName() }));
					}
				}
				if (counter > 0)
					errors.add(commonUtils.translate("Orders included in export: {0}", "sr_company_ws.message.excluded_orders", new Object[] { counter }));
				res.setSuccess(true);
			}
			Map<String, Object> root = new HashMap<>();
			root.put("errors", errors);
			root.put("counter", counter);
			if (jAutoManagement != null) {
				root.put("autoManagement", 1);
			}
			res.setRoot(root);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
		return new ResponseEntity<Response<Map<String, Object>>>(res, HttpStatus.OK);
	}

	// Reads the ids requested through the first order_head filter on property "id": a single
	// number gives a one-element list and a list of numbers is converted element by element, e.g.
	// [3, 5] gives [3, 5] as longs.
	private List<Long> getOrderHeadFromPagination(Pagination pagination) {
		if (pagination == null)
			return new ArrayList<>();
		// Filters on other tables or properties are ignored; no match, or a null pagination, gives
		// an empty list, which callers read as "no explicit ids".
		for (Filter filter : pagination.getFilter()) {
			if (filter.getTable() != null && filter.getTable().equals("order_head")) {
				if (filter.getProperty().equals("id")) {
					if (filter.getValue() instanceof Number) {
						Number id = (Number) filter.getValue();
						return new ArrayList<>(Arrays.asList(id.longValue()));
					} else {
						// Any non-number value is assumed to be a list of numbers; a different
						// shape fails at the cast or in the stream.
						List<Number> res = (List) filter.getValue();
						return res.stream().map(id -> id.longValue()).collect(Collectors.toList());
					}
				}
			}
		}
		return new ArrayList<>();
	}

	// Supplier download: with automatic management an upload request is queued and an empty-string
	// body returned; otherwise the supplier data is rendered and streamed as a file.
	@GetMapping("/export/profile/supplier-{type}/{key}/download")
	public Object getSupplierProfileDownload(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		ProfileDownloadResult res = null;
		try {
			ExportProfile profile = this.getSupplierExportProfile(key);
			JsonNode jAutoManagement = CommonUtils.searchSettingForEntity(profile.getExtraSetting(), "supplier-setting-" + profile.getCode() + "-" + "general-automatic-management");

			Company company = session.getCompany();
			if (jAutoManagement != null) {
				// The request is created from the company, the company supplier key and the
				// pagination; the last argument is passed as null.
				exportService.createOrdersSupplierUploadRequest(company, key, pagination, null);
				return new ResponseEntity("", HttpStatus.OK);
			} else {
				String fileName = exportService.getExportFileName("export_order", profile);
				MetaDataBundle data = exportService.getSupplierProfileData(company, profile, type, key, pagination);
				res = commonUtils.getProfileDownloadAsInputStream(profile, data);
				HttpHeaders responseHeaders = this.getExportResponseHeaders(fileName, profile);
				responseHeaders.setContentLength(res.getLength());
				InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());

				ResponseEntity<InputStreamResource> responseEntity = new ResponseEntity<InputStreamResource>(
						inputStreamResource,
						responseHeaders,
						HttpStatus.OK
				);

				return responseEntity;
			}
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		} catch (Exception ex) {
			// Failures that are not BaseException are wrapped under
			// EXPORT_ORDERs_SUPPLIER_EXCEPTION, keeping their message and cause.
			throw new WebBaseException(HttpStatus.OK, new BaseException("EXPORT_ORDERs_SUPPLIER_EXCEPTION", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex));
		}
	}

	// Lists every company billing with its profile key and name, code, id, whether BillingDriver
	// reports it needs API management, and the option names it offers.
	@GetMapping("/export/profiles/billing/active")
	public Object getBillingProfile(Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		ArrayNode profiles = JsonNodeFactory.instance.arrayNode();
		MapSqlParameterSource args = new MapSqlParameterSource();
		// Empty query arguments, so only the pagination restricts which billings are read.
		List<Company_billing> billings = companyBillingDAO.getBillings(args, pagination);
		for (Company_billing billing : billings) {
			ExportProfile profile = this.getBillingExportProfile(billing.getId());
			// Billings whose master billing is missing give a null profile and are left out of the
			// list.
			if (profile == null)
				continue;
			ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
			jprofile.put("key", profile.getKey());
			jprofile.put("name", profile.getName());
			jprofile.put("code", billing.getCode());
			jprofile.put("billingId", billing.getId());
			jprofile.put("api_management", BillingDriver.needApiManagement(billing.getCode()));

			// extract billing available options
			List<BillingOptionFieldEnum> opts = BillingDriver.getAvailableOptions(billing.getCode());

			// Each available option is stored by its enum string so the client receives plain
			// names.
			ArrayNode arrayNode = jprofile.putArray("options_available");
			for (BillingOptionFieldEnum o : opts) {
				arrayNode.add(o.toString());
			}

			profiles.add(jprofile);
		}

		Response<ArrayNode> res = new Response<ArrayNode>();
		res.setRoot(profiles);
		res.setSuccess(true);
		return new ResponseEntity<Response<ArrayNode>>(res, HttpStatus.OK);
	}

	// Lists every company courier with key, name, description and code taken from its export
	// profile.
	@GetMapping("/export/profiles/courier/active")
	public Object getCourierProfile(Pagination pagination) throws WebBaseException {
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ArrayNode profiles = JsonNodeFactory.instance.arrayNode();
		if (session.isLogged()) {
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<Company_courier> couriers = companyCourierDAO.getCouriers(args, pagination);
			for (Company_courier courier : couriers) {
				ExportProfile profile = this.getCourierExportProfile(courier.getId());
				ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
				jprofile.put("key", profile.getKey());
				jprofile.put("name", profile.getName());
				jprofile.put("description", profile.getDescription());
				jprofile.put("code", courier.getCode());
				profiles.add(jprofile);
			}

			res.setRoot(profiles);
			res.setSuccess(true);
			return new ResponseEntity<Response<ArrayNode>>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	// Lists active company suppliers, at most 200 and sorted by name unless the request brings its
	// own sort.
	@GetMapping("/export/profiles/supplier/active")
	public Object getSupplierProfile(Pagination pagination) throws WebBaseException {
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ArrayNode profiles = JsonNodeFactory.instance.arrayNode();
		if (session.isLogged()) {
			// The client's limit is overridden, capping the list at 200 suppliers.
			pagination.setLimit(200);
			// The default sort is passed as a JSON string, built by serializing an Order whose
			// property is name and direction asc.
			if (pagination.getSort().isEmpty())
				try {
					pagination.setSort(new ObjectMapper().writeValueAsString(new Order() {
						{
							setProperty("name");
							setDirection("asc");
						}
					}));
				} catch (JsonProcessingException e) {
					throw new RuntimeException(e);
				}
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("status", Company_supplier.STATUS.active.toString());
			List<Company_supplier> suppliers = companySupplierDAO.getSuppliers(args, pagination);
			if (suppliers != null) {
				for (Company_supplier supplier : suppliers) {
					ExportProfile profile = this.getSupplierExportProfile(supplier.getId());
					ObjectNode jprofile = JsonNodeFactory.instance.objectNode();
					jprofile.put("key", profile.getKey());
					jprofile.put("name", profile.getName());
					jprofile.put("code", supplier.getCode());
					// Falls back to the supplier code when the company supplier has no non-blank
					// name.
					jprofile.put("companySupplierName", StringUtils.isNotBlank(supplier.getName()) ? supplier.getName() : supplier.getCode());
					jprofile.put("supplierId", supplier.getId());
					jprofile.put("api_management", SupplierDriver.needApiManagement(supplier));
					profiles.add(jprofile);
				}
			}

			res.setRoot(profiles);
			res.setSuccess(true);
			return new ResponseEntity<Response<ArrayNode>>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	// Returns the full courier export profile for a company courier key; the type path part is not
	// used to find it.
	@GetMapping("/export/profile/courier-{type}/{key}")
	public Object getCourierProfile(@PathVariable String type, @PathVariable Long key, Pagination pagination) throws WebBaseException {
		Response<ExportProfile> res = new Response<>();
		res.setSuccess(false);
		if (session.isLogged()) {
			Company company = session.getCompany();
			ExportProfile profile = this.getCourierExportProfile(key);
			List<String> projections = new ArrayList<>();
			for (ExportProfileField field : profile.getFields()) {
				String header = field.getHeader().replaceAll("\n", "").replaceAll("'", "''");
				String fieldName = field.getField();
				fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
				projections.add(fieldName + " as `" + header + "`");
			}

			res.setRoot(profile);
			res.setSuccess(true);
			return new ResponseEntity<Response<ExportProfile>>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	// Generic download for types order, customer, product and product_listing: resolves the saved
	// profile, builds projections, queries the matching DAO or service with paging disabled and
	// streams the rendered file.
	@GetMapping("/export/profile/{type}/{key}/download")
	public Object exportCustomType(@PathVariable String type, @PathVariable String key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		String fileName = "export_" + type;
		Company company = session.getCompany();
		String context = exportService.getContext(type);
		try {
			ExportProfile profile = commonUtils.getExportProfile(context, type, key);
			// The file name starts as export_<type> and is then resolved by exportService from the
			// profile.
			fileName = exportService.getExportFileName(fileName, profile);
			List<String> projections = profile.getFields().stream().map(field -> exportService.convertCustomFieldForNoMasterJoin(field)).map(field -> {
				// Header aliases are escaped as in the billing projections: line breaks dropped,
				// single quotes and backquotes doubled.
				String header = field.getHeader().replaceAll("\n", "").replaceAll("'", "''").replaceAll("`", "``");
				String fieldName = field.getField();
				fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
				return fieldName + " as `" + header + "`";
			}).collect(Collectors.toList());

			if (pagination != null) {
				pagination.setLimit(-1);
				pagination.setStart(-1L);
			}

			MetaDataBundle data;
			switch (type) {
				case "order":
					// Orders go through exportService with the profile and pagination, while the
					// other types receive the projections built above.
					data = exportService.exportOrders(profile, pagination);
					break;
				case "customer":
					data = customerDAO.getExportCustomers(profile, pagination, projections);
					break;
				case "product":
					// Product exports need the export_products permission, checked only after the
					// profile and projections have been built.
					if (!webCommonUtils.checkPermission("export_products")) {
						throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
					}
					data = productDAO.getExportProducts(profile, pagination, projections);
					break;
				case "product_listing":
					if (!webCommonUtils.checkPermission("export_products")) {
						throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
					}
					data = productDAO.getExportProductsListings(profile, pagination, projections);
					break;
				// Any other type fails with UNRECOGNIZED_CONTEXT.
				default:
					throw new BaseException("UNRECOGNIZED_CONTEXT", "sr_company_ws.error.export");
			}
			ProfileDownloadResult res = commonUtils.getProfileDownloadAsInputStream(profile, data);
			HttpHeaders responseHeaders = this.getExportResponseHeaders(fileName, profile);
			responseHeaders.setContentLength(res.getLength());
			InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());
			return new ResponseEntity<InputStreamResource>(inputStreamResource, responseHeaders, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	// Queues an asynchronous export instead of streaming it; only type product is accepted, and
	// the response root carries the id of the created run request.
	@GetMapping("/export/profile/{type}/{key}/export")
	public Object exportAsyncCustomType(@PathVariable String type, @PathVariable String key, Pagination pagination) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		Response res = new Response<>();
		res.setSuccess(false);
		Company company = session.getCompany();
		try {
			ResponseEntity entity;
			switch (type) {
				case "product":
					if (!webCommonUtils.checkPermission("export_products")) {
						throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
					}
					try {
						ObjectMapper mapper = new ObjectMapper();
						// The request's filters are passed to the run request as one JSON string,
						// or null without a pagination; no query text is passed.
						String filter = pagination != null ? mapper.convertValue(pagination.getFilter(), JsonNode.class).toString() : null;
						String query = null;
						// The session timezone is mapped by webCommonUtils and stored with the
						// request.
						ExportDataRunRequestBuilder exportDataRunRequestBuilder = ExportDataRunRequestBuilder.createFor(company, type, key, filter, query, webCommonUtils.mapTimezone(session.getAttribute("timezone", String.class)));
						Optional<Run_request> rq = webCommonCore.createRunRequest(exportDataRunRequestBuilder);
						// When no run request is created the response is still 200 but keeps
						// success false and has no root.
						if (rq.isPresent()) {
							Map<String, Object> root = new HashMap<>();
							root.put("run_request_id", rq.get().getId());
							res.setRoot(root);
							res.setSuccess(true);
						}
						entity = new ResponseEntity<>(res, HttpStatus.OK);
					} catch (Exception e) {
						// Any failure while building or creating the run request is reported as
						// OPERATION_FAILED, without the original cause.
						throw new BaseException("OPERATION_FAILED", "sr_company_ws.error.export");
					}
					break;
				default:
					throw new BaseException("UNRECOGNIZED_CONTEXT", "sr_company_ws.error.export");
			}
			return entity;
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	// Supplier counterpart of getCourierProfileFields; the difference is that a missing fields
	// entry is skipped instead of failing, so the settings are still returned.
	@GetMapping("/export/profile/supplier-{code}/{key}/fields")
	public Object getSupplierProfileFields(@PathVariable String code, @PathVariable Long key, Pagination pagination,
			@RequestParam(value = "reset", required = false, defaultValue = "false") Boolean reset) throws WebBaseException {

		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (key == 0) {
			// Key 0 reads the global default export-profile-supplier-<code>-defaults; reset=true
			// or a missing default falls back to the post-sales-supplier-default-export-custom
			// template.
			JsonNode defaultExportProfile = commonUtils.getPropertyValueByKey("global", "export-profile-supplier-" + code.toLowerCase() + "-defaults");
			if (reset || defaultExportProfile == null) {
				Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
				JsonNode defaultTypedSettings = null;
				JsonNode fields = null;
				defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "post-sales-supplier-default-export-custom");
				JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

				logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
				fields = defaultTypedSettings.get("allowedValues");
				for (JsonNode field : fields) {
					ObjectNode oNode = JsonNodeFactory.instance.objectNode();
					oNode.put("id", field.get("id").asText());
					oNode.put("field", field.get("value").asText());
					oNode.put("fieldName", field.get("label").asText());
					oNode.put("header", field.get("label").asText());
					oNode.put("length", 0);
					oNode.put("defaultValue", "");
					oNode.put("paddingChar", "");
					oNode.put("paddingAlign", "");
					oNode.put("operations", "[]");
					oFields.add(oNode);
				}
				for (JsonNode values : defaultTypedSettingsValues.get("children")) {
					String fieldKey = values.get("key").asText();
					fieldKey = fieldKey.replaceAll("-custom", "");
					setting.set(fieldKey, values.get("defaultValue"));
				}
				logger.trace("defaultTypedSettings: {}", defaultTypedSettings);
			} else { 
				try {
					// In the global default the entry keys use the code as given, while the
					// company branch below lower-cases it.
					JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(defaultExportProfile, "supplier-setting-" + code + "-setting");
					logger.trace("jsettingDefinition: {}", jsettingDefinition);
					if (jsettingDefinition != null) {
						try {
							JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
							Iterator<String> it = settingDefinition.fieldNames();
							while (it.hasNext()) {
								String vkey = it.next();
								logger.trace("vkey: {}", vkey);
								if (ExportProfile.exportMap.containsKey(vkey)) {
									logger.trace("key: {} value: {}", vkey, settingDefinition.get(vkey));
									setting.set(vkey, settingDefinition.get(vkey));
								}
							}
						} catch (Exception e) {
							String message = "Unable to get Setting from Global Settings for Default " + code + " Supplier: " + e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
						}
					}
					JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(defaultExportProfile, "supplier-setting-" + code + "-fields");
					if (jprofilesNode != null) {
						logger.trace("jprofilesNode: {}", jprofilesNode);
						String sprofilesNode = jprofilesNode.get("value").asText();
						logger.trace("sprofilesNode: {}", sprofilesNode);
						JsonNode fields = mapper.readValue(sprofilesNode, JsonNode.class);
						logger.trace("profilesNode: {}", fields);
						for (JsonNode field : fields)
							oFields.add(field);
					}
				} catch (Exception e) {
					String message = "Unable to get configuration from Global Settings for Default " + code + " Supplier: " + e.getLocalizedMessage();
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}
			}
		} else {
			Company_supplier supplier = companySupplierDAO.getSupplier(key);
			try {
				logger.trace("supplierDef: {}", supplier.getDefinition());
				// Company supplier definitions are keyed by the lower-case code, so code ABC looks
				// for supplier-setting-abc-setting.
				JsonNode jsettingDefinition = CommonUtils.searchSettingForEntity(supplier.getDefinition(), "supplier-setting-" + code.toLowerCase() + "-setting");
				logger.trace("jsettingDefinition: {}", jsettingDefinition);
				if (jsettingDefinition != null) {
					try {
						JsonNode settingDefinition = mapper.readValue(jsettingDefinition.get("value").asText(), JsonNode.class);
						Iterator<String> it = settingDefinition.fieldNames();
						while (it.hasNext()) {
							String vkey = it.next();
							logger.trace("vkey: {}", vkey);
							if (ExportProfile.exportMap.containsKey(vkey)) {
								logger.trace("key: {} value: {}", vkey, settingDefinition.get(vkey));
								setting.set(vkey, settingDefinition.get(vkey));
							}
						}
					} catch (Exception e) {
						String message = "Unable to get Order Supplier profile Field Settings for key " + key + ": " + e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				}
				JsonNode jprofilesNode = CommonUtils.searchSettingForEntity(supplier.getDefinition(), "supplier-setting-" + code.toLowerCase() + "-fields");
				if (jprofilesNode != null) {
					logger.trace("jprofilesNode: {}", jprofilesNode);
					String sprofilesNode = jprofilesNode.get("value").asText();
					logger.trace("sprofilesNode: {}", sprofilesNode);
					JsonNode fields = mapper.readValue(sprofilesNode, JsonNode.class);
					logger.trace("profilesNode: {}", fields);
					for (JsonNode field : fields)
						oFields.add(field);
				}
			} catch (Exception e) {
				String message = "Unable to get Order Supplier profile Fields for key " + key + ": " + e.getLocalizedMessage();
				commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			}
		}
		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Supplier counterpart of getCourierProfileFieldsChoose: template rows plus default settings,
	// independent of key and projections.
	@GetMapping("/export/profile/supplier-{code}/{key}/fields/choose")
	public Object getSupplierProfileFieldsChooes(@PathVariable String code, @PathVariable Long key, Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		ObjectNode ores = JsonNodeFactory.instance.objectNode();
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode oFields = JsonNodeFactory.instance.arrayNode();
		ObjectNode setting = JsonNodeFactory.instance.objectNode();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		Setting defaultSettings = settingDAO.getSetting("export-profile-custom", "meta_template");
		JsonNode defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "post-sales-supplier-default-export-custom");
		JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");

		logger.trace("defaultTypedSettingsValues: {}", defaultTypedSettingsValues);
		JsonNode fields = defaultTypedSettings.get("allowedValues");
		for (JsonNode field : fields) {
			ObjectNode oNode = JsonNodeFactory.instance.objectNode();
			oNode.put("id", field.get("id").asText());
			oNode.put("field", field.get("value").asText());
			oNode.put("fieldName", field.get("label").asText());
			oNode.put("header", field.get("label").asText());
			oNode.put("length", 0);
			oNode.put("defaultValue", "");
			oNode.put("paddingChar", "");
			oNode.put("paddingAlign", "");
			oNode.put("operations", "[]");
			oFields.add(oNode);
		}
		for (JsonNode values : defaultTypedSettingsValues.get("children")) {
			String fieldKey = values.get("key").asText();
			// The code is lower-cased before use as a pattern, so with code ABC the key
			// export-profile-supplier-abc-charset becomes export-profile-charset.
			fieldKey = fieldKey.replaceAll("-supplier-" + code.toLowerCase(), "");
			setting.set(fieldKey, values.get("defaultValue"));
		}
		logger.trace("defaultTypedSettings: {}", defaultTypedSettings);

		res.setSuccess(true);
		res.setRoot(oFields);
		res.setPagination(pagination);
		ores = mapper.convertValue(res, ObjectNode.class);
		ores.set("setting", setting);
		return new ResponseEntity<ObjectNode>(ores, HttpStatus.OK);
	}

	// Builds a fixed CSV profile for the fees-per-day export with two columns, date and price, and
	// no header row.
	private ExportProfile getFeesPerDayExportProfile() {
		List<ExportProfileField> fields = new ArrayList<>();
		ExportProfile profile = new ExportProfile();
		profile.setKey("feesperday");
		profile.setKey("Fees per Day");
		// Text is written as utf-8, dates as yyyy-MM-dd, decimals with ".", fields separated by
		// ";" and qualified with double quotes.
		profile.setCharsetEncoding("utf-8");
		profile.setDateFormat("yyyy-MM-dd");
		profile.setDecimalSeparator(".");
		profile.setLabelsOnFirstRow(false);
		profile.setFileNameAppendSerial(false);
		// The row delimiter is the escaped text \r\n made of backslash characters, not the control
		// characters themselves.
		profile.setRowDelimiter("\\r\\n");
		profile.setTabulationTextDelimiter(false);
		profile.setSubFieldSeparator(">");
		profile.setTextQualifier("\"");
		profile.setCustomTextDelimiter(";");
		// Both fields share this one empty operations list.
		List<ExportProfileFieldOperation> operations = new ArrayList<>();
		ExportProfileField date_field = new ExportProfileField();
		date_field.setHeader(commonUtils.translate("FEES_PER_DAY_DATE", "sr_company_ws.error.generic"));
		date_field.setFieldName("date");
		date_field.setField("date");
		date_field.setLength(0);
		date_field.setOperations(operations);
		fields.add(date_field);
		ExportProfileField price_field = new ExportProfileField();
		price_field.setHeader(commonUtils.translate("FEES_PER_DAY_PRICE", "sr_company_ws.error.generic"));
		price_field.setFieldName("price");
		price_field.setField("price");
		price_field.setLength(0);
		price_field.setOperations(operations);
		fields.add(price_field);
		profile.setFields(fields);
		return profile;
	}

	// Builds aliased projections from the profile fields and queries orderDAO.getFeesPerDayData
	// with the given pagination.
	private MetaDataBundle getFeesPerDayProfileData(Company company, ExportProfile profile, Pagination pagination) throws BaseException {
		MetaDataBundle data = null;
		List<String> projections = new ArrayList<>();
		for (ExportProfileField field : profile.getFields()) {
			String header = field.getHeader().replaceAll("\n", "").replaceAll("'", "''");
			String fieldName = field.getField();
			fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
			projections.add(fieldName + " as `" + header + "`");
		}
		data = orderDAO.getFeesPerDayData(profile, pagination, projections);
		return data;
	}

	// Pre-download check for fees per day: counts the rows the fee query returns between the given
	// dates and reports it as the number of days.
	@GetMapping("/export/profile/feesperday/download/check")
	public Object getFeesPerDayProfileDownloadCheck(@RequestParam(value = "start_date", required = true) String startDate,
			@RequestParam(value = "end_date", required = false) String endDate)
			throws WebBaseException {
		Response res = new Response<>();
		res.setSuccess(false);
		List<String> messages = new ArrayList<>();
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		try {
			Company company = session.getCompany();
			ExportProfile profile = this.getFeesPerDayExportProfile();
			logger.trace("fileName: {}", profile.getFileName());
			// A fresh pagination with paging disabled; the only filters are the date bounds.
			Pagination pagination = new Pagination();
			pagination.setLimit(-1);
			pagination.setStart(-1L);
			ObjectMapper mapper = new ObjectMapper();
			List<Filter> filters = new ArrayList<>();
			try {
				// Start and end dates become gte and lte filters on date_order, kept as the
				// strings the client sent.
				if (startDate != null) {
					Filter filter = new Filter();
					filter.setOperator("gte");
					filter.setProperty("date_order");
					filter.setValue(startDate);
					filters.add(filter);
				}
				if (endDate != null) {
					Filter filter = new Filter();
					filter.setOperator("lte");
					filter.setProperty("date_order");
					filter.setValue(endDate);
					filters.add(filter);
				}
				// Filters are handed to the pagination as a JSON string; if serialization fails
				// the pagination gets "[]", meaning no date filter at all.
				pagination.setFilter(mapper.writeValueAsString(filters));
			} catch (JsonProcessingException e) {
				pagination.setFilter("[]");
			}
			MetaDataBundle data = this.getFeesPerDayProfileData(company, profile, pagination);
			// A null bundle or null rows count as zero days.
			Integer counter = data != null && data.getData() != null ? data.getData().size() : 0;
			res.setSuccess(true);
			messages.add(commonUtils.translate("Days included in export: {0}", "sr_company_ws.message.export", new Object[] { counter }));
			res.setSuccess(true);
			Map<String, Object> root = new HashMap<>();
			root.put("errors", messages);
			root.put("counter", counter);
			res.setRoot(root);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	// Fees-per-day download: same date filtering as the check, then the rows are rendered with the
	// fixed profile and streamed as a CSV attachment.
	@GetMapping("/export/profile/feesperday/download")
	public Object getFeesPerDayProfileDownload(@RequestParam(value = "start_date", required = true) String startDate,
			@RequestParam(value = "end_date", required = false) String endDate) throws WebBaseException {
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		try {
			Company company = session.getCompany();
			ExportProfile profile = this.getFeesPerDayExportProfile();
			logger.trace("fileName: {}", profile.getFileName());
			// The file name is resolved from the base name export_feesperday and the fixed
			// profile.
			String fileName = exportService.getExportFileName("export_feesperday", profile);
			Pagination pagination = new Pagination();
			pagination.setLimit(-1);
			pagination.setStart(-1L);
			ObjectMapper mapper = new ObjectMapper();
			List<Filter> filters = new ArrayList<>();
			try {
				if (startDate != null) {
					Filter filter = new Filter();
					filter.setOperator("gte");
					filter.setProperty("date_order");
					filter.setValue(startDate);
					filters.add(filter);
				}
				if (endDate != null) {
					Filter filter = new Filter();
					filter.setOperator("lte");
					filter.setProperty("date_order");
					filter.setValue(endDate);
					filters.add(filter);
				}
				pagination.setFilter(mapper.writeValueAsString(filters));
			} catch (JsonProcessingException e) {
				logger.error("error during write of {}", filters, e);
				pagination.setFilter("[]");
			}
			MetaDataBundle data = this.getFeesPerDayProfileData(company, profile, pagination);
			ProfileDownloadResult res = commonUtils.getProfileDownloadAsInputStream(profile, data);
			// Headers are written here directly and always declare CSV with the profile's charset.
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.set("Content-Type", "application/csv; charset=" + profile.getCharsetEncoding());
			responseHeaders.set("Content-Disposition", "attachment; filename=" + fileName);
			responseHeaders.setContentLength(res.getLength());
			InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());
			return new ResponseEntity<InputStreamResource>(inputStreamResource, responseHeaders, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	// Merges the base64 PDF manifests found in shipping infos into one PDF at outFilename and
	// returns the infos whose manifests were included; with none found, a one-page text PDF with a
	// translated message is written instead.
	public List<Shipping_info> mergeShipmentPdfManifests(List<Shipping_info> infos, String outFilename) throws Exception {
		List<Shipping_info> ret = new ArrayList<>();
		List<File> files = new ArrayList<>();
		// Manifests are deduplicated by their exact base64 text, so several infos sharing one
		// manifest contribute a single copy.
		List<String> processedManifests = new ArrayList<>();
		for (Shipping_info info : infos) {
			if (info.getDriver_info() != null) {
				byte[] decodedBytes;
				File file;
				String base64 = null;
				// The gsped_shipmentconfirm_manifest key is preferred; the
				// SHIPMENT_CONFIRM_MANIFEST property key is read only when the first is absent.
				if (info.getDriver_info().has("gsped_shipmentconfirm_manifest"))
					base64 = info.getDriver_info().get("gsped_shipmentconfirm_manifest").asText();
				else if (info.getDriver_info().has(ShippingInfoDriverInfo.Property.SHIPMENT_CONFIRM_MANIFEST.getKey()))
					base64 = info.getDriver_info().get(ShippingInfoDriverInfo.Property.SHIPMENT_CONFIRM_MANIFEST.getKey()).asText();

				if (base64 != null && !processedManifests.contains(base64)) {
					processedManifests.add(base64);
					byte[] encodedBytes = base64.getBytes();
					// Invalid base64 makes the decoder throw IllegalArgumentException, which ends
					// the whole merge.
					decodedBytes = Base64.getDecoder().decode(encodedBytes);
					// Each manifest goes to its own file named after the output plus its index:
					// out.pdf-0, out.pdf-1 and so on.
					file = new File(outFilename + "-" + files.size());
					try (FileOutputStream fop = new FileOutputStream(file)) {
						fop.write(decodedBytes);
						fop.flush();
					}
					files.add(file);
					ret.add(info);
				}
			}
		}
		if (ret.size() > 0) {
			PDFMergerUtility pdfmerger = new PDFMergerUtility();
			for (File file : files) {
				// Loading each file before adding it makes a file that is not a readable PDF fail
				// here, before the merge starts.
				PDDocument document = PDDocument.load(file);
				pdfmerger.setDestinationFileName(outFilename);
				pdfmerger.addSource(file);
				document.close();
			}
			// setupTempFileOnly makes the merger buffer through temporary files rather than main
			// memory.
			pdfmerger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
			// The per-manifest files are deleted only after a successful merge.
			for (File file : files)
				file.delete();
		} else {
			exportService.printPdfString(commonUtils.translate("There are no shipment manifests for selected orders"), new File(outFilename).toPath());
		}
		return ret;
	}

	// Returns an HTML tracking page for an order built from a global template, or an HTML message
	// listing what is missing; a request without a login gets an empty Response object.
	@GetMapping("/export/gsped/tracking/{id}")
	public Object gspedShipmentTracking(@PathVariable String id) throws WebBaseException {
		Response res = new Response<>();
		try {
			Company company = session.getCompany();
			if (!session.isLogged()) {
				return res;
			}
			// The shared DAO is pointed at the company database before the order and courier
			// lookups.
			companyBaseDAO.setDbName(company.getDb_sr_company());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("order_head", Long.parseLong(id));
			// The template comes from the global property
			// veldeza-defaults-post-sales-qapla_tracking_template and is only used when non-empty.
			JsonNode templateNode = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-post-sales-qapla_tracking_template");
			Order_head oh = companyBaseDAO.getQueryItem("select id, courier from " + company.getDb_sr_company() + ".order_head where id = :order_head",
					Order_head.class, args);
			args.addValue("courier", oh.getCourier());
			Company_courier courier = companyBaseDAO.getQueryItem(
					"select id, code, definition from " + company.getDb_sr_company() + ".company_courier where id = :courier", Company_courier.class, args);
			// The public API key is resolved by courierService from the company and the order's
			// courier.
			String qapla_public_api_key = courierService.getQaplaAPIKey(company, courier, "public_api_key");
			String errorMessage = "";
			// Each missing item adds a translated line followed by <br>; an empty error text means
			// both template and key are present.
			if (templateNode == null || templateNode.asText().equals("")) {
				errorMessage += commonUtils.translate("Missing tracking template") + "<br>";
			}
			if (StringUtils.isBlank(qapla_public_api_key)) {
				errorMessage += commonUtils.translate("Missing Qapla api key") + "<br>";
			}
			String body = "";
			if (errorMessage.equals("")) {
				// The template placeholders #public_api_key# and #reference# become the API key
				// and the order id from the path.
				body = templateNode.asText().replaceAll("#public_api_key#", qapla_public_api_key).replaceAll("#reference#", id);
			} else {
				body = "<html><body><b>"+ errorMessage +"</b></body></html>";
			}
			return new ResponseEntity<String>(body, HttpStatus.OK);
		} catch (Exception ex) {
			throw new WebBaseException(HttpStatus.OK, new BaseException("ORDER_SHIPMENT_TRACKING_EXCEPTION", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex));
		}
	}

	// Redirects with HTTP 302 to the external tracking page for an order's latest shipment, or
	// returns an HTML message listing what is missing.
	@GetMapping("/export/qapla/tracking/{id}")
	public Object qaplaShipmentTracking(@PathVariable String id) throws WebBaseException {
		Response res = new Response<>();
		try {
			Company company = session.getCompany();
			if (!session.isLogged()) {
				return res;
			}
			companyBaseDAO.setDbName(company.getDb_sr_company());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("order_head", Long.parseLong(id));
			// The order's courier is read first because the API key depends on the company
			// courier.
			Order_head oh = companyBaseDAO.getQueryItem("select id, courier from " + company.getDb_sr_company() + ".order_head where id = :order_head",
					Order_head.class, args);
			args.addValue("courier", oh.getCourier());
			Company_courier courier = companyBaseDAO.getQueryItem(
					"select id, code, definition from " + company.getDb_sr_company() + ".company_courier where id = :courier", Company_courier.class, args);
			String qapla_public_api_key = courierService.getQaplaAPIKey(company, courier, "public_api_key");
			String errorMessage = "";
			if (StringUtils.isBlank(qapla_public_api_key)) {
				errorMessage += commonUtils.translate("Missing Qapla api key") + "<br>";
			}
			// order by id desc limit 1 picks the newest shipping info of the order.
			Shipping_info shipping_info = companyBaseDAO.getQueryItem(
					"select id, status, tracking, driver_info from shipping_info where order_head = :order_head order by id desc limit 1", Shipping_info.class, args);
			String reference = null;
			if (shipping_info == null) {
				errorMessage += commonUtils.translate("Missing shipping info") + "<br>";
			}
			else {
				// Jackson's at() returns a missing node rather than null when the path is absent;
				// its element iterator is empty, so the reference stays unset and the
				// missing-reference message is added.
				JsonNode shipments = shipping_info.getDriver_info().at("/qapla_tracking/shipments");
				if (shipments != null) {
					for (Iterator<JsonNode> shipmentsIterator = shipments.elements(); shipmentsIterator.hasNext();) {
						JsonNode shipment = shipmentsIterator.next();
						// The shipment whose trackingNumber equals the shipping info's tracking
						// value supplies the reference; the first match wins.
						if (shipment.has("trackingNumber") && shipment.get("trackingNumber").asText().equals(shipping_info.getTracking())) {
							reference = shipment.get("reference").asText();
							break;
						}
					}
				}
				if (StringUtils.isBlank(reference)) {
					errorMessage += commonUtils.translate("Missing shipping reference") + "<br>";
				}
			}
			String body = "";
			if (errorMessage.equals("")) {
				HttpHeaders headers = new HttpHeaders();
				// The redirect target is formed from the public API key and the shipment
				// reference.
				headers.add("Location", "https://tracking.qapla.it/%s/%s".formatted(qapla_public_api_key, reference));
				return new ResponseEntity<String>(headers, HttpStatus.FOUND);
			} else {
				body = "<html><body><b>"+ errorMessage +"</b></body></html>";
			}
			return new ResponseEntity<String>(body, HttpStatus.OK);
		} catch (Exception ex) {
			throw new WebBaseException(HttpStatus.OK, new BaseException("ORDER_SHIPMENT_TRACKING_EXCEPTION", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex));
		}
	}

	// Returns shipment labels as PDF bytes produced by exportService for the id and the request's
	// filters.
	@GetMapping("/export/gsped/{id}/labels")
	public Object gspedShipmentLabels(@PathVariable String id, Pagination pagination) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		try {
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.set("Content-Type", "application/pdf");
			byte[] out = exportService.createShipmentLabels(companyBaseDAO, id, pagination);
			return new ResponseEntity<byte[]>(out, responseHeaders, HttpStatus.OK);
		} catch (Exception ex) {
			throw new WebBaseException(HttpStatus.OK, new BaseException("ORDER_SHIPMENT_EXCEPTION", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex));
		}
	}

	// Returns one PDF merging the shipment manifests of the orders whose ids are in the request's
	// filter.
	@GetMapping("/export/gsped/{id}/manifests")
	public Object gspedShipmentManifests(@PathVariable String id, Pagination pagination) throws WebBaseException {
		Response res = new Response<>();
		res.setSuccess(false);
		Company company = session.getCompany();
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		companyBaseDAO.setDbName(company.getDb_sr_company());
		try {
			// Order ids come from the pagination's order_head id filter, not from the path id.
			List<Long> requestedIds = this.getOrderHeadFromPagination(pagination);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("order_head", requestedIds);
			List<Shipping_info> _infos = companyBaseDAO
					.getQueryItems("select * from " + company.getDb_sr_company() + ".shipping_info where order_head in(:order_head) order by id desc",
							Shipping_info.class, args);
			// keep only the latest shipping info of each order
			Map<Long, Shipping_info> infos = new HashMap<>();
			for (Shipping_info info : _infos) {
				if (!infos.containsKey(info.getOrder_head())) {
					infos.put(info.getOrder_head(), info);
				}
			}
			// The merged PDF is written to a randomly named file under /tmp, read back into memory
			// and deleted before the response is built.
			String fileName = "/tmp/" + UUID.randomUUID().toString() + ".pdf";
			mergeShipmentPdfManifests(new ArrayList<>(infos.values()), fileName);
			File file = new File(fileName);
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.set("Content-Type", "application/pdf");
			byte[] out = Files.toByteArray(file);
			file.delete();
			return new ResponseEntity<>(out, responseHeaders, HttpStatus.OK);
		} catch (Exception ex) {
			throw new WebBaseException(HttpStatus.OK, new BaseException("ORDER_SHIPMENT_EXCEPTION", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex));
		}
	}

	// Handles shipment actions for the orders in the request's id filter: shipmentDelete removes
	// their shipping infos directly, while the other actions sort the orders into excluded groups,
	// prepare shipping infos and queue a shipment request for the remaining orders and the courier
	// in the path.
	@PostMapping("/export/gsped/{id}")
	public Object gspedShipmentAction(@PathVariable String id, @RequestParam(value = "shipment_action", required = true) String shipmentAction,
			@RequestParam(value = "pickup_date", required = false) String pickupDate, Pagination pagination) throws WebBaseException {
		Response res = new Response<>();
		res.setSuccess(false);
		Company company = session.getCompany();
		IAccount me = session.getAccount();
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		companyBaseDAO.setDbName(company.getDb_sr_company());
		try {
			// Delete removes every shipping info of the requested orders and clears status
			// messages containing COURIER_DRIVER_ERROR; with no ids nothing is done but success is
			// still returned.
			if (shipmentAction.equals("shipmentDelete")) {
				List<Long> requestedIds = this.getOrderHeadFromPagination(pagination);
				if (requestedIds.size() > 0) {
					MapSqlParameterSource args = new MapSqlParameterSource();
					args.addValue("order_head", requestedIds);
					companyBaseDAO.retryUpdateQuery("delete from " + company.getDb_sr_company() + ".shipping_info where order_head in(:order_head)", args);
					companyBaseDAO.retryUpdateQuery("update " + company.getDb_sr_company() + ".order_head set status_message='' where id in(:order_head) and status_message like '%COURIER_DRIVER_ERROR%'", args);
				}
				res.setSuccess(true);
			} else {
				// Columns written when existing shipping infos are updated in bulk below.
				List<String> updateFields = new ArrayList<>();
				updateFields.add("order_head");
				updateFields.add("date_pick");
				updateFields.add("message_class");
				updateFields.add("message_code");
				updateFields.add("message_content");
				updateFields.add("status");
				updateFields.add("modified");
				updateFields.add("created");
				List<String> messages = new ArrayList<>();
				List<Long> requestedIds = this.getOrderHeadFromPagination(pagination);
				List<Long> excludedIdsByAction = new ArrayList<>();
				List<Long> excludedIdsByCourier = new ArrayList<>();
				List<Long> excludedIdsSilently = new ArrayList<>();
				List<Long> courierChangeIds = new ArrayList<>();
				List<Long> alreadyInElaboration = new ArrayList<>();
				MapSqlParameterSource args = new MapSqlParameterSource();
				// The path id is the company courier that the orders are to be shipped with.
				Long courierId = Long.parseLong(id);
				args.addValue("courier", courierId);
				if (requestedIds.size() > 0) {
					args.addValue("order_head", requestedIds);
					// Current couriers of the requested orders, used to detect orders already
					// bound to a different courier.
					List<Order_head> _ohs = companyBaseDAO.getQueryItems("select id, courier from " + company.getDb_sr_company() + ".order_head h where id in(:order_head)",
							Order_head.class, args);
					Map<Long, Order_head> ohsMap = new HashMap<>();
					for (Order_head oh : _ohs) {
						ohsMap.put(oh.getId(), oh);
					}
					// Cancelled infos that also have a cancel date are skipped; the first row per
					// order in id-descending order is kept, so each order maps to its newest
					// remaining info.
					List<Shipping_info> _infos = companyBaseDAO.getQueryItems(
							"select * from " + company.getDb_sr_company()
									+ ".shipping_info where order_head in(:order_head) and (status<>'cancelled' or date_cancel is null) order by id desc",
							Shipping_info.class, args);
					Map<Long, Shipping_info> infos = new HashMap<>();
					for (Shipping_info info : _infos) {
						if (!infos.containsKey(info.getOrder_head())) {
							infos.put(info.getOrder_head(), info);
						}
					}
					List<Shipping_info> infosToUpdate = new ArrayList<>();
					// Orders already being processed by a courier job are skipped entirely and
					// reported in their own message.
					Collection<Long> ordersInElaboration = webCommonCore.getOrdersInCourierElaboration(company);
					for (Long orderId : requestedIds) {
						if (ordersInElaboration.contains(orderId)) {
							alreadyInElaboration.add(orderId);
							continue;
						}
						// Courier conflicts are checked for every action except cancel and
						// confirm: an order with another courier and a shipping info with a code
						// is excluded, while one without a code is allowed to change courier.
						if (!shipmentAction.equals("shipmentCancel") && !shipmentAction.equals("shipmentConfirm")) {
							if (ohsMap.get(orderId).getCourier() != null && !ohsMap.get(orderId).getCourier().equals(courierId)) {
								if (infos.containsKey(orderId) && !infos.get(orderId).getCode().equals("")) {
									excludedIdsByCourier.add(orderId);
								} else { // shipment without tracking code: courier can be changed
									courierChangeIds.add(orderId);
								}
							}
						}
						// After the courier check, each order falls into at most one of the
						// branches below according to the action.
						if (excludedIdsByCourier.contains(orderId)) {
							continue;
						} else if (shipmentAction.equals("shipmentCancel") && (!infos.containsKey(orderId) || infos.get(orderId).getCode().equals(""))) {
							// Cancelling an order with no info or an empty code is dropped without
							// a message; an existing info with an empty code is deleted first.
							excludedIdsSilently.add(orderId);
							if (shipmentAction.equals("shipmentCancel") && infos.containsKey(orderId)) {
								companyBaseDAO.retryUpdateQuery("delete from " + company.getDb_sr_company() + ".shipping_info where id=" + infos.get(orderId).getId(), args);
							}
							continue;
						} else if (shipmentAction.equals("shipmentConfirm") && (!infos.containsKey(orderId) || infos.get(orderId).getCode().equals(""))) {
							// Confirming needs a shipping info with a code; orders without one are
							// excluded and reported.
							excludedIdsByAction.add(orderId);
							continue;
						} else if (shipmentAction.equals("shipmentCancel")) {
							// Cancelling an info with a code marks it cancelled; the change is
							// written with the bulk update below.
							infos.get(orderId).setStatus("cancelled");
						} else if (shipmentAction.equals("shipment")) {
							// A new shipment is refused for orders whose info already has a code.
							if (infos.containsKey(orderId) && !infos.get(orderId).getCode().equals("")) {
								excludedIdsByAction.add(orderId);
								continue;
							}
						}
					}
					// All excluded groups are removed from the requested ids, so the counter and
					// the queued request cover only the remaining orders.
					if (excludedIdsByCourier.size() > 0) {
						requestedIds.removeAll(excludedIdsByCourier);
					}
					if (excludedIdsByAction.size() > 0) {
						requestedIds.removeAll(excludedIdsByAction);
					}
					if (excludedIdsSilently.size() > 0) {
						requestedIds.removeAll(excludedIdsSilently);
					}
					if (alreadyInElaboration.size() > 0) {
						requestedIds.removeAll(alreadyInElaboration);
					}
					// Shipment and confirm prepare a shipping info for every remaining order,
					// creating one with status none and empty driver info where none exists.
					if (shipmentAction.equals("shipment") || shipmentAction.equals("shipmentConfirm")) {
						Date pickDate = null;
						if (pickupDate != null && !pickupDate.equals("")) {
							// Only the date part before "T" is parsed, so a value like
							// yyyy-MM-ddThh:mm is read as that day.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							pickDate = sdf.parse(pickupDate.split("T")[0]);
						}
						for (Long orderId : requestedIds) {
							Shipping_info info = null;
							if (!infos.containsKey(orderId)) {
								info = new Shipping_info();
								info.setOrder_head(orderId);
								info.setStatus("none");
								info.setCreated(new Date());
								info.setDriver_info("{}");
								infos.put(orderId, info);
							} else {
								info = infos.get(orderId);
							}
							// The pick date is changed only while the info is none or requested,
							// and then only when a date was sent or none is stored yet.
							if (info.getStatus().equals("none") || info.getStatus().equals("requested")) {
								if (pickDate != null || info.getDate_pick() == null) {
									info.setDate_pick(pickDate);
								}
							}
						}
					}
					// Every remaining order's info gets its message fields reset; infos with id 0
					// are new and inserted, others are collected once for the bulk update.
					for (Long orderId : requestedIds) {
						Shipping_info info = infos.get(orderId);
						info.setMessage_class("none");
						info.setMessage_code("");
						info.setMessage_content("");
						if (info.getId() == 0L) {
							this.companyBaseDAO.insertItem(info, Shipping_info.class);
						} else {
							if (!infosToUpdate.contains(info))
								infosToUpdate.add(info);
						}
					}
					if (infosToUpdate.size() > 0)
						this.companyBaseDAO.retryUpdateItems(infosToUpdate, Shipping_info.class, updateFields);
				}
				if (alreadyInElaboration.size() > 0) {
					messages.add(
							commonUtils.translate("Order id excluded because they already in elaboration: {0}", 
									"sr_company_ws.message.order_shipment",  
									new Object[] { alreadyInElaboration.toString() }));
				}
				if (excludedIdsByCourier.size() > 0) {
					messages.add(
							commonUtils.translate("Order id excluded because they already associated to a different courier: {0}", 
									"sr_company_ws.message.order_shipment",  
									new Object[] { excludedIdsByCourier.toString() }));
				}
				if (excludedIdsByAction.size() > 0) {
					messages.add(
							commonUtils.translate("Order id excluded because they don't suit for selected action: {0}", 
									"sr_company_ws.message.order_shipment", 
									new Object[] { excludedIdsByAction.toString() }));
				}
				// The courier is written only to orders without one (null or 0) and to orders
				// allowed to change courier, so other orders keep their existing courier.
				if (requestedIds.size() > 0) {
					String courierCond = "courier is null or courier=0";
					if (courierChangeIds.size() > 0) {
						args.addValue("force_ids", courierChangeIds);
						courierCond += " or id in(:force_ids)";
					}
					args.addValue("order_head", requestedIds);
					companyBaseDAO.retryUpdateQuery("update " + company.getDb_sr_company() + ".order_head set courier=:courier where id in(:order_head) and (" + courierCond + ")", args);
					messages.add(
							commonUtils.translate("Order submitted for shipment processing: {0}", 
									"sr_company_ws.message.order_shipment", new Object[] { requestedIds.size() }));
					// The request is queued with the action, the gsped driver name, 0 and the
					// remaining ids for the current account.
					webCommonCore.createOrdersShipmentRequest(company, shipmentAction, "gsped", 0, requestedIds, me.getId());
				}
				res.setSuccess(true);
				Map<String, Object> root = new HashMap<>();
				root.put("errors", messages);
				// The counter reports how many orders were submitted after all exclusions.
				root.put("counter", requestedIds.size());
				res.setRoot(root);
			}
			return res;
		} catch (Exception ex) {
			String msg = ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage();
			throw new WebBaseException(HttpStatus.OK, new BaseException("ORDER_SHIPMENT_EXCEPTION", "sr_company_ws.error.generic", msg, ex));
		}
	}

	// Runs a billing export for a company billing inside the company transaction; the service
	// result becomes the response root.
	@PostMapping("/export/billing/{id}")
	@Transactional(value = "companyTransactionManager", rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
	public Object exportOrdersBilling(@PathVariable Long id, @RequestBody BillingOptions options, Pagination pagination) throws WebBaseException {

		Response res = new Response<>();
		res.setSuccess(false);

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		try {
			Map<String, Object> root = exportService.exportOrdersBilling(id, options, pagination);
			res.setRoot(root);
			res.setSuccess(true);
		} catch (ApplicationErrorException aee) {
			// An ApplicationErrorException is caught and logged with the document types; the
			// response then goes out with success false.
			Map<String, Object> root = new HashMap<>();
			root.put("errors", aee.getOriginalMessage());
			logger.error("error during exportOrdersBilling {} {} ", id, options.getDocumentTypes(), aee);
		} catch (Exception ex) {
			// Other failures are wrapped with the BaseException's original message when available,
			// otherwise the localized message.
			String msg = ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage();
			throw new WebBaseException(HttpStatus.OK, new BaseException("EXPORT_ORDERS_BILLING_EXCEPTION", "sr_company_ws.error.generic", msg, ex));
		}
		return res;
	}

	// Supplier counterpart of exportOrdersBilling, passing the custom shipper options through to
	// the service.
	@PostMapping("/export/supplier/{id}")
	@Transactional(value = "companyTransactionManager", rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
	public Object exportOrdersSupplier(@PathVariable Long id,
			@RequestParam(value = "custom_shippers", required = false) String customShippers,
			@RequestParam(value = "use_custom_shippers", required = false) Boolean useCustomShippers,
			Pagination pagination) throws WebBaseException {

		Response res = new Response<>();
		res.setSuccess(false);

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		try {
			Map<String, Object> root = exportService.exportOrdersSupplier(id, customShippers, useCustomShippers, pagination);
			res.setRoot(root);
			res.setSuccess(true);
		} catch (ApplicationErrorException aee) {
			Map<String, Object> root = new HashMap<>();
			root.put("errors", aee.getOriginalMessage());
			logger.error("error during exportOrdersSupplier {} {} ", id, aee);
		} catch (Exception ex) {
			String msg = ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage();
			throw new WebBaseException(HttpStatus.OK, new BaseException("EXPORT_ORDERS_SUPPLIER_EXCEPTION", "sr_company_ws.error.generic", msg, ex));
		}
		return res;
	}

	// Returns the ids of the orders the zip filters would drop, by querying with the opposite
	// condition, or null when the courier has no zip lists.
	private MetaDataBundle getCourierProfileExcludedData(Company company, ExportProfile profile, String type, Long key, Pagination pagination) throws BaseException {
		List<String> projections = new ArrayList<>();
		// Only the order id is selected, which is all the caller reads from these rows.
		projections.add("order_head.id");
		if (pagination != null) {
			pagination.setLimit(-1);
			pagination.setStart(-1L);
		}
		Company_courier companyCourier = companyCourierDAO.getCourier(key);
		String keyPrefix = "courier-setting-" + companyCourier.getCode().toLowerCase() + "-";
		Map<String, List<String>> permittedZipCodes = exportService.getSettingZipCodesMap(companyCourier.getDefinition(), keyPrefix + "permitted-zip-codes");
		Map<String, List<String>> excludedZipCodes = exportService.getSettingZipCodesMap(companyCourier.getDefinition(), keyPrefix + "excluded-zip-codes");
		List<String> aIncludedZips = new ArrayList<>(permittedZipCodes.keySet());
		List<String> aExcludedZips = new ArrayList<>(excludedZipCodes.keySet());
		MetaDataBundle ret = null;
		// The inverse condition matches orders outside the permitted list or inside the excluded
		// list, e.g. "(zip NOT IN (:includedzipcodes) OR zip IN (:excludedzipcodes))" when both
		// lists exist.
		if (aIncludedZips.size() > 0 || aExcludedZips.size() > 0) {
			Filter filter = new Filter();
			filter.setOperator("custom");
			filter.setTable("order_head");
			filter.setDb(company.getDb_sr_company());
			Map<String, Object> values = new HashMap<>();
			String property = "(";
			if (aIncludedZips.size() > 0) {
				values.put("includedzipcodes", aIncludedZips);
				property += "if(sr_company.order_head.buyer_zip_dd <> '', sr_company.order_head.buyer_zip_dd, sr_company.order_head.buyer_zip) NOT IN (:includedzipcodes)";
			}
			if (aExcludedZips.size() > 0) {
				values.put("excludedzipcodes", aExcludedZips);
				if (aIncludedZips.size() > 0)
					property += " OR ";
				property += "if(sr_company.order_head.buyer_zip_dd <> '', sr_company.order_head.buyer_zip_dd, sr_company.order_head.buyer_zip) IN (:excludedzipcodes)";
			}
			property += ")";
			filter.setProperty(property);
			filter.setValue(values);
			pagination.getFilter().add(filter);
			// The filter's value is a map from parameter name to zip list, matching the two named
			// parameters in the property text.
			ret = orderDAO.getExportOrdersGrouped(profile, pagination, projections);
		}
		return ret;
	}

	// Builds a default profile for a type and environment through exportService and returns it;
	// without a login the endpoint answers success false with HTTP 200 instead of throwing.
	@PostMapping(value = "/export/profile/{env}/{type}/buildDefault", headers = "Accept=application/json")
	public Object importDefaultFromGlobals(@PathVariable String type, @PathVariable String env) throws WebBaseException {
		Response<ObjectNode> res = new Response<ObjectNode>();
		res.setSuccess(false);
		if (session.isLogged()) {
			ObjectNode data = exportService.createDefaultDashboardOrdersProfile(session.getCompany(), type, env);
			res.setRoot(data);
			res.setSuccess(true);
		}
		return new ResponseEntity<Response<ObjectNode>>(res, HttpStatus.OK);
	}
}
