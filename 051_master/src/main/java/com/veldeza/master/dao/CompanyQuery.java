/*
 * Holds filter criteria for a company lookup, set through chained with-methods that each return
 * the same instance and read back through the getters. The list criteria start as immutable empty
 * lists, so an unset filter reads as an empty list rather than null, while serverId stays null
 * until it is set.
 */
package com.veldeza.master.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompanyQuery {

    private Long serverId;
    private List<String> status = Collections.emptyList();
    private List<Long> ids = Collections.emptyList();
    private List<Long> idsToExclude = Collections.emptyList();

    public CompanyQuery withServerId (Long _serverId)
    {
        serverId = _serverId;
        return this;
    }

    public CompanyQuery withStatus (String... _status)
    {
        // Arrays.asList wraps the varargs array without copying it, so the list is fixed-size, and
        // a call with no arguments gives an empty list.
        status = Arrays.asList( _status );
        return this;
    }

    public CompanyQuery withIds (Collection<? extends Long> listIds)
    {
        // Copies the incoming collection so that later changes to the caller's collection do not
        // reach the query; a null argument makes the ArrayList constructor throw
        // NullPointerException.
        ids = new ArrayList<>(listIds);
        return this;
    }

    public CompanyQuery withoutIds (List<Long> listIds)
    {
        idsToExclude = new ArrayList<>(listIds);
        return this;
    }

    public Long getServerId ()
    {
        return serverId;
    }

    public List<String> getStatus()
    {
        return status;
    }

    public List<Long> getIds ()
    {
        return ids;
    }

    public List<Long> getIdsToExclude ()
    {
        return idsToExclude;
    }
}
