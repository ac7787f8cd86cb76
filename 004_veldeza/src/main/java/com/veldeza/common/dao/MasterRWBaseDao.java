/*
 * Exposes read-write operations on MasterTable entities by forwarding each call to the inherited
 * baseDAO, adding nothing but argument defaults. The constructor hands the raw operations to the
 * parent and also wraps them in a MasterBaseDaoRWJdbcTemplate, which getNamedJdbcTemplate returns
 * in place of the parent's. Overloads differ only in the arguments they fill in: the object's
 * runtime class as type key, null type key and filters, or a RetryDto. Those that fill in a
 * RetryDto use the shared default of 50 attempts with a 10 second wait.
 */
package com.veldeza.common.dao;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.db.master.MasterTable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public class MasterRWBaseDao extends MasterBaseDao {
   
 
   private MasterBaseDaoRWJdbcTemplate namedJdbcTemplate;
   public MasterRWBaseDao(NamedParameterJdbcOperations namedJdbcTemplate) {
      // The parent gets the unwrapped operations, while callers of getNamedJdbcTemplate on this
      // class get the read-write wrapper built next over the same operations.
      super(namedJdbcTemplate);      
      this.namedJdbcTemplate = new MasterBaseDaoRWJdbcTemplate(namedJdbcTemplate);
   }

   /**
    * The return type is narrowed to the wrapper, so callers holding this class get its extra API
    * without a cast.
    */
   @Override
   public MasterBaseDaoRWJdbcTemplate getNamedJdbcTemplate() {
     return namedJdbcTemplate;
   }

   public <T extends MasterTable> T insertItem(T o)
            throws BaseException {
      // The type key is the object's runtime class, which may be a subclass of T; the unchecked
      // cast only satisfies the compiler.
      return baseDAO.insertItem(o, (Class<T>)o.getClass());
   }

   public <T extends MasterTable> T insertItem(T o, Class<T> typeKey)
            throws BaseException {
      return baseDAO.insertItem(o, typeKey);
   }

   public <T extends MasterTable> long insertItems(List<T> objects)
            throws BaseException {
      return baseDAO.insertItems(objects);
   }

   public <T extends MasterTable> T updateItem(Long Id, T o)
            throws BaseException {
      return baseDAO.updateItem(Id, o);
   }

   public <T extends MasterTable> T updateItem(Long Id, T o, Class<T> typeKey)
            throws BaseException {
      return baseDAO.updateItem(Id, o, typeKey);
   }

   public <T extends MasterTable> T updateItemWithNulls(Long Id, T o,
            Class<T> typeKey) throws BaseException {
      // The cast gives the null a compile-time type, which decides which overload of
      // updateItemWithNulls is called.
      return baseDAO.updateItemWithNulls(Id, o, typeKey, (Set<String>) null);
   }

   public <T extends MasterTable> T updateItemWithNulls(Long Id, T o,
            Class<T> typeKey, Collection<String> filters) throws BaseException {
      return baseDAO.updateItemWithNulls(Id, o, typeKey, filters);
   }

   public <T extends MasterTable> T updateItem(Long Id, T o, Class<T> typeKey,
            List<String> filters) throws BaseException {
      return baseDAO.updateItem(Id, o, typeKey, filters);
   }

   /**
    * The id is read from the object itself, and both the type key and the filter list go to
    * baseDAO as null.
    */
   public <T extends MasterTable & WithIdAndModified> T updateItem(T o) throws BaseException {
      return baseDAO.updateItem(o.getId(), o, null, null);
   }

   public <T extends MasterTable & WithIdAndModified> T updateItem(T o, List<String> filters) throws BaseException {
      return baseDAO.updateItem(o.getId(), o, null, filters);
   }

   public <T extends MasterTable> long updateItems(Collection<T> objects,
            Class<T> typeKey) throws BaseException {
      return baseDAO.updateItems(objects, typeKey);
   }

   public <T extends MasterTable> long updateItems(Collection<T> objects,
            Class<T> typeKey, List<String> filters) throws BaseException {
      return baseDAO.updateItems(objects, typeKey, filters);
   }

   public <T extends MasterTable> boolean deleteItem(Long Id, Class<T> typeKey)
            throws BaseException {
      return baseDAO.deleteItem(Id, typeKey);
   }

   public <T extends MasterTable> long deleteItems(MapSqlParameterSource args,
            Class<T> typeKey) throws BaseException {
      return baseDAO.deleteItems(args, typeKey);
   }

   public int retryUpdateQuery(String query,
            MapSqlParameterSource params) {
      // RetryDto.getDefault returns the shared retryDefault instance, so every call through this
      // overload uses the same policy.
      return retryUpdateQuery(query, params, RetryDto.getDefault());
   }
   public int retryUpdateQuery(String query, MapSqlParameterSource params, RetryDto retryDto) {
	   return baseDAO.retryUpdateQuery(query,params, retryDto);
   }
   public <T extends MasterTable> T retryUpdateItem(Long Id, T o, RetryDto retryDto) {
      return baseDAO.retryUpdateItem(Id, o, retryDto);
   }
   
   
   public <T extends MasterTable> T retryInsertItem(T o, Class<T> clazz) {
	   return retryInsertItem(o, RetryDto.retryDefault);
   }
   
   /**
    * Uses the shared default policy, so repeated concurrency failures can cost up to 49 waits of
    * 10 seconds before giving up, if baseDAO runs the policy through RetryDto.retry.
    */
   public <T extends MasterTable> T retryInsertItem(T o) {
	   return retryInsertItem(o, RetryDto.retryDefault);
   }

   public <T extends MasterTable> T retryInsertItem(T o, RetryDto retryDto) {
	   return baseDAO.retryInsertItem(o, retryDto);
   }

   public <T extends MasterTable> long retryUpdateItems(List<T> objects, Class<T> typeKey, List<String> filters) {
      return baseDAO.retryUpdateItems(objects, typeKey, filters);
   }

	public <T extends MasterTable> long retryInsertItems(List<T> objects, Class<T> typeKey) {
		return baseDAO.retryInsertItems(objects, typeKey);
	}

	/**
	 * Goes through the RetryDto overload with retryDefault rather than straight to baseDAO.
	 */
	@Deprecated
	public <T extends MasterTable> T retryUpdateItem(Long id, T o, Class<T> typeKey) {
      return retryUpdateItem(id, o, RetryDto.retryDefault);
   }
   /**
    * Unlike the other retryUpdateItem overloads, this one passes a type key and a projection list
    * and no RetryDto.
    */
   public <T extends MasterTable> T retryUpdateItem(Long id, T object, Class<T> typeKey, List<String> projections) {
	   return baseDAO.retryUpdateItem(id, object, typeKey, projections);
	}
}
