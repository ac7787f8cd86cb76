/*
 * Static helpers shared by the services that queue background work for a company, keep its catalog
 * tables consistent, decide its access status from services and payments, and send billing emails.
 * Most create methods fill a Run_request with a fixed operation, object_type and JSON arguments
 * text. They insert it only when runRequestExists finds no matching unfinished request from the
 * last day, and return it whether or not it was inserted. The catalog helpers derive
 * catalog_category rows from products and shop_category_map rows from catalog_category, so
 * updateCatalogCategories has to run before the catalog-wide updateShopCategoryMap for new
 * categories to be mapped. Access checks read company_sr_service, payment and the global setting
 * row in the master schema. The email builders assemble an HTML body, derive a plain-text copy
 * from it and wrap both in templates taken from that same setting row.
 */
package com.veldeza.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;
import com.google.common.net.InternetDomainName;
import com.veldeza.common.core.BaseRunRequestBuilder;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.listing.TracePriceNoop;
import com.veldeza.common.model.Company_sr_serviceView;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Catalog_category;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Catalog_template;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_agreement;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.CatalogStatement;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PaymentTransactionExtraInfo;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.shop.CatalogCategoryKey;
import com.veldeza.company.data.repository.CompanyDataRepositoryRemoteImpl;
import com.veldeza.dao.master.TranslationDao;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.util.CollectionUtils;

public class CommonCore {

    private static final Logger logger = LoggerFactory.getLogger(CommonCore.class);

    /**
     * Keys looked up in each sr_service setting by getCompanyConstraints, which also uses them as
     * the keys of the map it returns; the class is package-private.
     */
    static final class ACTIVITY_CONSTRAINT {

        static final String MAX_ORDER = "max_order";
        static final String MAX_LISTING = "max_listing";
    }

    /**
     * Public string codes naming why a listing was skipped; this class declares them but reads
     * none of them.
     */
    public static final class LISTING_SKIP_REASON {

        public static final String SHOP_RULE = "rule";
        public static final String MAX_LISTING_EXCEEDED = "max_listing_exceeded";
        public static final String CHANNEL_BLACKLIST = "channel_blacklist";
    }

    /**
     * Result of getCompanyAccessStatus. Each constant carries a wire name and three flags read
     * through isCoreFunctioning, isWsFunctioning and isCatalogFunctioning. Only OK sets all three.
     * PAYMENT_ALLOWED sets core and ws but not catalog, AGREEMENTS_CONFIRMATION_REQUIRED sets core
     * and catalog but not ws, and NONE, PAYMENT_REQUIRED and KO set none.
     */
    public enum CompanyAccessStatus {
        NONE("none", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE),
        OK("ok", Boolean.TRUE, Boolean.TRUE, Boolean.TRUE),
        PAYMENT_ALLOWED("payment_allowed", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE),
        PAYMENT_REQUIRED("payment_required", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE),
        KO("ko", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE),
        AGREEMENTS_CONFIRMATION_REQUIRED("agreements_confirmation_required", Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);

        private final String name;
        private final Boolean coreFunctioning;
        private final Boolean wsFunctioning;
        private final Boolean catalogFunctioning;

        /**
         * Arguments are positional in the order name, core, ws, catalog. The assignments below are
         * written in another order, but each still lands on its matching field, so a new constant
         * must follow the parameter order, not the assignment order.
         */
        CompanyAccessStatus(String name, Boolean coreFunctioning, Boolean wsFunctioning, Boolean catalogFunctioning) {
            this.name = name;
            this.coreFunctioning = coreFunctioning;
            this.catalogFunctioning = catalogFunctioning;
            this.wsFunctioning = wsFunctioning;
        }

        public String getName() {
            return name;
        }

        /**
         * Boxed Boolean; every declared constant passes a non-null value, so callers can unbox any
         * of the three flags without a null check.
         */
        public Boolean isCoreFunctioning() {
            return coreFunctioning;
        }

        public Boolean isCatalogFunctioning() { return catalogFunctioning; }

        public Boolean isWsFunctioning() {
            return wsFunctioning;
        }
    }

    /**
     * Words counted in a JSON words array by trackAdWords; endCompanyService records SUBSCRIBE
     * when it turns off demo mode for a company and RENEW for any other automatic renewal.
     */
    public static final class ADWORDS {

        public static final String LOAD_ACTIVATION = "load_activation";
        public static final String ACTIVATION = "activation";
        public static final String SUBSCRIBE = "subscribe";
        public static final String RENEW = "renew";
    }

    // sends the activation for a marketplace account, returns an error message or blank
    @FunctionalInterface
    public interface FxSendMarketplaceActivation<T, U, S> {
        /**
         * The loop in sendMarketplaceAccountsActivation does not catch exceptions from this call.
         * An exception thrown here ends the loop and skips the remaining credentials, unlike a
         * returned message, which is only collected.
         */
        String apply(T p0, U p1, S p2) throws Exception;
    }

    /**
     * Context string passed to CommonUtils.jsonLocalizedMessage for every request description and
     * error message built here; like the other contexts it is a public non-final static, so
     * reassigning it changes all later messages.
     */
    public static String LOG_CONTEXT="CommonCore";
    public static String TRANSLATION_CONTEXT="CommonCore";
    /**
     * Traces in a payment's trace_info are copied into the report emails only when their
     * object_context equals this value, compared ignoring case; the partner email also accepts
     * REPORT_CONTEXT_PARTNER.
     */
    public static String REPORT_CONTEXT="CommonCore-report";
    public static String PAYMENT_HISTORY_CONTEXT="CommonCore-payment-history";
    public static String REPORT_CONTEXT_PARTNER="CommonCore-report-partner";

    /**
     * Master schema name; the payment_transaction and server lookups near the end write the same
     * name into their SQL directly instead of reading this field.
     */
    public static String DB_MASTER="sr_master";

    /*----------------------------------------------------------------------------
        Create backup company request
    ----------------------------------------------------------------------------*/
    public static Run_request createBackupCompanyRequest(
            SingleConnectionDataSource dataSource,
            Company company
    ){
        // Builds its own DAO over the given single-connection data source rather than taking one,
        // and points it at the company schema before the duplicate check and the insert; restore
        // and move requests are built the same way.
        NamedParameterJdbcTemplate fromNamedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        BaseDAO baseDao = new BaseDAO(fromNamedJdbcTemplate);
        baseDao.setDbName(company.getDb_sr_company());

        // company
        String arguments="{\"action\": \"backup\"}";
        // Fixed fields: run_schedule and account 0, empty object_ids and object_type, pending
        // status. object_ids, object_type, the arguments text and the operation are what
        // runRequestExists compares, so a second backup asked for within a day while the first is
        // unfinished is not inserted.
        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids("");
        ret.setArguments(arguments);
        ret.setObject_type("");
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Company backup for _company_","_company_",company.getId().toString()));
        ret.setPriority(1000);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(baseDao, company,ret)) {
            baseDao.insertItem(ret, Run_request.class);
        }
        // The same object is returned whether it was inserted or dropped as a duplicate, so
        // callers cannot use the result to learn whether a new row exists; every create method
        // below that returns ret behaves this way.
        return ret;
    }

    /**
     * Queues a system fix_data request for one catalog. Since the catalog id goes into object_ids,
     * requests for different catalogs never match each other in the duplicate check; catalog_id
     * must be non-null because its toString is called twice.
     */
    public static Run_request createCatalogFixDataRequest(
            BaseDAO dbDao,
            Company company,
            Long catalog_id
    ){
        // set request for company
        dbDao.setDbName(company.getDb_sr_company());

        String arguments="{\"action\":\"fix_data\"}";
        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids(catalog_id.toString());
        ret.setArguments(arguments);
        ret.setObject_type("catalog");
        ret.setStatus("pending");
        ret.setOperation("system");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Fix data for company=_company_, catalog=_catalog_, ","_company_",company.getId().toString(),"_catalog_",catalog_id.toString()));
        ret.setPriority(1);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Shorthand for the three-argument variant with the plain accounting action.
     */
    public static Run_request createCompanyAccountingRequest(
            BaseDAO dbDao,
            Company company
    ) {
        return createCompanyAccountingRequest(
                dbDao,
                company,
                "{\"action\": \"accounting\"}"
        );
    }

    /**
     * arguments is stored as given and compared as text by runRequestExists. Two calls whose JSON
     * differs only in spacing or key order, such as {"action": "accounting"} and
     * {"action":"accounting"}, therefore both insert a request.
     */
    public static Run_request createCompanyAccountingRequest(
            BaseDAO dbDao,
            Company company,
            String arguments
    ){
        // set request for company
        dbDao.setDbName(company.getDb_sr_company());

        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids("");
        ret.setArguments(arguments);
        ret.setObject_type("");
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Accounting for company=_company_, ","_company_",company.getId().toString()));
        ret.setPriority(5000);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Shares operation, object fields and priority with the accounting request. Only the arguments
     * text differs, which is enough for runRequestExists to treat the two as separate requests, so
     * both can be queued at once.
     */
    public static Run_request createCompanyEventsRequest(
            BaseDAO dbDao,
            Company company
    ) throws Exception{
        // set request for company
        dbDao.setDbName(company.getDb_sr_company());

        String arguments="{\"action\": \"company_events\"}";
        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids("");
        ret.setArguments(arguments);
        ret.setObject_type("");
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Company events for company=_company_, ","_company_",company.getId().toString()));
        ret.setPriority(5000);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /*----------------------------------------------------------------------------
        Create restore company request
    ----------------------------------------------------------------------------*/
    public static Run_request createRestoreCompanyRequest(
            SingleConnectionDataSource dataSource,
            Company company,
            String sourceFile
    ){
        NamedParameterJdbcTemplate fromNamedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        BaseDAO baseDao = new BaseDAO(fromNamedJdbcTemplate);
        baseDao.setDbName(company.getDb_sr_company());

        // company
        String arguments="{\"action\": \"restore\", \"source_file\": \""+sourceFile+"\"}";

        // sourceFile is placed directly inside the arguments text, so the duplicate check only
        // stops a second restore of the same file name within a day; a restore of another file is
        // queued alongside.
        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids("");
        ret.setArguments(arguments);
        ret.setObject_type("");
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Company restore for _company_","_company_",company.getId().toString()));
        ret.setPriority(1000);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(baseDao, company,ret)) {
            baseDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /*----------------------------------------------------------------------------
        Create move company request
    ----------------------------------------------------------------------------*/
    public static Run_request createMoveCompanyRequest(
            SingleConnectionDataSource dataSource,
            Company company,
            Server fromServer,
            Server toServer
    ){
        NamedParameterJdbcTemplate fromNamedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        BaseDAO baseDao = new BaseDAO(fromNamedJdbcTemplate);
        baseDao.setDbName(company.getDb_sr_company());

        Run_request ret=new Run_request();
        // Both server ids are written as JSON strings; because the duplicate check compares this
        // text, a second move between the same two servers is not queued within a day, while a
        // move in the opposite direction is.
        String arguments="{\"action\": \"move\", \"from_server\": \""+fromServer.getId()+"\", \"to_server\": \""+toServer.getId()+"\"}";
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids("");
        ret.setArguments(arguments);
        ret.setObject_type("");
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Company move for _company_","_company_",company.getId().toString()));
        ret.setPriority(50000);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        // This is the only request built in this class with an explicit log level.
        ret.setLog_level("TRACE");
        if(!runRequestExists(baseDao, company,ret)) {
            baseDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /*----------------------------------------------------------------------------
        Get backup information
    ----------------------------------------------------------------------------*/

    public static List<Map<String,String>> getBackupSets(
            Company company,
            CompanyDataRepositoryRemoteImpl companyDataRepository
    ) {
        // Passes both arguments straight to Backup.backupSets and returns its list unchanged.
        return Backup.backupSets(company,companyDataRepository);
    }

    /*----------------------------------------------------------------------------
        create channel category attributes download request
    ----------------------------------------------------------------------------*/

    public static Run_request createChannelCategoryAttributesDownloadRequest(
            BaseDAO dbDao,
            MasterBaseDao masterBaseDao,
            Company company,
            Long credentialId,
            Long channelId
    ) throws Exception {
        // Credential and marketplace are read from the master schema only to put the marketplace
        // name into the description; they play no part in the duplicate check.
        Credential cred = masterBaseDao.getItem(credentialId, Credential.class);

        Marketplace market = masterBaseDao.getItem(cred.getMarketplace(), Marketplace.class);

        dbDao.setDbName(company.getDb_sr_company());

        Run_request ret = new Run_request();
        // The channel id goes into arguments and the credential id into object_ids, so requests
        // are deduplicated per credential and channel pair; channelId and credentialId must be
        // non-null because toString is called on them.
        String arguments = "{\"action\": \"download_channel_category_attribute\", " +
                "\"channel\":" + channelId.toString() +
                "}";
        ret.setRun_schedule(0L);
        ret.setAccount(0L);
        ret.setCompany(company.getId());
        ret.setObject_ids(credentialId.toString());
        ret.setArguments(arguments);
        ret.setObject_type("credential");
        ret.setStatus("pending");
        ret.setOperation("system");
        ret.setDescription(
                CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,
                        market.getName() + ": channel category attributes download for channel=" + channelId.toString())
        );
        ret.setPriority(0);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(dbDao, company, ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }


    /**
     * Generic path for BaseRunRequestBuilder subclasses. Returns empty when there is no builder,
     * when build() yields null, or when a matching unfinished request already exists. The request
     * is wrapped only after it is inserted, so unlike the fixed create methods the caller can tell
     * whether a row was added.
     */
    public static Optional<Run_request> createRequest(
            CompanyBaseDao dbDao,
            Company company,
            BaseRunRequestBuilder<?> runRequestBuilder
    ) {
        if (runRequestBuilder == null)
            return Optional.empty();
        Run_request ret = runRequestBuilder.build();
        if (ret == null)
            return Optional.empty();
        String dbCompanyName = company.getDb_sr_company();
        dbDao.setDbName(dbCompanyName);
        if (!runRequestExists(dbDao, company, ret)) {
            dbDao.insertItem(ret, Run_request.class);
            return Optional.of(ret);
        }
        return Optional.empty();
    }

    /**
     * Deletes the catalog's listings, then either the catalog row (emptyOnly false) or its
     * products (emptyOnly true). The catalog row is kept while any valid company_sr_service
     * setting names the catalog under catalog_id. Every failure, that refusal included, is
     * rethrown as a plain Exception whose localized message carries the id and the original
     * message, without the original exception as cause. emptyOnly must be non-null, since it is
     * unboxed.
     */
    public static void deleteCatalog(MasterBaseDao masterBaseDao, BaseDAO dbDao, Company company, Long catalogId, Boolean emptyOnly) throws Exception {
        try {
            String dbName = company.getDb_sr_company();
            String query;
            MapSqlParameterSource args;
            args = new MapSqlParameterSource();
            // One parameter source serves all three statements; companyId and archived are added
            // only on the path whose count query reads them.
            args.addValue("catalog", catalogId);

            // delete catalog listings
            query = "DELETE FROM " + dbName + ".listing where catalog = :catalog";
            // The listing delete runs first on both paths and does not depend on the service
            // check, so a deletion refused below still leaves the catalog without listings.
            dbDao.getNamedJdbcTemplate().update(query, args);

            // The raw statements carry the schema in their text; the database name is set here,
            // before deleteItem, which is not given the schema in any SQL of its own.
            dbDao.setDbName(dbName);

            if (!emptyOnly) {
                args.addValue("companyId", company.getId());
                args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());

                query = "SELECT COUNT(*)";
                query += " FROM company_sr_service";
                // Each setting's catalog_id is read only when setting is valid JSON; otherwise an
                // empty object is compared, so unparsable settings never block the delete.
                // JSON_CONTAINS accepts a scalar or an array: catalog_id 5 or [3, 5] both block
                // deleting catalog 5, while [3, 4] does not.
                query += " WHERE company = :companyId and archived=:archived AND JSON_CONTAINS(case when json_valid(setting) then json_extract(setting, '$.catalog_id') else '{}' end, '" + catalogId + "', '$');";
                Long count = masterBaseDao.getNamedJdbcTemplate().queryForLong(query, args);

                if (count > 0)
                    throw new Exception("catalog cannot be deleted because selected in a company service");

                // delete catalog
                dbDao.deleteItem(catalogId, Catalog.class);
            } else {
                // Emptying keeps the catalog row and its catalog_category rows and drops only its
                // products.
                query = "DELETE FROM " + dbName + ".product where catalog = :catalog;";
                dbDao.getNamedJdbcTemplate().update(query, args);
            }

        } catch (Exception ex) {
            Map<String, String> map = new HashMap<>();
            map.put("_id_", "" + catalogId);
            map.put("_error_", ex.getLocalizedMessage());
            throw new Exception(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Error occurred deleting Catalog _id_: _error_", map));
        }
    }

    /**
     * Adapter for CompanyBaseDao callers; converts with toBaseDAO and runs the same check.
     */
    public static boolean runRequestExists(
            CompanyBaseDao dbDao,
            Company company,
            Run_request rq) throws BaseException {
        return runRequestExists(dbDao.toBaseDAO(), company, rq);
    }

    /**
     * A request counts as existing when the company's run_request table holds a row with equal
     * object_ids, object_type, arguments and operation, a status in the list below, and a created
     * time within the last 24 hours by database clock. Account, priority, description,
     * run_schedule and extra_info are not compared, so a request from another account still blocks
     * a new one.
     */
    public static boolean runRequestExists(
            BaseDAO dbDao,
            Company company,
            Run_request rq) throws BaseException {
        Boolean ret=false;

        // Requests in any of these states still block a duplicate; once a request moves to a
        // status outside this list, an identical one can be queued again.
        List<String> status= Arrays.asList("fetching", "pending", "suspended", "waiting", "working", "none");
        MapSqlParameterSource params = new MapSqlParameterSource();
        // arguments must be set, since a null getArguments() throws NullPointerException here;
        // createCatalogDeleteRequest stores an empty string, which passes this point.
        String arguments = rq.getArguments().toString();

        // All four comparisons use SQL equality, so a request whose object_ids or object_type is
        // null never matches any row and is always inserted.
        params.addValue("object_ids", rq.getObject_ids());
        params.addValue("object_type", rq.getObject_type());
        params.addValue("arguments", arguments);
        params.addValue("operation", rq.getOperation());
        params.addValue("status", status);

        // SELECT EXISTS yields 0 or 1, and a null result is treated as not existing. The schema is
        // named in the SQL, so this check does not depend on the DAO's current database name.
        Long n = dbDao.getQueryItem("SELECT EXISTS (" +
             "  select id " +
             "  from "+company.getDb_sr_company()+".run_request " +
             "  where status in(:status) " +
             "    and object_ids=:object_ids " +
             "    and object_type=:object_type " +
             "    and arguments=:arguments " +
             "    and operation=:operation " +
             "    and created > date_add(now(), INTERVAL -1 DAY)" +
             ")",Long.class,params);
        if(n != null && n > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the order ids named by in-flight order_upload shipment requests created in the last
     * 24 hours. Ids are deduplicated and blank ids are skipped; a non-numeric id fails with
     * NumberFormatException.
     */
    public static Collection<Long> getOrdersCourierInElaboration(BaseDAO dbDao, Company company) throws BaseException {

        Set<Long> res = new HashSet<>();

        List<String> status= Arrays.asList("fetching", "pending", "suspended", "waiting", "working", "none");
        MapSqlParameterSource params = new MapSqlParameterSource();


        params.addValue("object_type", "order_head");
        // The LIKE pattern matches any top-level action text that contains shipment anywhere;
        // json_value reads only that action key of arguments.
        params.addValue("action", "%shipment%");
        params.addValue("operation", "order_upload");
        params.addValue("status", status);


        List<Run_request> rqs = dbDao.getQueryItems("  select id, object_ids   from " + company.getDb_sr_company() + ".run_request   where status in(:status)     and object_type=:object_type     and json_value(arguments,'$.action') like (:action)     and operation=:operation     and created > date_add(now(), INTERVAL -1 DAY)", Run_request.class, params);
        // Example: object_ids "12, 15,,12" on one request and "15" on another give the set {12,
        // 15}; the piece between the two commas trims to empty and is skipped.
        rqs.forEach(rq-> res.addAll(Arrays.stream(rq.getObject_ids().split(",")).map(String::trim).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList())));
        return res;

    }

    /**
     * Makes a catalog's catalog_category rows match the distinct category triples its products
     * use: rows whose triple no product uses are deleted and triples without a row are inserted.
     * Failures on single deletes or inserts are logged and skipped, so the method does not throw
     * for them and the table can end up partly updated. Whether two triples match is decided by
     * CatalogCategoryKey equality.
     */
    public static void updateCatalogCategories(BaseDAO dbDao, Company company, Long catalog) {
        String productTable = "`" + company.getDb_sr_company() + "`.`product`";
        final String sql = "select distinct catalog_category1 as category1, catalog_category2 as category2, catalog_category3 as category3 from " + productTable + " where catalog = :catalog";
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("catalog", catalog);
        // Only the three category columns are selected; each row becomes a Catalog_category just
        // so a CatalogCategoryKey can be built from it.
        List<Catalog_category> resDistinct = dbDao.getQueryItems(sql, Catalog_category.class, args);

        final Set<CatalogCategoryKey> setDistinct = resDistinct.stream().map(CatalogCategoryKey::new).collect(Collectors.toSet());
        final MapSqlParameterSource args1 = new MapSqlParameterSource();
        args1.addValue("catalog", catalog);

        final String catalogCategoryTable = "`" + company.getDb_sr_company() + "`.`catalog_category`";
        // The map step deletes as a side effect while the stream runs, and the resulting set holds
        // only keys that stay in the table. Two existing rows with the same triple both survive,
        // since each matches a product key; duplicates are not removed here.
        final Set<CatalogCategoryKey> setExitingCategory = dbDao.getQueryItems("select * from " + catalogCategoryTable + " where catalog = :catalog", Catalog_category.class, args1)
                .stream()
                .map(cc -> {
                    final CatalogCategoryKey ccKey = new CatalogCategoryKey(cc);
                    if (setDistinct.contains(ccKey))
                        return ccKey;

                    // delete polluted exiting category!
                    Catalog_category toBeDeleted = cc;
                    try {
                        dbDao.deleteItem(toBeDeleted.getId(), Catalog_category.class);
                    } catch (Exception e) {
                        final String msg = "Unable do delete catalogCategory [" + toBeDeleted.getId() + "]";
                        logger.error(msg, e);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Example: products using (A,B,C) and (A,B,D) against a table holding (A,B,C) and (X,Y,Z)
        // delete (X,Y,Z) and insert (A,B,D). All rows inserted in one call share the same created
        // and modified time and get phantom 0.
        Date now = new Date();
        setDistinct.stream()
                .filter(cck -> !setExitingCategory.contains(cck))
                .map(ccKey -> {
                    Catalog_category cc = new Catalog_category();
                    cc.setCategory1(ccKey.getC1());
                    cc.setCategory2(ccKey.getC2());
                    cc.setCategory3(ccKey.getC3());
                    cc.setCatalog(catalog);
                    cc.setCreated(now);
                    cc.setModified(now);
                    cc.setPhantom(0);
                    return cc;
                })
                .forEach(ccToBeInserted -> {
                    try {
                        dbDao.insertItem(ccToBeInserted, Catalog_category.class);
                    } catch (Exception e) {
                        final String msg = "Unable do insert catalogCategory [" + ccToBeInserted + "]";
                        logger.error(msg, e);
                    }
                });

    }

    /**
     * For each shop_catalog of the catalog, limited to shopIds when given, inserts a
     * shop_category_map row for every catalog_category whose three levels are not yet mapped, with
     * all shop-side and channel columns blank. It reads catalog_category, so after product changes
     * it only sees new triples once updateCatalogCategories has run. Existing map rows are never
     * deleted or changed.
     */
    public static void updateShopCategoryMap(BaseDAO dbDao, Company company, Long catalogId, List<Long> shopIds) {
        List<Map<String,Object>> list1;
        List<Map<String,Object>> list2;
        String shopIdsCond = "";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("catalog",catalogId);
        // A null or empty shopIds means every shop that uses the catalog; otherwise the shop list
        // joins the same parameter source as the later queries.
        if(null != shopIds && shopIds.size() > 0) {
            params.addValue("shop",shopIds);
            shopIdsCond = " and shop in(:shop)";
        }
        List<Long> shopCatalogIds=dbDao.getNamedJdbcTemplate().queryForList("select id from "+company.getDb_sr_company()+".shop_catalog where catalog=:catalog "+shopIdsCond,params,Long.class);
        if(shopCatalogIds.isEmpty()) return;
        // existing shop-catalog
        for(Long shopCatalogId: shopCatalogIds) {
            params.addValue("shop_catalog", shopCatalogId);

            // all catalog categories
            list1 = dbDao.getNamedJdbcTemplate().queryForList(
                    "select id, category1 as c1, category2 as c2, category3 as c3 from " + company.getDb_sr_company() + ".catalog_category cc where cc.catalog=:catalog"
                    , params);
            // convert brut categories in concatenate categories and return a list
            final Function<Map<String,Object>, List<String>>  toConcatCategory2 = m -> Arrays.asList(m.getOrDefault("c1","").toString().toLowerCase(),m.getOrDefault("c2","").toString().toLowerCase(),m.getOrDefault("c3","").toString().toLowerCase());

            // insert categories that no exits
            list2 = dbDao.getNamedJdbcTemplate().queryForList(
                    "select catalog_category1 as c1, catalog_category2 as c2, catalog_category3 as c3 from " + company.getDb_sr_company() + ".shop_category_map scm where scm.shop_catalog=:shop_catalog"
                    , params);

            // Map rows are keyed by a three-element list of lowercased levels, not a joined
            // string. (ab, c, empty) and (a, bc, empty) stay distinct, while (Shoes, x, y) and
            // (shoes, X, Y) count as the same category.
            final Set<List<String>> set2 = list2.stream().map(toConcatCategory2).collect(Collectors.toSet());

            // The cast assumes queryForList returns the id column as BigInteger; another Number
            // type would raise ClassCastException.
            final List<Long> catIds = list1.stream()
                    .filter(
                            cc -> !set2.contains(toConcatCategory2.apply(cc))
                    )
                    .map(cc -> ((BigInteger)cc.get("id")).longValue())
                    .collect(Collectors.toList());
            if (null != catIds && catIds.size() > 0) {
                // Missing ids are inserted in chunks of 200 through INSERT ... SELECT, which
                // copies the levels straight from catalog_category; 450 missing categories take
                // three statements of 200, 200 and 50. Each chunk replaces the ids value in the
                // shared parameter source and is retried per RetryDto.getDefault().
                Iterables.partition(catIds, 200).forEach(catIdsPartition -> {
                    params.addValue("ids", catIdsPartition);
                    dbDao.retryUpdateQuery(
                            " insert into " + company.getDb_sr_company() + ".shop_category_map" +
                                    "   (shop_catalog, catalog_category1, catalog_category2, catalog_category3, shop_category1, shop_category2, shop_category3, shop_category_id, channel_category, created, modified) " +
                                    " select " +
                                    "   :shop_catalog, category1,category2,category3,'','','','','',now(5), now(5) " +
                                    " from " + company.getDb_sr_company() + ".catalog_category " +
                                    " where id in(:ids)"
                            , params
                            , RetryDto.getDefault());
                });
            }
        }//for shopCatalogIds
    }

    /**
     * Per-product variant: for each matching shop_catalog it looks up a map row with exactly the
     * product's three levels and inserts a blank-mapped row only when none exists. Here the match
     * is SQL equality, so letter case follows the column collation, unlike the lowercased
     * comparison of the catalog-wide variant.
     */
    public static void updateShopCategoryMap(BaseDAO dbDao, Company company, Product p, List<Long> shopIds) {
        String shopIdsCond = "";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("catalog",p.getCatalog());
        if(null != shopIds && shopIds.size() > 0) {
            params.addValue("shop",shopIds);
            shopIdsCond = " and shop in(:shop)";
        }
        List<Long> shopCatalogIds=dbDao.getNamedJdbcTemplate().queryForList("select id from "+company.getDb_sr_company()+".shop_catalog where catalog=:catalog "+shopIdsCond,params,Long.class);
        if(null != shopCatalogIds && shopCatalogIds.size() > 0) {
            for(Long shopCatalogId: shopCatalogIds) {
                params.addValue("category1",p.getCatalog_category1());
                params.addValue("category2",p.getCatalog_category2());
                params.addValue("category3",p.getCatalog_category3());
                params.addValue("shop_catalog",shopCatalogId);
                Long catId=dbDao.getQueryItem("select id from "+company.getDb_sr_company()+".shop_category_map where shop_catalog=:shop_catalog and catalog_category1=:category1 and catalog_category2=:category2 and catalog_category3=:category3 limit 1",Long.class,params);
                // A found id of 0 is treated like no row, so the insert goes ahead.
                if(null != catId && catId != 0) continue;
                // insert new map
                Shop_category_map scm = new Shop_category_map();
                scm.setCatalog_category1(p.getCatalog_category1());
                scm.setCatalog_category2(p.getCatalog_category2());
                scm.setCatalog_category3(p.getCatalog_category3());
                scm.setCreated(new Date());
                scm.setModified(new Date());
                scm.setShop_catalog(shopCatalogId);
                scm.setShop_category1("");
                scm.setShop_category2("");
                scm.setShop_category3("");
                scm.setShop_category_id("");
                scm.setChannel_category("");
                // The select above names the schema in its text; the DAO is pointed at the company
                // schema right before the insert that goes through it.
                dbDao.setDbName(company.getDb_sr_company());
                dbDao.insertItem(scm, Shop_category_map.class);
            }
        }
    }

    /**
     * Updates the product when its id is positive, otherwise inserts it, and in both cases then
     * adds any missing shop_category_map row for its categories across every shop of its catalog.
     * p.getId() must be non-null, since it is unboxed for the comparison. A positive id with no
     * stored product raises RuntimeException.
     */
    public static void saveProduct(BaseDAO dbDao, Company company, Product p) {
        dbDao.setDbName(company.getDb_sr_company());
        if (p.getId() > 0) {
            Product po = dbDao.getItem(p.getId(), Product.class);
            if(po==null || po.getId()==0) {
                throw new RuntimeException(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Unable to find product, id=_id_", "_id_", p.getId().toString()));
            }
            // A sku change is refused while any listing of the product is active or still queued
            // as a pending or waiting insert; equal skus skip the count entirely. The stored sku
            // must be non-null because equals is called on it.
            if(!po.getSku().equals(p.getSku())) {
                String query;
                query = "select count(*) from "+company.getDb_sr_company()+".listing where product="+p.getId().toString()
                    + " and (active=1 or (action='insert' and status in('pending','waiting')))";
                Long n=dbDao.getNamedJdbcTemplate().getJdbcOperations().queryForObject(query, Long.class);
                if(n > 0) {
                    throw new BaseException("Unable to change sku because product has published or queued listing","LOG_CONTEXT");
                }
            }
            // set description changed
            if(!po.getDescription().equals(p.getDescription())) {
                // description_changed is only ever set to 1 here, never cleared, so a value
                // already on p is kept when the text is unchanged.
                p.setDescription_changed(1);
            }
            // set condition code if empty
            if(p.getCondition_code().equals("")) {
                // condition_code defaults to new only on this update path; an insert keeps
                // whatever the caller put on p.
                p.setCondition_code("new");
            }
            // set modified
            p.setModified(new Date());
            dbDao.updateItem(p.getId(), p, Product.class);
        } else {
            // New products are always flagged as having a changed description and get created and
            // modified set to now.
            p.setDescription_changed(1);
            // set modified
            p.setModified(new Date());
            // set created
            p.setCreated(new Date());
            dbDao.insertItem(p, Product.class);
        }
        // null shopIds maps the product's categories for every shop_catalog of its catalog.
        updateShopCategoryMap(dbDao,company,p,null);
    }

    /**
     * Shorthand that wraps the action string in a JSON object and queues the request for account
     * 0.
     */
    public static Run_request createOrdersUploadRequest(
            BaseDAO dbDao,
            Company company,
            String action,
            Integer priority,
            Collection<Long> idList,
            String shop,
            String credential
    ) throws Exception {
        return createOrdersUploadRequest(
                dbDao,
                company,
                action,
                priority,
                idList,
                shop,
                credential,
                0l
        );
    }

    /**
     * Builds {"action": action} and delegates; all field filling and the duplicate check live in
     * the ObjectNode variant.
     */
    public static Run_request createOrdersUploadRequest(
            BaseDAO dbDao,
            Company company,
            String action,
            Integer priority,
            Collection<Long> idList,
            String shop,
            String credential,
            Long accountId
    ){
        ObjectNode arguments= JsonNodeFactory.instance.objectNode();
        arguments.put("action",action);

        return createOrdersUploadRequest(
                dbDao,
                company,
                arguments,
                priority,
                idList,
                shop,
                credential,
                accountId
        );
    }

    /**
     * Fixed status.sent action with filterByStatus as the string true rather than a JSON boolean.
     * Since the duplicate check compares text, this request would not match one whose arguments
     * hold a boolean true.
     */
    public static Run_request createOrdersUploadRequest(
            BaseDAO dbDao,
            Company company,
            Integer priority,
            Collection<Long> idList,
            String shop,
            String credential
    ) throws Exception {
        ObjectNode arguments= JsonNodeFactory.instance.objectNode();
        arguments.put("action", "status.sent");
        arguments.put("filterByStatus", "true");
        return createOrdersUploadRequest(
                dbDao,
                company,
                arguments,
                priority,
                idList,
                shop,
                credential,
                0l
        );
    }

    /**
     * Takes filterByStatus as caller text and fixes priority and account at 0.
     */
    public static Run_request createOrdersUploadRequest(
            BaseDAO dbDao,
            Company company,
            String action,
            String filterByStatus,
            Collection<Long> idList,
            String shop,
            String credential
    ) throws Exception {
        ObjectNode arguments= JsonNodeFactory.instance.objectNode();
        arguments.put("action", action);
        arguments.put("filterByStatus", filterByStatus);

        return  createOrdersUploadRequest(
                dbDao,
                company,
                arguments,
                0,
                idList,
                shop,
                credential,
                0l
        );

    }

    /**
     * Common body of the order upload overloads: points the DAO at the company schema, builds an
     * order_upload request on order_head ids with the given arguments and account, and inserts it
     * unless a duplicate is unfinished.
     */
    public static Run_request createOrdersUploadRequest(
            BaseDAO dbDao,
            Company company,
            ObjectNode arguments,
            Integer priority,
            Collection<Long> idList,
            String shop,
            String credential,
            Long accountId) {
        dbDao.setDbName(company.getDb_sr_company());

        Run_request ret=new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(priority);
        // Ids are joined with commas in iteration order, so the same ids in another order form
        // different text and are not seen as duplicates: [3, 1] gives 3,1 while [1, 3] gives 1,3.
        // An empty idList gives empty object_ids.
        ret.setObject_ids(StringUtils.join(idList,","));
        ret.setObject_type("order_head");
        ret.setStatus("pending");
        ret.setOperation("order_upload");
        // ObjectNode.toString renders compact JSON in insertion order, so the stored and compared
        // text looks like {"action":"status.sent","filterByStatus":"true"}.
        ret.setArguments(arguments.toString());
        // credential is concatenated with an empty string, so a null credential prints as null in
        // the description instead of failing.
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Change orders status for _shop_, _credential_",
                "_shop_",shop,"_credential_",""+credential));
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Delegates with no parent request, so extra_info stays an empty object.
     */
    public static Run_request createOrdersShipmentRequest(
            CompanyBaseDao dbDao,
            Company company,
            String action,
            String context,
            Integer priority,
            Collection<Long> idList,
            Long accountId
    ){
        return createOrdersShipmentRequest(
                dbDao,
                company,
                action,
                context,
                priority,
                idList,
                accountId,
                null
        );
    }

    /**
     * This method never sets the DAO's database name, so the CompanyBaseDao must already point at
     * the company schema for the insert; runRequestExists names the schema itself.
     */
    public static Run_request createOrdersShipmentRequest(
            CompanyBaseDao dbDao,
            Company company,
            String action,
            String context,
            Integer priority,
            Collection<Long> idList,
            Long accountId,
            Long runRequestIdParent
    ){
        Run_request ret=new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(priority);
        // A null or empty idList stores empty object_ids, which still takes part in the duplicate
        // check, so only one id-less request per action and context can wait at a time.
        if(idList != null && idList.size() > 0) {
            ret.setObject_ids(StringUtils.join(idList, ","));
        } else {
            ret.setObject_ids("");
        }
        ret.setObject_type("order_head");
        ret.setStatus("pending");
        ret.setOperation("order_upload");

        ObjectNode arguments = JsonNodeFactory.instance.objectNode();
        arguments.put("action", action);
        arguments.put("context", context);
        ret.setArguments(arguments.toString());

        // extra_info is always set, and stays empty when there is no parent. It is not compared by
        // runRequestExists, so a child request with the same ids, action and context as an
        // unfinished one is dropped rather than queued.
        ObjectNode extra_info = JsonNodeFactory.instance.objectNode();

        if(runRequestIdParent != null) {
            extra_info.put("parent_id",runRequestIdParent);
        }

        ret.setExtra_infoAsJsonNode(extra_info);

        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Orders shipment handled through _context_",
                "_context_",context));
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }


    /**
     * Delegates with no extra arguments, so the arguments become just the supplier action.
     */
    public static Run_request createOrdersSupplierUploadRequest(
            CompanyBaseDao dbDao,
            Company company,
            Integer priority,
            List<Long> idList,
            Long accountId
    ){
        return createOrdersSupplierUploadRequest(
                dbDao,
                company,
                priority,
                idList,
                accountId,
                null
        );
    }

    /**
     * Queues a supplier upload for order_row ids; as with the shipment request, the DAO must
     * already point at the company schema.
     */
    public static Run_request createOrdersSupplierUploadRequest(
            CompanyBaseDao dbDao,
            Company company,
            Integer priority,
            List<Long> idList,
            Long accountId,
            ObjectNode arguments
    ){
        Run_request ret=new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(priority);
        ret.setObject_ids(StringUtils.join(idList,","));
        ret.setObject_type("order_row");
        ret.setStatus("pending");
        ret.setOperation("order_upload");

        // A caller's arguments node is changed in place: action is set to supplier, replacing any
        // action it held, and the caller sees that change afterwards. A null node is replaced by a
        // new empty one.
        if(arguments == null) {
            arguments = JsonNodeFactory.instance.objectNode();
        }

        arguments.put("action", "supplier");
        ret.setArguments(arguments.toString());

        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Upload orders supplier"));
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Detaches the given order heads from supplier orders: deletes the order_head_supplier rows
     * reached through the heads' order rows, then sets order_row_supplier to null on all their
     * rows. An empty idList returns at once, since an IN list cannot be empty in SQL.
     */
    public static void resetOrdersSupplier(
            CompanyBaseDao dbDao,
            Company company,
            List<Long> idList
    ) {
        if(idList.isEmpty()) return;
        // get rows supplier
        List<Long> rowSupIds=dbDao.getNamedJdbcTemplate().queryForLongList("select distinct order_row_supplier from "+company.getDb_sr_company()+".order_row where order_head in(:head_ids)",
                new MapSqlParameterSource("head_ids",idList));
        // Skips the head cleanup when no rows came back or the first distinct value is null, which
        // is what rows without any supplier link return.
        if(rowSupIds.size() > 0 && rowSupIds.get(0) != null) {
            // get heads supplier
            List<Long> headSupIds=dbDao.getNamedJdbcTemplate().queryForLongList("select distinct order_head_supplier from "+company.getDb_sr_company()+".order_row_supplier where id in(:row_sup_ids)",
                    new MapSqlParameterSource("row_sup_ids",rowSupIds));
            // delete heads supplier
            if(!headSupIds.isEmpty()) {
                // Only order_head_supplier rows are deleted; the order_row_supplier rows stay, and
                // the update below just clears the link from order_row. Both statements go through
                // retryUpdateQuery with the default RetryDto.
                dbDao.retryUpdateQuery("delete from " + company.getDb_sr_company() + ".order_head_supplier where id in(:head_sup_ids)",
                        new MapSqlParameterSource("head_sup_ids", headSupIds), RetryDto.getDefault());
            }
        }
        // delete rows supplier
        dbDao.retryUpdateQuery("update "+company.getDb_sr_company()+".order_row set order_row_supplier=null where order_head in(:head_ids)",
                new MapSqlParameterSource("head_ids",idList),RetryDto.getDefault());
    }

    /**
     * Full catalog delete request with empty arguments text, which keeps it distinct from the
     * empty-catalog request in the duplicate check. The DAO must already point at the company
     * schema, because no database name is set here.
     */
    public static Run_request createCatalogDeleteRequest(
            CompanyBaseDao dbDao,
            Company company,
            Integer priority,
            Long catalogId,
            Long accountId
    ) {
        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setObject_ids(catalogId.toString());
        ret.setArguments("");
        ret.setObject_type("catalog");
        ret.setStatus("pending");
        ret.setOperation("catalog_delete");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Catalog delete for _catalog_","_catalog_",catalogId.toString()));
        ret.setPriority(priority);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Uses the same catalog_delete operation as a full delete; only the arguments {"empty": 1}
     * tell the two apart, and the priority is fixed rather than passed in.
     */
    public static Run_request createCatalogEmptyRequest(
            CompanyBaseDao dbDao,
            Company company,
            Long catalogId,
            Long accountId
    ) {
        Run_request ret=new Run_request();
        ret.setRun_schedule(0L);
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setObject_ids(catalogId.toString());
        ret.setArguments("{\"empty\": 1}");
        ret.setObject_type("catalog");
        ret.setStatus("pending");
        ret.setOperation("catalog_delete");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Catalog empty for _catalog_","_catalog_",catalogId.toString()));
        ret.setPriority(10);
        ret.setModified(new Date());
        ret.setCreated(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Adapter for CompanyBaseDao callers; converts with toBaseDAO.
     */
    public static Long resetErrorForListings(
            CompanyBaseDao dbDao
            ,Company company
            ,Set<Long> _listingIds
    ) {
        return resetErrorForListings(dbDao.toBaseDAO(), company, _listingIds);
    }

    /**
     * Clears code, class and content of the listing messages, setting message_class to none rather
     * than empty, and returns the summed update count. Only rows with run_request equal to 0
     * change. Ids go out in chunks of 1000, so 2500 ids make three updates of 1000, 1000 and 500.
     * A null or empty set returns 0 without touching the database.
     */
    public static Long resetErrorForListings(
            BaseDAO dbDao
            ,Company company
            ,Set<Long> _listingIds
    ) {
        if(null == _listingIds || _listingIds.size() == 0) return 0L;
        Long ret = 0L;
        for(List<Long> listingIds:Lists.partition(new ArrayList<>(_listingIds),1000)) {
            // Each chunk gets a new parameter source; the schema is named in the SQL, and
            // setDbName is repeated on every pass.
            dbDao.setDbName(company.getDb_sr_company());
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("ids", listingIds);
            params.addValue("message_class", "none");
            ret += dbDao.retryUpdateQuery(" update " + company.getDb_sr_company() + ".listing " +
                            " set " +
                            "   message_code='' , " +
                            "   message_class=:message_class , " +
                            "   message_content='' , " +
                            "   modified=now(5) " +
                            " where id in(:ids) " +
                            "    and run_request=0 "
                    , params);
        }
        return ret;
    }

    /**
     * Collects the distinct non-empty target field names from the fields_map of each catalog
     * statement, reading the template's statements and then the catalog's own, and always includes
     * price1. Statements are keyed by an Integer, so a catalog statement with the same key as a
     * template statement replaces it before fields are read. Result order follows HashMap
     * iteration, with price1 appended last when no statement maps it.
     */
    public static List<String> getCatalogMappedFields(MasterBaseDao masterBaseDao, Catalog catalog) {
        final List<String> ret = new ArrayList<String>();
        HashMap<Integer, CatalogStatement> stmts = new HashMap<Integer, CatalogStatement>();
        // get catalog statements
        if(catalog.getCatalog_template() != null && catalog.getCatalog_template() > 0) {
            // A template id that points at no row is an error rather than something to skip.
            Catalog_template ct = masterBaseDao.getItem(catalog.getCatalog_template(), Catalog_template.class);
            if(null == ct) {
                throw new RuntimeException("catalog_template not found, id="+catalog.getCatalog_template().toString());
            }
            stmts.putAll(CatalogStatement.parseCatalogStatements(CatalogStatement.SourceType.CATALOG_TEMPLATE,ct.getId(),ct.getDefinition()));
        }
        stmts.putAll(CatalogStatement.parseCatalogStatements(CatalogStatement.SourceType.CATALOG,catalog.getId(),catalog.getDefinition()));
        for (Map.Entry<Integer, CatalogStatement> entry : stmts.entrySet()) {
            Map<String, String> fieldsMap = entry.getValue().getFields_map();
            if(null != fieldsMap) {
                for (Map.Entry<String, String> field : fieldsMap.entrySet()) {
                    // Each mapped value must be non-null since equals is called on it. Empty
                    // values are skipped, and the contains check keeps repeats out at a cost
                    // linear in the list size.
                    if(!field.getValue().equals("") && !ret.contains(field.getValue())) {
                        ret.add(field.getValue());
                    }
                }
            }
        }
        if(!ret.contains("price1")) {
            ret.add("price1");
        }
        return ret;
    }

    /**
     * Queues a schedule_rebuild request, only for companies whose status is exactly active. A null
     * scheduleContext is written as an empty string, so null and empty contexts count as the same
     * request. The DAO must already point at the company schema.
     */
    public static void rebuildCompanySchedule(CompanyBaseDao dbDao,Company company,String scheduleContext) throws BaseException {
        // do not rebuild if no active
        if(!company.getStatus().equals("active")) return;
        // create request
        Run_request rq = new Run_request();
        rq.setRun_schedule(0L);
        rq.setAccount(0L);
        rq.setCompany(company.getId());
        // The context is placed straight into the JSON text, so the duplicate check is per context
        // value.
        rq.setArguments("{\"schedule_context\": \""+(scheduleContext != null ? scheduleContext : "")+"\"}");
        rq.setObject_ids("");
        rq.setObject_type("");
        rq.setStatus("pending");
        rq.setOperation("schedule_rebuild");
        rq.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Queue request to rebuild company schedule"));
        rq.setPriority(1);
        rq.setModified(new Date());
        rq.setCreated(new Date());
        if(!runRequestExists(dbDao,company,rq)) {
            dbDao.insertItem(rq, Run_request.class);
        }
    }


    /**
     * Builds the shop's feed URL as base, then /sr_web/company_<company id>_shop_<shop id>, then
     * an extension. Example: company 7 and shop 12 on a marketplace with no special extension give
     * <base>/sr_web/company_7_shop_12.txt.
     */
    public static String getShopFeedUrl(MasterBaseDao masterBaseDao, Company company, Shop shop) {
        String serverName = "https://feeds.vendorhub.example";
        MapSqlParameterSource args;
        args = new MapSqlParameterSource();
        args.addValue("object_key", "global_setting");
        args.addValue("object_type", "veldeza");

        // The built-in base is replaced by the value of the feed base URL entry in the global
        // setting row when that entry has a value; the row itself has to exist, because getSetting
        // is called on it.
        Setting globals = masterBaseDao.getQueryItem("select * from setting where object_key = :object_key and object_type = :object_type", Setting.class, args);
        JsonNode property = CommonUtils.searchSettingForEntity(globals.getSetting().get("veldeza-defaults"), "veldeza-defaults-pre-sales-feedbaseurl");

        if(property != null && property.get("value") != null) {
            serverName = property.get("value").asText();
        }

        Marketplace marketplace = masterBaseDao.getQueryItem("select * from marketplace where id in(" +
                        "select marketplace from channel where id="+shop.getChannel()+")"
                   , Marketplace.class);

        // Three marketplace codes, compared ignoring case, change the extension: one to .xml.zip
        // and two to .csv; every other code keeps .txt. The marketplace comes from the shop's
        // channel through a subquery.
        String ext=".txt";
        if(marketplace.getCode().equalsIgnoreCase("Kijiji")) {
            ext=".xml.zip";
        } else if(marketplace.getCode().equalsIgnoreCase("manomano")) {
            ext=".csv";
        } else if(marketplace.getCode().equalsIgnoreCase("bakeca")) {
            ext=".csv";
        }

        return serverName + "/sr_web/company_" + company.getId() + "_shop_" + shop.getId() + ext;
    }

    /**
     * Rewrites the listing's extra_info with the fee node, the repricing flag and
     * price_noshipping, keeping other keys. With repricing on, no_repricing_price is written only
     * for a non-zero price, so passing 0.0 keeps an earlier value; with repricing off the key is
     * set to JSON null. Any exception, including a null noRepricingPrice with repricing on, is
     * logged with the arguments and not rethrown.
     */
    protected static void updateListingExtraInfo(Listing listing, JsonNode listingFees, boolean repricing, Double noRepricingPrice) {
        if(listing != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode extraInfo = null;

                if (listing.getExtra_info() != null) {
                    extraInfo = mapper.convertValue(listing.getExtra_info(), ObjectNode.class);
                } else {
                    extraInfo = mapper.createObjectNode();
                }

                extraInfo.set("fee", listingFees);
                extraInfo.put("repricing", repricing);

                extraInfo.put("price_noshipping", listing.getPrice_noshipping());

                if (repricing) {
                    if (noRepricingPrice != 0.0) {
                        extraInfo.put("no_repricing_price", noRepricingPrice);
                    }
                } else {
                    extraInfo.put("no_repricing_price", (Double) null);
                }

                listing.setExtra_info(extraInfo.toString());
            } catch (Exception e) {
                logger.error("error during updateListingExtraInfo for listing {} {} {} {}", listing.getId(), listingFees, repricing, noRepricingPrice);
            }
        }
    }

    /**
     * Fills a listing's per-slot shipping prices, additional fees and delivery days from the
     * shop's shipping setting, one slot per detail, skipping every field named in the lock set.
     * Slot 1 can take its price and delivery days from the product's channel_categories entry for
     * this channel, and records cost, price and the in-price flag under extra_info.shipping_fees.
     * Later slots use only the setting or catalog fields. Each choice for slot 1 is logged as a
     * criterion on the trace.
     */
    public static void applyListingShipping(
            Listing listing,
            Product product,
            Channel channel,
            ShippingSetting shipping,
            ShopCatalogSetting shopCatalogSetting,
            Set<String> _fieldsLock,
            TracePrice _tp
    ) {
        Set<String> fieldsLock;
        // Without a lock set, the listing's fields_lock text is split on commas after removing
        // spaces, so "price_shipping1, delivery_days" locks both; a given set is copied into a new
        // HashSet. Locked names are price_shipping<i>, fee_additional<i> and delivery_days.
        if (null==_fieldsLock)
            fieldsLock = Splitter.on(',').splitToStream(listing.getFields_lock().replaceAll(" ","")).collect(Collectors.toSet());
        else
            fieldsLock = new HashSet<>(_fieldsLock);

        TracePrice tp;
        // A null trace falls back to TracePriceNoop, so the criteria calls below never need a null
        // check.
        if(_tp == null) {
            tp = TracePriceNoop.instance();
        } else {
            tp = _tp;
        }

        Double price_shipping_for_channel = null;
        Integer delivery_days_for_channel = null;
        // Only the first object in categories whose channel equals this channel is used, and the
        // loop stops there. Its price_shipping counts only as an int or double node and
        // delivery_days only as an int node, so numbers stored as strings are ignored and the
        // setting or catalog values apply.
        for (JsonNode cat : product.getChannel_categories().withArray("categories")) {
            if (cat.isObject() && cat.path("channel").asLong(0)==channel.getId()) {
                JsonNode cat_shipping_price_node = cat.path("price_shipping");
                if (cat_shipping_price_node!=null && (cat_shipping_price_node.isDouble() || cat_shipping_price_node.isInt())) {
                    price_shipping_for_channel = cat_shipping_price_node.asDouble();
                }
                JsonNode cat_delivery_days_node = cat.path("delivery_days");
                if (cat_delivery_days_node!=null && cat_delivery_days_node.isInt()) {
                    delivery_days_for_channel = cat_delivery_days_node.asInt();
                }
                break;
            }
        }

        // Slots run from 1 to the number of details. Each slot's shipping price and additional fee
        // is first reset to 0 unless locked, so a disabled detail leaves its slot at 0 and an
        // unlocked value from an earlier run is not kept.
        for (Integer i=1; i <= shipping.getDetails().size(); i++) {
            ShippingSettingDetail detail = shipping.getDetails().get(i - 1);

            if(!fieldsLock.contains("price_shipping"+i.toString()))
                listing.setPrice_shipping(0.0d, i);
            if(!fieldsLock.contains("fee_additional"+i.toString()))
                listing.setFee_additional(0.0d,i);



            if (detail.getIs_enabled()) {
                if (i ==1 ) {
                    double price_shipping, cost_shipping;

                    // Slot 1 price sources, in order: when the detail takes fees from the catalog,
                    // the channel_categories price if one was found, else the catalog field for
                    // slot 1, which must be configured or a RuntimeException is thrown; otherwise
                    // the detail's fixed fee.
                    if(!fieldsLock.contains("price_shipping1")) {
                        if (detail.getShipping_fee_from_catalog()) {
                            if (price_shipping_for_channel != null) {
                                listing.setPrice_shipping1(price_shipping_for_channel);
                                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee from channel_categories: _value1_", "_value1_", price_shipping_for_channel.toString());
                            } else {
                                if (shopCatalogSetting.getMethod_get_price_shipping(i) == null)
                                    throw new RuntimeException("Error missing field name for price_shipping" + i.toString() + " field");
                                listing.setPrice_shipping1(shopCatalogSetting.getMethod_get_price_shipping(1).apply(product));
                                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee from catalog: _value1_", "_value1_", shopCatalogSetting.getPrice_shipping_field1());
                            }
                        } else {
                            listing.setPrice_shipping1(detail.getShipping_fee());
                            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee from shipping setting: _value1_", "_value1_", detail.getShipping_fee());
                        }

                        // With include_vat, cost_shipping keeps the net fee and the listing price
                        // becomes net times 1 + vat_perc/100; without it, cost and price are both
                        // the fee as set.
                        if (detail.getInclude_vat()) {
                            cost_shipping = listing.getPrice_shipping1(); // price without vat for cost_shipping
                            listing.setPrice_shipping1(listing.getPrice_shipping1() * (1 + detail.getVat_perc() / 100));
                            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping vat_perc: _value1_ ", "_value1_",tp.fixedFormat(detail.getVat_perc()));

                            price_shipping = listing.getPrice_shipping1(); // price with vat for price_shipping
                        } else {
                            cost_shipping = listing.getPrice_shipping1(); // price without vat for cost_shipping
                            price_shipping = listing.getPrice_shipping1(); // price without vat for price_shipping
                        }
                        tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee: _value1_", "_value1_",tp.fixedFormat(listing.getPrice_shipping1()));
                    } else {
                        // A locked slot-1 price is recorded unchanged as both cost and price, with
                        // no VAT step.
                        price_shipping = listing.getPrice_shipping1(); // price with vat for price_shipping
                        cost_shipping = listing.getPrice_shipping1(); // price without vat for cost_shipping
                        tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee locked: _value1_", "_value1_",tp.fixedFormat(listing.getPrice_shipping1()));
                    }

                    // withObjectProperty creates the shipping_fees object when absent and returns
                    // the existing one otherwise, so these three puts fill one object.
                    listing
                            .getExtra_info()
                            .withObjectProperty("shipping_fees")
                            .put("shipping_cost", cost_shipping);

                    listing
                            .getExtra_info()
                            .withObjectProperty("shipping_fees")
                            .put("shipping_price", price_shipping);

                    listing
                            .getExtra_info()
                            .withObjectProperty("shipping_fees")
                            .put("shipping_fee_in_product_price", detail.getShipping_fee_in_product_price());

                } else {
                    // Slots after the first ignore channel_categories: they take the catalog field
                    // for slot i or the detail's fixed fee, then apply the VAT factor when
                    // include_vat is set.
                    if(!fieldsLock.contains("price_shipping"+i.toString())) {
                        if (detail.getShipping_fee_from_catalog()) {
                            if(shopCatalogSetting.getMethod_get_price_shipping(i) == null) throw new RuntimeException("Error missing field name for price_shipping" + i.toString() + " field");
                            listing.setPrice_shipping(shopCatalogSetting.getMethod_get_price_shipping(i).apply(product), i);
                        } else {
                            listing.setPrice_shipping(detail.getShipping_fee(), i);
                        }
                        if (detail.getInclude_vat())
                            listing.setPrice_shipping(listing.getPrice_shipping(i) * (1 + detail.getVat_perc() / 100), i);
                    }
                }

                // The additional fee comes from the catalog field for slot i or from the detail's
                // fixed additional fee; a catalog source without a configured field raises
                // RuntimeException naming fee_additional and the slot.
                if(!fieldsLock.contains("fee_additional"+i.toString())) {
                    if (detail.getFee_additional_from_catalog()) {
                        if (shopCatalogSetting.getMethod_get_fee_additional(i) == null)
                            throw new RuntimeException("Error missing field name for fee_additional" + i.toString() + " field");
                        listing.setFee_additional(shopCatalogSetting.getMethod_get_fee_additional(i).apply(product), i);
                    } else {
                        listing.setFee_additional(detail.getShipping_fee_additional(), i);
                    }

                    if (detail.getInclude_vat()){
                        listing.setFee_additional(detail.getShipping_fee_additional(), i);
                        listing.setFee_additional(listing.getFee_additional(i) * (1 + detail.getVat_perc() / 100), i);
                    }
                }
                // Delivery days are filled once, from the first slot's detail. When that detail
                // takes them from the catalog, they come from channel_categories and then the
                // product; otherwise from the detail itself.
                if(!fieldsLock.contains("delivery_days") && i ==1 ) {
                    if (detail.getDelivery_days_from_catalog()) {
                        if (delivery_days_for_channel != null) {
                            listing.setDelivery_days(delivery_days_for_channel);
                            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria delivery days from channel_categories: _value1_", "_value1_", delivery_days_for_channel.toString());
                        } else {
                            listing.setDelivery_days(product.getDelivery_days());
                            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria delivery days from catalog: _value1_", "_value1_", product.getDelivery_days());
                        }
                    } else {
                        listing.setDelivery_days(detail.getDelivery_days());
                        tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria delivery days from shipping setting: _value1_", "_value1_", detail.getDelivery_days());
                    }
                }
            }
        }
    }

    /**
     * Returns the largest max_order and max_listing across the company's valid services whose
     * expiration date has not passed, each starting at 0, so a company without such services gets
     * 0 for both. Example: services with max_listing 500 and 2000 and no max_order give
     * max_listing 2000 and max_order 0.
     */
    public static HashMap<String, Object> getCompanyConstraints(
            MasterBaseDao masterBaseDao,
            Company company
    ) throws Exception {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put(ACTIVITY_CONSTRAINT.MAX_ORDER, 0L);
        ret.put(ACTIVITY_CONSTRAINT.MAX_LISTING, 0L);

        String query = "select a.* from sr_service a inner join company_sr_service b on a.id=b.sr_service where b.company=:company and b.expiration_date>=NOW() and b.archived=:archived";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", company.getId());
        params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
        List<Sr_service> services = masterBaseDao.getQueryItems(query, Sr_service.class, params);

        for (Sr_service service : services) {
            JsonNode setting = service.getSetting();
            // A missing key counts as 0, and asLong also turns a value that cannot be read as a
            // number into 0.
            Long max_order = setting.has(ACTIVITY_CONSTRAINT.MAX_ORDER) ? setting.get(ACTIVITY_CONSTRAINT.MAX_ORDER).asLong() : 0L;
            Long max_listing = setting.has(ACTIVITY_CONSTRAINT.MAX_LISTING) ? setting.get(ACTIVITY_CONSTRAINT.MAX_LISTING).asLong() : 0L;

            if (max_order > (Long) ret.get(ACTIVITY_CONSTRAINT.MAX_ORDER)) {
                ret.put(ACTIVITY_CONSTRAINT.MAX_ORDER, max_order);
            }

            if (max_listing > (Long) ret.get(ACTIVITY_CONSTRAINT.MAX_LISTING)) {
                ret.put(ACTIVITY_CONSTRAINT.MAX_LISTING, max_listing);
            }
        }

        return ret;
    }

    /**
     * Loads the company by id from the master schema and delegates.
     */
    public static CompanyAccessStatus getCompanyAccessStatus(MasterBaseDao masterBaseDao, Long companyId) {
        Company company = masterBaseDao.getItem(companyId, Company.class);
        return getCompanyAccessStatus(masterBaseDao, company);
    }

    /**
     * Checks run in a fixed order and the first match decides. An inactive company gives KO; a
     * valid service expired more than 10 days ago, or one with a past deactivation date, gives
     * PAYMENT_REQUIRED. If some service is expired within that window, an inactive subscription
     * gives PAYMENT_REQUIRED, failed payments give PAYMENT_ALLOWED, otherwise OK. If none is
     * expired, an inactive subscription gives KO, a pending agreement
     * AGREEMENTS_CONFIRMATION_REQUIRED, otherwise OK. NONE is only the starting value, and every
     * branch replaces it.
     */
    public static CompanyAccessStatus getCompanyAccessStatus(MasterBaseDao masterBaseDao, Company company) {
        CompanyAccessStatus ret = CompanyAccessStatus.NONE;
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", company.getId());
        params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());

        // No subscription setting, or one without a status, counts as an active subscription.
        String subscriptionStatus = "active";
        SettingSubscription subscription = CommonUtils.getSettingSubscription(company.getSetting());
        if (subscription != null && subscription.getStatus() != null) {
            subscriptionStatus = subscription.getStatus();
        }

        if (!company.getStatus().equals("active")) {
            // company is not active, stop
            ret = CompanyAccessStatus.KO;
        } else {
            // The min of DATEDIFF gives the most overdue valid service in days, and null means the
            // company has no valid service. Example: a service that expired 11 days ago gives -11,
            // below -10, so PAYMENT_REQUIRED; one that expired 10 days ago gives -10 and falls
            // through to the next checks.
            Integer n = masterBaseDao.getNamedJdbcTemplate().queryForInteger("select min(DATEDIFF(expiration_date, now(5))) as diffdays from company_sr_service where company=:company and archived=:archived order by diffdays", params);
            if (n != null && n < -10) {
                // a company service is expired since more than 10 days, stop
                ret = CompanyAccessStatus.PAYMENT_REQUIRED;
            } else {
                // check if there's some company services deactivated
                n = masterBaseDao.getNamedJdbcTemplate().queryForInteger("select count(*) from company_sr_service where company=:company and archived=:archived and deactivation_date is not null and deactivation_date < now(5)", params);
                if (n > 0) {
                    // some company services have been deactivated (no overdue days allowed), stop
                    ret = CompanyAccessStatus.PAYMENT_REQUIRED;
                } else {
                    // at this point there is no services deactivated or expired since more than 10 days
                    // count services expired but valid
                    n = masterBaseDao.getNamedJdbcTemplate().queryForInteger("select count(*) from company_sr_service where company=:company and archived=:archived and expiration_date is not null and expiration_date < now(5)", params);
                    // Reached when some valid service expired no more than 10 days ago and none is
                    // deactivated; here the outcome depends on subscription status and failed
                    // payments.
                    if (n > 0) {
                        if (!subscriptionStatus.equals("active")) {
                            // some company services are expired and valid, but subscription is not active
                            ret = CompanyAccessStatus.PAYMENT_REQUIRED;
                        } else {
                            // some company services are expired and valid, and subscription is active
                            if (hasFailedPayments(company, masterBaseDao)) {
                                ret = CompanyAccessStatus.PAYMENT_ALLOWED;
                            } else {
                                ret = CompanyAccessStatus.OK;
                            }
                        }
                    } else {
                        // all company services are not expired.
                        if (!subscriptionStatus.equals("active")) {
                            // all services are active with deactivation_date=null and subscription is not active
                            ret = CompanyAccessStatus.KO;
                        } else {

                            // The agreement check runs only on this path, where no valid service
                            // has expired, so any expired or deactivated service hides a pending
                            // confirmation.
                            if (needAgreementsConfirmation(masterBaseDao, params)) {
                                // Certain mandatory agreements have been updated to a higher version, need customer acceptance
                                ret = CompanyAccessStatus.AGREEMENTS_CONFIRMATION_REQUIRED;
                            } else {
                                // all services are active with deactivation_date=null and subscription is active
                                ret = CompanyAccessStatus.OK;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Counts failed payments with no grace days.
     */
    public static boolean hasFailedPayments(Company company, MasterBaseDao dbDao) {
        return hasFailedPayments(company, dbDao, 0);
    }

    /**
     * A payment counts as failed when its own status and its transaction's status are both not ok,
     * its due date is on or after the service's end_due_date, and its due date plus timeRange days
     * has passed. A null timeRange means 0. Example: with timeRange 5, a payment due 3 days ago is
     * not counted yet. Any error is logged and reported as no failed payments.
     */
    public static boolean hasFailedPayments(Company company, MasterBaseDao dbDao, Integer timeRange) {
        try {
            MapSqlParameterSource params;
            // select transaction con problem
            params = new MapSqlParameterSource();
            params.addValue("company", company.getId());
            params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
            params.addValue("time_range", timeRange != null ? timeRange : 0);
            String query = "select count(*) " +
                    "from payment p " +
                    " join company_sr_service cs on cs.id = p.company_sr_service " +
                    " join payment_transaction pt on pt.id = p.payment_transaction " +
                    " where cs.company = :company and cs.archived = :archived " +
                    " and p.status <> 'ok' " +
                    " and p.due_date >= cs.end_due_date " +
                    " and date_add(p.due_date, INTERVAL :time_range day) < now() " +
                    " and pt.status <> 'ok' ";
            Long count = dbDao.getQueryLongItem(query, params);
            return count != 0;
        } catch(Exception ex) {
            logger.error("hasFailedPayments",ex);
        }
        return false;
    }

    /**
     * A policy needs confirmation only when its mandatory flag is true in the defaults and either
     * the company never accepted it (status null or 0) or its last confirmation is before the
     * policy's valid-from date. A missing valid-from entry gives false. Any error while parsing or
     * comparing, a null confirmation date included, is logged and also gives false.
     */
    private static boolean needPolicyUpdate(JsonNode veldezaDefaults, String policyName, Integer currentStatus, Date lastConfirmation){
        JsonNode property = CommonUtils.searchSettingForEntity(veldezaDefaults, "veldeza-defaults-mandatory-agreements-" + policyName);
        if(property != null && property.get("value") != null) {
            Boolean check = property.get("value").asBoolean();
            if (Boolean.TRUE.equals(check)) { //Check if the policy is mandatory
                if (currentStatus == null || currentStatus == 0) {
                    return true;
                } else {
                    // The valid-from entry is looked up under a key built from the policy name,
                    // the same way as the mandatory flag above; its text is parsed with the
                    // yyyy-MM-dd pattern.
                    property = CommonUtils.searchSettingForEntity(veldezaDefaults, "veldeza-defaults-last-" + policyName + "-agreement-valid-from");
                    if (property != null) {
                        try {
                            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
                            Date latestPolicyDate = parser.parse(property.get("value").asText().replaceAll("/T.*/", ""));
                                return lastConfirmation.compareTo(latestPolicyDate) < 0;
                        } catch (Exception ex) {
                            logger.error("Error converting last modification date for policy:" + policyName, ex);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses only the newest company_agreement row, and a company without one never needs
     * confirmation. Its created time is taken as the confirmation date of all five policies at
     * once.
     */
    private static boolean needAgreementsConfirmation(MasterBaseDao dbDao, MapSqlParameterSource params) {
        Company_agreement companyAgreement = dbDao.getQueryItem("select company_agreement.* from company_agreement where company=:company  ORDER BY id desc limit 1", Company_agreement.class, params);
        if(companyAgreement == null){
            return false;
        }
        MapSqlParameterSource args;
        args = new MapSqlParameterSource();
        args.addValue("object_key", "global_setting");
        args.addValue("object_type", "veldeza");
        Setting setting = dbDao.getQueryItem("select * from setting where object_key = :object_key and object_type = :object_type", Setting.class, args);
        JsonNode veldezaDefaults = setting.getSetting().get("veldeza-defaults");
        // Map.of rejects null values, so privacy, eula, vexatious terms and manage data must be
        // non-null; only privacy_responsible falls back to 0, which reads as not accepted. The
        // first policy needing an update returns true, so iteration order does not change the
        // result.
        Map<String, Integer> policiesCurrentStatus = Map.of(
                "privacy", companyAgreement.getPrivacy()
                ,"eula", companyAgreement.getEula()
                ,"vexatious-terms", companyAgreement.getVexatious_terms()
                ,"manage-data", companyAgreement.getManage_data()
                ,"privacy-responsible", MoreObjects.firstNonNull(companyAgreement.getPrivacy_responsible(), 0)
        );

        for(Map.Entry<String, Integer> e : policiesCurrentStatus.entrySet()){
            if(needPolicyUpdate(veldezaDefaults, e.getKey(), e.getValue(), companyAgreement.getCreated())){
                return true;
            }
        }
        return false;
    }

    /**
     * Archives a paid company service and, when both the service definition and the company
     * service have automatic_renew 1, inserts a successor and returns it; otherwise it returns
     * null after archiving. Activation and expiration dates, an existing sr_service and exactly
     * one payment in ok status are required. Each failing check throws RuntimeException before
     * anything is written.
     */
    @Deprecated
    public static Company_sr_service endCompanyService(
            MasterRWBaseDao masterBaseDao,
            Company company,
            Company_sr_service companyService,
            List<String> traceMessages
    ) {
        Company_sr_service ret = null;
        Date now;
        String query;

        // check if dates are set
        MapSqlParameterSource params = new MapSqlParameterSource();

        if (null == companyService.getActivation_date() || null == companyService.getExpiration_date())
            throw new RuntimeException("company_sr_service.activation_date and company_sr_service.expiration_date cannot be null");

        // get current date
        now = new Date();

        // get service
        Sr_service service = masterBaseDao.getItem(companyService.getSr_service(), Sr_service.class);
        if (service == null || service.getId() == 0) {
            throw new RuntimeException("unable to find sr_service with id=" + companyService.getSr_service());
        }

        // check debit status
        params = new MapSqlParameterSource();
        params.addValue("company", company.getId());
        params.addValue("service", service.getId());
        params.addValue("company_sr_service_id", companyService.getId());

        query = "select * from payment where company=:company and company_sr_service=:company_sr_service_id";
        List<Payment> payments = masterBaseDao.getQueryItems(query, Payment.class, params);
        // No payment, or more than one for the same company service, stops the renewal; the
        // message lists the payments found.
        if (CollectionUtils.isEmpty(payments))
            throw new RuntimeException("company_sr_service has no related payment debit, can't renew it");

        if (payments.size() > 1)
            throw new RuntimeException("the company_sr_service.id=" + companyService.getId() + " has already been used for another payment.id=" + String.join(", ", payments.stream().map(Object::toString).collect(Collectors.toList())) + ": can't renew this service with this payment");

        Payment debit = payments.get(0);
        if (!debit.getStatus().equals(Payment.STATUS.ok))
            throw new RuntimeException("company_sr_service has not been paid yet, unable to renew it, please check payment.id=" + debit.getId());

        // archive company service
        query = "update company_sr_service set archived=" + Company_sr_service.ArchivedTypeEnum.archived.getValue() + " where id=:company_sr_service_id";
        // The old row is archived before the successor is built and inserted, so a failure in the
        // insert leaves the service archived without a successor.
        masterBaseDao.getNamedJdbcTemplate().update(query, params);

        // check if service renew
        if (service.getAutomatic_renew() != 1 || companyService.getAutomatic_renew() != 1) {
            // do nothing
        } else {
            // set new company service
            ret = new Company_sr_service();
            ret.setId((long) 0);
            ret.setCompany(company.getId());
            ret.setRequest_date(companyService.getRequest_date());
            ret.setSr_service(companyService.getSr_service());
            ret.setAutomatic_renew(companyService.getAutomatic_renew());
            ret.setSkip_payment(companyService.getSkip_payment());
            ret.setSetting(companyService.getSetting().toString());
            ret.setPrice_overwrite(companyService.getPrice_overwrite());
            ret.setDiscount(companyService.getDiscount());
            ret.setDiscount_price_min(companyService.getDiscount_price_min());
            ret.setCreated(new Date());
            ret.setModified(new Date());
            ret.setDeactivation_date(null);
            ret.setRenew_date(new Date());
            ret.setNotes(companyService.getNotes());
            ret.setArchived(Company_sr_service.ArchivedTypeEnum.valid.getValue());
            ret.setPartner(companyService.getPartner());

            Boolean turnOffDemo = false;
            Calendar cal = Calendar.getInstance();
            // The successor starts now when the old service's deactivation date has passed,
            // otherwise on the day after the old expiration. Either way only the local date is
            // kept, and the activation is set to its midnight.
            if (companyService.getDeactivation_date() != null && (now.getTime() - companyService.getDeactivation_date().getTime()) > 0) {
                // date deactivation passed, immediate activation
                cal.setTime(now);
            } else {
                cal.setTime(companyService.getExpiration_date());
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }


            //check for company demo to use period_demo
            LocalDate _activationDate = cal.getTime()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();

            if (company.getDemo() == 1)
                turnOffDemo = true;

            long days;
            days = (company.getDemo() == 1) && !turnOffDemo
                    ? service.getPeriod_demo()
                    : service.getPeriod();

            LocalDateTime _billingStartDate = _activationDate.atTime(0, 0, 0);
            // A period of 30 days becomes one calendar month ending the day before the same day of
            // the next month; any other period adds that many days. Both end at 23:59:59. Example:
            // a start on the 10th with period 30 ends on the 9th of the next month, and with
            // period 7 it ends on the 17th.
            LocalDateTime _billingEndDate = (days == 30 ? _billingStartDate.plusMonths(1).minusDays(1) : _billingStartDate.plusDays(days)).with(LocalTime.of(23, 59, 59));

            ret.setActivation_date(Date.from(_activationDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            ret.setExpiration_date(Date.from(_billingEndDate.atZone(ZoneId.systemDefault()).toInstant()));

            ret.setBilling_start_date(Date.from(_billingStartDate.atZone(ZoneId.systemDefault()).toInstant()));
            ret.setBilling_end_date(Date.from(_billingEndDate.atZone(ZoneId.systemDefault()).toInstant()));

            // Due dates copy activation and expiration, so the successor's due window equals its
            // billing window.
            ret.setStart_due_date(ret.getActivation_date());
            ret.setEnd_due_date(ret.getExpiration_date());
            ret.setPricing_type(companyService.getPricing_type());
            masterBaseDao.insertItem(ret, Company_sr_service.class);

            // turn of demo
            if (turnOffDemo) {
                // params still holds company from the payment lookup, so the demo update reuses
                // it; setDemo keeps the passed company object in step with the row before the word
                // is tracked.
                query = "update company set demo=0 where id=:company";
                masterBaseDao.retryUpdateQuery(query, params, RetryDto.getDefault());
                company.setDemo(0);
                trackAdWords(masterBaseDao, company, CommonCore.ADWORDS.SUBSCRIBE);
            } else {
                trackAdWords(masterBaseDao, company, CommonCore.ADWORDS.RENEW);
            }
        }//if automatic_renew
        return ret;
    }

    /**
     * Returns true only when the company is active, its subscription status is active ignoring
     * case, and both the BASE and ECOMMERCE_OPTIMIZATION codes appear among its valid services
     * with no deactivation date. The subscription must be present, because its status is read
     * without a null check.
     */
    public static Boolean checkMarketplaceStatus(MasterBaseDao dbMasterDao, Company company) {
        if(!"active".equals(company.getStatus())){
            return Boolean.FALSE;
        }
        SettingSubscription subscription = CommonUtils.getSettingSubscription(company.getSetting());
        if(!"active".equalsIgnoreCase(subscription.getStatus())){
            return Boolean.FALSE;
        }

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", company.getId());
        // Only rows whose service code is in the base or e-commerce set are loaded.
        List<String> allowedServices = Sr_service.retrieveServicesBase().stream()
                .map(Sr_service.CODE::getCode)
                .collect(Collectors.toList());
        allowedServices.addAll(Sr_service.retrieveServicesECommerce().stream()
                .map(Sr_service.CODE::getCode)
                .collect(Collectors.toList()));
        params.addValue("services", allowedServices);
        params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());

        String querySelect = "select s.code as service_code, cs.* "
                + "from company_sr_service cs "
                + " join sr_service s on s.id=cs.sr_service "
                + " where cs.company=:company "
                + " and cs.archived=:archived and cs.deactivation_date is null"
                + " and s.code in (:services)";
        List<Map<String, Object>> companyServices = dbMasterDao.getNamedJdbcTemplate().queryForList(querySelect, params);
        // Collectors.toMap throws IllegalStateException when two valid rows share a service code,
        // so at most one valid, non-deactivated row per code can be present.
        Map<String,Map<String,Object>> map = companyServices.stream().collect(Collectors.toMap(o -> o.get("service_code").toString(), Function.identity()));

        Function<Map<String,Object>,Boolean> serviceExistsAndDeactivated = cs -> (cs != null && cs.get("deactivation_date") != null);
        Function<Map<String,Object>,Boolean> serviceNotExistsOrDeactivated = cs -> (cs == null || cs.get("deactivation_date") != null);
        if (!serviceNotExistsOrDeactivated.apply(map.get(Sr_service.CODE.ECOMMERCE_OPTIMIZATION.getCode()))
                && !serviceNotExistsOrDeactivated.apply(map.get(Sr_service.CODE.BASE.getCode()))) {
            for(Sr_service.CODE s : Sr_service.retrieveServicesBundle()){
                if(serviceExistsAndDeactivated.apply(map.get(s.getCode()))){
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the valid credentials the company holds on the marketplaces listed below, but only
     * when either no service list was passed or at least one passed service is a base or
     * e-commerce service. Otherwise, or when the company has no such credentials, the list is
     * empty.
     */
    public static List<Credential> checkMarketplaceAccountsActivation(MasterBaseDao dbMasterDao, Company company, List<Company_sr_service> companyServicesToUpdate) throws Exception {
        List<Credential> credentials = new ArrayList<>();
        MapSqlParameterSource params = new MapSqlParameterSource();
        String querySelect;
        boolean sendRequest = false;
        if(!CollectionUtils.isEmpty(companyServicesToUpdate)) {
            List<String> allowedServices = Sr_service.retrieveServicesBase().stream()
                    .map(Sr_service.CODE::getCode)
                    .collect(Collectors.toList());
            allowedServices.addAll(Sr_service.retrieveServicesECommerce().stream()
                    .map(Sr_service.CODE::getCode)
                    .collect(Collectors.toList()));
            params.addValue("service_code", allowedServices);
            querySelect = "select id from sr_service where code in (:service_code)";
            List<Long> serviceIds = dbMasterDao.getQueryLongItems(querySelect, params);
            // Services are matched by their sr_service id against the ids of those codes.
            sendRequest = companyServicesToUpdate.stream().anyMatch(cs -> serviceIds.contains(cs.getSr_service()));
        } else {
                sendRequest = true;
        }
        if(sendRequest) {
            // A single marketplace code is allowed. Credentials are collected one marketplace at a
            // time, reusing params with only the marketplace value replaced.
            List<String> allowedMarketplaces = Arrays.asList(new String[]{"Scaboo"});
            params = new MapSqlParameterSource();
            params.addValue("marketplace_code", allowedMarketplaces);
            querySelect = "select * from marketplace where code in(:marketplace_code)";
            List<Marketplace> marketplaces = dbMasterDao.getQueryItems(querySelect, Marketplace.class, params);

            params = new MapSqlParameterSource();
            params.addValue("company", company.getId());
            for (Marketplace mp : marketplaces) {
                params.addValue("marketplace", mp.getId());
                querySelect = "select * from credential where company=:company and marketplace=:marketplace and status='valid'";
                credentials.addAll(dbMasterDao.getQueryItems(querySelect, Credential.class, params));
            }
        }
        return credentials;
    }

    /**
     * Calls fxActivation for each credential with its marketplace and channel loaded from the
     * master schema, collecting every non-blank message. All credentials are tried before one
     * BaseException lists the collected messages; an exception thrown by fxActivation itself
     * leaves the loop at once.
     */
    public static void sendMarketplaceAccountsActivation(MasterBaseDao dbMasterDao, List<Credential> credentials, FxSendMarketplaceActivation<Marketplace, Channel, Credential> fxActivation) throws Exception {
        List<String> errors = new ArrayList<>();
        for(Credential cred: credentials) {
            Channel ch = dbMasterDao.getItem(cred.getChannel(), Channel.class);
            Marketplace mp = dbMasterDao.getItem(cred.getMarketplace(), Marketplace.class);
            String msg = fxActivation.apply(mp, ch, cred);
            if(!StringUtils.isBlank(msg)) errors.add(msg);
        }
        if(errors.size() > 0) throw new BaseException("APP_ERROR", "sendMarketplaceAccountsActivation errors: "+errors.toString());
    }

    /**
     * Increments the word's counter in the company's adwords_track JSON, writes the JSON back to
     * the company row and stores the same text on the passed object.
     */
    public static void trackAdWords(MasterRWBaseDao masterDao, Company company, String word) {
        ObjectNode root = company.getAdwords_track();
        setWordCount(word, root);
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("adwords",root.toString());
        params.addValue("company",company.getId());
        company.setAdwords_track(root.toString());
        masterDao.retryUpdateQuery("update company set adwords_track=:adwords where id=:company",params);
    }

    /**
     * Same counting for an account, kept in the words array of the account's setting JSON.
     */
    public static void trackAdWords(MasterRWBaseDao masterDao, Account account, String word) {
        ObjectNode root = account.getSetting();
        setWordCount(word, root);
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("setting",root.toString());
        params.addValue("account",account.getId());
        account.setSetting(root.toString());
        masterDao.retryUpdateQuery("update account set setting=:setting where id=:account",params);
    }

    /**
     * Finds the entry of the words array whose word equals the given one ignoring case and raises
     * its count and modified time. Otherwise it appends an entry with count 1 and equal created
     * and modified times in local yyyy-MM-dd HH:mm:ss form. Example: [{word: renew, count: 2}]
     * with RENEW becomes count 3. root's words value, when present, must be an array or the cast
     * fails.
     */
    private static void setWordCount(String word, ObjectNode root){
        ArrayNode words = null;
        if(!root.has("words")) root.putArray("words");
        words = (ArrayNode)root.get("words");
        JsonNode wfound = null;
        for(JsonNode w: words) {
            if(w.get("word") != null && w.get("word").asText().equalsIgnoreCase(word)) {
                wfound=w;
                break;
            }
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if(wfound == null) {
            ObjectNode n = JsonNodeFactory.instance.objectNode();
            n.put("word",word);
            n.put("count",1);
            n.put("created",df.format(new Date()));
            n.put("modified",df.format(new Date()));
            words.add(n);
        } else {
            ObjectNode _o = (ObjectNode) wfound;
            _o.put("modified", df.format(new Date()));
            _o.put("count", wfound.get("count").asInt() + 1);
        }
    }

    /**
     * Deletes the payment transactions linked to payments of the company's valid services, then
     * those payments. Transactions go first because their subquery reads the payment rows the
     * second statement removes. Returns the queued accounting request when rebuild is true and
     * services exist, else null.
     */
    public static Run_request deleteCompanyPaymentsForActiveServices(
            MasterRWBaseDao masterDao,
            BaseDAO dbDao,
            Company company,
            Boolean rebuild
    ) {
        Run_request ret = null;
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company",company.getId());
        params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
        List<Long> companyServiceIds=masterDao.getQueryLongItems("select id from company_sr_service where company=:company and archived=:archived",params);
        if(!CollectionUtils.isEmpty(companyServiceIds)) {
            params.addValue("company_sr_service_ids", companyServiceIds);
            String sql = "delete from payment_transaction where id in(select payment_transaction from payment where company_sr_service in (:company_sr_service_ids))";
            masterDao.retryUpdateQuery(sql, params);
            sql = "delete from payment where company_sr_service in (:company_sr_service_ids)";
            masterDao.retryUpdateQuery(sql, params);
            // create accounting request
            if (rebuild) {
                ret = CommonCore.createCompanyAccountingRequest(dbDao, company);
            }

        }
        return ret;
    }

    /**
     * True when CommonUtils.getPendingPaymentsByParams finds any payment for the company and
     * service; a null or empty result means false.
     */
    public static boolean checkCompanyServicesPendingDebit(
            MasterBaseDao masterDao,
            Long companyId,
            Long companyServiceId
    ) {
        List<Payment> payments = CommonUtils.getPendingPaymentsByParams(masterDao,companyId,null, null,null,Boolean.TRUE,null,companyServiceId);
        return !CollectionUtils.isEmpty(payments);
    }

    /**
     * Sends the internal reactivation or deactivation notice. Subject and heading follow the
     * subscription status, where a missing subscription or status counts as active. Then come the
     * escaped company data and one line per service with its activation and expiration dates and
     * any error text.
     */
    public static void sendSubscriptionStatusEmail(
            MasterBaseDao masterBaseDao,
            Company company,
            Account account,
            List<Company_sr_serviceView> services,
            SmtpConfig smtp
    ) {
        ObjectMapper mapper=new ObjectMapper();
        ObjectNode setting=mapper.convertValue(company.getSetting(),ObjectNode.class);

        // subscription
        SettingSubscription subscription=CommonUtils.getSettingSubscription(setting);
        Boolean subscriptionActive=true;
        if(subscription != null && subscription.getStatus() != null && !subscription.getStatus().equalsIgnoreCase("active")) {
            subscriptionActive=false;
        }

        // email
        String[] paymentTo=smtp.getTo();
        String subject=(subscriptionActive ? "RIATTIVAZIONE" : "DISATTIVAZIONE")+" Abbonamento";
        String body="";

        // customer info
        subject+=": "+company.getEmail()+" ("+company.getId()+")";
        if(subscriptionActive) {
            body+="<b style=\"color: #0c0;\">RIATTIVAZIONE ABBONAMENTO</b>";
        } else {
            body+="<b style=\"color: #c00;\">DISATTIVAZIONE ABBONAMENTO</b>";
        }
        body+="<br><br><b>Cliente</b>";
        body+="<br>&nbsp;&nbsp;Company: "+escapeHtml(company.getName())+"&nbsp;("+company.getId()+")";
        body+="<br>&nbsp;&nbsp;Nazione: "+escapeHtml(company.getCountry());
        // Province is shown in parentheses unless it is exactly empty; a null province prints as
        // (null), because escapeHtml goes through String.valueOf.
        body+="<br>&nbsp;&nbsp;Città: "+escapeHtml(company.getCity())+("".equals(company.getProvince()) ? "" : "&nbsp;("+escapeHtml(company.getProvince())+")");
        body+="<br>&nbsp;&nbsp;Indirizzo: "+escapeHtml(company.getAddress());
        body+="<br>&nbsp;&nbsp;CAP: "+escapeHtml(company.getZip());
        body+="<br>&nbsp;&nbsp;P. IVA: "+escapeHtml(company.getVat());
        body+="<br>&nbsp;&nbsp;Cod. Fiscale:: "+escapeHtml(company.getFiscal_code());
        body+="<br>&nbsp;&nbsp;PEC: "+escapeHtml(company.getPec());
        body+="<br>&nbsp;&nbsp;SDI: "+escapeHtml(company.getInvoice_ecode());
        body+="<br>&nbsp;&nbsp;Telefono: "+escapeHtml(company.getPhone());
        body+="<br>&nbsp;&nbsp;Mobile: "+escapeHtml(company.getMobile());
        body+="<br>&nbsp;&nbsp;Lingua: "+escapeHtml(account.getLang());

        // services
        body+="<br><br><b>Servizi<br></b>";
        // The pattern has three y letters, which SimpleDateFormat prints as the full year, the
        // same as yyyy for four-digit years.
        SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyy HH:mm");
        for(Company_sr_serviceView service:services) {
            body+="&nbsp;&nbsp;"+service.getService().getName()+", "+dateFormat.format(service.getActivation_date())+", "+dateFormat.format(service.getExpiration_date());
            if(service.getError() != null && !service.getError().equals("")) {
                body+="<br>&nbsp;&nbsp;<b style=\"color: #c00;\">Attenzione</b>: "+service.getError();
            }
            body+="<br>";
        }

        // The plain-text copy turns <br> into newlines, removes <b> and </b> tags with their
        // attributes, turns &nbsp; into spaces and only then unescapes HTML entities, so escaped
        // company data reads normally. Other tags such as <i>, <a> or <font> stay in the text. The
        // other internal emails below use the same conversion.
        String text=StringEscapeUtils.unescapeHtml4(body.replaceAll("<br>","\n").replaceAll("</?b[^>]{0,}>","").replaceAll("&nbsp;"," "));

        // get email template
        String htmlTemplate=getGlobalSetting(masterBaseDao, "email-html-template").get("value").asText();
        // getGlobalSetting returns null when no array holds the key, and the get call on that null
        // throws NullPointerException, so both template entries must exist.
        String textTemplate=getGlobalSetting(masterBaseDao, "email-text-template").get("value").asText();
        body=fillEmailTemplate(htmlTemplate, body);
        text=fillEmailTemplate(textTemplate, text);

        CommonUtils.sendEmail(
                smtp.getHost()
                ,""+smtp.getPort()
                ,smtp.getUse_ssl()==1
                ,true
                ,smtp.getUsername()
                ,smtp.getPassword()
                ,smtp.getFrom()
                ,paymentTo
                ,subject
                ,true
                ,body
                ,text
                ,null
        );
    }

    /**
     * Internal services email. The subject gets a BUNDLE prefix for bundle subscriptions and ends
     * with the company email and id. The body lists the payment method, customer data, one line
     * per service with billing dates and the net-plus-VAT amount of its payment, then the
     * translated report traces of each payment.
     */
    public static void sendServicesEmail(
            MasterBaseDao dbDao,
            TranslationDao translationDao,
            Company company,
            Account account,
            List<Company_sr_serviceView> services,
            String subject,
            SmtpConfig smtp
    ) throws Exception {
        ObjectMapper mapper=new ObjectMapper();
        ObjectNode setting=mapper.convertValue(company.getSetting(),ObjectNode.class);

        // subscription
        SettingSubscription subscription=CommonUtils.getSettingSubscription(setting);
        Boolean subscriptionActive=true;
        if(subscription != null && subscription.getStatus() != null && !subscription.getStatus().equalsIgnoreCase("active")) {
            subscriptionActive=false;
        }
        // bundle
        if(CommonUtils.isBundleSubscription(dbDao, company)) {
            // The prefix is added before the body is started, so it appears in the red heading as
            // well as the subject.
            subject="BUNDLE - "+subject;
        }

        CommonUtils commonUtils=new CommonUtils(translationDao);
        Locale locale= LocaleUtils.toLocale("it");

        // email
        String[] paymentTo=smtp.getTo();
        String body="<b style=\"color: #c00;\">"+subject+"</b>";

        // customer info
        subject+=": "+company.getEmail()+" ("+company.getId()+")";

        // payment method
        if(!subscriptionActive) {
            body += "<br>STATO ABBONAMENTO:&nbsp;<b style=\"color: #c00;\">CANCELLATO</b>";
        }
        body+="<br><br><b>Metodo di pagamento</b>";
        body+="<br>"+subscription.getPaymentMethod();

        // customer info
        body+="<br><br><b>Cliente</b>";
        body+="<br>&nbsp;&nbsp;Company: "+escapeHtml(company.getName())+"&nbsp;("+company.getId()+")";
        body+="<br>&nbsp;&nbsp;Nazione: "+escapeHtml(company.getCountry());
        body+="<br>&nbsp;&nbsp;Città: "+escapeHtml(company.getCity())+("".equals(company.getProvince()) ? "" : "&nbsp;("+escapeHtml(company.getProvince())+")");
        body+="<br>&nbsp;&nbsp;Indirizzo: "+escapeHtml(company.getAddress());
        body+="<br>&nbsp;&nbsp;CAP: "+escapeHtml(company.getZip());
        body+="<br>&nbsp;&nbsp;P. IVA: "+escapeHtml(company.getVat());
        body+="<br>&nbsp;&nbsp;Cod. Fiscale:: "+escapeHtml(company.getFiscal_code());
        body+="<br>&nbsp;&nbsp;PEC: "+escapeHtml(company.getPec());
        body+="<br>&nbsp;&nbsp;SDI: "+escapeHtml(company.getInvoice_ecode());
        body+="<br>&nbsp;&nbsp;Telefono: "+escapeHtml(company.getPhone());
        body+="<br>&nbsp;&nbsp;Mobile: "+escapeHtml(company.getMobile());
        body+="<br>&nbsp;&nbsp;Lingua: "+escapeHtml(account.getLang());

        // services
        body+="<br><br><b>Servizi<br></b>";
        SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyy HH:mm");
        Double vatPerc=0.0;
        for(Company_sr_serviceView service:services) {
            Payment debit = null;
            body+="&nbsp;&nbsp;"+service.getService().getName()+", "+dateFormat.format(service.getBilling_start_date())+", "+dateFormat.format(service.getBilling_end_date());
            if(service.getPayment() != null) {
                debit=service.getPayment();
                PaymentExtraInfo extraInfo=new PaymentExtraInfo(debit);
                // The VAT rate comes from the first payment that has one and is kept for every
                // later service; a rate above 1 is read as a percentage. Example: vatPerc 25
                // becomes 0.25, and an amount of 125.0 shows 100.0 + VAT(25.0%) = 125.0.
                if(vatPerc.equals(0.0) && extraInfo.hasProperty(PaymentExtraInfo.Property.vatPerc)) {
                    vatPerc=extraInfo.getProperty(PaymentExtraInfo.Property.vatPerc,0.0);
                    if(vatPerc > 1) vatPerc=vatPerc/100;
                }
                // Net and gross are rounded to cents with Math.round on a value times 100, so 10.0
                // at rate 0.25 shows a net of 8.0.
                Double debitNoVat=(Math.round((debit.getAmount()/(1+(vatPerc)))*100))/100.0;
                body+=", "+debitNoVat+"&nbsp;+&nbsp;VAT("+(vatPerc*100)+"%)&nbsp;=&nbsp;"+(Math.round((debit.getAmount()*100))/100.0)+"&nbsp;"+debit.getCurrency();
            }
            if(service.getError() != null && !service.getError().equals("")) {
                body+="<br>&nbsp;&nbsp;<b style=\"color: #c00;\">Attenzione</b>: "+service.getError();
            }
            body+="<br>";
        }

        // trace info
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<String> projections=new ArrayList<String>();
        projections.add("trace_info");

        body+="<br><br><b>Report calcolo importo</b>";
        Integer count=0;
        for(Company_sr_serviceView service:services) {
            count++;
            body+="<br><b style=\"color:blue !important;\">"+count+". Servizio: "+service.getService().getName()+"</b>";
            Payment debit=null;
            if(service.getPayment() != null) {
                debit=service.getPayment();
                if(debit.getTrace_info() != null) {
                    try {
                        // A trace list that cannot be parsed, or a trace without object_context,
                        // silently ends processing for that payment, dropping it and any later
                        // traces of the same payment.
                        ArrayNode traces = mapper.readValue(debit.getTrace_info(),ArrayNode.class);
                        for(JsonNode trace:traces) {
                            if(trace.get("object_context").asText().equalsIgnoreCase(REPORT_CONTEXT)) {
                                // Each matching trace's full JSON text is passed to translate with
                                // the Italian locale; null or empty translations are left out.
                                String t=commonUtils.translate(trace.toString(), locale);
                                if(t != null && !t.equalsIgnoreCase("")) {
                                    body+="<br>&nbsp;&nbsp;"+t;
                                }
                            }
                        }
                    } catch(Exception e) {
                    }
                }
            }
            body+="<br>";
        }
        String text=StringEscapeUtils.unescapeHtml4(body.replaceAll("<br>","\n").replaceAll("</?b[^>]{0,}>","").replaceAll("&nbsp;"," "));

        // get email template
        String htmlTemplate=getGlobalSetting(dbDao, "email-html-template").get("value").asText();
        String textTemplate=getGlobalSetting(dbDao, "email-text-template").get("value").asText();
        body=fillEmailTemplate(htmlTemplate, body);
        text=fillEmailTemplate(textTemplate, text);

        CommonUtils.sendEmail(
                smtp.getHost()
                ,""+smtp.getPort()
                ,smtp.getUse_ssl()==1
                ,true
                ,smtp.getUsername()
                ,smtp.getPassword()
                ,smtp.getFrom()
                ,paymentTo
                ,subject
                ,true
                ,body
                ,text
                ,null
        );
    }

    /**
     * Internal email about an automatic payment. Per service it shows an installment number and
     * due date, a variable due window or the billing period, with the net-plus-VAT amount. Then
     * come the credit's translated method, its total, a transaction or payment id with a receipt
     * link when available, the report traces and the final total.
     */
    public static void sendPaymentEmail(
            MasterBaseDao masterBaseDao,
            TranslationDao translationDao,
            Company company,
            Account account,
            List<Company_sr_serviceView> services,
            Payment_transaction credit,
            SmtpConfig smtp
    ) {
        ObjectMapper mapper=new ObjectMapper();
        ObjectNode setting=mapper.convertValue(company.getSetting(),ObjectNode.class);

        // subscription
        SettingSubscription subscription=CommonUtils.getSettingSubscription(setting);
        Boolean subscriptionActive=true;
        if(subscription != null && subscription.getStatus() != null && !subscription.getStatus().equalsIgnoreCase("active")) {
            subscriptionActive=false;
        }

        CommonUtils commonUtils=new CommonUtils(translationDao);
        Locale locale= LocaleUtils.toLocale("it");

        // email
        String[] paymentTo=smtp.getTo();
        String subject="";
        // bundle
        if(CommonUtils.isBundleSubscription(masterBaseDao, company)) {
            subject+="BUNDLE - ";
        }
        String body="<b>Pagamento automatico</b>";
        if(!subscriptionActive) {
            subject+="DISATTIVAZIONE, ";
            body+="<br>per <b style=\"color: #c00;\">DISATTIVAZIONE ABBONAMENTO</b>";
        }
        subject+="Pagamento automatico: "+company.getEmail()+" ("+company.getId()+")";

        // customer info
        body+="<br><br><b>Cliente</b>";
        body+="<br>&nbsp;&nbsp;Company: "+escapeHtml(company.getName())+"&nbsp;("+company.getId()+")";
        body+="<br>&nbsp;&nbsp;Nazione: "+escapeHtml(company.getCountry());
        body+="<br>&nbsp;&nbsp;Città: "+escapeHtml(company.getCity())+("".equals(company.getProvince()) ? "" : "&nbsp;("+escapeHtml(company.getProvince())+")");
        body+="<br>&nbsp;&nbsp;Indirizzo: "+escapeHtml(company.getAddress());
        body+="<br>&nbsp;&nbsp;CAP: "+escapeHtml(company.getZip());
        body+="<br>&nbsp;&nbsp;P. IVA: "+escapeHtml(company.getVat());
        body+="<br>&nbsp;&nbsp;Cod. Fiscale:: "+escapeHtml(company.getFiscal_code());
        body+="<br>&nbsp;&nbsp;PEC: "+escapeHtml(company.getPec());
        body+="<br>&nbsp;&nbsp;SDI: "+escapeHtml(company.getInvoice_ecode());
        body+="<br>&nbsp;&nbsp;Telefono: "+escapeHtml(company.getPhone());
        body+="<br>&nbsp;&nbsp;Mobile: "+escapeHtml(company.getMobile());
        body+="<br>&nbsp;&nbsp;Lingua: "+escapeHtml(account.getLang());

        // services
        body+="<br><br><b>Servizi<br></b>";
        SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyy HH:mm");
        Double vatPerc=0.0;
        for(Company_sr_serviceView service:services) {
            Payment debit=service.getPayment();
            // prepaid billing is shown as an installment, variable billing as its due window, and
            // any other type or no payment as the billing period.
            Boolean isInstallment=(debit != null && Payment.BILLING_TYPE.prepaid.equals(debit.getBilling_type()));
            Boolean isVariable=(debit != null && Payment.BILLING_TYPE.variable.equals(debit.getBilling_type()));
            body+="&nbsp;&nbsp;"+service.getService().getName()+", ";
            if(debit != null) {
                PaymentExtraInfo extraInfo=new PaymentExtraInfo(debit);
                if(isInstallment) {
                    body+="Rata n° "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment,0)+", scaduta il "+dateFormat.format(debit.getDue_date());
                } else if(isVariable) {
                    body+="Variabile "+dateFormat.format(service.getStart_due_date())+", "+dateFormat.format(service.getEnd_due_date());
                } else {
                    body+=dateFormat.format(service.getBilling_start_date())+", "+dateFormat.format(service.getBilling_end_date());
                }
                if(vatPerc.equals(0.0) && extraInfo.hasProperty(PaymentExtraInfo.Property.vatPerc)) {
                    vatPerc=extraInfo.getProperty(PaymentExtraInfo.Property.vatPerc,0.0);
                    if(vatPerc > 1) vatPerc=vatPerc/100;
                }
                Double debitNoVat=(Math.round((debit.getAmount()/(1+(vatPerc)))*100))/100.0;
                body+=", "+debitNoVat+"&nbsp;+&nbsp;VAT("+(vatPerc*100)+"%)&nbsp;=&nbsp;"+(Math.round((debit.getAmount()*100))/100.0)+"&nbsp;"+debit.getCurrency();
                if(service.getSkip_payment() == 1) body+=" - SALDATO";
            } else {
                body+=dateFormat.format(service.getBilling_start_date())+", "+dateFormat.format(service.getBilling_end_date());
            }
            if(service.getError() != null && !service.getError().equals("")) {
                body+="<br>&nbsp;&nbsp;<b style=\"color: #c00;\">Attenzione</b>: "+service.getError();
            }
            body+="<br>";
        }

        // payment method
        Double totalNoVat=Math.round((credit.getAmount()/(1+(vatPerc)))*100)/100.0;
        // The total's net part uses the rate found among the debits, or 0 when none had one, in
        // which case net equals gross.
        body+="<br><b>Pagamento</b>";
        body+="<br>&nbsp;&nbsp;Method: "+commonUtils.translate(credit.getPayment_method().toString(),TRANSLATION_CONTEXT,locale);
        body+="<br>&nbsp;&nbsp;Total: "+totalNoVat+"&nbsp;+&nbsp;VAT("+(vatPerc*100)+"%)&nbsp;=&nbsp;"+Math.round((credit.getAmount()*100))/100.0+" "+credit.getCurrency();

        // payment proof
        PaymentTransactionExtraInfo extraInfo=new PaymentTransactionExtraInfo(credit);
        // The payment intent's transactionId is preferred; without it the intent id is shown,
        // followed by a receipt link read from charges.data[0].receipt_url. A failure reading that
        // link is written into the email instead of stopping the send.
        String paymentProof=extraInfo.getNestedProperty(PaymentTransactionExtraInfo.Property.paymentIntent,"transactionId","");
        if(StringUtils.isNotBlank(paymentProof)) {
            body+="<br>&nbsp;&nbsp;Transaction ID: "+paymentProof;
        } else {
            paymentProof=extraInfo.getNestedProperty(PaymentTransactionExtraInfo.Property.paymentIntent,"id","");
            if(StringUtils.isNotBlank(paymentProof)) {
                body+="<br>&nbsp;&nbsp;Payment ID: "+paymentProof;
                try {
                    JsonNode node=extraInfo.getNestedNode(PaymentTransactionExtraInfo.Property.paymentIntent,"charges");
                    body+="<br>&nbsp;&nbsp;<a href=\""+node.get("data").get(0).get("receipt_url").asText()+"\" target=\"_blank\">Ricevuta stripe</a>";
                } catch(Exception ex) {
                    body+="<br>&nbsp;&nbsp;Error reading recipe_url: "+ex.getMessage();

                }
            }
        }

        // trace info
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<String> projections=new ArrayList<String>();
        projections.add("trace_info");

        body+="<br><br><b>Report calcolo importo</b>";
        Integer count=0;
        for(Company_sr_serviceView service:services) {
            count++;
            // Each report heading marks settled services and shows escaped service notes in
            // italics.
            body+="<br><b style=\"color:blue !important;\">"+count+". Servizio: "+service.getService().getName()+(service.getSkip_payment() == 1 ? " - SALDATO" : "")+"</b>"+(StringUtils.isNotBlank(service.getNotes()) ? "<br><i>"+escapeHtml(service.getNotes())+"</i>":"");
            Payment debit=null;
            if(service.getPayment() != null) {
                debit=service.getPayment();
                if(debit.getTrace_info() != null) {
                    try {
                        ArrayNode traces = mapper.readValue(debit.getTrace_info(),ArrayNode.class);
                        for(JsonNode trace:traces) {
                            if(trace.get("object_context").asText().equalsIgnoreCase(REPORT_CONTEXT)) {
                                String t=commonUtils.translate(trace.toString(), locale);
                                if(t != null && !t.equalsIgnoreCase("")) {
                                    body+="<br>&nbsp;&nbsp;"+t;
                                }
                            }
                        }
                    } catch(Exception e) {
                    }
                }
            }
            body+="<br>";
        }

        // Final Total
        Double totalFinal=credit.getAmount();
        // The final total prints the raw credit amount, without the cent rounding used above.
        body+="<br><b>Totale Finale&nbsp;=&nbsp;<font color=\"#0000ff\">"+totalFinal+" "+credit.getCurrency()+"</font></b>";

        String text=StringEscapeUtils.unescapeHtml4(body.replaceAll("<br>","\n").replaceAll("</?b[^>]{0,}>","").replaceAll("&nbsp;"," "));

        // get email template
        String htmlTemplate=getGlobalSetting(masterBaseDao, "email-html-template").get("value").asText();
        String textTemplate=getGlobalSetting(masterBaseDao, "email-text-template").get("value").asText();
        body=fillEmailTemplate(htmlTemplate, body);
        text=fillEmailTemplate(textTemplate, text);

        CommonUtils.sendEmail(
                smtp.getHost()
                ,""+smtp.getPort()
                ,smtp.getUse_ssl()==1
                ,true
                ,smtp.getUsername()
                ,smtp.getPassword()
                ,smtp.getFrom()
                ,paymentTo
                ,subject
                ,true
                ,body
                ,text
                ,null
        );
    }

    /**
     * Partner variant of the payment email. It lists only services whose payment has a positive
     * partnerPerc and adds each one's partner net total, and its gross at that payment's VAT rate,
     * to running sums. It ends with those sums instead of the credit amount, and unlike the other
     * payment email it neither marks a bundle subscription nor shows a payment id.
     */
    public static void sendPaymentEmailPartner(
            MasterBaseDao masterBaseDao,
            TranslationDao translationDao,
            Company company,
            Account account,
            List<Company_sr_serviceView> services,
            Payment_transaction credit,
            SmtpConfig smtp
    ) {
        CommonUtils commonUtils=new CommonUtils(translationDao);
        Locale locale= LocaleUtils.toLocale("it");
        ObjectMapper mapper=new ObjectMapper();
        ObjectNode setting=mapper.convertValue(company.getSetting(),ObjectNode.class);

        // subscription
        SettingSubscription subscription=CommonUtils.getSettingSubscription(setting);
        Boolean subscriptionActive=true;
        if(subscription != null && subscription.getStatus() != null && !subscription.getStatus().equalsIgnoreCase("active")) {
            subscriptionActive=false;
        }

        // email
        String subject="Pagamento automatico";
        String body="<b>Pagamento automatico</b>";
        subject+=": "+company.getEmail()+" ("+company.getId()+")";
        if(!subscriptionActive) {
            body+="<br>per <b style=\"color: #c00;\">DISATTIVAZIONE ABBONAMENTO</b>";
        }

        // customer info
        body+="<br><br><b>Cliente</b>";
        body+="<br>&nbsp;&nbsp;Company: "+escapeHtml(company.getName())+"&nbsp;("+company.getId()+")";
        body+="<br>&nbsp;&nbsp;Nazione: "+escapeHtml(company.getCountry());
        body+="<br>&nbsp;&nbsp;Città: "+escapeHtml(company.getCity())+("".equals(company.getProvince()) ? "" : "&nbsp;("+escapeHtml(company.getProvince())+")");
        body+="<br>&nbsp;&nbsp;Indirizzo: "+escapeHtml(company.getAddress());
        body+="<br>&nbsp;&nbsp;CAP: "+escapeHtml(company.getZip());
        body+="<br>&nbsp;&nbsp;P. IVA: "+escapeHtml(company.getVat());
        body+="<br>&nbsp;&nbsp;Cod. Fiscale:: "+escapeHtml(company.getFiscal_code());
        body+="<br>&nbsp;&nbsp;PEC: "+escapeHtml(company.getPec());
        body+="<br>&nbsp;&nbsp;SDI: "+escapeHtml(company.getInvoice_ecode());
        body+="<br>&nbsp;&nbsp;Telefono: "+escapeHtml(company.getPhone());
        body+="<br>&nbsp;&nbsp;Mobile: "+escapeHtml(company.getMobile());
        body+="<br>&nbsp;&nbsp;Lingua: "+escapeHtml(account.getLang());

        // services
        body+="<br><br><b>Servizi<br></b>";
        SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyy HH:mm");
        Double totalPartner=0.0;
        Double totalPartnerNoVat=0.0;
        for(Company_sr_serviceView service:services) {
            if(service.getPayment() != null) {
                Payment debit=service.getPayment();
                PaymentExtraInfo extraInfo=new PaymentExtraInfo(debit);
                // Services whose payment has no positive partnerPerc are left out of this list and
                // of its totals.
                Double partnerPerc=extraInfo.getProperty(PaymentExtraInfo.Property.partnerPerc,0.0);

                if(partnerPerc > 0) {
                    body+="&nbsp;&nbsp;"+service.getService().getName()+", "+dateFormat.format(service.getBilling_start_date())+", "+dateFormat.format(service.getBilling_end_date());
                    Double totalServicePartnerNoVat=extraInfo.getProperty(PaymentExtraInfo.Property.totalPartnerNoVat,0.0);
                    String detailReportUrl="";
                    if(extraInfo.hasProperty(PaymentExtraInfo.Property.detailReportUrl)) {
                        detailReportUrl=extraInfo.getProperty(PaymentExtraInfo.Property.detailReportUrl,"");
                    }
                    // Here the rate is read per payment and not carried over; a rate above 1 is
                    // divided by 100. Example: a partner net of 40.0 at rate 25 adds 40.0 to the
                    // net total and 50.0 to the gross total.
                    Double vatPerc=extraInfo.getProperty(PaymentExtraInfo.Property.vatPerc,0.0);
                    if(vatPerc > 1) vatPerc=vatPerc/100;
                    Double totalServicePartner=totalServicePartnerNoVat*(1+vatPerc);
                    totalPartnerNoVat+=totalServicePartnerNoVat;
                    totalPartner+=totalServicePartner;
                    body+=", "+(Math.round((totalServicePartnerNoVat*100))/100.0)+"&nbsp;+&nbsp;VAT("+(vatPerc*100)+"%)&nbsp;=&nbsp;"+(Math.round((totalServicePartner*100))/100.0)+"&nbsp;"+debit.getCurrency();
                    if(service.getSkip_payment() == 1) body+=" - SALDATO";
                    if(!detailReportUrl.equals("")) {
                        body+="<br>&nbsp;&nbsp;<a href=\""+detailReportUrl+"\" target=\"_blank\">Scarica il report ordini</a>";
                    }
                    if(service.getError() != null && !service.getError().equals("")) {
                        body+="<br>&nbsp;&nbsp;<b style=\"color: #c00;\">Attenzione</b>: "+service.getError();
                    }
                    body+="<br><br>";
                }
            }
        }

        // trace info
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<String> projections=new ArrayList<String>();
        projections.add("trace_info");

        body+="<b>Report calcolo importo</b>";
        Integer count=0;
        // The report section covers every service, including those left out above, and accepts
        // traces of both report contexts.
        for(Company_sr_serviceView service:services) {
            count++;
            body+="<br><b style=\"color:blue !important;\">"+count+". Servizio: "+service.getService().getName()+(service.getSkip_payment() == 1 ? " - SALDATO" : "")+"</b>";
            Payment debit=null;
            if(service.getPayment() != null) {
                debit=service.getPayment();
                if(debit.getTrace_info() != null) {
                    try {
                        ArrayNode traces = mapper.readValue(debit.getTrace_info(),ArrayNode.class);
                        for(JsonNode trace:traces) {
                            if(trace.get("object_context").asText().equalsIgnoreCase(REPORT_CONTEXT) || trace.get("object_context").asText().equalsIgnoreCase(REPORT_CONTEXT_PARTNER)) {
                                String t=commonUtils.translate(trace.toString(), locale);
                                if(t != null && !t.equalsIgnoreCase("")) {
                                    body+="<br>&nbsp;&nbsp;"+t;
                                }
                            }
                        }
                    } catch(Exception e) {
                    }
                }
            }
            body+="<br>";
        }

        // payment method
        body+="<br><b>Rinnovo servizi tramite</b>";
        body+="<br>&nbsp;&nbsp;Method: "+commonUtils.translate(credit.getPayment_method().toString(),TRANSLATION_CONTEXT,locale);
        // The final line shows the summed partner net and gross, each rounded to cents, rather
        // than the credit amount.
        body+="<br><b>Totale Finale&nbsp;=&nbsp;<font color=\"#0000ff\">"+(Math.round((totalPartnerNoVat*100))/100.0)+"&nbsp;+&nbsp;IVA&nbsp;=&nbsp;"+(Math.round((totalPartner*100))/100.0)+"&nbsp;"+credit.getCurrency()+"</font></b>";

        String text=StringEscapeUtils.unescapeHtml4(body.replaceAll("<br>","\n").replaceAll("</?b[^>]{0,}>","").replaceAll("&nbsp;"," "));

        // get email template
        String htmlTemplate=getGlobalSetting(masterBaseDao, "email-html-template").get("value").asText();
        String textTemplate=getGlobalSetting(masterBaseDao, "email-text-template").get("value").asText();
        body=fillEmailTemplate(htmlTemplate, body);
        text=fillEmailTemplate(textTemplate, text);

        CommonUtils.sendEmail(
                smtp.getHost()
                ,""+smtp.getPort()
                ,smtp.getUse_ssl()==1
                ,true
                ,smtp.getUsername()
                ,smtp.getPassword()
                ,smtp.getFrom()
                ,smtp.getTo()
                ,subject
                ,true
                ,body
                ,text
                ,null
        );
    }

    /**
     * Sends a short confirmation whose subject and body are translation keys rendered in the
     * account's language with the company name and the amount rounded to cents. The mail goes to
     * smtp.getTo(), the same recipients as the internal emails.
     */
    public static void sendPaymentEmailRecipt(
            MasterBaseDao masterBaseDao,
            TranslationDao translationDao,
            Company company,
            Account account,
            Payment_transaction credit,
            List<Company_sr_service> services,
            SmtpConfig smtp
    ) {
        CommonUtils commonUtils=new CommonUtils(translationDao);
        Locale locale= LocaleUtils.toLocale(account.getLang());

        // subject & body
        String subject="";
        String body="";
        HashMap<String, Object> args=new HashMap<String, Object>();

        // OK
        args.put("company_name", company.getName());
        args.put("amount", (Math.round((credit.getAmount()*100))/100.0));

        subject=commonUtils.translate("AUTOMATIC_PAYMENT_OK_SUBJECT", TRANSLATION_CONTEXT, locale, args);
        body=commonUtils.translate("AUTOMATIC_PAYMENT_OK_BODY", TRANSLATION_CONTEXT, locale, args);
        // The translated body is converted to text without unescaping HTML entities, unlike the
        // internal emails.
        String text=body.replaceAll("<br>","\n").replaceAll("</?b[^>]{0,}>","").replaceAll("&nbsp;"," ");

        // get email template
        String htmlTemplate=getGlobalSetting(masterBaseDao, "email-html-template").get("value").asText();
        String textTemplate=getGlobalSetting(masterBaseDao, "email-text-template").get("value").asText();
        body=fillEmailTemplate(htmlTemplate, body);
        text=fillEmailTemplate(textTemplate, text);

        CommonUtils.sendEmail(
                smtp.getHost()
                ,""+smtp.getPort()
                ,smtp.getUse_ssl()==1
                ,true
                ,smtp.getUsername()
                ,smtp.getPassword()
                ,smtp.getFrom()
                ,smtp.getTo()
                ,subject
                ,true
                ,body
                ,text
                ,null
        );
    }

    /**
     * Searches each array-valued top-level field of the global setting row, in field order, with
     * CommonUtils.searchSettingForEntity and returns the first hit; non-array fields are skipped.
     * Returns null when the row is missing or no array holds the key.
     */
    public static JsonNode getGlobalSetting(MasterBaseDao masterBaseDao, String key) {
        JsonNode ret=null;
        MapSqlParameterSource args;
        args=new MapSqlParameterSource();
        args.addValue("object_key", "global_setting");
        args.addValue("object_type", "veldeza");
        Setting globalSetting=masterBaseDao.getQueryItem ("select * from setting where object_key = :object_key and object_type = :object_type", Setting.class, args);
        if (null!=globalSetting) {
            JsonNode setting=globalSetting.getSetting();
            Iterator<Map.Entry<String,JsonNode>> fields=setting.fields();
            while(fields.hasNext()) {
                Map.Entry<String,JsonNode> field=fields.next();
                if(field.getValue().isArray()) {
                    JsonNode _node=CommonUtils.searchSettingForEntity(field.getValue(),key);
                    if(_node != null) {
                        ret=_node;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * String.valueOf turns null into the text null before escaping, so a null value prints as null
     * rather than throwing.
     */
    private static String escapeHtml(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    /**
     * Replaces %content%, %date%, %time% and %admin_email% in the template; unknown %name%
     * placeholders are left as they are. StrSubstitutor also resolves placeholders inside
     * substituted values, so a %date% within the content is replaced too.
     */
    public static String fillEmailTemplate(String template, String content) {
        Map<String, String> data=new HashMap<String, String>();
        data.put("content", content);

        // date: yyyy-mm-dd
        SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd");
        // time: hh:mm
        SimpleDateFormat timeFormatter=new SimpleDateFormat("hh:mm");
        // One instant feeds both fields. The time pattern uses hh, a 12-hour clock with no AM or
        // PM marker, so 14:05 prints as 02:05.
        Date now=new Date();
        data.put("date", dateFormatter.format(now));
        data.put("time", timeFormatter.format(now));

        // admin email
        data.put("admin_email", "supporto@vendorhub.example");

        StrSubstitutor sub=new StrSubstitutor(data, "%", "%");
        template=sub.replace(template);
        return template;
    }

    /**
     * Returns the oldest ok row with a positive amount for the company from the master schema's
     * payment_transaction table. Errors are rethrown as BaseException with code
     * PAYMENTS_BY_PARAMS_GET_ERROR: a BaseException passes on its original message and inner
     * exception, and any other exception becomes the cause.
     */
    public static Payment getFirstValidPayment(MasterBaseDao masterBaseDao, Long companyId) {
        try {
            MapSqlParameterSource args;
            args = new MapSqlParameterSource();
            args.addValue("company", companyId);
            String query = "SELECT * ";
            query += " FROM sr_master.payment_transaction";
            query += " WHERE company = :company";
            query += " and status like 'ok'";
            query += " and amount > 0";
            query += " ORDER BY created asc limit 1";
            return masterBaseDao.getQueryItem(query, Payment.class, args);
        } catch (BaseException e) {
            throw new BaseException(
                    "PAYMENTS_BY_PARAMS_GET_ERROR"
                    , "sr_company_ws.error.payment"
                    , e.getOriginalMessage()
                    , e.getException()
            );
        } catch (Exception e) {
            throw new BaseException(
                    "PAYMENTS_BY_PARAMS_GET_ERROR"
                    , "sr_company_ws.error.payment"
                    , e.getLocalizedMessage()
                    , e
            );
        }
    }

    /**
     * Loads one server by id from the master schema; errors are rewrapped as in
     * getFirstValidPayment, with code SERVER_BY_PARAMS_GET_ERROR and the generic message key.
     */
    public static Server getServerByParams(MasterBaseDao masterBaseDao, Long serverId) {
        try {
            MapSqlParameterSource args;
            args = new MapSqlParameterSource();

            args.addValue("serverId", serverId);
            String query = "SELECT * ";
            query += " FROM sr_master.server";
            query += " WHERE id = :serverId";
            query += " limit 1";
            return masterBaseDao.getQueryItem(query, Server.class, args);
        } catch (BaseException e) {
            throw new BaseException(
                    "SERVER_BY_PARAMS_GET_ERROR"
                    , "sr_company_ws.error.generic"
                    , e.getOriginalMessage()
                    , e.getException()
            );
        } catch (Exception e) {
            throw new BaseException(
                    "SERVER_BY_PARAMS_GET_ERROR"
                    , "sr_company_ws.error.generic"
                    , e.getLocalizedMessage()
                    , e
            );
        }
    }

    /**
     * Builds the message, a line separator and the full stack trace; a BaseException contributes
     * its original message instead of the localized one. null gives an empty string, and any
     * failure while formatting gives a fixed fallback text.
     */
    public static String exceptionMessage(Exception ex) {
        String msg = "";
        if (null != ex) {
            try {
                String stackTraceAsString = Throwables.getStackTraceAsString(ex);
                msg = String.format("%s %n %s", ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getLocalizedMessage(), stackTraceAsString);
            } catch (Exception ex1) {
                msg = "Exception handling exception message in CommonCore.exceptionMessage";
            }
        }
        return msg;
    }

    /**
     * Adds calendar days in the default time zone, so across a daylight-saving change the
     * wall-clock time is kept rather than exactly 24 hours per day being added. days is cut to int
     * and must be non-null; negative values go back in time.
     */
    public static Date dateAddDays(Date dt, Long days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        cal.add(Calendar.DATE, days.intValue());
        return cal.getTime();
    }

    /**
     * Queues a marketplace refunds download for one shop when no matching request is unfinished
     * and, if expiredDate is given, none with the same fields was created after it. Example: with
     * expiredDate six hours ago, a matching request created three hours ago blocks a new one,
     * while one from eight hours ago does not.
     */
    public static Run_request createOrdersRefundRequest(
            BaseDAO dbDao,
            Company company,
            String context,
            Integer priority,
            Long shopId,
            Long accountId,
            Date expiredDate
    ) throws Exception {
        dbDao.setDbName(company.getDb_sr_company());
        Run_request ret = new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(priority);

        ObjectNode arguments= JsonNodeFactory.instance.objectNode();
        arguments.put("downloadData", "marketplace_refunds");
        ret.setArguments(arguments.toString());

        ret.setObject_ids(shopId.toString());
        ret.setObject_type("shop");
        ret.setStatus("pending");
        ret.setOperation("order_download");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Orders refunded handled through _context_",
                "_context_",context));
        ret.setCreated(new Date());
        ret.setModified(new Date());
        // A null expiredDate skips the second check; the conditions are evaluated left to right,
        // so the expiry query runs only when no duplicate is unfinished.
        if(!runRequestExists(dbDao, company,ret) && (expiredDate == null || checkLastRunRequestExpired(dbDao, company, ret, expiredDate))) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * True when no run_request with the same object_ids, object_type, arguments and operation, in
     * any status, was created after expiredDate. A null count is treated like a match found and
     * returns false.
     */
    public static boolean checkLastRunRequestExpired(
            BaseDAO dbDao,
            Company company,
            Run_request rq,
            Date expiredDate
    ) throws BaseException {
        Boolean ret=false;
        MapSqlParameterSource params = new MapSqlParameterSource();
        String arguments = rq.getArguments().toString();
        params.addValue("object_ids", rq.getObject_ids());
        params.addValue("object_type", rq.getObject_type());
        params.addValue("arguments", arguments);
        params.addValue("operation", rq.getOperation());
        params.addValue("expired_date", expiredDate);

        // timediff(expired, created) is negative exactly when created is later than expiredDate.
        String query = "select count(*) from "+company.getDb_sr_company()
                + ".run_request where object_ids=:object_ids and object_type=:object_type and arguments=:arguments and operation=:operation and created is not null and (timediff(:expired_date, created) < 0)";

        Long n = dbDao.getQueryItem(query,Long.class,params);
        if(n != null && n == 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns products of the shop_catalog's catalog that have a listing on its shop and whose
     * three category levels, joined with |, equal one of categories. An empty collection returns
     * an empty list without a query, and errors are wrapped in BaseException.
     */
    public static List<Long> getAffectedProductIds(
            BaseDAO companyBaseDAO,
            Company company,
            Shop_catalog shop_catalog,
            Collection<String> categories
    ) {
        if(categories.isEmpty()) return new ArrayList<>();
        try {
            final String dbName = company.getDb_sr_company();
            final MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", shop_catalog.getCatalog());
            args.addValue("shop", shop_catalog.getShop());
            args.addValue("categories", categories);

            String query = "SELECT DISTINCT product.id";
            query += " FROM "+dbName+".product";
            query += " INNER JOIN "+dbName+".listing ON listing.product = product.id";
            query += " WHERE listing.catalog = :catalog AND listing.shop = :shop";
            // CONCAT_WS keeps empty strings but skips NULLs: levels A, B and an empty third give
            // A|B|, while a NULL third gives A|B, so callers must build keys the same way.
            query += " AND CONCAT_WS('|', product.catalog_category1, product.catalog_category2, product.catalog_category3) IN (:categories)";
            logger.debug("getAffectedProductIds: {} [{}]", query, args.getValues());
            return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args, Long.class);
        } catch (Exception e) {
            throw new BaseException("PRODUCT_AFFECTED_BY_CATEGORY_ERROR", "sr_company.error.catalog", e);
        }
    }

    /**
     * Returns listings of the shop and catalog that reference any removed rule id in any of the
     * seven rule columns. An empty set returns an empty list without a query; errors are wrapped
     * in BaseException.
     */
    public static Collection<? extends Long> getListingIdAffectedByRules(BaseDAO companyBaseDAO, Company company, Shop_catalog shop_catalog, Set<Long> ruleIdsRemoved) {
        if(ruleIdsRemoved.isEmpty()) return new ArrayList<>();
        try {
            final String dbName = company.getDb_sr_company();
            final MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", shop_catalog.getCatalog());
            args.addValue("shop", shop_catalog.getShop());
            args.addValue("ruleIds", ruleIdsRemoved);
            String query="SELECT DISTINCT listing.id";
            query += " FROM "+dbName+".listing ";
            query += " WHERE listing.catalog = :catalog AND listing.shop = :shop";
            query += " AND (" +
                    "     listing.shipping_rule in (:ruleIds) " +
                    "      or listing.payment_rule in (:ruleIds) " +
                    "      or listing.markup_rule in (:ruleIds) " +
                    "      or listing.template_rule in (:ruleIds) " +
                    "      or listing.title_rule in (:ruleIds) " +
                    "      or listing.quantity_rule in (:ruleIds) " +
                    "      or listing.policy_rule in (:ruleIds) " +
                    "    ) ";
            logger.debug("getAffectedProductIds: {} [{}]", query, args.getValues());
            return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args, Long.class);
        } catch (Exception e) {
            throw new BaseException("getListingIdAffectedByRules", "sr_company.error.catalog", e);
        }
    }

    /**
     * listing is not qualified with a schema here, so the DAO's connection must already be on the
     * company schema. An empty collection returns an empty list without a query.
     */
    public static List<Long> getListingIdByProductIds(BaseDAO companyBaseDAO, Collection<Long> productIds, Long shop, Long catalog) {
        if(productIds.isEmpty()) return new ArrayList<>();

        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("ids", productIds);
        args.addValue("shop", shop);
        args.addValue("catalog", catalog);
        String query = " SELECT distinct id " +
                " FROM listing " +
                "WHERE shop = :shop " +
                "   and catalog = :catalog " +
                "   AND product IN (:ids)";
        logger.debug("Get Listing by Product ids QUERY: {} shop[{}] product ids count[{}]", query, shop, productIds.size());
        return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args, Long.class);
    }

    /**
     * Queues a company_maintainance request to activate or deactivate marketplace accounts for the
     * given company services.
     */
    public static Run_request createMarketplaceAccountsActivationRequest(
            BaseDAO dbDao,
            Company company,
            Long accountId,
            Collection<Long> companyServicesToUpdateIds,
            boolean activate) throws Exception {
        dbDao.setDbName(company.getDb_sr_company());
        Run_request ret = new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(1);

        ObjectNode arguments = JsonNodeFactory.instance.objectNode();
        arguments.put("activate", activate);
        arguments.put("action", "marketplace_accounts_activation");
        ret.setArguments(arguments.toString());

        // object_ids holds the service ids joined with commas in iteration order, and activate is
        // a JSON boolean in arguments, so activation and deactivation for the same services are
        // separate requests.
        ret.setObject_ids(String.join(",", companyServicesToUpdateIds.stream().map(el -> el.toString()).collect(Collectors.toList())));
        ret.setObject_type("company_service");
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Send marketplace accounts activation for company=_company_, activation=_activation_, ","_company_",company.getId().toString(), "_activation_", Boolean.toString(activate)));
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Queues a partners_update for the target; the DAO must already point at the company schema
     * because no database name is set here.
     */
    public static Run_request createPartnersUpdateRequest(
            CompanyBaseDao dbDao,
            Company company,
            Long accountId,
            Collection<Long> ids,
            String entityCode,
            PartnerTargetEnum target) {
        Run_request ret = new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(1);

        ObjectNode arguments = JsonNodeFactory.instance.objectNode();
        arguments.put("action", "partners_update");
        arguments.put("target", target.toString());
        arguments.put("entityCode", entityCode);
        ret.setArguments(arguments.toString());

        // object_type is the target class's simple name lowercased, and target must be non-null. A
        // null ids leaves object_ids null, which never matches by SQL equality in
        // runRequestExists, so such requests are always inserted.
        ret.setObject_type(target.getClazz().getSimpleName().toLowerCase());
        ret.setObject_ids(ids == null ? null : ids.stream().map(Object::toString).collect(Collectors.joining(",")));
        ret.setStatus("pending");
        ret.setOperation("company_maintainance");
        ret.setDescription(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT,"Update _target_ partners", "_target_", target.toString()));
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            dbDao.insertItem(ret, Run_request.class);
        }
        return ret;
    }

    /**
     * Queues a check_errors download for listing ids of one shop. Unlike most create methods it
     * returns what insertItem returns, or null when a duplicate is unfinished; ids must be
     * non-null, and no description is set.
     */
    public static Run_request createListingsCheckErrorsRequest(
            CompanyBaseDao dbDao,
            Company company,
            Long accountId,
            Collection<Long> ids,
            Long shopId) {
        Run_request ret = new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(1);

        ObjectNode arguments = JsonNodeFactory.instance.objectNode();
        arguments.put("action", "check_errors");
        arguments.put("shop", shopId);
        ret.setArguments(arguments.toString());

        ret.setObject_type("listing");
        ret.setObject_ids(ids.stream().map(Object::toString).collect(Collectors.joining(",")));
        ret.setStatus("pending");
        ret.setOperation("listing_download");
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            return dbDao.insertItem(ret, Run_request.class);
        }
        return null;
    }

    /**
     * Queues a refund check download for order heads. Like the listing error check, it returns
     * insertItem's result, or null for a duplicate; ids must be non-null.
     */
    public static Run_request createCheckOrdersRefundsRequest(
            CompanyBaseDao dbDao,
            Company company,
            Long accountId,
            Collection<Long> ids) {
        Run_request ret = new Run_request();
        ret.setAccount(accountId);
        ret.setCompany(company.getId());
        ret.setRun_schedule(0L);
        ret.setPriority(1);

        ObjectNode arguments = JsonNodeFactory.instance.objectNode();
        arguments.put("downloadData", "check_orders_refund");
        ret.setArguments(arguments.toString());

        ret.setObject_type("order_head");
        ret.setObject_ids(ids.stream().map(Object::toString).collect(Collectors.joining(",")));
        ret.setStatus("pending");
        ret.setOperation("order_download");
        ret.setCreated(new Date());
        ret.setModified(new Date());
        if(!runRequestExists(dbDao, company,ret)) {
            return dbDao.insertItem(ret, Run_request.class);
        }
        return null;
    }
    
	/**
	 * Reduces each merchant id to a registrable domain and joins the results with a comma and a
	 * space, keeping duplicates and input order. Blank ids and blank intermediate results are
	 * dropped. Hosts are cut to their top private domain using Guava's public suffix data, so a
	 * host with a subdomain under a two-part suffix such as co.uk keeps only the label before the
	 * suffix plus the suffix.
	 */
	public static String normalizeMerchantIdDomains(Stream<String> merchantIdsStream) {
		return merchantIdsStream
	        .filter(StringUtils::isNotBlank)
	        .map(merchantId -> {
	            // An id containing @ keeps the text after the first @, so one ending in @ becomes
	            // empty and is dropped by the next filter. Otherwise the URI host is used when the
	            // id parses with one; a bare domain has no host and passes through unchanged.
	            if(merchantId.indexOf('@') >= 0) {
	                return merchantId.substring(merchantId.indexOf("@") +1);
	            } else {
	                try {
	                    final String host = new URI(merchantId).getHost();
	                    if(host != null) {
	                        return host;
	                    } else {
	                        return merchantId;
	                    }
	                } catch (URISyntaxException e) {
	                    return merchantId;
	                }
	            }
	        })
	        .filter(StringUtils::isNotBlank)
	        .map(host -> {
	            // Anything InternetDomainName rejects, or a name with no private domain under a
	            // public suffix, such as a bare suffix, is kept as given; a single-label name has
	            // no parent and is kept too.
	            try {
	                final InternetDomainName domainName = InternetDomainName.from(host);
	                if(domainName.hasParent()) {
	                    return domainName.topPrivateDomain().toString();
	                } else {
	                    return domainName.toString();
	                }
	            } catch (Exception e) {
	                return host;//not a domain!
	            }
	        })
	        .filter(StringUtils::isNotBlank)
	        .collect(Collectors.joining(", "));
}
}
