/*
 * Declares server lookups by id, by status with hostname and roles, and by status with roles. It
 * also declares reads and writes of each server's QM and RS command values and a count of active
 * servers for the given roles.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Server;

import java.util.List;

public interface ServerDao {
    Server getById(Long id);

    String getStatusById(Long id);

    Server getByStatusAndHostname(String status, String hostname, List<String> roles);

    List<Server> getByStatusAndRoles(String status, List<String> roles);

    String getQmCommand(Server server);

    String getRsCommand(Server server);

    void updateQmCommand(Server server, String command);

    void updateRsCommand(Server server, String command);

    int countActiveServerByRole(String... roles);
}
