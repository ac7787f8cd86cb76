/*
 * Serves version 2 order endpoints without a uuid in the path: a POST to /status, declared as
 * needing write scope on orders, and a GET, declared as needing read scope. Each builds a
 * RunOnApiParams with the session, the calling class and method name, and a lambda, then runs it
 * through the api_v2_service SrApiService. The lambda returns whatever OrderApiService returns,
 * unchanged. An SrApiException becomes a response built from that exception, and any other
 * exception becomes a 500 carrying its message.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.company.ws.api.dto.SroApiGetOrderParams;
import com.veldeza.company.ws.api.dto.SroApiOrderStatus;
import com.veldeza.company.ws.api.service.OrderApiService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.RunOnApiParams;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.webcommon.SrApiService;
import com.veldeza.ws.annotations.ApiScope;
import com.veldeza.ws.annotations.ApiScopes;

import java.util.List;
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
@RequestMapping("/api/v2/order")
public class OrderApiV2Controller {

	private static final Logger logger = LoggerFactory.getLogger(OrderApiV2Controller.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired @Qualifier("api_v2_service")
	private SrApiService srApiService;

	@Autowired
	private OrderApiService orderApiService;

	@ApiScopes({@ApiScope(resource = SroApiScopeResourceEnum.orders, levels= {SroApiScopeLevelEnum.write} )})
	@PostMapping(value = "/status", produces = {"application/json;charset=UTF-8", "text/plain;charset=UTF-8"})
	public Object apiUpdateOrdersStatus(@RequestBody List<SroApiOrderStatus> jbody) throws WebBaseException {
		try {
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(this.session).withBody(jbody).withCallingClassAndMethod(this.getClass(), "apiUpdateOrdersStatus")
					.withFunction((srApi) -> {
						return orderApiService.apiUpdateOrdersStatus(jbody, srApi);
					});
			return srApiService.runOnApi(runOnApiParams);
		}catch (SrApiException sae) {
			logger.error("error for apiUpdateOrdersStatus: {}", sae.getMessage(), sae);
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiUpdateOrdersStatus: {}", e.getMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

	@ApiScopes({@ApiScope(resource = SroApiScopeResourceEnum.orders, levels= {SroApiScopeLevelEnum.read} )})
	@GetMapping(produces = {"application/csv;charset=UTF-8", "application/json;charset=UTF-8"})
	public Object apiGetOrders(@RequestParam Map<String, Object> mapParams) throws WebBaseException {
		try {
			RunOnApiParams<Object> runOnApiParams = new RunOnApiParams<Object>()
					.withSession(this.session).withCallingClassAndMethod(this.getClass(), "apiGetOrders")
					.withFunction((srApi) -> {
						ObjectMapper mapper = new ObjectMapper();
						SroApiGetOrderParams requestParams = mapper.convertValue(mapParams, SroApiGetOrderParams.class);
						// This uses the typed-parameters overload of apiGetOrders, unlike the
						// unversioned controller, which passes a JsonNode.
						return orderApiService.apiGetOrders(requestParams, srApi);
					});
			return srApiService.runOnApi(runOnApiParams);
		}catch (SrApiException sae) {
			logger.error("error for apiGetOrders: {}", sae.getMessage(), sae);
			// The SrApiException branch comes first, so its status information is used; only other
			// exceptions fall through to the 500 branch.
			return SroApiUtils.buildResponse(sae);
		} catch (Exception e) {
			logger.error("Unexpected error in apiGetOrders: {}", e.getMessage(), e);
			// The message is concatenated directly, so an exception whose message is null yields
			// the body "Unexpected error: null".
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, "Unexpected error: " + e.getMessage());
		}
	}

}
