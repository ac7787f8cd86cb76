/*
 * Wraps a non-null Product and derives views of its stored data when they are first asked for. The
 * field lock list is parsed from a comma-separated string, and the channel categories are bound
 * from the product's JSON tree. Each is computed once and cached in a field. The other getters
 * pass product values straight through, and a shipping price is picked by an index from 1 to 6.
 */
package com.veldeza.common.product;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.veldeza.common.model.db.company.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProductEntity {

	private final Product product;

	public ProductEntity(Product product) {
		Preconditions.checkNotNull(product);

		this.product = product;

	}

	private java.util.List<String> fieldsLock = null;

	public List<String> getFieldsLock() {
		if (this.fieldsLock == null) {
			if (this.product.getFields_lock() != null) {
				// Spaces are removed before splitting, so " a, b" gives ["a","b"] and an empty
				// string gives [""]. The Arrays.asList result is fixed-size, so callers cannot add
				// or remove entries.
				this.fieldsLock = Arrays.asList(this.product.getFields_lock().replaceAll(" ", "").split(","));
			} else {
				fieldsLock = Collections.emptyList();
			}
		}
		return fieldsLock;
	}
	
	private ProductChannelCategories productChannelCategories;

	public ProductChannelCategories getProductChannelCategories() {
		if (this.productChannelCategories == null) {
			try {
				this.productChannelCategories = new ObjectMapper()
						.treeToValue(this.product.getChannel_categories(), ProductChannelCategories.class);
				// A null tree or JSON null binds to null, so an empty holder is put in its place
				// and callers never receive null.
				if (this.productChannelCategories==null) {
					this.productChannelCategories = new ProductChannelCategories();
				}
			} catch (JsonProcessingException jpe) {
				// A malformed tree is rethrown unchecked with the product id and the raw JSON, so
				// the error does not have to be declared up the call chain.
				throw new RuntimeException("error reading product " + this.product.getId() + " channel categories "
						+ this.product.getChannel_categories().toString() + " as json", jpe);
			}
		}
		return this.productChannelCategories;
	}

	public Long getCatalog() {
		return this.product.getCatalog();		
	}

	public Product getProduct() {
		return this.product;
	}

	/**
	 * An index outside 1 to 6, such as 0 or 7, returns null rather than throwing.
	 */
	public Double getNthPriceShipping(int i) {
		if (i==1) {
			return this.product.getPrice_shipping1();
		}
		if (i==2) {
			return this.product.getPrice_shipping2();
		}
		if (i==3) {
			return this.product.getPrice_shipping3();
		}
		if (i==4) {
			return this.product.getPrice_shipping4();
		}
		if (i==5) {
			return this.product.getPrice_shipping5();
		}
		if (i==6) {
			return this.product.getPrice_shipping6();
		}
		return null;
	}

	public String getCatalog_category1() {
		return this.product.getCatalog_category1();
	}

	public String getCatalog_category2() {
		return this.product.getCatalog_category2();
	}

	public String getCatalog_category3() {
		return this.product.getCatalog_category3();
	}

	public String getSku() {
		return this.product.getSku();
	}
}
