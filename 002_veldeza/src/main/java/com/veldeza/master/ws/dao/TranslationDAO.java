/*
 * Reads and writes translation rows in sr_master.translation. getTranslations builds its SQL by
 * hand from the filter args. Language keys turn into missing-value checks, and the other keys
 * become backtick-quoted equality conditions with generated parameter names. The base DAO then
 * adds order and limit from the pagination. Writes open writable transactions and refuse to run
 * inside a read-only one. insert first looks for an existing row by key and context.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Translation;
import com.veldeza.dao.master.TranslationDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Translation rows (sr_master.translation) for the admin web service; lookup and get-or-create by
 * key and context go through the common TranslationDao.
 */
@Repository
@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = true)
public class TranslationDAO {

	/** Language columns of the translation table. */
	private static final List<String> LANGUAGES = Arrays.asList("it", "en");

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao dbDao;

	@Autowired
	private TranslationDao translationDao;

	/**
	 * Each arg is an equality filter, except a language column given as key, which selects the rows
	 * still missing that language (NULL or empty).
	 */
	public List<Translation> getTranslations(MapSqlParameterSource args, Pagination pagination, List<String> projections) {
		List<String> conditions = new ArrayList<>();
		MapSqlParameterSource qargs = new MapSqlParameterSource();
		for (String key : args.getParameterNames()) {
			if (LANGUAGES.contains(key)) {
				// Language keys can only be values from LANGUAGES, so they are written in unquoted
				// and their arg value is ignored, e.g. {it: x} gives (it IS NULL OR it = '').
				conditions.add("(" + key + " IS NULL OR " + key + " = '')");
			} else {
				// The parameter name is taken from the condition count, so it stays unique after
				// language conditions. For args {it, object_context}, object_context gets :p1, and
				// the next line's size() - 1 names the same p1.
				conditions.add(quoteIdentifier(key) + " = :p" + conditions.size());
				qargs.addValue("p" + (conditions.size() - 1), args.getValue(key));
			}
		}
		// A null or empty projection selects every column; otherwise each name is backtick-quoted.
		String query = "SELECT " + (CollectionUtils.isEmpty(projections) ? "*" : projections.stream().map(TranslationDAO::quoteIdentifier).collect(Collectors.joining(",")))
				+ " FROM sr_master.translation";
		if (!conditions.isEmpty()) {
			query += " WHERE " + String.join(" AND ", conditions);
		}
		dbDao.setPagination(pagination);
		// getQueryOrder and getQueryLimit are read after setPagination, the same order that
		// getContexts uses.
		query += dbDao.getQueryOrder(" ORDER BY id ASC ") + dbDao.getQueryLimit();
		return dbDao.getQueryItems(query, Translation.class, qargs);
	}

	/**
	 * One row per context, only object_context set.
	 */
	public List<Translation> getContexts(Pagination pagination, List<String> projections) {
		dbDao.setPagination(pagination);
		String query = "SELECT DISTINCT object_context FROM sr_master.translation"
				+ dbDao.getQueryOrder(" ORDER BY object_context ASC ") + dbDao.getQueryLimit();
		return dbDao.getQueryItems(query, Translation.class, new MapSqlParameterSource());
	}

	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public Translation update(Long id, Translation translation, List<String> projections) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		translation.setModified(new Date());
		// modified is added to a copy of a non-empty projection, so the timestamp set above is
		// written even when the caller listed only other columns, and the caller's list is left as
		// it was. An empty projection passes through unchanged.
		if (CollectionUtils.isNotEmpty(projections) && !projections.contains("modified")) {
			projections = new ArrayList<>(projections);
			projections.add("modified");
		}
		return dbDao.updateItem(id, translation, Translation.class, projections);
	}

	/**
	 * Get-or-create by key and context: an existing row is returned and its id set on the argument,
	 * otherwise the argument is stored.
	 */
	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public Translation insert(Translation translation) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		Translation existing = translationDao.getTranslation(translation.getObject_key(), translation.getObject_context());
		if (existing != null) {
			// The caller's object takes the stored row's id, so it refers to that row although
			// nothing is inserted.
			translation.setId(existing.getId());
			return existing;
		}
		Date now = new Date();
		translation.setCreated(now);
		translation.setModified(now);
		return dbDao.insertItem(translation);
	}

	@Transactional(value = "sr_master_txManager", propagation = Propagation.REQUIRED, readOnly = false)
	public boolean delete(Long id, Translation translation) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		return dbDao.deleteItem(id, Translation.class);
	}

	private static String quoteIdentifier(String name) {
		// Wraps a name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}
}
