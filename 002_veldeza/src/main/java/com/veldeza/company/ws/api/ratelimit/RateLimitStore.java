/*
 * Persistence contract for per-scope rate-limit rows. The sliding-window manager reads and writes
 * rows by scope through it, and calls banClient with a user prefix.
 */
package com.veldeza.company.ws.api.ratelimit;

import com.veldeza.common.model.db.master.Api_rate_limit;

import java.time.LocalDateTime;
import java.util.List;

public interface RateLimitStore {
	Api_rate_limit find(String scope);

	Api_rate_limit upsert(Api_rate_limit apiRateLimit);

	void delete(String scope);

	List<String> findScopes();

	void banClient(String scope, LocalDateTime until, String reason);
}
