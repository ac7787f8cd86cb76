/*
 * Serves the v2 shop template reads under /api/v2/shop/template, where the caller is no longer
 * identified by a uuid in the path. Each handler needs shops read scope and packs the session, its
 * class and method name and a lambda into RunOnApiParams for the "api_v2_service" SrApiService.
 * The lambda calls ShopTemplateService and copies its SroApiResult's status, headers and body into
 * the response. An SrApiException becomes a response with that exception's status, and any other
 * exception becomes a 500 with its message.
 */
package com.veldeza.company.ws.api.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.company.ws.api.service.ShopTemplateService;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/shop/template")
public class ShopTemplateApiV2Controller {
	
	private static final Logger logger = LoggerFactory.getLogger(ShopTemplateApiV2Controller.class.getName());
	
	@Autowired
	private SessionManager session;
	
	/**
	 * The qualifier selects the v2 SrApiService bean, which runs RunOnApiParams and differs from
	 * the one injected without a qualifier in the unversioned controller.
	 */
	@Autowired
	@Qualifier("api_v2_service")
	private SrApiService srApiService;
	
	@Autowired
	private ShopTemplateService shopTemplateService;
	
	/**
	 * Returns the template for the required channel id. Spring rejects a request that lacks the
	 * channel parameter before the method body runs.
	 */
	@GetMapping( produces = { "application/json;charset=UTF-8" } )
	@ApiScopes(@ApiScope(resource = SroApiScopeResourceEnum.shops, levels = SroApiScopeLevelEnum.read))
	public Object apiGetShopTemplate( @RequestParam(value="channel", required = true) Long channel ) throws WebBaseException {
		try{
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<>()
				.withSession(session)
				.withCallingClassAndMethod(this.getClass(), "apiGetShopTemplate")
				.withFunction(srApi -> {
					// channel is captured by the lambda, and the service receives it together with
					// the SrApi that runOnApi provides.
					SroApiResult result = shopTemplateService.apiGetShopTemplate(channel, srApi);
					return SroApiUtils.buildResponse( result.getStatus(), result.getHeaders(), result.getBody() );
				});
			return srApiService.runOnApi(runOnApiParams);
			
		}catch (SrApiException sae)
		{
			// SrApiException is handled first so its HTTP status is kept, while other exceptions
			// fall through to the 500 branch.
			logger.error("error for apiGetShopTemplate: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiGetShopTemplate: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}
	
	/**
	 * Rules lookup for a shop catalog. It uses the same scope and error handling as the template
	 * read, keyed by the required shop_catalog parameter.
	 */
	@GetMapping( path="/rules", produces = { "application/json;charset=UTF-8" } )
	@ApiScopes(@ApiScope(resource = SroApiScopeResourceEnum.shops, levels = SroApiScopeLevelEnum.read))
	public Object apiGetShopTemplateRules( @RequestParam(value="shop_catalog", required = true) Long shop_catalog ) throws WebBaseException {
		try{
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<>()
				.withSession(session)
				.withCallingClassAndMethod(this.getClass(), "apiGetShopTemplateRules")
				.withFunction(srApi -> {
					// The service result is copied field by field, so the headers it sets reach
					// the client, along with the request id header added by SroApiUtils.
					SroApiResult result = shopTemplateService.apiGetShopTemplateRules(shop_catalog, srApi);
					return SroApiUtils.buildResponse( result.getStatus(), result.getHeaders(), result.getBody() );
				});
			return srApiService.runOnApi(runOnApiParams);
			
		}catch (SrApiException sae)
		{
			logger.error("error for apiGetShopTemplateRules: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiGetShopTemplateRules: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}
}
