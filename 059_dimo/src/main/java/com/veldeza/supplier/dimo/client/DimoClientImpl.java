/*
 * Builds the supplier catalog by fetching six remote files through a DimoFtpClient, parsing each
 * line into a row object and passing the six lists to DimoCatalog.build. Each getter hands the
 * transfer client a consumer from fillList. The transfer client calls it with a local path, and
 * the consumer appends one row per line to a list that the getter then returns. Orders go the
 * other way: rows are written to a temporary file that is uploaded as the dasoft file, but only
 * when the server reports no pending dasoft file.
 */
package com.veldeza.supplier.dimo.client;

import com.veldeza.supplier.dimo.DimoCatalog;
import com.veldeza.supplier.dimo.model.AncarbisRow;
import com.veldeza.supplier.dimo.model.Caragg0fRow;
import com.veldeza.supplier.dimo.model.CodbarreRow;
import com.veldeza.supplier.dimo.model.DasoftRow;
import com.veldeza.supplier.dimo.model.Liscli0fRow;
import com.veldeza.supplier.dimo.model.Tabmar0fRow;
import com.veldeza.supplier.dimo.model.Tabtip0fRow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DimoClientImpl implements DimoClient {
  private static final Logger logger = LoggerFactory.getLogger(DimoClientImpl.class);

  private DimoFtpClient dimoFtpClient;

  public DimoClientImpl(DimoFtpClient dimoFtpClient) {
    this.dimoFtpClient = dimoFtpClient;
  }

  @Override
  public DimoCatalog getDimoCatalog() {
    // The six fetches run one after another. An exception from any of them propagates, and no
    // catalog is built.
    List<Liscli0fRow> listcli0fRowList = getLiscli0f();
    List<AncarbisRow> ancarbisRowList = getAncarbis();
    List<Caragg0fRow> caragg0fRowList = getCaragg0f();
    List<CodbarreRow> codbarreRowList = getCodbarre();
    List<Tabmar0fRow> tabmar0fRowList = getTabmar0f();
    List<Tabtip0fRow> tabtip0fRowList = getTabtip0f();

    return DimoCatalog.build(listcli0fRowList, ancarbisRowList, caragg0fRowList, codbarreRowList,
        tabmar0fRowList, tabtip0fRowList);
  }

  @Autowired
  public List<AncarbisRow> getAncarbis() {
    // The list is filled as a side effect during the transfer call, so it is complete once that
    // call returns.
    List<AncarbisRow> res = new ArrayList<>();
    dimoFtpClient.getAncarbis(fillList(res, AncarbisRow::new));
    return res;
  }

  @Autowired
  public List<Caragg0fRow> getCaragg0f() {
    List<Caragg0fRow> res = new ArrayList<>();
    dimoFtpClient.getCaragg0f(fillList(res, Caragg0fRow::new));
    return res;
  }

  @Autowired
  public List<CodbarreRow> getCodbarre() {
    List<CodbarreRow> res = new ArrayList<>();
    dimoFtpClient.getCodbarre(fillList(res, CodbarreRow::new));
    return res;
  }

  @Autowired
  public List<Tabmar0fRow> getTabmar0f() {
    List<Tabmar0fRow> res = new ArrayList<>();
    dimoFtpClient.getTabmar0f(fillList(res, Tabmar0fRow::new));
    return res;
  }

  @Autowired
  public List<Tabtip0fRow> getTabtip0f() {
    List<Tabtip0fRow> res = new ArrayList<>();
    dimoFtpClient.getTabtip0f(fillList(res, Tabtip0fRow::new));
    return res;
  }

  @Autowired
  public List<Liscli0fRow> getLiscli0f() {
    List<Liscli0fRow> res = new ArrayList<>();
    dimoFtpClient.getLiscli0f(fillList(res, Liscli0fRow::new));
    return res;
  }

  /**
   * Returns a consumer rather than reading directly, because the path only exists inside the
   * transfer client's callback. Each line becomes one row via rowFactory and is appended to the
   * caller's list in file order.
   */
  private <T> Consumer<Path> fillList(List<T> list, Function<String, T> rowFactory) {

    return path -> {
      // The reader is closed before the callback returns, which happens before the transfer client
      // deletes its temporary file.
      try (BufferedReader br = new BufferedReader(new FileReader(path.toFile()));) {
        while (br.ready()) {
          String line = br.readLine();
          T row = rowFactory.apply(line);
          list.add(row);
        }
      } catch (IOException e) {
        // The IOException is turned into an unchecked exception because Consumer.accept cannot
        // throw checked exceptions.
        throw new RuntimeException("error reading " + rowFactory.toString());
      }
    };
  }

  @Override
  public boolean uploadOrders(List<DasoftRow> dasoftRowList) {
    // nothing is uploaded while a non-empty dasoft file is still on the server
    if (dimoFtpClient.dasoftExists()) {
      return false;
    }

    // Declared outside the try so that the finally block can delete the file even if writing or
    // uploading fails.
    Path tempDasoft = null;
    try {
      tempDasoft = Files.createTempFile("DimoClientImpl_dasoft", ".csv");
      // The writer is closed before the upload starts, so every row is flushed to disk. Each row
      // ends with a single newline.
      try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempDasoft.toFile()));) {
        for (DasoftRow dasoftRow : dasoftRowList) {
          bw.write(dasoftRow.toRow());
          bw.write('\n');
        }
      }

      // Runs only after the whole file is written. Its exceptions are not caught here, except
      // IOException.
      dimoFtpClient.uploadDasoft(tempDasoft);
    } catch (IOException e) {
      throw new RuntimeException("IOException during upload of orders to DIMO", e);
    } finally {
      // A failed delete is only logged, so it cannot replace the upload's result or its exception.
      try {
        if (tempDasoft != null) {
          tempDasoft.toFile().delete();
        }
      } catch (Exception e) {
        logger.error("Error during delete of temp file {}", tempDasoft, e);
      }
    }
    // True means uploadDasoft returned without throwing. An empty list still uploads an empty
    // file, which dasoftExists later reads as size 0, meaning no pending file.
    return true;
  }
}
