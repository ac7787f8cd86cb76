package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.ShopCatalogChanges;
import com.veldeza.common.core.ListingActionUpdateBuilder;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.listing.UpdateListingAction;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * REST endpoints under /catalog for forcing listing updates on a shop catalog and for unlocking
 * products whose price is blocked by a catalog. Every failure is returned with HTTP 200 and the
 * error carried in the body.
 */
@RestController
@RequestMapping(value = "/catalog")
public class CatalogController {

	private final static Logger logger = LoggerFactory.getLogger(CatalogController.class.getName());
	
	@Autowired
	private SessionManager session;
	
	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	private WebCommonCore webCommonCore;
		
	@Autowired
	private Shop_catalogDAO shop_catalogDAO;
	
	@Autowired
	private ProductDAO productDAO;

	/**
	 * This rewrites the uploaded CSV into a UTF-8 temp file that the map reader can parse. The row
	 * delimiter comes from the profile, with \r\n as the default. The caller receives the temp
	 * file.
	 */
	private File normalizeCSVFile(ExportProfile profile, MultipartFile file) throws BaseException{
		//HERE WE CONVERT STRING(QUALIFIER) IN MULTI COLUMNS TO QUALIFIED STRINGS FOR SUPER CSV
		//e.g.
		//a,b,,d,,,f,g -> "a,b,""",d,""",f,g ->  "a","b","""","d","""","f","g"
		String line =null;
		// A non-empty custom row delimiter takes precedence over the profile's standard one.
		String rowDelimiter = profile.getCustomRowDelimiter() != null && !profile.getCustomRowDelimiter().equals("") ? profile.getCustomRowDelimiter() : profile.getRowDelimiter();
		if (rowDelimiter == null || "".equalsIgnoreCase(rowDelimiter)) { //row delimiter is mandatory, if not specified try with the default one
			rowDelimiter = "\r\n";
		} else{
			// The profile stores delimiters as escaped text, so the literal "\r\n" (backslash
			// letters) becomes a real CR LF here.
			rowDelimiter = rowDelimiter.replaceAll("\\\\n", "\n");
			rowDelimiter = rowDelimiter.replaceAll("\\\\r", "\r");
			rowDelimiter = rowDelimiter.replaceAll("\\\\t", "\t");
		}
		try( 
			InputStream is = file.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,Charset.forName("UTF8")));
			) {
			File normalized = File.createTempFile("normalized_map", ".csv");
			try(
				FileWriterWithEncoding fw = new FileWriterWithEncoding(normalized, Charset.forName("UTF8"));
				){
				while ((line = br.readLine()) != null) {
					// Empty lines are dropped and never written to the normalized file.
					if(line.equals("")){
						//JUST SKIP EMPTY LINES
						continue;
					} 
					// A line with no qualifier at all only needs padding.
					if(line.indexOf(profile.getTextQualifier())==-1){
						//HERE NO QUALIFIED STRING IN SAME COLUMN, WE JUST PAD THE TOKENS
						String[] tokens =line.split(profile.getCustomTextDelimiter());
						List<String> ts = new ArrayList<String>(Arrays.asList(tokens));
						// Missing trailing columns are padded with empty tokens until the row has
						// at least one token per profile field, because the map reader needs every
						// row to have as many columns as there are headers.
						while(ts.size()< profile.getFields().size()){
							//ADD EMPTY TO NORMALIZE ALL TOKENS!
							ts.add("");
						}
						fw.write(String.join(profile.getCustomTextDelimiter(), ts) + rowDelimiter);
					} else {
						String[] tokens =line.split(profile.getCustomTextDelimiter());
						int j = 0;
						for(String token:tokens){
							// Only tokens that contain the qualifier and are not fully enclosed by
							// it get their quotes doubled.
							if(token.indexOf(profile.getTextQualifier()) != -1 && (!token.startsWith(profile.getTextQualifier()) || !token.endsWith(profile.getTextQualifier()))){
								//HERE MUST START AND BEGIN WITH QUALIFIED STRING DELIMITER, UNLESS THEY ARE ALREADY ESCAPED WITH ""
								//NOT ENCLOSED STRINGS MUST ALSO HAVE " AT BEGIN AND END
								for (int i = token.length() - 1; i >= 0; i -= 1) {
									if(token.charAt(i) == '"'){
										if(i==0 || token.charAt(i-1) != '"'){
											token = new StringBuilder(token).insert(i, profile.getTextQualifier()).toString();
											tokens[j] = token; //REPLACE ELEMENT IN ARRAY!
										}
										// This extra decrement skips the character before the
										// quote, so a pair that is already doubled is treated as
										// escaped and left alone.
										i--; //DECREMENT I
									} 
								}
							}
							j++;
						}
						List<String> ts = new ArrayList<String>(Arrays.asList(tokens));
						while(ts.size()< profile.getFields().size()){
							//ADD EMPTY TO NORMALIZE ALL TOKENS!
							ts.add("");
						}
						//NOW TOKENS MUST BE NORMALIZED!
						fw.write(String.join(profile.getCustomTextDelimiter(), ts) + rowDelimiter);
					} 
				}
				fw.flush();
			}
			
			
			return normalized;
		} catch (IOException e) {
			// Any read or write failure is reported as a normalization error.
			throw new BaseException("IMPORT_CATEGORY_MAP_NORMALIZATION_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(),e);
		}
			
	}
	
   	/**
   	 * This parses the file into the map {"data": rows keyed by field header, "errors": translated
   	 * per-row messages}. A bad row is recorded in errors and parsing goes on.
   	 */
   	private Map<String,Object> readCategoryMapCSV(ExportProfile profile, File file) throws BaseException{
   		Map<String,Object> out = new HashMap<String,Object>();
   		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
   		List<String> errors = new ArrayList<String>();
   		out.put("data",data);
   		out.put("errors",errors);
		List<CellProcessor> processors = new ArrayList<CellProcessor>();
	    List<String> headers = new ArrayList<String>();
		
		// Row delimiter resolution is the same as in normalizeCSVFile, so both steps agree on line
		// endings.
		String rowDelimiter = profile.getCustomRowDelimiter() != null && !profile.getCustomRowDelimiter().equals("") ? profile.getCustomRowDelimiter() : profile.getRowDelimiter();
		if (rowDelimiter == null || "".equalsIgnoreCase(rowDelimiter)) { //row delimiter is mandatory, if not specified try with the default one
			rowDelimiter = "\r\n";
		} else{
			rowDelimiter = rowDelimiter.replaceAll("\\\\n", "\n");
			rowDelimiter = rowDelimiter.replaceAll("\\\\r", "\r");
			rowDelimiter = rowDelimiter.replaceAll("\\\\t", "\t");
		}
		// Only the first character of the qualifier is used. If it is empty, the quote character
		// is ".
		char quoteChar = profile.getTextQualifier() != null && !profile.getTextQualifier().equals("") ? profile.getTextQualifier().charAt(0) : '"';
		// The delimiter is the first character of the custom delimiter. Otherwise it is tab if the
		// tabulation flag is set, and comma if not.
		char delimiterChar = profile.getCustomTextDelimiter() != null && !profile.getCustomTextDelimiter().equals("") ? profile.getCustomTextDelimiter().charAt(0) : ( profile.getTabulationTextDelimiter() ? '\t' : ',');
        final CsvPreference PREFERENCES = new CsvPreference.Builder(quoteChar, delimiterChar, rowDelimiter)
        		.surroundingSpacesNeedQuotes(false)
        		.ignoreEmptyLines(true)
        		.build();
		// There is one Optional processor per field, in the same order as the headers, so empty
		// cells are read as null instead of failing.
		for(ExportProfileField field : profile.getFields()){
			//IT'S OPTIONAL
			processors.add(new org.supercsv.cellprocessor.Optional());
			headers.add(field.getHeader());
		}
		try (FileInputStream stream = new FileInputStream(file);InputStreamReader reader = new InputStreamReader(stream)){
		      ICsvMapReader mapReader = new CsvMapReader( reader, PREFERENCES);
		      try {
		         String[] aheaders = headers.toArray(new String[headers.size()]);
		     	 CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);
		         Map<String, Object> row = null;
		         // This counts rows from 1 so that error messages point to the row that failed.
		         int i = 1;
		         while( true ) {
		            try{	
		            	row = mapReader.read(aheaders, aprocessors);
		            	data.add(row);
		            	if(row == null){
		            		break;
		            	}
		            } catch( Exception e2 ){
						// A row that fails to parse adds a translated error, and the loop
						// continues with the next row.
						errors.add(commonUtils.translateCSVError(e2, i));
		            }
		            i++;
		         }
		         
		         return out;
		         
		      } finally {
		    	  mapReader.close();
		      }
		} catch(Exception e){
			throw new BaseException("IMPORT_CATEGORY_MAP_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(),e);
		}
	}
   	
	   /**
	    * This forces every listing of the shop catalog to update with images cleaned, and then
	    * queues the catalog for processing. It is admin only.
	    */
	   @PutMapping("/shop/{id}/update_images")
	   @Transactional(value="companyTransactionManager",propagation=Propagation.REQUIRED,rollbackFor=Exception.class)
	   public Object updateListingsImages(@PathVariable Long id) throws WebBaseException {
	      if (!session.isLogged()){
	    	  throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	      }
	      if (!commonUtils.isAdmin()){
	    	  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	      }
	      
	      try{
			   Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			   if(shop_catalog==null){
					throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
			   }
			   Company company = session.getCompany();
			   Long shopCatalog = shop_catalog.getId();

			   UpdateListingAction updateListingAction = webCommonCore.buildUpdateListingAction(company);
			   UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByShopCatalog(shop_catalog);
			   // Clean images must be set on the context before the forced update reads it.
			   ctx.setCleanImages(true);
			   updateListingAction.forceListingToUpdate(ctx);
			   
			   List<Long> idList = new ArrayList<Long>();
			   idList.add(shopCatalog);
			   // Queues this single shop catalog by id under the "shop_catalog" type.
			   webCommonCore.createListingQueueRequest(idList, "shop_catalog", false, true);
			   Response res = new Response();
			   res.setSuccess(true);
			   
			   
			   return new ResponseEntity(res, HttpStatus.OK);
			   
		   } catch(BaseException e){
			   throw new WebBaseException(HttpStatus.OK, e);
		   } catch(Exception e){
			   String message = e.getLocalizedMessage();
			   //FORWARD WITH BASE EXCEPTION
				try{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					// The exception message is parsed as JSON. A message that is not JSON throws
					// here and ends in the generic error code below.
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
						// Each "_word_" in object_key is wrapped in braces, so "LIMIT_max_REACHED"
						// becomes "LIMIT{_max_}REACHED". object_context becomes the message
						// context and object_data becomes the arguments.
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
					    throw new WebBaseException(HttpStatus.OK, be);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_LISTINGS_IMAGES", "sr_company_ws.error.catalog", message, e);
					}
				} catch(WebBaseException we){
					throw we;
				} catch(Exception ex){
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_LISTINGS_IMAGES", "sr_company_ws.error.catalog", message, e);
				}	
		   }
	   }
	   
	   /**
	    * This creates a run request that forces an update of every listing in the shop catalog. It
	    * is admin only.
	    */
	   @PutMapping("/shop/{id}/forceupdate")
	   @Transactional(value="companyTransactionManager",propagation=Propagation.REQUIRED,rollbackFor=Exception.class)
	   public Object updateEntireCatalog(@PathVariable Long id) throws WebBaseException {
	      if (!session.isLogged()){
	    	  throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	      }
	      if (!commonUtils.isAdmin()){
	    	  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	      }
	  	  
  	      try{
  	    	Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
  	    	if(shop_catalog==null){
   	    		throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
   	    	}
  	    	Company company = session.getCompany();
  	    	IAccount me = session.getAccount();
  	  
	  	    ShopCatalogChanges shopCatalogChanges = new ShopCatalogChanges();
	  	    shopCatalogChanges.setForceListingToUpdate(true);
  	    	// The request is queued at priority 5000 for the current account's id.
  	    	ListingActionUpdateBuilder listingActionUpdate = ListingActionUpdateBuilder.createForShopCatalogIds(company, List.of(shop_catalog.getId()))
  	    			.priority(5000)
  	    			.idAccount(me.getId())
					.queueListings(true)
  	    			.shopCatalogChanges(shopCatalogChanges);
  	    	Optional<Run_request> request = webCommonCore.createRunRequest(listingActionUpdate);
			Response res = new Response();
			// The root holds the run request id only when a request was created. Otherwise it is
			// left unset and success is still true.
			if(request.isPresent()){
				res.setRoot(request.get().getId());
			}
			res.setSuccess(true);
						   
		    return new ResponseEntity(res, HttpStatus.OK);
				
		   } catch(BaseException e){
			   throw new WebBaseException(HttpStatus.OK, e);
		   } catch(Exception e){
			   String message = e.getLocalizedMessage();
			   //FORWARD WITH BASE EXCEPTION
				try{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
					    throw new WebBaseException(HttpStatus.OK, be);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_ENTIRE_CATALOG", "sr_company_ws.error.catalog", message, e);
					}
				} catch(WebBaseException we){
					throw we;
				} catch(Exception ex){
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_ENTIRE_CATALOG", "sr_company_ws.error.catalog", message, e);
				}	
		   }
	   }
	   
	   @PutMapping("/shop/{id}/executeallactions")
	   public Object executeAllActions(@PathVariable Long id) throws WebBaseException {
		   Response res = new Response();
	      res.setSuccess(false);
	      if (!session.isLogged()){
	    	  throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	      }
	      if (!commonUtils.isAdmin()){
	    	  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	      }
		  
	      try{
			   Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			   if(shop_catalog==null){
					throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
			   }
			   Company company = session.getCompany();
			   IAccount me = session.getAccount();

			   // The list is built from the path id, which the lookup above has confirmed exists.
			   List<Long> shopCatalog = Arrays.asList(id);

			   ShopCatalogChanges shopCatalogChanges = new ShopCatalogChanges();
			   shopCatalogChanges.setFilterChanged(true);
			   webCommonCore.createUpdateListingActionsRequest(company, shopCatalog, shopCatalogChanges, me.getId());

			   res.setSuccess(true);
						   
			   return new ResponseEntity(res, HttpStatus.OK);
				
		   } catch(BaseException e){
			   throw new WebBaseException(HttpStatus.OK, e);
		   } catch(Exception e){
			   String message = e.getLocalizedMessage();
			   //FORWARD WITH BASE EXCEPTION
				try{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
					    throw new WebBaseException(HttpStatus.OK, be);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_EXECUTE_ALL_ACTION_ON_CATALOG", "sr_company_ws.error.catalog", message, e);
					}
				} catch(WebBaseException we){
					throw we;
				} catch(Exception ex){
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_EXECUTE_ALL_ACTION_ON_CATALOG", "sr_company_ws.error.catalog", message, e);
				}	
		   }
		}
	   
	   /**
	    * This returns how many products of the catalog have a blocked price. It requires both the
	    * pre_sales permission and admin.
	    */
	   @GetMapping("{catalog_id}/unlock_price_threeshold")
	   public Object unlock_price_threeshold_check(@PathVariable Long catalog_id) throws WebBaseException {
		   if (!session.isLogged()){
		      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		   }
		   // The pre_sales permission is checked first, and admin is checked after it. A caller
		   // must pass both checks.
		   if (!commonUtils.checkPermission("pre_sales")){
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   if (!commonUtils.isAdmin()) {
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   int count = productDAO.countProductWithPriceBlockedByCatalog(catalog_id);
		   Response<Integer> res = new Response<Integer>();
		   res.setRoot(count);
		   res.setSuccess(true);
		   return res;
	   }
	   
	   /**
	    * This unlocks every product of the catalog whose price is blocked. It has the same
	    * permission rules as the count endpoint above.
	    */
	   @PostMapping("{catalog_id}/unlock_price_threeshold")
	   public Object unlock_price_threeshold(@PathVariable Long catalog_id) throws WebBaseException {
		   if (!session.isLogged()){
		      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		   }
		   if (!commonUtils.checkPermission("pre_sales")){
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   if (!commonUtils.isAdmin()) {
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   productDAO.unlockProductPriceBlockedByCatalog(catalog_id);
		   Response<Void> res = new Response<Void>();
		   res.setSuccess(true);
		   return res;
	   }
		
}
