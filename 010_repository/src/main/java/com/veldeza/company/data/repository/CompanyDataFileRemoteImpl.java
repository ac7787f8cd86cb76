/*
 * Represents a file in a remote store that is read over HTTP and written, deleted and renamed over
 * FTP, both through the shared repository object. Existence, last-modified time and size sit in
 * three memoized values filled lazily by an HTTP HEAD; a HEAD run for one of them also seeds the
 * others when the file is found, and GET, upload, delete and move update or invalidate them. Open
 * download responses sit in a static list that, on each new download, drops released connections
 * and force-closes ones left open over 30 minutes.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyDataFileRemoteImpl implements CompanyDataFile {
    private static final Logger logger = LoggerFactory.getLogger(CompanyDataFileRemoteImpl.class);
    /**
     * Shared by the files of one store; replaceWith requires the very same instance on both sides.
     */
    private final CompanyDataRepositoryRemoteImpl remoteImpl;
    /**
     * Normalized path, passed to the repository to build HTTP URIs and used as-is as the FTP path;
     * equality and hash rest on it alone.
     */
    private String path;

    public CompanyDataFileRemoteImpl(CompanyDataFileRemoteImpl toCopy) {
        // Copies only the path and repository; cached existence, time and size are not carried
        // over and will be fetched again on demand.
        this(toCopy.remoteImpl, toCopy.path);
    }

    CompanyDataFileRemoteImpl(CompanyDataRepositoryRemoteImpl remoteImpl, String _path, boolean exists,
            long lastModified, long size) {
        this(remoteImpl, _path, exists);
        // The memoized fields are instance initializers, which run before these constructor
        // bodies, so values known at creation can be seeded here to spare a later HEAD.
        _lastModified.set(lastModified);
        _size.set(size);
    }

    CompanyDataFileRemoteImpl(CompanyDataRepositoryRemoteImpl remoteImpl, String _path, boolean exists) {
        this(remoteImpl, _path);
        _exists.set(exists);
    }

    CompanyDataFileRemoteImpl(CompanyDataRepositoryRemoteImpl remoteImpl, String _path) {
        this.remoteImpl = remoteImpl;
        // The "/opt/veldeza" prefix is stripped so "/opt/veldeza/data/company/x" and
        // "/data/company/x" map to one path and compare equal.
        if (_path.startsWith("/opt/veldeza/")) {
            path = _path.replaceFirst("/opt/veldeza", "");
        } else {
            path = _path;
        }
        // Paths outside these two roots are rejected with IllegalArgumentException; for example
        // /opt/veldeza/other/x becomes /other/x and fails.
        Preconditions.checkArgument(path.startsWith("/data/company/") || path.startsWith("/core/company/"),
                "CompanyDataFileRemoteImpl: invalid path %s", _path);
    }

    @Override
    public String toString() {
        return "CompanyDataFileRemoteImpl for " + path;
    }

    /**
     * Record of one open download response: the response, when it was opened, and a
     * RuntimeException created only to capture the opening stack trace for later leak reports.
     */
    public static class InputStreamLogged {
        public final CloseableHttpResponse httpres;
        public final RuntimeException re;
        public final LocalDateTime created;
        private URI internalUri;

        public InputStreamLogged(URI internalUri, CloseableHttpResponse httpres) {
            this.internalUri = internalUri;
            this.httpres = httpres;
            this.re = new RuntimeException();
            this.created = LocalDateTime.now();
        }

        /**
         * Reads the response's private connHolder field by reflection and calls its isReleased; a
         * null holder counts as released. Any reflection failure is logged and also treated as
         * released, so the entry is dropped from the list rather than kept.
         */
        public boolean isReleased() {
            try {
                Field field = httpres.getClass().getDeclaredField("connHolder");
                field.setAccessible(true);
                Object connectionHolder = field.get(httpres);
                if (connectionHolder == null) {
                    return true;
                }
                Method isReleasedMethod = connectionHolder.getClass().getMethod("isReleased");
                isReleasedMethod.setAccessible(true);
                return (Boolean) isReleasedMethod.invoke(connectionHolder);
            } catch (Exception e) {
                logger.error(
                        "errpr during isReleased for connection created at {} linked to {} with this stacktrace: ",
                        created, internalUri, e);
            }
            return true;
        }
    }

    /**
     * Static and shared across all instances; only addInputStreamToLog adds to it and sweeps it.
     */
    private static List<InputStreamLogged> inputStreamLoggedList = Collections
            .synchronizedList(new ArrayList<>());

    /**
     * Each call first sweeps the list, then registers the new response. Released entries are
     * removed, unreleased ones younger than 30 minutes stay, and older ones are logged with their
     * opening stack trace, closed and removed. A null httpres only runs the sweep, and any failure
     * is logged and swallowed so the download itself is not broken by this bookkeeping.
     */
    private static synchronized void addInputStreamToLog(URI internalUri,
            CloseableHttpResponse httpres) {
        try {
            if (inputStreamLoggedList.size() > 0) {
                int initSize = inputStreamLoggedList.size();
                LocalDateTime now = LocalDateTime.now();
                List<InputStreamLogged> toRemove = new ArrayList<>();
                for (InputStreamLogged is : inputStreamLoggedList) {
                    if (is.isReleased()) {
                        toRemove.add(is);
                    } else {
                        // Example: an entry opened at 10:00 and checked at 10:20 gives a cutoff of
                        // 9:50, which is before 10:00, so it stays; checked at 10:31 the cutoff
                        // 10:01 is not before 10:00, so the response is closed.
                        if (now.minusMinutes(30).isBefore(is.created)) {
                            continue;
                        } else {
                            logger.error("found connection created at {} linked to {} with this stacktrace: ", is.created,
                                    is.internalUri, is.re);
                            try {
                                is.httpres.close();
                            } catch (IOException ioe) {
                                logger.error("error closing connection created at {} linked to {} with this stacktrace: ",
                                        is.created, is.internalUri, ioe);
                            }
                            toRemove.add(is);
                        }
                    }
                }
                inputStreamLoggedList.removeAll(toRemove);
                int endSize = inputStreamLoggedList.size();
                if (initSize != endSize) {
                    logger.info("inputStreamLoggedList size changed from {} to {}", initSize, endSize);
                }
            }
            if (httpres == null) {
                return;
            }
            inputStreamLoggedList.add(new InputStreamLogged(internalUri, httpres));
        } catch (Exception e) {
            logger.error("uncheked exception during addInputStreamToLog ", e);
        }
    }

    /**
     * Issues a GET and, on 200, returns the live entity stream while the response stays open;
     * closing that stream is the caller's job, and the response is tracked for leak reports. The
     * GET headers also refresh existence, timestamp and size.
     */
    @Override
    public Optional<InputStream> getInputStream() {
        URI internalUri = getInternalURI();
        CloseableHttpResponse httpres = null;
        try {
            CloseableHttpClient httpClient = buildHttpClient();
            logger.debug("getInputStream for {}", internalUri);
            httpres = httpClient.execute(new HttpGet(internalUri));
            logger.debug("executed getInputStream for {}", internalUri);
            // A 404 means missing: the response is closed and existence cached as false, while any
            // other non-200 status closes it and throws.
            if (httpres.getStatusLine().getStatusCode() == 404) {
                httpres.close();
                _exists.set(false);
                return Optional.empty();
            } else if (httpres.getStatusLine().getStatusCode() != 200) {
                httpres.close();
                throw new RuntimeException("unable to get " + internalUri + " inputstream cause GET returned "
                        + httpres.getStatusLine().getStatusCode());
            }
            HeadResult headResult;
            try {
                // A 200 without a usable Last-Modified header still fails; the response is closed
                // before rethrowing so its connection is not held.
                headResult = buildHeadResult(httpres);
            } catch (RuntimeException re) {
                logger.warn("invalid GET response headers for {}", internalUri, re);
                httpres.close();
                throw re;
            }
            _exists.set(true);
            _lastModified.set(headResult.getLastModifiedAsMilliseconds());
            if (headResult.getContentLength().isPresent()) {
                _size.set(headResult.getContentLength().get());
            }
            // Registered only after every check passed, so the list holds only responses whose
            // stream was handed out.
            InputStream is = httpres.getEntity().getContent();
            addInputStreamToLog(internalUri, httpres);
            return Optional.of(is);
        } catch (ConnectException e) {
            if (httpres != null) {
                try {
                    httpres.close();
                } catch (IOException ioe) {
                    logger.warn("error while closing httpres", ioe);
                }
            }
            throw new RuntimeException("Unable to connect to get inputstream for " + internalUri, e);
        } catch (IOException e) {
            if (httpres != null) {
                try {
                    httpres.close();
                } catch (IOException ioe) {
                    logger.warn("error while closing httpres", ioe);
                }
            }
            throw new RuntimeException("Unable to connect to get inputstream for  " + internalUri, e);
        }
    }

    URL getInternalUrl() {
        return remoteImpl.getInternalURL(path);
    }

    URI getInternalURI() {
        return remoteImpl.getInternalURI(path);
    }

    @Override
    public void createOrReplace(Path tempFile) throws IOException {
        // The temp file's stream is closed by this try block; the upload below also closes the
        // stream it is given.
        try (InputStream is = Files.newInputStream(tempFile)) {
            createOrReplace(is);
        }
    }

    @Override
    public void createOrReplace(InputStream inputStream) {
        // The upload runs inside the repository's FTP callback; the null return only fills the
        // callback's result type.
        remoteImpl.callFtp(ftpClient -> {
            logger.debug("Connectig to storage ftp to upload file to {}", path);
            createOrReplace(ftpClient, inputStream);
            return null;
        });
    }

    public void createOrReplace(FTPClient ftpClient, InputStream inputStream) {
        // Memos are cleared before uploading so a failed upload leaves nothing stale; after
        // success only existence is set, and time and size are fetched again on demand.
        invalidateCache();
        try {
            // Splits the path into name components to find the parent: /data/company/a/b.pdf gives
            // data, company, a and b.pdf, so folder is /data/company/a and fileName is b.pdf.
            List<String> pathList = StreamSupport.stream(Paths.get(path).spliterator(), false).map(Object::toString)
                    .collect(Collectors.toList());
            String fileName = Paths.get(path).getFileName().toString();
            String folder = "/" + pathList.stream().limit(pathList.size() - 1).collect(Collectors.joining("/"));
            logger.debug("before changeWorkingDirectory to {}", folder);
            boolean directoryExists = ftpClient.changeWorkingDirectory(folder);
            logger.debug("after changeWorkingDirectory to {}: {}", folder, directoryExists);
            // A missing folder is created and entered again; if it still cannot be entered,
            // IllegalStateException is thrown before any upload.
            if (!directoryExists) {
                logger.debug("before createFolder {}", folder);
                remoteImpl.createFolder(ftpClient, folder);
                logger.debug("after createFolder {}", folder);
                logger.debug("before second changeWorkingDirectory to {}", folder);
                directoryExists = ftpClient.changeWorkingDirectory(folder);
                logger.debug("after second changeWorkingDirectory to {}: {}", folder, directoryExists);
                if (!directoryExists) {
                    throw new IllegalStateException();
                }
            }
            // storeFile writes relative to the working directory set above, and the caller's
            // stream is closed here whether or not it succeeds.
            try (InputStream is = inputStream) {
                logger.debug("before storeFile {}", fileName);
                boolean storeFile = ftpClient.storeFile(fileName, is);
                logger.debug("after storeFile {}: {}", fileName, storeFile);
                if (!storeFile) {
                    throw new RuntimeException("Unable to save file " + fileName + " to " + path);
                }
            }
            _exists.set(true);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    public String getName() {
        return remoteImpl.getNameFromPath(path);
    }

    /**
     * Served from the memoized value; the first call issues a HEAD through _exists, which also
     * records time and size when the file is found.
     */
    @Override
    public boolean exists() {
        return _exists.get();
    }

    boolean _exists() {
        Optional<HeadResult> res = doHead();
        if (res.isPresent()) {
            _lastModified.set(res.get().getLastModifiedAsMilliseconds());
            if (res.get().getContentLength().isPresent()) {
                _size.set(res.get().getContentLength().get());
            }
        }
        return res.isPresent();
    }

    @Override
    public CompanyDataFolder getParentFolder() {
        return remoteImpl.getParentFolder(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CompanyDataFileRemoteImpl other = (CompanyDataFileRemoteImpl) obj;
        return Objects.equals(path, other.path);
    }

    private MemoizingSupplierWithInvalidation<Long> _lastModified = new MemoizingSupplierWithInvalidation<>(
            this::_getLastModified);

    @Override
    public long getLastModified() {
        return _lastModified.get();
    }

    /**
     * HEAD-based loader for the last-modified memo; it also records existence and size, and throws
     * IllegalStateException for a missing file instead of returning a value.
     */
    long _getLastModified() {
        Optional<HeadResult> res = doHead();
        _exists.set(res.isPresent());
        if (res.isPresent()) {
            if (res.get().getContentLength().isPresent()) {
                _size.set(res.get().getContentLength().get());
            }
            return res.get().getLastModifiedAsMilliseconds();
        } else {
            throw new IllegalStateException("Cannot get lastModified for non existing path " + path);
        }
    }

    /**
     * Values parsed from a HEAD or GET response; contentLength is empty when the server sent no
     * Content-Length header.
     */
    private static class HeadResult {
        private long lastModifiedAsMilliseconds;
        private Optional<Long> contentLength;

        public HeadResult(long lastModifiedAsMilliseconds, Optional<Long> contentLength) {
            this.lastModifiedAsMilliseconds = lastModifiedAsMilliseconds;
            this.contentLength = contentLength;
        }

        public long getLastModifiedAsMilliseconds() {
            return lastModifiedAsMilliseconds;
        }

        public Optional<Long> getContentLength() {
            return contentLength;
        }
    }

    public Optional<HeadResult> doHead() {
        URI internalUri = getInternalURI();
        try {
            RequestConfig.Builder httpClientConfig = remoteImpl.buildDefaultHttpClientConfig();
            // Compression is turned off and Accept: identity is requested so the server reports
            // the unencoded body, whose Content-Length then equals the file size. A 404 gives
            // empty, any other non-200 status throws, and try-with-resources closes the response.
            httpClientConfig.setContentCompressionEnabled(false);
            CloseableHttpClient httpClient = remoteImpl.buildHttpClient(httpClientConfig);
            logger.debug("doHead for {}", internalUri);
            HttpHead httpHead = new HttpHead(internalUri);
            httpHead.addHeader("Accept", "identity");
            try (CloseableHttpResponse httpres = httpClient.execute(httpHead)) {
                if (httpres.getStatusLine().getStatusCode() == 404) {
                    return Optional.empty();
                } else if (httpres.getStatusLine().getStatusCode() != 200) {
                    throw new IllegalStateException(
                            "HEAD for " + path + " returned " + httpres.getStatusLine().getStatusCode());
                }
                return Optional.of(buildHeadResult(httpres));
            }
        } catch (ConnectException e) {
            throw new RuntimeException("Unable to connect to get last modified for " + internalUri, e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to connect to get last modified for  " + internalUri, e);
        }
    }

    /**
     * Requires a non-empty Last-Modified header in RFC 1123 form, even when Content-Length is
     * present, and throws IllegalStateException otherwise. A non-numeric Content-Length raises
     * NumberFormatException.
     */
    private HeadResult buildHeadResult(CloseableHttpResponse httpres) {
        Header lastModifiedHeader = httpres.getFirstHeader("Last-Modified");
        if (lastModifiedHeader != null) {
            if (!Strings.isNullOrEmpty(lastModifiedHeader.getValue())) {
                ZonedDateTime zdt = ZonedDateTime.parse(lastModifiedHeader.getValue(),
                        DateTimeFormatter.RFC_1123_DATE_TIME);
                // The wall-clock fields are read as UTC, which matches the GMT form such headers
                // use, and whole epoch seconds are multiplied by 1000, so results are always
                // multiples of 1000.
                long lastModifiedAsMilliseconds = zdt.toLocalDateTime().toInstant(ZoneOffset.UTC).getEpochSecond()
                        * 1000;
                Header contentLenghtHeader = httpres.getFirstHeader("Content-Length");
                if (contentLenghtHeader != null && !Strings.isNullOrEmpty(contentLenghtHeader.getValue())) {
                    Long contentLength = Long.valueOf(contentLenghtHeader.getValue());
                    return new HeadResult(lastModifiedAsMilliseconds, Optional.of(contentLength));
                } else {
                    return new HeadResult(lastModifiedAsMilliseconds, Optional.empty());
                }
            }
        }
        throw new IllegalStateException("Cannot get lastModified cause no Last-Modified header was returned for " + path);
    }

    private CloseableHttpClient buildHttpClient() {
        return remoteImpl.buildHttpClient();
    }

    @Override
    public void delete() {
        remoteImpl.callFtp(ftpClient -> {
            logger.debug("Connectig to storage ftp to delete {}", path);
            delete(ftpClient);
            return null;
        });
    }

    void delete(FTPClient ftpClient) {
        // Memos are cleared first, so if deletion throws, the next existence check asks the server
        // again.
        invalidateCache();
        try {
            // A refused delete throws while the file is still listed; otherwise the file is cached
            // as missing.
            if (!ftpClient.deleteFile(path) && ftpClient.listFiles(path).length > 0) {
                throw new RuntimeException("Unable to delete " + path);
            }
            _exists.set(false);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private MemoizingSupplierWithInvalidation<Long> _size = new MemoizingSupplierWithInvalidation<>(
            this::_getSize);

    @Override
    public long getSize() {
        return _size.get();
    }

    private MemoizingSupplierWithInvalidation<Boolean> _exists = new MemoizingSupplierWithInvalidation<>(this::_exists);

    /**
     * A missing file gives 0 without touching the existence memo. When HEAD carries no
     * Content-Length, the size comes from an FTP listing of the parent folder matched by exact
     * name, and is 0 when no entry matches.
     */
    private long _getSize() {
        Optional<HeadResult> headResult = doHead();
        if (!headResult.isPresent()) {
            return 0;
        }
        _exists.set(true);
        _lastModified.set(headResult.get().getLastModifiedAsMilliseconds());
        if (headResult.get().getContentLength().isPresent()) {
            return headResult.get().getContentLength().get();
        }
        return remoteImpl.callFtp(ftpClient -> {
            try {
                logger.debug("Connectig to storage ftp to get {} size", path);
                String parentPath = remoteImpl.getParentPath(path);
                String name = getName();
                return Stream.of(ftpClient.listFiles(parentPath))
                        .filter(f -> f.getName().equals(name))
                        .findFirst()
                        .map(FTPFile::getSize)
                        .orElse(0L);
            } catch (IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        });
    }

    /**
     * Clears all three memos, so the next read of any of them issues a fresh HEAD.
     */
    public void invalidateCache() {
        _lastModified.invalidate();
        _exists.invalidate();
        _size.invalidate();
    }

    @Override
    public String getPath() {
        // Returns the normalized path, not a URI or an absolute local path.
        return path;
    }

    @Override
    public void replaceWith(CompanyDataFile _outputFileTemp) {
        Preconditions.checkNotNull(_outputFileTemp);
        if (_outputFileTemp instanceof CompanyDataFileRemoteImpl) {
            CompanyDataFileRemoteImpl fileRemoteImpl = (CompanyDataFileRemoteImpl) _outputFileTemp;
            // Reference comparison: both files must share one repository instance, because the
            // rename runs in a single FTP callback of that repository.
            if (fileRemoteImpl.remoteImpl != remoteImpl) {
                throw new IllegalArgumentException("Unable to move " + CompanyDataFileRemoteImpl.class.getSimpleName()
                        + " from " + fileRemoteImpl.remoteImpl.toString() + " to " + remoteImpl.toString());
            }
            remoteImpl.callFtp(ftpClient -> {
                String from = fileRemoteImpl.path;
                String to = path;
                try {
                    // An existing target is deleted before renaming; more than one listing entry
                    // for the target aborts the move before anything is changed.
                    FTPFile[] listFilesResult = ftpClient.listFiles(to);
                    if (listFilesResult.length > 1) {
                        throw new IllegalStateException("Found more than one file " + to + "???!?");
                    }
                    if (listFilesResult.length == 1) {
                        ftpClient.deleteFile(to);
                    }
                    boolean result = ftpClient.rename(from, to);
                    if (!result) {
                        throw new RuntimeException("Unable to move from " + from + " to " + to);
                    }
                } catch (IOException ioe) {
                    throw new UncheckedIOException(ioe);
                }
                return null;
            });
            // Both sides are invalidated after the move: the source no longer exists and the
            // target's time and size have changed.
            fileRemoteImpl.invalidateCache();
            invalidateCache();
        } else {
            throw new IllegalArgumentException("Unable to replace a " + getClass().getSimpleName()
                    + "with a " + _outputFileTemp.getClass().getSimpleName());
        }
    }
}
