/*
 * Holds immutable MySQL connection data and renders it as mysql client options, built either
 * directly or from a Server record and a database name.
 */
package com.veldeza.common.backup;

import com.veldeza.common.model.db.master.Server;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseInfo {
    private static final Logger logger= LoggerFactory.getLogger(DatabaseInfo.class);
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String database;

    /**
     * Single quotes in username and password are stored backslash-escaped, so a'b is kept as a\'b;
     * the getters return this escaped form.
     */
    public DatabaseInfo(String host, int port, String username, String password, String database) {
        this.host = host;
        this.port = port;
        this.username = StringUtils.replace(username,"'","\\'");
        this.password = StringUtils.replace(password,"'","\\'");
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

    public int getPort() {
        return port;
    }

    /**
     * Reverses that escaping and shell-quotes each value; the trailing space lets callers append
     * the database name, e.g. -h 'h' --port=3306 --password='pw' -u 'root' followed by a space.
     */
    public String toMySqlCommandParameter() {
        return "-h " + shellQuote(host) + " --port=" + port + " --password=" + shellQuote(unescapeQuotes(password)) + " -u " + shellQuote(unescapeQuotes(username)) + " ";
    }

    private static String unescapeQuotes(String value) {
        return StringUtils.replace(value, "\\'", "'");
    }

    private static String shellQuote(String value) {
        return "'" + StringUtils.replace(String.valueOf(value), "'", "'\\''") + "'";
    }
    /**
     * Values are inserted unquoted, with password and username in their escaped form.
     */
    public String toMySqlCommandParameter_withIndex(int index){
        return "--host"+index+"="+ host +" --password"+index+"=" +
                ""+ password +" --user"+index+"="+ username +" ";
    }
    public static DatabaseInfo from(Server server, String companyDatabase) {
        // 3306 is the fallback if parsing the URL throws or the URL has no port.
        int port = 3306;
        String hostname=server.getIp();
        try {
            URI uri = new URI(server.getDb_url().replace("jdbc:", ""));
            if (uri.getPort() != -1)
                port = uri.getPort();
            if (!"localhost".equals(uri.getHost()))
                hostname=uri.getHost();
        } catch(Exception e){
            logger.warn("error getting DatabaseInfo from {}",server.getDb_url(),e);
        }
        return new DatabaseInfo(hostname, port, server.getDb_username(), server.getDb_password(), companyDatabase);
    }
}
