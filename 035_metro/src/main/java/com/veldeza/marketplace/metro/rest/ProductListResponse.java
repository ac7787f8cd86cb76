/*
 * Holds a list of ApiProductInvetory items and a total count read from JSON; unknown properties
 * are ignored and nulls are left out on output.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
public class ProductListResponse {
private List<ApiProductInvetory> items;
private Integer totalCount;

}
