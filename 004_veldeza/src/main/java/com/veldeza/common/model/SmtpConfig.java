/*
 * Holds outgoing mail server settings. The defaults are port 25, SSL and authentication off, empty
 * strings and no recipients. initFromGlobalSetting overwrites fields from a settings JSON, looking
 * up each key through CommonUtils.searchSettingForEntity and reading that entry's value member.
 */
package com.veldeza.common.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonUtils;

import org.apache.commons.lang3.ArrayUtils;

public class SmtpConfig {

	private String host;
	private int port;
	private int use_ssl;
	private String username;
	private String password;
	private String from;
	private String[] to;
	private String from_name;
	private String to_name;
	private int auth;
	
	public SmtpConfig() {
		host = "";
		port = 25;
		use_ssl = 0;
		username = "";
		password = "";
		from = "";
		to = ArrayUtils.EMPTY_STRING_ARRAY;
		from_name = "";
		to_name = "";
		auth = 0;
	}
	
	

	/**
	 * A key that is missing, or has no value member, leaves its field untouched, so defaults or
	 * earlier values survive. Recipients and display names are not read here and must be set
	 * separately.
	 */
	public void initFromGlobalSetting(JsonNode value) {

		JsonNode node = CommonUtils.searchSettingForEntity(value, "smtp-host");
		if (node != null && node.get("value") != null) {
			this.setHost(node.get("value").asText());
		}
		node = CommonUtils.searchSettingForEntity(value, "smtp-port");
		if (node != null && node.get("value") != null) {
			// Jackson's asInt gives 0 for a value that cannot be read as a number, so such a port
			// becomes 0 instead of keeping 25.
			this.setPort(node.get("value").asInt());
		}
		node = CommonUtils.searchSettingForEntity(value, "smtp-ssl");
		if (node != null && node.get("value") != null) {
			// Booleans are stored as integers; for example, a value of true gives use_ssl 1 and
			// false gives 0.
			this.setUse_ssl(node.get("value").asBoolean() ? 1 : 0);
		}
		node = CommonUtils.searchSettingForEntity(value, "smtp-username");
		if (node != null && node.get("value") != null) {
			this.setUsername(node.get("value").asText());
		}
		node = CommonUtils.searchSettingForEntity(value, "smtp-password");
		if (node != null && node.get("value") != null) {
			this.setPassword(node.get("value").asText());
		}
		node = CommonUtils.searchSettingForEntity(value, "smtp-auth");
		if (node != null && node.get("value") != null) {
			this.setAuth(node.get("value").asBoolean() ? 1 : 0);
		}
		node = CommonUtils.searchSettingForEntity(value, "smtp-from");
		if (node != null && node.get("value") != null) {
			this.setFrom(node.get("value").asText());
		}

	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getUse_ssl() {
		return use_ssl;
	}

	public void setUse_ssl(int use_ssl) {
		this.use_ssl = use_ssl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getTo() {
		return to;
	}

	/**
	 * Wraps a single address in a one-element array, replacing any earlier recipients; setToList
	 * replaces the whole array instead.
	 */
	public void setTo(String to) {
		this.to = new String[]{ to };
	}
	
	public void setToList(String[] to) {
		this.to = to;
	}

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public String getTo_name() {
		return to_name;
	}

	public void setTo_name(String to_name) {
		this.to_name = to_name;
	}

	public int getAuth() {
		return auth;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}
	
	
}
