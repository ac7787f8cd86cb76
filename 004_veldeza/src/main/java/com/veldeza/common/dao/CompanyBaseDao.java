/*
 * Gives each web request its own DAO for tables typed as CompanyTable. Reads come from
 * BaseDaoGeneric, while inserts, updates, deletes and their retry variants forward to a BaseDAO
 * built here over the injected named template. A CompanyBaseDaoJdbcTemplate over the same template
 * serves raw SQL through getNamedJdbcTemplate. Paging state held by the BaseDAO belongs to the
 * request's instance, so values set during one request are not seen by another.
 */
package com.veldeza.common.dao;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.db.company.CompanyTable;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.stereotype.Component;

/**
 * Request scope with a class-based proxy lets singleton beans hold this DAO while each HTTP
 * request resolves to its own instance; a call made when no request is active fails, because the
 * proxy cannot find a current request.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CompanyBaseDao extends BaseDaoGeneric<CompanyTable> {
	/**
	 * Created here and returned by getBaseDAO, so the inherited read methods and the write methods
	 * below share one paging and batch state.
	 */
	protected final BaseDAO baseDAO;
	private final CompanyBaseDaoJdbcTemplate baseDAoJdbcTemplate;

	/**
	 * Both helpers wrap the same injected template, and the BaseDAO gets the one-argument
	 * constructor, with no second string as in the master and commons DAOs.
	 */
	public CompanyBaseDao(NamedParameterJdbcOperations namedJdbcTemplate) {
		this.baseDAO = new BaseDAO(namedJdbcTemplate);
		baseDAoJdbcTemplate = new CompanyBaseDaoJdbcTemplate(namedJdbcTemplate);
	}

	@Override
	protected BaseDAO getBaseDAO() {
		return baseDAO;
	}

	public CompanyBaseDaoJdbcTemplate getNamedJdbcTemplate() {
		return baseDAoJdbcTemplate;
	}

	/**
	 * Accepts any type, not only CompanyTable subtypes, and passes the entity to BaseDAO
	 * unchanged.
	 */
	public <T> void needPrePersistElaboration(T entity) {
		baseDAO.needPrePersistElaboration(entity);
	}

	/**
	 * Gives the same result as the inherited getBatchSize, because getBaseDAO returns this same
	 * field.
	 */
	public int getBatchSize() {
		return baseDAO.getBatchSize();
	}

	public void setBatchSize(int batchSize) {
		baseDAO.setBatchSize(batchSize);
	}

	public <T extends CompanyTable> T insertItem(T o, Class<T> typeKey) throws BaseException {
		return baseDAO.insertItem(o, typeKey);
	}

	public <T extends CompanyTable> T insertItem(T o) throws BaseException {
		return baseDAO.insertItem(o);
	}

	public <T extends CompanyTable> long insertItems(List<T> objects) throws BaseException {
		return baseDAO.insertItems(objects);
	}

	public <T extends CompanyTable> T updateItem(Long Id, T o, Class<T> typeKey) throws BaseException {
		return baseDAO.updateItem(Id, o, typeKey);
	}

	public <T extends CompanyTable> T updateItem(Long Id, T o) throws BaseException {
		return baseDAO.updateItem(Id, o);
	}

	/**
	 * Takes the id from the object itself, so an object whose getId returns null passes a null id
	 * on to BaseDAO.
	 */
	public <T extends CompanyTable & WithIdAndModified> T updateItem(T o) throws BaseException {
		return baseDAO.updateItem(o.getId(), o);
	}

	public <T extends CompanyTable & WithIdAndModified> T updateItem(T o, String... filters) throws BaseException {
		return baseDAO.updateItem(o, filters);
	}

	public <T extends CompanyTable & WithIdAndModified> T updateItem(T o, List<String> filters) throws BaseException {
		return baseDAO.updateItem(o, filters);
	}

	public <T extends CompanyTable & WithIdAndModified> T updateItemWithNulls(T o, List<String> filters)
			throws BaseException {
		return baseDAO.updateItemWithNulls(o, filters);
	}

	public <T extends CompanyTable> T updateItem(Long Id, T o, Class<T> typeKey, List<String> filters)
			throws BaseException {
		return baseDAO.updateItem(Id, o, typeKey, filters);
	}

	public <T extends CompanyTable & WithIdAndModified> T updateItemWithOptimisticLocking(T o)
			throws OptimisticLockingException {
		return baseDAO.updateItemWithOptimisticLocking(o);
	}

	public <T extends CompanyTable & WithIdAndModified> T updateItemWithOptimisticLocking(T o, List<String> filters)
			throws OptimisticLockingException {
		return baseDAO.updateItemWithOptimisticLocking(o, filters);
	}

	public <T extends CompanyTable> long updateItems(List<T> objects, Class<T> typeKey) throws BaseException {
		return baseDAO.updateItems(objects, typeKey);
	}

	public <T extends CompanyTable> long updateItems(List<T> objects, Class<T> typeKey, List<String> filters)
			throws BaseException {
		return baseDAO.updateItems(objects, typeKey, filters);
	}

	public <T extends CompanyTable> boolean deleteItem(Long Id, Class<T> typeKey) throws BaseException {
		return baseDAO.deleteItem(Id, typeKey);
	}

	public <T extends CompanyTable> long deleteItems(MapSqlParameterSource args, Class<T> typeKey)
			throws BaseException {
		return baseDAO.deleteItems(args, typeKey);
	}

	public <T extends CompanyTable> long deleteItems(List<Long> ids, Class<T> typeKey) throws BaseException {
		return baseDAO.deleteItems(ids, typeKey);
	}

	/**
	 * Supplies RetryDto.getDefault(); the overload below takes a RetryDto from the caller instead.
	 */
	@Deprecated
	public int retryUpdateQuery(String query, MapSqlParameterSource params) {
		return baseDAO.retryUpdateQuery(query, params, RetryDto.getDefault());
	}

	public int retryUpdateQuery(String query, MapSqlParameterSource params, RetryDto retryDto) {
		return baseDAO.retryUpdateQuery(query, params, retryDto);
	}

	/**
	 * The retry variants declare no checked exception, unlike insertItem and updateItem.
	 */
	public <T extends CompanyTable> T retryUpdateItem(Long Id, T o, Class<T> typeKey) {
		return baseDAO.retryUpdateItem(Id, o, typeKey);
	}

	public <T extends CompanyTable> long retryUpdateItems(List<T> objects, Class<T> typeKey, List<String> filters) {
		return baseDAO.retryUpdateItems(objects, typeKey, filters);
	}

	@Deprecated
	public void setDbName(String dbName) {
		baseDAO.setDbName(dbName);
	}

	/**
	 * Builds a new BaseDAO over the template behind baseDAoJdbcTemplate and hands it this
	 * instance's Pagination; nothing else is set on it, so a batch size set through setBatchSize
	 * here is not passed along.
	 */
	@Deprecated
	public BaseDAO toBaseDAO() {
		BaseDAO res = new BaseDAO(baseDAoJdbcTemplate.getNamedJdbcTemplate());
		res.setPagination(this.getPagination());
		return res;
	}

	public <T extends CompanyTable & WithIdAndModified> T retryUpdateItem(T o, RetryDto retryDto) {
		return baseDAO.retryUpdateItem(o, retryDto);
	}

	public <T extends CompanyTable & WithIdAndModified> T retryInsertItem(T o, RetryDto retryDto) {
		return baseDAO.retryInsertItem(o, retryDto);
	}

	public <T extends CompanyTable & WithIdAndModified> long retryDeleteItems(MapSqlParameterSource args,
			Class<T> typeKey, RetryDto retryDto) {
		return baseDAO.retryDeleteItems(args, typeKey, retryDto);
	}

	public <T extends CompanyTable & WithIdAndModified> long retryUpdateItems(List<T> objects,
			List<String> updateFields, RetryDto retryDto) {
		return baseDAO.retryUpdateItems(objects, updateFields, retryDto);
	}

}
