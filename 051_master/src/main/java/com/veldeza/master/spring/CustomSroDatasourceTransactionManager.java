/*
 * Makes a Spring JDBC transaction manager whose transactions publish their read-only flag early
 * enough for a routing datasource to choose a connection pool, and adds logging around it. doBegin
 * sets the flag on the thread before the connection is fetched. prepareSynchronization then logs
 * the transaction's name, isolation level and read-only state and, when a connection holder
 * exists, the connection's user and URL. The static logConnection lets code already running inside
 * a transaction log the connection it holds.
 */
package com.veldeza.master.spring;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.JdbcTransactionObjectSupport;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class CustomSroDatasourceTransactionManager extends DataSourceTransactionManager {

	/**
	 * The "_sro" suffix gives this logger a name of its own, so its output can be switched on
	 * apart from a logger named by the class alone.
	 */
	private static final Logger _logger = LoggerFactory.getLogger(CustomSroDatasourceTransactionManager.class.getName()
			+ "_sro");

	private static final long serialVersionUID = 1L;

	public CustomSroDatasourceTransactionManager(DataSource datasource) {
		super(datasource);
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		// expose the read-only flag before the connection is fetched, so the routing datasource can pick its target
		TransactionSynchronizationManager.setCurrentTransactionReadOnly(definition.isReadOnly());
		// Spring normally sets the thread's read-only flag only in prepareSynchronization, which
		// runs after doBegin; without the line above, super.doBegin would fetch its connection
		// while the flag still reads false, and the routing datasource would pick the read-write
		// pool. Example: a transaction with readOnly true sets the flag, super.doBegin asks
		// sr_master_datasource for a connection, and TransactionRoutingDataSource answers
		// READ_ONLY.
		super.doBegin(transaction, definition);
	}

	@Override
	protected void prepareSynchronization(DefaultTransactionStatus status, TransactionDefinition definition) {
		// Calling super first means the reads below see the name, isolation level and read-only
		// flag just registered for this transaction.
		super.prepareSynchronization(status, definition);
		// All the debug work, including the metadata lookups, runs only when debug is on; the
		// catch below keeps any failure in it from aborting the transaction start.
		if (_logger.isDebugEnabled())
			try {
				String transactionName = TransactionSynchronizationManager.getCurrentTransactionName();
				Integer isolationLevel = TransactionSynchronizationManager.getCurrentTransactionIsolationLevel();
				boolean isReadonly = TransactionSynchronizationManager.isCurrentTransactionReadOnly();
				_logger.debug(
						"created transaction for {} at level {} with readonly {}",
						new Object[] { transactionName, isolationLevel,
								isReadonly });
				// A failure of this cast or of the metadata calls below is caught and logged only
				// as a warning.
				JdbcTransactionObjectSupport txObject = (JdbcTransactionObjectSupport) status
						.getTransaction();
				ConnectionHolder connectionHolder = txObject.getConnectionHolder();
				// Without a connection holder no user or URL can be read, so the else branch logs
				// only the read-only state.
				if (connectionHolder != null) {
					Connection c = connectionHolder.getConnection();
					String url = c.getMetaData().getURL();
					String username = c.getMetaData().getUserName();
					_logger.debug(
							"For {} a connection is used for user {} to {} current transaction status is readonly {}",
							transactionName, username, url, status.isReadOnly());
				} else {
					_logger.debug(
							"For {} current transaction status is readonly {}",
							transactionName, status.isReadOnly());
				}
			} catch (Exception e) {
				_logger.warn("unable to log transaction debug info", e);
			}
	}

	/**
	 * Logs, at info level, the connection of the transaction running on the calling thread.
	 * Outside a transaction, TransactionAspectSupport.currentTransactionStatus throws a
	 * RuntimeException; that, a failed cast, or an SQLException is logged as an error and not
	 * passed to the caller.
	 */
	public static void logConnection() {
		if (_logger.isInfoEnabled()) {
			try {
				DefaultTransactionStatus status = (DefaultTransactionStatus) TransactionAspectSupport.currentTransactionStatus();
				JdbcTransactionObjectSupport txObject = (JdbcTransactionObjectSupport) status.getTransaction();
				ConnectionHolder connectionHolder = txObject.getConnectionHolder();
				log(status, connectionHolder);
			} catch (RuntimeException re) {
				_logger.error("error during trace ", re);
			} catch (SQLException e) {
				_logger.error("error during trace ", e);
			}
		}

	}

	/**
	 * Reads user and URL from the connection metadata; with a null holder only the read-only state
	 * is logged, and any SQLException goes back to the caller.
	 */
	private static void log(DefaultTransactionStatus status, ConnectionHolder connectionHolder) throws SQLException {
		if (connectionHolder != null) {
			Connection c = connectionHolder.getConnection();
			String url = c.getMetaData().getURL();
			String username = c.getMetaData().getUserName();
			_logger.info(
					"ServerDao is connected as {} to {} with readonly {}",
					username, url, status.isReadOnly());
		} else {
			_logger.info(
					"current transaction status is readonly {}",
					status.isReadOnly());
		}
	}

}
