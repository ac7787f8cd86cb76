/*
 * Carries additional per-supplier data as a Serializable JSON model with snake_case keys. Null
 * fields are left out when written, and unknown keys are ignored when read.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompanySupplierExtraInfo implements Serializable{	
	
	private static final long serialVersionUID = 1L;
	@Getter
	@Setter
	private List<SupplierShipper> shippers;
	@Getter
	@Setter
	private SupplierOptions supplierOptions;
	@Getter
	@Setter
	private Long supplierPartnerRef;
	@Getter
	@Setter
	private SettingAccessToken accessToken;
		
	/**
	 * Starts at 0 rather than null, so a new object writes a counter unless it is explicitly set
	 * to null.
	 */
	@Getter
	@Setter
	private Integer counter = 0;
	
	/**
	 * Written and read as year-month-day text, so any time of day is lost on a round trip.
	 */
	@Getter
	@Setter
	@JsonFormat(shape = Shape.STRING, pattern="yyyy-MM-dd")
	private Date dateRef;
	
}
