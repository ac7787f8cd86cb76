/*
 * Creates driver files for a run and purges stored run history for a company.
 */
package com.veldeza.marketplace.file.storage;

import java.time.Duration;

public interface FileStorage {
    DriverFile createFile(HistoryKey historyKey, String prefix, String postFix);

    void purgeHistory(CompanyKey catalogHistoryRunRequestKey, int keepImportHistoryEntries, Duration keepImportHistoryForDays);
}
