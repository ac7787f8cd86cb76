/*
 * Jackson-mapped delivery note as returned inside GetDeliveryNoteResponse: identifiers, dates,
 * package and shipping figures, invoice data, its lines, shipping info, destination address and
 * free-text comments. Every field is a nullable reference, so anything missing from the JSON stays
 * null, and null fields are omitted when the object is written back.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechDeliveryNote {
	/**
	 * The two capitalised fields are private, so their JSON names follow the accessor pairs
	 * getZeliatechDeliveryNoteId and getZeliatechDeliveryNoteNumber rather than the field
	 * spelling.
	 */
	private String ZeliatechDeliveryNoteId;
	private String ZeliatechDeliveryNoteNumber;
	private String customerDeliveryNoteId;
	/**
	 * Unlike the dates in ApiResult and ZeliatechBid, date and invoiceDate carry no
	 * ZeliatechDateDeserializer, so they use Jackson's default Date handling and a value it
	 * rejects fails the read.
	 */
	private Date date;
	private Boolean isProofOfDeliveryRequired;
	private Integer packageCount;
	private Boolean shippedByVendor;
	/**
	 * Held as an Integer, so the shipping cost carries no fractional part, unlike the Double price
	 * in ZeliatechBid.
	 */
	private Integer shippingCost;
	private String invoiceNumber;
	private Date invoiceDate;
	private List<ZeliatechDeliveryNoteLine> deliveryNoteLines;
	private ZeliatechShippingInfo shippingInfo;
	private ZeliatechAddress deliverTo;
	/**
	 * A list of strings here, while ZeliatechOrder carries its delivery-note comments as one
	 * string.
	 */
	private List<String> deliveryNotesComments;
	
	public String getZeliatechDeliveryNoteId() {
		return ZeliatechDeliveryNoteId;
	}
	public void setZeliatechDeliveryNoteId(String ZeliatechDeliveryNoteId) {
		this.ZeliatechDeliveryNoteId = ZeliatechDeliveryNoteId;
	}
	public String getZeliatechDeliveryNoteNumber() {
		return ZeliatechDeliveryNoteNumber;
	}
	public void setZeliatechDeliveryNoteNumber(String ZeliatechDeliveryNoteNumber) {
		this.ZeliatechDeliveryNoteNumber = ZeliatechDeliveryNoteNumber;
	}
	public String getCustomerDeliveryNoteId() {
		return customerDeliveryNoteId;
	}
	public void setCustomerDeliveryNoteId(String customerDeliveryNoteId) {
		this.customerDeliveryNoteId = customerDeliveryNoteId;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public Boolean getIsProofOfDeliveryRequired() {
		return isProofOfDeliveryRequired;
	}
	public void setIsProofOfDeliveryRequired(Boolean isProofOfDeliveryRequired) {
		this.isProofOfDeliveryRequired = isProofOfDeliveryRequired;
	}
	public Integer getPackageCount() {
		return packageCount;
	}
	public void setPackageCount(Integer packageCount) {
		this.packageCount = packageCount;
	}
	public Boolean getShippedByVendor() {
		return shippedByVendor;
	}
	public void setShippedByVendor(Boolean shippedByVendor) {
		this.shippedByVendor = shippedByVendor;
	}
	public Integer getShippingCost() {
		return shippingCost;
	}
	public void setShippingCost(Integer shippingCost) {
		this.shippingCost = shippingCost;
	}
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	public Date getInvoiceDate() {
		return invoiceDate;
	}
	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}
	/**
	 * Returns the stored list itself, so changes made through it alter this note; the same holds
	 * for deliveryNotesComments.
	 */
	public List<ZeliatechDeliveryNoteLine> getDeliveryNoteLines() {
		return deliveryNoteLines;
	}
	public void setDeliveryNoteLines(List<ZeliatechDeliveryNoteLine> deliveryNoteLines) {
		this.deliveryNoteLines = deliveryNoteLines;
	}
	public ZeliatechShippingInfo getShippingInfo() {
		return shippingInfo;
	}
	public void setShippingInfo(ZeliatechShippingInfo shippingInfo) {
		this.shippingInfo = shippingInfo;
	}
	public ZeliatechAddress getDeliverTo() {
		return deliverTo;
	}
	public void setDeliverTo(ZeliatechAddress deliverTo) {
		this.deliverTo = deliverTo;
	}
	public List<String> getDeliveryNotesComments() {
		return deliveryNotesComments;
	}
	public void setDeliveryNotesComments(List<String> deliveryNotesComments) {
		this.deliveryNotesComments = deliveryNotesComments;
	}

	
}
