/*
 * CSV row for a product without variations: the product itself supplies SKU, prices, EAN13 and
 * dimensions, its own weight is used, and the four attribute columns stay blank.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.supplier.bigbuy.rest.model.BigBuyCommonInfo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class BigBuyProductCsvImpl extends BigBuyProductCsv {

    public BigBuyProductCsvImpl(BigBuyProductAggregate bigBuyProductAggregate, Integer quantity) {
        super(bigBuyProductAggregate, quantity);
    }

    @Override
    protected BigBuyCommonInfo getBigBuyCommonInfo() {
        return super.getProductLite();
    }

    @Override
    protected List<String> getAttributes() {
        // Four empty strings cover the indices 0 to 3 that toCsvArray reads.
        return Arrays.asList("", "", "", "");
    }

    @Override
    protected BigDecimal getWeight() {
        return getProductLite().getWeight();
    }
}
