/*
 * Looks up manufacturers by exact name through a Guava LoadingCache whose loader searches the
 * manufacturers endpoint by name and supplies a creation payload. It also lists all manufacturers
 * grouped by name, and deletes one remotely before purging it from the cache.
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

public class PrestashopManufacturerCache extends PrestashopResourceCache {

	public PrestashopManufacturerCache(PrestashopRestClient restClient, DriverLogger driverLogger) {
		super(restClient,driverLogger);
	}

	// ##################### manufacturer ###################
	public record Manufacturer(Integer id, String name) {
		
		
	}
	
	ResourceDescriptor<Manufacturer> manufacturerResourceDesc = new ResourceDescriptor<Manufacturer>("manufacturers","manufacturer") {

		@Override
		public Manufacturer create(JSONObject json) {
			int id = json.getInt("id");
			// Unlike the other resources, the name is read as a plain string rather than through
			// extractLanguage, and the create payload sends it untranslated.
			String name = json.getString("name");
			return new Manufacturer(id, name);
		}

		@Override
		public String getSearchDisplay() {
			return "[id,name]";
		}
		
	};

	private LoadingCache<String, Manufacturer> manufacturerCache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(this::loadManufacturerByName));

	public Manufacturer getManufacturerByName(String name) {
		// A blank name yields Manufacturer(0, name) with no request, and that placeholder is not
		// cached.
		if(name.trim().isEmpty()) {
			return new Manufacturer(0, name);
		}
		return manufacturerCache.getUnchecked(name);
	}

	private Manufacturer loadManufacturerByName(String name) {
		return loadEntityFromPrestashop(new ResourceSearchAndCreate() {

			@Override
			public void fillFilter(JSONObject params) {
				params.put("filter[name]", name);
			}

			@Override
			public JSONObject buildPayload() {
				JSONObject payload = new JSONObject();
				payload.put("name", name);
				return payload;
			}

		}, manufacturerResourceDesc);
	}
	
	public Map<String,List<Manufacturer>> getAllManufacturer() {
		return getAllResource(manufacturerResourceDesc).stream()
				.collect(Collectors.groupingBy(Manufacturer::name));
	}
	
	public void delete(Manufacturer resource) {
		String endpoint = manufacturerResourceDesc.resource();
		JSONObject params = new JSONObject();
		JSONObject payload = null;
		String method = "DELETE";
		restClient.rest(endpoint + "/" + resource.id(), params, payload, method);
		// removeIf on the map's value view evicts every key whose manufacturer has this id, which
		// covers several names that resolved to the same manufacturer.
		manufacturerCache.asMap().values().removeIf(m -> m.id().equals(resource.id()));

		
	}



}
