/*
 * Maps an error message string to a known error constant, ignoring case; create returns null when
 * no message matches, which includes a null argument.
 */
package com.veldeza.courier.qapla.enums;

public enum QaplaApiErrorEnum {

    SHIPMENT_NOT_FOUND("shipment not found");


    private final String qaplaMessage;

    QaplaApiErrorEnum(String msg) {
        this.qaplaMessage = msg;
    }

    public String getQaplaMessage() {
        return qaplaMessage;
    }


    public static QaplaApiErrorEnum create(String msg) {
        for (QaplaApiErrorEnum item : QaplaApiErrorEnum.values()) {
            if (item.getQaplaMessage().equalsIgnoreCase(msg)) {
                return item;
            }

        }
        return null;
    }


}
