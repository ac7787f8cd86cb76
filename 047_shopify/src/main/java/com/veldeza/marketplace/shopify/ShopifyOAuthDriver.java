/*
 * Runs the Shopify OAuth sign-in for one credential and hands the HTTP work to a
 * ShopifyOAuthRestService built fresh for each call. getSessionId makes an opaque state value and
 * the sign-in URL that carries it, and stores both on the credential bundle. getToken fetches a
 * client-credentials token and merges it into the credential's extra_info. Both methods change and
 * return the same bundle given to the constructor.
 */
package com.veldeza.marketplace.shopify;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.oauth.OAuthMarketplaceDriver;

import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopifyOAuthDriver extends MarketplaceDriver implements OAuthMarketplaceDriver {
    private static final Logger logger = LoggerFactory.getLogger(ShopifyOAuthDriver.class);

    protected final String apiServer;

    public ShopifyOAuthDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);
        // The credential's merchant_id serves as the API host, and the rest service also puts it
        // in front of token and sign-in paths, so it is expected to be a full base URL.
        this.apiServer = credentialBundle.getCredential().getMerchant_id();
    }

    /**
     * Each new service picks up the connection and communication timeouts inherited from
     * MarketplaceDriver.
     */
    protected ShopifyOAuthRestService buildShopifyOAuthRestService() {
        ShopifyOAuthRestService res = new ShopifyOAuthRestService(apiServer);
        res.setConnectTimeout(connectionTimeout);
        res.setSocketTimeout(communicationTimeout);
        return res;
    }

    @Override
    public CredentialBundle getSessionId() {
        try {
            String uuid = UUID.randomUUID().toString();
            // The state value is uuid|company|merchant_id, Base64-encoded with the platform
            // default charset. For example, company 42 gives a value that decodes to
            // <uuid>|42|<merchant_id>, and the random UUID makes every call unique.
            String sessionId = uuid + "|" + credentialBundle.getCredential().getCompany().toString() + "|" + credentialBundle.getCredential().getMerchant_id();
            sessionId = new String(Base64.encodeBase64(sessionId.getBytes()));
            credentialBundle.setSessionId(sessionId);
            credentialBundle.setSignInUrl(buildShopifyOAuthRestService().getSigninUrl(credentialBundle.getCredential(), sessionId));
            return credentialBundle;
        }
        catch (RuntimeException ex) {
            // Only runtime failures are caught here; they are rethrown as a marketplace exception
            // tagged MP_SYS_ERROR that names the credential id.
            String message = "Unable to get session id from credential "+credentialBundle.getCredential().getId();
            throw buildMarketplaceException("MP_SYS_ERROR","getSessionId",
                    message, ex);
        }
    }

    @Override
    public CredentialBundle getToken() {
        Credential credential = getCredentialBundle().getCredential();

        logger.info("getToken for credential {}", getCredentialBundle().getCredential().getId());

        // first we get the access token
        ShopifyOAuthRestService shopifyOAuthRestService = buildShopifyOAuthRestService();
        // Unlike getSessionId, failures here propagate unwrapped, already wrapped by the rest
        // service in a RuntimeException naming the credential context.
        ShopifyOAuthResponse oAuthResponse = shopifyOAuthRestService.getClientCredentialsToken(credential);
        logger.info("oAuthRespone is for {}/{}  of type {} for marketplace {}", oAuthResponse.getShopName(), oAuthResponse.getResourceOwner(), oAuthResponse.getTokenType(), oAuthResponse.getMarketplaceUrl());
        // Returns new extra_info text with oAuthResponse replaced and other keys kept; the
        // credential changes only through the setter below.
        String updatedExtraInfo = shopifyOAuthRestService.updateCredentialExtraInfo(credential, oAuthResponse);

        credential.setMerchant_id(credential.getMerchant_id());
        credential.setExtra_info(updatedExtraInfo);
        return credentialBundle;
    }
}
