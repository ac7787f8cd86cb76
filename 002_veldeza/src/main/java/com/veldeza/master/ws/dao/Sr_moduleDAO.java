/*
 * Reads and writes Sr_module rows in the master database through the read-write dbDao. On a data
 * access failure or a BaseException it returns null or false instead of throwing, and the write,
 * get and list methods log the message at debug level. By default a method runs in a read-only
 * transaction that joins the caller's transaction. Each write method instead opens its own
 * writable transaction with REQUIRES_NEW, so it commits or rolls back apart from the caller.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Sr_module;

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
@Transactional(value = "sr_master_txManager",
    propagation = Propagation.REQUIRED,
    readOnly = true)
public class Sr_moduleDAO {
    private static final Logger logger = LoggerFactory.getLogger(Sr_moduleDAO.class.getName());
    /**
     * Read-write master DAO; the class-level readOnly setting applies only to the two get methods.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao dbDao;

    @Deprecated
    @Transactional(value = "sr_master_txManager",
        propagation = Propagation.REQUIRES_NEW,
        readOnly = false)
    public Sr_module update(Long id, Sr_module sr_module) {
        return update(id, sr_module, null); 
    }

    /**
     * Updates the row chosen by the id argument; a null result means that the update failed.
     */
    @Deprecated
    @Transactional(value = "sr_master_txManager",
        propagation = Propagation.REQUIRES_NEW,
        readOnly = false)
    public Sr_module update(Long id, Sr_module sr_module, List<String> projection) {
        try {
            sr_module = this.dbDao.updateItem(id, sr_module, Sr_module.class);
        } catch (DataAccessException e) {
            sr_module = null;
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            sr_module = null;
            logger.debug(e.getLocalizedMessage());
        }

        return sr_module;
    }

    /**
     * Returns false when deleteItem throws BaseException, without logging anything; a
     * DataAccessException is not caught here and propagates.
     */
    @Deprecated
    @Transactional(value = "sr_master_txManager",
            propagation = Propagation.REQUIRES_NEW,
            readOnly = false)
    public boolean delete(Long id, Sr_module sr_module) {
        boolean res = false;
        try {
            dbDao.deleteItem(id, Sr_module.class);
            res = true;
        } catch (BaseException e) {
        }
        return res;
    }

    @Deprecated
    @Transactional(value = "sr_master_txManager",
        propagation = Propagation.REQUIRES_NEW,
        readOnly = false)
    public Sr_module insert(Sr_module sr_module) {
        try {
            // On failure null is returned, so callers must check the result.
            sr_module = dbDao.insertItem(sr_module, Sr_module.class);
        } catch (BaseException e) {
            sr_module = null;
            logger.debug(e.getLocalizedMessage());
        }
        return sr_module;
    }

    /**
     * Returns null both when the row is absent and when the read fails, so callers cannot tell
     * these two cases apart.
     */
    public Sr_module getSr_module(Long id) {
        Sr_module sr_module = null;
        try {
            sr_module = dbDao.getItem(id, Sr_module.class);
        } catch (DataAccessException e) {
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
        return sr_module;
    }

    /**
     * Sets pagination on the shared dbDao immediately before getItems; on failure it returns null
     * rather than an empty list.
     */
    public List<Sr_module> getSr_modules(MapSqlParameterSource args, Pagination pagination, List<String> filters) {
        List<Sr_module> sr_modules= null;
        try {
            dbDao.setPagination(pagination);
            sr_modules = dbDao.getItems(Sr_module.class, args, filters);
        } catch (DataAccessException e) {
            sr_modules = null;
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            sr_modules = null;
            logger.debug(e.getLocalizedMessage());
        }
        return sr_modules;
    }
}
