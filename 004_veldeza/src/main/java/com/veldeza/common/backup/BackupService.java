/*
 * Declares creating a company database from dump text or from a dump file, and a check between two
 * hosts.
 */
package com.veldeza.common.backup;

import java.nio.file.Path;

public interface BackupService {
    void createCompanyDatabaseFromDump(String dump, DatabaseInfo databaseInfo);

    void createCompanyDatabaseFromDump(Path dump, DatabaseInfo databaseInfo);

    void hostsCheckHandShake(String shost, String edhost) throws Exception;
}
