/*
 * Exposes the driver_info JSON of a supplier order row through fixed property keys, namely the
 * Property enum names. It is layered on the generic accessors and the data tree of
 * DriverInfoWithHistory. Callers change data through the setters and removers, then call update to
 * write the serialized tree back into the Order_row_supplier entity.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Order_row_supplier;

import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderRowSupplierDriverInfo extends DriverInfoWithHistory<Order_row_supplier> {

	private static final Logger logger = LoggerFactory.getLogger(OrderRowSupplierDriverInfo.class);

	public static enum Property {
		document_id, refNumbers
	}

	public OrderRowSupplierDriverInfo(ObjectNode driverInfo) {
		super(driverInfo);
	}

	public void setProperty(Property prop, JsonNode jsonNode) {
		setProperty(prop.toString(), jsonNode);
	}

	public void setProperty(Property prop, String value) {
		setProperty(prop.toString(), value);
	}

	public void setProperty(Property prop, Long value) {
		setProperty(prop.toString(), value);
	}

	public void setProperty(Property prop, Integer value) {
		setProperty(prop.toString(), value);
	}

	/**
	 * Missing or null keys read as an empty string, because path yields a missing node and asText
	 * falls back to the given default.
	 */
	public String getPropertyAsString(Property property) {
		return data.path(property.toString()).asText("");
	}

	public JsonNode getProperty(Property property, JsonNode value) {
		return getProperty(property.toString(), value);
	}

	public void remove(Property property) {
		data.remove(property.toString());
	}

	public void removeProperties(Set<Property> properties) {
		// Removes all the named keys in one call; names absent from data are ignored.
		data.remove(properties.stream().map(Object::toString).collect(Collectors.toSet()));
	}

	public void update(Order_row_supplier ohs) {
		try {
			// If serialization fails, the entity's driver_info keeps its old value; the error is
			// only logged, not rethrown.
			ohs.setDriver_info(om.writeValueAsString(data));
		} catch (Exception ex) {
			logger.error("Unable to update Order_row_supplier.driver_info {}: {} ", ohs.getId(), data);
		}
	}


}
