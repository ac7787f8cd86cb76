/*
 * Fetches supplier and marketplace product data on behalf of API calls and wraps each outcome in
 * an SroApiResult that carries an HTTP status. getProductList pages through a remote product-list
 * endpoint and builds pipe-separated text. The other methods follow one path: read the request
 * body or load a catalog through CatalogDAO, check its code, take credentials from the catalog's
 * setting JSON, choose a driver, call getOriginAsStream, and return the stream with text/plain
 * headers. Caught exceptions become error results, with messages passed through
 * commonUtils.translate. The B2Bires path also keeps a count of consecutive failures in
 * setting.supplier.error_count.
 */
package com.veldeza.company.ws.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Streams;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.b2bhub.B2bHubClientImpl;
import com.veldeza.supplier.b2bhub.B2bHubRest;
import com.veldeza.supplier.b2bhub.B2bHubRestImpl;
import com.veldeza.supplier.b2bhub.B2bhubDriver;
import com.veldeza.supplier.b2bires.B2biresDriver;
import com.veldeza.supplier.b2bires.origin.B2biresOriginParams;
import com.veldeza.supplier.b2bires.origin.B2biresOriginSupplier;
import com.veldeza.supplier.dimo.DimoDriver;
import com.veldeza.supplier.origin.OriginResult;
import com.veldeza.supplier.origin.OriginSupplier;
import com.veldeza.supplier.origin.OriginSupplierHttpException;
import com.veldeza.supplier.origin.OriginUnauthorizedException;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class CatalogApiService {

    private static final Logger logger = LoggerFactory.getLogger( CatalogApiService.class.getName() );
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 60000 gives a 60-second
     * connect limit and 900000 a 15-minute read limit. Only getProductList uses them.
     */
    protected int connectionTimeout = 60000;
    protected int communicationTimeout = 900000;

    @Autowired
    private WebCommonUtils commonUtils;
    @Autowired
    private CatalogDAO catalogDao;
    @Autowired
    private CompanyDataRepositorySupplier companyDataRepositorySupplier;

    /**
     * Built once per service instance, so every B2BHub request shares this one client;
     * apiSupplierB2BHub wraps it in a new driver on each call.
     */
    private B2bHubRest b2bHubRest = new B2bHubRestImpl(new B2bHubClientImpl(), true);

    /**
     * Reads api_uid and api_key from the JSON body, posts them page by page to the remote product
     * list, and turns every product into one pipe-separated line after a header row. The whole
     * text becomes the success body.
     */
    public SroApiResult getProductList(String body) {
        try {
            ObjectMapper mapper = new ObjectMapper();

            JsonNode jbody = mapper.readTree(body);
            // Both credentials are required, and they are copied into the outgoing request
            // unchanged.
            if (!jbody.has("api_uid") || !jbody.has("api_key")) {
                String ret = "missing api_uid or api_key" + System.lineSeparator();
                logger.error(ret);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, ret);
            }

            String api_uid = jbody.get("api_uid").asText();
            String api_key = jbody.get("api_key").asText();
            int page = 1;

            // This request node is reused on every iteration; only pagina changes between posts.
            JsonNode node = mapper.createObjectNode();
            ((ObjectNode) node).put("api_uid", api_uid);
            ((ObjectNode) node).put("api_key", api_key);
            ((ObjectNode) node).put("pagina", page);
            // The header has 15 columns, in the same order in which the loop below writes each
            // product's fields.
            String ret = "id|cod|nome|prezzo_netto|prezzo_ivato|costo|valore_iva|desc_iva|um|categoria|desc|note|magazzino|giacenza_iniziale|giacenza"
                    + System.lineSeparator();
            boolean end = false;
            // The loop stops after the last page, or when a reply has no product array. An HTTP or
            // API error returns at once and drops the rows collected so far.
            while (!end) {
                String content = node.toString();
                byte[] postData = content.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;

                URL url = new URL("https://api.fattureincloud.it/v1/prodotti/lista");
                // Each page opens a new connection. Redirects are not followed, so a 3xx status
                // counts as not OK below.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(connectionTimeout);
                conn.setReadTimeout(communicationTimeout);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "JSON; charset=utf-8");
                conn.setRequestProperty("Content-Type", "JSON; charset=utf-8");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);

                // Writing the body sends the request; getResponseCode then waits for the reply
                // within the read timeout.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);

                // Any status other than 200 goes back to the caller as 400, with the remote code
                // and message.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String errorMessage = "error " + conn.getResponseCode() + ": "
                            + conn.getResponseMessage();
                    return SroApiResult.error(HttpStatus.BAD_REQUEST, errorMessage);
                } else {
                    String sInput = MpUtils.getHttpResponseMessage(conn);
                    JsonNode nodep = mapper.readTree(sInput);
                    // findValue searches the whole response tree, so an error field at any depth
                    // fails the page. findPath yields a missing node when there is no error_code,
                    // and asText turns that into N/A.
                    if (nodep.findValue("error") != null) {
                        String error = nodep.findValue("error").asText();
                        String errorCode = nodep.findPath("error_code").asText("N/A");
                        String errorMessage = "error " + errorCode + ": " + error;
                        return SroApiResult.error(HttpStatus.BAD_REQUEST, errorMessage);
                    } else if (nodep.has("lista_prodotti") && nodep.get("lista_prodotti").isArray()) {
                        ArrayNode arrNode = (ArrayNode) nodep.get("lista_prodotti");
                        for (JsonNode jn : arrNode) {
                            // Each product must carry every listed field: get returns null for an
                            // absent one, and the exception ends the whole request as a 500
                            // through the catch below. Prices are printed as doubles, stock values
                            // as ints, and magazzino as 1 or 0.
                            ret += jn.get("id").asText() + "|" + jn.get("cod").asText() + "|" + jn.get("nome").asText() + "|"
                                    + jn.get("prezzo_netto").asDouble() + "|" + jn.get("prezzo_ivato").asDouble() + "|"
                                    + jn.get("costo").asDouble() + "|" + jn.get("valore_iva").asDouble() + "|"
                                    + jn.get("desc_iva").asText() + "|" + jn.get("um").asText() + "|"
                                    + jn.get("categoria").asText() + "|" + jn.get("desc").asText() + "|"
                                    + jn.get("note").asText() + "|" + (jn.get("magazzino").asBoolean() ? "1" : "0") + "|"
                                    + jn.get("giacenza_iniziale").asInt() + "|" + jn.get("giacenza").asInt()
                                    + System.lineSeparator();
                        }

                        // Example: numero_pagine 3 gives posts for pages 1, 2 and 3; after page 3
                        // the test 3 < 3 fails and the loop ends. A value of 0 or 1 stops after
                        // the first page.
                        if (page < nodep.get("numero_pagine").asInt()) {
                            page++;
                            ((ObjectNode) node).put("pagina", page);
                        } else {
                            end = true;
                        }
                    } else {
                        // A reply with neither an error nor a product array ends the loop,
                        // returning the header plus any rows from earlier pages.
                        end = true;
                    }
                }
            }
            return SroApiResult.success(ret);
        } catch (Exception ex) {
            // Malformed input JSON, I/O errors and missing fields all end here as a 500 with the
            // translated message.
            logger.error("error processing request", ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, commonUtils.translate("error processing request: " + ex.getLocalizedMessage()));
        }
    }

    /**
     * Passes the body's url to the marketplace driver chosen by marketplaceCode and returns the
     * decoded feed text as the success body.
     */
    public SroApiResult apiMarketplaceOrigin(String body) throws WebBaseException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jbody = mapper.readTree(body);
            if (!jbody.has("marketplaceCode")) {
                String ret = "missing marketplaceCode value" + System.lineSeparator();
                logger.error(ret);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, ret);
            }
            String marketplaceCode = jbody.get("marketplaceCode").asText();
            MarketplaceDriver marketplaceDriver = MarketplaceDriver.getInstance(marketplaceCode, null);
            // An unknown code gives a null driver, which is reported as a 400 rather than thrown.
            if (marketplaceDriver == null) {
                String ret = "wrong marketplaceCode value: " + marketplaceCode + System.lineSeparator();
                logger.error(ret);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, ret);
            }
            // url is not checked: when it is absent, get returns null and the catch reports a 500.
            String ret = marketplaceDriver.decodeFeed(jbody.get("url").asText());
            return SroApiResult.success(ret);
        } catch (Exception ex) {
            logger.error("error processing request", ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, commonUtils.translate("error processing request: " + ex.getLocalizedMessage()));
        }
    }

    /**
     * Streams the DIMO origin of one catalog using the credentials in its settings. The checks run
     * in order (id, driver, catalog existence, template code), and the first that fails decides
     * the status.
     */
    public SroApiResult apiSupplierDimo(Long idCatalog, SrApi srApi) {
        try {
            if (idCatalog == null) {
                String message = "idCatalog for DimoDriver not found";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }
            DimoDriver supplierDriver = SupplierDriver.getInstance(DimoDriver.class);
            if (supplierDriver == null) {
                String message = "DimoDriver not found";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
            }
            CatalogView catalog = catalogDao.getCatalog(idCatalog, List.of());
            if (catalog == null) {
                String message = "For company " + srApi.getContextData().getCompany().getId() + " cannot found catalog " + idCatalog;
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }
            // Only template code DIMO is accepted, so other catalogs of the company get a 404 even
            // though they exist.
            if (!"DIMO".equals(catalog.getTemplate().getCode())) {
                String message = "For company " + srApi.getContextData().getCompany().getId() + " cannot found DIMO catalog " + idCatalog;
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }

            // get returns null for a missing key, so a catalog without these settings fails with a
            // 500 in the catch. The B2Bires path instead uses path and answers with a 404.
            String username = catalog.getSetting().get("catalog-username").asText();
            String password = catalog.getSetting().get("catalog-password").asText();

            OriginResult originAsInputStream = supplierDriver.getOriginAsStream(username, password);

            // The stream is not read here but handed on as the response body; the content length
            // comes from the same OriginResult, so header and stream match.
            InputStreamResource inputStreamResource = new InputStreamResource(originAsInputStream.getInputStream());

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", "text/plain; charset=utf-8");
            responseHeaders.setContentLength(originAsInputStream.getLength());
            return SroApiResult.success(inputStreamResource, responseHeaders);
        } catch (Exception ex) {
            // getCausalChain starts with ex itself, so the outermost message comes first: a "read
            // failed" wrapping "timed out" gives "read failed caused by timed out".
            String causeAsString = Throwables.getCausalChain(ex).stream()
                    .map(Throwable::getLocalizedMessage)
                    .collect(Collectors.joining(" caused by "));
            String message = commonUtils.translate("error processing request: " + causeAsString);
            logger.error(message, ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * Streams the B2BHub origin for a catalog whose template is either of the two custom B2BHub
     * codes below.
     */
    public SroApiResult apiSupplierB2BHub(Long idCatalog, SrApi srApi) {
        try {
            if (idCatalog == null) {
                String message = "idCatalog for B2bhubDriver not found";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }
            // Each request gets a new driver over the shared b2bHubRest, always with caching
            // switched on.
            B2bhubDriver supplierDriver = new B2bhubDriver(b2bHubRest);
            supplierDriver.setUseCache(true);
            CatalogView catalog = catalogDao.getCatalog(idCatalog, List.of());
            if (catalog == null) {
                String message = "For company " + srApi.getContextData().getCompany().getId() + " cannot found catalog " + idCatalog;
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }
            if (!Set.of("B2BHUB_CUSTOM", "B2BHUB_CUSTOM_PRONTA_CONSEGNA").contains(catalog.getTemplate().getCode())) {
                String message = "For company " + srApi.getContextData().getCompany().getId() + " cannot found B2BHUB_CUSTOM catalog " + idCatalog;
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }

            Long company = srApi.getContextData().getCompany().getId();
            String b2bhubcatalog = catalog.getSetting().get("b2bhub_catalog").asText();
            // Builds one B2bhubCatalog per element of b2bhub_sku_prefix, all sharing the
            // b2bhub_catalog value: catalog C with prefixes [A, B] gives (C, A) and (C, B). A
            // non-array value has no elements and gives an empty list. An absent key makes get
            // return null, and the request fails with a 500.
            List<B2bhubDriver.B2bhubCatalog> catalogList = Streams.stream(catalog.getSetting().get("b2bhub_sku_prefix").elements())
                    .map(sku -> new B2bhubDriver.B2bhubCatalog(b2bhubcatalog, sku.asText()))
                    .collect(Collectors.toList());
            B2bhubDriver.B2bhubOriginParams params = new B2bhubDriver.B2bhubOriginParams(idCatalog, company, catalogList);

            OriginResult originAsInputStream = supplierDriver.getOriginAsStream(params);

            InputStreamResource inputStreamResource = new InputStreamResource(originAsInputStream.getInputStream());

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", "text/plain; charset=utf-8");
            responseHeaders.setContentLength(originAsInputStream.getLength());
            return SroApiResult.success(inputStreamResource, responseHeaders);
        } catch (Exception ex) {
            // Only the top-level message is reported here, unlike the causal chain in
            // apiSupplierDimo.
            String message = commonUtils.translate("error processing b2bhub request: " + ex.getLocalizedMessage());
            logger.error(message, ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * Streams the B2Bires origin with the catalog's credentials and the requested type, and tracks
     * consecutive failures in the catalog settings.
     */
    public SroApiResult apiSupplierB2Bires(Long idCatalog, String type, SrApi srApi) {
        // Declared outside the try so the catch can reach the loaded catalog and raise its failure
        // count. It stays null when the failure comes before loading.
        Catalog catalog = null;
        try {
            CompanyDataRepository companyDataRepository = companyDataRepositorySupplier.get(srApi.getContextData().getCompany().getSetting());
            // Optional.get throws NoSuchElementException when no origin supplier is available.
            // That runtime exception is caught below while catalog is still null, so it is only
            // logged.
            B2biresOriginSupplier supplierDriver = new B2biresDriver().getOriginSupplier(companyDataRepository).get();
            catalog = catalogDao.getCatalog(idCatalog, List.of());
            if (catalog == null) {
                String message = "unable to found B2Bires_ws catalog for id " + idCatalog;
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            } else if (!catalog.getCode().equals("B2Bires_WS_IT")) {
                String message = "Catalog with id " + idCatalog + " is not a B2Bires_WS_IT";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }

            // path returns a missing node for an absent key, and asText("") turns it into an empty
            // string, so missing and empty credentials both get a 404.
            String username = catalog.getSetting().path("catalog-username").asText("");
            if (Strings.isNullOrEmpty(username)) {
                String message = "username not available for B2Bires_ws catalog " + catalog.getId();
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }

            String password = catalog.getSetting().path("catalog-password").asText("");
            if (Strings.isNullOrEmpty(password)) {
                String message = "password not available for B2Bires_ws catalog " + catalog.getId();
                logger.warn(message);
                return SroApiResult.error(HttpStatus.NOT_FOUND, message);
            }

            // The company id and catalog id are passed as strings alongside the credentials and
            // type.
            B2biresOriginParams originParams = new B2biresOriginParams(username, password,
                    srApi.getContextData().getCompany().getId().toString(),
                    catalog.getId().toString(),
                    type);

            OriginResult originAsInputStream = supplierDriver.getOriginAsStream(originParams);

            InputStreamResource inputStreamResource = new InputStreamResource(originAsInputStream.getInputStream());

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", "text/plain; charset=utf-8");
            // Adds a form-data Content-Disposition named attachment, whose filename is the name
            // the origin result reports.
            responseHeaders.setContentDispositionFormData("attachment", originAsInputStream.getName());
            responseHeaders.setContentLength(originAsInputStream.getLength());
            //azzera error_count per successo origin
            try {
                ObjectNode setting = catalog.getSetting();
                int error_count = setting.with("supplier").path("error_count").asInt(0);
                // Written only when nonzero, so a run of successes does not rewrite the settings.
                // with creates the supplier object when it is absent.
                if (error_count != 0) {
                    setting.with("supplier").put("error_count", 0);
                    catalogDao.update(catalog, List.of("setting"));
                }
            } catch (RuntimeException re) {
                logger.error("error during update of catalog.setting.supplier.error_count to zero", re);
            }
            return SroApiResult.success(inputStreamResource, responseHeaders);
        } catch (OriginUnauthorizedException originUnauth) {
            String message = commonUtils.translate("error processing b2bires request: " + originUnauth);
            logger.warn(message);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        } catch (RuntimeException ex) {
            String message = commonUtils.translate("error processing b2bires request: " + ex.getLocalizedMessage());

            try {
                if (catalog == null) {
                    logger.error(message, ex);
                } else {
                    ObjectNode setting = catalog.getSetting();
                    // Example: a stored count of 4 becomes 5 and is logged as a warning, while a
                    // stored 5 becomes 6 and is logged as an error. The first five consecutive
                    // failures are warnings, and the sixth onward are errors.
                    int error_count = setting.with("supplier").path("error_count").asInt(0);
                    setting.with("supplier").put("error_count", error_count + 1);
                    catalogDao.update(catalog, List.of("setting"));
                    if (error_count < 5) {
                        logger.warn(message, ex);
                    } else {
                        logger.error(message, ex);
                    }
                }
            } catch (RuntimeException re) {
                // If the counter update fails, both that failure and the original one are logged
                // at error level.
                logger.error("error during check and update of catalog.setting.supplier.error_count", re);
                logger.error(message, ex);
            }
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * The body's supplierCode chooses the driver, and the whole body is forwarded to its origin
     * supplier with the company data folder added.
     */
    public SroApiResult apiSupplierOrigin(String body, SrApi srApi) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jbody;
            // Only the parse error is wrapped, so it reaches the RuntimeException catch and
            // becomes a 500.
            try {
                jbody = mapper.readTree(body);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("Unable to read body", e);
            }
            // A JSON pointer lookup: a missing field gives a missing node whose text is empty,
            // which leads to a 400. Arrays and scalars have no such property, so only objects get
            // past this point, which makes the cast before getOriginAsStream valid.
            String supplierCode = jbody.at("/supplierCode").asText();
            if (Strings.isNullOrEmpty(supplierCode)) {
                String message = "wrong body value: [" + jbody.asText() + "]";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, message);
            }

            SupplierDriver supplierDriver = SupplierDriver.getInstance(supplierCode, null);
            // The same message serves for an unknown code and for a driver that has no origin
            // supplier.
            String message = "wrong originCode value: " + supplierCode;
            if (supplierDriver == null) {
                logger.warn(message);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, message);
            }
            CompanyDataRepository companyDataRepository = companyDataRepositorySupplier.get(srApi.getContextData().getCompany().getSetting());
            Optional<? extends OriginSupplier> originSupplier = supplierDriver.getOriginSupplier(companyDataRepository);
            if (!originSupplier.isPresent()) {
                logger.warn(message);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, message);
            }
            Company company = srApi.getContextData().getCompany();
            String companyRootFolder = CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(company.getId());
            ((ObjectNode) jbody).put("company_data_dir", companyRootFolder);

            OriginResult originAsInputStream = originSupplier.get().getOriginAsStream(jbody);

            InputStreamResource inputStreamResource = new InputStreamResource(originAsInputStream.getInputStream());

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", "text/plain; charset=utf-8");
            responseHeaders.setContentLength(originAsInputStream.getLength());
            return SroApiResult.success(inputStreamResource, responseHeaders);
        } catch (OriginUnauthorizedException originUnauth) {
            logger.error("http error during getOrigin: {}", originUnauth.getSrHttpError().printAsHttpErrorMessage(), originUnauth);
            String message = commonUtils.translate("error processing request: " + originUnauth);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        } catch (RuntimeException ex) {
            String message = commonUtils.translate("error processing request: " + ex.getLocalizedMessage());
            logger.error(message, ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        } catch (OriginSupplierHttpException ex) {
            // Remote 5xx statuses are logged as warnings and other statuses as errors; for example
            // 503 gives a warning and 404 an error.
            if (ex.getSrHttpError().getResponseCode() >= 500) {
                logger.warn("http error during getOrigin: {}", ex.getSrHttpError().printAsHttpErrorMessage(), ex);
            } else {
                logger.error("http error during getOrigin: {}", ex.getSrHttpError().printAsHttpErrorMessage(), ex);
            }
            String message = commonUtils.translate("error processing request: " + ex.getLocalizedMessage());
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * Uses the fixed supplier code griffati and builds the request body from the catalog settings
     * rather than from the caller.
     */
    public SroApiResult apiSupplierGriffati(Long idCatalog, SrApi srApi) throws WebBaseException {
        try {
            String supplierCode = "griffati";
            SupplierDriver supplierDriver = SupplierDriver.getInstance(supplierCode, null);
            CompanyDataRepository companyDataRepository = companyDataRepositorySupplier.get(srApi.getContextData().getCompany().getSetting());
            Optional<? extends OriginSupplier> originSupplier = supplierDriver.getOriginSupplier(companyDataRepository);
            if (!originSupplier.isPresent()) {
                String message = "wrong originCode value: " + supplierCode;
                logger.warn(message);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, message);
            }
            // Only id, code and setting are loaded, which is all that the checks and the settings
            // below read.
            Catalog catalog = catalogDao.getCatalog(idCatalog, List.of("id", "code", "setting"));
            if (catalog == null) {
                String message = "catalog not found";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, message);
            } else if (!"GRIFFATI_API_EBAY".equals(catalog.getCode()) && !"GRIFFATI_API_AMAZON".equals(catalog.getCode())) {
                String message = "catalog is not of type Griffati";
                logger.warn(message);
                return SroApiResult.error(HttpStatus.BAD_REQUEST, message);
            }

            ObjectNode jbody = JsonNodeFactory.instance.objectNode();
            Company company = srApi.getContextData().getCompany();
            String companyRootFolder = CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(company.getId());
            jbody.put("company_data_dir", companyRootFolder);
            jbody.put("company", srApi.getContextData().getCompany().getId());
            // path().asText() gives an empty string for any missing setting, so absent values are
            // sent empty instead of failing.
            jbody.put("locale_code", catalog.getSetting().path("catalog-locale_code").asText());
            jbody.put("category", catalog.getSetting().path("catalog-category").asText());
            jbody.put("brand", catalog.getSetting().path("catalog-brand").asText());
            jbody.put("username", catalog.getSetting().path("catalog-username").asText());
            jbody.put("password", catalog.getSetting().path("catalog-password").asText());

            OriginResult originAsInputStream = originSupplier.get().getOriginAsStream(jbody);

            InputStreamResource inputStreamResource = new InputStreamResource(originAsInputStream.getInputStream());

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", "text/plain; charset=utf-8");
            responseHeaders.setContentLength(originAsInputStream.getLength());
            return SroApiResult.success(inputStreamResource, responseHeaders);
        } catch (OriginUnauthorizedException originUnauth) {
            String message = commonUtils.translate("error processing request: " + originUnauth);
            logger.warn(message);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        } catch (Exception ex) {
            // On failure the catalog is read again for its import_date. A recent import only
            // lowers the log level to a warning; both branches return the same 500.
            String message = commonUtils.translate("error processing request: " + ex.getLocalizedMessage());
            try {
                Catalog catalog = catalogDao.getCatalog(idCatalog, List.of("id", "import_date"));
                if (catalog.getImport_date() != null) {
                    // Converts the stored date in the JVM default zone, so it compares with
                    // LocalDateTime.now in that same zone.
                    LocalDateTime import_date = LocalDateTime.ofInstant(catalog.getImport_date().toInstant(), ZoneId.systemDefault());
                    // Example: at 12:00, an import at 13:00 the day before is after 12:00 that day
                    // and gives a warning, while one at 11:00 falls through to the error log.
                    if (import_date.isAfter(LocalDateTime.now().minusDays(1))) {
                        logger.warn(message, ex);
                        return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
                    }
                }
            } catch (RuntimeException re) {
                // A failed lookup, including a null catalog from getCatalog, lands here and then
                // falls through to the error log below.
                logger.warn("error during check for import_date for catalog {}", idCatalog, re);
            }
            logger.error(message, ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }
    }
}
