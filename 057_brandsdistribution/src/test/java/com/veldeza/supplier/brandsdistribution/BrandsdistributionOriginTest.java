/*
 * Checks the image-only origin of the brandsdistribution driver, read from a cached XML feed under
 * the company data directory. There is one row per product and one per model, with the pictures
 * turned into absolute URLs.
 */
package com.veldeza.supplier.brandsdistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.company.data.repository.CompanyDataRepositoryLocalImpl;
import com.veldeza.supplier.SupplierDriver;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrandsdistributionOriginTest {

	@TempDir
	Path dir;

	@Test
	void freshCachedFeedGivesOneImageRowPerProductAndModel() throws Exception {
		// The cache file is looked up as
		// catalog/origin/brandsdistribution/cached_company_<company>.xml under company_data_dir,
		// with company 8 here.
		Path cache = Files.createDirectories(dir.resolve("catalog/origin/brandsdistribution")).resolve("cached_company_8.xml");
		Files.writeString(cache, "<root><items><item><id>101</id>"
				+ "<pictures><image><url>/img/a.jpg</url></image><image><url>/img/b.jpg</url></image></pictures>"
				+ "<models><model><id>5</id></model><model><id>6</id></model></models>"
				+ "</item></items></root>");

		// The driver is obtained by its name.
		SupplierDriver driver = SupplierDriver.getInstance("brandsdistribution", null);
		String origin = driver.getOriginSupplier(new CompanyDataRepositoryLocalImpl()).get().getOrigin(new JSONObject()
				.put("company_data_dir", dir.toString()).put("company", "8").put("locale_code", "it_IT").put("onlyImageUrl", true));

		String a = "https://www.brandsdistribution.com/img/a.jpg";
		String b = "https://www.brandsdistribution.com/img/b.jpg";
		// Each row holds the id, then three picture slots, and ends with an extra "|". Models get
		// rows of their own with id "101_<model id>" and the product's pictures.
		assertEquals("product_id|picture 1|picture 2|picture 3\n"
				+ "101|" + a + "|" + b + "||\n"
				+ "101_5|" + a + "|" + b + "||\n"
				+ "101_6|" + a + "|" + b + "||\n", origin);
	}

	@Test
	void indentedFeedKeepsPicturesAndModels() throws Exception {
		Path cache = Files.createDirectories(dir.resolve("catalog/origin/brandsdistribution")).resolve("cached_company_8.xml");
		Files.writeString(cache, "<root>\n <items>\n  <item>\n   <id>101</id>\n"
				+ "   <pictures>\n    <image><url>/img/a.jpg</url></image>\n   </pictures>\n"
				+ "   <models>\n    <model><id>5</id></model>\n   </models>\n"
				+ "  </item>\n </items>\n</root>\n");

		SupplierDriver driver = SupplierDriver.getInstance("brandsdistribution", null);
		String origin = driver.getOriginSupplier(new CompanyDataRepositoryLocalImpl()).get().getOrigin(new JSONObject()
				.put("company_data_dir", dir.toString()).put("company", "8").put("locale_code", "it_IT").put("onlyImageUrl", true));

		String a = "https://www.brandsdistribution.com/img/a.jpg";
		assertEquals("product_id|picture 1|picture 2|picture 3\n"
				+ "101|" + a + "|||\n"
				+ "101_5|" + a + "|||\n", origin);
	}
}
