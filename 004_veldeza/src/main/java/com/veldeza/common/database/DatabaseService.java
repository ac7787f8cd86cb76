/*
 * Contract for dumping, restoring from a dump, and dropping MySQL databases.
 */
package com.veldeza.common.database;

import java.nio.file.Path;

public interface DatabaseService {

    Path executeBackup(BackupRequest backupRequest);

    void createCompanyDatabaseFromBackup(RestoreBackupRequest restoreBackupRequest);

    void executeDropDatabase(DropDatabaseRequest backupRequest);
}
