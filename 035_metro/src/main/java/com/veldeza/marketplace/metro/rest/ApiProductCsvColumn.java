/*
 * Header texts shared by the JSON property names in ApiProduct and by the CSV header and cell
 * switch in ApiProductCsvExporter. Changing one value therefore renames both the JSON key and the
 * CSV column.
 */
package com.veldeza.marketplace.metro.rest;

/**
 * Values must stay compile-time constant strings, since the exporter uses them as switch case
 * labels; the image value must also equal the literal that the exporter removes from its column
 * list and re-appends.
 */
public final class ApiProductCsvColumn {

    public static final String marketplaces = "Target markets";


    //PRODUCT IDS
    public static final String gtin = "GTIN";
    public static final String mpn = "MPN";
    public static final String brand = "Brand";

    //MAIN INFO
    public static final String productCategory = "Product category";
    public static final String quantity = "Quantity";

    //IMAGES
    public static final String image = "Image";

    //LOCALIZED FIELDS

    public static final String productNameIt = "Product name IT";
    public static final String descriptionIt = "Description IT";
    public static final String productNameEs = "Product name ES";
    public static final String descriptionEs = "Description ES";
    public static final String productNameDe = "Product name DE";
    public static final String descriptionDe = "Description DE";

    public static final String productNamePt = "Product name PT";
    public static final String descriptionPt = "Description PT";
    public static final String productNameNl = "Product name NL";
    public static final String descriptionNl = "Description NL";
    public static final String productNameFr = "Product name FR";
    public static final String descriptionFr = "Description FR";

    //EU Data Act value
    public static final String dataAct = "EU Data Act";


}
