/*
 * Reads and writes rows of sr_master.api_access_grant through the shared MasterRWBaseDao, building
 * named-parameter SQL by string concatenation. Lookups run in the class-wide read-only
 * transaction. Each writer opens or joins a read-write transaction on sr_master_txManager and
 * refuses to run inside a read-only one. The filters treat a null account, company or
 * api_credential as "must be NULL" rather than "any", so every lookup and revocation is pinned to
 * one exact owner triple. upsertAndRevokePrevious ties the writers together: it first moves the
 * owner's other active grants of the same type to revoked or expired, then inserts or updates the
 * given grant.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only is the default for every method here; writers override it with readOnly=false, and
 * because of REQUIRED they join a caller's transaction instead of starting their own.
 */
@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Api_access_grantDAO {

    private static final Logger logger = LoggerFactory.getLogger(Api_access_grantDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao dbDao;


    /**
     * Forwards with company and api_credential set to null, which the full overload turns into IS
     * NULL conditions, so only grants without a company and credential match; the first two
     * parameters swap places in the call.
     */
    public List<Api_access_grant> findByParams(Long account, String refresh_jti, SroApiGrantTypeEnum type, SroApiCredentialStatusEnum status) {
        return findByParams(refresh_jti, account, type, status, null, null);
    }


    public List<Api_access_grant> findByParams(String refresh_jti, Long account, SroApiGrantTypeEnum type, SroApiCredentialStatusEnum status, Long company, Long api_credential) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            // Starting with "where true" lets every optional clause below begin with AND.
            String query = "select * from sr_master.api_access_grant where true ";

            if (StringUtils.isNotBlank(refresh_jti)) {
                query += " AND refresh_jti = :refresh_jti ";
                params.addValue("refresh_jti", refresh_jti);
            }

            // Unlike a blank refresh_jti, which adds no condition, a null account is not skipped:
            // it restricts to rows whose account IS NULL, and company and api_credential below
            // follow the same rule. Example: (null, 5, null, active, null, null) yields account =
            // 5, company IS NULL, api_credential IS NULL, status = 'active' and expire_at >=
            // now().
            if (account != null) {
                query += " AND account = :account ";
                params.addValue("account", account);
            } else {
                query += " AND account IS NULL ";
            }

            if (company != null) {
                query += " AND company = :company ";
                params.addValue("company", company);
            } else {
                query += " AND company IS NULL ";
            }

            if (api_credential != null) {
                query += " AND api_credential = :api_credential ";
                params.addValue("api_credential", api_credential);
            } else {
                query += " AND api_credential IS NULL ";
            }

            if (type != null) {
                params.addValue("type", type.name());
                query += " and type = :type";
            }

            if (status != null) {
                params.addValue("status", status.name());
                query += " and status = :status";
                // Besides the stored status, active and pending also require expire_at >= now(),
                // and expired requires expire_at < now(); any other status is matched on the
                // column alone.
                switch (status) {
                    case active, pending -> query += " and expire_at >= now()";
                    case expired -> query += " and expire_at < now()";
                }
            }


            logger.debug("Api_access_grantDAO query: {} [{}]", query, params.getValues());
            return dbDao.getQueryItems(query, Api_access_grant.class, params);

        } catch (DataAccessException e) {
            // Failures are logged and turned into an empty list, so a caller cannot tell a
            // database error from no matching grant.
            logger.error("error findByParams for {} {} {} {} {}", account, company, type, status, api_credential, e);
            return new ArrayList<>();
        } catch (BaseException e) {
            logger.error("error findByParams for {} {} {} {} {} {}", account, company, type, status, api_credential, e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the grant with this refresh_jti only while its status is 'active' and expire_at is
     * strictly in the future; a null apiCredential restricts to grants with no credential instead
     * of ignoring the filter.
     */
    public Api_access_grant findActiveByRefreshJti(String refresh_jti, Long apiCredential) {
        String sql = """
                SELECT * FROM sr_master.api_access_grant
                 WHERE refresh_jti = :refresh_jti
                            AND status = 'active'
                            AND expire_at > now()
                """;
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("refresh_jti", refresh_jti);
        if (apiCredential != null) {
            sql += " AND api_credential = :apiCredential";
            params.addValue("apiCredential", apiCredential);
        } else {
            sql += " AND api_credential is null";
        }
        return dbDao.getQueryItem(sql, Api_access_grant.class, params);
    }

    /**
     * Finds the authorization-code grant for the given code, whatever its status or expiry.
     */
    public Api_access_grant findByAuthorizationCode(String authorization_code) {
        String sql = """
                SELECT * FROM sr_master.api_access_grant
                WHERE authorization_code = :authorization_code
                            AND type = 'authorization_code'
                """;
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("authorization_code", authorization_code);
        return dbDao.getQueryItem(sql, Api_access_grant.class, params);
    }

    /**
     * Same lookup as findByAuthorizationCode, but the grant is returned only while its status is
     * active or pending and expire_at is still in the future.
     */
    public Api_access_grant findActiveByAuthorizationCode(String authorization_code) {
        String sql = """
                SELECT * FROM sr_master.api_access_grant
                WHERE authorization_code = :authorization_code
                            AND type = 'authorization_code'
                            AND status in ('active', 'pending')
                            AND expire_at > now()
                """;
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("authorization_code", authorization_code);
        return dbDao.getQueryItem(sql, Api_access_grant.class, params);
    }

    /**
     * Writes the grant with the given id through retryUpdateItem, passing filters on unchanged;
     * database and BaseException failures are rethrown as RuntimeException carrying the id, which
     * under Spring's default rules marks the transaction for rollback.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_access_grant update(Long id, Api_access_grant apiAccessGrant, List<String> filters) {
        // checkState throws IllegalStateException when the current transaction is read-only, which
        // happens when this method joined a read-only caller's transaction, since REQUIRED keeps
        // the outer transaction's settings.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.retryUpdateItem(id, apiAccessGrant, Api_access_grant.class, filters);
        } catch (DataAccessException e) {
            throw new RuntimeException("unable to update apiAccessGrant " + id, e);
        } catch (BaseException e) {
            throw new RuntimeException("unable to update apiAccessGrant " + id, e);
        }
    }


    /**
     * Returns what insertItem returns; a BaseException is rethrown as RuntimeException so the
     * transaction is marked for rollback.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_access_grant insert(Api_access_grant apiAccessGrant) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.insertItem(apiAccessGrant, Api_access_grant.class);
        } catch (BaseException e) {
            throw new RuntimeException("unable to insert apiAccessGrant", e);
        }
    }

    /**
     * Only the entity's id selects the row, and the boolean comes straight from deleteItem.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public boolean delete(Api_access_grant apiAccessGrant) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.deleteItem(apiAccessGrant.getId(), Api_access_grant.class);
        } catch (DataAccessException e) {
            throw new RuntimeException("Unable to delete apiAccessGrant[" + apiAccessGrant.getId() + "]", e);
        } catch (BaseException e) {
            throw new RuntimeException("Unable to delete apiAccessGrant[" + apiAccessGrant.getId() + "]", e);
        }
    }

    /**
     * Removes grants that are past expire_at and whose status is anything but active or pending,
     * returning the deleted row count; active or pending rows stay even after expiry.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public int deleteExpiredGrants() {
        String sql = "DELETE FROM sr_master.api_access_grant WHERE expire_at < now() AND status not in ('active','pending')";
        return dbDao.retryUpdateQuery(sql, new MapSqlParameterSource());
    }


    /**
     * Passes no exclusions, so every matching active grant is changed.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public int revokePreviousGrants(Long account, Long company, SroApiGrantTypeEnum type, Long api_credential) {
        return revokePreviousGrants(account, company, type, api_credential, null);
    }

    /**
     * type.name() is called unconditionally, so type must not be null. Only rows with status
     * 'active' change: those already past expire_at become 'expired', the rest 'revoked'. Example:
     * for two active grants of one account and type, one that expired yesterday and one valid
     * until tomorrow, the first becomes expired, the second revoked, and 2 is returned.
     */
    public int revokePreviousGrants(Long account, Long company, SroApiGrantTypeEnum type, Long api_credential, List<Long> idsToExclude) {
        String sql = """
                UPDATE sr_master.api_access_grant
                SET status = CASE WHEN expire_at < now() THEN 'expired' ELSE 'revoked' END
                WHERE type = :type AND status = 'active'
                """;
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("type", type.name());
        // As in findByParams, a null owner field matches rows where that column IS NULL, not rows
        // with any value.
        if (account != null) {
            sql += " AND account = :account ";
            params.addValue("account", account);
        } else {
            sql += " AND account IS NULL ";
        }
        if (company != null) {
            sql += " AND company = :company ";
            params.addValue("company", company);
        } else {
            sql += " AND company IS NULL ";
        }
        if (api_credential != null) {
            sql += " AND api_credential = :api_credential ";
            params.addValue("api_credential", api_credential);
        } else {
            sql += " AND api_credential IS NULL ";
        }
        // The exclusion clause is added only for a non-empty list, because an empty IN () list is
        // not valid SQL.
        if (CollectionUtils.isNotEmpty(idsToExclude)) {
            sql += " AND id not in (:idsToExclude) ";
            params.addValue("idsToExclude", idsToExclude);
        }
        int updatedRows = dbDao.retryUpdateQuery(sql, params);
        logger.info("Revoked {} previous tokens for company {} account {} type {} api_credential {}", updatedRows, company, account, type, api_credential);
        return updatedRows;
    }

    /**
     * Revokes the owner's other active grants of this type before saving, passing the grant's own
     * id as an exclusion so an existing grant is not revoked by its own save.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_access_grant upsertAndRevokePrevious(Api_access_grant apiAccessGrant) {
        revokePreviousGrants(apiAccessGrant.getAccount(), apiAccessGrant.getCompany(), apiAccessGrant.getType(), apiAccessGrant.getApi_credential(),
                apiAccessGrant.getId() != null ? List.of(apiAccessGrant.getId()) : null);

        // A null or zero id means a new row and goes to insert; any other id updates that row with
        // null filters.
        if (apiAccessGrant.getId() == null || apiAccessGrant.getId() == 0) {
            return insert(apiAccessGrant);
        } else {
            return update(apiAccessGrant.getId(), apiAccessGrant, null);
        }
    }
}
