/*
 * Offers update, insert, delete and lookup of export profiles as JSON without touching storage:
 * update and insert return the profile they receive, delete reports false, and getProfile and
 * getProfiles return null.
 */
package com.veldeza.company.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.dao.CompanyBaseDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ExportProfilesDAO {

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	public JsonNode update(String id, JsonNode profile) {
		return profile;
	}

	public boolean delete(String id, JsonNode profile) {
		return false;
	}

	public JsonNode insert(JsonNode profile) {
		return profile;
	}

	public JsonNode getProfile(String id) {
		return null;
	}

	public ArrayNode getProfiles() {
		return null;
	}

}
