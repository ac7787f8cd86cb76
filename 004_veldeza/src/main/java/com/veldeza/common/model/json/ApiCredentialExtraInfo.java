package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.sro_api.ApiScopeUtils;
import com.veldeza.common.sro_api.SroApiScope;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * extra_info of an api_credential: default scopes of its grants (stored as their text form, see
 * ApiScopeUtils) and, for credentials that use the authorization flow, the authorization url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class ApiCredentialExtraInfo {

	/**
	 * Written as authorization_url and left out when null.
	 */
	private String authorizationUrl;
	/**
	 * Hidden from JSON; reads and writes go through the String accessors below.
	 */
	@JsonIgnore
	private List<SroApiScope> scopes;

	/**
	 * Null scopes are left out of the JSON because of NON_NULL.
	 */
	@JsonProperty("scopes")
	public List<String> getScopesAsString() {
		return scopes == null ? null : ApiScopeUtils.expandScopes(scopes);
	}

	@JsonProperty("scopes")
	public void setScopesAsString(List<String> scopes) {
		this.scopes = scopes == null ? null : ApiScopeUtils.parseScopes(scopes);
	}
}
