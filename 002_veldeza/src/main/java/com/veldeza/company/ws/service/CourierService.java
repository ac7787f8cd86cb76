/*
 * Reads a courier's Qapla settings and lists couriers from the master database. getQaplaAPIKey
 * looks in the courier's own definition first, then in the company's post-sales settings.
 * getAllCouriers queries CourierDAO with no filter arguments.
 */
package com.veldeza.company.ws.service;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.master.ws.dao.CourierDAO;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

@Service
public class CourierService {
    private static final Logger logger = LoggerFactory.getLogger(CourierService.class.getName());

    @Autowired
    private CourierDAO courierDao;

    public String getQaplaAPIKey(Company company, Company_courier companyCourier, String key) {
        // For courier code "XYZ" and key "token" this builds "courier-setting-xyz-qapla-token".
        // The fallback key would be "post-sales-qapla-token".
        String settingKey = "courier-setting-"+companyCourier.getCode().toLowerCase()+"-qapla-"+key;
        String value = CommonUtils.searchSettingForEntity(companyCourier.getDefinition(),settingKey,"");
        // A blank value, not only a missing one, triggers the fallback. If both lookups are blank,
        // the result is the "" default passed to the second search.
        if(StringUtils.isBlank(value)){
            // fall back to the company-wide Qapla setting
            value = CommonUtils.searchSettingForEntity(company.getSetting().get("post-sales-qapla"), "post-sales-qapla-" + key,"");
        }
        return value;
    }

    public List<Courier> getAllCouriers() {

        // An empty parameter source applies no filters.
        MapSqlParameterSource args = new MapSqlParameterSource();
        Pagination pagination = new Pagination();
        pagination.setLimit(-1);
        pagination.setStart(-1L);

        List<Courier> srCouriers = courierDao.getCouriers(args, pagination);
        return srCouriers;
    }
}
