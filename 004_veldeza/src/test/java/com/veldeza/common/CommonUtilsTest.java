package com.veldeza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.db.master.Translation;
import com.veldeza.dao.master.TranslationDao;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Localized messages: a message stored as JSON is rendered later with its arguments, from the key
 * itself while no translation exists.
 */
class CommonUtilsTest {

	@Test
	void untranslatedJsonMessageIsRenderedFromItsKey() {
		TranslationDao noTranslations = new TranslationDao() {
			@Override
			public Translation getTranslation(String key, String context) {
				return null;
			}

			@Override
			public Translation insert(String key, String context) {
				return null;
			}
		};
		String message = CommonUtils.jsonLocalizedMessage("log", "Unable to find product, id=_id_", "_id_", 5L);
		assertEquals("Unable to find product, id=5", new CommonUtils(noTranslations).translate(message, Locale.ITALIAN));
	}
}
