/*
 * Runtime exception whose message points at the driver file behind a failure, keeping that file on
 * disk and quoting its first bytes.
 */
package com.veldeza.marketplace.file.storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarketplaceDriverFileException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MarketplaceDriverFileException(String message, DriverFile driverFile, Throwable cause) {
        super(buildMessage(message,driverFile), cause);
    }

    private static String buildMessage(String message, DriverFile driverFile) {
        try {
            if (driverFile != null) {
                // Keeps the file after release for inspection; for a history file this does
                // nothing.
                driverFile.disableDeletion();
                byte[] ba = new byte[50];
                try (InputStream fis = new FileInputStream(driverFile.toFile())) {
                    // One read fills up to 50 bytes; unfilled slots stay zero and still go into
                    // the message, decoded with the platform charset.
                    fis.read(ba);
                } catch (IOException e) {
                    // the message is built with whatever could be read
                }
                return message + ". Response file content saved on " + driverFile.toFile().toPath().toString() +" start with " + new String(ba);
            } else {
                return message + ". Response content not available";
            }
        } catch (Exception e) {
            return message + ". Exception during read of driverFile";
        }
    }
}
