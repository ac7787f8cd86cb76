/*
 * Backs a company data file with a path on the local file system through java.nio. Reads, writes,
 * size, timestamp and deletion act on the file directly at each call, with nothing cached.
 * IOExceptions become UncheckedIOException, except in the createOrReplace methods, which declare
 * them. An instance built with createWithDeleteOnClose hands out streams that remove the file once
 * closed, so its content can be read only once.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.util.Objects;
import java.util.Optional;

public class CompanyDataFileLocalImpl implements CompanyDataFile {
    private final Path path;
    /**
     * When true, getInputStream opens with DELETE_ON_CLOSE, so closing the returned stream removes
     * the file.
     */
    private final boolean deleteOnClose;

    public CompanyDataFileLocalImpl(Path path) {
        this(path, false);
    }

    private CompanyDataFileLocalImpl(Path path, boolean deleteOnClose) {
        this.path = path;
        this.deleteOnClose = deleteOnClose;
    }

    public static CompanyDataFileLocalImpl createWithDeleteOnClose(Path path) {
        return new CompanyDataFileLocalImpl(path, true);
    }

    @Override
    public Optional<InputStream> getInputStream() {
        // A missing file yields an empty Optional; a file removed between this check and the open
        // surfaces as UncheckedIOException instead.
        if (path.toFile().exists()) {
            try {
                if (deleteOnClose) {
                    InputStream is = Files.newInputStream(path, StandardOpenOption.DELETE_ON_CLOSE);
                    return Optional.of(is);
                } else {
                    InputStream is = Files.newInputStream(path);
                    return Optional.of(is);
                }
            } catch (IOException ioe) {
                throw new UncheckedIOException("ioe during opening of " + path, ioe);
            }
        }
        return Optional.empty();
    }

    @Override
    public void createOrReplace(Path tempFile) throws IOException {
        // Parent folders are created first so a copy into a new subfolder does not fail; an
        // existing target is overwritten and the source file stays where it is.
        Files.createDirectories(path.getParent());
        Files.copy(tempFile, path, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void createOrReplace(InputStream is) throws IOException {
        Files.createDirectories(path.getParent());
        // Files.copy reads the stream to its end but does not close it, so the caller keeps
        // ownership of it.
        Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public String toString() {
        return "CompanyDataFileLocalImpl for " + path;
    }

    @Override
    public String getName() {
        return path.getFileName().toString();
    }

    @Override
    public boolean exists() {
        return Files.exists(path);
    }

    @Override
    public CompanyDataFolder getParentFolder() {
        return new CompanyDataFolderLocalImpl(path.getParent());
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the path, so a delete-on-close instance equals a plain one
        // for the same file.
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
        CompanyDataFileLocalImpl other = (CompanyDataFileLocalImpl) obj;
        return Objects.equals(path, other.path);
    }

    @Override
    public long getLastModified() {
        try {
            // Throws UncheckedIOException when the file does not exist, unlike getSize, which
            // returns 0.
            return Files.getFileAttributeView(path, BasicFileAttributeView.class)
                    .readAttributes().lastModifiedTime().toMillis();
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    public void delete() {
        try {
            // Files.delete fails on a missing file, so a second delete of the same file throws.
            Files.delete(path);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    public long getSize() {
        // A missing file reports size 0, which cannot be told apart from an existing empty file.
        if (!exists()) {
            return 0;
        }
        try {
            return Files.size(path);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    public String getPath() {
        // Unlike getName, this resolves a relative path against the working directory.
        return path.toAbsolutePath().toString();
    }

    @Override
    public void replaceWith(CompanyDataFile _outputFileTemp) {
        Preconditions.checkNotNull(_outputFileTemp);
        if (_outputFileTemp instanceof CompanyDataFileLocalImpl) {
            CompanyDataFileLocalImpl localImpl = (CompanyDataFileLocalImpl) _outputFileTemp;
            try {
                // The source is moved, not copied, so after this call the argument's file no
                // longer exists on disk; only another local file can be the source.
                Files.move(localImpl.path, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            throw new IllegalArgumentException("Unable to replace a " + getClass().getSimpleName()
                    + "with a " + _outputFileTemp.getClass().getSimpleName());
        }
    }
}
