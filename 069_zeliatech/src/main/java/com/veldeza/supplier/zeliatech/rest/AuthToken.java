/*
 * Holds a token and its expiry; isExpired is true only when the expiry lies strictly before the
 * current clock.
 */
package com.veldeza.supplier.zeliatech.rest;

import java.util.Date;

public record AuthToken(String token, Date expires) {
	public boolean isExpired() {
		long currentTime = System.currentTimeMillis();
		long expirrationTime = expires.getTime();
		return expirrationTime < currentTime;
	}
}
