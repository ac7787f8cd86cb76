/*
 * Holds one cached value and its expiry time in epoch milliseconds; both fields stay null until
 * set.
 */
package com.veldeza.common.utils;

public class GenericCacheItem<T> {
	private T obj;
	private Long expiredTime;
	
	public T getObj() {
		return obj;
	}
	public void setObj(T obj) {
		this.obj = obj;
	}
	public Long getExpiredTime() {
		return expiredTime;
	}
	public void setExpiredTime(Long expiredTime) {
		this.expiredTime = expiredTime;
	}
}
