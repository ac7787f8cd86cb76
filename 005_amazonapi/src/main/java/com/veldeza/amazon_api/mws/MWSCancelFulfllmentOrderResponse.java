/*
 * Wraps an MWS cancel-fulfillment-order JSON reply. It reads the request id from the reply's
 * ResponseMetadata block, and counts the call as successful when that id is present.
 */
package com.veldeza.amazon_api.mws;

import com.veldeza.amazon_api.ApiCancelFulfllmentOrderResponse;

import org.json.JSONObject;

public class MWSCancelFulfllmentOrderResponse extends ApiCancelFulfllmentOrderResponse<JSONObject>
{
    public MWSCancelFulfllmentOrderResponse(JSONObject responseObject)
    {
        super(responseObject);
    }

    @Override
    public String getRequestId()
    {
        // Throws if the object is null or if ResponseMetadata or RequestId is missing, so check
        // getResult before calling this.
        return getObject().getJSONObject("ResponseMetadata").getString("RequestId");        
    }

    @Override
    public Boolean getResult()
    {
        // The checks short-circuit in order, so a null object or a missing block yields false
        // instead of an exception.
        return (getObject() != null
            && getObject().has("ResponseMetadata")
            && getObject().getJSONObject("ResponseMetadata").has("RequestId"));
    }
}
