/*
 * Creates billing_document rows for payment transactions and moves them through their send,
 * resubmit and delete states against the external document API reached through
 * BillingDocumentFicService. buildBilligDocumentBuilder loads a transaction with its payments,
 * company and services into a checked builder. createBillingDocument turns that builder into one
 * row whose extra_info holds JSON snapshots of the company and the transaction. The other methods
 * read the row's status and change it with updates that also match the status they read. If
 * another process changed the row in between, the update touches zero rows and the method reports
 * failure instead of overwriting.
 */
package com.veldeza.payments.billing.document;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.veldeza.common.CommonCore;
import com.veldeza.common.core.SendBillingDocumentToFic;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.log.SrCustomLogger;
import com.veldeza.common.model.db.master.Billing_document;
import com.veldeza.common.model.db.master.Billing_document.BillingDocumenMessageClass;
import com.veldeza.common.model.db.master.Billing_document.BillingDocumentStatus;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.fic.api.FicDocumentData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Holds only the DAO, an optional company, a FIC helper built over the same DAO and logger, and
 * the logger, all final, so one instance can serve many calls.
 */
public class BillingDocumentService {
	
	private static final Logger _logger = LoggerFactory.getLogger(BillingDocumentService.class);
	
	private final MasterRWBaseDao masterRemoteBaseDao;
	/**
	 * Present only when a constructor received a company. buildBilligDocumentBuilder reuses it
	 * when its id matches the transaction's company and loads the company otherwise. Optional.of
	 * throws on a null company, so callers without one must use a constructor that omits it.
	 */
	private final Optional<Company> optCompany;
	private final BillingDocumentFicService billingDocumentFicService;
	private final SrCustomLogger srLogger;

	public BillingDocumentService(final MasterRWBaseDao masterRemoteBaseDao,
			final Company company) {
		// Delegates with a logger wrapped around this class's SLF4J logger.
		this(masterRemoteBaseDao, company, SrCustomLogger.build(_logger));
	}

	public BillingDocumentService(final MasterRWBaseDao masterRemoteBaseDao) {
		// Same delegation as above, for callers that have no company at hand.
		this(masterRemoteBaseDao, SrCustomLogger.build(_logger));
	}

	public BillingDocumentService(final MasterRWBaseDao masterRemoteBaseDao,
			final Company company, final SrCustomLogger srLogger) {
		this.masterRemoteBaseDao = masterRemoteBaseDao;
		this.optCompany = Optional.of(company);
		this.billingDocumentFicService = new BillingDocumentFicService(masterRemoteBaseDao, srLogger);
		this.srLogger = srLogger;
	}

	public BillingDocumentService(final MasterRWBaseDao masterRemoteBaseDao,
			final SrCustomLogger srLogger) {
		this.masterRemoteBaseDao = masterRemoteBaseDao;
		this.optCompany = Optional.empty();
		this.billingDocumentFicService = new BillingDocumentFicService(masterRemoteBaseDao, srLogger);
		this.srLogger = srLogger;
	}

	private MasterRWBaseDao getMasterRemoteBaseDao() {
		return this.masterRemoteBaseDao;
	}
	
	
	public record PaymentRecord(
			Company_sr_service company_sr_service,
			Sr_service sr_service,
			Payment payment) {
		
		/**
		 * Rejects a record whose three rows do not point at each other: the company service must
		 * reference this sr_service, and the payment must reference this company service and the
		 * same company. A mismatch throws IllegalArgumentException, and a null part throws
		 * NullPointerException.
		 */
		public PaymentRecord {
			Preconditions.checkNotNull(company_sr_service);
			Preconditions.checkNotNull(sr_service);
			Preconditions.checkArgument(company_sr_service.getSr_service().equals(sr_service.getId()));
			Preconditions.checkNotNull(payment);
			Preconditions.checkArgument(payment.getCompany_sr_service().equals(company_sr_service.getId()));
			Preconditions.checkArgument(payment.getCompany().equals(company_sr_service.getCompany()));
		}
		
		
	}
	
	
	public record BilligDocumentBuilder (
			Payment_transaction payment_transaction,
			Company company,
			List<PaymentRecord> paymentRecords
			) {
		
		
		
		
		/**
		 * Every record must belong to this transaction and company, and the list must not be
		 * empty. createBillingDocument relies on this and reads the company and transaction only
		 * from here, never from the records.
		 */
		public BilligDocumentBuilder {
			Preconditions.checkNotNull(paymentRecords);
			Preconditions.checkNotNull(payment_transaction);
			Preconditions.checkNotNull(paymentRecords);
			Preconditions.checkArgument(paymentRecords.size() > 0);
			Preconditions.checkNotNull(company);
			Preconditions.checkArgument(payment_transaction.getCompany().equals(company.getId()));
			
			
			for(PaymentRecord paymentRecord : paymentRecords) {
				Preconditions.checkArgument(company.getId().equals(paymentRecord.company_sr_service().getCompany()));
				Preconditions.checkArgument(company.getId().equals(paymentRecord.payment().getCompany()));
				Preconditions.checkArgument(payment_transaction.getId().equals(paymentRecord.payment().getPayment_transaction()));
			}
			
		}
		
		
		
	}
	
	
	/**
	 * Snapshot of the company written under "company" in extra_info. The annotation lets stored
	 * JSON with extra fields still be read back into this record.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record BillingDocumentCompany(
			String name,
			String code,
			String email,
			String pec,
			
			String phone,
			String mobile,
			
			String fiscal_code,
			String vat,
			String invoice_ecode,
			
			
			String address,
			String city,
			String province,
			String zip,
			String country) { }
	
	
	/**
	 * One entry per payment. It carries both the contract billing period and the period actually
	 * charged (start_due_date and end_due_date).
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record BillingdDocumentServicesPayed (
			Double amount,
			String currency,
			String billing_type,
			Date payment_due_date,
			String name,
			
			Date billing_start_date,
			Date billing_end_date,
			
			Date start_due_date,
			Date end_due_date,
			
			Date renew_date,
			
			String description,
			
			Long sr_service_id,
			ObjectNode extra_info
			) { }
	
	/**
	 * Transaction summary stored under "paymentTransaction". Its amount is the transaction's own
	 * amount and is not summed from services.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record BillingDocumentPaymentTransaction(
			Double amount,
			String payment_method,
			String currency,
			Date transaction_date,
			Date max_due_date,
			String subject,
			List<BillingdDocumentServicesPayed> services
			) { }
	
	
	public void createBillingDocument(final BilligDocumentBuilder builder) {
		// Makes creation idempotent per transaction: if a row already exists for this transaction,
		// the method logs it and returns without changes.
		Billing_document billing_document = this.getMasterRemoteBaseDao().getQueryItem("""
select * 
 from billing_document
  where payment_transaction = :id""", 
				Billing_document.class, 
				new MapSqlParameterSource("id", builder.payment_transaction().getId()));
		if(billing_document != null) {
			this.srLogger.info("billing_document {} already created for payment_transaction {}", billing_document.getId(),
					billing_document.getPayment_transaction());
			return;
		}
		
		Payment_transaction payment_transaction = builder.payment_transaction();
		Long paymentTransactionId = payment_transaction.getId();

		// Only transactions in status ok get a document. Any other status is logged and skipped,
		// and no row is written.
		if(!payment_transaction.getStatus().equals(Payment_transaction.STATUS.ok)) {
			this.srLogger.info("payment_transaction for id {} has status {} so we skip it",
					paymentTransactionId,
					payment_transaction.getStatus()
					);
			return;
		}
		
		this.srLogger.info("creating billing_document for payment_transaction {}",
				payment_transaction.getId());
		
		var bd = new Billing_document();
		bd.setCompany(builder.company().getId());
		bd.setPayment_transaction(builder.payment_transaction().getId());
		var docType = Billing_document.BillingDocumentType.invoice;
		bd.setDocument_type(docType);
		// A zero amount still gets a row, but in status skip. submitToFic refuses skip, and
		// createBillingDocumentOnFic throws on it, so such a document is never sent.
		if(payment_transaction.getAmount().doubleValue() == 0) {
			bd.setStatus(BillingDocumentStatus.skip);
			this.srLogger.info("set billing_document.status to skip cause for payment_transaction {} amount is 0",
					payment_transaction.getId());
		}
		else if(docType == Billing_document.BillingDocumentType.raw_billing) {
			bd.setStatus(BillingDocumentStatus.skip);
			this.srLogger.info("set billing_document.status to skip cause type is raw_billing for payment_transaction {}",
					payment_transaction.getId());
		}
		else {
			// Status none marks a created document that has not been submitted yet. submitToFic
			// moves it from none to pending.
			bd.setStatus(BillingDocumentStatus.none);
		} 
		bd.setMessage_class(BillingDocumenMessageClass.none);
		
		Company company = builder.company();
		// The company code is the numeric id as text; for example, id 42 becomes "42".
		var billingDocumentCompany = new BillingDocumentCompany(
				company.getName(),
				Long.toString(company.getId()),
				company.getEmail(),
				company.getPec(),
				company.getPhone(),
				company.getMobile(),

				company.getFiscal_code(),
				company.getVat(),
				company.getInvoice_ecode(),

				company.getAddress(),
				company.getCity(),
				company.getProvince(),
				company.getZip(),
				company.getCountry()
				);
		
		// Used only for the human-readable descriptions. It formats day/month/year in the JVM
		// default time zone.
		var dateFormat = new SimpleDateFormat("dd/MM/yyy");
		
		var services = new ArrayList<BillingdDocumentServicesPayed>();

		// Only SR_CANONE_ANNUALE payments set the subject. A prepaid one always overwrites it, and
		// a variable one sets it only while it is still empty. So any prepaid annual payment
		// decides the subject whatever the record order, and "VARIABILE BUNDLE" remains only when
		// no prepaid one exists.
		String subject = "";
		// Ends as the latest payment due date. For due dates d1 < d3 < d2 in that order, it
		// becomes d1, then d2, and stays d2. It later becomes both billing_date and max_due_date.
		Date maxDueDate = null;
		
		for(PaymentRecord paymentRecord : builder.paymentRecords()) {
			var payment = paymentRecord.payment();
			var sr_service = paymentRecord.sr_service();
			var company_sr_service = paymentRecord.company_sr_service();
			
			if(maxDueDate == null) {
				maxDueDate = payment.getDue_date();
			} else {
				if(maxDueDate.compareTo(payment.getDue_date()) < 0) {
					maxDueDate = payment.getDue_date();
				}
			}
			
			// Holds the charged period when it can be found in extra_info or trace_info. Both the
			// descriptions and the period fields below depend on it.
			Optional<Due_date> due_date = extractDue_date(payment);
			
			
			String description;
			// The description prefix depends on the service id. Id 1 uses the contract billing
			// period, and id 359 requires the extracted period. Any other service starts with an
			// empty description.
			if(sr_service.getId().equals(1L)) {
				description = "Company: " + company.getName() + " (" + company.getId() + ")\n" +
						 "Shopdesk base, "+ 
						 dateFormat.format(company_sr_service.getBilling_start_date()) + ", "  +
						 dateFormat.format(company_sr_service.getBilling_end_date());
			} 
			else if(sr_service.getId().equals(359L)) {
				// A missing period here throws and aborts the whole document, and nothing is
				// inserted, because the insert happens only after the loop.
				if(due_date.isEmpty()) {
					throw new RuntimeException("On creating description for service 359 unable to find billing start and end date from trace_info or extra_info for payment " + payment.getId());
				}
				description = "Commissioni b2bhub " + 
						dateFormat.format(due_date.get().start()) + ", "  +
						dateFormat.format(due_date.get().end());				
			}
			else {
				description = "";
			}
			
			if(sr_service.getCode().equals("SR_CANONE_ANNUALE")) {
				switch (payment.getBilling_type()) {
				case prepaid:
					// The installment number is read from the payment's extra info, with 0 when
					// the property is absent.
					PaymentExtraInfo extraInfo = new PaymentExtraInfo(payment);
					description += " Rata n° " + extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0);
					// A renew date on the company service marks this as a renewal, which selects
					// the subject.
					if(company_sr_service.getRenew_date() != null) {
						subject = "RINNOVO BUNDLE";
					} else {
						subject = "BUNDLE";
					}
					break;
				case variable:
					// Variable billing cannot fall back to the contract period, so a payment with
					// no extracted period aborts creation.
					if(due_date.isEmpty()) {
						throw new RuntimeException("Unable to find billing start and end date from trace_info or extra_info for payment " + payment.getId());
					}
					Date start_due_date = due_date.get().start();
					Date end_due_date = due_date.get().end();
					description += " Variabile " + dateFormat.format(start_due_date) + ", "  + dateFormat.format(end_due_date);
					if(subject.equals("")) {
						subject = "VARIABILE BUNDLE";
					}					
					break;
				default:
					// Any other billing type appends the contract billing period from
					// company_sr_service.
					description += " " + dateFormat.format(company_sr_service.getBilling_start_date()) + ", "  + dateFormat.format(company_sr_service.getBilling_end_date());					
					break;
				}
			}
			
			Date start_due_date;
			Date end_due_date;
			
			// The extracted period wins. Without one, the charged period defaults to the
			// contract's billing start and end dates.
			if(due_date.isEmpty()) {
				start_due_date = company_sr_service.getBilling_start_date();
				end_due_date = company_sr_service.getBilling_end_date();
			} else {
				start_due_date = due_date.get().start();
				end_due_date = due_date.get().end();
			}
			
			services.add(new BillingdDocumentServicesPayed(
					payment.getAmount(),
					payment.getCurrency(),
					payment.getBilling_type().name(),
					payment.getDue_date(),
					sr_service.getName(),

					company_sr_service.getBilling_start_date(),
					company_sr_service.getBilling_end_date(),
					
					start_due_date,
					end_due_date,
					
					company_sr_service.getRenew_date(),

					description,
					sr_service.getId(),
					payment.getExtra_info()
					));
		}
		
		// Amount, method, currency and date come from the transaction itself. maxDueDate and
		// subject are derived from the loop above.
		var billingDocumentPaymentTransaction = new BillingDocumentPaymentTransaction(
				builder.payment_transaction().getAmount(),
				builder.payment_transaction().getPayment_method().name(),
				builder.payment_transaction().getCurrency(),
				builder.payment_transaction().getTransaction_date(),
				maxDueDate,
				subject,
				services				
				);
	
		
		bd.setBilling_date(maxDueDate);
		// valueToTree turns each record into a JSON tree. With a default mapper, Date fields
		// become epoch milliseconds.
		var objectMapper = new ObjectMapper();
		bd.getExtra_info().set("company", objectMapper.valueToTree(billingDocumentCompany));
		bd.getExtra_info().set("paymentTransaction", objectMapper.valueToTree(billingDocumentPaymentTransaction));
		bd.getExtra_info().set("invoice_date", objectMapper.valueToTree(billingDocumentPaymentTransaction));
		
		// The row is inserted only after every payment has been processed, so an exception inside
		// the loop leaves no partial document.
		this.getMasterRemoteBaseDao().insertItem(bd);
		this.srLogger.info("created billing_document {} for payment_transaction {} with extra_info as {}", 
				bd.getId(), paymentTransactionId, bd.getExtra_info().toString());
	}

	/**
	 * A charged period. Both ends are UTC midnight of the parsed day.
	 */
	public record Due_date(Date start, Date end) { };
	
	/**
	 * Looks in two places, in order. First it checks extra_info's billing_start_date and
	 * billing_end_date. Then it scans trace_info entries whose object_key equals the fixed
	 * template text. Only the first ten characters of each value are parsed as an ISO date, so any
	 * time part after them is ignored.
	 */
	public Optional<Due_date> extractDue_date(Payment payment) {
		Date start_due_date = null;
		Date end_due_date = null;
		var extra_info = payment.getExtra_info();
		
		// path() on a missing field gives a missing node, and asText("") then gives "". So an
		// absent field fails the blank check below, and the method moves on to trace_info.
		String billing_start_date_text = extra_info.path("billing_start_date").asText("");
		String billing_end_date_text = extra_info.path("billing_end_date").asText("");
		
		if(!billing_start_date_text.isBlank() && !billing_end_date_text.isBlank()) {
			// This block is outside the try. A value shorter than ten characters throws
			// StringIndexOutOfBoundsException, and a bad date throws DateTimeParseException, and
			// both reach the caller.
			var start_due_local_date = LocalDate.parse(billing_start_date_text.substring(0,10), DateTimeFormatter.ISO_DATE); // used for ISO formatted date-only (2012-04-26)
			var end_due_local_date = LocalDate.parse(billing_end_date_text.substring(0, 10), DateTimeFormatter.ISO_DATE); // used for ISO formatted date-only (2012-04-26)
			start_due_date = Date.from(start_due_local_date.atStartOfDay()
					.atOffset(ZoneOffset.UTC)
					.toInstant());
			end_due_date = Date.from(end_due_local_date.atStartOfDay()
					.atOffset(ZoneOffset.UTC)
					.toInstant()); 
			
			if(start_due_date != null && end_due_date != null) {
				return Optional.of(new Due_date(start_due_date, end_due_date));
			}
		}
		
		// Any failure from here on is only logged: trace_info that is not a JSON array, an entry
		// that is not an object, or a missing or malformed date. Dates already taken from an
		// earlier matching entry are kept.
		try {
			ArrayNode traceArray = (ArrayNode)new ObjectMapper().readTree(payment.getTrace_info());
			for(int i = 0; i<traceArray.size(); i++) {
				ObjectNode traceNode = (ObjectNode)traceArray.get(i);
				// Every matching entry overwrites the previous dates, so the last matching entry
				// in the array wins.
				if(traceNode.path("object_key").asText("").equals("tr_payment billing_start_date=_billing_start_date_, billing_end_date=_billing_end_date_")) {
					// withObjectProperty returns the existing object_data or an empty new one. If
					// it is empty, both texts are "", substring throws, and the catch below
					// handles it.
					ObjectNode object_data = traceNode.withObjectProperty("object_data");
					String billing_start_date_text1 = object_data.path("_billing_start_date_").asText(""); 
					String billing_end_date_text1 = object_data.path("_billing_end_date_").asText(""); 
					
					
					var start_due_local_date = LocalDate.parse(billing_start_date_text1.substring(0,10), DateTimeFormatter.ISO_DATE); // used for ISO formatted date-only (2012-04-26)
					var end_due_local_date = LocalDate.parse(billing_end_date_text1.substring(0, 10), DateTimeFormatter.ISO_DATE); // used for ISO formatted date-only (2012-04-26)
					start_due_date = Date.from(start_due_local_date.atStartOfDay()
							.atOffset(ZoneOffset.UTC)
							.toInstant());
					end_due_date = Date.from(end_due_local_date.atStartOfDay()
							.atOffset(ZoneOffset.UTC)
							.toInstant()); 
				}
			}
		} catch (Exception e) {
			_logger.error("Exception while parsing billing start and end date from trace_info for payment " + payment.getId(), e);
		}
		
		

		// Empty only when neither source produced a start and an end date.
		if(start_due_date != null && end_due_date != null) {
			return Optional.of(new Due_date(start_due_date, end_due_date));
		} else {
			return Optional.empty();
		}
	}
	
	/**
	 * Returns empty when the transaction does not exist or has no payments. Otherwise it makes two
	 * lookups per payment, first the company service and then its sr_service. Inconsistent rows
	 * make the record constructors throw instead of returning empty. The result is meant as input
	 * for createBillingDocument.
	 */
	public Optional<BilligDocumentBuilder> buildBilligDocumentBuilder(final Long paymentTransactionId) {
		
		Payment_transaction payment_transaction = this.getMasterRemoteBaseDao().getItem(paymentTransactionId, Payment_transaction.class);
		if(payment_transaction == null) {
			this.srLogger.info("unable to found payment_transaction for id {}", paymentTransactionId);
			return Optional.empty();
		}
		
		List<Payment> payments = this.getMasterRemoteBaseDao().getQueryItems("""
select *
 from payment
  where payment_transaction = :id""",
				Payment.class,
				new MapSqlParameterSource("id", paymentTransactionId));
		if(payments.isEmpty()) {
			this.srLogger.info("unable to found payment for payment_transaction {}", paymentTransactionId);
			return Optional.empty();
		}
		
		// Uses the constructor's company only if its id matches the transaction's company;
		// otherwise it loads the company by id.
		Company company = this.optCompany.stream()
				.filter(c -> c.getId().equals(payment_transaction.getCompany()))
				.findFirst().orElseGet(() -> this.getMasterRemoteBaseDao().getItem(payment_transaction.getCompany(), Company.class));
		
		List<PaymentRecord> paymentRecords = payments.stream().map(payment -> {
			var company_sr_service = this.getMasterRemoteBaseDao().getItem(payment.getCompany_sr_service(), Company_sr_service.class);
			var sr_service = this.getMasterRemoteBaseDao().getItem(company_sr_service.getSr_service(), Sr_service.class);
			return new PaymentRecord(company_sr_service, sr_service, payment);
		}).toList();
		
		return Optional.of(new BilligDocumentBuilder(payment_transaction, company, paymentRecords));
	}



	public record ServiceResponse(boolean result, List<String> messages) { }
	
	/**
	 * need_confirmation is false when the row can be deleted without asking. confirmation_message
	 * explains what deleteBillingDocument would do to the remote copy.
	 */
	public record CheckDeleteResponse(boolean need_confirmation, String confirmation_message) { }

	/**
	 * Applies the same status rules as deleteBillingDocument, but as a preview. working throws
	 * here, while delete returns a failed response instead. Only sent documents need confirmation,
	 * because only they may have a remote copy.
	 */
	public CheckDeleteResponse checkDeleteBillingDocument(long billing_document_id) {
		var bd = this.getMasterRemoteBaseDao().getItem(billing_document_id, Billing_document.class);
		if(bd == null) {
			throw new RuntimeException("Found no billing document with id " + billing_document_id);
		}
		
		switch (bd.getStatus()) {
		case working:
			throw new RuntimeException("Unable to delete billing document " + billing_document_id + " in status " + bd.getStatus());
		case pending:
		case error:
		case none:
		case skip:
			return new CheckDeleteResponse(false, "");
		case sent:
			// The remote document is looked up by the external id stored on the row.
			FicDocumentData issuedDocument = this.billingDocumentFicService.getApiServer().getIssuedDocuments(bd.getExternal_id());
			if(issuedDocument == null) {
				return new CheckDeleteResponse(
						true, 
						"""
						Expected document %s on FIC not found. Confirm the deletion of the billing document on SR""".formatted(bd.getExternal_id()));
			} else if("not_sent".equals(issuedDocument.getEiStatus())) {
				return new CheckDeleteResponse(true, 
						"""
						Document %s of type %s on FIC is deletable. Confirm the deletion of the billing document on SR and on FIC""".formatted(bd.getExternal_id(), issuedDocument.getType()));
			} else {
				return new CheckDeleteResponse(true, 
						"""
						Document %s of type %s on FIC is already sent as einvoice and will not be deleted. Confirm the deletion of the billing document on SR""".formatted(bd.getExternal_id(), issuedDocument.getType()));							
			}
		default:
			// Reached by any status not handled above.
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * if deleteOnFic is false, the service will delete the bd only if the status is pending, error, none, skip 
	 */
	public ServiceResponse deleteBillingDocument(Long billing_document_id, boolean deleteOnFic) {
		// Outcomes for a sent document: with deleteOnFic false, it is refused. With true, the
		// remote copy is deleted only when it exists and is not_sent, and otherwise only the local
		// row goes. A failed remote delete keeps the local row.
		var bd = this.getMasterRemoteBaseDao().getItem(billing_document_id, Billing_document.class);
				
		if(bd == null) {
			return new ServiceResponse(false, List.of("Found no billing document with id " + billing_document_id));
		}
		
		switch (bd.getStatus()) {
		case working:
			return new ServiceResponse(false, List.of("Unable to delete billing document " + billing_document_id + " in status " + bd.getStatus()));
		case pending:
		case error:
		case none:
		case skip:
			// do nothing
			break;
		case sent:
			if(deleteOnFic) {
				var ficDocument = this.billingDocumentFicService.getApiServer().getIssuedDocuments(bd.getExternal_id());
				// only documents not yet sent as einvoice are deleted on FIC
				if(ficDocument != null &&  "not_sent".equals(ficDocument.getEiStatus())) {
					boolean result = this.billingDocumentFicService.getApiServer().deleteDocument(bd.getExternal_id());
					if(!result) {
						return new ServiceResponse(false, List.of("Unable to delete document " + bd.getExternal_id() + " on FIC"));
					}
				}
				break;
			} else {
				return new ServiceResponse(false, List.of("Unable to delete billing document " + billing_document_id + " in status " + bd.getStatus()));
			}
		default:
			throw new UnsupportedOperationException();
		}
		
		// The delete also matches the status read above. A row whose status changed in the
		// meantime, for example to working, is not deleted, and the caller gets a failed response.
		int result = this.getMasterRemoteBaseDao().retryUpdateQuery("""
 delete from billing_document 
  where id = :id 
   and status = :prev_status 
				""",
				new MapSqlParameterSource(Map.of("id", billing_document_id, "prev_status", bd.getStatus().name())),
				RetryDto.getDefault());
		if(result > 0) {
			return new ServiceResponse(true, List.of());
		} else {
			return new ServiceResponse(false, List.of("Unable to delete billing document " + billing_document_id));
		}
		
	}


	/**
	 * Works on the entity the caller already loaded, so its status and external_id are the
	 * caller's copy. The database claim below guards against a stale copy.
	 */
	public ServiceResponse createBillingDocumentOnFic(Billing_document bd) {
		Long billing_document_id = bd.getId();

		// A row with an external id is already linked to a remote document and must not get a
		// second one.
		if(bd.getExternal_id() != null) {
			throw new IllegalArgumentException("Billing document " + billing_document_id + " has already a FIC attached");
		} 			

		switch (bd.getStatus()) {
		case working:
			throw new IllegalArgumentException("Billing document " + billing_document_id + " is already being sent to FIC");
		case pending:

			// Claims the document by moving it from pending to working only if it is still
			// pending. When two callers race, one gets a count of 1 and the other gets 0 and
			// reaches the exception below.
			int result = this.getMasterRemoteBaseDao().retryUpdateQuery("""
 update billing_document 
   set status = :new_status
  where id = :id 
   and status = :prev_status 
				""",
					new MapSqlParameterSource(Map.of("id", billing_document_id, 
							"new_status", BillingDocumentStatus.working.name(),
							"prev_status", bd.getStatus().name())),
					RetryDto.getDefault());
			if(result > 0) {

				try {
					// Any exception from the send is recorded on the row instead of propagating.
					// The method still returns true, so a failed send shows only as status error
					// with its messages.
					this.billingDocumentFicService.createFicDocument(bd);
				} catch (Exception e) {
					var json_error = JsonNodeFactory.instance.objectNode();
					var traces = json_error.withArrayProperty("traces");
					for(var ee : Throwables.getCausalChain(e)) {
						traces.add(ee.getMessage());
						for(var st : ee.getStackTrace()) {
							traces.add(st.toString());
						}
						traces.add("");
					}
					
					bd.setStatus(BillingDocumentStatus.error);
					var stringWriter = new StringWriter();
					// Builds one text of the stack traces for every cause in the chain. For a
					// BaseException, its original message comes first, followed by a blank line.
					for(var ee : Throwables.getCausalChain(e)) {
						if(ee instanceof BaseException be) {
							stringWriter.append(be.getOriginalMessage());
							stringWriter.append("\n\n");
							be.printStackTrace(new PrintWriter(stringWriter));
						} else {
							ee.printStackTrace(new PrintWriter(stringWriter));
						}
					}
					bd.setMessage_content(stringWriter.toString());
					bd.setMessage_class(BillingDocumenMessageClass.error);
					var errorNode = JsonNodeFactory.instance.objectNode();
					errorNode
							.put("stacktrace", stringWriter.toString());
					// Each failure appends an entry to extra_info.errors. resubmitToFic clears
					// message_content and message_class but not extra_info, so entries build up
					// across retries.
					bd.getExtra_info()
							.withArrayProperty("errors")
							.add(errorNode)
							;

					bd.setModified(new Date());
					// This update writes only the listed columns and has no status condition, so
					// it sets error over the working state claimed above.
					this.getMasterRemoteBaseDao().updateItem(bd, List.of("status", "message_content", "message_class", "extra_info", "modified"));
				}			
				return new ServiceResponse(true, List.of());
			}

			// Reached when the claim matched no row, meaning another process moved the document
			// out of pending first.
			throw new IllegalArgumentException("Unable to set billing document " + billing_document_id + " in state working");
		case error:
		case none:
		case skip:
			throw new IllegalArgumentException("Billing document " + billing_document_id + " in state " + bd.getStatus() +" cannot be sent to FIC");
		case sent:
			throw new IllegalArgumentException("Billing document " + billing_document_id + " is already sent to FIC");
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Only none or error documents can be queued as pending, using an update that requires the
	 * status read here. Any other status gets a failed response, not an exception.
	 */
	public ServiceResponse submitToFic(Long billing_document_id) {
		var bd = this.getMasterRemoteBaseDao().getItem(billing_document_id, Billing_document.class);
				
		if(bd == null) {
			return new ServiceResponse(false, List.of("Found no billing document with id " + billing_document_id));
		}
		
		switch (bd.getStatus()) {
		case working:
		case pending:
		case skip:
		case sent:
			return new ServiceResponse(false, List.of("Unable to submit to FIC " + billing_document_id + " in status " + bd.getStatus()));
			
		case error:
		case none:
			int result = this.getMasterRemoteBaseDao().retryUpdateQuery("""
 update billing_document 
   set status = 'pending' 
  where id = :id 
   and status = :prev_status 
				""",
				new MapSqlParameterSource(Map.of("id", billing_document_id, "prev_status", bd.getStatus().name())),
				RetryDto.getDefault());
			
			// Runs before the update count is checked, so the company status may change even when
			// this call reports failure.
			this.setCompanyInMaintainanceIfDisabled(bd);
			
			if(result > 0) {
				return new ServiceResponse(true, List.of());
			} else {
				return new ServiceResponse(false, List.of("Unable to update billing document " + billing_document_id));
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Moves only a disabled, non-archived company to "maintainance". Archived, active and any
	 * other status are left unchanged.
	 */
	private void setCompanyInMaintainanceIfDisabled(Billing_document bd) {
		Company company = this.getMasterRemoteBaseDao().getItem(bd.getCompany(), Company.class);
		if(company._isArchived()) {
			return;
		}
		if(company.getStatus().equals("active")) {
			return;
		}
		if(company.getStatus().equals("disabled")) {
			company.setStatus("maintainance");
			company.setModified(new Date());
			this.getMasterRemoteBaseDao().updateItem(company, List.of("status", "modified"));
		}		
	}

	/**
	 * Only error documents can be retried. The retry returns them to pending and resets
	 * message_content and message_class in the same conditional update. Every other status gets a
	 * failed response.
	 */
	public ServiceResponse resubmitToFic(Long billing_document_id) {
		var bd = this.getMasterRemoteBaseDao().getItem(billing_document_id, Billing_document.class);
				
		if(bd == null) {
			return new ServiceResponse(false, List.of("Found no billing document with id " + billing_document_id));
		}
		
		switch (bd.getStatus()) {
		case error:
			int result = this.getMasterRemoteBaseDao().retryUpdateQuery("""
 update billing_document
   set status = 'pending',
   message_content = '',
   message_class = 'none'					 
  where id = :id 
   and status = :prev_status 
				""",
				new MapSqlParameterSource(Map.of("id", billing_document_id, "prev_status", bd.getStatus().name())),
				RetryDto.getDefault());
			
			// As in submitToFic, this runs whether or not the status update matched the row.
			this.setCompanyInMaintainanceIfDisabled(bd);
			
			if(result > 0) {
				return new ServiceResponse(true, List.of());
			} else {
				return new ServiceResponse(false, List.of("Unable to update billing document " + billing_document_id));
			}		
			
		default:
			return new ServiceResponse(false, List.of("Unable to update billing document " + billing_document_id + " in state " + bd.getStatus()));
		}
		
		
		
	}

	/**
	 * Queues one SendBillingDocumentToFic request per pending document of the company through the
	 * company DAO. It changes no billing_document status itself, so a second call before the
	 * documents leave pending selects the same rows again.
	 */
	public void createRunRequestForSendBillingDocumentToFic(Company company, CompanyBaseDao companyBaseDao) {
		List<Billing_document> res = this.getMasterRemoteBaseDao().getQueryItems("""
select *
 from billing_document
  where company = :company 
   and status = :status
				""",
				Billing_document.class,
				new MapSqlParameterSource(Map.of("company", company.getId(), "status", BillingDocumentStatus.pending.name())));
		for(var bd : res) {
			SendBillingDocumentToFic sendBillingDocumentToFic = SendBillingDocumentToFic.createFor(company, bd);
			CommonCore.createRequest(companyBaseDao, company, sendBillingDocumentToFic);
		}
	}

	/**
	 * Allowed only while the document is none or error. Documents that are pending, working, sent
	 * or skip keep their date.
	 */
	public ServiceResponse updateBillingDate(Long billing_document_id, LocalDate new_billing_document_date) {
		var bd = this.getMasterRemoteBaseDao().getItem(billing_document_id, Billing_document.class);
				
		if(bd == null) {
			return new ServiceResponse(false, List.of("Found no billing document with id " + billing_document_id));
		}
		
		switch (bd.getStatus()) {
		case working:
		case pending:
		case skip:
		case sent:
			return new ServiceResponse(
					false,
					List.of("Unable to update billing date for billing_document " + billing_document_id + " in status " + bd.getStatus()));
		case error:
		case none:
			// The new billing date is stored as UTC midnight of the given day, matching the dates
			// built in extractDue_date.
			bd.setBilling_date(Date.from(new_billing_document_date
					.atStartOfDay()
					.atZone(ZoneOffset.UTC)
					.toInstant()));
			bd.setModified(new Date());
			// Writes only billing_date and modified, without a status condition in the update.
			this.getMasterRemoteBaseDao().updateItem(bd, List.of("billing_date", "modified"));
			return new ServiceResponse(true, List.of());
		default:
			throw new UnsupportedOperationException();
		
		}

	}
}
