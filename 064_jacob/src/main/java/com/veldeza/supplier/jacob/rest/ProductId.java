/*
 * Product identification on an order line: the supplier and buyer product ids plus a short
 * description, with null ones omitted.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductId {
	
	private String supplierPid;
	private String buyerPid;
	private String descriptionShort;
}
