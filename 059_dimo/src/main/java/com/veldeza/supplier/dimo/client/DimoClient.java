/*
 * Contract for loading the supplier's catalog and sending order rows, reporting whether the rows
 * were sent.
 */
package com.veldeza.supplier.dimo.client;

import com.veldeza.supplier.dimo.DimoCatalog;
import com.veldeza.supplier.dimo.model.DasoftRow;

import java.util.List;

public interface DimoClient {
  DimoCatalog getDimoCatalog();

  boolean uploadOrders(List<DasoftRow> orderRows);
}
