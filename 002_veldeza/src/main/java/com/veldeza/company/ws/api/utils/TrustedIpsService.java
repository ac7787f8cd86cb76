package com.veldeza.company.ws.api.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.master.ws.dao.ServerDAO;
import com.veldeza.master.ws.utils.RequestUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

/**
 * Service to check if an IP address is trusted for internal service-to-service calls.
 * Uses a hybrid approach:
 * - Static list for known core servers
 * - Dynamic cache backed by the active servers in the database, with entries expiring after 10 minutes
 */
@Service
public class TrustedIpsService {
    private static final Logger logger = LoggerFactory.getLogger(TrustedIpsService.class);

    @Autowired
    private ServerDAO serverDAO;

    /**
     * The match is an exact string match. Loopback is listed in IPv4 and fully expanded IPv6 form,
     * so a compressed form such as "::1" is not matched here.
     */
    private static final Set<String> FIXED_TRUSTED_IPS = Set.of(
            "127.0.0.1",
            "0:0:0:0:0:0:0:1",
            "203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4",
            "203.0.113.5",
            "203.0.113.6",
            "203.0.113.7",
            "203.0.113.8",
            "203.0.113.9",
            "203.0.113.10",
            "203.0.113.11"
    );

    /**
     * The cache holds one result per IP for 10 minutes after it is written, with at most 1000
     * entries. Each miss reloads the whole server list.
     */
    private final LoadingCache<String, Boolean> trustedIpsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(1000)
            .build(new CacheLoader<>() {
                @Override
                @Nonnull
                public Boolean load(@Nonnull String ip) throws Exception {
                    // A false result is cached as well, so a newly activated server stays
                    // untrusted until its entry expires or is invalidated.
                    return loadTrustedServers().contains(ip);
                }
            });

    private List<String> loadTrustedServers() {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            // Only servers whose role is sr_core, sr_ws or rcs and whose status is active are
            // trusted.
            params.addValue("server.role", Arrays.asList("sr_core", "sr_ws", "rcs"));
            params.addValue("server.status", "active");

            List<Server> servers = serverDAO.chooseCompanyServers(
                    params,
                    Pagination.buildWithPaginationNotEnabled(),
                    null
            );

            List<String> ips = servers.stream()
                    .map(Server::getIp)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            logger.debug("Loaded {} trusted IPs from database", ips.size());
            return ips;
        } catch (Exception ex) {
            logger.error("Error loading trusted servers from database", ex);
            // On a database error the IP is treated as untrusted, and that false result is cached
            // for the full 10 minutes.
            return Collections.emptyList();
        }
    }

    /**
     * Checks if an IP address is trusted.
     * Checks fixed list first, then refreshed cache.
     *
     * @param ip the IP address to check
     * @return true if the IP is trusted
     */
    public boolean isTrustedIp(String ip) {
        // Null or blank input is rejected before the cache, whose loader cannot accept a null key.
        if (ip == null || ip.isBlank()) {
            return false;
        }

        // The fixed list is checked first, so core servers are never subject to cache state or
        // database failures.
        if (FIXED_TRUSTED_IPS.contains(ip)) {
            return true;
        }

        // getUnchecked wraps loader exceptions, but loadTrustedServers catches its own errors, so
        // lookups normally return a value.
        return Boolean.TRUE.equals(trustedIpsCache.getUnchecked(ip));
    }

    /**
     * Checks if an HTTP request comes from a trusted IP, using the client IP
     * resolved by RequestUtils.
     *
     * @param request the HttpServletRequest
     * @return true if the request comes from a trusted IP
     */
    public boolean isTrustedCall(HttpServletRequest request) {
        String clientIp = RequestUtils.getClientIpAddress(request);
        return isTrustedIp(clientIp);
    }

    /**
     * Invalidates the dynamic cache of trusted IPs.
     */
    public void invalidateCache() {
        trustedIpsCache.invalidateAll();
        logger.info("Trusted IPs cache invalidated");
    }

    /**
     * Invalidates the cache entry for a specific IP.
     *
     * @param ip the IP address to invalidate
     */
    public void invalidateCache(String ip) {
        // Only this IP is reloaded on its next lookup.
        trustedIpsCache.invalidate(ip);
        logger.info("Trusted IP cache invalidated for: {}", ip);
    }

    /**
     * Get the current fixed trusted IPs list (read-only).
     *
     * @return unmodifiable set of fixed trusted IPs
     */
    public Set<String> getFixedTrustedIps() {
        // Set.of is already immutable; the extra wrapper keeps the read-only return type explicit.
        return Collections.unmodifiableSet(FIXED_TRUSTED_IPS);
    }
}
