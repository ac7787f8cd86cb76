/*
 * Stores and reads cache entries as files named by the cache key inside one directory, and uses
 * each file's last-modified time as the entry's creation date. getCacheItem opens the file and
 * reports that timestamp, and putCacheItem overwrites the file. The two updateCacheDate methods
 * move the timestamp without touching the content, which is how a caller marks an entry fresh. No
 * expiry is applied here: callers compare the returned date with their own duration.
 */
package com.veldeza.supplier.novaengel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheService {

    private static final Logger logger = LoggerFactory.getLogger(CacheService.class);
    /**
     * Every cache key is resolved as a path under this directory.
     */
    private String cacheDirectory;

    public CacheService() {
        // Defaults to the JVM temporary directory.
        this.cacheDirectory = System.getProperty("java.io.tmpdir");
    }

    public CacheService(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public Optional<CacheItem> getCacheItem(String cacheKey) {
        Path path = Paths.get(cacheDirectory, cacheKey);
        File file = path.toFile();
        if (!file.exists()) {
            return Optional.empty();
        }
        try {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);

            // The stream goes to the caller inside the CacheItem and is not closed here, so
            // whoever takes it must close it.
            FileInputStream fis = new FileInputStream(file);
            // The last-modified instant is read in the system default zone, the same zone the
            // updateCacheDate overload converts with.
            return Optional.of(new CacheItem(LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault()), fis));
        } catch (IOException ioe) {
            logger.error("error accessing file " + path.toString(), ioe);
            return Optional.empty();
        }

    }

    public void putCacheItem(String cacheKey, InputStream is) {
        Path path = Paths.get(cacheDirectory, cacheKey);

        // The stream is read once, so every retry writes the same complete content.
        byte[] content;
        try {
            content = is.readAllBytes();
        } catch (IOException e) {
            logger.error("error reading content for file " + path.toString(), e);
            return;
        }
        // Up to ten write attempts; the first successful write ends the loop, and each failure
        // logs its attempt index. Files.write creates or truncates the file, so an existing entry
        // is replaced.
        for (int i = 0; i < 10; i++) {
            try {
                Files.write(path, content);
                break;
            } catch (IOException e) {
                if (i < 10) {
                    logger.error("write fail on {} try", i);
                } else {
                    logger.error("error writing file " + path.toString(), e);
                    break;
                }
            }
        }
    }

    public void updateCacheDate(String cacheKey) {
        Path path = Paths.get(cacheDirectory, cacheKey);
        File file = path.toFile();
        if (!file.exists()) {
            return;
        }
        // Marks the entry as created now, so a caller comparing getCreationDate with a duration
        // treats it as fresh.
        file.setLastModified(System.currentTimeMillis());
    }

    public void updateCacheDate(LocalDateTime localDateTime, String cacheKey) {
        Path path = Paths.get(cacheDirectory, cacheKey);
        File file = path.toFile();
        if (!file.exists()) {
            return;
        }
        // Interprets the local date-time in the system default zone, matching how getCacheItem
        // converts it back.
        file.setLastModified(localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
}
