/*
 * Serves unversioned shop template reads under /api/shop/template/{uuid}, where the uuid path
 * segment goes straight to SrApiService.runOnApi along with the session. Each lambda calls
 * ShopTemplateService and copies the returned SroApiResult's status, headers and body into a
 * response. These handlers carry no scope annotation and do no exception handling of their own.
 */
package com.veldeza.company.ws.api.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.api.service.ShopTemplateService;
import com.veldeza.company.ws.api.service.SroApiResult;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/shop/template/{uuid}")
public class ShopTemplateApiController {
	
	@Autowired
	private SessionManager session;
	
	@Autowired
	private SrApiService srApiService;
	
	@Autowired
	private ShopTemplateService shopTemplateService;
	
	/**
	 * channel is a required query parameter, so Spring rejects a request without it before this
	 * method runs.
	 */
	@GetMapping( produces = { "application/json;charset=UTF-8" } )
	public Object apiGetShopTemplate( @PathVariable String uuid, @RequestParam(value="channel", required = true) Long channel ) throws WebBaseException {
		
		// The lambda runs only through runOnApi, which gives it the SrApi used by the service.
		return srApiService.runOnApi( uuid, session, srApi -> {
			
			SroApiResult result = shopTemplateService.apiGetShopTemplate(channel, srApi);
			return SroApiUtils.buildResponse( result.getStatus(), result.getHeaders(), result.getBody() );
						
		} );

	}
	
	/**
	 * Rules lookup for a shop catalog. It takes the same path as the template read, keyed by the
	 * required shop_catalog parameter.
	 */
	@GetMapping( path="/rules", produces = { "application/json;charset=UTF-8" } )
	public Object apiGetShopTemplateRules( @PathVariable String uuid, @RequestParam(value="shop_catalog", required = true) Long shop_catalog ) throws WebBaseException {
		
		return srApiService.runOnApi( uuid, session, srApi -> {
			
			SroApiResult result = shopTemplateService.apiGetShopTemplateRules(shop_catalog, srApi);
			return SroApiUtils.buildResponse( result.getStatus(), result.getHeaders(), result.getBody() );
						
		} );

	}
	
	
}
