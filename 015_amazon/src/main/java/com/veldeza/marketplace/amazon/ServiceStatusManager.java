/*
 * Fetches the Amazon MWS Sellers service status for a credential bundle. get builds the request
 * from the bundle's merchant id and token and traces it. It then sends the request through a retry
 * loop built on amazon.manageRequestError and AmazonEventLogger, and traces and returns the raw
 * response. Clients come from a static map shared by all instances, so managers with the same
 * service URL, keys, application name and version reuse one client.
 */
package com.veldeza.marketplace.amazon;

import com.amazonservices.mws.sellers.MarketplaceWebServiceSellersAsyncClient;
import com.amazonservices.mws.sellers.MarketplaceWebServiceSellersClient;
import com.amazonservices.mws.sellers.MarketplaceWebServiceSellersConfig;
import com.amazonservices.mws.sellers.model.GetServiceStatusRequest;
import com.amazonservices.mws.sellers.model.GetServiceStatusResponse;
import com.veldeza.marketplace.CredentialBundle;
import java.util.HashMap;
import java.util.Map;

public class ServiceStatusManager {

    /**
     * Clients keyed by channel service URL, API keys and application name and version, shared by
     * every instance and every driver.
     */
    private static final Map<String, MarketplaceWebServiceSellersAsyncClient> clients =
            new HashMap<String, MarketplaceWebServiceSellersAsyncClient>();

    private final AmazonDriver amazon;

    public ServiceStatusManager(AmazonDriver amazon) {
        this.amazon = amazon;
    }

    public GetServiceStatusResponse get(CredentialBundle credentialBundle) throws Exception {
        MarketplaceWebServiceSellersClient client = getClient(credentialBundle);

        GetServiceStatusRequest request;
        request = new GetServiceStatusRequest();
        request.setSellerId(credentialBundle.credential.getMerchant_id());
        request.setMWSAuthToken(credentialBundle.credential.getToken());
        // The request is traced as JSON before it is sent, and the response as XML after it
        // returns.
        amazon.trace("get request", request.toJSON());

        GetServiceStatusResponse response = null;
        long timeoutChecker = 0;
        // Retries while manageRequestError returns normally; a RuntimeException from it is logged
        // and rethrown, so response is set once the loop exits.
        while (true) {
            try {
                response = client.getServiceStatus(request);
                // The bundle passed in shapes the request and picks the client, while the event
                // logs use the driver's current bundle, a separate source.
                new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getServiceStatus");
            } catch (Exception ex) {
                try {
                    timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName() + ".get",
                            timeoutChecker);
                    new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "getServiceStatus");
                    continue;
                } catch (RuntimeException re) {
                    new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getServiceStatus");
                    throw re;
                }
            }
            break;
        }
        amazon.trace("get response", response.toXML());

        return (response);
    }

    protected MarketplaceWebServiceSellersClient getClient(CredentialBundle credentialBundle) {
        // Hands out the shared asynchronous client under the synchronous client type, so callers
        // of get use it through that type.
        return getAsyncClient(credentialBundle);
    }

    /**
     * Synchronized, so each shared static client is built at most once per service URL and key
     * set, even when several threads call at the same time.
     */
    protected synchronized MarketplaceWebServiceSellersAsyncClient getAsyncClient(CredentialBundle credentialBundle) {
        String serviceUrl = this.amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code());
        // Joins the URL, keys, name and version with newlines into one map key; two managers whose
        // parts all match get the same client.
        String key = serviceUrl + '\n' + amazon.apiKey + '\n' + amazon.apiKeySecret + '\n'
                + amazon.getVeldeZaMPName() + '\n' + amazon.getVeldeZaMPVersion();
        // Locking the static map is what serializes managers that belong to different drivers; the
        // method's own lock only covers this instance.
        synchronized (clients) {
            MarketplaceWebServiceSellersAsyncClient client = clients.get(key);
            if (client == null) {
                MarketplaceWebServiceSellersConfig config = new MarketplaceWebServiceSellersConfig();
                config.setServiceURL(serviceUrl);
                client = new MarketplaceWebServiceSellersAsyncClient(amazon.apiKey, amazon.apiKeySecret,
                        amazon.getVeldeZaMPName(), amazon.getVeldeZaMPVersion(), config, null);
                clients.put(key, client);
            }
            return (client);
        }
    }
}
