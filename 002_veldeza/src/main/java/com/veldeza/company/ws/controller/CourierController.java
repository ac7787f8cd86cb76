/*
 * Exposes REST endpoints over the master courier catalogue and the company's own courier
 * configurations, each gated on a logged-in session and, for writes, on the "courier" permission.
 * Read endpoints map DAO rows into Jackson nodes and add derived fields such as status, count and
 * an export-profile flag. The setting endpoint fills stored definition values into a template tree
 * taken from the "post-sales-couriers-settings" setting. upsert saves a submitted definition,
 * compares its "-gsped-" and "-sender-" entries with the previous ones, and on a change calls
 * notifyGspedCourier to email an HTML and plain-text summary. getCourierExportProfile parses a
 * courier's export-schema entry through exportFieldsFromSchema.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.company.ws.dao.Company_courierDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.service.CourierService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CourierDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * The controller defining the /couriers and /courier mappings for GET, POST, DELETE operations
 * on the couriers (both on master and on company database)
 * 
 * <pre>
 * 
 * GET /couriers
 * GET /couriers/{code}/active
 * GET /couriers/active
 * GET /couriers/all/active
 * DELETE /courier
 * GET /courier/setting/{code}/{id}
 * POST /courier/{code}/{id}
 * GET /courier/{id}/export
 * 
 * </pre>
 *
 */

@RestController
public class CourierController {

	/** Logger */
	private static final Logger logger = LoggerFactory
			.getLogger(CourierController.class.getName());

	/** Default start record parameter */
	@Value("${default.start}")
	private Long defaultStart;

	/** Default limit parameter */
	@Value("${default.limit}")
	private Integer defaultLimit;

	/** Session Manager */
	@Autowired
	private SessionManager session;

	/** Setting DAO */
	@Autowired
	private SettingDAO settingDAO;

	/** Courier DAO */
	@Autowired
	private CourierDAO courierDAO;

	/** Company Courier DAO */
	@Autowired
	private Company_courierDAO companyCourierDAO;

	/** Order DAO */
	@Autowired
	private OrderDAO orderDAO;

	/** Common Utils */
	@Autowired
	private WebCommonUtils commonUtils;

	/** Common Courier Service */
	@Autowired
	private CourierService courierService;

	/**
	 * Retrieves all the couriers on master database
	 * 
	 * @param pagination Pagination
	 * @param projections Projections
	 *
	 */
	@GetMapping("/couriers")
	public Object getCouriers(
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections
	) throws WebBaseException {

		// The login check runs before any DAO call; failures are reported as a WebBaseException
		// with HTTP 200 and an error code rather than an error status, like the other endpoints
		// here.
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		ArrayNode ocouriers = JsonNodeFactory.instance.arrayNode();

		// Default Base Setting
		Setting baseSetting = settingDAO.getSetting("post-sales-couriers-settings", "meta_template");
		// Without the template setting no courier could pass the filter below, so an empty list is
		// returned at once, still echoing the request's pagination.
		if(baseSetting == null)
			return new ResponseEntity(Response.buildSuccess(ocouriers, pagination), HttpStatus.OK);

		// Read once outside the loop and may be null when the global setting row is missing; the
		// null check below then leaves hasExportProfile false for every courier.
		JsonNode profiles = getProfiles();

		ObjectMapper mapper = new ObjectMapper();
		List<Courier> couriers = courierDAO.getCouriers(new MapSqlParameterSource(), pagination);
		for (Courier courier : couriers) {

			// Find courier setting in default base setting
			String label = "courier-setting-" + courier.getCode().toLowerCase();
			// The template's children are searched for the node labelled "courier-setting-" plus
			// the lowercased code, e.g. code "ABC" looks for "courier-setting-abc"; couriers
			// without such a node are skipped, so the result can hold fewer items than the page
			// size.
			ArrayNode settingList = CommonUtils.findSettingNodes(Arrays.asList(label), 0, baseSetting.getSetting().get("children"));
			if (settingList.size() <= 0)
				continue;

			// Converting the bean into an ObjectNode lets the loop add fields that the Courier
			// model does not have.
			ObjectNode ocourier = mapper.convertValue(courier, ObjectNode.class);

			// Retrieves the courier count
			long count = companyCourierDAO.getCourierCountByCode(courier.getId());

			// Set the courier status
			ocourier.put("status", count > 0 ? "active" : "disabled");
			// The count of company couriers for this master id drives the status above: any count
			// above zero gives "active", zero gives "disabled".
			ocourier.put("count", count);

			// System couriers
			ocourier.put("admin", false);

			JsonNode profilesNodeEntry = null;
			if(profiles != null) {
				// Looks for an "export-profile-courier-<code>-defaults" entry, with the code
				// lowercased, among the global export profile defaults.
				profilesNodeEntry = CommonUtils.searchSettingForEntity(profiles,
						"export-profile-courier-"+courier.getCode().toLowerCase()+"-defaults");
			}

			// True only when that entry was found; with no global profiles it is false.
			ocourier.put("hasExportProfile", profilesNodeEntry != null);

			ocouriers.add(ocourier);
		}

		return new ResponseEntity(Response.buildSuccess(ocouriers, pagination), HttpStatus.OK);
	}

	/**
	 * Returns the "export-profile-defaults" subtree of the "global_setting" setting, or null when
	 * that setting row does not exist, so callers have to check for null.
	 */
	private JsonNode getProfiles() {
		Setting globalSettings = settingDAO.getSetting("global_setting", "veldeza");
		if (globalSettings == null)
			return null;

		return globalSettings.getSetting().get("export-profile-defaults");
	}

	/**
	 * Retrieves all the couriers that are actually configured on company database
	 *
	 * @param code
	 *            Courier {@link Courier} code
	 * @param pagination
	 *            Pagination
	 * @param projections Projections
	 *
	 */
	@GetMapping("/couriers/{code}/active")
	public Object getCompanyCouriers(
			@PathVariable String code,
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections)
			throws WebBaseException {

		Response res = new Response();
		// The response starts as unsuccessful and is flipped to true only after the query has run.
		res.setSuccess(false);
		if (session.isLogged()) {

			MapSqlParameterSource args = new MapSqlParameterSource();
			// The path code is resolved to the master courier whose id then filters the company
			// couriers through the "courier" argument.
			Courier c = courierDAO.getCourierByCode(code);
			args.addValue("courier", c.getId());
			List<Company_courier> couriers = companyCourierDAO.getCouriers(args,
					pagination);

			res.setSuccess(true);
			res.setRoot(couriers);
			res.setPagination(pagination);
			return new ResponseEntity(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Retrieves all the available couriers on master database, with
	 * the active/disabled status attribute
	 * 
	 * @param pagination Pagination
	 */
	@GetMapping("/couriers/active")
	public Object getCompanyCouriers(
			Pagination pagination
	) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {

			MapSqlParameterSource args = new MapSqlParameterSource();
			// Lists the master couriers for the requested page; this overload shares its name with
			// the one above but has its own mapping.
			List<Courier> couriers = courierDAO.getCouriers(args, pagination);
			ObjectMapper mapper = new ObjectMapper();
			ArrayNode ocouriers = JsonNodeFactory.instance.arrayNode();
			for (Courier courier : couriers) {

				ObjectNode ocourier = mapper.convertValue(courier, ObjectNode.class);
				// Status is decided by one isActive lookup per courier on the company database, so
				// each page costs one extra query per row.
				ocourier.put("status", companyCourierDAO.isActive(courier.getId()) ? "active" : "disabled");

				ocouriers.add(ocourier);
			}

			res.setSuccess(true);
			res.setRoot(ocouriers);
			res.setPagination(pagination);

			return new ResponseEntity(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Retrieves all the {@link Company_courier} couriers on company database
	 * 
	 * @param pagination Pagination
	 */
	@GetMapping("/couriers/all/active")
	public Object getAllCompanyCouriers(
			Pagination pagination
	) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {

			MapSqlParameterSource args = new MapSqlParameterSource();
			// Empty arguments apply no filter, so every company courier in the page is returned,
			// converted to JSON with no added fields.
			List<Company_courier> couriers = companyCourierDAO.getCouriers(args, pagination);
			ObjectMapper mapper = new ObjectMapper();
			ArrayNode ocouriers = JsonNodeFactory.instance.arrayNode();
			for (Company_courier courier : couriers) {

				ObjectNode ocourier = mapper.convertValue(courier, ObjectNode.class);

				ocouriers.add(ocourier);
			}

			res.setSuccess(true);
			res.setRoot(ocouriers);
			res.setPagination(pagination);

			return new ResponseEntity(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Deletes the {@link Company_courier} courier on company database
	 * 
	 * @param courier {@link Company_courier}
	 */
	@DeleteMapping("/courier")
	public Object deleteCourier(
			@RequestBody Company_courier courier
	) throws WebBaseException {

		// Checks run in order: login, then the "courier" permission, then the linked-order test,
		// so an unauthorised caller never reaches the order query.
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("courier"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		// The account is read only for the audit log line written after a successful delete.
		IAccount me = session.getAccount();
		// Checks whether the courier can be deleted
		if(orderDAO.existOrderLinkedToCourier(courier))
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_COURIER", "sr_company_ws.error.courier");

		// delete returns false when nothing is removed, which falls through to the error thrown at
		// the end.
		if (companyCourierDAO.delete(courier.getId(), courier)) {
			logger.info("Company courier " + courier.getId() + " deleted by User " + me.getId());
			Response<Void> res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		}

		throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_COURIER", "sr_company_ws.error.courier");
	}

	/**
	 * Retrieves the {@link Company_courier} courier setting configuration
	 * 
	 * @param code Courier {@link Courier} code
	 * @param id Courier {@link Company_courier} id
	 *
	 **/
	@GetMapping("/courier/setting/{code}/{id}")
	public Object getCourierSetting(
			@PathVariable String code,
			@PathVariable Long id
	) throws WebBaseException {

		// Courier parameter has courier id
		Response res = new Response();
		if (session.isLogged()) {
			// Success is set before the tree is built; any exception inside the try is turned into
			// a WRONG_JSON_FORMAT error, so the flag only reaches the client when building
			// succeeds.
			res.setSuccess(true);

			try {

				List<String> labels = new ArrayList<String>();
				labels.add("courier-setting-" + code.toLowerCase());

				// Retrieve default base setting
				String settingcode = "post-sales-couriers-settings";
				String settinglabel = "meta_template";
				Setting baseSetting = settingDAO.getSetting(settingcode, settinglabel);

				// Starting from an empty array means a missing template yields an empty root
				// instead of an error.
				ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
				if (baseSetting != null)
					settingList = CommonUtils.findSettingNodes(labels, 0,
							baseSetting.getSetting().get("children"));
				else
					logger.warn("Unable to get base setting for /courier/setting/" + code);

				// An id of 0 stands for a courier not yet created, so the bare template is
				// returned; any other id fills the stored definition values into the template
				// nodes.
				if (id != 0) {
					Company_courier courier = companyCourierDAO.getCourier(id);
					logger.debug("Courier: " + courier);

					// Get value from Database
					JsonNode precSetting = courier.getDefinition();
					ObjectMapper mapper = new ObjectMapper();

					// This is checking for the setting value, it will escalate only if
					// it has a valid courier setting
					if (precSetting != null) {
						// Convert to array node
						ArrayNode vchildren = mapper.convertValue(precSetting,
								ArrayNode.class);

						logger.debug("calling fillSettingNodesTraverse");
						try {
							// settingList is replaced only when filling succeeds; an error here is
							// logged and swallowed, so the client still receives the unfilled
							// template.
							settingList = commonUtils.fillSettingNodesTraverse(settingList,
									vchildren);
						} catch (Exception ex) {
							logger.error("error getBillingSetting {} {}", code, id, ex);
						}
					}
				}

				res.setRoot(settingList);
			} catch (Exception e) {
				throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting", e.getLocalizedMessage(), e);
			}

			return new ResponseEntity(res, HttpStatus.OK);

		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Emails a summary of a company courier's "-gsped-" and "-sender-" settings and returns true
	 * only when the session is logged in and the courier's "-gsped-enabled" entry is true; in
	 * every other case nothing is sent and false is returned. upsert calls it after saving.
	 */
	public Boolean notifyGspedCourier(Company_courier courier, Courier baseCourier, String emailTo, String emailToAdmin) {
		Boolean ret = false;

		if (session.isLogged()) {
			// Both prefixes are built from the lowercased master code, e.g. "ABC" gives
			// "courier-setting-abc-gsped-" and "courier-setting-abc-sender-".
			String settingKeyPrefixGsped = "courier-setting-" + baseCourier.getCode().toLowerCase() + "-gsped-";
			String settingKeyPrefixSender = "courier-setting-" + baseCourier.getCode().toLowerCase() + "-sender-";

			Company company = session.getCompany();
			String gsped_client_id = "";
			String gsped_api_key = "";
			String qapla_public_api_key = "";
			String qapla_private_api_key = "";

			JsonNode n = null;
			Boolean gspedEnabled = false;
			n = CommonUtils.searchSettingForEntity(courier.getDefinition(), settingKeyPrefixGsped + "enabled");
			// A missing "enabled" entry leaves the flag false, so the method returns before any
			// credential lookup or mail.
			if (n != null)
				gspedEnabled = n.get("value").asBoolean();

			if (!gspedEnabled)
				return ret;

			// Company-level credentials from the "post-sales-qapla" block act as defaults; the two
			// API keys come from courierService for this company and courier.
			if (company.getSetting().has("post-sales-qapla")) {
				n = CommonUtils.searchSettingForEntity(company.getSetting().get("post-sales-qapla"), "post-sales-qapla-gsped_client_id");
				if (null != n)
					gsped_client_id = n.get("value").asText();

				n = CommonUtils.searchSettingForEntity(company.getSetting().get("post-sales-qapla"), "post-sales-qapla-gsped_api_key");
				if (null != n)
					gsped_api_key = n.get("value").asText();

				qapla_public_api_key = courierService.getQaplaAPIKey(company, courier, "public_api_key");
				qapla_private_api_key = courierService.getQaplaAPIKey(company, courier, "private_api_key");
			}

			// Courier-level client_id and api_key replace the company values only when non-empty,
			// e.g. company "" and courier "123" gives "123", while a blank courier entry keeps the
			// company value.
			n = CommonUtils.searchSettingForEntity(courier.getDefinition(), settingKeyPrefixGsped + "client_id");
			if (null != n && !n.get("value").asText().equals(""))
				gsped_client_id = n.get("value").asText();

			n = CommonUtils.searchSettingForEntity(courier.getDefinition(), settingKeyPrefixGsped + "api_key");
			if (null != n && !n.get("value").asText().equals("")) {
				gsped_api_key = n.get("value").asText();
			}

			String body = "";
			String text = "";
			// Subject and first body line depend on whether a client id was found: none means a
			// profile creation request, otherwise a change request naming that id.
			String subject = "GSPED, " + (gsped_client_id.equals("") ? "creazione profilo" : "modifica profilo " + gsped_client_id) + ", Shopora id=" + company.getId();
			body = (gsped_client_id.equals("") ? "CREARE profilo gsped" : "MODIFICARE profilo gsped") + "<br><br>";

			// Each interpolated value passes through htmlText, so names and setting values are
			// escaped before they enter the HTML body.
			body += "Shopora customer id: " + company.getId() + "<br>";
			body += "Nominativo: " + htmlText(company.getName()) + "<br>";
			body += "Profilo Corriere: " + htmlText(courier.getName()) + " (codice Shopora=" + htmlText(baseCourier.getCode()) + ")<br><br>";
			body += "DATI PER CONFIGURAZIONE GSPED<br>";
			body += "----------------------------------------------------------------<br>";
			body += "gsped client_id: " + htmlText(gsped_client_id) + "<br>";
			body += "gsped api_key: " + htmlText(gsped_api_key) + "<br>";
			body += "qapla public_api_key: " + htmlText(qapla_public_api_key) + "<br>";
			body += "qapla private_api_key: " + htmlText(qapla_private_api_key) + "<br>";

			// Lists the remaining "-gsped-" entries with the prefix stripped, skipping keys ending
			// in client_id, api_key or enabled since those are shown or used above; e.g. key
			// "courier-setting-abc-gsped-service" with value "EXP" adds "courier service: EXP".
			for (JsonNode entry : courier.getDefinition()) {
				if (entry.has("key")) {
					String key = entry.get("key").asText();
					if (key.startsWith(settingKeyPrefixGsped) && !key.endsWith("client_id") && !key.endsWith("api_key") && !key.endsWith("enabled"))
						body += "courier " + htmlText(key.replace(settingKeyPrefixGsped, "")) + ": " + htmlText(entry.get("value").asText()) + "<br>";
				}
			}
			// Every "-sender-" entry is listed with its prefix stripped; key matching here is
			// case-sensitive, unlike upsert's comparison, which lowercases keys.
			for (JsonNode entry : courier.getDefinition()) {
				if (entry.has("key")) {
					String key = entry.get("key").asText();
					if (key.startsWith(settingKeyPrefixSender))
						body += "sender " + htmlText(key.replace(settingKeyPrefixSender, "")) + ": " + htmlText(entry.get("value").asText()) + "<br>";
				}
			}

			// The plain-text variant turns each <br> into a newline, strips <b> tags and &nbsp;,
			// then unescapes entities, undoing the escaping that htmlText applied.
			text = HtmlUtils.htmlUnescape(body.replaceAll("<br>", "\n").
					replaceAll("</?b[^>]{0,}>", "").
					replaceAll("&nbsp;", " "));

			// Both variants are wrapped in the global email templates before sending.
			body = commonUtils.fillEmailTemplate("global",
					"email-html-template", body);

			text = commonUtils.fillEmailTemplate("global",
					"email-text-template", text);

			// emailTo has to be non-null here; upsert substitutes a default when its property is
			// empty, while the admin copy is sent only when that address is set.
			if (!emailTo.equals("")) {
				commonUtils.sendEmail(emailTo, subject, true, body, text);
			}

			if (emailToAdmin != null && !emailToAdmin.equals("")) {
				commonUtils.sendEmail(emailToAdmin, subject, true, body, text);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Escapes HTML special characters and passes null through; a null then prints as "null" when
	 * concatenated into the body.
	 */
	private static String htmlText(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}

	/**
	 * Creates or updates the {@link Company_courier} courier configuration for a specific {@link Courier}
	 * 
	 * @param code Courier {@link Courier} code
	 * @param id Courier {@link Company_courier} id
	 * @param setting Request Body
	 *
	 **/

	@PostMapping(value = "/courier/{code}/{id}",
			headers = "Accept=application/json")
	public Object upsert(
			@PathVariable String code,
			@PathVariable Long id,
			@RequestBody JsonNode setting
	) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			// The permission check follows the login check, so only logged-in users with the
			// "courier" permission can write.
			if (!commonUtils.checkPermission("courier"))
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

			// The previous row is loaded before the write so that its definition can be compared
			// with the new one afterwards.
			Company_courier oldCourier = companyCourierDAO.getCourier(id);
			Company company = session.getCompany();
			Map<String, Object> root = new HashMap<String, Object>();
			logger.debug("Setting: " + setting);

			// Prepare courier
			Company_courier courier = new Company_courier();
			// The master courier supplies the country and the courier id copied onto the company
			// courier.
			Courier baseCourier = courierDAO.getCourierByCode(code);
			// Name and description come from the "-general-name" and "-general-description"
			// entries of the submitted definition; when an entry is missing the field is set to an
			// empty string.
			JsonNode jname = CommonUtils.searchSettingForEntity(setting,
					"courier-setting-" + code.toLowerCase() + "-general-name");
			logger.debug("jname: " + jname);
			courier.setName(jname != null ? jname.get("value").asText() : "");
			JsonNode jdescription = CommonUtils.searchSettingForEntity(setting,
					"courier-setting-" + code.toLowerCase() + "-general-description");
			logger.debug("jdescription: " + jdescription);

			courier.setDescription(jdescription != null ? jdescription.get("value").asText() : "");

			// For the "custom" code the stored code is read from the "-general-code" entry; any
			// other courier stores the path code itself.
			if (code.equals("custom")) {
				JsonNode jcode = CommonUtils.searchSettingForEntity(setting,
						"courier-setting-" + code.toLowerCase() + "-general-code");
				logger.debug("jcode: " + jcode);
				courier.setCode(jcode != null ? jcode.get("value").asText() : "");
			} else {
				courier.setCode(code);
			}

			// Common attributes
			courier.setCountry(baseCourier.getCountry());
			courier.setCourier(baseCourier.getId());

			// Insert
			if (id == 0) {

				// An id of 0 inserts a new row with both created and modified stamped; the update
				// branch sets only modified and the id.
				try {
					logger.debug("Insert new Courier");
					courier.setModified(new Date());
					courier.setCreated(new Date());
					courier.setDefinition(setting.toString());
					companyCourierDAO.insert(courier);

				} catch (BaseException e) {
					// Insert errors arrive as BaseException; the update branch also wraps any
					// other exception under its own error code.
					throw new WebBaseException(HttpStatus.OK, "COMPANY_COURIER_INSERTION_ERROR", "sr_company_ws.error.courier", e.getOriginalMessage(), e.getException());
				}
			} else {

				// Update
				try {
					logger.debug("Update Courier");
					courier.setModified(new Date());
					courier.setDefinition(setting.toString());
					courier.setId(id);
					companyCourierDAO.update(id, courier);
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, "COMPANY_COURIER_UPDATE_ERROR", "sr_company_ws.error.courier", e.getOriginalMessage(), e.getException());
				} catch (Exception e) {
					throw new WebBaseException(HttpStatus.OK, "COMPANY_COURIER_UPDATE_ERROR", "sr_company_ws.error.courier", e.getLocalizedMessage(), e);
				}
			}

			// The id is returned to the client in the response root.
			root.put("id", courier.getId());

			String settingKeyPrefixGsped = "courier-setting-" + code.toLowerCase() + "-gsped-";
			String settingKeyPrefixSender = "courier-setting-" + code.toLowerCase() + "-sender-";
			StringBuffer oldSetting = new StringBuffer();
			StringBuffer newSetting = new StringBuffer();
			// Values of the matching entries are joined with "|" in definition order, e.g. values
			// "1" and "x" give "1|x|"; when oldCourier is null the old string stays empty, so any
			// such entry on the saved courier counts as a change.
			if (oldCourier != null) {
				for (JsonNode entry : oldCourier.getDefinition()) {
					if (entry.has("key") && (entry.get("key").asText().toLowerCase().startsWith(settingKeyPrefixGsped) || entry.get("key").asText().toLowerCase().startsWith(settingKeyPrefixSender))) {
						oldSetting.append(entry.get("value").asText());
						oldSetting.append("|");
					}
				}
			}

			// Keys are lowercased before matching, so differently cased keys in the new definition
			// are still compared.
			for (JsonNode entry : courier.getDefinition()) {
				if (entry.has("key") && (entry.get("key").asText().toLowerCase().startsWith(settingKeyPrefixGsped) ||
						entry.get("key").asText().toLowerCase().startsWith(settingKeyPrefixSender))) {
					newSetting.append(entry.get("value").asText());
					newSetting.append("|");
				}
			}

			// Retrieves the gsped client id from company setting
			String gsped_client_id = "";
			// The company client id is read only to choose whether the activation message is
			// returned below.
			if (company.getSetting().has("post-sales-qapla")) {
				JsonNode n = CommonUtils.searchSettingForEntity(company.getSetting().get("post-sales-qapla"), "post-sales-qapla-gsped_client_id");
				if (null != n)
					gsped_client_id = n.get("value").asText();
			}

			String emailTo = commonUtils.getPropertyValueAsString("global", "smtp-gsped-registration-address");
			String emailToAdmin = commonUtils.getPropertyValueAsString("global", "smtp-admin-address");
			// A missing or empty registration address is replaced by a fixed default; the admin
			// address may stay null or empty and is then skipped by the notification.
			if (emailTo == null || emailTo.equals(""))
				emailTo = "support@mail.example";

			// Mail goes out only when a value, count or order of the compared entries changed; the
			// courier has already been saved, so a mail failure reports an error without undoing
			// the save.
			if (!oldSetting.toString().equals(newSetting.toString())) {
				try {
					// The message is returned only when a mail was sent and the company has no
					// client id yet.
					if (notifyGspedCourier(courier, baseCourier, emailTo, emailToAdmin) && gsped_client_id.equals("")) {
						String message = commonUtils.translate("Request to activate automatic courier management has been submitted. You\'ll receive an e-mail when the service is active");
						root.put("message", message);
					}
				} catch (Exception ex) {
					throw new WebBaseException(HttpStatus.OK, "COMPANY_COURIER_NOTIFY_EMAIL_ERROR", "sr_company_ws.error.courier", ex.getLocalizedMessage(), ex);
				}
			}

			res.setRoot(root);
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Builds the export fields from a "|" separated schema, where each definition
	 * holds the field and its header separated by "§"
	 */
	public List<ExportProfileField> exportFieldsFromSchema(String schema) {
		List<ExportProfileField> fields = new ArrayList<ExportProfileField>();
		// Each piece between "|" is parsed on its own, including empty ones, e.g. "a|b|" yields
		// "a", "b" and "".
		for (String definition:Splitter.on('|').split(schema)) {
			// The first pattern needs four non-empty groups with a run of four "§" between the
			// second and third, e.g. "sku§SKU§§§§x§y"; the second accepts three groups, e.g.
			// "sku§SKU§§§§x". Only groups 1 and 2 are used.
			Pattern MY_PATTERN = Pattern.compile("([^§]+)§([^§]+)§§§§([^§]+)§([^§]+)$");
			Matcher m = MY_PATTERN.matcher(definition);

			Pattern MY_PATTERN_2 = Pattern.compile("([^§]+)§([^§]+)§§§§([^§]+)$");
			Matcher m2 = MY_PATTERN_2.matcher(definition);

			Matcher matched = null;

			if (m.matches()) {
				matched = m;
				logger.debug(m.group(1));
			} else if (m2.matches()) {
				matched = m2;
				logger.debug(m2.group(1));
			}

			// A piece matching neither pattern still adds an empty field, so the list has one
			// entry per split piece.
			ExportProfileField field = new ExportProfileField();
			if( matched != null ) {
				field.setField( matched.group(1) );
				field.setFieldName( matched.group(1) );
				field.setHeader( matched.group(2) );

				List<ExportProfileFieldOperation> operations = new ArrayList<>();
				field.setOperations( operations );
			}

			fields.add( field );
		}

		return fields;
	}

	/**
	 * Builds a key-to-value map from the definition entries, where a repeated key keeps its last
	 * value, and reads the export-schema entry using the courier code as stored, without
	 * lowercasing.
	 */
	public ExportProfile getCourierExportProfile(Long id) {
		ExportProfile profile = new ExportProfile();

		Company_courier courier = companyCourierDAO.getCourier(id);

		Map<String, String> map = new HashMap<>();

		JsonNode definition = courier.getDefinition();
		for(JsonNode item:definition) {
			map.put( item.get("key").asText(), item.get("value").asText() );
		}

		String schema = map.get("courier-setting-"+courier.getCode()+"-export-schema");
		logger.debug("schema: "+schema);
		List<ExportProfileField> fields = exportFieldsFromSchema(schema);

		profile.setFields(fields);
		return profile;
	}

	/**
	 * Returns the company courier row as-is with the request's pagination echoed back; no export
	 * profile is built here.
	 */
	@GetMapping("/courier/{id}/export")
	public Object exportCourier(
			@PathVariable Long id,
			Pagination pagination
	) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {

			Company_courier courier = companyCourierDAO.getCourier(id);
			res.setRoot(courier);
			res.setPagination(pagination);

			return new ResponseEntity(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}
}
