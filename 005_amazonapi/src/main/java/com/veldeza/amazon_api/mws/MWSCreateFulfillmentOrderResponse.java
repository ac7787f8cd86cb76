/*
 * Wraps an MWS create-fulfillment-order JSON reply. It reads the request id from ResponseMetadata,
 * and counts the call as successful when that id is present.
 */
package com.veldeza.amazon_api.mws;

import com.veldeza.amazon_api.ApiCreateFulfillmentOrderResponse;

import org.json.JSONObject;

public class MWSCreateFulfillmentOrderResponse extends ApiCreateFulfillmentOrderResponse<JSONObject>
{
    public MWSCreateFulfillmentOrderResponse(JSONObject responseObject)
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
