/*
 * Declares the contract for a scope-based rate limiter, together with the value types it
 * exchanges. RateLimitParams carries the limit settings and RateLimitViolations the escalation
 * settings, and RateLimitResult is the outcome returned per call. Callers build a scope with
 * buildScope, then pass it to checkAndConsume along with both configs.
 */
package com.veldeza.company.ws.api.ratelimit;

import com.veldeza.ws.annotations.RateLimited;

import lombok.AllArgsConstructor;
import lombok.Getter;

public interface RateLimitManager {
	enum RateLimitStatus {
		ALLOWED, RATE_LIMITED, SUSPENDED, BANNED
	}

	/**
	 * retryAfterSeconds is 0 for allowed and banned results. violations is the count of recent
	 * violations stored for the scope.
	 */
	@Getter
	@AllArgsConstructor
	class RateLimitResult {
		private final RateLimitStatus status;
		private final int retryAfterSeconds;
		private final int violations;

		public static RateLimitResult allowed() {
			return new RateLimitResult(RateLimitStatus.ALLOWED, 0, 0);
		}

		/**
		 * The Integer argument is unboxed into an int field, so passing null throws
		 * NullPointerException.
		 */
		public static RateLimitResult rateLimited(int retry, Integer violations) {
			return new RateLimitResult(RateLimitStatus.RATE_LIMITED, retry, violations);
		}

		public static RateLimitResult banned(Integer violations) {
			return new RateLimitResult(RateLimitStatus.BANNED, 0, violations);
		}

		public static RateLimitResult suspended(int retry, Integer violations) {
			return new RateLimitResult(RateLimitStatus.SUSPENDED, retry, violations);
		}
	}

	/**
	 * In the sliding-window manager, limit is the number of calls allowed per
	 * limitIntervalSeconds. The refill fields are passed through and are not read by that manager.
	 */
	@AllArgsConstructor
	class RateLimitParams {
		@Getter
		private final boolean enabled;
		@Getter
		private final String key;
		@Getter
		private final int limit;
		@Getter
		private final int limitIntervalSeconds;
		@Getter
		private final int refill;
		@Getter
		private final int refillIntervalSeconds;

		/**
		 * Returns the disabled configuration: enabled is false, the key is empty, and every count
		 * and interval is zero.
		 */
		public static RateLimitParams noRateLimit() {
			return new RateLimitParams(false, "", 0, 0, 0, 0);
		}
	}

	/**
	 * critical selects the escalation action. With NONE, the sliding-window manager does not
	 * record violations. The other three fields set how many violations within the window trigger
	 * escalation, and how long a suspension lasts.
	 */
	@AllArgsConstructor
	class RateLimitViolations {
		@Getter
		private final RateLimited.ViolationAction critical;
		@Getter
		private final int maxViolations;
		@Getter
		private final int violationWindowSeconds;
		@Getter
		private final int banDurationSeconds;

		public static RateLimitViolations noViolations() {
			return new RateLimitViolations(RateLimited.ViolationAction.NONE, 0, 0, 0);
		}
	}

	/**
	 * 1) find/init context
	 * 2) check ban/suspension
	 * 3) check rate-limit
	 * 4) if limit reach -> add violation (auto calc ban/suspension)
	 * 5) on permanent ban -> ban all scopes of the client
	 * else consume & return
	 */
	RateLimitResult checkAndConsume(String scope, RateLimitManager.RateLimitParams rateLimitParams, RateLimitManager.RateLimitViolations violationsConfig);

	/**
	 * update refill
	 */
	void refill(String scope, RateLimitParams rateLimitParams);

	/**
	 * update ban/suspension & manage impacted entities
	 */
	void ban(String scope, RateLimitViolations violationsConfig);

	/**
	 * build scope based, endpoint & userId
	 */
	String buildScope(String userId, String endpoint);


}
