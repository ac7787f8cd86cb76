/*
 * Serves the version 2 library product lookup two ways: a GET with query parameters and a POST
 * with a JSON body, both declared as needing read scope on products. There is no uuid path
 * variable and no module permission check. Each handler builds a RunOnApiParams with the session,
 * the calling class and method name, and a lambda, then hands it to the api_v2_service
 * SrApiService. The lambda turns the SroApiResult from LibraryApiService into a response.
 * Exceptions do not propagate: an SrApiException becomes a response built from that exception, and
 * any other exception becomes a 500.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.sro_api.dto.SroApiLibraryProductParams;
import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.company.ws.api.service.LibraryApiService;
import com.veldeza.company.ws.api.service.SroApiResult;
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/library")
public class LibraryApiV2Controller {

	private static final Logger logger = LoggerFactory.getLogger(LibraryApiV2Controller.class.getName());

	@Autowired
	private SessionManager session;

	/**
	 * The qualifier selects the SrApiService bean registered under this name instead of resolving
	 * it by type alone.
	 */
	@Autowired @Qualifier("api_v2_service")
	private SrApiService srApiService;

	@Autowired
	private LibraryApiService libraryApiService;

	@ApiScopes({@ApiScope(resource = SroApiScopeResourceEnum.products, levels= {SroApiScopeLevelEnum.read} )})
	@GetMapping("/product")
	public Object apiLibraryProduct(@RequestParam Map<String, Object> mapParams) throws WebBaseException {
		try {
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(this.session).withCallingClassAndMethod(this.getClass(), "apiLibraryProduct")
					.withFunction((srApi) -> {
						// A new mapper is created per request with Jackson's default settings, not
						// any mapper configured elsewhere in the application. If convertValue
						// cannot map the parameters it throws IllegalArgumentException; if
						// runOnApi lets that through, the generic catch below answers with a 500.
						ObjectMapper mapper = new ObjectMapper();
						SroApiLibraryProductParams params = mapper.convertValue(mapParams, SroApiLibraryProductParams.class);
						SroApiResult result = libraryApiService.apiLibraryProduct(params, srApi);
						return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
					});
			return srApiService.runOnApi(runOnApiParams);
		}catch (SrApiException sae) {
			logger.error("error for apiLibraryProduct: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiLibraryProduct: {}", e.getMessage(), e);
			// The exception message is appended to the body, so an exception with no message
			// produces "Unexpected error: null".
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	@ApiScopes({@ApiScope(resource = SroApiScopeResourceEnum.products, levels= {SroApiScopeLevelEnum.read} )})
	@PostMapping("/product")
	public Object apiLibraryProductPost(@RequestBody JsonNode jbody) throws WebBaseException {
		try {
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(this.session).withCallingClassAndMethod(this.getClass(), "apiLibraryProductPost")
					.withFunction((srApi) -> {
						SroApiResult result = libraryApiService.apiLibraryProduct(jbody, srApi);
						return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
					});
			return srApiService.runOnApi(runOnApiParams);
		}catch (SrApiException sae) {
			logger.error("error for apiLibraryProduct: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiLibraryProduct: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}
}
