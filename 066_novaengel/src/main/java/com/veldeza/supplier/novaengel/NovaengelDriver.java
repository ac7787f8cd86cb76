/*
 * Turns Novaengel supplier data from NovaengelRestClient into pipe-separated text, and getOrigin
 * picks one of three outputs from flags in the JSON params: stock and price rows, a cached
 * id-to-image-URL table, or the full product table. Fresh data is loaded after a login with the
 * username and password from params. Each item is mapped to an Object array whose order matches a
 * header list, and generateCSV joins those arrays with '|' and '\n'. The image table lives in
 * CacheService under a fixed key and is rebuilt on a background thread pool, so a call returns
 * whatever the cache held at that moment.
 */
package com.veldeza.supplier.novaengel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.CharStreams;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.novaengel.rest.NovaengelProduct;
import com.veldeza.supplier.novaengel.rest.NovaengelRestClient;
import com.veldeza.supplier.novaengel.rest.NovaengelStockProduct;
import com.veldeza.supplier.novaengel.rest.ProductProperties;
import com.veldeza.supplier.novaengel.rest.Tags;
import com.veldeza.supplier.origin.OriginSupplier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NovaengelDriver extends SupplierDriver implements OriginSupplier {

    private static final Logger logger = LoggerFactory.getLogger(NovaengelDriver.class);
    /**
     * Defaults to a cache in the JVM temporary directory; setCacheService replaces it.
     */
    private CacheService cacheService = new CacheService();

    @Override
    protected Optional<OriginSupplier> _getOriginSupplier() {
        // The driver acts as its own origin supplier.
        return Optional.of(this);
    }

    @Override
    public String getOrigin(JSONObject params) {
        // Flags are checked in order, so onlyStockAndPrice wins over onlyImageUrl, and with
        // neither flag the full product CSV is built; every exception leaves wrapped in a
        // RuntimeException.
        if (params.optBoolean("onlyStockAndPrice", false)) {
            try {
                List<NovaengelStockProduct> items = getStockAndPrice(params);
                return getCSVForStockAndPrice(items).toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (params.optBoolean("onlyImageUrl", false)) {
            try {
                String cacheKey = "novaengel_imageurl_csv";
                Optional<CacheItem> cachedResource = cacheService.getCacheItem(cacheKey);
                // Expects ISO-8601 duration text such as PT30M; unparsable text falls back to one
                // hour.
                String cacheDurationAsString = params.optString("cacheDuration", "PT1H");
                Duration cacheDuration = null;
                try {
                    cacheDuration = Duration.parse(cacheDurationAsString);
                } catch (DateTimeParseException dtp) {
                    logger.error("error during parse of cacheDuration " + cacheDurationAsString + ". fallback to PT1H", dtp);
                    cacheDuration = Duration.ofHours(1);
                }
                // With no cache file, a header-only table is written at once, so later calls find
                // an entry dated now and do not start another rebuild inside the window. The real
                // table is then built in the background, and this call returns only the header.
                if (!cachedResource.isPresent()) {
                    String emptyCsv = generateImageCsv(new ArrayList<>());
                    cacheService.putCacheItem(cacheKey, new ByteArrayInputStream(emptyCsv.getBytes()));
                    putImageCsvOnCache(params, cacheKey);
                    return emptyCsv;
                }

                // Example: created at 10:00 and now 11:30 with PT1H gives toCheck 10:30, so the
                // entry is stale. The date is bumped before the rebuild starts so that calls
                // inside the next window do not launch more rebuilds, while this call still
                // returns the content from the stream opened above.
                LocalDateTime creationDate = cachedResource.get().getCreationDate();
                LocalDateTime toCheck = LocalDateTime.now().minus(cacheDuration);
                if (creationDate.isBefore(toCheck)) {
                    cacheService.updateCacheDate(cacheKey);
                    putImageCsvOnCache(params, cacheKey);
                }
                try (InputStream is = cachedResource.get().getIs()) {
                    String string = CharStreams.toString(new InputStreamReader(is));
                    // A header-only table has no URL to probe. Otherwise the first data row's url
                    // is fetched as a spot check for the whole table; if it fails, the cache is
                    // reset to header-only and rebuilt, and the header is returned.
                    if (!"id|url\n".equals(string)) {
                        // Splitting "id|url\n5|u\n" gives "id|url", "5|u" and "", so the second
                        // element is the first data row.
                        Iterator<String> split = Splitter.on('\n').split(string).iterator();

                        //skip header
                        split.next();
                        String secondLineAsString = split.next();
                        Iterator<String> secondLine = Splitter.on('|').split(secondLineAsString).iterator();
                        //skip id
                        secondLine.next();
                        String url = secondLine.next();
                        if (isUrlNotWorking(url)) {
                            String emptyCsv = generateImageCsv(new ArrayList<>());
                            cacheService.putCacheItem(cacheKey, new ByteArrayInputStream(emptyCsv.getBytes()));
                            putImageCsvOnCache(params, cacheKey);
                            return emptyCsv;
                        }
                    }
                    return string;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // The full product table is fetched on every call and never cached.
            List<NovaengelProduct> items = getProducts(params);
            return getCSV(items);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isUrlNotWorking(String imageUrl) {
        // A new HTTP client is created and closed per check. Any final status other than 200
        // counts as not working, and I/O or protocol errors are rethrown unchecked, which
        // getOrigin wraps again.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet getImage = new HttpGet(imageUrl);
            try (CloseableHttpResponse result = httpclient.execute(getImage)) {
                if (result.getStatusLine().getStatusCode() == 200) {
                    return false;
                }
                return true;
            }

        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two columns, id and url; an empty list yields just "id|url\n", the exact text getOrigin
     * compares against.
     */
    private String generateImageCsv(List<NovaengelProductImageUrl> items) {
        List<String> headers = Arrays.asList("id", "url");
        return generateCSV(headers, items, it -> toObjectArray(it));
    }

    private void putImageCsvOnCache(JSONObject params, String cacheKey) {
        // Login and the stock list load run on the calling thread, so credential and network
        // errors reach the caller. The per-product image lookups run afterwards on the pool, and
        // this method returns without waiting for them.
        long _startTime = System.currentTimeMillis();
        NovaengelRestClient restClient = newNovaengelRestClient();

        NovaengelRestClient.NovangerToken token = getToken(params, restClient);
        List<NovaengelStockProduct> items = restClient.getStockProducts(token);
        ExecutorService tp = newFixedThreadPool(6);
        AtomicInteger counter = new AtomicInteger();
        logger.info("putImageCsvOnCache found {} products", items.size());
        // This coordinating task holds one of the six pool threads while it waits in invokeAll, so
        // at most five image lookups run at once. The cache is written only when every lookup
        // succeeds; otherwise the previous entry stays. The pool is shut down in both cases.
        tp.execute(() -> {
            Collection<Callable<NovaengelProductImageUrl>> tasks = new ArrayList<>();
            for (NovaengelStockProduct it : items) {
                tasks.add(() -> {
                    String url = restClient.getProductImage(token, it.getId());
                    NovaengelProductImageUrl dto = new NovaengelProductImageUrl(it.getId(), url);
                    // The counter is shared across pool threads; progress is logged at products 0,
                    // 1000, 2000 and so on.
                    int x= counter.getAndIncrement();
                    if (x % 1000 == 0) {
                        logger.info("putImageCsvOnCache is at {} product", x);
                    }
                    return dto;
                });
            }

            try {
                List<Future<NovaengelProductImageUrl>> futureResults = tp.invokeAll(tasks);
                List<NovaengelProductImageUrl> results = new ArrayList<>(futureResults.size());
                for (Future<NovaengelProductImageUrl> fr : futureResults) {
                    // get rethrows any lookup's exception as ExecutionException, which abandons
                    // the whole table.
                    results.add(fr.get());
                }
                String csv = generateImageCsv(results);
                cacheService.putCacheItem(cacheKey, new ByteArrayInputStream(csv.getBytes()));
            } catch (InterruptedException | ExecutionException ie) {
                logger.error("Unable to generate imageCsv ", ie);
            }
            tp.shutdown();

            long _endTime = System.currentTimeMillis();
            // Integer division truncates, so 2999 ms logs as 2s.
            Long timeInSeconds = (_endTime - _startTime) / 1000;
            logger.info("putImageCsvOnCache: Time: {}s", timeInSeconds);
        });
    }

    /**
     * Overriding this lets a subclass supply a different client to every path that fetches data.
     */
    public NovaengelRestClient newNovaengelRestClient() {
        return new NovaengelRestClient();
    }

    /**
     * Pool creation goes through this method, so a subclass can supply its own executor.
     */
    protected ExecutorService newFixedThreadPool(int threads) {
        return Executors.newFixedThreadPool(threads);
    }

    /**
     * Header order must match toObjectArray(NovaengelProduct) position by position, because
     * generateCSV only checks that both have 35 entries. The items list is emptied as rows are
     * written.
     */
    public String getCSV(List<NovaengelProduct> items) {

        long _startTime = System.currentTimeMillis();
        List<String> headers = Arrays.asList("id", "price", "stock", "ean_1", "ean_2", "ean_3", "description",
                "setContent", "pvr", "brandId", "brandName", "gender", "family_1", "family_2", "family_3",
                "kgs", "ancho", "alto", "fondo", "iva", "fecha", "contenido", "gama", "itemId", "reference", "color",
                "grupoTag_1", "tag_1", "grupoTag_2", "tag_2", "grupoTag_3", "tag_3", "esOferta",
                "fechaFinalOferta",
                "attributes");
        String res = generateCSV(headers, items, it -> toObjectArray(it));
        long _endTime = System.currentTimeMillis();
        Long timeInSeconds = (_endTime - _startTime) / 1000;
        logger.info("generated csv for products: Time: {}s", timeInSeconds);

        return res;
    }

    private <T> String generateCSV(List<String> headers, List<T> items, Function<T, Object[]> f) {
        // Writes the header row, then one row per item, each ending in '\n'. A row whose array
        // length differs from the header count aborts with IllegalStateException. Each item is
        // removed from the caller's list once written, so the list must support iterator removal
        // and is empty afterwards.
        StringBuilder ret = new StringBuilder();
        final char rowSeparator = '\n';
        final char fieldSeparator = '|';

        Joiner fieldJoiner = Joiner.on(fieldSeparator);
        fieldJoiner.appendTo(ret, headers);
        ret.append(rowSeparator);

        Iterator<T> it = items.iterator();

        while (it.hasNext()) {
            T novaengelProduct = it.next();
            Object[] objectArray = f.apply(novaengelProduct);
            if (objectArray.length != headers.size()) {
                throw new IllegalStateException("headers size is " + headers.size() + " while object are " + objectArray.length);
            }
            // Nulls become empty fields, and String values are cleaned of separators before
            // joining.
            String[] stringArray = toStringArray(objectArray, fieldSeparator);

            fieldJoiner.appendTo(ret, stringArray);
            ret.append(rowSeparator);
            it.remove();
        }
        return ret.toString();
    }

    private String getCSVForStockAndPrice(List<NovaengelStockProduct> items) throws Exception {

        long _startTime = System.currentTimeMillis();

        List<String> headers = Arrays.asList("id", "price", "stock");
        String res = generateCSV(headers, items, it -> toObjectArray(it));
        long _endTime = System.currentTimeMillis();
        Long timeInSeconds = (_endTime - _startTime) / 1000;
        logger.info("generated csv for stockAndPrice: Time: {}s", timeInSeconds);
        return res;
    }

    private Object[] toObjectArray(NovaengelStockProduct it) {

        return new Object[]{it.getId(), it.getPrice(), it.getStock()};
    }

    private Object[] toObjectArray(NovaengelProductImageUrl it) {

        return new Object[]{it.getId(), it.getUrl()};
    }


    private String[] toStringArray(Object[] objectArray, char fieldSeparator) {
        // A null still fills its column as empty text. Only String values pass through
        // escapeSpecialCharacters; other types use toString unchanged. The attributes JSON is a
        // String, so it is escaped too.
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
        // Replaces the field separator, '\n' and '\r' with spaces so that no value can split a
        // field or a row: "a|b\nc" becomes "a b c". The change cannot be undone, so a '|' inside
        // an attribute value is lost the same way.
        String escapedData = data.replace(fieldSeparator, ' ').replace('\n', ' ').replace('\r', ' ');
        return escapedData;
    }


    private Object[] toObjectArray(NovaengelProduct it) {

        // Only the first three EANs, families and tags get their own columns, with empty text for
        // missing ones; the full lists appear only in the attributes JSON. The color column takes
        // the first property whose name is exactly "Color".
        return new Object[]{it.getId(), it.getPrice(), it.getStock(), it.getEans().stream().findFirst().orElse(""),
                it.getEans().stream().skip(1).findFirst().orElse(""), it.getEans().stream().skip(2).findFirst().orElse(""),
                it.getDescription(), it.getSetContent(), it.getPvr(), it.getBrandId(), it.getBrandName(),
                it.getGender(), it.getFamilies().stream().findFirst().orElse(""), it.getFamilies().stream().skip(1)
                .findFirst().orElse(""), it.getFamilies().stream().skip(2).findFirst().orElse(""),
                it.getKgs(), it.getAncho(), it.getAlto(), it.getFondo(), it.getIva(), it.getFecha(),
                it.getContenido(), it.getGama(), it.getItemId(), it.getReference(),
                it.getProperties().stream().filter(p -> "Color".equals(p.getName())).findFirst().map(ProductProperties::getValue).orElse(""),
                it.getTags().stream().findFirst().map(Tags::getGrupoTag).orElse(""),
                it.getTags().stream().findFirst().map(Tags::getTag).orElse(""),
                it.getTags().stream().skip(1).findFirst().map(Tags::getGrupoTag).orElse(""),
                it.getTags().stream().skip(1).findFirst().map(Tags::getTag).orElse(""),
                it.getTags().stream().skip(2).findFirst().map(Tags::getGrupoTag).orElse(""),
                it.getTags().stream().skip(2).findFirst().map(Tags::getTag).orElse(""),
                it.isEsOferta(), it.getFechaFinalOferta(),
                buildAttributes(it)};

    }

    /**
     * Pairs a list index with its element so that buildAttributes can name keys by position.
     */
    private static class CustomPair<T> {

        private final Integer key;
        private final T value;

        public CustomPair(Integer key, T value) {
            this.key = key;
            this.value = value;
        }

        public static <T> CustomPair<T> of(Integer key, T value) {
            return new CustomPair<>(key, value);
        }

        public Integer getFirst() {
            return key;
        }

        public T getSecond() {
            return value;
        }

    }

    private String buildAttributes(NovaengelProduct it) {

        try {
            Map<String, Object> map = new LinkedHashMap<>();
            IntStream.range(0, it.getEans().size()).mapToObj(i -> CustomPair.of(i, it.getEans().get(i))).forEach(p -> map.put("ean_" + p.getFirst(), p.getSecond()));
            IntStream.range(0, it.getFamilies().size()).mapToObj(i -> CustomPair.of(i, it.getFamilies().get(i))).forEach(p -> map.put("family_" + p.getFirst(), p.getSecond()));
            IntStream.range(0, it.getTags().size()).mapToObj(i -> CustomPair.of(i, it.getTags().get(i))).forEach(p -> {
                map.put("tag_" + p.getFirst(), p.getSecond().getTag());
                map.put("grupoTag_" + p.getFirst(), p.getSecond().getGrupoTag());
            });

            it.getProperties().stream().forEach(p -> {
                map.put(p.getName(), p.getValue());
            });

            map.put("width", it.getAncho());
            map.put("height", it.getAlto());
            map.put("depth", it.getFondo());
            map.put("setContent", it.getSetContent());

            map.put("contenido", it.getContenido());
            map.put("gama", it.getGama());
            map.put("esOferta", it.isEsOferta());
            map.put("fechaFinalOferta", it.getFechaFinalOferta());

            // A new mapper is built for every product row.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.findAndRegisterModules();
            objectMapper.setDateFormat(new StdDateFormat());
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException jpe) {
            logger.error("Error during json serialization of attributes", jpe);
            return "{}";
        }

    }

    private List<NovaengelProduct> getProducts(JSONObject params) throws Exception {

        // Unlike getToken, this path also requires locale_code. getString throws when that key is
        // absent, so the login call happens only after all three values are present.
        long _startTime = System.currentTimeMillis();

        NovaengelRestClient restClient = newNovaengelRestClient();

        String username = params.optString("username");
        String password = params.optString("password");
        String locale = params.getString("locale_code");
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("username is missing");
        }

        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("password is missing");
        }

        if (locale == null || locale.length() == 0) {
            throw new IllegalArgumentException("locale is missing");
        }

        logger.info("username[{}] locale[{}]", username, locale);
        NovaengelRestClient.NovangerToken token = restClient.login(username, password);
        List<NovaengelProduct> res = restClient.getProducts(token, locale);
        long _endTime = System.currentTimeMillis();
        Long timeInSeconds = (_endTime - _startTime) / 1000;
        logger.info("loaded {} products: Time: {}s", res.size(), timeInSeconds);

        return res;
    }

    private List<NovaengelStockProduct> getStockAndPrice(JSONObject params) {

        // Uses the same login path as the image rebuild; no locale is needed for stock and price.
        long _startTime = System.currentTimeMillis();

        NovaengelRestClient restClient = newNovaengelRestClient();

        NovaengelRestClient.NovangerToken token = getToken(params, restClient);

        List<NovaengelStockProduct> res = restClient.getStockProducts(token);
        long _endTime = System.currentTimeMillis();
        Long timeInSeconds = (_endTime - _startTime) / 1000;
        logger.info("loaded {} products: Time: {}s", res.size(), timeInSeconds);

        return res;
    }

    private NovaengelRestClient.NovangerToken getToken(JSONObject params, NovaengelRestClient restClient) {
        // Credentials are validated before any network call. optString gives empty text for a
        // missing key, so an absent value and a blank one both raise IllegalArgumentException.
        String username = params.optString("username");
        String password = params.optString("password");
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("username is missing");
        }

        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("password is missing");
        }

        logger.info("username[{}]", username);
        NovaengelRestClient.NovangerToken token = restClient.login(username, password);
        return token;
    }

    public void setCacheService(CacheService cacheService) {
        // Replaces the default cache, for example to point at another directory through
        // CacheService(String).
        this.cacheService = cacheService;
    }

}
