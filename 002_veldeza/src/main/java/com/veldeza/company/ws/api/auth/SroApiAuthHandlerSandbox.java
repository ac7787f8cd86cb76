/*
 * Selected for a non-null token profile that grants client_credentials and whose audience is
 * sandbox. Both conditions must hold, so a sandbox profile without that grant is left to other
 * handlers or the default.
 */
package com.veldeza.company.ws.api.auth;

import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.webcommon.SrApiException;

import org.springframework.stereotype.Component;

@Component
public class SroApiAuthHandlerSandbox implements ISroApiAuthHandler {
    @Override
    public boolean supports(SroApiClientIdTokenProfile.TokenProfile profile) {
        return profile != null && profile.grants().contains(SroApiGrantTypeEnum.client_credentials)
                && profile.audience() == JwtAudienceTypeEnum.sandbox;
    }

    @Override
    public void handleAuthentication(SroApiAuthRequest req) throws SrApiException {
    }
}
