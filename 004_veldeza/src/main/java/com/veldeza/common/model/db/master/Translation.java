package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Translation row keyed by object_key and object_context, one column per language (read by getter name).
 */
@Getter
@Setter
public class Translation implements MasterTable {

	private Long id = 0L;
	private String object_key;
	private String object_context;
	/**
	 * Field names must match language codes, since columns are read by getter name; a new language
	 * needs a new field.
	 */
	private String it;
	private String en;
	private Date created;
	private Date modified;
}
