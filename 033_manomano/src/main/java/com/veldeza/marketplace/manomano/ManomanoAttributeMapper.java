package com.veldeza.marketplace.manomano;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.marketplace.manomano.measure.Measure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills a mandatory ManoMano attribute column from the listing's own attributes: first the product
 * variation's attributes, then the product's "attributes" list ({name, value}). Names match when
 * equal once case and everything but letters and digits are dropped, so "Colour name" fills
 * colour_name and "Max. energy efficiency rating" fills max._energy_efficiency_rating.
 */
public class ManomanoAttributeMapper {

    private final ManomanoDriver.ManomanoListing manomanoListing;
    private final LinkedHashMap<String, ObjectNode> mapManomanoAttributes;

    public ManomanoAttributeMapper(ManomanoDriver.ManomanoListing manomanoListing, LinkedHashMap<String, ObjectNode> mapManomanoAttributes) {
        this.manomanoListing = manomanoListing;
        this.mapManomanoAttributes = mapManomanoAttributes;
    }

    public Measure<?> mapManomanoColumnToMeasure(ManomanoColumns manomanoColumn) {
        // The ManoMano attribute of this column ("." in its name is "_" in the column), with its
        // label when ManoMano gives one.
        String attribute_name = manomanoColumn.name();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, ObjectNode> e : mapManomanoAttributes.entrySet()) {
            if (e.getKey().replace(".", "_").equals(manomanoColumn.name())) {
                attribute_name = e.getKey();
                // ManoMano's label for the attribute is one more name a listing attribute may
                // match.
                names.add(normalize(e.getValue().path("label").asText("")));
            }
        }
        // The attribute's own name is always a candidate. Names that normalize to "" are removed,
        // so a blank label or name never matches.
        names.add(normalize(attribute_name));
        names.removeIf(String::isEmpty);

        ProductVariation pv = manomanoListing.getProductVariation();
        // Variation attributes are searched before product attributes, and the first match in
        // iteration order wins.
        if (pv != null) {
            for (Map.Entry<String, String> e : pv.getAttributes().entrySet()) {
                // Null or blank values are skipped, so the search goes on to the next candidate.
                if (names.contains(normalize(e.getKey())) && e.getValue() != null && !e.getValue().trim().isEmpty()) {
                    // The Measure gets the trimmed value, its source and the value as stored.
                    return Measure.of(e.getValue().trim(), "variation." + e.getKey(), e.getValue());
                }
            }
        }

        Product product = manomanoListing.getProduct();
        if (product.getAttributes() != null) {
            for (JsonNode attribute : product.getAttributes().path("attributes")) {
                String name = attribute.path("name").asText("");
                String value = attribute.path("value").asText("");
                if (names.contains(normalize(name)) && !value.trim().isEmpty()) {
                    return Measure.of(value.trim(), "attributes." + name, value);
                }
            }
        }

        // No match leaves a missing measure that tells the user which attribute to add.
        return Measure.missing("Mandatory attribute " + attribute_name + " has no value: add a product attribute named " + attribute_name);
    }

    private static String normalize(String name) {
        return name.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
