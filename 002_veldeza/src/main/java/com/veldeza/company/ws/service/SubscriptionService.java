/*
 * Reads and updates the subscription kept in a company's setting JSON. CommonUtils converts
 * between that setting and a SettingSubscription; methods that change it write the setting back as
 * text and save the company with updateTrxRequired. Status changes are appended to a history array
 * whose dates use DATE_FORMAT, and getActivationFullDate parses them back with the same pattern.
 * getBalance and getSubscriptionDetails work on the session's company and gather balance, payments
 * and services into one JSON node.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.Company_sr_serviceDAO;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The subscription of the session's company: its status history, balance and details.
 */
@Service
public class SubscriptionService {

	private static final Logger logger = LoggerFactory.getLogger(SubscriptionService.class.getName());
	/**
	 * Has no time zone, so dates are written and parsed in the JVM default zone; writing and
	 * parsing must keep the same pattern.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Autowired
	private SessionManager session;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	private WebCommonCore webCommonCore;
	@Autowired
	private CompanyDAO companyDAO;
	@Autowired
	private PaymentDAO paymentDAO;
	@Autowired
	private Company_sr_serviceDAO company_sr_serviceDAO;
	@Autowired
	private PaymentService paymentService;

	/**
	 * Adds an entry (status, method, request URI, time, login-as flag) to the subscription's
	 * status_change history; the caller saves the subscription.
	 */
	public void appendStatusChange(SettingSubscription subscription, String status, String method) {
		ObjectMapper mapper = new ObjectMapper();
		// Starts an empty array when the subscription has no history yet.
		ArrayNode statusChanges = subscription.getStatusChange() != null ? subscription.getStatusChange() : mapper.createArrayNode();
		ObjectNode statusChange = mapper.createObjectNode();
		statusChange.put("status", status);
		statusChange.put("method", method);
		// Reads the current request, so this needs a session with a request bound.
		statusChange.put("uri", session.getRequest().getRequestURI());
		statusChange.put("date", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		statusChange.put("login_as", commonUtils.isLoginAs());
		statusChanges.add(statusChange);
		// Needed when a new array was created above; an existing array has already been changed in
		// place.
		subscription.setStatusChange(statusChanges);
	}

	/**
	 * Records the current subscription status with the given method in the company's setting and
	 * saves the company.
	 */
	public void appendStatusChange(Company company, String method) {
		ObjectNode setting = company.getSetting();
		SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
		// Records the status the subscription already has, tagged with the method that caused the
		// change.
		appendStatusChange(subscription, subscription.getStatus(), method);
		CommonUtils.setSettingSubscription(setting, subscription);
		// The setting is stored as text, so it is serialized again after the subscription has been
		// written into it.
		company.setSetting(setting.toString());
		companyDAO.updateTrxRequired(company.getId(), company);
	}

	/**
	 * The first time the subscription became active, from its status history; null if never.
	 */
	public Date getActivationFullDate(Company company) {
		SettingSubscription subscription = CommonUtils.getSettingSubscription(company.getSetting());
		if (subscription.getStatusChange() != null) {
			// Walks the history in stored order and returns the first entry with status active and
			// a date.
			for (JsonNode change : subscription.getStatusChange()) {
				if ("active".equals(change.path("status").asText()) && change.hasNonNull("date")) {
					try {
						// A new SimpleDateFormat is made for each parse because SimpleDateFormat
						// is not thread-safe.
						return new SimpleDateFormat(DATE_FORMAT).parse(change.get("date").asText());
					} catch (Exception e) {
						// An unreadable date is logged and skipped, and the search goes on with
						// later entries.
						logger.warn("Unreadable status change date {} for company {}", change.get("date"), company.getId());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Host name of the server holding the company's data.
	 */
	public String getServerByParams(Company company) {
		Server server = webCommonCore.getServerByParams(company.getServer_sr_company());
		// Null when no server matches the company's server id.
		return server != null ? server.getHostname() : null;
	}

	/**
	 * Balance of the session's company: the sum owed, expired and pending payments and the
	 * subscription. A subscription without status is taken as active and saved so.
	 */
	public ObjectNode getBalance() throws Exception {
		Company company = session.getCompany();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("balance", paymentDAO.getBalance());

		ObjectNode setting = company.getSetting();
		SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
		// A read that can write: a missing status is set to active and the company is saved at
		// once, so later calls see it stored.
		if (subscription.getStatus() == null) {
			subscription.setStatus("active");
			CommonUtils.setSettingSubscription(setting, subscription);
			company.setSetting(setting.toString());
			companyDAO.updateTrxRequired(company.getId(), company);
		}
		// Fixed; the currency is never read from the company.
		node.put("currency", "EUR");
		// Passes null for both extra filters, so nothing narrows the expired and due payments
		// beyond the company id.
		node.set("payments", mapper.convertValue(webCommonCore.getExpiredDuePayments(company.getId(), null, null), ArrayNode.class));
		// Only pending transactions paid by SEPA direct debit are listed.
		node.set("pending_payments", mapper.convertValue(paymentService.getPendingPaymentTransactions(company.getId(),
				Arrays.asList(Payment_transaction.PAYMENT_METHOD.sepa_direct_debit)), ArrayNode.class));
		// Serialized after the default above, so a stored-null status is returned as active.
		node.set("subscription", mapper.convertValue(subscription, ObjectNode.class));
		node.set("pending_rebuild_payments", mapper.convertValue(paymentService.getPendingRebuildPayments(company), ArrayNode.class));
		return node;
	}

	/**
	 * The session company's subscription with the services it holds.
	 */
	public ObjectNode getSubscriptionDetails() {
		Company company = session.getCompany();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.set("subscription", mapper.convertValue(CommonUtils.getSettingSubscription(company.getSetting()), ObjectNode.class));
		// Lists the services the DAO finds for the company id.
		node.set("services", mapper.convertValue(company_sr_serviceDAO.getByParams(company.getId()), ArrayNode.class));
		return node;
	}
}
