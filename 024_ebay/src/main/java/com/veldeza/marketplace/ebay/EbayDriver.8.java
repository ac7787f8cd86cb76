package com.veldeza.marketplace.ebay;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.marketplace.ChannelCategoryBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.Shop_category_mapsBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.ebay.api.APIServer;
import com.veldeza.marketplace.ebay.api.EbayAspect;
import com.veldeza.marketplace.ebay.api.EbayAspectValue;
import com.veldeza.marketplace.ebay.api.RequestParameters;
import com.veldeza.marketplace.ebay.xml.EbayAPICredentials;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestServiceImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Marketplace driver for eBay.
 */
public class EbayDriver extends MarketplaceDriver {

    private HashMap<String, JSONObject> mpStoreCategoriesMap;
    private final HashMap<String, ChannelCategoryBundle> categoryAttributesMap = new HashMap<>();
    private final HashMap<String, String> categoryTreeIdMap = new HashMap<>();
    private final EbayXmlRequestServiceImpl ebayXmlRequestService;
    private final APIServer restServer;
    private final EbayAPICredentials apiCredentials;
    private final EbayCodes ebayCodes;
    private EbayGetExtendedListing ebayGetExtendedListing;

    /**
     * Splits the incoming bundle before anything is sent. Each listing that fails a check is
     * removed from listingsBundle through the iterator and returned in the result, marked done
     * with an error message. The returned bundle is flagged as channel-only. Listings that pass
     * stay in the input bundle, possibly carrying a warning. Delete and close actions are never
     * checked.
     */
    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) {

        ListingsBundle ret=new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext()) {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();

            if(listing.getAction().equals("delete") || listing.getAction().equals("close")){
                continue;
            }

            Product product = listingBundle.getProduct();
            List<ProductVariation> productVariations = listingBundle.getProductVariations();
            String errorMessage="";
            String warningMessage="";
            if(product==null && (listing.getAction().equals("insert") || listing.getAction().equals("update"))){
                errorMessage+="Product cannot be null\n";
            }else if(product!=null && "update".equals(listing.getAction()) && !isProductImagesValid(product)){
                // Because the action is now close, every insert/update check below is skipped for
                // this listing. It only carries the warning onward.
                listing.setAction("close");
                warningMessage += "listing closed because url_image is missing\n";
            }

            if(listing.getAction().equals("insert") || listing.getAction().equals("update")) {
                if (listing.getChannel_category() == null || listing.getChannel_category().isEmpty()) {
                    errorMessage += "listing channel category is required\n";
                }

                // A zero or negative price is tolerated only when nothing is offered for sale. For
                // example, quantity 0 with price 0 passes.
                if (listing.getPrice() <= 0 && listing.getQuantity() > 0) {
                    errorMessage += "listing price is required\n";
                }

                if(product!=null){
                    // On update a missing image has already turned the listing into a close above,
                    // so this only triggers on insert.
                    if(!isProductImagesValid(product) && listing.getAction().equals("insert")){
                        errorMessage += "listing closed because url_image is missing\n";
                    }
                }
            }

            if(listing.getAction().equals("insert") || listing.getAction().equals("update")){
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();
                // Per-detail shipping checks apply only when no marketplace rule is set. The index
                // counts every detail, including disabled ones.
                if (shippingSetting.getMarketplace_rule().isEmpty()) {
                    for(Integer idx=0 ; idx<shippingSetting.getDetails().size() ; idx++){
                        ShippingSettingDetail shippingSettingDetail = (ShippingSettingDetail) shippingSetting.getDetails().get(idx);
                        if(shippingSettingDetail.getIs_enabled()){
                            // Only the detail at position 0 is tested, and only if it is enabled.
                            // An enabled international detail at index 1 passes when index 0 is
                            // disabled.
                            if(idx==0 && shippingSettingDetail.getIs_international()){
                                errorMessage+="first shipping mode can not be international\n";
                            }
                            if (shippingSettingDetail.getShipping_code().isEmpty()) {
                                errorMessage += "shipping_code of shipping details nr. " + idx.toString() + " is required\n";
                            }
                        }
                    }
                }

                PaymentSetting paymentSetting = listingBundle.getPaymentSetting();
                for(String paymentCode : paymentSetting.getPayment_codes()){
                    if(paymentCode.equalsIgnoreCase("paypal") && paymentSetting.getPaypal_email().isEmpty()){
                        errorMessage += "paypal email is required if paypal payment enabled\n";
                    }
                    // The COD cost is always read from the first shipping detail, whether or not
                    // that detail is enabled.
                    if(paymentCode.equalsIgnoreCase("cod") && (shippingSetting.getDetails().isEmpty() || ((ShippingSettingDetail) shippingSetting.getDetails().get(0)).getCod_cost() == null)){
                        errorMessage += "COD cost is required if COD payment enabled\n";
                    }
                }
            }

            if(productVariations!=null && !productVariations.isEmpty()){
                for (ProductVariation productVariation : productVariations) {
                    // A blank EAN becomes an empty string before padding, so padEAN only sees
                    // non-blank input. An EAN that fails checkEAN is an error on insert and only a
                    // warning otherwise. Either way it is cleared so it is not sent.
                    productVariation.setEan(productVariation.getEan().trim().isEmpty()?"":MpUtils.padEAN(productVariation.getEan()));
                    if (!MpUtils.checkEAN(productVariation.getEan())) {
                        if(listing.getAction().equals("insert")){
                            errorMessage += "EAN "+productVariation.getEan()+" of variation is invalid\n";
                        }else{
                            warningMessage += "EAN "+productVariation.getEan()+" of variation is invalid\n";
                        }
                        productVariation.setEan("");
                    }

                    if(productVariation.getAttributes().isEmpty()){
                        errorMessage += "Variation SKU "+productVariation.getSku()+" has no attributes\n";
                        // Skips the image-attribute check, since with no attributes there is
                        // nothing to match the image attribute against.
                        continue;
                    }

                    if (!productVariation.getUrl_image().isEmpty() && !productVariation.getAttributes().containsKey(productVariation.getUrl_image_attribute())) {
                        errorMessage += "Variation with SKU "+productVariation.getSku()+" has url_image_attribute as "+productVariation.getUrl_image_attribute()+" but no attribute with this name\n";
                    }
                }
            }else if(product!=null){
                // Product-level EAN and title checks run only when the listing has no variations.
                product.setEan(product.getEan().trim().isEmpty()?"":MpUtils.padEAN(product.getEan()));
                if(!MpUtils.checkEAN(product.getEan())){
                    if(listing.getAction().equals("insert")){
                        errorMessage += "EAN "+product.getEan()+" is invalid\n";
                    }else{
                        warningMessage += "EAN "+product.getEan()+" is invalid\n";
                    }
                    product.setEan("");
                }

                if(Strings.isNullOrEmpty(listing.getTitle())){
                    errorMessage += "Empty Title. - You must enter a title for your item.\n";
                }
            }

            // Warnings are appended after the errors so both reach the seller. A listing with only
            // warnings stays in the input and is still sent.
            if(!errorMessage.isEmpty()){
                listing.setMessage_class("error");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                listing.setMessage_content(errorMessage+warningMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                iter.remove();
                continue;
            }else if(!warningMessage.isEmpty()){
                listing.setMessage_class("warning");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                listing.setMessage_content(warningMessage);
            }
        }

        return ret;
    }

    /**
     * Fakes a send with a 500 ms pause and a random outcome. The outcome is error for roughly 10%
     * of calls (0.42–0.52), warning for 6% (0.52–0.58), fatal for 5% (0.58–0.63), otherwise the
     * message is untouched. Exact boundary values fall through to no message.
     */
    protected void listingAction_simulation(Listing listing){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
        listing.setStatus("waiting");
        Double random = Math.random();
        if(random>0.42 && random<0.52){
            listing.setMessage_class("error");
            listing.setMessage_content("zumpa zumpa");
        }else if(random>0.52 && random<0.58){
            listing.setMessage_class("warning");
            listing.setMessage_content("zumpa zumpa");
        }else if(random>0.58 && random<0.63){
            listing.setMessage_class("fatal");
            listing.setMessage_content("zumpa zumpa");
        }
        // Requires message_class to be non-null on entry. A fake listing id is given unless the
        // outcome is fatal or error, which includes warnings.
        if(!listing.getMessage_class().equals("fatal") && !listing.getMessage_class().equals("error")){
            listing.setListing_id(UUID.randomUUID().toString());
        }
    }

    protected Shop_category_mapsBundle mapShopCategories_simulation(Shop_category_mapsBundle shop_category_mapsBundle) {
        // The raw delay is 0–300000 ms. Any value up to 120000 gets 120000 added, so the wait
        // ranges from 120000 to 300000 ms. For example, 90000 becomes 210000, while 150000 stays
        // 150000.
        Long response_delay = Double.valueOf((Math.random()*60000.0)*5.0).longValue();
        response_delay += (response_delay>120000L?0L:120000L);
        try {
            Thread.sleep(response_delay);
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while sleeping on EbayDriver.mapShopCategories_simulation", ie);
        }
        // Every map gets a fresh random id, and the same bundle object is returned modified.
        for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {
            shop_category_map.setShop_category_id(UUID.randomUUID().toString());
        }
        return shop_category_mapsBundle;
    }

    private void setListingUrl(Listing listing) throws Exception {
        listing.setUrl(getListingUrl(listing));
    }

    private String getListingUrl(Listing listing) {
        return ebayCodes.getSite()+"/itm/"+listing.getListing_id();
    }

    /**
     * Built once and then cached. Keys are lowercased category names, joined per level with "|||"
     * up to three levels. For example, store "Shoes" with child "Men" yields the keys "shoes" and
     * "shoes|||men". Names differing only in case overwrite each other.
     */
    public Map<String, JSONObject> getMpStoreCategoriesMapByName() {
        if (mpStoreCategoriesMap==null){
            mpStoreCategoriesMap=new HashMap<>();
            JSONObject jParams=new JSONObject();
            jParams.put("CategoryStructureOnly", "true");
            JSONObject eBayResponse=xmlRequestTrace("GetStore", jParams, true).getResponse();
            String keySep="|||";
            JSONObject store=eBayResponse.optJSONObject("Store");
            // The empty map is already assigned to the field here, so a response without Store is
            // not retried on later calls.
            if(store==null){
                return mpStoreCategoriesMap;
            }
            // getJSONArray is applied because a single category may come back as an object instead
            // of an array.
            JSONArray mpStoreCategoryArray = MpUtils.getJSONArray(store.getJSONObject("CustomCategories").get("CustomCategory"));
            for (int i = 0; i < mpStoreCategoryArray.length(); i++) {
                JSONObject mpStoreCategory = mpStoreCategoryArray.getJSONObject(i);
                String keyLevel1 = mpStoreCategory.get("Name").toString().toLowerCase();
                mpStoreCategoriesMap.put(keyLevel1,mpStoreCategory);
                if(mpStoreCategory.has("ChildCategory")) {
                    JSONArray mpStoreChildCategoryArrayLevel2 = MpUtils.getJSONArray(mpStoreCategory.get("ChildCategory"));
                    for (int j=0;j<mpStoreChildCategoryArrayLevel2.length();j++){
                        JSONObject mpStoreCategoryLevel2 = mpStoreChildCategoryArrayLevel2.getJSONObject(j);
                        String keyLevel2 = keyLevel1 + keySep + mpStoreCategoryLevel2.get("Name").toString().toLowerCase();
                        mpStoreCategoriesMap.put(keyLevel2, mpStoreCategoryLevel2);
                        if (mpStoreCategoryLevel2.has("ChildCategory")) {
                            JSONArray mpStoreChildCategoryArrayLevel3 = MpUtils.getJSONArray(mpStoreCategoryLevel2.get("ChildCategory"));
                            for (int y = 0; y < mpStoreChildCategoryArrayLevel3.length(); y++) {
                                JSONObject mpStoreCategoryLevel3 = mpStoreChildCategoryArrayLevel3.getJSONObject(y);
                                String keyLevel3 = keyLevel2 + keySep + mpStoreCategoryLevel3.get("Name").toString().toLowerCase();
                                mpStoreCategoriesMap.put(keyLevel3, mpStoreCategoryLevel3);
                            }
                        }
                    }
                }
            }
        }
        return mpStoreCategoriesMap;
    }

    // maps known eBay error codes to the matching help page
    private String addHelpOnlineLinkToListingErrorMsg(JSONObject error){
        // Returns an empty string for unknown codes, so callers can append the result
        // unconditionally.
        String ret="";
        String errorCode=error.get("ErrorCode").toString();
        if(errorCode.equals("21916675")){
            ret="guida-linea-veldeza/pre-vendita-impostazioni-ebay/#limite-categorie-ebay";
        }else if(errorCode.equals("17470")){
            ret="guida-linea-veldeza/configurazione-ebay-veldeza/#ebay-rinnovo-token";
        }
        if(!ret.isEmpty()){
            // The path is wrapped in the placeholders so the full link can be built later.
            ret=helpOnlineLinkPlaceholderBegin+ret+helpOnlineLinkPlaceholderEnd;
        }

        return ret;
    }

    /**
     * Created lazily on first use and reused afterwards. The description cleaner strips the
     * current and both older logo markers from fetched descriptions.
     */
    private EbayGetExtendedListing getEbayGetExtendedListing(){
        if(ebayGetExtendedListing == null){
            ebayGetExtendedListing = new EbayGetExtendedListing(
                    credentialBundle,
                    maxThread,
                    ebayCodes,
                    ebayXmlRequestService,
                    this::getListingUrl,
                    d -> d.replace(listingSRLogo, "").replace(oldListingSRLogo, "").replace(oldOldListingSRLogo, ""),
                    (DriverLogger) getDriverLogger().orElse(DriverLogger.NOOP)
            );
        }
        return ebayGetExtendedListing;
    }

    private ListingsBundle unifiedGetListings(SystemBundle systemBundle, Map<String, Channel> channelsMap, EbayGetExtendedListing.GetSellerOutput getSellerOutput){
        // In async mode the system bundle is passed through; the sync path does not need it. Both
        // fetch all listings, since the input is empty.
        if(asyncMode){
            return getEbayGetExtendedListing().asyncGetListings(systemBundle, channelsMap, EbayGetExtendedListing.GetSellerInput.emptyInput, getSellerOutput);
        }
        return getEbayGetExtendedListing().syncGetListings(channelsMap, EbayGetExtendedListing.GetSellerInput.emptyInput, getSellerOutput);
    }

    public ListingsBundle getListingsBySkus(Map<String, Channel> channelsMap, List<String> skus){
        EbayGetExtendedListing.GetSellerInput getSellerInput=new EbayGetExtendedListing.GetSellerInput(skus);
        return getEbayGetExtendedListing().syncGetListings(channelsMap, getSellerInput, EbayGetExtendedListing.GetSellerOutput._withDescription);
    }

    /**
     * Everything runs under the cache lock, so concurrent callers for the same category fetch only
     * once. The cached bundle's attribute list and value map are shared with every later caller.
     */
    private void getMpCategoryAttributes(ChannelCategoryBundle cb) throws Exception {
        synchronized (categoryAttributesMap){
            String category_id = cb.getChannel_category().getCategory_id();
            if (categoryAttributesMap.containsKey(category_id)) {
                cb.setAttributes(categoryAttributesMap.get(category_id).getAttributes());
                cb.setValues(categoryAttributesMap.get(category_id).getValues());
            } else {
                List<Channel_category_attribute> channel_category_attributes = new ArrayList<>();
                Map<String, Channel_category_attribute_value> channel_category_attribute_values = new HashMap<>();
                cb.setAttributes(channel_category_attributes);
                cb.setValues(channel_category_attribute_values);
                // The bundle is cached before the remote fetch fills it. If the fetch throws, the
                // entry remains holding whatever was added up to that point.
                categoryAttributesMap.put(category_id, cb);
                retrieveCategoryAttributes_newApi(category_id, cb);
            }
        }
    }

    private void retrieveCategoryAttributes_newApi(String category_id, ChannelCategoryBundle cb) throws Exception {
        RequestParameters params = new RequestParameters();
        params.setCategoryId(category_id);
        params.setMarketplaceId(ebayCodes.getMarketplaceId2());
        // The default category tree id is looked up once per locale and reused for later
        // categories.
        if(!categoryTreeIdMap.containsKey(apiCredentials.getEbayCodes().getLocale())){
            categoryTreeIdMap.put(apiCredentials.getEbayCodes().getLocale(), restServer.getDefaultCategoryTreeId(params));
        }
        params.setCategoryTreeId(categoryTreeIdMap.get(apiCredentials.getEbayCodes().getLocale()));

        List<EbayAspect> aspects=restServer.getItemAspectsForCategory(params);

        if (CollectionUtils.isNotEmpty(aspects)) {
            aspects.forEach((aspect) -> {
                Channel_category_attribute channel_category_attribute=new Channel_category_attribute();
                channel_category_attribute.setChannel(cb.getChannel_category().getChannel());
                channel_category_attribute.setCategory_id(category_id);
                channel_category_attribute.setAttribute_code(aspect.getLocalizedAspectName());
                if(aspect.getAspectConstraint()!=null){
                    Boolean applyVariation=Boolean.TRUE.equals(aspect.getAspectConstraint().getAspectEnabledForVariations());
                    Boolean required=Boolean.TRUE.equals(aspect.getAspectConstraint().getAspectRequired());
                    // 1 means required, 2 optional, 0 not applicable. An aspect enabled for
                    // variations applies only to variations and never to the product. For example,
                    // a required variation aspect gets variation 1, product 0. Without a
                    // constraint both flags are left unset.
                    channel_category_attribute.setApply_variation(applyVariation?(required?1:2):0);
                    channel_category_attribute.setApply_product(!applyVariation?(required?1:2):0);
                }

                StringBuilder attribute_values_blob=new StringBuilder();
                // attribute_values holds the values as an array of quoted, escaped strings
                String comma="";
                if (CollectionUtils.isNotEmpty(aspect.getAspectValues())) {
                    for (EbayAspectValue value : aspect.getAspectValues()) {
                        String localizedValue=value.getLocalizedValue();
                        Channel_category_attribute_value channel_category_attribute_value=new Channel_category_attribute_value();
                        channel_category_attribute_value.setChannel(channel_category_attribute.getChannel());
                        channel_category_attribute_value.setAttribute_code(channel_category_attribute.getAttribute_code());
                        channel_category_attribute_value.setAttribute_value(localizedValue);
                        channel_category_attribute_value.setAttribute_label(localizedValue);
                        // Values are keyed as code + "_" + value, so a duplicate value of the same
                        // attribute replaces the earlier entry.
                        cb.getValues().put(channel_category_attribute_value.getAttribute_code() + "_" + channel_category_attribute_value.getAttribute_value(), channel_category_attribute_value);
                        attribute_values_blob
                                .append(comma)
                                .append("\"").append(
                                        localizedValue
                                                .replace("\"", "\\\"")
                                                .replace("\r", "\\\r")
                                                .replace("\n", "\\\n")
                                ).append("\"");
                        comma=",";
                    }
                }
                // For example, the values Red and Blue give ["Red","Blue"]; an aspect with no
                // values gives [].
                channel_category_attribute.setAttribute_values("["+attribute_values_blob.toString()+"]");
                cb.getAttributes().add(channel_category_attribute);
            });
        }
    }

    /**
     * Returns an empty string on success and an error text otherwise. Any exception is turned into
     * its message instead of propagating. The category attributes are loaded first so the category
     * cache is filled for this listing.
     */
    private String createMandatoryAttributePlaceholder(String attributeName, ListingBundle listingBundle) {
        String ret="unable to create placeholder in product.attributes or product.variations\n";
        try {
            Listing listing=listingBundle.getListing();
            Product product=listingBundle.getProduct();
            Channel_category channel_category=new Channel_category();
            channel_category.setCategory_id(listing.getChannel_category());
            channel_category.setChannel(credentialBundle.getChannel().getId());
            ChannelCategoryBundle cb=new ChannelCategoryBundle();
            cb.setChannel_category(channel_category);
            getMpCategoryAttributes(cb);

            ArrayNode attributes=product.getAttributes().withArrayProperty("attributes");

            boolean attributeAlreadyExist=StreamSupport.stream(
                    attributes.spliterator(),
                    false).anyMatch(att -> {
                        // An attribute counts as present only if the name matches
                        // case-insensitively and the value is not blank.
                        if(!att.path("name").asText("").equalsIgnoreCase(attributeName)){
                            return false;
                        }
                        if(att.path("value").asText("").trim().isEmpty()){
                            return false;
                        }
                        return true;
                    })
            ;

            if(attributeAlreadyExist){
                // moves the first matching attribute past the head of the list to the front
                for(int i=0;i<attributes.size();i++){
                    ObjectNode att = (ObjectNode) attributes.get(i);
                    // Position 0 is already the front, so no move is made there. The loop matches
                    // by name only and does not check the value.
                    if(att.path("name").asText("").equalsIgnoreCase(attributeName) && i!=0){
                        attributes.insert(0, attributes.remove(i));
                        break;
                    }
                }
                ret="";
            }else{
                ObjectNode newAttribute=JsonNodeFactory.instance.objectNode();
                newAttribute.put("name", attributeName);
                // A new entry with the marketplace's unavailable-identifier value is appended at
                // the end.
                newAttribute.put("value", ebayCodes.getUnavailableProductIdentifier());
                attributes.add(newAttribute);
                String fieldsLock=product.getFields_lock();
                // Adds attributes to the lock list so the placeholder is kept. The substring test
                // means an existing field containing "attributes" also counts as locked.
                if(fieldsLock==null){
                    product.setFields_lock("attributes");
                }else if(!fieldsLock.contains("attributes")){
                    product.setFields_lock(fieldsLock+",attributes");
                }
                ret="";
            }
        } catch (Exception ex) {
            ret=ex.getLocalizedMessage();
        }
        return ret;
    }

    /**
     * Retrieves details of an eBay marketplace listing, using the specified listing_id.
     */
    public ListingBundle getListingById(String listingId) {
        return getEbayGetExtendedListing().getExtendedListing(listingId, EbayGetExtendedListing.GetSellerOutput._withDescription);
    }

    public List<APIServer.RegulatoryPolicy> getRegulatoryPolicies(String marketplaceId) {
        return getRestServer().getRegulatoryPolicies(marketplaceId);
    }

    public String getHazardousMaterialsLabels(String marketplaceId) {
        return getRestServer().getHazardousMaterialsLabels(marketplaceId);
    }

    public List<String> getProductSafetyLabels(String marketplaceId) {
        return getRestServer().getProductSafetyLabels(marketplaceId);
    }
}
