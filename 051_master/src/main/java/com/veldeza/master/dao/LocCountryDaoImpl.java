/*
 * Reads sr_master.loc_country through the injected MasterBaseDao in read-only transactions and
 * maps rows onto Loc_country. The code lookup binds its collection into an IN list. The map method
 * builds its result in memory from a distinct query on the two code columns.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Loc_country;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class LocCountryDaoImpl implements LocCountryDao {

    @Autowired
    @Qualifier(value = "sr_master_baseDao")
    protected MasterBaseDao dbDao;

    @Override
    public Loc_country getById(Long id) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", id);

        return dbDao
                .getQueryItem(
                        "select * from sr_master.loc_country where id=:id",
                        Loc_country.class, params);
    }

    @Override
    public List<Loc_country> findByIsoAlpha3(Collection<String> isoAlpha3List) {
        // Returns early without querying, so an empty IN () list never reaches the database. A
        // null collection throws NullPointerException here.
        if (isoAlpha3List.isEmpty()) {
            return List.of();
        }
        MapSqlParameterSource _params = new MapSqlParameterSource();
        // The collection expands to one placeholder per code inside IN (:codes).
        _params.addValue("codes", isoAlpha3List);

        List<Loc_country> countries = dbDao.getQueryItems(
                "select * from sr_master.loc_country where iso_alpha_3 in (:codes)",
                Loc_country.class, _params);

        return countries;
    }

    @Override
    public List<Loc_country> findAll() {
        MapSqlParameterSource _params = new MapSqlParameterSource();

        List<Loc_country> countries = dbDao.getQueryItems(
                "select * from sr_master.loc_country",
                Loc_country.class, _params);

        return countries;
    }

    @Override
    public Map<String, String> getMapIsoAlpha3toIsoAlpha2()
    {
        // Selects only iso_alpha_3 and iso_alpha_2, the two values the map needs, and distinct
        // removes repeated identical pairs.
        List<Loc_country> countries = dbDao.getQueryItems(
                "select distinct iso_alpha_3, iso_alpha_2 from sr_master.loc_country",
                Loc_country.class, new MapSqlParameterSource());

        // toMap throws IllegalStateException when one alpha-3 code appears with two different
        // alpha-2 values, and NullPointerException when an alpha-2 value is null. Example: the
        // rows (ITA, IT) and (ITA, IT) collapse to one pair through distinct, but (ITA, IT)
        // together with (ITA, XX) would fail.
        return countries.stream().collect(Collectors.toMap(Loc_country::getIso_alpha_3, Loc_country::getIso_alpha_2));
    }


}
