/*
 * Loads PrestaShop products through the webservice REST client and turns each into a ListingBundle
 * holding listing, product and variation data. getListingsPage fetches all requested products in
 * one call and their stock rows in batches, then builds one bundle per product, recording a failed
 * product and carrying on rather than aborting. Stock is grouped per product id and then per
 * combination id, with key "0" as the product-level row. Option groups and option values are
 * fetched lazily once and reused for every later product. A shared counter tracks products dropped
 * because two of their combinations share a SKU, and each remote call is timed through monitoring.
 */
package com.veldeza.marketplace.prestashop;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings are read once at construction. The memoized option maps and the duplicate-SKU counter
 * are shared by every call on the same instance.
 */
public class PrestashopListingLoader {
    private final PrestashopRestClient restClient;
    private final CredentialBundle credentialBundle;
    private final int communicationTimeout;
    /**
     * Appended after each image href and before the ws_key query parameter; empty when not
     * configured or when reading it throws.
     */
    private final String url_image_prefix;
    /**
     * When true, an empty ean13 stays empty instead of falling back to upc, for both products and
     * variations.
     */
    private final Boolean skip_upc;
    /**
     * Name of the product JSON field copied into Product price1; defaults to wholesale_price.
     */
    private final String fieldForProduct_price1;
    private final PrestashopMonitoring monitoring;
    private final Optional<DriverLogger> driverLogger;
    /**
     * Counts products skipped for duplicate variation SKUs across all calls on this loader;
     * AtomicInteger keeps increments from concurrent callers from being lost.
     */
    private final AtomicInteger numProductWithVariationsWithSameSku = new AtomicInteger(0);
    /**
     * Maps an option value id to its group id and per-language names. It is fetched on first use
     * and then cached for the loader's lifetime.
     */
    private final Supplier<Map<Long, ProductOptionValue>> mapProductOptionValue;
    /**
     * Maps an option group id, as a string, to its per-language names; the key matches
     * ProductOptionValue.product_options.
     */
    private final Supplier<Map<String, ProductOption>> mapProductOption;

    /**
     * product_options holds the id_attribute_group content, which is the key used to look up
     * mapProductOption.
     */
    public record ProductOptionValue(Long id, String product_options, Map<Long, String> nameTranslationMap){}
    public record ProductOption(String id, Map<Long, String> nameTranslationMap){}

    public PrestashopListingLoader(PrestashopRestClient restClient, CredentialBundle credentialBundle, int communicationTimeout, PrestashopMonitoring monitoring, Optional<DriverLogger> driverLogger) {
        this.restClient = restClient;
        this.credentialBundle = credentialBundle;
        this.communicationTimeout = communicationTimeout;
        this.monitoring = monitoring;
        this.driverLogger = driverLogger;

        // Parsed once. Each setting below falls back to its default on any exception, so a bad
        // single value does not stop construction.
        JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());

        String _url_image_prefix;
        try {
            _url_image_prefix = MpUtils.getStringIfSet(credentialExtraInfo, Credential.ExtraInfoField.URL_IMAGE_PREFIX.getKey(), "");
        } catch (Exception ex) {
            _url_image_prefix = "";
        }
        url_image_prefix = _url_image_prefix;

        boolean _skip_upc;
        try {
            _skip_upc = MpUtils.getBooleanIfSet(credentialExtraInfo, Credential.ExtraInfoField.SKIP_UPC.getKey(), false);
        } catch (Exception ex) {
            _skip_upc = false;
        }
        skip_upc = _skip_upc;

        String _fieldForProduct_price1;
        try {
            _fieldForProduct_price1 = MpUtils.getStringIfSet(credentialExtraInfo, "inventory_price_field", "wholesale_price");
        } catch (Exception ex) {
            _fieldForProduct_price1 = "wholesale_price";
        }
        fieldForProduct_price1 = _fieldForProduct_price1;

        // The GET is deferred until the first extended combination needs an option value. Later
        // calls return the same map without another request, so option changes made in the shop
        // after the first load are not seen by this instance.
        mapProductOptionValue = Suppliers.memoize(()-> {
            Map<Long, ProductOptionValue> res = new HashMap<>();

            JSONObject params = new JSONObject();
            params.put("display", "[id,name,id_attribute_group]");
            JSONObject result = this.restClient.rest("product_option_values/",  params, null, "GET");
            // optArrayOrSingle covers a response holding one value as a bare object; getJSONObject
            // throws if the product_option_values element is missing.
            JSONArray product_option_values = optArrayOrSingle(result.getJSONObject("product_option_values"), "product_option_value");
            for(int i = 0; i < product_option_values.length(); i++) {
                JSONObject product_option_value = product_option_values.getJSONObject(i);

                Map<Long, String> nameTranslationMap = new HashMap<>();
                JSONArray languages = getLanguages(product_option_value);
                for (int j = 0; j < languages.length(); j++) {
                    JSONObject language = languages.getJSONObject(j);
                    // Keyed by language id so getLanguageId can pick the shop language later; a
                    // repeated language id keeps the last text.
                    nameTranslationMap.put(language.getLong("id"), language.getString("content"));
                }

                // The group id is kept as text, the same form used as the key of mapProductOption.
                String product_options = product_option_value.getJSONObject("id_attribute_group").getString("content");

                ProductOptionValue productOptionValue = new ProductOptionValue(product_option_value.getLong("id"),
                        product_options, nameTranslationMap);
                res.put(productOptionValue.id(), productOptionValue);
            }
            return res;
        });

        // Same lazy, load-once pattern as above, for option groups; ids are kept as strings so
        // lookups can use product_options directly.
        mapProductOption = Suppliers.memoize(() -> {
            Map<String, ProductOption> res = new HashMap<>();

            JSONObject params = new JSONObject();
            params.put("display", "[id,name]");
            JSONObject result = this.restClient.rest("product_options/", params, null, "GET");
            JSONArray product_options = optArrayOrSingle(result.getJSONObject("product_options"), "product_option");
            for (int i = 0; i < product_options.length(); i++) {
                JSONObject product_option = product_options.getJSONObject(i);

                Map<Long, String> nameTranslationMap = new HashMap<>();
                JSONArray languages = getLanguages(product_option);
                for (int j = 0; j < languages.length(); j++) {
                    JSONObject language = languages.getJSONObject(j);
                    nameTranslationMap.put(language.getLong("id"), language.getString("content"));
                }

                ProductOption productOptionValue = new ProductOption(product_option.getString("id"),
                        nameTranslationMap);
                res.put(productOptionValue.id(), productOptionValue);
            }
            return res;
        });
    }

    /**
     * Returns name.language as an array. A lone language object is wrapped into a one-element
     * array, so callers loop the same way in both cases.
     */
    private JSONArray getLanguages(JSONObject product_option_value) {
        JSONObject nameObj = product_option_value.getJSONObject("name");
        Object langObj = nameObj.get("language");
        JSONArray languages;
        if(langObj instanceof JSONArray) {
            languages = (JSONArray)langObj;
        } else {
            languages = new JSONArray();
            languages.put(langObj);
        }
        return languages;
    }

    /**
     * Returns parent[key] as an array and wraps a lone object into a one-element array. It returns
     * null when the key is missing or holds another type, so callers must handle null.
     */
    private static JSONArray optArrayOrSingle(JSONObject parent, String key) {
        JSONArray array = parent.optJSONArray(key);
        JSONObject single = parent.optJSONObject(key);
        if(array == null && single != null) {
            array = new JSONArray().put(single);
        }
        return array;
    }

    /**
     * Pairs a value with human-readable messages collected while producing it.
     */
    public static class Result<T> {
        private final T result;
        private List<String> messages;

        public Result(T result, List<String> messages) {
            this.result = result;
            this.messages = messages;
        }

        public T getResult() {
            return result;
        }

        public List<String> getMessages() {
            return messages;
        }
    }

    /**
     * Expects data with a productIds array and an extended flag. Both are read before the try, so
     * a missing key escapes as a JSONException rather than a MarketplaceException.
     */
    public Result<List<ListingBundle>> getListingsPage(JSONObject data) throws MarketplaceException {
        JSONArray productIds = data.getJSONArray("productIds");
        boolean extended = data.getBoolean("extended");
        List<ListingBundle> listToRet = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        // The deadline is communicationTimeout × 120 ms from now; for example, 1000 gives 120000
        // ms, two minutes. It is checked only at the top of each product iteration, so a slow
        // product or stock fetch is noticed only afterwards.
        Date requestTimeout = new Date(new Date().getTime() + communicationTimeout*120);

        try {
            // load extended product data
            JSONArray products = getProducts((List) productIds.toList());
            // One stock map serves the whole page, so each product reuses it instead of issuing
            // its own stock request.
            Map<String, ProductStock> mapProductToStockAvailable = buildMapProductToStockAvailable(products);

            // build listings
            for (int productCntr = 0; productCntr < products.length(); productCntr++) {
                // Thrown outside the per-product try, so it ends the whole page through the
                // MarketplaceException catch below instead of being recorded as one product's
                // failure. Listings built so far are discarded.
                if (requestTimeout.compareTo(new Date()) < 0) {
                    throw new MarketplaceException("MP_SYS_ERROR", "getListingsPage", "Timeout data retrieving");
                }

                JSONObject mpProduct = products.getJSONObject(productCntr);
                String productId = mpProduct.getString("id");
                try {
                    // The stock entry is null when no stock row names this product;
                    // getListingBundle then runs its own stock lookup for it.
                    Optional<ListingBundle> listingBundle = this.getListingBundle(mpProduct,
                            mapProductToStockAvailable.get(productId),
                            extended);
                    // An empty Optional means the product was skipped for duplicate variation
                    // SKUs, and it is simply left out of the page.
                    if(listingBundle != null && listingBundle.isPresent()) {
                        listToRet.add(listingBundle.get());
                    }
                } catch (Exception e){
                    // With a logger present, details go only to the log and messages gets nothing
                    // for this product. Otherwise the product's href, id or full JSON, the
                    // original message and the stack trace are appended to messages, separated by
                    // "\n" entries.
                    if(driverLogger.isPresent()) {
                        if(mpProduct.has("href")) {
                            driverLogger.get().error("unable to create listing for {}", mpProduct.optString("href", "href N/A"));
                        } else if(mpProduct.has("id")) {
                            driverLogger.get().error("unable to create listing for id {}", mpProduct.optString("id", "href N/A"));
                        } else {
                            driverLogger.get().error("unable to create listing for json: \n{}", mpProduct.toString());
                        }
                        if (e instanceof BaseException be) {
                            driverLogger.get().error("original message was {}", be.getOriginalMessage());
                        }
                        driverLogger.get().error("exception was {}", e);
                    } else {
                        if(mpProduct.has("href")) {
                            messages.add("unable to create listing for " + mpProduct.optString("href", "href N/A"));
                        } else if(mpProduct.has("id")) {
                            messages.add("unable to create listing for id " + mpProduct.optString("id", "href N/A"));
                        } else {
                            messages.add("unable to create listing for " + mpProduct.toString());
                        }
                        messages.add("\n");

                        if (e instanceof BaseException) {
                            messages.add(BaseException.class.cast(e).getOriginalMessage());
                        }

                        messages.add("\n");
                        messages.add(Throwables.getStackTraceAsString(e));
                    }
                }
            }
            return new Result<>(listToRet, messages);
        } catch (MarketplaceException ex) {
            // Rethrown unchanged so the timeout keeps its own code and is not wrapped a second
            // time.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, for example from getProducts or from building the stock map,
            // becomes MP_SYS_ERROR with the cause attached.
            throw new MarketplaceException("MP_SYS_ERROR", "getListingsPage",
                    "exception", ex);
        }

    }

    /**
     * Holds the stock rows of one product keyed by id_product_attribute. Key "0" is the row
     * without a combination and supplies the listing quantity.
     */
    private static class ProductStock {
        private final String productId;

        private final Map<String, JSONObject> variationsStock = new HashMap<>();
        public ProductStock(String productId) {
            this.productId = productId;
        }

        public JSONObject getDefaultStock() {
            return variationsStock.get("0");
        }

        public void addVariationStock(String id_product_attribute, JSONObject stock) {
            // A second row for the same combination throws IllegalStateException. In
            // getListingsPage that fails the whole page as MP_SYS_ERROR.
            Preconditions.checkState(!variationsStock.containsKey(id_product_attribute));
            variationsStock.put(id_product_attribute, stock);
        }

        public JSONObject getVariationStock(String id_product_attribute) {
            return variationsStock.get(id_product_attribute);
        }
    }

    /**
     * Builds a map from product id to ProductStock using the stock rows referenced in each
     * product's associations. A product with no referenced rows gets no entry.
     */
    private Map<String, ProductStock> buildMapProductToStockAvailable(
            JSONArray products) throws MarketplaceException {
        List<String> stockIds = new ArrayList<>();
        for (int productCntr = 0; productCntr < products.length(); productCntr++ ) {
            JSONObject mpProduct = products.getJSONObject(productCntr);
            // getJSONObject throws if associations or stock_availables is absent, which aborts the
            // whole build.
            JSONArray mpStockAvailables = MpUtils.getJSONArray(
                    mpProduct.getJSONObject("associations")
                            .getJSONObject("stock_availables"), "stock_available");
            for (int i = 0; i < mpStockAvailables.length(); i++) {
                String stockId = mpStockAvailables.getJSONObject(i).get("id").toString();
                stockIds.add(stockId);
            }

        }

        // With no ids there is no request at all.
        if (stockIds.isEmpty()) {
            return new HashMap<>();
        }

        Map<String, ProductStock> res = new HashMap<>();

        LocalDateTime start = LocalDateTime.now();
        // Recorded before any batch request runs, unlike getProducts, which records after its
        // request.
        this.monitoring.add("buildMapProductToStockAvailable", start);

        int BATCH_SIZE = 500;

        // Lists.partition bounds the id filter of each request; for example, 1200 ids give three
        // requests of 500, 500 and 200.
        for (List<String> batch: Lists.partition(stockIds, BATCH_SIZE)) {
            JSONObject params = new JSONObject();
            params.put("display", "full");
            // The filter takes the form [12|13|14], listing every id of the batch.
            params.put("filter[id]", "[" + String.join("|", batch) + "]");
            JSONObject response = this.restClient.rest("stock_availables", params);
            JSONObject stockAvailables = response.optJSONObject("stock_availables");
            JSONArray stockAvailablesArray = stockAvailables == null ? null :
                    optArrayOrSingle(stockAvailables, "stock_available");
            // A batch whose response has no stock_availables element or no rows is skipped instead
            // of failing.
            if(stockAvailablesArray == null) {
                continue;
            }
            for (int cntr = 0; cntr < stockAvailablesArray.length(); cntr++) {
                JSONObject stockAvailable = stockAvailablesArray.getJSONObject(cntr);
                String productId = stockAvailable.getJSONObject("id_product").getString("content");
                // Rows are grouped by their own id_product, so rows of one product that arrive in
                // different batches merge into the same ProductStock.
                ProductStock productStock = res.computeIfAbsent(productId, k -> new ProductStock(k));
                // id_product_attribute may arrive as an object with content or as a plain value. A
                // missing value counts as "0", the product-level row.
                JSONObject id_product_attribute = stockAvailable.optJSONObject("id_product_attribute");
                String id_product_attribute_as_string;
                if(id_product_attribute == null) {
                    id_product_attribute_as_string = stockAvailable.optString("id_product_attribute", "0");
                } else {
                    id_product_attribute_as_string = id_product_attribute.getString("content");
                }
                productStock.addVariationStock(id_product_attribute_as_string, stockAvailable);
            }
        }

        return res;
    }

    /**
     * Returns an empty array when the response has no products element or no product entries; a
     * single product comes back as a one-element array.
     */
    private JSONArray getProducts(List<String> list) throws MarketplaceException {
        LocalDateTime start = LocalDateTime.now();
        JSONObject params = new JSONObject();
        params.put("display", "full");
        params.put("filter[id]", "[" + list.stream().collect(Collectors.joining("|")) + "]");
        JSONObject response = this.restClient.rest("products", params);
        this.monitoring.add("getProducts", start);
        JSONObject products = response.optJSONObject("products");
        if(products == null) {
            return new JSONArray();
        }
        JSONArray productsArray = optArrayOrSingle(products, "product");
        if(productsArray == null) {
            return new JSONArray();
        }
        return productsArray;
    }

    /**
     * Loads one product by href without a prefetched stock map, so the stock lookup runs its own
     * request. Returns null when the product is skipped for duplicate variation SKUs.
     */
    public ListingBundle getListingBundle(String productHref, boolean extended) {
        LocalDateTime start = LocalDateTime.now();
        JSONObject mpProduct = this.restClient.rest(productHref).getJSONObject("product");
        this.monitoring.add("getProduct", start);
        return this.getListingBundle(mpProduct, null, extended).orElse(null);
    }

    /**
     * Returns empty only on a duplicate variation SKU; other problems throw. The exception is
     * category errors in extended mode, which are stored in the listing message fields.
     */
    protected Optional<ListingBundle> getListingBundle(JSONObject mpListing,
                                                       ProductStock inMpStockAvailable,
                                                       boolean extended) {
        ListingBundle listingBundle = new ListingBundle();
        listingBundle.init();
        listingBundle.setChannel(this.credentialBundle.getChannel());
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();

        listing.setListing_id(MpUtils.getStringIfSet(mpListing,"id"));
        listing.setSku(MpUtils.getStringIfSet(mpListing, "reference"));

        ProductStock mpStockAvailable;
        if(inMpStockAvailable == null) {
            // Without a prefetched entry, the stock map is built just for this product.
            Map<String, ProductStock> mapProductToStockAvailable = buildMapProductToStockAvailable(
                    MpUtils.getJSONArray(mpListing));
            mpStockAvailable = mapProductToStockAvailable.get(listing.getListing_id());
        } else {
            mpStockAvailable = inMpStockAvailable;
        }
        // With no stock entry the quantity is 0.0; otherwise the product-level row "0" supplies
        // it.
        if(mpStockAvailable == null) {
            listing.setQuantity(0.0);
        } else {
            listing.setQuantity(MpUtils.getDoubleIfSet(mpStockAvailable.getDefaultStock(), "quantity"));
        }
        listing.setPrice(MpUtils.getDoubleIfSet(mpListing, "price"));
        listing.setChannel_condition(MpUtils.getStringIfSet(mpListing, "condition"));

        listing.setTitle(this.getTranslation(mpListing, "name"));
        listing.setDescription(this.getTranslation(mpListing, "description"));
        listing.setUrl(PrestashopDriver.buildListingUrl(listing, this.credentialBundle.getCredential()));

        // product
        product.setUrl(listing.getUrl());
        // supplier_reference is preferred as the product SKU, and an empty value falls back to the
        // listing reference.
        product.setSku(MpUtils.getStringIfSet(mpListing, "supplier_reference"));
        if(product.getSku().isEmpty()) {
            product.setSku(listing.getSku());
        }
        // ean13 is used first, then upc unless skip_upc is set. For example, an empty ean13 with
        // upc 0123 and skip_upc false gives ean 0123.
        product.setEan(MpUtils.getStringIfSet(mpListing,"ean13"));
        if(product.getEan().isEmpty() && !this.skip_upc) {
            product.setEan(MpUtils.getStringIfSet(mpListing,"upc"));
        }
        String mpn = MpUtils.getStringIfSet(mpListing, "mpn");
        // mpn is set only when non-empty, so an empty value leaves the product default untouched.
        if(!Strings.isNullOrEmpty(mpn)) {
            product.setMpn(mpn);
        }
        product.setBrand(MpUtils.getStringIfSet(mpListing, "manufacturer_name"));
        product.setWeight(MpUtils.getDoubleIfSet(mpListing, "weight"));
        product.setPrice1(MpUtils.getDoubleIfSet(mpListing, this.fieldForProduct_price1));
        product.setCondition_description(MpUtils.getStringIfSet(mpListing,"condition"));
        // Matching ignores case. "refurbished" becomes refurbished_seller, used and the three
        // used_* grades pass through, and any other value gives new.
        if(product.getCondition_description().equalsIgnoreCase("used")) {
            product.setCondition_code("used");
        } else if (product.getCondition_description().equalsIgnoreCase("refurbished")) {
            product.setCondition_code("refurbished_seller");
        } else if (product.getCondition_description().equalsIgnoreCase("used_fairly_good")) {
            product.setCondition_code("used_fairly_good");
        } else if (product.getCondition_description().equalsIgnoreCase("used_good")) {
            product.setCondition_code("used_good");
        } else if (product.getCondition_description().equalsIgnoreCase("used_very_good")) {
            product.setCondition_code("used_very_good");
        } else {
            product.setCondition_code("new");
        }

        // images
        JSONArray mpImages = MpUtils.getJSONArray(mpListing.getJSONObject("associations").getJSONObject("images"), "image");
        // At most nine images are kept. Image i goes to slot i+1, with URL = href + prefix +
        // "?ws_key=" + credential token.
        for(int i = 0; i < mpImages.length() && i < 9; i++) {
            String image_url = mpImages.getJSONObject(i).get("href").toString() + url_image_prefix + "?ws_key=" + this.credentialBundle.getCredential().getToken();
            product.setUrl_image(image_url, i + 1);
        }

        // extended categories
        if(extended) {
            // A MarketplaceException here is stored on the listing with class error, its code, and
            // its original message appended to any existing content, so the listing is still
            // returned. Other exceptions propagate.
            try{
                ShopCategoryInfo shopCategories = getExtrashopCategories(mpListing);
                shopCategories.apply(listingBundle.getShop_category_map());
            } catch (MarketplaceException me) {
                listing.setMessage_class("error");
                listing.setMessage_code(me.getCode());
                StringBuilder sb = new StringBuilder();
                if(listing.getMessage_content() != null) {
                    sb.append(listing.getMessage_content());
                }
                sb.append(me.getOriginalMessage());
                listing.setMessage_content(sb.toString());
            }
        }


        // combinations
        JSONArray mpCombinations = MpUtils.getJSONArray(mpListing.getJSONObject("associations").getJSONObject("combinations"), "combination");
        // Products without combinations get no variations.
        if(mpCombinations.length() > 0) {
            JSONArray mpStockAvailables = MpUtils.getJSONArray(mpListing.getJSONObject("associations").getJSONObject("stock_availables"), "stock_available");
            Map<String, JSONObject> mapStockAvailables = new HashMap<>();
            for (int i = 0; i < mpStockAvailables.length(); i++) {
                JSONObject x = mpStockAvailables.getJSONObject(i);
                mapStockAvailables.put(x.getString("id_product_attribute"), x);
            }
            // Combinations are fetched in full: one request by href for a single combination, or
            // one filtered request for several.
            List<JSONObject> mpCombinationFullList = getCombinations(mpCombinations);
            List<ProductVariation> productVariations = listingBundle.getProductVariations();

            // Holds the references already seen within this product, used to detect duplicates.
            Set<String> productVariationsSkus = new HashSet<>();

            for (JSONObject mpCombination: mpCombinationFullList) {
                ProductVariation productVariation = new ProductVariation();
                productVariation.setPrice(MpUtils.getDoubleIfSet(mpCombination, "price"));
                productVariation.setQuantity(MpUtils.getIntIfSet(mpCombination, "quantity"));

                String productVariationSku = MpUtils.getStringIfSet(mpCombination, "reference");
                // Any repeated reference drops the whole product and returns no partial
                // variations. The counter rises, but an error is logged only while the count is
                // under 100, so only the first 99 such products are logged.
                if(productVariationsSkus.contains(productVariationSku)){
                    int numErrors = this.numProductWithVariationsWithSameSku.incrementAndGet();
                    if(numErrors < 100 && this.driverLogger.isPresent()) {
                        this.driverLogger.get().error("Prestashop: unable to load product with sku {} cause we found multiple variation with same sku {}",
                                product.getSku(), productVariationSku);
                    }
                    return Optional.empty();
                }
                productVariationsSkus.add(productVariationSku);
                productVariation.setSku(productVariationSku);
                // An empty reference gets listing SKU + "_" + combination id; for example, ABC and
                // 17 give ABC_17. The duplicate check above ran on the raw reference, not on this
                // generated value.
                if(productVariation.getSku().isEmpty()) {
                    productVariation.setSku(listing.getSku() + "_" + mpCombination.get("id").toString());
                }
                productVariation.setEan(MpUtils.getStringIfSet(mpCombination, "ean13"));
                if(productVariation.getEan().isEmpty() && !this.skip_upc) {
                    productVariation.setEan(MpUtils.getStringIfSet(mpCombination, "upc"));
                }
                // Builds option name → value name in the shop language, calling getLanguageId
                // twice per value. An option value id missing from the cached map leads to a null
                // lookup that throws and fails this product.
                if(extended) {
                    HashMap<String, String> attributes = new HashMap<>();
                    JSONArray mpOptionValues = MpUtils.getJSONArray(mpCombination.getJSONObject("associations").getJSONObject("product_option_values"), "product_option_value");
                    for(int j = 0; j < mpOptionValues.length(); j++) {
                        ProductOptionValue mpOptionValue = getOptionValue(mpOptionValues, j);
                        ProductOption mpOption = getProductOption(mpOptionValue);
                        attributes.put(mpOption.nameTranslationMap().get(Long.valueOf(getLanguageId())), mpOptionValue.nameTranslationMap().get(Long.valueOf(getLanguageId())));
                    }
                    productVariation.setAttributes(attributes);
                }
                // A stock row keyed by the combination id overrides the combination's own quantity
                // when present.
                JSONObject productVariationStockAvailables = mpStockAvailable == null ? null : mpStockAvailable.getVariationStock(mpCombination.getString("id"));
                if(productVariationStockAvailables != null) {
                    productVariation.setQuantity(MpUtils.getIntIfSet(productVariationStockAvailables, "quantity"));
                }
                productVariations.add(productVariation);
            }
        }

        return Optional.of(listingBundle);
    }

    /**
     * Looks up the group through the cached map; the first call triggers the product_options
     * request. Returns null for an unknown group id.
     */
    private ProductOption getProductOption(ProductOptionValue optionValue) throws MarketplaceException {
        return this.mapProductOption.get().get(optionValue.product_options());
    }

    /**
     * Looks up the value by the id in the combination's associations; the first call loads all
     * option values.
     */
    private ProductOptionValue getOptionValue(JSONArray mpOptionValues, int j) throws MarketplaceException {
        return this.mapProductOptionValue.get().get(mpOptionValues.getJSONObject(j).getLong("id"));
    }

    private List<JSONObject> getCombinations(JSONArray mpCombinations) {
        if(mpCombinations.length() == 0) {
            return List.of();
        }
        if(mpCombinations.length() == 1) {
            return List.of(getCombination(mpCombinations, 0));
        }
        List<String> combinationIds = new ArrayList<>();
        for(int i = 0; i < mpCombinations.length(); i++) {
            JSONObject mpCombination = mpCombinations.getJSONObject(i);
            combinationIds.add(mpCombination.getString("id"));
        }
        JSONObject params = new JSONObject();
        params.put("display", "full");
        params.put("filter[id]", "[" + combinationIds.stream().collect(Collectors.joining("|")) + "]");
        JSONObject response = this.restClient.rest("combinations", params);
        // Read with getJSONArray, so this path needs an array response. The result order follows
        // the response, not mpCombinations.
        JSONArray combinations = response.getJSONObject("combinations").getJSONArray("combination");
        List<JSONObject> res = new ArrayList<>();
        for(int i = 0; i < combinations.length(); i++) {
            JSONObject combination = combinations.getJSONObject(i);
            res.add(combination);
        }
        return res;
    }

    /**
     * Fetches one combination by its href through restByHref, timed as getProductCombination.
     */
    private JSONObject getCombination(JSONArray mpCombinations, int i) throws MarketplaceException {
        LocalDateTime start = LocalDateTime.now();
        String href = mpCombinations.getJSONObject(i).get("href").toString();
        JSONObject res = this.restClient.restByHref(href).getJSONObject("combination");
        this.monitoring.add("getProductCombination", start);
        return res;
    }

    /**
     * Category extraction is delegated to the REST client and timed as
     * getProductExtrashopCategories.
     */
    private ShopCategoryInfo getExtrashopCategories(JSONObject mpListing) throws MarketplaceException {
        LocalDateTime start = LocalDateTime.now();
        ShopCategoryInfo res = this.restClient.extractShopCategories(mpListing);
        this.monitoring.add("getProductExtrashopCategories", start);
        return res;
    }

    /**
     * Reads the shop-language text of field key through the REST client, timed under
     * getTranslation.
     */
    public String getTranslation(JSONObject obj, String key) throws MarketplaceException {
        LocalDateTime start = LocalDateTime.now();
        String res = this.restClient.getTranslation(obj, key);
        this.monitoring.add("getTranslation", start);
        return res;
    }

    /**
     * Returns the shop language id used to pick option names. It is recorded under the
     * getTranslation label too, so its time is pooled with translations.
     */
    public String getLanguageId() throws MarketplaceException {
        LocalDateTime start = LocalDateTime.now();
        String res = this.restClient.getLanguageId();
        this.monitoring.add("getTranslation", start);
        return res;
    }

    /**
     * Total products skipped for duplicate variation SKUs since construction, including those
     * whose log line was suppressed.
     */
    public int getNumProductWithVariationsWithSameSku() {
        return this.numProductWithVariationsWithSameSku.get();
    }
}
