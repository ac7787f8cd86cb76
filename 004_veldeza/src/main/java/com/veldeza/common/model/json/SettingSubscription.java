package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ArrayNode;

import lombok.Getter;
import lombok.Setter;

/**
 * Subscription block of the company (or account) setting: billing data and agreements given at
 * activation, status, and the payment method in use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SettingSubscription {

	private String status;

	private String companyName;
	private String vat;
	private String fiscalCode;
	private String invoiceEcode;
	private String pec;
	private String mobile;
	private String countryCallingCode;
	private String address;
	private String zipCode;
	private String city;
	private String province;
	private String country;

	/**
	 * Agreements are Boolean, so null, absent from the JSON, is distinct from an explicit false;
	 * test with Boolean.TRUE.equals.
	 */
	private Boolean privacy;
	private Boolean manageData;
	private Boolean privacyResponsible;
	private Boolean eula;
	private Boolean vexatiousTerms;

	/**
	 * JSON nodes keep whatever structure was read, unchecked, and are written back as they are.
	 */
	private JsonNode customer;
	private String paymentType;
	private String paymentMethod;
	private ArrayNode paymentMethods;
	private String funding;
	private String sessionId;
	private String setupIntent;
	private String confirmationUrl;
	private String paymentToken;

	/**
	 * History of status changes, kept as read.
	 */
	private ArrayNode statusChange;

	/**
	 * Forgets the payment method in use (type, method, funding and pending session data); the
	 * gateway customer, the status and the billing data stay.
	 */
	public void resetPaymentInfo() {
		// Null fields are left out by NON_NULL inclusion, so after a reset these keys vanish from
		// the written JSON rather than appearing as null.
		paymentType = null;
		paymentMethod = null;
		paymentMethods = null;
		funding = null;
		sessionId = null;
		setupIntent = null;
		confirmationUrl = null;
		paymentToken = null;
	}
}
