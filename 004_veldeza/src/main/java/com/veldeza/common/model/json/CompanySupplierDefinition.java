/*
 * Groups a supplier's settings into sections, each held as a properties object. Under the
 * snake_case naming strategy the extraInfo section maps to the extra_info key. Sections left null
 * are left out when written, and unknown keys are ignored when read.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompanySupplierDefinition {

	@Getter
	@Setter
	private CompanySupplierDefinitionProperties general;
	@Getter
	@Setter
	private CompanySupplierDefinitionProperties api;
	@Getter
	@Setter
	private CompanySupplierDefinitionProperties billing;
	@Getter
	@Setter
	private CompanySupplierDefinitionProperties extraInfo;
	@Getter
	@Setter
	private CompanySupplierDefinitionProperties ftp;
	

	
}
