/*
 * Sends ZPL label text to the public Labelary rendering service and writes the PDF it returns to a
 * file. A single POST is sent with an Accept header for PDF and a rotation header. A non-200
 * status, a failed copy or any other error surfaces as a RestException, and the HTTP client and
 * response are closed in every case.
 */
package com.veldeza.common.utils;

import com.veldeza.common.rest.exceptions.RestException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public class ZplManager {

	public static void convertZplToPdf(String zpl, Path file) {
		String endPoint="http://api.labelary.com/v1/printers/8dpmm/labels/4x6/0/";
		
		// Timeouts in milliseconds: 60 seconds to connect or lease a connection, and 900 seconds
		// (15 minutes) of socket inactivity while reading.
		RequestConfig config=RequestConfig
				.custom()
				.setConnectTimeout(60000)
				.setConnectionRequestTimeout(60000)
				.setSocketTimeout(900000)
				.build();
		try (CloseableHttpClient httpclient = HttpClientBuilder
				.create()
				.setDefaultRequestConfig(config)
				.build()) {
			HttpPost request=new HttpPost(endPoint);
			List<Header> headers=new ArrayList<>();
			headers.add(new BasicHeader("Accept", "application/pdf"));
			headers.add(new BasicHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType()));
			headers.add(new BasicHeader("X-Rotation", "180"));
			request.setHeaders(headers.toArray(new Header[headers.size()]));
			HttpEntity entity = new StringEntity(zpl);
			request.setEntity(entity);
			try (CloseableHttpResponse response = httpclient.execute(request)) {
				// Any status other than exactly 200 is treated as a failure, before the body is
				// read.
				if (response.getStatusLine().getStatusCode() != 200)
					throw new RestException("convertZplToPdf", "ZplManager", "Failed : HTTP error code : "
							+ response.getStatusLine().getStatusCode() + " " + endPoint);

				try (InputStream gis = response.getEntity().getContent()) {
					// REPLACE_EXISTING overwrites an existing file at the target path instead of
					// failing.
					Files.copy(gis, file, StandardCopyOption.REPLACE_EXISTING);
				}catch (Exception oe) {
					throw new RestException("convertZplToPdf", "ZplManager", oe.getLocalizedMessage(),oe);
				}
			}


		} catch (Exception e) {
			// This also catches the RestExceptions thrown above and rewraps them, keeping only the
			// message and not the cause.
			throw new RestException("convertZplToPdf", "ZplManager", e.getLocalizedMessage());
		}

	}
}
