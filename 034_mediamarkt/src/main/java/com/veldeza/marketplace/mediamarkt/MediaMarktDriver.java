/*
 * Adapts the Mirakl-based driver to one marketplace. It picks the sandbox or production API host
 * from the credential, builds and validates the semicolon-separated offer CSV and the product CSV,
 * and maps import results back onto listings. It also reads order message threads and builds the
 * category tree with a sale fee per category. Offer exports run from getListingsActionsImportId
 * through getListingImportCsvHeaders and getListingImportCsvRow into one CSV posted to
 * offers/imports, and the import id is returned. Category fees come from a separate endpoint
 * reached through get and executeOnInputStream, authenticated with a web auth code kept in the
 * credential extra_info JSON, which also supplies the strike price type and the fee condition.
 */
package com.veldeza.marketplace.mediamarkt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.mirakl.ApiHttpError;
import com.veldeza.marketplace.mirakl.MiraklCommonDriver;
import com.veldeza.marketplace.mirakl.MiraklDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaMarktDriver extends MiraklDriver {

  private static final Logger logger = LoggerFactory.getLogger(MediaMarktDriver.class);
  /**
   * Chooses the QA host when the credential context equals sandbox in any letter case, and the
   * production host for every other context, including an empty one.
   */
  private static final Function<Credential, String> apiServerFunction = credential -> {
    if ("sandbox".equalsIgnoreCase(credential.getContext())) {
      return "https://mediamarktsaturn-qa.mirakl.net";
    }else {
      return "https://mediamarktsaturn.mirakl.net";
    }
  };

  public MediaMarktDriver(CredentialBundle credentialBundle) {
    // The host function is handed, together with the channel code, to
    // MiraklCommonDriver.getApiServerFunction, and the superclass receives the result.
    super(credentialBundle, MiraklCommonDriver.getApiServerFunction(credentialBundle.getChannel().getChannel_code(),apiServerFunction ));
    // Replaces the REST service with one built from apiServer, the timeouts and the credentials,
    // so this line can only run after the superclass constructor.
    this.miraklRestService = new MediaMarktRestService(this.apiServer, this.connectionTimeout, this.communicationTimeout, this.credentialBundle);
  }

  public static Boolean  isCreateProductOnOfferErrorSupported() throws Exception {
    return false;
  }

  public Boolean checkCredential() {
    // Any exception from getAccountInformation counts as a bad credential: it is kept through
    // setFailureException and false is returned instead of propagating.
    Boolean ret = false;
    try {
      getAccountInformation();
      ret = true;
    }
    catch (Exception ex) {
      setFailureException(ex);
    }
    return ret;
  }
  
  /**
   * Return the marketplace search link for the product EAN.
   * 
   * @param listing - listing
   * @param product - product
   * @return the product link
   */ 
  protected String buildListingUrl(Listing listing, Product product) {
    // An empty EAN yields an empty link, and the sandbox context, matched case-sensitively here,
    // yields placeholder text instead of a URL.
    if (!product.getEan().isEmpty()) {
      if (this.credentialBundle.getCredential().getContext().equals("sandbox")) {
        return "sandbox link for ean " + product.getEan() ;
      } else {
        try {
          // https://www.<channel_code>/<lang>/search.html?query=<ean>
          String baseUrl = "https://www.%s/%s/search.html?query=%s".formatted(
              this.credentialBundle.getChannel().getChannel_code(), 
              this.credentialBundle.getChannel().getLang().toLowerCase(),
              java.net.URLEncoder.encode(product.getEan(), "UTF-8"));
          return baseUrl;
        } catch (UnsupportedEncodingException uee) {
          logger.error("error url encoding {}", product.getEan(), uee);
          return "N/A";
        }
      }
    } else {
      return "";
    }
  }
  
  /**
   * Normalize the order.
   * @param mpOrder - the json with order data to normalize 
   * @return the json normalized as order
   * @throws Exception
   */
	@Override
	protected OrderBundle fillOrder(JSONObject mpOrder) throws Exception {
		// The base class builds the bundle; a null bundle or a missing order head passes through
		// unchanged.
		OrderBundle res = super.fillOrder(mpOrder);
		if( res == null) { 
		  return null;
		}
		// assegniamo alla colonna channel_code il canale in credential.
		if(  res.getOrder_head() == null) {
		  return res;
		}
		// channel_code is overwritten with the credential's channel code, so every order read
		// through this driver is tagged with the channel it was fetched for.
		res.getOrder_head().setChannel_code(this.credentialBundle.getChannel().getChannel_code());
		
		return res;
	}
  
  public String getStateCode(ListingToBePublished listingToBePublished) {
    // Maps condition names to state codes; refurbished_seller and refurbished_manufacturer share
    // code 6, and any name not in the table falls back to 11, the same as new. The map is rebuilt
    // on each call.
    Map<String, String> conditionCodeMap = new HashMap<String, String>();
    conditionCodeMap.put("new", "11");
    conditionCodeMap.put("like_new", "10");
    conditionCodeMap.put("used_very_good", "8");
    conditionCodeMap.put("used_good", "7");
    conditionCodeMap.put("used_fairly_good", "1");
    conditionCodeMap.put("refurbished_seller", "6");
    conditionCodeMap.put("refurbished_manufacturer", "6");
    // The mapper goes to ListingToBePublished.getMarketplaceCondition, which supplies the product
    // condition code; for used_good the lambda returns 7.
    return listingToBePublished.getMarketplaceCondition(productConditionCode -> {
      return conditionCodeMap.getOrDefault(productConditionCode, "11");
    });
  }

  
  protected Optional<String> validateListingForSetListing(ListingBundle listingBundle) {

    List<String> errorMessages = new ArrayList<>();
    Listing listing = listingBundle.getListing();

    // Listings already marked done skip validation and pass, whatever their data.
    if ("done".equals(listing.getStatus())) {
      return Optional.empty();
    }

    Product product = listingBundle.getProduct();

    // -- required SKU ------------------------------------------------------------
    if (listing.getSku().isEmpty()) {
      errorMessages.add("listing SKU is required");
    }
    
    if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {
      if (listing.getPrice() <= 0) {
        errorMessages.add("listing price is required");
      }
      if (product.getSku().isEmpty()) {
        errorMessages.add("sku is required");
      }
      if (product.getEan().isEmpty()) {
        errorMessages.add("EAN is required as product-id");
      }
      if (!product.getEan().isEmpty()) {
        // The EAN must be digits only and at most 13 characters: a 14-digit code, or one
        // containing a letter such as 400638133393X, is reported as malformed.
        if (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+")) {
          errorMessages.add("product EAN malformed");
        }
      }
    }
    // All failures are joined with newlines into one message rather than stopping at the first.
    if (errorMessages.size() > 0) {
      String errorMessage = Joiner.on("\n").join(errorMessages);
      return Optional.of(errorMessage);
    }
    return Optional.empty();
  }
  
  /**
   * Export a listing to send in listings-import-file.
   * @return the header row
   */
  protected List<String> getListingImportCsvHeaders() {
    String.format("[channel=%s]", this.credentialBundle.getChannel().getCountry2());
    // The 21 columns must stay in the same order as the values added in getListingImportCsvRow,
    // because rows are matched to headers by position.
    return Arrays.asList(
        new String[]{
          "sku", // Your identifier of the offer(s)
          "product-id", // ("Product" and "Discount")  	The product identifier
          "product-id-type", // ("Product" and "Discount")  	The product identifier type
          // Retailer SKU and Product Identifier are required on the first row of each product. 
          // Only the Offer SKU is required on the following rows. 
          // You have to enter the other fields to update them as empty fields overwrite existing values.
          "description", // The description of the offer
          "internal-description", // The internal description of the offer
          "price", //  The price of the offer (shipping excluded) 
          "price-additional-info", // Information about the price (optional) 
          "quantity", //  The quantity of the offer (important: quantity of product that can be delivered)
          "min-quantity-alert", // The minimum quantity of product for a specific offer
          "state", // The offer state code
          "available-start-date", // The first date when offer should be visible on website
          "available-end-date", // The last date when offer should be visible on website
          "logistic-class", // Code of the shipping template
          "discount-start-date", // The first date when discount is applied
          "discount-end-date", // The last date when discount is applied
          "discount-price", // The product discount price
          "update-delete", // Offer's action (update or delete)
          "leadtime-to-ship", // Number of days you need in order to ship an order
          "strike-price-type", // Legislations require accurate information on a previous piece 
          // of data of the product (therefore, listing two prices: the sale and any prior price of the product). 
          // Retailers need to choose one of the possible strike price types from the list.  
          "mms-weee-take-back-obligation", // if the offer is subject to pay the weee (in italy RAEE). Values could be true or false.
          "cut-off-time" // The local time for a specific offer.
        });
  }
  
  /**
   * Export a listing to send in listings-import-file.
   * @return the row
   */
  protected List<String> getListingImportCsvRow(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2) throws Exception {
    
    List<String> res = new ArrayList<String>();

    Listing listing = listingBundle.getListing();
    Product product = listingBundle.getProduct();
    ShippingSetting shippingSetting = listingBundle.getShippingSetting();
  
    ListingToBePublished ll = new ListingToBePublished(listing, product);

    setListingUrl(listingBundle);
    
    // Surrounding spaces and every leading double quote are removed, so a SKU stored as ""AB12
    // with a trailing space becomes AB12; a null SKU becomes an empty field.
    String sku = Optional.ofNullable(listing.getSku()).map(String::trim).map(s -> s.replaceFirst("^\"+","")).orElse("");
    
    res.add(sku); // sku
    res.add(product.getEan()); // product-id
    res.add("EAN"); // product-id-type
    res.add(listing.getDescription()); // description
    res.add(""); // internal-description
    res.add(listing.getPrice().toString()); // price
    res.add(""); // price-additional-info
    // disiabilita offerta, oppure quantita
    res.add(listing.getAction().equals("close") || listing.getAction().equals("delete") ? "0" : listing.getQuantity().toString()); 
    res.add(""); // min-quantity-alert
    // stato offerta
    res.add(getStateCode(ll));
    res.add(""); // available-start-date     
    res.add(""); // available-end-date
    
    // logistic-class, modalità di spedizione
    res.add((null != shippingSetting && shippingSetting.getDetails() != null && !shippingSetting.getDetails().isEmpty()) 
    		? shippingSetting.getDetails().get(0).getShipping_code() : "");
    res.add(""); // discount-start-date
    res.add(""); // discount-end-date
    res.add(""); // discount-price
    // The action column carries DELETE for close and delete, and UPDATE for every other action,
    // including insert.
    res.add((listing.getAction().equals("close") || listing.getAction().equals("delete"))
        ? "delete".toUpperCase()
        : "update".toUpperCase());    
    // Lead time is sent only for 1 to 45 days; for example, 50 or 0 days leave it blank.
    res.add(listing.getDelivery_days() != null && (listing.getDelivery_days() > 0 && listing.getDelivery_days() <= 45) 
		? listing.getDelivery_days().toString() : ""); // leadtime-to-ship, delivery_days
    // The strike price type is read once per driver and reused for every row.
    res.add(strikePriceType.get());
    res.add(""); // mms-weee-take-back-obligation
    res.add(""); // cut-off-time
    return res;
  }
  
  /**
   * Retrieve strike price type in credential extra_info
   */
  Supplier<String> strikePriceType = Suppliers.memoize(
      () -> {
        // Memoized, so extra_info is parsed on the first get only and later credential changes are
        // not seen by this driver instance. A missing key or unparsable extra_info both give the
        // lowest-prior-price default, and each outcome is logged.
        String default_value = "lowest-prior-price-according-to-state-law";
        String field_name = "strike_price_type";
        Credential credential = this.getCredentialBundle().getCredential();
        try {
          JSONObject credentialExtraInfo = new JSONObject( credential.getExtra_info());
          if( ! credentialExtraInfo.has(field_name) ) {
            this.getDriverLogger().get().error("returned default value {} as strikePrice", default_value);
            return default_value;
          }
          String res  = credentialExtraInfo.optString(field_name,default_value);
          this.getDriverLogger().get().error("returned value {} as strikePrice as readed from credential {}", res, credential.getId());
          return res;
        }catch(Exception e) {
          this.getDriverLogger().get().error("returned default value {} as strikePrice cause we were unable to parse credential {} extra_info", default_value,this.getCredentialBundle().getCredential().getId(), e);
          return default_value;
        }

      }
      );  
    
  /**
   * Headers of the product import file.
   * @return the header row
   */
  protected List<String> getProductImportCsvHeaders() {
    // Eight columns, paired by position with getProductImportCsvRow.
    return Arrays.asList(new String[]{
        "CATEGORY", // - The product category code 
        "SHOP_SKU", //  - The SKU of the product to sell on MediaMarkt.
        "TITLE", //  - The title of the product (alphanumeric field).
        "EAN", //  - To use this attribute, products must be identified with either - "GTIN-8","GTIN-13" or "GTIN-14"; 
        "BRAND", //
        "Product_Description", //
        "ATTR_PROD_MP_MainProductImage", //
        "ATTR_PROD_MP_AdditionalImage1",
    });
  }


	protected Optional<String> validateForSetProducts(ListingBundle listingBundle) {

		Listing listing = listingBundle.getListing();
		
		Product product = listingBundle.getProduct();
		List<String> errorMessages = new ArrayList<String>();
		// A product passes the identifier check with either an EAN or an ISBN.
		if (product.getEan().isEmpty() && product.getIsbn().isEmpty()) {
			errorMessages.add("product EAN or ISBN is required");
		}
		if (product.getBrand().isEmpty()) {
			errorMessages.add("product brand is required");
		}
		
    // Title and description are stripped of HTML on the product itself, so the cleaned text is
    // what the later CSV row sends.
    product.setTitle(MpUtils.stripHtml(product.getTitle(),true));
    if (product.getTitle().isEmpty()) {
			errorMessages.add("product title is required");
		}
		if (product.getSku().isEmpty()) {
			errorMessages.add("product SKU is required");
		}
		// The first image must be non-blank and must not contain no_image or noimage in any letter
		// case.
		if (product.getUrl_image1().trim().isEmpty() || product.getUrl_image1().toLowerCase().contains("no_image") || product.getUrl_image1().toLowerCase().contains("noimage")) {
			errorMessages.add("product image is required");
		}
		
    product.setDescription(MpUtils.stripHtml(product.getDescription(),true));
    // An empty description is replaced by the title before the length check; with a title such as
    // USB cable 2m (12 characters) it still fails the 20-character minimum.
    if (product.getDescription().length() < 20 && product.getDescription().length() == 0 && product.getDescription().length() == 0) {
      product.setDescription(product.getTitle());
    }
		if (product.getDescription().length() < 20) {
			errorMessages.add("product description is too short");
		}
		
		// Channel category codes of two characters or fewer are refused.
		if( listing.getChannel_category().length() <= 2)
		  errorMessages.add("channel category lenght must be > 2");
		
		
		if (errorMessages.size() > 0) {
			String errorMessage = "The product does not exist. Unable to try creation beacause:\n" + Joiner.on("\n").join(errorMessages);
			return Optional.of(errorMessage);
		} else {
			return Optional.empty();
		}
	}

  /**
   * Row of the product import file.
   * @param listingBundle - the listing and its product
   * @return the row
   */
	protected List<String> getProductImportCsvRow(ListingBundle listingBundle) {
	  
	    Product product = listingBundle.getProduct();
	    Listing listing = listingBundle.getListing();
	    
		// Column order must follow getProductImportCsvHeaders: the listing's channel category and
		// SKU are used, the brand is lower-cased, and the second image fills the additional image
		// column.
		String product_category= listing.getChannel_category();
		String shop_sku = listing.getSku();
		String gtin_EAN13 = product.getEan();
		String feature_06575_brand = product.getBrand().toLowerCase();
		return Arrays.asList(new String[]{ 
				product_category,
				shop_sku,
				product.getTitle(),
				gtin_EAN13,
				feature_06575_brand,
				product.getDescription(),
				product.getUrl_image1(),
				product.getUrl_image2(),
			});
	}
	
	protected void mapTransformationError(Map<String, ListingBundle> listingBundleDictionary, JSONObject mpResponseRow) {

		// getString throws if the response row has no sku key, while an empty sku is ignored, as
		// is a sku not found in the dictionary.
		String sku = mpResponseRow.getString("sku");
		if (Strings.isNullOrEmpty(sku)) {
			return;
		}
		ListingBundle listingBundle = listingBundleDictionary.get(sku.toString());
		if (listingBundle == null) {
			return;
		}
		
		Listing listing = listingBundle.getListing();
		String errors = mpResponseRow.optString("errors");
		String warnings = mpResponseRow.optString("warnings");
		if (errors.length() > 0) {
			String messageCode = "";
			try {
			// A leading numeric code is taken from text shaped like 2004|Invalid category, giving
			// code 2004; text without a leading digit and a bar gets an empty code.
			if (errors.matches("^\\d.*\\|.*")) {
				messageCode = errors.substring(0, errors.indexOf('|'));
			}
			}catch(RuntimeException e) {
				// no code
			}
			listing.setMessage_code(messageCode);
			listing.setMessage_content("Errors on product creation: " + errors);
			// Errors close the listing and record product_created 0 in driver_data when that data
			// is an ObjectNode; warnings replace the message text only when there are no errors,
			// and leave the status alone.
			listing.setStatus("done");
			// imposta offerte create
			if( listing.getDriver_data() instanceof ObjectNode) {
        ObjectNode dd = ObjectNode.class.cast(listing.getDriver_data());
        dd.put("product_created", 0); // non e' stato creato l'offer/prodotto su questo mercato.
			}
		} else if (warnings.length() > 0) {
			listing.setMessage_content(warnings);
		}
	}
	
	protected void mapTransformationFile(Map<String, ListingBundle> listingBundleDictionary, JSONObject mpResponseRow) {
		// A row whose sku matches a listing marks it done with an informational message; unknown
		// or missing skus are skipped.
		ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.optString("sku",""));
		if (listingBundle == null) {
			return;
		}
		Listing listing = listingBundle.getListing();
		listing.setMessage_class("info");
		listing.setMessage_code("");
		listing.setMessage_content("Product info sent to marketplace");
		listing.setStatus("done");
	}
 
  public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {

    List<Shop_message> ret = new ArrayList<>();
    try {
			// Threads tied to orders are requested newest first, one thread per page, following
			// next_page_token until it is empty.
			JSONObject params = new JSONObject();
			params.put("limit", "1");
			params.put("entity_type", "MMP_ORDER");
			params.put("sort", "date,DESC");

			String next_page_token = "";
			do {
				if (!Strings.isNullOrEmpty(next_page_token)) {
					params.put("page_token", next_page_token);
				}
				JSONObject response = this.getMiraklRestService().rest("inbox/threads", params);
				JSONArray data = response.getJSONArray("data");
				next_page_token = response.optString("next_page_token", "");

				for (int i = 0; i < data.length(); i++) {

					JSONObject thread = data.optJSONObject(i);
					System.out.println(thread);
					String id = thread.getString("id");

					Date date_updated = MpUtils.string2Date(thread.getString("date_updated"));
					// Clearing the token as well as breaking stops all paging at the first thread
					// updated before fromDate, relying on the date-descending sort.
					if (date_updated.before(fromDate)) {
						next_page_token = "";
						break;
					}

					// Each thread is fetched again by id to get its entities and messages; the
					// order code is the id of the first entity of type MMP_ORDER, or empty when
					// there is none.
					JSONObject responseThread = this.getMiraklRestService().rest("inbox/threads/" + id);
					String order_id = "";
					JSONArray entities = responseThread.optJSONArray("entities");
					for (int j = 0; j < entities.length(); j++) {
						JSONObject e = entities.optJSONObject(j);
						if ( e.optString("type", "").equals("MMP_ORDER")){
							order_id = e.optString("id");
							break;
						}
					}
					
					JSONArray messages = responseThread.getJSONArray("messages");
					// Every message in the thread becomes a Shop_message with no subject, marked
					// unread and answerable. The sender comes from the from display name, the
					// recipient from the first to entry, and message_info is an empty JSON object.
					for (int j = 0; j < messages.length(); j++) {
						JSONObject mpMessage = messages.getJSONObject(j);
						Shop_message srMessage = new Shop_message();
						srMessage.setMessage_id(mpMessage.get("id").toString());
						srMessage.setMessage_date(MpUtils.string2Date(mpMessage.getString("date_created")));
						srMessage.setMessage(mpMessage.optString("body"));
						srMessage.setSubject("");
						srMessage.setFrom_name(mpMessage.optJSONObject("from").optString("display_name"));
						srMessage.setTo_name(mpMessage.optJSONArray("to").optJSONObject(0).optString("display_name"));
						if( ! Strings.isNullOrEmpty(order_id))
						  srMessage.setOrder_code(order_id);

						srMessage.setIs_read(0);
						srMessage.setIs_response_allowed(1);

						JSONObject message_info = new JSONObject();

						srMessage.setMessage_info(message_info.toString(4));
						ret.add(srMessage);
					}
				}
			} while (!Strings.isNullOrEmpty(next_page_token));
			return ret;
		} catch (ApiHttpError ex) {
			this.getDriverLogger().get().error("ApiHttpError error during getMessages: {}", ex.getSrHttpError().printAsHttpErrorMessage());
			throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".getMessages", ex);
		} catch (Exception ex) {
			throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".getMessages", ex);
		}
  }
  
  public static boolean isGetChannelCategoriesSupported() {
    return true;
  }

  /**
   * Builds the category tree from the marketplace hierarchies, with the sale fee of each category.
   */
	public List<Channel_category> getChannelCategories() {

		// The whole hierarchy is fetched unpaginated, and a synthetic root built from the
		// MP_1ST_CATEGORY_TREE constants is added at level 0, so every top-level node has a
		// parent.
		JSONObject response = this.getMiraklRestService().rest("hierarchies?paginate=false");
		Channel_category root = new Channel_category();
		root.setCategory_level(0);
		root.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
		root.setPath_id(MP_1ST_CATEGORY_TREE_ID);
		root.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
		root.setName(MP_1ST_CATEGORY_TREE_NAME);
		root.setIs_leaf(0);
		root.setChannel(this.credentialBundle.channel.getId());

		// Keyed by category code in arrival order; a repeated code replaces the earlier entry.
		LinkedHashMap<String, Channel_category> allCategoryRow = new LinkedHashMap<String, Channel_category>();
		allCategoryRow.put(MP_1ST_CATEGORY_TREE_ID, root);

		JSONArray hierarchies = response.optJSONArray("hierarchies");
		hierarchies.forEach(object -> {
			JSONObject node = (JSONObject) object;
			try {

				String parent_code = node.optString("parent_code", "");
				String code = node.optString("code", "");
				Integer level = node.optInt("level", -1);

				AtomicReference<String> label = new AtomicReference<String>();
				// The label defaults to the plain label, or to the code when that is missing, and
				// a translation with locale it overrides it.
				label.set(node.optString("label", code));
				JSONArray label_translations = node.optJSONArray("label_translations");
				label_translations.forEach(ot -> {
					JSONObject trans = (JSONObject) ot;
					if( trans.optString("locale","").equals("it")) {
						label.set(trans.optString("value", label.get()));
					}
				});
				
				// Nodes with no parent code hang under the synthetic root.
				if (parent_code.equals("")) {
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
				current.setChannel(this.credentialBundle.channel.getId());
				allCategoryRow.put(code, current);
			}catch(RuntimeException re) {
        // Any parsing failure aborts the whole tree, with the offending node in the message.
        throw new RuntimeException("error reading "+node.toString() , re);
			}
		});
		
		List<Channel_category> res = new ArrayList<Channel_category>(allCategoryRow.values());
		Map<String, Channel_category> map = res.stream()
				.collect(Collectors.toMap(Channel_category::getCategory_id, Function.identity()));
		// parents holds every code that some category names as its parent, which is how leaves are
		// found below.
		Set<String> parents = res.stream()
				.map(Channel_category::getParent_id)
				.collect(Collectors.toSet());

		res.forEach(cc -> {
			if (cc.getParent_id().equals("")) {
				cc.setParent_id("");
				cc.setPath_id(cc.getCategory_id());
				cc.setPath_name(cc.getName());

			} else {
				// Walks up through map to build the path from the root down: for root R, top node
				// A and child B, B gets path_id R:A:B and a path_name made of the three names
				// joined by " > ".
				Channel_category parent = map.get(cc.getParent_id());
				cc.setParent_id(parent.getCategory_id());

				List<String> pathList = new ArrayList<String>();
				List<String> pathNameList = new ArrayList<String>();
				pathList.add(cc.getCategory_id());
				pathNameList.add(cc.getName());

				while (parent != null) {
					pathList.add(parent.getCategory_id());
					pathNameList.add(parent.getName());
					parent = map.get(parent.getParent_id());
				}
				Collections.reverse(pathList);
				Collections.reverse(pathNameList);

				cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
				cc.setPath_name(pathNameList.stream().collect(Collectors.joining(" > ")));
			}
			// A category is a leaf only when no other category lists it as parent; in the example
			// above, A is not a leaf and B is.
			if( parents.contains(cc.getCategory_id()) ) {
				cc.setIs_leaf(0);
			}else {
				cc.setIs_leaf(1);
			}
		});

		// Rebuild path for leaf only.
		res.stream().filter(cc -> cc.getIs_leaf() == 1).forEach(cc -> {
		
		  // Leaf paths are computed again with the same parent walk, this time producing only
		  // path_id.
		  Channel_category parent = map.get(cc.getParent_id());
      cc.setParent_id(parent.getCategory_id());
      
      List<String> pathList = new ArrayList<String>();
      pathList.add(cc.getCategory_id());
      while (parent != null) {
        pathList.add(parent.getCategory_id());
        parent = map.get(parent.getParent_id());
      }
      Collections.reverse(pathList);
      cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
		});
		// Fees are fetched per category after the tree is built, which adds one HTTP call for each
		// category.
		res = getChannelCategoriesFees(res);
		return res;
	}
	
	private List<Channel_category> getChannelCategoriesFees(List<Channel_category> categories) {
		
		// The offer condition to price is read from the extra_info key
		// channel_categories_condition, defaulting to Nuovo; the channel code is the row key
		// looked up in the fee table.
		JSONObject credentialExtraInfo = new JSONObject( this.credentialBundle.getCredential().getExtra_info());
		String conditionToSearch = 
				MpUtils.getStringIfSet( credentialExtraInfo, "channel_categories_condition", "Nuovo");

		String channelName = this.credentialBundle.getChannel().getChannel_code();
		
		categories.forEach(c->{
			String categoryCode = c.getCategory_id();
			// The synthetic root is sent as ROOT_MERCHANDISE.
			if( MP_1ST_CATEGORY_TREE_ID.compareTo(categoryCode) == 0) { // map the root in mediamarkt api standard
				categoryCode = "ROOT_MERCHANDISE";
			}
			try {
				// Calls the commission rules endpoint with the URL-encoded category code; the
				// callback reads the body as UTF-8 text and returns its rules array.
				ArrayNode rules =  get(this.apiServer + "/mmp/private/setting/commission/category/rules?categoryCode="+URLEncoder.encode(categoryCode, "UTF-8"), entity -> {
					try {
						String resultAsString = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)).lines()
								.collect(Collectors.joining("\n"));
						JsonNode res = om.readTree(resultAsString);
						return res.withArrayProperty("rules");
					} catch (UnsupportedOperationException e1) {
						throw new RuntimeException(e1);
					} catch (IOException e1) {
						throw new RuntimeException(e1);
					}
				} );
				// Fees form a table with one row per channel and one column per condition, both
				// discovered from the rules; row 0 and column 0 are Others, used by rules with no
				// CHANNEL or OFFER_STATE predicate and as the fallback.
				String GENERIC_FEE = "Others";
				List<String> conditionsDiscovered = new ArrayList<String>();
				conditionsDiscovered.add(GENERIC_FEE);
				List<String> channelsDiscovered = new ArrayList<String>();
				channelsDiscovered.add(GENERIC_FEE);
				
				// fees.get(row).get(column) = fee as double;
				List<List<Double>> fees = new ArrayList<List<Double>>();
					
				fees.add(new ArrayList<Double>());
				fees.get(0).add(null);
				rules.forEach(f -> {
					List<String> conditionsFee = new ArrayList<String>();
					List<String> channelsFee = new ArrayList<String>();
					
			        JsonNode predicates = f.path("predicates");
			        // Only OFFER_STATE and CHANNEL predicates are read; other predicate types do
			        // not narrow the rule here.
			        for( int i =0 ; i<predicates.size() ; i++)
			        {
			        	String type =predicates.get(i).get("type").asText(); 
			        	ArrayNode values = predicates.get(i).withArrayProperty("values");
			        	if( type.compareTo("OFFER_STATE") == 0) {
			        		for (JsonNode node : values) {
				                conditionsFee.add(node.asText());
			        		}
			        	}else if( type.compareTo("CHANNEL") == 0) {
			        		for (JsonNode node : values) {
				                channelsFee.add(node.asText());
			        		}
			        	}
			        }
					/**********************************************************************
					 * Correct fees matrix rows/columns. ************************* Add
					 * columns/rows to fees if new channel/condition appear
					 **********************************************************************/
					channelsFee.forEach(ch1 -> {
						// New channels and conditions are appended to the discovered lists before
						// the table grows, so their index matches a row or column.
						if (!channelsDiscovered.contains(ch1)) {
							channelsDiscovered.add(ch1);
						}
					});
					conditionsFee.forEach(cond1 -> {
						if (!conditionsDiscovered.contains(cond1)) {
							conditionsDiscovered.add(cond1);
						}
					});

					// A rule with no channel or no condition predicate is stored under Others for
					// that axis.
					if (channelsFee.isEmpty()) {
						channelsFee.add(GENERIC_FEE);
					}
					if (conditionsFee.isEmpty()) {
						conditionsFee.add(GENERIC_FEE);
					}
					/**********************************************************************
					 * Add columns to fees for new conditions
					 **********************************************************************/

					int colsToAdd = conditionsDiscovered.size() - fees.get(0).size();
					// size of fees.get(0) is the number of columns (conditions)
					fees.forEach(r -> {
						// New columns are appended to every existing row as null.
						for (int i1 = 0; i1 < colsToAdd; i1++) {
							r.add(null);
						}
					});

					/**********************************************************************
					 * If needed Add a ROW. Rows are created with always fees.get(0).size() ==
					 * conditionsDiscovered.size()
					 **********************************************************************/
					int rowsToAdd = channelsDiscovered.size() - fees.size();
					// New rows are created already at the full column count, so every row keeps
					// the same width.
					for (int i = 0; i < rowsToAdd; i++) {
						fees.add(new ArrayList<Double>());
						for (int y = 0; y < conditionsDiscovered.size(); y++) {
							fees.get(fees.size() - 1).add(null);
						}
					}

					/**********************************************************************
					 * Find fee value
					 **********************************************************************/
			        JsonNode brackets = f.path("brackets");
					int iFee = 0;
					// With one bracket its fee is used; with several, the first PERCENT bracket is
					// used, or the first bracket if none is PERCENT.
					if( brackets.size() != 1 ) {
						for( int i=0 ; i<brackets.size() ; i++) {
				        	String type =brackets.get(i).get("fee").get("type").asText(); 
				        	if(  type.compareTo("PERCENT") == 0 ) {
				        		iFee = i;
				        		break;
				        	}
						}
					}
					Double fee = brackets.get(iFee).get("fee").get("value").asDouble();

					/**********************************************************************
					 * Update fees matrix
					 **********************************************************************/
					for (int ch = 0; ch < channelsFee.size(); ch++) {
						// The fee is written into every channel and condition cell the rule
						// covers; a later rule covering the same cell overwrites it.
						int row1 = channelsDiscovered.indexOf(channelsFee.get(ch));
						for (int cond = 0; cond < conditionsFee.size(); cond++) {
							int col1 = conditionsDiscovered.indexOf(conditionsFee.get(cond));
							fees.get(row1).set(col1, fee);
						}
					}
				});

				/**********************************************************************
				 * Lookup by row/column
				 **********************************************************************/
				int row = channelsDiscovered.indexOf(channelName);
				if (row == -1) {
					row = 0;
				}
				int col = conditionsDiscovered.indexOf(conditionToSearch);
				if (col == -1) {
					col = 0;
				}
				// The fallback moves to column 0 first and then to row 0, so the result can still
				// be null when Others has no fee, and that null is stored.
				if (fees.get(row).get(col) == null) { // if null, remap to generic column/row
															// "Others".
					col = 0;

					if (fees.get(row).get(col) == null) { // if still null, fall back to the generic
															// "Others" channel row
						row = 0;
					}
				}
				c.setSale_fee_perc(fees.get(row).get(col));	
				
			}catch(Exception e) {
				// Any failure for one category, including an HTTP error, aborts the whole fee
				// pass.
				throw new RuntimeException(e);
			}
		});
		return categories;
	}

	/**
	 * Execute a GET authenticated with the web auth code and transform the result.
	 * @param urlString - url to call
	 * @param consumer - the result transformer 
	 * @return the result as valued in consumer
	 */
	private <T> T get(String urlString, Function<HttpEntity, T> consumer) {
		// Problems reading extra_info are ignored here and leave the code blank, so the blank
		// check below reports them instead.
		String authCode = "";
		try {
			JSONObject credentialExtraInfo = new JSONObject( this.credentialBundle.getCredential().getExtra_info());
			authCode = MpUtils.getStringIfSet( credentialExtraInfo, "web_auth_code");
		}catch(Exception e) {
			
		}

		if (StringUtils.isBlank(authCode)) {
			throw new RuntimeException("web auth code in credential cannot be null");
		}

		// A new client is created per call and closed with the try block; the code is sent as an
		// Authorization cookie, not as a header.
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet post = new HttpGet(urlString);
			post.setHeader("cookie", "Authorization=" + authCode);
			return executeOnInputStream(httpclient, post, consumer);

		} catch (ClientProtocolException e1) {
			throw new RuntimeException(e1);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Execute the stream and fire listener.
	 * @param httpclient - the client 
	 * @param request - the httprequest
	 * @param consumer - result transformer
	 * @return the result as valued in consumer
	 */
	protected <T> T executeOnInputStream(final CloseableHttpClient httpclient, final HttpRequestBase request, Function<HttpEntity, T> consumer) {
		try {
			// The response is closed when this block ends, so the consumer has to read the entity
			// fully before returning.
			try (CloseableHttpResponse response = httpclient.execute(request)) {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					throw new IllegalStateException("mirakl return no response");
				}
				// Any status other than 200 fails. The body is read as JSON for error and
				// error_description, and if it cannot be read that way, the raw body is put in the
				// message.
				if (response.getStatusLine().getStatusCode() != 200) {
					String resultAsString = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)).lines()
							.collect(Collectors.joining("\n"));
					try {
						@SuppressWarnings("unchecked")
						Map<String, Object> resultAsMap = om.readValue(resultAsString, Map.class);
						String error = (String) resultAsMap.get("error");
						String message = (String) resultAsMap.get("error_description");
						throw new IllegalStateException(
								"mirakl returned " + response.getStatusLine().getStatusCode() + " with error:[" + error + "] message[" + message + "]");

					} catch (IllegalStateException e) {
						// IllegalStateException is a RuntimeException, so it is rethrown first to
						// keep the parsed message from being wrapped by the catch below.
						throw e;
					} catch (IOException | RuntimeException e) {
						throw new IllegalStateException(
								"mirakl returned " + response.getStatusLine().getStatusCode() + " with response: " + resultAsString, e);
					}
				}
				return consumer.apply(response.getEntity());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
  
  
  /**
   * Maps the credential channel to the marketplace channel code.
   */
	protected String getChannelCode() {
	  Channel channel = this.credentialBundle.getChannel();
    // Channels outside the six listed codes map to an empty code.
    switch (channel.getChannel_code()) {
      case "mediaworld.it":
        return "MMIT";
      case "mediamarkt.de":
        return "MMDE";
      case "mediamarkt.es":
        return "MMES";
      case "mediamarkt.nl":
        return "MMNL";
      case "mediamarkt.at":
        return "MMAT";
      case "mediamarkt.be":
        return "MMBE";
      default:
        return "";
    }
	};

	protected String getListingsActionsImportId(ListingsBundle listingsBundle) throws Exception {
	  // Payload saving is on while rows are built, so each row's text is recorded against its
	  // listing.
	  this.enableSaveListingPayload(true);
    String fieldSeparator = ";";
    String rowSeparator = "\n";
    String ret = "";
    try {
      // Every field is quoted and its inner quotes doubled, and fields are joined by semicolons:
      // ab"c becomes "ab""c". A field already starting with two quotes is logged as a warning.
      Function<List<String>, String> toRow = list -> {
        StringBuilder sb = new StringBuilder();
        sb.append(list.stream()
              .peek(s -> {
                if (s.startsWith("\"\"")) {
                  logger.warn("Multiple quotes found at the beginning of the string: {}", s);
                }
              })
              .map(s -> s.replace("\"", "\"\""))
              .map(s -> "\"%s\"".formatted(s))
              .collect(Collectors.joining(fieldSeparator)));
        sb.append(rowSeparator);
        return sb.toString();
      };

      // Compiling the CSV
      List<String> csv = new ArrayList<String>();
      csv.add(toRow.apply(getListingImportCsvHeaders()));

      for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
        Listing listing = listingBundle.getListing();
        // Listings already done are left out of the CSV.
        if (listing.getStatus().equals("done")) {
          continue;
        }
        try {
          List<String> values = this.getListingImportCsvRow(listingBundle, listingsBundle.getCountries_iso_2());
          String row = toRow.apply(values);
          csv.add(row);
          saveListingPayloadRequest(listing, row);
        } catch (Exception ex) {
          // A failing row marks only its own listing as a pre-send error and done, leaving it out
          // of the CSV while the other rows are still sent.
          listing.setMessage_class("error");
          listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
          String errorMessage = "getListingsActionsImportId to csv:" + (ex instanceof MarketplaceException ? ((MarketplaceException) ex).getOriginalMessage() : ex.getMessage());
          listing.setMessage_content(errorMessage);
          listing.setStatus("done");
        }
      }

      JSONObject params = new JSONObject();
      params.put("import_mode", "NORMAL");

      JSONObject queryParams = new JSONObject();
      // shop_id is sent only when the credential has a marketplace app id, parsed as an integer.
      if (StringUtils.isNotBlank(this.credentialBundle.credential.getMarketplace_app_id())) {
        queryParams.put("shop_id", Integer.valueOf(this.credentialBundle.credential.getMarketplace_app_id()));
      }

      // Rows already end with a newline, so they are concatenated without a separator.
      JSONObject response = this.getMiraklRestService().restPostCsv("offers/imports", String.join("", csv), params, queryParams);
      // A response without import_id is reported as MP_SYS_ERROR through exception.
      if (!response.has("import_id")) {
      exception("MP_SYS_ERROR", "getListingsActionsImportId", "No import_id in response");
      }
      ret = response.get("import_id").toString();
    } catch (MarketplaceException ex) {
      throw ex;
    } catch (Exception ex) {
      throw ex;
    }
    this.enableSaveListingPayload(false);
    return ret;
	}

}
