/*
 * Maps a 101-character fixed-width line onto five text fields, which DimoRow.read slices in the
 * order of the static map; each getter returns its slice trimmed.
 */
package com.veldeza.supplier.dimo.model;

import java.util.LinkedHashMap;

public class Caragg0fRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        // The order and widths here define the layout, and each key must equal a DimoField name
        // below, because read and toRow look up fields by this name.
        config.put("codArticolo", 15);
        config.put("descrizioneEstesa", 50);
        config.put("codiceSottotipo", 4);
        config.put("descrSottotipo", 20);
        // coloreAutore is the last entry, so toRow truncates it but adds no trailing spaces.
        config.put("coloreAutore", 12);
    }

    private DimoField codArticolo;
    private DimoField descrizioneEstesa;
    private DimoField codiceSottotipo;
    private DimoField descrSottotipo;
    private DimoField coloreAutore;

    public Caragg0fRow(String row) {
        read(row);
    }

    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }

    public String getCodArticolo() {
        return codArticolo.toString();
    }

    public String getDescrizioneEstesa() {
        return descrizioneEstesa.toString();
    }

    public String getCodiceSottotipo() {
        return codiceSottotipo.toString();
    }

    public String getDescrSottotipo() {
        return descrSottotipo.toString();
    }

    public String getColoreAutore() {
        return coloreAutore.toString();
    }

}
