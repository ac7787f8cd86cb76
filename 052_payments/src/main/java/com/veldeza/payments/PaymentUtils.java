package com.veldeza.payments;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.math.DoubleMath;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.CompanyServiceNotifications;
import com.veldeza.common.model.json.CompanyServiceSetting;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PaymentTransactionExtraInfo;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.enums.PaymentGatewayEnum;
import com.veldeza.payments.enums.PaymentPlanTypeEnum;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.exceptions.PaymentSettingsErrorDetail;
import com.veldeza.payments.exceptions.PaymentSettingsException;
import com.veldeza.payments.plan.IPaymentPlan;
import com.veldeza.payments.plan.PaymentPlanFactory;
import com.veldeza.payments.pricing.PricingContext;
import com.veldeza.payments.pricing.PricingContextBuilder;
import com.veldeza.payments.services.IRenewService;
import com.veldeza.payments.services.RenewServiceFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.CollectionUtils;

public class PaymentUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(PaymentUtils.class);
	private static final ObjectMapper om = new ObjectMapper();
	
	private static String DB_MASTER = "sr_master";
	
	/**
	 * Recupera il tipo di gateway della company indicata
	 * @param company
	 * @return
	 */
	public static PaymentGatewayEnum getGatewayType(Company company) {
		// Recupera il setting della company
		ObjectNode setting = om.convertValue(company.getSetting(), ObjectNode.class);
		SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
		return getGatewayType(subscription);		
	}
	
	/**
	 * Recupera il tipo di gateway della subscription indicata
	 * @param subscription
	 * @return
	 */
	public static PaymentGatewayEnum getGatewayType(ObjectNode subscription) {		
		// Trasforma in stringa il tipo di payment
		PaymentGatewayEnum paymentGatewayType = PaymentGatewayEnum.STRIPE;
		// Without payment_type the gateway defaults to STRIPE.
		if (subscription != null && subscription.has("payment_type")) {
			paymentGatewayType = getGatewayType(subscription.get("payment_type").asText());
		}
		return paymentGatewayType;
	}
	
	/**
	 * Recupera il tipo di gateway della subscription indicata
	 * @param subscription
	 * @return
	 */
	public static PaymentGatewayEnum getGatewayType(SettingSubscription subscription) {		
		PaymentGatewayEnum paymentGatewayType = PaymentGatewayEnum.STRIPE;
		if (subscription != null) {
			paymentGatewayType = getGatewayType(subscription.getPaymentType());
		}		
		return paymentGatewayType;
	}
	
	public static PaymentGatewayEnum getGatewayType(String paymentType) {
		PaymentGatewayEnum paymentGatewayType = PaymentGatewayEnum.STRIPE;
		// Converte il tipo di payment nel gateway, in caso di errore resta STRIPE
		try {
			// An unknown or null payment type falls back to STRIPE, because the lookup exception
			// is swallowed.
			paymentGatewayType = SrPaymentMethodEnum.fromSrPaymentType(paymentType).getGateway();
		} catch (Exception ex) {;}		
		return paymentGatewayType;
	}
	
	/**
	 * Controlla se l'azienda indicata ha configurato il pagamento automatico dei servizi.
	 * Per pagamento autormatico si intende che esiste qualche elemento che permette di addebitare 
	 * automaticamente i servizi ad ogni scadenza. Questo elemento pu√≤ essere ad esempio un customer e una carta di credito in stripe oppure un customer e un mandato in paypal
	 * @param company
	 * @return
	 */
	public static Boolean hasAutomaticPaymentConfigured(Company company) {
		// Recupera il setting della company
		ObjectNode setting = om.convertValue(company.getSetting(), ObjectNode.class);
		SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
		return hasAutomaticPaymentConfigured(subscription);		
	}
		
	/**
	 * Controlla se l'azienda indicata ha configurato il pagamento automatico dei servizi.
	 * Per pagamento autormatico si intende che esiste qualche elemento che permette di addebitare 
	 * automaticamente i servizi ad ogni scadenza. Questo elemento pu√≤ essere ad esempio un customer e una carta di credito in stripe oppure un customer e un mandato in paypal
	 * @param subscription
	 * @return
	 */
	public static Boolean hasAutomaticPaymentConfigured(SettingSubscription subscription) {
		Boolean check = false;
		try {
			PaymentGatewayEnum paymentGatewayType = getGatewayType(subscription);
			// Controlla se c'√Ë ancora un customer a cui associare il metodo di pagamento
			switch (paymentGatewayType) {
				case STRIPE:
					// Controlla anche se √Ë stato inserito qualche metodo di pagamento per stripe
					check = (subscription != null && subscription.getCustomer() != null && StringUtils.isNotBlank(subscription.getPaymentMethod())) ? true : false;
					break;
				case PAYPAL: {
					// Controlla anche se √Ë stato inserito qualche metodo di pagamento per paypal
					Boolean b = (subscription.getPaymentMethod() != null);
					check = b;
					break; 
				}
			}
	    } catch (Exception ex) {;}
		
        return check;	 
	}
	
	/**
	 * Controlla se l'azienda indicata ha qualche debito associato a servizi che non sono stati pagati
	 * @param company
	 * @param dbDao
	 * @param timeRange
	 * @return
	 */
	public static boolean hasFailedPayments(Company company, MasterRWBaseDao dbDao, Integer timeRange) {				
		return CommonCore.hasFailedPayments(company, dbDao, timeRange);
	}
	
	/**
	 * Controlla se l'azienda indicata ha qualche debito associato a servizi che non sono stati pagati
	 * @param company
	 * @param dbDao
	 * @return
	 */
	public static boolean hasFailedPayments(Company company, MasterRWBaseDao dbDao) {
		return CommonCore.hasFailedPayments(company, dbDao);
	}
	
	/**
	 * Recupera l'ultima transaction fallita o pending alla quale sono associati uno o pi√Ļ
	 * debiti che non sono stati ancora pagati, ignorando quelli appartenenti a servizi eliminati
	 * @param company
	 * @param dbDao
	 * @return
	 */
	public static Payment_transaction loadLastFailedPayment(Company company, MasterRWBaseDao dbDao) {	
		
		// The company id is concatenated into the SQL. The inner join condition cs.archived=0 in
		// WHERE drops transactions with no payment rows, even though the joins are LEFT joins.
		return (Payment_transaction)dbDao.getQueryItem(" select pt.* from sr_master.payment_transaction pt "
					+ " left join sr_master.payment p on p.payment_transaction = pt.id "
					+ " left join sr_master.company_sr_service cs on cs.id = p.company_sr_service "					
					+ " where pt.company= " + company.getId() + "   and pt.status in('" + Payment_transaction.STATUS.failed.toString() + "', '" + Payment_transaction.STATUS.pending.toString() + "') "
					+ " and cs.archived=0 "
					+ " order by pt.id desc "
					+ " limit 1 " , Payment_transaction.class);
	}
	
	public static Long getUniquePaymentTransaction(List<? extends Payment> payments) {
		// Nulls are filtered out before distinct(), so payments with no transaction never count as
		// a conflict. Zero or one distinct id passes. An empty list passes and returns null.
		boolean hasSameTransaction = payments.stream()
				.map(Payment::getPayment_transaction)
				.filter(Objects::nonNull)
				.distinct()
				.count() <= 1;
				
		// The exception lists every payment id. This requires each payment to have a non-null id;
		// otherwise building the message itself throws.
		if(!hasSameTransaction) {
			throw new PaymentException("MULTIPLE_PAYMENT_TRANSACTION", "Payment", "Payments [" + payments.stream().map(p->p.getId().toString()).collect(Collectors.joining(",")) + "] have different payment transactions");
		}
		//se c'√® una payment transaction restituiscila
		return payments.stream()
			.filter(d-> d.getPayment_transaction() != null)
			.findFirst()
			.map(Payment::getPayment_transaction)
			.orElse(null);
	}
	
	/**
	 * @deprecated Use new_buildPaymentForCompanyService()
	 * @param dbDao
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @param companyDataRepositorySupplier
	 * @return
	 */
	@Deprecated
	public static Payment buildPaymentForCompanyService(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao, Company company, Company_sr_service companyService, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
		return buildPaymentForCompanyService(dbDao,  masterBaseDao, translationDao, company, companyService, Boolean.FALSE, companyDataRepositorySupplier);
	}
	
	/**
	 * @deprecated Use new_buildPaymentForCompanyService()
	 * @param dbDao
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @param createDetailedReport
	 * @param companyDataRepositorySupplier
	 * @return
	 */
	@Deprecated
	public static Payment buildPaymentForCompanyService(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao, Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
		return buildPaymentForCompanyServiceV3(dbDao,  masterBaseDao, translationDao, company, companyService, createDetailedReport, companyDataRepositorySupplier);
	}
	
	
	/**
	 * @deprecated Use new_buildPaymentForCompanyServiceV3(). 
	 * @param dbDao
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @param createDetailedReport
	 * @param companyDataRepositorySupplier
	 * @return
	 */
	@Deprecated
	public static Payment buildPaymentForCompanyServiceV3(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao, Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
		
		Payment ret = null;
		MapSqlParameterSource params = new MapSqlParameterSource();
		String dbCompanyName = company.getDb_sr_company();
		String query = "";
		Double totalFixed = 0.0;
		Double totalVariable = 0.0;
		Double total = 0.0;
		Double totalPartner = 0.0;
		Double totalSR = 0.0;
		Boolean addVariablePrice = true;
		Boolean addFixedPrice = true;
		Double discount = 0.0;
		Double srPerc = 100.0;
		Double partnerPerc = 0.0;
		DecimalFormat decimalFormat = new DecimalFormat("#.####");
		DecimalFormat fixedFormat = new DecimalFormat("#.00");
		String _msg = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String> traceMessages = new ArrayList<>();
		String detailReportUrl = null;
		String extraNotes = "";
		CommonUtils commonUtils = new CommonUtils(translationDao);
		
		traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Procedure: buildPaymentForCompanyServiceV3", new String[] {}));		
		_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment details", new String[] {});
		traceMessages.add(_msg);
		
		if (company.getDemo() == 1) {
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment demo on", new String[] {});
			traceMessages.add(_msg);
		}

		PricingContext plan = PricingContextBuilder.build(masterBaseDao, company, companyService);
		traceMessages.addAll(plan.getTraceMessages());
		Sr_service service = plan.getService();
		
		// Recupera l'aliquota dell'iva dal setting globale
		params.addValue("object_key", "global_setting");
		params.addValue("object_type", "veldeza");
		// 22 is used when the global setting has no VAT value; that case is only traced. The
		// global_setting row must exist, or the next line throws.
		Double vatPerc = 22.0;
		Setting globals = (Setting)masterBaseDao.getQueryItem("select * from " + DB_MASTER + ".setting where object_key = :object_key and object_type = :object_type", Setting.class, params);
		JsonNode property = CommonUtils.searchSettingForEntity(globals.getSetting().get("veldeza-defaults"), "veldeza-defaults-payments-vatperc");
		if (property != null && property.get("value") != null) {
			vatPerc = property.get("value").asDouble();
		} else {
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment unable to find value for vat perc (key=veldeza-defaults-payments-vatperc)", new String[] {});
			traceMessages.add(_msg);
		}
		
		// Recupera la percentuale di sr sulla transazione
		JsonNode setting = plan.getSetting();
		if (setting.has("sr_perc")) {
			// toString() on a JSON number gives its plain text, e.g. "80". A quoted string value
			// would include its quotes and fail to parse. The partner gets the remainder, e.g.
			// sr_perc 80 gives partner_perc 20.
			srPerc = Double.parseDouble(setting.get("sr_perc").toString());
			traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment sr_perc=_sr_perc_%", new String[] {"_sr_perc_", srPerc.toString()}));
			
			// Calcola la percentuale del partner
			partnerPerc = 100.0 - srPerc;
			traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment partner_perc=_sr_perc_%", new String[] {"_sr_perc_", partnerPerc.toString()}));
		}
		
		// Calcola i giorni di fatturazione
		long billingDays = Math.round(TimeUnit.MILLISECONDS.toHours(companyService.getBilling_end_date().getTime() - companyService.getBilling_start_date().getTime()) / 24.0);
		if (billingDays < 0) {
			billingDays = 0;
		}			
			
		// Controlla se ci sono dei prezzi dedicati
		if (companyService.getPrice_overwrite() != 0) {
			total = companyService.getPrice_overwrite();
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment mode=dedicated_price", new String[] {});
			traceMessages.add(_msg);
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment price_overwrite=_price_overwrite_", new String[] {"_price_overwrite_", fixedFormat.format(companyService.getPrice_overwrite())});
			traceMessages.add(_msg);
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_fixed_amount=_total_fixed_", new String[] {"_total_fixed_", fixedFormat.format(total)});
			traceMessages.add(_msg);
		} else {			
			// Controlla se la data di fatturazione √® valorizzata per procedere
			if (companyService.getBilling_start_date() == null || companyService.getBilling_end_date() == null) {
				throw new RuntimeException("company_sr_service.billing_start_date and company_sr_service.billing_end_date cannot be null");
			}
			
			// Controlla se i due metodi di pagamento sono attivi
			if (company.getDemo() == 1) {
				// Recupera lo stato in demo
				if (service.getDemo_price_variable_due() != 1) {
					addVariablePrice = false;
				}
				if (service.getDemo_price_fixed_due() != 1) {
					addFixedPrice = false;
				}
			} else {
				// Recupera lo stato fuori dalla demo
				if (service.getPrice_variable_due() != 1) {
					addVariablePrice = false;
				}
				if (service.getPrice_fixed_due() != 1) {
					addFixedPrice = false;
				}
			}
			
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment flags add_fixed_price=_add_fixed_price_, add_variable_price=_add_variable_price_", new String[] {"_add_fixed_price_", addFixedPrice.toString(), "_add_variable_price_", addVariablePrice.toString()});
			traceMessages.add(_msg);
			
			// Controlla se deve aggiungere il prezzo fisso in quanto scaduto
			if (addFixedPrice) {
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment calculate fixed price", new String[] {});
				traceMessages.add(_msg);
				
				// Calcola il totale fisso dovuto
				Double priceDay = service.getPrice() / service.getPeriod();
				totalFixed += priceDay * billingDays;
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment billing_days=_billing_days_, price_per_day=_price_day_", new String[] {"_billing_days_", Long.toString(billingDays), "_price_day_", decimalFormat.format(priceDay)});
				traceMessages.add(_msg);
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_fixed_amount=_total_fixed_", new String[] {"_total_fixed_", fixedFormat.format(totalFixed)});
				traceMessages.add(_msg);
			}
			
			// Controlla se deve aggiungere il prezzo variabile in quanto scaduto
			if (addVariablePrice) {
				
				// Recupera l'elenco dei codici dei marketplace single_seller
				query = "select code from " + DB_MASTER + ".marketplace where marketplace_type='single_seller'";
				List<String> mktpCodes = masterBaseDao.getQueryStringItems(query, params);		
				if (mktpCodes == null)
					mktpCodes = new ArrayList<>();				
				// An empty IN list is invalid SQL, so a single empty code is used when nothing
				// matches. This parameter is not referenced by the queries below.
				if (mktpCodes.size() == 0) {
					mktpCodes.add("");
				}
				params.addValue("marketplace_code", mktpCodes);
				
				// Controlla quale regola usare per il calcolo dell'amount variabile
				if (service.getPrice_variable_rule().equals("total_order_price")) {
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment calculate variable price using _rule_", new String[] {"_rule_", service.getPrice_variable_rule()});
					traceMessages.add(_msg);
					traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment using price_variable_rule=_price_variable_rule_", new String[] {"_price_variable_rule_", service.getPrice_variable_rule()}));
				
					traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment billing_start_date=_billing_start_date_, billing_end_date=_billing_end_date_", new String[] {"_billing_start_date_", df.format(companyService.getBilling_start_date()), "_billing_end_date_", df.format(companyService.getBilling_end_date())}));
					
					// Calcola il valore totale degli ordini
					Double _totalOrderValue = 0.0;
					
					// Recupera dal database il prezzo di tutti gli ordini delle aziende che cadono nel range di tempo scelto							
					params.addValue("start_date", companyService.getBilling_start_date());
					params.addValue("end_date", companyService.getBilling_end_date());
					params.addValue("status", "sent");
					// Orders in EUR are summed in SQL and other currencies are converted below.
					// Cancelled orders are excluded. The date range uses BETWEEN, so both ends are
					// included. The status parameter is set but not used by the query.
					query = "SELECT sum(ifnull(price,0)) FROM " + dbCompanyName + ".order_head where date_order between :start_date and :end_date and status<>'cancelled' and currency = 'EUR'";
								
					_totalOrderValue = (Double)dbDao.getQueryItem(query, Double.class, params);
					if (null == _totalOrderValue) {
						_totalOrderValue = 0.0;
					}
					
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount from orders in EUR=_total_eur_", new String[] {"_total_eur_", fixedFormat.format(_totalOrderValue)});
					traceMessages.add(_msg);
					
					query = "select id, price, currency "
							+ "FROM " + dbCompanyName + ".order_head where date_order between :start_date and :end_date and status<>'cancelled' and currency <> 'EUR'";
										
					List<Order_head> orders = dbDao.getQueryItems(query, Order_head.class, params);
					
					// CONVERTE GLI IMPORTI TOTALI IN EURO MEDIANTE LA TABELLA DEI CAMBI
					if (null != orders && orders.size() > 0) {
						Double _subTotal = 0.0;
						
						// Recupera l'elenco dei cambi
						List<Loc_rate> _rates = masterBaseDao.getQueryItems("select * from " + DB_MASTER + ".loc_rate where currency_out='EUR'", Loc_rate.class);
						
						// Crea una mappa con il cambio
						Map<String, Loc_rate> ratesMap = new HashMap<>();
						List<Loc_rate> _usedRates = new ArrayList<>();
						// ratesMap is keyed by the lower-cased currency_in. If there are duplicate
						// currencies, the entry read later replaces the earlier one.
						for (Loc_rate _lr : _rates) {
							if (!ratesMap.containsKey(_lr.getCurrency_in())) {
								ratesMap.put(_lr.getCurrency_in().toLowerCase(), _lr);
							}
						}
										
						// Effettua la conversione usando i cambi
						for (Order_head oh : orders) {
							
							Double _orderPrice = oh.getPrice();
							if (oh.getCurrency() != null && !oh.getCurrency().equals("")) {
								String _destRate = oh.getCurrency().toLowerCase();
								if (ratesMap.containsKey(_destRate)) {
									
									// The rate multiplies the order price into EUR, e.g. 100 with
									// a rate of 0.85 gives 85. An order whose currency has no rate
									// is added unconverted, and only a trace message is recorded.
									_orderPrice = _orderPrice * ratesMap.get(_destRate).getRate();
									if (!_usedRates.contains(ratesMap.get(_destRate))) {
										_usedRates.add(ratesMap.get(_destRate));
									}
								} else {
									traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment found no rate conversion EUR->_out_currency_, order.id=_order_id_", new String[] {"_out_currency_", oh.getCurrency(), "_order_id_", oh.getId().toString()}));
								}
							}
							
							// Aggiorna il totale
							_totalOrderValue += _orderPrice;
							
							// Aggiunge al subtotale
							_subTotal += _orderPrice;
						}
						
						_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount from orders not in EUR=_total_noeur_", new String[] {"_total_noeur_", fixedFormat.format(_subTotal)});
						traceMessages.add(_msg);
						
						String _rateMsg = "";
						for (Loc_rate _lr : _usedRates) {
							_rateMsg += (_rateMsg.equals("") ? "" : ", ") + _lr.getCurrency_in() + "->" + _lr.getCurrency_out() + "=" + decimalFormat.format(_lr.getRate());
						}
						if (!_rateMsg.equals("")) {
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount rates: _rates_", new String[] {"_rates_", _rateMsg});
							traceMessages.add(_msg);
						}
					}
					
					// Crea un report csv con il dettaglio del calcolo
					detailReportUrl = null;
					if (createDetailedReport) {
						query = "select id, code, code_number, date_order, date_shipping, price, currency, marketplace_code "
								+ "FROM " + dbCompanyName + ".order_head where date_order between :start_date and :end_date and status<>'cancelled'";
									
						orders = dbDao.getQueryItems(query, Order_head.class, params);
						
						// Scrive in un file temporaneo il report del pagamento
						try {
							Path tempFile = Files.createTempFile("CommonCore.paymentreport", ".txt");
							try (BufferedWriter bw = Files.newBufferedWriter(tempFile, StandardOpenOption.TRUNCATE_EXISTING);
									PrintWriter out = new PrintWriter(bw)) {
								      
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								out.println("id;code;code_number;date_order;date_shipping;price;currency;marketplace_code");
								for (Order_head oh : orders) {
									String sLine = oh.getId().toString()
											+ ";" + oh.getCode()
											+ ";" + oh.getCode_number().toString()
											+ ";" + (oh.getDate_order() != null ? sdf.format(oh.getDate_order()) : "")
											+ ";" + (oh.getDate_shipping() != null ? sdf.format(oh.getDate_shipping()) : "")											
											+ ";" + fixedFormat.format(oh.getPrice())
											+ ";" + oh.getCurrency()
											+ ";" + oh.getMarketplace_code();
									
									out.println(sLine);
								}
								out.flush();
							}
							
							// Salva il report nella cartella payment_report della company
							CompanyDataFolder paymentReportFolder = companyDataRepositorySupplier.getCompanyRootFolder(new CompanyDataRepositorySupplier.CompanyInfo(company.getId(), company.getSetting())).resolveFolder("payment_report");
							String fileName = UUID.randomUUID().toString().replace("{", "").replace("-", "").replace("-", "") + "_csr" + companyService.getId().toString() + ".csv";
							CompanyDataFile paymentReportFile = paymentReportFolder.resolveFile(fileName);
							try (InputStream is = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE)) {
								paymentReportFile.createOrReplace(is);
							}
							
							// Mette a disposizione il recordset per download		
							detailReportUrl = "https://app.billing-portal.example/static/cmp/" + company.getId() + "/payment_report/" + fileName;		
							
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment detail report url: _detail_report_url_", new String[] {"_detail_report_url_", detailReportUrl});
							traceMessages.add(_msg);	
							
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount query=_query_", new String[] {"_query_", query + " [" + String.valueOf(params.getValues()) + "]"});
							traceMessages.add(_msg);							
						} catch (IOException ioe) {
							throw new UncheckedIOException(ioe);
						}		
						
					}	
					
					// Controlla se il setting contiene variable_price
					if (!setting.has("variable_price")) {
						throw new RuntimeException("attribute sr_service.setting.variable_price is missing in service=" + service.getId() + ", setting: " + setting.toString());
					}
					
					// Controlla se il prezzo variabile √® un array					
					if (!setting.get("variable_price").isArray()) {
						throw new RuntimeException("attribute sr_service.setting.variable_price is not an array in service=" + service.getId() + ", setting: " + setting.toString());
					}

					// Recupera il node con il prezzo usato
					JsonNode prices = setting.get("variable_price");
					JsonNode curNode = null;
					Boolean found = false;

					// In demo every company takes the first tier. Otherwise the first tier whose
					// inclusive min..max contains the order total wins, and overlapping tiers
					// resolve to the earlier one. If nothing matches, curNode is left on the last
					// tier and its value is used. Each tier needs min, max and value.
					for (JsonNode jsonNode : prices) {
						curNode = jsonNode;
						if (company.getDemo() == 1 || (curNode.get("min").asDouble() <= _totalOrderValue && _totalOrderValue <= curNode.get("max").asDouble())) {
							found = true;
							totalVariable = curNode.get("value").asDouble();
							break;
						}
					}

					// curNode is still null only when the array is empty.
					if (null == curNode) {
						throw new RuntimeException("variable_price in sr_service.setting has no elements, each element should be as {min: ..., max: ..., value: ...}");
					}
					else if (!found) {
						totalVariable = curNode.get("value").asDouble();	
					}
					
					String nodeLabel = (curNode.has("label") && curNode.get("label") != null) ? curNode.get("label").asText() : "";
					
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_order_value = _total_order_value_ => price_value = _price_value_", new String[] {"_total_order_value_", decimalFormat.format(_totalOrderValue), "_price_value_", fixedFormat.format(curNode.get("value").asDouble())});
					traceMessages.add(_msg);
					
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_order_value=_total_order_value_, price interval _price_interval_label_: _price_interval_min_ - _price_interval_max_ => _price_value_", new String[] {"_total_order_value_", decimalFormat.format(_totalOrderValue), "_price_interval_label_", nodeLabel, "_price_interval_min_", decimalFormat.format(curNode.get("min").asDouble()), "_price_interval_max_", decimalFormat.format(curNode.get("max").asDouble()), "_price_value_", fixedFormat.format(curNode.get("value").asDouble())});
					traceMessages.add(_msg);
					
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount=_total_variable_amount_", new String[] {"_total_variable_amount_", decimalFormat.format(totalVariable)});
					traceMessages.add(_msg);
					
					
				} else if (service.getPrice_variable_rule().equals("total_order_price_catalog")) {				
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment calculate variable price using _rule_", new String[] {"_rule_", service.getPrice_variable_rule()});
					traceMessages.add(_msg);
					traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment using price_variable_rule=_price_variable_rule_", new String[] {"_price_variable_rule_", service.getPrice_variable_rule()}));
				
					traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment billing_start_date=_billing_start_date_, billing_end_date=_billing_end_date_", new String[] {"_billing_start_date_", df.format(companyService.getBilling_start_date()), "_billing_end_date_", df.format(companyService.getBilling_end_date())}));
					
					// Controlla se dentro al setting del servizio sono stati associati dei cataloghi
				    if (companyService.getSetting() == null ||
				    		!companyService.getSetting().has("catalog_id") ||
				    		!companyService.getSetting().get("catalog_id").isArray() ||
				    		companyService.getSetting().get("catalog_id").size() <= 0) {
				        throw new RuntimeException("unable to calculate variable amount for company_service.id=" + companyService.getId() + " (" + service.getName() + ") because this service require at least one associated catalog");
				    }
				    
				    // Converte i catalog_id in una lista di Long
				    List<Long> catalogIds = new ArrayList<>();
				    for (JsonNode n : companyService.getSetting().get("catalog_id")) {
				    	catalogIds.add(n.asLong());
				    }
				    
				    traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment involved catalog ids: _catalog_", new String[] {"_catalog_", companyService.getSetting().get("catalog_id").toString()}));
				    
				    params.addValue("catalog_id", catalogIds);
					
				    // Controlla se i cataloghi referenziati esistono
				    List<Catalog> catalogs = dbDao.getQueryItems("select id, name from " + company.getDb_sr_company() + ".catalog where id in(:catalog_id)", Catalog.class, params);
				    
				    // It is enough for one referenced catalog to exist; ids that are missing are
				    // ignored.
				    if (null == catalogs || catalogs.size() <= 0) 
				    	throw new RuntimeException("found no catalog with id listed in company_sr_service.setting.catalogs for company_sr_service.id=" + companyService.getId());
				    else {
				    	for (Catalog c : catalogs) {
				    		traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment involved catalog: _catalog_", new String[] {"_catalog_", c.getId() + " - " + c.getName()}));
				    	}
				    }
				    
					Double variablePriceFee = 0.0;
					if (setting.has("variable_price_fee")) {
						variablePriceFee = Double.parseDouble(setting.get("variable_price_fee").toString());
					}				
					
					traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment catalog fee=_catalog_fee_%", new String[] {"_catalog_fee_", variablePriceFee.toString()}));
										
					Double _totalOrderValue = 0.0;
					
					// Recupera dal database il prezzo di tutti gli ordini delle aziende che cadono nel range di tempo scelto							
					params.addValue("start_date", companyService.getBilling_start_date());
					params.addValue("end_date", companyService.getBilling_end_date());
					params.addValue("status", "sent");
					
					// These are the orders that have at least one row from the selected catalogs.
					// When there are none, the list is [0], which keeps the IN clause valid while
					// matching no order.
					List<Long> orderIds = dbDao.getQueryItems("SELECT distinct r.order_head FROM " + company.getDb_sr_company() + ".order_row r inner join " + company.getDb_sr_company() + ".order_head h on h.id=r.order_head where h.date_order between :start_date and :end_date and h.status<>'cancelled' "
							+ "and r.product_info is not null and r.product_info<>'' and r.product_info<>'{}' and json_value(r.product_info, '$.catalog_id') in(:catalog_id)", Long.class, params);
					
					if (orderIds == null || orderIds.size() == 0) {
						orderIds = new ArrayList<>();
						orderIds.add(0L);
					}
					
					params.addValue("order_id", orderIds);
					
					query = "SELECT sum(ifnull(price,0)) FROM " + dbCompanyName + ".order_head where currency = 'EUR' and id in(:order_id)";
								
					_totalOrderValue = (Double)dbDao.getQueryItem(query, Double.class, params);
					if (null == _totalOrderValue) {
						_totalOrderValue = 0.0;
					}
					
					// Rows that are not from the selected catalogs are subtracted, so only catalog
					// rows remain. Example: an order of 100 with 30 of rows from other catalogs
					// counts as 70.
					query = "SELECT sum(ifnull(r.price,0)*r.quantity) FROM " + dbCompanyName + ".order_head h inner join " + dbCompanyName + ".order_row r on h.id=r.order_head where h.currency = 'EUR' and h.id in(:order_id) "
							+ "and (r.product_info is null or r.product_info='' or r.product_info='{}' or json_value(r.product_info, '$.catalog_id') not in(:catalog_id))";
					
					Double _totalOrderValueExcluded = (Double)dbDao.getQueryItem(query, Double.class, params);
					if (null != _totalOrderValueExcluded && _totalOrderValueExcluded > 0) {
						_totalOrderValue -= _totalOrderValueExcluded;
						
						_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount excluded from orders in EUR=_total_eur_", new String[] {"_total_eur_", fixedFormat.format(_totalOrderValueExcluded)});
						traceMessages.add(_msg);
					}
					
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount from orders in EUR=_total_eur_", new String[] {"_total_eur_", fixedFormat.format(_totalOrderValue)});
					traceMessages.add(_msg);
					
					// The same variable is reused to collect excluded amounts of non-EUR orders.
					// Each row is converted with the rate of its order, or 1.0 if the order
					// currency has no rate.
					_totalOrderValueExcluded = 0.0;
					
					query = "select id, price, currency "
							+ "FROM " + dbCompanyName + ".order_head where currency <> 'EUR' and id in(:order_id)";
										
					List<Order_head> orders = dbDao.getQueryItems(query, Order_head.class, params);
					
					query = "SELECT r.id, r.order_head, (ifnull(r.price,0)*r.quantity) as price "
							+ "FROM " + dbCompanyName + ".order_head h inner join " + dbCompanyName + ".order_row r on h.id=r.order_head where h.currency <> 'EUR' and h.id in(:order_id) "
							+ "and (r.product_info is null or r.product_info='' or r.product_info='{}' or json_value(r.product_info, '$.catalog_id') not in(:catalog_id))";
										
					List<Order_row> rows = dbDao.getQueryItems(query, Order_row.class, params);
					
					// CONVERTE GLI IMPORTI TOTALI IN EURO MEDIANTE LA TABELLA DEI CAMBI
					if (null != orders && orders.size() > 0) {
						Double _subTotal = 0.0;
						
						// Recupera l'elenco dei cambi
						List<Loc_rate> _rates = masterBaseDao.getQueryItems("select * from " + DB_MASTER + ".loc_rate where currency_out='EUR'", Loc_rate.class);
						
						// Crea una mappa con il cambio
						Map<String, Loc_rate> ratesMap = new HashMap<>();
						List<Loc_rate> _usedRates = new ArrayList<>();
						for (Loc_rate _lr : _rates) {
							if (!ratesMap.containsKey(_lr.getCurrency_in())) {
								ratesMap.put(_lr.getCurrency_in().toLowerCase(), _lr);
							}
						}
										
						// Effettua la conversione usando i cambi
						for (Order_head oh : orders) {
							
							Double _orderPrice = oh.getPrice();
							Double usedRate = 1.0;
							if (oh.getCurrency() != null && !oh.getCurrency().equals("")) {
								String _destRate = oh.getCurrency().toLowerCase();
								if (ratesMap.containsKey(_destRate)) {
									
									usedRate = ratesMap.get(_destRate).getRate();
									_orderPrice = _orderPrice * usedRate;
									if (!_usedRates.contains(ratesMap.get(_destRate))) {
										_usedRates.add(ratesMap.get(_destRate));
									}
								} else {
									traceMessages.add(commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment found no rate conversion EUR->_out_currency_, order.id=_order_id_", new String[] {"_out_currency_", oh.getCurrency(), "_order_id_", oh.getId().toString()}));
								}
							}
							
							if (null != rows && rows.size() > 0) {
								for (Order_row _r : rows) {
									if (_r.getOrder_head().equals(oh.getId())) {
										_totalOrderValueExcluded += _r.getPrice() * usedRate;
									}
								}
							}
							
							// Aggiorna il totale
							_totalOrderValue += _orderPrice;
							
							// Aggiunge al subtotale
							_subTotal += _orderPrice;
						}
						
						if (null != _totalOrderValueExcluded && _totalOrderValueExcluded > 0) {
							_totalOrderValue -= _totalOrderValueExcluded;
							
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount excluded from orders not in EUR=_total_eur_", new String[] {"_total_eur_", fixedFormat.format(_totalOrderValueExcluded)});
							traceMessages.add(_msg);
						}
						
						_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount from orders not in EUR=_total_noeur_", new String[] {"_total_noeur_", fixedFormat.format(_subTotal)});
						traceMessages.add(_msg);
						
						String _rateMsg = "";
						for (Loc_rate _lr : _usedRates) {
							_rateMsg += (_rateMsg.equals("") ? "" : ", ") + _lr.getCurrency_in() + "->" + _lr.getCurrency_out() + "=" + decimalFormat.format(_lr.getRate());
						}
						if (!_rateMsg.equals("")) {
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount rates: _rates_", new String[] {"_rates_", _rateMsg});
							traceMessages.add(_msg);
						}
					}
					
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount subject to fees _total_", new String[] {"_total_", fixedFormat.format(_totalOrderValue)});
					traceMessages.add(_msg);
					
					// Crea un report csv con il dettaglio del calcolo
					detailReportUrl = null;
					if (createDetailedReport) {
						query = "select id, code, code_number, date_order, date_shipping, price, currency, marketplace_code "
								+ "FROM " + dbCompanyName + ".order_head where id in(:order_id)";
						orders = dbDao.getQueryItems(query, Order_head.class, params);
						
						// Scrive in un file temporaneo il report del pagamento
						try {
							Path tempFile = Files.createTempFile("CommonCore.paymentreport", ".txt");
							try (BufferedWriter bw = Files.newBufferedWriter(tempFile, StandardOpenOption.TRUNCATE_EXISTING);
									PrintWriter out = new PrintWriter(bw)) {
								      
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								out.println("id;code;code_number;date_order;date_shipping;price;currency;marketplace_code");
								for (Order_head oh : orders) {
									String sLine = oh.getId().toString()
											+ ";" + oh.getCode()
											+ ";" + oh.getCode_number().toString()
											+ ";" + (oh.getDate_order() != null ? sdf.format(oh.getDate_order()) : "")
											+ ";" + (oh.getDate_shipping() != null ? sdf.format(oh.getDate_shipping()) : "")											
											+ ";" + fixedFormat.format(oh.getPrice())
											+ ";" + oh.getCurrency()
											+ ";" + oh.getMarketplace_code();
									
									out.println(sLine);
								}
								out.flush();
							}
							
							// Salva il report nella cartella payment_report della company
							CompanyDataFolder paymentReportFolder = companyDataRepositorySupplier.getCompanyRootFolder(new CompanyDataRepositorySupplier.CompanyInfo(company.getId(), company.getSetting())).resolveFolder("payment_report");
							String fileName = UUID.randomUUID().toString().replace("{", "").replace("-", "").replace("-", "") + "_csr" + companyService.getId().toString() + ".csv";
							CompanyDataFile paymentReportFile = paymentReportFolder.resolveFile(fileName);
							try (InputStream is = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE)) {
								paymentReportFile.createOrReplace(is);
							}
							
							// Mette a disposizione il recordset per download		
							detailReportUrl = "https://app.billing-portal.example/static/cmp/" + company.getId() + "/payment_report/" + fileName;		
							
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment detail report url: _detail_report_url_", new String[] {"_detail_report_url_", detailReportUrl});
							traceMessages.add(_msg);	
							
							_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment total_variable_amount query=_query_", new String[] {"_query_", query + " [" + String.valueOf(params.getValues()) + "]"});
							traceMessages.add(_msg);							
						} catch (IOException ioe) {
							throw new UncheckedIOException(ioe);
						}		
						
					}
					
					// Calcola l'importo in base alla percentuale di fee
					totalVariable = _totalOrderValue * variablePriceFee / 100.0;
					
					// The fee only replaces a total of 0 when the rule is none. Any other rule
					// name throws below.
					_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_variable_amount with fees = (_total_order_value_ * _fees_%) = _total_variable_amount_", new String[] {"_total_order_value_", decimalFormat.format(_totalOrderValue), "_fees_", decimalFormat.format(variablePriceFee), "_total_variable_amount_", decimalFormat.format(totalVariable)});
					traceMessages.add(_msg);
					
				} else if (service.getPrice_variable_rule().equals("none")) {
					totalVariable = 0.0;
				} else {
					throw new RuntimeException("service.price_variable_rule=" + service.getPrice_variable_rule() + " on sr_service.id=" + service.getId() + " is not implemented by system");
				}
				
			}
			
			total = totalFixed + totalVariable;
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total _totalprice_= totalfixed + totalvariable = _total_fixed_ + _total_variable_", new String[] {"_totalprice_", decimalFormat.format(total), "_total_fixed_", decimalFormat.format(totalFixed), "_total_variable_", decimalFormat.format(totalVariable)});
			traceMessages.add(_msg);
		}
		
		// Controlla se deve scontare il totale
		discount = plan.getDiscount();
		if (!discount.equals(0.0)) {
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total before discount=_total_, discount=_discount_%", new String[] {"_total_", decimalFormat.format(total), "_discount_", decimalFormat.format(discount)});
			traceMessages.add(_msg);
		}
		// The discount applies only when the total is strictly above discount_price_min. The
		// result is then raised back to that minimum if the discount pushed it below. Example: a
		// total of 100 with 30% and a minimum of 80 gives 80.
		if (!discount.equals(0.0) && total > companyService.getDiscount_price_min()) {
			// Scontra il totale
			total = total - (total * discount) / 100.0;
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total after discount=_total_", new String[] {"_total_", decimalFormat.format(total)});
			traceMessages.add(_msg);
			
			// Controlla il totale scontato non sia minore del valore minimo dopo il quale il servizio viene pagato normalmente
			if (total < companyService.getDiscount_price_min()) {
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total=_total_ after discount exceeds minimum allowed=_discount_price_min_, set total=_discount_price_min_", new String[] {"_total_", decimalFormat.format(total), "_discount_price_min_", fixedFormat.format(companyService.getDiscount_price_min())});
				traceMessages.add(_msg);
	
				// Imposta il minimo valore
				total = companyService.getDiscount_price_min();
			}
			
			// Controlla se il totale √® stato scontato del 100% 
			if (total == 0.0) {
				extraNotes += commonUtils.translate("tr_payment_discount_100", CommonCore.REPORT_CONTEXT, LocaleUtils.toLocale("it"));				
			}
			
		} else {
			// When the total is at or below the minimum, the discount is reset to 0 so that
			// extra_info records that no discount was applied. A minimum of 0 together with a
			// total of 0 also lands here but keeps its discount value.
			if (!discount.equals(0.0) && companyService.getDiscount_price_min() > 0 && total <= companyService.getDiscount_price_min()) {
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total _total_ is below minimum allowed for discount=_discount_price_min_", new String[] {"_total_", decimalFormat.format(total), "_discount_price_min_", fixedFormat.format(companyService.getDiscount_price_min())});
				traceMessages.add(_msg);
				discount = 0.0;
			}
		}
		
		// Calcola l'importo dovuto a sr
		totalSR = (total * srPerc / 100.0);
		_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_sr_amount = _total_amount_ * _sr_perc_% = _total_sr_amount_", new String[] {"_total_amount_", decimalFormat.format(total), "_sr_perc_", decimalFormat.format(srPerc), "_total_sr_amount_", decimalFormat.format(totalSR)});
		traceMessages.add(_msg);
		
		// Calcola l'importo dovuto al partner
		totalPartner = (total * partnerPerc / 100.0);
		if (partnerPerc > 0) {
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT_PARTNER, "tr_payment total_partner_amount = _total_amount_ * _partner_perc_% = _total_partner_amount_", new String[] {"_total_amount_", decimalFormat.format(total), "_partner_perc_", decimalFormat.format(partnerPerc), "_total_partner_amount_", decimalFormat.format(totalPartner)});
			traceMessages.add(_msg);
		}
		
		// Calcola l'aliquota dell'iva
		Double totalSR_noVat = totalSR;
		Double totalPartner_noVat = totalPartner;
		// VAT is added to the sr and partner shares separately. Example: a share of 100 at 22%
		// becomes 122. The _noVat copies taken above keep the amounts before VAT for extra_info.
		// If VAT does not apply, vatPerc is stored as 0.
		if (vatPerc > 0 && CommonUtils.applyVAT(company)) {
			Double vatPrice = (totalSR * vatPerc / 100.0);
			totalSR += vatPrice;	
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment add vatperc=_vat_perc_%, total_sr=_total_", new String[] {"_vat_perc_", decimalFormat.format(vatPerc), "_total_", decimalFormat.format(totalSR)});
			traceMessages.add(_msg);
			
			vatPrice = (totalPartner * vatPerc / 100.0);
			totalPartner += vatPrice;
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT_PARTNER, "tr_payment add vatperc=_vat_perc_%, total_partner=_total_", new String[] {"_vat_perc_", decimalFormat.format(vatPerc), "_total_", decimalFormat.format(totalPartner)});
			traceMessages.add(_msg);
		} else {
			if (vatPerc == 0.0) {
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment vat_perc not applied because is 0", new String[] {});
				traceMessages.add(_msg);
			} else {
				// Imposta l'iva al valore 0 
				vatPerc = 0.0;
				_msg = commonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment vat_perc not applied because country is not in(it,ita,italia,italy) and vat code < >''", new String[] {});
				traceMessages.add(_msg);
			}
		}
							
		// Arrotonda a due decimali
		totalSR = Math.round(totalSR * 100) / 100.0;
		totalPartner = Math.round(totalPartner * 100) / 100.0;
		
		_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total service_sr end=_total_", new String[] {"_total_", decimalFormat.format(totalSR)});
		// Final totals are inserted at the front, so the trace array starts with the result, then
		// the partner result if there is one.
		traceMessages.add(0, _msg);
			
		if (partnerPerc > 0.0) {
			_msg = commonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT_PARTNER, "tr_payment total service_partner end=_total_", new String[] {"_total_", decimalFormat.format(totalPartner)});
			traceMessages.add(0, _msg);
		}
		
		// Imposta il totale
		ret = new Payment();
		ret.setAmount(totalSR);
		ret.setCompany(company.getId());
		ret.setCreated(new Date());
		ret.setModified(new Date());
		ret.setStatus(Payment.STATUS.pending);
		ret.setCompany_sr_service(companyService.getId());
		ret.setCurrency("EUR");
		
		String notes = "Service: " + service.getCode() + "-" + service.getName();
		if (!StringUtils.isBlank(extraNotes)) {
			notes += "|" + extraNotes;
		}
		ret.setNote(notes);
		
		// Each trace message is already JSON, so joining them inside brackets gives a JSON array.
		// createPaymentReport and bindPaymentTransaction parse it as one.
		ret.setTrace_info("[" + String.join(",", traceMessages) + "]");
		
		PaymentExtraInfo extraInfo = new PaymentExtraInfo(ret);
		extraInfo.setProperty(PaymentExtraInfo.Property.srPerc, srPerc);
		extraInfo.setProperty(PaymentExtraInfo.Property.partnerPerc, partnerPerc);
		extraInfo.setProperty(PaymentExtraInfo.Property.vatPerc, vatPerc);
		extraInfo.setProperty(PaymentExtraInfo.Property.totalSrNoVat, totalSR_noVat);
		extraInfo.setProperty(PaymentExtraInfo.Property.totalPartnerNoVat, totalPartner_noVat);
		extraInfo.setProperty(PaymentExtraInfo.Property.appliedDiscountPerc, discount);
		extraInfo.setProperty(PaymentExtraInfo.Property.minPriceForDiscount, companyService.getDiscount_price_min());
		extraInfo.setProperty(PaymentExtraInfo.Property.detailReportUrl, detailReportUrl == null ? "" : detailReportUrl);
		extraInfo.update(ret);		
		
		return ret;
	}
	
	/* ---------- end deprecated -------------- */
	
	/**
	 * Build a simulation payment plan for given company service
	 * @param dbDao
	 * @param masterBaseDao
	 * @param translationDao
	 * @param company
	 * @param companyService
	 * @return
	 */
	public static List<Payment> simulatePaymentForCompanyService(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao,  Company company, Company_sr_service companyService) {
		return new_buildPaymentForCompanyServiceV3(dbDao, masterBaseDao, translationDao, company, companyService, Boolean.FALSE, null, PricingContextBuilder.Task.simulation);
	}
	
	
	/**
	 * Build the payment with new payment plan system.
	 * @param dbDao db dao used to retrieve information on invoiced orders (to calculate payment)
	 * @param masterBaseDao master dao used to get payment plan params
	 * @param translationDao translation used to build the trace message of the payment (is used to have translation)
	 * @param company company that want to pay
	 * @param companyService company service which we want to pay
	 * @param companyDataRepositorySupplier repository where the payment report will be stored for plan type FLEX_VARIABLE or FLEX_VARIABLE_REGULAR
	 * @return
	 */
	public static List<Payment> new_buildPaymentForCompanyService(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao, Company company, Company_sr_service companyService, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
		return new_buildPaymentForCompanyService(dbDao,  masterBaseDao, translationDao, company, companyService, Boolean.FALSE, companyDataRepositorySupplier);
	}
	
	
	/**
	 * Build the payment with new payment plan system.
	 * @param dbDao db dao used to retrieve information on invoiced orders (to calculate payment)
	 * @param masterBaseDao master dao used to get payment plan params
	 * @param translationDao translation used to build the trace message of the payment (is used to have translation)
	 * @param company company that want to pay
	 * @param companyService company service which we want to pay
	 * @param createDetailedReport true if we want the payment report to be created
	 * @param companyDataRepositorySupplier repository where the payment report will be stored and reported in the trace message
	 * @return
	 */
	public static List<Payment> new_buildPaymentForCompanyService(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao, 
			Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
		return new_buildPaymentForCompanyServiceV3(dbDao,  masterBaseDao, translationDao, company, companyService, createDetailedReport, companyDataRepositorySupplier);
	}
	
	
	/**
	 * Build the payment with new payment plan system.
	 * @param dbDao db dao used to retrieve information on invoiced orders (to calculate payment)
	 * @param masterBaseDao master dao used to get payment plan params
	 * @param translationDao translation used to build the trace message of the payment (is used to have translation)
	 * @param company company that want to pay
	 * @param companyService company service which we want to pay
	 * @param createDetailedReport true if we want the payment report to be created
	 * @param companyDataRepositorySupplier repository where the payment report will be stored and reported in the trace message
	 * @return
	 */
	public static List<Payment> new_buildPaymentForCompanyServiceV3(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao,
			Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
				
		return new_buildPaymentForCompanyServiceV3(dbDao, masterBaseDao, translationDao, company, companyService, createDetailedReport, companyDataRepositorySupplier, PricingContextBuilder.Task.renew);
	}
	
	
	/**
	 * Build the installment payments for given company service with new payment plan system.
	 * @param dbDao db dao used to retrieve information on invoiced orders (to calculate payment)
	 * @param masterBaseDao master dao used to get payment plan params
	 * @param translationDao translation used to build the trace message of the payment (is used to have translation)
	 * @param company company that want to pay
	 * @param companyService company service which we want to pay
	 * @return
	 */
	public static List<Payment> buildIstallmentsForCompanyService(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao,
			Company company, Company_sr_service companyService) {
				
		return new_buildPaymentForCompanyServiceV3(dbDao, masterBaseDao, translationDao, company, companyService, Boolean.FALSE, null, PricingContextBuilder.Task.installments);
	}
	
	/**
	 * Build the payment with new payment plan system.
	 * @param dbDao db dao used to retrieve information on invoiced orders (to calculate payment)
	 * @param masterBaseDao master dao used to get payment plan params
	 * @param translationDao translation used to build the trace message of the payment (is used to have translation)
	 * @param company company that want to pay
	 * @param companyService company service which we want to pay
	 * @param createDetailedReport true if we want the payment report to be created
	 * @param companyDataRepositorySupplier repository where the payment report will be stored and reported in the trace message
	 * @param task task used to build the pricing context
	 * @return
	 */
	public static List<Payment> new_buildPaymentForCompanyServiceV3(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao,
			Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier, PricingContextBuilder.Task task) {
		PaymentPlanResult res = buildPaymentPlanWithResult(dbDao, masterBaseDao, translationDao, company, companyService, createDetailedReport, companyDataRepositorySupplier, task);
		return res.getPlan();
	}
	
	/**
	 * Build the payment plan for given company service with the payment plan used for calculation
	 * @param dbDao
	 * @param masterBaseDao
	 * @param translationDao
	 * @param company
	 * @param companyService
	 * @param createDetailedReport
	 * @param companyDataRepositorySupplier
	 * @return
	 */
	public static PaymentPlanResult buildPaymentPlanWithResult(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao,
			Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier) {
		return buildPaymentPlanWithResult(dbDao, masterBaseDao, translationDao, company, companyService, createDetailedReport, companyDataRepositorySupplier, PricingContextBuilder.Task.renew);
	}
	
	public static PaymentPlanResult buildPaymentPlanWithResult(BaseDAO dbDao, MasterBaseDao masterBaseDao, TranslationDao translationDao,
			Company company, Company_sr_service companyService, Boolean createDetailedReport, CompanyDataRepositorySupplier companyDataRepositorySupplier, PricingContextBuilder.Task task) {
		// The task decides how the pricing context is built: renew, simulation or installments.
		PricingContext pricingContext = PricingContextBuilder.build(masterBaseDao, company, companyService, task);
		
		IPaymentPlan plan = PaymentPlanFactory.build(pricingContext, company, dbDao, masterBaseDao, translationDao);
		if (plan == null) {
			throw new RuntimeException("no payment plan found");
		}
		List<Payment> paymentPlan = plan.createPlan();
		
		// Reports are created only for the two FLEX_VARIABLE plan types, and only when the plan is
		// not empty. createDetailedReport must not be null when the plan is not empty, because it
		// is unboxed here.
		if (!CollectionUtils.isEmpty(paymentPlan) && createDetailedReport && Arrays.asList(
				PaymentPlanTypeEnum.FLEX_VARIABLE_REGULAR, 
				PaymentPlanTypeEnum.FLEX_VARIABLE
				)
				.contains(pricingContext.getPaymentPlanType())) {
			paymentPlan.forEach(p-> createPaymentReport(dbDao, company, companyDataRepositorySupplier, companyService, p));
		}
		
		PaymentPlanResult res = new PaymentPlanResult();
		res.setPlan(paymentPlan);
		res.setPlanCombination(pricingContext.getPlanCombination());
		return res;
	}
	
	/**
	 * Crea un report del pagamento indicato sotto forma di file csv e lo registra all'interno del payment_trace
	 * @param dbDao
	 * @param company
	 * @param companyDataRepositorySupplier
	 * @param companyService
	 * @param payment
	 */
	protected static void createPaymentReport(BaseDAO dbDao, Company company, CompanyDataRepositorySupplier companyDataRepositorySupplier, Company_sr_service companyService, Payment payment) {		
		DecimalFormat fixedFormat = new DecimalFormat("#.00");
		
		// Recupera gli ordini fatturati dal pagamento
		PaymentExtraInfo extraInfo = new PaymentExtraInfo(payment);
		// ordersBilled is a comma-separated list of order ids. The default "0" matches no order,
		// which gives a report with only the header line. An empty or non-numeric entry throws
		// NumberFormatException, which is not caught by the IOException handler.
		String ids = extraInfo.getProperty(PaymentExtraInfo.Property.ordersBilled, "0");
		
		String detailReportUrl = null;
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("order_id", 
					Arrays.stream(ids.split(","))
						.map(Long::parseLong)
						.collect(Collectors.toList())
			);
			
			String dbCompanyName = company.getDb_sr_company();
			String query = "select id, code, code_number, date_order, date_shipping, price, currency, marketplace_code "
					+ "FROM " + dbCompanyName + ".order_head where id in(:order_id)";
			List<Order_head> orders = dbDao.getQueryItems(query, Order_head.class, params);			
			
			// Scrive in un file temporaneo il report del pagamento
			Path tempFile = Files.createTempFile("CommonCore.paymentreport", ".txt");
			try (BufferedWriter bw = Files.newBufferedWriter(tempFile, StandardOpenOption.TRUNCATE_EXISTING);
					PrintWriter out = new PrintWriter(bw)) {
				      
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				out.println("id;code;code_number;date_order;date_shipping;price;currency;marketplace_code");
				for (Order_head oh : orders) {
					// Fields are joined with ";" and values are not escaped, so a ";" inside code
					// or marketplace_code shifts the columns. The getCode_number() and getPrice()
					// calls throw on null values.
					String sLine = oh.getId().toString()
							+ ";" + oh.getCode()
							+ ";" + oh.getCode_number().toString()
							+ ";" + (oh.getDate_order() != null ? sdf.format(oh.getDate_order()) : "")
							+ ";" + (oh.getDate_shipping() != null ? sdf.format(oh.getDate_shipping()) : "")											
							+ ";" + fixedFormat.format(oh.getPrice())
							+ ";" + oh.getCurrency()
							+ ";" + oh.getMarketplace_code();
					
					out.println(sLine);
				}
				out.flush();
			}
			
			// Salva il report nella cartella payment_report della company
			CompanyDataFolder paymentReportFolder = companyDataRepositorySupplier.getCompanyRootFolder(new CompanyDataRepositorySupplier.CompanyInfo(company.getId(), company.getSetting())).resolveFolder("payment_report");
			// The random UUID has its dashes removed, and the company service id is added, giving
			// a name like 3f2a...9c_csr42.csv.
			String fileName = UUID.randomUUID().toString().replace("{", "").replace("-", "").replace("-", "") + "_csr" + companyService.getId().toString() + ".csv";
			CompanyDataFile paymentReportFile = paymentReportFolder.resolveFile(fileName);
			try (InputStream is = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE)) {
				paymentReportFile.createOrReplace(is);
			}
			
			// Mette a disposizione il recordset per download		
			detailReportUrl = "https://app.billing-portal.example/static/cmp/" + company.getId() + "/payment_report/" + fileName;		
			
			ObjectMapper mapper = new ObjectMapper();
			ArrayNode traces = null;
			try {
				// An unreadable trace_info is replaced by an empty array plus the new entry, so
				// the earlier trace text is lost in that case.
				traces = mapper.readValue(payment.getTrace_info(), ArrayNode.class);
			}
			catch (Exception ex) {
				traces = mapper.createArrayNode();				
			}
			
			Map<String, String> objectData = new HashMap<>();
			objectData.put("_detail_report_url_", detailReportUrl);
			traces.add(CommonUtils.jsonLocalizedMessageAsNode(CommonCore.REPORT_CONTEXT, "tr_payment detail report url: _detail_report_url_", objectData));		
			payment.setTrace_info(traces.toString());
			
			// The URL is stored both in trace_info and in extra_info. The payment object is only
			// changed in memory; the caller has to persist it.
			extraInfo.setProperty(PaymentExtraInfo.Property.detailReportUrl, detailReportUrl);
			extraInfo.update(payment);	
			
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}		
		
	}
	
	/**
	 * Rinnova o aggiorna il servizio indicato senza generare il piano di pagamento
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @param traceMessages
	 * @param dbDao
	 * @param translationDao
	 * @return
	 */
	public static Company_sr_service new_endCompanyService(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService, List<String> traceMessages, BaseDAO dbDao, TranslationDao translationDao) {
		return new_endCompanyService(masterBaseDao, company, companyService, traceMessages, dbDao, translationDao, Boolean.FALSE, null);
	}
	
	/**
	 * Rinnova o aggiorna il servizio indicato. Se richiesto e se il rinnovo lo prevede, genera i pagamenti
	 * del servizio rinnovato e li inserisce all'interno del db
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @param traceMessages
	 * @param dbDao
	 * @param translationDao
	 * @param createPaymentPlan
	 * @param smtpConfig
	 * @return
	 */
	public static Company_sr_service new_endCompanyService(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService, List<String> traceMessages, BaseDAO dbDao, TranslationDao translationDao, Boolean createPaymentPlan, SmtpConfig smtpConfig) {
		Company_sr_service ret = null;
		MapSqlParameterSource params = new MapSqlParameterSource();
		String query = "";
		    	
	    // Si controlla che le date siano valorizzate
	    if (null == companyService.getActivation_date() || null == companyService.getExpiration_date()) {
	    	throw new RuntimeException("company_sr_service.activation_date and company_sr_service.expiration_date cannot be null");
		}
	    
	    params.addValue("company", company.getId());
		params.addValue("company_sr_service_id", companyService.getId());
	    		
		IRenewService companyServiceRenewal = RenewServiceFactory.build(masterBaseDao, company, companyService, traceMessages, smtpConfig);
		ret = companyServiceRenewal.renew();
		
		if (ret != null) {			
			// isRenewed() means the old service was archived and ret is a new row. Otherwise ret
			// is the same service, updated in place.
			if (companyServiceRenewal.isRenewed()) {
				// With no traceMessages list, the same text goes to the warn log instead.
				if (traceMessages != null) {				
					traceMessages.add("Archived company_sr_service.id=" + companyService.getId() + ". Renewed company_sr_service.id=" + ret.getId());
				} else {
					logger.warn("Archived company_sr_service.id=" + companyService.getId() + ". Renewed company_sr_service.id=" + ret.getId());
				}				
					
				Boolean turnOffDemo = false;				
				// The first paid renewal of a demo company ends its demo. The database row is
				// updated with retries, and the in-memory company is changed too, so later steps
				// in this call (the pricing in buildPaymentPlanWithResult) see it as not in demo.
				if (company.getDemo() == 1) {
					// Se l'azienda √® in demo la imposta come non demo
					turnOffDemo = true;
				}			
				
				if (turnOffDemo) {				
					query = "update " + CommonCore.DB_MASTER + ".company set demo=0 where id=:company";
					masterBaseDao.retryUpdateQuery(query, params, RetryDto.getDefault());				
					
					// Si aggiorna anche l'oggetto in memoria
					company.setDemo(0);
					
					// Traccia la conversione a pagamento
					CommonCore.trackAdWords(masterBaseDao, company, "subscribe");
				} else {
					// Traccia il rinnovo
					CommonCore.trackAdWords(masterBaseDao, company, "renew");
				}
															
				//	Controlla se dopo la chiusura c'√® qualche importo da pagare oppure no.
				if (Boolean.TRUE.equals(createPaymentPlan) && companyServiceRenewal.needPaymentPlan()) {
				
					// Recupera il piano di pagamento e lo processa
					PaymentPlanResult planResult = buildPaymentPlanWithResult(dbDao, masterBaseDao, translationDao, company, ret, Boolean.FALSE, null);
					if (traceMessages != null) {
						traceMessages.add("Payment plan context " + planResult.getPlanCombination().toString());
					}
					List<Payment> lst = planResult.getPlan();
					if (!CollectionUtils.isEmpty(lst)) {
						// Each payment is inserted one by one. The trace below reads p.getId(),
						// which assumes insertItem sets the generated id on the object.
						lst.forEach(p -> masterBaseDao.insertItem(p, Payment.class));
						if (traceMessages != null) {
							traceMessages.add("Inserted payment=" + lst.stream().map(p->p.getId().toString()).collect(Collectors.joining(";")));
						} else {
							logger.warn("Inserted payment=" + lst.stream().map(p->p.getId().toString()).collect(Collectors.joining(";")));
						}
					} else {
						if (traceMessages != null) {
							traceMessages.add("No payment due for company_sr_service.id=" + ret.getId());
						} else {
							logger.warn("No payment due for company_sr_service.id=" + ret.getId());
						}
					}
				}
				
		    } else {
		    	if (traceMessages != null) {
		    		traceMessages.add("Updated company_sr_service.id=" + ret.getId());
		    	} else {
					logger.warn("Updated company_sr_service.id=" + ret.getId());
				}	    	
		    }
		} 		
		
		return ret;
	}
	
	/**
	 * Calcola il numero di giorni ogni quanto devono essere fatta una rata tra la data di fatturazione del servizio
	 * @param companyService
	 * @param numInstallments number of configured installment
	 * @param startingDelayDays number of days between activation date and first installment due date
	 * @return
	 */
	public static Integer calculateInstallmentsBillingCycleDays (Company_sr_service companyService, Integer numInstallments, Integer startingDelayDays) {
		Integer cycleDays = 0;
		if (numInstallments > 0) {
			Date firstDueDate = calculateFirstInstallmentDueDate(companyService, startingDelayDays);
			if (firstDueDate.before(companyService.getExpiration_date())) {
				Instant startTime = firstDueDate.toInstant();
				Instant endTime = companyService.getExpiration_date().toInstant();
				// The days from the first due date to expiration are split evenly and the
				// remainder is dropped. Example: 95 days over 3 installments gives 31. If the
				// first due date is not before expiration, or numInstallments is 0 or less, the
				// result is 0. A null numInstallments throws.
				cycleDays = ((int) ChronoUnit.DAYS.between(startTime, endTime)) / numInstallments;
			}
		}
		return cycleDays;		
	}
	
	/**
	 * Calcola quando deve essere pagata la prima rata di riscatto servizio
	 * @param companyService
	 * @param startingDelayDays
	 * @return
	 */
	public static Date calculateFirstInstallmentDueDate(Company_sr_service companyService, Integer startingDelayDays) {
		// The first due date is activation plus the delay, capped at the expiration date, so it
		// never falls after the service ends.
		Date firstDueDate = CommonUtils.dateAddDay(companyService.getActivation_date(), startingDelayDays);
		
		// La prima scadenza non pu√≤ superare la data di scadenza del servizio
		if(firstDueDate.after(companyService.getExpiration_date())) {
			firstDueDate = companyService.getExpiration_date();
		}
		return firstDueDate;
	}
	
	public static Payment findNextInstallmentPaymnet (MasterBaseDao masterBaseDao,Company_sr_service companyService) {
		Payment nextInstallment;
		// The query selects the earliest pending prepaid installment of the service. It returns
		// whatever getQueryItem gives when no row matches.
		nextInstallment = (Payment)masterBaseDao.getQueryItem("select * from " + CommonCore.DB_MASTER + ".payment where  company_sr_service="+companyService.getId()+" and billing_type = '"+Payment.BILLING_TYPE.prepaid.toString()+"' and status = '"+Payment.STATUS.pending.toString()+"' order by due_date ASC limit 1",Payment.class);
		return nextInstallment;
	}
	
	/**
	 * Calcola la prima scadenza pay per use del servizio
	 * @param companyService
	 * @param billingPeriodMonth
	 * @return
	 */
	public static Date calculateFirstPayPerUseDueDate(Company_sr_service companyService, Integer billingPeriodMonth) {
		// The first due date is one billing period after billing start, clamped by
		// calculateNextPayPerUseDueDate.
		Date endDueDate = calculateNextPayPerUseDueDate(companyService, companyService.getBilling_start_date(), billingPeriodMonth);
		return endDueDate;
	}
	
	/**
	 * Calcola la prossima data di scadenza partendo da quella indicata.
	 * Se la data calcolata √® precedente ad adesso restituisce la data attuale,
	 * se √® successiva alla data di fine fatturazione del servizio restituisce quest'ultima 
	 * @param companyService
	 * @param startingDate
	 * @param billingPeriodMonth
	 * @return
	 */
	public static Date calculateNextPayPerUseDueDate(Company_sr_service companyService, Date startingDate, Integer billingPeriodMonth) {
		// The result is always clamped into the range now..billing_end_date, and the end clamp is
		// applied last. If billing_end_date is already in the past, it is returned even though it
		// is before now.
		Date endDueDate = CommonUtils.dateAddMonth(startingDate, billingPeriodMonth);
		Date now = new Date();
		
		// Controlla che la data di scadenza calcolata non sia prima di adesso
		if (endDueDate.before(now)) {
			// Assegna la data di adesso
			endDueDate = now;			
		}		
		if(endDueDate.after(companyService.getBilling_end_date())) {
			endDueDate = companyService.getBilling_end_date();
		}
		return endDueDate;
	}
	
	public static Date nextExpectedPayPerUseDueDate(Date startingDate,Company_sr_service companyService, Integer billingPeriondMonth) {
		if(startingDate==null) {
			startingDate = new Date();
		}
		Date nextPayPerUseDue = companyService.getBilling_start_date();
		// The date steps forward from billing_start_date by whole periods until it is not before
		// startingDate. Example: start Jan 10, period 1, startingDate Mar 5 gives Apr 10. A null
		// startingDate means now. A billing period of 0 or less never moves the date, so the loop
		// would not end.
		while(startingDate.after(nextPayPerUseDue)) {
			nextPayPerUseDue = CommonUtils.dateAddMonth(nextPayPerUseDue, billingPeriondMonth);
		}
		return nextPayPerUseDue;
	}
	
	/**
	 * Genera una transazione di pagamento raggruppando tutti i debiti
	 * @param masterBaseDao
	 * @param company
	 * @param debits
	 * @return
	 */
	public static Payment_transaction generatePaymentTransaction(MasterRWBaseDao masterBaseDao, Company company, List<Payment> debits) {
		
		// The sum is done in BigDecimal so that repeated double addition does not drift; only the
		// final total is turned back into a double. An empty list gives 0.0. A payment with a null
		// amount throws here.
		Double totalDebit = debits
			.stream()
			.map(d-> BigDecimal.valueOf(d.getAmount()))
			.reduce(BigDecimal.ZERO, BigDecimal::add)
			.doubleValue();		 
		
		// Cerca prima di tutto se i debiti hanno qualche payment transaction associata
		Payment_transaction credit = null;
		// Throws if the debits point at more than one distinct transaction. Debits with no
		// transaction are ignored, so a mix of bound and unbound debits is still accepted.
		Long creditId = getUniquePaymentTransaction(debits);
		if (creditId != null) {
			// Assumes the id still exists; a missing row makes getStatus() throw below.
			Payment_transaction lastCredit = (Payment_transaction)masterBaseDao.getQueryItem("select * from sr_master.payment_transaction where id=" + creditId, Payment_transaction.class);
			// Controlla se il pagamento √® ancora pending (non pagato) oppure se √® ok (gi√† pagato)
			if (lastCredit.getStatus().equals(Payment_transaction.STATUS.ok)) {						
				// Non aggiorna la transazione in quanto gi√† resa persistente
				if(DoubleMath.fuzzyCompare(BigDecimal.valueOf(totalDebit).setScale(2, RoundingMode.HALF_UP).doubleValue(), 
						BigDecimal.valueOf(lastCredit.getAmount()).setScale(2, RoundingMode.HALF_UP).doubleValue(), 0.01)!=0) { 
					// Non dovrebbe mai accadere in quanto non sono possibili aggiunte di pagamenti in stato = ok
					logger.warn("The payment " + lastCredit.getId() + " is in status=ok but has credit=" + lastCredit.getAmount() + " <> debit=" + totalDebit);
					
					// Restituisce l'eccezione in quanto c'√® qualche problema grosso e va verificato bene altrimenti
					// si rischia di addebitare pi√Ļ volte i clienti
					String msg = "La company " + company.getId() + " ha gi√† il pagamento " + lastCredit.getId() + " completato con successo il cui credito=" + lastCredit.getAmount() + " NON coincide con il totale da pagare=" + totalDebit + ". La procedura di pagamento in questo caso si ferma per evitare doppi addebiti. Occorre verificare ed eventualmente bonificare la situazione"; 
					// The last argument is Boolean.FALSE; its meaning is defined by
					// PaymentException. The message is in Italian and says processing stops to
					// avoid charging the customer twice.
					throw new PaymentException("PAYMENT_TRANSACTION_EXISTS_WITH_DIFFERENT_AMOUNT", "payment", msg, Boolean.FALSE );
				} else {
					logger.warn("The payment " + lastCredit.getId() + " is already in status=ok and has credit=" + lastCredit.getAmount() + " equals to debit=" + totalDebit);
					// An ok transaction with a matching amount is reused. The update below still
					// rewrites its amount, transaction_date and modified, but the status stays ok.
					credit = lastCredit;
				}
			} else if (lastCredit.getStatus().equals(Payment_transaction.STATUS.pending)) {
				// A pending transaction is reused and its amount is replaced with the current
				// debit total. Any other status, such as failed, leaves credit null, so a new
				// transaction is inserted and the debits move to it.
				credit = lastCredit;
			} 
		}

		// A new transaction starts as pending with payment method none and an empty JSON object as
		// extra_info. It is inserted before the debits are bound, because bindPaymentTransaction
		// needs its id.
		if (credit == null) {
			credit = new Payment_transaction();
			credit.setExtra_info("{}");
			credit.setCompany(company.getId());
			credit.setCreated(new Date());
			credit.setAmount(totalDebit);
			credit.setCurrency("EUR");
			credit.setModified(new Date());
			credit.setPayment_method(Payment_transaction.PAYMENT_METHOD.none);
			credit.setStatus(Payment_transaction.STATUS.pending);
			credit.setTransaction_date(new Date());
			masterBaseDao.insertItem(credit, Payment_transaction.class);				
		} else {
			credit.setAmount(totalDebit);
			credit.setTransaction_date(new Date());
			credit.setModified(new Date());
			masterBaseDao.updateItem(credit.getId(), credit, Payment_transaction.class);
		}
		
		// Assegna per tutti i pagamenti vecchi e pending la nuova transaction
		bindPaymentTransaction(masterBaseDao, debits, credit.getId(), Boolean.TRUE);
		
		return credit;		
	}
	
	/**
	 * Associa ai payment indicati il paymentTransaction indicato
	 * @param masterBaseDao
	 * @param payments
	 * @param creditId
	 * @param historicize indica se deve salvare un'informazione sulla vecchia transaction
	 */
	public static void bindPaymentTransaction(MasterRWBaseDao masterBaseDao, List<Payment> payments, Long creditId, Boolean historicize) {

		List<String> filters = new ArrayList<>(Arrays.asList("payment_transaction", "modified"));
		
		for (Payment d : payments) {
			Long previousTransaction = d.getPayment_transaction();
			
			// History is written only when the payment was already bound to a different
			// transaction. A first binding, or rebinding to the same id, leaves trace_info
			// untouched. compareTo(creditId) assumes creditId is not null whenever a previous
			// transaction exists.
			if (Boolean.TRUE.equals(historicize) && previousTransaction != null && previousTransaction.compareTo(creditId) != 0) {
				ArrayNode traces = null;
				try {
					// trace_info is expected to be a JSON array. A null value or any parse failure
					// starts a new empty array, so older unreadable content is replaced, not kept.
					traces = om.readValue(d.getTrace_info(), ArrayNode.class);
				}
				catch (Exception ex) {
					traces = om.createArrayNode();				
				}
				
				// Recupera la transaction e le relative info
				Payment_transaction pt = (Payment_transaction)masterBaseDao.getItem(previousTransaction, Payment_transaction.class);
				PaymentTransactionExtraInfo extraInfo = new PaymentTransactionExtraInfo(pt);
				String error = "";
				if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.errorCode)) {
					error += "[" + extraInfo.getProperty(PaymentTransactionExtraInfo.Property.errorCode, "") + "]";
				}
				if (extraInfo.hasProperty(PaymentTransactionExtraInfo.Property.errorMessage)) {
					error += extraInfo.getProperty(PaymentTransactionExtraInfo.Property.errorMessage, "");
				}
								
				Map<String, String> objectData = new HashMap<>();
				objectData.put("_payment_id_", pt.getId().toString());
				objectData.put("_payment_status_", pt.getStatus().toString());
				objectData.put("_payment_error_", error);
				traces.add(CommonUtils.jsonLocalizedMessageAsNode(CommonCore.PAYMENT_HISTORY_CONTEXT, "tr_payment_history", objectData));		
				d.setTrace_info(traces.toString());
				
				// This adds the same column name once per historicized payment, so the list can
				// hold "trace_info" more than once. All payments are then updated with the
				// combined column list, including those whose trace_info did not change.
				filters.add("trace_info");
			} 
			
			d.setPayment_transaction(creditId);
			d.setModified(new Date());			
		}
		// Only the columns listed in filters are written; status and amount are never touched
		// here.
		masterBaseDao.retryUpdateItems(payments, Payment.class, filters);		
	}
	
	public static void registerPaymentTransaction(MasterRWBaseDao masterBaseDao, List<Payment> debits, Payment_transaction credit) {
		registerPaymentTransaction(masterBaseDao,debits,credit,null);
	}
	
	public static void registerPaymentTransaction(MasterRWBaseDao masterBaseDao, List<Payment> debits, Payment_transaction credit, Date transactionDate) {
		// Aggiorna la transaction e tutti i pagamenti associati al nuovo stato
		credit.setStatus(Payment_transaction.STATUS.ok);
		// A null transactionDate means "now".
		credit.setTransaction_date(transactionDate!=null?transactionDate:new Date());
		credit.setModified(new Date());
		masterBaseDao.retryUpdateItem(credit.getId(), credit, Payment_transaction.class);
		
		// Imposta tutti i pagamenti come ok in modo da non renderli pi√Ļ visibili nei pagamenti futuri
		for (Payment d : debits) {
			// Aggiorna il pagamento come ok
			d.setStatus(Payment.STATUS.ok);
			d.setModified(new Date());
		}
		// Only status and modified are written. Setting a payment to ok keeps it out of later
		// lookups that select pending payments.
		masterBaseDao.retryUpdateItems(debits, Payment.class, Arrays.asList("status", "modified"));						
	}
	
	/**
	 * Normalizza le date del company_sr_service
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @return
	 */
	public static List<String> normalizeCompanyService(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService) {
		List<String> fieldsModified = new ArrayList<>();
		
		// billing_end_date is forced to expiration_date, and billing_start_date is forced to
		// activation_date, whenever they are null or differ. This matches the equality rule in
		// checkCompanyServiceIntegrity. A null expiration_date or activation_date throws here.
		if (companyService.getBilling_end_date() == null || companyService.getExpiration_date().compareTo(companyService.getBilling_end_date()) != 0) {
			companyService.setBilling_end_date(companyService.getExpiration_date());
			fieldsModified.add("billing_end_date");
		}
		
		if (companyService.getBilling_start_date() == null || companyService.getActivation_date().compareTo(companyService.getBilling_start_date()) != 0) {
			companyService.setBilling_start_date(companyService.getActivation_date());
			fieldsModified.add("billing_start_date");
		}
		
		// An id of 0 marks a service that has not been saved yet. It is bound to the company and
		// initialized through the renew service before the due dates are adjusted.
		if (companyService.getId() == 0) {
			// Servizio nuovo: imposta la company e lo inizializza
			companyService.setCompany(company.getId());
			initCompanyService(masterBaseDao, company, companyService);			
		}

		// Assumes sr_service exists for this id; a missing row makes the next line throw.
		Sr_service service = (Sr_service)masterBaseDao.getQueryItem("select * from sr_master.sr_service where id=" + companyService.getSr_service(), Sr_service.class);
		// Services with no billing period have a single due window equal to the activation window.
		// Other services only have their due window clamped: end_due_date is capped at
		// billing_end_date, then start_due_date is capped at end_due_date. This order keeps start
		// <= end. Both due dates must already be set on this path.
		if (service.getBilling_period() == null || Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period())) {
			companyService.setEnd_due_date(companyService.getExpiration_date());
			fieldsModified.add("end_due_date");
			companyService.setStart_due_date(companyService.getActivation_date());
			fieldsModified.add("start_due_date");
		} else {
			// Controlla se la fine fatturazione √® sforata rispetto alla fine attivazione
			if (companyService.getEnd_due_date().after(companyService.getBilling_end_date())) {
				companyService.setEnd_due_date(companyService.getBilling_end_date());
				fieldsModified.add("end_due_date");
			}
			if (companyService.getStart_due_date().after(companyService.getEnd_due_date())) {
				companyService.setStart_due_date(companyService.getEnd_due_date());
				fieldsModified.add("start_due_date");
			}
		}
		
		// Returns the names of the changed columns so the caller can update only those. A name can
		// appear twice if a due date changed in both branches.
		return fieldsModified;
	}
	
	/**
	 * Compara due date fino ad arrivare alla granularit√† al minuto ignorando i secondi
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static int compareDatesToMinutes(Date d1, Date d2) {
		// Truncation is on the UTC instant, so 10:15:59 and 10:15:00 compare equal, while 10:15:59
		// and 10:16:00 do not. Both dates must be non-null.
		long epochSeconds1 = d1.toInstant().truncatedTo(ChronoUnit.MINUTES).getEpochSecond();
		long epochSeconds2 = d2.toInstant().truncatedTo(ChronoUnit.MINUTES).getEpochSecond();
		if (epochSeconds1 > epochSeconds2) {
			return 1;
		}
		else if (epochSeconds1 < epochSeconds2) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Verifica se il piano di pagamento deve essere ricalcolato perch√® durante la modifica
	 * del servizio √® stata cambiata qualche data o qualche prezzo che comporta il ricalcolo del piano di pagamento
	 * @param masterBaseDao
	 * @param companyService
	 * @return
	 */
	public static Boolean checkNeedRebuildPaymentPlan(MasterRWBaseDao masterBaseDao, Company_sr_service companyService) {
		Boolean ret = false;
		Sr_service service = (Sr_service)masterBaseDao.getQueryItem("select id, code, prepaid from sr_master.sr_service where id=" + companyService.getSr_service(), Sr_service.class);
		// Only prepaid services are checked; every other payment system returns false. The stored
		// row is reread because companyService holds the edited, unsaved values.
		if (Sr_service.PAYMENT_SYSTEM.prepaid == service.getPrepaid()) {		
			Company_sr_service prevCompanyService = (Company_sr_service)masterBaseDao.getQueryItem("select * from sr_master.company_sr_service where id=" + companyService.getId(), Company_sr_service.class);
			// Controlla che nel servizio siano stati modificati prezzi o date per capire se ho bisogno di ricalcolare il piano di pagamento
			if (!companyService.getPrice_overwrite().equals(prevCompanyService.getPrice_overwrite())
					|| !companyService.getDiscount().equals(prevCompanyService.getDiscount())
					|| !companyService.getDiscount_price_min().equals(prevCompanyService.getDiscount_price_min())				
					|| compareDatesToMinutes(companyService.getActivation_date(), prevCompanyService.getActivation_date()) > 0
					|| compareDatesToMinutes(companyService.getExpiration_date(), prevCompanyService.getExpiration_date()) < 0
					|| compareDatesToMinutes(companyService.getBilling_start_date(), prevCompanyService.getBilling_start_date()) > 0
					|| compareDatesToMinutes(companyService.getBilling_end_date(), prevCompanyService.getBilling_end_date()) < 0			
					) {
				ret = true;
			}
		}
					
		return ret;
	}
	
	/**
	 * Inizializza il company_sr_service per il relativo company tramite il servizio di rinnovo.
	 * 
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 */
	public static void initCompanyService(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService) {
		IRenewService renewService = RenewServiceFactory.buildForInit(masterBaseDao, company, companyService);
		companyService = renewService.init();
	}
		
	/**
	 * Controlla se le impostazioni del company_sr_service siano consistenti
	 *
	 * @param masterBaseDao
	 * @param companyBaseDao
	 * @param company
	 * @param companyService
	 */
	public static void checkCompanyServiceIntegrity(MasterRWBaseDao masterBaseDao, CompanyBaseDao companyBaseDao, Company company, Company_sr_service companyService) {
		Sr_service service = (Sr_service)masterBaseDao.getQueryItem("select id, code, prepaid, billing_period, period, price_variable_rule from sr_master.sr_service where id=" + companyService.getSr_service(), Sr_service.class);
		List<PaymentSettingsErrorDetail> errors = new ArrayList<>();
				
		// Controlla se le date pi√Ļ importante sono valorizzate
		if (companyService.getActivation_date() == null || companyService.getExpiration_date() == null || companyService.getBilling_start_date() == null || companyService.getBilling_end_date() == null
				|| companyService.getStart_due_date() == null || companyService.getEnd_due_date() == null) {
			throw new PaymentSettingsException("NOT_VALID_SETTINGS", "service", "company_sr_service dates cannot be null");
		}
			
		// Each check adds an error instead of throwing, so every problem is reported together at
		// the end. Only missing dates throw immediately, because the comparisons below need them.
		if (companyService.getActivation_date().compareTo(companyService.getExpiration_date()) >= 0) {
			errors.add(new PaymentSettingsErrorDetail( CompanyServiceNotifications.CODE.notValidSettings, "activation_date must be before expiration_date"));
		}
		if (companyService.getBilling_start_date().compareTo(companyService.getBilling_end_date()) >= 0) {
			errors.add(new PaymentSettingsErrorDetail( CompanyServiceNotifications.CODE.notValidSettings, "billing_start_date must be before billing_end_date"));
		}
		if (companyService.getStart_due_date().compareTo(companyService.getEnd_due_date()) >= 0) {
			errors.add(new PaymentSettingsErrorDetail( CompanyServiceNotifications.CODE.notValidSettings, "start_due_date must be before end_due_date"));
		}
		
		// Controlla se le date sono incluse tra quelle di attivazione/scadenza servizio
		if (companyService.getBilling_start_date().before(companyService.getActivation_date()) ||
				companyService.getBilling_end_date().after(companyService.getExpiration_date())) {
			errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "billing dates must be included between activation dates"));
		}	
		// This stricter rule, that billing dates must equal the activation dates, is checked
		// together with the inclusion rule above. A billing window that is strictly inside the
		// activation window therefore reports one error, and a window outside it reports both.
		if (companyService.getBilling_start_date().compareTo(companyService.getActivation_date()) != 0 ||
				companyService.getBilling_end_date().compareTo(companyService.getExpiration_date()) != 0) {
			errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "billing dates must be equal to activation dates"));
		}	
				
		if (service.getBilling_period() != null && !Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period())) {
			// Controlla se le date di inizio/fine fatturazione siano contenute nel range delle due date di billing
			if (companyService.getStart_due_date().before(companyService.getBilling_start_date()) ||
					companyService.getEnd_due_date().after(companyService.getBilling_end_date())) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "start_due_date/end_due_date must be included in billing dates range"));
			}	
			// A FLAT pricing type is valid only when billing_period is null or none.
			if (companyService.getPricing_type() != null && Company_sr_service.PricingTypeEnum.flat.getValue() == companyService.getPricing_type().intValue()) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "the pricing_type is set as FLAT but billing_period is not NONE"));
			}
		} else {
			// Controlla se le date di inizio/fine fatturazione siano uguali alle date di attivazione/scadenza
			if (!companyService.getStart_due_date().equals(companyService.getActivation_date()) ||
					!companyService.getEnd_due_date().equals(companyService.getExpiration_date())) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "start_due_date/end_due_date must be equal to validation dates"));
			}
		}
		
		// A FLAT pricing type needs a non-zero price_overwrite, because
		// buildPaymentForCompanyServiceV3 only uses the dedicated price when it is not zero.
		if (companyService.getPrice_overwrite() == 0.0 && companyService.getPricing_type() != null && Company_sr_service.PricingTypeEnum.flat.getValue() == companyService.getPricing_type().intValue()) {
			errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "the pricing_type is set as FLAT but price_overwrite = 0"));
		}
		
		// Controlla il service
		if ("total_order_price_catalog".equalsIgnoreCase(service.getPrice_variable_rule())) {
			// Controlla che la lista di cataloghi non sia vuota
			CompanyServiceSetting csSetting = companyService._settingAsPojo();
			if (CollectionUtils.isEmpty(csSetting.getCatalogId())) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.serviceMustHaveAtLeastOneCatalog, "Service must have at least one catalog selected"));
			} else {
				MapSqlParameterSource params = new MapSqlParameterSource();
				params.addValue("ids", csSetting.getCatalogId());
				
				// Controlla che i cataloghi esistano
				String query = "select count(*) FROM catalog where id in(:ids)";
				Long count = companyBaseDao.getQueryLongItem(query, params);
				if (count == 0) {
					errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "Service has no valid catalog selected"));
				}
			}
		} else {
			// Il servizio non deve avere cataloghi
			CompanyServiceSetting csSetting = companyService._settingAsPojo();
			if (!CollectionUtils.isEmpty(csSetting.getCatalogId())) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.notValidSettings, "Service should NOT have any catalog selected"));
			}
		}
		
		// Controlla se il servizio √® un bundle ed in caso controlla se la durata sia corretta
		if (Sr_service.retrieveServicesBundle().stream()
			.map(Sr_service.CODE::getCode)
			.collect(Collectors.toList())
			.contains(service.getCode())) {
			
			Instant start = companyService.getActivation_date().toInstant();
			// Arrotonda per eccesso l'expiration date all'ora
			Instant end = DateUtils.ceiling(companyService.getExpiration_date(), 10).toInstant();
			Duration duration = Duration.between(start, end);
			
			// period is compared as a number of days.
			if (duration.toDays() < service.getPeriod()) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.bundleDurationLessThenExpected, "The duration of the bundle is " + duration.toDays() + " which is less then expected (" + service.getPeriod() + " days)"));
			}
		}
				
		if (!CollectionUtils.isEmpty(errors)) {
			throw PaymentSettingsException.buildSettingsException("NOT_VALID_SETTINGS", "service", errors);
		}
	}
	
	/**
	 * Controlla se le impostazioni dei pagamenti di un servizio siano consistenti
	 *
	 * @param masterBaseDao
	 * @param company
	 * @param companyServiceId
	 */
	public static void checkPaymentPlanIntegrity(MasterRWBaseDao masterBaseDao, Company company, Long companyServiceId) {
		Company_sr_service companyService = (Company_sr_service)masterBaseDao.getQueryItem("select * from sr_master.company_sr_service where id=" + companyServiceId, Company_sr_service.class);		
		checkPaymentPlanIntegrity(masterBaseDao, company, companyService);
	}
	
	/**
	 * Controlla se le impostazioni dei pagamenti di un servizio siano consistenti
	 *
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 */
	public static void checkPaymentPlanIntegrity(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService) {
		checkPaymentPlanIntegrity(masterBaseDao, company, companyService, Boolean.TRUE);
	}
	
	/**
	 * Controlla se le impostazioni dei pagamenti di un servizio siano consistenti
	 *
	 * @param masterBaseDao
	 * @param company
	 * @param companyService
	 * @param fix
	 */
	public static void checkPaymentPlanIntegrity(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService, Boolean fix) {
		
		List<PaymentSettingsErrorDetail> errors = new ArrayList<>();
		
		PricingContext pricingContext = PricingContextBuilder.buildForPrice(masterBaseDao, company, companyService);			
		// Only prepaid services are checked; for any other payment system the method returns with
		// no errors.
		if (Sr_service.PAYMENT_SYSTEM.prepaid.equals(pricingContext.getService().getPrepaid())) {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", companyService.getCompany());
			args.addValue("company_sr_service", companyService.getId());
			args.addValue("expiration_date", companyService.getExpiration_date());
			// Prepaid installments may not fall due after the service expires. The count uses a
			// strict > on due_date.
			String query = "SELECT count(*)  FROM sr_master.payment WHERE company = :company and company_sr_service = :company_sr_service and billing_type='" + Payment.BILLING_TYPE.prepaid.toString() + "' and due_date > :expiration_date";
			
			// Se la data di scadenza √® superiore alla data di scadenza del servizio, allora il pagamento √® da correggere
			Long count = masterBaseDao.getQueryLongItem(query, args);
			if (count > 0) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.dueDateAfterExpirationDate, "One or more payments have due_date > expiration_date"));
			}
			
			// Controlla se il costo totale √® uguale al costo del servizio
			args.addValue("status", Arrays.asList(Payment.STATUS.ok.toString(), Payment.STATUS.pending.toString()));
			query = "SELECT *  FROM sr_master.payment WHERE company = :company and company_sr_service = :company_sr_service and billing_type='" + Payment.BILLING_TYPE.prepaid.toString() + "' and status in (:status) order by due_date asc";
			
			List<Payment> debits = masterBaseDao.getQueryItems(query, Payment.class,  args);
			
			// Se non esistono pagamenti di riscatto allora qualcosa non funziona
			if (CollectionUtils.isEmpty(debits)) {
				errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.serviceBundleHasNoInstallments, "The bundle service has no installments configured"));
			} else {				
								
				// Converte in double i subtotali e controlla la differenza tra i due
				boolean evaluatePriceNoVat = !CommonUtils.applyVAT(company) 
						|| debits.stream().anyMatch(p -> {
							PaymentExtraInfo ei = new PaymentExtraInfo(p);							
							return Double.compare(ei.getProperty(PaymentExtraInfo.Property.vatPerc, 0.0), 0.0) == 0;
						});
				Double d = debits.stream()
						.mapToDouble(p-> {
							if (evaluatePriceNoVat) {
								PaymentExtraInfo ei = new PaymentExtraInfo(p);		
								return ei.getProperty(PaymentExtraInfo.Property.totalSrNoVat, p.getAmount()) - p.getRefund_price();
							} else {
								return p.getAmount() - p.getRefund_price();
							}
							})
						.sum();				
				
				if(evaluatePriceNoVat) {
					pricingContext.setVatPerc(0.0);
				}
				
				IPaymentPlan plan = PaymentPlanFactory.buildForPrice(pricingContext, company);
				Double calculatedAmount = plan.getFinalAmount();
				
				// Confronta l'importo calcolato con quello fatturato con una tolleranza di 1
				if(DoubleMath.fuzzyCompare(BigDecimal.valueOf(calculatedAmount).setScale(2, RoundingMode.HALF_UP).doubleValue(), BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue(), 1) > 0) {								
					String msg = "The amount billed %f is LOWER than the computed quotation of the service %f (Payment used: %s, Price with VAT: %s)".formatted(
							d,
							calculatedAmount,							
							debits.stream().map(p -> p.getId().toString()).collect(Collectors.joining(",")),
							evaluatePriceNoVat? "false" : "true"
								);
					
					if(!CollectionUtils.isEmpty(plan.getTraceMessages())) {
						msg += "\n" + plan.getTraceMessages().stream().collect(Collectors.joining("\n"));
					}
					
					errors.add(new PaymentSettingsErrorDetail(CompanyServiceNotifications.CODE.totalAmountExceedsQuote, msg));
				}
				
				// Controlla se devo riassegnare il progressivo oppure no
				if (Boolean.TRUE.equals(fix) && !CollectionUtils.isEmpty(debits)) {
					for (int i = 0; i < debits.size(); i++) {
						Payment  p = debits.get(i);
						PaymentExtraInfo ei = new PaymentExtraInfo(p);
						ei.setProperty(PaymentExtraInfo.Property.numInstallment, i + 1);
						ei.update(p);
						p.setModified(new Date());
					}
					
					masterBaseDao.retryUpdateItems(debits, Payment.class, Arrays.asList("extra_info", "modified"));
				}
			}
		}
		
		if (!CollectionUtils.isEmpty(errors)) {
			throw PaymentSettingsException.buildSettingsException("NOT_VALID_SETTINGS", "payment", errors);
		}
	}	
	
	/**
	 * Arrotonda l'importo a due decimali (HALF_UP)
	 */
	public static double roundAmount(double amount) {
		// Uses BigDecimal.valueOf, so rounding works on the decimal text of the double: 2.675
		// becomes 2.68.
		return BigDecimal.valueOf(amount)
		.setScale(2, RoundingMode.HALF_UP)
		.doubleValue();
	}
	
	public static int compareAmount(Double d1, Double d2) {
		// Both values are rounded to cents, then compared with a tolerance of 0.01, so 10.00 and
		// 10.01 count as equal. A null argument throws.
		return DoubleMath.fuzzyCompare(BigDecimal.valueOf(d1).setScale(2, RoundingMode.HALF_UP).doubleValue(), 
				BigDecimal.valueOf(d2).setScale(2, RoundingMode.HALF_UP).doubleValue(), 0.01);
	}
	
}
