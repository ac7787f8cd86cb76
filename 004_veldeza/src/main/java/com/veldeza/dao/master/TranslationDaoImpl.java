/*
 * Reads and creates rows of sr_master.translation through the shared master base DAO, matching on
 * object key and context. Both public methods go through one private query helper. Insert first
 * looks up the pair and returns any existing row. Otherwise it inserts a new row and re-reads it.
 * The class runs in read-only transactions on the master transaction manager, and insert overrides
 * that with a read-write one.
 */
package com.veldeza.dao.master;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Translation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class TranslationDaoImpl implements TranslationDao {
    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(TranslationDaoImpl.class);
    @Autowired
    @Qualifier("sr_master_baseDao")
    protected MasterRWBaseDao dbDao;


    @Override
    public Translation getTranslation(String key, String context) {
        return _getTranslation(key, context);
    }

    private Translation _getTranslation(String key, String context) {
        MapSqlParameterSource qargs = new MapSqlParameterSource();
        String query = "SELECT * FROM sr_master.translation WHERE object_key = :key AND object_context = :context";
        qargs.addValue("key", key);
        qargs.addValue("context", context);
        logger.trace("Translation QUERY: [{}]", query);
        // Insert relies on this result being null to mean no row matches the pair.
        return dbDao.getQueryItem(query, Translation.class, qargs);
    }

    @Override
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager")
    public Translation insert(String key, String context) {
        Translation res = _getTranslation(key, context);
        if (res != null) {
            return res;
        }
        try {
            Translation translation = new Translation();
            translation.setObject_key(key);
            translation.setObject_context(context);
            dbDao.insertItem(translation, Translation.class);
            // Re-reads instead of returning the local object, so the caller gets the row as
            // stored.
            return _getTranslation(key, context);
        } catch (RuntimeException re) {
            logger.warn("Unable to save translation for [{}] [{}]", key, context);
            // Rethrown after logging so Spring's default rollback on runtime exceptions applies
            // and callers still see the failure.
            throw re;
        }
    }
}
