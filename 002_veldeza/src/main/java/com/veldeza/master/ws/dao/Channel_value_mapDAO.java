/*
 * Reads channel_value_map rows by id or by named arguments, and inserts lists of them, through
 * masterBaseDAO. The field is typed as MasterRWBaseDao so that insertItems is available. The read
 * methods log DataAccessException and BaseException at debug and return null. insert lets
 * exceptions propagate, so a failed insert reaches the caller and its transaction.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel_value_map;

import java.util.Date;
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

/**
 * DAO for channel_value_map. The class is read-only transactional, and insert overrides that
 * setting with a writable transaction.
 */
@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Channel_value_mapDAO {
    private static final Logger logger = LoggerFactory.getLogger(Channel_value_mapDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao masterBaseDAO;

    /**
     * Null comes back both when getItem throws one of the caught exceptions and whenever getItem
     * itself returns null.
     */
    public Channel_value_map getChannel_value_map(Long id){
        Channel_value_map channel_value_map = null;
        try {
            channel_value_map = masterBaseDAO.getItem(id, Channel_value_map.class);
        } catch (DataAccessException ex){
            logger.debug(ex.getLocalizedMessage());
        } catch (BaseException ex){
            logger.debug(ex.getLocalizedMessage());
        }
        return channel_value_map;
    }

    /**
     * The page setting goes to masterBaseDAO before getItems. On failure the method returns null
     * rather than an empty list.
     */
    public List<Channel_value_map> getChannel_value_maps(MapSqlParameterSource args, Pagination pagination){
        List<Channel_value_map> channel_value_maps = null;
        try {
            masterBaseDAO.setPagination(pagination);
            channel_value_maps = masterBaseDAO.getItems(Channel_value_map.class,args);
        } catch (DataAccessException ex){
            channel_value_maps = null;
            logger.debug(ex.getLocalizedMessage());
        } catch (BaseException ex){
            channel_value_maps = null;
            logger.debug(ex.getLocalizedMessage());
        }
        return channel_value_maps;
    }

    /**
     * With REQUIRED this joins an existing transaction, so a later failure that rolls back the
     * caller's transaction removes these rows too. The timestamps are set on the caller's own
     * objects. A null list throws at forEach, and an empty list still reaches insertItems.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public void insert(List<Channel_value_map> lst) {
        // Misma fecha de creacion y modificacion para todos los registros
        Date now = new Date();
        lst.forEach(o -> {
            o.setCreated(now);
            o.setModified(now);
        });

        masterBaseDAO.insertItems(lst);
    }
}
