/*
 * Carries the configuration and working state of one company-supplier connection through the
 * supplier code: the company supplier record, the master supplier, the parsed extra info and
 * options, the definition split into sections, and the remote and local exchange endpoints. The
 * constructor chosen decides how much is filled in. The three-argument form runs init over every
 * section of the supplier. The two-argument form parses only the API section and copies its
 * username and password. The supplier-only form stores just the supplier. The update methods
 * change the extra info, push it back into companySupplier and raise a modified flag, so the
 * caller can tell what needs saving.
 */
package com.veldeza.supplier;

import com.google.common.base.Strings;
import com.veldeza.common.dto.Loc_countryDto;
import com.veldeza.common.dto.Loc_placeDto;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.enums.SettingSupplierEnum;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.master.Supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.common.model.json.CompanySupplierExtraInfo;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.model.json.SupplierOptions;
import com.veldeza.common.model.json.SupplierSetting;
import com.veldeza.common.model.json.SupplierShipper;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.marketplace.CredentialBundle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class defined to easily manage all data circulating in supplier mechanism
 * such as configuration data, server data,... 
 */
public class SystemBundleSupplier {
	private static final Logger logger = LoggerFactory.getLogger(SystemBundleSupplier.class);

	/**
	 * init stores these names as plain strings with toString, so URIData.protocol holds "http" or
	 * "ftp", or "" when init never set it.
	 */
	public static enum URIProtocol{
		http, ftp
	}
	
	/**
	 * Describes the remote endpoint. Strings default to "", port to 0 and passive to false, while
	 * path stays null until set. As a non-static inner class, it can only be created through an
	 * enclosing SystemBundleSupplier.
	 */
	public class URIData{
		private String protocol = "";
		private String username = "";
		private String password = "";
		private String server = "";
		private Integer port = 0; 		
		private String path;
		private Boolean passive = false;
		
		public String getProtocol() {
			return protocol;
		}
		
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		
		public String getUsername() {
			return username;
		}
		
		public void setUsername(String username) {
			this.username = username;
		}
		
		public String getPassword() {
			return password;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
		
		public String getServer() {
			return server;
		}
		
		public void setServer(String server) {
			this.server = server;
		}
		
		public Integer getPort() {
			return port;
		}
		
		public void setPort(Integer port) {
			this.port = port;
		}
		
		public String getPath() {
			return path;
		}
		
		public void setPath(String path) {
			this.path = path;
		}

		public Boolean getPassive() {
			return passive;
		}

		public void setPassive(Boolean passive) {
			this.passive = passive;
		}
		
	}
	
	/**
	 * Has the same shape as URIData, but path is a CompanyDataFolder. Nothing in this class writes
	 * to these fields, so they keep their defaults unless callers set them.
	 */
	public class LocalData{
		private String protocol = "";
		private String username = "";
		private String password = "";
		private String server = "";
		private Integer port = 0; 		
		private CompanyDataFolder path;
		private Boolean passive=false;
		
		public String getProtocol() {
			return protocol;
		}
		
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		
		public String getUsername() {
			return username;
		}
		
		public void setUsername(String username) {
			this.username = username;
		}
		
		public String getPassword() {
			return password;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
		
		public String getServer() {
			return server;
		}
		
		public void setServer(String server) {
			this.server = server;
		}
		
		public Integer getPort() {
			return port;
		}
		
		public void setPort(Integer port) {
			this.port = port;
		}
		
		public CompanyDataFolder getPath() {
			return path;
		}
		
		public void setPath(CompanyDataFolder path) {
			this.path = path;
		}

		public Boolean getPassive() {
			return passive;
		}

		public void setPassive(Boolean passive) {
			this.passive = passive;
		}				
	}
	
	/**
	 * Both sides are created eagerly, and the getters return those same objects. Callers therefore
	 * change the endpoint in place rather than replacing it.
	 */
	public class ExchangeFile{
		LocalData local = new LocalData();
		URIData remote = new URIData();
				
		public LocalData getLocal() {
			return local;
		}		
		
		public URIData getRemote() {
			return remote;
		}		
	}
	
	/**
	 * getAsyncSessionDataAsJSONObject parses this text. Text that is not a JSON object is logged,
	 * and an empty JSONObject is returned in place of null.
	 */
	private String asyncSessionData="";
	private Boolean supportsPartialResults = false;
	private ExchangeFile exchangeFile = new ExchangeFile();
	private Boolean debugMode =Boolean.FALSE;
	private Long companyId;
	/**
	 * These are public, so they can be changed directly as well as through the getters and setters
	 * below.
	 */
	public Map<String,Loc_countryDto> mapCountries;
	public Map<String,Loc_placeDto> mapProvinces;
	private CompanySupplierExtraInfo companySupplierExtraInfo;
	private SupplierOptions supplierOptions;
	
	//set to true every time that modifications are made to companySupplierExtraInfo
	private Boolean companySupplierExtraInfoModified = Boolean.FALSE;
	
	private CredentialBundle credentialBundle;
	
	private String customerCode;
	private String deliveryMode; 
	private String shippingSpeedCategory;
	private String extraInfo;
	private CompanySupplierDefinition definitionData;
	
	//init to true every time that modification is made to settings 
	private Boolean supplierSettingModified = Boolean.FALSE;
	
	private Company_supplier companySupplier;
	private Supplier supplier;
	
	/**
	 * Has no default, so getForceRefresh returns null until a value is set.
	 */
	private Boolean forceRefresh;

	/**
	 * Leaves companySupplier, supplier, the extra info and definitionData null. The extra-info
	 * update methods and getSupplierSetting need these set first.
	 */
	public SystemBundleSupplier(){
		
	}
	
	/**
	 * extraInfoAsPOJO must return non-null, or getSupplierOptions throws. Unlike init, this
	 * constructor sets no protocol, server or port, and customerCode, deliveryMode and the other
	 * general fields stay null.
	 */
	public SystemBundleSupplier(Company_supplier companySupplier, Supplier supplier){
		companySupplierExtraInfo = companySupplier.extraInfoAsPOJO();
		supplierOptions = companySupplierExtraInfo.getSupplierOptions();
		this.companySupplier = companySupplier;	
		this.supplier = supplier;

		definitionData = new CompanySupplierDefinition();
		try {
			// If parsing fails, the error is logged and api stays null, so the remote credentials
			// below keep their "" defaults.
			definitionData.setApi(CompanySupplierDefinitionProperties.buildFromDefinition(supplier.getCode().toLowerCase(), companySupplier.getDefinition(), SettingSectionEnum.API));
		} catch (Exception ex) {
			logger.error("Error reading definition from company_supplier", ex);
		}
		if (definitionData.getApi() != null) {
			getExchangeFile().getRemote().setUsername(Strings.nullToEmpty(definitionData.getApi().getUsername()));
			getExchangeFile().getRemote().setPassword(Strings.nullToEmpty(definitionData.getApi().getPassword()));
		}					
		
	}
	
	/**
	 * The fields are assigned before init because init reads supplier and companySupplier.
	 */
	public SystemBundleSupplier(Company_supplier companySupplier, Supplier supplier, CredentialBundle credentialBundle){
		companySupplierExtraInfo = companySupplier.extraInfoAsPOJO();				
		supplierOptions = companySupplierExtraInfo.getSupplierOptions();
		this.credentialBundle = credentialBundle;
		this.companySupplier = companySupplier;
		this.supplier = supplier;
		init();		
	}
	
	/**
	 * Only getSupplierSetting and updateSupplierSetting are usable here. The extra-info methods
	 * need companySupplierExtraInfo, which stays null.
	 */
	public SystemBundleSupplier(Supplier supplier){		
		this.supplier = supplier;				
	}
	
	/**
	 * Fills definitionData and the remote exchange data from the definition string
	 */
	private void init() {
		// A new definition is built on each run, so sections parsed earlier are not carried over.
		definitionData = new CompanySupplierDefinition();
		
		try {			
			final String supplierCode = supplier.getCode().toLowerCase();
			List<SettingSectionEnum> sections = SettingSupplierEnum.getSupplierSections(supplierCode);
			sections.forEach(section -> {
				// If any section throws, the forEach stops at once. Sections already stored are
				// kept, and the error is logged below.
				CompanySupplierDefinitionProperties props = CompanySupplierDefinitionProperties.buildFromDefinition(supplierCode, companySupplier.getDefinition(), section);
				switch (section) {
				case GENERAL:
					definitionData.setGeneral(props);
					break;
				// Example: if FTP has a blank server, username and customer code, and UPLOAD_FTP
				// has a server, UPLOAD_FTP is kept. If both qualify, the one listed first in
				// sections wins.
				case FTP:
				case UPLOAD_FTP:
					// The first ftp section with a server, username or customer code is kept
					if (definitionData.getFtp() == null && (StringUtils.isNotBlank(props.getServer()) || StringUtils.isNotBlank(props.getUsername()) || StringUtils.isNotBlank(props.getCustomerCode()))) {					
						definitionData.setFtp(props);
					}
					break;
				case BILLING:
					definitionData.setBilling(props);
					break;
				case API:
					definitionData.setApi(props);
					break;
				case API_SECTION: // no props needed
					break;
				case EXTRA_INFO:
					definitionData.setExtraInfo(props);
					break;
				default:
					logger.warn("Section {} not managed in SystemBundleSupplier init method", section.toString());
					break;			
				}				
			});			
		} catch (Exception ex) {
			logger.error("Error reading definition from company_supplier", ex);
		}
		
		// FTP takes priority. If the kept FTP section has only a username or customer code and no
		// server, the API branch is tried next. API is used only when its username or token is
		// non-null; if neither branch applies, remote keeps its defaults.
		if (definitionData.getFtp() != null && StringUtils.isNotBlank(definitionData.getFtp().getServer())) {
			getExchangeFile().getRemote().setServer(definitionData.getFtp().getServer());
			getExchangeFile().getRemote().setProtocol(URIProtocol.ftp.toString());
			getExchangeFile().getRemote().setUsername(Strings.nullToEmpty(definitionData.getFtp().getUsername()));
			getExchangeFile().getRemote().setPassword(Strings.nullToEmpty(definitionData.getFtp().getPassword()));
			// An absent port leaves the previous value, which is 0 by default.
			if (definitionData.getFtp().getPort() != null) getExchangeFile().getRemote().setPort(definitionData.getFtp().getPort());
			getExchangeFile().getRemote().setPath(Strings.nullToEmpty(definitionData.getFtp().getRemotePath()));
			if (definitionData.getFtp().getPassive() != null) getExchangeFile().getRemote().setPassive(definitionData.getFtp().getPassive());
		} else if (definitionData.getApi() != null && (definitionData.getApi().getUsername() != null || definitionData.getApi().getToken() != null)) {
			getExchangeFile().getRemote().setServer(Strings.nullToEmpty(definitionData.getApi().getServer()));
			getExchangeFile().getRemote().setProtocol(URIProtocol.http.toString());
			getExchangeFile().getRemote().setUsername(Strings.nullToEmpty(definitionData.getApi().getUsername()));
			getExchangeFile().getRemote().setPassword(Strings.nullToEmpty(definitionData.getApi().getPassword()));
			if (definitionData.getApi().getPort() != null) getExchangeFile().getRemote().setPort(definitionData.getApi().getPort());
			getExchangeFile().getRemote().setPath(Strings.nullToEmpty(definitionData.getApi().getRemotePath()));
			if (definitionData.getApi().getToken() != null) getExchangeFile().getRemote().setUsername(definitionData.getApi().getToken()); // the token, when present, replaces the username
		}	
		
		// Values here pass through nullToEmpty, so a missing field becomes "". Without a GENERAL
		// section, all four stay null.
		if (definitionData.getGeneral() != null) {
			setCustomerCode(Strings.nullToEmpty(definitionData.getGeneral().getCustomerCode()));
			setDeliveryMode(Strings.nullToEmpty(definitionData.getGeneral().getDeliveryMode()));
			setShippingSpeedCategory(Strings.nullToEmpty(definitionData.getGeneral().getShippingSpeedCategory()));
			setExtraInfo(Strings.nullToEmpty(definitionData.getGeneral().getExtraInfo()));
		}
	}
	
	/**
	 * @return the SupplierOptions
	 */
	public SupplierOptions getSupplierOptions() {
		return supplierOptions;
	}

	/**
	 * @param supplierOptions the SupplierOptions to set
	 */
	public void setSupplierOptions(SupplierOptions supplierOptions) {
		this.supplierOptions = supplierOptions;
	}

	/**
	 * @return the companySupplierExtraInfoModified
	 */
	public Boolean getCompanySupplierExtraInfoModified() {
		return companySupplierExtraInfoModified;
	}

	/**
	 * @param companySupplierExtraInfoModified the companySupplierExtraInfoModified to set
	 */
	public void setCompanySupplierExtraInfoModified(Boolean companySupplierExtraInfoModified) {
		this.companySupplierExtraInfoModified = companySupplierExtraInfoModified;
	}

	/**
	 * @return the suppliersettingModified
	 */
	public Boolean getSupplierSettingModified() {
		return supplierSettingModified;
	}

	/**
	 * @param suppliersettingModified the suppliersettingModified to set
	 */
	public void setSupplierSettingModified(Boolean suppliersettingModified) {
		this.supplierSettingModified = suppliersettingModified;
	}

	public CompanySupplierExtraInfo getCompanySupplierExtraInfo() {
		return companySupplierExtraInfo;
	}

	public void setCompanySupplierExtraInfo(CompanySupplierExtraInfo companySupplierExtraInfo) {
		this.companySupplierExtraInfo = companySupplierExtraInfo;
	}

	public void setCompanySupplier(Company_supplier companySupplier) {
		this.companySupplier = companySupplier;
	}

	public String getAsyncSessionData() {
		return asyncSessionData;
	}
	
	public void setAsyncSessionData(String asyncSessionData) {
		this.asyncSessionData = asyncSessionData;
	}
	
	public Boolean getSupportsPartialResults() {
		return supportsPartialResults;
	}
	
	public void setSupportsPartialResults(Boolean supportsPartialResults) {
		this.supportsPartialResults = supportsPartialResults;
	}
		
	public ExchangeFile getExchangeFile() {
		return exchangeFile;
	}
	
	public JSONObject getAsyncSessionDataAsJSONObject() {
		JSONObject res;
		try {
			res = new JSONObject(getAsyncSessionData());
			return res;
		} catch (JSONException e) {
			logger.error("error while gettins async session data as json: {}", getAsyncSessionData(), e);
			return new JSONObject();
		}
	}
	
	public Boolean getDebugMode() {
		return debugMode;
	}
	
	public void setDebugMode(Boolean debugMode) {
		this.debugMode=debugMode;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Map<String, Loc_countryDto> getMapCountries() {
		return mapCountries;
	}

	public void setMapCountries(Map<String, Loc_countryDto> mapCountries) {
		this.mapCountries = mapCountries;
	}

	public Map<String, Loc_placeDto> getMapProvinces() {
		return mapProvinces;
	}

	public void setMapProvinces(Map<String, Loc_placeDto> mapProvinces) {
		this.mapProvinces = mapProvinces;
	}

	public CredentialBundle getCredentialBundle() {
		return credentialBundle;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public String getDeliveryMode() {
		return deliveryMode;
	}
	
	public String getShippingSpeedCategory() {
		return shippingSpeedCategory;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}
	
	public CompanySupplierDefinition getDefinitionData() {
		return definitionData;
	}
	
	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}
	
	public void setShippingSpeedCategory(String shippingSpeedCategory) {
		this.shippingSpeedCategory = shippingSpeedCategory;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public void setDefinitionData(CompanySupplierDefinition definitionData) {
		this.definitionData = definitionData;
	}	

	/**
	 * Reads the setting from supplier on each call, so it throws if supplier is null.
	 */
	public SupplierSetting getSupplierSetting(){
		return supplier._settingAsPOJO();
	}

	public Company_supplier getCompanySupplier() {
		return companySupplier;
	}

	public Supplier getSupplier() {
		return supplier;
	}
	
	/**
	 * The access token is set on the extra info, and the updated object is passed back to
	 * companySupplier so the record holds the change. The flag then tells the caller to save it.
	 */
	public void updateCompanySupplierExtraInfo(SettingAccessToken sae) {
		companySupplierExtraInfo.setAccessToken(sae);
		companySupplier.extraInfoAsPOJO(companySupplierExtraInfo);
		companySupplierExtraInfoModified = Boolean.TRUE;
	}
	
	/**
	 * Follows the same write-back and flag steps as the access-token overload, but replaces the
	 * list of shippers.
	 */
	public void updateCompanySupplierExtraInfo(List<SupplierShipper> shippers ) {
		companySupplierExtraInfo.setShippers(shippers);
		companySupplier.extraInfoAsPOJO(companySupplierExtraInfo);
		setCompanySupplierExtraInfoModified(Boolean.TRUE);
	}
	
	/**
	 * Changes the object returned by _settingAsPOJO and raises supplierSettingModified. Unlike the
	 * extra-info updates, nothing is passed back to supplier here.
	 */
	public void updateSupplierSetting(SettingAccessToken sae) {		
		supplier._settingAsPOJO().setAccessToken(sae);
		supplierSettingModified = Boolean.TRUE;
	}

	public Boolean getForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(Boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Set counter in companySupplierExtraInfo
	 * @param counter
	 */
	public void setCompanySupplierCounter(Integer counter) {
		// The counter and dateRef always change together, and dateRef takes the current time. Both
		// then go through the same write-back and flag steps as the other extra-info updates.
		companySupplierExtraInfo.setCounter(counter);
		// Also set dateRef with current date
		companySupplierExtraInfo.setDateRef(new Date());
		companySupplier.extraInfoAsPOJO(companySupplierExtraInfo);
		setCompanySupplierExtraInfoModified(Boolean.TRUE);
	}
	
}
