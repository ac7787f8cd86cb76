package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Stati possbili di un file caricato sulla piattaforma
 */
@Getter
public enum FeedStatusEnum {
    /**
     * The first argument is the platform code used by Jackson; several display names repeat, so
     * readableStatus does not identify a state.
     */
    uploaded("uploaded", "Uploading", "The file is being uploaded to our server and waiting in the queue", false),
    reviewing("in_review", "In review", "The file is being reviewed by our product data team", false),
    approved("approved", "Approved", "Temporal status before going to processing", false),
    processing("processing", "Processing", "The file is being processed", false),
    processed("processing_finished", "Processing", "Temporal status. The file is still being processed", false),
    auto_process("auto_process", "Auto processed", "The file is being processed automatically", false),
    generating("report_generation", "Processing", "Temporal status while the report is being generated", false),
    /**
     * Only these last three states are terminal; polling on the earlier ones should continue.
     */
    success("success", "Completed", "The review has been completed withot any errors", true),
    with_errors("with_errors", "Completed with errors", "The review has been completed with errors", true),
    rejected("review_rejected", "Rejected", "The file has been rejected", true);

    //region Variabili di istanza

    /**
     * Stati utilizzati internamente
     */
    @JsonValue
    private final String internalStatus;

    /**
     * Stato visualizzato all'utente
     */
    private final String readableStatus;

    /**
     * Spiegazione dello stato
     */
    private final String explanation;

    /**
     * Indica se lo stato è "terminale" (= non ci sarà piu alcuna elaborazione lato piattaforma)
     */
    private final boolean isCompleted;

    //endregion

    //region Costruttori

    FeedStatusEnum(String internalStatus, String readableStatus, String explanation, boolean isCompleted) {
        this.internalStatus = internalStatus;
        this.readableStatus = readableStatus;
        this.explanation = explanation;
        this.isCompleted = isCompleted;
    }

    //endregion

    /**
     * Ricerca gli elementi dell'emun. sulla base del valore del codice interno
     * @param internalStatus Codice interno dell'enum.
     * @return Elemento dell'enum. con il codice richiesto (se esiste)
     */
    @JsonCreator
    public static FeedStatusEnum fromCode(String internalStatus) {
        // Unlike the other lookups this comparison is case-sensitive, so "Success" does not match.
        for (FeedStatusEnum e : FeedStatusEnum.values()) {
            if (e.internalStatus.compareTo(internalStatus) == 0) {
                return e;
            }
        }

        // An unrecognized platform status yields null, which callers must handle before reading
        // isCompleted.
        return null;
    }
}
