/*
 * Runs for every path under /api/ and splits traffic by version. Any path outside /api/v2/ counts
 * as v1: it is tagged in the MDC and compared with a sunset date that init derives from
 * configuration at startup. Once that date has passed, each v1 call triggers a notification email,
 * and callers that the trusted-IP check rejects get a 410 JSON reply instead of reaching the
 * chain. v2 calls are tagged with their context and with a sandbox or production environment taken
 * from a header. Both MDC keys are removed when the request finishes, so a reused thread does not
 * keep them.
 */
package com.veldeza.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.veldeza.company.ws.api.dto.SroApiResponse;
import com.veldeza.company.ws.api.utils.TrustedIpsService;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import javax.annotation.PostConstruct;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This is the REST API filter for incoming/outgoing related headers (that are different from web requests) and it's used to circuit break the APIv1 if needed.
 *
 */
@Component("ApiRestResponseFilter")
@Order(2)
public class ApiRestResponseFilter extends OncePerRequestFilter {

    private static final Logger __logger = LoggerFactory.getLogger(ApiRestResponseFilter.class.getName());

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The empty default lets the property be absent without failing startup.
     */
    @Value("${api.v1.sunsetDate:}")
    private String sunsetDateStr;

    /**
     * Derived once by init and read by every request. Without a configured value it holds
     * LocalDate.MAX, so the expiry check never fires.
     */
    private LocalDate sunsetDate;

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private TrustedIpsService trustedIpsService;

    @PostConstruct
    public void init() {
        // A blank or missing value counts as not configured. A value that is not an ISO date makes
        // bean creation fail, which stops the application from starting.
        if (StringUtils.isNotBlank(sunsetDateStr)) {
            try {
                sunsetDate = LocalDate.parse(sunsetDateStr);
            } catch (DateTimeParseException e) {
                throw new IllegalStateException(
                        "Invalid format for 'api.v1.sunsetDate'. Expected yyyy-MM-dd", e
                );
            }
        } else {
            // Se non configurato, gestisco come licenza valida “per sempre”
            sunsetDate = LocalDate.MAX;
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // Paths outside /api/ skip this filter entirely, so no MDC tags are set for them.
        return !(path.startsWith("/api/"));
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain
    ) throws ServletException, IOException {
        try {
            String path = request.getRequestURI().substring(request.getContextPath().length());

            // Anything under /api/ that is not /api/v2/ counts as v1, for example "/api/v1/orders"
            // or "/api/orders".
            if (!(path.startsWith("/api/v2/"))) {
                MDC.put("CTX", "APIv1");
                // isAfter means calls on the sunset date itself still count as valid; expiry
                // starts the following day. The date comes from the system default time zone.
                boolean isExpired = LocalDate.now().isAfter(sunsetDate);

                if (isExpired) {
                    // The notice goes out before the trust check, so trusted callers also trigger
                    // it. One email is sent for each expired call.
                    notifyCallToEndpointLegacy(request);
                }

                // Gestione licenza scaduta
                if (isExpired && !trustedIpsService.isTrustedCall(request)) {
                    response.setStatus(HttpServletResponse.SC_GONE); // 410 Gone
                    response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                    response.getWriter().write(objectMapper.writeValueAsString(
                            new SroApiResponse("API is no longer supported after " + sunsetDate + ". Please migrate to API v2.")
                    ));
                    // Returning without calling the chain means no later filter or controller sees
                    // the request.
                    return;
                }

                filterChain.doFilter(request, response);
                return;
            }

            // APIv2
            MDC.put("CTX", "APIv2");
            // A missing header becomes an empty string, so the request is treated as production.
            String context = Strings.nullToEmpty(request.getHeader("X-SroApi-Env"));
            // The match ignores case, so "SANDBOX" also selects the sandbox environment.
            if ("sandbox".compareToIgnoreCase(context) == 0) {
                MDC.put("Env", "sandbox");
            } else {
                MDC.put("Env", "production");
            }
            filterChain.doFilter(request, response);
        } finally {
            MDC.remove("CTX");
            MDC.remove("Env");
        }
    }

    /**
     * Notify the deprecated API endpoint called.
     */
    private void notifyCallToEndpointLegacy(HttpServletRequest request) {
        // Every failure here is caught and logged, so a mail problem never changes the response
        // for the legacy call.
        try {
            String path = request.getRequestURI().substring(request.getContextPath().length());
            String ipAddress = request.getRemoteAddr();

            String hostname;
            try {
                // getHostName does a reverse lookup, which can block the request thread while it
                // waits.
                hostname = InetAddress.getByName(ipAddress).getHostName();
            } catch (UnknownHostException e) {
                hostname = "Unknown";
            }

            String subject = "Legacy API endpoint called";
            // If the request has no User-Agent header, the body shows "null" for it.
            String body = "A request was made to deprecated API:  " + request.getMethod() + "  " + path + "\n" +
                    "From IP: " + ipAddress + "\n" +
                    "Hostname: " + hostname + "\n" +
                    "User-Agent: " + request.getHeader("User-Agent") + "\n" +
                    "Date: " + LocalDateTime.now();

            String to = "hostmaster@mailhost.example";
            commonUtils.sendEmail(to, subject, false, body);

        } catch (Exception e) {
            __logger.error("error during email sending for legacy API endpoint called", e);
        }
    }

}
