/*
 * Builds CSV text from products. Columns come from the schema registry for the categories in use,
 * with image columns widened to the largest image count. A header line comes first, then one line
 * per product in input order, each cell picked by matching its column name against
 * ApiProductCsvColumn, with images appended last to line up with the trailing header columns.
 */
package com.veldeza.marketplace.metro.rest;

import com.veldeza.marketplace.metro.enums.ProductCategoryEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ApiProductCsvExporter {

    private static final String NEWLINE = "\n";
    private static final String DELIMITER = ",";

    /**
     * Category ids that map to null are dropped and duplicates merge in the set; an empty list
     * yields only the header.
     */
    public static String toCsvString(List<ApiProduct> products) throws Exception {
        // Determine all product categories used
        Set<ProductCategoryEnum> categories = products.stream()
                .map(p -> ProductCategoryEnum.fromCategoryId(p.getProductCategory()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Compute max number of images
        int maxImages = products.stream()
                .mapToInt(p -> p.getImages() != null ? p.getImages().size() : 0)
                .max().orElse(0);

        // Get base schema columns by categories
        List<String> columns = new ArrayList<>(ApiProductCsvSchemaRegistry.getSchemaForCategories(categories));
        // Remove base Image column and append all images as separate columns
        columns.remove("Image");
        // Example: products with 2, no and 3 images give maxImages 3, so a schema of GTIN, Image,
        // Brand becomes GTIN, Brand, Image, Image, Image; remove drops only the first Image entry.
        for (int i = 0; i < maxImages; i++) {
            columns.add("Image");
        }

        StringBuilder sb = new StringBuilder();
        // Write header
        sb.append(String.join(DELIMITER, columns)).append(NEWLINE);

        // Write rows
        for (ApiProduct p : products) {
            List<String> row = new ArrayList<>();

            for (String col : columns) {
                // Each non-image column adds exactly one cell, and columns without a case get
                // placeholder text, so the cell count still matches the header.
                switch (col) {
                    // Markets are joined with a pipe before escaping, so DE and IT become DE|IT; a
                    // null list gives an empty cell.
                    case ApiProductCsvColumn.marketplaces -> row.add(escapeCsv(String.join("|", Optional.ofNullable(p.getMarketplaces()).orElse(List.of()))));
                    case ApiProductCsvColumn.gtin -> row.add(escapeCsv(Optional.ofNullable(p.getGtin()).orElse("")));
                    case ApiProductCsvColumn.mpn -> row.add(escapeCsv(Optional.ofNullable(p.getMpn()).orElse("")));
                    case ApiProductCsvColumn.brand -> row.add(escapeCsv(Optional.ofNullable(p.getBrand()).orElse("")));
                    case ApiProductCsvColumn.productCategory -> row.add(escapeCsv(Optional.ofNullable(p.getProductCategory()).orElse("")));
                    case ApiProductCsvColumn.quantity -> row.add(p.getQuantity() != null ? p.getQuantity().toString() : "");
                    // Names, descriptions and the other text fields are escaped, so a comma in a
                    // value keeps the columns aligned.
                    case ApiProductCsvColumn.productNameIt -> row.add(escapeCsv(Optional.ofNullable(p.getProductNameIt()).orElse("")));
                    case ApiProductCsvColumn.descriptionIt -> row.add(escapeCsv(Optional.ofNullable(p.getDescriptionIt()).orElse("")));
                    case ApiProductCsvColumn.dataAct -> row.add(escapeCsv(Optional.ofNullable(p.getDataAct()).orElse("")));
                    case ApiProductCsvColumn.image -> {} // Skip here; added below
                    default -> row.add("unknown column");
                }
            }

            // Add images as separate columns
            List<String> images = p.getImages() != null ? p.getImages() : List.of();
            // Pads each row to maxImages so all rows have the same width: with maxImages 3 and one
            // image, the row ends with that URL and two empty cells.
            for (int i = 0; i < maxImages; i++) {
                row.add(i < images.size() ? escapeCsv(images.get(i)) : "");
            }

            sb.append(String.join(DELIMITER, row)).append(NEWLINE);
        }

        return sb.toString();
    }

    /**
     * Quotes a value only when it holds a comma, double quote or line feed, doubling inner quotes,
     * so a,"b" becomes "a,""b"""; null becomes an empty cell.
     */
    private static String escapeCsv(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            s = s.replace("\"", "\"\"");
            return "\"" + s + "\"";
        }
        return s;
    }
}
