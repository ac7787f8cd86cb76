/*
 * Getter-only contract for an account: id, role, company, name and contact fields, status,
 * language, a JSON settings object and JSON tokens.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface IAccount {
	Long getId();

	String getRole();

	ObjectNode getSetting();

	Long getCompany();

	String getEmail();

	String getSurname();

	String getName();

	String getStatus();

	String getLang();

	JsonNode getTokens();

	String getMobile();

	String getPhone();
}
