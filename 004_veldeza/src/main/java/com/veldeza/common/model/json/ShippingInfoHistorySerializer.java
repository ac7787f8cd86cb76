/*
 * Writes a Shipping_info as one flat JSON object holding code, tracking, status, pending, the
 * message content cut to at most 512 characters, and the four dates as UTC strings. Each date is
 * written only when it is set. The object is built in memory as an ObjectNode first, then handed
 * to the generator in a single writeObject call.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Shipping_info;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class ShippingInfoHistorySerializer extends JsonSerializer<Shipping_info> {
	
	/**
	 * Each new instance sets UTC again on the single static formatter. The lock keeps this from
	 * overlapping a format call running in another thread.
	 */
	public ShippingInfoHistorySerializer() {
		super();

		synchronized (sdf) {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}
	/**
	 * All instances and threads share this formatter. SimpleDateFormat keeps mutable state, so
	 * every use goes through synchronized(sdf). The quoted Z is literal text, so it matches the
	 * real zone only because the zone is set to UTC.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	@Override
	public void serialize(Shipping_info value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		
		node.put("code", value.getCode());
		node.put("tracking", value.getTracking());
		// A null date is left out of the object entirely rather than written as null.
		synchronized (sdf) {
			if(value.getDate_request() != null) {
				node.put("date_request",sdf.format(value.getDate_request()));
			}
			if(value.getDate_accept() != null) {
				node.put("date_accept",sdf.format(value.getDate_accept()));
			}
			if(value.getDate_pick() != null) {
				node.put("date_pick",sdf.format(value.getDate_pick()));
			}
			if(value.getDate_cancel() != null) {
				node.put("date_cancel",sdf.format(value.getDate_cancel()));
			}
		}
		node.put("tracking", value.getTracking());
		node.put("status", value.getStatus());
		node.put("pending",value.getPending());
		String msg = value.getMessage_content();
        // isNotBlank also covers null, and put then stores a JSON null. For example, a
        // 600-character message keeps only its first 512 characters.
        if(StringUtils.isNotBlank(msg) && msg.length() > 512) {
        	msg = msg.substring(0,512);
        }
		node.put("message_content", msg);
		gen.writeObject(node);
	}

}
