/*
 * Builds and formats one CSV line for a single article from its list row, its extra-attribute row,
 * brand row, product-type row, an optional description row and its barcodes. The constructor
 * checks that every related row carries the same key as the article row and picks a main EAN
 * through the nested DimoEan. toCsvArray fills twenty values in header order, escapeArray quotes
 * each one, and toCsv joins them with the separator. The static writeHeader methods write the
 * matching column names, so the header array and toCsvArray must stay in the same order.
 */
package com.veldeza.supplier.dimo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.veldeza.supplier.dimo.model.AncarbisRow;
import com.veldeza.supplier.dimo.model.Caragg0fRow;
import com.veldeza.supplier.dimo.model.CodbarreRow;
import com.veldeza.supplier.dimo.model.DimoRow;
import com.veldeza.supplier.dimo.model.Liscli0fRow;
import com.veldeza.supplier.dimo.model.Tabmar0fRow;
import com.veldeza.supplier.dimo.model.Tabtip0fRow;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DimoCatalogCsvRow {

    private final Liscli0fRow liscli0fRow;
    private final AncarbisRow ancarbisRow;
    private final Caragg0fRow caragg0fRow;
    private final Tabmar0fRow tabmar0f;
    private final Tabtip0fRow tabtip0f;
    private final DimoEan dimoEan;


    public DimoCatalogCsvRow(Liscli0fRow liscli0fRow,
                             AncarbisRow ancarbisRow,
                             Caragg0fRow caragg0fRow,
                             Tabmar0fRow tabmar0f,
                             Tabtip0fRow tabtip0f,
                             List<CodbarreRow> codbarreRowList) {
        // The caragg, tabmar and tabtip rows are required; only the ancarbis row and the barcode
        // list may be null.
        if (liscli0fRow == null)
            throw new IllegalArgumentException("liscli0fRow cannot be null");

        if (caragg0fRow == null)
            throw new IllegalArgumentException("caragg0fRow cannot be null for article " + liscli0fRow.getCodiceArticolo());
        if (tabmar0f == null)
            throw new IllegalArgumentException("tabmar0f cannot be null for article " + liscli0fRow.getCodiceArticolo());

        if (tabtip0f == null)
            throw new IllegalArgumentException("tabtip0f cannot be null for article " + liscli0fRow.getCodiceArticolo());

        //check the joins
        if (ancarbisRow != null) {
            // Each related row must carry the same key as the article row, so a wrongly joined row
            // is rejected with IllegalArgumentException before any value is formatted.
            if (!ancarbisRow.getCodArticolo().equals(liscli0fRow.getCodiceArticolo()))
                throw new IllegalArgumentException("article " + liscli0fRow.getCodiceArticolo() + " is not related to ancarbisRow " + ancarbisRow.getCodArticolo());
        }

        if (!caragg0fRow.getCodArticolo().equals(liscli0fRow.getCodiceArticolo()))
            throw new IllegalArgumentException("article " + liscli0fRow.getCodiceArticolo() + " is not related to caragg0fRow " + caragg0fRow.getCodArticolo());


        if (!liscli0fRow.getCodiceTipoProdotto().equals(tabtip0f.getCodTipoProdotto()))
            throw new IllegalArgumentException("article " + liscli0fRow.getCodiceArticolo() + " is not related to tabtip0f " + tabtip0f.getCodTipoProdotto());

        if (!liscli0fRow.getCodiceMarca().equals(tabmar0f.getCodMarca()))
            throw new IllegalArgumentException("article " + liscli0fRow.getCodiceArticolo() + " is not related to tabmar0f " + tabmar0f.getCodMarca());

        // An empty or null barcode list passes; every barcode present must belong to this article.
        if (codbarreRowList != null) {
            for (CodbarreRow cb : codbarreRowList) {
                if (!liscli0fRow.getCodiceArticolo().equals(cb.getCodArticolo()))
                    throw new IllegalArgumentException("article " + liscli0fRow.getCodiceArticolo() + " is not related to codbarre " + cb.getCodiceBarre());

            }
        }

        this.liscli0fRow = liscli0fRow;
        this.ancarbisRow = ancarbisRow;
        this.caragg0fRow = caragg0fRow;
        this.tabmar0f = tabmar0f;
        this.tabtip0f = tabtip0f;
        // A null barcode list becomes an empty list, so DimoEan always gets a list to work on.
        this.dimoEan = new DimoEan(this.liscli0fRow.getCodiceArticolo(), codbarreRowList != null ? codbarreRowList : new ArrayList<>());
    }

    ////////////////
    //   HELPERS
    ////////////////

    private String escapeString(String string, char stringDelimiter) {
        // Empty values stay unquoted; any other value loses its CR and LF characters, gets each
        // delimiter doubled and is wrapped in delimiters, for example with '"' the value a"b
        // becomes "a""b".
        if (string.length() == 0) return "";
        //remove cr lf
        String stringhWithoutCrLf = string.replace("\n", "").replace("\r", "");

        //escape stirngsDelimiter
        return stringDelimiter + stringhWithoutCrLf.replace("" + stringDelimiter, "" + stringDelimiter + stringDelimiter) + stringDelimiter;
    }

    /**
     * Column order here must match the order of assignments in toCsvArray, because lines are
     * joined by position.
     */
    private static final String[] _headers = new String[]{"SKU", "EAN", "DESC ARTICOLO", "FULL DESC ARTICOLO",
            "DESC ESTESA", "COD SOTTOTIPO", "DESCR SOTTOTIPO", "COLORE AUTORE",
            "CDO MARCA", "DESC MARCA", "COD PRODOTTO", "DESC PRODOTTO", "COD PRODOTTO PARENT",
            "DISPONIBILITA DIMO", "LISTINO DETTAGLIO", "LISTINO INGROSSO", "FLAG FINE PRODUZIONE",
            "FLAG ART ESCLUSIVI", "IVA", "BARCODES"};

    ////////////
    // HEADER
    ////////////

    public static void writeHeader(StringBuilder consume, char separator, char stringDelimiter) {
        // Header names are joined as they are, without quoting; the delimiter argument is not
        // applied to them.
        String[] csvArray = _headers;
        consume.append(Joiner.on(separator).join(csvArray));
    }

    public static void writeHeader(Appendable consume, char separator, char stringDelimiter) throws IOException {
        String[] csvArray = _headers;
        consume.append(Joiner.on(separator).join(csvArray));
    }

    ////////////
    // BODY
    ////////////

    public String[] toCsvArray(char stringDelimiter) {
        // Array sized to the header count; each i++ below fills the next header position, so
        // adding a column means adding both a header and an assignment.
        String[] csvArray = new String[_headers.length];

        int i = 0;
        csvArray[i++] = liscli0fRow.getCodiceArticolo();
        csvArray[i++] = getEan();
        csvArray[i++] = liscli0fRow.getDescrizioneArticolo();
        // FULL DESC ARTICOLO comes from the optional ancarbis row and is empty when it is absent.
        csvArray[i++] = ancarbisRow != null ? ancarbisRow.getDescrizione() : "";
        csvArray[i++] = caragg0fRow.getDescrizioneEstesa();
        csvArray[i++] = caragg0fRow.getCodiceSottotipo();
        csvArray[i++] = caragg0fRow.getDescrSottotipo();
        csvArray[i++] = caragg0fRow.getColoreAutore();
        csvArray[i++] = liscli0fRow.getMarca();
        csvArray[i++] = tabmar0f.getDescMarca();
        csvArray[i++] = tabtip0f.getCodTipoProdotto();
        csvArray[i++] = tabtip0f.getDescTipoProdotto();
        csvArray[i++] = tabtip0f.getParentTipoProdotto();
        csvArray[i++] = liscli0fRow.getDisponibilitaDimo().toString();
        // Prices are fixed to two decimals with half-up rounding, for example 12.345 becomes
        // "12.35" and 10 becomes "10.00".
        csvArray[i++] = liscli0fRow.getListinoDettaglio().setScale(2, RoundingMode.HALF_UP).toString();
        csvArray[i++] = liscli0fRow.getListinoIngrosso().setScale(2, RoundingMode.HALF_UP).toString();
        csvArray[i++] = liscli0fRow.getFlagFineProduzione();
        csvArray[i++] = liscli0fRow.getFlagArticoliEsclusivi();
        csvArray[i++] = liscli0fRow.getAliquotaIva();
        // The last column holds a JSON object; after escaping, its inner quotes are doubled like
        // any other value.
        csvArray[i++] = this.dimoEan.toJsonString();

        return csvArray;
    }


    /**
     * Chooses the single main EAN for an article from its barcodes and records how it was chosen;
     * the JSON form carries the message and all barcodes but not the chosen EAN.
     */
    public static class DimoEan {

        @JsonIgnore
        private String ean;

        private String message;
        private List<String> barcodeRowList;

        public DimoEan(String codArticolo, List<CodbarreRow> codbarreRowList) {
            // Every barcode is kept as a converted row for the JSON output, whichever one is
            // picked as the EAN.
            this.barcodeRowList = codbarreRowList.stream().map(DimoRow::toRow).collect(Collectors.toList());
            // Defaults: no EAN and message "OK"; the checks below stop at the first rule that
            // gives exactly one distinct code.
            this.ean = ""; this.message="OK";
            String codbarreRow = null;

            //un solo barcode nella lista -> il campo ha quel barcode
            if (codbarreRowList.size() == 1) {
                // A single barcode is taken whatever its length, and the message stays "OK".
                ean = codbarreRowList.get(0).getCodiceBarre();
                return;
            }

            // cerco il barcode di lunghezza 13
            List<String> red = codbarreRowList.stream().filter(cb -> cb.getCodiceBarre().length() == 13)
                    .map(CodbarreRow::getCodiceBarre)
                    .distinct().collect(Collectors.toList());
            // Example: codes 8001234567890 with qta 1, 8001234567891 with qta 6 and 12345678 with
            // qta 1 give two 13-character codes, so this rule fails and the next one picks
            // 8001234567890.
            if (red.size() == 1) {
                ean = red.get(0);
                message = "for article " + codArticolo + " find EAN of length 13";
                return;
            }

            //cerco barcode di lunghezza 13 con qta.stand 1
            red = codbarreRowList.stream()
                    .filter(cb -> cb.getCodiceBarre().length() == 13)
                    .filter(cb -> cb.getQtaStand().intValue() == 1)
                    .map(CodbarreRow::getCodiceBarre)
                    .distinct().collect(Collectors.toList());
            // Narrows the 13-character codes to those with standard quantity 1.
            if (red.size() == 1) {
                ean = red.get(0);
                message = "for article " + codArticolo + " find EAN of length 13 and qta. stand. 1";
                return;
            }
            //cerco barcode con qta.stand 1
            red = codbarreRowList.stream()
                    .filter(cb -> cb.getQtaStand().intValue() == 1)
                    .map(CodbarreRow::getCodiceBarre)
                    .distinct().collect(Collectors.toList());
            // Drops the length rule and accepts any code with standard quantity 1.
            if (red.size() == 1) {
                ean = red.get(0);
                message = "for article " + codArticolo + " find EAN of qta. stand. 1";
                return;
            }

            // cerco un unico barcode di lunghezza 13
            for (CodbarreRow cb : codbarreRowList) {
                // Counts rows, not distinct codes, so the same 13-character code listed twice also
                // counts as multiple.
                if (cb.getCodiceBarre().length() == 13) {
                    // A second 13-character code ends the search with no EAN, only a message.
                    if (codbarreRow != null) {
                        //sono gia stato assegnato da una altro barcode
                        message = "for article " + codArticolo + " find multiple EAN";
                        return;
                    }
                    codbarreRow = cb.getCodiceBarre();
                }
            }

            // Reached with an empty list or with no 13-character code at all; the EAN stays empty.
            if (codbarreRow == null) {
                message = "for article " + codArticolo + " find no EAN";
                return;
            }

            // Only reached when exactly one barcode row has 13 characters.
            ean = codbarreRow;
        }

        public String toJsonString(){
            try {
                // Jackson serializes through the public getters, so the output has the message and
                // barcodeRowList fields, while the @JsonIgnore on ean keeps the chosen code out.
                return new ObjectMapper().writeValueAsString(this);
            }catch (Exception e) {
                // If serialization fails, a JSON object with only a message is still returned, so
                // the CSV column is never left empty.
                return "{\"message\":\"Unable to write barcodes: "+e.getMessage()+"\"}";
            }
        }

        public String getMessage() {
            return message;
        }

        public List<String> getBarcodeRowList() {
            return barcodeRowList;
        }

        /**
         * Read by the EAN column of the CSV, which is the only place the chosen code appears.
         */
        @JsonIgnore
        public String getEan() {
            return ean;
        }
    }

    private String getEan(){
        return this.dimoEan.getEan();
    }

    public void toCsv(StringBuilder consume, char separator, char stringDelimiter) {
        String[] csvArray = toCsvArray(stringDelimiter);
        // Escaping works on the array in place, after all twenty values are filled.
        escapeArray(csvArray, stringDelimiter);

        consume.append(Joiner.on(separator).join(csvArray));
    }

    private void escapeArray(String[] csvArray, char stringDelimiter) {
        for (int j = 0; j < csvArray.length; j++) {
            csvArray[j] = escapeString(csvArray[j], stringDelimiter);
        }
    }

    /**
     * Same as the StringBuilder form, but appending to an Appendable may throw IOException, which
     * reaches the caller.
     */
    public void toCsv(Appendable consume, char separator, char stringDelimiter) throws IOException {
        String[] csvArray = toCsvArray(stringDelimiter);
        escapeArray(csvArray, stringDelimiter);

        consume.append(Joiner.on(separator).join(csvArray));
    }


}
