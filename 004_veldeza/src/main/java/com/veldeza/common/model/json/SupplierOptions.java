/*
 * JSON-bound bean for choosing a shipper: a default shipper id, a custom-shipper flag, and the
 * last shipper and flag that were used. Jackson maps each field to a snake_case key, so
 * defaultShipperId becomes default_shipper_id. Unknown input keys are skipped and null fields are
 * left out of the output.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupplierOptions implements Serializable {

	private String defaultShipperId;

	private Boolean useCustomShippers;
	private String lastShipperUsed;
	private Boolean lastUseCustomShippers;

	public Boolean getLastUseCustomShippers() {
		return lastUseCustomShippers;
	}

	public void setLastUseCustomShippers(Boolean lastUseCustomShippers) {
		this.lastUseCustomShippers = lastUseCustomShippers;
	}

	public String getLastShipperUsed() {
		return lastShipperUsed;
	}

	public void setLastShipperUsed(String lastShipperUsed) {
		this.lastShipperUsed = lastShipperUsed;
	}

	public Boolean getUseCustomShippers() {
		return useCustomShippers;
	}

	public void setUseCustomShippers(Boolean useCustomShippers) {
		this.useCustomShippers = useCustomShippers;
	}

	public String getDefaultShipperId() {
		return defaultShipperId;
	}

	public void setDefaultShipperId(String defaultShipperId) {
		this.defaultShipperId = defaultShipperId;
	}

	/**
	 * Only the default shipper id is cleared. It is set to an empty string rather than null, so
	 * under NON_NULL it is still written out; the other three fields keep their values.
	 */
	public void reset() {
		this.defaultShipperId = "";
	}

}
