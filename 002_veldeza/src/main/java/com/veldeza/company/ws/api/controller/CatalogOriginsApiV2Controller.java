/*
 * Serves the version-two catalog origin endpoints, each requiring read level on the
 * catalog_suppliers scope. Every handler builds a RunOnApiParams holding the session, its class, a
 * method name and a callback. That callback calls one CatalogApiService method and turns its
 * SroApiResult into a response, and SrApiService.runOnApi runs it with an SrApi. Errors take two
 * paths: an SrApiException is logged and converted by its own buildResponse overload, and anything
 * else becomes a 500. Supplier-specific endpoints take a catalog id in the path, while the others
 * take a raw body query string.
 */
package com.veldeza.company.ws.api.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.company.ws.api.service.CatalogApiService;
import com.veldeza.company.ws.api.service.SroApiResult;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.RunOnApiParams;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.webcommon.SrApiService;
import com.veldeza.ws.annotations.ApiScope;
import com.veldeza.ws.annotations.ApiScopes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/origin")
public class CatalogOriginsApiV2Controller {

	/**
	 * One logger for every handler; the messages name the handler so entries can be told apart.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CatalogOriginsApiV2Controller.class.getName());

	/**
	 * The qualifier selects the bean named api_v2_service, and the field uses the raw type, which
	 * is why the rawtypes warning is suppressed.
	 */
	@SuppressWarnings("rawtypes")
	@Autowired
	@Qualifier("api_v2_service")
	private SrApiService srApiService;

	/**
	 * Passed into every RunOnApiParams so runOnApi can work with the current session.
	 */
	@Autowired
	private SessionManager session;

	@Autowired
	private CatalogApiService catalogApiService;


	/**
	 * idCatalog is bound as a Long, so a non-numeric path segment fails conversion before this
	 * method is entered.
	 */
	@GetMapping("/dimo/{idCatalog}")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read) })
	//@formatter:off
	public Object apiSupplierDimo(
			@PathVariable Long idCatalog			
			) throws WebBaseException {
		//@formatter:on

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiSupplierDimo")
					.withFunction((srApi) -> {
				// The SrApi supplied by runOnApi is handed to the service together with the
				// catalog id.
				SroApiResult result = catalogApiService.apiSupplierDimo(idCatalog,srApi);
				// Status, headers and body from the service result are copied into the response as
				// they are.
				return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			// The SrApiException overload of buildResponse converts it, instead of forcing a 500
			// as the generic branch does.
			logger.error("error for apiSupplierDimo: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiSupplierDimo: {}", e.getMessage(), e);
			// The message is appended to a fixed prefix; for example, "timeout" becomes
			// "Unexpected error: timeout", and a null message gives "Unexpected error: null".
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}
	
	
	
	/**
	 * Same flow as the dimo endpoint, delegating to the B2BHub service method.
	 */
	@GetMapping("/b2bhub/{idCatalog}")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read)
	})
	//@formatter:off
	public Object apiSupplierB2BHub(
			@PathVariable Long idCatalog			
			) throws WebBaseException {
		//@formatter:on

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiSupplierB2BHub")
					.withFunction((srApi) -> {
				SroApiResult result = catalogApiService.apiSupplierB2BHub(idCatalog,srApi);
				return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			logger.error("error for apiSupplierB2BHub: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiSupplierB2BHub: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	
	
	
	/**
	 * The extra type path segment is passed to the service as a plain string, with no check here.
	 */
	@GetMapping("/b2bires/{idCatalog}/{type}")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read) })
	//@formatter:off
	public Object apiSupplierB2Bires(
			@PathVariable Long idCatalog,
			@PathVariable String type
		) throws WebBaseException {
		//@formatter:on

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiSupplierB2Bires")
					.withFunction((srApi) -> {
				// Both path values and the SrApi reach the service; the result is unpacked as in
				// the other handlers.
				SroApiResult result = catalogApiService.apiSupplierB2Bires(idCatalog,type,srApi);
				return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			logger.error("error for apiSupplierB2Bires: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiSupplierB2Bires: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	
	
	
	
	/**
	 * The body query parameter is required, so a request without it is rejected before this method
	 * runs.
	 */
	@GetMapping("/supplier")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read) })
	//@formatter:off
	public Object apiSupplierOrigin(
			@RequestParam(value = "body", required = true) String body
		) throws WebBaseException {
		//@formatter:on

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiSupplierOrigin")
					.withFunction((srApi) -> {
				// Unlike the id-based endpoints, the raw query string is sent on to the service
				// with the SrApi.
				SroApiResult result = catalogApiService.apiSupplierOrigin(body,srApi);
				return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			logger.error("error for apiSupplierOrigin: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiSupplierOrigin: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	

	/**
	 * Same flow as the dimo endpoint, delegating to the Griffati service method.
	 */
	@GetMapping("/griffati/{idCatalog}")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read) })
	//@formatter:off
	public Object apiSupplierGriffati(
			@PathVariable Long idCatalog
		) throws WebBaseException {
		//@formatter:on

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiSupplierGriffati")
					.withFunction((srApi) -> {
				SroApiResult result = catalogApiService.apiSupplierGriffati(idCatalog,srApi);
				return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			logger.error("error for apiSupplierGriffati: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiSupplierGriffati: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	
	

	/**
	 * The method name registered in the params and the log texts below use the apiSupplierOrigin
	 * label, so search for that name when tracing requests to this endpoint.
	 */
	@GetMapping("/fattureincloud")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read) })
	public Object apiSupplierFattureInCloud(
			@RequestParam(value = "body", required = true) String body) throws WebBaseException {

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiSupplierOrigin")
					.withFunction((srApi) -> {
				// The callback ignores its SrApi argument and passes the whole getProductList
				// result to buildResponse.
				return SroApiUtils.buildResponse(catalogApiService.getProductList(body));
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			logger.error("error for apiSupplierOrigin: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiSupplierOrigin: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}



	/**
	 * As with fattureincloud, the callback does not use the SrApi, and only the body is passed to
	 * the service.
	 */
	@GetMapping("/marketplace")
	@ApiScopes({
			@ApiScope(resource = SroApiScopeResourceEnum.catalog_suppliers, levels = SroApiScopeLevelEnum.read) })
	public Object apiMarketplaceOrigin(@RequestParam(value = "body", required = true) String body) throws WebBaseException {

		try {
			//@formatter:off
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(session)
					.withCallingClassAndMethod(this.getClass(), "apiMarketplaceOrigin")
					.withFunction((srApi) -> {
				SroApiResult result = catalogApiService.apiMarketplaceOrigin(body);
				return SroApiUtils.buildResponse(result.getStatus(), result.getHeaders(), result.getBody());
			});
			//@formatter:on

			return srApiService.runOnApi(runOnApiParams);

		}catch(SrApiException sae) {
			logger.error("error for apiMarketplaceOrigin: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		}catch(Exception e) {
			logger.error("Unexpected error in apiMarketplaceOrigin: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	
	
}
