/*
 * Groups the order bundles of one supplier with a country lookup map. The constructor checks that
 * the supplier id is positive and that the list and map are non-null.
 */
package com.veldeza.supplier;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class OrdersBundleSupplier {

    private final Long supplierId;
    private final List<OrderBundleSupplier> orderBundles;
    private final Map<String, String> countries_iso_2;

    public OrdersBundleSupplier(Long supplierId, List<OrderBundleSupplier> orderBundles,
                                Map<String, String> countries_iso_2) {

        // Null, zero or negative ids make checkArgument throw IllegalArgumentException, so any
        // built instance has a positive supplier id. A null list or map makes checkNotNull throw
        // NullPointerException.
        final Function<Long, Boolean> DEFAULT_LONG_VALIDATOR = aLong -> aLong != null && aLong > 0;
        checkArgument(DEFAULT_LONG_VALIDATOR.apply(supplierId));
        this.supplierId = supplierId;

        checkNotNull(orderBundles);
        this.orderBundles = orderBundles;

        checkNotNull(countries_iso_2);
        this.countries_iso_2 = countries_iso_2;
    }

    public Long getSupplierId() {
        return supplierId;
    }


    public Map<String, String> getCountries_iso_2() {
        return countries_iso_2;
    }

    public List<OrderBundleSupplier> getOrderBundles() {
        return orderBundles;
    }

}
