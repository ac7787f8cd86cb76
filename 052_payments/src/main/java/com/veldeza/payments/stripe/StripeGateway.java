/*
 * Connects the application's payment layer to Stripe for one company at a time. It creates or
 * refreshes the Stripe customer and saves a payment method for later use, either through a
 * SETUP-mode checkout session or a SetupIntent. The resulting ids and the customer JSON are stored
 * on the SettingSubscription, and later calls charge that saved method off session with a
 * confirmed PaymentIntent. The usual order is subscribe or modifyPaymentMethod, then
 * savePaymentDetails or savePaymentMethod, then buildPaymentContext and pay, with
 * checkPaymentStatus reading the intent back. Most failures reach callers as PaymentException
 * tagged with the stripe context.
 */
package com.veldeza.payments.stripe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.MoreObjects;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.json.PaymentTransactionExtraInfo;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.payments.IPaymentGateway;
import com.veldeza.payments.ISrCustomer;
import com.veldeza.payments.ISrPaymentContext;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentReport;
import com.veldeza.payments.PaymentsConfig;
import com.veldeza.payments.SrPaymentContext;
import com.veldeza.payments.SrPaymentItem;
import com.veldeza.payments.SrPaymentSubscription;
import com.veldeza.payments.SrPaymentWrp;
import com.veldeza.payments.enums.PaymentGatewayEnum;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.stripe.Stripe;
import com.stripe.exception.CardException;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.PaymentMethodCollection;
import com.stripe.model.SetupIntent;
import com.stripe.model.checkout.Session;
import com.stripe.net.RequestOptions;
import com.stripe.param.CustomerListParams;
import com.stripe.param.PaymentIntentCreateParams;
import com.stripe.param.checkout.SessionCreateParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SpellCheckingInspection")
public class StripeGateway implements IPaymentGateway {

  private final static Logger logger = LoggerFactory.getLogger(StripeGateway.class.getName());
  private final String stripePublicKey;
  private final String stripeSecretKey;
  private final String stripeRedirect;
  /**
   * Turns Stripe JSON into Jackson trees so customer data can be kept on the subscription.
   */
  private ObjectMapper mapper;
  /**
   * The amount is in the charge currency's main unit; applyMinimumAmount raises only positive
   * amounts below it.
   */
  private Double minimumAmountApplied;           //evita il pagamento di importi troppo bassi


  public StripeGateway(PaymentsConfig paymentsConfig) {
    this.mapper = new ObjectMapper();
    this.minimumAmountApplied = 0.5;  //50 euro cent
    this.stripePublicKey = paymentsConfig.getStripePublicKey();
    this.stripeSecretKey = paymentsConfig.getStripeSecretKey();
    this.stripeRedirect = paymentsConfig.getStripeRedirect();
    // Stripe.apiKey is static, so each new gateway replaces the key for every Stripe call in the
    // JVM. None of the calls here pass their own key in RequestOptions.
    Stripe.apiKey = this.stripeSecretKey;
    // the setting stripe.api.url points it at another server (the stand-in); empty keeps Stripe's own
    Stripe.overrideApiBase(StringUtils.defaultIfEmpty(System.getProperty("stripe.api.url"), Stripe.LIVE_API_BASE));
  }

  @Override
  public String toString() {
    // Only the public key and redirect are printed. Mode comes from the public key prefix, so a
    // key starting with "pk_test" reads as test and anything else as live.
    return MoreObjects.toStringHelper(StripeGateway.class)
      .add("stripePublicKey", this.stripePublicKey)
      .add("stripeRedirect", this.stripeRedirect)
      .add("mode", this.stripePublicKey.startsWith("pk_test") ? "test" : "live")
      .toString();
  }

  @Override
  public String getPublicKey() {
    return stripePublicKey;
  }

  @Override
  public String getIdempotencyKey() {
    // Removing the dashes leaves 32 hex characters from a random UUID.
    return UUID.randomUUID().toString().replace("-", "");
  }


  @Override
  public String getInfo() {
    // Reads "live" only when the secret key contains "_live_"; a blank or any other key reads as
    // test. This uses the secret key, while toString judges by the public key.
    return "Stripe suite (use key " + (StringUtils.isNotBlank(this.stripeSecretKey) && this.stripeSecretKey.contains("_live_") ? "live" : "test") + ")";
  }

  @Override
  public SrPaymentSubscription subscribe(Company company, SrPaymentSubscription paymentSubscription, SettingSubscription subscription) throws Exception {
    Customer customer = null;
    JsonNode savedCustomer = null;
    if (subscription.getCustomer() != null) {
      // Assumes the stored customer value is a Jackson JsonNode.
      savedCustomer = (JsonNode) subscription.getCustomer();
    }

    if (savedCustomer != null) {

      try {
        // If this retrieval fails, the warning is logged and customer stays null, so
        // updateCustomer below creates a fresh Stripe customer.
        customer = Customer.retrieve(savedCustomer.get("id").asText());

        //se viene dal sandbox non posso usare l'id fatturatore (saltata validazione)
        if (customer.getLivemode() == null) {
          // Discarding the customer here forces updateCustomer to create a new one instead of
          // updating it.
          customer = null;
        }

      } catch (Exception ex) {
        logger.warn("Failed retrive Customer.id=" + savedCustomer.get("id").asText(), ex);
      }
    }

    //update or create provider customer
    customer = updateCustomer(company, customer);

    // The whole customer object is stored as JSON; retrieveCustomer and the other lookups later
    // read only its "id".
    subscription.setCustomer(mapper.readTree(customer.toJson()));

    SrPaymentMethodEnum veldezaPaymentMethod = paymentSubscription.getPaymentType();

    //get the stripe payment method from veldeza corresponding
    SessionCreateParams.PaymentMethodType paymentMethodType = Stream.of(SessionCreateParams.PaymentMethodType.values()).filter(e -> e.getValue().equalsIgnoreCase(veldezaPaymentMethod.getPaymentMethod())).findFirst().orElseThrow(() -> new NoSuchElementException("Payment method not found: " + veldezaPaymentMethod.getPaymentMethod()));
    // The subscription stores the application's own payment type name, not the Stripe method type
    // matched above.
    subscription.setPaymentType(veldezaPaymentMethod.getSrPaymentType().toString());


    // SETUP mode saves a payment method without charging. Both URLs carry the activation key in
    // the fragment, and only success adds the query flag: redirect R and key K give R +
    // "?success=true#activation-K" on success and R + "#activation-K" on cancel.
    SessionCreateParams params = SessionCreateParams.builder()
      .addPaymentMethodType(paymentMethodType)
      .setMode(SessionCreateParams.Mode.SETUP)
      .setCustomer(customer.getId())
      .setSuccessUrl(stripeRedirect + "?success=true#activation-" + paymentSubscription.getActivationKey())
      .setCancelUrl(stripeRedirect + "#activation-" + paymentSubscription.getActivationKey())
      .build();
    Session session = Session.create(params);
    // savePaymentDetails later reads this session id to find the setup intent and payment method.
    paymentSubscription.setSessionId(session.getId());
    // The client needs the public key to open the checkout session.
    paymentSubscription.setPublicKey(stripePublicKey);
    return paymentSubscription;
  }

  @Override
  public Boolean unsubscribe(SettingSubscription subscription) throws Exception {
    // Returns FALSE without calling Stripe when no payment method id is stored; otherwise detaches
    // it.
    return removePaymentMethod(subscription);
  }

  @Override
  public SrPaymentSubscription activateSubscription(SrPaymentSubscription subscription) throws Exception {
    return null;
  }

  @Override
  public <U> SrPaymentContext<U> manualBill(SrPaymentSubscription paymentSubscription) throws Exception {
    return null;
  }

  @Override
  public SrPaymentSubscription createManualPayment(Company company, Payment_transaction credit, List<SrPaymentItem> paymentItems) throws Exception {
    return null;
  }

  @Override
  public <U> boolean isPaymentConfirmed(SrPaymentContext<U> srPaymentContext, Payment_transaction credit) throws Exception {
    return false;
  }

  @Override
  public SrPaymentWrp<SetupIntent> modifyPaymentMethod(Company company, SettingSubscription subscription, SrPaymentMethodEnum paymentType) throws Exception {
    //update or create provider customer
    Customer customer = null;
    JsonNode savedCustomer = (JsonNode) subscription.getCustomer();
    if (savedCustomer != null) {
      try {
        customer = Customer.retrieve(savedCustomer.get("id").asText());

        //se viene dal sandbox non posso usare l'id fatturatore (saltata validazione)
        if (customer.getLivemode() == null) {
          customer = null;
        }

      } catch (Exception ex) {
        // path returns a missing node instead of null, so a customer JSON without "id" logs an
        // empty id here.
        logger.error("Failed retrive Customer.id=" + savedCustomer.path("id").asText(), ex);
      }
    }

    customer = updateCustomer(company, customer);

    // Empty options, so the call relies on the static key set in the constructor.
    RequestOptions requestOptions = RequestOptions.builder().build();

    // Raw parameters are used here, so the Veldeza method name is sent to Stripe as the only
    // allowed payment_method_types entry.
    List<Object> paymentMethodTypes = new ArrayList<>();
    // The enum's method string is sent unchanged, so it must match a Stripe payment_method_types
    // value.
    paymentMethodTypes.add(paymentType.getPaymentMethod());
    Map<String, Object> params = new HashMap<>();
    params.put("payment_method_types", paymentMethodTypes);
    params.put("customer", customer.getId());


    SetupIntent setupIntent = SetupIntent.create(params, requestOptions);
    // Wrapped so the caller can finish confirming the intent and then pass its id to
    // savePaymentMethod.
    return new SrPaymentSetupIntent(setupIntent);
  }


  /**
   * Builds the customer fields from the company and creates a Stripe customer when none is given,
   * otherwise updates the given one. Email, name, phone and mobile are compared with equals, so
   * they must be non-null. Empty strings are simply left out of the request.
   */
  private Customer updateCustomer(Company company, Customer customer) throws Exception {
    Map<String, Object> customerParams = new HashMap<>();
    if (!company.getEmail().equals("")) customerParams.put("email", company.getEmail());
    if (!company.getName().equals("")) customerParams.put("name", company.getName());
    // Phone falls back to mobile when phone is empty; if both are empty, no phone is sent.
    String phone = company.getPhone().equals("") ? company.getMobile() : company.getPhone();
    if (!phone.equals("")) customerParams.put("phone", phone);
    String description = "";
    if (company.getId() > 0) {
      // For name "Acme" and id 42 the description is "Acme, id:42"; with an empty name it is
      // "id:42". Ids of zero or below send no description.
      description = (!company.getName().equals("") ? company.getName() + ", " : "") + "id:" + company.getId();
      customerParams.put("description", description);
    }

    if (customer == null) {
      customer = Customer.create(customerParams);
    } else {
      customer = customer.update(customerParams);
    }
    return customer;
  }

  @Override
  public Boolean savePaymentMethod(Company company, SettingSubscription subscription, String id) throws Exception {
    Boolean res = Boolean.FALSE;

    // Failures here are not caught and propagate to the caller.
    SetupIntent setupIntent = SetupIntent.retrieve(id);

    //get & validate payment method
    PaymentMethod paymentMethod = null;
    try {
      // retrievePaymentMethod throws for a method without a customer. Such a method therefore ends
      // up null here and falls into the else branch with nothing to detach.
      paymentMethod = retrievePaymentMethod(setupIntent.getPaymentMethod());
    } catch (Exception ex) {
      logger.error("[StripeGateway] Error: unable to retrieve payment_method for id=" + setupIntent.getPaymentMethod(), ex);
    }
    if (paymentMethod != null && isValidPaymentMethod(paymentMethod)) {

      //detach old payment method from customer
      Boolean detached = removePaymentMethod(subscription);
      // The overload with a stored id either returns TRUE or throws. So this warning appears only
      // when no previous method was stored, and a detach error aborts the save.
      if (Boolean.FALSE.equals(detached)) {
        //just log warning...
        logger.warn("Failed detach payment method " + subscription.getPaymentMethod() + " from customer.");
      }

      //reset subscription information
      subscription.resetPaymentInfo();

      //set setup intent information on subscription store
      subscription.setSetupIntent(setupIntent.getId());

      //set payment method on subscription store
      ArrayNode arr = mapper.createArrayNode();
      // The list is always set to "credit_card", whatever the actual Stripe type is.
      arr.add("credit_card");
      subscription.setPaymentMethods(arr);
      subscription.setPaymentMethod(setupIntent.getPaymentMethod());

      // If the Stripe type has no Veldeza mapping, the payment type and funding are cleared and
      // the method itself stays saved.
      try {
        // fromMethod throws for a Stripe type with no mapping. The catch then clears payment type
        // and funding, while the setup intent and method ids set above stay saved.
        SrPaymentMethodEnum veldezaPaymentMethod = SrPaymentMethodEnum.fromMethod(paymentMethod.getType(), PaymentGatewayEnum.STRIPE);
        subscription.setPaymentType(veldezaPaymentMethod.getSrPaymentType().toString());
        // Funding comes only from card details; non-card methods such as SEPA debit store an empty
        // string.
        subscription.setFunding(paymentMethod.getCard() != null ? paymentMethod.getCard().getFunding() : "");
      } catch (Exception ex) {
        subscription.setPaymentType(null);
        subscription.setFunding(null);
      }

      //set customer info in subscription store
      try {
        // Refreshes the stored customer JSON from the intent's customer. A failure is only logged
        // and the save still returns TRUE.
        Customer customer = Customer.retrieve(setupIntent.getCustomer());
        subscription.setCustomer(mapper.readTree(customer.toJson()));
      } catch (Exception ex) {
        logger.error("[StripeGateway] Error: unable to retrieve customer for id=" + setupIntent.getCustomer(), ex);
      }
      res = Boolean.TRUE;
    } else {
      //detach payment method from customer
      if (
        paymentMethod != null
      ) {
        try {
          // A retrieved method that fails validation is detached so it does not stay on the Stripe
          // customer.
          paymentMethod.detach();
        } catch (Exception ex) {
          logger.error("Failed Stripe detach Payment.id=" + paymentMethod.getId() + " from customer", ex);
        }
      }
      res = Boolean.FALSE;
    }
    return res;
  }


  /**
   * Lists the customer's methods of type "card" and then "sepa_debit", returning the first listed
   * method that has a customer. A listing error for one type is logged and the next type is tried.
   * Null means neither type produced such a method.
   */
  private PaymentMethod searchPaymentMethodForCustomer(Customer customer) throws PaymentException {

    try {

      Map<String, Object> _params = new HashMap<>();
      _params.put("customer", customer.getId());

      List<String> searchMethods = Arrays.asList("card", "sepa_debit");
      PaymentMethod paymentMethod = null;
      for (String method : searchMethods) {
        // The same parameter map is reused, and only "type" changes between iterations.
        _params.put("type", method);

        //get current customer payments methods
        try {
          PaymentMethodCollection paymentMethods = PaymentMethod.list(_params);

          //get first method
          for (PaymentMethod pm : paymentMethods.getData()) {
            // Only the first element of each listing is considered.
            paymentMethod = pm;
            break;
          }

          if (paymentMethod != null && paymentMethod.getCustomer() != null) {
            return paymentMethod;
          }
        } catch (Exception ex) {
          logger.error("error retrieving payments " + method + " for customer.id=" + customer.getId(), ex);
        }
      }

      return null;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.findPaymentMethod, PaymentException.CONTEXT.stripe, "error finding valid payment method", ex);
    }

  }


  @Override
  public ISrPaymentMethod findValidPaymentMethod(SettingSubscription subscription) throws PaymentException {

    // retrievePaymentMethod throws instead of returning null. So the customer-wide search below
    // runs only when no method id is stored, and a stored but broken id surfaces as a
    // PaymentException.
    ISrPaymentMethod ret = getPaymentMethod(subscription);
    if (ret != null) {
      return ret;
    }

    //get setup customer
    Customer customer = retrieveCustomer(subscription);
    // retrieveCustomer throws when the subscription holds no customer id.
    PaymentMethod pm = searchPaymentMethodForCustomer(customer);
    if (pm != null) {
      return new StripePaymentMethod(pm);
    }
    return null;
  }


  @Override
  public ISrPaymentMethod getPaymentMethod(SettingSubscription subscription) throws PaymentException {
    try {

      // A blank stored id means no method, not an error.
      if (StringUtils.isBlank(subscription.getPaymentMethod())) {
        return null;
      }

      PaymentMethod pm = retrievePaymentMethod(subscription.getPaymentMethod());

      if (pm == null) {
        return null;
      }

      return new StripePaymentMethod(pm);

    } catch (PaymentException pe) {
      // Rethrown so the generic catch below does not wrap it a second time.
      throw pe;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.getPaymentMethod, PaymentException.CONTEXT.stripe, "error retrieving payment method", ex);
    }
  }


  /**
   * Validates the payment method through its Veldeza payment method type
   *
   * @param pm PaymentMethod to be validated
   * @return Boolean true if payment method is valid, false otherwise
   * @throws Exception if the payment method type cannot be resolved or validation fails
   */
  private Boolean isValidPaymentMethod(PaymentMethod pm) throws Exception {
    // Throws when the Stripe type has no mapping in the application's enum.
    SrPaymentMethodEnum method = SrPaymentMethodEnum.fromMethod(pm.getType(), PaymentGatewayEnum.STRIPE);
    return method.isValidPaymentMethod(new StripePaymentMethod(pm), true);
  }

  /**
   * Gives callers only methods that exist and are attached to a customer. Stripe errors, a null
   * result and a method without a customer all become PaymentException with code getPaymentMethod.
   */
  private PaymentMethod retrievePaymentMethod(String id) throws Exception {
    PaymentMethod pm = null;
    try {
      pm = PaymentMethod.retrieve(id);
    } catch (StripeException se) {
      throw new PaymentException(PaymentException.CODE.getPaymentMethod, PaymentException.CONTEXT.stripe, "error retrieving payment method: " + se.getMessage(), se);
    }
    if (pm == null) {
      throw new PaymentException(PaymentException.CODE.getPaymentMethod, PaymentException.CONTEXT.stripe, "payment method not found");
    } else if (pm.getCustomer() == null) {
      throw new PaymentException(PaymentException.CODE.getPaymentMethod, PaymentException.CONTEXT.stripe, "payment method has no customer");
    }
    return pm;
  }



  /**
   * Retrieval errors are not caught here and propagate unwrapped. A detach that fails because the
   * method is already unattached counts as success, and any other detach failure is wrapped as
   * removePaymentMethod.
   */
  @Override
  public Boolean removePaymentMethod(String paymentMethod) throws Exception {
    Boolean res = Boolean.FALSE;
    //detach old payment method from customer
    PaymentMethod pm = PaymentMethod.retrieve(paymentMethod);
    try {
      pm.detach();
      res = Boolean.TRUE;
    } catch (Exception ex) {
      // Both sides are lower-cased, so the match on Stripe's message text ignores case.
      if (
        ex.getLocalizedMessage().toLowerCase().contains("The payment method you provided is not attached to a customer so detachment is impossible".toLowerCase())
      ) {
        logger.warn("The payment method " + paymentMethod + " is not attached to a customer so detachment is impossible.");
        res = Boolean.TRUE;
      } else {
        String msg = "Failed detach payment_method=" + paymentMethod + " from customer";
        throw new PaymentException(PaymentException.CODE.removePaymentMethod, PaymentException.CONTEXT.stripe, msg, ex);
      }
    }
    return res;
  }

  private Boolean removePaymentMethod(SettingSubscription subscription) throws Exception {
    Boolean res = Boolean.FALSE;
    String payment_method = subscription.getPaymentMethod();
    if (!StringUtils.isBlank(payment_method)) {
      res = removePaymentMethod(payment_method);
    }
    return res;
  }


  /**
   * Follows checkout session to setup intent to payment method and stores their ids. A missing
   * session id throws. Any retrieval failure clears the session, setup intent and method ids and
   * returns normally.
   */
  @Override
  public void savePaymentDetails(SettingSubscription subscription) throws PaymentException {
    if (subscription.getSessionId() != null) {
      try {
        Session session = Session.retrieve(subscription.getSessionId());
        String setupIntentId = session.getSetupIntent();
        SetupIntent setupIntent = SetupIntent.retrieve(setupIntentId);
        String paymentMethodId = setupIntent.getPaymentMethod();

        //get payment method
        PaymentMethod paymentMethod = PaymentMethod.retrieve(paymentMethodId);

        //set setup intent information on subscription store
        subscription.setSetupIntent(setupIntentId);
        // The ids are written only after all three retrievals have succeeded.
        subscription.setPaymentMethod(paymentMethodId);

        //set payment type on subscription store
        try {
          // As in savePaymentMethod, an unmapped type clears payment type and funding but keeps
          // the ids.
          SrPaymentMethodEnum veldezaPaymentMethod = SrPaymentMethodEnum.fromMethod(paymentMethod.getType(), PaymentGatewayEnum.STRIPE);
          subscription.setPaymentType(veldezaPaymentMethod.getSrPaymentType().toString());
          subscription.setFunding(paymentMethod.getCard() != null ? paymentMethod.getCard().getFunding() : "");
        } catch (Exception ex) {
          //update payment related information
          subscription.setPaymentType(null);
          subscription.setFunding(null);
        }

      } catch (Exception e) {
        //reset payment details
        subscription.setSessionId(null);
        // Clearing the session id means a second call will throw until a new session is stored.
        subscription.setSetupIntent(null);
        subscription.setPaymentMethod(null);
      }
    } else {
      throw new PaymentException(PaymentException.CODE.savePaymentMethod, PaymentException.CONTEXT.stripe, "error saving payment details");
    }
  }


  @Override
  public Boolean validatePaymentMethod(ISrPaymentMethod paymentMethod) throws PaymentException {
    // Resolves the method's type back through its Stripe name, then lets that enum value decide
    // validity.
    SrPaymentMethodEnum method = SrPaymentMethodEnum.fromMethod(paymentMethod.getType().getPaymentMethod(), PaymentGatewayEnum.STRIPE);
    return method.isValidPaymentMethod(paymentMethod);
  }

  @Override
  public Boolean validatePaymentMethod(SettingSubscription subscription) throws PaymentException {
    Boolean isValid = Boolean.FALSE;

    String payment_method = subscription.getPaymentMethod();
    if (StringUtils.isNotBlank(payment_method)) {
      try {
        PaymentMethod paymentMethod = PaymentMethod.retrieve(payment_method);

        //check if valid payment method
        if (isValidPaymentMethod(paymentMethod)) {
          isValid = Boolean.TRUE;
        } else {
          //detach payment method from customer
          if (
            paymentMethod != null
          ) {
            try {
              paymentMethod.detach();
            } catch (Exception ex) {
              logger.error("Failed Stripe detach Payment.id=" + paymentMethod.getId() + " from customer", ex);
            }
          }
          isValid = Boolean.FALSE;
        }


      } catch (Exception e) {
        // Errors are logged rather than thrown, so callers see only FALSE.
        logger.error("Failed to retrive paymentMethod " + payment_method + " from Stripe", e);
      }
    }
    return isValid;
  }

  private Customer retrieveCustomer(SettingSubscription subscription) throws PaymentException {
    try {

      // A missing customer or id fails here and becomes a getCustomer PaymentException.
      String customerId = subscription.getCustomer().get("id").asText();

      Customer customer = Customer.retrieve(customerId);

      return customer;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.getCustomer, PaymentException.CONTEXT.stripe, "error retrieving customer", ex);
    }
  }

  @Override
  public ISrCustomer getCustomer(SettingSubscription subscription) throws PaymentException {
    try {
      Customer customer = retrieveCustomer(subscription);
      return new StripeCustomer(customer);
    } catch (PaymentException pe) {
      throw pe;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.getCustomer, PaymentException.CONTEXT.stripe, "error getting customer", ex);
    }
  }

  @Override
  public ISrCustomer updateCustomerData(Company company) throws PaymentException {
    // The subscription is read from the company's own settings, not passed in.
    ObjectNode setting = company.getSetting();
    SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);
    try {

      String customerId = subscription.getCustomer().get("id").asText();

      Customer customer = Customer.retrieve(customerId);

      // Pushes the company's current email, name, phone and description onto the existing Stripe
      // customer.
      customer = updateCustomer(company, customer);

      return new StripeCustomer(customer);
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.updateCustomer, PaymentException.CONTEXT.stripe, "error updating customer", ex);
    }
  }


  @Override
  public ISrPaymentContext buildPaymentContext(Company company) throws PaymentException {
    try {
      ObjectNode setting = company.getSetting();
      SettingSubscription subscription = CommonUtils.getSettingSubscription(setting);

      // A company without a stored customer id fails here and is wrapped as buildPaymentContext.
      String customerId = subscription.getCustomer().get("id").asText();
      Customer customer = Customer.retrieve(customerId);

      //update Stripe Customer information
      try {
        // Update failures are only logged, so stale customer data does not stop a payment context
        // from being built.
        customer = updateCustomer(company, customer);
      } catch (Exception ex) {
        logger.error("[StripeGateway] Error updating customer", ex);
      }

      PaymentMethod paymentMethod = null;
      // A stored method that cannot be retrieved or has no customer is logged, and the
      // customer-wide search is used instead.
      if (subscription.getPaymentMethod() != null) {
        String _id = subscription.getPaymentMethod();
        try {
          paymentMethod = retrievePaymentMethod(_id);
        } catch (Exception ex) {
          logger.error("[StripeGateway] Error: unable to retrieve payment_method for id=" + _id, ex);
        }
      }

      if (paymentMethod == null || paymentMethod.getCustomer() == null) {
        //try to retrieve valid payment method for customer
        paymentMethod = searchPaymentMethodForCustomer(customer);
      }

      // Returns null rather than throwing when the customer has no usable card or SEPA method.
      if (paymentMethod == null) {
        return null;
      }

      return StripePaymentContext.build(customer, paymentMethod);
    } catch (PaymentException pe) {
      throw pe;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.buildPaymentContext, PaymentException.CONTEXT.stripe, "error building payment context", ex);
    }
  }

  @Override
  public ISrPaymentReport pay(Company company, Payment_transaction credit, ISrPaymentContext paymentContext) throws PaymentException {
    try {
      // Validation runs before any charge; a mapping failure here surfaces as PaymentException.
      validatePaymentMethod(paymentContext.getPaymentMethod());

      String description = "Company: " + company.getId() + ", " + company.getEmail() + " - Abbonamento Veldeza";

      // The amount becomes cents with rounding, so 12.345 gives Math.round(1234.5) = 1235 and 0.5
      // gives 50. Confirm plus off-session asks Stripe to charge at once without the customer
      // present.
      PaymentIntentCreateParams createParams = new PaymentIntentCreateParams.Builder()
        .setCurrency("eur")
        .addPaymentMethodType(paymentContext.getPaymentMethodType().getPaymentMethod())
        .setAmount(Math.round(credit.getAmount() * 100))
        .setPaymentMethod(paymentContext.getPaymentMethodIdentifier())
        .setDescription(description)
        .setCustomer(paymentContext.getPayerIdentifier())
        .setConfirm(true)
        .setOffSession(true)
        .build();

      try {
        PaymentTransactionExtraInfo paymentExtraInfo = new PaymentTransactionExtraInfo(credit);
        // The idempotency key comes from the transaction's extra info, so retrying the same
        // transaction with its stored key lets Stripe return the first result instead of charging
        // again.
        RequestOptions opts = RequestOptions.builder()
          .setIdempotencyKey(paymentExtraInfo.getProperty(PaymentTransactionExtraInfo.Property.idempotencyKey, ""))
          .build();

        PaymentIntent paymentIntent = PaymentIntent.create(createParams, opts);
        StripePaymentReport report = new StripePaymentReport(paymentIntent);
        return report;
      } catch (CardException ceErr) {
        // A card error carries the failed PaymentIntent, which is added to the exception as JSON.
        PaymentIntent paymentIntent = ceErr.getStripeError().getPaymentIntent();
        String errorPaymentIntent = paymentIntent.toJson();

        String errorCode = ceErr.getCode();
        String errorMessage = ceErr.getMessage();

        // A decline code is appended, e.g. "Your card was declined.; decline_code:
        // insufficient_funds".
        if (StringUtils.isNotBlank(ceErr.getDeclineCode())) {
          errorMessage += "; decline_code: " + ceErr.getDeclineCode();
        }

        // Without a Stripe error code, a generic code is used and the full exception text is
        // appended for diagnosis.
        if (StringUtils.isBlank(errorCode)) {
          errorCode = "unmanaged_payment_error";
          errorMessage += "\nexception message: \n" + CommonUtils.exceptionMessage(ceErr, false);
        }

        // The full message joins the short message and the intent JSON. The short message and the
        // intent are also passed separately.
        String fullMessage = "%s\nPayment intent: \n%s".formatted(errorMessage, errorPaymentIntent);
        throw new PaymentException(errorCode, PaymentException.CONTEXT.stripe.name(), fullMessage, errorMessage, errorPaymentIntent);
      } catch (PaymentException pe) {
        // Keeps PaymentExceptions from the catches above from being rewrapped by the generic
        // handler.
        throw pe;
      } catch (Exception err) {
        try {
          String msg = err.getLocalizedMessage();

          String errorPaymentIntent = null;
          String errorCode;
          String errorMessage;
          // Handles errors whose text embeds a JSON body. The span from the first "{" to the last
          // "}" is parsed, and error.code, error.message and error.payment_intent are read from
          // it.
          if (msg.toLowerCase().contains("invalid response object from api: {")) {
            int istart = msg.indexOf("{");
            int iend = msg.lastIndexOf("}");
            String json = msg.substring(istart, iend + 1);
            com.fasterxml.jackson.databind.JsonNode obj = mapper.readTree(json);

            errorPaymentIntent = obj.get("error").get("payment_intent").asText("");
            errorCode = obj.get("error").get("code").asText();
            errorMessage = obj.get("error").get("message").asText();
          } else {
            // Any other error keeps its own message under the code "payment_error".
            errorMessage = err.getLocalizedMessage();
            //todo gestire alcuni casi specifici come "The latest version of the API has not been set"
            errorCode = "payment_error";
          }

          if (StringUtils.isBlank(errorCode)) {
            errorCode = "unmanaged_payment_error";
            errorMessage += "\nexception message: \n" + CommonUtils.exceptionMessage(err, false);
          }

          String fullMessage = errorMessage;
          if (StringUtils.isNotBlank(errorPaymentIntent)) {
            fullMessage += "\nPayment intent: \n" + errorPaymentIntent;
          }

          throw new PaymentException(errorCode, PaymentException.CONTEXT.stripe.name(), fullMessage, errorMessage, errorPaymentIntent);
        } catch (Exception ex) {
          String errorMessage = err.getLocalizedMessage();
          String errorCode = "unexpected_payment_error";
          throw new PaymentException(errorCode, PaymentException.CONTEXT.stripe.name(), errorMessage, errorMessage, "");
        }
      }
    } catch (PaymentException pe) {
      throw pe;
    } catch (Exception ex) {
      // Failures before the Stripe call, such as validation or building the parameters, end up
      // here with the code "pay".
      String errorMessage = ex.getLocalizedMessage();
      throw new PaymentException(PaymentException.CODE.pay.name(), PaymentException.CONTEXT.stripe.name(), errorMessage, errorMessage, "");
    }
  }

  @Override
  public ISrCustomer findValidCustomer(Company company) throws PaymentException {

    try {
      // Looks customers up by the company email; exactly one match is required.
      CustomerListParams _params = CustomerListParams.builder().setEmail(company.getEmail()).build();
      CustomerCollection _list = Customer.list(_params);
      if (_list == null || _list.getData().size() != 1) {
        // More than one match and no match throw with different messages, both with the code
        // findCustomer.
        if (_list != null && _list.getData().size() > 1) {
          throw new PaymentException(PaymentException.CODE.findCustomer, PaymentException.CONTEXT.stripe, "Found more the 1 Stripe customer for email=" + company.getEmail());
        } else {
          throw new PaymentException(PaymentException.CODE.findCustomer, PaymentException.CONTEXT.stripe, "Unable to find Stripe customer by email=" + company.getEmail());
        }
      }

      Customer _customer = _list.getData().get(0);
      return new StripeCustomer(_customer);
    } catch (PaymentException pe) {
      throw pe;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.findCustomer, PaymentException.CONTEXT.stripe, "error searching Stripe customer by email", ex);
    }
  }

  @Override
  public ISrPaymentReport checkPaymentStatus(Payment_transaction credit) throws PaymentException {

    try {
      PaymentTransactionExtraInfo paymentExtraInfo = new PaymentTransactionExtraInfo(credit);
      // The intent id is read from the nested "id" of the stored paymentIntent property,
      // defaulting to an empty string.
      String paymentIntentId = paymentExtraInfo.getNestedProperty(PaymentTransactionExtraInfo.Property.paymentIntent, "id", "");

      PaymentIntent paymentIntent = PaymentIntent.retrieve(paymentIntentId);

      if (paymentIntent == null) {
        throw new PaymentException(PaymentException.CODE.checkPaymentStatus, PaymentException.CONTEXT.stripe, "Stripe payment intent not found");
      }

      return new StripePaymentReport(paymentIntent);
    } catch (PaymentException pe) {
      throw pe;
    } catch (Exception ex) {
      throw new PaymentException(PaymentException.CODE.checkPaymentStatus, PaymentException.CONTEXT.stripe, "error checking Stripe payment status", ex);
    }
  }

  @Override
  public Boolean applyMinimumAmount(Payment_transaction credit) throws PaymentException {
    // Only positive amounts below the minimum are raised: 0.3 becomes 0.5 and returns TRUE. Zero,
    // negative amounts and amounts of 0.5 or more are left as they are and return FALSE.
    if (credit.getAmount() > 0 && credit.getAmount() < minimumAmountApplied) {
      credit.setAmount(minimumAmountApplied);
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }


}
