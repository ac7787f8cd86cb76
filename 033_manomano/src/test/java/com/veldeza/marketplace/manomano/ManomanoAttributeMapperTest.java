/*
 * Checks how ManomanoAttributeMapper fills ManoMano attribute columns from a listing. A product
 * attribute whose name matches the column is trimmed and reported with its source, a variation's
 * own attribute is used instead of the product's, and a mandatory column that nothing supplies
 * gives an empty cell with a warning message.
 */
package com.veldeza.marketplace.manomano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.manomano.measure.Measure;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ManomanoAttributeMapperTest {

    @Test
    void mandatoryAttributesComeFromVariationThenProductAttributes() {
        Product product = new Product();
        product.setSku("P1");
        product.setAttributes("{\"attributes\":[{\"name\":\"Max. energy efficiency rating\",\"value\":\" A++ \"},"
                + "{\"name\":\"Colour name\",\"value\":\"Rosso\"}]}");
        ListingBundle lb = new ListingBundle();
        lb.setProduct(product);
        lb.setListing(new Listing());
        ProductVariation pv = new ProductVariation();
        pv.setSku("P1-B");
        pv.setAttributes(Map.of("colour_name", "Blu"));

        // Mandatory ManoMano attributes keyed by their ManoMano name, in insertion order; both
        // mappers receive this same map.
        LinkedHashMap<String, ObjectNode> attributes = new LinkedHashMap<>();
        for (String name : new String[] {"max._energy_efficiency_rating", "colour_name", "style"}) {
            attributes.put(name, JsonNodeFactory.instance.objectNode().put("name", name).put("mandatory", true));
        }

        ManomanoAttributeMapper mapper = new ManomanoAttributeMapper(new ManomanoDriver.ManomanoListing(lb), attributes);
        Measure<?> energy = mapper.mapManomanoColumnToMeasure(ManomanoColumns.max__energy_efficiency_rating);
        // " A++ " from the product attributes comes back trimmed, and the source names the
        // attributes list plus the attribute as written in the product.
        assertEquals("A++", energy.asValue());
        assertEquals("attributes.Max. energy efficiency rating", energy.sr_attribute_source());
        assertEquals("Rosso", mapper.mapManomanoColumnToMeasure(ManomanoColumns.colour_name).asValue());

        // Same product, now listed as variation P1-B: its colour_name "Blu" is used instead of the
        // product's "Rosso".
        ManomanoAttributeMapper variationMapper = new ManomanoAttributeMapper(new ManomanoDriver.ManomanoListing(lb, pv), attributes);
        assertEquals("Blu", variationMapper.mapManomanoColumnToMeasure(ManomanoColumns.colour_name).asValue());

        // Neither the product nor any variation supplies style, so the cell stays "" and a message
        // is set.
        Measure<?> style = mapper.mapManomanoColumnToMeasure(ManomanoColumns.style);
        assertEquals("", style.asValue());
        assertTrue(style.message().isPresent());
    }
}
