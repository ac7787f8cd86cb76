/*
 * Connects the platform to a marketplace web service for orders, buyer messages, feedback, the
 * category tree and stock listings, turning the service's XML replies into JSON with
 * XML.toJSONObject and mapping them onto the shared order, listing and category models. Read calls
 * go through rest, which appends login and token to a query-string endpoint and raises
 * MarketplaceException on HTTP or errorresponse failures. Bulk writes, meaning shipment updates
 * and listing imports, go through postXml as a multipart file upload. Orders are rebuilt on each
 * request from the new-sales and current-sales lists, with extra per-item and billing calls
 * filling categories, fees and shipping. Listing changes run in two asynchronous passes that share
 * the system bundle's async session data: the first pass submits the import and stores its id, and
 * later passes poll the import report until no page token remains.
 */
package com.veldeza.marketplace.rakuten_fr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.OrderHeadDriverInfo;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrderBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.getFeedback.GetFeedback_order_row;
import com.veldeza.marketplace.rakuten_fr.enums.CourierEnum;
import com.veldeza.marketplace.rakuten_fr.enums.OrderStatusEnum;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance carries the API host and courier table chosen at construction. The static methods
 * describe settings and editable properties without needing an instance.
 */
public class Rakuten_frDriver extends MarketplaceDriver {

  private static final Logger logger = LoggerFactory.getLogger(Rakuten_frDriver.class);

  /**
   * Result code specific to this driver, added to the shared names in MarketplaceDriver.RESULTS.
   */
  public static class PRICEMINISTER_RESULTS extends MarketplaceDriver.RESULTS {
    public static final String PRICEMINISTER_ERROR = "PRICEMINISTER_ERROR";
  }

  /**
   * Every rest and postXml URL starts from this host. The constructor swaps it for the sandbox
   * host when the credential's context is sandbox.
   */
  String apiServer = "https://ws.fr.shopping.rakuten.com";
  /**
   * Courier enum entries, keyed by the code that getMappedCourier returns. setOrdersShipment
   * consults them to decide which tracking fields to send.
   */
  Map<String,CourierEnum> validCouriers;

  public Rakuten_frDriver(CredentialBundle credentialBundle) throws Exception {
    super(credentialBundle);
    // The context must be non-null, because equals is called on it. Any value other than sandbox
    // keeps the production host.
    if (credentialBundle.credential.getContext().equals("sandbox")){
      apiServer = "https://ws.sandbox.priceminister.com";
    }
    validCouriers = CourierEnum.getMap();
  }

  // GLOBAL
  public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
    ParsedEntity ret = parsedEntity;
    Map<String, FieldSettingConstraint> fc = new HashMap<>();
    if (parsedEntity instanceof MarkupSetting){
      fc.put("accept_offer",new FieldSettingConstraint(false,false,false,true));
      fc.put("accept_offer_max",new FieldSettingConstraint(false,false,0.00,true));
      fc.put("accept_offer_min",new FieldSettingConstraint(false,false,0.00,true));
      fc.put("round_digit",new FieldSettingConstraint(true,false,0.00,true));
      fc.put("round_decimal_up",new FieldSettingConstraint(true,false,false,true));
      fc.put("include_paypal_fee",new FieldSettingConstraint(true,false,false,true));
      fc.put("paypal_fixed",new FieldSettingConstraint(true,false,0.00,true));
      fc.put("paypal_perc",new FieldSettingConstraint(true,false,0.00,true));
      fc.put("include_marketplace_fee",new FieldSettingConstraint(true,false,true,true));
      fc.put("include_vat_marketplace_fee",new FieldSettingConstraint(true,false,false,true));
      fc.put("include_vat_price",new FieldSettingConstraint(true,false,true,true));
      fc.put("use_lowest_price",new FieldSettingConstraint(false,false,false,true));
      fc.put("lowest_price_include_fee_before_check",new FieldSettingConstraint(false,false,false,true));
      fc.put("lowest_price_markup_fixed",new FieldSettingConstraint(false,false,0.00,true));
      fc.put("lowest_price_markup_perc_min",new FieldSettingConstraint(false,false,0.00,true));
      fc.put("lowest_price_step_fixed",new FieldSettingConstraint(false,false,0.00,true));
      fc.put("lowest_price_step_perc",new FieldSettingConstraint(false,false,0.00,true));
      fc.put("markup_fixed",new FieldSettingConstraint(true,false,0.00,true));
      fc.put("markup_perc",new FieldSettingConstraint(true,false,0.00,true));
      fc.put("vat_perc",new FieldSettingConstraint(true,false,0.00,true));
    } else if (parsedEntity instanceof PaymentSetting){
      fc.put("marketplace_rule",new FieldSettingConstraint(false,false,"",true));
      fc.put("payment_codes",new FieldSettingConstraint(false,false,new ArrayList<String>(),false));
      fc.put("paypal_autopay",new FieldSettingConstraint(false,false,false,true));
      fc.put("paypal_email",new FieldSettingConstraint(false,false,"",true));
      fc.put("payment_instruction",new FieldSettingConstraint(false,false,"",true));
    } else if (parsedEntity instanceof QuantitySetting){
      fc.put("is_fulfilled_by_marketplace",new FieldSettingConstraint(false,false,false,true));
      fc.put("quantity_mode",new FieldSettingConstraint(true,false,"",true));
      fc.put("quantity_fixed",new FieldSettingConstraint(true,false,0.0,true));
      fc.put("quantity_max",new FieldSettingConstraint(true,false,0.0,true));
      fc.put("quantity_random_max",new FieldSettingConstraint(true,false,0.0,true));
      fc.put("quantity_random_min",new FieldSettingConstraint(true,false,0.0,true));
    } else if (parsedEntity instanceof ShippingSetting){
      fc.put("marketplace_rule",new FieldSettingConstraint(false,false,"",true));
      fc.put("marketplace_fulfillment_channel",new FieldSettingConstraint(false,false,"",true));
      Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
      List<ShippingSettingDetail> details = new ArrayList<>();
      ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
      fcDetails.put("is_enabled",new FieldSettingConstraint(true,false,true,true));
      fcDetails.put("is_international",new FieldSettingConstraint(false,false,false,true));
      fcDetails.put("shipping_fee_in_product_price",new FieldSettingConstraint(true,false,true,true));
      fcDetails.put("delivery_days_from_catalog",new FieldSettingConstraint(true,false,false,true));
      fcDetails.put("fee_additional_from_catalog",new FieldSettingConstraint(true,false,false,true));
      fcDetails.put("shipping_fee_from_catalog",new FieldSettingConstraint(true,false,false,true));
      fcDetails.put("is_shipping_discount_option_national_promo",new FieldSettingConstraint(false,false,false,true));
      fcDetails.put("is_shipping_discount_option_international_promo",new FieldSettingConstraint(false,false,false,true));
      fcDetails.put("include_vat",new FieldSettingConstraint(true,false,false,true));
      // On the first detail, shipping_fee defaults to 0.10 and may not be blank. The alternative
      // details relax this below.
      fcDetails.put("shipping_fee",new FieldSettingConstraint(true,false,0.10,false));
      fcDetails.put("shipping_fee_additional",new FieldSettingConstraint(true,false,0.00,true));
      fcDetails.put("vat_perc",new FieldSettingConstraint(true,false,0.00,true));
      fcDetails.put("cod_cost",new FieldSettingConstraint(false,false,0.00,true));
      // SR_NONE is the default shipping code. listing2Xml leaves out the whole shipping block when
      // the first detail still carries it.
      fcDetails.put("shipping_code",new FieldSettingConstraint(true,false,"SR_NONE",false));
      fcDetails.put("shipping_discount_option_national",new FieldSettingConstraint(false,false,"",true));
      fcDetails.put("shipping_discount_option_international",new FieldSettingConstraint(false,false,"",true));
      fcDetails.put("delivery_days",new FieldSettingConstraint(true,false,0,true));
      // By default the first detail is limited to the FRANCE location, and its include list may
      // not be left blank.
      ArrayList<String> locations = new ArrayList<>();
      locations.add("FRANCE");
      fcDetails.put("include_locations",new FieldSettingConstraint(true,false,locations,false));
      fcDetails.put("exclude_locations",new FieldSettingConstraint(true,false,new ArrayList<>(),true));
      shippingSettingDetail.setFieldConstraints(fcDetails);
      details.add(shippingSettingDetail);

      Map<String, FieldSettingConstraint> _fcDetails = new HashMap<>();
      shippingSettingDetail = new ShippingSettingDetail();
      // Each constraint is copied into a new object. This way the overrides below change only the
      // alternative details and leave the first detail's constraints as they were.
      for(Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
        FieldSettingConstraint f = e.getValue();
        _fcDetails.put(e.getKey(), new FieldSettingConstraint(f.enabled,f.readonly,f.defaultValue, f.allowBlank));
      }

      // Alternative details start disabled, may omit a shipping code and default to a zero fee.
      _fcDetails.get("is_enabled").defaultValue = false;
      _fcDetails.get("shipping_code").allowBlank = true;
      _fcDetails.get("shipping_fee").defaultValue = 0.00;
      _fcDetails.get("shipping_fee_in_product_price").enabled = true;

      shippingSettingDetail.setFieldConstraints(_fcDetails);
      // The same detail instance is appended five times. The list therefore has six entries, and
      // entries two to six share one constraint map.
      details.add(shippingSettingDetail);
      details.add(shippingSettingDetail);
      details.add(shippingSettingDetail);
      details.add(shippingSettingDetail);
      details.add(shippingSettingDetail);
      ((ShippingSetting)parsedEntity).setDetails(details);
    } else if (parsedEntity instanceof TemplateSetting){
      fc.put("template",new FieldSettingConstraint(true,false,"",true));
    } else if (parsedEntity instanceof TitleSetting){
      fc.put("title_format",new FieldSettingConstraint(false,false,"",true));
      fc.put("title_first_upper_case",new FieldSettingConstraint(false,false,false,true));
    } else if (parsedEntity instanceof PolicySetting){
      fc.put("marketplace_rule",new FieldSettingConstraint(false,false,"",true));
      fc.put("return_policy",new FieldSettingConstraint(false,false,"",false));
      fc.put("return_days",new FieldSettingConstraint(false,false,0,false));
      fc.put("shipped_from_country",new FieldSettingConstraint(false,false,"",false));
      fc.put("shipped_from_description",new FieldSettingConstraint(false,false,"",false));
      fc.put("item_note",new FieldSettingConstraint(false,false,"",true));

    }
    ret.setFieldConstraints(fc);
    return ret;
  }

  // ORDER
  public static List<String> getUneditableProperties(String className) {
    List<String> ret = new ArrayList<>();
    if (className.equals(Order_head.class.getSimpleName())){
      ret.add("code");
      ret.add("status");
      ret.add("date_order");
      ret.add("date_payment");
      ret.add("price");
      ret.add("price_discount_markup");
      ret.add("shipping_price");
      ret.add("buyer_name");
      ret.add("buyer_email");
      ret.add("buyer_user_id");
      ret.add("buyer_address1");
      ret.add("buyer_zip");
      ret.add("buyer_city");
      ret.add("buyer_province");
      ret.add("buyer_country");
      ret.add("buyer_phone");
      ret.add("buyer_fiscal_code");
      ret.add("buyer_vat");
      ret.add("buyer_reference_1");
      ret.add("buyer_reference_2");
      ret.add("buyer_name_dd");
      ret.add("buyer_address1_dd");
      ret.add("buyer_zip_dd");
      ret.add("buyer_city_dd");
      ret.add("buyer_province_dd");
      ret.add("buyer_country_dd");
      ret.add("buyer_phone_dd");
      ret.add("courier_code");
      ret.add("tracking");
      ret.add("note");
    } else if (className.equals(Order_row.class.getSimpleName())){
      ret.add("title");
      ret.add("sku");
      ret.add("product_id");
      ret.add("quantity");
      ret.add("price");
      ret.add("price_total");
      ret.add("shipping_price");
      ret.add("marketplace_fee");
      ret.add("category_id");
      ret.add("category_name");
      ret.add("brand");
      ret.add("image_url");
    }
    return ret;
  }



  // CHECK CREDENTIALS
  public Boolean checkCredential() {
    // Fetching new sales doubles as the login probe: a reply containing a getnewsalesresult key
    // means the credentials worked.
    try {
      JSONObject response = rest("sales_ws?action=getnewsales&version=2017-08-07");
      return response.has("getnewsalesresult");
    } catch (MarketplaceException ex) {
      // The failure is recorded before deciding, so callers can read it whether false is returned
      // or the exception is rethrown.
      setFailureException(ex);
      // Rejected credentials and a missing mandatory parameter both come back from rest as
      // MarketplaceException messages. Only these two texts turn into false; every other
      // marketplace error propagates.
      if (ex.getOriginalMessage().contains("Incorrect login or password")) {
        return false;
      }
      if (ex.getOriginalMessage().contains("is mandatory")) {
        return false;
      }
      throw ex;
    } catch (RuntimeException ex) {
      setFailureException(ex);
      throw ex;
    }
  }

  //ORDERS
  public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
    // Builds a window from seven days ago up to now and passes it to the dated overload.
    Calendar cal = Calendar.getInstance();
    Date to = cal.getTime();
    cal.add(Calendar.DATE,-7);
    Date from = cal.getTime();
    return getOrders(systemBundle,from,to);
  }

  /**
   * Collects orders from two listings in turn, new sales first and then current sales, and appends
   * each sale's bundle to one list. Each sale costs extra calls inside getOrderBundle: one
   * getiteminfos call per item, plus a billing lookup for standby, accepted or sent orders.
   */
  public OrdersBundle getOrders(SystemBundle systemBundle ,Date fromDate, Date toDate) throws Exception {
    OrdersBundle ret = new OrdersBundle();
    ret.setOrderBundles(new ArrayList<>());

    JSONObject response = rest("sales_ws?action=getnewsales&version=2017-08-07");
    // The getJSONObject chain throws JSONException if the reply lacks getnewsalesresult or
    // response. From the sales level down, the MpUtils helpers read the data.
    JSONArray sales = MpUtils.getJSONArray(MpUtils.getObjIfSet(response.getJSONObject("getnewsalesresult").getJSONObject("response"),"sales"),"sale");
    int newSaleCount = sales.length();
    for (int i=0; i<newSaleCount; i++) {
      ret.getOrderBundles().add(getOrderBundle(sales.getJSONObject(i)));
    }

    response = rest("sales_ws?action=getcurrentsales&version=2017-08-07");
    sales = MpUtils.getJSONArray(MpUtils.getObjIfSet(response.getJSONObject("getcurrentsalesresult").getJSONObject("response"),"sales"),"sale");
    int currentSaleCount = sales.length();
    for (int i=0; i<currentSaleCount; i++) {
      ret.getOrderBundles().add(getOrderBundle(sales.getJSONObject(i)));
    }

    return ret;
  }

  /**
   * Finds one order by its purchase id by reloading the same recent sales as getOrders and
   * scanning them. The result holds at most one bundle and is empty when the code is not among
   * them.
   */
  public OrdersBundle getOrder(String orderId) throws Exception {
    OrdersBundle ret = new OrdersBundle();
    ret.setOrderBundles(new ArrayList<>());
    OrdersBundle passo = getOrders(null);
    for (OrderBundle orderBundle : passo.getOrderBundles()) {
      if (orderBundle.getOrder_head().getCode().equals(orderId)) {
        ret.getOrderBundles().add(orderBundle);
        break;
      }
    }
    return ret;
  }

  /**
   * Accepts each order row on the marketplace, with one acceptsale call per row keyed by the row's
   * transaction id. Problems are reported through the order head's status message instead of being
   * thrown, and the bundle is updated in place and returned.
   */
  public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle,OrdersBundle ordersBundle) throws Exception {
    OrdersBundle ret = ordersBundle;
    for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
      for (Order_row order_row : orderBundle.getOrder_rows()) {
        try {
          JSONObject response = rest("sales_ws?action=acceptsale&version=2010-09-20&itemid=" + order_row.getTransaction_id());
          String status = MpUtils.getStringIfSet(response.getJSONObject("saleacceptanceresult").getJSONObject("response"), "status");
          // A reply other than Accepted is not treated as an error when the head's existing
          // message already reports the item as captured or open.
          if (!status.equalsIgnoreCase("Accepted")) {
            String msg = orderBundle.order_head.getStatus_message();
            // IF THE STATUS IS ALREADY CORRECT
            if (msg.toLowerCase().replace(" ", "").contains("currentstatus:captured")) continue;
            if (msg.toLowerCase().replace(" ", "").contains("currentstatus:open")) continue;
            // ERROR
            msg += (msg.isEmpty() ? "" : "\n") + "Error during accepting order item: " + response.toString(4);
            orderBundle.order_head.setStatus_message(msg);
          }
        } catch (Exception ex) {
          String msg = CommonUtils.exceptionMessage(ex);
          // When the call fails because the item is already captured, open, emptied or closed, the
          // head status is refreshed from the item through updateOrderStatus instead of being
          // reported as a plain error. If that refresh also fails, its message is placed before
          // the original one.
          if (msg.toLowerCase().replace(" ","").contains("currentstatus:captured") || msg.toLowerCase().replace(" ","").contains("currentstatus:open") || msg.toLowerCase().replace(" ","").contains("currentstatus:emptied") || msg.toLowerCase().replace(" ","").contains("currentstatus:closed")) {
            try {
              updateOrderStatus(orderBundle,order_row);
            } catch(Exception ex1) {
              String msg1 = CommonUtils.exceptionMessage(ex1);
              orderBundle.order_head.setStatus_message(msg1 + "\n" +  msg);
            }
          } else {
            orderBundle.order_head.setStatus_message(msg);
          }
          // After the first exception, the remaining rows of this order are skipped and processing
          // moves on to the next order.
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Payment needs no marketplace call in this driver, so the bundle is returned untouched.
   */
  public OrdersBundle setOrdersPayment(SystemBundle systemBundle,OrdersBundle ordersBundle) throws Exception {
    return ordersBundle;
  }

  /**
   * Resolves the marketplace courier code for an order. The head's courier code is looked up in
   * the supplied map and that courier's code is used; otherwise the AUTRE entry's code is used.
   * For example, a null map, an unknown head code or a courier with a blank code all yield the
   * AUTRE code.
   */
  private String getMappedCourier(Map<String, Courier> couriers,Order_head orderHead) {
    String courierCode = "";
    if (couriers != null && couriers.containsKey(orderHead.getCourier_code())) {
      Courier courier = couriers.get(orderHead.getCourier_code());
      courierCode = courier.getCode();
    }
    if (StringUtils.isBlank(courierCode)) {
      courierCode = CourierEnum.AUTRE.getMpCode();
    }
    return courierCode;
  }

  /**
   * Sends shipment data for every row of every order in one XML upload to
   * importitemshippingstatus, then spreads any per-item errors back onto the order heads. Each
   * order's item fragment is stored as that order's request payload before it is added to the
   * shared document.
   */
  public OrdersBundle setOrdersShipment(SystemBundle systemBundle,OrdersBundle ordersBundle) throws Exception {

    DriverLogger driverLogger = getDriverLogger().orElse(DriverLogger.NOOP);

    OrdersBundle ret = ordersBundle;
    // Stays false when no order has rows. In that case nothing is posted and the bundle comes back
    // unchanged.
    Boolean atLeastOne = false;
    driverLogger.info("trying to set {} orders as shippded", ordersBundle.getOrderBundles().size());

    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n").append(MpUtils.getOpenXmlParam("items"));
    for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
      StringBuilder xmlItem = new StringBuilder();
      Order_head order_head = orderBundle.getOrder_head();
      for (Order_row order_row : orderBundle.getOrder_rows()) {

        driverLogger.info("adding info for order id {} with code {} for sku {}", order_head.getId(), order_head.getCode(), order_row.getSku());

        xmlItem.append(MpUtils.getOpenXmlParam("item"));
        xmlItem.append(MpUtils.getXmlParam("purchaseid", order_head.getCode()));
        xmlItem.append(MpUtils.getXmlParam("itemid", order_row.getTransaction_id()));
        // NORMAL shipping sends no carrier, the literal tracking number 1 and an empty tracking
        // URL, whatever courier the head names.
        if (order_head.getShipping_code().equalsIgnoreCase("NORMAL")) {
          driverLogger.info("order_head.shipping_code is NORMAL");
          xmlItem.append(MpUtils.getXmlParam("transporter", ""));
          xmlItem.append(MpUtils.getXmlParam("trackingnumber", "1"));
          xmlItem.append(MpUtils.getXmlParam("trackingurl ", ""));
        } else {
          // Other shipping types map the head's courier through getMappedCourier and then
          // validCouriers. The mapped code must exist in validCouriers, because the enum entry is
          // dereferenced below.
          String courierCode = getMappedCourier(ordersBundle.getCouriers(), order_head);
          CourierEnum courier = validCouriers.get(courierCode);
          String trackingUrl = "";
          String tracking = order_head.getTracking();
          JsonNode courierInfo = order_head.getCourier_info();
          // The tracking URL comes only from the head's courier_info JSON. Without that entry,
          // trackingUrl stays empty.
          if (courierInfo != null && courierInfo.has(Order_head.CourierInfoField.TRACKING_URL.getName())) {
            trackingUrl = courierInfo.get(Order_head.CourierInfoField.TRACKING_URL.getName()).asText();
          }
          // The carrier is left out in two cases: it needs a tracking URL that is missing, or its
          // getTrackingNumber value is 0 and the head has no tracking number. In that fallback the
          // head's tracking number is sent if present, else 1, and the URL is sent only if
          // present.
          if ((courier.isTrackingUrlMandatory() && StringUtils.isBlank(trackingUrl)) || (courier.getTrackingNumber() == 0 && StringUtils.isBlank(tracking))) {
            xmlItem.append(MpUtils.getXmlParam("transporter", ""));
            if (Strings.isNullOrEmpty(tracking)) {
              xmlItem.append(MpUtils.getXmlParam("trackingnumber", "1"));
            } else {
              xmlItem.append(MpUtils.getXmlParam("trackingnumber", tracking));
            }
            if (StringUtils.isNotBlank(trackingUrl)) {
              xmlItem.append(MpUtils.getXmlParam("trackingurl", trackingUrl));
            }
          } else {
            // Otherwise the mapped carrier code is sent. A courier whose getTrackingNumber value
            // is 1 gets the literal 1; any other value sends the head's own tracking number.
            xmlItem.append(MpUtils.getXmlParam("transporter", courierCode));
            if (StringUtils.isNotBlank(trackingUrl)) {
              xmlItem.append(MpUtils.getXmlParam("trackingurl", trackingUrl));
            }
            if (courier.getTrackingNumber() == 1) {
              xmlItem.append(MpUtils.getXmlParam("trackingnumber", "1"));
            } else {
              xmlItem.append(MpUtils.getXmlParam("trackingnumber", tracking));
            }
          }
        }
        xmlItem.append(MpUtils.getCloseXmlParam("item"));
        atLeastOne = true;
      }
      String itemPayload = xmlItem.toString();
      // The payload is saved for every order, even one with no rows, whose fragment is then empty.
      saveOrderHeadStatusPayloadRequest(order_head, itemPayload);
      xml.append(itemPayload);
    }
    xml.append(MpUtils.getCloseXmlParam("items"));
    if (atLeastOne) {
      // postXml sends the document as a multipart file. The reply is either an errorresponse or an
      // importresult whose status must be OK.
      JSONObject response = postXml(xml.toString(), "sales_ws?action=importitemshippingstatus", "2016-05-09");
      if (response.has("errorresponse")) {
        driverLogger.info("get an errorresponse. Payload was:\n{}", xml.toString());
        driverLogger.info("Response is:\n{}", response.toString(2));
        driverLogger.info("order_head.driver_info is:{}", ordersBundle.getOrderBundles().get(0).getOrder_head().getDriver_info().toPrettyString());

        // The error carries a headline (type, code and message) and a list of details. Details
        // naming an item are routed to that item's order; the others are shared by every order.
        JSONObject error = response.getJSONObject("errorresponse").getJSONObject("error");
        try {
          Map<String, List<String>> mapErrors = new HashMap<>();
          String errorMsg = error.get("type").toString() + " " + error.get("code").toString() + ": " + error.get("message").toString() + "\n";
          JSONArray details = MpUtils.getJSONArray(MpUtils.getObjIfSet(error, "details"), "detail");
          // Matches details of the form 'Article <id>: <text>'. For 'Article 12345 : a déjà été
          // expédié.', group 1 trims to 12345. Group 2 becomes 'a déjà été expédié' after trimming
          // and removing every dot. The id is then compared with row transaction ids.
          Pattern p = Pattern.compile(Pattern.quote("Article ") + "(.*?)" + Pattern.quote(":") + "(.*?)$");
          int l = details.length();
          for (int i = 0; i < l; i++) {
            Matcher m = p.matcher(details.getString(i));
            if (m.find()) {
              String orderCode = m.group(1).trim();
              String orderError = m.group(2).trim().replace(".", "");
              if (!mapErrors.containsKey(orderCode)) {
                mapErrors.put(orderCode, new ArrayList<>());
              }
              mapErrors.get(orderCode).add(orderError);
            } else {
              if (!mapErrors.containsKey("GenericError")) {
                mapErrors.put("GenericError", new ArrayList<>());
              }
              mapErrors.get("GenericError").add(details.getString(i));
            }
          }
          // Every order in the bundle gets the headline message and any generic details, even
          // orders whose items the response does not name.
          for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            Order_head order_head = orderBundle.getOrder_head();

            String statusMessage = errorMsg;
            if (mapErrors.containsKey("GenericError")) {
              statusMessage += "Generic error : " + mapErrors.get("GenericError").stream().collect(Collectors.joining(",")) + "\n";
            }
            for (Order_row order_row : orderBundle.getOrder_rows()) {
              String key = order_row.getTransaction_id();
              if (mapErrors.containsKey(key)) {
                // Once the message built so far contains 'a déjà été expédié', no further item
                // lines are added. The status refresh below still runs for each named item.
                if (!statusMessage.toLowerCase().contains("a déjà été expédié")) {
                  statusMessage += "Item " + key + " : " + mapErrors.get(key).stream().collect(Collectors.joining(",")) + "\n";
                }
                try {
                  // A named item triggers a fresh item lookup, so the head status follows the
                  // marketplace. A failed lookup has its message put in front of the status
                  // message.
                  updateOrderStatus(orderBundle, order_row);
                } catch (Exception ex1) {
                  String msg1 = CommonUtils.exceptionMessage(ex1);
                  statusMessage = msg1 + "\n" + statusMessage;
                }
              }
            }
            order_head.setStatus_message(statusMessage);
          }
        } catch (Exception ex) {
          exception("MP_APP_ERROR", "rest", error.toString());
        }
      } else if (!response.getJSONObject("importresult").getJSONObject("response").getString("status").equalsIgnoreCase("OK")) {
        exception("MP_APP_ERROR", "setOrdersShipment", "Response : " + response.toString(4));
      }
    }
    return ret;
  }

  /**
   * Mirrors setOrdersAcceptance using refusesale calls. A reply other than Refused is tolerated
   * only when the head message already reports the item as emptied. Exceptions naming a current
   * status refresh the head from the item, and the first exception stops the remaining rows of
   * that order.
   */
  public OrdersBundle setOrdersCancellation(SystemBundle systemBundle,OrdersBundle ordersBundle) throws Exception {
    OrdersBundle ret = ordersBundle;
    for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
      for (Order_row order_row : orderBundle.getOrder_rows()) {
        try {
          JSONObject response = rest("sales_ws?action=refusesale&version=2010-09-20&itemid=" + order_row.getTransaction_id());
          String status = MpUtils.getStringIfSet(response.getJSONObject("saleacceptanceresult").getJSONObject("response"), "status");
          if (!status.equalsIgnoreCase("Refused")) {
            String msg = orderBundle.order_head.getStatus_message();
            // IF THE STATUS IS ALREADY CORRECT
            if (msg.toLowerCase().replace(" ", "").contains("currentstatus:emptied")) continue;
            // ERROR
            msg += (msg.isEmpty() ? "" : "\n") + "Error during refusing order item: " + response.toString(4);
            orderBundle.order_head.setStatus_message(msg);
          }
        } catch (Exception ex) {
          String msg = CommonUtils.exceptionMessage(ex);
          if (msg.toLowerCase().replace(" ","").contains("currentstatus:captured") || msg.toLowerCase().replace(" ","").contains("currentstatus:open") || msg.toLowerCase().replace(" ","").contains("currentstatus:emptied") || msg.toLowerCase().replace(" ","").contains("currentstatus:closed")) {
            try {
              updateOrderStatus(orderBundle,order_row);
            } catch(Exception ex1) {
              String msg1 = CommonUtils.exceptionMessage(ex1);
              orderBundle.order_head.setStatus_message(msg1 + "\n" +  msg);
            }
          } else {
            orderBundle.order_head.setStatus_message(msg);
          }
          break;
        }
      }
    }
    return ret;
  }

  public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle,OrdersBundle ordersBundle) throws Exception {
    return ordersBundle;
  }

  /**
   * Collects the FEEDBACK log entries for every row of each order into a JSON document of the form
   * {"objects": [...]}, stored on the order head. A failure on any row of an order is logged and
   * leaves that order's feedbacks as they were; other orders still proceed.
   */
  public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle,GetFeedbackOrdersBundle ordersBundle) throws Exception {
    GetFeedbackOrdersBundle ret = ordersBundle;
    for (GetFeedbackOrderBundle orderBundle : ordersBundle.getOrderBundles()) {
      JSONArray srFeedbacks = new JSONArray();
      JSONObject srFeedbacksContainer = new JSONObject();
      try {
        for (GetFeedback_order_row order_row : orderBundle.getOrder_rows()) {
          JSONObject response = rest("sales_ws?action=getiteminfos&version=2017-08-07&itemid=" + order_row.getTransaction_id());
          JSONObject item = MpUtils.getObjIfSet(response.getJSONObject("getiteminfosresult").getJSONObject("response"), "item");
          JSONArray itemlogs = MpUtils.getJSONArray(item, "itemlog");
          int l = itemlogs.length();
          for (int i = 0; i < l; i++) {
            JSONObject itemlog = itemlogs.getJSONObject(i);
            if (MpUtils.getStringIfSet(itemlog, "itemlogcode").equalsIgnoreCase("FEEDBACK")) {
              JSONObject srFeedback = new JSONObject();
              srFeedback.put("feedback_date", string2Date(MpUtils.getStringIfSet(itemlog, "creationdate")));
              srFeedback.put("from_name", orderBundle.getOrder_head().getBuyer_name());
              srFeedback.put("feedback", MpUtils.getStringIfSet(itemlog, "description"));
              // The score is read from the item, not from the log entry, so every feedback on one
              // item shares it. A seller score of 2 gives negative true; a score of 3 or more
              // gives false.
              srFeedback.put("negative", MpUtils.getIntIfSet(item, "sellerscore") < 3);
              srFeedback.put("transaction_id", order_row.getTransaction_id());
              srFeedback.put("product_title", order_row.getTitle());
              srFeedback.put("sellerscore", MpUtils.getIntIfSet(item, "sellerscore"));
              srFeedbacks.put(srFeedback);
            }
          }
        }
        srFeedbacksContainer.put("objects", srFeedbacks);
        orderBundle.order_head.setFeedbacks(srFeedbacksContainer.toString(4));
      } catch (Exception ex) {
        logger.error("error on getFeedback for order_head {}",orderBundle.getOrder_head().getId(),ex);
      }
    }
    return ret;
  }




  /**
   * Marketplace timestamps are day/month/year-hour:minute strings with no seconds, read as
   * Europe/Rome local time.
   */
  private DateTimeFormatter json_formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy-HH:mm").withZone(ZoneId.of("Europe/Rome"));

  /**
   * Parses a marketplace timestamp into a Date. The shift to the system default zone keeps the
   * same instant, so the Date marks the Rome-time moment. A string in any other shape throws
   * DateTimeParseException.
   */
  private Date string2Date(String dateAsString) {
    ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateAsString,json_formatter);
    return Date.from(zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toInstant());
  }



  // CHANNEL CATEGORIES
  public List<Channel_category> getChannelCategories() {
    List<Channel_category> ret = new ArrayList<>();
    try {
      JSONObject response = rest("categorymap_ws?action=categorymap&version=2011-10-11");
      JSONArray mpCategories = MpUtils.getJSONArray(MpUtils.getObjIfSet(MpUtils.getObjIfSet(MpUtils.getObjIfSet(response, "categorymap"), "response"), "categories"), "category");
      Channel_category channel_category = new Channel_category();
      channel_category.setChannel(credentialBundle.channel.getId());
      channel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
      channel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
      channel_category.setIs_leaf(0);
      channel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
      channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
      channel_category.setCategory_level(0);
      ret.add(channel_category);
      for (int i = 0; i < mpCategories.length(); i++) {
        addChannelCategory(ret, mpCategories.getJSONObject(i), channel_category);
      }
      return ret;
    } catch (Exception ex) {
      throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", "", ex);
    }
  }

  /**
   * Adds one category and then its subcategories recursively, parent before children. The category
   * code serves as both id and name, and a node is a leaf only when it has no categories child.
   * Paths extend the parent's paths with the inherited separators: parent path id R and code A
   * give R, then catIdPathSep, then A.
   */
  private void addChannelCategory(List<Channel_category> channel_category_list, JSONObject mpCategory, Channel_category parent_channel_category) throws Exception {
    Channel_category channel_category = new Channel_category();
    channel_category.setChannel(credentialBundle.channel.getId());
    channel_category.setCategory_id(mpCategory.getString("code"));
    channel_category.setCategory_level(1);
    channel_category.setName(mpCategory.getString("code"));
    channel_category.setIs_leaf((mpCategory.has("categories") ? 0 : 1));
    channel_category.setParent_id(parent_channel_category.getCategory_id());
    channel_category.setPath_id(parent_channel_category.getPath_id() + catIdPathSep + mpCategory.getString("code"));
    channel_category.setPath_name(parent_channel_category.getPath_name() + catNamePathSep + mpCategory.getString("code"));
    channel_category_list.add(channel_category);
    if (mpCategory.has("categories")) {
      JSONArray mpCategories = MpUtils.getJSONArray(MpUtils.getObjIfSet(mpCategory, "categories"), "category");
      for (int i = 0; i < mpCategories.length(); i++) {
        addChannelCategory(channel_category_list, mpCategories.getJSONObject(i), channel_category);
      }
    }
  }



  // MESSAGES
  public List<Shop_message> getMessages(SystemBundle systemBundle,Date fromDate, Date toDate) throws Exception {
    List<Shop_message> ret = new ArrayList<>();
    OrdersBundle ordersBundle = getOrders(null);
    for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
      for (Order_row order_row : orderBundle.getOrder_rows()) {
        JSONObject response = rest("sales_ws?action=getiteminfos&version=2017-08-07&itemid=" + order_row.getTransaction_id());
        JSONObject item = MpUtils.getObjIfSet(response.getJSONObject("getiteminfosresult").getJSONObject("response"),"item");
        // MESSAGES
        JSONArray messages = MpUtils.getJSONArray(item,"message");
        int messageCount = messages.length();
        for (int i=0; i<messageCount; i++) {
          JSONObject message = messages.getJSONObject(i);
          Date date = string2Date(MpUtils.getStringIfSet(message,"senddate"));
          if (date.getTime()>=fromDate.getTime() && date.getTime()<=toDate.getTime()) {
            Shop_message shop_message = new Shop_message();
            shop_message.setMessage_date(date);
            shop_message.setMessage(MpUtils.getStringIfSet(message,"content"));
            shop_message.setFrom_name(MpUtils.getStringIfSet(message,"sender"));
            shop_message.setFrom_email(orderBundle.getOrder_head().getBuyer_email());
            shop_message.setTo_name(MpUtils.getStringIfSet(message,"recipient"));
            JSONObject message_info = new JSONObject();
            message_info.put("order_code",orderBundle.getOrder_head().getCode());
            message_info.put("transaction_id",order_row.getTransaction_id());
            message_info.put("product_title",order_row.getTitle());
            message_info.put("status", MpUtils.getStringIfSet(message,"status"));
            shop_message.setMessage_info(message_info.toString(4));
            ret.add(shop_message);
          }
        }
        // MAIL
        JSONArray mails = MpUtils.getJSONArray(item,"mail");
        int mailCount = mails.length();
        for (int i=0; i<mailCount; i++) {
          JSONObject mail = mails.getJSONObject(i);
          Date date = string2Date(MpUtils.getStringIfSet(mail,"senddate"));
          if (date.getTime()>=fromDate.getTime() && date.getTime()<=toDate.getTime()) {
            Shop_message shop_message = new Shop_message();
            shop_message.setMessage_id(MpUtils.getStringIfSet(mail,"mailid"));
            shop_message.setMessage_date(date);
            shop_message.setSubject(MpUtils.getStringIfSet(mail,"object"));
            shop_message.setMessage(MpUtils.getStringIfSet(mail,"content"));
            shop_message.setFrom_name(MpUtils.getStringIfSet(mail,"sender"));
            shop_message.setFrom_email(orderBundle.getOrder_head().getBuyer_email());
            shop_message.setTo_name(MpUtils.getStringIfSet(mail,"recipient"));
            JSONObject message_info = new JSONObject();
            message_info.put("order_code",orderBundle.getOrder_head().getCode());
            message_info.put("transaction_id",order_row.getTransaction_id());
            message_info.put("product_title",order_row.getTitle());
            message_info.put("status", MpUtils.getStringIfSet(mail,"status"));
            shop_message.setMessage_info(message_info.toString(4));
            ret.add(shop_message);
          }
        }
      }
    }
    return ret;
  }



  // LISTINGS
  public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {
    // Exactly one channel is required. An empty list or a list of more than one throws
    // IllegalArgumentException.
    if (channels.isEmpty() || channels.size() > 1) {
      throw new IllegalArgumentException("for rakuent_frDriver.getListing one and only one channel must be passed");
    } else {
      Channel channel = channels.get(0);
      ListingsBundle ret = new ListingsBundle();
      ret.setListingBundles(new ArrayList<>());
      DriverLogger driverLogger = getDriverLogger().get();
      // An empty token means the first page. Each reply's nexttoken, defaulting to empty when
      // absent, drives the next request, and the loop ends when a reply gives none.
      String nextToken = null;
      int call_number = 0;

      do {
        call_number++;
        String url;
        if (Strings.isNullOrEmpty(nextToken)) {
          url = "stock_ws?action=export&version=2018-06-29";
          driverLogger.info("first call to stock_ws");
        } else {
          url = "stock_ws?action=export&version=2018-06-29&nexttoken=" + nextToken;
          driverLogger.info("call {} to stock_ws with token {}", call_number, nextToken);
        }
        JSONObject fullResponse = rest(url);
        JSONObject response = fullResponse.optJSONObject("inventoryresult").optJSONObject("response");
        nextToken = response.optString("nexttoken", "");
        int countResults = response.getInt("nbresults");
        driverLogger.info("for call {} found {} offers", call_number, countResults);
        // Pages with zero results or with no advert array add nothing but still pass on their
        // token.
        if (countResults > 0) {
          JSONObject advertList = response.optJSONObject("advertlist");
          if (advertList != null) {
            JSONArray advert = advertList.optJSONArray("advert");
            if (advert != null) {
              advert.forEach(el -> {
                JSONObject obj = (JSONObject) el;
                ListingBundle lb = buildListingBundle(obj);
                lb.setChannel(channel);
                ret.getListingBundles().add(lb);
              });
            }
          }
        }
      } while (!Strings.isNullOrEmpty(nextToken));
      driverLogger.info("after all the calls we have {} offers", ret.getListingBundles().size());
      return ret;
    }

  }

  /**
   * Maps one exported advert to a listing (advert id, sku, price amount and stock) and a product
   * (reference as MPN, manufacturer as brand, barcode as EAN). Price and stock are parsed with
   * Double.valueOf, so a non-numeric value throws NumberFormatException.
   */
  private ListingBundle buildListingBundle(JSONObject optJSONObject) {
    Listing listing = new Listing();

    String listing_id = optJSONObject.optString("advertid");
    listing.setListing_id(listing_id);

    String sku = optJSONObject.optString("sku");
    listing.setSku(sku);

    Double price = Double.valueOf(optJSONObject.optJSONObject("price").optString("amount"));
    listing.setPrice(price);

    Double quantity = Double.valueOf(optJSONObject.optString("stock"));
    listing.setQuantity(quantity);

    ListingBundle res = new ListingBundle();
    res.setListing(listing);

    Product product = new Product();
    JSONObject productsummary = optJSONObject.optJSONObject("productsummary");
    if (productsummary != null) {
      JSONObject manufacturerref = productsummary.optJSONObject("manufacturerref");
      if (manufacturerref != null) {
        if (manufacturerref.has("reference")) {
          product.setMpn(manufacturerref.getString("reference"));
        }
        if (manufacturerref.has("manufacturer")) {
          product.setBrand(manufacturerref.getString("manufacturer")) ;
        }
      }
      // A barcode that reads as a positive number is written back with Long.toString. Zero,
      // negative or non-numeric values fall back to the raw field through getString.
      if (productsummary.has("barcode")) {
        long optBarcodeLong = productsummary.optLong("barcode");
        if (optBarcodeLong > 0L) {
          product.setEan(Long.toString(optBarcodeLong));
        } else {
          product.setEan(productsummary.getString("barcode"));
        }
      } else {
        System.out.println("no barcode?");
      }

    }
    res.setProduct(product);
    return res;
  }


  /**
   * Delegates to getListings, with the credential's own channel as the only channel.
   */
  public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
    return getListings(systemBundle,Collections.singletonList(credentialBundle.channel));
  }

  /**
   * Handles listing inserts, updates, closes and deletes asynchronously, in two passes keyed on
   * the system bundle's async session data. With no session data, it submits the batch, stores
   * {"requestId": id} and returns only listings whose message class is not none, such as those
   * that listing2Xml rejected before sending. Once session data is present, it reads the import
   * report instead. Synchronous mode always ends in a call to exception, and every failure is
   * passed to exception with MP_SYS_ERROR.
   */
  public ListingsBundle setListingsActions(SystemBundle systemBundle,ListingsBundle listingsBundle) throws Exception {
    // TEST MODE SIMULATION
    if (simulationMode) {
      return setListingsActions_simulation(systemBundle,listingsBundle);
    }

    ListingsBundle ret = new ListingsBundle();
    ret.setListingBundles(new ArrayList<>());
    ret.setIs_for_channel_only(true);

    try {
      // ASYNC MODE
      if (asyncMode) {
        // CREATE THE XML, SUBMIT THE LISTINGS AND STORE THE RETURNED REQUESTID
        if (systemBundle.getAsyncSessionData().isEmpty()) {
          String requestId = submitListings(listingsBundle);
          // An empty id means nothing was sent or the import was not accepted. The session data
          // then stays empty, so the next call submits again.
          if (!requestId.isEmpty()) {
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("requestId", requestId);
            systemBundle.setAsyncSessionData(asyncSessionData.toString());
            // Each listing records the import id as its batch id before the report is read.
            listingsBundle.getListingBundles().forEach(lb -> saveListingBatchId(lb.getListing(), requestId));
          }
          for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
            if (!listingBundle.getListing().getMessage_class().equals("none")) {
              ret.getListingBundles().add(listingBundle);
            }
          }
        }
        // TRY TO READ THE SUBMIT LISTING REPORT
        else {
          ret = readSubmitListingsReport(systemBundle,listingsBundle);
        }
      }
      // SYNC MODE
      else {
        // NOT SUPPORTED
        exception("MP_APP_ERROR", "setListingsActions", "Synchronous mode not supported");
      }
    } catch (Exception ex) {
      exception("MP_SYS_ERROR", "setListingsActions", ex);
    }
    return ret;
  }

  // WEB API
  protected JSONObject rest() {
    return this.rest("", null, null, null);
  }

  protected JSONObject rest(String endpoint) {
    return this.rest(endpoint, null, null, null);
  }

  protected JSONObject rest(String endpoint, JSONObject params) {
    return this.rest(endpoint, params, null, null);
  }

  protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload) {
    return this.rest(endpoint, params, payload, null);
  }

  /**
   * Sends one call to the marketplace and returns its XML reply converted to JSON. The endpoint
   * must already carry a query string, because login, token and params are appended with &. For
   * example, sales_ws?action=getnewsales becomes sales_ws?action=getnewsales&login=…&pwd=… after
   * the host. Without a payload the request is a GET unless method says otherwise. HTTP errors and
   * errorresponse replies both become MarketplaceException, whose message checkCredential and
   * readSubmitListingsReport inspect.
   */
  protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) {
    String target = apiServer + "/" + endpoint;
    String sUrl = target + "&login=" + encodeQueryValue(this.credentialBundle.getCredential().getUsername()) + "&pwd=" + encodeQueryValue(this.credentialBundle.getCredential().getToken());
    if (params != null) {
      // The counter advances only after a value has been appended. Any failure throws, so the loop
      // never repeats an index. Each value is the parameter's toString, URL-encoded as UTF-8.
      for (int i = 0; i < params.length();) {
        final String paramName = params.names().getString(i);
        try {
          String value = params.get(paramName).toString();
          try {
            sUrl += "&" + paramName + "=" + URLEncoder.encode(value, "UTF-8");
            i++;
          } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("unable to encode param " + paramName + " with value " + value + " doing " + method + " to endpoint " + endpoint, e);
          }
        } catch (JSONException e) {
          throw new RuntimeException("unable to load param " + paramName + " from params" + params + " doing " + method + " to endpoint " + endpoint, e);
        }
      }
    }

    URL url;
    try {
      url = new URL(sUrl);
    } catch (MalformedURLException e) {
      throw new RuntimeException("bad url: " + target, e);
    }
    HttpURLConnection conn;
    try {
      conn = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      throw new RuntimeException("Unable to connect to " + target, e);
    }
    // Timeouts come from the inherited connectionTimeout and communicationTimeout fields.
    // Redirects are not followed, so a 3xx reply falls into the error branch below.
    conn.setConnectTimeout(this.connectionTimeout);
    conn.setReadTimeout(this.communicationTimeout);

    conn.setUseCaches(false);
    conn.setDoOutput(true);
    conn.setInstanceFollowRedirects(false);
    try {
      // A non-empty payload switches the request to POST, or to the given method, with XML content
      // headers and a Content-Length of zero.
      if (payload != null && payload.length() > 0) {
        // the payload content itself is not sent, only an empty body
        String post = "";
        byte[] postData = post.getBytes(StandardCharsets.UTF_8);

        if (method != null && !method.isEmpty()) {
          conn.setRequestMethod(method.toUpperCase());
        } else {
          conn.setRequestMethod("POST");
        }
        conn.setRequestProperty("Accept", "text/xml; charset=utf-8");
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(postData);
      } else {
        if (method != null && !method.isEmpty()) {
          conn.setRequestMethod(method.toUpperCase());
        } else {
          conn.setRequestMethod("GET");
        }
      }
      // Any status outside 200–299 becomes MP_SYS_ERROR, with angle brackets in the error body
      // escaped as &lt; and &gt;.
      if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
        String errorMsg = MpUtils.getHttpErrorMessage(conn).replace("<","&lt;").replace(">","&gt;");
        throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", errorMsg);
      }
    } catch (IOException e) {
      throw new RuntimeException("Unable to send or receive data to " + target, e);
    }

    try {
      String sInput = getHttpResponseMessage(conn);
      JSONObject ret = XML.toJSONObject(sInput);
      // A 2xx reply can still be an application error. Its type, code, message and first detail
      // are joined as 'type code: message (detail)' into an MP_APP_ERROR.
      if (ret.has("errorresponse")) {
        JSONObject error = ret.getJSONObject("errorresponse").getJSONObject("error");
        String errorMsg = error.get("type").toString() + " " + error.get("code").toString() + ": " + error.get("message").toString() + " (" + MpUtils.getJSONArray(MpUtils.getObjIfSet(error, "details"), "detail").getString(0) + ")";
        throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".rest", errorMsg);
      }
      return ret;
    } catch (IOException ioe) {
      throw new RuntimeException("unable to read response doing " + method + " to endpoint " + endpoint, ioe);
    }
  }

  /**
   * URL-encodes a credential value as UTF-8. Because of String.valueOf, a null value is encoded as
   * the text null.
   */
  private static String encodeQueryValue(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("unable to encode query value", e);
    }
  }

  /**
   * Reads the whole reply body as ISO-8859-1 text, joins the lines with newlines and trims the
   * result. The connection is always disconnected afterwards, even when reading fails.
   */
  private static String getHttpResponseMessage(HttpURLConnection conn) throws IOException {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.ISO_8859_1))) {
      String message = "";
      String passo = "";
      while ((passo = br.readLine()) != null) {
        message += passo + "\n";
      }
      return message.trim();
    } finally {
      conn.disconnect();
    }
  }

  // SUBMIT
  private String submitListings(ListingsBundle listingsBundle) throws Exception {
    Boolean atLeastOneListing = false;
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n").append(MpUtils.getOpenXmlParam("items"));
    for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
      String xmlListing = listing2Xml(listingBundle);
      if (xmlListing.isEmpty()) {
        continue;
      }
      xml.append(xmlListing);

      // The payload is the XML fragment converted to JSON and re-serialised through Jackson before
      // it is saved on the listing.
      saveListingPayloadRequest(
          listingBundle.getListing(),
          new ObjectMapper()
              .readTree(XML.toJSONObject(xmlListing).toString())
              .toString());

      atLeastOneListing = true;
    }
    xml.append(MpUtils.getCloseXmlParam("items"));
    String ret = "";
    if (atLeastOneListing) {
      JSONObject response = postXml(xml.toString(), "stock_ws?action=genericimportfile&version=2015-02-02", "2015-02-02");
      try {
        if (response.getJSONObject("importresult").getJSONObject("response").getString("status").equalsIgnoreCase("OK")) {
          ret   = response.getJSONObject("importresult").getJSONObject("response").get("importid").toString();
        }
      } catch (Exception ex) {
        exception("MP_APP_ERROR", "submitListings", "Response : " + response.toString(4));
      }
    }
    return ret;
  }

  /**
   * Validates one listing and renders it as an item element. On validation failure it marks the
   * listing as a finished pre-send error and returns an empty string, which submitListings skips.
   * Errors accumulate one line each, so a listing can report several at once.
   */
  private String listing2Xml(ListingBundle listingBundle) throws Exception {
    StringBuilder xml = new StringBuilder();
    Listing listing = listingBundle.getListing();
    Product product = listingBundle.getProduct();
    ShippingSetting shippingSetting = listingBundle.getShippingSetting();

    String errorMessage = "";
    // Every action needs a SKU. Insert also needs an EAN, ISBN or MPN and a non-zero price.
    // Update, close and delete need the marketplace listing id.
    if (listing.getSku().isEmpty()) { errorMessage += "listing SKU is required\n"; }
    if (listing.getAction().equals("insert")) {
      if (product.getEan().isEmpty() && product.getIsbn().isEmpty() && product.getMpn().isEmpty()) {
        errorMessage += "product id (EAN|ISBN|MPN) is required\n";
      }
      if (listing.getPrice().doubleValue() == 0.0D) { errorMessage += "listing price is required\n"; }
    }
    if (((listing.getAction().equals("update")) || (listing.getAction().equals("close")) || (listing.getAction().equals("delete"))) &&
        (listing.getListing_id().isEmpty())) {
      errorMessage += "listing id is required\n";
    }
    if (!errorMessage.isEmpty()) {
      listing.setMessage_class("error");
      listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
      listing.setMessage_content(errorMessage);
      listing.setStatus("done");
      return "";
    }

    xml.append(MpUtils.getOpenXmlParam("item"));

    xml.append(MpUtils.getOpenXmlParam("attributes"));

    xml.append(MpUtils.getOpenXmlParam("product"));

    xml.append(MpUtils.getOpenXmlParam("attribute"));
    // The product is matched by barcode when an EAN or ISBN exists, EAN first. It is matched by
    // manufacturer reference only when both are empty.
    if (product.getEan().isEmpty() && product.getIsbn().isEmpty()) {
      xml.append(MpUtils.getXmlParam("key", "referencefabricant"));
      xml.append(MpUtils.getXmlParam("value", product.getMpn()));
    } else {
      xml.append(MpUtils.getXmlParam("key", "codebarres"));
      xml.append(MpUtils.getXmlParam("value", (product.getEan().isEmpty() ? product.getIsbn() : product.getEan())));
    }
    xml.append(MpUtils.getCloseXmlParam("attribute"));
    xml.append(MpUtils.getCloseXmlParam("product"));

    xml.append(MpUtils.getOpenXmlParam("advert"));

    xml.append(MpUtils.getOpenXmlParam("attribute"));
    xml.append(MpUtils.getXmlParam("key", "state"));
    ListingToBePublished ll = new ListingToBePublished(listing, product);
    Map<String,String> conditionCodeMap = new HashMap<String,String>();
    conditionCodeMap.put("like_new","10");
    conditionCodeMap.put("used_very_good","20");
    conditionCodeMap.put("used","30");
    conditionCodeMap.put("used_fairly_good","40");
    conditionCodeMap.put("refurbished_seller","30");
    conditionCodeMap.put("refurbished_manufacturer","30");

    // The lookup given to getMarketplaceCondition returns 0 for any code without an entry. Used
    // and both refurbished conditions all map to 30, so each of them also gets the
    // refurbished=true attribute below.
    String marketplaceConditionCode =  ll.getMarketplaceCondition(pc -> conditionCodeMap.getOrDefault(pc,"0"));
    xml.append(MpUtils.getXmlParam("value", marketplaceConditionCode));
    xml.append(MpUtils.getCloseXmlParam("attribute"));

    if ("30".equals(marketplaceConditionCode)) {
      xml.append(MpUtils.getOpenXmlParam("attribute"));
      xml.append(MpUtils.getXmlParam("key","refurbished"));
      xml.append(MpUtils.getXmlParam("value","true"));
      xml.append(MpUtils.getCloseXmlParam("attribute"));
    }

    xml.append(MpUtils.getOpenXmlParam("attribute"));
    xml.append(MpUtils.getXmlParam("key", "title"));
    xml.append(MpUtils.getXmlParamCData("value", product.getTitle()));
    xml.append(MpUtils.getCloseXmlParam("attribute"));
    String comment = "";
    // A positive delivery-day count on the listing wins over the product's. With neither, no
    // comment attribute is written.
    if (listing.getDelivery_days() != null && listing.getDelivery_days() > 0) {
      comment += "Jours de livraison: " + listing.getDelivery_days().toString();
    } else if (product.getDelivery_days() != null && product.getDelivery_days() > 0) {
      comment += "Jours de livraison: " + product.getDelivery_days().toString();
    }
    if (!comment.isEmpty()) {
      xml.append(MpUtils.getOpenXmlParam("attribute"));
      xml.append(MpUtils.getXmlParam("key", "comment"));
      xml.append(MpUtils.getXmlParam("value", comment));
      xml.append(MpUtils.getCloseXmlParam("attribute"));
    }

    xml.append(MpUtils.getOpenXmlParam("attribute"));
    xml.append(MpUtils.getXmlParam("key", "sellingPrice"));
    // The price is written with a decimal comma, so 19.99 becomes 19,99.
    xml.append(MpUtils.getXmlParam("value", listing.getPrice().toString().replace(".",",")));
    xml.append(MpUtils.getCloseXmlParam("attribute"));
    xml.append(MpUtils.getOpenXmlParam("attribute"));
    xml.append(MpUtils.getXmlParam("key", "qty"));
    // Close and delete always send quantity 0. Other actions send the quantity truncated to an
    // integer, so 3.7 gives 3.
    xml.append(MpUtils.getXmlParam("value", ((listing.getAction().equals("close")) || (listing.getAction().equals("delete"))) ? "0" : Integer.valueOf(listing.getQuantity().intValue()).toString()));
    xml.append(MpUtils.getCloseXmlParam("attribute"));
    xml.append(MpUtils.getOpenXmlParam("attribute"));
    xml.append(MpUtils.getXmlParam("key", "sellerReference"));
    xml.append(MpUtils.getXmlParam("value", listing.getSku()));
    xml.append(MpUtils.getCloseXmlParam("attribute"));

    xml.append(MpUtils.getCloseXmlParam("advert"));

    // Shipping is sent only for insert and update, and only when the first detail's code is not
    // SR_NONE, the default set in getSettingKeys.
    if (((listing.getAction().equals("insert")) || (listing.getAction().equals("update"))) && (shippingSetting.getDetails().size() > 0) &&
        (!shippingSetting.getDetails().get(0).getShipping_code().equals("SR_NONE"))) {
      xml.append(MpUtils.getOpenXmlParam("shipping"));
      xml.append(MpUtils.getOpenXmlParam("configuration"));
      HashMap<String,List<ShippingSettingDetail>> zoneDictionary = new HashMap<>();
      HashMap<String,String> price_shippingDictionary = new HashMap<>();
      HashMap<String,String> fee_additionalDictionary = new HashMap<>();
      // Detail positions are passed to getPrice_shipping and getFee_additional as 1-based numbers.
      // Enabled details are grouped under each included location, and their prices are stored
      // under location plus shipping code: FRANCE with code X gives the key FRANCEX. Zero or
      // negative amounts are not stored.
      for (Integer idx = Integer.valueOf(1); idx.intValue() <= shippingSetting.getDetails().size(); idx = Integer.valueOf(idx.intValue() + 1)) {
        ShippingSettingDetail shippingSettingDetail = shippingSetting.getDetails().get(idx.intValue() - 1);
        if (shippingSettingDetail.getIs_enabled()) {
          String price_shipping = Double.toString(listing.getPrice_shipping(idx));
          String price_shipping_additional = Double.toString(listing.getFee_additional(idx));
          for (String zone : shippingSettingDetail.getInclude_locations()) {
            List<ShippingSettingDetail> shippingSettingDetails = zoneDictionary.containsKey(zone) ? zoneDictionary.get(zone) : new ArrayList<>();
            shippingSettingDetails.add(shippingSettingDetail);
            zoneDictionary.put(zone, shippingSettingDetails);
            if (listing.getPrice_shipping(idx) > 0.0D) {
              price_shippingDictionary.put(zone + shippingSettingDetail.getShipping_code(), price_shipping);
            }
            if (listing.getFee_additional(idx) > 0.0D) {
              fee_additionalDictionary.put(zone + shippingSettingDetail.getShipping_code(), price_shipping_additional);
            }
          }
        }
      }
      // Zones are written in HashMap iteration order, which is unspecified; within a zone, details
      // keep their setting order. Each type gets authorization 1, and gets leader_price or
      // follower_price only when a positive amount was stored for its key.
      for (Map.Entry<String,List<ShippingSettingDetail>> zoneEntry : zoneDictionary.entrySet()) {
        String zone = zoneEntry.getKey();
        xml.append(MpUtils.getOpenXmlParam("zone"));
        xml.append(MpUtils.getXmlParam("name", zone));
        for (ShippingSettingDetail shippingSettingDetail : zoneEntry.getValue()) {
          xml.append(MpUtils.getOpenXmlParam("type"));
          xml.append(MpUtils.getXmlParam("name", shippingSettingDetail.getShipping_code()));
          xml.append(MpUtils.getXmlParam("authorization", "1"));
          if (price_shippingDictionary.containsKey(zone + shippingSettingDetail.getShipping_code())) {
            xml.append(MpUtils.getXmlParam("leader_price", price_shippingDictionary.get(zone + shippingSettingDetail.getShipping_code())));
          }
          if (fee_additionalDictionary.containsKey(zone + shippingSettingDetail.getShipping_code())) {
            xml.append(MpUtils.getXmlParam("follower_price", fee_additionalDictionary.get(zone + shippingSettingDetail.getShipping_code())));
          }
          xml.append(MpUtils.getCloseXmlParam("type"));
        }
        xml.append(MpUtils.getCloseXmlParam("zone"));
      }
      xml.append(MpUtils.getCloseXmlParam("configuration"));

      // For example, 1.25 with unit kg or with no unit gives 1250. Any other unit is taken as
      // grams already and only truncated, so 500.7 gives 500.
      if (product.getWeight() > 0.0D) {
        Double w = product.getWeight();
        // weight in grams, kg assumed when no unit is set
        if (StringUtils.isBlank(product.getWeight_um()) || product.getWeight_um().equalsIgnoreCase("kg")) {
          w = w * 1000.0D;
        }
        Integer iw = w.intValue();
        xml.append(MpUtils.getXmlParam("package_weight", iw.toString()));
      }
      xml.append(MpUtils.getCloseXmlParam("shipping"));
    }
    xml.append(MpUtils.getCloseXmlParam("attributes"));

    xml.append(MpUtils.getCloseXmlParam("item"));
    return xml.toString();
  }

  /**
   * Renders one multipart/form-data text part: the boundary line, a Content-Disposition header
   * with the field name, a blank line, then the value. Each line ends with CRLF.
   */
  private String getRawPostParam(String boundaryString, String name, String value) throws Exception {
    return "--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n" + "\r\n" + value + "\r\n";
  }

  /**
   * Uploads an XML document as a multipart form in which the login, pwd and version fields come
   * before a file part named file, then returns the reply parsed from XML to JSON. Unlike rest, it
   * does not check for errorresponse; callers inspect errorresponse or importresult themselves.
   */
  private JSONObject postXml(String xml, String endpoint, String version) throws Exception {
    String sUrl = apiServer + "/" + endpoint;
    URL url = new URL(sUrl);
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

    // A random UUID without dashes, prefixed by four dashes, makes a clash between the boundary
    // and the XML content unlikely.
    String boundaryString = "----" + UUID.randomUUID().toString().replace("-", "");
    String stringOutputBuffer = new String();
    stringOutputBuffer += getRawPostParam(boundaryString, "login", this.credentialBundle.getCredential().getUsername());
    stringOutputBuffer += getRawPostParam(boundaryString, "pwd", this.credentialBundle.getCredential().getToken());
    stringOutputBuffer += getRawPostParam(boundaryString, "version", version);
    stringOutputBuffer = stringOutputBuffer + "--" + boundaryString + "\r\n";
    stringOutputBuffer = stringOutputBuffer + "Content-Disposition: form-data; name=\"file\"; filename=\"file.txt\"" + "\r\n" + "Content-Type: text/plain" + "\r\n" + "\r\n";
    stringOutputBuffer = stringOutputBuffer + xml;
    // The closing boundary ends with two extra dashes, which marks the last part.
    stringOutputBuffer = stringOutputBuffer + "\r\n--" + boundaryString + "--\r\n";

    if (this.credentialBundle.getCredential().getId().equals(41395L) && xml.contains("F_0009_8360820")) {
      getDriverLogger().get().info("xml for F_0009_8360820:\n{}\n",xml);
    }

    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);
    try (OutputStream outputStreamToRequestBody = conn.getOutputStream()) {
      // The body is encoded with the platform default charset through getBytes().
      outputStreamToRequestBody.write(stringOutputBuffer.getBytes());
      outputStreamToRequestBody.flush();
    }

    // Non-2xx replies are passed to exception with the HTTP error text.
    if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
      exception("MP_SYS_ERROR", "postXml", MpUtils.getHttpErrorMessage(conn));
    }

    String sInput = getHttpResponseMessage(conn);
    return XML.toJSONObject(sInput);
  }

  /**
   * Reads the import report named by the stored request id, page by page, and returns the listings
   * it settles. While the marketplace is still processing the file, it returns at once with the
   * session data intact, so a later call polls again from the first page. Reaching the last page
   * clears the session data.
   */
  private ListingsBundle readSubmitListingsReport(SystemBundle systemBundle,ListingsBundle listingsBundle) throws Exception {

    ListingsBundle ret = new ListingsBundle();
    ret.setListingBundles(new ArrayList<>());

    try {
      JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());

      String requestId = asyncSessionData.getString("requestId");
      String nexttoken = "";

      // TIMEOUT (ONE HOUR)
      Long timeout = (new Date().getTime() + 3600000L);

      // LOOP TO READ ALL RESULTS
      while (!systemBundle.getAsyncSessionData().isEmpty()) {
        if (new Date().getTime() >= timeout) {
          exception("MP_SYS_ERROR", "readSubmitListingsReport", "Timeout");
        }

        // DO THE CALL
        JSONObject params = new JSONObject();
        params.put("fileid", requestId.trim());
        if (!nexttoken.isEmpty()) {
          params.put("nexttoken", nexttoken);
        }

        getDriverLogger().get().info("We try to get submit listing report for fileid '{}'", requestId);

        // A report not yet known to the marketplace is retried with a growing pause of i times 5
        // seconds. Attempts 1 to 9 wait 5, 10 and so on up to 45 seconds, 225 seconds in total,
        // and the tenth such failure is rethrown.
        int i = 0;
        JSONObject response = null;
        doTheCall:
          while (true) {
            try {

              i++;

              response = rest("stock_ws?action=genericimportreport&version=2017-02-10", params);
              // we do the call successfully, we leave the while loop
              break doTheCall;

            } catch (MarketplaceException e) {
              // if the file is not found yet, wait and try again
              if (e.getOriginalMessage().contains("Could not find the following fileId") && i < 10) {
                int secondsToWait = i * 5 * 1000;
                getDriverLogger().get().info("We get a '{}' error while reading submit listing report... we wait {} second and retry", e.getOriginalMessage(), (secondsToWait / 1000));
                try {
                  Thread.sleep(secondsToWait);
                } catch (InterruptedException ie) {
                  throw new RuntimeException(ie);
                }
              } else {
                // here in case of Could not find the following fileId happen 10 times or other kind of error
                throw e;
              }
            }
          }

        // File status words are compared in lower case. traité means processed and is read below.
        // reçu, en attente and m.à.j. en cours mean the file is still in progress, and the method
        // returns what has been gathered so far. Any other status is raised with the full reply.
        String status = response.getJSONObject("genericimportreportresult").getJSONObject("response").getJSONObject("file").getString("status");
        switch (status.toLowerCase()) {
          case "traité":
            break;
          case "reçu":
          case "en attente":
          case "m.à.j. en cours":
            return ret;
          default:
            exception("MP_APP_ERROR", "readSubmitListingsReport", "Response : " + response.toString(4));
            break;
        }

        // FILL THE DICTIONARY WITH LISTING BUNDLES
        HashMap<String, ListingBundle> listingDictionary = new HashMap<>();
        for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
          listingDictionary.put(listingBundle.getListing().getSku(), listingBundle);
        }
        // GET THE INFO
        JSONArray results = MpUtils.getJSONArray(response.getJSONObject("genericimportreportresult").getJSONObject("response"), "product");
        Integer resultIndex = 0;
        Integer resultCount = results.length();
        while (resultIndex.intValue() < resultCount.intValue()) {
          JSONObject result = results.getJSONObject(resultIndex.intValue());
          if ((result.has("sku")) && (listingDictionary.containsKey(result.getString("sku")))) {
            ListingBundle listingBundle = listingDictionary.get(result.getString("sku"));
            ret.getListingBundles().add(listingBundle);
            Listing listing = listingBundle.getListing();
            listing.setStatus("done");
            // A processed row gives the listing its marketplace id from aid, and setListingUrl
            // then builds its offer URL.
            if (result.getString("status").equalsIgnoreCase("traité")) {
              listing.setListing_id(result.get("aid").toString());
              setListingUrl(listing);
            } else if (result.getString("status").equalsIgnoreCase("erreur")) {
              String message_content = "";
              JSONArray errors = MpUtils.getJSONArray(MpUtils.getObjIfSet(result, "errors"), "error");
              // Each error adds a line of the form 'code: key - text', and the last code read
              // becomes the message code. Code 60 makes the listing fatal and stops reading
              // further errors.
              for (int j = 0; j < errors.length(); j++) {
                JSONObject error = errors.getJSONObject(j);
                message_content = message_content + MpUtils.getStringIfSet(error, "error_code") + ": " + MpUtils.getStringIfSet(error, "error_key") + " - " + MpUtils.getStringIfSet(error, "error_text") + "\n";
                listing.setMessage_code(MpUtils.getStringIfSet(error, "error_code"));
                if (listing.getMessage_code().equals("60")) {
                  message_content = message_content + System.lineSeparator() + "the product doesn't exists on Rackuten and can't be created, this is a permanent error";
                  listing.setMessage_class("fatal");
                  break;
                }
                listing.setMessage_class("error");
              }

              listing.setMessage_content(message_content);
            } else {
              listing.setMessage_class("error");
              listing.setMessage_content("Unknown error: " + result.toString(4));
            }
            // Every matched row, whatever its status, is saved as the listing's response payload.
            saveListingPayloadResponse(listing, result.toString());
          }
          resultIndex = Integer.valueOf(resultIndex.intValue() + 1);
        }
        nexttoken = MpUtils.getStringIfSet(response.getJSONObject("genericimportreportresult").getJSONObject("response"), "nexttoken");
        // On the last page, listings the report never mentioned are marked done and returned, with
        // the SKU as their id when they have none. Listings already done, such as pre-send rejects
        // or rows handled above, are not added again.
        if (nexttoken.isEmpty()) {
          // Clearing the session data ends the loop and makes the next setListingsActions call
          // submit a new batch.
          systemBundle.setAsyncSessionData("");
          for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
            Listing listing = listingBundle.getListing();
            if (!listing.getStatus().equals("done")) {
              listing.setStatus("done");
              if (Strings.isNullOrEmpty(listing.getListing_id())) {
                listing.setListing_id(listing.getSku());
              }
              ret.getListingBundles().add(listingBundle);
            }
          }
        }
      }
      return ret;
    } catch (Exception ex) {
      exception("MP_SYS_ERROR", "readSubmitListingsReport", ex);
      return ret;
    }
  }


  /**
   * Builds the public offer page address from the marketplace listing id.
   */
  private void setListingUrl(Listing listing) throws Exception {
    listing.setUrl("https://fr.shopping.rakuten.com/offer?action=desc&aid="+listing.getListing_id());
  }


  // HELPERS
  private void getOrderItemInfos(Order_row order_row) throws Exception {
    try {
      JSONObject response = rest("sales_ws?action=getiteminfos&version=2017-08-07&itemid=" + order_row.getTransaction_id());
      JSONObject info = MpUtils.getObjIfSet(MpUtils.getObjIfSet(response.getJSONObject("getiteminfosresult").getJSONObject("response"), "item"), "product");
      order_row.setCategory_id(MpUtils.getStringIfSet(info, "topic").trim());
      order_row.setCategory_name(order_row.getCategory_id());
      order_row.setBrand(MpUtils.getStringIfSet(info, "caption"));
      order_row.setImage_url(MpUtils.getStringIfSet(MpUtils.getObjIfSet(info, "image"), "url"));
    } catch(Exception ex) {
    }
  }
  /**
   * Re-reads one item from the marketplace and sets the head status by the same rules as order
   * import, starting from standby. It then adds a FORCE_UPDATE_STATUS note quoting the item data
   * to the head's driver info. The acceptance, refusal and shipment methods call it when the
   * marketplace reports an item as already in another state.
   */
  private void updateOrderStatus(OrderBundle orderBundle,Order_row order_row) throws Exception{
    // UPDATE THE OH STATUS FROM THE MARKETPLACE ITEM STATUS
    JSONObject response = rest("sales_ws?action=getiteminfos&version=2017-08-07&itemid=" + order_row.getTransaction_id());
    JSONObject item = MpUtils.getObjIfSet(response.getJSONObject("getiteminfosresult").getJSONObject("response"), "item");
    String ohStatus = "standby";
    ohStatus = getOrderHeadStatus(item, ohStatus);

    orderBundle.getOrder_head().setStatus(ohStatus);

    OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(orderBundle.getOrder_head());
    driver_info.setSubProperty(OrderHeadDriverInfo.Property.FORCE_UPDATE_STATUS,"Set Orders not valid: order "+order_row.getTransaction_id()+" status has been modified by marketplace: "+item.toString());
  }
  /**
   * Adds billing data to each matching row: the shipping sale price, and a marketplace fee that
   * sums item and shipping commissions with their VAT, so 1.00 + 0.20 + 0.50 + 0.10 gives 1.80.
   * Each row's shipping is also added to the head's price and shipping price. The head price
   * therefore ends up as the item totals set by getOrderBundle plus shipping. Failures are logged,
   * and rows already updated keep their values.
   */
  private void getOrderBillingInfos(OrderBundle orderBundle) throws Exception {
    try {
      JSONObject response = rest("sales_ws?action=getbillinginformation&version=2016-03-16&purchaseid=" + orderBundle.getOrder_head().getCode());
      JSONArray items = MpUtils.getJSONArray(response.getJSONObject("getbillinginformationresult").getJSONObject("response").getJSONObject("billinginformation").getJSONObject("items"), "item");
      int k = items.length();
      for (int j = 0; j < k; j++) {
        JSONObject item = items.getJSONObject(j);
        for (Order_row order_row : orderBundle.getOrder_rows()) {
          if (!order_row.getTransaction_id().equals(MpUtils.getStringIfSet(item, "itemid")))
            continue;
          order_row.setShipping_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(item, "shippingsaleprice"), "amount"));

          Double itemcommission = MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(item, "itemcommissionexcltax"), "amount") + MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(item, "itemcommissionvat"), "amount");
          Double shippingcommission = MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(item, "shippingcommissionexcltax"), "amount") + MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(item, "shippingcommissionvat"), "amount");
          order_row.setMarketplace_fee(itemcommission + shippingcommission);
          // ADD THE SHIPPING PRICE TO THE ORDER HEAD PRICE
          orderBundle.getOrder_head().setPrice(orderBundle.getOrder_head().getPrice() + order_row.getShipping_price());
          orderBundle.getOrder_head().setShipping_price(orderBundle.getOrder_head().getShipping_price() + order_row.getShipping_price());
          // Stops at the first row with this item id, so each billing item is applied at most
          // once.
          break;
        }
      }
    } catch(Exception ex) {
      logger.error("error during getOrderBillingInfos",ex);
    }
  }


  /**
   * Turns one sale element into an order bundle. Head fields come from the purchase and the
   * delivery address, and there is one row per item. Then the status is set, and billing data is
   * added for standby, accepted or sent orders. The raw sale is kept as the order entry of the
   * head's driver info.
   */
  private OrderBundle getOrderBundle(JSONObject sale) throws Exception {
    OrderBundle ret = new OrderBundle();

    List<Order_row> order_rows = new ArrayList<>();
    Order_head order_head = new Order_head();
    ret.setOrder_head(order_head);
    ret.setOrder_rows(order_rows);

    // LOAD THE DRIVER INFO
    ObjectNode driver_info = null;
    ObjectMapper mapper = new ObjectMapper();
    if (order_head.getDriver_info() == null) {
      driver_info = mapper.createObjectNode();
    } else {
      driver_info = (ObjectNode) mapper.readTree(mapper.writeValueAsString(order_head.getDriver_info()));
    }
    // SET THE SALE DRIVER INFO
    driver_info.put("order", sale.toString());
    // SAVE THE DRIVER INFO
    order_head.setDriver_info(mapper.writeValueAsString(driver_info));

    JSONObject deliveryinformation = MpUtils.getObjIfSet(sale,"deliveryinformation");
    JSONObject deliveryaddress = MpUtils.getObjIfSet(deliveryinformation,"deliveryaddress");
    order_head.setCode(MpUtils.getStringIfSet(sale,"purchaseid"));
    order_head.setDate_order(string2Date(MpUtils.getStringIfSet(sale, "purchasedate")));
    order_head.setShipping_code(MpUtils.getStringIfSet(deliveryinformation, "shippingtype"));
    order_head.setBuyer_user_id(MpUtils.getStringIfSet(deliveryinformation, "purchasebuyerlogin"));
    order_head.setBuyer_email(MpUtils.getStringIfSet(deliveryinformation, "purchasebuyeremail"));
    // The buyer name is built as last name, a space, then first name.
    order_head.setBuyer_name(MpUtils.getStringIfSet(deliveryaddress, "lastname")+" "+MpUtils.getStringIfSet(deliveryaddress, "firstname"));
    // BUYER ADDRESS
    order_head.setBuyer_address1(MpUtils.getStringIfSet(deliveryaddress, "address1"));
    order_head.setBuyer_address2(MpUtils.getStringIfSet(deliveryaddress, "address2"));
    order_head.setBuyer_zip(MpUtils.getStringIfSet(deliveryaddress, "zipcode"));
    order_head.setBuyer_city(MpUtils.getStringIfSet(deliveryaddress, "city"));
    order_head.setBuyer_country(MpUtils.getStringIfSet(deliveryaddress, "country"));
    order_head.setBuyer_phone(MpUtils.getStringIfSet(deliveryaddress, "phonenumber1"));
    order_head.setBuyer_mobile(MpUtils.getStringIfSet(deliveryaddress, "phonenumber2"));
    JSONArray items = MpUtils.getJSONArray(MpUtils.getObjIfSet(sale, "items"), "item");
    String ohStatus = "standby";
    int k = items.length();
    for (int j = 0; j < k; j++) {
      JSONObject item = items.getJSONObject(j);
      Order_row order_row = new Order_row();
      order_row.setSku(MpUtils.getStringIfSet(item,"sku"));
      order_row.setTransaction_id(MpUtils.getStringIfSet(item,"itemid"));
      order_row.setTitle(MpUtils.getStringIfSet(item,"headline"));
      order_row.setPrice(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(item,"price"),"amount"));
      // Each item is a single unit, so its total equals its price.
      order_row.setQuantity(1);
      order_row.setPrice_total(order_row.getPrice()*order_row.getQuantity());
      // The ISBN field is used when non-empty, otherwise the EAN. Every character except digits
      // and whitespace is removed, so 978-2-07 becomes 978207.
      order_row.setEan(MpUtils.getStringIfSet(item,MpUtils.getStringIfSet(item,"isbn").isEmpty() ? "ean" : "isbn").replaceAll("[^0-9\\s]", ""));
      // Here the head price sums the item totals; getOrderBillingInfos adds shipping later.
      order_head.setPrice(order_head.getPrice() + order_row.getPrice_total());
      // One extra getiteminfos call per item fills in category, brand and image.
      getOrderItemInfos(order_row);
      // Once an item yields sent, later items no longer change the status. Otherwise each item
      // replaces it, so the last item decides.
      if (!"sent".equalsIgnoreCase(ohStatus)){
        ohStatus = getOrderHeadStatus(item,ohStatus);
      }
      order_rows.add(order_row);
    }
    order_head.setStatus(ohStatus);
    // GET THE ADDITIONAL ORDER ROW PROPERTIES FROM THE BILLING INFORMATION
    if (order_head.getStatus().equals("standby") || order_head.getStatus().equals("accepted") || order_head.getStatus().equals("sent")) {
      getOrderBillingInfos(ret);
    }
    return ret;
  }

  /**
   * Get the order head status
   * @param item the order as json
   * @param defaultValue to return, starting value for the order head driver
   * @return the order head status after changes
   */
  private String getOrderHeadStatus(JSONObject item,String defaultValue){
    String ohStatus = defaultValue;
    try {
      String itemstatus = MpUtils.getStringIfSet(item, "itemstatus");
      OrderStatusEnum status = OrderStatusEnum.fromCode(itemstatus);
      // Cancelled, refused and emptied items take the enum's own head status, whether shipped or
      // not.
      switch (status){
        case CANCELLED:
        case REFUSED:
        case EMPTIED:
          ohStatus = status.getOrder_head_status();
          break;
        case CLOSED:
          // If closed and not shipped the order head is cancelled
          if (MpUtils.getStringIfSet(item, "shipped").equals("1")) {
            ohStatus = status.getOrder_head_status();
          } else {
            ohStatus = "cancelled";
          }
          break;
        default:
          // If shipped the order head is sent
          if (MpUtils.getStringIfSet(item, "shipped").equals("1")) {
            ohStatus = "sent";
          } else {
            ohStatus = status.getOrder_head_status();
          }
          break;
      }
    } catch(Exception e){

    }
    // When reading or mapping the item status throws, the empty catch swallows the exception and
    // defaultValue is returned unchanged.
    return ohStatus;
  }
}
