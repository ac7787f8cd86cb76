/*
 * Builds a delimited product export from a JSON request body. The constructor reads the requested
 * columns, the catalog and published filters, the zip flag, the separators and the text qualifier,
 * and resolves a Product getter for each column. getSelectSql and getArgs or
 * buildSqlParameterSource give the query over the company's product table and its named
 * parameters. writeHeader writes the column line, and each writeProduct call prefixes the row
 * separator before its row, so the output ends without one. writeOnResponseOutputstream sets
 * download headers and a file name, then passes the servlet stream, raw or wrapped in a
 * single-entry zip, to a caller-supplied consumer that writes the content.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Company;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class ExportProductConfig  {
    private final Company company;
    private final Optional<Long> catalogId;
    private final boolean zip;
    private final String fieldSep;
    private final String rowSep;
    private final String textQlf;
    private final String doubleTextQlf;
    /**
     * Maps each entry of fields to its public no-argument Product getter; filled only by the
     * constructor, with the same keys as fields.
     */
    private final HashMap<String, Method> methodsGet;
    /**
     * Column names in output and select order: the request's list, or the default list when the
     * request gives none.
     */
    private final  List<String> fields = new ArrayList<>();
    private final  List<String> joins = new ArrayList<>();
    /**
     * SQL predicates that getSelectSql ANDs after "where 1 = 1"; catalogId and published args feed
     * them.
     */
    private final List<String> conds = new ArrayList<>();
    private final MapSqlParameterSource args = new MapSqlParameterSource();
    private final Optional<Boolean> published;

    public ExportProductConfig(Company company, JsonNode jbody) {
        this.company = company;

        if (jbody.has("fields") && jbody.get("fields").isArray()) {
            for (final JsonNode jn : jbody.get("fields")) {
                fields.add(jn.asText());
            }
        }
        if (jbody.has("catalog")) {
            // An explicit JSON null gives an empty Optional, the same as a missing key; a
            // non-numeric value becomes 0 through Jackson's asLong default.
            Long l = jbody.get("catalog").isNull()?null:jbody.get("catalog").asLong();
            catalogId = Optional.ofNullable(l);
        } else {
            catalogId = Optional.empty();
        }

        if( catalogId.isPresent())
        {
            args.addValue("catalog", catalogId.get() );
            // The placeholder name must match the key bound in args just above.
            conds.add("catalog=:catalog");
        }

        if (jbody.has("published")) {
            Boolean b = jbody.get("published").isNull()?null:jbody.get("published").asBoolean();
            published = Optional.ofNullable(b);
        } else {
            published = Optional.empty();
        }

        if (published.isPresent()) {
            // true keeps products with at least one active listing in the company schema; false
            // keeps products with none.
            if (published.get() )
                conds.add("exists (select 1 from "+ company.getDb_sr_company() +".listing ll where ll.product = product.id and ll.active = 1) " );
            else
                conds.add("not exists (select 1 from "+ company.getDb_sr_company() +".listing ll where ll.product = product.id and ll.active = 1) " );
        }


        if (jbody.has("zip")) {
            zip = jbody.get("zip").asBoolean();
        } else {
            zip = false;
        }

        // The default column list applies when "fields" is missing, is not an array, or is an
        // empty array.
        if (fields.size() == 0) {
            fields.addAll(Arrays.asList("sku", "ean", "mpn",
                    "brand", "asin", "catalog_category1", "catalog_category2", "catalog_category3",
                    "quantity", "price1", "price_shipping1", "delivery_days",
                    "title", "description",
                    "url_image1", "url_image2", "url_image3", "url_image4"));
        }

        if (jbody.has("field_separator")) {
            fieldSep = jbody.get("field_separator").asText();
        } else {
            fieldSep = "|";
        }

        if (jbody.has("row_separator")) {
            rowSep = jbody.get("row_separator").asText();
        } else
            rowSep = System.lineSeparator();

        if (jbody.has("text_qualifier")) {
            textQlf = jbody.get("text_qualifier").asText();
        } else
            textQlf = "";
        // doubleTextQlf escapes qualifier characters inside values; with qualifier " the value a"b
        // is written as "a""b".
        if (textQlf.length() > 0)
            doubleTextQlf = textQlf + textQlf;
        else
            doubleTextQlf = "";

        List<String> forbiddenFields = List.of("description_changed", "channel_flags", "run_request", "has_variations", "checks", "import_action", "is_variation");
        methodsGet = new HashMap<>();
        // each field name must map to a public getter on Product
        for (String f : fields) {
            // The forbidden check runs before the getter lookup, so these columns are rejected
            // even if Product has a getter for them.
            if (forbiddenFields.contains(f))
                throw new IllegalArgumentException("Field %s forbidden".formatted(f));
            String name = "set" + f.substring(0, 1).toUpperCase() + f.substring(1);
            // The getter name upper-cases only the first character: "price1" becomes getPrice1 and
            // "url_image1" becomes getUrl_image1. An empty field name makes substring throw
            // StringIndexOutOfBoundsException.
            name = "get" + f.substring(0, 1).toUpperCase() + f.substring(1);
            try {
                // getMethod finds public methods only, including inherited ones.
                Method m = Product.class.getMethod(name);
                methodsGet.put(f, m);
            } catch (NoSuchMethodException nsme) {
                // Wraps the lookup failure so callers see the same exception type as for a
                // forbidden field.
                throw new IllegalArgumentException("Field not available: " + f, nsme);
            }
        }
    }

    public String getSelectSql() {
        String whereCond = "";
        // Each condition is prefixed with " and " so it follows "1 = 1"; with only a catalog this
        // gives "where 1 = 1  and catalog=:catalog".
        if (conds.size() > 0)
            whereCond = " and " + String.join(" and ", conds);
        // Field names go into the select list unchanged, so each one must be both a Product getter
        // and a product column.
        String sql = "select distinct " + String.join(",", fields)
                + " from " + company.getDb_sr_company() + ".product "
                + joins.stream().collect(Collectors.joining(" "))
                + "  where 1 = 1 " + whereCond;

        return sql;
    }


    public MapSqlParameterSource buildSqlParameterSource() {
        return args;
    }

    public void writeHeader(Writer writer) throws IOException {
        // The header has no text qualifier and no row separator; each row written afterwards
        // begins with rowSep.
        writer.write(String.join(fieldSep, fields));

    }

    public void writeProduct(Writer writer, Product p) throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        writeProduct_methodsGet(writer, p);
    }


    /**
     * Values come from a raw map keyed by field name; a missing key reads as null and is written
     * empty.
     */
    public void writeProduct(Writer writer, Map map) throws IOException {
        writer.write(rowSep);
        boolean first = true;
        for (String f : fields) {
            String v;
            var object = map.get(f);
            // Non-empty strings lose the field separator, the row separator, CR and LF so they
            // cannot split a column or a row; with "|" the value "a|b\nc" becomes "abc".
            if (object instanceof String) {
                if (((String) object).length() == 0)
                    v = "";
                else
                    v = object.toString().replace(fieldSep, "").replace(rowSep, "").replace("\n", "").replace("\r", "");
            } else {
                // A null from the map is written as an empty value.
                v = object == null ? "" : object.toString();
            }
            if (!first)
                writer.write(fieldSep);

            // Qualifier wrapping happens after stripping, so the separators removed above never
            // reach the qualified text.
            if (textQlf.length() > 0) {
                writer.write(textQlf);
                writer.write(v.replace(textQlf, doubleTextQlf));
                writer.write(textQlf);
            } else {
                writer.write(v);
            }

            if (first)
                first = false;
        }
    }


    /**
     * Same output as the map variant, but values come from the getters resolved in the
     * constructor; a null getter result is written as an empty value.
     */
    public void writeProduct_methodsGet(Writer writer, Product p) throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        writer.write(rowSep);
        boolean first = true;
        for (String f : fields) {
            String v;
            // methodsGet holds every name in fields, so the lookup finds a method; exceptions from
            // invoke propagate to the caller.
            var object = methodsGet.get(f).invoke(p);
            if (object instanceof String) {
                if (((String) object).length() == 0)
                    v = "";
                else
                    v = object.toString().replace(fieldSep, "").replace(rowSep, "").replace("\n", "").replace("\r", "");
            } else {
                v = object == null ? "" : object.toString();
            }
            if (!first)
                writer.write(fieldSep);
            else
                first = false;
            if (textQlf.length() > 0) {
                writer.write(textQlf);
                writer.write(v.replace(textQlf, doubleTextQlf));
                writer.write(textQlf);
            } else {
                writer.write(v);
            }

        }
    }

    /**
     * Strips and qualifies like writeProduct_methodsGet, but calls toString on each getter result
     * directly and writes the separator and value in one call.
     */
    public void writeProduct_old_full(Writer writer, Product p) throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        writer.write(rowSep);
        boolean first = true;
        for (String f : fields) {
            String v = methodsGet.get(f).invoke(p).toString().replace(fieldSep, "").replace(rowSep, "").replace("\n", "").replace("\r", "");
            if (!(textQlf.equals("")))
                v = textQlf + v.replace(textQlf, textQlf + textQlf) + textQlf;
            writer.write((first ? "" : fieldSep) + v);
            if (first)
                first = false;

        }
    }


    /**
     * The company argument is used only to build the file name.
     */
    public void writeOnResponseOutputstream(Company company, HttpServletResponse response, Consumer<OutputStream> writerConsumer) throws IOException {
        try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
            List<String> fileNameTokens = new ArrayList<>();
            fileNameTokens.add("products");
            fileNameTokens.add(company.getId().toString());
            // For company 7, catalog 3 and published true, the name is products_7_3_published,
            // then .csv or .zip is added.
            if (catalogId.isPresent())
                fileNameTokens.add(catalogId.get().toString());
            if (published.isPresent()) {
                if (published.get())
                    fileNameTokens.add("published");
                else
                    fileNameTokens.add("notPublished");
            }

            if (zip) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + Joiner.on("_").join(fileNameTokens) + ".zip\"");
                response.setContentType("application/zip");
                // resetBuffer discards any buffered body bytes and keeps the headers, so the zip
                // stream starts the body.
                response.resetBuffer();
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream())) {
                    String fileName = Joiner.on("_").join(fileNameTokens) + ".csv";
                    // The single entry takes the download's base name with a .csv extension.
                    zipOutputStream.putNextEntry(new ZipEntry(fileName));
                    // The consumer should leave the stream open, because closeEntry and finish run
                    // after it returns.
                    writerConsumer.accept(zipOutputStream);
                    zipOutputStream.closeEntry();
                    // finish writes the zip's central directory; without it, the archive would be
                    // unreadable.
                    zipOutputStream.finish();
                    zipOutputStream.flush();
                }
            } else {
                response.setStatus(HttpServletResponse.SC_OK);
                response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + Joiner.on("_").join(fileNameTokens) + ".csv\"");
                // Without zip, the consumer writes the CSV straight to the servlet stream.
                response.setContentType("application/csv;charset=UTF-8");
                writerConsumer.accept(servletOutputStream);
            }
            // flushBuffer commits the status, headers and any buffered body to the client.
            response.flushBuffer();
            servletOutputStream.flush();
        }
    }

    public MapSqlParameterSource getArgs() {
        return  args;
    }
    public Optional<Long> getCatalogId() { return  catalogId;  }
}
