/*
 * Serves the /payment REST endpoints through which a logged-in company pays its pending
 * subscription payments, checks its balance and manages its stored payment method. Handlers read
 * the company and account from SessionManager, query or update Payment and Payment_transaction
 * rows through the DAOs, and hand provider-specific work (PayPal, subscriptions, stored methods,
 * rebuilds, disputes) to PaymentService. A payment can go from pay, which quotes the amount for
 * chosen pending payments, to insertPayment, which opens a transaction for them with a chosen
 * method, and for bank transfers on to confirmBankTransferPayment, which marks that transaction
 * paid. Writing handlers run in one transaction on sr_master_txManager, so their DAO updates
 * commit or roll back together. Results go back as a Response inside a ResponseEntity, and
 * failures as WebBaseException, mostly with HTTP 200 so the error code sits in the body.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.enums.RebuildPaymentOptionEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PaymentTransactionExtraInfo;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.company.ws.dto.PaymentMethodDto;
import com.veldeza.company.ws.exceptions.ApplicationErrorException;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.company.ws.service.PaymentService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.master.ws.dao.Payment_transactionDAO;
import com.veldeza.master.ws.view.Company_sr_serviceView;
import com.veldeza.master.ws.view.dl.ServicePaymentViewDL;
import com.veldeza.payments.SrPaymentSubscription;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers build their own Response and ObjectMapper on each call, so the only state shared
 * between requests is the injected collaborators and the configuration values.
 */
@RestController
@RequestMapping("/payment")
public class PaymentController {

    final private static Logger logger = LoggerFactory.getLogger(PaymentController.class.getName());

    @Value("${system.client.BaseUrl}")
    private String clientBaseUrl;

    @Value("${credit_card.url}")
    private String ccServerURL;
    @Value("${credit_card.timeout}")
    private int ccTimeout;
    @Value("${credit_card.tid}")
    private String ccTid;
    @Value("${credit_card.kSig}")
    private String ccKSig;
    @Value("${credit_card.email}")
    private String ccEmail;

    /**
     * Holds the login state checked at the start of most handlers; the company it returns scopes
     * the payment queries and supplies the name, email and settings used below.
     */
    @Autowired
    private SessionManager session;

    /**
     * Supplies property lookups, admin and permission checks and message translation; isAdmin is
     * called in three forms across the handlers (with true, with false and with no argument), and
     * each call site keeps its own form.
     */
    @Autowired
    private WebCommonUtils commonUtils;

    /**
     * Reads payments through getPayments and writes them through updateTrxRequired, which is given
     * the names of the columns being changed, and deleteTrxRequired, which reports its outcome as
     * a boolean.
     */
    @Autowired
    private PaymentDAO paymentDAO;

    @Autowired
    private Payment_transactionDAO payment_transactionDAO;

    @Autowired
    private ServicePaymentViewDL servicePaymentViewDL;

    @Autowired
    private AccountDAO accountDAO;

    @Autowired
    private CompanyDAO companyDAO;

    /**
     * Does the provider and subscription work behind most endpoints; around it this controller
     * checks access, shapes the response and maps exceptions.
     */
    @Autowired
    private PaymentService paymentService;

    @Autowired
    private WebCommonCore webCommonCore;

    @Autowired
    private SrApiService srApiService;

    /**
     * Quotes what the company owes for the chosen pending payment ids, or, when that total is
     * zero, marks those payments ok at once without creating any transaction.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    @PostMapping
    public Object pay(@RequestBody List<Long> ids,
                      @RequestParam(value = "type", required = true) String type) throws WebBaseException {
        Response res = new Response();
        // Success starts false and is set true only when one of the two branches finishes; every
        // failure path leaves through an exception instead.
        res.setSuccess(false);

        if (session.isLogged()) {
            try {
                Company company = session.getCompany();

                // The session company's id is passed as a query argument next to the
                // pending-status and id filters, so requested ids that match none of these simply
                // drop out of the list without raising an error.
                MapSqlParameterSource args = new MapSqlParameterSource();
                args.addValue("company", company.getId());

                // Start -1 and limit -1 are the same values deletePayment and insertPayment pass
                // for their lookups by id.
                Pagination pagination = new Pagination();
                pagination.setStart(-1L);
                pagination.setLimit(-1);
                pagination.addFilterEqual("status", Payment.STATUS.pending);
                pagination.addFilterInclusive("id", ids);
                List<Payment> payments = paymentDAO.getPayments(args, pagination, null);

                // Sums the amounts as a Double: with payments of 10.0 and 5.5 the balance is 15.5;
                // when no id matches, the list is empty, the sum stays 0.0 and the zero branch
                // below reports success with nothing to close.
                Double amount = 0.0;
                for (Payment payment : payments) {
                    amount += payment.getAmount();
                }

                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();

                ArrayNode array = mapper.createArrayNode();
                // The enabled methods are listed in both branches; a null or empty set from the
                // service leaves payment_methods as an empty array.
                Set<String> methods = paymentService.getEnabledPaymentMethod(company);
                if (CollectionUtils.isNotEmpty(methods))
                    methods.forEach(m -> array.add(m));
                node.set("payment_methods", array);

                // nothing to pay: close the pending payments without a transaction
                if (amount == 0) {
                    // Each payment gets status ok, a fresh modified time and a
                    // closedWithNoTransactionDate entry in its extra info, recording that it was
                    // settled with no transaction behind it.
                    for (Payment payment : payments) {
                        payment.setStatus(Payment.STATUS.ok);
                        payment.setModified(new Date());
                        // PaymentExtraInfo is built from the payment, given the new property and
                        // written back with update(payment) before the save, so the extra_info
                        // value saved below already holds the new entry.
                        PaymentExtraInfo paymentExtraInfo = new PaymentExtraInfo(payment);
                        paymentExtraInfo.setProperty(PaymentExtraInfo.Property.closedWithNoTransactionDate, new Date());
                        paymentExtraInfo.update(payment);
                        // The update names just the three columns changed above.
                        List<String> projections = new ArrayList<>();
                        projections.add("modified");
                        projections.add("status");
                        projections.add("extra_info");
                        payment = paymentDAO.updateTrxRequired(payment, projections);
                    }

                    // In this branch the response carries balance 0 and the payment methods, but
                    // no fee figures, currency or payment list.
                    node.put("balance", amount);
                    res.setRoot(node);
                    res.setSuccess(true);



                } else {
                    // With a nonzero total nothing is written to the database; the response adds
                    // the card fee figures from global properties, zero PayPal fees, the currency
                    // and the matched payments.
                    node.put("balance", amount);
                    String currency = commonUtils.getPropertyValueAsString("company", "post-sales-default-currency");
                    if (currency == null || currency.equalsIgnoreCase("null") || currency.equalsIgnoreCase(""))
                        currency = commonUtils.getPropertyValueAsString("global", "veldeza-defaults-post-sales-currency");
                    currency = "EUR";

                    node.put("credit_card_fixed",
                            commonUtils.getPropertyValueAsDouble("global", "veldeza-defaults-payments-credit-card-fixed"));
                    node.put("credit_card_perc",
                            commonUtils.getPropertyValueAsDouble("global", "veldeza-defaults-payments-credit-card-perc"));
                    node.put("paypal_fixed", 0.0);
                    node.put("paypal_perc", 0.0);
                    node.put("currency", currency);
                    // convertValue turns the Payment list into JSON through Jackson's bean
                    // mapping, so the payment getters decide which fields the client sees.
                    node.set("payments", mapper.convertValue(payments, ArrayNode.class));

                    res.setRoot(node);
                    res.setSuccess(true);
                }
            } catch (BaseException e) {
                // A BaseException from the DAOs or services is rewrapped with HTTP 200, so the
                // failure code travels in the response body.
                throw new WebBaseException(HttpStatus.OK, e);
            }
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Starts a payment rebuild after four checks in this order: logged in, admin,
     * manage_subscription permission and an active subscription; only then is
     * PaymentService.rebuildPayment called, and its result is returned under run_request. The
     * option has no annotation, so Spring binds it from a request parameter named option.
     */
    @PostMapping(value = "/rebuild")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object rebuildPayment(RebuildPaymentOptionEnum option) throws WebBaseException {
        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.isAdmin(false)) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account",
                    "User is not allowed");
        }

        if (!commonUtils.checkPermission("manage_subscription")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account",
                    "User is not authorized");
        }

        // The subscription settings are read from the company's setting JSON; the status must
        // equal "active" exactly, so a null status also blocks the rebuild until getBalance has
        // replaced it with active.
        SettingSubscription settingSubscription = CommonUtils.getSettingSubscription(session.getCompany().getSetting());
        if (!"active".equals(settingSubscription.getStatus()))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account",
                    "Cannot rebuild payment for company with subscription not active");

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("run_request", paymentService.rebuildPayment(option));
        return new ResponseEntity<>(Response.buildSuccess(node), HttpStatus.OK);
    }

    /**
     * Reports the company's balance, expired due payments, pending SEPA direct debit transactions,
     * subscription settings and pending rebuild payments. The transaction is not read-only because
     * a subscription status that is still null is set to active and saved here.
     */
    @GetMapping(value = "/balance")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object getBalance() throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (session.isLogged()) {
            try {
                Company company = session.getCompany();

                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();

                node.put("balance", paymentDAO.getBalance());

                ObjectNode setting = company.getSetting();
                SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
                // A missing status is filled with active and written back into the setting JSON
                // before the response is built, so this read endpoint can also update the company
                // row.
                if (subscription.getStatus() == null) {
                    subscription.setStatus("active");
                    CommonUtils.setSettingSubscription(setting, subscription);
                    // A failed save is only logged: the response still reports active from the
                    // in-memory subscription while the stored setting keeps its null status, and
                    // the next call tries the save again.
                    try {
                        company.setSetting(mapper.writeValueAsString(setting));
                        companyDAO.updateTrxRequired(company.getId(), company);
                    } catch (Exception ex) {
                        logger.error("Error saving company.setting to update company.setting.subscription.status", ex);
                    }
                }

                String currency = commonUtils.getPropertyValueAsString("company", "post-sales-default-currency");
                if (currency == null || currency.equalsIgnoreCase("null") || currency.equalsIgnoreCase(""))
                    currency = commonUtils.getPropertyValueAsString("global", "veldeza-defaults-post-sales-currency");
                currency = "EUR";
                node.put("currency", currency);
                // Expired due payments are fetched for the company with both extra filters left
                // null.
                node.set("payments", mapper.convertValue(webCommonCore.getExpiredDuePayments(company.getId(), null, null), ArrayNode.class));
                // Only SEPA direct debit transactions are requested here, so pending transactions
                // of other methods do not appear under pending_payments.
                node.set("pending_payments",
                        mapper.convertValue(paymentService.getPendingPaymentTransactions(company.getId(),
                                        Arrays.asList(
                                                Payment_transaction.PAYMENT_METHOD.sepa_direct_debit))
                                , ArrayNode.class));
                // The subscription is returned as JSON including any status just defaulted above.
                node.set("subscription", mapper.convertValue(subscription, ObjectNode.class));
                node.set("pending_rebuild_payments", mapper.convertValue(paymentService.getPendingRebuildPayments(company), ArrayNode.class));

                res.setRoot(node);
                res.setPagination(null);
                res.setSuccess(true);
            } catch (BaseException e) {
                throw new WebBaseException(HttpStatus.OK, e);
            }
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Deletes one payment. Admins delete the payment as sent in the body; other users must name a
     * payment of their own company, which is then re-read from the database by id and company so
     * the delete acts on the stored row rather than on the body's fields.
     */
    @DeleteMapping
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object deletePayment(@RequestBody Payment payment) throws WebBaseException {
        Response res = new Response();

        if (session.isLogged()) {
            IAccount me = session.getAccount();
            // The company given in the body must equal the user's own unless the user is an admin.
            if ((!commonUtils.isAdmin(true)
                    && !payment.getCompany().equals(me.getCompany()))) {
                throw new WebBaseException(HttpStatus.OK,
                        WebBaseException.WebBaseExceptionCode.operationNotPermitted);
            }

            try {
                // For non-admins a missing id and an id not found among their company's payments
                // both end in operationNotPermitted, so the caller cannot tell the two cases
                // apart.
                if (!commonUtils.isAdmin(true)) {
                    if (payment.getId() == null)
                        throw new WebBaseException(HttpStatus.OK,
                                WebBaseException.WebBaseExceptionCode.operationNotPermitted);
                    MapSqlParameterSource args = new MapSqlParameterSource();
                    args.addValue("company", me.getCompany());

                    Pagination pagination = new Pagination();
                    pagination.setStart(-1L);
                    pagination.setLimit(-1);
                    pagination.addFilterInclusive("id", Arrays.asList(payment.getId()));
                    List<Payment> stored = paymentDAO.getPayments(args, pagination, null);
                    if (stored == null || stored.isEmpty())
                        throw new WebBaseException(HttpStatus.OK,
                                WebBaseException.WebBaseExceptionCode.operationNotPermitted);
                    // From here payment is the stored row, not the request body, so the delete and
                    // the log line use the stored values.
                    payment = stored.get(0);
                }

                // A false result from the DAO is turned into UNABLE_TO_DELETE_PAYMENT.
                if (!paymentDAO.deleteTrxRequired(payment))
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_PAYMENT", "sr_company_ws.error.payment");

                // Logs the payment id and the acting account id at info level once the delete has
                // succeeded.
                logger.info("Payment " + payment.getId() + " deleted by User " + me.getId());

                res.setSuccess(true);
            } catch (BaseException e) {
                throw new WebBaseException(HttpStatus.OK, e);
            }
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Opens a payment transaction (the credit) covering the chosen pending payments (the debits)
     * with the method named by type, then runs the method-specific step: a bank transfer stores
     * the VAT rate and sends the payment email, PayPal returns an approval URL. Needs login and
     * the manage_subscription permission.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    @PutMapping
    public Object insertPayment(HttpServletRequest request,
                                @RequestBody List<Long> ids,
                                @RequestParam(value = "type", required = true) String type) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (session.isLogged()) {
            if (!commonUtils.checkPermission("manage_subscription"))
                throw new WebBaseException(HttpStatus.OK,
                        WebBaseException.WebBaseExceptionCode.operationNotPermitted);
            try {
                // The full Account is loaded by the session account id because createPaypalPayment
                // takes an Account.
                Account me = accountDAO.getAccount(session.getAccountId());

                Company company = session.getCompany();
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();
                MapSqlParameterSource args = new MapSqlParameterSource();
                args.addValue("company", company.getId());

                Pagination pagination = new Pagination();
                pagination.setStart(-1L);
                pagination.setLimit(-1);
                pagination.addFilterEqual("status", Payment.STATUS.pending);
                pagination.addFilterInclusive("id", ids);
                // Same filter as in pay: session company, pending status and the requested ids,
                // with non-matching ids dropping out.
                List<Payment> debits = paymentDAO.getPayments(args, pagination, null);
                // Worked example for the step below: a stored 22 becomes 0.22, while 0.22 or 1 is
                // kept as it is; the rate is used only in the bank transfer branch.
                Double vat_perc = commonUtils.getPropertyValueAsDouble("global", "veldeza-defaults-payments-vatperc");
                // the property may be stored as a percentage instead of a fraction
                if (vat_perc > 1)
                    vat_perc /= 100.0;

                pagination = new Pagination();
                // Looks up the service views for the debits' company_sr_service ids and keys them
                // by id; Collectors.toMap throws IllegalStateException if two views share an id,
                // and a debit whose service is not found pairs with null later.
                pagination.addFilter("in", "id", debits.stream().map(Payment::getCompany_sr_service).collect(Collectors.toList()), "company_sr_service");
                List<Company_sr_serviceView> services = servicePaymentViewDL.getCompany_sr_services(pagination, null, false);
                Map<Long, Company_sr_serviceView> mapServices = services.stream()
                        .collect(Collectors.toMap(Company_sr_serviceView::getId, Function.identity()));

                // generatePaymentTransaction builds the credit from the company and debits; the
                // fields set next are saved through updateTrxRequired with just those five columns
                // named.
                Payment_transaction credit = webCommonCore.generatePaymentTransaction(company, debits);

                // valueOf needs the exact constant name and throws IllegalArgumentException for
                // anything else; that is not a BaseException, so it leaves the handler unwrapped,
                // after the credit has already been generated.
                Payment_transaction.PAYMENT_METHOD methodType = Payment_transaction.PAYMENT_METHOD.valueOf(type);
                credit.setPayment_method(methodType);

                credit.setPayer_name(company.getName());
                credit.setPayer_email(company.getEmail());
                credit.setTransaction_date(new Date());
                credit.setModified(new Date());
                payment_transactionDAO.updateTrxRequired(credit,
                        Arrays.asList("payment_method", "modified", "payer_name", "payer_email", "transaction_date"));

                // Each debit is stamped with the time and flagged manual_payment 1 for a bank
                // transfer or 0 for any other method; its status is not changed here, so it stays
                // pending.
                for (Payment payment : debits) {
                    payment.setModified(new Date());
                    payment.setManual_payment(methodType.equals(Payment_transaction.PAYMENT_METHOD.bank_transfer) ? 1 : 0);
                    payment = paymentDAO.updateTrxRequired(payment, Arrays.asList("modified", "manual_payment"));
                }

                // convertValue takes a JSON snapshot of the credit at this point; changes made to
                // the credit later in the switch do not appear in it.
                node.set("credit", mapper.convertValue(credit, JsonNode.class));

                switch (methodType) {
                    case bank_transfer:
                        // Pairs each debit with its service view, or with null when the view was
                        // not found, for the payment email.
                        List<Map<String, Object>> servicesMap = new ArrayList<>();
                        for (Payment debit : debits) {
                            Map<String, Object> s = new HashMap<>();
                            s.put("service", mapServices.getOrDefault(debit.getCompany_sr_service(), null));
                            s.put("debit", debit);
                            servicesMap.add(s);
                        }
                        // The VAT rate goes into the credit's extra info and is saved, with only
                        // extra_info named, before sendPaymentEmail runs with the service/debit
                        // pairs and the credit.
                        PaymentTransactionExtraInfo extra_info = new PaymentTransactionExtraInfo(credit);
                        extra_info.setProperty(PaymentTransactionExtraInfo.Property.vatPerc, vat_perc);
                        extra_info.update(credit);
                        payment_transactionDAO.updateTrxRequired(credit, Arrays.asList("extra_info"));
                        paymentService.sendPaymentEmail(servicesMap, credit, true);
                        break;
                    case paypal:
                        logger.info("uri: " + request.getRequestURI());
                        // PaymentService creates the PayPal payment from the account, company,
                        // credit, service views and debits, and the URL it returns is sent back as
                        // approvalUrl.
                        String approvalUrlPayPal = paymentService.createPaypalPayment(me, company, credit, services, debits);
                        node.set("approvalUrl", mapper.convertValue(approvalUrlPayPal, TextNode.class));
                        break;
                    case credit_card:
                        throw new UnsupportedOperationException();


                    // Any other method ends with just the credit in the response.
                    default:
                        break;
                }
                res.setRoot(node);
                res.setSuccess(true);

            } catch (BaseException e) {
                throw new WebBaseException(HttpStatus.OK, e);
            }
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Marks a bank transfer transaction paid: after login, admin and manage_subscription checks,
     * the transaction is loaded by id and PaymentService.updatePayment sets it to ok with method
     * bank_transfer for the session's company, returning the updated transaction as root.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    @PutMapping(value = "/{id}")
    public Object confirmBankTransferPayment(@PathVariable Long id) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (session.isLogged()) {
            // Both admin and the manage_subscription permission are required; otherwise the caller
            // gets operationNotPermitted.
            if (commonUtils.isAdmin() && commonUtils.checkPermission("manage_subscription"))
                try {
                    Payment_transaction payment = payment_transactionDAO.getTransaction(id);
                    if (payment == null)
                        throw new WebBaseException(HttpStatus.OK, "PAYMENT_NOT_FOUND", "sr_company_ws.error.payment");
                    Company company = session.getCompany();
                    payment = paymentService.updatePayment(company, payment, Payment_transaction.STATUS.ok, null,
                            Payment_transaction.PAYMENT_METHOD.bank_transfer);
                    res.setRoot(payment);
                    res.setSuccess(true);
                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, e);
                } catch (Exception e) {
                    throw new WebBaseException(HttpStatus.OK, "PAYMENT_CONFIRM_ERROR", "sr_company_ws.error.payment",
                            e.getLocalizedMessage(), e);
                }
            else
                throw new WebBaseException(HttpStatus.OK,
                        WebBaseException.WebBaseExceptionCode.operationNotPermitted);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    @GetMapping(value = "/{id}/{uuid}")
    public Object confirmPaypalPayment(@PathVariable Long id,
                                       @PathVariable String uuid,
                                       @RequestParam(value = "PayerID", required = false) String PayerID,
                                       @RequestParam(value = "token", required = false) String token,
                                       @RequestParam(value = "paymentId", required = false) String paymentId) throws WebBaseException {
        throw new RuntimeException("To be tested again");
    }

    /**
     * Returns the payment methods PaymentService allows; any failure becomes
     * PAYMENT_METHODS_NOT_FOUND with the original message, whatever its cause.
     */
    @GetMapping(value = "/allowed_payment_methods")
    public Object getPaymentMethodAllowed() throws WebBaseException {
        Response res = new Response();
        List<PaymentMethodDto> ret;
        try {
            ret = paymentService.getPaymentMethodAllowed();
            res.setRoot(ret);
            res.setPagination(null);
            res.setSuccess(true);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("PAYMENT_METHODS_NOT_FOUND", "sr_company_ws.error.payment",
                    e.getLocalizedMessage(), e));
        }


        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Same shape as getPaymentMethodAllowed, backed by getStartingPaymentMethods instead.
     */
    @GetMapping(value = "/starting_payment_methods")
    public Object getStartingPaymentMethods() throws WebBaseException {
        Response res = new Response();
        List<PaymentMethodDto> ret;
        try {
            ret = paymentService.getStartingPaymentMethods();
            res.setRoot(ret);
            res.setPagination(null);
            res.setSuccess(true);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("PAYMENT_METHODS_NOT_FOUND", "sr_company_ws.error.payment",
                    e.getLocalizedMessage(), e));
        }


        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Creates the payment subscription through PaymentService from an optional activation key,
     * email and payment method body, and returns it as root. The Response is marked successful
     * before the call because every failure leaves through an exception instead.
     */
    @PostMapping(value = "/subscribe")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object createSession(@org.springframework.web.bind.annotation.RequestParam(value = "activationKey", required = false) String activationKey,
                                @org.springframework.web.bind.annotation.RequestParam(value = "email", required = false) String email,
                                @RequestBody(required = false) PaymentMethodDto paymentMethodDto) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(true);
        try {

            SrPaymentSubscription subscriptionStripe = paymentService.createPaymentSubscription(activationKey, email, paymentMethodDto);
            res.setRoot(subscriptionStripe);
        } catch (ApplicationErrorException ae) {
            // ApplicationErrorException keeps its own code and is answered with HTTP 400, except
            // USER_NOT_LOGGED, matched ignoring case, which stays at 200 like the login errors of
            // the other handlers.
            HttpStatus status = HttpStatus.BAD_REQUEST;
            if ("USER_NOT_LOGGED".equalsIgnoreCase(ae.getCode()))
                status = HttpStatus.OK;
            throw new WebBaseException(status, ae.getCode(), ae.getLocalizedMessage(), ae);
        } catch (Exception e) {
            // Everything else becomes CREATE_PAYMENT_METHOD, carrying the original message of a
            // BaseException or the localized message of any other exception.
            throw new WebBaseException(HttpStatus.OK, "CREATE_PAYMENT_METHOD", "sr_company_ws.error.stripe",
                    (e instanceof BaseException) ? ((BaseException) e).getOriginalMessage() : e.getLocalizedMessage(), e);


        }
        return new ResponseEntity<>(res, HttpStatus.OK);

    }

    /**
     * Asks PaymentService to change the stored payment method and returns its result.
     * UserNotLoggedException is rethrown as it is; this catch has to stay ahead of the generic
     * one, which would otherwise wrap it as MODIFY_PAYMENT_METHOD_ERROR.
     */
    @PostMapping(value = "/modifymethod")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object modifyPaymentMethod(@org.springframework.web.bind.annotation.RequestParam(value = "activationKey", required = false) String activationKey,
                                      @org.springframework.web.bind.annotation.RequestParam(value = "paymentMethod", required = false) String paymentMethod) throws WebBaseException {
        Response res = new Response();
        try {
            res.setRoot(paymentService.modifyPaymentMethod(activationKey, paymentMethod));
            res.setSuccess(true);
            res.setPagination(null);
        } catch (UserNotLoggedException unle) {
            throw unle;
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "MODIFY_PAYMENT_METHOD_ERROR", "sr_company_ws.error.payment",
                    e.getLocalizedMessage(), e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Saves a payment method for id. A false result is not an exception: the response carries
     * success false and the translated PAYMENT_METHOD_NOT_VALID text as root.
     * UserNotLoggedException passes through unwrapped, as in modifyPaymentMethod.
     */
    @PostMapping(value = "/modifymethod/{id}")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object savePaymentMethod(@PathVariable(value = "id") String id,
                                    @org.springframework.web.bind.annotation.RequestParam(value = "activationKey", required = false) String activationKey,
                                    @org.springframework.web.bind.annotation.RequestParam(value = "paymentMethod", required = false) String paymentMethod ) throws WebBaseException {

        Response res = new Response();
        try {
            if (paymentService.savePaymentMethod(id, activationKey, paymentMethod)) {
                res.setSuccess(true);
            } else {
                res.setSuccess(false);
                res.setRoot(commonUtils.translate("PAYMENT_METHOD_NOT_VALID", "sr_company_ws.error.payment"));
            }
        } catch (UserNotLoggedException unle) {
            throw unle;
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "SAVE_PAYMENT_METHOD_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
        return new ResponseEntity<Object>(res, HttpStatus.OK);
    }

    /**
     * Returns PaymentService's settings for changing to the given method; login is checked first
     * and reported as UserNotLoggedException, and any other failure becomes PAYMENT_SETUP_ERROR.
     */
    @GetMapping(value = "/settings/{payment_method}")
    public Object getPaymentSetup(@PathVariable(value = "payment_method") String payment_method) throws WebBaseException {
        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        Response res = new Response();
        res.setSuccess(false);
        try {
            res.setRoot(paymentService.getChangePaymentMethodSettings(payment_method));
            res.setSuccess(true);
            res.setPagination(null);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("PAYMENT_SETUP_ERROR", "sr_company_ws.error.payment",
                    e.getLocalizedMessage(), e));
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Removes the current payment method for admins holding manage_subscription; anyone else gets
     * operationNotPermitted.
     */
    @DeleteMapping(value = "/currentmethod")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object deleteCurrentPaymentMethod(
            @org.springframework.web.bind.annotation.RequestParam(value = "activationKey", required = false) String activationKey)
            throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (commonUtils.isAdmin(false) && commonUtils.checkPermission("manage_subscription")) {
            try {
                res.setRoot(paymentService.deleteCurrentPaymentMethod(activationKey));
                res.setSuccess(true);
            } catch (Exception e) {
                res.setRoot("unable to remove payment method: " + e.getLocalizedMessage());
            }
            res.setPagination(null);
        } else
            throw new WebBaseException(HttpStatus.OK, WebBaseException.WebBaseExceptionCode.operationNotPermitted);

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Returns PaymentService's payment details; on failure the response keeps success false,
     * carries the exception message and a fixed text as root, and no exception is thrown.
     */
    @GetMapping(value = "/details")
    public Object getPaymentDetails(@org.springframework.web.bind.annotation.RequestParam(value = "activationKey", required = false) String activationKey)
            throws WebBaseException {

        Response res = new Response();
        res.setSuccess(false);
        try {
            res.setRoot(paymentService.getPaymentDetails(activationKey));
            res.setSuccess(true);
        } catch (Exception e) {
            res.setException(e.getLocalizedMessage());
            res.setRoot("unable to retrieve payment info");
        }
        res.setPagination(null);

        return new ResponseEntity<>(res, HttpStatus.OK);

    }

    /**
     * Registers payment id through PaymentService behind the login, admin and manage_subscription
     * checks that the two handlers below repeat; a BaseException is rewrapped and any other
     * failure becomes UNABLE_TO_REGISTER_PAYMENT.
     */
    @PostMapping(value = "/register/{id}")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object registerPayment(@PathVariable Long id) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        // Lacking either admin rights or the permission is enough to be refused.
        if (!commonUtils.isAdmin() || !commonUtils.checkPermission("manage_subscription"))
            throw new WebBaseException(HttpStatus.OK,
                    WebBaseException.WebBaseExceptionCode.operationNotPermitted);
        try {
            paymentService.registerPayment(id);
            res.setSuccess(true);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_REGISTER_PAYMENT",
                    "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Mirrors registerPayment but calls unregisterPayment, reporting unexpected failures as
     * UNABLE_TO_UNREGISTER_PAYMENT.
     */
    @PostMapping(value = "/unregister/{id}")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object unregisterPayment(@PathVariable Long id) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        if (!commonUtils.isAdmin() || !commonUtils.checkPermission("manage_subscription"))
            throw new WebBaseException(HttpStatus.OK,
                    WebBaseException.WebBaseExceptionCode.operationNotPermitted);
        try {
            paymentService.unregisterPayment(id);
            res.setSuccess(true);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UNREGISTER_PAYMENT",
                    "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Calls PaymentService.ignoreDispute, which takes no arguments, after the same checks;
     * unexpected failures become UNABLE_TO_IGNORE_DISPUTE.
     */
    @PostMapping(value = "/ignore_dispute")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object ignoreDispute() throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);

        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        if (!commonUtils.isAdmin() || !commonUtils.checkPermission("manage_subscription"))
            throw new WebBaseException(HttpStatus.OK,
                    WebBaseException.WebBaseExceptionCode.operationNotPermitted);
        try {
            paymentService.ignoreDispute();
            res.setSuccess(true);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_IGNORE_DISPUTE",
                    "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    // Confirms a PayPal payment and redirects to the client payments page, or throws with a JSON error description
    private ModelAndView buildPaypalConfirmationView(Long id, String uuid,
                                                     String PayerID, String token, String paymentId, SrApi srApi) throws WebBaseException {

        Account account = srApi.getContextData().getAccount();
        String message = null;
        try {
            message = paymentService.confirmPaypalPayment(account, id, uuid, PayerID, token, paymentId);
        } catch (BaseException e) {
            if (e.getMapArgs() != null)
                message = commonUtils.translate(e.getCode(), e.getLocalizedMessage(), e.getMapArgs());
            else
                message = commonUtils.translate(e.getCode(), e.getLocalizedMessage(), e.getArgs());
        } catch (Exception e) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("message", e.getLocalizedMessage());
            message = commonUtils.translate("PAYPAL_PAYMENT_CONFIRM_ERROR", "sr_company_ws.error.payment", args);
        }

        if (message != null) {
            try {
                String hash = MDC.get("IDENTIFIER").toString().replaceAll(".*R=", "").replaceAll("\\|.*", "");
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode error = mapper.createObjectNode();
                error.set("hash", mapper.convertValue(hash, TextNode.class));
                error.set("root", mapper.convertValue(message, TextNode.class));

                String dateFormatString = commonUtils.translate("DATE_FORMAT_STRING", "sr_company_ws.errors", (HashMap) null,
                        "yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
                error.set("date", mapper.convertValue(dateFormat.format(new Date()), TextNode.class));

                message = error.toString();
            } catch (Exception e) {
            }

            throw new WebBaseException(HttpStatus.OK, "PAYMENT_CONFIRM_ERROR", "sr_company_ws.error.payment", message);
        } else {
            message = commonUtils.translate("Payment Confirmed", "sr_company_client");
            try {
                return new ModelAndView("redirect:" + clientBaseUrl + (message != null ? "?message=" + URLEncoder
                        .encode(message, StandardCharsets.UTF_8.toString()).replaceAll("\\+", "%20") : "") + "#payments");
            } catch (UnsupportedEncodingException e) {
                return new ModelAndView(
                        "redirect:" + clientBaseUrl + (message != null ? "?message=" + message : "") + "#payments");
            }
        }
    }
}
