/*
 * Fetches the supplier's product catalog as XML, turns it into a JSON array and renders it as
 * pipe-separated text. getOrigin records the locale and calls getProductsJSON, whose StAX parser
 * is handed an input stream by getProductsXML. That stream comes from a per-company cache file
 * written within the last 20 minutes, or else from an HTTP download with basic authentication that
 * is first copied into the cache; if copying or parsing fails, the download is parsed directly.
 * getCSV or getCSVImages then emit one row per product and one per model, reading localized text
 * through getDescription and getTagValue, which depend on the localeCode field set at the start of
 * getOrigin. Each stage appends its elapsed time to reportLog.
 */
package com.veldeza.supplier.brandsdistribution.origin;

import com.google.common.base.Preconditions;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.origin.OriginSupplier;
import com.veldeza.supplier.origin.OriginUnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.net.io.CopyStreamException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrandsdistributionOriginSupplier implements OriginSupplier {
    private static final Logger logger = LoggerFactory.getLogger(BrandsdistributionOriginSupplier.class);

    /**
     * Set on every getOrigin call from locale_code and read later by getDescription and
     * getTagValue, so those helpers give correct results only after getOrigin has stored it.
     */
    private String localeCode;
    /**
     * Collects one line per stage, with durations in whole seconds; it is appended to on every
     * call and never cleared here.
     */
    private String reportLog = "";
    /**
     * Both timeouts go straight to HttpURLConnection, which reads them as milliseconds and treats
     * 0 as no limit.
     */
    private int connectionTimeout;
    private int communicationTimeout;

    private CompanyDataRepository companyDataRepository;

    public BrandsdistributionOriginSupplier(int connectionTimeout, int communicationTimeout, CompanyDataRepository companyDataRepository) {
        this.connectionTimeout = connectionTimeout;
        this.communicationTimeout = communicationTimeout;
        this.companyDataRepository = companyDataRepository;
    }

    @Override
    public String getOrigin(JSONObject params) {
        // getString throws a JSONException when locale_code is missing, so no download starts
        // without a locale.
        localeCode = params.getString("locale_code");

        // onlyImageUrl picks the smaller picture-only output; both branches fetch the same parsed
        // catalog and wrap its IOException as an unchecked one.
        if (params.optBoolean("onlyImageUrl", false)) {
            try {
                JSONArray items = getProductsJSON(params);

                return getCSVImages(items).toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            try {
                JSONArray items = getProductsJSON(params);

                return getCSV(items).toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Writes one row per product and one per model of that product, each giving three picture
     * URLs; model rows reuse the product's pictures. Example: product 10 with models 7 and 8
     * yields rows keyed 10, 10_7 and 10_8.
     */
    private StringBuilder getCSVImages(JSONArray items) {
        StringBuilder ret = new StringBuilder();
        String separator = "|";

        JSONObject item;
        JSONArray models;
        JSONObject model;
        String productId;
        String modelId;
        String pic1;
        String pic2;
        String pic3;

        ret.append(getHeadersCSVImages());

        long _startTime = System.currentTimeMillis();

        for (int i = 0, l = items.length(); i < l; i++) {
            item = items.getJSONObject(i);

            // getStringIfSet is used for every field so that a missing key leaves a blank cell
            // instead of failing the export.
            productId = MpUtils.getStringIfSet(item, "id");


            pic1 = getPictureUrl(item, 0);
            pic2 = getPictureUrl(item, 1);
            pic3 = getPictureUrl(item, 2);

            ret.append(productId)
                    .append(separator)
                    .append(pic1)
                    .append(separator)
                    .append(pic2)
                    .append(separator)
                    .append(pic3)
                    .append(separator)
                    .append("\n");

            // An item without a models array gives zero iterations here, so only its product row
            // is written.
            models = SupplierDriver.getJSONArray(item, "models");
            for (int j = 0, m = models.length(); j < m; j++) {
                model = models.getJSONObject(j);
                modelId = MpUtils.getStringIfSet(model, "id");

                ret.append(productId + "_" + modelId)
                        .append(separator)
                        .append(pic1)
                        .append(separator)
                        .append(pic2)
                        .append(separator)
                        .append(pic3)
                        .append(separator)
                        .append("\n");
            }

        }

        long _endTime = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms is logged as 1s.
        reportLog += "building images CSV. Time: " + (_endTime - _startTime) / 1000 + "s" + System.lineSeparator();

        return ret;
    }

    private String getHeadersCSVImages() {
        String separator = "|";

        return "product_id" + separator
                + "picture 1" + separator
                + "picture 2" + separator
                + "picture 3" + "\n";
    }

    /**
     * Writes a header line, then for each item a PRODUCT row followed by one MODEL row per model.
     * Every row fills the columns of getHeaders in the same order, so the empty appends hold the
     * places of columns with no source data (Watches, Print and the extra columns, for example)
     * and must stay in step with that header when a column is added or moved.
     */
    private StringBuilder getCSV(JSONArray items) {
        StringBuilder ret = new StringBuilder();
        String separator = "|";

        JSONObject item = null;
        JSONArray models = null;
        JSONObject model = null;

        ret.append(getHeaders());

        long _startTime = System.currentTimeMillis();

        for (int i = 0, l = items.length(); i < l; i++) {
            item = items.getJSONObject(i);

            // Column order here: the taxable field feeds price_novat, brand is written twice
            // (brand and Firme), and productname is built from brand, name, gender, color and id
            // joined by spaces.
            ret.append("PRODUCT")
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "id"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "brand"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "name"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "code"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "availability"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "streetPrice"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "suggestedPrice"))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "taxable"))
                    .append(separator)
                    .append(getDescription(MpUtils.getArrayIfSet(item, "descriptions")).replace("\r\n", "<br />").replace("\n", "<br />").replace("|", " "))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "weight"))
                    .append(separator)
                    .append(getPictureUrl(item, 0))
                    .append(separator)
                    .append(getPictureUrl(item, 1))
                    .append(separator)
                    .append(getPictureUrl(item, 2))
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "brand"))
                    .append(separator)
                    .append(getTagValue(item, "heel"))
                    .append(separator)
                    .append(getTagValue(item, "mainmaterial"))
                    .append(separator)
                    .append(getTagValue(item, "category").replace("&", " ").replace("<", " ").replace(">", " "))
                    .append(separator)
                    .append(getTagValue(item, "subcategory").replace("&", " ").replace("<", " ").replace(">", " "))
                    .append(separator)
                    .append(getTagValue(item, "season"))
                    .append(separator)
                    .append(getTagValue(item, "color"))
                    .append(separator)
                    .append(getMadeIn(item))
                    .append(separator)
                    .append(getTagValue(item, "Warehouse2"))
                    .append(separator)

                    .append("")
                    .append(separator)

                    .append(getTagValue(item, "bicolors"))
                    .append(separator)
                    .append(getTagValue(item, "gender").replace("&", " ").replace("<", " ").replace(">", " "))
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "brand"))
                    .append(" ")
                    .append(MpUtils.getStringIfSet(item, "name"))
                    .append(" ")
                    .append(getTagValue(item, "gender"))
                    .append(" ")
                    .append(getTagValue(item, "color"))
                    .append(" ")
                    .append(MpUtils.getStringIfSet(item, "id"))
                    .append(" ")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append(MpUtils.getStringIfSet(item, "barcode"))
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)
                    .append("")
                    .append(separator)

                    .append(MpUtils.getStringIfSet(item, "bestTaxable"))
                    .append(separator)
                    .append("\n");

            // A MODEL row leaves the product columns blank except the product id, which fills both
            // the product_id and name columns, and the color; its own id, barcode, quoted size and
            // availability fill the model_id, barcode, model_size and model_quantity columns.
            models = SupplierDriver.getJSONArray(item, "models");
            for (int j = 0, m = models.length(); j < m; j++) {
                model = models.getJSONObject(j);

                ret.append("MODEL")
                        .append(separator)
                        .append(MpUtils.getStringIfSet(item, "id"))
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append(MpUtils.getStringIfSet(item, "id"))
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append(getTagValue(item, "color"))
                        .append(separator)

                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)

                        .append(MpUtils.getStringIfSet(model, "id"))
                        .append(separator)
                        .append(MpUtils.getStringIfSet(model, "barcode"))
                        .append(separator)
                        .append("\"")
                        .append(MpUtils.getStringIfSet(model, "size"))
                        .append("\"")
                        .append(separator)
                        .append(MpUtils.getStringIfSet(model, "availability"))
                        .append(separator)

                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)

                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)

                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)
                        .append("")
                        .append(separator)

                        .append("\n");
            }
        }

        long _endTime = System.currentTimeMillis();
        reportLog += "building CSV. Time: " + (_endTime - _startTime) / 1000 + "s" + System.lineSeparator();

        return ret;
    }

    /**
     * Parses the catalog XML into an array of item objects. Each item is a JSONObject holding its
     * scalar child elements as strings and pictures, models, tags and descriptions as arrays of
     * objects.
     */
    private JSONArray getProductsJSON(JSONObject params) throws IOException {
        return getProductsXML(params, (xmlInputStream) -> {
            // The download-time entry covers only the span from this point to reader creation,
            // because by then the stream has already been handed over.
            long _startTime = System.currentTimeMillis();
            XMLStreamReader streamReader = null;

            try {
                // A fresh factory on each call, with DTD handling and external entities turned off
                // before any reader is created from it.
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // no DTDs or external entities from the remote feed
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

                streamReader = inputFactory.createXMLStreamReader(xmlInputStream);

                long _endTime = System.currentTimeMillis();
                reportLog += "download xml file. Time: " + (_endTime - _startTime) / 1000 + "s" + System.lineSeparator();

                int eventType;
                JSONArray items = new JSONArray();
                JSONObject item = null;
                JSONArray pictures = null;
                JSONObject picture = null;
                JSONArray models = null;
                JSONObject model = null;
                JSONArray tags = null;
                JSONObject tag = null;
                JSONArray descriptions = null;
                JSONObject description = null;
                JSONArray translations = null;
                JSONObject translation = null;
                JSONObject value = null;

                // Target object for character data; each start tag of a record element (item,
                // image, model, tag, description, value, translation) points it at the new object,
                // and each closing collection points it back at the parent.
                JSONObject currObj = null;
                // Holds the local name of the most recent start or end tag, and is the key under
                // which the following text is stored.
                String elementName = "";

                _startTime = System.currentTimeMillis();
                while (streamReader.hasNext()) {
                    eventType = streamReader.next();

                    switch (eventType) {
                        case XMLStreamConstants.START_ELEMENT:
                            elementName = streamReader.getLocalName();

                            if (elementName.equals("item")) {
                                item = new JSONObject();
                                currObj = item;
                            } else if (elementName.equals("pictures")) {
                                pictures = new JSONArray();
                            } else if (elementName.equals("image")) {
                                picture = new JSONObject();
                                currObj = picture;
                            } else if (elementName.equals("models")) {
                                models = new JSONArray();
                            } else if (elementName.equals("model") && model == null) {
                                // A model opens only when none is open. A model start tag arriving
                                // while one is open matches the empty branch below, creates
                                // nothing, and its text is stored in the open model under the key
                                // model.
                                model = new JSONObject();
                                currObj = model;
                            } else if (elementName.equals("model") && model != null) {

                            } else if (elementName.equals("tags")) {
                                tags = new JSONArray();
                            } else if (elementName.equals("tag")) {
                                tag = new JSONObject();
                                currObj = tag;
                            } else if (elementName.equals("descriptions")) {
                                descriptions = new JSONArray();
                            } else if (elementName.equals("description") && descriptions != null && description == null) {
                                // A description opens only inside a descriptions list and when
                                // none is open, so a description tag nested in it matches the
                                // empty branch below and its text lands in the open object under
                                // the key description, which is the key getDescription reads.
                                description = new JSONObject();
                                currObj = description;
                            } else if (elementName.equals("description")) {

                            } else if (elementName.equals("value") && value == null) {
                                // As with model and description, a value tag nested in an open
                                // value creates nothing, and its text is stored in the open value
                                // under the key value, the key getTagValue falls back to.
                                value = new JSONObject();
                                currObj = value;
                            } else if (elementName.equals("value") && value != null) {

                            } else if (elementName.equals("translations")) {
                                translations = new JSONArray();
                            } else if (elementName.equals("translation")) {
                                translation = new JSONObject();
                                currObj = translation;
                            }

                            break;

                        case XMLStreamConstants.END_ELEMENT:
                            elementName = streamReader.getLocalName();

                            if (elementName.equals("item")) {
                                // The item goes into the result only at its end tag; an item whose
                                // end tag never arrives is left out.
                                items.put(item);
                                item = null;
                            } else if (elementName.equals("pictures")) {
                                // Collection end tags need their parent open; checkNotNull throws
                                // a NullPointerException on malformed nesting, and this is not
                                // caught inside this method.
                                Preconditions.checkNotNull(item);

                                item.put("pictures", pictures);
                                pictures = null;
                                currObj = item;
                            } else if (elementName.equals("image")) {
                                Preconditions.checkNotNull(pictures);

                                pictures.put(picture);
                            } else if (elementName.equals("models")) {
                                Preconditions.checkNotNull(item);

                                item.put("models", models);
                                models = null;
                                currObj = item;
                            } else if (elementName.equals("model") && model != null) {
                                Preconditions.checkNotNull(models);

                                // The first model end tag, which for a nested tag is the inner
                                // one, stores the object and clears model. Fields that follow
                                // still reach it through currObj, because the array holds the same
                                // instance, and the outer end tag then finds model null and does
                                // nothing.
                                models.put(model);
                                model = null;
                            } else if (elementName.equals("model")) {
                                int i = 23;
                            } else if (elementName.equals("tags")) {
                                Preconditions.checkNotNull(item);

                                item.put("tags", tags);
                                tags = null;
                                currObj = item;
                            } else if (elementName.equals("tag")) {
                                Preconditions.checkNotNull(tags);

                                tags.put(tag);
                                tag = null;
                            } else if (elementName.equals("descriptions")) {
                                Preconditions.checkNotNull(item);

                                item.put("descriptions", descriptions);
                                descriptions = null;
                                currObj = item;
                            } else if (elementName.equals("description") && description != null) {
                                Preconditions.checkNotNull(descriptions);

                                descriptions.put(description);
                                description = null;
                            } else if (elementName.equals("description")) {

                            } else if (elementName.equals("value") && value != null) {
                                Preconditions.checkNotNull(tag);

                                // The first value end tag stores the value on the enclosing tag
                                // and points currObj back at that tag, so text after it is stored
                                // on the tag.
                                tag.put("value", value);
                                value = null;
                                currObj = tag;
                            } else if (elementName.equals("value")) {

                            } else if (elementName.equals("translations") && value != null) {
                                // translations go onto the value object when a value is still
                                // open, otherwise onto the tag itself.
                                value.put("translations", translations);
                                translations = null;
                                currObj = value;
                            } else if (elementName.equals("translations")) {
                                Preconditions.checkNotNull(tag);

                                tag.put("translations", translations);
                                translations = null;
                                currObj = tag;
                            } else if (elementName.equals("translation")) {
                                Preconditions.checkNotNull(translations);

                                translations.put(translation);
                            }

                            break;

                        case XMLStreamConstants.CHARACTERS:
                            // Text outside any record (before the first item) is dropped. Text
                            // that follows an end tag is stored under that closed element's name:
                            // after the pictures end tag, for example, whitespace arrives with
                            // elementName pictures and currObj set to the item.
                            if (currObj != null) {
                                // Trimming turns whitespace between tags into an empty string, so
                                // it adds nothing to a value that already exists.
                                String trim = streamReader.getText().trim();

                                if (currObj.opt(elementName) instanceof JSONArray || currObj.opt(elementName) instanceof JSONObject) {
                                    // a collection is already attached under this name; keep it
                                } else if (currObj.has(elementName)) {
                                    // The reader can split one text node into several events, for
                                    // example around an entity reference, so the pieces are joined
                                    // rather than overwritten.
                                    currObj.put(elementName, currObj.get(elementName).toString() + trim);
                                } else {
                                    // The first text for a key creates it; an element that has no
                                    // text never gets the key, and getStringIfSet then yields a
                                    // blank cell.
                                    currObj.put(elementName, trim);
                                }
                            }
                    }
                }
                _endTime = System.currentTimeMillis();
                reportLog += "processing xml file. Time: " + (_endTime - _startTime) / 1000 + "s" + System.lineSeparator();

                return items;
            } catch (XMLStreamException e) {
                // Parse errors become unchecked so that the Function can throw them;
                // getProductsXML catches them to drop the cache or try a direct download.
                throw new RuntimeException(e);
            } finally {
                // The reader is closed whether parsing succeeded or failed; the input stream
                // itself is closed by the caller's try-with-resources.
                try {
                    if (streamReader != null) {
                        streamReader.close();
                    }
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                } catch (RuntimeException re) {
                    logger.error("error while closing xml stream reader", re);
                }
            }
        });
    }

    /**
     * Reads a file's last-modified time in epoch milliseconds through the basic NIO attribute
     * view, turning an IOException into an unchecked exception.
     */
    public static long lastModified(File file) {
        try {
            return Files.getFileAttributeView(file.toPath(),
                    BasicFileAttributeView.class)
                    .readAttributes().lastModifiedTime().toMillis();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Gives toRes an XML input stream and returns its result, trying three sources in turn: a
     * fresh cache file, a download copied into the cache and then read back, and, if any step of
     * that fails, a second download parsed as it arrives.
     */
    private <T> T getProductsXML(JSONObject params, Function<InputStream, T> toRes) throws IOException {
        String companyDataDirName = params.getString("company_data_dir");

        // A missing company parameter falls back to the id "0", which then has its own cache file.
        String companyId = params.has("company") ?
                params.getString("company") : "0";

        CompanyDataFolder companyDataFolder = companyDataRepository.resolveCompanyDataFolder(companyDataDirName,
                "catalog");

        // One cache file per company id, e.g. company 42 reads and writes cached_company_42.xml.
        CompanyDataFile cachedFile = companyDataFolder.resolveFolder("origin").resolveFolder("brandsdistribution")
                .resolveFile("cached_company_" + companyId + ".xml");

        Optional<InputStream> is = cachedFile.getInputStream();

        if (is.isPresent()) {
            // 1,200,000 ms is 20 minutes: a file written at time t is reused up to t + 1,200,000
            // inclusive, and one millisecond later the catalog is downloaded again.
            if (cachedFile.getLastModified() + 1_200_000 >= new Date().getTime()) {
                // A RuntimeException from parsing the cached copy, such as a truncated or corrupt
                // file, deletes it and falls through to a new download instead of failing the
                // call.
                try {
                    try (InputStream _is = is.get()) {
                        return toRes.apply(_is);
                    }
                } catch (RuntimeException re) {
                    logger.warn("error during toRes applied to cached file {}. We remove it and we redownload it",
                            cachedFile.getName(), re);

                    is.get().close();

                    cachedFile.delete();
                }
            } else {
                // A stale cache is only closed here; it is replaced by createOrReplace below.
                is.get().close();
            }
        }

        try {
            // The remote stream is written to the cache file first and parsing then reads the
            // file, so a successful run leaves a fresh cache for later calls.
            return getProductsXMLFromRemoteUrl(params, (remoteInputStream) -> {
                // copy the remote stream into the cache file, then process the cached copy

                try {
                    cachedFile.createOrReplace(remoteInputStream);
                } catch (CopyStreamException cse) {
                    // A premature end of stream during the copy gets its own message; either way
                    // the exception reaches the outer catch, which retries.
                    if (cse.getCause() != null && cse.getMessage().contains("Premature EOF")) {
                        throw new RuntimeException("Premature EOF from brandsdistribution. Retry later", cse);
                    } else {
                        throw new UncheckedIOException(cse);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }

                try (InputStream is1 = cachedFile.getInputStream().get()) {
                    return toRes.apply(is1);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (Exception e) {
            // Every failure of the cached download, including HTTP errors and IOExceptions from
            // the request, leads to one more request whose body is parsed directly; an error in
            // that second attempt is passed to the caller.
            logger.warn("error while copying remoteInputStream to cache and processing it. We will try to skip cache..", e);

            return getProductsXMLFromRemoteUrl(params, (remoteInputStream) -> {
                return toRes.apply(remoteInputStream);
            });
        }
    }

    /**
     * Requests the full product export for all listed locales and passes the response body to
     * toRes when the status is 2xx. A 401 or 502 raises OriginUnauthorizedException with the
     * connection and request headers; any other status, including redirects, raises a
     * RuntimeException with the server's error message.
     */
    private <T> T getProductsXMLFromRemoteUrl(JSONObject params, Function<InputStream, T> toRes) throws IOException {
        String companyId = params.has("company") ?
                params.getString("company") : "0";

        String sUrl = "https://www.brandsdistribution.com/restful/export/api/products.xml?acceptedlocales=it_IT,en_US,es_ES,fr_FR,de_DE";

        URL url = new URL(sUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(communicationTimeout);

        // HTTP Basic credentials: "username:password" encoded as UTF-8, then Base64. Missing
        // username or password keys make get throw a JSONException before any request is sent.
        String encoded = Base64.getEncoder().encodeToString((params.get("username").toString() + ":" + params.get("password").toString()).getBytes(StandardCharsets.UTF_8));

        conn.setRequestProperty("Authorization", "Basic " + encoded);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx status reaches the final else branch as an error.
        conn.setInstanceFollowRedirects(false);


        // Read before getResponseCode, since HttpURLConnection throws IllegalStateException from
        // getRequestProperties once the connection is open.
        Map<String, List<String>> requestProperties = conn.getRequestProperties();

        // getResponseCode sends the request on the first call and returns the stored status on
        // later calls, so the repeated calls do not send it again.
        if (conn.getResponseCode() >= 200 && conn.getResponseCode() <= 299) {
            try (InputStream is = conn.getInputStream()) {
                return toRes.apply(is);
            }
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new OriginUnauthorizedException(String.format("401 Unauthorized for BrandsDistribution for company %s and url %s and username %s", companyId, url, params.get("username").toString()),
                    conn,
                    requestProperties);
        } else if (conn.getResponseCode() == 502) {
            throw new OriginUnauthorizedException(String.format("502 Bad Gateay for BrandsDistribution for company %s and url %s and username %s", companyId, url, params.get("username").toString()),
                    conn,
                    requestProperties);
        } else {
            throw new RuntimeException("Brandsdistribution.getOrigin:\n" + SupplierDriver.getHttpErrorMessage(conn));
        }
    }

    /**
     * Returns the URL of the picture at the given zero-based index, or an empty string when the
     * item has fewer pictures or the entry has no url. Stored URLs are relative and get a fixed
     * site root prefixed; empty ones stay empty.
     */
    private String getPictureUrl(JSONObject item, int pictureIndex) {
        String ret = "";

        JSONArray pictures = SupplierDriver.getJSONArray(item, "pictures");
        if (pictures.length() > pictureIndex) {
            ret = MpUtils.getStringIfSet(pictures.getJSONObject(pictureIndex), "url");
            ret = ret.isEmpty() ? "" : "https://www.brandsdistribution.com" + ret;
        }

        return ret;
    }

    /**
     * Returns the text of the first description whose localecode matches localeCode, ignoring case
     * (it_IT equals IT_IT), or an empty string when none match or the array is empty.
     */
    private String getDescription(JSONArray descriptions) {
        String ret = "";

        for (int i = 0, l = descriptions.length(); i < l; i++) {
            if (descriptions.getJSONObject(i).has("localecode") && descriptions.getJSONObject(i).has("description") &&
                    descriptions.getJSONObject(i).get("localecode").toString().equalsIgnoreCase(localeCode)) {
                ret = descriptions.getJSONObject(i).get("description").toString();
                break;
            }
        }

        return ret;
    }

    /**
     * Looks for the first tag whose name equals tagName exactly, case included. Returns its
     * translation for localeCode if one exists, else the untranslated text under value, and an
     * empty string when the item has no tags or no tag of that name.
     */
    private String getTagValue(JSONObject item, String tagName) {
        String ret = "";

        if (SupplierDriver.getJSONArray(item, "tags").length() == 0) {
            return ret;
        }

        JSONArray tags = SupplierDriver.getJSONArray(item, "tags");
        for (int i = 0, l = tags.length(); i < l; i++) {
            JSONObject tag = tags.getJSONObject(i);
            if (MpUtils.getStringIfSet(tag, "name").equals(tagName)) {
                JSONObject values = MpUtils.getObjIfSet(tag, "value");

                // Translations are read from the tag's value object; when none are found there, or
                // none match the locale, the loop does nothing and the raw value is returned.
                JSONArray translations = SupplierDriver.getJSONArray(values, "translations");

                for (int j = 0, m = translations.length(); j < m; j++) {
                    if (translations.getJSONObject(j).has("localecode") && translations.getJSONObject(j).has("description") &&
                            translations.getJSONObject(j).get("localecode").toString().equalsIgnoreCase(localeCode)) {
                        return translations.getJSONObject(j).get("description").toString();
                    }
                }

                return MpUtils.getStringIfSet(values, "value");
            }
        }

        return ret;
    }

    /**
     * Prefers the localized made_in tag and falls back to the item's own madein field only when
     * the tag gives an empty string.
     */
    private String getMadeIn(JSONObject item) {
        String ret = "";
        ret = getTagValue(item, "made_in");

        if (ret.isEmpty()) {
            ret = MpUtils.getStringIfSet(item, "madein");
        }

        return ret;
    }

    /**
     * Header line for getCSV. Its column count and order must match both the PRODUCT and MODEL
     * rows, since consumers map cells by position.
     */
    private String getHeaders() {
        String separator = "|";

        return "record_type" + separator
                + "product_id" + separator
                + "brand" + separator
                + "name" + separator
                + "code" + separator
                + "product_quantity" + separator
                + "street_price" + separator
                + "suggested_price" + separator
                + "price_novat" + separator
                + "plain_description" + separator
                + "weight" + separator
                + "picture 1" + separator
                + "picture 2" + separator
                + "picture 3" + separator

                + "Firme" + separator
                + "heel" + separator
                + "material" + separator
                + "Categorie" + separator
                + "Sottocategorie" + separator
                + "season" + separator
                + "color" + separator
                + "made_in" + separator
                + "Warehouse2" + separator

                + "Watches" + separator

                + "bicolors" + separator
                + "Genere" + separator
                + "Print" + separator
                + "productname" + separator

                + "model_id" + separator
                + "barcode" + separator
                + "model_size" + separator
                + "model_quantity" + separator

                + "extra1" + separator
                + "extra2" + separator
                + "extra3" + separator
                + "extra4" + separator
                + "extra5" + separator
                + "extra6" + separator
                + "extra7" + separator
                + "extra8" + separator
                + "extra9" + separator
                + "extra10" + separator

                + "best_taxable" + "\n";
    }
}
