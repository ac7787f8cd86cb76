/*
 * CSV row for one product variation: SKU, prices, EAN13, dimensions and attribute values come from
 * the variation aggregate, while name, description, categories, images, dates and tax rate still
 * come from the parent product aggregate. The weight column combines the parent product weight
 * with the variation's extra weight.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.supplier.bigbuy.rest.model.BigBuyCommonInfo;

import java.math.BigDecimal;
import java.util.List;

public class BigBuyProductCsvVariationImpl extends BigBuyProductCsv {

    private BigBuyProductVariationAggregate bigBuyProductVariationAggregate;

    public BigBuyProductCsvVariationImpl(BigBuyProductAggregate bigBuyProductAggregate,
            BigBuyProductVariationAggregate bigBuyProductVariationAggregate, Integer quantity) {
        super(bigBuyProductAggregate, quantity);
        this.bigBuyProductVariationAggregate = bigBuyProductVariationAggregate;
    }

    @Override
    protected BigBuyCommonInfo getBigBuyCommonInfo() {
        return bigBuyProductVariationAggregate.getProductVariation();
    }

    @Override
    protected List<String> getAttributes() {
        // The variation aggregate rejects lists shorter than four, which covers the indices
        // toCsvArray reads.
        return bigBuyProductVariationAggregate.getAttributes();
    }

    @Override
    protected BigDecimal getWeight() {
        BigDecimal weight = getProductLite().getWeight();
        BigDecimal extraWeight = bigBuyProductVariationAggregate.getProductVariation().getExtraWeight();
        if(weight.equals(extraWeight)) {
            return weight;
        } else {
            return weight.add(extraWeight);
        }
    }
}
