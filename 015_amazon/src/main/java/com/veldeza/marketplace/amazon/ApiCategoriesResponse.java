/*
 * Holds a list of category wrappers built by reflection: setCategories calls, for each element,
 * the wrapper constructor taking that element's exact runtime class, and replaces the whole list.
 */
package com.veldeza.marketplace.amazon;

import java.util.ArrayList;
import java.util.List;

public class ApiCategoriesResponse {
	
	private List<? extends ApiCategory<?>> categories = new ArrayList<>();

	// objects that cannot be wrapped by cls are skipped
	public <T extends ApiCategory<?>> void setCategories(List<?> list, 
			Class<T> cls) {
		List<T> res = new ArrayList<>();
		list.forEach(o -> {
			try {
				res.add(cls.getConstructor(o.getClass()).newInstance(o));
			} catch (Exception e) {
				
			}
		});
		categories = res;
	}
	
	public List<? extends ApiCategory<?>> getCategories() {
		return categories;
	}

}
