/*
 * Splits one fixed-width line into a 15-character article code and a description that holds the
 * rest of the line, up to 9999 characters.
 */
package com.veldeza.supplier.dimo.model;

import java.util.LinkedHashMap;

public class AncarbisRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        config.put("codArticolo", 15);
        // A shorter line simply ends the description early, because read stops at the row end.
        config.put("descrizione", 9999);
    }
    
    private DimoField codArticolo;
    private DimoField descrizione;

    public AncarbisRow(String row) {
        read(row);
    }
    
    public String getCodArticolo() {
        return codArticolo.toString();
    }

    public String getDescrizione() {
        return descrizione.toString();
    }

    
    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }
}
