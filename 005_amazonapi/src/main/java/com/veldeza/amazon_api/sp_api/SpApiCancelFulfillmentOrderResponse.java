/*
 * Adapts an SpApiResponse<Boolean> to the ApiCancelFulfllmentOrderResponse type; the request id
 * and the Boolean result are both read from the object returned by the inherited getObject().
 */
package com.veldeza.amazon_api.sp_api;

import com.veldeza.amazon_api.ApiCancelFulfllmentOrderResponse;

public class SpApiCancelFulfillmentOrderResponse extends ApiCancelFulfllmentOrderResponse<SpApiResponse<Boolean>> {

    public SpApiCancelFulfillmentOrderResponse(SpApiResponse<Boolean> object) {
        super(object);
    }

    @Override
    public String getRequestId() {
        return this.getObject().getRequestId();
    }

    @Override
    public Boolean getResult() {
        return this.getObject().getResponse();
    }
}
