/*
 * Decodes one 128-character price-list line into nineteen fields through DimoRow.read and gives an
 * integer, decimal or trimmed-text view of each. Two derived getters split the trimmed article
 * code into its first three characters and the next three.
 */
package com.veldeza.supplier.dimo.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class Liscli0fRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        // Offsets follow from the widths in order: the article code sits at 12 to 27, and the two
        // price columns at 68 to 79 and 79 to 90.
        config.put("dataRegistrazione", 6);
        config.put("oraRegistrazione", 6);
        config.put("codiceArticolo", 15);
        config.put("descrizioneArticolo", 30);
        config.put("marca", 3);
        config.put("disponibilitaDimo", 5);
        config.put("quantitaInOrdine", 3);
        config.put("listinoDettaglio", 11);
        config.put("listinoIngrosso", 11);
        config.put("flagFineProduzione", 1);
        config.put("flagArticoliEsclusivi", 1);
        config.put("aliquotaIva", 2);
        config.put("stampaEtichetta", 1);
        config.put("articoloInRosso", 1);
        config.put("flag1", 1);
        config.put("flag2", 1);
        config.put("codiceEuronics", 11);
        config.put("prezzo2decimali", 11);
        config.put("other", 8);
    }

    private DimoField dataRegistrazione;
    private DimoField oraRegistrazione;
    private DimoField codiceArticolo;
    private DimoField descrizioneArticolo;
    private DimoField marca;
    private DimoField disponibilitaDimo;
    private DimoField quantitaInOrdine;
    private DimoField listinoDettaglio;
    private DimoField listinoIngrosso;
    private DimoField flagFineProduzione;
    private DimoField flagArticoliEsclusivi;
    private DimoField aliquotaIva;
    private DimoField stampaEtichetta;
    private DimoField articoloInRosso;
    private DimoField flag1;
    private DimoField flag2;
    private DimoField codiceEuronics;
    private DimoField prezzo2decimali;
    private DimoField other;

    public Liscli0fRow(String row) {
        read(row);
    }

    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }

    public String getDataRegistrazione() {
        return dataRegistrazione.toString();
    }

    public String getOraRegistrazione() {
        return oraRegistrazione.toString();
    }

    public String getCodiceArticolo() {
        return codiceArticolo.toString();
    }

    public String getDescrizioneArticolo() {
        return descrizioneArticolo.toString();
    }

    public String getMarca() {
        return marca.toString();
    }

    public Integer getDisponibilitaDimo() {
        return disponibilitaDimo.toIntegerOrZero();
    }

    /**
     * Returned as trimmed text without parsing, unlike the availability above.
     */
    public String getQuantitaInOrdine() {
        return quantitaInOrdine.toString();
    }

    /**
     * Eleven digits with two implied decimals, so "00000019990" gives 199.90.
     */
    public BigDecimal getListinoDettaglio() {
        return listinoDettaglio.toBigDecimal();
    }

    /**
     * Uses the same implied-cents decoding as the retail price.
     */
    public BigDecimal getListinoIngrosso() {
        return listinoIngrosso.toBigDecimal();
    }

    public String getFlagFineProduzione() {
        return flagFineProduzione.toString();
    }

    public String getFlagArticoliEsclusivi() {
        return flagArticoliEsclusivi.toString();
    }

    public String getAliquotaIva() {
        return aliquotaIva.toString();
    }

    public String getStampaEtichetta() {
        return stampaEtichetta.toString();
    }

    public String getArticoloInRosso() {
        return articoloInRosso.toString();
    }

    public String getFlag1() {
        return flag1.toString();
    }

    public String getFlag2() {
        return flag2.toString();
    }

    public String getCodiceEuronics() {
        return codiceEuronics.toString();
    }

    /**
     * Returned as trimmed text, with no decimal conversion.
     */
    public String getPrezzo2decimali() {
        return prezzo2decimali.toString();
    }

    public String getOther() {
        return other.toString();
    }

    /**
     * Slices the trimmed code, so leading spaces are dropped before counting, and "AAABBBCCC"
     * gives "AAA". A trimmed code shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    public String getCodiceTipoProdotto() {
        return getCodiceArticolo().substring(0, 3).trim();
    }

    /**
     * Takes characters 3 to 5 of the trimmed code, so "AAABBBCCC" gives "BBB". The trimmed code
     * needs at least six characters or substring throws.
     */
    public String getCodiceMarca() {
        return getCodiceArticolo().substring(3, 6).trim();
    }

}
