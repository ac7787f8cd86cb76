/*
 * Lists the numeric result codes the remote service can return, each with an Italian description.
 * Jackson converts between the number and the constant when JSON is read or written. The codes
 * leave gaps (9 jumps to 13, 104 to 201), so lookup scans every constant instead of indexing
 * values().
 */
package com.veldeza.billing.fatturapro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FpReturnCodeEnum {

    ok(0,"operazione andata a buon fine"),
    generic(1,"errore generico"),
    apikey_issue(2,"errore nella apikey"),
    wrong_action(3,"nome action errato"),
    invalid_token(4,"token non valido"),
    user_error(5,"errore utente"),
    error_creating_doc(6,"errore nella creazione del documento"),
    error_in_doc(7,"errore in una riga del documento"),
    error_generating_doc(8,"errore nella generazione di un incasso del documento"),
    error_validating_doc(9,"errore di validazione del documento (documento generato con errori)"),
    invalid_user(13,"errore account utente non valido"),
    wrong_date(15,"errore controllo numero e data"),
    endpoint_down(99, "endpoint in manutenzione"),
    missing_mandatory_field(100,"parametro obbligatorio mancante"),
    ip_blocked(104,"ip bloccato"),
    error_sending_receipt(201,"errore generico invio scontrino"),
    error_in_rows(203,"errore nelle righe"),
    wrong_amount(204,"errore nei totali"),
    	receipt_not_yet_sent(206, "scontrino ancora in fase di invio (operazione non terminata)"),
    error_in_tax_box(207, "errore generico del cassetto fiscale"),
    ade_not_avail(208, "sito ADE del cassetto fiscale non disponibile"),
    ade_not_auth(209, "AdE: errore di autenticazione"),
    ade_pw_expired(210, "AdE: password scaduta"),
    	missing_ade_pin(218, "codice PIN AdE non inserito in piattaforma FatturaPRO.click"),

    invalid_param(1004,"parametro non valido");

    /**
     * Boxed Integer, which fromCode compares by value with compareTo, so two distinct Integer
     * objects holding 206 still match.
     */
    private Integer code;
    private String description;

    FpReturnCodeEnum(Integer code, String desc){
        this.code = code;
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    @JsonCreator
    public static FpReturnCodeEnum fromCode(Integer code) {
        for (FpReturnCodeEnum e : FpReturnCodeEnum.values()) {
            if (e.code.compareTo(code) == 0) {
                return e;
            }
        }
        return null;
    }

    /**
     * Writes the bare number, so ok is written as 0 and invalid_param as 1004.
     */
    @JsonValue
    public Integer getCode() {
        return code;
    }
}
