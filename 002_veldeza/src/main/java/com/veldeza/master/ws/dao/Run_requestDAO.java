/*
 * Reads and writes rows of the run_request table through the shared company base DAO, with
 * read-only transactions by default and write transactions on the methods that change data. The
 * listing and the count build their SQL the same way: both call addListConditions, which turns the
 * pagination's type filter, its other filters and its text search into conditions joined with AND,
 * and adds the matching named parameters to args. The listing also adds one condition per
 * caller-supplied argument, then appends order and limit clauses from the base DAO after handing
 * it the pagination. Two more methods match requests by operation, object type and an id found in
 * the comma-separated object_ids column; one marks pending or waiting matches as done and the
 * other counts working ones.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.OptimisticLockingException;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "companyTransactionManager")
public class Run_requestDAO {

    private static final Logger logger = LoggerFactory.getLogger(Run_requestDAO.class.getName());

    @Autowired()
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    @Autowired
    private WebCommonUtils commonUtils;

    @Transactional(readOnly = false, transactionManager = "companyTransactionManager")
    public Run_request updateItemWithOptimisticLocking(Run_request run_request, List<String> projections) throws OptimisticLockingException {
        // Any OptimisticLockingException from the base DAO reaches the caller unchanged.
        return companyBaseDAO.updateItemWithOptimisticLocking(run_request, projections);
    }

    @Transactional(readOnly = false, transactionManager = "companyTransactionManager")
    public boolean delete(Long id, Run_request run_request) {
        companyBaseDAO.deleteItem(id, Run_request.class);
        // Returns true whenever deleteItem returns without throwing; a failure surfaces as an
        // exception, not as false.
        return true;
    }

    @Transactional(readOnly = false, transactionManager = "companyTransactionManager")
    public Run_request insert(Run_request run_request) {
        return companyBaseDAO.insertItem(run_request, Run_request.class);
    }

    public Run_request getRun_request(Long id) {
        return companyBaseDAO.getItem(id, Run_request.class);
    }

    public List<Run_request> getRun_requests(MapSqlParameterSource args, Pagination pagination) {
        return getRun_requests(args, pagination, null);
    }

    /**
     * A null or empty projection list selects every column; otherwise the names are joined with
     * commas, so ["id","status"] gives "SELECT id,status FROM run_request".
     */
    public List<Run_request> getRun_requests(MapSqlParameterSource args, Pagination pagination, List<String> projections) {
        try {
            // The pagination is handed to the base DAO before getQueryOrder and getQueryLimit are
            // called below.
            companyBaseDAO.setPagination(pagination);
            String query = "SELECT ";
            if (projections != null && !projections.isEmpty()) {
                query += String.join(",", projections);
            } else {
                query += " * ";
            }
            query += " FROM run_request";

            List<String> conditions = new ArrayList<>();

            // Each argument key is used as a column name, so {status: "done", message: null}
            // yields "status = :status" and "message IS NULL".
            for (final String key : args.getValues().keySet()) {
                logger.debug("KEY: {}", key);
                if (args.getValues().get(key) == null) {
                    conditions.add(key + " IS NULL");
                } else {
                    conditions.add(key + " = :" + key);
                }
            }

            // Runs after the loop above, so the "operations" and "search" values it adds to args
            // do not become equality conditions of their own.
            addListConditions(pagination, args, conditions);

            if (conditions.size() > 0) {
                query += " WHERE " + String.join(" AND ", conditions);
            }

            query += companyBaseDAO.getQueryOrder(" ORDER BY id ASC ");
            query += companyBaseDAO.getQueryLimit();

            logger.debug("QUERY: {}", query);

            List<Run_request> run_requests = companyBaseDAO.getQueryItems(query, Run_request.class, args);

            return run_requests;
        } catch (DataAccessException e) {
            // Only DataAccessException and BaseException are logged here; both are rethrown
            // unchanged, and other exceptions pass through without logging.
            logger.warn("error for {} with projectio {}", args, projections, e);
            throw e;
        } catch (BaseException e) {
            logger.warn("error for {} with projectio {}", args, projections, e);
            throw e;
        }
    }

    /**
     * Adds the conditions that the run request listing and its count share: the "type" filter
     * (pre_sales or post_sales operations), the other pagination filters and the text search.
     */
    private void addListConditions(Pagination pagination, MapSqlParameterSource args, List<String> conditions) {
        // specific custom filters and operations
        final Filter typeFilter = pagination.getQueryFilterByName("type");
        if (typeFilter != null) {
            // A type value other than pre_sales or post_sales adds no condition, though "type" is
            // still excluded from the generic filters below.
            switch (typeFilter.getValue().toString()) {
                case "pre_sales":
                    // For example, type=pre_sales binds four operation names to :operations, while
                    // post_sales binds two.
                    args.addValue("operations", Arrays.asList("catalog_import", "listing_upload", "listing_download", "listing_action_update"));
                    conditions.add("run_request.operation in(:operations)");
                    break;
                case "post_sales":
                    args.addValue("operations", Arrays.asList("order_download", "order_upload"));
                    conditions.add("run_request.operation in(:operations)");
                    break;
            }
        }

        // exclude particular filters
        final List<String> exclusions = new ArrayList<>();
        // "type" is handled by the switch above, so it is listed here as an exclusion for
        // addQueryFilters.
        exclusions.add("type");

        String composed = commonUtils.addQueryFilters(pagination, args, exclusions);
        // An empty composed string means no pagination filters apply, and no condition is added.
        if (!composed.equals("")) {
            conditions.add(composed);
        }

        if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
            // The search text is wrapped in % wildcards, so "abc" matches any row whose joined
            // text columns contain "abc".
            args.addValue("search", "%" + pagination.getQuery() + "%");
            conditions.add("CONCAT_WS(' ', operation, description, arguments, run_log, run_command, driver_data, object_type, message) LIKE :search");
        }
    }

    public Long count(Pagination pagination) throws BaseException {
        Long count = 0L;
        try {
            // Starts with empty args, so the count reflects only the pagination's type filter,
            // other filters and search, with no order or limit clause.
            MapSqlParameterSource args = new MapSqlParameterSource();

            companyBaseDAO.setPagination(pagination);
            String query = "SELECT COUNT(1)";
            query += " FROM run_request";

            List<String> conditions = new ArrayList<>();
            addListConditions(pagination, args, conditions);

            if (conditions.size() > 0) {
                query += " WHERE " + String.join(" AND ", conditions);
            }

            logger.debug("QUERY: {}", query);

            count = companyBaseDAO.getQueryLongItem(query, args);

            return count;
        } catch (Exception e) {
            // Any exception, including a BaseException, is wrapped in a new BaseException with the
            // RUN_REQUEST_COUNT_ERROR code.
            throw new BaseException("RUN_REQUEST_COUNT_ERROR", "sr_company_ws.error.run_request", e.getLocalizedMessage(), e);
        }
    }

    @Transactional(readOnly = false, transactionManager = "companyTransactionManager")
    public void setDoneWhereNotYetWorking(String operation, String objectType, Long id) {
        // Produces "'pending', 'waiting'", which is inlined into the IN list of the UPDATE.
        final String statuses = Stream.of("pending", "waiting")
            .map(s -> StringUtils.wrap(s, '\''))
            .collect(Collectors.joining(", "));
        // FIND_IN_SET finds the id inside the comma-separated object_ids column, so id 7 matches
        // "3,7,9"; working and done rows are left untouched.
        final String query = String.format(
            "UPDATE run_request SET status = '%s' WHERE operation = :operation AND object_type = :type AND " +
            "FIND_IN_SET(:id, object_ids) > 0 AND status in (%s)",
            "done",
            statuses);
        final MapSqlParameterSource params =
                new MapSqlParameterSource(Map.of("operation", operation, "type", objectType, "id", id));
        companyBaseDAO.getNamedJdbcTemplate().update(query, params);
    }

    public int countWorkingRequests(String operation, String objectType, Long id) {
        final String query = String.format(
            "SELECT count(1) FROM run_request WHERE operation = :operation AND object_type = :type AND " +
            "FIND_IN_SET(:id, object_ids) > 0 AND status = '%s'",
            "working");
        final MapSqlParameterSource params =
                new MapSqlParameterSource(Map.of("operation", operation, "type", objectType, "id", id));
        final Integer count = companyBaseDAO.getQueryIntegerItem(query, params);
        // A null result from the base DAO is reported as zero.
        return count != null ? count.intValue() : 0;
    }

}
