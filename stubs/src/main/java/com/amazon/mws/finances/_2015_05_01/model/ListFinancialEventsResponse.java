// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01.model;

import com.amazonservices.mws.client.MwsResponse;

import lombok.Getter;

@Getter
public class ListFinancialEventsResponse extends MwsResponse {

    private ListFinancialEventsResult listFinancialEventsResult;
}
