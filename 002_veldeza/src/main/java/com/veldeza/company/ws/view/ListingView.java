/*
 * Extends the listing record with display fields for shop, marketplace, credential and channel,
 * shop rule ids, skip flags for the insert, update and close actions, and a JSON message array.
 * translateOrEscape rewrites the inherited message content in place: a structured JSON message
 * becomes translated text, and anything else is HTML-escaped.
 */
package com.veldeza.company.ws.view;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

public class ListingView extends Listing {

	private String shopName;
	/**
	 * Shadows the catalog value, because the overridden getCatalog and setCatalog use only this
	 * field.
	 */
	private Long catalog;
	/**
	 * Starts as an empty map, so the getter returns non-null unless a caller sets null.
	 */
	private HashMap<String, List<Long>> shopRules = new HashMap<>();
	private boolean hasB2BMarkupRule = false;
	
	private String listing;
	private ArrayNode message_content_json = null;
	
	private String marketplace_name;
	private String credential_identifier;
	private String channel_country;
	
	private boolean skipActionInsert;
	private boolean skipActionUpdate;
	private boolean skipActionClose;
	
	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	@Override
	public Long getCatalog() {
		return catalog;
	}

	@Override
	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public HashMap<String, List<Long>> getShopRules() {
		return shopRules;
	}

	public void setShopRules(HashMap<String, List<Long>> shopRules) {
		this.shopRules = shopRules;
	}

	public boolean getHasB2BMarkupRule() {
		return hasB2BMarkupRule;
	}

	public void setHasB2BMarkupRule(boolean hasB2BMarkupRule) {
		this.hasB2BMarkupRule = hasB2BMarkupRule;
	}

	public String getListing() {
		return listing;
	}

	public void setListing(String listing) {
		this.listing = listing;
	}

	public String getMarketplace_name() {
		return marketplace_name;
	}

	public void setMarketplace_name(String marketplace_name) {
		this.marketplace_name = marketplace_name;
	}

	public String getCredential_identifier() {
		return credential_identifier;
	}

	public void setCredential_identifier(String credential_identifier) {
		this.credential_identifier = credential_identifier;
	}

	public String getChannel_country() {
		return channel_country;
	}

	public void setChannel_country(String channel_country) {
		this.channel_country = channel_country;
	}

	public ArrayNode getMessage_content_json() {
		return message_content_json;
	}

	public void setMessage_content_json(ArrayNode message_content_json) {
		this.message_content_json = message_content_json;
	}

	/**
	 * Parses only messages that start with "{", reading object_key, object_context and
	 * object_data. For example, the key "Missing _sku_ in _shop_" becomes "Missing {_sku_} in
	 * {_shop_}" before translate fills in those placeholders from object_data. A parse error or a
	 * missing key throws, and the raw message is then HTML-escaped like any non-JSON text. Calling
	 * the method twice escapes already escaped text again.
	 */
	public void translateOrEscape(WebCommonUtils commonUtils) {
		String message = this.getMessage_content();
		if ( message != null && message.startsWith("{") ) { // quindi e' un oggetto ma meglio fare il check con l'objectMapper
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // prende solo le proprietà che servono
				JsonNode jsonMessage = mapper.readValue(message, JsonNode.class);
				if ( jsonMessage != null ) {					
					HashMap<String, Object> data = mapper.convertValue( jsonMessage.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
					this.setMessage_content(
						commonUtils.translate(jsonMessage.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_","{_$1_}"),
						jsonMessage.get("object_context").asText(), data)
					);
				}
			}
			catch (Exception e1) {
				this.setMessage_content( 
					StringEscapeUtils.ESCAPE_HTML4.translate(message)
				);
			}
		}
		else {
			this.setMessage_content( 
				StringEscapeUtils.ESCAPE_HTML4.translate(message)
			);
		}
	}

	public boolean isSkipActionInsert() {
		return skipActionInsert;
	}

	public void setSkipActionInsert(boolean shipActionInsert) {
		this.skipActionInsert = shipActionInsert;
	}

	public boolean isSkipActionUpdate() {
		return skipActionUpdate;
	}

	public void setSkipActionUpdate(boolean shipActionUpdate) {
		this.skipActionUpdate = shipActionUpdate;
	}

	public boolean isSkipActionClose() {
		return skipActionClose;
	}

	public void setSkipActionClose(boolean shipActionClose) {
		this.skipActionClose = shipActionClose;
	}
	
}
