/*
 * Base class for marketplace drivers. Its static helpers turn a driver name into a driver class by
 * reflection and ask that class for optional static overrides: feature flags, batch size, setting
 * keys, tax codes and the profit calculation. When a driver has no override they fall back to
 * defaults held here. Override detection goes through driverHasMethod, which caches, per class and
 * method name, whether a public method of that name is declared anywhere other than this class.
 * getInstance picks the concrete class and calls its CredentialBundle constructor; the instance
 * then carries failure state, modes, the payload-saving switch and the driver logger.
 * Unimplemented instance operations raise through exception(), which records failureException
 * before throwing.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.catalog.CoreTimerStatistics;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Channel_shipping_location;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.ListingDriverData;
import com.veldeza.common.model.json.OrderHeadDriverInfo;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.timer.MessagesContainer;
import com.veldeza.marketplace.enums.MarketplaceFeature;
import com.veldeza.marketplace.file.storage.DriverFile;
import com.veldeza.marketplace.file.storage.FileStorage;
import com.veldeza.marketplace.file.storage.FileStorageHistoryImpl;
import com.veldeza.marketplace.file.storage.FileStorageTempImpl;
import com.veldeza.marketplace.file.storage.HistoryKey;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceDriver {

    private static final Logger logger = LoggerFactory.getLogger(MarketplaceDriver.class);

    //Driver static section
    protected static final MarketplaceFeatures marketplaceFeatures = new MarketplaceFeatures();

    /**
     * Placeholder category id that the default getOrdersItemsInfos writes into every order row.
     */
    public static String MP_EMPTY_CATEGORY_ID = "xxx";
    public static String MP_1ST_CATEGORY_TREE_ID = "SYS01";
    public static String MP_1ST_CATEGORY_TREE_NAME = "SYSTEM 01";
    public static String MP_2ND_CATEGORY_TREE_ID = "SYS02";
    public static String MP_2ND_CATEGORY_TREE_NAME = "SYSTEM 02";
    /**
     * Listing error codes. elaborateListing stamps MP_LISTING_ERROR_PRE_SEND on an insert that it
     * rejects before anything is sent.
     */
    public static String MP_LISTING_ERROR_PRE_SEND = "SR00";
    public static String MP_LISTING_ERROR_EXCEPTION = "SR01";
    public static String MP_LISTING_ERROR_POST_SEND = "SR02";
    public static String MP_LISTING_ERROR_DOWNLOAD = "SR03";

    static {
        // These defaults apply to any driver without its own override. Only the pre-sale and
        // post-sale flags start true, and the preferred listing batch size starts at 10000.
        marketplaceFeatures.set(MarketplaceFeature.shopCategoryMapRequired, false);
        marketplaceFeatures.set(MarketplaceFeature.wholeListingFeedRequired, false);
        marketplaceFeatures.set(MarketplaceFeature.lowestPriceSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.exchangeFileRequired, false);
        marketplaceFeatures.set(MarketplaceFeature.inventoryDownloadSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.preSaleSupported, true);
        marketplaceFeatures.set(MarketplaceFeature.postSaleSupported, true);
        marketplaceFeatures.set(MarketplaceFeature.getOrdersItemsInfosSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.getFeedbacksSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.getMessagesSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.relevanceSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.relevanceMandatory, false);
        marketplaceFeatures.set(MarketplaceFeature.productTaxCodeSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.createProductOnOfferErrorSupported, false);
        marketplaceFeatures.set(MarketplaceFeature.preferredListingBatchSize, 10000);
        marketplaceFeatures.set(MarketplaceFeature.listingUploadSerial, false);
        marketplaceFeatures.set(MarketplaceFeature.getChannelCategoriesSupported, false);
    }

    /**
     * Reads the flag from the driver's own static marketplaceFeatures field when reflection can
     * reach it, and from the base table otherwise. Returns null when the feature has no entry. A
     * non-Boolean entry throws ClassCastException from the cast, which is not caught here.
     */
    public static Boolean getFeatureAsBoolean(String driverName, MarketplaceFeature feature){
        MarketplaceFeatures driverConfig = getMarketplaceFeatures(driverName);
        Object value = driverConfig.get(feature);
        return (value != null) ? (Boolean) value : null;
    }

    /**
     * Same lookup as getFeatureAsBoolean, but the entry is cast to Integer. For example,
     * preferredListingBatchSize gives 10000 from the base table.
     */
    public static Integer getFeatureAsInteger(String driverName, MarketplaceFeature feature){
        MarketplaceFeatures driverConfig = getMarketplaceFeatures(driverName);
        Object value = driverConfig.get(feature);
        return (value != null) ? (Integer) value : null;
    }

    /**
     * getDeclaredField sees only fields declared by the driver class itself, not inherited ones. A
     * driver that does not redeclare marketplaceFeatures therefore gets the base table. Any other
     * failure, including an unknown driver name, also falls back to the base table instead of
     * throwing.
     */
    private static MarketplaceFeatures getMarketplaceFeatures(String driverName){
        try{
            Class cls = getDriverClass(driverName);
            // get(null) reads a static field, so no driver instance is needed.
            return (MarketplaceFeatures) cls.getDeclaredField("marketplaceFeatures").get(null);
        } catch (Exception e) {
            return marketplaceFeatures;
        }
    }

    /**
     * Starts from the base value 10000. If the driver has a public static no-argument
     * getPreferredListingBatchSize, its result replaces that value. Reflection failures propagate
     * to the caller as checked exceptions.
     */
    public static Integer getPreferredListingBatchSize(String driverName) throws Exception {
        Integer ret = (Integer)marketplaceFeatures.get(MarketplaceFeature.preferredListingBatchSize);
        Class cls = getDriverClass(driverName);
        //Esiste la sovrascrittura nel driver?
        if (driverHasMethod(cls, "getPreferredListingBatchSize")){
            ret = (Integer) cls.getMethod("getPreferredListingBatchSize").invoke(null);
        }
        return ret;
    }

    /**
     * Each is* helper below asks getDriverBooleanProperty for a static no-argument driver method
     * with its own name and uses the base feature entry when the driver has none. Example: a
     * driver that does not declare isListingUploadSerial gets false.
     */
    public static boolean isListingUploadSerial(String driverName) {
        return getDriverBooleanProperty(driverName, "isListingUploadSerial", (Boolean)marketplaceFeatures.get(MarketplaceFeature.listingUploadSerial));
    }

    public static boolean isGetChannelCategoriesSupported(String driverName) {
        return getDriverBooleanProperty(driverName, "isGetChannelCategoriesSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.getChannelCategoriesSupported));
    }

    public static Boolean isShopCategoryMapRequired(String driverName) {
        return getDriverBooleanProperty(driverName, "isShopCategoryMapRequired", (Boolean)marketplaceFeatures.get(MarketplaceFeature.shopCategoryMapRequired));
    }

    public static Boolean isWholeListingFeedRequired(String driverName) {
        return getDriverBooleanProperty(driverName, "isWholeListingFeedRequired", (Boolean)marketplaceFeatures.get(MarketplaceFeature.wholeListingFeedRequired));
    }

    public static Boolean isLowestPriceSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isLowestPriceSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.lowestPriceSupported));
    }

    public static Boolean isExchangeFileRequired(String driverName) {
        return getDriverBooleanProperty(driverName, "isExchangeFileRequired", (Boolean)marketplaceFeatures.get(MarketplaceFeature.exchangeFileRequired));
    }

    public static Boolean isInventoryDownloadSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isInventoryDownloadSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.inventoryDownloadSupported));
    }

    public static Boolean isPreSaleSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isPreSaleSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.preSaleSupported));
    }

    public static Boolean isPostSaleSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isPostSaleSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.postSaleSupported));
    }

    public static Boolean isGetOrdersItemsInfosSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isGetOrdersItemsInfosSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.getOrdersItemsInfosSupported));
    }

    public static Boolean isGetFeedbacksSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isGetFeedbacksSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.getFeedbacksSupported));
    }

    public static Boolean isGetMessagesSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isGetMessagesSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.getMessagesSupported));
    }

    public static Boolean isRelevanceSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isRelevanceSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.relevanceSupported));
    }

    public static Boolean isRelevanceMandatory(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isRelevanceMandatory", (Boolean)marketplaceFeatures.get(MarketplaceFeature.relevanceMandatory));
    }

    public static Boolean isProductTaxCodeSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isProductTaxCodeSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.productTaxCodeSupported));
    }

    public static Boolean isCreateProductOnOfferErrorSupported(String driverName) throws Exception {
        return getDriverBooleanProperty(driverName, "isCreateProductOnOfferErrorSupported", (Boolean)marketplaceFeatures.get(MarketplaceFeature.productTaxCodeSupported));
    }

    //Instance - static section
    //-------------------------
    //-------------------------

    public static class RESULTS {
        public static final String MP_OK = "MP_OK"; //success
        public static final String MP_SYS_ERROR = "MP_SYS_ERROR"; //Internal error of the Driver
        public static final String MP_APP_ERROR = "MP_APP_ERROR"; //Data not compatible with the Marketplace
    }

    /**
     * While false, every saveListingPayloadRequest and saveListingPayloadResponse overload returns
     * without touching the listing. enableSaveListingPayload switches it.
     */
    protected boolean saveListingPayload = false;
    /**
     * Stays null unless the credential's extra_info sets the flag. elaborateListing acts only on
     * Boolean.TRUE, so null behaves like false.
     */
    protected Boolean excludeListingsWithoutImage;

    /**
     * exception() sets this just before it throws, so callers can read the last failure through
     * getFailureException or getFailureMessage.
     */
    protected Exception failureException = null;

    public Exception getFailureException() {
        return failureException;
    }

    public void setFailureException(Exception failureException) {
        this.failureException = failureException;
    }

    /**
     * Delegates formatting of failureException to CommonUtils. The stack trace is added only when
     * addStackTrace is true.
     */
    public String getFailureMessage(boolean addStackTrace) {
        return CommonUtils.exceptionMessage(failureException, addStackTrace);
    }

    /**
     * it's not mandatory for a driver to implement this function
     */
    public String getInstanceContext()
    {
        return null;
    }

    protected Boolean asyncMode = false;
    protected Boolean simulationMode = false;
    protected Integer connectionTimeout = 60 * 1000;
    protected Integer communicationTimeout = 900 * 1000;
    /**
     * Set by the constructor from the simple class name with "Driver" removed.
     */
    protected String name;
    public static String helpOnlineLinkPlaceholderBegin = "#help_online_link_placeholder_begin#";
    public static String helpOnlineLinkPlaceholderEnd ="#help_online_link_placeholder_end#";
    protected String listingSRLogo =
        "\n" +
        "<div style=\"display: block !important; text-align: center; margin: 1rem; padding: 0; border: 0;\">" +
            "<img style=\"display: inline-block !important; border: none; padding-bottom: 10px; vertical-align: middle;\" src=\"https://img.shopbridge.example/shopbridge/shopbridge.png\">" +
            "Creata da ShopBridge&nbsp;-&nbsp;Vendi i tuoi prodotti, Gestisci le tue vendite" +
        "</div>\n" +
        "<style type=\"text/css\">\n" +
            "html {\n" +
            "overflow: visible !important;\n" +
            "}\n" +
        "</style>\n";

    protected String oldListingSRLogo = "<center><img style=\"border: none; padding-bottom: 10px;\" " +
            "src=\"https://img.shopbridge.example/shopbridge/shopbridge.png\" align=\"middle\">" +
            "Creata da ShopBridge - Vendi i tuoi prodotti, Gestisci le tue vendite</center>"
    ;
    protected String oldOldListingSRLogo = "<center><img style=\"border: none; padding-bottom: 10px;\" " +
            "src=\"https://img.shopbridge.example/shopbridge/shopbridge.png\" align=\"middle\">" +
            "Creata da ShopBridge - Vendi i tuoi prodotti, Gestisci le tue vendite</center>"
            ;
    public static String catIdPathSep = ":";
    protected static String catNamePathSep = " > ";

    public String getName() {
        return this.name;
    }

    public void setMaxThread(Integer maxThread) {
        this.maxThread = maxThread;
    }

    protected final CredentialBundle credentialBundle;
    /**
     * Concurrent map keyed by Long, created empty by the constructor for each instance.
     */
    protected ConcurrentHashMap<Long, Object> threadsData;

    /**
     * Defaults to 10; setMaxThread replaces it.
     */
    protected Integer maxThread = 10;

    protected String veldeZaMPName = "AstaInGriglia";
    protected String veldeZaMPVersion = "2.0.0";

    public CredentialBundle getCredentialBundle() {
        return credentialBundle;
    }

    public String getVeldeZaMPName(){
        return veldeZaMPName;
    }
    public String getVeldeZaMPVersion(){
        return veldeZaMPVersion;
    }

    /**
     * One ObjectMapper per driver instance, shared by all JSON work in that instance.
     */
    protected final ObjectMapper om = new ObjectMapper();

    /**
     * The 'Z' is a quoted literal, so formatting appends the letter Z and does no zone conversion.
     * The value must already be in the zone the caller intends.
     */
    protected DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public Boolean getAsyncMode() {
        return asyncMode;
    }

    public void setAsyncMode(Boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public Boolean getSimulationMode() {
        return simulationMode;
    }

    public void setSimulationMode(Boolean simulationMode) {
        this.simulationMode = simulationMode;
    }

    /**
     * A null driver name, credential bundle or credential fails fast with NullPointerException
     * from Preconditions. Reflection and JSON failures are wrapped in a RuntimeException naming
     * the requested driver. A class that cannot be loaded surfaces through getDriverClass's own
     * RuntimeException instead.
     */
    public static MarketplaceDriver getInstance(String driver_name, CredentialBundle credentialBundle) {
        Preconditions.checkNotNull(driver_name);
        Preconditions.checkNotNull(credentialBundle);
        Preconditions.checkNotNull(credentialBundle.getCredential());
        try {
            String driverName = null;
            // This one name is remapped to a separate driver class when its credential's
            // extra_info holds a true flag or, failing that, when the credential has a non-empty
            // username. Otherwise the name is used unchanged.
            if ("Cdiscount".equals(driver_name)){
                JsonNode extra_info = new ObjectMapper().readTree(credentialBundle.getCredential().getExtra_info());
                // path() returns a missing node rather than null, and asBoolean(false) gives false
                // for it. An extra_info without the key therefore falls through to the username
                // check.
                boolean octopia_version = extra_info.path("octopia_version").asBoolean(false);
                if (octopia_version){
                    driverName = "CdiscountNew";
                } else {
                    boolean hasUsername = !Strings.isNullOrEmpty(credentialBundle.getCredential().getUsername());
                    if (hasUsername){
                        driverName = "CdiscountNew";
                    } else {
                        driverName = driver_name;
                    }
                }
            } else {
                driverName = driver_name;
            }
            Class cls = getDriverClass(driverName);
            // The driver class must have a public constructor taking one CredentialBundle;
            // otherwise the NoSuchMethodException is wrapped below.
            return (MarketplaceDriver) cls.getConstructor(new Class[]{CredentialBundle.class}).newInstance(credentialBundle);
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException ite) {
            throw new RuntimeException("unable to create Driver " + driver_name, ite);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("unable to create Driver " + driver_name, e);
        }
    }

    /**
     * Builds the class name by convention: package segment is the lowercased driver name, class is
     * the name plus "Driver". Example: "CdiscountNew" maps to
     * com.veldeza.marketplace.cdiscountnew.CdiscountNewDriver. A missing class or a linkage
     * failure is logged at warn level and rethrown as a RuntimeException.
     */
    protected static Class<?> getDriverClass(String driverName) {
        try {
            return Class.forName("com.veldeza.marketplace." + driverName.toLowerCase() + "." + driverName + "Driver");
        } catch (LinkageError e){
            logger.warn("Unable to load Driver " + driverName);
            throw new RuntimeException("Unable to load Driver " + driverName, e);
        } catch (ClassNotFoundException e) {
            logger.warn("Unable to load Driver " + driverName);
            throw new RuntimeException("Unable to load Driver " + driverName, e);
        }
    }

    /**
     * There is no default here. A driver without a public static getUneditableProperties(String)
     * makes getMethod throw NoSuchMethodException, which reaches the caller.
     */
    public static List<String> getUneditableProperties(String driverName, String className) throws Exception {
        Class cls = getDriverClass(driverName);
        return (List<String>) cls.getMethod("getUneditableProperties", String.class).invoke(null, className);
    }

    /**
     * Returns the given entity unchanged unless the driver declares a static
     * getSettingKeys(ParsedEntity), whose result then replaces it. Every reflection failure is
     * rethrown as a RuntimeException naming the entity type and the driver class.
     */
    public static ParsedEntity getSettingKeys(String driverName, ParsedEntity parsedEntity){
        ParsedEntity ret = parsedEntity;
        Class<?> cls = getDriverClass(driverName);
        if (driverHasMethod(cls, "getSettingKeys")){
            try {
                ret = (ParsedEntity) cls.getMethod("getSettingKeys", ParsedEntity.class).invoke(null, parsedEntity);
            } catch (IllegalAccessException e){
                throw new RuntimeException("Error on getSettingKeys for " + parsedEntity.getClass().getSimpleName() + " on driver " + cls.getSimpleName(), e);
            } catch (IllegalArgumentException e){
                throw new RuntimeException("Error on getSettingKeys for " + parsedEntity.getClass().getSimpleName() + " on driver " + cls.getSimpleName(), e);
            } catch (InvocationTargetException e){
                throw new RuntimeException("Error on getSettingKeys for " + parsedEntity.getClass().getSimpleName() + " on driver " + cls.getSimpleName(), e);
            } catch (NoSuchMethodException e){
                throw new RuntimeException("Error on getSettingKeys for " + parsedEntity.getClass().getSimpleName() + " on driver " + cls.getSimpleName(), e);
            } catch (SecurityException e){
                throw new RuntimeException("Error on getSettingKeys for " + parsedEntity.getClass().getSimpleName() + " on driver " + cls.getSimpleName(), e);
            }
        }
        return ret;
    }

    /**
     * Both this and getGpsrSettingKeys return a new empty HashMap when the driver has no static
     * method of that name, so callers always get a mutable, non-null map. Any failure inside the
     * driver call is rethrown as a RuntimeException.
     */
    public static Map<String, FieldSettingConstraint> getMarkupB2bSettingKeys(String driverName){
        Class<?> cls = getDriverClass(driverName);
        if (driverHasMethod(cls, "getMarkupB2bSettingKeys")){
            try {
                return (Map<String, FieldSettingConstraint>) cls.getMethod("getMarkupB2bSettingKeys").invoke(null);
            } catch (Exception e){
                throw new RuntimeException("Error on getMarkupB2bSettingKeys on driver " + cls.getSimpleName(), e);
            }
        }
        return new HashMap<>();
    }


    public static Map<String, Map<String, FieldSettingConstraint>> getGpsrSettingKeys(String driverName){
        Class<?> cls = getDriverClass(driverName);
        if (driverHasMethod(cls, "getGpsrSettingKeys")){
            try {
                return (Map<String, Map<String, FieldSettingConstraint>>) cls.getMethod("getGpsrSettingKeys").invoke(null);
            } catch (Exception e){
                throw new RuntimeException("Error on getGpsrSettingKeys on driver " + cls.getSimpleName(), e);
            }
        }
        return new HashMap<>();
    }

    /**
     * Defaults to a new empty map; a driver's static getProductTaxCodes(Channel) replaces it.
     */
    public static Map<String, String> getProductTaxCodes(String driverName, Channel channel) throws Exception{
        Map<String, String> ret = new HashMap<>();
        Class cls = getDriverClass(driverName);
        if (driverHasMethod(cls, "getProductTaxCodes")){
            ret = (Map<String, String>) cls.getMethod("getProductTaxCodes", Channel.class).invoke(null, channel);
        }
        return ret;
    }

    /**
     * The default includes the leading dot. A driver's static no-argument getExchangeFileExtension
     * replaces it whole.
     */
    public static String getExchangeFileExtension(String driverName) throws Exception{
        String ret = ".txt";
        Class cls = getDriverClass(driverName);
        if (driverHasMethod(cls, "getExchangeFileExtension")){
            ret = (String) cls.getMethod("getExchangeFileExtension").invoke(null);
        }
        return ret;
    }

    /**
     * Returns null, not an empty list, when the driver has no getProductsById, so callers must
     * handle null. The override must accept its arguments in the order (List, String, String).
     */
    public static List<Product> getProductsById(String driverName, List<String> ids, String idType, String locale) throws Exception {
        List<Product> ret = null;
        Class cls = getDriverClass(driverName);
        if (driverHasMethod(cls, "getProductsById")) {
            ret = (List<Product>) cls.getMethod("getProductsById", new Class[]{List.class, String.class, String.class}).invoke(null, ids, idType, locale);
        }
        return ret;
    }

    /**
     * @param marketplace_code null to force standard calculation
     */
    public static Double calcProfitLoss(String marketplace_code, Map<String,Object> order, Double default_vat, String default_currency, Map<String,Double> rates){
        // A null or empty code skips the driver lookup and goes straight to the standard formula;
        // this is how the parameter forces the standard calculation.
        if (!Strings.isNullOrEmpty(marketplace_code)){
            Class<?> cls = null;
            try{
                cls = getDriverClass(marketplace_code);
            } catch (Exception e){
                // the driver class may be unavailable: fall back to the standard calculation
                logger.warn("Unable to load driver class for {}: {}", marketplace_code, e.getMessage());
            }
            // A driver's static calcProfitLoss(Map, Double, String, Map) replaces the standard
            // formula entirely. If loading the class failed, cls stays null and the standard path
            // below runs.
            if (cls != null && driverHasMethod(cls, "calcProfitLoss")){
                try {
                    // Exceptions thrown inside the driver's method arrive as
                    // InvocationTargetException and are rethrown as a RuntimeException naming the
                    // class.
                    return (Double) cls.getMethod("calcProfitLoss", Map.class, Double.class, String.class, Map.class).invoke(null, order, default_vat, default_currency, rates);
                } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e){
                    throw new RuntimeException("unable to call calcProfitLoss on " + cls.getName());
                }
            }
        }
        ProfitLossData data = new ProfitLossData(order);
        // An order VAT of 0 falls back to default_vat, and the percentage is then turned into a
        // fraction: 22 gives 0.22. default_vat must be non-null whenever the order VAT is 0.
        Double vat = (data.vat.doubleValue() == 0.0 ? default_vat.doubleValue() : data.vat.doubleValue()) / 100.0;
        // B2B orders on a channel whose country is not ITA are treated as VAT-free, so no VAT is
        // stripped from the revenue.
        if (data.is_b2b && !data.channelCountry.equals("ITA")){
            vat = 0.0;
        }
        Double ret = 0.0;
        // Profit is computed only when goods revenue net of refunds is positive. Otherwise 0.0 is
        // returned; for example, 2 x 50 with 100 refunded gives 0.0.
        if (data.rquantity.doubleValue() * data.rprice.doubleValue() - data.rrefund_price.doubleValue() > 0.0) {

            // Worked example: quantity 2, price 50, shipping price 10, markup 0, refund 0, VAT
            // 0.22. Revenue is (100 + 10) / 1.22 = 90.16. Subtracting shipping cost 5, marketplace
            // fee 8, the other fee 0 and cost 2 x 30 gives 17.16.
            ret = (data.rquantity.doubleValue() * data.rprice.doubleValue() + data.rshipping_price.doubleValue() + data.rprice_discount_markup.doubleValue() - data.rrefund_price.doubleValue()) / (1.0 + vat)
                    - data.rshipping_cost.doubleValue() - data.rmarketplace_fee.doubleValue() - data.rpaypal_fee.doubleValue()
                    - data.rquantity.doubleValue() * data.rprice_cost.doubleValue();
            // rcod_price is deducted when either the order's payment code or the master payment
            // code equals "cod", ignoring case.
            if (data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod")){
                ret -= data.rcod_price;
            }
            // Conversion happens only when a default currency is given and the order currency is
            // non-empty and different from it. The rate key is the two codes joined, e.g. USD into
            // EUR looks up "USDEUR". With no such rate, the result stays in the order currency.
            if (default_currency != null && !data.currency.isEmpty() && !data.currency.equalsIgnoreCase(default_currency) ){
                if (rates != null && !rates.isEmpty()){
                    if (rates.containsKey(data.currency + default_currency)){
                        ret = ret * rates.get(data.currency + default_currency);
                    }
                }
            }
        }
        return ret;
    }



    /**
     * extra_info is parsed here only for the image-exclusion flag. A missing or malformed
     * extra_info is swallowed, leaving excludeListingsWithoutImage null.
     */
    public MarketplaceDriver(CredentialBundle credentialBundle) {
        this.credentialBundle = credentialBundle;
        // Example: a class named FooDriver gets the name Foo. replace removes every occurrence of
        // "Driver" in the simple name, not just a trailing one.
        this.name = this.getClass().getSimpleName().replace("Driver", "");
        this.threadsData = new ConcurrentHashMap<>();
        try{
            JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
            this.excludeListingsWithoutImage = MpUtils.getBooleanIfSet(credentialExtraInfo, Credential.ExtraInfoField.EXCLUDE_LISTING_WITHOUT_IMAGE.getKey(), null);
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * Throws directly instead of going through exception(), so this default does not update
     * failureException.
     */
    public Boolean checkCredential() {
        throw new MarketplaceException(MarketplaceDriver.RESULTS.MP_SYS_ERROR, this.getClass().getSimpleName() + ".checkCredential", "Method not implemented in driver, but it should");
    }

    /**
     * Each unimplemented default like this one calls exception(), which always throws after
     * recording failureException, so the trailing return null is never reached. A driver that
     * supports the operation must override the method.
     */
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getOrders", "Method not implemented in driver, but it should");
        return null;
    }
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getOrders", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle getOrder(String orderId) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getOrder", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersAcceptance", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersPayment", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersShipment", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersCancellation", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersPaymentCancellation", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle setOrdersUpdate(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersUpdate", "Method not implemented in driver, but it should");
        return null;
    }

    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getFeedbacks", "Method not implemented in driver, but it should");
        return null;
    }

    /**
     * The refund defaults carry a shorter message but raise the same MP_SYS_ERROR
     * MarketplaceException through exception().
     */
    public OrdersBundle getRefunds(SystemBundle systemBundle, Date fromDate) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getRefunds", "Method not implemented in driver");
        return null;
    }

    public OrdersBundle getRefunds(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getRefunds", "Method not implemented in driver");
        return null;
    }

    public OrdersBundle setOrdersRefund(OrdersBundle ordersBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setOrdersRefund", "Method not implemented in driver");
        return null;
    }

    /**
     * Like checkCredential, this default throws MarketplaceException directly and leaves
     * failureException unchanged.
     */
    public List<Channel_category> getChannelCategories() {
        throw new MarketplaceException(MarketplaceDriver.RESULTS.MP_SYS_ERROR, this.getClass().getSimpleName() + ".getChannelCategories", "Method not implemented in driver, but it should");
    }

    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception{
        exception(RESULTS.MP_SYS_ERROR, "getMessages", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundle getOrdersItemsInfos(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception{
        //By default we set all orderitems to an empty category, so in Calculate we have category in order to calculate profit&loss
        for (OrderBundle orderBundle: ordersBundle.getOrderBundles()){
            // Rows are changed in place, and the same bundle instance is returned to the caller.
            for (Order_row order_row: orderBundle.getOrder_rows()){
                order_row.setCategory_id(MP_EMPTY_CATEGORY_ID);
            }
        }
        return ordersBundle;
    }

    /**
     * Instance-level default of false, separate from the static isGetOrdersItemsInfosSupported
     * flag lookup.
     */
    public boolean isGetOrdersItemsInfosSupportedForNewOrder() {
        return false;
    }

    /**
     * Input for the lowest-price queries. catalog_id travels with the request, but
     * LowestPriceByCodeResult does not copy it.
     */
    public record LowestPriceByCodeRequest(Long product_id, Long listing_id, String sku, String asin, Long catalog_id) {
        
    }

    /**
     * Mutable result for one requested product. Identity fields are fixed at construction; the
     * prices stay 0.0 and error stays null until something sets them.
     */
    public static class LowestPriceByCodeResult {
        private final Long productId;
        private final Long listingId;
        private final String sku;
        private final String asin;
        private double price1 = 0.0; // Prezzo + spese di spedizione del 1° venditore
        private double price2 = 0.0; // Prezzo + spese di spedizione del 2° venditore
        private double price_shipping1 = 0.0;
        private double price_shipping2 = 0.0;
        private boolean price1IsMyOffer;
        private String requestId;
        private String error;

        public LowestPriceByCodeResult(Long productId, Long listingId, String sku, String asin) {
            this.productId = productId;
            this.listingId = listingId;
            this.sku = sku;
            this.asin = asin;
        }
        
        /**
         * Copies product id, listing id, sku and asin from the request; catalog_id is dropped.
         */
        public LowestPriceByCodeResult(LowestPriceByCodeRequest product) {
            this(product.product_id(), product.listing_id(), product.sku(), product.asin());
        }

        public Long getProductId() { return productId; }
        public Long getListingId() { return listingId; }
        public String getSku() { return sku; }
        public double getPrice1() { return price1; }
        public void setPrice1(double price1) { this.price1 = price1; }
        public double getPrice_shipping1() { return price_shipping1; }
        public void setPrice_shipping1(double price_shipping1) { this.price_shipping1 = price_shipping1; }
        public double getPrice2() { return price2; }
        public void setPrice2(double price2) { this.price2 = price2; }
        public double getPrice_shipping2() { return price_shipping2; }
        public void setPrice_shipping2(double price_shipping2) { this.price_shipping2 = price_shipping2; }
        public void setPrice1IsMyOffer(boolean price1IsMyOffer) { this.price1IsMyOffer = price1IsMyOffer; }
        public boolean isPrice1IsMyOffer() { return price1IsMyOffer; }
        public String getAsin() { return asin; }
    
        public void setRequestId(String requestId) { this.requestId = requestId; }
        public String getRequestId() { return requestId; }

        public void setError(String error) { this.error = error; }
        public String getError() { return error; }
    }

    /**
     * These functional interfaces work like Function, Consumer and BiFunction, but their apply may
     * throw the checked exception type E.
     */
    @FunctionalInterface
    public interface CheckedFunction<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface CheckedConsumer<T, E extends Exception> {
        void apply(T t) throws E;
    }

    @FunctionalInterface
    public interface CheckedBiFunction<T, U, R, E extends Exception> {
        R apply(T t, U u) throws E;
    }

    /**
     * Both lowest-price defaults return a new empty list instead of throwing, so a driver without
     * the feature yields no results.
     */
    public List<LowestPriceByCodeResult> getLowestPriceByCode(List<LowestPriceByCodeRequest> products, SystemBundle systemBundle) {
        return new ArrayList<>();
    }

    public List<LowestPriceByCodeResult> getLowestPriceB2BByCode(List<LowestPriceByCodeRequest> products, SystemBundle systemBundle) {
        return new ArrayList<>();
    }

    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "setListingsActions", "Method not implemented in driver, but it should");
        return null;
    }
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getListings", "Method not implemented in driver, but it should");
        return null;
    }

    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getExtendedListings", "Method not implemented in driver, but it should");
        return null;
    }


    /**
     * Throws MarketplaceException directly; failureException is left unchanged.
     */
    public void getCategoriesAttributes(List<ChannelCategoryBundle> cbs) {
        throw new MarketplaceException(MarketplaceDriver.RESULTS.MP_SYS_ERROR, this.getClass().getSimpleName() + ".getCategoriesAttributes", "Method not implemented in driver");
    }

    /**
     * The default returns the incoming bundle untouched, so no mapping is applied.
     */
    public Shop_category_mapsBundle mapShopCategories(SystemBundle systemBundle, Shop_category_mapsBundle shop_category_mapsBundle){
        return shop_category_mapsBundle;
    }

    /**
     * Seventeen fixed choices: 1 to 15, then 20 and 30. Arrays.asList returns a fixed-size list,
     * so calling add or remove on the result throws UnsupportedOperationException.
     */
    public List<Integer> getDeliveryDays() throws Exception {
        Integer[] a = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 30};
        return Arrays.asList(a);
    }

    /**
     * These defaults return new empty collections, never null.
     */
    public Map<String, String> getSellerProfileRules(String profileType) throws Exception{
        return new HashMap<>();
    }

    public List<Channel_payment> getChannelPaymentModes() throws Exception{
        return new ArrayList<>();
    }

    public List<Channel_shipping> getChannelShippingModes() throws Exception{
        return new ArrayList<>();
    }

    public  List<Channel_shipping_location> getChannelShippingLocations() throws Exception{
        return new ArrayList<>();
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setCommunicationTimeout(int communicationTimeout) {
        this.communicationTimeout = communicationTimeout;
    }

    /**
     * The default returns an empty string without reading sUrl.
     */
    public String decodeFeed(String sUrl) throws Exception {
        return "";
    }

    public ListingsBundle uploadProducts(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "uploadProducts", "Method not implemented in driver");
        return null;
    }


    /**
     * Every overload funnels into the five-argument form. The overloads that take an Exception but
     * no message read ex.getMessage(), so ex must be non-null there.
     */
    public void exception(String code, String function) throws Exception {
        exception(code, function, "", (Exception) null, new Object[]{} );
    }

    public void exception(String code, String function, String message) throws Exception {
        exception(code, function, message, (Exception) null, new Object[]{} );
    }
    public void exception(String code, String function, String message, Object[] args) throws Exception {
        exception(code, function, message, (Exception) null, args );
    }

    public void exception(String code, String function, String message, Exception ex) throws Exception {
        exception(code, function, message, ex, new Object[]{} );
    }

    public void exception(String code, String function, Exception ex) throws Exception {
        exception(code, function, ex.getMessage(), ex, new Object[]{} );
    }

    public void exception(String code, String function, Exception ex, Object[] args) throws Exception {
        exception(code, function, ex.getMessage(), ex, args );
    }

    /**
     * Always throws. A given exception is recorded in failureException and rethrown as it is,
     * ignoring code and message. Otherwise a MarketplaceException is built from code, function,
     * message and args, recorded, then thrown.
     */
    public void exception(String code, String function, String message, Exception ex, Object[] args) throws Exception {
        if (ex != null) {
            setFailureException(ex);
            throw ex;
        } else {
            MarketplaceException ex2 = buildMarketplaceException(code, function, message, args);
            setFailureException(ex2);
            throw ex2;
        }
    }

    public MarketplaceException buildMarketplaceException(String code, String function, String message) {
        return buildMarketplaceException(code, function, message, new Object[]{} );
    }

    /**
     * Prefixes function with the concrete class name, e.g. FooDriver.getOrders, so the error
     * identifies the driver.
     */
    public MarketplaceException buildMarketplaceException(String code, String function, String message, Object... args) {
        return new MarketplaceException(code, this.getClass().getSimpleName() + "."  + function, message, args);
    }

    public MarketplaceException buildMarketplaceException(String code, String function, String message, Exception e, Object... args) {
        return new MarketplaceException(code, this.getClass().getSimpleName() + "."  + function, message, e, args);
    }

    /**
     * Logs as Class.function: message. The trace output appears only when TRACE is enabled for
     * this logger.
     */
    public void trace(String function, String message) {
        logger.trace("{}.{}: {}", new Object[] {this.getClass().getSimpleName(), function, message});
    }

    public void warning(String function, String message) {
        logger.warn("{}.{}: {}", new Object[] {this.getClass().getSimpleName(), function, message});
    }

    /**
     * withArrayProperty returns the existing objects array or creates it, so repeated calls append
     * to one array.
     */
    protected void addOrderDriverInfo(Order_head order_head, String info){
        ArrayNode objects = order_head.getDriver_info().withArrayProperty("objects");
        objects.add(info);
    }

    /**
     * A static no-argument driver method named propertyName, when present, overrides the default.
     * If that name exists only with parameters, getMethod fails and the error is rethrown as a
     * RuntimeException. A class that cannot be loaded fails in getDriverClass, before the try.
     */
    protected static Boolean getDriverBooleanProperty(String driverName, String propertyName, Boolean defaultValue) {
        Boolean ret = defaultValue;
        Class cls = getDriverClass(driverName);
        try {
            if (driverHasMethod(cls, propertyName)){
                ret = (Boolean) cls.getMethod(propertyName).invoke(null);
            }
        } catch (Exception exception) {
            throw new RuntimeException("Unable to getDriverBooleanProperty " + propertyName + " for driver " + driverName, exception);
        }
        return ret;
    }

    /**
     * Simulates an asynchronous upload over repeated calls. With no session data it waits 3 s,
     * stores a request id and a deadline, and returns an empty bundle. Later calls return empty
     * until the deadline passes; then it waits 20 s, completes every listing with random outcomes,
     * and clears the session data so the next call starts a new cycle.
     */
    protected ListingsBundle setListingsActions_simulation(SystemBundle systemBundle, ListingsBundle listingsBundle){
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        if (systemBundle.getAsyncSessionData().isEmpty()){
            try {
                Thread.sleep(3000);
            } catch(InterruptedException e){}
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("requestId", "___simulation_id___");
            // The raw delay is random below 600,000 ms. Any value up to 180,000 gets 180,000
            // added, so the deadline lands 3 to 10 minutes ahead. Example: 100,000 becomes
            // 280,000, while 400,000 stays as it is.
            Long responseDelay = Double.valueOf(Math.random() * 60000 * 10).longValue();
            responseDelay = responseDelay + ((responseDelay > 1000 * 60 * 3) ? 0 : 1000 * 60 * 3);
            asyncSessionData.put("delay_timeout", new Date().getTime() + responseDelay);
            systemBundle.setAsyncSessionData(asyncSessionData.toString());
        } else {
            // Session data written by the first branch is read back here; delay_timeout must be
            // present, or getLong throws.
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
            Long delay_timeout = asyncSessionData.getLong("delay_timeout");
            if (new Date().getTime() < delay_timeout){
                return ret;
            } else {
                try {
                    Thread.sleep(20000);
                } catch(InterruptedException e){}
            }
            for (ListingBundle listingBundle: listingsBundle.getListingBundles()) {
                Listing listing = listingBundle.getListing();
                listing.setStatus("done");
                // The draw gives roughly 10% error, 6% warning and 5% fatal. Every other draw,
                // including exact boundary values such as 0.52, leaves the message class as it
                // was.
                Double random = Math.random();
                if (random > 0.42 && random < 0.52){
                    listing.setMessage_class("error");
                    listing.setMessage_content("zumpa zumpa");
                } else if (random > 0.52 && random < 0.58){
                    listing.setMessage_class("warning");
                    listing.setMessage_content("zumpa zumpa");
                } else if (random > 0.58 && random < 0.63){
                    listing.setMessage_class("fatal");
                    listing.setMessage_content("zumpa zumpa");
                }
                // Only listings that are neither error nor fatal get a listing id, and it is set
                // to the sku. getMessage_class must be non-null at this point.
                if (!(listing.getMessage_class().equals("fatal") || listing.getMessage_class().equals("error"))){
                    listing.setListing_id(listing.getSku());
                }
                ret.getListingBundles().add(listingBundle);
            }
            // Clearing the session data makes the next call take the first branch again.
            systemBundle.setAsyncSessionData("");
        }
        return ret;
    }

    /**
     * Two-level cache: driver class maps to a per-class cache of method name to Boolean. Neither
     * level is bounded or expires, and false results are cached too, so each class and name pair
     * is scanned only once.
     */
    private static LoadingCache<Class<?>, LoadingCache<String, Boolean>> cacheClassToDriverMethodCache;

    static {
        CacheLoader<Class<?>, LoadingCache<String, Boolean>> loader = new CacheLoader<Class<?>, LoadingCache<String, Boolean>>() {
            @Override
            public LoadingCache<String, Boolean> load(final Class<?> clazz) {
                CacheLoader<String, Boolean> methodLoader = new CacheLoader<String, Boolean>() {
                    @Override
                    public Boolean load(String methodName) {
                        return _driverHasMethod(clazz, methodName);
                    }
                };
                LoadingCache<String, Boolean> classToDriverMethodCache = CacheBuilder.newBuilder().build(methodLoader);

                return classToDriverMethodCache;
            }
        };

        cacheClassToDriverMethodCache = CacheBuilder.newBuilder().build(loader);
    }

    protected static Boolean driverHasMethod(Class<?> cls, String methodName){
        // getUnchecked wraps any loader failure in an unchecked exception; the loader itself only
        // scans methods.
        return cacheClassToDriverMethodCache.getUnchecked(cls).getUnchecked(methodName);
    }


    /**
     * Counts a method only when its declaring class is not MarketplaceDriver. getMethods lists
     * public methods including inherited ones, so the base stubs here are ignored, while a public
     * method of that name declared in the driver or in another superclass counts. Parameter types
     * are not compared.
     */
    protected static Boolean _driverHasMethod(Class<?> cls, String methodName){
        Boolean ret = false;
        Method[] methods = cls.getMethods();
        for (Method method: methods){
            if (method.getName().equals(methodName) && !(method.getDeclaringClass().getName().equals(MarketplaceDriver.class.getName()))){
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * The default answers false for every system bundle.
     */
    public Boolean isProductRequired(SystemBundle sb){
        return false;
    }

    public List<Courier> getCouriersAvailable() throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getCouriersAvailable", "Method not implemented in driver");
        return null;
    }

    public List<Channel_shipping> getChannelsShippingAvailable() throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "getChannelsShippingAvailable", "Method not implemented in driver");
        return null;
    }

    /**
     * Each driver-info helper below wraps the order head in a fresh OrderHeadDriverInfo on every
     * call; the driver keeps no copy between calls.
     */
    protected OrderHeadDriverInfo getOrderHeadDriverInfo(Order_head order_head){
        return new OrderHeadDriverInfo(order_head);
    }

    protected void updateDriverInfo(Order_head order_head, OrderHeadDriverInfo.Root root, ObjectNode driver_info_root){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        driver_info.set(root, driver_info_root);
    }

    protected void updateDriverInfoProperty(Order_head order_head, OrderHeadDriverInfo.Property property, Integer value){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        driver_info.setSubProperty(property, value);
    }

    protected Integer getDriverInfoProperty(Order_head order_head, OrderHeadDriverInfo.Property property, Integer defaultValue){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        return driver_info.get(property, defaultValue);
    }

    protected Integer popDriverInfoProperty(Order_head order_head, OrderHeadDriverInfo.Property property, Integer defaultValue){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        return driver_info.popSubProperty(property, defaultValue);
    }

    /**
     * The JSONObject overloads skip a null payload; the String overloads pass the payload on as
     * given.
     */
    protected void saveOrderHeadStatusPayloadRequest(Order_head order_head, JSONObject payload){
        if (payload != null){
            saveOrderHeadStatusPayloadRequest(order_head, payload.toString());
        }
    }

    protected void saveOrderHeadStatusPayloadRequest(Order_head order_head, String payload){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        driver_info.saveRequestStatus(payload);
    }

    protected void saveOrderHeadStatusPayloadResponse(Order_head order_head, JSONObject payload){
        if (payload != null){
            saveOrderHeadStatusPayloadResponse(order_head, payload.toString());
        }
    }

    protected void saveOrderHeadStatusPayloadResponse(Order_head order_head, String payload){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        driver_info.saveResponseStatus(payload);
    }

    /**
     * Clears both the stored request status and the stored response status, request first.
     */
    protected void resetOrderHeadStatus(Order_head order_head){
        OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
        driver_info.resetRequestStatus();
        driver_info.resetResponseStatus();
    }


    protected void saveOrderHeadPayloadResponse(Order_head order_head, JSONObject payload){
        if (payload != null){
            saveOrderHeadPayloadResponse(order_head, payload.toString());
        }
    }

    /**
     * RuntimeExceptions raised while saving are rewrapped with the order head's id and code, so
     * the failing order can be found.
     */
    protected void saveOrderHeadPayloadResponse(Order_head order_head, String payload){
        try {
            OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(order_head);
            driver_info.saveResponseOrder(payload);
        }
        catch(RuntimeException re) {
            throw new RuntimeException("Unable to save payload on order_head with id " + order_head.getId() + " and code " + (order_head).getCode(), re);
        }
    }

    /**
     * The listing driver-data helpers read a fresh ListingDriverData from the listing and write it
     * back with updateDriverData, so each change is a read-modify-write on the listing.
     */
    protected ListingDriverData getDriverData(Listing listing){
        return new ListingDriverData(listing);
    }

    protected void updateDriverData(Listing listing, ListingDriverData driver_data){
        driver_data.update(listing);
    }

    /**
     * When saving is enabled, payload must be non-null, because toString is called on it.
     */
    protected void saveListingPayloadRequest(Listing listing, JSONObject payload){
        if (!saveListingPayload){
            return;
        }
        saveListingPayloadRequest(listing, payload.toString());
    }

    protected void saveListingPayloadRequest(Listing listing, ObjectNode payload){
        if (!saveListingPayload){
            return;
        }
        saveListingPayloadRequest(listing, payload.toString());
    }

    /**
     * Clears the old response status before saving the request, so a stored response never belongs
     * to an earlier request. File-name prefix example: company 42 and listing 7 give
     * MarketplaceDriver_listing_42_7_driver_data_. With no credential, the company part is NA.
     */
    protected void saveListingPayloadRequest(Listing listing, String payload){
        if (!saveListingPayload){
            return;
        }
        ListingDriverData driver_data = getDriverData(listing);
        driver_data.cleanResponseStatus();
        String company = credentialBundle.getCredential() != null ? credentialBundle.getCredential().getCompany().toString() : "NA";
        String fname = "MarketplaceDriver_listing_" +  company + "_" +  listing.getId() + "_driver_data_";
        driver_data.saveRequestStatus(listing.getRun_request(), payload, fname);
        updateDriverData(listing, driver_data);
    }
    //When a driverFile is saved as request payload, the real file path is saved instead
    protected void saveListingPayloadRequest(Listing listing, DriverFile driverFile){
        if (saveListingPayload){
            //we need to avoid driverFile deletion
            driverFile.disableDeletion();
            // The absolute path is stored instead of the content, so the file must still exist
            // when the driver data is read later.
            saveListingPayloadRequest(listing, driverFile.toFile().getAbsolutePath());
        }
    }

    protected void saveListingPayloadResponse(Listing listing, JSONObject payload){
        if (!saveListingPayload){
            return;
        }
        saveListingPayloadResponse(listing, payload.toString());
    }

    /**
     * Uses the same file-name prefix as the request side but does not clear the request status.
     */
    protected void saveListingPayloadResponse(Listing listing, String payload){
        if (saveListingPayload){
            ListingDriverData driver_data = getDriverData(listing);
            String company = credentialBundle.getCredential() != null ? credentialBundle.getCredential().getCompany().toString() : "NA";
            String fname = "MarketplaceDriver_listing_" +  company + "_" +  listing.getId() + "_driver_data_";
            driver_data.saveResponseStatus(listing.getRun_request(), payload, fname);
            updateDriverData(listing, driver_data);
        }
    }

    /**
     * Runs whether or not saveListingPayload is set, and stores the value under REQUESTID.
     */
    protected void saveListingBatchId(Listing listing, String value){
        ListingDriverData driver_data = getDriverData(listing);
        driver_data.set(ListingDriverData.Property.REQUESTID, value);
        updateDriverData(listing, driver_data);
    }

    /**
     * Wraps the single key and value in a map so both forms share one read-modify-write.
     */
    protected void addToListingDriverData(Listing listing, ListingDriverData.Property key, String value){
        Map<ListingDriverData.Property, String> properties = new HashMap<>();
        properties.put(key, value);
        addToListingDriverData(listing, properties);
    }

    private void addToListingDriverData(Listing listing, Map<ListingDriverData.Property, String> properties) {
        ListingDriverData driver_data = getDriverData(listing);
        // All entries are applied before a single write-back, so a batch of properties updates the
        // listing once.
        for (Map.Entry<ListingDriverData.Property, String> entry: properties.entrySet()){
            driver_data.set(entry.getKey(), entry.getValue());
        }
        updateDriverData(listing, driver_data);
    }

    protected void removeListingDriverData(Listing listing, ListingDriverData.Property key){
        ListingDriverData driver_data = getDriverData(listing);
        driver_data.remove(key);
        updateDriverData(listing, driver_data);
    }

    /**
     * Passes an empty string to getIfNonNull as its fallback value.
     */
    protected String getFromListingDriverData(Listing listing, ListingDriverData.Property property){
        ListingDriverData driver_data = getDriverData(listing);
        return driver_data.getIfNonNull(property, "");
    }

    /**
     * Unlike the other static helpers, a driver that fails to load yields false with a warning
     * instead of an exception. true means a public method of that name exists outside
     * MarketplaceDriver.
     */
    public static boolean isMethodOverriden(String driver, String method){
        boolean ret = false;
        try{
            Class cls = getDriverClass(driver);
            if (driverHasMethod(cls, method)){
                ret = true;
            }
        } catch (Exception ex){
            logger.warn("unable to create {} driver", driver, ex);
        }
        return ret;
    }

    public void enableSaveListingPayload(boolean b) {
        this.saveListingPayload = b;
    }

    public void activateAccount() throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "activateAccount", "Method not implemented in driver");
    }

    public void deactivateAccount() throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "deactivateAccount", "Method not implemented in driver");
    }

    /**
     * A set history key selects history-backed storage; otherwise temporary storage keyed by
     * driverName is used.
     */
    protected FileStorage getHistoryFileStorage(String driverName) {
        if (getHistoryKey() != null){
            return new FileStorageHistoryImpl(getHistoryKey());
        } else{
            //Existing usages
            return new FileStorageTempImpl(driverName);
        }
    }

    protected HistoryKey getHistoryKey() {
        return this.historyKey;
    }

    public void setHistoryKey(HistoryKey historyKey) {
        this.historyKey = historyKey;
    }

    private HistoryKey historyKey = null;

    /**
     * Returns 10000 for every driver that does not override it.
     */
    public long getSetListingActionWaitTime(){
        return 10000;
    }

    /**
     * Starts as the NOOP logger, and setDriverLogger wraps its argument with Optional.of, which
     * throws on null. get() therefore always returns a logger.
     */
    private Optional<DriverLogger> driverLogger = Optional.of(DriverLogger.NOOP);

    /**
     * Acts only when excludeListingsWithoutImage is TRUE and the first image is missing. An insert
     * is marked done with error code SR00, and false is returned so it is not sent. An update is
     * downgraded to close with a warning and still returns true. Other actions pass through
     * unchanged.
     */
    public Boolean elaborateListing(ListingBundle listingBundle) {
        Boolean ret = true;
        //Check on missing image
        if (Boolean.TRUE.equals(excludeListingsWithoutImage)) {
            //Solo la prima immagine viene controllata
            if (isListingWithoutImage(listingBundle)){
                if (listingBundle.getListing().getAction().equals("insert")){
                    listingBundle.getListing().setMessage_class("error");
                    listingBundle.getListing().setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                    listingBundle.getListing().setMessage_content("image1 is required");
                    listingBundle.getListing().setStatus("done");
                    ret = false;
                } else if (listingBundle.getListing().getAction().equals("update")){
                    listingBundle.getListing().setMessage_class("warning");
                    listingBundle.getListing().setMessage_code("");
                    listingBundle.getListing().setMessage_content("action set to close because image1 is required");
                    listingBundle.getListing().setAction("close");
                }
            }
        }
        return ret;
    }


    /**
     * Looks only at url_image1. It counts as missing when blank after trimming, or when it
     * contains no_image or noimage in any letter case. The product and its url must be non-null.
     */
    protected Boolean isListingWithoutImage(ListingBundle listingBundle) {
        Product product = listingBundle.getProduct();
        return  (product.getUrl_image1().trim().isEmpty() ||
             product.getUrl_image1().toLowerCase().contains("no_image") ||
             product.getUrl_image1().toLowerCase().contains("noimage")
            );
    }

    private Boolean debugMode = false;

    public Boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(Boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setDriverLogger(DriverLogger driverLogger) {
        this.driverLogger = Optional.of(driverLogger);
    }

    public Optional<DriverLogger> getDriverLogger() {
        return driverLogger;
    }

    /**
     * Callback per rilasciare le risorse del driver; di default non fa nulla.
     */
    public void close()
    {

    }

    /**
     * Like the other stubs, this default always throws through exception().
     */
    public void listingsReconciliation(List<Listing> inventoryListings, List<Listing> listingsToFix) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "listingsReconciliation", "Method not implemented in driver, but it should");
    }

    public ListingsBundle checkListingsErrors(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        exception(RESULTS.MP_SYS_ERROR, "checkListingsErrors", "Method not implemented in driver, but it should");
        return null;
    }

    /**
     * The default returns an empty string and changes neither the listing nor the product.
     */
    public String setListingUrl(Listing listing, Product product, String merchantId, String channelCode) {
        return "";
    }

    /**
     * Builds statistics whose messages go to the driver logger at info level when one is present,
     * and are discarded otherwise. drainToWriter does nothing in either case.
     */
    protected CoreTimerStatistics buildCoreTimerStatistics() {
        MessagesContainer messagesContainer;
        if (getDriverLogger().isPresent()){
            messagesContainer = new MessagesContainer() {
                @Override
                public void drainToWriter() {}

                @Override
                public void add(String message) {
                    getDriverLogger().get().info(message);
                }
            };
        }
        else {
            messagesContainer = new MessagesContainer() {
                @Override
                public void drainToWriter() {}
                @Override
                public void add(String message) {}
            };
        }
        CoreTimerStatistics coreStatistics = new CoreTimerStatistics(messagesContainer);
        return coreStatistics;
    }

    /**
     * Keeps only listings whose message_class is not none, such as error, warning or fatal. They
     * go into a new channel-only bundle that shares the same ListingBundle objects. message_class
     * must be non-null on every listing.
     */
    public ListingsBundle listingsWithErrors(ListingsBundle listingsBundle) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        for (ListingBundle listingBundle: listingsBundle.getListingBundles()) {
            if (!listingBundle.getListing().getMessage_class().equals("none")) {
                ret.getListingBundles().add(listingBundle);
            }
        }
        return ret;
    }
}
