/*
 * Reads and writes rows of sr_master.api_credential through the shared MasterRWBaseDao. Lookups
 * run in the class-wide read-only transaction. update starts or joins a read-write transaction,
 * while insert and delete use MANDATORY propagation and so need a caller that already holds one.
 * Each writer refuses to run inside a read-only transaction. In the active lookups a credential
 * counts as active when its status is 'active' and its expire_at is null or in the future.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Api_credential;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;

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
public class Api_credentialDAO {

    private static final Logger logger = LoggerFactory.getLogger(Api_credentialDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao dbDao;

    /**
     * Failures from getItem are logged at debug level and swallowed, so null is returned both when
     * no row exists and when the lookup fails.
     */
    public Api_credential getItem(Long id) {
        Api_credential apiCredential = null;
        try {
            apiCredential = dbDao.getItem(id, Api_credential.class);
        } catch (DataAccessException e) {
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
        return apiCredential;
    }

    public List<Api_credential> findByParams(String name, String client_id, JwtAudienceTypeEnum type, SroApiCredentialStatusEnum status) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            // The name condition is always added; a null name therefore binds NULL and, since SQL
            // equality with NULL is never true, matches no rows.
            String query = "select * from sr_master.api_credential where name=:name ";
            params.addValue("name", name);

            // A null or empty client_id, like a null type or status below, adds no condition.
            if ((client_id != null && !client_id.isEmpty())) {
                params.addValue("client_id", client_id);
                query += " and client_id=:client_id";
            }

            if (type != null) {
                params.addValue("type", type.name());
                query += " and type = :type";
            }

            if (status != null) {
                params.addValue("status", status.name());
                query += " and status = :status";
            }


            logger.debug("Api_credentialDAO query: {} [{}]", query, params.getValues());
            return dbDao.getQueryItems(query, Api_credential.class, params);

        } catch (DataAccessException e) {
            // Errors are logged and turned into an empty list, the same result as no match.
            logger.error("error findByParams for {} {} {} {}", name, client_id, type, status, e);
            return new ArrayList<>();
        } catch (BaseException e) {
            logger.error("error findByParams for {} {} {} {}", name, client_id, type, status, e);
            return new ArrayList<>();
        }
    }

    /**
     * A null expire_at counts as never expiring, so such a credential stays active until its
     * status changes.
     */
    public Api_credential findActiveByClientId(String clientId) {
        String sql = """
                SELECT * FROM sr_master.api_credential
                WHERE client_id = :client_id
                    AND status = 'active'
                    AND (expire_at is null or expire_at > now())
                """;
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("client_id", clientId);
        return dbDao.getQueryItem(sql, Api_credential.class, params);
    }

    /**
     * Returns all active, unexpired credentials whose type is anything other than 'api_client'.
     */
    public List<Api_credential> findActiveClientCredentials() {
        String sql = """
                SELECT * FROM sr_master.api_credential
                WHERE status = 'active'
                    AND type NOT IN ('api_client')
                    AND (expire_at is null or expire_at > now())
                """;
        MapSqlParameterSource params = new MapSqlParameterSource();
        return dbDao.getQueryItems(sql, Api_credential.class, params);
    }


    /**
     * Starts or joins a read-write transaction; the guard below throws IllegalStateException if
     * the joined transaction is read-only, and DataAccessException or BaseException from
     * retryUpdateItem is rethrown as RuntimeException with the id.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Api_credential update(Long id, Api_credential apiCredential, List<String> filters) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.retryUpdateItem(id, apiCredential, Api_credential.class, filters);
        } catch (DataAccessException e) {
            throw new RuntimeException("unable to update apiCredential " + id, e);
        } catch (BaseException e) {
            throw new RuntimeException("unable to update apiCredential " + id, e);
        }
    }


    /**
     * MANDATORY makes Spring throw when no transaction is active, so the caller owns the commit or
     * rollback of this insert; BaseException from retryInsertItem is rethrown as RuntimeException.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public Api_credential insert(Api_credential apiCredential) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.retryInsertItem(apiCredential, Api_credential.class);
        } catch (BaseException e) {
            throw new RuntimeException("unable to insert apiCredential", e);
        }
    }

    /**
     * Also MANDATORY; only the credential's id selects the row to delete, and failures become
     * RuntimeException naming that id.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.MANDATORY)
    public boolean delete(Api_credential apiCredential) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.deleteItem(apiCredential.getId(), Api_credential.class);
        } catch (DataAccessException e) {
            throw new RuntimeException("Unable to delete apiCredential[" + apiCredential.getId() + "]", e);
        } catch (BaseException e) {
            throw new RuntimeException("Unable to delete apiCredential[" + apiCredential.getId() + "]", e);
        }
    }
}
