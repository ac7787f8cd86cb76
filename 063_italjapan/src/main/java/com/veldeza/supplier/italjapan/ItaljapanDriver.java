/*
 * Turns Italjapan data into pipe-separated text with a header row and one line per item. getOrigin
 * chooses between a three-column stock and price listing, built from a single stock call, and the
 * full fourteen-column catalog, built by ProductsSupplier fetching every product. getCSVStream
 * offers the same catalog rows as a stream: a background thread runs ProductsToConsumer and writes
 * each row into a pipe as it arrives. Every row passes through toStringArray, which blanks nulls
 * and strips separators and line breaks from text values. The last column holds the product's
 * attributes as a JSON object.
 */
package com.veldeza.supplier.italjapan;

import com.google.common.base.Joiner;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.italjapan.rest.ItaljapanProduct;
import com.veldeza.supplier.italjapan.rest.ItaljapanRestClient;
import com.veldeza.supplier.italjapan.rest.ItaljapanStockProduct;
import com.veldeza.supplier.italjapan.rest.ItaljapanUnauthorizedException;
import com.veldeza.supplier.origin.OriginSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItaljapanDriver extends SupplierDriver implements OriginSupplier {
    /**
     * Column order must match toObjectArray(ItaljapanProduct); generateCSV rejects rows of any
     * other length.
     */
    public static final List<String> CSV_HEADERS = Arrays.asList("Ean", "Image", "Mpn", "LongDescription", "ShortDescription",
            "Brand", "Item", "Category1", "Category2", "Category3", "Weight", "Price", "Quantity", "Attributes");
    private static final Logger logger = LoggerFactory.getLogger(ItaljapanDriver.class);

    /**
     * One client is shared by every walker this driver creates.
     */
    private ItaljapanRestClient restClient = new ItaljapanRestClient();

    private ItaljapanProductCache cache;

    @Override
    protected Optional<OriginSupplier> _getOriginSupplier() {
        return Optional.of(this);
    }

    @Override
    public String getOrigin(JSONObject params) {
        // Reads only the plain username and password keys, with no catalog- fallback, and never
        // calls the per-product endpoint.
        if (params.optBoolean("onlyStockAndPrice", false)) {
            String username = params.optString("username");
            String password = params.optString("password");
            if (username == null || username.length() == 0) {
                throw new IllegalArgumentException("username is missing");
            }
            if (password == null || password.length() == 0) {
                throw new IllegalArgumentException("password is missing");
            }
            logger.info("ItalJapan driver username [{}]", username);

            try {
                String serviceToken = restClient.login(username, password);
                List<ItaljapanStockProduct> stock = restClient.getStock(username, serviceToken);
                return getCSVForStockAndPrice(stock);
            } catch (ItaljapanUnauthorizedException e) {
                throw new RuntimeException("Cannot get products for user %s: unauthorized".formatted(username));
            }
        } else {
            return getCSV(getProductsSupplier(params).get());
        }
    }

    protected ProductsSupplier getProductsSupplier(JSONObject params) {
        return new ProductsSupplier(restClient, params);
    }

    protected ProductsToConsumer getProductsToConsumer(JSONObject params){
        return new ProductsToConsumer(restClient, params);
    }

    /**
     * The cache is built from the first call's company and catalog ids and reused afterwards, even
     * if later params name other ids; getLong and getString throw when either id is missing.
     */
    private ItaljapanProductCache getProductCache(JSONObject params) {
        Long companyId = params.getLong("id_company");
        String catalogId = params.getString("id_catalog");

        if (cache == null) {
            cache = new ItaljapanProductCache(companyId, catalogId, companyDataRepository);
        }

        return cache;
    }

    private String getCSV(List<ItaljapanProduct> items) {
        long _startTime = System.currentTimeMillis();
        String res = generateCSV(CSV_HEADERS, items, (it) -> toObjectArray(it));
        long _endTime = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms logs as 1s.
        long timeInSeconds = (_endTime - _startTime) / 1000;
        logger.info("generated csv for products: Time: {}s", timeInSeconds);

        return res;
    }

    private InputStream getCSVStream(ProductsToConsumer productsToConsumer) throws IOException {
        // The reader gets the source end at once; rows appear in it as the worker thread writes to
        // the sink.
        Pipe pipe = Pipe.open();
        InputStream in = Channels.newInputStream(pipe.source());

        char rowSeparator = '\n';
        char fieldSeparator = '|';
        Joiner fieldJoiner = Joiner.on(fieldSeparator);

        Pipe.SinkChannel sink = pipe.sink();


        OutputStream outputStream = Channels.newOutputStream(sink);
        // The header is written on the calling thread before the worker starts, so it always comes
        // first.
        IOUtils.write(fieldJoiner.join(CSV_HEADERS) + rowSeparator, outputStream);

        new Thread(() -> {
            try {
                // ProductsToConsumer closes the sink when it finishes or fails, which ends the
                // reader's stream.
                productsToConsumer.consume(sink, product -> {
                    Object[] objectArray = toObjectArray(product);
                    String[] stringArray = toStringArray(objectArray, '|');

                    try {
                        // Flushing each row lets the reader see it without waiting for more
                        // products.
                        IOUtils.write(fieldJoiner.join(stringArray) + rowSeparator, outputStream);
                        outputStream.flush();
                    } catch (IOException e1) {
                        // A write failure stops the walk, but ProductsToConsumer still closes the
                        // sink, so the reader sees end of stream after the rows already written.
                        throw new RuntimeException(e1);
                    }
                });
            } catch (IOException e) {
                // This IOException comes from closing the sink; it is rethrown on the worker
                // thread, not to the reader.
                throw new RuntimeException(e);
            }
        }).start();


        return in;
    }

    private String getCSVForStockAndPrice(List<ItaljapanStockProduct> stock) {
        long _startTime = System.currentTimeMillis();
        // Same order as toObjectArray(ItaljapanStockProduct): item code, price, quantity.
        List<String> headers = Arrays.asList("Item", "Price", "Quantity");
        String res = generateCSV(headers, stock, (it) -> toObjectArray(it));
        long _endTime = System.currentTimeMillis();
        long timeInSeconds = (_endTime - _startTime) / 1000;
        logger.info("generated csv for stock products: Time: {}s", timeInSeconds);
        return res;
    }

    private Object[] toObjectArray(ItaljapanProduct it) {
        // The three Category columns carry movement type, gender and style, which also appear
        // again among the attributes.
        return new Object[]{
                it.getBarcode(),
                it.getImage(),
                it.getManufacturerCode(),
                it.getLongDescription(),
                it.getShortDescription(),
                it.getBrand(),
                it.getItem(),
                it.getMovementType(),
                it.getGender(),
                it.getStyle(),
                it.getWeight(),
                it.getPrice(),
                it.getQuantity(),
                getAttributes(it)
        };
    }

    private String getAttributes(ItaljapanProduct it) {
        // The result has the form {"attributes":[{"name":"Model","value":...}, ...]}; attributes
        // with no value are left out, so a product with none yields {"attributes":[]}.
        JSONArray attributesArray = new JSONArray();
        addAttribute(attributesArray, "Age", it.getAge());
        addAttribute(attributesArray, "BandColor1", it.getBandColor1());
        addAttribute(attributesArray, "BandColor2", it.getBandColor2());
        addAttribute(attributesArray, "BandLenght", it.getBandLenght());
        addAttribute(attributesArray, "BandMaterial1", it.getBandMaterial1());
        addAttribute(attributesArray, "BandWidth", it.getBandWidth());
        addAttribute(attributesArray, "BezelFunction", it.getBezelFunction());
        addAttribute(attributesArray, "Calendar", it.getCalendar());
        addAttribute(attributesArray, "CaseColor1", it.getCaseColor1());
        addAttribute(attributesArray, "CaseDiameter", it.getCaseDiameter());
        addAttribute(attributesArray, "CaseMaterial1", it.getCaseMaterial1());
        addAttribute(attributesArray, "CaseThickness", it.getCaseThickness());
        addAttribute(attributesArray, "Closure", it.getClosure());
        addAttribute(attributesArray, "Crown", it.getCrown());
        addAttribute(attributesArray, "Crystal", it.getCrystal());
        addAttribute(attributesArray, "DialColor1", it.getDialColor1());
        addAttribute(attributesArray, "DialColor2", it.getDialColor2());
        addAttribute(attributesArray, "DisplayType", it.getDisplayType());
        addAttribute(attributesArray, "Features", it.getFeatures());
        addAttribute(attributesArray, "Gender", it.getGender());
        addAttribute(attributesArray, "LimitedEdition", it.getLimitedEdition());
        addAttribute(attributesArray, "LuminousHands", it.getLuminousHands());
        addAttribute(attributesArray, "LuminousIndexes", it.getLuminousIndexes());
        addAttribute(attributesArray, "Model", it.getModel());
        addAttribute(attributesArray, "MovementType", it.getMovementType());
        addAttribute(attributesArray, "Style", it.getStyle());
        addAttribute(attributesArray, "WaterResistance", it.getWaterResistance());
        JSONObject attributes = new JSONObject();
        attributes.put("attributes", attributesArray);
        return attributes.toString();
    }

    private void addAttribute(JSONArray attributesArray, String fieldName, Object fieldValue) {
        // Non-text values such as numbers are kept even when zero; only null and blank text are
        // skipped.
        if(fieldValue == null){
            return;
        }
        if(fieldValue instanceof String && StringUtils.isBlank((String) fieldValue)){
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put("name", fieldName);
        entry.put("value", fieldValue);
        attributesArray.put(entry);
    }

    private Object[] toObjectArray(ItaljapanStockProduct it) {
        return new Object[]{
                it.getItemCode(),
                it.getPrice(),
                it.getQuantity()
        };
    }

    /**
     * Builds the whole document in memory before returning it.
     */
    private <T> String generateCSV(List<String> headers, List<T> items, Function<T, Object[]> f) {
        StringBuilder ret = new StringBuilder();

        char rowSeparator = '\n';
        char fieldSeparator = '|';

        Joiner fieldJoiner = Joiner.on(fieldSeparator);

        fieldJoiner.appendTo(ret, headers);
        ret.append(rowSeparator);
        for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
            T italjapanProduct = it.next();
            Object[] objectArray = f.apply(italjapanProduct);
            // Guards against a mapping function whose column count drifts from the header, for
            // example 13 values under 14 headers.
            if (objectArray.length != headers.size()) {
                throw new IllegalStateException("headers size is " + headers.size() + " while object are " + objectArray.length);
            }
            String[] stringArray = toStringArray(objectArray, fieldSeparator);
            fieldJoiner.appendTo(ret, stringArray);
            ret.append(rowSeparator);
            // Removes each item after writing it, so the caller's list is empty on return; the
            // list must support Iterator.remove, or this throws UnsupportedOperationException.
            it.remove();
        }
        return ret.toString();
    }

    private String[] toStringArray(Object[] objectArray, char fieldSeparator) {
        String[] res = new String[objectArray.length];
        int i = 0;
        for (Object o : objectArray) {
            if (o == null) {
                res[i++] = "";
            } else if (o instanceof String) {
                res[i++] = escapeSpecialCharacters(o.toString(), fieldSeparator);
            } else {
                res[i++] = o.toString();
            }
        }
        return res;
    }

    public String escapeSpecialCharacters(String data, char fieldSeparator) {
        // For example, "Steel|Gold\r\nband" becomes "Steel Gold  band", which keeps each value in
        // one field and one row.
        return data.replace(fieldSeparator, ' ').replace('\r', ' ').replace('\n', ' ');

    }

}
