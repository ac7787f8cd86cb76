package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Permission of a company (account null) or of one account on an sr_module (sr_master.acl).
 */
@Getter
@Setter
public class Acl implements MasterTable {

	/**
	 * Unlike most master rows, id has no default here, so a new Acl has a null id.
	 */
	private Long id;
	private Long account;
	private Long company;
	private Long sr_module;
	private String permission;
	private Date created;
	private Date modified;
}
