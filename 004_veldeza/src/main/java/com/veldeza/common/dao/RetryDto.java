/*
 * Holds a retry policy (attempt limit and wait in seconds) and runs a supplier under it, retrying
 * only on Spring's ConcurrencyFailureException.
 */
package com.veldeza.common.dao;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;

public class RetryDto {
   private static final Logger logger = LoggerFactory.getLogger(RetryDto.class);
   
   final int retryMaxAttempt;
   final int retryWaitSecs;
   /**
    * Shared default policy: 50 attempts with 10 seconds between them.
    */
   public final static RetryDto retryDefault = new RetryDto(50, 10);
   
	
	public int getRetryMaxAttempt() {
	   return retryMaxAttempt;
   }
	public int getRetryWaitSecs() {
	   return retryWaitSecs;
   }
	public RetryDto(int retryMaxAttempt, int retryWaitSecs) {
		this.retryMaxAttempt = retryMaxAttempt;
		this.retryWaitSecs = retryWaitSecs;
   }
	public static RetryDto of(int retryMaxAttempt, int retryWaitSecs) {
		return new RetryDto(retryMaxAttempt, retryWaitSecs);
   }
	public static RetryDto getDefault() {
	   return retryDefault;
   }
	
	/**
	 * Example with retryDefault: a supplier that always fails with a concurrency failure runs 50
	 * times with 49 sleeps of 10 seconds, after which the last failure is wrapped in a
	 * RuntimeException. Any other exception propagates at once.
	 */
	public <T> T retry(Supplier<T> supplier) {
		int attempt = 0;
		while (true) {
			try {
				// unwrap a wrapped concurrency failure so that it is retried as well
				try {
					return supplier.get();
				} catch (RuntimeException ex) {
					// Only the direct cause is inspected, so a concurrency failure wrapped two
					// levels deep is not retried.
					if (ex.getCause() instanceof ConcurrencyFailureException) {
						throw (ConcurrencyFailureException) ex.getCause();
					}
					throw ex;
				}
			} catch (ConcurrencyFailureException ex) {
				attempt++;
				if (attempt >= retryMaxAttempt) {
					throw new RuntimeException("Unable to acquire lock on db resources after " + retryMaxAttempt + " attempts", ex);
				}
				try {
					// The seconds are converted to milliseconds in int arithmetic. An interruption
					// is logged, and the loop then goes on to the next attempt.
					Thread.sleep(retryWaitSecs * 1000);
				} catch (InterruptedException e) {
					logger.warn("Interrupted while sleeping on retryUpdateItem", e);
				}
			}
		}
	}
	
	
}
