/*
 * Reads from the orders web service a single order, a page of orders in a date window, the items
 * of an order, and further pages reached by next tokens. Every method takes the driver's current
 * credential bundle, calls getClient so that the client field exists, and builds a request. It
 * loops until the call succeeds or the driver's error handler throws, logging each outcome. The
 * client is built once per instance and never cleared, so all calls on an instance use the service
 * URL of the first bundle passed.
 */
package com.veldeza.marketplace.amazon;

import com.amazonservices.mws.orders._2013_09_01.MarketplaceWebServiceOrdersAsyncClient;
import com.amazonservices.mws.orders._2013_09_01.MarketplaceWebServiceOrdersClient;
import com.amazonservices.mws.orders._2013_09_01.MarketplaceWebServiceOrdersConfig;
import com.amazonservices.mws.orders._2013_09_01.model.GetOrderRequest;
import com.amazonservices.mws.orders._2013_09_01.model.GetOrderResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsByNextTokenRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsByNextTokenResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersByNextTokenRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersByNextTokenResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersRequest;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersResponse;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderManager {

	/**
	 * Set by getAsyncClient on first use; the methods call getClient for this effect and then read
	 * the field directly.
	 */
	private MarketplaceWebServiceOrdersAsyncClient client = null;
	private final AmazonDriver amazon;
	/**
	 * Only getList consults this flag; the one-argument constructor sets it to true.
	 */
	private final boolean throttlingEnabled;

	public OrderManager(AmazonDriver driver) {
		amazon = driver;
		throttlingEnabled = true;
	}

	public OrderManager(AmazonDriver driver, boolean throttlingEnabled) {
		this.amazon = driver;
		this.throttlingEnabled = throttlingEnabled;
	}

	/**
	 * Looks up one order, sending its id as a single-element list.
	 */
	public GetOrderResponse get(String amazonOrderId) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();

		getClient(credentialBundle);

		GetOrderRequest request = new GetOrderRequest();
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken(credentialBundle.credential.getToken());
		List<String> list = new ArrayList<String>();
		list.add(amazonOrderId);
		request.setAmazonOrderId(list);

		GetOrderResponse ret = null;
		long timeoutChecker = 0L;
		while (true) {
			try {
				ret = client.getOrder(request);

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getLowestOfferListingsForSKU");

				return ret;
			} catch (Exception ex) {
				try {
					// A normal return from the handler means retry, and its value becomes the
					// checker for the next attempt; a thrown RuntimeException is logged and
					// rethrown.
					timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".get", timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(),
							"getLowestOfferListingsForSKU");
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getLowestOfferListingsForSKU");
					throw re;
				}
			}
		}
	}

	/**
	 * Defaults to filtering by last-update time.
	 */
	public ListOrdersResponse getList(Date fromDate, Date toDate) throws Exception {
		return getList(fromDate, toDate, false);
	}

	/**
	 * useCreated is unboxed by the if, so null throws NullPointerException before any request is
	 * sent. True puts fromDate and toDate into the created-after and created-before fields; false
	 * puts them into the last-updated pair.
	 */
	public ListOrdersResponse getList(Date fromDate, Date toDate, Boolean useCreated) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		getClient(credentialBundle);

		ListOrdersRequest request = new ListOrdersRequest();
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken(credentialBundle.credential.getToken());

		List<String> list = new ArrayList<String>();
		list.add(credentialBundle.channel.getChannel_code());
		request.setMarketplaceId(list);

		if (useCreated) {
			request.setCreatedAfter(MpUtils.date2XMLGregorianCalendar(fromDate));
			request.setCreatedBefore(MpUtils.date2XMLGregorianCalendar(toDate));
		} else {
			request.setLastUpdatedAfter(MpUtils.date2XMLGregorianCalendar(fromDate));
			request.setLastUpdatedBefore(MpUtils.date2XMLGregorianCalendar(toDate));
		}
		// At most 50 orders come back per response page.
		request.setMaxResultsPerPage(50);

		// Only orders in these six statuses are requested.
		List<String> statuses = new ArrayList<>();
		statuses.add("Unshipped");
		statuses.add("PartiallyShipped");
		statuses.add("Shipped");
		statuses.add("InvoiceUnconfirmed");
		statuses.add("Unfulfillable");
		statuses.add("Canceled");
		request.setOrderStatus(statuses);

		ListOrdersResponse ret = null;
		long timeoutChecker = 0L;
		while (true) {
			try {
				ret = client.listOrders(request);

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "listOrders");

				return ret;
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".getList",
							throttlingEnabled ? timeoutChecker : Long.MAX_VALUE);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "listOrders");
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "listOrders");
					throw re;
				}
			}
		}
	}

	public ListOrdersByNextTokenResponse getListNext(String nextToken) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		ListOrdersByNextTokenRequest request = new ListOrdersByNextTokenRequest(
				credentialBundle.credential.getMerchant_id(), nextToken);
		request.setMWSAuthToken(credentialBundle.credential.getToken());

		getClient(credentialBundle);

		ListOrdersByNextTokenResponse ret = null;
		long timeoutChecker = 0L;
		while (true) {
			try {
				ret = client.listOrdersByNextToken(request);

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "listOrdersByNextToken");

				return ret;
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".getListNext",
							timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "listOrdersByNextToken");
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "listOrdersByNextToken");
					throw re;
				}
			}
		}
	}

	public ListOrderItemsResponse getItems(String amazonOrderId) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		ListOrderItemsRequest request = new ListOrderItemsRequest(credentialBundle.credential.getMerchant_id(),
				amazonOrderId);
		request.setMWSAuthToken(credentialBundle.credential.getToken());

		getClient(credentialBundle);

		ListOrderItemsResponse ret = null;
		long timeoutChecker = 0L;
		while (true) {
			try {
				// Waits 2000 ms before every attempt, the first included, so each call takes at
				// least two seconds. An InterruptedException from the sleep lands in the catch and
				// reaches the error handler like a service failure.
				Thread.sleep(2000);
				ret = client.listOrderItems(request);

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "listOrderItems");

				return ret;
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, getClass().getName() + ".getItems", timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "listOrderItems");

				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "listOrderItems");
					throw re;
				}
			}
		}
	}

	public ListOrderItemsByNextTokenResponse getItemsNext(String nextToken) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		ListOrderItemsByNextTokenRequest request = new ListOrderItemsByNextTokenRequest(
				credentialBundle.credential.getMerchant_id(), nextToken);
		request.setMWSAuthToken(credentialBundle.credential.getToken());

		getClient(credentialBundle);

		ListOrderItemsByNextTokenResponse ret = null;

		long timeoutChecker = 0L;
		while (true) {
			try {
				// The same two-second wait before every attempt as in getItems.
				Thread.sleep(2000);
				ret = client.listOrderItemsByNextToken(request);

				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "listOrderItemsByNextToken");

				return ret;
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex,
							getClass().getName() + ".getItemsNext", timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "listOrderItemsByNextToken");
				} catch (RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "listOrderItemsByNextToken");
					throw re;
				}
			}
		}
	}

	/**
	 * Returns the async client under its synchronous supertype; the methods in this class ignore
	 * the result.
	 */
	public MarketplaceWebServiceOrdersClient getClient(CredentialBundle credentialBundle) {
		return getAsyncClient(credentialBundle);
	}

	/**
	 * Synchronized on the instance, so concurrent first calls build one client. The service URL
	 * and keys are fixed by the first bundle passed, and the bundles of later calls are ignored.
	 */
	public synchronized MarketplaceWebServiceOrdersAsyncClient getAsyncClient(CredentialBundle credentialBundle) {
		if (client == null) {
			MarketplaceWebServiceOrdersConfig config = new MarketplaceWebServiceOrdersConfig();
			config.setServiceURL(amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code()));

			client = new MarketplaceWebServiceOrdersAsyncClient(amazon.apiKey, amazon.apiKeySecret,
					amazon.getVeldeZaMPName(), amazon.getVeldeZaMPVersion(), config, null);
		}
		return client;
	}

}
