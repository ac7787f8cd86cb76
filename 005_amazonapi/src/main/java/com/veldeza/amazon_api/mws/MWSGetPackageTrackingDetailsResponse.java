/*
 * Wraps an MWS GetPackageTrackingDetails JSON reply and reads fields from its
 * GetPackageTrackingDetailsResult block each time a getter is called. Every getter catches any
 * exception. A missing block or key therefore becomes an empty Optional, or an empty string for
 * getObjectAsString, instead of an error.
 */
package com.veldeza.amazon_api.mws;

import com.veldeza.amazon_api.ApiGetPackageTrackingDetailsResponse;
import com.veldeza.amazon_api.enums.ApiPackageTrackingStatusEnum;

import java.util.Optional;

import org.json.JSONObject;

public class MWSGetPackageTrackingDetailsResponse extends ApiGetPackageTrackingDetailsResponse<JSONObject>
{
    public MWSGetPackageTrackingDetailsResponse(JSONObject responseObject)
    {
        super(responseObject);
    }

    @Override
    public Optional<ApiPackageTrackingStatusEnum> getCurrentStatus()
    {
        try
        {
            // If fromMwsValue returns null, Optional.of throws, and the catch turns that into an
            // empty result as well.
            return Optional.of(ApiPackageTrackingStatusEnum.fromMwsValue(getObject().getJSONObject("GetPackageTrackingDetailsResult")
                .getString("CurrentStatus")));
        }
        catch (Exception ex)
        {
            return Optional.empty();
        }   
    }

    @Override
    public Optional<String> getTrackingNumber()
    {
        try
        {
            // Uses get().toString() so a numeric tracking number is accepted, unlike the getString
            // calls used for the carrier fields.
            return Optional.of(getObject().getJSONObject("GetPackageTrackingDetailsResult")
            .get("TrackingNumber").toString());
        }
        catch (Exception ex)
        {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> getCarrierCode()
    {
        try
        {
            return Optional.of(getObject().getJSONObject("GetPackageTrackingDetailsResult")
            .getString("CarrierCode"));
        }
        catch (Exception ex)
        {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> getCarrierURL()
    {
        try
        {
            return Optional.of(getObject().getJSONObject("GetPackageTrackingDetailsResult")
            .getString("CarrierURL"));
        }
        catch (Exception ex)
        {
            return Optional.empty();
        }
    }

    @Override
    public String getObjectAsString()
    {
        try
        {
            // Returns only the result block as JSON text, not the whole reply.
            return getObject().getJSONObject("GetPackageTrackingDetailsResult").toString();
        }
        catch (Exception ex)
        {
            return "";
        }
    }
}
