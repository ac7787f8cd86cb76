/*
 * Checks an authorization_code exchange for partner tokens. It confirms the request's grant type,
 * finds the active grant for the supplied code, loads the credential that grant points to, and
 * requires the caller's client id and secret to match that credential. Each failure throws an
 * UNAUTHORIZED SrApiException; returning normally means the request passed.
 */
package com.veldeza.company.ws.api.auth;

import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.model.db.master.Api_credential;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.master.ws.dao.Api_access_grantDAO;
import com.veldeza.master.ws.dao.Api_credentialDAO;
import com.veldeza.webcommon.SrApiException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SroApiAuthHandlerClientCredentials implements ISroApiAuthHandler {
    private final static Logger logger = LoggerFactory.getLogger(SroApiAuthHandlerClientCredentials.class.getName());

    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private Api_credentialDAO apiCredentialDAO;

    @Override
    public boolean supports(SroApiClientIdTokenProfile.TokenProfile profile) {
        // Needs a non-null profile whose grants include authorization_code and whose audience is
        // partner; both must hold.
        return profile != null &&
                profile.grants().contains(SroApiGrantTypeEnum.authorization_code) &&
                profile.audience() == JwtAudienceTypeEnum.partner;
    }

    @Override
    public void handleAuthentication(SroApiAuthRequest req) throws SrApiException {
        logger.info("Client {} attempting authorization_code exchange", req.getClientId());
        // 1) basic validation
        if (!SroApiGrantTypeEnum.authorization_code.equals(req.getGrantType())) {
            // The request's own grant type is checked as well, since supports looked only at the
            // token profile.
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "invalid grant_type");
        }

        // 2) lookup active authorization code
        Api_access_grant grant = apiAccessGrantDAO.findActiveByAuthorizationCode(req.getAuthorizationCode());

        // A code the DAO does not return as active gives null and stops here.
        if (grant == null) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "invalid or expired authorization code");
        }

        // 3) retrieve credential for the grant and validate client credentials
        Api_credential apiCredential = apiCredentialDAO.getItem(grant.getApi_credential());
        if (apiCredential == null) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "unknown partner credential");
        }

        String expectedSecret = apiCredential.decrypt_ClientSecret();
        // Both comparisons use MessageDigest.isEqual, which does not stop at the first differing
        // byte. Because of ||, the secret is compared only when the client id already matches, and
        // either mismatch gives the same error. The client id must equal the one on the grant's
        // credential, so a code cannot be redeemed with another client's pair.
        if (!MessageDigest.isEqual(apiCredential.getClient_id().getBytes(StandardCharsets.UTF_8), req.getClientId().getBytes(StandardCharsets.UTF_8))
                || !MessageDigest.isEqual(expectedSecret.getBytes(StandardCharsets.UTF_8), req.getClientSecret().getBytes(StandardCharsets.UTF_8))) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "invalid client credentials for client_id " + req.getClientId());
        }

    }
}
