/*
 * Mixin interface giving an implementer write and retry operations over entities of type G. Each
 * default method forwards to the BaseDAO returned by getBaseDAO. The bound T extends G limits at
 * compile time which entity types a given DAO accepts.
 */
package com.veldeza.common.dao;

import com.veldeza.common.exception.BaseException;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface WritableBaseDaoGeneric<G> {
	/**
	 * Called by every default method, so it must return a ready, non-null BaseDAO each time.
	 */
	BaseDAO getBaseDAO();
	
	default <T extends G> T insertItem(T o, Class<T> typeKey) throws BaseException {
		return getBaseDAO().insertItem(o, typeKey);
	}

	default <T extends G> long insertItems(List<T> objects) throws BaseException {
		return getBaseDAO().insertItems(objects);
	}

	default <T extends G> T updateItem(Long Id, T o, Class<T> typeKey) throws BaseException {
		return getBaseDAO().updateItem(Id, o, typeKey);
	}
	
	default <T extends G> T updateItem(Long Id, T o, Class<T> typeKey, List<String> filters) throws BaseException {
		return getBaseDAO().updateItem(Id, o, typeKey, filters);
	}
	
	/**
	 * Takes a List, where MasterRWBaseDao's updateItems accepts any Collection.
	 */
	default <T extends G> long updateItems(List<T> objects,Class<T> typeKey) throws BaseException {
		return getBaseDAO().updateItems(objects, typeKey);
	}
	
	default <T extends G> long updateItems(List<T> objects, Class<T> typeKey, List<String> filters) throws BaseException {
		return getBaseDAO().updateItems(objects, typeKey, filters);
	}
	
	default <T extends G> boolean deleteItem(Long Id,
			Class<T> typeKey) throws BaseException {
		return getBaseDAO().deleteItem(Id, typeKey);
	}

	default <T extends G> long deleteItems(MapSqlParameterSource args,
			Class<T> typeKey) throws BaseException {
		return getBaseDAO().deleteItems(args, typeKey);
	}

	// retry
	default int retryUpdateQuery(String query,
			MapSqlParameterSource params) {
		// No RetryDto is passed here, so the retry behaviour is whatever this BaseDAO overload
		// applies.
		return getBaseDAO().retryUpdateQuery(query, params);
	}

	default <T extends G> T retryUpdateItem(Long Id, T o,
			Class<T> typeKey) {
		return getBaseDAO().retryUpdateItem(Id, o,typeKey);
	}

	default <T extends G> T retryInsertItem(T o, Class<T> typeKey) {
		return getBaseDAO().retryInsertItem(o, typeKey);
	}
	
	/**
	 * filters goes unchanged to BaseDAO; a null list is passed through as null.
	 */
	default <T extends G> long retryUpdateItems(List<T> objects, Class<T> typeKey,List<String> filters) {
		return getBaseDAO().retryUpdateItems(objects, typeKey, filters);
	}
	
	default <T extends G> long retryInsertItems(List<T> objects,Class<T> typeKey) {
		return getBaseDAO().retryInsertItems(objects, typeKey);
	}
	
	/**
	 * Also forwards typeKey and filters, unlike the shorter retryUpdateItem overload, which passes
	 * no filters.
	 */
	default <T extends G> T retryUpdateItem(Long Id, T o, Class<T> typeKey,List<String> filters) {
		return getBaseDAO().retryUpdateItem(Id, o,typeKey,filters);
	}

}
