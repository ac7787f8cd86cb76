package com.veldeza.common.model;

import com.veldeza.common.model.db.WithIdAndModified;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the table entities: id, created and modified, plus the hooks the DAOs call after a row
 * is loaded (onPostLoad) and before it is written (onPrePersist).
 */
public abstract class EntityBase implements WithIdAndModified, Serializable {

	/**
	 * Fixed, so serialized instances stay readable across compatible class changes. Subclasses add
	 * their own fields to the stream.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, not null, so getId() returns null only after setId(null).
	 */
	private Long id = 0L;
	/**
	 * Both dates stay null until set; nothing in this class fills them in.
	 */
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Called by VeldeZaRowMapper once every column of the row is set; does nothing by default.
	 */
	public void onPostLoad() {
	}

	/**
	 * Called by BaseDAO before the entity is inserted or updated; does nothing by default.
	 */
	public void onPrePersist() {
	}
}
