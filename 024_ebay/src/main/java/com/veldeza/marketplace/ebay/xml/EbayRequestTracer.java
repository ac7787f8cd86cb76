/*
 * Writes one HTTP exchange to a temporary text file and returns its path wrapped in a
 * RequestTrace. The text comes from SrHttpError built from the connection, the request body, its
 * headers and the response JSON, which is indented by two spaces. A null connection or an
 * IOException yields an empty Optional, so failing to trace never stops the caller.
 */
package com.veldeza.marketplace.ebay.xml;

import com.veldeza.common.SrHttpError;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayRequestTracer {

    private final static Logger logger = LoggerFactory.getLogger(EbayRequestTracer.class);


    public EbayRequestTracer() {
    }

    public Optional<EbayXmlRequestService.RequestTrace> trace(HttpURLConnection conn, String request, Map<String, List<String>> reqHeaderFields, JSONObject responsePayload) {

        if (conn == null)
            return Optional.empty();

        try {
            Path tempFile = Files.createTempFile("EbayRequestTracer", ".txt");
            // The file stays on disk until the JVM exits, so a caller can open the path after this
            // method returns.
            tempFile.toFile().deleteOnExit();
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile.toFile()))) {
                // Precondition: responsePayload must not be null, since toString(2) is called on
                // it before anything is written.
                SrHttpError httpLogger = new SrHttpError(conn, request, reqHeaderFields, responsePayload.toString(2));
                bw.write(httpLogger.printAsHttpErrorMessage());

            }

            // The absolute path lets the trace be found no matter what the caller's working
            // directory is.
            return Optional.of(new EbayXmlRequestService.RequestTrace(tempFile.toAbsolutePath().toString()));
        } catch (IOException e) {
            logger.error("Error generating trace file ", e);
            return Optional.empty();
        }
    }
}
