/*
 * Bundles the four pieces that describe one product and refuses to build unless each piece is
 * present and the category list is within bounds; the getters hand back the stored references.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductCategory;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductImages;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductInformationLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductLite;

import java.util.List;

public class BigBuyProductAggregate {
		
		private BigBuyProductLite productLite;
		private BigBuyProductInformationLite productInformationLite;
		private List<BigBuyProductCategory> categories;
		private BigBuyProductImages productImages;

		/**
		 * productLite is checked first because the category error message reads its SKU. One to
		 * three categories are accepted; null, empty or more than three throw
		 * IllegalArgumentException, e.g. four categories fails with the product's SKU in the
		 * message. The list is stored as passed, not copied.
		 */
		public BigBuyProductAggregate(BigBuyProductLite productLite, BigBuyProductInformationLite productInformationLite, List<BigBuyProductCategory> categories, BigBuyProductImages productImages) {
			if(productLite==null)
				throw new IllegalArgumentException("productLite cannot be null");
			if(productInformationLite==null)
				throw new IllegalArgumentException("productInformationLite cannot be null");
			
			if(categories == null || categories.isEmpty() || categories.size() > 3) {
				throw new IllegalArgumentException("error for product "+productLite.getSku()+": categories arcannot be null or empty or of size different of 3");
			}
			if(productImages == null)
				throw new IllegalArgumentException("productImages cannot be null");
				
			this.productLite=productLite;
			this.productInformationLite=productInformationLite;
			this.categories=categories;
			this.productImages=productImages;
		}

		public BigBuyProductLite getProductLite() {
			return productLite;
		}

		public BigBuyProductImages getProductImages() {
			return productImages;
		}

		public BigBuyProductInformationLite getProductInformationLite() {
			return productInformationLite;
		}

		public List<BigBuyProductCategory> getCategories() {
			return categories;
		}

	}
