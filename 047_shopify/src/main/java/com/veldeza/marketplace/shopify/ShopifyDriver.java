/*
 * Connects the marketplace framework to one Shopify store through a REST service that the
 * constructor builds from the credential and the settings in its extra_info JSON. Orders come in
 * through getOrders and getOrder, which pass each raw order to getOrderBundle to build an order
 * head and rows. Orders go back out as capture, fulfillment, cancel and refund calls, and each
 * failure is written into that order's status message instead of being thrown. Listings are read
 * by paging through products and mapping each one with getListingBundle. They are written
 * asynchronously: the first setListingsActions call starts one upload task per listing, and later
 * calls collect the listings that have finished. Each upload sends the product, then updates
 * inventory items, stock at a chosen location, variant images and the listing URL, and keeps
 * variant ids in the listing's extra_info and metafield ids in its driver_data for the next
 * update.
 */
package com.veldeza.marketplace.shopify;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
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
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.multithread.DriverMultithreadService;
import com.veldeza.marketplace.shopify.rest.ShopifyDailyVariantLimitReachedException;
import com.veldeza.marketplace.shopify.rest.ShopifyRestException;
import com.veldeza.marketplace.shopify.rest.ShopifyRestServiceImpl;
import com.veldeza.marketplace.shopify.rest.enums.TransactionKindEnum;
import com.veldeza.marketplace.shopify.rest.model.Location;
import com.veldeza.marketplace.shopify.rest.model.ShopifyRequest;
import com.veldeza.marketplace.shopify.rest.model.ShopifyResponse;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds the per-credential settings parsed once in the constructor, a memoized
 * location list and shop URL, and, during an asynchronous upload, one worker service that
 * successive setListingsActions calls share.
 */
public class ShopifyDriver extends ShopifyOAuthDriver {

    /**
     * driver_data key for a boolean flag recording that metafields were sent for this listing;
     * when it is true, buildMetafields looks up the existing metafield ids so that updates target
     * them instead of creating the metafields again.
     */
    private static final String LISTING_DRIVER_DATA_METAFIELDS_SENT = "metafields_sent";
    /**
     * driver_data key for an object caching metafield ids under namespace + "_" + key, e.g.
     * custom_material → 42; it is removed whenever a configured metafield has no cached id or an
     * update that carries metafields fails.
     */
    private static final String LISTING_DRIVER_DATA_METAFIELDS_MAP = "metafields_map";
    private static final Logger logger = LoggerFactory.getLogger(ShopifyDriver.class);

    /**
     * Built at the end of the constructor and used for every Shopify call this driver makes.
     */
    private ShopifyRestServiceImpl shopifyRestService;

    /**
     * Adds a Shopify-specific result code to the inherited RESULTS constants.
     */
    public static class SHOPIFY_RESULTS extends MarketplaceDriver.RESULTS {

        public static final String SHOPIFY_ERROR = "SHOPIFY_ERROR";
    }

    //customizable extra parameters
    private Boolean disableListingTag = false;
    /**
     * When true, the images array and the linking of variant images are sent only on insert, so
     * updates leave the product's images out of the request.
     */
    private Boolean skipImageUpdate = false;

    /**
     * Metafield definitions from extra_info; each entry gives key, value_field (the product or
     * category field that supplies the value), and optionally type and namespace. It stays null
     * only if reading extra_info failed before this assignment.
     */
    private ArrayNode metafield_conf;
    /**
     * When false, stock updates and refunds use the default location; when true, stock uses the
     * product's warehouse field through getLocationId and refunds use the order's own location.
     */
    private boolean warehouse_send;
    /**
     * Assigned twice in the constructor: first from warehouse.default_location, which serves as
     * the fallback for the warehouse map, and then from order.default_location. The second value
     * is the one kept, and it is 0 when that key is absent.
     */
    private Long warehouse_default_location;
    /**
     * Maps product warehouse codes to Shopify location ids, used by getLocationId before it tries
     * to parse the warehouse value as an id.
     */
    private Map<String, Long> warehouse_to_location_map;
    /**
     * Maps an order metafield key to an order head field name: buyer_vat, buyer_fiscal_code,
     * buyer_pec or buyer_invoice_ecode. getOrderBundle ignores any other target name.
     */
    private Map<String, String> order_field_map_to_metafields = new HashMap<>();
    /**
     * Same mapping as the metafield one, but matched against the names in the order's
     * note_attributes.
     */
    private Map<String, String> order_field_map_to_note_attributes = new HashMap<>();
    /**
     * When true, each attribute tag is sent as name + separator + value, e.g. Color_Red with the
     * default "_" separator; when false, only the value is sent.
     */
    private boolean send_attribute_name = false;
    private String attribute_name_separator;
    /**
     * When true, spaces inside tags become dashes. Commas are replaced in every case, because the
     * tags are joined into one comma-separated string.
     */
    private Boolean replace_spaces_in_tags = true;

    /**
     * When true, paid orders are imported with status standby instead of accepted.
     */
    private boolean force_standby_status = false;

    /**
     * Set only while an asynchronous upload session runs: created by the first setListingsActions
     * call, and cleared once it has terminated and been drained. It is created and cleared under
     * synchronized(this).
     */
    private DriverMultithreadService<ListingBundle> multithreadService;

    /**
     * Reads optional settings from the credential's extra_info. A parse or cast failure is only
     * logged: fields assigned before the failure keep their parsed values, the rest keep their
     * defaults, and the REST service is built either way.
     */
    public ShopifyDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);
        //getting custom extra infos or setting defaults
        if (excludeListingsWithoutImage == null) {
            // Listings without images are excluded by default, unless the inherited setting
            // already has a value.
            this.excludeListingsWithoutImage = true;
        }

        // One upload thread unless extra_info sets MAX_THREAD; the worker service in
        // setListingsActions is sized with this value.
        maxThread = 1;
        boolean callDelay = false;
        try {
            // The cast throws ClassCastException if extra_info is valid JSON but not an object; it
            // is caught by the RuntimeException handler below.
            ObjectNode extraInfo = (ObjectNode) (new ObjectMapper()).readTree(credentialBundle.getCredential().getExtra_info());

            // Each path(...).asX(default) returns the given default when the key is missing, so
            // absent settings keep the value shown.
            maxThread = extraInfo.path(Credential.ExtraInfoField.MAX_THREAD.getKey()).asInt(maxThread);
            callDelay = extraInfo.path(Credential.ExtraInfoField.CALL_DELAY.getKey()).asBoolean(callDelay);
            disableListingTag = extraInfo.path(Credential.ExtraInfoField.DISABLE_SEND_TAGS.getKey()).asBoolean(false);
            skipImageUpdate = extraInfo.path(Credential.ExtraInfoField.SKIP_IMAGES_UPDATE.getKey()).asBoolean(false);

            // withArray and withObjectProperty add the missing array or object to the parsed tree
            // instead of returning null, so a missing section yields empty settings rather than an
            // exception.
            metafield_conf = extraInfo.withArray("metafield_conf");

            warehouse_send = extraInfo.withObjectProperty("warehouse").path("send").asBoolean(false);
            warehouse_default_location = extraInfo.withObjectProperty("warehouse").path("default_location").asLong(0);
            warehouse_to_location_map = new HashMap<>();
            // Each warehouse code maps to a location id; a value that cannot be read as a number
            // falls back to the default location read just above. For example, {"A": 55, "B": "x"}
            // gives A→55 and B→default.
            Iterator<Map.Entry<String, JsonNode>> it = extraInfo.withObjectProperty("warehouse").withObjectProperty("map_warehouse_to_location").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                warehouse_to_location_map.put(e.getKey(), e.getValue().asLong(warehouse_default_location));
            }

            // The separator defaults to "_" and is used only when send_attribute_name is true.
            send_attribute_name = extraInfo.path("send_attribute_name").asBoolean(false);
            attribute_name_separator = extraInfo.path("attribute_name_separator").asText("_");

            replace_spaces_in_tags = extraInfo.path("replace_spaces_in_tags").asBoolean(true);

            order_field_map_to_metafields = new HashMap<>();
            // Order metafield key → order head field, read from order.fields_map.
            Iterator<Map.Entry<String, JsonNode>> it2 = extraInfo.withObjectProperty("order").withObjectProperty("fields_map").fields();
            while (it2.hasNext()) {
                Map.Entry<String, JsonNode> e = it2.next();
                order_field_map_to_metafields.put(e.getKey(), e.getValue().asText(""));
            }

            order_field_map_to_note_attributes = new HashMap<>();
            // Note attribute name → order head field, read from order.note_attributes.fields_map.
            Iterator<Map.Entry<String, JsonNode>> it3 = extraInfo.withObjectProperty("order").withObjectProperty("note_attributes").withObjectProperty("fields_map").fields();
            while (it3.hasNext()) {
                Map.Entry<String, JsonNode> e = it3.next();
                order_field_map_to_note_attributes.put(e.getKey(), e.getValue().asText(""));
            }

            warehouse_default_location = extraInfo.withObjectProperty("order").path("default_location").asLong(0);

            force_standby_status = extraInfo.withObjectProperty("order").path("force_standby_status").asBoolean(false);
        } catch (RuntimeException ex) {
            // The three handlers log the same message, and construction continues with whatever
            // was parsed.
            logger.error("error while parsing credential.extrainfo for {}", credentialBundle.getCredential().getId(), ex);
        } catch (JsonMappingException ex) {
            logger.error("error while parsing credential.extrainfo for {}", credentialBundle.getCredential().getId(), ex);
        } catch (JsonProcessingException ex) {
            logger.error("error while parsing credential.extrainfo for {}", credentialBundle.getCredential().getId(), ex);
        }

        // Placed after the try so that a REST client exists even when extra_info could not be
        // read; callDelay is the parsed value or false.
        shopifyRestService = new ShopifyRestServiceImpl(callDelay,
                this.credentialBundle,
                this.connectionTimeout,
                this.communicationTimeout,
                this.getHistoryKey());

    }

    public ShopifyRestServiceImpl getShopifyRestService() {
        return shopifyRestService;
    }

    /**
     * Static capability flags; each returns a constant.
     */
    public static Boolean isPreSaleSupported() {
        return true;
    }

    public static Boolean isInventoryDownloadSupported() {
        return true;
    }

    public static Boolean isRelevanceSupported() {
        return true;
    }

    /**
     * Preferred listing batch size for this driver: 500.
     */
    public static Integer getPreferredListingBatchSize() {
        return 500;
    }

    public static boolean isListingUploadSerial() {
        return true;
    }

    /**
     * Attaches field constraints for the setting type of the given entity and returns that same
     * object, modified. A type not matched below gets an empty constraint map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();
        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0.00d, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0.00d, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
            fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.00d, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.00d, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.00d, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.00d, true));
            fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("markup_perc", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("vat_perc", new FieldSettingConstraint(true, false, 0.00d, true));

        } else if (parsedEntity instanceof PaymentSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
        } else if (parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.00d, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.00d, true));
        } else if (parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));

            // For ShippingSetting the per-detail constraints go on one new detail, and that
            // single-element list replaces any details the entity already had.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();

            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));

            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));

            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.00d, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(true, false, 0.00d, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.00d, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.00d, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));

            fcDetails.put("delivery_days", new FieldSettingConstraint(false, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList(), true));

            shippingSettingDetail.setFieldConstraints(fcDetails);

            details.add(shippingSettingDetail);
            ((ShippingSetting) parsedEntity).setDetails(details);
        } else if (parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(true, false, "", true));
        } else if (parsedEntity instanceof TitleSetting) {
            fc.put("title_format", new FieldSettingConstraint(true, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
        } else if (parsedEntity instanceof PolicySetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
        } else if (parsedEntity instanceof ShopCatalogSetting) {
            fc.put("image_url_replacement", new FieldSettingConstraint(true, false, false, true));
        }
        ret.setFieldConstraints(fc);

        return ret;

    }

    /**
     * Lists the properties of imported orders or rows, matched by simple class name, that are to
     * be treated as uneditable; any other class name yields an empty list.
     */
    public static List<String> getUneditableProperties(String className) {
        List<String> ret = new ArrayList<>();
        if (className.equals(Order_head.class.getSimpleName())) {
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
            ret.add("shipping_note");
            ret.add("note");
        } else if (className.equals(Order_row.class.getSimpleName())) {
            ret.add("title");
            ret.add("sku");
            ret.add("product_id");
            ret.add("quantity");
            ret.add("price");
            ret.add("price_total");
        }

        return ret;
    }

    /**
     * Passes the REST service's deprecatedApiCalls result through unchanged.
     */
    public JSONObject deprecatedApiCalls() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
        return getShopifyRestService().deprecatedApiCalls();
    }

    public static Boolean isShopCategoryMapRequired() {
        return true;
    }

    /**
     * Validates the credential by requesting orders in an empty window, with both bounds set to
     * now. Known failures (bad URL, unknown host, timeout, HTTP 401, 402, 403, 404) are stored as
     * the failure exception and return false. Any other failure is stored and rethrown as
     * MP_SYS_ERROR.
     */
    @Override
    public Boolean checkCredential() {
        try {
            // getOrders wraps REST errors in a RuntimeException with the original as cause, which
            // is why the branches below inspect ex.getCause() rather than ex.
            getOrders(null, new Date(), new Date());
            return true;
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof MalformedURLException) {
                setFailureException(new MarketplaceException("MP_APP_ERROR",
                        this.getClass().getSimpleName() + ".checkCredential",
                        "url not valid: " + ex.getCause().getMessage()
                ));
                return false;
            } else if (ex.getCause() instanceof UnknownHostException) {
                setFailureException(new MarketplaceException("MP_APP_ERROR",
                        this.getClass().getSimpleName() + ".checkCredential",
                        "url not valid: " + ex.getCause().getMessage()
                ));
                return false;
            } else if (ex.getCause() instanceof SocketTimeoutException) {
                setFailureException(new MarketplaceException("MP_APP_ERROR",
                        this.getClass().getSimpleName() + ".checkCredential",
                        "shopify site not reachable: " + ex.getCause().getMessage()
                ));
                return false;
            }
            // Only the HTTP codes listed here return false; any other REST status falls through to
            // the rethrow below.
            if (ex.getCause() instanceof ShopifyRestException) {
                ShopifyRestException sre = (ShopifyRestException) ex.getCause();
                if (sre.getSrHttpError().getResponseCode() == 401) {
                    setFailureException(new MarketplaceException("MP_APP_ERROR",
                            this.getClass().getSimpleName() + ".checkCredential",
                            "Shopify Token not vaild"
                    ));
                    return false;
                } else if (sre.getSrHttpError().getResponseCode() == 403) {
                    setFailureException(new MarketplaceException("MP_APP_ERROR",
                            this.getClass().getSimpleName() + ".checkCredential",
                            "returned 403 from Shopify with this response: " + sre.getSrHttpError().getResponse()
                    ));
                    return false;
                } else if (sre.getSrHttpError().getResponseCode() == 402) {
                    setFailureException(new MarketplaceException("MP_APP_ERROR",
                            this.getClass().getSimpleName() + ".checkCredential",
                            "returned 402 from Shopify with this response: " + sre.getSrHttpError().getResponse()
                    ));
                    return false;
                } else if (sre.getSrHttpError().getResponseCode() == 404) {
                    setFailureException(new MarketplaceException("MP_APP_ERROR",
                            this.getClass().getSimpleName() + ".checkCredential",
                            "check if site is a shopify one. Returned 404 from Shopify with this response: " + sre.getSrHttpError().getResponse()
                    ));
                    return false;
                }
            }
            setFailureException(ex);
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".checkCredential", ex);
        }
    }

    /**
     * Default window: from seven days before now up to now, measured on order update time.
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle) {
        //default is the last 7 days
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to);
    }

    /**
     * Fetches orders of any status updated within the window; a null date leaves that bound open.
     * Only the orders array of this one response is read, and getOrderBundle may make further REST
     * calls for each order.
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList());

        JSONObject params = new JSONObject();
        params.put("status", "any");
        // Dates are sent as ISO strings in updated_at_min and updated_at_max, so the filter
        // applies to update time, not creation time.
        if (fromDate != null) {
            params.put("updated_at_min", MpUtils.date2iso(fromDate));
        }
        if (toDate != null) {
            params.put("updated_at_max", MpUtils.date2iso(toDate));
        }

        try {
            JSONObject response = getShopifyRestService().orders(params);

            JSONArray mpOrders = response.getJSONArray("orders");
            int l = mpOrders.length();
            for (int i = 0; i < l; i++) {
                ret.orderBundles.add(getOrderBundle(mpOrders.getJSONObject(i)));
            }
            return ret;

        } catch (ShopifyRestException sre) {
            // Checked REST exceptions become RuntimeException with the original as cause, which
            // checkCredential relies on.
            throw new RuntimeException("ShopifyRestException during getOrders: " + sre.getSrHttpError().printAsHttpErrorMessage(), sre);
        } catch (ShopifyDailyVariantLimitReachedException ex) {
            throw new RuntimeException("ShopifyDailyVariantLimitReachedException during getOrders", ex);
        }
    }

    /**
     * Looks up one order by its name. The first character of orderId is dropped, so "#1001" is
     * sent as 1001, and an empty orderId throws StringIndexOutOfBoundsException. If several orders
     * match, only the first is returned.
     */
    @Override
    public OrdersBundle getOrder(String orderId) {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList());

        JSONObject params = new JSONObject();
        params.put("name", orderId.substring(1));
        params.put("status", "any");

        try {
            JSONObject response = getShopifyRestService().orders(params);

            JSONArray mpOrders = response.getJSONArray("orders");
            // No match raises MarketplaceException; being a RuntimeException, it passes the two
            // catch blocks below unchanged.
            if (mpOrders.length() == 0) {
                throw new MarketplaceException("MP_SYS_ERROR",
                        this.getClass().getSimpleName() + ".getOrder [" + orderId + "]",
                        "Order not found");
            }

            ret.orderBundles.add(getOrderBundle(mpOrders.getJSONObject(0)));
            return ret;
        } catch (ShopifyRestException sre) {
            throw new RuntimeException("ShopifyRestException during getOrders: " + sre.getSrHttpError().printAsHttpErrorMessage(), sre);
        } catch (ShopifyDailyVariantLimitReachedException ex) {
            throw new RuntimeException("ShopifyDailyVariantLimitReachedException during getOrders", ex);
        }
    }

    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        //non necessario
        return ordersBundle;
    }

    /**
     * Captures payment on each order using one capture transaction payload shared by all requests.
     * A failure does not stop the loop: it is appended to that order's status message, which must
     * be non-null, and the same bundle is returned.
     */
    @Override
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        OrdersBundle ret = ordersBundle;

        //builds json transaction
        JSONObject transaction = new JSONObject();
        transaction.put("kind", "capture");

        JSONObject payload = new JSONObject();
        payload.put("transaction", transaction);

        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            String msg = orderBundle.getOrder_head().getStatus_message();

            try {
                getShopifyRestService().orderTransaction(orderBundle.getOrder_head().getCode_number(), payload);
            } catch (RuntimeException ex) {
                // A newline separates the new text only when the message already has content: ""
                // becomes "setOrdersPayment error: ...", while "old" becomes
                // "old\nsetOrdersPayment error: ...".
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPayment error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                }
                msg += "\n" + Throwables.getStackTraceAsString(ex);
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (ShopifyRestException sre) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPayment catched ShopifyRestException: " + sre.getMessage();
                msg += "\n" + sre.getSrHttpError().printAsHttpErrorMessage();
                msg += "\n" + Throwables.getStackTraceAsString(sre);
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (ShopifyDailyVariantLimitReachedException ex) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPayment catched ShopifyDailyVariantLimitReachedException: " + ex.getMessage();
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            }
        }

        return ret;
    }

    /**
     * For each order, creates one fulfillment covering the fulfillment orders that accept it, and
     * refreshes tracking on fulfillments that already exist. Errors for a single order go into its
     * status message. A 403 triggers one scope request for the whole call and a retry of the same
     * order; if that scope request fails, the whole call aborts.
     */
    @Override
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        // Shared across all orders, so the scope request is made at most once per call.
        boolean requestedScopeForFulfilment = false;

        for (int i = 0; i < ordersBundle.getOrderBundles().size(); i++) {
            OrderBundle orderBundle = ordersBundle.getOrderBundles().get(i);
            try {
                // Shopify groups the order's lines into fulfillment orders, and fulfillments are
                // created against their ids.
                JSONObject getOrderFulfillmentsResponse = getShopifyRestService().getOrderFulfillments(orderBundle.getOrder_head().getCode_number());

                JSONArray ff_orders = getOrderFulfillmentsResponse.getJSONArray("fulfillment_orders");

                // Here the status message is replaced, not appended to.
                if (ff_orders.length() == 0) {
                    orderBundle.getOrder_head().setStatus_message("Unable to found fulfillment_orders for " + orderBundle.getOrder_head().getCode_number());
                    continue;
                }

                JSONArray ff_lines = new JSONArray();

                for (int j = 0; j < ff_orders.length(); j++) {
                    JSONObject ff_order = ff_orders.getJSONObject(j);
                    Long ff_order_id = ff_order.getLong("id");

                    // supported_actions is turned into a set of strings so the check below is a
                    // simple lookup.
                    Set<String> supported_actions = StreamSupport.stream(ff_order.getJSONArray("supported_actions").spliterator(), false)
                            .map(x -> x.toString())
                            .collect(Collectors.toSet());

                    // A fulfillment order that does not list create_fulfillment only gets the
                    // tracking on its existing fulfillments refreshed, and adds nothing to
                    // ff_lines.
                    if (!supported_actions.contains("create_fulfillment")) {
                        //i may try to update tracking information
                        String tracking = orderBundle.getOrder_head().getTracking();
                        String trackingUrl = orderBundle.getOrder_head().getCourier_info().path(Order_head.CourierInfoField.TRACKING_URL.getName()).asText("");

                        // With neither a tracking number nor a tracking URL on the order head,
                        // nothing is compared or sent for this fulfillment order.
                        if (Strings.isNullOrEmpty(tracking) && Strings.isNullOrEmpty(trackingUrl)) {
                            //nothing more to do, nothing to update
                            continue;
                        }

                        //getting fulfillments from fulfillment order
                        JSONObject getFulfillmentByOrderFulfillmentResponse = getShopifyRestService().getFulfillmentByOrderFulfillment(ff_order_id);
                        //for every fulfillement
                        for (Object _ff : getFulfillmentByOrderFulfillmentResponse.getJSONArray("fulfillments")) {

                            // Each existing fulfillment is compared separately and updated only
                            // for the values that differ.
                            JSONObject ff = (JSONObject) _ff;
                            //prepare record to update tracking if non alredy setup with same values
                            JSONObject tracking_info = new JSONObject();
                            boolean notify_customer = false;

                            //check tracking and tracking url
                            if (!Strings.isNullOrEmpty(tracking) && !ff.optString("tracking_number", "").equals(tracking) && !ff.optString("tracking_number", "").equals(tracking.replaceAll(" ", ""))) {
                                // The stored number is compared both as is and with its spaces
                                // removed, so order tracking "AB 123" matches Shopify's "AB123"
                                // and no update is sent.
                                tracking_info.put("number", tracking);
                                notify_customer = true;
                            }

                            // The URL is sent only when it differs from the one on the
                            // fulfillment.
                            if (!Strings.isNullOrEmpty(trackingUrl) && !ff.optString("tracking_url", "").equals(trackingUrl)) {
                                tracking_info.put("url", trackingUrl);
                                notify_customer = true;
                            }

                            // Both values already match, so no request is sent for this
                            // fulfillment.
                            if (tracking_info.length() == 0) {
                                //tracking information seems already properly setup, no need to update
                                continue;
                            }

                            // Request body:
                            // {"fulfillment":{"tracking_info":{...},"notify_customer":true}}.
                            // notify_customer is set whenever at least one tracking value changed,
                            // which is always the case once this point is reached.
                            JSONObject forTrackingUpdate = new JSONObject();
                            forTrackingUpdate.put("fulfillment", new JSONObject());


                            forTrackingUpdate.getJSONObject("fulfillment").put("tracking_info", tracking_info);
                            if (notify_customer) {
                                forTrackingUpdate.getJSONObject("fulfillment").put("notify_customer", true);
                            }
                            getShopifyRestService().fulfillmentsUpdateTracking(ff.getLong("id"), forTrackingUpdate);
                        }
                        //end of this fulfilment order
                        continue;
                    }
                    //else supports
                    JSONObject ff_line = new JSONObject();
                    // Fulfillment orders that accept a new fulfillment are collected, so one
                    // request fulfils all of them together.
                    ff_line.put("fulfillment_order_id", ff_order_id);
                    ff_lines.put(ff_line);
                }

                // Every fulfillment order either only had its tracking refreshed or was skipped,
                // so no new fulfillment is created.
                if (ff_lines.length() == 0) {
                    continue; //nothing new to add to fulfillment
                }

                // The tracking number and URL are each optional; tracking_info is added only if at
                // least one is set, and the customer is notified only in that case.
                boolean notify_customer = false;
                JSONObject tracking_info = null;

                if (!Strings.isNullOrEmpty(orderBundle.getOrder_head().getTracking())) {
                    tracking_info = new JSONObject();
                    tracking_info.put("number", orderBundle.getOrder_head().getTracking());
                    notify_customer = true;
                }

                // The tracking URL is read from the courier_info JSON, with "" when absent.
                String trackingUrl = orderBundle.getOrder_head().getCourier_info().path(Order_head.CourierInfoField.TRACKING_URL.getName()).asText("");

                if (!Strings.isNullOrEmpty(trackingUrl)) {

                    if (tracking_info == null) {
                        tracking_info = new JSONObject();
                    }
                    tracking_info.put("url", trackingUrl);
                    notify_customer = true;
                }

                JSONObject fulfillment = new JSONObject();
                if (tracking_info != null) {
                    fulfillment.put("tracking_info", tracking_info);
                }

                if (notify_customer) {
                    fulfillment.put("notify_customer", true);
                }

                fulfillment.put("line_items_by_fulfillment_order", ff_lines);

                JSONObject request = new JSONObject();
                request.put("fulfillment", fulfillment);

                // One request fulfils every collected fulfillment order of this order, using the
                // same tracking info for all of them.
                getShopifyRestService().createFulfilment(request);

            } catch (ShopifyRestException sre) {
                // A 403 is handled as a missing fulfillment scope: the scope is requested once,
                // and i is decremented so that the loop's increment returns to the same order. A
                // second 403 in the same call goes to the else branch and is recorded like any
                // other error.
                if (sre.getSrHttpError().getResponseCode() == 403 && !requestedScopeForFulfilment) {
                    try {
                        requestedScopeForFulfilment = true;
                        getShopifyRestService().requestScopeForFulfillment();
                        i--;
                        continue; //repeat
                    } catch (ShopifyRestException ex) {
                        throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".setOrdersShipment", ex.getSrHttpError().printAsHttpErrorMessage(), ex);
                    } catch (Exception ex2) {
                        throw new RuntimeException(ex2);
                    }
                } else {
                    String msg = orderBundle.getOrder_head().getStatus_message();
                    msg += (msg.isEmpty() ? "" : "\n") + "setOrdersShipment error: " + sre.getSrHttpError().printAsHttpErrorMessage();
                    msg += "\n" + Throwables.getStackTraceAsString(sre);
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            } catch (ShopifyDailyVariantLimitReachedException ex) {
                String msg = orderBundle.getOrder_head().getStatus_message();
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersShipment catched ShopifyDailyVariantLimitReachedException: " + ex.getMessage();
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (RuntimeException ex) {
                // Runtime failures, MarketplaceException included, are recorded and the loop moves
                // on; a MarketplaceException also contributes its original message.
                String msg = orderBundle.getOrder_head().getStatus_message();
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersShipment error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                }
                msg += "\n" + Throwables.getStackTraceAsString(ex);
                orderBundle.getOrder_head().setStatus_message(msg);
            }
        }

        return ordersBundle;
    }

    /**
     * Cancels each order on Shopify with reason "other". A failure is appended to that order's
     * status message and the loop continues.
     */
    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        OrdersBundle ret = ordersBundle;

        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {

            JSONObject payload = new JSONObject();
            payload.put("reason", "other");

            String msg = orderBundle.getOrder_head().getStatus_message();

            try {
                getShopifyRestService().orderCancel(orderBundle.getOrder_head().getCode_number(), payload);
            } catch (RuntimeException ex) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersCancellation error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                }
                msg += "\n" + Throwables.getStackTraceAsString(ex);
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (ShopifyRestException sre) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersCancellation error: " + sre.getSrHttpError().printAsHttpErrorMessage();
                msg += "\n" + Throwables.getStackTraceAsString(sre);
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (ShopifyDailyVariantLimitReachedException ex) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersCancellation catched ShopifyDailyVariantLimitReachedException: " + ex.getMessage();
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            }
        }

        return ret;
    }

    /**
     * Refunds every row of each order in full, shipping included, with items restocked. The
     * restock location is the order's own location_id when warehouse_send is on, and otherwise the
     * default location resolved once before the loop.
     */
    @Override
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        OrdersBundle ret = ordersBundle;

        // This is resolved even when warehouse_send is on, so a shop with no active locations
        // makes the whole call throw here.
        Long defaultLocationId = getDefaultLocationId();
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {

            Long location_id;
            if (warehouse_send) {
                // get the order location_id for the refund
                String msg = orderBundle.getOrder_head().getStatus_message();
                try {
                    JSONObject params = new JSONObject();
                    // Fetches the order by id to read its location_id. A missing order, or a
                    // location_id of 0, is recorded as an error for that order, which is then
                    // skipped.
                    params.put("ids", orderBundle.getOrder_head().getCode_number());

                    JSONObject response = getShopifyRestService().orders(params);
                    JSONArray orders = response.getJSONArray("orders");
                    if (orders.length() == 0) {
                        throw new RuntimeException("Unable to found order and location for order refund");
                    }
                    location_id = ((JSONObject) orders.get(0)).optLong("location_id", 0l);
                    if (location_id == 0l) {
                        throw new RuntimeException("Unable to found valid order location for order refund");
                    }
                } catch (RuntimeException ex) {
                    msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPaymentCancellation error: " + ex.getMessage();
                    if (ex instanceof MarketplaceException) {
                        msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                    }
                    msg += "\n" + Throwables.getStackTraceAsString(ex);
                    orderBundle.getOrder_head().setStatus_message(msg);
                    continue;
                } catch (ShopifyRestException sre) {
                    msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPaymentCancellation error: " + sre.getSrHttpError().printAsHttpErrorMessage();
                    msg += "\n" + Throwables.getStackTraceAsString(sre);
                    orderBundle.getOrder_head().setStatus_message(msg);
                    continue;
                } catch (ShopifyDailyVariantLimitReachedException ex) {
                    msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPaymentCancellation catched ShopifyDailyVariantLimitReachedException: " + ex.getMessage();
                    orderBundle.getOrder_head().setStatus_message(msg);
                    continue;
                }

            } else {
                location_id = defaultLocationId;
            }
            //builds json refund

            JSONObject shipping = new JSONObject();
            // full_refund on shipping asks Shopify to refund the whole shipping amount.
            shipping.put("full_refund", true);

            JSONArray refund_line_items = new JSONArray();
            // Each row refunds its full stored quantity against the Shopify line item id that
            // getOrderBundle kept in transaction_id; all rows use the same location.
            for (Order_row order_row : orderBundle.getOrder_rows()) {
                JSONObject refund_line_item = new JSONObject();
                refund_line_item.put("line_item_id", order_row.getTransaction_id());
                refund_line_item.put("quantity", order_row.getQuantity());
                refund_line_item.put("restock_type", "cancel"); //canceled items are restocked
                refund_line_item.put("location_id", location_id.longValue());
                refund_line_items.put(refund_line_item);
            }

            JSONObject refund = new JSONObject();
            refund.put("shipping", shipping);
            refund.put("refund_line_items", refund_line_items);

            JSONObject payload = new JSONObject();
            payload.put("refund", refund);

            String msg = orderBundle.getOrder_head().getStatus_message();

            try {
                getShopifyRestService().orderRefunds(orderBundle.getOrder_head().getCode_number(), payload);
            } catch (RuntimeException ex) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPaymentCancellation error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                }
                msg += "\n" + Throwables.getStackTraceAsString(ex);
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (ShopifyRestException sre) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPaymentCancellation error: " + sre.getSrHttpError().printAsHttpErrorMessage();
                msg += "\n" + Throwables.getStackTraceAsString(sre);
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            } catch (ShopifyDailyVariantLimitReachedException ex) {
                msg += (msg.isEmpty() ? "" : "\n") + "setOrdersPaymentCancellation catched ShopifyDailyVariantLimitReachedException: " + ex.getMessage();
                orderBundle.getOrder_head().setStatus_message(msg);
                continue;
            }
        }

        return ret;
    }

    @Override
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) {
        GetFeedbackOrdersBundle ret = ordersBundle; //feedbacks not supported
        return ret;
    }

    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
        List<Shop_message> ret = new ArrayList<>(); //messages not supported
        return ret;
    }

    /**
     * Reads every product, page by page, and maps each one to a listing bundle; the channels
     * argument is not used. Any failure, including one while mapping a single product, ends the
     * whole read with MP_SYS_ERROR naming the merchant id.
     */
    @Override
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList());
        ret.setIs_for_channel_only(true); //shopify does not know anything about our channels

        ShopifyRequest shopifyRequest = null;

        try {
            do {
                try {
                    // The first page uses the service's default request; each later page uses the
                    // request returned with the previous page, until no next request is returned.
                    ShopifyRestServiceImpl.ListingsPaginatedResult result = shopifyRequest == null ? getShopifyRestService().productsPaginatedList()
                            : getShopifyRestService().productsPaginatedList(shopifyRequest);

                    for (int i = 0; i < result.getMpListings().length(); i++) {
                        JSONObject mpListing = (JSONObject) result.getMpListings().get(i);
                        ListingBundle lb = getListingBundle(mpListing);
                        ret.getListingBundles().add(lb);
                    }

                    shopifyRequest = result.getNextRequest();

                } catch (ShopifyDailyVariantLimitReachedException ex) {
                    throw new RuntimeException("ShopifyDailyVariantLimitReachedException during getListings", ex);
                } catch (ShopifyRestException ex) {
                    throw new RuntimeException("ShopifyRestException during getListings: " + ex.getSrHttpError().printAsHttpErrorMessage(), ex);
                }

            } while (shopifyRequest != null);

            return ret;
        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getListings for ["
                    + credentialBundle.getCredential().getMerchant_id() + "]", ex.getMessage(), ex);
        }
    }

    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) {
        return getListings(systemBundle, null);
    }

    /**
     * Runs listing uploads asynchronously over repeated calls that share the same systemBundle.
     * The first call, recognised by empty async session data, starts one task per listing and
     * returns at once. Later calls return the listings finished since the previous call. Once the
     * worker service has terminated, the remaining results are drained and the session data is
     * reset to empty, so the next call starts a new session.
     */
    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {

        // Only asynchronous calls that carry a system bundle are accepted, since results come back
        // over several calls and the session state lives in that bundle.
        if (!asyncMode || systemBundle == null) {
            throw new MarketplaceException("MP_APP_ERROR",
                    this.getClass().getSimpleName() + ".setListingsActions",
                    "Synchronous call not supported");
        }

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);
        try {

            // Empty session data means no session is running, so this call starts one.
            if (systemBundle.getAsyncSessionData().isEmpty()) {
                //BEGIN of asynch session
                systemBundle.setSupportsPartialResults(true);
                // Non-empty session data tells the following calls that a session is running.
                systemBundle.setAsyncSessionData("isThreadRunning");
                //for every listing on listings Bundle that will go out ...

                ret = avoidFatalOnSetListings(listingsBundle);

                // Locks the driver while the worker service is created and filled, matching the
                // lock taken when it is cleared in the finally block further down.
                synchronized (this) {

                    // A new session cannot start while the previous service is still set;
                    // otherwise it throws IllegalStateException, which is reported as
                    // MP_APP_ERROR.
                    Preconditions.checkState(multithreadService == null);
                    multithreadService = new DriverMultithreadService<>(maxThread);

                    try {
                        for (ListingBundle lb : listingsBundle.getListingBundles()) {
                            // Each task uploads one listing, marks it done and puts it on the
                            // result queue, from which later calls drain it. sendSingleListing
                            // records errors on the listing rather than throwing them.
                            multithreadService.submit((queue) -> {
                                sendSingleListing(lb);
                                lb.getListing().setStatus("done");
                                queue.add(lb);
                            });
                        }
                    } finally {
                        if (multithreadService != null) {
                            multithreadService.shutdown();
                        }
                    }

                    // The first call returns only the listings that avoidFatalOnSetListings
                    // rejected; uploaded listings come back on later calls.
                    return ret;
                }
            }
            //else async session is in running for this marketaplace, some results may be ready
            try {

                for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                    // A listing in the incoming bundle whose status reads waiting is marked done
                    // here and returned directly.
                    if (listingBundle.getListing().getStatus().equals("waiting")) {
                        //mark it done. it was not sent
                        listingBundle.getListing().setStatus("done");
                        ret.getListingBundles().add(listingBundle);
                    }
                }

                // Moves the listings that have finished from the worker queue into the result;
                // this needs the service created by the first call.
                multithreadService.drainTo(ret.getListingBundles());

            } finally {

                synchronized (this) {
                    // The session ends once the service has terminated: a final drain collects
                    // anything finished after the previous drain, the session data is cleared and
                    // the service is released.
                    if (multithreadService == null || multithreadService.isTerminated()) {
                        if (multithreadService != null)
                            multithreadService.drainTo(ret.getListingBundles());
                        systemBundle.setAsyncSessionData("");
                        multithreadService = null;
                    }
                }
            }
            return ret;
        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_APP_ERROR",
                    this.getClass().getSimpleName() + ".setListingsActions",
                    ex);
        }
    }

    /**
     * Removes from the given bundle, and returns separately as done with an error, each listing
     * that fails a pre-check before upload. No check in this method sets an error message, so the
     * returned bundle is empty and the input bundle keeps all its listings.
     */
    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);
        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext()) {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();

            String errorMessage = "";

            if (listing.getAction().equals("insert")) {
//avoid check on insert
            }

            // A rejected listing is removed through the iterator, so it is not submitted for
            // upload by the caller.
            if (!errorMessage.isEmpty()) {
                listing.setMessage_class("error");
                listing.setMessage_content(errorMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                iter.remove();
                continue;
            }
        }
        return ret;
    }
    /**
     * Set once a daily variant limit error is seen. From then on, inserts by this driver instance
     * fail at once in listListing without calling Shopify. The flag is shared by every upload
     * thread and is not reset anywhere in this class.
     */
    private boolean dailyVariantCreationLimitReached = false;

    /**
     * Uploads one listing and turns any failure into an error message on the listing instead of
     * throwing, so one failing listing does not stop its worker task.
     */
    private void sendSingleListing(ListingBundle listingBundle) {
        Listing listing = listingBundle.getListing();
        // In simulation mode nothing is sent to Shopify; a random outcome is written instead.
        if (simulationMode) {
            listingAction_simulation(listing);
            return;
        }

        try {
            listListing(listingBundle);
        } catch (ShopifyDailyVariantLimitReachedException ex) {
            listing.setMessage_content("unable to create variant cause Daily variant creation limit reached");
            listing.setMessage_class("error");
            // Raising the flag makes every later insert by this driver fail fast with the same
            // message.
            dailyVariantCreationLimitReached = true;
            return;

        } catch (ShopifyRestException ex) {
            //specific error message
            listing.setMessage_class("error");
            try {
                SrHttpError srHttpError = ex.getSrHttpError();

                String message_content = null;

                // A 422 whose body reports the handle as already taken means another product has
                // the same slug; the message then names the title and the request URL instead of
                // giving the raw HTTP error.
                if (srHttpError.getResponseCode() == 422 && srHttpError.getResponse().contains("\"handle\":[\"has already been taken\"]")) {
                    message_content = "There is already a product on the marketplace with title: " + listing.getTitle() + ". Error during" + srHttpError.getUrl();
                }

                if (message_content == null) {
                    message_content = ex.getSrHttpError().printAsHttpErrorMessage();
                }

                listing.setMessage_content(message_content);
                return;
            } catch (Exception ex2) {
                // Used when building the specific message itself fails; both stack traces are
                // kept.
                listing.setMessage_content("Error while ShopifyRestException: " + "\n"
                        + ex2.getMessage() + "\n"
                        + Throwables.getStackTraceAsString(ex2) + "\n"
                        + "Original Exception" + "\n"
                        + ex.getMessage() + "\n"
                        + Throwables.getStackTraceAsString(ex));
                listing.setMessage_class("error");
                return;
            }

        } catch (Exception ex) {
            listing.setMessage_content(ex.getMessage() + "\n"
                    + Throwables.getStackTraceAsString(ex));
            listing.setMessage_class("error");
            return;
        } finally {
            // Whatever the outcome, the status ends as waiting; the submitting task then sets it
            // to done.
            listing.setStatus("waiting"); //iterator va in error se nullo
        }
    }

    /**
     * Waits 500 ms, then sets error for random values in (0.42, 0.52), warning in (0.52, 0.58) and
     * fatal in (0.58, 0.63), which is about 10%, 6% and 5% of calls; other values leave the
     * message unchanged. A listing not in error or fatal gets a random UUID as its listing id.
     */
    private void listingAction_simulation(Listing listing) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        listing.setStatus("waiting");
        Double random = Math.random();
        if (random > 0.42 && random < 0.52) {
            listing.setMessage_class("error");
            listing.setMessage_content("zumpa zumpa");
        } else if (random > 0.52 && random < 0.58) {
            listing.setMessage_class("warning");
            listing.setMessage_content("zumpa zumpa");
        } else if (random > 0.58 && random < 0.63) {
            listing.setMessage_class("fatal");
            listing.setMessage_content("zumpa zumpa");
        }
        // Requires message_class to be non-null.
        if (!listing.getMessage_class().equals("fatal") && !listing.getMessage_class().equals("error")) {
            listing.setListing_id(UUID.randomUUID().toString());

        }
    }

    /**
     * Sends one listing. close and delete remove the product; insert and update send a full
     * product payload followed by the follow-up calls. The order matters: variant ids are saved,
     * and inventory, images and URL are set, only after the product call returns, because those
     * steps need the ids Shopify assigned.
     */
    private void listListing(ListingBundle listingBundle) throws ShopifyDailyVariantLimitReachedException, ShopifyRestException {
        //build payload
        JSONObject mpListing = new JSONObject();
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();
        List<ProductVariation> productVariations = listingBundle.getProductVariations();

        if (listing.getAction().equals("close")
                || listing.getAction().equals("delete")) {
            try {
                getShopifyRestService().productDelete(listing.getListing_id());
            } catch (ShopifyRestException ex) {
                // A 404 on delete means the product is already gone, and it counts as success.
                if (ex.getSrHttpError().getResponseCode() == 404) { // not existing on shopify
                    return; // already deleted
                }
                throw ex;
            }

            return;
        }

        // Inserts are refused without a request once the daily variant limit has been reached;
        // updates still go through.
        if (listing.getAction().equals("insert") && dailyVariantCreationLimitReached) {
            throw new ShopifyDailyVariantLimitReachedException();
        }

        // Image position (as a string) → the variation whose image was added at that position;
        // setVariationsImage uses it to link images to variants once Shopify has assigned image
        // ids.
        Map<String, ProductVariation> variantImagesMap = new HashMap();

        // An id in the payload marks the product as an existing one; a new listing has an empty
        // listing id.
        if (!listing.getListing_id().isEmpty()) {
            mpListing.put("id", listing.getListing_id());
        }

        String title = (listing.getTitle()).isEmpty() ? product.getTitle() : listing.getTitle();
        try {
            // HTML is stripped from the title; if stripping throws, the raw title is kept and a
            // warning is logged.
            title = MpUtils.stripHtml(title, true);
        } catch (RuntimeException re) {
            logger.warn("unable to strip html from title {} for product {} and listing {}", title, product.getId(), listing.getId(), re);
        }
        //fix to 255 chars
        if (title.length() > 255) {
            // Titles longer than 255 characters are cut to 250 and given "...", for 253 in total,
            // so a 300-character title becomes 253. The warning is appended to any existing
            // message, and the class becomes warning only if it was none.
            title = title.substring(0, 250) + "...";
            String msg = "title has been truncated: max allowed length is 255";
            listing.setMessage_content(listing.getMessage_content() + (!listing.getMessage_content().isEmpty() ? System.lineSeparator() : "") + msg);
            listing.setMessage_class(listing.getMessage_class().equals("none") ? "warning" : listing.getMessage_class());
        }
        mpListing.put("title", title);
        // A non-empty listing description takes priority over the product description.
        mpListing.put("body_html", (listing.getDescription()).isEmpty() ? product.getDescription() : listing.getDescription());
        mpListing.put("vendor", product.getBrand());
        // The first shop category is sent as product_type, which getListingBundle reads back as
        // category 1 on import.
        mpListing.put("product_type", shop_category_map.getShop_category1());

        // Tags come from the three shop categories, the product's attributes and the brand,
        // skipping empty values.
        if (!Boolean.TRUE.equals(disableListingTag)) {
            List<String> tags = new ArrayList<>();
            if (!shop_category_map.getShop_category1().isEmpty()) {
                tags.add(shop_category_map.getShop_category1());
            }
            if (!shop_category_map.getShop_category2().isEmpty()) {
                tags.add(shop_category_map.getShop_category2());
            }
            if (!shop_category_map.getShop_category3().isEmpty()) {
                tags.add(shop_category_map.getShop_category3());
            }

            // Attributes are read from the product's attributes JSON by converting it to an
            // org.json object and taking its "attributes" array.
            if (product.getAttributes() != null && product.getAttributes().has("attributes")) {
                JSONArray attributes = (new JSONObject(product.getAttributes().toString())).getJSONArray("attributes");
                for (int i = 0; i < attributes.length(); i++) {
                    JSONObject attribute = attributes.getJSONObject(i);
                    String tag;
                    if (send_attribute_name) {
                        tag = attribute.getString("name") + attribute_name_separator + attribute.get("value");
                    } else {
                        tag = attribute.optString("value", "");
                    }
                    // Blank tags and tags longer than 250 characters are dropped.
                    if (!tag.isBlank() && tag.length() <= 250) {
                        tags.add(tag);
                    }
                }
            }
            if (!product.getBrand().equals("")) {
                tags.add(product.getBrand());
            }
            // Example with replace_spaces_in_tags on: categories "Home Decor" and "Lamps" plus
            // attribute tag "Color_Dark Red" give "Home-Decor,Lamps,Color_Dark-Red", and a tag
            // "red,blue" becomes "red-blue". With the setting off, spaces are replaced by spaces,
            // so they stay.
            mpListing.put("tags", tags.stream()
                    .map(x -> x.replace(' ', replace_spaces_in_tags ? '-' : ' '))
                    .map(x -> x.replace(',', '-'))
                    .collect(Collectors.joining(",")));
        }

        //the handle ( The product’s URL slug)
        String handle = MpUtils.slugify(listing.getTitle());
        // The handle is slugified from the listing title, not from the computed title, which may
        // come from the product, and is capped at 255 characters.
        mpListing.put("handle", handle.substring(0, Math.min(255, handle.length())));//max 255 char

        JSONArray mpImages = new JSONArray();
        // Up to nine product images. Empty slots are skipped and positions stay consecutive, so
        // images only in slots 1 and 3 get positions 1 and 2.
        for (Integer i = 1; i <= 9; i++) {
            String imageUrl = product.getUrl_image(i);

            if (!imageUrl.isEmpty()) {
                JSONObject mpImage = new JSONObject();
                // Spaces in image URLs are encoded as %20; other characters are sent as they are.
                mpImage.put("src", imageUrl.replace(" ", "%20"));
                mpImage.put("position", mpImages.length() + 1);
                mpImages.put(mpImage);
            }
        }

        JSONArray mpVariants = new JSONArray();

        // A product without variations is sent as a single variant carrying the listing SKU and
        // price and the product's cost, weight and barcode.
        if (productVariations.isEmpty()) {
            JSONObject mpVariant = new JSONObject();
            // An ISBN, when present, is sent as the barcode instead of the EAN.
            mpVariant.put("barcode", product.getIsbn().isEmpty() ? product.getEan() : product.getIsbn());
            mpVariant.put("inventory_management", "shopify");
            mpVariant.put("inventory_policy", "deny"); //if deny, that, if no inventory, customer cannot buy.
            mpVariant.put("price", listing.getPrice());
            mpVariant.put("cost", product.getPrice1());
            //the one dashed on marketplace
            if (product.getPrice6() > 0) {
                // price6 is sent as the compare price only when it is positive.
                mpVariant.put("compare_at_price", product.getPrice6());
            }
            mpVariant.put("sku", listing.getSku());
            mpVariant.put("title", title);
            mpVariant.put("weight", product.getWeight());
            mpVariant.put("weight_unit", "kg");

            // adding id to payload to distinguish update from insert
            if (listing.getAction().equals("update")) {
                //may be insert instead of update
                Long variantId = getListingVariantId(listing, listing.getSku());
                // The variant id saved from the previous response is added when found, so Shopify
                // updates that variant; without a match the variant is sent with no id.
                if (variantId != null) {
                    mpVariant.put("id", variantId);
                }
            }

            mpVariants.put(mpVariant);

        } else {
            //variations
            LinkedList<String> optionNames = new LinkedList();

            // Option names are collected in order of first appearance across the variations, and
            // each variant's option1, option2, and so on follow that order.
            for (ProductVariation productVariation : productVariations) {
                for (String key : productVariation.getAttributes().keySet()) {
                    if (!optionNames.contains(key)) {
                        optionNames.add(key);
                    }
                }
            }

            JSONArray options = new JSONArray();
            for (String optionName : optionNames) {
                JSONObject option = new JSONObject();
                option.put("name", optionName);
                options.put(option);
            }
            mpListing.put("options", options);

            for (ProductVariation productVariation : productVariations) {

                JSONObject mpVariant = new JSONObject();
                mpVariant.put("barcode", productVariation.getIsbn().isEmpty() ? productVariation.getEan() : productVariation.getIsbn());
                mpVariant.put("inventory_management", "shopify");
                mpVariant.put("inventory_policy", "deny");
                mpVariant.put("price", productVariation.getPrice());

                //the one dashed on marketplace
                Double comparisonPrice = 0d;
                // Compare price: the variation's price_base when positive, otherwise the product's
                // price6 when positive, otherwise 0.
                if (productVariation.getPrice_base() != null && productVariation.getPrice_base() > 0d) {
                    comparisonPrice = productVariation.getPrice_base();
                } else if (product.getPrice6() > 0d) {
                    comparisonPrice = product.getPrice6();
                }
                //comparison price is sent only if greater than price
                if (comparisonPrice > 0 && Double.compare(comparisonPrice, productVariation.getPrice()) > 0) {
                    mpVariant.put("compare_at_price", comparisonPrice);
                } else {
                    // Example: price_base null, price6 20 and price 25 prepend "compare_at_price
                    // 20.0<=25.0: not sent" to the existing message. The same warning appears,
                    // with 0.0, when no compare price exists. The class becomes warning unless it
                    // is already error.
                    String errorMessage = "compare_at_price " + comparisonPrice.toString() + "<=" + productVariation.getPrice() + ": not sent"
                            + (listing.getMessage_content().isEmpty() ? "" : "\n" + listing.getMessage_content());
                    listing.setMessage_content(errorMessage);
                    if ("error".compareToIgnoreCase(listing.getMessage_class()) != 0) {
                        listing.setMessage_class("warning");
                    }
                }
                mpVariant.put("cost", product.getPrice1());
                // Variant SKUs are listing SKU + "___" + variation SKU; getOrderBundle and
                // getListingBundle split on the same separator.
                String variantSku = buildShopifyVariationSku(listing, productVariation);
                mpVariant.put("sku", variantSku);
                // Variant title: the variation title, else the listing title, else the product
                // title.
                mpVariant.put("title", productVariation.getTitle().isEmpty() ? ((listing.getTitle()).isEmpty() ? product.getTitle() : listing.getTitle()) : productVariation.getTitle());
                mpVariant.put("weight", productVariation.getWeight() > 0 ? productVariation.getWeight() : product.getWeight());
                mpVariant.put("weight_unit", "kg");

                // Options are numbered from 1 in optionNames order; a variation without a value
                // for an option gets null, and org.json then leaves that optionN key out.
                Integer cntr = 1;
                for (String optionName : optionNames) {
                    mpVariant.put("option" + cntr++, productVariation.getAttributes().get(optionName));
                }

                // adding id to payload to distinguish update from insert
                if (listing.getAction().equals("update")) {
                    //may be insert instead of update
                    Long variantId = getListingVariantId(listing, variantSku);
                    if (variantId != null) {
                        mpVariant.put("id", variantId);
                    }
                }

                mpVariants.put(mpVariant);

                // Variation images are appended after the product images, and their position is
                // recorded for linking later.
                if (!productVariation.getUrl_image().isEmpty()) {
                    JSONObject mpImage = new JSONObject();
                    mpImage.put("src", productVariation.getUrl_image());
                    mpImage.put("position", mpImages.length() + 1);
                    mpImages.put(mpImage);

                    variantImagesMap.put(mpImage.get("position").toString(), productVariation);
                }
            }

            if (listing.getAction().equals("update")) {
//use extra info to retrieve orphan variants
//every stored variant whose sku is not among the current variations is sent with its variant id
                if (listing.getExtra_info() != null) {
                    if (listing.getExtra_info().has("variants") && listing.getExtra_info().get("variants").isArray()) {
                        ArrayNode extraInfoVariants = (ArrayNode) listing.getExtra_info().get("variants");
                        // An orphan variant stays on the product with only its id and SKU, so it
                        // gets no new price or options. setInventoryLevel later sets its stock to
                        // 0, because its SKU matches no current variation.
                        Set<String> currentVariantSkus = productVariations.stream()
                                .map(pv -> buildShopifyVariationSku(listing, pv))
                                .collect(Collectors.toSet());

                        for (JsonNode element : extraInfoVariants) {
                            String oldSku = element.path("sku").asText("");
                            JsonNode variantIdNode = element.get("variantId");
                            if (!oldSku.isEmpty()
                                    && variantIdNode != null
                                    && !currentVariantSkus.contains(oldSku)) {
                                //orphan variant: sent with id and sku only
                                JSONObject mpOrphanVariant = new JSONObject();
                                mpOrphanVariant.put("id", variantIdNode.asLong());
                                mpOrphanVariant.put("sku", oldSku);
                                mpVariants.put(mpOrphanVariant);
                            }
                        }
                    }
                }
            }
        }

        mpListing.put("variants", mpVariants);

        // With skipImageUpdate on, updates carry no images field; inserts always include it.
        if (!skipImageUpdate || listing.getAction().equals("insert")) {
            mpListing.put("images", mpImages);
        }

        // logPayload and logResponse collect every request and response of this upload, keyed by
        // step, and are saved on the listing at the end.
        JSONObject logPayload = new JSONObject();
        JSONObject logResponse = new JSONObject();
        JSONObject payload = new JSONObject();
        JSONObject response = null;
        payload.put("product", mpListing);

        if (listing.getAction().equals("insert")) {
            JSONArray metafields = buildMetafields(product, listing, shop_category_map);
            if (metafields.length() > 0) {
                mpListing.put("metafields", metafields);
                response = getShopifyRestService().productInsert(payload);
                // Marks metafields as sent, so the next update looks up their ids instead of
                // creating them again.
                listing.getDriver_data().put(LISTING_DRIVER_DATA_METAFIELDS_SENT, Boolean.TRUE);
            } else {
                response = getShopifyRestService().productInsert(payload);
            }
            // The new product id becomes the listing id used by later updates and deletes.
            listing.setListing_id(response.getJSONObject("product").get("id").toString());
            logPayload.put("insert", payload);
            logResponse.put("insert", response);

        } else {
            JSONArray metafields = buildMetafields(product, listing, shop_category_map);
            if (metafields.length() > 0) {
                mpListing.put("metafields", metafields);
                try {
                    response = getShopifyRestService().productUpdate(listing.getListing_id(), payload);
                } catch (ShopifyRestException sre) {
                    //remove mappamento che forse è errato -- al prox giro lo ricrea e lo manda aggiornato
                    listing.getDriver_data().remove(LISTING_DRIVER_DATA_METAFIELDS_MAP);

                    // Only a 422 is retried; other errors propagate after the cached id map has
                    // been removed.
                    if (sre.getSrHttpError().getResponseCode() != 422) {
                        throw sre;
                    }

                    //retry with the metafield ids
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode errorResponse = mapper.readTree(sre.getSrHttpError().getResponse());

                        // The expected error body is {"errors":{"key":["..."]}}. The retry happens
                        // only when the first key error says the metafield must be unique in its
                        // namespace, meaning it already exists on the product.
                        JsonNode firstKey = errorResponse.withObjectProperty("errors").withArray("key").get(0);

                        if (firstKey == null) {
                            throw sre;
                        }
                        if (!firstKey.asText("").equals("must be unique within this namespace on this resource")) {
                            throw sre;
                        }

                        // With the sent flag set and the id map removed, buildMetafields fetches
                        // the product's current metafields and attaches their ids, so the retry
                        // updates them instead of creating them.
                        listing.getDriver_data().put(LISTING_DRIVER_DATA_METAFIELDS_SENT, Boolean.TRUE);

                        metafields = buildMetafields(product, listing, shop_category_map);
                        mpListing.put("metafields", metafields);
                        response = getShopifyRestService().productUpdate(listing.getListing_id(), payload);
                    } catch (Exception ex) {
                        logger.warn("error on update retry ", ex);
                        // Any failure in the retry, a parse error included, is logged and the
                        // original 422 is thrown.
                        throw sre;
                    }
                }
                listing.getDriver_data().put(LISTING_DRIVER_DATA_METAFIELDS_SENT, Boolean.TRUE);
            } else {
                response = getShopifyRestService().productUpdate(listing.getListing_id(), payload);
            }
            logPayload.put("update", payload);
            logResponse.put("update", response);
        }

//instead of the id, i store the variation id so on update i can now if i'm trying to update a product or just a variant
        saveListingVariants(response.getJSONObject("product"), listing);

        // Each returned variant's inventory item is marked as requiring shipping.
        setInventoryItem(response.getJSONObject("product"), logPayload, logResponse);

        // Stock is set only after the product call, because the inventory item ids exist only in
        // its response.
        setInventoryLevel(listingBundle, response.getJSONObject("product"), logPayload, logResponse);

        if (!skipImageUpdate || listing.getAction().equals("insert")) {
            // calling images api
            setVariationsImage(variantImagesMap, response.getJSONObject("product"), listing, logPayload, logResponse);
        }

        // The URL depends only on the credential and the SKU, not on the response.
        setListingUrl(listingBundle);

        // The collected logs are stored on the listing, under the insert or update key and the
        // nested step keys.
        saveListingPayloadRequest(listing, logPayload);
        saveListingPayloadResponse(listing, logResponse);
    }

    /**
     * Example: listing SKU "ABC" and variation SKU " RED " give "ABC___RED"; only the variation
     * part is trimmed.
     */
    private String buildShopifyVariationSku(Listing listing, ProductVariation productVariation) {
        return listing.getSku() + "___" + productVariation.getSku().trim();
    }

    //builds the product metafields from the credential configuration, reusing known metafield ids
    public JSONArray buildMetafields(Product product, Listing listing, Shop_category_map shop_category_map) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
        // With no metafield configuration, an empty array is returned and callers send no
        // metafields field.
        JSONArray prod_metafields = new JSONArray();
        if (metafield_conf == null) {
            return prod_metafields;
        }

        if (listing.getDriver_data() == null) {
            listing.setDriver_data("{}");
        }

        // driver_data was initialised to an empty object above if it was null, so the flag and the
        // map can be read and written here.
        boolean metafieldsAlreadySent = listing.getDriver_data().path(LISTING_DRIVER_DATA_METAFIELDS_SENT).asBoolean(false);

        Map<String, Long> mapKeyNamepaceToMetafieldId = new HashMap<>();
        if (metafieldsAlreadySent) {
            //simply read all listings metafields ... only first page
            ObjectNode metafieldsMap = listing.getDriver_data().withObjectProperty(LISTING_DRIVER_DATA_METAFIELDS_MAP);

            // With no cached map, the first page of the product's metafields is read from Shopify
            // and stored in driver_data as namespace_key → id.
            if (metafieldsMap.size() == 0 && !Strings.isNullOrEmpty(listing.getListing_id())) {
                JSONArray productMetafields = getShopifyRestService().productsMetafields(listing.getListing_id()).optJSONArray("metafields");

                for (int i = 0; i < productMetafields.length(); i++) {
                    JSONObject prod_metafield = productMetafields.getJSONObject(i);
                    long metafield_id = prod_metafield.getLong("id");
                    String metafield_key = prod_metafield.getString("key");
                    String metafield_namespace = prod_metafield.getString("namespace");
                    // Example: namespace custom, key material, id 42 is stored as custom_material
                    // → 42.
                    metafieldsMap.put(metafield_namespace + "_" + metafield_key, metafield_id);
                }
            }
            Iterator<String> it = metafieldsMap.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                mapKeyNamepaceToMetafieldId.put(fieldName, metafieldsMap.get(fieldName).asLong());
            }
        }

        boolean cleanUpDriverDataMetafieldsMap = false;

        for (int i = 0; i < metafield_conf.size(); i++) {
            JsonNode metafield = metafield_conf.get(i);
            JSONObject product_metafield = new JSONObject();
            String key = metafield.path("key").asText("");
            product_metafield.put("key", key);

            // value_field selects the source field; an unknown name gives an empty value, and that
            // metafield is skipped.
            String valueField = metafield.path("value_field").asText("");
            String value;
            switch (valueField) {
                case "mpn":
                    value = product.getMpn();
                    break;
                case "brand":
                    value = product.getBrand();
                    break;
                case "catalog_category1":
                    value = product.getCatalog_category1();
                    break;
                case "catalog_category2":
                    value = product.getCatalog_category2();
                    break;
                case "catalog_category3":
                    value = product.getCatalog_category3();
                    break;
                case "shop_category1":
                    value = shop_category_map.getShop_category1();
                    break;
                case "shop_category2":
                    value = shop_category_map.getShop_category2();
                    break;
                case "shop_category3":
                    value = shop_category_map.getShop_category3();
                    break;
                case "extra1":
                    value = product.getExtra1();
                    break;
                case "extra2":
                    value = product.getExtra2();
                    break;
                case "extra3":
                    value = product.getExtra3();
                    break;
                case "extra4":
                    value = product.getExtra4();
                    break;
                case "extra5":
                    value = product.getExtra5();
                    break;
                case "extra6":
                    value = product.getExtra6();
                    break;
                case "extra7":
                    value = product.getExtra7();
                    break;
                case "extra8":
                    value = product.getExtra8();
                    break;
                case "extra9":
                    value = product.getExtra9();
                    break;
                default:
                    value = "";
                    break;
            }

            if (Strings.isNullOrEmpty(value)) {
                continue; //metafield with no value ,no metafield
            }
            product_metafield.put("value", value);

            // The type defaults to single_line_text_field and the namespace to custom.
            product_metafield.put("type", metafield.path("type").asText("single_line_text_field"));
            String namespace = metafield.path("namespace").asText("custom");
            product_metafield.put("namespace", namespace);

            String keyToNamespaceId = namespace + "_" + key;
            if (mapKeyNamepaceToMetafieldId.containsKey(keyToNamespaceId)) {
                product_metafield.put("id", mapKeyNamepaceToMetafieldId.get(keyToNamespaceId));
            } else {
                // A metafield without a known id is created by this request, so the cached map is
                // dropped and rebuilt from Shopify on the next send.
                cleanUpDriverDataMetafieldsMap = true;
            }

            prod_metafields.put(product_metafield);
        }

        if (cleanUpDriverDataMetafieldsMap) {
            listing.getDriver_data().remove(LISTING_DRIVER_DATA_METAFIELDS_MAP);
        }

        return prod_metafields;
    }

    /**
     * Links variation images to variants. For each returned image whose position was recorded in
     * variantImagesMap, it finds the variant with that variation's composite SKU and sets its
     * image_id. This depends on Shopify returning the images with the positions that were sent.
     */
    private void setVariationsImage(Map<String, ProductVariation> variantImagesMap, JSONObject mpProduct, Listing listing, JSONObject _logPayload, JSONObject _logResponse) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
        if (variantImagesMap.isEmpty()) {
            return;
        }

        // This step's logs are nested under a setVariationsImage key, with entries keyed
        // productId_variantId.
        JSONObject logPayload = _logPayload.optJSONObject("setVariationsImage");
        if (logPayload == null) {
            logPayload = new JSONObject();
            _logPayload.put("setVariationsImage", logPayload);
        }
        JSONObject logResponse = _logResponse.optJSONObject("setVariationsImage");
        if (logResponse == null) {
            logResponse = new JSONObject();
            _logResponse.put("setVariationsImage", logResponse);
        }

        int k = mpProduct.getJSONArray("images").length();
        for (int j = 0; j < k; j++) {
            JSONObject image = mpProduct.getJSONArray("images").getJSONObject(j);
            if (variantImagesMap.containsKey(image.get("position").toString())) {
                ProductVariation productVariation = variantImagesMap.get(image.get("position").toString());

                int l = mpProduct.getJSONArray("variants").length();
                for (int i = 0; i < l; i++) {
                    JSONObject variant = mpProduct.getJSONArray("variants").getJSONObject(i);

                    if (variant.get("sku").toString().equals(buildShopifyVariationSku(listing, productVariation))) {

                        JSONObject payload = new JSONObject();
                        JSONObject variantUpdated = new JSONObject();
                        variantUpdated.put("image_id", image.get("id").toString());
                        payload.put("variant", variantUpdated);
                        JSONObject response = getShopifyRestService().productVariationUpdate(mpProduct.get("id").toString(), variant.get("id").toString(), payload);

                        logPayload.put(mpProduct.get("id").toString() + "_" + variant.get("id").toString(), payload);
                        logResponse.put(mpProduct.get("id").toString() + "_" + variant.get("id").toString(), response);

                    }
                }
            }
        }
    }

    /**
     * Sends one update per returned variant, orphan variants included, and logs each under its
     * inventory item id.
     */
    private void setInventoryItem(JSONObject mpProduct, JSONObject _logPayload, JSONObject _logResponse) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
        JSONArray variants = mpProduct.getJSONArray("variants");
        JSONObject logPayload = _logPayload.optJSONObject("inventoryItem");
        if (logPayload == null) {
            logPayload = new JSONObject();
            _logPayload.put("inventoryItem", logPayload);
        }
        JSONObject logResponse = _logResponse.optJSONObject("inventoryItem");
        if (logResponse == null) {
            logResponse = new JSONObject();
            _logResponse.put("inventoryItem", logResponse);
        }

        //for every returned varaiation
        for (int j = 0; j < variants.length(); j++) {
            JSONObject variation = variants.getJSONObject(j);
            String inventory_item_id = variation.get("inventory_item_id").toString();

            JSONObject inventoryItem = new JSONObject();
            inventoryItem.put("requires_shipping", true);

            JSONObject payload = new JSONObject();
            payload.put("inventory_item", inventoryItem);
            JSONObject response = getShopifyRestService().inventoryItemUpdate(inventory_item_id, payload);

            logPayload.put(inventory_item_id, payload);
            logResponse.put(inventory_item_id, response);
        }

    }

    /**
     * Sets available stock at the location chosen by getLocationId. Without variations, the first
     * returned variant gets the listing quantity. With variations, each returned variant is
     * matched by SKU, and unmatched ones, such as orphan variants, are set to 0.
     */
    private void setInventoryLevel(ListingBundle listingBundle, JSONObject mpProduct, JSONObject _logPayload, JSONObject _logResponse) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
        JSONObject logPayload = _logPayload.optJSONObject("inventoryLevelSet");
        if (logPayload == null) {
            logPayload = new JSONObject();
            _logPayload.put("inventoryLevelSet", logPayload);
        }

        JSONObject logResponse = _logResponse.optJSONObject("inventoryLevelSet");
        if (logResponse == null) {
            logResponse = new JSONObject();
            _logResponse.put("inventoryLevelSet", logResponse);
        }

        Listing listing = listingBundle.getListing();
        List<ProductVariation> productVariations = listingBundle.getProductVariations();
        //inventory
        Long locationId = getLocationId(listingBundle);
        if (productVariations.isEmpty()) {

            String inventory_item_id = mpProduct.getJSONArray("variants").getJSONObject(0).get("inventory_item_id").toString();

            JSONObject inventory_level_update = new JSONObject();
            inventory_level_update.put("location_id", locationId);
            inventory_level_update.put("inventory_item_id", inventory_item_id);
            inventory_level_update.put("available", listing.getQuantity());

            JSONObject response = getShopifyRestService().inventoryLevelSet(inventory_level_update);

            logPayload.put(inventory_item_id, inventory_level_update);
            logResponse.put(inventory_item_id, response);

        } else {
            //for every variation fill map
            HashMap<String, ProductVariation> productVariationsMap = new HashMap<>();
            for (ProductVariation productVariation : productVariations) {
                productVariationsMap.put(buildShopifyVariationSku(listing, productVariation), productVariation);
            }

            int k = mpProduct.getJSONArray("variants").length();
            for (int j = 0; j < k; j++) {
                JSONObject variation = mpProduct.getJSONArray("variants").getJSONObject(j);
                String inventory_item_id = variation.get("inventory_item_id").toString();

                JSONObject inventory_level_update = new JSONObject();
                inventory_level_update.put("location_id", locationId);
                inventory_level_update.put("inventory_item_id", inventory_item_id);

                String variation_sku = variation.get("sku").toString();
                ProductVariation productVariation = productVariationsMap.get(variation_sku);
                int available = 0;

                if (productVariation != null) {
                    available = productVariation.getQuantity();
                }

                inventory_level_update.put("available", available);

                JSONObject response = getShopifyRestService().inventoryLevelSet(inventory_level_update);

                logPayload.put(inventory_item_id, inventory_level_update);
                logResponse.put(inventory_item_id, response);
            }
        }

    }

    private void setListingUrl(ListingBundle listingBundle) {
        Listing listing = listingBundle.getListing();

        listing.setUrl(((this.credentialBundle.getCredential().getLabel() != null
                && !this.credentialBundle.getCredential().getLabel().isBlank()
                && this.credentialBundle.getCredential().getLabel().startsWith("https://")) ? this.credentialBundle.getCredential().getLabel() : this.credentialBundle.getCredential().getMerchant_id())
        + "/search?q=" + listing.getSku());
    }

    /**
     * Maps one Shopify order JSON to an order head and rows. Besides reading the JSON, it may call
     * Shopify for the payment date, for each row's product and, when order metafields are mapped,
     * for the order's metafields. The raw order is saved on the head as its payload.
     */
    private OrderBundle getOrderBundle(JSONObject mpOrder) {
        OrderBundle orderBundle = new OrderBundle();
        Order_head order_head = orderBundle.order_head = new Order_head();

        Long order_id = MpUtils.getLongIfSet(mpOrder, "id");
        order_head.setCode_number(order_id);
        order_head.setBuyer_email(MpUtils.getStringIfSet(mpOrder, "email"));
        order_head.setDate_order(MpUtils.getDateIfSet(mpOrder, "created_at"));
        order_head.setBuyer_checkout_message(MpUtils.getStringIfSet(mpOrder, "note"));
        if (mpOrder.has("payment_gateway_names")) {
            JSONArray payment_gateway_names = mpOrder.optJSONArray("payment_gateway_names");
            if (payment_gateway_names.length() > 0) {
                order_head.setPayment_code(payment_gateway_names.optString(0, ""));
            }
        }
        // current_total_price is preferred, falling back to total_price, then to 0.
        double price = mpOrder.optDouble("current_total_price", mpOrder.optDouble("total_price", 0));
        order_head.setPrice(price);
        order_head.setCurrency(MpUtils.getStringIfSet(mpOrder, "currency"));
        // Discounts are stored as negative values: total_discounts 5.0 becomes -5.0.
        order_head.setPrice_discount_markup(MpUtils.getDoubleIfSet(mpOrder, "total_discounts") * -1.0d);

        order_head.setCode(MpUtils.getStringIfSet(mpOrder, "name"));

        JSONObject billing_address = MpUtils.getObjIfSet(mpOrder, "billing_address");
        // When a company is present, the buyer name becomes company + " - " + person name, or the
        // company alone when there is no person name.
        if (MpUtils.getStringIfSet(billing_address, "company").isEmpty()) {
            order_head.setBuyer_name(MpUtils.getStringIfSet(billing_address, "name"));
        } else {
            order_head.setBuyer_name(MpUtils.getStringIfSet(billing_address, "company"));
            if (!MpUtils.getStringIfSet(billing_address, "name").isEmpty()) {
                order_head.setBuyer_name(order_head.getBuyer_name() + " - " + MpUtils.getStringIfSet(billing_address, "name"));
            }
        }
        order_head.setBuyer_address1(MpUtils.getStringIfSet(billing_address, "address1"));
        order_head.setBuyer_phone(MpUtils.getStringIfSet(billing_address, "phone"));
        order_head.setBuyer_city(MpUtils.getStringIfSet(billing_address, "city"));
        order_head.setBuyer_zip(MpUtils.getStringIfSet(billing_address, "zip"));
        order_head.setBuyer_province(MpUtils.getStringIfSet(billing_address, "province_code"));
        order_head.setBuyer_country(MpUtils.getStringIfSet(billing_address, "country_code"));
        order_head.setBuyer_address2(MpUtils.getStringIfSet(billing_address, "address2"));

        JSONObject shipping_address = MpUtils.getObjIfSet(mpOrder, "shipping_address");

        if (MpUtils.getStringIfSet(shipping_address, "company").isEmpty()) {
            order_head.setBuyer_name_dd(MpUtils.getStringIfSet(shipping_address, "name"));
        } else {
            order_head.setBuyer_name_dd(MpUtils.getStringIfSet(shipping_address, "company"));
            // For the shipping address, the company goes into the name field and the person's name
            // goes into reference_1 instead.
            order_head.setReference_1(MpUtils.getStringIfSet(shipping_address, "name"));
        }
        order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(shipping_address, "address1"));
        order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "phone"));
        order_head.setBuyer_city_dd(MpUtils.getStringIfSet(shipping_address, "city"));
        order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(shipping_address, "zip"));
        order_head.setBuyer_province_dd(MpUtils.getStringIfSet(shipping_address, "province_code"));
        order_head.setBuyer_country_dd(MpUtils.getStringIfSet(shipping_address, "country_code"));
        order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping_address, "address2"));

        order_head.setBuyer_user_id(MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpOrder, "customer"), "id"));

        // Only the first shipping line sets the shipping code and price.
        JSONArray shipping_lines = MpUtils.getJSONArray(mpOrder, "shipping_lines");
        if (shipping_lines.length() > 0) {
            JSONObject shipping_line = shipping_lines.getJSONObject(0);
            order_head.setShipping_code(MpUtils.getStringIfSet(shipping_line, "code"));
            order_head.setShipping_price(MpUtils.getDoubleIfSet(shipping_line, "price"));
        }

        String financial_status = MpUtils.getStringIfSet(mpOrder, "financial_status").toLowerCase();
        // The payment date is looked up only for paid or partially refunded orders.
        if (financial_status.equals("paid") || financial_status.equals("partially_refunded")) {
            //try to set date payment
            order_head.setDate_payment(getOrderPaymentDate(order_head));

        }

        // Status mapping: cancelled when cancelled_at is set or the financial status is refunded
        // or voided; otherwise sent when fulfilled; otherwise accepted for paid (standby with
        // force_standby_status) and for partially_refunded; every other financial status gives
        // standby.
        if (!MpUtils.getStringIfSet(mpOrder, "cancelled_at").isEmpty() || financial_status.equals("refunded") || financial_status.equals("voided")) {
            order_head.setStatus("cancelled");
        } else {
            String fulfillment_status = MpUtils.getStringIfSet(mpOrder, "fulfillment_status").toLowerCase();
            if (fulfillment_status.equals("fulfilled")) {
                order_head.setStatus("sent");
                // The shipping date comes from the creation time of the first fulfillment.
                order_head.setDate_shipping(MpUtils.getDateIfSet(MpUtils.getJSONArray(mpOrder, "fulfillments").getJSONObject(0), "created_at"));
            } else if (financial_status.equals("paid")) {
                if (force_standby_status) {
                    order_head.setStatus("standby");
                } else {
                    order_head.setStatus("accepted");
                }
            } else if (financial_status.equals("partially_refunded")) {
                order_head.setStatus("accepted");
            } else if (financial_status.equals("authorized") || financial_status.equals("pending") || financial_status.equals("partially_paid")) {
                order_head.setStatus("standby");
            } else {
                order_head.setStatus("standby");
            }
        }

        orderBundle.order_rows = new ArrayList<>();
        //refund line items grouped by line_item_id
        Map<String, List<JSONObject>> refundsMap = StreamSupport.stream(MpUtils.getJSONArray(mpOrder, "refunds").spliterator(), false)
                .map(o -> JSONObject.class.cast(o))
                .flatMap(o -> StreamSupport.stream(MpUtils.getJSONArray(o, "refund_line_items").spliterator(), false))
                .map(o -> JSONObject.class.cast(o))
                .collect(Collectors.groupingBy(o -> o.optString("line_item_id")));

        JSONArray mpOrderRows = MpUtils.getJSONArray(mpOrder, "line_items");
        for (int i = 0; i < mpOrderRows.length(); i++) {
            JSONObject mpOrderRow = mpOrderRows.getJSONObject(i);

            Order_row order_row = new Order_row();

            // The Shopify line item id is kept as transaction_id, which
            // setOrdersPaymentCancellation uses for refunds.
            String line_item_id = mpOrderRow.optString("id", "");
            order_row.setTransaction_id(line_item_id);
            // The product id is productId-variantId, e.g. 123-456; getOrderItemInfos splits it
            // back to load the product.
            order_row.setProduct_id(MpUtils.getStringIfSet(mpOrderRow, "product_id") + "-" + MpUtils.getStringIfSet(mpOrderRow, "variant_id"));

            order_row.setTitle(MpUtils.getStringIfSet(mpOrderRow, "title") + (MpUtils.getStringIfSet(mpOrderRow, "variant_title").isEmpty() ? "" : " - " + MpUtils.getStringIfSet(mpOrderRow, "variant_title")));

            //original quantity
            int quantityFromLineItem = mpOrderRow.optInt("quantity", 0);

            int realQuantity;
            //if i have some refund 
            if (refundsMap.containsKey(line_item_id)) {
                List<JSONObject> refund_line_item_list = refundsMap.get(line_item_id);
                // Refunded quantities are subtracted with a floor of 0: quantity 3 with refunds of
                // 1 and 1 gives 1, and refunds totalling 4 give 0.
                realQuantity = quantityFromLineItem;
                for (JSONObject refund_line_item : refund_line_item_list) {
                    realQuantity -= refund_line_item.optInt("quantity", 0);
                }
                realQuantity = Math.max(realQuantity, 0);
            } else {
                realQuantity = quantityFromLineItem;
            }

            //if quantity resulting from line item and refunds is 0 , skip the row
            if (realQuantity == 0) {
                // Fully refunded rows are left out of the order.
                continue;
            }

            order_row.setQuantity(realQuantity);

            order_row.setPrice(MpUtils.getDoubleIfSet(mpOrderRow, "price"));
            order_row.setPrice_total(order_row.getPrice() * order_row.getQuantity());

            String sku = MpUtils.getStringIfSet(mpOrderRow, "sku");
            // A composite SKU with exactly one separator is split, so ABC___RED gives parent ABC
            // and SKU RED. With more than one separator, or none, the full SKU is kept.
            if (sku.contains("___")) {
                String[] elems = sku.split("___");
                if (elems.length == 2) {
                    order_row.setSku_parent(elems[0]);
                    order_row.setSku(elems[1]);
                }
            }
            order_row.setSku(order_row.getSku().isEmpty() ? sku : order_row.getSku());
            order_row.setBrand(MpUtils.getStringIfSet(mpOrderRow, "vendor"));
            // Grams are converted to kg and multiplied by quantity: 1500 g × 2 = 3.0 kg.
            order_row.setWeight((MpUtils.getDoubleIfSet(mpOrderRow, "grams") / 1000.0) * order_row.getQuantity());

            order_row.setPrice_discount_markup(MpUtils.getDoubleIfSet(mpOrderRow, "total_discount"));

            // Makes one product request for each kept row.
            getOrderItemInfos(order_head, order_row);

            //fattura elettronica
            if (order_field_map_to_note_attributes.size() > 0) {
                // This block and the metafield block below sit inside the row loop, so they run
                // once for each kept row and not at all for an order with no kept rows; when
                // several entries map to the same field, the last one wins.
                JSONArray orderNoteAttributes = mpOrder.optJSONArray("note_attributes");
                for (int j = 0; j < orderNoteAttributes.length(); j++) {
                    JSONObject note_attribute = orderNoteAttributes.getJSONObject(j);
                    String key = note_attribute.getString("name");
                    if (order_field_map_to_note_attributes.containsKey(key)) {
                        String value = note_attribute.getString("value");
                        String sro_order_head_field = order_field_map_to_note_attributes.get(key);
                        if (sro_order_head_field.equals("buyer_vat")) {
                            order_head.setBuyer_vat(value);
                        } else if (sro_order_head_field.equals("buyer_fiscal_code")) {
                            order_head.setBuyer_fiscal_code(value);
                        } else if (sro_order_head_field.equals("buyer_pec")) {
                            order_head.setBuyer_pec(value);
                        } else if (sro_order_head_field.equals("buyer_invoice_ecode")) {
                            order_head.setBuyer_invoice_ecode(value);
                        }
                    }
                }

            }

            //fattura elettronica
            if (order_field_map_to_metafields.size() > 0) {
                try {
                    JSONArray orderMetafields = getShopifyRestService().ordersMetafields(order_id).optJSONArray("metafields");
                    for (int j = 0; j < orderMetafields.length(); j++) {
                        JSONObject order_metafield = orderMetafields.getJSONObject(j);
                        String metafield_key = order_metafield.getString("key");
                        if (order_field_map_to_metafields.containsKey(metafield_key)) {
                            String value = order_metafield.getString("value");
                            String sro_order_head_field = order_field_map_to_metafields.get(metafield_key);
                            if (sro_order_head_field.equals("buyer_vat")) {
                                order_head.setBuyer_vat(value);
                            } else if (sro_order_head_field.equals("buyer_fiscal_code")) {
                                order_head.setBuyer_fiscal_code(value);
                            } else if (sro_order_head_field.equals("buyer_pec")) {
                                order_head.setBuyer_pec(value);
                            } else if (sro_order_head_field.equals("buyer_invoice_ecode")) {
                                order_head.setBuyer_invoice_ecode(value);
                            }
                        }
                    }
                } catch (ShopifyRestException sre) {
                    throw new RuntimeException("ShopifyRestException during getOrder metafields: " + sre.getSrHttpError().printAsHttpErrorMessage(), sre);
                } catch (ShopifyDailyVariantLimitReachedException ex) {
                    throw new RuntimeException("ShopifyDailyVariantLimitReachedException during getOrder metafields", ex);
                }
            }

            orderBundle.order_rows.add(order_row);
        }

        String payload = "";
        try {
            // The payload is the order JSON indented by one space; if serialising fails, the error
            // text is saved instead.
            payload = mpOrder.toString(1);
        } catch (Exception ex) {
            payload = ex.getLocalizedMessage();
        }
        saveOrderHeadPayloadResponse(order_head, payload);

        return orderBundle;
    }

    /**
     * Loads the row's Shopify product to fill the category, taken from product_type, and the image
     * URL. A REST error does not fail the import: it is written into the order head's note,
     * replacing any earlier note.
     */
    private void getOrderItemInfos(Order_head oh, Order_row order_row) {
        // A product_id of "123-456" gives "123"; when the product id part is empty the first
        // element is empty and no request is made.
        String[] elems = order_row.getProduct_id().split("-");
        if (elems != null && elems.length > 0) {
            if (elems[0] == null || elems[0].isEmpty()) {
                return; // unable to find product_id
            }
            try {
                JSONObject response = getShopifyRestService().productGet(elems[0]);

                JSONObject product = response.getJSONObject("product");
                order_row.setCategory_id(MpUtils.getStringIfSet(product, "product_type"));
                order_row.setCategory_name(order_row.getCategory_id());
                order_row.setImage_url(MpUtils.getStringIfSet(MpUtils.getObjIfSet(product, "image"), "src"));
            } catch (ShopifyRestException sre) {
                oh.setNote(
                        "Unable to load product " + elems[0] + " from shopify for row " + order_row.getSku() + ": "
                        + sre.getSrHttpError().printAsHttpErrorMessage()
                        + "\n"
                        + "Cause" + "\n"
                        + Throwables.getStackTraceAsString(sre));
            } catch (ShopifyDailyVariantLimitReachedException ex) {
                throw new RuntimeException("ShopifyDailyVariantLimitReachedException during getOrderItemInfos for " + elems[0], ex);
            }
        }
    }

    /**
     * Returns the creation date of the first transaction whose kind is sale or capture, or null
     * when there is none.
     */
    private Date getOrderPaymentDate(Order_head order_head) {
        Long code_number = order_head.getCode_number();
        try {
            JSONObject response = getShopifyRestService().orderTransactions(code_number);

            JSONArray transactions = MpUtils.getJSONArray(response, "transactions");
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject transaction = transactions.getJSONObject(i);
                //take first one
                if (Arrays.<String>asList(TransactionKindEnum.SALE.getValue(), TransactionKindEnum.CAPTURE.getValue()).contains(MpUtils.getStringIfSet(transaction, "kind"))) {
                    return MpUtils.getDateIfSet(transaction, "created_at");
                }
            }
        } catch (ShopifyRestException sre) {
            throw new RuntimeException("ShopifyRestException during getOrderPaymentDate for " + code_number + ": " + sre.getSrHttpError().printAsHttpErrorMessage(), sre);
        } catch (ShopifyDailyVariantLimitReachedException ex) {
            throw new RuntimeException("ShopifyDailyVariantLimitReachedException during getOrderPaymentDate for " + code_number, ex);
        }
        return null;
    }

    /**
     * Chooses the stock location for a product. With warehouse_send off, the default location.
     * Otherwise: no warehouse value gives warehouse_default_location, or the default when that is
     * null or 0; a warehouse in the map gives its mapped id; anything else is parsed as a location
     * id. Mapped and parsed ids must be among the active locations, or a RuntimeException is
     * thrown.
     */
    public Long getLocationId(ListingBundle listingBundle) {
        if (!warehouse_send) {
            return getDefaultLocationId();
        }

        Product p = listingBundle.getProduct();

        if (Strings.isNullOrEmpty(p.getWarehouse())) {
            if (warehouse_default_location == null || warehouse_default_location == 0) {
                return getDefaultLocationId();
            } else {
                return warehouse_default_location;
            }
        }
        //else
        if (!warehouse_to_location_map.isEmpty() && warehouse_to_location_map.containsKey(p.getWarehouse())) {
            Long locationId = warehouse_to_location_map.get(p.getWarehouse());
            if (!getLocationsId.get().contains(locationId)) {
                throw new RuntimeException("Impossibile usare il campo prodotto.warehouse " + p.getWarehouse() + " decodificato nella location " + locationId + " in quanto non è fra le location shopify valide: " + String.valueOf(getLocationsId.get()));
            }
            return locationId;
        } //else

        Long locationId;
        try {
            // Example: warehouse "71234" that is not in the map is used directly as location
            // 71234, while a value like "WH1" throws.
            locationId = Long.valueOf(p.getWarehouse());
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("Impossibile usare il campo prodotto.warehouse in quanto non è un id location shopify valido: " + p.getWarehouse());
        }
        if (!getLocationsId.get().contains(locationId)) {
            throw new RuntimeException("Impossibile usare il campo prodotto.warehouse " + p.getWarehouse() + " in quanto non è fra le location shopify valide: " + String.valueOf(getLocationsId.get()));
        }

        return locationId;
    }

    /**
     * Returns the first active location, the oldest by creation date; throws if the shop has no
     * active location.
     */
    Long getDefaultLocationId() {
        List<Long> list = getLocationsId.get();
        if (list.isEmpty()) {
            throw new RuntimeException("Unable to found default location id");
        }
        return list.get(0);
    }

    /**
     * Memoized, so the locations are fetched once per driver instance and reused, and changes made
     * in Shopify later are not seen by this instance. A failure caches nothing, so the next get()
     * tries again.
     */
    Supplier<List<Long>> getLocationsId = Suppliers.memoize(() -> {
        try {
            // active locations, oldest first
            return getLocations()
                    .stream()
                    .filter(l -> l.getActive())
                    .sorted(Comparator.comparing(Location::getCreatedAt))
                    .map(l -> l.getId())
                    .collect(Collectors.toList());
        } catch (ShopifyRestException ex1) {
            throw new RuntimeException("ShopifyRestException: " + ex1.getSrHttpError().printAsHttpErrorMessage(), ex1);
        } catch (ShopifyDailyVariantLimitReachedException ex1) {
            throw new RuntimeException("error during getDefaultLocationId", ex1);
        }

    });

    /**
     * Returns every location Shopify reports, active or not; a response with no locations list
     * throws.
     */
    public List<Location> getLocations() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
        // get locations
        ShopifyResponse response = getShopifyRestService().locations();

        if (response.getLocations() == null) {
            throw new RuntimeException("Unable to found default location id");
        }

        return response.getLocations();
    }

    /**
     * Maps one Shopify product to a listing bundle for import: SKU, title, description, brand, up
     * to nine images, price, stock, variations, and categories from product_type and tags. The
     * product must have at least one variant, because the first variant is read without a check.
     */
    protected ListingBundle getListingBundle(JSONObject mpListing) {
        ListingBundle listingBundle = new ListingBundle();
        listingBundle.init();

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();

        product.setCatalog_category1("");
        product.setCatalog_category2("");
        product.setCatalog_category3("");
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        String errorMessage = "";

        listingBundle.setChannel(credentialBundle.getChannel());

        JSONArray variations = MpUtils.getJSONArray(mpListing, "variants");
        // The listing SKU comes from the first variant: the part before the separator for a
        // composite SKU such as ABC___RED, which gives ABC, and otherwise the whole SKU.
        String sku = MpUtils.getStringIfSet(variations.getJSONObject(0), "sku");
        if (sku.contains("___")) {
            String[] elems = sku.split("___");
            if (elems.length == 2) {
                listing.setSku(elems[0]);
                product.setSku(elems[0]);
            }
        }
        listing.setSku(listing.getSku().isEmpty() ? sku : listing.getSku());
        product.setSku(product.getSku().isEmpty() ? sku : product.getSku());
        listing.setListing_id(MpUtils.getStringIfSet(mpListing, "id"));
        listing.setTitle(MpUtils.getStringIfSet(mpListing, "title"));
        product.setTitle(MpUtils.getStringIfSet(mpListing, "title"));
        listing.setDescription(MpUtils.getStringIfSet(mpListing, "body_html"));
        product.setDescription(MpUtils.getStringIfSet(mpListing, "body_html"));
        product.setBrand(MpUtils.getStringIfSet(mpListing, "vendor"));

        JSONArray images = MpUtils.getJSONArray(mpListing, "images");
        int maxImages = Math.min(images.length(), 9);
        for (int i = 0; i < maxImages; i++) {
            product.setUrl_image(images.getJSONObject(i).getString("src"), i + 1);
        }

        Double product_quantity = 0d;
        // A single variant is treated as a simple product; two or more become variations.
        if (variations.length() == 1) {
            JSONObject variation = variations.getJSONObject(0);
            listing.setPrice(MpUtils.getDoubleIfSet(variation, "price"));
            product.setEan(MpUtils.getStringIfSet(variation, "barcode"));
            product.setWeight(MpUtils.getDoubleIfSet(variation, "weight"));
            product_quantity = MpUtils.getDoubleIfSet(variation, "inventory_quantity");

        } else {
            List<ProductVariation> productVariations = listingBundle.getProductVariations();
            for (int i = 0; i < variations.length(); i++) {
                JSONObject variation = variations.getJSONObject(i);
                ProductVariation productVariation = new ProductVariation();
                productVariation.setPrice(MpUtils.getDoubleIfSet(variation, "price"));
                if (i == 0) {
                    listing.setPrice(productVariation.getPrice()); // listing price taken from the first variation
                }
                productVariation.setEan(MpUtils.getStringIfSet(variation, "barcode"));
                // Each variation overwrites the product weight, so the last variation's weight is
                // the one kept.
                product.setWeight(MpUtils.getDoubleIfSet(variation, "weight"));
                productVariation.setQuantity(MpUtils.getIntIfSet(variation, "inventory_quantity"));

                // Only positive variant quantities are summed: quantities 3, -2 and 4 give 7.
                if (productVariation.getQuantity() > 0) {
                    product_quantity += productVariation.getQuantity();
                }
                sku = MpUtils.getStringIfSet(variation, "sku");
                if (sku.contains("___")) {
                    String[] elems = sku.split("___");
                    if (elems.length == 2) {
                        productVariation.setSku(elems[1]);
                    }
                }
                productVariation.setSku(productVariation.getSku() != null && !productVariation.getSku().isEmpty() ? productVariation.getSku() : sku);
                productVariation.setTitle(MpUtils.getStringIfSet(variation, "title"));

                //Attributes
                HashMap<String, String> attributes = new HashMap();
                JSONArray options = MpUtils.getJSONArray(mpListing, "options");
                int k = options.length();
                for (int j = 0; j < k; j++) {
                    JSONObject option = options.getJSONObject(j);
                    // Options are matched by position, so the option with position 2 takes the
                    // variant's option2 value.
                    attributes.put(MpUtils.getStringIfSet(option, "name"), MpUtils.getStringIfSet(variation, "option" + MpUtils.getStringIfSet(option, "position")));
                }
                productVariation.setAttributes(attributes);

                //Image
                for (int a = 0; a < images.length(); a++) {
                    JSONObject image = images.getJSONObject(a);
                    // The variation image is the product image whose id equals the variant's
                    // image_id.
                    if (MpUtils.getStringIfSet(image, "id").equals(MpUtils.getStringIfSet(variation, "image_id"))) {
                        productVariation.setUrl_image(MpUtils.getStringIfSet(image, "src"));
                        break;
                    }
                }
                productVariations.add(productVariation);
            }
        }

        listing.setQuantity(product_quantity);

        // Category 1 is the product_type, or the first tag when product_type is empty; tags 2 and
        // 3 become categories 2 and 3 in either case. An empty tags string splits into one empty
        // element, so category 1 stays empty and a warning is added.
        if (!MpUtils.getStringIfSet(mpListing, "product_type").isEmpty()) {
            // take category from shopify product type if :
            shop_category_map.setShop_category1(MpUtils.getStringIfSet(mpListing, "product_type"));
        }
        //check first three tags, if product_type is not set
        String[] tags = MpUtils.getStringIfSet(mpListing, "tags").split(",");
        if (shop_category_map.getShop_category1().isEmpty() && tags.length > 0) {
            shop_category_map.setShop_category1(tags[0].trim());
        }
        if (tags.length > 1) {
            shop_category_map.setShop_category2(tags[1].trim());
        }
        if (tags.length > 2) {
            shop_category_map.setShop_category3(tags[2].trim());
        }
        if (shop_category_map.getShop_category1().isEmpty()) {
            errorMessage += "- unable to find category for sku " + listing.getSku() + "\n";
        }

        listing.setMessage_content(errorMessage);
        listing.setMessage_class(errorMessage.isEmpty() ? "none" : "warning");
        String _shopUrl = getShopUrl();
        // Product URL: the shop URL + "/products/" + the handle.
        listing.setUrl(_shopUrl + "/products/" + MpUtils.getStringIfSet(mpListing, "handle"));
        product.setUrl(listing.getUrl());

        return listingBundle;
    }

    private Supplier<String> shopUrl = Suppliers.memoize(() -> {
        //maybe we already have for credential label
        String credentialLabel = this.credentialBundle.getCredential().getLabel();
        if (!Strings.isNullOrEmpty(credentialLabel) && credentialLabel.startsWith("https://")) {
            return credentialLabel;
        }
        // else we must try to get it 

        try {
            ObjectNode shopInfo = shopifyRestService.shop();

            String domain = shopInfo.withObjectProperty("shop").path("domain").asText("");
            if (!Strings.isNullOrEmpty(domain)) {
                if (domain.startsWith("https://")) {
                    return domain;
                } else {
                    return "https://" + domain;
                }
            }

        } catch (Exception ex) {
            //we can only log
            getDriverLogger().get().info("Unable to call endpoint shop to get real url. we will use the merchant_id", ex);
        }

        //fallback
        return this.credentialBundle.getCredential().getMerchant_id();
    });

    private String getShopUrl() {
        return shopUrl.get();
    }

    /**
     * Replaces the variants array in the listing's extra_info with the SKU and variant id of every
     * returned variant, keeping the other extra_info fields. getListingVariantId and the
     * orphan-variant step read it on the next update. Errors are only logged, and extra_info is
     * left unchanged.
     */
    private void saveListingVariants(JSONObject mpProduct, Listing listing) {

        //Save info for update in Exta Info

        try {
            JSONArray variants = mpProduct.getJSONArray("variants");
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode extraInfo = null;

            if (listing.getExtra_info() != null) {
                extraInfo = mapper.convertValue(listing.getExtra_info(), ObjectNode.class);
            } else {
                extraInfo = mapper.createObjectNode();
            }

            ArrayNode extraInfoVariants = mapper.createArrayNode();

            for (int j = 0; j < variants.length(); j++) {
                JSONObject variation = variants.getJSONObject(j);

                ObjectNode v = mapper.createObjectNode();
                v.put("sku", String.valueOf(variation.getString("sku")));
                // Ids are stored as text; asLong in getListingVariantId parses them back into
                // numbers.
                v.put("variantId", variation.get("id").toString());

                extraInfoVariants.add(v);
            }

            extraInfo.set("variants", extraInfoVariants);

            listing.setExtra_info(extraInfo.toString());
        } catch (Exception ex) {
            logger.error("error during saveListingVariants for listing {} {}", listing.getId(), mpProduct);
        }
    }

    /**
     * Returns the stored variant id for an exact SKU match. It returns null when there is no
     * extra_info, no variants array, no match or a read error. The first matching entry wins.
     */
    private Long getListingVariantId(Listing listing, String variantSku) {
        Long variantId = null;

        try {
            if (listing.getExtra_info() != null) {
                if (listing.getExtra_info().has("variants") && listing.getExtra_info().get("variants").isArray()) {
                    ArrayNode extraInfoVariants = (ArrayNode) listing.getExtra_info().get("variants");
                    for (JsonNode element : extraInfoVariants) {
                        if (element.has("sku") && element.get("sku").asText().compareTo(variantSku) == 0) {
                            variantId = element.get("variantId").asLong();
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("error during getListingVariantId for listing {} {}", listing.getId(), variantSku);
        }
        return variantId;
    }
}
