/*
 * Splits a fixed-width line into a 4-character code, a 4-character parent code and a description
 * that covers the rest of the line, up to 999 characters. Each getter returns its slice trimmed.
 */
package com.veldeza.supplier.dimo.model;

import java.util.LinkedHashMap;

public class Tabmar0fRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        config.put("codMarca", 4);
        // A blank parent slice comes back as an empty string.
        config.put("parentCodMarca", 4);
        config.put("descMarca", 999);
    }

    private DimoField codMarca;
    private DimoField parentCodMarca;
    private DimoField descMarca;

    public Tabmar0fRow(String row) {
        read(row);
    }

    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }

    public String getCodMarca() {
        return codMarca.toString();
    }

    public String getParentCodMarca() {
        return parentCodMarca.toString();
    }

    public String getDescMarca() {
        return descMarca.toString();
    }

}
