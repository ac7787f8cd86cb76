/*
 * Checks that B2bhubDriver builds its origin stream from the requested catalogs only, in the order
 * set by the catalog structure, and reports the stream's length. A stub B2bHubRest serves catalog
 * contents from an in-memory map. Every other download path throws, so any use of them fails the
 * test.
 */
package com.veldeza.supplier.b2bhub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.supplier.b2bhub.B2bhubDriver.B2bhubCatalog;
import com.veldeza.supplier.b2bhub.B2bhubDriver.B2bhubOriginParams;
import com.veldeza.supplier.origin.OriginResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class B2bhubOriginTest {

	@Test
	void requestedCatalogsAreJoinedInSequenceOrderOnSeparateLines() throws Exception {
		// Keys are the names getCatalogFileName returns for each catalog; ZZ exists but is never
		// requested.
		Map<String, String> files = Map.of(
				"B2BHUB_X_AB", "a1;b1\n",
				"B2BHUB_X_CD", "c1;d1",
				"B2BHUB_X_ZZ", "z1;z1\n");
		B2bHubRest rest = new B2bHubRest() {
			public List<B2bhubCatalogStructure> downloadB2bHubCatalogStructure() {
				// The fifth argument is 2 for AB and 1 for CD, and the output puts CD before AB.
				return List.of(
						new B2bhubCatalogStructure("B2BHUB_X", "AB", "ab", 1, 2, "s", "c"),
						new B2bhubCatalogStructure("B2BHUB_X", "ZZ", "zz", 1, 0, "s", "c"),
						new B2bhubCatalogStructure("B2BHUB_X", "CD", "cd", 1, 1, "s", "c"));
			}
			public void consumeB2bHubCatalogAsInputStream(B2bhubCatalog catalog, Consumer<InputStream> consumer) {
				consumer.accept(new ByteArrayInputStream(files.get(catalog.getCatalogFileName()).getBytes(StandardCharsets.UTF_8)));
			}
			public InputStream getB2bHubCatalogAsInputStream(B2bhubCatalog catalog) {
				throw new UnsupportedOperationException();
			}
			public InputStream getB2bHubCatalogAsInputStreamFromCache(B2bhubCatalog catalog) {
				throw new UnsupportedOperationException();
			}
			public void consumeB2bHubCatalogFromCacheAsPath(B2bhubCatalogStructure catalog, Consumer<Path> consumer) {
				throw new UnsupportedOperationException();
			}
		};

		B2bhubOriginParams params = new B2bhubOriginParams(5L, 9L,
				List.of(new B2bhubCatalog("B2BHUB_X", "AB"), new B2bhubCatalog("B2BHUB_X", "CD")));
		// Structure (1, 2) orders the two requested catalogs CD then AB; ZZ is left out.
		OriginResult res = new B2bhubDriver(rest).getOriginAsStream(params);
		String origin;
		try (InputStream is = res.getInputStream()) {
			origin = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}

		// CD's "c1;d1" has no final newline and is followed by "\r\n"; AB's own trailing "\n" is
		// kept, giving "c1;d1\r\na1;b1\n".
		assertEquals("c1;d1\r\na1;b1\n", origin);
		// The text is ASCII, so the reported byte length equals the character count.
		assertEquals(origin.length(), res.getLength());
	}
}
