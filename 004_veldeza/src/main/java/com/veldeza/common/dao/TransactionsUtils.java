/*
 * Inspects the JDBC connection bound to the current Spring-managed transaction, either to judge
 * from its URL whether it counts as read-only or to log who it is connected as. Both methods read
 * the status from TransactionAspectSupport and cast it to a DefaultTransactionStatus holding a
 * JdbcTransactionObjectSupport.
 */
package com.veldeza.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.jdbc.datasource.JdbcTransactionObjectSupport;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class TransactionsUtils {
	/**
	 * Marker matched as a substring of the connection URL; an empty value turns the read-only
	 * check off.
	 */
	private static String checkCurrentTransactionReadOnlyOn = "7306";
	public static void setCheckCurrentTransactionReadOnlyOn(String port) {
		checkCurrentTransactionReadOnlyOn = port;
	}
	/**
	 * Returns false when the marker is empty or the URL contains it. It returns true when the URL
	 * lacks it, when no connection holder is bound, or when reading the metadata fails. The status
	 * lookup and the casts sit outside the try, so their failures reach the caller instead of
	 * yielding true.
	 */
	public static boolean isCurrentTransactionReadOnly() {
		if(checkCurrentTransactionReadOnlyOn.length()==0) {
			return false;
		}
		DefaultTransactionStatus status = (DefaultTransactionStatus) TransactionAspectSupport.currentTransactionStatus();
		JdbcTransactionObjectSupport transactionObject = (JdbcTransactionObjectSupport) status.getTransaction();
		ConnectionHolder connectionHolder = transactionObject.getConnectionHolder();
		if (connectionHolder != null) {
			Connection c = connectionHolder.getConnection();
			try {
				String url = c.getMetaData().getURL();
				if (!url.contains(checkCurrentTransactionReadOnlyOn)) {
					return true;
				}
			} catch (RuntimeException re) {
				return true;
			} catch (SQLException e) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}
	/**
	 * Does nothing unless info logging is enabled for the given class. Any RuntimeException or
	 * SQLException, including a failed cast, is logged as an error instead of thrown.
	 */
	public static void logConnection(Class<?> clazz, String key) {
		Logger logger = LoggerFactory.getLogger(clazz); 
		if(logger.isInfoEnabled()) {
			try {
				DefaultTransactionStatus status = (DefaultTransactionStatus) TransactionAspectSupport.currentTransactionStatus();
				JdbcTransactionObjectSupport transactionObject = (JdbcTransactionObjectSupport) status.getTransaction();
				ConnectionHolder connectionHolder = transactionObject.getConnectionHolder();
				if (connectionHolder != null) {
					Connection c = connectionHolder.getConnection();
					String url = c.getMetaData().getURL();
					String username = c.getMetaData().getUserName();
					logger.info("{}-{} is connected as {} to {} with readonly {}",clazz.getSimpleName(),key, username,url, status.isReadOnly());				
				} else {
					logger.info("current transaction status is readonly {}", status.isReadOnly());
				}
			} catch (RuntimeException re) {
				logger.error("error during trace ",re);
			} catch (SQLException e) {
				logger.error("error during trace ",e);
			}
		}
	}
}
