package com.veldeza.common.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.gpsr.GpsrContainer;
import com.veldeza.common.gpsr.GpsrHazmat;
import com.veldeza.common.gpsr.GpsrManufacturer;
import com.veldeza.common.gpsr.GpsrProductSafety;
import com.veldeza.common.gpsr.GpsrResponsiblePersons;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ShopRule;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the matching GPSR rules of a shop catalog, one per GPSR rule type, and builds the
 * GpsrContainer of a product from them. A section whose rule asks for catalog data is taken from
 * the product's attributes.gpsr when the product has it, otherwise from the rule.
 */
public class GpsrContainerRuleEngine {

    public static final String MANUFACTURER = "gpsr_manufacturer";
    public static final String RESPONSIBLE_PERSONS = "gpsr_responsible_persons";
    public static final String PRODUCT_SAFETY = "gpsr_product_safety";
    public static final String HAZMAT = "gpsr_hazmat";

    /**
     * Holds at most one rule per GPSR type.
     */
    private final Map<String, ShopRule> rules = new HashMap<>();

    /**
     * Takes an already matched rule. Like the other rule types, the first rule of a type wins
     * unless it is the priority 0 default, which a later rule replaces. Non GPSR types are ignored.
     */
    public void addRuleIfMatch(ShopRule shopRule) {
        String type = shopRule.getShopRule().getRule_type();
        // Only the four GPSR types are kept; others are ignored.
        if (!MANUFACTURER.equals(type) && !RESPONSIBLE_PERSONS.equals(type) && !PRODUCT_SAFETY.equals(type) && !HAZMAT.equals(type)) {
            return;
        }
        ShopRule current = rules.get(type);
        // A priority 0 rule yields to any later rule. Example: A(prio 0), then B(prio 5), keeps B;
        // B, then C, keeps B.
        if (current == null || current.getShopRule().getPriority() == 0) {
            rules.put(type, shopRule);
        }
    }

    /**
     * Builds the container for the product now; the listing is not changed.
     */
    public GpsrContainer applyInstant(Listing listing, Product product) {
        // Gives an empty container when the product is null or has no readable gpsr.
        GpsrContainer fromProduct = readProductGpsr(product);
        GpsrContainer res = new GpsrContainer();

        ShopRule rule = rules.get(MANUFACTURER);
        if (rule != null) {
            // The setting must be of the section's class; any other class throws
            // ClassCastException.
            GpsrManufacturer setting = (GpsrManufacturer) rule.getShopSetting();
            // When the product lacks this section, the rule's own data is used and the
            // loaded-from-product flag is not set.
            if (setting.isFromCatalog() && fromProduct.getManufacturer() != null) {
                res.setManufacturer(fromProduct.getManufacturer());
                res.setManufacturerLoadedFromProduct(true);
            } else {
                res.setManufacturer(setting);
            }
            // The rule id is recorded whichever source supplied the data.
            res.setManufacturerRule(rule.getShopRule().getId());
        }

        rule = rules.get(RESPONSIBLE_PERSONS);
        if (rule != null) {
            GpsrResponsiblePersons setting = (GpsrResponsiblePersons) rule.getShopSetting();
            if (setting.isFromCatalog() && fromProduct.getResponsiblePersons() != null) {
                res.setResponsiblePersons(fromProduct.getResponsiblePersons());
                res.setResponsiblePersonsLoadedFromProduct(true);
            } else {
                res.setResponsiblePersons(setting);
            }
            res.setResponsiblePersonsRule(rule.getShopRule().getId());
        }

        rule = rules.get(PRODUCT_SAFETY);
        if (rule != null) {
            GpsrProductSafety setting = (GpsrProductSafety) rule.getShopSetting();
            if (setting.isFromCatalog() && fromProduct.getProductSafety() != null) {
                res.setProductSafety(fromProduct.getProductSafety());
                res.setProductSafetyLoadedFromProduct(true);
            } else {
                res.setProductSafety(setting);
            }
            res.setProductSafetyRule(rule.getShopRule().getId());
        }

        rule = rules.get(HAZMAT);
        if (rule != null) {
            GpsrHazmat setting = (GpsrHazmat) rule.getShopSetting();
            if (setting.isFromCatalog() && fromProduct.getHazmat() != null) {
                res.setHazmat(fromProduct.getHazmat());
                res.setHazmatLoadedFromProduct(true);
            } else {
                res.setHazmat(setting);
            }
            res.setHazmatRule(rule.getShopRule().getId());
        }
        // Sections without a matching rule are left unset.
        return res;
    }

    /**
     * The product's attributes.gpsr, in the same form as listing extra_info.gpsr; an absent or
     * unreadable node gives an empty container.
     */
    private static GpsrContainer readProductGpsr(Product product) {
        JsonNode attributes = product == null ? null : product.getAttributes();
        // path avoids a null check; only an object node is read, not an array or text.
        if (attributes != null && attributes.path("gpsr").isObject()) {
            try {
                // treeToValue throws on data that does not fit GpsrContainer; that is caught
                // below.
                return new ObjectMapper().treeToValue(attributes.get("gpsr"), GpsrContainer.class);
            } catch (Exception e) {
                // unreadable product data: the rules' own data is used
            }
        }
        return new GpsrContainer();
    }
}
