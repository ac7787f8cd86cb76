/*
 * Downloads a catalog feed with an HTTP GET via Apache HttpClient and hands the body to a
 * callback, either as the raw stream or, through the file storage, as a path.
 * readCatalogFeedAsInputStream builds the client and adds a User-Agent plus a Bearer or Basic
 * Authorization header. It passes the content on only for status 200; any other status, or a
 * missing body, becomes a CatalogFeedException carrying the status code and response text. Client
 * and response are closed when the callback returns, so the stream must be consumed before then.
 */
package com.veldeza.catalog.download.http;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.veldeza.catalog.download.CatalogFeedException;
import com.veldeza.catalog.download.CatalogFeedInfo;
import com.veldeza.catalog.download.FileStorage;
import com.veldeza.catalog.download.SimpleFileStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogFeedUrlProvider {
	private final static Logger logger = LoggerFactory.getLogger(CatalogFeedUrlProvider.class);
	
	private FileStorage fileStorage;
	/**
	 * When set, this supplier replaces all client building, so the timeouts and the special SSL
	 * setup are not applied; the default constructor leaves it null.
	 */
	private Supplier<CloseableHttpClient>  httpClientSupplier;
	
	// default timeouts in milliseconds
	private int connectTimeout = 60000;
	/**
	 * The connection-pool request timeout is 60 seconds like the connect timeout, and the socket
	 * timeout of 900000 ms allows 15 minutes without received data.
	 */
	private int connectionRequestTimeout = 60000;
	private int socketTimeout = 900000;
	
	public CatalogFeedUrlProvider() {
		this.fileStorage = new SimpleFileStorage();
	}
	
	public CatalogFeedUrlProvider(FileStorage fileStorage,  Supplier<CloseableHttpClient> httpClientSupplier) {
		this.fileStorage = fileStorage;
		this.httpClientSupplier = httpClientSupplier;
	}
	
	/**
	 * produces Basic Auth string
	 */
	private String buildAuthorizationValue(String username, String password) {
		// Encoded with the platform default charset; "user" and "pass" give "Basic dXNlcjpwYXNz".
		// A missing password arrives as "", so the token becomes "user:".
		String tokenToEncode = username + ":" + password;
		String tokenAsBase64 = Base64.getEncoder().encodeToString(tokenToEncode.getBytes());
		return "Basic " + tokenAsBase64;
	}
	/**
	 * produces Bearer token
	 */
	public String buildBearerAuthorization(String token) {			
		return "Bearer " + token;
	}
	
	private CloseableHttpClient buildHttpClient(HttpClientBuilder httpClientBuilder) {
		if(httpClientSupplier != null) {
			return httpClientSupplier.get();
		}
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectionRequestTimeout)
				.setSocketTimeout(socketTimeout)
				.build();
        return httpClientBuilder.setDefaultRequestConfig(config).build();
	}
	
	/**
	 * download feed from url, hand the content stream to the file storage and pass the resulting path to fileConsumer.
	 */
	public void readCatalogFeedAsPath(CatalogFeedInfo catalogFeedInfo, Consumer<Path> fileConsumer) {
		readCatalogFeedAsInputStream(catalogFeedInfo, (is) -> fileStorage.consume(is, fileConsumer));
	}
	
	public void readCatalogFeedAsInputStream(CatalogFeedInfo catalogFeedInfo, Consumer<InputStream> isConsumer) {
		String url = catalogFeedInfo.getUrl();
		Optional<String> username = catalogFeedInfo.getUsername();
		Optional<String> password = catalogFeedInfo.getPassword();
		logger.debug("downloading url catalog origin from url: {}", url);
		HttpClientBuilder httpClientBuilder;
		// Only URLs with this host prefix get a custom SSL factory. Its trust strategy returns
		// false for every chain, which leaves the decision to the default JVM trust managers, and
		// the default hostname verifier is kept.
		if(url.startsWith("https://api.scaboo.com")) {
			try {
				SSLContextBuilder builder = new SSLContextBuilder();
				SSLConnectionSocketFactory sslsf;
				builder.loadTrustMaterial(null, (chain, authType) -> false);
				sslsf = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				 httpClientBuilder= HttpClients.custom().setSSLSocketFactory(sslsf);
			} catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException kse) {
				// Thrown outside the try below, so SSL setup errors escape as a plain
				// RuntimeException rather than a CatalogFeedException.
				throw new RuntimeException(kse);
			}
		}else {
			httpClientBuilder= HttpClientBuilder.create();
		}
		
		try(CloseableHttpClient httpclient = buildHttpClient(httpClientBuilder) ) {
			HttpGet getCatalog = new HttpGet(url);
			getCatalog.addHeader("User-Agent", "VeldezaDownloader");
			
			// A token takes precedence over username and password; a username without a password
			// is sent with an empty one.
			if(catalogFeedInfo.getToken().isPresent()) {
				getCatalog.addHeader("Authorization", buildBearerAuthorization(catalogFeedInfo.getToken().get()));
			}else {
				username.ifPresent(u -> getCatalog.addHeader("Authorization", buildAuthorizationValue(u, password.orElse("") )));				
			}
			try(CloseableHttpResponse response = httpclient.execute(getCatalog);){
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					throw new CatalogFeedException("Error downloading catalog for " + catalogFeedInfo.getUrl(), "N/A", "catalog return no response");
				}
				// Only exactly 200 counts as success, so other 2xx codes such as 204 are reported
				// as errors.
				if (response.getStatusLine().getStatusCode() == 200) {
					
					InputStream content = entity.getContent();
					isConsumer.accept(content);	
				}else {
					String responseMessage = "";
					// The error text is the request-id header value, when present, followed by the
					// body read as UTF-8, or by the read failure message.
					if(response.containsHeader("X-SroApi-Request-Id")) {
						responseMessage = "Request-Id: %s ".formatted(response.getFirstHeader("X-SroApi-Request-Id").getValue());
					}
					
					try(InputStream es = response.getEntity().getContent()){
						if(es !=null) {
							responseMessage = responseMessage +  CharStreams.toString(new InputStreamReader(es, Charsets.UTF_8));								}
					}catch(IOException e ) {
						responseMessage = responseMessage + "N/A cause " + e.getMessage();
					}
					throw new CatalogFeedException("Error downloading catalog for " + catalogFeedInfo.getUrl(),
							response.getStatusLine().getStatusCode() + "", responseMessage);
				}
			}
			
		}catch(CatalogFeedException e) {
			// Rethrown as is, so the generic catch below does not wrap it again. Any other
			// exception, including ones from the consumer or from closing, becomes a
			// CatalogFeedException with the cause attached.
			throw e;
		}catch(Exception e) {
			throw new CatalogFeedException("Error downloading catalog for " + catalogFeedInfo.getUrl(), e);
		}	
		
	}

}
