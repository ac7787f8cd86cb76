/*
 * Connects the platform's orders, listings and category tree to one marketplace account described
 * by a CredentialBundle. Every order operation goes through one of two back ends, chosen per
 * credential in the constructor: a ManomanoRestEndpoint object, or the older method-style GET
 * calls that rest() builds and whose XML reply it turns into JSON. Listings are published as one
 * whole semicolon-separated CSV feed. setListingsActions downloads the previously published feed
 * from the exchange location, copies the rows this run does not touch, appends rows for the
 * pending listings, re-parses the result and uploads it back. The brand list, the mandatory
 * attributes of each category and the category tree are fetched lazily and then kept in fields for
 * the life of the driver instance, so repeated listing rows do not repeat those calls.
 */
package com.veldeza.marketplace.manomano;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ProductVariation;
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
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.manomano.measure.Measure;
import com.veldeza.marketplace.manomano.rest.ManomanoAddress;
import com.veldeza.marketplace.manomano.rest.ManomanoOrder;
import com.veldeza.marketplace.manomano.rest.ManomanoRestEndpoint;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-credential settings read in the constructor (back end choice, close handling, courier
 * remapping) are held in fields and consulted by every order and listing method, so a driver
 * instance serves exactly one credential.
 */
public class ManomanoDriver extends MarketplaceDriver {

    private static final Logger logger = LoggerFactory.getLogger(ManomanoDriver.class);

    /**
     * Static and mutable, so it is shared by every driver instance in the process. When true the
     * feed width is every ManomanoColumns constant and category attribute values are written; when
     * false the width is the fixed 53-column legacy header and attribute values are only recorded
     * in driver data.
     */
    public static boolean enabledAttributesColumns = true;

    /**
     * Base address used only by rest() for the older back end; the constructors swap it for the
     * sandbox host when the credential context is "sandbox".
     */
    String apiServer = "https://ws.monechelle.com";
    private ManomanoRestEndpoint manomanoRestEndpoint;
    /**
     * Selects the back end for checkCredential, getOrders, getOrder, acceptance, shipment and
     * cancellation; true means ManomanoRestEndpoint, false means rest().
     */
    private boolean order_rest_version;
    /**
     * Built from the extra_info "map_courier_code" object; setOrdersShipment applies it as the
     * last step of courier resolution, replacing a resolved code with the mapped one.
     */
    private final Map<String, String> mapCourierCode;
    /**
     * When false, listings whose action is close or delete are simply left out of the feed; when
     * true they are sent as rows with quantity zero.
     */
    private boolean send_listing_close;

    /**
     * Actions that produce full feed rows in processListingBundleForPublishing.
     */
    private static final Set<String> listingActionToAdd = Sets.newHashSet("insert", "update");
    /**
     * Actions treated as removals; whether they produce a row depends on send_listing_close.
     */
    private static final Set<String> listingActionToClose = Sets.newHashSet("close", "delete");

    /**
     * The pattern carries no zone, so withZone supplies the Rome zone; parsing order_time values
     * of the older back end with it yields a ZonedDateTime in that zone.
     */
    private DateTimeFormatter json_formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Rome"));

    /**
     * Keyed by marketplace category id; the first lookup of an id pages through the feed-field
     * calls and keeps only mandatory attributes, later lookups reuse the map. No size or expiry is
     * configured, so entries live as long as the driver. Collectors.toMap throws
     * IllegalStateException if two attributes share a name.
     */
    private LoadingCache<String, Map<String, ObjectNode>> mapChannelAttributes = CacheBuilder.newBuilder().build(CacheLoader.from(category_id -> {
        List<ObjectNode> attributes = getMandatoryAttributesForCategory(category_id);
        return attributes.stream().collect(Collectors.toMap(o -> o.path("name").asText(), x -> x));
    }));

    /**
     * Memoized, so the first brand check in commonManomanoListing2FeedLine pages through the whole
     * brand list once and every later check reuses the same lowercase set.
     */
    private Supplier<Set<String>> listBrands = Suppliers.memoize(this::_loadBrands);

    /**
     * Reads the credential's extra_info JSON with the inherited om mapper; malformed JSON aborts
     * construction with a RuntimeException naming the credential id.
     */
    public ManomanoDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);
        if (credentialBundle.credential.getContext().equals("sandbox")) {
            apiServer = "https://ws.monechelle.net";
        }
        manomanoRestEndpoint = new ManomanoRestEndpoint(getCredentialBundle(), connectionTimeout, communicationTimeout);
        mapCourierCode = new HashMap<>();
        try {
            JsonNode extra_info = om.readTree(credentialBundle.getCredential().getExtra_info());
            // Missing keys read as false through path(...).asBoolean(false).
            order_rest_version = extra_info.path("order_rest_version").asBoolean(false);
            send_listing_close = extra_info.path("send_listing_close").asBoolean(false);
            // A credential with both an api key and a merchant id is switched to the REST back end
            // even if extra_info says otherwise; this constructor is the only one that does so.
            if (!Strings.isNullOrEmpty(credentialBundle.getCredential().getApi_key())) {
                if (!Strings.isNullOrEmpty(credentialBundle.getCredential().getMerchant_id())) {
                    order_rest_version = true;
                }
            }
            if (extra_info.has("map_courier_code")) {
                ObjectNode map_courier_code = extra_info.withObjectProperty("map_courier_code");
                Iterator<Map.Entry<String, JsonNode>> it = map_courier_code.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String key = e.getKey();
                    String value = e.getValue().asText("");
                    // Entries whose value reads as empty text are dropped, so the courier code for
                    // that key reaches the marketplace unchanged.
                    if (Strings.isNullOrEmpty(value)) {
                        continue;
                    }
                    mapCourierCode.put(key, value);
                }
            }
        } catch (JsonProcessingException jme) {
            throw new RuntimeException("Unable to read extra_info for credential " + credentialBundle.getCredential().getId(), jme);
        }
    }

    /**
     * Same setup as the constructor above, but the REST endpoint is built with the given server
     * URL, and order_rest_version comes only from extra_info, without the api key and merchant id
     * override.
     */
    public ManomanoDriver(CredentialBundle credentialBundle, String apiServerUrl) {
        super(credentialBundle);

        if (credentialBundle.credential.getContext().equals("sandbox")) {
            apiServer = "https://ws.monechelle.net";
        }
        manomanoRestEndpoint = new ManomanoRestEndpoint(getCredentialBundle(), apiServerUrl, connectionTimeout, communicationTimeout);
        mapCourierCode = new HashMap<>();
        try {
            JsonNode extra_info = om.readTree(credentialBundle.getCredential().getExtra_info());
            order_rest_version = extra_info.path("order_rest_version").asBoolean(false);
            send_listing_close = extra_info.path("send_listing_close").asBoolean(false);
            if (extra_info.has("map_courier_code")) {
                ObjectNode map_courier_code = extra_info.withObjectProperty("map_courier_code");
                Iterator<Map.Entry<String, JsonNode>> it = map_courier_code.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String key = e.getKey();
                    String value = e.getValue().asText("");
                    if (Strings.isNullOrEmpty(value)) {
                        continue;
                    }
                    mapCourierCode.put(key, value);
                }
            }
        } catch (JsonProcessingException jme) {
            throw new RuntimeException("Unable to read extra_info for credential " + credentialBundle.getCredential().getId(), jme);
        }
    }

    /**
     * Falls back to DriverLogger.NOOP so listing code can log without checking whether a logger
     * was attached.
     */
    private DriverLogger _getDriverLogger() {
        return getDriverLogger().orElse(DriverLogger.NOOP);
    }

    //------------------------- constants -----------------------
    public static class MANOMANO_RESULTS extends MarketplaceDriver.RESULTS {
        public static final String MANOMANO_ERROR = "MANOMANO_ERROR";
    }

    // ------------------------- Listings ---------------------------
    public int getColumnSize() {
        if (enabledAttributesColumns) {
            return ManomanoColumns.values().length;
        }
        // Legacy header used only to count columns when attribute columns are disabled; its 53
        // names give a width of 53.
        String[] hdrLine = new String[] {"sku", // 0
                "sku_manufacturer", // 1
                "manufacturer", // 2
                "ean", // 3
                "title", // 4
                "description", // 5
                "product_price_vat_inc", // 6
                "shipping_price_vat_inc", // 7
                "quantity", // 8
                "brand", // 9
                "merchant_category", // 10
                "product_url", // 11
                "image_1", // 12
                "image_2", // 13
                "image_3", // 14
                "image_4", // 15
                "image_5", // 16
                "retail_price_vat_inc", // 17
                "product_vat_rate", // 18
                "shipping_vat_rate", // 19
                "manufacturer_pdf", // 20
                "ParentSKU", // 21
                "parent_title", // 22
                "Cross_Sell_SKU", // 23
                "ManufacturerWarrantyTime", // 24
                "carrier", // 25
                "shipping_time", // 26
                "DisplayWeight", // 27
                "use_grid", // 28
                "carrier_grid_1", // 29
                "shipping_time_carrier_grid_1", // 30
                "carrier_grid_2", // 31
                "shipping_time_carrier_grid_2", // 32
                "carrier_grid_3", // 33
                "shipping_time_carrier_grid_3", // 34
                "carrier_grid_4", // 35
                "shipping_time_carrier_grid_4", // 36
                "free_return", // 37
                "min_quantity", // 38
                "increment", // 39
                "sales", // 40
                "eco_participation", // 41
                "Price_per_m2_vat_inc", // 42
                "shipping_price_supplement_vat_inc", // 43
                "feature_1", // 44
                "feature_2", // 45
                "feature_3", // 46
                "Color", // 47
                "special_price_type", // 48
                "Sample_SKU", // 49
                "Style", // 50
                "Unit_count", // 51
                "Unit_count_type" // 52
        };
        return hdrLine.length;
    }

    /**
     * Tells the caller that listing publication goes through an exchange file (the CSV feed)
     * rather than per-listing calls.
     */
    public static Boolean isExchangeFileRequired() {
        return true;
    }

    /**
     * Up to 25000 listings are handed to setListingsActions in one call.
     */
    public static Integer getPreferredListingBatchSize() {
        return 25000;
    }

    /**
     * Each run reads the published feed, merges and uploads a replacement, so two runs at once
     * could each start from the same old file and one upload would drop the other's rows; uploads
     * are therefore requested one at a time.
     */
    public static boolean isListingUploadSerial() {
        return true;
    }

    /**
     * Listings need a shop category map, which hasListingError and the category column both read.
     */
    public static Boolean isShopCategoryMapRequired() {
        return true;
    }

    /**
     * Attaches the editable-field rules for one settings type to the given entity, which is
     * modified in place and returned. Going by the copy loop below, the four constructor arguments
     * are enabled, readonly, defaultValue and allowBlank. Unknown types receive an empty
     * constraint map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();
        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true, false, 0.0, true));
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
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
        } else if (parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));
        } else if (parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
            // Shipping settings get per-slot constraints as well: the first detail slot below,
            // then five more slots built from a relaxed copy.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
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
            fcDetails.put("shipping_code", new FieldSettingConstraint(true, false, "", false));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<>(), true));
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);
            Map<String, FieldSettingConstraint> _fcDetails = new HashMap<>();
            shippingSettingDetail = new ShippingSettingDetail();
            // New constraint objects are created so that changing is_enabled and shipping_code for
            // the extra slots leaves the first slot's rules untouched.
            for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
                FieldSettingConstraint f = e.getValue();
                _fcDetails.put(e.getKey(), new FieldSettingConstraint(f.enabled, f.readonly, f.defaultValue, f.allowBlank));
            }
            // The extra slots start disabled and may have a blank shipping code, while the first
            // slot is enabled and needs one.
            _fcDetails.get("is_enabled").defaultValue = false;
            _fcDetails.get("shipping_code").allowBlank = true;
            shippingSettingDetail.setFieldConstraints(_fcDetails);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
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
        }
        ret.setFieldConstraints(fc);
        return ret;
    }

    /**
     * Lists the properties the user may not edit for Order_head or Order_row, matched by simple
     * class name; any other class name gives an empty list.
     */
    static public List<String> getUneditableProperties(String className) {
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
     * Returns false and records the failure when either check fails. The first check must not
     * throw: the REST back end fetches a fixed order reference, where any reply including none
     * counts as success, while the older back end calls get_last_orders.
     */
    public Boolean checkCredential() {
        try {
            if (order_rest_version) {
                manomanoRestEndpoint.getOrder("M240000000000");
            } else {
                rest("get_last_orders");
            }
        } catch (Exception ex) {
            setFailureException(ex);
            logger.warn("error during checkCredential for credential {}", credentialBundle.getCredential().getId(), ex);
            return false;
        }

        try {
            // The brand call checks the api key separately; its exception is replaced by a plain
            // "api-key not valid" message, so the cause is not recorded.
            manomanoRestEndpoint.callBrands(1);
        } catch (Exception ex) {
            setFailureException(new RuntimeException("Manomano api-key not valid"));
            return false;
        }

        return true;
    }

    // ------------------------------- order ---------------------------------
    public OrdersBundle getOrders(SystemBundle systemBundle) {
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to);
    }

    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date _toDate) {
        try {
            // The end of the window is pulled back to five minutes ago when it is null or later
            // than that. Example: a call at 12:00 with an end of 12:03 uses 11:55; an end of 11:30
            // is kept.
            Date fiveMinAgo = new Date(new Date().getTime() - 5 * 60 * 1000L);
            Date toDate = (_toDate == null || _toDate.getTime() > fiveMinAgo.getTime()) ? fiveMinAgo : _toDate;
            if (order_rest_version) {
                return getOrdersNew(fromDate, toDate);
            } else
                return getOrdersOld(fromDate, toDate);
        } catch (RestException re) {
            String errorMessage;
            if (re.getHttpError() != null) {
                errorMessage = re.getHttpError().printAsHttpErrorMessage();
            } else {
                errorMessage = "No error message available.";
            }
            getDriverLogger().get().error("error during getOrders\n{}", errorMessage);
            throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".getOrders", re.getMessage(), re);
        } catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".getOrders", ex.getMessage(), ex);
        }
    }

    /**
     * Fetches page 1 to learn the page count, then pages 2 up to that count in order. Example:
     * pages = 3 gives calls for pages 1, 2 and 3; pages 0 or 1 stops after the first call. The
     * list capacity is taken from the reported item total.
     */
    private OrdersBundle getOrdersNew(Date fromDate, Date toDate) {
        ManomanoRestEndpoint.GetOrdersResponse response = manomanoRestEndpoint.getOrders(fromDate, toDate, 1);
        int pages = response.getPagination().getPages();
        ArrayList<OrderBundle> orderBundles = new ArrayList<>(response.getPagination().getItems());

        response.getContent().stream().map(this::toOrderBundles).forEach(orderBundles::add);
        int curPage = 1;
        while (curPage < pages) {
            curPage++;
            response = manomanoRestEndpoint.getOrders(fromDate, toDate, curPage);
            response.getContent().stream().map(this::toOrderBundles).forEach(orderBundles::add);
        }

        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(orderBundles);
        return ret;
    }

    /**
     * Converts one REST order into an OrderBundle: head fields from totals, billing and shipping
     * addresses, a status mapping, one row per product, and the full order stored as JSON payload.
     */
    protected OrderBundle toOrderBundles(ManomanoOrder manomanoOrder) {
        OrderBundle orderBundle = new OrderBundle();

        Order_head order_head = new Order_head();
        orderBundle.setOrder_head(order_head);
        order_head.setCode(manomanoOrder.getOrderReference());
        order_head.setDate_order(Date.from(manomanoOrder.getCreatedAt().toInstant()));
        order_head.setDate_payment(order_head.getDate_order());
        order_head.setPrice(manomanoOrder.getTotalPrice().getAmount());
        order_head.setShipping_price(manomanoOrder.getShippingPrice().getAmount());

        ManomanoAddress billing = manomanoOrder.getAddresses().getBilling();
        // Buyer name is "lastname firstname", with " c/o company" appended only when the company
        // is set.
        String buyer_name = billing.getLastname() + " " + billing.getFirstname();
        if (!Strings.isNullOrEmpty(billing.getCompany())) {
            buyer_name += " c/o " + billing.getCompany();
        }
        order_head.setBuyer_name(buyer_name);
        order_head.setBuyer_address1(billing.getAddressLine1());
        order_head.setBuyer_address2(billing.getAddressLine2());
        order_head.setBuyer_zip(billing.getZipcode());
        order_head.setBuyer_city(billing.getCity());
        order_head.setBuyer_country(billing.getCountry());
        order_head.setBuyer_phone(billing.getPhone());
        order_head.setBuyer_email(billing.getEmail());

        String billingFiscalNumber = manomanoOrder.getBillingFiscalNumber();
        String localVatNumber = manomanoOrder.getVat().getLocalVatNumber();
        String invoiceFiscalNumber = manomanoOrder.getVat().getInvoiceFiscalNumber();

        // Only a 16-character fiscal number is kept; null or any other length becomes "".
        order_head.setBuyer_fiscal_code(billingFiscalNumber == null ? "" : (billingFiscalNumber.length() == 16 ? billingFiscalNumber : ""));
        // VAT prefers the local VAT number, then the invoice fiscal number, else "".
        order_head.setBuyer_vat(!Strings.isNullOrEmpty(localVatNumber) ? localVatNumber : (!Strings.isNullOrEmpty(invoiceFiscalNumber) ? invoiceFiscalNumber : ""));

        ManomanoAddress shipping = manomanoOrder.getAddresses().getShipping();
        String buyer_name2 = shipping.getLastname() + " " + shipping.getFirstname();
        if (!Strings.isNullOrEmpty(shipping.getCompany())) {
            buyer_name2 += " c/o " + shipping.getCompany();
        }
        order_head.setBuyer_name_dd(buyer_name2);
        order_head.setBuyer_address1_dd(shipping.getAddressLine1());
        order_head.setBuyer_address2_dd(shipping.getAddressLine2());
        order_head.setBuyer_zip_dd(shipping.getZipcode());
        order_head.setBuyer_city_dd(shipping.getCity());
        order_head.setBuyer_country_dd(shipping.getCountry());
        order_head.setBuyer_phone_dd(shipping.getPhone());
        // A non-empty relay address is stored as its text in driver_info.
        if (manomanoOrder.getAddresses().getRelay()!= null && !manomanoOrder.getAddresses().getRelay().isEmpty()) {
            order_head.setDriver_info(manomanoOrder.getAddresses().getRelay().toString());
        }

        // REFUSED and REFUNDING also set status_message to "cancelled", REFUNDED does not. Any
        // other status throws IllegalStateException, which is not caught here and ends the whole
        // getOrders call.
        switch (manomanoOrder.getStatus()) {
            case PENDING:
                order_head.setStatus("standby");
                break;
            case PREPARATION:
                order_head.setStatus("accepted");
                break;
            case REFUSED:
            case REFUNDING:
                order_head.setStatus("cancelled");
                order_head.setStatus_message("cancelled");
                break;
            case REFUNDED:
                order_head.setStatus("cancelled");
                break;
            case SHIPPED:
                order_head.setStatus("sent");
                break;
            default:
                throw new IllegalStateException("status not supported " + manomanoOrder.getStatus());
        }
        // Marketplace country comes from the channel of the credential.
        order_head.setMarketplace_country(credentialBundle.channel.getCountry());

        orderBundle.order_rows = new ArrayList<>(manomanoOrder.getProducts().size());
        for (ManomanoOrder.Product product : manomanoOrder.getProducts()) {
            Order_row order_row = new Order_row();
            order_row.setSku(product.getSellerSku());
            order_row.setQuantity(product.getQuantity());
            order_row.setPrice(product.getPrice().getAmount());
            order_row.setPrice_total(product.getTotalPrice().getAmount());
            order_row.setVat_perc(product.getVatRate());
            order_row.setCourier_code(product.getCarrier());
            order_row.setProduct_id(product.getSellerSku());
            // The head takes the carrier of the first row that finds its courier code empty, so
            // later rows do not overwrite it.
            if (orderBundle.getOrder_head() != null && orderBundle.getOrder_head().getCourier_code().isEmpty()) {
                orderBundle.getOrder_head().setCourier_code(order_row.getCourier_code());
            }

            orderBundle.order_rows.add(order_row);
        }

        // JavaTimeModule lets the date fields serialize; a serialization failure is only logged so
        // the bundle is still returned.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.registerModule(new JavaTimeModule());
            String manomanoOrderAsString = objectMapper.writeValueAsString(manomanoOrder);
            saveOrderHeadPayloadResponse(orderBundle.getOrder_head(), manomanoOrderAsString);
        } catch (Exception e) {
            getDriverLogger().get().error("unable to write manomano order as json", e);
        }
        return orderBundle;
    }

    /**
     * Older back end: asks for orders updated between the two dates, sent in MySQL date format,
     * and converts each element of the "order" array with getOrderBundle.
     */
    private OrdersBundle getOrdersOld(Date fromDate, Date toDate) {
        JSONObject params = new JSONObject();
        params.put("update_date_start", MpUtils.date2mysql(fromDate));
        params.put("update_date_end", MpUtils.date2mysql(toDate));

        JSONObject response = rest("get_last_orders", params);

        JSONArray mpOrders = MpUtils.getJSONArray(response, "order");

        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        for (int i = 0; i < mpOrders.length(); i++) {
            JSONObject mpOrder = mpOrders.getJSONObject(i);
            ret.orderBundles.add(getOrderBundle(mpOrder));
        }
        return ret;
    }

    /**
     * Returns a bundle with zero or one order; which lookup runs depends on order_rest_version.
     */
    @Override
    public OrdersBundle getOrder(String orderId) {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        OrderBundle ob;
        if (order_rest_version) {
            ob = getOrderNew(orderId);
        } else {
            ob = getOrderOld(orderId);
        }

        if (ob != null)
            ret.getOrderBundles().add(ob);

        return ret;
    }

    /**
     * The older back end has no single-order call, so this scans the orders updated in the last
     * seven days; an order outside that window gives null.
     */
    private OrderBundle getOrderOld(String orderId) {
        OrdersBundle passo = getOrders(null);
        for (OrderBundle orderBundle : passo.getOrderBundles()) {
            if (orderBundle.getOrder_head().getCode().equals(orderId))
                return orderBundle;
        }
        return null;
    }

    /**
     * A null response gives null, which getOrder turns into an empty bundle; a REST failure is
     * logged and rethrown as MarketplaceException.
     */
    private OrderBundle getOrderNew(String orderId) {
        try {
            ManomanoRestEndpoint.GetOrderResponse response = manomanoRestEndpoint.getOrder(orderId);
            if (response == null) {
                return null;
            }
            return toOrderBundles(response.getContent());
        } catch (RestException re) {
            getDriverLogger().get().error("error during getOrderNew {} \n{}", orderId, re.getHttpError().printAsHttpErrorMessage());
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrderNew: " + orderId, re.getMessage(), re);
        }
    }

    /**
     * Accepts each order on its own; a failure is written to that order's status_message and the
     * loop moves on, so one bad order does not stop the rest. The same bundle instance is
     * returned.
     */
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        OrdersBundle ret = ordersBundle;
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            try {
                if (order_rest_version) {
                    setOrdersAcceptanceNew(orderBundle);
                } else {
                    setOrdersAcceptanceOld(orderBundle);
                }
            } catch (RestException re) {
                orderBundle.getOrder_head().setStatus_message(
                        re.getOriginalMessage() + "\n" + re.getHttpError().printAsHttpErrorMessage() + "\n" + Throwables.getStackTraceAsString(re));
            } catch (MarketplaceException ex) {
                orderBundle.getOrder_head().setStatus_message(ex.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(ex));
            } catch (RuntimeException ex) {
                orderBundle.getOrder_head().setStatus_message(ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
            }
        }

        return ret;
    }

    private void setOrdersAcceptanceOld(OrderBundle orderBundle) {
        JSONObject params = new JSONObject();
        params.put("order_ref", orderBundle.getOrder_head().getCode());
        rest("accept_order", params);
    }

    private void setOrdersAcceptanceNew(OrderBundle orderBundle) {
        manomanoRestEndpoint.acceptOrder(orderBundle.getOrder_head().getCode());
    }

    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        return ordersBundle;
    }

    /**
     * Resolves the courier code for each order in three steps: the head's code, then the code of
     * the matching Courier when one is found and its code is non-empty, then the credential's
     * map_courier_code override. Example: head "c1", Courier c1 with code "K", map K to "KX" sends
     * "KX".
     */
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        OrdersBundle ret = ordersBundle;
        HashMap<String, Courier> couriers = ordersBundle.getCouriers();
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            String courierCode = orderBundle.getOrder_head().getCourier_code();
            if (couriers != null) {
                if (couriers.containsKey(courierCode)) {
                    Courier courier = couriers.get(courierCode);
                    courierCode = courier.getCode().isEmpty() ? courierCode : courier.getCode();
                }
            }
            if (mapCourierCode.containsKey(courierCode)) {
                courierCode = mapCourierCode.get(courierCode);
            }
            if (order_rest_version) {
                setOrdersShipmentNew(orderBundle, courierCode);
            } else {
                setOrdersShipmentOld(orderBundle, courierCode);
            }
        }

        return ret;
    }

    /**
     * Sends order_ref, tracking_number and carrier, plus tracking_url when non-blank. The request
     * parameters and then the response are stored as status payload; errors go to status_message.
     */
    private void setOrdersShipmentOld(OrderBundle orderBundle, String courierCode) {
        try {
            JSONObject params = new JSONObject();
            params.put("order_ref", orderBundle.getOrder_head().getCode());
            params.put("tracking_number", orderBundle.getOrder_head().getTracking());
            params.put("carrier", courierCode);
            String tracking_url = orderBundle.getOrder_head().extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, "");
            if (StringUtils.isNotBlank(tracking_url)) {
                params.put("tracking_url", tracking_url);
            }
            saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), params);
            JSONObject response = rest("create_shipping", params);
            saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), response);
        } catch (MarketplaceException ex) {
            orderBundle.getOrder_head().setStatus_message(ex.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        } catch (RuntimeException ex) {
            orderBundle.getOrder_head().setStatus_message(ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        }
    }

    /**
     * Builds the REST shipment body with every order row as seller_sku and quantity. The seller
     * contract id must parse as a long; a NumberFormatException is caught as a RuntimeException
     * and stored in status_message like the other failures.
     */
    private void setOrdersShipmentNew(OrderBundle orderBundle, String courierCode) {
        Order_head oh = orderBundle.getOrder_head();
        try {
            ObjectNode orderToShip = JsonNodeFactory.instance.objectNode();
            orderToShip.put("carrier", courierCode);
            orderToShip.put("order_reference", oh.getCode());
            orderToShip.put("seller_contract_id", Long.valueOf(manomanoRestEndpoint.getSellerContractId()));
            orderToShip.put("tracking_number", oh.getTracking());
            String tracking_url = oh.extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, "");
            if (StringUtils.isNotBlank(tracking_url)) {
                orderToShip.put("tracking_url", tracking_url);
            }
            ArrayNode products = JsonNodeFactory.instance.arrayNode();
            for (Order_row or : orderBundle.getOrder_rows()) {
                ObjectNode product = JsonNodeFactory.instance.objectNode();
                product.put("seller_sku", or.getSku());
                product.put("quantity", or.getQuantity());
                products.add(product);
            }
            orderToShip.set("products", products);
            // The request is saved before the call, so the payload is recorded even when the call
            // fails.
            saveOrderHeadStatusPayloadRequest(oh, orderToShip.toString());
            manomanoRestEndpoint.createShippings(orderToShip);
        } catch (RestException re) {
            oh.setStatus_message(re.getOriginalMessage() + "\n" + re.getHttpError().printAsHttpErrorMessage() + "\n" + Throwables.getStackTraceAsString(re));
        } catch (MarketplaceException ex) {
            oh.setStatus_message(ex.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        } catch (RuntimeException ex) {
            oh.setStatus_message(ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        }
    }

    /**
     * Refuses each order through the chosen back end; each per-order method stores its own errors,
     * so the loop does not stop on failure.
     */
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        OrdersBundle ret = ordersBundle;
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            if (order_rest_version) {
                setOrderCancellationNew(orderBundle);
            } else {
                setOrderCancellationOld(orderBundle);
            }
        }

        return ret;
    }

    private void setOrderCancellationOld(OrderBundle orderBundle) {
        try {
            JSONObject params = new JSONObject();
            params.put("order_ref", orderBundle.getOrder_head().getCode());
            rest("refuse_order", params);
        } catch (MarketplaceException ex) {
            orderBundle.getOrder_head().setStatus_message(ex.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        } catch (RuntimeException ex) {
            orderBundle.getOrder_head().setStatus_message(ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        }
    }

    private void setOrderCancellationNew(OrderBundle orderBundle) {
        try {
            manomanoRestEndpoint.refuseOrder(orderBundle.getOrder_head().getCode());
        } catch (RestException re) {
            orderBundle.getOrder_head().setStatus_message(
                    re.getOriginalMessage() + "\n" + re.getHttpError().printAsHttpErrorMessage() + "\n" + Throwables.getStackTraceAsString(re));
        } catch (MarketplaceException ex) {
            orderBundle.getOrder_head().setStatus_message(ex.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        } catch (RuntimeException ex) {
            orderBundle.getOrder_head().setStatus_message(ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
        }
    }

    /**
     * Payment cancellation has no marketplace counterpart and always throws.
     */
    @Override
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".setOrdersPaymentCancellation", "Not supported");
    }

    /**
     * Feedback is not read from this marketplace; the input bundle is returned unchanged.
     */
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) {
        return ordersBundle;
    }

    // ------------------------------- messages -------------------------------
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
        return new ArrayList<>();
    }

    // ------------------------ Listing -----------------------------------------
    public static Boolean isRelevanceSupported() {
        return true;
    }

    /**
     * Rebuilds the listings from the currently published feed. Row 0 is the header. A row without
     * ParentSKU becomes a standalone bundle keyed by its sku. Rows with a ParentSKU are grouped
     * under a bundle keyed by the parent sku, created from the first such row. Example: rows A, B1
     * (parent P), B2 (parent P) give two bundles, A and P, and P holds variations B1 and B2.
     */
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {

        Map<String, ListingBundle> mapListingsBundle = new HashMap<>();
        // Prices in the feed use a dot decimal separator whatever the default locale, so "12.50"
        // parses to 12.5.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("0.00", otherSymbols);

        // riprendo il file dalla exchange location (FTP o altro protocollo), non dal file storato dalle precedenti listing
        try (TempFile publishedFile = getPublishedFile(systemBundle); CSVParserIterator cSVParserIterator = getCsvParserIterator(publishedFile)) {
            while (cSVParserIterator.hasNext()) {
                CsvParserRow parsedRow = cSVParserIterator.next();
                Integer index = parsedRow.rowNumber;
                if (index == 0) {
                    // intestazione
                    continue;
                }

                String[] line = parsedRow.line();
                String skuFromCsv = line[ManomanoColumns.sku.ordinal()];
                String parentSkuFromCsv = line[ManomanoColumns.ParentSKU.ordinal()];
                if (Strings.isNullOrEmpty(parentSkuFromCsv)) {
                    ListingBundle lb = lineToListingBundle(df, index, line);
                    mapListingsBundle.put(skuFromCsv, lb);
                } else {
                    ListingBundle lb;
                    if (mapListingsBundle.containsKey(parentSkuFromCsv)) {
                        lb = mapListingsBundle.get(parentSkuFromCsv);
                    } else {
                        // The parent bundle is built from the first child's columns, with its sku
                        // replaced by the parent sku and an empty variation list.
                        lb = lineToListingBundle(df, index, line);
                        lb.getListing().setSku(parentSkuFromCsv);
                        lb.setProductVariations(new ArrayList<>());
                        mapListingsBundle.put(parentSkuFromCsv, lb);
                    }
                    ProductVariation pv = lineToProductVariation(df, index, line);
                    lb.getProductVariations().add(pv);
                }
            }
        }

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>(mapListingsBundle.values()));
        return ret;
    }

    /**
     * Reads one feed row as a variation. The mpn is kept only when it differs from the sku,
     * because the writer puts the sku into sku_manufacturer when no mpn exists. A price that does
     * not parse throws with the row number; a quantity that is not an integer makes
     * Integer.valueOf throw.
     */
    private ProductVariation lineToProductVariation(DecimalFormat df, Integer index, String[] line) {
        ProductVariation pv = new ProductVariation();
        String _sku = line[ManomanoColumns.sku.ordinal()];
        pv.setSku(_sku);
        String mpn = line[ManomanoColumns.sku_manufacturer.ordinal()];
        if (!_sku.equals(mpn)) {
            pv.setMpn(mpn);
        }
        pv.setEan(line[ManomanoColumns.ean.ordinal()]);
        pv.setTitle(line[ManomanoColumns.title.ordinal()]);
        try {
            pv.setPrice(df.parse(line[ManomanoColumns.product_price_vat_inc.ordinal()]).doubleValue());
        } catch (ParseException pe) {
            throw new RuntimeException("Unable to parse product_price_vat_inc column (" + ManomanoColumns.product_price_vat_inc.ordinal() + ") line for row " + index + ": "
                    + Arrays.toString(line));
        }
        pv.setQuantity(Integer.valueOf(line[ManomanoColumns.quantity.ordinal()]));

        return pv;
    }

    /**
     * Reads one feed row as a product and listing pair; title and description go to both. The
     * manufacturer column gives the brand, and the brand column is used only when manufacturer is
     * empty.
     */
    private ListingBundle lineToListingBundle(DecimalFormat df, Integer index, String[] line) {
        Product p = new Product();
        Listing l = new Listing();

        String _sku = line[ManomanoColumns.sku.ordinal()];
        l.setSku(_sku);
        String mpn = line[ManomanoColumns.sku_manufacturer.ordinal()];
        if (!_sku.equals(mpn)) {
            p.setMpn(mpn);
        }
        String _manufacturer = line[ManomanoColumns.manufacturer.ordinal()];
        if (!Strings.isNullOrEmpty(_manufacturer)) {
            p.setBrand(_manufacturer);
        }
        p.setEan(line[ManomanoColumns.ean.ordinal()]);

        p.setTitle(line[ManomanoColumns.title.ordinal()]);
        l.setTitle(line[ManomanoColumns.title.ordinal()]);
        p.setDescription(line[ManomanoColumns.description.ordinal()]);
        l.setDescription(line[ManomanoColumns.description.ordinal()]);
        try {
            l.setPrice(df.parse(line[ManomanoColumns.product_price_vat_inc.ordinal()]).doubleValue());
        } catch (ParseException pe) {
            throw new RuntimeException("Unable to parse product_price_vat_inc column (" + ManomanoColumns.product_price_vat_inc.ordinal() + ") line for row " + index + ": "
                    + Arrays.toString(line));
        }
        try {
            l.setPrice_shipping1(df.parse(line[ManomanoColumns.shipping_price_vat_inc.ordinal()]).doubleValue());
        } catch (ParseException pe) {
            throw new RuntimeException("Unable to parse shipping_price_vat_inc column (" + ManomanoColumns.shipping_price_vat_inc.ordinal() + ") line for row " + index + ": "
                    + Arrays.toString(line));
        }
        p.setQuantity(Double.valueOf(line[ManomanoColumns.quantity.ordinal()]));
        l.setQuantity(Double.valueOf(line[ManomanoColumns.quantity.ordinal()]));

        String _brand = line[ManomanoColumns.brand.ordinal()];
        if (!Strings.isNullOrEmpty(_brand) && Strings.isNullOrEmpty(p.getBrand())) {
            p.setBrand(_brand);
        }

        ListingBundle lb = new ListingBundle();
        lb.setProduct(p);
        lb.setListing(l);

        return lb;
    }

    /**
     * Extended listings are the same rows as getListings.
     */
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) {
        return getListings(systemBundle, null);
    }

    /**
     * Publishes the whole feed. In order: exclude duplicate EANs, collect pending listings by sku,
     * write the header, copy old rows not touched by this run, write rows for pending listings,
     * re-parse the output, then upload it. Every RuntimeException ends up as MarketplaceException
     * MP_SYS_ERROR.
     */
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {
        if (simulationMode) {
            return setListingsActions_simulation(systemBundle, listingsBundle);
        } else {
            ListingsBundle ret = listingsBundle;
            ret.setIs_for_channel_only(true);

            try {
                // Runs first because it marks duplicate-EAN listings "done", and the filters below
                // skip "done" listings.
                excludeListingWithDuplicatedEan(listingsBundle);

                // Only pending listings are keyed, including close and delete ones, so their old
                // feed rows are not copied. Collectors.toMap throws on a repeated sku, which
                // aborts the run.
                Map<Object, ListingBundle> listingBundleMap = listingsBundle.getListingBundles().stream()
                        .filter(lb -> (!lb.getListing().getStatus().equals("done")))
                        .collect(Collectors.toMap(lb1 -> lb1.getListing().getSku(), Function.identity()));

                // Both temp files are deleted when these resources close, after the upload has
                // finished.
                try (TempFile publishedFile = getPublishedFile(systemBundle);
                        TempFile outputTempFile = buildOutputTempFile()) {
                    try (PublishingDictionary publishingDictionary = publishListingDictionary(outputTempFile)) {

                        String[] hdrLine = buildHeaderLine();
                        publishingDictionary.writeNext(hdrLine);

                        if (!publishedFile.path().isPresent()) {
                            _getDriverLogger().info("old published file is not present");
                        } else {
                            _getDriverLogger().info("old published file is present");
                            // copio le righe del file precedente non toccate dai listing di questo giro
                            int count = 0;
                            int countRowWritten = 0;
                            try (CSVParserIterator cSVParserIterator = getCsvParserIterator(publishedFile)) {
                                while (cSVParserIterator.hasNext()) {
                                    CsvParserRow parsedRow = cSVParserIterator.next();
                                    if (parsedRow.rowNumber == 0)
                                        continue;
                                    count++;
                                    try {
                                        String[] line = parsedRow.line;
                                        String skuFromCsv = line[ManomanoColumns.sku.ordinal()];
                                        String parentSkuFromCsv = line[ManomanoColumns.ParentSKU.ordinal()];
                                        BigDecimal prodQuantity;
                                        try {
                                            prodQuantity = NumberUtils.createBigDecimal(line[ManomanoColumns.quantity.ordinal()]);
                                        } catch (Exception e) {
                                            prodQuantity = BigDecimal.ZERO;
                                        }

                                        // An old row is copied only when neither its sku nor its
                                        // parent sku belongs to this run and its quantity is
                                        // non-zero; a quantity that fails to parse counts as zero
                                        // and drops the row.
                                        if (!listingBundleMap.containsKey(skuFromCsv) && !listingBundleMap.containsKey(parentSkuFromCsv)
                                                && !BigDecimal.ZERO.equals(prodQuantity)) {
                                            publishingDictionary.writeNext(line);
                                            countRowWritten++;
                                        }
                                    } catch (RuntimeException re) {
                                        throw new RuntimeException("Exception on writing old published csv file at line " + parsedRow.rowNumber + "; line text: ---"
                                                + Arrays.toString(parsedRow.line()) + " prev line text: --- " + Arrays.toString(parsedRow.prevline()), re);
                                    }
                                }
                            }

                            _getDriverLogger().info("written {} out of {} rows from old published file", countRowWritten, count);
                        }

                        // The same "done" filter as the map above, so every listing whose old row
                        // was skipped gets a chance to write a new row or be left out on purpose.
                        listingsBundle.getListingBundles().stream().filter(lb -> (!lb.getListing().getStatus().equals("done")))
                                .forEach(lb -> processListingBundleForPublishing(lb, publishingDictionary));

                        _getDriverLogger().info("written all rows from this setListing");
                    } catch (IOException ioe) {
                        throw new MarketplaceException("MP_SYS_ERROR", "setListingsActions", ioe);
                    }

                    // This check runs after the dictionary's try block has closed and flushed the
                    // writer, so it reads the complete file.
                    try {
                        // vedo se il file prodotto è corrotto
                        _getDriverLogger().info("check if produced file is corrupted");
                        checkIfFileIsCorrupted(outputTempFile);
                        _getDriverLogger().info("produced file is ok");
                    } catch (RuntimeException e) {
                        _getDriverLogger().info("error while checking if produced file is corrupted", e);
                        String errorMessage = "Manomano file generated is corrupted. The corrupted file was not uploaded to as manomano feeds";
                        String baseMessage = "\n" + errorMessage + "\n" + Throwables.getStackTraceAsString(e);
                        for (ListingBundle lb : listingsBundle.getListingBundles()) {
                            lb.getListing().setMessage_class("error");
                            lb.getListing().setMessage_content(lb.getListing().getMessage_content() + baseMessage);
                        }
                        throw new RuntimeException(errorMessage, e);
                    }

                    // A non-FTP location is written with MpUtils.storeExchangeFile; an FTP
                    // location uses uploadFileToFtp, which replaces the live feed only after the
                    // uploaded copy checks out.
                    try {
                        SystemBundle.URIData local = systemBundle.getExchangeFile().getLocal();
                        if (!local.getProtocol().equals("ftp")) {
                            Boolean result = MpUtils.storeExchangeFile(systemBundle, outputTempFile.path().get().toAbsolutePath().toString());
                            if (!result) {
                                throw new MarketplaceException("MP_SYS_ERROR", "ManomanoDriver.publishListingDictionary", "Error storing listing CSV");
                            }
                        } else {
                            uploadFileToFtp(systemBundle, outputTempFile.path.get());
                        }
                    } catch (Exception e) {
                        String errorMessage = "Error during upload of manomano file feed. We continue to use the old one";
                        String baseMessage = "\n" + errorMessage + "\n" + Throwables.getStackTraceAsString(e);
                        for (ListingBundle lb : listingsBundle.getListingBundles()) {
                            lb.getListing().setMessage_class("error");
                            lb.getListing().setMessage_content(lb.getListing().getMessage_content() + baseMessage);
                        }
                        throw new RuntimeException(errorMessage, e);
                    }
                }

                return ret;
            } catch (RuntimeException re) {
                throw new MarketplaceException("MP_SYS_ERROR", "setListingsActions", re);
            }
        }
    }

    public TempFile getPublishedFile(SystemBundle systemBundle) {
        SystemBundle.URIData local = systemBundle.getExchangeFile().getLocal();
        // An exchange location that is not FTP is read with MpUtils.retrieveExchangeFile, as it
        // is written with MpUtils.storeExchangeFile. A missing file gives an empty TempFile.
        if (!local.getProtocol().equals("ftp")) {
            try {
                Path tempFile = Files.createTempFile("ManomanoDriver_", ".csv");
                if (!MpUtils.retrieveExchangeFile(systemBundle, tempFile.toAbsolutePath().toString())) {
                    return new TempFile(Optional.empty());
                }
                return new TempFile(Optional.of(tempFile));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        FTPClient ftpClient = new FTPClient();
        try {
            // Port 0 means unset and falls back to the standard FTP port 21.
            ftpClient.connect(local.getServer(), local.getPort() != 0 ? local.getPort() : 21);
            boolean res = ftpClient.login(local.getUsername(), local.getPassword());
            // Passive mode and binary type are set before any transfer so the CSV bytes are copied
            // unchanged.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            res = ftpClient.changeWorkingDirectory("/" + local.getPath());
            if (!res) {
                throw new RuntimeException("Unable to change working directory to /" + local.getPath());
            }

            Path tempFile = Files.createTempFile("ManomanoDriver_", ".csv");
            // The early return happens inside the try-with-resources, so the output stream is
            // closed before the empty TempFile is returned.
            try (OutputStream outputStream = Files.newOutputStream(tempFile)) {
                boolean success = ftpClient.retrieveFile(local.getName(), outputStream);
                if (!success) {
                    return new TempFile(Optional.empty());
                }
            }
            return new TempFile(Optional.of(tempFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) {
                    logger.error("error during ftp disconnect for {} {}", local.getServer(), local.getPort(), ioe);
                }
            }
        }
    }

    /**
     * Uploads the new feed as "name.tmp", downloads it back and re-parses it, and only then
     * deletes the live file and renames the temp file into its place. Any failure before the
     * delete leaves the live feed untouched.
     */
    private void uploadFileToFtp(SystemBundle systemBundle, Path path) throws SocketException, IOException {
        SystemBundle.URIData local = systemBundle.getExchangeFile().getLocal();
        FTPClient ftpClient = new FTPClient();
        _getDriverLogger().info("uploading new file via ftp");
        try {
            ftpClient.connect(local.getServer(), local.getPort() != 0 ? local.getPort() : 21);
            boolean res = ftpClient.login(local.getUsername(), local.getPassword());
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            String name_temp = local.getName() + ".tmp";

            res = ftpClient.changeWorkingDirectory("/" + local.getPath());
            if (!res) {
                _getDriverLogger().info("unable to change directory to /" + local.getPath());
                throw new RuntimeException("Unable to change working directory to /" + local.getPath());
            }

            // A temp file left by an earlier run is removed first; if it cannot be removed the
            // upload stops.
            FTPFile[] remote_file = ftpClient.listFiles(name_temp);
            if (remote_file.length > 0) {
                _getDriverLogger().info("found old file with name {}. We delete it", name_temp);
                res = ftpClient.deleteFile(name_temp);
                if (!res) {
                    _getDriverLogger().info("unable to delete old temp file {}", name_temp);
                    throw new RuntimeException("Unable to delete old temp file");
                }
            }

            try (InputStream inputStream = Files.newInputStream(path)) {
                _getDriverLogger().info("uploading new file as {}", name_temp);
                boolean ret = ftpClient.storeFile(name_temp, inputStream);
                if (!ret) {
                    _getDriverLogger().info("unable to upload new file as {}", name_temp);
                    throw new RuntimeException("store on ftp server " + local + " of file " + local.getPath() + name_temp + " failed");
                } else {
                    _getDriverLogger().info("uploaded new file as {}", name_temp);
                }
            }

            // The round trip checks the bytes actually stored on the server, not the local file.
            Path tempFile = Files.createTempFile("ManomanoDriver_", ".csv");
            try (OutputStream outputStream = Files.newOutputStream(tempFile)) {
                _getDriverLogger().info("checking if uploaded file is corrupted", name_temp);
                boolean success = ftpClient.retrieveFile(name_temp, outputStream);
                if (!success) {
                    throw new RuntimeException("unable to read stored temp file on ftp server " + local + " of file " + name_temp + name_temp + " failed");
                }
            }
            try (TempFile outputTempFile = new TempFile(Optional.of(tempFile))) {
                checkIfFileIsCorrupted(outputTempFile);
                _getDriverLogger().info("uploaded file is ok", name_temp);
            }

            // the upload is ok: replace the old feed with the temp file
            res = ftpClient.deleteFile(local.getName());
            // The delete may fail when no feed exists yet, so only the rename failure stops the
            // run.
            if (!res) {
                _getDriverLogger().info("unable to delete old file {}. This can be ok if this is the first upload", local.getName());
            }
            res = ftpClient.rename(name_temp, local.getName());
            if (!res) {
                _getDriverLogger().info("unable to rename temp file {} to {}", name_temp, local.getName());
                throw new RuntimeException("Unable to rename temp file " + name_temp + " to " + local.getName());
            }
            _getDriverLogger().info("renamed temp file {} to feed name {}", name_temp, local.getName());
        } finally {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) {
                    logger.error("error during ftp disconnect for {} {}", local.getServer(), local.getPort(), ioe);
                }
            }
        }
    }

    /**
     * Trims every EAN in place, then marks every listing whose non-empty EAN occurs more than once
     * as done with an error, the first occurrence included. Example: EAN E on listings A, B and C
     * excludes all three; empty EANs never count.
     */
    private void excludeListingWithDuplicatedEan(ListingsBundle listingsBundle) {
        Map<String, String> eanDictionary = new HashMap<>();
        Map<String, String> eanTwiceDictionary = new HashMap<>();

        for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
            String _ean = listingBundle.getProduct().getEan().trim();
            listingBundle.getProduct().setEan(_ean);

            if (!_ean.isEmpty()) {
                if (eanDictionary.containsKey(_ean)) {
                    eanTwiceDictionary.put(_ean, _ean);
                } else {
                    eanDictionary.put(_ean, _ean);
                }
            }
        }
        _getDriverLogger().info("found {} duplicated ean", eanTwiceDictionary.size());

        int excluded = 0;
        for (ListingBundle lb : listingsBundle.getListingBundles()) {
            Product product = lb.getProduct();
            if (!product.getEan().isEmpty() && eanTwiceDictionary.containsKey(product.getEan())) {
                lb.getListing().setMessage_content("product EAN is present more than once");
                lb.getListing().setMessage_class("error");
                lb.getListing().setStatus("done");
                excluded++;
            }
        }
        _getDriverLogger().info("excluded {} products for duplicated ean", excluded);
    }

    /**
     * Re-reads the file with the same parser as the feed reader; a row with zero fields throws,
     * and parse errors from the iterator propagate as well.
     */
    private void checkIfFileIsCorrupted(TempFile outputTempFile) {
        try (CSVParserIterator cSVParserIterator = getCsvParserIterator(outputTempFile)) {
            while (cSVParserIterator.hasNext()) {
                CsvParserRow parsedRow = cSVParserIterator.next();
                if (parsedRow.line.length == 0) {
                    throw new RuntimeException("Found empty line in file generated");
                }
            }
        }
    }

    /**
     * Marks the listing done with listing_id equal to its sku before anything else, so the early
     * returns below only need to clear listing_id.
     */
    private void processListingBundleForPublishing(ListingBundle listingBundle, PublishingDictionary publishingDictionary) {
        Listing listing = listingBundle.getListing();

        listing.setStatus("done");
        listing.setListing_id(listing.getSku());

        // A close or delete without send_listing_close writes nothing; since its old row was not
        // copied either, the item disappears from the feed. With the flag, quantity 0 is sent
        // instead.
        if (listingActionToClose.contains(listing.getAction())) {
            if (!send_listing_close) {
                // senza send_listing_close le chiusure non vengono inviate nel feed
                listing.setListing_id("");
                return;
            } else {
                listing.setQuantity(0.0);
            }
        }

        // Validation applies only to non-close actions; close rows carry just sku, ean and
        // quantity.
        if (!listingActionToClose.contains(listing.getAction())) {
            if (hasListingError(listingBundle)) {
                // setListingStatus done e listing_id "" già chiamato internamente
                return;
            }
        }

        // Rows are written for insert or update, and for close or delete only when
        // send_listing_close is set.
        if (listingActionToAdd.contains(listing.getAction()) || (send_listing_close && listingActionToClose.contains(listing.getAction()))) {
            List<List<String>> listCsvToWrite = buildListingToCSVWriter(listingBundle);
            listCsvToWrite.forEach(csvLine -> publishingDictionary.writeNext(csvLine.toArray(new String[0])));
        }
    }

    /**
     * Builds one row for a plain listing or one per variation. A plain listing whose message class
     * is "error" after building its row is marked done and nothing is written. The rows joined by
     * "|" are stored as the listing's request payload.
     */
    private List<List<String>> buildListingToCSVWriter(ListingBundle listingBundle) {
        List<List<String>> res = new ArrayList<>();
        List<ProductVariation> productVariations = listingBundle.getProductVariations();
        if (productVariations == null || productVariations.isEmpty()) {
            List<String> csvLine = listing2feedLine(listingBundle);
            if (listingBundle.getListing().getMessage_class().equals("error")) {
                listingBundle.getListing().setStatus("done");
                return List.of();
            }
            res.add(csvLine);
        } else {
            for (ProductVariation productVariation : productVariations) {
                List<String> csvLine = variation2feedLine(productVariation, listingBundle);
                res.add(csvLine);
            }
        }
        setListingUrl(listingBundle);
        StringBuilder sb = new StringBuilder();
        res.forEach(list -> {
            sb.append(String.join("|", list)).append("\n");
        });
        saveListingPayloadRequest(listingBundle.getListing(), sb.toString());
        return res;
    }

    /**
     * Calls the method without extra parameters.
     */
    private JSONObject rest(String endpoint) {
        return rest(endpoint, null);
    }

    /**
     * Builds a GET request from the login, the URL-encoded password, the method name and each
     * parameter URL-encoded. A non-200 status gives MP_SYS_ERROR. The XML reply is converted to
     * JSON and its "content" element must have code "0" and a "datas" section; otherwise
     * MP_APP_ERROR is thrown.
     */
    private JSONObject rest(String endpoint, JSONObject params) {
        String sUrl = apiServer + "//?login=" + credentialBundle.credential.getUsername() + "&password=" + URLEncoder.encode(credentialBundle.credential.getPassword(), StandardCharsets.UTF_8) + "&method=" + endpoint;
        if (params != null) {
            for (int i = 0; i < params.length(); i++) {
                String paramName = params.names().getString(i);
                try {
                    sUrl += "&" + paramName + "=" + URLEncoder.encode(params.get(paramName).toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Unable to url encode param " + paramName + " with value: " + params.get(paramName).toString());
                } catch (JSONException e) {
                    throw new RuntimeException("Unable to get param " + paramName + " from json: " + params.toString());
                }
            }
        }
        try {
            URL url = new URL(sUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(communicationTimeout);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // Redirects are not followed, so a redirect reply is reported as a non-200 error.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            Map<String, List<String>> _reqHeaderFields = conn.getRequestProperties();
            if (conn.getResponseCode() != 200) {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", MpUtils.getHttpErrorMessage(conn, _reqHeaderFields));
            }
            String sInput =MpUtils.getHttpResponseMessage(conn);

            JSONObject response = XML.toJSONObject(sInput).getJSONObject("content");
            if (!response.get("code").toString().equals("0")) {
                throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".rest",
                        "Error: " + response.get("code") + " - " + response.getString("message"));
            }
            if (!response.has("datas")) {
                throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".rest", "Response without data section:" + response.toString());
            }
            // org.json turns an element with no children into a string, so an empty "datas"
            // section is returned as an empty object.
            return response.get("datas") instanceof String ? new JSONObject() : response.getJSONObject("datas");
        } catch (IOException ioe) {
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".rest", "IOException during call for method " + endpoint, ioe);
        }
    }

    /**
     * Parses an older back end timestamp in the Rome zone.
     */
    private ZonedDateTime json_fld2ZonedDateTime_AtZoneRome(String fld) {
        ZonedDateTime date_order = ZonedDateTime.parse(fld, json_formatter);
        return date_order;
    }

    // ------------------------ OrdersBundle ----------------------------------
    protected OrderBundle getOrderBundle(JSONObject mpOrder) {
        OrderBundle orderBundle = new OrderBundle();

        Order_head order_head = new Order_head();
        orderBundle.setOrder_head(order_head);
        order_head.setCode(MpUtils.getStringIfSet(mpOrder, "order_ref"));

        ZonedDateTime zonedDateTime = json_fld2ZonedDateTime_AtZoneRome(MpUtils.getStringIfSet(mpOrder, "order_time"));
        // Changing the zone keeps the instant, and Date holds only the instant.
        Date date_order = Date.from(zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toInstant());
        order_head.setDate_order(date_order);
        order_head.setDate_payment(order_head.getDate_order());
        order_head.setPrice(MpUtils.getDoubleIfSet(mpOrder, "total_price"));
        order_head.setShipping_price(MpUtils.getDoubleIfSet(mpOrder, "shipping_price"));

        JSONObject billing_address = mpOrder.getJSONObject("billing_address");
        String buyer_name = MpUtils.getStringIfSet(billing_address, "lastname") + " " + MpUtils.getStringIfSet(billing_address, "firstname");
        if (!MpUtils.getStringIfSet(billing_address, "company").isEmpty()) {
            buyer_name += " c/o " + MpUtils.getStringIfSet(billing_address, "company");
        }
        order_head.setBuyer_name(buyer_name);
        // address_3 is appended to address_2 with a separating space only when non-empty. Example:
        // "Scala B" and "int 4" give "Scala B int 4"; an empty address_3 leaves "Scala B".
        String part3 = MpUtils.getStringIfSet(billing_address, "address_3");
        order_head.setBuyer_address1(MpUtils.getStringIfSet(billing_address, "address_1"));
        order_head.setBuyer_address2(MpUtils.getStringIfSet(billing_address, "address_2") + (part3.equals("") ? "" : " ") + part3);
        order_head.setBuyer_zip(MpUtils.getStringIfSet(billing_address, "zipcode"));
        order_head.setBuyer_city(MpUtils.getStringIfSet(billing_address, "city"));
        order_head.setBuyer_country(MpUtils.getStringIfSet(billing_address, "country"));
        order_head.setBuyer_phone(MpUtils.getStringIfSet(billing_address, "phone"));
        order_head.setBuyer_email(MpUtils.getStringIfSet(billing_address, "email"));
        order_head.setBuyer_fiscal_code(MpUtils.getStringIfSet(mpOrder, "fiscalnb"));
        order_head.setBuyer_vat(MpUtils.getStringIfSet(mpOrder, "vat_number"));

        JSONObject shipping_address = mpOrder.getJSONObject("shipping_address");
        String name = MpUtils.getStringIfSet(shipping_address, "lastname") + " " + MpUtils.getStringIfSet(shipping_address, "firstname");
        if (!MpUtils.getStringIfSet(shipping_address, "company").isEmpty()) {
            name += " c/o " + MpUtils.getStringIfSet(shipping_address, "company");
        }
        order_head.setBuyer_name_dd(name);
        part3 = MpUtils.getStringIfSet(shipping_address, "address_3");
        order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(shipping_address, "address_1"));
        order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping_address, "address_2") + (part3.equals("") ? "" : " ") + part3);
        order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(shipping_address, "zipcode"));
        order_head.setBuyer_city_dd(MpUtils.getStringIfSet(shipping_address, "city"));
        order_head.setBuyer_country_dd(MpUtils.getStringIfSet(shipping_address, "country"));
        order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "phone"));

        if (mpOrder.has("relay") && mpOrder.get("relay") instanceof JSONObject) {
            order_head.setDriver_info(mpOrder.getJSONObject("relay").toString());
        }

        // Numeric status codes: 1 standby, 3 accepted, 4 sent, and 2, 5 and 6 cancelled, where 6
        // also sets status_message. Any other code leaves the status unset and stores a warning
        // message.
        String mpStatus = MpUtils.getStringIfSet(mpOrder, "status");
        if (mpStatus.equals("1")) {
            order_head.setStatus("standby");
        } else if (mpStatus.equals("2")) {
            order_head.setStatus("cancelled");
        } else if (mpStatus.equals("3")) {
            order_head.setStatus("accepted");
        } else if (mpStatus.equals("4")) {
            order_head.setStatus("sent");
        } else if (mpStatus.equals("5")) {
            order_head.setStatus("cancelled");
        } else if (mpStatus.equals("6")) {
            order_head.setStatus("cancelled");
            order_head.setStatus_message("cancelled");
        } else {
            order_head.setStatus_message("warning! unknow status");
        }
        order_head.setMarketplace_country(credentialBundle.channel.getCountry());

        setOrderRows(mpOrder, orderBundle);

        saveOrderHeadPayloadResponse(orderBundle.getOrder_head(), mpOrder);
        return orderBundle;
    }

    /**
     * Reads the product list of an older back end order; price_total is not filled in this format.
     * The head takes the carrier of the first row that finds its courier code empty.
     */
    protected void setOrderRows(JSONObject mpOrder, OrderBundle orderBundle) {
        orderBundle.order_rows = new ArrayList<>();
        JSONArray mpItems = MpUtils.getJSONArray(mpOrder.getJSONObject("products"), "product");

        for (int i = 0; i < mpItems.length(); i++) {
            JSONObject mpItem = mpItems.getJSONObject(i);

            Order_row order_row = new Order_row();

            String _sku = MpUtils.getStringIfSet(mpItem, "sku");
            order_row.setSku(_sku);
            order_row.setQuantity(MpUtils.getIntIfSet(mpItem, "quantity"));
            order_row.setPrice(MpUtils.getDoubleIfSet(mpItem, "price"));
            order_row.setVat_perc(MpUtils.getDoubleIfSet(mpItem, "vat_rate"));
            order_row.setCourier_code(MpUtils.getStringIfSet(mpItem, "carrier"));
            order_row.setProduct_id(_sku);

            if (orderBundle.getOrder_head() != null && orderBundle.getOrder_head().getCourier_code().isEmpty()) {
                orderBundle.getOrder_head().setCourier_code(order_row.getCourier_code());
            }

            orderBundle.order_rows.add(order_row);
        }
    }

    /**
     * Collects every pre-send problem into one message instead of stopping at the first. When any
     * exists the listing is made done, inactive and without listing_id, and an update is turned
     * into an insert for next time.
     */
    protected Boolean hasListingError(ListingBundle listingBundle) {
        Boolean ret = false;
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();

        String errorMessage = "";
        if (product.getSku().isEmpty() && product.getMpn().isEmpty() && product.getEan().isEmpty()) {
            errorMessage += "product SKU or MPN or EAN is required\n";
        }
        if (product.getBrand().isEmpty()) {
            errorMessage += "product brand is required\n";
        }
        // A non-empty EAN must be exactly 13 digits.
        if (!product.getEan().isEmpty() && (product.getEan().length() != 13 || !product.getEan().matches("[0-9]+"))) {
            errorMessage += "product EAN malformed\n";
        }
        // Title and description fall back to the product's values when the listing's are empty.
        if ((listing.getTitle().isEmpty() ? product.getTitle() : listing.getTitle()).isEmpty()) {
            errorMessage += "listing title is required\n";
        }
        if (listing.getPrice() <= 0.0) {
            errorMessage += "listing price is required\n";
        }
        if (shippingSetting.getDetails().isEmpty()) {
            errorMessage += "shipping settings are required\n";
        }
        if (shop_category_map.getShop_category1().isEmpty()) {
            errorMessage += "category is required\n";
        }
        if (product.getUrl_image1().isEmpty()) {
            errorMessage += "product Image is required\n";
        }
        String _description = listing.getDescription().isEmpty() ? product.getDescription() : listing.getDescription();
        // The length must exceed 60; exactly 60 characters is still rejected.
        if (_description.isEmpty() || _description.length()<=60) {
            errorMessage += "description must be at least 60 characters length\n";
        }
        for (ProductVariation pv : listingBundle.getProductVariations()) {
            // A variation sku fails when empty or when it is only digits followed by an
            // underscore, such as "123_" or "_".
            if (Strings.isNullOrEmpty(pv.getSku()) || pv.getSku().matches("^\\d*?_$")) {
                errorMessage += "product variation sku is required\n";
                break;
            }
        }

        if (!errorMessage.isEmpty()) {
            listing.setMessage_class("error");
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_content(errorMessage);
            listing.setStatus("done");
            listing.setActive(0);
            listing.setListing_id("");
            if (listing.getAction().equals("update")) {
                listing.setNext_action("insert");
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Two fixed decimals with a dot and no grouping, since the pattern has no grouping marks.
     * Example: 3.5 gives "3.50" and 1234.5 gives "1234.50".
     */
    private String formatDecimalString(double d) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("0.00", otherSymbols);
        return df.format(d);
    }

    /**
     * Fills the columns shared by plain and variation rows and adds warnings to the listing for a
     * missing api key, an unknown brand or a missing marketplace category. VAT and shipping rates
     * fall back through product, settings and credential values.
     */
    private void commonManomanoListing2FeedLine(ManomanoListing manomanoListing, ListingRow ret) {
        Listing listing = manomanoListing.getListing();
        Product product = manomanoListing.getProduct();
        Shop_category_map shop_category_map = manomanoListing.getShop_category_map();
        ShippingSetting shippingSetting = manomanoListing.getShippingSetting();

        ret.add(ManomanoColumns.sku, listing.getSku());
        ret.add(ManomanoColumns.sku_manufacturer, product.getMpn().isEmpty() ? product.getSku() : product.getMpn());
        ret.add(ManomanoColumns.manufacturer, manomanoListing.getBrand());
        ret.add(ManomanoColumns.ean, product.getEan());
        String _title = listing.getTitle().isEmpty() ? product.getTitle() : listing.getTitle();
        // The section sign is the escape character used when the feed is read back, so it is
        // removed from title and description to keep text from changing how a row is parsed.
        ret.add(ManomanoColumns.title, _title.replace("\u00a7", ""));
        String _description = listing.getDescription().isEmpty() ? product.getDescription() : listing.getDescription();
        ret.add(ManomanoColumns.description, _description.replace("\u00a7", ""));
        ret.add(ManomanoColumns.product_price_vat_inc, formatDecimalString(listing.getPrice()));
        // Uses the first shipping detail; hasListingError has already rejected listings without
        // details before this runs.
        ret.add(ManomanoColumns.shipping_price_vat_inc, formatDecimalString(shippingSetting.getDetails().get(0).getShipping_fee()));
        // The quantity is printed without decimals using half-up rounding: 3.0 gives "3" and 2.5
        // gives "3".
        ret.add(ManomanoColumns.quantity, String.format("%.0f", listing.getQuantity()));

        if (Strings.isNullOrEmpty(credentialBundle.getCredential().getApi_key())) {
            manomanoListing.setApiSet(false);
            manomanoListing.addWarningMessage("L'integrazione con ManoMano ha bisogno di una api_key. Dovete recuperarla da ManaMano è impostarla sulla credenziale");
        } else {
            manomanoListing.setApiSet(true);
            // Brand matching is case-insensitive because the brand set is stored lowercase.
            if (!listBrands.get().contains((manomanoListing.getBrand().toLowerCase()))) {
                manomanoListing.setBrandValid(false);
                manomanoListing.addWarningMessage("La marca del prodotto non è valida su ManoMano. L'offerta potrebbe essere rifiutata");
            } else {
                manomanoListing.setBrandValid(true);
            }
        }

        if (!manomanoListing.isManomanoCategoryPresent()) {
            manomanoListing.addWarningMessage(
                    "L'integrazione con Manomano ha bisogno dalla corretta categoria ManoMano assegnata. Dovete configurare la categoria a partire dall'albero Manomano Profilo Standard [SYS01]");
        }

        ret.add(ManomanoColumns.brand, manomanoListing.getBrand());

        // Breadcrumb of up to three levels, lowercased; level 3 is added only when level 2 exists.
        // Example: "Garden", "Tools", "" gives "garden - tools".
        String categoryTreeBreadcrumb = shop_category_map.getShop_category1();
        if (!shop_category_map.getShop_category2().isEmpty()) {
            categoryTreeBreadcrumb += " - " + shop_category_map.getShop_category2();
            if (!shop_category_map.getShop_category3().isEmpty()) {
                categoryTreeBreadcrumb += " - " + shop_category_map.getShop_category3();
            }
        }
        ret.add(ManomanoColumns.merchant_category, categoryTreeBreadcrumb.toLowerCase());
        if (manomanoListing.isManomanoCategoryPresent()) {
            if (enabledAttributesColumns)
                ret.add(ManomanoColumns.mm_category_id, manomanoListing.getManomanoCategoryId().orElse(""));
        }
        ret.add(ManomanoColumns.product_url, product.getUrl());

        double extraInfoVatPerc = 0.0;
        double extraInfoShippingVatRate = 0.0;
        try {
            // extra_info is parsed again for each row; on error both credential rates fall back to
            // 0, which the checks below treat as unset.
            JsonNode extra_info = om.readTree(credentialBundle.getCredential().getExtra_info());
            extraInfoVatPerc = extra_info.path("product_vat_rate").asDouble(0.0);
            extraInfoShippingVatRate = extra_info.path("shipping_vat_rate").asDouble(0.0);
        } catch (JsonProcessingException jpe) {
            logger.error("error while parsing credential {} extra_info {}", credentialBundle.getCredential().getId(), credentialBundle.getCredential().getExtra_info(), jpe);
            extraInfoVatPerc = 0.0;
            extraInfoShippingVatRate = 0.0;
        }

        Double _product_vat_rate;
        // Product VAT is taken from the first source above 1: the product, then the markup
        // setting, then credential extra_info, then 22. Values of 1 or less are ignored.
        if (product.getVat_perc() > 1) {
            _product_vat_rate = product.getVat_perc();
        } else {
            if (manomanoListing.getMarkupSetting().getVat_perc() != null && manomanoListing.getMarkupSetting().getVat_perc() > 1d) {
                _product_vat_rate = manomanoListing.getMarkupSetting().getVat_perc();
            } else {
                if (extraInfoVatPerc > 1) {
                    _product_vat_rate = extraInfoVatPerc;
                } else {
                    // 22 is the default vat
                    _product_vat_rate = 22d;
                }
            }
        }

        // price6 is the strike-through price, raised by VAT when prices include VAT. Example: 100
        // with rate 22 gives 122.00; a value of 0 or less leaves the column empty.
        Double strikePrice = product.getPrice6();
        if (manomanoListing.getMarkupSetting().getInclude_vat_price()) {
            Double vatPerc = _product_vat_rate / 100;
            strikePrice = strikePrice * (1 + vatPerc);
        }

        Double _shipping_vat_rate;
        // Shipping VAT uses the first detail's rate above 1, then the credential's, then 22.
        if (shippingSetting.getDetails().get(0).getVat_perc() != null && shippingSetting.getDetails().get(0).getVat_perc() > 1d) {
            _shipping_vat_rate = shippingSetting.getDetails().get(0).getVat_perc();
        } else {
            if (extraInfoShippingVatRate > 1) {
                _shipping_vat_rate = extraInfoShippingVatRate;
            } else {
                // 22 is the default vat
                _shipping_vat_rate = 22d;
            }
        }
        ret.add(ManomanoColumns.retail_price_vat_inc, strikePrice > 0 ? formatDecimalString(strikePrice) : "");

        ret.add(ManomanoColumns.product_vat_rate, formatDecimalString(_product_vat_rate));
        ret.add(ManomanoColumns.shipping_vat_rate, formatDecimalString(_shipping_vat_rate));

        ret.add(ManomanoColumns.manufacturer_pdf, "");
        ret.add(ManomanoColumns.ParentSKU, "");
        ret.add(ManomanoColumns.parent_title, "");
        ret.add(ManomanoColumns.cross_sell_sku, "");
        ret.add(ManomanoColumns.warranty, "");

        setShippingColumns(ret, manomanoListing);

        ret.add(ManomanoColumns.free_return, "0");
        ret.add(ManomanoColumns.min_quantity, "1");
        ret.add(ManomanoColumns.increment, "1");
        ret.add(ManomanoColumns.sales, "0");
        ret.add(ManomanoColumns.eco_participation, "0");

        ret.add(ManomanoColumns.Price_per_m2_vat_inc, "");
        ret.add(ManomanoColumns.shipping_price_supplement_vat_inc, "0");
        ret.add(ManomanoColumns.colour_code, "");
        ret.add(ManomanoColumns.feature_2, "");
        ret.add(ManomanoColumns.feature_3, "");
        ret.add(ManomanoColumns.colour_name, "");
        ret.add(ManomanoColumns.special_price_type, "");
        ret.add(ManomanoColumns.Sample_SKU, "");
        ret.add(ManomanoColumns.style, "");
        ret.add(ManomanoColumns.unit_count, "");
        ret.add(ManomanoColumns.unit_count_type, "");

    }

    /**
     * Starts from a row of empty strings at full feed width. A close or delete sent with
     * send_listing_close writes only sku, ean and quantity; otherwise the common columns, five
     * images and category attributes are filled.
     */
    private List<String> listing2feedLine(ListingBundle listingBundle) {
        List<String> res = new ArrayList<>(Collections.nCopies(getColumnSize(), ""));
        ListingRow ret = new ListingRow(res);

        ManomanoListing manomanoListing = new ManomanoListing(listingBundle);

        Listing listing = manomanoListing.getListing();
        Double prodQty = listing.getQuantity();

        if (send_listing_close && listingActionToClose.contains(listing.getAction())) {
            Product product = manomanoListing.getProduct();
            // close
            ret.add(ManomanoColumns.sku, listing.getSku());
            ret.add(ManomanoColumns.ean, product.getEan());
            ret.add(ManomanoColumns.quantity, String.format("%.0f", prodQty));
        } else {
            commonManomanoListing2FeedLine(manomanoListing, ret);
            Product product = manomanoListing.getProduct();
            ret.add(ManomanoColumns.image_1, MpUtils.normalizeImageUrl(product.getUrl_image1()));
            ret.add(ManomanoColumns.image_2, MpUtils.normalizeImageUrl(product.getUrl_image2()));
            ret.add(ManomanoColumns.image_3, MpUtils.normalizeImageUrl(product.getUrl_image3()));
            ret.add(ManomanoColumns.image_4, MpUtils.normalizeImageUrl(product.getUrl_image4()));
            ret.add(ManomanoColumns.image_5, MpUtils.normalizeImageUrl(product.getUrl_image5()));

            // ------------------ mm attributes ---------

            addAttributes(ret, manomanoListing);
        }

        return res;
    }

    /**
     * Fills mandatory category attributes that have no value yet, so a column already set by the
     * common code wins. Each value is also recorded in the listing's driver data, and any mapper
     * message becomes a warning.
     */
    private void addAttributes(ListingRow ret, ManomanoListing manomanoListing) {
        if (!manomanoListing.isManomanoCategoryPresent()) {
            return;
        }
        String category_id = manomanoListing.getManomanoCategoryId().get();
        // getUnchecked wraps loader failures in an unchecked exception, so a failed attribute call
        // stops this listing's row.
        Map<String, ObjectNode> attributes = mapChannelAttributes.getUnchecked(category_id);

        LinkedHashMap<String, ObjectNode> mapManomanoAttributes = new LinkedHashMap<>();
        for (ObjectNode attribute : attributes.values()) {
            String attribute_name = attribute.path("name").asText("");
            mapManomanoAttributes.put(attribute_name, attribute);
        }

        ManomanoAttributeMapper attributeMapper = new ManomanoAttributeMapper(manomanoListing, mapManomanoAttributes);
        for (String attribute_name : mapManomanoAttributes.keySet()) {
            ManomanoColumns manomanoColumn;
            try {
                // Only attributes whose name, with "." written "_", matches a ManomanoColumns
                // constant can be written. Any other attribute adds a warning and is skipped.
                manomanoColumn = ManomanoColumns.valueOf(attribute_name.replace(".", "_"));
            } catch (Exception e1) {
                Listing l = manomanoListing.getListing();
                l.setMessage_class("warning");
                l.setMessage_content(l.getMessage_content() + "\nMandatory attribute " + attribute_name + " is not implemented as manomano column");
                continue;
            }
            // The category id column is filled by the common code, not by the mapper.
            if (manomanoColumn.equals(ManomanoColumns.mm_category_id)) {
                continue;
            }

            String alreadySetValue = ret.get(manomanoColumn);
            if (!Strings.isNullOrEmpty(alreadySetValue)) {
                continue;
            }

            Measure<?> measure = attributeMapper.mapManomanoColumnToMeasure(manomanoColumn);
            manomanoListing.setManomanoAttribute(manomanoColumn, measure);
            if (measure.message().isPresent()) {
                manomanoListing.addWarningMessage(measure.message().get());
            }
            if (enabledAttributesColumns)
                ret.add(manomanoColumn, measure.asValue());
        }
    }

    /**
     * Pages through the feed-field calls for a category and keeps attributes whose "mandatory"
     * flag is true. The page counter moves past each call, and the loop runs while it is within
     * the reported page count, so pages = 3 gives calls 1, 2 and 3; a missing count means one
     * page.
     */
    public List<ObjectNode> getMandatoryAttributesForCategory(@Nullable String category_id) {
        int page = 1;
        List<ObjectNode> res = new ArrayList<>();

        int pages;
        do {
            JsonNode responseJson = manomanoRestEndpoint.callFeedsFieldsForCategoryAndPage(category_id, page++);
            for (var x : responseJson.withArrayProperty("content")) {
                ObjectNode attribute = (ObjectNode) x;
                if (attribute.path("mandatory").asBoolean(false)) {
                    res.add(attribute);
                }
            }
            pages = responseJson.withObjectProperty("pagination").path("pages").asInt(1);
        } while (page <= pages);
        return res;
    }
    
    /**
     * Collects every brand title and synonym in lowercase across all pages, using the same paging
     * rule as the attribute loader, and removes the empty string that missing titles produce.
     */
    public Set<String> _loadBrands() {
        int page = 1;
        Set<String> res = new HashSet<>(40_000);

        int pages;
        do {
            JsonNode responseJson = manomanoRestEndpoint.callBrands(page++);
            for (var x : responseJson.withArrayProperty("content")) {
                res.add(x.path("title").asText("").toLowerCase());
                for (var el : x.withArrayProperty("synonyms")) {
                    res.add(el.asText("").toLowerCase());
                }
            }
            pages = responseJson.withObjectProperty("pagination").path("pages").asInt(1);
        } while (page <= pages);
        res.remove("");
        return res;
    }

    /**
     * Writes weight and carrier columns. Up to the first four shipping details fill four carrier
     * slots, a detail with code "NONE" leaves its slot blank, and use_grid decides whether the
     * slots go to the grid columns or the first slot goes to the single carrier columns.
     */
    private void setShippingColumns(ListingRow ret, ManomanoListing manomanoListing) {
        Listing listing = manomanoListing.getListing();
        Product product = manomanoListing.getProduct();
        ShippingSetting shippingSetting = manomanoListing.getShippingSetting();

        // Weight is divided by 1000 when the unit starts with "g", in any case, and used as is
        // otherwise. Example: 1500 "g" gives "1.50" and 2 "kg" gives "2.00".
        String _display_weight = formatDecimalString(product.getWeight() / (product.getWeight_um().trim().isEmpty() ? 1 : (product.getWeight_um().trim().substring(0, 1).equalsIgnoreCase("g") ? 1000 : 1)));

        Map<Integer, String> mapCarrier = new HashMap<>();
        Map<Integer, String> mapShippingTimeCarrier = new HashMap<>();
        for (int i = 0; i < 4 && i < shippingSetting.getDetails().size(); i++) {
            ShippingSettingDetail shippingSettingDetail = shippingSetting.getDetails().get(i);
            if (shippingSettingDetail.getShipping_code().equalsIgnoreCase("NONE")) {
                continue;
            }
            mapCarrier.put(i, shippingSettingDetail.getShipping_code());
            // Delivery days come from the listing when the detail says so, otherwise from the
            // detail; 0 or less writes no shipping time.
            int delivery_days = shippingSettingDetail.getDelivery_days_from_catalog() != null && shippingSettingDetail.getDelivery_days_from_catalog() ? listing.getDelivery_days()
                    : shippingSettingDetail.getDelivery_days();

            if (delivery_days > 0) {
                // shipping_time è nel formato "min#max" giorni
                JSONObject credentialExtraInfo = new JSONObject(this.credentialBundle.getCredential().getExtra_info());
                // min_delivery_days takes precedence over max_delivery_days. Examples with 5
                // delivery days: min 2 gives "2#5", min 6 gives "1#5", max 7 gives "5#7", max 3
                // gives "5#5", neither gives "1#5".
                if (credentialExtraInfo.has("min_delivery_days") && credentialExtraInfo.getInt("min_delivery_days") > 0) {
                    int minDeliveryDays = credentialExtraInfo.getInt("min_delivery_days");

                    if (minDeliveryDays < delivery_days) {
                        mapShippingTimeCarrier.put(i, Integer.toString(minDeliveryDays) + "#" + Integer.toString(delivery_days));
                    } else {
                        mapShippingTimeCarrier.put(i, "1#" + Integer.toString(delivery_days));
                    }

                } else if (credentialExtraInfo.has("max_delivery_days") && credentialExtraInfo.getInt("max_delivery_days") > 0) {
                    int maxDeliveryDays = credentialExtraInfo.getInt("max_delivery_days");
                    if (maxDeliveryDays > delivery_days) {
                        mapShippingTimeCarrier.put(i, Integer.toString(delivery_days) + "#" + Integer.toString(maxDeliveryDays));
                    } else {
                        mapShippingTimeCarrier.put(i, Integer.toString(delivery_days) + "#" + Integer.toString(delivery_days));
                    }
                } else {
                    mapShippingTimeCarrier.put(i, "1#" + Integer.toString(delivery_days));
                }
            }
        }

        // use_grid comes from extra_info with default 1; any value other than 0 or 1 is logged and
        // replaced by 1.
        int _use_grid = 1;
        try {
            JsonNode extra_info = om.readTree(credentialBundle.getCredential().getExtra_info());
            _use_grid = extra_info.path("use_grid").asInt(1);
        } catch (JsonProcessingException jpe) {
            logger.error("error while parsing credential {} extra_info {}", credentialBundle.getCredential().getId(), credentialBundle.getCredential().getExtra_info(), jpe);
            _use_grid = 1;
        }
        if (!(_use_grid == 1 || _use_grid == 0)) {
            logger.error("Loaded wrong value for use_grid {}. We will use the default as 1", _use_grid);
            _use_grid = 1;
        }

        String _carrier_grid_1 = mapCarrier.getOrDefault(0, "");
        if (_use_grid == 1) {
            ret.add(ManomanoColumns.carrier, "");
            ret.add(ManomanoColumns.shipping_time, "");
            ret.add(ManomanoColumns.carrier_grid_1, _carrier_grid_1);
            ret.add(ManomanoColumns.shipping_time_carrier_grid_1, mapShippingTimeCarrier.getOrDefault(0, ""));
            ret.add(ManomanoColumns.carrier_grid_2, mapCarrier.getOrDefault(1, ""));
            ret.add(ManomanoColumns.shipping_time_carrier_grid_2, mapShippingTimeCarrier.getOrDefault(1, ""));
            ret.add(ManomanoColumns.carrier_grid_3, mapCarrier.getOrDefault(2, ""));
            ret.add(ManomanoColumns.shipping_time_carrier_grid_3, mapShippingTimeCarrier.getOrDefault(2, ""));
            ret.add(ManomanoColumns.carrier_grid_4, mapCarrier.getOrDefault(3, ""));
            ret.add(ManomanoColumns.shipping_time_carrier_grid_4, mapShippingTimeCarrier.getOrDefault(3, ""));
        } else {
            ret.add(ManomanoColumns.carrier, _carrier_grid_1);
            ret.add(ManomanoColumns.shipping_time, mapShippingTimeCarrier.getOrDefault(0, ""));
            ret.add(ManomanoColumns.carrier_grid_1, "");
            ret.add(ManomanoColumns.shipping_time_carrier_grid_1, "");
            ret.add(ManomanoColumns.carrier_grid_2, "");
            ret.add(ManomanoColumns.shipping_time_carrier_grid_2, "");
            ret.add(ManomanoColumns.carrier_grid_3, "");
            ret.add(ManomanoColumns.shipping_time_carrier_grid_3, "");
            ret.add(ManomanoColumns.carrier_grid_4, "");
            ret.add(ManomanoColumns.shipping_time_carrier_grid_4, "");
        }

        ret.add(ManomanoColumns.DisplayWeight, _display_weight);
        ret.add(ManomanoColumns.use_grid, Integer.toString(_use_grid));
    }

    /**
     * Builds a variation row: the parent's common columns first, then the variation's sku, mpn,
     * trimmed ean, title, price, quantity, image and parent links overwrite them. Attributes are
     * added last, so only columns still empty take mapped values.
     */
    private List<String> variation2feedLine(ProductVariation productVariation, ListingBundle listingBundle) {
        List<String> res = new ArrayList<>(Collections.nCopies(getColumnSize(), ""));
        ListingRow ret = new ListingRow(res);

        ManomanoListing manomanoListing = new ManomanoListing(listingBundle, productVariation);
        commonManomanoListing2FeedLine(manomanoListing, ret);

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();

        commonManomanoListing2FeedLine(manomanoListing, ret);
        ret.add(ManomanoColumns.sku, productVariation.getSku());
        ret.add(ManomanoColumns.sku_manufacturer, productVariation.getMpn().isEmpty() ? productVariation.getSku() : productVariation.getMpn());
        ret.add(ManomanoColumns.ean, productVariation.getEan().trim());
        // Without its own title, the variation uses the parent title followed by its attribute
        // values joined by ", ". Example: "Drill" with values red and M gives "Drill red, M".
        if (StringUtils.isBlank(productVariation.getTitle())) {
            String _title = StringUtils.isBlank(listing.getTitle()) ? product.getTitle() : listing.getTitle();
            if (!productVariation.getAttributes().isEmpty()) {
                _title += " " + productVariation.getAttributes().values().stream().collect(Collectors.joining(", "));
            }
            ret.add(ManomanoColumns.title, _title.replace("\u00a7", ""));
        } else {
            ret.add(ManomanoColumns.title, productVariation.getTitle().replace("\u00a7", ""));
        }
        ret.add(ManomanoColumns.product_price_vat_inc, formatDecimalString(productVariation.getPrice()));
        ret.add(ManomanoColumns.quantity, productVariation.getQuantity().toString());
        // The image falls back to the product's first image, and images 2 to 5 are cleared so the
        // parent's images are not repeated.
        ret.add(ManomanoColumns.image_1, MpUtils.normalizeImageUrl((productVariation.getUrl_image() == null || productVariation.getUrl_image().isEmpty()) ? product.getUrl_image1() : productVariation.getUrl_image()));
        ret.add(ManomanoColumns.image_2, "");
        ret.add(ManomanoColumns.image_3, "");
        ret.add(ManomanoColumns.image_4, "");
        ret.add(ManomanoColumns.image_5, "");

        ret.add(ManomanoColumns.ParentSKU, listing.getSku());
        ret.add(ManomanoColumns.parent_title, listing.getTitle().isEmpty() ? product.getTitle() : listing.getTitle());

        addAttributes(ret, manomanoListing);

        return res;
    }

    /**
     * Opens a reader with the feed's format: ";" separator, double-quote quoting and the section
     * sign as escape. An empty path gives an iterator over no rows, so a missing feed behaves like
     * an empty one.
     */
    public CSVParserIterator getCsvParserIterator(TempFile publishedFile) {
        if (publishedFile.path().isEmpty()) {
            return new CSVParserIterator(null);
        } else {
            CSVParser csvParser = new CSVParserBuilder().withSeparator(';').withQuoteChar('"').withEscapeChar('\u00a7').build();

            CSVReader csvReader;
            try {
                Reader reader = Files.newBufferedReader(publishedFile.path.get());
                csvReader = new CSVReaderBuilder(reader).withCSVParser(csvParser).build();
                return new CSVParserIterator(csvReader);
            } catch (IOException ioe) {
                throw new UncheckedIOException("error while reading already existing manomano file", ioe);
            }
        }
    }

    /**
     * One parsed row with its zero-based number and the row before it; prevline is an empty array
     * for the first row.
     */
    public static record CsvParserRow(Integer rowNumber, String[] line, String[] prevline) {
    }

    /**
     * Iterator with a one-row lookahead: hasNext reads and buffers the next row, next hands it out
     * and clears the buffer, so repeated hasNext calls do not skip rows. With a null reader
     * hasNext is false and next throws NoSuchElementException.
     */
    public static class CSVParserIterator implements Iterator<CsvParserRow>, AutoCloseable {
        private CSVReader csvReader;
        private String[] prevline = new String[] {};
        private String[] line = null;
        private Integer rowCntr = 0;

        public CSVParserIterator(CSVReader csvReader) {
            this.csvReader = csvReader;
        }

        @Override
        public boolean hasNext() {
            advance();
            if (line != null) {
                return true;
            }
            return false;
        }

        private void advance() {
            if (csvReader == null) {
                return;
            }
            if (line != null) {
                return;
            }
            try {
                line = csvReader.readNext();
            } catch (Exception ex) {
                // The row counter equals the number of rows already handed out, so the message
                // points at the row after prevline.
                throw new RuntimeException("Exception on reading with CSVReader at line " + this.rowCntr + ";prev line text: --- " + Arrays.toString(prevline), ex);
            }
        }

        @Override
        public CsvParserRow next() {
            if (csvReader == null) {
                throw new NoSuchElementException();
            }
            if (line == null) {
                advance();
            }
            if (line == null) {
                throw new NoSuchElementException();
            }

            CsvParserRow res = new CsvParserRow(this.rowCntr, line, prevline);
            this.rowCntr++;
            this.prevline = this.line;
            this.line = null;

            return res;
        }

        @Override
        public void close() {
            if (this.csvReader != null) {
                try {
                    this.csvReader.close();
                } catch (IOException e) {
                    throw new UncheckedIOException("Unable to close CSVReader", e);
                }
            }
        }
    }

    /**
     * A fresh temp file, named after the credential's company, that will receive the new feed.
     */
    private TempFile buildOutputTempFile() {
        Path file = null;
        try {
            file = getPublishedListingPath("output");
            return new TempFile(Optional.of(file));
        } catch (IOException ioe) {
            throw new UncheckedIOException("Error on buildOutputTempFile for manomano", ioe);
        }
    }

    /**
     * The path must be present. Only TRUNCATE_EXISTING is passed, without CREATE, so the file must
     * already exist, as it does after createTempFile, and any old content is cleared.
     */
    private PublishingDictionary publishListingDictionary(TempFile outputTempFile) throws IOException {
        Preconditions.checkArgument(outputTempFile.path().isPresent());
        Path file = outputTempFile.path.get();
        BufferedWriter writer = Files.newBufferedWriter(file, StandardOpenOption.TRUNCATE_EXISTING);
        return new PublishingDictionary(writer, getColumnSize());
    }

    /**
     * Optional temp file deleted on close; an empty Optional stands for "no file" and close does
     * nothing for it.
     */
    public static class TempFile implements AutoCloseable {
        private Optional<Path> path;

        public TempFile(Optional<Path> path) {
            this.path = path;
        }

        Optional<Path> path() {
            return path;
        }

        @Override
        public void close() {
            if (path.isEmpty()) {
                return;
            }
            // cancellazione best effort: gli errori vengono ignorati
            try {
                Files.deleteIfExists(path.get());
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes feed rows through CSVWriter with ";" separator, double quotes and "\n" line ends.
     * Rows shorter than the column count are padded with empty strings so every row has the same
     * width; a longer row makes System.arraycopy throw.
     */
    public static class PublishingDictionary implements AutoCloseable {

        private final Writer writer;
        private final CSVWriter csvWriter;
        private Function<String[], String[]> padColumns;

        public PublishingDictionary(Writer writer, int columnSize) {
            this.writer = writer;
            this.csvWriter = new CSVWriter(writer, ';', '"', '"', "\n");
            this.padColumns = input -> {
                if (input.length == columnSize) {
                    return input;
                }
                String[] newLine = new String[columnSize];
                Arrays.fill(newLine, "");
                System.arraycopy(input, 0, newLine, 0, input.length);
                return newLine;
            };
        }

        public void writeNext(String[] csvLine) {
            csvWriter.writeNext(padColumns.apply(csvLine));
        }

        @Override
        public void close() {
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (IOException e) {
                    throw new UncheckedIOException("IOException during csvWriter.close", e);
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new UncheckedIOException("IOException during writer.close", e);
                }
            }
        }
    }

    /**
     * Fixed-width row addressed by ManomanoColumns ordinal. add replaces the value at the column's
     * position, and get returns null for a column beyond the row's width, as happens with the
     * 53-column legacy layout.
     */
    private static class ListingRow {
        private List<String> row;

        ListingRow(List<String> row) {
            this.row = row;
        }

        void add(ManomanoColumns col, String value) {
            row.set(col.ordinal(), value);
        }

        String get(ManomanoColumns col) {
            if (col.ordinal() >= this.row.size()) {
                return null;
            }
            return this.row.get(col.ordinal());
        }

    }

    /**
     * Category node with its own id, level, parent id and name.
     */
    public record Category(int id, int level, int parent_id, String name) {
    }

    /**
     * Indexes categories by id and by name. Collectors.toMap throws on a repeated id; several
     * categories may share a name, so getByName returns a list, or null for an unknown name.
     */
    public static class CategoryTree {
        private final Map<Integer, Category> mapById;
        private final Map<String, List<Category>> mapByName;

        public CategoryTree(List<Category> categoryList) {
            mapById = categoryList.stream().collect(Collectors.toMap(Category::id, v -> v));
            mapByName = categoryList.stream().collect(Collectors.groupingBy(Category::name));
        }

        public Category getById(Integer _id) {
            return mapById.get(_id);
        }

        public List<Category> getByName(String name) {
            return mapByName.get(name);
        }

        public Category getParnet(Category category) {
            return mapById.get(category.parent_id());
        }
    }

    /**
     * Wraps one listing, or one of its variations, while its feed row is built. Status for the row
     * is recorded in driver_data under "manomano" and the product or variation sku; that entry is
     * removed and recreated on construction, so each run starts from an empty record.
     */
    public static class ManomanoListing {

        private final ListingBundle lb;
        private ProductVariation productVariation;
        private ObjectNode manomanoObjectNode;
        private boolean firstWarning = true;

        public ManomanoListing(ListingBundle lb) {
            this(lb, null);
        }

        public ManomanoListing(ListingBundle lb, ProductVariation productVariation) {
            this.lb = lb;
            this.productVariation = productVariation;

            ObjectNode extra_info = this.lb.getListing().getDriver_data();
            if (productVariation == null) {
                String key = this.lb.getProduct().getSku();
                extra_info.withObjectProperty("manomano").remove(key);
                manomanoObjectNode = extra_info.withObjectProperty("manomano").withObjectProperty(key);
            } else {
                String key = productVariation.getSku();
                extra_info.withObjectProperty("manomano").remove(key);
                manomanoObjectNode = extra_info.withObjectProperty("manomano").withObjectProperty(key);
            }
        }

        public ProductVariation getProductVariation() {
            return productVariation;
        }

        private boolean apiSet = false;

        private boolean brandValid = false;

        public void setApiSet(boolean apiSet) {
            this.apiSet = apiSet;
            manomanoObjectNode.put("api_set", this.apiSet);
        }

        public void setBrandValid(boolean brandValid) {
            this.brandValid = brandValid;
            manomanoObjectNode.put("brand_valid", this.brandValid);
            if (!brandValid) {
                addWarningMessage("Brand ["+getBrand()+"] is not a valid brand on manomano");
            }
        }
        
        public String getBrand() {
            return this.lb.getProduct().getBrand();
        }

        public Listing getListing() {
            return this.lb.getListing();
        }

        public Product getProduct() {
            return this.lb.getProduct();
        }

        public Shop_category_map getShop_category_map() {
            return this.lb.getShop_category_map();
        }

        public ShippingSetting getShippingSetting() {
            return this.lb.getShippingSetting();
        }

        public MarkupSetting getMarkupSetting() {
            return this.lb.getMarkupSetting();
        }

        /**
         * Memoized per wrapper, so the category check runs and is recorded once. The channel
         * category must start with "SYS" and split on "_" into exactly two parts, the second being
         * the id. Example: "SYS9_4711" gives "4711", while "SYS9" or "X_1" give empty.
         */
        private Supplier<Optional<String>> manomanoCategoryId = Suppliers.memoize(() -> {
            var shop_category_map = this.getShop_category_map();
            if (!shop_category_map.getChannel_category().startsWith("SYS")) {
                this.manomanoObjectNode.put("manomano_category_id_valid", false);
                this.manomanoObjectNode.put("manomano_category_id", shop_category_map.getChannel_category());
                return Optional.empty();
            }
            List<String> split = Splitter.on("_").splitToList(shop_category_map.getChannel_category());
            if (split.size() != 2) {
                this.manomanoObjectNode.put("manomano_category_id_valid", false);
                this.manomanoObjectNode.put("manomano_category_id", shop_category_map.getChannel_category());
                return Optional.empty();
            }
            String res = split.get(1);
            this.manomanoObjectNode.put("manomano_category_id_valid", true);
            this.manomanoObjectNode.put("manomano_category_id", res);
            return Optional.of(res);
        });

        public Optional<String> getManomanoCategoryId() {
            return this.manomanoCategoryId.get();
        }

        public boolean isManomanoCategoryPresent() {
            var res = this.manomanoCategoryId.get();
            return res.isPresent();
        }

        /**
         * Keeps an existing "error" class and otherwise sets "warning". The first warning of a
         * wrapper adds a line naming the product or variation sku, so warnings from several
         * variations stay apart in one message.
         */
        public void addWarningMessage(String message) {
            var l = this.lb.getListing();
            if (!"error".equals(l.getMessage_class())) {
                l.setMessage_class("warning");
            }
            if (firstWarning) {
                if (productVariation == null) {
                    l.setMessage_content(l.getMessage_content() + "\n\n" + "For product " + this.lb.getProduct().getSku());
                } else {
                    l.setMessage_content(l.getMessage_content() + "\n\n" + "For product variation " + productVariation.getSku());
                }
                this.firstWarning = false;
            }
            l.setMessage_content(l.getMessage_content() + "\n" + "WARNING: " + message);
        }

        /**
         * Replaces the recorded attribute under the column name with its source, value, and
         * message and original value when present.
         */
        public void setManomanoAttribute(ManomanoColumns manomanoColumn, Measure<?> measure) {
            this.manomanoObjectNode.withObjectProperty("attributes").remove(manomanoColumn.name());
            ObjectNode attribute = this.manomanoObjectNode.withObjectProperty("attributes").withObjectProperty(manomanoColumn.name());
            attribute.put("attribute_source_name", measure.sr_attribute_source());
            attribute.put("value", measure.asValue());
            if (measure.message().isPresent()) {
                attribute.put("message", measure.message().get());
            }
            if (measure.original_value() != null) {
                attribute.put("original_value", measure.original_value());
            }

        }

    }

    /**
     * Enum constants cannot contain ".", so these two names are written with "__" in the enum and
     * restored to "._" for the header; addAttributes maps in the other direction by replacing "."
     * with "_".
     */
    private static String mapHeaderColumnName(ManomanoColumns col) {
        String name = col.name();
        if ("max__energy_efficiency_rating".equals(name)) {
            return "max._energy_efficiency_rating";
        }
        if ("min__energy_efficiency_rating".equals(name)) {
            return "min._energy_efficiency_rating";
        }
        return name;
    }

    /**
     * With attributes disabled only the first getColumnSize() constant names are used, so those
     * constants must keep the legacy column order.
     */
    private String[] buildHeaderLine() {
        if (enabledAttributesColumns) {
            return Stream.of(ManomanoColumns.values()).map(ManomanoDriver::mapHeaderColumnName).toArray(String[]::new);
        }
        return Stream.of(ManomanoColumns.values()).map(ManomanoDriver::mapHeaderColumnName).limit(getColumnSize()).toArray(String[]::new);
    }

    /**
     * Creates the temp file with the company of the credential and the given type in its name.
     */
    private Path getPublishedListingPath(String type) throws IOException {
        return Files.createTempFile("manomano_published_listings_ " + credentialBundle.getCredential().getCompany() + "_" + type + "_", ".csv");
    }

    private void setListingUrl(ListingBundle listingBundle) {
    }

    // ------------------------ ChannelCategories ----------------------------------

    public static boolean isGetChannelCategoriesSupported() {
        return true;
    }

    /**
     * Returns the fixed root entry followed by one Channel_category per marketplace category
     * except the marketplace root. The fee table is rebuilt on each call; the tree itself is
     * fetched once per driver.
     */
    public List<Channel_category> getChannelCategories() {
        oldCategories = new CategoriesFees();
        Channel_category root_channel_category = new Channel_category();
        root_channel_category.setChannel(credentialBundle.channel.getId());
        root_channel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
        root_channel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
        root_channel_category.setIs_leaf(0);
        root_channel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
        root_channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
        root_channel_category.setCategory_level(0);

        List<Channel_category> ret = new ArrayList<>();
        ret.add(root_channel_category);

        Map<String, ObjectNode> categoryMap = getCategoryMapV2();
        for (var entry : categoryMap.entrySet()) {
            ObjectNode mpCategory = entry.getValue();
            toChannelCategoryV2(mpCategory, categoryMap).ifPresent(ret::add);
        }
        return ret;
    }

    /**
     * Synchronized lazy load: the first call fetches the tree, flattens it into a map by id and
     * fills parentCategoryMap; later calls return the cached map.
     */
    private synchronized Map<String, ObjectNode> getCategoryMapV2() {
        if (categoryMapV2 != null) {
            return categoryMapV2;
        }
        Map<String, ObjectNode> categoryMap = new HashMap<>();
        this.parentCategoryMap = new HashMap<>();
        ObjectNode response = manomanoRestEndpoint.callCategoriesTree();
        ArrayNode aCategories = response.withArrayProperty("content");
        for (int i = 0; i < aCategories.size(); i++) {
            extract((ObjectNode) aCategories.get(i), categoryMap);
        }
        categoryMapV2 = categoryMap;
        return categoryMapV2;
    }

    /**
     * Detaches the children array from the node, which changes the fetched response, and recurses
     * into it. parentCategoryMap is keyed by the node's parent id, so any id that appears there
     * names a category with at least one child.
     */
    private void extract(ObjectNode nodeCategory, Map<String, ObjectNode> categoryMap) {
        ArrayNode children = (ArrayNode) nodeCategory.remove("children");
        categoryMap.put(nodeCategory.path("id").asText(""), nodeCategory);
        String id_parent_category = nodeCategory.path("parentId").asText("");
        if (children == null || children.size() == 0) {
            this.parentCategoryMap.put(id_parent_category, false);
        } else {
            this.parentCategoryMap.put(id_parent_category, true);
            for (int i = 0; i < children.size(); i++) {
                extract((ObjectNode) children.get(i), categoryMap);
            }
        }
    }

    /**
     * Skips the marketplace root id and builds one entry with a localized name, leaf flag, fee
     * from the old table and id and name paths walked up to the root. Example: node 30 under node
     * 20 under the root gets path id "20" and "30" joined by catIdPathSep, after the fixed first
     * tree id.
     */
    private Optional<Channel_category> toChannelCategoryV2(ObjectNode mpCategory, Map<String, ObjectNode> categoryMap) {
        String id_category = mpCategory.get("id").asText("");
        String rootCategoryId = "19595";
        if (id_category.equals(rootCategoryId)) {
            return Optional.empty();
        }

        Function<ObjectNode, String> getCategoryName = nodeCategory -> {
            // The name key is lang_COUNTRY built from the channel, for example "it_IT"; a missing
            // key falls back to the "it_IT" name, then to "".
            Locale locale = new Locale(this.credentialBundle.getChannel().getLang().toLowerCase(), this.credentialBundle.getChannel().getCountry2().toUpperCase());
            String languageRegion = locale.toString();
            if (nodeCategory.withObjectProperty("names").has(languageRegion)) {
                return nodeCategory.withObjectProperty("names").path(languageRegion).asText();
            }
            return nodeCategory.withObjectProperty("names").path("it_IT").asText("");
        };

        String categoryName = getCategoryName.apply(mpCategory);

        Channel_category channel_category = new Channel_category();
        channel_category.setChannel(credentialBundle.channel.getId());
        channel_category.setCategory_id(id_category);
        channel_category.setName(categoryName);
        channel_category.setCategory_level(mpCategory.path("level").asInt(0));

        // A category is a leaf unless some node names it as parent.
        channel_category.setIs_leaf(this.parentCategoryMap.containsKey(id_category) ? 0 : 1);
        channel_category.setSale_fee_perc(this.oldCategories.getOldCategoryFee(categoryName));
        channel_category.setSale_fee_max(0.0);

        String id_parent_category = mpCategory.path("parentId").asText("");
        String path_id = id_category;

        String path_name = categoryName;
        if (id_parent_category.equals(rootCategoryId)) {
            channel_category.setParent_id(MP_1ST_CATEGORY_TREE_ID);
        } else {
            channel_category.setParent_id(id_parent_category);
            // Walks parent links up to the root, prefixing ids and names; a missing parent ends
            // the walk, leaving a shorter path.
            while (!id_parent_category.equals(rootCategoryId)) {
                ObjectNode parentCategory = categoryMap.get(id_parent_category);
                if (parentCategory != null) {
                    path_id = parentCategory.path("id").asText("") + catIdPathSep + path_id;
                    path_name = getCategoryName.apply(parentCategory) + catNamePathSep + path_name;
                    id_parent_category = parentCategory.path("parentId").asText("");
                } else {
                    // uno dei livelli del tree non rimonta
                    System.out.println("ciccico");
                    break;
                }
            }
        }
        channel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID + catIdPathSep + path_id);
        channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME + catNamePathSep + path_name);

        return Optional.of(channel_category);
    }

    /**
     * Flattened category tree and parent flags, filled together by getCategoryMapV2 and reused on
     * later calls.
     */
    private Map<String, ObjectNode> categoryMapV2 = null;
    private Map<String, Boolean> parentCategoryMap = null;

    private CategoriesFees oldCategories = null;

    /**
     * Fixed table of older category profiles with their fee percentages. getOldCategoryFee maps a
     * marketplace category name to one of these profile names and returns the fee of the first row
     * with that name; unlisted names use "Altro". Example: "Arredo casa" maps to "Arredo Interno",
     * whose first row has fee 18.
     */
    private class CategoriesFees {
        private final String[][] oldCategoriesCsv = {
                { "id", "channel", "category_level", "category_id", "parent_id", "path_id", "path_name", "name", "is_leaf", "sale_fee_perc", "sale_fee", "sale_fee_max",
                        "sale_fee_perc2", "sale_fee2", "price_max", "rule_type" },
                { "5020954", "463", "1", "1", "USR01", "USR01:1", "Profilo Standard > Altro", "Altro", "1", "16", "0", "0", "0", "0", "0", "none" },
                { "5155264", "463", "1", "1a", "USR02", "USR02:1a", "Profilo Standard-1% > Altro", "Altro", "1", "15", "0", "0", "0", "0", "0", "none" },
                { "5155243", "463", "1", "2", "USR01", "USR01:2", "Profilo Standard > Arredo Interno", "Arredo Interno", "1", "18", "0", "0", "0", "0", "0", "none" },
                { "5155267", "463", "1", "2a", "USR02", "USR02:2a", "Profilo Standard-1% > Arredo Interno", "Arredo Interno", "1", "17", "0", "0", "0", "0", "0", "none" },
                { "5155246", "463", "1", "3", "USR01", "USR01:3", "Profilo Standard > Esterno", "Esterno", "1", "15", "0", "0", "0", "0", "0", "none" },
                { "5155270", "463", "1", "3a", "USR02", "USR02:3a", "Profilo Standard-1% > Esterno", "Esterno", "1", "14", "0", "0", "0", "0", "0", "none" },
                { "5155249", "463", "1", "4", "USR01", "USR01:4", "Profilo Standard > Elettroutensili portatili", "Elettroutensili portatili", "1", "14", "0", "0", "0", "0",
                        "0", "none" },
                { "5155273", "463", "1", "4a", "USR02", "USR02:4a", "Profilo Standard-1% > Elettroutensili portatili", "Elettroutensili portatili", "1", "13", "0", "0", "0", "0",
                        "0", "none" },
                { "5155252", "463", "1", "5", "USR01", "USR01:5", "Profilo Standard > Clima riscaldamento", "Clima riscaldamento", "1", "14", "0", "0", "0", "0", "0", "none" },
                { "5155276", "463", "1", "5a", "USR02", "USR02:5a", "Profilo Standard-1% > Clima riscaldamento", "Clima riscaldamento", "1", "13", "0", "0", "0", "0", "0",
                        "none" },
                { "5155255", "463", "1", "6", "USR01", "USR01:6", "Profilo Standard > Piccoli Elettrodomestici", "Piccoli Elettrodomestici", "1", "14", "0", "0", "0", "0", "0",
                        "none" },
                { "5155279", "463", "1", "6a", "USR02", "USR02:6a", "Profilo Standard-1% > Piccoli Elettrodomestici", "Piccoli Elettrodomestici", "1", "13", "0", "0", "0", "0", "0",
                        "none" },
                { "5155288", "463", "1", "6b", "USR03", "USR03:6b", "Profilo Custom1 > Piccoli Elettrodomestici", "Piccoli Elettrodomestici", "1", "15", "0", "0", "0", "0", "0",
                        "none" },
                { "5155258", "463", "1", "7", "USR01", "USR01:7", "Profilo Standard > Grandi Elettrodomestici", "Grandi Elettrodomestici", "1", "14", "0", "0", "0", "0", "0",
                        "none" },
                { "5155282", "463", "1", "7a", "USR02", "USR02:7a", "Profilo Standard-1% > Grandi Elettrodomestici", "Grandi Elettrodomestici", "1", "13", "0", "0", "0", "0", "0",
                        "none" },
                { "5155291", "463", "1", "7b", "USR03", "USR03:7b", "Profilo Standard > Grandi Elettrodomestici", "Grandi Elettrodomestici", "1", "13", "0", "0", "0", "0", "0",
                        "none" },
                { "5020951", "463", "0", "USR01", "", "USR01", "Profilo Standard", "Profilo Standard", "0", "0", "0", "0", "0", "0", "0", "none" },
                { "5155261", "463", "0", "USR02", "", "USR02", "Profilo Standard-1%", "Profilo Standard-1%", "0", "0", "0", "0", "0", "0", "0", "none" },
                { "5155285", "463", "0", "USR03", "", "USR03", "Profilo Custom1", "Profilo Custom1", "0", "0", "0", "0", "0", "0", "0", "none" }

        };
        private List<Channel_category> oldCategories;

        public CategoriesFees() {
            oldCategories = loadOldCategories();
        }

        private List<Channel_category> loadOldCategories() {
            List<Channel_category> res = new ArrayList<>();
            // Starts at 1 to skip the header row; only level, ids, paths, name, leaf flag and fee
            // percentage are loaded.
            for (int i = 1; i < oldCategoriesCsv.length; i++) {
                String[] row = oldCategoriesCsv[i];
                Channel_category e = new Channel_category();
                e.setCategory_level(Integer.valueOf(row[2]));
                // Double quotes are stripped from the text columns.
                e.setCategory_id(row[3].replace("\"",""));
                e.setParent_id(row[4].replace("\"",""));
                e.setPath_id(row[5].replace("\"",""));
                e.setPath_name(row[6].replace("\"",""));
                e.setName(row[7].replace("\"",""));
                e.setIs_leaf(Integer.valueOf(row[8]));
                e.setSale_fee_perc(Double.valueOf(row[9]));
                res.add(e);
            }
            return res;
        }

        public Double getOldCategoryFee(String name) {
            switch (name) {
                case "Animali":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Utensileria":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Elettroutensili portatili")).findFirst().get().getSale_fee_perc();
                case "Ferramenta":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Elettrodomestici":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Grandi Elettrodomestici")).findFirst().get().getSale_fee_perc();
                case "Illuminazione":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Falegnameria":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Edilizia, materiali da costruzione":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Giardino e piscine":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Esterno")).findFirst().get().getSale_fee_perc();
                case "Idraulica, riscaldamento e sanitari":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Clima riscaldamento")).findFirst().get().getSale_fee_perc();
                case "Piastrelle, parquet e pavimenti flessibili":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Elettricità":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                case "Arredo casa":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Arredo Interno")).findFirst().get().getSale_fee_perc();
                case "Pittura e solventi":
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
                default:
                    return oldCategories.stream().filter(cc -> cc.getName().equals("Altro")).findFirst().get().getSale_fee_perc();
            }
        }
    }
}
