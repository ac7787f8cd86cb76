/*
 * Holds connection settings for one database and renders shell command lines that pipe input into
 * a mysql client; DatabaseService implementations run the result through sh -c.
 */
package com.veldeza.common.database;

import org.apache.commons.lang.StringUtils;

public class DropDatabaseRequest {

    private final String host;
    private final String username;
    private final String password;
    private final String database;

    public DropDatabaseRequest(String host, String username, String password, String database) {
        this.host = host;
        // Escaped so the values can be wrapped in single quotes directly in the rendered commands.
        this.username = StringUtils.replace(username, "'", "'\\''");
        this.password = StringUtils.replace(password, "'", "'\\''");
        this.database = database;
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

    /**
     * For database d, host h, user u, password p and binary mysql, this gives: echo 'drop database
     * d'|mysql --connect-timeout=2 -h'h' -p'p' -u'u'. The name enters the SQL statement unquoted.
     */
    public String getDropCommand(String mySqlCommand) {
        return "echo " + quote("drop database " + this.getDatabase()) + "|" +
            mySqlCommand + " --connect-timeout=2 -h" + quote(this.getHost()) + " -p'" + this.getPassword() + "' -u'" + this.getUsername() + "'";
    }

    /**
     * Names the database as the last argument, so input piped in runs against it.
     */
    public String getMysqlCommand(String mySqlCommand) {
        return mySqlCommand + " --connect-timeout=2 -h" + quote(this.getHost()) + " -p'" + this.getPassword() + "' -u'" + this.getUsername() + "' " + quote(this.getDatabase());

    }

    private static String quote(String value) {
        return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
    }

}
