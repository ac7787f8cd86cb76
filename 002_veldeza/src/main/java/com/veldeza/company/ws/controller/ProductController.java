/*
 * REST endpoints under /product that read products, their variations, attributes, compatibility
 * and listings, look up a shop catalog link, upsert and delete products, upload product images and
 * simulate listing prices. Every handler first requires a logged-in session and the "pre_sales"
 * permission, then delegates to ProductDAO or another DAO and wraps the result in a Response with
 * a success flag. Failures are reported by throwing WebBaseException with HttpStatus.OK, an error
 * code and a message context. The three write endpoints run inside a companyTransactionManager
 * transaction that rolls back on any Exception. Images are written through the company data
 * repository, and their public URL is built from a configured base URL.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.translation.MessageContentEnhancer;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.company.ws.view.ProductView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/product")
public class ProductController {
	private static final Logger logger = LoggerFactory.getLogger(ProductController.class.getName());
	/**
	 * Base URL used only to build the URL that imageUpload returns. The file itself is written
	 * through companyDataRepositorySupplier, and the URL's "/ctl/" segment differs from the
	 * "catalog" folder name used for storage.
	 */
	@Value("${catalog.images.baseUrl}")
	private String imagesUrl;

	/**
	 * Supplies the login state, the current account and company, and the anonymization setting.
	 * Permission checks go through commonUtils instead.
	 */
	@Autowired
	private SessionManager session;
	@Autowired
	private WebCommonCore webCommonCore;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	private ProductDAO productDAO;
	@Autowired
	private Shop_catalogDAO shop_catalogDAO;
	@Autowired
	private ShopDAO shopDAO;
	@Autowired
	private ChannelDAO channelDAO;
	@Autowired
	private MarketplaceDAO marketplaceDAO;

    /**
     * Resolves the per-company storage root that imageUpload writes images under.
     */
    @Autowired
    private CompanyDataRepositorySupplier companyDataRepositorySupplier;
	
	/**
	 * Pagination is bound from query parameters. The same instance given to the DAO is echoed back
	 * in the response, so values the DAO records on it reach the client. Checked BaseException
	 * from the DAO is rewrapped as WebBaseException.
	 */
	@GetMapping
	public ResponseEntity<Response<List<ProductView>>> getProducts(Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		// The login check comes before the permission check, so an anonymous caller gets
		// USER_NOT_LOGGED rather than OPERATION_NOT_PERMITTED. The same order holds in every
		// handler.
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		try {
			Response<List<ProductView>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(productDAO.getProductsFromGrid(pagination, projections));
			res.setPagination(pagination);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

	/**
	 * Same guards as the other handlers, written as nested ifs. success starts false but is set
	 * true before any value is returned, because each failing branch throws.
	 */
	@GetMapping("/{id}")
	public Object getProduct(@PathVariable Long id, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		Response<ProductView> res = new Response<>();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				res.setSuccess(true);
				res.setRoot(productDAO.getProduct(id, projections));
				return new ResponseEntity<>(res, HttpStatus.OK);
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	/**
	 * The DAO result is returned as a String root.
	 */
	@GetMapping("/{id}/variations")
	public Object getProductVariations(@PathVariable Long id) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		Response<String> res = new Response<>();
		res.setSuccess(true);
		res.setRoot(productDAO.getProductVariations(id));
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * Overload that scopes the variations to one listing of the product, identified by the second
	 * path variable.
	 */
	@GetMapping("/{id}/listing/{listing_id}/variations")
	public Object getProductVariations(@PathVariable Long id, @PathVariable Long listing_id) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		Response<String> res = new Response<>();
		res.setSuccess(true);
		res.setRoot(productDAO.getProductListingVariations(id, listing_id));
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	@GetMapping("/{id}/attributes")
	public Object getProductAttributes(@PathVariable Long id) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		Response<String> res = new Response<>();
		res.setSuccess(true);
		res.setRoot(productDAO.getProductAttributes(id));
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	@GetMapping("/{id}/compatibility")
	public Object getProductCompatibility(@PathVariable Long id) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		Response<String> res = new Response<>();
		res.setSuccess(true);
		res.setRoot(productDAO.getProductCompatibility(id));
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Merges two DAO queries, regular listings first and then skipped listings. Both are called
	 * with the same pagination, so the result holds one page from each source. Each listing is
	 * enhanced and, when anonymization is on, relabelled before being returned.
	 */
	@GetMapping("/{id}/listing")
	public ResponseEntity<Response<List<ListingView>>> getProductListing(@PathVariable Long id, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		// A fresh enhancer per request, built from the shop, channel and marketplace DAOs.
		MessageContentEnhancer messageContentEnhancer = new MessageContentEnhancer(shopDAO, channelDAO,
				marketplaceDAO);
		try {
			List<ListingView> productListing = productDAO.getProductListing(id, pagination, projections);
			List<ListingView> productListingSkipped = productDAO.getProductListingSkipped(id, pagination, projections);
			// Pre-sized to the combined count so the two addAll calls don't need to grow the list.
			List<ListingView> result = new ArrayList<ListingView>(productListing.size() + productListingSkipped.size());
			result.addAll(productListing);
			result.addAll(productListingSkipped);
			// Failures are caught per listing. One listing that cannot be enhanced is logged and
			// returned unenhanced instead of failing the whole response.
			result.forEach((lv) -> {
				try {
					messageContentEnhancer.enhance(lv);
				} catch (Exception e) {
					logger.error("error while enhanching listing {}", lv.getId(), e);
				}
			});
			
			// Runs after enhancement, so the masked label is the last value written to listing.
			// For marketplace "M", a credential and country "IT", the label becomes "M - <masked
			// credential> - IT".
			if (Anonymizer.isAnonymizationEnabled(session)) {
            	result.forEach(lv -> lv.setListing(lv.getMarketplace_name() + " - " + 
            			Anonymizer.maskSensitiveInformationAsEmail(lv.getCredential_identifier())
            			+ " - " + lv.getChannel_country()
            			));
			}
			Response<List<ListingView>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(result);
			res.setPagination(pagination);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}
	
	/**
	 * catalog is required and shop is optional. Both go into the query arguments even when shop is
	 * null; how a null shop is matched is decided by Shop_catalogDAO.
	 */
	@GetMapping("/catalog_shop")
	public Object getProductCatalogShop(@RequestParam(value="catalog", required=true) Long catalog, @RequestParam(value="shop", required=false) Long shop, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		Response<Shop_catalog> res = new Response<>();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				res.setSuccess(true);

				// Start 0 with limit 1 asks only for the first match, so when several rows match,
				// only the first is returned.
				Pagination pagination = new Pagination();
				pagination.setStart(0L);
				pagination.setLimit(1);
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("shop", shop);
				args.addValue("catalog", catalog);
				List<Shop_catalog> shops = shop_catalogDAO.getShop_catalogs(args, pagination);
				if (shops.size() > 0) {
					res.setRoot(shops.get(0));
					return new ResponseEntity<>(res, HttpStatus.OK);
				} else {
					// shop and catalog are passed as message arguments so the error can name the
					// pair that was not found.
					throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.product", null, null, shop, catalog);
				}
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	/**
	 * The body is a JSON object with a "product" member and a "listing" array, both converted by a
	 * local mapper. The product's variations are validated before the DAO is called. The same
	 * Product instance passed to upsertProuct is returned as root.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@PostMapping
	public ResponseEntity<Response<Product>> upsertProduct(@RequestBody JsonNode data) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		}
		// FAIL_ON_UNKNOWN_PROPERTIES is off so extra fields in the payload are ignored instead of
		// rejecting the request.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Product product = mapper.convertValue(data.get("product"), Product.class); 
		
		try {
			// The converted list is discarded. The conversion only proves that variations parses
			// as a list of ProductVariation, and any failure becomes PRODUCT_VARIATION_ERROR
			// before anything is written.
			mapper.convertValue(product.getVariations(), new TypeReference<List<ProductVariation>>(){}); 
		} catch(Exception e) {
			throw new WebBaseException(HttpStatus.OK, "PRODUCT_VARIATION_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
		}
		
		List<Listing> inputListings = mapper.convertValue(data.get("listing"), new TypeReference<List<Listing>>(){}); 		
		logger.info("Updating product {} with {} listings", product.getId(), inputListings.size());		
		productDAO.upsertProuct(product, inputListings);
		Response<Product> res = new Response<Product>();
		res.setRoot(product);
		res.setSuccess(true);
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	

	/**
	 * Delegates to the DAO by id inside the company transaction. No result body is returned, only
	 * success.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@PostMapping("/{id}/price_threshold_unblock")
	public ResponseEntity<Response<Void>> price_threshold_unblock(@PathVariable Long id) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}

		logger.info("product {} price_threshold_unblock", id);		
		productDAO.price_threshold_unblock(id);
		Response<Void> res = new Response<Void>();
		res.setSuccess(true);
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * The DAO reports the outcome as a boolean. False becomes UNABLE_TO_DELETE_PRODUCT, and
	 * because that is an Exception the surrounding transaction rolls back. On success the deleting
	 * account id is logged.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@DeleteMapping(value = "/{productId}")
	public Object delete(@PathVariable Long productId) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		if (productDAO.delete(productId)) {
			IAccount me = session.getAccount();
			logger.info("Company Product {}  deleted by User {}", productId, me.getId());
			Response<Void> res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} else {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_PRODUCT", "sr_company_ws.error.product");
		}
	}
	
	/**
	 * The DAO's boolean is reported in the success field itself, and root stays unset. A false
	 * check therefore looks like an unsuccessful response rather than an error.
	 */
	@PostMapping("/checkcategory")
	public Object checkCategory(@RequestBody Product product) throws WebBaseException {
		Response<Boolean> res = new Response<Boolean>();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				res.setSuccess(productDAO.checkCategory(product));
				return new ResponseEntity<>(res, HttpStatus.OK);
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	

	/**
	 * Stores an uploaded image for a product item in the catalog's images folder and returns its
	 * public URL. Every failure after the content-type check becomes
	 * UNABLE_TO_UPLOAD_PRODUCT_IMAGE.
	 */
	@PostMapping(value = "/image", produces = "application/json;charset=UTF-8")
	public Object imageUpload(@RequestParam("upload_image") MultipartFile file
			, @RequestParam(value="product", required=true) Long product
			, @RequestParam(value="catalog", required=true) Long catalog
			, @RequestParam(value="item", required=true) String item
			) throws WebBaseException {
		
		Response<String> res = new Response<String>();
		res.setSuccess(false);
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		// Check Image
		if (!file.getContentType().matches("(?i)^image.*")) {
			// The regex is case-insensitive and matches any content type starting with "image",
			// for example "image/png" or "IMAGE/JPEG".
			throw new WebBaseException(HttpStatus.OK, "UPLOADED_FILE_IS_NOT_IMAGE", "sr_company_ws.error.product");
		}
		
		try {
			Company company = session.getCompany();

			// Final file name and custom url
			String fileName = product + "-" + item + "-" + new Date().getTime() + "." + FilenameUtils.getExtension(file.getOriginalFilename());
			// FilenameUtils.getName strips any leading path. If item contains a separator, for
			// example "a/b", the name "12-a/b-<millis>.png" reduces to "b-<millis>.png", the check
			// fails, and the outer catch reports the upload error.
			if (!fileName.equals(FilenameUtils.getName(fileName))) {
				throw new IllegalArgumentException("Invalid image file name: " + fileName);
			}
			// Built before the file is written but placed in the response only after the write
			// succeeds.
			String url = imagesUrl + "/" + company.getId() + "/ctl/" + catalog + "/images/" + fileName;


			// The root folder is chosen from the company id and its settings. The image then goes
			// under catalog/<catalog>/images inside that root.
			CompanyDataFolder companyRootFolder = companyDataRepositorySupplier.getCompanyRootFolder(new CompanyDataRepositorySupplier.CompanyInfo(company.getId(), company.getSetting()));
			logger.info("loaded companyRootFolder {}", companyRootFolder);
			CompanyDataFolder imagesFolder = companyRootFolder.resolveFolder("catalog").resolveFolder(catalog.toString()).resolveFolder("images");
			logger.info("loaded imagesFolder {}", imagesFolder);

			//save file
			try(InputStream is = file.getInputStream()) {
				CompanyDataFile resolved = imagesFolder.resolveFile(fileName);
				logger.info("resolved file {}", resolved);
				// An existing file with the same name is replaced. The millisecond timestamp in
				// the name means that can only happen for the same product and item within one
				// millisecond.
				resolved.createOrReplace(is);
				logger.info("uploaded image file {}", resolved);
			}

			// Return
			res.setRoot(url);
			res.setSuccess(true);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPLOAD_PRODUCT_IMAGE", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
		}

		return new ResponseEntity<>(res, HttpStatus.OK);
	}
		
	/**
	 * Returns translated messages explaining how a listing's price is derived, followed by the
	 * shop rules that include or exclude it. Errors whose message is JSON are turned into
	 * WebBaseException using the codes inside that JSON.
	 */
	@PostMapping("/simulate")
	public Object simulateProductPrice(@RequestBody ListingView listing) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		try {
			// The third argument of traceListingPrice is passed as true.
			Product product = productDAO.getProductEntity(listing.getProduct());
			List<String> messages = webCommonCore.traceListingPrice(listing, product, true);
			logger.trace("trace listing price messages: {}",  messages);
			
			// Called for its effect on listing: the rule map is read back from
			// listing.getShopRules() right after.
			productDAO.getShopRules(listing, product);
			List<String> messageShopRules = new ArrayList<>(listing.getShopRules().size());
			if(listing.getShopRules().isEmpty()) {
				// With no rules at all, a single fixed localized message takes the place of the
				// rule list.
				messageShopRules.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "Nessuna regola di inclusione trovata", new String[0]));
			}else {
				
				for (Map.Entry<String, List<Long>> e:listing.getShopRules().entrySet()) {
					String type=e.getKey();
					List<Long>ruleIds=e.getValue();
					// The key "include" produces the inclusion message, and every other key
					// produces the exclusion message. For {"include":[3,7]}, the _ids_ placeholder
					// is given the value "3,7".
					if(type.equals("include")) {
						messageShopRules.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "Regole di inclusione: _ids_",
																new String[] {"_ids_",ruleIds.stream().map(Object::toString).collect(Collectors.joining(","))}));
					}else {
						messageShopRules.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "Regole di esclusione: _ids_",
							new String[] {"_ids_",ruleIds.stream().map(Object::toString).collect(Collectors.joining(","))}));
					}
				}
			}
			
			// Price-trace messages come first, then the shop-rule messages. Each is translated, a
			// null translation becomes "", and blank results are then filtered out of the returned
			// list.
			List<String> output = Stream.concat(messages.stream(),messageShopRules.stream())
			.map(m->commonUtils.translate(m))
			.map(m-> {
				if(m == null || m.equalsIgnoreCase("")) {
					return "";
				}
				return m;
			}).filter(m->!m.isBlank()).toList();
			Response<List<String>> res = new Response<>();
			res.setRoot(output);
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException be) {
			// A BaseException from the DAO or the price trace is reported under the generic
			// simulation code, with the BaseException as cause.
			throw new WebBaseException(HttpStatus.OK, "PRODUCT_PRICE_SIMULATION_ERROR", "sr_company_ws.error.product", null, be);
		} catch (Exception e){
			// Other exceptions may carry a JSON message with object_key, object_context and
			// object_data. When that parses, the error is rethrown with those values as code,
			// context and arguments.
			String message = e.getLocalizedMessage();
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				JsonNode exception = mapper.readValue(message, JsonNode.class);
				if (exception != null) {
					// Each _word_ placeholder is wrapped in braces, so "price _min_ too low"
					// becomes "price {_min_} too low".
					String object_key = exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}");
					String object_context = exception.get("object_context").asText();
					HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>(){});
					
					throw new WebBaseException(HttpStatus.OK, object_key, object_context, message, e, args);
					
				} else {
					throw new WebBaseException(HttpStatus.OK, "PRODUCT_PRICE_SIMULATION_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);					
				}
			} catch (WebBaseException e1) {
				throw e1;
				
			} catch (Exception e1) {
			}
			throw new WebBaseException(HttpStatus.OK, "PRODUCT_PRICE_SIMULATION_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * B2B variant of the simulation. It uses traceListingPriceB2B on the listing alone, with no
	 * product lookup and no shop rules, and applies the same error mapping as
	 * simulateProductPrice.
	 */
	@PostMapping("/simulate_b2b")
	public Object simulateProductPriceB2b(@RequestBody ListingView listing) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}

		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		
		try {
			List<String> output = new ArrayList<>();
			List<String> messages = webCommonCore.traceListingPriceB2B(listing);
			logger.trace(String.join(",", messages));
			for(String message: messages) {
				String t = commonUtils.translate(message);
				// Only null or empty translations are dropped here. Whitespace-only text is kept,
				// unlike the isBlank filter in simulateProductPrice.
				if (t != null && !t.equalsIgnoreCase("")) { 
					output.add(t);
				}
			}
			Response<List<String>> res = new Response<List<String>>();
			res.setRoot(output);
			res.setSuccess(true);

			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException be) {
			throw new WebBaseException(HttpStatus.OK, "PRODUCT_PRICE_SIMULATION_ERROR", "sr_company_ws.error.product", null, be);
		} catch (Exception e){
			// Same JSON-to-WebBaseException decoding as in simulateProductPrice, with the generic
			// simulation code as fallback.
			String message = e.getLocalizedMessage();
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				JsonNode exception = mapper.readValue(message, JsonNode.class);
				if (exception != null) {
					// Wraps each _word_ placeholder in braces, for example "_max_" becomes
					// "{_max_}".
					String object_key = exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}");
					String object_context = exception.get("object_context").asText();
					HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>(){});
					
					throw new WebBaseException(HttpStatus.OK, object_key, object_context, message, e, args);
					
				} else {
					throw new WebBaseException(HttpStatus.OK, "PRODUCT_PRICE_SIMULATION_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);					
				}
			} catch (WebBaseException e1) {
				throw e1;
				
			} catch (Exception e1) {
			}
			throw new WebBaseException(HttpStatus.OK, "PRODUCT_PRICE_SIMULATION_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
		}		
	}

}
