/*
 * Resolves product features by name and feature values by (feature id, value), each through its
 * own Guava LoadingCache that is filled on demand by loadEntityFromPrestashop. A value key carries
 * the numeric feature id, so callers resolve the feature first and pass its id to
 * getFeatureValueByFeatureIdAndName. Listing methods fetch whole resource sets and group them by
 * name or key, and the delete methods send a DELETE, then evict matching entries from the
 * corresponding cache.
 */
package com.veldeza.marketplace.prestashop.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.marketplace.prestashop.PrestashopRestClient;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class PrestashopProductFeatureCache extends PrestashopResourceCache {

	public PrestashopProductFeatureCache(PrestashopRestClient restClient, DriverLogger driverLogger) {
		super(restClient,driverLogger);
	}

	// ##################### product feature ###################
	public record ProductFeature(Integer id, String name) {}

	/**
	 * This descriptor does not override getSearchDisplay, so listings use the base class default
	 * for it.
	 */
	ResourceDescriptor<ProductFeature> productFeatureResourceDesc = new ResourceDescriptor<ProductFeature>("product_features", "product_feature") {

		@Override
		public ProductFeature create(JSONObject json) {
			int id = json.getInt("id");
			// The name is a localized object; extractLanguage reduces it to the single string used
			// for cache keys and grouping.
			String name = super.extractLanguage(json.getJSONObject("name"));
			return new ProductFeature(id, name);
		}
	};

	private LoadingCache<String, ProductFeature> productFeatureCache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(this::loadProductFeatureByName));

	public ProductFeature getProductFeatureByName(String name) {
		// Blank names short-circuit to ProductFeature(0, name) and are neither sent nor cached.
		if(name.trim().isEmpty()) {
			return new ProductFeature(0, name);
		}
		return productFeatureCache.getUnchecked(name);
	}

	private ProductFeature loadProductFeatureByName(String name) {
		return loadEntityFromPrestashop(new ResourceSearchAndCreate() {

			@Override
			public void fillFilter(JSONObject params) {
				params.put("filter[name]", name);
			}

			@Override
			public JSONObject buildPayload() {
				JSONObject payload = new JSONObject();
				// The name is wrapped by getTranslationPostObject because the feature name is sent
				// as a translated field.
				payload.put("name", restClient.getTranslationPostObject(name));
				return payload;
			}

		}, productFeatureResourceDesc);
	}
	
	// ##################### product feature value  ###################

	public record ProductFeatureValueKey(int featureId, String value) {}
	public record ProductFeatureValue(Integer featureId, Integer id, String value) {}

	ResourceDescriptor<ProductFeatureValue> productFeatureValueResourceDesc = new ResourceDescriptor<ProductFeatureValue>("product_feature_values","product_feature_value") {

		@Override
		public ProductFeatureValue create(JSONObject json) {
			int id = json.getInt("id");
			JSONObject id_feature_object = json.optJSONObject("id_feature");
			int id_feature;
			if (id_feature_object != null) {
				id_feature = id_feature_object.getInt("content");
			} else {
				// TODO there is a strange bug and for some strange reason, some time it return
				// as an int and not an objject
				id_feature = json.optInt("id_feature", -1);
				// -1 is the optInt fallback, so a negative result means id_feature was neither an
				// object nor a number.
				if(id_feature < 0) {
					throw new IllegalStateException("product_feature_value not valid: "+json.toString(1));
				}
			}
			// The text comes from the localized value field, and it is stored as the record's
			// value and used in its key.
			String name = super.extractLanguage(json.getJSONObject("value"));
			return new ProductFeatureValue(id_feature,id, name);
		}

		@Override
		public String getSearchDisplay() {
			return "[id,id_feature,value]";
		}
	};

	private LoadingCache<ProductFeatureValueKey, ProductFeatureValue> productFeatureValueCache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(this::loadFeatureValueByKey));

	public ProductFeatureValue getFeatureValueByFeatureIdAndName(int id_feature, String attributeValue) {
		// Unlike feature names, a blank value is rejected with IllegalArgumentException instead of
		// being mapped to a placeholder.
		if(attributeValue.trim().isEmpty()) {
			throw new IllegalArgumentException();
		}
		return productFeatureValueCache.getUnchecked(new ProductFeatureValueKey(id_feature, attributeValue));
	}

	private ProductFeatureValue loadFeatureValueByKey(ProductFeatureValueKey key) {
		return loadEntityFromPrestashop(new ResourceSearchAndCreate() {

			@Override
			public void fillFilter(JSONObject params) {
				// Both filters are sent, so keys (3, "Red") and (5, "Red") are loaded and cached
				// separately, one per feature.
				params.put("filter[id_feature]", key.featureId());
				params.put("filter[value]", key.value());
			}

			@Override
			public JSONObject buildPayload() {
				JSONObject payload = new JSONObject();
				payload.put("id_feature", key.featureId());
				payload.put("value", restClient.getTranslationPostObject(key.value()));
				return payload;
			}

		}, productFeatureValueResourceDesc);
	}
	

	public Map<String,List<ProductFeature>> getAllFeatures() {
		return getAllResource(productFeatureResourceDesc).stream()
				.collect(Collectors.groupingBy(ProductFeature::name));
	}

	public Map<ProductFeatureValueKey, List<ProductFeatureValue>> getAllFeatureValue() {
		// The grouping key has the same form as the lookup cache key, so each map entry matches
		// what one lookup would resolve.
		return getAllResource(productFeatureValueResourceDesc).stream()
				.collect(Collectors.groupingBy(x -> new ProductFeatureValueKey(x.featureId(),x.value())));
	}
	
	/**
	 * Removes the resource remotely and its cached name lookup.
	 */
	public void delete(ProductFeature resource) {
		String endpoint = productFeatureResourceDesc.resource();
		JSONObject params = new JSONObject();
		JSONObject payload = null;
		String method = "DELETE";
		// The remote DELETE comes before eviction, so an exception from the call leaves the cache
		// as it was.
		restClient.rest(endpoint + "/" + resource.id(), params, payload, method);
		productFeatureCache.asMap().values().removeIf(f -> f.id().equals(resource.id()));
	}

	public void delete(ProductFeatureValue resource) {
		String endpoint = productFeatureValueResourceDesc.resource();
		JSONObject params = new JSONObject();
		JSONObject payload = null;
		String method = "DELETE";
		restClient.rest(endpoint + "/" + resource.id(), params, payload, method);
		// Evicts every (featureId, value) key mapped to this value id; the feature name cache is
		// not changed.
		productFeatureValueCache.asMap().values().removeIf(v -> v.id().equals(resource.id()));
	}



}
