/*
 * Handles API requests on orders. Reads go to ExportApiService: v2 parameters are first converted
 * into the JsonNode body that v1 uses. Status updates run inside one company transaction in two
 * passes. The first pass saves the fields sent for each order, applies custom-marketplace statuses
 * at once, and groups the allowed marketplace changes by shop and status. The second pass creates
 * one upload request per group and links its orders to it. Every problem found is collected into a
 * single 200 reply.
 */
package com.veldeza.company.ws.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.company.ws.api.controller.SroApiUtils;
import com.veldeza.company.ws.api.dto.SroApiGetOrderParams;
import com.veldeza.company.ws.api.dto.SroApiOrderStatus;
import com.veldeza.company.ws.api.dto.SroApiResponse;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.SrApi;
import com.veldeza.ws.core.WebCommonCore;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Orders through the public API: export (read) and status/shipping updates. Status changes of
 * marketplace orders are queued as order upload requests, one per shop and status, as the back
 * office does; orders of the custom marketplace change at once.
 */
@Service
public class OrderApiService {

	/**
	 * Used to turn the v2 parameter objects into JsonNode bodies.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private ExportApiService exportApiService;

	@Autowired
	private OrderDAO orderDAO;

	@Autowired
	private ShopDAO shopDAO;

	@Autowired
	private CredentialDAO credentialDAO;

	@Autowired
	private WebCommonCore webCommonCore;

	/**
	 * v1 filter body, streamed into the response as JSON or CSV; null once written.
	 */
	public Object apiGetOrders(JsonNode jbody, SrApi srApi) throws WebBaseException {
		return exportApiService._exportOrders(jbody, srApi);
	}

	/**
	 * v2 parameters carry the same snake_case keys as the v1 body.
	 */
	public Object apiGetOrders(SroApiGetOrderParams params, SrApi srApi) throws WebBaseException {
		// The params bean becomes a JSON tree whose property names are the keys that the v1 export
		// reads.
		return exportApiService._exportOrders(mapper.valueToTree(params), srApi);
	}

	/**
	 * Shipping data sent (courier, courier code, tracking, tracking url, shipping note, payment
	 * date) is saved on the order; a status is applied or queued when the transition is allowed
	 * and no earlier request is pending. Answers 200 with the per-order errors, if any.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object apiUpdateOrdersStatus(List<SroApiOrderStatus> statuses, SrApi srApi) {
		Company company = srApi.getContextData().getCompany();
		List<String> errors = new ArrayList<>();
		// shop -> status -> orders to queue
		Map<Long, Map<String, List<OrderView>>> toQueue = new LinkedHashMap<>();
		int updated = 0;
		for (SroApiOrderStatus s : statuses) {
			// A missing id is reported as "order null not found" and the rest of the list is still
			// processed.
			OrderView order = s.getId() == null ? null : orderDAO.getOrder(s.getId(), null);
			if (order == null) {
				errors.add("order " + s.getId() + " not found");
				continue;
			}
			// Lists the columns to write; only fields that were sent get added, so upsertOrder
			// changes nothing else.
			List<String> projections = new ArrayList<>();
			if (s.getCourier() != null) {
				order.setCourier(s.getCourier());
				projections.add("courier");
			}
			if (s.getCourierCode() != null) {
				order.setCourier_code(s.getCourierCode());
				projections.add("courier_code");
			}
			if (s.getTracking() != null) {
				order.setTracking(s.getTracking());
				projections.add("tracking");
			}
			if (s.getTrackingUrl() != null) {
				// An order with no courier info first gets an empty JSON object, so that the
				// tracking url key can be added to it.
				if (order.getCourier_info() == null) {
					order.setCourier_info("{}");
				}
				order.getCourier_info().put(Order_head.CourierInfoField.TRACKING_URL.getName(), s.getTrackingUrl());
				projections.add("courier_info");
			}
			if (s.getShippingNote() != null) {
				order.setShipping_note(s.getShippingNote());
				projections.add("shipping_note");
			}
			if (s.getPaymentDate() != null) {
				// The payment date has no zone, so it is read in the server's default time zone.
				order.setDate_payment(Date.from(s.getPaymentDate().atZone(ZoneId.systemDefault()).toInstant()));
				projections.add("date_payment");
			}
			String requested = s.getStatus() == null ? null : s.getStatus().getValue();
			// Requesting the status the order already has is ignored, and no error is reported.
			if (requested != null && !requested.equals(order.getStatus())) {
				// Custom marketplace orders change status directly and keep the previous one in
				// status_old; no request is queued.
				if ("custom".equalsIgnoreCase(order.getMarketplace_code())) {
					order.setStatus_old(order.getStatus());
					order.setStatus(requested);
					projections.add("status_old");
					projections.add("status");
				} else if (order.getRun_request() != null && order.getRun_request() > 0
						&& !"error".equalsIgnoreCase(order.getRunRequestExitCode())) {
					// A request counts as pending when run_request is positive and its exit code
					// is anything other than "error".
					errors.add("order " + order.getCode() + ": unable to change status due to a previous pending request");
				} else if (!canChangeStatus(order.getStatus(), requested)) {
					errors.add("order " + order.getCode() + ": status change from " + order.getStatus() + " to " + requested + " not allowed");
				} else {
					// Groups orders by shop and then by status, keeping input order. Example:
					// three orders of shop 4 going to sent and one going to cancelled produce two
					// requests.
					toQueue.computeIfAbsent(order.getShop(), k -> new LinkedHashMap<>())
							.computeIfAbsent(requested, k -> new ArrayList<>()).add(order);
				}
			}
			// Only orders with at least one change are saved, and modified is added to them.
			// Orders that are only queued are counted in the next pass, not here.
			if (!projections.isEmpty()) {
				order.setModified(new Date());
				projections.add("modified");
				orderDAO.upsertOrder(order, projections);
				updated++;
			}
		}

		int queued = 0;
		for (Map.Entry<Long, Map<String, List<OrderView>>> byShop : toQueue.entrySet()) {
			Shop shop = shopDAO.getShop(byShop.getKey());
			Credential credential = credentialDAO.getCredential(shop.getCredential(), null);
			// The account is the credential email; when the email is an empty string, the merchant
			// id is used instead.
			String account = !credential.getEmail().equals("") ? credential.getEmail() : credential.getMerchant_id();
			for (Map.Entry<String, List<OrderView>> byStatus : byShop.getValue().entrySet()) {
				List<Long> ids = byStatus.getValue().stream().map(Order_head::getId).toList();
				// The request type is "status." followed by the status, e.g. "status.sent", and it
				// covers all ids of the group.
				Run_request runRequest = webCommonCore.createOrdersUploadRequest(company, "status." + byStatus.getKey(), 0, ids,
						shop.getName(), account, srApi.getContextData().getAccountId());
				if (runRequest == null) {
					// The orders of a group that could not be queued keep their status, but the
					// field updates made in the first pass stay saved.
					errors.add("unable to queue status " + byStatus.getKey() + " for shop " + shop.getName() + " and orders " + ids);
					continue;
				}
				for (OrderView order : byStatus.getValue()) {
					// Each queued order is linked to its request; its status is set to the new
					// value right away and its status message is cleared.
					order.setRun_request(runRequest.getId());
					order.setStatus_old(order.getStatus());
					order.setStatus(byStatus.getKey());
					order.setStatus_message("");
					order.setModified(new Date());
					orderDAO.upsertOrder(order, List.of("run_request", "status_old", "status", "status_message", "modified"));
					queued++;
				}
			}
		}
		// Example: "3 orders updated, 2 status changes queued". When there are no errors the list
		// is null, so the reply omits it.
		SroApiResponse response = new SroApiResponse(
				"%d orders updated, %d status changes queued".formatted(updated, queued), errors.isEmpty() ? null : errors);
		return SroApiUtils.buildResponse(HttpStatus.OK, response);
	}

	/**
	 * Marketplace transitions: never back to standby, a sent order can't go back to accepted, a
	 * cancelled one stays cancelled.
	 */
	private static boolean canChangeStatus(String previous, String requested) {
		if (previous.equals(requested)) return true;
		// Checked in order: moving to standby is refused first, then sent to accepted, then any
		// move out of cancelled.
		if (requested.equals("standby")) return false;
		if (previous.equals("sent") && requested.equals("accepted")) return false;
		if (previous.equals("cancelled")) return false;
		return true;
	}
}
