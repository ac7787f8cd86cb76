/*
 * Serves the system audience using the trusted flow it inherits, which issues a single trusted
 * token and no refresh token.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import org.springframework.stereotype.Service;

@Service
public class SystemTokenFlowHandler extends TrustedTokenFlowHandler {

    @Override
    public JwtAudienceTypeEnum getAudience() {
        return JwtAudienceTypeEnum.system;
    }
}
