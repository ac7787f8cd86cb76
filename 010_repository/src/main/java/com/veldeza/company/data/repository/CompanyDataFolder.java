/*
 * Folder contract in the company data store: it resolves child files and folders by name, lists
 * entries, files and subfolders, and selects or deletes files through a CompanyDataFilenameFilter.
 * It also declares an upload that takes a file name, a stream and a filter, and fixes isFile to
 * false.
 */
package com.veldeza.company.data.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface CompanyDataFolder extends CompanyDataEntry {

    public List<CompanyDataEntry> listEntry() throws IOException;

    public CompanyDataFolder resolveFolder(String name);

    public CompanyDataFile resolveFile(String name);

    public List<? extends CompanyDataFile> listFiles();

    public List<? extends CompanyDataFolder> listFolder();

    public List<CompanyDataFile> resolveFileByFilter(CompanyDataFilenameFilter filter);

    @Override
    public default boolean isFile() {
        return false;
    }

    public void deleteFileByFilter(CompanyDataFilenameFilter filter);

    public void createOrReplaceFileAndThenDeleteByFilter(String fileName, InputStream inputStream,
            CompanyDataFilenameFilter filter) throws IOException;
}
