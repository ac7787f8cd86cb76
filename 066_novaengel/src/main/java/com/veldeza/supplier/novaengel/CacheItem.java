/*
 * Pairs a cache entry's creation time, which CacheService takes from the file's last-modified
 * time, with an open stream over the file's bytes.
 */
package com.veldeza.supplier.novaengel;

import java.io.InputStream;
import java.time.LocalDateTime;

public class CacheItem {

    private LocalDateTime creationDate;
    private InputStream is;

    public CacheItem(LocalDateTime creationDate, InputStream is) {
        this.creationDate = creationDate;
        this.is = is;
    }

    public LocalDateTime getCreationDate() {
        return creationDate;
    }

    public InputStream getIs() {
        return is;
    }
}
