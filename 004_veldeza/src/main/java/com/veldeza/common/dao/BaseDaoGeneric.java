/*
 * Presents a BaseDAO as a facade whose entity reads are limited at compile time to subtypes of G,
 * with each subclass supplying that BaseDAO through getBaseDAO. Every method forwards to that
 * object. Paging values set here with setStart, setLimit or setPagination reach later queries only
 * because the subclasses in this package return one final instance on each call. The scalar
 * helpers near the end fix the result class, such as Long or Double, and carry no G bound, so they
 * serve counts and single columns of any table.
 */
package com.veldeza.common.dao;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public abstract class BaseDaoGeneric<G> {
	/**
	 * Called by every forwarding method; an implementation that returned a new BaseDAO on each
	 * call would lose start, limit and pagination between the setter and the query that reads
	 * them.
	 */
	protected abstract BaseDAO getBaseDAO();

	public int getBatchSize() {
		return getBaseDAO().getBatchSize();
	}

	public void setBatchSize(int batchSize) {
		getBaseDAO().setBatchSize(batchSize);
	}

	public long getStart() {
		return getBaseDAO().getStart();
	}

	public void setStart(long start) {
		getBaseDAO().setStart(start);
	}

	public int getLimit() {
		return getBaseDAO().getLimit();
	}

	public void setLimit(int limit) {
		getBaseDAO().setLimit(limit);
	}

	public String getQueryLimit() {
		return getBaseDAO().getQueryLimit();
	}

	public String getQueryOrder(String defaultOrder) {
		return getBaseDAO().getQueryOrder(defaultOrder);
	}

	public String getQueryOrder(String defaultOrder, String tblPrefix) {
		return getBaseDAO().getQueryOrder(defaultOrder, tblPrefix);
	}

	public Pagination getPagination() {
		return getBaseDAO().getPagination();
	}

	/**
	 * The G bound only narrows what callers may pass at compile time; on CompanyBaseDao a class
	 * outside CompanyTable fails to compile rather than failing when run.
	 */
	public <T extends G> T getItem(Long Id, Class<T> typeKey) throws BaseException {
		return getBaseDAO().getItem(Id, typeKey);
	}

	public <T extends G> T getItem(Long Id, Class<T> typeKey, List<String> filters) throws BaseException {
		return getBaseDAO().getItem(Id, typeKey, filters);
	}

	public <T extends G> List<T> getItems(Class<T> typeKey) throws BaseException {
		return getBaseDAO().getItems(typeKey);
	}

	public <T extends G> List<T> getItems(Class<T> typeKey, MapSqlParameterSource args) throws BaseException {
		return getBaseDAO().getItems(typeKey, args);
	}

	/**
	 * Unlike the item methods, count accepts any class, so it is not held to G.
	 */
	public Long count(Class<? extends Object> typeKey, MapSqlParameterSource args) throws BaseException {
		return getBaseDAO().count(typeKey, args);
	}

	public <T extends G> List<T> getItems(Class<T> typeKey, MapSqlParameterSource args, List<String> filters)
			throws BaseException {
		return getBaseDAO().getItems(typeKey, args, filters);
	}

	public <T extends G> List<T> getQueryItems(String query, Class<T> typeKey) throws BaseException {
		return getBaseDAO().getQueryItems(query, typeKey);
	}

	public <T extends G> List<T> getQueryItems(String query, Class<T> typeKey, MapSqlParameterSource args)
			throws BaseException {
		return getBaseDAO().getQueryItems(query, typeKey, args);
	}

	public <T extends G> List<T> getQueryItemsNoCount(String query, Class<T> typeKey, MapSqlParameterSource args)
			throws BaseException {
		return getBaseDAO().getQueryItemsNoCount(query, typeKey, args);
	}

	public void getQueryCount(String query, MapSqlParameterSource args) throws BaseException {
		getBaseDAO().getQueryCount(query, args);
	}

	public <T extends G> T getQueryItem(String query, Class<T> typeKey) throws BaseException {
		return getBaseDAO().getQueryItem(query, typeKey);
	}

	public <T extends G> T getQueryItem(String query, Class<T> typeKey, MapSqlParameterSource args)
			throws BaseException {
		return getBaseDAO().getQueryItem(query, typeKey, args);
	}

	public void setPagination(Pagination pagination) {
		getBaseDAO().setPagination(pagination);
	}

	/**
	 * These scalar helpers declare no BaseException and pass a fixed result class to BaseDAO; for
	 * example, getQueryLongItem with a COUNT(*) query returns that count as a Long.
	 */
	public String getQueryStringItem(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItem(query, String.class, args);
	}

	public List<String> getQueryStringItems(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItems(query, String.class, args);
	}

	public Long getQueryLongItem(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItem(query, Long.class, args);
	}

	public Long getQueryLongItem(String query) {
		return getBaseDAO().getQueryItem(query, Long.class);
	}

	public List<Long> getQueryLongItems(String query) {
		return getBaseDAO().getQueryItems(query, Long.class);
	}

	public List<Long> getQueryLongItems(String query, MapSqlParameterSource args) {
		// Unlike the other list helpers, this calls the named template's queryForList directly and
		// skips BaseDAO's getQueryItems, so whatever getQueryItems adds around the query does not
		// apply here.
		return getBaseDAO().getNamedJdbcTemplate().queryForList(query, args, Long.class);
	}

	public Double getQueryDoubleItem(String query) {
		return getBaseDAO().getQueryItem(query, Double.class);
	}

	public Double getQueryDoubleItem(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItem(query, Double.class, args);
	}

	public Date getQueryDateItem(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItem(query, Date.class, args);
	}

	public LocalDateTime getQueryLocalDateTimeItem(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItem(query, LocalDateTime.class, args);
	}

	public List<Double> getQueryDoubleItems(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItems(query, Double.class, args);
	}

	public Integer getQueryIntegerItem(String query) {
		return getBaseDAO().getQueryItem(query, Integer.class);
	}

	public Integer getQueryIntegerItem(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItem(query, Integer.class, args);
	}

	public List<Integer> getQueryIntegerItems(String query, MapSqlParameterSource args) {
		return getBaseDAO().getQueryItems(query, Integer.class, args);
	}
}
