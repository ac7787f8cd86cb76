// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import lombok.Getter;

@Getter
public class ASINIdentifier {

    private String marketplaceId;
    private String ASIN;
}
