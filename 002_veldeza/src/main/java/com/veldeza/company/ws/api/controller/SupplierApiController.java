/*
 * Serves supplier endpoints under /api/supplier, each keyed by a uuid path segment. Each one calls
 * SrApiService.runOnApi with that uuid, a null second argument, the session and a lambda. The
 * lambda calls CatalogApiService and copies the returned SroApiResult's status, headers and body
 * into a response through SroApiUtils. The origin and griffati handlers first require the
 * post_sales module permission on the SrApi. The other three handlers make no permission check of
 * their own.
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/supplier")
public class SupplierApiController {
	private static final Logger logger = LoggerFactory.getLogger(SupplierApiController.class.getName());

	@Autowired
	private SrApiService srApiService;

	@Autowired
	private SessionManager session;

	@Autowired
	private CatalogApiService catalogApiService;

	/**
	 * Catalog export for the supplier named in the path. idCatalog must parse as a Long, or Spring
	 * rejects the request.
	 */
	@GetMapping("/dimo/{uuid}/{idCatalog}")
	public Object apiSupplierDimo(@PathVariable String uuid, @PathVariable Long idCatalog) throws WebBaseException {
		return srApiService.runOnApi(uuid, null, session, srApi -> {
			SroApiResult result = catalogApiService.apiSupplierDimo(idCatalog, srApi);
			return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
		});

	}

	/**
	 * Same flow as the dimo endpoint, but calls the B2BHub service method.
	 */
	@GetMapping("/b2bhub/{uuid}/{idCatalog}")
	public Object apiSupplierB2BHub(@PathVariable String uuid, @PathVariable Long idCatalog) throws WebBaseException {
		return srApiService.runOnApi(uuid, null, session, srApi -> {
			SroApiResult result = catalogApiService.apiSupplierB2BHub(idCatalog, srApi);
			return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
		});

	}

	/**
	 * The type path segment goes to the service unchecked, so any validation of it happens there.
	 */
	@GetMapping("/b2bires/{uuid}/{idCatalog}/{type}")
	public Object apiSupplierB2Bires(@PathVariable String uuid, @PathVariable Long idCatalog, @PathVariable String type)
			throws WebBaseException {
		return srApiService.runOnApi(uuid, null, session, srApi -> {

			SroApiResult result = catalogApiService.apiSupplierB2Bires(idCatalog, type, srApi);
			return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
		});
	}

	/**
	 * The required body query parameter is passed to the service as raw text and is not parsed
	 * here.
	 */
	@GetMapping("/origin/{uuid}")
	public Object apiSupplierOrigin(@PathVariable String uuid,
			@RequestParam(value = "body", required = true) String body) throws WebBaseException {
		return srApiService.runOnApi(uuid, null, session, srApi -> {
			// The permission check comes before the service call, so a caller without post_sales
			// gets a 403 and the service never runs.
			if(!srApi.checkPermission(ModuleEnum.post_sales))
				return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");   
			
			SroApiResult result = catalogApiService.apiSupplierOrigin(body, srApi);
			// The request id for the header is taken from the SrApi context data instead of the
			// MDC, which is why this call uses the overload that takes an explicit id.
			return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody(), srApi.getContextData().getRequestId());
		});
	}

	/**
	 * Protected by the same post_sales check as the origin endpoint, but the response id comes
	 * from the MDC through the three-argument overload.
	 */
	@GetMapping("/griffati/{uuid}/{idCatalog}")
	public Object apiSupplierGriffati(@PathVariable String uuid, @PathVariable Long idCatalog)
			throws WebBaseException {
		return srApiService.runOnApi(uuid, null, session, srApi -> {
			if(!srApi.checkPermission(ModuleEnum.post_sales))
				return SroApiUtils.buildResponse(HttpStatus.FORBIDDEN, "operation not permitted");   

			SroApiResult result = catalogApiService.apiSupplierGriffati(idCatalog, srApi);
			return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
		});
	}
}
