/*
 * Maps Italian shipment tracking labels to a readable description, an internal supplier status
 * string, and a flag for whether the status is final. Jackson reads a status through create and
 * writes it back through getName. Unlike the order and courier enums, an unknown label makes
 * create throw rather than return null.
 */
package com.veldeza.supplier.eprice.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.NoSuchElementException;

public enum TrackingQaplaStatusEnum {

    /**
     * is_final is true exactly for the refused and shipped entries. The pending and accepted
     * entries, including DELIVERY_FAILED and STOCK, stay non-final.
     */
    WAITING("ATTESA ELABORAZIONE", "La gestione automatica di interrogazione del corriere non è ancora stata eseguita.", "pending", false),
    PENDING("IN SOSPESO", "La spedizione è stata trovata ma non ci sono ancora notizie da parte del corriere.", "pending", false),
    ON_WITHDRAW("ATTESA RITIRO", "Il corriere non ha ancora ritirato la spedizione.", "accepted", false),
    SENT("PARTITO", "La spedizione è partita.", "accepted", false),
    IN_TRANSIT("IN TRANSITO", "La merce è in transito.", "accepted", false),
    PREPARATION("IN LAVORAZIONE", "Spedizione in lavorazione", "accepted", false),
    /**
     * The description is empty here and for PARTIAL, so callers showing getDescription may get an
     * empty string.
     */
    IN_CUSTOMS("IN LAVORAZIONE - DOGANA", "", "accepted", false),
    IN_DELIVERY("IN CONSEGNA", "Spedizione in consegna.", "accepted", false),
    DELIVERY_FAILED("TENTATIVO DI CONSEGNA FALLITO", "La consegna è fallita. Pre-allarme per possibili problemi.", "accepted", false),
    DELAYED("RITARDO", "La spedizione sta subendo dei ritardi.", "accepted", false),
    EXCEPTION("ECCEZIONE", "Viene segnalato un qualche problema che può essere generico o spiegato da ulteriori icone.", "refused", true),
    STOCK("ECCEZIONE - GIACENZA", "La spedizione è in giacenza", "accepted", false),
    REJECTED("ECCEZIONE - SPEDIZIONE IN RIENTRO O RIFIUTATA", "La spedizione è stata rifiutata e la merce è in rientro.", "refused", true),
    DAMAGED("ECCEZIONE - DANNEGGIAMENTO", "Il corriere segnala che la merce risulta danneggiata.", "refused", true),
    MISSING("ECCEZIONE - SMARRIMENTO", "Il corriere segnala che la merce risulta smarrita.", "refused", true),
    /**
     * A partial delivery counts as shipped and final even though its label marks it as an
     * exception.
     */
    PARTIAL("ECCEZIONE - CONSEGNA PARZIALE", "", "shipped", true),
    PICKUP_POINT("PUNTO DI RITIRO", "La spedizione è stata consegnata in un Punto di Ritiro.", "shipped", true),
    RETURNED("RIENTRATO", "La spedizione è rientrata al mittente.", "refused", true),
    DELIVERED("CONSEGNATO", "La spedizione è stata consegnata al destinatario.", "shipped", true);

    private final String name;
    private final String description;
    private final String orderHeadSupplierStatus;
    private final boolean is_final;

    TrackingQaplaStatusEnum(String name, String description, String orderHeadSupplierStatus, boolean is_final) {
        this.name = name;
        this.description = description;
        this.orderHeadSupplierStatus = orderHeadSupplierStatus;
        this.is_final = is_final;
    }

    @JsonValue
    public String getName() { return this.name; }

    /**
     * Matches the whole label ignoring case, so "eccezione - giacenza" gives STOCK, not EXCEPTION,
     * because the suffix is part of the label. A null or unmatched label throws
     * NoSuchElementException carrying that label. When Jackson calls this, that exception surfaces
     * as a deserialization failure.
     */
    @JsonCreator
    public static TrackingQaplaStatusEnum create(String name) {
        for (TrackingQaplaStatusEnum e : TrackingQaplaStatusEnum.values()) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        throw new NoSuchElementException(name);
    }

    public String getDescription() { return description; }

    public String getOrderHeadSupplierStatus() { return orderHeadSupplierStatus; }

    public boolean is_final() { return is_final; }

}
