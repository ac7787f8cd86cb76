package com.veldeza.marketplace.ebay;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.common.gpsr.GpsrContainer;
import com.veldeza.common.gpsr.GpsrProductSafety;
import com.veldeza.common.gpsr.GpsrResponsiblePerson;
import com.veldeza.common.gpsr.HazardPittogram;
import com.veldeza.common.gpsr.HazmatStatement;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.utils.SIMetrics;
import com.veldeza.marketplace.ChannelCategoryBundle;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.ebay.api.APIServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EbayListingBuilder {
    /**
     * Attribute names and values sent in the unmapped item specifics are cut to their first 65
     * characters; a 70-character name keeps characters 0 to 64.
     */
    private static final int MAX_LENGTH_NAMEVALUELIST = 65;

    /**
     * Supplies the channel's currency, two-letter country, country text and channel code, which
     * are read for Currency, the Country fallback, Location, Site and the weight rule.
     */
    private final CredentialBundle credentialBundle;
    /**
     * Holds the per-account flags read here: exclude the logo, always send discount price info,
     * send weight, send subtitle, upload hosted pictures and send unique image addresses.
     */
    private final EbayExtraInfo ebayExtraInfo;
    private final EbayCodes ebayCodes;
    /**
     * Markup appended to every description unless ebayExtraInfo asks to exclude it.
     */
    private final String listingSRLogo;
    /**
     * Emitted as the Version element after the Item element.
     */
    private final String apiVersion;
    /**
     * Used only by sendUrlToEps to upload an image to the hosted picture service.
     */
    private final APIServer restServer;

    public EbayListingBuilder(CredentialBundle credentialBundle, EbayExtraInfo ebayExtraInfo, EbayCodes ebayCodes, String listingSRLogo, String apiVersion, APIServer restServer) {
        this.credentialBundle = credentialBundle;
        this.ebayExtraInfo = ebayExtraInfo;
        this.ebayCodes = ebayCodes;
        this.listingSRLogo = listingSRLogo;
        this.apiVersion = apiVersion;
        this.restServer = restServer;
    }

    /**
     * Placeholder value written wherever a brand, MPN or EAN is empty, both in the item specifics
     * and in the product listing details.
     */
    protected String getUnavailableProductIdentifier() {
        return ebayCodes.getUnavailableProductIdentifier();
    }

    /**
     * Returns the concatenated elements rather than a full document; mapCountries_iso_2 turns the
     * shipped-from country into the Country value, and locCountryMap resolves GPSR countries to
     * ISO alpha-2 codes. Calling it changes listing.driver_data and may set a warning message on
     * the listing.
     */
    protected String listing2Xml(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2, ListingsBundle.LocCountryMap locCountryMap) {
        String currency = credentialBundle.getChannel().getCurrency();
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();
        ChannelCategoryBundle channelCategoryBundle = listingBundle.getChannelCategoryBundle();
        // Both maps start empty, so when there is no category bundle every later lookup returns
        // null and the brand and MPN fall back to the product values or the placeholder.
        Map<String, Channel_category_attribute> mapAttributes = new HashMap<String, Channel_category_attribute>();
        Map<String, Channel_category_attribute_value> mapAttributeValues = new HashMap<String, Channel_category_attribute_value>();
        if (channelCategoryBundle != null) {
            // Collectors.toMap throws IllegalStateException if two attributes share an attribute
            // code, so codes are expected to be unique within a category.
            if (channelCategoryBundle.getAttributes() != null && channelCategoryBundle.getAttributes().size() > 0)
                mapAttributes = channelCategoryBundle.getAttributes().stream()
                        .collect(Collectors.toMap(Channel_category_attribute::getAttribute_code, attribute -> attribute));
            if (channelCategoryBundle.getValues() != null && !channelCategoryBundle.getValues().isEmpty()) {
                List<Channel_category_attribute_value> tmp = new ArrayList<>(channelCategoryBundle.getValues().values());
                for (int i = 0; i < tmp.size(); i++) {
                    Channel_category_attribute_value categoryValue = tmp.get(i);
                    // Values are keyed by code and label joined with an underscore, so code Brand
                    // with label X becomes Brand_X; when two values share a key, the first one
                    // seen is kept.
                    String key = categoryValue.getAttribute_code() + "_" + categoryValue.getAttribute_label();
                    if (!mapAttributeValues.containsKey(key))
                        mapAttributeValues.put(key, categoryValue);
                }
            }
        }
        PolicySetting policySetting = listingBundle.getPolicySetting();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();
        PaymentSetting paymentSetting = listingBundle.getPaymentSetting();
        MarkupSetting markupSetting = listingBundle.getMarkupSetting();
        // Variations with quantity 0 or less are dropped before any use; if every variation is
        // dropped, the listing is built as a single item with item-level StartPrice, Quantity and
        // DiscountPriceInfo.
        List<ProductVariation> productVariations = listingBundle.getProductVariations().stream()
                .filter(pv -> pv.getQuantity() > 0)
                .toList();
        String ret = "";
        // Elements are appended in the order written here; Item stays open until after the VAT and
        // regulatory blocks.
        ret += MpUtils.getOpenXmlParam("Item");
        ret += MpUtils.getXmlParam("AutoPay", paymentSetting.getPaypal_autopay().toString());
        ret += MpUtils.getOpenXmlParam("BestOfferDetails");
        ret += MpUtils.getXmlParam("BestOfferEnabled", markupSetting.getAccept_offer().toString());
        ret += MpUtils.getCloseXmlParam("BestOfferDetails");
        // One BuyerRequirementDetails block is enough, so the loop stops at the first detail that
        // has exclusions but no inclusions; if no such detail exists, the block is not written.
        for (ShippingSettingDetail shippingSettingDetail : shippingSetting.getDetails()) {
            if (!shippingSettingDetail.getExclude_locations().isEmpty() && shippingSettingDetail.getInclude_locations().isEmpty()) {
                ret += MpUtils.getOpenXmlParam("BuyerRequirementDetails");
                ret += MpUtils.getXmlParam("ShipToRegistrationCountry", "true");
                ret += MpUtils.getCloseXmlParam("BuyerRequirementDetails");
                break;
            }
        }
        ListingToBePublished ll = new ListingToBePublished(listing, product);
        // Maps product condition codes to eBay condition IDs; any code not in the map, including a
        // missing one, falls back to 1000, so like_new gives 2750 and an unlisted code gives 1000.
        Map<String, String> conditionCodeMap = new HashMap<>();
        conditionCodeMap.put("used", "3000");
        conditionCodeMap.put("refurbished_seller", "2500");
        conditionCodeMap.put("refurbished_manufacturer", "2010");
        conditionCodeMap.put("like_new", "2750");
        conditionCodeMap.put("used_very_good", "4000");
        conditionCodeMap.put("used_good", "5000");
        conditionCodeMap.put("used_fairly_good", "6000");
        String marketplaceConditionCode = ll.getMarketplaceCondition(productConditionCode -> conditionCodeMap.getOrDefault(productConditionCode, "1000"));
        ret += MpUtils.getXmlParam("ConditionID", marketplaceConditionCode);
        // ConditionDescription is sent only for these IDs; for example 2750, 2010 and the default
        // 1000 send no description.
        Set<String> marketplaceConditionCodeWithConditionDescription = new HashSet<>();
        marketplaceConditionCodeWithConditionDescription.add("2000");
        marketplaceConditionCodeWithConditionDescription.add("2500");
        marketplaceConditionCodeWithConditionDescription.add("3000");
        marketplaceConditionCodeWithConditionDescription.add("4000");
        marketplaceConditionCodeWithConditionDescription.add("5000");
        marketplaceConditionCodeWithConditionDescription.add("6000");
        if (marketplaceConditionCodeWithConditionDescription.contains(marketplaceConditionCode))
            ret += MpUtils.getXmlParam("ConditionDescription", product.getCondition_description());
        // A key missing from the map gives null rather than an exception, so the channel's
        // two-letter country is used only when the lookup itself throws.
        try {
            ret += MpUtils.getXmlParam("Country", mapCountries_iso_2.get(policySetting.getShipped_from_country()));
        } catch (Exception ex) {
            ret += MpUtils.getXmlParam("Country", credentialBundle.getChannel().getCountry2());
        }
        ret += MpUtils.getXmlParam("Currency", currency);
        // A null listing description leaves out the Description element entirely; an empty one
        // falls back to the product description, and the logo is appended before control
        // characters are replaced.
        if (listing.getDescription() != null) {
            String descr = listing.getDescription().isEmpty() ? product.getDescription() : listing.getDescription();
            if (!ebayExtraInfo.isExcludeSRLogo())
                descr += listingSRLogo;
            ret += MpUtils.getXmlParam("Description", sanitizeStringForXml(descr));
        }
        // Item-level DiscountPriceInfo is used only without variations; with variations the same
        // price6 value is repeated inside each Variation instead.
        if ((productVariations == null || productVariations.isEmpty()) && (product.getPrice6() > 0 || ebayExtraInfo.isAlwaysSendDiscountPriceInfo())) {
            ret += MpUtils.getOpenXmlParam("DiscountPriceInfo");
            ret += MpUtils.getXmlParam("OriginalRetailPrice", product.getPrice6().toString(), "currencyID", currency);
            ret += MpUtils.getCloseXmlParam("DiscountPriceInfo");
        }
        ret += MpUtils.getXmlParam("DispatchTimeMax", listing.getDelivery_days().toString());
        ret += MpUtils.getOpenXmlParam("ItemCompatibilityList");
        // withArrayProperty returns the existing compatibility array or adds an empty one to the
        // product's node. An entry with notes is written twice: once with its notes, and once more
        // with the same name and value plus Delete set to true. An entry without notes is written
        // once as a plain Compatibility.
        for (var compatibility : product.getCompatibility().withArrayProperty("compatibility")) {
            var notes = compatibility.path("notes").asText("");
            boolean toDeleteCompatibilityWithoutNotes = false;
            if (!Strings.isNullOrEmpty(notes)) {
                toDeleteCompatibilityWithoutNotes = true;
                ret += MpUtils.getOpenXmlParam("Compatibility");
                ret += MpUtils.getXmlParam("CompatibilityNotes", notes);
                ret += MpUtils.getOpenXmlParam("NameValueList");
                // A missing name is sent as the literal text name and a missing value as an empty
                // string, in both copies of the entry.
                ret += MpUtils.getXmlParam("Name", compatibility.path("name").asText("name"));
                ret += MpUtils.getXmlParam("Value", compatibility.path("value").asText(""));
                ret += MpUtils.getCloseXmlParam("NameValueList");
                ret += MpUtils.getCloseXmlParam("Compatibility");
            }
            ret += MpUtils.getOpenXmlParam("Compatibility");
            if (toDeleteCompatibilityWithoutNotes) {
                ret += MpUtils.getXmlParam(
                        "Delete",
                        Boolean.toString(true));

            }
            ret += MpUtils.getOpenXmlParam("NameValueList");
            ret += MpUtils.getXmlParam("Name", compatibility.path("name").asText("name"));
            ret += MpUtils.getXmlParam("Value", compatibility.path("value").asText(""));
            ret += MpUtils.getCloseXmlParam("NameValueList");
            ret += MpUtils.getCloseXmlParam("Compatibility");
        }
        ret += MpUtils.getCloseXmlParam("ItemCompatibilityList");
        // ItemID is written only when the listing already has a marketplace id.
        if (!listing.getListing_id().isEmpty())
            ret += MpUtils.getXmlParam("ItemID", listing.getListing_id());
        // Counts the item specifics written so far; the loop over unmapped attributes stops once
        // the count reaches 45.
        int itemSpecificCount = 0;
        ret += MpUtils.getOpenXmlParam("ItemSpecifics");
        String attributeKey = ebayCodes.getBrandKey();
        Channel_category_attribute cat_attribute = mapAttributes.get(attributeKey);
        // The brand specific is written when the category's brand attribute applies to products or
        // variations, or when the product has a brand. Its value is the product brand if set,
        // otherwise the category value stored under the brand key plus the generic brand
        // identifier, otherwise the unavailable identifier.
        if ((cat_attribute != null && (cat_attribute.getApply_variation() == 1 || cat_attribute.getApply_product() == 1)) || (!StringUtils.isEmpty(product.getBrand()))) {
            String attribute_value_mp = "";
            if (!StringUtils.isEmpty(product.getBrand()))
                attribute_value_mp = product.getBrand();
            else {
                Channel_category_attribute_value value = mapAttributeValues.get(attributeKey + "_" + ebayCodes.getGenericBrandIdentifiers());
                if (value != null)
                    attribute_value_mp = value.getAttribute_value();
                if (StringUtils.isEmpty(attribute_value_mp))
                    attribute_value_mp = ebayCodes.getUnavailableProductIdentifier();
            }
            ret += MpUtils.getOpenXmlParam("NameValueList");
            ret += MpUtils.getXmlParam("Name", attributeKey);
            ret += MpUtils.getXmlParam("Value", attribute_value_mp);
            ret += MpUtils.getCloseXmlParam("NameValueList");
            itemSpecificCount++;
        }
        attributeKey = ebayCodes.getMpnKey();
        cat_attribute = mapAttributes.get(attributeKey);
        // Same rule as the brand, but the category value is looked up under the MPN key plus the
        // unavailable identifier before falling back to the placeholder.
        if ((cat_attribute != null && (cat_attribute.getApply_variation() == 1 || cat_attribute.getApply_product() == 1)) || (!StringUtils.isEmpty(product.getMpn()))) {
            String attribute_value_mp = "";
            if (!StringUtils.isEmpty(product.getMpn()))
                attribute_value_mp = product.getMpn();
            else {
                Channel_category_attribute_value value = mapAttributeValues.get(attributeKey + "_" + ebayCodes.getUnavailableProductIdentifier());
                if (value != null)
                    attribute_value_mp = value.getAttribute_value();
                if (StringUtils.isEmpty(attribute_value_mp))
                    attribute_value_mp = getUnavailableProductIdentifier();
            }
            ret += MpUtils.getOpenXmlParam("NameValueList");
            ret += MpUtils.getXmlParam("Name", attributeKey);
            ret += MpUtils.getXmlParam("Value", attribute_value_mp);
            ret += MpUtils.getCloseXmlParam("NameValueList");
            itemSpecificCount++;
        }
        Boolean eanInVariations = false;

        // If any kept variation has an EAN or ISBN, the identifiers are treated as belonging to
        // the variations, so the item-level EAN and ISBN specifics and the ProductListingDetails
        // EAN and ISBN are left out.
        if (productVariations != null && !productVariations.isEmpty()) {
            for (ProductVariation productVariation : productVariations) {
                if (!productVariation.getEan().isEmpty() || !productVariation.getIsbn().isEmpty()) {
                    eanInVariations = true;
                    break;
                }
            }
        }

        if (!eanInVariations && !product.getEan().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("NameValueList");
            ret += MpUtils.getXmlParam("Name", "EAN");
            ret += MpUtils.getXmlParam("Value", product.getEan());
            ret += MpUtils.getCloseXmlParam("NameValueList");
            itemSpecificCount++;
        }
        if (!eanInVariations) {
            // The ISBN comes from ebayCodes based on the channel category and product; an empty
            // result writes no ISBN specific.
            String ISBN = ebayCodes.getISBN(shop_category_map.getChannel_category(), product);
            if (!ISBN.isEmpty()) {
                ret += MpUtils.getOpenXmlParam("NameValueList");
                ret += MpUtils.getXmlParam("Name", "ISBN");
                ret += MpUtils.getXmlParam("Value", ISBN);
                ret += MpUtils.getCloseXmlParam("NameValueList");
                itemSpecificCount++;
            }
        }
        // adding unmapped attributes to item specifics
        Set<String> variationsAttribute;
        if (productVariations != null && !productVariations.isEmpty()) {
            // Collects every variation attribute name both as written and as mapped for the
            // category, all upper-cased, so a product attribute that is also a variation dimension
            // is not repeated in ItemSpecifics; for example, a color attribute mapped to Colour
            // yields COLOR and COLOUR.
            variationsAttribute = productVariations.stream()
                    .flatMap(pv -> pv.getAttributes().keySet().stream())
                    .distinct()
                    .flatMap(name -> Stream.of(
                            name.toUpperCase(),
                            ebayCodes.getVariationSpecificKey(shop_category_map.getChannel_category(), name).toUpperCase()
                    ))
                    .distinct()
                    .collect(Collectors.toSet());
        } else {
            variationsAttribute = new HashSet<>();
        }

        if (product.getAttributes() != null && product.getAttributes().has("attributes")) {
            // The Jackson node is re-parsed through its string form into an org.json array so it
            // can be read by index.
            var attributes = new JSONObject(product.getAttributes().toString()).getJSONArray("attributes");
            // The 45 cap includes the brand, MPN, EAN and ISBN specifics already written; with
            // four of them present, at most 41 attributes are added here.
            for (int i = 0; i < attributes.length() && itemSpecificCount < 45; i++) {
                var attribute = attributes.getJSONObject(i);
                // Missing, null and blank values are skipped; the value is taken with toString, so
                // a number is sent as its text form.
                if (attribute.has("value") && !attribute.isNull("value")) {
                    String value = attribute.get("value").toString();
                    if (value.isBlank()) continue;
                    // The name is cut to 65 characters before the category key is looked up, but
                    // the variation check on the next lines uses the full, uncut name.
                    String attributeName = (attribute.getString("name").length() > MAX_LENGTH_NAMEVALUELIST)
                            ? attribute.getString("name").substring(0, MAX_LENGTH_NAMEVALUELIST) : attribute.getString("name");
                    var variationSpecificKey = ebayCodes.getVariationSpecificKey(shop_category_map.getChannel_category(), attributeName);
                    if (variationsAttribute.contains(attribute.getString("name").toUpperCase()) ||
                            variationsAttribute.contains(variationSpecificKey.toUpperCase())) continue;
                    else {
                        ret += MpUtils.getOpenXmlParam("NameValueList");
                        // The value is cut the same way; the mapped category key, not the raw
                        // attribute name, is sent as Name.
                        var attributeValue = (value.length() > MAX_LENGTH_NAMEVALUELIST) ? value.substring(0, MAX_LENGTH_NAMEVALUELIST) : value;
                        ret += MpUtils.getXmlParam("Name", variationSpecificKey);
                        ret += MpUtils.getXmlParam("Value", attributeValue);
                        ret += MpUtils.getCloseXmlParam("NameValueList");
                        itemSpecificCount++;
                    }
                }
            }
        }
        ret += MpUtils.getCloseXmlParam("ItemSpecifics");
        // ListingDetails is written only when offers are accepted and at least one of the two
        // percentages is positive; a zero percentage leaves out its price.
        if (markupSetting.getAccept_offer()) {
            if (markupSetting.getAccept_offer_min() > 0 || markupSetting.getAccept_offer_max() > 0) {
                ret += MpUtils.getOpenXmlParam("ListingDetails");
                if (markupSetting.getAccept_offer_max() > 0) {
                    // Percentages are taken off the listing price. For example, price 100.00 with
                    // max 20 gives an auto-accept price of "80.00", and min 30 gives a minimum
                    // price of "70.00". String.format uses Locale.ROOT, so the decimal
                    // separator is always a dot.
                    String bestOfferAutoAcceptPrice = String.format(Locale.ROOT, "%.2f", listing.getPrice() - listing.getPrice() * markupSetting.getAccept_offer_max() / 100);
                    ret += MpUtils.getXmlParam("BestOfferAutoAcceptPrice", bestOfferAutoAcceptPrice, "currencyID", currency);
                }
                if (markupSetting.getAccept_offer_min() > 0) {
                    String minimumBestOfferPrice = String.format(Locale.ROOT, "%.2f", listing.getPrice() - listing.getPrice() * markupSetting.getAccept_offer_min() / 100);
                    ret += MpUtils.getXmlParam("MinimumBestOfferPrice", minimumBestOfferPrice, "currencyID", currency);
                }
                ret += MpUtils.getCloseXmlParam("ListingDetails");
            }
        }
        // Every listing is sent as a good-till-cancelled fixed price item.
        ret += MpUtils.getXmlParam("ListingDuration", "GTC");
        ret += MpUtils.getXmlParam("ListingType", "FixedPriceItem");
        // Location uses the shipped-from description when present, otherwise the channel's country
        // text.
        if (policySetting.getShipped_from_description().isEmpty())
            ret += MpUtils.getXmlParam("Location", credentialBundle.getChannel().getCountry());
        else
            ret += MpUtils.getXmlParam("Location", policySetting.getShipped_from_description());
        if (StringUtils.isNotBlank(policySetting.getShipped_from_zip()))
            ret += MpUtils.getXmlParam("PostalCode", policySetting.getShipped_from_zip());
        // Payment methods are listed only when no payment profile is set, because a profile is
        // sent under SellerProfiles instead; a PayPal email is added once for each code that
        // equals paypal, ignoring case.
        if (paymentSetting.getMarketplace_rule().isEmpty()) {
            for (String paymentCode : paymentSetting.getPayment_codes())
                ret += MpUtils.getXmlParam("PaymentMethods", paymentCode);
            for (String paymentCode : paymentSetting.getPayment_codes())
                if (paymentCode.equalsIgnoreCase("paypal"))
                    ret += MpUtils.getXmlParam("PayPalEmailAddress", paymentSetting.getPaypal_email());
        }
        // resolving eps images for each product variation and master product
        if (listingBundle.getListing().getAction().equals("insert")) {
            // needs to remove ebay_eps_info in case
            // there exist one from past life of listing
            // es: inserted, linked and ended, after this operation can be uploaded again
            listingBundle.getListing().getDriver_data().remove("ebay_eps_info");
        }
        // Built after the insert cleanup, so an inserted listing starts with no cached hosted URLs
        // and every image is uploaded again.
        var listingEbayImages = buildListingEbayImages(listingBundle);
        // if all doesn't generate a real ebay site hosted pict url

        boolean allEpsImages = true;
        // This first pass resolves every product image, which is when uploads happen. If any
        // result equals its input URL, meaning the upload failed, the strategy is external, or the
        // URL was already on the eBay image host, then all pictures in the request are sent as
        // external URLs.
        for (int i = 1; i <= 9; i++) {
            // Up to nine product images are checked, each keyed as the SKU plus _url_image_ plus
            // its position; empty slots are skipped.
            String url = MpUtils.normalizeImageUrl(product.getUrl_image(i));
            if (!url.isEmpty()) {
                String imageKey = product.getSku() + "_url_image_" + i;
                String res = listingEbayImages.uniqueUrlImage2(imageKey, url);
                if (url.equals(res)) {
                    allEpsImages = false;
                }
            }
        }
        if (productVariations != null && productVariations.size() > 0) {
            for (ProductVariation productVariation : productVariations) {
                // Variation images are keyed as the variation SKU plus _url_image, and unlike
                // product images their URL is used without normalizing.
                if (!productVariation.getUrl_image().isEmpty()) {
                    String url = productVariation.getUrl_image();
                    String imageKey = productVariation.getSku() + "_url_image";
                    String res = listingEbayImages.uniqueUrlImage2(imageKey, url);
                    if (url.equals(res)) {
                        allEpsImages = false;
                    }
                }
            }
        }
        EbayImages ebayImages;
        // On fallback a new ExternalEbayImages is used, but any hosted URLs already recorded in
        // driver_data during the first pass stay there for the next run.
        if (allEpsImages) {
            ebayImages = listingEbayImages;
        } else {
            ebayImages = new ExternalEbayImages();
        }
        // addPictureDetails resolves the same keys again; with the hosted strategy these calls are
        // served from new_eps_info, so no second upload happens.
        ret += addPictureDetails(product, ebayImages);


        ret += MpUtils.getOpenXmlParam("PrimaryCategory");
        ret += MpUtils.getXmlParam("CategoryID", listing.getChannel_category());
        ret += MpUtils.getCloseXmlParam("PrimaryCategory");
        ret += MpUtils.getOpenXmlParam("ProductListingDetails");
        ret += MpUtils.getOpenXmlParam("BrandMPN");
        // BrandMPN always carries a value: the product's brand and MPN, or the placeholder when
        // either is empty.
        ret += MpUtils.getXmlParam("Brand", product.getBrand().isEmpty() ? getUnavailableProductIdentifier() : product.getBrand());
        ret += MpUtils.getXmlParam("MPN", product.getMpn().isEmpty() ? getUnavailableProductIdentifier() : product.getMpn());
        ret += MpUtils.getCloseXmlParam("BrandMPN");
        if (!eanInVariations) {
            // The EAN element name comes from ebayCodes, and an empty product EAN is replaced by
            // the placeholder.
            ret += MpUtils.getXmlParam(ebayCodes.getEanLabel(), product.getEan().isEmpty() ? getUnavailableProductIdentifier() : product.getEan());
            ret += MpUtils.getXmlParam("ISBN", ebayCodes.getISBN(shop_category_map.getChannel_category(), product));
        }
        ret += MpUtils.getCloseXmlParam("ProductListingDetails");
        // Quantity is item-level only without variations; a null listing quantity sends 100 with a
        // QuantityThreshold of 10, otherwise its integer part is sent.
        if (productVariations == null || productVariations.isEmpty()) {
            if (listing.getQuantity() == null) {
                ret += MpUtils.getXmlParam("Quantity", "100");
                ret += MpUtils.getXmlParam("QuantityThreshold", "10");
            } else
                ret += MpUtils.getXmlParam("Quantity", Integer.toString(listing.getQuantity().intValue()));
        }


        if (!policySetting.getReturn_policy().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("ReturnPolicy");
            ret += MpUtils.getXmlParam("Description", policySetting.getReturn_policy());
            ret += MpUtils.getXmlParam("ReturnsAcceptedOption", "ReturnsAccepted");
            // Return days are rounded up to the next allowed option: 10 gives Days_14, 20 gives
            // Days_30 and 45 gives Days_60; zero or negative values give Days_14.
            if (policySetting.getReturn_days() <= 14)
                ret += MpUtils.getXmlParam("ReturnsWithinOption", "Days_14");
            else if (policySetting.getReturn_days() <= 30)
                ret += MpUtils.getXmlParam("ReturnsWithinOption", "Days_30");
            else

                ret += MpUtils.getXmlParam("ReturnsWithinOption", "Days_60");
            ret += MpUtils.getCloseXmlParam("ReturnPolicy");
        }
        // SellerProfiles is always written, even when none of the three profiles is set and the
        // element is empty.
        ret += MpUtils.getOpenXmlParam("SellerProfiles");
        if (!paymentSetting.getMarketplace_rule().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("SellerPaymentProfile");
            ret += MpUtils.getXmlParam("PaymentProfileID", paymentSetting.getMarketplace_rule());
            ret += MpUtils.getCloseXmlParam("SellerPaymentProfile");
        }
        if (!policySetting.getMarketplace_rule().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("SellerReturnProfile");
            ret += MpUtils.getXmlParam("ReturnProfileID", policySetting.getMarketplace_rule());
            ret += MpUtils.getCloseXmlParam("SellerReturnProfile");
        }
        if (!shippingSetting.getMarketplace_rule().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("SellerShippingProfile");
            ret += MpUtils.getXmlParam("ShippingProfileID", shippingSetting.getMarketplace_rule());
            ret += MpUtils.getCloseXmlParam("SellerShippingProfile");
        }
        ret += MpUtils.getCloseXmlParam("SellerProfiles");
        // Explicit shipping details are written only when no shipping profile is set.
        if (shippingSetting.getMarketplace_rule().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("ShippingDetails");
            // When any payment code equals cod, ignoring case, CODCost is taken from the first
            // shipping detail, whether or not that detail is enabled; the break keeps it to one
            // element.
            for (String paymentCode : paymentSetting.getPayment_codes())
                if (paymentCode.equalsIgnoreCase("cod")) {
                    ret += MpUtils.getXmlParam("CODCost", shippingSetting.getDetails().get(0).getCod_cost().toString(), "currencyID", currency);
                    break;
                }
            ret += MpUtils.getXmlParam("GlobalShipping", "false");
            ret += MpUtils.getXmlParam("ShippingType", "Flat");
            if (!paymentSetting.getPayment_instruction().isEmpty())
                ret += MpUtils.getXmlParam("PaymentInstructions", paymentSetting.getPayment_instruction());
            // Domestic and international service options are collected separately and later
            // appended domestic first; both promotional discount flags start as false, and each
            // enabled detail can switch them to true or append a discount profile id.
            String internationalSso = "";
            String sso = "";
            String internationalPromotionalShippingDiscount = MpUtils.getXmlParam("InternationalPromotionalShippingDiscount", "false");
            String promotionalShippingDiscount = MpUtils.getXmlParam("PromotionalShippingDiscount", "false");
            // idx is the 0-based position in the details list; shippingDetail2XML turns it into
            // the 1-based number that picks the cost getters and the priority.
            for (
                    Integer idx = 0;
                    idx < shippingSetting.getDetails().size();
                    idx++) {
                ShippingSettingDetail shippingSettingDetail = shippingSetting.getDetails().get(idx);
                if (shippingSettingDetail.getIs_enabled()) {
                    // Exclusions are written for every enabled detail, including the
                    // SR_ASK_TO_SELLER ones that produce no service option.
                    for (String excludeLocation : shippingSettingDetail.getExclude_locations())
                        ret += MpUtils.getXmlParam("ExcludeShipToLocation", excludeLocation);
                    // Details coded SR_ASK_TO_SELLER produce no service option here; their include
                    // locations are written as ShipToLocations after ShippingDetails is closed.
                    if (!shippingSettingDetail.getShipping_code().equals("SR_ASK_TO_SELLER")) {
                        if (shippingSettingDetail.getIs_international())
                            internationalSso = internationalSso + shippingDetail2XML(listingBundle, idx);
                        else
                            sso = sso + shippingDetail2XML(listingBundle, idx);
                        if (shippingSettingDetail.getIs_shipping_discount_option_international_promo())
                            internationalPromotionalShippingDiscount = MpUtils.getXmlParam("InternationalPromotionalShippingDiscount", "true");
                        if (!Strings.isNullOrEmpty(shippingSettingDetail.getShipping_discount_option_international()))
                            internationalPromotionalShippingDiscount = internationalPromotionalShippingDiscount + MpUtils.getXmlParam("InternationalShippingDiscountProfileID", shippingSettingDetail.getShipping_discount_option_international());
                        if (shippingSettingDetail.getIs_shipping_discount_option_national_promo())
                            promotionalShippingDiscount = MpUtils.getXmlParam("PromotionalShippingDiscount", "true");
                        if (!Strings.isNullOrEmpty(shippingSettingDetail.getShipping_discount_option_national()))
                            promotionalShippingDiscount = promotionalShippingDiscount + MpUtils.getXmlParam("ShippingDiscountProfileID", shippingSettingDetail.getShipping_discount_option_national());
                    }
                }
            }

            ret += sso;
            ret += internationalSso;
            ret += internationalPromotionalShippingDiscount;
            ret += promotionalShippingDiscount;
            ret += MpUtils.getCloseXmlParam("ShippingDetails");
            for (
                    Integer idx = 0;
                    idx < shippingSetting.getDetails().size();
                    idx++) {
                ShippingSettingDetail shippingSettingDetail = shippingSetting.getDetails().get(idx);
                if (shippingSettingDetail.getIs_enabled() && shippingSettingDetail.getShipping_code().equals("SR_ASK_TO_SELLER")) {
                    for (String includeLocation : shippingSettingDetail.getInclude_locations())
                        ret += MpUtils.getXmlParam("ShipToLocations", includeLocation);
                }
            }
        }
        // Weight is sent only when it is positive and the channel code is US, Canada or Australia,
        // or the send-weight flag is set; only US uses pounds.
        if (product.getWeight() > 0 && (
                credentialBundle.getChannel().getChannel_code().equalsIgnoreCase("US")
                        || credentialBundle.getChannel().getChannel_code().equalsIgnoreCase("Canada")
                        || credentialBundle.getChannel().getChannel_code().equalsIgnoreCase("Australia")
                        || ebayExtraInfo.isSendWeight())) {
            boolean isEnglishSystem = credentialBundle.getChannel().getChannel_code().equalsIgnoreCase("US");
            Double weight = product.getWeight();
            // A weight unit that is empty or does not start with g or G is treated as kilograms;
            // one that starts with g is treated as grams, so kg and lb both count as kilograms.
            SIMetrics.UMPrefix factorFrom = product.getWeight_um().isEmpty() || !product.getWeight_um().substring(0, 1).equalsIgnoreCase("g")
                    ? SIMetrics.UMPrefix.kilo
                    : SIMetrics.UMPrefix.base;
            int numDecimal = 0;
            // The weight is converted to kilograms and rounded up to a whole number, so 1.2 kg
            // becomes 2 and 500 g becomes 1.
            Double kg = new BigDecimal(
                    SIMetrics.unitConversion(
                            weight,
                            factorFrom,
                            SIMetrics.UMPrefix.kilo
                    ).doubleValue()
            ).setScale(numDecimal, RoundingMode.CEILING).doubleValue();

            ret += MpUtils.getOpenXmlParam("ShippingPackageDetails");
            if (isEnglishSystem) {
                // Pounds are rounded up to a whole number as well, so if the conversion gives 4.41
                // the value sent is 5.
                BigDecimal value = new BigDecimal(
                        SIMetrics.systemConversion(
                                kg,
                                SIMetrics.FactorConversion.kg_to_lbs
                        ).doubleValue()
                ).setScale(numDecimal, RoundingMode.CEILING);
                ret += MpUtils.getXmlParam("MeasurementUnit", "English");
                ret += MpUtils.getXmlParam("WeightMajor", Integer.toString(value.intValue()), "unit", "lbs");
                // With numDecimal at 0 the value has no fractional part, so the ounces come out as
                // 0.
                Integer oz = value.subtract(new BigDecimal(value.intValue()))
                        .multiply(new BigDecimal(Math.pow(10d, numDecimal)))
                        .intValue();
                ret += MpUtils.getXmlParam("WeightMinor", oz.toString(), "unit", "oz");
            } else {
                ret += MpUtils.getXmlParam("MeasurementUnit", "Metric");
                ret += MpUtils.getXmlParam("WeightMajor", Integer.toString(kg.intValue()), "unit", "kg");
                // This is the remainder after whole kilograms; since kg was already rounded to a
                // whole number, the grams come out as 0, for example 2000 mod 1000.
                Integer g = SIMetrics.unitConversion(kg, SIMetrics.UMPrefix.kilo, SIMetrics.UMPrefix.base).intValue()
                        % SIMetrics.UMPrefix.kilo.getMultiplier().intValue();
                ret += MpUtils.getXmlParam("WeightMinor", g.toString(), "unit", "gr");
            }
            ret += MpUtils.getCloseXmlParam("ShippingPackageDetails");
        }
        ret += MpUtils.getXmlParam("Site", credentialBundle.getChannel().getChannel_code());
        ret += MpUtils.getXmlParam("SKU", listing.getSku());
        // Without variations the listing price is the item StartPrice; with variations each
        // Variation carries its own price.
        if ((productVariations == null || productVariations.isEmpty())) {
            ret += MpUtils.getXmlParam("StartPrice", listing.getPrice().toString(), "currencyID", currency);
        }
        if (!shop_category_map.getShop_category_id().isEmpty()) {
            ret += MpUtils.getOpenXmlParam("Storefront");
            ret += MpUtils.getXmlParam("StoreCategoryID", shop_category_map.getShop_category_id());
            ret += MpUtils.getCloseXmlParam("Storefront");
        }

        // When the flag is set the subtitle is cut to 55 characters; otherwise an empty SubTitle
        // element is still written.
        if (ebayExtraInfo.isSendSubtitle())
            ret += MpUtils.getXmlParam("SubTitle", sanitizeStringForXml(product.getSubtitle().length() > 55 ? product.getSubtitle().substring(0, 55) : product.getSubtitle()));
        else ret += MpUtils.getXmlParam("SubTitle", "");

        // The title is cut to 80 characters before control characters are replaced.
        ret += MpUtils.getXmlParam("Title", sanitizeStringForXml(listing.getTitle().length() > 80 ? listing.getTitle().substring(0, 80) : listing.getTitle()));
        ret += MpUtils.getXmlParam("UUID", listing.getUuid());
        // Variation
        if (productVariations != null && !productVariations.isEmpty()) {
            // Variation elements and picture sets are built in separate strings and joined in the
            // order Pictures, Variation list, VariationSpecificsSet. The picture dimension is the
            // image attribute of the first kept variation.
            String variations = "";
            String pictures = MpUtils.getOpenXmlParam("Pictures");
            String url_image_attribute = productVariations.get(0).getUrl_image_attribute();
            pictures += MpUtils.getXmlParam("VariationSpecificName",
                    ebayCodes.getVariationSpecificKey(shop_category_map.getChannel_category(), url_image_attribute));
            HashMap<String, List<String>> sets = new HashMap<String, List<String>>();
            ret += MpUtils.getOpenXmlParam("Variations");
            // Only one picture set is written for each value of the picture attribute, and the
            // first variation with an image wins; for example, with red/S and red/M both having
            // images, only the red/S image is sent.
            Set<String> setAttributeValueInsertedForSpecificName = new HashSet<>();
            for (ProductVariation productVariation : productVariations) {
                if (!productVariation.getUrl_image().isEmpty()) {
                    String attributeValue = productVariation.getAttributes().get(url_image_attribute);
                    if (!Strings.isNullOrEmpty(attributeValue)
                            && !setAttributeValueInsertedForSpecificName.contains(attributeValue)) {
                        StringBuilder sb = new StringBuilder();
                        String url = productVariation.getUrl_image();
                        String imageKey = productVariation.getSku() + "_url_image";
                        String epsUrl = ebayImages.uniqueUrlImage2(imageKey, url); // cannot be null
                        // Any runtime error while writing the picture set is rethrown with the
                        // strategy class, URL, key and resolved URL added to the message.
                        try {
                            sb.append(MpUtils.getOpenXmlParam("VariationSpecificPictureSet"))
                                    .append(MpUtils.getXmlParam("PictureURL", epsUrl))
                                    .append(MpUtils.getXmlParam("VariationSpecificValue", attributeValue))
                                    .append(MpUtils.getCloseXmlParam("VariationSpecificPictureSet"));
                        } catch (RuntimeException re) {
                            throw new RuntimeException("Error during ebay image resolving for [" +
                                    ebayImages.getClass().getSimpleName() + "][" +
                                    url + "][" +
                                    imageKey+ "]["+
                                    epsUrl
                                    +"]", re);
                        }
                        pictures += sb.toString();
                        setAttributeValueInsertedForSpecificName.add(attributeValue);
                    }
                }
                variations += MpUtils.getOpenXmlParam("Variation");
                // Each variation repeats the product-level price6 as OriginalRetailPrice, not a
                // per-variation value.
                if (product.getPrice6() > 0 || ebayExtraInfo.isAlwaysSendDiscountPriceInfo()) {
                    variations += MpUtils.getOpenXmlParam("DiscountPriceInfo");
                    variations += MpUtils.getXmlParam("OriginalRetailPrice", product.getPrice6().toString(), "currencyID", currency);
                    variations += MpUtils.getCloseXmlParam("DiscountPriceInfo");
                }
                variations += MpUtils.getXmlParam("Quantity", productVariation.getQuantity().toString());
                variations += MpUtils.getXmlParam("SKU", productVariation.getSku());
                variations += MpUtils.getXmlParam("StartPrice", productVariation.getPrice().toString(), "currencyID", currency);
                variations += MpUtils.getOpenXmlParam("VariationProductListingDetails");
                // Each variation sends its own EAN, or the placeholder when empty, plus the ISBN
                // that ebayCodes derives for the category and variation.
                variations += MpUtils.getXmlParam(ebayCodes.getEanLabel(), productVariation.getEan().isEmpty() ? getUnavailableProductIdentifier() : productVariation.getEan());
                variations += MpUtils.getXmlParam("ISBN", ebayCodes.getISBN(shop_category_map.getChannel_category(), productVariation));
                variations += MpUtils.getCloseXmlParam("VariationProductListingDetails");
                variations += MpUtils.getOpenXmlParam("VariationSpecifics");
                // Attributes with an empty value are left out of both the variation and the
                // collected value sets; every other value is added to sets for its key, duplicates
                // included.
                for (String key : productVariation.getAttributes().keySet()) {
                    if (productVariation.getAttributes().get(key).isEmpty()) continue;
                    if (!sets.containsKey(key))
                        sets.put(key, new ArrayList<String>());
                    // The value is recorded raw and mapped only when written, both here and in
                    // VariationSpecificsSet.
                    sets.get(key).add(productVariation.getAttributes().get(key));
                    variations += MpUtils.getOpenXmlParam("NameValueList");
                    variations += MpUtils.getXmlParam("Name", ebayCodes.getVariationSpecificKey(shop_category_map.getChannel_category(), key));
                    variations += MpUtils.getXmlParam("Value", ebayCodes.getVariationSpecificValue(shop_category_map.getChannel_category(), key, productVariation.getAttributes().get(key)));
                    variations += MpUtils.getCloseXmlParam("NameValueList");
                }
                variations += MpUtils.getCloseXmlParam("VariationSpecifics");
                variations += MpUtils.getCloseXmlParam("Variation");
            }
            ret += pictures + MpUtils.getCloseXmlParam("Pictures");
            ret += variations;
            ret += MpUtils.getOpenXmlParam("VariationSpecificsSet");
            // Keys follow HashMap iteration order, which is not fixed; within a key, values keep
            // the order they were first seen and repeats are dropped through alreadyDeclared.
            for (String key :
                    sets.keySet()) {
                ret += MpUtils.getOpenXmlParam("NameValueList");
                ret += MpUtils.getXmlParam("Name", ebayCodes.getVariationSpecificKey(shop_category_map.getChannel_category(), key));
                HashMap<String, String> alreadyDeclared = new HashMap<String, String>();
                for (String value : sets.get(key)) {
                    if (!alreadyDeclared.containsKey(value)) {
                        ret += MpUtils.getXmlParam("Value", ebayCodes.getVariationSpecificValue(shop_category_map.getChannel_category(), key, value));
                        alreadyDeclared.put(value, value);
                    }
                }
                ret += MpUtils.getCloseXmlParam("NameValueList");
            }
            ret += MpUtils.getCloseXmlParam("VariationSpecificsSet");
            ret += MpUtils.getCloseXmlParam("Variations");
        }
        ret += MpUtils.getOpenXmlParam("VATDetails");
        // VAT is always written from the listing's VAT percentage.
        ret += MpUtils.getXmlParam("VATPercent", listing.getVat_perc().toString());
        ret += MpUtils.getCloseXmlParam("VATDetails");

        // withObjectProperty returns the existing gpsr object or adds an empty one to extra_info;
        // an empty container writes no Regulatory block.
        var gpsr = listing.getExtra_info().withObjectProperty("gpsr");
        if (gpsr.isObject()) {
            try {
                // The JSON tree is mapped to a GpsrContainer; if it cannot be mapped, the
                // JsonProcessingException is rethrown below as a runtime error.
                var gpsrContainer = new ObjectMapper().treeToValue(gpsr, GpsrContainer.class);

                if (!gpsrContainer.isEmpty()) {
                    ret += MpUtils.getOpenXmlParam("Regulatory");

                    // The four sections are written in this order, and each returns an empty
                    // string when its part of the container is missing.
                    ret += createManufacturerXml(gpsrContainer, locCountryMap);
                    ret += createProductSafetyXml(gpsrContainer);
                    ret += createResponsiblePersonsXml(gpsrContainer, locCountryMap);
                    ret += createHazmatXml(gpsrContainer);


                    ret += MpUtils.getCloseXmlParam("Regulatory");
                }
            } catch (RuntimeException re) {
                throw new RuntimeException("Error while writing regulatory info", re);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("Error while parsing and using gpsr from listing.extra_info", e);
            }
        }
        ret += MpUtils.getCloseXmlParam("Item");
        // These request-level elements come after the closing Item element; the listing's database
        // id is used as MessageID.
        ret += MpUtils.getXmlParam("MessageID", listingBundle.getListing().getId().toString()) +
                MpUtils.getXmlParam("Version", this.apiVersion) +
                MpUtils.getXmlParam("ErrorLanguage", "en_US") +
                MpUtils.getXmlParam("WarningLevel", "High")
        ;
        return ret;
    }

    /**
     * Replaces ASCII control characters with a space, except tab, line feed and carriage return;
     * for example, a form feed in a description becomes a space.
     */
    private String sanitizeStringForXml(String descr) {
        return descr.replaceAll(
                "[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", // ASCII control char matcher
                " "
        );
    }

    /**
     * Writes the Hazmat block. For the signal word, pictograms and statements, the raw strings are
     * used when present and the enum values only otherwise. A missing hazmat gives an empty
     * string.
     */
    private String createHazmatXml(GpsrContainer gpsrContainer) {
        Preconditions.checkNotNull(gpsrContainer);
        var hazmat = gpsrContainer.getHazmat();
        if (hazmat == null) return "";
        var res = new StringBuilder()
                .append(MpUtils.getOpenXmlParam("Hazmat"));
        String component = hazmat.getComponent();
        if (!Strings.isNullOrEmpty(component)) {
            res.append(MpUtils.getXmlParam("Component", component));
        }

        String value;
        String signalWordRaw = hazmat.getSignalWordRaw();
        if (!Strings.isNullOrEmpty(signalWordRaw)) {
            res.append(MpUtils.getXmlParam("SignalWord", signalWordRaw));
        } else {
            var signalWord = hazmat.getSignalWord();
            if (signalWord != null) {
                // This switch must cover every signal-word constant, because a switch expression
                // over an enum must be exhaustive or it will not compile.
                value = switch (signalWord) {
                    case Danger -> "Danger";
                    case Warning -> "Warning";
                };
                res.append(MpUtils.getXmlParam("SignalWord", value));
            }
        }
        var pittogramsRaw = hazmat.getPittogramsRaw();
        // A non-empty raw list overrides the enum list even if all its entries are blank, in which
        // case an empty Pictograms element is written.
        if (pittogramsRaw != null && pittogramsRaw.size() > 0) {
            res.append(MpUtils.getOpenXmlParam("Pictograms"));
            for (String pittogram : pittogramsRaw) {
                if (Strings.isNullOrEmpty(pittogram)) continue;
                res.append(MpUtils.getXmlParam("Pictogram", pittogram));
            }
            res.append(MpUtils.getCloseXmlParam("Pictograms"));
        } else {
            var pittograms = hazmat.getPittograms();
            if (pittograms != null && pittograms.size() > 0) {
                res.append(MpUtils.getOpenXmlParam("Pictograms"));
                for (HazardPittogram pittogram : pittograms) {
                    if (pittogram == null) continue;
                    // Enum pictograms are written through their own getValue text; null entries
                    // are skipped.
                    value = pittogram.getValue();
                    res.append(MpUtils.getXmlParam("Pictogram", value));
                }
                res.append(MpUtils.getCloseXmlParam("Pictograms"));
            }
        }
        var statementsRaw = hazmat.getStatementsRaw();
        // Statements follow the same rule as pictograms: raw strings first, and enum values only
        // when no raw strings are present.
        if (statementsRaw != null && statementsRaw.size() > 0) {
            res.append(MpUtils.getOpenXmlParam("Statements"));

            for (String statement : statementsRaw) {
                if (Strings.isNullOrEmpty(statement)) continue;
                res.append(MpUtils.getXmlParam("Statement", statement));
            }

            res.append(MpUtils.getCloseXmlParam("Statements"));
        } else {
            var statements = hazmat.getStatements();
            if (statements != null && statements.size() > 0) {
                res.append(MpUtils.getOpenXmlParam("Statements"));

                for (HazmatStatement statement : statements) {
                    if (statement == null) continue;
                    value = statement.getValue();
                    res.append(MpUtils.getXmlParam("Statement", value));
                }

                res.append(MpUtils.getCloseXmlParam("Statements"));
            }
        }
        res.append(MpUtils.getCloseXmlParam("Hazmat"));
        return res.toString();
    }

    /**
     * Writes the Manufacturer block with one element for each non-empty field; a missing
     * manufacturer gives an empty string.
     */
    private String createManufacturerXml(GpsrContainer gpsrContainer, ListingsBundle.LocCountryMap locCountryMap) {
        Preconditions.checkNotNull(gpsrContainer);
        var manufacturer = gpsrContainer.getManufacturer();
        if (manufacturer == null) return "";
        var res = new StringBuilder()
                .append(MpUtils.getOpenXmlParam("Manufacturer"));

        // Reads each field lazily and leaves out the element when the value is null or empty, so
        // the block can end up holding no fields.
        BiConsumer<String, Supplier<String>> addField = (xmlElement, sup) -> {
            var value = sup.get();
            if (Strings.isNullOrEmpty(value)) return;
            res.append(
                    MpUtils.getXmlParam(xmlElement, value)
            );
        };

        addField.accept("CityName", manufacturer::getCityName);
        addField.accept("CompanyName", manufacturer::getCompanyName);
        // When the lookup finds a country, its ISO alpha-2 code is sent; otherwise the stored
        // country text is sent as it is.
        String country = locCountryMap.getLocCountryFromNameOrIso2OrIso3(manufacturer.getCountry())
                .map(Loc_country::getIso_alpha_2)
                .orElse(manufacturer.getCountry());
        addField.accept("Country", () -> country);
        addField.accept("Email", manufacturer::getEmail);
        addField.accept("Phone", manufacturer::getPhone);
        addField.accept("PostalCode", manufacturer::getPostalCode);
        addField.accept("StateOrProvince", manufacturer::getProvince);
        addField.accept("Street1", manufacturer::getStreet1);
        addField.accept("Street2", manufacturer::getStreet2);

        res.append(MpUtils.getCloseXmlParam("Manufacturer"));
        return res.toString();
    }

    /**
     * Writes the ProductSafety block with the same rule of raw strings over enum values for
     * pictograms and statements; a missing section gives an empty string.
     */
    private String createProductSafetyXml(GpsrContainer gpsrContainer) {
        Preconditions.checkNotNull(gpsrContainer);
        var productSafety = gpsrContainer.getProductSafety();
        if (productSafety == null) return "";
        var res = new StringBuilder()
                .append(MpUtils.getOpenXmlParam("ProductSafety"));
        String component = productSafety.getComponent();
        if (!Strings.isNullOrEmpty(component)) {
            res.append(MpUtils.getXmlParam("Component", component));
        }

        String value;

        var pittogramsRaw = productSafety.getPittogramsRaw();
        if (pittogramsRaw != null && pittogramsRaw.size() > 0) {
            res.append(MpUtils.getOpenXmlParam("Pictograms"));
            for (String pittogram : pittogramsRaw) {
                if (Strings.isNullOrEmpty(pittogram)) continue;
                res.append(MpUtils.getXmlParam("Pictogram", pittogram));
            }
            res.append(MpUtils.getCloseXmlParam("Pictograms"));
        } else {
            var pittograms = productSafety.getPittograms();
            if (pittograms != null && pittograms.size() > 0) {
                res.append(MpUtils.getOpenXmlParam("Pictograms"));
                for (GpsrProductSafety.ProductSafetyPittogram pittogram : pittograms) {
                    if (pittogram == null) continue;
                    // Enum pictograms map to fixed codes; the switch expression must cover every
                    // constant, so adding one to the enum stops compilation until it is mapped
                    // here.
                    value = switch (pittogram) {
                        case CE_MARK -> "EBPSP201";
                        case NOT_SUITABLE_FOR_YOUNG_CHILDREN -> "EBPSP101";
                    };
                    res.append(MpUtils.getXmlParam("Pictogram", value));
                }
                res.append(MpUtils.getCloseXmlParam("Pictograms"));
            }
        }
        var statementsRaw = productSafety.getStatementsRaw();
        if (statementsRaw != null && statementsRaw.size() > 0) {
            res.append(MpUtils.getOpenXmlParam("Statements"));

            for (String statement : statementsRaw) {
                if (Strings.isNullOrEmpty(statement)) continue;
                res.append(MpUtils.getXmlParam("Statement", statement));
            }

            res.append(MpUtils.getCloseXmlParam("Statements"));
        } else {
            var statements = productSafety.getStatements();
            if (statements != null && statements.size() > 0) {
                res.append(MpUtils.getOpenXmlParam("Statements"));

                for (GpsrProductSafety.ProductSafetyStatement statement : statements) {
                    if (statement == null) continue;
                    // Each statement constant maps to a fixed code; as above, the switch must list
                    // every constant.
                    value = switch (statement) {
                        case ZERO_TO_THREE_YEAR_OLD_RESTRICTION -> "EBPSS101";
                        case CHILDREN_RESTRICTION_WARNING -> "EBPSS102";
                        case ROUND_BATTERY_WARNING -> "EBPSS103";
                        case USE_UNDER_ADULT_SUPERVISION_WARNING -> "EBPSS104";
                        case USE_WITH_PROTECTION_NOT_ON_PUBLIC_ROAD_WARNING -> "EBPSS105";
                        case CONTAIN_A_TOY_ADULT_SUPERVISION_SUGGESTED -> "EBPSS107";
                        case REMOVE_WHEN_CHILD_START_TO_CRAWL -> "EBPSS108";
                        case USE_IN_THE_WATER_UNDER_SUPERVISION -> "EBPSS109";
                        case TOY_IS_NOT_PROTECTIVE_EQUIPMENT -> "EBPSS111";
                        case CONTAIN_FRAGRANCE_CAN_CAUSE_ALLERGIES -> "EBPSS112";
                        case FOR_DOMESTIC_USE_ONLY -> "EBPSS113";
                    };
                    res.append(MpUtils.getXmlParam("Statement", value));
                }

                res.append(MpUtils.getCloseXmlParam("Statements"));
            }
        }
        res.append(MpUtils.getCloseXmlParam("ProductSafety"));
        return res.toString();
    }

    /**
     * Writes one ResponsiblePerson for each enabled person, each typed EUResponsiblePerson. A
     * missing or empty list gives an empty string, while a list where every person is disabled
     * still writes an empty ResponsiblePersons wrapper.
     */
    private String createResponsiblePersonsXml(GpsrContainer gpsrContainer, ListingsBundle.LocCountryMap locCountryMap) {
        Preconditions.checkNotNull(gpsrContainer);
        if (gpsrContainer.getResponsiblePersons() == null) return "";
        var responsiblePersons = gpsrContainer.getResponsiblePersons().getPersonList();
        if (responsiblePersons == null || responsiblePersons.isEmpty()) {
            return "";
        }
        var res = new StringBuilder()
                .append(MpUtils.getOpenXmlParam("ResponsiblePersons"));
        for (GpsrResponsiblePerson person : responsiblePersons) {
            if (!person.getIsEnabled()) continue;
            res.append(MpUtils.getOpenXmlParam("ResponsiblePerson"));
            // Same skip-empty rule as for the manufacturer, appending into the shared builder for
            // the current person.
            BiConsumer<String, Supplier<String>> addField = (xmlElement, sup) -> {
                var value = sup.get();
                if (Strings.isNullOrEmpty(value)) return;
                res.append(
                        MpUtils.getXmlParam(xmlElement, value)
                );
            };

            addField.accept("CityName", person::getCityName);
            addField.accept("CompanyName", person::getCompanyName);
            // Country is resolved per person to the ISO alpha-2 code when found, otherwise sent as
            // stored.
            String country = locCountryMap.getLocCountryFromNameOrIso2OrIso3(person.getCountry())
                    .map(Loc_country::getIso_alpha_2)
                    .orElse(person.getCountry());
            addField.accept("Country", () -> country);
            addField.accept("Email", person::getEmail);
            addField.accept("Phone", person::getPhone);
            addField.accept("PostalCode", person::getPostalCode);
            addField.accept("StateOrProvince", person::getProvince);
            addField.accept("Street1", person::getStreet1);
            addField.accept("Street2", person::getStreet2);

            res.append(MpUtils.getOpenXmlParam("Types"));
            res.append(MpUtils.getXmlParam("Type", "EUResponsiblePerson"));
            res.append(MpUtils.getCloseXmlParam("Types"));

            res.append(MpUtils.getCloseXmlParam("ResponsiblePerson"));
        }
        res.append(MpUtils.getCloseXmlParam("ResponsiblePersons"));
        return res.toString();
    }

    /**
     * Both implementations resolve an image by key and URL; listing2Xml treats a result equal to
     * the input URL as not hosted.
     */
    private interface EbayImages {
        //Returns the ebay image associated with url, if ebay image doesn't exist it will be created.
        String uniqueUrlImage2(String imageKey, String url);
    }

    /**
     * The upload-hosted-pictures flag chooses the strategy; the first-pass check in listing2Xml
     * can still replace it with an external one.
     */
    private EbayImages buildListingEbayImages(ListingBundle lb) {
        if (ebayExtraInfo.isUploadHostedPictures())
            return new EpsEbayImages(lb);
        else
            return new ExternalEbayImages();
    }

    // handle a driver_data.ebay_eps_info
    // Argument  lb is a single listing to published argument
    private class EpsEbayImages implements EbayImages {
        /**
         * The listing whose driver_data is read and rewritten and whose message is set when an
         * upload fails.
         */
        private Listing listing;
        /**
         * The ebay_eps_info node from the earlier run, kept only as a lookup cache.
         */
        private ObjectNode cache_eps_info;
        /**
         * The replacement ebay_eps_info node, which holds only the images resolved in this run,
         * each as an object with url and url_eps.
         */
        private ObjectNode new_eps_info;

        /**
         * Creates driver_data if it is null and ensures ebay_eps_info is an object. It then keeps
         * the old node as the cache and puts a fresh empty one in its place, so entries for images
         * no longer in use are dropped.
         */
        EpsEbayImages(ListingBundle lb) {
            listing = lb.getListing();
            if (listing.getDriver_data() == null)
                listing.setDriver_data("{}");
            var eps_info = listing.getDriver_data().path("ebay_eps_info");
            if (!eps_info.isObject())
                listing.getDriver_data().set("ebay_eps_info", JsonNodeFactory.instance.objectNode());
            // The old node must be taken before the set call below, which detaches it from
            // driver_data.
            cache_eps_info = listing.getDriver_data().withObjectProperty("ebay_eps_info");
            //create a new empty node that hold only the images corresponding to the product
            listing.getDriver_data().set("ebay_eps_info", JsonNodeFactory.instance.objectNode());
            new_eps_info = listing.getDriver_data().withObjectProperty("ebay_eps_info");
        }

        @Override
        public String uniqueUrlImage2(String imageKey, String url) {
            // URLs already on the eBay image host are returned unchanged and not recorded in
            // new_eps_info.
            if (url.startsWith("https://i.ebayimg.com")) {
                return url;
            }
            // This run's entries are checked first and then the cache. A saved hosted URL is
            // reused only if the saved source URL equals this one and the hosted URL is not empty,
            // and it is then copied into new_eps_info.
            JsonNode epsInfoForUrl = new_eps_info.path(imageKey);
            if (!epsInfoForUrl.isObject())
                epsInfoForUrl = cache_eps_info.path(imageKey);
            if (epsInfoForUrl.isObject()) {
                String savedUrl = epsInfoForUrl.path("url").asText("");
                if (savedUrl.equals(url)) {
                    String savedEpsUrl = epsInfoForUrl.path("url_eps").asText("");
                    if (!savedEpsUrl.isEmpty()) {
                        new_eps_info.withObjectProperty(imageKey).put("url", savedUrl);
                        new_eps_info.withObjectProperty(imageKey).put("url_eps", savedEpsUrl);
                        return savedEpsUrl;
                    }
                }
            }
            // calling ebay to retrieve image address
            try {
                // Only a cache miss or a changed source URL triggers an upload, and the result is
                // recorded so that the second pass in addPictureDetails reuses it.
                String epsUrl = sendUrlToEps(imageKey, url);
                new_eps_info.withObjectProperty(imageKey).put("url", url);
                new_eps_info.withObjectProperty(imageKey).put("url_eps", epsUrl);
                return epsUrl;
            } catch (RuntimeException re) {
                // On failure the listing gets a warning with the URL and stack trace appended to
                // its message, and the original URL is returned, which makes listing2Xml fall back
                // to external pictures.
                listing.setMessage_class("warning");
                listing.setMessage_content(
                        listing.getMessage_content()
                                + " unable to upload image " + url
                                + " to ebay site hosted picture server cause" + re.getMessage()
                                + ". The image will not be sent\n"
                                + Throwables.getStackTraceAsString(re)
                );
                return url;
            }
        }
    }

    // Uses the external image urls, optionally made unique with a timestamp parameter.
    private class ExternalEbayImages implements EbayImages {

        /**
         * Returns null for a null or empty URL, and the URL as it is when unique addresses are
         * off. Otherwise it trims the URL, encodes spaces, and adds a millisecond timestamp
         * parameter, so a b.jpg becomes a%20b.jpg?sr_uk= plus the time, using & when a query is
         * already there.
         */
        @Override
        public String uniqueUrlImage2(String imageKey, String url) {
            if (Strings.isNullOrEmpty(url)) {
                return null;
            }
            if (!ebayExtraInfo.isSendUniqueImageAddress()) {
                //keep intact all images urls
                return url;
            }
            // A whitespace-only URL is returned without the timestamp parameter.
            if (url.trim().isEmpty()) return url;
            // Each call reads the clock again, so two calls for the same image can give different
            // addresses.
            String param = Long.valueOf(new Date().getTime()).toString();
            String qoe = url.contains("?") ? "&" : "?";
            return url.trim().replace(" ", "%20")
                    + qoe + "sr_uk=" + param;
        }
    }

    /**
     * Writes PictureDetails with the gallery type and up to nine PictureURL elements in slot order
     * 1 to 9; empty slots and null results are left out.
     */
    private String addPictureDetails(Product product, EbayImages ebayImages) {
        StringBuilder ret = new StringBuilder();
        ret.append(MpUtils.getOpenXmlParam("PictureDetails"))
                .append(MpUtils.getXmlParam("GalleryType", "Gallery"))
                .append(IntStream.rangeClosed(1, 9)
                        .mapToObj(i -> {
                            String url = MpUtils.normalizeImageUrl(product.getUrl_image(i));
                            if (url.isEmpty())
                                return null;
                            String imageKey = product.getSku() + "_url_image_" + i;
                            String epsUrl = ebayImages.uniqueUrlImage2(imageKey, url);
                            if (epsUrl == null) return null;
                            return MpUtils.getXmlParam("PictureURL", epsUrl);
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(""))
                )
                .append(MpUtils.getCloseXmlParam("PictureDetails"));
        return ret.toString();
    }

    /**
     * The image key is passed as the picture name; the URL returned by the server is used as
     * given.
     */
    private String sendUrlToEps(String pictureName, String pictureUrl) {
        String epsUrl = restServer.uploadSiteHostedPictures(pictureName, pictureUrl);
        return epsUrl;
    }

    // Builds the shipping service option for the detail at the given index; costs are read
    // from the listing getters numbered by the 1-based position.
    private String shippingDetail2XML(ListingBundle listingBundle, Integer ordinal) {
        // Reflection failures from the numbered getters are wrapped in RuntimeException in the
        // catch blocks below.
        try {
            String ret = "";
            String currency = credentialBundle.getChannel().getCurrency();
            Listing listing = listingBundle.getListing();
            ShippingSettingDetail shippingSettingDetail = listingBundle.getShippingSetting().getDetails().get(ordinal);
            // From here the number is 1-based, so list index 0 reads getPrice_shipping1 and
            // getFee_additional1 and sends priority 1; a position with no matching getter throws
            // NoSuchMethodException.
            ordinal++;
            // A detail counts as international here if it is flagged or has include locations, so
            // a domestic detail with include locations is collected with the domestic options but
            // written as InternationalShippingServiceOption.
            boolean my_is_international = shippingSettingDetail.getIs_international() || (shippingSettingDetail.getInclude_locations() != null && shippingSettingDetail.getInclude_locations().size() > 0);
            String prefix = my_is_international ? "International" : "";
            String suffix = my_is_international ? "" : "s";
            // Domestic options use the element name ShippingServiceOptions, and international ones
            // use InternationalShippingServiceOption with no s.
            ret += MpUtils.getOpenXmlParam(prefix + "ShippingServiceOption" + suffix);
            ret += MpUtils.getXmlParam("ShippingService", shippingSettingDetail.getShipping_code());
            //price_shipping
            Method method = Listing.class.getMethod("getPrice_shipping" + ordinal.toString());
            // The getter result is sent through toString, so the cost keeps the getter's own
            // number format.
            ret += MpUtils.getXmlParam("ShippingServiceCost", method.invoke(listing).toString(),
                    "currencyID", currency);
            // fee_additional
            method = Listing.class.getMethod("getFee_additional" + ordinal.toString());
            ret += MpUtils.getXmlParam("ShippingServiceAdditionalCost", method.invoke(listing).toString(),
                    "currencyID", currency);
            ret += MpUtils.getXmlParam("ShippingServicePriority", ordinal.toString());
            // Each include location of the detail is sent as a ShipToLocation inside the option.
            for (String includeLocation : shippingSettingDetail.getInclude_locations())
                ret += MpUtils.getXmlParam("ShipToLocation", includeLocation);
            ret += MpUtils.getCloseXmlParam(prefix + "ShippingServiceOption" + suffix);
            return ret;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
