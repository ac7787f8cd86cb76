/*
 * Lists the retry states stored in the session data, each with three flags and a description.
 * ScabooSessionData.changeStatus reads resetBatchId to clear the batch first and limitedRetry to
 * count the retry, and isProductRequired reads needProduct. Jackson writes and reads each constant
 * by its name.
 */
package com.veldeza.marketplace.scaboo.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum RetryStatusEnum{
    throttling(true, false,false, "Server request queue is full, retry same request later"),
    batchNotProcessed(true, true,true, "Server didn't process the batch, retry sending all feed again"),
    httpError(true, false,false, "Http error (see lastErrorCode), retry same request later"),
    socketError(true, false,false, "Server not reachable, retry same request later"),
    pending(true, false,false, "Batch status waiting or processing"),
    partialErrors(true, true,false, "Partial errors on sending feed. Retry with listings not in error"),
    sqlConnectionLost(true, false,false, "Server lost sql connection"),
    payloadNotFound(true, true,false, "Server didn't process the batch, retry sending all feed again");

    private final boolean needProduct;
    /**
     * Set for batchNotProcessed, partialErrors and payloadNotFound.
     */
    private final boolean resetBatchId;
    /**
     * Set only for batchNotProcessed, the one state that raises the retry counter.
     */
    private final boolean limitedRetry;
    private final String description;
    
    RetryStatusEnum(boolean needProduct, boolean resetBatchId,boolean limitedRetry, String description) {
        this.needProduct = needProduct;
        this.resetBatchId = resetBatchId;
        this.limitedRetry= limitedRetry;
        this.description = description;
    }
    
    @JsonValue
    public String getStatus(){
        return toString();
    }

    @JsonCreator
    public static RetryStatusEnum fromName(String name) {
        for (RetryStatusEnum e : RetryStatusEnum.values()) {
            if (e.toString().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public boolean isNeedProduct() {
        return needProduct;
    }

    public boolean isResetBatchId() {
        return resetBatchId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLimitedRetry() {
        return limitedRetry;
    }
}
