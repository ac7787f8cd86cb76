package com.veldeza.marketplace.ebay;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.ListingDriverData;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequest;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestService;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestServiceImpl;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayDriver extends MarketplaceDriver {

    private static final Logger logger = LoggerFactory.getLogger(EbayDriver.class);
    private final EbayXmlRequestServiceImpl ebayXmlRequestService;
    private final EbayExtraInfo ebayExtraInfo;
    private final EbayCodes ebayCodes;

    /**
     * Sends a listing-related request. When payload saving and trace logging are both on, the
     * request trace is recorded into each listing's driver data.
     */
    private JSONObject xmlRequest(EbayXmlRequest inEbayXmlRequest, Boolean exceptionOnAppError, List<Listing> listingList) throws MarketplaceException {
        EbayXmlRequest ebayXmlRequest;
        // Trace the payload only when listing payloads are saved and trace logging is on
        if( saveListingPayload && logger.isTraceEnabled() ){
            ebayXmlRequest = inEbayXmlRequest.withTraceEnabled();
        } else {
            ebayXmlRequest = inEbayXmlRequest ;
        }


        EbayXmlRequestService.EbayXmlResponse res = ebayXmlRequestService.xmlRequest(ebayXmlRequest, exceptionOnAppError);
        // A trace exists only when tracing was enabled above. It is then stored on every listing
        // in the batch with the current date, along with the run request id if that is non-null
        // and non-zero.
        res.getRequestTrace().ifPresent(trace -> listingList.stream()
                .forEach(listing -> {
                    ListingDriverData driver_data = getDriverData(listing);
                    driver_data.set(ListingDriverData.Property.REQUEST_PAYLOAD, trace.getReferal());
                    driver_data.set(ListingDriverData.Property.REQUEST_DATE, new Date());
                    if( listing.getRun_request() != null && listing.getRun_request() != 0) {
                        driver_data.set(ListingDriverData.Property.RUN_REQUEST_ID, listing.getRun_request().toString());
                    }
                    updateDriverData(listing, driver_data);
                })
        );
        return res.getResponse();
    }

    private JSONObject xmlRequest(String endpoint, JSONObject params)
            throws MarketplaceException {

        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();
    }

    private JSONObject xmlRequest(String endpoint, String params)
            throws MarketplaceException {

        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();
    }

    /**
     * Always builds a traced request, and returns the whole response rather than just its JSON
     * body.
     */
    private EbayXmlRequestService.EbayXmlResponse xmlRequestTrace(String endpoint, JSONObject params, Boolean throwExceptionOnAppError){

        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params, true);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest, throwExceptionOnAppError);
    }

    private JSONObject xmlRequest(String endpoint, JSONObject params, Boolean throwExceptionOnAppError){
        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest, throwExceptionOnAppError).getResponse();
    }

    /**
     * Maps one order from the marketplace into an order head with its rows. Amounts are converted
     * by the exchange factor when the order was paid in another currency.
     */
    private OrderBundle getOrderBundle(JSONObject eBayOrder){

        // Only the first transaction is read for the buyer, shipping options, extended order ID
        // and currency conversion. This assumes all transactions of one order share those values.
        // It fails if TransactionArray or Transaction is absent.
        JSONObject firstItem = MpUtils.getJSONArray(eBayOrder.getJSONObject("TransactionArray").get("Transaction")).getJSONObject(0);

        OrderBundle srOrderBundle = new OrderBundle();

        srOrderBundle.order_head = new Order_head();

        // Currency
        String currency = "";

        Double exchangeFactor = 1.;

        // Set currency
        if (eBayOrder.has("Total") && eBayOrder.getJSONObject("Total").has("currencyID") ) {
            currency = eBayOrder.getJSONObject("Total").getString("currencyID");

            // Multi-currency order: when the converted price has another currency, use it
            // and derive the exchange factor from the transaction and converted prices
            if (firstItem.has("ConvertedTransactionPrice") &&
                    firstItem.getJSONObject("ConvertedTransactionPrice").has("currencyID") &&
                    !firstItem.getJSONObject("ConvertedTransactionPrice").getString("currencyID").equals(currency)) {
                Double price = firstItem.getJSONObject("TransactionPrice").getDouble("content");
                Double convertedPrice = firstItem.getJSONObject("ConvertedTransactionPrice").getDouble("content");

                // avoid a division by zero
                exchangeFactor = (convertedPrice == 0) ? 1. : price / convertedPrice;
                currency = firstItem.getJSONObject("ConvertedTransactionPrice").getString("currencyID");
            }
        }

        srOrderBundle.order_head.setCode(MpUtils.getStringIfSet(eBayOrder, "OrderID"));
        if (eBayOrder.has("ShippingDetails") && eBayOrder.optJSONObject("ShippingDetails") != null ){
            srOrderBundle.order_head.setCode_number(MpUtils.getLongIfSet(eBayOrder.getJSONObject("ShippingDetails"), "SellingManagerSalesRecordNumber"));
            srOrderBundle.order_head.setShipping_insurance_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "InsuranceFee"), "content")/exchangeFactor);
            srOrderBundle.order_head.setCod_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "CODCost"), "content")/exchangeFactor);
            srOrderBundle.order_head.setCourier_code(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "ShipmentTrackingDetails"), "ShippingCarrierUsed"));
            srOrderBundle.order_head.setTracking(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "ShipmentTrackingDetails"), "ShipmentTrackingNumber"));
        }

        JSONObject shippingServiceOptions = MpUtils.getObjIfSet(firstItem.getJSONObject("ShippingDetails"), "ShippingServiceOptions");
        Date scheduledDeliveryTimeMax = MpUtils.getDateIfSet(MpUtils.getObjIfSet(shippingServiceOptions, "ShippingPackageInfo"),
                "ScheduledDeliveryTimeMax");
        // The delivery deadline is taken from the first source present, in this order: the
        // scheduled time, then the estimated time, then the native estimated time of the selected
        // service.
        if (scheduledDeliveryTimeMax != null) {
            srOrderBundle.order_head.setDate_last_delivery(scheduledDeliveryTimeMax);
        } else if (firstItem.has("ShippingServiceSelected") && firstItem.optJSONObject("ShippingServiceSelected") != null) {
            JSONObject shippingPackageInfo = MpUtils.getObjIfSet(firstItem.getJSONObject("ShippingServiceSelected"),
                    "ShippingPackageInfo");
            Date estimatedDeliveryTimeMax = MpUtils.getDateIfSet(shippingPackageInfo, "EstimatedDeliveryTimeMax");
            if (estimatedDeliveryTimeMax != null) {
                srOrderBundle.order_head.setDate_last_delivery(estimatedDeliveryTimeMax);
            } else {
                srOrderBundle.order_head.setDate_last_delivery(MpUtils.getDateIfSet(shippingPackageInfo,
                        "MaxNativeEstimatedDeliveryTime"));
            }
        }

        // set currency
        srOrderBundle.order_head.setCurrency(currency);

        // Buyer name
        if (firstItem.has("Buyer")){
            srOrderBundle.order_head.setBuyer_name(
                    (MpUtils.getStringIfSet(firstItem.getJSONObject("Buyer"), "UserFirstName") + " " +
                     MpUtils.getStringIfSet(firstItem.getJSONObject("Buyer"), "UserLastName")).trim());

            // Buyer email
            srOrderBundle.order_head.setBuyer_email(MpUtils.getEmailIfSet(firstItem.getJSONObject("Buyer"), "Email"));
        }
        srOrderBundle.order_head.setBuyer_user_id(MpUtils.getStringIfSet(eBayOrder, "BuyerUserID"));

        srOrderBundle.order_head.setBuyer_token(MpUtils.getStringIfSet(eBayOrder, "EIASToken"));

        // Use Extended Order ID
        if (ebayExtraInfo.isUseExtendedOrderID() &&
                firstItem.has("ExtendedOrderID") &&
                !firstItem.getString("ExtendedOrderID").equals("")){
            // When enabled, a non-empty ExtendedOrderID replaces the OrderID code set earlier, so
            // this must stay after that assignment.
            srOrderBundle.order_head.setCode(firstItem.getString("ExtendedOrderID"));
        }

        if (eBayOrder.has("ShippingAddress") && eBayOrder.optJSONObject("ShippingAddress") != null ) {
            srOrderBundle.order_head.setBuyer_address1(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street1"));
            srOrderBundle.order_head.setBuyer_address2(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street2"));
            srOrderBundle.order_head.setBuyer_city(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CityName"));
            srOrderBundle.order_head.setBuyer_zip(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "PostalCode"));
            srOrderBundle.order_head.setBuyer_province(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "StateOrProvince"));
            srOrderBundle.order_head.setBuyer_country(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CountryName"));
            srOrderBundle.order_head.setBuyer_phone(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Phone"));

            // set buyer name and address dropship, if present
            String buyer_name_dd = MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Name");
            // If buyer name dd present and != buyer name save dd order head
            if (!buyer_name_dd.isEmpty() && !buyer_name_dd.equalsIgnoreCase(srOrderBundle.order_head.getBuyer_name()))
            {
                srOrderBundle.order_head.setBuyer_name_dd(buyer_name_dd);
                srOrderBundle.order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street1"));
                srOrderBundle.order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street2"));
                srOrderBundle.order_head.setBuyer_city_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CityName"));
                srOrderBundle.order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "PostalCode"));
                srOrderBundle.order_head.setBuyer_province_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "StateOrProvince"));
                srOrderBundle.order_head.setBuyer_country_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CountryName"));
                srOrderBundle.order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Phone"));

            }
        }

        // Buyer checkout message
        srOrderBundle.order_head.setBuyer_checkout_message(MpUtils.getStringIfSet(eBayOrder, "BuyerCheckoutMessage"));

        // Buyer tax identifiers may be an array, join their IDs
        String separator = "";
        StringBuilder fiscalCodes = new StringBuilder();
        if (eBayOrder.has("BuyerTaxIdentifier")) {
            JSONArray identifierArray = MpUtils.getJSONArray(eBayOrder.get("BuyerTaxIdentifier"));
            for (int i = 0; i < identifierArray.length(); i++) {
                // IDs are joined with "|", with no leading separator. For example, two identifiers
                // A and B give "A|B". A single object and an array are both handled through
                // getJSONArray.
                fiscalCodes.append(separator).append(MpUtils.getStringIfSet(identifierArray.getJSONObject(i), "ID"));
                separator = "|";
            }
        }
        srOrderBundle.order_head.setBuyer_fiscal_code(fiscalCodes.toString());

        // Dates
        srOrderBundle.order_head.setDate_order(MpUtils.getDateIfSet(eBayOrder, "CreatedTime"));
        srOrderBundle.order_head.setDate_payment(MpUtils.getDateIfSet(eBayOrder, "PaidTime"));
        srOrderBundle.order_head.setPrice(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder, "Total"), "content")/exchangeFactor);
        srOrderBundle.order_head.setPrice_discount_markup(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder, "AdjustmentAmount"), "content")/exchangeFactor);

        // Order payment method  --  CheckoutStatus
        srOrderBundle.order_head.setPayment_code(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayOrder, "CheckoutStatus"), "PaymentMethod"));

        // Paypal Transaction ID and Paypal Fee
        if (srOrderBundle.order_head.getPayment_code().toLowerCase().equals("paypal")){
            String paypalTransactionID = "";
            Double paypalFee = 0.;
            separator = "";
            srOrderBundle.order_head.setPaypal_transaction_id(paypalTransactionID);
            srOrderBundle.order_head.setPaypal_fee(paypalFee / exchangeFactor);
        }

        // Shipping date
        srOrderBundle.order_head.setDate_shipping(MpUtils.getDateIfSet(eBayOrder, "ShippedTime"));

        // Shipping code
        if (eBayOrder.has("ShippingServiceSelected")){
            srOrderBundle.order_head.setShipping_code(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingServiceSelected"), "ShippingService"));
            srOrderBundle.order_head.setShipping_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingServiceSelected"),
                    "ShippingServiceCost"), "content")/exchangeFactor);
        }

        // Order rows
        setOrderRows(eBayOrder, srOrderBundle, exchangeFactor);

        // If every row is shipped, the order takes the first row's shipping date
        if (srOrderBundle.getOrder_head().getDate_shipping() == null
                && srOrderBundle.getOrder_rows().stream().allMatch(or -> or.getDate_shipping() != null)) {
            // Runs after setOrderRows so that it can fall back on the row shipping dates. With no
            // rows, allMatch is true and findFirst is empty, so the date stays null.
            srOrderBundle.getOrder_head().setDate_shipping(srOrderBundle.getOrder_rows().stream().findFirst().map(Order_row::getDate_shipping).orElse(null));
        }

        // Set status
        String cancelStatus = MpUtils.getStringIfSet(eBayOrder, "CancelStatus").toLowerCase();
        // Any cancel state counts as cancelled except a rejected cancellation. This check comes
        // before the refund and shipping checks, so it wins over a shipping date.
        if (cancelStatus.startsWith("cancel") && !cancelStatus.equals("cancelrejected")) {
            srOrderBundle.order_head.setStatus("cancelled");
        } else if (isOrderRefunded(eBayOrder)) {
            srOrderBundle.order_head.setStatus("cancelled");
        } else if (srOrderBundle.order_head.getDate_shipping() != null) {
            srOrderBundle.order_head.setStatus("sent");
        } else if (srOrderBundle.order_head.getDate_payment() != null) {
            // Paid and unpaid orders both start as standby. Only the paid ones are promoted to
            // accepted below, when the option is on.
            srOrderBundle.order_head.setStatus("standby");
        } else {
            srOrderBundle.order_head.setStatus("standby");
        }

        // standby should be converted in accepted (if option enabled)
        if (srOrderBundle.order_head.getStatus().equals("standby")
                && srOrderBundle.order_head.getDate_payment() != null
                && ebayExtraInfo.isStandbyToAccepted()) {
            srOrderBundle.order_head.setStatus("accepted");
        }

        // If Managed Payment, add the managed payment fee
        if (Boolean.TRUE.equals(MpUtils.getBooleanIfSet(MpUtils.getObjIfSet(eBayOrder, "CheckoutStatus"), "IntegratedMerchantCreditCardEnabled"))) {
            // Adds the managed payment fee to whatever marketplace fee the head already holds. It
            // runs only when IntegratedMerchantCreditCardEnabled is exactly true.
            Double mpFees = srOrderBundle.order_head.getMarketplace_fee() + ebayCodes.getManagedPaymentFee();
            srOrderBundle.order_head.setMarketplace_fee(mpFees);
        }

        // Saves the whole raw order together with the head, after the status is final.
        saveOrderHeadStatusPayloadRequest(srOrderBundle.order_head, eBayOrder.toString());

        return srOrderBundle;
    }

    /**
     * Tells whether an order counts as fully refunded, or has a zero total.
     */
    private Boolean isOrderRefunded(JSONObject eBayOrder) {
        Boolean ret = false;

        if (eBayOrder.has("MonetaryDetails")	&&
            eBayOrder.getJSONObject("MonetaryDetails").has("Refunds") &&
            eBayOrder.getJSONObject("MonetaryDetails").has("Payments")) {
            Double totRefunds = 0.;
            Double totPayments = 0.;

            // recupero refund e pagamenti
            JSONArray refunds 	= MpUtils.getJSONArray(eBayOrder.getJSONObject("MonetaryDetails").getJSONObject("Refunds"), "Refund");
            JSONArray payments 	= MpUtils.getJSONArray(eBayOrder.getJSONObject("MonetaryDetails").getJSONObject("Payments"), "Payment");

            for (int i = 0; i < refunds.length(); i++) {
                totRefunds = totRefunds + MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(refunds.getJSONObject(i), "RefundAmount"), "content");
            }

            for (int i = 0; i < payments.length(); i++) {
                totPayments = totPayments + MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(payments.getJSONObject(i), "PaymentAmount"), "content");
            }

            // A refund counts only when the refunds sum to exactly the negated payments total,
            // compared with Double.equals, so partial refunds or rounding differences leave the
            // order not refunded. For example, payments of 10.0 and 5.0 against refunds of -15.0
            // give true, while refunds of -14.99 give false.
            ret = totRefunds.equals(-totPayments);
        }

        // se il total è 0 si considera ordine annullato
        if (MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder, "Total"), "content").equals(0.0)){
            ret = true;
        }


        return ret;
    }

}
