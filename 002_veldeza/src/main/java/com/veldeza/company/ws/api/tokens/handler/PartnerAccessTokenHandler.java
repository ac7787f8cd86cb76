/*
 * Builds and checks partner-audience access tokens against the active token grant of a company and
 * application. buildDto gathers the company data, the refresh jti, the application id and the
 * scopes. build signs the dto from the params. validate accepts a token only while its grant is
 * active and the token is the grant's most recently issued access token.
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
import com.veldeza.webcommon.SrApiException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class PartnerAccessTokenHandler implements IJwtTokenHandler {

    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private CompanyDAO companyDAO;

    @Override
    public SroApiTokenTypeEnum getType() {
        return SroApiTokenTypeEnum.access_token;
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
        // Reads the refresh_jti, company_id and application_id claims. The application id is held
        // as a string claim and parsed to a Long, so a non-numeric value throws
        // NumberFormatException.
        String id = claims.getId();

        String refresh_jti = claims.get("refresh_jti", String.class);
        Long companyId = claims.get("company_id", Long.class);
        Long apiCredential = Long.parseLong(claims.get("application_id", String.class));

        // Searches for active token grants matching the refresh jti, company and application
        // credential. None means the refresh token was revoked, and more than one is treated as
        // inconsistent.
        List<Api_access_grant> grants = apiAccessGrantDAO.findByParams(refresh_jti, null, SroApiGrantTypeEnum.token, SroApiCredentialStatusEnum.active, companyId, apiCredential);
        if (CollectionUtils.isEmpty(grants)) {
            throw new JwtException("Token generated from an invalidated refresh token.");
        } else if (grants.size() > 1) {
            throw new JwtException("Found active access tokens inconsistency.");
        }

        Api_access_grant grant = grants.get(0);
        // Only the latest access token issued for the grant passes. For example, once a newer
        // access token with jti B is recorded, an older one with jti A is rejected even if it has
        // not yet expired.
        if (!id.equals(grant.getLast_access_jti())) {
            throw new JwtException("Access token issued before valid-after threshold.");
        }
    }

    @Override
    public JwtDataDto buildDto(TokenBuildParams params) {
        // The subject id is used as a company id.
        Company company = companyDAO.getCompany(params.getSubjectId());

        // Generating JwtDataDto
        JwtDataDto dto = params.getJwtUtil().buildJwtDataDto(company);
        dto.setRefreshJti(params.getRefresh_jti());
        dto.setApplicationId(params.getApplicationId());

        // Scopes given explicitly on the params take precedence. Otherwise they are copied from
        // the extra info of the active grant found by refresh jti and application id.
        if (params.getScopes() != null) {
            dto.setScopes(params.getScopes());
        } else {
            // Retrive scopes
            Api_access_grant grant = apiAccessGrantDAO.findActiveByRefreshJti(params.getRefresh_jti(), Long.parseLong(params.getApplicationId()));
            if (grant == null) {
                throw new SrApiException(HttpStatus.UNAUTHORIZED, "grant authorization not found " + params.getApplicationId());
            }
            dto.setScopes(grant._extraInfoAsPOJO().getScopes());
        }

        return dto;
    }
}
