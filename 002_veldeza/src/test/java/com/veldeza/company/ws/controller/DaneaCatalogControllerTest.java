/*
 * Uploads a product XML to the danea endpoint, addressed by company and a random key. It checks
 * that the upload is written out as a CSV at the catalog's catalog-url and that exactly one
 * catalog_import run request is queued for that catalog. Before the call, the key is placed in
 * account 1's tokens with context danea. After each test the tokens are reset to an empty object.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.veldeza.company.ws.CompanyWsTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class DaneaCatalogControllerTest extends CompanyWsTestSupport {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<EasyfattProducts AppVersion=\"2\" Creator=\"Danea Easyfatt\" Mode=\"full\">\n"
			+ " <Products>\n"
			+ "  <Product><Code>D-100</Code><Description>Blue mug</Description><NetPrice1>8.20</NetPrice1>"
			+ "<Vat Perc=\"22\">22</Vat><AvailableQty>4</AvailableQty>"
			+ "<Variants><Variant><Size>L</Size><Color>Blue</Color><Barcode>8000000000017</Barcode><AvailableQty>3</AvailableQty></Variant></Variants>"
			+ "</Product>\n"
			+ " </Products>\n"
			+ "</EasyfattProducts>\n";

	/**
	 * New per test instance; it serves as the token, the catalog's key and the name of its folder.
	 */
	private final String uuid = UUID.randomUUID().toString();
	/**
	 * JUnit creates this folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void removeToken() {
		// Runs even when the test fails, so account 1 is not left holding the token.
		jdbc.update("UPDATE account SET tokens = '{}' WHERE id = 1");
	}

	@Test
	void daneaCatalogFileIsSavedAndItsImportQueued() throws Exception {
		jdbc.update("UPDATE account SET tokens = ? WHERE id = 1", "{\"values\":[{\"token\":\"" + uuid + "\",\"context\":\"danea\"}]}");
		// catalog-path is an absolute folder (CatalogService puts it under the company's data root)
		String path = dir.resolve(uuid).toString();
		// catalog-url points inside catalog-path, where the checks below read the CSV.
		long catalog = catalog("danea", "{\"key\":\"" + uuid + "\",\"catalog-path\":\"" + path + "\",\"catalog-url\":\"" + path + "/catalog.csv\"}");
		deleteAfter("DELETE FROM " + DB + ".run_request WHERE operation = 'catalog_import' AND object_ids = ?", String.valueOf(catalog));

		String out = mvc.perform(multipart("/catalog/danea/" + COMPANY + "/" + uuid)
				.file(new MockMultipartFile("file", "products.xml", "text/xml", XML.getBytes(StandardCharsets.UTF_8))))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

		// The reply is plain text: OK on the first line, then an ImageSendURL line.
		assertTrue(out.startsWith("OK\nImageSendURL="), out);
		Path csv = Path.of(path, "catalog.csv");
		String saved = Files.readString(csv);
		assertTrue(saved.contains("D-100") && saved.contains("Blue mug") && saved.contains("8000000000017"), saved);
		// Exactly one run request must exist for this catalog; a second queued import would fail
		// here.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM " + DB + ".run_request WHERE operation = 'catalog_import' AND object_ids = ?",
				Integer.class, String.valueOf(catalog)));
	}
}
