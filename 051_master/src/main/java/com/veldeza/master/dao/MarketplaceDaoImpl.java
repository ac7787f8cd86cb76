/*
 * Reads sr_master.marketplace through the injected MasterBaseDao in read-only transactions. Single
 * lookups bind the id or the code as a named parameter. The two list methods run the same filter
 * and differ only in the whitespace of their SQL.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Marketplace;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class MarketplaceDaoImpl implements MarketplaceDao {

    @Autowired
    @Qualifier("sr_master_baseDao")
    protected MasterBaseDao dbDao;

    @Override
    public Marketplace getById(Long id) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", id);

        return dbDao
                .getQueryItem(
                        "select * from sr_master.marketplace where id=:id",
                        Marketplace.class, params);
    }

    @Override
    public Marketplace getByCode(String code) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("code", code);

        return dbDao
                .getQueryItem(
                        "select * from sr_master.marketplace where code=:code",
                        Marketplace.class, params);
    }

    @Override
    public List<Marketplace> getMarketplaceForBestPrice()
    {
        // Keeps multi_seller marketplaces, except the one coded 'Custom', that have at least one
        // active channel. Because EXISTS only tests whether a channel is present, each marketplace
        // appears once: one with three active channels gives one row, and one whose channels are
        // all inactive gives none.
        List<Marketplace> ms = dbDao.getQueryItems(
                        " select *  from sr_master.marketplace " +
                        " where code<>'Custom' " +
                        "   and marketplace_type='multi_seller' " +
                        "   and exists ( " +
                        "   select 1 " +
                        "    from sr_master.channel " +
                        "    where channel.status = 'active' " +
                        "      and channel.marketplace = marketplace.id " +
                        " )"
                , Marketplace.class);

        return ms;
    }

    @Override
    public List<Marketplace> getMarketplaceForInventoryPartialAlignment()
    {
        // Uses the same criteria as getMarketplaceForBestPrice, so today both lists hold the same
        // marketplaces. The SQL is duplicated, however, and editing one query leaves the other
        // unchanged.
        List<Marketplace> ms = dbDao.getQueryItems(
                "  select *  from sr_master.marketplace " +
                    " where code<>'Custom' " +
                    "   and marketplace_type='multi_seller' " +
                    "  and exists ( " +
                    "    select 1 " +
                    "     from sr_master.channel " +
                    "     where channel.status = 'active' " +
                    "       and channel.marketplace = marketplace.id " +
                    "  ) "
                , Marketplace.class);

        return ms;
    }


}
