/*
 * Routes each connection request to the read-only or read-write pool by the current thread's
 * transaction read-only flag.
 */
package com.veldeza.master.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionRoutingDataSource extends AbstractRoutingDataSource {

	private static final Logger _logger = LoggerFactory.getLogger(TransactionRoutingDataSource.class);


	@Override
	protected Object determineCurrentLookupKey() {
		// Outside any transaction the flag is false, so READ_WRITE is chosen; that case is logged
		// on every connection fetch.
		DataSourceType res = TransactionSynchronizationManager.isCurrentTransactionReadOnly() ? DataSourceType.READ_ONLY
				: DataSourceType.READ_WRITE;
		if (res == DataSourceType.READ_WRITE) {
			_logger.info("produced READWRITE datasource for sr_master");
		}
		return res;
	}

}
