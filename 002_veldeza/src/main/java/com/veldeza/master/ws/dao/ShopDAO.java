/*
 * Reads and writes shop rows in the company database through companyBaseDAO, and wraps failures in
 * BaseException with a code for each operation. The write methods run under
 * companyTransactionManager, while the reads have no transaction annotation. createFromCredential
 * loads the default shop settings, then calls existsPostSales before each insert and skips
 * channels that already have a post_sales shop for that company and credential. The marketplace
 * area's post_sales_shop_scope decides which channels get a shop. getCompanyActiveShops builds SQL
 * for active shops, then joins channel and credential rows from the master database in memory and
 * drops shops whose credential is missing, not valid, or owned by a company other than the
 * session's.
 */
package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.company.ws.dao.SrMasterJoinDaoHelper;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.view.CredentialView;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

//============================================================================//
//                                                                            //
//  ATTENTION PLEASE... DEFAULT TRANSACTIONAL METHODS ARE EXPECTED TO BE      //
//  ONLY FOR WRITE PART TRANSACTIONS MUST BE SET TO READONLY WHENEVER         //
//  POSSIBLE                                                                  //
//============================================================================//

@Repository
public class ShopDAO {
    private static final Logger logger = LoggerFactory.getLogger(
            ShopDAO.class.getName());
    /**
     * Company database access; getShops and getCompanyActiveShops set pagination on this shared
     * instance before they query through it.
     */
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;
    /**
     * Read-only master database access, used for the channel and credential joins and for the
     * presale credential query.
     */
    @Autowired
    @Qualifier("sr_master_baseDao_ro")
    private MasterBaseDao masterBaseDao_ro;
    @Autowired
    private WebCommonUtils commonUtils;
    @Autowired
    private SettingDAO settingDAO;
    @Autowired
    private ChannelDAO channelDAO;
    /**
     * Supplies the current company id for the ownership check in getCompanyActiveShops and for the
     * presale query.
     */
    @Autowired
    SessionManager session;
    @Autowired
    private CredentialDAO credentialDAO;
    @Autowired
    private MarketplaceDAO marketplaceDAO;

    // WRITABLE DAO
    @Transactional(readOnly = false,
            transactionManager = "companyTransactionManager")
    public Shop update(Long id, Shop shop) throws BaseException {
        return update(id, shop, null);
    }

    /**
     * Passes shop.getId() as the key to updateItem and returns the object updateItem gives back;
     * any exception becomes UPDATE_SHOP_ERROR with the cause kept.
     */
    @Transactional(readOnly = false,
            transactionManager = "companyTransactionManager")
    public Shop update(Long id, Shop shop, List<String> projections)
            throws BaseException {
        try {
            shop = this.companyBaseDAO.updateItem(shop.getId(), shop,
                    Shop.class, projections);
        } catch (Exception e) {
            throw new BaseException("UPDATE_SHOP_ERROR",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }

        return shop;
    }

    /**
     * Removes every shop row tied to the credential in one statement; returns true whenever the
     * statement runs, including when it deletes zero rows.
     */
    @Transactional(readOnly = false,
            transactionManager = "companyTransactionManager")
    public boolean deleteByCredential(Long credentialId) throws BaseException {
        boolean res = false;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("credential", credentialId);
            companyBaseDAO.getNamedJdbcTemplate()
                    .update("DELETE FROM shop WHERE credential = :credential",
                            args);
            res = true;
        } catch (Exception e) {
            throw new BaseException("DELETE_SHOP_BY_CREDENTIAL_ERROR",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }
        return res;
    }

    /**
     * Lists all shops for the credential with no status or company condition; a BaseException
     * keeps its original message and inner exception, and other exceptions keep their localized
     * message.
     */
    public List<Shop> shopsByCredential(Long credentialId)
            throws BaseException {
        List<Shop> shops = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("credential", credentialId);
            shops = companyBaseDAO.getQueryItems(
                    "select * from shop where credential = :credential",
                    Shop.class, args);
        } catch (BaseException e) {
            throw new BaseException("SHOP_GET_LIST_BY_CREDENTIAL_ERROR",
                    "sr_company_ws.error.shop", e.getOriginalMessage(),
                    e.getException());
        } catch (Exception e) {
            throw new BaseException("SHOP_GET_LIST_BY_CREDENTIAL_ERROR",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }
        return shops;
    }

    /**
     * Returns the shop as insertItem gives it back; createFromCredential calls this and does not
     * use the returned value.
     */
    @Transactional(readOnly = false,
            transactionManager = "companyTransactionManager")
    public Shop insert(Shop shop) throws BaseException {
        try {
            shop = this.companyBaseDAO.insertItem(shop, Shop.class);
        } catch (BaseException e) {
            throw new BaseException("SHOP_INSERT_ERROR",
                    "sr_company_ws.error.shop", e.getOriginalMessage(),
                    e.getException());
        } catch (Exception e) {
            throw new BaseException("SHOP_INSERT_ERROR",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }

        return shop;
    }

    // NON-TRANSACTIONAL DAO
    public Shop getShop(Long id) {
        // Runtime exceptions pass through unchanged and checked ones are wrapped in a
        // RuntimeException, so callers such as isOwned need no throws clause.
        Shop shop = null;
        try {
            shop = companyBaseDAO.getItem(id, Shop.class);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException("Error loading shop " + id, e);
        }

        return shop;
    }

    /**
     * Pagination is handed to the shared companyBaseDAO right before getItems; in this class the
     * callers' args name shop columns such as company, channel, credential and used_for.
     */
    public List<Shop> getShops(MapSqlParameterSource args, Pagination pagination)
            throws BaseException {
        List<Shop> shops = null;
        try {
            companyBaseDAO.setPagination(pagination);
            shops = companyBaseDAO.getItems(Shop.class, args);
        } catch (BaseException e) {
            throw new BaseException("SHOP_GET_LIST_ERROR",
                    "sr_company_ws.error.shop", e.getOriginalMessage(),
                    e.getException());
        } catch (Exception e) {
            throw new BaseException("SHOP_GET_LIST_ERROR",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }

        return shops;
    }

    /**
     * Returns false when the shop is missing, and true only when the shop's company equals the
     * account's company.
     */
    public Boolean isOwned(IAccount account, Long id) {
        Boolean ret = false;

        Shop shop = this.getShop(id);
        if (shop != null) {
            if (shop.getCompany().equals(account.getCompany())) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * True when at least one shop matches the account's company, the credential and the channel,
     * whatever its used_for value.
     */
    public Boolean exists(Account account, Credential credential,
            Channel channel) throws BaseException {
        Boolean ret = false;

        Pagination pagination = new Pagination();
        pagination.setLimit(-1);
        pagination.setStart((long) -1);

        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", account.getCompany());
        args.addValue("channel", channel.getId());
        args.addValue("credential", credential.getId());
        List<Shop> shops = getShops(args, pagination);

        if (shops != null && shops.size() > 0) {
            // At least one shop with this credential & channel
            ret = true;
        }

        return ret;
    }

    /**
     * Both object overloads reduce their arguments to ids and end in the Long overload.
     */
    public Boolean existsPostSales(IAccount account, Credential credential,
            Channel channel) throws BaseException {
        return existsPostSales(account.getCompany(), credential.getId(),
                channel.getId());
    }

    public Boolean existsPostSales(Long companyId, Credential credential,
            Channel channel) throws BaseException {
        return existsPostSales(companyId, credential.getId(), channel.getId());
    }

    /**
     * Works like exists but also requires used_for post_sales; createFromCredential runs this
     * check before each insert so that it does not add a second post_sales shop for the same
     * company, credential and channel.
     */
    public Boolean existsPostSales(Long companyId, Long credentialId,
            Long channelId) throws BaseException {
        Boolean ret = false;

        Pagination pagination = new Pagination();
        pagination.setLimit(-1);
        pagination.setStart((long) -1);

        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", companyId);
        args.addValue("channel", channelId);
        args.addValue("credential", credentialId);
        args.addValue("used_for", "post_sales");
        List<Shop> shops = getShops(args, pagination);

        if (shops != null && shops.size() > 0) {
            // At least one shop with this credential & channel & used_for
            ret = true;
        }

        logger.debug("existsPostSales: args=[{}], returns {}", args.getValues(), ret);
        return ret;
    }

    /**
     * Delegates using the account's company id.
     */
    public List<Shop> createFromCredential(IAccount account,
            Marketplace marketplace, Channel channel, Credential credential,
            String shopName) throws BaseException {
        return createFromCredential(account.getCompany(), marketplace, channel,
                credential, shopName);
    }

    /**
     * Builds an active post sales Shop object for a marketplace integration
     * (a.k.a credential).
     * @param companyId the company
     * @param channelId the channel
     * @param credentialId the credential to be mapped as shop
     * @param shopSetting default shop settings
     * @param shopName human friendly shop name
     * @return the ready to insert postsales shop object
     */
    private Shop buildPostSalesShop(Long companyId, Long channelId,
            Long credentialId, ObjectNode shopSetting, String shopName) {
        Shop shop = new Shop();
        shop.setCompany(companyId);
        shop.setChannel(channelId);
        shop.setCredential(credentialId);
        shop.setStatus("active");
        shop.setName(shopName);
        shop.setDescription("");
        // The settings JSON is turned into text here, so in one_for_one every channel's shop built
        // from the same shopSetting node gets the same text.
        shop.setSetting(shopSetting.toString());
        shop.setProduct_template("");
        shop.setListing_template("");
        shop.setOrder_template("");
        shop.setUsed_for("post_sales");
        shop.setCreated(new Date());
        shop.setModified(new Date());
        return shop;
    }

    /**
     * What gets created depends on the channel's marketplace area. An empty area gives one shop on
     * the credential's own channel, named shopName. Otherwise the area's scope gives either one
     * shop on that channel, named after the channel, or one shop for each channel of the
     * marketplace in that area.
     */
    public List<Shop> createFromCredential(Long companyId,
            Marketplace marketplace, Channel channel, Credential credential,
            String shopName) throws BaseException {
        List<Shop> shops = null;
        try {
            // A null marketplace area fails at the equals check below and is reported as
            // UNABLE_TO_CREATE_SHOP.
            String channelArea = channel.getMarketplace_area();

            // Load the default shop settings from the shop meta template
            Setting defaultSetting = settingDAO.getSetting("shop", "meta_template");
            // Starts empty, so when there is no meta template the shop setting is stored as {}.
            ObjectNode shopSetting = JsonNodeFactory.instance.objectNode();
            if (defaultSetting != null) {
                JsonNode defaultSettingValues = commonUtils
                        .getDefaultSettingValues(
                                defaultSetting.getSetting().get("children"));
                // The Yatego override is applied only when the meta template exists, since it
                // rebuilds the template's default values with that one key set.
                if (marketplace.getCode().equals("Yatego")) {
                    // Yatego shops start with order download disabled
                    ObjectMapper mapper = new ObjectMapper();
                    // convertValue turns the Java false into a JSON boolean node, ready to be
                    // passed to setSettingValue.
                    JsonNode value = mapper.convertValue(false, JsonNode.class);
                    defaultSettingValues = commonUtils.setSettingValue(defaultSetting.getSetting().get("children"),
                            "shop-post-sales-general-download-orders", value);
                }
                // The defaults end up under a top-level key, as {"shop": {...}}.
                shopSetting.set("shop", defaultSettingValues);
            }

            logger.debug("Shop defaults settings: {}", shopSetting);

            if (channelArea.equals("")) {
                // No channel area on the marketplace integration:
                // create the default shop on the integration's own channel
                if (!existsPostSales(companyId, credential, channel)) {
                    Shop shop = buildPostSalesShop(companyId, channel.getId(),
                            credential.getId(), shopSetting, shopName);
                    this.insert(shop);
                }
            } else {
                // The channel has a marketplace area: its post_sales_shop_scope
                // decides which shops are created
                ArrayNode areas = marketplace.getAreas();
                logger.debug("Areas: {}", areas);

                String postSalesShopScope = "";
                // If several areas match, the last one wins; if none matches, the scope stays
                // empty, neither branch below runs, and no shop is created.
                for (JsonNode area : areas) {
                    if (area.get("code").asText().equals(channel.getMarketplace_area())) {
                        postSalesShopScope = area.get("post_sales_shop_scope").asText();
                    }
                }

                logger.debug("postSalesShopScope: {}", postSalesShopScope);

                // one_for_all creates a single shop on the credential's channel, named after the
                // channel rather than shopName.
                if (postSalesShopScope.equals("one_for_all")) {
                    if (!existsPostSales(companyId, credential, channel)) {
                        Shop shop = buildPostSalesShop(companyId, channel.getId(),
                                credential.getId(), shopSetting, channel.getName());
                        this.insert(shop);
                    }
                } else if (postSalesShopScope.equals("one_for_one")) {
                    // one_for_one checks each channel of this marketplace and area separately, so
                    // a repeated call only fills in the channels that still have no post_sales
                    // shop.
                    List<Channel> channels = channelDAO.getChannelsByMarketplaceIdAndArea(
                            marketplace.getId(),
                            channel.getMarketplace_area());

                    logger.debug("For marketplace {} and area {} found {} channels", marketplace.getId(), channel.getMarketplace_area(), channels.size());

                    for (Channel achannel : channels) {
                        if (!existsPostSales(companyId, credential, achannel)) {
                            Shop shop = buildPostSalesShop(companyId,
                                    achannel.getId(), credential.getId(),
                                    shopSetting, achannel.getName());
                            this.insert(shop);
                        }
                    }
                }
            }
        } catch (BaseException e) {
            // A BaseException from insert or existsPostSales is rethrown unchanged so that its own
            // error code is kept.
            throw e;
        } catch (Exception e) {
            throw new BaseException("UNABLE_TO_CREATE_SHOP",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }

        return shops;
    }

    /**
     * The marketplace filter keeps the shops whose credential has that marketplace, read from
     * credential by a subquery.
     */
    public List<Map<String, Object>> getCompanyActiveShops(Pagination pagination,
            List<String> projections) throws BaseException {
        List<Map<String, Object>> shops = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            // Pagination is set on companyBaseDAO before getQueryOrder and getQueryLimit are
            // called on it below; a null pagination fails at getQueryFilterByName and is reported
            // as SHOP_GET_ACTIVE_LIST.
            companyBaseDAO.setPagination(pagination);

            String query = " SELECT ";

            if (projections != null && !projections.isEmpty()) {
                // Projections are joined into the SQL text, so each must be a column name,
                // optionally qualified by its table.
                for (String projection : projections) {
                    // Accepts forms such as name, shop.name, shop.* or *, and rejects shop.name AS
                    // x or count(*); the projections must include channel and credential, because
                    // the joins below read both from every row.
                    if (projection == null || !projection.matches("([A-Za-z_][A-Za-z0-9_]*\\.)?([A-Za-z_][A-Za-z0-9_]*|\\*)")) {
                        throw new IllegalArgumentException("Invalid projection: " + projection);
                    }
                }
                query += String.join(",", projections);
            } else {
                query += "shop.*";
            }

            query += " FROM shop";

            List<String> conditions = new ArrayList<>();
            // Always return only active shops
            conditions.add("shop.status = :shop_status");
            args.addValue("shop_status", "active");

            // Optional filter for marketplaces
            Filter typeFilter = pagination.getQueryFilterByName("marketplace");
            if (typeFilter != null) {
                conditions.add("shop.credential IN (SELECT credential.id FROM sr_master.credential WHERE credential.marketplace = :marketplace_filter)");
                // The filter value is bound as its toString text.
                args.addValue("marketplace_filter", typeFilter.getValue().toString());
            }

            // Add others just like in general list
            List<String> exclusions = new ArrayList<>();
            // marketplace is passed to addQueryFilters as an exclusion, since the subquery
            // condition above already handles it.
            exclusions.add("marketplace");
            String composed = commonUtils.addQueryFilters(pagination, args,
                    exclusions);
            if (!composed.equals("")) {
                conditions.add(composed);
            }

            if (pagination != null && pagination.getQuery() != null && !pagination
                    .getQuery().equals("")) {
                // Bound only when there is query text; for example, a query of abc is bound as
                // %abc%.
                args.addValue("search", "%" + pagination.getQuery() + "%");
            }

            // The list always holds the status condition, so the WHERE clause is always added.
            if (conditions.size() > 0) {
                query += " WHERE " + String.join(" AND ", conditions);
            }

            logger.debug("Query: {}", query);

            query += companyBaseDAO.getQueryOrder(" ORDER BY shop.name ASC ");

            query += companyBaseDAO.getQueryLimit();

            shops = companyBaseDAO.getNamedJdbcTemplate()
                    .queryForList(query, args);

            // Preload the channels and credentials referenced by the shops
            List<Long> channels = shops.stream()
                    .map((row) -> row.get("channel"))
                    .map((channel) -> Number.class.cast(channel))
                    .map((n) -> n.longValue())
                    .distinct()
                    .collect(Collectors.toList());

            // Both id lists are de-duplicated first; for example, channel values 3, 3, 5 become
            // [3, 5] before the helper loads the matching master rows.
            SrMasterJoinDaoHelper.TableJoiner<Channel> channelsJoin = new SrMasterJoinDaoHelper(
                    masterBaseDao_ro).getChannelsJoinByChannels(channels);
            SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = new SrMasterJoinDaoHelper(
                    masterBaseDao_ro).getCredentialJoinByCredentials(shops.stream()
                            .map((row) -> row.get("credential"))
                            .map((credential) -> Number.class.cast(credential))
                            .map((n) -> n.longValue())
                            .distinct()
                            .collect(Collectors.toList()));

            // Join channel and credential data in memory
            shops = shops.stream()
                    .filter((shop) -> {
                        /*
                        We want to filter based on two conditions:
                        - only valid credentials;
                        - only credentials from the current company.

                        So, the idea is to filter based on the joined Credential object.
                        */
                        Number credential_id = Number.class.cast(shop
                                .get("credential"));
                        // Shops without a joined credential are dropped here, and the map step
                        // relies on that when it calls credential.getEmail().
                        Credential credential = credentialJoin.getById(
                                credential_id);

                        if (credential == null) {
                            return false;
                        }

                        if (!credential.getStatus().equals("valid")) {
                            return false;
                        }

                        // Apart from any condition that addQueryFilters adds, this check is what
                        // limits the rows to the session's company.
                        if (!credential.getCompany().equals(session
                                .getCompanyId())) {
                            return false;
                        }

                        return true;
                    })
                    .map((shop) -> {
                        Channel channel = channelsJoin.getById(Long
                                .valueOf((((Number) shop
                                .get("channel")).longValue())));

                        Credential credential = credentialJoin.getById(Long
                                .valueOf((((Number) shop.get("credential"))
                                .longValue())));

                        // Email is preferred over merchant id. For example, with an empty email,
                        // merchant_id M1 and channel Shop DE, the row gets merchant_id M1 and name
                        // Shop DE - M1, replacing the row's own name column.
                        String email = credential.getEmail();
                        String merchant_id = credential.getMerchant_id();

                        shop.put("merchant_id", !Strings.isNullOrEmpty(
                                email) ? email : merchant_id);
                        shop.put("email", email);

                        // Shop "full name" is composition of channel name and email if present (otherwise merchant id)
                        shop.put("name", channel.getName() + " - " + (!Strings
                                .isNullOrEmpty(email) ? email : merchant_id));
                        return shop;
                    })
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Every failure, including an invalid projection, is reported as SHOP_GET_ACTIVE_LIST.
            throw new BaseException("SHOP_GET_ACTIVE_LIST",
                    "sr_company_ws.error.shop", e.getLocalizedMessage(), e);
        }
        return shops;
    }

    @Deprecated
    public List<CredentialView> getCredentialPresaleActive() {
        List<CredentialView> credentials = null;

        try {
            MapSqlParameterSource args = new MapSqlParameterSource();

            args.addValue("shop.company", session.getCompanyId());
            args.addValue("shop.status", "active");
            args.addValue("shop.used_for", "pre_sales");

            final String query = " SELECT DISTINCT shop.credential " +
                    " FROM shop " +
                    " WHERE 1 = 1 " +
                    "   and shop.company = :shop.company " +
                    "   and shop.status = :shop.status " +
                    "   and shop.used_for = :shop.used_for ";

            // The first query collects the distinct credential ids from the company database; the
            // second query, against sr_master, expands them into views.
            List<Long> credentialIdList = companyBaseDAO.getQueryLongItems(query,
                    args);

            // Returning early avoids binding an empty list to the IN (:credentialIdList) clause.
            if (credentialIdList.isEmpty()) {
                return new ArrayList<CredentialView>();
            }

            // The MySQL IF and CONCAT_WS build a label from the email, or from merchant_id when
            // the email is empty, followed by the channel country, as in M1 - DE; credentials that
            // are not valid and custom marketplaces are left out.
            final String query1 = " SELECT DISTINCT " +
                    "   credential.*," +
                    "   CONCAT_WS(' - ', IF(credential.email <> '', credential.email, credential.merchant_id), channel.country) as credential," +
                    "   marketplace.name as marketplaceName," +
                    "   channel.name as channelName," +
                    "   channel.country as channelCountry " +
                    " FROM sr_master.credential " +
                    " JOIN sr_master.channel on credential.channel=channel.id " +
                    " JOIN sr_master.marketplace on channel.marketplace=marketplace.id " +
                    " WHERE 1 = 1 " +
                    "   and credential.id in (:credentialIdList) " +
                    "   and credential.status = :credential_status " +
                    "   and marketplace.code != :marketplace_code " +
                    " ORDER BY marketplaceName, channelName, credential ";

            MapSqlParameterSource args1 = new MapSqlParameterSource();
            args1.addValue("credential_status", "valid");
            args1.addValue("marketplace_code", "custom");
            args1.addValue("credentialIdList", credentialIdList);

            credentials = masterBaseDao_ro.getQueryItems(query1,
                    CredentialView.class, args1);
        } catch (DataAccessException | BaseException e) {
            credentials = null;
            logger.error("unexpected exception", e);
        }

        return credentials;
    }

}
