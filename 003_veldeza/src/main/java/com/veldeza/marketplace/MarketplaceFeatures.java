/*
 * Stores one value per MarketplaceFeature in an EnumMap and checks on set that each value matches
 * the feature's declared type; the copy constructors copy entries but share the value objects.
 */
package com.veldeza.marketplace;

import com.veldeza.marketplace.enums.MarketplaceFeature;

import java.util.EnumMap;
import java.util.Map;

public class MarketplaceFeatures {

	private final Map<MarketplaceFeature, Object> values
    = new EnumMap<>(MarketplaceFeature.class);

	public MarketplaceFeatures() {}
	
	public MarketplaceFeatures(MarketplaceFeatures marketplaceFeatures) {
	    if (marketplaceFeatures!=null)
	        values.putAll(marketplaceFeatures.values);
	}
	
	public MarketplaceFeatures(Map<MarketplaceFeature, Object> features) {
	    if (features!=null)
	        values.putAll(features);
	}

	public <T> void set(
	  MarketplaceFeature feature,
	  T value) {

		// A null value fails isInstance, so nulls are never stored.
		if (!feature.getType().isInstance(value))
		  throw new IllegalArgumentException(
			  "Value type " + value.getClass()
			  + " not compatible with feature type " + feature.getType());

		values.put(feature, value);
	}


	@SuppressWarnings("unchecked")
	public <T> T get(MarketplaceFeature feature) {
		// Unset features give null; asking for the wrong T surfaces as ClassCastException where
		// the caller uses the result.
		return (T) values.get(feature);
	}
}
