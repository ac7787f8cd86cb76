/*
 * Fetches channel_payment rows by id or by named arguments through masterBaseDAO in a read-only
 * transaction. DataAccessException and BaseException are logged at debug and swallowed, so callers
 * receive null whenever a lookup fails; other runtime exceptions still propagate.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel_payment;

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
public class Channel_paymentDAO {
	private static final Logger logger = LoggerFactory.getLogger(Channel_paymentDAO.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;

	/**
	 * Returns null if getItem throws one of the two caught exceptions, and otherwise whatever
	 * getItem returns.
	 */
	public Channel_payment getChannel_payment(Long id){
		Channel_payment channel_payment = null;
		try {
			channel_payment = masterBaseDAO.getItem(id, Channel_payment.class);
		} catch (DataAccessException ex){
			logger.debug(ex.getLocalizedMessage());
		} catch (BaseException ex){
			logger.debug(ex.getLocalizedMessage());
		}
		return channel_payment;
	}

	/**
	 * The pagination is applied to masterBaseDAO by a separate call that has to come before
	 * getItems. A null result means one of the caught exceptions occurred.
	 */
	public List<Channel_payment> getChannel_payments(MapSqlParameterSource args, Pagination pagination){
		List<Channel_payment> channel_payments = null;
		try {
			masterBaseDAO.setPagination(pagination);
			channel_payments = masterBaseDAO.getItems(Channel_payment.class,args);
		} catch (DataAccessException ex){
			channel_payments = null;
			logger.debug(ex.getLocalizedMessage());
		} catch (BaseException ex){
			channel_payments = null;
			logger.debug(ex.getLocalizedMessage());
		}
		return channel_payments;
	}
}
