/*
 * Decides from a directory and a file name whether an entry matches.
 */
package com.veldeza.company.data.repository;

@FunctionalInterface
public interface CompanyDataFilenameFilter {
    public boolean accept(String directory, String fileName);
}
