package com.veldeza.marketplace.ebay;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Channel_shipping_location;
import com.veldeza.marketplace.ChannelCategoryBundle;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.Shop_category_mapsBundle;
import com.veldeza.marketplace.SystemBundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayDriver extends MarketplaceDriver {
    private static final Logger               logger         = LoggerFactory.getLogger(EbayDriver.class);
    private Integer shopCategoryMaxLen=30;

    private Boolean createAttributePlaceholder=false;
    final private EbayExtraInfo ebayExtraInfo;

    private ExecutorService setListingActionsExecutor;
    private BlockingQueue<ListingBundle> setListingActionsBlockingQueue;


    /**
     * This method works only in async mode and has two phases. When the session data is empty,
     * work is queued on a fixed pool and the first result is returned. Later calls drain the
     * finished listings from the queue and mark each one "done".
     */
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {
        if(!asyncMode || systemBundle==null)
            throw buildMarketplaceException("MP_APP_ERROR","setListingsActions","Synchronous call not supported");

        if(systemBundle.getAsyncSessionData().isEmpty()) {
            // This flag is set only at the start of a session, and both the system setting and the
            // credential must allow it.
            createAttributePlaceholder=systemBundle.getCreateAttributePlaceholder() && ebayExtraInfo.isCreateAttributePlaceholderCredential();
            ListingsBundle ret=avoidFatalOnSetListings(listingsBundle);
            if(listingsBundle.getListingBundles().isEmpty()) return ret;

            try {
                // Math.max keeps the pool at one thread or more even when maxThread is zero or
                // negative.
                setListingActionsExecutor = Executors.newFixedThreadPool(Math.max(1,maxThread));
                setListingActionsBlockingQueue = new LinkedBlockingQueue<>();
                systemBundle.setSupportsPartialResults(true);
                // The non-empty marker sends every later call into the polling branch until it is
                // cleared.
                systemBundle.setAsyncSessionData("isThreadRunning");

                // Batch sizes per action are close 10, delete 10, update 1 and insert 5. Tasks
                // reach the pool in this order, and on a single thread they run in this order.
                buildSetListingRunnable(listingsBundle,"close",10,this::buildCloseListingAction).forEach(setListingActionsExecutor::submit);
                buildSetListingRunnable(listingsBundle,"delete",10,this::buildCloseListingAction).forEach(setListingActionsExecutor::submit);
                buildSetListingRunnable(listingsBundle,"update",1,() -> this.buildUpdateListingAction(listingsBundle.getCountries_iso_2(), listingsBundle.getLocCountryMap())).forEach(setListingActionsExecutor::submit);
                buildSetListingRunnable(listingsBundle,"insert",5,() -> this.buildInsertListingAction(listingsBundle.getCountries_iso_2(), listingsBundle.getLocCountryMap())).forEach(setListingActionsExecutor::submit);

                return ret;
            } finally {
                // shutdown lets queued tasks finish but accepts no new ones, so isTerminated later
                // reports when every batch is done.
                if(setListingActionsExecutor!=null) setListingActionsExecutor.shutdown();
            }

        }
        else {
            // Once the pool has terminated, the marker is cleared before the final drain. That
            // drain still collects the last results, and the next call starts a new session.
            if(setListingActionsExecutor==null || setListingActionsExecutor.isTerminated()) systemBundle.setAsyncSessionData("");
            try {
                ListingsBundle ret = new ListingsBundle();
                ret.setListingBundles(new ArrayList<>());
                ret.setIs_for_channel_only(true);
                setListingActionsBlockingQueue.drainTo(ret.getListingBundles());
                ret.getListingBundles().forEach(lb->lb.getListing().setStatus("done"));
                return ret;
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        if(setListingActionsExecutor!=null) {
            setListingActionsExecutor.shutdownNow();
            setListingActionsExecutor = null;
        }
    }

    private Stream<Runnable> buildSetListingRunnable(ListingsBundle listingsBundle, String action, int partition, Supplier<DoListingAction> doListingSupplier){
        // Listings are filtered by exact action name and split into sublists of at most partition
        // items. For example, 12 inserts with partition 5 give batches of 5, 5 and 2.
        List<List<ListingBundle>> listingBundleListPartitioned= Lists.partition(listingsBundle.getListingBundles().stream().filter(lb -> lb.getListing().getAction().equals(action)).collect(Collectors.toList()),partition);
        // The supplier is called once per batch, so each task gets its own action object.
        return listingBundleListPartitioned.stream().map(lbs -> listingsActionThreadDefine2(lbs, doListingSupplier.get()));
    }

    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        HashMap<String, Channel> channelsMap = new HashMap<>();
        // When channel codes repeat, the later channel replaces the earlier one in the map.
        for (Channel channel : channels) {
            channelsMap.put(channel.getChannel_code(), channel);
        }
        // The plain listing fetch leaves descriptions out, while getExtendedListings requests them
        // for the credential's channel only.
        ListingsBundle ret = unifiedGetListings(systemBundle, channelsMap, EbayGetExtendedListing.GetSellerOutput._withoutDescription);
        return ret;
    }

    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        HashMap<String, Channel> channelsMap = new HashMap<>();
        channelsMap.put(credentialBundle.getChannel().getChannel_code(), credentialBundle.getChannel());
        ListingsBundle ret = unifiedGetListings(systemBundle, channelsMap, EbayGetExtendedListing.GetSellerOutput._withDescription);
        return ret;
    }

    public Shop_category_mapsBundle mapShopCategories(SystemBundle systemBundle, Shop_category_mapsBundle shop_category_mapsBundle){
        if (simulationMode) {
            return mapShopCategories_simulation(shop_category_mapsBundle);
        }
        // Each call appends to the session marker: the first call sets "at work", each later call
        // adds one "." until the finally block clears it. Example: "at work........." holds nine
        // dots, so the tenth retry passes the check below and throws.
        systemBundle.setAsyncSessionData(systemBundle.getAsyncSessionData() + (systemBundle.getAsyncSessionData().equals("") ? "at work" : "."));
        try {
            // Only the appended dots are counted, so the limit is ten dots whatever the marker
            // text is.
            if (systemBundle.getAsyncSessionData().replace("at work","").length() >= 10)
                throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".getSellerProfileRules", "too many retries on mapShopCategories");

            Map<String, JSONObject> mpShopCategoryDictionary=getMpStoreCategoriesMapByName();
            String keySep="|||";
            for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {
                String cat1="";
                String cat2="";
                String cat3="";

                // Each level is cut to shopCategoryMaxLen characters and then lower-cased and
                // trimmed, so names are compared the same way as the dictionary keys loaded from
                // the marketplace.
                cat1=(shop_category_map.getShop_category1().length()>shopCategoryMaxLen) ? shop_category_map.getShop_category1().substring(0,shopCategoryMaxLen) : shop_category_map.getShop_category1() ;
                cat1=cat1.toLowerCase().trim();

                cat2=(shop_category_map.getShop_category2().length()>shopCategoryMaxLen) ? shop_category_map.getShop_category2().substring(0,shopCategoryMaxLen) : shop_category_map.getShop_category2();
                cat2=cat2.toLowerCase().trim();

                cat3=(shop_category_map.getShop_category3().length()>shopCategoryMaxLen) ? shop_category_map.getShop_category3().substring(0,shopCategoryMaxLen) : shop_category_map.getShop_category3();
                cat3=cat3.toLowerCase().trim();

                // The key joins the non-empty levels with "|||". Example: "home", "kitchen", ""
                // gives "home|||kitchen", and an empty cat2 with a non-empty cat3 gives
                // "home|||cups".
                String key=cat1+(cat2.isEmpty()?"":(keySep+cat2))+(cat3.isEmpty()?"":(keySep+cat3));
                if (mpShopCategoryDictionary.containsKey(key)) {
                    shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());
                    continue;
                }
                // These two retries accept a stored name that differs only by hyphens versus
                // spaces, for example "hand-made" against "hand made".
                if (mpShopCategoryDictionary.containsKey(key.replaceAll("-"," "))) {
                    shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key.replaceAll("-"," ")).get("CategoryID").toString());
                    continue;
                }
                if (mpShopCategoryDictionary.containsKey(key.replaceAll(" ","-"))) {
                    shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key.replaceAll(" ","-")).get("CategoryID").toString());
                    continue;
                }



                String keyLevel1=cat1;
                if(mpShopCategoryDictionary.containsKey(keyLevel1)){
                    // An existing top level with one of these "other" names is used on its own and
                    // no child category is created under it.
                    if(keyLevel1.equalsIgnoreCase("altro") || keyLevel1.equalsIgnoreCase("other") || keyLevel1.equalsIgnoreCase("autre") || keyLevel1.equalsIgnoreCase("sonstiges") || keyLevel1.equalsIgnoreCase("otra")){
                        shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(keyLevel1).get("CategoryID").toString());
                        continue;
                    }
                } else {
                    // A new top level uses "-999" as its parent id. When creation returns null,
                    // the whole bundle is returned at once and every later map keeps its id unset.
                    final JSONObject mpShopCategory=createShopCategory("-999",cat1);
                    if(mpShopCategory==null)return shop_category_mapsBundle;
                    mpShopCategoryDictionary.put(keyLevel1, mpShopCategory);
                    // Reaching here with keyLevel1 equal to key means cat2 and cat3 are empty, so
                    // the new top level is the target.
                    if(keyLevel1.equals(key)){
                        shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());
                        continue;
                    }
                }

                // When cat2 is empty but cat3 is not, keyLevel2 ends in a bare separator, for
                // example "home|||", and that key differs from key.
                String keyLevel2=keyLevel1+keySep+cat2;
                if(!mpShopCategoryDictionary.containsKey(keyLevel2)) {
                    final JSONObject mpShopCategory=createShopCategory(mpShopCategoryDictionary.get(keyLevel1).get("CategoryID").toString(),cat2);
                    if(mpShopCategory==null)return shop_category_mapsBundle;
                    mpShopCategoryDictionary.put(keyLevel2, mpShopCategory);
                    if(keyLevel2.equals(key)){
                        shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());
                        continue;
                    }
                }

                // Each new category is stored in the dictionary, so later maps in the same loop
                // reuse it rather than creating it again.
                final JSONObject mpShopCategory=createShopCategory(mpShopCategoryDictionary.get(keyLevel2).get("CategoryID").toString(),cat3);
                if(mpShopCategory==null)return shop_category_mapsBundle;
                mpShopCategoryDictionary.put(key, mpShopCategory);
                shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());

            }

            return shop_category_mapsBundle;
        }
        finally {
            // Clearing the marker in finally resets the retry count after a completed or failed
            // run.
            systemBundle.setAsyncSessionData("");
        }

    }
    /**
     * The result is sorted ascending. On any runtime failure the method returns a fixed default
     * list instead of throwing.
     */
    public List<Integer> getDeliveryDays() {
        try {
            final List<Integer> ret = new ArrayList<>();
            final JSONObject jParams = new JSONObject();
            jParams.put("DetailName", "DispatchTimeMaxDetails");
            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("DispatchTimeMaxDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "DispatchTimeMaxDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    ret.add(detail.getInt("DispatchTimeMax"));
                }
            }
            Collections.sort(ret);
            return ret;
        } catch (RuntimeException ex){
            String message;
            if(ex instanceof MarketplaceException me){
                message=me.getOriginalMessage();
            }else {
                message=ex.getMessage();
            }

            // The error codes listed below, or a credential that is not "valid", are logged as
            // warnings. Any other error is logged as an error.
            if (credentialBundle.getCredential().getStatus().equals("valid")) {
                if (message.contains("21916013") || message.contains("930") || message.contains("841"))
                    logger.warn("error during getDeliveryDays: {}", message, ex);
                else
                    logger.error("error during getDeliveryDays: {}", message, ex);
            }else logger.warn("error during getDeliveryDays: {}", message, ex);

            // This fallback list is returned whenever the request or its parsing fails.
            return List.of(1,2,3,4,5,6,7,10,15,20,30,40);
        }
    }

    public List<Channel_payment> getChannelPaymentModes() throws Exception{
        final List<Channel_payment> ret = new ArrayList<>();
        final JSONObject jParams = new JSONObject();
        try {
            jParams.put("DetailName", "PaymentOptionDetails");
            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("PaymentOptionDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "PaymentOptionDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    final Channel_payment channel_payment=new Channel_payment();
                    channel_payment.setChannel(credentialBundle.getChannel().getId());
                    channel_payment.setChannel_code(detail.get("PaymentOption").toString());
                    channel_payment.setName(detail.get("Description").toString());
                    ret.add(channel_payment);
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR","getChannelPaymentModes", ex);
        }

        return ret;
    }

    public List<Channel_shipping> getChannelShippingModes() throws Exception{
        final List<Channel_shipping> ret = new ArrayList<>();
        final JSONObject jParams = new JSONObject();
        try {
            jParams.put("DetailName", "ShippingServiceDetails");
            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("ShippingServiceDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "ShippingServiceDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    if (MpUtils.getStringIfSet(detail, "ValidForSellingFlow").equalsIgnoreCase("true")) {
                        final Channel_shipping channel_shipping=new Channel_shipping();
                        channel_shipping.setChannel(credentialBundle.getChannel().getId());
                        channel_shipping.setChannel_code(detail.get("ShippingServiceID").toString());
                        channel_shipping.setName(detail.get("Description").toString());
                        ret.add(channel_shipping);
                    }
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR","getChannelShippingModes", ex);
        }

        return ret;
    }

    /**
     * One request fetches both the ship-to and the exclude lists. A code found in both is kept
     * once, marked inclusive and exclusive.
     */
    public List<Channel_shipping_location> getChannelShippingLocations() throws Exception{
        final List<Channel_shipping_location> ret = new ArrayList<>();
        final HashMap<String, Channel_shipping_location> map=new HashMap<>();
        final JSONObject jParams = new JSONObject();
        try {
            JSONArray jsonArray=new JSONArray();
            jsonArray.put("ShippingLocationDetails");
            jsonArray.put("ExcludeShippingLocationDetails");
            jParams.put("DetailName", jsonArray);

            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("ShippingLocationDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "ShippingLocationDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    final Channel_shipping_location channel_shipping_location=new Channel_shipping_location();
                    channel_shipping_location.setChannel(credentialBundle.getChannel().getId());
                    channel_shipping_location.setMarketplace(credentialBundle.getChannel().getMarketplace());
                    channel_shipping_location.setChannel_code(detail.get("ShippingLocation").toString());
                    channel_shipping_location.setName(detail.get("Description").toString());
                    channel_shipping_location.setExclusive(0);
                    channel_shipping_location.setInclusive(1);
                    // codes of up to two characters are countries, longer ones are regions
                    channel_shipping_location.setZone_type((channel_shipping_location.getChannel_code().length()<=2 ? "country" : "region"));

                    ret.add(channel_shipping_location);
                    // The map is filled only from the ship-to list, so the exclude pass can flag
                    // codes already seen.
                    map.put(channel_shipping_location.getChannel_code(), channel_shipping_location);
                }
            }
            if (eBayResponse.has("ExcludeShippingLocationDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "ExcludeShippingLocationDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    final String code=detail.get("Location").toString();
                    if(map.containsKey(code)){
                        map.get(code).setExclusive(1);
                    }
                    else {
                        final Channel_shipping_location channel_shipping_location=new Channel_shipping_location();
                        channel_shipping_location.setChannel(credentialBundle.getChannel().getId());
                        channel_shipping_location.setMarketplace(credentialBundle.getChannel().getMarketplace());
                        channel_shipping_location.setChannel_code(code);
                        channel_shipping_location.setName(detail.get("Description").toString());
                        channel_shipping_location.setExclusive(1);
                        channel_shipping_location.setInclusive(0);
                        channel_shipping_location.setZone_type( (channel_shipping_location.getChannel_code().length()<=2 ? "country" : "region"));
                        ret.add(channel_shipping_location);
                    }
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR","getChannelShippingLocations", ex);
        }

        return ret;
    }

    @Override
    public HashMap<String, String> getSellerProfileRules(String _profileType) {
        JSONArray profiles = null;
        try {
            final String profileType = _profileType.toLowerCase();
            // This check must come before the generic "shipping" branch, because
            // "shipping_discount_option" also contains "shipping".
            if (profileType.contains("shipping_discount_option")) {
                final HashMap<String, String> ret = new HashMap<>();
                final JSONObject eBayResponse = xmlRequest("GetShippingDiscountProfiles");
                profiles = MpUtils.getJSONArray(MpUtils.getObjIfSet(eBayResponse, "FlatShippingDiscount"), "DiscountProfile");

                for (int i = 0; i < profiles.length(); i++) {
                    final JSONObject profile = profiles.getJSONObject(i);
                    final long id = profile.getLong("DiscountProfileID");
                    final String discountProfileName = profile.optString("DiscountProfileName", ("discount profile name for id " + Long.toString(id)));
                    ret.put(Long.toString(id), discountProfileName);
                }
                return ret;
            } else if (profileType.contains("shipping") || profileType.contains("payment") || profileType.contains("return") || profileType.contains("policy")) {
                // Any type containing "return" or "policy" is matched against "RETURN_POLICY".
                // Other types are compared to ProfileType as given, ignoring case.
                String ebayProfileType = profileType.contains("return") || profileType.contains("policy") ? "RETURN_POLICY" : profileType;

                final JSONObject params = new JSONObject();
                params.put("ShowSellerProfilePreferences", true);
                final JSONObject eBayResponse = xmlRequest("GetUserPreferences", params);
                profiles = MpUtils.getJSONArray(MpUtils.getObjIfSet(MpUtils.getObjIfSet(eBayResponse, "SellerProfilePreferences"), "SupportedSellerProfiles"), "SupportedSellerProfile");

                final HashMap<String, String> ret = new HashMap<>();
                for (int i = 0; i < profiles.length(); i++) {
                    final JSONObject profile = profiles.getJSONObject(i);

                    if (profile.optString("ProfileType", "").compareToIgnoreCase(ebayProfileType) == 0) {
                        final long id = profile.getLong("ProfileID");
                        final String profileName = profile.optString("ProfileName", id + " profile name");
                        ret.put(Long.toString(id), profileName);
                    }
                }
                return ret;
            }

            // This throw is caught below, so an unknown type is logged and gives an empty map.
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".getSellerProfileRules", "unknow profileType");
        } catch (RuntimeException ex) {
            String message;
            if(ex instanceof MarketplaceException me){
                message=me.getOriginalMessage();
            }else {
                message=ex.getMessage();
            }

            if (credentialBundle.getCredential().getStatus().equals("valid")) {
                if (message.contains("21916013") || message.contains("930"))
                    logger.warn("error during getSellerProfileRules({}): {}", _profileType, message, ex);
                else
                    logger.error("error during getSellerProfileRules({}): {}", _profileType, message, ex);
            }else logger.warn("error during getSellerProfileRules({}): {}", _profileType, message, ex);


            // Every runtime failure, an unknown profile type included, returns an empty map.
            return new HashMap<>();
        }
    }

    public void getCategoriesAttributes(List<ChannelCategoryBundle> cbs) {
        for(ChannelCategoryBundle cb: cbs){
            try {
                getMpCategoryAttributes(cb);
            }
            catch (Exception ex){
                // a failing category does not stop the others
            }
        }

    }

    public CredentialBundle getSessionId(SystemBundle systemBundle) throws Exception {
        return getSessionId();
    }

}
