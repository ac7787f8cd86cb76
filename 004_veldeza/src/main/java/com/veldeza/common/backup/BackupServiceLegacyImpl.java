/*
 * Creates a company database and loads a dump into it by running the mysql client directly as a
 * local process through sh, without docker. The text-dump and handshake methods hand their work to
 * static methods of Backup; the path variant builds a create-database command and a zcat import
 * command and runs them in that order through runCommand.
 */
package com.veldeza.common.backup;

import com.veldeza.common.Backup;
import com.veldeza.common.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupServiceLegacyImpl implements BackupService {
    private static final Logger logger = LoggerFactory.getLogger(BackupServiceLegacyImpl.class);

    @Override
    public void createCompanyDatabaseFromDump(String dump, DatabaseInfo databaseInfo) {
        String dhost = databaseInfo.getHost();
        String dusername = databaseInfo.getUsername();
        String dpassword = databaseInfo.getPassword();
        String ddatabase = databaseInfo.getDatabase();
        // The port is not passed on; Backup receives only host, user, password and database.
        Backup.createCompanyDatabaseFromDump(dump, dhost, dusername, dpassword, ddatabase);
    }

    @Override
    public void hostsCheckHandShake(String shost, String edhost) {
        Backup.hostsCheckHandShake(shost, edhost);

    }

    @Override
    public void createCompanyDatabaseFromDump(Path path, DatabaseInfo databaseInfo) {
        // The alive check uses the host and port as given, since this class does no property
        // mapping.
        Backup.isMySQLAlive(databaseInfo.getHost(),databaseInfo.getPort());
        String ddatabase = databaseInfo.getDatabase();
        // If not exists lets the command pass when the database is already there; a failure throws
        // from runCommand before the import starts.
        String[] commands={"sh", "-c",
                "echo "+shellQuote("create database if not exists "+ddatabase)+"|"+
                        CommonUtils.getMySqlCommand()+" --connect-timeout=2 "+databaseInfo.toMySqlCommandParameter()
        };
        runCommand(commands);

        String dumpFile = path.toAbsolutePath().toString();
        // The path is made absolute and shell-quoted, and the file must be gzip compressed since
        // it is read with zcat; the quoted database name follows the trailing space of the
        // connection parameters.
        String[] backupCommands = {"sh", "-c", "zcat " + shellQuote(dumpFile) + "|" +
                CommonUtils.getMySqlCommand() + " --connect-timeout=2 " + databaseInfo.toMySqlCommandParameter()+ shellQuote(ddatabase)};
        runCommand(backupCommands);
    }

    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public void runCommand(String[] commands) {
        // The greedy pattern hides everything from --password= to the last space of the joined
        // command, not only the password.
        String commandsAsString = String.join(" ", commands).replaceAll("--password=.* ", "--password=**** ");
        if (logger.isDebugEnabled())
            logger.debug("command is : {}", commandsAsString);
        Process runtimeProcess;
        try {
            runtimeProcess = Runtime.getRuntime().exec(commands);
        } catch (IOException ioe) {
            throw new RuntimeException("can't exec command [" + commandsAsString + "] cause IOException", ioe);
        }
        // Stdout is read to its end first, then stderr, then the exit value; stderr lines without
        // Warning are collected and make the command fail even on exit value 0.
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

}
