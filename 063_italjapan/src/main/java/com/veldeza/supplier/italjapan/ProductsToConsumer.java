/*
 * Runs the same login, stock and per-product walk as ProductsSupplier, but hands each product with
 * a non-blank item to a consumer as soon as it is fetched, so nothing is collected.
 */
package com.veldeza.supplier.italjapan;

import com.veldeza.supplier.italjapan.rest.ItaljapanProduct;
import com.veldeza.supplier.italjapan.rest.ItaljapanRestClient;
import com.veldeza.supplier.italjapan.rest.ItaljapanStockProduct;

import java.io.IOException;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

class ProductsToConsumer extends BaseProductsWalker {
    public ProductsToConsumer(ItaljapanRestClient restClient, JSONObject params) {
        super(restClient, params);
    }

    /**
     * The consumer runs on the calling thread, in stock order; products already passed to it stay
     * delivered if a later step throws.
     */
    public void consume(Pipe.SinkChannel sink, Consumer<ItaljapanProduct> streamer) throws IOException {
        try {
            UserAndPassword userAndPassword = getUserAndPassword();
            List<ItaljapanStockProduct> stock = getStock(userAndPassword);
            stock.stream()
                    .map((stockProduct) -> getItaljapanProduct(userAndPassword, stockProduct))
                    .filter((product -> StringUtils.isNotBlank(product.getItem())))
                    .forEach(streamer::accept);
        } finally {
            // Closing the sink marks end of stream for the reader; it also runs if the login, the
            // stock call or any product step throws.
            sink.close();
        }

    }

}
