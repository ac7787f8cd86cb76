/*
 * Maps a supplier's API credentials and their nested token state to snake_case JSON, skipping
 * unknown keys and omitting null fields.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * Setting of a supplier: the API account and its OAuth token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SupplierSetting {

	private String username;
	private String password;
	/**
	 * Nested object under "access_token", handled through SettingAccessToken's own mapping.
	 */
	private SettingAccessToken accessToken;
}
