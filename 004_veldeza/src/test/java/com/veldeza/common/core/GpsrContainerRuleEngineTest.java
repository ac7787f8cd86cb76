/*
 * Feeds rules to GpsrContainerRuleEngine and checks the GpsrContainer built for a listing and
 * product. Each GPSR section takes its values from a single rule and records that rule's id. A
 * rule with from_catalog set takes the section from the product's gpsr attributes instead of from
 * its own settings.
 */
package com.veldeza.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.gpsr.GpsrContainer;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.json.ShopRule;

import org.junit.jupiter.api.Test;

/**
 * GPSR rules: one rule per section, and catalog data when the rule asks for it.
 */
class GpsrContainerRuleEngineTest {

	/**
	 * Builds a Shop_rule from JSON with rule_type, priority and settings, sets its id and wraps it
	 * in ShopRule. Settings is spliced in as raw text, so it must be a JSON object.
	 */
	private static ShopRule rule(long id, int priority, String type, String settings) throws Exception {
		Shop_rule sr = new Shop_rule((ObjectNode) new ObjectMapper()
				.readTree("{\"rule_type\":\"" + type + "\",\"priority\":" + priority + ",\"settings\":" + settings + "}"));
		sr.setId(id);
		return new ShopRule(sr);
	}

	@Test
	void sectionComesFromProductWhenRuleAsksForCatalogData() throws Exception {
		GpsrContainerRuleEngine engine = new GpsrContainerRuleEngine();
		engine.addRuleIfMatch(rule(7, 1, "gpsr_manufacturer", "{\"company_name\":\"Rule Spa\",\"from_catalog\":true}"));
		engine.addRuleIfMatch(rule(8, 1, "gpsr_hazmat", "{\"component\":\"battery\"}"));
		Product p = new Product();
		p.setAttributes("{\"gpsr\":{\"manufacturer\":{\"company_name\":\"Maker Srl\"}}}");

		GpsrContainer c = engine.applyInstant(new Listing(), p);

		// The product's manufacturer name wins over the rule's company_name because the rule sets
		// from_catalog, yet the section still records rule 7 as its source.
		assertEquals("Maker Srl", c.getManufacturer().getCompanyName());
		assertTrue(c.isManufacturerLoadedFromProduct());
		assertEquals(7L, c.getManufacturerRule());
		assertEquals("battery", c.getHazmat().getComponent());
		assertFalse(c.isHazmatLoadedFromProduct());
		// No responsible-person rule was added, so that section stays null.
		assertNull(c.getResponsiblePersons());
	}

	@Test
	void firstMatchingRuleWinsOverTheDefault() throws Exception {
		GpsrContainerRuleEngine engine = new GpsrContainerRuleEngine();
		engine.addRuleIfMatch(rule(1, 0, "gpsr_manufacturer", "{\"company_name\":\"Default\"}"));
		engine.addRuleIfMatch(rule(2, 1, "gpsr_manufacturer", "{\"company_name\":\"Specific\"}"));
		engine.addRuleIfMatch(rule(3, 2, "gpsr_manufacturer", "{\"company_name\":\"Later\"}"));

		GpsrContainer c = engine.applyInstant(new Listing(), new Product());

		// With priorities 0, 1 and 2, rule 2 is chosen: the priority-0 rule is passed over, and
		// rule 3, added later, does not replace it.
		assertEquals("Specific", c.getManufacturer().getCompanyName());
		assertEquals(2L, c.getManufacturerRule());
	}
}
