/*
 * Serves the v2 product API under /api/v2/product: a GET read plus PATCH and POST writes, each
 * tagged with a products scope. Every handler builds a RunOnApiParams holding the session, its own
 * class and method name and a lambda, then passes it to the "api_v2_service" SrApiService.
 * runOnApi calls the lambda with an SrApi, and the lambda hands off to ProductApiService. An
 * SrApiException escaping runOnApi becomes a response carrying that exception's status. Any other
 * exception becomes a 500 holding its message, and all responses are shaped by SroApiUtils.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.company.ws.api.dto.SroApiGetProductParams;
import com.veldeza.company.ws.api.service.ProductApiService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.RunOnApiParams;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.webcommon.SrApiService;
import com.veldeza.ws.annotations.ApiScope;
import com.veldeza.ws.annotations.ApiScopes;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/product")
public class ProductApiV2Controller {

	private static final Logger logger = LoggerFactory.getLogger(ProductApiV2Controller.class.getName());

	@Autowired
	private SessionManager session;
	
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;
	
	@Autowired
	@Qualifier("api_v2_service")
	private SrApiService srApiService;
	
	@Autowired
	private ProductApiService productApiService;
	
	/**
	 * Read endpoint that can answer as CSV, zip, plain text or JSON. All query parameters arrive
	 * as one map, so this method declares no fixed parameter names.
	 */
	@GetMapping( produces = {"application/csv;charset=UTF-8", "application/zip", "text/plain;charset=UTF-8", "application/json;charset=UTF-8" } )
	@ApiScopes(@ApiScope(resource = SroApiScopeResourceEnum.products, levels = SroApiScopeLevelEnum.read))
	public Object apiGetProduct(@RequestParam Map<String,Object> mapParams) throws WebBaseException {
		
		try {
			// The calling class and method name are given to runOnApi together with the session,
			// so it knows which handler is running the lambda.
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<>()
				.withSession(session)
				.withCallingClassAndMethod(this.getClass(), "apiGetProduct")
				.withFunction(srApi -> {
					// A fresh ObjectMapper is made on each call, with default settings and no
					// shared configuration.
					ObjectMapper mapper = new ObjectMapper();
					SroApiGetProductParams params;
					try {
						// A "body" parameter takes priority: its text is parsed as JSON and every
						// other query parameter is ignored. Without it, the whole map is bound
						// field by field, so ?body={...} and ?a=1&b=2 are two ways to send the
						// same parameters.
						if (mapParams.containsKey("body")) {
							String bodyParam = String.valueOf(mapParams.get("body"));
							params = mapper.readValue(bodyParam, SroApiGetProductParams.class);
						} else {
							params = mapper.convertValue(mapParams, SroApiGetProductParams.class);
						}
					} catch (Exception ex) {
						// A parse or bind failure is returned from the lambda as a 400 response
						// that carries the parser's message, rather than thrown.
						return SroApiUtils.buildResponse(HttpStatus.BAD_REQUEST, "Invalid 'body' param format: " + ex.getLocalizedMessage());
					}
					// The service receives the bound parameters and the SrApi that runOnApi
					// supplied, and its return value is passed back unchanged as the endpoint's
					// result.
					return productApiService.apiGetProduct(params, srApi);
				});
			return srApiService.runOnApi(runOnApiParams);
		} catch (SrApiException sae) {
			logger.error("error for apiGetProduct: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiGetProduct: {}", e.getMessage(), e);
			// Any other failure is reported as a 500 whose text includes the exception message.
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}
	
	/**
	 * Partial-update endpoint that requires products write scope. The request body must be JSON
	 * and is bound as a tree, with no fixed DTO.
	 */
	@PatchMapping(produces = {"application/json;charset=UTF-8", "text/html; charset=utf-8"} )
	@ApiScopes(@ApiScope(resource = SroApiScopeResourceEnum.products, levels = SroApiScopeLevelEnum.write))
	public Object apiPatchProducts(@RequestBody JsonNode jbody) throws WebBaseException {
		try {
			// The body is given to runOnApi through withBody, and the lambda also captures it
			// directly to pass to the service.
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<>()
				.withSession(session)
				.withCallingClassAndMethod(this.getClass(), "apiPatchProducts")
				.withBody(jbody)
				.withFunction(srApi -> {
					// The service's result is turned into a JSON response by
					// SroApiUtils.buildResponse.
					return SroApiUtils.buildResponse(productApiService.apiPatchProducts(jbody, srApi));
				});
			return srApiService.runOnApi(runOnApiParams);
			
		}catch (SrApiException sae)
		{
			logger.error("error for apiPatchProducts: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiPatchProducts: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}	
	}
	
	/**
	 * Create endpoint on the same base path as PATCH. It follows the same flow, but calls
	 * apiPostProducts instead.
	 */
	@PostMapping(path= {}, produces = {"application/json;charset=UTF-8", "text/html; charset=utf-8"} )
	@ApiScopes(@ApiScope(resource = SroApiScopeResourceEnum.products, levels = SroApiScopeLevelEnum.write))
	public Object apiPostProducts(@RequestBody JsonNode jbody) throws WebBaseException {
		try {
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<>()
				.withSession(session)
				.withCallingClassAndMethod(this.getClass(), "apiPostProducts")
				.withBody(jbody)
				.withFunction(srApi -> {
					return SroApiUtils.buildResponse(productApiService.apiPostProducts(jbody, srApi));
				});
			return srApiService.runOnApi(runOnApiParams);
		}catch (SrApiException sae){
			logger.error("error for apiPostProducts: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiPostProducts: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}
}
