/*
 * Gathers four resource caches built on one REST client and logger, and forwards each lookup,
 * listing and deletion to the cache that owns that resource type. Lookups by name or composite key
 * go through the sub-caches' Guava loading caches, whose loaders pass a search filter and a
 * creation payload to the shared loadEntityFromPrestashop. The getAll methods fetch whole resource
 * lists and group them by name or key. Deletion is offered for manufacturers, product features and
 * feature values only.
 */
package com.veldeza.marketplace.prestashop.cache;

import com.veldeza.common.driver.DriverLogger;
import com.veldeza.marketplace.prestashop.PrestashopRestClient;
import com.veldeza.marketplace.prestashop.cache.PrestashopCategoryCache.Category;
import com.veldeza.marketplace.prestashop.cache.PrestashopCategoryCache.CategoryKey;
import com.veldeza.marketplace.prestashop.cache.PrestashopManufacturerCache.Manufacturer;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductFeatureCache.ProductFeature;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductFeatureCache.ProductFeatureValue;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductFeatureCache.ProductFeatureValueKey;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductOptionCache.ProductOption;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductOptionCache.ProductOptionValue;
import com.veldeza.marketplace.prestashop.cache.PrestashopProductOptionCache.ProductOptionValueKey;
import com.veldeza.marketplace.prestashop.cache.PrestashopResourceCache.ResourceDescriptor;

import java.util.List;
import java.util.Map;

public class PrestashopCache {

	private final PrestashopManufacturerCache manufacturerCache;
	private final PrestashopProductFeatureCache productFeatureCache;
	private final PrestashopProductOptionCache productOptionCache;
	private final PrestashopCategoryCache prestashopCategoryCache;

	/**
	 * All four sub-caches share the same client and logger but keep separate in-memory maps, so an
	 * entry loaded in one is never visible to another.
	 */
	public PrestashopCache(PrestashopRestClient restClient, DriverLogger driverLogger) {
		this.manufacturerCache = new PrestashopManufacturerCache(restClient,driverLogger);
		this.productFeatureCache = new PrestashopProductFeatureCache(restClient,driverLogger);
		this.productOptionCache = new PrestashopProductOptionCache(restClient,driverLogger);
		this.prestashopCategoryCache = new PrestashopCategoryCache(restClient,driverLogger);
	}

	// ###################### manufacturer ###################

	public Manufacturer getManufacturerByName(String name) {
		// A blank name returns a placeholder with id 0, without a request and without entering the
		// cache.
		return manufacturerCache.getManufacturerByName(name);
	}

	// ###################### product feature ###################

	public ProductFeature getProductFeatureByName(String name) {
		return productFeatureCache.getProductFeatureByName(name);
	}

	// ###################### product feature value ###################

	public ProductFeatureValue getFeatureValueByFeatureIdAndName(int id_feature, String attributeValue) {
		// A blank value throws IllegalArgumentException; otherwise the pair (id_feature, value) is
		// the cache key, so the same text under two features gives two separate entries.
		return productFeatureCache.getFeatureValueByFeatureIdAndName(id_feature, attributeValue);
	}

	// ##################### list of resourses ###################

	public Map<String, List<ProductFeature>> getAllFeatures() {
		// Grouped by localized name, so a list with more than one element means several features
		// share that name.
		return productFeatureCache.getAllFeatures();
	}

	public Map<String, List<Manufacturer>> getAllManufacturer() {
		return manufacturerCache.getAllManufacturer();
	}

	public Map<ProductFeatureValueKey, List<ProductFeatureValue>> getAllFeatureValue() {
		return productFeatureCache.getAllFeatureValue();
	}

	// ##################### product option ###################

	public ProductOption getProductOptionByName(String name) {
		// A blank name returns a placeholder with id 0 that is never cached.
		return productOptionCache.getProductOptionByName(name);
	}

	// ##################### product option value ###################

	public ProductOptionValue getOptionValueByOptionIdAndName(int id_attribute_group, String attributeValue) {
		return productOptionCache.getOptionValueByOptionIdAndName(id_attribute_group, attributeValue);
	}

	// ##################### category ###################

	public <T> List<T> getAllResource(ResourceDescriptor<T> resourceDescriptor) {
		// The listing method comes from the shared base class and takes the descriptor as an
		// argument, so calling it through the option cache can list any resource type.
		return productOptionCache.getAllResource(resourceDescriptor);
	}

	public Category getCategoryByParentIdAndName(int id_parent, String categoryName) {
		// A blank categoryName throws IllegalArgumentException; the key is parent id plus name, so
		// one name under two parents is looked up twice.
		return prestashopCategoryCache.getCategoryByParentIdAndName(id_parent, categoryName);
	}

	public Map<CategoryKey, List<Category>> getAllCategory() {
		return prestashopCategoryCache.getAllCategory();
	}

	public Map<String, List<ProductOption>> getAllOption() {
		return productOptionCache.getAllOption();
	}

	public Map<ProductOptionValueKey, List<ProductOptionValue>> getAllOptionValue() {
		return productOptionCache.getAllOptionValue();
	}

	// ##################### delete ###################

	public void delete(Manufacturer resource) {
		// Sends a DELETE for the resource id, then evicts every cached name entry that resolved to
		// that id.
		manufacturerCache.delete(resource);

	}

	public void delete(ProductFeature resource) {
		productFeatureCache.delete(resource);

	}

	public void delete(ProductFeatureValue resource) {
		productFeatureCache.delete(resource);

	}

}
