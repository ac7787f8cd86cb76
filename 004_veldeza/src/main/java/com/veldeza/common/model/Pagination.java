/*
 * Holds paging values, search text, sort orders and filters for a list query, plus the total count
 * of matches. Sort and filter can be set from JSON strings, which are parsed into Order and Filter
 * arrays. They can also be built in code through the addFilter helpers, which turn enum values
 * into their string forms. isPaginationEnabled reports whether start and limit describe a real
 * page.
 */
package com.veldeza.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Pagination implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(Pagination.class.getName());
	private long total;
	private int page;
	private long start;
	private int limit;
	private String query;
	private List<Order> sort;
	private List<Filter> filter;
	private Boolean separated_query_count;

	/**
	 * The defaults are the first page of 25 rows from offset 0, so a new instance reports
	 * pagination as enabled.
	 */
	public Pagination() {
		this.page = 1;
		this.start = 0;
		this.limit = 25;
		this.sort = new ArrayList<>();
		this.filter = new ArrayList<>();
		this.separated_query_count = false;
	}
	
	/**
	 * A limit of -1 makes isPaginationEnabled false even though start stays 0.
	 */
	public static Pagination buildWithPaginationNotEnabled() {
		Pagination res = new Pagination();
		res.setLimit(-1);
		res.setPage(-1);
		return res;
	}
	
	/**
	 * Sort and filter are copied into new lists, so adding to this copy leaves the source's lists
	 * alone, although the Order and Filter objects are shared. separated_query_count is reset to
	 * false rather than copied.
	 */
	public Pagination(Pagination _pagination) {
		this.total = _pagination.getTotal();
		this.page = _pagination.getPage();
		this.start = _pagination.getStart();
		this.limit = _pagination.getLimit();
		this.query = _pagination.getQuery();
		this.sort = new ArrayList<>(_pagination.getSort());
		this.filter = new ArrayList<>(_pagination.getFilter());
		this.separated_query_count = false;
	}

	@Override
	public String toString() {

		return MoreObjects.toStringHelper(Pagination.class).add("page", page).add("start", start).add("limit", limit).add("totoal", this.total).add("query", this.query).add("sort", this.sort).add("filter", this.filter).toString();

	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public List<Order> getSort() {
		return sort;
	}

	/**
	 * The sort list is emptied before parsing, so invalid JSON leaves no sort orders and is only
	 * logged. A single JSON object, not just an array, is accepted.
	 */
	public void setSort(String sort) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
			this.sort = new ArrayList<>();
			Order[] o = mapper.readValue(sort, Order[].class);
			for (Order order : o)
				this.sort.add(order);
		} catch (Exception e) {
			logger.error("Unable to parse sort parameter: " + e.getMessage(), e);
		}
	}

	public List<Filter> getFilter() {
		return filter;
	}

	public void setFilters(List<Filter> filter) {
		this.filter = filter;
	}

	/**
	 * Parses the same way as setSort: a failure leaves an empty filter list and is only logged.
	 */
	public void setFilter(String filter) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);

			this.filter = new ArrayList<>();
			Filter[] filters = mapper.readValue(filter, Filter[].class);
			for (Filter filt : filters)
				this.filter.add(filt);
		} catch (Exception e) {
			logger.error("Unable to parse filter parameter", e);
		}
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@JsonIgnore
	public boolean isPaginationEnabled() {
		// For example, start 0 with limit 25 gives true, while limit 0 or -1, or any negative
		// start, gives false.
		return getStart() >= 0 && getLimit() > 0;
	}

	public void copySortFrom(Pagination pagination) {
		this.sort = new ArrayList<>(pagination.getSort());
	}


	public void removeFilterByName(String property) {
		// Every filter must have a non-null property for this comparison to work.
		this.filter = new ArrayList<>(this.filter.stream().filter(f -> !f.getProperty().equals(property)).collect(Collectors.toList()));
	}

	public Boolean isSeparated_query_count() {
		return separated_query_count;
	}

	public void setSeparated_query_count(Boolean separated_query_count) {
		this.separated_query_count = separated_query_count;
	}

	public void addFilterEqual(String property, Object value) {
		this.addFilter("eq", property, convertValue(value));
	}

	public void addFilterDifferent(String property, Object value) {
		this.addFilter("!=", property, convertValue(value));
	}

	public void addFilterInclusive(String property, Object value) {
		this.addFilter("in", property, convertValue(value));
	}

	public void addFilterLike(String property, Object value) {
		this.addFilter("like", property, convertValue(value));
	}

	public void addFilter(String operator, String property, Object value) {
		this.addFilter(operator, property, value, null);
	}
	
	/**
	 * Appends to the current list, so a list passed to setFilters must be modifiable.
	 */
	public void addFilter(String operator, String property, Object value, String table) {

		Filter newFfilter = new Filter();
		newFfilter.setOperator(operator);
		newFfilter.setProperty(property);
		newFfilter.setTable(table);
		newFfilter.setValue(convertValue(value));
		this.getFilter().add(newFfilter);

	}
	
	@JsonIgnore
	public Filter getQueryFilterByName(String filterName) {

		Filter res = null;
		for (Filter _filter : filter) {
			String name = _filter.getProperty();
			if (!filterName.equals(name))
				continue;
			res = _filter;
		}
		return res;
	}
	
	/**
	 * The value must be non-null, because its class is read first. A non-empty list whose first
	 * element is an enum becomes a list of each element's toString. An empty list is returned
	 * unchanged.
	 */
	private Object convertValue(Object value) {

		if (value.getClass().isEnum())
			return value.toString();
		if (value instanceof List<?> list && (!list.isEmpty() && list.get(0) instanceof Enum)) {
			List<String> res = new ArrayList<>();
			for (Object o : list) {
				res.add(o.toString());
			}
			return res;
		}

		return value;

	}
}
