/*
 * Builds and checks partner-audience refresh tokens. The company data and application id go into
 * the dto, and build signs it from the params. validate accepts a token only if its own jti
 * matches its refresh_jti claim and exactly one active token grant exists for that jti, company
 * and application.
 */
package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.master.ws.dao.Api_access_grantDAO;
import com.veldeza.master.ws.dao.CompanyDAO;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PartnerRefreshTokenHandler implements IJwtTokenHandler {

    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private CompanyDAO companyDAO;

    @Override
    public SroApiTokenTypeEnum getType() {
        return SroApiTokenTypeEnum.refresh_token;
    }

    @Override
    public Set<JwtAudienceTypeEnum> getAudiences() {
        return Set.of(JwtAudienceTypeEnum.partner);
    }

    @Override
    public String build(TokenBuildParams params) {
        return params.getJwtUtil().buildToken(getType(), params.getAudience(), params.getDataDto(), params.getExpiration());
    }

    @Override
    public void validate(Claims claims) {
        String id = claims.getId();

        String refresh_jti = claims.get("refresh_jti", String.class);
        // A refresh token must name itself. Its jti and its refresh_jti claim have to be equal.
        if (!id.equals(refresh_jti)) {
            throw new JwtException("Inconsistent refresh token.");
        }
        Long companyId = claims.get("company_id", Long.class);
        Long apiCredential = Long.parseLong(claims.get("application_id", String.class));

        // The grant is found by the token's own jti. Unlike the access handler, there is no
        // last-access check, so any refresh token whose grant is still active passes.
        List<Api_access_grant> grants = apiAccessGrantDAO.findByParams(id, null, SroApiGrantTypeEnum.token, SroApiCredentialStatusEnum.active, companyId, apiCredential);
        if (CollectionUtils.isEmpty(grants)) {
            throw new JwtException("Token generated from an invalidated refresh token.");
        } else if (grants.size() > 1) {
            throw new JwtException("Found active refresh token inconsistency.");
        }
    }

    @Override
    public JwtDataDto buildDto(TokenBuildParams params) {       
        // Unlike the access handler, this dto gets no refresh jti and no scopes, so only the
        // company data and application id are carried.
        Company company = companyDAO.getCompany(params.getSubjectId());

        // Generating JwtDataDto
        JwtDataDto dto = params.getJwtUtil().buildJwtDataDto(company);
        dto.setApplicationId(params.getApplicationId());

        return dto;
    }
}
