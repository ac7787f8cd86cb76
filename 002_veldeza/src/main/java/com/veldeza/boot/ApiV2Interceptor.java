/*
 * Checks calls to controller methods before they run. It authenticates with a Bearer JWT and
 * stores the parsed data under the "jwt_data_dto" request attribute, then applies the rate limit
 * configured for the method. The rate-limit step relies on that attribute and on the "Env" MDC
 * value set earlier by the response filter, so authentication has to run first. When a call is
 * rejected, the interceptor writes a JSON body directly and returns false so the handler never
 * runs. Authentication failures are thrown as SrApiException instead.
 */
package com.veldeza.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.company.ws.api.dto.SroApiResponse;
import com.veldeza.company.ws.api.ratelimit.RateLimitConfigProvider;
import com.veldeza.company.ws.api.ratelimit.RateLimitManager;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.master.ws.utils.RequestUtils;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.ws.annotations.EmbeddedAuth;
import com.veldeza.ws.annotations.RateLimited;
import com.veldeza.ws.annotations.SandboxAllowed;
import com.veldeza.ws.audit.EventService;
import com.veldeza.ws.dto.EmailMsgDto;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.TransactionTimedOutException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 1- REST API Rate limit interceptor.
 * 2- Authorization header check
 */
public class ApiV2Interceptor implements HandlerInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(ApiV2Interceptor.class.getName());

	@Autowired
	@Qualifier("rate_limit_sliding_window")
	private RateLimitManager rateLimitManager;

	@Autowired
	private RateLimitConfigProvider configProvider;

	@Autowired
	private JwtService jwtService;

    @Autowired
    private EventService eventService;

	private final ObjectMapper objectMapper = new ObjectMapper();

	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		// Handlers that are not controller methods, such as resource handlers, pass without any
		// checks.
		if (!(handler instanceof HandlerMethod method)) {
			return true;
		}

		// authorization header
		if (!manageAuthorizationHeader(request, response, method)) {
			return false;
		}

		// rate limit
		// Blocking mode; for non-blocking mode switch to Webflux.
		if (!manageRateLimit(request, response, method)) {
			return false;
		}

		return true;
	}

	/**
	 * Managed the rate limit.
	 *
	 * @return True if the call is allowed.
	 */
	private boolean manageRateLimit(HttpServletRequest request, HttpServletResponse response, HandlerMethod method) throws Exception {

		// If there are no parameters for the method, or they are disabled, the call is always
		// allowed.
		RateLimitManager.RateLimitParams params = configProvider.getParams(method);
		RateLimitManager.RateLimitViolations violations = configProvider.getViolations(method);

		if (params != null && params.isEnabled()) {

			String env = MDC.get("Env");
			JwtDataDto jwtData = (JwtDataDto) request.getAttribute("jwt_data_dto");
			// The sandbox exemption needs both the sandbox environment header and a token whose
			// audience is sandbox; either one alone does not skip the limit.
			if ("sandbox".equalsIgnoreCase(env) && jwtData != null
					&& JwtAudienceTypeEnum.sandbox.equals(jwtData.getAudience())) {
				// no rate limit in sandbox
				return true;
			}

			String userId = extractUserId(request);
			String path = request.getRequestURI().substring(request.getContextPath().length());
			// The scope combines the caller identity and the path, so each caller has separate
			// counters per endpoint.
			String rlScope = rateLimitManager.buildScope(userId, path);
			try {
				RateLimitManager.RateLimitResult result = rateLimitManager.checkAndConsume(rlScope, params, violations);
				if (RateLimitManager.RateLimitStatus.ALLOWED.equals(result.getStatus())) {
					return true;
				}
				String msg;
				// RATE_LIMITED gives 429. Every other non-allowed status gives 403: BANNED has no
				// retry header, and any other status is treated as a temporary suspension with a
				// retry time. For example, a retryAfter of 30 sets the header to "30" and puts the
				// time 30 seconds from now in the message.
				if (RateLimitManager.RateLimitStatus.RATE_LIMITED.equals(result.getStatus())) {
					response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
					response.setHeader("X-SroApi-RateLimit-RetryAfter", String.valueOf(result.getRetryAfterSeconds()));
					LocalDateTime nextAllowed = LocalDateTime.now().plusSeconds(result.getRetryAfterSeconds());
					msg = String.format("Rate limit exceeded. Retry after %s.", nextAllowed.format(formatter));
				} else {
					response.setStatus(HttpStatus.FORBIDDEN.value());
					if (RateLimitManager.RateLimitStatus.BANNED.equals(result.getStatus())) {
						msg = String.format("You are banned due to repeated violations on our API REST policy. Contact our customer care for further information.");
					} else {
						response.setHeader("X-SroApi-RateLimit-RetryAfter", String.valueOf(result.getRetryAfterSeconds()));
						LocalDateTime nextAllowed = LocalDateTime.now().plusSeconds(result.getRetryAfterSeconds());
						msg = String.format("You are temporarily suspended due to repeated violations on our API REST policy. Retry after %s.", nextAllowed.format(formatter));
					}
				}
				// The violation counters are exposed only when the method defines a critical
				// action other than NONE.
				if (!RateLimited.ViolationAction.NONE.equals(violations.getCritical())) {
					response.setHeader("X-SroApi-RateLimit-Violations", String.valueOf(result.getViolations()));
					response.setHeader("X-SroApi-RateLimit-MaxViolationsBeforeBan", String.valueOf(violations.getMaxViolations()));
				}
				// The request id comes from the "HASH" MDC key, which is set outside this class.
				String requestId = MDC.get("HASH");
				response.setHeader("X-SroApi-Request-Id", requestId);
				response.setContentType("application/json");
				byte[] bytes = objectMapper.writeValueAsBytes(new SroApiResponse(msg));
				response.getOutputStream().write(bytes);
				response.getOutputStream().flush();
				// send notification to hostmaster
				if (!RateLimited.ViolationAction.NONE.equals(violations.getCritical())) {
					// Since the test is >=, with a maximum of 5 the report goes out on the fifth
					// violation and again on every later rejected call.
					if (result.getViolations() >= violations.getMaxViolations()) {
                        reportAbuse(userId);
					}
				}
			} catch (Exception e) {
				String msg = "";
				if (e instanceof TransactionTimedOutException) {
					logger.error("Rate limit check timed out for scope: {}", rlScope, e);
					msg = "Service temporarily unavailable due to high load. Please retry in a few seconds.";
				} else if (e instanceof CannotAcquireLockException) {
					logger.error("Deadlock detected during rate limit check for scope: {}", rlScope, e);
					msg = "Service temporarily unavailable due to lock contention. Please retry shortly.";
				} else if (e instanceof DataAccessException) {
					logger.error("Database error during rate limit check for scope: {}", rlScope, e);
					msg = "Service temporarily unavailable. Please retry later.";
				} else {
					logger.error("Unexpected error during rate limit check for scope: {}", rlScope, e);
					msg = "Service temporarily unavailable. Please retry later.";
				}
				response.setStatus(503);
				response.setHeader(HttpHeaders.RETRY_AFTER, "10");
				response.setContentType("application/json");
				String requestId = MDC.get("HASH");
				response.setHeader("X-SroApi-Request-Id", requestId);
				byte[] bytes = objectMapper.writeValueAsBytes(new SroApiResponse(msg));
				response.getOutputStream().write(bytes);
				response.getOutputStream().flush();
			}
			// Both the rejection path and the error path reach this line, so the handler is
			// skipped in either case.
			return false;
		}

		// not enabled
		return true;
	}

    /**
     * Report the abuse to the hostmaster
     */
    private void reportAbuse(String userId) {
        // Errors are only logged, so a failed notification leaves the 429 or 403 reply that was
        // already written unchanged.
        try {
            EmailMsgDto email = new EmailMsgDto();
            email.setRecipient(Set.of("hostmaster@mailhost.example"));
            email.setMessage("%s è stato bannato per abuso politiche API".formatted(userId));
            email.setSubject("RATE LIMIT API");
            eventService.create(email);
        } catch (Exception ex) {
            logger.error("Error sending rate limited banning notification", ex);
        }
    }

	/**
	 * Method for extracting the user id from jwt attribute.
	 *
	 * @return user id, or the client IP address if not found.
	 */
	private String extractUserId(HttpServletRequest request) {
		// The account id takes priority over the company id: accountId 42 gives "a-42", only
		// companyId 7 gives "c-7", and with neither the client IP is used.
		JwtDataDto dto = (JwtDataDto) request.getAttribute("jwt_data_dto");
		if (dto != null) {
			if (dto.getAccountId() != null) {
				return "a-%d".formatted(dto.getAccountId());
			} else if (dto.getCompanyId() != null) {
				return "c-%d".formatted(dto.getCompanyId());
			}
		}

		// anonymous
		return RequestUtils.getClientIpAddress(request);
	}

	/**
	 * Manage authorization header.
	 */
	private boolean manageAuthorizationHeader(
			HttpServletRequest request, HttpServletResponse response, HandlerMethod handlerMethod
	) throws Exception {
		// Methods marked EmbeddedAuth skip this check, and this class then stores no JWT data for
		// them, so their rate limit falls back to the client IP.
		if (handlerMethod.hasMethodAnnotation(EmbeddedAuth.class)) {
			return true;
		}

		String authHeader = request.getHeader("Authorization");

		if (authHeader != null && authHeader.startsWith("Bearer ")) {
			// Drops the 7 characters of "Bearer ". The prefix match is case-sensitive, so "bearer
			// " is rejected.
			String token = authHeader.substring(7);
			JwtDataDto dto = jwtService.parseData(token);

			// Sandbox env check
			checkSandboxEnvironment(request, handlerMethod, dto);

			// Expose to controllers
			request.setAttribute("jwt_data_dto", dto);
			return true;
		}

		// Unauthorized
		throw new SrApiException(HttpStatus.UNAUTHORIZED, "Missing or invalid Authorization header");
	}

	/**
	 * Check sandbox environment.
	 */
	private void checkSandboxEnvironment(
			HttpServletRequest request, HandlerMethod handlerMethod, JwtDataDto dto
	) throws Exception {
		// Validate audience (SANDBOX vs PROD)
		jwtService.checkSandboxEnvironment(dto.getAudience());

		// Detect if token is sandbox
		boolean tokenSandbox = JwtAudienceTypeEnum.sandbox.equals(dto.getAudience());

		// Sandbox token on a non-sandbox endpoint?
		if (tokenSandbox && !handlerMethod.hasMethodAnnotation(SandboxAllowed.class)) {
			// A sandbox token is accepted only on methods marked SandboxAllowed. Other tokens
			// continue once jwtService has accepted their audience.
			logger.warn("Sandbox token used on non-sandbox endpoint: path={}, ip={}, account={}",
					request.getRequestURI(),
					RequestUtils.getClientIpAddress(request),
					dto.getAccountId());

			// The exception leaves preHandle, so the attribute is never set and the rate limit is
			// never reached.
			throw new SrApiException(HttpStatus.FORBIDDEN, "Sandbox tokens are not allowed on this endpoint");
		}
	}

}
