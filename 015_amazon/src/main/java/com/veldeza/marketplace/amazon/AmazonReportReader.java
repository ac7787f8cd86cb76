/*
 * Turns a tab-separated listings report into ListingBundle objects, one per active row. The first
 * line is the header row: it becomes a map from column name to column index, widened with
 * lowercase copies and with Italian and French header names folded onto the standard English keys,
 * and every body row is then read by looking up cells through that map. Each kept row fills the
 * bundle's listing, product and shipping setting, then gets a search URL built from the base URL
 * and its best product identifier. Channels whose country is exactly "JPN" go to a second reader
 * that decodes Shift-JIS and recognises a fixed set of Japanese headers; both readers share the
 * line cleaning, the URL step and the channel given at construction.
 */
package com.veldeza.marketplace.amazon;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.ListingBundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.input.BOMInputStream;

public class AmazonReportReader {

    /**
     * Supplies the country that picks the reader and labels error messages, and is attached to
     * every bundle produced.
     */
    private final Channel channel;
    /**
     * Prefix for every listing URL; setListingUrl appends a search path and an identifier to it.
     */
    private String baseUrl;

    public AmazonReportReader(Channel channel, String baseUrl) {
        this.channel = channel;
        this.baseUrl = baseUrl;

    }

    /**
     * Reads the whole stream in one pass and returns only the rows judged active; the stream is
     * closed when reading ends because it sits under the try-with-resources reader. Any runtime
     * failure on any row, such as a required column absent from the header (its index lookup
     * yields null) or a row too short for a looked-up index, aborts the call with a wrapped
     * exception naming the country, so no partial list is returned.
     */
    public List<ListingBundle> readGetExtendedListingsReport(InputStream is, boolean getDescription, Optional<String> _contentType) throws IOException {

        // The country check is case-sensitive here, so only "JPN" takes the Japanese path, and the
        // content type argument is then ignored.
        if (channel.getCountry().equals("JPN")) {
            return readGetExtendedListingsReportJPN(is, getDescription);
        }

        List<ListingBundle> ret = new ArrayList<>();

        // The optional value is used as a charset name, falling back to ISO-8859-15 when absent;
        // an unknown name makes Charset.forName throw, and since that happens in the resource
        // clause the catch below wraps it too.
        String contentType = _contentType.orElse("ISO-8859-15");

        // BOMInputStream drops a leading UTF-8 byte order mark so it does not become part of the
        // first header name.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new BOMInputStream(is), Charset.forName(contentType)))) {
            // read header
            String headers = br.readLine();
            // An empty stream gives a null header line, which makes the header map build fail and
            // surfaces as the wrapped runtime error.
            Map<String, Integer> hdrMap = getExtendedListingsHeadersMap(headers);

            // read body
            String line;
            while ((line = br.readLine()) != null) {
                // Cleaning runs before splitting; its replacements never add or remove tabs, so
                // column positions are unchanged.
                line = cleanInputLine(line);
                // The limit of -1 keeps trailing empty cells, so a row with blank last columns
                // still has a cell for every header column.
                String[] cells = line.split("\t", -1);

                // A row counts as active unless the status column exists, the row reaches it, and
                // its cell is non-empty and not "active" in any letter case; for example
                // "Inactive" drops the row while a blank status keeps it.
                Boolean isActive = true;
                if (hdrMap.containsKey("status") && cells.length > hdrMap.get("status")
                        && !cells[hdrMap.get("status")].isEmpty())
                    isActive = cells[hdrMap.get("status")].equalsIgnoreCase("active");

                if (isActive) {
                    ListingBundle listingBundle = new ListingBundle();
                    listingBundle.init();
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    listingBundle.setChannel(channel);
                    ShippingSetting shippingSetting = listingBundle.getShippingSetting();

                    // item-name, seller-sku, price, quantity, item-note, item-condition,
                    // product-id-type, product-id and fulfillment-channel are read without
                    // checking that the header has them, so the report must contain each one or
                    // one of its mapped foreign names.
                    listing.setTitle(cells[hdrMap.get("item-name")]);
                    product.setTitle(cells[hdrMap.get("item-name")]);

                    // The description is copied only when requested and when the header has that
                    // column; otherwise both descriptions stay as init() left them.
                    if (getDescription) {
                        if (hdrMap.containsKey("item-description")) {
                            listing.setDescription(cells[hdrMap.get("item-description")]);
                            product.setDescription(cells[hdrMap.get("item-description")]);
                        }
                    }
                    listing.setListing_id(cells[hdrMap.get("seller-sku")]);
                    listing.setSku(cells[hdrMap.get("seller-sku")]);

                    // Commas become dots so decimal-comma values parse, e.g. "12,50" gives 12.5; a
                    // blank cell gives 0, and any other unparsable text throws
                    // NumberFormatException, failing the whole report.
                    double price = (cells[hdrMap.get("price")].isEmpty()) ? Double.valueOf(0).doubleValue()
                            : Double.parseDouble(cells[hdrMap.get("price")].replace(",", "."));
                    listing.setPrice(price);

                    // Quantity follows the same rule as price and is kept as a double, so "3"
                    // becomes 3.0.
                    double quantity = (cells[hdrMap.get("quantity")].isEmpty()) ? Double.valueOf(0).doubleValue()
                            : Double.parseDouble(cells[hdrMap.get("quantity")].replace(",", "."));

                    listing.setQuantity(quantity);

                    product.setItem_note(cells[hdrMap.get("item-note")]);
                    // intern() lets rows with the same condition share one string instance.
                    listing.setChannel_condition(cells[hdrMap.get("item-condition")].intern());

                    // Codes 1-4 and 5-8 map to the same four grades in the same order, 9 and 10 to
                    // refurbished_seller, and any other value, blank included, to new; for example
                    // "6" gives used_very_good.
                    if (listing.getChannel_condition().equalsIgnoreCase("1")) {
                        product.setCondition_code("like_new");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("2")) {
                        product.setCondition_code("used_very_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("3")) {
                        product.setCondition_code("used_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("4")) {
                        product.setCondition_code("used_fairly_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("5")) {
                        product.setCondition_code("like_new");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("6")) {
                        product.setCondition_code("used_very_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("7")) {
                        product.setCondition_code("used_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("8")) {
                        product.setCondition_code("used_fairly_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("9")) {
                        product.setCondition_code("refurbished_seller");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("10")) {
                        product.setCondition_code("refurbished_seller");
                    } else {
                        product.setCondition_code("new");
                    }

                    // Type "1" stores the product id as the ASIN, "2" as the ISBN, and every other
                    // value as the EAN.
                    if (cells[hdrMap.get("product-id-type")].equals("1")) {
                        product.setAsin(cells[hdrMap.get("product-id")]);
                    } else if (cells[hdrMap.get("product-id-type")].equals("2")) {
                        product.setIsbn(cells[hdrMap.get("product-id")]);
                    } else { // ean, gtin, etc.
                        product.setEan(cells[hdrMap.get("product-id")]);
                    }

                    // A non-empty asin1 cell overrides any ASIN taken from product-id, so the
                    // listing URL prefers it.
                    if (hdrMap.containsKey("asin1")) {
                        if (!cells[hdrMap.get("asin1")].isEmpty()) {
                            product.setAsin(cells[hdrMap.get("asin1")]);
                        }
                    }
                    // The value DEFAULT in any letter case is stored as an empty string; any other
                    // value is kept as written.
                    shippingSetting.setMarketplace_fulfillment_channel(
                            cells[hdrMap.get("fulfillment-channel")].equalsIgnoreCase("DEFAULT")
                                    ? ""
                                    : cells[hdrMap.get("fulfillment-channel")]
                    );

                    // The shipping group column is optional: without it the shipping rule is left
                    // unset.
                    Integer marketplace_rule_index = hdrMap.get("merchant-shipping-group");
                    if (marketplace_rule_index != null)
                        shippingSetting.setMarketplace_rule(cells[marketplace_rule_index]);

                    // listing url is derived from asin, isbn or ean
                    setListingUrl(listingBundle);
                    // Bundles are appended in file order, so the result follows the report's row
                    // order.
                    ret.add(listingBundle);
                }
            }
        } catch (RuntimeException re) {
            // Wrapping every runtime failure here puts the country in the message while the
            // original exception stays as the cause.
            throw new RuntimeException("Error while reading report for " + channel.getCountry(), re);
        } catch (IOException ioe) {
            // Read failures leave as UncheckedIOException, so this catch only lets unchecked
            // exceptions reach the caller.
            throw new UncheckedIOException("Error while reading report for " + channel.getCountry(), ioe);
        }
        return ret;
    }

    /**
     * Mirrors the generic reader row by row; it differs in always decoding Shift-JIS, in using the
     * fixed Japanese header table, and in naming a fixed country in its error messages.
     */
    private List<ListingBundle> readGetExtendedListingsReportJPN(InputStream is, boolean getDescription) throws IOException {
        List<ListingBundle> ret = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new BOMInputStream(is), Charset.forName("Shift-JIS")))) {
            // read header
            String headers = br.readLine();
            // Only headers in the fixed table get names; every other column still takes an index,
            // so looked-up positions stay aligned with the cells.
            Map<String, Integer> hdrMap = getExtendedListingsHeadersMapJPN(headers);

            // read body
            String line;
            while ((line = br.readLine()) != null) {
                line = cleanInputLine(line);

                String[] cells = line.split("\t", -1);

                // Same active rule as the generic reader: a missing or blank status keeps the row.
                Boolean isActive = true;

                if (hdrMap.containsKey("status") && cells.length > hdrMap.get("status")
                        && !cells[hdrMap.get("status")].isEmpty()) {
                    isActive = cells[hdrMap.get("status")].equalsIgnoreCase("active");
                }

                if (isActive) {
                    ListingBundle listingBundle = new ListingBundle();
                    listingBundle.init();
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    listingBundle.setChannel(channel);
                    ShippingSetting shippingSetting = listingBundle.getShippingSetting();

                    listing.setTitle(cells[hdrMap.get("item-name")]);
                    product.setTitle(cells[hdrMap.get("item-name")]);

                    if (getDescription) {
                        if (hdrMap.containsKey("item-description")) {
                            listing.setDescription(cells[hdrMap.get("item-description")]);
                            product.setDescription(cells[hdrMap.get("item-description")]);
                        }
                    }

                    listing.setListing_id(cells[hdrMap.get("seller-sku")]);
                    listing.setSku(cells[hdrMap.get("seller-sku")]);

                    // Price and quantity parse as in the generic reader, including the
                    // comma-to-dot step and 0 for a blank cell.
                    double price = (cells[hdrMap.get("price")].isEmpty()) ? Double.valueOf(0).doubleValue()
                            : Double.parseDouble(cells[hdrMap.get("price")].replace(",", "."));
                    listing.setPrice(price);

                    double quantity = (cells[hdrMap.get("quantity")].isEmpty()) ? Double.valueOf(0).doubleValue()
                            : Double.parseDouble(cells[hdrMap.get("quantity")].replace(",", "."));

                    listing.setQuantity(quantity);

                    product.setItem_note(cells[hdrMap.get("item-note")]);
                    listing.setChannel_condition(cells[hdrMap.get("item-condition")].intern());

                    if (listing.getChannel_condition().equalsIgnoreCase("1")) {
                        product.setCondition_code("like_new");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("2")) {
                        product.setCondition_code("used_very_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("3")) {
                        product.setCondition_code("used_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("4")) {
                        product.setCondition_code("used_fairly_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("5")) {
                        product.setCondition_code("like_new");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("6")) {
                        product.setCondition_code("used_very_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("7")) {
                        product.setCondition_code("used_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("8")) {
                        product.setCondition_code("used_fairly_good");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("9")) {
                        product.setCondition_code("refurbished_seller");
                    } else if (listing.getChannel_condition().equalsIgnoreCase("10")) {
                        product.setCondition_code("refurbished_seller");
                    } else {
                        product.setCondition_code("new");
                    }

                    if (cells[hdrMap.get("product-id-type")].equals("1")) {
                        product.setAsin(cells[hdrMap.get("product-id")]);
                    } else if (cells[hdrMap.get("product-id-type")].equals("2")) {
                        product.setIsbn(cells[hdrMap.get("product-id")]);
                    } else { // ean, gtin, etc.
                        product.setEan(cells[hdrMap.get("product-id")]);
                    }

                    if (hdrMap.containsKey("asin1")) {
                        if (!cells[hdrMap.get("asin1")].isEmpty()) {
                            product.setAsin(cells[hdrMap.get("asin1")]);
                        }
                    }

                    shippingSetting.setMarketplace_fulfillment_channel(
                            cells[hdrMap.get("fulfillment-channel")].equalsIgnoreCase("DEFAULT")
                                    ? ""
                                    : cells[hdrMap.get("fulfillment-channel")]);

                    Integer marketplace_rule_index = hdrMap.get("merchant-shipping-group");
                    if (marketplace_rule_index != null) {
                        shippingSetting.setMarketplace_rule(cells[marketplace_rule_index]);
                    }
                    // The URL needs the identifiers set above, so this call must stay after the
                    // product-id and asin1 steps.
                    setListingUrl(listingBundle);
                    ret.add(listingBundle);
                }
            }
        } catch (RuntimeException re) {
            // The message names JPN directly instead of reading the channel country.
            throw new RuntimeException("Error while reading report for JPN", re);
        } catch (IOException ioe) {
            throw new UncheckedIOException("Error while reading report for JPN", ioe);
        }
        return ret;
    }

    /**
     * Builds baseUrl + "/s/?field-keywords=" + the first non-empty of ASIN, ISBN and EAN; for
     * example with no ASIN and ISBN "9780000000000" the keywords part is that ISBN. When all three
     * are empty it returns early and the listing URL is left untouched.
     */
    private void setListingUrl(ListingBundle listingBundle) {
        Product product = listingBundle.getProduct();
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/s/?field-keywords=");
        if (!product.getAsin().isEmpty()) {
            sb.append(product.getAsin());
        } else if (!product.getIsbn().isEmpty()) {
            sb.append(product.getIsbn());
        } else if (!product.getEan().isEmpty()) {
            sb.append(product.getEan());
        } else
            return;
        listingBundle.getListing().setUrl(sb.toString());
    }

    // replaces Windows-1252 typographic characters read as control characters
    private String cleanInputLine(String line) {
        // Each replacement swaps one character for one, so line length and tab positions are kept.
        return line.replace("\u0084", "\"")
                .replace("\u0091", "'")
                .replace("\u0092", "'")
                .replace("\u0093", "\"")
                .replace("\u0094", "\"")
                .replace("\u0096", "-")
                .replace("\u0097", "_");
    }

    /**
     * Keys are Italian and French header spellings and values are the standard names the readers
     * look up; headers mapped to an empty string are recognised but never read. The map is rebuilt
     * on every call and is only consulted while a header map is built.
     */
    private Map<String, String> getOtherLanguageMapping() {
        Map<String, String> res = new HashMap<>();
        res.put("Nome dell'articolo", "item-name");
        res.put("Numero offerta", "");
        res.put("SKU venditore", "seller-sku");
        res.put("Prezzo", "price");
        res.put("Quantit\u00e0", "quantity");
        res.put("Data di creazione", "");
        res.put("Tipo di identificativo del prodotto", "product-id-type");
        res.put("Note sull'articolo", "item-note");
        res.put("Condizione dell'articolo", "item-condition");
        res.put("Spedizione internazionale", "");
        res.put("Spedizione Express", "");
        res.put("Identificativo del prodotto", "product-id");
        res.put("Quantit\u00e0 in sospeso", "");
        res.put("Canale di gestione", "fulfillment-channel");
        res.put("gruppo-spedizione-venditore", "merchant-shipping-group");
        res.put("stato", "status");
        res.put("fulfilment-channel", "fulfillment-channel"); // misspelled header
        res.put("asin 1", "asin1");

        res.put("nom-produit", "item-name");
        res.put("description-article", "item-description");
        res.put("id-offre", "");
        res.put("sku-vendeur", "seller-sku");
        res.put("prix", "price");
        res.put("quantit\u00e9", "quantity");
        res.put("date-ouverture", "");
        res.put("image-url", "");
        res.put("article-est-marketplace", "");
        res.put("type-id-produit", "product-id-type");
        res.put("zshop-shipping-fee", "");
        res.put("note-\u00e9tat-article", "item-note");
        res.put("\u00e9tat-produit", "item-condition");
        res.put("zshop-category1", "");
        res.put("zshop-browse-path", "");
        res.put("zshop-storefront-feature", "");
        res.put("asin1", "asin1");
        res.put("asin2", "");
        res.put("asin3", "");
        res.put("exp\u00e9dition-international", "");
        res.put("livraison-express", "");
        res.put("zshop-boldface", "");
        res.put("id-produit", "product-id");
        res.put("bid-for-featured-placement", "");
        res.put("ajouter-supprimer", "");
        res.put("quantit\u00e9-attente", "");
        res.put("canal-traitement", "fulfillment-channel");
        res.put("groupe-exp\u00e9dition-vendeur", "merchant-shipping-group");
        res.put("\u00e9tat", "status");
        res.put("Quantit\u00e9 minimum de commande", "");
        res.put("Vendre le stock restant", "");

        return res;

    }

    /**
     * Returns the same kind of map as getExtendedListingsHeadersMap, but header text must match a
     * table entry exactly, with no trimming, and unknown headers get no key.
     */
    private Map<String, Integer> getExtendedListingsHeadersMapJPN(String headers) {
        Iterable<String> headerList = Splitter.on('\t').split(headers);
        int counter = 0;
        HashMap<String, Integer> res = new HashMap<>();
        // Each header consumes exactly one index, matched or not; if a header repeats, the later
        // column wins because put overwrites.
        for (String header : headerList) {

            if (header.equals("\u5546\u54c1\u540d")) {
                res.put("item-name", counter++);
            } else if (header.equals("\u51fa\u54c1ID")) {
                res.put("offer-number", counter++);
            } else if (header.equals("\u51fa\u54c1\u8005SKU")) {
                res.put("seller-sku", counter++);
            } else if (header.equals("\u4fa1\u683c")) {
                res.put("price", counter++);
            } else if (header.equals("\u6570\u91cf")) {
                res.put("quantity", counter++);
            } else if (header.equals("\u51fa\u54c1\u65e5")) {
                res.put("creation-date", counter++);
            } else if (header.equals("\u5546\u54c1ID\u30bf\u30a4\u30d7")) {
                res.put("product-id-type", counter++);
            } else if (header.equals("\u30b3\u30f3\u30c7\u30a3\u30b7\u30e7\u30f3\u8aac\u660e")) {
                res.put("item-note", counter++);
            } else if (header.equals("\u30b3\u30f3\u30c7\u30a3\u30b7\u30e7\u30f3")) {
                res.put("item-condition", counter++);
            } else if (header.equals("\u56fd\u5916\u3078\u914d\u9001\u53ef")) {
                res.put("international-shipping", counter++);
            } else if (header.equals("\u8fc5\u901f\u306a\u914d\u9001")) {
                res.put("express-shipping", counter++);
            } else if (header.equals("\u5546\u54c1ID")) {
                res.put("product-id", counter++);
            } else if (header.equals("\u5728\u5eab\u6570")) {
                res.put("quantit\u00e0 in sospeso", counter++);
            } else if (header.equals("\u30d5\u30eb\u30d5\u30a3\u30eb\u30e1\u30f3\u30c8\u30fb\u30c1\u30e3\u30f3\u30cd\u30eb")) {
                res.put("fulfillment-channel", counter++);
            } else if (header.equals("merchant-shipping-group")) {
                res.put("merchant-shipping-group", counter++);
            } else if (header.equals("\u30b9\u30c6\u30fc\u30bf\u30b9")) {
                res.put("status", counter++);
            } else {
                ++counter;
            }
        }

        // add lowercase headers
        Map<String, Integer> headersMapLowercase = new HashMap<>();
        // A lowercase copy is added only when that lowercase key is not already present, so an
        // existing key keeps its index.
        for (Map.Entry<String, Integer> e : res.entrySet()) {
            String keyAsLowercase = e.getKey().toLowerCase();
            if (res.containsKey(keyAsLowercase)) {
                continue;
            }
            headersMapLowercase.put(keyAsLowercase, e.getValue());
        }

        res.putAll(headersMapLowercase);

        // map headers in other languages to the standard names
        Map<String, String> otherMapping = getOtherLanguageMapping();
        Map<String, Integer> extendedHeadersMap = new HashMap<>();
        // The lookup runs over both original and lowercase keys, so a foreign header matches in
        // either spelling and the standard name takes that column's index; e.g. "Prezzo" at index
        // 3 yields price -> 3.
        for (Map.Entry<String, Integer> e : res.entrySet()) {

            if (otherMapping.containsKey(e.getKey())) {
                extendedHeadersMap.put(otherMapping.get(e.getKey()), e.getValue());
            }
        }
        // Merging after the loop lets a mapped standard name overwrite a key of the same name
        // already in the map.
        res.putAll(extendedHeadersMap);
        return res;
    }

    /**
     * Builds the name-to-index map for non-Japanese reports: every header gets its position, then
     * the lowercase and foreign-name passes add aliases pointing at the same index.
     */
    private Map<String, Integer> getExtendedListingsHeadersMap(String headers) {
        Iterable<String> headerList = Splitter.on('\t').split(headers);
        int counter = 0;
        HashMap<String, Integer> res = new HashMap<>();
        for (String header : headerList) {
            // Spaces and non-breaking spaces are trimmed from both ends, so " price " and price
            // followed by a non-breaking space both become price; a repeated name keeps the last
            // column's index.
            res.put(CharMatcher.anyOf(" \u00a0").trimFrom(header), counter++);
        }

        // add lowercase headers
        Map<String, Integer> headersMapLowercase = new HashMap<>();
        // Example: header "Status" at index 28 also adds status -> 28, which the active check
        // looks up.
        for (Map.Entry<String, Integer> e : res.entrySet()) {
            String keyAsLowercase = e.getKey().toLowerCase();
            if (res.containsKey(keyAsLowercase)) {
                continue;
            }
            headersMapLowercase.put(keyAsLowercase, e.getValue());
        }

        res.putAll(headersMapLowercase);

        // map headers in other languages to the standard names
        Map<String, String> otherMapping = getOtherLanguageMapping();
        Map<String, Integer> extendedHeadersMap = new HashMap<>();
        for (Map.Entry<String, Integer> e : res.entrySet()) {

            if (otherMapping.containsKey(e.getKey())) {
                extendedHeadersMap.put(otherMapping.get(e.getKey()), e.getValue());
            }
        }
        // Foreign names are merged last, after the lowercase pass, so a standard name is present
        // even when the report never uses the English spelling.
        res.putAll(extendedHeadersMap);
        return res;
    }

    private HashMap<String, Integer> getExtendedListingsHeadersMap() {
        HashMap<String, Integer> ret = new HashMap<>();
        if (channel.getCountry().equalsIgnoreCase("FRA")) {
            ret.put("item-name", 0);
            ret.put("seller-sku", 2);
            ret.put("price", 3);
            ret.put("quantity", 4);
            ret.put("product-id-type", 6);
            ret.put("item-note", 7);
            ret.put("item-condition", 8);
            ret.put("product-id", 11);
            ret.put("fulfillment-channel", 13);
            ret.put("merchant-shipping-group", 14);
            ret.put("status", 15);
        } else if (channel.getCountry().equalsIgnoreCase("JPN")) {
            ret.put("item-name", 0);
            ret.put("seller-sku", 2);
            ret.put("price", 3);
            ret.put("quantity", 4);
            ret.put("product-id-type", 6);
            ret.put("item-note", 7);
            ret.put("item-condition", 8);
            ret.put("product-id", 11);
            ret.put("fulfillment-channel", 13);
            ret.put("merchant-shipping-group", 14);
            ret.put("status", 15);
        } else {
            ret.put("item-name", 0);
            ret.put("item-description", 1);
            ret.put("seller-sku", 3);
            ret.put("price", 4);
            ret.put("quantity", 5);
            ret.put("product-id-type", 9);
            ret.put("item-note", 11);
            ret.put("item-condition", 12);
            ret.put("asin1", 16);
            ret.put("product-id", 22);
            ret.put("fulfillment-channel", 26);
            ret.put("merchant-shipping-group", 27);
            ret.put("status", 28);

        }

        if (channel.getCountry().equalsIgnoreCase("ITA")) {
            ret.put("merchant-shipping-group", 28);
            ret.put("status", 29);
        }

        if (channel.getCountry().equalsIgnoreCase("ARE")) {
            ret.remove("merchant-shipping-group");
            ret.put("status", 27);
        }

        return ret;
    }
}
