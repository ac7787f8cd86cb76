/*
 * Loads concrete supplier drivers by reflection from a driver name and gives them shared helpers
 * and default hooks to override. Most instance getters read from the SystemBundleSupplier handed
 * in at construction or through setSystemBundle. buildOrders regroups order bundles that lack a
 * supplier head into new bundles keyed by order head id. fixPreviousErrors and
 * validateOrdersBundle later recheck skus, addresses and quantities, record messages and may
 * switch orders off. Static helpers read HttpURLConnection bodies and disconnect, format dates in
 * UTC and wrap JSON values as arrays.
 */
package com.veldeza.supplier;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.supplier.origin.OriginSupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for supplier drivers. Concrete drivers are looked up by name as
 * com.veldeza.supplier.<name lowercased>.<Name>Driver, so a driver class must follow that
 * package and naming pattern to be found.
 */
public class SupplierDriver
{

    private static final Logger logger = LoggerFactory.getLogger(SupplierDriver.class);

    /**
     * Result codes placed in order head supplier messages; this class itself only emits APP_ERROR.
     */
    public static class RESULTS
    {
        public static final String OK="SUPPLIER_OK";
        public static final String SYS_ERROR="SUPPLIER_SYS_ERROR";
        public static final String APP_ERROR="SUPPLIER_APP_ERROR";
    }


    protected int connectionTimeout=60000;
    protected int communicationTimeout=900000;

    /**
     * Set by getOriginSupplier just before _getOriginSupplier runs, so an override of that hook
     * can read it.
     */
    protected CompanyDataRepository companyDataRepository;

    protected SystemBundleSupplier systemBundle;

    /**
     * Pending and throttled orders are given up after more than this many whole days; the
     * throttling message text repeats the number 12 literally.
     */
    protected static final int ORDER_HANDLING_TIME_DAYS_MAX=12;


    protected final ObjectMapper mapper=new ObjectMapper();
    /**
     * Each driver instance gets its own formatter, because SimpleDateFormat keeps mutable state
     * and is not thread-safe.
     */
    protected SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    {
        // The pattern prints a literal 'Z', so the zone must be UTC for that suffix to be true.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SystemBundleSupplier getSystemBundle() {
        return systemBundle;
    }

    public void setSystemBundle(SystemBundleSupplier systemBundle) {
        this.systemBundle = systemBundle;
    }

    public String getExtraInfo()
    {
        return systemBundle.getExtraInfo();
    }

    public CompanySupplierDefinition getDefinitionData()
    {
        return systemBundle.getDefinitionData();
    }

    /**
     * Looks the country up by its lowercased key, so "IT" and "it" hit the same entry; an unknown
     * country comes back unchanged, and a null argument throws NullPointerException.
     */
    protected String getCountryName(String country)
    {
        if(systemBundle.getMapCountries().containsKey(country.toLowerCase()))
            return systemBundle.getMapCountries().get(country.toLowerCase()).getName();
        else return country;
    }
    protected String getCountryISO2(String country)
    {
        if(systemBundle.getMapCountries().containsKey(country.toLowerCase()))
            return systemBundle.getMapCountries().get(country.toLowerCase()).getIso_alpha_2();
        else return country;
    }
    protected String getCountryISO3(String country)
    {
        if(systemBundle.getMapCountries().containsKey(country.toLowerCase()))
            return systemBundle.getMapCountries().get(country.toLowerCase()).getIso_alpha_3();
        else return country;
    }
    /**
     * Same lookup as the country helpers, against the province map; an unknown province is
     * returned as given.
     */
    protected String getProvinceAbbr(String province)
    {
        if(systemBundle.getMapProvinces().containsKey(province.toLowerCase()))
            return systemBundle.getMapProvinces().get(province.toLowerCase()).getCounty_or_province_abbr();
        else return province;
    }

    /**
     * Default returns null; drivers may override it.
     */
    public String getInstanceContext()
    {
        return null;
    }

    /**
     * Derives the class name exactly as getInstance does, so "fooBar" loads
     * com.veldeza.supplier.foobar.FoobarDriver. The static no-arg method named by propertyName is
     * invoked only when a class other than SupplierDriver declares it; otherwise defaultValue is
     * returned. A missing driver class propagates ClassNotFoundException.
     */
    protected static Boolean getDriverBooleanProperty(String driverName,String propertyName, Boolean defaultValue) throws Exception
    {
        Boolean ret=defaultValue;
        String className=Character.toUpperCase(driverName.charAt(0)) + driverName.substring(1).toLowerCase();
        Class cls = Class.forName("com.veldeza.supplier." + driverName.toLowerCase()+"." + className+"Driver");
        if(driverHasMethod(cls, propertyName))
        {
            ret=(Boolean) cls.getMethod(propertyName).invoke(null);
        }
        return ret;
    }

    /**
     * Caches, per driver class, whether each method name was found, so the reflective scan runs
     * once per class and name pair.
     */
    private static ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Boolean>> driverHasMethodMap
            = new ConcurrentHashMap<>();

    /**
     * getMethods returns only public methods, inherited ones included. Matches declared in
     * SupplierDriver itself are ignored, so the base static isAutomaticOrdersSupported is not
     * counted for a driver that never redeclares it.
     */
    protected static Boolean  driverHasMethod(Class<?> cls,String methodName)
    {
        ConcurrentHashMap<String, Boolean> classMap =
                driverHasMethodMap.computeIfAbsent(cls, k -> new ConcurrentHashMap<>());

        return classMap.computeIfAbsent(methodName, m -> {
            Method[] methods = cls.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName) &&
                        !method.getDeclaringClass().getName().equals(SupplierDriver.class.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    public String getCustomerCode()
    {
        return systemBundle.getCustomerCode();
    }

    public String getDeliveryMode()
    {
        return systemBundle.getDeliveryMode();
    }

    public CredentialBundle getCredentialBundle() {
        return this.systemBundle.getCredentialBundle();
    }

    /**
     * Used by validateOrdersBundle; it is assigned in both constructors because a final field must
     * be set on every constructor path.
     */
    final Function<String, Boolean> checkNotBlank;

    /**
     * The Integer is unboxed, so a null quantity throws NullPointerException instead of failing
     * the check.
     */
    final Function<Integer, Boolean> checkNotZero;

    public String getShippingSpeedCategory() {
        return systemBundle.getShippingSpeedCategory();
    }

    /**
     * "AcmeDriver" gives "Acme"; every occurrence of "Driver" in the simple name is removed, not
     * only a trailing one.
     */
    public String getName() {
        return this.getClass().getSimpleName().replace("Driver", "");
    }

    public SupplierDriver(){
        this.checkNotBlank = value -> {
            if (StringUtils.isBlank(value)) {
                return false;
            }
            return true;
        };

        this.checkNotZero = value -> {
            if (value <= 0) {
                return false;
            }
            return true;
        };

    }

    public SupplierDriver(SystemBundleSupplier systemBundle)
    {
        this.checkNotBlank = value -> {
            if (StringUtils.isBlank(value)) {
                return false;
            }
            return true;
        };

        this.checkNotZero = value -> {
            if (value <= 0) {
                return false;
            }
            return true;
        };
        this.setSystemBundle(systemBundle);
    }

    /**
     * When the bundle carries both a channel and a credential, the driver must have a
     * SystemBundleSupplier constructor. Otherwise that constructor is still tried first, with the
     * no-arg constructor plus setSystemBundle as fallback. Any failure, including an empty name
     * making charAt throw, is rethrown as a RuntimeException naming the driver.
     */
    public static SupplierDriver getInstance(String driverName, SystemBundleSupplier systemBundle)
    {
        try {
            String className=Character.toUpperCase(driverName.charAt(0)) + driverName.substring(1).toLowerCase();
            Class cls = Class.forName("com.veldeza.supplier." + driverName.toLowerCase()+"." + className+"Driver");

            if ((systemBundle != null)
                    && (systemBundle.getCredentialBundle() != null)
                    && (systemBundle.getCredentialBundle().getChannel() != null)
                    && (systemBundle.getCredentialBundle().getCredential() != null))
                return (SupplierDriver) cls.getConstructor(new Class[]{SystemBundleSupplier.class})
                        .newInstance(systemBundle);
            else {
                //Check if constructor with params=null has been defined
                //If not use default constructor
                try {
                    return (SupplierDriver) cls.getConstructor(new Class[]{SystemBundleSupplier.class})
                            .newInstance(systemBundle);
                }catch(Exception e){
                    SupplierDriver driver = (SupplierDriver) cls.getConstructor(new Class[]{}).newInstance();
                    driver.setSystemBundle(systemBundle);
                    return driver;
                }
            }
        }
        catch(Exception ex)
        {
            throw new RuntimeException("Unable to get instance of " + driverName,ex);
        }
    }

    /**
     * Unlike the name-based getInstance, this only logs on failure and returns null, and it sets
     * no system bundle.
     */
    public static <T extends SupplierDriver> T getInstance(Class<T> clazz) {
        T ret=null;
        try
        {
            ret = clazz.getConstructor(new Class[]{}).newInstance();;

        }
        catch(Exception ex)
        {
            logger.error("Unable to get instance of {}",clazz,ex);
        }
        return ret;
    }

    /**
     * Default does nothing; drivers that submit orders override it.
     */
    public void processOrders(OrdersBundleSupplier orders) throws Exception {
    }

    public void retrieveShippers() throws Exception
    {
        throw new Exception("retrieveShippers is not supported by this driver");

    }

    /**
     * Each bundle without an order_head_supplier is removed, and its rows are regrouped by order
     * head id into a new bundle. That bundle gets a fresh "standby" head supplier with pending 0
     * and an empty "{}" driver_info. Every row gets an Order_row_supplier carrying its warehouse,
     * quantity and resolved sku, and a blank sku appends an APP_ERROR. Returns true only when at
     * least one bundle was replaced.
     */
    public Boolean buildOrders(OrdersBundleSupplier orders) {
        Boolean ret = false;

        Map<Long, OrderBundleSupplier> toAdd = new HashMap<>();
        List<OrderBundleSupplier> toRemove = new ArrayList<>();
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (ob.getOrder_head_supplier() == null) {
                toRemove.add(ob);
                for (Order_row or : ob.getOrder_rows()) {
                    OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
                    // Keyed by order head id, so two headless bundles for the same head are merged
                    // into one new bundle.
                    OrderBundleSupplier curOb = toAdd.get(ob.getOrder_head().getId());
                    if (curOb == null) {
                        curOb = new OrderBundleSupplier();
                        Order_head_supplier ohSupplier = new Order_head_supplier();
                        ohSupplier.setCreated(new Date());
                        ohSupplier.setModified(new Date());
                        // The supplier is taken from whichever row first creates the bundle; later
                        // rows for the same head join it whatever their supplier.
                        ohSupplier.setSupplier(or.getSupplier());
                        ohSupplier.setDriver_info("{}");
                        ohSupplier.setPending(0);
                        ohSupplier.setDate_pending(new Date());
                        ohSupplier.setStatus("standby");
                        curOb.setOrder_head(ob.getOrder_head());
                        curOb.setOrder_head_supplier(ohSupplier);
                        curOb.setOrder_rows(new ArrayList<>());
                        curOb.setOrder_rows_supplier(new ArrayList<>());
                        curOb.setOrder_row_reference_map(new HashMap<>());

                        toAdd.put(ob.getOrder_head().getId(), curOb);
                    }
                    curOb.getOrder_rows().add(or);
                    Order_row_supplier orSupplier = new Order_row_supplier();
                    orSupplier.setOrder_row(or.getId());
                    orSupplier.setWarehouse(orp.getWarehouse());
                    orSupplier.setQuantity(or.getQuantity());
                    orSupplier.setCreated(new Date());
                    orSupplier.setModified(new Date());

                    orSupplier.setSku(getProductSku(or));
                    if (StringUtils.isBlank(orSupplier.getSku())) {
                        curOb.appendOrderHeadSupplierMessage("error", RESULTS.APP_ERROR, "Missing supplier sku information in order row product for order_row.sku=" + or.getSku());
                    }

                    curOb.getOrder_rows_supplier().add(orSupplier);
                    // Links each new supplier row to its source row, the same mapping rebuilt
                    // below for bundles loaded with existing supplier rows.
                    curOb.getOrder_row_reference_map().put(orSupplier, or);

                }
            }
        }

        // Removal and addition happen after the loop, since changing getOrderBundles() while
        // iterating it would throw ConcurrentModificationException.
        if (toRemove.size() > 0) {
            orders.getOrderBundles().removeAll(toRemove);
            ret = true;
        }
        if (toAdd.size() > 0) {
            orders.getOrderBundles().addAll(toAdd.values());
        }
        // New bundles already have their map filled. For the others a missing map is rebuilt by
        // matching each row's order_row_supplier id to a supplier row id.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (!toAdd.containsKey(ob.getOrder_head().getId())) {
                if (ob.getOrder_row_reference_map() == null) {
                    ob.setOrder_row_reference_map(new HashMap<>());
                    for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                        for (Order_row or : ob.getOrder_rows()) {
                            if (or.getOrder_row_supplier().equals(orSupplier.getId())) {
                                ob.getOrder_row_reference_map().put(orSupplier, or);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Prefers the sku stored in product_info. Otherwise it uses the row sku, with the catalog id
     * prefix stripped when present, so catalog 42 and "42--ABC" give "ABC". A null row gives "".
     */
    protected String getProductSku(Order_row or) {
        String ret = "";
        if (or != null) {
        OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
        if (StringUtils.isNotBlank(orp.getSku())) {
            ret = orp.getSku();
        } else {
            if ((orp.getCatalog_id() != null) && hasCatalogPrefix(or.getSku(), orp.getCatalog_id().toString())) {
                String skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length() + 2);
                ret = skuNoPrefix;
            } else {
                ret = or.getSku();
            }
        }
        }

        return ret;
    }

    /**
     * Needs the prefix, then two non-alphanumeric characters, then at least one more character.
     * With prefix "42": "42--A" passes, "42--" is too short, and "421--X" fails because '1'
     * follows the prefix.
     */
    protected static boolean hasCatalogPrefix(String sku, String prefix) {
        int n = prefix.length();
        return sku.startsWith(prefix) && sku.length() > n + 2
                && !Character.isLetterOrDigit(sku.charAt(n)) && !Character.isLetterOrDigit(sku.charAt(n + 1));
    }

    /**
     * Bundles without a head supplier are skipped. Blank skus are resolved again from the matching
     * order row, and the check stops at the first row that is still blank. When none stay blank,
     * messages are cleared and driver_info is wiped: fully for "none" or "standby", otherwise only
     * the throttling, last-status, courier and tracking entries.
     */
    public void fixPreviousErrors(List<OrderBundleSupplier> orders) throws Exception {
        for (OrderBundleSupplier ob : orders) {
            if (ob.getOrder_head_supplier() == null)
                continue;
            Boolean hasErrors = false;
            for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                if (StringUtils.isBlank(orSupplier.getSku())) {
                    //get corresponding row
                    Order_row or = ob.getOrder_rows().stream().filter(row -> row.getOrder_row_supplier().equals(orSupplier.getId())).findFirst().orElse(null);
                    if (or != null) {
                        orSupplier.setSku(getProductSku(or));
                    }
                }
                if (StringUtils.isBlank(orSupplier.getSku())) {
                    hasErrors = true;
                    break;
                }
            }
            if (!hasErrors) {
                ob.cleanOrderHeadSupplierMessage();
                String ohsStatus = ob.getOrder_head_supplier().getStatus();
                // clear the driver_info JSON, fully or partially depending on status
                OrderHeadSupplierDriverInfo driverInfo = ob.getOrderDriverInfo();
                if (Arrays.asList("none", "standby").contains(ohsStatus)) {
                    driverInfo.removeAll();
                } else {
                    driverInfo.removeProperties(Sets.newHashSet(OrderHeadSupplierDriverInfo.Property.throttling,
                            OrderHeadSupplierDriverInfo.Property.lastStatusReceived,
                            OrderHeadSupplierDriverInfo.Property.courier_code,
                            OrderHeadSupplierDriverInfo.Property.tracking_code));
                }
            }
        }
    }

    /**
     * Default throws; drivers that can verify credentials override it.
     */
    public Boolean checkCredential() throws Exception
    {
        throw new RuntimeException("Method checkCredential not implemented in driver");
    }

    /**
     * Returns false unless the driver class declares its own static isAutomaticOrdersSupported; an
     * unknown driver name throws.
     */
    public static Boolean isAutomaticOrdersSupported(String driverName) throws Exception
    {
        return getDriverBooleanProperty(driverName,"isAutomaticOrdersSupported",false);
    }

    /**
     * Stores the repository before delegating, so the hook sees the caller's repository; the
     * default hook yields Optional.empty().
     */
    public Optional<? extends OriginSupplier> getOriginSupplier(CompanyDataRepository companyDataRepository)
    {
        this.companyDataRepository=companyDataRepository;
        return _getOriginSupplier();
    }

    protected Optional<? extends OriginSupplier> _getOriginSupplier()
    {
        return Optional.empty();
    }


    /**
     * Builds the status code and message, every header by index and, for status 400 or higher, the
     * error body. Any exception returns an explanatory string instead of throwing, and the
     * connection is always disconnected, so it cannot be read again afterwards.
     */
    public static String getHttpErrorMessage(HttpURLConnection conn)
    {
        try
        {
            String passo = "";
            String message = "Failed : HTTP error code : " + conn.getResponseCode();
            message += " - " + conn.getResponseMessage() + "\n\nheaders:";
            for (int i = 0; i < conn.getHeaderFields().size(); i++)
                message += "\n" + conn.getHeaderFieldKey(i) + " : " + conn.getHeaderField(i);

            if (conn.getResponseCode() >= 400) {
                message += "\n\n";
                // A null error stream makes this reader fail, and the outer catch then returns the
                // reading-error text.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    while ((passo = br.readLine()) != null) {
                        message += passo + "\n";
                    }
                }
            }
            return message;
        }
        catch(Exception ex)
        {
            String message = "Error during reading of httpErrorMessage:"+ex.getMessage();
        return message;
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Reads the success body line by line, joins the lines with newlines and trims the result. An
     * IOException, which getInputStream raises for HTTP error statuses, is rethrown unchecked, and
     * the connection is disconnected either way.
     */
    public static String getHttpResponseMessage(HttpURLConnection conn)
    {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
        {
            String passo="";
            StringBuilder message=new StringBuilder();
            while ((passo = br.readLine()) != null) {
                    message.append(passo).append("\n");
                }

            return message.toString().trim();
        }
        catch(IOException ioe)
        {
            throw new RuntimeException("error during reading of getHttpResponseMessage",ioe);
        }
        finally
        {
            conn.disconnect();
        }
    }

  /**
   * Returns "" when the connection has no error stream, otherwise the trimmed error body; the
   * connection is always disconnected.
   */
  public static String getHttpResponseError(HttpURLConnection conn)
    {
        try
        {
            try (InputStream es = conn.getErrorStream())
            {
                if (es == null)
                    return "";

                try (BufferedReader br = new BufferedReader(new InputStreamReader(es, StandardCharsets.UTF_8))) {

                String passo="";
                StringBuilder message=new StringBuilder();
                while ((passo = br.readLine()) != null)
                    message.append(passo).append("\n");

                return message.toString().trim();

                }
            }
        }
        catch(IOException ioe)
        {
            throw new RuntimeException("error during reading of getHttpResponseError",ioe);
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Creates a new formatter on each call, so concurrent callers share no state; the epoch date
     * gives "1970-01-01T00:00:00Z".
     */
    public static String date2iso(Date input)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(input);
    }

    /**
     * Lets callers treat a JSON value that may be a single item or an array uniformly: a non-array
     * is wrapped as a one-element array.
     */
    public static JSONArray getJSONArray(Object input)
    {
        try
        {
        if (input instanceof JSONArray)
        {
            return (JSONArray) input;
        }
        else
            {
            JSONArray ret=new JSONArray();
            ret.put(input);
            return ret;
        }
        }
        catch(Exception ex)
        {
            logger.error("Error on getJSONArray for " + input,ex);
            return new JSONArray();
        }


    }

    /**
     * A missing key, a null object or any other exception yields an empty array, so callers can
     * iterate without null checks.
     */
    public static JSONArray getJSONArray(JSONObject input, String key)
    {
        JSONArray ret=null;

        try
        {
            if (!input.has(key))
            {
                ret=new JSONArray();
            }
            else
                ret=getJSONArray(input.get(key));
        }
        catch(Exception ex)
        {
            ret=new JSONArray();
        }


        return ret;
    }

    /**
     * Checks address 1, name, city and zip for blanks and each row for a positive quantity. All
     * problems for one order are joined with commas into a single APP_ERROR message, and that
     * order is switched off. Example: "city must be not blank,Row 7 malformed: quantity must be
     * greater than 0".
     */
    public void validateOrdersBundle(List<OrderBundleSupplier> orders) throws Exception {
        orders.forEach(obs -> {
            Order_head oh = obs.getOrder_head();
            List<String> errors = new ArrayList<>();
            ContactInfoDto ci = ContactInfoDto.from(oh);
            if (!checkNotBlank.apply(ci.getAddress1())) {
                errors.add("address_1 must be not blank");
            }
            if (!checkNotBlank.apply(ci.getName())) {
                errors.add("name must be not blank");
            }
            if (!checkNotBlank.apply(ci.getCity())) {
                errors.add("city must be not blank");
            }
            if (!checkNotBlank.apply(ci.getZip())) {
                errors.add("zip must be not blank");
            }
            obs.getOrder_rows().forEach(r -> {
                List<String> rowErrors = new ArrayList<>();
                if (!checkNotZero.apply(r.getQuantity())) {
                    rowErrors.add("quantity must be greater than 0");
                }
                if (CollectionUtils.isNotEmpty(rowErrors)) {
                    errors.add("Row " + r.getId() + " malformed: " + Joiner.on(",").join(rowErrors));
                }
            });
            if (CollectionUtils.isNotEmpty(errors)) {
                obs.appendOrderHeadSupplierMessage("error", RESULTS.APP_ERROR, Joiner.on(",").join(errors));
                obs.switchOffOrder();
            }
        });
    }

    /**
     * Unlike getInstance, only the package part is lowercased, so the caller must pass the
     * capitalized class stem, as needApiManagement does. Load errors are logged and rethrown, and
     * a missing class is wrapped in RuntimeException.
     */
    protected static Class<?> getDriverClass(String driverName) {
        try{
            Class<?> cls = Class.forName("com.veldeza.supplier." + driverName.toLowerCase() + "." + driverName + "Driver");
            return cls;
        }catch (ExceptionInInitializerError e) {
            logger.error("Unable to load Driver " + driverName);
            throw e;
        }catch (LinkageError e) {
            logger.error("Unable to load Driver " + driverName);
            throw e;
        }catch(ClassNotFoundException e) {
            throw new RuntimeException("Unable to load Driver " + driverName, e);
        }
    }

    /**
     * Returns false when the driver declares no needApiManagement of its own. Any failure,
     * including an unknown driver code, is logged at info level and also gives false.
     */
    public static boolean needApiManagement(Company_supplier supplier) {
        try{
            // delegates to the driver's own static needApiManagement, if it declares one
            String driverName = supplier.getCode();
            Class<?> cls = getDriverClass(StringUtils.capitalize(driverName.toLowerCase()));
            if (!driverHasMethod(cls,"needApiManagement")) return false;
            return (Boolean) cls.getMethod("needApiManagement",new Class<?>[] {Company_supplier.class}).invoke(null, supplier);
        }catch(Exception e){
            logger.info("Unable to execute needApiManagement for {} and company_supplier {}", new Object[] {supplier.getCode(),supplier.getId(),e});
            return false;
        }
    }

    /**
     * An empty override, so nothing is released when a driver is collected.
     */
    @Override
    public void finalize()
    {

    }

    /**
     * True only for status "pending" with a date_pending whose elapsed whole days exceed the
     * maximum. toDays truncates, so 12 days and 23 hours counts as 12 and still returns false.
     */
    protected boolean isOrderSupplierPendingTimeout(OrderBundleSupplier obs) {
        if ("pending".equals(obs.getOrder_head_supplier().getStatus())) {
            if (obs.getOrder_head_supplier().getDate_pending() != null) {
                Date now = new Date();
                long diff = now.getTime() - obs.getOrder_head_supplier().getDate_pending().getTime();
                long days = TimeUnit.MILLISECONDS.toDays(diff);

                if (days > ORDER_HANDLING_TIME_DAYS_MAX) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing date_pending is stamped now, so the throttling window starts at the first
     * throttled call. Beyond 12 whole days the order gets a fatal message and is switched off;
     * otherwise it gets a warning so later runs retry.
     */
    protected void handleThrottlingException(OrderBundleSupplier obs) {
        Order_head_supplier orderHeadSupplier = obs.getOrder_head_supplier();
        if (orderHeadSupplier.getDate_pending() == null) {
            orderHeadSupplier.setDate_pending(new Date());
        }
        long delta = ChronoUnit.DAYS.between(orderHeadSupplier.getDate_pending().toInstant(), Instant.now());
        if (delta > ORDER_HANDLING_TIME_DAYS_MAX) {
            obs.setOrderHeadSupplierMessage("fatal", RESULTS.APP_ERROR, "Request throttled, unable to retrieve order status because check period exceeded 12 days");
            obs.switchOffOrder();
        } else {
            obs.setOrderHeadSupplierMessage("warning", RESULTS.APP_ERROR, "Reached max number of calls, waiting for counter to reset. This is not an ERROR, please wait for next updates");
        }

    }


}
