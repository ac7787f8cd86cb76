/*
 * Parses an MWS GetFulfillmentOrder JSON reply once, in the constructor, into private fields that
 * the getters later return. The order status comes from FulfillmentOrder. Everything else comes
 * from the first shipment only: its status, its UTC shipping date, the first item's SellerSKU, and
 * the first package's carrier code, tracking number and package number. The status strings are
 * kept raw and mapped to the shared enums through fromMwsValue on each getter call. The carrier,
 * tracking and package-number fields keep their "" and 0 defaults when no package is listed.
 */
package com.veldeza.amazon_api.mws;

import com.veldeza.amazon_api.ApiGetFulfllmentOrderResponse;
import com.veldeza.amazon_api.enums.ApiFulfillmentOrderStatusEnum;
import com.veldeza.amazon_api.enums.ApiFulfillmentShipmentStatusEnum;
import com.veldeza.common.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWSGetFulfllmentOrderResponse extends ApiGetFulfllmentOrderResponse<JSONObject> {
    private String fulfillmentOrderStatus;
    private String fulfillmentShipmentStatus;
    /**
     * The "" and 0 defaults survive when no package is parsed, and the package getters return them
     * as present values.
     */
    private String carrierCode = "";
    private String tracking = "";
    private int packageNumber = 0;
    private String sellerSku;
    /**
     * Stays null when the reply has no FulfillmentShipment key. It is set to an empty array when
     * that key holds an empty string, and hasFulfillmentShipment relies on this distinction.
     */
    private JSONArray arrFulfillmentShipments;
    private Date shippingDate;

    public MWSGetFulfllmentOrderResponse(JSONObject responseObject) {
        super(responseObject);

        if (responseObject != null && responseObject.has("GetFulfillmentOrderResult")) {
            if (responseObject.getJSONObject("GetFulfillmentOrderResult").has("FulfillmentShipment")) {
                // An empty-string FulfillmentShipment means no shipments. Storing an empty array
                // makes hasFulfillmentShipment report false rather than empty.
                if (!responseObject.getJSONObject("GetFulfillmentOrderResult").get("FulfillmentShipment").toString().equals(""))
                    arrFulfillmentShipments = CommonUtils.getJSONArray(responseObject.getJSONObject("GetFulfillmentOrderResult")
                            .getJSONObject("FulfillmentShipment"), "member");
                else
                    arrFulfillmentShipments = new JSONArray();    
            }
            // Read whenever the result block exists, and throws if FulfillmentOrder or its status
            // key is missing.
            fulfillmentOrderStatus = responseObject.getJSONObject("GetFulfillmentOrderResult")
                    .getJSONObject("FulfillmentOrder").getString("FulfillmentOrderStatus");

            if (arrFulfillmentShipments != null && arrFulfillmentShipments.length() > 0) {
                // Only index 0 is read, so any later shipments in the reply are ignored.
                int i = 0;
                fulfillmentShipmentStatus = arrFulfillmentShipments.getJSONObject(i)
                        .getString("FulfillmentShipmentStatus");

                if (arrFulfillmentShipments.getJSONObject(i).getString("ShippingDateTime") != null
                        && !arrFulfillmentShipments.getJSONObject(i).getString("ShippingDateTime").equals("")) {
                    // The pattern needs whole seconds followed by a literal Z. Fractional seconds
                    // or a numeric offset make the parse fail, which leaves shippingDate null.
                    SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    // Forces UTC so the parsed instant does not depend on the JVM default time
                    // zone.
                    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        shippingDate = sdfUTC.parse(arrFulfillmentShipments.getJSONObject(i)
                                .getString("ShippingDateTime"));
                    } catch (Exception ex) {
                        // A parse failure is swallowed, so a bad date looks the same as a missing
                        // one to callers.
                        shippingDate = null;
                    }    
                }

                JSONArray arrItems = CommonUtils.getJSONArray(arrFulfillmentShipments.getJSONObject(i)
                        .getJSONObject("FulfillmentShipmentItem"), "member");
                // Only the first item's SKU is kept. This throws if FulfillmentShipmentItem is
                // missing or its member list is empty.
                sellerSku = arrItems.getJSONObject(0).getString("SellerSKU");

                JSONArray arrPackages = null;
                // An absent or empty-string package entry skips this block, so the defaults "" and
                // 0 remain.
                if (arrFulfillmentShipments.getJSONObject(i).has("FulfillmentShipmentPackage") 
                        && !arrFulfillmentShipments.getJSONObject(i).get("FulfillmentShipmentPackage").toString().equals(""))
                {
                    arrPackages = CommonUtils.getJSONArray(arrFulfillmentShipments.getJSONObject(i)
                            .getJSONObject("FulfillmentShipmentPackage"), "member");
                    if (null != arrPackages && arrPackages.length() > 0)
                    {
                        carrierCode = arrPackages.getJSONObject(0).getString("CarrierCode");
                        // Uses get().toString() so that a tracking number sent as either a JSON
                        // number or a string is accepted.
                        tracking = arrPackages.getJSONObject(0).get("TrackingNumber").toString();
                        packageNumber = arrPackages.getJSONObject(0).getInt("PackageNumber");
                    }
                }
            }
        }
    }

    @Override
    public Optional<Boolean> hasFulfillmentShipment() {
        // Returns one of three states: empty when no FulfillmentShipment key was read, false when
        // it was empty, and true when at least one shipment exists.
        if (arrFulfillmentShipments != null)
        {
            if (arrFulfillmentShipments.length() > 0)
                return Optional.of(true);
            else
                return Optional.of(false);
        }else
            return Optional.empty();
    }

    @Override
    public ApiFulfillmentOrderStatusEnum getFulfillmentOrderStatus() {
        return ApiFulfillmentOrderStatusEnum.fromMwsValue(fulfillmentOrderStatus);
    }

    @Override
    public ApiFulfillmentShipmentStatusEnum getFulfillmentShipmentStatus() {
        return ApiFulfillmentShipmentStatusEnum.fromMwsValue(fulfillmentShipmentStatus);
    }

    @Override
    public String getFulfillmentShipmentItem_sellerSku() {
        return sellerSku;
    }

    @Override
    public Optional<String> getFulfillmentShipmentPackage_carrierCode()
    {
        // Always present, even when no package was parsed. Callers must test for an empty string
        // rather than rely on isPresent.
        return Optional.of(carrierCode);
    }

    @Override
    public Optional<String> getFulfillmentShipmentPackage_trackingNumber()
    {
        return Optional.of(tracking);
    }

    @Override
    public Optional<Integer> getFulfillmentShipmentPackage_packageNumber()
    {
        // Always present. A value of 0 means no package number was read.
        return Optional.of(packageNumber);
    }  

    @Override
    public Date getFulfillmentShipment_shippingDate()
    {
        // Null when there was no shipment, when ShippingDateTime was blank, or when the date
        // failed to parse.
        return shippingDate;
    }
}
