/*
 * Applies one field value to every order selected by a pagination filter and reports what was
 * touched. modifyOrdersValue loads the matching order ids, converts the DTO's string value
 * according to its declared type, and sends that single named column to OrderDAO's row or head
 * update. It returns the ids and the update count as JSON.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.dto.ModifyValueDto;
import com.veldeza.company.ws.view.OrderView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class OrdersService {

	@Autowired
	private OrderDAO orderDAO;

	public ObjectNode modifyOrdersValue(ModifyValueDto dto, Pagination pagination) throws Exception {
		ObjectNode ret = JsonNodeFactory.instance.objectNode();
		
		MapSqlParameterSource values = new MapSqlParameterSource();
		// Only the "id" column is fetched. The ids are listed in orders_modified before the update
		// runs, so the list reflects the selection, not the count returned by the update.
		List<OrderView> ohs = orderDAO.getOrdersFast(pagination, Arrays.asList(new String[]{ "id" }));
		List<Long> ids = ohs.stream().map(Order_head::getId).collect(Collectors.toList());
		ArrayNode aIds = ret.putArray("orders_modified");
		ids.forEach(aIds::add);
		
		// For "boolean", only a case-insensitive "true" gives 1; any other value, including null,
		// gives 0. For "numeric", "12.5" becomes 12.5. A "datetime" value must match the ISO
		// pattern without a zone. Any other type adds no value.
		switch (dto.getType()) {
			case "boolean":
				values.addValue(dto.getName(), (dto.getValue() != null && Boolean.TRUE.equals(Boolean.valueOf(dto.getValue()))) ? 1 : 0);
				break;
			case "string":
			case "text":
				values.addValue(dto.getName(), dto.getValue());
				break;
			case "numeric":
				values.addValue(dto.getName(), Double.valueOf(dto.getValue()));
				break;
			case "datetime":
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				values.addValue(dto.getName(), sdf.parse(dto.getValue()));
				break;
		}
		
		// Only the exact, case-sensitive "order_row" updates row fields. Any other table name
		// updates head fields.
		if("order_row".compareTo(dto.getTable()) == 0) {
			ret.put("records_modified_count", orderDAO.updateRowFields(ids, values, pagination));
		}else {
			ret.put("records_modified_count", orderDAO.updateHeadFields(ids, values, pagination));
		}
		
		return ret;
	}
}
