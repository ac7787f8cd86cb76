package com.veldeza.common.model.db.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Product weight unit and numbered image urls.
 */
class ProductTest {

	@Test
	void weightInGramsIsConvertedToKilograms() {
		Product p = new Product();
		p.setWeight(2500.0);
		p.setWeight_um("gr");
		assertEquals(2.5, p.calculateWeightInKilogram());
		p.setWeight_um("");
		assertEquals(2500.0, p.calculateWeightInKilogram());
		p.setWeight(null);
		assertEquals(0.0, p.calculateWeightInKilogram());
	}

	@Test
	void imageUrlsAreAddressedByNumber() {
		Product p = new Product();
		p.setUrl_image("http://img/3.jpg", 3);
		assertEquals("http://img/3.jpg", p.getUrl_image3());
		assertEquals("http://img/3.jpg", p.getUrl_image(3));
		assertNull(p.getUrl_image(10));
	}
}
