package com.veldeza.company.ws.api;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.SroApiClientIdTokenProfile.TokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Beans of the API v2: the token profile of each client id and the scheduler of the rate-limit
 * cleanup.
 */
@Configuration
public class SroApiConfig {

	/**
	 * Clients named in api.v2.clients, as comma separated "clientId:audience:grant|grant" (e.g.
	 * "sandbox-app:sandbox:client_credentials"); system and rcs clients get trusted tokens, the
	 * others access tokens. Any other client id, or none, logs in with its password as an API
	 * client.
	 */
	@Bean
	public SroApiClientIdTokenProfile sroApiClientIdTokenProfile(@Value("${api.v2.clients:}") String clients) {
		Map<String, TokenProfile> profiles = new HashMap<>();
		// StringUtils.split skips empty tokens and returns nothing for the empty default, so an
		// unset property leaves only the fallback profile.
		for (String client : StringUtils.split(clients, ',')) {
			// Each entry needs all three parts. A short entry, or an unknown audience or grant
			// name, throws here and stops the context from starting.
			String[] parts = client.trim().split(":");
			JwtAudienceTypeEnum audience = JwtAudienceTypeEnum.valueOf(parts[1]);
			Set<SroApiGrantTypeEnum> grants = Arrays.stream(parts[2].split("\\|")).map(SroApiGrantTypeEnum::valueOf).collect(Collectors.toSet());
			SroApiTokenTypeEnum tokenType = SroApiTokenTypeEnum.trusted_token.getAllowedAudiences().contains(audience)
					? SroApiTokenTypeEnum.trusted_token : SroApiTokenTypeEnum.access_token;
			// A client id listed twice keeps its last entry.
			profiles.put(parts[0], new TokenProfile(grants, tokenType, audience));
		}
		return new SroApiClientIdTokenProfile(profiles,
				new TokenProfile(Set.of(SroApiGrantTypeEnum.password), SroApiTokenTypeEnum.access_token, JwtAudienceTypeEnum.api_client));
	}

	@Bean(name = "rate_limit_cleaner_task_schedule")
	public ThreadPoolTaskScheduler rateLimitCleanerTaskScheduler() {
		// Spring's default pool size of one applies; the prefix marks the cleanup thread in thread
		// dumps.
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.setThreadNamePrefix("rate-limit-cleaner-");
		return scheduler;
	}
}
