/*
 * Downloads the supplier's catalog over SFTP with the caller's username and password, builds a
 * DimoCatalog and writes it as CSV with '|' between fields and '"' as the string delimiter.
 * getOrigin returns the whole CSV as one String; the two getOriginAsStream forms write it to a
 * temporary file and return a stream over that file together with its byte length. Both paths log
 * the number of article rows and the time taken in whole seconds.
 */
package com.veldeza.supplier.dimo;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.supplier.dimo.client.DimoClient;
import com.veldeza.supplier.dimo.client.DimoClientImpl;
import com.veldeza.supplier.dimo.client.DimoFtpClient;
import com.veldeza.supplier.dimo.client.DimoSFTPClientImpl;
import com.veldeza.supplier.origin.OriginResult;
import com.veldeza.supplier.origin.OriginSupplier;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimoOriginSupplier implements OriginSupplier {

    private static final Logger logger = LoggerFactory.getLogger(DimoOriginSupplier.class);

    /////////////////////////////////////////////////
    ////////////////   SUPPLIER API
    ////////////////////////////////////////////////


    @Override
    public String getOrigin(JSONObject params) {
        try {
            long _startTime = System.currentTimeMillis();

            //////////////////////////////////////
            // PARSING PAYLOAD
            //////////////////////////////////////

            String username = params.optString("username");
            // An empty username is rejected before any connection is attempted.
            if (username == null || username.length() == 0)
                throw new IllegalArgumentException("username is missing");

            String password = params.getString("password");
            if (password == null || password.length() == 0)
                throw new IllegalArgumentException("password is missing");

            // no_cache defaults to false, so useCache is true unless the caller asks otherwise.
            Boolean useCache = !params.optBoolean("no_cache", false);
            logger.info("username[{}] useCache[{}]", username, useCache);

            ///////////////////////
            // BUILD THE CATALOG
            ///////////////////////
            DimoFtpClient dimoFtpClient = new DimoSFTPClientImpl(username, password);
            // The catalog is fetched through the SFTP client built from the given credentials.
            DimoClient dimoClient = new DimoClientImpl(dimoFtpClient);
            DimoCatalog dimoCatalog = dimoClient.getDimoCatalog();
            StringBuilder sb = new StringBuilder();
            // The whole CSV is held in memory here, unlike the file-backed stream form below.
            dimoCatalog.writeDimoCatalog(sb, '|', '"');


            long _endTime = System.currentTimeMillis();
            // Integer division truncates, for example 1999 ms gives 1 s.
            Long timeInSeconds = (_endTime - _startTime) / 1000L;
            logger.info("loaded {} products: Time: {}s", dimoCatalog.size(), timeInSeconds);

            return sb.toString();

        } catch (Exception e) {
            // Any failure, including the argument checks above, reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public OriginResult getOriginAsStream(JsonNode jbody) {

        //////////////////////////////////////
        // PARSING PAYLOAD
        //////////////////////////////////////

        String username = jbody.path("username").asText("");
        // path(...).asText("") gives "" for a missing field, so one length check covers both
        // absent and empty values.
        if (username.length() == 0)
            throw new IllegalArgumentException("username is missing");

        String password = jbody.path("password").asText("");
        if (password.length() == 0)
            throw new IllegalArgumentException("password is missing");

        return getOriginAsStream(username, password);
    }

    public OriginResult getOriginAsStream(String username, String password) {
        try {
            long _startTime = System.currentTimeMillis();
            logger.info("username[{}]", username);


            ///////////////////////
            // BUILD THE CATALOG
            ///////////////////////
            DimoFtpClient dimoFtpClient = new DimoSFTPClientImpl(username, password);
            DimoClient dimoClient = new DimoClientImpl(dimoFtpClient);
            DimoCatalog dimoCatalog = dimoClient.getDimoCatalog();

            // Writing to a temporary file keeps the CSV out of memory for large catalogs.
            Path tempFile = Files.createTempFile("DimoDriverCatalog", ".csv");
            // Closing the writer at the end of this block flushes it, so the file is complete
            // before its length is read.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempFile.toFile()))) {
                dimoCatalog.writeDimoCatalog(bufferedWriter, '|', '"');

            }

            long _endTime = System.currentTimeMillis();
            Long timeInSeconds = (_endTime - _startTime) / 1000L;
            logger.info("loaded {} products: Time: {}s", dimoCatalog.size(), timeInSeconds);

            // Length in bytes of the written file, returned alongside the stream.
            long length = tempFile.toFile().length();
            // DELETE_ON_CLOSE removes the temporary file when the caller closes the stream, so the
            // caller owns the stream and must close it.
            InputStream is = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE);

            return new OriginResult(is, length);

        } catch (IOException e) {
            // Only I/O errors are wrapped here; other runtime exceptions from the client or
            // catalog pass through unchanged.
            throw new RuntimeException(e);
        }
    }
}
