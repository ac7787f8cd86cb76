/*
 * Serves REST endpoints under /listing that read listings in error, build an insertion report as
 * JSON or PDF, and send listings back into processing. Every handler first checks the session
 * login, and most also check the pre_sales permission. Each then hands off to ListingDAO or
 * ListingReportDAO, and the write paths ask WebCommonCore to create run requests. Results are
 * wrapped in a Response and sent with HTTP 200. Errors that reach the caller are thrown as
 * WebBaseException, also with status OK, so clients must read the error key rather than the status
 * code.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.ListingReportDAO;
import com.veldeza.company.ws.listing.report.CredentialReport;
import com.veldeza.company.ws.translation.MessageContentEnhancer;
import com.veldeza.company.ws.view.InsertionReportPrint;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/listing")
public class ListingController {
	private static final Logger logger = LoggerFactory.getLogger(ListingController.class.getName());

	/**
	 * Gives the login state, company and account id of the current request; each handler consults
	 * it before doing any work.
	 */
	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	private WebCommonCore webCommonCore;
	
	@Autowired
	private ListingDAO listingDAO;
	
	@Autowired
	private ListingReportDAO listingReportDAO;
	
	@Autowired
	private InsertionReportPrint listingPrinter;
	
	@Autowired
	private ShopDAO shopDAO;
	
	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private MarketplaceDAO marketplaceDAO;
	
	  /**
	   * Returns a page of listings in error, filtered by the required type and the optional
	   * credential, shop and catalog ids, with projections choosing which fields the DAO loads.
	   * The same Pagination object passed to the DAO is put on the response after the query has
	   * run.
	   */
	  @GetMapping
	    @SuppressWarnings("unchecked")
	    public Object getErrorListing(Pagination pagination, @RequestParam(value = "type", required = true) String type, @RequestParam(value = "credential", required = false) Long credential, @RequestParam(value = "shop", required = false) Long shop, 
	    		@RequestParam(value = "catalog", required = false) Long catalog,
	    		@RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
	        if (!session.isLogged()) {
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	        }
	        if (!commonUtils.checkPermission("pre_sales")) {
	            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	        }
	        Response<List<ListingView>> res = new Response<>();
	        res.setSuccess(false);
	        res.setSuccess(true);
	        try {
	        	List<ListingView> listings = listingDAO.getErrorListing(pagination, type, credential, shop, catalog, projections);
	        	// Built per request from the shop, channel and marketplace DAOs; enhance is then
	        	// run on each listing view in place.
	        	MessageContentEnhancer messageContentEnhancer = new MessageContentEnhancer(shopDAO, channelDAO, marketplaceDAO);
	        	listings.forEach(lv -> {
	        		// The catch sits inside the lambda, so one listing that fails to enhance is
	        		// only logged and stays unenhanced, while the rest of the page is still
	        		// returned.
	        		try {
	        			messageContentEnhancer.enhance(lv);
	        		}catch(Exception e) {
	        			logger.error("error while enhanching listing {}", lv.getId(), e);
	        		}
	        	});
	            res.setRoot(listings);
	            res.setPagination(pagination);
	        } catch (BaseException e) {
	        	// A BaseException keeps its original message and cause; any other exception below
	        	// uses its localized message instead.
	        	throw new WebBaseException(HttpStatus.OK, "GET_ERROR_LISTING_ERROR", "sr_company_ws.error.product", e.getOriginalMessage(), e.getException());
	        } catch (Exception e) {
	        	throw new WebBaseException(HttpStatus.OK, "GET_ERROR_LISTING_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
	        }
	        return new ResponseEntity<>(res, HttpStatus.OK);
	    }
	  
	  /**
	   * Builds the insertion report tree for an optional shop catalog, marketplace list and
	   * catalog list. No pre_sales check is made here. If the DAO fails, the failure is logged and
	   * an empty list is used, so the client gets success with no rows instead of an error.
	   */
	  @GetMapping("/report")
	    @SuppressWarnings("unchecked")
	    public Object getInsertionReport(@RequestParam(value = "shop_catalog", required = false) Long shop_catalog, @RequestParam(value = "marketplace", required = false) List<Long> marketplace, @RequestParam(value = "catalog", required = false) List<Long> catalog) throws WebBaseException {
	        if (!session.isLogged()) {
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	        }
	        List<CredentialReport> data;
	        try {
	        	data = listingReportDAO.getInsertionReport(shop_catalog, marketplace, catalog);
	        } catch (Exception e) {
	        	
	        	logger.warn("Unable to get Insertion Report for {} {} {}", shop_catalog, marketplace, catalog, e);

	        	data = new ArrayList<CredentialReport>();
	        }
	        // With anonymization on for this session, each top-level report has its credential
	        // label masked as an email, and its own label too when its type is credential.
	        // Second-level nodes are left unchanged. At the third level, only nodes of type
	        // catalog have their label masked, using the catalog-name mask.
	        if(Anonymizer.isAnonymizationEnabled(session)) {
	        	data.forEach(report -> {
	        		report.setCredentialLabel(Anonymizer.maskSensitiveInformationAsEmail(report.getCredentialLabel()));
	        		if("credential".equals(report.getType())) {
	        			report.setLabel(Anonymizer.maskSensitiveInformationAsEmail(report.getLabel()));
	        		}
	        		report.getChildren().forEach(child -> {
	        			child.getChildren().forEach(leaf -> {
	        				if("catalog".equals(leaf.getType())) {
	        					leaf.setLabel(Anonymizer.maskSensitiveInfoOfCatalogName(leaf.getLabel()));
	        				}
	        			});
	        		});
	        	});
	        }
	        Response res = new Response<>();
	        res.setSuccess(true);
	        res.setRoot(data);
	        return new ResponseEntity<>(res, HttpStatus.OK);
	    }

	  /**
	   * Renders the same report data as a PDF through InsertionReportPrint, sent with an
	   * application/pdf content type. Unlike the JSON report, a DAO failure here is not replaced
	   * by an empty list and becomes an error response.
	   */
	  @GetMapping("/report/download")
	    @SuppressWarnings("unchecked")
	    public Object downloadInsertionReport(@RequestParam(value = "shop_catalog", required = false) Long shop_catalog, @RequestParam(value = "marketplace", required = false) List<Long> marketplace, @RequestParam(value = "catalog", required = false) List<Long> catalog) throws WebBaseException {
	        if (!session.isLogged()) {
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	        }
	        try {
	        	HttpHeaders responseHeaders = new HttpHeaders();
	            responseHeaders.set("Content-Type", "application/pdf; charset=UTF-8");
	            List<CredentialReport> insertionReport = listingReportDAO.getInsertionReport(shop_catalog, marketplace, catalog);
	            return new ResponseEntity<>(listingPrinter.generatePdf(insertionReport), responseHeaders, HttpStatus.OK);
	        }
	        catch(BaseException e) {
	        	// The BaseException is passed through whole, keeping its own key and context.
	        	throw new WebBaseException(HttpStatus.OK, e);
	        }
	        catch (Exception e) {
	        	logger.warn("Unable to generate Insertion Report: "+e.getLocalizedMessage());
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic", e);
	        }
	          
	    }

	    
	    /**
	     * Puts every listing in error that matches the filters back into the queue. The limit and
	     * start in the body are overwritten with -1 whatever page was sent. Statuses are reset
	     * batch by batch, then one listing queue request is created for all ids, and its id is
	     * returned under run_request when one was created.
	     */
	    @PutMapping
	    public Object requeueListing(@RequestBody Pagination pagination, @RequestParam(value = "type", required = true) String type, @RequestParam(value = "credential", required = false) Long credential, @RequestParam(value = "shop", required = false) Long shop, 
	    		@RequestParam(value = "catalog", required = false) Long catalog, @RequestParam(value = "trace", required = false) Integer trace) throws WebBaseException {
	        if (!session.isLogged()) {
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	        }
	        if (!commonUtils.checkPermission("pre_sales")) {
	            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	        }
	        try {
	        	List<String> projections = new ArrayList<>();
	        	projections.add("id");
	        	// trace is a nullable Integer; only the value 1 adds listing_id and action to the
	        	// projections. The same test gates resetActionToUpdate below and sets the trace
	        	// flag passed to the queue request.
	        	if(trace != null && trace == 1) {
	        		projections.add("listing_id");
	        		projections.add("action");
	        	}
	        	pagination.setLimit(-1);
	        	pagination.setStart(-1l);
	        	ObjectNode out = JsonNodeFactory.instance.objectNode();
	            List<ListingView> errorListing = listingDAO.getErrorListing(pagination, type, credential, shop, catalog, projections);
	            logger.info("requeueListing for {} listings. Will be partitioned by 2000", errorListing.size());
	            // Lists.partition returns consecutive views of at most 2000 elements; for example,
	            // 4500 listings become batches of 2000, 2000 and 500, and each batch goes to
	            // resetStatus in its own call.
	            List<List<ListingView>> listOfListing = Lists.partition(errorListing, 2000);
	            for(List<ListingView> listing: listOfListing) {
	            	List<Long> ids = listing.stream().map(Listing::getId).collect(Collectors.toList());
	    	        listingDAO.resetStatus(ids);
		            logger.info("resetted status for {} listings", listing.size());
		            if(trace != null && trace == 1) {
		            	// Receives the whole views of the batch, including the listing_id and
		            	// action fields projected when trace is 1.
		            	listingDAO.resetActionToUpdate(listing);
		            	logger.info("resetted action to update for {} listings", listing.size());
		            }
	            }
	            
	            // Flattening the partitions rebuilds the full id list in its original order;
	            // Integer.valueOf(1).equals(trace) is false when trace is null, so it agrees with
	            // the trace test above.
	            List<Long> ids = listOfListing.stream().flatMap(Collection::stream).map(Listing::getId).toList();
	            Optional<Run_request> rr = webCommonCore.createListingQueueRequest(ids, "listing", Integer.valueOf(1).equals(trace), true);
	            // When no request is created, the root is an empty JSON object.
	            if(rr.isPresent()) {
	            	out.put("run_request", rr.get().getId()); 
	            }
	            
	            Response<ObjectNode> res = new Response<>();
				res.setRoot(out);
				res.setSuccess(true);

				return new ResponseEntity<>(res, HttpStatus.OK);
	        } catch (BaseException e) {
            	throw new WebBaseException(HttpStatus.OK, "LISTING_RESEND_ERROR", "sr_company_ws.error.product", e.getOriginalMessage(), e.getException());
            } catch (Exception e) {
            	
                // Unknown properties are ignored so that a JSON error message with extra fields
                // can still be read.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                // the message may carry a serialized error with key, context and data
                String message = e.getLocalizedMessage();
                try {
                    // A message that is not valid JSON makes readValue throw, which lands in the
                    // last catch and yields the generic LISTING_RESEND_ERROR.
                    JsonNode exception = mapper.readValue(message, JsonNode.class);
                    if (exception != null) {
                        HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});

                        // The key has each underscore-bounded word wrapped in braces, so
                        // "LIMIT_shop_EXCEEDED" becomes "LIMIT{_shop_}EXCEEDED"; context and data
                        // come from object_context and object_data.
                        BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);

                        throw new WebBaseException(HttpStatus.OK, be);
                    }

                    throw new WebBaseException(HttpStatus.OK, "LISTING_RESEND_ERROR", "sr_company_ws.error.product", message, e);
                } catch (WebBaseException wbe) {
                	throw wbe;
                }
                catch (Exception ex) {
                    throw new WebBaseException(HttpStatus.OK, "LISTING_RESEND_ERROR", "sr_company_ws.error.product", message, e);
                }
            }
	    }
	    
    /**
     * Releases one listing by id through the DAO and returns, as a string root, the count the DAO
     * reports.
     */
    @PutMapping("/{id}/release")
    public Object releaseListings(@PathVariable Long id) throws WebBaseException {
    	try {
	        if(!session.isLogged()) {
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	        }
	        
	        if(!commonUtils.checkPermission("pre_sales")){
	        	throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	        }
	
	        Response<String> res = new Response<>();
	        res.setSuccess(true);
	        // Arrays.asList wraps the single path id in a one-element list, as the DAO expects a
	        // list.
	        Integer count = listingDAO.releaseListings(Arrays.asList(id));
	        res.setRoot(count.toString());
	        return new ResponseEntity<>(res, HttpStatus.OK);
    	}
    	catch(BaseException e) {
        	throw new WebBaseException(HttpStatus.OK, e);
        }
    	catch (Exception e) {
        	throw new WebBaseException(HttpStatus.OK, "LISTING_RELEASE_ERROR", "sr_company_ws.error.product", e);
        }
    }

    /**
     * Creates check-errors run requests for the given listing ids of one shop and returns the ids
     * of all created requests in a run_request array. The shop is loaded first and the loaded
     * shop's id is used. The company and account id come from the session.
     */
    @PutMapping("/check_errors")
    public Object checkListingsErrors(@RequestParam(value = "shop_id", required = false) Long shop_id, @RequestParam(value = "ids", required = false) List<Long> ids) throws WebBaseException {
        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        if (!commonUtils.checkPermission("pre_sales")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        Company company = session.getCompany();

        try {
        	Shop shop = shopDAO.getShop(shop_id);
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            out.set("run_request", JsonNodeFactory.instance.arrayNode());
            // Ids are sent in batches of at most 1000; for example, 2500 ids give three requests
            // of 1000, 1000 and 500. A batch that yields a null request adds nothing, so the array
            // can be shorter than the number of batches.
            List<List<Long>> listOfListing = Lists.partition(ids, 1000);
	        for(List<Long> listings: listOfListing) {
	        	Run_request rr = webCommonCore.createListingsCheckErrorsRequest(company, session.getAccountId(), listings, shop.getId());
        		if(rr != null) {
        			((ArrayNode) out.get("run_request")).add(rr.getId());
        		}
	        }
            Response<ObjectNode> res = new Response<>();
            res.setRoot(out);
            res.setSuccess(true);

            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (BaseException e) {
        	throw new WebBaseException(HttpStatus.OK, "LISTINGS_CHECK_ERROR", "sr_company_ws.error.product", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            // Decodes a JSON error message the same way as requeueListing, falling back to the
            // LISTINGS_CHECK_ERROR key.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // the message may carry a serialized error with key, context and data
            String message = e.getLocalizedMessage();
            try {
                JsonNode exception = mapper.readValue(message, JsonNode.class);
                if (exception != null) {
                    HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});

                    BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);

                    throw new WebBaseException(HttpStatus.OK, be);
                }

                throw new WebBaseException(HttpStatus.OK, "LISTINGS_CHECK_ERROR", "sr_company_ws.error.product", message, e);
            } catch (WebBaseException wbe) {
            	throw wbe;
            }
            catch (Exception ex) {
                throw new WebBaseException(HttpStatus.OK, "LISTINGS_CHECK_ERROR", "sr_company_ws.error.product", message, e);
            }
        }
    }

    /**
     * Removes the listing's published images through the DAO, then creates an upload run request
     * for that listing. The root is the request id as text, or null when no request was created.
     */
    @PutMapping("/{id}/upload_images")
    public Object uploadListingImages(@PathVariable Long id) throws WebBaseException {
    	try {
	        if(!session.isLogged()) {
	            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	        }
	        
	        if(!commonUtils.checkPermission("pre_sales")){
	        	throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	        }
	        // Runs before the upload request is created, so the request is made only after the
	        // removal has returned.
	        listingDAO.removePublishedImages(id);
	        Optional<Run_request> optReq = webCommonCore.createListingUploadRequest(List.of(id), "listing");
	
	        Response<String> res = new Response<>();
	        res.setSuccess(true);
	        res.setRoot(optReq.map(req -> req.getId().toString()).orElse(null));
	        return new ResponseEntity<>(res, HttpStatus.OK);
    	}
    	catch(BaseException e) {
        	// The BaseException is passed through whole; any other exception gets the
        	// UPLOAD_LISTING_IMAGES_ERROR key.
        	throw new WebBaseException(HttpStatus.OK, e);
        }
    	catch (Exception e) {
    		throw new WebBaseException(HttpStatus.OK, "UPLOAD_LISTING_IMAGES_ERROR", "sr_company_ws.error.product", e);

        }
    }
}
