/*
 * Downloads a supplier catalogue from a REST server and turns it into a pipe-separated text
 * export. getOrigin obtains one token and pages through all products. It then asks for stock in
 * two passes, first by product id for single-variant products and then by variant id for
 * multivariant ones, and merges both passes into one map keyed by id. convertToCSV writes one row
 * per product, with getPrice, getBarcode, getAttributes and getVariations filling the derived
 * columns. The APIServer instance is created once in the constructor and shared by every request.
 */
package com.veldeza.supplier.cassanova;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.cassanova.enums.BarcodeFormatEnum;
import com.veldeza.supplier.cassanova.rest.APIServer;
import com.veldeza.supplier.cassanova.rest.Attribute;
import com.veldeza.supplier.cassanova.rest.Barcode;
import com.veldeza.supplier.cassanova.rest.Price;
import com.veldeza.supplier.cassanova.rest.Product;
import com.veldeza.supplier.cassanova.rest.ProductVariant;
import com.veldeza.supplier.cassanova.rest.ProductsResponse;
import com.veldeza.supplier.cassanova.rest.RequestParameters;
import com.veldeza.supplier.cassanova.rest.Stock;
import com.veldeza.supplier.cassanova.rest.StockResponse;
import com.veldeza.supplier.cassanova.rest.TokenResponse;
import com.veldeza.supplier.origin.OriginSupplier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassanovaDriver extends SupplierDriver implements OriginSupplier {
    private static final Logger logger = LoggerFactory.getLogger(CassanovaDriver.class);

    private APIServer server;

    public CassanovaDriver() throws Exception {
        server = new APIServer();
    }

    @Override
    protected Optional<OriginSupplier> _getOriginSupplier() {
        // The driver serves as its own origin supplier, so the base class reaches getOrigin on
        // this same instance.
        return Optional.of(this);
    }

    @Override
    public String getOrigin(JSONObject params) {
        try {
            // The value stored under the username key is sent as the API key when requesting the
            // access token.
            String apiKey=params.optString("username");

            // The token is fetched once and used for every product and stock request of this run.
            TokenResponse token=server.getToken(apiKey);
            long _startTime = System.currentTimeMillis();
            RequestParameters requestParams=new RequestParameters();
            requestParams.setToken(token.getAccessToken());
            requestParams.setLimit(100);
            Integer totalRead=0;
            Integer totalCount=0;
            Map<String,Product> products=new HashMap<>();
            // Each page starts at the count read so far. With a total of 250 the starts are 0, 100
            // and 200, and the loop ends once 250 are read. An empty page ends the loop early, so
            // the export then holds only what was read up to that point.
            do {
                requestParams.setStart(totalRead);
                ProductsResponse response = server.getProducts(requestParams);
                if (response.getProducts().size() == 0) {
                    // error!
                    logger.error("Cassanova get products: zero products downloaded");
                    break;
                }

                totalCount = response.getTotalCount();
                response.getProducts().forEach(p -> {
                    // When the same id comes back twice, the first copy is kept and the later one
                    // is only logged.
                    if (products.containsKey(p.getId())) {
                        logger.error("Cassanova product {} already downloaded", p.getId());
                    } else {
                        products.put(p.getId(), p);
                    }
                });

                totalRead += response.getProducts().size();

            } while (totalRead < totalCount);
            long _endTime = System.currentTimeMillis();
            logger.info("downloading products time: {}s", ((_endTime - _startTime) / 1000));

            _startTime = System.currentTimeMillis();
            // mappa sales point da verificare
            Map<Long, List<String>> mapProductPerSalesPoint = products.values().stream()
                    .filter(p -> !p.getMultivariant() && p.getIdSalesPoint() != null)
                    .collect(Collectors.groupingBy(Product::getIdSalesPoint, Collectors.mapping(Product::getId, Collectors.toList())));

            // chiamo stock con filtro id product
            Map<String, Stock> stocks = getStockQuantity(mapProductPerSalesPoint, token.getAccessToken(), true);

            // mappa sales point da verificare per le varianti
            mapProductPerSalesPoint = mapVariantIdsByStock(products.values());
            // chiamo stock con filtro id product variant
            stocks.putAll(getStockQuantity(mapProductPerSalesPoint, token.getAccessToken(), false));
            _endTime = System.currentTimeMillis();
            logger.info("downloading product quantities time: {}s", ((_endTime - _startTime) / 1000));

            // creo csv!
            return convertToCSV(new ArrayList<>(products.values()),stocks);
        } catch (Exception e) {
            // Any failure, including a missing category or department tax in convertToCSV, is
            // rethrown unchecked, and no partial export is returned.
            throw new RuntimeException(e);
        }
    }

    /**
     * Groups the variant ids of multivariant products by the sales point to query. It takes each
     * attribute's option sales point when one is set, and the product's otherwise. A variant id is
     * added once per attribute, so a variant with two attributes lands twice, in one list or in
     * two. Variants without attributes are never added and so get no stock.
     */
    private Map<Long,List<String>> mapVariantIdsByStock(Collection<Product> products) {
        Map<Long,List<String>> variants=new HashMap<>();
        for (Product p : products) {
            if (p.getMultivariant() && p.getVariants()!=null) {
                p.getVariants().forEach(v -> {
                    if (v.getAttributes()!=null)
                    v.getAttributes().forEach(a -> {
                        Long idSalesPoint = p.getIdSalesPoint();
                        if (a.getOption() != null && a.getOption().getIdSalesPoint() != null) {
                            idSalesPoint = a.getOption().getIdSalesPoint();
                        }
                        if (idSalesPoint != null) {
                            if (!variants.containsKey(idSalesPoint)) {
                                variants.put(idSalesPoint, new ArrayList<>());
                            }
                            variants.get(idSalesPoint).add(v.getId());
                        }
                    });
                });
            }
        }

        return variants;
    }

    /**
     * Queries stock per sales point in batches of up to 50 ids. It filters by product id when
     * product is true and by variant id otherwise, and keys the result by the same kind of id.
     * With 120 ids the batches are ids 0-49, 50-99 and 100-119. Both callers build only non-empty
     * lists, so each sales point costs at least one request.
     */
    private Map<String,Stock> getStockQuantity(Map<Long,List<String>> mapProductPerSalesPoint,String token, boolean product) throws Exception {
        Map<String,Stock> stocks=new HashMap<>();
        // One parameter object is reused for every request. Within a call only one of the two id
        // filters is ever set.
        RequestParameters requestParams=new RequestParameters();
        requestParams.setToken(token);
        requestParams.setStart(0);
        requestParams.setLimit(50);
        Integer totalRead=0;
        Integer totalCount=0;
        for(Long idSalesPont:mapProductPerSalesPoint.keySet()){
            requestParams.setIdSalesPoint(idSalesPont);
            List<String> productIds=mapProductPerSalesPoint.get(idSalesPont);
            // The counters restart for each sales point, since each one has its own id list.
            totalRead = 0;
            totalCount = productIds.size();
            do {

                // The window advances by the batch size, not by the number of stocks returned, so
                // ids without a stock record do not make batches overlap.
                List<String> sublistIds=productIds.subList(totalRead,Math.min(totalRead+requestParams.getLimit(),totalCount));
                totalRead+=sublistIds.size();

                if (product) {
                    requestParams.setIdProduct(sublistIds);
                } else {
                    requestParams.setIdProductVariant(sublistIds);
                }
                StockResponse response = server.getStock(requestParams);
                if (response.getStocks().size()==0) {
                    // error!
                    logger.error("Cassanova get stocks: zero stocks downloaded");
                    // An empty response skips only this batch. The remaining batches are still queried.
                }

                response.getStocks().forEach(s -> {
                    String id=product?s.getIdProduct():s.getIdProductVariant();
                    // For a repeated id, such as a variant queried twice, the first stock record
                    // is kept and later ones are only logged.
                    if (stocks.containsKey(id)) {
                        logger.error("Cassanova stock {} already downloaded", id);
                    } else {
                        stocks.put(id, s);
                    }
                });

            } while (totalRead<totalCount);
        }
        return stocks;
    }

    /**
     * Builds the header row of 20 pipe-joined column names, ending in a newline. Its order must
     * match the value list in convertToCSV.
     */
    public String getHeaders() {
        List<String> headers= Arrays.asList(
                "idProduct"
                ,"description"
                ,"category"
                ,"price"
                ,"cost"
                ,"vat_perc"
                ,"barcode"
                ,"product_quantity"
                ,"url_image1"
                ,"url_image2"
                ,"url_image3"
                ,"url_image4"
                ,"url_image5"
                ,"url_image6"
                ,"url_image7"
                ,"url_image8"
                ,"url_image9"
                ,"extra1"
                ,"attributes"
                ,"variations"
        );
        return headers.stream().collect(Collectors.joining("|"))+"\n";
    }

    private String convertToCSV(List<Product> products, Map<String, Stock> stocks) throws Exception {
        StringBuilder builder = new StringBuilder();
        String separator = "|";
        builder.append(getHeaders());
        long _startTime = System.currentTimeMillis();
        // Rows follow the order of the given list, which getOrigin builds from HashMap values, so
        // row order is not fixed between runs.
        for(Product p:products){
            // Only the first nine image URLs fill the nine image columns, and missing slots become
            // empty strings.
            List<String> urlImages=Optional.ofNullable(p.getImages()).orElseGet(()->Collections.emptyList()).stream()
                    .map(pi->pi.getImageUrl()).collect(Collectors.toList());
            // Values follow the getHeaders order. Price uses the product's own sales point, and
            // cost is the first non-null cost. Quantity is empty when no stock record or quantity
            // exists, and product-level stock is fetched only for single-variant products.
            // Category and department tax are read without null checks, so a missing one raises an
            // exception that ends the whole export.
            List<String> values= Arrays.asList(
                    p.getId()
                    ,p.getDescription()
                    ,p.getCategory().getDescription()
                    ,getPrice(p.getPrices(),p.getIdSalesPoint()).toString()
                    ,Optional.ofNullable(p.getCosts()).orElseGet(()->Collections.emptyList()).stream()
                    .filter(o->o.getCost() != null)
                    .map(o -> o.getCost().toString())
                    .findFirst()
                    .orElse("")
                    ,p.getDepartment().getTax().getRate().toString()
                    ,getBarcode(p.getBarcodes())
                    ,Optional.ofNullable(stocks.get(p.getId()))
                    .filter(s->s.getQuantity()!=null)
                    .map(s->s.getQuantity().toString()).orElse("")
                    ,urlImages.stream().findFirst().orElse("")
                    ,urlImages.stream().skip(1).findFirst().orElse("")
                    ,urlImages.stream().skip(2).findFirst().orElse("")
                    ,urlImages.stream().skip(3).findFirst().orElse("")
                    ,urlImages.stream().skip(4).findFirst().orElse("")
                    ,urlImages.stream().skip(5).findFirst().orElse("")
                    ,urlImages.stream().skip(6).findFirst().orElse("")
                    ,urlImages.stream().skip(7).findFirst().orElse("")
                    ,urlImages.stream().skip(8).findFirst().orElse("")
                    ,Optional.ofNullable(p.getTags()).orElseGet(()->Collections.emptyList())
                            .stream()
                            .collect(Collectors.joining(","))
                    ,getAttributes(p)
                    ,getVariations(p,stocks)
            );
            builder.append( values.stream().collect(Collectors.joining(separator))+"\n");
        }
        long _endTime = System.currentTimeMillis();
        logger.info("building CSV time: {}s", ((_endTime - _startTime) / 1000));
        return builder.toString();
    }

    /**
     * Returns the first non-null price whose sales point equals idSalesPoint, where null matches
     * only null, and zero otherwise. For sales point 7 and prices [(none, 5), (7, 6)] the result
     * is 6. For a null sales point it would be 5.
     */
    private BigDecimal getPrice(List<Price> prices, Long idSalesPoint) {
        return Optional.ofNullable(prices).orElseGet(()->Collections.emptyList())
                .stream()
                .filter(o->
                        o.getValue()!=null &&
                        ((idSalesPoint==null && o.getIdSalesPoint()==null)||
                        (o.getIdSalesPoint()!=null && o.getIdSalesPoint().equals(idSalesPoint)))
                )
                .map(c -> c.getValue())
                .findFirst().orElse(BigDecimal.ZERO);
    }

    /**
     * Picks the first EAN13 barcode with a non-blank value. Other formats are ignored, and no
     * match gives an empty string.
     */
    private String getBarcode(List<Barcode> barcodes) {
        return Optional.ofNullable(barcodes).orElseGet(()->Collections.emptyList())
                .stream()
                .filter(b->
                        BarcodeFormatEnum.EAN13.equals(b.getFormat()) &&
                                !StringUtils.isBlank(b.getValue())
                )
                .findFirst()
                .map(Barcode::getValue)
                .orElse("");
    }

    /**
     * Serialises the product attributes as a JSON object mapping option description to
     * comma-joined values. Keys come in position order, because the LinkedHashMap keeps insertion
     * order. Two attributes with the same description keep the later one's values. Any failure,
     * such as a null position or option, is logged and yields an empty column instead of failing
     * the export.
     */
    private String getAttributes(Product p) {
        try {
            Map<String, Object> attributes = new LinkedHashMap<>();
            if (p.getAttributes()!=null) {
                p.getAttributes().stream()
                        .sorted(Comparator.comparing(Attribute::getPosition))
                        .forEach(a -> {
                            attributes.put(a.getOption().getDescription(),
                                    a.getValues().stream()
                                            .map(av -> av.getValue().getValue())
                                            .collect(Collectors.joining(","))
                            );
                        });
            }

            return new ObjectMapper().writeValueAsString(attributes);
        } catch (Exception ex) {
            logger.error("error converting attributes");
            return "";
        }
    }

    /**
     * Builds one ProductVariation per variant of a multivariant product and encodes the list with
     * ProductVariation.unparseVariations. Other products produce the encoding of an empty list.
     * Any failure, such as a multivariant product with no variant list, gives an empty column.
     */
    private String getVariations(Product p, Map<String, Stock> stocks) {
        try {
            List<ProductVariation> variations=new ArrayList<>();
            if (p.getMultivariant()) {
                for(ProductVariant v:p.getVariants()) {
                    ProductVariation pv = new ProductVariation();

                    // The sales point used for pricing comes from the first attribute option that
                    // names one, else from the product. mapVariantIdsByStock instead uses each
                    // attribute's own sales point, so the two can differ for a variant whose
                    // attributes name several.
                    Long idSalesPoint=p.getIdSalesPoint();
                    if (v.getAttributes()!=null) {
                        idSalesPoint = v.getAttributes().stream()
                                .filter(a -> a.getOption() != null && a.getOption().getIdSalesPoint() != null)
                                .map(a -> a.getOption().getIdSalesPoint())
                                .findFirst()
                                .orElse(idSalesPoint);
                    }

                    pv.setPrice(getPrice(v.getPrices(),idSalesPoint).doubleValue());
                    pv.setEan(getBarcode(v.getBarcodes()));
                    pv.setTitle(v.getDescription());
                    // Quantity comes from the variant-pass stock entry and is truncated to an int,
                    // so 2.7 becomes 2. A missing record gives 0.
                    pv.setQuantity(Optional.ofNullable(stocks.get(v.getId()))
                            .filter(s->s.getQuantity()!=null)
                            .map(s->s.getQuantity()).orElse(BigDecimal.ZERO).intValue());
                    HashMap<String,String> attributes=new HashMap<>();
                    pv.setAttributes(attributes);
                    Optional.ofNullable(v.getAttributes()).orElseGet(()->Collections.emptyList()).stream()
                            .forEach(a->{
                                // Each attribute maps its option description to its single value,
                                // and a repeated description keeps the last value.
                                attributes.put(a.getOption().getDescription(),a.getValue().getValue());
                            });

                    variations.add(pv);
                }
            }
            return ProductVariation.unparseVariations(variations);
        } catch (Exception ex) {
            logger.error("error converting variations");
            return "";
        }
    }

}
