package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.master.Billing;
import com.veldeza.common.model.json.BillingContextDto;
import com.veldeza.common.model.json.CompanyBillingExtraInfo;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.company.ws.dao.Billing_infoDAO;
import com.veldeza.company.ws.dao.Company_billingDAO;
import com.veldeza.master.ws.dao.BillingDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A company's billing services (invoicing programs): their settings, authorization and the
 * documents already sent, reaching each billing driver by its code.
 */
@Service
public class BillingService {

	private static final Logger logger = LoggerFactory.getLogger(BillingService.class.getName());

	@Autowired
	private BillingDAO billingDAO;
	@Autowired
	private Company_billingDAO companyBillingDAO;
	@Autowired
	private Billing_infoDAO billing_infoDAO;

	/**
	 * Inserts (id 0) or updates the company billing of the given code with the settings sent, name
	 * and description read from them; returns its id and, for a driver that needs API authorization
	 * and has a sign-in of its own, the sign-in URL whose state authorizeBilling later finds in
	 * extra_info.access_token.
	 */
	public Map<String, Object> createBilling(String code, Long id, JsonNode setting) throws Exception {
		Billing baseBilling = billingDAO.getBillingByCode(code);
		if (baseBilling == null) {
			throw new BaseException("BILLING_NOT_FOUND", "sr_company_ws.error.billing", "Billing " + code + " not found");
		}
		// Setting keys are built from the lowercased code, e.g. code XY gives
		// billing-setting-xy-general-name.
		String prefix = "billing-setting-" + code.toLowerCase() + "-general-";
		JsonNode jname = CommonUtils.searchSettingForEntity(setting, prefix + "name");
		JsonNode jdescription = CommonUtils.searchSettingForEntity(setting, prefix + "description");

		// An id of 0 means a new billing. An id that is not found also starts a new row, with
		// created set.
		Company_billing billing = id != 0 ? companyBillingDAO.getBilling(id) : null;
		if (billing == null) {
			billing = new Company_billing();
			billing.setCreated(new Date());
		}
		billing.setBilling(baseBilling.getId());
		billing.setCode(code);
		// A missing name or description is stored as an empty string, never null.
		billing.setName(jname != null ? jname.get("value").asText() : "");
		billing.setDescription(jdescription != null ? jdescription.get("value").asText() : "");
		billing.setDefinition(setting.toString());
		billing.setModified(new Date());
		String authorizationUrl = null;
		// A driver is built only for codes that need API authorization. It sees the billing before
		// the insert, so a new one has no id yet.
		BillingDriver driver = BillingDriver.needApiAuthorization(code) ? BillingDriver.getInstance(new BillingDriverBundle(billing)) : null;
		// only a driver with a sign-in of its own overrides clientAuthorization (MBCFreeshop's address and key are settings)
		if (driver != null && driver.getClass().getMethod("clientAuthorization", OAuthParameters.class).getDeclaringClass() != BillingDriver.class) {
			// A fresh random state with hyphens removed (32 hex characters) ties the callback to
			// this billing; authorizeBilling finds the billing by it.
			ObjectMapper mapper = new ObjectMapper();
			OAuthParameters params = new OAuthParameters();
			params.setUuid(UUID.randomUUID().toString().replace("-", ""));
			SettingAccessToken sae = mapper.convertValue(billing.getExtra_info(), CompanyBillingExtraInfo.class).getAccessToken();
			sae.setAuthorizationRequestDate(new Date());
			sae.setState(params.getUuid());
			authorizationUrl = driver.clientAuthorization(params).getAuthorizationUrl();
			sae.setAuthorizationUrl(authorizationUrl);
			// The existing access_token entry is rewritten: its other fields are kept, and only
			// the request date, state and URL change.
			billing.setExtra_info(billing.getExtra_info().set("access_token", mapper.convertValue(sae, JsonNode.class)).toString());
		}
		// A null or 0 id inserts. The DAO returns the saved row, whose id is returned.
		if (billing.getId() == null || billing.getId() == 0) {
			billing = companyBillingDAO.insert(billing);
		} else {
			billing = companyBillingDAO.update(billing.getId(), billing);
		}
		Map<String, Object> root = new HashMap<>();
		root.put("id", billing.getId());
		// authorization_url is present only when a sign-in was started above.
		if (authorizationUrl != null) {
			root.put("authorization_url", authorizationUrl);
		}
		return root;
	}

	/**
	 * Completes an OAuth authorization: the company billing that asked for it is found by the
	 * state, its driver trades the code for a token, kept in extra_info.access_token as the
	 * SettingAccessToken the drivers read.
	 */
	public void authorizeBilling(String code, String state, String authorizationCode) throws Exception {
		Billing baseBilling = billingDAO.getBillingByCode(code);
		if (baseBilling == null) {
			throw new BaseException("BILLING_NOT_FOUND", "sr_company_ws.error.billing", "Billing " + code + " not found");
		}
		// A state that matches no billing of this code is refused.
		Company_billing companyBilling = companyBillingDAO.getByParams(baseBilling.getId(), state);
		if (companyBilling == null) {
			throw new BaseException("BILLING_NOT_FOUND", "sr_company_ws.error.billing", "No " + code + " billing waits for authorization " + state);
		}
		BillingDriver driver = BillingDriver.getInstance(new BillingDriverBundle(companyBilling));
		OAuthParameters params = new OAuthParameters();
		params.setUuid(state);
		params.setCode(authorizationCode);
		// The token exchange happens before anything is written, so if it throws, extra_info stays
		// as it was.
		OAuthAccessToken token = driver.clientAuthentication(params);

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode extraInfo = companyBilling.getExtra_info();
		// Token fields are merged into the stored entry, so the state and authorization URL saved
		// by createBilling stay.
		SettingAccessToken sae = mapper.convertValue(extraInfo.get("access_token"), SettingAccessToken.class);
		sae.setAuthorizationCode(authorizationCode);
		sae.setClientAuthorized(Boolean.TRUE);
		sae.setTokenType(token.getTokenType());
		sae.setAccessToken(token.getAccessToken());
		sae.setExpiresIn(token.getExpiresIn());
		sae.setExpirationDate(token.getExpirationDate());
		sae.setRefreshToken(token.getRefreshToken());
		sae.setClientAuthenticated(Boolean.TRUE);
		extraInfo.set("access_token", mapper.convertValue(sae, JsonNode.class));
		companyBilling.setExtra_info(extraInfo.toString());
		companyBilling.setModified(new Date());
		companyBillingDAO.update(companyBilling.getId(), companyBilling);
		logger.info("Billing {} ({}) authorized", companyBilling.getId(), code);
	}

	/**
	 * API management of a company billing. Parameters: company_billing (id), action, and for
	 * "delete_documents" the order_heads and document_type of the documents to withdraw.
	 */
	public void billingManagement(Map<String, Object> params) throws Exception {
		// company_billing may arrive as a number or a string. A missing value becomes "null" and
		// fails with NumberFormatException.
		Long companyBillingId = Long.valueOf(String.valueOf(params.get("company_billing")));
		String action = String.valueOf(params.get("action"));
		Company_billing companyBilling = companyBillingDAO.getBilling(companyBillingId);
		if (companyBilling == null) {
			throw new BaseException("BILLING_NOT_FOUND", "sr_company_ws.error.billing", "Company billing " + companyBillingId + " not found");
		}
		BillingDriver driver = BillingDriver.getInstance(new BillingDriverBundle(companyBilling));
		switch (action) {
			case "check_credential":
				// A null answer counts as invalid credentials.
				if (!Boolean.TRUE.equals(driver.checkCredential())) {
					throw new BaseException("BILLING_CREDENTIAL_NOT_VALID", "sr_company_ws.error.billing", driver.getFailureMessage());
				}
				break;
			case "init":
				driver.apiInit();
				break;
			case "delete_documents":
				// order_heads must be a list; its items may be numbers or numeric strings.
				List<Long> orderHeads = ((List<?>) params.get("order_heads")).stream().map(o -> Long.valueOf(String.valueOf(o))).collect(Collectors.toList());
				List<Billing_info> documents = billing_infoDAO.getByParams(orderHeads, String.valueOf(params.get("document_type")), companyBillingId);
				// Documents are deleted at the service first, then locally. If the driver throws,
				// the local rows stay, and an empty match does nothing.
				if (!documents.isEmpty()) {
					driver.deleteBillings(documents);
					billing_infoDAO.delete(documents.stream().map(Billing_info::getId).collect(Collectors.toList()));
				}
				break;
			default:
				throw new BaseException("BILLING_ACTION_NOT_SUPPORTED", "sr_company_ws.error.billing", "Unknown action " + action);
		}
		// Reached only after a successful action; it persists what the driver changed during the
		// call, such as refreshed tokens.
		saveIfModified(driver);
	}

	/**
	 * What the billing's driver offers for the operation (document and reference types, options,
	 * payment methods), as a map.
	 */
	public Map<String, Object> getBillingExportOptions(Long id, String operation) throws Exception {
		Company_billing companyBilling = companyBillingDAO.getBilling(id);
		if (companyBilling == null) {
			throw new BaseException("BILLING_NOT_FOUND", "sr_company_ws.error.billing", "Company billing " + id + " not found");
		}
		BillingDriver driver = BillingDriver.getInstance(new BillingDriverBundle(companyBilling));
		BillingContextDto context = driver.getOptions(operation);
		// Saved before the result is built, so driver changes persist even when no context comes
		// back.
		saveIfModified(driver);
		Map<String, Object> ret = new HashMap<>();
		if (context != null) {
			// The context fields become top-level keys. The two need_ flags are put afterwards and
			// win over keys of the same name.
			ret.putAll(new ObjectMapper().convertValue(context, Map.class));
		}
		ret.put("need_api_management", BillingDriver.needApiManagement(companyBilling.getCode()));
		ret.put("need_api_authorization", BillingDriver.needApiAuthorization(companyBilling.getCode()));
		return ret;
	}

	/**
	 * Saves the company billing when its driver changed it (refreshed tokens, data read from the
	 * service, numeration reset).
	 */
	private void saveIfModified(BillingDriver driver) throws Exception {
		Company_billing companyBilling = driver.getDriverBundle().getCompanyBilling();
		// A null flag counts as unchanged.
		if (Boolean.TRUE.equals(driver.getDriverBundle().getCompanyBillingModified())) {
			companyBilling.setModified(new Date());
			companyBillingDAO.update(companyBilling.getId(), companyBilling);
		}
	}
}
