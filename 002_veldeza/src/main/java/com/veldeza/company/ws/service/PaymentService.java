package com.veldeza.company.ws.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.Hubspot;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.dto.Run_requestDto;
import com.veldeza.common.dto.mapper.Run_requestMapper;
import com.veldeza.common.enums.HubspotPropertyEnum;
import com.veldeza.common.enums.PaymentWaitingConfirmEnum;
import com.veldeza.common.enums.RebuildPaymentOptionEnum;
import com.veldeza.common.exception.ActivationKeyNotFoundException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PaymentTransactionExtraInfo;
import com.veldeza.common.model.json.PlanInstallmentsSettings;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.company.ws.dto.PaymentMethodDto;
import com.veldeza.company.ws.exceptions.ApplicationErrorException;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.Company_sr_serviceDAO;
import com.veldeza.master.ws.dao.Loc_countryDAO;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.master.ws.dao.Payment_transactionDAO;
import com.veldeza.master.ws.dao.Run_requestDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.Sr_serviceDAO;
import com.veldeza.master.ws.dto.Payment_transactionDto;
import com.veldeza.master.ws.dto.mapper.Company_sr_serviceMapper;
import com.veldeza.master.ws.dto.mapper.PaymentMapper;
import com.veldeza.master.ws.dto.mapper.Payment_transactionMapper;
import com.veldeza.master.ws.view.Company_sr_serviceView;
import com.veldeza.master.ws.view.PaymentView;
import com.veldeza.master.ws.view.dl.ServicePaymentViewDL;
import com.veldeza.payments.IPaymentGateway;
import com.veldeza.payments.ISrPaymentContext;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentReport;
import com.veldeza.payments.PaymentGatewayFactory;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.payments.SrPaymentContext;
import com.veldeza.payments.SrPaymentItem;
import com.veldeza.payments.SrPaymentSubscription;
import com.veldeza.payments.SrPaymentWrp;
import com.veldeza.payments.enums.PaymentGatewayEnum;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.veldeza.payments.enums.SrPaymentStatusEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.exceptions.PaymentSettingsErrorDetail;
import com.veldeza.payments.exceptions.PaymentSettingsException;
import com.veldeza.payments.pricing.PricingContextBuilder;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Lazy
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class PaymentService {

    private static final Logger logger = LoggerFactory.getLogger(PaymentService.class.getName());

    @Autowired
    private PaymentDAO paymentDAO;
    @Autowired
    private Payment_transactionDAO paymentTransactionDAO;
    @Autowired
    private SessionManager session;
    @Autowired
    protected AccountDAO accountDAO;
    @Autowired
    protected CompanyDAO companyDAO;
    @Autowired
    protected CompanyBaseDao companyBaseDAO;
    @Autowired
    private Sr_serviceDAO serviceDAO;
    @Autowired
    private SettingDAO settingDAO;
    @Autowired
    private WebCommonUtils commonUtils;
    @Autowired
    private WebCommonCore webCommonCore;
    @Autowired
    private Company_sr_serviceDAO company_sr_serviceDAO;
    @Autowired
    private SubscriptionService subscriptionService;
    @Autowired
    private Run_requestDAO run_requestDAO;
    @Autowired
    private Loc_countryDAO loc_countryDAO;
    @Autowired
    private ServicePaymentViewDL servicePaymentViewDL;
    
    /**
     * Supplies the IPaymentGateway for a gateway type, a subscription or a company; every gateway
     * call in this class goes through it.
     */
    @Autowired
    private PaymentGatewayFactory paymentGatewayFactory;

    /**
     * Parsed from a comma-separated property into enum constants by name, with STRIPE_CREDIT_CARD
     * when the property is absent. Order matters: the first entry is what getDefaultPaymentMethod
     * returns, and getEnabledPaymentMethod checks this list to drop credit_card or paypal.
     */
    @Value("#{'${payment.available_methods:STRIPE_CREDIT_CARD}'.trim().split(',')}")
    private List<SrPaymentMethodEnum> allowedPaymentMethods;
    
    /**
     * Same format as allowedPaymentMethods; these are the methods offered by
     * getStartingPaymentMethods, while the default flag is still taken from the allowed list.
     */
    @Value("#{'${payment.starting_methods:STRIPE_CREDIT_CARD}'.trim().split(',')}")
    private List<SrPaymentMethodEnum> startingPaymentMethods;
    
    /**
     * The qualified master DAO used for raw SQL queries and handed to the PaymentUtils and
     * CommonUtils helpers that register transactions and look up pending debits.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao masterBaseDAO;

    /**
     * One DTO per starting method, in property order. A method is flagged as default only when it
     * is the same enum constant as the first allowed method, so if that method is not in the
     * starting list, no entry is flagged.
     */
    public List<PaymentMethodDto> getStartingPaymentMethods() {
        List<PaymentMethodDto> ret = new ArrayList<PaymentMethodDto>();
        for (SrPaymentMethodEnum e : startingPaymentMethods) {
            ret.add(new PaymentMethodDto(e, e.getName(), e.compareTo(getDefaultPaymentMethod()) == 0));
        }
        return ret;
    }

    /**
     * Builds the same DTOs for the allowed list; the first entry is flagged as default, along with
     * any repeat of that same constant later in the list.
     */
    public List<PaymentMethodDto> getPaymentMethodAllowed() {
        List<PaymentMethodDto> ret = new ArrayList<PaymentMethodDto>();
        for (SrPaymentMethodEnum e : allowedPaymentMethods) {
            ret.add(new PaymentMethodDto(e, e.getName(), e.compareTo(getDefaultPaymentMethod()) == 0));
        }
        return ret;
    }
    
    /**
     * Depends on allowedPaymentMethods holding at least one entry, because it reads index 0
     * directly.
     */
    public SrPaymentMethodEnum getDefaultPaymentMethod() {
        return allowedPaymentMethods.get(0);
    }
    
    /**
     * Returns the company's credits flagged waiting_confirm = 1 with status pending and a payment
     * method in the given list. Start and limit are set to -1, the values every list lookup in
     * this class passes when it wants the whole result.
     */
    public List<Payment_transactionDto> getPendingPayments(Long id, List<String> paymentTypes) throws BaseException {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", id);
        args.addValue("waiting_confirm", 1);
        Pagination pagination = new Pagination();
        pagination.setStart(-1L);
        pagination.setLimit(-1);
        pagination.addFilterEqual("status", Payment.STATUS.pending);
        pagination.addFilterInclusive("payment_method", paymentTypes);
        return Payment_transactionMapper.INSTANCE.toDtoList(paymentTransactionDAO.getTransactions(args, pagination, null));
    }

    /**
     * Same query as getPendingPayments but without the status filter, so waiting credits of any
     * status come back, mapped to PaymentView instead of the transaction DTO.
     */
    public List<PaymentView> getPendingPaymentTransactions(Long id, List<Payment_transaction.PAYMENT_METHOD> paymentTypes) throws BaseException {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", id);
        args.addValue("waiting_confirm", 1);
        Pagination pagination = new Pagination();
        pagination.setStart(-1L);
        pagination.setLimit(-1);
        pagination.addFilterInclusive("payment_method", paymentTypes);
        return Payment_transactionMapper.INSTANCE.toPaymentViewList(paymentTransactionDAO.getTransactions(args, pagination, null));
    }

    /**
     * An archived company gets an empty list without a query. Otherwise the filters keep the
     * company's run requests that are not done, have operation company_maintainance, and have
     * arguments containing both "accounting" and "manual_rebuild_payments". Those are the keys and
     * values rebuildPayment writes, and both of its action values contain "accounting".
     */
    public List<Run_requestDto> getPendingRebuildPayments(Company company) throws BaseException {
        if (company._isArchived()) {
            return new ArrayList<>();
        }
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", company.getId());
        Pagination pagination = new Pagination();
        pagination.setStart(-1L);
        pagination.setLimit(-1);
        pagination.addFilter("!=", "status", "done");
        pagination.addFilter("==", "operation", "company_maintainance");
        pagination.addFilterLike("arguments", "accounting");
        pagination.addFilterLike("arguments", "manual_rebuild_payments");
        logger.info("getPendingRebuildPayments {} for [{}][{}]", pagination.getQuery(), args.getValues(), pagination.getFilter());
        List<Run_request> run_requests = run_requestDAO.getRun_requests(args, pagination);
        logger.info("getPendingRebuildPayments found {} request", run_requests.size());
        return Run_requestMapper.INSTANCE.toDto(run_requests);
    }

    /**
     * Fetches the Stripe gateway explicitly, whatever the company's subscription uses;
     * createPaymentIntent and getChangePaymentMethodSettings put this key in their responses.
     */
    public String getStripePublicKey() {
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(PaymentGatewayEnum.STRIPE);
        return gateway.getPublicKey();
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public SrPaymentSubscription confirmSubscription(SrPaymentSubscription paymentSubscription) throws Exception {
        // Guava throws IllegalStateException when the surrounding transaction is read-only, so the
        // gateway is never called in a transaction that could not save the result.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        Account account = null;
        Company company = null;
        // The owner comes from a payment token when one is given, otherwise from the logged-in
        // session; with neither, USER_NOT_LOGGED is thrown before the gateway is touched.
        String activationKey = paymentSubscription.getToken();
        if (!StringUtils.isBlank(activationKey)) {
            account = this.accountDAO.getAccountByPaymentToken(activationKey);
            if (account == null) {
                throw new ApplicationErrorException("USER_NOT_LOGGED", "sr_company_ws.error.generic", "no account for " + activationKey);
            }
            // Id 0 marks this company as built from the account, so the setting read at the next
            // step and the save at the end both target the account instead of a company row.
            company = new Company();
            company.setId(0l);
            company.setEmail(account.getEmail());
            company.setPhone(account.getPhone());
            company.setMobile(account.getMobile());
            company.setName(account.getName());
        } else if (session.isLogged()) {
            company = session.getCompany();
            account = this.accountDAO.getAccount(this.session.getAccountId());
        } else {
            throw new ApplicationErrorException("USER_NOT_LOGGED", "sr_company_ws.error.generic", "no account for " + activationKey);
        }

        // Confirmation always goes to the PayPal gateway, whatever payment type the stored
        // subscription has; it is the counterpart of the PayPal branch in
        // createPaymentSubscription.
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(PaymentGatewayEnum.PAYPAL);
        SrPaymentSubscription res = gateway.activateSubscription(paymentSubscription);

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode setting = company.getId().equals(0l) ? account.getSetting() : company.getSetting();
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        // Clears the confirmation URL that createPaymentSubscription stored for PayPal, and
        // records the session id returned by activateSubscription as both the session id and the
        // payment method.
        subscription.setConfirmationUrl(null);
        subscription.setSessionId(res.getSessionId());
        subscription.setPaymentMethod(res.getSessionId());
        CommonUtils.setSettingSubscription(setting, subscription);

        // The subscription only changed inside the setting node, so the node is serialized and
        // saved on the account when the company id is 0, and on the company otherwise.
        if (company.getId().equals(0l)) {
            account.setSetting(mapper.writeValueAsString(setting));
            accountDAO.updateTrxRequired(account.getId(), account);
        } else {
            company.setSetting(mapper.writeValueAsString(setting));
            companyDAO.updateTrxRequired(company.getId(), company);
        }
        return res;
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public SrPaymentSubscription createPaymentSubscription(String activationKey, String email, PaymentMethodDto paymentMethod) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        // A null DTO or a DTO without an enum value falls back to the first allowed method, so a
        // caller that sends no method gets the configured default.
        SrPaymentMethodEnum paymentType = (paymentMethod != null && paymentMethod.getEnumValue() != null) ? paymentMethod.getEnumValue() : getDefaultPaymentMethod(); 

        Account account = null;
        Company company = null;
        // Unlike confirmSubscription, which looks accounts up by payment token, this path uses the
        // activation key and reports a missing account with ActivationKeyNotFoundException.
        if (activationKey != null && !activationKey.equals("")) {
            account = this.accountDAO.getAccountByActivationKey(activationKey);
            if (account == null) {
                throw new ActivationKeyNotFoundException(activationKey);
            }
            company = new Company();
            company.setId(0l);
            company.setEmail(account.getEmail());
            company.setPhone(account.getPhone());
            company.setMobile(account.getMobile());
            company.setName(account.getName());
        } else if (session.isLogged()) {
            company = session.getCompany();
            account = this.accountDAO.getAccount(this.session.getAccountId());
        } else {
            throw new ApplicationErrorException("USER_NOT_LOGGED", "sr_company_ws.error.generic", "");
        }

        SrPaymentSubscription paymentSubscription = new SrPaymentSubscription();
        paymentSubscription.setActivationKey(activationKey);
        paymentSubscription.setPaymentType(paymentType);

        // Only PayPal subscriptions carry a demo period and an amount here. An amount of null or
        // 0.0 is rejected, which happens when the base service's variable_price array is empty
        // (see getSubscriptionDemoAmount).
        if (SrPaymentMethodEnum.PAYPAL.equals(paymentType)) {
            paymentSubscription.setDemoPeriod(getSubscriptionDemoPeriod());
            paymentSubscription.setAmount(getSubscriptionDemoAmount(company));
            if (paymentSubscription.getAmount() == null || paymentSubscription.getAmount() == 0.0) {
                throw new ApplicationErrorException("SUBSCRIPTION_AMOUNT_ERROR", "sr_company_ws.error.generic", "");
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode setting = company.getId().equals(0l) ? account.getSetting() : company.getSetting();
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        // The gateway comes from the chosen method's enum, and it receives the current stored
        // subscription along with the new request, so it can see what was saved before.
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(paymentType.getGateway());
        SrPaymentSubscription res = gateway.subscribe(company, paymentSubscription, subscription);
        
        // Old payment details are cleared first, so nothing from a previous method survives next
        // to the new session id and payment type. PayPal also keeps the URL that
        // confirmSubscription later clears, plus the token, with an empty funding value.
        subscription.resetPaymentInfo();
        subscription.setSessionId(res.getSessionId());
        subscription.setPaymentType(paymentType.getSrPaymentType().toString());
        if (SrPaymentMethodEnum.PAYPAL.equals(paymentType)) {
            subscription.setConfirmationUrl(res.getConfirmationUrl());
            subscription.setPaymentMethod(res.getSessionId());
            subscription.setPaymentToken(res.getToken());
            subscription.setFunding("");
        }
        CommonUtils.setSettingSubscription(setting, subscription);
        if (company.getId().equals(0l)) {
            account.setSetting(mapper.writeValueAsString(setting));
            accountDAO.updateTrxRequired(account.getId(), account);
        } else {
            company.setSetting(mapper.writeValueAsString(setting));
            companyDAO.updateTrxRequired(company.getId(), company);
        }

        return res;
    }

    /**
     * With the flag set, the test-only service is preferred when it exists, is active
     * (case-insensitive) and has a setting; otherwise the base service is looked up by its code.
     * Both callers in this class pass false, so they read the base service.
     */
    private Sr_service getService(boolean useTestIfExists) {
        if (useTestIfExists) {
            Sr_service service = this.serviceDAO.getSr_serviceByCode("sr_test_only");
            if (service != null && service.getStatus().equalsIgnoreCase("active") && service.getSetting() != null) {
                return service;
            }
        }
        return this.serviceDAO.getSr_serviceByCode(Sr_service.CODE.BASE.getCode());
    }

    /**
     * Starts from the fixed default and keeps it when the base service is missing or has no
     * variable_price array. When the array exists, the total starts at 0.0 and is replaced by the
     * first entry's "value". For example, a value of 80 with 22% VAT becomes 80 + 17.6 = 97.6. An
     * empty array leaves 0.0, which createPaymentSubscription rejects.
     */
    protected Double getSubscriptionDemoAmount(Company company) {
        Double total = 96.38;
        Sr_service service = this.getService(false);
        if (service != null) {
            JsonNode setting = service.getSetting();
            if (null != setting && setting.has("variable_price") && setting.get("variable_price").isArray()) {
                total = 0.0;
                JsonNode prices = setting.get("variable_price");
                Iterator<JsonNode> iterator = prices.iterator();
                if (iterator.hasNext()) { // take the first price
                    JsonNode jsonNode = iterator.next();
                    total = jsonNode.get("value").asDouble();
                }
                // add VAT
                Double vatPerc = 22.0;
                // The VAT percentage defaults to 22, unless the global setting lookup finds an
                // entity under the defaults block with a "value" field, which then replaces it.
                Setting globals = this.settingDAO.getSetting("global_setting", "veldeza");
                JsonNode property = CommonUtils.searchSettingForEntity(globals.getSetting().get("veldeza-defaults"), "veldeza-defaults-payments-vatperc");
                if (property != null && property.get("value") != null) {
                    vatPerc = property.get("value").asDouble();
                }
                // VAT is added only when the percentage is positive and CommonUtils.applyVAT
                // accepts the company. In the activation-key flow, that company is the in-memory
                // one with id 0, filled from the account's contact fields.
                if (vatPerc > 0.0 && CommonUtils.applyVAT(company)) {
                    Double vatPrice = total * vatPerc / 100.0;
                    total = total + vatPrice;
                }
                // Rounds to two decimals: 97.6049 * 100 = 9760.49, which rounds to 9760, giving
                // 97.6.
                total = (double) (Math.round(total * 100.0)) / 100.0;
            }
        }
        return total;
    }

    /**
     * Defaults to 14, but once the base service is found its period_demo value is returned as is,
     * which is null if that column is null.
     */
    protected Integer getSubscriptionDemoPeriod() {
        Integer res = 14;
        Sr_service srBase = this.getService(false);
        if (srBase != null) {
            res = srBase.getPeriod_demo();
        }
        return res;
    }

    /**
     * The gateway is chosen from the stored subscription. A PaymentException becomes
     * UNSUBSCRIBE_ERROR with its code, localized message and original message on separate lines;
     * any other failure becomes the same code with a message naming the payment method. The
     * gateway's own boolean is returned on success.
     */
    public Boolean unsubscribePayment(SettingSubscription subscription) throws Exception {
        Boolean res = Boolean.FALSE;
        PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(subscription);

        try {
            IPaymentGateway gateway = paymentGatewayFactory.getGateway(gatewayType);
            res = gateway.unsubscribe(subscription);
        } catch (PaymentException pe) {
            String msg = pe.getCode();
            msg += "\n" + pe.getLocalizedMessage();
            msg += "\n" + pe.getOriginalMessage();
            throw new ApplicationErrorException("UNSUBSCRIBE_ERROR", "sr_company_ws.error.generic", msg, pe);
        } catch (Exception ex) {
            String msg = "Failed detach payment_method=" + subscription.getPaymentMethod() + " from customer";
            throw new ApplicationErrorException("UNSUBSCRIBE_ERROR", "sr_company_ws.error.generic", msg, ex);
        }

        return res;
    }

    /**
     * Gateway errors propagate unchanged; getPaymentDetails catches them and turns them into an
     * "error" payment type.
     */
    public ISrPaymentMethod getPaymentMethod(SettingSubscription subscription) throws Exception {
        ISrPaymentMethod res = null;
        PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(subscription);
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(gatewayType);
        res = gateway.getPaymentMethod(subscription);
        return res;
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public String createPaypalPayment(Account account, Company company, Payment_transaction credit, List<Company_sr_serviceView> services, List<Payment> debits)
            throws BaseException {
        // MANDATORY propagation means Spring throws if no transaction is already open, and this
        // check also rejects a read-only one, because the credit's extra_info is saved at the end.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        String approvalUrl = null;

        try {
            // Builds one item with quantity 1 per service. Its amount is taken from the first
            // debit whose company_sr_service matches the service id; with no match the item has no
            // amount set.
            List<SrPaymentItem> items = new ArrayList<>();
            for (Company_sr_serviceView service : services) {
                SrPaymentItem item = new SrPaymentItem();
                item.setId(service.getId().toString());
                item.setName(service.getName());
                item.setQuantity(1);
                Payment debit = debits.stream().filter(d -> d.getCompany_sr_service().equals(service.getId())).findFirst().orElse(null);
                if (debit != null) {
                    item.setAmount(debit.getAmount());
                }
                items.add(item);
            }

            IPaymentGateway gateway = paymentGatewayFactory.getGateway(PaymentGatewayEnum.PAYPAL);
            SrPaymentSubscription subscription = gateway.createManualPayment(company, credit, items);
            approvalUrl = subscription.getConfirmationUrl();
            // The PayPal token is saved on the account under the paypal method key;
            // confirmPaypalPayment removes it once the payer comes back, whatever the outcome.
            accountDAO.addToken(account, Payment_transaction.PAYMENT_METHOD.paypal.toString(), subscription.getToken());

            PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
            try {
                // "#.##" with English symbols gives at most two decimals and a dot separator, so
                // 12.5 is stored as "12.5" and 10.0 as "10". The fee, percentage and VAT fields
                // are recorded as 0.0 for this manual payment.
                DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.amount, df.format(credit.getAmount()));
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paypalFixed, 0.0);
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paypalPerc, 0.0);
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.vatPerc, 0.0);
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentFee, 0.0);
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentIntent, subscription.getStrData());
            } catch (Exception e) {
            }
            extraInfo.update(credit);

            credit.setModified(new Date());
            // Only the modified and extra_info columns are written, so the status the credit had
            // when it was passed in is left untouched.
            credit = paymentTransactionDAO.updateTrxRequired(credit, Arrays.asList("modified", "extra_info"));
        } catch (PaymentException pe) {
            String msg = pe.getCode();
            msg += "\n" + pe.getLocalizedMessage();
            msg += "\n" + pe.getOriginalMessage();
            throw new BaseException("UNSUBSCRIBE_ERROR", "sr_company_ws.error.generic", msg, pe);
        } catch (Exception e) {
            throw new BaseException("PAYPAL_PAYMENT_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
        return approvalUrl;
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public String confirmPaypalPayment(Account account, Long id, String uuid, String payerID, String token, String paymentTransactionId) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        String message = null;
        Payment_transaction credit = paymentTransactionDAO.getTransaction(id);
        if (credit != null) {
            // The company comes from the session, not from the credit; updatePayment uses its id
            // to select the debits to register.
            Company company = session.getCompany();
            // A missing payer id or PayPal payment id counts as an unconfirmed payment: the credit
            // is marked failed and the token goes into the translated message.
            if (payerID == null || paymentTransactionId == null) {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("token", token);
                message = commonUtils.translate("PAYPAL_PAYMENT_NOT_CONFIRMED", "sr_company_ws.error.payment", args);
                updatePayment(company, credit, Payment_transaction.STATUS.failed, null);
            } else {
                PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
                try {
                    // The payer id is passed as the session id and the PayPal payment id as the
                    // subscription id, because those are the fields manualBill reads from
                    // SrPaymentSubscription here.
                    SrPaymentSubscription paymentSubscription = new SrPaymentSubscription();
                    paymentSubscription.setSessionId(payerID);
                    paymentSubscription.setSubscriptionId(paymentTransactionId);
                    IPaymentGateway gateway = paymentGatewayFactory.getGateway(PaymentGatewayEnum.PAYPAL);
                    @SuppressWarnings("rawtypes")
                    SrPaymentContext createdPayment = gateway.manualBill(paymentSubscription);
                    credit.setPayer_id(createdPayment.getCustomerId());
                    credit.setTransaction_date(createdPayment.getTransactionDate());
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentToken, token);
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.transactionId, createdPayment.getTransactionId());
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentIntent, createdPayment.getJson());
                    // Passing status ok makes updatePayment register the linked debits, renew the
                    // services and send the admin email, all in the caller's transaction.
                    updatePayment(company, credit, Payment_transaction.STATUS.ok, extraInfo.toString());
                } catch (PaymentException pe) {
                    message = pe.getCode();
                    message += "\n" + pe.getLocalizedMessage();
                    message += "\n" + pe.getOriginalMessage();
                    // On a billing failure the payer id, token, payment id and error text are all
                    // kept in extra_info, so the failed credit records what PayPal returned.
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.payerId, payerID);
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentToken, token);
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentId, paymentTransactionId);
                    extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paypalError, message);
                    updatePayment(company, credit, Payment_transaction.STATUS.failed, extraInfo.toString());
                    logger.error("error", pe);
                }
            }
            // Runs after both the success and failure branches, so the token is removed once a
            // credit was found, whatever the payment outcome.
            accountDAO.removeToken(uuid, account, Payment_transaction.PAYMENT_METHOD.paypal.toString());
        } else {
            message = commonUtils.translate("PAYMENT_NOT_FOUND", "sr_company_ws.error.payment");
        }

        return message;
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public Payment_transaction updatePayment(Company company, Payment_transaction credit, Payment_transaction.STATUS newStatus, String info, Payment_transaction.PAYMENT_METHOD paymentMethod) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        // When the requested method differs from the credit's, the old credit is closed as failed
        // and a new pending credit with the requested method takes over its debits before the
        // status update runs. With the same method, the method goes straight to the four-argument
        // overload with the original credit.
        if (!paymentMethod.equals(credit.getPayment_method())) {
            // set the old credit to failed, create a new one
            // and link the new one to the debits of the old one
            credit.setStatus(Payment_transaction.STATUS.failed);
            String prevNote = credit.getNote() != null ? credit.getNote() : "";
            // Appends the fixed text with a "|" separator only when a note already exists: "abc"
            // becomes "abc|Payed with bank transfer", and a null or blank note becomes just "Payed
            // with bank transfer".
            credit.setNote(prevNote + (StringUtils.isNotBlank(prevNote) ? "|" : "") + "Payed with bank transfer");
            credit.setModified(new Date());
            credit = paymentTransactionDAO.updateTrxRequired(credit, Arrays.asList("status", "modified", "note"));
            Long prevCredit = credit.getId();
            // END set prev credit status
            Payment_transaction newCredit = new Payment_transaction();
            // Extra info is read from the old credit after its update and copied onto the new one,
            // so payment details recorded earlier carry over.
            PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
            extraInfo.update(newCredit);
            newCredit.setAmount(credit.getAmount());
            newCredit.setCompany(credit.getCompany());
            newCredit.setCreated(new Date());
            newCredit.setModified(new Date());
            newCredit.setTransaction_date(new Date());
            newCredit.setPayment_method(paymentMethod);
            newCredit.setPayer_email(credit.getPayer_email());
            newCredit.setPayer_name(credit.getPayer_name());
            newCredit.setCurrency(credit.getCurrency());
            // The new credit keeps the note as it was before the text was appended, not the
            // updated one.
            newCredit.setNote(prevNote);
            newCredit.setStatus(Payment_transaction.STATUS.pending);
            credit = paymentTransactionDAO.insertTrxRequired(newCredit);

            // Re-points every debit linked to the old credit id to the new credit. This uses
            // newCredit.getId(), so it depends on that object having its id once the insert
            // returns.
            MapSqlParameterSource values = new MapSqlParameterSource();
            values.addValue("payment_transaction", newCredit.getId());
            Pagination pagination = new Pagination();
            pagination.addFilterEqual("payment_transaction", prevCredit);
            paymentDAO.updateFields(values, pagination);
        }

        // The returned credit is the new one when the method changed, so callers keep working with
        // the row that now owns the debits.
        updatePayment(company, credit, newStatus, info);

        return credit;
    }

    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public void updatePayment(Company company, Payment_transaction credit, Payment_transaction.STATUS newStatus, String info) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        // Only status ok triggers settlement: the company's debits linked to this credit are
        // registered against it, then each service those debits pay for is processed. Any other
        // status just updates the credit row in the else branch.
        if (newStatus.equals(Payment_transaction.STATUS.ok)) {
            // Get Debit to register
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("company", company.getId());
            Pagination pagination = new Pagination();
            pagination.addFilterEqual("payment_transaction", credit.getId());
            List<Payment> debits = paymentDAO.getPayments(args, pagination, null);
            // End get debits to register
            PaymentUtils.registerPaymentTransaction(masterBaseDAO, debits, credit);

            pagination = new Pagination();
            // Loads the services referenced by the debits. renewableServiceIds decides, per
            // service, between renewing it and only clearing its deactivation date.
            pagination.addFilterInclusive("company_sr_service.id", debits.stream().map(Payment::getCompany_sr_service).collect(Collectors.toList()));
            List<Company_sr_service> paidServices = company_sr_serviceDAO.getItems(pagination);
            List<Company_sr_service> renewableServices = CommonUtils.getRenewableServices(masterBaseDAO, company.getId());
            List<Long> renewableServiceIds = renewableServices.stream().map(Company_sr_service::getId).collect(Collectors.toList());
            // The credit's trace_info is converted to a list of strings for the renewal call; any
            // conversion failure falls back to an empty list, so renewal still runs.
            List<String> traceInfo = null;
            try {
                ObjectMapper mapper = new ObjectMapper();
                TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {
                };
                traceInfo = mapper.convertValue(credit.getTrace_info(), typeRef);
            } catch (Exception e) {
                traceInfo = new ArrayList<>();
            }
            List<Company_sr_service> renewedServices = new ArrayList<Company_sr_service>();
            List<Map<String, Object>> servicesMap = new ArrayList<Map<String, Object>>();
            // Each service contributes a map with its view (renamed from Sr_service), its first
            // matching debit or null, and either "error" or "notes". sendPaymentEmail reads these
            // keys.
            for (Company_sr_service service : paidServices) {
                Map<String, Object> s = new HashMap<String, Object>();
                Company_sr_serviceView sv = Company_sr_serviceMapper.INSTANCE.toCompany_sr_serviceView(service);
                sv.setName(serviceDAO.getSr_service(sv.getSr_service()).getName());
                s.put("service", sv);
                Payment debit = debits.stream().filter(p -> p.getCompany_sr_service().equals(service.getId())).findFirst().orElse(null);
                s.put("debit", debit);
                if (renewableServiceIds.contains(service.getId())) {
                    try {
                        // The demo flag is read before the renewal call, and the Hubspot status
                        // moves to FULL_ACTIVE only when it was 1. A renewal exception is stored
                        // under "error", so the other services are still processed and the email
                        // shows the failure.
                        boolean wasCompanyOnDemo = company.getDemo() == 1;
                        Company_sr_service newService = webCommonCore.endCompanyServiceTrxRequired(company, service, traceInfo, true);
                        if (newService != null) {
                            renewedServices.add(newService);
                        }
                        if (wasCompanyOnDemo) {
                            // if was demo change status to FULL_ACTIVE
                            commonUtils.hubspotUpdate(company.getEmail(), Hubspot.STATUS.FULL_ACTIVE);
                        }
                    } catch (Exception e) {
                        s.put("error", e.getLocalizedMessage());
                    }
                } else {
                    String msg = "Debit paid.";
                    // Check if service should be reactivated (flg deactivation date)
                    if (service.getDeactivation_date() != null) {
                        List<Payment> pendingPayments = CommonUtils.getPendingPaymentsByParams(masterBaseDAO, company.getId(), null, null, 
                                null, Boolean.TRUE, null, service.getId());
                        if (CollectionUtils.isEmpty(pendingPayments)) {
                            service.setDeactivation_date(null);
                            service.setModified(new Date());
                            // The update method writing nulls is used because clearing
                            // deactivation_date means writing a null into that column, limited to
                            // it and modified.
                            masterBaseDAO.updateItemWithNulls(service.getId(), service, Company_sr_service.class, Arrays.asList("deactivation_date", "modified"));
                            renewedServices.add(service);
                            msg += " Service reactivated";
                        } else {
                            msg += " Service NOT reactivated (other debits still expired)";
                        }
                    }
                    s.put("notes", msg);
                }
                servicesMap.add(s);
            }

            // One activation call covers every service that was renewed or reactivated, and it is
            // skipped when none were.
            if (renewedServices.size() > 0) {
                commonUtils.sendMarketplaceAccountsActivation(company, renewedServices, true);
            }

            // notifyPartner is false here, so only the admin email is sent from this path.
            sendPaymentEmail(servicesMap, credit, false);
        } else {
            // For non-ok statuses only these columns are written; extra_info is included only when
            // info is non-null, so passing null keeps the stored extra info.
            List<String> projections = new ArrayList<String>();
            credit.setStatus(newStatus);
            credit.setModified(new Date());
            if (info != null) {
                credit.setExtra_info(info);
                projections.add("extra_info");
            }
            projections.add("status");
            projections.add("modified");
            projections.add("payer_id");
            projections.add("transaction_date");
            credit = paymentTransactionDAO.updateTrxRequired(credit, projections);
        }
    }

    /**
     * Builds an HTML admin email about the credit from the session's account and company: customer
     * details, one line per service map, totals with VAT, method-specific fees and the trace
     * report. A plain-text copy is derived from it. Every failure in the admin part is logged
     * instead of thrown. With notifyPartner set, the services whose debit has a positive partner
     * percentage are also mailed separately.
     */
    public void sendPaymentEmail(List<Map<String, Object>> services, Payment_transaction credit, Boolean notifyPartner) {
        // * Admin notification
        try {
            IAccount me = session.getAccount();
            Company company = session.getCompany();
            
            String[] paymentTo = commonUtils.getPropertyValueAsStringArray("global", "smtp-payment-address");
            String subject = "Pagamento ";
            String body = "<b>Pagamento confermato</b>";
            // A pending credit gets the "waiting for confirmation" subject and body, and any other
            // status gets the confirmed wording; both branches replace the initial body.
            switch (credit.getStatus()) {
            case pending:
                body = "Pagamento in attesa di conferma";
                subject += "in attesa di conferma";
                break;
            default:
                body = "Pagamento confermato";
                subject += "confermato";
                break;
            }
            subject += ": " + company.getEmail() + " (" + company.getId() + ")";
            body += "<br><br><b>Cliente</b>";
            body += "<br>&nbsp;&nbsp;Company: " + company.getName() + "&nbsp;(" + company.getId() + ")";
            body += "<br>&nbsp;&nbsp;Utente: " + me.getName() + "&nbsp;" + me.getSurname();
            body += "<br>&nbsp;&nbsp;Nazione: " + company.getCountry();
            // The province is appended in parentheses unless it equals the empty string.
            body += "<br>&nbsp;&nbsp;Città: " + company.getCity() + (!"".equals(company.getProvince()) ? "&nbsp;(" + company.getProvince() + ")" : "");
            body += "<br>&nbsp;&nbsp;Indirizzo: " + company.getAddress();
            body += "<br>&nbsp;&nbsp;CAP: " + company.getZip();
            body += "<br>&nbsp;&nbsp;P. IVA: " + company.getVat();
            body += "<br>&nbsp;&nbsp;Cod. Fiscale:: " + company.getFiscal_code();
            body += "<br>&nbsp;&nbsp;PEC: " + company.getPec();
            body += "<br>&nbsp;&nbsp;SDI: " + company.getInvoice_ecode();
            body += "<br>&nbsp;&nbsp;Telefono: " + me.getPhone();
            body += "<br>&nbsp;&nbsp;Mobile: " + me.getMobile();
            body += "<br>&nbsp;&nbsp;Lingua: " + me.getLang();
            body += "<br><br><b>Servizi<br></b>";

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy HH:mm");

            // get payment vat for single service
            Double vatPerc = 0.22;
            if (credit.getExtra_info() != null) {
                if (credit.getExtra_info().isArray()) {
                    ArrayNode ccExtraInfo = (ArrayNode) credit.getExtra_info();
                    for (JsonNode ei : ccExtraInfo) {
                        if (ei.get("vat_perc") != null) {
                            vatPerc = ei.get("vat_perc").asDouble();
                            break;
                        }
                    }
                } else {
                    if (credit.getExtra_info().has("vat_perc")) {
                        vatPerc = credit.getExtra_info().get("vat_perc").asDouble();
                    }
                }
            }
            if (!CommonUtils.applyVAT(company)) {
                vatPerc = 0.0;
            }
            for (Map<String, Object> map : services) {
                Company_sr_serviceView service = (Company_sr_serviceView) map.get("service");
                Payment debit = null;
                body += "&nbsp;&nbsp;" + service.getName() + ", " + dateFormat.format(service.getBilling_start_date()) + ", " + dateFormat.format(service.getBilling_end_date());
                if (map.get("debit") != null) {
                    debit = (Payment) map.get("debit");
                    // Removes VAT from the gross debit and rounds to cents: an amount of 122 with
                    // vatPerc 0.22 gives 122 / 1.22 = 100.0, shown as "100.0 + VAT(22.0%) =
                    // 122.0".
                    Double debitNoVat = (double) (Math.round((debit.getAmount()/(1+vatPerc)) * 100.0)) / 100.0;
                    body += ", " + debitNoVat + "&nbsp;+&nbsp;VAT(" + (vatPerc * 100) + "%)&nbsp;=&nbsp;" + (double) (Math.round(debit.getAmount() * 100.0)) / 100.0 + "&nbsp;" + debit.getCurrency();
                }
                // aggiungi note se impostate non è obbligatorio
                if (map.containsKey("notes")) {
                    body += "<br>&nbsp;&nbsp;<b>Note</b>: " + map.get("notes").toString();
                }
                if (map.get("error") != null) {
                    body += "<br>&nbsp;&nbsp;<b style=\"color: #c00;\">Attenzione</b>: " + map.get("error").toString();
                }
                body += "<br>";
            }

            // The credit total is split the same way as each debit, using the same vatPerc, so
            // every line and the total share one rate.
            Double totalNoVat = (double) (Math.round((credit.getAmount()/(1+vatPerc)) * 100.0)) / 100.0;
            body += "<br><b>Pagamento</b>";
            body += "<br>&nbsp;&nbsp;Method: " + commonUtils.translate(credit.getPayment_method().toString(), "sr_company_client");
            body += "<br>&nbsp;&nbsp;Total: " + totalNoVat + "&nbsp;+&nbsp;VAT(" + (vatPerc * 100) + "%)&nbsp;=&nbsp;" + 
                    (double) (Math.round(credit.getAmount() * 100.0)) / 100.0 + " "+ credit.getCurrency();
            Double payment_feeNoVat = 0.0;
            Double payment_fee = 0.0;

            // Card credits list payment, shop and transaction ids; PayPal credits list the
            // transaction id. Both may show a fee, which is split from VAT and later added to the
            // final total. A failure here adds a red warning line instead of aborting the email.
            try {
                if (credit.getExtra_info() != null) {
                    PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
                    switch (credit.getPayment_method()) {
                    case credit_card:
                        if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.paymentID)) {
                            body += "<br>&nbsp;&nbsp;Payment ID: " + extraInfo.getProperty(PaymentTransactionExtraInfo.Property.paymentID, "");
                        }
                        if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.shopID)) {
                            body += "<br>&nbsp;&nbsp;Shop ID: " + extraInfo.getProperty(PaymentTransactionExtraInfo.Property.shopID, "");
                        }
                        if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.tranID)) {
                            body += "<br>&nbsp;&nbsp;Transaction ID: " + extraInfo.getProperty(PaymentTransactionExtraInfo.Property.tranID, "");
                        }
                        if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.paymentFee)) {
                            // The fee stays gross for the final total: 122 plus a fee of 2.5 shows
                            // Totale Finale 124.5.
                            payment_fee = extraInfo.getProperty(PaymentTransactionExtraInfo.Property.paymentFee, 0.0);
                            payment_feeNoVat = (double) (Math.round((payment_fee/(1+vatPerc)) * 100.0)) / 100.0;
                            body += "<br>&nbsp;&nbsp;Payment Fee: " + payment_feeNoVat + "&nbsp;+&nbsp;VAT(" + (vatPerc * 100) + "%)&nbsp;=&nbsp;" + payment_fee + " "+ credit.getCurrency();
                        }
                        break;
                    case paypal:
                        if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.transactionId)) {
                            body += "<br>&nbsp;&nbsp;Transaction ID: " + extraInfo.getProperty(PaymentTransactionExtraInfo.Property.transactionId, "");
                        }
                        if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.paymentFee)) {
                            payment_fee = extraInfo.getProperty(PaymentTransactionExtraInfo.Property.paymentFee, 0.0);
                            payment_feeNoVat = (double) (Math.round((payment_fee/(1+vatPerc)) * 100.0)) / 100.0;
                            body += "<br>&nbsp;&nbsp;Payment Fee: " + payment_feeNoVat + "&nbsp;+&nbsp;VAT(" + (vatPerc * 100) + "%)&nbsp;=&nbsp;" + payment_fee + " "+ credit.getCurrency();
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception ex) {
                body += "<br>&nbsp;&nbsp;<b style=\"color:red !important;\">Unable to extract detailed information</b>";
            }
            // report calcolo importo
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<String> projections = new ArrayList<String>();
            projections.add("trace_info");

            body += "<br><br><b>Report calcolo importo</b>";
            
            Integer count = 0;
            // Numbers the services from 1. For each debit, trace_info is parsed as a JSON array,
            // and only entries whose object_context matches REPORT_CONTEXT (case-insensitive) are
            // translated and appended. A parse error skips that service's report silently.
            for (Map<String, Object> map : services) {
                count++;
                Company_sr_serviceView service = (Company_sr_serviceView) map.get("service");
                body += "<br><b style=\"color:blue !important;\">" + count + ". Servizio: "  + service.getName() + "</b>";
                Payment debit = null;
                if (map.get("debit") != null) {
                    debit = (Payment) map.get("debit");
                    if (debit.getTrace_info()!= null) {
                        try {
                            ArrayNode traces =  (ArrayNode) mapper.readValue(debit.getTrace_info(),ArrayNode.class);
                            for (JsonNode trace : traces) {
                                if (trace.get("object_context").asText().equalsIgnoreCase(CommonCore.REPORT_CONTEXT)) {
                                    String t = commonUtils.translate(trace.toString());
                                    if (t != null && !t.equalsIgnoreCase("")) {
                                        body += "<br>&nbsp;&nbsp;" + t;
                                    }
                                }
                            }
                         
                        } catch (Exception e) {
                        }
                    }
                } 
                body += "<br>";
            }
            Double totalFinal = credit.getAmount() + payment_fee;
            body += "<br><b>Totale Finale&nbsp;=&nbsp;<font color=\"#0000ff\">" + totalFinal + " "+ credit.getCurrency() + "</font></b>";

            // create text version
            String text = body.replaceAll("<br>", "\n").replaceAll("</?b[^>]{0,}>", "").replaceAll("&nbsp;", " ");

            // Both versions are wrapped in the global templates before sending, and send failures
            // are only logged, so the caller's settlement is never undone by mail problems.
            body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
            text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
            try {
                commonUtils.sendEmail(paymentTo, subject, true, body, text);
            } catch (BaseException ex) {
                logger.warn("Unable to send Admin Notification Email", ex);
            } catch (Exception ex) {
                logger.warn("Unable to send Admin Notification Email", ex);
            }
        } catch (Exception e1) {
            logger.warn("Unmanaged error while sending Admin Notification Email", e1);
        }

        // * Partner notification

        if (notifyPartner) {
            try {
                // Only services whose debit extra info has partnerPerc above 0 are forwarded. The
                // partner email is skipped when none qualify, and only BaseException is caught
                // around it.
                List<Map<String, Object>> servicesMapPartner = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> map : services) {
                    Company_sr_serviceView service = (Company_sr_serviceView) map.get("service");
                    Payment p = (Payment) map.get("debit");
                    if (p != null) {
                        PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
                        Double partnerPerc = extraInfo.getProperty(PaymentExtraInfo.Property.partnerPerc, 0.0);
                        if (partnerPerc > 0.0) {
                            // the current debit uses partners setting
                            servicesMapPartner.add(map);
                        }
                    }
                }

                if (servicesMapPartner.size() > 0) {
                    sendPaymentEmailPartner(servicesMapPartner, credit, null);
                }
            } catch (BaseException ex) {
                logger.error("Unable to send Partner Notification Email", ex);
            }
        }
    }

    // partner notification, amounts taken from the partner values saved in the debits extra_info
    private void sendPaymentEmailPartner(List<Map<String, Object>> services, Payment_transaction credit, String paymentTo) {
        // The partner address comes from the global property whenever paymentTo is null or empty,
        // which is the case for the only call in this class.
        try {
            IAccount me = session.getAccount();
            Company company = session.getCompany();
            
            if (paymentTo == null || paymentTo.equals("")) {
                paymentTo = commonUtils.getPropertyValueAsString("global", "smtp-payment-address-partner");
            }
            String subject = "Pagamento ";
            String body = "<b>Pagamento confermato</b>";
            switch (credit.getStatus()) {
            case pending:
                body = "Pagamento in attesa di conferma";
                subject += "in attesa di conferma";
                break;
            default:
                body = "Pagamento confermato";
                subject += "confermato";
                break;
            }
            subject += ": " + company.getEmail() + " (" + company.getId() + ")";
            body += "<br><br><b>Cliente</b>";
            body += "<br>&nbsp;&nbsp;Company: " + company.getName() + "&nbsp;(" + company.getId() + ")";
            body += "<br>&nbsp;&nbsp;Utente: " + me.getName() + "&nbsp;" + me.getSurname();
            body += "<br>&nbsp;&nbsp;Nazione: " + company.getCountry();
            body += "<br>&nbsp;&nbsp;Città: " + company.getCity() + (!"".equals(company.getProvince()) ? "&nbsp;(" + company.getProvince() + ")" : "");
            body += "<br>&nbsp;&nbsp;Indirizzo: " + company.getAddress();
            body += "<br>&nbsp;&nbsp;CAP: " + company.getZip();
            body += "<br>&nbsp;&nbsp;P. IVA: " + company.getVat();
            body += "<br>&nbsp;&nbsp;Cod. Fiscale:: " + company.getFiscal_code();
            body += "<br>&nbsp;&nbsp;PEC: " + company.getPec();
            body += "<br>&nbsp;&nbsp;SDI: " + company.getInvoice_ecode();
            body += "<br>&nbsp;&nbsp;Telefono: " + me.getPhone();
            body += "<br>&nbsp;&nbsp;Mobile: " + me.getMobile();
            body += "<br>&nbsp;&nbsp;Lingua: " + me.getLang();
            body += "<br><br><b>Servizi<br></b>";

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy HH:mm");
            Double totalPartner = 0.0;
            Double totalPartnerNoVat = 0.0;
            Double totalServicePartnerNoVat = 0.0;
            Double totalServicePartner = 0.0;

            // A service line and its amounts appear only for debits whose extra_info has
            // partner_perc above 0. The stored vat_perc is a percentage and is divided by 100
            // here: total_partner_novat 50 with vat_perc 22 gives 50 * 1.22 = 61.0. Both totals
            // accumulate over services.
            for (Map<String, Object> map : services) {
                Company_sr_serviceView service = (Company_sr_serviceView) map.get("service");
                if (map.get("debit") != null) {
                    Payment debit = (Payment) map.get("debit");
                    
                    if (debit.getExtra_info() != null) {
                        if (debit.getExtra_info().has("partner_perc") && debit.getExtra_info().get("partner_perc").asDouble() > 0.0) {
                            body += "&nbsp;&nbsp;" + service.getName() + ", " + dateFormat.format(service.getBilling_start_date()) + ", " + dateFormat.format(service.getBilling_end_date());
                            totalServicePartnerNoVat = Double.parseDouble(debit.getExtra_info().get("total_partner_novat").toString());
                            String detailReportUrl = "";
                            if (debit.getExtra_info().has("detail_report_url")) {
                                detailReportUrl = debit.getExtra_info().get("detail_report_url").asText();
                            }
                            Double vatPerc = Double.parseDouble(debit.getExtra_info().get("vat_perc").toString()) / 100.0;
                            totalServicePartner = totalServicePartnerNoVat * (1+vatPerc);
                            totalPartnerNoVat += totalServicePartnerNoVat;
                            totalPartner += totalServicePartner;

                            body += ", " + (double) (Math.round(totalServicePartnerNoVat*100.0))/100.0 + "&nbsp;+&nbsp;VAT(" + (vatPerc * 100) + "%)&nbsp;=&nbsp;" + (double) (Math.round(totalServicePartner * 100.0)) / 100.0 + "&nbsp;" + debit.getCurrency();
                            if (!detailReportUrl.equals("")) {
                                body += "<br>&nbsp;&nbsp;<a href=\"" + detailReportUrl + "\" target=\"_blank\">Scarica il report ordini</a>";
                            }
                           
                            // The renewal error recorded by updatePayment is repeated under the
                            // partner line, so partners see which service failed to renew.
                            if (map.get("error") != null) {
                                body += "<br>&nbsp;&nbsp;<b style=\"color: #c00;\">Attenzione</b>: " + map.get("error").toString();
                            }
                            body += "<br><br>";
                        }
                    }
                }  
            }

            // report calcolo importo
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<String> projections = new ArrayList<String>();
            projections.add("trace_info");

            body += "<b>Report calcolo importo</b>";
            Integer count = 0;
            for (Map<String, Object> map : services) {
                count++;
                Company_sr_serviceView service = (Company_sr_serviceView) map.get("service");
                body += "<br><b style=\"color:blue !important;\">" + count + ". Servizio: "  + service.getName() + "</b>";
                Payment debit = null;
                if (map.get("debit") != null) {
                    debit = (Payment) map.get("debit");
                    if (debit.getTrace_info()!= null) {
                        try {
                            ArrayNode traces =  (ArrayNode) mapper.readValue(debit.getTrace_info(),ArrayNode.class);
                            for (JsonNode trace : traces) {
                                // Unlike the admin report, partner trace entries from either the
                                // report context or the partner report context are included.
                                if ((trace.get("object_context").asText().equalsIgnoreCase(CommonCore.REPORT_CONTEXT)) || 
                                        (trace.get("object_context").asText().equalsIgnoreCase(CommonCore.REPORT_CONTEXT_PARTNER))) {
                                    String t = commonUtils.translate(trace.toString());
                                    if (t != null && !t.equalsIgnoreCase("")) {
                                        body += "<br>&nbsp;&nbsp;" + t;
                                    }
                                }
                            }
                         
                        } catch (Exception e) {
                        }
                    }
                } 
                body += "<br>";
            }
            // The partner final total is the sum of the partner amounts computed above, rounded to
            // cents, not the credit amount.
            body += "<br><b>Rinnovo servizi tramite</b>";
            body += "<br>&nbsp;&nbsp;Method: " + commonUtils.translate(credit.getPayment_method().toString(), "sr_company_client");
            body += "<br><b>Totale Finale&nbsp;=&nbsp;<font color=\"#0000ff\">" + (double) (Math.round((totalPartnerNoVat) * 100.0)) / 100.0 + 
                    "&nbsp;+&nbsp;IVA&nbsp;=&nbsp;" + (double) (Math.round((totalPartner) * 100.0)) / 100.0 + "&nbsp;" + credit.getCurrency() + "</font></b>";

            // create text version
            String text = body.replaceAll("<br>", "\n").replaceAll("</?b[^>]{0,}>", "").replaceAll("&nbsp;", " ");

            body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
            text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
            try {
                commonUtils.sendEmail(paymentTo, subject, true, body, text);
            } catch (BaseException ex) {
                logger.warn("Unable to send Partner Notification Email", ex);
            } catch (Exception ex) {
                logger.warn("Unable to send Partner Notification Email", ex);
            }
        } catch (Exception e1) {
            logger.warn("Unmanaged error while sending Partner Notification Email", e1);
        }
    }

    /**
     *  @return a Run_request.id or null
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public Long rebuildPayment(RebuildPaymentOptionEnum option) {
        // Runs only inside an open read-write transaction. When the company has services, payments
        // are reset if the option asks for it, and for async options an accounting run request is
        // created. A status change is always appended. The request id is returned, or null when
        // there are no services, the option is synchronous, or no request was created. Any failure
        // is wrapped in a WebBaseException with HTTP 200.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        IAccount me = session.getAccount();
        Company company = session.getCompany();
        try {
            logger.info("Payments for company {} rebuild ({}) by User {}", company.getId(), option, me.getId());
            Long ret = null;
            List<Company_sr_service> companyServices = this.company_sr_serviceDAO.getByParams(company.getId());

            if (!CollectionUtils.isEmpty(companyServices)) {
                if (option.resetPayments()) {
                    this.company_sr_serviceDAO.resetCompanyServicePayments(company.getId(), true);
                }
                if (option.asyncOperation()) {
                    ObjectNode arguments = new ObjectMapper().createObjectNode();
                    arguments.put("manual_rebuild_payments", option.toString());
                    // The action is "accounting" when the option renews the subscription and
                    // "accounting_without_charge" otherwise; both contain "accounting", which
                    // getPendingRebuildPayments filters on.
                    arguments.put("action", option.renewSubscription() ? "accounting" : "accounting_without_charge");
                    // A company whose status is not "active" (case-insensitive), for example
                    // "suspended", is given status maintainance on this object and flagged with
                    // check_company_status in the request arguments.
                    if (!"active".equalsIgnoreCase(company.getStatus())) {
                        company.setStatus("maintainance");
                        arguments.put("check_company_status", true);
                    }
                    Run_request request = this.webCommonCore.createCompanyAccountingRequest(company, arguments.toString());
                    if (request != null) {
                        ret = request.getId();
                    }
                }
            }
            subscriptionService.appendStatusChange(company, "rebuildPayment ("+option+")");
            return ret;
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("PAYMENT_REBUILD", "sr_company_ws.error.payment", e.getLocalizedMessage(), e));
        }
    }

    @Transactional(readOnly = true, transactionManager = "sr_master_txManager", noRollbackFor = Exception.class)
    public List<Company_sr_service> completePaymentServices(Company company, List<Long> debitIds, Long creditId) {
        // Checks the credit belongs to the company and is ok, and that the company has a
        // subscription setting. It sums the requested debits, then updates the stored payment
        // method from the credit's payment intent. The debits are settled only when the credit
        // covers their total. It returns the services renewed because of non-prepaid debits.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        List<Company_sr_service> ret = new ArrayList<Company_sr_service>();
        Account account = accountDAO.getAccount(session.getAccountId());

        Payment_transaction credit = paymentTransactionDAO.getTransaction(creditId);

        // A credit belonging to another company is reported as not found, the same as a missing
        // one.
        if (credit == null || !company.getId().equals(credit.getCompany())) {
            throw new IllegalArgumentException("payment (credit) not found for id=" + creditId);
        }

        if (!credit.getStatus().equals(Payment_transaction.STATUS.ok)) {
            throw new IllegalArgumentException("payment.id=" + creditId + " must be in status=ok to be processed");
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode setting = company.getSetting();
        if (!setting.has("subscription")) {
            throw new IllegalArgumentException("company has no setting.subscription record");
        }
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("debit_ids", debitIds);
        params.addValue("transaction_id", creditId);
        params.addValue("company", company.getId());
        BigDecimal totalDebit = BigDecimal.valueOf(0.0);
        // The company condition drops any requested id that belongs to another company, so the
        // total covers only this company's debits.
        List<Payment> debits = masterBaseDAO.getQueryItems("select * from sr_master.payment where id in(:debit_ids) and company=:company", Payment.class, params);
        if (debits != null && debits.size() > 0) {
            // BigDecimal.valueOf uses each double's shortest decimal form, so debits of 0.1 and
            // 0.2 sum to exactly 0.3 instead of 0.30000000000000004, and the later comparison with
            // the credit is exact.
            for (Payment p : debits) {
                totalDebit = totalDebit.add(BigDecimal.valueOf(p.getAmount()));
            }
        }
        // set the payment method of the payment intent into the subscription setting
        try {
            PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
            if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.paymentIntent)) {
                // Reads payment_method from inside the stored payment intent JSON, with null when
                // absent.
                String newPaymentMethodId = extraInfo.getNestedProperty(PaymentTransactionExtraInfo.Property.paymentIntent, "payment_method", null);

                // check if previous payment method and new one are different 
                // and remove old payment method 
                String oldPaymentMethodId = subscription.getPaymentMethod();
                // The old method is detached at the gateway only when both ids are present, they
                // differ, and the new id is not the literal text "null"; a detach failure is
                // logged and the new id is still saved.
                if (StringUtils.isNotBlank(oldPaymentMethodId) && StringUtils.isNotBlank(newPaymentMethodId) 
                        && !oldPaymentMethodId.equals(newPaymentMethodId) 
                        && !newPaymentMethodId.equals("null")) {
                    try {
                        IPaymentGateway gateway = paymentGatewayFactory.getGateway(subscription);
                        gateway.removePaymentMethod(oldPaymentMethodId);
                    } catch (Exception ex) {
                        logger.error("Failed detach payment method " + oldPaymentMethodId + " from customer", ex);
                    }
                }
                
                // The subscription's payment method is overwritten whenever a payment intent is
                // stored, and the company setting is saved immediately.
                subscription.setPaymentMethod(newPaymentMethodId);
                CommonUtils.setSettingSubscription(setting, subscription);
                company.setSetting(mapper.writeValueAsString(setting));
                companyDAO.updateTrxRequired(company.getId(), company);
            }
        } catch (Exception ex) {
            logger.error("Error saving payment_method in company setting", ex);
        }
        // END set payment method into subscription
        BigDecimal bgCredit = BigDecimal.valueOf(credit.getAmount());

        // check amount payed
        if (totalDebit.compareTo(BigDecimal.ZERO) == 0) {
            throw new BaseException("SUBSCRIPTION_COMPLETE_SERVICES_PAYMENT_ERROR", "sr_company_ws.error.generic", "Error: total debit cannot be (" + totalDebit + ")");
        } else if (bgCredit.compareTo(totalDebit) != 0) {
            try {
                String level = "ERROR";
                String body = "Amount payed (" + bgCredit.toString() + ") is different from what expected (" + totalDebit.toString() + ")" + 
                        "<br>company=" + company.getId().toString() + "<br>credit.id=" + credit.getId().toString() + "<br>debits id=" + 
                        StringUtils.join(debits.stream().map(Payment::getId).collect(Collectors.toList()));
                
                commonUtils.sendAdminNotificationEmail(level, body, "", null);
            } catch (Exception ex) {
                logger.error("Error sending e-mail not valid amount payed notification", ex);
            }
        }
        // Debits are marked ok and linked to this credit, and the credit is marked ok with its own
        // payment method, before any service is touched.
        if (bgCredit.compareTo(totalDebit) >= 0) {
            MapSqlParameterSource values = new MapSqlParameterSource();
            values.addValue("payment_transaction", creditId);
            values.addValue("status", Payment.STATUS.ok.toString());
            Pagination pagination = new Pagination();
            pagination.addFilterInclusive("id", debits.stream().map(Payment::getId).collect(Collectors.toList()));
            paymentDAO.updateFields(values, pagination);

            values = new MapSqlParameterSource();
            values.addValue("payment_method", credit.getPayment_method().toString());
            values.addValue("status", Payment_transaction.STATUS.ok.toString());
            pagination = new Pagination();
            pagination.addFilterInclusive("id", Arrays.asList(new Long[] {creditId}));
            paymentTransactionDAO.updateFields(values, pagination);

            pagination = new Pagination();
            // Only distinct, non-archived services of this company that the settled debits point
            // at are renewed.
            pagination.addFilterInclusive("id", debits.stream().map(Payment::getCompany_sr_service).distinct().collect(Collectors.toList()));
            pagination.addFilterEqual("company", company.getId());
            pagination.addFilterEqual("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
            List<Company_sr_service> services = company_sr_serviceDAO.getItems(pagination);

            String status = subscription.getStatus();

            // Appends the status change with the current status unchanged, so the log records that
            // completePaymentServices ran, then saves the setting on the company.
            subscriptionService.appendStatusChange(subscription, status, "completePaymentServices");
            CommonUtils.setSettingSubscription(setting, subscription);

            try {
                company.setSetting(mapper.writeValueAsString(setting));
                companyDAO.updateTrxRequired(company.getId(), company);
            } catch (IOException ioe) {
                throw new RuntimeException("unable to write setting to company " + company.getId(), ioe);
            }

            // A subscription with no status counts as active; any status other than "active" skips
            // renewal for every service, but the debits above stay settled.
            Boolean subscriptionActive = true;
            if (subscription != null && subscription.getStatus() != null && !subscription.getStatus().equals("active")) {
                subscriptionActive = false;
            }

            List<Company_sr_service> renewServices = new ArrayList<Company_sr_service>();
            List<com.veldeza.common.model.Company_sr_serviceView> serviceViews = new ArrayList<>();
            
            for (Company_sr_service s : services) {
                com.veldeza.common.model.Company_sr_serviceView sv = new com.veldeza.common.model.Company_sr_serviceView(s);
                Sr_service sr = masterBaseDAO.getQueryItem("select * from sr_master.sr_service where id=" + s.getSr_service(), Sr_service.class);
                sv.setService(sr);
                sv.setPayment(debits.stream().filter(d -> d.getCompany_sr_service().equals(s.getId())).findFirst().orElse(null));
                sv.setTransaction(credit);
                try {
                    boolean wasCompanyOnDemo = company.getDemo() == 1;
                    if (subscriptionActive) {
                        // get debit not prepaid
                        boolean hasDebitsNoPrepaid = debits.stream().anyMatch(d -> d.getCompany_sr_service().equals(s.getId()) && !d.getBilling_type().equals(Payment.BILLING_TYPE.prepaid));
                        // renew if there are debits not prepaid
                        if (hasDebitsNoPrepaid) {
                            Company_sr_service newService = webCommonCore.endCompanyServiceTrxRequired(company, s, null, true);
                            ret.add(s);
                            if (newService != null) {
                                renewServices.add(newService);
                            }
                        } else {
                            // Check if service should be reactivated (flg deactivation date)
                            if (s.getDeactivation_date() != null) {
                                s.setDeactivation_date(null);
                                s.setModified(new Date());
                                Company_sr_service updatedService = (Company_sr_service)masterBaseDAO.updateItemWithNulls(s.getId(), s, Company_sr_service.class,
                                        Arrays.asList("deactivation_date", "modified"));
                                renewServices.add(updatedService);
                            }
                        }
                    } else {
                        logger.warn("Subscription is not active, skip renew company_sr_service.id=" + s.getId());
                    }
                    // update company status active in Hubspot
                    if (wasCompanyOnDemo) {
                        // if was demo change status to FULL_ACTIVE
                        try {
                            Hubspot.changeStatus(company.getEmail(), Hubspot.STATUS.FULL_ACTIVE);
                        } catch (Exception ex) {
                            logger.error("Error calling Hubspot.changeStatus", ex);
                        }
                    }
                } catch (Exception e) {
                    sv.setError("Error renewing company_sr_service.id=" + s.getId() + ". Exception: " + e.getMessage());
                    logger.error(sv.getError(), e);
                }
                serviceViews.add(sv);
            }

            if (renewServices.size() > 0) {
                commonUtils.sendMarketplaceAccountsActivation(company, renewServices, true);
            }

            // * Admin notification
            SmtpConfig smtp = commonUtils.getGlobalSmtpConfiguration();
            smtp.setToList(commonUtils.getPropertyValueAsStringArray("global", "smtp-payment-address"));
            try {
                webCommonCore.sendPaymentEmail(company, account, serviceViews, credit, smtp);
            } catch (Exception ex) {
                logger.error("Error sending e-mail payment notification", ex);
            }

            // * Partner notification
            List<com.veldeza.common.model.Company_sr_serviceView> servicesMapPartner = new ArrayList<com.veldeza.common.model.Company_sr_serviceView>();
            for (com.veldeza.common.model.Company_sr_serviceView service : serviceViews) {
                if (service.getPayment() != null) {
                    PaymentExtraInfo extraInfo = new PaymentExtraInfo(service.getPayment());
                    Double partnerPerc = extraInfo.getProperty(PaymentExtraInfo.Property.partnerPerc, 0.0);
                    if (partnerPerc > 0.0) {
                        servicesMapPartner.add(service);
                    }
                }
            }

            if (servicesMapPartner.size() > 0) {
                try {
                    // Sets the partner address as To on the same SmtpConfig object used for the
                    // admin mail, whose recipient list was set at the start.
                    smtp.setTo(commonUtils.getPropertyValueAsString("global", "smtp-payment-address-partner"));
                    webCommonCore.sendPaymentEmailPartner(company, account, servicesMapPartner, credit, smtp);
                } catch (Exception ex) {
                    logger.error("Error sending e-mail payment partner notification", ex);
                }
            }
        } else {
            throw new BaseException("SUBSCRIPTION_COMPLETE_SERVICES_PAYMENT_ERROR", "sr_company_ws.error.generic", 
                    "Error: total credit (" + credit.getAmount() + ") must be >= total debit (" + totalDebit + ")");
        }

        return ret;
    }

    /**
     * Immutable result of manageSkippable: the ids of the debits settled without charging, and
     * their total (zero when there are none).
     */
    public static class SkippedResult {
        public final List<Long> debitIdSkipped;
        public final BigDecimal amountSkipped;

        public SkippedResult(List<Long> debitIdSkipped, BigDecimal amountSkipped) {
            this.debitIdSkipped = debitIdSkipped;
            this.amountSkipped = amountSkipped;
        }
    }

    /**
     * Looks up expired due debits among the requested ids, with the filter argument set to 1. With
     * no match it returns an empty result at zero. Otherwise it generates a bank-transfer credit
     * noted "Skipped payment", registers those debits against it, completes their services, and
     * returns their ids with the credit amount.
     */
    @Transactional(readOnly = true, transactionManager = "sr_master_txManager", noRollbackFor = Exception.class)
    private SkippedResult manageSkippable(Company company, List<Long> inDebitIds) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        List<Payment> paymentsSkipped = CommonUtils.getExpiredDuePayments(masterBaseDAO, company.getId(), 1, null, inDebitIds);
        List<Long> debitIdSkipped = paymentsSkipped.stream().map(Payment::getId).collect(Collectors.toList());
        BigDecimal amountSkipped = BigDecimal.valueOf(0.0);
        if (debitIdSkipped.isEmpty()) {
            return new SkippedResult(debitIdSkipped, amountSkipped);
        }

        Payment_transaction credit = PaymentUtils.generatePaymentTransaction(masterBaseDAO, company, paymentsSkipped);
        credit.setPayment_method(Payment_transaction.PAYMENT_METHOD.bank_transfer);
        credit.setNote("Skipped payment");
        PaymentUtils.registerPaymentTransaction(masterBaseDAO, paymentsSkipped, credit);
        completePaymentServices(company, debitIdSkipped, credit.getId());
        amountSkipped = BigDecimal.valueOf(credit.getAmount());
        return new SkippedResult(debitIdSkipped, amountSkipped);
    }

    /**
     * Charges the stored payment method for the requested debits. Debits that can be skipped are
     * settled first and left out. A pending credit is prepared with a gateway idempotency key,
     * then charged. The finally block always saves the credit: it completes the services on ok, or
     * prepares a fresh pending credit after a failure. It also saves the company setting, emails a
     * notification and fills the response. Payment errors come back as errorMessage in the node
     * instead of being thrown.
     */
    @Transactional(readOnly = true, transactionManager = "sr_master_txManager", noRollbackFor = Exception.class)
    public ObjectNode createPaymentIntent(Company company, List<Long> inDebitIds, Double inAmount) 
            throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        // Zero or negative amounts are rejected before anything is settled.
        if (inAmount <= 0.0) {
            throw new IllegalArgumentException();
        }
        logger.info("start createPaymentIntent on company id={} demo={} status={}", company.getId().toString(), company.getDemo().toString(), company.getStatus());
        // settle the skippable debits and exclude them from this payment
        SkippedResult skippedResult = this.manageSkippable(company, inDebitIds);
        
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        ObjectNode setting = company.getSetting();
        if (!setting.has("subscription")) {
            throw new WebBaseException(HttpStatus.OK, "MISSING_SUBSCRIPTION", "sr_company_ws.error.generic");
        }
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
        // The gateway is taken from the stored subscription, and the stored payment method and
        // customer must both be present before the gateway builds a payment context.
        PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(subscription);
        if (PaymentGatewayEnum.PAYPAL.equals(gatewayType)) {
            // PayPal is not allowed here
            throw new WebBaseException(HttpStatus.OK, "PAYMENT_METHOD_NOT_ALLOWED", "sr_company_ws.error.pay");
        }
        
        String paymentMethodId = subscription.getPaymentMethod();
        if (StringUtils.isBlank(paymentMethodId)) {
            throw new WebBaseException(HttpStatus.OK, "MISSING_PAYMENT_METHOD", "sr_company_ws.error.generic");
        }
        if (subscription.getCustomer() == null) {
            throw new WebBaseException(HttpStatus.OK, "MISSING_CUSTOMER", "sr_company_ws.error.generic");
        }
        
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(gatewayType);
        ISrPaymentContext paymentContext = gateway.buildPaymentContext(company);
        
        if (paymentContext == null) {
            throw new BaseException("NO_VALID_PAYMENT_METHOD_FOUND", "sr_company_ws.error.generic");
        }
        // The credit_card default is replaced by the type the payment context reports, which
        // decides the SEPA handling further down.
        Payment_transaction.PAYMENT_METHOD paymentMethodType = Payment_transaction.PAYMENT_METHOD.credit_card;
        paymentMethodType = paymentContext.getPaymentMethodType().getSrPaymentType();
        
        // Skipped debits are removed from the request: inDebitIds [5, 6, 7] with 6 already skipped
        // leaves [5, 7] to charge.
        List<Long> debitIds = inDebitIds.stream().filter(it -> skippedResult.debitIdSkipped.contains(it) == false).collect(Collectors.toList());
        List<Payment> debits = CommonUtils.getExpiredDuePayments(masterBaseDAO, company.getId(), null, null, debitIds);
        Payment_transaction credit = PaymentUtils.generatePaymentTransaction(masterBaseDAO, company, debits);

        // A credit that generatePaymentTransaction returns already ok is refused with
        // PAYMENT_EXISTS_FOR_SAME_AMOUNT, so the same debits are not charged twice.
        if (credit.getStatus().equals(Payment_transaction.STATUS.ok)) {
            throw new BaseException("PAYMENT_EXISTS_FOR_SAME_AMOUNT", "sr_company_ws.error.generic");
        }

        PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
        // The idempotency key is stored on the credit before pay is called, so the gateway request
        // can be matched to this credit.
        extraInfo.setProperty(PaymentTransactionExtraInfo.Property.idempotencyKey, gateway.getIdempotencyKey());
        extraInfo.update(credit);

        credit.setPayment_method(paymentMethodType);
        credit.setPayer_id(paymentContext.getPayerIdentifier());
        credit.setPayer_name(paymentContext.getPayerName() == null ? company.getName() : paymentContext.getPayerName());
        credit.setPayer_email(paymentContext.getPayerEmail());
        credit = paymentTransactionDAO.updateTrxRequired(credit, null);

        // The setting is only serialized onto the company object here; it is saved in the finally
        // block, after the outcome is known.
        subscriptionService.appendStatusChange(subscription, subscription.getStatus(), "createPaymentIntent");
        CommonUtils.setSettingSubscription(setting, subscription);
        company.setSetting(mapper.writeValueAsString(setting));

        String errorMessage = "";
        try {
            // Extra info is re-read from the saved credit so the idempotency key and payer fields
            // are kept alongside the payment report.
            extraInfo = new PaymentTransactionExtraInfo(credit);
            ISrPaymentReport paymentReport = gateway.pay(company, credit, paymentContext);
            // validate payment and throw error

            try {
                // The intent JSON and credit id go into the response before validation, so the
                // client receives them even when validation then marks the credit failed.
                JsonNode paymentIntentJson = mapper.readTree(paymentReport.getReport());
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentIntent, paymentIntentJson);
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentStatus, paymentReport.getReportStatus());
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.transactionId, paymentReport.getIdentifier());

                node.put("credit", credit.getId());
                node.set("payment_intent", paymentIntentJson);

                // validatePayment throws PaymentException for a payment it rejects. That marks the
                // credit failed and rethrows to the outer catch, which turns it into errorMessage.
                paymentReport.validatePayment(credit);
            } catch (PaymentException pex) {
                // validate payment error
                credit.setStatus(Payment_transaction.STATUS.failed);
                throw pex;
            }
            // from now credit is ok

            // sepa payments stay waiting for confirmation
            credit.setStatus(Payment_transaction.STATUS.ok);

            // SEPA credits are marked ok like card payments, but also carry the
            // waiting-for-confirmation flag.
            if (Payment_transaction.PAYMENT_METHOD.sepa_direct_debit.equals(credit.getPayment_method())) {
                credit.setWaiting_confirm(PaymentWaitingConfirmEnum.WAITING.getCode());
            }
        } catch (PaymentException pe) {
            // Formats as "code, message, detail", using the error message or, when it is blank,
            // the original message; any intent JSON attached to the exception replaces the stored
            // one.
            errorMessage = "%s, %s, %s".formatted(pe.getCode(), pe.getLocalizedMessage(), StringUtils.defaultIfBlank(pe.getErrorMessage(), pe.getOriginalMessage()));
            if (StringUtils.isNotBlank(pe.getPaymentIntentJson())) {
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentIntent, mapper.readTree(pe.getPaymentIntentJson()));
            }
            // Returning from the catch still runs finally first, and finally fills this same node,
            // so the caller gets credit_status, public_key and errorMessage on failures too.
            return node;
        } catch (Exception err) {
            // Unexpected exceptions are also returned as a message instead of propagating; the
            // credit then keeps its pending status, so finally only saves it.
            errorMessage = "unmanaged_payment_exception: " + CommonCore.exceptionMessage(err);
            return node;
        } finally {
            // The error message is stored even when empty, so each attempt overwrites the previous
            // attempt's message.
            extraInfo.setProperty(PaymentTransactionExtraInfo.Property.errorMessage, errorMessage);
            extraInfo.update(credit);

            credit.setModified(new Date());
            paymentTransactionDAO.updateTrxRequired(credit, null);

            // On ok, the services are completed for the non-skipped debits. The setting is then
            // re-read from the company, because completePaymentServices rewrote it, and the write
            // below must not overwrite those changes. A status other than ok or failed, as when
            // gateway.pay throws, leads only to saving the credit.
            if (credit.getStatus().equals(Payment_transaction.STATUS.ok)) {
                completePaymentServices(company, debitIds, credit.getId());
                setting = company.getSetting();
                subscription = CommonUtils.getSettingSubscription(setting);
            } else if (credit.getStatus().equals(Payment_transaction.STATUS.failed)) {
                // generate a new pending transaction for the same debits
                credit = PaymentUtils.generatePaymentTransaction(masterBaseDAO, company, debits);
                // The same extraInfo object is cleared and reused for the replacement credit, so
                // the failed credit's payment intent does not carry over. As a result, the email
                // below includes intent text only for the other outcomes.
                extraInfo.clean();
                extraInfo.setProperty(PaymentTransactionExtraInfo.Property.idempotencyKey, gateway.getIdempotencyKey());
                extraInfo.update(credit);

                credit.setPayment_method(paymentMethodType);
                credit.setPayer_id(paymentContext.getPayerIdentifier());
                credit.setPayer_name(paymentContext.getPayerName() == null ? company.getName() : paymentContext.getPayerName());
                credit.setPayer_email(paymentContext.getPayerEmail());
                credit.setStatus(Payment_transaction.STATUS.pending);
                credit = paymentTransactionDAO.updateTrxRequired(credit, null);
            }

            CommonUtils.setSettingSubscription(setting, subscription);
            company.setSetting(mapper.writeValueAsString(setting));
            companyDAO.updateTrxRequired(company.getId(), company);

            // The notification carries the final credit status in its subject; the body names the
            // session account, the company and the credit id, followed by the error and intent
            // text when present.
            String subject = "Tentativo di pagamento manuale " + credit.getStatus().toString();
            String body = "Account %s (Company %d) ha tentato il pagamento manuale del credit %d".formatted(session.getAccount().getEmail(), company.getId(), credit.getId());
            if (StringUtils.isNotBlank(errorMessage)) {
                body = body + "\n\n%s".formatted(errorMessage);
            }
            String paymentIntentString = extraInfo.getProperty(PaymentTransactionExtraInfo.Property.paymentIntent, "");
            if (StringUtils.isNotBlank(paymentIntentString)) {
                body = body + "\n\n%s".formatted(paymentIntentString);
            }
            String[] recipient = { "hostmaster@payments.example" };
            commonUtils.sendEmail(recipient, subject, false, body, "");

            if (StringUtils.isNotBlank(errorMessage)) {
                logger.error("end createPaymentIntent on company id={} demo={} status={} error={} paymentIntent={}", company.getId().toString(), 
                        company.getDemo().toString(), company.getStatus(), errorMessage, paymentIntentString);
            }
            node.put("public_key", getStripePublicKey());
            node.put("credit_status", credit.getStatus().toString());
            node.put("errorMessage", errorMessage);
        }
        return node;
    }

    /**
     * Allowed methods come from the stored subscription: its single paymentType if set, else its
     * paymentMethods list, else credit_card, paypal and bank_transfer. credit_card and paypal are
     * then removed when no configured allowed method maps to them; bank_transfer is never removed.
     * With no stored choice and no allowed method mapping to paypal, the result is {credit_card,
     * bank_transfer}.
     */
    public Set<String> getEnabledPaymentMethod(Company company) {
        Set<String> arr = new HashSet<String>();

        ObjectMapper mapper = new ObjectMapper();
        // Converts the company setting to a separate ObjectNode before reading the subscription
        // from it; nothing is written back here.
        ObjectNode setting = mapper.convertValue(company.getSetting(), ObjectNode.class);
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        if (!StringUtils.isBlank(subscription.getPaymentType())) {
            arr.add(subscription.getPaymentType());
        } else if (subscription.getPaymentMethods() != null && subscription.getPaymentMethods().size() > 0) {
            arr = new HashSet<String>(Arrays.asList(mapper.convertValue(subscription.getPaymentMethods(), String[].class)));

        } else {
            arr.add("credit_card");
            arr.add("paypal");
            arr.add("bank_transfer");
        }
        
        if (arr.contains("credit_card")) {
            if (!allowedPaymentMethods.stream().anyMatch(e -> e.getSrPaymentType().equals(Payment_transaction.PAYMENT_METHOD.credit_card))) {
                // not allowed
                arr.remove("credit_card");
            }
        }

        if (arr.contains("paypal")) {
            if (!allowedPaymentMethods.stream().anyMatch(e -> e.getSrPaymentType().equals(Payment_transaction.PAYMENT_METHOD.paypal))) {
                // not allowed
                arr.remove("paypal");
            }
        }


        return arr;
    }

    public ObjectNode modifyPaymentMethod(String activationKey, String paymentMethod) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        Account account = null;
        Company company = null;
        // The owner is resolved as in the other subscription methods; without a key or a session,
        // UserNotLoggedException is thrown.
        if (activationKey != null && !activationKey.equals("")) {
            account = this.accountDAO.getAccountByActivationKey(activationKey);
            if (account == null) {
                throw new ActivationKeyNotFoundException(activationKey);
            }
            company = new Company();
            company.setId(0l);
            company.setEmail(account.getEmail());
            company.setPhone(account.getPhone());
            company.setMobile(account.getMobile());
            company.setName(account.getName());
        } else if (session.isLogged()) {
            company = session.getCompany();
            account = this.accountDAO.getAccount(this.session.getAccountId());
        } else {
            throw new UserNotLoggedException();
        }

        SrPaymentMethodEnum paymentType;
        try {
            // valueOf is case-sensitive and throws for null or unknown names, so "PAYPAL" selects
            // PayPal while "paypal" or null falls back to the default method.
            paymentType = SrPaymentMethodEnum.valueOf(paymentMethod);
        } catch (Exception e) {
            paymentType = getDefaultPaymentMethod();
        }

        IPaymentGateway gateway = paymentGatewayFactory.getGateway(paymentType.getGateway());

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        ObjectNode setting = company.getId().equals(0l) ? account.getSetting() : company.getSetting();
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        // The gateway prepares a setup for the new method. When it returns one, its JSON goes to
        // setup_payment and the owner's setting is saved. When it returns null, the response is an
        // empty node and nothing is saved.
        SrPaymentWrp<?> setup = gateway.modifyPaymentMethod(company, subscription, paymentType);
        if (null != setup) {
            node.set("setup_payment", mapper.readTree(setup.getJson()));
            if (company.getId().equals(0l)) {
                account.setSetting(mapper.writeValueAsString(setting));
                accountDAO.updateTrxRequired(account.getId(), account);
            } else {
                company.setSetting(mapper.writeValueAsString(setting));
                companyDAO.updateTrxRequired(company.getId(), company);
            }
        }

        return node;
    }

    public Boolean savePaymentMethod(String id, String activationKey, String paymentMethod) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());

        Boolean res = Boolean.FALSE;

        Account account = null;
        Company company = null;

        // The owner is resolved the same way as in modifyPaymentMethod, including the in-memory
        // company with id 0 for activation keys.
        if (StringUtils.isNotBlank(activationKey)) {
            account = this.accountDAO.getAccountByActivationKey(activationKey);
            if (account == null) {
                throw new ActivationKeyNotFoundException(activationKey);
            }
            company = new Company();
            company.setId(0l);
            company.setEmail(account.getEmail());
            company.setPhone(account.getPhone());
            company.setMobile(account.getMobile());
            company.setName(account.getName());
        } else {
            if (session.isLogged()) {
                company = session.getCompany();
                account = this.accountDAO.getAccount(this.session.getAccountId());
            } else {
                throw new UserNotLoggedException();
            }
        }

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode setting = company.getId().equals(0l) ? account.getSetting() : company.getSetting();
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        
        SrPaymentMethodEnum paymentType;
        try {
            paymentType = SrPaymentMethodEnum.valueOf(paymentMethod);
        } catch (Exception e) {
            paymentType = getDefaultPaymentMethod();
        }
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(paymentType.getGateway());
        // The gateway saves the method identified by id into the subscription. The status change
        // is appended and written into the setting only when it returns TRUE, but the owner's
        // setting is saved in either case.
        res = gateway.savePaymentMethod(company, subscription, id);
        if (Boolean.TRUE.equals(res)) {
            subscriptionService.appendStatusChange(subscription, subscription.getStatus(), "saveSetupIntent");
            CommonUtils.setSettingSubscription(setting, subscription);
        }
        
        if (company.getId().equals(0l)) {
            account.setSetting(mapper.writeValueAsString(setting));
            this.accountDAO.updateTrxRequired(account.getId(), account);
        } else {
            company.setSetting(mapper.writeValueAsString(setting));
            this.companyDAO.updateTrxRequired(company.getId(), company);
        }

        // After saving, a company-events request is created; a failure here turns the whole call
        // into an error even though the setting was already saved.
        try {
            CommonCore.createCompanyEventsRequest(this.companyBaseDAO.toBaseDAO(), company);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_CREATE_COMPANY_EVENTS_REQUEST", "sr_company_ws.error.credential", e);
        }
        
        return res;
    }

    public ObjectNode getChangePaymentMethodSettings(String payment_method) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        Company company = session.getCompany();
        
        // Only the two Stripe methods get settings; any other constant throws
        // IllegalArgumentException, and valueOf also throws for unknown names.
        SrPaymentMethodEnum paymentType = SrPaymentMethodEnum.valueOf(payment_method);
        switch (paymentType) {
        case STRIPE_CREDIT_CARD:
        case STRIPE_SEPA_DEBIT:
            // The display name is the first non-blank of company name and email, so a blank name
            // with email "a@b" gives "a@b"; when both are blank it is "Merchant " followed by the
            // company id.
            String name = Arrays.asList(company.getName(), company.getEmail()).stream().filter(s -> StringUtils.isNotBlank(s)).findFirst().orElse("Merchant " + company.getId());
            node.put("public_key", getStripePublicKey());
            node.put("company_name", name);
            // The country table maps the company's country to an ISO alpha-2 code, with "IT" when
            // no row matches; the billing address reuses that code.
            Loc_country c = loc_countryDAO.findByCode(company.getCountry());
            if (c != null) {
                node.put("country", c.getIso_alpha_2());
            } else {
                node.put("country", "IT");
            }
            ObjectNode billingDetails = mapper.createObjectNode();
            billingDetails.put("name", name);
            billingDetails.put("email", company.getEmail());
            ObjectNode billingDetailsAddress = mapper.createObjectNode();
            billingDetailsAddress.put("city", company.getCity());
            billingDetailsAddress.put("country", node.get("country").asText());
            billingDetailsAddress.put("postal_code", company.getZip());
            billingDetailsAddress.put("line1", company.getAddress());
            
            billingDetails.set("address", billingDetailsAddress);
            node.set("billing_details", billingDetails);
            return node;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Works on the account's setting only. The gateway saves the entered details; if it then
     * rejects the method, for example one expiring today, the session id, setup intent and payment
     * method are cleared. The result is saved in both cases, and a cleared session id then raises
     * PAYMENT_METHOD_NOT_VALID naming the gateway. TRUE is returned only when no error is thrown.
     */
    public Boolean savePaymentDetails(Account account) throws Exception {
        Boolean res = Boolean.FALSE;

        ObjectNode setting = account.getSetting();
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(subscription);
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(gatewayType);
        
        try {
            gateway.savePaymentDetails(subscription);
            // check if validate payment method
            // if is not a valid payment method (ie expiration today)
            // reset payment info in setting subscription
            if (!gateway.validatePaymentMethod(subscription)) {
                subscription.setSessionId(null);
                subscription.setSetupIntent(null);
                subscription.setPaymentMethod(null);
            }
            
            CommonUtils.setSettingSubscription(setting, subscription);
        
            account.setSetting(setting.toString());
            account = accountDAO.updateTrxRequired(account.getId(), account);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "SAVING_PAYMENT_DETAILS_ERROR", "sr_company_ws.error.account", e);
        }
        if (subscription.getSessionId() == null) {
            throw new WebBaseException(HttpStatus.OK, "PAYMENT_METHOD_NOT_VALID:" + gatewayType.toString(), "sr_company_ws.error.account");
        }

        res = Boolean.TRUE;

        return res;
    }

    public ObjectNode deleteCurrentPaymentMethod(String activationKey) throws Exception {
        // VALIDATE ACCOUNT AND COMPANY
        Account account = null;
        Company company = null;
        if (activationKey != null && !activationKey.equals("")) {
            account = this.accountDAO.getAccountByActivationKey(activationKey);
            if (account == null) {
                throw new ActivationKeyNotFoundException(activationKey);
            }
            company = new Company();
            company.setId(0l);
            company.setEmail(account.getEmail());
            company.setPhone(account.getPhone());
            company.setMobile(account.getMobile());
            company.setName(account.getName());
        } else if (session.isLogged()) {
            company = session.getCompany();
            account = this.accountDAO.getAccount(this.session.getAccountId());
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        ObjectNode setting = company.getId().equals(0l) ? account.getSetting() : company.getSetting();
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        // The status change is appended before the gateway call. If unsubscribing fails,
        // ApplicationErrorException is thrown and neither the reset nor the save below happens.
        subscriptionService.appendStatusChange(subscription, subscription.getStatus(), "resetDefaultPayment");
        
        if (subscription != null) {
            this.unsubscribePayment(subscription);
            subscription.resetPaymentInfo();

            CommonUtils.setSettingSubscription(setting, subscription);

            // update hubspot
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(HubspotPropertyEnum.paymentMethod.getKey(), "");
            this.commonUtils.hubspotUpdatePropertis(company.getEmail(), properties);

            if (company.getId().equals(0l)) {
                account.setSetting(mapper.writeValueAsString(setting));
                accountDAO.updateTrxRequired(account.getId(), account);
            } else {
                company.setSetting(mapper.writeValueAsString(setting));
                companyDAO.updateTrxRequired(company.getId(), company);
            }
        }

        // Returns an empty node; the effect is the saved setting.
        return node;
    }

    public ObjectNode getPaymentDetails(String activationKey) throws Exception {
        IAccount account = null;
        Company company = null;

        // An unknown activation key leaves account null and ends in UserNotLoggedException, the
        // same as having no session.
        if (StringUtils.isNotBlank(activationKey)) {
            account = this.accountDAO.getAccountByActivationKey(activationKey);
            if (account != null) {
                company = new Company();
                company.setId(0l);
                company.setEmail(account.getEmail());
                company.setPhone(account.getPhone());
                company.setMobile(account.getMobile());
                company.setName(account.getName());
            }
        } else if (session.isLogged()) {
            company = session.getCompany();
            account = this.session.getAccount();
        }

        if (account == null) {
            throw new UserNotLoggedException();
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        // Reads from a converted copy of the owner's setting, so nothing here changes the stored
        // setting.
        ObjectNode setting = (ObjectNode) mapper.convertValue(company.getId().equals(0l) ? account.getSetting() : company.getSetting(), ObjectNode.class);
        SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

        node.put("payment_type", subscription.getPaymentType());

        // When a payment method is stored, the gateway's JSON is returned and its type replaces
        // the stored payment type. Any failure sets payment_type to "error" with a short message,
        // including the gateway's original message for PaymentException.
        if (subscription.getPaymentMethod() != null) {
            try {
                ISrPaymentMethod paymentMethod = getPaymentMethod(subscription);
                node.set("payment_method", mapper.readTree(paymentMethod.getAsJson()));

                node.put("payment_type", paymentMethod.getType().toString());
            } catch (Exception ex) {
                node.put("payment_type", "error");

                if (ex instanceof PaymentException) {
                    node.put("payment_method", "Payment method not valid: " + ((PaymentException) ex).getOriginalMessage());
                } else {
                    node.put("payment_method", "Payment method not valid");
                }
            }
        }

        return node;
    }

    public void payServices(List<Long> debitIds, Long creditId, Boolean toggleSubscription) throws Exception {
        Company company = session.getCompany();

        Payment_transaction credit = paymentTransactionDAO.getTransaction(creditId);
        // A credit belonging to another company is reported as PAYMENT_NOT_FOUND, like a missing
        // one.
        if (credit == null || !company.getId().equals(credit.getCompany())) {
            throw new BaseException("PAYMENT_NOT_FOUND", "sr_company_ws.error.payment");
        }

        // The gateway is chosen from the company, and the credit's current status is read from it.
        // A status that SrPaymentStatusEnum cannot parse leaves currentStatus null, which is then
        // rejected.
        PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(company);
        IPaymentGateway gateway = paymentGatewayFactory.getGateway(gatewayType);
        ISrPaymentReport paymentReport = gateway.checkPaymentStatus(credit);
        SrPaymentStatusEnum currentStatus = null;
        try {
            currentStatus = SrPaymentStatusEnum.fromStatus(paymentReport.getReportStatus());
        } catch (Exception err) {
        }

        // Accepts succeeded, or processing only for SEPA credits: a processing card payment throws
        // PAYMENT_INTENT_FAILED and the credit is not changed.
        if (!SrPaymentStatusEnum.succeeded.equals(currentStatus) && 
                !(SrPaymentStatusEnum.processing.equals(currentStatus) && Payment_transaction.PAYMENT_METHOD.sepa_direct_debit.equals(credit.getPayment_method()))) {
            throw new BaseException("PAYMENT_INTENT_FAILED", "sr_company_ws.error.generic");
        }
        PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
        ObjectMapper mapper = new ObjectMapper();
        // The gateway report replaces the stored intent and the credit is saved as ok before
        // completePaymentServices, which rejects credits that are not ok.
        extraInfo.setProperty(PaymentTransactionExtraInfo.Property.paymentIntent, mapper.readTree(paymentReport.getReport()));
        extraInfo.update(credit);
        credit.setStatus(Payment_transaction.STATUS.ok);
        paymentTransactionDAO.updateTrxRequired(credit, null);
        
        completePaymentServices(company, debitIds, creditId);
    }
    
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public void manageCompanyServicePaymentPlan(Company_sr_service companyService, List<PaymentView> payments) throws Exception {
        Company company = session.getCompany();
        Sr_service service = this.serviceDAO.getSr_service(companyService.getSr_service());
        // Payments are generated only for prepaid services when the given list is null or empty;
        // each built payment is inserted, and an empty build is just logged.
        if (Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid()) && !CollectionUtils.isNotEmpty(payments)) {
            List<Payment> lst = webCommonCore.buildPaymentForCompanyService(company, companyService, PricingContextBuilder.Task.insertion);
            if (!CollectionUtils.isEmpty(lst)) {
                lst.forEach(p -> paymentDAO.insertTrxRequired(p));
                logger.info("Inserted payment=" + lst.stream().map(p -> p.getId().toString()).collect(Collectors.joining(";")));
            } else {
                logger.info("No payment due for company_sr_service.id=" + companyService.getId());
            }
        }
    }

    /**
     * Runs both integrity checks and collects errors from each, so a failure in the first does not
     * hide the second, then throws one combined exception. The first check uses the injected
     * master DAO and the second the DAO passed in.
     */
    public void checkCompanyServiceIntegrity(MasterRWBaseDao masterBaseDao, Company_sr_service companyService) {
        List<PaymentSettingsErrorDetail> errors= new ArrayList<PaymentSettingsErrorDetail>();
        try {
            PaymentUtils.checkCompanyServiceIntegrity(masterBaseDAO, companyBaseDAO, session.getCompany(), companyService);
        } catch (PaymentSettingsException pse) { 
            errors.addAll(pse.getErrors());
        }
        try {
            PaymentUtils.checkPaymentPlanIntegrity(masterBaseDao, session.getCompany(), companyService);
        } catch (PaymentSettingsException pse) { 
            errors.addAll(pse.getErrors());
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            throw PaymentSettingsException.buildSettingsException("NOT_VALID_SETTINGS", "service", errors);
        }
    }
    
    /**
     * Registers with the session company and no explicit transaction date.
     */
    public void registerPayment(Long paymentId) {
        registerPayment(session.getCompany(), paymentId, null);
    }
    
    public void registerPayment(Company company, Long paymentId, Date transactionDate) {
        // Generates the credit for this single debit, then refuses when that credit is already
        // linked to more than one debit, pointing the user to the bank-transfer pay flow instead.
        Payment debit = paymentDAO.getPayment(paymentId, null);
        Payment_transaction credit = PaymentUtils.generatePaymentTransaction(masterBaseDAO, company, Arrays.asList(new Payment[] {debit}));
        // check no duplicate payment id
        
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", company.getId());
        Pagination pagination = new Pagination();
        pagination.addFilterEqual("payment_transaction", credit.getId());
        List<Payment> debits = paymentDAO.getPayments(args, pagination, Arrays.asList("id"));
        if (CollectionUtils.isNotEmpty(debits) && debits.size() > 1) {
            throw new BaseException("TRANSACTION_EXISTS_IN_MULTIPLE_PAYMENT", "sr_company_ws.error.payment", "Payment transaction already exists and is related more than 1 debits. This is the wrong procedure. Consider to use the \"Pay\" with bank transfer in the Services page");
        }
        
        // The credit is recorded as a bank transfer flagged manualRegistration, then registered
        // against the debit with the given date.
        credit.setPayment_method(Payment_transaction.PAYMENT_METHOD.bank_transfer);
        PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(credit);
        extraInfo.setProperty(PaymentTransactionExtraInfo.Property.manualRegistration, true);
        extraInfo.update(credit);
        PaymentUtils.registerPaymentTransaction(masterBaseDAO, Arrays.asList(new Payment[] {debit}), credit, transactionDate);
        
        // reactivate services
        debits = CommonUtils.getPendingPaymentsByParams(masterBaseDAO, company.getId(), null, null, null, Boolean.TRUE, null, debit.getCompany_sr_service());
        
        // When no flagged pending debits remain for the service, its deactivation date is cleared
        // by SQL, reactivating it.
        if (CollectionUtils.isEmpty(debits)) {
            args = new MapSqlParameterSource();
            args.addValue("id", debit.getCompany_sr_service());
            args.addValue("company", debit.getCompany());
            String sql = "update sr_master.company_sr_service set modified = now(), deactivation_date=null where id = :id ";
            masterBaseDAO.retryUpdateQuery(sql, args);
        }
    }
    
    public void unregisterPayment(Long paymentTransactionId) {
        Company company = session.getCompany();
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", company.getId());
        Pagination pagination = new Pagination();
        pagination.addFilterEqual("payment_transaction", paymentTransactionId);
        List<Payment> debits = paymentDAO.getPayments(args, pagination, Arrays.asList("id"));
        
        // With no linked debit nothing happens, and the transaction is not deleted. More than one
        // linked debit throws. Exactly one is unlinked and set back to pending before the
        // transaction row is deleted.
        if (CollectionUtils.isNotEmpty(debits)) {
            if (debits.size() > 1) {
                throw new BaseException("TRANSACTION_EXISTS_IN_MULTIPLE_PAYMENT", "sr_company_ws.error.payment");
            }
            MapSqlParameterSource values = new MapSqlParameterSource();
            values.addValue("payment_transaction", null);
            values.addValue("status", Payment.STATUS.pending.toString());
            pagination = new Pagination();
            pagination.addFilterInclusive("id", debits.stream().map(Payment::getId).collect(Collectors.toList()));
            paymentDAO.updateFields(values, pagination);
            
            // delete payment transaction
            paymentTransactionDAO.delete(Arrays.asList(new Long[] { paymentTransactionId }));
        }
    }
    
    public PaymentView upsertPayment(Long id, String type, PaymentView payment, List<String> projections, Boolean history) {
        IAccount me = session.getAccount();
        
        // A blank payer id or "0" is replaced with the session company's id.
        if (StringUtils.isBlank(payment.getPayer_id()) || payment.getPayer_id().compareTo("0") == 0) {
            payment.setPayer_id(session.getCompany().getId().toString());
        }
        
        // A non-zero id means update; id 0 means insert.
        if (payment.getId() != 0l) {
            // update
            Object ownerCompany = null;
            if ("credit".equalsIgnoreCase(payment.getType())) {
                Payment_transaction existing = paymentTransactionDAO.getTransaction(payment.getId());
                ownerCompany = existing != null ? existing.getCompany() : null;
            } else {
                Payment existing = paymentDAO.getPayment(payment.getId(), null);
                ownerCompany = existing != null ? existing.getCompany() : null;
            }
            // Both the stored row's company and the payload's company must equal the session
            // account's company; a missing row is refused the same way.
            if (ownerCompany == null || !ownerCompany.equals(me.getCompany()) || !payment.getCompany().equals(me.getCompany())) {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
            // "modified" is appended to the caller's projections, so a non-null list must be
            // mutable.
            if (projections != null) {
                projections.add("modified");
            }
            payment.setModified(new Date());
            if ("credit".equalsIgnoreCase(payment.getType())) {
                Payment_transaction pt = Payment_transactionMapper.INSTANCE.toEntity(payment);
                pt = paymentTransactionDAO.updateTrxRequired(pt, projections);
                payment = Payment_transactionMapper.INSTANCE.toPaymentView(pt);
            } else {
                Payment p = PaymentMapper.INSTANCE.toEntity(payment);
                p = paymentDAO.updateTrxRequired(p, projections);
                // After a debit changes, the service's payment plan is checked with webCommonCore.
                payment = PaymentMapper.INSTANCE.toPaymentView(p);
                
                // check payment integrity
                webCommonCore.checkPaymentPlanIntegrity(session.getCompany(), p.getCompany_sr_service());
            }
            if (payment != null) {
                logger.info("Company Service Payment " + payment.getId() + " updated by User " + me.getId());
                return payment;
            } else {
                throw new WebBaseException(HttpStatus.OK, "PAYMENT_NOT_UPDATED", "sr_company_ws.error.service");
            }
        } else {
            // insert
            Company company = session.getCompany();
            payment.setCompany(company.getId());
            
            // On insert, id is the company service id. Inserting a credit needs exactly one debit
            // for that service with no transaction yet; the new credit is then linked to it.
            if ("credit".equalsIgnoreCase(payment.getType())) {
                MapSqlParameterSource args = new MapSqlParameterSource();
                args.addValue("company", company.getId());
                Pagination pagination = new Pagination();
                pagination.addFilterEqual("company_sr_service", id);
                List<Payment> debits = paymentDAO.getPayments(args, pagination, Arrays.asList("id", "payment_transaction"));
                if (CollectionUtils.isEmpty(debits) || debits.size() > 1) {
                    throw new WebBaseException(HttpStatus.OK, "RELATED_PAYMENT_NOT_FOUND", "sr_company_ws.error.service");
                }
                if (debits.get(0).getPayment_transaction() != null) {
                    throw new WebBaseException(HttpStatus.OK, "PAYMENT_ALREADY_HAS_TRANSACTION", "sr_company_ws.error.service");
                }
                
                Payment_transaction pt = paymentTransactionDAO.insertTrxRequired(Payment_transactionMapper.INSTANCE.toEntity(payment));
                payment = Payment_transactionMapper.INSTANCE.toPaymentView(pt);

                // link the debit to the new transaction
                Payment p = debits.get(0);
                p.setPayment_transaction(pt.getId());
                p.setModified(new Date());
                paymentDAO.updateTrxRequired(p, List.of("payment_transaction", "modified"));
            } else {
                Payment p = PaymentMapper.INSTANCE.toEntity(payment);
                p.setCompany_sr_service(id);
                // set numero rata
                if (Payment.BILLING_TYPE.prepaid.equals(p.getBilling_type())) {
                	MapSqlParameterSource args = new MapSqlParameterSource();
                    args.addValue("company_sr_service", id);
                    args.addValue("company", company.getId());

                    String query = "select count(*) from sr_master.payment where company_sr_service=:company_sr_service and company=:company and billing_type='" + Payment.BILLING_TYPE.prepaid.toString() + "'";
                    Long count = masterBaseDAO.getQueryLongItem(query, args);
                    PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
                	extraInfo.setProperty(PaymentExtraInfo.Property.numInstallment, count + 1);
                    extraInfo.update(p);
                }
                
                p = paymentDAO.insertTrxRequired(p);
                payment = PaymentMapper.INSTANCE.toPaymentView(p);

                // check payment integrity
                webCommonCore.checkPaymentPlanIntegrity(session.getCompany(), p.getCompany_sr_service());
            }

            if (payment != null) {
                logger.info("Company Service Payment " + payment.getId() + " inserted by User " + me.getId());
                return payment;
            } else {
                throw new WebBaseException(HttpStatus.OK, "PAYMENT_NOT_INSERTED", "sr_company_ws.error.service");
            }
        }
    }
    
    /**
     * Refuses once any prepaid debit of the service is linked to an ok transaction. Otherwise it
     * optionally stores a new installment count in the service setting and deletes the pending
     * prepaid debits. The installments are then rebuilt and inserted, and returned as views. A
     * build failure is logged and rethrown.
     */
    public List<PaymentView> buildInstallmentsPlan(Long companyServiceId, Long num_installments) {
        Company company = session.getCompany();
        Company_sr_service companyService = this.company_sr_serviceDAO.getCompanyService(companyServiceId, null);
        
        // fail if prepaid credits of the service are already paid
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company_sr_service", companyService.getId());
        args.addValue("company", companyService.getCompany());
        String checkQuery = "select count(*) from sr_master.payment p join payment_transaction pt on pt.id = p.payment_transaction "
                + " where p.company=:company and p.company_sr_service=:company_sr_service "
                + " and p.billing_type = '" + Payment.BILLING_TYPE.prepaid.toString() + "' "
                + " and pt.status = '" + Payment_transaction.STATUS.ok.toString() + "' ";
        
        Long count = this.masterBaseDAO.getQueryLongItem(checkQuery, args);
        if (count > 0) {
            throw new BaseException("BUILD_INSTALLMETS_PLAN_ERROR", "sr_company_ws.error.payment", "Service has credits already paid");
        }
        
        // A null count keeps the existing installment settings; a missing service setting starts
        // from an empty object before installments_settings is set.
        if (num_installments != null) {
        	// update company_sr_service setting
        	JsonNode jsetting = companyService.getSetting();
        	ObjectMapper mapper = new ObjectMapper();

        	if (jsetting == null) {
        		jsetting = mapper.createObjectNode();
        	}

        	PlanInstallmentsSettings installmentsSettings = new PlanInstallmentsSettings();
        	installmentsSettings.setInstallmentsNumber(num_installments.intValue());
        	((ObjectNode) jsetting).set("installments_settings", mapper.convertValue(installmentsSettings, JsonNode.class));

        	companyService.setSetting(jsetting.toString());
        	this.company_sr_serviceDAO.updateTrxRequired(companyService,  Arrays.asList("setting"));
        }
        // delete pending
        String sql = "delete from sr_master.payment where company = :company and company_sr_service = :company_sr_service "
                + " and billing_type = '" + Payment.BILLING_TYPE.prepaid.toString() + "' "
                + "and status = '" + Payment.STATUS.pending.toString() + "' ";
        
        // Reuses the company and company_sr_service values bound for the check query, so only this
        // service's pending prepaid debits are deleted.
        this.masterBaseDAO.retryUpdateQuery(sql, args);

        try {
            // Installments are built from the service setting just saved; each is inserted through
            // the master DAO and the list is returned as views.
            List<Payment> lst = webCommonCore.buildIstallmentsForCompanyService(company, companyService);
            if (CollectionUtils.isNotEmpty(lst)) {
                lst.forEach(p -> this.masterBaseDAO.insertItem(p, Payment.class));
                logger.debug("Inserted payment=" + lst.stream().map(p -> p.getId().toString()).collect(Collectors.joining(";")));
            } else {
                logger.debug("No payment due for company_sr_service.id=" + companyService.getId());
            }
            return PaymentMapper.INSTANCE.toPaymentViewList(lst);
        } catch (Exception ex) {
            logger.error("Error occured building installments for company_sr_service.id=" + companyService.getId(), ex);
            throw ex;
        }
    }

    /**
     * Sets the session company back to active with an empty note and saves only status, note and
     * modified. It then triggers marketplace account activation without a service list and emails
     * a plain-text notice naming the account that ignored the dispute.
     */
    public void ignoreDispute() {
        Company company = session.getCompany();
        IAccount account = session.getAccount();
        company.setStatus("active");
        company.setNote("");
        company.setModified(new Date());
        companyDAO.updateTrxRequired(company.getId(), company, Arrays.asList("status", "note", "modified"));

        commonUtils.sendMarketplaceAccountsActivation(company, null, true);

        String subject = "Company " + company.getId() + " riattivata";
        String body = "Contestazione ignorata da " + account.getEmail() + ".\nLa company " + company.getId() + " e il sito sono stati riattivati";
        String[] recipient = { "hostmaster@payments.example" };
        this.commonUtils.sendEmail(recipient, subject, false, body, "");
    }
}
