/*
 * Three bare issued document kinds with no attached data.
 */
package com.veldeza.fic.api.enums;

public enum FicDocumentTypeEnum {

    invoice,
    order,
    receipt,

}
