package com.veldeza.common.backup;

import java.nio.file.Path;

public interface BackupCommandRunner {

    /**
     * Returns the argument vector to run rather than running it; callers pass the result to a
     * process launcher.
     */
    String[] exec(String[] commands);

    // import dump into the database
    String[] execDump(Path dumpFile, String mySqlCommand, DatabaseInfo databaseInfo);
}
