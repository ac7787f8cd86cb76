/*
 * Declares the contract that each payment provider implementation fulfils: looking up and updating
 * customers, storing and validating payment methods, subscribing and activating subscriptions, and
 * charging, billing and checking payments. PaymentGatewayFactory returns a PayPalGateway or a
 * StripeGateway behind this interface, so callers can work with it without knowing the provider.
 * Results come back in the package's own types, such as ISrCustomer, ISrPaymentMethod,
 * SrPaymentSubscription, SrPaymentContext and ISrPaymentReport.
 */
package com.veldeza.payments;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.veldeza.payments.exceptions.PaymentException;

import java.util.List;

public interface IPaymentGateway {

	public String getInfo();

	public SrPaymentSubscription subscribe(Company company, SrPaymentSubscription subscription,
			SettingSubscription settings) throws Exception;

	public Boolean unsubscribe(SettingSubscription sub) throws Exception;

	/*
	 * Customers
	 */
	public ISrCustomer getCustomer(SettingSubscription sub) throws PaymentException;

	public ISrCustomer updateCustomerData(Company company) throws PaymentException;

	public ISrCustomer findValidCustomer(Company company) throws PaymentException;

	/*
	 * Payment Methods
	 */

	public void savePaymentDetails(SettingSubscription setting) throws PaymentException;

	public ISrPaymentMethod getPaymentMethod(SettingSubscription sub) throws PaymentException;

	public ISrPaymentMethod findValidPaymentMethod(SettingSubscription settingSubscription) throws PaymentException;

	/**
	 * There are two overloads: one checks a payment method the caller already has, and the other
	 * starts from the subscription settings.
	 */
	public Boolean validatePaymentMethod(ISrPaymentMethod srPaymentMethod) throws PaymentException;

	public Boolean validatePaymentMethod(SettingSubscription sub) throws PaymentException;

	/*
	 * Subscription
	 */

	public SrPaymentSubscription activateSubscription(SrPaymentSubscription subscription) throws Exception;

	/**
	 * The caller chooses U, which types the provider object held in the returned context.
	 * SrPaymentContext stores that object through an unchecked cast, so a wrong U only fails where
	 * the object is read.
	 */
	public <U> SrPaymentContext<U> manualBill(SrPaymentSubscription subscription) throws Exception;

	/*
	 * Payments
	 */

	public SrPaymentSubscription createManualPayment(Company company, Payment_transaction paymentObject,
			List<SrPaymentItem> items) throws Exception;

	public <U> boolean isPaymentConfirmed(SrPaymentContext<U> paymentContext, Payment_transaction pt) throws Exception;

	public SrPaymentWrp<?> modifyPaymentMethod(Company company, SettingSubscription subscription,
			SrPaymentMethodEnum paymentType) throws Exception;

	public Boolean savePaymentMethod(Company company, SettingSubscription subscription, String token) throws Exception;

	public Boolean removePaymentMethod(String paymentMethodId) throws Exception;

	/**
	 * Takes a context of the kind that buildPaymentContext returns and reports the outcome as an
	 * ISrPaymentReport.
	 */
	public ISrPaymentReport pay(Company company, Payment_transaction pt, ISrPaymentContext paymentContext)
			throws  PaymentException;

	public ISrPaymentContext buildPaymentContext(Company company) throws PaymentException;

	public String getIdempotencyKey();

	public String getPublicKey();

	public ISrPaymentReport checkPaymentStatus(Payment_transaction pt) throws PaymentException;
	
	public Boolean applyMinimumAmount(Payment_transaction pt)throws PaymentException;

}
