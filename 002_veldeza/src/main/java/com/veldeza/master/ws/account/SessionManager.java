/*
 * Request-scoped Spring service that links the auth cookie of the current HTTP request to a stored
 * Session row on a company server, and reads and writes that session's JSON data. getSession takes
 * the cookie's session id and looks it up through a 60-second cache. The cache loader finds the
 * server from the server cookie's IP and calls SessionDAO inside onServer, which sets a
 * thread-local server for the duration of the DAO call. Results are mirrored into request
 * attributes under the SM_ keys. Writes go through update or the per-field update methods, which
 * can raise OptimisticLockingException. createSession, loginAs and switchToOldSession write the
 * auth and server cookies for login, impersonation and return, and isExpired enforces the
 * inactivity timeout.
 */
package com.veldeza.master.ws.account;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.veldeza.boot.LoggingHttpServletRequestWrapper;
import com.veldeza.boot.LoggingHttpServletResponseWrapper;
import com.veldeza.boot.ThreadLocalStorage;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Session;
import com.veldeza.company.ws.auth.SecurityConfig;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.dao.SessionDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiContextData;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * With request scope Spring builds a separate target instance for each HTTP request, so the
 * memoized suppliers and the three caches built in the constructor belong to that instance and
 * their values are not shared between requests.
 */
@Service
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SessionManager {

	/**
	 * Keys for request attributes that mirror what this class loaded. The last two are also stored
	 * as keys inside the session's JSON data by isExpired and createSession.
	 */
	private static final String SM_SERVER_KEY = "SM_server";
	private static final String SM_SERVER_ID_KEY = "SM_server_id";
	private static final String SM_COMPANY_KEY = "SM_company";
	private static final String SM_COMPANY_ID_KEY = "SM_company_id";
	private static final String SM_ACCOUNT_KEY = "SM_account";
	private static final String SM_ACCOUNT_ID_KEY = "SM_account_id";
	private static final String SM_SESSION = "SM_session";
	private static final String SM_SESSION_ID_KEY = "SM_session_id";
	private static final String SM_IS_LOGGED = "SM_isLogged";
	private static final String SM_LAST_ACCESS_TIME = "SM_lastAccessTime";
	private static final String SM_INACTIVITY_TIMEOUT = "SM_inactivityTimeout";

	/**
	 * Name of the cookie whose value is the session id (a UUID string when created here).
	 */
	@Value("${auth.cookie}")
	private String authCookieName;

	/**
	 * Name of the cookie holding the company server's IP; the same name with a "_data" suffix is
	 * an alternative that addServerCookie and getServerCookie also handle.
	 */
	@Value("${auth.cookie.server}")
	private String _cookieServerName;

	@Value("${auth.cookie.lang}")
	private String cookieLangName;

	/**
	 * Given in minutes; createCookie multiplies by 60 to get the seconds that Cookie.setMaxAge
	 * expects.
	 */
	@Value("${auth.cookie.maxAge}")
	private Integer cookieMaxAge;

	/**
	 * Max age in minutes used when remember is true, and for the server and language cookies,
	 * which are always written with remember set.
	 */
	@Value("${auth.cookie.rememberMaxAge}")
	private Integer cookieRememberMaxAge;

	/**
	 * Written to the language cookie when invalidate finds no session.
	 */
	@Value("${default.language}")
	private String defaultLanguage;

	/**
	 * Every call on this DAO is wrapped in onServer so that it runs against the server placed in
	 * ThreadLocalStorage.
	 */
	@Autowired
	private SessionDAO _sessionDAO;

	@Autowired
	private AccountDAO accountDAO;

	@Autowired
	private CompanyDAO companyDAO;

	@Autowired
	private ServerDAO serverDAO;

	@Autowired
	private AclDAO aclDAO;

	@Autowired
	@Qualifier("settingDAO")
	private SettingDAO settingDAO;

	/**
	 * Supplies the inactivity timeout in minutes for an account; isExpired and createSession use
	 * it.
	 */
	@Autowired
	private SecurityConfig securityConfig;

	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class
			.getName());

	/**
	 * When set through setSrApi, getCompany answers from the API context data and skips the
	 * session.
	 */
	private Optional<SrApi> srApi = Optional.empty();

	/**
	 * Guava memoize runs the loader on the first get and returns that same result, null included,
	 * for the rest of this instance's life. An account attribute changed later in the same request
	 * is therefore not seen by getAccount.
	 */
	private Supplier<IAccount> accountMemoize = Suppliers.memoize(this::_getAccount);
	private Supplier<IAccount> previousAdminAccountMemoize = Suppliers.memoize(this::_getPreviousAdminAccount);
	private LoadingCache<Long, Company> cacheCompany = null;
	/**
	 * Package-private cache keyed by the session cookie value. Optional is used because a Guava
	 * loader may not return null, so a missing session is cached as empty for up to 60 seconds.
	 */
	LoadingCache<String, Optional<SessionDto>> sessionDto = null;
	/**
	 * Keyed by the IP found in the server cookie.
	 */
	private LoadingCache<String, Optional<Server>> cacheServer = null;

	/**
	 * The loaders read the injected DAO fields lazily, at first cache access, so it does not
	 * matter that those fields are still null while the constructor runs.
	 */
	public SessionManager() {
		CacheLoader<Long, Company> loader;
		loader = new CacheLoader<Long, Company>() {
			@Override
			public Company load(Long key) {
				return companyDAO.getCompany(key);
			}
		};
		cacheCompany = CacheBuilder.newBuilder()
				.expireAfterWrite(Duration.ofSeconds(60))
				.build(loader);

		sessionDto = CacheBuilder.newBuilder()
				.expireAfterWrite(Duration.ofSeconds(60))
				.build(CacheLoader
						.from((key) -> {
							// An empty server makes load pick the server from the request's server
							// cookie.
							return Optional.ofNullable(getSessionFromDB(key, Optional.empty()));
						}));
		CacheLoader<String, Optional<Server>> loader1;
		loader1 = new CacheLoader<String, Optional<Server>>() {
			@Override
			public Optional<Server> load(String key) {
				// Looks a server up by IP. An unknown IP becomes an empty Optional, so
				// getCompanyServerByCookie can tell "not found" apart from a load error.
				return Optional.ofNullable(serverDAO.getServerByIp(key, Arrays.asList("sr_company", "sr_db")));
			}
		};
		cacheServer = CacheBuilder.newBuilder()
				.expireAfterWrite(Duration.ofSeconds(60))
				.build(loader1);
	}

	/**
	 * Binds the server for the duration of f. The finally block clears the slot even if f throws.
	 * Because it sets null rather than restoring the prior value, an onServer call nested inside
	 * another also clears the outer call's server.
	 */
	public <T> T onServer(Server server, Function<SessionDAO, T> f) {
		try {
			ThreadLocalStorage.setSessionServer(server);
			return f.apply(_sessionDAO);
		} finally {
			ThreadLocalStorage.setSessionServer(null);
		}
	}

	/**
	 * Prefers the logging wrapper stored in the request attributes, so that reads go through it.
	 * currentRequestAttributes throws IllegalStateException when no request is bound to the
	 * thread.
	 */
	public HttpServletRequest getRequest() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();

		Object request = attributes.getAttribute("logging.servlet.request", RequestAttributes.SCOPE_REQUEST);
		if (request != null && request instanceof LoggingHttpServletRequestWrapper) {
			return (LoggingHttpServletRequestWrapper) request;
		} else {
			return attributes.getRequest();
		}
	}

	/**
	 * Same lookup as getRequest for the response, so cookies added here reach the logging wrapper
	 * when one is present.
	 */
	public HttpServletResponse getResponse() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();

		Object response = attributes.getAttribute("logging.servlet.response", RequestAttributes.SCOPE_REQUEST);
		if (response != null && response instanceof LoggingHttpServletResponseWrapper) {
			return (LoggingHttpServletResponseWrapper) response;
		} else {
			return attributes.getResponse();
		}
	}

	/**
	 * Without an SrApi, the company comes from the session's "company" id through cacheCompany.
	 * The result, or null, is recorded in the SM_company request attributes.
	 */
	public Company getCompany() {
		return srApi.map(SrApi::getContextData).map(SrApiContextData::getCompany).orElseGet(() -> {
			logger.trace("Load company from session");
			Company res = getAttribute("company", Company.class);

			if (res != null) {
				logger.trace("Company found from session [{}]", res.getId());
				getRequest().setAttribute(SM_COMPANY_KEY, res);
				getRequest().setAttribute(SM_COMPANY_ID_KEY, res.getId());
			} else {
				logger.info("Company not found from session");
				getRequest().setAttribute(SM_COMPANY_KEY, null);
				getRequest().setAttribute(SM_COMPANY_ID_KEY, null);
			}

			return res;
		});
	}

	public IAccount getAccount() {
		return accountMemoize.get();
	}

	/**
	 * Loads the account from the session's "account" id on each call that gets past the memoizer.
	 * Found or not, the outcome is mirrored into the SM_account request attributes.
	 */
	private IAccount _getAccount() {
		logger.trace("Load account from session");
		Account res = getAttribute("account", Account.class);

		if (res != null) {
			logger.trace("Account found from session [{}]", res.getId());
			getRequest().setAttribute(SM_ACCOUNT_KEY, res);
			getRequest().setAttribute(SM_ACCOUNT_ID_KEY, res.getId());
		} else {
			logger.trace("Account not found from session");
			getRequest().setAttribute(SM_ACCOUNT_KEY, null);
			getRequest().setAttribute(SM_ACCOUNT_ID_KEY, null);
			return null;
		}

		return res;
	}

	public IAccount getPreviousAdminAccount() {
		return previousAdminAccountMemoize.get();
	}

	/**
	 * Reads the email that loginAs stored under "previousAdminEmail" and looks the account up by
	 * it. The result is null when the current session is not an impersonation.
	 */
	private IAccount _getPreviousAdminAccount() {
		String email = getAttribute("previousAdminEmail", String.class);

		if (email == null) {
			return null;
		}

		Account parent = accountDAO.getAccountByEmail(email);

		return parent;
	}

	/**
	 * Has three paths. "account" holds an id that is loaded through accountDAO on every call.
	 * "company" holds an id that is loaded through the 60-second cacheCompany. Any other key is
	 * converted by Jackson into typeKey; for example, data {"lang":"it"} with String.class returns
	 * "it". Null is returned when there is no session or no such key.
	 */
	public <T> T getAttribute(String key, Class<T> typeKey) {
		Optional<SessionDto> optSession = getSession();

		if (!optSession.isPresent()) {
			logger.debug("Not found session for current cookie");
			return null;
		}

		Session session = optSession.get().getSession();

		// ObjectNode.get returns null only for an absent key; a key stored with JSON null returns
		// a NullNode and goes on to the conversion below.
		JsonNode data = session.getData().get(key);

		if (data == null) {
			logger.debug("Session [{}] [{}] has no data for [{}][{}]:{}", session.getId(), session.getSession_id(), key, typeKey,
					session.getData());
			return null;
		}

		if ("account".equals(key)) {
			// asLong also parses numeric text such as "42". Non-numeric text yields 0.
			long accountId = data.asLong();
			T res = typeKey.cast(accountDAO.getAccount(accountId));
			if (res == null) {
				logger.warn("Session [{}] [{}] has accountId [{}], but load resulted as null", session.getId(), session.getSession_id(), accountId);
				return null;
			}
			return res;
		} else if ("company".equals(key)) {
			try {
				long companyId = data.asLong();
				T res = typeKey.cast(cacheCompany.get(companyId));
				if (res != null) {
					return res;
				} else {
					logger.warn("Session [{}] [{}] has companyId [{}], but load resulted as null", session.getId(), session.getSession_id(), companyId);
					return null;
				}
			} catch (ExecutionException ee) {
				throw new RuntimeException("unable to load company for " + data.asLong(), ee);
			}
		}

		// Jackson coerces between compatible shapes, so a value stored as the text "30" by
		// setAttributes can still be read back with Integer.class as 30.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(data, typeKey);
	}

	/**
	 * Reports only whether the key exists in the session data; a key holding JSON null still
	 * counts as present.
	 */
	public boolean hasAttribute(String key) {
		Optional<SessionDto> optSession = getSession();

		if (!optSession.isPresent()) {
			logger.debug("Not found session for current cookie");
			return false;
		}

		Session session = optSession.get().getSession();

		JsonNode data = session.getData().get(key);
		return data != null;
	}

	/**
	 * Used as the cache loader's body. Without an explicit server, the server comes from the
	 * server cookie. No server, a disabled server, or no row all give null, which the loader turns
	 * into an empty Optional.
	 */
	private SessionDto load(String id, Optional<Server> inServer) {
		Server server = inServer.orElseGet(this::getCompanyServerByCookie);
		if (server == null) {
			logger.warn("loadSession [{}] from sessionDAO: no server found", id);
			return null;
		}
		if (server.getStatus().equals("disabled")) {
			logger.warn("try to use disabled server {} {} for session cause cookie {}. Cookie will be marked for removal", server.getId(),
					server.getHostname(), getServerCookie());
			// Queues removal of both server cookies on the response, so the browser drops the IP
			// of the disabled server.
			removeServerCookie();
			return null;
		}

		return onServer(server, sDao -> {
			Session session = sDao.getSession(id);
			if (session == null) {
				logger.debug("loadSession [{}] from sessionDAO  for [{}] : no session found", id, server.getId());
				return null;
			}
			return new SessionDto(session, server);
		});
	}

	/**
	 * Returns the auth cookie's value, or null when that cookie is absent.
	 */
	public String getSessionId() {
		String s;
		s = null;
		Cookie cookie = getCookie();

		if (cookie != null) {
			s = cookie.getValue();
		}
		return s;
	}

	private Cookie getCookie() {
		return getCookie(authCookieName);
	}

	/**
	 * Returns the first cookie with this name whose max age is not 0. Cookies parsed from a
	 * request normally carry the servlet default of -1, so only cookies given 0 in this process
	 * are skipped.
	 */
	private Cookie getCookie(String name) {
		Cookie[] cookies = getRequest().getCookies();

		if (cookies == null) {
			logger.trace("Cookie Not found");
			return null;
		}
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(name)) {
				if (cookie.getMaxAge() != 0) {// to set to 0 age cookies without deleting meanwhile
					logger.trace("Found Cookie with value: [{}]", cookie.getValue());
					return cookie;
				}
			}
		}
		logger.trace("Cookie Not found");
		return null;
	}

	/**
	 * Main lookup used by nearly every other method. It returns the cached session for the auth
	 * cookie, or empty. It mirrors the result into request attributes, and when nothing is found
	 * it also queues removal of the auth and server cookies.
	 */
	public Optional<SessionDto> getSession() {
		// Once a transaction could not be created earlier in this request, later calls return
		// empty at once instead of retrying the database. The identity check works because only
		// Boolean.TRUE is ever stored under this key.
		if (getRequest().getAttribute("SM_invalid") == Boolean.TRUE) {
			return Optional.empty();
		}

		String sessionId = getSessionId();
		if (Strings.isNullOrEmpty(sessionId)) {
			logger.trace("sessionId from cookie is null or empty");
			return Optional.empty();
		}

		Optional<SessionDto> optSessionFromDB = null;

		try {
			// The first call in this instance for this id runs load. Later calls within 60 seconds
			// return the same SessionDto object, so in-place edits to its Session are visible
			// through the cache.
			optSessionFromDB = sessionDto.get(sessionId);
		} catch (ExecutionException ee) {
			logger.error("Error loading session for {}", sessionId, ee);
			optSessionFromDB = Optional.empty();
		} catch (UncheckedExecutionException ee) {
			if (ee.getCause() instanceof CannotCreateTransactionException) {
				getRequest().setAttribute("SM_invalid", Boolean.TRUE);
				logger.warn("Error loading session for {}: {}", sessionId, ee.getMessage());
			} else {
				logger.error("Error loading session for {}", sessionId, ee);
			}
			optSessionFromDB = Optional.empty();
		}
		logger.trace("sessionId:{}", sessionId);

		if (optSessionFromDB.isPresent()) {
			SessionDto sessionFromDB = optSessionFromDB.get();
			logger.trace("Session found for {}", sessionFromDB);
			getRequest().setAttribute(SM_SESSION, sessionFromDB.getSession());
			getRequest().setAttribute(SM_SESSION_ID_KEY, sessionFromDB.getSession().getId());

			return Optional.of(sessionFromDB);
		} else {
			// This branch is also reached after a load error, so a database failure likewise
			// queues removal of both cookies.
			logger.trace("no session from Db for {} and server null", sessionId);
			getRequest().setAttribute(SM_SESSION, null);
			getRequest().setAttribute(SM_SESSION_ID_KEY, null);
			removeCookie(authCookieName);
			removeServerCookie();
			return Optional.empty();
		}
	}

	/**
	 * Bypasses the cache and reads the cookie's session straight from the given server.
	 * createSession uses it to check whether a session already exists there.
	 */
	private Optional<SessionDto> getSessionFromServer(Server server) {
		if (server == null) {
			logger.error("Unable to get session from server null");
			return Optional.empty();
		}
		String sessionId = getSessionId();
		if (Strings.isNullOrEmpty(sessionId)) {
			logger.trace("sessionId from cookie is null or empty");
			return Optional.empty();
		}
		logger.trace("sessionId:{}", sessionId);
		SessionDto sessionFromDB = getSessionFromDB(sessionId, Optional.of(server));
		if (sessionFromDB != null) {
			logger.trace("Session found for {}", sessionFromDB);

			return Optional.of(sessionFromDB);
		} else {
			logger.debug("no session from Db for {} and server {}", sessionId, server.getId());
			return Optional.empty();
		}
	}

	private SessionDto getSessionFromDB(String sessionId, Optional<Server> server) {
		logger.trace("getSession: [{}][{}]", sessionId, server.map(Server::getId).orElse(null));

		SessionDto s = load(sessionId, server);
		logger.trace("gotSession: [{}]", s);

		return s;
	}

	/**
	 * Writes a new row on the session's server and wraps what the DAO returns together with that
	 * server. The cache is not touched here; the server check returns null before any write.
	 */
	private SessionDto insert(SessionDto inSessionDto) {
		if (logger.isTraceEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode osession = mapper.convertValue(inSessionDto, ObjectNode.class);
			logger.trace("Session to save: [{}]", osession);
		}
		Server server = inSessionDto.getServer();
		if (server == null) {
			logger.warn("Unable to insert session cause server is null");
			return null;
		}
		logger.trace("Session server [insert]: [{}]", server.getIp());
		Session session = inSessionDto.getSession();
		return onServer(server, sDao -> {
			Session res = sDao.insert(session);
			return new SessionDto(res, server);
		});
	}

	//come update ma setta automaticamente l'attributo senza valutare il json
	private SessionDto updateSessionDataAttribute(SessionDto inSessionDto, String field, Object value) throws OptimisticLockingException {
		if (logger.isTraceEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode osession = mapper.convertValue(inSessionDto, ObjectNode.class);
			logger.trace("Session to save: [{}]", osession);
		}
		Server server = inSessionDto.getServer();
		if (server == null) {
			logger.warn("Unable to update session cause server is null");
			return null;
		}
		logger.trace("Session server [update]: [{}]", server.getIp());
		try {
			return onServer(server, sDao -> {
				try {
					Session res = sDao.updateSessionDataAttribute(inSessionDto.getSession(), field, value);
					sessionDto.refresh(res.getSession_id());
					return sessionDto.getUnchecked(res.getSession_id()).get();
				} catch (OptimisticLockingException ole) {
					throw new RuntimeException(ole);
				}
			});
		} catch (RuntimeException re) {
			if (re.getCause() instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) re.getCause();
			} else {
				throw re;
			}
		}
	}

	/**
	 * Same as updateSessionDataAttribute, but calls the DAO's force variant, which declares no
	 * OptimisticLockingException, so no wrapping is needed.
	 */
	private SessionDto forceUpdateSessionDataAttribute(SessionDto inSessionDto, String field, Object value) {
		if (logger.isTraceEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode osession = mapper.convertValue(inSessionDto, ObjectNode.class);
			logger.trace("Session to save: [{}]", osession);
		}
		Server server = inSessionDto.getServer();
		if (server == null) {
			logger.warn("Unable to update session cause server is null");
			return null;
		}
		logger.trace("Session server [update]: [{}]", server.getIp());
		return onServer(server, sDao -> {
			Session res = sDao.forceUpdateSessionDataAttribute(inSessionDto.getSession(), field, value);
			sessionDto.refresh(res.getSession_id());
			return sessionDto.getUnchecked(res.getSession_id()).get();
		});
	}

	//returned null se il server è nullo
	private SessionDto update(SessionDto inSessionDto) throws OptimisticLockingException {
		if (logger.isTraceEnabled()) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode osession = mapper.convertValue(inSessionDto, ObjectNode.class);
			logger.trace("Session to save: [{}]", osession);
		}
		Server server = inSessionDto.getServer();
		if (server == null) {
			logger.warn("Unable to update session cause server is null");
			return null;
		}
		logger.trace("Session server [update]: [{}]", server.getIp());
		Session session = inSessionDto.getSession();
		try {
			return onServer(server, sDao -> {
				try {
					Session res = sDao.update(session);
					return new SessionDto(res, server);
				} catch (OptimisticLockingException ole) {
					throw new RuntimeException(ole);
				}
			});
		} catch (RuntimeException re) {
			if (re.getCause() instanceof OptimisticLockingException) {
				throw (OptimisticLockingException) re.getCause();
			} else {
				throw re;
			}
		}

	}

	/**
	 * ONE_MINUTE_IN_MILLIS is a long, so the product is computed in long arithmetic; for example,
	 * 10 minutes adds 600000 ms.
	 */
	private static Date addMinutesToDate(int minutes, Date beforeTime) {
		final long ONE_MINUTE_IN_MILLIS = 60000;// millisecs

		long curTimeInMs = beforeTime.getTime();
		Date afterAddingMins = new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
		return afterAddingMins;
	}

	/**
	 * Takes alternating keys and values, for example ("a","1","b","2"). An odd count fails with
	 * IllegalArgumentException before any lookup.
	 */
	public void setAttributes(String... values) throws OptimisticLockingException {
		Preconditions.checkArgument(values.length % 2 == 0);//pary argument

		Optional<SessionDto> session = getSession();

		setAttributes(session,
				values);
	}

	/**
	 * All pairs are merged into a copy of the data and saved with one full update, unlike
	 * forceAttributes, which writes each pair separately.
	 */
	private void setAttributes(Optional<SessionDto> optSession,
			String... values) throws OptimisticLockingException {
		if (!optSession.isPresent()) {
			logger.trace("Cannot set attribute because session is null");
			return;
		}
		Preconditions.checkArgument(values.length % 2 == 0);//pary argument

		Session session = optSession.get().getSession();

		logger.debug("Try to set key/attributes [{}] to session: {}", values, optSession.get().toString());

		JsonNode sessionData = session.getData();

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode osession = mapper.convertValue(sessionData, ObjectNode.class);

		int i = 0;
		while (i < values.length) {
			String key = values[i++];
			String value = values[i++];
			// Each value is a Java String, so it is stored as a JSON text node even when it holds
			// a number.
			JsonNode ovalue = mapper.convertValue(value, JsonNode.class);

			// set replaces any existing value under the same key; a key that repeats in values
			// keeps its last value.
			osession.set(key, ovalue);
		}

		// This mutates the cached Session before the write. If update then throws, the cached copy
		// for this request already holds the new data.
		session.setData(osession.toString());

		SessionDto newSession = update(optSession.get());

		if (newSession != null) {
			getRequest().setAttribute(SM_SESSION, newSession.getSession());
			getRequest().setAttribute(SM_SESSION_ID_KEY, newSession.getSession().getId());
		} else {
			getRequest().setAttribute(SM_SESSION, null);
			getRequest().setAttribute(SM_SESSION_ID_KEY, null);
		}
	}

	/**
	 * Writes one field through the DAO's optimistic per-field update and then syncs the cached
	 * Session from the result.
	 */
	public void setAttribute(String key, Object value) throws OptimisticLockingException {
		Optional<SessionDto> session = getSession();
		setAttribute(key, value, session);
	}

	/**
	 * Expects an even count of alternating keys and values, but does not check it. With an odd
	 * count, the last key's value is read past the end of the array.
	 */
	public void forceAttributes(String... values) {
		Optional<SessionDto> session = getSession();
		forceAttributes(session, values);
	}

	/**
	 * Issues one forced DAO write per pair, each of which refreshes the cache entry.
	 */
	private void forceAttributes(Optional<SessionDto> optSession, String[] values) {
		if (!optSession.isPresent()) {
			logger.trace("Cannot force attributes because session is null");
			return;
		}
		int i = 0;
		while (i < values.length) {
			String key = values[i++];
			String value = values[i++];

			logger.debug("Try to force attribute [{}] to session: {}", key, optSession.get().toString());

			forceAttribute(key, value, optSession);
		}
	}

	public void forceAttribute(String key, Object value) {
		Optional<SessionDto> session = getSession();
		forceAttribute(key, value, session);
	}

	/**
	 * No-op when there is no session. When the DAO returns null because the server is missing, the
	 * session request attributes are cleared.
	 */
	private void setAttribute(String key, Object value,
			Optional<SessionDto> optSession) throws OptimisticLockingException {
		if (!optSession.isPresent()) {
			logger.trace("Cannot set attribute because session is null");
			return;
		}

		Session session = optSession.get().getSession();

		logger.debug("Try to set attribute [{}] to session: {}", key, optSession.get().toString());

		// The value is passed to the DAO as an Object, not converted to a string, so numbers such
		// as the Long from isExpired keep their type here.
		SessionDto newSession = updateSessionDataAttribute(optSession.get(), key, value);

		if (newSession != null) {
			//needed cause use session as cache, we must predict how session data changes on server
			session.setData(newSession.getSession().getData().toString());
			getRequest().setAttribute(SM_SESSION, newSession.getSession());
			getRequest().setAttribute(SM_SESSION_ID_KEY, newSession.getSession().getId());
		} else {
			getRequest().setAttribute(SM_SESSION, null);
			getRequest().setAttribute(SM_SESSION_ID_KEY, null);
		}
	}

	/**
	 * Mirrors setAttribute but uses the forced DAO write, so it cannot throw
	 * OptimisticLockingException.
	 */
	private void forceAttribute(String key, Object value,
			Optional<SessionDto> optSession) {
		if (!optSession.isPresent()) {
			logger.trace("Cannot set attribute because session is null");
			return;
		}

		Session session = optSession.get().getSession();

		logger.debug("Try to set attribute [{}] to session: {}", key, optSession.get().toString());

		SessionDto newSession = forceUpdateSessionDataAttribute(optSession.get(), key, value);

		if (newSession != null) {
			//needed cause use session as cache, we must predict how session data changes on server
			session.setData(newSession.getSession().getData().toString());
			getRequest().setAttribute(SM_SESSION, newSession.getSession());
			getRequest().setAttribute(SM_SESSION_ID_KEY, newSession.getSession().getId());
		} else {
			getRequest().setAttribute(SM_SESSION, null);
			getRequest().setAttribute(SM_SESSION_ID_KEY, null);
		}
	}

	/**
	 * Removes the key from the cached Session's data and saves the whole session. A key that is
	 * absent still causes a write. Request attributes are not updated afterwards.
	 */
	public void removeAttribute(String key) throws OptimisticLockingException {
		Optional<SessionDto> optSession = getSession();

		if (!optSession.isPresent()) {
			logger.trace("Cannot set attribute because session is null");
			return;
		}

		logger.debug("Try to remove attribute [{}] from session: {}", key, optSession.get().toString());

		Session session = optSession.get().getSession();

		JsonNode sessionData = session.getData();

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode osession = mapper.convertValue(sessionData, ObjectNode.class);
		osession.remove(key);

		session.setData(osession.toString());

		update(optSession.get());
	}

	/**
	 * Resolves the locale in this order: the session's "lang", then the language cookie, then the
	 * locale Spring resolves for the request. For example, "it_IT" becomes Locale it_IT. A
	 * malformed string makes LocaleUtils.toLocale throw; the catch below then keeps the request
	 * locale, since locale is only reassigned after a successful parse.
	 */
	public Locale getLocale() {
		Locale locale = RequestContextUtils.getLocale(getRequest());
		logger.trace("Browser lang: {}", locale.getLanguage());

		try {
			String sessionLang = getAttribute("lang", String.class);

			logger.trace("Browser lang: {}", locale.getLanguage());
			if (sessionLang != null) {
				// da sessione
				locale = LocaleUtils.toLocale(sessionLang);
				if (locale == null) {
					locale = RequestContextUtils.getLocale(getRequest());
				}
			} else {
				// da cookie o browser
				Cookie cookieLang = getCookie(cookieLangName);

				if (cookieLang != null) {
					locale = LocaleUtils.toLocale(cookieLang.getValue());
					if (locale == null) {
						locale = RequestContextUtils.getLocale(getRequest());
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Unable to get lang form Session", e);
		}

		return locale;
	}

	/**
	 * Returns true when there is no session, or when the inactivity limit has passed, in which
	 * case the session is invalidated. Otherwise it records activity and returns false. Failed
	 * bookkeeping writes are logged and never change the result.
	 */
	public boolean isExpired() {
		if (!getSession().isPresent()) {
			return true;
		}

		Long lastAccessTime = getAttribute(SM_LAST_ACCESS_TIME, Long.class);
		boolean updateInactiveTimeout = false;
		// A session without a stored timeout takes the account's timeout from SecurityConfig, and
		// that value is then written back to the session below.
		Integer inactivityTO = getAttribute(SM_INACTIVITY_TIMEOUT, Integer.class);
		if (inactivityTO == null) {
			inactivityTO = securityConfig.getInactivityTimeout(getAccount());
			updateInactiveTimeout = true;
		}
		long now = System.currentTimeMillis();
		// A timeout of 0 or less turns the expiry check off. The product is int arithmetic, so
		// timeouts above 35791 minutes overflow. Example: with a timeout of 30, lastAccessAllowed
		// is now minus 1800000 ms, and a last access older than that invalidates the session.
		if (inactivityTO > 0) {
			long lastAccessAllowed = now - inactivityTO * 60 * 1000;
			// A session without a recorded access time never expires on this call; its access time
			// is written below instead.
			if (lastAccessTime != null && (lastAccessTime < lastAccessAllowed)) {
				invalidate();
				return true;
			}
		}
		boolean updateLastAccessTime;
		if (lastAccessTime == null) {
			updateLastAccessTime = true;
		} else {
			//aggiorno il tempo non più di ogni minuto...
			if ((now - lastAccessTime > 60000)) {
				updateLastAccessTime = true;
			} else {
				updateLastAccessTime = false;
			}
		}
		// Chooses among three writes, so that the timeout, the access time, or both are saved in
		// at most one DAO round trip. When neither is needed, nothing is written.
		if (updateInactiveTimeout && !updateLastAccessTime) {
			try {
				setAttribute(SM_INACTIVITY_TIMEOUT, inactivityTO);
			} catch (OptimisticLockingException ole) {
				logger.info("Unalbe to update SM_INACTIVITY_TIMEOUT to {} caused by OptimisticLockingException: {}", inactivityTO, ole.getMessage());
			} catch (CannotAcquireLockException ole) {
				logger.warn("Unalbe to update SM_INACTIVITY_TIMEOUT to {} caused by CannotAcquireLockException: {}", inactivityTO, ole.getMessage());
			}
		} else if (!updateInactiveTimeout && updateLastAccessTime) {
			try {
				setAttribute(SM_LAST_ACCESS_TIME, now);
			} catch (OptimisticLockingException ole) {
				logger.info("Unalbe to update SM_LAST_ACCESS_TIME to {} caused by OptimisticLockingException: {}", now, ole.getMessage());
			} catch (CannotAcquireLockException ole) {
				logger.warn("Unalbe to update SM_LAST_ACCESS_TIME to {} caused by CannotAcquireLockException: {}", now, ole.getMessage());
			}
		} else if (updateInactiveTimeout && updateLastAccessTime) {
			try {
				// The combined write goes through setAttributes, which stores both values as JSON
				// text; getAttribute still reads them back as numbers through Jackson coercion.
				setAttributes(SM_INACTIVITY_TIMEOUT, inactivityTO.toString(), SM_LAST_ACCESS_TIME, ((Long) now).toString());
			} catch (OptimisticLockingException ole) {
				logger.info("Unalbe to update SM_INACTIVITY_TIMEOUT to {} and SM_LAST_ACCESS_TIME to {} caused by OptimisticLockingException: {}",
						inactivityTO, now, ole.getMessage());
			} catch (CannotAcquireLockException ole) {
				logger.warn("Unalbe to update SM_INACTIVITY_TIMEOUT to {} and SM_LAST_ACCESS_TIME to {} caused by CannotAcquireLockException: {}",
						inactivityTO, now, ole.getMessage());
			}
		}
		return false;
	}

	/**
	 * The answer is cached in a request attribute, so only the first call per request reads the
	 * session. That call also re-sends the auth cookie, which restarts its max age on every
	 * request that checks login. A "remember" flag selects the longer max age.
	 */
	public boolean isLogged() {
		Boolean isLogged = (Boolean) getRequest().getAttribute(SM_IS_LOGGED);

		if (isLogged != null) {
			return isLogged;
		}

		Optional<SessionDto> optSession = getSession();

		if (!optSession.isPresent()) {
			//e' normale
			return false;
		}

		Session session = optSession.get().getSession();

		logger.trace("sid: [{}]", session.getSession_id());
		JsonNode hsession = session.getData();
		if (hsession == null) {
			return false;
		}
		// A session without a "logged" key, such as one made by createEmptySession and never
		// filled, counts as not logged in.
		if (hsession.get("logged") == null) {
			return false;
		}
		boolean logged = hsession.get("logged").asBoolean();
		logger.trace("isLogged: [{}]", logged);
		logger.trace("account: [{}]", hsession.get("account").toString());

		boolean remember = hsession.get("remember") != null ? hsession.get("remember").asBoolean() : false;

		addCookie(this.authCookieName, session.getSession_id(), remember);

		getRequest().setAttribute(SessionManager.SM_IS_LOGGED, logged);

		return logged;
	}

	/**
	 * With a session, this deletes its row on its own server and returns the DAO's result; cookies
	 * and the HttpSession are left as they are in that case. Without a session, it queues removal
	 * of the auth and server cookies, invalidates any container HttpSession, resets the language
	 * cookie, and returns true.
	 */
	public boolean invalidate() {
		Optional<SessionDto> optSessionDto = getSession();
		if (optSessionDto.isPresent()) {
			logger.debug("Try to invalidate session: {}", optSessionDto.get().toString());

			Session session = optSessionDto.get().getSession();
			return onServer(optSessionDto.get().getServer(), sDao -> {
				return sDao.delete(session.getId());
			});
		}

		String lang = defaultLanguage;
		removeCookie(authCookieName);
		removeServerCookie();
		// getSession(false) returns null instead of creating a container session just to
		// invalidate it.
		HttpSession currentHttpSession = getRequest().getSession(false);
		if (currentHttpSession != null) {
			currentHttpSession.invalidate();
		}
		addCookie(this.cookieLangName, lang, true);

		return true;
	}

	/**
	 * Runs the DAO's bulk delete against the given server only.
	 */
	public void invalidateAllServerSessions(Server server) {
		onServer(server, sDao -> {
			sDao.deleteAllServerSessions();
			return null;
		});
	}

	/**
	 * The server is derived from the account's company rather than from cookies, so this works for
	 * an account other than the caller's.
	 */
	public boolean deleteAccountSession(Account me) {
		Company company = companyDAO.getCompany(me.getCompany());
		Server server = serverDAO.getServer(company.getServer_sr_company());
		return onServer(server, sDao -> {
			return sDao.deleteAccountSession(me);
		});
	}

	/**
	 * Runtime failures of the write are logged here and are not rethrown to the caller.
	 */
	public void updateSession(String name, Object object) throws OptimisticLockingException {
		try {
			setAttribute(name, object);
		} catch (RuntimeException e) {
			logger.error("Unable to update session \"{}\" with {}", name, object, e);
		}
	}

	/**
	 * Config values are in minutes; for example, a max age of 30 gives setMaxAge(1800). The path
	 * "/" makes the cookie apply to the whole site.
	 */
	public Cookie createCookie(String cookieName, String cookieValue, boolean remember) {
		Cookie cookie = new Cookie(cookieName, cookieValue);
		cookie.setPath("/");
		cookie.setMaxAge((remember ? cookieRememberMaxAge : cookieMaxAge) * 60);

		return cookie;
	}

	/**
	 * A cookie with the same name, path "/" and max age 0 tells the browser to delete the one set
	 * by createCookie. The path must match for the deletion to take effect.
	 */
	private void removeCookie(String cookieName) {
		Cookie cookie = new Cookie(cookieName, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);

		if (getResponse() != null)
			getResponse().addCookie(cookie);
	}

	/**
	 * Adds the cookie to the response when one exists and returns it either way, so callers can
	 * log it.
	 */
	private Cookie addCookie(String cookieName, String cookieValue, boolean remember) {
		Cookie cookie = createCookie(cookieName, cookieValue, remember);

		if (getResponse() != null)
			getResponse().addCookie(cookie);
		return cookie;
	}

	/**
	 * Reuses the current cookie id unless there is none or forceNewId is set, in which case a new
	 * random UUID is generated. The auth cookie is written after the branch in both cases, so a
	 * reused id also gets its max age renewed.
	 */
	private Session createEmptySession(boolean remember, boolean forceNewId) {
		String sessionId = getSessionId();
		// generare sessionId se non esiste
		if (sessionId == null || forceNewId) {
			UUID uniqueKey = UUID.randomUUID();
			logger.trace("Generated SessionID: [{}]", uniqueKey.toString());
			sessionId = uniqueKey.toString();

			Cookie cookie = addCookie(this.authCookieName, sessionId, remember);

			logger.trace("Cookie created: [{}]", cookie);
		}

		// setta nuovo cookie
		Cookie cookie = addCookie(this.authCookieName, sessionId, remember);

		logger.trace("Cookie created: [{}]", cookie);

		return createEmptySession(sessionId);
	}

	/**
	 * Builds an unsaved row with empty JSON data, account 0, and an expiry 10 minutes from now.
	 * Nothing is stored until insert is called.
	 */
	private Session createEmptySession(String sessionId) {
		Session session = new Session();
		session.setSession_id(sessionId);
		session.setData("{}");
		session.setAccount(0L);
		session.setAccount_data("{}");
		session.setCreated(new Date());
		session.setModified(new Date());
		session.setExpires(addMinutesToDate(10, new Date()));
		return session;
	}

	/**
	 * Public entry point. It does not force a new session, so a session already on this server for
	 * the same account is reused.
	 */
	public Optional<SessionDto> createSession(Account account, boolean remember, Server server) {
		return createSession(account, remember, false, server, new HashMap<String, Object>());
	}

	/**
	 * Returns empty on a null account, server or company, on a server that differs from the
	 * company's server_sr_company, or on any runtime failure. Otherwise it returns either the
	 * reused session or a newly inserted one.
	 */
	private Optional<SessionDto> createSession(Account account, boolean remember, boolean forceNew,
			Server server,
			Map<String, Object> mapExtraAttributes) {
		if (account == null) {
			logger.error("unable to create session with null account");
			return Optional.empty();
		}
		if (server == null) {
			logger.error("unable to create session with null server");
			return Optional.empty();
		}
		try {
			Company company = companyDAO.getCompany(account.getCompany());
			if (company == null) {
				logger.error("unable to create session for account [{}] with null company", account.getId());
				return Optional.empty();
			}
			if (!server.getId().equals(company.getServer_sr_company())) {
				logger.error("server passed [{}] and company[{}] server_sr_company [{}] are different. Unable to create session", server.getId(),
						company.getId(), company.getServer_sr_company());
				return Optional.empty();
			}

			// The server cookie is written before the previous session is looked up, but
			// getCompanyServerByCookie still reads the incoming request's cookie.
			// Read before the cookies below are written, since the session lookup may append cookie removals.
			String lang = getLocale().getLanguage();
			Cookie cookie = addServerCookie(company, server.getIp());
			logger.trace("Cookie created: [{}]", cookie);
			Optional<SessionDto> previousSession;
			if (forceNew) {
				logger.trace("forceNew = true");
				previousSession = Optional.empty();
			} else {
				// These checks decide reuse. A session is reused only when the request's server
				// cookie names this same server and the cookie's session on that server belongs to
				// the same account. Any failed check leads to a fresh session.
				Server companyServer = getCompanyServerByCookie();
				Optional<SessionDto> sessionFromServer = getSessionFromServer(server);

				// With no server cookie in the request, a session found under the current auth
				// cookie on this server is deleted rather than adopted.
				if (companyServer == null) {
					logger.trace("no server from cookie... remove sessionFromServer if present");
					if (sessionFromServer.isPresent()) {
						onServer(server, sDao -> {
							sDao.delete(sessionFromServer.get().getSession().getId());
							return null;
						});
					}
					// non assegnato un server precedente non è possibile proseguire in altra sessione
					previousSession = Optional.empty();
				} else if (!companyServer.getId().equals(server.getId())) {
					logger.trace("server from cookie[{}] is different than server of account[{}]", companyServer.getId(), server.getId());
					previousSession = Optional.empty();
				} else if (!sessionFromServer.isPresent()) {
					logger.trace("no session found for [{}] inside server [{}]", getSessionId(), server.getId());
					previousSession = Optional.empty();
				} else if (!sessionFromServer.get().getSession().getAccount().equals(account.getId())) {
					logger.trace("session found for [{}] inside server [{}] is for account[{}] instead of [{}]", getSessionId(), server.getId(),
							sessionFromServer.get().getSession().getAccount(), account.getId());
					previousSession = Optional.empty();
				} else {
					logger.trace("previusSession is [{}] from server[{}]", sessionFromServer.get().getSession().getSession_id(), companyServer.getId());
					previousSession = sessionFromServer;
				}

			}

			SessionDto newSession;

			// A reused session keeps its stored data unchanged; the remember flag and the extra
			// attributes are not applied to it.
			if (previousSession.isPresent()) {
				Session session = previousSession.get().getSession();
				newSession = new SessionDto(session, server);
				logger.info("Loaded already existing session {} with sessionId {} for account {} into server {} with accountData: {}",
						newSession.getSession().getId(),
						newSession.getSession().getSession_id(),
						account.getId(),
						newSession.getSession().getAccount(),
						newSession.getServer().getId(),
						newSession.getSession().getAccount_data());
			} else {
				// forceNewId is true, so a new UUID and a new auth cookie are always used. A new
				// session never keeps the old cookie's id.
				Session session = createEmptySession(remember, true);

				logger.trace("Create empty sessionSession server [create session]: [{}]", server.getIp());

				session.setAccount(account.getId());
				session.updateAttribute("server", server.getHostname());
				session.updateAttribute("lang", lang);
				session.updateAttribute("account", account.getId());
				session.updateAttribute("company", account.getCompany());
				session.updateAttribute("server_sr_company", company.getServer_sr_company());
				session.updateAttribute("logged", Boolean.TRUE);
				session.updateAttribute("remember", remember);
				session.updateAttribute(SM_LAST_ACCESS_TIME, System.currentTimeMillis());
				session.updateAttribute(SM_INACTIVITY_TIMEOUT, securityConfig.getInactivityTimeout(account));
				List<String> modules = aclDAO.userActiveModules(account);
				session.updateAttribute("modules", modules);
				// Extras are applied last, so they override attributes of the same name set above;
				// loginAs relies on this to replace "modules" with its merged list.
				mapExtraAttributes.forEach((k, v) -> session.updateAttribute(k, v));

				// Server was checked as non-null above, so insert does not return null on this
				// path.
				newSession = insert(new SessionDto(session, server));
				logger.info("Created new session {} with sessionId {} for account {} into server {} with accountData: {}",
						newSession.getSession().getId(),
						newSession.getSession().getSession_id(),
						account.getId(),
						newSession.getSession().getAccount(),
						newSession.getServer().getId(),
						newSession.getSession().getAccount_data());
			}
			return Optional.of(newSession);
		} catch (RuntimeException ex) {
			logger.error("createSession: ", ex);
			return Optional.empty();
		}
	}

	/**
	 * Resolves the server from the server cookie's IP through cacheServer and mirrors it into the
	 * SM_server request attributes. Returns null when there is no cookie, the IP is unknown, or
	 * the load fails.
	 */
	private Server getCompanyServerByCookie() {
		Optional<Cookie> optServerCookie = getServerCookie();
		if (!optServerCookie.isPresent()) {
			logger.trace("No server cookie available");
			return null;
		}

		Cookie serverCookie = optServerCookie.get();

		try {
			logger.trace("Load server by serverCookie [{}]", serverCookie.getValue());
			Optional<Server> optRes = cacheServer.get(serverCookie.getValue());

			if (!optRes.isPresent()) {
				logger.warn("Server not found for [{}]", serverCookie.getValue());
				getRequest().setAttribute(SM_SERVER_KEY, null);
				getRequest().setAttribute(SM_SERVER_ID_KEY, null);
				return null;
			}

			Server res = optRes.get();
			logger.trace("Server found [{}]", res.getId());

			getRequest().setAttribute(SM_SERVER_KEY, res);
			getRequest().setAttribute(SM_SERVER_ID_KEY, res.getId());

			return res;
		} catch (ExecutionException ee) {
			logger.error("Nessun server trovato con l'ip della cookie [" + serverCookie.getValue() + "]", ee);
			return null;
		}
	}

	/**
	 * Prefers the id stored in the session data. Optional.map turns a missing attribute into
	 * empty, so the fallback through getAccount also runs when the session lacks the key.
	 */
	public Long getAccountId() {
		return getSession().map(SessionDto::getSession).map(session -> session.retrieveAttribute("account", Long.class)).orElseGet(() -> {
			IAccount account = getAccount();

			if (account == null) {
				return null;
			}

			return account.getId();
		});
	}

	/**
	 * Same pattern as getAccountId, reading "company" from the session first and falling back to
	 * getCompany, which may use the SrApi context.
	 */
	public Long getCompanyId() {
		//sessione e server sempre coerenti
		return getSession().map(SessionDto::getSession).map(session -> session.retrieveAttribute("company", Long.class)).orElseGet(() -> {
			Company company = getCompany();

			if (company == null) {
				return null;
			}

			return company.getId();
		});
	}

	/**
	 * Reads the value that createSession stored under "server_sr_company", falling back to the
	 * company's own field.
	 */
	public Long getServer_sr_company() {
		//sessione e server sempre coerenti
		return getSession().map(SessionDto::getSession)
				.map(session -> session.retrieveAttribute("server_sr_company", Long.class)).orElseGet(() -> {
					Company company = getCompany();

					if (company == null) {
						return null;
					}

					return company.getServer_sr_company();
				});
	}

	/**
	 * Ends an impersonation made by loginAs. The current session is deleted through invalidate,
	 * and the auth and server cookies are pointed back at the stored previous session. When any
	 * stored value is missing, only the cleanup runs and no previous session is restored.
	 */
	public void switchToOldSession() {

		Optional<SessionDto> session = getSession();
		if (!session.isPresent()) {
			removeCookie(authCookieName);
			removeServerCookie();
			invalidate();
			return;
		}
		String previousSessionId = session.get().getSession().retrieveAttribute("previousSessionId", String.class);
		String previousServerCookie = session.get().getSession().retrieveAttribute("previousServerCookie", String.class);
		if (Strings.isNullOrEmpty(previousServerCookie)) {
			// Sessions without a stored cookie name fall back to the primary server cookie name,
			// which addServerCookie accepts.
			previousServerCookie = this._cookieServerName;
		}
		String previousServer = session.get().getSession().retrieveAttribute("previousServer", String.class);
		if (Strings.isNullOrEmpty(previousSessionId) || Strings.isNullOrEmpty(previousServerCookie) || Strings.isNullOrEmpty(previousServer)) {
			removeCookie(authCookieName);
			removeServerCookie();
			invalidate();
		} else {
			invalidate();
			addCookie(authCookieName, previousSessionId, true);
			addServerCookie(previousServerCookie, previousServer);
		}
	}

	/**
	 * Both names are removed, because either one may be the cookie currently in use.
	 */
	private void removeServerCookie() {
		removeCookie(_cookieServerName);
		removeCookie(_cookieServerName + "_data");
	}

	/**
	 * Companies whose setting data_folder.multiws is true use the "_data" cookie; all others use
	 * the primary one. The other name is removed, so only one of the two remains. path() yields a
	 * missing node for absent keys, and asBoolean(false) then returns false.
	 */
	private Cookie addServerCookie(Company company, String server) {
		String cookieServerNameData = _cookieServerName + "_data";
		if (company.getSetting().path("data_folder").path("multiws").asBoolean(false)) {
			removeCookie(_cookieServerName);
			return addCookie(cookieServerNameData, server, true);
		} else {
			removeCookie(cookieServerNameData);
			return addCookie(_cookieServerName, server, true);
		}
	}

	/**
	 * The name must be one of the two server cookie names; anything else fails the precondition
	 * with IllegalArgumentException. The other cookie is then removed, as in the company-based
	 * overload.
	 */
	private Cookie addServerCookie(String cookieNeme, String server) {
		String cookieServerNameData = _cookieServerName + "_data";
		Preconditions.checkArgument(Sets.newHashSet(_cookieServerName, cookieServerNameData).contains(cookieNeme));
		if (_cookieServerName.equals(cookieNeme)) {
			removeCookie(cookieServerNameData);
		} else {
			removeCookie(_cookieServerName);
		}
		return addCookie(cookieNeme, server, true);
	}

	/**
	 * Returns the primary server cookie when present, otherwise the "_data" one. If both arrive,
	 * the primary one wins. Requests without a Cookie header return empty before getCookies is
	 * read.
	 */
	public Optional<Cookie> getServerCookie() {
		HttpServletRequest request = getRequest();
		if (request == null) {
			return Optional.empty();
		}
		if (request.getHeader("Cookie") == null) {
			return Optional.empty();
		}
		for (Cookie cookie : request.getCookies()) {
			if (cookie.getName().equals(_cookieServerName)) {
				return Optional.of(cookie);
			}
		}
		for (Cookie cookie : request.getCookies()) {
			if (cookie.getName().equals(_cookieServerName + "_data")) {
				return Optional.of(cookie);
			}
		}
		return Optional.empty();
	}

	/**
	 * Impersonates the given account. The caller's session id, identity and server cookie are
	 * stored in a new forced session so that switchToOldSession can return to them. It needs a
	 * logged-in caller and a server cookie; a missing server cookie fails the precondition with
	 * IllegalArgumentException.
	 */
	public void loginAs(Account account) throws BaseException {
		String previousSessionId = getSessionId();
		Long previousAdminId = getAccount().getId();
		String previousAdminEmail = getAccount().getEmail();
		Optional<Cookie> serverCookie = getServerCookie();
		Preconditions.checkArgument(serverCookie.isPresent());
		String previousServer = serverCookie.get().getValue();
		String previousServerCookie = serverCookie.get().getName();
		Company company = companyDAO.getCompany(account.getCompany());
		Server server = serverDAO.getServer(company.getServer_sr_company());

		// The current session's module list is widened with the caller's own active modules,
		// skipping duplicates. For example, ["a","b"] merged with ["b","c"] gives ["a","b","c"],
		// and this merged list overrides the target account's modules in createSession.
		List<String> amodules = getAttribute("modules", List.class);
		// unisco i moduli dell'account con quelli dell'utente loggato in modo da non tenere una sessione vuota dato che l'account loggato può avere meno moduli che l'utente a cui vuole fare loginAS
		List<String> mmodules = aclDAO.userActiveModules(getAccount());
		for (String module : mmodules) {
			if (!amodules.contains(module)) {
				amodules.add(module);
			}
		}
		Map<String, Object> mapExtraAttributes = new HashMap<>();
		mapExtraAttributes.put("modules", amodules);
		mapExtraAttributes.put("previousAdminId", previousAdminId);
		mapExtraAttributes.put("previousAdminEmail", previousAdminEmail);

		mapExtraAttributes.put("previousSessionId", previousSessionId);
		mapExtraAttributes.put("previousServerCookie", previousServerCookie);
		mapExtraAttributes.put("previousServer", previousServer);

		// forceNew is true, so a new session id is always created, and remember is true, giving
		// the longer cookie life. Any failure in createSession surfaces as a WebBaseException with
		// the LOGIN_AS_ERROR code and an HTTP 200 status.
		SessionDto newSession =
				createSession(account, true, true, server, mapExtraAttributes)
						.orElseThrow(() -> new WebBaseException(HttpStatus.OK, "LOGIN_AS_ERROR", "sr_company_ws.error.account"));

		logger.info("LoginAs from account[{}][{}] on server [{}] with sessionId[{}] to account[{}][{}] on server[{}][{}] with sessionId[{}]",
				previousAdminEmail, previousAdminId, previousServerCookie, previousServer,
				previousSessionId,
				account.getEmail(), account.getId(), server.getId(), newSession.getSession().getSession_id());

	}

	/**
	 * Once set, getCompany answers from this API's context data for the rest of this instance.
	 */
	public void setSrApi(SrApi srApi) {
		this.srApi = Optional.of(srApi);
	}
}
