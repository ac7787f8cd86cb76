/*
 * Checks that ImportProductLightResponse, built from a DOM document parsed from an inline XML
 * string, reports an error flag for each size from that size's own errors element. Of the two
 * sizes, the one carrying -18 must not be flagged and the one carrying -31 must be.
 */
package com.veldeza.marketplace.spartoo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ImportProductLightResponseTest {

	@Test
	void unchangedStockIsNotASizeError() throws Exception {
		// The root errors count is 1, which matches the single size that the assertions expect to
		// be flagged.
		String xml = "<root><errors>1</errors><catalogue><products><product><reference_partenaire>A1</reference_partenaire><size_list>"
				+ "<size><size_reference>S1</size_reference><errors>-18</errors></size>"
				+ "<size><size_reference>S2</size_reference><errors>-31</errors></size>"
				+ "</size_list></product></products></catalogue></root>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		// The assertions assume the sizes keep document order: index 0 is S1 with -18 and index 1
		// is S2 with -31.
		List<ImportProductLightResponse.Product.Size> sizes = new ImportProductLightResponse(doc).getProducts().get(0).sizes();

		assertFalse(sizes.get(0).isError());
		assertTrue(sizes.get(1).isError());
	}
}
