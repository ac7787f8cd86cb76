/*
 * Reads and writes statistic rows, one per statistic_type, through the sr_company base DAO, and
 * never lets a DataAccessException or BaseException escape: each is logged and a fallback
 * returned.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Statistic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class StatisticDAO {
    private static final Logger logger = LoggerFactory.getLogger(StatisticDAO.class.getName());

    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    /**
     * On failure returns null instead of the updated statistic.
     */
    public Statistic update(Long id, Statistic statistic) {
        try {
            return companyBaseDAO.updateItem(id, statistic, Statistic.class);
        } catch (DataAccessException | BaseException e) {
            logger.error("error during update of statistics {}", id, e);
            return null;
        }
    }

    /**
     * On failure returns the passed statistic unchanged rather than null, so the caller still gets
     * an object back.
     */
    public Statistic insert(Statistic statistic){
        try {
            return companyBaseDAO.insertItem(statistic, Statistic.class);
        } catch (DataAccessException | BaseException e) {
            logger.error("error during insert of statistics ", e);
            return statistic;
        }
    }

    /**
     * On a database or base exception returns null after logging the requested type.
     */
    public Statistic getStatisticByType(String statistic_type) {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("statistic_type", statistic_type);
            return companyBaseDAO.getQueryItem("select * from statistic where statistic_type = :statistic_type",Statistic.class, args);
        } catch (DataAccessException | BaseException e) {
            logger.error("error during getStatisticByType for {}", statistic_type, e);
            return null;
        }
    }
}
