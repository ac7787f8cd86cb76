/*
 * Reads and maintains rows of sr_master.api_rate_limit, each keyed by a scope string, through the
 * shared MasterRWBaseDao, using MySQL syntax such as backtick quoting and JSON_SET. Plain lookups
 * run in the class-wide read-only transaction. The locking lookup and the writers start or join a
 * read-write transaction. upsert picks between update and insert by id, and banByScope updates
 * every row whose scope starts with a given prefix.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Api_rate_limit;

import java.time.LocalDateTime;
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
public class Api_rate_limitDAO {

    private static final Logger logger = LoggerFactory.getLogger(Api_rate_limitDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao dbDao;

    /**
     * Unlike the other finders in these DAOs, any exception is logged and rethrown as
     * RuntimeException rather than turned into an empty or null result.
     */
    public Api_rate_limit findByParams(String scope) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            String query = "select * from sr_master.api_rate_limit where scope = :scope";
            params.addValue("scope", scope);

            logger.debug("Api_rate_limitDAO query: {} [{}]", query, params.getValues());
            return dbDao.getQueryItem(query, Api_rate_limit.class, params);

        } catch (Exception e) {
            logger.error("error findByParams for {}", scope, e);
            throw new RuntimeException("Unable to find api_rate_limit for " + scope, e);
        }
    }

    /**
     * FOR UPDATE locks the selected row until the surrounding transaction ends; with REQUIRED and
     * no caller transaction, that transaction and the lock end when this method returns, so a
     * read-modify-write sequence needs one outer read-write transaction.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_rate_limit findByParamsForUpdate(String scope) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            String query = "select * from sr_master.api_rate_limit where scope = :scope FOR UPDATE";
            params.addValue("scope", scope);

            logger.debug("Api_rate_limitDAO query: {} [{}]", query, params.getValues());
            return dbDao.getQueryItem(query, Api_rate_limit.class, params);

        } catch (Exception e) {
            logger.error("error findByParams for {}", scope, e);
            throw new RuntimeException("Unable to find api_rate_limit for " + scope, e);
        }
    }

    /**
     * Returns each stored scope value once.
     */
    public List<String> findScopes() {
        String sql = "SELECT DISTINCT `scope` FROM sr_master.api_rate_limit";
        return dbDao.getQueryStringItems(sql, new MapSqlParameterSource());
    }

    /**
     * Deletes rows whose scope equals the argument exactly, unlike the prefix match in banByScope,
     * and returns the affected row count; DataAccessException is logged and rethrown as
     * RuntimeException.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public int deleteByScope(String scope) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            String sql = """
                    DELETE FROM sr_master.api_rate_limit
                    WHERE `scope` = :scope
                """;
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("scope", scope);

            return dbDao.retryUpdateQuery(sql, params);
        } catch (DataAccessException e) {
            logger.error("Error deleting expired", e);
            throw new RuntimeException("Unable to delete expired", e);
        }
    }

    /**
     * BaseException from retryInsertItem is rethrown as RuntimeException.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_rate_limit insert(Api_rate_limit apiRateLimit) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.retryInsertItem(apiRateLimit, Api_rate_limit.class);
        } catch (BaseException e) {
            throw new RuntimeException("unable to insert apiRateLimit", e);
        }
    }

    /**
     * Rewrites the row with this id through retryUpdateItem, passing filters on; failures become
     * RuntimeException with the id.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_rate_limit update(Long id, Api_rate_limit apiRateLimit, List<String> filters) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.retryUpdateItem(id, apiRateLimit, Api_rate_limit.class, filters);
        } catch (DataAccessException e) {
            throw new RuntimeException("unable to update apiRateLimit " + id, e);
        } catch (BaseException e) {
            throw new RuntimeException("unable to update apiRateLimit " + id, e);
        }
    }

    /**
     * A positive id updates that row, while a null, zero or negative id inserts. Any exception is
     * wrapped in a BaseException with code API_RATE_LIMIT_NOT_UPDATED, and the method returns the
     * object it was given, not the value returned by update or insert.
     */
    public Api_rate_limit upsert(Api_rate_limit apiRateLimit, List<String> filters) throws BaseException {
        try {
            if (apiRateLimit.getId() != null && apiRateLimit.getId() > 0) {
                update(apiRateLimit.getId(), apiRateLimit, filters);
            } else {
                insert(apiRateLimit);
            }
        } catch (Exception e) {
            logger.error("Unable to update Api_rate_limit {}", apiRateLimit.getId(), e);
            throw new BaseException("API_RATE_LIMIT_NOT_UPDATED", "sr_company_ws.error.generic", e.getLocalizedMessage(), e);
        }
        return apiRateLimit;
    }


    /**
     * The scope gets a trailing % and is matched with LIKE, so every row whose scope starts with
     * it is banned; "client" also matches "client-2". Each matched row gets the BANNED status
     * name, banned_until and an extra_data.ban_reason key. COALESCE starts from an empty JSON
     * object when extra_data is null, and JSON_SET keeps any other keys. Returns the updated row
     * count.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public int banByScope(String scope, LocalDateTime until, String reason) {
        try {
            String sql = """
                    UPDATE sr_master.api_rate_limit
                    SET status = :status, banned_until = :banned_until,
                        extra_data = JSON_SET(COALESCE(extra_data, '{}'), '$.ban_reason', :reason)
                    WHERE scope LIKE :prefix
                """;
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("status", Api_rate_limit.STATUS.BANNED.name());
            params.addValue("banned_until", until);
            params.addValue("reason", reason);
            params.addValue("prefix", scope + "%");

            return dbDao.retryUpdateQuery(sql, params);
        } catch (DataAccessException e) {
            logger.error("Error ban client with scope {}", scope, e);
            throw new RuntimeException("Unable to ban client with scope " + scope, e);
        }
    }
}
