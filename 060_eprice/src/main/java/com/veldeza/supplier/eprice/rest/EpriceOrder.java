/*
 * Order sent as the JSON body of createOrder, holding customer, shipping and billing details plus
 * the product lines. UpperCamelCase naming writes each field with a capitalized key, so
 * customerOrderRef becomes CustomerOrderRef. Null fields are left out, and unknown keys are
 * ignored when reading.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class EpriceOrder {

  private String customerId;
  private String customerEmail;
  private String customerOrderRef;
  private String customerNote;
  private String customerName;
  private String businessName;

  private String shippingPhone;
  private String shippingCellPhone;
  private String shippingFirstName;
  private String shippingLastName;
  private String shippingBusinessName;
  private String shippingAddress;
  private String shippingPostCode;
  private String shippingCity;
  private String shippingProv;
  private String shippingCountry;
  private String shippingBuildingNumber;

  private String billingName;
  private String billingLastname;
  private String billingBusinessName;
  /**
   * Only the first letter changes under this naming, so the key is BillingVATNumber.
   */
  private String billingVATNumber;
  private String billingTINNumber;
  private String billingAddress;
  private String billingBuilderNumber;
  private String billingCity;
  private String billingPostCode;
  private String billingProvince;
  private String billingCountry;

  /**
   * Each line is written as a nested object under the same naming and null rules.
   */
  private List<EpriceOrderProduct> products;

}
