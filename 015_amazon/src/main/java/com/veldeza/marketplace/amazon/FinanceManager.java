/*
 * Fetches the financial events of a single order through the asynchronous finances client and
 * blocks until the result arrives. getOrderInfo builds the request from the driver's credential
 * bundle and traces the request and response XML. It retries through the driver's error handler
 * until a call succeeds or the handler throws. Clients come from a static map keyed by service
 * URL, so every channel resolving to the same URL shares one client.
 */
package com.veldeza.marketplace.amazon;

import com.amazon.mws.finances._2015_05_01.MWSFinancesServiceAsyncClient;
import com.amazon.mws.finances._2015_05_01.MWSFinancesServiceConfig;
import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsRequest;
import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsResponse;
import com.veldeza.marketplace.CredentialBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The async clients are static, one per service URL, so every instance shares them.
 */
public class FinanceManager {

	/**
	 * Guarded by synchronizing on the map itself, since the instance lock on getAsyncClient does
	 * not cover other FinanceManager instances.
	 */
	private static final Map<String, MWSFinancesServiceAsyncClient> clients = new HashMap<String, MWSFinancesServiceAsyncClient>();

	private final AmazonDriver amazon;

	public FinanceManager(AmazonDriver driver) {
		amazon = driver;
	}

	public ListFinancialEventsResponse getOrderInfo(String orderId) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		MWSFinancesServiceAsyncClient asyncClient = getClient(credentialBundle);

		ListFinancialEventsRequest request = new ListFinancialEventsRequest();
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken(credentialBundle.credential.getToken());
		List<String> list = new ArrayList<String>();
		request.setAmazonOrderId(orderId);

		amazon.trace("getOrderInfo request", request.toXML());

		Future<ListFinancialEventsResponse> response = null;
		long timeoutChecker = 0L;
		while (true) {
			try {
				// Each pass sends a new asynchronous call with the same request object.
				response = asyncClient.listFinancialEventsAsync(request);

				// Blocks until the async call completes; a failure here is retried like a submit failure.
				ListFinancialEventsResponse ret = response.get();

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "listFinancialEventsAsync");

				amazon.trace("getOrderInfo response", ret.toXML());

				return ret;
			} catch (Exception ex) {
				// Future.get wraps a failure in ExecutionException; unwrapping it hands the
				// service's own exception to manageRequestError, and any other exception is passed
				// as it is.
				Exception cause = (ex instanceof ExecutionException && ex.getCause() instanceof Exception)
						? (Exception) ex.getCause() : ex;
				try {
					timeoutChecker = amazon.manageRequestError(cause, getClass().getName() + ".getOrderInfo",
							timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "listFinancialEventsAsync");
					continue;
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "listFinancialEventsAsync");
					throw re;
				}
			}
		}
	}

	public MWSFinancesServiceAsyncClient getClient(CredentialBundle credentialBundle) {
		return getAsyncClient(credentialBundle);
	}

	/**
	 * Returns the shared static client for the channel's service URL, building it on first use.
	 */
	public synchronized MWSFinancesServiceAsyncClient getAsyncClient(CredentialBundle credentialBundle) {
		// The key is the URL alone, so a client built on first use keeps the API key pair the
		// driver held at that moment for all later callers.
		String serviceUrl = amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code());
		synchronized (clients) {
			MWSFinancesServiceAsyncClient urlClient = clients.get(serviceUrl);
			if (urlClient == null) {
				MWSFinancesServiceConfig config = new MWSFinancesServiceConfig();
				config.setServiceURL(serviceUrl);

				urlClient = new MWSFinancesServiceAsyncClient(amazon.apiKey, amazon.apiKeySecret,
						amazon.getVeldeZaMPName(), amazon.getVeldeZaMPVersion(), config, null);
				clients.put(serviceUrl, urlClient);
			}
			return urlClient;
		}
	}

}
