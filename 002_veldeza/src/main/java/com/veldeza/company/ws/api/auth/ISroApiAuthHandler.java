/*
 * Contract for one login strategy: supports says whether it fits a token profile, and
 * handleAuthentication rejects a request by throwing SrApiException.
 */
package com.veldeza.company.ws.api.auth;

import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.webcommon.SrApiException;

public interface ISroApiAuthHandler {
    boolean supports(SroApiClientIdTokenProfile.TokenProfile profile);

    void handleAuthentication(SroApiAuthRequest req) throws SrApiException;
}
