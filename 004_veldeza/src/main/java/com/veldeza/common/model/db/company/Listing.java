/*
 * Holds one listing record as a mutable bean: ids linking product, shop and catalog, status and
 * action strings, prices, rule references, six shipping-price and six additional-fee slots, and
 * three JSON payloads. The JSON payloads arrive as text through String setters and are parsed with
 * Jackson. Blank, literal "null" or unparsable input falls back to an empty array or object, and
 * each failure is logged with the listing id. Their getters create an empty node on first read, so
 * they never return null. Several string setters intern their argument, the message text is capped
 * at 65000 characters, and indexed accessors map a slot number from 1 to 6 onto the numbered
 * shipping and fee fields.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.NullIfNotALongDeserializer;
import com.veldeza.common.model.db.IListing;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Listing
		implements IListing, CompanyTable, WithIdAndModified {

	/**
	 * Shared by the JSON setters to report parse failures. Each message includes getId(), so if
	 * the id is set after the JSON fields, the log shows the default 0 instead of the row's id.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Listing.class);
	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// status constants ////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static final class STATUS {
		/**
		 * Values meant for the status field, whose default is the same text "none". setStatus does
		 * not check its argument against this list.
		 */
		public static final String NONE = "none";
		public static final String PENDING = "pending";
		public static final String WAITING = "waiting";
		public static final String DONE = "done";
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// action constants ////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static final class ACTION {
		/**
		 * Action names. The action field defaults to "none", while next_action defaults to the
		 * empty string rather than NONE.
		 */
		public static final String NONE = "none";
		public static final String INSERT = "insert";
		public static final String UPDATE = "update";
		public static final String CLOSE = "close";
		public static final String DELETE = "delete";
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// message class constants /////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static final class MESSAGE_CLASS {
		/**
		 * Severity names for message_class, which defaults to "none". No setter validates against
		 * them.
		 */
		public static final String NONE = "none";
		public static final String FATAL = "fatal";
		public static final String ERROR = "error";
		public static final String WARNING = "warning";
		public static final String INFO = "info";
	}

	/**
	 * One shared boxed zero is the initial value of every Double field. A new Listing therefore
	 * reports 0.0, not null, for quantity, the prices, VAT, the lowest price and all twelve
	 * shipping and fee slots.
	 */
	private static final Double DOUBLE_ZERO = 0.0;
	
	/**
	 * When Jackson deserializes this class, the id goes through NullIfNotALongDeserializer instead
	 * of the default Long handling. A new instance starts at 0.
	 */
	@JsonDeserialize(using = NullIfNotALongDeserializer.class)
	private Long id = 0L;

	/**
	 * Product, shop and catalog ids start at 0L. toShopCatalogKey reads shop and catalog at call
	 * time.
	 */
	private Long product = 0L;
	private Long shop = 0L;
	private Long catalog = 0L;
	private String status = "none";
	private String action = "none";
	private String next_action = "";
	private String sku = ""; 
	private String url = ""; 
	private String listing_id = "";
	private String last_listing_id = "";
	private String message_class = "none";
	private String message_content = "";
	private String message_code = "";
	private String channel_category = "";
	private String channel_condition = "";
	private String title = "";
	private String description = "";

	private Double quantity = DOUBLE_ZERO;
	private Double price = DOUBLE_ZERO;
	private Double price_noshipping = DOUBLE_ZERO;
	private Double vat_perc = DOUBLE_ZERO;
	/**
	 * These JSON fields start null and are filled either lazily by their getters or by the String
	 * setters, which store parsed trees.
	 */
	private JsonNode variations = null;
	private Integer priority = 0;
	private Double lowest_price = DOUBLE_ZERO;
	private Date lowest_price_date = null;
	private Integer skip = 0;
	private String skip_reason = "";
	private Integer update_description = 0;
	private Long run_request = 0L;
	private Long shipping_rule = 0L;
	private Long payment_rule = 0L;
	private Long markup_rule = 0L;
	private Long markup_b2b_rule = 0L;
	private Long template_rule = 0L;
	private Long title_rule = 0L;
	private Long quantity_rule = 0L;
	private Long policy_rule = 0L;

	private String fields_lock = "";

	private Integer work_flag = 0;
	private Date created = null;
	private Date modified = null;

	private String uuid = "";

	// shipping prices, maximum 6
	private Double price_shipping1 = DOUBLE_ZERO;
	/**
	 * Slots 1 to 6 are also reachable by number through getPrice_shipping and setPrice_shipping.
	 */
	private Double price_shipping2 = DOUBLE_ZERO;
	private Double price_shipping3 = DOUBLE_ZERO;
	private Double price_shipping4 = DOUBLE_ZERO;
	private Double price_shipping5 = DOUBLE_ZERO;
	private Double price_shipping6 = DOUBLE_ZERO;

	// additional fees, maximum 6
	private Double fee_additional1 = DOUBLE_ZERO;
	/**
	 * The fee slots mirror the shipping slots and are addressed by number through
	 * getFee_additional and setFee_additional.
	 */
	private Double fee_additional2 = DOUBLE_ZERO;
	private Double fee_additional3 = DOUBLE_ZERO;
	private Double fee_additional4 = DOUBLE_ZERO;
	private Double fee_additional5 = DOUBLE_ZERO;
	private Double fee_additional6 = DOUBLE_ZERO;

	private Integer delivery_days = 0;

	/**
	 * Holds only a JSON object: setDriver_data throws away any other parsed shape and stores an
	 * empty object instead.
	 */
	private ObjectNode driver_data = null;

	private Integer active = 0;

	private ObjectNode extra_info = null;
	private ObjectNode price_b2b = null;

	@Override
	public Long getId() {
		return id;
	}
	/**
	 * Plain assignment with no null check. A null id is accepted and then shows as null in the
	 * JSON setters' log messages.
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	@Override
	public Long getProduct() {
		return product;
	}
	@Override
	public void setProduct(Long product) {
		this.product = product;
	}
	@Override
	public Long getShop() {
		return shop;
	}
	@Override
	public void setShop(Long shop) {
		this.shop = shop;
	}
	@Override
	public Long getCatalog() {
		return catalog;
	}
	@Override
	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}
	public String getStatus() {
		return status;
	}
	/**
	 * Interning makes equal status strings share one instance. A null argument is stored as null,
	 * replacing the "none" default rather than restoring it.
	 */
	public void setStatus(String status) {
		if (status == null)
			this.status = null;
		else
			this.status = status.intern();
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		if (action == null)
			this.action = null;
		else
			this.action = action.intern();
	}
	public String getNext_action() {
		return next_action;
	}
	public void setNext_action(String next_action) {
		if (next_action == null)
			this.next_action = null;
		else
			this.next_action = next_action.intern();
	}
	public String getSku() {
		return sku;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getListing_id() {
		return listing_id;
	}
	public void setListing_id(String listing_id) {
		this.listing_id = listing_id;
	}
	public String getLast_listing_id() {
		return last_listing_id;
	}
	public void setLast_listing_id(String last_listing_id) {
		this.last_listing_id = last_listing_id;
	}
	@Override
	public String getMessage_class() {
		return message_class;
	}
	@Override
	public void setMessage_class(String message_class) {
		// Interned like status and action, and null is likewise kept as null.
		if (message_class == null)
			this.message_class = null;
		else
			this.message_class = message_class.intern();
	}
		
	public String getMessage_content() {
		return message_content;
	}
	public void setMessage_content(String message_content) {
		// Unlike the interning setters, null becomes the empty string here. Text longer than 65000
		// characters is cut to its first 65000, so a 70000-character message keeps characters 0 to
		// 64999.
		if (message_content == null)
			this.message_content = "";
		else
			if (message_content.length() > 65000)
				this.message_content =  message_content.substring(0, 65000);
			else
				this.message_content = message_content;
	}	
	public String getMessage_code() {
		return message_code;
	}
	public void setMessage_code(String message_code) {
		this.message_code = message_code;
	}
	public String getChannel_category() {
		return channel_category;
	}
	public void setChannel_category(String channel_category) {
		if (channel_category == null)
			this.channel_category = null;
		else
			this.channel_category = channel_category.intern();
	}
	public String getChannel_condition() {
		return channel_condition;
	}
	public void setChannel_condition(String channel_condition) {
		this.channel_condition = channel_condition;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	
	public Double getQuantity() {
		return quantity;
	}
	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	@Override
	public Double getPrice() {
		return price;
	}
	@Override
	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getPrice_noshipping() {
		return price_noshipping;
	}
	public void setPrice_noshipping(Double price_noshipping) {
		this.price_noshipping = price_noshipping;
	}
	public Double getVat_perc() {
		return vat_perc;
	}
	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}
	/**
	 * Creates and stores an empty array on first read when nothing was set. Callers always get a
	 * node, and any changes they make to it stay on this listing.
	 */
	public JsonNode getVariations() {
		if (this.variations == null)
			this.variations = JsonNodeFactory.instance.arrayNode();
		return variations;
	}
	public void setVariations(String variations) {
		// Null, the empty string and the literal text "null" all give an empty array, so the word
		// "null" never becomes a JSON null node.
		if (variations == null || variations.equals("") || variations.equals("null"))
			this.variations = JsonNodeFactory.instance.arrayNode();
		else {
			try {
				ObjectMapper mapper = new ObjectMapper();     			
				// Any parsed shape is kept, so an object or a scalar is stored as is.
				// setDriver_data, by contrast, requires an object.
				this.variations = mapper.readTree(variations);
			}catch (Exception e){
				// A parse failure is logged with the raw text and replaced by an empty array, so
				// this setter never throws on bad input.
				logger.error("error while parsing variations for listing {}: {}", getId(), variations, e);
				this.variations = JsonNodeFactory.instance.arrayNode();
			}
		}
	}
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	public Double getLowest_price() {
		return lowest_price;
	}
	public void setLowest_price(Double lowest_price) {
		this.lowest_price = lowest_price;
	}
	public Date getLowest_price_date() {
		return lowest_price_date;
	}
	public void setLowest_price_date(Date lowest_price_date) {
		this.lowest_price_date = lowest_price_date;
	}
	public Integer getSkip() {
		return skip;
	}
	public void setSkip(Integer skip) {
		this.skip = skip;
	}
	public String getSkip_reason() {
		return skip_reason;
	}
	public void setSkip_reason(String skip_reason) {
		this.skip_reason = skip_reason;
	}
	public Integer getUpdate_description() {
		return update_description;
	}
	public void setUpdate_description(Integer update_description) {
		this.update_description = update_description;
	}
	public Long getRun_request() {
		return run_request;
	}
	public void setRun_request(Long run_request) {
		this.run_request = run_request;
	}
	public Long getShipping_rule() {
		return shipping_rule;
	}
	public void setShipping_rule(Long shipping_rule) {
		this.shipping_rule = shipping_rule;
	}
	public Long getPayment_rule() {
		return payment_rule;
	}
	public void setPayment_rule(Long payment_rule) {
		this.payment_rule = payment_rule;
	}
	
	public Long getMarkup_rule() {
		return markup_rule;
	}
	public void setMarkup_rule(Long markup_rule) {
		this.markup_rule = markup_rule;
	}
	
	public Long getMarkup_b2b_rule() {
		return markup_b2b_rule;
	}
	public void setMarkup_b2b_rule(Long markup_b2b_rule) {
		this.markup_b2b_rule = markup_b2b_rule;
	}
	
	public Long getTemplate_rule() {
		return template_rule;
	}
	public void setTemplate_rule(Long template_rule) {
		this.template_rule = template_rule;
	}
	public Long getTitle_rule() {
		return title_rule;
	}
	public void setTitle_rule(Long title_rule) {
		this.title_rule = title_rule;
	}
	public Long getQuantity_rule() {
		return quantity_rule;
	}
	public void setQuantity_rule(Long quantity_rule) {
		this.quantity_rule = quantity_rule;
	}
	public Long getPolicy_rule() {
		return policy_rule;
	}
	public void setPolicy_rule(Long policy_rule) {
		this.policy_rule = policy_rule;
	}
	public String getFields_lock() {
		return this.fields_lock;
	}
	public void setFields_lock(String fields_lock) {
		this.fields_lock = fields_lock;
	}
	public Integer getWork_flag() {
		return work_flag;
	}
	public void setWork_flag(Integer work_flag) {
		this.work_flag = work_flag;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	@Override
	public Date getModified() {
		return modified;
	}
	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Double getPrice_shipping1() {
		return price_shipping1;
	}
	public void setPrice_shipping1(Double price_shipping1) {
		this.price_shipping1 = price_shipping1;
	}
	public Double getPrice_shipping2() {
		return price_shipping2;
	}
	public void setPrice_shipping2(Double price_shipping2) {
		this.price_shipping2 = price_shipping2;
	}
	public Double getPrice_shipping3() {
		return price_shipping3;
	}
	public void setPrice_shipping3(Double price_shipping3) {
		this.price_shipping3 = price_shipping3;
	}
	public Double getPrice_shipping4() {
		return price_shipping4;
	}
	public void setPrice_shipping4(Double price_shipping4) {
		this.price_shipping4 = price_shipping4;
	}
	public Double getPrice_shipping5() {
		return price_shipping5;
	}
	public void setPrice_shipping5(Double price_shipping5) {
		this.price_shipping5 = price_shipping5;
	}
	public Double getPrice_shipping6() {
		return price_shipping6;
	}
	public void setPrice_shipping6(Double price_shipping6) {
		this.price_shipping6 = price_shipping6;
	}


	public Double getFee_additional1() {
		return fee_additional1;
	}
	public void setFee_additional1(Double fee_additional1) {
		this.fee_additional1 = fee_additional1;
	}
	public Double getFee_additional2() {
		return fee_additional2;
	}
	public void setFee_additional2(Double fee_additional2) {
		this.fee_additional2 = fee_additional2;
	}
	public Double getFee_additional3() {
		return fee_additional3;
	}
	public void setFee_additional3(Double fee_additional3) {
		this.fee_additional3 = fee_additional3;
	}
	public Double getFee_additional4() {
		return fee_additional4;
	}
	public void setFee_additional4(Double fee_additional4) {
		this.fee_additional4 = fee_additional4;
	}
	public Double getFee_additional5() {
		return fee_additional5;
	}
	public void setFee_additional5(Double fee_additional5) {
		this.fee_additional5 = fee_additional5;
	}
	public Double getFee_additional6() {
		return fee_additional6;
	}
	public void setFee_additional6(Double fee_additional6) {
		this.fee_additional6 = fee_additional6;
	}
	
	public Integer getDelivery_days() {
		return delivery_days;
	}
	public void setDelivery_days(Integer delivery_days) {
		this.delivery_days = delivery_days;
	}
	public ObjectNode getDriver_data() {
		if (this.driver_data == null)
			this.driver_data = JsonNodeFactory.instance.objectNode();
		return this.driver_data;
	}
	
	public void setDriver_data(String driver_data) {
		// StringUtils.isBlank also treats whitespace-only text as empty here. setVariations and
		// setExtra_info test only for null and the empty string.
		if (StringUtils.isBlank(driver_data) || driver_data.equals("null"))
			this.driver_data = JsonNodeFactory.instance.objectNode();
		else {
			try {
				ObjectMapper mapper = new ObjectMapper();     			
				JsonNode _driver_data = mapper.readTree(driver_data);
				// Well-formed JSON that is not an object, such as "[1,2]", is logged without an
				// exception and replaced by an empty object.
				if (_driver_data instanceof ObjectNode)
					this.driver_data = (ObjectNode) _driver_data; 
				else {
					logger.error("error reading driver_data for Listing {}: {}", getId(), driver_data);
					this.driver_data = JsonNodeFactory.instance.objectNode();
				}
			}catch (Exception e){
				logger.error("error reading driver_data for Listing {}: {}", getId(), driver_data, e);
				this.driver_data = JsonNodeFactory.instance.objectNode();
			}
		}
	}
	public Integer getActive() {
		return active;
	}
	public void setActive(Integer active) {
		this.active = active;
	}
	public ObjectNode getExtra_info() {
		// Same lazy default as getVariations, but the default here is an empty object.
		if (this.extra_info == null)
			this.extra_info = JsonNodeFactory.instance.objectNode();
		return extra_info;
	}
	public ObjectNode getPrice_b2b() {
		// Same lazy empty-object default. setPrice_b2b stores the given node directly, so after a
		// null argument the next read creates a fresh empty object.
		if (this.price_b2b == null)
			this.price_b2b = JsonNodeFactory.instance.objectNode();
		return price_b2b;
	}
	public void setPrice_b2b(ObjectNode price_b2b) {
		this.price_b2b = price_b2b;
	}
	
	public void setExtra_info(String extra_info) {
		// The literal "null" is not tested here. It parses to a non-object, fails the cast below
		// and ends in the catch, which stores an empty object.
		if (extra_info == null || extra_info.equals(""))
			this.extra_info = JsonNodeFactory.instance.objectNode();
		else {
			try {
				ObjectMapper mapper = new ObjectMapper();     			
				// The cast throws ClassCastException for any non-object result. The catch below
				// handles it, so only objects are ever stored.
				this.extra_info = (ObjectNode) mapper.readTree(extra_info);
			}catch (Exception e){
				logger.error("error during parsing extra_info for listing {}: {}", getId(), extra_info,  e);
				this.extra_info = JsonNodeFactory.instance.objectNode();
			}
		}
	}
	public double getPrice_shipping(Integer i) {
		 // Slot numbers 1 to 6 return the matching shipping price, and any other number falls
		 // through to 0.0. For example, getPrice_shipping(7) returns 0.0, so callers can loop over
		 // 1 to 6 without a range check.
		 switch (i) {
		 case 1:
			 return getPrice_shipping1();
		 case 2:
			 return getPrice_shipping2();
		 case 3:
			 return getPrice_shipping3();
		 case 4:
			 return getPrice_shipping4();
		 case 5:
			 return getPrice_shipping5();
		 case 6:
			 return getPrice_shipping6();
		 default:
			 break;
		 }
		return 0.0;
	}
 	/**
 	 * An index from 1 to 6 writes that slot. Any other index is ignored without error, so
 	 * setPrice_shipping(5.0, 7) changes nothing.
 	 */
 	public void setPrice_shipping(Double price_shipping, int i) {
		 switch (i) {
		 case 1:
			 setPrice_shipping1(price_shipping);
			 break;
		 case 2:
			 setPrice_shipping2(price_shipping);
			 break;
		case 3:
			 setPrice_shipping3(price_shipping);
			 break;
		 case 4:
			 setPrice_shipping4(price_shipping);
			 break;
		 case 5:
			 setPrice_shipping5(price_shipping);
			 break;
		 case 6:
			 setPrice_shipping6(price_shipping);
			 break;
		 default:
			break;
		 }
	}
 	/**
 	 * Same slot mapping as setPrice_shipping, applied to the additional-fee fields. Out-of-range
 	 * indexes are ignored.
 	 */
 	public void setFee_additional(Double fee_additional, int i) {
		 switch (i) {
		 case 1:
			 setFee_additional1(fee_additional);
			 break;
		 case 2:
			 setFee_additional2(fee_additional);
			 break;
		case 3:
			 setFee_additional3(fee_additional);
			 break;
		 case 4:
			 setFee_additional4(fee_additional);
			 break;
		 case 5:
			 setFee_additional5(fee_additional);
			 break;
		 case 6:
			 setFee_additional6(fee_additional);
			 break;
		 default:
			break;
		 }
	}
 	/**
 	 * Reads fee slots 1 to 6 and returns 0.0 for any other index, matching getPrice_shipping.
 	 */
 	public double getFee_additional(Integer i) {
		 switch (i) {
		 case 1:
			 return getFee_additional1();
		 case 2:
			 return getFee_additional2();
		 case 3:
			 return getFee_additional3();
		 case 4:
			 return getFee_additional4();
		 case 5:
			 return getFee_additional5();
		 case 6:
			 return getFee_additional6();
		 default:
			 break;
		 }
		return 0.0;
	}
	
	/**
	 * Builds a new key from the current shop and catalog ids. It is a snapshot, so later setShop
	 * or setCatalog calls do not change a key already returned.
	 */
	public Shop_catalog.Key toShopCatalogKey(){
		return new Shop_catalog.Key(shop, catalog);
	}
}
