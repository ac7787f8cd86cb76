package com.veldeza.supplier.b2bires.origin;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2biresCsvRowConverter {
  private static final Logger logger = LoggerFactory.getLogger(B2biresCsvRowConverter.class);

  /**
   * Read an InputStream , use OpenCSV to transform to a map 
   * @param is InputStream with the csv data
   * @param canale source canale for the data in the inputStream
   * @return a map with the data keyed by codice articolo. Data in the map inlude canale, codice articolo, disponibilita, prezzo
   */
  public static Map<String, ArticoliDispo> translateArticoliDispo(InputStream is, String canale) {
    // The first line is skipped as a header. No charset is given, so the platform default decodes
    // the bytes, unlike the UTF-8 reader in translateFromB2biresToSr.
    CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(new InputStreamReader(is)).withSkipLines(1);
    Map<String, ArticoliDispo> res = new HashMap<>(); 
    try (CSVReader reader = csvReaderBuilder.build()) {
      String[] next = null;  
      do {
        next = reader.readNext();
        // Rows with fewer than 4 fields are dropped silently. Column 2 is never read; the price
        // comes from column 3.
        if (next != null && next.length >= 4) {
          String codiceArticolo = next[0];
          try {
            // Integer.valueOf does not trim, so " 5" or an empty field throws and only that row is
            // skipped.
            int disponibilita = Integer.valueOf(next[1]);
            BigDecimal prezzo = new BigDecimal(next[3]);
            // A repeated codice articolo overwrites the earlier row, so the last occurrence wins.
            res.put(codiceArticolo, new ArticoliDispo(canale, codiceArticolo, disponibilita, prezzo));
          } catch(NumberFormatException nfe) {
            logger.error("error reading row [" + Arrays.toString(next) + "]", nfe);
          }
        }
      } while (next != null);
    } catch (IOException e) {
      // Read failures are rethrown unchecked, so callers see no checked IOException.
      throw new RuntimeException("unable to read inputstream", e);
    }
    return res;
  }

  /**
   * Read an InputStream , use OpenCSV to transform to a map 
   * @param is InputStream with the csv data
   * @param canale source canale for the data in the inputStream
   * @return a map with the data keyed by codice articolo. Data in the map include canale, codice articolo, url immagine
   */
  public static Map<String, AltreInfo> translateAltreInfo(InputStream is, String canale) {
    CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(new InputStreamReader(is)).withSkipLines(1);
    Map<String, AltreInfo> res = new HashMap<>(); 
    try (CSVReader reader = csvReaderBuilder.build()) {
      String[] next = null;  
      do {
        next = reader.readNext();
        if (next != null && next.length >= 1) {
          // Unlike translateArticoliDispo, a short row aborts the whole read instead of being
          // skipped, and no partial map is returned.
          if (next.length < 8) {
            throw new IllegalStateException("Unable to read row with less then 8 tokens for channel " + canale + "after " + reader.getLinesRead() + " row readed: " + Arrays.toString(next));
          }
          String codiceArticolo = next[0];
          
          // The image falls back from column 7 to column 1 and then to column 3. It stays null or
          // empty only if all three are empty.
          String urlImmagine = next[7];
          if (Strings.isNullOrEmpty(urlImmagine)) {
            urlImmagine = next[1];
          }
          if (Strings.isNullOrEmpty(urlImmagine)) {
            urlImmagine = next[3];
          }
          res.put(codiceArticolo, new AltreInfo(canale, codiceArticolo, urlImmagine));          
        }
      } while (next != null);
    } catch (IOException e) {
      throw new RuntimeException("unable to read inputstream", e);
    }
    return res;
  }
  
  /** 
   * Read inputStream and write to the appendable the data from b2bires setting canale and immage using the given mapping
   * @param canale canale appended to every data row
   * @param mapArticoloToAltreInfo altre info keyed by codice articolo, used for the image
   * @param appendHeader whether the header row is written
   * @param isArticoli InputStream with the articoli csv data
   * @param appendable destination of the converted csv rows
   */
  public static void translateFromB2biresToSr(String canale, Map<String, AltreInfo> mapArticoloToAltreInfo, boolean appendHeader, InputStream isArticoli, Appendable appendable) {
    // There is no skip of the first line here; the first non-empty row is treated as the header
    // through the header flag.
    CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(new InputStreamReader(isArticoli, StandardCharsets.UTF_8));
    try (Writer writer = CharStreams.asWriter(appendable)) {
      CSVWriterBuilder csvWriterBuilder = new CSVWriterBuilder(writer).withQuoteChar('"').withSeparator(',');
      try (ICSVWriter csvWriter = csvWriterBuilder.build()){
        // This is set false after the first row even when appendHeader is false, so that row is
        // never written as data.
        boolean header = true;
        try (CSVReader reader = csvReaderBuilder.build()) {
          String[] next = null;
          do {
            next = reader.readNext();
            if (next != null && next.length >= 1) {
              if (header) {
                if (appendHeader) {
                  List<String> nextLine = Lists.newArrayList(next);
                  nextLine.add("canale");
                  nextLine.add("immagine");

                  csvWriter.writeNext(nextLine.toArray(new String[0]), false);
                }
                header = false;
              } else {
                List<String> nextLine = Lists.newArrayList(next);
                // Every data row gets two extra trailing columns, canale and then the image URL,
                // matching the two added header names.
                nextLine.add(canale.toString());
                String codiceArticolo = next[0];
                AltreInfo altreInfo = mapArticoloToAltreInfo.get(codiceArticolo);
                // An article with no AltreInfo entry gets an empty image column rather than a
                // missing one, so column counts stay aligned.
                nextLine.add(altreInfo != null? altreInfo.getUrlImmagine() : "");
                csvWriter.writeNext(nextLine.toArray(new String[0]), false);
              }
            }
          } while (next != null);
        } catch (IOException e) {
          throw new RuntimeException("unable to read inputstream", e);
        } catch (Exception e) {
          throw new RuntimeException("unable to read inputstream", e);
        } finally {
          try {
            // Flushes even when reading failed, so rows already converted reach the appendable
            // before the exception propagates.
            csvWriter.flush();
          } catch (IOException e) {
            throw new RuntimeException("unable to flush csvWriter", e);
          }
        }
      } catch (IOException e) {
        throw new RuntimeException("unable to close csvWriter", e);
      }

    } catch (IOException e) {
      throw new RuntimeException("unable to close writer", e);
    }
  }
}
