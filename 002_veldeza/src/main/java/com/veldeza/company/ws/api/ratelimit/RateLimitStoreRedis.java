/*
 * Registers a RateLimitStore bean named "rate_limit_store_redis" whose every operation throws
 * UnsupportedOperationException. The sliding-window manager is wired by qualifier to the database
 * store.
 */
package com.veldeza.company.ws.api.ratelimit;

import com.veldeza.common.model.db.master.Api_rate_limit;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Any component injecting this bean gets an exception on its first store call, find included,
 * before any rate-limit state is read.
 */
@Component("rate_limit_store_redis")
public class RateLimitStoreRedis implements RateLimitStore {
	@Override
	public Api_rate_limit find(String scope) {
		throw new UnsupportedOperationException("Unimplemented method 'find'");
	}

	@Override
	public Api_rate_limit upsert(Api_rate_limit apiRateLimit) {
		throw new UnsupportedOperationException("Unimplemented method 'upsert'");
	}

	@Override
	public void delete(String scope) {
		throw new UnsupportedOperationException("Unimplemented method 'delete'");
	}

	@Override
	public List<String> findScopes() {
		throw new UnsupportedOperationException("Unimplemented method 'findScopes'");
	}

	@Override
	public void banClient(String scope, LocalDateTime until, String reason) {
		throw new UnsupportedOperationException("Unimplemented method 'banClient'");
	}
}
