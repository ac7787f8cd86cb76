/*
 * Holds filter criteria for a marketplace lookup, set through chained with-methods that return
 * this and read back through the getters. List criteria default to immutable empty lists and
 * serverId defaults to null. withIds accepts only a List, whereas the company query accepts any
 * Collection.
 */
package com.veldeza.master.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MarketplaceQuery {

    private Long serverId;
    private List<String> status = Collections.emptyList();
    private List<Long> ids = Collections.emptyList();
    private List<Long> idsToExclude = Collections.emptyList();

    public MarketplaceQuery withServerId (Long _serverId)
    {
        serverId = _serverId;
        return this;
    }

    public MarketplaceQuery withStatus (String... _status)
    {
        // The varargs array is wrapped without a copy, so the list is fixed-size and changes made
        // to a passed array show through it.
        status = Arrays.asList( _status );
        return this;
    }

    public MarketplaceQuery withIds (List<Long> listIds)
    {
        // Copies the list so that later changes by the caller do not affect the query; a null
        // argument throws NullPointerException.
        ids = new ArrayList<>(listIds);
        return this;
    }

    public MarketplaceQuery withoutIds (List<Long> listIds)
    {
        // Copied like the ids, so the exclusion list stays independent of the caller's list, and
        // null throws NullPointerException.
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
