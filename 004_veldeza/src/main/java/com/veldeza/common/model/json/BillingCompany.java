/*
 * Snake_case JSON shape of a company on the billing service account: a numeric id and a name, with
 * unknown keys ignored and null fields omitted on write.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * Company available on the billing service account (BillingOptions.billingCompanyId points to it).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class BillingCompany {

	private Long id;
	private String name;
}
