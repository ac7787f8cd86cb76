/*
 * Computes marketplace listing prices and resolves channel categories for one company, delegating
 * the price arithmetic to ListingPriceCalculator. Each pricing entry point reads the listing's
 * prices and locked fields, builds an optional Shipping, resolves a catalog-to-channel
 * CurrencyRate and a lazily computed billing country, then runs the calculator and writes its
 * result back onto the listing and product. Database lookups go through Guava LoadingCaches
 * without size or time limits, so every marketplace, country, currency, rate and category row is
 * read at most once per instance unless prefilled. All trace criteria go to a shared TracePrice,
 * which is a no-op until setTracePrice replaces it.
 */
package com.veldeza.common.pricing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.listing.ListingEntity;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.listing.TracePriceNoop;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.ListingPriceB2B;
import com.veldeza.common.model.json.MarkupB2bSetting;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.product.ProductChannelCategory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Holds unbounded per-instance caches, so an instance reflects database rows as they were first
 * read; a new instance is needed to see later changes.
 */
public class ListingPriceCalculatorService {

    /**
     * The company is only read for its country when choosing the billing country of Amazon
     * channels.
     */
    public ListingPriceCalculatorService(MasterRWBaseDao srMasterBaseDao_rw,
            CompanyBaseDao companyBaseDao,
            Company company) {
        this.srMasterBaseDao_rw = srMasterBaseDao_rw;
        this.companyBaseDao = companyBaseDao;
        this.company = company;
    }

    /**
     * Replaces the tracer for every later price calculation, billing-country choice and category
     * lookup made by this instance.
     */
    public void setTracePrice(TracePrice tp) {
        this.tp = tp;
    }

    /**
     * Returns the cached currency rate from the catalog currency to the channel currency.
     */
    public CurrencyRate getRateFromCatalogToChannel(Long idCatalog, Long idChannel) {
        // Shares the cache used by the markup methods, so a rate fetched here is reused by later
        // pricing of the same catalog and channel.
        return cacheCurrencyRate.getUnchecked(new CurrencyCacheEntry(idCatalog, idChannel));
    }

    /**
     * Calculates the standard markup and writes it onto the listing and product in place, so
     * calling it twice on the same entity compounds the currency step below.
     */
    public void applyListingMarkup(/* input */ ListingEntity listingEntity,
            MarkupSetting markupSetting,
            ShopCatalogSetting shopCatalogSetting,
            ShippingSetting shippingSetting,
            Channel_category channelCategory) {
        Listing l = listingEntity.getListing();
        Product p = listingEntity.getProduct().getProduct();
        Channel channel = listingEntity.getChannel();

        // The cache key pairs the product's catalog with the listing's channel, since the rate
        // depends on both currencies.
        CurrencyRate currencyRate = cacheCurrencyRate
                .getUnchecked(new CurrencyCacheEntry(p.getCatalog(), channel.getId()));

        var result = calculateListingMarkup(listingEntity, markupSetting, shopCatalogSetting, shippingSetting,
                channelCategory, currencyRate);

        // The result is applied before tracing, so the trace describes the values just written.
        result.applyTo(l, p);
        result.traceComposition(l, p, tp);

        // apply change currency
        if (p.getPrice6() > 0d && currencyRate.rate() > 0d) {
            // Runs after the result is applied and multiplies price6 in place, e.g. 10.0 with rate
            // 1.2 becomes 12.0; a zero rate or a non-positive price6 leaves it unchanged.
            p.setPrice6(p.getPrice6() * currencyRate.rate());
        }
    }

    /**
     * Builds the calculator inputs without writing anything, so callers can inspect the result
     * before applying it; the rate is passed in rather than looked up.
     */
    public IMarkupCalculatorResult calculateListingMarkup(/* input */ ListingEntity listingEntity,
            MarkupSetting markupSetting,
            ShopCatalogSetting shopCatalogSetting,
            ShippingSetting shippingSetting,
            Channel_category channelCategory,
            CurrencyRate currencyRate) {
        Listing l = listingEntity.getListing();
        Set<String> fieldsLock = listingEntity.getFieldsLock();
        Product p = listingEntity.getProduct().getProduct();

        // input
        var price = l.getPrice();

        // An "insert" action or a missing lowest price both start from 0.0, so a new listing never
        // inherits a stored lowest price.
        var price_no_shipping = l.getPrice_noshipping();
        var lowest_price = "insert".equals(l.getAction()) ? 0.0d
                : l.getLowest_price() == null ? 0.0d : l.getLowest_price();

        // Empty when there is no shipping setting, no detail rows, or no positive shipping price
        // on the listing.
        Optional<Shipping> shipping = buildShipping(l, shippingSetting, currencyRate);
        // Memoized, so the billing-country lookup and its trace criterion happen at most once, and
        // only if the calculator asks for it.
        Supplier<Loc_country> billingCountry = Suppliers.memoize(() -> getBillingCountry(listingEntity));

        Channel channel = listingEntity.getChannel();

        var catalogCurrency = currencyRate.catalogCurrency;
        var marketplaceChannelCurrency = currencyRate.marketplaceChannelCurrency();

        ListingPriceCalculator listingPriceCalculator = new ListingPriceCalculator(
                channel,
                billingCountry,
                l,
                shipping,
                price,
                price_no_shipping,
                lowest_price,
                fieldsLock,
                /* rate */currencyRate.rate(),
                catalogCurrency,
                marketplaceChannelCurrency);

        // call calculate
        return listingPriceCalculator.calculate(p, markupSetting, shopCatalogSetting, channelCategory, tp);
    }

    /**
     * B2B variant: reads its input prices from the listing's price_b2b JSON instead of the
     * listing's own price fields, then runs the standard calculation followed by the B2B step.
     */
    public void applyListingMarkupB2B(/* input */ ListingEntity listingEntity,
            MarkupB2bSetting markupSetting,
            ShopCatalogSetting shopCatalogSetting,
            ShippingSetting shippingSetting,
            Channel_category channelCategory) {
        Listing l = listingEntity.getListing();
        Product p = listingEntity.getProduct().getProduct();

        // input
        ListingPriceB2B listingPriceB2B;
        try {
            // Any JSON mapping failure is rethrown unchecked with the listing id, which stops the
            // B2B pricing of this listing.
            listingPriceB2B = new ObjectMapper().treeToValue(l.getPrice_b2b(), ListingPriceB2B.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("unable to parse price_b2b for listing " + l.getId(), e);
        }

        var price = listingPriceB2B.getPrice(); // always in price_b2b
        var price_no_shipping = listingPriceB2B.getPrice_noshipping();
        // As in the standard path, an "insert" action resets the lowest price to 0.0; otherwise
        // the value stored in price_b2b is used.
        var lowest_price = "insert".equals(l.getAction()) ? 0.0 : listingPriceB2B.getLowest_price();

        var channel = listingEntity.getChannel();

        CurrencyRate currencyRate = cacheCurrencyRate
                .getUnchecked(new CurrencyCacheEntry(p.getCatalog(), channel.getId()));

        Optional<Shipping> shipping = buildShipping(l, shippingSetting, currencyRate);

        // price is not locked for the b2b calculation
        Set<String> fieldsLockB2b = new HashSet<>(listingEntity.getFieldsLock());
        // A copy of the lock set is edited so the B2B calculation can recompute price while the
        // entity's own lock set stays untouched.
        fieldsLockB2b.remove("price");

        // currency
        var catalogCurrency = currencyRate.catalogCurrency;
        var marketplaceChannelCurrency = currencyRate.marketplaceChannelCurrency();

        // prepare for calculation
        Supplier<Loc_country> billingCountry = Suppliers.memoize(() -> getBillingCountry(listingEntity));
        // Receives the same kind of inputs as the standard path, but with the B2B prices and the
        // reduced lock set.
        ListingPriceCalculator listingPriceCalculator = new ListingPriceCalculator(
                channel,
                billingCountry,
                l,
                shipping,
                price,
                price_no_shipping,
                lowest_price,
                fieldsLockB2b,
                /* rate */currencyRate.rate(),
                catalogCurrency,
                marketplaceChannelCurrency);

        // call calculate
        var result = listingPriceCalculator.calculate(p, markupSetting, shopCatalogSetting, channelCategory, tp);

        // call calculateB2B
        IMarkupCalculatorResultB2B resultB2B = listingPriceCalculator.calculateB2B(result, markupSetting);

        // apply resultB2B.applyTo
        resultB2B.applyTo(l, p, tp);
        // The B2B result is applied first, then the base result's composition is traced; unlike
        // applyListingMarkup, no price6 conversion follows.
        result.traceComposition(l, p, tp);
    }

    /**
     * Reads master tables: marketplace, loc_country, channel, channel_category and currency rates.
     */
    private final MasterRWBaseDao srMasterBaseDao_rw;
    /**
     * Reads company tables: shop_category_map and catalog.
     */
    private final CompanyBaseDao companyBaseDao;

    private final Company company;

    /**
     * Starts as a no-op tracer, so criteria are discarded until setTracePrice is called.
     */
    private TracePrice tp = TracePriceNoop.instance();

    /**
     * Keyed by marketplace id; the loader returns the DAO item directly, unlike the category
     * caches that wrap results in Optional.
     */
    private LoadingCache<Long, Marketplace> marketplace_cache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(marketplace_id -> this._loadMarketplace(marketplace_id)));

    private LoadingCache<String, Loc_country> loc_country_cache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(iso_alpha3 -> this._loadLocCountry(iso_alpha3)));

    /**
     * Wraps results in Optional because a Guava loader may not return null; an empty Optional also
     * caches the miss, so a missing mapping is not queried again.
     */
    private LoadingCache<ProductCategoryKey, Optional<Shop_category_map>> shop_category_map_cache = CacheBuilder
            .newBuilder()
            .build(CacheLoader.from(k -> Optional.ofNullable(_getShop_category_map(k))));

    /**
     * Misses are cached as empty Optionals, and prefillChannelCategories can overwrite them with
     * put.
     */
    private LoadingCache<ChannelCategoryKey, Optional<Channel_category>> cacheChannelCategory = CacheBuilder
            .newBuilder()
            .build(CacheLoader.from(k -> Optional.ofNullable(_loadChannelCategory(k))));

    /**
     * Keyed by catalog and channel ids; the two currency caches below let different pairs share
     * the same per-catalog and per-channel currency reads.
     */
    private LoadingCache<CurrencyCacheEntry, CurrencyRate> cacheCurrencyRate = CacheBuilder.newBuilder()
            .build(CacheLoader.from(k -> loadCurrencyRate(k)));

    private LoadingCache<Long, String> cacheCatalogCurrency = CacheBuilder.newBuilder()
            .build(CacheLoader.from(k -> loadCatalogCurrency(k)));

    private LoadingCache<Long, String> cacheChannelCurrency = CacheBuilder.newBuilder()
            .build(CacheLoader.from(k -> loadChannelCurrency(k)));

    private Marketplace _loadMarketplace(Long marketplace_id) {
        return srMasterBaseDao_rw.getItem(marketplace_id, Marketplace.class);
    }

    /**
     * Chooses the country whose VAT applies to fees and records the choice in the trace;
     * protected, so subclasses can change the choice.
     */
    protected Loc_country getBillingCountry(ListingEntity listingEntity) {
        Channel channel = listingEntity.getChannel();
        Marketplace marketplace = marketplace_cache.getUnchecked(channel.getMarketplace());

        Loc_country billingCountry;
        // Only an Amazon marketplace considers the company's own country; every other marketplace
        // uses the channel's billing country.
        if (marketplace.getCode().equals("Amazon")) {
            String companyCountry = Strings.isNullOrEmpty(
                    company.getCountry())
                            ? "ITA" // default, company has no country
                            : company.getCountry();

            // Company countries in this set are used directly; for example, a company in "FRA"
            // gets FRA's VAT, while one in "USA" falls back to the channel's billing country.
            Set<String> setCountry = Set.of("DEU", "FRA", "ITA", "ESP", "GBR", "NLD", "POL", "BEL", "SWE");
            if (setCountry.contains(companyCountry)) {
                billingCountry = loc_country_cache.getUnchecked(companyCountry);
                tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                        "tp_criteria for amazon fees vat: for company in country _country_  we use company country with vat _vat_",
                        "_country_", companyCountry, "_vat_", billingCountry.getVat());
            } else {
                billingCountry = loc_country_cache.getUnchecked(channel.getBilling_country());
                tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                        "tp_criteria for amazon fees vat: for company in country _companycountry_  we use amazon billing country _country_ with vat _vat_",
                        "_companycountry_", companyCountry, "_country_", channel.getBilling_country(), "_vat_",
                        billingCountry.getVat());
            }
        } else {
            // Non-Amazon channels always use the channel billing country, whatever the company
            // country.
            billingCountry = loc_country_cache.getUnchecked(channel.getBilling_country());
            tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                    "tp_criteria for fees vat: we use marketplace billing country _country_ with vat _vat_",
                    "_country_", channel.getBilling_country(), "_vat_", billingCountry.getVat());
        }
        return billingCountry;
    }

    private Loc_country _loadLocCountry(String iso_alpha3) {
        // Takes the first loc_country row whose ISO alpha-3 code matches.
        MapSqlParameterSource params = new MapSqlParameterSource(Map.of("iso_alpha3", iso_alpha3));
        final var billingCountry = srMasterBaseDao_rw.getQueryItem(
                /*
                 * language=MySQL
                 */
                " select *  from loc_country  where iso_alpha_3 = :iso_alpha3  limit 1",
                Loc_country.class,
                params);

        return billingCountry;
    }

    /**
     * Loads the first shop_category_map row for the shop catalog whose three category columns
     * match the key with LIKE; the key values are already trimmed and lowercased.
     */
    private Shop_category_map _getShop_category_map(ProductCategoryKey key) {
        MapSqlParameterSource params = new MapSqlParameterSource(Map.of("shop_catalog", key.shop_catalog(),
                "catalog_category1", key.cat1(),
                "catalog_category2", key.cat2(),
                "catalog_category3", key.cat3()));

        final var shopCategoryMap = companyBaseDao.getQueryItem(
        /*
         * language=MySQL
         */
                " select *  from shop_category_map  where shop_catalog=:shop_catalog    and catalog_category1 like :catalog_category1    and catalog_category2 like :catalog_category2    and catalog_category3 like :catalog_category3  limit 1",
                Shop_category_map.class,
                params);

        return shopCategoryMap;
    }

    /**
     * Builds the key from the listing's shop catalog and product categories, so it shares cached
     * entries with the other lookups and with prefillShopCategoryMap.
     */
    public Optional<Shop_category_map> loadShopCategoryMapFromProduct(
            ListingEntity listingEntity) {
        return shop_category_map_cache.getUnchecked(new ProductCategoryKey(listingEntity));
    }

    public Optional<Shop_category_map> loadShopCategoryMapFromShopCatalogAndProduct(Long shop_catalog, Product p) {
        return shop_category_map_cache.getUnchecked(new ProductCategoryKey(shop_catalog, p));
    }

    /**
     * Resolves the channel category id by priority: forced shop mapping, locked listing value,
     * product's category for the shop's channel, then shop mapping. It returns "" when no source
     * gives a value and null when a step throws, so callers must tell these apart.
     */
    public String getProductCategory_id(ListingEntity listingEntity, ShopCatalogSetting shopCatalogSetting) {
        try {
            // A null flag counts as false, so forcing only happens when the setting is explicitly
            // true.
            if (Boolean.TRUE.equals(shopCatalogSetting.getSkip_product_channel_categories())) {
                Optional<Shop_category_map> shopCategoryMap = loadShopCategoryMapFromProduct(listingEntity);
                if (shopCategoryMap.isEmpty()) {
                    tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                            "tp_criteria channel_category source: _value1_",
                            "_value1_", "unable to FORCE category map");
                    return "";
                }
                tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                        "tp_criteria channel_category source: _value1_",
                        "_value1_", "FORCING shop_category_map");
                return shopCategoryMap.get().getChannel_category();
            }

            // check listing
            {
                // The listing's own category wins only when the field is locked and non-empty; an
                // unlocked value is ignored.
                if (listingEntity
                        .getFieldsLock()
                        .contains("channel_category")
                        && !Strings.isNullOrEmpty(listingEntity.getChannel_category())) {
                    tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                            "tp_criteria channel_category source: _value1_",
                            "_value1_", "listing");
                    return listingEntity.getChannel_category();
                }
            }

            // check product
            Long channel = listingEntity.getShop().getChannel();
            // emptyToNull turns an empty category id into an absent one, so a blank product
            // category falls through to the shop mapping.
            var categoryId = listingEntity.getProduct().getProductChannelCategories()
                    .getProductChannelCategoryByChannel(channel)
                    .map(ProductChannelCategory::getCategory_id)
                    .map(Strings::emptyToNull);

            if (categoryId.isPresent()) {
                tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                        "tp_criteria channel_category source: _value1_",
                        "_value1_", "product");
                return categoryId.get();
            }

            // check shop_category_map

            final var shopCategoryMap = shop_category_map_cache.getUnchecked(new ProductCategoryKey(
                    listingEntity.getShopCatalog().getId(),
                    listingEntity.getProduct().getProduct()));

            // Without a mapping, the empty string is returned and traced rather than an error
            // recorded.
            if (shopCategoryMap.isEmpty()) {
                tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                        "tp_criteria channel_category source: _value1_",
                        "_value1_", "unable to found category map");
                return "";
            }
            tp.addCriteria(CommonCore.TRANSLATION_CONTEXT,
                    "tp_criteria channel_category source: _value1_",
                    "_value1_", "shop_category_map");
            return shopCategoryMap.get().getChannel_category();
        } catch (Exception ex) {
            // Any exception, including cache loader failures, is recorded on the listing as error
            // CORE_CHANNEL_CATEGORY_01 with the full stack trace instead of being thrown.
            listingEntity.addError("error", "CORE_CHANNEL_CATEGORY_01",
                    "Unable to getListingChannelCategoryId: " + ex.getMessage() + "\n" +
                            Throwables.getStackTraceAsString(ex) + "\n");
            return null;
        }
    }

    /**
     * Looks up the category within the shop's channel; null means no channel_category row for that
     * pair.
     */
    public Channel_category getChannelCategory(String category_id, ListingEntity listingEntity) {
        Long idChannel = listingEntity.getShop().getChannel();
        Optional<Channel_category> channelCategory = cacheChannelCategory
                .getUnchecked(new ChannelCategoryKey(idChannel, category_id));
        if (channelCategory.isEmpty()) {
            return null;
        }
        return channelCategory.get();
    }

    private Channel_category _loadChannelCategory(ChannelCategoryKey key) {
        MapSqlParameterSource params = new MapSqlParameterSource(
                Map.of("channel", key.idChannel(),
                        "category_id", key.category_id()));
        // Takes the first channel_category row matching both channel and category id exactly.
        final var channelCategory = srMasterBaseDao_rw.getQueryItem(
        /*
         * language=MySQL
         */
                " select *  from channel_category  where channel=:channel    and category_id=:category_id  limit 1",
                Channel_category.class,
                params);

        return channelCategory;
    }

    /**
     * Returns empty unless a shipping setting with at least one detail exists and the listing
     * carries a positive shipping price.
     */
    private Optional<Shipping> buildShipping(Listing l, ShippingSetting shippingSetting, CurrencyRate currencyRate) {
        if (null == shippingSetting)
            return Optional.empty();

        if (shippingSetting
                .getDetails()
                .isEmpty())
            return Optional.empty();

        // withObjectProperty adds an empty shipping_fees object to extra_info when it is absent; a
        // missing shipping_price then reads as 0 and ends the method with empty.
        var price_shipping = l
                .getExtra_info()
                .withObjectProperty("shipping_fees")
                .path("shipping_price")
                .asDouble(0d);
        if (price_shipping <= 0f)
            return Optional.empty();

        // Only the first detail row is used, for its shipping-fee-in-product-price flag.
        ShippingSettingDetail shippingPrincipal = shippingSetting
                .getDetails()
                .get(0);

        var cost_shipping = l
                .getExtra_info()
                .withObjectProperty("shipping_fees")
                .path("shipping_cost")
                .asDouble(0d);

        // Only the cost is converted; for example, a cost of 5.0 with rate 1.1 becomes 5.5 when
        // the currencies differ, while the shipping price is passed on as read.
        if (cost_shipping > 0f && currencyRate != null)
            // apply rate
            if (!currencyRate.catalogCurrency().equals(currencyRate.marketplaceChannelCurrency())) {
                cost_shipping *= currencyRate.rate();
            }

        return Optional.of(new Shipping(
                price_shipping,
                cost_shipping,
                shippingPrincipal.getShipping_fee_in_product_price()));
    }

    /**
     * Cache key for shop category mappings; the canonical constructor normalizes categories so
     * keys built from products and from prefilled rows match.
     */
    public static record ProductCategoryKey(Long shop_catalog, String cat1, String cat2, String cat3) {
        ProductCategoryKey(ListingEntity le) {
            this(le.getShopCatalog().getId(), le.getProduct().getProduct());
        }

        /**
         * Each product category must be non-null, because the canonical constructor trims it.
         */
        public ProductCategoryKey(Long shop_catalog, Product p) {
            this(shop_catalog, p.getCatalog_category1(), p.getCatalog_category2(), p.getCatalog_category3());
        }

        // trim all, and lowercase
        public ProductCategoryKey(Long shop_catalog, String cat1, String cat2, String cat3) {
            this.shop_catalog = shop_catalog;
            // Trimming and lowercasing make " Shoes " and "shoes" the same key.
            this.cat1 = cat1.trim().toLowerCase();
            this.cat2 = cat2.trim().toLowerCase();
            this.cat3 = cat3.trim().toLowerCase();
        }
    }

    /**
     * Pairs channel id with category id so the same category id under different channels is cached
     * separately.
     */
    private static record ChannelCategoryKey(Long idChannel, String category_id) {
    }

    /**
     * The rate converts catalog amounts to channel amounts by multiplication; it is 1 when both
     * currencies are equal.
     */
    public static record CurrencyRate(String catalogCurrency, String marketplaceChannelCurrency, double rate) {

    }

    /**
     * Resolves both currencies through their caches and only asks CommonUtils for a rate when they
     * differ, e.g. EUR to EUR yields 1 without a rate query.
     */
    private @Nullable CurrencyRate loadCurrencyRate(@Nullable CurrencyCacheEntry k) {
        // from cacheCatalogCurrency, catalog -> currency
        var _catalogCurrency = cacheCatalogCurrency.getUnchecked(k.idCatalog());

        // from cacheChannelCurrency, channel -> currency
        var _marketplaceChannelCurrency = cacheChannelCurrency.getUnchecked(k.idChannel);

        if (_marketplaceChannelCurrency.equals(_catalogCurrency)) {
            // same currency: rate = 1
            return new CurrencyRate(_catalogCurrency, _marketplaceChannelCurrency, 1);
        }

        // rate from, to -> rate
        double _rate = CommonUtils.getCurrencyRate(srMasterBaseDao_rw,
                _catalogCurrency, _marketplaceChannelCurrency);

        return new CurrencyRate(_catalogCurrency, _marketplaceChannelCurrency, _rate);
    }

    private @Nullable String loadCatalogCurrency(@Nullable Long id_catalog) {
        // Reads the catalog's currency column from the company database.
        String _catalogCurrency = companyBaseDao.getQueryStringItem(
        /*
         * language=MySQL
         */
                " select currency  from catalog  where id=:catalog",
                new MapSqlParameterSource("catalog", id_catalog));

        // A null or empty catalog currency falls back to EUR, so the rate lookup always receives a
        // currency code.
        if (Strings.isNullOrEmpty(_catalogCurrency)) {
            // we can use default
            return "EUR";
        }

        return _catalogCurrency;
    }

    private @Nullable String loadChannelCurrency(@Nullable Long id_channel) {
        // Only the currency column is requested for the channel.
        Channel channel = srMasterBaseDao_rw.getItem(id_channel, Channel.class, List.of("currency"));
        // A channel without a currency also falls back to EUR, so two currency-less entries
        // compare equal and get rate 1.
        if (Strings.isNullOrEmpty(channel.getCurrency())) {
            // we can use default
            return "EUR";
        }
        return channel.getCurrency();
    }

    /**
     * Key for cacheCurrencyRate; record equality compares both ids.
     */
    private static record CurrencyCacheEntry(Long idCatalog, Long idChannel) {

    }

    /**
     * The map's keys are ignored; each entry is keyed by its own channel and category id, and put
     * replaces any cached miss.
     */
    public void prefillChannelCategories(Map<String, Channel_category> _channelCategories) {
        for (Channel_category channel_category : _channelCategories.values()) {
            {
                ChannelCategoryKey key = new ChannelCategoryKey(channel_category.getChannel(),
                        channel_category.getCategory_id());
                // A prefilled entry means later getChannelCategory calls for that pair never query
                // the database.
                cacheChannelCategory.put(key, Optional.of(channel_category));
            }
        }
    }

    /**
     * Seeds the mapping cache so getProductCategory_id can avoid per-product queries.
     */
    public void prefillShopCategoryMap(Collection<Shop_category_map> shop_category_map_list) {
        for (Shop_category_map shop_category_map : shop_category_map_list) {
            {
                // Goes through the normalizing constructor, so a row whose categories differ only
                // by case or surrounding spaces maps to the same key, and the later row replaces
                // the earlier.
                ProductCategoryKey key = new ProductCategoryKey(shop_category_map.getShop_catalog(),
                        shop_category_map.getCatalog_category1(),
                        shop_category_map.getCatalog_category2(),
                        shop_category_map.getCatalog_category3());

                // Overwrites any cached miss for the same key.
                shop_category_map_cache.put(key, Optional.of(shop_category_map));
            }
        }
    }

}
