/*
 * Getters shared by product types, implemented by BigBuyProductLite, so code can read the id,
 * codes, prices and dimensions without knowing the concrete class.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import java.math.BigDecimal;

public interface BigBuyCommonInfo {
    public int getId();

    public String getSku();

    public String getEan13();

    public BigDecimal getWholesalePrice();

    public BigDecimal getRetailPrice();

    public BigDecimal getWidth();

    public BigDecimal getHeight();

    public BigDecimal getDepth();

    public BigDecimal getInShopsPrice();

}
