/*
 * Handles the account lifecycle in the master database. It checks credentials, counting failed
 * logins, and manages OTP settings and lost-password keys. It validates and stores new
 * registrations against subscription profiles and installment rules, then activates them in two
 * steps: checkAccountActivation saves subscription data and a password, and
 * completeAccountActivation picks a demo server, builds the company through activateUser and
 * insertDefaultCompanyServices, updates HubSpot and mails the staff. Registration data moves
 * between these steps inside the account's JSON setting under sr_company_ws.registration, and most
 * writing methods need a read-write transaction already open on the master transaction manager.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.veldeza.boot.ThreadLocalStorage;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.Hubspot;
import com.veldeza.common.company.datasource.CompanyServer;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.dto.AccountRegistrationDto;
import com.veldeza.common.enums.HubspotPropertyEnum;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.enums.SettingSupplierEnum;
import com.veldeza.common.exception.ActivationKeyNotFoundException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.hubspot.api.CreateContactRequest;
import com.veldeza.common.hubspot.api.HubspotContactProperties;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Catalog_template;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_agreement;
import com.veldeza.common.model.db.master.Company_partner;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Partner;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.db.master.Sr_service_partner;
import com.veldeza.common.model.db.master.Sr_service_profile;
import com.veldeza.common.model.db.master.Subscription_profile;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.common.model.json.CompanySupplierDefinitionSerializer;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.common.model.json.SettingExtraInfo;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.company.ws.auth.AuthenticationException;
import com.veldeza.company.ws.auth.AuthenticationManager;
import com.veldeza.company.ws.auth.SecurityConfig;
import com.veldeza.company.ws.auth.enums.OtpManagerEnum;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.Company_supplierDAO;
import com.veldeza.company.ws.dto.AccountActivationDto;
import com.veldeza.company.ws.dto.AccountAuthDto;
import com.veldeza.company.ws.dto.SecurityInfoDto;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.Catalog_templateDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.Company_agreementDAO;
import com.veldeza.master.ws.dao.Company_sr_serviceDAO;
import com.veldeza.master.ws.dao.PartnerDAO;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.Sr_serviceDAO;
import com.veldeza.master.ws.dto.mapper.AccountMapper;
import com.veldeza.master.ws.utils.RequestUtils;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.webcommon.WebAppCommonUtils;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class default: each public method joins the current read-write transaction on
 * sr_master_txManager or starts one. Methods annotated with MANDATORY override this, so Spring
 * rejects calls to them made outside an existing transaction.
 */
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
@Service
public class AccountService {

	private static final Logger logger = LoggerFactory.getLogger(AccountService.class.getName());

	/**
	 * One shared SecureRandom. It feeds every 20-character activation key and lost-password key
	 * made here, and SecureRandom can be shared across threads.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Template name that createDemoCatalog searches for, read from catalog.startingDemoCatalogName
	 * and falling back to the literal default when the property is absent.
	 */
	@Value("${catalog.startingDemoCatalogName:listino_veldeza_starter_demo}")
	private String demoCatalogName;

	@Autowired
	protected AccountDAO accountDAO;

	@Autowired
	protected CompanyDAO companyDAO;

	@Autowired
	protected CatalogDAO catalogDAO;

	@Autowired
	protected Catalog_templateDAO catalogTemplateDAO;

	@Autowired
	private SecurityConfig securityConfig;

	@Autowired
	private AuthenticationManager authenticationManager;

	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * The qualifier picks the master read-write DAO. It runs the raw SQL on sr_master tables and
	 * the generic inserts of payments and company-partner rows.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	/**
	 * Gives the id of the operator's account and the current request, whose client IP goes into
	 * the agreement row.
	 */
	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonCore webCommonCore;

	@Autowired
	private SettingDAO settingDAO;

	@Autowired
	private ServerDAO serverDAO;

	@Autowired
	private PaymentService paymentService;

	@Autowired
	private AclDAO aclDAO;

	@Autowired
	private Company_agreementDAO company_agreementDAO;

	@Autowired
	private Sr_serviceDAO serviceDAO;

	@Autowired
	private Company_sr_serviceDAO companyServiceDAO;

	@Autowired
	private WebAppCommonUtils webAppCommonUtils;

	@Autowired
	private CatalogService catalogService;

	@Autowired
	private Company_supplierDAO companySupplierDAO;

	@Autowired
	private PartnerDAO partnerDAO;

	/**
	 * Does not insert the catalog itself. It writes an insert statement for sr_company.catalog,
	 * followed by a line with rebuild_schedule, into the company's maintainance_sql field and
	 * saves the company. Errors are logged and never propagate, so the caller's transaction
	 * carries on.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public boolean createDemoCatalog(Account account) {
		// The method writes the company row, so a read-only transaction fails here with
		// IllegalStateException before any work is done.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		boolean ret = false;
		// Searches the templates by name and keeps one result at most. If several templates match
		// the query, list.get(0) below uses the first one returned.
		Pagination pagination = new Pagination();
		pagination.setLimit(1);
		pagination.setStart(-1L);
		pagination.setQuery(demoCatalogName);
		try {
			logger.warn("AccountService.createDemoCatalog - searching catalog template demo: " + demoCatalogName);
			List<Catalog_template> list = catalogTemplateDAO.getCatalog_templates(pagination, null);
			if (list != null && list.size() > 0) {
				logger.warn("AccountService.createDemoCatalog - catalog template found");
				// The account must already point at a company, as it does once activateUser has
				// run. Without one, the method logs and returns false.
				Company company = companyDAO.getCompany(account.getCompany());
				if (company == null) {
					logger.warn("AccountService.createDemoCatalog - company not found");
					return false;
				}
				Catalog_template ct = list.get(0);
				logger.warn("AccountService.createDemoCatalog - inserted catalog demo");
				// Columns and values are matched by position. Both lists hold 18 entries, so a
				// column added to one list needs a value at the same index in the other, or the
				// statement breaks.
				List<String> fields = Arrays.asList("name", "company", "description", "code", "lang", "currency",
						"adult_content", "catalog_template", "catalog_type", "definition", "setting", "credential",
						"channel", "status", "hide_wizard", "created", "modified", "split_variations");
				// Text columns are wrapped in single quotes and numeric ones are written bare.
				// Most values come from the template. The rest are fixed: catalog_type 'custom',
				// an empty setting, credential and channel 0, status 'active', hide_wizard 1,
				// split_variations 0, and created and modified taken from the database clock.
				List<String> values = Arrays.asList(
						"'" + ct.getName() + "'",
						company.getId().toString(),
						"'" + ct.getDescription() + "'",
						"'" + ct.getCode() + "'",
						"'" + ct.getLang() + "'", "'" + ct.getCurrency() + "'",
						ct.getAdult_content().toString(),
						ct.getId().toString(),
						"'custom'",
						"'" + ct.getDefinition().toString() + "'",
						"''",
						"0",
						"0",
						"'active'",
						"1",
						"now(5)",
						"now(5)",
						"0"
						);
				// For a template named T on company 42, the field ends up as "insert into
				// sr_company.catalog (name,company,...) VALUES ('T',42,...)" plus a newline and
				// the word rebuild_schedule.
				String sqlMaintainance = "insert into sr_company.catalog (" + String.join(",", fields)
						+ ") VALUES (" + String.join(",", values) + ")";
				sqlMaintainance += "\n";
				sqlMaintainance += "rebuild_schedule";
				company.setMaintainance_sql(sqlMaintainance);
				// The company update is written inside the transaction that this MANDATORY method
				// joined, so it commits or rolls back with the caller's work.
				companyDAO.updateTrxRequired(company.getId(), company);
				logger.warn("AccountService.createDemoCatalog - company schedule rebuild true");
			}
			else
				logger.warn("AccountService.createDemoCatalog - catalog template " + demoCatalogName + " not found");
		}
		catch(Exception ex) {
			// A BaseException is logged with its original message and any other exception with its
			// localized message. In both cases the method then returns ret as it stands.
			String msg = ex instanceof BaseException ? ((BaseException)ex).getOriginalMessage() : ex.getLocalizedMessage();
			logger.error("AccountService.createDemoCatalog - error creating catalog demo: " + msg, ex);
		}
		return ret;
	}

	/**
	 * Hands the email to the authentication manager, which handles the confirmation code before
	 * login. The boolean it returns is passed back unchanged.
	 */
	public boolean preLoginOperations(String email) throws AuthenticationException {
		return authenticationManager.manageConfirmationCode(email);
	}

	/**
	 * Must run inside an existing writable transaction, because the OTP type is stored on the
	 * account.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public boolean updateOtpType(String email, String otpType) throws AuthenticationException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return authenticationManager.updateOtpType(email, otpType);
	}

	/**
	 * Uses REQUIRED, unlike updateOtpType, so it can also be called with no transaction open and
	 * then starts its own.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public boolean resetOtp(String email) throws AuthenticationException {
		return authenticationManager.resetOtp(email);
	}

	/**
	 * Delegates to the authentication manager, which marks the device as trusted for this email
	 * once the confirmation code matches.
	 */
	public void trustingOtpDevice(String email, String confirmationCode) throws AuthenticationException {
		authenticationManager.trustingOtpDevice(email, confirmationCode);
	}

	/**
	 * noRollbackFor keeps failed attempts on record: the increased failure counter is written just
	 * before AuthenticationException is thrown, and this setting stops that throw from rolling the
	 * write back. The lockout check runs before the password check, so a locked account cannot
	 * keep guessing.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY, noRollbackFor = AuthenticationException.class)
	public Account authenticate(String email, String password, String confirmationCode) throws AuthenticationException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		// Unknown emails and non-web accounts fail with ACCOUNT_ERROR. Wrong passwords instead
		// raise USERPASS_ERROR after the counter has been increased.
		Account account = accountDAO.getAccountByEmail(email);
		if (account == null)
			throw new AuthenticationException("ACCOUNT_ERROR", AuthenticationException.Context.AUTHENTICATION, "invalid credentials for " + email);
		if (!Account.TypeEnum.web.equals(account.getType()))
			throw new AuthenticationException("ACCOUNT_ERROR", AuthenticationException.Context.AUTHENTICATION, "invalid account " + email);

		// Both paths change the SettingAuth held by the DTO. The failure path copies it back with
		// setSettingAuth, and the success path maps the whole DTO back onto the entity.
		AccountAuthDto accountDto = AccountMapper.INSTANCE.toAccountAuthDto(account);

		SettingAuth auth = accountDto.getSettingAuth();
		if (authenticationManager.maxLoginFailureReached(auth))
			throw new AuthenticationException("MAX_LOGIN_FAILURE", AuthenticationException.Context.AUTHENTICATION, "error for " + email);
		if (!authenticationManager.verifyCredentials(accountDto, password, confirmationCode)) {
			auth.increaseLoginFailure();
			CommonUtils.setSettingAuth(account, accountDto.getSettingAuth());
			// Only the setting column is updated, so the other account fields stay as loaded while
			// the failure counter is stored.
			accountDAO.updateTrxRequired(account.getId(), account, Arrays.asList("setting"));
			throw new AuthenticationException("USERPASS_ERROR", AuthenticationException.Context.AUTHENTICATION, "error for " + email);
		}
		// An account with no recorded password change gets the current time here, so later
		// password-expiry checks measure from its first successful login.
		if (auth.getLastSetPassword() == null) {
			auth.setLastSetPassword(new Date());
		}
		auth.resetLoginFailure();
		account = AccountMapper.INSTANCE.updateFromAccountAuthDto(accountDto, account);
		// Saved before the expiry and permission checks. Because of noRollbackFor, the reset
		// counter stays committed even when the two checks below reject the login.
		accountDAO.updateTrxRequired(account.getId(), account, Arrays.asList("setting"));
		Company company = companyDAO.getCompany(account.getCompany());
		// Expiry is enforced only for companies that are not archived. An archived company's user
		// with an expired password still passes this check.
		if (authenticationManager.isPasswordExpired(auth) && !company._isArchived())
			throw new AuthenticationException("PASSWORD_EXPIRED", AuthenticationException.Context.AUTHENTICATION, "error for " + email);
		// Even with valid credentials, the account needs the base_account permission to log in.
		if (!commonUtils.checkPermission(account, "base_account"))
			throw new AuthenticationException("ACCOUNT_NOT_AUTHORIZED", AuthenticationException.Context.AUTHENTICATION, "error for " + email);
		return account;
	}

	/**
	 * Combines the account's stored auth settings with the configured security limits into one
	 * DTO. The account's current OTP manager is reported as NONE when blank.
	 */
	public SecurityInfoDto getSecurityInfo(String email) throws AuthenticationException {
		SecurityInfoDto ret = new SecurityInfoDto();
		Account accountEntity = accountDAO.getAccountByEmail(email);
		SettingAuth settingAuth = CommonUtils.getSettingAuth(accountEntity);
		ret.setCurrentOtp(StringUtils.isBlank(settingAuth.getOtpManager()) ? OtpManagerEnum.NONE.toString() : settingAuth.getOtpManager());
		// Allowed OTP managers are filtered through OtpManagerEnum.fromString. A configured value
		// it rejects is dropped silently, and a null config list leaves the field unset in the
		// DTO.
		if (securityConfig.getAllowedOtpManager() != null) {
			List<String> allowedOtp = new ArrayList<String>();
			for (String o : securityConfig.getAllowedOtpManager()) {
				try {
					OtpManagerEnum.fromString(o);
					allowedOtp.add(o);
				}
				catch(Exception ex) {}
			}
			ret.setAllowedOtpManager(allowedOtp);
		}
		// Unlike the other limits, the inactivity timeout is computed from the account's own auth
		// settings.
		ret.setInactivity_timeout_minutes(securityConfig.getInactivityTimeout(settingAuth));
		ret.setMax_login_attempts_failure(securityConfig.getMax_login_attempts_failure());
		ret.setMax_passwords_to_store(securityConfig.getMax_passwords_to_store());
		ret.setOtpDurationMinutes(securityConfig.getOtpDurationMinutes());
		ret.setPassword_validity_months(securityConfig.getPassword_validity_months());
		ret.setCurrentFailedLoginCount(settingAuth.getFailedLoginCounter());
		ret.setPassword_change_days(securityConfig.getPassword_change_days());
		return ret;
	}

	/**
	 * Stores a fresh lost-password key in the account's auth settings and saves only the setting
	 * column. Returns true whenever nothing throws.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public boolean manageLostPasswordTrxRequired(Account account) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		boolean ret = true;
		// Twenty random ASCII letters and digits drawn from the shared SecureRandom, then
		// upper-cased, so a key looks like A7K2… with no lower-case letters.
		String lostPasswordKey = RandomStringUtils.random(20, 0, 0, true, true, null, secureRandom).toUpperCase();
		SettingAuth auth = CommonUtils.getSettingAuth(account);
		auth.setLostPasswordKey(lostPasswordKey);
		CommonUtils.setSettingAuth(account, auth);
		accountDAO.updateTrxRequired(account.getId(), account, Arrays.asList("setting"));
		return ret;
	}

	/**
	 * Clears the failed-login counter of the account in the current session, not of an account
	 * chosen by the caller. Runs under the class-level REQUIRED transaction.
	 */
	public void unlockAccount() throws Exception {
		Account account = accountDAO.getAccount(session.getAccountId());
		SettingAuth auth = CommonUtils.getSettingAuth(account);
		auth.resetLoginFailure();
		CommonUtils.setSettingAuth(account, auth);
		accountDAO.updateTrxRequired(account.getId(), account, Arrays.asList("setting"));
	}

	/**
	 * Checks a registration in a fixed order and throws a BaseException with its own code at the
	 * first failure. It also changes the DTO in place: it sets a default installment frequency and
	 * a zero first-installment delay, which later steps then read.
	 */
	public void checkAccountRegistrationParameters(AccountRegistrationDto registrationDto) throws BaseException {
		if (!CommonUtils.isValidEmailAddress(registrationDto.getEmail()))
			throw new BaseException("EMAIL_NOT_VALID", "sr_company_ws.error.account");
		// The duplicate-email check includes accounts in any status. It is skipped only when
		// reuseAccount is explicitly true, so a null counts as false.
		if (!Boolean.TRUE.equals(registrationDto.getReuseAccount())) 
			if (accountDAO.getAccountByEmailRegardlessStatus(registrationDto.getEmail()) != null)
				throw new BaseException("EMAIL_ALREADY_REGISTERED", "sr_company_ws.error.account", "The email already exists");
		if (registrationDto.getActivationDate() == null)
				throw new BaseException("ACTIVATION_DATE_NULL", "sr_company_ws.error.account", "The activation date is null");
		// A missing expiration date is allowed. When both dates are given, the expiration must not
		// come before the activation.
		if (registrationDto.getExpirationDate() != null && registrationDto.getExpirationDate().before(registrationDto.getActivationDate()))
				throw new BaseException("EXPIRATION_BEFORE_ACTIVATION", "sr_company_ws.error.account", "The expiration date is before than activation");
		
		// The profile's services are mapped by sr_service id. Ecommerce and B2BHub options are
		// then accepted only if the profile lists the matching annual service.
		if (StringUtils.isNotBlank(registrationDto.getSubscriptionProfile())) {
			Map<Long, Sr_service_profile> mapProfileServices = new HashMap<>();
			// the profile code is quoted into the query, so escape it
			String profileCode = registrationDto.getSubscriptionProfile().replace("\\", "\\\\").replace("'", "''");
			Subscription_profile profile =
					masterBaseDAO.getQueryItem("select * from sr_master.subscription_profile where code = '" + profileCode + "'", Subscription_profile.class);
			List<Sr_service_profile> profileServices =
					masterBaseDAO.getQueryItems("select * from sr_master.sr_service_profile where profile = " + profile.getId(), Sr_service_profile.class);
			profileServices.forEach(ps -> mapProfileServices.put(ps.getSr_service(), ps));

			AccountRegistrationDto.EcommerceTypeEnum ecommerce = registrationDto.getAddSrEcommerce();
			if (ecommerce != null && !ecommerce.equals(AccountRegistrationDto.EcommerceTypeEnum.none)) {
				Sr_service service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.ECOMMERCE_ANNUALE.getCode());
				if (!mapProfileServices.containsKey(service.getId()))
					throw new BaseException("ECOMMERCE_ANNAULE_NOT_ALLOWED_IN_PROFILE", "sr_company_ws.error.account", "The annual ecommerce service is not allowed by the selected profile");
				// The site_server option needs the annual ecommerce service and the dedicated
				// server service, both in the profile.
				if (ecommerce.equals(AccountRegistrationDto.EcommerceTypeEnum.site_server)) {
					service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.ECOMMERCE_SERVER_ANNUALE.getCode());
					if (!mapProfileServices.containsKey(service.getId()))
						throw new BaseException("ECOMMERCE_SERVER_ANNUALE_NOT_ALLOWED_IN_PROFILE", "sr_company_ws.error.account", "The annual ecommerce dedicated server service is not allowed by the selected profile");
				}
			}
			if (Boolean.TRUE.equals(registrationDto.getAddB2bhubCatalogs())) {
				Sr_service service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.B2BHUB_ANNUALE.getCode());
				if (!mapProfileServices.containsKey(service.getId()))
					throw new BaseException("B2BHUB_ANNUALE_NOT_ALLOWED_IN_PROFILE", "sr_company_ws.error.account", "The annual B2BHub service is not allowed by the selected profile");
			}
		}

		// A null flag counts as true, so the annual fee checks run unless addSrCanoneAnnuale is
		// explicitly false. Installment settings must be present whenever the fee is included.
		if (!Boolean.FALSE.equals(registrationDto.getAddSrCanoneAnnuale())) {
			if (registrationDto.getInstallmentsSettings().getFirstInstallmentAmount() != null) {
				// With a total of 500, a first installment of 600 is rejected here. With exactly
				// one installment, a first installment of 400 is also rejected, because it must
				// equal the total.
				if (PaymentUtils.compareAmount(registrationDto.getInstallmentsSettings().getFirstInstallmentAmount(), registrationDto.getTotalAmount()) > 0)
					throw new BaseException("FIRST_INSTALLMENTS_AMOUNT_EXCEEDS_TOTAL", "sr_company_ws.error.account", "The first installment amount exceeds the total amount of the service");
				if (registrationDto.getInstallmentsSettings().getInstallmentsNumber() != null && registrationDto.getInstallmentsSettings().getInstallmentsNumber() == 1) 
					if (PaymentUtils.compareAmount(registrationDto.getInstallmentsSettings().getFirstInstallmentAmount(), registrationDto.getTotalAmount()) != 0)
						throw new BaseException("FIRST_INSTALLMENTS_AMOUNT_DIFFERENT_FROM_TOTAL", "sr_company_ws.error.account", "Only 1 installment set and the first installment amount is different  from the total");
			}
			// For more than one installment without a frequency, the frequency defaults to 30.
			if (registrationDto.getInstallmentsSettings().getInstallmentsNumber() != null && registrationDto.getInstallmentsSettings().getInstallmentsNumber() > 1) {
				if (registrationDto.getInstallmentsSettings().getInstallmentsFrequency() == null) {
					registrationDto.getInstallmentsSettings().setInstallmentsFrequency(30); //Default 30 giorni
				}
			}
			// Any delay given by the caller is overwritten with 0. registerNewAccount passes this
			// same changed DTO on to registerAccount.
			registrationDto.getInstallmentsSettings().setFirstInstallmentDelay(0);
			
			Sr_service service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.SR_CANONE_ANNUALE.getCode());
			if (registrationDto.getExpirationDate() != null) {
				Instant start = registrationDto.getActivationDate().toInstant();
				Instant end = registrationDto.getExpirationDate().toInstant();
				// Whole days between activation and expiration must reach the annual fee service's
				// period. Against a period of 365, an expiration 300 days after activation is
				// rejected.
				Duration duration = Duration.between(start, end);
				if (duration.toDays() < service.getPeriod())
					throw new BaseException("BUNDLE_DURATION_LESS_THEN_EXPECTED", "sr_company_ws.error.account", "The duration of the bundle is less then expected (" + service.getPeriod() + " days)");
			}
		}
		
		// Registrations under the EWC profile need a partner.
		boolean partnerEWC = Subscription_profile.checkProfileEWC(registrationDto.getSubscriptionProfile());
		if (partnerEWC && registrationDto.getPartner() == null)
			throw new BaseException("MISSING_PARTNER", "sr_company_ws.error.account", "The parameter Partner is missing");

		// A partner whose name passes Partner's name check needs a customer code, just like the
		// EWC profile.
		boolean partnerEsprinet = false;
		if (registrationDto.getPartner() != null) {
			Partner partner = partnerDAO.getItem(registrationDto.getPartner());
			partnerEsprinet = Partner.checkPartnerESPRINET(partner.getName());
		}
		if (partnerEWC || partnerEsprinet) {
			if (StringUtils.isBlank(registrationDto.getPartnerCustomerCode()))
				throw new BaseException("MISSING_CUSTOMER_CODE", "sr_company_ws.error.account", "The parameter Customer Code is missing");
		}
	}

	/**
	 * Validates the registration and stores the account with a new activation key. It then writes
	 * the key and the chosen options as HubSpot contact properties and mails a summary.
	 * BaseException can be thrown from a lambda in this class, so it is unchecked. Every failure
	 * is wrapped as REGISTRATION_ERROR, and Spring's default rollback on runtime exceptions then
	 * marks the caller's transaction rollback-only.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public Boolean registerNewAccount(AccountRegistrationDto registrationDto) throws BaseException {
		try {
			checkAccountRegistrationParameters(registrationDto);
			// 1) Inserimento su db
			String activationKey = RandomStringUtils.random(20, 0, 0, true, true, null, secureRandom).toUpperCase();
			Account account = accountDAO.registerAccount(registrationDto, activationKey);
			if (account == null)
				throw new BaseException("REGISTRATION_ERROR", "sr_company_ws.error.account", "Account not created");
	
	
			// 2) Inserimento su hubspot
	
			//1. update contacts 
			Map<String, Object> properties = new HashMap<>();
			properties.put(HubspotPropertyEnum.accountRegistrationKey.getKey(), activationKey);
			// The partner id is placed into the query. The name it returns is sent as the HubSpot
			// partner property.
			String partnerName = masterBaseDAO.getQueryStringItem("select name from sr_master.partner where id = " + registrationDto.getPartner(), new MapSqlParameterSource());
			properties.put(HubspotPropertyEnum.partner.getKey(), partnerName);
			// Flags are added only when true or non-empty, so HubSpot keeps its existing value for
			// each option left out.
			if (Boolean.TRUE.equals(registrationDto.getAddB2bhubCatalogs()))
				properties.put(HubspotPropertyEnum.hasB2BCatalogs.getKey(), registrationDto.getAddB2bhubCatalogs());
			if (registrationDto.getAddSrEcommerce() != null && AccountRegistrationDto.EcommerceTypeEnum.none.compareTo(registrationDto.getAddSrEcommerce()) != 0)
				properties.put(HubspotPropertyEnum.hasECommerce.getKey(), Boolean.TRUE);
			if (Boolean.TRUE.equals(registrationDto.getIsSupplier()))
				properties.put(HubspotPropertyEnum.isSupplier.getKey(), registrationDto.getIsSupplier());
			if (Boolean.TRUE.equals(registrationDto.getIsSupplierAndReseller()))
				properties.put(HubspotPropertyEnum.isSupplierAndReseller.getKey(), registrationDto.getIsSupplierAndReseller());
			// Marketplaces are joined with semicolons, so ["a","b"] becomes "a;b".
			if (CollectionUtils.isNotEmpty(registrationDto.getActiveMarketplaces()))
				properties.put(HubspotPropertyEnum.hasActiveMarketplaces.getKey(), String.join(";", registrationDto.getActiveMarketplaces()));
			if (Boolean.TRUE.equals(registrationDto.getAppago()))
				properties.put(HubspotPropertyEnum.appago.getKey(), registrationDto.getAppago());
			if (StringUtils.isNotBlank(registrationDto.getQuotationCode()))
				properties.put(HubspotPropertyEnum.quotationCode.getKey(), registrationDto.getQuotationCode());
	
			try {
				// Only a HubSpot error whose message contains "contact does not exist", in any
				// letter case, stops the registration. Any other HubSpot failure is ignored and
				// the mail is still sent.
				commonUtils.hubspotUpdatePropertis(account.getEmail(), properties, Boolean.TRUE);
			}
			catch(Exception ex) {
				String msg = CommonUtils.exceptionMessage(ex, false);
				if (msg.toLowerCase().contains("contact does not exist"))
					throw new BaseException("EMAIL_NOT_FOUND_IN_HUBSPOT", "sr_company_ws.error.account", "The contact " + registrationDto.getEmail() + " does not exist in Hubspot");
			}
	
			//3. send mail
			String subject = "Account registration " + account.getEmail();
			// The body carries the account id and the whole registration DTO as pretty-printed
			// JSON.
			String body = "E' stato registrato un nuovo cliente\nAccount ID=" + account.getId();
			ObjectMapper mapper = new ObjectMapper();
			body += "\n\n\nRegistration parameters:\n" + mapper.writerWithDefaultPrettyPrinter().writeValueAsString(registrationDto);
			// A set, so an operator whose email equals the fixed address receives one copy only.
			Set<String> recipient = new HashSet<>();
			recipient.add("hostmaster@vendor.example");
			// The operator is the account of the current session, so the mail goes to whoever
			// submitted the registration. It is skipped when that account is missing.
			Long operatorAccount = session.getAccountId(); 
			Account operator = accountDAO.getAccount(operatorAccount);
			if (operator != null)
				recipient.add(operator.getEmail());
			commonUtils.sendEmail(recipient.toArray(new String[0]), subject, false, body);
		}
		catch(Exception e) {
			throw new BaseException("REGISTRATION_ERROR", "sr_company_ws.error.account", e);
		}
		return Boolean.TRUE;
	}

	/**
	 * Self-service sign-up. It forces a basic demo registration that still needs a payment method,
	 * has no annual fee and starts now, and sets these before validation so the checks see them.
	 * Because the annual fee is off, the installment checks are skipped. A HubSpot contact marked
	 * as demo-required is then created or updated directly.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public Boolean selfRegistrationAccount(AccountRegistrationDto registrationDto) throws BaseException {
		try {
			registrationDto.setType(AccountRegistrationDto.RegistrationTypeEnum.basic);
			registrationDto.setDemo(Boolean.TRUE);
			registrationDto.setSkipPaymentMethod(Boolean.FALSE);
			registrationDto.setAddSrCanoneAnnuale(Boolean.FALSE);
			registrationDto.setActivationDate(new Date());
			checkAccountRegistrationParameters(registrationDto);
			// 1) Inserimento su db
			String activationKey = RandomStringUtils.random(20, 0, 0, true, true, null, secureRandom).toUpperCase();
			Account account = accountDAO.registerAccount(registrationDto, activationKey);
			if (account == null)
				throw new BaseException("SELF_REGISTRATION_ERROR", "sr_company_ws.error.account", "Account not created");
			CreateContactRequest contact = new CreateContactRequest();
			HubspotContactProperties properties = new HubspotContactProperties();
			properties.setAuthorizationKey(activationKey);
			properties.setEmail(registrationDto.getEmail());
			properties.setFirstname(registrationDto.getFirstName());
			properties.setLastname(registrationDto.getLastName());
			properties.setPhone(registrationDto.getMobile());
			properties.setStatusApp(Hubspot.STATUS.DEMO_REQUIRED);
			properties.setHasVat(registrationDto.getHasVAT());
			properties.setIsUserDemo(Boolean.TRUE);
			properties.setCountryOrigin(registrationDto.getCountry());
			contact.setProperties(properties);
			Hubspot.createOrUpdateContact(contact);
		}
		catch(BaseException be) {
			throw be;
		}
		catch(Exception e) {
			throw new BaseException("SELF_REGISTRATION_ERROR", "sr_company_ws.error.account", e);
		}
		return Boolean.TRUE;
	}

	/**
	 * Maps the account found by activation key back into the registration DTO, so a client can
	 * prefill the activation form.
	 */
	public AccountRegistrationDto getAccountByActivationKey(String activationKey) {
		Account account = accountDAO.getAccountByActivationKey(activationKey);
		return AccountMapper.INSTANCE.toAccountRegistrationDto(account);
	}

	/**
	 * Reads the registration stored under sr_company_ws.registration in the given setting. Partner
	 * registrations and those flagged skipPaymentMethod need no payment method. All others do.
	 */
	private Boolean needPaymentMethod(ObjectNode setting) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		AccountRegistrationDto registrationDto = mapper.treeToValue(setting.get("sr_company_ws").get("registration"), AccountRegistrationDto.class);
		if (registrationDto.getPartner() != null) 
			return Boolean.FALSE;
		if (Boolean.TRUE.equals(registrationDto.getSkipPaymentMethod()))
			return Boolean.FALSE;
		return Boolean.TRUE;
	}

	/**
	 * First activation step. It checks the agreements, finds the account by its key and validates
	 * the password. It then copies the subscription data into the account setting, sets the hashed
	 * password and saves the whole account. The result reports need_payment_method, so the client
	 * knows whether a payment step comes before completeAccountActivation.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public ObjectNode checkAccountActivation(AccountActivationDto activationDto) throws Exception {
		ObjectNode ret = new ObjectMapper().createObjectNode();
		
		// An agreement is mandatory when the global property
		// veldeza-defaults-mandatory-agreements-<name> is true. For example, a mandatory eula left
		// null throws EULA_NOT_ACCEPTED, and vexatious-terms yields the code
		// VEXATIOUS-TERMS_NOT_ACCEPTED with its hyphen kept. The lambda can throw only because
		// BaseException is unchecked.
		BiFunction<Boolean, String, Boolean> checkIfPresent = (value, settingName) -> {
			JsonNode mandatory = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-mandatory-agreements-" + settingName);
			Boolean isMandatory = mandatory != null ? mandatory.asBoolean() : false;
			if (!Boolean.TRUE.equals(value) && isMandatory.booleanValue())
				throw new BaseException(settingName.toUpperCase() + "_NOT_ACCEPTED", "sr_company_ws.error.account");
			return Boolean.TRUE;
		};
		
		checkIfPresent.apply(activationDto.getPrivacy(), "privacy");
		checkIfPresent.apply(activationDto.getEula(), "eula");
		checkIfPresent.apply(activationDto.getVexatiousTerms(), "vexatious-terms");
		checkIfPresent.apply(activationDto.getManageData(), "manage-data");
		checkIfPresent.apply(activationDto.getPrivacyResponsible(), "privacy-responsible");
		
		// The agreement checks run first, so a caller missing a mandatory agreement gets that
		// error even with an unknown key.
		Account account = accountDAO.getAccountByActivationKey(activationDto.getActivationKey());
		if (account == null)
			throw new ActivationKeyNotFoundException(activationDto.getActivationKey());
	
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode setting = mapper.convertValue(account.getSetting(), ObjectNode.class);
		// Password and confirmation are checked before anything is written, so a mismatch leaves
		// the account untouched.
		authenticationManager.validatePasswordSimple(activationDto.getPassword(), activationDto.getConfirmPassword());
		AccountRegistrationDto registrationDto = mapper.treeToValue(setting.get("sr_company_ws").get("registration"), AccountRegistrationDto.class);
		// This check looks at the partner saved at registration. The customer code must come with
		// this activation request, and a blank one fails with a WebBaseException that carries HTTP
		// status OK.
		if (registrationDto.getPartner() != null) {
			Partner partner = partnerDAO.getItem(registrationDto.getPartner());
			boolean partnerEsprinet = Partner.checkPartnerESPRINET(partner.getName());
			if (partnerEsprinet && StringUtils.isBlank(activationDto.getPartnerCustomerCode()))
				throw new WebBaseException(HttpStatus.OK, "INVALID_PARAMETER", "sr_company_ws.error.account", "Partner customer code cannot be blank");
		}
	    try {
			// The subscription is read from and written back into the local setting node. That
			// node is stored on the account as a string before the extra info is set on the
			// account itself.
			SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
			
			subscription.setCompanyName(activationDto.getCompanyName());
			subscription.setVat(activationDto.getVat());
			subscription.setMobile(activationDto.getMobile());
			subscription.setAddress(activationDto.getAddress());
			subscription.setZipCode(activationDto.getZipCode());
			subscription.setCity(activationDto.getCity());
			subscription.setProvince(activationDto.getProvince());
			subscription.setCountry(activationDto.getCountry());
			subscription.setFiscalCode(activationDto.getFiscalCode());
			subscription.setInvoiceEcode(activationDto.getInvoiceEcode());
			subscription.setPec(activationDto.getPec());
			subscription.setPrivacy(activationDto.getPrivacy());
			subscription.setManageData(activationDto.getManageData());
			subscription.setPrivacyResponsible(activationDto.getPrivacyResponsible());
			subscription.setEula(activationDto.getEula());
			subscription.setVexatiousTerms(activationDto.getVexatiousTerms());
			// A missing calling code is stored as an empty string rather than null.
			subscription.setCountryCallingCode(Strings.nullToEmpty(activationDto.getCountryCallingCode()));
			
			CommonUtils.setSettingSubscription(setting, subscription);
			account.setSetting(mapper.writeValueAsString(setting));
			SettingExtraInfo extraInfo = CommonUtils.getSettingExtraInfo(setting);
			extraInfo.setPartnerCustomerCode(activationDto.getPartnerCustomerCode());
			CommonUtils.setSettingExtraInfo(account, extraInfo); 
			// The MD5 hash of the password is passed to setNewPassword, not the plain text.
			String md5password = CommonUtils.getMD5(activationDto.getPassword());
			authenticationManager.setNewPassword(account, md5password);
			// A full update without a column list, so every account column is written, the new
			// password and setting included.
			accountDAO.updateTrxRequired(account.getId(), account);
			// Worked out from the same setting node just saved. HubSpot is moved to BEFORE_PAYWALL
			// only when a payment method is still needed.
			Boolean needPaymentMethod = needPaymentMethod(setting);
			ret.put("need_payment_method", needPaymentMethod);
			if (Boolean.TRUE.equals(needPaymentMethod))
				commonUtils.hubspotUpdate(account.getEmail(), Hubspot.STATUS.BEFORE_PAYWALL);
			logger.info("Account activation checking - Account: {}", account.getId());
			return ret;
		}
		catch(Exception e) {
			logger.error("Fail to retrieve Subcription for account.id={}", account.getId(), e);
			throw new BaseException("SAVING_ACTIVATION_DATA_FAILED", "sr_company_ws.error.account");
		}
	}

	/**
	 * Second activation step. The key may be the activation key or a payment token. It runs under
	 * the class-level REQUIRED transaction. A company that already exists under the account's
	 * email means activation is under way, and that is checked again just before activateUser,
	 * after the payment and server steps. Login, session and ad tracking failures at the end are
	 * only logged, so the method still returns true.
	 */
	public Boolean completeAccountActivation(String activationKey) throws Exception {
		Boolean ret = Boolean.FALSE;
		ObjectMapper mapper = new ObjectMapper();
		Account account = accountDAO.getAccountByActivationKey(activationKey);
		if (account == null)
			account = accountDAO.getAccountByPaymentToken(activationKey);
		if (account == null)
			throw new ActivationKeyNotFoundException(activationKey);
		logger.info("Account activation complete - Account: {}", account.getId());
		if (companyDAO.getCompanyByEmail(account.getEmail()) != null)
			throw new BaseException("ACTIVATION_ALREADY_RUNNING", "sr_company_ws.error.account");

		ObjectNode setting = account.getSetting();
		AccountRegistrationDto registrationDto = mapper.treeToValue(setting.get("sr_company_ws").get("registration"), AccountRegistrationDto.class);
		// Payment details are saved only when needPaymentMethod says the registration needs them.
		if (needPaymentMethod(setting)) {
			paymentService.savePaymentDetails(account);
		}
		// Takes the next server from the pool and records it in the global setting before the
		// company is built on it.
		Long demoServerId = getDemoServerId();
		// checked again before activating
		if (companyDAO.getCompanyByEmail(account.getEmail()) != null)
			throw new BaseException("ACTIVATION_ALREADY_RUNNING", "sr_company_ws.error.account");
		// activateUser links the account to the new company, so the getCompany call below finds
		// it.
		activateUser(account, demoServerId);
		ret = Boolean.TRUE;
		// 3) update stato su hubspot
		Company company = companyDAO.getCompany(account.getCompany());
		Map<String, Object> properties = new HashMap<>();
		properties.put(HubspotPropertyEnum.companyId.getKey(), company.getId());
		properties.put(HubspotPropertyEnum.paymentMethod.getKey(), CommonUtils.getCompanyPaymentMethod(company));
		Company_agreement ca = CommonUtils.getCompanyAgreements(masterBaseDAO, company);
		// The marketing consent sent to HubSpot is true only when the stored vexatious_terms
		// agreement is 1.
		properties.put(HubspotPropertyEnum.consensusMarketing.getKey(), (ca.getVexatious_terms() == 1));		
		// Demo registrations are reported as DEMO_ACTIVE and all others as FULL_ACTIVE.
		String status = registrationDto.getDemo() ? Hubspot.STATUS.DEMO_ACTIVE : Hubspot.STATUS.FULL_ACTIVE; 
		commonUtils.hubspotUpdateStatusAndProperties(account.getEmail(), status, properties);

		// 4) send mail
		Server server = serverDAO.getServer(demoServerId);
		String subject = "Company activation " + company.getEmail();
		String body = "E' stato attivato un nuovo cliente\nCompany ID=" + company.getId();
		body += "\nAccount ID=" + account.getId();
		// Read from the company setting because activateUser removed the registration block from
		// the account but left it in the company's copy.
		body += "\n\n\nRegistration parameters:\n" + mapper.writerWithDefaultPrettyPrinter().writeValueAsString(company.getSetting().get("sr_company_ws").get("registration"));
		// The accounting address comes from the global smtp-accounting-address1 property. A fixed
		// address is used when it is blank.
		String adminEmail = webAppCommonUtils.getPropertyValueAsString("global", "smtp-accounting-address1");
		if (StringUtils.isBlank(adminEmail))
			adminEmail = "amministrazione@vendor.example";
		Set<String> recipient = new HashSet<>();
		recipient.add(adminEmail);
		recipient.add("hostmaster@vendor.example");
		// path() plus asLong(0) turns a missing account_operator into 0, and the operator's
		// address is added only when getAccount returns an account.
		Long operatorAccount = company.getSetting().get("sr_company_ws").path("account_operator").asLong(0); 
		Account operator = accountDAO.getAccount(operatorAccount);
		if (operator != null)
			recipient.add(operator.getEmail());
		commonUtils.sendEmail(recipient.toArray(new String[0]), subject, false, body);
		// 5) login
		try {
			// Each post-activation step has its own try, so a failure in one does not stop the
			// others and does not undo the activation.
			account = accountDAO.auth(account);
		}
		catch(Exception e){
			logger.warn("Unable to authenticate after Activation", e);
		}
		try {
			// The session is opened on the server the company was just created on.
			session.createSession(account, false, server);
		}
		catch(Exception e){
			logger.warn("Unable to create session after Activation", e);
		}
		try {
			webCommonCore.trackAdWords(company, "activation");
		}
		catch(Exception ex) {
			logger.warn("Unable to update company.adwords_track field", ex);
		}
		return ret;
	}

	/**
	 * Asks the server DAO for the next pool server. It writes that id into the "value" field of
	 * the veldeza-default-company-server-demo-pool-last-used entry, then saves the whole global
	 * setting with a new modified time and returns the id.
	 */
	private Long getDemoServerId() {
		ObjectMapper mapper = new ObjectMapper();
		Setting globalSetting = settingDAO.getSetting("global_setting", "veldeza");
		JsonNode jGlobalSettings = globalSetting.getSetting();
		JsonNode node = CommonUtils.searchSettingForEntity(jGlobalSettings.get("veldeza-defaults"), "veldeza-default-company-server-demo-pool-last-used");
		ObjectNode onode = mapper.convertValue(node, ObjectNode.class);
		Long demoServerId = serverDAO.getNextPoolServer();
		onode.put("value", demoServerId);
		logger.info("DemoServerId: {}", demoServerId);
		globalSetting.setSetting(jGlobalSettings.toString());
		globalSetting.setModified(new Date());
		settingDAO.updateTrxRequired(globalSetting.getId(), globalSetting);
		return demoServerId;
	}

	/**
	 * Builds a company from the account's registration: it inserts the company, updates the
	 * account, adds ACLs, an agreement row and the partner link, then creates the company database
	 * on demoServerId. Services and any EWC supplier are inserted last, while the thread's company
	 * server is set to the new company. On any failure the company database is removed if
	 * possible, administrators are notified and UNABLE_TO_ACTIVATE_ACCOUNT is thrown.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void activateUser(Account account, Long demoServerId) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		Company company = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode settingAccount = account.getSetting();
			// The company gets a deep copy, so removing auth and adding data_folder flags below
			// leaves the account's own setting as it is.
			ObjectNode settingCompany = settingAccount.deepCopy();
			AccountRegistrationDto registrationDto = mapper.treeToValue(settingAccount.get("sr_company_ws").get("registration"), AccountRegistrationDto.class);
			SettingSubscription subscription = CommonUtils.getSettingSubscription(account.getSetting());

			//costruzione company
			company = new Company();
			((ObjectNode) settingCompany.get("sr_company_ws")).remove("auth");
			// with() creates data_folder and core.qm when they are missing, so these puts work on
			// a fresh setting too.
			settingCompany.with("data_folder").put("remote", Boolean.TRUE);
			settingCompany.with("data_folder").put("toBeMoved", Boolean.FALSE);
			settingCompany.with("core").with("qm").put("dynamic", Boolean.TRUE);
			settingCompany.with("data_folder").put("multiws", Boolean.TRUE);
			SettingSubscription companySettingSubscription = CommonUtils.getSettingSubscription(settingCompany);
			// Only the company's copy of the subscription is marked active. The account's copy is
			// removed further down.
			companySettingSubscription.setStatus("active");
			CommonUtils.setSettingSubscription(settingCompany, companySettingSubscription);
			company.setSetting(mapper.writeValueAsString(settingCompany));
			company.setServer_sr_company(demoServerId);
			// Left empty for now and filled at createCompanyDatabase once the database exists.
			company.setDb_sr_company("");
			company.setEmail(account.getEmail());
			company.setStatus("active");
			company.setRegistration_date(new Date());
			company.setName(StringUtils.isNotBlank(subscription.getCompanyName()) ? subscription.getCompanyName() : "");
			company.setAddress(subscription.getAddress());
			company.setCity(subscription.getCity());
			company.setZip(subscription.getZipCode());
			company.setState("");
			company.setCountry(subscription.getCountry());
			// Province is kept only for countries whose code starts with "it" in any case, such as
			// "ITA" or "it".
			if (company.getCountry() != null && company.getCountry().toLowerCase().startsWith("it"))
				company.setProvince(subscription.getProvince());
			company.setVat(subscription.getVat());
			company.setFiscal_code(subscription.getFiscalCode());
			company.setPhone("");
			company.setFax("");
			company.setPec(subscription.getPec());
			company.setMobile(subscription.getMobile());
			if (registrationDto.getDemo() == true)
				company.setDemo(1);
			company.setAdwords_track("");
			company.setSchedule_rebuild(1);
			company.setRequest_feedback(0);
			company.setAuto_renew(0);
			company.setNote("");
			company.setCreated(new Date());
			company.setModified(new Date());
			// The insert returns the company with its new id, which the account, agreement,
			// partner link and database steps all need.
			company = companyDAO.insert(company);

			//aggiornamento account
			account.setRole("user");
			account.setCompany(company.getId());
			account.setStatus("active");
			// Registration-only keys are removed from the account, but the company setting copied
			// earlier still holds them. That is where completeAccountActivation later reads the
			// registration.
			if (settingAccount.has("sr_company_ws")) {
				((ObjectNode) settingAccount.get("sr_company_ws")).remove("activationKey");
				((ObjectNode) settingAccount.get("sr_company_ws")).remove("registration");
				((ObjectNode) settingAccount.get("sr_company_ws")).remove("extra_info");
				((ObjectNode) settingAccount.get("sr_company_ws")).remove("account_operator");
			}
			settingAccount.remove("subscription");
			settingAccount.remove("utm");
			settingAccount.remove("words");
			// the auth section holds credentials and is kept out of the log
			ObjectNode loggedSetting = settingAccount.deepCopy();
			if (loggedSetting.get("sr_company_ws") instanceof ObjectNode)
				((ObjectNode) loggedSetting.get("sr_company_ws")).remove("auth");
			logger.debug("SETTING: {}", loggedSetting);
			// The account setting is saved only after the registration keys have been removed, so
			// the account no longer holds them.
			account.setSetting(settingAccount.toString());
			accountDAO.updateTrxRequired(account.getId(), account);

			boolean hasPartner = false;
			boolean partnerEWC = Subscription_profile.checkProfileEWC(registrationDto.getSubscriptionProfile());
			boolean partnerEsprinet = false;
			if (registrationDto.getPartner() != null) {
				hasPartner = true;
				Partner partner = partnerDAO.getItem(registrationDto.getPartner());
				partnerEsprinet = Partner.checkPartnerESPRINET(partner.getName());
			}

			//assegnazione permessi
			List<ModuleEnum> acl = Arrays.asList(ModuleEnum.base_account, ModuleEnum.manage_company);
			aclDAO.insertAccountAclTrxRequired(account, acl);
			List<ModuleEnum> companyAcl = Arrays.asList(
					ModuleEnum.courier,
					ModuleEnum.billing,
					ModuleEnum.suppliers, 
					ModuleEnum.pre_sales, 
					ModuleEnum.post_sales,
					ModuleEnum.manage_account,
					ModuleEnum.export_products,
					partnerEWC ? ModuleEnum.mp_ewc : ModuleEnum.mp_all
					);
			aclDAO.insertCompanyAclTrxRequired(account, companyAcl);

			// Reads the latest document URL from the global property
			// veldeza-defaults-last-<name>-agreement, returning an empty string when the property
			// is missing.
			Function<String, String> getAgreementUrl = settingName -> {
				String lastUrl = "";
				JsonNode file = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-last-" + settingName + "-agreement");
				if (file != null)
					lastUrl = file.asText();
				return lastUrl;
			};

			Company_agreement company_agreement = new Company_agreement();
			company_agreement.setCompany(company.getId());
			// Only an explicit false is stored as 0. A null flag counts as accepted and is stored
			// as 1.
			company_agreement.setPrivacy(Boolean.FALSE.equals(subscription.getPrivacy()) ? 0 : 1);
			company_agreement.setEula(Boolean.FALSE.equals(subscription.getEula()) ? 0 : 1);
			company_agreement.setVexatious_terms(Boolean.FALSE.equals(subscription.getVexatiousTerms()) ? 0 : 1);
			company_agreement.setManage_data(Boolean.FALSE.equals(subscription.getManageData()) ? 0 : 1);
			company_agreement.setPrivacy_responsible(Boolean.FALSE.equals(subscription.getPrivacyResponsible()) ? 0 : 1);
			company_agreement.setPrivacy_document_url(getAgreementUrl.apply("privacy"));
			company_agreement.setEula_document_url(getAgreementUrl.apply("eula"));
			company_agreement.setVexatious_terms_document_url(getAgreementUrl.apply("vexatious-terms"));
			company_agreement.setManage_data_document_url(getAgreementUrl.apply("manage-data"));
			company_agreement.setEula_vexatious_terms_document_url(getAgreementUrl.apply("eula-vexatious-terms"));
			company_agreement.setPrivacy_responsible_url(getAgreementUrl.apply("privacy-responsible"));
			company_agreement.setCreated(new Date());
			company_agreement.setModified(new Date());
			// The client IP is taken from the request bound to the current session.
			company_agreement.setClient_ip(RequestUtils.getClientIpAddress(session.getRequest()));
			company_agreementDAO.insertTrxRequired(company_agreement);

			//abbinamento partner
			if (partnerEWC || hasPartner) {
				Company_partner cp = new Company_partner();
				cp.setPartner(registrationDto.getPartner());
				cp.setCompany(company.getId());
				SettingExtraInfo extraInfo = CommonUtils.getSettingExtraInfo(company);
				cp.setCustomer_code(extraInfo.getPartnerCustomerCode());
				cp.setCustomer_name(company.getName());
				cp.setSetting("");
				cp.setCreated(new Date());
				cp.setModified(new Date());
				masterBaseDAO.insertItem(cp, Company_partner.class);
			}
			//creazione database company
			company.setDb_sr_company(companyDAO.createCompanyDatabase(company.getId(), demoServerId));
			companyDAO.updateTrxRequired(company.getId(), company);

			try {
				// Sets the thread's company server to the new company for the inserts below, and
				// the finally clears it so the thread carries no company server afterwards.
				ThreadLocalStorage.setCompanyServer(new CompanyServer(company));
				// Servizi compagnia
				insertDefaultCompanyServices(company, account, registrationDto);
				// Creazione fornitore in base al profile
				if (partnerEWC) {
					// The EWC profile gets one supplier with fixed id, code, name and country. Its
					// definition has general settings with automatic management on, api settings
					// with context ewc and the partner customer code, and extra info with custom
					// shippers off.
					Company_supplier cs = new Company_supplier();
					cs.setSupplier(5L);
					cs.setCode("ESPRINET");
					cs.setName("Esprinet");
					cs.setCountry("ITA");
					cs.setCreated(new Date());
					cs.setModified(new Date());
					CompanySupplierDefinition objDefinition = new CompanySupplierDefinition();
					CompanySupplierDefinitionProperties properties = new CompanySupplierDefinitionProperties();
					properties.setAutomaticManagement(Boolean.TRUE);
					properties.setName("Esprinet");
					objDefinition.setGeneral(properties);
					properties = new CompanySupplierDefinitionProperties();
					properties.setContext("ewc");
					SettingExtraInfo extraInfo = CommonUtils.getSettingExtraInfo(company);
					properties.setCustomerCode(extraInfo.getPartnerCustomerCode());
					objDefinition.setApi(properties);
					properties = new CompanySupplierDefinitionProperties();
					properties.setUseCustomShippers(Boolean.FALSE);
					objDefinition.setExtraInfo(properties);
					SimpleModule simpleModule = new SimpleModule();
					simpleModule.addSerializer(CompanySupplierDefinition.class, new CompanySupplierDefinitionSerializer(SettingSupplierEnum.SUPPLIER_ESPRINET));
					// The supplier serializer is registered only on this local mapper, just before
					// the definition is serialized.
					mapper.registerModule(simpleModule);
					cs.setDefinition(mapper.writeValueAsString(objDefinition));
					companySupplierDAO.insertItem(cs);
				}
			}
			finally {
				ThreadLocalStorage.setCompanyServer(null);
			}
		}
		catch (Exception e) {
			// company is set before any insert, so cleanup is tried for any failure after the
			// first lines. A failed cleanup is logged and the original exception is still
			// reported.
			if (company != null)
				try {
					companyDAO.removeCompanyDatabase(company.getId(), demoServerId);
				} catch (Exception ex) {
					logger.error("activateUser: unable to remove companyDatabase for company[" + company.getId() + "] and  demoServerId[" + demoServerId + "]", ex);
				}

			// A BaseException contributes its original message, and others their localized
			// message, or the plain message when that is null.
			String m = (null == e.getLocalizedMessage() ? e.getMessage() : e.getLocalizedMessage());
			if (e instanceof BaseException)
				m = ((BaseException)e).getOriginalMessage();
			String message = "Unable to activate User for Account \"" + account.getId() + "\" on Server " + demoServerId + ": " + m;
			commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			throw new BaseException("UNABLE_TO_ACTIVATE_ACCOUNT", "sr_company_ws.error.account", e);
		}
	}

	/**
	 * Creates the company's services in a fixed order: base, annual fee, ecommerce, B2BHub and
	 * then the profile's remaining services. servicesAlreadyWorked stops the last loop from adding
	 * a service twice. Every failure becomes a RuntimeException naming the company id.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
	public void insertDefaultCompanyServices(Company company, IAccount account, AccountRegistrationDto registrationDto) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			List<String> servicesAlreadyWorked = new ArrayList<>();
			ObjectMapper om = new ObjectMapper();
			// Servizi gestiti da partner
			Map<Long, Sr_service_partner> mapPartnerServices = new HashMap<>();
			if (registrationDto.getPartner() != null) {
				List<Sr_service_partner> partnerServices = masterBaseDAO.getQueryItems("select * from sr_master.sr_service_partner where partner = " + registrationDto.getPartner(), Sr_service_partner.class);
				partnerServices.forEach(ps -> mapPartnerServices.put(ps.getReference(), ps));
			}
			// Servizi gestiti dal profilo
			Map<Long, Sr_service_profile> mapProfileServices = new HashMap<>();
			if (StringUtils.isNotBlank(registrationDto.getSubscriptionProfile())) {
				// the profile code is quoted into the query, so escape it
				String profileCode = registrationDto.getSubscriptionProfile().replace("\\", "\\\\").replace("'", "''");
				Subscription_profile profile =
						masterBaseDAO.getQueryItem("select * from sr_master.subscription_profile where code = '" + profileCode + "'", Subscription_profile.class);
				List<Sr_service_profile> profileServices =
						masterBaseDAO.getQueryItems("select * from sr_master.sr_service_profile where profile = " + profile.getId(), Sr_service_profile.class);
				profileServices.forEach(ps -> mapProfileServices.put(ps.getSr_service(), ps));
			}
			// Services of partner registrations are marked skip_payment 1 and all others 0.
			Integer skipPayment = registrationDto.getPartner() != null ? 1 : 0;
			
			boolean isBasic = AccountRegistrationDto.RegistrationTypeEnum.basic.equals(registrationDto.getType()); 
			
			// Servizio base
			Sr_service service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.BASE.getCode());
			Company_sr_service newService = createCompanyService(company, registrationDto, service, mapPartnerServices, mapProfileServices);
			// The base service has discount 0 for basic registrations and 100 for any other type.
			newService.setDiscount(isBasic ? Double.valueOf(0) : Double.valueOf(100));
			newService.setSkip_payment(skipPayment);
			companyServiceDAO.insert(newService);
			servicesAlreadyWorked.add(Sr_service.CODE.BASE.getCode());
			// Canone annuale
			if (!Boolean.FALSE.equals(registrationDto.getAddSrCanoneAnnuale())) {
				service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.SR_CANONE_ANNUALE.getCode());
				newService = createCompanyService(company, registrationDto, service, mapPartnerServices, mapProfileServices);
				newService.setPrice_overwrite(registrationDto.getTotalAmount());
				newService.setSkip_payment(skipPayment);
				companyServiceDAO.insert(newService);
				elaboratePaymentPlan(company, registrationDto, service, newService);
			}
			// The annual fee code is marked done even when the fee was not added. A profile
			// listing the annual fee therefore never gets it from the last loop when
			// addSrCanoneAnnuale is false.
			servicesAlreadyWorked.add(Sr_service.CODE.SR_CANONE_ANNUALE.getCode());
			//Ecommerce
			AccountRegistrationDto.EcommerceTypeEnum ecommerce = registrationDto.getAddSrEcommerce();
			if (ecommerce != null && !ecommerce.equals(AccountRegistrationDto.EcommerceTypeEnum.none)) {
				service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.ECOMMERCE_ANNUALE.getCode());
				// With the annual ecommerce service in the profile, that service and, for
				// site_server, the server service are created with payment plans. Otherwise only
				// the optimization service is created, without a plan and with a null profile map,
				// so no profile is set on it.
				if (mapProfileServices.containsKey(service.getId())) {
					newService = createCompanyService(company, registrationDto, service, mapPartnerServices, mapProfileServices);
					newService.setSkip_payment(skipPayment);
					companyServiceDAO.insert(newService);
					elaboratePaymentPlan(company, registrationDto, service, newService);
					if (ecommerce.equals(AccountRegistrationDto.EcommerceTypeEnum.site_server)) {
						service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.ECOMMERCE_SERVER_ANNUALE.getCode());
						newService = createCompanyService(company, registrationDto, service, mapPartnerServices, mapProfileServices);
						newService.setSkip_payment(skipPayment);
						companyServiceDAO.insert(newService);
						elaboratePaymentPlan(company, registrationDto, service, newService);
					}
				}
				else {
					service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.ECOMMERCE_OPTIMIZATION.getCode());
					newService = createCompanyService(company, registrationDto, service, mapPartnerServices, null);
							newService.setSkip_payment(skipPayment);
							companyServiceDAO.insert(newService);
				}
			}
			// All ecommerce codes are marked done whatever was chosen, so the profile loop never
			// adds them.
			servicesAlreadyWorked.add(Sr_service.CODE.ECOMMERCE_ANNUALE.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.ECOMMERCE_SERVER_ANNUALE.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.ECOMMERCE_OPTIMIZATION.getCode());
			//Catalogo(i) B2BHUB
			if (Boolean.TRUE.equals(registrationDto.getAddB2bhubCatalogs())) {
				// Creates one b2bhub catalog for each name, with setting {"b2bhub_catalog": name,
				// "b2bhub_sku_prefix": []} and name "Listino_" + name, and upserts it. The catalog
				// ids are stored on the service as {"catalog_id": [...]}. For example,
				// B2BHUB_Fashion gets two catalogs and a list of two ids.
				BiFunction<Sr_service.CODE, List<String>, Company_sr_service> createCompanyServiceB2BHub = (code, catalogNames) -> {
					Sr_service srvc = serviceDAO.getSr_serviceByCode(code.getCode());
					Company_sr_service companyService = createCompanyService(company, registrationDto, srvc, mapPartnerServices, mapProfileServices);
					companyService.setSkip_payment(skipPayment);
					// aggiorna servizio con id_catalogo
					List<Long> catalogIds = new ArrayList<>();
					for (String catalogName: catalogNames) {
						Catalog catalog = new Catalog();
						catalog.setCurrency("EUR");
						catalog.setLang("it");
						catalog.setCompany(company.getId());
						catalog.setDescription(catalogName);
						catalog.setChannel(0L);
						catalog.setCode("B2BHUB_CUSTOM");
						catalog.setCredential(0L);
						catalog.setName("Listino_" + catalogName);
						catalog.setAdult_content(0);
						catalog.setHide_wizard(0);
						catalog.setSplit_variations(0);
						catalog.setCatalog_template(null);
						catalog.setCatalog_type("b2bhub");
						catalog.setStatus("active");
						Map<String, Object> mapSettingCatalog = new HashMap<>();
						mapSettingCatalog.put("b2bhub_catalog", catalogName);
						mapSettingCatalog.put("b2bhub_sku_prefix", Collections.emptyList());
						try {catalog.setSetting(om.writeValueAsString(mapSettingCatalog));} catch(JsonProcessingException e) {}
						catalog = catalogService.upsertCatalog(company, account, catalog, null);
						catalogIds.add(catalog.getId());
					}
					Map<String, Object> companyServiceSetting = new HashMap<>();
					companyServiceSetting.put("catalog_id", catalogIds);
					try {companyService.setSetting(om.writeValueAsString(companyServiceSetting));} catch(JsonProcessingException e) {}
					return companyService;
				};
				
				service = serviceDAO.getSr_serviceByCode(Sr_service.CODE.B2BHUB_ANNUALE.getCode());
				// A profile with the annual B2BHub service gets one service holding all 12
				// catalogs. Otherwise 10 separate services are created, each with its own catalog
				// and two for fashion.
				if (mapProfileServices.containsKey(service.getId())) {
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_ANNUALE,
							Arrays.asList("B2BHUB_TECH_ITA", "B2BHUB_SPECIAL_ITA","B2BHUB_FOOD_BEVERAGE","B2BHUB_SEXXXY_LISCIO_ITA", "B2BHUB_REVERSE_ITA", "B2BHUB_PROMO", "B2BHUB_PHARMA_ITA", "B2BHUB_FASHION_LISCIO_ITA", "B2BHUB_FASHION_VARIANTI_ITA", "B2BHUB_ESTERO", "B2BHUB_EBAY_ECOMMERCE_ITA", "B2BHUB_B2BDROP.COM_ITA")));
				}
				else {
					//Creazione di un catalogo per ogni servizio
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Tech, Arrays.asList("B2BHUB_TECH_ITA")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Special, Arrays.asList("B2BHUB_SPECIAL_ITA")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Food, Arrays.asList("B2BHUB_FOOD_BEVERAGE")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2HUB_SEXXXY, Arrays.asList("B2BHUB_SEXXXY_LISCIO_ITA")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Reverse, Arrays.asList("B2BHUB_REVERSE_ITA")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_PROMO, Arrays.asList("B2BHUB_PROMO")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_PHARMA, Arrays.asList("B2BHUB_PHARMA_ITA")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Fashion, Arrays.asList("B2BHUB_FASHION_LISCIO_ITA", "B2BHUB_FASHION_VARIANTI_ITA")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Estero, Arrays.asList("B2BHUB_ESTERO")));
					companyServiceDAO.insert(createCompanyServiceB2BHub.apply(Sr_service.CODE.B2BHUB_Ecommerce, Arrays.asList("B2BHUB_EBAY_ECOMMERCE_ITA")));
				}
				
				//Creazione comunicazione di richiesta associazione a fornitore SCABOO
				webCommonCore.createPartnersUpdateRequest(company, account.getId(), null, "SCABOO", PartnerTargetEnum.supplier); 
			}
			// Each B2BHub code is marked done, so a profile that lists them still gets none when
			// addB2bhubCatalogs is not true.
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_ANNUALE.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Tech.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Special.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Food.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2HUB_SEXXXY.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Reverse.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_PROMO.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_PHARMA.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Fashion.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Estero.getCode());
			servicesAlreadyWorked.add(Sr_service.CODE.B2BHUB_Ecommerce.getCode());
			//Fornitore
			if (Boolean.TRUE.equals(registrationDto.getIsSupplier())) {
				
			}
			// remaining services of the profile
			mapProfileServices.values().stream().forEach(sp -> {
				// Every profile service not yet handled is created with its payment plan. Its code
				// is added inside the loop, so two profile entries for the same service code make
				// only one company service.
				Sr_service srvc = serviceDAO.getSr_service(sp.getSr_service());
				if (!servicesAlreadyWorked.contains(srvc.getCode())) {
					servicesAlreadyWorked.add(srvc.getCode());
					Company_sr_service cs = createCompanyService(company, registrationDto, srvc, mapPartnerServices, mapProfileServices);
					cs.setSkip_payment(skipPayment);
					companyServiceDAO.insert(cs);
					elaboratePaymentPlan(company, registrationDto, srvc, cs);
				}
			});
		}
		catch(Exception e) {
			throw new RuntimeException("Unable to insertDefaultCompanyServices for company " + company.getId(), e);
		}
	}

	/**
	 * Builds an unsaved company service that starts on the activation day at start of day.
	 * Services with no billing period run for the service period, or the demo period for demo
	 * registrations when it is above 0. Billed services use the registration's expiration date
	 * when given.
	 */
	private Company_sr_service createCompanyService(Company company, AccountRegistrationDto registrationDto, Sr_service service, Map<Long, Sr_service_partner> mapPartnerServices, Map<Long, Sr_service_profile> mapProfileServices) {
		Date now = new Date();
		Company_sr_service newService = new Company_sr_service();
		newService.setCompany(company.getId());
		newService.setSr_service(service.getId());
		newService.setRequest_date(now);
		newService.setAutomatic_renew(service.getAutomatic_renew());
		newService.setPricing_type(Company_sr_service.PricingTypeEnum.flex_fixed.getValue());
		newService.setCreated(now);
		newService.setModified(now);
		newService.setArchived(Company_sr_service.ArchivedTypeEnum.valid.getValue() );
		newService.setSetting(null);
		Date activationDate = CommonUtils.setStartOfTheDay(registrationDto.getActivationDate());
		newService.setActivation_date(activationDate);
		newService.setBilling_start_date(activationDate);
		// Example: period 365, demo period 30 and a demo registration give an expiration 30 days
		// after the activation day, at end of day. Billing and due dates span the same range.
		if (service.getBilling_period() == null || Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period())) {
			Date expirationDate = CommonUtils.dateAddDay(activationDate, registrationDto.getDemo() && service.getPeriod_demo() > 0 ? service.getPeriod_demo() : service.getPeriod());
			expirationDate = CommonUtils.setEndOfTheDay(expirationDate);
			newService.setExpiration_date(expirationDate);
			newService.setBilling_end_date(expirationDate);
			newService.setStart_due_date(activationDate);
			newService.setEnd_due_date(expirationDate);
		}
		else {
			ObjectMapper om = new ObjectMapper();
			Date expirationDate = registrationDto.getExpirationDate();
			if (expirationDate == null)
				expirationDate = CommonUtils.dateAddDay(newService.getActivation_date(), registrationDto.getDemo() && service.getPeriod_demo() > 0 ? service.getPeriod_demo() : service.getPeriod()); 
			expirationDate = CommonUtils.setEndOfTheDay(expirationDate);
			newService.setExpiration_date(expirationDate);
			newService.setBilling_end_date(expirationDate);
			// For billed services the first due period ends at the first pay-per-use due date,
			// worked out from the billing period length.
			newService.setStart_due_date(newService.getBilling_start_date());
			newService.setEnd_due_date(CommonUtils.setEndOfTheDay(PaymentUtils.calculateFirstPayPerUseDueDate(newService, service.getBilling_period().getLenght())));
			// Only the annual fee service stores the registration's installment settings as its
			// setting JSON.
			if (Sr_service.CODE.SR_CANONE_ANNUALE.getCode().equalsIgnoreCase(service.getCode())) {
				ObjectNode jsetting = om.createObjectNode();
				jsetting.set("installments_settings", om.convertValue(registrationDto.getInstallmentsSettings(), ObjectNode.class));
				newService.setSetting(jsetting.toString());
			}
		}
		if (mapPartnerServices.containsKey(service.getId())) {
			newService.setPartner(registrationDto.getPartner());
		}
		// The profile map may be null, as it is for the ecommerce optimization service, and then
		// no profile is set.
		if (mapProfileServices != null && mapProfileServices.containsKey(service.getId())) {
			newService.setProfile(mapProfileServices.get(service.getId()).getProfile());
		}
		return newService;
	}

	/**
	 * Only prepaid services get a plan. Each installment built for the service is saved as a
	 * Payment. For the annual fee with firstInstallmentPaid true, the first saved installment is
	 * then registered as paid on its due date.
	 */
	private void elaboratePaymentPlan(Company company, AccountRegistrationDto registrationDto, Sr_service service, Company_sr_service newService) {
		if (Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid())) {
			List<Payment> lst = webCommonCore.buildIstallmentsForCompanyService(company, newService);
			if (CollectionUtils.isNotEmpty(lst)) {
				lst.forEach(p -> masterBaseDAO.insertItem(p, Payment.class));
				if (Sr_service.CODE.SR_CANONE_ANNUALE.getCode().equalsIgnoreCase(service.getCode())) {
					if (Boolean.TRUE.equals(registrationDto.getInstallmentsSettings().getFirstInstallmentPaid()))
						paymentService.registerPayment(company, lst.get(0).getId(), lst.get(0).getDue_date());
				}
			}
		}
	}
	
	/**
	 * Shows the welcome page once after the global veldeza-defaults-welcome-page-date has passed.
	 * Both dates are ISO date-times with zone, converted to the system zone. If the global date
	 * was last week and the account last saw the page a month ago, the result is true. Any error
	 * gives false.
	 */
	public boolean needWelcomePage(Account account) {
		try {
			JsonNode node = commonUtils.getPropertyValueByKey("global", "veldeza-defaults-welcome-page-date");
			// With no global date set, the page is never shown.
			if (node == null || node.asText().isBlank())
				return false;
			LocalDateTime now = LocalDateTime.now();
			ZonedDateTime zonedDateTime = ZonedDateTime.parse(node.asText(), DateTimeFormatter.ISO_DATE_TIME);
			LocalDateTime dateWelcome = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
			if (!now.isAfter(dateWelcome))
				return false;
			
			// path() returns a missing node rather than null, and its asText() is empty, so an
			// account with no stored welcome date gets lastWelcome null and the page is shown.
			node = account.getSetting().path("sr_company_ws").path("welcome").path("date");
			LocalDateTime lastWelcome = null;
			if (node != null && !node.asText().isBlank()) {
				try {
					zonedDateTime = ZonedDateTime.parse(node.asText(), DateTimeFormatter.ISO_DATE_TIME);
					lastWelcome = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
				}
				catch(Exception ex) {
					// A stored date that cannot be parsed is treated as never seen, so the page is
					// shown again.
					logger.debug("sr_company_ws.welcome.date not valid format, force show welcome page in order to fix the problem", ex);
				}
			}
			if (lastWelcome == null || lastWelcome.isBefore(dateWelcome))
				return true;
		} catch (Exception e) {
			logger.error("Error reading welcome page date", e);
		}
		return false;
	}
	
}
