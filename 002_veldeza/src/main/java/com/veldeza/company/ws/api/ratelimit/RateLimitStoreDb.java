/*
 * Stores rate-limit rows in the database through the DAO. find locks an existing row, or inserts a
 * default row, so callers get a row or an exception. upsert inserts rows that have no id and
 * otherwise patches a fixed set of columns.
 */
package com.veldeza.company.ws.api.ratelimit;

import com.veldeza.common.model.db.master.Api_rate_limit;
import com.veldeza.master.ws.dao.Api_rate_limitDAO;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("rate_limit_store_db")
public class RateLimitStoreDb implements RateLimitStore {

	private final Api_rate_limitDAO dao;

	@Autowired
	public RateLimitStoreDb(Api_rate_limitDAO dao) {
		this.dao = dao;
	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Api_rate_limit find(String scope) {
		Api_rate_limit apiRateLimit = dao.findByParamsForUpdate(scope);

		// A new scope gets a default row with status ALLOWED and no violations or ban. It is
		// inserted so that later calls in the transaction find and lock a real row.
		if (apiRateLimit == null) {
			apiRateLimit = new Api_rate_limit();
			apiRateLimit.setScope(scope);
			apiRateLimit.setAvailable_call(0L);
			apiRateLimit.setLast_refill(null);
			apiRateLimit.setViolations(null);
			apiRateLimit.setBanned_until(null);
			apiRateLimit.setStatus(Api_rate_limit.STATUS.ALLOWED);

			try {
				return dao.insert(apiRateLimit);
			} catch (DataIntegrityViolationException e) {
				// expected when the same scope was inserted concurrently
				apiRateLimit = dao.findByParamsForUpdate(scope);
				if (apiRateLimit == null) {
					// rare case
					throw new RuntimeException("Failed to acquire lock on scope after insert retry: " + scope, e);
				}
				return apiRateLimit;
			} catch (Exception e) {
				// unexpected -> fail fast
				throw new RuntimeException("Failed to insert rate limit record for scope: " + scope, e);
			}
		}
		return apiRateLimit;
	}

	@Override
	public Api_rate_limit upsert(Api_rate_limit apiRateLimit) {
		//upsert
		if (apiRateLimit.getId() == null || apiRateLimit.getId() <= 0) { // create
			return dao.insert(apiRateLimit);
		} else { // patch
			// The cleanup job's age test reads modified, so every update through this path keeps
			// an active scope from being deleted.
			apiRateLimit.setModified(new Date());

			return dao.update(
				apiRateLimit.getId(), apiRateLimit,
				List.of(
					"status",
					"available_call",
					"last_refill",
					"violations",
					"banned_until",
					"timestamps",
					"extra_data",
					"modified"
				));
		}
	}

	@Override
	public void delete(String scope) {
		dao.deleteByScope(scope);
	}

	@Override
	public List<String> findScopes() {
		return dao.findScopes();
	}

	@Override
	public void banClient(String scope, LocalDateTime until, String reason) {
		dao.banByScope(scope, until, reason);
	}
}
