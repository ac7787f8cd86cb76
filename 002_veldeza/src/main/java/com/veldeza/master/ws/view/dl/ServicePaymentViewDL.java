/*
 * Reads payments, payment transactions and company services from the sr_master schema with
 * hand-built SQL and turns them into debit and credit views for reports and service lists. Payment
 * rows become debit entries and their linked transactions become credit entries; the public
 * buildPaymentView runs the debit query first and then a credit query limited to the payment ids
 * it found. getCompany_sr_services lists the session company's services and hands them to
 * elaborateCompanyPaymentViews, which attaches real, pending or simulated debits and the matching
 * credits to each one. Each paged query first stores its Pagination on the shared masterBaseDAO
 * and then asks that DAO for the ORDER BY and limit clauses, so those steps must stay in that
 * order within one query.
 */
package com.veldeza.master.ws.view.dl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PaymentTransactionExtraInfo;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.PaymentDAO;
import com.veldeza.master.ws.dto.mapper.PaymentMapper;
import com.veldeza.master.ws.view.Company_sr_serviceView;
import com.veldeza.master.ws.view.PaymentView;
import com.veldeza.master.ws.view.ServicePaymentView;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ServicePaymentViewDL {

    private static final Logger logger = LoggerFactory.getLogger(ServicePaymentViewDL.class);

    /**
     * DAO for the sr_master schema used by every query here; it receives the pagination through
     * setPagination before getQueryOrder and getQueryLimit are called on it.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    protected MasterBaseDao masterBaseDAO;

    /**
     * Supplies the pagination filter builder addQueryFilters and the elaboratePaymentViews step
     * applied to payment view lists.
     */
    @Autowired
    private WebCommonUtils commonUtils;

    /**
     * Source of the current company; getCompany_sr_services and elaborateCompanyPaymentViews scope
     * their queries to it.
     */
    @Autowired
    private SessionManager session;

    /**
     * Simulates payments for services that have no created payment and decides whether a service
     * can still be changed.
     */
    @Autowired
    private WebCommonCore webCommonCore;

    @Autowired
    private PaymentDAO paymentDAO;

    /**
     * Returns, among the given payment ids of one company, only those whose service has
     * skip_payment = 1 and is not archived; ids of other companies or of archived services are
     * dropped by the WHERE clause rather than reported as errors.
     */
    public List<ServicePaymentView> getSkippablePayments(Long companyId, List<Long> paymentIds) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("paymentIds", paymentIds);
            params.addValue("company", companyId);
            // Only services in the valid archived state qualify.
            params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
            String query = "SELECT p.id as paymentId, p.status as paymentStatus, p.amount as paymentAmount, cs.id as companyServiceId, sr_service, skip_payment, archived " +
                    " FROM sr_master.payment p " +
                    " JOIN sr_master.company_sr_service cs on p.company_sr_service = cs.id" +
                    " where p.company = :company and p.id in(:paymentIds) and cs.skip_payment = 1 and cs.archived = :archived";
            return (List<ServicePaymentView>) this.masterBaseDAO.getQueryItems(query, ServicePaymentView.class, params);
        } catch (BaseException e) {
            // A BaseException from the DAO is rewrapped with this method's code while keeping its
            // original message and cause; any other exception is wrapped with its localized
            // message, so callers only ever see BaseException.
            throw new BaseException("GET_SKIPPABLE_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("GET_SKIPPABLE_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }


    /**
     * Same selection as getSkippablePayments without the skip_payment test, plus the linked
     * transaction columns; the LEFT JOIN keeps payments that have no transaction, whose
     * transaction fields then come back null.
     */
    public List<ServicePaymentView> getItemsFromPaymentIds(Long companyId, List<Long> paymentIds) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("paymentIds", paymentIds);
            params.addValue("company", companyId);
            params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
            String query = "SELECT p.id as paymentId, p.status as paymentStatus, p.amount as paymentAmount, cs.id as companyServiceId, sr_service, skip_payment, archived, pt.id as transactionId, pt.status as transactionStatus, pt.amount as transactionAmount, payment_method " +
                    " FROM sr_master.payment p " +
                    " JOIN sr_master.company_sr_service cs on p.company_sr_service = cs.id " +
                    " LEFT JOIN sr_master.payment_transaction pt on p.payment_transaction = pt.id" +
                    " where p.company = :company and p.id in(:paymentIds) and cs.archived = :archived";
            return (List<ServicePaymentView>) this.masterBaseDAO.getQueryItems(query, ServicePaymentView.class, params);
        } catch (BaseException e) {
            throw new BaseException("GET_SERVICE_PAYMENT_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("GET_SERVICE_PAYMENT_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Loads the payments of one company service together with their transactions; the inner JOIN
     * drops payments with no linked transaction, and no archived filter is applied, so archived
     * services are returned as well.
     */
    public List<ServicePaymentView> getPaymentViewFromCompanyService(Long companyServiceId, Boolean history) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("company_sr_service", companyServiceId);
            String query = "SELECT p.id as paymentId, p.status as paymentStatus, p.amount as paymentAmount, cs.id as companyServiceId, sr_service, skip_payment, archived, pt.id as transactionId, pt.status as transactionStatus, pt.amount as transactionAmount, payment_method " +
                    " FROM sr_master.payment p " +
                    " JOIN sr_master.company_sr_service cs on p.company_sr_service = cs.id " +
                    " JOIN sr_master.payment_transaction pt on p.payment_transaction = pt.id" +
                    " where p.company_sr_service = :company_sr_service";
            return (List<ServicePaymentView>) this.masterBaseDAO.getQueryItems(query, ServicePaymentView.class, params);
        } catch (BaseException e) {
            throw new BaseException("GET_PAYMENT_VIEW_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("GET_PAYMENT_VIEW_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds the report for one company service: debit rows from its payments followed by credit
     * rows from their transactions. Debits follow the caller's pagination; credits are fetched
     * only for the ids of those debit rows, and an empty debit result means no credit query is run
     * at all.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public List<PaymentView> buildPaymentView(Long companyId, Long companyServiceId, Pagination pagination, List<String> projections) throws BaseException {
        // ensure read-write transaction
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            // Projections are later spliced into the SELECT list as column names, so each must
            // look like a plain identifier; a null entry or a qualified one such as 'p.amount' is
            // rejected here and reported as BUILD_PAYMENT_REPORT_ERROR.
            if (projections != null && projections.stream().anyMatch(projection -> projection == null || !projection.matches("[A-Za-z_][A-Za-z0-9_]*"))) {
                throw new IllegalArgumentException("Invalid projections: " + projections);
            }
            MapSqlParameterSource args = new MapSqlParameterSource();
            // Keys serve verbatim as column expressions and parameter names in the private
            // builder; the p. prefix selects the payment table's company column, since the credit
            // projections show the transaction table has one too.
            args.addValue("p.company", companyId);
            args.addValue("company_sr_service", companyServiceId);
            // Debit pass: caller's pagination and a LEFT JOIN, so payments without a transaction
            // are included.
            List<PaymentView> res = buildPaymentView(args, pagination, projections, Boolean.TRUE);
            if (CollectionUtils.isNotEmpty(res)) {
                // The credit pass gets its own Pagination instead of the caller's page settings:
                // its limit is set to -1 and its only filter is the distinct payment ids just
                // returned, e.g. debit ids [7, 7, 9] give a filter on p.id in [7, 9].
                Pagination creditsPagination = new Pagination();
                creditsPagination.setLimit(-1);
                creditsPagination.addFilterInclusive("p.id", res.stream().map(PaymentView::getId).distinct().collect(Collectors.toList()));
                // args is reused, so credit rows stay within the same company and service; credits
                // are appended after all debits rather than interleaved with them.
                List<PaymentView> credits = buildPaymentView(args, creditsPagination, projections, Boolean.FALSE);
                if (CollectionUtils.isNotEmpty(credits)) {
                    res.addAll(credits);
                }
            }
            return res;
        } catch (BaseException e) {
            throw new BaseException("BUILD_PAYMENT_REPORT_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("BUILD_PAYMENT_REPORT_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds and runs one payment-view query. debit TRUE selects payment rows with the payment's
     * own amount as debit; FALSE selects their transactions as credit rows. Every entry in args
     * becomes a condition, the pagination adds its filters, search text, order and limit, and the
     * rows go through elaboratePaymentViews before being returned.
     */
    private List<PaymentView> buildPaymentView(MapSqlParameterSource args, Pagination pagination, List<String> projections, Boolean debit) throws BaseException {
        try {
            // Only an explicit FALSE picks the credit projections; TRUE and null both build
            // debits.
            String strProjections = Boolean.FALSE.equals(debit)? createCreditsViewProjections(projections):createDebitsViewProjections(projections);
            // Stored on the shared DAO before the query text is built, since getQueryOrder and
            // getQueryLimit below take no pagination argument.
            this.masterBaseDAO.setPagination(pagination);
            String query = "SELECT distinct " + strProjections;
            query += " FROM sr_master.payment p ";
            // Debits use a LEFT JOIN so a payment without a transaction still yields a row with
            // null transaction columns; credits keep the inner JOIN, so only payments that have a
            // transaction produce a credit row.
            if (Boolean.TRUE.equals(debit)) {
                query += " LEFT ";
            }
            query += " JOIN sr_master.payment_transaction pt on p.payment_transaction = pt.id ";
            List<String> conditions = new ArrayList<>();
            // Each key is used as both column expression and parameter name, e.g. {p.company=5,
            // company_sr_service=null} gives 'p.company = :p.company' and 'company_sr_service IS
            // NULL'. The loop runs before addQueryFilters and before 'search' is added in this
            // call, so those later values don't become equality conditions.
            for (String key : args.getValues().keySet()) {
                logger.debug("KEY: " + key);
                if (args.getValues().get(key) == null) {
                    conditions.add(key + " IS NULL");
                } else {
                    conditions.add(key + " = :" + key);
                }
            }
            List<String> exclusions = new ArrayList<>();
            // addQueryFilters turns the pagination filters, such as the inclusive p.id or pt.id
            // lists set by callers, into one SQL fragment; an empty result is skipped so no empty
            // condition is joined.
            String composed = this.commonUtils.addQueryFilters(pagination, args, exclusions);
            if (!composed.equals("")) {
                conditions.add(composed);
            }
            // Free-text search matches anywhere inside the note column: a query 'rent' is bound as
            // '%rent%'.
            if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
                args.addValue("search", "%" + pagination.getQuery() + "%");
                conditions.add("CONCAT_WS(' ', note) LIKE :search");
            }
            // With no arguments, filters or search the query has no WHERE clause at all.
            if (conditions.size() > 0) {
                query = query + " WHERE " + String.join(" AND ", conditions);
            }
            // ORDER BY id DESC is passed as the default; in the full projection lists id is the
            // alias of p.id for debits and of pt.id for credits.
            query += this.masterBaseDAO.getQueryOrder(" ORDER BY id DESC ");
            // ensure limit
            query += this.masterBaseDAO.getQueryLimit();
            List<PaymentView> res = this.masterBaseDAO.getQueryItems(query, PaymentView.class, args);
            commonUtils.elaboratePaymentViews(res);
            return res;
        } catch (BaseException e) {
            throw new BaseException("BUILD_PAYMENTS_REPORT_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("BUILD_PAYMENTS_REPORT_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds the SELECT list for debit rows. With no projections it returns the fixed full list:
     * the payment amount as debit with credit 0, payer data from the optional transaction, and
     * JSON fields read only when extra_info holds valid JSON (num_installment falls back to 0,
     * manual_registration to false). Otherwise names are mapped one by one, e.g. [debit,
     * payer_name, note] gives 'p.amount as debit,pt.payer_name as payer_name,p.note as note'.
     */
    private String createDebitsViewProjections(List<String> projections) {
        String res = "";
        if (CollectionUtils.isEmpty(projections)) {
            //all projections
            res += "p.id as id, 'debit' as type, p.company as company, p.status as status, pt.payment_method as payment_type, pt.payer_email as payer_email," +
                    "pt.payer_name as payer_name,pt.payer_id as payer_id,p.currency as currency,0 as credit,p.amount as debit,p.note as note, pt.transaction_date as transaction_date, p.extra_info as extra_info, p.trace_info as trace_info, p.created as created, p.modified as modified, p.refund_date as refund_date, p.refund_price as refund_price, pt.waiting_confirm as waiting_confirm, p.manual_payment, p.due_date, p.billing_type," +
                    " CASE WHEN JSON_VALID(p.extra_info) THEN JSON_EXTRACT(p.extra_info, '$." + PaymentExtraInfo.Property.numInstallment.getKey() + "') ELSE 0 END  AS num_installment," +
                    " CASE WHEN JSON_VALID(pt.extra_info) THEN JSON_EXTRACT(pt.extra_info, '$." + PaymentTransactionExtraInfo.Property.manualRegistration.getKey() + "') ELSE false END as manual_registration, " +
                    "p.company_sr_service, p.payment_transaction ";
        } else {
            //custom projections
            List<String> tmp = new ArrayList<>();
            // Unlisted names are read from the payment table under the same alias; payment_type,
            // credit and the five transaction fields come from the transaction, debit from the
            // payment.
            for (String projection : projections) {
                switch (projection) {
                    case "payment_type":
                        tmp.add("pt.payment_method as " + projection);
                        break;
                    case "transaction_date":
                    case "waiting_confirm":
                    case "payer_email":
                    case "payer_name":
                    case "payer_id":
                        tmp.add("pt." + projection + " as " + projection);
                        break;
                    case "credit":
                        tmp.add("pt.amount as " + projection);
                        break;
                    case "debit":
                        tmp.add("p.amount as " + projection);
                        break;

                    default:
                        tmp.add("p." + projection + " as " + projection);
                }
            }
            res += String.join(",", tmp);
        }
        return res;
    }

    /**
     * Mirror of the debit list for credit rows, with columns taken from the transaction: its id,
     * status and amount become id, status and credit, debit is 0 and billing_type is an empty
     * string. Custom names default to the transaction table, so [credit, note] gives 'pt.amount as
     * credit,pt.note as note'; in the full list only due_date and company_sr_service come from the
     * payment.
     */
    private String createCreditsViewProjections(List<String> projections) {
        String res = "";
        if (CollectionUtils.isEmpty(projections)) {
            //all projections
            res += "pt.id as id, 'credit' as type, pt.company as company, pt.status as status, pt.payment_method as payment_type, pt.payer_email as payer_email," +
                    "pt.payer_name as payer_name,pt.payer_id as payer_id,pt.currency as currency,pt.amount as credit,0 as debit,pt.note as note, pt.transaction_date as transaction_date, pt.extra_info as extra_info, pt.trace_info as trace_info, pt.created as created, pt.modified as modified, pt.refund_date as refund_date, pt.refund_price as refund_price, pt.waiting_confirm as waiting_confirm, p.due_date, '' as billing_type," +
                    " CASE WHEN JSON_VALID(pt.extra_info) THEN JSON_EXTRACT(pt.extra_info, '$." + PaymentTransactionExtraInfo.Property.manualRegistration.getKey() + "') ELSE false END as manual_registration, " +
                    "p.company_sr_service ";
        } else {
            //custom projections
            List<String> tmp = new ArrayList<>();
            for (String projection : projections) {
                switch (projection) {
                    case "payment_type":
                        tmp.add("pt.payment_method as " + projection);
                        break;
                    case "credit":
                        tmp.add("pt.amount as " + projection);
                        break;
                    case "debit":
                        tmp.add("p.amount as " + projection);
                        break;

                    default:
                        tmp.add("pt." + projection + " as " + projection);
                }
            }
            res += String.join(",", tmp);
        }
        return res;
    }

    /**
     * Lists the current company's services without the partner joins and columns.
     */
    public List<Company_sr_serviceView> getCompany_sr_services(Pagination pagination, List<String> projections, Boolean history) throws BaseException {
        return getCompany_sr_services(pagination, projections, history, Boolean.FALSE);
    }

    /**
     * Lists services of the session company, archived ones when history is TRUE and valid ones
     * otherwise, with either the requested or a full set of columns. Rows then get their debit and
     * credit views from elaborateCompanyPaymentViews, and a leading credit or debit sort is
     * applied in memory on those views. partner TRUE adds the partner, service-partner and
     * subscription-profile joins and columns.
     */
    public List<Company_sr_serviceView> getCompany_sr_services(Pagination pagination, List<String> projections, Boolean history, Boolean partner) throws BaseException {
        try {

            // Stored on the shared DAO before the order and limit clauses are requested from it
            // below.
            this.masterBaseDAO.setPagination(pagination);
            Company company = this.session.getCompany();
            String table = "company_sr_service";
            MapSqlParameterSource args = new MapSqlParameterSource();
            // The qualified key becomes the condition 'company_sr_service.company =
            // :company_sr_service.company' in the loop below.
            args.addValue(table + ".company", company.getId());
            // Any history value other than TRUE, including null, selects valid services.
            args.addValue("archived", Boolean.TRUE.equals(history) ? Company_sr_service.ArchivedTypeEnum.archived.getValue() : Company_sr_service.ArchivedTypeEnum.valid.getValue());
            String query = "SELECT distinct ";
            if (projections != null && !projections.isEmpty()) {
                String separator = ", ";
                // The service id is always selected first, so each custom projection is appended
                // with a leading separator.
                query += table + ".id";
                for (String projection : projections) {
                    switch (projection) {
                        // These two columns exist only when the partner joins are added; without
                        // partner TRUE the names are dropped instead of failing.
                        case "partner_name":
                            if (Boolean.TRUE.equals(partner)) {
                                query += separator + "pr.name as partner_name";
                            }
                            break;
                        case "service_partner_code":
                            if (Boolean.TRUE.equals(partner)) {
                                query += separator + "sp.code as service_partner_code";
                            }
                            break;
                        default:
                            // Accepts an identifier optionally prefixed by one table name, or '*'
                            // in place of the column: 'name' becomes 'company_sr_service.name',
                            // 'sr.code' and 'sr.*' are kept as is, while 'a.b.c' or 'name desc'
                            // throws and is reported as SERVICE_GET_LIST_ERROR.
                            if (!projection.matches("([A-Za-z_][A-Za-z0-9_]*\\.)?([A-Za-z_][A-Za-z0-9_]*|\\*)")) {
                                throw new IllegalArgumentException("Invalid projection: " + projection);
                            }
                            if (projection.indexOf(".") == -1) {
                                query += separator + table + "." + projection;
                            } else {
                                query += separator + projection;
                            }
                    }
                }
            } else {
                // Full set: every service column plus the sr_service name, billing period, prepaid
                // flag, num_installments from its setting JSON (0 when that JSON is invalid) and
                // has_payments, true when at least one payment row references the service.
                query += " " + table + ".*";
                query += ", sr.name";
                if (Boolean.TRUE.equals(partner)) {
                    query += ", sp.code as service_partner_code";
                    query += ", pr.name as partner_name";
                    query += ", spr.code as profile_code";
                }
                query += ", sr.billing_period as billing_period";
                query += ", sr.prepaid as prepaid";
                query += ", CASE WHEN JSON_VALID(sr.setting) THEN JSON_EXTRACT(sr.setting, '$.num_installments') ELSE  0 END  AS num_installments ";
                query += ", (select count(*) from payment where company_sr_service = company_sr_service.id) > 0 as has_payments ";
            }
            query += " FROM sr_master." + table;
            // Inner join, so a service whose sr_service row is missing is not listed.
            query += " INNER JOIN sr_master.sr_service sr ON sr.id = " + table + ".sr_service";
            if (Boolean.TRUE.equals(partner)) {
                // Outer joins keep services without a partner, partner code or profile; their
                // partner columns come back null.
                query += " LEFT OUTER JOIN sr_master.sr_service_partner sp ON sp.partner = " + table + ".partner AND sp.reference = " + table + ".sr_service";
                query += " LEFT OUTER JOIN sr_master.partner pr ON pr.id = " + table + ".partner";
                query += " LEFT OUTER JOIN sr_master.subscription_profile spr ON spr.id = " + table + ".profile";
            }


            List<String> conditions = new ArrayList<>();

            // Yields the company and archived equality tests; it runs before addQueryFilters and
            // the search parameter touch args, so only these two keys become equality conditions.
            for (String key : args.getValues().keySet()) {
                logger.debug("KEY: {}" + key);
                if (args.getValues().get(key) == null) {
                    conditions.add(key + " IS NULL");
                } else {
                    conditions.add(key + " = :" + key);
                }
            }

            List<String> exclusions = new ArrayList<>();
            String composed = this.commonUtils.addQueryFilters(pagination, args, exclusions);
            if (!composed.equals("")) {
                conditions.add(composed);
            }

            // Search text is matched against the sr_service name, description and code joined by
            // spaces, e.g. 'gold' bound as '%gold%'.
            if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
                args.addValue("search", "%" + pagination.getQuery() + "%");
                conditions.add("CONCAT_WS(' ', sr.name, sr.description, sr.code) LIKE :search");
            }


            if (conditions.size() > 0) {
                query = query + " WHERE " + String.join(" AND ", conditions);
            }

            Order customSort;
            // A first sort key of credit or debit is taken off the pagination sort list before the
            // ORDER BY clause is built and kept to sort the elaborated services in memory; only
            // the first key is checked, and any remaining keys still go to getQueryOrder.
            if (pagination != null && CollectionUtils.isNotEmpty(pagination.getSort()) && pagination.getSort().get(0).getProperty().equals("credit")) {
                customSort = pagination.getSort().remove(0);
            } else if (pagination != null && CollectionUtils.isNotEmpty(pagination.getSort()) && pagination.getSort().get(0).getProperty().equals("debit")) {
                customSort = pagination.getSort().remove(0);
            } else {
                customSort = null;
            }

            // Default ordering is newest service id first.
            query += this.masterBaseDAO.getQueryOrder(" ORDER BY " + table + ".id DESC ");

            // ensure limit
            query += this.masterBaseDAO.getQueryLimit();

            logger.info("QUERY: {}" + query);

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            logger.info("search for services");
            List<Company_sr_serviceView> services = this.masterBaseDAO.getQueryItems(query, Company_sr_serviceView.class, args);
            logger.info("found {} services", services.size());

            // Must run before the custom sort below, which reads the debit and credit lists this
            // call attaches.
            elaborateCompanyPaymentViews(services, history);

            if (customSort != null) {
                // Orders services by the total of their credit or debit amounts, an empty list
                // totalling 0: credits 10 and 5 give 15 against another service's 20, so with
                // direction equal to "ASC" the 15 service comes first, otherwise second.
                // Stream.toList returns an unmodifiable list, so a custom-sorted result cannot be
                // modified by callers.
                services = services.stream().sorted((a, b) -> {
                    Function<Company_sr_serviceView, List<PaymentView>> supplier;
                    Function<PaymentView, Double> supplierAmount;
                    if (customSort.getProperty().equals("credit")) {
                        supplier = Company_sr_serviceView::getCredits;
                        supplierAmount = PaymentView::getCredit;
                    } else {
                        supplier = Company_sr_serviceView::getDebits;
                        supplierAmount = PaymentView::getDebit;
                    }

                    List<PaymentView> a_pvList = supplier.apply(a);
                    Double sum_a = a_pvList.stream().map(supplierAmount).reduce((a1, a2) -> a1 + a2).orElse(0d);
                    List<PaymentView> b_pvList = supplier.apply(b);
                    Double sum_b = b_pvList.stream().map(supplierAmount).reduce((a1, a2) -> a1 + a2).orElse(0d);

                    if (customSort.getDirection().equals("ASC")) {
                        return Double.compare(sum_a, sum_b);
                    } else {
                        return Double.compare(sum_b, sum_a);
                    }
                }).toList();
            }

            logger.info("filled all services info");
            return services;
        } catch (BaseException e) {
            throw new BaseException("SERVICE_GET_LIST_ERROR", "sr_company_ws.error.service", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("SERVICE_GET_LIST_ERROR", "sr_company_ws.error.service", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Attaches payment views to each service in place. Payments are loaded once for the whole
     * list, all payments of the listed services when history is TRUE and otherwise the company's
     * pending payments, then grouped by service id. A service with matching payments gets them as
     * debits plus their transactions as credits; a current service without them gets simulated
     * debits when the company subscription is active; every service gets its can_be_changed flag.
     */
    public void elaborateCompanyPaymentViews(List<Company_sr_serviceView> services, Boolean history) {
        Company company = this.session.getCompany();
        List<Payment> debits;
        if (Boolean.TRUE.equals(history)) {
            // history - find all payments
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("company", company.getId());
            Pagination pagination = new Pagination();
            pagination.setLimit(-1);
            // Restricted to the ids of the services passed in, under a separate Pagination whose
            // limit is set to -1.
            pagination.addFilterInclusive("company_sr_service", services.stream().map(Company_sr_serviceView::getId).collect(Collectors.toList()));
            debits = paymentDAO.getPayments(args, pagination, null);
        } else {
            // current services - find only pending ones
            debits = CommonUtils.getPendingPaymentsByParams(this.masterBaseDAO, company.getId(), null, null, null, Boolean.FALSE, null, null);
        }

        Boolean isSubscriptionActive = CommonUtils.isSubscriptionActive(company);
        // Grouped by the payment's service id; services with no payment are simply absent from the
        // map.
        Map<Long, List<Payment>> mapDebits = debits.stream().collect(Collectors.groupingBy(Payment::getCompany_sr_service));

        for (Company_sr_serviceView service : services) {
            List<Payment> pendingPayments = null;
            Boolean nextPaymentAlreadyCreated = Boolean.FALSE;
            if (mapDebits.containsKey(service.getId())) {
                pendingPayments = mapDebits.get(service.getId());
                // In history mode any payment counts, with no due-date check.
                if (Boolean.TRUE.equals(history)) {
                    nextPaymentAlreadyCreated = Boolean.TRUE;
                } else if (CollectionUtils.isNotEmpty(pendingPayments)) {
                    // Sorts by due date ascending with null due dates after dated ones, so element
                    // 0 is the earliest dated payment whenever one exists.
                    Collections.sort(pendingPayments, new Comparator<Payment>() {
                        @Override
                        public int compare(Payment p1, Payment p2) {
                            if (p1.getDue_date() == null)
                                return 1;
                            if (p2.getDue_date() == null)
                                return -1;
                            return p1.getDue_date().compareTo(p2.getDue_date());
                        }
                    });
                    // current service
                    if (service.getEnd_due_date() == null || pendingPayments.get(0).getDue_date() == null || service.getEnd_due_date().compareTo(pendingPayments.get(0).getDue_date()) >= 0) {
                        // the earliest pending payment falls within the service end due date
                        nextPaymentAlreadyCreated = Boolean.TRUE;
                    }
                }
            }
            // pendingPayments is non-null here, because the flag is only set inside the
            // containsKey branch.
            if (nextPaymentAlreadyCreated) {
                List<PaymentView> views = PaymentMapper.INSTANCE.toPaymentViewList(pendingPayments);
                service.setDebits(commonUtils.elaboratePaymentViews(views));
                //find the other transactions related to these payments
                List<Long> transactionIds = views.stream().map(PaymentView::getPayment_transaction).distinct().collect(Collectors.toList());
                MapSqlParameterSource args = new MapSqlParameterSource();
                // Same keys as in the public buildPaymentView, scoped to this service's own
                // company and id.
                args.addValue("p.company", service.getCompany());
                args.addValue("company_sr_service", service.getId());
                Pagination pagination = new Pagination();
                pagination.setLimit(-1);
                pagination.addFilterInclusive("pt.id", transactionIds);
                // Credit pass of the private builder, which calls setPagination on the shared DAO
                // with this Pagination.
                List<PaymentView> credits = buildPaymentView(args, pagination, null, Boolean.FALSE);
                service.setCredits(credits);
            } else if (!Boolean.TRUE.equals(history) && isSubscriptionActive) {
                try {
                    // simulate the payments for this service
                    List<Payment> lst = webCommonCore.simulatePaymentForCompanyService(company, service);
                    List<PaymentView> views = PaymentMapper.INSTANCE.toPaymentViewList(lst);
                    service.setDebits(commonUtils.elaboratePaymentViews(views));
                } catch (Exception ex) {
                    // A simulation failure is not rethrown: the service gets one placeholder debit
                    // whose trace info holds '-ERROR- ' and the nested exception message, so one
                    // failing service doesn't stop the rest of the list.
                    List<String> tInfo = new ArrayList<>();
                    String t = "-ERROR- " + CommonUtils.exceptionNestedMessage(ex, false);
                    tInfo.add(t);
                    PaymentView v = new PaymentView();
                    v.setTrace_info_messages(tInfo);
                    service.setDebits(Arrays.asList(v));
                }
            }
            // Evaluated for every service whatever branch ran above, using the session company's
            // id rather than service.getCompany().
            service.setCan_be_changed(webCommonCore.canServiceBeChanged(this.session.getCompany().getId(), service.getId()));
        }
    }
}
