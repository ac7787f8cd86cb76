/*
 * Checked exception describing an update that matched no row because the stored modification time
 * had changed. It carries the entity type, id, expected modification time and attempted new time.
 * SessionBaseDao throws it when its modified-guarded update affects nothing.
 */
package com.veldeza.common.dao;

import java.util.Date;

public class OptimisticLockingException extends Exception {
	private final Class<?> typeKey;
	private final Long id;
	private final Date last_modified_date;
	private final Date now;

	private static final long serialVersionUID = 1L;

	public OptimisticLockingException(Class<?> typeKey, Long id, Date last_modified_date, Date now) {
		// typeKey must be non-null, since the message calls getSimpleName on it.
		super(String.format("Unable to update %s with id %s and modified %s to %s",typeKey.getSimpleName(), id, last_modified_date, now) );
		this.typeKey = typeKey;
		this.id = id;
		this.last_modified_date = last_modified_date;
		this.now = now;
	}

	public Class<?> getTypeKey() {
		return typeKey;
	}

	public Long getId() {
		return id;
	}

	public Date getLast_modified_date() {
		return last_modified_date;
	}

	public Date getNow() {
		return now;
	}
	
	
}
