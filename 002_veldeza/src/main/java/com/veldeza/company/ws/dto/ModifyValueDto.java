/*
 * Carries four strings: name, type, table and value. Lombok generates their getters and setters
 * plus one constructor taking them in that order, and Jackson omits any that are null when
 * writing.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@AllArgsConstructor
public class ModifyValueDto {
	private String name;
	private String type;
	private String table;
	private String value;
}
