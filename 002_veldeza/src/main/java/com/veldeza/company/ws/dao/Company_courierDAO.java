/*
 * Handles company_courier rows in the session company's database and reads per-courier settings.
 * Most methods take the company from SessionManager, set or embed its db_sr_company name, then
 * call CompanyBaseDao. getCourierSettingValue also reads the master Courier list into a temporary
 * courier table, then calls the schema's getCourierSettingValue function. It drops that table in a
 * finally block. Lookups report failure after logging, as null, false or 0.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.master.ws.account.SessionManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class Company_courierDAO {

    private static final Logger logger = LoggerFactory.getLogger(Company_courierDAO.class.getName());
    @Autowired
    private SessionManager session;
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;
    /**
     * Master-database DAO, used only to list Courier rows for the temporary table.
     */
    @Autowired
    @Qualifier("sr_master_baseDao_ro")
    private MasterBaseDao srMasterBaseDao;

    /**
     * Neither update nor delete declares a checked exception, so base DAO failures reach callers
     * as runtime exceptions; delete ignores its courier argument.
     */
    public Company_courier update(Long id, Company_courier courier){
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.updateItem(id, courier, Company_courier.class);
    }

    public boolean delete(Long id, Company_courier courier){
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.deleteItem(id, Company_courier.class);
    }

    public Company_courier insert(Company_courier courier) throws BaseException {
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);


        return companyBaseDAO.insertItem(courier, Company_courier.class);
    }

    /**
     * Returns null when getItem throws, logging only the message at debug level.
     */
    public Company_courier getCourier(Long id){
        Company_courier courier = null;
        try {
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            courier = companyBaseDAO.getItem(id, Company_courier.class);
        }catch (DataAccessException e){
            logger.debug(e.getLocalizedMessage());
        }catch (BaseException e){
            logger.debug(e.getLocalizedMessage());
        }

        return  courier;


    }

    /**
     * On failure null is returned, not an empty list, so callers must check for null.
     */
    public List<Company_courier> getCouriers(MapSqlParameterSource args, Pagination pagination){
        List<Company_courier> couriers = null;

        try{
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            companyBaseDAO.setPagination(pagination);
            couriers = companyBaseDAO.getItems(Company_courier.class, args);
        }
        catch (DataAccessException e){
            couriers = null;
            logger.debug(e.getLocalizedMessage());
        }

        catch (BaseException e){
            couriers = null;
            logger.debug(e.getLocalizedMessage());
        }
        return  couriers;
    }
    /**
     * The one-row check is keyed on the courier column. No row or several rows throw and give
     * false, while a positive id gives true: for example, id 3 makes active 1, which parses to
     * true.
     */
    public boolean isActive(Long courierId)  {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            args.addValue("courier",courierId);
            Map<String,Object> cmap = companyBaseDAO.getNamedJdbcTemplate().queryForMap("select id > 0 as active from " + dbName + ".company_courier where courier = :courier", args);
            String cs = cmap.get("active") != null ? cmap.get("active").toString() : "0";
            Boolean c = Integer.parseInt(cs) > 0 ? Boolean.TRUE : Boolean.FALSE;
            logger.trace("isActive: [{}]" + c);
            return c;
        } catch (DataAccessException e) {
            logger.debug(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Counts in the database with a courier filter; failures are logged and reported as 0.
     */
    public long getCourierCountByCode(Long courierId) {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            args.addValue("courier", courierId);
            Long count = companyBaseDAO.count(Company_courier.class, args);
            logger.trace("getCourierCountByCode for [{}] is [{}]", courierId, count);
            return count;
        } catch (BaseException | DataAccessException e) {
            logger.error("unable to getCourierCountByCode for [" + courierId + "]", e);
            return 0L;
        }
    }

    /**
     * courier stays null unless getQueryItem returns without throwing.
     */
    public Company_courier getCompanyCourierByCode(String code){
        Company_courier courier = null;
        try {

            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            args.addValue("code",code);
            courier = companyBaseDAO.getQueryItem("select * from " + dbName + ".company_courier where code = :code", Company_courier.class, args);
            logger.trace("courier: " + courier);
        }catch (DataAccessException | BaseException e){
            logger.debug(e.getLocalizedMessage());
        }

        return  courier;


    }

    /**
     * true reports only that the code lookup found a row and delete was called.
     */
    public boolean deleteByCode(String code) {
        boolean res = false;
        Company_courier courier = getCompanyCourierByCode(code);

        if(courier != null) {
            delete(courier.getId(), courier);
            res = true;
        }
        return res;
    }
    /**
     * Returns the function's value for the company_courier row whose id equals courierId, or null
     * on no row or on error. The order is fixed: create the temporary table, copy in every master
     * Courier id and code, then query. The copy must finish before the query runs.
     */
    public String getCourierSettingValue(Long courierId, String key)  {
        String o = null;
        Company company = session.getCompany();
        try {
            // CREATE OR REPLACE discards a leftover courier temporary table on the same
            // connection, so the inserts start from an empty table.
            companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE courier  (" +
                    "    id bigint(20) unsigned," +
                    "    code\tvarchar(50)," +
                    "    INDEX id (id)," +
                    "    INDEX code (code)" +
                    " ) ", new MapSqlParameterSource());

            // This runs one insert per master courier, so N couriers means N statements, each
            // binding that courier's id and code.
            List<Courier> countryList = srMasterBaseDao.getItems(Courier.class);
            countryList.forEach(c -> {
                MapSqlParameterSource _args = new MapSqlParameterSource();
                _args.addValue("id", c.getId());
                _args.addValue("code", c.getCode());
                companyBaseDAO.getNamedJdbcTemplate().update(" insert into courier " +
                                "(id, code)" +
                                " values (" +
                                "   :id, :code " +
                                " ) "
                        , _args);
            });

                    MapSqlParameterSource args = new MapSqlParameterSource();
                    String dbName = company.getDb_sr_company();
                    args.addValue("id", courierId);
                    args.addValue("key", key);
                    logger.debug("Query: select getCourierSettingValue(company_courier.id, :key) from " + dbName + ".company_courier where id = :id ["+ args.getValues()+"]");
                    // Both the function and the table are qualified with dbName, so this statement
                    // does not rely on setDbName.
                    o = companyBaseDAO.getNamedJdbcTemplate().queryForString("select " + dbName + ".getCourierSettingValue(id, :key) from " + dbName + ".company_courier where id = :id", args);
         } catch (EmptyResultDataAccessException ex) {
             // no row found: the result stays null
         } catch (Exception e) {
            // Any other failure, including ones while building the temporary table, also gives
            // null and is logged only at trace level.
            o = null;
            logger.trace(e.getLocalizedMessage());
        } finally {
           // The drop has its own try block so its failure is logged instead of thrown; an
           // exception thrown from finally would replace the returned value.
           try {
                    MapSqlParameterSource args = new MapSqlParameterSource();
                    companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".courier ", args);
                } catch (RuntimeException re) {
                    logger.error("Error dropping temporary table sr_company_" + company.getId() + ".courier", re);
                }
        }
        return o;
    }
}
