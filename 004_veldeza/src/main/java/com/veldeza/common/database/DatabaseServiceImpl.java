/*
 * Runs MySQL maintenance as shell commands on the local machine: mysqldump for backups, and mysql
 * fed through a pipe for create, import and drop. Each command is wrapped in sh -c and run by
 * executeCommand, which fails on non-warning stderr output or a nonzero exit. moveCompany composes
 * these into a migration: an optional handshake check, moveDatabase (dump the source, create and
 * import on the destination, drop the source, delete the dump), repointing the company record,
 * invalidating sessions, then syncing the company folder. Subclasses change the execution
 * environment by overriding isMySQLAlive, updateCompanyServer and the three service methods.
 */
package com.veldeza.common.database;

import com.google.common.io.ByteStreams;
import com.veldeza.common.Backup;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.session.SessionServiceDaoImpl;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseServiceImpl implements DatabaseService {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseServiceImpl.class);

    public DatabaseServiceImpl() {
    }

    @Override
    public Path executeBackup(BackupRequest backupRequest) {

        try {
            final Path res;
            final String appendOperation;
            // With no target, a fresh temp file is overwritten with >. With a target, the dump is
            // appended with >>, so earlier contents stay.
            if (backupRequest.getAppendTo() == null) {
                res = Files.createTempFile("DatabaseServiceImpl_executeBackup_", ".dump");
                appendOperation = " > ";
            } else {
                res = backupRequest.getAppendTo();
                appendOperation = " >> ";
            }

            this.isMySQLAlive(backupRequest.getHost());

            // The redirect is done by the shell, so executeCommand gets no stream and only logs
            // whatever reaches stdout; the target path is quoted like the other fragments.
            String[] backupCommands = {"sh", "-c",
                CommonUtils.getMySqlDumpCommand() + " " + backupRequest.toCommandArray().stream().collect(Collectors.joining(" ")) + appendOperation + quote(res.toAbsolutePath().toString())};

            executeCommand(backupCommands, Optional.empty());

            return res;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }

    @Override
    public void executeDropDatabase(DropDatabaseRequest dropDatabaseRequest) {

        this.isMySQLAlive(dropDatabaseRequest.getHost());

        // The drop statement is piped into the locally configured mysql binary.
        String[] backupCommands = {"sh", "-c",
            dropDatabaseRequest.getDropCommand(CommonUtils.getMySqlCommand())};

        executeCommand(backupCommands, Optional.empty());

    }

    @Override
    public void createCompanyDatabaseFromBackup(RestoreBackupRequest restoreBackupRequest) {

        this.isMySQLAlive(restoreBackupRequest.getHost());

        // The database must exist before the second command pipes the dump into a client connected
        // to it.
        String createCommand = restoreBackupRequest.getCreateCommand(CommonUtils.getMySqlCommand());

        String[] commands = {"sh", "-c", createCommand};

        executeCommand(commands, Optional.empty());
        logger.debug("Starting creation from dump");
        String dumpFile = restoreBackupRequest.getDumpFile().toAbsolutePath().toString();
        String mysqlCommand = restoreBackupRequest.getMysqlCommand(CommonUtils.getMySqlCommand());

        // cat streams the dump through the shell pipe into a mysql client already bound to the
        // target database.
        String[] commands2 = {"sh", "-c", "cat " + quote(dumpFile) + "|" + mysqlCommand};

        executeCommand(commands2, Optional.empty());

    }

    /**
     * Same single-quote escaping as the request classes: a'b becomes 'a'\''b'.
     */
    private static String quote(String value) {
        return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
    }

    /**
     * Passes the array straight to Runtime.exec, with no shell, so callers supply sh -c
     * themselves. When a stream is given, stdout is copied into it; otherwise stdout lines are
     * logged. After that, stderr is read to the end and checked, then the exit code. Every
     * RuntimeException raised inside is rewrapped with the masked command, so the original text
     * survives as the cause's message, which the Docker subclass's isMySQLAlive relies on.
     */
    protected void executeCommand(String[] commands, Optional<OutputStream> pathFileRedirectStdout) {
        // mask passwords before the command is logged
        String safeCommandString = String.join(" ", commands);
        // Only the logged string is masked; the array given to exec keeps the real values. For
        // example, " -p'secret' -u'u'" is logged as " -p**** -u'u'".
        safeCommandString = safeCommandString.replaceAll("--password=.* ", "--password=**** ");
        safeCommandString = safeCommandString.replaceAll(" -p.*? ", " -p**** ");
        safeCommandString = safeCommandString.replaceAll(" -p'.*?' ", " -p'****' ");

        try {

            final Process runtimeProcess = Runtime.getRuntime().exec(commands);

            BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));

            logger.info("executing {}", safeCommandString);

            // try-with-resources closes the caller's stream here, so callers cannot keep writing
            // to it afterwards.
            if (pathFileRedirectStdout.isPresent()) {
                try (InputStream is = runtimeProcess.getInputStream();
                     OutputStream os = pathFileRedirectStdout.get()) {
                    ByteStreams.copy(is, os);
                }
            } else {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
                String s = null;
                while ((s = stdInput.readLine()) != null) {
                    logger.info("stdOut: {}", s);
                }
            }

            String s = null;
            String errorTxt = "";

            // stderr is read only after stdout has ended.
            while ((s = stdError.readLine()) != null) {
                logger.info("stdErr: {}", s);
                // Lines containing Warning are logged but not counted as errors.
                if (!s.contains("Warning")) {
                    errorTxt += s + "\n";
                }
            }
            // Any other stderr output fails the command before the exit code is checked.
            if (!errorTxt.equals("")) {
                throw new RuntimeException(errorTxt);
            }

            // Blocks until the process exits; a nonzero code fails even when stderr was silent.
            int processComplete = runtimeProcess.waitFor();

            logger.info("backupCommand: {}", safeCommandString);

            if (processComplete != 0) {
                String errorString = "command [" + safeCommandString + "] exited with " + processComplete + ". Check previous logs for more informations";
                throw new RuntimeException(errorString);
            }
        } catch (InterruptedException e) {
            final String errorString = "Unexpected InterruptedException during command [" + safeCommandString + "]";
            throw new RuntimeException(errorString, e);
        } catch (IOException e) {
            final String errorString = "IOException during command [" + safeCommandString + "]";
            throw new UncheckedIOException(errorString, e);
        } catch (RuntimeException e) {
            // Also catches the two exceptions thrown above and wraps them again, adding the masked
            // command to the message.
            final String errorString = "Unexpected exception during command [" + safeCommandString + "]";
            throw new RuntimeException(errorString, e);
        }

    }

    /**
     * Delegates to Backup; the Docker subclass overrides this to probe from a container.
     */
    protected void isMySQLAlive(String host) {
        Backup.isMySQLAlive(host);
    }

    public void moveCompany(SessionServiceDaoImpl sessionService, Company company, Server sserver, Server dserver, MasterRWBaseDao masterRWBaseDao) {
        logger.info("Start moving company {} from {} to {}", new Object[]{company.getId(), sserver.getHostname(), dserver.getHostname()});
        // The name comes from the id and is the same on both servers; for example, id 42 gives
        // sr_company_42.
        String companyDatabase = "sr_company_" + company.getId();
        try {
            // The handshake that the file sync needs runs before anything moves.
            if (!CompanyDataRepositorySupplier.isRemote(company.getSetting())) {
                try {
                    Backup.hostsCheckHandShake(sserver.getIp(), dserver.getIp());
                } catch (RuntimeException re) {
                    throw new RuntimeException("Server " + sserver.getIp() + " cannot handshake with " + dserver.getIp() + ": try to check if ssh public key of the first one is installed into second one", re);
                }
            }
            logger.info("Before moving database");
            moveDatabase(sserver, companyDatabase, dserver, companyDatabase);
            logger.info("After moving database");

            logger.info("Before update company.db_sr_company");
            // Runs only after moveDatabase returns, so the record is repointed only once the data
            // sits on dserver and the source copy is dropped.
            updateCompanyServer(company, dserver, masterRWBaseDao);
            logger.info("After update company.db_sr_company");

            logger.info("Before session invalidation");
            // Sessions are invalidated only after the company record points at dserver.
            sessionService.invalidateAllSessionsForCompany(company);
            logger.info("After session invalidation");

            if (!CompanyDataRepositorySupplier.isRemote(company.getSetting())) {
                logger.info("Before syncCompanyRootFolder");
                Backup.syncCompanyRootFolder(company, sserver.getIp(), dserver.getIp());
                logger.info("After syncCompanyRootFolder");
            }
        } catch (RuntimeException re) {
            // The exception is the extra last array element, so SLF4J logs its stack trace instead
            // of filling a placeholder.
            logger.error("Move company {} from {} to {} failed", new Object[]{company.getId(), sserver.getHostname(), dserver.getHostname(), re});
            throw re;
        }
    }

    protected void updateCompanyServer(Company company, Server dserver, MasterRWBaseDao masterRWBaseDao) {
        Backup.updateCompanyServer(company, dserver, masterRWBaseDao);
    }

    /**
     * Connects by hostname on both servers. Each step throws on failure, so the source database is
     * dropped only when the create and the import both returned normally.
     */
    public void moveDatabase(Server sserver, String sdatabase, Server dserver, String ddatabase) {

        logger.info("moveDatabase from {}:{} to {}:{}", new Object[]{sserver.getHostname(), sdatabase, dserver.getHostname(), ddatabase});

        // Checks both ends before any dump file is written.
        this.isMySQLAlive(sserver.getHostname());
        this.isMySQLAlive(dserver.getHostname());

        BackupRequest backupRequest = new BackupRequest(sserver.getHostname(), sserver.getDb_username(), sserver.getDb_password(), sdatabase);
        Path result = this.executeBackup(backupRequest);
        try {
            RestoreBackupRequest restoreBackupRequest = new RestoreBackupRequest(dserver.getHostname(), dserver.getDb_username(), dserver.getDb_password(), ddatabase, result);
            createCompanyDatabaseFromBackup(restoreBackupRequest);

            DropDatabaseRequest dropDatabaseRequest = new DropDatabaseRequest(sserver.getHostname(), sserver.getDb_username(), sserver.getDb_password(), sdatabase);
            this.executeDropDatabase(dropDatabaseRequest);
        } finally {
            try {
                // Runs whether the restore succeeded or not; a failed delete is only logged, so it
                // cannot replace an exception already thrown.
                Files.delete(result);
            } catch (IOException ioe) {
                logger.error("error while deleting temp backup file {}", result, ioe);
            }
        }

    }
}
