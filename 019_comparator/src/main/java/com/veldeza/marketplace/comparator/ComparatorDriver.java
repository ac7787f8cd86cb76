/*
 * Publishes listings to a marketplace that takes one feed file instead of an API. Listing updates
 * download the current exchange file into a temp directory and parse it into a map from SKU to
 * feed columns. Each listing's action is applied to that map, and the whole map is written back
 * and uploaded once. The working directory `wd` is created during the read and reused by the
 * publish, so `publishListingDictionary` depends on `getPublishedListingDictionary` having run
 * earlier in the same flow. Order, message, feedback, payment and shipping-mode operations are
 * rejected with "Method not supported".
 */
package com.veldeza.marketplace.comparator;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Channel_shipping_location;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.MpZipUtils;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Base Driver for marketplaces using file-based exchange (such as price comparators).
 * Unsupported method by design: all the get* or set* related to orders
 */
public class ComparatorDriver extends MarketplaceDriver {

	/**
	 * When true, the exchange file is moved as a .zip. The local exchange-file name gets ".zip"
	 * appended while transferring and is set back afterwards.
	 */
	protected Boolean isZipped = false;

	/**
	 * Temp working directory, replaced on each `createWD` call. The publish step writes into it,
	 * and `setListingsActions` deletes it when the read or publish fails.
	 */
	protected File wd = null;

	/**
	 * Default utm_source appended to product URLs, derived from the class name. For example,
	 * `ExampleDriver` gives "example". A non-blank "utm_source" in the credential's extra_info
	 * takes precedence when a URL is built.
	 */
	protected String comparatorUtmSource = "";

	/**
	 * Passed to every `ComparatorExportService` read and write, so parsing and writing use the
	 * same file settings.
	 */
	protected final ComparatorFileConfg comparatorFileConfg;

	public static Integer getPreferredListingBatchSize() throws Exception {
		return -1;
	}

	/**
	 * `listing2feedLine` reads the shop category map for the category column, so each listing
	 * needs one.
	 */
	public static Boolean isShopCategoryMapRequired() {
		return true;
	}

	/**
	 * Both reading and publishing the feed go through the exchange file held by `SystemBundle`.
	 */
	public static Boolean isExchangeFileRequired() throws Exception {
		return true;
	}

	/**
	 * Defaults to no zipping; the credential's extra_info can still turn it on.
	 */
	public ComparatorDriver(CredentialBundle credentialBundle, ComparatorFileConfg comparatorFileConfg) throws Exception {
		this(credentialBundle, comparatorFileConfg, false);
	}

	public ComparatorDriver(CredentialBundle credentialBundle, ComparatorFileConfg comparatorFileConfg, boolean isZipped) throws Exception {
		super(credentialBundle);

		// explicit param is the default value and can be overruled by extra_info
		this.isZipped = isZipped;
		this.comparatorFileConfg = comparatorFileConfg;

		// default name, can be ignored
		this.comparatorUtmSource = this.getClass().getSimpleName().replace("Driver", "").toLowerCase();

		// A missing or non-JSON extra_info is swallowed here, which leaves the constructor
		// argument in effect.
		try {
			// Get zipped from extra_info (if exists) and overrule isZipped param
			JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
			// The constructor argument is passed as the fallback, so an extra_info without the
			// ZIPPED key keeps the explicit value.
			this.isZipped = MpUtils.getBooleanIfSet(credentialExtraInfo, Credential.ExtraInfoField.ZIPPED.getKey().toString(),
					isZipped);
		} catch (Exception ignored) {
		}
	}

	public boolean isZipped() {
		return isZipped;
	}

	/**
	 * Throws `MarketplaceException` directly rather than going through `exception()`. It is final
	 * so subclasses cannot re-enable it.
	 */
	public final Boolean checkCredential() {
		throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".checkCredential",
				"Method not supported");
	}

	/**
	 * The final stubs below all report "Method not supported" through `exception()`. Their `return
	 * null` is reached only if `exception()` returns.
	 */
	public final List<Channel_payment> getChannelPaymentModes() throws Exception {
		exception("MP_APP_ERROR", "getChannelPaymentModes", "Method not supported");
		return null;
	}

	public final List<Channel_shipping_location> getChannelShippingLocations() throws Exception {
		exception("MP_APP_ERROR", "getChannelShippingLocations", "Method not supported");
		return null;
	}

	public final List<Channel_shipping> getChannelShippingModes() throws Exception {
		exception("MP_APP_ERROR", "getChannelShippingModes", "Method not supported");
		return null;
	}

	/**
	 * Returns an empty list rather than an error, so callers get no delivery options to choose
	 * from.
	 */
	public List<Integer> getDeliveryDays() throws Exception {
		return Collections.emptyList();
	}

	public final ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
		exception("MP_APP_ERROR", "getExtendedListings", "Method not supported");
		return null;
	}

	public final GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle)
			throws Exception {
		exception("MP_APP_ERROR", "getFeedbacks", "Method not supported");
		return null;
	}

	/**
	 * Rebuilds the listing set from the published feed file. Each SKU becomes a listing whose
	 * listing id equals the SKU. `channels` must be non-empty, and any failure, including an empty
	 * list, is wrapped in a `MarketplaceException` naming this class.
	 */
	public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {
		try {

			Map<String, List<String>> publishedListingDictionary = getPublishedListingDictionary(systemBundle);

			ListingsBundle res = new ListingsBundle();
			res.setListingBundles(new ArrayList<ListingBundle>());
			for (String sku : publishedListingDictionary.keySet()) {
				ListingBundle lb = new ListingBundle();
				Listing listing = new Listing();
				listing.setSku(sku);
				// Quantity and URL are left null rather than read back from the feed columns.
				listing.setQuantity(null);
				listing.setListing_id(sku);
				listing.setUrl(null);

				// Every listing is attached to the first channel given.
				lb.setChannel(channels.get(0));
				lb.setListing(listing);

				res.getListingBundles().add(lb);
			}

			return res;

		} catch (Exception e) {
			throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".getListings", e);
		}
	}

	public final List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
		exception("MP_APP_ERROR", "getMessages", "Method not supported");
		return null;
	}

	public final OrdersBundle getOrder(String orderId) throws Exception {
		exception("MP_APP_ERROR", "getOrder", "Method not supported");
		return null;
	}

	public final OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
		exception("MP_APP_ERROR", "getOrders", "Method not supported");
		return null;
	}

	/**
	 * Unlike the other order stubs this overload is not final, so a subclass may override it.
	 */
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
		exception("MP_APP_ERROR", "getOrders", "Method not supported");
		return null;
	}

	@Override
	public HashMap<String, String> getSellerProfileRules(String profileType) throws Exception {
		exception("MP_APP_ERROR", "getSellerProfileRules", "Method not supported");
		return null;
	}

	public static List<String> getUneditableProperties(String className) throws Exception {
		throw new Exception("getUneditableProperties : Method not supported");
	}

	/**
	 * Reads the feed once, applies every listing's action to the SKU map, then publishes the whole
	 * map once. Listings are changed in place and the same bundle is returned. Per-listing
	 * problems are recorded on the listing and the loop continues. Only a failure reading or
	 * publishing the file aborts the call.
	 */
	public final ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle)
			throws Exception {

		if (simulationMode) {
			return setListingsActions_simulation(systemBundle, listingsBundle);
		}

		ListingsBundle ret = listingsBundle;
		ret.setIs_for_channel_only(true);

		try {
			// The new feed is written from this map, so any SKU not removed or replaced stays
			// published unchanged.
			Map<String, List<String>> publishedDict = getPublishedListingDictionary(systemBundle);
			for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {

				Product product = listingBundle.getProduct();
				Listing listing = listingBundle.getListing();

				// optimistic update
				listing.setStatus("done");

				// The status stays "done" even when an error message is recorded below.
				try {
					// A null action throws here; it is caught below and, since a
					// `NullPointerException` from this call has no message, recorded as
					// "Exception, unknown origin".
					if (listing.getAction().equals("close") || listing.getAction().equals("delete")) {

						// Close and delete only drop the SKU, so the item is absent from the next
						// published file.
						if (publishedDict.containsKey(listing.getSku())) {
							publishedDict.remove(listing.getSku());
						}
					} else if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {

						// The old line is removed before validation, so a listing that then fails
						// validation or throws ends up off the feed rather than keeping its stale
						// line.
						if (publishedDict.containsKey(listing.getSku())) {
							publishedDict.remove(listing.getSku());
						}

						// zero quantity: the listing is left out of the feed and closed
						if (product.getQuantity() == 0) {

							// removes anyway from channel
							if (publishedDict.containsKey(listing.getSku())) {
								publishedDict.remove(listing.getSku());
							}

							// updates details if not for insert
							if (listing.getAction().equals("update")) {
								// Only an update was previously published, so only it is marked
								// inactive and loses its listing id.
								listing.setActive(0);
								listing.setListing_id("");
							}

							// completes request
							listing.setAction("close");
							// The message class is a warning, not an error, because closing is the
							// intended outcome for zero stock.
							listing.setMessage_class("warning");
							listing.setMessage_code(MarketplaceDriver.MP_LISTING_ERROR_PRE_SEND);
							listing.setMessage_content("Product quantity is zero. Listing has been closed.");

							// Skips building a feed line, so the SKU stays out of the published
							// map.
							continue;
						}

						// assigns SKU where listing ID is required
						listing.setListing_id(listing.getSku());

						// validates listing
						if (!listingHasError(listingBundle)) {

							// adds to published list with updated details
							List<String> feedLine = listing2feedLine(listingBundle);
							// `put` replaces any line with the same SKU, so duplicate SKUs in one
							// batch keep the last listing's line.
							publishedDict.put(listing.getSku(), feedLine);
						}
					}
				} catch (Exception ex) {

					// Marks the listing as an error; an exception thrown after the removal above
					// leaves that SKU out of the feed.
					listing.setMessage_class("error");
					listing.setMessage_code(MarketplaceDriver.MP_LISTING_ERROR_PRE_SEND);
					String message = ((ex.getMessage() != null) && (!ex.getMessage().isEmpty()) ? ex.getMessage()
							: "Exception, unknown origin");
					listing.setMessage_content(message);
				}
			}

			// Runs once after all listings, writing the edited map as the complete new feed.
			publishListingDictionary(systemBundle, publishedDict);

		} catch (Exception ex) {

			// Removes the temp directory and any downloaded or partly written files before
			// reporting the system error.
			if (wd != null)
				FileUtils.deleteDirectory(wd);

			exception("MP_SYS_ERROR", "setListingsActions", ex);
		}

		return ret;
	}

	/**
	 * Attaches a map of field constraints chosen by the setting's runtime type to the given entity
	 * and returns that same object. Types not matched get an empty map. From the copy loop below,
	 * the constructor's second, third and fourth arguments are `readonly`, the default value and
	 * `allowBlank`.
	 */
	public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {

		ParsedEntity ret = parsedEntity;
		Map<String, FieldSettingConstraint> fc = new HashMap<String, FieldSettingConstraint>();

		if (parsedEntity instanceof MarkupSetting) {

			fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
			fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("round_digit", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("round_decimal_up", new FieldSettingConstraint(false, false, false, true));
			fc.put("include_paypal_fee", new FieldSettingConstraint(false, false, false, true));
			fc.put("paypal_fixed", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("paypal_perc", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
			fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(false, false, false, true));
			fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
			fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
			fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
			fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("markup_fixed", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("markup_perc", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("vat_perc", new FieldSettingConstraint(false, false, 0.0, true));

		} else if (parsedEntity instanceof PaymentSetting) {

			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), false));
			fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
			fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
			fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));

		} else if (parsedEntity instanceof QuantitySetting) {

			fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
			fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
			fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));

		} else if (parsedEntity instanceof ShippingSetting) {

			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));

			// details
			Map<String, FieldSettingConstraint> fcDetails = new HashMap<String, FieldSettingConstraint>();
			List<ShippingSettingDetail> details = new ArrayList<ShippingSettingDetail>();

			ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
			fcDetails.put("is_enabled", new FieldSettingConstraint(false, false, true, true));
			fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("include_vat", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("vat_perc", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));
			fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("delivery_days", new FieldSettingConstraint(false, false, 0, true));
			fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String[]>(), true));
			fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String[]>(), true));

			shippingSettingDetail.setFieldConstraints(fcDetails);

			// same for international
			Map<String, FieldSettingConstraint> _fcDetails = new HashMap<String, FieldSettingConstraint>();
			// Each constraint is copied into a new object, so setting `allowBlank` on a copy
			// leaves `fcDetails` untouched. Each copy's first argument is forced to false.
			shippingSettingDetail = new ShippingSettingDetail();
			for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
				FieldSettingConstraint f = e.getValue();
				_fcDetails.put(e.getKey(),
						new FieldSettingConstraint(false, f.readonly, f.defaultValue, f.allowBlank));
			}
			// Only the copies allow a blank shipping code; the entries in `fcDetails` keep false.
			_fcDetails.get("shipping_code").allowBlank = true;

			shippingSettingDetail.setFieldConstraints(_fcDetails);

			// The list holds five references to this one detail object, so a change to any slot's
			// constraints shows in all five.
			details.add(shippingSettingDetail);
			details.add(shippingSettingDetail);
			details.add(shippingSettingDetail);
			details.add(shippingSettingDetail);
			details.add(shippingSettingDetail);
			((ShippingSetting) parsedEntity).setDetails(details);

		} else if (parsedEntity instanceof TemplateSetting) {

			fc.put("template", new FieldSettingConstraint(false, false, "", true));

		} else if (parsedEntity instanceof TitleSetting) {

			fc.put("title_format", new FieldSettingConstraint(false, false, "", true));
			fc.put("title_first_upper_case", new FieldSettingConstraint(false, false, false, true));

		} else if (parsedEntity instanceof PolicySetting) {

			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
			fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
			fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
			fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));
			fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
		}

		// Replaces any constraints the entity already had.
		ret.setFieldConstraints(fc);

		return ret;
	}

	public final OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		exception("MP_APP_ERROR", "setOrdersAcceptance", "Method not supported");
		return null;
	}

	public final OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		exception("MP_APP_ERROR", "setOrdersCancellation", "Method not supported");
		return null;
	}

	public final OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		exception("MP_APP_ERROR", "setOrdersPayment", "Method not supported");
		return null;
	}

	public final OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle)
			throws Exception {
		exception("MP_APP_ERROR", "setOrdersPaymentCancellation", "Method not supported");
		return null;
	}

	public final OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		exception("MP_APP_ERROR", "setOrdersShipment", "Method not supported");
		return null;
	}

	/**
	 * Creates a fresh temp directory and downloads the exchange file into it under its published
	 * name. If zipped, a local name such as "feed.csv" becomes "feed.csv.zip" for the download and
	 * is set back afterwards. A failed or missing retrieval yields an empty map, so a later
	 * publish starts from an empty feed.
	 */
	protected final Map<String, List<String>> getPublishedListingDictionary(SystemBundle systemBundle) throws IOException {

		createWD();

		String tmpFile = wd.getPath() + "/" + getPublishedListingFileName(systemBundle);
		String localName = systemBundle.getExchangeFile().getLocal().getName();
		if (isZipped)
			systemBundle.getExchangeFile().getLocal().setName(localName + ".zip");
		Boolean result = MpUtils.retrieveExchangeFile(systemBundle, tmpFile + ((isZipped) ? ".zip" : ""));
		if (isZipped)
			systemBundle.getExchangeFile().getLocal().setName(localName);
		if (!result) {
			return new HashMap<>();
		}

		// unzips and loads file into dictionary
		if (isZipped) {
			// The parse below opens `tmpFile`, so the archive must unpack to a file with that same
			// name inside `wd`.
			MpZipUtils.unzip(tmpFile + ".zip", wd.getPath());
			new File(tmpFile + ".zip").delete();
		}
		// The parsed file stays in `wd` and is overwritten later by the publish step.
		try (InputStream fis = new FileInputStream(new File(tmpFile))) {
			Map<String, List<String>> ret = new ComparatorExportService(comparatorFileConfg)
					.read(fis, StandardCharsets.UTF_8);
			return ret;
		}
	}

	/**
	 * The local exchange-file name wins; the remote name is used only when the local one is empty.
	 */
	protected final String getPublishedListingFileName(SystemBundle systemBundle) {
		String ret = systemBundle.getExchangeFile().getLocal().getName();
		if (ret.isEmpty()) {
			ret = systemBundle.getExchangeFile().getRemote().getName();
		}
		return ret;
	}

	/**
	 * Each call makes a new directory prefixed with the lower-cased driver name, replacing the
	 * previous `wd` reference.
	 */
	protected final void createWD() throws IOException {
		Path tempDirectory = Files
				.createTempDirectory(getName().toLowerCase() + "_published_listings");
		wd = tempDirectory.toFile();
	}

	/**
	 * Appends a utm_source query to the product URL. A blank URL is returned unchanged. For
	 * example, "/p/1" with source "example" gives "/p/1?utm_source=example". A non-blank
	 * "utm_source" in extra_info overrides the class-derived default, and parse errors fall back
	 * to that default.
	 */
	protected String createProductURL(Product p) {
		String sUrl = p.getUrl();
		if (!StringUtils.isBlank(sUrl)) {
			String comparator = this.comparatorUtmSource;
			try {
				JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
				if (credentialExtraInfo.has("utm_source")
						&& !StringUtils.isBlank(credentialExtraInfo.getString("utm_source"))) {
					comparator = credentialExtraInfo.getString("utm_source");
				}
			} catch (Exception ignored) {
			}
			// With no usable source the URL is returned without a query.
			if (!StringUtils.isBlank(comparator)) {
				sUrl += "?utm_source=" + comparator;
			}
		}
		return sUrl;
	}

	/**
	 * Builds the feed columns in a fixed order of 21 entries: title, brand, description, price,
	 * SKU, URL, quantity, category path, main image, shipping price, MPN, EAN, images 2 to 9 and
	 * ISBN. Subclasses overriding this change the feed's column content.
	 */
	protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {

		List<String> ret = new ArrayList<String>();
		Product product = listingBundle.getProduct();
		Listing listing = listingBundle.getListing();
		Shop_category_map shop_category_map = listingBundle.getShop_category_map();

		ret.add(product.getTitle());
		ret.add(product.getBrand());
		// Descriptions over 255 characters are truncated. A null description throws, and the
		// caller records that as a listing error.
		ret.add((product.getDescription().length() > 255 ? product.getDescription().substring(0, 255) : product.getDescription()));
		// Formats with two decimals in the default locale; 12.5 becomes "12.50", or "12,50" under
		// a comma-decimal locale.
		ret.add(String.format("%.2f", product.getPrice1()));
		ret.add(listing.getSku());
		ret.add(createProductURL(product));
		// No decimals with half-up rounding, so 3.0 gives "3" and 2.5 gives "3".
		ret.add(String.format("%.0f", product.getQuantity()));
		// Joins the levels with ";" and lower-cases the result. Level three is added only when
		// level two is present, so "Home", "Garden", "" gives "home;garden".
		String categoryTree = shop_category_map.getShop_category1();
		if (!shop_category_map.getShop_category2().isEmpty()) {
			categoryTree += ";" + shop_category_map.getShop_category2();
			if (!shop_category_map.getShop_category3().isEmpty()) {
				categoryTree += ";" + shop_category_map.getShop_category3();
			}
		}
		ret.add(categoryTree.toLowerCase());
		ret.add(product.getUrl_image1());
		ret.add(String.format("%.2f", product.getPrice_shipping1()));
		ret.add(product.getMpn());
		ret.add(product.getEan());
		// Calls `getUrl_image2` through `getUrl_image9` by reflection. A missing getter throws
		// `NoSuchMethodException`, which fails that listing.
		for (Integer i = 2; i <= 9; i++) {
			Method method = Product.class.getMethod("getUrl_image" + i);
			ret.add((String) method.invoke(product));
		}
		ret.add(product.getIsbn());

		// Saves the row joined with "|" as the listing's request payload.
		saveListingPayloadRequest(listing, String.join("|", ret));

		return ret;
	}

	/**
	 * Writes the map to `wd` under the published name, zips it when needed, uploads it, then
	 * deletes the temp files. It needs `wd` from an earlier `getPublishedListingDictionary` call
	 * in the same flow.
	 */
	protected void publishListingDictionary(SystemBundle systemBundle, Map<String, List<String>> toPublish)
			throws Exception {

		String tmpFile = wd.getPath() + "/" + getPublishedListingFileName(systemBundle);
		try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
			new ComparatorExportService(comparatorFileConfg).write(toPublish, outputStream);
		}
		String localName = systemBundle.getExchangeFile().getLocal().getName();
		if (isZipped) {
			// The store below is given `tmpFile` plus ".zip", so that is the archive path this
			// step must produce. The local name is suffixed to match for the upload.
			MpZipUtils.zip(tmpFile, wd.getPath());
			systemBundle.getExchangeFile().getLocal().setName(localName + ".zip");
		}
		// If storing fails and `exception()` throws, the cleanup below is skipped;
		// `setListingsActions` then removes `wd` in its catch.
		Boolean result = MpUtils.storeExchangeFile(systemBundle, tmpFile + ((isZipped) ? ".zip" : ""));
		if (!result) {
			exception("MP_SYS_ERROR", "publishListingDictionary", "Error storing listing");
		}

		// finished, removes temp files
		new File(tmpFile).delete();
		if (isZipped) {
			new File(tmpFile + ".zip").delete();
			systemBundle.getExchangeFile().getLocal().setName(localName);
		}
		// `File.delete` removes only an empty directory, so any other entries left in `wd` keep it
		// on disk.
		wd.delete();
	}

	/**
	 * Caps a string at `max` characters; a null input throws.
	 */
	protected final String substring(String in, int max) {
		return (in.length() > max ? in.substring(0, max) : in);
	}

	/**
	 * Checks only the main image. The URL is lower-cased first, so "NO_IMAGE" is caught as well. A
	 * null image URL throws to the caller's catch instead of returning true.
	 */
	protected final Boolean listingHasError(ListingBundle listingBundle) throws Exception {

		Boolean ret = false;
		Product product = listingBundle.getProduct();
		Listing listing = listingBundle.getListing();
		String errorMessage = "";

		String url_main_image = product.getUrl_image1().toLowerCase();
		if (url_main_image.isEmpty() || url_main_image.contains("no_image") || url_main_image.contains("noimage")) {
			errorMessage += "Image is required\n";
		}

		if (!errorMessage.isEmpty()) {
			listing.setMessage_class("error");
			listing.setMessage_code(MarketplaceDriver.MP_LISTING_ERROR_PRE_SEND);
			listing.setMessage_content(errorMessage);
			listing.setStatus("done");
			ret = true;
		}

		return ret;
	}

	/**
	 * Touches no file. It waits a random time from 0 to just under 60 seconds, then marks each
	 * listing done with its SKU as listing id. An interrupt ends the wait early and is not
	 * propagated.
	 */
	protected final ListingsBundle setListingsActions_simulation(SystemBundle systemBundle,
			ListingsBundle listingsBundle) {

		ListingsBundle ret = listingsBundle;
		ret.setIs_for_channel_only(true);

		// simulation
		Long response_delay = ((Double) (Math.random() * 60000)).longValue();
		try {
			Thread.sleep(response_delay);
		} catch (InterruptedException ignored) {
		}

		for (ListingBundle listingBundle : ret.getListingBundles()) {

			Listing listing = listingBundle.getListing();

			listing.setStatus("done");
			listing.setListing_id(listing.getSku());
		}

		return ret;
	}

	/**
	 * Looks up the driver class by name and calls its constructor that takes only a
	 * `CredentialBundle`. This class has no such constructor, so the named class must be a
	 * subclass declaring one. A class that is not a `ComparatorDriver` fails the cast with
	 * `ClassCastException`.
	 */
	public static ComparatorDriver getComparatorInstance(String driverName, CredentialBundle credentialBundle)
			throws Exception {

		ComparatorDriver ret = null;
		Class cls = MarketplaceDriver.getDriverClass(driverName);
		ret = (ComparatorDriver) cls.getConstructor(new Class[]{CredentialBundle.class})
				.newInstance(credentialBundle);

		return ret;
	}
}
