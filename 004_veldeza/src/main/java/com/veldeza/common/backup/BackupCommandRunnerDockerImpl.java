/*
 * Builds, without running, argument arrays for docker run on the mysql image: exec puts the given
 * command after that prefix, and execDump bind-mounts a host dump file at /dumpFile.sql and pipes
 * it through zcat into the client command.
 */
package com.veldeza.common.backup;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

public class BackupCommandRunnerDockerImpl implements BackupCommandRunner {

    @Override
    public String[] exec(String[] commands) {
        return Stream.concat(Stream.of("docker", "run", "mysql"), Arrays.stream(commands)).toArray(String[]::new);
    }

    @Override
    public String[] execDump(Path dumpFile, String mySqlCommand, DatabaseInfo databaseInfo) {
        String[] backupCommands = {"sh", "-c",
                "zcat /dumpFile.sql |" + mySqlCommand + " --connect-timeout=2 " + databaseInfo.toMySqlCommandParameter() + shellQuote(databaseInfo.getDatabase())};
        String dumpFileAbsolutePath = dumpFile.toAbsolutePath().toString();
        String[] args = Stream.concat(Stream.of("docker", "run", "--mount",
                "type=bind,source=\"" + dumpFileAbsolutePath + "\",target=/dumpFile.sql",
                "mysql"), Arrays.stream(backupCommands)).toArray(String[]::new);
        return args;
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes, turning each inner quote into '\'' so sh reads it
        // literally; null becomes the text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
