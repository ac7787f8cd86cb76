/*
 * Fixed set of payment method codes, each paired with an Italian description returned by
 * getDescription; the constant name is the code itself, so name() gives values such as MP05.
 */
package com.veldeza.fic.api;

public enum FicEiDataPaymentMethodEnum {
    MP01("contanti"),
    MP02("assegno"),
    MP03("assegno circolare"),
    MP04("contanti presso Tesoreria"),
    MP05("bonifico"),
    MP06("vaglia cambiario"),
    MP07("bollettino bancario"),
    MP08("carta di pagamento"),
    MP09("RID"),
    MP10("RID utenze"),
    MP11("RID veloce"),
    MP12("RIBA"),
    MP13("MAV"),
    MP14("quietanza erario"),
    /**
     * Accented letters are written as Unicode escapes so the source stays ASCII.
     */
    MP15("giroconto su conti di contabilit\u00e0 speciale"),
    MP16("domiciliazione bancaria"),
    MP17("domiciliazione postale"),
    MP18("bollettino di c/c postale"),
    MP19("SEPA Direct Debit"),
    MP20("SEPA Direct Debit CORE"),
    MP21("SEPA Direct Debit B2B"),
    MP22("Trattenuta su somme gi\u00e0 riscosse"),
    MP23("PagoPA");

    /**
     * Set once per constant in the constructor and never changed.
     */
    private final String description;

    FicEiDataPaymentMethodEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
