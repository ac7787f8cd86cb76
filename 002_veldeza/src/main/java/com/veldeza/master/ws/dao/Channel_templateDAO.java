/*
 * Fetches channel_template rows by id or by named arguments through masterBaseDAO in the
 * class-level read-only transaction. Failures raised as DataAccessException or BaseException are
 * only logged at debug, so both methods return null rather than throwing.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel_template;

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
public class Channel_templateDAO {
    private static final Logger logger = LoggerFactory.getLogger(Channel_templateDAO.class.getName());

    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterBaseDao masterBaseDAO;

    /**
     * A null result may mean the lookup threw, because the exception is swallowed after it is
     * logged.
     */
    public Channel_template getChannel_template(Long id){
        Channel_template channel_template = null;
        try {
            channel_template = masterBaseDAO.getItem(id, Channel_template.class);
        } catch (DataAccessException ex){
            logger.debug(ex.getLocalizedMessage());
        } catch (BaseException ex){
            logger.debug(ex.getLocalizedMessage());
        }
        return channel_template;

    }
    /**
     * Pagination is set on masterBaseDAO in a separate call right before getItems, so the two
     * calls must stay in that order. Callers need a null check on the returned list.
     */
    public List<Channel_template> getChannel_templates(MapSqlParameterSource args, Pagination pagination){
        List<Channel_template> channel_templates = null;
        try {
            masterBaseDAO.setPagination(pagination);
            channel_templates = masterBaseDAO.getItems(Channel_template.class,args);
        } catch (DataAccessException ex){
            channel_templates = null;
            logger.debug(ex.getLocalizedMessage());
        } catch (BaseException ex){
            channel_templates = null;
            logger.debug(ex.getLocalizedMessage());
        }
        return channel_templates;

    }
}
