/*
 * Reads and writes rows of sr_master.payment_transaction and keeps the transaction link, amount
 * and refund_price in step with the sr_master.payment rows that point to a transaction. All SQL
 * runs through the injected master base DAO with named parameters. Write methods first check that
 * the current transaction is not read-only, then build their SQL from parameter maps, bean
 * properties or id lists, and wrap failures in a BaseException carrying an operation-specific
 * code. After refund_price is written, or after payments are detached from a transaction, the
 * transaction's refund_price (and, on detach, amount) is recomputed as a sum over the payment rows
 * still linked to it. The class default is a read-only transaction; write methods override it, and
 * delete and unlinkPaymentFromService require a transaction that is already open.
 */
package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.webcommon.WebCommonUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Payment_transactionDAO {

    final private static Logger logger = LoggerFactory.getLogger(Payment_transactionDAO.class.getName());
    /**
     * Builds the filter text of a WHERE clause from a Pagination and adds the values it binds to
     * the given parameter map; used by updateFields and getTransactions.
     */
    @Autowired
    private WebCommonUtils commonUtils;
    /**
     * Runs every query of this class; getTransactions also stores pagination on it before asking
     * it for ORDER BY and LIMIT text.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao masterBaseDAO;

    /**
     * Sets each column named by a key of values on every row matched by the pagination filters,
     * and always stamps modified with now(). Each key becomes both the column and its parameter
     * name, so {status: "ok"} gives SET modified=now(), status=:status.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public void updateFields(MapSqlParameterSource values, Pagination pagination) throws BaseException {
        // Sits outside the try, so a read-only transaction surfaces as IllegalStateException
        // rather than as a wrapped BaseException.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            List<String> fields = new ArrayList<>();
            String update = "UPDATE sr_master.payment_transaction ";
            fields.add("modified=now()");
            values.getValues().keySet().forEach((key) -> {
                fields.add(key + "=:" + key);
                args.addValue(key, values.getValue(key));
            });
            update += " SET " + String.join(", ", fields);
            // The filter values go into the same args map that already holds the SET values, so
            // that one map binds the whole statement.
            String conditions = commonUtils.addQueryFilters(pagination, args, new ArrayList<>());
            update += " WHERE " + conditions;
            masterBaseDAO.retryUpdateQuery(update, args);
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_UPDATE_FIELDS_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Maps view field names to payment_transaction columns: credit and debit both become amount,
     * payment_type becomes payment_method, and any other name passes through unchanged. Duplicates
     * are kept, so [credit, debit, status] gives [amount, amount, status]; a null or empty input
     * gives an empty list, never null.
     */
    public List<String> convertProjections(List<String> viewProjections) {
        List<String> entityProjections = new ArrayList<>();
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewProjections)) {
            for (String p : viewProjections) {
                switch (p) {
                    case "credit":
                    case "debit":
                        entityProjections.add("amount");
                        break;
                    case "payment_type":
                        entityProjections.add("payment_method");
                        break;
                    default:
                        entityProjections.add(p);
                        break;
                }

            }
        }
        return entityProjections;
    }

    /**
     * Writes the bean's properties to its row, matched by id, using JavaBeans introspection. Only
     * properties named in projections after convertProjections are written, and an empty list
     * writes every property except id. Null property values are bound as null. Returns payment
     * when the update reports at least one row, else null.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Payment_transaction updateTrxRequired(final Payment_transaction payment, List<String> projections) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        Payment_transaction out = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            // From here on projections is never null, so an empty list is the only case that
            // selects every property.
            projections = convertProjections(projections);
            String update = "UPDATE sr_master.payment_transaction";
            BeanInfo beanInfo = Introspector.getBeanInfo(Payment_transaction.class);
            List<String> fields = new ArrayList<>();
            for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
                String propertyName = propertyDesc.getName();
                // class comes from getClass() on every bean and is not a column.
                if (!propertyName.equals("class")) {
                    Object value = propertyDesc.getReadMethod().invoke(payment);
                    if (value != null) {
                        // Enums are bound by their toString() text and Jackson nodes by their JSON
                        // text, so a JsonNode property reaches the database as a string.
                        if (value.getClass().isEnum()) {
                            value = value.toString();
                        } else if (value.getClass().getName().startsWith("com.fasterxml.jackson.databind.node.")) {
                            value = ((JsonNode) value).toString();
                        }
                    }
                    // id is kept out of SET because it is bound below as the row key. Example:
                    // projections [payment_type] becomes [payment_method], so only payment_method
                    // = :payment_method is set.
                    if (!propertyName.equals("id") && (projections == null || projections.isEmpty() || projections.contains(propertyName))) {
                        fields.add(propertyName + " = :" + propertyName);
                        args.addValue(propertyName, value);
                        logger.trace("{}: {}", propertyName, value);
                    }
                }
            }
            // Fields are joined with bare commas, e.g. SET amount = :amount,status = :status WHERE
            // id = :id.
            update += " SET " + String.join(",", fields) + " WHERE id = :id";
            args.addValue("id", payment.getId());

            int ret = masterBaseDAO.retryUpdateQuery(update, args);
            if (ret > 0) {
                out = payment;
            }
            // refund_price is in args only when it was part of SET. The recompute then replaces
            // the value just written with the sum over linked payments, and runs even when the
            // update matched no row.
            if (args.getValues().containsKey("refund_price")) {
                recalculateRefund(payment.getId());
            }
            return out;
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_UPDATE_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Stores on the transaction the sum of refund_price over the sr_master.payment rows linked to
     * it, e.g. linked refunds 5.0 and 2.5 store 7.5. A null id does nothing, and a null sum leaves
     * the stored value unchanged.
     */
    private void recalculateRefund(Long paymentTransactionId) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        if (paymentTransactionId != null) {
            args.addValue("payment_transaction", paymentTransactionId);
            Double refundPriceSum = masterBaseDAO.getQueryDoubleItem(" select sum(debits.refund_price) "
                    + " FROM sr_master.payment debits "
                    + " where payment_transaction = :payment_transaction", args);
            if (refundPriceSum != null) {
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("refund_price", refundPriceSum);
                params.addValue("id", paymentTransactionId);
                masterBaseDAO.retryUpdateQuery("update sr_master.payment_transaction set refund_price = :refund_price where id = :id", params);
            }
        }
    }
    /**
     * delete payment identified by payment from database.
     *
     * @param payment Payment_transaction object to delete
     * @return true if delete is successful
     * @throws BaseException on any error
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public boolean deleteTrxRequired(Payment_transaction payment) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            // true means only that deleteItem threw nothing.
            masterBaseDAO.deleteItem(payment.getId(), Payment_transaction.class);
            return true;
        } catch (BaseException e) {
            throw new BaseException("PAYMENT_TRANSACTION_DELETE_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_DELETE_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Deletes every transaction whose id is in ids with one statement. MANDATORY propagation means
     * a call through the Spring proxy with no active transaction fails before the body runs.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public boolean delete(List<Long> ids) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("ids", ids);
            String sql = "delete from sr_master.payment_transaction where id in(:ids)";
            masterBaseDAO.retryUpdateQuery(sql, args);
            return true;
        } catch (BaseException e) {
            throw new BaseException("PAYMENT_TRANSACTION_DELETE_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_DELETE_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }
    /**
     * Insert Payment_transaction object to database. throw BaseException on any
     * failures.
     *
     * @param payment Payment_transaction object to be created
     * @return the inserted payment object
     * @throws BaseException on any error
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Payment_transaction insertTrxRequired(Payment_transaction payment) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            // Returns the base DAO's result cast to Payment_transaction; a ClassCastException
            // would be caught below and wrapped.
            return (Payment_transaction) masterBaseDAO.retryInsertItem(payment, Payment_transaction.class);
        } catch (BaseException e) {
            throw new BaseException("PAYMENT_TRANSACTION_INSERT_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_INSERT_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }
    /**
     * Get payments list matching the given parameters, pagination filters and
     * search text.
     *
     * @param args Query data
     * @param pagination for search and order by operations
     * @param projections informations needed by search
     * @return list of payments
     */
    public List<Payment_transaction> getTransactions(MapSqlParameterSource args, Pagination pagination, List<String> projections) throws BaseException {
        try {
            // Pagination is set on the shared base DAO first, before getQueryOrder and
            // getQueryLimit build the ORDER BY and LIMIT text.
            masterBaseDAO.setPagination(pagination);
            String query = "SELECT ";
            // Projections are joined as given, without convertProjections; null or empty selects
            // every column.
            if (projections != null && !projections.isEmpty()) {
                query += String.join(",", projections);
            } else {
                query += " * ";
            }
            query += " FROM sr_master.payment_transaction";
            List<String> conditions = new ArrayList<>();
            // Runs before addQueryFilters and the search value add their own entries to args, so
            // only the caller's keys become conditions. A null value becomes IS NULL, so {status:
            // ok, note: null} gives status = :status AND note IS NULL.
            for (String key : args.getValues().keySet()) {
                logger.debug("KEY: " + key);
                if (args.getValues().get(key) == null) {
                    conditions.add(key + " IS NULL");
                } else {
                    conditions.add(key + " = :" + key);
                }
            }
            List<String> exclusions = new ArrayList<>();
            String composed = commonUtils.addQueryFilters(pagination, args, exclusions);
            // An empty filter string adds no condition.
            if (!composed.equals("")) {
                conditions.add(composed);
            }

            // Matches the search text as a substring of payer_email, payer_name and note joined by
            // spaces; a query of ann binds %ann%.
            if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
                args.addValue("search", "%" + pagination.getQuery() + "%");
                conditions.add("CONCAT_WS(' ', payer_email, payer_name, note) LIKE :search");
            }
            // With no conditions at all, the WHERE clause is omitted and the whole table is read.
            if (conditions.size() > 0) {
                query += " WHERE " + String.join(" AND ", conditions);
            }
            // ORDER BY id DESC is handed to getQueryOrder as the default order.
            query += masterBaseDAO.getQueryOrder(" ORDER BY id DESC ");
            query += masterBaseDAO.getQueryLimit();
            logger.info("QUERY: {} [{}]", query, args.getValues());
            List<Payment_transaction> payments = masterBaseDAO.getQueryItems(query, Payment_transaction.class, args);
            logger.info("found {} payments", payments.size());
            return payments;
        } catch (BaseException e) {
            throw new BaseException("PAYMENT_TRANSACTION_GET_LIST_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_GET_LIST_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    public Payment_transaction getTransaction(Long id) throws BaseException {
        try {
            return (Payment_transaction) masterBaseDAO.getItem(id, Payment_transaction.class);
        } catch (BaseException e) {
            throw new BaseException("PAYMENT_TRANSACTION_GET_ERROR", "sr_company_ws.error.payment", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("PAYMENT_TRANSACTION_GET_ERROR", "sr_company_ws.error.payment", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A null or empty list returns a new empty list without a query, so an empty IN () never
     * reaches the SQL. Errors here are not wrapped.
     */
    public List<Payment_transaction> getPayment_transactionByIds(List<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("ids", ids);
            return masterBaseDAO.getQueryItems("select * from sr_master.payment_transaction where id in(:ids)", Payment_transaction.class, args);
        }
        return new ArrayList<>();
    }

    /**
     * Requires an already open write transaction, then clears the link from the company's payments
     * to this transaction.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public void unlinkPaymentFromService(Long company, Payment_transaction payment) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        // unlink credit
        unlinkPaymentCreditFromService(company, payment);
    }

    /**
     * Only payments whose company_sr_service row has archived equal to the valid value lose the
     * link; payments on other services keep it. modified is set with now(5), a timestamp with five
     * fractional digits.
     */
    private void unlinkPaymentCreditFromService(Long company, Payment_transaction payment) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", company);
        args.addValue("payment", payment.getId());
        args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
        masterBaseDAO.retryUpdateQuery("update sr_master.payment set modified=now(5), payment_transaction=null where "
                + " company=:company and payment_transaction=:payment and "
                + " company_sr_service in (select id from company_sr_service where archived=:archived)", args);
    }

    /**
     * Detaches every transaction linked to the payments of one company service. When forceDelete
     * is FALSE it first throws if any of those transactions has status ok; then, for each one, it
     * unlinks only this service's payments and recomputes amount and refund_price. When
     * forceDelete is TRUE it skips the check, deletes a transaction that has no linked payments,
     * and unlinks all of the company's payments from it. A null forceDelete skips the paid check
     * and follows the non-force path.
     */
    public void detachTransactionByCompanyService(Long companyId, Long companyServiceId, Boolean forceDelete) throws BaseException {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company_sr_service", companyServiceId);
        args.addValue("company", companyId);
        String query = "select distinct payment_transaction from payment where "
                + " company = :company and company_sr_service = :company_sr_service and payment_transaction is not null";
        List<Long> creditIds = masterBaseDAO.getQueryLongItems(query, args);
        if (CollectionUtils.isNotEmpty(creditIds)) {
            if (Boolean.FALSE.equals(forceDelete)) {
                // refuse to detach when any of the transactions is already paid
                args.addValue("ids", creditIds);
                // The status text from STATUS.ok is written into the SQL literal rather than
                // bound.
                String checkQuery = "select count(*) from sr_master.payment_transaction where status = '"
                        + Payment_transaction.STATUS.ok.toString() + "' and id in (:ids)";
                Long count = masterBaseDAO.getQueryLongItem(checkQuery, args);
                if (count > 0) {
                    throw new BaseException("PAYMENT_TRANSACTION_DELETE_ERROR", "sr_company_ws.error.payment", "Service has credits already paid");
                }
            }
            for (Long creditId : creditIds) {
                args.addValue("payment_transaction", creditId);
                // The count is taken before the unlink that follows. The unlink is not limited to
                // company_sr_service, so it detaches every payment of the company from this
                // transaction.
                if (Boolean.TRUE.equals(forceDelete)) {
                    query = "select count(*) from sr_master.payment where payment_transaction=:payment_transaction";
                    Long count = masterBaseDAO.getQueryLongItem(query, args);
                    if (count == 0) {
                        delete(Arrays.asList(creditId));
                    }
                    masterBaseDAO.retryUpdateQuery("update sr_master.payment set modified=now(5), payment_transaction=null where "
                            + " company=:company and payment_transaction=:payment_transaction", args);
                } else {
                    masterBaseDAO.retryUpdateQuery("update sr_master.payment set modified=now(5), payment_transaction=null where "
                            + " company=:company and payment_transaction=:payment_transaction and company_sr_service=:company_sr_service", args);
                    // Runs after the unlink, so the sums cover only the payments still linked to
                    // this transaction.
                    recalculateAmount(creditId);
                    recalculateRefund(creditId);
                }
            }
        }
    }

    /**
     * Stores on the transaction the sum of amount over its linked payments, e.g. remaining amounts
     * 10.0 and 15.5 store 25.5. A null id does nothing, and a null sum, which is what SQL SUM
     * gives when no rows remain, leaves the old amount unchanged.
     */
    private void recalculateAmount(Long paymentTransactionId) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        if (paymentTransactionId != null) {
            args.addValue("payment_transaction", paymentTransactionId);
            Double amount = masterBaseDAO.getQueryDoubleItem(" select sum(debits.amount) "
                    + " FROM sr_master.payment debits "
                    + " where payment_transaction = :payment_transaction", args);
            if (amount != null) {
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("amount", amount);
                params.addValue("id", paymentTransactionId);
                masterBaseDAO.retryUpdateQuery("update sr_master.payment_transaction set amount = :amount where id = :id", params);
            }
        }
    }

    /**
     * Finds a transaction whose extra_info JSON has transaction_id or payment_intent.id matching
     * the argument through LIKE, so % and _ in it act as wildcards. Rows whose extra_info is not
     * valid JSON are compared against the empty string. Returns the first row the database
     * returns, or null when nothing matches.
     */
    public Payment_transaction findByIdentifier(String transactionId) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("transaction_id", transactionId);
        List<Payment_transaction> items = masterBaseDAO.getQueryItems(" select * from sr_master.payment_transaction "
                + " where  (JSON_UNQUOTE((CASE WHEN JSON_VALID(extra_info) THEN JSON_EXTRACT(extra_info, '$.transaction_id') ELSE '' END)) like :transaction_id) " +
                " or (JSON_UNQUOTE((CASE WHEN JSON_VALID(extra_info) THEN JSON_EXTRACT(extra_info, '$.payment_intent.id') ELSE '' END)) like :transaction_id)", Payment_transaction.class, args);
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }
}
