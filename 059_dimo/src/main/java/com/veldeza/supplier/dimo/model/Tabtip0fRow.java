/*
 * Reads a 32-character fixed-width line into a 4-character code, a 4-character parent code, a
 * 20-character description and four one-character flags, all returned as trimmed text.
 */
package com.veldeza.supplier.dimo.model;

import java.util.LinkedHashMap;

public class Tabtip0fRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        config.put("codTipoProdotto", 4);
        config.put("parentTipoProdotto", 4);
        config.put("descTipoProdotto", 20);
        // The four flags occupy offsets 28 to 31. On a line of 28 characters or fewer, read sets
        // all four to empty, so getFlag1 to getFlag4 return "" instead of failing.
        config.put("flag1", 1);
        config.put("flag2", 1);
        config.put("flag3", 1);
        config.put("flag4", 1);
    }

    private DimoField codTipoProdotto;
    private DimoField parentTipoProdotto;
    private DimoField descTipoProdotto;
    private DimoField flag1;
    private DimoField flag2;
    private DimoField flag3;
    private DimoField flag4;
    

    public Tabtip0fRow(String row) {
        read(row);
    }
    
    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }

    public String getCodTipoProdotto() {
        return codTipoProdotto.toString();
    }

    public String getParentTipoProdotto() {
        return parentTipoProdotto.toString();
    }

    public String getDescTipoProdotto() {
        return descTipoProdotto.toString();
    }

    public String getFlag1() {
        return flag1.toString();
    }

    public String getFlag2() {
        return flag2.toString();
    }

    public String getFlag3() {
        return flag3.toString();
    }

    public String getFlag4() {
        return flag4.toString();
    }

}
