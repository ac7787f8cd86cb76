/*
 * Exposes HTTP endpoints that manage a logged-in company's subscription: completing payments,
 * switching marketplace accounts on or off, toggling or deleting the subscription, and reading the
 * Stripe public key, balance and subscription details. The subscription state lives as JSON inside
 * the company setting. Handlers read it with CommonUtils.getSettingSubscription, change it, write
 * it back with setSettingSubscription, then save the company. Toggling off expires services and
 * payments, bills what is still due, and charges it or writes it off below a configured threshold.
 * Toggling on ends the billed services and sends a notification e-mail. Failures are wrapped in
 * WebBaseException built with HttpStatus.OK, so clients must read the response's success flag or
 * error code, not the HTTP status.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.Hubspot;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.enums.HubspotPropertyEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Company_sr_serviceView;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.company.ws.service.PaymentService;
import com.veldeza.company.ws.service.SubscriptionService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.Company_sr_serviceDAO;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.master.ws.dao.Sr_serviceDAO;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.payments.enums.PaymentGatewayEnum;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each write handler runs in a REQUIRED transaction on "sr_master_txManager", so DAO calls made
 * inside one request share a transaction when the DAOs use that manager.
 */
@RestController
public class SubscriptionController     {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionController.class.getName());

    @Value("${auth.cookie}")
    private String cookieName;

    /**
     * Gives the handlers that check login the login state, the current company and account, and
     * the current request.
     */
    @Autowired
    private SessionManager session;

    @Autowired
    private WebCommonCore webCommonCore;

    @Autowired
    private AccountDAO accountDAO;

    @Autowired
    private CompanyDAO companyDAO;
    
    @Autowired
    private PaymentDAO paymentDAO;
    
    @Autowired
    private Sr_serviceDAO sr_serviceDAO;

    @Autowired
    private Company_sr_serviceDAO company_sr_serviceDAO;

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private PaymentService paymentService;    

    /**
     * Generic DAO for raw SQL on sr_master.payment and for single-row inserts and updates. It is
     * used by toggleSubscription and insertPayment next to the typed DAOs.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    @Deprecated
    protected MasterRWBaseDao masterBaseDAO;

    @PostConstruct
    public void init() {
    }

    /**
     * Requires a logged-in session, then hands the debit ids, the credit id and the toggle flag to
     * PaymentService.payServices. On success the response holds only success=true, with no root.
     */
    @PostMapping("/subscription/complete-payment")
    @Transactional(
            readOnly = false,
            transactionManager = "sr_master_txManager",
            propagation = Propagation.REQUIRED)
    public Object payServices(@RequestBody List<Long> debitIds,
                                    @RequestParam(value = "creditId", required = true)
                                            Long creditId,
                                    @RequestParam(value = "toggleSubscription", required = false)
                                                    Boolean toggleSubscription)
            throws WebBaseException {

        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }

        Response res = new Response<>();
        res.setSuccess(true);

        // The optional flag arrives as null when the query parameter is omitted, so it is set to
        // false before reaching the service.
        if(toggleSubscription == null) {
            toggleSubscription = false;
        }

        try {
            paymentService.payServices(debitIds, creditId, toggleSubscription);
            return res;

        } catch (BaseException ex) {
            // Service errors keep their own code and message. Any other exception gets the generic
            // SUBSCRIPTION_COMPLETE_SERVICES_PAYMENT_ERROR code but keeps the original message.
            throw new WebBaseException(HttpStatus.OK, ex);

        } catch (Exception ex) {
            throw new WebBaseException(HttpStatus.OK,
                    new BaseException("SUBSCRIPTION_COMPLETE_SERVICES_PAYMENT_ERROR", "sr_company_ws.error.generic", ex.getMessage(), ex));
        }
    }


    /**
     * Passes the optional activate flag, which may be null, straight to
     * sendMarketplaceAccountsActivation for the session's company. It reports success without
     * checking any outcome of that call.
     */
    @PostMapping("/subscription/activate_marketplaces")
    @Transactional(
            readOnly = false,
            transactionManager = "sr_master_txManager",
            propagation = Propagation.REQUIRED)
    public Object activateMarketplaces(@RequestParam(value = "activate", required = false) Boolean activate)
            throws WebBaseException {

        if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        final Company company = session.getCompany();
        Response res = new Response<>();
        res.setSuccess(true);

        commonUtils.sendMarketplaceAccountsActivation(company, null, activate, true);

        return new ResponseEntity<Object>(res, HttpStatus.OK);
    }


    /**
     * Flips the subscription between active and cancelled. Cancelling bills and settles what is
     * due, deactivates marketplace accounts and updates Hubspot. Reactivating ends the billed
     * services, activates marketplace accounts, updates Hubspot and e-mails a notice. The response
     * root is an object that carries payment_ok only on the cancel path and stays empty on
     * reactivation.
     */
    @PutMapping("/subscription/toggle")
    @Transactional(
            readOnly = false,
            transactionManager = "sr_master_txManager",
            propagation = Propagation.REQUIRED)
    public Object toggleSubscription() throws WebBaseException {

        if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        Response res = new Response<>();
        res.setSuccess(true);

        ObjectMapper mapper = new ObjectMapper();
        Object node = mapper.createObjectNode();

        final Company company = session.getCompany();
        // The account is loaded up front but only feeds the activation e-mail on the reactivation
        // path.
        Account account = accountDAO.getAccount(session.getAccountId());

        try {
            ObjectNode setting = company.getSetting();
            SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

            // A missing status counts as active. A company with no status is therefore cancelled
            // by its first toggle, while any other value such as "cancelled" takes the
            // reactivation path.
            Boolean isSubscriptionActive = true;
            if(subscription.getStatus() != null && !subscription.getStatus().equals("active")) {
                isSubscriptionActive = false;
            }

            // These Hubspot properties are collected before branching, so both the deactivate and
            // the reactivate calls send the same values.
            Map<String, Object> properties = new HashMap<>();

            properties.put(HubspotPropertyEnum.dateActivationDemo.getKey(), company.getRegistration_date());
            properties.put(HubspotPropertyEnum.dateActivationFull.getKey(), subscriptionService.getActivationFullDate(company));
            properties.put(HubspotPropertyEnum.companyId.getKey(), company.getId());
            properties.put(HubspotPropertyEnum.serverHostname.getKey(), subscriptionService.getServerByParams(company));
            // A credit card whose funding is "debit" is reported as "debit_card". For example,
            // type credit_card with funding DEBIT gives debit_card, funding credit keeps
            // credit_card, and a type such as paypal passes through unchanged. Both comparisons
            // ignore case.
            if(subscription.getPaymentType() != null) {
                String type = subscription.getPaymentType();
                if(Payment_transaction.PAYMENT_METHOD.credit_card.toString().equalsIgnoreCase(type) && subscription.getFunding() != null && "debit".equalsIgnoreCase(subscription.getFunding())) {
                    properties.put(HubspotPropertyEnum.paymentMethod.getKey(), "debit_card");
                } else {
                    properties.put(HubspotPropertyEnum.paymentMethod.getKey(), type);
                }
            }

            if(isSubscriptionActive) {
                // The gateway is read before the status changes and is reused below, both to
                // refuse automatic charging and to decide whether to unsubscribe.
                PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(subscription);

                // The cancelled status and its history entry are saved on the company before any
                // billing, so the setting read again later already carries the cancellation. A
                // write failure is turned into a RuntimeException.
                subscription.setStatus("cancelled");
                subscriptionService.appendStatusChange(subscription, "cancelled", "toggleSubscription");
                CommonUtils.setSettingSubscription(setting, subscription);
                try {
                    company.setSetting(mapper.writeValueAsString(setting));
                    companyDAO.updateTrxRequired(company.getId(), company);
                } catch (IOException ioe) {
                    String msg = "unable to write setting to company " + company.getId();
                    throw new RuntimeException(msg, ioe);
                }

                Boolean paymentOk = false;
                // These named parameters are shared by the pending-payment query and the
                // debit-zeroing update. Both filter on company.
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("company", company.getId());
                params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());

                // Services and existing payments are marked expired first. Only then are the
                // billable services fetched and new payments built for them.
                company_sr_serviceDAO.setServicesExpired(company.getId());
                paymentDAO.setPaymentsExpired(company.getId());

                //create payment for services
                List<Company_sr_service> companyServices = company_sr_serviceDAO.getServicesToBill(company.getId());

                // Demo companies (demo == 1) skip billing completely and count as paid.
                if(company.getDemo() != 1) {

                    List<Long> debitIds = new ArrayList<>();
                    Double amount = 0d;

                    if(null != companyServices) {
                        for (Company_sr_service cs : companyServices) {
                            try {
                                // Each billable service may yield zero or more payments, and each
                                // is inserted at once. A failure is logged with the service id and
                                // rethrown, which aborts the toggle through the outer catch.
                                List<Payment> lst = webCommonCore.buildPaymentForCompanyService(company, cs, true);
                                if(CollectionUtils.isNotEmpty(lst)) {
                                    lst.forEach(p -> insertPayment(p));
                                    logger.debug("Inserted payment=" + lst.stream().map(p -> paymentIdText(p)).collect(Collectors.joining(";")));
                                } else {
                                    logger.debug("No payment due for company_sr_service.id=" + cs.getId());
                                }
                            } catch (Exception ex) {
                                logger.error(
                                        "Error occured building payment for company_sr_service.id=" + cs.getId(),
                                        ex
                                );
                                throw ex;
                            }
                        }
                    }

                    // Every payment still pending for the company after the inserts is summed, and
                    // its id is kept so the same set can be charged or written off. For example,
                    // pending amounts 4.0 and 6.5 give 10.5 with two ids.
                    List<Payment> debits = masterBaseDAO.getQueryItems("select * from sr_master.payment where company=:company and status='"  + Payment.STATUS.pending + "'", Payment.class, params);
                    if (debits != null) {
                        for (Payment debit : debits) {
                            amount = amount + debit.getAmount();
                            debitIds.add(debit.getId());
                        }
                    }

                    // The write-off threshold comes from a global property, and a missing value
                    // becomes 0. For example, with a threshold of 5, a total of 3 is written off
                    // and 12 is charged. With no threshold, any positive total is charged.
                    Double noBillingPrice = commonUtils.getPropertyValueAsDouble("global", "veldeza-defaults-accounting-deactivation-no-billing_price");
                    if(null == noBillingPrice) noBillingPrice = 0d;

                    if(amount > 0 && amount > noBillingPrice) {
                        // PayPal debits cannot be charged here. The exception raised is caught by
                        // the outer catch and re-wrapped under TOGGLE_SUBSCRIPTION, and its
                        // message is kept.
                        if (PaymentGatewayEnum.PAYPAL.equals(gatewayType)) {
                            throw new WebBaseException(HttpStatus.OK, "PAYMENT_METHOD_ALLOWED_TO_PAY_ONLY_MANUALLY", "sr_company_ws.error.toggleSubscription");
                        } else {
                            try {
                                // paymentOk becomes true only if the intent result has a
                                // credit_status equal to the ok status. Any other result leaves it
                                // false, but the cancellation still goes ahead.
                                ObjectNode obj = paymentService.createPaymentIntent(company, debitIds, amount);
                                if (obj.has("credit_status") && obj.get("credit_status").asText().equals(Payment_transaction.STATUS.ok.toString())) {
                                    paymentOk = true;
                                }
                            } catch (Exception ex) {
                                logger.warn("Toggle subscription failed while trying to pay debit for company {}", company.getId(), ex);

                                // The error text includes the unpaid total and the underlying
                                // exception message, and points the user to the delete endpoint.
                                String errorMsg = "Cannot pay debits (" + amount + " eur). Consider to use Remove Subscription instead.\n"
                                        + CommonUtils.exceptionMessage(ex);

                                throw new WebBaseException(HttpStatus.OK, "TOGGLE_SUBSCRIPTION", "sr_company_ws.error.account", errorMsg);
                            }
                        }
                    } else {
                        // A total at or below the threshold, or a total of zero, counts as paid.
                        // All collected debits are then set to amount 0 and status ok in one
                        // update.
                        paymentOk = true;

                        // The guard keeps an empty id list out of the IN clause when nothing was
                        // pending.
                        if(debitIds.size() > 0) {
                            params.addValue("debit_ids", debitIds);
                            masterBaseDAO.retryUpdateQuery("update sr_master.payment set amount=0, note='debito azzerato dal sistema perché superiore al minimo richiesto per la cancellazione', status='" + Payment.STATUS.ok + "' where id in(:debit_ids)", params);
                        }
                    }

                } else {
                    paymentOk = true;
                }

                // Deactivates marketplace accounts on both the demo and the full path once billing
                // is settled.
                commonUtils.sendMarketplaceAccountsActivation(company, null, false);

                // The setting is read again from the company, because it was replaced when saved
                // above. PayPal is then unsubscribed, and the result is written back and saved
                // through retryUpdateItem.
                setting = company.getSetting();
                subscription = CommonUtils.getSettingSubscription(setting);
                if (PaymentGatewayEnum.PAYPAL.equals(gatewayType)) {
                    paymentService.unsubscribePayment(subscription);
                }
                CommonUtils.setSettingSubscription(setting, subscription);
                company.setSetting(mapper.writeValueAsString(setting));
                masterBaseDAO.retryUpdateItem(company.getId(), company, Company.class);

                // Hubspot failures here and in the status call below are only logged and never
                // undo the cancellation. The demo flag chooses between the DEMO and FULL
                // deactivate values.
                try {
                    Hubspot.changeSubscriptionAndProperties(company.getEmail(), company.getDemo().equals(1) ? Hubspot.SUBSCRIPTION.DEMO_DEACTIVATE : Hubspot.SUBSCRIPTION.FULL_DEACTIVATE, properties);
                } catch (BaseException bex) {
                    logger.error("Error calling Hubspot.changeSubscription: {}", bex.getOriginalMessage(), bex);

                } catch (Exception ex) {
                    logger.error("Error calling Hubspot.changeSubscription", ex);
                }

                try {
                    Hubspot.changeStatus(company.getEmail(),  company.getDemo().equals(1) ? Hubspot.STATUS.DEMO_EXPIRED : Hubspot.STATUS.FULL_EXPIRED);
                } catch (BaseException bex) {
                    logger.error("Error calling Hubspot.changeStatus: {}", bex.getOriginalMessage(), bex);

                } catch (Exception ex) {
                    logger.error("Error calling Hubspot.changeStatus", ex);
                }

                ((ObjectNode)node).put("payment_ok", paymentOk);


            } else {

                // Non-admins may not reactivate a demo company. Admins may reactivate any company.
                if(!commonUtils.isAdmin(false)) {
                    if(company.getDemo() == 1) {
                        throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
                    }
                }

                List<Company_sr_service> renewServices = new ArrayList<>();


                // Each billed service is ended, and any replacement service returned is collected.
                // A failure on one service is logged and rethrown, which aborts the reactivation.
                List<Company_sr_service> companyServices = company_sr_serviceDAO.getBilledServices(company.getId());

                for (Company_sr_service service : companyServices) {

                    try {
                        Company_sr_service newService = webCommonCore.endCompanyServiceTrxRequired(company, service, null,true);
                        if (newService != null) {
                            renewServices.add(newService);
                        }
                    } catch (Exception ex) {
                        logger.warn("Error occured ending company_sr_service.id=" + service.getId(), ex);
                        throw ex;
                    }
                }

                // The active status and a history entry are saved only after all services have
                // been ended. The null flag is then passed to the marketplace activation.
                subscription.setStatus("active");
                subscriptionService.appendStatusChange(subscription, "active", "toggleSubscription");
                CommonUtils.setSettingSubscription(setting, subscription);
                company.setSetting(mapper.writeValueAsString(setting));
                companyDAO.updateTrxRequired(company.getId(), company);


                commonUtils.sendMarketplaceAccountsActivation(company, null, null);

                // As on the cancel path, Hubspot failures are logged and swallowed. The status
                // update here goes through commonUtils.hubspotUpdate.
                try {
                    Hubspot.changeSubscriptionAndProperties(company.getEmail(), company.getDemo().equals(1) ? Hubspot.SUBSCRIPTION.DEMO_REACTIVATE : Hubspot.SUBSCRIPTION.FULL_REACTIVATE, properties);
                } catch (BaseException bex) {
                    logger.error("Error calling Hubspot.changeSubscription: {}", bex.getOriginalMessage(), bex);

                } catch (Exception ex) {
                    logger.error("Error calling Hubspot.changeSubscription", ex);
                }

                try {
                    commonUtils.hubspotUpdate(company.getEmail(),  company.getDemo().equals(1) ? Hubspot.STATUS.DEMO_ACTIVE: Hubspot.STATUS.FULL_ACTIVE);
                } catch (BaseException bex) {
                    logger.error("Error calling Hubspot.changeStatus: {}", bex.getOriginalMessage(), bex);

                } catch (Exception ex) {
                    logger.error("Error calling Hubspot.changeStatus", ex);
                }

                // Reloads every service of the company and pairs each with its service definition
                // to build the views for the e-mail.
                companyServices = company_sr_serviceDAO.loadByCompany(company);
                List<Company_sr_serviceView> serviceViews = new ArrayList<>();
                for (Company_sr_service s : companyServices) {
                    Company_sr_serviceView sv = new Company_sr_serviceView(s);
                    Sr_service sr = sr_serviceDAO.getSr_service(s.getSr_service());
                    sv.setService(sr);
                    serviceViews.add(sv);
                }

                // Recipients come from the global smtp-payment-address property. A failure to send
                // is logged and does not fail the toggle.
                SmtpConfig smtp = commonUtils.getGlobalSmtpConfiguration();
                smtp.setToList(commonUtils.getPropertyValueAsStringArray("global", "smtp-payment-address"));

                try {
                    webCommonCore.sendSubscriptionStatusEmail(company, account, serviceViews, smtp);
                } catch (Exception ex) {
                    logger.error("Error sending e-mail for subscription activation notification", ex);
                }
            }

        } catch (Exception e) {
            node = e.getMessage();
            logger.warn("Error", e);
            res.setSuccess(false);
            // Any failure in either branch, including the WebBaseExceptions thrown inside, is
            // re-wrapped with code TOGGLE_SUBSCRIPTION and keeps the original message.
            throw new WebBaseException(HttpStatus.OK, new BaseException("TOGGLE_SUBSCRIPTION",  "sr_company_ws.error.account", e.getLocalizedMessage(), e));
        }

        res.setRoot(node);
        return new ResponseEntity<Object>(res, HttpStatus.OK);
    }

    /**
     * Appends one entry to the subscription's status_change array, creating the array when absent.
     * Each entry records the status, the method name, the request URI, a yyyy-MM-dd HH:mm:ss
     * timestamp in the JVM default time zone, and whether the session is a login-as. For example,
     * {"status":"cancelled","method":"toggleSubscription",...}.
     */
    public void appendStatusChange(ObjectNode subscription, String status, String method) {
        ObjectMapper mapper = new ObjectMapper();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String requestURI = session.getRequest().getRequestURI();

        if(!subscription.has("status_change")) {
            subscription.set("status_change", mapper.createArrayNode());
        }

        ArrayNode statusChanges = (ArrayNode) subscription.get("status_change");
        ObjectNode statusChange = mapper.createObjectNode();
        statusChange.put("status", status);
        statusChange.put("method", method);
        statusChange.put("uri", requestURI);
        statusChange.put("date", sdf.format(new Date()));
        statusChange.put("login_as", commonUtils.isLoginAs());

        statusChanges.add(statusChange);
        subscription.set("status_change", statusChanges);
    }

    /**
     * Cancels an active subscription without billing: it expires services and payments,
     * deactivates marketplace accounts, unsubscribes PayPal, records the cancellation and updates
     * Hubspot. If the subscription is not active, nothing changes and the handler returns success
     * with an empty object.
     */
    @PutMapping("/subscription/delete")
    @Transactional(
            readOnly = false,
            transactionManager = "sr_master_txManager",
            propagation = Propagation.REQUIRED)
    public Object deleteSubscription() throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(true);

        if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        // Needs both admin rights and the manage_subscription permission. Missing either one is
        // refused with OPERATION_NOT_PERMITTED.
        if(!commonUtils.isAdmin(false) || !commonUtils.checkPermission("manage_subscription")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        ObjectMapper mapper = new ObjectMapper();
        Object node = mapper.createObjectNode();

        final Company company = session.getCompany();

        try {
            ObjectNode setting = company.getSetting();
            SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

            Boolean isSubscriptionActive = true;
            if(subscription.getStatus() != null && !subscription.getStatus().equals("active")) {
                isSubscriptionActive = false;
            }

            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("company", company.getId());
            params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());

            if(isSubscriptionActive) {
                company_sr_serviceDAO.setServicesExpired(company.getId());

                paymentDAO.setPaymentsExpired(company.getId());

                List<Company_sr_service> companyServices = company_sr_serviceDAO.getServicesToBill(company.getId());

                if(company.getDemo() != 1) {

                } else {

                }

                commonUtils.sendMarketplaceAccountsActivation(company, null, false);

                PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(subscription);

                // PayPal is unsubscribed before the cancelled status is written, so any change
                // that call makes to the subscription object is saved with it.
                if (PaymentGatewayEnum.PAYPAL.equals(gatewayType)) {
                    paymentService.unsubscribePayment(subscription);
                }

                subscription.setStatus("cancelled");
                subscriptionService.appendStatusChange(subscription, "cancelled", "deleteSubscription");
                CommonUtils.setSettingSubscription(setting, subscription);
                company.setSetting(mapper.writeValueAsString(setting));
                companyDAO.updateTrxRequired(company.getId(), company);

                // Unlike toggleSubscription, this call sends no extra Hubspot properties. As
                // there, its failures are only logged.
                try {
                    Hubspot.changeSubscription(company.getEmail(), company.getDemo().equals(1) ? Hubspot.SUBSCRIPTION.DEMO_DEACTIVATE : Hubspot.SUBSCRIPTION.FULL_DEACTIVATE);
                } catch (BaseException bex) {
                    logger.error("Error calling Hubspot.changeSubscription: {}", bex.getOriginalMessage(), bex);

                } catch (Exception ex) {
                    logger.error("Error calling Hubspot.changeSubscription", ex);
                }

                try {
                    Hubspot.changeStatus(company.getEmail(),  company.getDemo().equals(1) ? Hubspot.STATUS.DEMO_EXPIRED : Hubspot.STATUS.FULL_EXPIRED);
                } catch (BaseException bex) {
                    logger.error("Error calling Hubspot.changeStatus: {}", bex.getOriginalMessage(), bex);

                } catch (Exception ex) {
                    logger.error("Error calling Hubspot.changeStatus", ex);
                }
            }

        } catch (Exception e) {
            node = e.getMessage();
            logger.error("Error", e);
            res.setSuccess(false);
            // Every failure is re-wrapped with code DELETE_SUBSCRIPTION and keeps the original
            // message.
            throw new WebBaseException(HttpStatus.OK, new BaseException("DELETE_SUBSCRIPTION",  "sr_company_ws.error.account", e.getLocalizedMessage(), e));
        }

        res.setRoot(node);
        return new ResponseEntity<Object>(res, HttpStatus.OK);
    }

    /**
     * Returns {"public_key": ...} with the key provided by PaymentService. Any failure is wrapped
     * as STRIPE_PUBLIC_KEY.
     */
    @GetMapping("/stripe/public-key")
    public Object getPublicKey() throws WebBaseException {
        Response<ObjectNode> res = new Response<>();
        res.setSuccess(true);

        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put("public_key", paymentService.getStripePublicKey());

            res.setRoot(node);
            res.setPagination(null);

        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("STRIPE_PUBLIC_KEY", "sr_company_ws.error.stripe", e.getLocalizedMessage(), e));
        }

        return new ResponseEntity<Object>(res, HttpStatus.OK);
    }

    /**
     * Creates a payment intent for the given debit ids and total, and returns the service's result
     * object as the response root.
     */
    @PostMapping("/stripe/payment-intent")
    @Transactional(
            readOnly = false,
            transactionManager = "sr_master_txManager",
            propagation = Propagation.REQUIRED)
    public Object createPaymentIntent(@RequestBody List<Long> debitIds, @RequestParam(value = "amount", required = true) Double amount) throws WebBaseException {
        // The Guava check throws IllegalStateException if the current transaction is read-only. It
        // sits outside the try, so that exception is not wrapped.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());

        if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        // A zero or negative amount is rejected before any company data is read.
        if (amount <= 0) {
            throw new WebBaseException(HttpStatus.OK, "AMOUNT_MUST_BE_POSITIVE","sr_company_ws.error.generic");
        }

        try {
            Company company = session.getCompany();
            Response<ObjectNode> res = new Response<>();

            ObjectNode node = paymentService.createPaymentIntent(company, debitIds, amount);

            res.setSuccess(true);
            res.setRoot(node);
            res.setPagination(null);

            return res;

        } catch (BaseException be) {
            throw new WebBaseException(HttpStatus.OK, be);
        } catch (Exception ex) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("PAYMENT_INTENT_ERROR", "sr_company_ws.error.stripe", ex.getLocalizedMessage(), ex));
        }

    }

    /**
     * The success flag starts false and is set true only after the balance is obtained. A caller
     * who is not logged in gets USER_NOT_LOGGED.
     */
    @GetMapping("/subscription/balance")
    @Transactional(
            readOnly = false,
            transactionManager = "sr_master_txManager",
            propagation = Propagation.REQUIRED)
    public Object getBalance() throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);

        if (session.isLogged()) {
            try {
                res.setRoot(subscriptionService.getBalance());
                res.setPagination(null);
                res.setSuccess(true);

            } catch (BaseException e) {
                throw new WebBaseException(HttpStatus.OK, e);

            } catch (Exception ex) {
                throw new WebBaseException(HttpStatus.OK, new BaseException("SUBSCRIPTION_GET_BALANCE", "sr_company_ws.error.stripe", ex.getLocalizedMessage(), ex));
            }

            return new ResponseEntity<Object>(res, HttpStatus.OK);
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
        }
    }

    /**
     * Never throws. On failure it returns success=false, the exception message and a fixed root
     * text instead of the details.
     */
    @GetMapping("/subscription/details")
    public Object getSubscriptionDetails() throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);

        try {
            res.setRoot(subscriptionService.getSubscriptionDetails());
            res.setSuccess(true);

        } catch (Exception e) {
            res.setException(e.getLocalizedMessage());
            res.setRoot("unable to retrieve subscription info");
        }

        res.setPagination(null);

        return new ResponseEntity<Object>(res, HttpStatus.OK);
    }

    /**
     * Turns a payment id into the text joined with ';' in the debug log after inserts.
     */
    private static String paymentIdText(Payment p) {
        return p.getId().toString();
    }

    /**
     * Inserts one built payment through the generic DAO. toggleSubscription calls it for each
     * payment it builds.
     */
    private void insertPayment(Payment p) {
        masterBaseDAO.insertItem(p, Payment.class);
    }
}
