/*
 * Loads the supplier's article rows and lookup tables, joins them by article, brand and
 * product-type codes, and writes one CSV line per article row. The static build method turns the
 * raw lists into lookup maps and keeps the article rows as a list. Each write variant first writes
 * a header line and then, for each article row in list order, looks up the related rows and hands
 * them to a DimoCatalogCsvRow that formats the line. A row whose assembly fails is logged and left
 * out, so the output can have fewer lines than the article count.
 */
package com.veldeza.supplier.dimo;

import com.veldeza.supplier.dimo.model.AncarbisRow;
import com.veldeza.supplier.dimo.model.Caragg0fRow;
import com.veldeza.supplier.dimo.model.CodbarreRow;
import com.veldeza.supplier.dimo.model.Liscli0fRow;
import com.veldeza.supplier.dimo.model.Tabmar0fRow;
import com.veldeza.supplier.dimo.model.Tabtip0fRow;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimoCatalog {

    private static final Logger logger = LoggerFactory.getLogger(DimoCatalog.class);

    /**
     * Article rows that drive the output; lines are written in the order of this list even though
     * the field name says map.
     */
    private final List<Liscli0fRow> listcli0fRowMap;
    /**
     * Lookup tables: ancarbis and caragg rows by article code, barcodes grouped by article code,
     * tabmar rows by brand code and tabtip rows by product-type code.
     */
    private final Map<String, AncarbisRow> ancarbisRowMap;
    private final Map<String, Caragg0fRow> caragg0fRowMap;
    private final Map<String, List<CodbarreRow>> codbarreRowMap;
    private final Map<String, Tabmar0fRow> tabmar0fRowMap;
    private final Map<String, Tabtip0fRow> tabtip0fRowMap;

    /**
     * Stores the given collections as they are, without copying, so later changes by the caller
     * show up in the output.
     */
    public DimoCatalog(List<Liscli0fRow> listcli0fRowMap,
                       Map<String, AncarbisRow> ancarbisRowMap,
                       Map<String, Caragg0fRow> caragg0fRowMap,
                       Map<String, List<CodbarreRow>> codbarreRowMap,
                       Map<String, Tabmar0fRow> tabmar0fRowMap,
                       Map<String, Tabtip0fRow> tabtip0fRowMap) {
        this.listcli0fRowMap = listcli0fRowMap;
        this.ancarbisRowMap = ancarbisRowMap;
        this.caragg0fRowMap = caragg0fRowMap;
        this.codbarreRowMap = codbarreRowMap;
        this.tabmar0fRowMap = tabmar0fRowMap;
        this.tabtip0fRowMap = tabtip0fRowMap;
    }

    public static DimoCatalog build(List<Liscli0fRow> listcli0fRowList,
                                    List<AncarbisRow> ancarbisRowList,
                                    List<Caragg0fRow> caragg0fRowList,
                                    List<CodbarreRow> codbarreRowList,
                                    List<Tabmar0fRow> tabmar0fRowList,
                                    List<Tabtip0fRow> tabtip0fRowList) {
        // Collectors.toMap throws IllegalStateException if two rows share an article code, so a
        // duplicate in any of these four lists makes build fail.
        Map<String, AncarbisRow> ancarbisRowMap = ancarbisRowList.stream()
                .collect(Collectors.toMap(AncarbisRow::getCodArticolo, Function.identity()));

        Map<String, Caragg0fRow> caragg0fRowMap = caragg0fRowList.stream()
                .collect(Collectors.toMap(Caragg0fRow::getCodArticolo, Function.identity()));

        // groupingBy keeps every barcode of an article, because one article can have several
        // barcodes, for example an EAN-13 and a shorter internal code.
        Map<String, List<CodbarreRow>> codbarreRowMap = codbarreRowList.stream()
                .collect(Collectors.groupingBy(CodbarreRow::getCodArticolo));

        Map<String, Tabmar0fRow> tabmar0fRowMap = tabmar0fRowList.stream()
                .collect(Collectors.toMap(Tabmar0fRow::getCodMarca, Function.identity()));

        Map<String, Tabtip0fRow> tabtip0fRowMap = tabtip0fRowList.stream()
                .collect(Collectors.toMap(Tabtip0fRow::getCodTipoProdotto, Function.identity()));

        return new DimoCatalog(listcli0fRowList, ancarbisRowMap, caragg0fRowMap, codbarreRowMap, tabmar0fRowMap, tabtip0fRowMap);
    }

    /**
     * Convenience form that collects the whole CSV, header plus all successful rows, into one
     * String.
     */
    public String writeDimoCatalog(char separator, char stringDelimiter) {
        StringBuilder sb = new StringBuilder();
        writeDimoCatalog(sb, separator, stringDelimiter);
        return sb.toString();
    }

    public void writeDimoCatalog(StringBuilder sb, char separator, char stringDelimiter) {
        // print header
        DimoCatalogCsvRow.writeHeader(sb, separator, stringDelimiter);
        // Each line, header included, ends with a single '\n', never "\r\n".
        sb.append('\n');

        // print rows
        for (Liscli0fRow liscli0fRow : listcli0fRowMap) {
            try {
                // The row object is built, and its values checked, before anything is appended, so
                // a row that fails here leaves no partial line in the builder.
                DimoCatalogCsvRow dimoCatalogCsvRow = buildDimoCatalogCsvRow(liscli0fRow);
                dimoCatalogCsvRow.toCsv(sb, separator, stringDelimiter);
                sb.append('\n');
            } catch (Exception e) {
                // SLF4J treats the trailing exception argument as the throwable, so the stack
                // trace is logged along with the article code and message.
                logger.warn("Error building DimoCatalogCsvRow for {}: {}", liscli0fRow.getCodiceArticolo(), e.getMessage(), e);
            }
        }

    }

    /**
     * Streaming form used with a file writer; unlike the StringBuilder form, it can fail with
     * IOException while writing.
     */
    public void writeDimoCatalog(Appendable sb, char separator, char stringDelimiter) throws IOException {
        // print header
        DimoCatalogCsvRow.writeHeader(sb, separator, stringDelimiter);
        sb.append('\n');

        // print rows
        for (Liscli0fRow liscli0fRow : listcli0fRowMap) {
            try {
                DimoCatalogCsvRow dimoCatalogCsvRow = buildDimoCatalogCsvRow(liscli0fRow);
                dimoCatalogCsvRow.toCsv(sb, separator, stringDelimiter);
                sb.append('\n');
            } catch (IOException e) {
                // Write failures are rethrown rather than logged, so a broken output stream stops
                // the export instead of silently skipping every remaining row.
                throw e;
            } catch (Exception e) {
                logger.warn("Error building DimoCatalogCsvRow for {}: {}", liscli0fRow.getCodiceArticolo(), e.getMessage(), e);
            }
        }

    }

    /**
     * Missing keys give null; an absent ancarbis row or barcode list is allowed, but a missing
     * caragg, tabtip or tabmar row makes the row constructor throw, and the write loop then skips
     * that article.
     */
    private DimoCatalogCsvRow buildDimoCatalogCsvRow(Liscli0fRow liscli0fRow) {
        // load related data
        AncarbisRow ancarbisRow = ancarbisRowMap.get(liscli0fRow.getCodiceArticolo());
        Caragg0fRow caragg0fRow = caragg0fRowMap.get(liscli0fRow.getCodiceArticolo());
        List<CodbarreRow> codbarreRowList = codbarreRowMap.get(liscli0fRow.getCodiceArticolo());
        Tabtip0fRow tabtip0f = tabtip0fRowMap.get(liscli0fRow.getCodiceTipoProdotto());
        Tabmar0fRow tabmar0f = tabmar0fRowMap.get(liscli0fRow.getCodiceMarca());

        // build data
        DimoCatalogCsvRow dimoCatalogCsvRow = new DimoCatalogCsvRow(liscli0fRow, ancarbisRow, caragg0fRow, tabmar0f, tabtip0f, codbarreRowList);
        return dimoCatalogCsvRow;
    }

    /**
     * Counts input article rows, not lines actually written, since failed rows are skipped.
     */
    public int size() {
        return listcli0fRowMap.size();
    }
}
