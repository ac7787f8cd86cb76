/*
 * Holds a shop catalog's settings read from JSON and turns the chosen field names into Product
 * getter functions. parse copies the plain values, then sends the six numbered shipping and fee
 * names through their setters by reflection so that empty names get a default, and finally calls
 * updateReflection. updateReflection resolves price_field and each numbered name into a
 * Function<Product, Double>, kept in a field and in two maps keyed 1 to 6. Callers read these
 * through getMethod_get_price and the indexed getters to pull a price, shipping price or fee from
 * a Product. The functions match the names as they stood at the last updateReflection call, so a
 * setter used later has no effect on them until updateReflection runs again.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_catalog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ShopCatalogSetting extends ParsedEntity {
    /**
     * Within this class its id is read only to build exception messages; it is set by the
     * Shop_catalog constructor or by setShopCatalog.
     */
    private Shop_catalog shopCatalog;
    
    /**
     * Names which of Product's price1 to price6 getters updateReflection selects; the getter and
     * setter both turn null or empty into "price1".
     */
    private String price_field;
    /**
     * Slot k may name any of price_shipping1 to price_shipping6, not only its own number, so slot
     * 1 holding "price_shipping3" makes shipping slot 1 read Product::getPrice_shipping3.
     */
    private String price_shipping_field1;
    private String price_shipping_field2;
    private String price_shipping_field3;
    private String price_shipping_field4;
    private String price_shipping_field5;
    private String price_shipping_field6;

    /**
     * Works like the shipping slots: slot k may name any of fee_additional1 to fee_additional6.
     */
    private String fee_additional_field1;
    private String fee_additional_field2;
    private String fee_additional_field3;
    private String fee_additional_field4;
    private String fee_additional_field5;
    private String fee_additional_field6;
    
    /**
     * parse assigns parseInteger's result over this default, so the 0 holds only for instances
     * built without parsing.
     */
    private Integer category_map_level = 0;
    private Boolean force_update_on_close;
    private Boolean skip_action_insert;
    private Boolean skip_action_update;
    private Boolean skip_action_close;
    private Boolean enable_listing_history;
    private Boolean force_sending_images;
	private Boolean skip_product_channel_categories;
	private String no_image_match;
	private String no_image_replacement;

    /**
     * Null when price_field matches none of price1 to price6.
     */
    @JsonIgnore private Function<Product, Double> method_get_price = null;
    /**
     * Both maps stay null until updateReflection first runs; after that they hold keys 1 to 6,
     * where a null value means the slot has no name.
     */
    @JsonIgnore public Map<Integer, Function<Product, Double>> method_get_price_shipping = null;
    @JsonIgnore private Map<Integer, Function<Product, Double>> method_get_fee_additional = null;
	
    public ShopCatalogSetting(){}
    
    /**
     * Delegates to the JsonNode constructor with the catalog's setting, so parsing and
     * updateReflection finish before shopCatalog is assigned.
     */
    public ShopCatalogSetting(Shop_catalog shopCatalog) {
    	this(shopCatalog.getSetting());
    	this.shopCatalog = shopCatalog;
    }
    
    /**
     * parse throws a RuntimeException if definition is null.
     */
    public ShopCatalogSetting(JsonNode definition) {
        super(definition);        
		parse(definition);
    }
    
    //getters and setters
    public String getPrice_field() {
        // Stores the default as well as returning it, so a price_field missing from the JSON
        // resolves to Product::getPrice1 in updateReflection.
        if (null == price_field || price_field.equals("")) price_field = "price1";
        return price_field;
    }
    public void setPrice_field(String price_field) {
        this.price_field = (null == price_field || price_field.equals("") ? "price1" : price_field);
    }
    public String getPrice_shipping_field1() {
		return price_shipping_field1;
	}
	public void setPrice_shipping_field1(String price_shipping_field1) {
		// Unlike setPrice_field, only the empty string is replaced: "" becomes "price_shipping1",
		// while a null argument makes equals throw NullPointerException.
		this.price_shipping_field1 = price_shipping_field1.equals("") ? "price_shipping1" : price_shipping_field1;
	}
	public String getPrice_shipping_field2() {
		return price_shipping_field2;
	}
	public void setPrice_shipping_field2(String price_shipping_field2) {
		this.price_shipping_field2 = price_shipping_field2.equals("") ? "price_shipping2" : price_shipping_field2;
	}
	public String getPrice_shipping_field3() {
		return price_shipping_field3;
	}
	public void setPrice_shipping_field3(String price_shipping_field3) {
		this.price_shipping_field3 = price_shipping_field3.equals("") ? "price_shipping3" : price_shipping_field3;
	}
	public String getPrice_shipping_field4() {
		return price_shipping_field4;
	}
	public void setPrice_shipping_field4(String price_shipping_field4) {
		this.price_shipping_field4 = price_shipping_field4.equals("") ? "price_shipping4" : price_shipping_field4;
	}
	public String getPrice_shipping_field5() {
		return price_shipping_field5;
	}
	public void setPrice_shipping_field5(String price_shipping_field5) {
		this.price_shipping_field5 = price_shipping_field5.equals("") ? "price_shipping5" : price_shipping_field5;
	}
	public String getPrice_shipping_field6() {
		return price_shipping_field6;
	}
	public void setPrice_shipping_field6(String price_shipping_field6) {
		this.price_shipping_field6 = price_shipping_field6.equals("") ? "price_shipping6" : price_shipping_field6;
	}
	public String getFee_additional_field1() {
		return fee_additional_field1;
	}
	public void setFee_additional_field1(String fee_additional_field1) {
		// Same rule as the shipping setters: "" becomes "fee_additional1", and a null argument
		// throws NullPointerException.
		this.fee_additional_field1 = fee_additional_field1.equals("") ? "fee_additional1" : fee_additional_field1;
	}
	public String getFee_additional_field2() {
		return fee_additional_field2;
	}
	public void setFee_additional_field2(String fee_additional_field2) {
		this.fee_additional_field2 = fee_additional_field2.equals("") ? "fee_additional2" : fee_additional_field2;
	}
	public String getFee_additional_field3() {
		return fee_additional_field3;
	}
	public void setFee_additional_field3(String fee_additional_field3) {
		this.fee_additional_field3 = fee_additional_field3.equals("") ? "fee_additional3" : fee_additional_field3;
	}
	public String getFee_additional_field4() {
		return fee_additional_field4;
	}
	public void setFee_additional_field4(String fee_additional_field4) {
		this.fee_additional_field4 = fee_additional_field4.equals("") ? "fee_additional4" : fee_additional_field4;
	}
	public String getFee_additional_field5() {
		return fee_additional_field5;
	}
	public void setFee_additional_field5(String fee_additional_field5) {
		this.fee_additional_field5 = fee_additional_field5.equals("") ? "fee_additional5" : fee_additional_field5;
	}
	public String getFee_additional_field6() {
		return fee_additional_field6;
	}
	public void setFee_additional_field6(String fee_additional_field6) {
		this.fee_additional_field6 = fee_additional_field6.equals("") ? "fee_additional6" : fee_additional_field6;
	}
	public Integer getCategory_map_level() {
		return category_map_level;
	}
	public void setCategory_map_level(Integer category_map_level) {
		this.category_map_level = category_map_level;
	}
	public Boolean getForce_update_on_close() {
        return force_update_on_close;
    }
    public void setForce_update_on_close(Boolean force_update_on_close) {
        this.force_update_on_close = force_update_on_close;
    }
    public Boolean getSkip_action_insert() {
        return skip_action_insert;
    }
    public void setSkip_action_insert(Boolean skip_action_insert) {
        this.skip_action_insert = skip_action_insert;
    }
    public Boolean getSkip_action_update() {
        return skip_action_update;
    }
    public void setSkip_action_update(Boolean skip_action_update) {
        this.skip_action_update = skip_action_update;
    }
    public Boolean getSkip_action_close() {
        return skip_action_close;
    }
    public void setSkip_action_close(Boolean skip_action_close) {
        this.skip_action_close = skip_action_close;
    }
    public Boolean getEnable_listing_history() {
        return enable_listing_history;
    }
    public void setEnable_listing_history(Boolean enable_listing_history) {
        this.enable_listing_history = enable_listing_history;
    }
    public Boolean getForce_sending_images() {
        return force_sending_images;
    }
    public void setForce_sending_images(Boolean force_sending_images) {
        this.force_sending_images = force_sending_images;
    }
    
    /**
     * Maps slot 1 to 6 onto its getter; any other index throws, so updateReflection's loop must
     * stay within 1 to 6.
     */
    private String getPrice_shipping_field (Integer i) {
    	if (i == 1) return getPrice_shipping_field1();
    	else if (i == 2) return getPrice_shipping_field2();
    	else if (i == 3) return getPrice_shipping_field3();
    	else if (i == 4) return getPrice_shipping_field4();
    	else if (i == 5) return getPrice_shipping_field5();
    	else if (i == 6) return getPrice_shipping_field6();
    	throw new RuntimeException("Unable to get ShopCatalog::getPrice_shipping_field for " + i + " of shopCatalog " + shopCatalog.getId());
    }
    
    /**
     * Fee counterpart of getPrice_shipping_field, with the same 1 to 6 range.
     */
    private String getFee_additional_field (Integer i) {
    	if (i == 1) return getFee_additional_field1();
    	else if (i == 2) return getFee_additional_field2();
    	else if (i == 3) return getFee_additional_field3();
    	else if (i == 4) return getFee_additional_field4();
    	else if (i == 5) return getFee_additional_field5();
    	else if (i == 6) return getFee_additional_field6();
    	throw new RuntimeException("Unable to get ShopCatalog::getFee_additional_field for " + i + " of shopCatalog " + shopCatalog.getId());
    }

	
	public Shop_catalog getShopCatalog() {
		return shopCatalog;
	}

	public void setShopCatalog(Shop_catalog shopCatalog) {
		this.shopCatalog = shopCatalog;
	}

	/**
	 * Existing maps are reused and their keys 1 to 6 overwritten. An unknown price_field only
	 * leaves method_get_price null, but an unknown shipping or fee name throws a RuntimeException.
	 */
	public void updateReflection() {    	
    	if (method_get_price_shipping == null) method_get_price_shipping = new HashMap<>();
    	if (null == method_get_fee_additional) method_get_fee_additional = new HashMap<>();    	
    	
    	if (null == getPrice_field() || getPrice_field().equals("")) method_get_price = null;
    	else if (getPrice_field().equals("price1")) method_get_price = Product::getPrice1;
    	else if (getPrice_field().equals("price2")) method_get_price = Product::getPrice2;
    	else if (getPrice_field().equals("price3")) method_get_price = Product::getPrice3;
    	else if (getPrice_field().equals("price4")) method_get_price = Product::getPrice4;
    	else if (getPrice_field().equals("price5")) method_get_price = Product::getPrice5;
    	else if (getPrice_field().equals("price6")) method_get_price = Product::getPrice6;
    	else method_get_price = null;
    	
    	// Turns a stored name into a getter, for example "price_shipping2" into
    	// Product::getPrice_shipping2; any other non-empty string throws.
    	Function<String, Function<Product, Double>> mapIdxToProductPriceShipping = (String field) -> {
			if (field.equals("price_shipping1")) return Product::getPrice_shipping1;
			else if (field.equals("price_shipping2")) return Product::getPrice_shipping2;
			else if (field.equals("price_shipping3")) return Product::getPrice_shipping3;
			else if (field.equals("price_shipping4")) return Product::getPrice_shipping4;
			else if (field.equals("price_shipping5")) return Product::getPrice_shipping5;
			else if (field.equals("price_shipping6")) return Product::getPrice_shipping6;
			else throw new RuntimeException("Unable to get Product::getPrice_shipping" + field + " of shopCatalog " + shopCatalog.getId());
		};  
		
		Function<String, Function<Product, Double>> mapIdxToProductFeeAdditional = (String field) -> {
			if (field.equals("fee_additional1")) return Product::getFee_additional1;
			else if (field.equals("fee_additional2")) return Product::getFee_additional2;
			else if (field.equals("fee_additional3")) return Product::getFee_additional3;
			else if (field.equals("fee_additional4")) return Product::getFee_additional4;
			else if (field.equals("fee_additional5")) return Product::getFee_additional5;
			else if (field.equals("fee_additional6")) return Product::getFee_additional6;
			else throw new RuntimeException("Unable to get Product::getFee_additional5" + field + " of shopCatalog " + shopCatalog.getId());
		};    	
		
    	// Fills keys 1 to 6 of both maps on every call, so each slot's entry reflects its current
    	// name, or null when that name is null or empty.
    	for (Integer i = 1; i <= 6; i++) {
			String field = getPrice_shipping_field(i);
			if (Strings.isNullOrEmpty(field)) {
				method_get_price_shipping.put(i, null);
			} else {
				method_get_price_shipping.put(i, mapIdxToProductPriceShipping.apply(field));
			}
			
			field = getFee_additional_field(i);
			if (Strings.isNullOrEmpty(field)) {
				method_get_fee_additional.put(i, null);
			} else {
				method_get_fee_additional.put(i, mapIdxToProductFeeAdditional.apply(field));
			}
		}
    }
    
	@Override
	public void parse(JsonNode n) {
		// Plain fields are assigned straight from the node, skipping their setters and so skipping
		// any defaults those setters apply.
		if (null != n) {
			price_field = parseString(n, "price_field");
			force_update_on_close = parseBoolean(n, "force_update_on_close");
			skip_action_insert = parseBoolean(n, "skip_action_insert");
			skip_action_update = parseBoolean(n, "skip_action_update");
			skip_action_close = parseBoolean(n, "skip_action_close");
			category_map_level = parseInteger(n, "category_map_level");
			enable_listing_history = parseBoolean(n, "enable_listing_history");
			force_sending_images = parseBoolean(n, "force_sending_images");
			skip_product_channel_categories = parseBoolean(n, "skip_product_channel_categories");
			no_image_match = parseString(n, "no_image_match");
			no_image_replacement = parseString(n, "no_image_replacement");
			
			// numbered fields go through their setters, which apply the default name on empty values
			for (Integer i = 1; i <= 6; i++) {
				try {
					ShopCatalogSetting.class.getMethod("setPrice_shipping_field" + i.toString(), String.class)
					.invoke(this, parseString(n, "price_shipping_field" + i.toString()));
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					throw new RuntimeException("unable to parse price_shipping_field " + i, e);
				}
				
				try {
					ShopCatalogSetting.class.getMethod("setFee_additional_field" + i.toString(), String.class)
					.invoke(this, parseString(n, "fee_additional_field" + i.toString()));
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					throw new RuntimeException("unable to parse fee_additional_field " + i, e);
				}
			}
			
			// Runs only after every numbered name has been set, so each function matches the name
			// just parsed.
			updateReflection();
		}
		else throw new RuntimeException("Input json node can't be null");
	}

	/**
	 * Fills fixed sample values in which slot k points to its own product getter, for example slot
	 * 3 to price_shipping3 and fee_additional3; the no_image fields keep their current values.
	 * Reflection failures propagate as checked exceptions.
	 */
	public void dummyValues() throws Exception {
        price_field = "price1";
        category_map_level = 1;
        force_update_on_close = false;
        enable_listing_history = false;
        skip_action_insert = false;
        skip_action_update = false;
        skip_action_close = false;
        force_sending_images = false;
        skip_product_channel_categories = false;
        
        for (Integer i = 1; i <= 6; i++) {
			ShopCatalogSetting.class.getMethod("setPrice_shipping_field" + i.toString(), String.class)
				.invoke(this, "price_shipping" + i.toString());
			
			ShopCatalogSetting.class.getMethod("setFee_additional_field" + i.toString(), String.class)
				.invoke(this, "fee_additional" + i.toString());			
		}
        
        // Rebuilds the functions so they agree with the sample names set above.
        updateReflection();
    }

    public Boolean getSkip_product_channel_categories() {
		return skip_product_channel_categories;
	}

	public void setSkip_product_channel_categories(Boolean skip_product_channel_categories) {
		this.skip_product_channel_categories = skip_product_channel_categories;
	}

	/**
	 * Null if price_field matched none of price1 to price6 at the last updateReflection call.
	 */
	public Function<Product, Double> getMethod_get_price() {
		return method_get_price;
	}
	
	/**
	 * The int is boxed to an Integer key. The result is null for an empty slot and for any index
	 * outside 1 to 6, and calling this before updateReflection has created the map throws
	 * NullPointerException.
	 */
	public Function<Product, Double> getMethod_get_price_shipping(int i) {
		return method_get_price_shipping.get(i);
	}
	
	/**
	 * Behaves like getMethod_get_price_shipping, reading the fee map instead.
	 */
	public Function<Product, Double> getMethod_get_fee_additional(int i) {
		return method_get_fee_additional.get(i);
	}

	public String getNo_image_match() {
		return no_image_match;
	}

	public void setNo_image_match(String no_image_match) {
		this.no_image_match = no_image_match;
	}

	public String getNo_image_replacement() {
		return no_image_replacement;
	}

	public void setNo_image_replacement(String no_image_replacement) {
		this.no_image_replacement = no_image_replacement;
	}
	
    
}
