/*
 * Issues API access and refresh tokens through three flows: exchanging a stored authorization code
 * (consent), authenticating an account named by username (authorize), and renewing from a refresh
 * token. The first two flows look up a token profile by client id, run the sandbox check, and pass
 * the whole request to the handler the registry resolves for that profile. They then check the
 * company's archive flag, status and subscription before asking JwtService for a token pair.
 * Failures come back as SroApiResult errors, with the HTTP status taken from the caught exception
 * or set in place.
 */
package com.veldeza.company.ws.api.service;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.SroApiClientIdTokenProfile.TokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.common.sro_api.dto.SroApiAuthResponse;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.company.ws.api.auth.ISroApiAuthHandler;
import com.veldeza.company.ws.api.auth.SroApiAuthHandlerRegistry;
import com.veldeza.company.ws.api.dto.SroApiRefreshRequest;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.company.ws.api.utils.JwtService.TokenPairDto;
import com.veldeza.company.ws.auth.AuthenticationException;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.Api_access_grantDAO;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.webcommon.SrApiException;

import io.jsonwebtoken.JwtException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AuthApiService {

	private static final Logger logger = LoggerFactory.getLogger(AuthApiService.class.getName());

	@Autowired
	private AccountDAO accountDAO;

	@Autowired
	private CompanyDAO companyDAO;

	@Autowired
	private JwtService jwtService;

	/**
	 * Maps a request's client id to a TokenProfile, whose grant types and audience decide which
	 * flows that client may use.
	 */
	@Autowired
	private SroApiClientIdTokenProfile sroApiClientIdTokenProfiles;

	/**
	 * Picks the authentication handler for a resolved profile; both login flows call it before any
	 * company check.
	 */
	@Autowired
	private SroApiAuthHandlerRegistry sroApiAuthHandlerRegistry;

	@Autowired
	private Api_access_grantDAO api_access_grantDAO;

	/**
	 * Exchanges an authorization code for tokens; the grant row found by the code supplies the
	 * company, the scopes and the credential to revoke against.
	 */
	public SroApiResult consent(SroApiAuthRequest requestPayload) {
		try {

			// Step1: Check the authorization code exists and is pending/active
			String code = requestPayload.getAuthorizationCode();
			Api_access_grant grant = api_access_grantDAO.findByAuthorizationCode(code);
			if ( grant == null ) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "unknown authorization code %s".formatted(code));
			}

			// Both pending and active grants are accepted; any other status ends the flow with
			// 401.
			if ( ! Arrays.asList(SroApiCredentialStatusEnum.active, SroApiCredentialStatusEnum.pending)
					.contains(grant.getStatus())) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "authorization code %s is not active".formatted(code));
			}

			// Step2: Expire outdated code
			LocalDateTime expiration = LocalDateTime.ofInstant(grant.getExpire_at().toInstant(), ZoneId.systemDefault());
			// expire_at is turned into local time in the JVM's default zone, so it is compared on
			// the same clock as LocalDateTime.now().
			if ( expiration.isBefore(LocalDateTime.now()) ) {
				grant.setStatus(SroApiCredentialStatusEnum.expired);
				// Only the status column is written, and it is stored as expired so that later
				// uses of this code fail at the status check above.
				api_access_grantDAO.update(grant.getId(), grant, Arrays.asList("status"));
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "authorization code %s expired".formatted(code));
			}

			// Step3: Check existing company
			Company company = companyDAO.getCompany(grant.getCompany());
			if (company == null) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "invalid authorization code " + code);
			}

			// Step4: Check clientId allowed
			TokenProfile profile = sroApiClientIdTokenProfiles.getProfile( requestPayload.getClientId() );
			// The client id's profile must list the authorization_code grant; for example, a
			// profile granting only client_credentials gets 403 here.
			if ( ! profile.grants().contains(SroApiGrantTypeEnum.authorization_code) ) {
				return SroApiResult.error(HttpStatus.FORBIDDEN, "clientId %s not allowed for consent flow".formatted(requestPayload.getClientId()));
			}

			// Step5: Check sandbox switch
			jwtService.checkSandboxEnvironment(profile.audience());

			// Step6: Resolve Authentication handler & authenticate generic partner passing all params
			ISroApiAuthHandler sroPartnerHandler = sroApiAuthHandlerRegistry.resolve(profile);
			// The handler reports failure by throwing; SrApiException and AuthenticationException
			// are turned into error results by the catch blocks below.
			sroPartnerHandler.handleAuthentication( requestPayload );

			// Step7: Check company settings and status
			if (company._isArchived()) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED,  "company " + company.getName() + " is archived");
			}

			// A company can fail even after the handler accepts the request, since archive, status
			// and subscription are only checked after authentication.
			if (company.getStatus().equals("disabled")) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "Company %s (ID: %d) disabled".formatted(company.getEmail(), company.getId()));
			}

			SettingSubscription subscription = CommonUtils.getSettingSubscription(company.getSetting());
			if (!subscription.getStatus().equals("active")) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "Subscription is not active");
			}

			// Step8: Check granted scopes
			if (!jwtService.checkMandatoryScopes(grant._extraInfoAsPOJO().getScopes())) {
				// Scopes come from the grant's extra info, not from an account, unlike the
				// permission check in authorize.
				return SroApiResult.error(HttpStatus.FORBIDDEN, "Account not authorized");
			}

			// Step9: Generate access token and refresh token
			TokenPairDto tokens = jwtService.buildTokenPair(company, profile, grant);

			// Step10: Revoke any previous grant for this company/api_credential/access_type triad
			api_access_grantDAO.revokePreviousGrants(null, grant.getCompany(), grant.getType(), grant.getApi_credential());

			// Tokens are built before earlier grants are revoked, so if building throws, the
			// previous grants stay as they were.
			return SroApiResult.success(
					new SroApiAuthResponse(
						tokens.accessToken(),
						tokens.refreshToken()
			));
		} catch (SrApiException sae) {
			// SrApiException keeps its own HTTP status; AuthenticationException is always answered
			// with 401.
			return SroApiResult.error(sae.getHttpStatus() , sae.getLocalizedMessage());
		} catch (AuthenticationException ae) {
			return SroApiResult.error(HttpStatus.UNAUTHORIZED,  ae.exceptionMessage(false));
		}
	}

	/**
	 * Authenticates by username and client id, then builds tokens for the account and its company;
	 * no grant row is read or written.
	 */
	public SroApiResult authorize(SroApiAuthRequest requestPayload) {
		try {

			// Step: Check account exists
			String email = requestPayload.getUsername();
			Account account = accountDAO.getAccountByEmail(email);
			if ( account == null ) {
				// An unknown email gets 401 before the client id or handler is looked at.
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "invalid credentials for " + email);
			}

			// Step: Check clientId allowed
			TokenProfile profile = sroApiClientIdTokenProfiles.getProfile( requestPayload.getClientId() );
			// A blank client id passes even when its profile lacks client_credentials, because
			// both conditions must hold to reject.
			if ( ! profile.grants().contains(SroApiGrantTypeEnum.client_credentials) && StringUtils.isNotBlank(requestPayload.getClientId())) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "clientId not supported");
			}

			// Step: Reject partner audiences
			if (JwtAudienceTypeEnum.partner.equals(profile.audience())) {
				return SroApiResult.error(HttpStatus.FORBIDDEN, "authorization flow not allowed");
			}

			// Step: Check sandbox switch
			jwtService.checkSandboxEnvironment(profile.audience());

			// Step: Resolve Authentication handler & authenticate generic partner passing all params
			ISroApiAuthHandler sroPartnerHandler = sroApiAuthHandlerRegistry.resolve(profile);
			sroPartnerHandler.handleAuthentication( requestPayload );

			// Step: Retrieve the account's company and check its status
			Company company = companyDAO.getCompany(account.getCompany());

			// The company comes from the account, so an archived or disabled company blocks every
			// account in it.
			if (company._isArchived()) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "company " + company.getName() + " is archived");
			}

			if (company.getStatus().equals("disabled")) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "Company %s (ID: %d) disabled".formatted(company.getEmail(), company.getId()));
			}

			SettingSubscription subscription = CommonUtils.getSettingSubscription(company.getSetting());
			if (!subscription.getStatus().equals("active")) {
				return SroApiResult.error(HttpStatus.UNAUTHORIZED, "Subscription is not active");
			}

			// Step: Check authorized account
			if (!jwtService.checkMandatoryPermissions(account)) {
				// Permissions are checked on the account itself, where consent checks the grant's
				// scopes.
				return SroApiResult.error(HttpStatus.FORBIDDEN, "Account not authorized");
			}

			// Step: Generate access token and refresh token
			TokenPairDto tokens = jwtService.buildTokenPair(account, profile);

			// Unlike consent, no earlier grants are revoked, so earlier tokens are left as they
			// were.
			return SroApiResult.success(
					new SroApiAuthResponse(
							tokens.accessToken(),
							tokens.refreshToken()
					));
		} catch (SrApiException sae) {
			return SroApiResult.error(sae.getHttpStatus() , sae.getLocalizedMessage());
		} catch (AuthenticationException ae) {
			return SroApiResult.error(HttpStatus.UNAUTHORIZED,  ae.exceptionMessage(false));
		}
	}

	/**
	 * Renews tokens from a refresh token; tokenType chooses between a full rotation and a new
	 * access token alone.
	 */
	public SroApiResult renewToken(SroApiRefreshRequest requestPayload, SroApiTokenTypeEnum tokenType) {
		try {

			// Here the sandbox check receives the token string, whereas the login flows pass the
			// profile's audience.
			jwtService.checkSandboxEnvironment(requestPayload.getRefreshToken());
			// The token's authorization is checked before either renewal path runs, so a refused
			// token never reaches rotation.
			if (!jwtService.checkMandatoryAuthorization(requestPayload.getRefreshToken())) {
				return SroApiResult.error(HttpStatus.FORBIDDEN, "Account not authorized");
			}

			SroApiResult res = null;
			// refresh_token rotates both tokens; access_token returns only a new access token with
			// a null refresh token.
			switch (tokenType) {
				case refresh_token -> {
					TokenPairDto tokens = jwtService.rotateAndRenewTokens(requestPayload.getRefreshToken());
					res = SroApiResult.success(
							new SroApiAuthResponse(
									tokens.accessToken(),
									tokens.refreshToken()
							));
				}
				case access_token -> {
					res = SroApiResult.success(
							new SroApiAuthResponse(
									jwtService.renewAccessToken(requestPayload.getRefreshToken()),
									null
							));
				}
				// Any other enum constant gets 400 rather than an exception.
				default -> res = SroApiResult.error(HttpStatus.BAD_REQUEST, "Unknown token type");
			}
			return res;
		} catch (JwtException je) {
			// Malformed, expired or badly signed tokens surface as JwtException and are answered
			// with 400.
			return SroApiResult.error(HttpStatus.BAD_REQUEST, je.getLocalizedMessage());
		} catch (SrApiException sae) {
			return SroApiResult.error(sae.getHttpStatus(), sae.getLocalizedMessage());
		}

	}

}
