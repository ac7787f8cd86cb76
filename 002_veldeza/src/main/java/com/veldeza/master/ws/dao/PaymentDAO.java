/*
 * Reads and writes rows of the sr_master.payment table through the shared masterBaseDAO, building
 * named-parameter SQL strings. Column names supplied by callers (update keys, filter keys,
 * projections) are checked against the JavaBeans properties of Payment before they are
 * concatenated into SQL, while updateTrxRequired builds its SET list from those properties itself.
 * Annotated write methods run in a writable transaction on sr_master_txManager and first assert it
 * is not read-only; delete and unlinkPaymentFromService need a transaction that already exists. An
 * update that writes refund_price also recomputes that total on the linked payment_transaction
 * row. Failures are rethrown as BaseException carrying an operation-specific code.
 */
package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dto.mapper.PaymentMapper;
import com.veldeza.master.ws.view.PaymentView;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.webcommon.WebCommonUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods without their own annotation join the current transaction or open a read-only one on
 * sr_master_txManager.
 */
@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class PaymentDAO {
	private static final Logger logger = LoggerFactory.getLogger(PaymentDAO.class.getName());	
	/**
	 * commonUtils turns pagination filters into WHERE text, session supplies the current account
	 * for getBalance, and masterBaseDAO runs every statement and holds the pagination state used
	 * for ordering and limits.
	 */
	@Autowired private WebCommonUtils commonUtils;
	@Autowired private SessionManager session;
	@Autowired @Qualifier("sr_master_baseDao") private MasterRWBaseDao masterBaseDAO;
	
	/**
	 * Builds the column whitelist from the property names Introspector derives from Payment's
	 * getters, dropping "class" from getClass(); it is rebuilt on every call, and the check is
	 * only meaningful while property names equal column names.
	 */
	private static Set<String> paymentColumns() throws IntrospectionException {
		Set<String> columns = new HashSet<String>();
		for (PropertyDescriptor propertyDesc : Introspector.getBeanInfo(Payment.class).getPropertyDescriptors()) {
			if(!propertyDesc.getName().equals("class")) columns.add(propertyDesc.getName());
		}
		return columns;
	}
	
	/**
	 * Rejects null or unknown names with IllegalArgumentException, which the callers' catch blocks
	 * turn into BaseException; a name such as "amount;x" is not a property and is refused.
	 */
	private static String checkColumn(String name, Set<String> columns) {
		if(name==null || !columns.contains(name)) {
			throw new IllegalArgumentException("Unknown payment field: " + name);
		}
		return name;
	}
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void updateFields(MapSqlParameterSource values, Pagination pagination) throws BaseException {
		// The state check sits outside the try, so an IllegalStateException from a read-only
		// transaction reaches the caller unwrapped.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> fields = new ArrayList<String>();			
			String update = "UPDATE sr_master.payment ";
			fields.add("modified=now()");
			Set<String> columns = paymentColumns();
			
			// Each key is validated before it is concatenated and its value is bound under the
			// same name, so keys must be bare column names.
			values.getValues().keySet().forEach(key -> {
				checkColumn(key, columns);
				fields.add(key + "=:" + key);
				args.addValue(key, values.getValue(key));
			});
			
			update += " SET " + String.join(", ", fields);
			
			// The filter builder may add its own parameters to args, which is why it receives the
			// same source as the SET values.
			String conditions = commonUtils.addQueryFilters(pagination, args, new ArrayList<String>());
			update += " WHERE " + conditions;
			masterBaseDAO.retryUpdateQuery(update, args);
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_UPDATE_FIELDS_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}
	
	/**
	 * Maps view field names to entity columns, "debit" to "amount" and "payment_type" to
	 * "payment_method", passing others through; ["debit","note"] gives ["amount","note"], and null
	 * or empty input gives an empty list.
	 */
	public List<String> convertProjections(List<String> viewProjections) {
		List<String> entityProjections = new ArrayList<String>();
		if(CollectionUtils.isNotEmpty(viewProjections)) {
			for(String p : viewProjections) {
				switch(p) {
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
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Payment updateTrxRequired(Payment payment, List<String> projections) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		Payment out = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			// After conversion the list is never null, so only the isEmpty test decides between a
			// full-row and a partial update.
			projections = convertProjections(projections);
			String update = "UPDATE sr_master.payment";

			BeanInfo beanInfo = Introspector.getBeanInfo(Payment.class);
			List<String> fields = new ArrayList<String>();
			for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
				String propertyName = propertyDesc.getName();
				if(!propertyName.equals("class")) {
					// Every property is read, even one the projections leave out of the statement.
					Object value = propertyDesc.getReadMethod().invoke(payment);
					if(value!=null) {
						// Enums are stored by their string form, and Jackson tree nodes (detected
						// by package name) as their JSON text.
						if(value.getClass().isEnum()) {
							value = value.toString();
						} else if(value.getClass().getName().startsWith("com.fasterxml.jackson.databind.node.")) {
							value = ((JsonNode)value).toString();
						}
					}
					// id is never part of SET; it is bound separately below for the WHERE clause.
					if(!propertyName.equals("id") && (projections==null || projections.isEmpty() || projections.contains(propertyName))) {
						fields.add(propertyName + " = :" + propertyName);
						args.addValue(propertyName, value);
						logger.trace("{}: {}", propertyName, value);
					}
				}
			}
			update += " SET " + String.join(",", fields) + " WHERE id = :id";
			args.addValue("id", payment.getId());
			int ret = masterBaseDAO.retryUpdateQuery(update, args);
			if(ret>0) out = payment;
			// refund_price is present in args only when it was written, so the transaction total
			// is recomputed only then, whatever the update count was.
			if(args.getValues().containsKey("refund_price")) {
				recalculateRefund(payment.getId());
			}
			return out;
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_UPDATE_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}		
	}
	
	/**
	 * Sums refund_price over all payments sharing this payment's payment_transaction and stores
	 * the sum on that transaction, e.g. debits with 10.0 and 5.5 give 15.5; nothing happens when
	 * the payment has no transaction or the SQL SUM is NULL because all refunds are NULL.
	 */
	private void recalculateRefund(Long paymentId) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", paymentId);
		Long paymentTransactionId = masterBaseDAO.getQueryLongItem("select payment_transaction from sr_master.payment where id = :id", args);
		if(paymentTransactionId!=null) {
			args.addValue("payment_transaction", paymentTransactionId);
			Double refundPriceSum = masterBaseDAO.getQueryDoubleItem(" select sum(debits.refund_price)  FROM sr_master.payment debits  where payment_transaction = :payment_transaction", args);
			if(refundPriceSum!=null) {
				MapSqlParameterSource params = new MapSqlParameterSource();
				params.addValue("refund_price", refundPriceSum);
				params.addValue("id", paymentTransactionId);
				masterBaseDAO.retryUpdateQuery("update sr_master.payment_transaction set refund_price = :refund_price where id = :id", params);
			}
		}
	}
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public boolean deleteTrxRequired(Payment payment) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		try {
			masterBaseDAO.deleteItem(payment.getId(), Payment.class);
			return true;
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}
	
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public boolean deleteByParams(Long companyId, Long companyServiceId, Boolean forceDelete) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		try {
			String whereConditions = "";
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("companyId", companyId);
			whereConditions += " company = :companyId";
			if(companyServiceId!=null) {
				args.addValue("companyServiceId", companyServiceId);
				whereConditions += " and company_sr_service = :companyServiceId";
			}
			// Only an explicit FALSE runs the paid-payment check; null behaves like true and
			// deletes without it.
			if(Boolean.FALSE.equals(forceDelete)) {
				// The ok status name is inlined as a literal, while the company and service ids
				// stay bound parameters.
				String query = "select count(*) from sr_master.payment where status = '"+Payment.STATUS.ok.toString()+"' and " + whereConditions;				
				Long count = masterBaseDAO.getQueryLongItem(query, args);
				// This BaseException is caught just below and rethrown with the same code and
				// message.
				if(count>0) {
					throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", "Service has debits already paid");
				}
			}
			String sql = "delete from sr_master.payment where " + whereConditions;
			masterBaseDAO.retryUpdateQuery(sql, args);			
			return true;
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public boolean delete(List<Long> ids) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("payment_ids", ids);
			String sql = "delete from sr_master.payment where id in(:payment_ids)";
			masterBaseDAO.retryUpdateQuery(sql, args);			
			return true;
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_DELETE_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}	
	
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Payment insertTrxRequired(Payment payment) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		try {
			return masterBaseDAO.retryInsertItem(payment, Payment.class);
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_INSERT_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_INSERT_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}
	
	/**
	 * Same query as getPayments, converted to view objects by PaymentMapper; projections pass
	 * unchanged, so they must already be column names.
	 */
	public List<PaymentView> getPaymentsAsView(MapSqlParameterSource args, Pagination pagination, List<String> projections) throws BaseException {
		try {
			return PaymentMapper.INSTANCE.toPaymentViewList(getPayments(args, pagination, projections));
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_VIEW_GET_LIST_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_VIEW_GET_LIST_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}	
	
	/**
	 * Selects payments whose columns equal the keys in args, combined with pagination filters and
	 * an optional free-text search on note.
	 */
	public List<Payment> getPayments(MapSqlParameterSource args, Pagination pagination, List<String> projections) throws BaseException {
		try {
			// getQueryOrder and getQueryLimit take no pagination argument and build their text
			// from what is set here, so this must come first.
			masterBaseDAO.setPagination(pagination);
			Set<String> columns = paymentColumns();
			String query = "SELECT ";
			// Projections are whitelisted before joining; with none, all columns are selected.
			if(projections!=null && !projections.isEmpty()) {
				for(String p : projections) {
					checkColumn(p, columns);
				}
				query += String.join(",", projections);
			} else {
				query += " * ";
			}
			query += " FROM sr_master.payment";
		
			List<String> conditions = new ArrayList<String>();		
			// A null value becomes IS NULL because "= NULL" matches no row; {status:"ok",
			// payment_transaction:null} gives "status = :status AND payment_transaction IS NULL".
			for(String key : args.getValues().keySet()) {
				logger.debug("KEY: " + key);
				checkColumn(key, columns);
				if(args.getValues().get(key)==null) {
					conditions.add(key + " IS NULL");
				} else {
					conditions.add(key + " = :" + key);
				}
			}

			List<String> exclusions = new ArrayList<String>();
			String composed = commonUtils.addQueryFilters(pagination, args, exclusions);
			// An empty filter string is skipped so the joined WHERE has no empty term.
			if(!composed.equals("")) conditions.add(composed);
			// The search text is wrapped in % for a substring match, so "abc" binds "%abc%"
			// against note.
			if(pagination!=null && pagination.getQuery()!=null && !pagination.getQuery().equals("")) {
				args.addValue("search", "%"+pagination.getQuery()+"%");
				conditions.add("CONCAT_WS(' ', note) LIKE :search");
			}
			
			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}
			query += masterBaseDAO.getQueryOrder(" ORDER BY id DESC "); // default order: id desc
			query += masterBaseDAO.getQueryLimit();		
			logger.info("QUERY: {} [{}]", query, args.getValues());

			// Returns the mapped rows; the count is logged for tracing.
			List<Payment> payments = masterBaseDAO.getQueryItems(query, Payment.class, args);
			logger.info("found {} payments", payments.size());
			return payments;
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_GET_LIST_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_GET_LIST_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}
	
		
	/**
	 * Loads the full row by id; projections are not used.
	 */
	public Payment getPayment(Long id, List<String> projections) throws BaseException {
		try {
			return masterBaseDAO.getItem(id, Payment.class);
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_GET_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_GET_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Shortcut for a full-row load by id.
	 */
	public Payment getPaymentById(Long creditId) {
		return getPayment(creditId, null);
	}	

	
	// balance = minus the sum of the expired due payments of the current account's company
	public Double getBalance() throws BaseException {
		// Starting from zero, no expired debits yields 0.0; debits of 20 and 5 give -25.0.
		Double balance = 0D;
		try {
			// The current session account's company selects which payments count.
			IAccount me = session.getAccount();

			List<Payment> debits = CommonUtils.getExpiredDuePayments(masterBaseDAO, me.getCompany(), null, null);
			for(Payment p : debits) {
				balance -= p.getAmount();
			}
			
			return balance;
		} catch(BaseException ex) {
			throw new BaseException("PAYMENT_GET_BALANCE_ERROR", "sr_company_ws.error.payment", ex.getOriginalMessage(), ex.getException());
		} catch (Exception ex) {
			throw new BaseException("PAYMENT_GET_BALANCE_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);
		}
	}

	

	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void unlinkPaymentFromService(Long company, Payment payment) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());		
		// unlink transaction credit (must run while the service link still exists)
		unlinkPaymentCreditFromService(company, payment);
		// unlink due/take out debit
		unlinkPaymentDebitFromService(company, payment);
	}
	
	/**
	 * Clears the service link; after this the payment no longer satisfies the service subquery
	 * that the credit update relies on.
	 */
	private void unlinkPaymentDebitFromService(Long company, Payment payment) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", company);
		args.addValue("payment", payment.getId());
		args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		// now(5) stores the modification time with fractional seconds.
		masterBaseDAO.retryUpdateQuery(
				"update sr_master.payment set modified=now(5), company_sr_service=null where " +
				" company=:company and id=:payment and " +
				" company_sr_service in (select id from company_sr_service where archived=:archived)", args);
	}	
	
	/**
	 * Clears only payment_transaction and keeps company_sr_service, so the debit update that
	 * follows still matches the same row.
	 */
	private void unlinkPaymentCreditFromService(Long company, Payment payment) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", company);
		args.addValue("payment", payment.getId());
		args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		masterBaseDAO.retryUpdateQuery(
				"update sr_master.payment set modified=now(5), payment_transaction=null where " +
				" company=:company and id=:payment and " +
				" company_sr_service in (select id from company_sr_service where archived=:archived)", args);
	}
	
	/**
	 * Null or empty input returns a new empty list without querying, so no empty IN() is ever
	 * sent.
	 */
	public List<Payment> getPaymentsByIds(List<Long> ids) {
		if(ids!=null && !ids.isEmpty()) {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", ids);
			return masterBaseDAO.getQueryItems("select * from sr_master.payment where id in(:ids)", Payment.class, args);
		}
		return new ArrayList<Payment>();
	}
	
	/**
	 * Delegates to PaymentUtils, passing the shared base DAO.
	 */
	public Payment_transaction loadLastFailedPaymentByCompany(Company company) {
		return PaymentUtils.loadLastFailedPayment(company, masterBaseDAO);
	}	
	
	/**
	 * For the company's pending payments linked to one of its valid services, copies the service's
	 * end_due_date into the payment's due_date; the inner join skips payments with no service
	 * link.
	 */
	public void setPaymentsExpired(Long companyId) throws BaseException {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("company", companyId);
			params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			params.addValue("status", Payment.STATUS.pending.toString());
			
			StringBuilder sb = new StringBuilder();
			sb.append("update sr_master.payment p")
				.append(" join sr_master.company_sr_service cs on cs.id = p.company_sr_service")
				.append(" set p.due_date = cs.end_due_date, p.modified = now()")
				.append(" where p.company=:company")
				.append(" and p.status=:status")
				.append(" and cs.company=:company and cs.archived=:archived");

			// Any failure, including a database error, is rethrown as PAYMENT_SET_EXPIRED_ERROR.
			masterBaseDAO.retryUpdateQuery(sb.toString(), params);
		} catch(Exception ex) {
			throw new BaseException("PAYMENT_SET_EXPIRED_ERROR", "sr_company_ws.error.payment", ex.getLocalizedMessage(), ex);			
		}
	}
	
	
}
