/*
 * Talks to the b2bhub HTTP host with Apache HttpClient, opening and closing a new client for every
 * request. The CSV index is read whole into lines, while a catalog is fetched as a zip whose first
 * entry, with any UTF-8 BOM removed, is passed to the caller's callback and closed once that
 * returns. Both catalog methods build the same URL, turn a 404 into an empty stream, and loop on
 * end-of-stream and socket failures up to a fixed count; the consume variant also waits and
 * retries on HTTP 500.
 */
package com.veldeza.supplier.b2bhub;

import com.veldeza.common.driver.DriverLogger;
import com.veldeza.driver.DriverLoggerBySlf4j;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.supplier.b2bhub.B2bhubDriver.B2bhubCatalog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2bHubClientImpl implements B2bHubClient {

    private static final Logger _logger = LoggerFactory.getLogger(B2bHubClientImpl.class);

    private String host;
    private final DriverLogger logger;

    /**
     * Read only by getRemoteB2bHubCatalogAsInputStream, where true makes the first EOF or socket
     * failure final instead of retried.
     */
    private boolean disableRetry=false;

    public void setDisableRetry(boolean b) {
        this.disableRetry=b;
    }

    /**
     * Without a host argument the built-in default host is used; without a logger, one backed by
     * this class's SLF4J logger is created.
     */
    public B2bHubClientImpl() {
        this(new DriverLoggerBySlf4j(_logger));
    }

    public B2bHubClientImpl(DriverLogger driverLogger) {
        this("http://utility.b2b-feeds.example",driverLogger);
    }

    public B2bHubClientImpl(String host) {
        this(host, new DriverLoggerBySlf4j(_logger));
    }

    public B2bHubClientImpl(String host, DriverLogger driverLogger) {
        this.host = host;
        this.logger = driverLogger.withSlf4j(_logger);
    }

    @Override
    public List<String> getB2bHubCatalogCsvRows() {
        try {
            // try-with-resources closes the response and then the client, so the list must be
            // fully collected before these blocks are left.
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                HttpGet getCatalogStructure = new HttpGet(host+"/listini/standard/b2bhub/_struttura_b2bhub.csv");

                try (CloseableHttpResponse response =
                             httpclient.execute(getCatalogStructure)) {
                    HttpEntity entity = response.getEntity();
                    if (entity == null)
                        throw new IllegalStateException("b2bhub return no response");

                    // Any status other than 200 becomes an IllegalStateException whose message
                    // carries the response body, joined line by line with newlines.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader((response.getEntity().getContent())))) {
                            Stream<String> errors = br.lines();
                            throw new IllegalStateException("b2bhub for " + getCatalogStructure.getURI() + " returned " + response.getStatusLine().getStatusCode() + " with errors: " + errors.collect(Collectors.joining("\n")));
                        }
                    }


                    // BOMInputStream drops a leading UTF-8 byte-order mark so the header line
                    // starts cleanly; no charset is given, so bytes are decoded with the platform
                    // default.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(new BOMInputStream(entity.getContent())))) {
                    	
                        // collect runs inside the try, so every line is read before the reader,
                        // response and client are closed.
                        return br.lines().collect(Collectors.toList());
                    }

                }

            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is an IOException subtype and must be caught first; both end
            // up unchecked, so callers never see checked exceptions.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public  <T> T getRemoteB2bHubCatalogAsInputStream(
            B2bhubCatalog b2bhubCatalog,  MarketplaceDriver.CheckedFunction<RemoteB2bHubCatalog, T, IOException> consumer) {
        // The archive lives beside the index file and is named after the catalog's file name plus
        // .zip.
        String catalogUrl = host+"/listini/standard/b2bhub/" + b2bhubCatalog.getCatalogFileName() + ".zip";

        // retries survives loop passes: the post-increment test lets failures one to four retry,
        // and on the fifth retries is 4, 4 > 3 holds and the loop throws.
        int retries=0;
		while (true) {
			try {
				try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
					HttpGet getCatalogStructure = new HttpGet(catalogUrl);

					try (CloseableHttpResponse response = httpclient.execute(getCatalogStructure)) {
						HttpEntity entity = response.getEntity();
						if (entity == null)
							throw new IllegalStateException("b2bhub return no response");

						if (response.getStatusLine().getStatusCode() != 200) {
							// A 404 is not an error: the callback still runs, on an empty stream,
							// and its result is returned, so callers must cope with empty content.
							if (response.getStatusLine().getStatusCode() == 404) {
								logger.warn("for {} not found file with url {}", b2bhubCatalog,catalogUrl);
								return consumer.apply(new RemoteB2bHubCatalog(new ByteArrayInputStream(new byte[0]))); 
							} else {
								try (BufferedReader br = new BufferedReader(
										new InputStreamReader((response.getEntity().getContent()), StandardCharsets.UTF_8))) {
									Stream<String> errors = br.lines();
									throw new IllegalStateException("for " + b2bhubCatalog + " with url " + catalogUrl
											+ " returned " + response.getStatusLine().getStatusCode()
											+ " with errors: " + errors.collect(Collectors.joining("\n")));
								} finally {
									response.close();
								}
							}
						}

						// Only the first zip entry is read, since ZipInputStream reports end of
						// stream at that entry's end; a zip with no entries fails as malformed.
						try (ZipInputStream zis = new ZipInputStream(entity.getContent())) {
							ZipEntry zipEntry = zis.getNextEntry();
							if (zipEntry == null)
								throw new RuntimeException("Zip malformed");

							try (BOMInputStream bomInputStream = new BOMInputStream(zis)) {
								// Returning from inside the nested blocks closes the BOM stream,
								// zip stream, response and client after the callback has produced
								// its value.
								return consumer.apply(new RemoteB2bHubCatalog(bomInputStream));
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				throw new RuntimeException(e);
			} catch (EOFException eof) {
				// Truncated downloads and dropped connections loop back and re-request the whole
				// file; EOFException and SocketException must precede the generic IOException
				// handler.
				if (retries++ > 3 || disableRetry)
					throw new RuntimeException("Unable read catalog url " + catalogUrl, eof);

				logger.warn("Unable to read catalog from url {}",  b2bhubCatalog, eof.getMessage() );
			} catch (SocketException se) {
				if (retries++ > 3 || disableRetry)
					throw new RuntimeException("Unable read catalog url " + catalogUrl, se);
				logger.warn("Unable to read catalog from url {}",  b2bhubCatalog, se.getMessage() );
			} catch (IOException ioe) {
				// Any other I/O failure, including a ZipException from a corrupt archive, is
				// wrapped with the original as cause, which B2bHubRestImpl's cache loader inspects
				// for its own retry.
				throw new RuntimeException(ioe);
			}
		}
    }


    @Override
    public void consumeRemoteB2bHubCatalogAsInputStream(B2bhubCatalog b2bhubCatalog,  MarketplaceDriver.CheckedConsumer<B2bHubClient.RemoteB2bHubCatalog, IOException> consumer) {
        String catalogUrl = host+"/listini/standard/b2bhub/" + b2bhubCatalog.getCatalogFileName() + ".zip";

        // This loop also retries HTTP 500 and never reads disableRetry; 500 responses and I/O
        // failures share the one retries counter.
        int retries=0;
        while(true) {
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                HttpGet getCatalogStructure = new HttpGet(catalogUrl);

                try (CloseableHttpResponse response = httpclient.execute(getCatalogStructure)) {
                    HttpEntity entity = response.getEntity();
                    if (entity == null)
                        throw new IllegalStateException("b2bhub return no response");

                    if (response.getStatusLine().getStatusCode() != 200) {
                        if (response.getStatusLine().getStatusCode() == 404) {
                            logger.warn("for {} not found file with url {}", b2bhubCatalog, catalogUrl);
                            consumer.apply(new RemoteB2bHubCatalog(new ByteArrayInputStream(new byte[0])));
                            return;
                        }else if (response.getStatusLine().getStatusCode() == 500) {
                            // retries is incremented before sleeping, so waits grow 1, 2, 3, 4
                            // seconds; the fifth 500 sees 4 > 3 and falls through to the generic
                            // error below.
                            if (retries++ > 3) {
                                // other cases we throw the exception
                            } else {
                                logger.warn("for {} our host returned a 500...  for the {} time so we will wait and retry", b2bhubCatalog, retries);
                                // continue leaves the try-with-resources blocks, closing this
                                // response and client before the next request; an interrupted wait
                                // simply retries at once.
                                try {
                                    Thread.sleep(retries * 1000);
                                    continue;
                                } catch (InterruptedException e) {
                                    logger.warn("interrupted while sleeping", e);
                                    continue;
                                }
                            }
                        }

                        // Reached for every non-200 status except 404 and retried 500s; the
                        // IllegalStateException thrown here is not an IOException, so the catches
                        // below let it escape the loop.
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader((response.getEntity().getContent()), StandardCharsets.UTF_8))) {
                            Stream<String> errors = br.lines();
                            throw new IllegalStateException("for " + b2bhubCatalog + " with url " + catalogUrl + " returned " + response.getStatusLine().getStatusCode() + " with errors: " + errors.collect(Collectors.joining("\n")));
                        } finally {
                            response.close();
                        }

                    }

                    try (ZipInputStream zis = new ZipInputStream(entity.getContent())) {

                        ZipEntry zipEntry = zis.getNextEntry();
                        if (zipEntry == null)
                            throw new RuntimeException("Zip malformed");


                        // The callback reads while the response and client are still open; the
                        // stream is closed as soon as the callback returns.
                        try (BOMInputStream bomInputStream = new BOMInputStream(zis)) {
                            consumer.apply(new RemoteB2bHubCatalog(bomInputStream));
                        }

                        // This return is the only way out of the loop after a successful
                        // consumption.
                        return;
                    }
                }

            } catch (ClientProtocolException e) {
                throw new RuntimeException(e);
            } catch (EOFException eof) {
                // Same rule as for 500s: four retries, and the fifth failure throws with the
                // original exception as cause.
                if (retries++ > 3)
                    throw new RuntimeException("Unable read catalog url "+catalogUrl, eof);
                logger.warn("Unable to read catalog from url {}",  b2bhubCatalog, eof.getMessage() );
            } catch (SocketException se) {
                if (retries++ > 3)
                    throw new RuntimeException("Unable read catalog url "+catalogUrl, se);
                logger.warn("Unable to read catalog from url {}",  b2bhubCatalog, se.getMessage() );
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
    }
}
