/*
 * Read-only lookups of Sr_service rows in the master database, by id, by code, or as a paginated
 * filtered list, all under the class's read-only sr_master_txManager transaction. Failures are
 * rewrapped as BaseException with SR_SERVICE_GET_ERROR or SR_SERVICE_GET_LIST_ERROR. A
 * BaseException raised by masterBaseDAO keeps its original message and inner exception rather than
 * being nested inside the new one.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Sr_service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

//============================================================================//
//                                                                            //
//  ATTENTION PLEASE... DEFAULT TRANSACTIONAL METHODS ARE EXPECTED TO BE      //
//  ONLY FOR WRITE PART TRANSACTIONS MUST BE SET TO READONLY WHENEVER         //
//  POSSIBLE                                                                  //
//============================================================================//

@Repository
@Transactional(value="sr_master_txManager",
    readOnly=true,
    propagation=Propagation.REQUIRED)
public class Sr_serviceDAO {

    /**
     * Master DAO bean used for all three lookups, always inside the class-level read-only
     * transaction.
     */
    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterBaseDao masterBaseDAO;

    /**
     * Any failure becomes SR_SERVICE_GET_ERROR; when no row exists, the method returns whatever
     * getItem gives back.
     */
    public Sr_service getSr_service(Long id) throws BaseException {
        Sr_service service = null;
        try {
            service = masterBaseDAO.getItem(id, Sr_service.class);
        } catch (BaseException e) {
            throw new BaseException("SR_SERVICE_GET_ERROR", "sr_company_ws.error.service", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("SR_SERVICE_GET_ERROR", "sr_company_ws.error.service", e.getLocalizedMessage(), e);
        }
        return service;
    }

    /**
     * Returns null when no service has the code; query failures are rethrown as
     * SR_SERVICE_GET_ERROR.
     */
    public Sr_service getSr_serviceByCode(String code) {
        Sr_service service = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("code", code);
            service = masterBaseDAO.getQueryItem("select * from sr_master.sr_service where code = :code", Sr_service.class, args);
        } catch (DataAccessException e) {
            // The method declares no throws clause yet throws BaseException, which compiles
            // because BaseException is unchecked. Only DataAccessException and BaseException are
            // rewrapped; other runtime exceptions pass through unchanged.
            throw new BaseException("SR_SERVICE_GET_ERROR", "sr_company_ws.error.service", e.getLocalizedMessage(), e);
        } catch (BaseException e) {
            throw new BaseException("SR_SERVICE_GET_ERROR", "sr_company_ws.error.service", e.getOriginalMessage(), e.getException());
        }
        return service;
    }

    /**
     * Sets pagination on the shared masterBaseDAO just before getItems, and passes args and
     * projections through to it unchanged.
     */
    public List<Sr_service> getSr_services(MapSqlParameterSource args, Pagination pagination, List<String> projections) throws BaseException {
        List<Sr_service> services = null;
        try {
            masterBaseDAO.setPagination(pagination);
            services = masterBaseDAO.getItems(Sr_service.class, args, projections);
        } catch (BaseException e) {
            throw new BaseException("SR_SERVICE_GET_LIST_ERROR", "sr_company_ws.error.service", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("SR_SERVICE_GET_LIST_ERROR", "sr_company_ws.error.service", e.getLocalizedMessage(), e);
        }
        return services;
    }
}
