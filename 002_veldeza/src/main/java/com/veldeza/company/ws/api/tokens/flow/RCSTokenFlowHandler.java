/*
 * Inherits all token building from TrustedTokenFlowHandler and overrides only the reported
 * audience, rcs.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import org.springframework.stereotype.Service;

@Service
public class RCSTokenFlowHandler extends TrustedTokenFlowHandler {

    @Override
    public JwtAudienceTypeEnum getAudience() {
        return JwtAudienceTypeEnum.rcs;
    }
}
