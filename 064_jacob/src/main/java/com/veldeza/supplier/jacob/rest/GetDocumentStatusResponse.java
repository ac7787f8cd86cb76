/*
 * Jackson-bound reply carrying one DocumentStatus each for the order, response, invoice and
 * dispatch documents. Missing keys leave that field null, and unknown keys are skipped.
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
public class GetDocumentStatusResponse {

	private DocumentStatus order;
	private DocumentStatus response;
	private DocumentStatus invoice;
	private DocumentStatus dispatch;
}
