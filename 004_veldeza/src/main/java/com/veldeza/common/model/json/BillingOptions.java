package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Options chosen for issuing billing documents of orders; stored in the company_billing
 * extra_info and sent with each billing export.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class BillingOptions {

	/**
	 * Written as document_types; a null list is left out.
	 */
	private List<String> documentTypes;
	private Boolean excludeBilled;
	/**
	 * Id of a BillingCompany on the billing service account.
	 */
	private Long billingCompanyId;
	private Boolean createClient;
	private String numeration;
	private String paymentMethod;
	private String reference;
	private String vatCode;
	private String shippingVat;
}
