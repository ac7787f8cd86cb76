/*
 * Turns a seller's eBay listings into ListingBundle records using the eBay Trading XML calls
 * GetSellerList, GetItem and GetStore. GetSellerList pages yield item ids, each paired with a
 * channel chosen by the item's site. getExtendedListing expands each id into listing, product,
 * markup, payment, policy, shipping, shop-category and variation data. asyncGetListings spreads
 * page fetches and item expansions over two worker services and returns results in slices, keeping
 * its progress as JSON in the SystemBundle's async session data; syncGetListings repeats it until
 * that data is empty. _asyncGetListings does a similar paged download with plain executors and
 * resumes from a stored page number, while the custom store category tree is fetched once per
 * instance and shared by every item expansion.
 */
package com.veldeza.marketplace.ebay;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequest;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestService;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestServiceImpl;
import com.veldeza.marketplace.multithread.DriverMultithreadService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold per-run state (the two download services and the memoized store categories), so
 * one instance serves one asyncGetListings run at a time.
 */
public class EbayGetExtendedListing {

    /**
     * Only the credential's extra_info is read from this bundle, and only in the constructor.
     */
    private final CredentialBundle credentialBundle;
    /**
     * Worker count for each of the two DriverMultithreadService instances and each executor pool,
     * and also the multiplier in the per-call item cap of _asyncGetListings.
     */
    private final int maxThreads;

    private final EbayCodes ebayCodes;
    /**
     * Every eBay call goes through xmlRequest, which sends it on this service and returns the
     * response JSON.
     */
    private final EbayXmlRequestServiceImpl ebayXmlRequestService;
    /**
     * Applied to the Listing after title, SKU, category and id are set, so its result may draw on
     * any of them.
     */
    private final Function<Listing, String> listingUrlProducer;
    /**
     * Receives the raw Description string of the GetItem response, and only when the caller asks
     * for descriptions.
     */
    private Function<String, String> descriptionProducer;

    /**
     * Guava memoizing supplier: the first get sends GetStore and later gets reuse its map for this
     * instance; a get that throws caches nothing.
     */
    private Supplier<Map<String, JSONObject>> mpStoreCategoriesMapMemoized;
    /**
     * Read from the credential's extra_info JSON; when true and the item has an
     * ExternalPictureURL, that URL takes image slot 1 ahead of the eBay-hosted pictures.
     */
    private boolean use_ExternalPictureURL;

    private final DriverLogger driverLogger;

    /**
     * The memoizer is built first but sends nothing until a listing needs store categories.
     * extra_info must be a JSON object string; any RuntimeException while parsing it is logged and
     * the flag stays false, so a bad extra_info does not stop construction.
     */
    public EbayGetExtendedListing(CredentialBundle credentialBundle, int maxThreads, EbayCodes ebayCodes, EbayXmlRequestServiceImpl ebayXmlRequestService, Function<Listing, String> listingUrlProducer, Function<String, String> descriptionProducer, DriverLogger driverLogger) {
        this.mpStoreCategoriesMapMemoized = Suppliers.memoize(() -> _getMpStoreCategoriesMapById());

        this.credentialBundle = credentialBundle;
        this.maxThreads = maxThreads;
        this.ebayCodes = ebayCodes;
        this.ebayXmlRequestService = ebayXmlRequestService;
        this.listingUrlProducer = listingUrlProducer;
        this.descriptionProducer = descriptionProducer;
        this.use_ExternalPictureURL = false;
        this.driverLogger = driverLogger;

        try {
            JSONObject jsonObject = new JSONObject(this.credentialBundle.getCredential().getExtra_info());
            use_ExternalPictureURL = jsonObject.optBoolean("use_ExternalPictureURL", false);
        } catch (RuntimeException re) {
            this.driverLogger.error("error reading extra_info flags", re);
        }
    }

    /**
     * Marker value that is compared against ISBN, EAN, UPC, MPN, brand and item specific values in
     * getExtendedListing, where a match is treated as an empty value; an exception thrown here
     * reaches that method's generic catch.
     */
    protected String getUnavailableProductIdentifier() throws Exception {
        return ebayCodes.getUnavailableProductIdentifier();
    }

    /**
     * Sends one GetItem for the id and copies its fields into a fresh ListingBundle. Exceptions
     * raised while requesting or parsing are not thrown: they stop parsing and become error
     * message fields on the Listing, and fields copied before the failure stay set.
     */
    public ListingBundle getExtendedListing(String listing_id, GetSellerOutput getSellerOutput) {
        ListingBundle listingBundle = new ListingBundle();
        listingBundle.init();

        Listing l = listingBundle.getListing();
        Product p = listingBundle.getProduct();
        MarkupSetting ms = listingBundle.getMarkupSetting();
        PaymentSetting ps = listingBundle.getPaymentSetting();
        PolicySetting pss = listingBundle.getPolicySetting();
        ShippingSetting ss = listingBundle.getShippingSetting();
        Shop_category_map sm = listingBundle.getShop_category_map();

        List<ProductVariation> productVariations = listingBundle.getProductVariations();

        // Set before the request so that an error bundle still carries the id it failed on.
        l.setListing_id(listing_id);

        try {
            JSONObject params = new JSONObject();
            // ReturnAll plus the compatibility and item specifics flags ask eBay to include the
            // sections read below when the item has them.
            params.put("DetailLevel", "ReturnAll");
            params.put("IncludeItemCompatibilityList", true);
            params.put("IncludeItemSpecifics", true);
            params.put("ItemID", listing_id);

            JSONObject ebayDetailedResponse = xmlRequest("GetItem", params);

            JSONObject ebayListing = ebayDetailedResponse.getJSONObject("Item");

            ps.setPaypal_autopay(MpUtils.getBooleanIfSet(ebayListing, "AutoPay"));

            if (ebayListing.has("BestOfferDetails")) {
                ms.setAccept_offer(MpUtils.getBooleanIfSet(ebayListing.getJSONObject("BestOfferDetails"), "BestOfferEnabled"));
            }

            l.setChannel_condition(MpUtils.getStringIfSet(ebayListing, "ConditionID").intern());
            p.setCondition_description(MpUtils.getStringIfSet(ebayListing, "ConditionDisplayName").intern());

            // An absent ConditionID maps to 0 and so to used; a non-numeric one throws
            // NumberFormatException, which the generic catch turns into an error message. Example:
            // 1500 gives new, 2000 refurbished_manufacturer, 2500 refurbished_seller and 3000
            // used.
            Integer condition = l.getChannel_condition().isEmpty() ? new Integer(0) : Integer.parseInt(l.getChannel_condition());
            if (condition >= 1000 && condition <= 1750) {
                p.setCondition_code("new");
            } else if (condition == 2000) {
                p.setCondition_code("refurbished_manufacturer");
            } else if (condition == 2500) {
                p.setCondition_code("refurbished_seller");
            } else {
                p.setCondition_code("used");
            }

            // When GetSellerOutput does not ask for descriptions, the listing description keeps
            // whatever init set.
            if (getSellerOutput.withDescription())
                l.setDescription(descriptionProducer.apply(MpUtils.getStringIfSet(ebayListing, "Description")));

            l.setDelivery_days(MpUtils.getIntIfSet(ebayListing, "DispatchTimeMax"));

            // Flattens every Compatibility node into name/value pairs: a node holding Make and
            // Model becomes two pairs, and both carry that node's CompatibilityNotes when it is
            // non-empty. Only the first Value of each name is kept, and the result is stored as a
            // JSON string under the key compatibility.
            if (ebayListing.has("ItemCompatibilityList") && ebayListing.getJSONObject("ItemCompatibilityList").has("Compatibility")) {
                JSONArray compatibilities = new JSONArray();
                JSONArray mpCompatibilities = MpUtils.getJSONArray(ebayListing.getJSONObject("ItemCompatibilityList").get("Compatibility"));

                for (int i = 0; i < mpCompatibilities.length(); i++) {
                    JSONObject compatibilityNode = mpCompatibilities.getJSONObject(i);

                    String notes = compatibilityNode.optString("CompatibilityNotes");

                    JSONArray mpPairs = MpUtils.getJSONArray(compatibilityNode.get("NameValueList"));

                    for (int q = 0; q < mpPairs.length(); q++) {
                        String key = mpPairs.getJSONObject(q).getString("Name");
                        String value = MpUtils.getJSONArray(mpPairs.getJSONObject(q), "Value").get(0).toString();

                        JSONObject pair = new JSONObject();
                        pair.put("name", key);
                        pair.put("value", value);
                        if (!Strings.isNullOrEmpty(notes))
                            pair.put("notes", notes);

                        compatibilities.put(pair);
                    }
                }

                JSONObject compatibility = new JSONObject();
                compatibility.put("compatibility", compatibilities);

                p.setCompatibility(compatibility.toString());
            }

            // Later names overwrite earlier ones: EAN and UPC both write ean, so whichever comes
            // last wins. Brand and Marca match ignoring case, while EAN, UPC, MPN and ISBN must
            // match exactly. Values equal to the unavailable marker become empty strings.
            if (ebayListing.has("ItemSpecifics") && ebayListing.getJSONObject("ItemSpecifics").has("NameValueList")) {
                JSONArray specs = MpUtils.getJSONArray(ebayListing.getJSONObject("ItemSpecifics").get("NameValueList"));

                for (int i = 0; i < specs.length(); i++) {
                    String key = specs.getJSONObject(i).getString("Name");
                    String value = MpUtils.getJSONArray(specs.getJSONObject(i), "Value").get(0).toString();
                    value = value.equals(getUnavailableProductIdentifier()) ? "" : value;

                    if (key.equalsIgnoreCase("Brand") || key.equalsIgnoreCase("Marca")) {
                        p.setBrand(value.intern());
                    } else if (key.equals("EAN") || key.equals("UPC")) {
                        p.setEan(value);
                    } else if (key.equals("MPN")) {
                        p.setMpn(value);
                    } else if (key.equals("ISBN")) {
                        p.setIsbn(value);
                    }
                }
            }

            if (ebayListing.has("ListingDetails")) {

                // Each price is read from its content field; an absent node leaves that markup
                // value untouched.
                if (ebayListing.getJSONObject("ListingDetails").has("BestOfferAutoAcceptPrice")) {
                    ms.setAccept_offer_max(MpUtils.getDoubleIfSet(ebayListing.getJSONObject("ListingDetails").getJSONObject("BestOfferAutoAcceptPrice"), "content"));
                }
                if (ebayListing.getJSONObject("ListingDetails").has("MinimumBestOfferPrice")) {
                    ms.setAccept_offer_min(MpUtils.getDoubleIfSet(ebayListing.getJSONObject("ListingDetails").getJSONObject("MinimumBestOfferPrice"), "content"));
                }

            }

            if (ebayListing.has("PaymentMethods")) {

                // A fresh list replaces any default, so payment_codes holds exactly the methods
                // eBay returned, in their order.
                ps.setPayment_codes(new ArrayList<>());
                JSONArray paymentMethods = MpUtils.getJSONArray(ebayListing.get("PaymentMethods"));
                for (int i = 0; i < paymentMethods.length(); i++) {
                    ps.getPayment_codes().add(paymentMethods.getString(i));
                }
            }

            if (ebayListing.has("PictureDetails")) {
                JSONObject pictureDetails = ebayListing.getJSONObject("PictureDetails");

                // Image slots are 1-based and capped at 9. Example: with the flag on and 12
                // PictureURL entries, slot 1 gets the external URL and slots 2 to 9 get the first
                // eight pictures; with the flag off, slots 1 to 9 get the first nine.
                Integer picCntr = 1;
                if (pictureDetails.has("ExternalPictureURL") && use_ExternalPictureURL)
                    p.setUrl_image(pictureDetails.getString("ExternalPictureURL"), picCntr++);

                JSONArray pictures = MpUtils.getJSONArray(pictureDetails, "PictureURL");
                for (int i = 0; i < pictures.length() && picCntr <= 9; i++) {
                    p.setUrl_image(pictures.getString(i), picCntr++);
                }
            }

            // PrimaryCategory is read with getJSONObject, so an item without it ends in the error
            // branch.
            String ebayCategory = MpUtils.getStringIfSet(ebayListing.getJSONObject("PrimaryCategory"), "CategoryID");
            l.setChannel_category(ebayCategory.intern());

            // These values win over ItemSpecifics only when they are non-empty and not the
            // unavailable marker. UPC is read after EAN and writes the same field, so a usable UPC
            // replaces the EAN; Marca likewise overrides Brand.
            if (ebayListing.has("ProductListingDetails")) {
                JSONObject pld = ebayListing.getJSONObject("ProductListingDetails");

                String value = MpUtils.getStringIfSet(pld, "ISBN");
                p.setIsbn(value.isEmpty() || value.equals(getUnavailableProductIdentifier()) ? p.getIsbn() : value);
                value = MpUtils.getStringIfSet(pld, "EAN");
                p.setEan(value.isEmpty() || value.equals(getUnavailableProductIdentifier()) ? p.getEan() : value);
                value = MpUtils.getStringIfSet(pld, "UPC");
                p.setEan(value.isEmpty() || value.equals(getUnavailableProductIdentifier()) ? p.getEan() : value);

                if (pld.has("BrandMPN")) {
                    value = MpUtils.getStringIfSet(pld.getJSONObject("BrandMPN"), "MPN");
                    p.setMpn(value.isEmpty() || value.equals(getUnavailableProductIdentifier()) ? p.getMpn() : value);
                    value = MpUtils.getStringIfSet(pld.getJSONObject("BrandMPN"), "Brand");
                    p.setBrand(value.isEmpty() || value.equals(getUnavailableProductIdentifier()) ? p.getBrand() : value.intern());
                    value = MpUtils.getStringIfSet(pld.getJSONObject("BrandMPN"), "Marca");
                    p.setBrand(value.isEmpty() || value.equals(getUnavailableProductIdentifier()) ? p.getBrand() : value.intern());
                }
            }

            // Available stock is listed quantity minus quantity sold. Example: Quantity 10 and
            // QuantitySold 3 store 7.0, and cacheDouble returns the shared instance for that
            // value.
            l.setQuantity(cacheDouble(MpUtils.getDoubleIfSet(ebayListing, "Quantity") - MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(ebayListing, "SellingStatus"), "QuantitySold")));

            // Only the listed ReturnsWithinOption values set return_days; any other option leaves
            // it unchanged, while the description is still copied.
            if (ebayListing.has("ReturnPolicy")) {
                JSONObject returnPolicy = ebayListing.getJSONObject("ReturnPolicy");
                pss.setReturn_policy(MpUtils.getStringIfSet(returnPolicy, "Description"));
                String returnsWithinOption = MpUtils.getStringIfSet(returnPolicy, "ReturnsWithinOption");
                if (returnsWithinOption.equals("Days_14"))
                    pss.setReturn_days(14);
                else if (returnsWithinOption.equals("Days_30") || returnsWithinOption.equals("Month_1"))
                    pss.setReturn_days(30);
                else if (returnsWithinOption.equals("Days_60"))
                    pss.setReturn_days(60);
            }

            if (ebayListing.has("ShippingDetails")) {
                JSONObject ebayShippingDetails = ebayListing.getJSONObject("ShippingDetails");
                // In the GetItem response, PaymentInstructions sit under ShippingDetails, which is
                // why they are read here.
                ps.setPayment_instruction(MpUtils.getStringIfSet(ebayShippingDetails, "PaymentInstructions").intern());

                JSONArray ssos = MpUtils.getJSONArray(ebayShippingDetails, "ShippingServiceOptions");

                for (int i = 0; i < ssos.length(); i++) {

                    // Domestic and international options share slot numbers because both take the
                    // size of the same details list plus one. Example: four domestic and three
                    // international options fill slots 1 to 4, then 5 and 6, and the third
                    // international option is dropped.
                    int idxShipping = ss.getDetails().size() + 1;

                    if (idxShipping > 6) //Supportiamo per ora solo 6 spedizioni
                        break;

                    JSONObject sso = ssos.getJSONObject(i);

                    ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
                    shippingSettingDetail.setIs_international(false);
                    shippingSettingDetail.setShipping_code(MpUtils.getStringIfSet(sso, "ShippingService").intern());
                    // Price and additional fee go to numbered Listing fields by slot, and the
                    // detail object is appended to ss so that its list position matches that slot.
                    l.setPrice_shipping(MpUtils.getDoubleIfSet(sso.getJSONObject("ShippingServiceCost"), "content"), idxShipping);

                    if (sso.has("ShippingServiceAdditionalCost")) {
                        l.setFee_additional(MpUtils.getDoubleIfSet(sso.getJSONObject("ShippingServiceAdditionalCost"), "content"), idxShipping);
                    }

                    shippingSettingDetail.setInclude_locations(new ArrayList<>());
                    JSONArray shipToLocation = MpUtils.getJSONArray(sso, "ShipToLocation");
                    for (int j = 0; j < shipToLocation.length(); j++) {
                        shippingSettingDetail.getInclude_locations().add(shipToLocation.getString(j));
                    }

                    shippingSettingDetail.setExclude_locations(new ArrayList<>());
                    // Exclusions, promo flag, discount profile and COD cost come from the
                    // ShippingDetails level, so every domestic detail gets the same copies.
                    JSONArray excludeShipToLocation = MpUtils.getJSONArray(ebayShippingDetails, "ExcludeShipToLocation");
                    for (int j = 0; j < excludeShipToLocation.length(); j++) {
                        shippingSettingDetail.getExclude_locations().add(excludeShipToLocation.getString(j).intern());
                    }

                    shippingSettingDetail.setIs_shipping_discount_option_national_promo(MpUtils.getBooleanIfSet(ebayShippingDetails, "PromotionalShippingDiscount"));
                    shippingSettingDetail.setShipping_discount_option_national(MpUtils.getStringIfSet(ebayShippingDetails, "ShippingDiscountProfileID").intern());

                    if (ebayShippingDetails.has("CODCost")) {
                        shippingSettingDetail.setCod_cost(MpUtils.getDoubleIfSet(ebayShippingDetails.getJSONObject("CODCost"), "content"));
                    }

                    ss.getDetails().add(shippingSettingDetail);
                }

                // Runs after the domestic loop and continues its slot numbering; if domestic
                // options already used six slots, no international option is kept.
                JSONArray issos = MpUtils.getJSONArray(ebayShippingDetails, "InternationalShippingServiceOption");

                for (int i = 0; i < issos.length(); i++) {

                    int idxShipping = ss.getDetails().size() + 1;

                    if (idxShipping > 6) //Supportiamo per ora solo 6 spedizioni
                        break;

                    JSONObject isso = issos.getJSONObject(i);

                    ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
                    shippingSettingDetail.setIs_international(true);
                    shippingSettingDetail.setShipping_code(MpUtils.getStringIfSet(isso, "ShippingService"));
                    l.setPrice_shipping(MpUtils.getDoubleIfSet(isso.getJSONObject("ShippingServiceCost"), "content"), idxShipping);

                    if (isso.has("ShippingServiceAdditionalCost")) {
                        l.setFee_additional(MpUtils.getDoubleIfSet(isso.getJSONObject("ShippingServiceAdditionalCost"), "content"), idxShipping);
                    }

                    shippingSettingDetail.setInclude_locations(new ArrayList<>());
                    JSONArray shipToLocation = MpUtils.getJSONArray(isso, "ShipToLocation");
                    for (int j = 0; j < shipToLocation.length(); j++) {
                        shippingSettingDetail.getInclude_locations().add(shipToLocation.getString(j));
                    }

                    shippingSettingDetail.setExclude_locations(new ArrayList<>());
                    // As with domestic options, the shared exclusion list and COD cost are copied
                    // into each international detail.
                    JSONArray excludeShipToLocation = MpUtils.getJSONArray(ebayShippingDetails, "ExcludeShipToLocation");
                    for (int j = 0; j < excludeShipToLocation.length(); j++) {
                        shippingSettingDetail.getExclude_locations().add(excludeShipToLocation.getString(j));
                    }

                    shippingSettingDetail.setIs_shipping_discount_option_international_promo(MpUtils.getBooleanIfSet(ebayShippingDetails, "InternationalPromotionalShippingDiscount"));
                    shippingSettingDetail.setShipping_discount_option_international(MpUtils.getStringIfSet(ebayShippingDetails, "InternationalShippingDiscountProfileID"));

                    if (ebayShippingDetails.has("CODCost")) {
                        shippingSettingDetail.setCod_cost(MpUtils.getDoubleIfSet(ebayShippingDetails.getJSONObject("CODCost"), "content"));
                    }

                    ss.getDetails().add(shippingSettingDetail);
                }

            }

            l.setSku(MpUtils.getStringIfSet(ebayListing, "SKU"));

            // StartPrice is required: without it getJSONObject throws and the listing ends as an
            // error.
            l.setPrice(MpUtils.getDoubleIfSet(ebayListing.getJSONObject("StartPrice"), "content"));

            // without custom store categories the shop categories come from the eBay category path
            if (getMpStoreCategoriesMapById().size() <= 1) {
                // With at most one store category entry, the eBay CategoryName path is split on
                // colons to give the three levels. Example: A:B:C:D fills A, B and C and drops D,
                // while A alone leaves levels 2 and 3 empty. The first check above may send
                // GetStore, and a failure there ends this listing as an error.
                String[] categories = MpUtils.getStringIfSet(MpUtils.getObjIfSet(ebayListing, "PrimaryCategory"), "CategoryName").split(":");
                sm.setShop_category1(categories.length > 0 ? categories[0].intern() : "");
                sm.setShop_category2(categories.length > 1 ? categories[1].intern() : "");
                sm.setShop_category3(categories.length > 2 ? categories[2].intern() : "");
            } else if (ebayListing.has("Storefront")) {
                JSONObject storefront = ebayListing.getJSONObject("Storefront");

                sm.setShop_category_id(MpUtils.getStringIfSet(storefront, "StoreCategoryID").intern());
                if (getMpStoreCategoriesMapById().containsKey(sm.getShop_category_id())) {
                    JSONObject mpStoreCategory = getMpStoreCategoriesMapById().get(sm.getShop_category_id());
                    if (mpStoreCategory.getInt("level") == 1) {
                        sm.setShop_category1(mpStoreCategory.get("Name").toString().intern());
                        p.setCatalog_category1(mpStoreCategory.get("Name").toString().intern());
                    } else if (mpStoreCategory.getInt("level") == 2) {
                        sm.setShop_category2(mpStoreCategory.get("Name").toString().intern());
                        p.setCatalog_category2(mpStoreCategory.get("Name").toString().intern());
                        // Parents are looked up by the parentCategoryID stamped in
                        // _getMpStoreCategoriesMapById, which names a category added to the same
                        // map.
                        mpStoreCategory = getMpStoreCategoriesMapById().get(mpStoreCategory.get("parentCategoryID").toString());
                        sm.setShop_category1(mpStoreCategory.get("Name").toString().intern());
                        p.setCatalog_category1(mpStoreCategory.get("Name").toString().intern());
                    } else if (mpStoreCategory.getInt("level") == 3) {
                        sm.setShop_category3(mpStoreCategory.get("Name").toString().intern());
                        p.setCatalog_category3(mpStoreCategory.get("Name").toString().intern());
                        mpStoreCategory = getMpStoreCategoriesMapById().get(mpStoreCategory.get("parentCategoryID").toString().intern());
                        sm.setShop_category2(mpStoreCategory.get("Name").toString().intern());
                        p.setCatalog_category2(mpStoreCategory.get("Name").toString().intern());
                        mpStoreCategory = getMpStoreCategoriesMapById().get(mpStoreCategory.get("parentCategoryID").toString().intern());
                        sm.setShop_category1(mpStoreCategory.get("Name").toString().intern());
                        p.setCatalog_category1(mpStoreCategory.get("Name").toString().intern());
                    }
                }
            }

            p.setSubtitle(MpUtils.getStringIfSet(ebayListing, "SubTitle"));
            l.setTitle(MpUtils.getStringIfSet(ebayListing, "Title"));
            // The product shares the listing's title and, below, its URL.
            p.setTitle(l.getTitle());

            // Called only now, after id, SKU, category and title are set, because
            // listingUrlProducer receives the whole Listing.
            l.setUrl(listingUrlProducer.apply(l));
            p.setUrl(l.getUrl());

            // Each eBay variation becomes one ProductVariation. A variation's picture comes from
            // the VariationSpecificPictureSet whose VariationSpecificValue equals the variation's
            // value for the VariationSpecificName attribute; for example, with name Color, a
            // variation with Color Red takes the first PictureURL of the Red set.
            if (ebayListing.has("Variations")) {
                JSONArray variationPictures = MpUtils.getJSONArray(MpUtils.getObjIfSet(MpUtils.getObjIfSet(ebayListing, "Variations"), "Pictures"), "VariationSpecificPictureSet");

                String variationPictureSpecificName = MpUtils.getStringIfSet(MpUtils.getObjIfSet(MpUtils.getObjIfSet(ebayListing, "Variations"), "Pictures"), "VariationSpecificName");

                JSONArray variations = MpUtils.getJSONArray(ebayListing.getJSONObject("Variations"), "Variation");
                for (int i = 0; i < variations.length(); i++) {
                    JSONObject variation = variations.getJSONObject(i);

                    ProductVariation productVariation = new ProductVariation();
                    productVariation.setAttributes(new HashMap<>());

                    // Same stock rule as the listing (quantity minus sold), here as an int and
                    // without cacheDouble.
                    productVariation.setQuantity(MpUtils.getIntIfSet(variation, "Quantity") - MpUtils.getIntIfSet(MpUtils.getObjIfSet(variation, "SellingStatus"), "QuantitySold"));
                    productVariation.setSku(MpUtils.getStringIfSet(variation, "SKU"));
                    productVariation.setPrice(MpUtils.getDoubleIfSet(variation.getJSONObject("StartPrice"), "content"));

                    if (variation.has("VariationProductListingDetails")) {
                        JSONObject detail = variation.getJSONObject("VariationProductListingDetails");

                        String upc = MpUtils.getStringIfSet(detail, "UPC");
                        upc = upc.equals(getUnavailableProductIdentifier()) ? "" : upc; //UPC unavailable
                        String ean = MpUtils.getStringIfSet(detail, "EAN");
                        ean = ean.equals(getUnavailableProductIdentifier()) ? "" : ean; //EAN unavailable
                        // UPC is preferred over EAN, and a marker value counts as empty, so a
                        // marker UPC with a real EAN keeps the EAN.
                        productVariation.setEan(upc.isEmpty() ? ean : upc);

                        String isbn = MpUtils.getStringIfSet(detail, "ISBN");
                        isbn = isbn.equals(getUnavailableProductIdentifier()) ? "" : isbn; //ISBN unavailable
                        productVariation.setIsbn(isbn);
                    }

                    if (variation.has("VariationSpecifics")) {
                        JSONArray specifics = MpUtils.getJSONArray(variation.getJSONObject("VariationSpecifics"), "NameValueList");

                        for (int j = 0; j < specifics.length(); j++) {
                            JSONObject specific = specifics.getJSONObject(j);
                            String name = MpUtils.getStringIfSet(specific, "Name");
                            String value = MpUtils.getStringIfSet(specific, "Value");

                            // A specific named Title or Name, in any letter case, becomes the
                            // variation title rather than an attribute, so such a name cannot
                            // drive the picture match below.
                            if (name.equalsIgnoreCase("Title") || name.equalsIgnoreCase("Name")) {
                                productVariation.setTitle(value);
                            } else {
                                productVariation.getAttributes().put(name.intern(), value);
                            }
                        }
                    }

                    // When several picture sets match, the last one read sets the image.
                    for (int j = 0; j < variationPictures.length(); j++) {
                        JSONObject picture = variationPictures.getJSONObject(j);
                        if (picture.get("VariationSpecificValue").toString().equals(productVariation.getAttributes().get(variationPictureSpecificName)) && picture.has("PictureURL")) {
                            JSONArray pictureUrls = MpUtils.getJSONArray(picture.get("PictureURL"));
                            productVariation.setUrl_image(pictureUrls.getString(0));
                        }
                    }

                    productVariations.add(productVariation);
                }

            }

            // The VAT percent is also boxed through cacheDouble.
            if (ebayListing.has("VATDetails")) {
                l.setVat_perc(cacheDouble(MpUtils.getDoubleIfSet(ebayListing.getJSONObject("VATDetails"), "VATPercent")));
            }

            // Fallback for items whose pictures sit only on variations: slot 1 takes the first
            // variation's image, which may itself be unset.
            if (Strings.isNullOrEmpty(p.getUrl_image1()) && (productVariations != null && productVariations.size() > 0)) {
                p.setUrl_image1(productVariations.get(0).getUrl_image());
            }

        } catch (MarketplaceException me) {
            l.setMessage_class("error");
            l.setMessage_content(me.getCode() + ": " + me.getOriginalMessage());
        } catch (Exception ex) {
            l.setMessage_class("error");
            l.setMessage_content(ex.getMessage());
        }

        return listingBundle;
    }

    /**
     * Shared boxed values returned by cacheDouble, so repeated quantities and VAT rates reuse one
     * instance each.
     */
    private static final Double _zerod = Double.valueOf(0);
    private static final Double _oned = Double.valueOf(1);
    private static final Double _twod = Double.valueOf(2);
    private static final Double _threed = Double.valueOf(3);
    private static final Double _fourd = Double.valueOf(4);
    private static final Double _fived = Double.valueOf(5);
    private static final Double _sixd = Double.valueOf(6);
    private static final Double _sevend = Double.valueOf(7);
    private static final Double _eightd = Double.valueOf(8);
    private static final Double _nined = Double.valueOf(9);
    private static final Double _tend = Double.valueOf(10);
    private static final Double _elevend = Double.valueOf(11);
    private static final Double _twelved = Double.valueOf(12);
    private static final Double _thirteend = Double.valueOf(13);
    private static final Double _fourteend = Double.valueOf(14);
    private static final Double _fiftheend = Double.valueOf(15);
    private static final Double _twentytwod = Double.valueOf(22);
    private static final Double _nintynine = Double.valueOf(99);

    /**
     * Hit and miss counters for cacheDouble; they are atomic because getExtendedListing runs on
     * several worker threads at once.
     */
    AtomicInteger seqCached = new AtomicInteger(0);
    AtomicInteger seqNotCached = new AtomicInteger(0);

    /**
     * Returns one of the shared constants and counts a hit when d equals a whole number from 0 to
     * 14, 22 or 99; any other value is boxed on return and counted as a miss. Example: 7.0 returns
     * the shared seven, and 7.5 does not.
     */
    private Double cacheDouble(double d) {
        if (seqCached.get() % 50 == 0) {
        }

        if (seqNotCached.get() % 30 == 0) {
        }

        if (d == 0) {
            seqCached.incrementAndGet();
            return _zerod;
        } else if (d == 1) {
            seqCached.incrementAndGet();
            return _oned;
        } else if (d == 2) {
            seqCached.incrementAndGet();
            return _twod;
        } else if (d == 3) {
            seqCached.incrementAndGet();
            return _threed;
        } else if (d == 4) {
            seqCached.incrementAndGet();
            return _fourd;
        } else if (d == 5) {
            seqCached.incrementAndGet();
            return _fived;
        } else if (d == 6) {
            seqCached.incrementAndGet();
            return _sixd;
        } else if (d == 7) {
            seqCached.incrementAndGet();
            return _sevend;
        } else if (d == 8) {
            seqCached.incrementAndGet();
            return _eightd;
        } else if (d == 9) {
            seqCached.incrementAndGet();
            return _nined;
        } else if (d == 10) {
            seqCached.incrementAndGet();
            return _tend;
        } else if (d == 11) {
            seqCached.incrementAndGet();
            return _elevend;
        } else if (d == 12) {
            seqCached.incrementAndGet();
            return _twelved;
        } else if (d == 13) {
            seqCached.incrementAndGet();
            return _thirteend;
        } else if (d == 14) {
            seqCached.incrementAndGet();
            return _fourteend;
        } else if (d == 14) {
            seqCached.incrementAndGet();
            return _fiftheend;
        } else if (d == 22) {
            seqCached.incrementAndGet();
            return _twentytwod;
        } else if (d == 99) {
            seqCached.incrementAndGet();
            return _nintynine;
        }

        seqNotCached.incrementAndGet();
        return d;
    }

    /**
     * Blocking wrapper around asyncGetListings with its own SystemBundle. The first call only
     * starts the run and returns no bundles; each later call adds whatever the workers have
     * finished. The loop ends when asyncGetListings clears the session data after both services
     * terminate.
     */
    public ListingsBundle syncGetListings(Map<String, Channel> channelsMap, GetSellerInput getSellerInput, GetSellerOutput getSellerOutput) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        SystemBundle systemBundle = new SystemBundle();

        do {
            ret.getListingBundles().addAll(asyncGetListings(systemBundle, channelsMap, getSellerInput, getSellerOutput).getListingBundles());
        } while (!systemBundle.getAsyncSessionData().isEmpty());

        return ret;
    }


    /**
     * Non-null only while an asyncGetListings run is active: the starting call creates both under
     * the instance lock, and the call that sees both terminated sets them back to null.
     */
    private DriverMultithreadService<ListingBundle> multithreadService_pageDownload;
    private DriverMultithreadService<ListingBundle> multithreadService_listingDownload;

    /**
     * Works in slices keyed by the session data: an empty string starts a run, and a non-empty one
     * collects finished bundles. Callers keep calling with the same SystemBundle until its session
     * data is empty again; only one run per instance may be active at a time.
     */
    public ListingsBundle asyncGetListings(SystemBundle systemBundle, Map<String, Channel> channelsMap, GetSellerInput getSellerInput, GetSellerOutput getSellerOutput) throws MarketplaceException {

        if (systemBundle == null)
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".asyncGetListings", "Synchronous call not supported");

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        if (systemBundle.getAsyncSessionData().isEmpty()) {

            synchronized (this) {
                // Starting a second run while the first still holds its services fails here with
                // IllegalStateException.
                Preconditions.checkState(multithreadService_pageDownload == null);
                Preconditions.checkState(multithreadService_listingDownload == null);

                // Page 1 is fetched synchronously so that the total page count is known before
                // pages 2..pages are queued. A failure here propagates out of the first call,
                // before either service is created.
                GetSellerListResult firstPageResult = getGetSellerList_with_retry(channelsMap, getSellerInput, 1, 3);

                multithreadService_pageDownload = new DriverMultithreadService<>(maxThreads);
                multithreadService_listingDownload = new DriverMultithreadService<>(maxThreads);

                driverLogger.info("firstPageResult returned {} totalPages and {} itemSummary", firstPageResult.pages, firstPageResult.getItemSummaryList().size());

                // totalOffers counts item summaries kept after site filtering, while
                // offersDownloaded counts bundles already handed out. Example: pages keeping 200,
                // 200 and 57 items end with totalOffers 457.
                AtomicInteger totalOffers = new AtomicInteger(firstPageResult.getItemSummaryList().size());

                int pages = firstPageResult.getPages();
                AtomicLong totalPageParsed = new AtomicLong(1);

                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("totalPageNumber", pages);
                asyncSessionData.put("totalOffers", totalOffers.get());
                asyncSessionData.put("pagesParsed", totalPageParsed.get());
                asyncSessionData.put("offersDownloaded", 0);
                // Partial results let the caller use each slice as it arrives.
                systemBundle.setSupportsPartialResults(true);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());

                // Each page-1 item becomes one listing task that puts its bundle on the service's
                // queue; a failure shuts down both services and records the exception for the next
                // call to rethrow.
                firstPageResult.getItemSummaryList().forEach(itemSummary -> multithreadService_listingDownload.submit((blockingQueue -> {
                    try {
                        blockingQueue.add(createListingBundleFromItemSummary(itemSummary, getSellerOutput));
                    } catch (Exception e) {
                        driverLogger.error("error during parsing of itemSummary {} of page {}", itemSummary.getItemId(), 1);

                        if (multithreadService_pageDownload != null)
                            multithreadService_pageDownload.shutdown();
                        if (multithreadService_listingDownload != null)
                            multithreadService_listingDownload.shutdown();
                        multithreadService_listingDownload.submitException(e);
                    }
                })));


                // Each page from 2 up becomes one page task; pageNr copies the loop index into an
                // effectively final local for the lambda.
                for (int i = 2; i <= pages; i++) {

                    int pageNr = i;

                    multithreadService_pageDownload.submit((bq -> {
                        try {

                            driverLogger.info("calling GetSellerList for page {} of total of {}", pageNr, pages);

                            GetSellerListResult pageResult = getGetSellerList_with_retry(channelsMap, getSellerInput, pageNr, 3);

                            driverLogger.info("for page {} returned {} totalPages and {} itemSummary", pageNr, pageResult.pages, pageResult.getItemSummaryList().size());

                            // Inside the lambda, this is the enclosing instance, so counter
                            // updates share the monitor held by the starting call and by finally;
                            // a page task that finishes early waits here until the starting call
                            // has released the lock.
                            synchronized (this) {

                                JSONObject asyncSessionData1 = systemBundle.getAsyncSessionDataAsJSONObject();

                                int newTotalOffers = totalOffers.addAndGet(pageResult.getItemSummaryList().size());
                                asyncSessionData1.put("totalOffers", newTotalOffers);

                                long newPagesParsed = totalPageParsed.incrementAndGet();
                                asyncSessionData1.put("pagesParsed", newPagesParsed);

                                systemBundle.setAsyncSessionData(asyncSessionData1.toString());

                                driverLogger.info("finished to parse page {} of {}. Now totalOffers is {}", newPagesParsed, pages, newTotalOffers);

                            }

                            // Item tasks for this page are submitted from the page worker's
                            // thread, after the page counters are saved.
                            pageResult.getItemSummaryList().forEach(itemSummary -> multithreadService_listingDownload.submit((blockingQueue -> {
                                try {
                                    blockingQueue.add(createListingBundleFromItemSummary(itemSummary, getSellerOutput));
                                } catch (Exception e) {
                                    driverLogger.error("error during parsing of itemSummary {} of page {}", itemSummary.getItemId(), pageNr);

                                    if (multithreadService_pageDownload != null)
                                        multithreadService_pageDownload.shutdown();
                                    if (multithreadService_listingDownload != null)
                                        multithreadService_listingDownload.shutdown();
                                    multithreadService_listingDownload.submitException(e);
                                }
                            })));

                        } catch (Exception e) {
                            driverLogger.error("error during parsing of page {}", pageNr);

                            if (multithreadService_pageDownload != null)
                                multithreadService_pageDownload.shutdown();
                            if (multithreadService_listingDownload != null)
                                multithreadService_listingDownload.shutdown();
                            // Recorded on the page service, so the next call reports a page
                            // failure ahead of any listing failure.
                            multithreadService_pageDownload.submitException(e);
                        }
                    }));

                }

                // Shut down once every page is queued; later calls take its termination as the
                // point after which no new listing tasks can be submitted.
                if (multithreadService_pageDownload != null)
                    multithreadService_pageDownload.shutdown();
            }

            // The starting call returns an empty bundle list; results come from later calls.
            return ret;
        }

        try {

            // Page failures are checked first, then listing failures; either one shuts down both
            // services and is rethrown wrapped as MP_SYS_ERROR.
            if (multithreadService_pageDownload.hasException()) {
                if (multithreadService_pageDownload != null)
                    multithreadService_pageDownload.shutdown();
                if (multithreadService_listingDownload != null)
                    multithreadService_listingDownload.shutdown();

                throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error on multithreadService on download page", multithreadService_pageDownload.getException());
            } else if (multithreadService_listingDownload.hasException()) {
                if (multithreadService_pageDownload != null)
                    multithreadService_pageDownload.shutdown();
                if (multithreadService_listingDownload != null)
                    multithreadService_listingDownload.shutdown();

                throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error on multithreadService on download listing", multithreadService_listingDownload.getException());
            } else {

                // Moves the bundles finished since the last call into this slice and adds their
                // count to offersDownloaded.
                int offersDrained = multithreadService_listingDownload.drainTo(ret.getListingBundles());

                JSONObject asyncSessionData = systemBundle.getAsyncSessionDataAsJSONObject();

                long oldOffersDownloaded = asyncSessionData.getLong("offersDownloaded");
                long newOffersDownloaded = oldOffersDownloaded + offersDrained;
                asyncSessionData.put("offersDownloaded", newOffersDownloaded);

                systemBundle.setAsyncSessionData(asyncSessionData.toString());


                driverLogger.info("After drainTo of {} offers total offers dawnload is {} of {}", offersDrained, newOffersDownloaded, asyncSessionData.getLong("totalOffers"));

                // The listing service is shut down only after the page service has terminated,
                // because page tasks keep submitting listing tasks until then.
                if (multithreadService_pageDownload.isTerminated()) {
                    multithreadService_listingDownload.shutdown();
                }

                // Emptying the session data is the signal that ends the caller's loop.
                if (multithreadService_listingDownload.isTerminated()) {
                    systemBundle.setAsyncSessionData("");
                }
            }

            return ret;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs after every collecting call, including error exits. Once both services have
            // terminated, leftover bundles are drained, the session data is cleared and the fields
            // are reset to null, so the next run passes the checkState guards.
            synchronized (this) {
                if (multithreadService_pageDownload != null && multithreadService_pageDownload.isTerminated()) {
                    if (multithreadService_listingDownload != null)
                        multithreadService_listingDownload.shutdown();
                }


                if (multithreadService_pageDownload == null || multithreadService_pageDownload.isTerminated())
                    if (multithreadService_listingDownload == null || multithreadService_listingDownload.isTerminated()) {
                        if (multithreadService_listingDownload != null)
                            multithreadService_listingDownload.drainTo(ret.getListingBundles());
                        systemBundle.setAsyncSessionData("");
                        multithreadService_pageDownload = null;
                        multithreadService_listingDownload = null;
                    }
            }
        }
    }

    /**
     * Executor-based paged download in which each call finishes its own batch. Page 1 is fetched
     * on the first call; then maxThreads workers claim the following pages from a shared counter
     * until all pages are claimed or the item cap is passed. The call waits for every claimed page
     * and every listing before returning, and saves the last claimed page so the next call resumes
     * after it.
     */
    public ListingsBundle _asyncGetListings(SystemBundle systemBundle, Map<String, Channel> channelsMap, GetSellerInput getSellerInput, GetSellerOutput getSellerOutput) throws MarketplaceException {

        ExecutorService getListingExecutor = Executors.newFixedThreadPool(maxThreads);
        ExecutorService getSellerListExecutor = Executors.newFixedThreadPool(maxThreads);
        try {

            // Synchronized because page workers append listing futures concurrently.
            List<Future<ListingBundle>> listFuture = Collections.synchronizedList(new ArrayList<>());

            AtomicInteger itemCounter;
            AtomicInteger lastPageDownloaded;
            int totalPageNumber;
            if (systemBundle.getAsyncSessionData().isEmpty()) {
                GetSellerListResult firstPageResult = getGetSellerList_with_retry(channelsMap, getSellerInput, 1, 3);

                driverLogger.info("firstPageResult returned {} totalPages and {} itemSummary", firstPageResult.pages, firstPageResult.getItemSummaryList().size());

                listFuture.addAll(firstPageResult.getItemSummaryList().stream().map(
                                itemSummary -> getListingExecutor.submit(() -> createListingBundleFromItemSummary(itemSummary, getSellerOutput))
                        )
                        .collect(Collectors.toList()));

                itemCounter = new AtomicInteger(firstPageResult.getItemSummaryList().size());

                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("pageNumber", 1);
                lastPageDownloaded = new AtomicInteger(1);
                totalPageNumber = firstPageResult.getPages();
                asyncSessionData.put("totalPageNumber", totalPageNumber);

                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                systemBundle.setSupportsPartialResults(true);
            } else {
                // A resumed call starts its item count at zero, so the cap applies to each call
                // separately.
                itemCounter = new AtomicInteger(0);

                JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
                lastPageDownloaded = new AtomicInteger(asyncSessionData.getInt("pageNumber"));
                totalPageNumber = asyncSessionData.getInt("totalPageNumber");
            }

            List<Future<?>> listFutureGetSellerList = Collections.synchronizedList(new ArrayList<>());

            // Item cap per call. Example: maxThreads 2 gives 100; on the first call page 1 may
            // already hold 200 items, so each worker fetches a single page and then stops.
            int maxItems = 50 * maxThreads;

            for (int t = 0; t < maxThreads; t++) {
                listFutureGetSellerList.add(getSellerListExecutor.submit(() -> {


                    while (true) {
                        // Claims the next page atomically. Past the last page the increment is
                        // undone, so the counter settles on the highest claimed page whichever
                        // thread overshoots.
                        int i = lastPageDownloaded.incrementAndGet();
                        if (i > totalPageNumber) {
                            i = lastPageDownloaded.decrementAndGet();
                            driverLogger.info("exiting cause reached page {} of total of {}", i, totalPageNumber);
                            break;
                        }

                        try {
                            driverLogger.info("calling GetSellerList for page {} of total of {}", i, totalPageNumber);

                            GetSellerListResult pageResult = getGetSellerList_with_retry(channelsMap, getSellerInput, i, 3);

                            driverLogger.info("for page {} returned {} totalPages and {} itemSummary", i, pageResult.pages, pageResult.getItemSummaryList().size());

                            listFuture.addAll(
                                    pageResult.getItemSummaryList().stream().map(
                                                    itemSummary -> getListingExecutor.submit(() -> createListingBundleFromItemSummary(itemSummary, getSellerOutput))
                                            )
                                            .collect(Collectors.toList())
                            );

                            int currentTotal = itemCounter.addAndGet(pageResult.getItemSummaryList().size());

                            // Each worker checks the running total after its own page, and workers
                            // stop independently once their own check sees the cap exceeded.
                            if (currentTotal <= maxItems) {
                                driverLogger.info("for page {} submitted {} createListingBundle for a total of {}", i, pageResult.getItemSummaryList().size(), currentTotal);
                                continue;
                            } else {
                                driverLogger.info("for page {} submitted {} createListingBundle for a total of {}. Stop submitting thread to executorService", i, pageResult.getItemSummaryList().size(), currentTotal);
                                break;
                            }

                        } catch (MarketplaceException me) {
                            // Wrapped so that the future's cause chain holds the
                            // MarketplaceException one level down, where the unwrapping below
                            // looks for it.
                            throw new RuntimeException(me);
                        } catch (RuntimeException re) {
                            throw new RuntimeException("exception during getSellerList for page " + i, re);
                        }
                    }

                }));
            }

            // No more page workers are added; each future is awaited so that every claimed page's
            // listing tasks are submitted before results are collected.
            getSellerListExecutor.shutdown();
            for (Future<?> f : listFutureGetSellerList) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    getSellerListExecutor.shutdownNow();
                    getListingExecutor.shutdownNow();
                    throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Interrupted during GetSellerList creation", e);
                } catch (ExecutionException e) {
                    getSellerListExecutor.shutdownNow();
                    getListingExecutor.shutdownNow();

                    // Rethrows a MarketplaceException found as the cause or as the cause's cause,
                    // so the caller sees the original error; any other failure is wrapped as
                    // MP_SYS_ERROR.
                    if (e.getCause() != null && e.getCause() instanceof MarketplaceException) {
                        throw (MarketplaceException) e.getCause();
                    }

                    if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof MarketplaceException) {
                        throw (MarketplaceException) e.getCause().getCause();
                    }

                    throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error during GetSellerList creation", e.getCause());
                }
            }

            // Shut down only after all page workers have finished, because they submit to this
            // pool.
            getListingExecutor.shutdown();

            ListingsBundle res = new ListingsBundle();
            res.setIs_for_channel_only(true);
            res.setListingBundles(new ArrayList<>());
            // Results are gathered in submission order: page 1 items first, then each page's items
            // in the order workers added them.
            for (final Future<ListingBundle> future : listFuture) {
                try {
                    res.getListingBundles().add(future.get());
                } catch (InterruptedException e) {
                    getListingExecutor.shutdownNow();
                    throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Interrupted during ListingBundle creation", e);
                } catch (ExecutionException e) {
                    getListingExecutor.shutdownNow();
                    throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error during ListingBundle creation", e.getCause());
                }
            }

            try {
                // Every future has already completed at this point; this waits up to four hours
                // for the pool's threads to finish.
                getListingExecutor.awaitTermination(4, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                getListingExecutor.shutdownNow();
                throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error during awaitTermination", e);
            }

            driverLogger.info("returning {} listingBundle", res.getListingBundles().size());

            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
            // When every page has been claimed, the session data is cleared; otherwise pageNumber
            // records the last claimed page. Example: with totalPageNumber 10 and pages claimed
            // through 4, the stored value is 4 and the next call starts at 5.
            if (lastPageDownloaded.get() >= totalPageNumber) {
                systemBundle.setAsyncSessionData("");
                driverLogger.info("reached last page {} of {}. Resetting AsyncSessionData", lastPageDownloaded.get(), totalPageNumber);
            } else {
                driverLogger.info("reached page {} of {}", lastPageDownloaded.get(), totalPageNumber);
                asyncSessionData.put("pageNumber", lastPageDownloaded.get());
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }

            return res;
        } finally {
            // shutdownNow in finally also stops remaining tasks when an exception leaves the
            // method early.
            if (getListingExecutor != null) {
                getListingExecutor.shutdownNow();
            }

            if (getSellerListExecutor != null) {
                getSellerListExecutor.shutdownNow();
            }
        }
    }

    /**
     * getExtendedListing records its own errors on the listing, so this wrapper only adds the item
     * id and channel code to runtime failures raised around it, such as when setting the channel.
     */
    private ListingBundle createListingBundleFromItemSummary(ItemSummary itemSummary, GetSellerOutput getSellerOutput) {
        try {
            ListingBundle listingBundle = getExtendedListing(itemSummary.getItemId(), getSellerOutput);
            listingBundle.setChannel(itemSummary.getChannel());
            return listingBundle;
        } catch (RuntimeException re) {
            throw new RuntimeException("Error during ListingBundle creation for " + itemSummary.getItemId() + " for channel " + itemSummary.getChannel().getChannel_code(), re);
        }
    }

    /**
     * An item id together with the channel chosen for the item's eBay site through channelsMap.
     */
    private static class ItemSummary {
        private final String itemId;
        private final Channel channel;

        public ItemSummary(String itemId, Channel channel) {
            this.itemId = itemId;
            this.channel = channel;
        }

        public String getItemId() {
            return itemId;
        }

        public Channel getChannel() {
            return channel;
        }
    }

    /**
     * One GetSellerList page: its number, the items kept after site filtering, and the total page
     * count, which is 0 when eBay reported no pages or rejected the page number.
     */
    private static class GetSellerListResult {
        private Integer currentPage;
        private List<ItemSummary> itemSummaryList;
        private Integer pages;

        public GetSellerListResult(Integer currentPage, List<ItemSummary> itemSummaryList, Integer pages) {
            this.currentPage = currentPage;
            this.itemSummaryList = itemSummaryList;
            this.pages = pages;
        }

        public Integer getCurrentPage() {
            return currentPage;
        }

        public List<ItemSummary> getItemSummaryList() {
            return itemSummaryList;
        }

        public Integer getPages() {
            return pages;
        }
    }

    /**
     * Retries the same page with no pause between tries. Counting: i starts at 0 and the error is
     * rethrown only when i exceeds maxRetry, so maxRetry 3 allows five attempts. An Invalid page
     * number error is not retried and yields an empty result with 0 pages.
     */
    private GetSellerListResult getGetSellerList_with_retry(Map<String, Channel> channelsMap, GetSellerInput getSellerInput, int pageNr, int maxRetry) throws MarketplaceException {
        int i = 0;

        while (true) {
            try {
                return getGetSellerList(channelsMap, getSellerInput, pageNr);
            } catch (MarketplaceException e) {
                if (e.getOriginalMessage().contains("Invalid page number"))
                    return new GetSellerListResult(0, new ArrayList<>(), 0);
                else if (i > maxRetry)
                    throw e;
            }
            i++;
        }
    }

    /**
     * SKU filter for GetSellerList: a null list reads as empty, and an empty list sends no
     * SKUArray, so all listings in the end-time window are fetched.
     */
    public static class GetSellerInput {
        private List<String> skus;

        GetSellerInput(List<String> skus) {
            this.skus = skus;
        }

        public List<String> getSkus() {
            if (skus == null)
                return Collections.emptyList();

            return skus;
        }

        /**
         * Shared input that applies no SKU filter.
         */
        public static final GetSellerInput emptyInput = new GetSellerInput(Collections.emptyList());
    }

    /**
     * Tells getExtendedListing whether to fill descriptions; the two static instances cover both
     * cases.
     */
    public static record GetSellerOutput(boolean withDescription) {
        public static GetSellerOutput _withDescription = new GetSellerOutput(true);
        public static GetSellerOutput _withoutDescription = new GetSellerOutput(false);
    }

    /**
     * Requests one page of up to 200 items whose end time falls between now and 119 days ahead,
     * asking only for pagination data and each item's ID and Site. Items whose Site string is not
     * a key of channelsMap are dropped, so the returned list can be shorter than the page.
     */
    private GetSellerListResult getGetSellerList(Map<String, Channel> channelsMap, GetSellerInput getSellerInput, int pageNr) throws MarketplaceException {

        Calendar cal = Calendar.getInstance();

        Date fromDate = cal.getTime();
        cal.add(Calendar.DATE, 119);
        Date toDate = cal.getTime();

        JSONObject params = new JSONObject();

        params.put("EndTimeFrom", MpUtils.date2iso(fromDate));
        params.put("EndTimeTo", MpUtils.date2iso(toDate));
        params.put("GranularityLevel", "Coarse");

        JSONArray outputSelectors = new JSONArray();
        outputSelectors.put("PaginationResult");
        outputSelectors.put("PageNumber");
        outputSelectors.put("HasMoreItems");
        outputSelectors.put("ItemArray.Item.ItemID");
        outputSelectors.put("ItemArray.Item.Site");
        params.put("OutputSelector", outputSelectors);

        JSONObject pagination = new JSONObject();
        pagination.put("EntriesPerPage", 200);
        pagination.put("PageNumber", pageNr);
        params.put("Pagination", pagination);

        // SKUArray is added only for a non-empty filter.
        if (getSellerInput.getSkus().size() > 0) {

            JSONArray jsonArray = new JSONArray();
            for (String sku : getSellerInput.getSkus()) {
                jsonArray.put(sku);
            }

            JSONObject jsonArrayContainer = new JSONObject();
            jsonArrayContainer.put("SKU", jsonArray);

            params.put("SKUArray", jsonArrayContainer);
        }

        JSONObject ebayResponse = xmlRequest("GetSellerList", params);

        int pages = ebayResponse.getJSONObject("PaginationResult").getInt("TotalNumberOfPages");

        if (pages <= 0) { //empty response
            return new GetSellerListResult(pageNr, new ArrayList<>(), 0);
        }

        List<ItemSummary> itemSummaryList = new ArrayList<>();
        JSONArray ebayListings;

        // A page reported as non-empty but without a readable ItemArray becomes an MP_APP_ERROR
        // that carries the whole response text.
        try {

            ebayListings = MpUtils.getJSONArray(ebayResponse.getJSONObject("ItemArray").get("Item"));

        } catch (JSONException e) {
            throw new MarketplaceException("MP_APP_ERROR", "getGetSellerList", "Errore parsing risposta eBay: " + ebayResponse.toString(), e);
        }

        for (int i = 0; i < ebayListings.length(); i++) {

            JSONObject ebayListingSummary = ebayListings.getJSONObject(i);

            if (channelsMap.containsKey(ebayListingSummary.get("Site").toString())) {
                String itemId = ebayListingSummary.get("ItemID").toString();
                Channel channel = channelsMap.get(ebayListingSummary.get("Site").toString());
                itemSummaryList.add(new ItemSummary(itemId, channel));
            }
        }

        return new GetSellerListResult(pageNr, itemSummaryList, pages);
    }

    /**
     * Single point through which GetItem, GetSellerList and GetStore are sent; the parameter JSON
     * is wrapped in an EbayXmlRequest for the named call.
     */
    private JSONObject xmlRequest(String endpoint, JSONObject params) throws MarketplaceException {
        EbayXmlRequestService.EbayXmlResponse response = ebayXmlRequestService.xmlRequest(new EbayXmlRequest(endpoint, params));
        return response.getResponse();
    }

    /**
     * Returns the memoized map: the first caller triggers GetStore, and concurrent callers wait
     * for it because Guava's memoize synchronizes initialization.
     */
    private Map<String, JSONObject> getMpStoreCategoriesMapById() {
        return mpStoreCategoriesMapMemoized.get();
    }

    /**
     * Builds an id-to-node map of the store's custom categories down to three levels, stamping
     * each node in place with level 1 to 3 and, below the top level, parentCategoryID; deeper
     * children are not added. Example: top category 10 with child 20, which holds child 30, maps
     * 10 at level 1, 20 at level 2 with parent 10, and 30 at level 3 with parent 20.
     */
    private Map<String, JSONObject> _getMpStoreCategoriesMapById() {

        Map<String, JSONObject> mpStoreCategoriesMap = new HashMap<>();

        JSONObject mpStoreCategory;
        JSONArray mpStoreCategoryArray;
        JSONArray mpStoreChildCategoryArrayLevel2;
        JSONArray mpStoreChildCategoryArrayLevel3;
        JSONObject mpStoreCategoryLevel2;
        JSONObject mpStoreCategoryLevel3;
        JSONObject jParams = new JSONObject();

        // Only the category tree is requested from GetStore.
        jParams.put("CategoryStructureOnly", "true");

        JSONObject eBayResponse = xmlRequest("GetStore", jParams);

        mpStoreCategoryArray = MpUtils.getJSONArray(eBayResponse.getJSONObject("Store").getJSONObject("CustomCategories").get("CustomCategory"));

        for (int i = 0; i < mpStoreCategoryArray.length(); i++) {
            mpStoreCategory = mpStoreCategoryArray.getJSONObject(i);
            mpStoreCategory.put("level", 1);
            // Keys are CategoryID strings, matching the StoreCategoryID string that
            // getExtendedListing looks up.
            mpStoreCategoriesMap.put(mpStoreCategory.get("CategoryID").toString(), mpStoreCategory);

            if (mpStoreCategory.has("ChildCategory")) {
                mpStoreChildCategoryArrayLevel2 = MpUtils.getJSONArray(mpStoreCategory.get("ChildCategory"));

                for (int j = 0; j < mpStoreChildCategoryArrayLevel2.length(); j++) {
                    mpStoreCategoryLevel2 = mpStoreChildCategoryArrayLevel2.getJSONObject(j);
                    mpStoreCategoryLevel2.put("level", 2);
                    mpStoreCategoryLevel2.put("parentCategoryID", mpStoreCategory.get("CategoryID"));
                    mpStoreCategoriesMap.put(mpStoreCategoryLevel2.get("CategoryID").toString(), mpStoreCategoryLevel2);

                    if (mpStoreCategoryLevel2.has("ChildCategory")) {
                        mpStoreChildCategoryArrayLevel3 = MpUtils.getJSONArray(mpStoreCategoryLevel2.get("ChildCategory"));

                        for (int y = 0; y < mpStoreChildCategoryArrayLevel3.length(); y++) {
                            mpStoreCategoryLevel3 = mpStoreChildCategoryArrayLevel3.getJSONObject(y);
                            mpStoreCategoryLevel3.put("level", 3);
                            mpStoreCategoryLevel3.put("parentCategoryID", mpStoreCategoryLevel2.get("CategoryID"));
                            mpStoreCategoriesMap.put(mpStoreCategoryLevel3.get("CategoryID").toString(), mpStoreCategoryLevel3);
                        }
                    }
                }
            }
        }

        return mpStoreCategoriesMap;
    }


}
