/*
 * Wraps a list of Channel_value_map entries for JSON exchange. Unknown incoming properties are
 * ignored, the list is written under the key "mapped_couriers", and it is left out of the output
 * while null.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.model.db.master.Channel_value_map;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DevToolsDto {
	private List<Channel_value_map> mappedCouriers;
	
	public DevToolsDto() {
		super();
	}

	public List<Channel_value_map> getMappedCouriers() {
		return mappedCouriers;
	}

	public void setMappedCouriers(List<Channel_value_map> mappedCouriers) {
		this.mappedCouriers = mappedCouriers;
	}

	
}
