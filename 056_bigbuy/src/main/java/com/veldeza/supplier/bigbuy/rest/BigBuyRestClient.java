package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.supplier.bigbuy.rest.model.BigBuyAttributeGroup;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyAttributeLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductCategory;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductImages;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductInformationLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductStock;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductVariation;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyVariation;

import java.util.List;

/**
 * Client for the BigBuy REST catalogue; methods that take lng return texts in that language.
 */
public interface BigBuyRestClient {

    List<BigBuyProductCategory> getProductsCategories();

    /**
     * @param lng the language iso code
     * @return a List of BigBuyAttributeLite object
     */
    List<BigBuyAttributeLite> getAttributes(String lng);

    List<BigBuyVariation> getVariations();

    List<BigBuyProductVariation> getProductsVariations();

    List<BigBuyProductInformationLite> getProductsInformationLite(String lng);

    List<BigBuyProductLite> getProductsLite();

    /**
     * @param idCategory the category ID to load products for
     * @param lng        the language iso code
     * @return list of BigBuyProductCsv
     */
    List<BigBuyProductCsv> loadProductsForCategory(int idCategory, String lng);

    List<BigBuyProductImages> getProductsImages();

    List<BigBuyAttributeGroup> getAttributeGroups(String lng);

    /**
     * Stock per variation, in the same shape as product stock, so both can be written through
     * BigBuyProductStockCsv.
     */
    List<BigBuyProductStock> getProductsVariationsStock();

    List<BigBuyProductStock> getProductsStock();
}
