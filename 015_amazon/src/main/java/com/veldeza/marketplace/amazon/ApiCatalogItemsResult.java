package com.veldeza.marketplace.amazon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds wrapped catalog items together with an optional JSON error and an id.
 */
public class ApiCatalogItemsResult {

	private List<? extends ApiCatalogItem<?>> catalogItems = new ArrayList<>();
	private JSONObject error = null;
	private String id;

	// derived classes should have a constructor which takes the generic object as input;
	// objects that cannot be wrapped are skipped
	public <T extends ApiCatalogItem<?>> void setCatalogItems(List<?> list, Class<T> cls) {
		List<T> res = new ArrayList<>();
		list.forEach(o -> {
			try {
				// The constructor lookup uses the element's exact runtime class, so a constructor
				// declared for a supertype is not found. A null element or any reflection failure
				// is dropped without a trace.
				res.add(cls.getConstructor(o.getClass()).newInstance(o));
			} catch (Exception e) {

			}
		});
		// The list is replaced, not appended to, and a new list is created on each call.
		catalogItems = res;
	}

	public List<? extends ApiCatalogItem<?>> getCatalogItems() {
		return catalogItems;
	}

	public JSONObject getError() {
		return error;
	}

	public void setError(JSONObject error) {
		this.error = error;
	}

	// true if an error has been set
	public boolean isSetError() {
		return error != null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
