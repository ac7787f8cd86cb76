/*
 * Bare constants with no fields or methods; their names are their only value.
 */
package com.veldeza.fic.api.enums;

public enum FicEIOriginalDocType {

    ordine,
    contratto,
    convenzione
    ;


}
