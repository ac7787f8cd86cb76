package com.veldeza.company.ws.api.utils;

import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.JwtKeyUtil;
import com.veldeza.common.jwt.JwtTokenUtil;
import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.model.db.master.Api_credential;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.json.ApiAccessGrantExtraInfo;
import com.veldeza.common.model.json.ApiCredentialExtraInfo;
import com.veldeza.common.sro_api.ApiScopeUtils;
import com.veldeza.common.sro_api.SroApiScope;
import com.veldeza.common.sro_api.dto.SroApiGrantDto;
import com.veldeza.common.sro_api.dto.SroApiTokenDto;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.company.ws.api.tokens.flow.ITokenFlowHandler;
import com.veldeza.company.ws.api.tokens.flow.TokenFlowHandlerFactory;
import com.veldeza.company.ws.api.tokens.handler.IJwtTokenHandler;
import com.veldeza.company.ws.api.tokens.handler.JwtTokenHandlerFactory;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.AclDAO;
import com.veldeza.master.ws.dao.Api_access_grantDAO;
import com.veldeza.master.ws.dao.Api_credentialDAO;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.webcommon.WebCommonUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Service managing JWT authentication and token lifecycle for the SRO API.
 * <p>
 * Provides methods to build tokens for API clients or partners,
 * refresh tokens (renewAccessToken, rotateAndRenewTokens), perform token rotation,
 * check necessary permissions, and handle authorization codes.
 */
@Service
public class JwtService {

    private static final Logger logger = LoggerFactory.getLogger(JwtService.class.getName());

    @Value("${api.v2.jwt.issuer:sro_api}")
    private String jwtIssuer;

    @Autowired
    private AccountDAO accountDAO;


    private JwtTokenUtil jwtUtil;
    @Value("${api.v2.jwt.secret:}")
    private String jwtSecret;
    @Autowired
    private AclDAO aclDAO;
    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private JwtTokenHandlerFactory tokenHandlerFactory;
    @Autowired
    private TokenFlowHandlerFactory tokenFlowHandlerFactory;
    @Autowired
    private Api_credentialDAO apiCredentialDAO;

    @PostConstruct
    public void init() {
        // The signing key and issuer are built once at startup, so every token issued or checked
        // by this service uses the same key and issuer until restart.
        JwtKeyUtil jwtKeyUtil = new JwtKeyUtil(jwtSecret);
        jwtUtil = new JwtTokenUtil(jwtKeyUtil.getSecretKey(), jwtIssuer);
    }

    /**
     * Extracts DTO JWT data directly from an Account.
     *
     * @param account the account
     * @return a JwtDataDto
     */
    public JwtDataDto buildJwtDataDto(Account account) {
        return jwtUtil.buildJwtDataDto(account);
    }

    /**
     * Validates refresh token claims through the handler matching them.
     *
     * @param claims refresh token claims
     */
    private void checkRefreshTokenActive(Claims claims) {
        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(claims);
        handler.validate(claims);
    }

    /**
     * Parses and validates a JWT token, returning structured data.
     *
     * @param token the token string
     * @return a JwtDataDto containing the parsed information
     * @throws JwtException if the token is invalid or expired
     */
    public JwtDataDto parseData(String token) throws JwtException {
        // The signature and expiry are checked first. The claims then pick the handler, which runs
        // its own extra validation before any data is returned.
        Claims claims = jwtUtil.validateToken(token);
        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(claims);
        handler.validate(claims);
        return jwtUtil.convertClaimsToDto(claims);

    }

    /**
     * Builds a new access token from a refresh token.
     *
     * @param refresh_token the current refresh token
     * @return a SroApiTokenDto with the new access token
     * @throws JwtException if the refresh token is invalid
     */
    public SroApiTokenDto renewAccessToken(String refresh_token) {
        // The refresh token must pass both the signature check and its handler's validation before
        // any claim is trusted.
        Claims claimsRefreshToken = jwtUtil.validateToken(refresh_token);
        checkRefreshTokenActive(claimsRefreshToken);
        // The subject must be numeric. Otherwise Long.parseLong throws NumberFormatException,
        // which is not a JwtException.
        Long subjectId = Long.parseLong(claimsRefreshToken.getSubject());

        // Enum valueOf throws IllegalArgumentException for an unknown audience and
        // NullPointerException when the claim is absent.
        JwtAudienceTypeEnum audience = JwtAudienceTypeEnum.valueOf(claimsRefreshToken.get("audience", String.class));
        String applicationId = claimsRefreshToken.get("application_id", String.class);
        ITokenFlowHandler flowHandler = tokenFlowHandlerFactory.getHandler(audience);
        // The new access token carries the refresh token's jti and application id, so it stays
        // tied to the same subject, audience and application.
        return flowHandler.buildAccessToken(TokenBuildParams.create()
                .withJwtUtil(jwtUtil)
                .withSubjectId(subjectId)
                .withAudience(audience)
                .withRefreshJti(claimsRefreshToken.getId())
                .withApplicationId(applicationId)
                .build());
    }

    /**
     * Builds and returns a new refresh token (without an access_token), using the flow
     * handler matching the audience of the current refresh token.
     *
     * @param oldToken the current refresh token
     * @return a SroApiTokenDto containing the new refresh_token
     * @throws JwtException if the old token is invalid or expired
     */
    public SroApiTokenDto rotateRefreshToken(String oldToken) {
        // This runs the same validation as renewAccessToken. Only the handler method called at the
        // end differs.
        Claims claims = jwtUtil.validateToken(oldToken);
        checkRefreshTokenActive(claims);

        Long subjectId = Long.parseLong(claims.getSubject());
        JwtAudienceTypeEnum audience = JwtAudienceTypeEnum
                .valueOf(claims.get("audience", String.class));
        String applicationId = claims.get("application_id", String.class);
        ITokenFlowHandler flowHandler = tokenFlowHandlerFactory.getHandler(audience);

        return flowHandler.buildRefreshToken(TokenBuildParams.create()
                .withJwtUtil(jwtUtil)
                .withSubjectId(subjectId)
                .withRefreshJti(claims.getId())
                .withAudience(audience)
                .withApplicationId(applicationId)
                .build());
    }

    /**
     * TokenPairDto — container record for the refresh+access pair returned by the token flows.
     */
    public record TokenPairDto(SroApiTokenDto refreshToken, SroApiTokenDto accessToken) {
    }

    /**
     * Builds an authentication token pair for an account, using the profile audience
     * (api_client when no profile is given).
     */
    public TokenPairDto buildTokenPair(Account account, SroApiClientIdTokenProfile.TokenProfile profile) {
        // A null profile falls back to api_client.
        return buildTokenPair(account,
                profile == null ? JwtAudienceTypeEnum.api_client : profile.audience());
    }

    public TokenPairDto buildTokenPair(Account account) {
        return buildTokenPair(account, JwtAudienceTypeEnum.api_client);
    }

    public TokenPairDto buildTokenPair(Account account, JwtAudienceTypeEnum audience) {
        return buildTokenPair(TokenBuildParams.create()
                .withSubjectId(account.getId())
                .withJwtUtil(jwtUtil)
                .withAudience(audience)
                .build());
    }

    /**
     * Builds a token pair for a company, using the profile audience
     * (api_client when no profile is given).
     */
    public TokenPairDto buildTokenPair(Company company,
                                       SroApiClientIdTokenProfile.TokenProfile profile) {
        // A null profile falls back to api_client here too.
        JwtAudienceTypeEnum audience = profile == null ? JwtAudienceTypeEnum.api_client : profile.audience();
        return buildTokenPair(TokenBuildParams.create()
                .withSubjectId(company.getId())
                .withJwtUtil(jwtUtil)
                .withAudience(audience)
                .build());
    }

    /**
     * Builds a token pair for the partner flow (associated with an authorization code grant).
     */
    public TokenPairDto buildTokenPair(Company company,
                                       SroApiClientIdTokenProfile.TokenProfile profile, Api_access_grant apiAccessGrant) {
        // Unlike the other overloads, this one has no null fallback, so the profile must be
        // non-null.
        JwtAudienceTypeEnum audience = profile.audience();
        return buildTokenPair(TokenBuildParams.create()
                .withSubjectId(company.getId())
                .withJwtUtil(jwtUtil)
                .withAudience(audience)
                .withApplicationId(Long.toString(apiAccessGrant.getApi_credential()))
                .withScopes(apiAccessGrant._extraInfoAsPOJO().getScopes())
                .build());
    }

    /**
     * Builds a token pair using the flow handler matching the audience.
     */
    private TokenPairDto buildTokenPair(TokenBuildParams ctx) {
        // The audience alone decides which flow handler builds the pair.
        ITokenFlowHandler flowHandler = tokenFlowHandlerFactory.getHandler(ctx.getAudience());
        return flowHandler.buildTokenPair(ctx);
    }

    /**
     * Validates the old refresh_token and issues a new pair (refresh_token + access_token)
     * for the same subject, audience and application.
     *
     * @param oldRefreshToken the current refresh token
     * @return a new token pair
     * @throws JwtException if the old refresh_token is not valid/active
     */
    public TokenPairDto rotateAndRenewTokens(String oldRefreshToken) {
        Claims claims = jwtUtil.validateToken(oldRefreshToken);
        checkRefreshTokenActive(claims);

        Long subjectId = Long.parseLong(claims.getSubject());
        JwtAudienceTypeEnum audience = JwtAudienceTypeEnum
                .valueOf(claims.get("audience", String.class));
        String applicationId = claims.get("application_id", String.class);

        // The new pair carries the old refresh token's jti, audience and application id, so the
        // caller keeps the same identity and scope context.
        return buildTokenPair(TokenBuildParams.create()
                .withJwtUtil(jwtUtil)
                .withSubjectId(subjectId)
                .withAudience(audience)
                .withRefreshJti(claims.getId())
                .withApplicationId(applicationId)
                .build());
    }

    /**
     * Builds an access token for an internal account (system flow).
     */
    public SroApiTokenDto buildTrustedTokenSystem(IAccount account) {
        return buildTrustedToken(account, JwtAudienceTypeEnum.system);
    }

    /**
     * Builds an access token for an account/company with a given audience.
     */
    public SroApiTokenDto buildTrustedToken(IAccount account, JwtAudienceTypeEnum audience) {
        // Only an access token is built here, with no refresh token, application id or scopes.
        ITokenFlowHandler flowHandler = tokenFlowHandlerFactory.getHandler(audience);
        return flowHandler.buildAccessToken(TokenBuildParams.create()
                .withJwtUtil(jwtUtil)
                .withSubjectId(account.getId())
                .withAudience(audience)
                .build());
    }

    /**
     * Checks whether the token's client has minimum required authorizations.
     *
     * @param token the token to check
     * @return true if they are valid
     */
    public boolean checkMandatoryAuthorization(String token) {
        // Only the signature and expiry are checked here; the handler validation is not run.
        Claims claimsRefreshToken = jwtUtil.validateToken(token);
        JwtAudienceTypeEnum audience = JwtAudienceTypeEnum
                .valueOf(claimsRefreshToken.get("audience", String.class));
        if (JwtAudienceTypeEnum.partner.equals(audience)) {
            // A partner grant is looked up by the token jti together with the numeric application
            // id, and its stored scopes decide the outcome.
            Api_access_grant grant = apiAccessGrantDAO.findActiveByRefreshJti(claimsRefreshToken.getId(),
                    Long.parseLong(claimsRefreshToken.get("application_id", String.class)));
            return checkMandatoryScopes(grant._extraInfoAsPOJO().getScopes());
        } else {
            // Every non-partner audience is treated as an account id and checked against module
            // permissions.
            Long accountId = Long.parseLong(claimsRefreshToken.getSubject());
            Account account = accountDAO.getAccount(accountId);
            return checkMandatoryPermissions(account);
        }
    }

    /**
     * Checks whether the account has all mandatory permissions for the SRO API module.
     *
     * @param account the Account to check
     * @return true if mandatory permissions are present
     */
    public boolean checkMandatoryPermissions(Account account) {
        List<String> modules = aclDAO.userActiveModules(account);
        return WebCommonUtils.checkPermission(ModuleEnum.sro_api.getCode(), account, modules);
    }

    /**
     * Checks that the required scopes are all present.
     *
     * @param allowedScopes list of scopes to verify
     * @return true if all required scopes are present
     */
    public boolean checkMandatoryScopes(List<SroApiScope> allowedScopes) {
        List<String> mandatoryScopes = SroApiScopeResourceEnum.getMandatoryScopesAsString();
        // The list of allowed scope strings is built once, because the method-reference receiver
        // is evaluated a single time. An empty mandatory list makes allMatch return true.
        return mandatoryScopes.stream()
                .allMatch(allowedScopes.stream()
                        .map(SroApiScope::toString)
                        .toList()::contains);
    }

    /**
     * Zero active partner credentials for the name returns false, exactly one returns whether it
     * has an authorization URL, and more than one throws.
     */
    public boolean needAuthorizationCodeManagement(String name) {
        List<Api_credential> apiCredential = apiCredentialDAO
                .findByParams(name, null, JwtAudienceTypeEnum.partner, SroApiCredentialStatusEnum.active);
        if (CollectionUtils.isEmpty(apiCredential)) {
            return false;
        }
        if (apiCredential.size() != 1) {
            throw new RuntimeException("Inconsistency with api credentials for %s (found %d)".formatted(name,
                    apiCredential.size()));
        }
        ApiCredentialExtraInfo ei = apiCredential.get(0)._extraInfoAsPOJO();
        return StringUtils.isNotBlank(ei.getAuthorizationUrl());
    }

    public SroApiGrantDto buildAuthorizationCode(Company company, String name, List<String> scopes) {
        List<Api_credential> apiCredential = apiCredentialDAO
                .findByParams(name, null, JwtAudienceTypeEnum.partner, SroApiCredentialStatusEnum.active);
        // At least one active partner credential is expected here, as confirmed by
        // needAuthorizationCodeManagement. An empty result fails with IndexOutOfBoundsException.
        Long apiCrendentialId = apiCredential.get(0).getId();
        String code = jwtUtil.buildAuthorizationCode(32);
        Instant now = Instant.now();
        // The code is valid for 600 seconds (10 minutes). The same number is returned to the
        // caller as the validity.
        Integer secondsValidity = 600;
        Instant expiration = now.plusSeconds(secondsValidity);
        Api_access_grant grant = new Api_access_grant();
        grant.setCompany(company.getId());
        grant.setType(SroApiGrantTypeEnum.authorization_code);
        grant.setStatus(SroApiCredentialStatusEnum.active);
        grant.setAuthorization_code(code);
        grant.setIssued_at(Date.from(now));
        grant.setExpire_at(Date.from(expiration));
        grant.setApi_credential(apiCrendentialId);
        // The set removes duplicates between the mandatory scopes and the requested or default
        // scopes.
        Set<SroApiScope> apiScopes = new HashSet<>();

        // Mandatory scopes are always granted. Requested scopes take precedence over the
        // credential defaults, and the defaults apply only when none are requested.
        List<SroApiScope> scopesList = ApiScopeUtils.parseScopes(SroApiScopeResourceEnum.getMandatoryScopesAsString());
        apiScopes.addAll(scopesList);
        if (CollectionUtils.isNotEmpty(scopes)) {
            List<SroApiScope> parsedScopes = ApiScopeUtils.parseScopes(scopes);
            apiScopes.addAll(parsedScopes);
        } else if (CollectionUtils.isNotEmpty(apiCredential.get(0)._extraInfoAsPOJO().getScopes())) {
            apiScopes.addAll(apiCredential.get(0)._extraInfoAsPOJO().getScopes());
        }
        ApiAccessGrantExtraInfo extra_info = new ApiAccessGrantExtraInfo();
        extra_info.setScopes(apiScopes.stream().collect(Collectors.toList()));
        grant._extraInfoAsPOJO(extra_info);
        // Storing the grant also revokes the earlier grant, so only the newest code should remain
        // usable.
        apiAccessGrantDAO.upsertAndRevokePrevious(grant);

        String authorizationUrl = apiCredential.get(0)._extraInfoAsPOJO().getAuthorizationUrl();
        return new SroApiGrantDto(code, secondsValidity, SroApiGrantTypeEnum.authorization_code.name(),
                apiCredential.get(0).getClient_id(), apiCredential.get(0).getClient_secret(), authorizationUrl);
    }

    /**
     * Cross-checks the {@code X-SroApi-Env} header with the token {@code audience}.
     * <p>
     * - Header {@code sandbox} AND {@code audience=sandbox} → OK (sandbox mode)<br/>
     * - Header {@code sandbox} AND {@code audience=partner} → forbidden<br/>
     * - Header {@code production} AND {@code audience=sandbox} → forbidden<br/>
     * - Header {@code production} AND {@code audience=partner} → OK (production mode)<br/>
     * <p>
     * The token is parsed from the given string; the environment header is read from the MDC.
     *
     * @throws SrApiException if the token is invalid or the environment is inconsistent with the token audience
     */
    public void checkSandboxEnvironment(String token) {
        try {
            JwtDataDto jwtData = this.parseData(token);
            this.checkSandboxEnvironment(jwtData.getAudience());
        } catch (JwtException e) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "Invalid token: " + e.getMessage());
        }
    }

    public void checkSandboxEnvironment(JwtAudienceTypeEnum audience) {
        // The environment comes from the MDC key "Env". When it is missing, the request counts as
        // production, so a sandbox token is rejected.
        String env = MDC.get("Env");
        boolean headerSandbox = "sandbox".equalsIgnoreCase(env);
        boolean tokenSandbox = JwtAudienceTypeEnum.sandbox.equals(audience);
        // The check fails either way round: a sandbox header with a non-sandbox token, or a
        // non-sandbox header with a sandbox token.
        if (headerSandbox != tokenSandbox) {
            logger.error("Environment header and token audience mismatch: header={}, token={}", env, audience);
            throw new SrApiException(HttpStatus.FORBIDDEN,
                    "Header X-SroApi-Env and token audience must be consistent");
        }
    }
}
