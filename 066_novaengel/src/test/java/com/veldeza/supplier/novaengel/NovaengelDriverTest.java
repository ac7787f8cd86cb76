/*
 * Checks that NovaengelDriver.getCSV keeps a product whose description contains a newline on a
 * single CSV row.
 */
package com.veldeza.supplier.novaengel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.supplier.novaengel.rest.NovaengelProduct;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NovaengelDriverTest {

    @Test
    void descriptionWithLineBreakStaysOnOneRow() throws Exception {
        NovaengelProduct product = new ObjectMapper().readValue("{\"Id\":1,\"ItemId\":\"A1\",\"Description\":\"Face\\ncream\",\"EANs\":[],"
                + "\"Families\":[],\"Properties\":[],\"Tags\":[]}", NovaengelProduct.class);

        String csv = new NovaengelDriver().getCSV(new ArrayList<>(List.of(product)));

        // Two lines in all; a newline copied raw from the description would split the product row
        // and give three.
        assertEquals(2, csv.split("\n").length);
    }
}
