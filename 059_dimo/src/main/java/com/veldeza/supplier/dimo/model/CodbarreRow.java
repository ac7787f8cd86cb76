/*
 * Reads a 69-character fixed-width barcode line into six fields through DimoRow.read. Every getter
 * returns trimmed text except the standard quantity, which is parsed to an integer.
 */
package com.veldeza.supplier.dimo.model;

import java.util.LinkedHashMap;

public class CodbarreRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        config.put("codArticolo", 15);
        config.put("codiceBarre", 15);
        config.put("qtaStand", 6);
        config.put("progressivo", 3);
        config.put("libero", 15);
        config.put("flag", 15);
    }

    private DimoField codArticolo;
    private DimoField codiceBarre;
    private DimoField qtaStand;
    private DimoField progressivo;
    private DimoField libero;
    private DimoField flag;

    public CodbarreRow(String row) {
        read(row);
    }

    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }

    public String getCodArticolo() {
        return codArticolo.toString();
    }

    public String getCodiceBarre() {
        return codiceBarre.toString();
    }

    /**
     * A blank or non-numeric six-character slice yields 0 rather than an exception, and "   12 "
     * gives 12.
     */
    public Integer getQtaStand() {
        return qtaStand.toIntegerOrZero();
    }

    public String getProgressivo() {
        return progressivo.toString();
    }

    public String getLibero() {
        return libero.toString();
    }

    public String getFlag() {
        return flag.toString();
    }

}
