/*
 * Checks that B2biresCsvRowConverter adds a channel column and an image column to each article
 * row, taking the image from the extra-info CSV keyed by article code.
 */
package com.veldeza.supplier.b2bires.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class B2biresCsvRowConverterTest {

	@Test
	void catalogRowsGetChannelAndImageFromAltreInfo() {
		// A1 has both img1 and img3; B2 has only img3.
		String altreInfo = "codice,img1,x,img3,a,b,c,img7\n"
				+ "A1,http://img/a1.jpg,x,http://img/a1-3.jpg,a,b,c,\n"
				+ "B2,,x,http://img/b2-3.jpg,a,b,c,\n";
		Map<String, AltreInfo> info = B2biresCsvRowConverter.translateAltreInfo(new ByteArrayInputStream(altreInfo.getBytes(StandardCharsets.UTF_8)), "3");

		String articoli = "codice,descrizione\nA1,Scarpa\nB2,Cappello\nC3,Borsa\n";
		StringBuilder out = new StringBuilder();
		B2biresCsvRowConverter.translateFromB2biresToSr("3", info, true, new ByteArrayInputStream(articoli.getBytes(StandardCharsets.UTF_8)), out);

		// The image is img1 when present, otherwise img3. B2 therefore gets b2-3.jpg, and C3,
		// absent from the extra info, gets an empty image.
		assertEquals("codice,descrizione,canale,immagine\n"
				+ "A1,Scarpa,3,http://img/a1.jpg\n"
				+ "B2,Cappello,3,http://img/b2-3.jpg\n"
				+ "C3,Borsa,3,\n", out.toString());
	}
}
