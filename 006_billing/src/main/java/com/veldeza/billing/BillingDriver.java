/*
 * Base class for billing drivers: it loads a concrete driver class by reflection from the bundle's
 * driver name, reads the company's extra info and billing options from the bundle at construction,
 * and supplies default operations that a concrete driver overrides. The default credential, delete
 * and order-processing methods and the OAuth2 methods throw, after recording the exception in
 * failureException so getFailureMessage can report it. Static helpers look up optional static
 * methods on a driver class to answer whether it needs API management or authorization and which
 * option fields it offers, returning defaults on any load error. Country helpers look names up in
 * the bundle's lower-cased country map.
 */
package com.veldeza.billing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.dto.Loc_countryDto;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.json.BillingContextDto;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.BillingOptions;
import com.veldeza.common.model.json.CompanyBillingExtraInfo;
import com.veldeza.common.oauth.IOAuth2Provider;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthAuthrizationCode;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.oauth.exceptions.OAuthException;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class BillingDriver implements IOAuth2Provider {

	private final static Logger logger = LoggerFactory.getLogger(BillingDriver.class);
	
	/**
	 * Result codes passed as the code of BillingException; BI_SYS_ERROR is the code used by every
	 * default method here that reports a missing driver implementation.
	 */
	public static class RESULTS {
		public final static String BI_OK="BILLING_OK";
		public final static String BI_SYS_ERROR="BILLING_SYS_ERROR";
		public final static String BI_APP_ERROR="BILLING_DRIVER_ERROR";
	}

	/**
	 * Last exception raised through exception() or an OAuth2 stub; nothing here clears it, so it
	 * keeps the previous failure until a new one replaces it.
	 */
	protected Exception failureException=null;
	public Exception getFailureException() {
		return failureException;
	}
	public void setFailureException(Exception failureException) {
		this.failureException = failureException;
	}
	public String getFailureMessage() {		
		return (CommonUtils.exceptionMessage(failureException));
	}
	
	/**
	 * Used by getDriverInfo to round-trip driver info through JSON.
	 */
	protected final ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Filled in initDefaults; a blank instance is substituted when conversion throws.
	 */
	protected CompanyBillingExtraInfo extraInfo;
	protected BillingOptions billingOptions;
	protected BillingDriverBundle driverBundle;

	private String name;
	/**
	 * UTC timestamp formatter set up in the constructor; SimpleDateFormat keeps mutable state, so
	 * one driver instance should not format from several threads at once.
	 */
	protected SimpleDateFormat sdf;

	//driverLogger
	private Optional<DriverLogger> driverLogger=Optional.of(DriverLogger.NOOP);
	/**
	 * A null logger resets to the no-op logger, so getDriverLogger always returns a present
	 * Optional.
	 */
	public void setDriverLogger(DriverLogger driverLogger) {
		if (driverLogger==null) {
			this.driverLogger=Optional.of(DriverLogger.NOOP);
		} else {
			this.driverLogger=Optional.of(driverLogger);
		}
	}
	public Optional<DriverLogger> getDriverLogger() {
		return this.driverLogger;
	}

	/**
	 * Returns the BaseException's original message, or the localized message for other exceptions,
	 * without a stack trace; null input gives an empty string, and any exception while reading the
	 * message gives a fixed notice instead.
	 */
	public static String exceptionMessageNoStack(Exception ex) {
		String msg="";
		if (null!=ex) {
			try {
				msg=(ex instanceof BaseException) ?((BaseException)ex).getOriginalMessage():ex.getLocalizedMessage();				
			} catch (Exception ex1) {
				msg="Exception handling exception message in exceptionMessageNoStack";	
			}
		}
		return msg;
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * Unboxes the bundle's flag, so a sandbox value set to null throws NullPointerException.
	 */
	public boolean isSandbox() {
		return driverBundle.getSandbox();
	}

	public BillingDriverBundle getDriverBundle() {
		return this.driverBundle;
	}

	public static BillingDriver getInstance(BillingDriverBundle bundle) {
		return getInstance(bundle, null);
	}

	/**
	 * Loads the driver by naming convention, e.g. driverName "Foo" resolves to
	 * com.veldeza.billing.foo.FooDriver. The class needs a public constructor taking a
	 * BillingDriverBundle. A blank name gives this base driver. Any loading or construction
	 * failure is rethrown as a RuntimeException.
	 */
	public static BillingDriver getInstance(BillingDriverBundle bundle, DriverLogger driverLogger) {
		try {
			if (StringUtils.isNotBlank(bundle.getDriverName())) {
				String driverName = bundle.getDriverName();
				// The package is the lower-cased name while the class name keeps the given case,
				// so the name must match the class's capitalization exactly.
				Class<?> cls = Class.forName("com.veldeza.billing." + driverName.toLowerCase() + "."
						+ driverName + "Driver");
				// The bundle constructor runs this class's constructor and initDefaults, so the
				// bundle must already carry its company billing and options.
				BillingDriver res = (BillingDriver) cls.getConstructor(BillingDriverBundle.class)
						.newInstance(bundle);
				// Without a logger the driver keeps the no-op logger from its field initializer.
				if (driverLogger != null) {
					res.setDriverLogger(driverLogger);
				}
				return (res);
			} else {
				// Base driver: its checkCredential, deleteBillings and processOrders throw
				// BillingException with BI_SYS_ERROR.
				return new BillingDriver(bundle);
			}
		} catch (Exception ex) {
			// Wraps ClassNotFoundException, a missing bundle constructor, a failing constructor
			// and a failed cast alike.
			throw new RuntimeException("Unable to create Billing driver for " + bundle.getDriverName(), ex);
		}
	}
	
	private static void disableSSLCertificateChecking() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			// null trust managers: the platform's default certificate validation is used
			sc.init(null, null, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BillingDriver(BillingDriverBundle bundle) {
		// The 'Z' is a literal, so the output is correct only because the zone is set to UTC on
		// the next line.
		this.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
   		this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Removes every "Driver" occurrence from the simple class name, e.g. FooDriver gives "Foo"
		// and the base class gives "Billing".
		this.name = this.getClass().getSimpleName().replace("Driver", "");
		this.driverBundle = bundle;
		// Runs last because it reads driverBundle.
		initDefaults();
	}

	/**
	 * Must be implemented by drivers.
	 * @return don't return null!
	 * @throws Exception
	 */
	public Boolean checkCredential() throws Exception{
		// exception() always throws, so the base method never returns its null; drivers override
		// it.
		exception(RESULTS.BI_SYS_ERROR, "checkCredential", "Method not implemented in driver, but it should");
		return null;
	}
	/**
	 * No-op by default, so drivers without settings checks pass.
	 */
	@SuppressWarnings("unused")
	protected void checkAPISettings() throws BillingException {
	}
	public List<String> getAllowedDocumentType() throws Exception{
		return Collections.emptyList();
	}

	/**
	 * @return if null, all reference are allowed
	 */
	public List<String> getAllowedReferenceType()  { //NO EXCEPTION
		return Collections.emptyList();
	}

	/**
	 * The base driver offers no operation options and returns null.
	 */
	public BillingContextDto getOptions(String operation)  { //NO EXCEPTION  
		return null;
	}

	public void deleteBillings(List<Billing_info> billings) throws Exception{
		exception(RESULTS.BI_SYS_ERROR, "deleteBillings", "Method not implemented in driver, but it should");

	}
	public OrdersBundleBilling processOrders(OrdersBundleBilling ordersBundleBilling) throws Exception {
		exception(RESULTS.BI_SYS_ERROR, "processOrders", "Method not implemented in driver, but it should");
		return null;
	}

	/**
	 * Every overload funnels into the five-argument form below, which always throws.
	 */
	public void exception(String code, String function) throws Exception{
		exception(code, function, "");
	}
	public void exception(String code, String function, String message) throws Exception{
		exception(code, function, message, null, new Object[0]);
	}

	public void exception(String code, String function, String message, Object[] args) throws Exception {
		exception(code, function, message, null, args);
	}

	public void exception(String code, String function, String message, Exception ex) throws Exception {
		exception(code, function, message, ex, new Object[0]);
	}

	/**
	 * The cause's message is read before delegation, so ex must be non-null here.
	 */
	public void exception(String code, String function, Exception ex) throws Exception {
		exception(code, function, ex.getMessage(), ex, new Object[0]);
	}
	
	public void exception(String code, String function, Exception ex, Object[] args) throws Exception {
		exception(code, function, ex.getMessage(), ex, args);
	}

	public void exception(String code, String function, String message, Exception ex, Object[] args) throws Exception {
    	// A given exception is recorded and rethrown unchanged, so code, message and args are
    	// ignored in that case.
    	if (ex!=null) {
        	setFailureException(ex);
        	throw ex;        		
    	} else {
	        // Context is the concrete class plus the function, e.g. "FooDriver.processOrders".
	        BillingException ex2 = new BillingException(code, this.getClass().getSimpleName() + "." + function, message, args);
    		setFailureException(ex2);
	        throw ex2;
    	}
    }

	/**
	 * Called once from the constructor, after driverBundle is set.
	 */
	private void initDefaults() {
		try {
			ObjectMapper om = new ObjectMapper();
			extraInfo = om.convertValue(driverBundle.getCompanyBilling().getExtra_info(), CompanyBillingExtraInfo.class);
		} catch (Exception x) {
			// The assignment never completed when conversion threw, so extraInfo is still null
			// here and a blank instance is used.
			if (extraInfo==null) {
				extraInfo = new CompanyBillingExtraInfo();
			}
		}
		// Options are taken as the bundle holds them, not read from extraInfo.
		billingOptions = driverBundle.getBillingOptions();
	}

	/**
	 * Copies driver info into a mutable ObjectNode by serializing and reparsing it, so edits work
	 * on a new tree; when serialization fails or the result is not a JSON object, the cast fails
	 * and an empty node is returned.
	 */
	protected ObjectNode getDriverInfo(Billing_info info) {
		ObjectNode driver_info = null;
		try {
			driver_info = (ObjectNode) mapper.readTree(mapper.writeValueAsString(info.getDriver_info()));
		} catch (Exception ex) {
			driver_info = mapper.createObjectNode();
		}
		return driver_info;
	}

	/**
	 * Applies driver_info onto info through its update method; failures are only logged, so
	 * callers are not told the update was lost.
	 */
	protected void updateDriverInfo(Billing_info info, BillingInfoDriverInfo driver_info) {
		try {
			driver_info.update(info);
		} catch (Exception ex) {
			logger.error("Unable to update driver_info {}: {} ", info.getId(), driver_info);
		}
	}
	
	
	/** True if $cls has a public method named @param methodName
	 * that is not declared by the $BillingDriver root class itself.
	 */
	protected static boolean driverHasMethod(Class<?> cls, String methodName) {
		boolean ret=false;
		// getMethods lists public methods, inherited and static ones included, so a method
		// declared on an intermediate driver superclass also counts.
		Method[] methods = cls.getMethods();
		for (Method method : methods) {
			// Matches by name only, not by parameters or staticness.
			if (method.getName().equals(methodName) && !method.getDeclaringClass().getName().equals(BillingDriver.class.getName())) {
				ret=true;
				break;
			}
		}
		return ret;
	}

	
	/**
	 * Check if billing driver needs an "APi management area"
	 * In this area the system allow to select one ore more credentials 
	 * configured in Company billings settings
	 * and show many information to manage them.
	 * By default no "API management area" is needed, so override the function returning true
	 */
	public static boolean needApiManagement(String driverName) {
		//this method return "default if any error ocurres
		boolean _default = false;
		// Sets made by Set.of reject null lookups, so a null driverName throws
		// NullPointerException here, outside the try.
		if (billingCodeWithoutDriver.contains(driverName)) {
			return _default;
		} else {
			try {
				Class<?> cls=getDriverClass(driverName);
				// BillingDriver declares this method itself with a String parameter, so the check
				// passes only if the driver declares its own; the call then needs a public static
				// no-argument method, otherwise invoke fails and the default is returned.
				if (!driverHasMethod(cls, "needApiManagement")) return _default;
				return (Boolean) cls.getMethod("needApiManagement").invoke(null);
			} catch (Exception e) {
				logger.error("Unable to load Driver {}", driverName, e);
				return _default;
			}
		}
	}

	/**
	 * Check if billing driver needs an "APi authorization area"
	 * In this area the system allow to select one ore more credentials 
	 * configured in Company billings settings
	 * and show many information to manage them.
	 * By default no "API authorization area" is needed, so override the function returning true
	 */	
	public static boolean needApiAuthorization(String driverName) {
		//this method return "default if any error ocurres
		boolean _default = false;
		// Same lookup as needApiManagement, for the needApiAuthorization method.
		if (billingCodeWithoutDriver.contains(driverName)) {
			return _default;
		} else {
			try {
				Class<?> cls=getDriverClass(driverName);
				if (!driverHasMethod(cls, "needApiAuthorization")) return _default;
				return (Boolean) cls.getMethod("needApiAuthorization").invoke(null);
			} catch (Exception e) {
				logger.error("Unable to load Driver {}", driverName, e);
				return _default;
			}
		}
	}

	/**
	 * Special billing without driver
	 * use as exception in the functions that search driver
	 */
	public final static Set<String> billingCodeWithoutDriver = Set.of("DANEA","ADHOC_REVOLUTION","LIBERTYCOMMERCE");

	/**
	 * Return the $BillingOptionFieldEnum objects that allowed the drivers manages it
	 * The strings of $BillingOptionFieldEnum are used to store the $extra_info field in the $CompanyBilling objects
	 */
	@SuppressWarnings("unchecked")
	public static java.util.List<BillingOptionFieldEnum> getAvailableOptions(String driverName) {
		//this method return "default if any error ocurres
		java.util.List<BillingOptionFieldEnum> _default = Collections.emptyList();
		if (billingCodeWithoutDriver.contains(driverName)) {
			return _default;
		} else {
			try {
				Class<?> cls=getDriverClass(driverName);
				// Same lookup as needApiManagement; the default is an immutable empty list.
				if (!driverHasMethod(cls, "getAvailableOptions")) return _default;
				return (java.util.List<BillingOptionFieldEnum>) cls.getMethod("getAvailableOptions").invoke(null); 
			} catch (Exception e) {
				logger.error("Unable to load Driver {}", driverName, e);
				return _default;
			}
		}
	}
	
	/**
	 * Class.forName also initializes the class, so a failing static initializer surfaces here as
	 * ExceptionInInitializerError.
	 */
	private static Class<?> getDriverClass(String driverName) {
		try {
			return Class.forName("com.veldeza.billing." + driverName.toLowerCase() + "." + driverName + "Driver");
		} catch (ExceptionInInitializerError e) {
			logger.warn("Unable to load Driver {}", driverName, e);
			throw new RuntimeException("Unable to load Driver " + driverName, e);
		} catch (LinkageError e) {
			logger.warn("Unable to load Driver {}", driverName, e);			
			throw new RuntimeException("Unable to load Driver " + driverName, e);
		} catch (ClassNotFoundException e) {
			logger.warn("Unable to load Driver {}", driverName, e);
			throw new RuntimeException("Unable to load Driver " + driverName, e);
		}
	}
	
	//only for OAuth2 interface
	@Override
	public OAuthAccessToken clientAuthentication(OAuthParameters params) throws OAuthException {
		// Records the failure before throwing so getFailureMessage reports it; the other OAuth2
		// stubs below follow the same pattern.
		OAuthException ex=new OAuthException(RESULTS.BI_SYS_ERROR, this.getClass().getSimpleName() + ".clientAuthentication", "Method not implemented in driver");
		setFailureException(ex);
		throw ex;
	}	
	//only for OAuth2 interface
	@Override	
	public OAuthAccessToken refreshAuthentication(OAuthParameters params) throws OAuthException {
		OAuthException ex=new OAuthException(RESULTS.BI_SYS_ERROR, this.getClass().getSimpleName() + ".refreshAuthentication", "Method not implemented in driver");
		setFailureException(ex);
		throw ex;
	}	
	
	//only for OAuth2 interface	
	@Override
	public String buildRedirectUrl(OAuthParameters params) throws OAuthException {
		OAuthException ex=new OAuthException(RESULTS.BI_SYS_ERROR, this.getClass().getSimpleName() + ".buildRedirectUrl", "Method not implemented in driver");
		setFailureException(ex);
		throw ex;
	}	
	
	//only for OAuth2 interface
	@Override
	public OAuthAuthrizationCode clientAuthorization(OAuthParameters params) throws OAuthException {
		OAuthException ex=new OAuthException(RESULTS.BI_SYS_ERROR, this.getClass().getSimpleName() + ".buildSignInUrl", "Method not implemented in driver");
		setFailureException(ex);
		throw ex;
	}
	
	//only for OAuth2 interface
	@Override
	public boolean isTokenExpired(OAuthParameters params) throws OAuthException {
		OAuthException ex=new OAuthException(RESULTS.BI_SYS_ERROR, this.getClass().getSimpleName() + ".isTokenExpired", "Method not implemented in driver");
		setFailureException(ex);
		throw ex;
	}
	@Override
	public String buildConfirmationUrl(OAuthParameters params) throws OAuthException {
		// Unlike the other OAuth2 defaults, this returns null instead of throwing.
		return null;
	}
	public Boolean apiInit() throws BillingException{
		// The base driver reports initialization success without doing anything.
		return Boolean.TRUE;
	}

	public boolean mustBeAutomaticallyBilled(Order_head oh) {
		// Throws unless overridden, and is not recorded in failureException.
		throw new UnsupportedOperationException();
	}

	/**
	 * Falls back to the input itself when the country is unknown.
	 */
	protected String getCountryISO2(String country) {
		return getCountryISO2(country, country);
	}
	protected String getCountryISO2(String country, String defaultValue) {
		// The lookup key is the lower-cased input, e.g. "Italy" is looked up as "italy"; a null
		// country, or a bundle built without a country map, throws NullPointerException.
		if (driverBundle.getMapCountries().containsKey(country.toLowerCase())) {
			return driverBundle.getMapCountries().get(country.toLowerCase()).getIso_alpha_2();
		}
		return defaultValue;
	}
	protected String getCountryName(String country) {
		if (driverBundle.getMapCountries().containsKey(country.toLowerCase())) {
			return driverBundle.getMapCountries().get(country.toLowerCase()).getName();
		}
		return country;
	}
	protected String getCountryNameIT(String country) {
		if (driverBundle.getMapCountries().containsKey(country.toLowerCase())) {
			Loc_countryDto dto = driverBundle.getMapCountries().get(country.toLowerCase());
			// Prefers the first alternative name listed under "IT", otherwise the country's
			// standard name.
			if (dto.getAlternativeNames().containsKey("IT") && !CollectionUtils.isEmpty(dto.getAlternativeNames().get("IT"))) {
				return dto.getAlternativeNames().get("IT").get(0);
			}
			return dto.getName();
		}
		return country;
	}
}
