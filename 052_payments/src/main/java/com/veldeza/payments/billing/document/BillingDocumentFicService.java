/*
 * Turns a billing document row into an invoice on the Fatture in Cloud API and records the outcome
 * on the row. createFicDocument reads a company and payment transaction snapshot from the row's
 * extra_info and maps each service to an item with a matching VAT type. It adds one paid payment
 * and an e-invoice payment method, finds or creates the client by company code, and posts the
 * document. It then writes the returned id and sent status back through the DAO. The API client
 * comes from getApiServer, which builds it from the global setting on first use and keeps it in a
 * field for later calls on the same instance.
 */
package com.veldeza.payments.billing.document;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.log.SrCustomLogger;
import com.veldeza.common.model.db.master.Billing_document;
import com.veldeza.common.model.db.master.Billing_document.BillingDocumenMessageClass;
import com.veldeza.common.model.db.master.Billing_document.BillingDocumentStatus;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.fic.api.CreateClientRequest;
import com.veldeza.fic.api.CreateDocumentRequest;
import com.veldeza.fic.api.CreateDocumentResponse;
import com.veldeza.fic.api.FicDocumentCurrency;
import com.veldeza.fic.api.FicDocumentData;
import com.veldeza.fic.api.FicDocumentEIData;
import com.veldeza.fic.api.FicDocumentEntity;
import com.veldeza.fic.api.FicDocumentItem;
import com.veldeza.fic.api.FicDocumentOptions;
import com.veldeza.fic.api.FicDocumentPayment;
import com.veldeza.fic.api.FicPaymentAccount;
import com.veldeza.fic.api.FicVatType;
import com.veldeza.fic.api.enums.FicDocumentTypeEnum;
import com.veldeza.fic.api.enums.FicPaymentMethodEnum;
import com.veldeza.fic.api.enums.FicPaymentStatusEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Issues billing documents as invoices on Fatture in Cloud with the FIC account named in the
 * veldeza global setting (keys veldeza-defaults-billing-fic-company-id and -access-token).
 */
public class BillingDocumentFicService {

	/**
	 * Both keys are looked up under the "veldeza-defaults" node of the veldeza global setting row.
	 */
	static final String FIC_COMPANY_ID_KEY = "veldeza-defaults-billing-fic-company-id";
	static final String FIC_ACCESS_TOKEN_KEY = "veldeza-defaults-billing-fic-access-token";

	/**
	 * Used both to read the global setting and to update the billing row after FIC accepts the
	 * document.
	 */
	private final MasterRWBaseDao masterRemoteBaseDao;
	private final SrCustomLogger srLogger;
	/**
	 * Null until the first successful getApiServer call; a later change to the setting is not seen
	 * by an instance that already built its client.
	 */
	private CustomApiServer apiServer;

	public BillingDocumentFicService(final MasterRWBaseDao masterRemoteBaseDao, final SrCustomLogger srLogger) {
		this.masterRemoteBaseDao = masterRemoteBaseDao;
		this.srLogger = srLogger;
	}

	/**
	 * Built on first use from the global setting; missing credentials fail here rather than on FIC.
	 */
	public CustomApiServer getApiServer() {
		if (this.apiServer == null) {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("object_key", "global_setting");
			params.addValue("object_type", "veldeza");
			// The row is picked by object_key "global_setting" and object_type "veldeza".
			Setting globals = this.masterRemoteBaseDao.getQueryItem("select * from sr_master.setting where object_key = :object_key and object_type = :object_type", Setting.class, params);
			// With no row or no JSON, defaults becomes null here rather than throwing.
			JsonNode defaults = globals != null && globals.getSetting() != null ? globals.getSetting().get("veldeza-defaults") : null;
			String companyId = CommonUtils.searchSettingForEntity(defaults, FIC_COMPANY_ID_KEY, "");
			String accessToken = CommonUtils.searchSettingForEntity(defaults, FIC_ACCESS_TOKEN_KEY, "");
			// Whitespace-only values count as missing; nothing is cached on failure, so the next
			// call reads the setting again.
			if (StringUtils.isBlank(companyId) || StringUtils.isBlank(accessToken)) {
				throw new IllegalStateException("FIC account not configured: set " + FIC_COMPANY_ID_KEY + " and " + FIC_ACCESS_TOKEN_KEY + " in the veldeza global setting");
			}
			// Cached only after both values pass the check.
			this.apiServer = new CustomApiServer(companyId, accessToken);
		}
		return this.apiServer;
	}

	/**
	 * Creates the invoice from the snapshot in extra_info, then marks the row sent with the FIC id.
	 * Any failure is thrown to the caller, which records it on the row.
	 */
	public void createFicDocument(Billing_document bd) {
		// path returns a missing node instead of null, so absent keys below read as their defaults
		// ("" for text, 0 for numbers, no elements when iterated).
		JsonNode company = bd.getExtra_info().path("company");
		JsonNode transaction = bd.getExtra_info().path("paymentTransaction");
		CustomApiServer api = getApiServer();

		// Fetched once per document and searched for each item.
		List<FicVatType> vatTypes = api.getVatTypes().getData();
		List<FicDocumentItem> items = new ArrayList<>();
		for (JsonNode service : transaction.path("services")) {
			FicDocumentItem item = new FicDocumentItem();
			item.setName(service.path("name").asText(""));
			item.setDescription(service.path("description").asText(""));
			// Quantity is fixed at 1 and the service amount is the gross price, since the document
			// uses gross prices; for example, an amount of 122 with vatPerc 22 is sent as 122
			// including VAT.
			item.setQty(1d);
			item.setGrossPrice(service.path("amount").asDouble());
			// The rate comes from the service's own extra_info, defaulting to 0; findVatType needs
			// an exact match, so an unmatched rate aborts the whole document before anything is
			// posted.
			item.setVat(findVatType(vatTypes, new PaymentExtraInfo(service.get("extra_info")).getProperty(PaymentExtraInfo.Property.vatPerc, 0d)));
			items.add(item);
		}

		FicDocumentPayment payment = new FicDocumentPayment();
		// The transaction amount is used as given and is not computed from the items.
		payment.setAmount(transaction.path("amount").asDouble());
		// Only numeric JSON values, taken as epoch milliseconds, become dates; any other value
		// leaves the date null.
		payment.setDueDate(toDate(transaction.path("max_due_date")));
		payment.setPaidDate(toDate(transaction.path("transaction_date")));
		payment.setStatus(FicPaymentStatusEnum.paid);
		List<FicPaymentAccount> accounts = api.getPaymentAccounts().getData();
		if (accounts != null && !accounts.isEmpty()) {
			// The first account FIC returns is used; with none, the payment has no account set.
			payment.setPaymentAccount(accounts.get(0));
		}

		FicDocumentEIData eiData = new FicDocumentEIData();
		eiData.setPaymentMethod(eiPaymentMethod(transaction.path("payment_method").asText("")).getCode());

		FicDocumentCurrency currency = new FicDocumentCurrency();
		// A missing currency defaults to "EUR".
		currency.setId(transaction.path("currency").asText("EUR"));

		FicDocumentData data = new FicDocumentData();
		data.setType(FicDocumentTypeEnum.invoice);
		// The client is looked up, and created if absent, before the document is posted, so a
		// failed post can leave a newly created client in FIC.
		data.setEntity(findOrCreateClient(api, company));
		data.setDate(bd.getBilling_date());
		data.setCurrency(currency);
		data.setSubject(transaction.path("subject").asText(""));
		data.setVisibleSubject(transaction.path("subject").asText(""));
		data.setUseGrossPrices(Boolean.TRUE);
		data.setItemsList(items);
		data.setPaymentsList(List.of(payment));
		data.setShowPayments(Boolean.TRUE);
		data.seteInvoice(Boolean.TRUE);
		data.setEiData(eiData);

		FicDocumentOptions options = new FicDocumentOptions();
		options.setFixPayments(Boolean.TRUE);
		CreateDocumentRequest request = new CreateDocumentRequest();
		request.setData(data);
		request.setOptions(options);

		CreateDocumentResponse response = api.createDocument(request);
		// A response without a document id is a failure, so the row is never marked sent without
		// an external id.
		if (response == null || response.getData() == null || response.getData().getId() == null) {
			throw new RuntimeException("FIC returned no document for billing_document " + bd.getId());
		}

		bd.setExternal_id(response.getData().getId().toString());
		bd.setStatus(BillingDocumentStatus.sent);
		bd.setMessage_class(BillingDocumenMessageClass.none);
		bd.setMessage_content("");
		bd.setModified(new Date());
		// Only the listed columns are written. The update runs after FIC has created the document,
		// so if it fails the invoice exists while the row is not marked sent.
		this.masterRemoteBaseDao.updateItem(bd, List.of("external_id", "status", "message_class", "message_content", "modified"));
		this.srLogger.info("billing_document {} sent to FIC as document {}", bd.getId(), bd.getExternal_id());
	}

	/**
	 * The FIC client whose code is the company id; created from the snapshot when FIC has none.
	 */
	private FicDocumentEntity findOrCreateClient(CustomApiServer api, JsonNode company) {
		// The company code is the key the client is found by; single quotes are removed before it
		// goes into the filter string, so "O'Hara" is searched as "OHara".
		String code = company.path("code").asText("");
		List<FicDocumentEntity> found = api.getClientsList("code = '" + code.replace("'", "") + "'");
		// With several matches, the first is used.
		if (found != null && !found.isEmpty()) {
			return found.get(0);
		}
		FicDocumentEntity client = new FicDocumentEntity();
		client.setCode(code);
		client.setType("company");
		client.setName(company.path("name").asText(""));
		client.setEmail(company.path("email").asText(""));
		client.setCertifiedEmail(company.path("pec").asText(""));
		// Falls back to the mobile number when the phone is blank.
		client.setPhone(StringUtils.defaultIfBlank(company.path("phone").asText(""), company.path("mobile").asText("")));
		client.setTaxCode(company.path("fiscal_code").asText(""));
		client.setVatNumber(company.path("vat").asText(""));
		client.setEiCode(company.path("invoice_ecode").asText(""));
		client.setAddressStreet(company.path("address").asText(""));
		client.setAddressCity(company.path("city").asText(""));
		client.setAddressProvince(company.path("province").asText(""));
		client.setAddressPostalCode(company.path("zip").asText(""));
		client.setCountryIso(company.path("country").asText(""));
		CreateClientRequest request = new CreateClientRequest();
		request.setData(client);
		return api.createClient(request).getData();
	}

	/**
	 * Returns the first enabled VAT type whose value equals vatPerc exactly, so 22.0 matches a
	 * value of 22. A null list, no match, or only disabled matches all end in the exception below.
	 */
	private FicVatType findVatType(List<FicVatType> vatTypes, double vatPerc) {
		if (vatTypes != null) {
			for (FicVatType vatType : vatTypes) {
				if (vatType.getValue() != null && vatType.getValue() == vatPerc && !Boolean.TRUE.equals(vatType.getIsDisabled())) {
					return vatType;
				}
			}
		}
		throw new RuntimeException("FIC has no vat type of " + vatPerc + "%");
	}

	/**
	 * Only the two names checked map to SEPA or bank transfer; any other value, including "",
	 * becomes a payment card.
	 */
	private FicPaymentMethodEnum eiPaymentMethod(String paymentMethod) {
		if (Payment_transaction.PAYMENT_METHOD.sepa_direct_debit.name().equals(paymentMethod)) {
			return FicPaymentMethodEnum.SEPA_Direct_Debit;
		}
		if (Payment_transaction.PAYMENT_METHOD.bank_transfer.name().equals(paymentMethod)) {
			return FicPaymentMethodEnum.bonifico;
		}
		return FicPaymentMethodEnum.carta_di_pagamento;
	}

	private Date toDate(JsonNode node) {
		return node.isNumber() ? new Date(node.asLong()) : null;
	}
}
