package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Audit record written by the database audit consumers (sr_master.audit); data holds the JSON payload.
 */
@Getter
@Setter
public class Audit implements MasterTable {

	private Long id = 0L;
	private Long account;
	private Long company;
	private String ip_address;
	private String type;
	private Date timestamp;
	/**
	 * Unlike the other JSON columns there is no String setter and no empty default, so data may be
	 * null.
	 */
	private ObjectNode data;
	private String request_id;
	private String operation;
}
