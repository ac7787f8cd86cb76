/*
 * Resolves string paths, or a base folder plus a child name, into company data file and folder
 * handles, or into a resolved entry's full name.
 */
package com.veldeza.company.data.repository;

public interface CompanyDataRepository {

	CompanyDataFile getCompanyDataFile(String asText);

	CompanyDataFile resolveCompanyDataFile(String baseDirName, String other);

	String resolveCompanyDataEntryFullName(String baseDirName, String other);

	CompanyDataFolder resolveCompanyDataFolder(String baseDirName, String other);

	CompanyDataFolder resolveCompanyDataFolder(String stringPath);

}
