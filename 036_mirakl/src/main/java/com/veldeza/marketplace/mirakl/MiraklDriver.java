/*
 * Publishes marketplace offers through asynchronous CSV imports and creates missing products
 * through a separate product import. It also builds the channel category tree with a sale fee
 * percentage for each category. setListingsActions is the entry point: it reads the JSON in the
 * system bundle's async session data. A "productsImportId" key means product creation is being
 * polled, an "importId" key means offer results are being read, and no key means a new offer
 * import is sent. Each listing's driver_data JSON carries product_created and product_report
 * between calls, so one product import is not requested twice while it is still running.
 */
package com.veldeza.marketplace.mirakl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MarketplaceHttpException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.SystemBundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on state and helpers inherited from MiraklCommonDriver: asyncMode, simulationMode,
 * credentialBundle, productIdType, om, exception(...), saveListingPayloadRequest and the category
 * tree constants.
 */
public class MiraklDriver extends MiraklCommonDriver {

    private static final Logger logger = LoggerFactory.getLogger(MiraklDriver.class);
    public static String MIRAKL_LISTING_WARNING_TO_CREATE = "EP01";

    /**
     * The host lambda ignores its Credential argument and always resolves the API server from this
     * bundle's credential and the given channel code.
     */
    public MiraklDriver(CredentialBundle credentialBundle, String channel_code) {
        super(credentialBundle, credential -> MiraklOAuthRestService.getHost(credentialBundle.getCredential(), channel_code));
    }

    /**
     * Lets the caller decide how a credential maps to the API server base address.
     */
    public MiraklDriver(CredentialBundle credentialBundle, Function<Credential, String> credentialToApiServer) {
        super(credentialBundle, credentialToApiServer);
    }

    @Override
    protected String getBaseListingUrl() {
        // The base address comes from the OAuth token response; when no token is available it
        // falls back to an empty string, so listing URLs become bare paths.
        Optional<OAuthResponse> oAuthToken = MiraklOAuthRestService.getOAuthToken(credentialBundle.getCredential());
        return oAuthToken.map(OAuthResponse::getMarketplaceUrl).orElse("");
    }

    @Override
    protected String buildListingUrl(Listing listing, Product product) {
        String baseListingUrl = getBaseListingUrl();
        // Only a listing that already has a marketplace id gets a URL: base B and id 123 give B +
        // "/nav/achat/123.html". Any other listing gets an empty string.
        if (!listing.getListing_id().isEmpty())
            return baseListingUrl + "/nav/achat/" + listing.getListing_id() + ".html";
        return "";
    }

    @Override
    public Boolean checkCredential() {
        // No remote call is made here; every credential is reported as valid.
        return true;
    }

    @Override
    protected ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle, Date timeout) throws Exception {
        // An empty session string is read as "{}", so the first call of a cycle lands in the final
        // branch and sends a new offer import.
        JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData().isEmpty() ? "{}" : systemBundle.getAsyncSessionData());
        if (asyncSessionData.has("productsImportId")) {
            ListingsBundle ret = new ListingsBundle();
            ret.setListingBundles(new ArrayList<>());
            // Polling a product import: the report is read once and applied to every bundle passed
            // in, and all of those bundles are returned.
            ProductReport productReport = readProductReport(systemBundle, asyncSessionData.getString("productsImportId"));
            for (ListingBundle lb : listingsBundle.getListingBundles()) {
                this.elaborateProductReport(lb, productReport);
                ret.getListingBundles().add(lb);
            }
            // While the product import is still Unknown, the session data is kept so the next call
            // polls again. Any final state clears it, so the following call sends offers afresh.
            if (productReport.getStatus() == ProductReportStatus.Unknown) {
                return ret;
            } else {
                systemBundle.setAsyncSessionData("");
                return ret;
            }
        } else if (asyncSessionData.has("importId")) {
            // An offer import is pending; its per-listing results are read and may start product
            // creation for listings whose product is missing.
            return readListingsReport(systemBundle, listingsBundle);
        } else {
            return _setListingsActions(systemBundle, listingsBundle, timeout);
        }

    }

    /**
     * Sends one product-creation CSV for every listing that passes validation and records its
     * import id in the session data. It needs async mode and an empty session string; any pending
     * import makes it throw IllegalStateException rather than overwrite that import.
     */
    public ListingsBundle uploadProducts(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        if (!asyncMode || systemBundle == null)
            exception("MP_APP_ERROR", "setListingsActions", "Synchronous call not supported");
        if(!systemBundle.getAsyncSessionData().isEmpty()){
            throw new IllegalStateException("Unable to upload products. There is something in asyncSessionData: "+systemBundle.getAsyncSessionData());
        }

        try {
            // Each bundle is paired with its validation result. Bundles with an error message are
            // closed as fatal through applyError, which also keeps them out of the upload below.
            Map<ListingBundle, Optional<String>> lbWithError = listingsBundle.getListingBundles().
                    stream().
                    collect(Collectors.toMap(Function.identity(), this::validateForSetProducts));
            lbWithError.entrySet().
                    stream().
                    filter(e -> e.getValue().isPresent()).
                    forEach(e -> applyError(e.getKey(), e.getValue().get()));

            // Only listings not yet "done" are uploaded, so listings closed before this call are
            // skipped too.
            List<ListingBundle> listingToUploadAsImport = listingsBundle.getListingBundles().stream()
                    .filter(lb -> !"done".equals(lb.getListing().getStatus())).collect(Collectors.toList());
            // When nothing is left to upload, the bundle comes back unchanged and the session data
            // stays empty.
            if (listingToUploadAsImport.isEmpty())
                return listingsBundle;
            String productsImportId = getProductsImportId(listingToUploadAsImport);
            // driver_data is replaced with a new object rather than merged, so earlier keys such
            // as last_product_report_error are dropped. product_created = 1 tells
            // readListingsReport to poll this import instead of requesting creation again.
            listingToUploadAsImport.stream().forEach(lb -> {
                JSONObject driver_data = new JSONObject();
                driver_data.put("product_report", productsImportId);
                driver_data.put("product_created", 1);
                lb.getListing().setDriver_data(driver_data.toString());
                lb.getListing().setMessage_content(lb.getListing().getMessage_content() + " Product creation on batch " + productsImportId);
            });
            // Storing productsImportId routes the next setListingsActions call to the
            // product-report branch.
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("productsImportId", productsImportId);
            systemBundle.setAsyncSessionData(asyncSessionData.toString());
            return listingsBundle;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Closes a listing as fatal with MP_LISTING_ERROR_POST_SEND and replaces its message. The
     * "done" status is what every later filter uses to leave the listing out of imports.
     */
    private void applyError(ListingBundle key, String errorMessage) {
        Listing listing = key.getListing();
        listing.setMessage_class("fatal");
        listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
        listing.setMessage_content(errorMessage);
        listing.setStatus("done");
    }

    /**
     * Validates the listings, sends one offer import for those still open and records its id,
     * returning at first only the listings that failed validation. It needs async mode and a
     * system bundle. A rate-limit response is retried here until the timeout passes.
     */
    protected ListingsBundle _setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle, Date timeout) throws Exception {
        if (!asyncMode || systemBundle == null)
            exception("MP_APP_ERROR", "setListingsActions", "Synchronous call not supported");

        // The deadline is checked before any work, which is what ends the 429 retry loop below
        // once the hour has passed.
        if (timeout != null && new Date().getTime() > timeout.getTime())
            exception("MP_SYS_ERROR", "setListingsActions", "Timeout on sending listings");

        // In simulation mode no validation or import happens; the simulation helper produces the
        // result.
        if (simulationMode)
            return this.setListingsActions_simulation(systemBundle, listingsBundle);
        try {
            // Invalid listings are closed through applyError and also collected, because they are
            // the only listings this call reports back.
            List<ListingBundle> listNotValid = listingsBundle.getListingBundles().
                    stream().
                    collect(Collectors.toMap(Function.identity(), this::validateListingForSetListing)).
                    entrySet().
                    stream().
                    filter(e -> e.getValue().isPresent()).
                    map(e -> {
                        applyError(e.getKey(), e.getValue().get());
                        return e.getKey();
                    }).collect(Collectors.toList());
            List<ListingBundle> listingToUploadAsImport = listingsBundle.getListingBundles().stream()
                    .filter(lb -> !"done".equals(lb.getListing().getStatus())).collect(Collectors.toList());
            // If every listing was already done or failed validation, no import is sent and the
            // input bundle is returned with the session data untouched.
            if (listingToUploadAsImport.isEmpty())
                return listingsBundle;
            if (listingToUploadAsImport.size() > 0) {
                // The whole bundle is passed in, not just the open listings;
                // getListingsActionsImportId itself skips listings marked "done".
                String importId = this.getListingsActionsImportId(listingsBundle);
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("importId", importId);
                // Writing importId to the session makes the next setListingsActions call read the
                // offer import report.
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                // The batch id is saved on every listing in the bundle, including those just
                // closed by validation.
                listingsBundle.getListingBundles().forEach(lb -> {
                    saveListingBatchId(lb.getListing(), importId);
                });
            }
            // Only the listings that failed validation are returned, flagged as channel only. The
            // uploaded ones get their outcome later, when the import report is read.
            ListingsBundle ret = new ListingsBundle();
            ret.setListingBundles(new ArrayList<>(listNotValid));
            ret.setIs_for_channel_only(true);
            return ret;
        } catch (MarketplaceException ex) {
            // An HTTP 429 is detected by this text inside the exception message.
            if (ex.getOriginalMessage().toLowerCase().contains("http error code : 429 -")) {
                // With no import recorded yet, the call sleeps a minute and starts over, with a
                // deadline of one hour after the first 429. For example, a first 429 at minute 0
                // sets the deadline at minute 60, so at most about 60 retries run before the
                // timeout check stops them.
                if (systemBundle.getAsyncSessionData().isEmpty()) {
                    if (timeout == null)
                        timeout = new Date((new Date()).getTime() + 60 * 60 * 1000);
                    Thread.sleep(60 * 1000);
                    return setListingsActions(systemBundle, listingsBundle, timeout);
                } else {
                    ListingsBundle ret = new ListingsBundle();
                    ret.setListingBundles(new ArrayList<>());
                    ret.setIs_for_channel_only(true);
                    return ret;
                }
            } else {
                logger.error("MiraklDriver error: " + ex.getOriginalMessage(), ex);
                throw ex;
            }
        } catch (Exception ex) {
            logger.error("MiraklDriver error", ex);
            throw ex;
        }
    }

    /**
     * Returns all validation problems of a listing joined by newlines, or empty when the listing
     * is valid or already "done". SKU is checked for every action. Category, product title, a
     * positive price and an EAN or ISBN are checked only for insert and update. Other actions,
     * such as delete, need only the SKU.
     */
    protected Optional<String> validateListingForSetListing(ListingBundle listingBundle) {
        List<String> errorMessages = new ArrayList<>();
        Listing listing = listingBundle.getListing();
        if ("done".equals(listing.getStatus()))
            return Optional.empty();
        Product product = listingBundle.getProduct();
        if (listing.getSku().isEmpty())
            errorMessages.add("listing SKU is required");
        if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {
            if (listing.getChannel_category().isEmpty())
                errorMessages.add("listing channel category is required");
            if (product.getTitle().isEmpty())
                errorMessages.add("listing description is required");
            if (listing.getPrice() <= 0.0)
                errorMessages.add("listing price is required");
            if (product.getEan().isEmpty() && product.getIsbn().isEmpty())
                errorMessages.add("product id (EAN|ISBN) is required");
            // A present EAN must be 1 to 13 digits only: "12345678901234" (14 digits) and "978-1"
            // both fail, while "0123" passes.
            if (!product.getEan().isEmpty() && (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+")))
                errorMessages.add("product EAN malformed");
        }
        if (errorMessages.size() > 0) {
            String errorMessage = Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Tells callers that this driver detects offers rejected because the product is missing and
     * then tries to create the product.
     */
    public static Boolean isCreateProductOnOfferErrorSupported() throws Exception {
        /* Confirm if driver detects if a listing fails due to product not existing in marketplace.
         * If true then driver is checking if product can be created along side the listing */
        return true;
    }

    @Override
    protected ListingsBundle readListingsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        // Read each listing's status
        ListingsBundle intermediate = super.readListingsReport(systemBundle, listingsBundle);
        // ret collects the listings whose outcome is final for this call. notExistingProducts
        // collects those that need a new product import; they are not added to ret.
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ListingsBundle notExistingProducts = new ListingsBundle();
        notExistingProducts.setListingBundles(new ArrayList<>());
        // Caches one report per product import id, so listings that share a batch cause a single
        // read during this call.
        Map<String, Optional<ProductReport>> mapProductReport = new HashMap<>();
        for (ListingBundle listingBundle : intermediate.getListingBundles()) {
            Listing listing = listingBundle.getListing();
            // Only a fatal result whose message is exactly "The product does not exist" (any case)
            // enters the product-creation path. Every other result passes through unchanged.
            boolean productNotExistErrorMessage = listing.getMessage_class().equals("fatal") && listing.getMessage_content().equalsIgnoreCase("The product does not exist");
            if (!productNotExistErrorMessage) {
                ret.getListingBundles().add(listingBundle);
                continue;
            }
            // A listing with no product reference keeps its error as it is.
            if (listing.getProduct() == null) {
                ret.getListingBundles().add(listingBundle);
                continue;
            }
            if (listingBundle.getProduct() == null) {
                listing.setMessage_content(listing.getMessage_content() + ". Error finding product linked to listing bundle");
                ret.getListingBundles().add(listingBundle);
                continue;
            }
            // Product creation here requires an EAN, even though validateForSetProducts would also
            // accept an ISBN.
            if (listingBundle.getProduct().getEan().isEmpty()) {
                listing.setMessage_content(listing.getMessage_content() + ". Product can't be created by ShopBridge cause EAN is missing");
                ret.getListingBundles().add(listingBundle);
                continue;
            }
            Boolean already_created = false;
            String product_report = "";
            // A missing or unparsable driver_data, or a missing product_created key, makes getInt
            // throw. The exception is swallowed, so already_created stays false and creation is
            // requested.
            try {
                JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
                already_created = driver_data.getInt("product_created") == 1;
                product_report = driver_data.optString("product_report", "");
            } catch (Exception e) {
            }
            // if product creation was not requested yet then request it, otherwise check its product report
            if (!already_created || Strings.isNullOrEmpty(product_report)) {
                listing.setStatus("waiting");
                notExistingProducts.getListingBundles().add(listingBundle);
                continue;
            }
            // computeIfAbsent runs the read only once per import id. If the read throws, nothing
            // is cached and the exception leaves this method.
            Optional<ProductReport> productReport = mapProductReport.computeIfAbsent(product_report, (key) -> {
                try {
                    return Optional.of(readProductReport(systemBundle, key));
                } catch(RuntimeException me) {
                    // A 404 on the report means the import id is not known to the marketplace.
                    // That is cached as empty so the product is requested again; any other failure
                    // is rethrown.
                    if(me.getCause() instanceof MarketplaceHttpException){
                        MarketplaceHttpException httpException = (MarketplaceHttpException) me.getCause();
                        if(httpException.getResponseCode() == 404){
                            return Optional.empty();
                        }
                    }
                    throw me;
                }
            });
            if(productReport.isPresent()) {
                // The report outcome is appended to the listing message, and the listing is
                // returned with its current status.
                this.elaborateProductReport(listingBundle, productReport.get());
                ret.getListingBundles().add(listingBundle);
            } else {
                // The stale import reference is cleared before the listing is requeued, so the new
                // import id replaces it.
                JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
                driver_data.put("product_created", 0);
                driver_data.put("product_report", "");
                listing.setDriver_data(driver_data.toString());
                listing.setStatus("waiting");
                notExistingProducts.getListingBundles().add(listingBundle);
            }
        }
        // All missing products of this report go into a single product import, which also stores
        // productsImportId in the session data.
        if (!notExistingProducts.getListingBundles().isEmpty())
            this.uploadProducts(systemBundle, notExistingProducts);
        return ret;
    }

    /**
     * Appends the product import outcome to the listing message. In every case that ends the
     * attempt, it resets product_created to 0 and clears product_report, so the next offer report
     * requests creation again. Unknown and Sent leave driver_data as it is, so the same import is
     * polled again later.
     */
    private void elaborateProductReport(ListingBundle listingBundle, ProductReport productReport) {
        Listing listing = listingBundle.getListing();
        String product_report = productReport.getImportId();
        switch (productReport.getStatus()) {
            case Unknown:
                // If product is still processing then wait
                listing.setMessage_content(listing.getMessage_content() + ". Product creation is waiting on product_report " + product_report);
                break;
            case Sent:
                listing.setMessage_content(listing.getMessage_content() + ". Product creation sent with product_report " + product_report + " is waiting for manual approval");
                break;
            // A failed import keeps its id and reason in the last_product_report fields, so the
            // cause can still be seen after the reset.
            case Failed: {
                listing.setMessage_content(listing.getMessage_content() + ". Product creation sent with product_report " + product_report + " failed cause: " + productReport.getReason_status());
                JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
                driver_data.put("product_created", 0);
                driver_data.put("product_report", "");
                driver_data.put("last_product_report_on_error", product_report);
                driver_data.put("last_product_report_error", productReport.getReason_status());
                listing.setDriver_data(driver_data.toString());
            }
            break;
            case Cancelled: {
                listing.setMessage_content(listing.getMessage_content() + ". Product creation sent with product_report " + product_report + " was cancelled with cause: " + productReport.getReason_status());
                JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
                driver_data.put("product_created", 0);
                driver_data.put("product_report", "");
                driver_data.put("last_product_report_on_error", product_report);
                driver_data.put("last_product_report_error", productReport.getReason_status());
                listing.setDriver_data(driver_data.toString());
            }
            break;
            case Completed: {
                // Transformation rows are matched by the listing SKU, because the product CSV
                // writes the listing SKU as productIdentifier.
                if (productReport.getMapTransformError().containsKey(listing.getSku())) {
                    TransformReport transformError = productReport.getMapTransformError().get(listing.getSku());
                    // Only a non-empty error text counts as failure. A row with only warnings
                    // keeps the import reference so the offer is tried again against it.
                    if (!Strings.isNullOrEmpty(transformError.getErrors())) {
                        JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
                        driver_data.put("product_created", 0);
                        driver_data.put("product_report", "");
                        driver_data.put("last_product_report_on_error", product_report);
                        driver_data.put("last_product_report_error", transformError.getErrors());
                        listing.setDriver_data(driver_data.toString());
                        listing.setMessage_content(listing.getMessage_content() + ". Product creation on report " + product_report + " has failed with cause: " + transformError.getErrors());
                    } else {
                        listing.setMessage_content(listing.getMessage_content() + ". Product creation on report batch " + product_report + " is completed, but product is not available yet");
                    }
                } else if (productReport.getMapNewProductReport().containsKey(listing.getSku())) {
                    listing.setMessage_content(listing.getMessage_content() + ". Product creation on report batch " + product_report + " is completed");
                } else {
                    // The SKU is absent from both reports, so every reference is cleared,
                    // including the last error fields, and creation starts again from scratch.
                    JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
                    driver_data.put("product_created", 0);
                    driver_data.put("product_report", "");
                    driver_data.put("last_product_report_on_error", "");
                    driver_data.put("last_product_report_error", "");
                    listing.setDriver_data(driver_data.toString());
                    listing.setMessage_content(listing.getMessage_content() + ". Product creation was marked on report " + product_report + " but was not found in it. " + "Retry to send offer/product");
                }
            }
            break;
        }
    }

    /**
     * One row of a completed import's new-product report, keyed by shop SKU.
     */
    public static class NewProductReport {
        private final String sku;

        public NewProductReport(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }

    }

    /**
     * One row of a transformation error report. lineNumber comes from the "line number" column and
     * is 0 when that column is missing; warnings and errors are "" when absent.
     */
    public static class TransformReport {
        private final String sku;
        private final Integer lineNumber;
        private final String warnings;
        private final String errors;

        public TransformReport(String sku, Integer lineNumber, String warnings, String errors) {
            this.sku = sku;
            this.lineNumber = lineNumber;
            this.warnings = warnings;
            this.errors = errors;
        }

        public String getSku() {
            return sku;
        }

        public Integer getLineNumber() {
            return lineNumber;
        }

        public String getWarnings() {
            return warnings;
        }

        public String getErrors() {
            return errors;
        }

    }

    /**
     * readProductReport maps the import_status text onto these values. FAILED and
     * TRANSFORMATION_FAILED both become Failed, and any unrecognised status becomes Unknown.
     */
    public enum ProductReportStatus {
        Completed, // The report is completed
        Sent, // The transform report is queued for manual approval
        Unknown, // The status of the report is unknown since it is waiting for a processing
        Failed, // The report cannot be imported (check reason_status)
        Cancelled // The report was cancelled (check reason_status)
    }

    /**
     * Immutable summary of one product import, with row lookups by shop SKU that
     * elaborateProductReport uses for Completed imports.
     */
    public static class ProductReport {
        private final String importId;
        private final ProductReportStatus status;
        private final String reason_status;
        private final Map<String, TransformReport> mapTransformError;
        private final Map<String, NewProductReport> mapNewProductReport;

        public ProductReport(String importId, ProductReportStatus status, String reason_status, List<TransformReport> listTransformError, List<NewProductReport> listNewProductReport) {
            this.importId = importId;
            this.status = status;
            this.reason_status = reason_status;
            // Rows with the same shop_sku, including rows whose missing SKU became "", are kept as
            // one entry. For transformation errors, a row with errors is preferred.
            this.mapTransformError = listTransformError.stream().collect(Collectors.toMap(TransformReport::getSku, Function.identity(),
                    (a, b) -> Strings.isNullOrEmpty(a.getErrors()) ? b : a));
            // For new-product rows only the first row per SKU is kept. Together with the merge
            // above, this means duplicate SKUs never make Collectors.toMap throw.
            this.mapNewProductReport = listNewProductReport.stream().collect(Collectors.toMap(NewProductReport::getSku, Function.identity(), (a, b) -> a));
        }

        public ProductReportStatus getStatus() {
            return status;
        }

        public String getImportId() {
            return importId;
        }

        public boolean isCompleted() {
            return ProductReportStatus.Completed == status;
        }

        public Map<String, TransformReport> getMapTransformError() {
            return mapTransformError;
        }
        public Map<String, NewProductReport> getMapNewProductReport() {
            return mapNewProductReport;
        }
        /**
         * Factories for reports that carry no rows; Unknown and Sent use "N/A" as the reason.
         */
        public static ProductReport notCompleted(String _importId){
            return new ProductReport(_importId, ProductReportStatus.Unknown, "N/A", new ArrayList<>(), new ArrayList<>());
        }
        public static ProductReport sent(String _importId){
            return new ProductReport(_importId, ProductReportStatus.Sent, "N/A", new ArrayList<>(), new ArrayList<>());
        }
        public static ProductReport failed(String _importId, String _reason_status){
            return new ProductReport(_importId, ProductReportStatus.Failed, _reason_status, new ArrayList<>(), new ArrayList<>());
        }

        public static ProductReport cancelled(String _importId, String _reason_status){
            return new ProductReport(_importId, ProductReportStatus.Cancelled, _reason_status, new ArrayList<>(), new ArrayList<>());
        }

        public String getReason_status() {
            return reason_status;
        }
    }

    /**
     * Reads the status of a products import and, when completed, its transformation error and new product reports.
     */
    protected ProductReport readProductReport(SystemBundle systemBundle, String importId) {
        try {
            // Asks for the import's status; the CSV reports are fetched only once the import is
            // COMPLETE.
            JSONObject response = this.getMiraklRestService().rest("products/imports/" + importId);
            if (!response.has("import_status"))
                exception("MP_SYS_ERROR", "readProductReport", "No status in response check: " + response.toString());
            // Status names are compared ignoring case, and each terminal error state keeps the
            // marketplace reason, or "N/A" when none is given.
            if (response.getString("import_status").equalsIgnoreCase("FAILED")) {
                return ProductReport.failed(importId, response.optString("reason_status", "N/A"));
            } else if (response.getString("import_status").equalsIgnoreCase("CANCELLED")) {
                return ProductReport.cancelled(importId, response.optString("reason_status", "N/A"));
            } else if (response.getString("import_status").equalsIgnoreCase("TRANSFORMATION_FAILED")) {
                return ProductReport.failed(importId, response.optString("reason_status", "N/A"));
            } else if (response.getString("import_status").equalsIgnoreCase("TRANSFORMATION_WAITING") ||
                    response.getString("import_status").equalsIgnoreCase("TRANSFORMATION_RUNNING") ||
                    response.getString("import_status").equalsIgnoreCase("WAITING") ||
                    response.getString("import_status").equalsIgnoreCase("RUNNING")) {
                // Every waiting or running stage maps to Unknown, which keeps callers polling.
                return ProductReport.notCompleted(importId);
            } else if (response.getString("import_status").equalsIgnoreCase("SENT")) {
                return ProductReport.sent(importId);
            } else if (response.getString("import_status").equalsIgnoreCase("COMPLETE")) {
                // getInt throws when a counter is missing or not numeric. The read and
                // transformation counters are read but their values are not used, so their absence
                // also ends in the catch below.
                int transform_lines_in_errors = response.getInt("transform_lines_in_error");
                int transform_lines_in_success = response.getInt("transform_lines_in_success");
                response.getInt("transform_lines_read");
                response.getInt("transform_lines_with_warning");
                List<TransformReport> listTransformError = new ArrayList<>();
                List<NewProductReport> listNewProductReport = new ArrayList<>();
                // The error CSV is fetched only when at least one line failed, which saves a
                // request for clean imports.
                if (transform_lines_in_errors > 0) {
                    String csv = this.getMiraklRestService().restGetCSVReport("products/imports/" + importId + "/transformation_error_report");
                    JSONArray mpResponseRows = csv2json(csv);
                    for (int i = 0; i < mpResponseRows.length(); i++) {
                        JSONObject row = mpResponseRows.getJSONObject(i);
                        // A row without shop_sku is stored under "", which cannot match a listing
                        // with a non-empty SKU.
                        String sku = row.optString("shop_sku", "");
                        Integer lineNumber = row.optInt("line number");
                        String warnings = row.optString("warnings", "");
                        String errors = row.optString("errors", "");
                        TransformReport transformReport = new TransformReport(sku, lineNumber, warnings, errors);
                        listTransformError.add(transformReport);
                    }
                }
                // The new-product report is fetched only when at least one line succeeded.
                if (transform_lines_in_success > 0) {
                    String csv = this.getMiraklRestService().restGetCSVReport("products/imports/" + importId + "/new_product_report");
                    JSONArray mpResponseRows = csv2json(csv);
                    for (int i = 0; i < mpResponseRows.length(); i++) {
                        JSONObject row = mpResponseRows.getJSONObject(i);
                        String sku = row.optString("shop_sku", "");
                        NewProductReport newProductReport = new NewProductReport(sku);
                        listNewProductReport.add(newProductReport);
                    }
                }
                return new ProductReport(importId, ProductReportStatus.Completed, "N/A", listTransformError, listNewProductReport);
            } else {
                // Unlisted statuses count as still in progress, so the session data is not cleared
                // for them.
                return ProductReport.notCompleted(importId);
            }
        } catch (Exception ex) {
            // Every failure, including JSON errors and transport errors, is rethrown as a
            // MP_SYS_ERROR marketplace exception that carries the original as its cause.
            MarketplaceException ex2 = buildMarketplaceException("MP_SYS_ERROR", "readProductReport", ex.getMessage(), ex);
            throw ex2;
        }
    }

    /**
     * Validate the product data needed to create the product on the marketplace.
     */
    protected Optional<String> validateForSetProducts(ListingBundle listingBundle) {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        List<String> errorMessages = new ArrayList<>();
        if (product.getEan().isEmpty() && product.getIsbn().isEmpty())
            errorMessages.add("product EAN or ISBN is required");
        if (product.getBrand().isEmpty()) {
            errorMessages.add("product brand is required");
        }
        // Title and description are stripped of HTML on the product object itself, so the checks
        // and the product CSV built afterwards both use the stripped text.
        product.setTitle(MpUtils.stripHtml(product.getTitle(), true));
        if (product.getTitle().isEmpty())
            errorMessages.add("product title is required");
        if (product.getSku().isEmpty())
            errorMessages.add("product SKU is required");
        // The main image must be non-blank and must not contain "no_image" or "noimage" in any
        // letter case.
        if (product.getUrl_image1().trim().isEmpty() || product.getUrl_image1().toLowerCase().contains("no_image") || product.getUrl_image1().toLowerCase().contains("noimage"))
            errorMessages.add("product image is required"); // image is required
        product.setDescription(MpUtils.stripHtml(product.getDescription(), true));
        // The length is measured after HTML is stripped, so markup-heavy text can fall under 20
        // characters.
        if (product.getDescription().length() < 20)
            errorMessages.add("product description is too short");
        // A category code of two characters or fewer, such as "AB", is rejected.
        if (listing.getChannel_category().length() <= 2)
            errorMessages.add("channel category lenght must be > 2");
        if (product.getVat_perc().equals(0.0))
            errorMessages.add("product VAT is required"); // VAT is required
        if (product.getWeight().equals(0.0))
            errorMessages.add("product weight is required");
        // A non-empty weight unit must start with K or G in any case: "Kg" and "gr" pass, "lb"
        // fails. An empty unit is allowed and is read as kilograms when the CSV is built.
        if (!product.getWeight_um().isEmpty() && !product.getWeight_um().substring(0, 1).equalsIgnoreCase("K")
                && !product.getWeight_um().substring(0, 1).equalsIgnoreCase("g")) {
            errorMessages.add("product UM is unknown");
        }
        // The product language must equal the channel language ignoring case, for example "IT" and
        // "it".
        if (!product.getLang().equalsIgnoreCase(this.credentialBundle.getChannel().getLang()))
            errorMessages.add("product language not admitted (" + product.getLang() + " / " + this.credentialBundle.getChannel().getLang() + ")");
        if (errorMessages.size() > 0) {
            // All problems are listed one per line under one prefix, and applyError stores this
            // text as the listing's fatal message.
            String errorMessage = "The product does not exist. Unable to try creation beacause:\n" + Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The 19 headers must stay in the same order as the values from getProductImportCsvRow; the
     * CSV is positional.
     */
    protected List<String> getProductImportCsvHeaders() {
        return Arrays.asList(
                "productIdentifier", // SKU produit
                "productTitle", // titolo
                "shortDescription", // sottotitolo
                "mainImageLarge", // immagine
                "external_product_id_type", // EAN
                "external_product_id", // EAN
                "part_number", // Riferimento fornitore
                "manufacturer", // Brand
                "item_name", // Titolo
                "item_sku", // SKU prodotto
                "main_image_url", // immagine 1
                "other_image_url1", // immagine 2
                "other_image_url2", // immagine 3
                "product_description", // descrizione
                "ProductCategory", // Channel category
                "VAT", // VAT
                "website_shipping_weight", // Peso
                "website_shipping_weight_unit_of_measure", // UM peso
                "bullet_point"); // Attributi

    }

    protected List<String> getProductImportCsvRow(ListingBundle listingBundle) {
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();

        // productIdentifier is the listing SKU, while item_sku further on carries the product SKU.
        String productIdentifier = listing.getSku(); // SKU
        String productTitle = product.getTitle();
        String shortDescription = product.getSubtitle();
        String mainImageLarge = product.getUrl_image1();
        String external_product_id;
        // The ISBN is sent instead of the EAN when one exists and productIdType is "" or "isbn".
        // Either way the id-type column is written as "EAN".
        if (!product.getIsbn().isEmpty() && (productIdType.equals("") || productIdType.equals("isbn")))
            external_product_id = MpUtils.padEAN(product.getIsbn());
        else
            external_product_id = MpUtils.padEAN(product.getEan());
        String product_description;
        // Descriptions are cut to their first 2000 characters.
        if (product.getDescription().length() > 2000)
            product_description = product.getDescription().substring(0, 2000);
        else
            product_description = product.getDescription();
        String website_shipping_weight;
        // Weight is always sent in grams. No unit or a K unit means kilograms times 1000, rounded,
        // so 0.75 becomes "750". A g unit is only rounded, so 250.4 becomes "250". Any other unit
        // gives "0".
        if (product.getWeight_um().isEmpty() || product.getWeight_um().substring(0, 1).equalsIgnoreCase("K"))
            website_shipping_weight = ((Long) Math.round(product.getWeight() * 1000.0)).toString();
        else if (product.getWeight_um().substring(0, 1).equalsIgnoreCase("g")) {
            website_shipping_weight = ((Long) Math.round(product.getWeight())).toString();
        } else
            website_shipping_weight = "0";
        String bullet_point = "";
        // Each attribute becomes "name: value<BR>", so attributes Color=Red and Size=M give
        // "Color: Red<BR>Size: M<BR>". getString throws if an attribute lacks either field.
        if (product.getAttributes() != null && product.getAttributes().has("attributes")) {
            JSONArray attributes = new JSONObject(product.getAttributes().toString()).getJSONArray("attributes");
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attribute = attributes.getJSONObject(i);
                bullet_point += attribute.getString("name") + ": " + attribute.getString("value") + "<BR>";
            }
        }
        // The VAT column uses the listing's VAT truncated by intValue, so 22.9 becomes "22", even
        // though validation checked the product's VAT.
        return Arrays.asList(
                productIdentifier, // SKU produit
                productTitle,
                shortDescription, // sottotitolo
                mainImageLarge,
                "EAN", // EAN
                external_product_id, // EAN
                product.getMpn(), // Riferimento fornitore
                product.getBrand(), // Brand
                product.getTitle(), // Titolo
                product.getSku(),
                product.getUrl_image1(),
                product.getUrl_image2(),
                product.getUrl_image3(),
                product_description,
                listing.getChannel_category(), // Channel category
                ((Integer) listing.getVat_perc().intValue()).toString(), // VAT
                website_shipping_weight, // Peso
                "g", // UM peso
                bullet_point);
    }

    /**
     * Posts one product CSV for the given listings and returns the import id the marketplace
     * assigns.
     */
    protected String getProductsImportId(List<ListingBundle> listingBundles) throws Exception {
        String ret = "";
        try {
            // Every field is wrapped in double quotes, inner quotes are doubled and fields are
            // joined by semicolons, so the values a"b and c give "a""b";"c".
            Function<List<String>, String> toRow = l -> {
                StringBuilder sb = new StringBuilder();
                sb.append("\"");
                sb.append(l.stream()
                        .map(s -> s.replace("\"", "\"\""))
                        .collect(Collectors.joining("\";\"")));
                sb.append("\"");
                return sb.toString();
            };
            StringBuilder csv = new StringBuilder();
            csv.append(toRow.apply(this.getProductImportCsvHeaders()));
            csv.append("\n");
            for (ListingBundle listingBundle : listingBundles) {
                String row = toRow.apply(this.getProductImportCsvRow(listingBundle));
                csv.append(row);
                csv.append("\n");
                // The exact CSV line sent for each listing is stored as its request payload.
                saveListingPayloadRequest(listingBundle.getListing(), row);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("products/imports csv:\n{}", csv);
            }
            // A response without import_id cannot be tracked, so it is reported as MP_SYS_ERROR.
            JSONObject response = this.getMiraklRestService().restPostCsv("products/imports", csv.toString());
            if (!response.has("import_id"))
                exception("MP_SYS_ERROR", "getProductsImportId", "No import_id in response");
            ret = response.get("import_id").toString();
        } catch (Exception ex) {
            // Any failure, including a missing import_id, is passed to exception(...) as
            // MP_SYS_ERROR.
            exception("MP_SYS_ERROR", "getProductsImportId", ex);
        }
        return ret;
    }

    @Override
    protected String getListingsActionsImportId(ListingsBundle listingsBundle) throws Exception {
        String ret = "";
        try {
            BiConsumer<List<String>, StringBuilder> toRow = (l, sb) -> {
                sb.append("\"");
                sb.append(l.stream()
                        .peek(s -> {
                            // A value that already begins with two quotes is logged, since
                            // doubling makes it four quotes inside the field.
                            if (s.startsWith("\"\"")) {
                                logger.warn("Multiple quotes found at the beginning of the string: {}", s);
                            }
                        }) // debug
                        .map(s -> s.replace("\"", "\"\""))
                        .collect(Collectors.joining("\";\"")));
                sb.append("\"\n");
            };
            StringBuilder csv = new StringBuilder();
            toRow.accept(this.getListingImportCsvHeaders(), csv);
            for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                Listing listing = listingBundle.getListing();
                // Listings closed by validation, or earlier in this loop, are left out of the CSV.
                if (listing.getStatus().equals("done"))
                    continue;
                try {
                    // A listing whose row cannot be built is closed with MP_LISTING_ERROR_PRE_SEND
                    // and nothing is written for it, so one bad listing does not stop the import
                    // of the rest.
                    List<String> row = this.getListingImportCsvRow(listingBundle, listingsBundle.getCountries_iso_2());
                    toRow.accept(row, csv);
                    // The saved payload joins the values with ", " and is not the quoted CSV line.
                    this.saveListingPayloadRequest(listing, row.stream().collect(Collectors.joining(", ")));
                } catch (Exception ex) {
                    listing.setMessage_class("error");
                    listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                    String errorMessage = "getListingsActionsImportId to csv:"
                            + ((ex instanceof MarketplaceException) ? ((MarketplaceException) ex).getOriginalMessage() : ex.getMessage());
                    listing.setMessage_content(errorMessage);
                    listing.setStatus("done");
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("listing/imports csv:\n{}", csv);
                // At debug level the CSV is also printed to standard output.
                System.out.println(csv);
            }
            JSONObject params = new JSONObject();
            params.put("import_mode", "NORMAL");
            JSONObject queryParams = new JSONObject();
            // shop_id is sent only when an app id is set, and Integer.valueOf throws
            // NumberFormatException if it is not numeric.
            if (StringUtils.isNotBlank(this.credentialBundle.credential.getMarketplace_app_id())) {
                queryParams.put("shop_id", Integer.valueOf(credentialBundle.credential.getMarketplace_app_id()));
            }
            // import_mode NORMAL is sent as a request parameter, and shop_id goes in the query
            // string.
            JSONObject response = this.getMiraklRestService().restPostCsv("offers/imports", csv.toString(), params, queryParams);
            if (!response.has("import_id"))
                exception("MP_SYS_ERROR", "getListingsActionsImportId", "No import_id in response");
            ret = response.get("import_id").toString();
            return ret;
        } catch (MarketplaceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Build the mapping mirakl file
     */
    protected List<String> getListingImportCsvRow(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2) throws Exception {
        // The nine values must follow getListingImportCsvHeaders position by position.
        // mapCountries_iso_2 is not read here.
        List<String> res = new ArrayList<>();
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();
        // The listing URL is set before the row is built, so it is in place even though the CSV
        // does not carry it.
        this.setListingUrl(listingBundle);
        res.add(listing.getSku());/* sku */
        res.add(product.getSku());/* product-id */
        res.add("SKU");/* product-id-type */
        ListingToBePublished ll = new ListingToBePublished(listing, product);
        res.add(listing.getPrice().toString());/* price */
        // Closing or deleting an offer sends quantity 0; every other action sends the listing
        // quantity.
        res.add((listing.getAction().equals("close") || listing.getAction().equals("delete")) ? "0" : listing.getQuantity().toString());/* quantity */
        res.add(this.getStateCode(ll));/* state */
        // The INIT channel price column repeats the base price.
        res.add(listing.getPrice().toString());/* price[INIT] */
        /* logistic-class */
        String logisticClass;
        // The logistic class is the shipping code of the first shipping detail, or empty when
        // there is no shipping setting or it has no details.
        if (null == shippingSetting || shippingSetting.getDetails() == null || shippingSetting.getDetails().isEmpty())
            logisticClass = "";
        else
            logisticClass = shippingSetting.getDetails().get(0).getShipping_code();
        res.add(logisticClass);
        // Close and delete send DELETE; every other action, insert included, sends UPDATE.
        res.add((listing.getAction().equals("close") || listing.getAction().equals("delete")) ? ("delete".toUpperCase()) : ("update".toUpperCase()));
        return res;
    }

    @Override
    public String getStateCode(ListingToBePublished listingToBePublished) {
        Map<String, String> mapStateCode = new HashMap<>();
        mapStateCode.put("new", "11");/* New */
        mapStateCode.put("like_new", "1");/* Used - Like New */
        mapStateCode.put("used_very_good", "2");/* Used - Very Good Condition */
        mapStateCode.put("used_good", "3");/* Used - Good Condition */
        mapStateCode.put("used_fairly_good", "4");/* Used - Acceptable Condition */
        mapStateCode.put("refurbished_manufacturer", "10");/* Refurbished */
        mapStateCode.put("refurbished_seller", "10");/* Refurbished */
        // The state column carries the state code of the product condition; unknown conditions
        // give "11" (New). A listing's own channel condition still takes precedence.
        return listingToBePublished.getMarketplaceCondition((x) -> mapStateCode.getOrDefault(x, "11"));
    }

    /**
     * The header order fixes the column positions that getListingImportCsvRow must fill.
     */
    protected List<String> getListingImportCsvHeaders() {
        List<String> res = new ArrayList<>();
        res.add("sku");/* SKU */
        res.add("product-id");/* product SKU */
        res.add("product-id-type");/* Only SKU is admitted as ID Type value */
        res.add("price");/* price */
        res.add("quantity");/* quantity */
        res.add("state");/* Condition id */
        res.add("price[channel=INIT]");/* price[INIT] */
        res.add("logistic-class");/* Code */
        res.add("update-delete");
        return res;
    }

    @Override
    public List<Channel_category> getChannelCategories() {
        // This call authenticates with the credential token, and paginate=false asks for the whole
        // hierarchy at once.
        JSONObject response = get(this.getMiraklRestService().getApiServer() + "/api/hierarchies?paginate=false", true, "", entity -> {
            try {
                String resultAsString = new BufferedReader(
                        new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)).lines()
                        .collect(Collectors.joining("\n"));
                return new JSONObject(resultAsString);
            } catch (UnsupportedOperationException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // The root uses the tree constants as both id and name and is marked as not a leaf;
        // top-level categories are attached to it below.
        Channel_category root = new Channel_category();
        root.setCategory_level(0);
        root.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
        root.setPath_id(MP_1ST_CATEGORY_TREE_ID);
        root.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
        root.setName(MP_1ST_CATEGORY_TREE_NAME);
        root.setIs_leaf(0);
        root.setChannel(this.credentialBundle.channel.getId());
        // The LinkedHashMap keeps response order, with the root first. A repeated code replaces
        // the earlier category in place, so category ids stay unique.
        LinkedHashMap<String, Channel_category> allCategoryRow = new LinkedHashMap<>();
        allCategoryRow.put(MP_1ST_CATEGORY_TREE_ID, root);
        JSONArray hierarchies = response.optJSONArray("hierarchies");
        hierarchies.forEach(object -> {
            JSONObject node = (JSONObject) object;
            String parent_code, code;
            Integer level;
            try {
                parent_code = node.optString("parent_code", "");
                code = node.optString("code", "");
                level = node.optInt("level", -1);
                AtomicReference<String> label = new AtomicReference<>();
                // The label defaults to the code and is replaced by the Italian translation when
                // one exists; if several are "it", the last one wins.
                label.set(node.optString("label", code));
                JSONArray label_translations = node.optJSONArray("label_translations");
                label_translations.forEach(ot -> {
                    JSONObject trans = (JSONObject) ot;
                    if (trans.optString("locale", "").equals("it")) {
                        label.set(trans.optString("value", label.get()));
                    }
                });
                // A node with no parent code becomes a child of the synthetic root.
                if (parent_code.equals("")) {
                    parent_code = root.getCategory_id();
                }
                Channel_category current = new Channel_category();
                current.setCategory_level(level);
                current.setCategory_id(code);
                current.setParent_id(parent_code);
                current.setPath_id(code);
                current.setPath_name(code);
                current.setName(label.get());
                current.setIs_leaf(0);
                current.setChannel(this.credentialBundle.channel.getId());
                allCategoryRow.put(code, current);
            } catch (RuntimeException re) {
                throw new RuntimeException("error reading " + node.toString(), re);
            }
        });
        List<Channel_category> res = new ArrayList<>(allCategoryRow.values());
        // toMap cannot meet duplicate ids here, because the list comes from the keys of one map.
        Map<String, Channel_category> map = res.stream().collect(Collectors.toMap(Channel_category::getCategory_id, Function.identity()));
        // A category whose id appears as some other category's parent is not a leaf; all others
        // become leaves below.
        Set<String> parents = res.stream().map(Channel_category::getParent_id).collect(Collectors.toSet());
        res.forEach(cc -> {
            // A category with an empty parent id uses its own id and name as its paths.
            if (cc.getParent_id().equals("")) {
                cc.setParent_id("");
                cc.setPath_id(cc.getCategory_id());
                cc.setPath_name(cc.getName());
            } else {
                // Walks up through parent ids until an id is not a known category, then reverses
                // the lists. Root R, A under R and B under A give path_id "R:A:B" and path_name "R
                // name > A label > B label".
                Channel_category parent = map.get(cc.getParent_id());
                cc.setParent_id(parent.getCategory_id());
                List<String> pathList = new ArrayList<>();
                List<String> pathNameList = new ArrayList<>();
                pathList.add(cc.getCategory_id());
                pathNameList.add(cc.getName());
                while (parent != null) {
                    pathList.add(parent.getCategory_id());
                    pathNameList.add(parent.getName());
                    parent = map.get(parent.getParent_id());
                }
                Collections.reverse(pathList);
                Collections.reverse(pathNameList);
                cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
                cc.setPath_name(pathNameList.stream().collect(Collectors.joining(" > ")));
            }
            if (parents.contains(cc.getCategory_id())) {
                cc.setIs_leaf(0);
            } else {
                cc.setIs_leaf(1);
            }
        });
        // Leaves get their path_id built again by the same upward walk.
        res.stream().filter(
                cc -> cc.getIs_leaf().intValue() == 1
        ).forEach(cc -> {
            Channel_category parent = map.get(cc.getParent_id());
            cc.setParent_id(parent.getCategory_id());
            List<String> pathList = new ArrayList<>();
            pathList.add(cc.getCategory_id());
            while (parent != null) {
                pathList.add(parent.getCategory_id());
                parent = map.get(parent.getParent_id());
            }
            Collections.reverse(pathList);
            cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
        });
        // Only categories accepted by acceptCategory move on to the fee lookup.
        res = res.stream().filter(c -> {
            if (acceptCategory(c))
                return true;
            return false;
        }).collect(Collectors.toList());

        res = getChannelCategoriesFees(res);

        return res;
    }

    /**
     * Default filter hook; it returns true, so every category is kept.
     */
    protected boolean acceptCategory(Channel_category category) {
        return true;
    }

    /**
     * Fetches the commission rules of each category and stores on it the fee percentage for this
     * channel and the configured offer condition. All requests run first and the parsing runs
     * afterwards; any failure aborts the whole list.
     */
    private List<Channel_category> getChannelCategoriesFees(List<Channel_category> categories) {
        JSONObject credentialExtraInfo = new JSONObject(this.credentialBundle.getCredential().getExtra_info());

        // The condition to look up comes from the credential's extra_info and defaults to "Nuovo".
        // The web auth code must be present, or no request is made.
        String conditionToSearch = MpUtils.getStringIfSet(credentialExtraInfo, "channel_categories_condition", "Nuovo");
        String authCode = MpUtils.getStringIfSet(credentialExtraInfo, "web_auth_code");
        String channelName = this.credentialBundle.getChannel().getChannel_code();

        if (StringUtils.isBlank(authCode)) {
            throw new RuntimeException("web auth code in credential cannot be null");
        }

        AtomicInteger count = new AtomicInteger(0);
        // The category code is appended URL-encoded to this address, with one request per
        // category.
        String url = this.getMiraklRestService().getApiServer() + "/mmp/private/setting/commission/category/rules?categoryCode=";

        Map<String, String> mapRules = new HashMap<>();

        categories.forEach(c -> {
            String categoryCode = c.getCategory_id();
            // The synthetic root is asked for under the code "ROOT_MERCHANDISE".
            if (MP_1ST_CATEGORY_TREE_ID.compareTo(categoryCode) == 0) {
                categoryCode = "ROOT_MERCHANDISE";
            }

            try {

                // This endpoint is authenticated by sending the web auth code as a cookie, not the
                // credential token.
                String payload = get(url + URLEncoder.encode(categoryCode, "UTF-8"), false, authCode,
                        entity -> {
                            String resultAsString = "nn";
                            try {
                                resultAsString = new BufferedReader(
                                        new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)).lines()
                                        .collect(Collectors.joining("\n"));
                                return resultAsString;
                            } catch (Exception e1) {
                                System.out.println(resultAsString);
                                throw new RuntimeException(e1);
                            }
                        });
                // Payloads are keyed by the original category id, including the synthetic root's
                // id, so the second pass finds them.
                mapRules.put(c.getCategory_id(), payload);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        });


        categories.forEach(c -> {

            String categoryCode = c.getCategory_id();

            String payload = mapRules.get(categoryCode);

            try {

                // A missing "rules" property is read as an empty array, which leaves the category
                // with a null fee.
                JsonNode res = om.readTree(payload);
                ArrayNode rules = res.withArrayProperty("rules");

                String GENERIC_FEE = "Others";

                // fees is a grid with one row per channel and one column per offer condition.
                // Index 0 in both lists is the generic "Others" entry, and the grid starts as a
                // single null cell.
                List<String> conditionsDiscovered = new ArrayList<>();
                conditionsDiscovered.add(GENERIC_FEE);

                List<String> channelsDiscovered = new ArrayList<>();
                channelsDiscovered.add(GENERIC_FEE);

                List<List<Double>> fees = new ArrayList();
                fees.add(new ArrayList<>());
                fees.get(0).add(null);

                /**
                 * loop on fee rules
                 */
                rules.forEach(f -> {

                    List<String> conditionsFee = new ArrayList<>();
                    List<String> channelsFee = new ArrayList<>();

                    // OFFER_STATE predicates name the conditions a rule applies to, and CHANNEL
                    // predicates name its channels; other predicate types are ignored.
                    JsonNode predicates = f.path("predicates");
                    for (int i = 0; i < predicates.size(); i++) {

                        String type = predicates.get(i).get("type").asText();
                        ArrayNode values = predicates.get(i).withArrayProperty("values");

                        if (type.compareTo("OFFER_STATE") == 0) {
                            for (JsonNode node : values) {
                                conditionsFee.add(node.asText());
                            }
                        } else if (type.compareTo("CHANNEL") == 0)
                            for (JsonNode node : values) {
                                channelsFee.add(node.asText());
                            }
                    }


                    /**
                     * populate list of channels
                     */

                    channelsFee.forEach(ch -> {
                        // Channels and conditions are added in the order first seen, so an index,
                        // once given, never changes.
                        if (!channelsDiscovered.contains(ch)) channelsDiscovered.add(ch);
                    });

                    /**
                     * populate list of conditions
                     */
                    conditionsFee.forEach(cond -> {
                        if (!conditionsDiscovered.contains(cond)) conditionsDiscovered.add(cond);
                    });


                    /**
                     * if empty set generic fee
                     */
                    if (channelsFee.isEmpty()) channelsFee.add(GENERIC_FEE);
                    if (conditionsFee.isEmpty()) conditionsFee.add(GENERIC_FEE);

                    /**
                     * create grid to match fees columns=conditions rows=channels
                     */

                    int colsToAdd = conditionsDiscovered.size() - fees.get(0).size();
                    fees.forEach(r -> {
                        for (int i = 0; i < colsToAdd; i++) {
                            r.add(null);
                        }
                    });

                    int rowsToAdd = channelsDiscovered.size() - fees.size();
                    int i, y;
                    for (i = 0; i < rowsToAdd; i++) {
                        fees.add(new ArrayList<>());

                        for (y = 0; y < conditionsDiscovered.size(); y++) {
                            fees.get(fees.size() - 1).add(null);
                        }
                    }

                    /**
                     * read fees value
                     */
                    JsonNode brackets = f.path("brackets");

                    // A single bracket is used as it is. Otherwise the first bracket whose fee
                    // type is PERCENT is used, or bracket 0 if none is.
                    int iFee = 0;
                    if(brackets.size()!=1){
                        for (i = 0; i < brackets.size(); i++) {
                            if(brackets.get(i).get("fee").get("type").asText().compareTo("PERCENT") == 0){
                                iFee = i;
                                break;
                            }
                        }
                    }


                    Double fee = brackets.get(iFee).get("fee").get("value").asDouble();

                    /**
                     * assign value to fees matrix
                     */
                    for (int ch = 0; ch < channelsFee.size(); ch++) {

                        int row = channelsDiscovered.indexOf(channelsFee.get(ch));

                        for (int cond = 0; cond < conditionsFee.size(); cond++) {
                            int col = conditionsDiscovered.indexOf(conditionsFee.get(cond));
                            fees.get(row).set(col, fee);
                        }

                    }


                });

                // Unknown channels and conditions fall back to the generic index 0.
                int row = channelsDiscovered.indexOf(channelName);
                if (row == -1) row = 0;
                int col = conditionsDiscovered.indexOf(conditionToSearch);
                if (col == -1) col = 0;

                // An empty cell falls back to the generic condition in the same row, and then to
                // row 0, column 0. Example: a rule with no predicates at 8 and a rule for channel
                // X with condition Nuovo at 12 give X/Nuovo 12. Channel Y with Nuovo reads row 0,
                // column 1, which is null, then column 0, giving 8. The result can still be null
                // when no generic rule exists.
                if (fees.get(row).get(col) == null) {
                    col = 0;
                    if (fees.get(row).get(col) == null) row = 0;
                }

                c.setSale_fee_perc(fees.get(row).get(col));

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        });

        return categories;
    }

    /**
     * Each call opens and closes its own HTTP client. The header is either the credential token or
     * the auth code sent as a cookie, and checked I/O errors become RuntimeException.
     */
    private <T> T get(String url, boolean credentialToken, String authCode, Function<HttpEntity, T> consumer) {
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            if (credentialToken) {
                get.setHeader("Authorization", this.credentialBundle.getCredential().getToken());
            } else {
                get.setHeader("cookie", "Authorization="+authCode);
            }

            return executeOnInputStream(httpclient, get, consumer);
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the request and hands the entity to the consumer while the response is still open, so
     * the consumer must read the body before returning. A missing body or any status other than
     * 200 becomes an IllegalStateException.
     */
    protected <T> T executeOnInputStream(CloseableHttpClient httpclient, HttpRequestBase request, Function<HttpEntity, T> consumer) {
        try (CloseableHttpResponse response = httpclient.execute(request)) {
            HttpEntity entity = response.getEntity();
            if (entity == null)
                throw new IllegalStateException("mirakl return no response");
            if (response.getStatusLine().getStatusCode() != 200) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader((entity.getContent()), StandardCharsets.UTF_8))) {
                    String resultAsString = br.lines().collect(Collectors.joining("\n"));
                    // The error body is first read as JSON with "error" and "error_description";
                    // if that fails, the exception carries the raw body.
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> resultAsMap = om.readValue(resultAsString, Map.class);
                        String error = (String) resultAsMap.get("error");
                        String message = (String) resultAsMap.get("error_description");
                        throw new IllegalStateException("mirakl returned " + response.getStatusLine().getStatusCode() + " with error:[" + error + "] message[" + message + "]");
                    } catch (IllegalStateException e) {
                        throw e;
                    } catch (IOException | RuntimeException e) {
                        throw new IllegalStateException("mirakl returned " + response.getStatusLine().getStatusCode() + " with response: " + resultAsString, e);
                    }
                }
            }
            return consumer.apply(response.getEntity());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
