/*
 * Carries what a billing driver reads about one company billing setup: the Company_billing row,
 * flags such as sandbox and debug mode, lookup maps for countries and couriers, and values derived
 * from the row. initDefaults derives the driver name from the billing code, the definition entries
 * whose keys start with the billing setting prefix, and the billing options from extra_info. The
 * two constructors that take a Company_billing call it after storing the row, while the empty
 * constructor leaves all of it unset. getDefinition and the option getters read those derived
 * values, falling back to defaults or null.
 */
package com.veldeza.billing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dto.Loc_countryDto;
import com.veldeza.common.enums.SettingTypeEnum;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.json.BillingOptions;
import com.veldeza.common.model.json.CompanyBillingExtraInfo;

import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates all the data needed by Billing Drivers to get info about an Order_head
 */
public class BillingDriverBundle {
	private static final Logger logger = LoggerFactory.getLogger(BillingDriverBundle.class);
	private String driverName;
	private Company_billing companyBilling;
    private Boolean sandbox=false;
    private String asyncSessionData="";
    private Boolean debugMode=Boolean.FALSE;

    /**
     * Null until initDefaults succeeds; keyed by each entry's full setting key.
     */
    private Map<String, JsonNode> mapCompanyBillingDefinitions = null;
    private String documentType;
    private BillingOptions billingOptions;
    private Boolean companyBillingModified=Boolean.FALSE; //set when a driver modifies companyBilling, so that it can be saved
    private String settingKeyPrefix;
    private Map<String, Loc_countryDto> mapCountries;
    private Map<Long, Company_courier> mapCompanyCouriers;

    public BillingDriverBundle() {
    	//empty
    }

    public BillingDriverBundle(Company_billing companyBilling) {
		setCompanyBilling(companyBilling);
		initDefaults();
    }

    public BillingDriverBundle(Company_billing companyBilling, Map<String, Loc_countryDto> mapCountries, Map<Long, Company_courier> mapCompanyCouriers) {
    	this.mapCountries = mapCountries;
    	this.mapCompanyCouriers = mapCompanyCouriers;
		setCompanyBilling(companyBilling);
		initDefaults();
    }

    public void initDefaults() {
		// E.g. code "Foo" gives the BILLING base prefix followed by "-foo"; a null companyBilling
		// or code throws NullPointerException here, before the try.
		this.settingKeyPrefix = SettingTypeEnum.BILLING.getBasePrefix() + "-" + this.companyBilling.getCode().toLowerCase();
		try {
			// Keeps entries with a key under the prefix and a non-empty value; a duplicate key
			// makes toMap throw, which is logged and leaves the previous map in place.
			this.mapCompanyBillingDefinitions = StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.companyBilling.getDefinition().iterator(), Spliterator.ORDERED), false)
	             .filter( e -> e.has("key") && e.get("key").asText().startsWith(settingKeyPrefix) && e.has("value") && !e.get("value").asText("").equals("") )
	             .collect( Collectors.toMap( e -> e.path("key").asText(""), Function.identity() ) );
		} catch (Exception x) {
			logger.error("Error reading company_billing.definition {}", this.companyBilling.getDefinition().asText(),x);
		}
		// Overwrites any driver name set earlier, so getInstance loads the driver named by the
		// billing code.
		this.driverName = companyBilling.getCode();
		try {
			ObjectMapper om = new ObjectMapper();
			// Any exception in conversion or in reading the options gives an empty BillingOptions;
			// a converted object without options leaves billingOptions null.
			this.billingOptions = (om.convertValue(companyBilling.getExtra_info(), CompanyBillingExtraInfo.class)).getBillingOptions();
		} catch (Exception x) {
			this.billingOptions = new BillingOptions();
		}

    }

	public Company_billing getCompanyBilling() {
		return companyBilling;
	}
	public void setCompanyBilling(Company_billing companyBilling) {
		this.companyBilling = companyBilling;
	}
	public Boolean getSandbox() {
		return sandbox;
	}
	public void setSandbox(Boolean sandbox) {
		this.sandbox = sandbox;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getAsyncSessionData() {
		return asyncSessionData;
	}
	public void setAsyncSessionData(String asyncSessionData) {
		this.asyncSessionData = asyncSessionData;
	}
	public Boolean getDebugMode() {
		return debugMode;
	}
	public void setDebugMode(Boolean debugMode) {
		this.debugMode = debugMode;
	}
	public Map<String, JsonNode> getMapCompanyBillingDefinitions() {
		return mapCompanyBillingDefinitions;
	}
	public void setMapCompanyBillingDefinitions(Map<String, JsonNode> mapCompanyBillingDefinitions) {
		this.mapCompanyBillingDefinitions = mapCompanyBillingDefinitions;
	}

	@SuppressWarnings("unchecked")
	public <T> T getDefinition(String fieldName, T defaultValue) {
		T res = defaultValue;
		if (this.mapCompanyBillingDefinitions!=null) {
			JsonNode entry=this.mapCompanyBillingDefinitions.get(fieldName);
			if (entry!=null && !entry.get("value").asText("").equals("")) {
				if (defaultValue instanceof String) {
					res = (T) entry.get("value").asText();
				} else if (defaultValue instanceof Boolean) {
					// Jackson reads the text "true" as true; other text such as "yes" gives false.
					res = (T) (Boolean) entry.get("value").asBoolean();
				}
			}
		}
		return res;
	}
	
	public Long getBillingCompanyId() {
		// Null when options or the id are missing; otherwise the id is converted with longValue.
		if (billingOptions!=null && billingOptions.getBillingCompanyId()!=null) {
			return billingOptions.getBillingCompanyId().longValue();
		} else {
			return null;
		}
	}
	
	public Boolean getExcludeBilled() {
		if (billingOptions!=null) {
			return billingOptions.getExcludeBilled();
		} else {
			return null;
		}
	}	
	public String getDocumentType() {
		return documentType;
	}

	public Boolean getCompanyBillingModified() {
		return companyBillingModified;
	}

	public void setCompanyBillingModified(Boolean companyBillingModified) {
		this.companyBillingModified = companyBillingModified;
	}

	public BillingOptions getBillingOptions() {
		return billingOptions;
	}

	public void setBillingOptions(BillingOptions billingOptions) {
		this.billingOptions = billingOptions;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public Map<String, Loc_countryDto> getMapCountries() {
		return mapCountries;
	}

	public void setMapCountries(Map<String, Loc_countryDto> mapCountries) {
		this.mapCountries = mapCountries;
	}

	public void setMapCompanyCouriers(Map<Long, Company_courier> mapCompanyCouriers) {
		this.mapCompanyCouriers = mapCompanyCouriers;
	}

	public Map<Long, Company_courier> getMapCompanyCouriers() {
		return this.mapCompanyCouriers;
	}
	
	
}
