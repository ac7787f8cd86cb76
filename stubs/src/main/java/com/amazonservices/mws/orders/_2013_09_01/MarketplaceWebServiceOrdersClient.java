// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01;

import com.amazonservices.mws.client.MwsConnection;
import com.amazonservices.mws.orders._2013_09_01.model.GetOrderRequest;
import com.amazonservices.mws.orders._2013_09_01.model.GetOrderResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsByNextTokenRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsByNextTokenResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersByNextTokenRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersByNextTokenResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersResponse;

/**
 * Orders API calls, each a signed POST to serviceURL/Orders/2013-09-01.
 */
public class MarketplaceWebServiceOrdersClient {

    private static final String PATH = "/Orders/2013-09-01";
    private static final String VERSION = "2013-09-01";

    private final MwsConnection connection;

    public MarketplaceWebServiceOrdersClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceOrdersConfig config) {
        this.connection = new MwsConnection(config.getServiceURL(), accessKey, secretKey, applicationName, applicationVersion);
    }

    /**
     * The stub offers five Orders calls, each run synchronously through one MwsConnection; the
     * library's client also offers GetServiceStatus.
     */
    public GetOrderResponse getOrder(GetOrderRequest request) {
        return connection.call(PATH, VERSION, request, GetOrderResponse.class);
    }

    public ListOrdersResponse listOrders(ListOrdersRequest request) {
        return connection.call(PATH, VERSION, request, ListOrdersResponse.class);
    }

    public ListOrdersByNextTokenResponse listOrdersByNextToken(ListOrdersByNextTokenRequest request) {
        return connection.call(PATH, VERSION, request, ListOrdersByNextTokenResponse.class);
    }

    public ListOrderItemsResponse listOrderItems(ListOrderItemsRequest request) {
        return connection.call(PATH, VERSION, request, ListOrderItemsResponse.class);
    }

    public ListOrderItemsByNextTokenResponse listOrderItemsByNextToken(ListOrderItemsByNextTokenRequest request) {
        return connection.call(PATH, VERSION, request, ListOrderItemsByNextTokenResponse.class);
    }
}
