/*
 * Creates a company database and loads a dump into it by starting docker mysql containers as local
 * processes. Each import first maps host and port through Spring properties, then builds a
 * create-database command and an import command with BackupCommandRunnerDockerImpl and runs them
 * in that order through runCommand, which throws on a non-zero exit or on stderr output other than
 * warnings. Text dumps are first written gzipped to a temp file, because the container reads the
 * mounted file through zcat.
 */
package com.veldeza.common.backup;

import com.veldeza.common.Backup;
import com.veldeza.common.CommonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.StandardEnvironment;

public class BackupServiceDockerImpl implements BackupService {
    private static final Logger logger = LoggerFactory.getLogger(BackupServiceDockerImpl.class);
    /**
     * Optional: when it is not injected, translateByProperties leaves the connection data as
     * given.
     */
    @Autowired
    private StandardEnvironment environment;

    public void runCommand(String[] commands) {
        // The greedy pattern masks from --password= up to the last space, so for
        // ...--password='pw' -u 'root' the log shows --password=**** and hides the user part as
        // well.
        String commandsAsString = String.join(" ", commands).replaceAll("--password=.* ", "--password=**** ");
        if (logger.isDebugEnabled())
            logger.debug("create database command: {}", commandsAsString);
        Process runtimeProcess;
        try {
            runtimeProcess = Runtime.getRuntime().exec(commands);
        } catch (IOException ioe) {
            throw new RuntimeException("can't exec command [" + commandsAsString + "] cause IOException", ioe);
        }
        // Standard output is read and logged to its end before standard error is read, and waitFor
        // is called only after both.
        try (
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()))
        ) {
            String s = null;
            while ((s = stdInput.readLine()) != null)
                logger.info("stdOut: {}", s);
        } catch (IOException ioe) {
            throw new RuntimeException("can't read input stream for exec command [" + commandsAsString + "] cause IOException", ioe);
        }

        StringBuilder errorTxt = new StringBuilder();
        try (
                BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()))
        ) {
            String s = null;
            while ((s = stdError.readLine()) != null) {
                logger.info("stdErr: {}", s);
                // Lines containing Warning are only logged; any other stderr line makes the
                // command count as failed even with exit value 0.
                if (!s.contains("Warning"))
                    errorTxt.append(s).append("\n");

            }
        } catch (IOException ioe) {
            throw new RuntimeException("can't read input stream for exec command [" + commandsAsString + "] cause IOException", ioe);
        }
        try {
            int processComplete = runtimeProcess.waitFor();
            if (errorTxt.length() > 0)
                throw new RuntimeException("error during command [" + commandsAsString + "] with exit value [" + processComplete + "] and error: " + errorTxt.toString());
            if (processComplete != 0)
                throw new RuntimeException("erro during command [" + commandsAsString + "] with exit value [" + processComplete + "]");
        } catch (InterruptedException ie) {
            throw new RuntimeException("can't wait for command to complete for exec command [" + commandsAsString + "] cause InterruptedException", ie);
        }
    }

    @Override
    public void createCompanyDatabaseFromDump(String dump, DatabaseInfo _databaseInfo) {
        // Connection values are translated first, so the alive check and both commands use the
        // property-mapped host and port.
        DatabaseInfo databaseInfo = translateByProperties(_databaseInfo);

        String dhost = databaseInfo.getHost();
        Backup.isMySQLAlive(dhost, databaseInfo.getPort());
        String ddatabase = databaseInfo.getDatabase();
        BackupCommandRunner backupCommandRunner = new BackupCommandRunnerDockerImpl();
        //create new database
        try {
            // The statement is shell-quoted as one echo argument and piped into the configured
            // client inside the container; if not exists lets a run against an existing database
            // pass.
            String[] commands = backupCommandRunner.exec(new String[]{"sh", "-c",
                    "echo " + shellQuote("create database if not exists " + databaseInfo.getDatabase()) + " | " + CommonUtils.getMySqlCommand() + " --connect-timeout=2 " + databaseInfo.toMySqlCommandParameter()});

            logger.debug("creating database {} on {}", ddatabase, dhost);
            runCommand(commands);
        } catch (RuntimeException re) {
            throw new RuntimeException("Error during creation of database " + ddatabase + " on " + dhost, re);
        }
        try {
            logger.debug("Starting creation from dump");
            Path tempFile;
            try {
                // The temp file holds the full dump text gzipped, as the import reads it through
                // zcat, and is deleted after the import.
                tempFile = Files.createTempFile("prefix-", "-suffix");
                // Closing the writer finishes the gzip trailer before the file is mounted; the
                // text is written in the platform default charset.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tempFile))))) {
                    writer.write(dump);
                }
            } catch (IOException ioe) {
                // This exception is also wrapped by the outer catch, so the caller sees it as an
                // import error.
                throw new RuntimeException("Unable to create temp copy of "+dump, ioe);
            }
            //import dump

            try {
                // The temp file is mounted into the container and fed to the client with the
                // database name as its target.
                String[] commands = backupCommandRunner.execDump(tempFile, CommonUtils.getMySqlCommand(), databaseInfo);
                runCommand(commands);
            } finally {
                try {
                    // Deletion runs in finally, so the temp copy is removed whether the import
                    // succeeded or threw; a failed delete is only logged.
                    Files.deleteIfExists(tempFile);
                } catch (IOException ioe) {
                    logger.warn("Unable to delete temp file {}", tempFile, ioe);
                }
            }
            logger.debug("importing dump {} into database {} on host {}", dump, ddatabase, dhost);
        } catch (RuntimeException re) {
            throw new RuntimeException("Error during import of dump " + dump + " to database " + ddatabase + " on " + dhost, re);
        }
    }

    // replaces host and port by the "<host>.host"/"<host>.port" or "<host>.docker.host"/"<host>.docker.port" properties
    private DatabaseInfo translateByProperties(DatabaseInfo _databaseInfo) {
        if (environment == null)
            return _databaseInfo;
        String host = _databaseInfo.getHost();
        int port = _databaseInfo.getPort();
        // Keys are built from the original host name; the matching .port property must also exist
        // and be numeric, otherwise Integer.valueOf throws.
        if (environment.containsProperty(_databaseInfo.getHost() + ".host")) {
            port = Integer.valueOf(environment.getProperty(_databaseInfo.getHost() + ".port"));
            host = environment.getProperty(_databaseInfo.getHost() + ".host");
        }
        // Checked after the plain pair, so when both exist the docker values win: for host db1
        // with db1.host=a, db1.port=1, db1.docker.host=b and db1.docker.port=2, the result is b on
        // port 2.
        if (environment.containsProperty(_databaseInfo.getHost() + ".docker.host")) {
            port = Integer.valueOf(environment.getProperty(_databaseInfo.getHost() + ".docker.port"));
            host = environment.getProperty(_databaseInfo.getHost() + ".docker.host");
        }
        String username = _databaseInfo.getUsername();
        String password = _databaseInfo.getPassword();
        String database = _databaseInfo.getDatabase();

        return new DatabaseInfo(host, port, username, password, database);
    }

    @Override
    public void hostsCheckHandShake(String s, String edhost) {
        // Always throws; this implementation has no handshake check.
        throw new UnsupportedOperationException();

    }

    @Override
    public void createCompanyDatabaseFromDump(Path path, DatabaseInfo _databaseInfo) {
        // Unlike the text variant, no alive check runs before the commands.
        DatabaseInfo databaseInfo = translateByProperties(_databaseInfo);

        String dhost = databaseInfo.getHost();
        String ddatabase = databaseInfo.getDatabase();
        BackupCommandRunner backupCommandRunner = new BackupCommandRunnerDockerImpl();

        //create new database
        try {
            // Uses the plain mysql command in the container instead of
            // CommonUtils.getMySqlCommand().
            String[] commands = backupCommandRunner.exec(new String[]{"sh", "-c",
                    "echo " + shellQuote("create database if not exists " + databaseInfo.getDatabase()) + " | mysql  --connect-timeout=2 " + databaseInfo.toMySqlCommandParameter()});

            logger.info("creating database {} on {}", ddatabase, dhost);
            runCommand(commands);
        } catch (RuntimeException re) {
            throw new RuntimeException("Error during creation of database " + ddatabase + " on " + dhost, re);
        }

        // The file at path is mounted as is and read through zcat, so it must already be gzip
        // compressed; errors here reach the caller without the creation-error wrapping.
        String[] commands = backupCommandRunner.execDump(path, "mysql ", databaseInfo);
        runCommand(commands);
    }

    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


}
