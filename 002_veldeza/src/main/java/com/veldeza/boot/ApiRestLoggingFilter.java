/*
 * Handles only API v2 paths. It wraps the request and response in logging wrappers and publishes
 * both as request-scoped attributes, so later code in the same request can read them. It then runs
 * the rest of the chain through those wrappers. Afterwards it logs an error message built from
 * both wrappers whenever the final status is 400 or higher.
 */
package com.veldeza.boot;

import com.veldeza.company.ws.api.utils.SroApiHttpError;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Logging all API REST calls.
 */
@Component("ApiRestLoggingFilter")
@Order(3)
public class ApiRestLoggingFilter extends OncePerRequestFilter {

    private static final Logger __logger = LoggerFactory.getLogger(ApiRestLoggingFilter.class.getName());

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Strips the context path before matching; with context "/app", the URI "/app/api/v2/x"
        // becomes "/api/v2/x".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return !(path.startsWith("/api/v2/"));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        LoggingHttpServletRequestWrapper requestWrapper = new LoggingHttpServletRequestWrapper(request);
        LoggingHttpServletResponseWrapper responseWrapper = new LoggingHttpServletResponseWrapper(response);

        // Expose the logging wrappers as request attributes
        RequestContextHolder.currentRequestAttributes().setAttribute("logging.servlet.response", responseWrapper, RequestAttributes.SCOPE_REQUEST);
        RequestContextHolder.currentRequestAttributes().setAttribute("logging.servlet.request", requestWrapper, RequestAttributes.SCOPE_REQUEST);
        try {
            // Downstream filters and controllers receive the wrappers, so everything they read and
            // write passes through them.
            filterChain.doFilter(requestWrapper, responseWrapper);
        } finally {
            // This check sits in finally, so it also runs when the chain throws. It uses whatever
            // status the response holds at that moment.
            if (responseWrapper.getStatus() >= 400) {
                SroApiHttpError error = new SroApiHttpError(requestWrapper, responseWrapper);
                __logger.error("Logging API error: {} ", error.printAsHttpErrorMessage());
            }
        }
    }
}
