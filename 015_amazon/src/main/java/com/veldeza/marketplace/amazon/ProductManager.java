/*
 * Runs MWS Products queries for one AmazonDriver. Each public query fills a request with the
 * driver's merchant id, auth token and channel code, and sends it through a client from getClient.
 * It then loops until the call succeeds or the driver's manageRequestError throws, logging each
 * outcome through AmazonEventLogger as ok, throttling or exception. Clients are cached in a static
 * map per service URL and shared by all instances. Category and product lookups are also memoized
 * per instance in plain HashMaps, which have no locking.
 */
package com.veldeza.marketplace.amazon;

import com.amazonservices.mws.products.MarketplaceWebServiceProductsAsyncClient;
import com.amazonservices.mws.products.MarketplaceWebServiceProductsClient;
import com.amazonservices.mws.products.MarketplaceWebServiceProductsConfig;
import com.amazonservices.mws.products.model.ASINListType;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForASINRequest;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForASINResponse;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForASINResult;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForSKURequest;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForSKUResponse;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForSKUResult;
import com.amazonservices.mws.products.model.GetMatchingProductForIdRequest;
import com.amazonservices.mws.products.model.GetMatchingProductForIdResponse;
import com.amazonservices.mws.products.model.GetMatchingProductForIdResult;
import com.amazonservices.mws.products.model.GetMyPriceForSKURequest;
import com.amazonservices.mws.products.model.GetMyPriceForSKUResponse;
import com.amazonservices.mws.products.model.GetMyPriceForSKUResult;
import com.amazonservices.mws.products.model.GetProductCategoriesForASINRequest;
import com.amazonservices.mws.products.model.GetProductCategoriesForASINResponse;
import com.amazonservices.mws.products.model.GetProductCategoriesForASINResult;
import com.amazonservices.mws.products.model.IdListType;
import com.amazonservices.mws.products.model.SellerSKUListType;
import com.veldeza.marketplace.CredentialBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductManager {

	/**
	 * Static, so clients are shared by every ProductManager; one client is kept per service URL.
	 */
	private static final HashMap<String, MarketplaceWebServiceProductsAsyncClient> clientsByServiceUrl = new HashMap<String, MarketplaceWebServiceProductsAsyncClient>();
		
	/**
	 * Category results keyed by the requested ASIN, filled only by getCategories after a
	 * successful call; nothing in this class removes entries.
	 */
	HashMap<String, GetProductCategoriesForASINResult> categoriesCache = new HashMap<String, GetProductCategoriesForASINResult>();
	/**
	 * Product results keyed by each result's getId(), which getMatchingProductForId later looks up
	 * with the caller's ASIN strings.
	 */
	HashMap<String, GetMatchingProductForIdResult>  productsCache = new HashMap<String, GetMatchingProductForIdResult>();
	  
	
	private final AmazonDriver amazon;

	public ProductManager(AmazonDriver amazon) {
		this.amazon = amazon;
	}

	/**
	 * Returns a cached result when present; otherwise it sends one request for the ASIN, retries
	 * until success, and caches the result before returning it.
	 */
	public GetProductCategoriesForASINResult getCategories(String asin)
			throws Exception {
		if (categoriesCache.containsKey(asin)) {
			return categoriesCache.get(asin);
		}
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		MarketplaceWebServiceProductsClient client = getClient(credentialBundle);

		GetProductCategoriesForASINRequest request = new GetProductCategoriesForASINRequest();
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken( credentialBundle.credential.getToken());
		request.setMarketplaceId(credentialBundle.channel.getChannel_code());
		request.setASIN(asin);
		GetProductCategoriesForASINResponse response = null;
		// Starts at 0 on every call and is replaced by manageRequestError's return value, so the
		// driver can carry its own state from one failed attempt to the next.
		long timeoutChecker = 0;
		// retry until the call succeeds or manageRequestError gives up by throwing
		while (true) {
			try {
				// The five-second pause comes before every attempt, including the first, so each
				// uncached lookup takes at least that long. An interruption here lands in the
				// catch below like any service error.
				Thread.sleep(5000);
				response = client.getProductCategoriesForASIN(request);
				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getProductCategoriesForASIN");
				break;
			} catch (Exception ex) {
				try {
					// If this returns normally, the attempt is logged as throttling and the loop
					// tries again. A RuntimeException is logged as an exception and rethrown,
					// which ends the method with nothing cached.
					timeoutChecker = amazon.manageRequestError(ex, this
							.getClass().getName()
							+ ".getCategories", timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "getProductCategoriesForASIN");
				} catch(RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getProductCategoriesForASIN");
					throw re;
				}
			}
		}
		GetProductCategoriesForASINResult ret = response
				.getGetProductCategoriesForASINResult();
		// Stored only after a response arrives, so a failed lookup is asked again on the next
		// call.
		categoriesCache.put(asin, ret);
		return ret;
	}
	
	/**
	 * Splits the ASINs into cached and uncached ones and sends one request for the uncached set.
	 * For example, with [A, B, C] and B cached, it requests [A, C] and returns [resA, resC, resB]:
	 * fetched results first in service order, then cached ones in input order.
	 */
	public List<GetMatchingProductForIdResult> getMatchingProductForId(List<String> asins) throws Exception {
		List<GetMatchingProductForIdResult> ret = new ArrayList<GetMatchingProductForIdResult>();
		List<String> listToQuery = new ArrayList<String>();
		for(String asin: asins) {
			if(!productsCache.containsKey(asin)) {
				listToQuery.add(asin);
			}
		}
		
		// When every ASIN is cached, no request is made and the result is built entirely from the
		// cache below.
		if(listToQuery.size() > 0) {
			CredentialBundle credentialBundle = amazon.getCredentialBundle();
			MarketplaceWebServiceProductsClient client = getClient(credentialBundle); 
			GetMatchingProductForIdRequest request = new GetMatchingProductForIdRequest();
			request.setSellerId(credentialBundle.credential.getMerchant_id());
			request.setMWSAuthToken( credentialBundle.credential.getToken());
			request.setMarketplaceId( credentialBundle.channel.getChannel_code());
			IdListType asinList = new IdListType();
			asinList.setId(listToQuery);
			request.setIdList(asinList);
			request.setIdType("ASIN");
			
			GetMatchingProductForIdResponse response = null;
			long timeoutChecker = 0;
			while(true) {
				try {
					// A shorter pause than in getCategories, still applied before every attempt.
					Thread.sleep(200); 
					response = client.getMatchingProductForId(request);
					new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getMatchingProductForId");		
					break;
				} catch(Exception ex) {
					try {
						timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName()+".getMatchingProductForId", timeoutChecker);
						new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "getMatchingProductForId");
					} catch(RuntimeException re) {						
						new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getMatchingProductForId");
						throw re;
					}
				}
			}
			
			// The response's own list becomes the return value, so cached entries below are
			// appended to that list.
			ret = response.getGetMatchingProductForIdResult();
			for(GetMatchingProductForIdResult mwsProduct: ret) {
				// Caching by getId() means a later call finds the entry only if the service
				// returns the same id string that was requested.
				productsCache.put(mwsProduct.getId(), mwsProduct);
			}
		} 
		
		for(String asin: asins) {
			// Skips every ASIN that was just queried, including repeated ones, while a cached ASIN
			// listed twice is appended twice. The contains check scans the whole query list for
			// each input.
			if(!listToQuery.contains(asin)) ret.add(productsCache.get(asin));
		}
		
		return ret;
	}
	
	/**
	 * Not cached and no pause before attempts, so pacing depends only on manageRequestError. The
	 * condition is fixed to "New".
	 */
	public List<GetLowestOfferListingsForASINResult> getLowestOfferASIN(List<String> asins) throws Exception {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		MarketplaceWebServiceProductsClient client = getClient(credentialBundle);

		GetLowestOfferListingsForASINRequest request = new GetLowestOfferListingsForASINRequest();	
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken( credentialBundle.credential.getToken());
		request.setMarketplaceId(credentialBundle.channel.getChannel_code());
		ASINListType asinList = new ASINListType();
		asinList.setASIN(asins);
		request.setASINList(asinList);
		request.setItemCondition("New");


		GetLowestOfferListingsForASINResponse response = null;
		long timeoutChecker = 0;
		while (true) {
			try {
				response = client.getLowestOfferListingsForASIN(request);
				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getLowestOfferListingsForASIN");
				break; 
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName()+ ".getLowestOffer", timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "getLowestOfferListingsForASIN");
				} catch(RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getLowestOfferListingsForASIN");
					throw re;
				}
			}
		}
			
		List<GetLowestOfferListingsForASINResult> ret = response
				.getGetLowestOfferListingsForASINResult();
		return ret;
	}

	/**
	 * Declares no checked exception, so the loop ends only through break or an unchecked exception
	 * from manageRequestError.
	 */
	public List<GetMyPriceForSKUResult> getMyPriceForSKU(List<String> skuss) {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();	
		MarketplaceWebServiceProductsClient client = getClient(credentialBundle);

		GetMyPriceForSKURequest request = new GetMyPriceForSKURequest();
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken( credentialBundle.credential.getToken());
		request.setMarketplaceId(credentialBundle.channel.getChannel_code());
		SellerSKUListType skuList = new SellerSKUListType();
		skuList.setSellerSKU(skuss);
		request.setSellerSKUList(skuList);

		GetMyPriceForSKUResponse response = null;
		long timeoutChecker = 0;
		while (true) {
			try {
				response = client.getMyPriceForSKU(request);
				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getMyPriceForSKU");
				break;
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, this
							.getClass().getName() + ".getMyPriceForSKU",
							timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "getMyPriceForSKU");
				} catch(RuntimeException re) {
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getMyPriceForSKU");
					throw re;
				}
			}
		}
		// Returns the library's result list unchanged and caches nothing.
		return response.getGetMyPriceForSKUResult();
	}

	/**
	 * Same request pattern as getMyPriceForSKU, but it asks for lowest offers and fixes the item
	 * condition to "New".
	 */
	public List<GetLowestOfferListingsForSKUResult> getLowestOfferSKU(List<String> skuss) {
		CredentialBundle credentialBundle = amazon.getCredentialBundle();
		MarketplaceWebServiceProductsClient client = getClient(credentialBundle);

		GetLowestOfferListingsForSKURequest request = new GetLowestOfferListingsForSKURequest();	
		request.setSellerId(credentialBundle.credential.getMerchant_id());
		request.setMWSAuthToken( credentialBundle.credential.getToken());
		request.setMarketplaceId(credentialBundle.channel.getChannel_code());
		SellerSKUListType skuList = new SellerSKUListType();
		skuList.setSellerSKU(skuss);
		request.setSellerSKUList(skuList);
		request.setItemCondition("New");

		GetLowestOfferListingsForSKUResponse response = null;
		long timeoutChecker = 0;
		while (true) {
			try {
				response =  client.getLowestOfferListingsForSKU(request);
				new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "getLowestOfferListingsForSKU");		
				break;
			} catch (Exception ex) {
				try {
					timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName() + ".getLowestOfferSKU", timeoutChecker);
					new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "getLowestOfferListingsForSKU");
				} catch(RuntimeException re) {	
					new AmazonEventLogger().logException(amazon.getCredentialBundle(), "getLowestOfferListingsForSKU");
					throw re;
				}
			}
		}

		return response.getGetLowestOfferListingsForSKUResult();
	}

	/**
	 * Hands back the shared async client typed as the blocking client, so every query in this
	 * class makes a blocking call on a client that may be shared with other instances.
	 */
	public MarketplaceWebServiceProductsClient getClient(
			CredentialBundle credentialBundle) {
		return getAsyncClient(credentialBundle);
	}

	/**
	 * The method lock guards only this instance; the inner class-level lock is what protects the
	 * static map across instances.
	 */
	public synchronized MarketplaceWebServiceProductsAsyncClient getAsyncClient(
	        CredentialBundle credentialBundle) {  
		
		// Built at most once per service URL, under a class-wide lock because the clients are
		// shared by every ProductManager instance.
		String serviceUrl = amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code());
		synchronized (ProductManager.class) {
		MarketplaceWebServiceProductsAsyncClient client = clientsByServiceUrl.get(serviceUrl);
		// A client is built only the first time a service URL is seen. The URL is the only setting
		// placed in the config here.
		if(client == null) {
		 
		    MarketplaceWebServiceProductsConfig config = new MarketplaceWebServiceProductsConfig();
		    config.setServiceURL(serviceUrl);
		    
		    // The keys and application name come from the driver that first asks for this URL, and
		    // all later callers using the same URL get this client with those keys.
		    client = new MarketplaceWebServiceProductsAsyncClient(amazon.apiKey, amazon.apiKeySecret, amazon.getVeldeZaMPName(),
		    		amazon.getVeldeZaMPVersion(), config, null);
		    clientsByServiceUrl.put(serviceUrl, client);
		}
	    
		// The return sits inside the class lock, so the lookup and the possible insert happen as
		// one step.
		return client;    
		}
	}
}
