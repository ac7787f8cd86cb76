/*
 * Inserts and deletes rows of the Audit model through the shared MasterRWBaseDao. With no
 * class-level transaction setting, each method starts or joins its own read-write transaction on
 * sr_master_txManager and refuses to run inside a read-only one.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AuditDAO {

    private static final Logger logger = LoggerFactory.getLogger(AuditDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao dbDao;


    /**
     * BaseException from insertItem is rethrown as RuntimeException, so Spring's default rules
     * mark the transaction for rollback.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public Audit insert(Audit audit) throws BaseException {
        // checkState throws IllegalStateException when a read-only caller's transaction was
        // joined, since REQUIRED keeps the outer transaction's settings.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.insertItem(audit, Audit.class);
        } catch (BaseException e) {
            throw new RuntimeException("unable to insert audit", e);
        }
    }

    /**
     * Only audit.getId() selects the row; failures of either kind become RuntimeException naming
     * that id.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public boolean delete(Audit audit) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            return dbDao.deleteItem(audit.getId(), Audit.class);
        } catch (DataAccessException e) {
            throw new RuntimeException("Unable to delete audit[" + audit.getId() + "]", e);
        } catch (BaseException e) {
            throw new RuntimeException("Unable to delete audit[" + audit.getId() + "]", e);
        }
    }
}
