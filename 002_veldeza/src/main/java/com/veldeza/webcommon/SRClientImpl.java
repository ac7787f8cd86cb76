/*
 * Proxies an incoming servlet request to a company server's web service on port 8080 and streams
 * the remote status, headers and body back to the client. The no-body overload delegates to the
 * stream overload with a null stream. The stream overload forwards raw bytes with fixed JSON
 * headers, and the multipart overload builds a multipart/form-data body around one uploaded file.
 * Each overload builds the target URL from the server IP, the servlet path and the query string,
 * and refuses a target equal to the incoming host, port and protocol. I/O failures are logged and
 * rethrown as BaseException with code API_PROXY_REQUEST_ERROR, and the connection is disconnected
 * in a finally block.
 */
package com.veldeza.webcommon;

import com.google.common.io.ByteStreams;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no instance fields, so every call works only on its own request, response and connection
 * objects.
 */
public class SRClientImpl implements SRClient {

	private static final Logger logger = LoggerFactory.getLogger(SRClientImpl.class);


	@Override
	public void createRawRemoteApiServerRequest(HttpServletRequest request, HttpServletResponse response, SrApi srApi) throws BaseException {
		// The cast selects the InputStream overload, since a bare null would be ambiguous with the
		// MultipartFile overload; with no stream, the body-writing branch is skipped.
		createRawRemoteApiServerRequest(request, response, (InputStream) null, srApi);

	}
	
	@Override
	public void createRawRemoteApiServerRequest(HttpServletRequest request, HttpServletResponse response, InputStream is, SrApi srApi)
			throws BaseException {

		// This runs before the try block, so an SrApi built without context data fails here with a
		// NullPointerException instead of BaseException.
		Server server = srApi.getContextData().getServer();

		HttpURLConnection httpcon = null;
		try {
			URL _url = new URL("http://" + server.getIp() + ":8080/sr_company_ws" + request.getServletPath() + "?" + request.getQueryString());

			URL requestURL = new URL(request.getRequestURL().toString());
			// Stops the proxy from forwarding to itself, which would recurse; because the target
			// port is always 8080, this only matches when the incoming URL also names port 8080
			// explicitly; the thrown IllegalStateException reaches the generic catch and becomes
			// BaseException.
			if (requestURL.getHost().equals(_url.getHost()) && requestURL.getPort() == _url.getPort()
					&& requestURL.getProtocol().equals(_url.getProtocol())) {
				throw new IllegalStateException("Unable to call " + _url + " from " + requestURL);
			}
			logger.debug("Creating remote request on server {} [{}]", server.getHostname(), server.getIp());
			String httpMethod = request.getMethod();
			httpcon = (HttpURLConnection) _url.openConnection();
			httpcon.setDoInput(true);
			httpcon.setRequestMethod(httpMethod);
			// Content type is fixed to JSON whatever the client sent; the custom header and cookie
			// tell the remote side which company server is targeted, and replace any client
			// cookies, which are never copied.
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("X-Veldeza-Company-Server", server.getHostname());
			httpcon.setRequestProperty("Cookie", "veldeza-server=" + server.getIp());

			// Only Authorization is copied from the client, matched ignoring case, and keeping the
			// client's spelling of the name; the servlet API may return null here when header
			// access is not allowed.
			Enumeration<String> headerNames = request.getHeaderNames();
			if (headerNames != null) {
				while (headerNames.hasMoreElements()) {
					String headerName = headerNames.nextElement();
					String headerValue = request.getHeader(headerName);
					if (headerName.equalsIgnoreCase("Authorization")) {
						httpcon.setRequestProperty(headerName, headerValue);
					}
					
				}
			}

			// setDoOutput must precede getOutputStream, and the body must be fully written before
			// getResponseCode sends the request; the nested try also closes the caller's stream,
			// so the caller gives up ownership of it.
			if (is != null) {
				httpcon.setDoOutput(true);
				try (OutputStream forwardRequestOutputStream = httpcon.getOutputStream()) {
					try (InputStream _is = is) {
						ByteStreams.copy(_is, forwardRequestOutputStream);
					}
				}
			}
			// This call sends the request if needed and blocks until the remote status line
			// arrives.
			int responseCode = httpcon.getResponseCode();

			// Clears any status, headers and buffered body already set on the servlet response; if
			// the response is already committed, the servlet API throws IllegalStateException,
			// which ends in the generic catch.
			response.reset();
			for (final Map.Entry<String, List<String>> h : httpcon.getHeaderFields().entrySet()) {
				// Transfer-Encoding is left to the container, which frames the body itself;
				// Set-Cookie and Transfer-Encoding are matched case-sensitively, while
				// Authorization is matched ignoring case.
				if ("Transfer-Encoding".equals(h.getKey()) || "Set-Cookie".equals(h.getKey())
						|| "Authorization".equalsIgnoreCase(h.getKey())) {
					// these headers are not copied to the client response
				} else {
					for (String v : h.getValue()) {
						// setHeader replaces earlier values, so for a header with several values
						// only the last one reaches the client.
						response.setHeader(h.getKey(), v);
					}
				}
			}
			// Set after the copy loop so that no remote header of the same name can overwrite it.
			response.setHeader("X-Sro-Company-Server-Handler", server.getHostname());
			response.setStatus(httpcon.getResponseCode());
			// Drops buffered body bytes but keeps the status and headers just set.
			response.resetBuffer();
			try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
				// For status 400 and above HttpURLConnection.getInputStream throws, so the error
				// stream supplies the remote error body instead.
				if (responseCode < 400) {
					try (InputStream _is = httpcon.getInputStream()) {
						ByteStreams.copy(_is, servletOutputStream);
					}
				} else {
					try (InputStream _is = httpcon.getErrorStream()) {
						ByteStreams.copy(_is, servletOutputStream);
					}
				}
				servletOutputStream.flush();

				// Commits the response so the client receives status, headers and body now.
				response.flushBuffer();
			}
		} catch (IOException e) {
			logger.warn("Exception in createRemoteApiServerRequest: ", e);

			throw new BaseException("API_PROXY_REQUEST_ERROR", "sr_company_ws.error.generic", e.getLocalizedMessage(), e);
		}catch (Exception e) {
			// any other failure is logged and surfaces as the generic proxy error
			logger.warn("Exception in createRemoteApiServerRequest: ", e);
			throw new BaseException("API_PROXY_REQUEST_ERROR", "sr_company_ws.error.generic", e.getLocalizedMessage(), e);
		} finally {
			if (httpcon != null) {
				try {
					// Releases the underlying socket rather than leaving it for keep-alive reuse.
					httpcon.disconnect();
				} catch (Exception e) {
					logger.warn("RemoteApiServerRequest - Unable to disconnect URL connection: {0}",
							e.getLocalizedMessage());
				}
			}
		}

	}
	
	
	
	
	
	
	/**
	 * Follows the stream overload, but sends one file as multipart/form-data, copies the client's
	 * Accept header, leaves Authorization in the returned headers and adds no handler header; only
	 * IOException is caught here, so other runtime exceptions such as the self-call
	 * IllegalStateException propagate unwrapped.
	 */
	@Override
	public void createRawRemoteApiServerRequest(HttpServletRequest request, HttpServletResponse response, MultipartFile multipartFile, SrApi srApi)
			throws BaseException {

		Server server = srApi.getContextData().getServer();

		HttpURLConnection httpcon = null;
		
		 String twoHyphens = "--";
		 // The boundary changes with the current millisecond; the receiver splits parts on it, so
		 // it must not occur inside the file bytes.
		 String boundary =  "*****" + Long.toString(System.currentTimeMillis()) + "*****"; 
		 String lineEnd = "\r\n";
		
		try {
			URL _url = new URL("http://" + server.getIp() + ":8080/sr_company_ws" + request.getServletPath() + "?" + request.getQueryString());

			URL requestURL = new URL(request.getRequestURL().toString());
			if (requestURL.getHost().equals(_url.getHost()) && requestURL.getPort() == _url.getPort()
					&& requestURL.getProtocol().equals(_url.getProtocol())) {
				throw new IllegalStateException("Unable to call " + _url + " from " + requestURL);
			}
			logger.debug("Creating remote request on server {} [{}]", server.getHostname(), server.getIp());
			String httpMethod = request.getMethod();
			httpcon = (HttpURLConnection) _url.openConnection();
			httpcon.setDoInput(true);
			httpcon.setRequestMethod(httpMethod);
			
			httpcon.setUseCaches(false);
			
			// Copies the client's Accept value; when the client sent none, getHeader returns null.
			httpcon.setRequestProperty("Accept", request.getHeader("Accept"));
			httpcon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
							
			httpcon.setRequestProperty("X-Veldeza-Company-Server", server.getHostname());
			httpcon.setRequestProperty("Cookie", "veldeza-server=" + server.getIp());


			
			// Without a file, no body is written, and the request goes out with only the multipart
			// Content-Type header.
			if (multipartFile != null) {
				
				
					httpcon.setDoOutput(true);
				
					// Escaping keeps the name and filename from closing the quoted string or
					// starting a new header line inside the part headers.
					String filefield = quotedParameterValue(multipartFile.getName());
					String filename = quotedParameterValue(multipartFile.getOriginalFilename());
					String contentType = singleLineHeaderValue(multipartFile.getContentType());

				try (DataOutputStream forwardRequestOutputStream = new DataOutputStream(httpcon.getOutputStream())) {
					// The body is "--boundary", the part headers, a blank line, the file bytes,
					// CRLF, then "--boundary--"; writeBytes keeps only the low eight bits of each
					// char.
					forwardRequestOutputStream.writeBytes(twoHyphens  + boundary + lineEnd);
					forwardRequestOutputStream.writeBytes(
							"Content-Disposition: form-data; name=\"" + filefield + "\"; filename=\"" + filename + "\"" + lineEnd);
					forwardRequestOutputStream.writeBytes("Content-Type: " + contentType + lineEnd);
					forwardRequestOutputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
					forwardRequestOutputStream.writeBytes(lineEnd);
					
					try (InputStream fileInputStream = multipartFile.getInputStream()) {
						// create a buffer of maximum size

						int maxBufferSize = 1024 * 1024;
						// Each chunk is sized by available(), capped at 1024*1024 = 1,048,576
						// bytes; for a 3 MiB file whose stream reports its remaining bytes, three
						// 1 MiB writes are made, then available() returns 0, read returns 0 and
						// the loop ends.
						int bytesAvailable = fileInputStream.available();
						int bufferSize = Math.min(bytesAvailable, maxBufferSize);
						byte[] buffer = new byte[bufferSize];

						// read file and write it into form...
						int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						while (bytesRead > 0) {
							forwardRequestOutputStream.write(buffer, 0, bytesRead);
							bytesAvailable = fileInputStream.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						}

						// send multipart form data necessesary after file data...
						forwardRequestOutputStream.writeBytes(lineEnd);
				}
				
				// Written after the file stream closes, but inside the output try, so the closing
				// delimiter goes out before the connection stream is closed.
				forwardRequestOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			}
		}


			

			int responseCode = httpcon.getResponseCode();

			response.reset();
			for (final Map.Entry<String, List<String>> h : httpcon.getHeaderFields().entrySet()) {
				// Unlike the stream overload, Authorization returned by the remote server is
				// copied to the client here.
				if ("Transfer-Encoding".equals(h.getKey()) || "Set-Cookie".equals(h.getKey())) {
					// these headers are not copied to the client response
				} else {
					for (String v : h.getValue()) {
						response.setHeader(h.getKey(), v);
					}
				}
			}
			response.setStatus(httpcon.getResponseCode());
			response.resetBuffer();
			try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
				if (responseCode < 400) {
					try (InputStream _is = httpcon.getInputStream()) {
						ByteStreams.copy(_is, servletOutputStream);
					}
				} else {
					try (InputStream _is = httpcon.getErrorStream()) {
						ByteStreams.copy(_is, servletOutputStream);
					}
				}
				servletOutputStream.flush();

				response.flushBuffer();
			}
		} catch (IOException e) {
			logger.warn("Exception in createRemoteApiServerRequest: ", e);
			throw new BaseException("API_PROXY_REQUEST_ERROR", "sr_company_ws.error.generic", e.getLocalizedMessage(), e);
		} finally {
			if (httpcon != null) {
				try {
					httpcon.disconnect();
				} catch (Exception e) {
					logger.warn("RemoteApiServerRequest - Unable to disconnect URL connection: {0}",
							e.getLocalizedMessage());
				}
			}
		}

	}

	/**
	 * Percent-encodes quote, CR and LF, so a"b.txt becomes a%22b.txt; null passes through and is
	 * then concatenated as the text null.
	 */
	private static String quotedParameterValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}

	/**
	 * Strips CR and LF so the content type stays on one header line, turning "text/plain\r\nX: y"
	 * into "text/plainX: y".
	 */
	private static String singleLineHeaderValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r", "").replace("\n", "");
	}
}
