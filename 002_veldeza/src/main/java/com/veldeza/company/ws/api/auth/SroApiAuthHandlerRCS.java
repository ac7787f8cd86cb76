/*
 * Selected for token profiles whose token type is trusted_token and whose audience is rcs. It
 * matches on token type rather than on the profile's grants, and a null profile never selects it.
 */
package com.veldeza.company.ws.api.auth;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.webcommon.SrApiException;

import org.springframework.stereotype.Component;

@Component
public class SroApiAuthHandlerRCS implements ISroApiAuthHandler {
    @Override
    public boolean supports(SroApiClientIdTokenProfile.TokenProfile profile) {
        return profile != null &&
                profile.tokenType() == SroApiTokenTypeEnum.trusted_token
                && profile.audience() == JwtAudienceTypeEnum.rcs;
    }

    @Override
    public void handleAuthentication(SroApiAuthRequest req) throws SrApiException {
    }
}
