/*
 * Adapts the shared Mirakl driver to Rue du Commerce. It picks the preprod or production server
 * from the credential's context and validates listings and products before they go out. It builds
 * the offer and product import CSV rows, whose values must stay in the same order as their header
 * lists. It maps per-SKU import report rows back onto the listings, rebuilds the category tree
 * from the hierarchy endpoint, and pulls order message threads from the inbox.
 */
package com.veldeza.marketplace.rue_du_commerce;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.mirakl.ApiHttpError;
import com.veldeza.marketplace.mirakl.MiraklCommonDriver;
import com.veldeza.marketplace.mirakl.MiraklDriver;
import com.veldeza.marketplace.mirakl.MiraklRestService;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rue_du_CommerceDriver extends MiraklDriver {

    private static final Logger logger = LoggerFactory.getLogger(Rue_du_CommerceDriver.class);
    /**
     * A context of "sandbox" in any letter case selects the preprod host. Any other value selects
     * production, and so does a null context, because equalsIgnoreCase(null) is false.
     */
    private static final Function<Credential, String> apiServerFunction = (credential) -> {
        if ("sandbox".equalsIgnoreCase(credential.getContext()))
            return "https://mirakl-web-preprod.groupe-rueducommerce.fr";
        return "https://mirakl-web.groupe-rueducommerce.fr";

    };

    public Rue_du_CommerceDriver(CredentialBundle credentialBundle) {
        super(credentialBundle, MiraklCommonDriver.getApiServerFunction(credentialBundle.getChannel().getChannel_code(),apiServerFunction));

    }

    public static Boolean isCreateProductOnOfferErrorSupported() throws Exception {
        return true;
    }

    @Override
    protected MiraklRestService getMiraklRestService() {
        // Builds a new service on each call from the inherited server, timeouts and credentials,
        // so callers share no connection state between requests.
        return new MiraklRestService(apiServer, connectionTimeout, communicationTimeout, credentialBundle);
    }

    @Override
    public Boolean checkCredential() {
        // Uses the account-information call as a probe. Any exception is stored through
        // setFailureException and the method returns false instead of throwing.
        Boolean ret = false;
        try {
            getAccountInformation();
            ret = true;
        } catch (Exception ex) {
            setFailureException(ex);
        }
        return ret;
    }

    @Override
    public List<Channel_category> getChannelCategories() {
        JSONObject response = getMiraklRestService().rest("hierarchies?paginate=false");

        // Synthetic root SYS01 at level 0. Hierarchy nodes with no parent_code are attached to it,
        // so every path built below starts at SYS01.
        Channel_category root = new Channel_category();
        root.setCategory_level(0);
        root.setCategory_id("SYS01");
        root.setParent_id("");
        root.setPath_id("SYS01");
        root.setPath_name("SYSTEM 01");
        root.setName("SYSTEM 01");
        root.setIs_leaf(0);

        // Keyed by category code. Insertion order is kept, and a repeated code replaces the
        // earlier node in place.
        LinkedHashMap<String, Channel_category> allCategoryRow = new LinkedHashMap<>();
        allCategoryRow.put("SYS01", root);
        JSONArray hierarchies = response.optJSONArray("hierarchies");
        hierarchies.forEach(object -> {
                    JSONObject node = (JSONObject) object;
                    try {
                        String parent_code = node.optString("parent_code", "");
                        String code = node.optString("code", "");
                        Integer level = node.optInt("level", -1);

                        AtomicReference<String> label = new AtomicReference<>();
                        label.set(node.optString("label", code));

                        JSONArray label_translations = node.optJSONArray("label_translations");

                        label_translations.forEach(ot -> {
                            JSONObject trans = (JSONObject) ot;
                            // prefer the Italian label when one is present
                            if (trans.optString("locale", "").equals("it")) {
                                label.set(trans.optString("value", label.get()));
                            }
                        });
                        // Precondition for the path passes below: every non-empty parent_code must
                        // be the code of some node, or the parent lookup returns null and
                        // getCategory_id throws.
                        if (parent_code.equals(""))
                            parent_code = root.getCategory_id();

                        Channel_category current = new Channel_category();
                        current.setCategory_level(level);
                        current.setCategory_id(code);
                        current.setParent_id(parent_code);
                        current.setPath_id(code);
                        current.setPath_name(code);
                        current.setName(label.get());
                        current.setIs_leaf(0);
                        allCategoryRow.put(code, current);
                    } catch (RuntimeException re) {
                        throw new RuntimeException("error reading " + node.toString(), re);
                    }
                }
        );
        ArrayList<Channel_category> res = new ArrayList<>(allCategoryRow.values());
        Map<String, Channel_category> map = res.stream()
                .collect(Collectors.toMap(Channel_category::getCategory_id, Function.identity()));

        // A category is a leaf exactly when no other category names it as parent.
        Set<String> parents = res.stream().map(Channel_category::getParent_id).collect(Collectors.toSet());
        // First pass builds paths from the root down. For node B under A under the root, path_id
        // becomes "SYS01:A:B" and path_name becomes "SYSTEM 01 > labelA > labelB". Only the root
        // takes the empty-parent branch.
        res.forEach(cc -> {
            if (cc.getParent_id().equals("")) {
                cc.setParent_id("");
                cc.setPath_id(cc.getCategory_id());
                cc.setPath_name(cc.getName());
            } else {
                Channel_category parent = map.get(cc.getParent_id());
                cc.setParent_id(parent.getCategory_id());
                List<String> pathList = new ArrayList<>();
                List<String> pathNameList = new ArrayList<>();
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
            if (parents.contains(cc.getCategory_id()))
                cc.setIs_leaf(0);
            else
                cc.setIs_leaf(1);
        });
        // Second pass renames each leaf's category_id to its label path below the root, joined
        // with "/". Leaf B under A gives "labelA/labelB", and a leaf directly under SYS01 keeps
        // just its own label. The map stays keyed by the old codes, which still works because only
        // leaves are renamed and leaves are never parents.
        res.stream().filter(cc -> cc.getIs_leaf() == 1).forEach(cc -> {
            Channel_category parent = map.get(cc.getParent_id());
            cc.setParent_id(parent.getCategory_id());
            List<String> pathNameList = new ArrayList<>();
            pathNameList.add(cc.getName());
            while (parent != null && !parent.getCategory_id().equals("SYS01")) {
                pathNameList.add(parent.getName());
                parent = map.get(parent.getParent_id());
                // Stops before adding the root name, also for a leaf whose parent is the root
                // itself.
                if (parent == null || parent.getCategory_id().equals("SYS01")) break;
            }
            Collections.reverse(pathNameList);
            cc.setCategory_id(pathNameList.stream().collect(Collectors.joining("/")));
        });

        // Must run after the renaming pass so the leaf's new id ends its path: leaf B under A
        // becomes "SYS01:A:labelA/labelB". Parent ids are left as original codes.
        res.stream().filter(cc -> cc.getIs_leaf() == 1).forEach(cc -> {
            Channel_category parent = map.get(cc.getParent_id());
            cc.setParent_id(parent.getCategory_id());
            List<String> pathList = new ArrayList<>();
            pathList.add(cc.getCategory_id());
            while (parent != null) {
                pathList.add(parent.getCategory_id());
                parent = map.get(parent.getParent_id());
            }
            Collections.reverse(pathList);
            cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
        });


        for (Channel_category r : res) {
            System.out.println(r.getCategory_id());
            System.out.println(r.getParent_id());
            System.out.println(r.getPath_id());
            System.out.println("");
            System.out.println(r.getPath_name());
            System.out.println(r.getName());
            System.out.println("");
            System.out.println(r.getCategory_level());
            System.out.println(r.getIs_leaf());
            System.out.println("");
            System.out.println("");
        }


        return new ArrayList<>();
    }

    @Override
    protected OrderBundle fillOrder(JSONObject mpOrder) throws Exception {
        // Passes a null result, or one without an order head, through unchanged; otherwise it only
        // stamps the channel code on the head.
        OrderBundle res = super.fillOrder(mpOrder);
        if (res == null) return null;
        if (res.getOrder_head() == null) return res;
        res.getOrder_head().setChannel_code("RueduCommerce");
        return res;
    }


    public String getStateCode(ListingToBePublished listingToBePublished) {
        // Maps a product condition code to the marketplace state. Both refurbished codes give
        // "10", like_new and used_very_good give "12", and any other code falls back to "11".
        Map<String, String> conditionCodeMap = new HashMap<>();
        conditionCodeMap.put("refurbished_seller", "10");
        conditionCodeMap.put("refurbished_manufacturer", "10");
        conditionCodeMap.put("like_new", "12");
        conditionCodeMap.put("used_very_good", "12");

        return listingToBePublished.getMarketplaceCondition(productConditionCode -> {
            return conditionCodeMap.getOrDefault(productConditionCode, "11");
        });
    }


    @Override
    protected Optional<String> validateListingForSetListing(ListingBundle listingBundle) {
        List<String> errorMessages = new ArrayList<>();

        Listing listing = listingBundle.getListing();
        // Listings already marked done skip validation entirely.
        if ("done".equals(listing.getStatus()))
            return Optional.empty();
        Product product = listingBundle.getProduct();

        // check listing data
        if (listing.getSku().isEmpty()) {
            errorMessages.add("listing SKU is required");
        }

        // SKU is checked for every action, but price, product SKU and EAN are only required when
        // inserting or updating.
        if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {
            if (listing.getPrice() <= 0)
                errorMessages.add("listing price is required");

            if (product.getSku().isEmpty())
                errorMessages.add("sku is required");

            if (product.getEan().isEmpty())
                errorMessages.add("EAN is required as product-id");
            // An EAN must be digits only and at most 13 long. "4006381333931" passes, while a
            // 14-digit value or one containing letters fails.
            if (!product.getEan().isEmpty() && (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+")))
                errorMessages.add("product EAN malformed");
        }

        if (errorMessages.size() > 0) {
            // All failures are reported together, one per line, rather than stopping at the first.
            String errorMessage = Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);

        }
        return Optional.empty();

    }

    @Override
    protected List<String> getListingImportCsvHeaders() {
        // Suffix for the channel-specific columns. For example, a country2 of FR gives
        // "price[channel=FR]".
        String ch = String.format("[channel=%s]", credentialBundle.getChannel().getCountry2());


        // Thirty-four columns: the values in getListingImportCsvRow are matched to these by
        // position, so adding or moving a header needs the same change there.
        return Arrays.asList("sku"
                , "product-id"
                , "product-id-type"
                , "description"
                , "internal-description"
                , "price"
                , "price-additional-info"
                , "quantity"
                , "min-quantity-alert"
                , "state"
                , "available-start-date"
                , "available-end-date"
                , "discount-price"
                , "discount-start-date"
                , "discount-end-date"
                , "discount-ranges"
                , "allow-quote-requests"
                , "leadtime-to-ship"
                , "min-order-quantity"
                , "max-order-quantity"
                , "package-quantity"
                , "update-delete"
                , "price-ranges"
                , "ecotax"
                , "gift-wrap"
                , "min-quantity-ordered"
                , "eco-contributions"
                , "pricing-unit"
                , "price" + ch
                , "discount-price" + ch
                , "discount-start-date" + ch
                , "discount-end-date" + ch
                , "discount-ranges" + ch
                , "price-ranges" + ch
        );
    }

    @Override
    protected List<String> getListingImportCsvRow(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2) throws Exception {
        List<String> res = new ArrayList<>();

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        listingBundle.getShippingSetting();
        ListingToBePublished ll = new ListingToBePublished(listing, product);
        // Runs before the row is built; its result is not used in the row itself.
        setListingUrl(listingBundle);

        res.add(listing.getSku());
        res.add(product.getEan());
        res.add("EAN");
        res.add(listing.getDescription());
        res.add("");
        res.add(listing.getPrice().toString());
        res.add("");
        // Closing or deleting sends quantity 0 together with the DELETE flag below.
        res.add(listing.getAction().equals("close") || listing.getAction().equals("delete") ? "0" : listing.getQuantity().toString());
        res.add("");
        res.add(getStateCode(ll));
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        // Lead time is sent only in the range 1 to 45 days. A value of 5 gives "5", while null, 0
        // or 60 leave the cell empty.
        res.add(listing.getDelivery_days() == null || listing.getDelivery_days() <= 0 || listing.getDelivery_days() > 45 ? "" : listing.getDelivery_days().toString());
        res.add("");
        res.add("");
        res.add("");
        // Fills the update-delete column: DELETE for close or delete actions, UPDATE for
        // everything else, including insert.
        res.add(listing.getAction().equals("close") || listing.getAction().equals("delete") ? "delete".toUpperCase() : "update".toUpperCase());
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        // The same price is repeated in the channel-specific price column.
        res.add(listing.getPrice().toString());
        res.add("");
        res.add("");
        res.add("");
        res.add("");
        res.add("");


        return res;

    }


    @Override
    protected List<String> getProductImportCsvHeaders() {
        // The nine values in getProductImportCsvRow follow this order by position.
        return Arrays.asList(
                "category"
                , "article_sku"
                , "ean13"
                , "brand"
                , "short_title"
                , "short_description"
                , "full_description"
                , "media_url_1"
                , "media_url_2"
        );
    }

    @Override
    protected Optional<String> validateForSetProducts(ListingBundle listingBundle) {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        List<String> errorMessages = new ArrayList<>();

        if (product.getEan().isEmpty() && product.getIsbn().isEmpty())
            errorMessages.add("product EAN or ISBN is required");

        if (product.getBrand().isEmpty())
            errorMessages.add("product brand is required");

        // Changes the product in place: the HTML-stripped title and description are what
        // getProductImportCsvRow later sends when it gets the same product object.
        product.setTitle(MpUtils.stripHtml(product.getTitle(), true));
        if (product.getTitle().isEmpty())
            errorMessages.add("product title is required");

        if (product.getSku().isEmpty())
            errorMessages.add("product SKU is required");

        if (product.getUrl_image1().trim().isEmpty() ||
                product.getUrl_image1().toLowerCase().contains("no_image") ||
                product.getUrl_image1().toLowerCase().contains("noimage")
        )
            errorMessages.add("product image is required");

        product.setDescription(MpUtils.stripHtml(product.getDescription(), true));
        // An empty description is replaced by the title before the length check. For example, a
        // title of "USB cable" (9 characters) with no description still fails as too short.
        if (!(product.getDescription().length() >= 20) && product.getDescription().length() == 0 && product.getDescription().length() == 0) {
            product.setDescription(product.getTitle());
        }
        if (!(product.getDescription().length() >= 20)) {
            errorMessages.add("product description is too short");
        }

        // Category values of up to two characters are rejected.
        if (listing.getChannel_category().length() <= 2)
            errorMessages.add("channel category lenght must be > 2");

        if (errorMessages.size() > 0) {
            String errorMessage = "The product does not exist. Unable to try creation beacause:\n" + Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);

        }
        return Optional.empty();
    }

    @Override
    protected List<String> getProductImportCsvRow(ListingBundle listingBundle) {
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        String product_category = listing.getChannel_category();
        String shop_sku = listing.getSku();
        String gtin_EAN13 = product.getEan();
        String feature_06575_brand = product.getBrand().toLowerCase();

        return Arrays.asList(product_category
                , shop_sku
                , gtin_EAN13
                , feature_06575_brand
                , product.getTitle()
                , product.getDescription()
                , product.getDescription_extra()
                , product.getUrl_image1()
                , product.getUrl_image2()

        );
    }


    protected void mapTransformationError(Map<String, ListingBundle> listingBundleDictionary, JSONObject mpResponseRow) {
        // getString throws when the row has no sku key, while an empty sku just ends processing.
        String sku = mpResponseRow.getString("sku");
        if (Strings.isNullOrEmpty(sku))
            return;

        ListingBundle listingBundle = listingBundleDictionary.get(sku.toString());
        if (listingBundle == null) return;
        Listing listing = listingBundle.getListing();

        String errors = mpResponseRow.optString("errors");
        String warnings = mpResponseRow.optString("warnings");
        // Errors win over warnings. Only errors close the listing; warnings only replace the
        // message text.
        if ((errors.length() > 0)) {
            String messageCode = "";
            try {

                // from the errors find if starts with 10|<message>
                if (errors.matches("^\\d.*\\|.*")) {
                    messageCode = errors.substring(0, errors.indexOf('|'));
                }
            } catch (RuntimeException re) {
            }
            listing.setMessage_code(messageCode);
            listing.setMessage_content("Errors on product creation: " + errors);
            listing.setStatus("done");

            // Records in the driver data that product creation failed, but only when that data is
            // a Jackson ObjectNode.
            if (listing.getDriver_data() instanceof ObjectNode) {
                ObjectNode dd = ObjectNode.class.cast(listing.getDriver_data());
                dd.put("product_created", 0);

            }
        } else if ((warnings.length() > 0)) {
            listing.setMessage_content(warnings);
        }
    }

    protected void mapTransformationFile(Map<String, ListingBundle> listingBundleDictionary, JSONObject mpResponseRow) {
        // A row with no sku or an unknown sku is ignored.
        ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.optString("sku", ""));
        if (listingBundle == null) return;
        Listing listing = listingBundle.getListing();

        listing.setMessage_class("info");
        listing.setMessage_code("");
        listing.setMessage_content("Product info sent to marketplace");
        listing.setStatus("done");
    }

    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
        List<Shop_message> ret = new ArrayList<>();
        try {
            JSONObject params = new JSONObject();
            // Asks for one MMP_ORDER thread per page, newest first, and follows next_page_token
            // until it is empty.
            params.put("limit", "1");
            params.put("entity_type", "MMP_ORDER");
            params.put("sort", "date,DESC");
            String next_page_token = "";
            do {
                if (!Strings.isNullOrEmpty(next_page_token))
                    params.put("page_token", next_page_token);
                JSONObject response = getMiraklRestService().rest("inbox/threads", params);

                JSONArray data = response.getJSONArray("data");
                next_page_token = response.optString("next_page_token", "");


                for (int i = 0; i < data.length(); i++) {
                    JSONObject thread = data.optJSONObject(i);
                    System.out.println(thread);
                    String id = thread.getString("id");


                    Date date_updated = MpUtils.string2Date(thread.getString("date_updated"));

                    // threads are sorted newest first: stop paging once older than fromDate
                    if (date_updated.before(fromDate)) {
                        next_page_token = "";
                        break;
                    }


                    // A second request per thread fetches its entities and messages.
                    JSONObject responseThread = getMiraklRestService().rest("inbox/threads/" + id);
                    String order_id = "";
                    JSONArray entities = responseThread.optJSONArray("entities");
                    // The order code comes from the first MMP_ORDER entity. Threads without one
                    // give messages with no order code.
                    for (int j = 0; j < entities.length(); j++) {
                        JSONObject e = entities.optJSONObject(j);
                        if (e.optString("type", "").equals("MMP_ORDER")) {
                            order_id = e.optString("id");
                            break;
                        }
                    }

                    JSONArray messages = responseThread.getJSONArray("messages");
                    for (int j = 0; j < messages.length(); j++) {
                        JSONObject mpMessage = messages.getJSONObject(j);
                        Shop_message srMessage = new Shop_message();
                        srMessage.setMessage_id(mpMessage.get("id").toString());
                        srMessage.setMessage_date(MpUtils.string2Date(mpMessage.getString("date_created")));
                        srMessage.setMessage(mpMessage.optString("body"));
                        srMessage.setSubject("");
                        srMessage.setFrom_name(mpMessage.optJSONObject("from").optString("display_name"));
                        // Only the first recipient's display name is kept.
                        srMessage.setTo_name(mpMessage.optJSONArray("to").optJSONObject(0).optString("display_name"));
                        if (!Strings.isNullOrEmpty(order_id)) srMessage.setOrder_code(order_id);
                        srMessage.setIs_read(0);
                        srMessage.setIs_response_allowed(1);
                        JSONObject message_info = new JSONObject();

                        srMessage.setMessage_info(message_info.toString(4));
                        ret.add(srMessage);
                    }
                }

            } while (!Strings.isNullOrEmpty(next_page_token));
        } catch (ApiHttpError ex) {

            getDriverLogger().get().error("ApiHttpError error during getMessages: {}", ex.getSrHttpError().printAsHttpErrorMessage());
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getMessages", ex);
        } catch (Exception ex) {

            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getMessages", ex);
        }

        return ret;
    }


}
