/*
 * Maps carrier tracking states onto constants keyed by a numeric id plus a detailID sub-code, each
 * with an Italian label, a description and a coarser shipping-info status. JSON serialization
 * writes the label through getName, and the String create reads it back ignoring case, while the
 * two-integer create resolves a code pair such as the one read by QaplaShipmentStatusDeserializer.
 * Both lookups scan values() in declaration order and throw NoSuchElementException when nothing
 * matches.
 */
package com.veldeza.courier.qapla.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.NoSuchElementException;
import java.util.Optional;

public enum QaplaShipmentStatusEnum {

    /**
     * Every (id, detailID) pair below is distinct, so the numeric lookup is exact; several
     * constants share an id and differ only by detailID, e.g. id 6 covers EXCEPTION through
     * PARTIAL.
     */
    WAITING(0, 0, "ATTESA ELABORAZIONE", "La gestione automatica di interrogazione del corriere non è ancora stata eseguita." , "requested"),
    PENDING(1, 0, "IN SOSPESO" , "La spedizione è stata trovata ma non ci sono ancora notizie da parte del corriere."   , "requested"),
    ON_WITHDRAW(2, 0, "ATTESA RITIRO" ,"Il corriere non ha ancora ritirato la spedizione."   , "accepted"),
    SENT(20, 0, "PARTITO" ,"La spedizione è partita."  , "transit"),
    IN_TRANSIT(3, 0, "IN TRANSITO" ,"La merce è in transito."   , "transit"),
    PREPARATION (50, 0,"IN LAVORAZIONE" ,"Spedizione in lavorazione"  , "accepted"),
    IN_CUSTOMS(50, 1 ,"IN LAVORAZIONE - DOGANA" ,""  , "transit"),
    IN_DELIVERY(4, 0 ,"IN CONSEGNA" ,"Spedizione in consegna."   , "transit"),
    DELIVERY_FAILED(5, 0,"TENTATIVO DI CONSEGNA FALLITO" ,"La consegna è fallita. Pre-allarme per possibili problemi."  , "transit"),
    DELAYED(8, 0, "RITARDO","La spedizione sta subendo dei ritardi."  , "transit"),
    EXCEPTION(6, 0,"ECCEZIONE" ,"Viene segnalato un qualche problema che può essere generico o spiegato da ulteriori icone."  , "got_back"),
    STOCK(6, 1,"ECCEZIONE - GIACENZA" ,"La spedizione è in giacenza"  , "accepted"),
    REJECTED(6, 2 ,"ECCEZIONE - SPEDIZIONE IN RIENTRO O RIFIUTATA" ,"La spedizione è stata rifiutata e la merce è in rientro." , "got_back"),
    DAMAGED(6, 3 ,"ECCEZIONE - DANNEGGIAMENTO" ,"Il corriere segnala che la merce risulta danneggiata." , "cancelled"),
    MISSING(6, 4 ,"ECCEZIONE - SMARRIMENTO" ,"Il corriere segnala che la merce risulta smarrita." , "cancelled" ),
    PARTIAL(6, 5 ,"ECCEZIONE - CONSEGNA PARZIALE"   ,""  , "delivered"),
    PICKUP_POINT(10, 0, "PUNTO DI RITIRO", "La spedizione è stata consegnata in un Punto di Ritiro." , "delivered"),
    RETURNED(95, 0,"RIENTRATO" ,"La spedizione è rientrata al mittente."  , "got_back"),
    DELIVERED(99, 0,"CONSEGNATO" ,"La spedizione è stata consegnata al destinatario."  , "delivered");

    /**
     * Holds the Italian label, not the constant identifier: Enum.name() still returns e.g.
     * WAITING, while getName returns ATTESA ELABORAZIONE.
     */
    private final String name;
    private final String description;
    private final String shippingInfoStatus;
    private final Integer id;
    private final Integer detailID;

    QaplaShipmentStatusEnum(Integer id, Integer detailID, String name, String description, String shippingInfoStatus) {
        this.name = name;
        this.description = description;
        this.shippingInfoStatus = shippingInfoStatus;
        this.id = id;
        this.detailID = detailID;
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @JsonCreator
    public static QaplaShipmentStatusEnum create(String name) {
        for (QaplaShipmentStatusEnum e : values()) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }

        throw new NoSuchElementException(name);
    }

    /**
     * A null detailID counts as 0, so create(6, null) gives EXCEPTION and create(50, 1) gives
     * IN_CUSTOMS; id must not be null because Integer.compareTo dereferences it.
     */
    public static QaplaShipmentStatusEnum create(Integer id, Integer detailID) {
        for (QaplaShipmentStatusEnum e : values()) {
            if (e.id.compareTo(id) == 0 && e.detailID.compareTo(Optional.ofNullable(detailID).orElse(0)) == 0) {
                return e;
            }
        }

        throw new NoSuchElementException("id: %d, detailID: %d".formatted(id, detailID));
    }

    public String getDescription() {
        return description;
    }

    public String getShippingInfoStatus() {
        return shippingInfoStatus;
    }

    public Integer getId() {
        return id;
    }

    public Integer getDetailID() {
        return detailID;
    }
}
