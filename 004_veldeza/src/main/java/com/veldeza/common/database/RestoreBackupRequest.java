/*
 * Carries the destination server's credentials, the database name and the dump file path for a
 * restore. It renders the create-database command and the mysql client line that the dump is piped
 * into.
 */
package com.veldeza.common.database;

import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;

public class RestoreBackupRequest {

    private final String host;
    private final String username;
    private final String password;
    private final String database;
    private final Path dumpFile;

    /**
     * The dump path is kept as given; callers resolve it to an absolute path before building shell
     * commands.
     */
    public RestoreBackupRequest(String host, String username, String password, String database, Path dumpFile) {
        this.host = host;
        this.username = StringUtils.replace(username, "'", "'\\''");
        this.password = StringUtils.replace(password, "'", "'\\''");
        this.database = database;
        this.dumpFile = dumpFile;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }

    public Path getDumpFile() {
        return dumpFile;
    }

    /**
     * if not exists lets the create step succeed when the database is already there. For example,
     * database d and host h give echo 'create database if not exists d'|mysql --connect-timeout=2
     * -h'h' ...
     */
    public String getCreateCommand(String mySqlCommand) {
        return "echo " + quote("create database if not exists " + this.getDatabase()) + "|" + mySqlCommand + " --connect-timeout=2 -h" + quote(this.getHost()) + " -p'" + this.getPassword() + "' -u'" + this.getUsername() + "'";
    }

    /**
     * The database is the last argument, so the dump's statements run against it.
     */
    public String getMysqlCommand(String mySqlCommand) {
        return mySqlCommand + " --connect-timeout=2 -h" + quote(this.getHost()) + " -p'" + this.getPassword() + "' -u'" + this.getUsername() + "' " + quote(this.getDatabase());

    }

    private static String quote(String value) {
        return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
    }

}
