/*
 * Maps a server row with hostname, ip, role, status, database url and login, and a setting JSON
 * object.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Server row of sr_master.server, holding the connection data of a company database host.
 */
@Getter
@Setter
public class Server implements MasterTable, WithIdAndModified {

	private Long id = 0L;
	private String hostname;
	private String ip;
	private String role;
	private String status;
	private String db_url;
	private String db_username;
	private String db_password;
	private ObjectNode setting;
	private Date created;
	private Date modified;

	/**
	 * The lazily created empty object is stored, so later reads return the same node.
	 */
	public ObjectNode getSetting() {
		if (setting == null) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	/**
	 * Parses the column text through JsonColumns, tagged with "server.setting" and the current id.
	 */
	public void setSetting(String setting) {
		this.setting = JsonColumns.parseObject(setting, "server.setting", id);
	}
}
