/*
 * Lombok generates accessors for every field, but it does not generate a method whose name and
 * parameter count already exist. The hand-written setSetting(String) and setTokens(String)
 * therefore mean setting and tokens can only be assigned from JSON text, which JsonColumns parses
 * into a tree. Their getters replace a null tree with an empty object.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * User account row of sr_master.account; setting and tokens are JSON text columns.
 */
@Getter
@Setter
public class Account implements MasterTable, WithIdAndModified, IAccount {

	/**
	 * Values stored in the type column; only web accounts may log in with a password.
	 */
	public enum TypeEnum {
		web,
		api
	}

	/**
	 * Only id has a default; every other field starts null, including type, so code reading type
	 * must handle null.
	 */
	private Long id = 0L;
	private Long company;
	private String email;
	private String password;
	private String name;
	private String surname;
	private String role;
	private TypeEnum type;
	private String status;
	private String phone;
	private String mobile;
	private String lang;
	private String last_ip;
	private Date last_access;
	private ObjectNode setting;
	private JsonNode tokens;
	private Date created;
	private Date modified;

	@Override
	public ObjectNode getSetting() {
		// An empty object is created and stored on first read, so later edits to it persist on the
		// account.
		if (setting == null) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	public void setSetting(String setting) {
		// Reads the id field directly, which is 0 unless setId has run first.
		this.setting = JsonColumns.parseObject(setting, "account.setting", id);
	}

	@Override
	public JsonNode getTokens() {
		if (tokens == null) {
			tokens = JsonNodeFactory.instance.objectNode();
		}
		return tokens;
	}

	public void setTokens(String tokens) {
		// Passes an empty object as the second argument, where the setting and product setters
		// pass null; the getter also falls back to an empty object, so getTokens never returns
		// null.
		this.tokens = JsonColumns.parse(tokens, JsonNodeFactory.instance.objectNode(), "account.tokens", id);
	}
}
