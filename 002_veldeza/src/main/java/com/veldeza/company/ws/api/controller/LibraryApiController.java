/*
 * Exposes one POST endpoint that passes the path uuid, the JSON body and the session to
 * SrApiService.runOnApi, together with a lambda that receives an SrApi. The lambda checks the
 * pre_sales module permission and returns a 403 response if it is missing. Otherwise it calls
 * LibraryApiService with the body and rebuilds the response from the status, headers and body of
 * the SroApiResult it returns.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.api.service.LibraryApiService;
import com.veldeza.company.ws.api.service.SroApiResult;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/library")
public class LibraryApiController {

	private static final Logger logger = LoggerFactory.getLogger(LibraryApiController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private SrApiService srApiService;

	@Autowired
	private LibraryApiService libraryApiService;

	@PostMapping("/product/{uuid}")
	public Object apiLibraryProduct(@PathVariable String uuid, @RequestBody JsonNode jbody) throws WebBaseException {
		return srApiService.runOnApi(uuid, jbody, this.session,
				(srApi) -> {
					// The permission check comes before the service call, so a caller without
					// pre_sales never reaches LibraryApiService and gets the fixed refusal text
					// instead.
					if (!srApi.checkPermission(ModuleEnum.pre_sales)) {
						return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
					}
					SroApiResult result = libraryApiService.apiLibraryProduct(jbody, srApi);
					return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
				});
	}
}
