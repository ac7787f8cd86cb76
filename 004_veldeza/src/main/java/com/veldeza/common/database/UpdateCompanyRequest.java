/*
 * Renders a mysql command that updates a company row in sr_master so it points at a given server
 * id, connecting to an explicit host and port.
 */
package com.veldeza.common.database;

import org.apache.commons.lang.StringUtils;

public class UpdateCompanyRequest {

    private final String host;
    private int port;
    private final String username;
    private final String password;
    private final String database;

    private Long idCompany;
    private Long idServer;

    public UpdateCompanyRequest(String host, String username, String password, Long idCompany, Long idServer) {
        // Defaults to 3306, the standard MySQL port.
        this(host, 3306, username, password, idCompany, idServer);
    }

    public UpdateCompanyRequest(String host, int port, String username, String password, Long idCompany, Long idServer) {
        this.host = host;
        this.port = port;
        this.username = StringUtils.replace(username, "'", "'\\''");
        this.password = StringUtils.replace(password, "'", "'\\''");
        // Fixed to sr_master whatever the caller passes.
        this.database = "sr_master";
        this.idCompany = idCompany;
        this.idServer = idServer;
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
     * The ids are concatenated as they are. For example, idServer 5 and idCompany 42 give echo
     * 'update company set server_sr_company = 5 where id = 42'| followed by the client line, and a
     * null id renders as null.
     */
    public String getUpdateCompanyCommand(String mySqlCommand) {
        return "echo 'update company set server_sr_company = " + this.idServer + " where id = " + this.idCompany + "'|" +
            getMysqlCommand(mySqlCommand);
    }

    public String getMysqlCommand(String mySqlCommand) {
        // Unlike the other request classes, this adds -P with the port, placed before the quoted
        // database name.
        return mySqlCommand + " --connect-timeout=2 -h" + quote(this.getHost()) + " -p'" + this.getPassword() + "' -u'" + this.getUsername() + "' -P" + port + " " + quote(this.getDatabase());

    }

    private static String quote(String value) {
        return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
    }

}
