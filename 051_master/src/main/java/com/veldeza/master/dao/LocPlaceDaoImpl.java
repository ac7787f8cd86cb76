/*
 * Reads place data from sr_master.loc_place through the injected MasterBaseDao in a read-only
 * transaction and maps each row onto Provinces.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class LocPlaceDaoImpl implements LocPlaceDao
{

    @Autowired
    @Qualifier(value = "sr_master_baseDao")
    protected MasterBaseDao dbDao;

    @Override
    public List<Provinces>  getProvinces()
    {
        // distinct covers all six columns, so the same province appears once for each city and zip
        // code pair. Rows with an empty country or a null zip_code are dropped, and the output is
        // sorted by zip_code.
        List<Provinces> provinces = dbDao
                .getQueryItems(
                        " select distinct  city,  county_or_province, county_or_province_abbr, country, country_abbr, zip_code  from sr_master.loc_place " +
                                " where country<>'' " +
                                " and zip_code is not null "+
                                " order by zip_code",
                        Provinces.class);

        return provinces;
    }


}
