/*
 * Describes one product as exchanged through the API and decides which product field names a
 * payload may use. Jackson fills the fields from JSON. Every field except catalog and sku starts
 * as Optional.empty(), so a key missing from the payload stays empty rather than null. The
 * constraint annotations are checked by a validator elsewhere. The static name sets let callers
 * sort incoming keys: forbidden keys, keys accepted on update, and the wider set accepted on
 * creation, which is the updatable keys plus catalog and sku.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.annotation.ExistsInDB;
import com.veldeza.common.annotation.NonBlank;
import com.veldeza.common.annotation.OnCreate;
import com.veldeza.common.annotation.PositiveNumber;
import com.veldeza.common.annotation.SafeHtml;
import com.veldeza.common.annotation.ValidText;
import com.veldeza.common.annotation.ValidUrl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown JSON keys are dropped instead of failing deserialization, and null values are left out
 * when the object is written back to JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiProductDTO {

	
	/**
	 * Plain Long rather than Optional, so an absent key leaves null. The name appears only in the
	 * allowed set, not the updatable one, so it counts for creation but not for update.
	 */
	@ExistsInDB(table = "catalog", message = "Catalog ID is not valid")
	@Getter
	@Setter
	private Long catalog;

	/**
	 * Like catalog, sku is outside the updatable set and is only accepted through the allowed set
	 * used for creation.
	 */
	@NonBlank
	@Getter
	@Setter
	private String sku;

	@Getter
	@Setter
	@ValidText
	private Optional<String> condition_code = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> condition_description = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> sku_label = Optional.empty();

	@Getter
	@Setter
	@SafeHtml
	private Optional<String> title = Optional.empty();

	@Getter
	@Setter
	@SafeHtml
	private Optional<String> subtitle = Optional.empty();

	@Getter
	@Setter
	@SafeHtml
	private Optional<String> description = Optional.empty();

	@Getter
	@Setter
	@SafeHtml
	private Optional<String> description_extra = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> brand = Optional.empty();

	/**
	 * The positive check belongs to the OnCreate group, so it runs only when validation is invoked
	 * with that group. Validating without it does not check quantity.
	 */
	@Getter
	@Setter
	@PositiveNumber(groups = OnCreate.class)
	private Optional<Double> quantity = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image1 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image2 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image3 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image4 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image5 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image6 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image7 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image8 = Optional.empty();

	@Getter
	@Setter
	@ValidUrl
	private Optional<String> url_image9 = Optional.empty();

	@Getter
	@Setter
	@PositiveNumber(groups = OnCreate.class)
	private Optional<Double> price1 = Optional.empty();

	/**
	 * This price field and the later cost, shipping, fee, VAT and weight numbers carry no
	 * constraint annotation, so validation accepts any value here, including zero or negatives.
	 */
	@Getter
	@Setter
	private Optional<Double> price2 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price3 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price4 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price5 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price6 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_cost = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_shipping1 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_shipping2 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_shipping3 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_shipping4 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_shipping5 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> price_shipping6 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> fee_additional1 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> fee_additional2 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> fee_additional3 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> fee_additional4 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> fee_additional5 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> fee_additional6 = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> vat_perc = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> ean = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> isbn = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> mpn = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> asin = Optional.empty();

	@Getter
	@Setter
	private Optional<Double> weight = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> weight_um = Optional.empty();

	/**
	 * Kept as a raw Jackson array tree, so its elements are not validated field by field.
	 */
	@Getter
	@Setter
	private Optional<ArrayNode> variations = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra1 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra2 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra3 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra4 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra5 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra6 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra7 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra8 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> extra9 = Optional.empty();

	@Getter
	@Setter
	@ValidText
	private Optional<String> item_note = Optional.empty();

	@Getter
	@Setter
	private Optional<Integer> delivery_days = Optional.empty();

	/**
	 * Any JSON shape is accepted here: object, array or scalar.
	 */
	@Getter
	@Setter
	private Optional<JsonNode> attributes = Optional.empty();

	@Getter
	@Setter
	private Optional<Integer> on_demand = Optional.empty();

	@Getter
	@Setter
	private Optional<Integer> on_demand_days = Optional.empty();

	@Getter
	@Setter
	private Optional<String> fields_lock = Optional.empty();


	@Getter
	@Setter
	private Optional<String> catalog_category1 = Optional.empty();

	@Getter
	@Setter
	private Optional<String> catalog_category2 = Optional.empty();

	@Getter
	@Setter
	private Optional<String> catalog_category3 = Optional.empty();

	@Getter
	@Setter
	private Optional<ArrayNode> channel_categories = Optional.empty();

	@Getter
	@Setter
	private Optional<Integer> promo = Optional.empty();

	//Fields forbidden in update and creation
	private static Set<String>		forbiddenFields		= Set.of("id", "description_changed", "lang", "availability",
			"url", "ean_new", "fupid", "raee", "is_variation", "import_action", "compatibility", "channel_flags",
			"run_request", "warehouse", "created", "modified", "extra_info", "checks");

	/**
	 * Exact, case-sensitive lookup: "id" gives true, while "Id" and "sku" give false.
	 */
	public static boolean	_isFieldForbidden(String name) {
		return forbiddenFields.contains(name);
	}

	// These are the fields available for update
	private static final Set<String>	updatableFields	= Set.of("condition_code", "condition_description", "sku_label",
			"title", "subtitle", "description", "description_extra", "brand", "quantity", "url_image1", "url_image2",
			"url_image3", "url_image4", "url_image5", "url_image6", "url_image7", "url_image8", "url_image9", "price1",
			"price2", "price3", "price4", "price5", "price6", "price_cost", "price_shipping1", "price_shipping2",
			"price_shipping3", "price_shipping4", "price_shipping5", "price_shipping6", "fee_additional1",
			"fee_additional2", "fee_additional3", "fee_additional4", "fee_additional5", "fee_additional6",
			"vat_perc", "ean", "isbn", "mpn", "asin", "weight", "weight_um", "variations",
			"extra1", "extra2", "extra3", "extra4", "extra5", "extra6", "extra7", "extra8", "extra9", "item_note", 
			"delivery_days", "attributes", "on_demand", "on_demand_days", "fields_lock", "catalog_category1",
			"catalog_category2", "catalog_category3", "channel_categories", "promo");

	/**
	 * Returns the Set.of instance itself, which is immutable. A caller calling add or remove on it
	 * gets UnsupportedOperationException.
	 */
	public static Set<String>	_getUpdatablefields() {
		return updatableFields;
	}

	/**
	 * Goes through the getter, so "title" gives true while "catalog" and "sku" give false even
	 * though they are accepted on creation.
	 */
	public static boolean	_isFieldUpdatable(String name) {
		return _getUpdatablefields().contains(name);
	}

	//Updatable and creatable fields
	private static final Set<String>	allowedFields;
	static {
		// Copied into a HashSet because the Set.of result cannot be extended. This block must stay
		// below the updatableFields declaration, since static initializers run in text order and
		// updatableFields would otherwise still be null.
		Set<String> temp = new HashSet<>(updatableFields);
		temp.add("catalog");
		temp.add("sku");
		// Wrapping the set keeps callers of the check below from changing it after class
		// initialization.
		allowedFields = Collections.unmodifiableSet(temp);
	}

	/**
	 * Used for creation checks: "sku" and "price1" give true, "id" gives false, as does any name
	 * outside both the updatable set and the two added keys.
	 */
	public static boolean	_isFieldAllowed(String name) {
		return allowedFields.contains(name);
	}


}
