/*
 * Collects the full product list in memory. After login and the stock call it fetches each stock
 * entry's details in order, one request at a time, and keeps only products whose item field is
 * non-blank.
 */
package com.veldeza.supplier.italjapan;

import com.veldeza.supplier.italjapan.rest.ItaljapanProduct;
import com.veldeza.supplier.italjapan.rest.ItaljapanRestClient;
import com.veldeza.supplier.italjapan.rest.ItaljapanStockProduct;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

class ProductsSupplier extends BaseProductsWalker implements Supplier<List<ItaljapanProduct>> {

    public ProductsSupplier(ItaljapanRestClient restClient, JSONObject params) {
        super(restClient, params);
    }

    @Override
    public List<ItaljapanProduct> get() {
        UserAndPassword userAndPassword = getUserAndPassword();
        List<ItaljapanStockProduct> stock = getStock(userAndPassword);
        // A product call that fails after its single retry aborts the whole list, and nothing
        // fetched so far is returned.
        return stock.stream()
                .map((stockProduct) -> getItaljapanProduct(userAndPassword, stockProduct))
                .filter((product -> StringUtils.isNotBlank(product.getItem())))
                .collect(Collectors.toList());
    }

}
