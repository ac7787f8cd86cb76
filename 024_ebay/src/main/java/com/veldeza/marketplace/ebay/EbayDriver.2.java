package com.veldeza.marketplace.ebay;
import com.veldeza.common.catalog.CoreTimerStatistics;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequest;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestServiceImpl;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class EbayDriver extends MarketplaceDriver {

    private final EbayXmlRequestServiceImpl ebayXmlRequestService;

    public List<Channel_category> getChannelCategories() {

        CoreTimerStatistics coreStatistics = buildCoreTimerStatistics();

        List<Channel_category> ret = new ArrayList<>();

        try {
            coreStatistics.start("getChannelCategories");
                // This synthetic root is added first, with level 0 and is_leaf 0, so the tree has
                // one common ancestor for all top-level eBay categories.
                Channel_category srChannel_category = new Channel_category();
                srChannel_category.setChannel(credentialBundle.channel.getId());
                srChannel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
                srChannel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
                srChannel_category.setIs_leaf(0);
                srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
                srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
                srChannel_category.setCategory_level(0);

                ret.add(srChannel_category);

                HashMap<String, String> path_ids = new HashMap<>();
                HashMap<String, String> path_names = new HashMap<>();

                JSONObject jParams = new JSONObject();
                jParams.put("DetailLevel", "ReturnAll");
                jParams.put("ViewAllNodes", true);

                EbayXmlRequest ebayXmlRequest = new EbayXmlRequest("GetCategories", jParams);
                // With a base communicationTimeout of 30, this call gets 150. The same factor of 5
                // is applied to connectionTimeout.
                ebayXmlRequest.setCommunicationTimeout(communicationTimeout * 5); // we call ebay with longer communicationTimeout and connectionTimeout cause this call can last long
                ebayXmlRequest.setConnectionTimeout(connectionTimeout * 5);

                coreStatistics.addMessage("we call ebay with longer communicationTimeout ({}) and connectionTimeout ({}) cause this call can last long", ebayXmlRequest.getCommunicationTimeout().get(), ebayXmlRequest.getConnectionTimeout().get());

                JSONObject eBayResponse = ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();

                // MpUtils.getJSONArray is used because the XML-to-JSON response may hold
                // "Category" as a single object or as an array. A response without "CategoryArray"
                // throws and is wrapped as MP_SYS_ERROR below.
                JSONArray eBayCategories = MpUtils.getJSONArray(eBayResponse.getJSONObject("CategoryArray").get("Category"));
                coreStatistics.addMessage("ebay returned {} categories", eBayCategories.length());

                for (int i = 0; i < eBayCategories.length(); i++) {
                    JSONObject eBayCategory = eBayCategories.getJSONObject(i);
                    srChannel_category = new Channel_category();
                    srChannel_category.setChannel(credentialBundle.channel.getId());
                    String category_id = eBayCategory.get("CategoryID").toString();
                    String category_name = eBayCategory.get("CategoryName").toString();
                    srChannel_category.setCategory_id(category_id);
                    srChannel_category.setCategory_level(eBayCategory.getInt("CategoryLevel"));
                    srChannel_category.setName(category_name);
                    // A missing LeafCategory flag counts as non-leaf.
                    srChannel_category.setIs_leaf((eBayCategory.has("LeafCategory") && eBayCategory.getBoolean("LeafCategory") ? 1 : 0));
                    JSONArray categoryParentIds = MpUtils.getJSONArray(eBayCategory.get("CategoryParentID"));
                    // Only the first parent ID is used. eBay marks a top-level category by giving
                    // it its own ID as parent, so the equality check below separates roots from
                    // children.
                    String parent_id = categoryParentIds.get(0).toString();
                    if (!parent_id.equals(category_id)) {
                        srChannel_category.setParent_id(parent_id);
                        // Relies on eBay listing a parent before its children; if a parent has not
                        // been seen yet, path_ids.get returns null and the path starts with the
                        // literal text "null".
                        String path_id = path_ids.get(parent_id) + catIdPathSep + category_id;
                        srChannel_category.setPath_id(path_id);
                        String path_name = path_names.get(parent_id) + catNamePathSep + category_name;
                        srChannel_category.setPath_name(path_name);
                    } else {
                        // Top-level eBay categories hang under the synthetic root row added before
                        // the loop, so every path starts with the root's ID and name. For example,
                        // category 20081 becomes MP_1ST_CATEGORY_TREE_ID + catIdPathSep + "20081".
                        srChannel_category.setParent_id(MP_1ST_CATEGORY_TREE_ID);
                        srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID + catIdPathSep + category_id);
                        srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME + catNamePathSep + category_name);
                    }

                    // Each category's path is recorded under its own ID so that later children can
                    // extend it. A repeated CategoryID overwrites the earlier entry.
                    path_ids.put(category_id, srChannel_category.getPath_id());
                    path_names.put(category_id, srChannel_category.getPath_name());

                    ret.add(srChannel_category);
                }

            return ret;

        } catch (MarketplaceException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", ex.getOriginalMessage(), ex);
        } catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", "", ex);
        } finally {
            coreStatistics.stop();
        }
    }

    /**
     * Messages from both sources are merged into one map, so an entry added by getMemberMessages
     * may replace one from getMyMessages with the same key. The result order follows HashMap
     * iteration and is not sorted.
     */
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        HashMap<String, Shop_message> tmpList = new HashMap<>();

        try {

            getMyMessages(fromDate, toDate, tmpList);

            getMemberMessages(fromDate, toDate, tmpList);

        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "getMessages", ex);
        }
        return new ArrayList<>(tmpList.values());
    }

    @Override
    public OrdersBundle getOrdersItemsInfos(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        try {

            // One GetItem call is made per order row. Rows are changed in place, and the same
            // bundle is returned.
            for (OrderBundle orderBundle : ordersBundle.orderBundles) {
                for (Order_row order_row : orderBundle.getOrder_rows()) {
                    JSONObject jParams = new JSONObject();
                    jParams.put("TransactionID", order_row.getTransaction_id());
                    jParams.put("ItemID", order_row.getProduct_id());

                    JSONArray outputSelector = new JSONArray();
                    outputSelector.put("PrimaryCategory");
                    outputSelector.put("PictureDetails");


                    jParams.put("OutputSelector", outputSelector);

                    JSONObject eBayResponse = xmlRequest("GetItem", jParams, false);

                    // When eBay reports errors, the row gets the empty category and a note built
                    // from the first error only, in the form "code: short - long". ShortMessage
                    // and LongMessage must be present, or getString throws.
                    if (eBayResponse.has("Errors")) {
                        order_row.setCategory_id(MP_EMPTY_CATEGORY_ID);
                        JSONArray errors = MpUtils.getJSONArray(eBayResponse.get("Errors"));
                        JSONObject error = errors.getJSONObject(0);
                        order_row.setNote(error.get("ErrorCode").toString() + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage"));
                    } else {
                        if (eBayResponse.has("Item")) {
                            JSONObject eBayItem = eBayResponse.getJSONObject("Item");
                            if (eBayItem.has("PrimaryCategory")) {

                                order_row.setCategory_id(MpUtils.getStringIfSet(eBayItem.getJSONObject("PrimaryCategory"), "CategoryID"));
                                order_row.setCategory_name(MpUtils.getStringIfSet(eBayItem.getJSONObject("PrimaryCategory"), "CategoryName"));

                            }
                            if (eBayItem.has("PictureDetails")) {
                                order_row.setImage_url(MpUtils.getStringIfSet(eBayItem.getJSONObject("PictureDetails"), "PictureURL"));
                                // ExternalPictureURL takes precedence when set. Otherwise the
                                // PictureURL value read on the previous line is kept as the
                                // fallback.
                                order_row.setImage_url(MpUtils.getStringIfSet(eBayItem.getJSONObject("PictureDetails"), "ExternalPictureURL", order_row.getImage_url()));
                            }
                        } else {
                            order_row.setCategory_id(MP_EMPTY_CATEGORY_ID);
                        }
                    }
                }
            }
            return ordersBundle;

        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrdersItemsInfos", ex);
        }
    }

    /**
     * This lists per-entity field names that are populated from eBay and so are treated as not
     * user-editable. An unknown class name yields an empty list. The className argument must not
     * be null.
     */
    public static List<String> getUneditableProperties(String className) {
        List<String> ret = new ArrayList<>();

        if (className.equals(Order_head.class.getSimpleName())) {
            ret.add("code");
            ret.add("code_number");
            ret.add("currency");
            ret.add("buyer_name");
            ret.add("buyer_user_id");
            ret.add("buyer_email");
            ret.add("buyer_token");
            ret.add("buyer_address1");
            ret.add("buyer_address2");
            ret.add("buyer_city");
            ret.add("buyer_zip");
            ret.add("buyer_province");
            ret.add("buyer_country");
            ret.add("buyer_phone");
            ret.add("buyer_name_dd");
            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_zip_dd");
            ret.add("buyer_province_dd");
            ret.add("buyer_country_dd");
            ret.add("buyer_phone_dd");
            ret.add("buyer_checkout_message");
            ret.add("buyer_fiscal_code");
            ret.add("date_order");
            ret.add("date_payment");
            ret.add("price");
            ret.add("price_discount");
            ret.add("cod_price");
            ret.add("payment_code");
            ret.add("paypal_transaction_id");
            ret.add("paypal_fee");
            ret.add("date_shipping");
            ret.add("shipping_insurance_price");
            ret.add("courier_code");
            ret.add("shipping_price");
            ret.add("status");
            ret.add("status_message");
            // "courier_code" appears twice in this list, so the list can hold duplicates.
            ret.add("courier_code");
            ret.add("feedbacks");
            ret.add("shipping_code");
            ret.add("marketplace_fee");
        } else if (className.equals(Order_row.class.getSimpleName())) {
            ret.add("cod_price");
            ret.add("marketplace_fee");
            ret.add("courier_code");
            ret.add("shipping_insurance_price");
            ret.add("shipping_price");
            ret.add("shipping_note");
            ret.add("date_shipping");
            ret.add("shipping_code");
            ret.add("price");
            ret.add("price_total");
            ret.add("product_id");
            ret.add("quantity");
            ret.add("sku");
            ret.add("title");
            ret.add("transaction_id");
            ret.add("image_url");
            ret.add("vat_perc");
        } else if (className.equals(Credential.class.getSimpleName())) {
            ret.add("marketplace_app_id");
            ret.add("token");
        } else if (className.equals(Shop_message.class.getSimpleName())) {
            ret.add("message_id");
            ret.add("message_date");
            ret.add("message");
            ret.add("subject");
            ret.add("from_name");
            ret.add("from_email");
            ret.add("to_name");
            ret.add("message_info");
            ret.add("expiration_date");
            ret.add("is_read");
        } else if (className.equals(Channel_category.class.getSimpleName())) {
            ret.add("channel");
            ret.add("category_id");
            ret.add("category_level");
            ret.add("name");
            ret.add("is_leaf");
            ret.add("parent_id");
            ret.add("path_id");
        }

        return ret;
    }

    /**
     * These are the GPSR setting groups with empty constraint maps, meaning no field constraints
     * are defined for eBay in any group.
     */
    public static Map<String, Map<String, FieldSettingConstraint>> getGpsrSettingKeys() {
        Map<String, Map<String, FieldSettingConstraint>> res = new HashMap<>();
        res.put("gpsr_manufacturer", new HashMap<>());
        res.put("gpsr_responsible_persons", new HashMap<>());
        res.put("gpsr_product_safety", new HashMap<>());
        res.put("gpsr_hazmat", new HashMap<>());
        return res;
    }

    /**
     * The passed entity is modified and returned as the same object, not a copy. Types not matched
     * below get an empty constraint map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();

        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(true, false, false, true));
            // Each constructor call below is read as enabled, readonly, default value, then
            // allowBlank, matching the field names copied when cloning the shipping details
            // further down.
            fc.put("accept_offer_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
            fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("markup_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
        } else if (parsedEntity instanceof PaymentSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(true, false, new ArrayList<String>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(true, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(true, false, "", true));
        } else if (parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));
        } else if (parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));

            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();

            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(true, false, "", false));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(true, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(true, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(true, false, new ArrayList<String>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(true, false, new ArrayList<String>(), true));
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);

            // Detail constraints are copied field by field so that changing the secondary defaults
            // below leaves the first detail's map untouched.
            Map<String, FieldSettingConstraint> _fcDetails = new HashMap<>();
            shippingSettingDetail = new ShippingSettingDetail();
            for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
                FieldSettingConstraint f = e.getValue();
                _fcDetails.put(e.getKey(), new FieldSettingConstraint(f.enabled, f.readonly, f.defaultValue, f.allowBlank));
            }
            // Only the first shipping detail is enabled by default and requires a shipping code.
            // The others start disabled, may leave the code blank, and hide the COD cost and
            // fee-in-price options.
            _fcDetails.get("is_enabled").defaultValue = false;
            _fcDetails.get("shipping_code").allowBlank = true;
            _fcDetails.get("cod_cost").enabled = false;
            _fcDetails.get("shipping_fee_in_product_price").enabled = false;
            shippingSettingDetail.setFieldConstraints(_fcDetails);
            // These five adds put the same ShippingSettingDetail instance in slots 2 to 6, so all
            // of them share one constraint map. Editing one of those slots edits them all, for six
            // detail slots in total.
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            ((ShippingSetting) parsedEntity).setDetails(details);
        } else if (parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(true, false, "", true));
        } else if (parsedEntity instanceof TitleSetting) {
            // The default title format "#Title#" is a placeholder pattern.
            fc.put("title_format", new FieldSettingConstraint(true, false, "#Title#", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
        } else if (parsedEntity instanceof PolicySetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(true, false, "", false));
            // Return policy, return days and origin country/description are enabled and may not be
            // left blank.
            fc.put("return_days", new FieldSettingConstraint(true, false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(true, false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(true, false, "", false));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
        } else if (parsedEntity instanceof ShopCatalogSetting) {
            fc.put("image_url_replacement", new FieldSettingConstraint(true, false, false, true));
        }

        ret.setFieldConstraints(fc);

        return ret;
    }

    /**
     * The fixed listing batch size of 4000 is returned regardless of input.
     */
    public static Integer getPreferredListingBatchSize() throws Exception {
        return 4000;
    }

}
