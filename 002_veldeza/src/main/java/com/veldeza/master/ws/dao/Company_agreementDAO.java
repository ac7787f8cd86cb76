/*
 * Reads and writes company agreement records in the master database and builds a JSON summary
 * comparing the current company's latest agreement with the agreement versions set in global
 * properties. Inserts and lookups go through the shared base DAO and turn its data-access and
 * checked failures into RuntimeException, with the company or id in the message.
 * getLastCompanyAgreement takes the company from the session and fetches its highest-id row.
 * getAgreementInfo merges that row with properties for six agreement kinds into acceptance and
 * mandatory flags. Methods without their own annotation use the class default: join the caller's
 * transaction or start a read-only one.
 */
package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company_agreement;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-level default for every method not annotated itself; both insert methods override it to
 * get a writable transaction.
 */
@Repository @Transactional(readOnly=true, transactionManager="sr_master_txManager", propagation=Propagation.REQUIRED)
public class Company_agreementDAO {
	
	private static final Logger logger = LoggerFactory.getLogger(Company_agreementDAO.class.getName());

	/**
	 * Supplies the company id of the current session; getLastCompanyAgreement returns null when
	 * there is none.
	 */
	@Autowired private SessionManager session;
	/**
	 * Source of the global property values (agreement texts, flags and valid-from dates) read by
	 * getAgreementInfo.
	 */
	@Autowired private WebCommonUtils commonUtils;
	/**
	 * Shared base DAO bean; getCompany_agreements sets pagination on it before each listing, so
	 * that setting lives on this bean rather than being passed per query.
	 */
	@Autowired @Qualifier("sr_master_baseDao") private MasterRWBaseDao dbDao;

	/**
	 * REQUIRES_NEW suspends any caller transaction and commits the insert on its own, even if the
	 * caller's transaction later rolls back.
	 */
	@Deprecated
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.REQUIRES_NEW)
	public Company_agreement insert(Company_agreement company_agreement) {
		return _insert(company_agreement);
	}

	/**
	 * MANDATORY makes Spring throw when no transaction is active, so callers must open one first;
	 * the insert then joins it.
	 */
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.MANDATORY)
	public Company_agreement insertTrxRequired(Company_agreement company_agreement) {
		// Joining could land in a read-only transaction, so this throws IllegalStateException when
		// TransactionsUtils reports the current one as read-only.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return _insert(company_agreement);
	}

	/**
	 * Shared body of both insert entry points; returns what insertItem gives back, and wraps both
	 * failure kinds in an unchecked exception naming the company so Spring's default rule rolls
	 * the transaction back.
	 */
	private Company_agreement _insert(Company_agreement company_agreement) {
		try {
			return dbDao.insertItem(company_agreement, Company_agreement.class);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to insert company_agreement for "+company_agreement.getCompany(), e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to insert company_agreement for "+company_agreement.getCompany(), e);
		}
	}

	/**
	 * Loads one record by primary key; what comes back for an unknown id is decided by getItem,
	 * while failures surface as RuntimeException carrying the id.
	 */
	public Company_agreement getCompany_agreement(Long id) {
		try {
			return dbDao.getItem(id, Company_agreement.class);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get company_agreement for "+id, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get company_agreement for "+id, e);
		}
	}

	/**
	 * Lists records matching the named parameters in args, limited by the given pagination.
	 */
	public List<Company_agreement> getCompany_agreements(MapSqlParameterSource args, Pagination pagination) {

		List<Company_agreement> company_agreements = null;

		try {
			// Pagination must be set before getItems, which reads it from the DAO; the error
			// message reports both the argument values and the pagination.
			dbDao.setPagination(pagination);
			company_agreements = dbDao.getItems(Company_agreement.class, args);
			return company_agreements;
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get company_agreement for "+args.getValues()+" and "+pagination, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get company_agreement for "+args.getValues()+" and "+pagination, e);
		}
	}
	
	/**
	 * The type argument does not filter the query; the result is the company's row with the
	 * highest id whatever the type, and type only shapes the error code.
	 */
	public Company_agreement getLastCompanyAgreement(String type) throws BaseException {

		Company_agreement company_agreement = null;
		
		try {

			Long companyId = session.getCompanyId();
			
			// Callers must handle null: getAgreementInfo treats it like a company that has never
			// accepted an agreement.
			if (companyId == null) {
				return null;
			}
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			
			args.addValue("company", companyId);

			//query building
			String query = "SELECT company_agreement.*";
			
			query += " FROM sr_master.company_agreement";
			
			query += " WHERE company_agreement.company = :company";
			
			// Sorting by id descending and keeping one row means "last" is the highest id, not the
			// latest created time.
			query += " ORDER BY id desc limit 1";
			
			logger.debug("Listing get Company Agreement QUERY: {} [{}]",query,args.getValues());
			
			///////////// get company agreement
			company_agreement = dbDao.getQueryItem(query, Company_agreement.class, args);
			
		} catch (BaseException e) {
			// The code embeds the upper-cased type, e.g. "eula" gives
			// UNABLE_TO_GET_LAST_COMPANY_EULA_AGREEMENT; the original message and cause are
			// carried over.
			throw new BaseException("UNABLE_TO_GET_LAST_COMPANY_"+type.toUpperCase()+"_AGREEMENT", "sr_company_ws.error.product", e.getOriginalMessage(), e.getException());
		}
		
		return company_agreement;
	}

	/**
	 * For each agreement kind the result holds the configured text, its valid-from time, whether
	 * the latest agreement was accepted on or after that time, and whether acceptance is
	 * mandatory, on top of the latest agreement's own fields.
	 */
	public Object getAgreementInfo() throws WebBaseException {
		
		JsonNode res = null;
		
		try {
			// One row serves all six kinds; "eula" only changes the error code if the lookup
			// fails.
			Company_agreement company_agreement = getLastCompanyAgreement("eula");
			
			// With no row, an empty record is used, so created is null: every status flag becomes
			// false and every mandatory flag follows its first-acceptance setting.
			if (company_agreement == null) {
				company_agreement = new Company_agreement();
			}

			// Defaults kept when a property is absent: empty text, false flags and null dates; a
			// null date becomes 0 in the output and a false status.
			String lastPrivacyAgreement = ""; Boolean lastMandatoryAgreementPrivacy = false; Boolean lastMandatoryVariationAgreementPrivacy = false; Date lastPrivacyAgreementValidFrom = null;
			String lastEulaAgreement = ""; Boolean lastMandatoryAgreementEula = false;  Boolean lastMandatoryVariationAgreementEula = false; Date lastEulaAgreementValidFrom = null;
			String lastVexatiousTermsAgreement = ""; Boolean lastMandatoryAgreementVexatiousTerms = false; Boolean lastMandatoryVariationAgreementVexatiousTerms = false; Date lastVexatiousTermsAgreementValidFrom = null;
			String lastManageDataAgreement = ""; Boolean lastMandatoryAgreementManageData = false; Boolean lastMandatoryVariationAgreementManageData = false; Date lastManageDataAgreementValidFrom = null;
			String lastEulaVexatiousTermsAgreement = ""; Boolean lastMandatoryAgreementEulaVexatiousTerms = false; Boolean lastMandatoryVariationAgreementEulaVexatiousTerms = false; Date lastEulaVexatiousTermsAgreementValidFrom = null;
			String lastPrivacyResponsible = ""; Date lastPrivacyResponsibleValidFrom = null; Boolean lastMandatoryAgreementPrivacyResponsible = false;
			Boolean lastMandatoryVariationPrivacyResponsible = false;
		
			// Built per call because SimpleDateFormat holds mutable state;
			// DateFormat.parse(String) reads the leading year-month-day and ignores trailing text,
			// giving midnight in the JVM default time zone.
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
			
			// Each kind repeats the same four reads from the "global" group: text,
			// first-acceptance mandatory flag, variation mandatory flag, valid-from date; a
			// missing property keeps the default.
			JsonNode file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-privacy-agreement");
			if (file != null) {
				lastPrivacyAgreement = file.asText();
			}
			
			JsonNode mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-privacy");
			if (mandatory != null) {
				// asBoolean returns false for values Jackson cannot read as true, so an unreadable
				// flag counts as not mandatory.
				lastMandatoryAgreementPrivacy = mandatory.asBoolean();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-variation-agreements-privacy");
			if (mandatory != null) {
				lastMandatoryVariationAgreementPrivacy = mandatory.asBoolean();
			}			
			
			JsonNode date = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-privacy-agreement-valid-from");
			if (date != null) {
				try {
					// The pattern removes only a span starting with "/T" and ending with "/";
					// whatever remains is parsed from its start with the yyyy-MM-dd pattern.
					lastPrivacyAgreementValidFrom = parser.parse(date.asText().replaceAll("/T.*/", ""));
				}
				catch (ParseException e) {
					// A bad date aborts the whole summary; the error carries HTTP status OK, so
					// callers must look at the error code rather than the status.
					throw new WebBaseException(HttpStatus.OK, "ERROR_PARSING_DEFAULT_DATE_FOR_PRIVACY_AGREEMENT", "sr_company_ws.error.generic", e);
				}
			}
			
			file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-eula-agreement");
			if (file != null) {
				lastEulaAgreement = file.asText();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-eula");
			if (mandatory != null) {
				lastMandatoryAgreementEula = mandatory.asBoolean();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-variation-agreements-eula");
			if (mandatory != null) {
				lastMandatoryVariationAgreementEula = mandatory.asBoolean();
			}			
			
			date = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-eula-agreement-valid-from");
			if (date != null) {
				try {
					lastEulaAgreementValidFrom = parser.parse(date.asText().replaceAll("/T.*/", ""));
				}
				catch (ParseException e) {
					throw new WebBaseException(HttpStatus.OK, "ERROR_PARSING_DEFAULT_DATE_FOR_EULA_AGREEMENT", "sr_company_ws.error.generic", e);
				}
			}
			
			file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-vexatious-terms-agreement");
			if (file != null) {
				lastVexatiousTermsAgreement = file.asText();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-vexatious-terms");
			if (mandatory != null) {
				lastMandatoryAgreementVexatiousTerms = mandatory.asBoolean();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-variation-agreements-vexatious-terms");
			if (mandatory != null) {
				lastMandatoryVariationAgreementVexatiousTerms = mandatory.asBoolean();
			}
			
			date = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-vexatious-terms-agreement-valid-from");
			if (date != null) {
				try {
					lastVexatiousTermsAgreementValidFrom = parser.parse(date.asText().replaceAll("/T.*/", ""));
				}
				catch (ParseException e) {
					throw new WebBaseException(HttpStatus.OK, "ERROR_PARSING_DEFAULT_DATE_FOR_VEXATIOUS_TERMS_AGREEMENT", "sr_company_ws.error.generic", e);
				}
			}
			
			file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-manage-data-agreement");
			if (file != null) {
				lastManageDataAgreement = file.asText();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-manage-data");
			if (mandatory != null) {
				lastMandatoryAgreementManageData = mandatory.asBoolean();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-variation-agreements-manage-data");
			if (mandatory != null) {
				lastMandatoryVariationAgreementManageData = mandatory.asBoolean();
			}
			
			date = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-manage-data-agreement-valid-from");
			if (date != null) {
				try {
					lastManageDataAgreementValidFrom = parser.parse(date.asText().replaceAll("/T.*/", ""));
				}
				catch (ParseException e) {
					throw new WebBaseException(HttpStatus.OK, "ERROR_PARSING_DEFAULT_DATE_FOR_MANAGE_DATA_AGREEMENT", "sr_company_ws.error.generic", e);
				}
			}
			
			file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-eula-vexatious-terms-agreement");
			if (file != null) {
				lastEulaVexatiousTermsAgreement = file.asText();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-eula-vexatious-terms");
			if (mandatory != null) {
				lastMandatoryAgreementEulaVexatiousTerms = mandatory.asBoolean();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-variation-agreements-eula-vexatious-terms");
			if (mandatory != null) {
				lastMandatoryVariationAgreementEulaVexatiousTerms = mandatory.asBoolean();
			}
			
			date = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-eula-vexatious-terms-agreement-valid-from");
			if (date != null) {
				try {
					lastEulaVexatiousTermsAgreementValidFrom = parser.parse(date.asText().replaceAll("/T.*/", ""));
				}
				catch (ParseException e) {
					throw new WebBaseException(HttpStatus.OK, "ERROR_PARSING_DEFAULT_DATE_FOR_EULA_VEXATIOUS_TERMS_AGREEMENT", "sr_company_ws.error.generic", e);
				}
			}
			

			// The privacy-responsible values are read the same way but written under their own
			// keys after the other five kinds.
			file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-privacy-responsible-agreement");
			if (file != null) {
				lastPrivacyResponsible = file.asText();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-privacy-responsible");
			if (mandatory != null) {
				lastMandatoryAgreementPrivacyResponsible = mandatory.asBoolean();
			}
			
			mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-variation-agreements-privacy-responsible");
			if (mandatory != null) {
				lastMandatoryVariationPrivacyResponsible = mandatory.asBoolean();
			}			
			
			date = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-privacy-responsible-agreement-valid-from");
			if (date != null) {
				try {
					lastPrivacyResponsibleValidFrom = parser.parse(date.asText().replaceAll("/T.*/", ""));
				}
				catch (ParseException e) {
					throw new WebBaseException(HttpStatus.OK, "ERROR_PARSING_DEFAULT_DATE_FOR_PRIVACY_AGREEMENT", "sr_company_ws.error.generic", e);
				}
			}
			
			ObjectMapper mapper = new ObjectMapper();
			// The record's bean properties become a JSON object; keys put afterwards are added to
			// it and replace any property of the same name.
			ObjectNode jres = mapper.convertValue(company_agreement, ObjectNode.class);
			// Accepted means created is on or after valid-from; equal times count since compareTo
			// returns 0, and a missing created or valid-from gives false. Created one day after
			// valid-from gives true, one day before gives false.
			jres.put("privacyStatus", company_agreement.getCreated() != null && lastPrivacyAgreementValidFrom != null && company_agreement.getCreated().compareTo(lastPrivacyAgreementValidFrom) >= 0);
			jres.put("eulaStatus", company_agreement.getCreated() != null && lastEulaAgreementValidFrom != null && company_agreement.getCreated().compareTo(lastEulaAgreementValidFrom) >= 0);
			jres.put("vexatiousTermsStatus", company_agreement.getCreated() != null && lastVexatiousTermsAgreementValidFrom != null && company_agreement.getCreated().compareTo(lastVexatiousTermsAgreementValidFrom) >= 0);
			jres.put("manageDataStatus", company_agreement.getCreated() != null && lastManageDataAgreementValidFrom != null && company_agreement.getCreated().compareTo(lastManageDataAgreementValidFrom) >= 0);
			jres.put("eulaVexatiousTermsStatus", company_agreement.getCreated() != null && lastEulaVexatiousTermsAgreementValidFrom != null && company_agreement.getCreated().compareTo(lastEulaVexatiousTermsAgreementValidFrom) >= 0);
			jres.put("lastPrivacyAgreement", lastPrivacyAgreement);
			jres.put("lastEulaAgreement", lastEulaAgreement);
			jres.put("lastVexatiousTermsAgreement", lastVexatiousTermsAgreement);
			jres.put("lastManageDataAgreement", lastManageDataAgreement);
			jres.put("lastEulaVexatiousTermsAgreement", lastEulaVexatiousTermsAgreement);
			
			
			
			// Valid-from goes out as epoch milliseconds, or 0 when the property was absent.
			jres.put("lastPrivacyAgreementValidFrom", lastPrivacyAgreementValidFrom != null ? lastPrivacyAgreementValidFrom.getTime() : 0);
			jres.put("lastEulaAgreementValidFrom", lastEulaAgreementValidFrom != null ? lastEulaAgreementValidFrom.getTime() : 0);
			jres.put("lastVexatiousTermsAgreementValidFrom", lastVexatiousTermsAgreementValidFrom != null ? lastVexatiousTermsAgreementValidFrom.getTime() : 0);
			jres.put("lastManageDataAgreementValidFrom", lastManageDataAgreementValidFrom != null ? lastManageDataAgreementValidFrom.getTime() : 0);
			jres.put("lastEulaVexatiousTermsAgreementValidFrom", lastEulaVexatiousTermsAgreementValidFrom != null ? lastEulaVexatiousTermsAgreementValidFrom.getTime() : 0);
			
			
			// Without an agreement the first-acceptance flag decides; with one, the variation flag
			// decides, but for privacy only when a valid-from date is set. Example: created
			// present, variation flag true, no privacy date gives false.
			jres.put("privacyMandatoryStatus", (company_agreement.getCreated() == null && lastMandatoryAgreementPrivacy) || (company_agreement.getCreated() != null && lastPrivacyAgreementValidFrom != null && lastMandatoryVariationAgreementPrivacy));
			// For these four kinds the variation flag applies to an existing agreement whether or
			// not a valid-from date is set.
			jres.put("eulaMandatoryStatus", (company_agreement.getCreated() == null && lastMandatoryAgreementEula)  || (company_agreement.getCreated() != null && lastMandatoryVariationAgreementEula));
			jres.put("vexatiousTermsMandatoryStatus", (company_agreement.getCreated() == null && lastMandatoryAgreementVexatiousTerms)  || (company_agreement.getCreated() != null && lastMandatoryVariationAgreementVexatiousTerms));
			jres.put("manageDataMandatoryStatus", (company_agreement.getCreated() == null && lastMandatoryAgreementManageData) || (company_agreement.getCreated() != null && lastMandatoryVariationAgreementManageData));
			jres.put("eulaVexatiousTermsMandatoryStatus", (company_agreement.getCreated() == null && lastMandatoryAgreementEulaVexatiousTerms) || (company_agreement.getCreated() != null && lastMandatoryVariationAgreementEulaVexatiousTerms));
			
			// Privacy-responsible follows the privacy rules, including the valid-from condition on
			// its mandatory flag.
			jres.put("privacyResponsibleStatus", company_agreement.getCreated() != null && lastPrivacyResponsibleValidFrom != null && company_agreement.getCreated().compareTo(lastPrivacyResponsibleValidFrom) >= 0);
			jres.put("lastPrivacyResponsibleValidFrom", lastPrivacyResponsibleValidFrom != null ? lastPrivacyResponsibleValidFrom.getTime() : 0);
			jres.put("lastPrivacyResponsibleAgreement", lastPrivacyResponsible);
			jres.put("privacyResponsibleMandatoryStatus", (company_agreement.getCreated() == null && lastMandatoryAgreementPrivacyResponsible) || (company_agreement.getCreated() != null && lastPrivacyResponsibleValidFrom != null && lastMandatoryVariationPrivacyResponsible));
			res = jres;
		}
		catch (BaseException e1) {
			// A failed agreement lookup is logged and reported under one generic code, again with
			// HTTP status OK.
			logger.error("error during getAgreementInfo", e1);
			throw new WebBaseException(HttpStatus.OK, "CANNOT_FIND_COMPANY_AGREEMENTS", "sr_company_ws.error.generic", e1);
		}
		
		// Always the object built above whenever no exception was thrown.
		return res;
	}
}
