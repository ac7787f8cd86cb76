/*
 * Adapts the generic Mirakl driver to the PcComponentes marketplace: it builds a product search
 * URL from the EAN, checks each listing before it is sent, and supplies the header and per-listing
 * row of the offer import CSV. The row values line up with the headers by position, so both lists
 * must keep the same order. Close and delete actions go out with quantity 0 and a DELETE flag.
 * Every other action goes out with its real quantity and an UPDATE flag.
 */
package com.veldeza.marketplace.pccomponentes;

import com.google.common.base.Joiner;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.mirakl.MiraklDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PcComponentesDriver extends MiraklDriver {

    public PcComponentesDriver(CredentialBundle credentialBundle )  {

        super(credentialBundle, "PcComponentes");

    }

    public static Boolean isCreateProductOnOfferErrorSupported() throws Exception  {
        return false;
    }

    @Override
    protected String buildListingUrl(Listing listing, Product product) {
        // The EAN is used as the search query, so products with only an ISBN get an empty URL.
        if (!product.getEan().isEmpty())
            return "https://www.pccomponentes.com/buscar/?query="+product.getEan();
        else
            return "";
    }

    @Override
    protected Optional<String> validateListingForSetListing(ListingBundle listingBundle) {
        List<String> errorMessages = new ArrayList<>();
        Listing listing = listingBundle.getListing();
        // Listings already marked "done" skip validation entirely.
        if( "done".equals(listing.getStatus()))
            return Optional.empty();
        Product product = listingBundle.getProduct();

        if (listing.getSku().isEmpty())
            errorMessages.add("listing SKU is required");
        // Price and product-id checks apply only to insert and update actions; any other action
        // needs just a SKU.
        if ( listing.getAction().equals("insert") || listing.getAction().equals("update") ) {
            if (listing.getPrice() <= 0)
                errorMessages.add("listing price is required");
            if (product.getEan().isEmpty() && product.getIsbn().isEmpty())
                errorMessages.add("product id (EAN|ISBN) is required");
            // The EAN must be at most 13 characters and contain only digits. For example,
            // "8412345678901" passes, while "84-123" or a 14-digit code fails. An empty EAN is
            // allowed when an ISBN is present.
            if (!product.getEan().isEmpty() && (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+")))
                errorMessages.add("product EAN malformed");
        }

        // All problems are joined with newlines into one message; an empty Optional means the
        // listing is valid.
        if (errorMessages.size() > 0) {
            String errorMessage = Joiner.on("\n").join(errorMessages);
            return Optional.of(errorMessage);
        } else {
            return Optional.empty();
        }

    }

    @Override
    protected List<String> getListingImportCsvHeaders() {
        // This order must match the order in which getListingImportCsvRow appends values.
        List<String> res = new ArrayList<>();

        res.add("sku");
        res.add("product-id");
        res.add("product-id-type");
        res.add("price");
        res.add("quantity");
        res.add("state");
        res.add("logistic-class");
        res.add("update-delete");
        res.add("canon");
        res.add("tipo-iva");

        return res;
    }

    @Override
    protected List<String> getListingImportCsvRow(ListingBundle listingBundle,
                                                  Map<String, String> mapCountries_iso_2)
            throws Exception {

        List<String> res = new ArrayList<>();

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();
        setListingUrl(listingBundle);

        //.sku
        res.add(listing.getSku());
        //.ean
        res.add(!product.getEan().isEmpty() ? product.getEan() : product.getIsbn());
        //.product-id-type
        res.add(!product.getEan().isEmpty() ? "EAN" : "ISBN");
        ListingToBePublished listingToBePublished = new ListingToBePublished( listing, product);
        //.price
        res.add(listing.getPrice().toString());
        //.quantity
        if ( listing.getAction().equals("close") || listing.getAction().equals("delete"))
            res.add("0");
        else
            res.add(listing.getQuantity().toString());
        //.state
        res.add("11");
        //.logistic-class
        // shipping code of the first shipping setting detail, empty if none

        String logisticClass = "";
        // A missing shipping setting or an empty details list leaves the logistic class empty.
        // Otherwise only the first detail's shipping code is used.
        if ( null != shippingSetting
                && null != shippingSetting.getDetails()
                && !shippingSetting.getDetails().isEmpty() )
            logisticClass = shippingSetting.getDetails().get(0).getShipping_code();

        res.add(logisticClass);
        //.update-delete
        res.add(!listing.getAction().equals("close") && !listing.getAction().equals("delete") ? "update".toUpperCase() : "delete".toUpperCase() );
        //.canon
        String canon = "0";
        // Canon is always sent as "0".
        res.add(canon);
        //.tipo-iva
        // falls back to 21 when the product has no VAT percentage
        String tipoIva = product.getVat_perc() < 1 ? "21" : Long.toString( (long) Math.floor(product.getVat_perc()));
        // The VAT percentage is floored to a whole number. For example, 10.5 becomes "10", while
        // any value below 1, such as 0 or 0.5, becomes "21".
        res.add(tipoIva);

        return res;

    }
}
