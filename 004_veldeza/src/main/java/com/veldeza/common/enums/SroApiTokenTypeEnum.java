package com.veldeza.common.enums;

import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import java.util.Set;

/**
 * SRO API token kinds: claim name, response type, default lifetime in seconds and the audiences
 * each kind may be issued for.
 */
public enum SroApiTokenTypeEnum {
	/**
	 * One hour. Trusted tokens below last five minutes.
	 */
	access_token("access_token", "access", 3600L,
			Set.of(JwtAudienceTypeEnum.api_client, JwtAudienceTypeEnum.partner, JwtAudienceTypeEnum.sandbox)),
	/**
	 * 30L forces long arithmetic: 30 * 24 * 3600 = 2,592,000 seconds, thirty days.
	 */
	refresh_token("refresh_token", "refresh", 30L * 24 * 3600,
			Set.of(JwtAudienceTypeEnum.api_client, JwtAudienceTypeEnum.partner, JwtAudienceTypeEnum.sandbox)),
	/**
	 * Issued only for the system and rcs audiences, never for api_client, partner or sandbox.
	 */
	trusted_token("trusted_token", "trusted", 300L,
			Set.of(JwtAudienceTypeEnum.system, JwtAudienceTypeEnum.rcs));

	private final String name;
	private final String type;
	private final long expiresIn;
	private final Set<JwtAudienceTypeEnum> allowedAudiences;

	SroApiTokenTypeEnum(String name, String type, long expiresIn, Set<JwtAudienceTypeEnum> allowedAudiences) {
		this.name = name;
		this.type = type;
		this.expiresIn = expiresIn;
		this.allowedAudiences = allowedAudiences;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public Set<JwtAudienceTypeEnum> getAllowedAudiences() {
		return allowedAudiences;
	}

	/**
	 * Throws IllegalArgumentException for an unknown name, so a forged token_name is rejected.
	 */
	public static SroApiTokenTypeEnum fromName(String name) {
		// Matched on the claim name, case-sensitively; type is never matched.
		for (SroApiTokenTypeEnum t : values()) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown token name: " + name);
	}
}
