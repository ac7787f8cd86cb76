/*
 * Declares one read that returns distinct place rows as Provinces records.
 */
package com.veldeza.master.dao;

import java.util.List;

public interface LocPlaceDao {

    List<Provinces>  getProvinces();
}
