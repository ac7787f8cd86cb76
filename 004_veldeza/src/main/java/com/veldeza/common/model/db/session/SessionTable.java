package com.veldeza.common.model.db.session;

/**
 * Interface marker per le tabelle del database delle sessioni
 */
public interface SessionTable {

}
