/*
 * Leroy Merlin marketplace driver built on the Mirakl driver: it turns the Mirakl category
 * hierarchy into a category tree, builds offer and product import CSV headers and rows, checks
 * listings and products before upload, maps import report rows back onto listings, and reads order
 * message threads from the inbox. The constructor fills chVatMap and origin_country from the
 * credential's extra info, and getListingImportCsvRow reads both for its vat and shipment-origin
 * cells. The offer header and row methods each look up the same channel enum from the credential's
 * channel code and must add columns in the same order, so a column added to one needs a cell at
 * the same position in the other.
 */
package com.veldeza.marketplace.leroymerlin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.leroymerlin.enums.LeroyMerlinChannelEnum;
import com.veldeza.marketplace.leroymerlin.enums.LeroyMerlinShippingOriginEnum;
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

public class LeroyMerlinDriver extends MiraklDriver {

    private final static Logger logger = LoggerFactory.getLogger(LeroyMerlinDriver.class);

    public LeroyMerlinDriver(CredentialBundle credentialBundle) {
        // The channel code from the credential bundle is passed to the Mirakl base; the same code
        // is looked up again as a LeroyMerlinChannelEnum wherever CSV columns depend on the
        // channel.
        super(credentialBundle, credentialBundle.getChannel().getChannel_code());
        try {
            // Any failure here, such as missing or malformed extra_info JSON, is swallowed by the
            // empty catch below, leaving chVatMap empty and origin_country at its initial empty
            // string.
            JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
            for (LeroyMerlinChannelEnum e : LeroyMerlinChannelEnum.values()) {
                // Keys are enum constant names and values come from the lowercased name plus
                // "_tva", so LMIT reads "lmit_tva" from extra_info.
                this.chVatMap.put(e.toString(), MpUtils.getStringIfSet(credentialExtraInfo, e.toString().toLowerCase()+"_tva"));
            }
            // The field's current value, the empty string, is passed as the fallback argument.
            this.origin_country = MpUtils.getStringIfSet(credentialExtraInfo, "origin_country", this.origin_country);
        } catch (Exception ignored) {}
    }
    
    /**
     * Static capability flag reporting that creating a product on an offer error is supported; it
     * returns true.
     */
    public static Boolean isCreateProductOnOfferErrorSupported() throws Exception {
        return true; 
    }
    
    /**
     * Static capability flag reporting that product tax codes are supported; it returns true.
     */
    public static Boolean isProductTaxCodeSupported() throws Exception {
        return true; 
    }
  
    /**
     * Maps each tax code to itself for the channel; LMIT gets five codes, adding SuperReduced,
     * while LMFR, BMFR, LMES, LMPL and LMPT get four. Any exception, including a switch on a null
     * enum when the channel code is unknown, is caught and yields an empty map.
     */
    public static Map<String, String> getProductTaxCodes(Channel channel) throws Exception {
        HashMap<String, String> taxCodes = new HashMap<>();
        try {
            LeroyMerlinChannelEnum ch = LeroyMerlinChannelEnum.fromChannelCode(channel.getChannel_code());
            switch (ch) {
                case LMFR:
                case BMFR:
                case LMES:
                case LMPL:
                case LMPT:
                    taxCodes.put("Standard", "Standard");
                    taxCodes.put("SpecialReduced", "SpecialReduced");
                    taxCodes.put("Reduced", "Reduced");
                    taxCodes.put("Exoneration", "Exoneration");
                    break;
                case LMIT:
                    taxCodes.put("Standard", "Standard");
                    taxCodes.put("Reduced", "Reduced");
                    taxCodes.put("SpecialReduced", "SpecialReduced");
                    taxCodes.put("SuperReduced", "SuperReduced");
                    taxCodes.put("Exoneration", "Exoneration");
                    break;
            }
        } catch (Exception ignore) {}
        return taxCodes;

    }
    
    /**
     * Builds a flat list of categories in four passes: read all hierarchy nodes under a synthetic
     * root, compute path ids, path names and leaf flags, rename each leaf to its slash-joined name
     * path, then rebuild leaf path ids using those new names.
     */
    @Override
    public List<Channel_category> getChannelCategories() {
            // paginate=false asks for the whole hierarchy in one call, so no page loop is needed.
            JSONObject response = getMiraklRestService().rest("hierarchies?paginate=false");

            //create root category holding the top-level categories
            Channel_category root = new Channel_category();
            // The synthetic root has level 0, no parent and is never a leaf; its id SYS01 becomes
            // the parent of every top-level node.
            root.setCategory_level(0);
            root.setCategory_id("SYS01");
            root.setParent_id("");
            root.setPath_id("SYS01");
            root.setPath_name("SYSTEM 01");
            root.setName("SYSTEM 01");
            root.setIs_leaf(0);
            // if no two-letter language is set then default to "it"
            final String lang = StringUtils.isBlank(credentialBundle.getChannel().getLang()) || credentialBundle.getChannel().getLang().length() > 2 ? "it" : credentialBundle.getChannel().getLang();
            // Insertion order keeps the root first in the result; a repeated code overwrites the
            // earlier row but keeps that row's original position.
            LinkedHashMap<String, Channel_category> allCategoryRow = new LinkedHashMap<>();
            allCategoryRow.put("SYS01", root);
            JSONArray hierarchies = response.optJSONArray("hierarchies");
            hierarchies.forEach(object -> {
                JSONObject node = (JSONObject) object;
                try {
                    String parent_code = node.optString("parent_code", "");
                    String code = node.optString("code", "");
                    // A node without a level gets -1.
                    Integer level = node.optInt("level", -1);
                    // An AtomicReference is used because the translation lambda below must replace
                    // the label, and lambdas can only capture effectively final locals.
                    AtomicReference<String> label = new AtomicReference<>();
                    // The label falls back to the code when the node has none.
                    label.set(node.optString("label", code));
                    
                    JSONArray label_translations = node.optJSONArray("label_translations");
                    // Locale matching is exact apart from case, so "it" matches "IT" but not
                    // "it_IT"; if several entries match, the last one wins.
                    label_translations.forEach(ot -> {
                        JSONObject trans = (JSONObject) ot;
                        if (trans.optString("locale", "").equalsIgnoreCase(lang)) {
                            label.set(trans.optString("value", label.get()));
                        }
                    }
                    );
                    //categories without parents are in root
                    if (parent_code.equals("")) {
                        parent_code = root.getCategory_id();
                    }
                    
                    // Path id and path name are provisional here; the next pass overwrites them.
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
                    // The node's JSON is added to the exception message so a bad node can be
                    // identified.
                    throw new RuntimeException("error reading " + node.toString(), re);
                }
            }
            );
            
            //set leafs and path
            //creating map
            ArrayList<Channel_category> res = new ArrayList<>(allCategoryRow.values());
            // Codes are unique because they come from the map's keys, so toMap cannot hit a
            // duplicate key here.
            Map<String, Channel_category> map = res.stream().collect(Collectors.toMap(Channel_category::getCategory_id, Function.identity()));
            // Any id that appears as some row's parent is not a leaf; every other id is.
            Set<String> parents = res.stream().map(Channel_category::getParent_id).collect(Collectors.toSet());
            // Only the root has an empty parent; every other row walks up through the map to build
            // its full path.
            res.forEach(cc -> {
                if (cc.getParent_id().equals("")) {
                    cc.setParent_id("");
                    cc.setPath_id(cc.getCategory_id());
                    cc.setPath_name(cc.getName());
                } else {
                    //set path_id
                    Channel_category parent = map.get(cc.getParent_id());
                    cc.setParent_id(parent.getCategory_id());
                    List<String> pathList = new ArrayList<>();
                    List<String> pathNameList = new ArrayList<>();
                    pathList.add(cc.getCategory_id());
                    pathNameList.add(cc.getName());
                    // The walk ends when a parent id is not in the map, which happens after the
                    // root because its parent is "". Example: B under A under root gives path_id
                    // "SYS01:A:B" and path_name "SYSTEM 01 > A label > B label".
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
                if (parents.contains(cc.getCategory_id())) {
                    cc.setIs_leaf(0);
                } else {
                    cc.setIs_leaf(1);
                }
            }
            );
            
            //add leaf CategoryId LeroyMerlin/Prodotti chimici/Accessori chimici
            res.stream().filter((cc) -> (cc.getIs_leaf() == 1)).forEach((cc) -> {
                //set CategoryId=LeroyMerlin/Prodotti chimici/Accessori chimici without SYSTEM 01
                //set ParentId=2039540632 (immediate parent in csv) without leaf cat
                Channel_category parent = map.get(cc.getParent_id());
                // parent_id is set to the parent row's own category_id, which for a non-leaf
                // parent is still its hierarchy code.
                cc.setParent_id(parent.getCategory_id());
                List<String> pathNameList = new ArrayList<>();
                pathNameList.add(cc.getName());
                // The root name is never added: the loop stops before the root and the inner break
                // stops as soon as the next parent is the root. A leaf directly under the root
                // ends up with just its own name as its id.
                while (parent != null && !parent.getCategory_id().equals("SYS01")) {
                    pathNameList.add(parent.getName());
                    parent = map.get(parent.getParent_id());
                    
                    if (parent.getCategory_id().equals("SYS01")) {
                        break;
                    }
                }
                Collections.reverse(pathNameList);
                cc.setCategory_id(pathNameList.stream().collect(Collectors.joining("/")));
            }
            );
            //set PathId=2000000000:2039540632:2044580632:2059018632 for leaf categories
            res.stream().filter((cc) -> (cc.getIs_leaf() == 1)).forEach((cc) -> {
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
            }
            );
            // The list still holds the synthetic root as its first element.
            return res;
    }
    /**
     * Enum constant name mapped to a VAT code read from the credential; used as the vat cell when
     * the shop category map has no tax code.
     */
    protected Map<String, String> chVatMap = new HashMap<>();
    /**
     * Shipment-origin fallback code; an empty value makes the CSV row use "IT".
     */
    protected String origin_country = "";

    
    /**
     * Returns an empty string when the product has no EAN, placeholder text in the sandbox
     * context, and otherwise a site search URL for the URL-encoded EAN.
     */
    @Override
    protected String buildListingUrl(Listing listing, Product product) {
        if (!product.getEan().isEmpty()) {
            if (credentialBundle.getCredential().getContext().equals("sandbox")) {
                return "sandbox link for ean " + product.getEan();
            }
            try {
                // The catch below cannot actually be reached because every Java runtime must
                // support UTF-8.
                return "https://www.leroymerlin.it/v3/search/search.do?keyword=" + URLEncoder.encode(product.getEan(), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                logger.error("error url encoding {}", product.getEan(), uee);
                return "N/A";
            }
        } else {
            return "";
        }
    }
    /**
     * Uses the base Mirakl order mapping, then replaces the order head's channel code with the one
     * from the enum whose constant name matches the order's channel.channel value.
     */
    @Override
    protected OrderBundle fillOrder(JSONObject mpOrder) throws Exception {
        OrderBundle res = super.fillOrder(mpOrder);
        if (res == null) {
            return null;
        }
        if (res.getOrder_head() == null) {
            return res;
        }
        try {
            String optString = mpOrder.optJSONObject("channel").optString("channel", "");
            // valueOf throws on an empty or unknown name and a missing channel object throws a
            // NullPointerException; both are caught, so the base channel code stays.
            LeroyMerlinChannelEnum e = LeroyMerlinChannelEnum.valueOf(optString);
            res.getOrder_head().setChannel_code(e.getChannelCode());
        } catch (Exception ignore) {}
        return res;
    }

    @Override
    public String getStateCode(ListingToBePublished listingToBePublished) {
        // Every offer row sends this fixed state code in its state column.
        return "11";
    }

    /**
     * Returns the newline-joined error messages, or empty when the listing passes or is already
     * "done" and so is skipped.
     */
    @Override
    protected Optional<String> validateListingForSetListing(ListingBundle listingBundle) {
        //let's at least fail on minimal business requirements
        List<String> errorMessages = new ArrayList<>();
        Listing listing = listingBundle.getListing();
        if ("done".equals(listing.getStatus())) {
            return Optional.empty();
        }
        Product product = listingBundle.getProduct();

        //common validations for all actions
        if (listing.getSku().isEmpty()) {
            errorMessages.add("listing SKU is required");
        }
        //insert and update need price, sku and a valid EAN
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
            // An EAN passes only with 1 to 13 digits: "8001234567890" passes, while "800-123" or a
            // 14-digit value fails; an empty EAN gets the "required" message instead because of
            // the first guard.
            if (!product.getEan().isEmpty() && (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+"))) {
                errorMessages.add("product EAN malformed");
            }
        }
        if (errorMessages.size() > 0) {
            String errorMessage = Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);
        } else {
            return Optional.empty();
        }

    }

    /**
     * Twenty fixed columns are followed by channel-dependent ones. For LMIT the tail reads price,
     * discount and price-ranges columns tagged with the enum's Leroy Merlin channel code, then
     * ecopart-amount-lmit, priceperunitcapacity-lmit, vat-lmit, dea-amount, unit-capacity,
     * shipment-origin and exclusive-channels.
     */
    @Override
    protected List<String> getListingImportCsvHeaders() {
        //Leroy specific headers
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
        res.add("leadtime-to-ship");
        res.add("min-order-quantity");
        res.add("update-delete");
        res.add("price-ranges");

        //price-[channel=LMIT]
        LeroyMerlinChannelEnum eChannel = LeroyMerlinChannelEnum.fromChannelCode(credentialBundle.getChannel().getChannel_code());
        if (eChannel != null) {
            //shop channel
            String ch = "[channel=" + eChannel.getLmChannelCode() + "]";
            res.add("price" + ch);
            res.add("discount-price" + ch);
            res.add("discount-start-date" + ch);
            res.add("discount-end-date" + ch);
            res.add("price-ranges" + ch);
        }

        //ecopart-amount-xxxx
        if (eChannel == null || LeroyMerlinChannelEnum.LMFR.equals(eChannel)) {
            res.add("ecopart-amount");
            res.add("priceperunitcapacity");
        } else {
            res.add("ecopart-amount-" + eChannel.toString().toLowerCase());
            res.add("priceperunitcapacity-" + eChannel.toString().toLowerCase());
        }

        // Calling equals on the constant keeps this check false rather than throwing when eChannel
        // is null.
        if (LeroyMerlinChannelEnum.BMFR.equals(eChannel)) {
            res.add("no-tax-price-bmfr");
            res.add("no-tax-discount-price-bmfr");
        }

        if (eChannel != null && LeroyMerlinChannelEnum.LMES.equals(eChannel)) {
            //discount-percentage-lmes
            res.add("discount-percentage-" + eChannel.toString().toLowerCase());
        }

        if (eChannel != null) {
            //vat-xxxx
            res.add("vat-" + eChannel.toString().toLowerCase());
        }
        res.add("dea-amount");
        res.add("unit-capacity");
        res.add("shipment-origin");

        //optional header
        res.add("exclusive-channels");
        return res;
    }

    /**
     * Each cell must line up with the column of the same position from getListingImportCsvHeaders;
     * most optional columns are sent as empty strings.
     */
    @Override
    protected List<String> getListingImportCsvRow(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2) throws Exception {
        //Leroy specific fields
        List<String> res = new ArrayList<>();
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();
        ListingToBePublished ll = new ListingToBePublished(listing, product);
        setListingUrl(listingBundle);

        // These three cells fill sku, product-id and product-id-type, with the product's EAN
        // always declared as type EAN.
        res.add(listing.getSku());
        res.add(product.getEan());
        res.add("EAN");
        res.add(listing.getDescription());
        res.add("");
        res.add(listing.getPrice().toString());
        res.add("");
        // Close and delete actions send quantity 0 so the offer carries no stock.
        res.add(listing.getAction().equals("close") || listing.getAction().equals("delete") ? "0" : listing.getQuantity().toString());
        res.add("");
        res.add(getStateCode(ll));
        res.add("");
        res.add("");

        //logistic-class
        String logisticClass;
        // The logistic class is the shipping code of the first shipping detail, or empty when
        // there is no setting or no details.
        if (null == shippingSetting || shippingSetting.getDetails() == null || shippingSetting.getDetails().isEmpty()) {
            logisticClass = "";
        } else {
            logisticClass = shippingSetting.getDetails().get(0).getShipping_code();
        }
        res.add(logisticClass);
        res.add("");
        res.add("");
        res.add("");

        //leadtime-to-ship
        String delivery_days;
        // Only 1 to 45 days is sent as lead time; 0, 60 or null leave the cell empty.
        if (listing.getDelivery_days() != null && listing.getDelivery_days() > 0 && listing.getDelivery_days() <= 45) {
            delivery_days = listing.getDelivery_days().toString();
        } else {
            delivery_days = "";
        }

        res.add(delivery_days);
        res.add("");
        // The update-delete cell is "DELETE" for close or delete actions and "UPDATE" for every
        // other action.
        res.add(listing.getAction().equals("close") || listing.getAction().equals("delete") ? "delete".toUpperCase() : "update".toUpperCase());
        res.add("");
        //price-[channel=LMIT]

        LeroyMerlinChannelEnum eChannel = LeroyMerlinChannelEnum.fromChannelCode(credentialBundle.getChannel().getChannel_code());
        // The per-channel price repeats the base price; the channel discount and price-ranges
        // cells stay empty.
        if (eChannel != null) {
            //shop channel
            res.add(listing.getPrice().toString());
            res.add("");
            res.add("");
            res.add("");
            res.add("");
        }
        // Empty cells for ecopart-amount and priceperunitcapacity, whichever suffix the header
        // used.
        res.add("");
        res.add("");

        if (LeroyMerlinChannelEnum.BMFR.equals(eChannel)) {
            res.add("");
            res.add("");
        }

        if (LeroyMerlinChannelEnum.LMES.equals(eChannel)) {
            //discount-percentage-lmes
            res.add("");
        }
        // VAT precedence: a non-blank tax code on the shop category map, then the credential's
        // chVatMap entry, then "Standard". Example: a blank category tax code with lmit_tva set to
        // "Reduced" gives "Reduced".
        if (eChannel != null) {
            //vat-xxxx
            Shop_category_map shop_category_map = listingBundle.getShop_category_map();
            String value;
            if (shop_category_map != null && !StringUtils.isBlank(shop_category_map.getTax_code())) {
                value = shop_category_map.getTax_code();
            } else {
                // A channel with no "_tva" key has a null entry here. Both null and an empty
                // string fall back to "Standard".
                value = chVatMap.get(eChannel.toString());
            }
            value = StringUtils.isEmpty(value) ? "Standard" : value;
            // Only the listed constants add a cell, so every channel that gets a vat header must
            // appear here for the row to keep the header's column count.
            switch (eChannel) {

                case LMFR:
                case BMFR:
                case LMES:
                case LMPL:
                case LMPT:
                case LMIT:
                    res.add(value);
                    break;
            }
        }
        // Empty cells for dea-amount and unit-capacity.
        res.add("");
        res.add("");
        //shipment-origin 

        try {
            // The policy's country is mapped to an ISO-2 code and kept only if it names a
            // LeroyMerlinShippingOriginEnum constant; valueOf throws on a null or unknown code,
            // and that exception, like one from a missing policy, leads to the fallback. Example:
            // a code not in the enum gives origin_country, or "IT" when that is empty.
            PolicySetting policySetting = listingBundle.getPolicySetting();
            String shipped_from_country = policySetting.getShipped_from_country();
            String countryCode = mapCountries_iso_2.get(shipped_from_country);
            LeroyMerlinShippingOriginEnum.valueOf(countryCode);
            res.add(countryCode);
        } catch (Exception ex) {
            //unknown or unsupported origin: fall back to the configured country, or IT
            res.add(origin_country.equals("") ? "IT" : origin_country);
        }
        
        // Empty cell for the optional exclusive-channels column.
        res.add("");
        return res;
    }

    @Override
    protected List<String> getProductImportCsvHeaders() {
        // Thirty-five columns in the same order as the values built by getProductImportCsvRow.
        return Arrays.asList(new String[]{
                "product_category",
                "shop_sku",
                "gtin_EAN13",
                "brand",
                "sku",
                "asin",  
                "isbn",
                "mpn",
                "title",
                "subtitle",
                "description",
                "description_extra",
                "weight",
                "weight_um",
                "extra1",
                "extra2",
                "extra3",
                "extra4",
                "extra5",
                "extra6",
                "extra7",
                "extra8",
                "extra9",
                "price1",
                "price_shipping1",
                "price_cost",
                "url_image1",
                "url_image2",
                "url_image3",
                "url_image4",
                "url_image5",
                "url_image6",
                "url_image7",
                "url_image8",
                "url_image9"}
        );
    }

    /**
     * Strips HTML from the product's title and description in place before checking them, so the
     * cleaned text is also what later goes into the product CSV row.
     */
    @Override
    protected Optional<String> validateForSetProducts(ListingBundle listingBundle) {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        List<String> errorMessages = new ArrayList<>();
        if (product.getEan().isEmpty() && product.getIsbn().isEmpty()) {
            errorMessages.add("product EAN or ISBN is required");
        }
        if (product.getBrand().isEmpty()) {
            errorMessages.add("product brand is required");
        }
        product.setTitle(MpUtils.stripHtml(product.getTitle(), true));
        if (product.getTitle().isEmpty()) {
            errorMessages.add("product title is required");
        }
        if (product.getSku().isEmpty()) {
            errorMessages.add("product SKU is required");
        }
        
        // The first image is rejected when it is blank or when its lowercased URL contains
        // "no_image" or "noimage".
        if (product.getUrl_image1().trim().isEmpty() || product.getUrl_image1().toLowerCase().contains("no_image") || product.getUrl_image1().toLowerCase().contains("noimage")) {
            errorMessages.add("product image is required");
        }
        product.setDescription(MpUtils.stripHtml(product.getDescription(), true));
        // In effect, an empty description is replaced by the title; if that is still under 20
        // characters the check below fails, so the title "Drill" gives a 5-character description
        // and an error.
        if (product.getDescription().length() < 20 && product.getDescription().length() == 0 && product.getDescription().length() == 0) {
            product.setDescription(product.getTitle());
        }
        if (product.getDescription().length() < 20) {
            errorMessages.add("product description is too short");
        }
        if (listing.getChannel_category().length() <= 2) {
            errorMessages.add("channel category lenght must be > 2");
        }
        if (errorMessages.size() > 0) {
            //only gross errors
            String errorMessage = "The product does not exist. Unable to try creation beacause:\n" + Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Values follow the order of getProductImportCsvHeaders; the brand is sent lowercased and the
     * category comes from the listing.
     */
    @Override
    protected List<String> getProductImportCsvRow(ListingBundle listingBundle) {
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        String product_category;
        String shop_sku;
        String gtin_EAN13;
        String feature_06575_brand;

        product_category = listing.getChannel_category();
        shop_sku = listing.getSku();
        gtin_EAN13 = product.getEan();
        feature_06575_brand = product.getBrand().toLowerCase();
        // Numeric fields become their Double text, and null becomes an empty cell.
        Function<Double, String> ftos = (Double d) -> {
            return d != null ? d.toString() : "";
        };
        return Arrays.asList(new String[]{
                product_category,
                shop_sku, //"shop_sku",
                gtin_EAN13, //"gtin_EAN13",
                feature_06575_brand, //"feature_06575__R3__13__ed7a_brand",
                product.getSku(), //"sku",
                product.getAsin(), //"asin",
                product.getIsbn(), //"isbn",
                product.getMpn(), //"mpn",
                product.getTitle(), //"title",
                product.getSubtitle(), //"subtitle",
                product.getDescription(), //"description",
                product.getDescription_extra(), //"description_extra",
                ftos.apply(product.getWeight()), //"weight",
                product.getWeight_um(), //"weight_um",
                product.getExtra1(), //"extra1",
                product.getExtra2(), //"extra2",
                product.getExtra3(), //"extra3",
                product.getExtra4(), //"extra4",
                product.getExtra5(), //"extra5",
                product.getExtra6(), //"extra6",
                product.getExtra7(), //"extra7",
                product.getExtra8(), //"extra8",
                product.getExtra9(), //"extra9",
                ftos.apply(product.getPrice1()), //"price1,"
                ftos.apply(product.getPrice_shipping1()), //"price_shipping1",
                ftos.apply(product.getPrice_cost()), //"price_cost",
                product.getUrl_image1(), // "image1",
                product.getUrl_image2(), //"image2",
                product.getUrl_image3(), //"image3",
                product.getUrl_image4(), //"image4",
                product.getUrl_image5(), //"image5",
                product.getUrl_image6(), //"image6",
                product.getUrl_image7(), //"image7",
                product.getUrl_image8(), //"image8",
                product.getUrl_image9()
        }
        );
    }

    /**
     * Applies one row of a product import error report to the listing with the same SKU; rows with
     * an empty SKU or no matching bundle are ignored, and getString throws if the row has no sku
     * key.
     */
    protected void mapTransformationError(Map<String, ListingBundle> listingBundleDictionary, JSONObject mpResponseRow) {
        String sku = mpResponseRow.getString("sku");
        if (Strings.isNullOrEmpty(sku)) {
            return; // this row is not about a listing, skip it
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
                // A message code is taken only when the errors text starts with a digit and
                // contains a pipe, for example "2004|Invalid value" gives "2004"; because "." does
                // not match line breaks, a multi-line errors text keeps an empty code.
                if (errors.matches("^\\d.*\\|.*")) {
                    messageCode = errors.substring(0, errors.indexOf('|'));
                }
            } catch (RuntimeException ex) {
            }

            listing.setMessage_code(messageCode);
            listing.setMessage_content("Errors on product creation: " + errors);
            // An errored row closes the listing and, when its driver data is an ObjectNode, sets
            // product_created to 0 there.
            listing.setStatus("done");
            //disabling listing product creation
            if (listing.getDriver_data() instanceof ObjectNode) {
                ObjectNode dd = ObjectNode.class.cast(listing.getDriver_data());
                dd.put("product_created", 0);
            }
        }//no error
        else if (warnings.length() > 0) {
            listing.setMessage_content(warnings);
        }

    }

    /**
     * Marks the listing whose SKU matches a report row as done with an info message; rows without
     * a matching SKU change nothing.
     */
    protected void mapTransformationFile(Map<String, ListingBundle> listingBundleDictionary, JSONObject mpResponseRow) {
        ListingBundle listingBundle = listingBundleDictionary.get(mpResponseRow.optString("sku", ""));
        if (listingBundle == null) {
            return;
        }
        Listing listing = listingBundle.getListing();

        //all found listings are OK
        listing.setMessage_class("info");
        listing.setMessage_code("");
        listing.setMessage_content("Product info sent to marketplace");
        listing.setStatus("done");
    }

    /**
     * Pages through order message threads newest first, one thread per page, and for each thread
     * fetches its details and converts every message into a Shop_message linked to the thread's
     * order.
     */
    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
        List<Shop_message> ret = new ArrayList<>();
        try {
            JSONObject params = new JSONObject();
            params.put("limit", "1");
            params.put("entity_type", "MMP_ORDER");
            params.put("sort", "date,DESC");
            String next_page_token = "";
            // The first request goes without a page token; later ones send the token returned by
            // the previous page, and the loop ends when none is returned.
            do {
                if (!Strings.isNullOrEmpty(next_page_token)) {
                    params.put("page_token", next_page_token);
                }
                JSONObject response = getMiraklRestService().rest("inbox/threads", params);
                JSONArray data = response.getJSONArray("data");
                next_page_token = response.optString("next_page_token", "");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject thread = data.optJSONObject(i);
                    System.out.println(thread);
                    String id = thread.getString("id");
                    Date date_updated = MpUtils.string2Date(thread.getString("date_updated"));
                    // Threads come sorted by date descending, so the first one updated before
                    // fromDate means all later ones are older too; clearing the token ends the
                    // outer loop as well.
                    if (date_updated.before(fromDate)) {
                        next_page_token = "";
                        break;
                    }
                    JSONObject responseThread = getMiraklRestService().rest("inbox/threads/" + id);

                    //get order_id
                    String order_id = "";
                    // The order id comes from the first entity of type MMP_ORDER; a thread without
                    // one leaves the order code unset.
                    JSONArray entities = responseThread.optJSONArray("entities");
                    for (int j = 0; j < entities.length(); j++) {
                        JSONObject e = entities.optJSONObject(j);
                        if (e.optString("type", "").equals("MMP_ORDER")) {
                            order_id = e.optString("id");
                            break;
                        }
                    }

                    //get messages
                    JSONArray messages = responseThread.getJSONArray("messages");

                    for (int j = 0; j < messages.length(); j++) {
                        JSONObject mpMessage = messages.getJSONObject(j);
                        Shop_message srMessage = new Shop_message();
                        // get(...).toString() accepts the id whether the API returns it as a
                        // number or a string.
                        srMessage.setMessage_id(mpMessage.get("id").toString());
                        srMessage.setMessage_date(MpUtils.string2Date(mpMessage.getString("date_created")));
                        srMessage.setMessage(mpMessage.optString("body"));
                        srMessage.setSubject("");
                        srMessage.setFrom_name(mpMessage.optJSONObject("from").optString("display_name"));
                        JSONArray to = mpMessage.optJSONArray("to");
                        // Only the first recipient's display name is kept.
                        srMessage.setTo_name(to.optJSONObject(0).optString("display_name"));
                        if (!Strings.isNullOrEmpty(order_id)) {
                            srMessage.setOrder_code(order_id);
                        }
                        // Imported messages start as unread and open to a reply.
                        srMessage.setIs_read(0);
                        srMessage.setIs_response_allowed(1);

                        JSONObject message_info = new JSONObject();
                        // An empty JSON object is stored as the message info.
                        srMessage.setMessage_info(message_info.toString(4));
                        ret.add(srMessage);
                    }
                }
            } while (!Strings.isNullOrEmpty(next_page_token));

            return ret;

        } catch (ApiHttpError ex) {
            getDriverLogger().get().error("ApiHttpError error during getMessages: {}", new Object[]{ex.getSrHttpError().printAsHttpErrorMessage()});
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getMessages", ex);
        } catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getMessages", ex);
        }

    }

}
