/*
 * Pairs a listing with its product, both required to be non-null, and picks the condition value to
 * send to a marketplace.
 */
package com.veldeza.common.listing;

import com.google.common.base.Strings;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;

import java.util.function.Function;

public class ListingToBePublished {
    private final Listing listing;
    private final Product product;
    public ListingToBePublished(Listing listing, Product product) {
        if(listing==null){
            throw new IllegalArgumentException();
        }
        this.listing=listing;
        if(product==null){
            throw new IllegalArgumentException();
        }
        this.product=product;
    }
    /**
     * A non-empty listing channel condition is returned as it is. Otherwise the product's
     * condition code goes through the caller's mapper, so an empty listing value and product code
     * "NEW" yield whatever the mapper returns for "NEW".
     */
    public String getMarketplaceCondition(Function<String,String> mapProductCondition){
        if(Strings.isNullOrEmpty(listing.getChannel_condition())){
            return mapProductCondition.apply(product.getCondition_code());
        }
        return listing.getChannel_condition();
    }
}
