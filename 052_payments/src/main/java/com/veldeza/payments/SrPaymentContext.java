/*
 * Normalises PayPal and Stripe SDK objects into one context. Each constructor copies the fields
 * its source type provides, stores the source as JSON and keeps the object itself as
 * gatewayObject. Fields a source does not supply stay null, so which getters return data depends
 * on the constructor used. Setters let callers fill in or override fields afterwards.
 * IPaymentGateway.manualBill and isPaymentConfirmed pass these contexts around.
 */
package com.veldeza.payments;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.paypal.api.payments.Agreement;
import com.paypal.api.payments.AgreementTransaction;
import com.paypal.api.payments.Payment;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.stripe.model.Customer;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * T is not checked. Every constructor casts its argument to T without a check, so a mismatched T
 * surfaces as a ClassCastException only where the result of getGatewayObject is used as T.
 */
public class SrPaymentContext<T> {

	/**
	 * Holds the source object's own id, except for an AgreementTransaction, whose transaction id
	 * serves as both id and transactionId.
	 */
	private String id;
	private String type;
	private String json;
	private String description;
	private String customerId;
	private String status;

	private String customerEmail;
	private String customerName;
	private String customerPhone;

	private String transactionId;
	private Date transactionDate;

	private T gatewayObject;

	/**
	 * Here customerId duplicates id, while for a PaymentMethod it holds the customer that owns the
	 * method.
	 */
	public SrPaymentContext(Customer customer) {
		this.id = customer.getId();
		this.customerId = customer.getId();
		this.customerName = customer.getName();
		this.customerEmail = customer.getEmail();
		this.json = customer.toJson();
		this.gatewayObject = (T) customer;
	}

	public SrPaymentContext(PaymentMethod paymentMethod) {
		this.id = paymentMethod.getId();
		this.json = paymentMethod.toJson();
		this.type = paymentMethod.getType();
		this.customerId = paymentMethod.getCustomer();
		this.gatewayObject = (T) paymentMethod;
	}

	public SrPaymentContext(PaymentIntent paymentIntent) {
		this.id = paymentIntent.getId();
		this.json = paymentIntent.toJson();
		this.status = paymentIntent.getStatus();
		this.gatewayObject = (T) paymentIntent;
	}

	public SrPaymentContext(Agreement agreement) {

		this.id = agreement.getId();
		this.status = agreement.getState();

		// Payer data is optional on an agreement; without it the customer fields stay null. The
		// name is built as the last name, a space, then the first name.
		if (agreement.getPayer() != null && agreement.getPayer().getPayerInfo() != null) {
			this.customerId = agreement.getPayer().getPayerInfo().getPayerId();
			this.customerName = agreement.getPayer().getPayerInfo().getLastName() + " "
					+ agreement.getPayer().getPayerInfo().getFirstName();
			this.customerEmail = agreement.getPayer().getPayerInfo().getEmail();
		}

		// Jackson serialisation is tried first; on a JsonProcessingException, the SDK's own toJSON
		// output is used instead.
		try {
			this.json = new ObjectMapper().writeValueAsString(agreement);
		} catch (JsonProcessingException e) {
			this.json = agreement.toJSON();
		}

		// Agreements always get the PayPal payment-method type string.
		this.type = SrPaymentMethodEnum.PAYPAL.getPaymentMethod();
		this.gatewayObject = (T) agreement;
	}

	public SrPaymentContext(AgreementTransaction agreementTransaction) {

		this.id = agreementTransaction.getTransactionId();
		this.transactionId = agreementTransaction.getTransactionId();

		try {
			this.json = new ObjectMapper().writeValueAsString(agreementTransaction);
		} catch (JsonProcessingException e) {
			this.json = agreementTransaction.toJSON();
		}

		this.gatewayObject = (T) agreementTransaction;

	}

	public SrPaymentContext(Payment payment) {
		this.id = payment.getId();
		try {
			// Any failure along this chain falls back to the payment id. Examples are an empty
			// transaction or related-resource list (IndexOutOfBoundsException) or a missing sale
			// (NullPointerException).
			this.transactionId = payment.getTransactions().get(0).getRelatedResources().get(0).getSale().getId();
		}catch(Exception ex) {
			this.transactionId = payment.getId();
		}
		String date = null;
		try {
			// Prefers the sale's creation time and falls back to the payment's own creation time.
			date = payment.getTransactions().get(0).getRelatedResources().get(0).getSale().getCreateTime();
		}catch(Exception ex) {
			date = payment.getCreateTime();
		}		
		try {
			// Expects UTC timestamps with a literal Z and whole seconds. A value with fractional
			// seconds or a numeric offset fails to parse, as does a null date.
			SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.transactionDate = isoFormat.parse(date);
		}catch(Exception e) {
			// missing or unparseable date: transactionDate stays null
		}

		try {
			// Without payer info, the payment id stands in as customerId.
			this.customerId = payment.getPayer().getPayerInfo().getPayerId();
		}catch(Exception ex) {
			this.customerId = payment.getId();
		}
		try {
			this.json = new ObjectMapper().writeValueAsString(payment);
		} catch (JsonProcessingException e) {
			this.json = payment.toJSON();
		}

		this.gatewayObject = (T) payment;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public T getGatewayObject() {
		return gatewayObject;
	}

	public void setGatewayObject(T gatewayObject) {
		this.gatewayObject = gatewayObject;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

}
