package com.veldeza.master.ws.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Client address of a request, taken from the proxy headers before the socket address.
 */
public class RequestUtils {

	/**
	 * The order decides which header wins when several are set.
	 */
	private static final String[] IP_HEADERS = {
			"X-Forwarded-For",
			"X-Real-IP",
			"Proxy-Client-IP",
			"WL-Proxy-Client-IP",
			"HTTP_CLIENT_IP",
			"HTTP_X_FORWARDED_FOR"
	};

	private RequestUtils() {
	}

	/**
	 * The first address of the first proxy header that is set; null for a null request.
	 */
	public static String getClientIpAddress(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		for (String header : IP_HEADERS) {
			String value = request.getHeader(header);
			// Empty values and "unknown" in any case are skipped.
			if (value != null && !value.isEmpty() && !"unknown".equalsIgnoreCase(value)) {
				// Forwarded lists put the client first: "client, proxy1" gives "client".
				return value.split(",")[0].trim();
			}
		}
		// No usable header: the socket's peer address.
		return request.getRemoteAddr();
	}
}
