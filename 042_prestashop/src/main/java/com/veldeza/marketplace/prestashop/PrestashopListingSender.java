/*
 * Publishes a hub listing to a PrestaShop store through its webservice, or deletes the remote
 * product when the listing's action is close. sendListing is the entry point. It either fakes an
 * outcome in simulation mode or calls listListing, turns any exception into a message on the
 * listing, and then sets the status to waiting. listListing POSTs or PUTs a product built from the
 * listing, product and category map. From the returned product's associations it then updates
 * stock, replaces images and recreates combinations with their own stock rows, gathering every
 * request and response into two JSON documents that subclasses persist through the two abstract
 * save hooks. Category, manufacturer, feature and option ids come from the shared PrestashopCache,
 * and warnings and errors pile up on the listing through addListingMessage.
 */
package com.veldeza.marketplace.prestashop;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.prestashop.cache.PrestashopCache;
import com.veldeza.marketplace.prestashop.cache.PrestashopCategoryCache;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductOptionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.MDC;

public abstract class PrestashopListingSender {
    
    /**
     * Resolved through getRestClient on every request rather than once here, so each webservice
     * call asks the supplier again.
     */
    private final Supplier<PrestashopRestClient> restClient;
    private final DriverLogger driverLogger;    
    private final Credential credential;    
    private final boolean forceSendingImages;
    private final boolean simulationMode;    
    private final PrestashopCache prestashopCache;
    /**
     * Both flags keep their defaults when extra_info lacks the key or cannot be parsed;
     * manageFeatures turns on the product_features association block.
     */
    private boolean manageFeatures = false;
    /**
     * When true, images are left untouched on updates unless the action is insert or sending is
     * forced.
     */
    private boolean skip_image_update = false;
    
    
    public PrestashopListingSender(Supplier<PrestashopRestClient> restClient, DriverLogger driverLogger, PrestashopCache prestashopCache, Credential credential, boolean forceSendingImages, boolean simulationMode) {
        this.restClient = restClient;
        this.driverLogger = driverLogger;        
        this.prestashopCache=prestashopCache;
        this.credential = credential;
        
        // A malformed extra_info is only logged, so construction still succeeds and both flags
        // stay false.
        try {
            JSONObject credentialExtraInfo =new JSONObject(credential.getExtra_info());
            // The current value of manageFeatures, false at this point, is passed as the default
            // when the key is absent.
            manageFeatures = MpUtils.getBooleanIfSet(credentialExtraInfo, Credential.ExtraInfoField.MANAGE_FEATURES.getKey(), manageFeatures);
            skip_image_update = MpUtils.getBooleanIfSet(credentialExtraInfo, Credential.ExtraInfoField.SKIP_IMAGES_UPDATE.getKey(), Boolean.FALSE);
        } catch (Exception ex) {
            driverLogger.error("error while parsing credential.extra_info", ex);
        }
        
        this.forceSendingImages = forceSendingImages;        
        this.simulationMode = simulationMode;
    }
    
    
    private PrestashopRestClient getRestClient() {
        return restClient.get();
    }
    
    
    
    /**
     * Exceptions never leave this method: both catch branches record an error message on the
     * listing, and the finally block sets the status to waiting whatever the outcome.
     */
    public void sendListing(ListingBundle lb) {
                
        Listing listing = lb.getListing();
        
        try {
            if (simulationMode) {
                listingAction_simulation(listing);
            } else {
                listListing(lb);
            }
        } catch (MarketplaceException ex) {
            addListingMessage("error",listing,"sendListing",ex);
        } catch (Exception ex) {
            addListingMessage("error",listing,"sendListing",ex);
        } finally {
            listing.setStatus("waiting");
        }
        
        // For a close action whose message contains "Id(s) not exists", the message is cleared and
        // the class reset to none, so deleting a product the store no longer has ends without an
        // error.
        if ((listing.getAction().equals("close") || listing.getAction().equals("close")) && listing.getMessage_content() != null && listing.getMessage_content().contains("Id(s) not exists")) {
            listing.setMessage_content("");
            listing.setMessage_class("none");
            listing.setMessage_code("");
        }
        
    }
    
    
    /**
     * Walks the category tree from the root id 2 through up to three names, each level looked up
     * under the id of the one before. Example: category1 "Shoes" resolving to 14 and category2
     * "Boots" resolving under 14 to 31, with no category3, gives "31". An empty category1, or any
     * lookup returning null, gives "0".
     */
    private String getCategoryIdFromPathName(Shop_category_map shop_category_map) {
        PrestashopCategoryCache.Category ret = null;
        
        if (!shop_category_map.getShop_category1().isEmpty()) {
            ret = prestashopCache.getCategoryByParentIdAndName(2, shop_category_map.getShop_category1());
        }
        
        if (ret!=null && !shop_category_map.getShop_category2().isEmpty()) {
            ret = prestashopCache.getCategoryByParentIdAndName(ret.id(), shop_category_map.getShop_category2());
        }
        
        if (ret!=null && !shop_category_map.getShop_category3().isEmpty()) {
            ret = prestashopCache.getCategoryByParentIdAndName(ret.id(), shop_category_map.getShop_category3());
        }
        
        if (ret==null) return "0";
        return Integer.toString(ret.id());
    }
    
    
    /**
     * On success, each step's request and response are stored only after every step has run. An
     * exception from the product, stock or combination calls propagates to sendListing, so nothing
     * is saved in that case.
     */
    private void listListing(ListingBundle listingBundle) {
        
        Listing listing               = listingBundle.getListing();
        
        
        // Deletion uses the stored listing_id directly and builds no payload, so neither save hook
        // is called for a close.
        if (listing.getAction().equals("close")) {
                                  
            getRestClient().rest("products/"+listing.getListing_id(),null,null,"DELETE");
            
        } else {
            
            Product product                       = listingBundle.getProduct();
            Shop_category_map shop_category_map   = listingBundle.getShop_category_map();
            List<ProductVariation> productVariations = listingBundle.getProductVariations();
            
            JSONObject mpListing;

            JSONArray mpCategories;
            JSONObject mpCategory;
            JSONObject mpStockAvailable;
            
            
            JSONObject payload = new JSONObject();

            mpListing=new JSONObject();
            
            
            // The id is sent only for an existing listing; the same emptiness test later chooses
            // PUT over POST.
            if (!listing.getListing_id().isEmpty()) {
                mpListing.put("id",listing.getListing_id());
            }
            
            // The manufacturer id is looked up in the cache by the product's brand name.
            mpListing.put("id_manufacturer",prestashopCache.getManufacturerByName(product.getBrand()).id());
            
            // A missing category id is resolved from the path names and written back into the map
            // object, so later reads of the same map see the resolved value.
            if (shop_category_map.getShop_category_id().isEmpty()) {
                shop_category_map.setShop_category_id(getCategoryIdFromPathName(shop_category_map));
            }
            
            mpListing.put("id_category_default",shop_category_map.getShop_category_id());
            
            // The tax rules group is sent only when a tax code is mapped; otherwise the field is
            // omitted from the payload.
            if (!shop_category_map.getTax_code().isEmpty()) {
                mpListing.put("id_tax_rules_group",shop_category_map.getTax_code());
            }
            
            mpListing.put("reference",listing.getSku());

            mpListing.put("weight",product.getWeight());
            
            mpListing.put("ean13",product.getEan());
            
            if (!Strings.isNullOrEmpty(product.getMpn())) {
                mpListing.put("mpn", product.getMpn());
            }
            
            // with variations the price is carried by each combination
            mpListing.put("price",productVariations!=null && !productVariations.isEmpty()  ? 0.0 : listing.getPrice().doubleValue());
            mpListing.put("wholesale_price",product.getPrice1());

            mpListing.put("active",1);
            mpListing.put("minimal_quantity",1);
            mpListing.put("available_for_order",1);            
            mpListing.put("show_price",1);
            mpListing.put("low_stock_alert",0);
            mpListing.put("state",1);

            // The mapping lambda receives the hub condition code. Codes absent from the map become
            // "new": for example "like_new" maps to "new", "refurbished_seller" to "refurbished"
            // and an unknown "damaged" to "new".
            ListingToBePublished ll = new ListingToBePublished(listing,product);

            // hub condition -> Prestashop condition, "new" when not mapped
            Map<String,String> conditionCodeMap = new HashMap<>();
            conditionCodeMap.put("used","used");
            conditionCodeMap.put("refurbished_seller","refurbished");
            conditionCodeMap.put("refurbished_manufacturer","refurbished");
            conditionCodeMap.put("used_fairly_good","used_fairly_good");
            conditionCodeMap.put("used_good","used_good");
            conditionCodeMap.put("used_very_good","used_very_good");
            conditionCodeMap.put("like_new","new");

            mpListing.put("condition",ll.getMarketplaceCondition(pc -> conditionCodeMap.getOrDefault(pc,"new")));
            
            // A listing title overrides the product title only when it is non-empty.
            String title = listing.getTitle().isEmpty() ? product.getTitle() : listing.getTitle();
            title=title.replace("&amp;", "&").replace("&trade;","™");
            // Titles longer than 128 characters are cut to their first 127; a 200-character title
            // keeps 127, while one of exactly 128 is kept whole. The slug is built from this
            // trimmed title.
            title = title.length()>128 ? title.substring(0,127):title;
            mpListing.put("link_rewrite",getTranslationPostObject(MpUtils.slugify(title)));
            
            // The '>' to space replacement applies only to the display name, not to the slug built
            // above.
            String mpListingname=title.replace('>',' ');
            mpListing.put("name",getTranslationPostObject(mpListingname));
            mpListing.put("description_short",getTranslationPostObject(product.getSubtitle()));
            // The listing description is used when non-empty, otherwise the product's.
            mpListing.put("description",getTranslationPostObject((listing.getDescription().isEmpty()) ? product.getDescription() : listing.getDescription()));

            JSONArray mpFeatures;
            
            
            //CATEGORIES
             
            mpCategories = new JSONArray();
            
            // The home category, id 2, goes first. That puts category1 at index 1 and category2 at
            // index 2 of mpCategories, and the parent lookups below read those positions back.
            if (!shop_category_map.getShop_category_id().isEmpty()) {
                mpCategory = new JSONObject();
                mpCategory.put("id","2");//home
                mpCategories.put(mpCategory);
            }
            
            if (!shop_category_map.getShop_category1().isEmpty()) {
                mpCategory = new JSONObject();
                // The cache lookup is under root id 2, as in getCategoryIdFromPathName; a null
                // result would throw here and abort the send.
                mpCategory.put("id",prestashopCache.getCategoryByParentIdAndName(2, shop_category_map.getShop_category1()).id());
                mpCategories.put(mpCategory);
            }
            if (!shop_category_map.getShop_category2().isEmpty()) {
                mpCategory = new JSONObject();
                // The parent id for level two is read from index 1, the level-one entry added just
                // above.
                mpCategory.put("id",prestashopCache.getCategoryByParentIdAndName(mpCategories.getJSONObject(1).getInt("id"), shop_category_map.getShop_category2()).id());
                mpCategories.put(mpCategory);
            }
            if (!shop_category_map.getShop_category3().isEmpty()) {
                mpCategory = new JSONObject();
                mpCategory.put("id",prestashopCache.getCategoryByParentIdAndName(mpCategories.getJSONObject(2).getInt("id"), shop_category_map.getShop_category3()).id());
                mpCategories.put(mpCategory);
            }
            
            // Categories are nested as associations.categories.category, the wrapper layout used
            // for PrestaShop webservice associations.
            JSONObject associations = new JSONObject();
            associations.put("categories", new JSONObject());
            associations.getJSONObject("categories").put("category", mpCategories);
           
            // Features are sent only when the credential enables them and the product attributes
            // carry an "attributes" array; otherwise the product is sent without product_features.
            if (manageFeatures &&  product.getAttributes() != null && product.getAttributes().has("attributes")) {

                mpFeatures = new JSONArray();

                JSONObject mpFeature;


                JSONArray attributes = new JSONObject(product.getAttributes().toString()).getJSONArray("attributes");
                for (int i=0;i<attributes.length();i++) {

                    JSONObject attribute = attributes.getJSONObject(i);

                    String attributeValue = attribute.getString("value");

                    // Empty values are skipped silently. Values over 255 characters are skipped
                    // with a warning.
                    if (!attributeValue.isEmpty()) {

                        if (attributeValue.length()>255) {
                            addListingMessage("warning", listing, "Unable to create feature "+attribute.getString("name")+" cause it's value it longer than 255 characters:"+attributeValue,null);
                            continue;
                        }

                        // A lookup failure for one attribute adds a warning and drops only that
                        // feature; the remaining features and the product are still sent.
                        try {
                            int id_feature = prestashopCache.getProductFeatureByName(attribute.getString("name")).id();
                            int id_feature_value = prestashopCache.getFeatureValueByFeatureIdAndName(id_feature,attributeValue).id();

                            mpFeature = new JSONObject();
                            mpFeature.put("id", id_feature);
                            mpFeature.put("id_feature_value", id_feature_value);
                            mpFeatures.put(mpFeature);

                        } catch (Exception ex) {

                             addListingMessage("warning", listing, "searching/creating feature "+attribute.getString("name")+":"+attributeValue,ex);

                        }
                    }

                }

                associations.put("product_features", new JSONObject());
                associations.getJSONObject("product_features").put("product_feature", mpFeatures);
            
            }
            
            
            mpListing.put("associations", associations);

            
            payload.put("product", mpListing);
            
            
            JSONObject mpResponse;
            if (listing.getListing_id().isEmpty()) {
            }
            
            try {
                // POST creates a new product when there is no listing_id; PUT updates the existing
                // one.
                mpResponse = getRestClient().rest("products", null, payload, (listing.getListing_id().isEmpty()) ? "POST" : "PUT");
            } catch (RestException restException) {
                // Only a 404 on a PUT for an existing listing_id is retried. The id is removed
                // from mpListing, which is the object inside payload, so the same payload is
                // re-sent as a POST. If that POST fails too, the original 404 exception is
                // rethrown rather than the POST's own error.
                if (!(restException.getHttpError().getResponseCode()==404 && !listing.getListing_id().isEmpty() )) throw restException; // only a 404 on an update of an existing listing_id can be retried
                getDriverLogger().info("For listing {} with listing_id {} we tried an update/PUT but it failed with a 404. We retry with a POST",listing.getId(),listing.getListing_id());
                mpListing.remove("id");
                try {
                    mpResponse = getRestClient().rest("products", null, payload, "POST");
                    getDriverLogger().info("The POST succeded");
                } catch (Exception e) {
                    getDriverLogger().info("The POST failed too",e);
                    throw restException;
                }
            }
            
            // These two documents collect each step under its own key (products, stock_availables,
            // imageN, variationsN) for the save hooks at the end.
            JSONObject requestPayload = new JSONObject();
            JSONObject responseData = new JSONObject();
            requestPayload.put("products", payload);
            responseData.put("products", mpResponse);
            
            mpListing = mpResponse.getJSONObject("product");           
            // listing_id and url are taken from the response, so a product just created by POST
            // has its id before the stock, image and combination calls below use it.
            listing.setListing_id(mpListing.get("id").toString());
            listing.setUrl(buildListingUrl(listing));
            
            // Only the first stock_available row of the product is updated, with its id and
            // id_product_attribute copied from the response and the quantity set to the listing's
            // quantity.
            JSONArray mpStockAvailables = MpUtils.getJSONArray(mpListing.getJSONObject("associations").getJSONObject("stock_availables"), "stock_available");
            String id_stock_available = mpStockAvailables.getJSONObject(0).get("id").toString();
            
            mpStockAvailable = new JSONObject();
            mpStockAvailable.put("id", id_stock_available);
            mpStockAvailable.put("id_product", mpListing.get("id").toString());
            mpStockAvailable.put("id_product_attribute", mpStockAvailables.getJSONObject(0).get("id_product_attribute").toString());
            mpStockAvailable.put("quantity", listing.getQuantity().intValue());
            mpStockAvailable.put("id_shop", 1);
            mpStockAvailable.put("depends_on_stock", 0);
            mpStockAvailable.put("out_of_stock", 2);
            
            
            payload = new JSONObject();
            payload.put("stock_available", mpStockAvailable);

            mpResponse = getRestClient().rest("stock_availables", null, payload, "PUT");
            mpStockAvailable = mpResponse.getJSONObject("stock_available");            
            
            requestPayload.put("stock_availables", payload);
            responseData.put("stock_availables", mpStockAvailable);
            
            // Images are replaced when the skip flag is off, when the action is insert, or when
            // sending is forced; compareTo returns 0 only when forceSendingImages is true.
            if (!skip_image_update || listing.getAction().equals("insert") || Boolean.TRUE.compareTo(forceSendingImages)==0) {
            
                // Images already attached to the product, as listed in the response, are deleted
                // through their href with ps_method=DELETE before the new ones are posted.
                JSONArray mpImages = MpUtils.getJSONArray(mpListing.getJSONObject("associations").getJSONObject("images"),"image");

                // remove the current images before uploading the new ones
                for (Integer i=0;i<mpImages.length();i++) {
                    JSONObject mpImage = mpImages.getJSONObject(i);                 
                    getRestClient().rest(mpImage.get("href").toString()+"?ps_method=DELETE");
                }

                // Image slots 1 to 9 are tried in order, and the slot number is passed to
                // postImage. Empty URLs are skipped.
                for (Integer i=1;i<=9;i++) {

                    String imageUrl =  product.getUrl_image(i);
                    if (!imageUrl.isEmpty()) {                       

                            try {
                                requestPayload.put("image"+i, imageUrl);

                                JSONObject responsePostImage = getRestClient().postImage(listing.getListing_id(), imageUrl, i);
                                responseData.put("image"+i, responsePostImage.opt("image").toString());

                            } catch (BaseException ex) {
                                // A 403 in the original message records an error and stops at this
                                // slot, so the later slots are not attempted. Any other failure
                                // records a warning and moves on to the next slot.
                                if (ex.getOriginalMessage().contains("403 - Forbidden")) {
                                    addListingMessage("error",listing,"sending image "+imageUrl+" returned 403. Check Prestashop configuration",null);
                                    responseData.put("image"+i, "-- it's forbidden to add images. Check Prestashop configuration --");
                                    break; //after a 403 the remaining images are not sent
                                }
                                addListingMessage("warning",listing,"sending image "+imageUrl,ex);
                                responseData.put("image"+i, "-- see message_content field --");
                            } catch (Exception ex) {
                                addListingMessage("warning",listing,"sending image "+imageUrl,ex);
                                responseData.put("image"+i, "-- see message_content field --");
                            }
                    } 

                }
            
            }
                    
            // With variations, every existing combination is deleted and one new combination is
            // created per variation, so combination ids change on each send.
            if (productVariations!=null && !productVariations.isEmpty()) {
                            
                JSONArray mpCombinations = MpUtils.getJSONArray(mpListing.getJSONObject("associations").getJSONObject("combinations"), "combination");

                for (Integer i=0;i<mpCombinations.length();i++) {
                    String variation = mpCombinations.getJSONObject(i).get("href").toString();                
                    getRestClient().rest(variation,null,null,"DELETE");
                }
    
    
                // Numbers the variations1, variations2, … keys in the saved request and response.
                int countVariations = 1;
                for (ProductVariation variation : productVariations) {
                        
                     List<Integer> id_option_values = new ArrayList<>();
                    // Each attribute name and value is turned into an option value id. A failed
                    // lookup adds a warning and leaves that value out, but the combination is
                    // still created with the others.
                    for (Map.Entry<String, String> optionSet : variation.getAttributes().entrySet()) {
                            try {
                                
                                PrestashopProductOptionCache.ProductOption productOption = prestashopCache.getProductOptionByName(optionSet.getKey());

                                id_option_values.add(prestashopCache.getOptionValueByOptionIdAndName(productOption.id(), optionSet.getValue()).id());
                                
                            } catch (Exception ex) {                                
                                addListingMessage("warning",listing,"searching/creating variation "+optionSet.getKey()+":"+optionSet.getValue(),ex);
                            }
                    }
                        
                    payload = new JSONObject();
                    JSONObject payloadContainer = new JSONObject();
                    payloadContainer.put("combination", payload);
                    
                    
                    payload.put("id_product", listing.getListing_id());                    
                    payload.put("ean13", variation.getEan());                    
                    payload.put("reference", variation.getSku());
                    payload.put("quantity", variation.getQuantity());
                    // A positive variation price is used, otherwise the listing price, the same
                    // rule as the image PUT below.
                    payload.put("price", variation.getPrice().doubleValue()>0 ? variation.getPrice(): listing.getPrice());
                    // The wholesale price follows the same rule: a price_base of 0 falls back to
                    // the product's price1.
                    payload.put("wholesale_price", variation.getPrice_base().doubleValue()>0 ? variation.getPrice_base(): product.getPrice1());
                    payload.put("minimal_quantity",1);
                    payload.put("low_stock_alert", 0); 
                    

                    associations = new JSONObject();
                    associations.put("product_option_values", new JSONObject());
                    associations.getJSONObject("product_option_values").put("product_option_value",new JSONArray());
                    
                    for (Integer id_option_value : id_option_values) {
                            JSONObject id_option_valueObj = new JSONObject();
                            id_option_valueObj.put("id", id_option_value);
                            associations.getJSONObject("product_option_values").getJSONArray("product_option_value").put(id_option_valueObj);                        
                    }
                    
                    payload.put("associations", associations);
                                        
                    // The id of the created combination is used by the image PUT and by the stock
                    // lookup below.
                    JSONObject mpCombination = getRestClient().rest("combinations", null, payloadContainer).getJSONObject("combination");

                    JSONObject requestVariation = new JSONObject();
                    JSONObject responseVariation = new JSONObject();
                    
                    
                    requestVariation.put("combinations", payloadContainer);
                    responseVariation.put("combinations", mpCombination);
                    
                    // The variation image is posted with index 0, and the combination is then PUT
                    // again with its fields plus the new image id. On failure a warning is added
                    // and mpCombination keeps the value returned at creation.
                    if (!variation.getUrl_image().isEmpty()) {
                        try {

                            associations = new JSONObject();
                            associations.put("images", new JSONObject());
                            associations.getJSONObject("images").put("image", new JSONArray());

                            JSONObject mpImage = getRestClient().postImage(listing.getListing_id(), variation.getUrl_image(), 0);

                            JSONObject id_imageObj = new JSONObject();
                            id_imageObj.put("id", mpImage.getJSONObject("image").get("id").toString());
                            associations.getJSONObject("images").getJSONArray("image").put(id_imageObj);

                            
                            payload = new JSONObject();
                            payload.put("id", mpCombination.get("id").toString());
                            payload.put("id_product", listing.getListing_id());
                            payload.put("ean13", variation.getEan());
                            payload.put("reference", variation.getSku());
                            payload.put("quantity", variation.getQuantity());
                            payload.put("price", variation.getPrice().doubleValue()>0 ? variation.getPrice(): listing.getPrice());
                            payload.put("wholesale_price", variation.getPrice_base().doubleValue()>0 ? variation.getPrice_base(): product.getPrice1());
                            payload.put("minimal_quantity",1);


                            payload.put("associations", associations);

                            payloadContainer = new JSONObject();
                            payloadContainer.put("combination", payload);
                    
                            mpCombination = getRestClient().rest("combinations", null, payloadContainer, "PUT").getJSONObject("combination");                        
                            requestVariation.put("img_combinations", payloadContainer);
                            responseVariation.put("img_combinations", mpCombination);
                            
                        } catch (Exception ex) {
                            addListingMessage("warning",listing,"PUT combination for image "+variation.getUrl_image(),ex);
                        }
                    }                    
                    
                    
                    // The combination's stock row is found by filtering on product and combination
                    // id with limit 1, then fetched in full through its href, given the variation
                    // quantity, and PUT back.
                    JSONObject params = new JSONObject();
                    params.put("filter[id_product]", listing.getListing_id());
                    params.put("filter[id_product_attribute]", mpCombination.get("id").toString());
                    params.put("limit", 1);
                    JSONObject variationStockAvailable = getRestClient().rest("stock_availables", params);
                    String variationStockAvailableHref = variationStockAvailable.getJSONObject("stock_availables").getJSONObject("stock_available"  ).getString("href");

                    JSONObject variationStockAvailableFromHref = getRestClient().rest(variationStockAvailableHref);  
                    mpStockAvailable = variationStockAvailableFromHref.getJSONObject("stock_available");            
                    
                    
                    mpStockAvailable.put("quantity", variation.getQuantity());
                    
                
                    payload = new JSONObject();
                    payload.put("stock_available", mpStockAvailable);
                    
                    JSONObject stockUpdatedResponse=getRestClient().rest("stock_availables", null, payload, "PUT"); 
                    mpStockAvailable = stockUpdatedResponse.getJSONObject("stock_available");            
                    requestVariation.put("stock_availables", payload);
                    responseVariation.put("stock_availables", mpStockAvailable);                                        
                    
                    
                    // Each variation's calls are stored under variationsN, for example variations2
                    // for the second variation processed.
                    requestPayload.put("variations" + countVariations, requestVariation);
                    responseData.put("variations" + countVariations, responseVariation);

                    countVariations++;

                }
            }
            
            
            
            saveListingPayloadRequest(listing,requestPayload.toString());
            saveListingPayloadResponse(listing,responseData.toString());
            
        }   // end else 
    }       // end listListing
    
    
    /**
     * Hook for subclasses to store the collected responses; it is called once, after the request
     * hook, at the end of a successful non-close send.
     */
    protected abstract void saveListingPayloadResponse(Listing listing,String payload);        
    
    protected abstract void saveListingPayloadRequest(Listing listing,String payload);        
    
    private String buildListingUrl(Listing listing) {
        return PrestashopDriver.buildListingUrl(listing,credential);
    }
    
    
    private DriverLogger getDriverLogger() {
        return this.driverLogger;
    }
    
    
    /**
     * The per-language structure for name, slug and descriptions is built by the rest client.
     */
    protected JSONObject getTranslationPostObject(String text) {
        return getRestClient().getTranslationPostObject(text);
    }
    
    
    /**
     * Appends to any existing message after a newline. An error always sets the class to error; a
     * warning sets it to warning only when the class is none, so an earlier error is never
     * downgraded; any other level does nothing. With an exception, one line is added per throwable
     * in the causal chain (HTTP error text for a RestException, the original message for a
     * BaseException, otherwise the localized message), followed by the full stack trace.
     */
    private void addListingMessage(String level, Listing listing, String action, Exception ex) {
        
        String msg = listing.getMessage_content().isEmpty() ? "" : listing.getMessage_content()+"\n"; 
        if ("error".equalsIgnoreCase(level)) {
            listing.setMessage_class("error");
            msg += "Error: error while " + action + " - ";
        } else if ("warning".equalsIgnoreCase(level)) {
            if (listing.getMessage_class().equals("none")) listing.setMessage_class("warning");
            msg += "Warning: error while " + action + " - ";
        } else return;
        
        
        if (ex!=null) {
            List<Throwable> causalChain = Throwables.getCausalChain(ex);
            for (Throwable t:causalChain) {
                if (t instanceof RestException re) {
                    msg += re.getClass().getSimpleName() + " - " + re.getHttpError().printAsHttpErrorMessage() + "\n";
                } else if (t instanceof BaseException be) {
                    msg += be.getClass().getSimpleName() + " - " + be.getOriginalMessage() + "\n";
                } else {
                    msg += t.getClass().getSimpleName() + " - " + t.getLocalizedMessage() + "\n";
                }              
            }
            msg += Throwables.getStackTraceAsString(ex);
        }
        
        
        listing.setMessage_content(msg);
        if (listing.getMessage_class().equals("none")) listing.setMessage_class("warning");;
        
    }
    
    

    /**
     * Fakes an outcome after a half-second pause; an interrupt during the sleep is ignored. Values
     * at or below 0.42, at or above 0.63, or exactly 0.52 or 0.58 leave the message untouched.
     */
    protected void listingAction_simulation(Listing listing) {
        
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        
        listing.setStatus("waiting");
        
        Double random = Math.random();
        
        if (random>0.42 && random<0.52) { // 10% probability that it's an error
            listing.setMessage_class("error");
            listing.setMessage_content("zumpa zumpa");
        } else if (random>0.52 && random<0.58) { // 6% probability that it's a warning
            listing.setMessage_class("warning");
            listing.setMessage_content("zumpa zumpa");
        } else if (random>0.58 && random<0.63) { // 5% probability that it's fatal
            listing.setMessage_class("fatal");
            listing.setMessage_content("zumpa zumpa");
        }
        
        
        // A random UUID listing_id and the logging context are set unless the class is fatal or
        // error, including a class already present before this call.
        if (!listing.getMessage_class().equals("fatal") && ! listing.getMessage_class().equals("error")) {        
            listing.setListing_id(UUID.randomUUID().toString());
            MDC.put("DRIVER_IDENTIFIER", "[L="+listing.getId()+"][LID="+listing.getListing_id()+"]");
        }
                
    }
    
}
