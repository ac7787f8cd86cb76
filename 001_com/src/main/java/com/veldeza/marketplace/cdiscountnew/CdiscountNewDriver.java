/*
 * Drives the Cdiscount marketplace through the Octopia REST client. It reads orders, discussion
 * messages and offer pages, sends order approval and shipment updates, and submits offer packages
 * and reads their integration reports. Every call goes through api(), which builds one
 * CdiscountAPIServer lazily from the credential and the sales channel chosen in the constructor.
 * Order and discussion reads follow rel="next" Link headers through nextLink, offer pages keep a
 * cursor in the async session data, and package reports are rebuilt into the SOAP report types so
 * the inherited applyOfferReport handles them. Order and message read failures go to exception(),
 * per-order update failures go to the order's status message, and the listing methods let
 * exceptions propagate.
 */
package com.veldeza.marketplace.cdiscountnew;

import com.garmevo.ArrayOfOfferReportLog;
import com.garmevo.ArrayOfOfferReportPropertyLog;
import com.garmevo.ObjectFactory;
import com.garmevo.OfferIntegrationReportMessage;
import com.garmevo.OfferReportLog;
import com.garmevo.OfferReportPropertyLog;
import com.google.common.base.Strings;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.json.ListingDriverData;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.driver.DriverLoggerBySlf4j;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.cdiscount.CdiscountAPIServer;
import com.veldeza.marketplace.cdiscount.CdiscountDriver;
import com.veldeza.marketplace.cdiscount.GetOffersXmlResponse;
import com.veldeza.marketplace.cdiscount.json.GetDiscussionsResponse;
import com.veldeza.marketplace.cdiscount.json.GetOrdersResponse;
import com.veldeza.marketplace.cdiscount.json.OctopiaConditionEnum;
import com.veldeza.marketplace.cdiscount.json.OctopiaMessage;
import com.veldeza.marketplace.cdiscount.json.OctopiaOffer;
import com.veldeza.marketplace.cdiscount.json.OctopiaOrder;
import com.veldeza.marketplace.cdiscount.json.OctopiaOrderLine;
import com.veldeza.marketplace.cdiscount.json.OctopiaProduct;
import com.veldeza.marketplace.cdiscount.json.OctopiaSearchDiscussion;
import com.veldeza.marketplace.cdiscount.json.OctopiaSearchOffersRequest;
import com.veldeza.marketplace.cdiscount.json.OctopiaSearchOffersResponse;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cdiscount driver on the Octopia seller REST API (v2). MarketplaceDriver picks it for "Cdiscount"
 * credentials with a username (the Octopia seller id; the password is the API client secret) or
 * with octopia_version in extra_info. Settings, categories and refunds stay those of CdiscountDriver.
 */
public class CdiscountNewDriver extends CdiscountDriver {

    /**
     * Fallback sink. api() wraps it in DriverLoggerBySlf4j only when no driver logger is set.
     */
    private static final Logger logger = LoggerFactory.getLogger(CdiscountNewDriver.class);

    /**
     * Size asked for on the first offers request only. Later pages come from the cursor, passed
     * without a size.
     */
    private static final int OFFERS_PAGE_SIZE = 100;
    /**
     * Log entries asked for per report page. readSubmitListingsReport keeps paging until it holds
     * totalLogsCount entries.
     */
    private static final int REPORT_PAGE_SIZE = 1000;
    /**
     * Line statuses for which fillOrderRow keeps the row but sets quantity 0 and the note
     * "cancelled".
     */
    private static final Set<OctopiaOrderLine.Status> CANCELLED_LINE_STATUSES = Set.of(OctopiaOrderLine.Status.Refused,
            OctopiaOrderLine.Status.Cancelled, OctopiaOrderLine.Status.CancelRequest);

    /**
     * Fixed per instance in the constructor. It is used to build the API client and in the order
     * and offer searches.
     */
    private final String salesChannelId;
    /**
     * Null until the first api() call. After that, the same client serves every call of this
     * driver.
     */
    private CdiscountAPIServer apiServer;

    public CdiscountNewDriver(CredentialBundle credentialBundle) throws Exception {
        super(credentialBundle);
        // The sandbox seller works on the test sales channel; production sells on Cdiscount France.
        salesChannelId = "sandbox".equals(credentialBundle.getCredential().getContext()) ? "SELLZZ" : "CDISFR";
    }

    /**
     * Created on first use, so that a driver logger set after construction is the one used.
     */
    private CdiscountAPIServer api() {
        // The client keeps the logger it got when it was built. A driver logger set after the
        // first call is not picked up.
        if (apiServer == null) {
            apiServer = new CdiscountAPIServer(salesChannelId,
                    credentialBundle.getCredential().getUsername(),
                    credentialBundle.getCredential().getPassword(),
                    getDriverLogger().orElseGet(() -> new DriverLoggerBySlf4j(logger)));
        }
        return apiServer;
    }

    @Override
    public Boolean checkCredential() {
        try {
            // Any authenticated call proves the credential; the subscriptions list is the lightest.
            api().getSubscription();
            return true;
        } catch (Exception ex) {
            // The exception is kept for the caller and false is returned instead of throwing.
            setFailureException(ex);
            return false;
        }
    }

    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        try {
            // A null toDate means up to now. fromDate is passed as given.
            GetOrdersResponse response = api().getOrders(fromDate, toDate == null ? new Date() : toDate, salesChannelId);
            // Each page's items are mapped by fillOrder. The loop ends when the Link header has no
            // next link.
            while (true) {
                if (response.getItems() != null) {
                    for (OctopiaOrder order : response.getItems()) {
                        ret.getOrderBundles().add(fillOrder(order));
                    }
                }
                String next = nextLink(response.getLinkForMoreElements());
                if (next == null) {
                    break;
                }
                response = api().getOrdersFromPage(next);
            }
        } catch (Exception ex) {
            // Orders read before a failure stay in ret and still reach getOrdersItemsInfos if
            // exception() returns.
            exception("MP_SYS_ERROR", "getOrders", ex);
        }
        // Adds each row's image by looking up its EAN.
        return getOrdersItemsInfos(systemBundle, ret);
    }

    @Override
    public OrdersBundle getOrder(String orderId) throws Exception {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        try {
            // A failure leaves the bundle empty rather than holding a partial order.
            ret.getOrderBundles().add(fillOrder(api().getOrder(orderId)));
        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "getOrder", ex);
        }
        return ret;
    }

    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Acceptance and cancellation share one path and differ only in the status text:
        // "Accepted" here, "Refused" below.
        return setOrdersApproval(ordersBundle, "Accepted");
    }

    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        return setOrdersApproval(ordersBundle, "Refused");
    }

    /**
     * A failure is recorded on its order and the other orders are still sent.
     */
    private OrdersBundle setOrdersApproval(OrdersBundle ordersBundle, String approvalStatus) {
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            try {
                // The order code is sent as the order id. It is the Octopia id set in fillOrder.
                api().setOrderApprovalStatus(orderBundle.getOrder_head().getCode(), approvalStatus);
            } catch (Exception ex) {
                // The exception message replaces any earlier status message, and the loop moves on
                // to the next order.
                orderBundle.getOrder_head().setStatus_message(ex.getMessage());
            }
        }
        return ordersBundle;
    }

    /**
     * Sends one parcel per order: mapped courier, tracking number and, when known, tracking url.
     * Orders without courier and tracking are skipped with a status message, as in CdiscountDriver.
     */
    @Override
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            Order_head orderHead = orderBundle.getOrder_head();
            // The courier code comes from the bundle's courier mapping. The tracking url is read
            // only when courier_info has that field, and otherwise stays null.
            String courierCode = getMappedCourier(ordersBundle.getCouriers(), orderHead);
            String trackingUrl = null;
            JsonNode courierInfo = orderHead.getCourier_info();
            if (courierInfo != null && courierInfo.has(Order_head.CourierInfoField.TRACKING_URL.getName())) {
                trackingUrl = courierInfo.get(Order_head.CourierInfoField.TRACKING_URL.getName()).asText();
            }
            // Checked before any API call. For example, an order with a mapped courier but empty
            // tracking is skipped and never reaches the API.
            if (Strings.isNullOrEmpty(courierCode) || Strings.isNullOrEmpty(orderHead.getTracking())) {
                orderHead.setStatus_message("In order to update order, courier + tracking must be valid");
                continue;
            }
            try {
                api().setOrderShipment(orderHead.getCode(), courierCode, orderHead.getTracking(), trackingUrl);
            } catch (Exception ex) {
                // A failure is stored on this order and the remaining orders are still sent.
                orderHead.setStatus_message(ex.getMessage());
            }
        }
        return ordersBundle;
    }

    /**
     * Sets the row image from the first picture of the Octopia product with the row EAN.
     */
    @Override
    public OrdersBundle getOrdersItemsInfos(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            for (Order_row row : orderBundle.getOrder_rows()) {
                // Rows without an EAN are skipped, since the lookup is by GTIN.
                if (Strings.isNullOrEmpty(row.getEan())) {
                    continue;
                }
                try {
                    // Only the pictures field is requested. There is one call per row, so rows
                    // sharing an EAN are looked up each time.
                    OctopiaProduct product = api().getProductByGtin(row.getEan(), List.of("pictures"));
                    if (product != null && product.getPictures() != null && !product.getPictures().isEmpty()) {
                        // The first picture is used. An empty or missing list leaves the image
                        // unset.
                        row.setImage_url(product.getPictures().get(0).getUrl());
                    }
                } catch (Exception ex) {
                    // The image stays unset, this message replaces the order's status message, and
                    // later rows are still tried.
                    orderBundle.getOrder_head().setStatus_message("Unable to download image: " + ex.getMessage());
                }
            }
        }
        return ordersBundle;
    }

    /**
     * One Shop_message per discussion message; message_id is "discussion id-index".
     */
    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        List<Shop_message> ret = new ArrayList<>();
        try {
            // Bounds are cut to local dates in the system time zone. A null bound is passed as
            // null.
            GetDiscussionsResponse response = api().getDiscussions(
                    fromDate == null ? null : fromDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                    toDate == null ? null : toDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            while (true) {
                if (response.getItems() != null) {
                    for (OctopiaSearchDiscussion discussion : response.getItems()) {
                        // A search item may come without messages. The discussion is then fetched
                        // whole, and that object is used instead.
                        if (discussion.getMessages() == null) {
                            discussion = api().getDiscussion(discussion.getDiscussionId());
                        }
                        addDiscussionMessages(discussion, ret);
                    }
                }
                String next = nextLink(response.getLinkForMoreElements());
                if (next == null) {
                    break;
                }
                response = api().getDiscussionsFromPage(next);
            }
        } catch (Exception ex) {
            // Messages collected before a failure are still returned if exception() returns.
            exception("MP_SYS_ERROR", "getMessages", ex);
        }
        return ret;
    }

    private void addDiscussionMessages(OctopiaSearchDiscussion discussion, List<Shop_message> ret) {
        // A discussion with no messages adds nothing.
        List<OctopiaMessage> messages = discussion.getMessages() == null ? new ArrayList<>() : discussion.getMessages();
        for (int i = 0; i < messages.size(); i++) {
            OctopiaMessage message = messages.get(i);
            // A missing sender gives a null type, which counts as not from the seller.
            OctopiaMessage.SenderUserType senderType = message.getSender() == null ? null : message.getSender().getUserType();
            boolean fromSeller = senderType == OctopiaMessage.SenderUserType.Seller;

            Shop_message srMessage = new Shop_message();
            // The index is the message's position in the list. For example, discussion "abc" gives
            // "abc-0", "abc-1" and so on.
            srMessage.setMessage_id(discussion.getDiscussionId() + "-" + i);
            srMessage.setSubject(Strings.nullToEmpty(discussion.getSubject()));
            srMessage.setMessage(Strings.nullToEmpty(message.getBody()));
            // The sender type name, such as "Seller", is used because no person's name is taken.
            srMessage.setFrom_name(senderType == null ? "" : senderType.name());
            if (message.getCreatedAt() != null) {
                srMessage.setMessage_date(Date.from(message.getCreatedAt().toInstant()));
            }
            srMessage.setOrder_code(Strings.nullToEmpty(discussion.getOrderSellerId()));
            // The seller's own messages are read and cannot be answered.
            srMessage.setIs_response_allowed(fromSeller ? 0 : 1);
            srMessage.setIs_read(fromSeller ? 1 : 0);
            // A later message from another sender means this one was read and answered.
            for (int j = i + 1; j < messages.size(); j++) {
                OctopiaMessage later = messages.get(j);
                if (later.getSender() != null && later.getSender().getUserType() != senderType) {
                    srMessage.setIs_read(1);
                    srMessage.setIs_replied(1);
                    break;
                }
            }
            // Discussion status and typology are stored as JSON text indented by 4 spaces on every
            // message of the discussion.
            JSONObject message_info = new JSONObject();
            message_info.put("status", Strings.nullToEmpty(discussion.getStatus()));
            message_info.put("typology", discussion.getTypologyCode() == null ? "" : discussion.getTypologyCode().name());
            srMessage.setMessage_info(message_info.toString(4));
            ret.add(srMessage);
        }
    }

    /**
     * Reads one page of offers. The Octopia cursor is kept in asyncSessionData ("next"), and
     * totalPageNumber stays one page ahead while a cursor exists, which drives getListings.
     */
    @Override
    public List<ListingBundle> getListingsPage(JSONObject asyncSessionData) throws Exception {
        List<ListingBundle> ret = new ArrayList<>();

        // Only new-condition offers on this sales channel are asked for.
        OctopiaSearchOffersRequest request = new OctopiaSearchOffersRequest();
        request.setSalesChannelId(salesChannelId);
        request.setConditionFilter(OctopiaSearchOffersRequest.Condition.NewOffersOnly);

        // An absent or empty "next" means the first page. The stored value is never null, because
        // nullToEmpty is applied below.
        String next = asyncSessionData.optString("next", "");
        OctopiaSearchOffersResponse response = next.isEmpty()
                ? api().getOffers(OFFERS_PAGE_SIZE, request)
                : api().getOffersForCursor(next, request);

        if (response.getItems() != null) {
            for (OctopiaOffer offer : response.getItems()) {
                // Only the first stock entry counts. No stock list gives 0.
                int stock = offer.getStocks() == null || offer.getStocks().isEmpty() ? 0 : offer.getStocks().get(0).getRemainingQuantity();
                // Don't create empty inactive offers
                if (offer.getOfferState() == OctopiaOffer.State.Inactive || stock <= 0) {
                    // Either condition alone skips the offer, so an active offer with stock 0 is
                    // left out too.
                    continue;
                }
                ListingBundle listingBundle = new ListingBundle();
                listingBundle.init();
                Listing listing = listingBundle.getListing();
                Product product = listingBundle.getProduct();
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();

                // The seller product id serves as both listing id and sku. The Cdiscount product
                // id becomes the product sku.
                listing.setListing_id(offer.getSellerProductId());
                listing.setSku(offer.getSellerProductId());
                listing.setPrice(offer.getPrice());
                listing.setQuantity((double) stock);
                // The condition id is stored as its string form. Null leaves the channel condition
                // unset.
                if (offer.getProductConditionId() != null) {
                    listing.setChannel_condition(offer.getProductConditionId().toString());
                }
                listing.setVat_perc(offer.getVatRate());

                product.setEan(offer.getProductEan());
                product.setSku(offer.getCdiscountProductId());

                setListingUrl(listingBundle);

                // One shipping detail per shipping option. The fee is marked as not included in
                // the product price.
                if (offer.getShippingInformationList() != null) {
                    for (OctopiaOffer.ShippingInformation shippingInformation : offer.getShippingInformationList()) {
                        ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
                        shippingSettingDetail.setShipping_fee(shippingInformation.getShippingCharges());
                        shippingSettingDetail.setShipping_fee_additional(shippingInformation.getAdditionalShippingCharges());
                        shippingSettingDetail.setDelivery_days(shippingInformation.getMinLeadTime());
                        shippingSettingDetail.setShipping_code(shippingInformation.getCode());
                        shippingSettingDetail.setShipping_fee_in_product_price(false);
                        shippingSetting.getDetails().add(shippingSettingDetail);
                    }
                }
                ret.add(listingBundle);
            }
        }

        // "pageNumber" must already be in the session data, because getInt throws if it is absent.
        // For example, from 0 with a cursor returned, the result is pageNumber 1 and
        // totalPageNumber 2. On a page without a cursor, the two become equal.
        int pageNumber = asyncSessionData.getInt("pageNumber") + 1;
        asyncSessionData.put("pageNumber", pageNumber);
        asyncSessionData.put("next", Strings.nullToEmpty(response.getNext()));
        asyncSessionData.put("totalPageNumber", Strings.isNullOrEmpty(response.getNext()) ? pageNumber : pageNumber + 1);
        return ret;
    }

    /**
     * Stores the offers zip like CdiscountDriver and hands its URI to Octopia as an offer
     * integration package. Returns the package id.
     */
    @Override
    protected String submitListings(SystemBundle systemBundle, ListingsBundle listingsBundle, String uuid) throws Exception {
        // The zip is stored first, and only its URI is sent. The returned value is the package id.
        String uri = storeListingsZip(systemBundle, listingsBundle, uuid);
        String ret = api().offersIntegrationPackages(uri);
        // Each listing records the package URI and id in its driver data, saved by
        // updateDriverData.
        for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
            Listing l = listingBundle.getListing();
            ListingDriverData driver_data = getDriverData(l);
            driver_data.set(ListingDriverData.Property.OFFER_PACKAGE, uri);
            driver_data.set(ListingDriverData.Property.PACKAGE_ID, ret);
            updateDriverData(l, driver_data);
        }
        return ret;
    }

    /**
     * Reads the whole package report and, once the package is Integrated or Rejected, applies it
     * with the CdiscountDriver rules. Until then an empty bundle is returned and polling goes on.
     */
    @Override
    protected ListingsBundle readSubmitListingsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        // The package id is read from "requestId" in the async session data. getString throws if
        // it is absent.
        String requestId = new JSONObject(systemBundle.getAsyncSessionData()).getString("requestId");

        // Page 1 is read first to learn the state. It is then reused as the first page of logs
        // below.
        GetOffersXmlResponse report = api().getOffersFromIntegrationPackage(requestId, 1, REPORT_PAGE_SIZE);
        // Any other state means integration has not finished. The returned bundle is empty and
        // flagged channel-only.
        if (report.getIntegrationState() != GetOffersXmlResponse.IntegrationState.Integrated
                && report.getIntegrationState() != GetOffersXmlResponse.IntegrationState.Rejected) {
            ListingsBundle ret = new ListingsBundle();
            ret.setListingBundles(new ArrayList<ListingBundle>());
            ret.setIs_for_channel_only(true);
            return ret;
        }

        List<GetOffersXmlResponse.OfferLog> logs = new ArrayList<>();
        // Pages run until one is empty or the collected count reaches totalLogsCount. For example,
        // 2500 logs at 1000 per page give 1000, 2000 and then 2500, and the loop ends after page
        // 3.
        for (int page = 1; ; page++) {
            if (page > 1) {
                report = api().getOffersFromIntegrationPackage(requestId, page, REPORT_PAGE_SIZE);
            }
            // An empty page also ends the loop, so a total larger than the logs served cannot keep
            // it running.
            if (report.getOfferLogPagedList() == null || report.getOfferLogPagedList().isEmpty()) {
                break;
            }
            logs.addAll(report.getOfferLogPagedList());
            if (logs.size() >= report.getTotalLogsCount()) {
                break;
            }
        }

        // The report is put in the SOAP report form so the same listing rules apply.
        ObjectFactory of = new ObjectFactory();
        ArrayOfOfferReportLog offerReportLogs = new ArrayOfOfferReportLog();
        for (GetOffersXmlResponse.OfferLog log : logs) {
            OfferReportLog offerReportLog = new OfferReportLog();
            // ObjectFactory wraps each value in the JAXBElement that the SOAP types hold.
            offerReportLog.setSellerProductId(of.createOfferReportLogSellerProductId(log.getSellerProductId()));
            ArrayOfOfferReportPropertyLog propertyLogs = new ArrayOfOfferReportPropertyLog();
            if (log.getPropertyList() != null) {
                for (GetOffersXmlResponse.OfferPropertyLog propertyLog : log.getPropertyList()) {
                    OfferReportPropertyLog offerReportPropertyLog = new OfferReportPropertyLog();
                    offerReportPropertyLog.setLogMessage(of.createOfferReportPropertyLogLogMessage(propertyLog.getLogMessage()));
                    offerReportPropertyLog.setPropertyCode(of.createOfferReportPropertyLogPropertyCode(propertyLog.getPropertyCode()));
                    offerReportPropertyLog.setPropertyError(of.createOfferReportPropertyLogPropertyError(propertyLog.getPropertyError()));
                    propertyLogs.getOfferReportPropertyLog().add(offerReportPropertyLog);
                }
            }
            // Always set, even when empty, so an offer with no property logs still has a list.
            offerReportLog.setPropertyList(of.createOfferReportLogPropertyList(propertyLogs));
            // An offer without property errors went through.
            offerReportLog.setValidated(propertyLogs.getOfferReportPropertyLog().isEmpty());
            offerReportLogs.getOfferReportLog().add(offerReportLog);
        }
        OfferIntegrationReportMessage response = new OfferIntegrationReportMessage();
        // The state name, only Integrated or Rejected at this point, becomes the package status
        // text. It comes from the last page read.
        response.setPackageIntegrationStatus(of.createOfferIntegrationReportMessagePackageIntegrationStatus(report.getIntegrationState().name()));
        response.setNumberOfErrors(report.getNumberOfErrors());
        response.setOfferLogList(of.createOfferIntegrationReportMessageOfferLogList(offerReportLogs));

        // Listing updates follow the inherited CdiscountDriver report rules.
        return applyOfferReport(systemBundle, listingsBundle, response);
    }

    private OrderBundle fillOrder(OctopiaOrder order) throws Exception {
        Order_head order_head = new Order_head();
        OrderBundle orderBundle = new OrderBundle();
        orderBundle.setOrder_head(order_head);
        orderBundle.setOrder_rows(new ArrayList<Order_row>());

        // The Octopia order id is the one the order calls (approval, shipments) take back.
        order_head.setCode(order.getOrderId());
        // The order's own currency is used when present. The channel currency is the fallback when
        // it is null or empty.
        order_head.setCurrency(!Strings.isNullOrEmpty(order.getCurrencyCode()) ? order.getCurrencyCode()
                : credentialBundle.getChannel().getCurrency());
        if (order.getPurchasedAt() != null) {
            order_head.setDate_order(Date.from(order.getPurchasedAt().toInstant()));
        }
        order_head.setStatus(getOrderStatus(order.getStatus()));
        order_head.setMarketplace_country(credentialBundle.channel.getCountry());
        // The customer reference is set only when non-empty.
        if (order.getCustomer() != null && !isEmpty(order.getCustomer().getReference())) {
            order_head.setBuyer_user_id(order.getCustomer().getReference());
        }

        OctopiaOrder.BillingAddress billing = order.getBillingAddress();
        if (billing != null) {
            // Billing name and address parts are trimmed, and nulls become empty strings.
            order_head.setBuyer_name(personName(billing.getLastName(), billing.getFirstName(), billing.getCompanyName()));
            order_head.setBuyer_address1(Strings.nullToEmpty(billing.getAddressLine1()).trim());
            order_head.setBuyer_address2(join(billing.getAddressLine2(), billing.getAddressLine3()));
            order_head.setBuyer_zip(Strings.nullToEmpty(billing.getPostalCode()).trim());
            order_head.setBuyer_city(Strings.nullToEmpty(billing.getCity()).trim());
            order_head.setBuyer_country(Strings.nullToEmpty(billing.getCountryCode()).trim());
        }

        // Shipping and commission are summed over all lines, cancelled ones included. For example,
        // two lines with shipping 4.90 and 0 and commission 1.20 each give shipping 4.90 and fee
        // 2.40.
        double shipping = 0.0;
        double fee = 0.0;
        List<OctopiaOrderLine> lines = order.getLines() == null ? new ArrayList<>() : order.getLines();
        for (OctopiaOrderLine line : lines) {
            if (line.getSellingPrice() != null && line.getSellingPrice().getShippingCost() != null) {
                shipping += line.getSellingPrice().getShippingCost().doubleValue();
            }
            if (line.getOfferPrice() != null && line.getOfferPrice().getCommission() != null
                    && line.getOfferPrice().getCommission().getAmountWithVat() != null) {
                fee += line.getOfferPrice().getCommission().getAmountWithVat().doubleValue();
            }
            orderBundle.getOrder_rows().add(fillOrderRow(line));
        }
        // The head price is the order's total selling price, or 0.0 when missing. It is not
        // rebuilt from the lines.
        BigDecimal total = order.getTotalPrice() == null ? null : order.getTotalPrice().getSellingPrice();
        order_head.setPrice(total == null ? 0.0 : total.doubleValue());
        order_head.setShipping_price(shipping);
        order_head.setMarketplace_fee(fee);

        // Delivery address, phone, email and shipping mode come with the lines; the first line
        // carries them.
        if (!lines.isEmpty()) {
            OctopiaOrderLine.ShippingAddress shippingAddress = lines.get(0).getShippingAddress();
            if (shippingAddress != null) {
                order_head.setBuyer_name_dd(personName(shippingAddress.getLastName(), shippingAddress.getFirstName(), shippingAddress.getCompanyName()));
                order_head.setBuyer_address1_dd(Strings.nullToEmpty(shippingAddress.getAddressLine1()).trim());
                order_head.setBuyer_address2_dd(join(join(shippingAddress.getAddressLine2(), shippingAddress.getAddressLine3()), shippingAddress.getPickupName()));
                order_head.setBuyer_zip_dd(Strings.nullToEmpty(shippingAddress.getPostalCode()).trim());
                order_head.setBuyer_city_dd(Strings.nullToEmpty(shippingAddress.getCity()).trim());
                order_head.setBuyer_country_dd(Strings.nullToEmpty(shippingAddress.getCountryCode()).trim());
                if (!isEmpty(shippingAddress.getPhone())) {
                    order_head.setBuyer_phone(shippingAddress.getPhone());
                }
                if (!isEmpty(shippingAddress.getEmail())) {
                    // The email goes through MpUtils.getEmailIfValid before it is stored.
                    order_head.setBuyer_email(MpUtils.getEmailIfValid(shippingAddress.getEmail()));
                }
            }
            if (lines.get(0).getDelivery() != null && !isEmpty(lines.get(0).getDelivery().getMode())) {
                // The Octopia delivery mode is turned into a shipping code by the inherited
                // getOrderShippingCode.
                order_head.setShipping_code(getOrderShippingCode(lines.get(0).getDelivery().getMode()));
            }
        }

        return orderBundle;
    }

    private Order_row fillOrderRow(OctopiaOrderLine line) throws Exception {
        Order_row order_row = new Order_row();
        OctopiaOrderLine.Offer offer = line.getOffer();

        // A line without an offer gives empty sku, EAN, product id and title.
        order_row.setSku(offer == null ? "" : Strings.nullToEmpty(offer.getSellerProductId()));
        order_row.setEan(offer == null ? "" : Strings.nullToEmpty(offer.getProductGtin()));
        order_row.setProduct_id(offer == null ? "" : Strings.nullToEmpty(offer.getProductId()));
        order_row.setTitle(offer == null ? "" : Strings.nullToEmpty(offer.getProductTitle()));
        // Copied first. A cancelled status below overrides it with 0.
        order_row.setQuantity(line.getQuantity());
        if (line.getSellingPrice() != null && line.getSellingPrice().getUnitSalesPrice() != null) {
            order_row.setPrice(line.getSellingPrice().getUnitSalesPrice().doubleValue());
        }
        if (line.getSellingPrice() != null && line.getSellingPrice().getShippingCost() != null) {
            order_row.setShipping_price(line.getSellingPrice().getShippingCost().doubleValue());
        }
        // The order line id is kept as the row's transaction id.
        order_row.setTransaction_id(line.getOrderLineId());

        // Refused or cancelled lines are kept with quantity 0; kept lines that are not new get
        // their condition in the note.
        if (line.getStatus() != null && CANCELLED_LINE_STATUSES.contains(line.getStatus())) {
            order_row.setQuantity(0);
            order_row.setNote("cancelled");
        } else if (offer != null && offer.getCondition() != null && offer.getCondition() != OctopiaConditionEnum.New) {
            // Only rows not caught by the cancelled check get a condition note, for example
            // "condition: " followed by the enum name.
            order_row.setNote("condition: " + offer.getCondition().name());
        }
        return order_row;
    }

    /**
     * Maps Octopia statuses onto accepted, sent, cancelled and standby. Null and any status not
     * listed give standby.
     */
    private String getOrderStatus(OctopiaOrder.OrderStatus status) {
        if (status == null) {
            return "standby";
        }
        switch (status) {
            case Accepted:
            case InPreparation:
                return "accepted";
            case Shipped:
            case Delivered:
                return "sent";
            case Refused:
            case Cancelled:
            case Rejected:
                return "cancelled";
            default:
                return "standby";
        }
    }

    /**
     * Joins the non-blank parts with ", ".
     */
    private String join(String first, String second) {
        String a = Strings.nullToEmpty(first).trim();
        String b = Strings.nullToEmpty(second).trim();
        // For example, " a " and null give "a", and "x" and "y" give "x, y".
        return a.isEmpty() ? b : (b.isEmpty() ? a : a + ", " + b);
    }

    /**
     * "last first", then ", company" when a company name is given.
     */
    private String personName(String lastName, String firstName, String companyName) {
        // The outer trim drops the space when one part is empty. For example, last name "Doe",
        // first name null and company "Co" give "Doe, Co".
        String ret = (Strings.nullToEmpty(lastName).trim() + " " + Strings.nullToEmpty(firstName).trim()).trim();
        // A company name made only of spaces is ignored. With no person name, the company alone is
        // used.
        if (!Strings.isNullOrEmpty(companyName) && !companyName.trim().isEmpty()) {
            ret = ret.isEmpty() ? companyName.trim() : ret + ", " + companyName.trim();
        }
        return ret;
    }

    /**
     * Returns the rel="next" url of a Link header value, or null when there is none.
     */
    private static String nextLink(String linkHeader) {
        if (Strings.isNullOrEmpty(linkHeader)) {
            return null;
        }
        // Each comma-separated part is checked in order, and the first part with rel="next" and
        // angle brackets wins.
        for (String part : linkHeader.split(",")) {
            if (part.contains("rel=\"next\"") && part.contains("<") && part.contains(">")) {
                // The url is the trimmed text between the part's first '<' and first '>'. For
                // example, "<p2>; rel="next"" gives "p2".
                return part.substring(part.indexOf('<') + 1, part.indexOf('>')).trim();
            }
        }
        return null;
    }
}
