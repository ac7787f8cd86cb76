package com.veldeza.common.database;

import com.google.common.base.Strings;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DatabaseService} based on docker container execution
 */
public class DatabaseServiceDockerImpl extends DatabaseServiceImpl {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseServiceDockerImpl.class);
    /**
     * Image holding the mysql client tools; getStreamDockerRun places it last among the docker run
     * options, so everything after it is the command run inside the container.
     */
    private String dockerImage;
    /**
     * Null or empty means no --network flag is added.
     */
    private String dockerNetwork;

    public DatabaseServiceDockerImpl(String dockerImage, String dockerNetwork) {
        this.dockerImage = dockerImage;
        this.dockerNetwork = dockerNetwork;
    }

    @Override
    protected void isMySQLAlive(String host) {
        // Starts a throwaway (--rm) container running the mysql client with only a host and no
        // credentials; the loopback address is mapped to the host machine as seen from inside the
        // container.
        String[] dockerBackupCommands = Stream.concat(getStreamDockerRun("--rm"), Arrays.stream(new String[]{"mysql", "-h" + host.replace("127.0.0.1", "host.docker.internal")})).toArray(String[]::new);
        try {
            executeCommand(dockerBackupCommands, Optional.empty());
        } catch (RuntimeException re) {
            // an access denied answer still proves the server is reachable
            if (re.getCause() == null || !re.getCause().getMessage().contains(" Access denied for user")) {
                throw re;
            }
        }
    }

    @Override
    @Deprecated
    protected void updateCompanyServer(Company company, Server dserver, MasterRWBaseDao masterRWBaseDao) {

        String mysqlHost = System.getProperty("dbm.mysql.url").replaceAll(".*mysql:\\/\\/", "");
        String hosts[] = mysqlHost.replaceAll("\\/.*", "").split(",");
        String[] sParts = hosts[0].split(":");
        mysqlHost = sParts[0];
        int mysqlPort = Integer.parseInt(sParts[1]);

        UpdateCompanyRequest updateCompanyRequest = new UpdateCompanyRequest(mysqlHost, mysqlPort,
            System.getProperty("dbm.mysql.user"), System.getProperty("dbm.mysql.pass"), company.getId(),
            dserver.getId());
        // The statement targets sr_master on that master server and points the company at
        // dserver's id.
        String updateCommand = updateCompanyRequest.getUpdateCompanyCommand("mysql");
        updateCommand = updateCommand.replace("127.0.0.1", "host.docker.internal");
        String[] commands = {"sh", "-c", updateCommand};
        String[] dockerCommands = Stream.concat(getStreamDockerRun(), Arrays.stream(commands)).toArray(String[]::new);
        executeCommand(dockerCommands, Optional.empty());
    }

    @Override
    public Path executeBackup(BackupRequest backupRequest) {

        try {
            this.isMySQLAlive(backupRequest.getHost());
            // The fragments are already shell-quoted by BackupRequest, so joining with spaces
            // yields a valid shell argument list.
            String mysqlBackupCommand = backupRequest.toCommandArray().stream().collect(Collectors.joining(" "));

            // The rewrite runs on the joined string, so it changes every occurrence in any
            // fragment, not only the host.
            mysqlBackupCommand = mysqlBackupCommand.replace("127.0.0.1", "host.docker.internal");

            String[] backupCommands = {"sh", "-c", "mysqldump " + mysqlBackupCommand};
            String[] dockerBackupCommands = Stream.concat(getStreamDockerRun("--rm"), Arrays.stream(backupCommands)).toArray(String[]::new);

            // The dump arrives on the container's stdout, so the file is opened on the host and
            // passed to executeCommand, which copies the stream and closes it. APPEND without
            // CREATE requires the target file to exist already.
            if (backupRequest.getAppendTo() != null) {
                try (OutputStream os = Files.newOutputStream(backupRequest.getAppendTo(), StandardOpenOption.APPEND)) {
                    executeCommand(dockerBackupCommands, Optional.of(os));
                }
                return backupRequest.getAppendTo();
            } else {
                // createTempFile has already created the file, so TRUNCATE_EXISTING simply opens
                // it empty.
                final Path res = Files.createTempFile("DatabaseServiceImpl_executeBackup_", ".dump");
                try (OutputStream os = Files.newOutputStream(res, StandardOpenOption.TRUNCATE_EXISTING)) {
                    executeCommand(dockerBackupCommands, Optional.of(os));
                }
                return res;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the prefix docker run, an optional --network, any extra options, then the image. For
     * example, network n, args --rm and image img give docker run --network=n --rm img.
     */
    private Stream<String> getStreamDockerRun(String... args) {
        Stream<String> res;
        if (Strings.isNullOrEmpty(dockerNetwork)) {
            res = Stream.of("docker", "run");
        } else {
            res = Stream.of("docker", "run", "--network=" + dockerNetwork);
        }
        if (args.length > 0) {
            res = Stream.concat(res, Stream.of(args));
        }
        return Stream.concat(res, Stream.of(dockerImage));
    }

    @Override
    public void executeDropDatabase(DropDatabaseRequest dropDatabaseRequest) {

        this.isMySQLAlive(dropDatabaseRequest.getHost());

        // Uses the plain mysql binary name found in the image rather than the locally configured
        // path.
        String dropCommand = dropDatabaseRequest.getDropCommand("mysql");
        dropCommand = dropCommand.replace("127.0.0.1", "host.docker.internal");

        String[] commands = {"sh", "-c", dropCommand};
        String[] dockerCommands = Stream.concat(getStreamDockerRun(), Arrays.stream(commands)).toArray(String[]::new);
        executeCommand(dockerCommands, Optional.empty());

    }

    @Override
    public void createCompanyDatabaseFromBackup(RestoreBackupRequest restoreBackupRequest) {

        this.isMySQLAlive(restoreBackupRequest.getHost());

        // Restore runs two containers in sequence: this one creates the database if missing, and
        // the second imports the dump into it.
        String createCommand = restoreBackupRequest.getCreateCommand("mysql");
        createCommand = createCommand.replace("127.0.0.1", "host.docker.internal");
        String[] commands = {"sh", "-c", createCommand};

        String[] dockerCommands = Stream.concat(getStreamDockerRun(), Arrays.stream(commands)).toArray(String[]::new);
        executeCommand(dockerCommands, Optional.empty());

        logger.debug("Starting creation from dump");
        // Made absolute because the bind mount needs an absolute source path on the host.
        String dumpFileAbsolutePath = restoreBackupRequest.getDumpFile().toAbsolutePath().toString();

        String mysqlCommand =
            restoreBackupRequest.getMysqlCommand("mysql")
                .replace("127.0.0.1", "host.docker.internal");

        // the dump file is bind-mounted into the container
        String[] commands2 = {"sh", "-c",
            "cat /dumpFile.sql |" + mysqlCommand};
        // The --mount option goes between docker run and the image, so the host dump file appears
        // at /dumpFile.sql only in this container.
        String[] dockerCommands2 =
            Stream.concat(
                getStreamDockerRun("--mount",
                    "type=bind,source=\"" + dumpFileAbsolutePath + "\",target=/dumpFile.sql"),
                Arrays.stream(commands2))
                .toArray(String[]::new);

        executeCommand(dockerCommands2, Optional.empty());

    }
}
