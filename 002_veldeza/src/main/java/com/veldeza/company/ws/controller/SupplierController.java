/*
 * Exposes REST endpoints that list master suppliers and company supplier records, read and save
 * per-company supplier settings, delete company suppliers and copy billing data. Each handler
 * checks the session login. Delete, upsert and billing copy also require admin rights or a
 * supplier permission. Failures are thrown as WebBaseException carrying HTTP 200 and an error
 * code; results are wrapped in a Response inside a ResponseEntity. Settings trees come from the
 * "post-sales-suppliers-settings"/"meta_template" setting, filtered by the label
 * "supplier-setting-<code>". Saved definitions are merged back into that tree on read and stored
 * as JSON text on upsert. A '|'-separated schema kept in a supplier's definition is turned into
 * export profile fields by exportFieldsFromSchema and getSupplierExportProfile.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.enums.SettingSupplierEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Supplier;
import com.veldeza.common.model.json.CompanySupplierExtraInfo;
import com.veldeza.common.model.json.SupplierShipper;
import com.veldeza.company.ws.dao.Company_supplierDAO;
import com.veldeza.company.ws.service.SupplierService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.SupplierDAO;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SupplierController
{

    private static final Logger logger = LoggerFactory.getLogger(SupplierController.class.getName());

    @Value("${default.start}")
    private Long defaultStart;

    @Value("${default.limit}")
    private Integer defaultLimit;

    /**
     * Source of the login check, the caller's account for delete logging, and the anonymization
     * flag read through Anonymizer.
     */
    @Autowired
    private SessionManager session;

    @Autowired
    private SettingDAO settingDAO;

    @Autowired
    private SupplierDAO supplierDAO;

    @Autowired
    private Company_supplierDAO companySupplierDAO;

    /**
     * Supplies the admin and permission checks, the merge of stored settings into the template,
     * and message translation.
     */
    @Autowired
    private WebCommonUtils commonUtils;


    @Autowired
    private SupplierService supplierService;

    /**
     * Returns one page of master suppliers, keeping only those whose lower-cased code has a
     * settings section in the meta template. Each kept entry is enriched with status, count,
     * admin=false and hasExportProfile. For example, a supplier with code "ABC" is looked up under
     * "supplier-setting-abc"; if the company count is 3 it gets status "active" and count 3.
     */
    @GetMapping("/suppliers")
    public Object getSuppliers(Pagination pagination,
                    @RequestParam(value = "projections", required = false) final List<String> projections)
                    throws WebBaseException
    {
        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            // The global setting holds the export profile defaults; when it is missing, profiles
            // stays null and every supplier reports hasExportProfile false.
            Setting globalSettings = settingDAO.getSetting("global_setting", "veldeza");
            JsonNode profiles = null;
            if (globalSettings != null) {
                profiles = globalSettings.getSetting().get("export-profile-defaults");
            }

            // No filter values are added, so only the pagination bounds the DAO query.
            MapSqlParameterSource args = new MapSqlParameterSource();
            List<Supplier> suppliers = supplierDAO.getSuppliers(args, pagination);
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode osuppliers = JsonNodeFactory.instance.arrayNode();
            // The template is fetched once and reused for every supplier in the loop.
            Setting baseSetting = settingDAO.getSetting("post-sales-suppliers-settings", "meta_template");
            for (Supplier supplier : suppliers) {
                List<String> labels = new ArrayList<>();
                labels.add("supplier-setting-" + supplier.getCode().toLowerCase());

                ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
                if (baseSetting != null) {
                    // Without a template, settingList stays an empty array, so the size check
                    // below drops every supplier.
                    settingList = CommonUtils.findSettingNodes(labels, 0, baseSetting.getSetting().get("children"));
                }
                // Suppliers without a settings section are left out entirely, so the returned
                // array can be shorter than the page that was read.
                if (settingList.size() > 0) {
                    ObjectNode osupplier = mapper.convertValue(supplier, ObjectNode.class);
                    Integer count = companySupplierDAO.getSupplierCountByCode(supplier.getId(), true);
                    // The same count drives both fields: zero gives "disabled", any positive value
                    // gives "active".
                    osupplier.put("status", count > 0 ? "active" : "disabled");
                    osupplier.put("count", count);
                    osupplier.put("admin", false);

                    JsonNode profilesNodeEntry = null;

                    if (profiles != null) {
                        // The lookup key is built from the code, e.g.
                        // "export-profile-supplier-abc-defaults" for code "ABC".
                        profilesNodeEntry = CommonUtils.searchSettingForEntity(profiles,
                                        "export-profile-supplier-" + supplier.getCode().toLowerCase() + "-defaults");
                    }
                    osupplier.put("hasExportProfile", (profilesNodeEntry != null));

                    osuppliers.add(osupplier);
                }
            }
            res.setSuccess(true);
            res.setRoot(osuppliers);
            res.setPagination(pagination);
            return new ResponseEntity(res, HttpStatus.OK);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Resolves the master supplier by its code, then pages through the company supplier rows
     * linked to that supplier id whose status is active.
     */
    @GetMapping("/suppliers/{code}/active")
    public Object getCompanySuppliers(@PathVariable String code, Pagination pagination,
                    @RequestParam(value = "projections", required = false) final List<String> projections)
                    throws WebBaseException
    {
        if (session.isLogged()) {

            Supplier supplier = supplierDAO.getSupplierByCode(code);

            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("supplier", supplier.getId());
            args.addValue("status", Company_supplier.STATUS.active.toString());

            List<Company_supplier> suppliers = companySupplierDAO.getSuppliers(args, pagination);

            // Each row is anonymized in place before it is put into the response, so the
            // serialized values are the anonymized ones.
            if (Anonymizer.isAnonymizationEnabled(session)) {
                suppliers.forEach(s -> {
                    Anonymizer.anonymize(s);
                });
            }

            Response res = new Response();
            res.setSuccess(true);
            res.setRoot(suppliers);
            res.setPagination(pagination);
            return new ResponseEntity(res, HttpStatus.OK);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Same master supplier page as /suppliers, but without the settings filter. Status comes from
     * isActive, which makes one DAO call per supplier.
     */
    @GetMapping("/suppliers/active")
    public Object getCompanySuppliers(Pagination pagination,
                    @RequestParam(value = "projections", required = false) final List<String> projections)
                    throws WebBaseException
    {
        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            MapSqlParameterSource args = new MapSqlParameterSource();
            List<Supplier> suppliers = supplierDAO.getSuppliers(args, pagination);
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode osuppliers = JsonNodeFactory.instance.arrayNode();
            for (Supplier supplier : suppliers) {
                ObjectNode osupplier = mapper.convertValue(supplier, ObjectNode.class);
                osupplier.put("status", companySupplierDAO.isActive(supplier.getId()) ? "active" : "disabled");
                osuppliers.add(osupplier);
            }
            res.setSuccess(true);
            res.setRoot(osuppliers);
            res.setPagination(pagination);
            return new ResponseEntity(res, HttpStatus.OK);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Returns every company supplier row within the page, with no supplier or status filter, each
     * converted to an ObjectNode.
     */
    @GetMapping("/suppliers/all/active")
    public Object getAllCompanySuppliers(Pagination pagination,
                    @RequestParam(value = "projections", required = false) final List<String> projections)
                    throws WebBaseException
    {
        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            MapSqlParameterSource args = new MapSqlParameterSource();
            List<Company_supplier> suppliers = companySupplierDAO.getSuppliers(args, pagination);

            if (Anonymizer.isAnonymizationEnabled(session)) {
                suppliers.forEach(s -> {
                    Anonymizer.anonymize(s);
                });
            }

            // Conversion happens after anonymization, so the ObjectNodes carry the anonymized
            // values.
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode osuppliers = JsonNodeFactory.instance.arrayNode();
            for (Company_supplier supplier : suppliers) {
                ObjectNode osupplier = mapper.convertValue(supplier, ObjectNode.class);
                osuppliers.add(osupplier);
            }
            res.setSuccess(true);
            res.setRoot(osuppliers);
            res.setPagination(pagination);
            return new ResponseEntity(res, HttpStatus.OK);
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
    }

    /**
     * Deletes the company supplier identified by the id in the request body. The caller must be an
     * admin or hold the "supplier" permission. Associated orders decide the branch: with none, a
     * plain delete is done. With some, only an admin passing forced=true gets the orders
     * disassociated and the supplier deleted. Anyone else gets an unsuccessful response that
     * reports the order count.
     */
    @DeleteMapping("/supplier")
    public Object deleteSupplier(@RequestBody Company_supplier supplier,
                    @RequestParam(required = false) Boolean forced)
                    throws WebBaseException
    {
        Response res = new Response();
        if (session.isLogged()) {
            IAccount me = session.getAccount();
            if (commonUtils.isAdmin(false) || commonUtils.checkPermission("supplier")) {
                try {
                    long associatedOrders = companySupplierDAO.countAssociatedOrders(supplier.getId());
                    // BooleanUtils.isTrue treats a missing forced parameter as false. A non-admin
                    // with the permission falls through to the refusal branch even with
                    // forced=true.
                    if (associatedOrders > 0 && commonUtils.isAdmin(false) && BooleanUtils.isTrue(forced)) {
                        // Orders are detached before the supplier row is deleted, and the number
                        // detached is written to the log.
                        int disassociated = companySupplierDAO.deleteOrders(supplier.getId());
                        logger.info("Company supplier " + supplier.getId() + " deleted by User " + me.getId()
                                        + ". %s orders have been disassociated".formatted(disassociated));
                        if (companySupplierDAO.delete(supplier.getId(), supplier)) {
                            logger.info("Company supplier " + supplier.getId() + " deleted by User " + me.getId());
                            res.setSuccess(true);
                        } else {
                            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_SUPPLIER",
                                            "sr_company_ws.error.supplier");
                        }
                    } else if (associatedOrders > 0) {
                        // This is not thrown: the reply is HTTP 200 with success false, a specific
                        // code and a message such as "The supplier has 4 associated orders".
                        res.setRoot("The supplier has %s associated orders".formatted(associatedOrders));
                        res.setCode("UNABLE_TO_DELETE_SUPPLIER_ASSOCIATED_ORDERS");
                        res.setSuccess(false);
                    } else if (companySupplierDAO.delete(supplier.getId(), supplier)) {
                        logger.info("Company supplier " + supplier.getId() + " deleted by User " + me.getId());
                        res.setSuccess(true);
                    } else
                        throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_SUPPLIER",
                                        "sr_company_ws.error.supplier");
                } catch (BaseException e) {
                    // BaseException keeps its original message and inner exception. Any other
                    // exception is wrapped with its localized message, still under
                    // UNABLE_TO_DELETE_SUPPLIER.
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_SUPPLIER",
                                    "sr_company_ws.error.supplier",
                                    e.getOriginalMessage(), e.getException());
                } catch (Exception e) {
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_SUPPLIER",
                                    "sr_company_ws.error.supplier",
                                    e.getLocalizedMessage(), e);
                }
            } else
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            return new ResponseEntity(res, HttpStatus.OK);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Builds the settings tree for a supplier code from the meta template. An id of 0 returns the
     * blank template. Any other id merges the stored definition of that company supplier into the
     * tree, so saved values show up in the returned structure.
     */
    @GetMapping("/supplier/setting/{code}/{id}")
    public Object getSupplierSetting(@PathVariable String code, @PathVariable Long id) throws WebBaseException
    {
        Response res = new Response();
        if (session.isLogged()) {
            res.setSuccess(true);
            try {
                List<String> labels = new ArrayList<>();
                labels.add("supplier-setting-" + code.toLowerCase());

                Setting baseSetting = settingDAO.getSetting("post-sales-suppliers-settings", "meta_template");
                ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
                if (baseSetting != null) {
                    settingList = CommonUtils.findSettingNodes(labels, 0, baseSetting.getSetting().get("children"));
                } else
                    logger.warn("Unable to get base setting for /supplier/setting/{}", code);

                // se non e' un nuovo supplier devo fare il merge del setting precedente con il setting nuovo
                if (id != 0) {
                    Company_supplier supplier = companySupplierDAO.getSupplier(id);
                    logger.debug("Supplier: {}", supplier);
                    if (Anonymizer.isAnonymizationEnabled(session)) {
                        // The record is anonymized before its definition is read when
                        // anonymization is on.
                        Anonymizer.anonymize(supplier);
                    }
                    JsonNode precSetting = supplier.getDefinition();
                    ObjectMapper mapper = new ObjectMapper();
                    if (precSetting != null) {
                        // The stored definition is read as an array of setting nodes, matching the
                        // array that upsert stores as text.
                        ArrayNode vchildren = mapper.convertValue(precSetting, ArrayNode.class);
                        logger.debug("calling fillSettingNodesTraverse");
                        try {
                            settingList = commonUtils.fillSettingNodesTraverse(settingList, vchildren);
                        } catch (Exception ex) {
                            // A merge failure is logged and swallowed, so the caller receives the
                            // unmerged template instead of an error.
                            logger.error("error getSupplierSetting {} {}", code, id, ex);
                        }
                    }

                }

                res.setRoot(settingList);
            } catch (Exception e) {
                // Any other failure during lookup or conversion is reported as WRONG_JSON_FORMAT.
                throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting", e);
            }

            return new ResponseEntity(res, HttpStatus.OK);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Creates (id 0) or updates a company supplier from a payload with a "settings" array and an
     * optional "extra_info" object. Anonymization is checked before login, so an anonymized
     * session is refused even when logged in. The caller needs admin rights or the "suppliers"
     * permission.
     */
    @PostMapping(value = "/supplier/{code}/{id}", headers = "Accept=application/json")
    public Object upsert(@PathVariable String code, @PathVariable Long id, @RequestBody JsonNode payload)
                    throws WebBaseException
    {
        if (Anonymizer.isAnonymizationEnabled(session)) {
            throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION",
                            "sr_company_ws.error.not_permit_on_anonymization");
        }
        Response res = new Response();
        res.setSuccess(false);

        if (session.isLogged()) {
            if (!(commonUtils.isAdmin(false) || commonUtils.checkPermission("suppliers")))
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

            JsonNode setting = payload.get("settings");
            logger.debug("Setting: {}", setting);

            // The SKU prefix duplication check runs before anything is loaded or written.
            supplierService.checkSkuPrefixesDuplication(code, id, setting);

            Company_supplier supplier = companySupplierDAO.getSupplier(id);
            // An id with no stored record yields a fresh object; on the update path it still
            // receives that id further down.
            if (supplier == null)
                supplier = new Company_supplier();
            Supplier baseSupplier = supplierDAO.getSupplierByCode(code);
            JsonNode jname = CommonUtils.searchSettingForEntity(setting,
                            SettingSupplierEnum.buildPropertyKey(code, SettingSectionEnum.GENERAL,
                                            SettingPropertyEnum.NAME));
            logger.debug("jname: {}", jname);
            // A missing name entry stores an empty string rather than null; email below follows
            // the same rule.
            supplier.setName(jname != null ? jname.get("value").asText() : "");
            jname = CommonUtils.searchSettingForEntity(setting,
                            SettingSupplierEnum.buildPropertyKey(code, SettingSectionEnum.GENERAL,
                                            SettingPropertyEnum.EMAIL));
            logger.debug("jemail: {}", jname);
            supplier.setEmail(jname != null ? jname.get("value").asText() : "");
            JsonNode jdescription = CommonUtils.searchSettingForEntity(setting,
                            SettingSupplierEnum.buildPropertyKey(code, SettingSectionEnum.GENERAL,
                                            SettingPropertyEnum.DESCRIPTION));
            logger.debug("jdescription: {}", jdescription);

            // For the "custom" supplier, in any letter case, the code comes from the general code
            // entry in the settings. Every other supplier takes the code from the path.
            if (code.equalsIgnoreCase("custom")) {
                JsonNode jcode = CommonUtils.searchSettingForEntity(setting,
                                SettingSupplierEnum.buildPropertyKey(code, SettingSectionEnum.GENERAL,
                                                SettingPropertyEnum.CODE));
                logger.debug("jcode: {}", jcode);
                supplier.setCode(jcode != null ? jcode.get("value").asText() : "");
            } else
                supplier.setCode(code);
            // Country and master id are copied from the master supplier found by code, linking the
            // company record to it.
            supplier.setCountry(baseSupplier.getCountry());
            supplier.setSupplier(baseSupplier.getId());
            try {
                JsonNode jextra_info = payload.get("extra_info");
                if (jextra_info != null) {
                    ObjectMapper om = new ObjectMapper();
                    CompanySupplierExtraInfo extraInfo = supplier.extraInfoAsPOJO();

                    // The default shipper id is read from
                    // "supplier-setting-<code>-extrainfo-custom-shippers" and becomes an empty
                    // string when absent.
                    JsonNode jshipper = CommonUtils
                                    .searchSettingForEntity(setting, "supplier-setting-" + code.toLowerCase()
                                                    + "-extrainfo-custom-shippers");
                    extraInfo.getSupplierOptions()
                                    .setDefaultShipperId(jshipper != null ? jshipper.get("value").asText() : "");

                    // The shipper list is replaced wholesale by the payload's extra_info.shippers.
                    extraInfo.setShippers(om.convertValue(jextra_info.get("shippers"),
                                    new TypeReference<List<SupplierShipper>>()
                                    {
                                    }));

                    JsonNode jUseShippers = CommonUtils
                                    .searchSettingForEntity(setting, "supplier-setting-" + code.toLowerCase()
                                                    + "-extrainfo-use-custom-shippers");
                    // asBoolean(false) turns a value that is not a boolean into false, and a
                    // missing entry is also false.
                    extraInfo.getSupplierOptions()
                                    .setUseCustomShippers((jUseShippers != null
                                                    ? jUseShippers.get("value")
                                                                    .asBoolean(Boolean.FALSE)
                                                    : Boolean.FALSE));

                    supplier.extraInfoAsPOJO(extraInfo);
                }
            } catch (Exception e) {
                // Extra info errors are logged and not rethrown. The save continues, and the
                // supplier keeps whatever extra info it had before the failing step.
                String message = commonUtils.translate("error saving company_supplier: " + e.getLocalizedMessage());
                logger.error(message, e);
            }
            // insert new supplier
            if (id.longValue() == 0) {
                try {
                    logger.debug("Insert new Supplier");
                    // A new record gets created and modified set to the same moment. The settings
                    // are stored as JSON text in the definition.
                    supplier.setModified(new Date());
                    supplier.setCreated(new Date());
                    supplier.setDefinition(setting.toString());
                    companySupplierDAO.insert(supplier);
                } catch (BaseException e) {
                    Throwable ex = e.getException();
                    // A duplicate key wrapped inside the BaseException is reported with its own
                    // code. Every other insert failure becomes COMPANY_SUPPLIER_INSERTION_ERROR.
                    if (ex != null && (ex instanceof DuplicateKeyException))
                        throw new WebBaseException(HttpStatus.OK, "COMPANY_SUPPLIER_DUPLICATED_CODE",
                                        "sr_company_ws.error.supplier",
                                        e.getOriginalMessage(), e);
                    throw new WebBaseException(HttpStatus.OK, "COMPANY_SUPPLIER_INSERTION_ERROR",
                                    "sr_company_ws.error.supplier",
                                    e.getOriginalMessage(), e);
                }
            } else {
                // update
                try {
                    logger.debug("Update Supplier");
                    supplier.setModified(new Date());
                    supplier.setDefinition(setting.toString());
                    // The id is set explicitly because a record created above, when no stored row
                    // was found, has none.
                    supplier.setId(id);
                    // The supplier variable is replaced by what update returns, and that object
                    // becomes the response root.
                    supplier = companySupplierDAO.update(id, supplier);
                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, "COMPANY_SUPPLIER_UPDATE_ERROR",
                                    "sr_company_ws.error.supplier",
                                    e.getOriginalMessage(), e);
                } catch (Exception e) {
                    throw new WebBaseException(HttpStatus.OK, "COMPANY_SUPPLIER_UPDATE_ERROR",
                                    "sr_company_ws.error.supplier",
                                    e.getLocalizedMessage(), e);
                }
            }
            res.setRoot(supplier);

            res.setSuccess(true);
            return new ResponseEntity(res, HttpStatus.OK);
        } else
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Splits the schema on '|' and matches each segment against one of two '§'-separated shapes:
     * "a§b§§§§c§d" or "a§b§§§§c". The first group becomes both field and fieldName, the second
     * becomes the header, and the operations list starts empty. For example,
     * "sku§SKU§§§§x§y|qty§Qty§§§§z" yields fields "sku"/"SKU" and "qty"/"Qty". A segment matching
     * neither shape still adds an empty field, so the list length equals the segment count.
     */
    public List<ExportProfileField> exportFieldsFromSchema(String schema)
    {
        List<ExportProfileField> fields = new ArrayList<>();
        // Guava's Splitter returns one empty segment for an empty schema, which produces a single
        // empty field.
        Iterable<String> definitions = Splitter.on('|').split(schema);

        for (String definition : definitions) {
            Matcher m = Pattern.compile("([^§]+)§([^§]+)§§§§([^§]+)§([^§]+)$").matcher(definition);
            Matcher m2 = Pattern.compile("([^§]+)§([^§]+)§§§§([^§]+)$").matcher(definition);
            Matcher matched = null;
            // The five-part pattern is tried first. A four-part segment cannot match it, because
            // it needs one more '§' group.
            if (m.matches()) {
                matched = m;
                logger.debug(m.group(1));
            } else if (m2.matches()) {
                matched = m2;
                logger.debug(m2.group(1));
            }
            ExportProfileField field = new ExportProfileField();
            if (matched != null) {

                field.setField(matched.group(1));
                field.setFieldName(matched.group(1));
                field.setHeader(matched.group(2));
                List<ExportProfileFieldOperation> operations = new ArrayList<>();
                field.setOperations(operations);
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * Loads the company supplier and its master supplier, flattens the stored definition into
     * key/value pairs, and builds fields from the schema found under the master code.
     */
    public ExportProfile getSupplierExportProfile(Long id)
    {
        ExportProfile profile = new ExportProfile();
        Company_supplier supplier = companySupplierDAO.getSupplier(id);
        Supplier baseSupplier = supplierDAO.getSupplier(supplier.getSupplier());

        Map<String, String> map = new HashMap<>();

        JsonNode definition = supplier.getDefinition();
        // When keys repeat in the definition, the later value overwrites the earlier one in the
        // map.
        for (JsonNode item : definition) {
            map.put(item.get("key").asText(), item.get("value").asText());
        }

        String schema = map.get("supplier-setting-" + baseSupplier.getCode().toLowerCase() + "-export-schema");
        logger.debug("schema: {}", schema);

        // With no schema entry the profile gets an empty field list instead of calling the parser.
        List<ExportProfileField> fields = schema == null ? new ArrayList<>() : exportFieldsFromSchema(schema);

        profile.setFields(fields);

        return profile;
    }

    /**
     * Returns the stored company supplier record for the id as root, with the request pagination
     * echoed back.
     */
    @GetMapping("/supplier/{id}/export")
    public Object exportSupplier(@PathVariable Long id, Pagination pagination) throws WebBaseException
    {
        Response res = new Response();
        res.setSuccess(false);

        if (!session.isLogged()) {

            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        Company_supplier supplier = companySupplierDAO.getSupplier(id);
        res.setRoot(supplier);
        res.setPagination(pagination);
        return new ResponseEntity(res, HttpStatus.OK);
    }

    /**
     * Copies billing data through the service using the optional source id and mode. Checks run in
     * order: anonymization, then login, then admin or "suppliers" permission.
     */
    @PostMapping("/supplier/copy_billing")
    public ResponseEntity<Response<String>> copyBillingData(
                    @RequestParam(value = "source", required = false) Long source,
                    @RequestParam(value = "mode", required = false) String mode)
                    throws WebBaseException
    {
        if (Anonymizer.isAnonymizationEnabled(session)) {
            throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION",
                            "sr_company_ws.error.not_permit_on_anonymization");
        } else if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        } else if (!(commonUtils.isAdmin(false) || commonUtils.checkPermission("suppliers"))) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }
        Response<String> res = new Response<>();
        res.setSuccess(false);

        try {
            supplierService.copyBillingData(source, mode);
            res.setSuccess(true);
        } catch (BaseException ex) {
            // The BaseException is passed whole into the WebBaseException. On success the response
            // carries only success true and no root.
            throw new WebBaseException(HttpStatus.OK, ex);
        }
        return new ResponseEntity(res, HttpStatus.OK);
    }
}
