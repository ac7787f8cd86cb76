/*
 * Queries an RCS service over HTTP for a catalog's info and for a request's log entries, and maps
 * the JSON replies into records. A catalog lookup starts from a settings object or a URL, takes
 * the last path segment of that URL and sends it as a query parameter. A log lookup sends the
 * request id. Both calls share one RestTemplate, built when first needed, and send the same Basic
 * authorization header. A missing, non-text, blank or slash-free URL yields null with a warning
 * and no request is made.
 */
package com.veldeza.common.rcs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RcsUtils {

	private static final Logger logger = LoggerFactory.getLogger( RcsUtils.class );
	
	public static CatalogInfo getCatalogInfo(long catalogId, ObjectNode setting) {
		// A missing key gives null and a number or object node is not textual, so both cases
		// return null without calling the service.
		JsonNode catalogUrlNode = setting.get("catalog-url");
		if ( catalogUrlNode == null || !catalogUrlNode.isTextual() ) {
			logger.warn("No catalog-url found in settings for catalog with id {}, returning empty results", catalogId );
			return null;
		}
		
		String catalog_url = catalogUrlNode.textValue();
		return getCatalogInfo(catalogId, catalog_url);
	}

	/**
	 * The client is obtained before validation, so a blank URL still fetches the shared
	 * RestTemplate.
	 */
	public static CatalogInfo getCatalogInfo(long catalogId, String catalogUrl) {
		var client = RcsUtils.getRestTemplate();
		if ( StringUtils.isBlank( catalogUrl) ) {
			logger.warn("Blank catalog-url found for catalog with id {}, returning empty results", catalogId );
			return null;
		}
		var idx = catalogUrl.lastIndexOf('/');
		// Without a slash there is no file segment to send, so the URL is rejected.
		if ( idx < 0 ) {
			logger.warn("url {} not from rcs for catalog with id {}, returning empty results", catalogUrl, catalogId );
			return null;
		}
		
		// The slice keeps the slash itself, so ".../catalogs/shoes.csv" yields "/shoes.csv".
		var catalogFileName = catalogUrl.substring(idx);
		var url = "http://rcs1.example:8080/info/catalog?log-message=%s".formatted(catalogFileName);
		// With RestTemplate's default error handler, 4xx and 5xx replies and timeouts surface as
		// exceptions rather than a null result.
		var response = client.exchange(url, HttpMethod.GET, new HttpEntity<>(RcsUtils.getHttpHeaders()), RcsUtils.CatalogInfo.class);
		return response.getBody();
	}

	private static HttpHeaders getHttpHeaders() {
		// Every request carries the same Basic authorization header built from the user:password
		// of the rcs.credentials setting (this default when unset) encoded in US-ASCII.
		final byte[] encodedAuth = Base64.encodeBase64( System.getProperty("rcs.credentials", "RCS_USER:RCS_PASSWORD").getBytes(Charset.forName("US-ASCII")) );
		HttpHeaders headers = new HttpHeaders();
		headers.add("Authorization", "Basic " + new String(encodedAuth) );
		return headers;
	}

	/**
	 * Fields map from the service's JSON by name. Object-typed fields such as Long, Date and UUID
	 * stay null when absent, while the primitive id defaults to 0.
	 */
	public record CatalogInfo(
			@JsonProperty("id") long id,
			@JsonProperty("name") String name,
			@JsonProperty("description") String description,
			@JsonProperty("code") String code,
			@JsonProperty("catalogTemplateId") Long catalogTemplateId,
			@JsonProperty("catalogStatus") String catalogStatus,
			@JsonProperty("catalogImportDate") Date catalogImportDate,
			@JsonProperty("rcsRequestId") Long rcsRequestId,
			@JsonProperty("requestStatus") String requestStatus,
			@JsonProperty("queueId") UUID queueId,
			@JsonProperty("requestExitCode") String requestExitCode,
			@JsonProperty("requestMessage") String requestMessage,
			@JsonProperty("requestStart") Date requestStart,
			@JsonProperty("requestEnd") Date requestEnd
	) {}

	/**
	 * Any id is sent as given, with no range check, and the entries come back in the order the
	 * service lists them.
	 */
	public static LogDto[] getLogs(long rcsRequestId) {
		var client = RcsUtils.getRestTemplate();
		
		var url = "http://rcs1.example:8080/info/logs?request-id=%s".formatted(rcsRequestId);
		// Binding to an array type lets Jackson read a top-level JSON array directly.
		var response = client.exchange(url, HttpMethod.GET, new HttpEntity<>(RcsUtils.getHttpHeaders()), RcsUtils.LogDto[].class);
		return response.getBody();		
	}

	public record LogDto(
			@JsonProperty("id") long id,
			@JsonProperty("eventTimestamp") Date eventTimestamp,
			@JsonProperty("level") String level,
			@JsonProperty("message") String message,
			@JsonProperty("threadName") String threadName,
			@JsonProperty("logger") String logger,
			@JsonProperty("catalogId") Long catalogId,
			@JsonProperty("rcsRequestId") Long rcsRequestId,
			@JsonProperty("statementId") Integer statementId,
			@JsonProperty("sparkStatementId") Integer sparkStatementId,
			@JsonProperty("sparkAppName") String sparkAppName,
			@JsonProperty("catalogName") String catalogName,
			@JsonProperty("taskId") String taskId,
			@JsonProperty("rcsService") String rcsService,
			@JsonProperty("errorType") String errorType,
			@JsonProperty("errorStacktrace") String errorStacktrace
	) {}
	
	/**
	 * One client is built on first use and shared; connect, pool-acquire and read each time out after 5000 ms.
	 */
	private static RestTemplate restTemplate;

	/**
	 * Being synchronized means concurrent first calls build only one client. Later calls return
	 * the cached client but still take the class lock.
	 */
	private static synchronized RestTemplate getRestTemplate() {
		if ( restTemplate != null ) {
			return restTemplate;
		}
		HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		
		clientHttpRequestFactory.setConnectTimeout(5000);
		clientHttpRequestFactory.setConnectionRequestTimeout(5000);
		clientHttpRequestFactory.setReadTimeout(5000);
		restTemplate = new RestTemplate(clientHttpRequestFactory);
		return restTemplate;
	}
	
}
