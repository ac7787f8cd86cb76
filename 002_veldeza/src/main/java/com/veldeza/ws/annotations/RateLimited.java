package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface RateLimited {
    /**
     * Whether rate limiting is enabled for this endpoint
     */
    boolean enabled() default true;

    /**
     * Rate limit key prefix (appended to IP)
     */
    String key() default "";

    /**
     * Maximum requests allowed in the time window
     */
    int limit() default 1;

    /**
     * Time window in seconds for rate limiting
     */
    int limitIntervalSeconds() default 1;

    /**
     * Number of tokens to refill
     */
    int refill() default 1;

    /**
     * Refill interval in seconds
     */
    int refillIntervalSeconds() default 60;

    /**
     * Action to take when rate limit is violated
     */
    ViolationAction action() default ViolationAction.NONE;

    /**
     * Number of violations before blacklisting
     */
    int maxViolations() default 5;

    /**
     * Time window for counting violations (in seconds)
     */
    int violationWindowSeconds() default 3600; // 1 hour

    /**
     * Blacklist duration in seconds if violations exceed max
     */
    int banDurationSeconds() default 0; // 0 = give infinite duration

    // Escalation applied once the violation count reaches maxViolations within
    // violationWindowSeconds.
    public enum ViolationAction {
        NONE,               // No action
        ONLY_NOTIFY,        // Just log the violation
        SUSPENSION, // Temporary blacklist
        BAN                 // Permanent ban (until manual removal)
    }
}
