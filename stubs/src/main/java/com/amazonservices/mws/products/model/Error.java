// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import org.json.JSONObject;

import lombok.Getter;

@Getter
public class Error {

    private String type;
    private String code;
    private String message;

    public String toJSON() {
        JSONObject res = new JSONObject();
        res.put("Type", type);
        res.put("Code", code);
        res.put("Message", message);
        return res.toString();
    }
}
