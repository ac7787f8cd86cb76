/*
 * Offers two POST endpoints under a uuid path: one updates order statuses from a list of
 * SroApiOrderStatus, and one fetches orders using a JSON body. Both pass the uuid, body and
 * session to SrApiService.runOnApi. Inside the lambda they require the post_sales module
 * permission before delegating to OrderApiService. Whatever the service returns becomes the
 * response unchanged, with no SroApiResult unpacking.
 */
package com.veldeza.company.ws.api.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.api.dto.SroApiOrderStatus;
import com.veldeza.company.ws.api.service.OrderApiService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/order/{uuid}")
public class OrderApiController {

	private static final Logger logger = LoggerFactory.getLogger(OrderApiController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private SrApiService srApiService;

	@Autowired @Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	@Autowired
	private OrderApiService orderApiService;

	@PostMapping(value = "/status", produces = {"application/json;charset=UTF-8", "text/plain;charset=UTF-8"})
	public Object apiUpdateOrdersStatus(@PathVariable String uuid, @RequestBody List<SroApiOrderStatus> jbody) throws WebBaseException {
		return srApiService.runOnApi(uuid, jbody, this.session,
				(srApi) -> {
					if (!srApi.checkPermission(ModuleEnum.post_sales)) {
						// The refusal comes from buildStringResponse with no status argument,
						// unlike the explicit FORBIDDEN responses built by the library and product
						// patch handlers.
						return SroApiUtils.buildStringResponse("operation not permitted");
					}
					return orderApiService.apiUpdateOrdersStatus(jbody, srApi);
				});
	}


	/**
	 * This handler maps to the bare base path and can produce either CSV or JSON, chosen by the
	 * request's Accept header. The JSON body is passed untouched to the JsonNode overload of
	 * apiGetOrders.
	 */
	@PostMapping(produces = {"application/csv;charset=UTF-8", "application/json;charset=UTF-8"})
	public Object apiGetOrders(@PathVariable String uuid, @RequestBody JsonNode jbody) throws WebBaseException {
		return srApiService.runOnApi(uuid, jbody, this.session,
				(srApi) -> {
					if (!srApi.checkPermission(ModuleEnum.post_sales)) {
						return SroApiUtils.buildStringResponse("operation not permitted");
					}
					return orderApiService.apiGetOrders(jbody, srApi);
				});
	}
}
