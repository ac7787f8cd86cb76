/*
 * Looks up channel_insurance rows by id, or by named arguments with a page setting, through the
 * injected masterBaseDAO inside the class-level read-only transaction. Both methods log
 * DataAccessException and BaseException at debug and return null instead of throwing, so a null
 * result can mean a failed query.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel_insurance;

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
public class Channel_insuranceDAO {
    private static final Logger logger = LoggerFactory.getLogger(Channel_insuranceDAO.class.getName());

    /**
     * This is the same sr_master_baseDao bean name the other DAOs use, typed here as
     * MasterBaseDao, which offers the getItem and getItems calls used below.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterBaseDao masterBaseDAO;

    public Channel_insurance getChannel_insurance(Long id){
        Channel_insurance channel_insurance = null;
        try {
            channel_insurance = masterBaseDAO.getItem(id, Channel_insurance.class);
        } catch (DataAccessException ex){
            logger.debug(ex.getLocalizedMessage());
        } catch (BaseException ex){
            logger.debug(ex.getLocalizedMessage());
        }
        return channel_insurance;
    }

    /**
     * setPagination is called on masterBaseDAO before getItems because getItems takes no
     * pagination argument. On either caught exception the result is null, not an empty list, so
     * callers must check for null.
     */
    public List<Channel_insurance> getChannel_insurances(MapSqlParameterSource args, Pagination pagination){
        List<Channel_insurance> channel_insurances = null;
        try {
            masterBaseDAO.setPagination(pagination);
            channel_insurances = masterBaseDAO.getItems(Channel_insurance.class,args);
        } catch (DataAccessException ex){
            channel_insurances = null;
            logger.debug(ex.getLocalizedMessage());
        } catch (BaseException ex){
            channel_insurances = null;
            logger.debug(ex.getLocalizedMessage());
        }
        return channel_insurances;
    }
}
