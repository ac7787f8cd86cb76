/*
 * Wraps a Company_sr_service record with extra data for display. The constructor copies the
 * record's fields through the inherited setters. The view then adds a service, lists of payments
 * and transactions, and an error message. The singular payment and transaction accessors sit on
 * top of those lists: setPayment appends, and getPayment reads the first element.
 */
package com.veldeza.common.model;

import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Sr_service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class Company_sr_serviceView extends Company_sr_service {


	private Sr_service service;
	private List<Payment> payments;
	private List<Payment_transaction> transactions;
	
	private String error;

	/**
	 * Copies the record field by field. The service and error fields are not filled here and stay
	 * null until they are set.
	 */
	public Company_sr_serviceView(Company_sr_service s) {
		setActivation_date(s.getActivation_date());
	    setExpiration_date(s.getExpiration_date());
	    setAutomatic_renew(s.getAutomatic_renew());
	    setBilling_end_date(s.getBilling_end_date());
	    setBilling_start_date(s.getBilling_start_date());
	    setCompany(s.getCompany());
	    setCreated(s.getCreated());
	    setDeactivation_date(s.getDeactivation_date());
	    setDiscount(s.getDiscount());
	    setDiscount_price_min(s.getDiscount_price_min());
	    setId(s.getId());
	    setModified(s.getModified());
	    setPrice_overwrite(s.getPrice_overwrite());
	    setRenew_date(s.getRenew_date());
	    setRequest_date(s.getRequest_date());
	    setSr_service(s.getSr_service());
	    // The source setting must be non-null, because its toString form is what gets stored.
	    setSetting(s.getSetting().toString());
	    setSkip_payment(s.getSkip_payment());
	    setNotes(s.getNotes());
	    setArchived(s.getArchived());
	    setPartner(s.getPartner());
	    setStart_due_date(s.getStart_due_date());
	    setEnd_due_date(s.getEnd_due_date());
	    setPricing_type(s.getPricing_type());
	    setProfile(s.getProfile());
	    
	    // Both lists start empty, so the singular getters return null and the singular setters can
	    // append right away.
	    payments = new ArrayList<Payment>();
	    transactions = new ArrayList<Payment_transaction>();
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Sr_service getService() {
		return service;
	}

	public void setService(Sr_service service) {
		this.service = service;
	}

	/**
	 * Returns the first payment, or null when the list is empty or null. For example, after
	 * setPayment(p1) and then setPayment(p2), it returns p1.
	 */
	public Payment getPayment() {
		return !CollectionUtils.isEmpty(payments) ? payments.get(0) : null;
	}

	/**
	 * Adds rather than replaces, so two calls leave both payments in getPayments.
	 */
	public void setPayment(Payment payment) {
		this.payments.add(payment);
	}

	public Payment_transaction getTransaction() {
		return !CollectionUtils.isEmpty(transactions) ? transactions.get(0) : null;
	}

	public void setTransaction(Payment_transaction transaction) {
		this.transactions.add(transaction);
	}

	public List<Payment> getPayments() {
		return payments;
	}

	/**
	 * Replaces the list itself, so later setPayment calls append to whatever list is passed here.
	 */
	public void setPayments(List<Payment> payments) {
		this.payments = payments;
	}

	public List<Payment_transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<Payment_transaction> transactions) {
		this.transactions = transactions;
	}
	
	
}
