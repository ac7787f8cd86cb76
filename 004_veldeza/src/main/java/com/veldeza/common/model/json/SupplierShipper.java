/*
 * Serializable Jackson bean for one shipper option. It can be built empty, or with all fields in
 * declaration order.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Shipper offered by a supplier: code, description and whether it is the default one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SupplierShipper implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * For a boxed Boolean, Lombok names the accessors getIsDefault and setIsDefault, so the JSON
	 * key is is_default. An absent value stays null and is left out on write.
	 */
	private Boolean isDefault;
}
