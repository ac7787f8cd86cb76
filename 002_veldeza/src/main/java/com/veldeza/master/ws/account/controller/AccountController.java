/*
 * Serves the account endpoints of a Spring REST controller: form login with captcha and redirect,
 * session snapshot and logout, admin login-as and return, registration and activation, email
 * change confirmed through two tokens, lost and reset password, per-account JSON settings,
 * self-deletion and OTP security options. Nearly every handler first asks the injected
 * SessionManager whether a user is logged in, then checks admin rights through WebCommonUtils,
 * then hands the work to DAOs or services and wraps the outcome in a Response. Account settings
 * are edited as Jackson nodes, written back with setSetting as a string, and saved with a list of
 * column names that limits which fields the DAO writes.
 */
package com.veldeza.master.ws.account.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.dto.AccountRegistrationDto;
import com.veldeza.common.exception.ActivationKeyNotFoundException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.core.Company_qm_sync;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.auth.AuthenticationException;
import com.veldeza.company.ws.auth.AuthenticationManager;
import com.veldeza.company.ws.auth.SecurityConfig;
import com.veldeza.company.ws.dto.AccountActivationDto;
import com.veldeza.company.ws.dto.SecurityInfoDto;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.company.ws.service.AccountService;
import com.veldeza.company.ws.service.PaymentService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.model.JsonSettingInstance;
import com.veldeza.master.ws.utils.MaximumPasswordLengthExceededException;
import com.veldeza.master.ws.utils.PasswordStrengthClass;
import com.veldeza.master.ws.utils.PasswordStrengthMeter;
import com.veldeza.master.ws.utils.Recaptcha;
import com.veldeza.master.ws.utils.RequestUtils;
import com.veldeza.payments.SrPaymentSubscription;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import creditcard.CreditCardType;
import creditcard.utils.TypeChecker;
import creditcard.validator.AmericanExpressValidator;
import creditcard.validator.DiscoverValidator;
import creditcard.validator.MasterCardValidator;
import creditcard.validator.VisaValidator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.stream.StreamSupport;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class AccountController {

    /**
     * Shared static logger; handlers log through it instead of failing when secondary steps such
     * as token lookup or timestamp updates go wrong.
     */
    public static final Logger logger = LoggerFactory.getLogger(AccountController.class.getName());

    @Value("${auth.cookie.server}")
    private String cookieServerName;

    /**
     * Name of the cookie that carries the chosen language; updateAccount and updateSessionLang
     * both set it with the new language value.
     */
    @Value("${auth.cookie.lang}")
    private String cookieLangName;

    /**
     * Comma-separated host names that isAllowedRedirect accepts besides the host of
     * systemClientBaseUrl; each entry is trimmed and compared without regard to letter case.
     */
    @Value("${externalRegistrationDomains}")
    private String externalRegistrationDomains;

    @Value("${default.language}")
    private String defaultLanguage;

    /**
     * Client base URL. Its host is always an allowed redirect target, and it replaces any redirect
     * that fails isAllowedRedirect in login and lostPassword.
     */
    @Value("${system.client.BaseUrl}")
    private String systemClientBaseUrl;
    
    /**
     * Defaults to true when the property is missing. It gates only the captcha step of login;
     * lostPassword verifies the captcha regardless of this flag.
     */
    @Value("${AccountController.recaptcha.enabled:true}")
    private boolean recaptchaEnabled;

    /**
     * Per-request view of the caller's session. Handlers use it for the login check and for
     * attributes such as modules, server, previousAdminEmail and hide_sensitive_information.
     */
    @Autowired
    private SessionManager session;

    /**
     * Supplies admin and permission checks, property lookups, translation of error codes against
     * message bundles, and email templating and sending.
     */
    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private SettingDAO settingDAO;

    @Autowired
    private AccountDAO accountDAO;

    @Autowired
    private CompanyDAO companyDAO;

    @Autowired
    private ServerDAO serverDAO;

    /**
     * Provides the queue-manager sync lookup, the company schedule rebuild and ad-word tracking
     * used below.
     */
    @Autowired
    private WebCommonCore webCommonCore;

    /**
     * Used only by deleteAccount, to remove the account's ACL entries before the account itself.
     */
    @Autowired
    private AclDAO aclDAO;

    /**
     * Used only by confirmSubscriptionAndActivate, to confirm a returned subscription.
     */
    @Autowired
    private PaymentService paymentService;

    /**
     * Holds authentication, registration, activation, lost-password and OTP logic; this controller
     * mostly maps its results and exceptions onto responses.
     */
    @Autowired
    private AccountService accountService;

    /**
     * Source of the inactivity timeout that sessionGet sends to the client.
     */
    @Autowired
    private SecurityConfig securityConfig;

    /**
     * Used for password expiry days, password format checks, validation of a new password against
     * its confirmation, and storing a new password.
     */
    @Autowired
    private AuthenticationManager authenticationManager;

    /**
     * Accepts a redirect only when its URL host equals, ignoring case, the host of
     * systemClientBaseUrl or one of the trimmed externalRegistrationDomains entries; path, scheme
     * and port are not compared. Hosts must match exactly, so a subdomain of an allowed host is
     * refused. Any exception yields false: a null or malformed redirect, a malformed base URL, or
     * a null domain list, for which StringUtils.split returns null and the loop throws.
     */
    private boolean isAllowedRedirect(String redirect) {
        try {
            String host = new URL(redirect).getHost();
            if (host.equalsIgnoreCase(new URL(systemClientBaseUrl).getHost())) {
                return true;
            }
            for (String domain : StringUtils.split(externalRegistrationDomains, ",")) {
                if (host.equalsIgnoreCase(domain.trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.warn("redirect not allowed [{}]", redirect);
        }
        return false;
    }

    /**
     * Builds a Spring redirect view. A null message yields a bare redirect, which callers use when
     * the target carries its state in a fragment. Otherwise the message is form-encoded and each
     * plus turned into %20, so a message of Wrong code becomes Wrong%20code rather than
     * Wrong+code; if encoding fails the raw text is appended.
     */
    private ModelAndView redirectTo(String redirect, String message) {
        if (message == null) {
            return new ModelAndView("redirect:" + redirect);
        }
        String messageEncoded = message;
        try {
            messageEncoded = URLEncoder.encode(message, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException uee) {
            logger.error("unable to encode message [" + message + "]", uee);
        }

        return new ModelAndView("redirect:" + redirect + "?message=" + messageEncoded);
    }

    /**
     * Variant used when the company is not active: it appends the message, the account email and
     * its company id. The whole assembled query, separators included, goes through URLEncoder, so
     * message=X&email=Y reaches the target as message%3DX%26email%3DY, one string the client must
     * decode itself. A null message still produces a bare redirect.
     */
    private ModelAndView redirectTo(String redirect, String message, Account account) {
        if (message == null) {
            return new ModelAndView("redirect:" + redirect);
        }
        String messageEncoded = "message=" + message + "&email=" + account.getEmail() + "&company_id=" + account.getCompany();
        try {
            messageEncoded = URLEncoder.encode(messageEncoded, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException uee) {
            logger.error("unable to encode message [" + messageEncoded + "]", uee);
        }

        return new ModelAndView("redirect:" + redirect + "?" + messageEncoded);
    }

    /**
     * Admin-only toggle stored in the session under hide_sensitive_information and echoed back by
     * sessionGet. A non-admin gets OPERATION_NOT_PERMITTED built with HttpStatus.OK, as with most
     * errors of this controller, so clients tell failure from the response body.
     */
    @PostMapping(value = "/account/hide_sensitive_information")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Void>> hide_sensitive_information(
            @RequestParam(value = "hide", required = true) boolean hide) {
        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        if (!commonUtils.isAdmin()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        session.forceAttribute("hide_sensitive_information", hide);
        logger.info("Set hide_sensitive_information to {}", hide);
        Response<Void> res = new Response<>();
        res.setSuccess(true);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Form login that always answers with a redirect, never a JSON body. Order matters: the
     * redirect is first replaced by systemClientBaseUrl when not allowed, so every later error
     * redirect lands on an accepted host; then the captcha is checked, then credentials, then
     * company archive state, then the session is created and company and server status checked.
     * Only a fully successful login reaches the bare redirect at the end.
     */
    @PostMapping(value = "/account/auth")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ModelAndView login(@RequestParam(value = "email", required = true) String email,
            @RequestParam(value = "password", required = true) String password,
            @RequestParam(value = "remember", required = true) Boolean remember,
            @RequestParam(value = "redirect", required = true) String redirect,
            @RequestParam(value = "g-recaptcha-response", required = false) String gRecaptchaResponse,
            @RequestParam(value = "confirmation-code", required = false) String confirmationCode) {
        if (!isAllowedRedirect(redirect)) {
            redirect = systemClientBaseUrl;
        }
        // The captcha is skipped when disabled by configuration or when the redirect equals either
        // of the two fixed development pages; any other target requires a verified token.
        if (redirect != null && !redirect.equals("http://localhost/dev/index.html") && !redirect.equals("https://localhost/dev/index.html") && recaptchaEnabled) {
            // The secret is read from the global properties on each call and stored in the static
            // Recaptcha field before verify, so a changed property takes effect on the next login.
            // A verification exception is treated like a failed captcha.
            Recaptcha.secret = commonUtils.getPropertyValueAsString("global", "recaptcha-secret");
            try {
                if (!Recaptcha.verify(gRecaptchaResponse)) {
                    String message = commonUtils.translate("CAPTCHA_ERROR", "sr_company_ws.error.account");
                    return redirectTo(redirect, message);
                }
            } catch (Exception e) {
                logger.error("Unable to verify recaptcha", e);
                String message = commonUtils.translate("CAPTCHA_ERROR", "sr_company_ws.error.account");
                return redirectTo(redirect, message);
            }
        }
        try {
            Account account = null;
            try {
                // authenticate returns the account or throws AuthenticationException carrying a
                // code; the confirmation code is passed through unchanged and may be null.
                account = accountService.authenticate(email, password, confirmationCode);
            } catch (AuthenticationException ae) {
                // Each authentication code is translated and sent back as the message.
                // PASSWORD_EXPIRED alone is special: when the email matches an account, a
                // lost-password key is generated, the message is cleared and the key rides in the
                // fragment, so redirect R and key K give R#passwordexpired-K. If the email matches
                // no account, the translated message is used as for any other code.
                String code = ae.getCode();
                String completeRedirect = redirect;
                String message = commonUtils.translate(code, "sr_company_ws.error.account");
                switch (code) {
                    case "PASSWORD_EXPIRED":
                        account = accountDAO.getAccountByEmail(email);
                        if (account != null) {
                            accountService.manageLostPasswordTrxRequired(account);
                            SettingAuth auth = CommonUtils.getSettingAuth(account);
                            String lostPasswordKey = auth.getLostPasswordKey();
                            completeRedirect = redirect + "#passwordexpired-" + lostPasswordKey;
                            message = null;
                        }
                        break;
                }
                return redirectTo(completeRedirect, message);
            }

            // archived equal to 1 stops the login before a session exists. The redirect carries
            // the translated message, and the view model gains token, holding the account's API
            // token, and errorType.
            Company company = companyDAO.getCompany(account.getCompany());
            if (company.getArchived() == 1) {
                logger.info("Company {} is archived", company.getId());
                String message = commonUtils.translate("COMPANY_ARCHIVED_ERROR", "sr_company_ws.error.account");
                ModelAndView res = redirectTo(redirect, message);

                String APItoken = "";
                try {
                    // withArray needs tokens to be an object node; a null tokens value throws and
                    // is only logged, leaving the token empty. When several entries have context
                    // api, ignoring case, the last one wins.
                    JsonNode tokens = account.getTokens().withArray("values");
                    for (int i = 0; i < tokens.size(); i++) {
                        JsonNode token = tokens.get(i);
                        if (token.path("context").asText("").equalsIgnoreCase("api")) {
                            APItoken = token.path("token").asText("");
                        }
                    }
                } catch (Exception e) {
                    logger.error("error during load of api token from account {} of company ", account.getId(), company.getId(), e);
                }
                res.addObject("token", APItoken);
                res.addObject("errorType", "COMPANY_ARCHIVED_ERROR");
                return res;
            }

            // archived equal to -1 also refuses the login before a session exists, with a
            // different message and no token.
            if (company.getArchived() == -1) {
                logger.info("Company {} is to unarchive", company.getId());
                String message = commonUtils.translate("COMPANY_TOUNARCHIVED_ERROR", "sr_company_ws.error.account");
                ModelAndView res = redirectTo(redirect, message);
                return res;
            }

            // Any earlier session is discarded before a new one is built for this account and the
            // company's server. The status checks below run after creation, so each refusal must
            // invalidate again; without those calls a user of an inactive company or server would
            // stay logged in.
            Server server = serverDAO.getServer(company.getServer_sr_company());
            logger.debug("Session server [auth]: {}", server.getIp());
            session.invalidate();
            session.createSession(account, remember, server);
            // Unlike the other refusals, this message is the raw code NOT_ACTIVE_COMPANY rather
            // than a translation, and it goes through the overload that also sends the email and
            // company id.
            if (!company.getStatus().equals("active")) {
                session.invalidate();
                logger.warn("company not active");
                String message = "NOT_ACTIVE_COMPANY";
                return redirectTo(redirect, message, account);
            }
            if (!server.getStatus().equals("active")) {
                session.invalidate();
                // A server whose status is maintainance, spelled as in the stored data, sends the
                // user to the mainteinance fragment with no message; any other non-active status
                // gets the translated NOT_ACTIVE_COMPANY_SERVER message.
                if (server.getStatus().equals("maintainance")) {
                    return redirectTo(redirect + "#mainteinance", null);
                }
                logger.warn("server not active");
                String message = commonUtils.translate("NOT_ACTIVE_COMPANY_SERVER", "sr_company_ws.error.account");
                return redirectTo(redirect, message);
            }
            // Post-login bookkeeping: language from the session locale and modification time, plus
            // the welcome flag when the service asks for it. projections names the only columns
            // written, so setting is added just when the welcome flag changed. Errors here are
            // logged and never block the login.
            try {
                account.setLang(session.getLocale().getLanguage());
                account.setModified(new Date());
                List<String> projections = new ArrayList<>();
                projections.add("lang");
                projections.add("modified");
                try {
                    if (accountService.needWelcomePage(account)) {
                        // saveNestedField sets sr_company_ws.welcome.show to true inside the
                        // setting JSON; sessionGet later reports it as welcome_show.
                        JsonNode jsetting = CommonUtils.saveNestedField(account.getSetting(), "sr_company_ws.welcome.show", true);
                        account.setSetting(jsetting.toString());
                        projections.add("setting");
                    }
                } catch (Exception e) {
                    logger.error("Error setting welcome page", e);
                }
                accountDAO.updateTrxRequired(account.getId(), account, projections);
            } catch (Exception e) {
                logger.error("Unable to update account.lang for account [" + account.getId() + "]", e);
            }
            return redirectTo(redirect, null);
        } catch (com.veldeza.common.exception.BaseException e) {
            logger.error("baseException", e);
            String message = commonUtils.translate(e.getCode(), e.getLocalizedMessage());
            return redirectTo(redirect, message);
        } catch (Exception e) {
            logger.error("Exception", e);
            return redirectTo(redirect, e.getLocalizedMessage());
        }
    }

    /**
     * Lets an admin, as judged by isAdmin(true), take over another account's session. An unknown
     * email gets the same OPERATION_NOT_PERMITTED answer as missing rights, so the response does
     * not reveal whether the account exists. accountDAO.auth runs before session.loginAs, and a
     * BaseException from either is rewrapped with its code and messages.
     */
    @PostMapping(value = "/account/loginas")
    public ResponseEntity<Response<Void>> loginAs(
            @RequestParam(value = "email", required = false) String email)
            throws WebBaseException {
        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        IAccount me = session.getAccount();
        if (!commonUtils.isAdmin(true)) {
            logger.warn("User " + me.getId() + " try to access method not allowed: loginAs");
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        Account account = accountDAO.getAccountByEmail(email);
        if (account == null) {
            logger.warn("User {} try to loginas not existing user [{}]", me.getId(), email);
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        try {
            Response<Void> res = new Response<>();
            accountDAO.auth(account);
            session.loginAs(account);

            res.setSuccess(true);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (com.veldeza.common.exception.BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e.getCode(), e.getLocalizedMessage(), e.getOriginalMessage(), e);
        }
    }

    /**
     * Leaves login-as mode through switchToOldSession. It requires only a logged session, not an
     * admin check; when no one is logged in, success is false with a null root.
     */
    @GetMapping(value = "/account/loginas/return")
    public ResponseEntity<Response<Void>> loginAsReturn() throws WebBaseException {
        Response<Void> res = new Response<>();
        if (session.isLogged()) {
            session.switchToOldSession();
            res.setSuccess(true);
        } else {
            res.setSuccess(false);
            res.setRoot(null);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Returns the snapshot the client needs after login: account with API token, company, server,
     * modules, access status, settings-derived flags, defaults for VAT, currency and insertion
     * interval, and timeouts. The account is reloaded from the database rather than taken from the
     * session; if it is gone, the session is invalidated and success is false. Outside login-as
     * mode the call also records last access, IP and company polling time and creates a missing
     * API token, so it writes on every call.
     */
    @GetMapping(value = "/account/auth")
    public ResponseEntity<Response<Map<String, Object>>> sessionGet() throws WebBaseException {
        if (!session.isLogged()) {
            Response<Map<String, Object>> res = new Response<>();
            res.setSuccess(false);
            res.setRoot(null);
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        logger.debug("Auth isLogged: true");

        logger.debug("lang: [{}]", session.getLocale().getLanguage());
        logger.debug("modules: [{}]", session.getAttribute("modules", List.class));
        Account me = accountDAO.getAccount(session.getAccountId());
        if (me == null) {
            Response<Map<String, Object>> res = new Response<>();
            session.invalidate();
            res.setSuccess(false);
            res.setRoot(null);
            return new ResponseEntity<>(res, HttpStatus.OK);
        }

        Response<Map<String, Object>> res = new Response<>();

        Company company = session.getCompany();
        String server = session.getAttribute("server", String.class);
        @SuppressWarnings("UnusedAssignment")
        HashMap<String, Object> data = new HashMap<>();

        res.setSuccess(true);
        // Only the name of the access status is sent to the client.
        CommonCore.CompanyAccessStatus accessStatus = companyDAO.getCompanyAccessStatus(company);
        data.put("accessStatus", accessStatus.getName());

        // A non-null previousAdminEmail is what this method treats as login-as mode; it drives
        // every login-as branch below.
        String previousAdminEmail = session.getAttribute("previousAdminEmail", String.class);
        if (previousAdminEmail == null) { //do not use timezone in login as mode
            accountDAO.updateAccountTimezone(me);
        }

        ObjectMapper mapper = new ObjectMapper();

        // The account is converted to an ObjectNode so extra keys such as isLoginAs and api_token,
        // and masked values, can be added without touching the Account entity. isLoginAsAdmin is
        // added only when the original admin account resolves as admin.
        ObjectNode account = mapper.convertValue(me, ObjectNode.class);
        Account loginAsAccount = null;
        if (previousAdminEmail != null) {
            loginAsAccount = accountDAO.getAccountByEmail(previousAdminEmail);
            account.put("isLoginAs", true);
            if (WebCommonUtils.isAdmin(loginAsAccount)) {
                account.put("isLoginAsAdmin", true);
            }
        }

        // Modules come from the session; a missing attribute becomes an empty list so the client
        // always receives an array.
        List<String> modules = (List<String>) session.getAttribute("modules", List.class);
        if (modules == null) {
            modules = new ArrayList<>();
        }

        String APItoken = "";
        try {

            // Reads the API token through org.json from the serialized tokens field. A missing
            // tokens key makes account.get return null and throw; an entry lacking context or
            // token throws too and ends the search. Either way the error is logged and api_token
            // stays empty or keeps the last match found before the failure.
            JSONObject tokens = new JSONObject(account.get("tokens").toString());
            JSONArray values = tokens.optJSONArray("values");
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject token = values.getJSONObject(i);
                    if (token.getString("context").equalsIgnoreCase("api")) {
                        APItoken = token.getString("token");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error during load of api token from account {} of company ", me.getId(), company.getId(), e);
        }
        account.put("api_token", APItoken);

        // When anonymization is on, account fields are masked in the ObjectNode copy, while
        // company fields are masked by calling setters on the Company object taken from the
        // session. Email-like, phone-like and plain fields use separate masking methods, and keys
        // absent from the account are skipped rather than added.
        if (Anonymizer.isAnonymizationEnabled(session)) {
            Set.of("email").forEach(key -> {
                if (account.has(key)) {
                    account.put(key, Anonymizer.maskSensitiveInformationAsEmail(account.path(key).asText("")));
                }
            });
            Set.of("phone", "mobile").forEach(key -> {
                if (account.has(key)) {
                    account.put(key, Anonymizer.maskSensitiveInformationAsPhoneNumber(account.path(key).asText("")));
                }
            });
            Set.of("surname", "name").forEach(key -> {
                if (account.has(key)) {
                    account.put(key, Anonymizer.maskSensitiveInformation(account.path(key).asText("")));
                }
            });
            company.setAddress(Anonymizer.maskSensitiveInformation(company.getAddress()));
            company.setEmail(Anonymizer.maskSensitiveInformationAsEmail(company.getEmail()));
            company.setFiscal_code(Anonymizer.maskSensitiveInformation(company.getFiscal_code()));            
            company.setInvoice_ecode(Anonymizer.maskSensitiveInformation(company.getInvoice_ecode()));
            company.setMobile(Anonymizer.maskSensitiveInformationAsPhoneNumber(company.getMobile()));
            company.setName(Anonymizer.maskSensitiveInformation(company.getName()));            
            company.setPec(Anonymizer.maskSensitiveInformationAsEmail(company.getPec()));            
            company.setPhone(Anonymizer.maskSensitiveInformationAsPhoneNumber(company.getPhone()));
            company.setVat(Anonymizer.maskSensitiveInformation(company.getVat()));
        }

        data.put("account", account);
        // welcome_show defaults to false when any part of the sr_company_ws.welcome.show path is
        // missing, because Jackson's path returns a missing node instead of null.
        data.put("welcome_show", me.getSetting().path("sr_company_ws").path("welcome").path("show").asBoolean(false));
        data.put("timezone", me.getSetting().path("sr_company_ws").path("timezone"));
        data.put("company", company);
        data.put("server", server);
        data.put("modules", modules);
        Boolean hide_sensitive_information = session.getAttribute("hide_sensitive_information", Boolean.class);
        data.put("hide_sensitive_information", hide_sensitive_information);
        Company_qm_sync company_qm_sync = webCommonCore.getCompany_qm_sync(company.getId());
        // When the company has no queue-manager sync record, the literal N/A is sent instead of an
        // id.
        data.put("company_qm_sync", company_qm_sync != null ? company_qm_sync.getQueue_manager_id() : "N/A");
        // Password expiry is reported only for the real user, not in login-as mode, and only when
        // five days or fewer remain: 3 is sent, 6 is omitted. Zero and negative values are sent as
        // well.
        if (loginAsAccount == null) {
            long daysToExpiration = authenticationManager.getDaysToPasswordExpiration(me);
            if (daysToExpiration <= 5) {
                data.put("daysToPasswordExpiration", daysToExpiration);
            }
        }
        // The inactivity timeout from SecurityConfig is multiplied by 60 and then by 1000; a value
        // of 15 becomes 900000.
        data.put("inactivityTO", securityConfig.getInactivityTimeout(me) * 60 * 1000);

        if (commonUtils.checkPermission("post_sales")) {
            data.put("orderLayouts", accountDAO.getOrderLayouts(me));
        }

        if (commonUtils.checkPermission("pre_sales")) {
            data.put("productLayouts", accountDAO.getProductLayouts(me));
            data.put("productMarketplaceLayout", accountDAO.getProductMarketplaceLayout(me));
        }

        // The company VAT percentage wins unless it is missing or zero, in which case the global
        // default is used, and 0 if that is missing too. It is sent as a fraction: 22 becomes
        // 0.22.
        Double vat = commonUtils.getPropertyValueAsDouble("company", "post-sales-default-vat-perc");
        if (vat == null || vat.equals(0d)) {
            vat = commonUtils.getPropertyValueAsDouble("global", "veldeza-defaults-post-sales-vat-perc");
            if (vat == null) {
                vat = 0d;
            }
        }
        data.put("default_vat", vat / 100);

        // A company currency that is null, empty or the literal text null, in any case, falls back
        // to the global default, which itself may be null.
        String currency = commonUtils.getPropertyValueAsString("company", "post-sales-default-currency");
        if (currency == null || currency.equalsIgnoreCase("null") || currency.equalsIgnoreCase("")) {
            currency = commonUtils.getPropertyValueAsString("global", "veldeza-defaults-post-sales-currency");
        }
        data.put("default_currency", currency);

        // A missing or zero global interval falls back to 300000.
        Long insertionStatusInterval = commonUtils.getPropertyValueAsLong("global", "veldeza-defaults-insertion-status-interval");
        if (insertionStatusInterval == null || insertionStatusInterval == 0) {
            insertionStatusInterval = 300000L;
        }
        data.put("insertion_status_interval", insertionStatusInterval);

        res.setRoot(data);
        // Timestamps and token creation run only for the real user. Each update sits in its own
        // try block, so a failure in one is logged and blocks neither the others nor the response,
        // which is already built.
        if (loginAsAccount == null) {
            try {
                me.setLast_access(new Date());
                me.setLast_ip(RequestUtils.getClientIpAddress(session.getRequest()));
                me.setModified(new Date());
                // Only last_access, last_ip and modified are written; the IP comes from
                // RequestUtils, not from getClientIpAddress in this class.
                accountDAO.update(me.getId(), me, Arrays.asList("last_access", "last_ip", "modified"));
            } catch (Exception e) {
                logger.error("Unable to set last_ip and last_access", e);
            }

            try {
                company.setLast_polling_date(new Date());
                company.setModified(new Date());
                companyDAO.update(company.getId(), company, Arrays.asList("last_polling_date", "modified"));
            } catch (Exception e) {
                logger.error("Unable to set last_polling_date", e);
            }

            try {
                // checkCreateApiToken reloads the account, so a token it creates appears in
                // api_token only on the next call; this response already holds the empty value.
                checkCreateApiToken();
            } catch (Exception ex) {
                logger.warn("Unable to create api token", ex);
            }
        }

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Follow-up call after login that rebuilds the company schedule when schedule_rebuild equals
     * 1, then stores 0 so later calls skip the rebuild. The company comes from the session and is
     * written back with a full update, without a projection list. A rebuild or save failure maps
     * to REBUILD_COMPANY_SCHEDULE_FAILED; a logged-out caller gets success false with root ko.
     */
    @GetMapping(value = "/account/postauth")
    public ResponseEntity<Response<String>> postAuth() throws WebBaseException {

        if (!session.isLogged()) {
            Response<String> res = new Response<>();
            res.setSuccess(false);
            res.setRoot("ko");
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        @SuppressWarnings("UnusedAssignment")
        Response<String> res = new Response<>();
        Company company = session.getCompany();
        if (company.getSchedule_rebuild() != null && company.getSchedule_rebuild().intValue() == 1) {
            try {
                webCommonCore.rebuildCompanySchedule(company, "");
                company.setSchedule_rebuild(0);
                companyDAO.update(company.getId(), company);
            } catch (Exception e) {
                logger.error("error during postAuth", e);
                throw new WebBaseException(HttpStatus.OK, "REBUILD_COMPANY_SCHEDULE_FAILED", "sr_company_ws.error.postauth", e);
            }

        }

        res.setSuccess(true);
        res.setRoot("ok");
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Runs preLoginOperations for the email, which may be null, and reports its boolean as
     * success. Any exception returns HTTP 400 with an empty response whose success was never set.
     */
    @GetMapping(value = "/account/preauth")
    public ResponseEntity<Response<Void>> preAuth(@RequestParam(value = "email", required = false) String email) throws WebBaseException {
        Response<Void> res = new Response<>();
        try {
            res.setSuccess(accountService.preLoginOperations(email));
            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(res, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Logout. A caller already logged out still gets success true; a logged-in caller gets success
     * only when invalidate reports true, otherwise the flag keeps its default. The root is the
     * literal two-character string {}.
     */
    @DeleteMapping("/account/auth")
    public ResponseEntity<Response<String>> sessionDelete() {
        Response<String> res = new Response<>();
        if (session.isLogged()) {
            if (session.invalidate()) {
                res.setSuccess(true);
            }
        } else {
            res.setSuccess(true);
        }
        res.setRoot("{}");

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Admin search of accounts by email; the query text of the Pagination object is the search
     * term and stays null when absent. The same Pagination instance is passed to the DAO and then
     * returned in the response, and projections is passed through unchanged.
     */
    @GetMapping(value = "/account/email")
    public ResponseEntity<Response<List<Map<String, Object>>>> searchAccountForLoginAs(
            Pagination pagination,
            @RequestParam(value = "projections", required = false) List<String> projections
    ) throws WebBaseException {
        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        if (!commonUtils.isAdmin(true)) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        String search = null;
        if (pagination != null && pagination.getQuery() != null) {
            search = pagination.getQuery();
        }
        Response<List<Map<String, Object>>> res = new Response<>();
        res.setSuccess(true);
        res.setRoot(accountDAO.searchAccountsByEmail(search, new MapSqlParameterSource(), pagination, projections));
        res.setPagination(pagination);

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Admin listing of accounts with no filter beyond pagination; projections is passed to the DAO
     * unchanged and may be null.
     */
    @GetMapping(value = {"/account"})
    public ResponseEntity<Response<List<Account>>> getAccountsByParams(
            Pagination pagination,
            @RequestParam(value = "projections", required = false) List<String> projections
    ) throws WebBaseException {

        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        if (!commonUtils.isAdmin(true)) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        Response<List<Account>> res = new Response<>();
        res.setSuccess(true);
        res.setRoot(accountDAO.getAccounts(new MapSqlParameterSource(), pagination, projections));
        res.setPagination(pagination);

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Returns a raw HTML fragment that loads the Google reCAPTCHA script and a widget div whose
     * data-sitekey is the global recaptcha-sitekey property. The body is a plain string, not a
     * Response wrapper.
     */
    @GetMapping(value = "/account/captcha")
    public String getCaptcha(@RequestParam(value = "email", required = false) String email)
            throws WebBaseException {
        String recaptchaSitekey = commonUtils.getPropertyValueAsString("global", "recaptcha-sitekey");
        return "<script src='https://www.google.com/recaptcha/api.js'></script>"
                + "<div class=\"g-recaptcha\" data-sitekey=\"" + recaptchaSitekey + "\"></div>";
    }

    /**
     * Ensures the logged account owns a token entry with context api and returns it. A missing
     * tokens object or values array is created in memory first. An existing entry is returned as a
     * deep copy via readTree, so callers cannot change the stored node through it. Otherwise a new
     * entry with a random UUID as token, context api and expired null is appended, and only tokens
     * and modified are saved. The casts expect tokens to be an object and values an array.
     */
    private ObjectNode checkCreateApiToken() throws Exception {
        // The UUID is generated up front but used only when no api entry exists.
        UUID uuid = UUID.randomUUID();
        Account me = accountDAO.getAccount(session.getAccountId());

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode tokens = (ObjectNode) me.getTokens();
        if (tokens == null) {
            tokens = mapper.createObjectNode();
        }

        ArrayNode values = (ArrayNode) tokens.get("values");
        if (values == null) {
            values = mapper.createArrayNode();
            tokens.set("values", values);
        }

        ObjectNode token = null;
        for (JsonNode n : values) {
            // Context is compared exactly here, whereas login and sessionGet compare it ignoring
            // case.
            if (n.has("context") && n.get("context").asText().equals("api")) {
                token = (ObjectNode) mapper.readTree(n.toString());
                break;
            }
        }
        if (token == null) {
            token = mapper.createObjectNode();
            token.set("token", mapper.convertValue(uuid, JsonNode.class));
            token.set("context", mapper.convertValue("api", JsonNode.class));
            token.set("expired", token.nullNode());
            values.add(token);
            me.setTokens(tokens.toString());
            me.setModified(new Date());
            List<String> projections = new ArrayList<>();
            projections.add("modified");
            projections.add("tokens");
            accountDAO.update(me.getId(), me, projections);
        }
        return token;

    }

    /**
     * Returns the socket's remote address when the header is absent, else the first forwarded
     * entry trimmed: a header of a, b, c gives a. A header that is present but empty or only
     * commas throws NoSuchElementException from nextToken.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        if (xForwardedForHeader == null) {
            return request.getRemoteAddr();
        } else {
            // The general format of the field is: X-Forwarded-For: client, proxy1, proxy2 ...
            // we only want the client
            return new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
        }
    }

    /**
     * Self-registration for visitors who are not logged in; a logged-in caller is refused with
     * OPERATION_NOT_PERMITTED_FOR_LOGGED_USER. Validation and persistence live in
     * selfRegistrationAccount, and a BaseException from it is rewrapped so its code reaches the
     * client.
     */
    @PostMapping(value = "/account/trusted/register")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Void>> register(
            @RequestBody AccountRegistrationDto registrationDto, HttpServletRequest request)
            throws WebBaseException {

        Response<Void> res = new Response<>();
        res.setSuccess(false);

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED_FOR_LOGGED_USER", "sr_company_ws.error.account");
        }
        try {
            accountService.selfRegistrationAccount(registrationDto);
            res.setSuccess(true);
        } catch (com.veldeza.common.exception.BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Registration by a logged-in user, the reverse precondition of the trusted variant; the work
     * is done by registerNewAccount. Both methods share the Java name register and differ by the
     * HttpServletRequest parameter.
     */
    @PostMapping(value = "/account/register")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Void>> register(
            @RequestBody AccountRegistrationDto registrationDto)
            throws WebBaseException {

        Response<Void> res = new Response<>();
        res.setSuccess(false);

        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        try {
            accountService.registerNewAccount(registrationDto);
            res.setSuccess(true);
        } catch (com.veldeza.common.exception.BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Looks up the registration data for an activation key, only for callers who are not logged
     * in. An unknown key throws ActivationKeyNotFoundException instead of returning success false.
     */
    @GetMapping(value = "/account/activate/{activationKey}")
    public ResponseEntity<Response<AccountRegistrationDto>> activate(
            @PathVariable(value = "activationKey", required = true) String activationKey
    ) throws WebBaseException {
        Response<AccountRegistrationDto> res = new Response<>();
        res.setSuccess(false);

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        AccountRegistrationDto account = accountService.getAccountByActivationKey(activationKey);
        if (account == null) {
            throw new ActivationKeyNotFoundException(activationKey);
        }
        logger.debug("ACCOUNT: {}", account.getId());
        res.setSuccess(true);
        res.setRoot(account);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Handles a returned payment subscription. The account is looked up by payment token first;
     * the subscription is confirmed only when success is exactly Boolean.TRUE, and the admin
     * notification that follows swallows every failure, including one raised by a null account.
     * The null-account check comes after confirmation. Every exception in the block, including the
     * WebBaseException thrown for a missing account and one caused by a null body, is rewrapped as
     * CONFIRM_SUBSCRIPTION_AND_ACTIVATE_METHOD.
     */
    @PostMapping(value = "/account/activate")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Account>> confirmSubscriptionAndActivate(@RequestBody(required = false) SrPaymentSubscription paymentSubscription)
            throws WebBaseException {
        Response<Account> res = new Response<>();
        res.setSuccess(true);

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        try {
            Account account = accountDAO.getAccountByPaymentToken(paymentSubscription.getToken());
            if (Boolean.TRUE.equals(paymentSubscription.getSuccess())) {
                paymentService.confirmSubscription(paymentSubscription);
                try{
                    String body = "New subscription with paypal for account="+account.getId().toString();
                    commonUtils.sendAdminNotificationEmail("INFO", body, "", null);                
                } catch (Exception e){ 
                    //don't return error message
                }
            }

            if (account == null) {
                throw new WebBaseException(HttpStatus.OK, "ACTIVATIONKEY_NOT_FOUND", "sr_company_ws.error.account", null, null, new Object[]{session.getSessionId()});
            }
            logger.debug("ACCOUNT: {}", account.getId());
            res.setSuccess(true);
            res.setRoot(account);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, new BaseException("CONFIRM_SUBSCRIPTION_AND_ACTIVATE_METHOD", "sr_company_ws.error.paypal", e.getLocalizedMessage(), e));
        }
    }

    /**
     * Second half of the email change started by changeEmail, which stores two tokens, one mailed
     * to the old address and one to the new. Each visit removes the matching token. With tokens A
     * and B, visiting A leaves B and only the setting is saved, answering
     * STILL_ONE_MAIL_TO_CONFIRM; visiting B then empties the array, so the email is switched, the
     * account_changeemail block removed, a notice mailed to the new address and LOGIN_BY_NEW_MAIL
     * sent. The order of the two visits does not matter.
     */
    @GetMapping(value = "/account/confirmemail/{token}")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ModelAndView confirmEmail(
            @PathVariable(value = "token", required = true) String token
    ) throws WebBaseException, UnsupportedEncodingException {
        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        Account me = accountDAO.getAccountByEmailConfirmationToken(token);
        if (me != null) {
            JsonNode jsetting = me.getSetting();
            // The casts and get calls expect sr_company_ws.account_changeemail.token to exist as
            // an array; a structure lacking any of these nodes throws before anything is saved.
            JsonNode jaccount_changemail = ((ObjectNode) jsetting.get("sr_company_ws")).get("account_changeemail");
            JsonNode jtokens = jaccount_changemail.get("token");
            for (int i = 0; i < ((ArrayNode) jtokens).size(); i++) {
                if (((ArrayNode) jtokens).get(i).asText().equals(token)) {
                    ((ArrayNode) jtokens).remove(i);
                    break;
                }
            }
            ((ObjectNode) jaccount_changemail).set("token", jtokens);
            logger.debug("SETTING: {}", jsetting.toString());
            me.setSetting(jsetting.toString());
            // The redirect comes from the setting stored by changeEmail, already stripped of its
            // fragment there, not from the request.
            String redirect = jaccount_changemail.get("redirect").asText();
            String message = null;
            if (((ArrayNode) jtokens).size() == 0) {
                List<String> filters = new ArrayList<>();
                String email = jaccount_changemail.get("email").asText();
                me.setEmail(email);
                ((ObjectNode) jsetting.get("sr_company_ws")).remove("account_changeemail");
                me.setSetting(jsetting.toString());
                filters.add("email");
                filters.add("setting");
                // email and setting are written in one update, so the new address and the removal
                // of the pending block are saved together.
                me = accountDAO.updateTrxRequired(me.getId(), me, filters);
                if (me != null) {
                    try {
                        // Session language is refreshed from the saved account; an
                        // OptimisticLockingException is only logged and does not stop the
                        // confirmation.
                        session.updateSession("lang", me.getLang());
                    } catch (OptimisticLockingException e) {
                        logger.warn("Unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "lang", me.getLang(), e);
                    }
                    String subject = commonUtils.translate("EMAIL_CONFIRMATION_SUBJECT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "New Mail Confirmed");
                    String body = commonUtils.translate("EMAIL_CONFIRMATION_BODY_HTML", "sr_company_ws.email_template", (HashMap<String, Object>) null, "<b>You can login by new email</b>");
                    String text = commonUtils.translate("EMAIL_CONFIRMATION_BODY_TEXT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "You can login by new email");
                    body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
                    text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
                    try {
                        commonUtils.sendEmail(email, subject, true, body, text);
                    } catch (com.veldeza.common.exception.BaseException e) {
                        throw new WebBaseException(HttpStatus.OK, "EMAIL_ERROR", "sr_company_ws.error.account", e);
                    }
                    message = commonUtils.translate("LOGIN_BY_NEW_MAIL", "sr_company_ws.message.account");
                } else {
                    message = commonUtils.translate("UNABLE_TO_SAVE_USER", "sr_company_ws.error.account");
                }
            } else {
                List<String> filters = new ArrayList<>();
                filters.add("setting");
                me = accountDAO.updateTrxRequired(me.getId(), me, filters);
                if (me != null) {
                    message = commonUtils.translate("STILL_ONE_MAIL_TO_CONFIRM", "sr_company_ws.message.account");
                } else {
                    message = commonUtils.translate("UNABLE_TO_SAVE_USER", "sr_company_ws.error.account");
                }
            }
            // A null message leaves the redirect bare; otherwise it is encoded with spaces as %20,
            // as redirectTo does.
            return new ModelAndView("redirect:" + redirect + (message != null ? "?message=" + URLEncoder.encode(message, "UTF-8").replaceAll("\\+", "%20") : ""));
        }
        // Reached when no account is found for the token.
        throw new WebBaseException(HttpStatus.OK, "EMAIL_CONFIRMATION_TOKEN_NOT_FOUND", "sr_company_ws.error.account", null, null, new Object[]{session.getSessionId()});
    }

    /**
     * Reports the meter's iteration count for the password as root.iterations. success is written
     * twice, first from the default strength class and then from checkPasswordFormat, so the
     * returned flag reflects the format check alone. A password over the meter's maximum length
     * maps to PASSWORD_STRENGTH_CHECK_ERROR.
     */
    @PostMapping(value = "/account/passwordstrength")
    public ResponseEntity<Response<Map<String, Object>>> passwordStrength(
            @RequestParam(value = "password", required = false) String password
    ) throws WebBaseException {

        Response<Map<String, Object>> res = new Response<>();
        res.setSuccess(false);

        PasswordStrengthMeter passwordStrengthMeter = PasswordStrengthMeter.getInstance();

        try {

            BigInteger result = passwordStrengthMeter.iterationCount(password, false);
            boolean passwordSecure = passwordStrengthMeter.satisfiesStrengthClass(password, PasswordStrengthClass.defaultClass());

            res.setSuccess(passwordSecure);
            Map<String, Object> out = new HashMap<>();
            out.put("iterations", result);

            res.setRoot(out);

            res.setSuccess(authenticationManager.checkPasswordFormat(password));

            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (MaximumPasswordLengthExceededException e) {
            throw new WebBaseException(HttpStatus.OK, "PASSWORD_STRENGTH_CHECK_ERROR", "sr_company_ws.error.account", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Checks submitted card data for callers who are not logged in and performs no payment call.
     * The type named by the client must parse as a CreditCardType constant and equal the type
     * derived from the number; an unknown name leaves ctype null and ends in
     * CREDIT_CARD_TYPE_NOT_VALID. Then the expiration is parsed and compared with now, and the
     * number goes to the validator for its type; any type outside the four handled ones is
     * rejected.
     */
    @PostMapping(value = "/account/paywall")
    public Object paywallFake(
            @RequestParam(value = "type", required = false) String type,
            @RequestParam(value = "owner", required = false) String owner,
            @RequestParam(value = "number", required = false) String number,
            @RequestParam(value = "expiration", required = false) String expiration,
            @RequestParam(value = "cvc", required = false) String cvc,
            @RequestParam(value = "email", required = false) String email)
            throws WebBaseException {

        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        CreditCardType calculatedType = TypeChecker.checkType(number);
        CreditCardType ctype = null;
        try {
            ctype = CreditCardType.valueOf(type);
        } catch (Exception e) {
            logger.error("error during load CreditCardType for {} {} {}", type, owner, email, e);
        }
        if (ctype != null && calculatedType.equals(ctype)) {

            // Non-lenient MM/yyyy parsing rejects a value such as 13/2030 instead of rolling it
            // into the next year; an unparsable value maps to CREDIT_CARD_EXPIRATION_NOT_VALID.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/yyyy");
            simpleDateFormat.setLenient(false);
            Date expiry = null;
            try {
                expiry = simpleDateFormat.parse(expiration);
            } catch (ParseException e) {
                throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_EXPIRATION_NOT_VALID", "sr_company_ws.error.account", e);
            }
            if (expiry.before(new Date())) {
                throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_EXPIRED", "sr_company_ws.error.account");
            }
            switch (ctype) {
                case VISA:
                    VisaValidator visaValidator = new VisaValidator(number);
                    if (!visaValidator.validate()) {
                        throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_NOT_VALID", "sr_company_ws.error.account");
                    }
                    break;
                case MASTERCARD:
                    MasterCardValidator mcValidator = new MasterCardValidator(number);
                    if (!mcValidator.validate()) {
                        throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_NOT_VALID", "sr_company_ws.error.account");
                    }
                    break;
                case AMERICAN_EXPRESS:
                    AmericanExpressValidator aeValidator = new AmericanExpressValidator(number);
                    if (!aeValidator.validate()) {
                        throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_NOT_VALID", "sr_company_ws.error.account");
                    }

                    break;
                case DISCOVER:
                    DiscoverValidator disValidator = new DiscoverValidator(number);
                    if (!disValidator.validate()) {
                        throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_NOT_VALID", "sr_company_ws.error.account");
                    }
                    break;
                default:
                    throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_NOT_VALID", "sr_company_ws.error.account");
            }
            res.setSuccess(true);
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        throw new WebBaseException(HttpStatus.OK, "CREDIT_CARD_TYPE_NOT_VALID", "sr_company_ws.error.account");
    }

    /**
     * Counts visits to the activation page. The key is tried first as an activation key, then as a
     * payment token. The count stored under setting.words for the word load_activation is read
     * before trackAdWords runs, so the response carries the earlier count: a stored 2 returns 2.
     * Any exception, from tracking or from a null setting, discards the built response and returns
     * success false.
     */
    @GetMapping(value = "/account/activate/load")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Long>> activateLoad(
            @RequestParam(value = "activationKey", required = false) String activationKey
    ) throws WebBaseException {

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        Account account = accountDAO.getAccountByActivationKey(activationKey);
        if (account == null) {
            account = accountDAO.getAccountByPaymentToken(activationKey);
        }
        if (account == null) {
            throw new ActivationKeyNotFoundException(activationKey);
        }
        try {
            logger.debug("ACCOUNT: {}", account.getId());
            // Streams the words array lazily; path yields an empty iterator when words is missing,
            // giving 0, and a matching entry without count also gives 0.
            Long loadActivationCount = StreamSupport.stream(Spliterators.spliteratorUnknownSize(account.getSetting().path("words").elements(), Spliterator.ORDERED), false)
                    .filter(el -> el.path("word").asText("").equals("load_activation"))
                    .findFirst()
                    .map(el -> el.path("count").asLong(0)).orElse(0L);
            Response<Long> res = new Response<>();
            res.setRoot(loadActivationCount);
            res.setSuccess(true);

            webCommonCore.trackAdWords(account, "load_activation");

            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (Exception ex) {
            logger.warn("Unable to update company.adwords_track field", ex);
        }
        Response<Long> res = new Response<>();
        res.setSuccess(false);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Finishes activation for a caller who is not logged in. success stays false with HTTP 200
     * when completeAccountActivation returns false; a BaseException keeps its own code, while any
     * other failure becomes UNABLE_TO_ACTIVATE_ACCOUNT carrying the session id as a message
     * argument.
     */
    @PostMapping(value = "/account/activate/complete")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object activateDemo(
            @RequestParam(value = "activationKey", required = false) String activationKey
    ) throws WebBaseException {

        Response res = new Response();
        res.setSuccess(false);

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        try {
            if (accountService.completeAccountActivation(activationKey)) {
                res.setSuccess(true);
            }
        } catch (com.veldeza.common.exception.BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_ACTIVATE_ACCOUNT", "sr_company_ws.error.account", e.getLocalizedMessage(), e, new Object[]{session.getSessionId()});
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Same guard and error mapping as activateDemo, but returns the ObjectNode produced by
     * checkAccountActivation as root.
     */
    @PostMapping(value = "/account/activate/check")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<ObjectNode>> activateDemoCheck(
            @RequestBody AccountActivationDto activationDto
    ) throws WebBaseException {

        Response<ObjectNode> res = new Response<>();
        res.setSuccess(false);

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        try {
            res.setRoot(accountService.checkAccountActivation(activationDto));
            res.setSuccess(true);
        } catch (com.veldeza.common.exception.BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_CHECK_ACCOUNT_ACTIVATION", "sr_company_ws.error.account", e.getLocalizedMessage(), e, new Object[]{session.getSessionId()});
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Saves profile fields of the caller's own account, or of any account when the caller is
     * admin; otherwise the response is empty with success never set. Edits are refused while
     * anonymization is on. Only the projected columns are written, so fields such as password or
     * setting sent in the body are not stored.
     */
    @PutMapping(value = "/account")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Account>> updateAccount(
            @RequestBody Account account,
            @RequestParam(value = "password", required = false) String password,
            @RequestParam(value = "confirmPassword", required = false) String confirm
    ) throws WebBaseException {

        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }
        if (Anonymizer.isAnonymizationEnabled(session)) {
            throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION", "sr_company_ws.error.not_permit_on_anonymization");
        }
        Response<Account> response = new Response<>();
        Account me = accountDAO.getAccount(session.getAccountId());

        if (commonUtils.isAdmin() || me.getId().equals(account.getId())) {
            List<String> projections = new ArrayList<>();

            projections.add("email");
            projections.add("name");
            projections.add("surname");
            projections.add("lang");
            projections.add("phone");
            projections.add("mobile");
            projections.add("modified");
            // Only an admin editing someone else may change status and role. An admin editing
            // their own account gets the current values copied back, and status and role stay out
            // of projections, so they cannot change either way.
            if (commonUtils.isAdmin()) {
                if (!me.getId().equals(account.getId())) {
                    projections.add("status");
                    projections.add("role");
                } else {
                    account.setStatus(me.getStatus());
                    account.setRole(me.getRole());
                }
            }
            account.setModified(new Date());
            // The language cookie is set before the update and stays set even when
            // updateTrxRequired returns null.
            Cookie langCookie = session.createCookie(cookieLangName, account.getLang(), true);
            session.getResponse().addCookie(langCookie);
            Account _account = accountDAO.updateTrxRequired(account.getId(), account, projections);
            if (_account != null) {
                // updateObject copies the projected fields between the saved account and me; me
                // becomes the response root and supplies the session language.
                commonUtils.updateObject(_account, me, projections);
                try {
                    session.updateSession("lang", me.getLang());
                } catch (OptimisticLockingException e) {
                    logger.warn("Unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "lang", me.getLang(), e);
                }
                response.setSuccess(true);
                response.setRoot(me);
            }
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Changes the session language and the language cookie with or without a logged user: the
     * isLogged result is ignored and success is always true. An OptimisticLockingException on the
     * session write is only logged, so the cookie may change while the session keeps the old
     * value.
     */
    @RequestMapping(value = "/account/lang/{lang}", method = {RequestMethod.PUT, RequestMethod.GET})
    public ResponseEntity<Response<String>> updateSessionLang(@PathVariable String lang) throws WebBaseException {

        Response<String> res = new Response<>();

        session.isLogged();
        try {
            session.setAttribute("lang", lang);
        } catch (OptimisticLockingException e) {
            logger.warn("Unable to update session {} attribute {} to {} caused by OptimisticLockingException: ", session.getSession().get().getSession().getId(), "lang", lang, e);
        }
        Cookie langCookie = session.createCookie(cookieLangName, lang, true);
        session.getResponse().addCookie(langCookie);

        res.setSuccess(true);
        res.setRoot(lang);
        return new ResponseEntity<>(res, HttpStatus.OK);

    }

    /**
     * Response body of changeEmail; redirect holds the base confirmation URL that the two emails
     * point to.
     */
    public static class ChangeMailResponse {

        private String redirect;

        public void setRedirect(String redirect) {
            this.redirect = redirect;
        }

        public String getRedirect() {
            return redirect;
        }
    }

    /**
     * Starts a two-step email change. After format and uniqueness checks, two random tokens are
     * stored under sr_company_ws.account_changeemail together with the new email and the redirect
     * without its fragment; one token is mailed to the current address, the other to the new one,
     * and confirmEmail switches the email once both are used. Calling again replaces both tokens,
     * so earlier links stop matching. The account is loaded before the login check, and a null
     * account also ends in UserNotLoggedException.
     */
    @PutMapping(value = "/account/changeemail")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<ChangeMailResponse>> changeEmail(
            @RequestParam(value = "email", required = false) String email,
            @RequestParam(value = "redirect", required = false) String redirect
    ) throws WebBaseException {
        Response<ChangeMailResponse> response = new Response<>();
        Account me = accountDAO.getAccount(session.getAccountId());
        if (session.isLogged() && me != null) {
            if (!CommonUtils.isValidEmailAddress(email)) {
                throw new WebBaseException(HttpStatus.OK, "EMAIL_NOT_VALID", "sr_company_ws.error.account");
            }

            Account exist = accountDAO.getAccountByEmail(email);
            if (exist != null) {
                throw new WebBaseException(HttpStatus.OK, "EMAIL_ALREADY_REGISTERED", "sr_company_ws.error.account");
            }

            // confirmation tokens must not be predictable
            SecureRandom random = new SecureRandom();
            // Each token has 20 letters or digits and is upper-cased before it is stored and
            // mailed.
            String oldToken = RandomStringUtils.random(20, 0, 0, true, true, null, random).toUpperCase();
            String newToken = RandomStringUtils.random(20, 0, 0, true, true, null, random).toUpperCase();
            JsonNode jsetting = me.getSetting();
            ObjectMapper mapper = new ObjectMapper();
            // Missing setting, sr_company_ws or account_changeemail nodes are created and linked
            // in, so the casts below succeed on an account without settings.
            if (jsetting == null) {
                jsetting = mapper.createObjectNode();
            }
            JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");
            if (jsr_company_ws_setting == null) {
                jsr_company_ws_setting = mapper.createObjectNode();
                ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
            }
            JsonNode jaccount_changemail = jsr_company_ws_setting.get("account_changeemail");
            if (jaccount_changemail == null) {
                jaccount_changemail = mapper.createObjectNode();
                ((ObjectNode) jsr_company_ws_setting).set("account_changeemail", jaccount_changemail);
            }
            // The fragment is stripped: a redirect R#profile is stored as R. A null redirect
            // throws here.
            String redirectDomain = redirect.replaceAll("#.*?$", "");
            ((ObjectNode) jaccount_changemail).put("email", email);
            ((ObjectNode) jaccount_changemail).put("redirect", redirectDomain);
            JsonNode jtokens = mapper.createArrayNode();
            ((ArrayNode) jtokens).add(oldToken);
            ((ArrayNode) jtokens).add(newToken);
            ((ObjectNode) jaccount_changemail).set("token", jtokens);
            logger.debug("SETTING: " + jsetting.toString());
            me.setSetting(jsetting.toString());
            List<String> filters = new ArrayList<>();
            filters.add("setting");
            me = accountDAO.updateTrxRequired(me.getId(), me, filters);
            if (me != null) {
                String subject = commonUtils.translate("CHANGE_EMAIL_CONFIRMATION_SUBJECT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "Change Email confirmation");
                HashMap<String, Object> map = new HashMap<>();
                String confirm_redirect = "";
                try {
                    // The confirmation link base is the request's Origin header, or the stored
                    // redirect when Origin is blank, followed by this request's path; if building
                    // it fails, the full request URL is used. Replacing changeemail and everything
                    // after it with confirmemail turns P/account/changeemail into
                    // P/account/confirmemail, which the templates extend with the token.
                    String origin = session.getRequest().getHeader("origin");
                    String urlPath = new URL(session.getRequest().getRequestURL().toString()).getPath();
                    confirm_redirect = (!StringUtils.isBlank(origin) ? origin : redirectDomain) + urlPath;
                } catch (Exception e) {
                    confirm_redirect = session.getRequest().getRequestURL().toString();
                }
                confirm_redirect = confirm_redirect.replaceAll("changeemail.*$", "confirmemail");
                map.put("token", oldToken);
                map.put("redirect", confirm_redirect);
                String body = commonUtils.translate("CHANGE_EMAIL_CONFIRMATION_BODY_HTML", "sr_company_ws.email_template", map, "<b>Confirm email address modification:</b>&nbsp;<a href=\"{redirect}/{token}\">Click here to confirm email modification</a>");
                String text = commonUtils.translate("CHANGE_EMAIL_CONFIRMATION_BODY_TEXT", "sr_company_ws.email_template", map, "Confirm email address modification: {redirect}/{token}");
                body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
                text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
                // The current address receives oldToken first; a send failure stops the method
                // before the new address is mailed.
                try {
                    commonUtils.sendEmail(me.getEmail(), subject, true, body, text);
                    logger.info("Email sent to " + me.getEmail() + " for email Change Confirmation");
                } catch (com.veldeza.common.exception.BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, "EMAIL_ERROR", "sr_company_ws.error.account", e);
                }

                String newsubject = commonUtils.translate("CHANGE_NEW_EMAIL_CONFIRMATION_SUBJECT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "New Email confirmation");
                HashMap<String, Object> newMap = new HashMap<>();

                newMap.put("token", newToken);
                newMap.put("redirect", confirm_redirect);
                String newBody = commonUtils.translate("CHANGE_NEW_EMAIL_CONFIRMATION_BODY_HTML", "sr_company_ws.email_template", newMap, "<b>Confirm your new email address: </b><a href=\"{redirect}/{token}\">Click here to confirm your new email</a>");
                String newText = commonUtils.translate("CHANGE_NEW_EMAIL_CONFIRMATION_BODY_TEXT", "sr_company_ws.email_template", newMap, "Confirm your new email address: {redirect}/{token}");
                newBody = commonUtils.fillEmailTemplate("global", "email-html-template", newBody);
                newText = commonUtils.fillEmailTemplate("global", "email-text-template", newText);
                try {
                    commonUtils.sendEmail(email, newsubject, true, newBody, newText);
                    logger.info("Email sent to " + email + " for email Change Confirmation");
                } catch (com.veldeza.common.exception.BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, "EMAIL_ERROR", "sr_company_ws.error.account", e.getLocalizedMessage(), e, new Object[]{session.getSessionId()});
                }

                ChangeMailResponse data = new ChangeMailResponse();
                data.setRedirect(confirm_redirect);
                response.setRoot(data);
                response.setSuccess(true);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            // Reached when updateTrxRequired returns null; no email has been sent at this point.
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_SAVE_USER", "sr_company_ws.error.account", null, null, new Object[]{session.getSessionId()});
        }
        throw new UserNotLoggedException();

    }

    /**
     * Mails a lost-password link to an existing account. Checks run in order: email format, not
     * logged in, then captcha, which here is always verified whatever recaptchaEnabled says.
     * manageLostPasswordTrxRequired prepares the key that getSettingAuth then reads back. An
     * unknown address ends in USER_NOT_FOUND, only after the captcha has passed.
     */
    @PostMapping(value = "/account/lostpassword")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Void>> lostPassword(
            @RequestParam(value = "email", required = false) String email,
            @RequestParam(value = "redirect", required = false) String redirect,
            @RequestParam(value = "g-recaptcha-response", required = true) String gRecaptchaResponse
    ) throws WebBaseException {
        Response<Void> res = new Response<>();
        res.setSuccess(false);
        Recaptcha.secret = commonUtils.getPropertyValueAsString("global", "recaptcha-secret");

        if (!CommonUtils.isValidEmailAddress(email)) {
            throw new WebBaseException(HttpStatus.OK, "EMAIL_NOT_VALID", "sr_company_ws.error.account");
        }

        if (session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        try {
            if (!Recaptcha.verify(gRecaptchaResponse)) {
                throw new WebBaseException(HttpStatus.OK, "CAPTCHA_ERROR", "sr_company_ws.error.account");
            }
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "CAPTCHA_ERROR", "sr_company_ws.error.account", e);
        }
        Account account = accountDAO.getAccountByEmail(email);
        if (account != null) {
            accountService.manageLostPasswordTrxRequired(account);
            SettingAuth auth = CommonUtils.getSettingAuth(account);
            String lostPasswordKey = auth.getLostPasswordKey();
            String subject = commonUtils.translate("PASSWORD_LOST_SUBJECT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "Recover password");
            HashMap<String, Object> map = new HashMap<>();
            map.put("lostPasswordKey", lostPasswordKey);
            // The link base is the redirect if allowed, else systemClientBaseUrl, with any
            // fragment removed because the template appends its own: base B and key K produce
            // B#resetpassword-K.
            map.put("redirect", (isAllowedRedirect(redirect) ? redirect : systemClientBaseUrl).replaceAll("#.*$", ""));
            String body = commonUtils.translate("PASSWORD_LOST_BODY_HTML", "sr_company_ws.email_template", map, "<b>Lost password key:</b>&nbsp;<a href=\"{redirect}#resetpassword-{lostPasswordKey}\">Click here to reset password</a>");
            String text = commonUtils.translate("PASSWORD_LOST_BODY_TEXT", "sr_company_ws.email_template", map, "Lost password key: {redirect}#resetpassword-{lostPasswordKey}");
            body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
            text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
            try {
                commonUtils.sendEmail(account.getEmail(), subject, true, body, text);
                res.setSuccess(true);
            } catch (com.veldeza.common.exception.BaseException e) {
                throw new WebBaseException(HttpStatus.OK, "EMAIL_ERROR", "sr_company_ws.error.account", e.getLocalizedMessage(), e, new Object[]{new Object[]{session.getSessionId()}, e});
            }
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        throw new WebBaseException(HttpStatus.OK, "USER_NOT_FOUND", "sr_company_ws.error.account");
    }

    /**
     * Sets a new password in one of two modes. With a lostPasswordKey the caller must not be
     * logged in and the account is found by that key; without it the caller must be logged in and
     * supply the current password, whose CommonUtils.getMD5 value has to equal the stored
     * password. Either way validatePassword checks the new password against its confirmation,
     * updatePassword stores the hashed value, and both password and setting are persisted before
     * the confirmation email.
     */
    @PostMapping(value = "/account/resetpassword")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Void>> resetPassword(
            @RequestParam(value = "lostPasswordKey", required = false) String lostPasswordKey,
            @RequestParam(value = "password", required = false) String password,
            @RequestParam(value = "confirmPassword", required = false) String confirmPassword,
            @RequestParam(value = "currentPassword", required = false) String currentPassword
    ) throws WebBaseException {
        Response<Void> res = new Response<>();
        res.setSuccess(false);
        Account account = null;
        if (!StringUtils.isBlank(lostPasswordKey)) {
            if (session.isLogged()) {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
            account = accountDAO.getAccountByLostPasswordKey(lostPasswordKey);
        } else {
            if (!session.isLogged()) {
                throw new UserNotLoggedException();
            }
            account = accountDAO.getAccount(session.getAccountId());
            String md5currentPassword = CommonUtils.getMD5(currentPassword);
            if (md5currentPassword.compareTo(account.getPassword()) != 0) {
                throw new WebBaseException(HttpStatus.OK, "NOT_VALID_CURRENT_PASSWORD", "sr_company_ws.error.account");
            }
        }
        // A null account reaches here only in key mode, when no account matches the key, and ends
        // in LOSTPASSWORD_KEY_NOT_FOUND.
        if (account != null) {
            logger.debug("ACCOUNT: {}", account.getId());
            if (!authenticationManager.validatePassword(account, password, confirmPassword)) {
                throw new WebBaseException(HttpStatus.OK, "NOT_VALID_PASSWORD", "sr_company_ws.error.account");
            }
            String md5password = CommonUtils.getMD5(password);
            authenticationManager.updatePassword(account, md5password);

            List<String> filters = new ArrayList<>();
            filters.add("password");
            filters.add("setting");
            accountDAO.updateTrxRequired(account.getId(), account, filters);

            String subject = commonUtils.translate("PASSWORD_RESETTED_SUBJECT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "Password correctly reset");
            String body = commonUtils.translate("PASSWORD_RESETTED_BODY_HTML", "sr_company_ws.email_template", (HashMap<String, Object>) null, "<b>You can login by new passoword</b>");
            String text = commonUtils.translate("PASSWORD_RESETTED_BODY_TEXT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "You can login by new passoword");
            body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
            text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
            try {
                commonUtils.sendEmail(account.getEmail(), subject, true, body, text);
                res.setSuccess(true);
            } catch (com.veldeza.common.exception.BaseException e) {
                throw new WebBaseException(HttpStatus.OK, "EMAIL_ERROR", "sr_company_ws.error.account", e.getLocalizedMessage(), e, new Object[]{new Object[]{session.getSessionId()}, e});
            }
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        throw new WebBaseException(HttpStatus.OK, "LOSTPASSWORD_KEY_NOT_FOUND", "sr_company_ws.error.account", null, null, new Object[]{session.getSessionId()});
    }

    /**
     * Admin-only call to accountService.unlockAccount, which receives no argument here. Under
     * ERROR_UNLOCK_ACCOUNT the client sees the original message of a BaseException, otherwise the
     * localized one.
     */
    @PostMapping(value = "/account/unlock")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<Void>> unlockAccount() throws WebBaseException {
        Response<Void> res = new Response<>();
        res.setSuccess(false);
        if (!session.isLogged()) {
            throw new UserNotLoggedException();
        }

        if (!commonUtils.isAdmin()) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        try {
            accountService.unlockAccount();
            res.setSuccess(true);
        } catch (Exception ex) {
            logger.warn("Account " + session.getAccountId() + " impossible to unlock", ex);
            throw new WebBaseException(HttpStatus.OK, "ERROR_UNLOCK_ACCOUNT", "sr_company_ws.error.account", ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage(), ex);
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Always throws: a logged caller gets a WebBaseException wrapping a payment error with
     * errorDesc and rc arguments, anyone else UserNotLoggedException. It carries no
     * request-mapping annotation.
     */
    public Object exceptionTest() throws WebBaseException {

        if (session.isLogged()) {

            HashMap<String, Object> args = new HashMap<>();
            args.put("errorDesc", "error description");
            args.put("rc", "result code");
            com.veldeza.common.exception.BaseException e = new com.veldeza.common.exception.BaseException("CREDIT_CARD_INIT_PAYMENT_ERROR", "sr_company_ws.error.payment", "error description", args);
            throw new WebBaseException(HttpStatus.OK, e);
        }
        throw new UserNotLoggedException();
    }

    /**
     * Returns the setting tree for a pipe-separated label merged with the account's stored values.
     * The first segment names the meta_template setting, and findSettingNodes walks all segments
     * from index 0 over it. Stored values are looked up under the whole label, pipes included,
     * which is the key saveSetting writes: label a|b loads template a, follows a then b, and fills
     * from setting key a|b. Any failure, such as an unknown template, maps to WRONG_JSON_FORMAT.
     */
    @GetMapping(value = "/account/setting/{label}")
    public ResponseEntity<Response<ArrayNode>> getAccountSetting(
            @PathVariable String label
    ) throws WebBaseException {

        Response<ArrayNode> res = new Response<>();
        ObjectMapper mapper = new ObjectMapper();

        if (session.isLogged()) {
            IAccount me = session.getAccount();
            res.setSuccess(true);
            try {
                List<String> labels = Arrays.asList(label.split("\\|"));
                Setting setting = settingDAO.getSetting(labels.get(0), "meta_template");
                JsonNode precSetting = me.getSetting();
                ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
                settingList.add(setting.getSetting());
                ArrayNode children = CommonUtils.findSettingNodes(labels, 0, settingList);
                if (precSetting != null && precSetting.get(label) != null) {
                    ArrayNode vchildren = mapper.convertValue(precSetting.get(label), ArrayNode.class);
                    logger.trace("VChildren: {}", vchildren);
                    children = CommonUtils.fillSettingNodes(children, vchildren);
                }
                logger.trace("Children: {}", children);

                res.setRoot(children);
            } catch (Exception e) {
                logger.warn("User " + me.getId() + " try to access method not allowed: getSetting", e);
                throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting", e.getLocalizedMessage(), e);
            }
            return new ResponseEntity<>(res, HttpStatus.OK);

        }
        throw new UserNotLoggedException();

    }

    /**
     * Admin-only write of a settings list under the top-level key label of the caller's own
     * setting JSON, replacing any earlier value for that label while other keys are kept; an
     * account without settings gets an object holding only this label. The account is saved
     * without a projection list, and insertAllKeysFromSetting receives the same list after the
     * save.
     */
    @PostMapping(value = "/account/setting/{label}", headers = "Accept=application/json")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<List<JsonSettingInstance>>> saveSetting(
            @PathVariable String label,
            @RequestBody List<JsonSettingInstance> setting
    ) throws WebBaseException {

        Response<List<JsonSettingInstance>> res = new Response<>();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());
            if (commonUtils.isAdmin()) {
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode current = JsonNodeFactory.instance.objectNode();

                JsonNode jcurrent = mapper.convertValue(setting, JsonNode.class);
                current.set(label, jcurrent);
                JsonNode precSetting = me.getSetting();
                ObjectNode root = JsonNodeFactory.instance.objectNode();
                if (precSetting == null) {
                    root = current;
                } else {
                    ObjectNode accountRoot = mapper.convertValue(precSetting, ObjectNode.class);
                    accountRoot.set(label, jcurrent);
                    root = accountRoot;
                }
                logger.debug("Setting: {}", root);
                me.setSetting(root.toString());
                accountDAO.updateTrxRequired(me.getId(), me);

                res.setRoot(setting);
                commonUtils.insertAllKeysFromSetting(jcurrent, label);
                res.setSuccess(true);
                return new ResponseEntity<>(res, HttpStatus.OK);
            } else {
                logger.warn("User " + me.getId() + " try to access method not allowed: saveSettingById");
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
            }
        }
        throw new UserNotLoggedException();

    }

    /**
     * Stores any JSON value under sr_company_ws.label for the caller, without an admin check, and
     * returns the whole setting tree. This is a different location from saveSetting's top-level
     * key; labels welcome and timezone here feed the welcome_show and timezone values that
     * sessionGet reads.
     */
    @PutMapping(value = "/account/setting/{label}")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<JsonNode>> saveSettingByLabel(
            @PathVariable String label,
            @RequestBody JsonNode value)
            throws WebBaseException {
        Response<JsonNode> res = new Response<>();

        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());
            JsonNode jsetting = me.getSetting();
            ObjectMapper mapper = new ObjectMapper();
            if (jsetting == null) {
                jsetting = mapper.createObjectNode();
            }
            JsonNode jsr_company_ws_setting = jsetting.get("sr_company_ws");
            if (jsr_company_ws_setting == null) {
                jsr_company_ws_setting = mapper.createObjectNode();
                ((ObjectNode) jsetting).set("sr_company_ws", jsr_company_ws_setting);
            }
            ((ObjectNode) jsr_company_ws_setting).set(label, value);
            me.setSetting(jsetting.toString());
            List<String> projections = new ArrayList<>();
            projections.add("setting");
            me.setModified(new Date());
            projections.add("modified");
            accountDAO.updateTrxRequired(me.getId(), me, projections);
            res.setRoot(jsetting);
            res.setSuccess(true);
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        throw new UserNotLoggedException();

    }

    /**
     * Deletes the caller's own account, allowed only when isAdmin(true) is false. ACL rows go
     * first and the account only if that succeeds; sessions are then removed, with a failure
     * merely logged. The farewell email uses the address held in memory after deletion, and a mail
     * failure does not change the success answer. Each failed step has its own error code.
     */
    @DeleteMapping(value = "/account")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Object deleteAccount() throws WebBaseException {

        Response res = new Response();
        if (session.isLogged()) {
            Account me = accountDAO.getAccount(session.getAccountId());
            if (!commonUtils.isAdmin(true)) {
                if (aclDAO.deleteAccountAclTrxRequired(me)) {
                    if (accountDAO.deleteAccountTrxRequired(me)) {
                        //whenever delete account, delete session
                        if (!session.deleteAccountSession(me)) {
                            logger.warn("Unable to delete Account Sessions for user: " + me.getId());
                        }
                        res.setSuccess(true);

                        String subject = commonUtils.translate("ACCOUNT_DELETED_SUBJECT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "Account deleted");
                        String body = commonUtils.translate("ACCOUNT_DELETED_BODY_HTML", "sr_company_ws.email_template", (HashMap<String, Object>) null, "<b>Your account has been delete</b>");
                        String text = commonUtils.translate("ACCOUNT_DELETED_BODY_TEXT", "sr_company_ws.email_template", (HashMap<String, Object>) null, "Your account has been delete");
                        body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
                        text = commonUtils.fillEmailTemplate("global", "email-text-template", text);
                        try {
                            commonUtils.sendEmail(me.getEmail(), subject, true, body, text);
                        } catch (com.veldeza.common.exception.BaseException e) {
                            logger.error("Unable to send Deletion Email: [" + e.getCode() + "]", e);
                        }
                        return new ResponseEntity<>(res, HttpStatus.OK);
                    }
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_USER", "sr_company_ws.error.generic");
                }
                throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_USER_ACL", "sr_company_ws.error.generic");
            }
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic");
        }
        throw new UserNotLoggedException();

    }

    /**
     * Security information is looked up by the session account's email, and any failure is
     * reported as OPERATION_NOT_PERMITTED.
     */
    @GetMapping(value = "/account/security")
    public ResponseEntity<Response<SecurityInfoDto>> getSecurityInfo() throws WebBaseException {

        Response<SecurityInfoDto> res = new Response<>();
        if (session.isLogged() && session.getAccount() != null) {
            try {
                res.setRoot(accountService.getSecurityInfo(session.getAccount().getEmail()));
                res.setSuccess(true);
            } catch (Exception e) {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.generic", e);
            }
            return new ResponseEntity<>(res, HttpStatus.OK);
        }
        throw new UserNotLoggedException();
    }

    /**
     * Request body for updateOtpType; snake-case naming means the JSON key is trusting_device,
     * unknown keys are ignored and null fields are left out when serialized.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class InputUpdateOtpType {

        private String trustingDevice;

        public String getTrustingDevice() {
            return trustingDevice;
        }

        public void setTrustingDevice(String trustingDevice) {
            this.trustingDevice = trustingDevice;
        }

    }

    /**
     * Changes the OTP type through the service and returns the refreshed security info. An
     * AuthenticationException returns HTTP 400 with its code and original message as a String
     * root, which is why the return type is Response<?>; other failures return 400 with only
     * success false.
     */
    @PutMapping(value = "/account/security/updateotptype")
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public ResponseEntity<Response<?>> updateOtpType(
            @RequestBody(required = true) InputUpdateOtpType settingAuth) throws WebBaseException {

        if (session.isLogged() && session.getAccount() != null) {
            try {

                Response<SecurityInfoDto> res = new Response<>();
                res.setSuccess(accountService.updateOtpType(session.getAccount().getEmail(), settingAuth.getTrustingDevice()));
                res.setRoot(accountService.getSecurityInfo(session.getAccount().getEmail()));
                return new ResponseEntity<>(res, HttpStatus.OK);
            } catch (AuthenticationException ae) {
                logger.error("error on updateOtpType for {}", session.getAccountId(), ae);
                Response<String> res = new Response<>();
                res.setSuccess(false);
                res.setCode(ae.getCode());
                res.setRoot(ae.getOriginalMessage());
                return new ResponseEntity<>(res, HttpStatus.BAD_REQUEST);
            } catch (Exception e) {
                logger.error("error on updateOtpType for {}", session.getAccountId(), e);
                Response<String> res = new Response<>();
                res.setSuccess(false);
                return new ResponseEntity<>(res, HttpStatus.BAD_REQUEST);
            }
        } else {
            throw new UserNotLoggedException();
        }
    }

    /**
     * Request body for trustingOtpDevice, read from the JSON key otp_to_confirm.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class InputTrustingOtpDevice {

        private String otpToConfirm;

        public String getOtpToConfirm() {
            return otpToConfirm;
        }

        public void setOtpToConfirm(String otpToConfirm) {
            this.otpToConfirm = otpToConfirm;
        }
    }

    /**
     * Confirms a device with the submitted OTP, then returns fresh security info. Unlike
     * updateOtpType, errors come back with HTTP 200 and success false; an invalid OTP is logged as
     * a warning, other authentication codes as errors.
     */
    @PutMapping(value = "/account/security/trustingotpdevice")
    public ResponseEntity<Response<?>> trustingOtpDevice(
            @RequestBody(required = true) InputTrustingOtpDevice inputTrustingOtpDevice) throws WebBaseException {

        if (session.isLogged() && session.getAccount() != null) {
            try {

                accountService.trustingOtpDevice(session.getAccount().getEmail(), inputTrustingOtpDevice.getOtpToConfirm());
                Response<SecurityInfoDto> res = new Response<>();
                res.setRoot(accountService.getSecurityInfo(session.getAccount().getEmail()));
                res.setSuccess(true);
                return new ResponseEntity<>(res, HttpStatus.OK);
            } catch (AuthenticationException ae) {
                if (ae.getCode().equals("OTP_CODE_NOT_VALID")) {
                    logger.warn("error on trustingOtpDevice for {}", session.getAccountId(), ae);
                } else {
                    logger.error("error on trustingOtpDevice for {}", session.getAccountId(), ae);
                }
                Response<String> res = new Response<>();
                res.setSuccess(false);
                res.setCode(ae.getCode());
                res.setRoot(ae.getOriginalMessage());
                return new ResponseEntity<>(res, HttpStatus.OK);
            } catch (Exception e) {
                logger.error("error on trustingOtpDevice for {}", session.getAccountId(), e);
                Response<String> res = new Response<>();
                res.setSuccess(false);
                return new ResponseEntity<>(res, HttpStatus.OK);
            }
        } else {
            throw new UserNotLoggedException();
        }
    }

    /**
     * Resets OTP data for the caller's email; success reflects the service result, and any failure
     * returns HTTP 400 with success false and no security info.
     */
    @PutMapping(value = "/account/security/resetotp")
    public ResponseEntity<Response<SecurityInfoDto>> resetOtp() throws WebBaseException {

        if (session.isLogged() && session.getAccount() != null) {
            try {

                Response<SecurityInfoDto> res = new Response<>();
                res.setSuccess(accountService.resetOtp(session.getAccount().getEmail()));
                res.setRoot(accountService.getSecurityInfo(session.getAccount().getEmail()));
                return new ResponseEntity<>(res, HttpStatus.OK);
            } catch (Exception e) {
                logger.error("error on resetOtp for {}", session.getAccountId(), e);
                Response<SecurityInfoDto> res = new Response<>();
                res.setSuccess(false);
                return new ResponseEntity<>(res, HttpStatus.BAD_REQUEST);
            }
        } else {
            throw new UserNotLoggedException();
        }
    }
}
