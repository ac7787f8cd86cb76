/*
 * Provides database access for shop catalog records, choosing the company database from the
 * current session on each call. Most methods point the shared companyBaseDAO at that database with
 * setDbName and then run a single generic item operation, so the name must be set before each
 * operation. The other methods run named-parameter SQL through the DAO's NamedJdbcTemplate: some
 * put the database name into the SQL text, while the template loaders use bare table names and set
 * no database here. Failures are handled in different ways: rethrown as BaseException, wrapped in
 * RuntimeException, logged and turned into false or null, or left to propagate.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.dao.VeldeZaRowMapper;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.template.controller.ShopTemplate;
import com.veldeza.company.template.controller.ShopTemplateRule;
import com.veldeza.master.ws.account.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class Shop_catalogDAO {
	/**
	 * Used only at debug level, for the deletability query and for errors that are swallowed.
	 */
	private final static Logger logger = LoggerFactory.getLogger(Shop_catalogDAO.class.getName());

	/**
	 * One instance is shared by every method in this class; setDbName and setPagination change its
	 * state, and later calls read that state.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;
	
	/**
	 * Supplies the current company, whose getDb_sr_company() value selects the database for each
	 * operation.
	 */
	@Autowired
	private SessionManager session;

	public Shop_catalog update(Shop_catalog shop_catalog, List<String> projections) {
		Company company = session.getCompany();
		final String dbName = company.getDb_sr_company();
		companyBaseDAO.setDbName(dbName);
		// The id comes from the passed object, and projections are passed through unchanged to
		// updateItem.
		return companyBaseDAO.updateItem(shop_catalog.getId(), shop_catalog, Shop_catalog.class, projections);
	}

	public boolean delete(Shop_catalog shopCatalog) throws BaseException {
		try{
			Company company = session.getCompany();
			final String dbName = company.getDb_sr_company();
			companyBaseDAO.setDbName(dbName);
			companyBaseDAO.deleteItem(shopCatalog.getId(), Shop_catalog.class);
		}catch (BaseException e) {
			// Keeps the original message and the wrapped exception from the inner BaseException,
			// so callers see a single error code for any delete failure.
			throw new BaseException("DELETE_SHOP_CATALOG_ERROR", "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException());
		}catch(Exception e) {
			throw new BaseException("DELETE_SHOP_CATALOG_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}		
		// True only returns when deleteItem finishes without throwing; every failure path throws
		// instead.
		return true;
	}

	//A shop catalog can be deleted only when there isn't any active, pending or waiting listing for it
	public boolean isShopCatalogDeletable(Shop_catalog catalog) {
		// Any exception, including a missing session company, makes the result false, so an error
		// is treated as not deletable.
		boolean res = false;
		try{
			Company company = session.getCompany();
			final String dbName = company.getDb_sr_company();
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> status = new ArrayList<String>();
			status.add("pending");
			status.add("waiting");
			args.addValue("status", status);
			args.addValue("catalog",catalog.getCatalog());
			args.addValue("shop",catalog.getShop());
			args.addValue("type", "catalog");		
			
			String query = "SELECT COUNT(*)";
			// The database name is written into the SQL text because setDbName is not called on
			// this path.
			query += " FROM " + dbName + ".listing";
			query += " WHERE shop = :shop AND catalog = :catalog";
			// Example: one listing for this shop and catalog with status 'pending' or with active
			// = 1 makes COUNT(*) return 1, so the method returns false.
			query += " AND (status IN (:status) OR active = 1)";			
					
			logger.debug("isShopCatalogDeletable QUERY1: " + query + " [" + args.getValues() +"]");
		
			res = (companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args) == 0);
		}catch(Exception e){
			res = false;
		}
		return res;
	}

	public boolean deleteByShop(Long shopId) {
		boolean res = false;
		try {
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop", shopId);
			// Only the id column is selected, which is all that delete needs; the database name is
			// written into the SQL text.
			List<Shop_catalog> shop_catalogs = companyBaseDAO
					.getQueryItems("select id from " + company.getDb_sr_company() + ".shop_catalog where shop = :shop",
							Shop_catalog.class, args);
			for (Shop_catalog shop_catalog : shop_catalogs) {
				// delete sets the database name on the shared DAO for each row; if one delete
				// throws, the loop stops, the method returns false, and rows already deleted are
				// not restored here.
				delete(shop_catalog);
			}
			// Reached only when every catalog of the shop was deleted, including when the shop has
			// none.
			res = true;
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return res;
	}

	public Shop_catalog getShop_catalog(Long id) {
		Shop_catalog shop_catalog = null;
		try {
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			shop_catalog = companyBaseDAO.getItem(id, Shop_catalog.class);
		} catch (BaseException e) {
			// The id is put in the message so the failing lookup can be identified; callers get an
			// unchecked exception in place of BaseException.
			throw new RuntimeException("error during getShop_catalog for " + id, e);
		}
		return shop_catalog;
	}

	public List<Shop_catalog> getShop_catalogs(MapSqlParameterSource args, Pagination pagination) {
		List<Shop_catalog> shop_catalogs = null;
		try {
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			// Pagination is stored on the shared DAO before getItems so that the query reads it.
			companyBaseDAO.setPagination(pagination);
			shop_catalogs = companyBaseDAO.getItems(Shop_catalog.class, args);
		} catch (DataAccessException e) {			
			// Callers must treat null as a failure, which is different from an empty list for no
			// matches.
			shop_catalogs = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {			
			shop_catalogs = null;
			logger.debug(e.getLocalizedMessage());
		}
		return shop_catalogs;
	}

	public Shop_catalog insert(Shop_catalog shopCatalog) throws BaseException {
		Company company = session.getCompany();
		companyBaseDAO.setDbName(company.getDb_sr_company());
		// retryInsertItem is called with the default RetryDto settings, and its BaseException is
		// not caught here.
		return companyBaseDAO.retryInsertItem(shopCatalog, RetryDto.getDefault());
	}

	/** PROGRAM TEMPLATE * */
	/**
	 * LOAD SHOP RULES OF A SHOP CATALOG
	 */
	public List<ShopTemplateRule> loadShopTemplateRuleByShopCatalog(Long shop_catalog) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("shop_catalog", shop_catalog);

		// The table name is not qualified with a database, and no database name is set in this
		// method.
		String query =

		"select shop_rule.*  " + "from shop_rule " + "where shop_rule.shop_catalog = :shop_catalog";

		List<ShopTemplateRule> shopCatalogList = companyBaseDAO.getNamedJdbcTemplate().query(query, args,
				new VeldeZaRowMapper<ShopTemplateRule>(ShopTemplateRule.class));

		return shopCatalogList;
	}

	/**
	 * LOAD SHOP TEMPLATES OF A CHANNEL, WITH RULE COUNTS PER RULE TYPE
	 */
	public List<ShopTemplate> loadShopTemplateByChannel(Long channel) {

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("channel", channel);

		// numberOfRules counts every rule of the catalog, while each entry in number_of_rules_map
		// counts only rules with priority > 0; coalesce turns the NULL sum over zero rows into 0.
		// Example: two 'markup' rules with priority 1 and one 'shipping' rule with priority 0 give
		// numberOfRules 3, markup 2 and shipping 0.
		String query =

				"select sc.id, shop.channel, sc.catalog, c.name as description, c.description as full_description,  "
						+ " shop.credential as credential,  " 
						+ " (SELECT COUNT(1) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id) as numberOfRules  "
						
						
						+ 	" , json_object( " 
						+ 		"\t\t'markup',(SELECT coalesce(sum(case when rule_type = 'markup' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0) "
						+ 		"\t\t ,'markup_b2b',(SELECT coalesce(sum(case when rule_type = 'markup_b2b' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'shipping',(SELECT coalesce(sum(case when rule_type = 'shipping' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'payment',(SELECT coalesce(sum(case when rule_type = 'payment' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'quantity',(SELECT coalesce(sum(case when rule_type = 'quantity' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'title',(SELECT coalesce(sum(case when rule_type = 'title' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'template',(SELECT coalesce(sum(case when rule_type = 'template' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'filter',(SELECT coalesce(sum(case when rule_type = 'filter' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0)   "
						+ 		"  ,'policy',(SELECT coalesce(sum(case when rule_type = 'policy' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = sc.id and shop_rule.priority > 0) "
						
						+	") number_of_rules_map "
						
						
						
						+ " from shop_catalog sc " 
						+ " join shop on sc.shop = shop.id " 
						+ " join catalog c on sc.catalog= c.id" 
						+ " where shop.channel = :channel";

		List<ShopTemplate> shopCatalogList = companyBaseDAO.getNamedJdbcTemplate().query(query, args,
				new VeldeZaRowMapper<ShopTemplate>(ShopTemplate.class));
		// Every loaded template is marked as not local before it is returned.
		shopCatalogList.forEach(st -> st.setLocal(false));
		
		return shopCatalogList;
	}
	/** END PROGRAM TEMPLATE * */
	
	public List<Shop_catalog> getShopCatalogsByCatalog(Long catalog) {

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("catalog", catalog);
	
		// Returns the rows for this catalog across all shops; the table name is not qualified with
		// a database.
		String query = "select shop_catalog.*  from shop_catalog where shop_catalog.catalog = :catalog";

		List<Shop_catalog> shopCatalogList = companyBaseDAO.getNamedJdbcTemplate().query(query, args,
				new VeldeZaRowMapper<Shop_catalog>(Shop_catalog.class));

		return shopCatalogList;
	}
	
}
