/*
 * Enforces rate limits with a sliding window of call timestamps stored per scope row, and
 * escalates repeated refusals into a suspension or a permanent ban. checkAndConsume locks the row
 * through the store, then checks any active ban. It then prunes the timestamp and violation lists
 * to their windows, and either records the call or records a refusal. A permanent ban also marks
 * every scope of the same user. A scheduled daily job deletes scope rows that have been idle for
 * 60 days, unless they are permanently banned.
 */
package com.veldeza.company.ws.api.ratelimit;

import com.veldeza.common.model.db.master.Api_rate_limit;
import com.veldeza.ws.annotations.RateLimited;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("rate_limit_sliding_window")
public class RateLimitManagerSlidingWindow implements RateLimitManager {
	private static final Logger logger = LoggerFactory.getLogger(RateLimitManagerSlidingWindow.class.getName());

	@Autowired
	@Qualifier("rate_limit_store_db")
	private RateLimitStore store;

	@Autowired
	@Qualifier("rate_limit_cleaner_task_schedule")
	private TaskScheduler scheduler;

	/**
	 * The far-future banned_until value marks a ban as permanent. It always lies after now, so the
	 * ban check in checkAndConsume always short-circuits for such a row.
	 */
	private final LocalDateTime PERMANENT_BAN = LocalDateTime.of(9999, 12, 31, 23, 59, 59);

	/**
	 * The trigger recomputes the next run after each execution, in the server's zone. At 00:00:30
	 * the next run is 00:01 today; at 10:00 it is 00:01 tomorrow. The ">=" test moves an exact
	 * 00:01:00 to the next day, so the job cannot refire at once.
	 */
	@PostConstruct
	public void init() {
		logger.info("Initializing RateLimitManagerSlidingWindow — cleanup scheduled every day at midnight:01");

		scheduler.schedule(
			this::cleanupOldEntries, triggerContext -> {
				ZonedDateTime now = ZonedDateTime.now();
				// schedule every day at 00:01 (daily)
				ZonedDateTime nextRun = now.withHour(0).withMinute(1).withSecond(0).withNano(0);
				if (now.compareTo(nextRun) >= 0) nextRun = nextRun.plusDays(1);
				return Date.from(nextRun.toInstant());
			});
	}

	/**
	 * 1) find/init context
	 * 2) check ban/suspension
	 * 3) check rate-limit
	 * 4) if limit reach -> add violation (auto calc ban/suspension)
	 * 5) on permanent ban -> ban all scopes of the client
	 * else consume & return
	 */
	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public RateLimitResult checkAndConsume(String scope, RateLimitParams rateLimitParams, RateLimitViolations violationsConfig) {
		// The store creates a row for an unseen scope. Within this transaction, the row lock makes
		// concurrent calls for the same scope run one at a time.
		Api_rate_limit apiRateLimit = store.find(scope); //lock

		LocalDateTime now = LocalDateTime.now();
		// An active suspension or ban returns before any timestamp or violation is recorded.
		if (apiRateLimit.getBanned_until() != null && apiRateLimit.getBanned_until().isAfter(now)) {
			return banResult(apiRateLimit);
		}
		long nowMillis = System.currentTimeMillis();
		// The windows use epoch milliseconds. With a 60-second interval and nowMillis 1,000,000,
		// windowStart is 940,000, so only timestamps from 940,000 onward still count.
		long windowStart = nowMillis - rateLimitParams.getLimitIntervalSeconds() * 1000L;
		long windowViolationStart = nowMillis - (violationsConfig.getViolationWindowSeconds() * 1000L);

		// filter timestamps inside sliding window
		List<Long> timestamps = apiRateLimit.timestampsAsList()
			.stream()
			.filter(ts -> ts >= windowStart)
			.sorted()
			.collect(Collectors.toList());

		List<Long> violations = apiRateLimit.violationsAsList()
			.stream()
			.filter(ts -> ts >= windowViolationStart)
			.sorted()
			.collect(Collectors.toList());

		// The call is refused once the window already holds limit entries. With limit 5, the sixth
		// call inside the interval is refused, and the refused call is not added as a timestamp.
		if (timestamps.size() >= rateLimitParams.getLimit()) {
			// limit exceeded
			if (violationsConfig != null && !RateLimited.ViolationAction.NONE.equals(violationsConfig.getCritical())) {
				violations.add(nowMillis);
				apiRateLimit.violationsAsList(violations);

				// With maxViolations 3, the third refusal inside the violation window escalates.
				// Under BAN or SUSPENSION it returns the ban result instead of a rate-limited
				// result. Any other non-NONE action only accumulates violations.
				if (violations.size() >= violationsConfig.getMaxViolations() && Arrays.asList(RateLimited.ViolationAction.BAN, RateLimited.ViolationAction.SUSPENSION).contains(violationsConfig.getCritical())) {
					ban(apiRateLimit, violationsConfig);

					return banResult(apiRateLimit);
				}
			}

			apiRateLimit.setStatus(Api_rate_limit.STATUS.RATE_LIMITED);
			store.upsert(apiRateLimit);

			// The list is sorted, so index 0 is the oldest call. The retry time is how long until
			// that call leaves the window, truncated to whole seconds: an oldest call at 950,000,
			// with a 60-second interval and now at 1,000,000, gives 10.
			long oldest = timestamps.get(0);
			int retry = (int) ((oldest + rateLimitParams.getLimitIntervalSeconds() * 1000L - nowMillis) / 1000);
			return RateLimitResult.rateLimited(retry, violations.size());
		}

		// add timestamp
		timestamps.add(nowMillis);
		apiRateLimit.setStatus(Api_rate_limit.STATUS.ALLOWED);
		apiRateLimit.timestampsAsList(timestamps);
		apiRateLimit.setBanned_until(null);

		// update violations
		apiRateLimit.violationsAsList(violations);
		store.upsert(apiRateLimit);

		return RateLimitResult.allowed();
	}

	/**
	 * The sliding window needs no refill: capacity comes back as timestamps age past windowStart.
	 */
	@Override
	public void refill(String scope, RateLimitParams rateLimitParams) {
		// no-op
	}

	/**
	 * update ban/suspension & manage impacted entities
	 */
	@Override
	public void ban(String scope, RateLimitViolations violationsConfig) {
		// Locks or creates the scope's row first, so the ban is applied to the current stored
		// state.
		Api_rate_limit apiRateLimit = store.find(scope); //lock

		this.ban(apiRateLimit, violationsConfig);
	}

	/**
	 * BAN sets the permanent date and bans every scope with the client prefix through the store.
	 * SUSPENSION sets banned_until to now plus banDurationSeconds. Any other action leaves the
	 * status unchanged. In every case this row is then upserted.
	 */
	private void ban(Api_rate_limit apiRateLimit, RateLimitViolations violationsConfig) {
		if (RateLimited.ViolationAction.BAN.equals(violationsConfig.getCritical())) {
			apiRateLimit.setStatus(Api_rate_limit.STATUS.BANNED);
			apiRateLimit.setBanned_until(PERMANENT_BAN);

			// permanent ban -> mark all scopes for this client
			String[] parts = this.splitScope(apiRateLimit.getScope());// scope format: rl#%userId#%endpoint"
			// The endpoint part itself contains '#', so "rl#42#OrderController#list" splits into
			// four parts. Index 1 is still the user id "42", and buildScope("42", "") yields the
			// prefix "rl#42#".
			String clientPrefix = buildScope(parts[1], "");

			store.banClient(clientPrefix, PERMANENT_BAN, "abusing of " + apiRateLimit.getScope());
		} else if (RateLimited.ViolationAction.SUSPENSION.equals(violationsConfig.getCritical())) {
			apiRateLimit.setStatus(Api_rate_limit.STATUS.SUSPENDED);
			apiRateLimit.setBanned_until(LocalDateTime.now().plusSeconds(violationsConfig.getBanDurationSeconds()));
		}

		store.upsert(apiRateLimit);
	}

	/**
	 * BANNED results carry no retry time. A suspension reports the seconds until banned_until,
	 * truncated toward zero, plus the stored violation count.
	 */
	private RateLimitManager.RateLimitResult banResult(Api_rate_limit apiRateLimit) {
		if (Api_rate_limit.STATUS.BANNED.equals(apiRateLimit.getStatus())) {
			return RateLimitResult.banned(apiRateLimit.violationsAsList().size());
		} else {
			int retry = (int) Duration.between(LocalDateTime.now(), apiRateLimit.getBanned_until()).getSeconds();
			return RateLimitResult.suspended(retry, apiRateLimit.violationsAsList().size());
		}
	}

	/**
	 * Task deleting old, idle scopes that are not permanently banned
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW)
	public void cleanupOldEntries() {
		try {
			// The threshold is 60 days before now. Each scope is cleaned inside its own try, so a
			// failure on one scope is logged and the loop continues.
			LocalDateTime now = LocalDateTime.now();
			LocalDateTime threshold = LocalDateTime.now().minusDays(60);

			logger.info("CLEAN  RateLimitManagerSlidingWindow " + now.toString());

			List<String> scopes = store.findScopes();
			for (String scope : scopes) {
				try {
					cleanupSingleScope(scope, now, threshold);
				} catch (Exception ex) {
					logger.error("Failure on api rate limit cleanupSingleScope {}", scope, ex);
				}
			}
		} catch (Exception ex) {
			logger.error("Failure on api rate limit cleanupOldEntries", ex);
		}
	}

	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRES_NEW, timeout = 5)
	private boolean cleanupSingleScope(String scope, LocalDateTime now, LocalDateTime threshold) {
		Api_rate_limit arl = store.find(scope);
		if (arl != null && !Api_rate_limit.STATUS.BANNED.equals(arl.getStatus())) {
			boolean expiredBan = arl.getBanned_until() == null || arl.getBanned_until().isBefore(now);
			long thresholdMillis = threshold.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			boolean emptyTimestamps = arl.getTimestamps() == null || arl.getTimestamps().isEmpty() || arl.timestampsAsList().stream().allMatch(ts -> ts < thresholdMillis);
			boolean noViolations = CollectionUtils.isEmpty(arl.violationsAsList()) || arl.violationsAsList().stream().allMatch(ts -> ts < thresholdMillis);
			boolean old = arl.getModified() != null && arl.getModified().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isBefore(threshold);

			if (expiredBan && emptyTimestamps && old && noViolations) {
				store.delete(scope);
				logger.debug("Deleted old scope: {}", scope);
				return true;
			}
		}

		return false;
	}

	@Override
	public String buildScope(String userId, String endpoint) {
		// userId "42" and endpoint "OrderController#list" give "rl#42#OrderController#list".
		return "rl#%s#%s".formatted(userId, endpoint); // scope format: rl#%userId#%endpoint"
	}

	/**
	 * The scope is split at every '#', so only index 1, the user id, has a fixed position.
	 */
	public String[] splitScope(String scope) {
		return scope.split("#");
	}
}
