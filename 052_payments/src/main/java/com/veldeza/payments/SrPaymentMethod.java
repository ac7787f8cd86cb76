/*
 * Carries a payment method's id, type, status, identifier, funding and brand beside the provider's
 * object, which the constructor passes to the SrPaymentWrp superclass; the fields start null and
 * are set only through the setters.
 */
package com.veldeza.payments;

import com.veldeza.payments.enums.SrPaymentMethodEnum;

/**
 * Gateway independent payment method wrapping the provider's object; getAsJson is its raw payload.
 */
public class SrPaymentMethod<T> extends SrPaymentWrp<T> implements ISrPaymentMethod {

	private String id;
	/**
	 * One of the SrPaymentMethodEnum values, unlike the other fields, which are free strings.
	 */
	private SrPaymentMethodEnum type;
	private String status;
	private String identifier;
	private String funding;
	private String brand;

	public SrPaymentMethod(T object) {
		super(object);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SrPaymentMethodEnum getType() {
		return type;
	}

	public void setType(SrPaymentMethodEnum type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getFunding() {
		return funding;
	}

	public void setFunding(String funding) {
		this.funding = funding;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * Returns whatever the inherited getJson gives, unchanged.
	 */
	public String getAsJson() {
		return getJson();
	}

}
