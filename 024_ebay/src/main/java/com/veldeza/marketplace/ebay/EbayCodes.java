/*
 * Resolves eBay-specific codes for the channel named by the inherited channelCode. Site and
 * marketplace identifiers, locale, brand and MPN attribute names and a fee value come from the
 * EbayChannelEnum constant whose name equals channelCode. The constructor fills string-keyed
 * tables that translate generic variation attribute names and values into site- and
 * category-specific labels, and a table of channel/category pairs that need an ISBN. Table lookups
 * build a lowercase key of the form channel|category|name and return the input unchanged when no
 * entry exists. The channel getters match channelCode against constant names case-sensitively,
 * while the table lookups lowercase it.
 */
package com.veldeza.marketplace.ebay;

import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.GenericCodes;

import java.util.HashMap;
import java.util.Map;

public class EbayCodes extends GenericCodes {

    /**
     * One constant per supported channel, each passing ten values in the order of the
     * constructor's parameters; the constant name is the key EbayCodes uses to pick the channel.
     */
    enum EbayChannelEnum {
        Australia("EBAY-AU", "15", "Brand", "MPN", "https://www.ebay.com.au", "AUS", 0.35, "EBAY_AU", "en-AU", "Australia"),
        Austria("EBAY-AT", "16", "Marke", "Herstellernummer", "https://www.ebay.at", "AUT", 0.35, "EBAY_AT", "de-AT", "Austria"),
        Belgium_Dutch("EBAY-NLBE", "123", "Merk", "MPN", "https://www.benl.ebay.be", "BEL", 0.35, "EBAY_BE", "nl-BE", "Belgium_Dutch"),
        Belgium_French("EBAY-FRBE", "23", "Marque", "Numéro de pièce fabricant", "https://www.befr.ebay.be", "BEL", 0.35, "EBAY_BE", "fr-BE", "Belgium_French"),
        Canada("EBAY-ENCA", "2", "Brand", "MPN", "https://www.ebay.ca", "CAN", 0.35, "EBAY_CA", "en-CA", "Canada"),
        CanadaFrench("EBAY-FRCA", "210", "Marque", "Numéro de pièce fabricant", "https://www.cafr.ebay.ca/", "CAN", 0.35, "EBAY_CA", "fr-CA", "CanadaFrench"),
        China("EBAY-CN", "0", "Brand", "MPN", "https://www.ebay.com/bhp/english-china", "CHN", 0.35, "", "", "China"),
        /**
         * CustomCode and Russia pass an empty srChannelCode, and eBayMotors passes "US" as its
         * srChannelCode rather than its own name.
         */
        CustomCode("EBAY-US", "0", "Brand", "MPN", "https://www.ebay.com", "", 0.35, "EBAY_US", "en-US", ""),
        eBayMotors("EBAY-US.MOTORS", "100", "Brand", "MPN", "https://www.ebay.com", "", 0.35, "EBAY_MOTORS_US", "en-US", "US"),
        France("EBAY-FR", "71", "Marque", "Numéro de pièce fabricant", "https://www.ebay.fr", "FRA", 0.35, "EBAY_FR", "fr-FR", "France"),
        Germany("EBAY-DE", "77", "Marke", "Herstellernummer", "https://www.ebay.de", "DEU", 0.35, "EBAY_DE", "de-DE", "Germany"),
        HongKong("EBAY-HK", "201", "Brand", "MPN", "https://www.ebay.com/bhp/hong-kong", "HKG", 0.35, "EBAY_HK", "zh-HK", "HongKong"),
        India("EBAY-IN", "203", "Brand", "MPN", "https://www.ebay.in", "IND", 0.35, "EBAY_IN", "en-GB", "India"),
        Ireland("EBAY-IE", "205", "Brand", "MPN", "https://www.ebay.ie", "IRL", 0.35, "EBAY_IE", "en-IE", "Ireland"),
        Italy("EBAY-IT", "101", "Marca", "MPN", "https://www.ebay.it", "ITA", 0.35, "EBAY_IT", "it-IT", "Italy"),
        Malaysia("EBAY-MY", "207", "Brand", "MPN", "https://www.ebay.com.my", "MYS", 0.35, "EBAY_MY", "en-US", "Malaysia"),
        Netherlands("EBAY-NL", "146", "Merk", "Onderdeelnummer fabrikant", "https://www.ebay.nl", "NLD", 0.35, "EBAY_NL", "nl-NL", "Netherlands"),
        Philippines("EBAY-PH", "211", "Brand", "MPN", "https://www.ebay.ph", "PHL", 0.35, "EBAY_PH", "en-PH", "Philippines"),
        Poland("EBAY-PL", "212", "Marka", "MPN", "https://www.ebay.pl", "POL", 0.35, "EBAY_PL", "pl-PL", "Poland"),
        /**
         * Russia, Sweden, Taiwan and CustomCode reuse the EBAY-US marketplace id with site id "0";
         * China, Russia and Sweden also pass an empty marketplaceId2 and locale.
         */
        Russia("EBAY-US", "0", "Brand", "MPN", "https://www.ebay.com/bhp/russian", "RUS", 0.35, "", "", ""),
        Singapore("EBAY-SG", "216", "Brand", "MPN", "https://www.ebay.com.sg", "SGP", 0.35, "EBAY_SG", "en-US", "Singapore"),
        Spain("EBAY-ES", "186", "Brand", "MPN", "https://www.ebay.es", "ESP", 0.35, "EBAY_ES", "es-ES", "Spain"),
        Sweden("EBAY-US", "0", "Brand", "MPN", "https://www.ebay.com", "SWE", 0.35, "", "", "Sweden"),
        Switzerland("EBAY-CH", "193", "Brand", "MPN", "https://www.ebay.ch", "CHE", 0.35, "EBAY_CH", "de-CH", "Switzerland"),
        Taiwan("EBAY-US", "0", "Brand", "MPN", "https://www.ebay.com.tw", "TWN", 0.35, "EBAY_TW", "zh-TW", "Taiwan"),
        UK("EBAY-GB", "3", "Brand", "MPN", "https://www.ebay.co.uk", "GBR", 0.35, "EBAY_GB", "en-GB", "UK"),
        US("EBAY-US", "0", "Brand", "MPN", "https://www.ebay.com", "USA", 0.35, "EBAY_US", "en-US", "US");

        /**
         * Keys the map by toString(), which for this enum is the constant name, e.g. "UK" or
         * "Belgium_Dutch"; a new HashMap is built on every call.
         */
        public static Map<String, EbayChannelEnum> getMap() {
            Map<String, EbayChannelEnum> retval = new HashMap<String, EbayChannelEnum>();

            for (EbayChannelEnum e : EbayChannelEnum.values())
                retval.put(e.toString(), e);

            return retval;
        }

        private final String marketplaceId;
        private final String siteId;
        private final String brandKey;
        private final String mpnKey;
        private final String site;
        private final String siteCountry;
        /**
         * Every constant currently passes 0.35.
         */
        private final Double managedPaymentFee;
        private final String marketplaceId2;
        private final String locale;
        private final String srChannelCode;

        /**
         * Arguments map one to one onto the fields; mpId feeds marketplaceId (hyphenated form such
         * as "EBAY-DE") and mpId2 feeds marketplaceId2 (underscore form such as "EBAY_DE").
         */
        EbayChannelEnum(String mpId, String siteId, String brand, String mpn, String site, String country, Double fee, String mpId2, String locale, String srChannelCode) {
            marketplaceId = mpId;
            this.siteId = siteId;
            brandKey = brand;
            mpnKey = mpn;
            this.site = site;
            siteCountry = country;
            managedPaymentFee = fee;
            marketplaceId2 = mpId2;
            this.locale = locale;
            this.srChannelCode = srChannelCode;
        }

        public String getMarketplaceId() {
            return marketplaceId;
        }

        public String getSiteId() {
            return siteId;
        }

        public String getBrandKey() {
            return brandKey;
        }

        public String getMpnKey() {
            return mpnKey;
        }

        public String getSite() {
            return site;
        }

        public String getSiteCountry() {
            return siteCountry;
        }

        public Double getManagedPaymentFee() {
            return managedPaymentFee;
        }

        public String getMarketplaceId2() {
            return marketplaceId2;
        }

        public String getLocale() {
            return locale;
        }

        public String getSrChannelCode() {
            return srChannelCode;
        }
    }

    /**
     * Fills the translation tables after the superclass constructor runs. Every key is lowercase
     * so the lowercased lookup strings built in the getters can match. An empty middle segment
     * such as "italy||size" marks a channel-wide default that is used when no category-specific
     * entry exists.
     */
    public EbayCodes(CredentialBundle credentialBundle) {
        super(credentialBundle);

        // Maps alternative input attribute names to the canonical name used in
        // variationSpecificsKeys; these are matched against the raw inKey, so only these exact
        // lowercase spellings hit.
        variationSpecificsKeySynonyms = new HashMap<String, String>();
        variationSpecificsKeySynonyms.put("taglia", "size");
        variationSpecificsKeySynonyms.put("misura", "size");

        // Key format is channel|categoryId|attribute, all lowercase, and the value is the
        // attribute label sent for that site; e.g. "germany|11483|size" yields "Hosengröße" while
        // plain "germany||size" yields "Größe".
        variationSpecificsKeys = new HashMap<String, String>();
        // Italy

        variationSpecificsKeys.put("italy||size", "Taglia");
        variationSpecificsKeys.put("italy||color", "Colore");

        // France
        variationSpecificsKeys.put("france||size", "Pointure");
        variationSpecificsKeys.put("france||color", "Couleur");
        // France repeats the same two labels per category as it has channel-wide, so for these
        // categories the category entry and the fallback give the same result.
        variationSpecificsKeys.put("france|11504|size", "Pointure");
        variationSpecificsKeys.put("france|11504|color", "Couleur");
        variationSpecificsKeys.put("france|15709|size", "Pointure");
        variationSpecificsKeys.put("france|15709|color", "Couleur");
        variationSpecificsKeys.put("france|24087|size", "Pointure");
        variationSpecificsKeys.put("france|24087|color", "Couleur");
        variationSpecificsKeys.put("france|45333|size", "Pointure");
        variationSpecificsKeys.put("france|45333|color", "Couleur");
        variationSpecificsKeys.put("france|53557|size", "Pointure");
        variationSpecificsKeys.put("france|53557|color", "Couleur");
        variationSpecificsKeys.put("france|55793|size", "Pointure");
        variationSpecificsKeys.put("france|55793|color", "Couleur");
        variationSpecificsKeys.put("france|62107|size", "Pointure");
        variationSpecificsKeys.put("france|62107|color", "Couleur");
        variationSpecificsKeys.put("france|95672|size", "Pointure");
        variationSpecificsKeys.put("france|95672|color", "Couleur");

        // Germany
        variationSpecificsKeys.put("germany||size", "Größe");
        // Non-size attribute names such as "model" and "kragenweite" are translated too; callers
        // must pass these spellings (case does not matter) for a match.
        variationSpecificsKeys.put("germany||model", "Muster");
        variationSpecificsKeys.put("germany||kragenweite", "Größe");
        variationSpecificsKeys.put("germany|3001|size", "Größe");
        variationSpecificsKeys.put("germany|11483|size", "Hosengröße");
        variationSpecificsKeys.put("germany|11484|size", "Größe");
        variationSpecificsKeys.put("germany|11507|size", "Wäschegröße");
        variationSpecificsKeys.put("germany|11554|size", "Hosengröße");
        variationSpecificsKeys.put("germany|15690|size", "Wäschegröße");
        variationSpecificsKeys.put("germany|15747|size", "Größe");
        variationSpecificsKeys.put("germany|15748|size", "Größe");
        variationSpecificsKeys.put("germany|15687|size", "Größe");
        variationSpecificsKeys.put("germany|15689|size", "Hosengröße");
        variationSpecificsKeys.put("germany|15775|size", "Größe");
        variationSpecificsKeys.put("germany|15775|model", "Muster");
        variationSpecificsKeys.put("germany|24087|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|45333|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|45909|size", "Wäschegröße");
        variationSpecificsKeys.put("germany|53159|kragenweite", "Größe");
        variationSpecificsKeys.put("germany|53159|size", "Größe");
        variationSpecificsKeys.put("germany|53557|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|55793|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|57988|size", "Größe");
        variationSpecificsKeys.put("germany|57989|size", "Hosengröße");
        variationSpecificsKeys.put("germany|57990|size", "Kragenweite");
        variationSpecificsKeys.put("germany|62107|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|63850|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|63854|size", "Wäschegröße");
        variationSpecificsKeys.put("germany|63855|size", "Wäschegröße");
        variationSpecificsKeys.put("germany|63856|size", "Größe");
        variationSpecificsKeys.put("germany|63857|size", "Hosengröße");
        variationSpecificsKeys.put("germany|63861|size", "Größe");
        variationSpecificsKeys.put("germany|63862|size", "Größe");
        variationSpecificsKeys.put("germany|63862|model", "Muster");
        variationSpecificsKeys.put("germany|63863|kragenweite", "Hosengröße");
        variationSpecificsKeys.put("germany|63863|size", "Hosengröße");
        variationSpecificsKeys.put("germany|63866|kragenweite", "Größe");
        variationSpecificsKeys.put("germany|63866|size", "Größe");
        variationSpecificsKeys.put("germany|95672|size", "Schuhgröße");
        variationSpecificsKeys.put("germany|108898|size", "Größe");
        variationSpecificsKeys.put("germany|137084|size", "Größe");
        variationSpecificsKeys.put("germany|137085|size", "Größe");
        variationSpecificsKeys.put("germany|155226|kragenweite", "Größe");
        variationSpecificsKeys.put("germany|155226|size", "Größe");
        variationSpecificsKeys.put("germany|169001|size", "Hosengröße");


        // United Kingdom category specific.

        variationSpecificsKeys.put("uk||color", "Colour");
        variationSpecificsKeys.put("uk||material", "Material");
        // Rows for other channels share this table; the channel prefix keeps them apart, so the us
        // and singapore rows apply only when channelCode lowercases to those names.
        variationSpecificsKeys.put("us|95672|size", "US Shoe Size (Women's)");
        variationSpecificsKeys.put("singapore|53548|size", "US Shoe Size (Women's)");


        variationSpecificsKeys.put("uk|11555|color", "Colour");

        // This is for 15687
        variationSpecificsKeys.put("uk|15687|color", "Colour");

        // This is for 15689
        variationSpecificsKeys.put("uk|15689|color", "Colour");
        // This is for 15709
        variationSpecificsKeys.put("uk|15709|color", "Colour");

        variationSpecificsKeys.put("uk|53557|color", "Colour");

        // This is for 57988
        variationSpecificsKeys.put("uk|57988|color", "Colour");

        // This is for 57990
        variationSpecificsKeys.put("uk|57990|color", "Colour");

        // This is for 62107
        variationSpecificsKeys.put("uk|62107|color", "Colour");
        variationSpecificsKeys.put("uk|63861|color", "Colour");
        variationSpecificsKeys.put("uk|63862|color", "Colour");
        variationSpecificsKeys.put("uk|63864|color", "Colour");
        variationSpecificsKeys.put("uk|63866|color", "Colour");
        variationSpecificsKeys.put("uk|155183|color", "Colour");

        // other sizes
        variationSpecificsKeys.put("uk|3001|size", "Chest Size");
        variationSpecificsKeys.put("uk|45333|size", "UK Shoe Size (Women's)");
        variationSpecificsKeys.put("uk|53557|size", "UK Shoe Size (Women's)");
        variationSpecificsKeys.put("uk|55793|size", "UK Shoe Size (Women's)");
        variationSpecificsKeys.put("uk|62107|size", "UK Shoe Size (Women's)");
        variationSpecificsKeys.put("uk|95672|size", "UK Shoe Size (Women's)");

        // This is for 11555
        variationSpecificsKeys.put("uk|11555|material", "Material");

        // This is for 15689
        variationSpecificsKeys.put("uk|15689|material", "Material");

        // This is for 15709
        variationSpecificsKeys.put("uk|15709|material", "Upper Material");

        // This is for 53159
        variationSpecificsKeys.put("uk|53159|material", "Material");

        variationSpecificsKeys.put("uk|53557|material", "Upper Material");

        // This is for 57988
        variationSpecificsKeys.put("uk|57988|material", "Outer Shell Material");

        // This is for 62107
        variationSpecificsKeys.put("uk|62107|material", "Upper Material");

        // This is for 63862
        variationSpecificsKeys.put("uk|63862|material", "Outer Shell Material");

        // This is for 63864
        variationSpecificsKeys.put("uk|63864|material", "Material");

        // This is for 63866
        variationSpecificsKeys.put("uk|63866|material", "Material");

        // This is for 53557
        variationSpecificsKeys.put("uk|53557|heel", "Heel Height");

        // Value translations keyed channel|category|attribute|inputValue; only us category 95672
        // sizes are listed, e.g. "38" becomes "7", and both "37" and "37.5" become "6.5".
        variationSpecificsValues = new HashMap<String, String>();

        variationSpecificsValues.put("us|95672|size|35.5", "5");
        variationSpecificsValues.put("us|95672|size|36", "5.5");
        variationSpecificsValues.put("us|95672|size|36.5", "6");
        variationSpecificsValues.put("us|95672|size|37", "6.5");
        variationSpecificsValues.put("us|95672|size|37.5", "6.5");
        variationSpecificsValues.put("us|95672|size|38", "7");
        variationSpecificsValues.put("us|95672|size|38.5", "7.5");
        variationSpecificsValues.put("us|95672|size|39", "8");
        variationSpecificsValues.put("us|95672|size|39.5", "8.5");
        variationSpecificsValues.put("us|95672|size|40", "8.5");
        variationSpecificsValues.put("us|95672|size|40.5", "9");
        variationSpecificsValues.put("us|95672|size|41", "9.5");
        variationSpecificsValues.put("us|95672|size|42", "10");
        variationSpecificsValues.put("us|95672|size|42.5", "10.5");
        variationSpecificsValues.put("us|95672|size|43", "11");
        variationSpecificsValues.put("us|95672|size|44", "11.5");
        variationSpecificsValues.put("us|95672|size|44.5", "12");

        // Keyed channel|category with no attribute part; only a stored true triggers the EAN
        // fallback in getISBN.
        needsISBN = new HashMap<String, Boolean>();

        needsISBN.put("italy|268", true);
        needsISBN.put("italy|617", true);
        needsISBN.put("italy|29792", true);
        needsISBN.put("italy|171219", true);
        needsISBN.put("italy|171243", true);
        needsISBN.put("italy|176984", true);


    }

    /**
     * Package-private and without initializers, so they stay null until the constructor assigns
     * them, and other classes in this package can read or change them afterwards.
     */
    HashMap<String, String> variationSpecificsKeys;
    HashMap<String, String> variationSpecificsKeySynonyms;
    HashMap<String, String> variationSpecificsValues;
    HashMap<String, Boolean> needsISBN;

    /**
     * Field initializers run right after super() and before the rest of the constructor body, so
     * this map is ready before any getter is called.
     */
    Map<String, EbayChannelEnum> ebayChannels = EbayChannelEnum.getMap();

    /**
     * Like the other channel getters below, this returns a field of the constant named by
     * channelCode; if no constant name matches exactly, get returns null and the chained call
     * throws NullPointerException.
     */
    public String getMatketplaceId() {
        return ebayChannels.get(channelCode).getMarketplaceId();
    }

    public String getMarketplaceId2() {
        return ebayChannels.get(channelCode).getMarketplaceId2();
    }

    public String getSiteId() {
        return ebayChannels.get(channelCode).getSiteId();
    }

    public String getBrandKey() {
        return ebayChannels.get(channelCode).getBrandKey();
    }

    public String getMpnKey() {
        return ebayChannels.get(channelCode).getMpnKey();
    }

    public String getSite() {
        return ebayChannels.get(channelCode).getSite();
    }

    public Double getManagedPaymentFee() {
        return ebayChannels.get(channelCode).getManagedPaymentFee();
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getLocale() {
        return ebayChannels.get(channelCode).getLocale();
    }

    /**
     * Tries up to three lookups in order: the exact channel|category|inKey entry; then, only if
     * inKey is a listed synonym, the same key with the canonical name; otherwise the channel-wide
     * channel||inKey entry. It returns inKey unchanged when the chosen path finds nothing.
     */
    public String getVariationSpecificKey(String category_id, String inKey) {

        String ret = inKey;
        // Example: channelCode "Germany", category "11483" and inKey "Size" give
        // "germany|11483|size", which returns "Hosengröße".
        String toSearch = (channelCode + "|" + category_id + "|" + inKey).toLowerCase();
        if (variationSpecificsKeys.containsKey(toSearch)) {
            ret = variationSpecificsKeys.get(toSearch);
        } else if (variationSpecificsKeySynonyms.containsKey(inKey)) {
            toSearch = (channelCode + "|" + category_id + "|" + variationSpecificsKeySynonyms.get(inKey)).toLowerCase();
            if (variationSpecificsKeys.containsKey(toSearch)) {
                ret = variationSpecificsKeys.get(toSearch);
            }
        } else {
            // Example: France with category "999" and inKey "color" misses the category entry and
            // the synonym table, then hits "france||color" and returns "Couleur".
            toSearch = (channelCode + "||" + inKey).toLowerCase();
            if (variationSpecificsKeys.containsKey(toSearch)) {
                ret = variationSpecificsKeys.get(toSearch);
            }
        }

        return ret;
    }

    /**
     * Exact-match lookup only, with no synonym or channel-wide fallback; e.g. US, "95672", "size",
     * "42.5" gives "10.5", while an unlisted value or any other category returns inValue.
     */
    public String getVariationSpecificValue(String category_id, String inKey, String inValue) {

        String ret = inValue;

        String toSearch = (channelCode + "|" + category_id + "|" + inKey + "|" + inValue).toLowerCase();

        if (variationSpecificsValues.containsKey(toSearch)) {
            ret = variationSpecificsValues.get(toSearch);
        }

        return ret;
    }

    /**
     * Returns "UPC" for the US, Australia and Singapore channels and "EAN" for all others.
     */
    public String getEanLabel() {
        String ret = "EAN";

        // The comparison ignores case, so "us" and "US" both give UPC.
        if (channelCode.equalsIgnoreCase("US") || channelCode.equalsIgnoreCase("Australia") || channelCode.equalsIgnoreCase("Singapore")) {
            ret = "UPC";
        }

        return ret;
    }

    /**
     * Returns the product's own ISBN when it is non-empty; getIsbn must not return null, because
     * isEmpty is called on the result.
     */
    public String getISBN(String category_id, Product product) {

        String ret = product.getIsbn();

        // categories that require an ISBN fall back to the EAN
        if (ret.isEmpty()) {
            // Example: Italy with category "268" and an empty ISBN gives key "italy|268", which is
            // marked true, so the EAN is returned; for unlisted categories the empty ISBN is
            // returned.
            String toSearch = (channelCode + "|" + category_id).toLowerCase();
            // The containsKey check runs first so that a missing key never reaches the
            // Boolean-to-boolean comparison.
            if (needsISBN.containsKey(toSearch) && needsISBN.get(toSearch) == true) {
                ret = product.getEan();
            }
        }

        return ret;
    }

    /**
     * Same rule as the Product overload, applied to the variation's own ISBN and EAN.
     */
    public String getISBN(String category_id, ProductVariation productVariation) {

        String ret = productVariation.getIsbn();

        if (ret.isEmpty()) {
            String toSearch = (channelCode + "|" + category_id).toLowerCase();
            if (needsISBN.containsKey(toSearch) && needsISBN.get(toSearch) == true) {
                ret = productVariation.getEan();
            }
        }

        return ret;
    }
}
