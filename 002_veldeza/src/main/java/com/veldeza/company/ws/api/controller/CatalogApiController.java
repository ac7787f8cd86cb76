/*
 * Runs catalog queries for a caller addressed by the UUID in the path. SrApiService.runOnApi
 * receives the UUID, the session and a callback, and calls that callback with the SrApi it
 * resolves. Each callback requires the post_sales module permission and answers 403 without
 * touching the service when it is missing. The raw body query parameter reaches CatalogApiService
 * unparsed.
 */
package com.veldeza.company.ws.api.controller;

import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.api.service.CatalogApiService;
import com.veldeza.company.ws.api.service.SroApiResult;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CatalogApiController {
	private static final Logger logger = LoggerFactory.getLogger(CatalogApiController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private SrApiService srApiService;

	@Autowired
	private CatalogApiService catalogApiService;

	@GetMapping("/api/fattureincloud/origin/{uuid}")
	public Object apiSupplierOrigin(@PathVariable String uuid,
			@RequestParam(value = "body", required = true) String body) throws WebBaseException {
		// Whatever the callback returns is returned unchanged as this endpoint's response object.
		Object res = srApiService.runOnApi(uuid, null, session, (srApi) -> {
			if (!srApi.checkPermission(ModuleEnum.post_sales)) {
				return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
			}

			// The service result goes to buildResponse whole, unlike the marketplace endpoint,
			// which unpacks it.
			return SroApiUtils.buildResponse(catalogApiService.getProductList(body));
		});

		return res;

	}

	@GetMapping("/api/marketplace/origin/{uuid}")
	public Object apiMarketplaceOrigin(@PathVariable String uuid,
			@RequestParam(value = "body", required = true) String body) throws WebBaseException {
		Object res = srApiService.runOnApi(uuid, null, session, (srApi) -> {
			if (!srApi.checkPermission(ModuleEnum.post_sales)) {
				return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");
			}

			SroApiResult result = catalogApiService.apiMarketplaceOrigin(body);
			// The upstream status, headers and body are copied into the response, so an upstream
			// error status reaches the client unchanged.
			return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
		});

		return res;

	}

}
