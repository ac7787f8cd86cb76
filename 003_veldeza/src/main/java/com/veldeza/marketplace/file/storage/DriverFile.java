/*
 * A file handed out by a FileStorage, whose release decides its fate.
 */
package com.veldeza.marketplace.file.storage;

import java.io.File;

public interface DriverFile {
    File toFile();

    void release();

    long length();

    void disableDeletion();
}
