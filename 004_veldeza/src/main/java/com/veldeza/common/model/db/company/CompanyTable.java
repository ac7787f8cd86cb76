package com.veldeza.common.model.db.company;

/**
 * Interface marker per le tabelle company
 */
public interface CompanyTable {

}
