/*
 * Immutable holder that hands the translation helper and the master DAO to every generator,
 * notifier and manager constructor, so each factory takes one argument. The email and GA notifiers
 * read both values; the void classes ignore them.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.webcommon.WebCommonUtils;

public class OtpParams {
    private final MasterRWBaseDao dbMasterDao;
    private final WebCommonUtils commonUtils;

    public OtpParams(WebCommonUtils commonUtils, MasterRWBaseDao dbMasterDao) {
        this.dbMasterDao = dbMasterDao;
        this.commonUtils = commonUtils;
    }

    public MasterRWBaseDao getDbMasterDao() {
        return dbMasterDao;
    }

    public WebCommonUtils getCommonUtils() {
        return commonUtils;
    }
}
