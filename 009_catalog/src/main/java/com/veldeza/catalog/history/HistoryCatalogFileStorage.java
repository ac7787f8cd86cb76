/*
 * Contract for catalog history storage: it moves a catalog file into history, prunes a catalog's
 * history by entry count and age, and lists the files kept for one history key.
 */
package com.veldeza.catalog.history;

import com.veldeza.catalog.CatalogHistoryKey;
import com.veldeza.catalog.CatalogKey;
import com.veldeza.catalog.CatalogPath;
import com.veldeza.company.data.repository.CompanyDataEntry;
import com.veldeza.company.data.repository.CompanyDataFile;

import java.time.Duration;
import java.util.List;

public interface HistoryCatalogFileStorage {

	CompanyDataFile moveToHistory(CatalogPath historyPath);

	void purgeHistory(CatalogKey catalogHistoryKey, int maxEntries, Duration duration);
	
	List<CompanyDataEntry> getFiles(CatalogHistoryKey catalogHistoryKey);


}
