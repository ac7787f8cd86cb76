/*
 * Reads channel_shipping rows by id or by named arguments, and bulk-inserts lists of them, through
 * masterBaseDAO. Read failures of the two caught kinds are logged at debug and turned into a null
 * result. insert stamps each row's created and modified fields before handing the whole list to
 * insertItems.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel_shipping;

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
 * DAO for channel_shipping. Reads run read-only. insert overrides the class-level readOnly
 * = true.
 */
@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Channel_shippingDAO {
	private static final Logger logger = LoggerFactory.getLogger(Channel_shippingDAO.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	public Channel_shipping getChannel_shipping(Long id){
		Channel_shipping channel_shipping = null;
		try {
			channel_shipping = masterBaseDAO.getItem(id, Channel_shipping.class);
		} catch (DataAccessException ex){
			logger.debug(ex.getLocalizedMessage());
		} catch (BaseException ex){
			logger.debug(ex.getLocalizedMessage());
		}
		return channel_shipping;
	}

	/**
	 * setPagination must come before getItems. The method returns null, not an empty list, when
	 * either caught exception occurs.
	 */
	public List<Channel_shipping> getChannel_shippings(MapSqlParameterSource args, Pagination pagination){
		List<Channel_shipping> channel_shippings = null;
		try {
			masterBaseDAO.setPagination(pagination);
			channel_shippings = masterBaseDAO.getItems(Channel_shipping.class,args);
		} catch (DataAccessException ex){
			channel_shippings = null;
			logger.debug(ex.getLocalizedMessage());
		} catch (BaseException ex){
			channel_shippings = null;
			logger.debug(ex.getLocalizedMessage());
		}

		return channel_shippings;

	}

	/**
	 * REQUIRED joins a caller's transaction when there is one, so the inserts commit or roll back
	 * with it. The timestamps are written onto the caller's own objects before insertItems runs. A
	 * null list throws NullPointerException at forEach, and an empty list reaches insertItems with
	 * nothing stamped.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void insert(List<Channel_shipping> lst) {
		// Misma fecha de creacion y modificacion para todos los registros
		Date now = new Date();
		lst.forEach(o -> {
			o.setCreated(now);
			o.setModified(now);
		});

		masterBaseDAO.insertItems(lst);
	}
}
