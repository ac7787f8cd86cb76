/*
 * Reads catalog_template rows from sr_master, either one row by id or code, or a list that can be
 * searched, filtered, ordered and limited. The list method builds its SELECT from optional
 * projections. It collects WHERE conditions from the pagination's free-text query and from
 * WebCommonUtils.addQueryFilters and joins them with AND. The pagination is set on the base DAO
 * before the order and limit clauses are taken from it. The id lookup returns null on error, while
 * the list and code lookups throw.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Catalog_template;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Catalog_templateDAO {
	private static final Logger logger = LoggerFactory.getLogger(Catalog_templateDAO.class.getName());
	
	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;

	public Catalog_template getCatalog_template(Long id) {
		Catalog_template catalog_template = null;
		try {
			// Errors are logged only at debug level and become a null result.
			catalog_template = masterBaseDAO.getItem(id, Catalog_template.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return catalog_template;
	}
	
	public List<Catalog_template> getCatalog_templates(Pagination pagination, List<String> projections)
			throws BaseException {

		List<Catalog_template> catalogs = null;

		MapSqlParameterSource args = new MapSqlParameterSource();
		try{
			masterBaseDAO.setPagination(pagination);
			String query = "SELECT ";
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					// Each requested column is quoted as a single identifier, so ["id","name"]
					// becomes sr_master.catalog_template.`id`, sr_master.catalog_template.`name`.
					query += separator + "sr_master.catalog_template." + quoteIdentifier(projection);
					separator = ", ";
				}
			} else {
				query += " sr_master.catalog_template.*";
			}
			query += " FROM sr_master.catalog_template";
			List<String> conditions = new ArrayList<String>();
			// A query "abc" is bound as "%abc%" and matched against name and category joined by
			// one space, so a term that spans both fields can also match.
			if(pagination != null && pagination.getQuery()!=null && !pagination.getQuery().equals("")) {
				args.addValue("search", "%" + pagination.getQuery() + "%");
				String search = " CONCAT_WS(' ', sr_master.catalog_template.name";
				search+=", sr_master.catalog_template.category";
				search+=") LIKE :search";
				conditions.add(search);
			}
			// An empty string back from addQueryFilters means no filter applies, and nothing is
			// added.
			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<String>(), "catalog_template");
			if(!composed.equals(""))
				conditions.add(composed);
			
			// With no conditions the WHERE clause is left out, so every row is eligible.
			if(conditions.size()>0)
				query+=" WHERE "+String.join(" AND ", conditions);

			query += masterBaseDAO.getQueryOrder(" ORDER BY sr_master.catalog_template.id ASC ");
			query += masterBaseDAO.getQueryLimit();
			logger.debug("Catalog Template get List QUERY: " + query + " [" + args.getValues() + "]");
			catalogs = masterBaseDAO.getQueryItems(query, Catalog_template.class, args);
			
		} catch (BaseException e) {
			throw new BaseException("CATALOG_TEMPLATES_GET_LIST_ERROR", "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException());
		}catch (Exception e) {
			// DataAccessException is unchecked and lands here, so every failure reaches the caller
			// as a BaseException with the same error code.
			throw new BaseException("CATALOG_TEMPLATES_GET_LIST_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
		return catalogs;
	}
	
	private static String quoteIdentifier(String name) {
		// Backticks inside the name are doubled, so na`me becomes `na``me` and stays one quoted
		// identifier.
		return "`" + name.replace("`", "``") + "`";
	}
	
	public Catalog_template getCatalog_templateByCode(String code) {
		Catalog_template catalog = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("code", code);
			catalog = masterBaseDAO.getQueryItem("select * from sr_master.catalog_template where code = :code", Catalog_template.class, args);
			return catalog;
		} catch (DataAccessException | BaseException e) {
			// Unlike the id lookup, a failed read here is logged and rethrown as an unchecked
			// exception.
			logger.error("error loading catalog_template by code {}", code, e);
			throw new RuntimeException("error loading catalog_template by code "+code, e);
		}
	}

}
