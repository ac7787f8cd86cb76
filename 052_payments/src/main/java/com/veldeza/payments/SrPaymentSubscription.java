/*
 * Mutable transfer object that carries the state of a subscription or payment setup between
 * gateways and callers: session, tokens, confirmation URL, amount and idempotency key. It is also
 * read and written as JSON.
 */
package com.veldeza.payments;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.payments.enums.SrPaymentMethodEnum;

/**
 * Unknown JSON properties are ignored on read, null fields are left out on write, and property
 * names are snake case, so baToken maps to ba_token and idempotencyKey maps to idempotency_key.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value=PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SrPaymentSubscription {

	private String sessionId;
	private SrPaymentMethodEnum paymentType;
	private String publicKey;

	private String confirmationUrl;

	private String token;

	private String baToken;
	private String activationKey;

	private String subscriptionId;

	/**
	 * The amount is a Double, unlike the Long amounts of ISrPaymentReport, and no unit conversion
	 * happens here.
	 */
	private Double amount;
	/**
	 * Maps to demo_period; as an Integer it can be null, and it is then omitted from JSON.
	 */
	private Integer demoPeriod;
	private String idempotencyKey;
	/**
	 * A boxed Boolean, so null means not set and is omitted from JSON, which is distinct from
	 * false.
	 */
	private Boolean success;
	private String strData;
	
	

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public SrPaymentMethodEnum getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(SrPaymentMethodEnum paymentType) {
		this.paymentType = paymentType;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getConfirmationUrl() {
		return confirmationUrl;
	}

	public void setConfirmationUrl(String confirmationUrl) {
		this.confirmationUrl = confirmationUrl;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBaToken() {
		return baToken;
	}

	public void setBaToken(String baToken) {
		this.baToken = baToken;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Integer getDemoPeriod() {
		return demoPeriod;
	}

	public void setDemoPeriod(Integer demoPeriod) {
		this.demoPeriod = demoPeriod;
	}

	public String getIdempotencyKey() {
		return idempotencyKey;
	}

	public void setIdempotencyKey(String idempotencyKey) {
		this.idempotencyKey = idempotencyKey;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getStrData() {
		return strData;
	}

	public void setStrData(String strData) {
		this.strData = strData;
	}

}
