/*
 * Reads, writes and deletes shop rules, the per-shop-catalog rules typed by rule_type and ordered
 * by priority, where priority 0 marks a type's default rule. Most work goes through the shared
 * sr_company base DAO: entity helpers for single rows, and named-parameter SQL for bulk deletes
 * and listings. Several queries prefix tables with the schema named by the session company's
 * db_sr_company. Listing and renumbering first store an unlimited Pagination on the base DAO, then
 * append its order and limit clauses. Most failures are rethrown wrapped with the id involved;
 * getDefaultRuleByTypeForShop instead logs them and returns null.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.view.Shop_ruleView;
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
public class Shop_ruleDAO {
    private static final Logger logger = LoggerFactory.getLogger(Shop_ruleDAO.class.getName());

    /**
     * Shared base DAO; getShop_rules, getDefaultRuleByTypeForShop and normalizeRulePriority store
     * pagination on it before querying.
     */
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    /**
     * Supplies the current company, whose db_sr_company names the schema put before table names in
     * the qualified queries.
     */
    @Autowired
    private SessionManager session;

    /**
     * The id is only used in the error message; the row to change is the one identified by
     * shop_rule itself.
     */
    public Shop_rule update(Long id, Shop_rule shop_rule){
        try {
            return companyBaseDAO.retryUpdateItem(
                    shop_rule, RetryDto.retryDefault);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error on update for "+id, e);
        }
    }

    /**
     * Removes the rules of every shop_catalog attached to catalog id through a subquery, and
     * returns the affected row count reported by the JDBC update.
     */
    public int deleteByCatalog(Long id) {
        try {
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();

            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", id);

            String query = "DELETE FROM "+dbName+".shop_rule";
            query += " WHERE "+dbName+".shop_rule.shop_catalog IN";
            query += " (SELECT "+dbName+".shop_catalog.id FROM "+dbName+".shop_catalog WHERE "+dbName+".shop_catalog.catalog = :catalog )";
            logger.debug("Delete Shop Rules for Catalog Shop QUERY: {} [{}]", query, args.getValues());
            return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error on deleteByCatalog for "+id, e);
        }
    }

    /**
     * Returns true whenever the delete does not throw, whether or not any rule matched; the
     * affected row count is discarded.
     */
    public boolean deleteByShopCatalog(Long shopCatalogId) {
        try {
            Company company = session.getCompany();

            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("shop_catalog", shopCatalogId);

            companyBaseDAO.getNamedJdbcTemplate().update("delete from "+company.getDb_sr_company() + ".shop_rule where shop_catalog = :shop_catalog", args);
            return true;
        } catch (RuntimeException e) {
            throw new RuntimeException("Error on deleteByShopCatalog for "+shopCatalogId, e);
        }
    }

    /**
     * Deletes rules of one shop catalog except the ids to keep; a priority 0 rule goes only when
     * its type is in the fixed list below or in types, while every rule with priority above 0 not
     * kept by id goes. Must keep the same WHERE clause as getRulesToDelete.
     */
    public int deleteByInverseIdsAndTypes(Shop_catalog shop, List<Long> ids, List<String> types) {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("shop", shop.getId());
            args.addValue("ids", ids);
            args.addValue("types", types);
            // Rule types whose priority 0 rows are still deleted; priority 0 rows of other types
            // survive unless their type is in types.
            args.addValue("rule_types_without_default", List.of(
                    "filter",
                    "markup_b2b",
                    "gpsr_hazmat",
                    "gpsr_manufacturer",
                    "gpsr_product_safety",
                    "gpsr_responsible_persons"
            ));
            String sql = " DELETE  FROM shop_rule ";
            sql += " WHERE shop_catalog = :shop";
            // With an empty ids list no id filter is added, so every matching rule of the shop is
            // deleted. Example: ids [5, 7], types ["markup"] deletes rows other than 5 and 7 with
            // priority > 0, priority 0 of the six listed types, or type markup.
            if (ids.size()>0) {
                sql += " AND id NOT IN (:ids)";
            }
            sql += " AND (";
            sql += " " + " (priority = 0 AND rule_type in (:rule_types_without_default) )";
            sql += " " + " OR priority > 0";
            // The types clause is only added when the list has entries, so no empty IN list is
            // sent.
            if (types.size()>0) {
                sql += " OR rule_type IN (:types)";
            }
            sql += ")";
            logger.debug("Shop Catalog delete Rules QUERY: {} [{}]", sql, args.getValues());
            return companyBaseDAO.retryUpdateQuery(sql, args);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error on deleteByInverseIdsAndTypes for shop_catalog"+shop+" ids " + ids + " and types "+types, e);
        }
    }

    /**
     * Selects exactly the rows deleteByInverseIdsAndTypes would delete for the same arguments,
     * letting callers inspect them first.
     */
    public List<Shop_rule> getRulesToDelete(Shop_catalog shop, List<Long> ids, List<String> types) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("shop", shop.getId());
        args.addValue("ids", ids);
        args.addValue("types", types);
        args.addValue("rule_types_without_default", List.of(
                "filter",
                "markup_b2b",
                "gpsr_hazmat",
                "gpsr_manufacturer",
                "gpsr_product_safety",
                "gpsr_responsible_persons"
        ));
        String sql = " SELECT *  FROM shop_rule ";
        sql += " WHERE shop_catalog = :shop";
        if (ids.size()>0) {
            sql += " AND id NOT IN (:ids) ";
        }
        sql += " AND ( (priority = 0 AND rule_type in (:rule_types_without_default) )";
        sql += " " + " OR priority > 0";
        if (types.size()>0) {
            sql += " OR rule_type IN (:types)";
        }
        sql += ")";
        logger.debug("Shop Catalog get Rules to Delete QUERY: {} [{}]", sql, args.getValues());
        return companyBaseDAO.getQueryItems(sql, Shop_rule.class, args);
    }

    public Shop_rule insert(Shop_rule shop_rule){
        try {
            return companyBaseDAO.insertItem(shop_rule,Shop_rule.class);
        } catch (DataAccessException e) {
            throw new RuntimeException("Error on Shop_rule insert", e);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error on Shop_rule insert", e);
        }
    }

    public Shop_rule getShop_rule(Long id) {
        try {
            return companyBaseDAO.getItem(id, Shop_rule.class);
        } catch (DataAccessException e) {
            throw new RuntimeException("Error on getShop_rule for "+id, e);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error on getShop_rule for "+id, e);
        }
    }

    /**
     * Lists all rules of shop catalog id as views, adding flags for whether their category values
     * exist in the shop catalog's catalog.
     */
    public List<Shop_ruleView> getShop_rules(Long id) {
        try {

            Pagination pagination = new Pagination();
            // Limit and start of -1 are stored on the base DAO before getQueryLimit below builds
            // the limit clause from it.
            pagination.setLimit(-1);
            pagination.setStart(-1L);
            companyBaseDAO.setPagination(pagination);

            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("shop_catalog", id);
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            // DISTINCT collapses the duplicate rows the left join yields when several
            // catalog_category rows match the same three values.
            String query = "SELECT DISTINCT shop_rule.*";
            // add exist_category for shops rule
            query += ", IF (CONCAT(shop_rule.catalog_category1, shop_rule.catalog_category2, shop_rule.catalog_category3) = '' OR catalog_category.id IS NOT NULL, 1, 0) AS exist_category";
            // exist_category1 to 3 check each level on its own: for example category1 "A" counts
            // as existing if any category of that catalog has category1 "A", whatever its other
            // levels.
            query += ", (SELECT COUNT(id) > 0 FROM " + dbName + ".catalog_category WHERE catalog_category.catalog = shop_catalog.catalog AND catalog_category.category1 = shop_rule.catalog_category1) AS exist_category1";
            query += ", (SELECT COUNT(id) > 0 FROM " + dbName + ".catalog_category WHERE catalog_category.catalog = shop_catalog.catalog AND catalog_category.category2 = shop_rule.catalog_category2) AS exist_category2";
            query += ", (SELECT COUNT(id) > 0 FROM " + dbName + ".catalog_category WHERE catalog_category.catalog = shop_catalog.catalog AND catalog_category.category3 = shop_rule.catalog_category3) AS exist_category3";
            query += " FROM "+dbName+".shop_rule";
            query += " INNER JOIN "+dbName+".shop_catalog ON shop_catalog.id = shop_rule.shop_catalog";
            query += " LEFT JOIN "+dbName+".catalog_category ON catalog_category.catalog = shop_catalog.catalog AND catalog_category.category1 = shop_rule.catalog_category1 AND catalog_category.category2 = shop_rule.catalog_category2 AND catalog_category.category3 = shop_rule.catalog_category3";

            // The filter is logged before the order and limit clauses are appended.
            query += " WHERE shop_catalog = :shop_catalog";
            logger.debug("Shop Catalog get Rules QUERY: {} [{}]", query, args.getValues());
            // The order clause is built by the base DAO from this text.
            query += companyBaseDAO.getQueryOrder(
                    " ORDER BY priority ASC, id ASC ");
            query += companyBaseDAO.getQueryLimit();

            return companyBaseDAO.getQueryItems(query, Shop_ruleView.class, args);
        } catch (DataAccessException e) {
            throw new RuntimeException("error on shop_rules for shop_catalog "+id, e);
        } catch (RuntimeException e) {
            throw new RuntimeException("error on shop_rules for shop_catalog "+id, e);
        }
    }

    /**
     * Looks up the default rule, the one with priority 0, of rule_type for shop catalog id; any
     * runtime failure, including one from the session, is logged and null returned.
     */
    public Shop_rule getDefaultRuleByTypeForShop(Long id, String rule_type) {
        Shop_rule shop_rule = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            // The inner catch takes DataAccessException before the outer RuntimeException catch,
            // logging the same message either way.
            try{

                Pagination pagination = new Pagination();
                pagination.setLimit(-1);
                pagination.setStart(-1L);
                companyBaseDAO.setPagination(pagination);

                String query = "SELECT *";
                query+=" FROM "+dbName+".shop_rule ";

                List<String> conditions = new ArrayList<>();
                conditions.add("priority = 0");
                conditions.add("shop_catalog = :shop_catalog");
                conditions.add("rule_type = :rule_type");
                args.addValue("shop_catalog", id);
                args.addValue("rule_type", rule_type);

                if(conditions.size() > 0){
                    query+= " WHERE "+ String.join(" AND ", conditions);
                }

                logger.debug("Catalog Areas get List QUERY: {} [{}]", query, args.getValues());

                shop_rule = companyBaseDAO.getQueryItem(query, Shop_rule.class, args);
            } catch (DataAccessException e) {
                logger.error("exception on getDefaultRuleByTypeForShop for {} {}", id, rule_type, e);
            }
        } catch (RuntimeException e) {
            logger.error("exception on getDefaultRuleByTypeForShop for {} {}", id, rule_type, e);
        }
        return shop_rule;
    }

    /**
     * Renumbers priorities to 0, 1, 2, … within each group of equal rule_type and inclusive,
     * keeping their current relative order. Example: a filter group with ids 10, 11, 12, 13 and
     * priorities 0, 3, 3, 7 becomes 0, 1, 2, 3, updating only 11, 12 and 13; the next group starts
     * again at 0.
     */
    public void normalizeRulePriority(Long id) {
        try{
            Pagination pagination = new Pagination();
            pagination.setLimit(-1);
            pagination.setStart(-1L);
            companyBaseDAO.setPagination(pagination);
            String query =  " SELECT shop_rule.id, shop_rule.rule_type, shop_rule.priority, shop_rule.inclusive ";
            query += " FROM shop_rule ";
            query += " WHERE shop_catalog = :shop_catalog ";
            // Sorting by rule_type and inclusive first makes each group contiguous, which the
            // single pass below relies on.
            query += companyBaseDAO.getQueryOrder(
                    " ORDER BY rule_type ASC, inclusive ASC, priority ASC, id ASC ");
            query += companyBaseDAO.getQueryLimit();
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("shop_catalog", id);
            logger.debug("Shop Catalog get Rules QUERY: {} [{}]", query, args.getValues());
            List<Shop_rule> shop_rules = companyBaseDAO.getQueryItems(query, Shop_rule.class, args);

            // type and inclusive start as null, so the first row opens a group.
            String type = null;
            Integer inclusive = null;
            Integer priority = 0;
            for(Shop_rule rule : shop_rules) {
                if(!rule.getRule_type().equals(type) || !rule.getInclusive().equals(inclusive)) {
                    priority = 0;
                    type = rule.getRule_type();
                    inclusive = rule.getInclusive();
                }
                // Integer equals compares values, not boxed references; rows already holding the
                // right priority are not written.
                if(!priority.equals(rule.getPriority())){
                    MapSqlParameterSource updateArgs = new MapSqlParameterSource();
                    updateArgs.addValue("priority", priority);
                    updateArgs.addValue("id", rule.getId());
                    int retryUpdateQuery = companyBaseDAO.retryUpdateQuery("update shop_rule set  priority = :priority  where id = :id ", updateArgs);
                    logger.debug("Priority {} for rule {}: {}", retryUpdateQuery == 0? "not updated" : "updated", rule.getId(), priority);
                }
                priority++;
            }
        } catch (RuntimeException e) {
            // Failures are rethrown as BaseException with the sr_company_ws.error.catalog key and
            // the cause's message.
            throw new BaseException("normalizeRulePriority failed for shop_catalog "+id, "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
        }
    }
}
