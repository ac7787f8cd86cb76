/*
 * Connects the shared Mirakl offer driver to ePRICE, picking the preprod or production host from
 * the credential context, and adds product creation. When an offer report says a product does not
 * exist, that listing is set to waiting and posted as a product CSV import. The import id is kept
 * in the system bundle's async session data under productsImportId. While that key is present,
 * setListingsActions reads the product import report instead of sending offers, and it clears the
 * key once the import is COMPLETE. Products with missing data are marked fatal and done before
 * upload. Offers are sent as a semicolon-separated CSV to offers/imports.
 */
package com.veldeza.marketplace.eprice;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.mirakl.MiraklCommonDriver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpriceDriver extends MiraklCommonDriver 
{		
	private static final Logger logger = LoggerFactory.getLogger(EpriceDriver.class);	
    
	/**
	 * Message code that readProductsReport sets when the new-product report's feedback says the
	 * data is correct or the product is already present.
	 */
	public static String EPRICE_LISTING_WARNING_TO_CREATE = "EP01";
	
	/**
	 * Only the exact context "sandbox" selects the preprod host; every other context value selects
	 * production.
	 */
	private static final Function<Credential, String> apiServerFunction =
			credential -> credential.getContext().equals("sandbox") ? "https://preprod-marketplace.eprice.it" : "https://marketplace.eprice.it";
	
	//	dev server: 		https://preprod-marketplace.eprice.it
	//	production server: 	https://marketplace.eprice.it
	public EpriceDriver(CredentialBundle credentialBundle) throws Exception 
	{
		super(credentialBundle, getApiServerFunction("ePRICEIT",apiServerFunction));
	}

	/**
	 * The sandbox and production search prefixes differ in path form ("search/qs=" versus
	 * "sa/?qs="), so the two cannot share one string.
	 */
	protected String getBaseListingUrl() {
		if (credentialBundle.credential.getContext().equals("sandbox"))
			return "https://www.eprice.it/search/qs=";
		
		return "https://www.eprice.it/sa/?qs=";
	}

	/**
	 * Always true; readListingsReport relies on this by answering a "product does not exist" offer
	 * error with a product creation attempt.
	 */
	public static Boolean isCreateProductOnOfferErrorSupported() throws Exception
	{
		return true;
	}

	/**
	 * Twenty allowed values: -2 through 15, then 20 and 30. Arrays.asList returns a fixed-size
	 * list backed by the array.
	 */
	public List<Integer> getDeliveryDays() throws Exception
	{
		Integer[] days = new Integer[] {-2,-1,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,20,30};
		return Arrays.asList(days);
	}
	
	@Override
	protected ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle, Date timeout) throws Exception 
	{
		// Empty session data is replaced by "{}" so the key check below can run; any non-empty
		// value must be valid JSON or the constructor throws.
		JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData().isEmpty() ? "{}" : systemBundle.getAsyncSessionData());
		// Routes between the two phases. With no pending product import, offers go through the
		// parent flow. With one pending, the import is polled, and listingsBundle comes back only
		// once the import is COMPLETE; until then an empty bundle is returned.
		if (!asyncSessionData.has("productsImportId"))
			return super.setListingsActions(systemBundle, listingsBundle, timeout);		
		else				
			return readProductsReport(systemBundle, listingsBundle);		
	}
	
	@Override
	protected ListingsBundle readListingsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {

		ListingsBundle intermediate = super.readListingsReport(systemBundle, listingsBundle);
		
		ListingsBundle ret = new ListingsBundle();		
		ret.setListingBundles(new ArrayList<ListingBundle>());		
		
		ListingsBundle notExistingProducts = new ListingsBundle();
		notExistingProducts.setListingBundles(new ArrayList<ListingBundle>());
		
		// look for "The product does not exist" ( === fatal ) and try to insert the product
		for (ListingBundle listingBundle : intermediate.getListingBundles())
		{
			Listing listing = listingBundle.getListing();
			// Stays false when driver_data is absent, is not JSON or lacks product_created,
			// because the empty catch swallows every such failure. Once getProductsImportId has
			// stored product_created=1, a repeated "does not exist" stays in ret, so creation is
			// tried only once per listing.
			Boolean already_created = false;
			try
			{
				JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
				already_created = driver_data.getInt("product_created") == 1; 
			}
			catch(Exception e) {}
			// All four conditions must hold. Example: class "fatal", content "the product does not
			// exist" (any case), EAN "8001234567890" and no earlier creation means the listing is
			// moved to the creation batch. An ISBN-only product, with an empty EAN, is kept in
			// ret.
			if (listing.getMessage_class().equals("fatal") && listing.getMessage_content().equalsIgnoreCase("The product does not exist") && !listingBundle.getProduct().getEan().isEmpty() && !already_created) {					
				listing.setStatus("waiting");
				notExistingProducts.getListingBundles().add(listingBundle);
			}
			else
				ret.getListingBundles().add(listingBundle);					
		}
		
		// These listings are left out of ret. uploadProducts changes them in place (message,
		// status, driver_data) and may store productsImportId; the bundle it returns is discarded
		// here.
		if (!notExistingProducts.getListingBundles().isEmpty())
		{
			uploadProducts(systemBundle, notExistingProducts);
		}
		
		return ret;		
	}	
	
	public ListingsBundle uploadProducts(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception 
	{
		// Only the asynchronous mode with a system bundle is handled; any other call ends in an
		// MP_APP_ERROR.
		if (asyncMode && systemBundle != null)
		{
			ListingsBundle ret = new ListingsBundle();
			ret.setListingBundles(new ArrayList<ListingBundle>());
			ret.setIs_for_channel_only(true);
			
			try {
				// Existing session data means an import is already pending, so this call only
				// polls it. The listings are updated in place and the empty channel-only bundle is
				// returned.
				if (!systemBundle.getAsyncSessionData().isEmpty())
				{
					readProductsReport(systemBundle, listingsBundle);
					return ret;
				}
				
				// avoid listings with not valid data => message code asap
				ret = avoidFatalOnSetProducts(listingsBundle, true);
			
				// When every listing failed validation there is nothing to post, and no import id
				// is stored.
				if (listingsBundle.getListingBundles().isEmpty())
					return ret;
				
				try 
				{
					// Storing productsImportId is what routes the next setListingsActions call to
					// readProductsReport. Before returning, getProductsImportId marks the posted
					// listings done with product_created=1.
					systemBundle.setAsyncSessionData(new JSONObject().put("productsImportId", getProductsImportId(listingsBundle)).toString());
					return ret;
				}
				catch (MarketplaceException me) 
				{
					String message_content = me.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(me);
					String message_class;
					// The 403 message built in getProductsImportId contains this text; matching it
					// marks the listings fatal, while any other marketplace failure marks them
					// error.
					if (me.getOriginalMessage().contains("Veldeza tried to create products but the user is not authorized on ePrice to create them"))
						message_class = "fatal";					
					else
						message_class = "error";										
					for (ListingBundle lb : listingsBundle.getListingBundles())
					{
						lb.getListing().setMessage_class(message_class);
						lb.getListing().setMessage_content(message_content);
					}						
					return ret;
				}
				catch (Exception e) 
				{
					// Non-marketplace failures from building or posting the CSV also mark every
					// remaining listing as error, and ret is still returned.
					String message_content = Throwables.getStackTraceAsString(e);						
					for (ListingBundle lb : listingsBundle.getListingBundles())
					{
						lb.getListing().setMessage_class("error");
						lb.getListing().setMessage_content(message_content);
					}									
					return ret;					
				}
			}			
			catch (RuntimeException ex) {
				// Reached by runtime failures from polling or validation, which the inner catches
				// do not cover.
				throw new MarketplaceException("MP_SYS_ERROR", "EpriceDriver.uploadProducts", ex);
			}			
		}		
		else
			throw new MarketplaceException("MP_APP_ERROR", "EpriceDriver.setListingsActions", "Synchronous call not supported");
	}	
	
	protected ListingsBundle readProductsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception 
	{
		ListingsBundle ret = new ListingsBundle(); 
		ret.setListingBundles(new ArrayList<ListingBundle>());
		
		try 
		{		
			//  get importId from asyncSessionData			
			JSONObject asyncSessionData;
			try
			{
				// A parse failure is rethrown with the raw value and its length, then handled by
				// the outer catch.
				asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());					
			}
			catch (RuntimeException re) {
				throw new RuntimeException("Unable to read systemBundle.asyncSessionData: [" + systemBundle.getAsyncSessionData() + "][" + systemBundle.getAsyncSessionData().length() + "]", re);
			}
			
			// get throws when the key is absent, so this method needs a pending import.
			String importId = asyncSessionData.get("productsImportId").toString();
				
			//  /products/imports/{importId}
			JSONObject response = getMiraklRestService().rest("products/imports/" + importId);
			 
	        // A missing status or a FAILED status is reported through the inherited exception
	        // helper with the full response.
	        if (!response.has("import_status"))
	        	exception("MP_SYS_ERROR", "readProductsReport", "No status in response check: " + response.toString());	
	        
	        // if (FAILED) error
	        if (response.getString("import_status").equalsIgnoreCase("FAILED"))
	        	exception("MP_SYS_ERROR", "readProductsReport", "Failed: " + response.toString());	        
	        
	        // if not COMPLETE return nothing
	        if (!response.getString("import_status").equalsIgnoreCase("COMPLETE"))
	        	return ret;	        	
	    			
	    	// Report rows are matched through item_sku, which getProductsImportId fills from the
	    	// product SKU. With duplicate SKUs the later bundle replaces the earlier one, and only
	    	// it receives report rows.
	    	HashMap<String, ListingBundle> listingBundleDictionary = new HashMap<>();	        
	        for (ListingBundle listingBundle : listingsBundle.getListingBundles()) 
	        {
	        	listingBundleDictionary.put(listingBundle.getProduct().getSku(), listingBundle);
	        	
	        	// default outcome, overwritten by the reports below
	        	Listing listing = listingBundle.getListing();
	        	// Every listing starts as done, fatal, "Creation unknown error". The reports below
	        	// only replace the content, or set the EP01 code, so a listing with no report row
	        	// keeps this outcome. product_created=1 stops readListingsReport from retrying the
	        	// creation.
	        	listingBundle.getListing().setStatus("done");
                listing.setMessage_code(EpriceDriver.MP_LISTING_ERROR_POST_SEND);
                listing.setMessage_class("fatal");        			
                listing.setMessage_content("Creation unknown error");	
                
                // returned as default (put 1)
            	JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
            	driver_data.put("product_created", 1);
        		listing.setDriver_data(driver_data.toString());    
        		
	        }
	        
	        //  - if has wrong_data_report 
	        if (response.getBoolean("has_transformation_error_report"))
	        {
				String csv = getMiraklRestService().restGetCSVReport("products/imports/" + importId + "/transformation_error_report");
				JSONArray mpResponseRows = this.csv2json(csv.toString());
				
				for (int i = 0; i < mpResponseRows.length(); i++)
				{					
					JSONObject mpResponseRow = mpResponseRows.getJSONObject(i);
					ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.get("item_sku").toString());
					if (listingBundle != null)
					{						
						Listing listing = listingBundle.getListing();
						
						// Errors win over warnings. When both are empty, the content set earlier
						// is kept.
						if (!mpResponseRow.get("errors").toString().isEmpty())
							listing.setMessage_content(mpResponseRow.getString("errors"));
						else if (!mpResponseRow.get("warnings").toString().isEmpty())		
							listing.setMessage_content(mpResponseRow.getString("warnings"));
					}
				}
	        }
	         
	        //  - if has errors_report
	        if (response.getBoolean("has_error_report"))
	        {
				String csv = getMiraklRestService().restGetCSVReport("products/imports/" + importId + "/error_report");
				JSONArray mpResponseRows = this.csv2json(csv.toString());
				
				for (int i = 0; i < mpResponseRows.length(); i++)
				{					
					JSONObject mpResponseRow = mpResponseRows.getJSONObject(i);
					ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.get("item_sku").toString());
					if (listingBundle != null)
					{
						Listing listing = listingBundle.getListing();												
						// Only a non-empty error-message replaces the content. The reports are
						// applied in order (transformation, error, new product), so a later report
						// overwrites an earlier one for the same SKU.
						if (!MpUtils.getStringIfSet(mpResponseRow, "error-message").isEmpty())
						{
                            listing.setMessage_content(mpResponseRow.get("error-message").toString());
						}									
					}
				}						        	
	        }
	        
	        //  - if new products report
	        if (response.getBoolean("has_new_product_report"))
	        {
				String csv = getMiraklRestService().restGetCSVReport("products/imports/" + importId + "/new_product_report");
				JSONArray mpResponseRows = this.csv2json(csv.toString());
				
				for (int i = 0; i < mpResponseRows.length(); i++)
				{				
					JSONObject mpResponseRow = mpResponseRows.getJSONObject(i);
					
					ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.get("item_sku").toString());	
					if (listingBundle != null)
					{
						Listing listing = listingBundle.getListing();
						// The Italian feedback is matched case-insensitively. "Dati corretti" or
						// "prodotto già presente" sets EP01, but the message class stays fatal.
						String feedback = MpUtils.getStringIfSet(mpResponseRow, "Feedback_prodotto"); 								
						listing.setMessage_content("Creation response: " + feedback + " - " + MpUtils.getStringIfSet(mpResponseRow, "Azioni"));
						if (feedback.toLowerCase().contains("dati corretti") || feedback.toLowerCase().contains("prodotto gi\u00e0 presente"))
						{	
							listing.setMessage_code(EPRICE_LISTING_WARNING_TO_CREATE);
						}						
					}
				}			
	        }        	        
	        
	      	// The input bundle, changed in place, is what is returned once the import is complete.
	      	ret = listingsBundle;
	        	      
	      	// Clearing the session data ends the cycle, so the next setListingsActions call sends
	      	// offers again.
	      	systemBundle.setAsyncSessionData("");
		} 		
		catch (Exception ex) 
		{
			// Every failure, including the rethrown parse error, goes through the exception
			// helper, and the session data is not cleared then.
			exception("MP_SYS_ERROR", "readProductsReport", ex);
		}	
		return ret;
	}
	
	/**
	 * Collects every problem of a listing into one message rather than stopping at the first one.
	 * Listings with any problem are marked fatal and done.
	 */
	protected ListingsBundle avoidFatalOnSetProducts(ListingsBundle listingsBundle, Boolean removeFromSource) throws Exception 
	{
		ListingsBundle ret = new ListingsBundle();
		ret.setListingBundles(new ArrayList<ListingBundle>());
		ret.setIs_for_channel_only(true);
		
		// look for very fatal and return it
		Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext()) 	                	
		{	
        	ListingBundle listingBundle = iter.next();
			
        	Listing listing = listingBundle.getListing();
    		Product product = listingBundle.getProduct();
    		listingBundle.getShop_category_map();
			String errorMessage = "";
				    								
    		if (product.getEan().isEmpty() && product.getIsbn().isEmpty())					
    			errorMessage += "product EAN or ISBN is required\n";
    		
    		if (product.getMpn().isEmpty())
    			errorMessage += "product MPN is required\n";
    		
    		if (product.getBrand().isEmpty())
    			errorMessage += "product brand is required\n";
    		
    		// remove HTML
    		product.setTitle(MpUtils.stripHtml(product.getTitle(), true));
    		
    		if (product.getTitle().isEmpty())
    			errorMessage += "product title is required\n";
    		
    		if (product.getSku().isEmpty())
    			errorMessage += "product SKU is required\n";
    		
    		// Blank URLs fail, and so do URLs containing "no_image" or "noimage" in any case; for
    		// example ".../NoImage.jpg" fails.
    		if (product.getUrl_image1().trim().isEmpty() || product.getUrl_image1().toLowerCase().contains("no_image") || product.getUrl_image1().toLowerCase().contains("noimage"))
    			errorMessage += "product image is required\n";				    		 
    		
    		// remove HTML
    		product.setDescription(MpUtils.stripHtml(product.getDescription(), true));
    		
    		// Measured after stripping: a 19-character description fails, a 20-character one
    		// passes.
    		if (product.getDescription().length() < 20)
    			errorMessage += "product description is too short\n";
    						
			// A category of two characters or fewer is treated as unmapped, and a help link
			// wrapped in the inherited placeholders is appended.
			if (listing.getChannel_category().length() <= 2)
			{								                    									                    									
				errorMessage += "channel category have to be choosen in the new SYS tree\n";
				errorMessage += helpOnlineLinkPlaceholderBegin + "guida-linea-veldeza/configurazione-eprice-con-veldeza/#mappa-categorie" + helpOnlineLinkPlaceholderEnd;				
			}		
						    		
    		// Only an exact 0.0 counts as missing.
    		if (product.getVat_perc().equals(0D))
    			errorMessage += "product VAT is required\n";
    		
    		if (product.getWeight().equals(0D))    		
    			errorMessage += "product weight is required\n";    		
				
    		// The unit passes when it is empty or starts with K, k, G or g; for example "kg" and
    		// "gr" pass, "lb" fails. getProductsImportId treats an empty unit as kilograms.
    		if (!product.getWeight_um().isEmpty() && 
    				(!product.getWeight_um().substring(0,1).equalsIgnoreCase("K") && !product.getWeight_um().substring(0,1).equalsIgnoreCase("g")))
    			errorMessage += "product UM is unknown\n";
				
    		// Compared case-insensitively with the channel language; for example "IT" matches
    		// "it".
    		if (!product.getLang().equalsIgnoreCase(credentialBundle.getChannel().getLang()))
    			errorMessage += "product language not admitted (" + product.getLang() + " / " + credentialBundle.getChannel().getLang() + ")\n";
    		
    		if (!errorMessage.isEmpty())				
	    	{
    			// The prefix keeps the offer error wording, but readListingsReport compares the
    			// whole content, so this longer message never starts a creation again.
    			errorMessage = "The product does not exist. Unable to try creation beacause:\n" + errorMessage;
    			
        		listing.setMessage_class("fatal");						
        		listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
        		listing.setMessage_content(errorMessage);
								        		
        		// Marking the listing done makes getListingsActionsImportId skip it.
        		listing.setStatus("done");
        		
        		ret.getListingBundles().add(listingBundle);
        		
        		if (removeFromSource)
        			iter.remove();
	    	}
		}
		
		return ret;
	}
	
	@Override
	protected String avoidFatalOnSetListing(Listing listing, Product product) 
	{
		// For close and delete, the condition check is skipped, because those offers are being
		// withdrawn.
		String errorMessage = super.avoidFatalOnSetListing(listing, product);

		if (listing.getAction().equals("close"))
			return errorMessage;

		if (listing.getAction().equals("delete"))
			return errorMessage;
		
		// An empty condition, "new" and "none" are accepted, with case-sensitive comparison;
		// "used" or "New" adds the error.
		if (Strings.isNullOrEmpty(product.getCondition_code()) == false && !"new".equals(product.getCondition_code()) && !"none".equals(product.getCondition_code()))			
			errorMessage += "product condition not valid (" + product.getCondition_code() + "). Only new product offers can be published to ePRICE\n";
		
		return errorMessage;
	}
	
	protected String getProductsImportId(ListingsBundle listingsBundle) throws MarketplaceException 
	{		
		String ret = "";
		
		try 
		{					
			//	Create products
			StringBuilder csv = new StringBuilder();
			// Fifteen quoted, semicolon-separated columns. Each row appends its fields in this
			// order, with the weight in grams and the unit always "g".
			csv.append("\"external_product_id_type\";\"external_product_id\";\"part_number\";\"manufacturer\";\"item_name\";\"item_sku\";\"main_image_url\";\"other_image_url1\";\"other_image_url2\";\"product_description\";\"recommended_browse_nodes\";\"VAT\";\"website_shipping_weight\";\"website_shipping_weight_unit_of_measure\";\"bullet_point\"\n");				
			for (ListingBundle listingBundle : listingsBundle.getListingBundles())
			{					
				Listing listing = listingBundle.getListing(); 
		        Product product = listingBundle.getProduct();
				
		        StringBuilder csvRow = new StringBuilder();				
				
				// The type column is always "EAN", even when the ISBN value is sent; both values
				// are padded by MpUtils.padEAN.
				csvAppend(csvRow, "EAN");				
				
				// ISBN wins over EAN when it is set and the inherited productIdType is empty or
				// "isbn".
				if (!product.getIsbn().isEmpty() && (productIdType.equals("") || productIdType.equals("isbn")))					
					csvAppend(csvRow, MpUtils.padEAN(product.getIsbn()));				
				else					
					csvAppend(csvRow, MpUtils.padEAN(product.getEan()));				
				csvAppend(csvRow, product.getMpn());
				csvAppend(csvRow, product.getBrand());
				csvAppend(csvRow, product.getTitle());
				csvAppend(csvRow, product.getSku());
				csvAppend(csvRow, product.getUrl_image1());
				csvAppend(csvRow, product.getUrl_image2());
				csvAppend(csvRow, product.getUrl_image3());
				
				// Descriptions are cut to their first 2000 characters.
				if (product.getDescription().length() > 2000)
					csvAppend(csvRow, product.getDescription().substring(0, 2000));
				else
					csvAppend(csvRow, product.getDescription());
				
				csvAppend(csvRow, listing.getChannel_category());
				// VAT is taken from the listing and truncated: 22.9 becomes "22".
				csvAppend(csvRow, Integer.valueOf(listing.getVat_perc().intValue()).toString());
				
				// weight is always sent in grams
				if (!product.getWeight_um().isEmpty() && !product.getWeight_um().substring(0,1).equalsIgnoreCase("K"))
				{					
					// Gram units are rounded as they are: 250.4 becomes "250". An empty unit, or
					// one starting with K, is multiplied by 1000: 1.2345 becomes "1235".
					// Validation only lets K or g units reach here.
					if (product.getWeight_um().substring(0,1).equalsIgnoreCase("g"))
						csvAppend(csvRow, Long.valueOf(Math.round(product.getWeight().doubleValue())).toString());
				}
				else					
					csvAppend(csvRow, Long.valueOf(Math.round(product.getWeight().doubleValue() * 1000)).toString());
				
				csvAppend(csvRow, "g");	
				
		        String bulletPoint = "";
		        
				// Each attribute becomes "name: value<BR>"; for example, two attributes give
				// "Colore: Rosso<BR>Taglia: M<BR>".
				if (product.getAttributes() != null && product.getAttributes().has("attributes"))
				{							
					JSONArray attributes = new JSONObject(product.getAttributes().toString()).getJSONArray("attributes");							
					for (int i = 0; i < attributes.length(); i++)
					{
						JSONObject attribute = attributes.getJSONObject(i);																
						
						bulletPoint += attribute.getString("name") + ": " + attribute.getString("value") + "<BR>";
	
					}											
				}
				// The last field receives the extra "\n" argument, so csv.append below adds no
				// separator of its own.
				csvAppend(csvRow, bulletPoint, "\n");
				
				csv.append(csvRow);
			}
	       
			try
			{
		        JSONObject response = getMiraklRestService().restPostCsv("products/imports", csv.toString());
				
		        // response
		        if (!response.has("import_id"))
		        	throw new MarketplaceException("MP_SYS_ERROR", "EpriceDriver.getProductsImportId", "No import_id in response");
		        
		        ret = response.get("import_id").toString();							
			}
			catch (MarketplaceException me) 
			{
				// Only a 403 Forbidden is converted. Any other MarketplaceException is passed on
				// unchanged, so no listing is marked done.
				if (me.getOriginalMessage().contains("Forbidden") && me.getOriginalMessage().contains("403"))
				{
					try 
					{
						// keep a copy of the rejected import file
						Path tempFile = Files.createTempFile("EpriceDriver_products_imports_" + this.credentialBundle.getCredential().getCompany() + "_on403_", ".csv");
						Files.write(tempFile, csv.toString().getBytes());														
					}
					catch (Exception e) { logger.error("Exception while writing Eprice product import file on 403", e);}

					String message = "Veldeza tried to create products but the user is not authorized on ePrice to create them. " +
							"Contact ePrice to be authorized to do it";
					// The original exception is kept as the cause of the new MP_APP_ERROR.
					throw new MarketplaceException("MP_APP_ERROR", "EpriceDriver.getProductsImportId", message, me);
				}
				throw me;
			}
	        
	        //	Save driver_data asap
			for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
				// driver_data is replaced rather than merged. product_report holds the import id,
				// and status done keeps these listings out of the offer CSV.
				JSONObject driver_data = new JSONObject();
				driver_data.put("product_report", ret);
				driver_data.put("product_created", 1);// returned as default

				listingBundle.getListing().setDriver_data(driver_data.toString());
				listingBundle.getListing().setStatus("done");
			}
			
		}		
		catch (MarketplaceException ex) 
		{
			// Rethrown unchanged so that the 403 translation and other marketplace errors are not
			// wrapped again as MP_SYS_ERROR.
			throw ex;
		}		
		catch (RuntimeException ex) {
			throw new MarketplaceException("MP_SYS_ERROR", "EpriceDriver.getProductsImportId", ex);
		} catch (MalformedURLException ex) {
			throw new MarketplaceException("MP_SYS_ERROR", "EpriceDriver.getProductsImportId", ex);
		} catch (IOException ex) {
			throw new MarketplaceException("MP_SYS_ERROR", "EpriceDriver.getProductsImportId", ex);
		}
		return ret;
	}
	
	protected String getListingsActionsImportId(ListingsBundle listingsBundle) throws Exception 
	{		
		String ret = "";
		
		try 
		{					
			//	Create offers
			StringBuilder csv = new StringBuilder();
			// Nine columns. A row matches the header only when the product has at least one
			// identifier below.
			csv.append("\"sku\";\"product-id\";\"product-id-type\";\"price\";\"quantity\";\"state\";\"fulfillment-latency\";\"logistic-class\";\"update-delete\"\n");			
			
			for (ListingBundle listingBundle : listingsBundle.getListingBundles()) 
			{
				Listing listing = listingBundle.getListing();
				// Listings already done (invalid ones or product creations) are skipped here and
				// in the batch-id loop.
				if (listing.getStatus().equals("done"))
					continue;
				
				Product product = listingBundle.getProduct();
				ShippingSetting shippingSetting = listingBundle.getShippingSetting();
				setListingUrl(listingBundle);
	
		        StringBuilder csvRow = new StringBuilder();
		        
		        csvAppend(csvRow, listing.getSku());		        
		        
		        // Identifier priority is EAN, then MPN, then ISBN, then SKU. This differs from the
		        // product CSV, where ISBN can win over EAN.
		        if (!product.getEan().isEmpty())
		        {
		        	csvAppend(csvRow, product.getEan());		        	
		        	csvAppend(csvRow, "EAN");	        
		        }
		        else if (!product.getMpn().isEmpty())
		        {
		        	csvAppend(csvRow, product.getMpn());	        
		        	csvAppend(csvRow, "MPN");		        	
		        }		        
		        else if (!product.getIsbn().isEmpty())		        
		        {
		        	csvAppend(csvRow, product.getIsbn());		        	
		        	csvAppend(csvRow, "ISBN");		        	
		        }		        
		        else if (!product.getSku().isEmpty())
		        {
		        	csvAppend(csvRow, product.getSku());		        
		        	csvAppend(csvRow, "SKU");		        
		        }
		        
		        ListingToBePublished ll = new ListingToBePublished(listing, product);
		        
		        csvAppend(csvRow, listing.getPrice().toString());
		        
		        // Close and delete send quantity "0" and an update-delete value of "delete"; every
		        // other action sends the stock and "update".
		        csvAppend(csvRow, (listing.getAction().equals("close") || listing.getAction().equals("delete") ? "0" : listing.getQuantity().toString()));
		        
		        csvAppend(csvRow, this.getStateCode(ll));
		        
		        csvAppend(csvRow, listing.getDelivery_days().toString());		        
		        
		        if (null != shippingSetting) {
					if (null != shippingSetting.getDetails()) {
						// only the first shipping detail is used
						if (!shippingSetting.getDetails().isEmpty()) {
							ShippingSettingDetail shippingSettingDetail = shippingSetting.getDetails().get(0);	
					
							csvAppend(csvRow, shippingSettingDetail.getShipping_code());
						} else {
							csvAppend(csvRow, "");
						}
					} else {
						csvAppend(csvRow, "");
					}
				} else {
					csvAppend(csvRow, "");
				}
		        csvAppend(csvRow, (listing.getAction().equals("close") || listing.getAction().equals("delete")) ? "delete" : "update");		        
		        
		        csv.append(csvRow).append("\n");		        		
		        
				saveListingPayloadRequest(listing, csvRow.toString());
			}
	        
	        JSONObject params = new JSONObject();
	        params.put("import_mode", "NORMAL");
	        JSONObject response = getMiraklRestService().restPostCsv("offers/imports", csv.toString(), params);
	        	        
	        // response
	        if (!response.has("import_id"))
	        	exception("MP_SYS_ERROR", "getListingsActionsImportId", "No import_id in response");
	        
	        ret = response.get("import_id").toString();							
	        
	        // set batch_id for log purpose
	        for (ListingBundle listingBundle : listingsBundle.getListingBundles()) 
			{
				Listing listing = listingBundle.getListing();
				if (listing.getStatus().equals("done"))
					continue;
				
			    // The batch id is recorded only on the listings sent in this import.
			    saveListingBatchId(listing, ret);				
			}
			
		}		 		
		catch (Exception ex) 
		{
			// Every failure, including a failure to post the CSV, is reported as MP_SYS_ERROR
			// through the inherited helper.
			exception("MP_SYS_ERROR", "getListingsActionsImportId", ex);
		}
		return ret;
	}
}
