// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products;

import com.amazonservices.mws.client.MwsConnection;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForASINRequest;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForASINResponse;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForSKURequest;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForSKUResponse;
import com.amazonservices.mws.products.model.GetMatchingProductForIdRequest;
import com.amazonservices.mws.products.model.GetMatchingProductForIdResponse;
import com.amazonservices.mws.products.model.GetMyPriceForSKURequest;
import com.amazonservices.mws.products.model.GetMyPriceForSKUResponse;
import com.amazonservices.mws.products.model.GetProductCategoriesForASINRequest;
import com.amazonservices.mws.products.model.GetProductCategoriesForASINResponse;

/**
 * Products API calls, each a signed POST to serviceURL/Products/2011-10-01.
 */
public class MarketplaceWebServiceProductsClient {

    private static final String PATH = "/Products/2011-10-01";
    private static final String VERSION = "2011-10-01";

    private final MwsConnection connection;

    public MarketplaceWebServiceProductsClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceProductsConfig config) {
        this.connection = new MwsConnection(config.getServiceURL(), accessKey, secretKey, applicationName, applicationVersion);
    }

    /**
     * This stub has five Products calls; the library's client has more, such as
     * ListMatchingProducts, GetCompetitivePricingForSKU, GetMyPriceForASIN and GetServiceStatus.
     */
    public GetProductCategoriesForASINResponse getProductCategoriesForASIN(GetProductCategoriesForASINRequest request) {
        return connection.call(PATH, VERSION, request, GetProductCategoriesForASINResponse.class);
    }

    public GetMatchingProductForIdResponse getMatchingProductForId(GetMatchingProductForIdRequest request) {
        return connection.call(PATH, VERSION, request, GetMatchingProductForIdResponse.class);
    }

    public GetLowestOfferListingsForASINResponse getLowestOfferListingsForASIN(GetLowestOfferListingsForASINRequest request) {
        return connection.call(PATH, VERSION, request, GetLowestOfferListingsForASINResponse.class);
    }

    public GetLowestOfferListingsForSKUResponse getLowestOfferListingsForSKU(GetLowestOfferListingsForSKURequest request) {
        return connection.call(PATH, VERSION, request, GetLowestOfferListingsForSKUResponse.class);
    }

    public GetMyPriceForSKUResponse getMyPriceForSKU(GetMyPriceForSKURequest request) {
        return connection.call(PATH, VERSION, request, GetMyPriceForSKUResponse.class);
    }
}
