/*
 * Resolves PrestaShop categories by parent id and name, memoizing each result in a Guava
 * LoadingCache. On a miss the loader hands loadEntityFromPrestashop a filter on id_parent and name
 * plus a payload for a new active category, and the descriptor turns the returned JSON into
 * Category records. getAllCategory lists every category and groups it by the same key that the
 * lookup cache uses.
 */
package com.veldeza.marketplace.prestashop.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.prestashop.PrestashopRestClient;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class PrestashopCategoryCache extends PrestashopResourceCache {

	public PrestashopCategoryCache(PrestashopRestClient restClient, DriverLogger driverLogger) {
		super(restClient,driverLogger);
	}

	// ##################### category ###################

	public record CategoryKey(int id_parent, String categoryName) {

	}

	public record Category(int id_parent, int id, String name) {

	}

	/**
	 * The search display limits the returned fields to id, id_parent and name, which are the only
	 * fields create reads.
	 */
	ResourceDescriptor<Category> categoryResourceDesc = new ResourceDescriptor<Category>("categories", "category") {

		@Override
		public Category create(JSONObject json) {
			try {
				JSONObject id_parent_object = json.optJSONObject("id_parent");
				int id_parent;
				if (id_parent_object != null) {
					id_parent = id_parent_object.getInt("content");
				} else {
					// TODO there is a strange bug and for some strange reason, some time it return
					// as an int and not an objject
					id_parent = json.optInt("id_parent", -1);
					// optInt falls back to -1 when id_parent is missing or not numeric, so a
					// negative value marks JSON that has neither accepted shape.
					if(id_parent < 0) {
						throw new IllegalStateException("category not valid: "+json.toString(1));
					}
				}
				int id = json.getInt("id");
				String name = super.extractLanguage(json.getJSONObject("name"));
				return new Category(id_parent, id, name);
			} catch (Exception e) {
				// The exception is printed and rethrown unchanged, so it still reaches the cache
				// caller.
				System.out.println(e);
				throw e;
			}
		}

		@Override
		public String getSearchDisplay() {
			return "[id,id_parent,name]";
		}

	};

	// id_parent, category_name --> category
	private LoadingCache<CategoryKey, Category> cache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(this::loadCategoryByCategoryKey));

	public Category getCategoryByParentIdAndName(int id_parent, String categoryName) {
		// Blank names are rejected before the cache is touched; surrounding spaces are not trimmed
		// from the key that is used.
		if (categoryName.trim().isEmpty()) {
			throw new IllegalArgumentException();
		}
		// Loader failures surface as Guava's UncheckedExecutionException, and a failed load is not
		// stored, so the next call tries again.
		return cache.getUnchecked(new CategoryKey(id_parent, categoryName));
	}

	private Category loadCategoryByCategoryKey(CategoryKey categoryKey) {
		return loadEntityFromPrestashop(new ResourceSearchAndCreate() {

			@Override
			public void fillFilter(JSONObject params) {
				params.put("filter[id_parent]", categoryKey.id_parent());
				params.put("filter[name]", categoryKey.categoryName());
			}

			@Override
			public JSONObject buildPayload() {
				JSONObject payload = new JSONObject();
				payload.put("id_parent", categoryKey.id_parent());
				payload.put("name", restClient.getTranslationPostObject(categoryKey.categoryName()));
				// link_rewrite is the slugified name, wrapped the same way as the translated name.
				payload.put("link_rewrite", restClient.getTranslationPostObject(MpUtils.slugify(categoryKey.categoryName())));
				payload.put("active", 1);
				return payload;
			}

		}, categoryResourceDesc);

	}

	public Map<CategoryKey, List<Category>> getAllCategory() {
		// Groups the freshly fetched list by (id_parent, name); the lookup cache is neither read
		// nor filled here.
		return getAllResource(categoryResourceDesc).stream()
				.collect(Collectors.groupingBy(x -> new CategoryKey(x.id_parent(), x.name())));
	}

}
