/*
 * Works out which channel condition a listing should use, and reports whether that value came from
 * the listing or from its product. StringResult pairs the chosen value with that source label and
 * compares both fields for equality.
 */
package com.veldeza.common.listing;

import com.google.common.base.Strings;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.product.ProductChannelCategory;

import java.util.Objects;

public class ListingService {

    /**
     * Holds a resolved value plus the label "listing" or "product" naming where it came from.
     * Tests can compare instances with equals.
     */
    public static class StringResult{
        final String result;
        final String source;

        public StringResult(String result, String source) {
            this.result = result;
            this.source = source;
        }

        public String getResult() {
            return result;
        }

        public String getSource() {
            return source;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof StringResult ext)) {
                return false;
            }
            return result.equals(ext.getResult())
                    && source.equals(ext.getSource());
        }

        @Override
        public int hashCode() {
            return Objects.hash(result,source);
        }

        @Override
        public String toString() {
            return "result:'"+result+"' source: '"+source+"'";
        }
    }

    /**
     * A locked, non-empty listing condition wins first. Otherwise the product's channel category
     * for the listing's shop supplies its condition code, and an empty code counts as missing. If
     * neither applies, the listing's own value is returned, even when null or empty. Example: lock
     * "channel_condition" with listing value "new" gives ("new","listing"). With no lock and a
     * product code "used" it gives ("used","product").
     */
    public StringResult getListingChannelCondition(ListingEntity l) throws BaseException {

        if (l.getFieldsLock().contains("channel_condition")
                && !Strings.isNullOrEmpty(l.getChannel_condition())) {
            return new StringResult(l.getChannel_condition(),"listing");
        }
        return l
                .getProduct()
                .getProductChannelCategories()
                .getProductChannelCategoryByShop(l.getShop())
                .map(ProductChannelCategory::getCondition_code)
                .map(Strings::emptyToNull)
                .map(productConditionCode->new StringResult(productConditionCode,"product"))
                .orElse(new StringResult(l.getChannel_condition(),"listing"));

    }

}
