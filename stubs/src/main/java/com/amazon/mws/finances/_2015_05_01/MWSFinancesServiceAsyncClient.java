// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01;

import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsRequest;
import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsResponse;
import com.amazonservices.mws.client.MwsConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finances API calls, each a signed POST to serviceURL/Finances/2015-05-01, run on the given
 * executor (or a shared daemon pool).
 */
public class MWSFinancesServiceAsyncClient {

    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mws-finances");
        t.setDaemon(true);
        return t;
    });

    private final MwsConnection connection;
    private final ExecutorService executor;

    public MWSFinancesServiceAsyncClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MWSFinancesServiceConfig config, ExecutorService executor) {
        this.connection = new MwsConnection(config.getServiceURL(), accessKey, secretKey, applicationName, applicationVersion);
        this.executor = executor != null ? executor : DEFAULT_EXECUTOR;
    }

    public Future<ListFinancialEventsResponse> listFinancialEventsAsync(ListFinancialEventsRequest request) {
        return executor.submit(() -> connection.call("/Finances/2015-05-01", "2015-05-01", request, ListFinancialEventsResponse.class));
    }
}
