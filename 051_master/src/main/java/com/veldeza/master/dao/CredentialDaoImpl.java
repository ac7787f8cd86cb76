/*
 * Implements credential access on sr_master.credential through the injected MasterRWBaseDao. The
 * class defaults to read-only transactions. The two update methods override this with writable
 * transactions on the same manager and run their SQL through retryUpdateQuery. Lookups bind values
 * as named parameters, except the marketplace read, which concatenates the id into the SQL.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Credential;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class CredentialDaoImpl implements CredentialDao {

    @Autowired
    @Qualifier("sr_master_baseDao")
    protected MasterRWBaseDao dbDao;

    @Override
    public Credential getById(Long id) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", id);

        return dbDao
                .getQueryItem(
                        "select * from sr_master.credential where id=:id",
                        Credential.class, params);
    }

    @Override
    public Long getMarketplaceByCredentialId(Long credentialId) {
        // The id is appended to the SQL text rather than bound, so a null credentialId turns into
        // the literal text null inside the query.
        return dbDao.getQueryLongItem("select marketplace from sr_master.credential where id=" + credentialId);
    }

    @Override
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager")
    public void updateStatusAndTokenById(String status, String token, Long id) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("status", status);
        params.addValue("token", token);
        params.addValue("id", id);
        // Status and token change in a single UPDATE statement, so a row never ends up with only
        // one of the two written.
        dbDao.retryUpdateQuery(" update sr_master.credential set    status=:status,    token=:token  where id=:id ", params);
    }

    @Override
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager")
    public void updateStatusById(String status, Long id) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("status", status);
        params.addValue("id", id);
        // Only status is written, so the stored token keeps its current value.
        dbDao.retryUpdateQuery(" update sr_master.credential set    status=:status  where id=:id", params);
    }

    @Override
    public List<Credential> findByCompanyId(Long companyId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", companyId);
        // Returns the company's credentials of every status, not only valid ones.
        return dbDao.getQueryItems("select * from sr_master.credential where company=:company", Credential.class, params);
    }

    @Override
    public Long countValidByCompanyId(Long companyId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", companyId);

        // Counts only rows whose status is exactly 'valid'. A company with no such credentials
        // gives 0, because count(*) always returns one row.
        return dbDao.getQueryLongItem("select count(*) from sr_master.credential where status='valid' and company=:company", params);
    }

}
