/*
 * Offers three product endpoints under a uuid path. Each passes the uuid, JSON body and session to
 * SrApiService.runOnApi and checks module permissions inside the lambda before calling
 * ProductApiService. The first POST can return CSV, ZIP or plain text and requires both pre_sales
 * and export_products. PATCH and a second POST both require pre_sales and api_products and wrap
 * the service result with buildResponse. Because the two POST handlers share one path, Spring
 * chooses between them using their produces lists.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.api.service.ProductApiService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/product/{uuid}")
public class ProductApiController {

	private static final Logger logger = LoggerFactory.getLogger(ProductApiController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired @Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	@Autowired
	private SrApiService srApiService;

	@Autowired
	private ProductApiService productApiService;

	/**
	 * This handler shares the POST mapping with apiPostProducts, and Spring picks by the Accept
	 * header. For example, Accept: application/zip or application/csv reaches this method, while
	 * Accept: application/json reaches apiPostProducts.
	 */
	@PostMapping(produces = {"application/csv;charset=UTF-8", "application/zip", "text/plain;charset=UTF-8" })
	public Object apiGetProduct(@PathVariable String uuid, @RequestBody JsonNode jbody) throws WebBaseException {
		return srApiService.runOnApi(uuid, jbody, this.session,
				(srApi) -> {
					// Both module checks must pass. Either one failing returns the same string
					// refusal, so the response does not reveal which permission was missing.
					if (!srApi.checkPermission(ModuleEnum.pre_sales)) {
						return SroApiUtils.buildStringResponse("operation not permitted");
					}
					if (!srApi.checkPermission(ModuleEnum.export_products)) {
						return SroApiUtils.buildStringResponse("operation not permitted");
					}
					return productApiService.apiGetProduct(jbody, srApi);
				});
	}

	/**
	 * update products fields
	 */
	@PatchMapping(produces = { "application/json;charset=UTF-8", "text/html; charset=utf-8"})
	public Object apiPatchProducts(@PathVariable String uuid, @RequestBody JsonNode jbody) throws WebBaseException {
		return srApiService.runOnApi(uuid, jbody, this.session,
				(srApi) -> {
					// PATCH refuses with an explicit 403, whereas the export handler above uses a
					// plain string response.
					if (!srApi.checkPermission(ModuleEnum.pre_sales)) {
						return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
					}
					if (!srApi.checkPermission(ModuleEnum.api_products)) {
						return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
					}
					// The service's return value is handed to the single-argument buildResponse,
					// instead of being split into status, headers and body as the library handlers
					// do.
					return SroApiUtils.buildResponse(productApiService.apiPatchProducts(jbody, srApi));
				});
	}

	  @PostMapping(produces = { "application/json;charset=UTF-8", "text/html; charset=utf-8"})
	  public Object apiPostProducts(@PathVariable String uuid, @RequestBody JsonNode jbody) throws WebBaseException {
	    return srApiService.runOnApi(uuid, jbody, this.session,
	        (srApi) -> {
	          if (!srApi.checkPermission(ModuleEnum.pre_sales)) {
	            return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
	          }
	          if (!srApi.checkPermission(ModuleEnum.api_products)) {
	            return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
	          }
	          // Same checks and wrapping as the PATCH handler; the only difference is that the
	          // body goes to apiPostProducts.
	          return SroApiUtils.buildResponse(productApiService.apiPostProducts(jbody, srApi));
	        });
	  }
}
