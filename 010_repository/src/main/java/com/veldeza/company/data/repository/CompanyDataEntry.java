/*
 * Common contract for entries in the company data store: name, existence, parent folder, path,
 * deletion and a last-modified time in epoch milliseconds, which the default methods turn into
 * date-times.
 */
package com.veldeza.company.data.repository;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public interface CompanyDataEntry {
    public String getName();

    public boolean exists();

    public CompanyDataFolder getParentFolder();

    public long getLastModified();

    public default LocalDateTime getLastModifiedAsLocalDateTime() {
        return getLastModifiedAsZonedDateTime().toLocalDateTime();
    }

    public default ZonedDateTime getLastModifiedAsZonedDateTime() {
        // The epoch value is placed in UTC, so the LocalDateTime above is the UTC wall-clock time,
        // not the server's local time.
        return Instant.ofEpochMilli(getLastModified()).atZone(ZoneId.of("UTC"));
    }

    public boolean isFile();

    public void delete();

    public String getPath();
}
