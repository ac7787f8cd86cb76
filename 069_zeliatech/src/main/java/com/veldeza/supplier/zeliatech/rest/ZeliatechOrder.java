/*
 * Jackson-mapped order sent to Zeliatech, wrapped by SubmitOrderRequest and passed to
 * IAPIServer.submitOrder: customer references, option flags, extra email addresses, a delivery
 * address, the order lines, and optional comments and shipper code. Because of NON_NULL, any flag
 * or text left unset is absent from the request JSON rather than sent as null or false.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechOrder {
	private String customerOrderId;
	private String customerComments;
	/**
	 * The flags are Boolean objects, so each has three states: true, false, and null, which leaves
	 * the property out entirely.
	 */
	private Boolean proofOfDeliveryRequired;
	private Boolean customerDeliveryNote;
	private Boolean lockedOnCreation;
	private List<String> extraEmailAddresses;
	private Boolean freightForwarding;
	/**
	 * deliverTo and orderLines are the only properties this class declares required;
	 * ZeliatechOrderLine adds its own required productCode and quantity.
	 */
	@JsonProperty(required = true)
	private ZeliatechAddress deliverTo;
	@JsonProperty(required = true)
	private List<ZeliatechOrderLine> orderLines;
	private String deliveryNoteComments;
	private String freightForwardingShipperCode;
	public String getCustomerOrderId() {
		return customerOrderId;
	}
	public void setCustomerOrderId(String customerOrderId) {
		this.customerOrderId = customerOrderId;
	}
	public String getCustomerComments() {
		return customerComments;
	}
	public void setCustomerComments(String customerComments) {
		this.customerComments = customerComments;
	}
	public Boolean getProofOfDeliveryRequired() {
		return proofOfDeliveryRequired;
	}
	public void setProofOfDeliveryRequired(Boolean proofOfDeliveryRequired) {
		this.proofOfDeliveryRequired = proofOfDeliveryRequired;
	}
	public Boolean getCustomerDeliveryNote() {
		return customerDeliveryNote;
	}
	public void setCustomerDeliveryNote(Boolean customerDeliveryNote) {
		this.customerDeliveryNote = customerDeliveryNote;
	}
	public Boolean getLockedOnCreation() {
		return lockedOnCreation;
	}
	public void setLockedOnCreation(Boolean lockedOnCreation) {
		this.lockedOnCreation = lockedOnCreation;
	}
	/**
	 * Like the other list getter, this returns the held list itself, so callers that add addresses
	 * through it change this order.
	 */
	public List<String> getExtraEmailAddresses() {
		return extraEmailAddresses;
	}
	public void setExtraEmailAddresses(List<String> extraEmailAddresses) {
		this.extraEmailAddresses = extraEmailAddresses;
	}
	public Boolean getFreightForwarding() {
		return freightForwarding;
	}
	public void setFreightForwarding(Boolean freightForwarding) {
		this.freightForwarding = freightForwarding;
	}
	public ZeliatechAddress getDeliverTo() {
		return deliverTo;
	}
	public void setDeliverTo(ZeliatechAddress deliverTo) {
		this.deliverTo = deliverTo;
	}
	public List<ZeliatechOrderLine> getOrderLines() {
		return orderLines;
	}
	public void setOrderLines(List<ZeliatechOrderLine> orderLines) {
		this.orderLines = orderLines;
	}
	public String getDeliveryNoteComments() {
		return deliveryNoteComments;
	}
	public void setDeliveryNoteComments(String deliveryNoteComments) {
		this.deliveryNoteComments = deliveryNoteComments;
	}
	public String getFreightForwardingShipperCode() {
		return freightForwardingShipperCode;
	}
	public void setFreightForwardingShipperCode(String freightForwardingShipperCode) {
		this.freightForwardingShipperCode = freightForwardingShipperCode;
	}
	 
}
