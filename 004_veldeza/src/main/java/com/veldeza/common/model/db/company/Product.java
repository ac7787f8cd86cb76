/*
 * Holds one catalog product row as a plain bean. Scalar columns are kept as given. The JSON
 * columns arrive as text through their setters, and JsonColumns parses each into a Jackson tree,
 * tagged with a column label and the current id. Scalar fields start at "" or zero, and the JSON
 * and date fields start at null. The attributes, extra_info and checks getters swap a null for an
 * empty object on first read, while channel_categories, variations and compatibility can come back
 * as null. The nine image urls can also be reached by number, and calculateWeightInKilogram
 * combines weight with weight_um to turn grams into kilograms.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

/**
 * Product of a company catalog, as imported from the catalog source.
 */
public class Product implements CompanyTable, WithIdAndModified {

	/**
	 * Text columns default to "" and numeric ones to 0, so a freshly built Product returns no null
	 * from those getters until a setter is handed null, which the boxed types accept; only the
	 * JSON and date fields begin as null.
	 */
	private Long id = 0L;
	private Long catalog = 0L;
	private String sku = "";
	private String sku_label = "";
	private String catalog_category1 = "";
	private String catalog_category2 = "";
	private String catalog_category3 = "";
	/**
	 * Declared as JsonNode rather than ObjectNode, like variations and compatibility, so whatever
	 * tree JsonColumns.parse yields is kept as is; its getter has no null fallback, so callers
	 * must handle null here.
	 */
	private JsonNode channel_categories = null;
	private String condition_code = "";
	private String condition_description = "";
	private String title = "";
	private String subtitle = "";
	private String description = "";
	private Integer description_changed = 0;
	private String description_extra = "";
	private String brand = "";
	private String lang = "";
	private Double quantity = 0.0;
	private Integer availability = 0;
	private String url = "";
	/**
	 * Nine numbered image slots that getUrl_image and setUrl_image reach by index through switch
	 * statements, so adding or removing a slot means changing this field list, both switches and
	 * their 1 to 9 range together.
	 */
	private String url_image1 = "";
	private String url_image2 = "";
	private String url_image3 = "";
	private String url_image4 = "";
	private String url_image5 = "";
	private String url_image6 = "";
	private String url_image7 = "";
	private String url_image8 = "";
	private String url_image9 = "";
	private Double price1 = 0.0;
	private Double price2 = 0.0;
	private Double price3 = 0.0;
	private Double price4 = 0.0;
	private Double price5 = 0.0;
	private Double price6 = 0.0;
	private Double price_cost = 0.0;
	private Double price_shipping1 = 0.0;
	private Double price_shipping2 = 0.0;
	private Double price_shipping3 = 0.0;
	private Double price_shipping4 = 0.0;
	private Double price_shipping5 = 0.0;
	private Double price_shipping6 = 0.0;
	private Double fee_additional1 = 0.0;
	private Double fee_additional2 = 0.0;
	private Double fee_additional3 = 0.0;
	private Double fee_additional4 = 0.0;
	private Double fee_additional5 = 0.0;
	private Double fee_additional6 = 0.0;
	private Double vat_perc = 0.0;
	private String ean = "";
	private String ean_new = "";
	private String isbn = "";
	private String mpn = "";
	private String asin = "";
	private String fupid = "";
	/**
	 * The raw value stays in whatever unit weight_um names; calculateWeightInKilogram reads the
	 * two together to get a figure in kilograms.
	 */
	private Double weight = 0.0;
	private String weight_um = "";
	private Double raee = 0.0;
	private JsonNode variations = null;
	private Integer is_variation = 0;
	private String extra1 = "";
	private String extra2 = "";
	private String extra3 = "";
	private String extra4 = "";
	private String extra5 = "";
	private String extra6 = "";
	private String extra7 = "";
	private String extra8 = "";
	private String extra9 = "";
	private String item_note = "";
	private String import_action = "";
	private Integer delivery_days = 0;
	private JsonNode compatibility = null;
	/**
	 * attributes, extra_info and checks are ObjectNode, and their getters create and store an
	 * empty object when the field is null, so callers can add keys to the returned node and the
	 * changes remain on this Product.
	 */
	private ObjectNode attributes = null;
	private String channel_flags = "";
	private Long run_request = 0L;
	private Integer on_demand = 0;
	private Integer on_demand_days = 0;
	private String fields_lock = "";
	private String warehouse = "";
	private ObjectNode extra_info = null;
	private ObjectNode checks = null;
	private Integer promo = 0;
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getCatalog() {
		return catalog;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getSku_label() {
		return sku_label;
	}

	public void setSku_label(String sku_label) {
		this.sku_label = sku_label;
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

	public JsonNode getChannel_categories() {
		return channel_categories;
	}

	public void setChannel_categories(String channel_categories) {
		// Takes the column text and stores the parsed tree, passing null as the second argument
		// and the label "product.channel_categories" with getId(). The id passed is whatever this
		// object holds at call time, still 0 if setId has not run yet. No setter accepts a
		// JsonNode, so a changed tree is stored only by mutating the node from the getter or by
		// handing back text.
		this.channel_categories = JsonColumns.parse(channel_categories, null, "product.channel_categories", getId());
	}

	public String getCondition_code() {
		return condition_code;
	}

	public void setCondition_code(String condition_code) {
		this.condition_code = condition_code;
	}

	public String getCondition_description() {
		return condition_description;
	}

	public void setCondition_description(String condition_description) {
		this.condition_description = condition_description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getDescription_changed() {
		return description_changed;
	}

	public void setDescription_changed(Integer description_changed) {
		this.description_changed = description_changed;
	}

	public String getDescription_extra() {
		return description_extra;
	}

	public void setDescription_extra(String description_extra) {
		this.description_extra = description_extra;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public Integer getAvailability() {
		return availability;
	}

	public void setAvailability(Integer availability) {
		this.availability = availability;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl_image1() {
		return url_image1;
	}

	public void setUrl_image1(String url_image1) {
		this.url_image1 = url_image1;
	}

	public String getUrl_image2() {
		return url_image2;
	}

	public void setUrl_image2(String url_image2) {
		this.url_image2 = url_image2;
	}

	public String getUrl_image3() {
		return url_image3;
	}

	public void setUrl_image3(String url_image3) {
		this.url_image3 = url_image3;
	}

	public String getUrl_image4() {
		return url_image4;
	}

	public void setUrl_image4(String url_image4) {
		this.url_image4 = url_image4;
	}

	public String getUrl_image5() {
		return url_image5;
	}

	public void setUrl_image5(String url_image5) {
		this.url_image5 = url_image5;
	}

	public String getUrl_image6() {
		return url_image6;
	}

	public void setUrl_image6(String url_image6) {
		this.url_image6 = url_image6;
	}

	public String getUrl_image7() {
		return url_image7;
	}

	public void setUrl_image7(String url_image7) {
		this.url_image7 = url_image7;
	}

	public String getUrl_image8() {
		return url_image8;
	}

	public void setUrl_image8(String url_image8) {
		this.url_image8 = url_image8;
	}

	public String getUrl_image9() {
		return url_image9;
	}

	public void setUrl_image9(String url_image9) {
		this.url_image9 = url_image9;
	}

	public Double getPrice1() {
		return price1;
	}

	public void setPrice1(Double price1) {
		this.price1 = price1;
	}

	public Double getPrice2() {
		return price2;
	}

	public void setPrice2(Double price2) {
		this.price2 = price2;
	}

	public Double getPrice3() {
		return price3;
	}

	public void setPrice3(Double price3) {
		this.price3 = price3;
	}

	public Double getPrice4() {
		return price4;
	}

	public void setPrice4(Double price4) {
		this.price4 = price4;
	}

	public Double getPrice5() {
		return price5;
	}

	public void setPrice5(Double price5) {
		this.price5 = price5;
	}

	public Double getPrice6() {
		return price6;
	}

	public void setPrice6(Double price6) {
		this.price6 = price6;
	}

	public Double getPrice_cost() {
		return price_cost;
	}

	public void setPrice_cost(Double price_cost) {
		this.price_cost = price_cost;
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

	public Double getVat_perc() {
		return vat_perc;
	}

	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getEan_new() {
		return ean_new;
	}

	public void setEan_new(String ean_new) {
		this.ean_new = ean_new;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getMpn() {
		return mpn;
	}

	public void setMpn(String mpn) {
		this.mpn = mpn;
	}

	public String getAsin() {
		return asin;
	}

	public void setAsin(String asin) {
		this.asin = asin;
	}

	public String getFupid() {
		return fupid;
	}

	public void setFupid(String fupid) {
		this.fupid = fupid;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public String getWeight_um() {
		return weight_um;
	}

	public void setWeight_um(String weight_um) {
		this.weight_um = weight_um;
	}

	public Double getRaee() {
		return raee;
	}

	public void setRaee(Double raee) {
		this.raee = raee;
	}

	public JsonNode getVariations() {
		return variations;
	}

	public void setVariations(String variations) {
		// Same parse path as channel_categories with its own label; the result replaces any
		// previous tree, and getVariations may still return null.
		this.variations = JsonColumns.parse(variations, null, "product.variations", getId());
	}

	public Integer getIs_variation() {
		return is_variation;
	}

	public void setIs_variation(Integer is_variation) {
		this.is_variation = is_variation;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public void setExtra3(String extra3) {
		this.extra3 = extra3;
	}

	public String getExtra4() {
		return extra4;
	}

	public void setExtra4(String extra4) {
		this.extra4 = extra4;
	}

	public String getExtra5() {
		return extra5;
	}

	public void setExtra5(String extra5) {
		this.extra5 = extra5;
	}

	public String getExtra6() {
		return extra6;
	}

	public void setExtra6(String extra6) {
		this.extra6 = extra6;
	}

	public String getExtra7() {
		return extra7;
	}

	public void setExtra7(String extra7) {
		this.extra7 = extra7;
	}

	public String getExtra8() {
		return extra8;
	}

	public void setExtra8(String extra8) {
		this.extra8 = extra8;
	}

	public String getExtra9() {
		return extra9;
	}

	public void setExtra9(String extra9) {
		this.extra9 = extra9;
	}

	public String getItem_note() {
		return item_note;
	}

	public void setItem_note(String item_note) {
		this.item_note = item_note;
	}

	public String getImport_action() {
		return import_action;
	}

	public void setImport_action(String import_action) {
		this.import_action = import_action;
	}

	public Integer getDelivery_days() {
		return delivery_days;
	}

	public void setDelivery_days(Integer delivery_days) {
		this.delivery_days = delivery_days;
	}

	public JsonNode getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(String compatibility) {
		// Same pattern again: the text is parsed, labelled "product.compatibility" and tagged with
		// the id held at call time.
		this.compatibility = JsonColumns.parse(compatibility, null, "product.compatibility", getId());
	}

	public ObjectNode getAttributes() {
		// Lazy fallback: an absent or never-set attributes value becomes an empty ObjectNode kept
		// in the field, so repeated calls return the same node and never null.
		if (attributes == null) {
			attributes = JsonNodeFactory.instance.objectNode();
		}
		return attributes;
	}

	public void setAttributes(String attributes) {
		// Uses parseObject, which takes no second argument, unlike the JsonNode setters; if it
		// yields null, the next getAttributes call substitutes an empty object.
		this.attributes = JsonColumns.parseObject(attributes, "product.attributes", getId());
	}

	public String getChannel_flags() {
		return channel_flags;
	}

	public void setChannel_flags(String channel_flags) {
		this.channel_flags = channel_flags;
	}

	public Long getRun_request() {
		return run_request;
	}

	public void setRun_request(Long run_request) {
		this.run_request = run_request;
	}

	public Integer getOn_demand() {
		return on_demand;
	}

	public void setOn_demand(Integer on_demand) {
		this.on_demand = on_demand;
	}

	public Integer getOn_demand_days() {
		return on_demand_days;
	}

	public void setOn_demand_days(Integer on_demand_days) {
		this.on_demand_days = on_demand_days;
	}

	public String getFields_lock() {
		return fields_lock;
	}

	public void setFields_lock(String fields_lock) {
		this.fields_lock = fields_lock;
	}

	public String getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(String warehouse) {
		this.warehouse = warehouse;
	}

	public ObjectNode getExtra_info() {
		// Same lazy empty-object fallback as getAttributes, stored in extra_info so later reads
		// see the same node.
		if (extra_info == null) {
			extra_info = JsonNodeFactory.instance.objectNode();
		}
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = JsonColumns.parseObject(extra_info, "product.extra_info", getId());
	}

	public ObjectNode getChecks() {
		// Same fallback for checks, so writes into the returned node stay on this Product.
		if (checks == null) {
			checks = JsonNodeFactory.instance.objectNode();
		}
		return checks;
	}

	public void setChecks(String checks) {
		this.checks = JsonColumns.parseObject(checks, "product.checks", getId());
	}

	public Integer getPromo() {
		return promo;
	}

	public void setPromo(Integer promo) {
		this.promo = promo;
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
	 * Image url number i (1 to 9), or null for any other number.
	 */
	@Transient
	public String getUrl_image(int i) {
		// Maps the index straight to the field: getUrl_image(3) returns url_image3. A loop over
		// all images must run from 1 to 9 inclusive, because 0 or 10 fall to the default and give
		// null, which looks the same as a slot that was set to null.
		switch (i) {
			case 1: return url_image1;
			case 2: return url_image2;
			case 3: return url_image3;
			case 4: return url_image4;
			case 5: return url_image5;
			case 6: return url_image6;
			case 7: return url_image7;
			case 8: return url_image8;
			case 9: return url_image9;
			default: return null;
		}
	}

	/**
	 * Sets image url number i (1 to 9); any other number is ignored.
	 */
	public void setUrl_image(String url, int i) {
		// Note the argument order, url first and index second. setUrl_image("x", 4) writes
		// url_image4, while setUrl_image("x", 10) hits the default and the url is dropped with no
		// error, so callers must check the range if losing a url matters.
		switch (i) {
			case 1: url_image1 = url; break;
			case 2: url_image2 = url; break;
			case 3: url_image3 = url; break;
			case 4: url_image4 = url; break;
			case 5: url_image5 = url; break;
			case 6: url_image6 = url; break;
			case 7: url_image7 = url; break;
			case 8: url_image8 = url; break;
			case 9: url_image9 = url; break;
			default: break;
		}
	}

	/**
	 * Weight in kilograms: a weight_um starting with "g" means grams, anything else (empty too)
	 * kilograms. A missing weight gives 0.
	 */
	public Double calculateWeightInKilogram() {
		// weight starts at 0.0 and becomes null only through setWeight(null); returning 0.0 here
		// avoids unboxing null in the division below, which would throw NullPointerException.
		if (weight == null) {
			return 0.0;
		}
		// isNotBlank must come first, because for "" or "  " the trimmed text is empty and
		// substring(0, 1) would throw StringIndexOutOfBoundsException. Only the first character is
		// tested, case-insensitively, so "g", " G ", "gr" and "grams" all count as grams, while
		// "kg" starts with k and does not.
		if (StringUtils.isNotBlank(weight_um) && weight_um.trim().substring(0, 1).equalsIgnoreCase("g")) {
			// Grams to kilograms: weight 1500.0 with weight_um "g" gives 1500.0 / 1000 = 1.5. The
			// Double is unboxed, so this is floating-point division, and 250 g gives 0.25, not 0.
			return weight / 1000;
		}
		// Any other unit is returned unchanged and read as kilograms: weight 2.0 with "kg" gives
		// 2.0, and so does 2.0 with "lb", since no other unit is converted.
		return weight;
	}
}
