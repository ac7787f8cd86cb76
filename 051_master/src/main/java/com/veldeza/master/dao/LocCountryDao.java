/*
 * Declares country lookups by id, by a collection of ISO alpha-3 codes, the full list, and a map
 * from alpha-3 codes to alpha-2 codes.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Loc_country;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LocCountryDao
{
    Loc_country getById(Long id);

    List<Loc_country> findByIsoAlpha3(Collection<String> listIds);

    List<Loc_country> findAll();

    Map<String, String> getMapIsoAlpha3toIsoAlpha2();
}
