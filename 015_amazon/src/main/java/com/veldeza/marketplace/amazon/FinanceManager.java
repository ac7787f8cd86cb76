package com.veldeza.marketplace.amazon;

import com.amazon.mws.finances._2015_05_01.MWSFinancesServiceAsyncClient;
import com.amazon.mws.finances._2015_05_01.MWSFinancesServiceConfig;
import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsRequest;
import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsResponse;
import com.veldeza.marketplace.CredentialBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The async client is static, so every instance shares it.
 */
public class FinanceManager {

	private static MWSFinancesServiceAsyncClient client = null;

	private final AmazonDriver amazon;

	public FinanceManager(AmazonDriver driver) {
		amazon = driver;
	}

	public ListFinancialEventsResponse getOrderInfo(String orderId) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		getClient(credentialBundle);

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
				response = FinanceManager.client.listFinancialEventsAsync(request);

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "listFinancialEventsAsync");

			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".getOrderInfo",
							timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "listFinancialEventsAsync");
					continue;
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "listFinancialEventsAsync");
					throw re;
				}
			}

			// Blocks until the async call completes; a failure here is thrown to the caller and is
			// not retried.
			ListFinancialEventsResponse ret = response.get();

			amazon.trace("getOrderInfo response", ret.toXML());

			return ret;
		}
	}

	public MWSFinancesServiceAsyncClient getClient(CredentialBundle credentialBundle) {
		return getAsyncClient(credentialBundle);
	}

	/**
	 * Synchronized on the instance, but the client is static, so two managers can still build it
	 * at the same time. The URL comes from whichever channel first creates it.
	 */
	public synchronized MWSFinancesServiceAsyncClient getAsyncClient(CredentialBundle credentialBundle) {
		if (client == null) {
			MWSFinancesServiceConfig config = new MWSFinancesServiceConfig();
			config.setServiceURL(amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code()));

			client = new MWSFinancesServiceAsyncClient(amazon.apiKey, amazon.apiKeySecret,
					amazon.getVeldeZaMPName(), amazon.getVeldeZaMPVersion(), config, null);
		}
		return client;
	}

}
