/*
 * Describes one rule attached to a shop catalog: a rule type from RULE_TYPE plus matching criteria
 * such as categories, brand, SKU and EAN lists, start and end bounds on price, weight, quantity
 * and delivery days, and a JSON setting tree. A rule is built either through setters or from a
 * JSON object by the second constructor, which reads each field with a default and routes the
 * "settings" object through setSetting. Once setSetting has run the tree is never null, and
 * unparsable text is kept under a marker key instead of failing. toString prints a compact summary
 * that skips empty and non-positive criteria.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When Jackson binds JSON to this class by its properties, keys with no matching property are
 * skipped rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Shop_rule implements CompanyTable ,WithIdAndModified {
	private static final Logger logger = LoggerFactory.getLogger(Shop_rule.class);	

	private Long id = 0L;

	private Long shop_catalog = 0L;

	/**
	 * Starts as RULE_TYPE.NONE for rules built with the no-argument constructor; the JSON
	 * constructor stores "" when rule_type is absent.
	 */
	private String rule_type = RULE_TYPE.NONE;
	private String description = "";
	private String note ="";
	private String title ="";
	private String catalog_category1 = "";
	private String catalog_category2 = "";
	private String catalog_category3 = "";
	private Double price_start = 0.0;
	private Double price_end = 0.0;
	private Double weight_start = 0.0;
	private Double weight_end = 0.0;
	private Integer delivery_days_min = 0;
	private Integer delivery_days_max = 0;
	private String brands="";
	private String skus="";
	private String eans="";
	private Integer inclusive = 0;
	private Integer priority = 0;
	private Double quantity_start = 0.0;
	private Double quantity_end = 0.0;
	/**
	 * Null until setSetting runs, either directly or through the JSON constructor.
	 */
	private JsonNode setting = null;

	private Date created = null;
	private Date modified = null;


	/**
	 * Known rule types; the setters and the constructor store any text, so these values are not
	 * enforced here.
	 */
	public final static class RULE_TYPE{
		public final static String NONE="none";
		
		public final static String SHIPPING="shipping";
		
		public final static String PAYMENT="payment";
		
		public final static String MARKUP="markup";
		public final static String MARKUP_B2B="markup_b2b";

		public final static String TEMPLATE="template";

		public final static String FILTER="filter";

		public final static String TITLE = "title";
		
		public final static String QUANTITY = "quantity";
		
		public final static String POLICY="policy";
		
		// for GPSR compliance
		public final static String GPSR_MANUFACTURER="gpsr_manufacturer";
		public final static String GPSR_RESPONSIBLE_PERSONS="gpsr_responsible_persons";
		public final static String GPSR_PRODUCT_SAFETY="gpsr_product_safety";
		public final static String GPSR_HAZMAT="gpsr_hazmat";
	}

	public Shop_rule(){
	}

	/**
	 * Missing keys and JSON null fall back to defaults: "" for text and 0 for numbers, including
	 * the asLong and asInt calls without arguments. Numeric text is converted, so
	 * "price_start":"12.5" gives 12.5, while non-numeric text such as "abc" gives 0. The id,
	 * created and modified fields are not read and keep their defaults.
	 */
	public Shop_rule(ObjectNode json){
		this.shop_catalog = json.path("shop_catalog").asLong();
		this.brands = json.path("brands").asText("");
		this.rule_type=json.path("rule_type").asText("");
		this.description = json.path("description").asText("");
		this.note = json.path("note").asText("");
		this.title = json.path("title").asText("");
		this.catalog_category1 = json.path("catalog_category1").asText("");
		this.catalog_category2 = json.path("catalog_category2").asText("");
		this.catalog_category3 = json.path("catalog_category3").asText("");

		this.price_start = json.path("price_start").asDouble(0d);
		this.price_end = json.path("price_end").asDouble(0d);
		this.weight_start = json.path("weight_start").asDouble(0d);
		this.weight_end = json.path("weight_end").asDouble(0d);
		this.delivery_days_min = json.path("delivery_days_min").asInt(0);
		this.delivery_days_max = json.path("delivery_days_max").asInt(0);

		this.brands = json.path("brands").asText("");
		this.skus = json.path("skus").asText("");
		this.eans = json.path("eans").asText("");

		this.inclusive = json.path("inclusive").asInt();
		this.priority = json.path("priority").asInt();
		this.brands = json.path("brands").asText("");
		this.quantity_start = json.path("quantity_start").asDouble(0d);
		this.quantity_end = json.path("quantity_end").asDouble(0d);

		// ObjectNode.with adds an empty "settings" object to the passed json when the key is
		// absent, so the caller's node is changed; if "settings" holds something other than an
		// object, Jackson throws. The serialized text, at least "{}", then goes through
		// setSetting. The JSON key is "settings", while the field is setting.
		this.setSetting(json.with("settings").toString());
	}

	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	public Long getShop_catalog() {
		return shop_catalog;
	}
	public void setShop_catalog(Long shop_catalog) {
		this.shop_catalog = shop_catalog;
	}
	public String getRule_type() {
		return rule_type;
	}
	/**
	 * Interning makes the stored text the same instance as the matching RULE_TYPE literal; null is
	 * kept as null.
	 */
	public void setRule_type(String rule_type) {
		if (rule_type==null)this.rule_type=null;
		else this.rule_type= rule_type.intern();
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getCatalog_category1() {
		return catalog_category1;
	}
	public void setCatalog_category1(String catalog_category1) {
		this.catalog_category1 = catalog_category1;
	}
	public String getCatalog_category2() {
		return catalog_category2;
	}
	public void setCatalog_category2(String catalog_category2) {
		this.catalog_category2 = catalog_category2;
	}
	public String getCatalog_category3() {
		return catalog_category3;
	}
	public void setCatalog_category3(String catalog_category3) {
		this.catalog_category3 = catalog_category3;
	}
	public Double getPrice_start() {
		return price_start;
	}
	public void setPrice_start(Double price_start) {
		this.price_start = price_start;
	}
	public Double getPrice_end() {
		return price_end;
	}
	public void setPrice_end(Double price_end) {
		this.price_end = price_end;
	}
	public Double getWeight_start() {
		return weight_start;
	}
	public void setWeight_start(Double weight_start) {
		this.weight_start = weight_start;
	}
	public Double getWeight_end() {
		return weight_end;
	}
	public void setWeight_end(Double weight_end) {
		this.weight_end = weight_end;
	}

	public Integer getDelivery_days_max() {
		return delivery_days_max;
	}
	public void setDelivery_days_max(Integer delivery_days_max) {
		this.delivery_days_max = delivery_days_max;
	}
	public Integer getDelivery_days_min() {
		return delivery_days_min;
	}
	public void setDelivery_days_min(Integer delivery_days_min) {
		this.delivery_days_min = delivery_days_min;
	}
	public String getBrands() {
		return brands;
	}
	public void setBrands(String brands) {
		this.brands = brands;
	}
	public String getSkus() {
		return skus;
	}
	public void setSkus(String skus) {
		this.skus = skus;
	}

	public String getEans() {
		return eans;
	}
	public void setEans(String eans) {
		this.eans = eans;
	}
	public Integer getInclusive() {
		return inclusive;
	}
	public void setInclusive(Integer inclusive) {
		this.inclusive = inclusive;
	}
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Double getQuantity_start() {
		return quantity_start;
	}
	public void setQuantity_start(Double quantity_start) {
		this.quantity_start = quantity_start;
	}

	public Double getQuantity_end() {
		return quantity_end;
	}
	public void setQuantity_end(Double quantity_end) {
		this.quantity_end = quantity_end;
	}

	public JsonNode getSetting() {
		return setting;
	}
	/**
	 * StringUtils.isBlank treats null, empty and whitespace-only text as blank, and blank text
	 * gives an empty object. Valid JSON of any kind is stored as parsed.
	 */
	public void setSetting(String rule_setting) {
		if (StringUtils.isBlank(rule_setting)) {
			this.setting = JsonNodeFactory.instance.objectNode();
		} else { 
			try {
				ObjectMapper mapper = new ObjectMapper();
				this.setting = mapper.readTree(rule_setting);
			} catch (Exception e) {
				// keep the unparsable text instead of rejecting the rule
				ObjectNode o = JsonNodeFactory.instance.objectNode();
				// Example: the setting text "{bad" becomes {"originalSettingWithError":"{bad"},
				// and the error is logged with the current id, which is 0 if setId has not run
				// yet.
				o.put("originalSettingWithError",rule_setting.toString());
				logger.error("error reading setting for shop_rule {}: {}",getId(), rule_setting ,e);
				this.setting = o;
			}
		}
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

	/**
	 * The id, rule_type, inclusive, priority and setting are always printed. Text criteria appear
	 * only when they are neither null nor empty, and numeric bounds only when they are greater
	 * than 0. Example: a rule with price_start 10.0 and price_end 0.0 prints price_start=10.0 and
	 * no price_end.
	 */
	public String toString(){
		MoreObjects.ToStringHelper res = MoreObjects.toStringHelper(Shop_rule.class).add("id",id)
				.add("rule_type",rule_type)
				.add("inclusive",inclusive)
				.add("priority",priority);

		if (!Strings.isNullOrEmpty(skus)) res.add("skus",skus);
		if (!Strings.isNullOrEmpty(catalog_category1)) res.add("catalog_category1",catalog_category1);
		if (!Strings.isNullOrEmpty(catalog_category2)) res.add("catalog_category2",catalog_category2);
		if (!Strings.isNullOrEmpty(catalog_category3)) res.add("catalog_category3",catalog_category3);
		if (!Strings.isNullOrEmpty(brands)) res.add("brands",brands);
		if (!Strings.isNullOrEmpty(eans)) res.add("eans",eans);
		if (!Strings.isNullOrEmpty(title)) res.add("title",title);

		if (this.quantity_start > 0) res.add("quantity_start",quantity_start);
		if (this.quantity_end > 0) res.add("quantity_end",quantity_end);
		if (this.price_start> 0) res.add("price_start",price_start);
		if (this.price_end> 0) res.add("price_end",price_end);
		if (this.weight_start > 0) res.add("weight_start",weight_start);
		if (this.weight_end > 0) res.add("weight_end",weight_end);
		if (this.delivery_days_min > 0) res.add("delivery_days_min",delivery_days_min);
		if (this.delivery_days_max > 0) res.add("delivery_days_max",delivery_days_max);

		res.add("setting", setting);
		
		return res.toString();
	}

}
