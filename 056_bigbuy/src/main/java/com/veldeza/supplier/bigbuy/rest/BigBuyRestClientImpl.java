/*
 * Fetches catalog lists as JSON from a remote REST API through CacheService and joins them into
 * CSV row objects for one category. Each public getter picks a cache key, a URL and a
 * BigBuyRestDeserializer method, then hands them to get. get wraps the HTTP download as a content
 * callback for the cache service and parses cached streams back into model lists. The two stock
 * lists use quantityCacheDuration, and every other list uses defaultCacheDuration.
 * loadProductsForCategory calls many getters in turn, narrowing a set of product ids at each step,
 * then builds one row per simple product or per variation.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.supplier.bigbuy.CacheService;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyAttributeGroup;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyAttributeLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductCategory;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductImages;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductInformationLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductStock;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductVariation;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyVariation;
import com.veldeza.supplier.origin.OriginUnauthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigBuyRestClientImpl implements BigBuyRestClient {

    private static final Logger log = LoggerFactory.getLogger(BigBuyRestClientImpl.class);

    private BigBuyRestEndpoint bigbuyRestEndpoint;
    private CacheService cacheService;
    /**
     * Lifetime handed to the cache service for every list except the two stock lists.
     */
    private Duration defaultCacheDuration;
    /**
     * Lifetime used only by getProductsStock and getProductsVariationsStock.
     */
    private Duration quantityCacheDuration;
    private BigBuyRestDeserializer deserializer;

    public BigBuyRestClientImpl(BigBuyRestEndpoint bigbuyRestEndpoint,
                                CacheService cacheService,
                                Duration defaultCacheDuration,
                                Duration quantityCacheDuration,
                                BigBuyRestDeserializer deserializer) {
        this.bigbuyRestEndpoint = bigbuyRestEndpoint;
        this.cacheService = cacheService;
        this.defaultCacheDuration = defaultCacheDuration;
        this.quantityCacheDuration = quantityCacheDuration;
        this.deserializer = deserializer;
    }

    @Override
    public List<BigBuyProductLite> getProductsLite() {
        // The key matches the endpoint's file name and has no language part.
        String cacheKey = "products.json";
        String url = "https://api.bigbuy.eu/rest/catalog/products.json";
        Function<Supplier<InputStream>, List<BigBuyProductLite>> deserializerFunction = deserializer::getProductsLite;
        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyProductStock> getProductsStock() {
        // Both stock getters share one deserializer method and differ only in URL and cache key.
        String cacheKey = "productsstockbyhandlingdays.json";
        String url = "https://api.bigbuy.eu/rest/catalog/productsstockbyhandlingdays.json";
        Function<Supplier<InputStream>, List<BigBuyProductStock>> deserializerFunction = deserializer::getBigBuyProductStock;

        return this.get(quantityCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyProductStock> getProductsVariationsStock() {
        String cacheKey = "productsvariationsstockbyhandlingdays.json";
        String url = "https://api.bigbuy.eu/rest/catalog/productsvariationsstockbyhandlingdays.json";
        Function<Supplier<InputStream>, List<BigBuyProductStock>> deserializerFunction = deserializer::getBigBuyProductStock;

        return this.get(quantityCacheDuration, cacheKey, deserializerFunction, url);
    }


    /**
     * Builds two callbacks and lets the cache service decide when to run them. contentSupplier
     * streams the HTTP response body into whatever consumer the cache service supplies, and
     * cacheItemDeserializer turns a cached stream into T. Only OriginUnauthorizedException escapes
     * the download. Every other failure is logged and swallowed, so the cache service gets no
     * fresh content from that attempt.
     */
    private <T> T get(Duration cacheDuration, String cacheKey, Function<Supplier<InputStream>, T> deserializerFunction, String url)
            throws OriginUnauthorizedException {
        // Binds cacheKey so that a parse failure can remove and dump that exact entry.
        Function<InputStream, T> cacheItemDeserializer = (InputStream is) -> deserializeCacheItem(cacheKey, is, deserializerFunction);

        Consumer<Consumer<InputStream>> contentSupplier = isConsumer -> {
            try {
                this.bigbuyRestEndpoint.get(url, entity -> {
                    try {
                        // The response body is closed as soon as the consumer returns, so the
                        // consumer must finish reading inside accept. An IOException from getting
                        // or closing the stream is rethrown unchecked and lands in the
                        // RuntimeException branch below.
                        try (InputStream is = entity.getContent()) {
                            isConsumer.accept(is);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (OriginUnauthorizedException oue) {
                throw oue;
            } catch (BigBuyTooManyRequest re){
                log.warn("BigBuyTooManyRequest: {}. we will use an old file if present",re.getMessage());
            } catch (RuntimeException re) {
                if (re.getCause() instanceof HttpHostConnectException hhce && hhce.getMessage().contains("Connection timed out")) {
                    log.warn("HttpHostConnectException: Connection timed out while loading from bigbuy for {} with message: {}. We will use an old file if present",
                            cacheKey,
                            hhce.getMessage());
                } else if (re.getCause() instanceof ConnectTimeoutException cte) {
                    log.warn("ConnectTimeoutException: while loading from bigbuy for {} with message: {}. We will use an old file if present",
                            cacheKey,
                            cte.getMessage());
                } else if (re.getCause() instanceof SocketTimeoutException ste) {
                    log.warn("SocketTimeoutException: while loading from bigbuy for {} with message: {}. We will use an old file if present",
                            cacheKey,
                            ste.getMessage());
                } else if (re.getCause() instanceof IllegalStateException ise) {
                    // Status codes are found by substring match on the message, tested in order
                    // 504, 409, 400. A message containing both 409 and 400 therefore takes the 409
                    // branch.
                    if (ise.getMessage().contains("504 Gateway Time-out")) {
                        log.warn("504 Gateway Time-out: while loading from bigbuy for {} with message: {}. We will use an old file if present",
                                cacheKey,
                                ise.getMessage());
                    } else if (ise.getMessage().contains("409")) {
                        log.warn("409 Conflict: while loading from bigbuy for {} with message: {}. We will use an old file if present",
                                cacheKey,
                                ise.getMessage());
                    }else if (ise.getMessage().contains("400")) {
                        log.error("400: while loading from bigbuy for {} with message: {}. We will use an old file if present",
                                cacheKey,
                                ise.getMessage());
                    } else {
                        log.error("Error loading from bigbuy for " + cacheKey + ". We will use an old file if present", re);
                    }

                } else {
                    log.error("Error loading from bigbuy for " + cacheKey + ". We will use an old file if present", re);
                }
            }

        };

        // The value returned is whatever the cache service yields after running the two callbacks.
        return this.cacheService.getOrInsertInCache(cacheDuration, cacheKey, cacheItemDeserializer, contentSupplier);
    }

    /**
     * Runs the list deserializer on one cached stream; the supplier returns that same stream each
     * time, and the deserializer closes it. On any parse error, the entry is removed from the
     * cache. If the cache service hands over a stream for it, that stream is copied to a new temp
     * file named after the key. The original error is then rethrown, wrapped with the key.
     */
    private <T> T deserializeCacheItem(String cacheKey, InputStream is, Function<Supplier<InputStream>, T> deserializerFunction) {
        try {
            return deserializerFunction.apply(() -> is);
        } catch (Exception e) {
            try {
                this.cacheService.remove(cacheKey, _is -> {
                    // A null stream means the cache had no content for this key, so there is
                    // nothing to dump.
                    if (_is == null) {
                        log.error("Cached item for {} not found", cacheKey);
                        return;
                    }
                    Path tempFile = null;
                    try {
                        // createTempFile inserts a unique part between prefix and suffix, so each
                        // failure gets its own file, and nothing here deletes it.
                        tempFile = Files.createTempFile("BigButRestClient_error_json_" + cacheKey + "_", ".json");
                        // REPLACE_EXISTING is needed because createTempFile has already created
                        // the empty file. Without it, the copy would fail with
                        // FileAlreadyExistsException.
                        Files.copy(_is,
                                tempFile, // where to write
                                StandardCopyOption.REPLACE_EXISTING); // overwrite existing file
                    } catch (Exception ee) {
                        log.error("for {} error writing content onto {}", cacheKey, tempFile, ee);
                    }
                });
            } catch (RuntimeException re) {
                // Failures while removing are only logged, so the parse error below is still the
                // one thrown.
                log.warn("error while removing cacheKey {} from cache", cacheKey, re);
            }

            String error = "error during read of cacheItem " + cacheKey;
            throw new RuntimeException(error, e);
        }

    }

    @Override
    public List<BigBuyProductInformationLite> getProductsInformationLite(String isoCode) {
        // The language code goes into both key and query, so each language is cached separately;
        // for example, isoCode "en" gives key "en_productsinformation.json".
        String cacheKey = isoCode + "_productsinformation.json";
        String url = "https://api.bigbuy.eu/rest/catalog/productsinformation.json?isoCode=" + isoCode;
        Function<Supplier<InputStream>, List<BigBuyProductInformationLite>> deserializerFunction = deserializer::getProductsInformationLite;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyProductImages> getProductsImages() {
        String cacheKey = "productsimages.json";
        String url = "https://api.bigbuy.eu/rest/catalog/productsimages.json";
        Function<Supplier<InputStream>, List<BigBuyProductImages>> deserializerFunction = deserializer::getProductsImages;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyProductVariation> getProductsVariations() {
        String cacheKey = "productsvariations.json";
        String url = "https://api.bigbuy.eu/rest/catalog/productsvariations.json";
        Function<Supplier<InputStream>, List<BigBuyProductVariation>> deserializerFunction = deserializer::getProductsVariations;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyAttributeGroup> getAttributeGroups(String isoCode) {
        String cacheKey = isoCode + "_attributegroups.json";
        String url = "https://api.bigbuy.eu/rest/catalog/attributegroups.json?isoCode=" + isoCode;
        Function<Supplier<InputStream>, List<BigBuyAttributeGroup>> deserializerFunction = deserializer::getAttributeGroup;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyVariation> getVariations() {
        String cacheKey = "variations.json";
        String url = "https://api.bigbuy.eu/rest/catalog/variations.json";
        Function<Supplier<InputStream>, List<BigBuyVariation>> deserializerFunction = deserializer::getVariations;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyAttributeLite> getAttributes(String isoCode) {
        String cacheKey = isoCode + "_attributes.json";
        String url = "https://api.bigbuy.eu/rest/catalog/attributes.json?isoCode=" + isoCode;
        Function<Supplier<InputStream>, List<BigBuyAttributeLite>> deserializerFunction = deserializer::getAttributes;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    @Override
    public List<BigBuyProductCategory> getProductsCategories() {
        String cacheKey = "productscategories.json";
        String url = "https://api.bigbuy.eu/rest/catalog/productscategories.json";
        Function<Supplier<InputStream>, List<BigBuyProductCategory>> deserializerFunction = deserializer::getProductsCategories;

        return this.get(defaultCacheDuration, cacheKey, deserializerFunction, url);
    }

    /**
     * Builds CSV rows for the products listed under one category, in one language. It starts from
     * the category rows and narrows the candidate ids at each lookup. First come the ids in the
     * category, then those with a stock entry, then those whose product record's own category is
     * among its kept category rows. Information, images, variations, variation stock and variation
     * attributes are loaded only for the survivors, while attributes and groups are loaded whole.
     * Collectors.toMap throws IllegalStateException if any of these lists repeats an id.
     */
    @Override
    public List<BigBuyProductCsv> loadProductsForCategory(int category, String isoCode) {
        List<BigBuyProductCategory> productsCategories = getProductsCategories();


        // LinkedHashSet drops repeated product ids but keeps category-list order.
        Collection<Integer> productsToLoad = productsCategories.stream()
                .filter(pc -> pc.getCategory() == category)
                .map(BigBuyProductCategory::getProduct)
                .collect(Collectors.toCollection(LinkedHashSet::new));


        // Products with no stock entry drop out here, since the grouping below filters on this
        // map's keys.
        Map<Integer, Integer> mapProductToQuantity = this.getProductsStock()
                .stream()
                .filter(pstock -> productsToLoad.contains(pstock.getId()))
                .collect(Collectors.toMap(BigBuyProductStock::getId, BigBuyProductStock::getQuantity));


        // For each stocked product, keeps its category rows from the target category's position
        // onward, sorted by position, at most three. For example, rows at positions 1 (another
        // category), 2 (target), 3, 4 and 5 keep positions 2, 3 and 4. If no row matches the
        // target, all of the product's rows stay.
        Map<Integer, List<BigBuyProductCategory>> mapProductToCategories = productsCategories.stream()
                .filter(pc -> mapProductToQuantity.keySet().contains(pc.getProduct()))
                .collect(Collectors.groupingBy(BigBuyProductCategory::getProduct, Collectors.collectingAndThen(Collectors.toList(), l -> {
                    Optional<BigBuyProductCategory> first = l.stream().filter(pc -> pc.getCategory() == category).findFirst();
                    if (first.isPresent()) {
                        int pos = first.get().getPosition();
                        List<BigBuyProductCategory> res = l.stream()
                                .filter(pc -> pc.getPosition() >= pos)
                                .sorted(Comparator.comparing(BigBuyProductCategory::getPosition))
                                .limit(3)
                                .collect(Collectors.toList());
                        return res;
                    } else {
                        return l;
                    }
                })));

        // Drops this method's reference to the full category list before the remaining lists are
        // loaded.
        productsCategories = null;

        Set<Integer> productIdsToLoad = new LinkedHashSet<>(mapProductToCategories.keySet());
        // A product survives only if its own category field matches one of its kept category rows.
        // The survivors then replace productIdsToLoad, whose order now follows this map's key set
        // rather than the category list.
        Map<Integer, BigBuyProductLite> mapProductIdToProductLite = this.getProductsLite().stream()
                .filter(p -> mapProductToCategories.containsKey(p.getId()))
                .filter(p -> mapProductToCategories.get(p.getId()).stream().anyMatch(pc -> pc.getCategory() == p.getCategory()))
                .filter(p -> productIdsToLoad.contains(p.getId()))
                .collect(Collectors.toMap(BigBuyProductLite::getId, Function.identity()));
        productIdsToLoad.clear();
        productIdsToLoad.addAll(mapProductIdToProductLite.keySet());

        // Information, images and variations are filtered to the survivors. A product missing from
        // the first two is skipped in the loop below.
        Map<Integer, BigBuyProductInformationLite> mapProductIdToProductInformationLite = this.getProductsInformationLite(isoCode).stream()
                .filter(pi -> productIdsToLoad.contains(pi.getId()))
                .collect(Collectors.toMap(BigBuyProductInformationLite::getId, Function.identity()));

        Map<Integer, BigBuyProductImages> mapProductIdToProductImage = this.getProductsImages().stream()
                .filter(pi -> productIdsToLoad.contains(pi.getId()))
                .collect(Collectors.toMap(BigBuyProductImages::getId, Function.identity()));

        Map<Integer, List<BigBuyProductVariation>> mapProductToVariations = this.getProductsVariations().stream()
                .filter(pv -> productIdsToLoad.contains(pv.getProduct()))
                .collect(Collectors.groupingBy(BigBuyProductVariation::getProduct));

        // Gathers the variation ids of all surviving products, so variation stock and attributes
        // can be narrowed the same way.
        Set<Integer> productsVariationsToLoad = mapProductToVariations.entrySet().stream()
                .map(e -> e.getValue()).flatMap(l -> l.stream())
                .map(BigBuyProductVariation::getId).collect(Collectors.toSet());

        Map<Integer, Integer> mapProductVariationToQuantity = this.getProductsVariationsStock().stream()
                .filter(pvs -> productsVariationsToLoad.contains(pvs.getId()))
                .collect(Collectors.toMap(BigBuyProductStock::getId, BigBuyProductStock::getQuantity));

        Map<Integer, List<Integer>> mapProductVariationsToIdAttributes = this.getVariations().stream()
                .filter(v -> productsVariationsToLoad.contains(v.getId()))
                .collect(Collectors.toMap(BigBuyVariation::getId, BigBuyVariation::getAttributes));

        // Attributes and groups are not filtered; they are looked up by id for each variation.
        Map<Integer, BigBuyAttributeLite> mapIdAttributeToAttribute = this.getAttributes(isoCode).stream()
                .collect(Collectors.toMap(BigBuyAttributeLite::getId, Function.identity()));
        Map<Integer, BigBuyAttributeGroup> mapIdAttributeGroupToAttributeGroup = this.getAttributeGroups(isoCode).stream()
                .collect(Collectors.toMap(BigBuyAttributeGroup::getId, Function.identity()));

        List<BigBuyProductCsv> res = new ArrayList<>(productIdsToLoad.size());
        // Each map entry is removed as it is used. A product missing its record, information or
        // images is skipped with a warning.
        for (Integer pId : productIdsToLoad) {
            BigBuyProductLite productLite = mapProductIdToProductLite.remove(pId);
            if(productLite == null){
                log.warn("BigBuy product {} found on productscategory list but not on products list",pId);
                continue;
            }
            BigBuyProductInformationLite productInformationLite = mapProductIdToProductInformationLite.remove(pId);
            if (productInformationLite == null) {
                log.warn("BigBuy product {}-{}. Unable to found productInformation", pId, productLite.getSku());
                continue;
            }

            BigBuyProductImages productImages = mapProductIdToProductImage.remove(pId);
            if (productImages == null) {
                log.warn("BigBuy product {}-{}. Unable to found productImages", pId, productLite.getSku());
                continue;
            }
            List<BigBuyProductCategory> categories = mapProductToCategories.remove(pId);

            BigBuyProductAggregate productAggragate =
                    new BigBuyProductAggregate(productLite,
                            productInformationLite,
                            categories,
                            productImages);

            // A product without variations gets one row with the product-level quantity. Only a
            // missing quantity skips it; a zero quantity is logged and the row is still added.
            if (productLite.isAttributes() == false) {
                Integer quantity = mapProductToQuantity.get(pId);
                if (quantity == null) {
                    log.warn("BigBuy product {}-{}. Unable to found quantity", pId, productLite.getSku());
                    continue;
                }

                if (quantity == 0) {
                    log.info("BigBuy product {}-{}. Skipped for quantity 0", pId, productLite.getSku());
                }
                res.add(new BigBuyProductCsvImpl(productAggragate, quantity));
                continue;
            }

            // A product with variations yields one row for each variation that has a stock entry.
            // The product-level quantity is not used here.
            List<BigBuyProductVariation> productVariations = mapProductToVariations.remove(pId);
            if (productVariations == null) {
                log.warn("BigBuy product {}-{}. Unable to found variations", pId, productLite.getSku());
                continue;
            }

            for (BigBuyProductVariation productVariation : productVariations) {
                // Because the quantity is removed, a variation id listed under two products gets a
                // row only under the first one.
                Integer quantity = mapProductVariationToQuantity.remove(productVariation.getId());
                if (quantity == null) {
                    log.warn("BigBuy product {}-{} variation {}-{}. Unable to found quantity", pId, productLite.getSku(), productVariation.getId(), productVariation.getSku());
                    continue;
                }

                if (quantity == 0) {
                    log.info("BigBuy product {}-{} variation {}-{}. Skipped for quantity 0", pId, productLite.getSku(), productVariation.getId(), productVariation.getSku());
                }

                List<Integer> list = mapProductVariationsToIdAttributes.get(productVariation.getId());
                if (list == null) {
                    log.warn("BigBuy product {}-{} variation {}-{}. Unable to found variations attributes", pId, productLite.getSku(), productVariation.getId(), productVariation.getSku());
                    // A variation without attribute data still gets a row, with all four attribute
                    // slots empty.
                    list = new ArrayList<Integer>();
                }

                // Only the first two attribute ids are used. Each resolves to its group name
                // followed by its attribute name, or to nothing if the attribute or its group is
                // unknown. The flat list therefore holds 0, 2 or 4 entries.
                List<String> attributesWrongOrder = list.stream().limit(2)
                        .flatMap(idAttribute -> {
                            BigBuyAttributeLite attribute = mapIdAttributeToAttribute.get(idAttribute);
                            if (attribute == null) {
                                log.warn("BigBuy product {}-{} variation {}-{}. Unable to found attribute {}", pId, productLite.getSku(), productVariation.getId(), productVariation.getSku(), idAttribute);
                                return new ArrayList<String>().stream();
                            }

                            BigBuyAttributeGroup attributeGroup = mapIdAttributeGroupToAttributeGroup.get(attribute.getAttributeGroup());
                            if (attributeGroup == null) {
                                log.warn("BigBuy product {}-{} variation {}-{}. Unable to found attribute group {}", pId, productLite.getSku(), productVariation.getId(), productVariation.getSku(), attribute.getAttributeGroup());
                                return new ArrayList<String>().stream();
                            }
                            return Arrays.asList(attributeGroup.getName(), attribute.getName()).stream();
                        })
                        .collect(Collectors.toList());

                // Group names go to positions 0 and 1, attribute names to positions 2 and 3
                List<String> attributes = new ArrayList<String>();
                attributes.add("");
                attributes.add("");
                attributes.add("");
                attributes.add("");

                // Example: ids resolving to [Color, Red, Size, M] give [Color, Size, Red, M]. If
                // the first attribute is unknown, the second pair moves into slots 0 and 2. With a
                // single pair, slots 1 and 3 stay empty.
                if (attributesWrongOrder.size() >= 2) {
                    attributes.set(0, attributesWrongOrder.get(0));
                    attributes.set(2, attributesWrongOrder.get(1));
                }
                if (attributesWrongOrder.size() >= 4) {
                    attributes.set(1, attributesWrongOrder.get(2));
                    attributes.set(3, attributesWrongOrder.get(3));
                }

                BigBuyProductVariationAggregate productVariationAggregate =
                        new BigBuyProductVariationAggregate(productVariation, attributes);

                res.add(new BigBuyProductCsvVariationImpl(productAggragate, productVariationAggregate, quantity));
            }
        }

        return res;
    }

    /**
     * Concatenates product stock and variation stock into one list, product rows first. Both lists
     * are read through the cache with quantityCacheDuration.
     */
    public List<BigBuyProductStockCsv> loadBigBuyProductStockCsv() {
        List<BigBuyProductStockCsv> res = new ArrayList<>();
        res.addAll(this.getProductsStock().stream().map(ps -> new BigBuyProductStockCsv(ps)).collect(Collectors.toList()));
        res.addAll(this.getProductsVariationsStock().stream().map(pvs -> new BigBuyProductStockCsv(pvs)).collect(Collectors.toList()));
        return res;

    }
}
