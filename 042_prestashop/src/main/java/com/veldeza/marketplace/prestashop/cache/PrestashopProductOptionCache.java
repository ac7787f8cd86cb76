/*
 * Resolves product options by name and option values by (option id, name), each memoized in a
 * Guava LoadingCache whose loader hands a filter and a creation payload to
 * loadEntityFromPrestashop. Value keys carry the numeric option id, sent as id_attribute_group, so
 * an option is resolved before its values. getAllOption and getAllOptionValue list every remote
 * resource and group it by the same keys as the lookups. No deletion is offered here, so entries
 * stay cached once loaded.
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

public class PrestashopProductOptionCache extends PrestashopResourceCache {

	public PrestashopProductOptionCache(PrestashopRestClient restClient, DriverLogger driverLogger) {
		super(restClient,driverLogger);
	}

	// ##################### product option ###################
	public record ProductOption(Integer id, String name) {

	}

	ResourceDescriptor<ProductOption> productOptionResourceDesc = new ResourceDescriptor<ProductOption>("product_options","product_option") {

		@Override
		public ProductOption create(JSONObject json) {
			int id = json.getInt("id");
			String name = super.extractLanguage(json.getJSONObject("name"));
			return new ProductOption(id, name);
		}

		@Override
		public String getSearchDisplay() {
			return "[id, name]";
		}

	};

	private LoadingCache<String, ProductOption> productOptionCache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(this::loadProductOptionByName));

	public ProductOption getProductOptionByName(String name) {
		if(name.trim().isEmpty()) {
			// A blank name returns ProductOption(0, name) with no request, and it is never cached.
			return new ProductOption(0, name);
		}
		return productOptionCache.getUnchecked(name);
	}

	private ProductOption loadProductOptionByName(String optionName) {
		return loadEntityFromPrestashop(new ResourceSearchAndCreate() {

			@Override
			public void fillFilter(JSONObject params) {
				params.put("filter[name]", optionName);
			}

			@Override
			public JSONObject buildPayload() {
				JSONObject payload = new JSONObject();
				payload.put("name", restClient.getTranslationPostObject(optionName));
				// name and public_name both carry the option name, and group_type is fixed to
				// select for every option created here.
				payload.put("public_name", restClient.getTranslationPostObject(optionName));
				payload.put("group_type", "select");
				return payload;
			}

		}, productOptionResourceDesc);

	}

	// ##################### product option value ###################

	public record ProductOptionValueKey(int optionId, String value) {}
	public record ProductOptionValue(Integer optionId, Integer id, String value) {}

	ResourceDescriptor<ProductOptionValue> productOptionValueResourceDesc = new ResourceDescriptor<ProductOptionValue>("product_option_values", "product_option_value") {

		@Override
		public ProductOptionValue create(JSONObject json) {
			int id = json.getInt("id");
			JSONObject id_attribute_group_object = json.optJSONObject("id_attribute_group");
			int id_attribute_group;
			if (id_attribute_group_object != null) {
				id_attribute_group = id_attribute_group_object.getInt("content");
			} else {
				// TODO there is a strange bug and for some strange reason, some time it return
				// as an int and not an objject
				id_attribute_group = json.optInt("id_attribute_group", -1);
				// -1 is the optInt default, so a negative result means id_attribute_group was
				// neither an object nor a number.
				if(id_attribute_group < 0) {
					throw new IllegalStateException("product_option not valid: "+json.toString(1));
				}
			}
			// Value text is read from the localized name field, unlike feature values, which use a
			// value field.
			String name = super.extractLanguage(json.getJSONObject("name"));
			return new ProductOptionValue(id_attribute_group,id, name);
		}

		@Override
		public String getSearchDisplay() {
			return "[id,id_attribute_group,name]";
		}

	};

	private LoadingCache<ProductOptionValueKey, ProductOptionValue> productOptionValueCache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(this::loadOptionValueByKey));

	public ProductOptionValue getOptionValueByOptionIdAndName(int id_attribute_group, String attributeValue) {
		// A blank value is rejected with IllegalArgumentException instead of being mapped to a
		// placeholder.
		if(attributeValue.trim().isEmpty()) {
			throw new IllegalArgumentException();
		}
		return productOptionValueCache.getUnchecked(new ProductOptionValueKey(id_attribute_group, attributeValue));
	}

	private ProductOptionValue loadOptionValueByKey(ProductOptionValueKey key) {
		return loadEntityFromPrestashop(new ResourceSearchAndCreate() {

			@Override
			public void fillFilter(JSONObject params) {
				// Filtering on both the group id and the name keeps equal names under different
				// options apart, e.g. (2, "XL") and (7, "XL").
				params.put("filter[id_attribute_group]", key.optionId());
				params.put("filter[name]", key.value());
			}

			@Override
			public JSONObject buildPayload() {
				JSONObject payload = new JSONObject();
				// The payload links the new value to its option through id_attribute_group and
				// sends the name as a translated field.
				payload.put("id_attribute_group", key.optionId());
				payload.put("name", restClient.getTranslationPostObject(key.value()));
				return payload;
			}

		}, productOptionValueResourceDesc);

	}
	
	public Map<String,List<ProductOption>> getAllOption() {
		return getAllResource(productOptionResourceDesc).stream()
				.collect(Collectors.groupingBy(ProductOption::name));
	}

	public Map<ProductOptionValueKey, List<ProductOptionValue>> getAllOptionValue() {
		// Grouped by (optionId, value), the same form as the lookup cache key; a list with more
		// than one element means duplicate names within one option.
		return getAllResource(productOptionValueResourceDesc).stream()
				.collect(Collectors.groupingBy(x -> new ProductOptionValueKey(x.optionId(),x.value())));
	}



}
