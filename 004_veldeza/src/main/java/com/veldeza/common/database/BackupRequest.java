/*
 * Collects connection settings, extra options, an optional row filter, a table list and an
 * optional target file for one mysqldump run, and renders them as shell-quoted argument fragments.
 * Callers chain withOption, withWhere, withTables and appendTo, then a DatabaseService joins
 * toCommandArray with spaces inside an sh -c string. Because of that, every fragment must already
 * be quoted for the shell.
 */
package com.veldeza.common.database;

import com.google.common.base.Strings;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * DTO to handle parameters for a mysql backup.
 */
public class BackupRequest {

    private final String host;
    private final String username;
    private final String password;
    private final String database;
    private final List<String> options = new ArrayList<>();
    private String where = null;
    private final List<String> tables = new ArrayList<>();
    private Path appendTo = null;

    public BackupRequest(String host, String username, String password, String database) {
        this.host = host;
        // Username and password are escaped up front so they can sit between single quotes in
        // toCommandArray, where they are wrapped without calling quote again; a'b is stored as
        // a'\''b.
        this.username = StringUtils.replace(username, "'", "'\\''");
        this.password = StringUtils.replace(password, "'", "'\\''");
        this.database = database;
    }

    /**
     * Reads host, credentials and the company's database name from the two model objects and
     * delegates to the main constructor.
     */
    public BackupRequest(Server sserver, Company company) {
        this(sserver.getIp(), sserver.getDb_username(), sserver.getDb_password(), company.getDb_sr_company());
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

    public Path getAppendTo() {
        return appendTo;
    }

    public BackupRequest withOption(String opt) {
        this.options.add(opt);
        return this;
    }

    /**
     * Fragments come out in a fixed order: host, user, optional password, extra options, optional
     * --where, database, optional --tables. For example, host db1, user u, a blank password and
     * database x give -h'db1', -u'u', 'x'.
     */
    public List<String> toCommandArray() {
        List<String> res = new ArrayList<>();
        res.add("-h" + quote(this.getHost()));
        res.add("-u'" + this.getUsername() + "'");
        // A blank password drops the -p fragment entirely rather than emitting -p''.
        if (StringUtils.isNotBlank(this.getPassword())) {
            res.add("-p'" + this.getPassword() + "'");
        }
        res.addAll(options);
        if (where != null) {
            res.add("--where " + quote(where));
        }
        res.add(quote(this.getDatabase()));
        if (tables.size() > 0) {
            res.add("--tables " + tables.stream().map(BackupRequest::quote).collect(Collectors.joining(" ")));
        }
        return res;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so a'b becomes 'a'\''b'.
     */
    private static String quote(String value) {
        return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
    }

    public BackupRequest withWhere(String _where) {
        // A null or empty filter clears any earlier one, so no --where fragment is produced.
        if (Strings.isNullOrEmpty(_where)) {
            this.where = null;
        } else {
            this.where = _where;
        }
        return this;
    }

    public BackupRequest withTables(List<String> _tables) {
        // Replaces the list rather than extending it; null leaves it empty, which omits --tables.
        this.tables.clear();
        if (_tables != null) {
            this.tables.addAll(_tables);
        }
        return this;
    }

    public BackupRequest appendTo(Path path) {
        this.appendTo = path;
        return this;
    }
}
