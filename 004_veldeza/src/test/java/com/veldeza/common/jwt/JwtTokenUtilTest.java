/*
 * Builds tokens with JwtTokenUtil over a key from a fixed test secret and issuer, then parses or
 * validates them. The account and company ids survive a round trip, and refresh tokens carry a jti
 * equal to the claims id. The audience must be allowed for the token type, and a different issuer
 * or an expiry in the past is rejected.
 */
package com.veldeza.common.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import io.jsonwebtoken.JwtException;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * JWT: signed round trip of the data, refresh jti, audience allowed per token type, issuer and
 * expiry checks.
 */
class JwtTokenUtilTest {

	private static final String SECRET = "0123456789abcdef0123456789abcdef-test";

	private final JwtTokenUtil util = new JwtTokenUtil(new JwtKeyUtil(SECRET).getSecretKey(), "sro");

	private static JwtDataDto data() {
		JwtDataDto dto = new JwtDataDto();
		dto.setAccountId(7L);
		dto.setCompanyId(3L);
		return dto;
	}

	@Test
	void accessTokenRoundTrip() {
		String token = util.buildToken(SroApiTokenTypeEnum.access_token, JwtAudienceTypeEnum.api_client, data(), null);
		JwtDataDto parsed = util.parseData(token);
		assertEquals(7L, parsed.getAccountId());
		assertEquals(3L, parsed.getCompanyId());
		assertEquals("access_token", parsed.getTokenName());
		assertNull(parsed.getRefreshJti());
		// For an access token to an api client, the subject is the account id, 7.
		assertEquals("7", util.parseClaims(token).getSubject());
	}

	@Test
	void refreshTokenCarriesItsJti() {
		String token = util.buildToken(SroApiTokenTypeEnum.refresh_token, JwtAudienceTypeEnum.partner, data(), null);
		JwtDataDto parsed = util.parseData(token);
		assertNotNull(parsed.getRefreshJti());
		assertEquals(parsed.getRefreshJti(), util.parseClaims(token).getId());
		// For a refresh token to a partner, the subject is the company id, 3, not the account id.
		assertEquals("3", util.parseClaims(token).getSubject());
	}

	@Test
	void audienceNotAllowedForTokenTypeIsRejected() {
		String token = util.buildToken(SroApiTokenTypeEnum.access_token, JwtAudienceTypeEnum.system, data(), null);
		// The system audience is refused for access tokens but accepted for trusted tokens.
		assertThrows(JwtException.class, () -> util.validateToken(token));
		String trusted = util.buildToken(SroApiTokenTypeEnum.trusted_token, JwtAudienceTypeEnum.system, data(), null);
		assertEquals("trusted_token", util.parseData(trusted).getTokenName());
	}

	@Test
	void otherIssuerOrExpiredTokenIsRejected() {
		String token = util.buildToken(SroApiTokenTypeEnum.access_token, JwtAudienceTypeEnum.api_client, data(), null);
		JwtTokenUtil other = new JwtTokenUtil(new JwtKeyUtil(SECRET).getSecretKey(), "other");
		// Same key, different issuer: the issuer check alone rejects the token.
		assertThrows(JwtException.class, () -> other.validateToken(token));
		// The last argument sets the expiry; sixty seconds in the past makes validation fail.
		String expired = util.buildToken(SroApiTokenTypeEnum.access_token, JwtAudienceTypeEnum.api_client, data(),
				Instant.now().minusSeconds(60));
		assertThrows(JwtException.class, () -> util.validateToken(expired));
	}
}
