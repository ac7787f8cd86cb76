/*
 * Wraps a Billing_info's driver_info object so callers read and write its keys through the
 * Property enum instead of raw strings. The base DriverInfoWithHistory supplies the data node and
 * the om mapper. The constructor adds a serializer to om so a Billing_info nested in the data is
 * written as five summary fields. After changes, update serializes data with that mapper back into
 * the row's driver_info text.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Billing_info;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed access to the driver_info JSON of a Billing_info through Property keys.
 */
public class BillingInfoDriverInfo extends DriverInfoWithHistory<Billing_info> {

	private final static Logger logger = LoggerFactory.getLogger(BillingInfoDriverInfo.class);

	/**
	 * Stored keys are the strings given here, mixing camelCase and snake_case. Renaming a constant
	 * leaves existing data readable, but changing a string does not.
	 */
	public static enum Property {
		LAST_STATUS("lastStatus"),
		LAST_STATUS_DATE("lastStatusDate"),
		DRIVER_NAME("driver_name"),
		CREATE_DOC_REQUEST("create_doc_request"),
		CREATE_DOC_RESPONSE("create_doc_response"),
		CREATE_DOC_DATE("create_doc_date"),
		SEND_EMAIL_RES("send_email_res"),
		SEND_EINVOICE_RES("send_einvoice_res");

		private String key;

		private Property(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Builds the wrapper on the row's current driver_info node.
	 */
	public BillingInfoDriverInfo(Billing_info billingInfo) {
		this(billingInfo.getDriver_info());
	}

	public BillingInfoDriverInfo(ObjectNode driverInfo) {
		super(driverInfo);

		// A Billing_info in a history entry is written as a small object, not with its whole
		// driver_info (which holds the history itself).
		SimpleModule module = new SimpleModule();
		// Writes document id, type, status and message fields. Leaving out driver_info keeps the
		// nested history from being serialized inside itself.
		module.addSerializer(Billing_info.class, new JsonSerializer<Billing_info>() {
			@Override
			public void serialize(Billing_info value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
				ObjectNode node = JsonNodeFactory.instance.objectNode();
				node.put("document_id", value.getDocument_id());
				node.put("document_type", value.getDocument_type());
				node.put("status", value.getStatus());
				node.put("message_class", value.getMessage_class());
				node.put("message_content", value.getMessage_content());
				gen.writeObject(node);
			}
		});
		// Registered on om, so it applies to every later write through this instance, update
		// included.
		om.registerModule(module);
	}

	public <T> T getProperty(Property prop, T value) {
		return super.getProperty(prop.getKey(), value);
	}

	public <T> void setProperty(Property prop, T value) {
		super.setProperty(prop.getKey(), value);
	}

	public boolean hasProperty(Property prop) {
		return super.hasNonNull(prop.getKey());
	}

	/**
	 * Removes the key from data directly; the row's driver_info text is unchanged until update
	 * runs.
	 */
	public void removeProperty(Property prop) {
		super.data.remove(prop.getKey());
	}

	/**
	 * Writes the data back into info as a JSON string; on failure it only logs.
	 */
	public void update(Billing_info info) {
		try {
			// Uses om with the custom serializer, so any Billing_info stored inside data is
			// written in its short form.
			info.setDriver_info(om.writeValueAsString(data));
		} catch (Exception ex) {
			// On failure info keeps its previous driver_info and the caller gets no exception.
			logger.error("Unable to update Billing_info.driver_info {}: {} ", info.getId(), this.data);
		}
	}
}
