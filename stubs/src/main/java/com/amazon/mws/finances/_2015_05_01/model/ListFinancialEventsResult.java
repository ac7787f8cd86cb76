// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01.model;

import lombok.Getter;

@Getter
public class ListFinancialEventsResult {

    private String nextToken;
    private FinancialEvents financialEvents;
}
