// Replacement for the unavailable Amazon MWS client library: base of the request classes.
package com.amazonservices.mws.client;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONObject;
import org.json.XML;

/**
 * An MWS request is its Action plus query parameters; lists are sent as Name.Item.1, Name.Item.2...
 */
public abstract class MwsRequest {

    protected String sellerId;
    protected String mwsAuthToken;

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public void setMWSAuthToken(String mwsAuthToken) {
        this.mwsAuthToken = mwsAuthToken;
    }

    public abstract String getAction();

    /**
     * Name of the seller parameter: SellerId, or Merchant for the reports and feeds API.
     */
    protected String getSellerParameter() {
        return "SellerId";
    }

    protected abstract void addParameters(Map<String, String> params);

    public Map<String, String> toParameters() {
        Map<String, String> params = new TreeMap<>();
        params.put("Action", getAction());
        put(params, getSellerParameter(), sellerId);
        put(params, "MWSAuthToken", mwsAuthToken);
        addParameters(params);
        return params;
    }

    protected static void put(Map<String, String> params, String name, Object value) {
        if (value instanceof XMLGregorianCalendar) {
            params.put(name, ((XMLGregorianCalendar) value).toXMLFormat());
        } else if (value != null) {
            params.put(name, value.toString());
        }
    }

    protected static void putList(Map<String, String> params, String prefix, List<?> values) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                put(params, prefix + "." + (i + 1), values.get(i));
            }
        }
    }

    public String toJSON() {
        return new JSONObject(toParameters()).toString();
    }

    public String toXML() {
        return XML.toString(new JSONObject(toParameters()), getAction() + "Request");
    }
}
