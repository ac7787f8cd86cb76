/*
 * Holds one section of a supplier's settings as flat fields and can build itself from a setting
 * tree. buildFromDefinition looks up each expected setting under a key made from the supplier code
 * and the section, collects the values it finds as text into a JSON object, then has Jackson map
 * that object onto this class. Null fields are left out when written, so only settings that were
 * actually found appear in the output, which the definition serializer relies on when it checks
 * each property key with has.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.enums.SettingSupplierEnum;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompanySupplierDefinitionProperties {
		
		@Getter
		@Setter
		private String name;
		@Getter
		@Setter
		private String email;
		@Getter
		@Setter
		private String phone;
		@Getter
		@Setter
		private String taxcode;
		/**
		 * Explicit hyphenated names override the snake_case strategy, so these fields read and
		 * write keys such as vat-number, while single-word fields like name keep their plain key.
		 */
		@Getter
		@Setter
		@JsonProperty(value="vat-number")			
		private String vatNumber;
		@Getter
		@Setter
		private String address;
		@Getter
		@Setter
		private String city;
		@Getter
		@Setter
		private String province;
		@Getter
		@Setter
		private String zipcode;
		@Getter
		@Setter
		private String country;
		@Getter
		@Setter
		private String pec;
		@Getter
		@Setter
		@JsonProperty(value="destination-code")			
		private String destinationCode;
		@Getter
		@Setter
		@JsonProperty(value="automatic-management")			
		private Boolean automaticManagement;
		@Getter
		@Setter
		@JsonProperty(value="sku-prefix")			
		private String skuPrefix;
		@Getter
		@Setter
		private String server;
		@Getter
		@Setter
		private String token;
		@Getter
		@Setter
		private String authorized;
		@Getter
		@Setter
		private String description;
		@Getter
		@Setter
		private String code;
		@Getter
		@Setter
		@JsonProperty(value="exclude-billed")			
		private Boolean excludeBilled;
		@Getter
		@Setter
		@JsonProperty(value="api-key")			
		private String apiKey;
		@Getter
		@Setter
		private String password;
		@Getter
		@Setter
		private String reference;
		@Getter
		@Setter
		private String numeration;
		@Getter
		@Setter
		private String username;
		@Getter
		@Setter
		private String context;
		@Getter
		@Setter
		@JsonProperty(value="use-custom-shippers")			
		private Boolean useCustomShippers;
		@Getter
		@Setter
		@JsonProperty(value="custom-shippers")			
		private String customShippers;
		@Getter
		@Setter
		@JsonProperty(value="customer-code")			
		private String customerCode;
		@Getter
		@Setter
		private Integer port;
		@Getter
		@Setter
		@JsonProperty(value="remote-path")			
		private String remotePath;
		@Getter
		@Setter
		@JsonProperty(value="delivery-mode")			
		private String deliveryMode;
		@Getter
		@Setter
		@JsonProperty(value="shipping-speed-category")			
		private String shippingSpeedCategory;
		@Getter
		@Setter
		@JsonProperty(value="extra-info")			
		private String extraInfo;
		@Getter
		@Setter
		private Boolean passive;
		@Getter
		@Setter
		private String company;
		@Getter
		@Setter
		@JsonProperty(value="courier-code")			
		private String courierCode;
		@Getter
		@Setter
		@JsonProperty(value="payment-method")			
		private String paymentMethod;		
			
	
	private final static Logger logger = LoggerFactory.getLogger(CompanySupplierDefinitionProperties.class);	
	
	/**
	 * Returns null both when no setting key is found and when mapping fails. The failure is only
	 * logged, so callers cannot tell the two cases apart.
	 */
	public static CompanySupplierDefinitionProperties buildFromDefinition(String code, JsonNode definition, SettingSectionEnum section) {
		JSONObject jsonSetting = new JSONObject();
		// The key prefix has the form <base>-<code>-<section>-. For code "Xyz", the name property
		// would be looked up under <base>-xyz-<section>-name, with the base and section prefixes
		// taken from the enums.
		String baseKey = SettingSupplierEnum.getBaseType().getBasePrefix() +"-"+ code.toLowerCase() + "-" + section.getFieldPrefix() + "-";
		List<SettingPropertyEnum> fields = SettingSupplierEnum.getProperties(code, section);		
		// When there is no property list for this supplier and section, every property enum value
		// is tried, so the lookup falls back to scanning all known keys.
		if(fields == null) {
			fields = Arrays.asList(SettingPropertyEnum.values());			
		}
		for(SettingPropertyEnum field : fields) {
			String fieldKey = baseKey + field.getKey();
			if(CommonUtils.hasSettingKey(fieldKey, definition)) {										
				String value = CommonUtils.getSettingValue(fieldKey, definition, "");
				// Values are stored as text under the bare property key, with "" for a missing
				// value. Jackson's default scalar coercion later turns text such as "true" or "21"
				// into the Boolean and Integer fields, and keys that match no field are dropped by
				// ignoreUnknown.
				jsonSetting.put(field.getKey(), value);
			}			
		}
		if(jsonSetting != null && jsonSetting.length() > 0) {
			ObjectMapper mapper = new ObjectMapper();			
			try {
				return mapper.readValue(jsonSetting.toString(), CompanySupplierDefinitionProperties.class);
			} catch (Exception e) {
				logger.error("error generating CompanySupplierDefinitionProperties", e);
			}		
		}
		return null;
	}
	
}
