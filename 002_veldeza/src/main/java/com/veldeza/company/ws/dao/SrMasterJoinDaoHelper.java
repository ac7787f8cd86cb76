/*
 * Loads rows from the sr_master schema (channels, marketplaces, credentials, loc rates, companies)
 * through a master DAO and wraps them in TableJoiner, keyed by id, so rows read from a company
 * schema can be matched to them in memory. Some loaders first collect distinct foreign ids from
 * the company shop table through a passed CompanyBaseDao, then fetch only those rows. Id-list
 * loaders return an empty joiner without querying when the list is empty. A joiner can also render
 * its rows as an inline UNION of constant selects for use inside other SQL.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Marketplace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class SrMasterJoinDaoHelper {

    /**
     * Master DAO every sr_master query here goes through; set once by the constructor.
     */
    private MasterBaseDao masterBaseDao_ro;

    /**
     * Holds a list of entities in a map keyed by their id, so that a join with another
     * table can be performed in memory through getById.
     * It can also build a UNION of constant selects from the held entities, usable as
     * an inline table in sql.
     *
     * @param <T>
     */
    public static class TableJoiner<T> {
        /**
         * Built by Collectors.toMap, which gives no order guarantee, so generate's row order and
         * getIds' order need not follow the input list.
         */
        private Map<Long, T> itemsById;

        public class UnionBuilder{
            /**
             * LinkedHashMap keeps columns in the order with was first called for each name;
             * calling with again for a name replaces its mapper but keeps its position.
             */
            private final Map<String, Function<T, Object>> mappers = new LinkedHashMap<>();
            public TableJoiner<T>.UnionBuilder with(String name, Function<T, Object> f) {
                mappers.put(name, f);
                return this;
            }

            /**
             * Each held entity becomes one "select value name, ... from dual" row joined by UNION;
             * strings are wrapped in single quotes with inner backslashes and single quotes
             * escaped, other values are written by toString, so null becomes the word null.
             */
            public String generate() {
                // Example: mappers id and name on an entity with id 3 and name O'Hare give "select
                // 3 id,'O''Hare' name from dual".
                Function<T, String> mapper = ch -> {
                    String res = "select ";
                    res += mappers.entrySet().stream().map( e-> {
                        Object value = e.getValue().apply(ch);
                        if(value instanceof String) {
                            return "'"+((String) value).replace("\\", "\\\\").replace("'", "''")+"' "+e.getKey();
                        } else {
                            return value+" "+e.getKey();
                        }
                    }).collect(Collectors.joining(","));
                    return res + " from dual";
                };
                // With no held entities this yields " () ".
                return " ("+itemsById.values().stream().map(mapper).collect(Collectors.joining(" UNION "))+") ";
            }
        }

        public TableJoiner(List<T> items, Function<T, Long> toId) {
            // Collectors.toMap throws IllegalStateException when two items share an id.
            this.itemsById = items.stream().collect(Collectors.toMap(toId, Function.identity()));
        }

        public TableJoiner<T>.UnionBuilder unionBuilder() {
            return new UnionBuilder();
        }


        public T getById(Long id) {
            // if foreign id doesn't match it's correct to not meet any object
            return itemsById.get(id);
        }
        /**
         * Converting to long lets Integer or other numeric foreign keys match the Long keys; a
         * null id throws NullPointerException here.
         */
        public T getById(Number id) {
            // if foreign id doesn't match it's correct to not meet any object
            return itemsById.get(id.longValue());
        }

        /**
         * Returns a new list, so changes by the caller do not touch the map.
         */
        public List<Long> getIds() {
            return new ArrayList<>(itemsById.keySet());
        }
    }

    public SrMasterJoinDaoHelper(MasterBaseDao masterBaseDao) {
        this.masterBaseDao_ro = masterBaseDao;
    }

    public TableJoiner<Channel> getChannelsJoinByChannels(List<Long> channels) {
        if(channels.isEmpty()){
            // returning sql with no element is not allowed
            return new TableJoiner<>(Arrays.asList(), Channel::getId);
        }
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("channels", channels);
        // Ids with no channel row are simply absent from the joiner.
        List<Channel> listChannel = masterBaseDao_ro.getQueryItems(
                "select * from sr_master.channel where channel.id in (:channels)", Channel.class, args);
        return new TableJoiner<>(listChannel, Channel::getId);
    }

    /**
     * currency_out is matched with LIKE, so SQL wildcards in it widen the match; all matching
     * rates are loaded, with no empty guard.
     */
    public TableJoiner<Loc_rate> getLocRateJoinByCurrencyOut(CompanyBaseDao companyBaseDAO, String currency_out) {
        MapSqlParameterSource args  = new MapSqlParameterSource();
        args.addValue("currency_out", currency_out);
        List<Loc_rate> loc_rates = masterBaseDao_ro.getQueryItems( "" +
                "select loc_rate.* from sr_master.loc_rate " +
                "where currency_out like :currency_out", Loc_rate.class, args);
        return new TableJoiner<>(loc_rates, Loc_rate::getId);
    }


    public TableJoiner<Marketplace> getMarketplaceJoinByChannels(List<Long> channels) {
        if(channels.isEmpty()){
            // returning sql with no element is not allowed
            return new TableJoiner<>(Arrays.asList(), Marketplace::getId);
        }
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("channels", channels);
        List<Marketplace> listMarketplace = masterBaseDao_ro.getQueryItems(
                "select marketplace.* from sr_master.marketplace where id in (select marketplace from sr_master.channel where channel.id in (:channels))", Marketplace.class, args);
        return new TableJoiner<>(listMarketplace, Marketplace::getId);
    }

    public TableJoiner<Credential> getCredentialJoinByCredentials(List<Long> credentials) {
        if(credentials.isEmpty()){
            // returning sql with no element is not allowed
            return new TableJoiner<>(Arrays.asList(), EntityBase::getId);
        }

        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("credentials", credentials);

        List<Credential> listCredential = masterBaseDao_ro.getQueryItems(
                "select * from sr_master.credential where id in (:credentials)", Credential.class, args);

        return new TableJoiner<>(listCredential, EntityBase::getId);
    }

    /**
     * Loads every marketplace, unfiltered.
     */
    public TableJoiner<Marketplace> getMarketplaceJoin() {
        MapSqlParameterSource args = new MapSqlParameterSource();
        List<Marketplace> listMarketplace = masterBaseDao_ro.getQueryItems(
                "select marketplace.* from sr_master.marketplace ", Marketplace.class, args);
        return new TableJoiner<>(listMarketplace, Marketplace::getId);
    }

    /**
     * Takes the distinct credential ids from the company shop table and loads their credentials;
     * no shops gives an empty joiner via the empty-list guard.
     */
    public TableJoiner<Credential> getCredentialJoinByShop(CompanyBaseDao companyBaseDAO) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        List<Long> list = companyBaseDAO
                .getQueryLongItems("select distinct credential from shop", args);
        return getCredentialJoinByCredentials(list);
    }


    /**
     * Same as above, limited to shops whose used_for equals the given value.
     */
    public TableJoiner<Credential> getCredentialJoinByShop(CompanyBaseDao companyBaseDAO, String used_for) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("used_for", used_for);
        List<Long> list = companyBaseDAO
                .getQueryLongItems("select distinct credential from shop where used_for = :used_for", args);
        return getCredentialJoinByCredentials(list);
    }

    /**
     * Same pattern for channels: distinct shop channel ids, then the channel loader with its empty
     * guard.
     */
    public TableJoiner<Channel> getChannelJoinByShop(CompanyBaseDao companyBaseDAO) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        List<Long> list = companyBaseDAO
                .getQueryLongItems("select distinct channel from shop", args);
        return getChannelsJoinByChannels(list);
    }

    public TableJoiner<Channel> getChannelJoinByShop(CompanyBaseDao companyBaseDAO, String used_for) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("used_for", used_for);
        List<Long> list = companyBaseDAO
                .getQueryLongItems("select distinct channel from shop where used_for = :used_for", args);
        return getChannelsJoinByChannels(list);
    }

    /**
     * A null company gives an empty joiner; otherwise the company is read again from sr_master by
     * its id, giving at most one entry.
     */
    public TableJoiner<Company> getCompanyJoin(Company company) {
        if(company == null){
            return new TableJoiner<>(Arrays.asList(), Company::getId);
        }
        MapSqlParameterSource args  = new MapSqlParameterSource();
        args.addValue("id", company.getId());

        List<Company> list = masterBaseDao_ro
                .getQueryItems("select * from sr_master.company where id = :id",
                        Company.class, args);
        return new TableJoiner<>(list, Company::getId);
    }
}
