/*
 * Declares lookup and insert operations for translation rows identified by an object key and
 * context pair.
 */
package com.veldeza.dao.master;

import com.veldeza.common.model.db.master.Translation;

public interface TranslationDao {


    Translation getTranslation(String object_key, String object_context);

    Translation insert(String object_key, String object_context);
}
