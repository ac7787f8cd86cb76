/*
 * Carries one label request as Jackson writes it. QaplaDriver.buildLabel fills the fields from the
 * order, then sets the hidden ones back to null. NON_NULL then drops every null field, so a field
 * left unset is not sent at all rather than sent empty.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.courier.qapla.enums.QaplaCourierEnum;
import com.veldeza.courier.qapla.enums.QaplaDeliveryModeEnum;

import java.util.Date;
import java.util.List;

/**
 * The shipment a label is asked for, wrapped inside CreateLabelRequest; codPaymentOption holds the
 * numeric code of the payment option.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QaplaLabel {

	private String reference;
	private QaplaCourierEnum courier;
	/**
	 * Written as a year-month-day string, so only the day of the pick date reaches Qapla, not its
	 * time.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date shipDate;
	private String name;
	/**
	 * Both address lines joined with a space and trimmed.
	 */
	private String address;
	private String postCode;
	private String city;
	private String state;
	private String country;
	private String email;
	private String telephone;
	private String notes;
	private String content;
	/**
	 * The driver always sends 1.
	 */
	private Integer parcels;
	/**
	 * The order weight when it is positive, otherwise the sum of row weight times quantity; e.g.
	 * rows 0.5×2 and 1.2×1 give 2.2.
	 */
	private Double weight;
	/**
	 * The order price.
	 */
	private Double amount;
	/**
	 * Set only when the order's cod_price is above zero.
	 */
	private Double codAmount;
	/**
	 * Null when the order's option matches no known payment option, and then it is not sent.
	 */
	private Integer codPaymentOption;
	/**
	 * The driver always sends home.
	 */
	private QaplaDeliveryModeEnum deliveryMode;
	/**
	 * Taken from the chosen courier.
	 */
	private String origin;
	/**
	 * One entry per order row, with the last two row values left null.
	 */
	private List<QaplaLabelRow> rows;

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public QaplaCourierEnum getCourier() {
		return courier;
	}

	public void setCourier(QaplaCourierEnum courier) {
		this.courier = courier;
	}

	public Date getShipDate() {
		return shipDate;
	}

	public void setShipDate(Date shipDate) {
		this.shipDate = shipDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getParcels() {
		return parcels;
	}

	public void setParcels(Integer parcels) {
		this.parcels = parcels;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getCodAmount() {
		return codAmount;
	}

	public void setCodAmount(Double codAmount) {
		this.codAmount = codAmount;
	}

	public Integer getCodPaymentOption() {
		return codPaymentOption;
	}

	public void setCodPaymentOption(Integer codPaymentOption) {
		this.codPaymentOption = codPaymentOption;
	}

	public QaplaDeliveryModeEnum getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(QaplaDeliveryModeEnum deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public List<QaplaLabelRow> getRows() {
		return rows;
	}

	public void setRows(List<QaplaLabelRow> rows) {
		this.rows = rows;
	}

}
