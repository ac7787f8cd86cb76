/*
 * Holds one account's data as plain mutable properties: a Long id, email and password strings,
 * three Date timestamps, a language string, a free-form JSON settings tree, a typed SettingAuth, a
 * time-zone offset kept as text and a gaToken string. Every field starts null and changes only
 * through its setter. Nothing is validated or derived.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.json.SettingAuth;

import java.util.Date;

public class AccountAuthDto {

    private Long id;
    private String email;
    private String password;
    private Date last_access;
    private Date created;
    private Date modified;
    private String lang;
    /**
     * Any JSON shape fits here, since JsonNode is Jackson's generic tree. settingAuth below is the
     * typed counterpart, and nothing in this class keeps the two in step.
     */
    private JsonNode setting;
    private SettingAuth settingAuth;
    /**
     * Kept as a String, so no offset format is checked when it is set.
     */
    private String timeZoneOffset;
    private String gaToken;
    
    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getLast_access() {
        return last_access;
    }

    public void setLast_access(Date last_access) {
        this.last_access = last_access;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public SettingAuth getSettingAuth() {
        return settingAuth;
    }

    public void setSettingAuth(SettingAuth settingAuth) {
        this.settingAuth = settingAuth;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public JsonNode getSetting() {
        return setting;
    }

    public void setSetting(JsonNode setting) {
        this.setting = setting;
    }
    
    

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

	public String getGaToken() {
		return gaToken;
	}

	public void setGaToken(String gaToken) {
		this.gaToken = gaToken;
	}
    
	
    
    
}
