/*
 * Provides admin-only REST tools under /devtools for reading and saving channel courier mappings,
 * triggering a channel shipping save, and fetching single records by kind and id. Each handler
 * checks login and then admin rights, using isAdmin(true) for the channel endpoints and isAdmin()
 * for record lookup. The work itself is done by DevToolsService, plus CourierService for the full
 * courier list. The channel endpoints report failures as WebBaseException with HTTP 200, while
 * getObjectInfo uses real error statuses.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.company.ws.dto.DevToolsDto;
import com.veldeza.company.ws.service.CourierService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.service.DevToolsService;
import com.veldeza.webcommon.WebCommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/devtools")
public class DevToolsController {

	private static final Logger logger = LoggerFactory.getLogger(DevToolsController.class);

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private DevToolsService devToolsService;

	@Autowired
	private CourierService courierService;

	/**
	 * Returns one JSON object holding two arrays: map_couriers, from the channel's courier
	 * mapping, and ch_couriers, every courier known to CourierService.
	 */
	@GetMapping("/channel_couriers/{channel_id}")
	public ResponseEntity<Response> downloadChannelCouriers(@PathVariable Long channel_id) throws WebBaseException {
		Response res = new Response();

		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.isAdmin(true)) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					ObjectNode node = mapper.createObjectNode();
					// convertValue to ArrayNode requires the service result to serialize as a JSON
					// array; otherwise Jackson throws IllegalArgumentException, which is not a
					// BaseException and passes this catch.
					node.set("map_couriers", (JsonNode) mapper.convertValue(devToolsService.mapChannelCouriers(channel_id), ArrayNode.class));
					node.set("ch_couriers", (JsonNode) mapper.convertValue(courierService.getAllCouriers(), ArrayNode.class));
					res.setRoot(node);

					res.setSuccess(true);

				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);

				}
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Saves the courier mapping in devToolsDto for channel_id, which arrives as a query parameter
	 * rather than a path segment.
	 */
	@PutMapping("/channel_couriers")
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public Object saveChannelCouriers(@RequestParam(value = "channel_id") Long channel_id,
			@RequestBody DevToolsDto devToolsDto) throws WebBaseException {
		Response res = new Response();

		res.setSuccess(false);
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.isAdmin(true)) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		try {
			devToolsService.saveChannelCouriers(channel_id, devToolsDto);
			res.setSuccess(true);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "SAVE_CHANNEL_COURIERS", "sr_company_ws.error.generic",
					e instanceof BaseException ? ((BaseException) e).getOriginalMessage() : e.getLocalizedMessage());
		}
		return new ResponseEntity<Response>(res, HttpStatus.OK);

	}

	@GetMapping("/channel_shippings/{channel_id}")
	public ResponseEntity<Response> downloadChannelShippings(@PathVariable Long channel_id) throws WebBaseException {
		Response res = new Response();

		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.isAdmin(true)) {
				try {
					devToolsService.saveChannelShippings(channel_id);
					res.setSuccess(true);

				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);

				}
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Looks up one record by kind, with shipping_info, order_head_supplier and billing_info each
	 * mapped to its own service call. An unknown object_type hits the default branch, which leaves
	 * root unset but still reports success.
	 */
	@GetMapping("/{object_type}/{id}")
	public ResponseEntity<Response> getObjectInfo(@PathVariable String object_type, @PathVariable Long id) throws WebBaseException {
		Response res = new Response();

		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.isAdmin()) {
				try {
					switch (object_type) {
						case "shipping_info":
							res.setRoot(devToolsService.getShippingInfo(id));
							break;
						case "order_head_supplier":
							res.setRoot(devToolsService.getOrderHeadSupplier(id));
							break;
						case "billing_info":
							res.setRoot(devToolsService.getBillingInfo(id));
							break;
						default:
							break;
					}
					res.setSuccess(true);

				} catch (BaseException e) {
					// Unlike the other handlers, failures here carry real statuses: 500 for
					// service errors, 401 for a caller without admin rights and 403 for one not
					// logged in.
					throw new WebBaseException(HttpStatus.INTERNAL_SERVER_ERROR, e);

				}
				return new ResponseEntity<>(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.UNAUTHORIZED, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.FORBIDDEN, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}
	
}
