/*
 * Holds the product details of one order row, filled from one of three sources: a JSON definition
 * through parse, a database Product through updateProductInfo, or fixed placeholders through
 * dummyValues. The constructor decides whether parse runs; when it does not, the field
 * initializers supply the values. parse reads each key with the inherited parseLong, parseString,
 * parseDouble, parseInteger and parseBoolean helpers and keeps variations, compatibility and
 * attributes as raw JsonNode trees. Lombok generates the getters and setters for each instance
 * field.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.company.Product;

import lombok.Getter;
import lombok.Setter;

public class OrderRowProduct extends ParsedEntity {

	/**
	 * Shared boxed zero used as the initial and placeholder value of the price, shipping, cost,
	 * quantity and listing price fields.
	 */
	private static final Double ZERO = Double.valueOf(0.0);

	@Getter @Setter private Long product_id;
	@Getter @Setter private Long catalog_id;
	@Getter @Setter private String catalog_code;
	@Getter @Setter private String catalog_name;
	@Getter @Setter private String sku;
	@Getter @Setter private String sku_noprefix;
	@Getter @Setter private String ean;
	@Getter @Setter private String mpn;
	@Getter @Setter private String isbn;
	@Getter @Setter private String brand;
	@Getter @Setter private String catalog_category1;
	@Getter @Setter private String catalog_category2;
	@Getter @Setter private String catalog_category3;
	@Getter @Setter private String url_image1;
	@Getter @Setter private Double price1;
	@Getter @Setter private Double price_shipping1;
	@Getter @Setter private Double vat_perc;
	@Getter @Setter private String sku_variation;
	@Getter @Setter private String ean_variation;
	@Getter @Setter private String warehouse;
	@Getter @Setter private Integer on_demand_days;
	@Getter @Setter private Boolean on_demand;
	/**
	 * The extra fields start empty rather than null, but parse and updateProductInfo overwrite
	 * them with whatever their sources return.
	 */
	@Getter @Setter private String extra1 = "";
	@Getter @Setter private String extra2 = "";
	@Getter @Setter private String extra3 = "";
	@Getter @Setter private String extra4 = "";
	@Getter @Setter private String extra5 = "";
	@Getter @Setter private String extra6 = "";
	@Getter @Setter private String extra7 = "";
	@Getter @Setter private String extra8 = "";
	@Getter @Setter private String extra9 = "";
	@Getter @Setter private Double price2 = ZERO;
	@Getter @Setter private Double price3 = ZERO;
	@Getter @Setter private Double price4 = ZERO;
	@Getter @Setter private Double price5 = ZERO;
	@Getter @Setter private Double price6 = ZERO;
	@Getter @Setter private Double price_shipping2 = ZERO;
	@Getter @Setter private Double price_shipping3 = ZERO;
	@Getter @Setter private Double price_shipping4 = ZERO;
	@Getter @Setter private Double price_shipping5 = ZERO;
	@Getter @Setter private Double price_shipping6 = ZERO;
	@Getter @Setter private Double price_cost = ZERO;
	/**
	 * Raw JSON subtrees kept unparsed; they stay null unless parse finds the key or
	 * updateProductInfo copies them from a Product.
	 */
	@Getter @Setter private JsonNode variations = null;
	@Getter @Setter private JsonNode compatibility = null;
	@Getter @Setter private JsonNode attributes = null;
	@Getter @Setter private ListingFees listingFees;
	@Getter @Setter private String condition_code = "";
	@Getter @Setter private String condition_description = "";
	@Getter @Setter private String supplier_sku_prefix = "";
	/**
	 * Primitive, unlike on_demand and is_sro, so it can never be null and starts as false.
	 */
	@Getter @Setter private boolean repricing = false;
	@Getter @Setter private Double no_repricing_price = null;
	/**
	 * lowest_price, like is_sro, is set by none of parse, dummyValues or updateProductInfo, so
	 * only its setter changes it.
	 */
	@Getter @Setter private Double lowest_price = null;
	@Getter @Setter private Double quantity = ZERO;
	@Getter @Setter private Boolean is_sro;
	@Getter @Setter private Double listing_price = ZERO;
	@Getter @Setter private Double listing_price_noshipping = ZERO;
	@Getter @Setter private Double listing_price_shipping1 = ZERO;
	@Getter @Setter private Double listing_priceB2B = ZERO;
	@Getter @Setter private String origin_country = "";
	@Getter @Setter private String title = "";
	@Getter @Setter private Integer delivery_days = 0;

	public OrderRowProduct(JsonNode definition) {
		// A non-null definition whose JSON text is not exactly {} is parsed. An empty object, or
		// null while dummyValuesEnabled is off, leaves every field at its initializer, so for
		// example price2 stays 0.0 and title stays empty.
		if ((null == definition && dummyValuesEnabled) || (null != definition && !definition.toString().equals("{}")))
			parse(definition);
	}

	@Override
	public void parse(JsonNode node) {
		// Rejects null before any field is touched, so a failed call leaves the object unchanged.
		if (null == node)
			throw new RuntimeException("Input json node can't be null");
		// Each assignment replaces the field value, including non-null initial values such as ZERO
		// and empty strings, with whatever the helper returns for that key.
		product_id = parseLong(node, "product_id");
		catalog_id = parseLong(node, "catalog_id");
		catalog_code = parseString(node, "catalog_code");
		catalog_name = parseString(node, "catalog_name");
		sku = parseString(node, "sku");
		sku_noprefix = parseString(node, "sku_noprefix");
		ean = parseString(node, "ean");
		sku_variation = parseString(node, "sku_variation");
		ean_variation = parseString(node, "ean_variation");
		mpn = parseString(node, "mpn");
		isbn = parseString(node, "isbn");
		brand = parseString(node, "brand");
		url_image1 = parseString(node, "url_image1");
		catalog_category1 = parseString(node, "catalog_category1");
		catalog_category2 = parseString(node, "catalog_category2");
		catalog_category3 = parseString(node, "catalog_category3");
		price1 = parseDouble(node, "price1");
		price_shipping1 = parseDouble(node, "price_shipping1");
		vat_perc = parseDouble(node, "vat_perc");
		on_demand_days = parseInteger(node, "on_demand_days");
		on_demand = parseBoolean(node, "on_demand");
		warehouse = parseString(node, "warehouse");
		extra1 = parseString(node, "extra1");
		extra2 = parseString(node, "extra2");
		extra3 = parseString(node, "extra3");
		extra4 = parseString(node, "extra4");
		extra5 = parseString(node, "extra5");
		extra6 = parseString(node, "extra6");
		extra7 = parseString(node, "extra7");
		extra8 = parseString(node, "extra8");
		extra9 = parseString(node, "extra9");
		price2 = parseDouble(node, "price2");
		price3 = parseDouble(node, "price3");
		price4 = parseDouble(node, "price4");
		price5 = parseDouble(node, "price5");
		price6 = parseDouble(node, "price6");
		price_shipping2 = parseDouble(node, "price_shipping2");
		price_shipping3 = parseDouble(node, "price_shipping3");
		price_shipping4 = parseDouble(node, "price_shipping4");
		price_shipping5 = parseDouble(node, "price_shipping5");
		price_shipping6 = parseDouble(node, "price_shipping6");
		price_cost = parseDouble(node, "price_cost");
		// node.get returns null for an absent key, so these three become null when the key is
		// missing, and hold a JSON null node when the key is present with a null value.
		variations = node.get("variations");
		compatibility = node.get("compatibility");
		attributes = node.get("attributes");
		// listingFees is never left null after parse, because a missing key yields a default
		// ListingFees.
		listingFees = (node.has("listingFees") ? new ListingFees(node.get("listingFees")) : new ListingFees());
		condition_code = parseString(node, "condition_code");
		condition_description = parseString(node, "condition_description");
		supplier_sku_prefix = parseString(node, "supplier_sku_prefix");
		quantity = parseDouble(node, "quantity");
		repricing = parseBoolean(node, "repricing");
		no_repricing_price = parseDouble(node, "no_repricing_price");
		listing_price = parseDouble(node, "listing_price");
		listing_price_noshipping = parseDouble(node, "listing_price_noshipping");
		listing_price_shipping1 = parseDouble(node, "listing_price_shipping1");
		listing_priceB2B = parseDouble(node, "listing_priceB2B");
		origin_country = parseString(node, "origin_country");
		title = parseString(node, "title");
		delivery_days = parseInteger(node, "delivery_days");
	}

	/**
	 * Fills the fields with fixed placeholder values: zeros, empty strings, no JSON subtrees and a
	 * fresh ListingFees. It differs from the field initializers in a few places. For example,
	 * vat_perc is 22, condition_code is "none", and the two identifiers are 0 rather than null.
	 * lowest_price and is_sro are not touched.
	 */
	protected void dummyValues() {
		product_id = Long.valueOf(0);
		catalog_id = Long.valueOf(0);
		catalog_code = "";
		catalog_name = "";
		sku = "";
		sku_variation = "";
		sku_noprefix = "";
		ean = "";
		ean_variation = "";
		mpn = "";
		isbn = "";
		brand = "";
		url_image1 = "";
		catalog_category1 = "";
		catalog_category2 = "";
		catalog_category3 = "";
		price1 = ZERO;
		price_shipping1 = ZERO;
		vat_perc = Double.valueOf(22);
		on_demand_days = 0;
		on_demand = false;
		warehouse = "";
		extra1 = "";
		extra2 = "";
		extra3 = "";
		extra4 = "";
		extra5 = "";
		extra6 = "";
		extra7 = "";
		extra8 = "";
		extra9 = "";

		price2 = ZERO;
		price3 = ZERO;
		price4 = ZERO;
		price5 = ZERO;
		price6 = ZERO;
		price_shipping2 = ZERO;
		price_shipping3 = ZERO;
		price_shipping4 = ZERO;
		price_shipping5 = ZERO;
		price_shipping6 = ZERO;
		price_cost = ZERO;
		variations = null;
		compatibility = null;
		attributes = null;
		listingFees = new ListingFees();
		condition_code = "none";
		condition_description = "";
		supplier_sku_prefix = "";
		repricing = false;
		no_repricing_price = null;
		quantity = ZERO;
		listing_price = ZERO;
		listing_price_noshipping = ZERO;
		listing_price_shipping1 = ZERO;
		listing_priceB2B = ZERO;
		origin_country = "";
		title = "";
		delivery_days = 0;
	}

	/**
	 * Overwrites the catalog-derived fields with the values of a database Product, with the
	 * catalog id taken from product.getCatalog(). Order-specific data is left as it was, including
	 * catalog_code, catalog_name, sku_noprefix, the variation sku and ean, listingFees,
	 * supplier_sku_prefix, repricing, the listing prices and origin_country.
	 */
	public void updateProductInfo(Product product) {
		this.setBrand(product.getBrand());
		this.setCatalog_category1(product.getCatalog_category1());
		this.setCatalog_category2(product.getCatalog_category2());
		this.setCatalog_category3(product.getCatalog_category3());
		this.setCatalog_id(product.getCatalog());
		this.setProduct_id(product.getId());
		this.setEan(product.getEan());
		this.setIsbn(product.getIsbn());
		this.setMpn(product.getMpn());
		this.setSku(product.getSku());
		this.setUrl_image1(product.getUrl_image1());
		this.setPrice1(product.getPrice1());
		this.setPrice_shipping1(product.getPrice_shipping1());
		this.setVat_perc(product.getVat_perc());
		this.setOn_demand_days(product.getOn_demand_days());
		// Converts the numeric flag to a Boolean: only 1 gives true, so 0 or 2 give false, and a
		// null flag throws NullPointerException.
		this.setOn_demand(product.getOn_demand().intValue() == 1);
		// A null warehouse is stored as an empty string, unlike the other copied strings, which
		// keep whatever the Product returns, null included.
		this.setWarehouse(product.getWarehouse() != null ? product.getWarehouse() : "");
		this.setExtra1(product.getExtra1());
		this.setExtra2(product.getExtra2());
		this.setExtra3(product.getExtra3());
		this.setExtra4(product.getExtra4());
		this.setExtra5(product.getExtra5());
		this.setExtra6(product.getExtra6());
		this.setExtra7(product.getExtra7());
		this.setExtra8(product.getExtra8());
		this.setExtra9(product.getExtra9());
		this.setPrice2(product.getPrice2());
		this.setPrice3(product.getPrice3());
		this.setPrice4(product.getPrice4());
		this.setPrice5(product.getPrice5());
		this.setPrice6(product.getPrice6());
		this.setPrice_shipping2(product.getPrice_shipping2());
		this.setPrice_shipping3(product.getPrice_shipping3());
		this.setPrice_shipping4(product.getPrice_shipping4());
		this.setPrice_shipping5(product.getPrice_shipping5());
		this.setPrice_shipping6(product.getPrice_shipping6());
		this.setPrice_cost(product.getPrice_cost());
		this.setVariations(product.getVariations());
		this.setCompatibility(product.getCompatibility());
		this.setAttributes(product.getAttributes());
		this.setCondition_code(product.getCondition_code());
		this.setCondition_description(product.getCondition_description());
		this.setQuantity(product.getQuantity());
		this.setTitle(product.getTitle());
		this.setDelivery_days(product.getDelivery_days());
	}

}
