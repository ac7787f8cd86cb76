/*
 * Reads product master records from the master schema through the shared base DAO, either one
 * record by id or a filtered list after setting paging. Both reads run in the class-level
 * read-only transaction. They catch DataAccessException and BaseException, log the message at
 * debug level and return null, so a null result can also mean the query failed.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Product_master;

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
public class Product_masterDAO {
    final private static Logger logger = LoggerFactory.getLogger(Product_masterDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterBaseDao masterBaseDAO;

    /**
     * Returns null when getItem throws either caught exception; any other exception propagates.
     */
    public Product_master getProduct_master(Long id) {
        Product_master product_master = null;
        try {
            product_master = masterBaseDAO.getItem(id, Product_master.class);
        } catch (DataAccessException e) {
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
        return product_master;
    }

    /**
     * Pagination is set on the shared base DAO before getItems runs. On either caught exception
     * the result is null, not an empty list.
     */
    public List<Product_master> getProduct_masters(MapSqlParameterSource args, Pagination pagination) {
        List<Product_master> product_masters = null;
        try {
            masterBaseDAO.setPagination(pagination);
            product_masters = masterBaseDAO.getItems(Product_master.class, args);
        } catch (DataAccessException e) {
            product_masters = null;
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            product_masters = null;
            logger.debug(e.getLocalizedMessage());
        }
        return product_masters;
    }
}
