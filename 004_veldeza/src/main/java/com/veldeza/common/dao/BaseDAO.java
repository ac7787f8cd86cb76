/*
 * Generic JDBC data access that turns plain JavaBeans into INSERT, UPDATE, SELECT and DELETE
 * statements by reading their getters, naming the table after the lower-cased simple class name
 * with an optional database prefix. Writers first run needPrePersistElaboration, then filter
 * properties through isValidSqlProperty, turn enums and Jackson nodes into strings and bind
 * everything as named parameters on the NamedParameterJdbcOperations template. Readers build WHERE
 * clauses from parameter maps and append ORDER BY and LIMIT from the Pagination object held by the
 * instance, whose total is then filled by a FOUND_ROWS or count query. Retry wrappers rerun these
 * operations through RetryDto, or through a local loop on ConcurrencyFailureException.
 */
package com.veldeza.common.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.EntityTracer;
import com.veldeza.common.model.db.WithIdAndModified;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Each instance keeps mutable pagination, batch size and database name, and every call on the
 * instance shares them, so a paged query uses whatever start, limit and sort were set last.
 */
public class BaseDAO {
	
	/**
	 * Builds a new set on every call holding the types read as a single column value rather than
	 * mapped to a bean; getQueryItemsNoCount and getQueryItem use it to choose between typed
	 * queryForList/queryForObject and VeldeZaRowMapper.
	 */
	private static Set<Class<?>> getWrapperTypes()
    {
		Set<Class<?>> ret = new HashSet<Class<?>>();
        ret.add(Boolean.class);
        ret.add(Character.class);
        ret.add(Byte.class);
        ret.add(Short.class);
        ret.add(Integer.class);
        ret.add(Long.class);
        ret.add(Float.class);
        ret.add(Double.class);
        ret.add(Void.class);
        ret.add(String.class);
        ret.add(Date.class);
        ret.add(LocalDateTime.class);
        ret.add(LocalDate.class);
        return ret;
    }
	
	/**
	 * Starts on the first page of 50 rows from offset 0 with an empty database name, so table
	 * names carry no prefix.
	 */
	public BaseDAO(NamedParameterJdbcOperations namedJdbcTemplate) {
		super();
		this.namedJdbcTemplate = namedJdbcTemplate;
		pagination =  new Pagination();
		pagination.setStart(0L);
		pagination.setLimit(50);
	}
	
	/**
	 * Same paging defaults as the one-argument constructor, but table names get dbName and a dot
	 * in front when dbName is not empty.
	 */
	public BaseDAO(NamedParameterJdbcOperations namedJdbcTemplate, String dbName) {
		super();
		this.namedJdbcTemplate = namedJdbcTemplate;
		pagination =  new Pagination();
		pagination.setStart(0L);
		pagination.setLimit(50);
		this._dbName = dbName;
	}
	
	/**
	 * db name, used as table prefix when not empty.
	 */
	protected String _dbName = "";
	private String getDbName(){
		return this._dbName;
	}
	
	/**
	 * Takes effect on the next statement built; it must not be null, because getDbPrefix calls
	 * equals on it.
	 */
	public void setDbName(String dbName) {
		this._dbName = dbName;
	}
	
	/**
	 * used to get db name prefixed to table; empty when no db name is set.
	 * @return
	 */
	private String getDbPrefix(){
		// With dbName "shop" a class named Invoice maps to shop.invoice; with an empty name it
		// maps to invoice.
		String dbName = getDbName();
		return dbName.equals("") ? "" : dbName +".";
	}
	
	public NamedParameterJdbcOperations getNamedJdbcTemplate() {
		return namedJdbcTemplate;
	}

	public void setNamedJdbcTemplate(NamedParameterJdbcOperations namedJdbcTemplate) {
		this.namedJdbcTemplate = namedJdbcTemplate;
	}
	
	protected NamedParameterJdbcOperations namedJdbcTemplate;
	
	/**
	 * Rows per JDBC batch in insertItems and updateItems, and chunk size for the retry bulk
	 * methods; it must be positive, since Guava's Lists.partition rejects zero or less.
	 */
	private int batchSize = 1000;
	/**
	 * Holds start, limit, sort and the total found by the last counted query; setPagination
	 * replaces it as a whole.
	 */
	protected Pagination pagination = null;

	private static final Logger logger = LoggerFactory.getLogger(BaseDAO.class);

	/**
	 * Maps the name of each static int constant in java.sql.Types to its value, for example the
	 * key VARCHAR to Types.VARCHAR; built once when the class loads and read-only afterwards.
	 */
	private static final Map<String, Integer> getSqlTypesMap = Collections.unmodifiableMap(
			Arrays.stream(Types.class.getDeclaredFields()).filter(f -> Modifier.isStatic(f.getModifiers()))
					.filter(f -> f.getType() == int.class).collect(Collectors.toMap(f -> f.getName(), f -> {
						try {
							return f.getInt(null);
						} catch (IllegalArgumentException | IllegalAccessException e) {
							// If reading a constant fails, class initialisation fails with this
							// wrapped error.
							throw new RuntimeException("Unable to get int value for  sql type " + f.getName(), e);
						}
					})));

	public int getBatchSize() {
		return batchSize;
	}
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	public long getStart() {
		return pagination.getStart();
	}
	public void setStart(long start) {
		pagination.setStart(start);
	}
	public int getLimit() {
		return pagination.getLimit();
	}
	public void setLimit(int limit) {
		pagination.setLimit(limit);
	}
	
	protected void getQueryCount() throws BaseException{
		getQueryCount(null);
	}
	/**
	 * Reads MySQL's FOUND_ROWS(), which returns the row count of the preceding SQL_CALC_FOUND_ROWS
	 * query on the same connection, so it must run right after that query; the result goes into
	 * pagination.total. It does nothing when pagination is off, and parentQuery is used only for
	 * the trace log.
	 */
	protected void getQueryCount(String parentQuery) throws BaseException{
		if (isPaginationEnabled()){
			try{
				String query = "SELECT FOUND_ROWS()";
				MapSqlParameterSource args = new MapSqlParameterSource();
				Long total = namedJdbcTemplate.queryForObject(query, args, Long.class);;
				pagination.setTotal(total);
				if (parentQuery!=null) {
					logger.trace("SELECT FOUND_ROWS() for [{}] -> {}", parentQuery, total);
				}
			}catch(Exception e){
				logger.warn("exception getQueryCount: ", e);
				throw new BaseException("COUNT_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
			}
		}
	}
	/**
	 * Counts with a separate query instead of FOUND_ROWS: the text from the first "from" of the
	 * lower-cased query onward is kept and prefixed with select count(1), reusing the same
	 * arguments. "SELECT a FROM t WHERE x = :x" becomes "select count(1) FROM t WHERE x = :x". The
	 * cut is made at the first occurrence of those four letters anywhere in the text, and a null
	 * parentQuery fails inside the try and becomes a COUNT_ERROR.
	 */
	public void getQueryCount(String parentQuery, MapSqlParameterSource argsQuery ) throws BaseException{
		if (isPaginationEnabled()){
			try{
				String query = "select count(1) " + parentQuery.substring(parentQuery.toLowerCase().indexOf("from"));
				MapSqlParameterSource args = argsQuery;
				Long total = namedJdbcTemplate.queryForObject(query, args, Long.class);;
				pagination.setTotal(total);
				logger.trace("SELECT FOUND_ROWS() for [{}] -> {}", parentQuery, total);
			}catch(Exception e){
				logger.warn("exception getQueryCount: ", e);
				throw new BaseException("COUNT_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
			}
		}
	}
	/**
	 * Uses MySQL's offset,count form: start 100 and limit 50 give " LIMIT 100,50", which returns
	 * rows 101 to 150; the result is empty when pagination is off.
	 */
	public String getQueryLimit() {
		if (!isPaginationEnabled() ) return "";
		return " LIMIT " + pagination.getStart() + "," + pagination.getLimit();
	}
	private boolean isPaginationEnabled() {
		
		return pagination.isPaginationEnabled();
	}
	/**
	 * Same as the two-argument form with no table prefix.
	 */
	public String getQueryOrder(String defaultOrder) {
		return getQueryOrder(defaultOrder, "");
		
	}
	/**
	 * Returns defaultOrder unchanged when no sort is set; otherwise builds a new ORDER BY from
	 * pagination.sort and drops defaultOrder. Properties without a dot get tblPrefix and a dot,
	 * while dotted ones are taken as already qualified. With prefix "u" and sorts name desc and
	 * a.created with no direction, the result is " ORDER BY u.`name` DESC,`a`.`created`". Any
	 * direction other than ASC or DESC, ignoring case and surrounding spaces, throws
	 * IllegalArgumentException.
	 */
	public String getQueryOrder(String defaultOrder, String tblPrefix) {
		String order = defaultOrder;
		if (pagination.getSort().size() > 0){
			order = " ORDER BY ";
			String separator = "";
			for (Order model:pagination.getSort()){
				order += separator + ((tblPrefix.equals("") || model.getProperty().contains(".")) ? "" : tblPrefix + ".")+ quoteIdentifier(model.getProperty());
				String dir = model.getDirection();
				if (dir != null) {
					String trimmedDir = dir.trim();
					if (!trimmedDir.equalsIgnoreCase("ASC") && !trimmedDir.equalsIgnoreCase("DESC")) {
						throw new IllegalArgumentException("Invalid sort direction: " + dir);
					}
					order += " " + trimmedDir.toUpperCase();
				}
				separator = ",";
			}
		}
		return order;
	}
	/**
	 * Splits on dots and wraps each part in backticks, doubling any backtick inside, so x`y
	 * becomes `x``y`; the -1 limit keeps empty parts, so a.b. becomes `a`.`b`.``.
	 */
	private static String quoteIdentifier(String name) {
		String[] parts = name.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append('.');
			sb.append('`').append(parts[i].replace("`", "``")).append('`');
		}
		return sb.toString();
	}

	public Pagination getPagination() {
		return pagination;
	}
	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
	/**
	 * The type argument is not read; the table comes from the object's runtime class.
	 */
	public  <T extends Object> T insertItem(T o, Class<?> _typeKey) throws BaseException {
		return insertItem(o);
	}
	/**
	 * Inserts every non-null, non-id persistable property and writes the generated id back through
	 * the id setter. Null properties are left out, so database defaults apply to them. A bean with
	 * name "a", status ACTIVE and note null yields INSERT INTO t (name,status) VALUES (:name,
	 * :status), with the columns in introspection order. A zero update count raises
	 * IllegalStateException, which the generic catch wraps like every other failure into a
	 * QUERY_ERROR BaseException.
	 */
	public  <T extends Object> T insertItem(T o) throws BaseException {
		
		String insert = "";
		MapSqlParameterSource args = new MapSqlParameterSource();
		
		Class<?> typeKey = o.getClass();
		try {
			// Runs before the getters are read, so anything onPrePersist sets on the bean is part
			// of the insert.
			needPrePersistElaboration(o);
			BeanInfo beanInfo = Introspector.getBeanInfo(typeKey);
			List<String> fields = new ArrayList<String>();
			PropertyDescriptor idDesc = null;
			for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
				
				if(!isValidSqlProperty(propertyDesc))
					continue;
		
				String propertyName = propertyDesc.getName();
				
					if (propertyName.equals("class")||propertyDesc.getReadMethod()==null) continue;
					
					// Enums become their toString text, and any class in Jackson's node package is
					// cast to JsonNode and stored as its JSON text.
					Object value = propertyDesc.getReadMethod().invoke(o);
					if(value!=null){
					
						if(value.getClass().isEnum()){
							value = value.toString();
						}
						else if(value.getClass().getName().startsWith("com.fasterxml.jackson.databind.node."))
							value = ((JsonNode) value).toString();
					}
					// The id is never inserted; its descriptor is kept so it can receive the
					// generated key.
					if (!propertyName.equals("id"))
					{
						//null are ignored
						if(value!=null){
						
							fields.add(propertyName);
							args.addValue(propertyName, value);
							logger.trace("{}: {}", propertyName, value);
						}
					}
					else
						idDesc = propertyDesc;
				
			}
			// The table name is the lower-cased simple class name, so class ItemLine writes to
			// itemline.
			insert = "INSERT INTO " + getDbPrefix() + typeKey.getSimpleName().toLowerCase()
					+ " (" + String.join(",", fields) + ")" 
					+ " VALUES (:" + String.join(", :", fields) + ")";
			GeneratedKeyHolder generateKeyHolder = new GeneratedKeyHolder();
			// Asks the driver for the generated value of the id column only.
			String[] keyColumnNames = { "id" };
			if (namedJdbcTemplate.update(insert, args, generateKeyHolder, keyColumnNames) > 0) {
				
				Number key = generateKeyHolder.getKey();
	            logger.trace("id : [{}]", key);
	            // Needs an id property whose setter accepts a long; the generated key is narrowed
	            // to long whatever numeric type the driver returns.
	            idDesc.getWriteMethod().invoke(o,  key.longValue());
				
				logger.trace(insert);
				return o;
			}
			else{
				logger.warn("insert failed for {}. Query: {} [{}]", new Object[]{typeKey, insert, args });
				throw new IllegalStateException("Unable to insert "+typeKey);
			}
		} catch (ConcurrencyFailureException e) {
			logger.warn(insert, e);
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		} catch (Exception e) {
			logger.warn(insert, e);
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Take in account annotations used on class properties (currently design
	 * for persisent entities). Tells whether a property descriptor is "valid" to be
	 * mapped with a record field.
	 * 
	 * @param propertyDesc
	 * @return
	 */
	private boolean isValidSqlProperty(PropertyDescriptor propertyDesc) {
		
		if(propertyDesc.getReadMethod() == null)
			return false;

		String propertyName = propertyDesc.getName();

		if (propertyName.equals("class"))
			return false;

		// Only the getter is checked, so @Transient placed on the field alone does not exclude the
		// property.
		if (propertyDesc.getReadMethod().isAnnotationPresent(Transient.class)) {
			return false;
		}
		
		
		return true;
	}


	/**
	 * Batch-inserts objects that all share the first element's class; an empty list fails at
	 * get(0) before the try block, so that exception is not wrapped. The column list comes from
	 * the first object and, unlike insertItem, includes null properties. The id is never sent and
	 * generated ids are not written back. Returns the number of statements run, counted from the
	 * batch result arrays.
	 */
	public  <T extends Object> long insertItems(List<T> objects) throws BaseException {
		
		String insert = "";
		List<MapSqlParameterSource> args = new ArrayList<MapSqlParameterSource>();
		long inserted = 0;
		Class<? extends Object> typeKey = objects.get(0).getClass();
		try {
			int totalSize = objects.size();
			BeanInfo beanInfo  = Introspector.getBeanInfo(typeKey);
			List<String> fields = new ArrayList<String>();
			boolean first = true;
			for( T object: objects){
				needPrePersistElaboration(object);
				MapSqlParameterSource arg = new MapSqlParameterSource();
				
				for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
					if(!isValidSqlProperty(propertyDesc))
						continue;
				
					String propertyName = propertyDesc.getName();
					
						if (propertyName.equals("id")){
							continue;
						}
						
						if (first){
							fields.add(propertyName);
						}
						// Null values are bound as well, because one column list is shared by
						// every row of the batch.
						Object value = propertyDesc.getReadMethod().invoke( object);
						if(value!=null){
							if(value.getClass().isEnum()){
								value = value.toString();
							}
							else if(value.getClass().getName().startsWith("com.fasterxml.jackson.databind.node."))
								value = ((JsonNode) value).toString();
						}
						arg.addValue(propertyName, value);
						logger.trace("[{}]:[{}]", propertyName, value);
						
					
				}
				args.add(arg);
				// Flushes a full batch, or the remainder once fewer than batchSize are left. With
				// batchSize 1000 and 2500 objects it flushes at 1000 (totalSize becomes 1500),
				// again at 1000 (500 left), and then the remainder when args reaches 500, since
				// 500 < 1000.
				if (args.size() == batchSize || (totalSize < batchSize && args.size() == totalSize) ){
					insert = "INSERT INTO " + getDbPrefix() + typeKey.getSimpleName().toLowerCase()
							+ " (" + String.join(",", fields) + ")" 
							+ " VALUES (:" + String.join(", :", fields) + ")"+System.lineSeparator();
					 int[] res = namedJdbcTemplate.batchUpdate(insert, args.toArray(new MapSqlParameterSource[args.size()]));
					 inserted += res.length;
					 totalSize -= batchSize;
					 args = new ArrayList<MapSqlParameterSource>();
					logger.trace(insert);
				}
				
				first = false;
			}
			return inserted;
		} catch (ConcurrencyFailureException e) {
			logger.warn(insert, e);
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		} catch (Exception e) {
			logger.warn(insert, e);
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Delegates with no column filter, so all columns are read.
	 */
	public  <T>  T getItem(Long Id, Class<T> typeKey) throws BaseException {
    	return getItem(Id,typeKey,null);
    }
	
	/**
	 * Selects one row by id, reading only the listed columns when filters is non-empty, and maps
	 * it with VeldeZaRowMapper for typeKey. No matching row returns null; other failures,
	 * including more than one row, become a QUERY_ERROR BaseException. For class Invoice and id 7
	 * the query is SELECT * FROM invoice where id = :id with id bound to 7.
	 */
	public  <T>  T getItem(Long Id, Class<T> typeKey, List<String> filters) throws BaseException {
		T o = null;
    	MapSqlParameterSource args = new MapSqlParameterSource();
    	String query = "SELECT ";
    	try{
    		if (filters==null || filters.isEmpty()){
    			query += " * ";
    		}else{
    			query +=  StringUtils.join(filters,", ");
    		}
    		query += " FROM " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + " where id = :id";
	    	args.addValue("id", Id);
	    	o = namedJdbcTemplate.queryForObject(query, args, new VeldeZaRowMapper<T>(typeKey));
	    	logger.trace("QUERY: {} [{}]", query,args.getValues());
		}catch (EmptyResultDataAccessException ex) {
			return null;
		} catch (Exception e) {
			logger.warn("Error during QUERY: {} [{}]", new Object[] {query,args.getValues(), e});
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
        return o;
    }
	
	public  <T>  List<T> getItems(Class<T> typeKey) throws BaseException {
		MapSqlParameterSource args = new MapSqlParameterSource();
		return getItems(typeKey, args, null);
    }
	
	public  <T>  List<T> getItems(Class<T> typeKey, MapSqlParameterSource args) throws BaseException {
		return getItems(typeKey, args, null);
    }
	
	/**
	 * Counts the records matching the given args
	 * @param typeKey
	 * @param args
	 * @return
	 * @throws BaseException
	 */
	public Long count( Class<? extends Object> typeKey, MapSqlParameterSource args) throws BaseException {
		
    	String query = null;
    	try{
            List<String> params = new ArrayList<String>();
			String where = "";
			// Each argument key is used directly as a column name, and a null value becomes key IS
			// NULL rather than = NULL. Arguments {status: OPEN, deleted: null} give WHERE status =
			// :status AND deleted IS NULL, and empty args count the whole table.
			for (String key : args.getValues().keySet()) {
                if (args.getValues().get(key) == null) {
                    params.add(key + " IS NULL");
                }
                else {
				    params.add(key + " = :" + key);
                }
            }
			if (!params.isEmpty()) {
                where = "WHERE " + String.join(" AND ", params);
            }
    		query ="SELECT count(1) ";
            query += " FROM " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + " " + where;
	    	Long count = namedJdbcTemplate.queryForObject(query, args, Long.class);
	    	logger.trace("QUERY[{}]:[{}]", query,args.getValues());

	    	return count;
		}catch (Exception e) {
			logger.warn("QUERY[{}]:[{}]", new Object[] {query,args.getValues(), e});
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
    }
	
	/**
	 * Use pagination
	 * @param typeKey
	 * @param args
	 * @param filters used to select only some columns to be read
	 * @return
	 * @throws BaseException
	 */
	public  <T>  List<T> getItems(Class<T> typeKey, MapSqlParameterSource args, List<String> filters) throws BaseException {
		List<T> o = null;
    	String query = null;
    	try{
            List<String> params = new ArrayList<String>();
			String where = "";
			// Null values test IS NULL, collection values become IN (:key) so Spring binds one
			// placeholder per element, and any other value is an equality; all conditions are
			// joined with AND.
			for (Map.Entry<String, Object> e : args.getValues().entrySet()) {
                String key = e.getKey();
                if (args.getValues().get(key) == null) {
                    params.add(key + " IS NULL ");
                }
                else if(e.getValue() instanceof Collection) {
				    params.add(key + " in (:" + key + ") ");
                }
				else
					params.add(key + " = :" + key+ " ");
            }
			if (!params.isEmpty()) {
                where = "WHERE " + String.join(" AND ", params);
            }
    		query ="SELECT ";
    		// SQL_CALC_FOUND_ROWS lets getQueryCount read the unpaged total right after this
    		// query.
    		if (isPaginationEnabled()) {
        		query += " SQL_CALC_FOUND_ROWS ";
        	}
    		if (filters==null || filters.isEmpty()){
    			query += " * ";
    		}else{
    			query += String.join(",", filters);
    		}
            
            query += " FROM " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + " " + where;
            // Falls back to id ascending only when pagination has no sort; an invalid sort
            // direction throws here and is wrapped as QUERY_ERROR.
            query += getQueryOrder(" ORDER BY id ASC ");
            query += getQueryLimit();
	    	o = namedJdbcTemplate.query(query, args, new VeldeZaRowMapper<T>(typeKey));
	    	
		    // Must follow the query directly so that FOUND_ROWS refers to it; it sets
		    // pagination.total and is skipped when pagination is off.
		    getQueryCount(query);
	    	
	    	logger.trace("QUERY[{}]:[{}]", query,args.getValues());
	    	
		}catch (EmptyResultDataAccessException ex) {
			// NamedParameterJdbcOperations.query returns an empty list when nothing matches, so a
			// query with no match normally yields an empty list rather than null.
			return null;
		} catch (Exception e) {
			logger.warn("QUERY[{}]:[{}]", new Object[] {query,args.getValues(), e});
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}

        return o;
    }

	public  <T>  List<T> getQueryItems(String query, Class<T> typeKey) throws BaseException {
		MapSqlParameterSource args = new MapSqlParameterSource();
		return getQueryItems(query, typeKey, args);
    }
	/**
	 * Runs the caller's query, then the FOUND_ROWS count, which refers to this query only when
	 * getQueryItemsNoCount added SQL_CALC_FOUND_ROWS to it. The caller writes any LIMIT; none is
	 * appended here.
	 */
	public  <T>  List<T> getQueryItems(String query, Class<T> typeKey, MapSqlParameterSource args) throws BaseException {
		List<T> o = null;
    	try{
    		o = getQueryItemsNoCount(query, typeKey, args);
		    getQueryCount(query);
	    	logger.trace("QUERY[{}]:[{}]", query.toString(),args.getValues());
		}catch (EmptyResultDataAccessException ex) {
			return new ArrayList<T>();
		} catch (Exception e) {
			logger.warn("QUERY[{}]:[{}]", new Object[] {query.toString(), args.getValues(), e});
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}

        return o;
    }
	
	/**
	 * Rewrites the query for pagination and runs it without counting. Scalar types from
	 * getWrapperTypes are read as a single-column list, and other types are mapped row by row with
	 * VeldeZaRowMapper.
	 */
	public  <T>  List<T> getQueryItemsNoCount(String query, Class<T> typeKey, MapSqlParameterSource args) throws BaseException{
		List<T> o = null;
		try{
			if (isPaginationEnabled()) {
				// Boolean.TRUE.equals treats a null flag as false. When the count runs separately,
				// the keyword is removed only where it has a space on both sides.
				if (Boolean.TRUE.equals(pagination.isSeparated_query_count())) {
					query = query.replaceAll(" SQL_CALC_FOUND_ROWS ", " ");
				}else {
					if (query.indexOf("SQL_CALC_FOUND_ROWS") == -1) {
						// Inserts the keyword after the first select, ignoring case and one
						// optional leading space: "select id from t" becomes "SELECT
						// SQL_CALC_FOUND_ROWS  id from t". A query that starts with anything else,
						// such as two spaces or another keyword, is left unchanged.
						query = query.replaceAll("(?i)^ ?select", "SELECT SQL_CALC_FOUND_ROWS ");
					}
				}
			}
    		if (getWrapperTypes().contains(typeKey)) {
				// Typed queryForList expects exactly one column in each row.
				o=	namedJdbcTemplate.queryForList(query, args, typeKey);
			}
			else {
				o = namedJdbcTemplate.query(query, args, new VeldeZaRowMapper<T>(typeKey));
			}
	    	logger.trace("QUERY[{}]:[{}]", query.toString(),args.getValues());
		}catch (EmptyResultDataAccessException ex) {
			return new ArrayList<T>();
		} catch (Exception e) {
			logger.warn("QUERY[{}]:[{}]", new Object[] {query.toString(), args.getValues(), e});
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
		return o;
	}
	
	public  <T>  T getQueryItem(String query, Class<T> typeKey) throws BaseException {
		MapSqlParameterSource args = new MapSqlParameterSource();
		return getQueryItem(query, typeKey, args);
    }
	/**
	 * Expects at most one row: none returns null, while more than one makes queryForObject throw
	 * and becomes a QUERY_ERROR. Scalar types read the single column directly, and no pagination
	 * rewrite or count is applied.
	 */
	public  <T>  T getQueryItem(String query, Class<T> typeKey, MapSqlParameterSource args) throws BaseException {
		T o = null;
    	try{
    		if (getWrapperTypes().contains(typeKey)) {
    			o=	namedJdbcTemplate.queryForObject(query, args, typeKey);
			}
			else {
				o = namedJdbcTemplate.queryForObject(query, args, new VeldeZaRowMapper<T>(typeKey));
			}
	    	logger.trace("QUERY: {} [{}]", query,args.getValues());
		}catch (EmptyResultDataAccessException ex) {
			logger.trace("QUERY: {} [{}]", query,args.getValues());
			return null;
		} catch (Exception e) {
			logger.warn("QUERY: {} [{}]", new Object[] {query,args.getValues(), e});
			throw new BaseException("QUERY_ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}

        return o;
    }
	
	
    /**
     * Updates by the given id with every non-null property and does not set modified to now.
     */
    public  <T> T updateItem(Long Id, T o)  throws BaseException {
		return updateItem(Id, o, (List<String>)null);
	}
    
    /**
     * Update all non-null fields in the entity and sets modified to now.
     * @param o
     * @return
     * @throws BaseException
     */
    public  <T extends WithIdAndModified> T  updateItem(T o)  throws BaseException {
    	// Stamps modified before delegating, so the new timestamp is one of the non-null fields
    	// written.
    	Long id = o.getId();
    	o.setModified(new Date());
    	return updateItem(id, o, (List<String>)null);
	} 
   
    /**
     * With no filters, all non-null properties are written and modified is left as it is. Filters
     * that omit modified are copied, modified is added to the copy and set to now; a list that
     * already names modified is used as given, with no new timestamp. For filters [status] the
     * update writes status and a fresh modified.
     */
    public  <T extends WithIdAndModified> T updateItem(T o, Collection<String> filters)  throws BaseException {
    	
    	if (filters == null || filters.isEmpty()){
    		return updateItem(o.getId(), o, filters);
    	}
    	
    	if(filters.contains("modified")){
    		return updateItem(o.getId(), o, filters);
    	}
    	
    	ArrayList<String> newFilters = new ArrayList<>(filters);
    	newFilters.add("modified");
    	o.setModified(new Date());
    	
    	return updateItem(o.getId(), o, newFilters);
    }
    
    /**
     * Like updateItem with filters, but filtered properties that are null are written as NULL;
     * modified is not stamped.
     */
    public  <T extends WithIdAndModified> T updateItemWithNulls(T o, Collection<String> filters)  throws BaseException {
    	return updateItemWithNulls(o.getId(), o, filters);
	} 
    
    /**
     * Always stamps modified; with no filter names it writes all non-null properties, otherwise
     * the named ones plus modified.
     */
    public  <T extends WithIdAndModified> T updateItem(T o, String... filters)  throws BaseException {
    	Long id = o.getId();
    	o.setModified(new Date());
    	
    	if(filters.length==0){
    		return updateItem(id, o, (List<String>)null);
    	}
    	
    	Set<String> filterSet = new HashSet<>();
    	filterSet.addAll(Sets.newHashSet(filters));
    	if(!filterSet.contains("modified"))
    		filterSet.add("modified");
    	
    	return updateItem(id, o, filterSet);
    }
    
    /**
	 * Updates the entity only if its modified field still matches the value in the database,
	 * setting modified to now.
	 * 
	 * The update fails if the modified field has changed from the last update read from db
	 * 
	 * @param o
	 * @return
	 * @throws OptimisticLockingException
	 */
	public < T extends WithIdAndModified> T updateItemWithOptimisticLocking(T o)
			throws OptimisticLockingException {
		return updateItemWithOptimisticLocking(o, null);

	}

	/**
	 * Writes the non-null properties other than id and modified, limited to filters when given,
	 * and sets modified to now only where the row's modified still equals the value the object
	 * carried. Zero rows updated means the stored modified differs or no row has that id, and an
	 * OptimisticLockingException is raised. On success the object's modified is set to the new
	 * timestamp.
	 */
	public <T extends WithIdAndModified> T updateItemWithOptimisticLocking(T o, List<String> filters)
			throws OptimisticLockingException {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String updateQueryAsString = null;
		Class<?> typeKey = o.getClass();
		Date now = new Date();
		Date prev_modified_date = null;
		try {
			// Captured before needPrePersistElaboration, so the WHERE clause compares against the
			// value the object held when the call began.
			prev_modified_date = o.getModified();
			BeanInfo beanInfo = Introspector.getBeanInfo(typeKey);

			List<String> fields = new ArrayList<String>();
			needPrePersistElaboration(o);
			for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
				if(!isValidSqlProperty(propertyDesc))
					continue;
				String propertyName = propertyDesc.getName();

				if (!propertyName.equals("id")&&!propertyName.equals("modified")
						&& (filters == null || filters.isEmpty() || filters.contains(propertyName))) {
					Object value = propertyDesc.getReadMethod().invoke(o);

					if (value != null) {
						if (JsonNode.class.isAssignableFrom(value.getClass())) {
							value = ((JsonNode) value).toString();
						} else if (value.getClass().isEnum()) {
							value = value.toString();
						}
					}
					// null are ignored
					if (value != null) {
						fields.add(propertyName+" = :"+propertyName);
						args.addValue(propertyName, value);
						logger.trace("{}: {}", propertyName, value);
					}
				}
			}
			updateQueryAsString = "UPDATE " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + " SET "
					+ String.join(",", fields) 
					+ "  , modified = :now "
					+ " where id = :id "
					+ " and modified = :prev_modified_date";
			args.addValue("id", o.getId());
			args.addValue("now", now);
			args.addValue("prev_modified_date", prev_modified_date);
		} catch (Exception e) {
			logger.warn("error during update item with optimistic locking {} {}",
					new Object[] { typeKey, o.getId(), e });
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
		try {
			logger.trace("QUERY: {} [{}]", updateQueryAsString, args.getValues());
			if (namedJdbcTemplate.update(updateQueryAsString, args) > 0) {
				// The in-memory object is restamped only after the database accepted the change,
				// so a failed attempt keeps its old timestamp.
				o.setModified(now);
				logger.trace("updated {} with id {} from modified {} to {}", typeKey.getSimpleName().toLowerCase(),
						o.getId(), prev_modified_date, now);
				return o;
			} else {
				logger.debug("QUERY: {} [{}]", updateQueryAsString, args.getValues());
				logger.debug("Unable to update {} with id {} from modified {} to {}",
						typeKey.getSimpleName().toLowerCase(), o.getId(), prev_modified_date, now);
				throw new OptimisticLockingException(typeKey, o.getId(), prev_modified_date, now);
			}
		} catch (RuntimeException e) {
			logger.warn("QUERY: {} [{}]", new Object[] { updateQueryAsString, args.getValues(), e });
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
	}
	
    /**
     * Converts the list to a set for contains checks; null stays null, meaning all properties.
     */
    public  <T> T updateItem(Long Id, T o, List<String> filters)  throws BaseException {
    	 if(filters!=null){
         	return updateItem(Id,o,   Sets.newHashSet(filters));
         }
         return updateItem(Id,o,  (Set<String>)null);
	 }
    
    public  <T> T updateItem(Long id, T o, Collection<String> filters)  throws BaseException {
    	return updateItem(id, o, (Class<T>)null, filters);
    }
    
    public  <T> T updateItemWithNulls(Long id, T o, Collection<String> filters)  throws BaseException {
    	return updateItemWithNulls(id, o, (Class<T>)null, filters);
    }
    
    /**
     * typeKey picks the table and the properties read, instead of the object's runtime class.
     */
    public  <T> T updateItem(Long Id, T o, Class<T> typeKey) throws BaseException {
    	return updateItem(Id,o,typeKey,  (Set<String>)null);
    }			
   
    /**
     * E lets a subclass instance be written to its parent type's table using only the parent's
     * properties.
     */
    public  <E,T extends E> T updateItem(Long Id, T o, Class<E> _typeKey, Collection<String> filters) throws BaseException { 
    	return updateItem(Id,o,_typeKey,filters,false);	
    }
     
    public  <E,T extends E> T updateItemWithNulls(Long Id, T o, Class<E> _typeKey, Collection<String> filters) throws BaseException { 
    	return updateItem(Id,o,_typeKey,filters,true);	
    }
    
    /**
     * Core single-row update: collects persistable properties other than id that pass the filter,
     * stores Jackson nodes as JSON text and enums via toString, and builds UPDATE table SET a =
     * :a,... where id = :id. Null values are skipped unless setNulls is true, in which case they
     * bind NULL. The id comes from the Id argument, not from the object. Zero affected rows throw
     * IllegalStateException, wrapped as DAO ERROR, so a missing row fails instead of returning the
     * object.
     */
    private  <E,T extends E> T updateItem(Long Id, T o, Class<E> _typeKey, Collection<String> filters, boolean setNulls) throws BaseException { 
    
    	Preconditions.checkNotNull(o);
    	
    	MapSqlParameterSource args = new MapSqlParameterSource();
    	
    	
    	String updateQueryAsString = null;
    	Class<? extends Object> typeKey;
    	if(_typeKey!=null)
    		typeKey = _typeKey;
    	else
    		typeKey = o.getClass();
    	try{
    		
    		BeanInfo beanInfo = Introspector.getBeanInfo(typeKey);
			
			List<String> fields = new ArrayList<String>();
			needPrePersistElaboration(o);
			for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
				if(!isValidSqlProperty(propertyDesc))
					continue;
				String propertyName = propertyDesc.getName();
				
				// An empty filter collection behaves like null and selects every property; filter
				// names must match bean property names exactly.
				if(!propertyName.equals("id") 
						&& (filters == null || filters.isEmpty() || filters.contains(propertyName))) {
						Object value;
						value = propertyDesc.getReadMethod().invoke(o);
						
						if(value!=null){
							if(JsonNode.class.isAssignableFrom(value.getClass()) )
								value = ((JsonNode) value).toString();
							else if(value.getClass().isEnum()){
								value = value.toString();
							}
						}
						//null are ignored unless setNulls
						if(value!=null || setNulls){
							fields.add(propertyName+" = :"+propertyName);
							args.addValue(propertyName, value);
							logger.trace("{}: {}", propertyName, value);
						}
				}
			}
	    	updateQueryAsString = "UPDATE " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + " SET "
	    			+ String.join(",", fields) 
	    			+ " where id = :id";
	    	args.addValue("id", Id);
		}catch (Exception e) {
			logger.warn("error during update item {} {}", new Object[]{typeKey, Id, e});
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
		try {
			if (namedJdbcTemplate.update(updateQueryAsString, args) > 0) {
				logger.trace("updated {} with id {}",  typeKey.getSimpleName().toLowerCase(), Id);
				logger.trace("QUERY: {} [{}]", updateQueryAsString,args.getValues());
				return o;
			}
			else{
				logger.warn("update failed for {} {}. Query: {} [{}]", new Object[] {typeKey, Id, updateQueryAsString, args.getValues() });
				throw new IllegalStateException("Unable to update "+typeKey + " with id "+ Id);
			}
    	} catch (ConcurrencyFailureException e) {
    		logger.warn("QUERY: {} [{}]", new Object[] {updateQueryAsString,args.getValues(), e});
    		throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
    	}
    	catch (Exception e) {
    		logger.warn("QUERY: {} [{}]", new Object[] {updateQueryAsString,args.getValues(), e});
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
    }

	/**
	 * Uses every non-null property of the first object.
	 */
	public  <T>  long updateItems(Collection<T> objects, Class<T> typeKey) throws BaseException {
		return updateItems(objects, typeKey, null);
	}

    /**
     * Batch-updates objects by id, with the SET list fixed by the first object: its non-null
     * properties inside the filter. For later objects, properties in that list are bound even when
     * null, so a null there writes NULL. An empty collection returns 0. An object without an id
     * throws IllegalArgumentException, which, like database errors, propagates unwrapped because
     * only reflection errors are caught. Returns the number of statements run, not rows changed.
     */
    public  <T>  long updateItems(Collection<T> objects, Class<?> _typeKey, List<String> filters) throws BaseException {
    	if (objects.isEmpty()){
    		return 0;
    	}

    	List<MapSqlParameterSource> args = new ArrayList<MapSqlParameterSource>();
    	List<Long> ids = new ArrayList<Long>();
    	Class<? extends Object> typeKey;
    	if(_typeKey!=null)
    		typeKey = _typeKey;
    	else
    		typeKey = objects.iterator().next().getClass();
    	String table =typeKey.getSimpleName().toLowerCase();
    	String traceMsg = "";
    	long updated = 0;
    	try {
    		int totalSize = objects.size();
    		BeanInfo beanInfo  = Introspector.getBeanInfo(typeKey); 
    		List<String> fields = new ArrayList<String>();
    		List<String> mappedProperties = new ArrayList<String>();
    		boolean first = true;
    		for (T object:objects){
    			
    			needPrePersistElaboration(object);
    			MapSqlParameterSource arg = new MapSqlParameterSource();
				
    			for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
    				if(!isValidSqlProperty(propertyDesc))
						continue;
    				
    				String propertyName = propertyDesc.getName();
    				
    				Object value = propertyDesc.getReadMethod().invoke( object);
					if(value!=null){
						if(value.getClass().getName().startsWith("com.fasterxml.jackson.databind.node.") )
							value = ((JsonNode) value).toString();
						else if(value.getClass().isEnum()){
							value = value.toString();
						}
					}

        			// The id is read again as a Long, so the id property must be of type Long;
        			// because its value is non-null it is bound as :id.
        			if(propertyName.equals("id")){
        				Long id = (Long)propertyDesc.getReadMethod().invoke( object);
        				if(id==null){
        					throw new IllegalArgumentException("Unable to update record without id");
        				}
        				ids.add(id);
        			}
        			else {
        				if (value!=null && (filters == null || filters.isEmpty() || filters.contains(propertyName))
        						&& (first))
        				{
        					fields.add(propertyName+" = :"+propertyName);
        					mappedProperties.add(propertyName);
        				}
        			}
    				if(value!=null || mappedProperties.contains(propertyName)){
    					{
    						arg.addValue(propertyName, value);
    						logger.trace("{}: {}", propertyName, value);
    					}
    				}
				}
    			args.add(arg);
    			
    			// Same flushing rule as insertItems: full batches of batchSize, then the remainder
    			// once fewer than batchSize are left.
    			if (args.size() == batchSize || (totalSize < batchSize && args.size() == totalSize) ){
    				String update = "UPDATE " + getDbPrefix() + table + " SET " 
    						+ String.join(",", fields)
    						+ " WHERE id = :id";

    				traceMsg ="QUERY: " +update;
    				
    				int[] res = namedJdbcTemplate.batchUpdate(update, args.toArray(new MapSqlParameterSource[args.size()]));
    				updated += res.length;
					totalSize -= batchSize;
   					args = new ArrayList<MapSqlParameterSource>();
					
   					logger.trace(traceMsg);
           		}
    			
    			first = false;
    		}
    		
    	} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
    			logger.warn(traceMsg, e);
    			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
    	}
    	return updated;
    }
	/**
	 * Invoked prior to db persistency of an object.
	 * In case the entity is instanceof EntityTracer keep track of the changes
	 * @param entity
	 */
	public  <T> void needPrePersistElaboration(T entity) {
		//doing these duplicates the object to be retrieved from db. This is
		//useful as it allows to keep track of the diff that is sent to db
		//but it might not be efficient in a concurrent scenario.
        try {
			// For an EntityTracer with a non-zero id, the stored row is loaded through getItem
			// with the tracer's database class and passed with the new state to
			// traceEntityChanges; a missing, null or zero id passes null as the previous state.
			// The id is found by converting the whole entity to a Jackson tree with a default
			// ObjectMapper.
			if (entity instanceof EntityTracer) {
				EntityTracer<T> et = (EntityTracer<T>)entity;
				ObjectMapper om = new ObjectMapper();
				JsonNode jn = om.convertValue(entity, JsonNode.class);
				JsonNode id = jn.get("id");
				T previous = null;
				if(id != null && !id.isNull() && id.asLong() != 0) {
					previous = getItem(id.asLong(), (Class<T>) et.getDbClass());
				}
				et.traceEntityChanges(previous, entity);
				
			} 
			// onPrePersist runs after tracing, so the recorded diff compares the stored row with
			// the state before this hook.
			if(entity instanceof EntityBase) {    
				((EntityBase)entity).onPrePersist();
			}
		}catch (Exception ex) {
        	// Failures are logged and swallowed, so the caller's insert or update still goes ahead
        	// without the steps that did not complete.
        	logger.warn("QUERY PrePesrsit error for {}", entity.getClass(), ex);
        } 
	}
	
	/**
	 * Returns true when at least one row with that id was deleted and false when none matched;
	 * errors become DAO ERROR.
	 */
	public  <T> boolean deleteItem(Long Id, Class<T> typeKey) throws BaseException {
    	boolean o = false;
    	MapSqlParameterSource args = new MapSqlParameterSource();
    	
    	String delete = "DELETE FROM " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + " where id = :id";
    	try{
    		args.addValue("id", Id);
			if (namedJdbcTemplate.update(delete, args) > 0) {
				o = true;
			} 
			logger.trace("QUERY: {} [{}]", delete, args.getValues());
		}catch (Exception e) {
			logger.warn("QUERY: {} [{}]", new Object[]{delete, args.getValues(), e});
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
        return o;
    }
    
	/**
	 * Deletes all rows whose id is in the list, with Spring expanding :ids to one placeholder per
	 * element; returns the affected row count.
	 */
	public  <T> long deleteItems(List<Long> ids, Class<T> typeKey) throws BaseException {
    	String deleteSql = "";
    	MapSqlParameterSource args = new MapSqlParameterSource();
    	args.addValue("ids", ids);
    	try{
    		String where = " WHERE id in (:ids)";
    		deleteSql =  "DELETE FROM " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + where;
    		long deleted= namedJdbcTemplate.update(deleteSql, args);
    		logger.trace("QUERY: [{}] [{}]", deleteSql, args.getValues());
			return deleted;
		}catch (DataAccessException e) {
			logger.warn("QUERY: [{}] [{}]", new Object[]{deleteSql, args.getValues(), e});
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
    }
   
    public  <T> long retryDeleteItems(MapSqlParameterSource args, Class<T> typeKey, RetryDto retryDto) {
    	return retryDto.retry(()->deleteItems(args,  typeKey));
    }
    
    /**
     * Builds the WHERE clause like count: null values test IS NULL, others use equality, joined
     * with AND, and collection values are not turned into IN. Empty args produce no WHERE, so
     * every row of the table is deleted.
     */
    public  <T> long deleteItems(MapSqlParameterSource args, Class<T> typeKey) throws BaseException {
    	String deleteSql = "";
    	
    	try{
            List<String> params = new ArrayList<String>();
			String where = "";
			for (String key : args.getValues().keySet()) {
                if (args.getValues().get(key) == null) {
                    params.add(key + " IS NULL");
                }
                else {
				    params.add(key + " = :" + key);
                }
            }
			if (!params.isEmpty()) {
                where = " WHERE " + String.join(" AND ", params);
            }
    		deleteSql =  "DELETE FROM " + getDbPrefix() + typeKey.getSimpleName().toLowerCase() + where;
    		long deleted= namedJdbcTemplate.update(deleteSql, args);
    		logger.trace("QUERY: [{}] [{}]", deleteSql, args.getValues());
			return deleted;
		}catch (DataAccessException e) {
			logger.warn("QUERY: [{}] [{}]", new Object[]{deleteSql, args.getValues(), e});
			throw new BaseException("DAO ERROR", "sr_common.error.BaseDAO", e.getLocalizedMessage(), e);
		}
    }
    
    /**
     * Read-only map built once for the class and shared by all instances.
     */
    public Map<String, Integer> getSqlTypesMap() {
		return getSqlTypesMap;
	}
    
    @Deprecated
	public int retryUpdateQuery(String query, MapSqlParameterSource params) {
		// Uses RetryDto.getDefault() for the attempt limit and the wait.
		return retryUpdateQuery(query, params, RetryDto.getDefault());
	}
    
	/**
	 * Retries only on ConcurrencyFailureException; other exceptions propagate at once. With a
	 * maximum of 3 attempts, the update runs up to three times with two waits of retryWaitSecs
	 * seconds, and the third failure throws a RuntimeException carrying the last cause. An
	 * interrupt during the wait is logged and the loop goes on, with the interrupt flag cleared by
	 * Thread.sleep.
	 */
	public int retryUpdateQuery(String query, MapSqlParameterSource params, RetryDto retryDto) {
		int attempt = 0;
		while (true) {
			try {
				return getNamedJdbcTemplate().update(query, params);
			} catch (ConcurrencyFailureException ex) {
				attempt++;
				if (attempt >= retryDto.getRetryMaxAttempt()) {
					throw new RuntimeException(
							"Unable to acquire lock on db resources after " + retryDto.getRetryMaxAttempt() + " attempts", ex);
				}
				try {
					Thread.sleep(retryDto.getRetryWaitSecs() * 1000);
				} catch (InterruptedException e) {
					logger.warn("Interrupted while sleeping on retryUpdateQuery", e);
				}
			}
		}
	}
	
	public <T> T retryUpdateItem(Long id, T o, Class<T> typeKey) {
		return retryUpdateItem(id, o, RetryDto.getDefault());
	}
	
	/**
	 * Updates all non-null properties by id through RetryDto.retry, using the object's runtime
	 * class for the table.
	 */
	public <T> T retryUpdateItem(Long id, T o, RetryDto retryDto) {
		return retryDto.retry(() -> updateItem(id, o, (Class<T>)null, (Set<String>)null));
	}

	public <T extends WithIdAndModified> T retryUpdateItem(T o, RetryDto retryDto) {
		// Goes through updateItem(Long, T), so modified is not stamped here, unlike updateItem(T).
		return retryDto.retry(() -> updateItem(o.getId(), o));
	}
	
	public <T> T retryInsertItem(T o, Class<T> typeKey) {
		return retryInsertItem(o, RetryDto.getDefault());
	}
	public <T> T retryInsertItem(T o, RetryDto retryDto) {
		// Single-row insert under RetryDto.retry; on success the generated id is set on o.
		return retryDto.retry(() -> insertItem(o, o.getClass()));
	}

	@Deprecated
	public <T>  long retryUpdateItems(List<T> objects, Class<T> typeKey, List<String> filters) {
		return retryUpdateItems(objects, filters, RetryDto.getDefault());
	}
	
	/**
	 * Splits the list into chunks of batchSize and retries each chunk on its own, so chunks
	 * finished before a failing one stay written. The table and properties come from the first
	 * element's class. For 2500 objects and batchSize 1000, three chunks of 1000, 1000 and 500 are
	 * updated.
	 */
	public <T>  long retryUpdateItems(List<T> objects, List<String> filters, RetryDto retryDto) {
		if(objects == null || objects.isEmpty())
			return 0;
		
		int ret = 0;
		Class<? extends Object> typeKey = objects.get(0).getClass();
		for(List<T> sublist: Lists.partition(objects,batchSize)) {
			ret += retryDto.retry(() -> updateItems(sublist, typeKey, filters) );
		}
		return ret;
	}
	
	@Deprecated
	public <T extends Object> long retryInsertItems(List<T> objects, Class<T> typeKey) {
		return retryInsertItems(objects, RetryDto.getDefault());
	}
	
	/**
	 * Same chunking as retryUpdateItems, with each chunk passed to insertItems under
	 * RetryDto.retry; generated ids are not written back.
	 */
	public <T extends Object> long retryInsertItems(List<T> objects, RetryDto retryDto) {
		if(objects == null || objects.isEmpty())
			return 0;
		
		int ret = 0;
		for(List<T> sublist: Lists.partition(objects,batchSize)) {
			ret += retryDto.retry(() -> insertItems(sublist));
		}
		return ret;
	}
	
	public <T>  T retryUpdateItem(Long id, T o, Class<T> typeKey, List<String> filters) {
		return retryUpdateItem(id, o, typeKey, filters, RetryDto.getDefault());
	}
	public <T>  T retryUpdateItem(Long id, T o,  List<String> filters, RetryDto retryDto) {
		return retryUpdateItem(id, o, (Class<T>)null, filters, retryDto);
	}
	public <T>  T retryUpdateItem(Long id, T o, Class<T> typeKey, List<String> filters, RetryDto retryDto) {	
		// A null typeKey makes updateItem use the object's runtime class.
		return retryDto.retry(() -> updateItem(id, o, typeKey, filters)  );
	}
	
	/**
	 * Doubles each single quote for use inside a quoted SQL literal, so O'Neil becomes O''Neil.
	 * Other characters are left as they are, and a null input throws NullPointerException.
	 */
	public static String escape_string_mysql(String in){
		String out = in;
		out= out.replaceAll("'","''"); // replace using regex pattern to globally (all occurrences)
		
		return out;
	}

	@Override
	public String toString() {
		// Describes the connection: a SingleConnectionDataSource lists its URL, user name, schema
		// and catalog; other data sources use their own toString, and operations that are not a
		// JdbcTemplate give N/A.
		JdbcOperations jdbcOperations = namedJdbcTemplate.getJdbcOperations();
		String datasoruce = "N/A";
		if(jdbcOperations instanceof JdbcTemplate) {
			DataSource datasource = JdbcTemplate.class.cast(namedJdbcTemplate.getJdbcOperations()).getDataSource();
			if(datasource instanceof SingleConnectionDataSource) {
				SingleConnectionDataSource scds = SingleConnectionDataSource.class.cast(datasource);
				datasoruce = "SingleConnectionDataSource connected to "+scds.getUrl()+" as "+scds.getUsername() +" with schema "+ scds.getSchema()+" and catalog "+ scds.getCatalog();
			}
			else {
				datasoruce = String.valueOf(datasource);
			}
		}
		return MoreObjects.toStringHelper(BaseDAO.class)
				.add("datasource", datasoruce)
				.add("dbName", getDbName())
				.add("pagination", pagination)
				.toString();
	}
	
	
	
}
