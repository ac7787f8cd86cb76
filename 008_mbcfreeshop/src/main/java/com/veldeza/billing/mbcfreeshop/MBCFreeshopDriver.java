/*
 * Turns billing bundles of marketplace orders into JSON order documents and posts them to a remote
 * billing endpoint, recording the outcome on each order's Billing_info. processOrders first checks
 * that every bundle has a Billing_info, then routes each one by status. Pending orders go through
 * sendOrder, which calls buildOrder to map header and rows into the payload and postProducts to
 * send it. postProducts and getProducts both run through executeCall, which builds a fresh
 * NTLM-authenticated HTTP client from the company billing settings for each request. Errors raised
 * while handling a single order end up as message fields and a FAILED status for that order.
 */
package com.veldeza.billing.mbcfreeshop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.billing.BillingException;
import com.veldeza.billing.OrderBundleBilling;
import com.veldeza.billing.OrdersBundleBilling;
import com.veldeza.billing.enums.BillingDocumentTypeEnum;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.BillingContextDto;
import com.veldeza.common.model.json.BillingInfoDriverInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

public class MBCFreeshopDriver extends BillingDriver {

	
	/**
	 * Fallback endpoint used by getUrl when the configured URL is empty or reading it throws; the
	 * query asks for each record's products to be expanded.
	 */
	private final static String test_url="https://mbc.example:7848/MKP/api/LS/MKPDoc/v2.0/companies(2499C2FC-55E5-EF11-B3F0-005056ADB44D)/mkpCards?$expand=products";

	public MBCFreeshopDriver(BillingDriverBundle driverBundle) {
		super(driverBundle);
	}
	
	@Override 
	public Boolean checkCredential() {
		// Always throws, so any caller asking this driver to check credentials gets a
		// BillingException instead of a result.
		throw new BillingException("BILLING_SYS_ERROR", this.getClass().getSimpleName() + ".checkCredential", "Method not implemented in driver, but it should");
	}
	
	//this is not more used but must be defined
	public static boolean needApiManagement() {
		return true;
	}

	//this is not more used but must be defined
	public static boolean needApiAuthorization() {
		return true;
	}

	/**
	 * Only the multipleDocuments option is advertised for this driver.
	 */
	public static List<BillingOptionFieldEnum> getAvailableOptions(){
		return Arrays.asList(BillingOptionFieldEnum.multipleDocuments);		
	}
	
	/**
	 * Billed orders are always excluded, and the allowed documents are the same invoice-only list
	 * that getAllowedDocumentType returns.
	 */
	@Override
	public BillingContextDto getOptions(String usage) {
		BillingContextDto result=new BillingContextDto();
		Boolean excludeBilled=true;
		result.setExcludeBilled(excludeBilled);
		result.setAllowedDocs(getAllowedDocumentType());
		return result;
	}
	
	@Override
	public List<String> getAllowedDocumentType(){
		return Arrays.asList(BillingDocumentTypeEnum.invoice.toString());
	}

	/**
	 * An order is billed automatically unless it belongs to shop 57, is already marked billed
	 * (billed equal to 1) or has status "standby"; every other order returns true.
	 */
	@Override
	public boolean mustBeAutomaticallyBilled(Order_head oh) {
		if (oh.getShop().equals(57l)) return false;
		if (oh.getBilled()==1) return false;
		if (oh.getStatus().equals("standby")) return false;
		if (oh.getStatus().equals("standby")) return false;
		return true;
	}

	@Override
	public OrdersBundleBilling processOrders(OrdersBundleBilling ordersBundleBilling) {
		// Checks all bundles before sending anything, so one missing Billing_info aborts the whole
		// call with an exception and no order of the batch is posted.
		ordersBundleBilling.getOrderBundles().stream().forEach(obb1->{
			if (obb1.getBilling_info()==null) throw new RuntimeException("missing billing_info for order_head.id=" + obb1.getOrder_head().getId());
		});
		
		
		for(OrderBundleBilling obb:ordersBundleBilling.getOrderBundles()) {
			try {
				// Only PENDING orders are sent and WAITING ones are left as they are; any other
				// status gets a fatal message, which the check after the try turns into FAILED.
				switch (obb.getBilling_info().getStatus()) {
				case Billing_info.STATUS.PENDING://OPEN
					getDriverLogger().get().info("for order_head {} with billing_info in status {} we send the order", obb.getOrder_head().getId(), obb.getBilling_info().getStatus());
					sendOrder(obb);
					break;
				case Billing_info.STATUS.WAITING://SENT
					getDriverLogger().get().info("for order_head {} with billing_info in status {} we do nothing", obb.getOrder_head().getId(), obb.getBilling_info().getStatus());
					break;
				default://do not allow any other status
					getDriverLogger().get().info("for order_head {} with billing_info in status {} is not managed", obb.getOrder_head().getId(), obb.getBilling_info().getStatus());
					obb.getBilling_info().setMessage_code("BILLING_DRIVER_ERROR");
					obb.getBilling_info().setMessage_class("fatal");
					obb.getBilling_info().setMessage_content("Status " + obb.getBilling_info().getStatus() + " not managed");
					break;
				}
				
				
				// Runs after every branch, so the driver name is stored on the Billing_info even
				// for orders that were skipped or rejected.
				Billing_info info=obb.getBilling_info();
				BillingInfoDriverInfo driver_info=new BillingInfoDriverInfo(info);
				driver_info.setProperty(BillingInfoDriverInfo.Property.DRIVER_NAME, getName());
				driver_info.update(info);
				
			}catch(RuntimeException ex) {
				// Any runtime failure for this order, such as a missing sku or an unreadable
				// response, is recorded with its full stack trace and marks only this order
				// FAILED; the loop goes on with the next bundle.
				getDriverLogger().get().info("Exception for order_head {}", obb.getOrder_head().getId(), ex);
				obb.getBilling_info().setMessage_class("error");
				obb.getBilling_info().setMessage_code("BILLING_DRIVER_ERROR");
				obb.getBilling_info().setMessage_content("Error while processing billing: \n" + Throwables.getStackTraceAsString(ex));
				obb.getBilling_info().setStatus(Billing_info.STATUS.FAILED);
			}
			
			// Catches failures reported through the message class rather than by exception, such
			// as an error object returned by the service or an unmanaged status, so both paths end
			// with status FAILED.
			if (obb.getBilling_info().getMessage_class().equals("error")|| obb.getBilling_info().getMessage_class().equals("fatal")) obb.getBilling_info().setStatus(Billing_info.STATUS.FAILED);

			
		}
		return ordersBundleBilling;
	}
	
	
	/**
	 * Sends one pending order and writes the request, response and outcome into its Billing_info;
	 * on an error response the status is left for processOrders to set to FAILED.
	 */
	private void sendOrder(OrderBundleBilling obb) {
		Billing_info info=obb.getBilling_info();
		
		if (obb.getBilling_info()==null) throw new RuntimeException();

		// Clears messages from earlier attempts so that a stale "error" or "fatal" class cannot
		// fail this run in the checks below or in processOrders.
		info.setMessage_content("");
		info.setMessage_code("");
		info.setMessage_class("none");

		// The payload is built before the service is contacted, so a row without a sku throws
		// before anything is posted.
		ObjectNode orderToSend=buildOrder(obb);
		
		JsonNode result=postProducts(orderToSend);
		
		BillingInfoDriverInfo driver_info=new BillingInfoDriverInfo(info);
		driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_REQUEST, orderToSend.toString());
		driver_info.setProperty(BillingInfoDriverInfo.Property.CREATE_DOC_RESPONSE, result.toString());
		
		// postProducts returns an object with an "error" member both when the service replies with
		// one and when it wraps a non-2xx reply, so this one test covers both cases.
		if (result.has("error")) {
			String error_code=result.withObjectProperty("error").path("code").asText("N/A");
			String message_content="Error from MBC\n" + 
					"Error code: " + error_code + "\n" + 
					"Error message: " + result.withObjectProperty("error").path("message").asText("N/A");
			// A duplicate-key error code gets a leading note saying the order was already
			// inserted, placed before the raw code and message.
			if (error_code.equals("Internal_EntityWithSameKeyExists")) message_content="Ordine già inserito su MBC\n\n" + message_content; 
			
			info.setMessage_content(message_content);
			info.setMessage_code("");
			info.setMessage_class("error");					
		}
		else {
			
			
			// On success the document id is the same orders_Id put into the payload, for example
			// "SHSR-00001234", not a value read from the response.
			info.setDocument_id(orderToSend.get("orders_Id").asText());
			
			info.setDate_document(new Date());
			info.setStatus(Billing_info.STATUS.PROCESSED);
		}
		
		
		// Status date and status are stored only for successful sends; error paths keep the
		// request and response properties but not these two.
		if (!info.getMessage_class().equals("error") && !info.getMessage_class().equals("fatal")) {
			SimpleDateFormat customSdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
			driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS_DATE, customSdf.format(new Date()));
			driver_info.setProperty(BillingInfoDriverInfo.Property.LAST_STATUS, info.getStatus());
		}
		
		updateDriverInfo(info, driver_info);
		info.setModified(new Date());
		
	}
	
	/**
	 * Builds the JSON document that sendOrder posts, from an order header and its rows; most text
	 * values pass through trimTo, which turns null into an empty string and cuts each value to the
	 * given length.
	 */
	public ObjectNode buildOrder(OrderBundleBilling obb) {
		Order_head oh=obb.getOrder_head();
		
		
		
		ObjectNode order=JsonNodeFactory.instance.objectNode();
		
		// The header and each product row carry this same id.
		String orders_id=buildOrderId(oh);
		
		order.put("@odata.etag", "W/\"JzE5OzgwMDE0ODM1MjExMzk5NzU2MjIxOzAwOyc=\"");
		order.put("orders_Id", orders_id);
		
		// Compares the buyer email exactly against one fixed address; when it matches, the
		// customer invoice flag is forced off.
		boolean isInvoiceByAmazon=oh.getBuyer_email().equals("no-reply-amazon-iba-buyer@marketplace.amazon.it");
		
		order.put("orderTotal", oh.getPrice());

		// The customer invoice flag is true only for a B2B order (is_b2b equal to 1) with a
		// non-empty VAT number, whose buyer email is not the fixed address and whose marketplace
		// is not the one excluded by name.
		boolean customerivoiceEnabled=false;
		if (isInvoiceByAmazon) customerivoiceEnabled=false;
		else if (oh.getMarketplace_code().equals("Amazon")) customerivoiceEnabled=false;
		else  if (Integer.valueOf(1).equals(oh.getIs_b2b()) && !Strings.isNullOrEmpty(oh.getBuyer_vat())) customerivoiceEnabled=true;
		else customerivoiceEnabled=false;
		
		order.put("companyname", trimTo(oh.getBuyer_name(), 100));
		// With no first address line the billing street is sent empty; otherwise both lines are
		// joined with a space before the 100-character cut.
		if (Strings.isNullOrEmpty(oh.getBuyer_address1())) order.put("customersstreetaddress", "");
		else order.put("customersstreetaddress", trimTo(oh.getBuyer_address1() + " " + oh.getBuyer_address2(), 100));
		order.put("customercity", trimTo(oh.getBuyer_city(), 30));
		order.put("customercountry", getCountryISO2(oh.getBuyer_country(), ""));
		order.put("customercounty", trimTo(oh.getBuyer_province(), 10));
		order.put("customeremail", trimTo(oh.getBuyer_email(), 80));
		order.put("customerfirstname", trimTo(oh.getBuyer_name(), 100));
		// The VAT number is used when present, otherwise the fiscal code.
		order.put("customervatcode", trimTo(Strings.isNullOrEmpty(oh.getBuyer_vat()) ? oh.getBuyer_fiscal_code() : oh.getBuyer_vat(), 20));
		order.put("customerzip", trimTo(oh.getBuyer_zip(), 20));
		order.put("custoertelephone", trimTo(oh.getBuyer_phone(), 30));
		order.put("customercell", trimTo(oh.getBuyer_mobile(), 30));
		order.put("customerinvoiceFECode", trimTo(oh.getBuyer_invoice_ecode(), 30));
		order.put("customerCertMail", trimTo(oh.getBuyer_pec(), 30));
		
		order.put("companyname1", "");
		//delivery fields: the _dd values, falling back to the buyer ones
		order.put("customername", trimFirstNotNull(oh.getBuyer_name_dd(), oh.getBuyer_name(), 100));
	// The delivery street uses the delivery address lines when the first one is set and falls back
	// to the buyer's lines otherwise, joined the same way as the billing street.
	if (Strings.isNullOrEmpty(oh.getBuyer_address1_dd())) {
			order.put("customerstreetaddress", trimTo(oh.getBuyer_address1() + " " + oh.getBuyer_address2(), 100));
		}
		else {
			order.put("customerstreetaddress", trimTo(oh.getBuyer_address1_dd() + " " + oh.getBuyer_address2_dd(), 100));
		}
	order.put("customercity1", trimFirstNotNull(oh.getBuyer_city_dd(), oh.getBuyer_city(), 30));
		// Falls back to the buyer country when the delivery country is empty, then passes the
		// value to getCountryISO2 with an empty default.
		String buyer_country_dd=Strings.isNullOrEmpty(oh.getBuyer_country_dd())?oh.getBuyer_country():oh.getBuyer_country_dd();
	order.put("customercountry1", getCountryISO2(buyer_country_dd, ""));
	order.put("customercounty1", trimFirstNotNull(oh.getBuyer_province_dd(), oh.getBuyer_province(), 10));
	order.put("customerzip1", trimFirstNotNull(oh.getBuyer_zip_dd(), oh.getBuyer_zip(), 20));
		
		
		order.put("customerinvoice", customerivoiceEnabled);
		order.put("customerSpedizioniere", "03");
		order.put("customerSpeseTrasporto", oh.getShipping_price());
		
		// Payment method and caller id depend on the marketplace code, compared ignoring case;
		// unknown marketplaces send an empty method and the default caller id.
		String customerMetodoPagamento="";
		
		String callerID="Acmeshop";
		
		// For this marketplace the payment code is mapped ignoring case, so "Bank Wire" gives
		// "BOWEB" and "CC" gives "CC"; unmatched or null codes give an empty method.
		if (oh.getMarketplace_code().equalsIgnoreCase("Scaboo")) {
			if ("paypal".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="PP";
			else if ("cc".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="CC";
			else if ("carta di credito".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="CC";
			else if ("payment by check".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="BOWEB";
			else if ("bank wire".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="BOWEB";
			else if ("bonifico bancario".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="BOWEB";
			else if ("contrassegno".equalsIgnoreCase(oh.getPayment_code())) customerMetodoPagamento="CONTR1";
			else customerMetodoPagamento="";	
		}
		else if (oh.getMarketplace_code().equalsIgnoreCase("Amazon")) {
			customerMetodoPagamento="BOAMA";
			callerID="SELAMA";
		} else if (oh.getMarketplace_code().equalsIgnoreCase("Ebay")){
			customerMetodoPagamento="BOEBAY";
		} else if (oh.getMarketplace_code().equalsIgnoreCase("Manomano")){
			customerMetodoPagamento="BOMANO";
			// Only that channel, compared ignoring case, changes the caller id; other channels of
			// the marketplace keep the default.
			if ("Manomano_fr".equalsIgnoreCase(oh.getChannel_code())) {
				callerID="SELLFR";
			}
		} else if (oh.getMarketplace_code().equalsIgnoreCase("LeroyMerlin")){
			customerMetodoPagamento="BOLER";
		}else {
			customerMetodoPagamento="";
		}
		order.put("customerMetodoPagamento", customerMetodoPagamento);
		// Only orders mapped to "BOWEB" (check or bank wire) are sent as unpaid; every other
		// method, including the empty one, is sent as paid.
		if (customerMetodoPagamento.equals("BOWEB")) order.put("customerPagato", false);
		else order.put("customerPagato", true);
		order.put("CallerID", callerID);
		ArrayNode products=order.withArrayProperty("products");
		
		// The plain row-price sum is tried first, so it wins whenever shipping adds nothing. When
		// none of the three sums matches the header price, both flags stay false and rows are sent
		// at their own price. Example: a header of 25.0 with two rows priced 10.0, each with
		// shipping cost 2.5, fails the plain sum of 20.0 but matches 12.5 + 12.5, so
		// addRowShippingCost is set and each row is sent at 12.5.
		boolean addRowShippingCost=false;
		boolean addRowShippingPrice=false;
		
		//find out which row amounts add up to the order total
		if (sameAmount(oh.getPrice(), obb.getOrder_rows().stream().map(Order_row::getPrice).reduce((p1,p2)->p1+p2).orElse(0.0d))) {
			addRowShippingCost=false;
			addRowShippingPrice=false;
		}
		else if (sameAmount(oh.getPrice(), obb.getOrder_rows().stream().map(or->or.getPrice() + or.getShipping_cost()).reduce((p1,p2)->p1+p2).orElse(0.0d))) {
			addRowShippingCost=true;
			addRowShippingPrice=false;
		}
		else if (sameAmount(oh.getPrice(), obb.getOrder_rows().stream().map(or->or.getPrice() + or.getShipping_price()).reduce((p1,p2)->p1+p2).orElse(0.0d))) {
			addRowShippingCost=false;
			addRowShippingPrice=true;
		}
		
		
		// i counts rows from 1, so the line numbers are 10000, 20000, 30000 in row order.
		int i=1;
		for(Order_row or:obb.getOrder_rows()) {
			ObjectNode product=JsonNodeFactory.instance.objectNode();
			product.put("@odata.etag", "W/\"JzIwOzE1MTkzNjg0OTgwMjkxMzkzNjU4MTswMDsn\"");
			product.put("orders_Id", orders_id);
			product.put("lineno", i*10000);
			product.put("storagecode", "INT01");
			
			// The sku in the row's product_info takes precedence; a missing node or field yields
			// null and triggers the fallback below.
			String sku=null;
			if (or.getProduct_info()!=null) sku=or.getProduct_info().path("sku").asText(null);
			//fall back to the row sku without its numeric prefix
			if (Strings.isNullOrEmpty(sku)) {
				String rowSku=or.getSku();
				// Example: "123_ABC_X" has a numeric first part, so "123_" is removed and "ABC_X"
				// is sent; "AB_12" has a non-numeric first part, leaves the sku empty and fails
				// the check below.
				if (!Strings.isNullOrEmpty(rowSku) && rowSku.contains("_")) {
					String[] parts=rowSku.split("_");
					if (parts.length>=2 && parts[0].matches("[0-9]+")) sku=rowSku.replaceFirst(parts[0] + "_", "");
				}
			}
			// A row without a usable sku aborts the whole order; processOrders catches the
			// exception and marks the order FAILED.
			if (Strings.isNullOrEmpty(sku)) throw new RuntimeException("Unable to send order " + oh.getId() + " cause for row " + or.getId() + " product_info.sku was not found");
			
			product.put("productcode", sku);
			
			product.put("quantity", or.getQuantity());
			
			// Each row price follows the flag chosen above, so the rows use the same sum that
			// matched the header price.
			double orPrice=-1;
			if (addRowShippingCost) orPrice=or.getPrice() + or.getShipping_cost();
			else if (addRowShippingPrice) orPrice=or.getPrice() + or.getShipping_price();
			else orPrice=or.getPrice();
			
			if (isInvoiceByAmazon) {
				product.put("productprice", orPrice);
				
			}else {
				
				product.put("productprice", orPrice);	
			}
			
			
			
			products.add(product);
			i++;
		}
		
		return order;
	}	
	
	
	/**
	 * Joins the first two letters of the marketplace code in upper case, "SR-" and the order id
	 * padded to eight digits, so code "Shop" with id 1234 gives "SHSR-00001234". A code shorter
	 * than two characters makes substring throw, and ids longer than eight digits are not cut.
	 */
	private String buildOrderId(Order_head oh) {
		String orders_id=Strings.padStart(Long.toString(oh.getId()), 8, '0');
		return oh.getMarketplace_code().substring(0,2).toUpperCase(Locale.ITALIAN) + "SR-" +  orders_id;

		
	}
	
	/**
	 * The absolute tolerance of 1e-6 absorbs floating-point error in the row sums, so 0.1 + 0.2
	 * counts as equal to 0.3.
	 */
	private boolean sameAmount(double a, double b) {
		return Math.abs(a - b) < 1e-6;
	}
	
	/**
	 * An empty first value counts as missing, just like null, and falls back to the second one. A
	 * first value of only spaces does not fall back and ends up empty after trimming.
	 */
	private String trimFirstNotNull(String first, String last, int maxLength) {
		if (!Strings.isNullOrEmpty(first)) return trimTo(first, maxLength);
		else return trimTo(last, maxLength);
	}
	
	/**
	 * Null becomes an empty string; other values are trimmed and then cut to maxLength, so "
	 * abcdef " with maxLength 4 gives "abcd".
	 */
	private String trimTo(String toTrim, int maxLength) {
		if (toTrim==null) return "";
		String res=toTrim.trim();
		if (res.length()<=maxLength) return res;
		else return res.substring(0, maxLength);
	}
	
	/**
	 * Reads the endpoint URL from the company billing settings; an empty value, or any runtime
	 * failure while reading it such as a missing setting, returns test_url instead.
	 */
	private String getUrl() {
		try {
			Map<String,JsonNode> mapCompanyBillingDefinitions=getDriverBundle().getMapCompanyBillingDefinitions();
			String url=mapCompanyBillingDefinitions.get("billing-setting-mbcfreeshop-api-url").path("value").asText();
			if (Strings.isNullOrEmpty(url)) { 
				if (getDriverLogger().isPresent()) getDriverLogger().get().info("url from credential config is null or empty. We will use the default one");
					return test_url;
			}
			else {
				getDriverLogger().get().info("used url from credential config");
				return url;
			}
		}catch(RuntimeException re) {
			getDriverLogger().get().info("exception on getUrl. We will use the default one", re);
			return test_url;
		}
	}
	
	/**
	 * A missing or non-boolean value defaults to true, and any runtime failure while reading the
	 * setting also gives true, so certificates are checked unless the setting says false.
	 */
	private boolean getVerifyCertificate() {
		try {
			Map<String,JsonNode> mapCompanyBillingDefinitions=getDriverBundle().getMapCompanyBillingDefinitions();
			return mapCompanyBillingDefinitions.get("billing-setting-mbcfreeshop-api-verify-certificate").path("value").asBoolean(true);
		}
		catch(RuntimeException re) {
			getDriverLogger().get().info("exception on getVerifyCertificate. Defaulting to true", re);
			return true;
		}
	}
	
	/**
	 * Sends a GET to the configured URL and prints the status code and the pretty-printed JSON
	 * body to standard output; it returns nothing, and a read failure is rethrown unchecked.
	 */
	public void getProducts() {
		HttpGet get=new HttpGet(getUrl());
		
		
		executeCall(get, (response)->{
		System.out.println(response.getStatusLine().getStatusCode());
		try (InputStream is=response.getEntity().getContent()){
			JsonNode tree=new ObjectMapper().readTree(is);
		
			System.out.println(tree.toPrettyString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return null;
		});
	}
	
	/**
	 * Posts the JSON document and answers with a JsonNode: the parsed body on 2xx, otherwise an
	 * object with an "error" member that sendOrder reads.
	 */
	public JsonNode postProducts(ObjectNode product) {		
		HttpPost post=new HttpPost(getUrl());

		// The body is the document's compact JSON text encoded as UTF-8.
		post.setEntity(new StringEntity(product.toString(), Charset.forName("UTF8")));
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Accept", "*/*");
		post.setHeader("User-Agent", "PostmanRuntime/7.36.1");
		
		return executeCall(post, (response)->{
			int statusCode=response.getStatusLine().getStatusCode();
			getDriverLogger().get().info("onPostProduct http post returned {}", statusCode);
			if (response.getStatusLine().getStatusCode()>=200 && response.getStatusLine().getStatusCode()<300) {
				try (InputStream is=response.getEntity().getContent()){
					return new ObjectMapper().readTree(is);
				} catch (IOException ioe) {
					getDriverLogger().get().info("exception on postProducts", ioe);
					throw new UncheckedIOException(ioe);
				}
			}else {//error or anything else
				// Keeps the raw body text so that a non-JSON reply can still be shown in the
				// exception message below.
				String res="N/A";
				try (InputStream is=response.getEntity().getContent()){
					res=new String(is.readAllBytes(), StandardCharsets.UTF_8);
					JsonNode tree=new ObjectMapper().readTree(res);
					
					if (tree.has("error")) {
						getDriverLogger().get().info("onPostProduct on error http post returned content {}", tree);
						
						return tree;
					}
					else{
						// Wraps a JSON reply without "error" into the same error, code and message
						// shape that sendOrder reads, so a 500 reply becomes code "http error code
						// 500" with the body in the message.
						ObjectNode errorResponse=JsonNodeFactory.instance.objectNode();
						errorResponse.withObjectProperty("error").put("code", "http error code " + statusCode); 
						errorResponse.withObjectProperty("error").put("message", "http error with content:" + tree.toString()); 
						getDriverLogger().get().info("onPostProduct on error http post returned content {}", tree);

						return errorResponse;
					}
				} catch (IOException e) {
					// A body that is not JSON ends up here with the status code and raw text, and
					// processOrders turns it into a FAILED order.
					throw new RuntimeException("Unable to read json response for error " + statusCode + ": " + "\n" + res, e);
				}
			}
			
		});
	}
	
	/**
	 * Runs one request with a new client built from the company settings and returns whatever the
	 * consumer maps the response to. The client and the response are closed once the consumer
	 * returns, so the consumer must read the body itself.
	 */
	public <T> T executeCall(HttpRequestBase request, Function<HttpResponse,T> consumer) {
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		Map<String,JsonNode> mapCompanyBillingDefinitions=getDriverBundle().getMapCompanyBillingDefinitions();

		// A missing setting makes get return null and path throw, so both values must be
		// configured before any call.
		String apikey=mapCompanyBillingDefinitions.get("billing-setting-mbcfreeshop-api-api-key").path("value").asText();
		String password=mapCompanyBillingDefinitions.get("billing-setting-mbcfreeshop-api-password").path("value").asText();
		
		//the api key has the form DOMAIN\\user
		String domain=apikey.split("\\\\")[0];
		// The key is split on a backslash, and only the first two parts are used; a key without a
		// backslash throws here.
		String userName=apikey.split("\\\\")[1];
		// The credentials are offered for any host and port, with an empty workstation name.
		Credentials credentials = new NTCredentials(userName, password, "", domain);
		credsProvider.setCredentials(AuthScope.ANY, credentials);
		    
		ArrayList<String> authPrefs = new ArrayList<String>();

	    authPrefs.add(AuthSchemes.NTLM);
	    
	    // Connect and socket timeouts are both 30 seconds; NTLM is preferred for the target and
	    // basic authentication for a proxy.
	    RequestConfig requestConfig = RequestConfig.custom()
	                                  .setSocketTimeout(30 * 1000)
	                                  .setConnectTimeout(30 * 1000)
	                                  .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM))
	                                  .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
	                                  .build();
		    
	    HttpClientBuilder httpClientBuilder=HttpClientBuilder.create()
	    				.setDefaultCredentialsProvider(credsProvider)
	    				.setDefaultRequestConfig(requestConfig);
	    
	    // When certificate checking is turned off, the client accepts any server certificate and
	    // skips host name checks for this call.
	    if (!getVerifyCertificate()) {
	    	SSLContext sslContext;
			try {
				// Checked exceptions from building the SSL context are rethrown unchecked, so the
				// call fails like any other runtime error.
				sslContext = new SSLContextBuilder()
						.loadTrustMaterial(null, (certificate, authType) -> true).build();
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (KeyManagementException e) {
				throw new RuntimeException(e);
			} catch (KeyStoreException e) {
				throw new RuntimeException(e);
			}
	    	httpClientBuilder=httpClientBuilder.setSSLContext(sslContext)
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
	    }
	    
		
        // Protocol and I/O failures are logged with the request URI and rethrown as
        // RuntimeException, which processOrders catches for each order.
        try (CloseableHttpClient client=httpClientBuilder.build()){
        	try (CloseableHttpResponse response=client.execute(request)){
        		return consumer.apply(response);
        	} catch (ClientProtocolException e) {
        		getDriverLogger().get().info("exception on executeCall for {}", request.getURI(), e);
				throw new RuntimeException(e);
			}
        } catch (IOException e) {
        	getDriverLogger().get().info("exception on executeCall for {}", request.getURI(), e);
			throw new RuntimeException(e);
		}
	
	}


}
