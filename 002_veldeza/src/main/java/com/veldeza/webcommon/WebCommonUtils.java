/*
 * Adds to the inherited web helpers the operations the master web service needs on each request.
 * These are mail through the global smtp configuration, permission checks for modules and
 * marketplaces, marketplace account activation, detaching payments from company services,
 * translation of payment trace messages, Hubspot updates with an error mail, and a batched product
 * export. The bean is request scoped behind a class proxy, so its injected session manager answers
 * for the current request's company and account. Payment detaching must run inside a writable
 * master transaction opened by the caller. The export sets the database session's time locale
 * before reading and sets it back to en_US once all batches are read.
 */
package com.veldeza.webcommon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.Hubspot;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.ProfileDownloadResult;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.view.PaymentView;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The web service's request-scoped utility bean: everything of WebAppCommonUtils plus email
 * sending through the global smtp setting, marketplace account activation, Hubspot updates and the
 * payment and export helpers the controllers and DAOs share.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WebCommonUtils extends WebAppCommonUtils {

	private static final Logger logger = LoggerFactory.getLogger(WebCommonUtils.class);

	/** Rows read per query by getExportProductsWithLocale_withSeekPagination. */
	private static final int EXPORT_SEEK_BATCH = 5000;

	/**
	 * Supplies the current request's company and account. It gives the company database name and
	 * the requester recorded on queued activation requests.
	 */
	@Autowired
	private SessionManager sessionManager;

	/**
	 * Master database access, chosen among the DAO beans by qualifier.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterDao;

	@Autowired
	private CompanyBaseDao companyDao;

	@Autowired
	private CatalogDAO catalogDAO;

	@Autowired
	@Qualifier("commonUtils")
	private CommonUtils utils;

	/**
	 * The overloads wrap a single address in an array and pass a null plain-text alternative when
	 * none is given; all of them end in the five-argument form.
	 */
	public void sendEmail(String to, String subject, boolean html, String body) {
		sendEmail(new String[] { to }, subject, html, body, null);
	}

	public void sendEmail(String[] to, String subject, boolean html, String body) {
		sendEmail(to, subject, html, body, null);
	}

	public void sendEmail(String to, String subject, boolean html, String body, String text) {
		sendEmail(new String[] { to }, subject, html, body, text);
	}

	/**
	 * Sends through the smtp server of the global setting; text is the plain alternative of an
	 * html body.
	 */
	public void sendEmail(String[] to, String subject, boolean html, String body, String text) {
		// The smtp configuration is read again on every send. use_ssl and auth are integer flags,
		// and only the value 1 switches them on.
		SmtpConfig smtp = getGlobalSmtpConfiguration();
		CommonUtils.sendEmail(smtp.getHost(), Integer.toString(smtp.getPort()), smtp.getUse_ssl() == 1, smtp.getAuth() == 1,
				smtp.getUsername(), smtp.getPassword(), smtp.getFrom(), to, subject, html, body, text, null);
	}

	public String translate(String key, String context, Locale locale, Map<String, Object> args) {
		return utils.translate(key, context, locale, args);
	}

	public boolean checkPermission(ModuleEnum module) {
		return checkPermission(module.getCode());
	}

	public String addQueryFilters(Pagination pagination, MapSqlParameterSource args, List<String> exclusions, String defaultTable) {
		return addQueryFilters(pagination, args, exclusions, null, defaultTable);
	}

	public ProfileDownloadResult getProfileDownloadAsInputStream(ExportProfile profile, MetaDataBundle data) throws BaseException {
		return getProfileDownloadAsInputStream(profile, data, null);
	}

	/**
	 * Column names of a table of the session company's database.
	 */
	public List<String> getColumnsName(String table) {
		return getColumnsName(companyDao, sessionManager.getCompany().getDb_sr_company(), table);
	}

	public void setCatalogAsActive(Long catalogId) {
		catalogDAO.updateCatalogAsActive(catalogId);
	}

	/**
	 * A marketplace is allowed with the mp_all module or with the module mp_ followed by its code
	 * in lower case.
	 */
	public Boolean checkPermissionMarketplace(String marketplaceCode) {
		// Example: for the code "XY" the checks are mp_all, then mp_xy. A null code passes only
		// with mp_all.
		return checkPermission(ModuleEnum.mp_all.getCode())
				|| (marketplaceCode != null && checkPermission("mp_" + marketplaceCode.toLowerCase()));
	}

	public Boolean checkMarketplaceStatus(Company company) {
		return CommonCore.checkMarketplaceStatus(masterDao, company);
	}

	/**
	 * True when the company service is one of the given services.
	 */
	public boolean checkCompanyServiceType(Company_sr_service companyService, List<Sr_service.CODE> services) {
		// The service row is loaded by the id stored on the company service and matched by code.
		// If no row is found, the result is false.
		Sr_service service = masterDao.getItem(companyService.getSr_service(), Sr_service.class);
		return service != null && services.stream().anyMatch(s -> s.getCode().equals(service.getCode()));
	}

	public void sendMarketplaceAccountsActivation(Company company, List<Company_sr_service> companyServices, Boolean activate) {
		sendMarketplaceAccountsActivation(company, companyServices, activate, false);
	}

	/**
	 * Activates or suspends the company's accounts on the marketplaces that follow the company
	 * services (CommonCore.checkMarketplaceAccountsActivation). A null activate takes the current
	 * marketplace status; asRequest queues a company_maintainance run request instead of calling
	 * the drivers now. Failures are thrown as BaseException.
	 */
	public void sendMarketplaceAccountsActivation(Company company, List<Company_sr_service> companyServices, Boolean activate, boolean asRequest) {
		// A null activate follows the company's marketplace status, and a null status counts as
		// disabled.
		boolean enable = activate != null ? activate : Boolean.TRUE.equals(checkMarketplaceStatus(company));
		try {
			// The credentials to switch come from CommonCore. When there are none, nothing is
			// activated and no request is queued.
			List<Credential> credentials = CommonCore.checkMarketplaceAccountsActivation(masterDao, company, companyServices);
			if (credentials.isEmpty()) {
				return;
			}
			if (asRequest) {
				// The queued request records the company service ids (none for a null list), the
				// requesting account and the enable flag already resolved above.
				List<Long> ids = companyServices == null ? Collections.emptyList()
						: companyServices.stream().map(Company_sr_service::getId).collect(Collectors.toList());
				CommonCore.createMarketplaceAccountsActivationRequest(companyDao.toBaseDAO(), company, sessionManager.getAccountId(), ids, enable);
				return;
			}
			// Each credential is handed to its marketplace's driver. The callback returns null on
			// success, or a message naming the credential instead of throwing.
			CommonCore.sendMarketplaceAccountsActivation(masterDao, credentials, (marketplace, channel, credential) -> {
				try {
					CredentialBundle credentialBundle = new CredentialBundle();
					credentialBundle.setMarketplace(marketplace);
					credentialBundle.setChannel(channel);
					credentialBundle.setCredential(credential);
					MarketplaceDriver driver = MarketplaceDriver.getInstance(marketplace.getCode(), credentialBundle);
					if (enable) {
						driver.activateAccount();
					} else {
						driver.deactivateAccount();
					}
					return null;
				} catch (Exception e) {
					logger.error("Unable to {} credential {}", enable ? "activate" : "deactivate", credential.getId(), e);
					return "credential " + credential.getId() + ": " + e.getLocalizedMessage();
				}
			});
		} catch (BaseException e) {
			// BaseException from the helpers is rethrown unchanged so its code is kept; any other
			// failure is wrapped as MARKETPLACE_ACCOUNTS_ACTIVATION_ERROR.
			throw e;
		} catch (Exception e) {
			throw new BaseException("MARKETPLACE_ACCOUNTS_ACTIVATION_ERROR", "sr_company_ws.error.marketplace", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Payments of the company's valid services (or of the one given) with the billing types given
	 * lose their service link; with delete, those not paid yet are deleted instead.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void detachPaymentsFromCompanyServices(Long companyId, Long companyServiceId, List<Payment.BILLING_TYPE> billingTypes, Boolean delete) {
		// Propagation MANDATORY makes Spring reject a call without an open transaction, and this
		// check also rejects a read-only one. The delete and the update therefore run together in
		// the caller's writable transaction.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("company", companyId);
		args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		args.addValue("billing_types", billingTypes.stream().map(Enum::name).collect(Collectors.toList()));
		args.addValue("ok", Payment.STATUS.ok.name());
		// Only payments linked to this company's valid services match. The subquery also filters
		// by company, so a service id from another company matches nothing.
		String where = " company=:company and billing_type in (:billing_types) and company_sr_service in"
				+ " (select id from sr_master.company_sr_service where company=:company and archived=:archived";
		if (companyServiceId != null) {
			args.addValue("company_sr_service", companyServiceId);
			where += " and id=:company_sr_service";
		}
		where += ")";
		// The delete has to run before the update, because once company_sr_service is null the
		// unpaid rows no longer match the where clause. Example: with delete true, a payment whose
		// status is not ok is removed, while an ok one only loses its link.
		if (Boolean.TRUE.equals(delete)) {
			masterDao.retryUpdateQuery("delete from sr_master.payment where" + where + " and status <> :ok", args);
		}
		// modified is stamped with now(5), a timestamp with five fractional digits.
		masterDao.retryUpdateQuery("update sr_master.payment set modified=now(5), company_sr_service=null where" + where, args);
	}

	/**
	 * Fills trace_info_messages with the translated messages of each view's trace_info (a JSON
	 * array of localized messages); returns the same list.
	 */
	public List<PaymentView> elaboratePaymentViews(List<PaymentView> views) {
		if (views == null) {
			return views;
		}
		ObjectMapper mapper = new ObjectMapper();
		for (PaymentView view : views) {
			List<String> messages = new ArrayList<>();
			// A null or empty trace_info gives an empty message list. For malformed JSON a warning
			// is logged, and the messages read before the error are kept.
			if (view.getTrace_info() != null && !view.getTrace_info().isEmpty()) {
				try {
					for (JsonNode trace : mapper.readTree(view.getTrace_info())) {
						// Each array element is passed to the inherited translate as its JSON
						// text.
						messages.add(translate(trace.toString()));
					}
				} catch (Exception e) {
					logger.warn("Unable to read trace_info of payment view {}", view.getId(), e);
				}
			}
			view.setTrace_info_messages(messages);
		}
		return views;
	}

	public void hubspotUpdatePropertis(String email, Map<String, Object> properties) {
		hubspotUpdatePropertis(email, properties, Boolean.FALSE);
	}

	/**
	 * With rethrow the Hubspot error reaches the caller; otherwise it is mailed to the
	 * smtp-super-address and logged.
	 */
	public void hubspotUpdatePropertis(String email, Map<String, Object> properties, Boolean rethrow) {
		try {
			Hubspot.updateProperties(email, properties);
		} catch (Exception ex) {
			if (Boolean.TRUE.equals(rethrow)) {
				throw new BaseException("HUBSPOT_ERROR", "sr_company_ws.error.account", ex.getLocalizedMessage(), ex);
			}
			// Without rethrow the error only leads to notifyHubspotError, so the caller carries on
			// as if the update had succeeded.
			notifyHubspotError("update properties " + properties, email, ex);
		}
	}

	/**
	 * Errors here are not rethrown; they are mailed and logged like the update without rethrow.
	 */
	public void hubspotUpdateStatusAndProperties(String email, String newStatus, Map<String, Object> properties) {
		try {
			Hubspot.changeStatusAndProperties(email, newStatus, properties);
		} catch (Exception ex) {
			notifyHubspotError(newStatus + " " + properties, email, ex);
		}
	}

	/**
	 * The mail carries the message and the stack trace in pre blocks. Any error while building or
	 * sending the mail is logged and swallowed, so notifying does not throw.
	 */
	private void notifyHubspotError(String operation, String email, Exception ex) {
		try {
			String text = "<pre>hubspot error on " + operation + " for email  " + email + " : \n"
					+ ex.getMessage() + "\n" + "</pre>"
					+ "<pre>\n" + Throwables.getStackTraceAsString(ex) + "\n</pre>";
			sendEmail(getPropertyValueAsString("global", "smtp-super-address"), "Hubspot error", true, text);
			logger.error("error hubspot {} for {}", operation, email, ex);
		} catch (Exception e) {
			logger.error("error sending email", e);
		}
	}

	/**
	 * Product rows of the company database for an export profile, read in batches by descending
	 * id (each batch starts below the last id read) up to the pagination limit. Dates are kept,
	 * other values go through the profile field transform and numbers get the profile decimal
	 * separator.
	 */
	public MetaDataBundle getExportProductsWithLocale_withSeekPagination(CompanyBaseDao dbDao, Company company, ExportProfile profile,
			Pagination pagination, List<String> projections, Locale locale) throws BaseException {
		try {
			// lc_time_names sets the locale used by the database session for the day and month
			// names that date functions return in the projections.
			dbDao.getNamedJdbcTemplate().update("SET lc_time_names = :locale", new MapSqlParameterSource("locale", locale.toString()));
			MapSqlParameterSource args = new MapSqlParameterSource();
			// product.id is selected first as seek_id, so the row mapper starts at column 2 and
			// the remaining columns line up with the profile fields by position.
			String query = "SELECT product.id AS seek_id, "
					+ (CollectionUtils.isNotEmpty(projections) ? String.join(",", projections) : "product.*")
					+ " FROM " + company.getDb_sr_company() + ".product product WHERE product.id < :seek_id";
			String composed = addQueryFilters(pagination, args, new ArrayList<>(), "product");
			if (!composed.isEmpty()) {
				query += " AND " + composed;
			}
			query += " ORDER BY product.id DESC LIMIT :seek_limit";
			// With no pagination, or a limit of 0 or less, every row is read.
			long max = pagination != null && pagination.getLimit() > 0 ? pagination.getLimit() : Long.MAX_VALUE;
			List<SQLColumn> columns = new ArrayList<>();
			List<Map<String, Object>> products = new ArrayList<>();
			// Starting at Long.MAX_VALUE makes the first batch begin at the highest id; each later
			// batch asks for ids below the last one read.
			long seek = Long.MAX_VALUE;
			while (products.size() < max) {
				args.addValue("seek_id", seek);
				// Example: with a limit of 12000 the batches ask for 5000, 5000 and 2000 rows. The
				// loop also ends early when a batch comes back empty.
				args.addValue("seek_limit", (int) Math.min(EXPORT_SEEK_BATCH, max - products.size()));
				List<Map<String, Object>> batch = dbDao.getNamedJdbcTemplate().query(query, args, (rs, rowNum) -> {
					ResultSetMetaData rsmd = rs.getMetaData();
					Map<String, Object> row = new HashMap<>();
					for (int i = 2; i <= rsmd.getColumnCount(); i++) {
						String label = rsmd.getColumnLabel(i);
						// Column metadata is collected from the first row only and leaves out
						// seek_id, which is why one is subtracted from the column count.
						if (columns.size() < rsmd.getColumnCount() - 1) {
							SQLColumn column = new SQLColumn();
							column.setName(label);
							column.setAutoIncrement(rsmd.isAutoIncrement(i));
							column.setType(rsmd.getColumnTypeName(i));
							column.setTypeCode(rsmd.getColumnType(i));
							columns.add(column);
						}
						// Dates and datetimes keep their JDBC object; every other value is read as
						// a string.
						if (rsmd.getColumnTypeName(i).equals("DATE") || rsmd.getColumnTypeName(i).equals("DATETIME")) {
							row.put(label, rs.getObject(i));
						} else {
							String value = rs.getString(i);
							// Column i maps to profile field i-2. Columns beyond the profile's
							// fields pass through untransformed.
							if (i - 2 < profile.getFields().size()) {
								ExportProfileField field = profile.getFields().get(i - 2);
								value = exportFieldTransform(field, value);
								// Every dot in a numeric result is replaced by the profile's
								// separator; for example, 12.50 with a comma separator becomes
								// 12,50.
								if (NumberUtils.isNumber(value)) {
									value = value.replaceAll("\\.", profile.getDecimalSeparator());
								}
							}
							row.put(label, value);
						}
					}
					row.put("seek_id", rs.getLong(1));
					return row;
				});
				if (batch.isEmpty()) {
					break;
				}
				// Because of the descending order, the last row has the lowest id in the batch, so
				// it becomes the next seek bound. seek_id is then removed from the exported rows.
				seek = (Long) batch.get(batch.size() - 1).get("seek_id");
				batch.forEach(r -> r.remove("seek_id"));
				products.addAll(batch);
			}
			dbDao.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
			MetaDataBundle res = new MetaDataBundle();
			res.setMeta(columns);
			res.setData(products);
			return res;
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Unable to getExportProductsWithLocale_withSeekPagination", e);
			throw new BaseException("PRODUCT_EXPORT_ERROR", "sr_company_ws.error.products", e.getLocalizedMessage(), e);
		}
	}
}
