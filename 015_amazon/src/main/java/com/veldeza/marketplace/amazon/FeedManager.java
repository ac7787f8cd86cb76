/*
 * Submits feed content to the marketplace web service and fetches the processing result of a
 * submitted feed. The public submit overloads compute a Base64 MD5 of the content and wrap the
 * content in a stream supplier. They hand both to the private submit, which builds the request
 * from the driver's credential bundle. It loops until the call succeeds or the driver's error
 * handler throws. Both loops use the lazily built client field: getClient creates it when null,
 * and a failed submit clears it.
 */
package com.veldeza.marketplace.amazon;

import com.amazonaws.mws.MarketplaceWebServiceClient;
import com.amazonaws.mws.MarketplaceWebServiceConfig;
import com.amazonaws.mws.model.GetFeedSubmissionResultRequest;
import com.amazonaws.mws.model.GetFeedSubmissionResultResponse;
import com.amazonaws.mws.model.IdList;
import com.amazonaws.mws.model.SubmitFeedRequest;
import com.amazonaws.mws.model.SubmitFeedResponse;
import com.amazonaws.mws.model.SubmitFeedResult;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.veldeza.marketplace.CredentialBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

public class FeedManager {

	/**
	 * Created on demand by getClient and used by both submit and getSubmissionResults; set back to
	 * null after each failed submit attempt.
	 */
	private MarketplaceWebServiceClient client = null;

	private final AmazonDriver amazon;

	public FeedManager(AmazonDriver driver) {
		amazon = driver;
	}

	public String submit(String content, String feedType) throws Exception {
		return submit(content, feedType, true);
	}

	public String submit(String content, String feedType, Boolean retryOnThrolling) {
		// The digest and the streamed bytes are encoded with the same charset, so the MD5 sent
		// always describes the bytes actually sent.
		Charset charset = Charset.forName("ISO-8859-1");
		HashCode _md5 = Hashing.md5().hashString(content, charset);
		String md5 = Base64.getEncoder().encodeToString(_md5.asBytes());

		// A supplier rather than one stream lets every retry read the content again from the
		// start, because the previous stream was consumed and closed.
		return submit(() -> {
			return new ByteArrayInputStream(content.getBytes(charset));
		}, md5, feedType, retryOnThrolling);
	}

	public String submit(File contentAsFile, String feedType) throws IOException {
		HashCode hash = Files.asByteSource(contentAsFile).hash(Hashing.md5());
		String md5 = new String(Base64.getEncoder().encode(hash.asBytes()));

		return submit(() -> {
			try {
				return new FileInputStream(contentAsFile);
			} catch (FileNotFoundException fnfe) {
				// A Supplier cannot throw checked exceptions, so a missing file surfaces as an
				// unchecked exception inside the retry loop, where it reaches manageRequestError
				// like any service failure.
				throw new RuntimeException(fnfe);
			}
		}, md5, feedType, true);
	}

	/**
	 * Returns the feed submission id, or an empty string when the response lacks a result,
	 * submission info or id. The loop ends with break after a successful call, or when the error
	 * handler throws, in which case the exception is logged and rethrown.
	 */
	private String submit(Supplier<InputStream> isSupplier, String md5, String feedType, Boolean retryOnThrolling) {
		String ret = "";
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		long timeoutChecker = 0L;
		SubmitFeedResponse sfr = null;
		while (true) {
			try {
				client = getClient(credentialBundle);
				SubmitFeedRequest request = new SubmitFeedRequest();
				request.setMerchant(credentialBundle.credential.getMerchant_id());
				request.setMWSAuthToken(credentialBundle.credential.getToken());
				List<String> list = new ArrayList<String>();
				list.add(credentialBundle.channel.getChannel_code());
				request.setMarketplaceIdList(new IdList(list));
				try (InputStream is = isSupplier.get()) {
					request.setFeedContent(is);
					request.setContentMD5(md5);
					request.setFeedType(feedType);

					sfr = client.submitFeed(request);

					new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "submitFeed");
				}

			} catch (Exception ex) {
				// Boolean.FALSE.equals treats a null retryOnThrolling as true, so only an explicit
				// FALSE passes null. A normal return means retry, and the returned value becomes
				// the checker for the next attempt.
				try {
					// a null checker means no retry on throttling
					timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".submit", Boolean.FALSE.equals(retryOnThrolling) ? null : timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "submitFeed");
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "submitFeed");
					throw re;
				}

				// Forces getClient to build a new client on the next pass.
				client = null;

				continue;
			}
			if (sfr.isSetSubmitFeedResult()) {
				SubmitFeedResult result = sfr.getSubmitFeedResult();
				if (result.isSetFeedSubmissionInfo()) {
					if (result.getFeedSubmissionInfo().isSetFeedSubmissionId()) {
						ret = result.getFeedSubmissionInfo().getFeedSubmissionId();
					}
				}
			}
			break;
		}
		return ret;
	}

	/**
	 * Downloads the result document for a submission id into memory and returns it as text. Unlike
	 * submit, the client is kept between failed attempts, and every retry reuses the same request
	 * and output stream.
	 */
	public String getSubmissionResults(String feedSubmissionId) {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		client = getClient(credentialBundle);

		GetFeedSubmissionResultRequest request = new GetFeedSubmissionResultRequest();
		request.setMerchant(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken(credentialBundle.credential.getToken());
		request.setFeedSubmissionId(feedSubmissionId);

		try (ByteArrayOutputStream feedSubmissionResultOutputStream = new ByteArrayOutputStream()) {
			request.setFeedSubmissionResultOutputStream(feedSubmissionResultOutputStream);

			GetFeedSubmissionResultResponse response = null;
			long timeoutChecker = 0L;
			while (true) {
				try {
					response = client.getFeedSubmissionResult(request);

					new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "GetFeedSubmission");

					// ByteArrayOutputStream.toString decodes the bytes with the platform default
					// charset.
					return feedSubmissionResultOutputStream.toString();
				} catch (Exception ex) {
					try {
						timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".getSubmissionResults",
								timeoutChecker);
						new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "submitFeed");
					} catch (RuntimeException re) {
						new AmazonEventLogger().logException(amazon.getCredentialBundle(), "submitFeed");
						throw re;
					}

				}
			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

	protected MarketplaceWebServiceClient getClient(CredentialBundle credentialBundle) {
		if (client == null) {
			MarketplaceWebServiceConfig config = new MarketplaceWebServiceConfig();
			config.setServiceURL(amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code()));

			client = new MarketplaceWebServiceClient(amazon.apiKey, amazon.apiKeySecret,
					amazon.getVeldeZaMPName(), amazon.getVeldeZaMPVersion(), config);
		}
		return client;
	}

}
