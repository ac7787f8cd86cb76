/*
 * Adapts the shared marketplace driver to one marketplace channel and its sub-channels. The
 * constructor reads per-channel VAT values and an origin country from the credential's extra JSON.
 * Other methods flatten the marketplace category hierarchy into rows with paths and leaf flags,
 * validate listings and products, and build CSV rows for offer and product imports. Import-report
 * rows and inbox threads are mapped back onto listings and shop messages. Each validator returns
 * an Optional error text that is empty when the record passes, and each CSV row method emits
 * values in the same order as its header list, so headers and rows must change together.
 */
package com.veldeza.marketplace.carrefour;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.carrefour.enums.CarrefourChannelEnum;
import com.veldeza.marketplace.mirakl.ApiHttpError;
import com.veldeza.marketplace.mirakl.MiraklDriver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the base driver for the REST service, order mapping and listing URL lookup, and
 * overrides only the channel-specific pieces.
 */
public class CarrefourDriver extends MiraklDriver{

	private static final Logger logger = LoggerFactory.getLogger(CarrefourDriver.class);
	
    /**
     * Keyed by each channel enum constant's toString, with the value read from the extra-info key
     * of that name lowercased plus "_tva"; a constant printing as "X" reads "x_tva".
     */
    protected Map<String, String> chVatMap; 
    protected String origin_country;

	

	/**
	 * Both fields are initialised before parsing, so unparsable or missing extra info leaves an
	 * empty map and an empty origin country. Any exception is swallowed, and entries stored before
	 * the failure remain.
	 */
	public CarrefourDriver(CredentialBundle credentialBundle) {
		super(credentialBundle, credentialBundle.getChannel().getChannel_code());
		chVatMap = new HashMap<>();
		origin_country="";
		try {
			JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
			for (CarrefourChannelEnum e : CarrefourChannelEnum.values()) {
				chVatMap.put(e.toString(), MpUtils.getStringIfSet(credentialExtraInfo, e.toString().toLowerCase()+"_tva"));
			}
			// The current empty string is passed as the default, so a missing key keeps
			// origin_country as "".
			origin_country = MpUtils.getStringIfSet(credentialExtraInfo, "origin_country", origin_country);
		}catch (Exception e) {
		}
	}	
	
	
	/**
	 * Static capability flags that declare which optional features this driver supports.
	 */
	public static Boolean isCreateProductOnOfferErrorSupported() throws Exception{ return true; }
	public static Boolean isProductTaxCodeSupported() throws Exception { return false; }
	
	/**
	 * Fetches the whole hierarchy in one unpaginated call and adds a synthetic root "SYS01". It
	 * then makes three passes: full paths and leaf flags for every row, then label-based ids for
	 * leaves, then leaf path ids rebuilt from those new ids. The passes must keep this order,
	 * because the last pass reads the ids that the second pass writes.
	 */
	public List<Channel_category> getChannelCategories() {
		
		JSONObject response = getMiraklRestService().rest("hierarchies?paginate=false");
		Channel_category root = new Channel_category();
		root.setCategory_level(0);
		root.setCategory_id("SYS01");
		root.setParent_id("");
		root.setPath_id("SYS01");
		root.setPath_name("SYSTEM 01");
		root.setName("SYSTEM 01");
		root.setIs_leaf(0);
		// Uses the channel language only when it is set and at most two characters long: "en" is
		// kept, while "en_GB" or a blank value becomes "it".
		String lang = StringUtils.isBlank(credentialBundle.getChannel().getLang()) || credentialBundle.getChannel().getLang().length()>2? 
				"it":credentialBundle.getChannel().getLang();
		LinkedHashMap<String, Channel_category> allCategoryRow = new LinkedHashMap<>();
		allCategoryRow.put(root.getCategory_id(), root);
		JSONArray hierarchies = response.optJSONArray("hierarchies");
		hierarchies.forEach(object -> {
			JSONObject node = (JSONObject) object;
			try {
				String parent_code = node.optString("parent_code", "");
				String code = node.optString("code", "");
				Integer level = node.optInt("level", -1);
				 // The label is held in an AtomicReference so the inner lambda can replace it. It
				 // starts as the node's label, or its code if there is none, and the last
				 // translation whose locale equals lang ignoring case wins.
				 AtomicReference<String> label = new AtomicReference<String>();
				label.set(node.optString("label", code));
				JSONArray label_translations = node.optJSONArray("label_translations");
				label_translations.forEach(ot -> {
					JSONObject trans	=(JSONObject)ot;
					if(trans.optString("locale", "").equalsIgnoreCase(lang)) {
						label.set(trans.optString("value", label.get()));
					}
				});
				
				// Top-level nodes are hung under the synthetic root, so only the root ends up with
				// an empty parent id.
				if(parent_code.equals("")) {
					parent_code = root.getCategory_id();
				}
	
				Channel_category current = new Channel_category();
				current.setCategory_level(level);
				current.setCategory_id(code);
				current.setParent_id(parent_code);
				current.setPath_id(code);
				current.setPath_name(code);
				current.setName(label.get());
				current.setIs_leaf(0);	
				// Keyed by code in a LinkedHashMap, so rows keep response order and a repeated
				// code overwrites the earlier row in its original position.
				allCategoryRow.put(current.getCategory_id(), current);
			}catch(RuntimeException re){
				throw new RuntimeException("error reading "+node.toString(), re);
			}
		});
		
		ArrayList<Channel_category> res = new ArrayList<>(allCategoryRow.values());
		
		//index categories by id
        Map<String, Channel_category> map = res.stream().collect(
                Collectors.toMap(Channel_category::getCategory_id, Function.identity()));

        // Any id that appears as some row's parent is a non-leaf; every other row becomes a leaf
        // below.
        Set<String> parents = res.stream().map(Channel_category::getParent_id).collect(Collectors.toSet());
        res.forEach(cc->{

		    // Only the root reaches this branch, and its path stays "SYS01" / "SYSTEM 01".
		    if ( cc.getParent_id().equals("") ){
		            cc.setParent_id("");
		            cc.setPath_id(cc.getCategory_id());
		            cc.setPath_name(cc.getName());
		        }
        	else{
        		Channel_category parent = map.get(cc.getParent_id()); 
                cc.setParent_id( parent.getCategory_id());
                List<String> pathList = new ArrayList<>(); 
                List<String> pathNameList = new ArrayList<>();
                pathList.add(cc.getCategory_id());
                pathNameList.add(cc.getName());
                // Walks up until the lookup misses, which happens at the root because "" is not a
                // key. For C under B under A: path_id "SYS01:A:B:C", and path_name joins the
                // matching labels with " > ".
                while (parent != null) {
                    pathList.add(parent.getCategory_id());
                    pathNameList.add(parent.getName());
                    parent =  map.get(parent.getParent_id()); 
                }
                Collections.reverse(pathList);
                Collections.reverse(pathNameList);
                cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
                cc.setPath_name(pathNameList.stream().collect(Collectors.joining(" > ")));
        	}
            if (parents.contains(cc.getCategory_id())){
                cc.setIs_leaf(0);
            }else{
                cc.setIs_leaf(1);
            }
        	});
		

	    // Replaces each leaf's id with its label path joined by "/". The walk stops before adding
	    // SYS01 but has already added the name of the parent it started from. For C under B under
	    // A the id is "A/B/C" in labels. For a leaf directly under the root it is "SYSTEM
	    // 01/label".
	    res.stream()    //filter leaf only
	    .filter(cc->cc.getIs_leaf()==1)
	    .forEach(cc -> {
	        Channel_category parent = map.get(cc.getParent_id()); 
	        cc.setParent_id( parent.getCategory_id());
	        List<String> pathNameList = new ArrayList<>(); 
	        pathNameList.add(cc.getName());
	        while (parent != null) {
                pathNameList.add(parent.getName());
                parent =  map.get(parent.getParent_id());
                if ( parent == null || parent.getCategory_id().equals("SYS01") )  break;
            }
	        Collections.reverse(pathNameList);
	        
	        cc.setCategory_id(pathNameList.stream().collect(Collectors.joining("/")));
	         });

	    // Rebuilds leaf path ids so the last segment is the new label-path id, giving for example
	    // "SYS01:A:B:A/B/C".
	    res.stream()    //filter leaf only
	    .filter(cc->cc.getIs_leaf()==1)
	    .forEach(cc -> {
	        Channel_category parent = map.get(cc.getParent_id()); 
	        cc.setParent_id( parent.getCategory_id());
	        List<String> pathList = new ArrayList<>(); 
	        pathList.add(cc.getCategory_id());
	        while (parent != null) {
                pathList.add(parent.getCategory_id());
                parent =  map.get(parent.getParent_id()); 
            }
	        Collections.reverse(pathList);
	        cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
	         });
		
		// Returns the root, intermediate nodes and leaves together, in response order.
		return res;
	}
    
    
	
	
    /**
     * Returns "" when the EAN is empty and a placeholder text in the sandbox context. Otherwise it
     * joins a base URL and a search query on the URL-encoded EAN.
     */
    protected String buildListingUrl(Listing listing, Product product) {
        if (!product.getEan().isEmpty() ) {
            if (credentialBundle.getCredential().getContext().equals("sandbox")) {
                return "sandbox link for ean " + product.getEan();
            } else {
                try{
                String baseListingUrl = this.getBaseListingUrl();
                // The base URL comes from the base driver first, then from the channel enum for
                // this channel code, and finally from a fixed site if the enum lookup throws.
                if( StringUtils.isEmpty(baseListingUrl )){
	                try{
	                    String channel_code = credentialBundle.getChannel().getChannel_code();
	                    CarrefourChannelEnum e = CarrefourChannelEnum.fromChannelCode( channel_code );
	                    baseListingUrl = e.getUrl();
	                } catch(Exception ex){
	                	//fallback base url
	                    baseListingUrl = "https://www.carrefour.fr";
	                }
                }
                // Produces, for EAN 1234567890123, base + "/s?q=1234567890123"; if encoding
                // throws, the error is logged and "N/A" is returned.
                return baseListingUrl + "/s?q=" + URLEncoder.encode(product.getEan(),"UTF-8");
                }catch( java.io.UnsupportedEncodingException uee ){
                	logger.error("error url encoding {}", product.getEan(), uee);
                	return "N/A";
                }
            }
        } else {
            return "";
        }

    }
   
    /**
     * Lets the base class build the order, then replaces the head's channel code with the enum's
     * code named by the order's channel.channel field.
     */
    @Override
    protected OrderBundle fillOrder(JSONObject mpOrder) throws Exception{
    		OrderBundle res = super.fillOrder(mpOrder);
    		if( res == null ){
    			return null;
    		}
    		if( res.getOrder_head() == null ){
    			return res;
    		}
    		try{
    			//get channel as enum
    			String optString = mpOrder.optJSONObject("channel").optString("channel", "");
    			// valueOf needs the exact constant name. A missing channel object, an empty string
    			// or an unknown name throws, and the catch keeps the code set by the base class.
    			CarrefourChannelEnum e = CarrefourChannelEnum.valueOf( optString  );
    			res.getOrder_head().setChannel_code( e.getChannelCode() );
    		}catch( Exception e){}


    		return res;
    }    

	/**
	 * Maps the product condition to the marketplace state code ("11" for new and unknown conditions, "10" for like new).
	 * @param listingToBePublished 
	 **/
	public String getStateCode(ListingToBePublished listingToBePublished) {
		Map<String, String> conditionCodeMap = new HashMap<>();
		conditionCodeMap.put("new" , "11");
		conditionCodeMap.put("like_new" , "10");
		// The lambda maps the product's condition code through the table, with unknown codes
		// falling back to "11".
		return listingToBePublished.getMarketplaceCondition(
				( productConditionCode ) -> conditionCodeMap.getOrDefault( productConditionCode, "11" )
		);
	}

	/**
	 * Listings already in "done" status skip all checks. Otherwise every failed rule is collected
	 * and joined with newlines into one message.
	 */
	protected Optional<String> validateListingForSetListing(ListingBundle listingBundle ){ 
		List<String> errorMessages = new ArrayList<String>();
		Listing listing = listingBundle.getListing();
		if ( "done".equals(listing.getStatus())){
			return Optional.empty();
		}
		Product product = listingBundle.getProduct();				
		if (listing.getSku().isEmpty()){
			errorMessages.add("listing SKU is required");
		}

		// Price, product SKU and EAN are checked only for inserts and updates. Other actions such
		// as close or delete need just the listing SKU.
		if ( 	listing.getAction().equals("insert")  ||
				listing.getAction().equals("update")
				){
			if (listing.getPrice() <= 0.0){
				errorMessages.add("listing price is required");
			}
			if (product.getSku().isEmpty()){
				errorMessages.add("sku is required");
			}
			if (product.getEan().isEmpty()){
				errorMessages.add("EAN is required as product-id");
			}
			
			// An EAN passes when it is 1–13 digits: "12345678" passes, while "12345-678" or a
			// 14-digit value fails. An empty EAN is reported only by the check above.
			if (!product.getEan().isEmpty() &&  (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+")) ){
				errorMessages.add("product EAN malformed");
			}
		}
		
		if(errorMessages.size() > 0){
			String errorMessage = Joiner.on("\n").join(errorMessages);
		    return Optional.of(errorMessage);					
		}
		
		return Optional.empty();

	} 


	/**
	 * Twenty-one columns, matched one for one by getListingImportCsvRow.
	 */
	protected List<String> getListingImportCsvHeaders() {
		List<String> res = new ArrayList<>();
		res.add("sku");
		res.add("product-id");
		res.add("product-id-type");
		res.add("description");
		res.add("internal-description");
		res.add("price");
		res.add("price-additional-info");
		res.add("quantity");
		res.add("min-quantity-alert");
		res.add("state");
		res.add("available-start-date");
		res.add("available-end-date");
		res.add("logistic-class");
		res.add("discount-price");
		res.add("discount-start-date");
		res.add("discount-end-date");
		res.add("update-delete");
		res.add("eco-contributions");
		res.add("taxes-d3e-value");
		res.add("eco-meuble");
		res.add("copie-privee");
		return res;
	}


	/**
	 * Sets the listing URL on the bundle as a side effect before building the row. Close and
	 * delete actions send quantity 0 and the action DELETE; all others send the stock quantity and
	 * UPDATE.
	 */
	protected List<String> getListingImportCsvRow(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2 ) throws Exception {
		List<String> res = new ArrayList<>();
		Listing listing = listingBundle.getListing();
		Product product = listingBundle.getProduct(); 
		ShippingSetting shippingSetting = listingBundle.getShippingSetting(); 
		ListingToBePublished ll = new ListingToBePublished(listing, product);
		// get listing url
		setListingUrl(listingBundle);
		res.add( listing.getSku() );
		res.add( product.getEan() );
		res.add( "EAN" );
		res.add( listing.getDescription() );
		res.add( "" );
		res.add( listing.getPrice().toString() );
		res.add( "" ); 
		
		if (listing.getAction().equals("close") || listing.getAction().equals("delete")){
			res.add( "0" ); //quantity
		}else{
			res.add( listing.getQuantity().toString() ); //quantity
		}
		
		res.add( "" );  
		res.add( getStateCode(ll) ); //state
		res.add( "" ); 
		res.add( "" );
		
		String logisticClass;
		// Uses the shipping code of the first shipping detail as the logistic class, or leaves it
		// empty when there is no setting or no details.
		if ( null == shippingSetting || shippingSetting.getDetails() == null || shippingSetting.getDetails().isEmpty()){
			logisticClass = "";
		} else {
			logisticClass = shippingSetting.getDetails().get( 0 ).getShipping_code();
		}
		res.add( logisticClass ); 
		res.add( "" ); 
		res.add( "" ); 
		res.add( "" ); 
		// "delete".toUpperCase() yields "DELETE" and "update".toUpperCase() yields "UPDATE".
		res.add( ( listing.getAction().equals( "close" ) || listing.getAction().equals("delete") ) ? "delete".toUpperCase() : "update".toUpperCase() ); // action 
		res.add( "" );
		res.add( "" );
		res.add( "" );
		res.add( "" );		
		return res;	
	}


	/**
	 * Twelve columns, matched in order by getProductImportCsvRow; brandDescription is sent empty.
	 */
	protected List<String> getProductImportCsvHeaders() {
		return Arrays.asList(
				"category",
				"shop_sku",
				"articleShortTitle",
				"barcode",
				"articleLongDescription",
				"brandKey",
				"brandDescription",
				"ProductImage-1",
				"ProductImage-2",
				"ProductImage-3",
				"ProductImage-4",
				"ProductImage-5"
				);
	}

	/**
	 * Strips HTML from the product's title and description in place before checking them, so the
	 * later CSV row sends the stripped text. Any error is prefixed with a sentence saying the
	 * product does not exist and cannot be created.
	 */
	protected Optional<String> validateForSetProducts(ListingBundle listingBundle ) {
		Listing listing = listingBundle.getListing();
		Product product = listingBundle.getProduct();
		List<String> errorMessages = new ArrayList<String>();
		if ( product.getEan().isEmpty() && product.getIsbn().isEmpty() ){
			errorMessages.add("product EAN or ISBN is required");
		}
		if ( product.getBrand().isEmpty()){
			errorMessages.add("product brand is required");
		}
		
		product.setTitle(MpUtils.stripHtml( product.getTitle(), true));
		if (product.getTitle().isEmpty()){
			errorMessages.add("product title is required");
		}
		if (product.getSku().isEmpty()){
			errorMessages.add("product SKU is required");
		}
		// The first image must be non-blank and must not contain "no_image" or "noimage" in any
		// letter case.
		if (product.getUrl_image1().trim().isEmpty()
				|| product.getUrl_image1().toLowerCase().contains("no_image")
				|| product.getUrl_image1().toLowerCase().contains("noimage")){
			errorMessages.add("product image is required");
		}
		
		product.setDescription(MpUtils.stripHtml( product.getDescription(), true));
		// An empty description is replaced by the title. The 20-character check below then applies
		// to the result, so a 15-character title still fails.
		if(product.getDescription().length() < 20 && product.getDescription().length() == 0 && product.getDescription().length() == 0){
			product.setDescription(product.getTitle());
		}
		if (product.getDescription().length() < 20){
			errorMessages.add("product description is too short");
		}
		// The listing's channel category must be longer than two characters; "ab" fails and "abc"
		// passes.
		if ( listing.getChannel_category().length() <= 2 ){
			errorMessages.add("channel category lenght must be > 2");
		}
		if(errorMessages.size() > 0){
			String errorMessage = "The product does not exist. Unable to try creation beacause:\n" + Joiner.on("\n").join(errorMessages);
		    return Optional.of(errorMessage);					
		}
		return Optional.empty();
	}


	/**
	 * Takes the category and shop SKU from the listing, and the rest from the product.
	 */
	protected List<String> getProductImportCsvRow(ListingBundle listingBundle){
		Product product = listingBundle.getProduct();
		Listing listing = listingBundle.getListing();
        // Get info
        String product_category   = listing.getChannel_category(); //from listing
        String shop_sku   = listing.getSku();
        String gtin_EAN13 = product.getEan();  //product identifier
        // The brand is lowercased, for example "Brand" becomes "brand".
        String feature_06575_brand = product.getBrand().toLowerCase();

        return Arrays.asList(
        		product_category,
        		shop_sku,
        		product.getTitle(),
        		gtin_EAN13,
        		product.getDescription(),
        		feature_06575_brand,
        		"",
        		product.getUrl_image1(),
        		product.getUrl_image2(),
        		product.getUrl_image3(),
        		product.getUrl_image4(),
        		product.getUrl_image5());
	}
	
	
	/**
	 * Finds the listing by the report row's sku. getString throws if the field is absent, and an
	 * empty sku or unknown listing returns without change.
	 */
	protected void mapTransformationError(final Map<String, ListingBundle> listingBundleDictionary, 
			final JSONObject mpResponseRow) {
		String sku = mpResponseRow.getString("sku");
		if(Strings.isNullOrEmpty(sku)){
			// Unsupported connector response
			return;
		}
		//retrieve listingbundle
		ListingBundle listingBundle = listingBundleDictionary.get(sku.toString());
		if(listingBundle==null){
			return;
		}
		Listing listing = listingBundle.getListing();
		String errors = mpResponseRow.optString("errors");
		String warnings = mpResponseRow.optString("warnings");
		if (errors.length() > 0){
	          // the error text may start with a code followed by '|'
	          String messageCode ="";
	          try{ 
	              // An error text starting with a digit and containing '|' yields the text before
	              // the first '|' as its code: "2001|Invalid value" gives "2001". Other texts get
	              // an empty code.
	              if(errors.matches("^\\d.*\\|.*")) {
	                  messageCode = errors.substring(0, errors.indexOf('|'));
	              }
	          }catch(RuntimeException e){}
	          listing.setMessage_code(messageCode);
	          listing.setMessage_content("Errors on product creation: " + errors);
	          // Errors finish the listing as done and set product_created to 0 when driver data is
	          // an ObjectNode. A warning only replaces the message content and leaves the status
	          // untouched.
	          listing.setStatus("done");
	          
				if (listing.getDriver_data() instanceof ObjectNode){
					ObjectNode dd = ObjectNode.class.cast(listing.getDriver_data());
					dd.put("product_created", 0);
				}
	      }else if (warnings.length() > 0){
	    	  listing.setMessage_content( warnings );
	      }
	}

	
	/**
	 * A row whose sku is missing or unknown is ignored. A matched listing is marked done with an
	 * info message.
	 */
	protected void mapTransformationFile(final Map<String, ListingBundle> listingBundleDictionary, final JSONObject mpResponseRow) {
		//retrieve listingbundle
		ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.optString("sku",""));
		if(listingBundle==null){
			return;
		}
		Listing listing = listingBundle.getListing();
		listing.setMessage_class( "info" );
		listing.setMessage_code("");
		listing.setMessage_content("Product info sent to marketplace");
		listing.setStatus("done");
	}




	/**
	 * Pages through order-related inbox threads, newest update first, fetching each thread in full
	 * and turning each of its messages into an unread, answerable shop message.
	 */
	public List<Shop_message> getMessages( final SystemBundle systemBundle, Date fromDate, Date toDate) {
		List<Shop_message> ret = new ArrayList<>();
		try{
			// GET inbox/threads?entity_type={entity_type}&sort=date,DESC
			JSONObject params = new JSONObject();
			params.put("limit", "1");
			params.put("entity_type", "MMP_ORDER");
			params.put("sort", "date,DESC");
			String next_page_token = "";
			//request all threads, page by page
			do {
				// The same params object is reused, so each page overwrites page_token with the
				// latest token. The first request carries none.
				if (!Strings.isNullOrEmpty(next_page_token))
					params.put("page_token", next_page_token);
				JSONObject response = this.getMiraklRestService().rest("inbox/threads",params);
				JSONArray data = response.getJSONArray("data");
				next_page_token = response.optString("next_page_token", "");
				for (int i=0;i < data.length(); i++) {
					JSONObject thread = data.optJSONObject(i);
					System.out.println(thread);
					String id = thread.getString("id");
					Date date_updated = MpUtils.string2Date(thread.getString("date_updated".toString()));
					// Threads arrive sorted by date descending, so the first one updated before
					// fromDate ends the scan. Clearing the token stops the do-while after this
					// page.
					if ( date_updated.before(fromDate) ){
						next_page_token = "";
						break;
					}
						
					//request single thread
					JSONObject responseThread = this.getMiraklRestService().rest("inbox/threads/"+id);
					//	entities: the entities related to the thread
					String order_id ="";
					JSONArray entities = responseThread.optJSONArray("entities");
					// The order code comes from the first related entity of type MMP_ORDER; if
					// none matches, the order code is left unset.
					for( int j=0; j < entities.length(); j++ ){
						JSONObject e = entities.optJSONObject(j);
						if ( e.optString("type","").equals( "MMP_ORDER" ) ){
							order_id = e.optString("id");
							break;
						}
					}
					//	messages: the thread's messages
					JSONArray messages = responseThread.getJSONArray("messages");
					for (int j=0;j < messages.length(); j++) {
						JSONObject mpMessage = messages.getJSONObject(j);
						//mapping object message
						Shop_message srMessage = new Shop_message();
						srMessage.setMessage_id( mpMessage.get("id").toString() );
						srMessage.setMessage_date(MpUtils.string2Date(mpMessage.getString("date_created")));
						srMessage.setMessage( mpMessage.optString("body") );
						srMessage.setSubject( "" );
						srMessage.setFrom_name( mpMessage.optJSONObject("from").optString("display_name") );
						// The recipient name is taken from the first entry of the message's to
						// array.
						srMessage.setTo_name( mpMessage.optJSONArray("to").optJSONObject(0).optString("display_name") );
						if (!Strings.isNullOrEmpty(order_id))
							srMessage.setOrder_code(order_id);
						srMessage.setIs_read(0);
						srMessage.setIs_response_allowed(1);	//response allowed
						JSONObject message_info = new JSONObject();
						// An empty JSONObject is stored, so message_info is "{}".
						srMessage.setMessage_info(message_info.toString(4));
						//add message to ret
						ret.add(srMessage);
					}
				}
			} while (!Strings.isNullOrEmpty(next_page_token));			
			return ret;
		}catch(ApiHttpError ex){
			// HTTP errors are logged with their formatted message before being wrapped. Every
			// other exception is wrapped with the same MP_SYS_ERROR code and the class and method
			// name.
			getDriverLogger().get().error("ApiHttpError error during getMessages: {}",ex.getSrHttpError().printAsHttpErrorMessage());
			throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName()+".getMessages", ex);
		}catch(Exception ex){
			throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName()+".getMessages", ex);
		}
	}

	/**
	 * Static flag that declares the category-fetch method above as supported.
	 */
	public static boolean isGetChannelCategoriesSupported() {
		return true;
	}



}
