/*
 * Connects the platform's marketplace driver framework to a marketplace SOAP API. It downloads
 * orders, buyer messages, categories, couriers and active offers and maps them onto the platform's
 * order, message, category and listing models. It also pushes order state changes, refunds and
 * offer updates back. Every API call goes through getAPI() and getHeader(), which fetches an
 * access token on first use; on failure, manageSoapException either renews an expired token and
 * returns, so the calling method retries itself, or throws. Offers are sent as a zip package
 * stored at the exchange-file location and submitted by URI, then the integration report is
 * polled. The polling and the offer-download paging keep their state as JSON in the SystemBundle's
 * async session data.
 */
package com.veldeza.marketplace.cdiscount;

import com.garmevo.AcceptationStateEnum;
import com.garmevo.Address;
import com.garmevo.ArrayOfDiscussionStateFilter;
import com.garmevo.ArrayOfOfferQuestion;
import com.garmevo.ArrayOfOrderClaim;
import com.garmevo.ArrayOfOrderQuestion;
import com.garmevo.ArrayOfOrderStateEnum;
import com.garmevo.ArrayOfRefundInformation;
import com.garmevo.ArrayOfValidateOrder;
import com.garmevo.ArrayOfValidateOrderLine;
import com.garmevo.ArrayOflong;
import com.garmevo.ArrayOfstring;
import com.garmevo.Carrier;
import com.garmevo.CategoryTree;
import com.garmevo.CategoryTreeMessage;
import com.garmevo.ContextMessage;
import com.garmevo.Country;
import com.garmevo.CreateRefundVoucherMessage;
import com.garmevo.CreateRefundVoucherRequest;
import com.garmevo.Currency;
import com.garmevo.Customer;
import com.garmevo.DiscussionMailGuidCreationRequestMessage;
import com.garmevo.DiscussionMailGuidCreationResultMessage;
import com.garmevo.DiscussionMailListMessage;
import com.garmevo.DiscussionStateFilter;
import com.garmevo.ErrorTypeEnum;
import com.garmevo.GetDiscussionMailListRequest;
import com.garmevo.GlobalConfigurationMessage;
import com.garmevo.HeaderMessage;
import com.garmevo.IMarketplaceAPIService;
import com.garmevo.IdentifierRequest;
import com.garmevo.IdentifierTypeEnum;
import com.garmevo.Language;
import com.garmevo.LocalizationMessage;
import com.garmevo.MarketplaceAPIService;
import com.garmevo.Message;
import com.garmevo.ObjectFactory;
import com.garmevo.Offer;
import com.garmevo.OfferFilterCriterion;
import com.garmevo.OfferFilterPaginated;
import com.garmevo.OfferIntegrationReportMessage;
import com.garmevo.OfferListPaginatedMessage;
import com.garmevo.OfferPackageRequest;
import com.garmevo.OfferQuestion;
import com.garmevo.OfferQuestionFilter;
import com.garmevo.OfferQuestionListMessage;
import com.garmevo.OfferReportLog;
import com.garmevo.OfferReportPropertyLog;
import com.garmevo.OfferStateEnum;
import com.garmevo.Order;
import com.garmevo.OrderClaim;
import com.garmevo.OrderClaimFilter;
import com.garmevo.OrderClaimListMessage;
import com.garmevo.OrderFilter;
import com.garmevo.OrderLine;
import com.garmevo.OrderListMessage;
import com.garmevo.OrderQuestion;
import com.garmevo.OrderQuestionFilter;
import com.garmevo.OrderQuestionListMessage;
import com.garmevo.OrderStateEnum;
import com.garmevo.OrderStatusType;
import com.garmevo.PackageFilter;
import com.garmevo.ProductByIdentifier;
import com.garmevo.ProductConditionEnum;
import com.garmevo.ProductListByIdentifierMessage;
import com.garmevo.RefundInformation;
import com.garmevo.SecurityContext;
import com.garmevo.ShippingInformation;
import com.garmevo.ValidateOrder;
import com.garmevo.ValidateOrderLine;
import com.garmevo.ValidateOrderListMessage;
import com.garmevo.ValidateOrderResult;
import com.garmevo.ValidationResultMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.ListingDriverData;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.ProfitLossData;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.json.XML;

/**
 * Each driver instance holds the endpoint chosen at construction, the time of the last token
 * renewal and the delivery-mode names. The credential's token is shared state: getHeader fills it
 * lazily and resetToken replaces it.
 */
public class CdiscountDriver extends MarketplaceDriver {

    /**
     * Adds one result code to the base result codes, for errors that come from this marketplace.
     */
    public static class CDISCOUNT_RESULTS extends RESULTS {

        public static final String CDISCOUNT_ERROR = "CDISCOUNT_ERROR";
    }
    ;

    /**
     * SOAP endpoint chosen in the constructor from the credential context. getToken also sends it
     * as the realm when it requests a token.
     */
    private String apiServer;
    /**
     * Time of the last token renewal, set only by resetToken and null until then.
     * manageSoapException compares it with the current time so that an expired token is renewed at
     * most once per hour.
     */
    private Date lastTokenReset;
    /**
     * Milliseconds getToken waits to obtain a connection from the HTTP client: 60000 ms, one
     * minute.
     */
    private final int connectionRequestTimeout = 60000;
    /**
     * Maps shipping codes stored in shipping settings to the delivery mode names written into the
     * offer package. createListingsZip sends any code that is not a key unchanged.
     */
    private final HashMap<String, String> deliveryModes;

    /**
     * The credential context must not be null, since it is compared with equals right after the
     * token is cleared.
     */
    public CdiscountDriver(CredentialBundle credentialBundle) throws Exception {
        super(credentialBundle);

        // Clear the token so that the first API call fetches a new one through resetToken()
        credentialBundle.getCredential().setToken("");
        // Only a context of exactly "sandbox" selects the pre-production endpoint. Any other
        // value, including an empty string, selects production.
        if (credentialBundle.credential.getContext().equals("sandbox")) {
            apiServer = "https://wsvc.preprod-cdiscount.com/MarketplaceAPIService.svc";
        } else {
            apiServer = "https://wsvc.garmevo.com/MarketplaceAPIService.svc";
        }

        // Keys are upper case and lookups are case-sensitive. "TRK" is written as "Tracked", while
        // "trk" or "Tracked" itself pass through unchanged.
        deliveryModes = new HashMap<>();
        deliveryModes.put("STD", "Standard");
        deliveryModes.put("TRK", "Tracked");
        deliveryModes.put("REG", "Registered");
        deliveryModes.put("SO1", "SoColissimo");
        deliveryModes.put("RCO", "RelaisColis");
        deliveryModes.put("REL", "MondialRelay");
        deliveryModes.put("EXP", "Express");
    }

    /**
     * If true will allow creation and upload of exchange file.
     *
     * @return
     * @throws java.lang.Exception
     */
    public static Boolean isExchangeFileRequired() throws Exception {
        // Always true, so the platform prepares the exchange-file location that storeListingsZip
        // uses to publish each offer package.
        return true;
    }

    /**
     * Whether inventory download is supported by this driver.
     *
     * @return
     */
    public static Boolean isInventoryDownloadSupported() {
        // Always true; inventory is read through getListings, which pages through the
        // marketplace's offers.
        return true;
    }

    /**
     * Calculates Profit/Loss in system default currency
     *
     * @param order
     * @param default_vat - eg 25 for 25%
     * @param default_currency - eg EUR
     * @param rates - map of currency rates keyed by order currency followed by default currency
     * @return
     * @throws java.lang.Exception
     */
    public static Double calcProfitLoss(Map<String, Object> order, Double default_vat, String default_currency, Map<String, Double> rates) throws Exception {

        // Result starts at zero and ends in the order currency, or in default_currency when a
        // matching rate is found below.
        Double ret = 0.0;

        // ProfitLossData unpacks the row's quantity, prices, costs, fees, VAT, currency and
        // payment codes from the order map.
        ProfitLossData data = new ProfitLossData(order);

        // Determine row profit
        double rvat = (data.vat == 0 ? default_vat : data.vat) / 100.0;
        // Rows whose sku is INTERETBCA or empty add no sale value, only their shipping price and
        // costs. The VAT fraction comes from the row, or from default_vat when the row's rate is
        // 0; for example, 25 gives 0.25.
        Double rval = (!((String) order.get("sku")).equalsIgnoreCase("INTERETBCA") && !((String) order.get("sku")).isEmpty() ? data.rquantity.doubleValue() * data.rprice.doubleValue() : 0);
        // Price and shipping are taken net of VAT before costs are subtracted. For example,
        // quantity 2 at 10.00 plus 5.00 shipping gives 25.00 / 1.25 = 20.00. Then minus shipping
        // cost 3.00, fee 2.00, PayPal fee 0 and 2 × cost 6.00, giving 3.00.
        ret = (rval + data.rshipping_price) / (1.0 + rvat) - data.rshipping_cost
                - data.rmarketplace_fee - data.rpaypal_fee - data.rquantity * data.rprice_cost;

        // The cash-on-delivery surcharge is subtracted when either the order's own payment code or
        // its master payment code is "cod", compared ignoring case.
        if (data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod")) {
            ret -= data.rcod_price;
        }

        // The rate key is the two codes joined, for example "USD" + "EUR" gives "USDEUR". The
        // value is left in order currency when the currencies match, default_currency is null, or
        // no such rate exists.
        if (default_currency != null && !data.currency.isEmpty() && !data.currency.equalsIgnoreCase(default_currency)
                && rates != null && !rates.isEmpty() && rates.containsKey(data.currency + default_currency)) {
            ret *= rates.get(data.currency + default_currency).doubleValue();
        }

        return ret;
    }
    ;

    public static Boolean isGetMessagesSupported() throws Exception {
        return true;
    }

    /**
     * Verifies credential
     *
     * @return
     */
    @Override
    public Boolean checkCredential() {
        // Probes the credential by looking up order "000". Any call that returns without throwing
        // counts as valid.
        try {
            getOrder("000");
            return true;
        } catch (MarketplaceException me) {
            // manageSoapException wraps failures in a MarketplaceException whose cause may itself
            // be the MarketplaceException raised through exception(). That inner exception is
            // stored when present, so the reported failure is the original error rather than the
            // wrapper.
            if (me.getCause() == me || !(me.getCause() instanceof MarketplaceException)) {
                setFailureException(me);
            } else {
                MarketplaceException me2 = (MarketplaceException) me.getCause();
                setFailureException(me2);
            }
            return false;
        } catch (Exception ex) {
            setFailureException(ex);
            return false;
        }
    }

    /**
     * The 1 to 10 range matches createListingsZip. For listings not being closed or deleted, it
     * rejects preparation times below 1 and above 10.
     */
    private static final List<Integer> deliveryDays
            = List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

    /**
     * Valid values for preparation days
     *
     * @return
     */
    @Override
    public List<Integer> getDeliveryDays() {
        return deliveryDays;
    }


    /**
     * Returns, if driver is partial or - if more - full interface for setting
     * interpretation
     *
     * @param parsedEntity
     * @return
     * @throws Exception
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {

        // Updates the passed entity in place and returns it. At most one branch matches by runtime
        // type, and an entity of any other type ends with an empty constraint map.
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();

        if (parsedEntity instanceof MarkupSetting) {

            // The Tracked and Registered copies below read the first three constructor arguments
            // back as enabled, readonly and defaultValue. Defaults are 0.0 for amounts, false for
            // flags and "" for text.
            fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
            fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("markup_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));

        } else if (parsedEntity instanceof PaymentSetting) {

            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList(), true));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));

        } else if (parsedEntity instanceof QuantitySetting) {

            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(true, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));

        } else if (parsedEntity instanceof ShippingSetting) {

            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));

            // Three shipping details are built: Standard, Tracked and Registered. These are the
            // three delivery modes createListingsZip requires on every listing that is not being
            // closed.
            Map<String, FieldSettingConstraint> _fcDetails;
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();

            //prepare Standard
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();

            // This map is the Standard detail and also the template the Tracked and Registered
            // details are copied from. It must be complete before the copies are made.
            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, false, true));

            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));

            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));

            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));

            fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(true, false, "Standard", false));

            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));

            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList(), true));

            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);

            //prepare Tracked
            _fcDetails = new HashMap<>();
            // Each copy gets new FieldSettingConstraint objects, so the edits below do not leak
            // into the Standard map. The copies use the three-argument constructor and therefore
            // do not carry the fourth argument given above.
            shippingSettingDetail = new ShippingSettingDetail();
            for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
                FieldSettingConstraint f = e.getValue();
                _fcDetails.put(e.getKey(), new FieldSettingConstraint(f.enabled, f.readonly, f.defaultValue));
            }
            // Tracked differs from Standard only in its default shipping code and in having
            // delivery_days and delivery_days_from_catalog disabled.
            _fcDetails.get("shipping_code").defaultValue = "Tracked";
            _fcDetails.get("delivery_days").enabled = false;
            _fcDetails.get("delivery_days_from_catalog").enabled = false;
            shippingSettingDetail.setFieldConstraints(_fcDetails);
            details.add(shippingSettingDetail);

            //prepare Registered
            _fcDetails = new HashMap<>();
            shippingSettingDetail = new ShippingSettingDetail();
            for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
                FieldSettingConstraint f = e.getValue();
                _fcDetails.put(e.getKey(), new FieldSettingConstraint(f.enabled, f.readonly, f.defaultValue));
            }
            // Registered is built the same way as Tracked: same disabled fields, with "Registered"
            // as its default shipping code.
            _fcDetails.get("shipping_code").defaultValue = "Registered";
            _fcDetails.get("delivery_days").enabled = false;
            _fcDetails.get("delivery_days_from_catalog").enabled = false;
            shippingSettingDetail.setFieldConstraints(_fcDetails);
            details.add(shippingSettingDetail);

            ((ShippingSetting) parsedEntity).setDetails(details);

        } else if (parsedEntity instanceof TemplateSetting) {

            fc.put("template", new FieldSettingConstraint(false, false, "", true));

        } else if (parsedEntity instanceof TitleSetting) {

            fc.put("title_format", new FieldSettingConstraint(false, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(false, false, false, true));

        } else if (parsedEntity instanceof PolicySetting) {

            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, true));
            fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", true));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", true));
            fc.put("item_note", new FieldSettingConstraint(true, false, "", true));

        }

        // Top-level constraints are set for every entity type. For a ShippingSetting the
        // per-method constraints live in its details, and only the two marketplace fields are
        // top-level.
        ret.setFieldConstraints(fc);

        return ret;
    }
    ;

    /**
     * Gets all orders for the last 7 days
     *
     * @param systemBundle
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
        // The window ends now and starts seven calendar days earlier, in the JVM's default time
        // zone.
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -7);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to);
    }

    /**
     * Gets all orders in a time frame
     *
     * @param systemBundle - storage for driver's data between executions
     * @param fromDate - start date and time of period
     * @param toDate - end date and time of period
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        // The result accumulates orders from every daily window; image URLs are added once all
        // windows are done.
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());

        Date innerFromDate;
        Date innerToDate;
        // A null toDate means "up to now". fromDate must not be null, since its time is read right
        // away.
        toDate = toDate == null ? new Date() : toDate;
        // One day in milliseconds (86,400,000). The range is queried in windows of at most this
        // length.
        Integer period = 24 * 60 * 60 * 1000;

        innerFromDate = fromDate;
        // The first window is [from, from + 1 day], cut at toDate. For example, Monday 00:00 to
        // Wednesday 12:00 gives Monday→Tuesday, Tuesday→Wednesday, then Wednesday 00:00→12:00.
        innerToDate = fromDate.getTime() + period >= toDate.getTime() ? toDate
                : new Date(fromDate.getTime() + period);

        try {
            ObjectFactory of = new ObjectFactory();
            OrderFilter orderFilter = of.createOrderFilter();
            ArrayOfOrderStateEnum aoose = of.createArrayOfOrderStateEnum();
            // Every order state is requested, so the filter limits only by modification date.
            // Order lines are fetched with each order so fillOrder can build rows.
            for (OrderStateEnum state : OrderStateEnum.values()) {
                aoose.getOrderStateEnum().add(state);
            }
            orderFilter.setStates(of.createOrderFilterStates(aoose));
            orderFilter.setFetchOrderLines(true);

            // Fetch one day at a time
            do {
                orderFilter.setBeginModificationDate(of.createOrderFilterBeginModificationDate(
                        MpUtils.date2XMLGregorianCalendar(innerFromDate)));
                orderFilter.setEndModificationDate(of.createOrderFilterEndModificationDate(
                        MpUtils.date2XMLGregorianCalendar(innerToDate)));
                // The same filter object is reused for each window; only its two modification
                // dates change per iteration.
                OrderListMessage orderListMessage = getAPI().getOrderList(
                        getHeader(), orderFilter);
                if (orderListMessage.isOperationSuccess()) {
                    List<Order> cdiscountOrders
                            = orderListMessage.getOrderList().getValue().getOrder();
                    for (Order cdiscountOrder : cdiscountOrders) {
                        OrderBundle orderBundle = fillOrder(cdiscountOrder);
                        ret.orderBundles.add(orderBundle);
                    }
                } else {
                    // A quota error stops paging. Orders from earlier windows are kept and
                    // returned; if there are none, the error is reported. Any other error is
                    // reported at once.
                    if (orderListMessage.getErrorMessage().getValue().toLowerCase().startsWith("not enough quota available")) {
                        // Quota exhausted: fail only if nothing was fetched, otherwise keep what we have
                        if (ret.orderBundles.isEmpty()) {
                            exception("MP_APP_ERROR", "getOrders", orderListMessage.getErrorMessage().getValue());
                        }
                        break;
                    } else {
                        exception("MP_APP_ERROR", "getOrders", orderListMessage.getErrorMessage().getValue());
                    }
                }
                // The last window always ends exactly at toDate, so comparing times ends the loop
                // right after it.
                if (innerToDate.getTime() == toDate.getTime()) {
                    break;
                }
                // Both bounds move forward one day, and the end is cut at toDate. In the example
                // above, the third window becomes Wednesday 00:00 to 12:00.
                innerFromDate = new Date(innerFromDate.getTime() + period);
                innerToDate = (innerToDate.getTime() + period >= toDate.getTime()) ? toDate : new Date(innerToDate.getTime() + period);

            } while (true);
        } catch (Exception ex) {
            // manageSoapException returns only after renewing an expired token; the whole range is
            // then fetched again from the start. Otherwise it throws, so the recursive call is not
            // reached.
            manageSoapException(ex, "getOrders");
            return getOrders(systemBundle, fromDate, toDate);
        }

        // One product lookup is made per row with an EAN; lookup failures are stored as status
        // messages, not thrown.
        ret = getOrdersItemsInfos(systemBundle, ret);

        return ret;
    }

    /**
     * Gets all data for an order
     *
     * @param orderId - the order number
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle getOrder(String orderId) throws Exception {
        // Looks up one order by its reference, with lines, and returns it wrapped in an
        // OrdersBundle like getOrders does.
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());

        try {
            ObjectFactory of = new ObjectFactory();
            OrderFilter orderFilter = of.createOrderFilter();
            ArrayOfstring orderIds = new ArrayOfstring();
            // The filter sets only the order reference, so the lookup does not depend on state or
            // dates.
            orderIds.getString().add(orderId);
            orderFilter.setOrderReferenceList(of.createOrderFilterOrderReferenceList(orderIds));
            orderFilter.setFetchOrderLines(true);
            OrderListMessage orderListMessage = getAPI().getOrderList(
                    getHeader(), orderFilter);
            if (orderListMessage.isOperationSuccess()) {
                List<Order> cdiscountOrders
                        = orderListMessage.getOrderList().getValue().getOrder();
                for (Order cdiscountOrder : cdiscountOrders) {
                    OrderBundle orderBundle = fillOrder(cdiscountOrder);
                    ret.orderBundles.add(orderBundle);
                }
            } else {
                exception("MP_APP_ERROR", "getOrder", orderListMessage.getErrorMessage().getValue());
            }
        } catch (Exception ex) {
            manageSoapException(ex, "getOrder");
            // The retry happens only after manageSoapException renewed an expired token; every
            // other failure is thrown from there.
            return getOrder(orderId);
        }

        // A null system bundle is passed because getOrdersItemsInfos does not read it.
        ret = getOrdersItemsInfos(null, ret);

        return ret;
    }

    /**
     * Accepts orders
     *
     * @param systemBundle - storage for driver's data between executions
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Sets both the order state and every line's acceptance state to accepted. Per-order
        // errors end up in each order head's status_message; only a call-level error string is
        // raised here.
        OrdersBundle ret = ordersBundle;
        try {
            String err = setOrdersStatus(ordersBundle, OrderStateEnum.ACCEPTED_BY_SELLER,
                    AcceptationStateEnum.ACCEPTED_BY_SELLER);
            if (err.isEmpty() == false) {
                exception("MP_SYS_ERROR", "setOrdersAcceptance", err);
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "setOrdersAcceptance");
            // The retry happens only after a token renewal, as in getOrders.
            return setOrdersAcceptance(systemBundle, ordersBundle);
        }
    }
    ;

    /**
     * Changes status of orders to payment received
     *
     * @param systemBundle - storage for driver's data between executions
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // No call is made; the marketplace receives no payment update and the bundle comes back
        // unchanged.
        return ordersBundle;
    }

    /**
     * Changes status of orders to shipped
     *
     * @param systemBundle - storage for driver's data between executions
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Passes the driver's debug mode, so request and response payloads are saved on each order
        // head. Orders lacking both a courier with tracking number and a tracking URL are skipped
        // inside setOrdersStatus.
        OrdersBundle ret = ordersBundle;
        try {
            String err = setOrdersStatus(ordersBundle, OrderStateEnum.SHIPPED,
                    AcceptationStateEnum.SHIPPED_BY_SELLER, this.getDebugMode());
            if (err.isEmpty() == false) {
                exception("MP_SYS_ERROR", "setOrdersShipment", err);
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "setOrdersShipment");
            return setOrdersShipment(systemBundle, ordersBundle);
        }
    }

    /**
     * Changes status of orders to cancelled
     *
     * @param systemBundle - storage for driver's data between executions
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Sends REFUSED_BY_SELLER for the order and its lines. Unlike shipment, no courier data is
        // checked or sent.
        OrdersBundle ret = ordersBundle;
        try {
            String err = setOrdersStatus(ordersBundle, OrderStateEnum.REFUSED_BY_SELLER,
                    AcceptationStateEnum.REFUSED_BY_SELLER);
            if (err.isEmpty() == false) {
                exception("MP_SYS_ERROR", "setOrdersCancellation", err);
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "setOrdersCancellation");
            return setOrdersCancellation(systemBundle, ordersBundle);
        }
    }

    /**
     * Changes status of orders to payment cancelled
     *
     * @param systemBundle - storage for driver's data between executions
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    @Override
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Payment cancellation has no call here and is reported as not supported.
        exception("MP_APP_ERROR", "setOrdersPaymentCancellation", "Not supported");
        return ordersBundle;
    }

    /**
     * Get feedbacks
     *
     * @param systemBundle - storage for driver's data between executions
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    @Override
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
        // Feedback is not read from this marketplace; the bundle comes back unchanged.
        return ordersBundle;
    }

    /**
     * Gets all allowed channel categories.
     *
     * @return
     */
    @Override
    public List<Channel_category> getChannelCategories() {
        // Returns the synthetic root followed by every category in depth-first pre-order, so each
        // parent precedes its children.
        List<Channel_category> ret = new ArrayList<>();
        try {
            // The tree is requested with a token fetched for a separate fixed account, not the
            // merchant credential. getToken runs on every call, and the token is not stored.
            CategoryTreeMessage categoryTreeMessage = getAPI().getAllAllowedCategoryTree(getHeader(getToken("AllData", "YOUR_ALLDATA_PASSWORD")));
            if (categoryTreeMessage.isOperationSuccess()) {

                Channel_category srChannel_category;

                // Root node of the category tree
                srChannel_category = new Channel_category();
                // A synthetic root with the driver's first-tree id and name, level 0 and not a
                // leaf, heads the list. categoryTreeFetch hangs every top-level category under it.
                srChannel_category.setChannel(credentialBundle.channel.getId());

                srChannel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
                srChannel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
                srChannel_category.setIs_leaf(0);

                srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
                srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);

                srChannel_category.setCategory_level(0);

                ret.add(srChannel_category);

                // The reply's own root node is not stored; only its children are walked, each one
                // recursively.
                List<CategoryTree> categoryTrees
                        = categoryTreeMessage.getCategoryTree().getValue().getChildrenCategoryList()
                                .getValue().getCategoryTree();

                for (CategoryTree categoryTree : categoryTrees) {
                    categoryTreeFetch(categoryTree, null, ret);
                }
            } else {
                exception("MP_APP_ERROR", "getChannelCategories", categoryTreeMessage.getErrorMessage().getValue());
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "getChannelCategories");
            // The retry happens only after a token renewal; note that this tree call uses its own
            // token, not the renewed one.
            return getChannelCategories();
        }
    }

    public static List<String> getUneditableProperties(String className) {

        List<String> ret = new ArrayList<>();

        // Matching is on the simple class name; any other name yields an empty list.
        if (className.equals(Order_head.class.getSimpleName())) {

            ret.add("code");
            ret.add("date_order");
            ret.add("price");
            ret.add("shipping_price");
            ret.add("status");

            ret.add("buyer_address1");
            ret.add("buyer_address2");
            ret.add("buyer_name");
            ret.add("buyer_zip");
            ret.add("buyer_city");
            ret.add("buyer_country");

            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_name_dd");
            ret.add("buyer_zip_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_country_dd");
            ret.add("shipping_note");

            ret.add("buyer_phone");
            ret.add("buyer_mobile");
            ret.add("buyer_user_id");
            ret.add("buyer_email");

            ret.add("shipping_code");
            ret.add("payment_code");
            ret.add("marketplace_fee");
            ret.add("currency");

        } else if (className.equals(Order_row.class.getSimpleName())) {
            ret.add("sku");
            ret.add("sku_parent");
            ret.add("quantity");
            ret.add("price");
            ret.add("product_id");
            ret.add("shipping_price");
            ret.add("title");
            ret.add("note");
        } else if (className.equals(Shop_message.class.getSimpleName())) {
            ret.add("message_id");
            ret.add("message_date");
            ret.add("expiration_date");
            ret.add("is_read");
            ret.add("message");
            ret.add("subject");
            ret.add("from_name");
            ret.add("order_code");
            ret.add("ean");
        } else if (className.equals(Channel_category.class.getSimpleName())) {
            ret.add("channel");
            ret.add("category_id");
            ret.add("name");
            ret.add("parent_id");
            ret.add("path_id");
            ret.add("category_level");
            ret.add("is_leaf");
            ret.add("sale_fee");
            ret.add("sale_fee_max");
            ret.add("sale_fee_perc");
        }

        return ret;
    }

    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        // Claims, order questions and offer questions are fetched in that order, with the same
        // date range, and concatenated. An error in any of the three aborts the whole call;
        // systemBundle is not used.
        List<Shop_message> ret = new ArrayList<>();

        ret.addAll(getClaimMessages(fromDate, toDate));
        ret.addAll(getOrderQuestionMessages(fromDate, toDate));
        ret.addAll(getOfferQuestionMessages(fromDate, toDate));

        return ret;
    }

    /**
     * Gets order's item images
     *
     * @param systemBundle
     * @param ordersBundle
     * @return
     * @throws Exception
     */
    public OrdersBundle getOrdersItemsInfos(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Adds an image URL to each order row by looking its EAN up in the product catalog. Image
        // failures never abort order download.
        ObjectFactory of = new ObjectFactory();
        IdentifierRequest identifierRequest = of.createIdentifierRequest();
        identifierRequest.setIdentifierType(IdentifierTypeEnum.EAN);
        ArrayOfstring eans = new ArrayOfstring();
        // A one-element list is reused for every lookup. set(0, ...) replaces the previous EAN, so
        // each request asks for exactly one product.
        eans.getString().add("");
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            for (Order_row row : orderBundle.getOrder_rows()) {
                // Rows without an EAN are skipped and keep no image URL.
                if (row.getEan() == null || row.getEan().isEmpty()) {
                    continue;
                }
                eans.getString().set(0, row.getEan());
                identifierRequest.setValueList(of.createIdentifierRequestValueList(eans));
                try {
                    ProductListByIdentifierMessage productListByIdentifierMessage
                            = getAPI().getProductListByIdentifier(getHeader(), identifierRequest);
                    if (productListByIdentifierMessage.isOperationSuccess()) {
                        // Only the first product in the reply is used for the image.
                        ProductByIdentifier productByIdentifier
                                = productListByIdentifierMessage.getProductListByIdentifier().getValue().getProductByIdentifier().get(0);
                        row.setImage_url(productByIdentifier.getImageUrl().getValue());
                    } else {
                        // Failures are recorded on the order head's status_message instead of
                        // being thrown. A later failure on the same order overwrites an earlier
                        // message.
                        orderBundle.getOrder_head().setStatus_message("Unable to download image: "
                                + productListByIdentifierMessage.getErrorMessage().getValue());
                    }
                } catch (Exception ex) {
                    orderBundle.getOrder_head().setStatus_message("Unable to download image: " + ex.getMessage());
                }
            }
        }
        return ordersBundle;
    }

    @Override
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        // Returns the offers as listings marked for this channel only. In async mode only one page
        // is returned per invocation, with partial results flagged.
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);
        // In async mode each invocation fetches one page and keeps pageNumber and totalPageNumber
        // in the async session data between invocations. Empty session data starts a new run at
        // page 0, so getListingsPage fetches page 1.
        if (this.asyncMode) {
            if (systemBundle.getAsyncSessionData().isEmpty()) {
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("pageNumber", 0);
                asyncSessionData.put("totalPageNumber", 0);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());

            ret.setListingBundles(getListingsPage(asyncSessionData));

            // When the page just fetched equals the reported page count, the session data is
            // cleared, which ends the run. For example, with 3 pages the third invocation fetches
            // page 3 and clears it. Otherwise the updated counters are saved and partial results
            // are flagged.
            if (asyncSessionData.getInt("pageNumber") == asyncSessionData.getInt("totalPageNumber")) {
                systemBundle.setAsyncSessionData("");
            } else {
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                systemBundle.setSupportsPartialResults(true);
            }
        } else {
            // In sync mode the same counters live only in a local object, and pages are fetched
            // until pageNumber reaches totalPageNumber. For example, page 1 reports 3 pages, pages
            // 2 and 3 follow, and the loop stops because 3 < 3 is false.
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("pageNumber", 0);
            asyncSessionData.put("totalPageNumber", 0);

            do {
                ret.getListingBundles().addAll(getListingsPage(asyncSessionData));
            } while (asyncSessionData.getInt("pageNumber")
                    < asyncSessionData.getInt("totalPageNumber"));
        }

        // Assign default channel
        if (channels != null && channels.size() > 0) {
            // Every listing gets the first channel given; with null or empty channels none is set.
            for (ListingBundle lb : ret.getListingBundles()) {
                lb.setChannel(channels.get(0));
            }
        }

        return ret;
    }

    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        // Delegates with no channels, so the listings come back without a channel assigned.
        return getListings(systemBundle, null);
    }

    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        // Simulation mode goes to the base class's simulation, and nothing is sent.
        if (this.simulationMode) {
            return super.setListingsActions_simulation(systemBundle, listingsBundle);
        }

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);

        // Records whether the failure happened while reading the report; the catch block uses this
        // to decide whether to swallow it.
        Boolean readReport = false;

        try {
            if (this.asyncMode) {
                // Empty async session data means no package is in flight. The offers are zipped
                // and submitted, and the package id and uuid are saved for the next invocation.
                if (systemBundle.getAsyncSessionData().isEmpty()) {
                    String uuid = UUID.randomUUID().toString();
                    String requestId = submitListings(systemBundle, listingsBundle, uuid);
                    JSONObject asyncSessionData = new JSONObject();
                    asyncSessionData.put("requestId", requestId);
                    asyncSessionData.put("uuid", uuid);
                    systemBundle.setAsyncSessionData(asyncSessionData.toString());
                    // Only listings already flagged before sending are returned now, such as those
                    // createListingsZip rejected. The rest wait for the report.
                    for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                        if (!listingBundle.getListing().getMessage_class().equals("none")) {
                            ret.getListingBundles().add(listingBundle);
                        }
                    }
                } else { // read the submission report
                    // Later invocations poll the report; applyOfferReport clears the session data
                    // once the package is finished, which ends the cycle.
                    readReport = true;
                    ret = readSubmitListingsReport(systemBundle, listingsBundle);
                }
            } else {
                // Sync mode submits in the same way but keeps polling within this call until the
                // session data is cleared.
                String uuid = UUID.randomUUID().toString();
                String requestId = submitListings(systemBundle, listingsBundle, uuid);
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("requestId", requestId);
                asyncSessionData.put("uuid", uuid);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                // Waits five seconds before the first report read, then one minute between reads,
                // while the session data is still set.
                Thread.sleep((long) 5000);
                int timeout = 0;
                while (!systemBundle.getAsyncSessionData().isEmpty()) {
                    // The counter grows by 60,000 ms before each read. With a communicationTimeout
                    // of 300,000 ms, five reads run and the sixth attempt raises the timeout.
                    if ((timeout += 1 * 60 * 1000) > this.communicationTimeout) {
                        exception("MP_SYS_ERROR", "setListingsActions", "Timeout expired");
                    }
                    readReport = true;
                    ret = readSubmitListingsReport(systemBundle, listingsBundle);
                    Thread.sleep((long) 1 * 60 * 1000);
                }
            }
        } catch (Exception ex) {
            // Service access errors while reading the report are not reported
            String msg = ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage();

            // Only read-phase errors whose message names InaccessibleWSDLException or
            // ServerSOAPFaultException are swallowed. The method then returns what it has, and the
            // session data stays set for the next poll. In sync mode the polling loop also ends.
            // Submission errors are always reported.
            if (!(readReport && ((msg.contains("InaccessibleWSDLException") || (msg.contains("ServerSOAPFaultException")))))) {
                exception("MP_SYS_ERROR", "setListingsActions", ex);
            }
        }

        return ret;
    }

    /**
     * Turns each message of every claim into its own Shop_message, carrying the claim's subject
     * and order number.
     */
    private List<Shop_message> getClaimMessages(Date fromDate, Date toDate) throws Exception {
        List<Shop_message> ret = new ArrayList<>();
        try {
            ObjectFactory of = new ObjectFactory();
            OrderClaimFilter orderClaimFilter = of.createOrderClaimFilter();

            orderClaimFilter.setBeginModificationDate(of.createOrderFilterBeginModificationDate(
                    MpUtils.date2XMLGregorianCalendar(fromDate)));
            orderClaimFilter.setEndModificationDate(of.createOrderFilterEndModificationDate(
                    MpUtils.date2XMLGregorianCalendar(toDate)));
            // The single ALL state filter returns claims of every status within the modification
            // range.
            ArrayOfDiscussionStateFilter aodsf = of.createArrayOfDiscussionStateFilter();
            aodsf.getDiscussionStateFilter().add(DiscussionStateFilter.ALL);
            orderClaimFilter.setStatusList(of.createArrayOfDiscussionStateFilter(aodsf));

            OrderClaimListMessage orderClaimListMessage = getAPI().getOrderClaimList(
                    getHeader(), orderClaimFilter);
            if (orderClaimListMessage.isOperationSuccess()) {
                ArrayOfOrderClaim aooc = orderClaimListMessage.getOrderClaimList().getValue();
                if (aooc != null) {
                    List<OrderClaim> cdiscountClaims = aooc.getOrderClaim();

                    for (OrderClaim cdiscountClaim : cdiscountClaims) {
                        List<Message> cdMessages = cdiscountClaim.getMessages().getValue().getMessage();
                        Integer msgCntr;
                        for (msgCntr = 0; msgCntr < cdMessages.size(); msgCntr++) {
                            Message cdMessage = cdMessages.get(msgCntr);
                            Shop_message srMessage = new Shop_message();
                            srMessage.setSubject(cdiscountClaim.getSubject().getValue());
                            srMessage.setMessage(cdMessage.getContent().getValue());
                            srMessage.setFrom_name(cdMessage.getSender().getValue());
                            // A null sender becomes "" so the username comparisons below cannot
                            // fail.
                            if (srMessage.getFrom_name() == null) {
                                srMessage.setFrom_name("");
                            }
                            srMessage.setMessage_date(cdMessage.getTimestamp().toGregorianCalendar().getTime());
                            // Messages sent under the credential's username are the seller's own:
                            // they are marked read and cannot be answered. A message from any
                            // other sender is unread and answerable.
                            srMessage.setIs_response_allowed(srMessage.getFrom_name().equals(credentialBundle.getCredential().getUsername())
                                    ? 0 : 1);
                            srMessage.setIs_read(srMessage.getFrom_name().equals(credentialBundle.getCredential().getUsername())
                                    ? 1 : 0);
                            srMessage.setOrder_code(cdiscountClaim.getOrderNumber().getValue());
                            // The id is "<claim id>-<message index>"; for example, 4711-2 is the
                            // third message of claim 4711. getMessageRecipientAddress splits on
                            // '-' to recover the discussion id.
                            srMessage.setMessage_id(cdiscountClaim.getId().toString() + "-" + msgCntr.toString());
                            // Check for response
                            Integer innerMsgCntr;
                            // Reply detection scans from this message onward for one with a
                            // different, non-null sender. For example, senders [buyer, buyer,
                            // seller] mark the first two as replied and read, while the last has
                            // no later different sender.
                            for (innerMsgCntr = msgCntr; innerMsgCntr < cdMessages.size(); innerMsgCntr++) {
                                Message nextCdMessage = cdMessages.get(innerMsgCntr);
                                if (nextCdMessage.getSender().getValue() == null || nextCdMessage.getSender().getValue().equals(
                                        cdMessage.getSender().getValue())) {
                                    continue;
                                }
                                srMessage.setIs_read(1);
                                srMessage.setIs_replied(1);
                                break;
                            }
                            // message_info is JSON indented by 4 spaces, holding the claim status
                            // and claim type.
                            JSONObject message_info = new JSONObject();
                            message_info.put("status", cdiscountClaim.getStatus().value());
                            message_info.put("claim_type", cdiscountClaim.getClaimType().value());
                            srMessage.setMessage_info(message_info.toString(4));
                            ret.add(srMessage);
                        }
                    }
                }
            } else {
                exception("MP_APP_ERROR", "getClaimMessages", orderClaimListMessage.getErrorMessage().getValue());
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "getClaimMessages");
            // The retry happens only after a token renewal; otherwise manageSoapException throws.
            return getClaimMessages(fromDate, toDate);
        }
    }

    /**
     * Converts order questions the same way getClaimMessages converts claims. Each message becomes
     * a Shop_message with id "<question id>-<index>" and the same read and reply rules;
     * message_info holds only the status.
     */
    private List<Shop_message> getOrderQuestionMessages(Date fromDate, Date toDate) throws Exception {
        List<Shop_message> ret = new ArrayList<>();
        try {
            ObjectFactory of = new ObjectFactory();
            OrderQuestionFilter orderQuestionFilter = of.createOrderQuestionFilter();
            orderQuestionFilter.setBeginModificationDate(of.createOrderFilterBeginModificationDate(
                    MpUtils.date2XMLGregorianCalendar(fromDate)));
            orderQuestionFilter.setEndModificationDate(of.createOrderFilterEndModificationDate(
                    MpUtils.date2XMLGregorianCalendar(toDate)));
            ArrayOfDiscussionStateFilter aodsf = of.createArrayOfDiscussionStateFilter();
            aodsf.getDiscussionStateFilter().add(DiscussionStateFilter.ALL);
            orderQuestionFilter.setStatusList(of.createArrayOfDiscussionStateFilter(aodsf));

            OrderQuestionListMessage orderQuestionListMessage = getAPI().getOrderQuestionList(
                    getHeader(), orderQuestionFilter);
            if (orderQuestionListMessage.isOperationSuccess()) {
                ArrayOfOrderQuestion aooq = orderQuestionListMessage.getOrderQuestionList().getValue();
                if (aooq != null) {
                    List<OrderQuestion> cdiscountQuestions = aooq.getOrderQuestion();

                    for (OrderQuestion cdiscountQuestion : cdiscountQuestions) {
                        List<Message> cdMessages = cdiscountQuestion.getMessages().getValue().getMessage();
                        Integer msgCntr;
                        for (msgCntr = 0; msgCntr < cdMessages.size(); msgCntr++) {
                            Message cdMessage = cdMessages.get(msgCntr);
                            Shop_message srMessage = new Shop_message();
                            srMessage.setSubject(cdiscountQuestion.getSubject().getValue());
                            srMessage.setMessage(cdMessage.getContent().getValue());
                            srMessage.setFrom_name(cdMessage.getSender().getValue());
                            if (srMessage.getFrom_name() == null) {
                                srMessage.setFrom_name("");
                            }
                            srMessage.setMessage_date(cdMessage.getTimestamp().toGregorianCalendar().getTime());
                            srMessage.setIs_response_allowed(srMessage.getFrom_name().equals(credentialBundle.getCredential().getUsername())
                                    ? 0 : 1);
                            srMessage.setIs_read(srMessage.getFrom_name().equals(credentialBundle.getCredential().getUsername())
                                    ? 1 : 0);
                            srMessage.setOrder_code(cdiscountQuestion.getOrderNumber().getValue());
                            srMessage.setMessage_id(cdiscountQuestion.getId().toString() + "-" + msgCntr.toString());
                            // Check for response
                            Integer innerMsgCntr;
                            for (innerMsgCntr = msgCntr; innerMsgCntr < cdMessages.size(); innerMsgCntr++) {
                                Message nextCdMessage = cdMessages.get(innerMsgCntr);
                                if (nextCdMessage.getSender().getValue() == null || nextCdMessage.getSender().getValue().equals(
                                        cdMessage.getSender().getValue())) {
                                    continue;
                                }
                                srMessage.setIs_read(1);
                                srMessage.setIs_replied(1);
                                break;
                            }
                            JSONObject message_info = new JSONObject();
                            // Unlike claims, there is no claim type; only the discussion status is
                            // stored.
                            message_info.put("status", cdiscountQuestion.getStatus().value());
                            srMessage.setMessage_info(message_info.toString(4));
                            ret.add(srMessage);
                        }
                    }
                }
            } else {
                exception("MP_APP_ERROR", "getOrderQuestionMessages", orderQuestionListMessage.getErrorMessage().getValue());
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "getOrderQuestionMessages");
            return getOrderQuestionMessages(fromDate, toDate);
        }
    }

    /**
     * Converts questions about offers the same way. These carry no order code; the product EAN and
     * the seller's product reference go into message_info instead.
     */
    private List<Shop_message> getOfferQuestionMessages(Date fromDate, Date toDate) throws Exception {
        List<Shop_message> ret = new ArrayList<>();
        try {
            ObjectFactory of = new ObjectFactory();
            OfferQuestionFilter offerQuestionFilter = of.createOfferQuestionFilter();

            offerQuestionFilter.setBeginModificationDate(of.createDiscussionFilterBaseBeginModificationDate(
                    MpUtils.date2XMLGregorianCalendar(fromDate)));
            offerQuestionFilter.setEndModificationDate(of.createDiscussionFilterBaseEndModificationDate(
                    MpUtils.date2XMLGregorianCalendar(toDate)));
            offerQuestionFilter.setEndModificationDate(of.createDiscussionFilterBaseEndModificationDate(
                    MpUtils.date2XMLGregorianCalendar(toDate)));
            ArrayOfDiscussionStateFilter aodsf = of.createArrayOfDiscussionStateFilter();
            aodsf.getDiscussionStateFilter().add(DiscussionStateFilter.ALL);
            offerQuestionFilter.setStatusList(of.createArrayOfDiscussionStateFilter(aodsf));

            OfferQuestionListMessage offerQuestionListMessage = getAPI().getOfferQuestionList(
                    getHeader(), offerQuestionFilter);
            if (offerQuestionListMessage.isOperationSuccess()) {
                ArrayOfOfferQuestion aooq = offerQuestionListMessage.getOfferQuestionList().getValue();
                if (aooq != null) {
                    List<OfferQuestion> cdiscountQuestions = aooq.getOfferQuestion();

                    for (OfferQuestion cdiscountQuestion : cdiscountQuestions) {
                        List<Message> cdMessages = cdiscountQuestion.getMessages().getValue().getMessage();
                        Integer msgCntr;
                        for (msgCntr = 0; msgCntr < cdMessages.size(); msgCntr++) {
                            Message cdMessage = cdMessages.get(msgCntr);
                            Shop_message srMessage = new Shop_message();
                            srMessage.setSubject(cdiscountQuestion.getSubject().getValue());
                            srMessage.setMessage(cdMessage.getContent().getValue());
                            srMessage.setFrom_name(cdMessage.getSender().getValue());
                            if (srMessage.getFrom_name() == null) {
                                srMessage.setFrom_name("");
                            }
                            srMessage.setMessage_date(cdMessage.getTimestamp().toGregorianCalendar().getTime());
                            srMessage.setIs_response_allowed(srMessage.getFrom_name().equals(credentialBundle.getCredential().getUsername())
                                    ? 0 : 1);
                            srMessage.setIs_read(srMessage.getFrom_name().equals(credentialBundle.getCredential().getUsername())
                                    ? 1 : 0);
                            // No order code is set, since these questions belong to a product
                            // rather than an order.
                            srMessage.setMessage_id(cdiscountQuestion.getId().toString() + "-" + msgCntr.toString());
                            // Check for response
                            Integer innerMsgCntr;
                            for (innerMsgCntr = msgCntr; innerMsgCntr < cdMessages.size(); innerMsgCntr++) {
                                Message nextCdMessage = cdMessages.get(innerMsgCntr);
                                if (nextCdMessage.getSender().getValue() == null || nextCdMessage.getSender().getValue().equals(
                                        cdMessage.getSender().getValue())) {
                                    continue;
                                }
                                srMessage.setIs_read(1);
                                srMessage.setIs_replied(1);
                                break;
                            }
                            JSONObject message_info = new JSONObject();
                            message_info.put("status", cdiscountQuestion.getStatus().value());
                            // The seller's product reference is stored as "sku" so the message can
                            // be matched to a listing.
                            message_info.put("ean", cdiscountQuestion.getProductEAN().getValue());
                            message_info.put("sku", cdiscountQuestion.getProductSellerReference().getValue());

                            srMessage.setMessage_info(message_info.toString(4));
                            ret.add(srMessage);
                        }
                    }
                }
            } else {
                exception("MP_APP_ERROR", "getOfferQuestionMessages", offerQuestionListMessage.getErrorMessage().getValue());
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "getOfferQuestionMessages");
            return getOfferQuestionMessages(fromDate, toDate);
        }
    }

    /**
     * Builds a new service client from the endpoint URL on each call, so every API request in this
     * class constructs its own proxy.
     */
    private IMarketplaceAPIService getAPI() throws Exception {
        return new MarketplaceAPIService(new URL(apiServer)).getBasicHttpBindingIMarketplaceAPIService();
    }

    /**
     * The constructor clears the token, so the first call fetches one through resetToken.
     * Afterwards the stored token is reused until manageSoapException renews it.
     */
    private HeaderMessage getHeader() {
        if (credentialBundle.getCredential().getToken().isEmpty()) {
            // Fetch a token on first use
            resetToken();
        }
        return getHeader(credentialBundle.getCredential().getToken());
    }

    /**
     * Pairs the given token with fixed context values and with localization taken from the
     * channel.
     */
    private HeaderMessage getHeader(String token) {
        HeaderMessage ret = new HeaderMessage();

        ObjectFactory of = new ObjectFactory();

        SecurityContext security = new SecurityContext();
        security.setTokenId(token);
        security.setUserName("ShopBridge");

        ContextMessage context = new ContextMessage();
        context.setCatalogID(of.createContextMessageCatalogID(1));
        context.setSiteID(100);
        context.setCustomerPoolID(of.createContextMessageCustomerPoolID(1));

        LocalizationMessage localization = new LocalizationMessage();
        // Currency, country and language must be enum constant names, or valueOf throws
        // IllegalArgumentException. Only the first two characters of the country are used (FRA
        // gives FR), so it needs at least two.
        localization.setCurrency(Currency.valueOf(credentialBundle.getChannel().getCurrency()));
        localization.setCountry(Country.valueOf(credentialBundle.getChannel().getCountry().substring(0, 2)));
        localization.setLanguage(Language.valueOf(credentialBundle.getChannel().getLang()));
        localization.setDecimalPosition(of.createLocalizationMessageDecimalPosition(2));

        ret.setSecurity(of.createSecurityContext(security));
        ret.setContext(context);
        ret.setLocalization(localization);
        ret.setVersion("1.0");

        return ret;
    }

    /**
     * Null or whitespace-only counts as empty. fillOrder uses this on every optional address and
     * customer field.
     */
    protected Boolean isEmpty(String string) throws Exception {
        return (string == null ? true : string.trim().isEmpty());
    }

    /**
     * Joins two address parts with ", " unless the first is blank, trimming both. ("Main St 5 ",
     * "Apartment 3") gives "Main St 5, Apartment 3"; ("", "Building B") gives "Building B".
     * string1 must not be null.
     */
    private String addressConcat(String string1, String string2) throws Exception {
        return string1.trim() + (string1.trim().isEmpty() ? "" : ", ") + string2.trim();
    }

    /**
     * Maps one marketplace order to an order head plus rows: amounts and status by order status,
     * billing and shipping addresses, customer contact data, shipping code and lines.
     */
    private OrderBundle fillOrder(Order cdiscountOrder) throws Exception {
        Order_head order_head = new Order_head();
        OrderBundle orderBundle = new OrderBundle();
        orderBundle.setOrder_head(order_head);
        orderBundle.setOrder_rows(new ArrayList<Order_row>());

        order_head.setCode(cdiscountOrder.getOrderNumber().getValue());
        // Falls back to the channel currency when the order has no currency element.
        order_head.setCurrency(cdiscountOrder.getCurrencyCode() != null ? cdiscountOrder.getCurrencyCode().getValue()
                : credentialBundle.getChannel().getCurrency());
        // The creation date is shifted by the JVM zone offset in cet2utc before being stored.
        order_head.setDate_order(cet2utc(cdiscountOrder.getCreationDate().toGregorianCalendar().getTime()));

        OrderStatusType status = cdiscountOrder.getStatus();

        OrderStateEnum state = cdiscountOrder.getOrderState().getValue();

        // Validated orders take the validated totals and commission. They become "sent" once
        // shipped, otherwise "standby".
        if (status.equals(OrderStatusType.VALIDATED)) {
            order_head.setPrice(cdiscountOrder.getValidatedTotalAmount().doubleValue());
            order_head.setShipping_price(cdiscountOrder.getValidatedTotalShippingCharges().doubleValue());

            order_head.setMarketplace_fee(cdiscountOrder.getSiteCommissionValidatedAmount().doubleValue());
            order_head.setStatus(state == OrderStateEnum.SHIPPED ? "sent" : "standby");

        } else if (status.equals(OrderStatusType.COMPLETED)) {
            // Completed orders use the initial totals and promised commission. Their state is
            // mapped to accepted, sent or cancelled, with "standby" for any other state.
            order_head.setPrice(cdiscountOrder.getInitialTotalAmount().doubleValue());
            order_head.setShipping_price(cdiscountOrder.getInitialTotalShippingChargesAmount().doubleValue());

            order_head.setMarketplace_fee(cdiscountOrder.getSiteCommissionPromisedAmount().doubleValue());

            if (state.equals(OrderStateEnum.ACCEPTED_BY_SELLER)
                    || state.equals(OrderStateEnum.WAITING_FOR_SHIPMENT_ACCEPTATION)) {
                order_head.setStatus("accepted");
            } else if (state.equals(OrderStateEnum.SHIPPED)) {
                order_head.setStatus("sent");
            } else if (state.equals(OrderStateEnum.REFUSED_BY_SELLER)
                    || state.equals(OrderStateEnum.REFUSED_NO_SHIPMENT)
                    || state.equals(OrderStateEnum.SHIPMENT_REFUSED_BY_SELLER)
                    || state.equals(OrderStateEnum.SERVICE_CANCELED)) {
                order_head.setStatus("cancelled");
            } else {
                order_head.setStatus("standby");
            }

        } else if (status.equals(OrderStatusType.CANCELLED)) {
            // Cancelled orders keep the initial amounts so the order still shows what was bought.
            order_head.setPrice(cdiscountOrder.getInitialTotalAmount().doubleValue());
            order_head.setShipping_price(cdiscountOrder.getInitialTotalShippingChargesAmount().doubleValue());
            order_head.setMarketplace_fee(cdiscountOrder.getSiteCommissionPromisedAmount().doubleValue());

            order_head.setStatus("cancelled");
        } else {
            // Any other status: use the initial amounts
            order_head.setPrice(cdiscountOrder.getInitialTotalAmount().doubleValue());
            order_head.setShipping_price(cdiscountOrder.getInitialTotalShippingChargesAmount().doubleValue());
            order_head.setMarketplace_fee(cdiscountOrder.getSiteCommissionPromisedAmount().doubleValue());

            order_head.setStatus("cancelled");
        }

        // Billing address fields fill the buyer_* fields; the shipping address below fills the
        // matching *_dd fields by the same rules.
        Address address = cdiscountOrder.getBillingAddress().getValue();
        if (!MpUtils.isNull(address)) {
            if (!isEmpty(address.getAddress1().getValue())) {
                order_head.setBuyer_address1(address.getAddress1().getValue().trim());
            } else if (!isEmpty(address.getStreet().getValue())) {
                order_head.setBuyer_address1(address.getStreet().getValue().trim());
            }
            if (!isEmpty(address.getAddress2().getValue())) {
                order_head.setBuyer_address2(address.getAddress2().getValue().trim());
            }
            if (!isEmpty(address.getApartmentNumber().getValue())) {
                order_head.setBuyer_address2(addressConcat(order_head.getBuyer_address2(), "Apartment " + address.getApartmentNumber().getValue()));
            }
            if (!isEmpty(address.getBuilding().getValue())) {
                order_head.setBuyer_address2(addressConcat(order_head.getBuyer_address2(), "Building " + address.getBuilding().getValue()));
            }
            if (!isEmpty(address.getPlaceName().getValue())) {
                order_head.setBuyer_address2(addressConcat(order_head.getBuyer_address2(), address.getPlaceName().getValue()));
            }
            // The name is built as last name, then first name, then the company after a comma, for
            // example "Last First, Company". With no person name, the company alone is used.
            if (!isEmpty(address.getLastName().getValue())) {
                order_head.setBuyer_name(address.getLastName().getValue().trim());
            }
            if (!isEmpty(address.getFirstName().getValue())) {
                order_head.setBuyer_name(order_head.getBuyer_name() + (order_head.getBuyer_name().length() > 0 ? " " : "")
                        + address.getFirstName().getValue().trim());
            }
            if (!isEmpty(address.getZipCode().getValue())) {
                order_head.setBuyer_zip(address.getZipCode().getValue().trim());
            }
            if (!isEmpty(address.getCity().getValue())) {
                order_head.setBuyer_city(address.getCity().getValue().trim());
            }
            if (!isEmpty(address.getCountry().getValue())) {
                order_head.setBuyer_country(address.getCountry().getValue().trim());
            }
            if (!isEmpty(address.getCompanyName().getValue())) {
                if (!order_head.getBuyer_name().isEmpty()) {
                    order_head.setBuyer_name(order_head.getBuyer_name() + ", " + address.getCompanyName().getValue().trim());
                } else {
                    order_head.setBuyer_name(address.getCompanyName().getValue().trim());
                }
            }
            // Billing instructions become the buyer checkout message, while shipping instructions
            // become the shipping note.
            if (!isEmpty(address.getInstructions().getValue())) {
                order_head.setBuyer_checkout_message(address.getInstructions().getValue().trim());
            }
        }

        address = cdiscountOrder.getShippingAddress().getValue();
        if (!MpUtils.isNull(address)) {
            if (!isEmpty(address.getAddress1().getValue())) {
                order_head.setBuyer_address1_dd(address.getAddress1().getValue().trim());
            } else if (!isEmpty(address.getStreet().getValue())) {
                order_head.setBuyer_address1_dd(address.getStreet().getValue().trim());
            }
            if (!isEmpty(address.getAddress2().getValue())) {
                order_head.setBuyer_address2_dd(address.getAddress2().getValue().trim());
            }
            if (!isEmpty(address.getApartmentNumber().getValue())) {
                order_head.setBuyer_address2_dd(addressConcat(order_head.getBuyer_address2_dd(), "Apartment " + address.getApartmentNumber().getValue()));
            }
            if (!isEmpty(address.getBuilding().getValue())) {
                order_head.setBuyer_address2_dd(addressConcat(order_head.getBuyer_address2_dd(), "Building " + address.getBuilding().getValue()));
            }
            if (!isEmpty(address.getPlaceName().getValue())) {
                order_head.setBuyer_address2_dd(addressConcat(order_head.getBuyer_address2_dd(), address.getPlaceName().getValue()));
            }
            if (!isEmpty(address.getLastName().getValue())) {
                order_head.setBuyer_name_dd(address.getLastName().getValue().trim());
            }
            if (!isEmpty(address.getFirstName().getValue())) {
                order_head.setBuyer_name_dd(order_head.getBuyer_name_dd() + (order_head.getBuyer_name_dd().length() > 0 ? " " : "")
                        + address.getFirstName().getValue().trim());
            }
            if (!isEmpty(address.getZipCode().getValue())) {
                order_head.setBuyer_zip_dd(address.getZipCode().getValue().trim());
            }
            if (!isEmpty(address.getCity().getValue())) {
                order_head.setBuyer_city_dd(address.getCity().getValue().trim());
            }
            if (!isEmpty(address.getCountry().getValue())) {
                order_head.setBuyer_country_dd(address.getCountry().getValue().trim());
            }
            if (!isEmpty(address.getCompanyName().getValue()) && !address.getCompanyName().getValue().isEmpty()) {
                if (!order_head.getBuyer_name_dd().isEmpty()) {
                    order_head.setBuyer_name_dd(order_head.getBuyer_name_dd() + ", " + address.getCompanyName().getValue().trim());
                } else {
                    order_head.setBuyer_name_dd(address.getCompanyName().getValue().trim());
                }
            }
            if (!isEmpty(address.getInstructions().getValue())) {
                order_head.setShipping_note(address.getInstructions().getValue().trim());
            }
        }

        // Customer data runs after the billing address. A customer last name replaces the
        // billing-derived buyer_name, dropping its company part, while a first name alone is
        // appended to it.
        Customer customer = cdiscountOrder.getCustomer().getValue();
        if (!MpUtils.isNull(customer)) {
            if (!isEmpty(customer.getLastName().getValue())) {
                order_head.setBuyer_name(customer.getLastName().getValue().trim());
            }
            if (!isEmpty(customer.getFirstName().getValue())) {
                order_head.setBuyer_name(order_head.getBuyer_name() + (order_head.getBuyer_name().length() > 0 ? " " : "")
                        + customer.getFirstName().getValue().trim());
            }
            if (!isEmpty(customer.getPhone().getValue())) {
                order_head.setBuyer_phone(customer.getPhone().getValue());
            }
            if (!isEmpty(customer.getMobilePhone().getValue())) {
                order_head.setBuyer_mobile(customer.getMobilePhone().getValue());
            }
            if (!isEmpty(customer.getCustomerId().getValue())) {
                order_head.setBuyer_user_id(customer.getCustomerId().getValue());
            }
            // The e-mail is passed through MpUtils.getEmailIfValid before being stored.
            if (!isEmpty(customer.getEncryptedEmail().getValue())) {
                order_head.setBuyer_email(MpUtils.getEmailIfValid(customer.getEncryptedEmail().getValue()));
            }
        }

        // Orders shipped by the marketplace itself are flagged and get no shipping code; the
        // others get the code translated by getOrderShippingCode.
        if (cdiscountOrder.isIsCLogistiqueOrder()) {
            order_head.setShipped_by_marketplace(1);
        } else {
            order_head.setShipping_code(getOrderShippingCode(cdiscountOrder.getShippingCode().getValue()));
        }
        order_head.setMarketplace_country(credentialBundle.channel.getCountry());

        if (MpUtils.isNull(cdiscountOrder.getOrderLineList().getValue()) == false) {
            List<OrderLine> rows
                    = cdiscountOrder.getOrderLineList().getValue().getOrderLine();

            // Rows whose marketplace product id is INTERETBCA never become order rows.
            for (OrderLine row : rows) {
                // skip INTERETBCA rows
                if (row.getProductId().getValue().equals("INTERETBCA")) {
                    continue;
                }
                Order_row order_row = fillOrderRow(row);

                orderBundle.getOrder_rows().add(order_row);
            }
        }

        return orderBundle;
    }

    /**
     * Maps one order line to an order row with a unit price, identifiers, and a note for cancelled
     * or non-new items.
     */
    private Order_row fillOrderRow(OrderLine cdiscountRow) throws Exception {
        Order_row order_row = new Order_row();

        order_row.setSku(cdiscountRow.getSellerProductId().getValue());
        order_row.setEan(cdiscountRow.getProductEan().getValue());
        // Rows the seller refused or that were cancelled have their quantity reset to 0 below. The
        // unit price divides by 1 when the quantity is 0; for example, 30.00 for 3 units gives
        // 10.00.
        order_row.setQuantity(cdiscountRow.getQuantity());
        // purchase price is the row total, divide it by the quantity
        order_row.setPrice(cdiscountRow.getPurchasePrice().doubleValue()
                / (cdiscountRow.getQuantity() > 0 ? cdiscountRow.getQuantity() : 1));
        // Falls back to the marketplace sku when the product id is empty. setOrdersStatus sends
        // this value back as the line's SellerProductId.
        order_row.setProduct_id(cdiscountRow.getProductId().getValue().isEmpty()
                ? cdiscountRow.getSku().getValue() : cdiscountRow.getProductId().getValue());

        order_row.setShipping_price(cdiscountRow.getUnitShippingCharges().doubleValue());
        order_row.setTitle(cdiscountRow.getName().getValue());
        order_row.setCategory_id(cdiscountRow.getCategoryCode().getValue());
        // The line's row id is kept as text so the row can be traced back to the marketplace line.
        order_row.setTransaction_id(String.valueOf(cdiscountRow.getRowId()));

        // Only rows in state NONE, ACCEPTED_BY_SELLER or SHIPPED_BY_SELLER keep their quantity.
        // Among those, rows whose condition is not NONE or NEW get a note naming the condition.
        // Any other acceptance state zeroes the quantity and sets the note "cancelled".
        if (cdiscountRow.getAcceptationState().getValue().equals(AcceptationStateEnum.NONE)
                || cdiscountRow.getAcceptationState().getValue().equals(AcceptationStateEnum.ACCEPTED_BY_SELLER)
                || cdiscountRow.getAcceptationState().getValue().equals(AcceptationStateEnum.SHIPPED_BY_SELLER)) {
            if (cdiscountRow.getProductCondition().getValue().equals(ProductConditionEnum.NONE)
                    || cdiscountRow.getProductCondition().getValue().equals(ProductConditionEnum.NEW)) {
            } else {
                order_row.setNote("condition: " + cdiscountRow.getProductCondition());
            }
        } else {
            order_row.setQuantity(0);
            order_row.setNote("cancelled");
        }

        return order_row;
    }

    /**
     * Compares the lowercased code: "TRK" gives "Tracked". Unknown codes come back lowercased, so
     * "XYZ" gives "xyz". The input must not be null.
     */
    protected String getOrderShippingCode(String orderShippingCode) throws Exception {
        String ret = "";
        orderShippingCode = orderShippingCode.toLowerCase();
        if (orderShippingCode.equals("std")) {
            ret = "Standard";
        } else if (orderShippingCode.equals("trk")) {
            ret = "Tracked";
        } else if (orderShippingCode.equals("reg")) {
            ret = "Registered";
        } else if (orderShippingCode.equals("sol")) {
            ret = "SoColissimo";
        } else if (orderShippingCode.equals("rco")) {
            ret = "RelaisColis";
        } else if (orderShippingCode.equals("rel")) {
            ret = "MondialRelay";
        } else if (orderShippingCode.equals("col")) {
            ret = "Relay";
        } else {
            ret = orderShippingCode;
        }
        return ret;
    }

    private String getToken(String username, String password) {
        // The realm is the endpoint chosen in the constructor, so sandbox and production requests
        // ask for tokens for different realms.
        String sUrl = ("https://sts.garmevo.com/users/httpIssue.svc/?realm=" + this.apiServer);
        // Connect and socket timeouts come from the base driver; only the wait for a pooled
        // connection is fixed here at one minute.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(communicationTimeout)
                .build();
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {
            HttpGet httpGet = new HttpGet(sUrl);
            // Credentials are sent as HTTP Basic authentication: Base64 of the user name and
            // password joined by catIdPathSep.
            String userpass = username + catIdPathSep + password;
            String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
            httpGet.addHeader("Authorization", basicAuth);

            //Execute and get the response.
            try (CloseableHttpResponse response = client.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // A non-2xx status raises a RestException carrying the request and response for
                // diagnosis.
                if (statusCode < 200 || statusCode > 299) {
                    throw new RestException("getToken", "MP_SYS_ERROR", "response " + statusCode + " on getToken",
                            new SrHttpError(httpGet, response));
                }
                Header contentType = response.getFirstHeader("Content-Type");
                // A Content-Type header, when present, must be exactly "text/plain". A missing
                // header passes.
                if (contentType != null) {
                    if (!"text/plain".equals(contentType.getValue())) {
                        throw new MarketplaceException("getToken", "MP_SYS_ERROR", "Authorization not valid");
                    }
                }
                try (Reader reader = new InputStreamReader(response.getEntity().getContent(), Charsets.UTF_8)) {
                    String result = CharStreams.toString(reader);
                    // The body is XML. org.json turns the root <string> element into a JSON
                    // object, and the token is read from its "content" key, which holds the
                    // element text when the element also has attributes. A body of another shape
                    // throws JSONException.
                    JSONObject resultAsJson = XML.toJSONObject(result);
                    return resultAsJson.getJSONObject("string").getString("content");
                }
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, naming the user the token was requested for.
            throw new UncheckedIOException("ioexception during getToken for " + username, e);
        }
    }

    /**
     * Adds each node before its children, so the list is in depth-first pre-order. Path ids join
     * ancestor ids with catIdPathSep and path names with catNamePathSep. A top-level node with
     * code C gets path MP_1ST_CATEGORY_TREE_ID + catIdPathSep + C and level 1; its children get
     * level 2.
     */
    private void categoryTreeFetch(CategoryTree categoryTree, Channel_category srParent, List<Channel_category> srList)
            throws Exception {
        Channel_category srChannel_category = new Channel_category();
        srList.add(srChannel_category);
        srChannel_category.setChannel(credentialBundle.channel.getId());

        srChannel_category.setCategory_id(categoryTree.getCode().getValue());
        srChannel_category.setName(categoryTree.getName().getValue());
        if (srParent != null) {
            srChannel_category.setParent_id(srParent.getCategory_id());
            srChannel_category.setPath_id(srParent.getPath_id() + catIdPathSep + srChannel_category.getCategory_id());
            srChannel_category.setPath_name(srParent.getPath_name() + catNamePathSep + srChannel_category.getName());
            srChannel_category.setCategory_level(srParent.getCategory_level() + 1);
        } else {
            srChannel_category.setParent_id(MP_1ST_CATEGORY_TREE_ID);
            srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID + catIdPathSep + srChannel_category.getCategory_id());
            srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME + catNamePathSep + srChannel_category.getName());
            srChannel_category.setCategory_level(1);
        }
        // No fee data comes with the tree, so every category starts with zero fees.
        srChannel_category.setSale_fee(0.0);
        srChannel_category.setSale_fee_max(0.0);
        srChannel_category.setSale_fee_perc(0.0);

        // A node is a leaf when its child list is missing or empty; otherwise it recurses into
        // each child.
        if (MpUtils.isNull(categoryTree.getChildrenCategoryList().getValue()) == true
                || MpUtils.isNull(categoryTree.getChildrenCategoryList().getValue().getCategoryTree()) == true
                || categoryTree.getChildrenCategoryList().getValue().getCategoryTree().isEmpty() == true) {
            srChannel_category.setIs_leaf(1);
        } else {
            srChannel_category.setIs_leaf(0);
            List<CategoryTree> childrenCategoryList
                    = categoryTree.getChildrenCategoryList().getValue().getCategoryTree();
            for (CategoryTree childCategory : childrenCategoryList) {
                categoryTreeFetch(childCategory, srChannel_category, srList);
            }
        }
    }

    /**
     * Returns the first head whose code equals orderId, or null when none does.
     */
    private Order_head getOrder_headFromBundle(String orderId, OrdersBundle ordersBundle) {
        Order_head ret = null;
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            if (orderBundle.getOrder_head().getCode().equals(orderId)) {
                ret = orderBundle.getOrder_head();
                break;
            }
        }
        return ret;
    }

    private String setOrdersStatus(OrdersBundle ordersBundle,
            OrderStateEnum orderStatus,
            AcceptationStateEnum lineStatus) throws Exception {
        // Default overload with debug off, so no payloads are saved on the order heads.
        return setOrdersStatus(ordersBundle, orderStatus, lineStatus, false);
    }

    /**
     * Sends one ValidateOrder per order with the given order state and line state, then returns
     * the call-level error or "". Per-order errors are written to each head's status_message. For
     * SHIPPED, orders without usable courier data are left out.
     */
    private String setOrdersStatus(OrdersBundle ordersBundle,
            OrderStateEnum orderStatus,
            AcceptationStateEnum lineStatus,
            Boolean debug) throws Exception {
        ObjectFactory of = new ObjectFactory();
        ValidateOrderListMessage validateOrderListMessage = of.createValidateOrderListMessage();
        ArrayOfValidateOrder aovo = of.createArrayOfValidateOrder();
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            ValidateOrder validateOrder = of.createValidateOrder();
            validateOrder.setOrderNumber(of.createValidateOrderOrderNumber(orderBundle.getOrder_head().getCode()));
            validateOrder.setOrderState(orderStatus);
            ArrayOfValidateOrderLine aovol = of.createArrayOfValidateOrderLine();
            // Every row is sent with condition NEW and the same line state, identified by the
            // row's product_id.
            for (Order_row row : orderBundle.getOrder_rows()) {
                ValidateOrderLine validateOrderLine = of.createValidateOrderLine();
                validateOrderLine.setSellerProductId(of.createValidateOrderLineSellerProductId(row.getProduct_id()));
                validateOrderLine.setProductCondition(ProductConditionEnum.NEW);
                validateOrderLine.setAcceptationState(lineStatus);
                aovol.getValidateOrderLine().add(validateOrderLine);
            }
            validateOrder.setOrderLineList(of.createValidateOrderOrderLineList(aovol));

            // Shipping needs the mapped courier and tracking number, or a tracking URL. The URL is
            // added whenever courier_info has one, even alongside a courier.
            if (orderStatus == OrderStateEnum.SHIPPED) {
                if (this.checkOrderValidToBeSent(of, orderBundle.getOrder_head(), ordersBundle.getCouriers())) {
                    String courierCode = getMappedCourier(ordersBundle.getCouriers(), orderBundle.getOrder_head());
                    validateOrder.setCarrierName(of.createValidateOrderCarrierName(courierCode));
                    validateOrder.setTrackingNumber(of.createValidateOrderTrackingNumber(orderBundle.getOrder_head().getTracking()));
                    JsonNode courierInfo = orderBundle.getOrder_head().getCourier_info();
                    if (courierInfo != null && courierInfo.has(Order_head.CourierInfoField.TRACKING_URL.getName())) {
                        validateOrder.setTrackingUrl(of.createValidateOrderTrackingUrl(courierInfo.get(Order_head.CourierInfoField.TRACKING_URL.getName()).asText()));
                    }
                } else {
                    // Skip orders that cannot be marked as shipped
                    orderBundle.getOrder_head().setStatus_message("In order to update order, courier + tracking or tracking url must be valid");
                    // The order is left out of the request; callers see its status_message, not an
                    // error.
                    continue;
                }
            }

            aovo.getValidateOrder().add(validateOrder);
        }
        // When every order was skipped, nothing is sent and "" is returned, so callers see
        // success.
        if (aovo.getValidateOrder().size() == 0) {
            return "";
        }

        // When a driver logger is present, the marshalled request is logged; marshalling errors
        // are logged and never stop the call.
        this.getDriverLogger().ifPresent(driverLogger -> {
            try {
                StringWriter sw1 = new StringWriter();
                JAXB.marshal(aovo, sw1);
                driverLogger.info("Cdiscount.setOrdersStatus request:\n{}", sw1.toString());
            } catch (Exception ex) {
                driverLogger.error("error while marshalling aovo", ex);
            }
        });
        // Save request payload
        if (Boolean.TRUE.equals(debug)) {
            try {
                StringWriter sw = new StringWriter();
                JAXB.marshal(aovo, sw);
                String xmlString = sw.toString();
                for (OrderBundle ob : ordersBundle.getOrderBundles()) {
                    saveOrderHeadStatusPayloadRequest(ob.getOrder_head(), xmlString);
                }
            } catch (Exception ignored) {
                // payload logging is best effort
            }
        }

        validateOrderListMessage.setOrderList(of.createValidateOrderListMessageOrderList(aovo));
        ValidationResultMessage validationResultMessage = getAPI().validateOrderList(getHeader(), validateOrderListMessage);

        // Save response payload
        if (Boolean.TRUE.equals(debug)) {
            try {
                StringWriter sw = new StringWriter();
                JAXB.marshal(validationResultMessage, sw);
                String xmlString = sw.toString();
                for (OrderBundle ob : ordersBundle.getOrderBundles()) {
                    saveOrderHeadStatusPayloadResponse(ob.getOrder_head(), xmlString);
                }
            } catch (Exception ignored) {
                // payload logging is best effort
            }
        }

        String ret = "";
        // A successful call can still carry per-order errors, which are collected for each order
        // number in the reply.
        if (validationResultMessage.isOperationSuccess()) {
            for (ValidateOrderResult orderResult
                    : validationResultMessage.getValidateOrderResults().getValue().getValidateOrderResult()) {
                List<com.garmevo.Error> errors = orderResult.getErrors().getValue().getError();
                if (!errors.isEmpty()) {
                    String msg = "";
                    Order_head srOrderHead = getOrder_headFromBundle(orderResult.getOrderNumber().getValue(),
                            ordersBundle);
                    for (com.garmevo.Error error : errors) {
                        boolean sameStatus = false;
                        // An ORDER_STATE_INCOHERENT error is dropped when a fresh getOrder shows
                        // the marketplace order already has this head's status and tracking,
                        // compared ignoring case. A repeated shipment with the same tracking is
                        // therefore not reported.
                        if (ErrorTypeEnum.ORDER_STATE_INCOHERENT.equals(error.getErrorType())) {
                            // Ignore the error if the order already has the same status and tracking
                            OrdersBundle orders = getOrder(orderResult.getOrderNumber().getValue());
                            if (CollectionUtils.isNotEmpty(orders.getOrderBundles())
                                    && srOrderHead.getStatus().compareToIgnoreCase(orders.getOrderBundles().get(0).getOrder_head().getStatus()) == 0
                                    && srOrderHead.getTracking().compareToIgnoreCase(orders.getOrderBundles().get(0).getOrder_head().getTracking()) == 0) {
                                sameStatus = true;
                            }
                        }
                        if (!sameStatus) {
                            msg += "- " + error.getMessage() + "\n";
                        }
                    }
                    // status_message becomes one "- message" line per remaining error, and is
                    // empty when every error was dropped.
                    srOrderHead.setStatus_message(msg);
                }
            }
        } else {
            // Only a failed call as a whole produces a non-empty return value, which the callers
            // raise as MP_SYS_ERROR.
            ret = validationResultMessage.getErrorMessage().getValue();
        }
        return ret;
    }

    /**
     * Method valid just for shipped orders.
     *
     * @param of
     * @param orderHead
     * @param mapCouriers
     * @return
     */
    private boolean checkOrderValidToBeSent(ObjectFactory of, Order_head orderHead, Map<String, Courier> mapCouriers) {
        // Valid when the mapped courier code and the tracking number are both non-blank. Otherwise
        // it is valid when courier_info holds a non-blank tracking URL, so a URL alone with no
        // courier passes. The factory calls only wrap the strings, so the blank checks apply to
        // the raw values.
        boolean ret = false;

        String courierCode = this.getMappedCourier(mapCouriers, orderHead);
        if (!StringUtils.isBlank((CharSequence) of.createValidateOrderCarrierName(courierCode).getValue())
                && !StringUtils.isBlank((CharSequence) of.createValidateOrderTrackingNumber(orderHead.getTracking()).getValue())) {
            // valid when both courier and tracking number are present
            return true;
        }

        JsonNode courierInfo = orderHead.getCourier_info();
        if (courierInfo != null && courierInfo.has(Order_head.CourierInfoField.TRACKING_URL.getName())
                && !StringUtils.isBlank((CharSequence) of.createValidateOrderTrackingUrl(courierInfo.get(Order_head.CourierInfoField.TRACKING_URL.getName()).asText()).getValue())) {
            return true;
        }

        return ret;
    }

    /**
     * Maps the order's courier code to the configured courier code, falling
     * back to the order's own code.
     *
     * @param couriers
     * @param orderHead
     * @return
     */
    protected String getMappedCourier(Map<String, Courier> couriers, Order_head orderHead) {
        // The couriers map is keyed by the order's courier code, and a configured non-blank code
        // wins. For example, {c1 → code 12} turns c1 into "12", while an unmapped c2 stays "c2".
        String courierCode = "";
        if (couriers != null && couriers.containsKey(orderHead.getCourier_code())) {
            Courier courier = couriers.get(orderHead.getCourier_code());
            courierCode = courier.getCode();
        }

        if (StringUtils.isBlank(courierCode)) {
            courierCode = orderHead.getCourier_code();
        }
        return courierCode;
    }

    /**
     * Fetches a new token and stores it in the credential.
     */
    private void resetToken() {
        // Uses the merchant id as the user name, with the credential password. The new token is
        // stored on the credential, so every later getHeader() call uses it.
        credentialBundle.getCredential().setToken(getToken(
                credentialBundle.getCredential().getMerchant_id(),
                credentialBundle.getCredential().getPassword()));
        this.lastTokenReset = new Date();
    }

    /**
     * Only a SOAP fault whose message contains both "token" and "expired" is handled: the token is
     * renewed and the method returns, which callers take as the signal to retry. For example,
     * after a renewal at 10:00, an expired fault at 10:30 throws, while one at 11:01 renews again.
     * Every other case ends in a MarketplaceException naming the class and function.
     */
    private void manageSoapException(Exception ex, String functionName) {
        if (ex instanceof SOAPFaultException) {
            // renew an expired token at most once per hour, then let the caller retry
            String msg = ex.getMessage().toLowerCase();
            if (msg.contains("token") && msg.contains("expired")) {
                Date now = new Date();
                if (this.lastTokenReset == null
                        || now.getTime() > this.lastTokenReset.getTime() + (60 * 60 * 1000)) {
                    this.trace("manageSoapException", "token scaduto - ricorsione - ora ultimo rinnovo: "
                            + this.lastTokenReset.toString());
                    resetToken();
                    return;
                }
            }
        }
        throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + "." + functionName, "", ex);
    }

    @Override
    public OrdersBundle setOrdersRefund(OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;

        ObjectFactory of = new ObjectFactory();
        // Refund failures are kept per order in status_message and do not stop the other orders.
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            try {
                CreateRefundVoucherRequest createRefundVoucherRequest = of.createCreateRefundVoucherRequest();
                createRefundVoucherRequest.setOrderNumber(orderBundle.getOrder_head().getCode());
                of.createArrayOfSellerRefundRequest();
                ArrayOfRefundInformation aori = of.createArrayOfRefundInformation();
                for (Order_row order_row : orderBundle.getOrder_rows()) {
                    RefundInformation refundInformation = of.createRefundInformation();

                    // Each row refunds its price plus its shipping price, for example 10.00 + 2.50
                    // = 12.50, as one commercial gesture entry.
                    refundInformation.setAmount(
                            BigDecimal.valueOf(
                                    order_row.getPrice().doubleValue()
                                    + order_row.getShipping_price().doubleValue()));
                    refundInformation.setMotiveId(132);

                    aori.getRefundInformation().add(refundInformation);
                }
                createRefundVoucherRequest.setCommercialGestureList(of.createCreateRefundVoucherRequestCommercialGestureList(aori));

                CreateRefundVoucherMessage createRefundVoucherMessage
                        = getAPI().createRefundVoucher(getHeader(), createRefundVoucherRequest);
                if (!createRefundVoucherMessage.isOperationSuccess()) {
                    orderBundle.getOrder_head().setStatus_message(createRefundVoucherMessage.getErrorMessage().getValue());
                }
            } catch (Exception ex) {
                orderBundle.getOrder_head().setStatus_message(ex.getMessage());
            }
        }

        // All orders in the bundle are then set to SHIPMENT_REFUSED_BY_SELLER, including ones
        // whose refund failed. A failure here is raised as MP_SYS_ERROR.
        try {
            String err = setOrdersStatus(ordersBundle, OrderStateEnum.SHIPMENT_REFUSED_BY_SELLER,
                    AcceptationStateEnum.SHIPMENT_REFUSED_BY_SELLER);
            if (err.isEmpty() == false) {
                exception("MP_SYS_ERROR", "setOrdersRefund", err);
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "setOrdersRefund", ex);
        }

        return ret;
    }

    /**
     * Picks the first available recipient in this order: the message's own to_email, the
     * question's sender e-mail, a mail address looked up by the question's discussion id, the
     * order's buyer e-mail, and finally a mail GUID generated for the order code.
     */
    private String getMessageRecipientAddress(Shop_message message, Shop_message question, Order_head order) throws Exception {

        String ret = "";
        try {
            if (!message.getTo_email().isEmpty()) {
                ret = message.getTo_email();
            } else if (question != null && !question.getFrom_email().isEmpty()) {
                ret = question.getFrom_email();
            } else if (question != null) {
                // The discussion id is the part before the first '-' of ids built by the message
                // readers; "4711-2" gives 4711.
                String[] elems = question.getMessage_id().split("-");

                long discussionId = Long.parseLong(elems[0]);

                ObjectFactory of = new ObjectFactory();

                GetDiscussionMailListRequest getDiscussionMailListRequest = new GetDiscussionMailListRequest();

                ArrayOflong aol = new ArrayOflong();
                aol.getLong().add(discussionId);

                getDiscussionMailListRequest.setDiscussionIds(of.createGetDiscussionMailListRequestDiscussionIds(aol));

                DiscussionMailListMessage discussionMailListMessage = getAPI().getDiscussionMailList(
                        getHeader(),
                        getDiscussionMailListRequest);

                // Only the first mail entry returned for the discussion is used.
                ret = discussionMailListMessage.getDiscussionMailList().getValue().getDiscussionMail().get(0).getMailAddress().getValue();
            } else if (order != null && !order.getBuyer_email().isEmpty()) {
                ret = order.getBuyer_email();
            } else if (order != null) {
                ObjectFactory of = new ObjectFactory();

                DiscussionMailGuidCreationRequestMessage discussionMailGuidCreationRequestMessage = new DiscussionMailGuidCreationRequestMessage();
                // The element is built by hand with String as its declared type and the order code
                // as its value, under the ScopusId name in the mail contract namespace.
                JAXBElement scopusId = new JAXBElement(new QName("http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", "ScopusId"), new String("").getClass(), order.getCode());
                discussionMailGuidCreationRequestMessage.setScopusId(scopusId);

                DiscussionMailGuidCreationResultMessage discussionMailGuidCreationResultMessage = getAPI().generateDiscussionMailGuid(getHeader(), discussionMailGuidCreationRequestMessage);

                ret = discussionMailGuidCreationResultMessage.getMailGuid().getValue();
            } else {
                exception("MP_APP_ERROR", "getMessageRecipientAddress", "No way to get recipient email address");
            }
            return ret;
        } catch (Exception ex) {
            manageSoapException(ex, "getMessageRecipientAddress");
            // The retry happens only after a token renewal; any other failure is thrown by
            // manageSoapException.
            return getMessageRecipientAddress(message, question, order);
        }
    }

    /**
     * Fetches the next page of offers and returns one listing per offer that is not inactive and
     * has stock. Paging state and the count of consecutive "service unavailable" replies are
     * updated in asyncSessionData.
     */
    public List<ListingBundle> getListingsPage(JSONObject asyncSessionData) throws Exception {

        List<ListingBundle> ret = new ArrayList<ListingBundle>();
        ObjectFactory of = new ObjectFactory();
        OfferFilterPaginated offerFilterPaginated = new OfferFilterPaginated();

        // The filter asks for new offers only, from offer pool 1.
        offerFilterPaginated.setOfferFilterCriterion(of.createOfferFilterPaginatedOfferFilterCriterion(OfferFilterCriterion.NEW_OFFERS_ONLY));
        offerFilterPaginated.setOfferPoolId(of.createOfferFilterPaginatedOfferPoolId(1));

        OfferListPaginatedMessage offerListPaginatedMessage = null;

        // pageNumber is incremented before the request, so it always names the page just
        // requested; 0 becomes 1 on the first call.
        asyncSessionData.put("pageNumber", asyncSessionData.getInt("pageNumber") + 1);
        offerFilterPaginated.setPageNumber(asyncSessionData.getInt("pageNumber"));

        Boolean serviceDown = false;

        try {
            // Get Offers for page number
            offerListPaginatedMessage
                    = getAPI().getOfferListPaginated(getHeader(), offerFilterPaginated);
        } catch (Exception ex) {
            // A "service unavailable" message is counted against counter_503 below instead of
            // failing. Any other error goes through manageSoapException, which throws unless it
            // renewed the token. After a renewal the token is renewed once more and the page is
            // requested again directly.
            if (ex.getMessage().toLowerCase().contains("service unavailable")) {
                serviceDown = true;
            } else {
                manageSoapException(ex, "getListingsPage");
                resetToken();
                offerListPaginatedMessage
                        = getAPI().getOfferListPaginated(getHeader(), offerFilterPaginated);
            }
        }

        if (!serviceDown) {
            if (offerListPaginatedMessage.isOperationSuccess()) {
                List<Offer> mpOffers = offerListPaginatedMessage.getOfferList().getValue().getOffer();
                for (Offer mpOffer : mpOffers) {

                    // Taken together, the condition skips every INACTIVE offer and every offer
                    // with stock 0 or less.
                    if (!mpOffer.getOfferState().equals(OfferStateEnum.ACTIVE)
                            && mpOffer.getStock().intValue() <= 0
                            || mpOffer.getOfferState().equals(OfferStateEnum.INACTIVE)
                            || mpOffer.getStock().intValue() <= 0) {
                        // Don't create empty inactive offers
                        continue;
                    }

                    ListingBundle listingBundle = new ListingBundle();
                    listingBundle.init();
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    ShippingSetting shippingSetting = listingBundle.getShippingSetting();

                    // The seller's product id serves as both listing id and sku, which is also
                    // what applyOfferReport uses to match report entries.
                    listing.setListing_id(mpOffer.getSellerProductId().getValue());

                    listing.setSku(mpOffer.getSellerProductId().getValue());
                    listing.setPrice(mpOffer.getPrice().doubleValue());
                    listing.setQuantity(mpOffer.getStock().doubleValue());
                    if (mpOffer.getProductCondition() != null) {
                        // The condition is stored as the enum ordinal as text, for example "3".
                        // createListingsZip sends channel_condition back as ProductCondition.
                        listing.setChannel_condition(String.format("%d", mpOffer.getProductCondition().ordinal()));
                    }
                    listing.setVat_perc(mpOffer.getVatRate().doubleValue());
                    if (!mpOffer.getOfferState().equals(OfferStateEnum.ACTIVE)) {
                    }

                    product.setEan(mpOffer.getProductEan().getValue());
                    // The product's sku is the marketplace's own product id, not the seller's.
                    product.setSku(mpOffer.getProductId().getValue());

                    setListingUrl(listingBundle);

                    // Each shipping entry becomes a detail with its fees, minimum lead time and
                    // delivery mode code. The fee is never counted as included in the price.
                    List<ShippingInformation> mpShippingInformations
                            = mpOffer.getShippingInformationList().getValue().getShippingInformation();
                    for (ShippingInformation mpShippingInformation : mpShippingInformations) {
                        ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
                        shippingSettingDetail.setShipping_fee(mpShippingInformation.getShippingCharges().doubleValue());
                        shippingSettingDetail.setShipping_fee_additional(mpShippingInformation.getAdditionalShippingCharges().doubleValue());
                        shippingSettingDetail.setDelivery_days(mpShippingInformation.getMinLeadTime());
                        shippingSettingDetail.setShipping_code(mpShippingInformation.getDeliveryMode().getValue().getCode().getValue());

                        shippingSettingDetail.setShipping_fee_in_product_price(false);
                        shippingSetting.getDetails().add(shippingSettingDetail);
                    }
                    ret.add(listingBundle);

                    // Any kept offer resets the 503 counter, so only consecutive outages add up.
                    asyncSessionData.put("counter_503", 0);
                }
                // totalPageNumber comes from every successful reply; getListings compares it with
                // pageNumber to decide when to stop.
                asyncSessionData.put("totalPageNumber", offerListPaginatedMessage.getNumberOfPages());
            } else {
                exception("MP_APP_ERROR", "getListingsPage", offerListPaginatedMessage.getErrorMessage().getValue());
            }
        } else {
            // While the service is down, pageNumber has already advanced, so the next call
            // requests the following page. The 101st consecutive outage raises an error.
            if (!asyncSessionData.has("counter_503")) {
                asyncSessionData.put("counter_503", 0);
            }
            Integer counter = asyncSessionData.getInt("counter_503") + 1;
            if (counter > 100) {
                exception("MP_APP_ERROR", "getListingsPage", "Received error code 503 (service unavaliable) too many times, aborting");
            } else {
                asyncSessionData.put("counter_503", counter);
            }
        }

        return ret;
    }

    /**
     * Zips and stores the offers, submits the package by its URI, and returns the package id as
     * text for readSubmitListingsReport.
     */
    protected String submitListings(SystemBundle systemBundle, ListingsBundle listingsBundle, String uuid) throws Exception {
        String ret = "";

        String uri = storeListingsZip(systemBundle, listingsBundle, uuid);

        ObjectFactory of = new ObjectFactory();
        OfferPackageRequest offerPackageRequest = of.createOfferPackageRequest();
        offerPackageRequest.setZipFileFullPath(of.createOfferPackageRequestZipFileFullPath(uri));
        // Save CDiscount package id
        OfferIntegrationReportMessage response = getAPI().submitOfferPackage(getHeader(), offerPackageRequest);
        // The package id is returned only on success; a failed submission is reported through
        // exception().
        if (response.isOperationSuccess()) {
            ret = response.getPackageId().toString();
            // Persist package id and other info for async result check
            for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                Listing l = listingBundle.getListing();
                ListingDriverData driver_data = getDriverData(l);
                // The package URI and id go into every listing's driver data, including listings
                // rejected while the zip was built.
                driver_data.set(ListingDriverData.Property.OFFER_PACKAGE, uri);
                driver_data.set(ListingDriverData.Property.PACKAGE_ID, ret);
                updateDriverData(l, driver_data);
            }
        } else {
            exception("MP_APP_ERROR", "submitListings", response.getErrorMessage().getValue());
        }

        return ret;
    }

    /**
     * Builds the offers zip, stores it as exchange file and returns the URI the marketplace reads
     * it from.
     */
    protected String storeListingsZip(SystemBundle systemBundle, ListingsBundle listingsBundle, String uuid) throws Exception {
        // Add files to zip and send to CDiscount
        String zipFilePath = createListingsZip(systemBundle, listingsBundle, uuid);
        systemBundle.getExchangeFile().getLocal().setName("");
        String fileLocalName = "cdiscount_offers." + uuid + ".zip";
        // Each submission is stored under a name containing its uuid. A false result is reported
        // as a store failure, naming the local zip path.
        Boolean result = MpUtils.storeExchangeFile(systemBundle, zipFilePath, fileLocalName);
        if (result == false) {
            exception("MP_SYS_ERROR", "submitListings", "FTP store failed: " + zipFilePath);
        }
        // The local temp zip is deleted once stored, so its path is only used below as a fallback
        // name.
        new File(zipFilePath).delete();

        // Rebuild URI string
        SystemBundle.URIData remote = systemBundle.getExchangeFile().getRemote();
        // The remote path is forced to start and end with '/': "feeds" becomes "/feeds/", and an
        // empty path becomes "/".
        if (remote.getPath().isEmpty() || !remote.getPath().substring(0, 1).equals("/")) {
            remote.setPath("/" + remote.getPath());
        }
        if (!remote.getPath().substring(remote.getPath().length() - 1).equals("/")) {
            remote.setPath(remote.getPath() + "/");
        }
        // The remote name falls back to the local zip path; the URI below always uses
        // fileLocalName.
        remote.setName(remote.getName().isEmpty() ? zipFilePath : remote.getName());

        String uri = remote.getProtocol() + "://" + (remote.getUsername().isEmpty() ? ""
                : remote.getUsername() + (remote.getPassword().isEmpty() ? "" : ":" + remote.getPassword()) + "@")
                + remote.getServer() + (remote.getPort() == 0 ? "" : ":" + remote.getPort().toString())
                + remote.getPath() + fileLocalName;

        return uri;
    }

    /**
     * Builds the package as three temp XML files: the offers, the content types, and the
     * relationships pointing at Content/Offers.xml. It then packs them into one zip and returns
     * the zip's absolute path. Listings that fail the checks are flagged as done with an error and
     * left out of the XML.
     */
    private String createListingsZip(SystemBundle systemBundle, ListingsBundle listingsBundle, String uuid) throws Exception {

        // open Offers.xml file
        Path offersFilePath = Files.createTempFile("cdiscount_offers_", ".xml");

        // The freshly created temp file is empty, so APPEND just writes in order from the start.
        try (PrintWriter offersFile = new PrintWriter(Files.newOutputStream(offersFilePath, StandardOpenOption.APPEND))) {

            // Offers.xml head
            offersFile.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");

            // OfferPackage
            HashMap<String, String> offerPackegeAttribs = new HashMap<>();
            // The package is named after the submission uuid and sent as type Full with
            // PurgeAndReplace False.
            offerPackegeAttribs.put("Name", "offers_shop_" + uuid);
            offerPackegeAttribs.put("PackageType", "Full");
            offerPackegeAttribs.put("PurgeAndReplace", "False");
            offerPackegeAttribs.put("xmlns", "clr-namespace:Cdiscount.Service.OfferIntegration.Pivot;assembly=Cdiscount.Service.OfferIntegration");
            offerPackegeAttribs.put("xmlns:x", "http://schemas.microsoft.com/winfx/2006/xaml");

            Integer attribsNr = offerPackegeAttribs.size();
            // Keys and values are read from the same unmodified map, so both arrays come out in
            // the same order and stay paired.
            offersFile.append(MpUtils.getOpenXmlParam("OfferPackage",
                    offerPackegeAttribs.keySet().toArray(new String[attribsNr]),
                    offerPackegeAttribs.values().toArray(new String[attribsNr])));

            // OfferPackage.Offers
            offersFile.append(MpUtils.getOpenXmlParam("OfferPackage.Offers"));

            // OfferCollection
            offersFile.append(MpUtils.getOpenXmlParam("OfferCollection", "Capacity", Integer.valueOf(listingsBundle.getListingBundles()
                    .size()).toString()));

            // Listings
            for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                // Each listing is checked first; a failing listing gets a message, is marked done,
                // and is skipped.
                Listing listing = listingBundle.getListing();
                Product product = listingBundle.getProduct();
                PolicySetting policySetting = listingBundle.getPolicySetting();
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();

                if (shippingSetting == null && listing.getAction().equals("close")) {
                    shippingSetting = getFakeShippingSetting();
                }
                if (policySetting == null && listing.getAction().equals("close")) {
                    policySetting = new PolicySetting();
                }

                // Closing listings are capped at 5 preparation days.
                if (listing.getAction().equals("close") && listing.getDelivery_days() > 5) {
                    listing.setDelivery_days(5);
                }
                // The three required modes set one bit each: STD or Standard = 1, REG or
                // Registered = 2, TRK or Tracked = 4. For example, STD and TRK give 5, which is
                // not 7, so the listing is rejected as fatal.
                if (!listing.getAction().equals("close")) {
                    int hasRequiredDeliveryMode = 0;
                    for (ShippingSettingDetail shippingSettingDetail : shippingSetting.getDetails()) {
                        String shipping_code = shippingSettingDetail.getShipping_code().toUpperCase();
                        if (shipping_code.equals("STD") || shipping_code.equals("STANDARD")) {
                            hasRequiredDeliveryMode |= 1;
                        } else if (shipping_code.equals("REG") || shipping_code.equals("REGISTERED")) {
                            hasRequiredDeliveryMode |= 2;
                        } else if (shipping_code.equals("TRK") || shipping_code.equals("TRACKED")) {
                            hasRequiredDeliveryMode |= 4;
                        }
                    }
                    if (hasRequiredDeliveryMode != 7) {
                        listing.setMessage_class("fatal");
                        listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                        listing.setMessage_content("Missing one or more shipping method. You must include at least 3 methods: Normal, Registered and Tracked");
                        listing.setStatus("done");
                        continue;
                    }
                }

                // A missing preparation time is an error for active listings. Close and delete
                // listings get 5 instead.
                if (listing.getDelivery_days() <= 0) {
                    if (!listing.getAction().equalsIgnoreCase("close") && !listing.getAction().equalsIgnoreCase("delete")) {
                        listing.setMessage_class("error");
                        listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                        listing.setMessage_content("Missing shipping delivery time, please select one");
                        listing.setStatus("done");
                        continue;
                    } else {
                        listing.setDelivery_days(5);
                    }
                }
                // More than 10 days is fatal for active listings. Close and delete listings are
                // cut to 10.
                if (listing.getDelivery_days() > 10) {
                    if (!listing.getAction().equalsIgnoreCase("close") && !listing.getAction().equalsIgnoreCase("delete")) {
                        listing.setMessage_class("fatal");
                        listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                        listing.setMessage_content("Max delivery days allowed is 10");
                        listing.setStatus("done");
                        continue;
                    } else {
                        listing.setDelivery_days(10);
                    }
                }

                // SKUs containing an apostrophe are rejected before any XML is written.
                if (listing.getSku().contains("'")) {
                    listing.setMessage_class("error");
                    listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                    listing.setMessage_content("SKU can't contain characters that need to be escaped in XML, like apostrophe ");
                    listing.setStatus("done");
                    continue;
                }

                setListingUrl(listingBundle);

                // Offer
                StringBuilder xmlOffer = new StringBuilder();
                HashMap<String, String> offerAttribs = new HashMap<>();
                // The SKU is entity-escaped for use as an attribute value; "A&B" becomes
                // "A&amp;B".
                offerAttribs.put("SellerProductId", listing.getSku()
                        .replace("&", "&amp;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                        .replace("\"", "&quot;")
                        .replace("'", "&apos;"));
                // A non-empty ISBN is sent instead of the EAN.
                offerAttribs.put("ProductEan", (product.getIsbn() != null && !product.getIsbn().equals("")) ? product.getIsbn() : product.getEan());
                // An empty condition is sent as "6"; otherwise the stored ordinal text from
                // getListingsPage is sent back.
                offerAttribs.put("ProductCondition", (listing.getChannel_condition().isEmpty() ? "6" : listing.getChannel_condition()));
                // Locale.US keeps a dot as the decimal separator; 12.5 is written "12.50".
                offerAttribs.put("Price", String.format(Locale.US, "%.2f", listing.getPrice()));
                offerAttribs.put("EcoPart", "0");
                offerAttribs.put("DeaTax", "0");
                // Vat uses Double.toString, so 20.0 is written "20.0".
                offerAttribs.put("Vat", listing.getVat_perc().toString());
                // Closing sends stock 0. Otherwise the quantity is rounded to a whole number, so
                // 3.6 gives "4".
                offerAttribs.put("Stock", (listing.getAction().equals("close") ? "0" : String.format(Locale.US, "%.0f", listing.getQuantity())));
                offerAttribs.put("PreparationTime", listing.getDelivery_days().toString());
                // The product's item note wins over the policy note. Apostrophes in it are turned
                // into &quot;.
                String comment = (product.getItem_note() == null || product.getItem_note().isEmpty())
                        ? policySetting.getItem_note() == null ? "" : policySetting.getItem_note()
                        : product.getItem_note();
                // Apostrophes in the comment become &quot; as the existing note says; other
                // characters are written unescaped.
                comment = comment.replace("'", "&quot;");
                offerAttribs.put("Comment", comment);
                offerAttribs.put("PriceMustBeAligned", "DontAlign");

                // attribsNr is reused for each attribute map so the arrays match that map's size.
                attribsNr = offerAttribs.size();
                xmlOffer.append(MpUtils.getOpenXmlParam("Offer",
                        offerAttribs.keySet().toArray(new String[attribsNr]),
                        offerAttribs.values().toArray(new String[attribsNr])));

                // ShippingInformationList
                xmlOffer.append(MpUtils.getOpenXmlParam("Offer.ShippingInformationList"));
                // Shipping Methods (must have at least 3)
                if (!shippingSetting.getDetails().isEmpty()) {
                    // Capacity counts only details with a non-empty shipping code, the same ones
                    // written below.
                    Integer capacity = 0;
                    for (ShippingSettingDetail shippingSettingDetail : shippingSetting.getDetails()) {
                        if (!shippingSettingDetail.getShipping_code().isEmpty()) {
                            capacity++;
                        }
                    }
                    xmlOffer.append(MpUtils.getOpenXmlParam("ShippingInformationList", "Capacity", capacity.toString()));
                    for (ShippingSettingDetail shippingSettingDetail : shippingSetting.getDetails()) {
                        if (shippingSettingDetail.getShipping_code().isEmpty()) {
                            continue;
                        }
                        // ShippingInformation
                        HashMap<String, String> shippingAttribs = new HashMap<>();
                        shippingAttribs.put("AdditionalShippingCharges", String.format(Locale.US, "%.2f", shippingSettingDetail.getShipping_fee_additional()));
                        // The code is translated through deliveryModes, so "STD" becomes
                        // "Standard"; a code that is not a key is sent as is.
                        String deliveryMode = deliveryModes.get(shippingSettingDetail.getShipping_code());
                        deliveryMode = deliveryMode != null && !deliveryMode.isEmpty() ? deliveryMode : shippingSettingDetail.getShipping_code();
                        shippingAttribs.put("DeliveryMode", deliveryMode);
                        // A missing flag is treated as false, and the detail itself is updated.
                        if (shippingSettingDetail.getShipping_fee_in_product_price() == null) {
                            shippingSettingDetail.setShipping_fee_in_product_price(false);
                        }
                        // When shipping is included in the product price, ShippingCharges is "0".
                        // Otherwise the fee is written with two decimals, for example "4.90".
                        shippingAttribs.put("ShippingCharges", shippingSettingDetail.getShipping_fee_in_product_price() ? "0" : String.format(Locale.US, "%.2f", shippingSettingDetail.getShipping_fee()));
                        attribsNr = shippingAttribs.size();
                        xmlOffer.append(MpUtils.getXmlParam("ShippingInformation", "",
                                shippingAttribs.keySet().toArray(new String[attribsNr]),
                                shippingAttribs.values().toArray(new String[attribsNr])));

                    }
                    // ShippingInformationList
                    xmlOffer.append(MpUtils.getCloseXmlParam("ShippingInformationList"));
                }
                xmlOffer.append(MpUtils.getCloseXmlParam("Offer.ShippingInformationList"));

                // Offer
                xmlOffer.append(MpUtils.getCloseXmlParam("Offer"));

                String offerPayload = xmlOffer.toString();

                // The offer XML is written to the package and then saved as the listing's request
                // payload.
                offersFile.append(offerPayload);

                // Log Offer submit payload
                saveListingPayloadRequest(listing, offerPayload);

            }

            // OfferCollection
            offersFile.append(MpUtils.getCloseXmlParam("OfferCollection"));

            // OfferPackage.Offers
            offersFile.append(MpUtils.getCloseXmlParam("OfferPackage.Offers"));

            // OfferPackage
            offersFile.append(MpUtils.getCloseXmlParam("OfferPackage"));
        }

        // open [Content_Types].xml file
        Path contentTypesFilePath = Files.createTempFile("cdiscount_content_types_", ".xml");

        // The content types declare xml files as text/xml and .rels files as package
        // relationships.
        try (PrintWriter contentTypesFile = new PrintWriter(Files.newOutputStream(contentTypesFilePath, StandardOpenOption.APPEND))) {
            // [Content_Types].xml head
            contentTypesFile.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");

            // Types
            contentTypesFile.append(MpUtils.getOpenXmlParam("Types", "xmlns",
                    "http://schemas.openxmlformats.org/package/2006/content-types"));

            // Types.Default.Extension="xml"
            contentTypesFile.append(MpUtils.getXmlParam("Default", "",
                    new String[]{"Extension", "ContentType"},
                    new String[]{"xml", "text/xml"}));

            // Types.Default.Extension="rels"
            contentTypesFile.append(MpUtils.getXmlParam("Default", "",
                    new String[]{"Extension", "ContentType"},
                    new String[]{"rels", "application/vnd.openxmlformats-package.relationships+xml"}));

            // Types
            contentTypesFile.append(MpUtils.getCloseXmlParam("Types"));
        }

        // open _rels/.rels file
        Path relationshipsFilePath = Files.createTempFile("cdiscount_relationships", ".xml");

        // The single relationship uses the uuid as its Id and points at Content/Offers.xml, the
        // offers entry written into the zip below.
        try (PrintWriter relationshipsFile = new PrintWriter(Files.newOutputStream(relationshipsFilePath, StandardOpenOption.APPEND))) {

            // _rels/.rels head
            relationshipsFile.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");

            // Relationships
            relationshipsFile.append(MpUtils.getOpenXmlParam("Relationships", "xmlns",
                    "http://schemas.openxmlformats.org/package/2006/relationships"));

            // Relationships.Relationship
            relationshipsFile.append(MpUtils.getXmlParam("Relationship", "",
                    new String[]{"Type", "Target", "Id"},
                    new String[]{"http://garmevo.com/uri/document", "Content/Offers.xml", uuid}));

            // Relationships
            relationshipsFile.append(MpUtils.getCloseXmlParam("Relationships"));
        }

        // Open single zip file
        Path zipFilePath = Files.createTempFile("cdiscount_offers", ".zip");

        // Each temp XML file is opened with DELETE_ON_CLOSE, so it is removed once copied into its
        // zip entry.
        try (OutputStream fos = Files.newOutputStream(zipFilePath, StandardOpenOption.APPEND);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Add Offers.xml file to zip
            try (InputStream is = Files.newInputStream(offersFilePath, StandardOpenOption.DELETE_ON_CLOSE)) {
                ZipEntry ze = new ZipEntry("Content/Offers.xml");
                zos.putNextEntry(ze);
                ByteStreams.copy(is, zos);
                zos.closeEntry();
            }

            // Add [Content_Types].xml file to zip
            try (InputStream is = Files.newInputStream(contentTypesFilePath, StandardOpenOption.DELETE_ON_CLOSE)) {
                ZipEntry ze = new ZipEntry("[Content_Types].xml");
                zos.putNextEntry(ze);
                ByteStreams.copy(is, zos);
                zos.closeEntry();
            }

            // Add _rels/.rels file to zip
            try (InputStream is = Files.newInputStream(relationshipsFilePath, StandardOpenOption.DELETE_ON_CLOSE)) {
                ZipEntry ze = new ZipEntry("_rels/.rels");
                zos.putNextEntry(ze);
                ByteStreams.copy(is, zos);
                zos.closeEntry();
            }
        }

        // The caller owns the returned zip and deletes it after storing it.
        return zipFilePath.toAbsolutePath().toString();
    }

    private ShippingSetting getFakeShippingSetting() {
        ShippingSetting shippingSetting = new ShippingSetting();
        List<ShippingSettingDetail> shippingSettingDetails = new ArrayList<>();
        ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
        shippingSettingDetail.setShipping_fee_in_product_price(true);
        shippingSettingDetail.setShipping_fee(0.00);
        shippingSettingDetail.setShipping_code("STD");
        shippingSettingDetail.setShipping_fee_additional(1.00);
        shippingSettingDetail.setShipping_fee(5.00);
        shippingSettingDetails.add(shippingSettingDetail);
        ShippingSettingDetail shippingSettingDetailReg = new ShippingSettingDetail();
        shippingSettingDetailReg.setShipping_fee_in_product_price(true);
        shippingSettingDetailReg.setShipping_fee(0.00);
        shippingSettingDetailReg.setShipping_code("REG");
        shippingSettingDetailReg.setShipping_fee_additional(1.00);
        shippingSettingDetailReg.setShipping_fee(5.00);
        shippingSettingDetails.add(shippingSettingDetailReg);
        ShippingSettingDetail shippingSettingDetailTrk = new ShippingSettingDetail();
        shippingSettingDetailTrk.setShipping_fee_in_product_price(true);
        shippingSettingDetailTrk.setShipping_fee(0.00);
        shippingSettingDetailTrk.setShipping_fee_additional(1.00);
        shippingSettingDetailTrk.setShipping_fee(5.00);
        shippingSettingDetailTrk.setShipping_code("TRK");
        shippingSettingDetails.add(shippingSettingDetailTrk);
        shippingSetting.setDetails(shippingSettingDetails);
        return shippingSetting;
    }

    /**
     * Copies the whole stream into a new entry named fileNameInsideZip and closes the entry; the
     * stream itself is left open.
     */
    private void addFileToZip(ZipOutputStream zos, InputStream inputStream, String fileNameInsideZip) throws Exception {
        ZipEntry ze = new ZipEntry(fileNameInsideZip);
        zos.putNextEntry(ze);
        ByteStreams.copy(inputStream, zos);
        zos.closeEntry();
    }

    /**
     * Polls the report for the package id saved in the session data. While the report is
     * unavailable or not finished, it returns an empty bundle and keeps the session. Finished
     * reports are applied to the listings.
     */
    protected ListingsBundle readSubmitListingsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);

        JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
        String requestId = asyncSessionData.getString("requestId");

        ObjectFactory of = new ObjectFactory();
        PackageFilter packageFilter = of.createPackageFilter();
        // requestId must be the numeric package id stored by setListingsActions, or parseLong
        // throws.
        packageFilter.setPackageID(Long.parseLong(requestId));

        OfferIntegrationReportMessage response
                = getAPI().getOfferPackageSubmissionResult(getHeader(), packageFilter);

        if (!response.isOperationSuccess()) {

            List<com.garmevo.Error> errorsFromCdiscount = response.getErrorList().getValue().getError();

            // Only two "cannot read package report" messages or a leading QUOTA error count as
            // transient; any other failure throws at once.
            if ((response.getErrorMessage().getValue().toLowerCase().contains("impossible de lire les rapports du package demand\u00e9")
                    || response.getErrorMessage().getValue().toLowerCase().contains("error reading the package log requested")
                    || (errorsFromCdiscount != null && errorsFromCdiscount.size() > 0 && errorsFromCdiscount.get(0).getErrorType().equals(ErrorTypeEnum.QUOTA))) == false) {
                // any other error is fatal
                throw buildMarketplaceException("MP_APP_ERROR", "readSubmitListingsReport", response.getErrorMessage().getValue());

            } else {

                // The first transient error stores its time and a count of 1; later ones raise the
                // count.
                long firstError = asyncSessionData.optLong("firstError", 0);
                if (firstError == 0) {
                    // remember when the first error was returned
                    asyncSessionData.put("countErrors", 1);
                    asyncSessionData.put("firstError", System.currentTimeMillis());
                    systemBundle.setAsyncSessionData(asyncSessionData.toString());
                } else {
                    // give up 3 hours after the first error
                    LocalDateTime firstErrorLocalDate = Instant.ofEpochMilli(firstError).atZone(ZoneId.systemDefault()).toLocalDateTime();
                    // Errors are tolerated for three hours from the first one. With a first error
                    // at 09:00, polls until 12:00 return empty, and the first poll after 12:00
                    // throws.
                    if (LocalDateTime.now().isAfter(firstErrorLocalDate.plusHours(3))) {
                        throw buildMarketplaceException("MP_APP_ERROR", "readSubmitListingsReport", response.getErrorMessage().getValue());
                    } else {
                        int errors = asyncSessionData.optInt("countErrors", 0);
                        asyncSessionData.put("countErrors", errors + 1);
                        systemBundle.setAsyncSessionData(asyncSessionData.toString());
                    }
                }

            }

            // An empty bundle tells setListingsActions that nothing is finished yet; the session
            // data stays set.
            return ret;
        }

        // A null integration status means the package is accepted but not yet processed.
        if (response.getPackageIntegrationStatus().getValue() == null) {
            // request succeeded but the package is not processed yet
            return ret;
        }

        return applyOfferReport(systemBundle, listingsBundle, response);
    }

    /**
     * Applies a package report (status, error count, offer logs) to the listings of the package.
     */
    protected ListingsBundle applyOfferReport(SystemBundle systemBundle, ListingsBundle listingsBundle, OfferIntegrationReportMessage response) throws Exception {

        // An empty bundle is returned while the package is still in process, and the session data
        // stays set.
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);

        String status = response.getPackageIntegrationStatus().getValue().toLowerCase();
        // Only "integrated" and "rejected" mean processing is finished; the listings bundle itself
        // is then updated and returned.
        if (status.equals("integrated") || status.equals("rejected")) {
            // Processing finished

            ret = listingsBundle;

            // Update listings
            List<OfferReportLog> offerReportLogs = response.getOfferLogList().getValue().getOfferReportLog();

            // Check for errors. If there are errors but no log, mark listings with the status
            if (status.equals("rejected") && offerReportLogs.isEmpty()) {
                // Only listings still at message_class "none" are changed, so errors set before
                // sending are kept. Clearing the session ends polling.
                for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                    Listing listing = listingBundle.getListing();
                    // Mark listing as errored
                    if (listingBundle.getListing().getMessage_class().equals("none")) {
                        listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
                        listing.setMessage_content(status);
                        listing.setMessage_class("error");
                        listing.setStatus("done");
                    }
                }
                // Clear async session data
                systemBundle.setAsyncSessionData("");
                return ret;
            }

            // Check for errors. If there are errors but no log, mark listings as not created
            if (response.getNumberOfErrors() >= listingsBundle.getListingBundles().size() && offerReportLogs.isEmpty()) {
                // For example, 3 listings, a reported error count of 3 and no logs mark all
                // pending listings as not created.
                for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                    Listing listing = listingBundle.getListing();

                    // Mark listing as errored
                    if (listingBundle.getListing().getMessage_class().equals("none")) {
                        listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
                        listing.setMessage_content("unable to create offer, the product may not exists on CDiscount");
                        listing.setMessage_class("error");
                        listing.setStatus("done");
                    }
                }
                // Clear async session data
                systemBundle.setAsyncSessionData("");
                return ret;
            }
            // The SKU map assumes unique SKUs; with duplicates, the last bundle wins.
            HashMap<String, ListingBundle> listingDictionary = new HashMap<>();
            for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                listingDictionary.put(listingBundle.getListing().getSku(), listingBundle);
            }
            String notFoundSellerProductId = "";

            for (OfferReportLog offerReportLog : offerReportLogs) {
                // A validated offer is done and gets its SKU as listing id.
                if (offerReportLog.isValidated()) {
                    ListingBundle listingBundle = listingDictionary.get(offerReportLog.getSellerProductId().getValue());
                    if (null != listingBundle) {
                        Listing listing = listingBundle.getListing();
                        // Mark listing as done
                        listing.setStatus("done");
                        // Save SKU as listing id
                        listing.setListing_id(listing.getSku());
                    } else {
                        // Unknown SKUs are collected and raised only after every log is applied
                        // and the session is cleared.
                        notFoundSellerProductId += (notFoundSellerProductId.equals("") ? "" : ", ") + offerReportLog.getSellerProductId().getValue();
                    }
                    continue;
                }
                String errorMsg = "";
                List<OfferReportPropertyLog> offerReportPropertyLogs
                        = offerReportLog.getPropertyList().getValue().getOfferReportPropertyLog();
                // All property messages of one log are joined with newlines into one error text.
                for (OfferReportPropertyLog offerReportPropertyLog : offerReportPropertyLogs) {
                    errorMsg += offerReportPropertyLog.getLogMessage().getValue() + "\n";
                }
                if (offerReportLog.getSellerProductId().getValue() != null && !offerReportLog.getSellerProductId().getValue().isEmpty()) {
                    ListingBundle listingBundle = listingDictionary.get(offerReportLog.getSellerProductId().getValue());
                    if (listingBundle != null) {
                        Listing listing = listingBundle.getListing();
                        // For close and delete listings, a log containing one of the listed KO
                        // codes counts as done with no error.
                        if (!(((listing.getAction().equals("close")) || (listing.getAction().equals("delete"))) && ((errorMsg.contains("KO|3001"))
                                || errorMsg.contains("KO|5124") || errorMsg.contains("KO|3424") || errorMsg.contains("KO|1324")
                                || errorMsg.contains("KO|1300") || errorMsg.contains("KO|1601") || errorMsg.contains("KO|2403")))) {

                            // An update whose log contains KO|3001 is done with its listing id
                            // cleared.
                            if (listing.getAction().equals("update") && errorMsg.contains("KO|3001")) {
                                listing.setStatus("done");
                                listing.setListing_id("");
                                continue;
                            }
                            // Only a listing still at "none" takes the error, so a second error
                            // log for the same SKU is ignored. The code comes from the first
                            // property log.
                            if (listing.getMessage_class().equals("none")) {
                                listing.setMessage_content(listing.getMessage_content() + (listing.getMessage_content().isEmpty() ? "" : "\n") + errorMsg);
                                listing.setMessage_class("error");
                                listing.setMessage_code(offerReportLog.getPropertyList().getValue().getOfferReportPropertyLog().get(0).getPropertyError().getValue());
                                listing.setStatus("done");
                            }
                        } else {
                            listing.setStatus("done");
                        }
                    }
                } else {
                    // error without SKU: apply it to every listing still pending
                    for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                        // An error with no SKU is applied to every listing that is still
                        // unflagged.
                        Listing listing = listingBundle.getListing();

                        if (listing.getMessage_class().equals("none")) {
                            listing.setMessage_content(listing.getMessage_content() + (listing.getMessage_content().isEmpty() ? "" : "\n") + errorMsg);
                            listing.setMessage_class("error");
                            listing.setMessage_code(offerReportLog.getPropertyList().getValue().getOfferReportPropertyLog().get(0).getPropertyError().getValue());
                            listing.setStatus("done");
                        }
                    }
                }

            }
            // Any listing the report never mentioned ends as an error with "no info returned from
            // marketplace".
            for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                if (!listingBundle.getListing().getStatus().equals("done")) {
                    Listing listing = listingBundle.getListing();
                    listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
                    listing.setMessage_content("no info returned from marketplace");
                    listing.setMessage_class("error");
                    listing.setStatus("done");
                }
            }

            // Clear async session data
            systemBundle.setAsyncSessionData("");

            // The listings are already updated and the session cleared, so this exception only
            // reports the mismatch.
            if (!notFoundSellerProductId.equals("")) {
                throw new Exception("The following SKUs were in the report but not in the worked listing bundle: " + notFoundSellerProductId);
            }
        } else {
            // still in process
        }
        return ret;
    }

    /**
     * Sets the listing's URL to the marketplace search page for the product's EAN, as used for
     * both downloaded and submitted offers.
     */
    protected void setListingUrl(ListingBundle listingBundle) throws Exception {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();

        listing.setUrl("https://www.garmevo.com/search/10/" + product.getEan() + ".html");
    }

    /**
     * Adds the JVM zone offset in minutes for that date. In a UTC+1 zone the offset is -60, so the
     * stored time moves one hour earlier: 10:00 becomes 09:00.
     */
    private Date cet2utc(Date date) throws Exception {
        Long millis = date.getTime() + (date.getTimezoneOffset() * 1000 * 60);
        return new Date(millis);
    }

    /**
     * Lists the marketplace's carriers as couriers, with the carrier id as code. After a token
     * renewal it returns what was collected, with no retry; other failures throw through
     * manageSoapException.
     */
    public List<Courier> getCouriersAvailable() throws Exception {
        List<Courier> ret = new ArrayList<>();
        try {
            GlobalConfigurationMessage global = getAPI().getGlobalConfiguration(getHeader());
            if (global.isOperationSuccess()) {
                List<Carrier> carriers = global.getCarrierList().getValue().getCarrier();
                if (carriers != null) {
                    // Each carrier's numeric id is turned into text so it can serve as a courier
                    // code for getMappedCourier.
                    carriers.stream().forEach(c -> {
                        Courier courier = new Courier();
                        courier.setCode(c.getCarrierId().toString());
                        courier.setName(c.getName().getValue());
                        ret.add(courier);
                    });
                }
            } else {
                exception("MP_APP_ERROR", "getOrders", global.getErrorMessage().getValue());
            }
        } catch (Exception ex) {
            manageSoapException(ex, "getCouriersAvailable");
        }
        return ret;
    }
}
