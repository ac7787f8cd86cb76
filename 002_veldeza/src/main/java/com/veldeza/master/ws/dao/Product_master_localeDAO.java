/*
 * Looks up locale rows for product masters through the shared base DAO, one row by id or a list
 * filtered by args and paged. Both calls run in the read-only transaction declared on the class.
 * Failures raised as DataAccessException or BaseException are logged at debug level and not
 * rethrown. Callers receive null in that case, so null does not always mean that no row exists.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Product_master_locale;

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
public class Product_master_localeDAO {
    final private static Logger logger = LoggerFactory.getLogger(Product_master_localeDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterBaseDao masterBaseDAO;

    /**
     * Any exception other than the two caught types propagates to the caller unchanged.
     */
    public Product_master_locale getProduct_master_locale(Long id) {
        Product_master_locale product_master_locale = null;
        try {
            product_master_locale = masterBaseDAO.getItem(id, Product_master_locale.class);
        } catch (DataAccessException e) {
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            logger.debug(e.getLocalizedMessage());
        }
        return product_master_locale;
    }

    /**
     * setPagination stores state on the shared base DAO, so it is called before getItems. Either
     * caught failure yields null rather than an empty list.
     */
    public List<Product_master_locale> getProduct_master_locales(MapSqlParameterSource args, Pagination pagination) {
        List<Product_master_locale> product_master_locales = null;
        try {
            masterBaseDAO.setPagination(pagination);
            product_master_locales = masterBaseDAO.getItems(Product_master_locale.class, args);
        } catch (DataAccessException e) {
            product_master_locales = null;
            logger.debug(e.getLocalizedMessage());
        } catch (BaseException e) {
            product_master_locales = null;
            logger.debug(e.getLocalizedMessage());
        }
        return product_master_locales;
    }
}
