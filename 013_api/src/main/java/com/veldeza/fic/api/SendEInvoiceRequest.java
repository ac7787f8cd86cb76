/*
 * Carries two optional string fields, which snake_case naming writes as cassa_type and
 * withholding_tax_causal. Both start null and are dropped from output while unset, so a request
 * with neither field set converts to an empty JSON object.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SendEInvoiceRequest {

	private String cassaType = null;
	private String withholdingTaxCausal = null;

	public String getCassaType() {
		return cassaType;
	}

	public void setCassaType(String cassaType) {
		this.cassaType = cassaType;
	}

	public String getWithholdingTaxCausal() {
		return withholdingTaxCausal;
	}

	public void setWithholdingTaxCausal(String withholdingTaxCausal) {
		this.withholdingTaxCausal = withholdingTaxCausal;
	}
}
