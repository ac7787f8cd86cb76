/*
 * File contract built on CompanyDataEntry: reading yields an optional stream, writing copies
 * content from a path or a stream, and replaceWith puts another file's content in this one's
 * place; isFile is fixed to true.
 */
package com.veldeza.company.data.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

public interface CompanyDataFile extends CompanyDataEntry {

    public Optional<InputStream> getInputStream();

    public void createOrReplace(Path pdfFile) throws IOException;

    public boolean exists();

    public long getSize();

    public default boolean isFile() {
        return true;
    }

    public void replaceWith(CompanyDataFile _outputFileTemp);

    public void createOrReplace(InputStream is) throws IOException;
}
