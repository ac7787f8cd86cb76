// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import com.amazonservices.mws.client.MwsResponse;

import lombok.Getter;

@Getter
public class ListOrdersByNextTokenResponse extends MwsResponse {

    private ListOrdersByNextTokenResult listOrdersByNextTokenResult;
}
